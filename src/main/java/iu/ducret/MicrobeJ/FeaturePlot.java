package iu.ducret.MicrobeJ;

import ij.gui.Plot;

import java.awt.Color;

/**
 * The profile a feature detector read along a cell axis, with its threshold range (horizontal
 * lines) and position range (vertical lines), drawn as an ImageJ plot.
 */
public class FeaturePlot {

    private final String title, xLabel, yLabel;
    private final double[] profile;
    private final DoublePolygon axis;
    private final Range treshold, position;
    private Object parent;

    public FeaturePlot(String title, String xLabel, String yLabel, double[] profile, DoublePolygon axis, Range treshold, Range position) {
        this.title = title;
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        this.profile = profile;
        this.axis = axis;
        this.treshold = treshold;
        this.position = position;
    }

    /**
     * The cell the profile belongs to; its name is added to the plot's title.
     */
    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Plot getPlot() {
        Plot plot = new Plot(parent != null ? title + " - " + parent : title, xLabel, yLabel);
        double[] x = getPositions();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double v : profile) {
            if (!Double.isNaN(v)) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        // With an empty or all-NaN profile, min stays above max. The plot then falls back to the
        // range 0 to 1.
        if (min > max) {
            min = 0;
            max = 1;
        }
        // The ranges may reach "max": they are drawn only where they meet the profile's span.
        double lo = Math.min(min, isFinite(treshold.min) ? treshold.min : min);
        double hi = Math.max(max, isFinite(treshold.max) ? treshold.max : max);
        plot.setLimits(0, 1, lo, hi);
        plot.setColor(Color.blue);
        plot.add("line", x, profile);
        plot.setColor(Color.red);
        if (isFinite(treshold.min)) {
            plot.drawLine(0, treshold.min, 1, treshold.min);
        }
        if (isFinite(treshold.max)) {
            plot.drawLine(0, treshold.max, 1, treshold.max);
        }
        plot.setColor(Color.green);
        // Position lines are clamped to the x limits of 0 to 1.
        plot.drawLine(Math.max(0, position.min), lo, Math.max(0, position.min), hi);
        plot.drawLine(Math.min(1, position.max), lo, Math.min(1, position.max), hi);
        return plot;
    }

    /**
     * Relative position of each profile value: its arc length along the axis over the axis length
     * when the axis has one point per value, else index / count as the detectors use.
     */
    private double[] getPositions() {
        int n = profile.length;
        double[] x = new double[n];
        // The arc length needs at least two points and one axis point per profile value.
        if (axis != null && axis.npoints == n && n > 1) {
            for (int i = 1; i < n; i++) {
                x[i] = x[i - 1] + Math.hypot(axis.xpoints[i] - axis.xpoints[i - 1], axis.ypoints[i] - axis.ypoints[i - 1]);
            }
            double length = x[n - 1];
            for (int i = 0; i < n; i++) {
                // An axis of zero length, with all its points equal, falls back to index over
                // count.
                x[i] = length > 0 ? x[i] / length : (double) i / n;
            }
        } else {
            for (int i = 0; i < n; i++) {
                // This never reaches 1. For example, n = 4 gives 0, 0.25, 0.5 and 0.75.
                x[i] = (double) i / n;
            }
        }
        return x;
    }

    private static boolean isFinite(double v) {
        // NaN and magnitudes of 1e30 or more count as unbounded, so no line is drawn for them.
        return !Double.isNaN(v) && Math.abs(v) < 1e30;
    }
}
