package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * Minimum, maximum and mean of a set of values (NaN values are ignored; all NaN when none is left).
 */
public class Stat implements Serializable {

    public double min, max, mean;
    private static final long serialVersionUID = 1L;

    public Stat(double[] values) {
        min = Double.NaN;
        max = Double.NaN;
        mean = Double.NaN;
        double sum = 0;
        int n = 0;
        for (double v : values) {
            if (!Double.isNaN(v)) {
                // Seeding from the first non-NaN value is required: every comparison with NaN is
                // false, so min and max would otherwise stay NaN.
                if (n == 0 || v < min) {
                    min = v;
                }
                if (n == 0 || v > max) {
                    max = v;
                }
                sum += v;
                n++;
            }
        }
        // Empty or all-NaN input leaves all three NaN instead of dividing by zero.
        if (n > 0) {
            mean = sum / n;
        }
    }

    /** A copy of stat with every value multiplied by factor (e.g. pixels to calibrated units). */
    public Stat(Stat stat, float factor) {
        // NaN stays NaN. For example, a min of 20 pixels with factor 0.1 gives 2.
        this.min = stat.min * factor;
        this.max = stat.max * factor;
        this.mean = stat.mean * factor;
    }
}
