package iu.ducret.MicrobeJ;

import ij.measure.CurveFitter;

/**
 * A fluorescence recovery curve: the mean intensities over time fitted by ImageJ's CurveFitter
 * with y = a*(1-exp(-b*x)) + c. When extra values are given, each mean is first divided by them
 * (a reference intensity, correcting the bleaching during acquisition). Its number is the half
 * time ln(2)/b; get("a"), get("b"), get("c"), get("halftime"), get("plateau") (a+c) and get("r2")
 * give the fit (NaN with fewer than 3 points).
 */
public class FrapValue extends FloatValue {

    private static final String[] LABELS = {"a", "b", "c", "halftime", "plateau", "r2"};
    private final double[] values;
    private static final long serialVersionUID = 1L;

    public FrapValue(double[] times, double[] means, double[] extra) {
        this(fit(times, means, extra));
    }

    private FrapValue(double[] values) {
        // The number is the half time, values[3]. It is NaN when there are fewer than 3 points.
        super(values[3]);
        this.values = values;
    }

    private static double[] fit(double[] times, double[] means, double[] extra) {
        int n = Math.min(times.length, means.length);
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // Only means that have a reference entry are divided. For example, 120 / 80 gives 1.5,
            // and later means stay raw.
            y[i] = extra != null && i < extra.length ? means[i] / extra[i] : means[i];
        }
        double[] v = new double[LABELS.length];
        java.util.Arrays.fill(v, Double.NaN);
        // EXP_RECOVERY has three parameters, so at least three points are needed.
        if (n >= 3) {
            CurveFitter fitter = new CurveFitter(java.util.Arrays.copyOf(times, n), y);
            fitter.doFit(CurveFitter.EXP_RECOVERY);
            double[] p = fitter.getParams();
            v[0] = p[0];
            v[1] = p[1];
            v[2] = p[2];
            // For example, b = 0.1 gives a half time of about 6.93 time units.
            v[3] = Math.log(2) / p[1];
            // As x grows, exp(-b*x) goes to 0, so the curve levels off at a + c.
            v[4] = p[0] + p[2];
            v[5] = fitter.getRSquared();
        }
        return v;
    }

    @Override
    public Object get(String label) {
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equals(label)) {
                return values[i];
            }
        }
        return super.get(label);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
