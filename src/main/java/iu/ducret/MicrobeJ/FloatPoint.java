package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A point with float coordinates (z is the third coordinate or a value carried by the point).
 */
public class FloatPoint implements Serializable {

    public float x, y, z;
    private static final long serialVersionUID = 1L;

    public FloatPoint(double x, double y) {
        this(x, y, 0);
    }

    public FloatPoint(double x, double y, double z) {
        // Coordinates are narrowed to float, which keeps about 7 significant digits. getDist works
        // in double from these float values.
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }

    /** Euclidean distance in the xy plane from this point to (x, y). */
    public double getDist(double x, double y) {
        double dx = this.x - x;
        double dy = this.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public String toString() {
        // z is not printed.
        return x + "," + y;
    }
}
