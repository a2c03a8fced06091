package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A fixed sampling step (in pixels) for cell axes.
 */
public class Resolution implements Serializable {

    public final double step;
    private static final long serialVersionUID = 1L;

    public Resolution(double step) {
        this.step = step;
    }

    /** Resamples the polygon in place to points equally spaced along its length, about step apart, keeping its ends. */
    public void interpolate(DoublePolygon polygon) {
        double length = polygon.getLength(true);
        // At least 2 points so both ends stay: a length of 10 with a step of 3 gives round(3.33) +
        // 1 = 4 points.
        polygon.setSize(Math.max(2, (int) Math.round(length / step) + 1), false);
    }
}
