package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A narrowing of the cell: the minimum of the width (or of a channel's) profile in each run of the
 * medial axis where the profile stays inside the threshold and position ranges. Its Roi is the
 * line across the cell there. Also holds the profile helpers that Septum, Nucleus and Bulge share.
 */
public class Constriction extends Feature implements Serializable {

    public static final String[] CONSTRICTION_SOURCE = {"Width", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    private static final long serialVersionUID = 1L;

    public Constriction(String label, Roi roi, int position, double ratio, ImCalibration calibration, Parameter p) {
        super(-1, label, roi, position, ratio, calibration, p);
    }

    @Override
    public String getTitle() {
        return "Constriction";
    }

    public static String[] getSourceLabels() {
        return CONSTRICTION_SOURCE;
    }

    /**
     * Normal finds the minima, Inverted the maxima, whatever the source.
     */
    public static String[] getModeLabels(int source) {
        return FEATURE_MODE_WIDTH;
    }

    public static Feature[] getFeature(Axis axis, ImageProcessor[] ip, FeatureParameter p) {
        return getFeatures(axis, ip, p, "Constriction", p.mode == 1, false);
    }

    /**
     * One feature per run of the profile whose maximum (or minimum) is a local one: there, with
     * the line across the cell as Roi, the profile value there as ratio, the cell width there as
     * length and the run's extent along the axis as width. Used by Constriction, Septum and Bulge
     * (title).
     */
    static Feature[] getFeatures(Axis axis, ImageProcessor[] ip, FeatureParameter p, String title, boolean maximum, boolean widthOnly) {
        ArrayList<Feature> features = new ArrayList<>();
        DoublePolygon medial = axis.get(Axis.MEDIAL);
        if (medial != null && medial.npoints >= 2) {
            DoublePolygon dp = medial.fitSplineForStraightening();
            DoublePolygon outline = axis.get(Axis.CONTOUR);
            ImCalibration cal = p.getCalibration();
            Color color = p.getShape().display.boundary.getColor();
            double[] raw = widthOnly ? axis.getWidths(dp) : getSourceProfile(axis, ip, dp, p, axis.getWidth());
            if (raw.length > 0) {
                double[] profile = axis.getProfile(raw, p.method);
                showChart(title, axis, p, profile, dp, widthOnly || p.sourceChannelIndex < 0 ? "Width[" + cal.getFormattedUnit() + "]" : "Intensity");
                double[] widths = axis.getWidths(dp, cal);
                int channel = getChannel(axis, ip, p);
                int index = 1;
                for (Pair run : getRuns(profile, p)) {
                    int e = getExtremum(profile, run.a, run.b, maximum);
                    // No feature where a neighbour goes further: the position range cut the run
                    // on a tapering end (towards a pole), which is no local extremum.
                    if (isFurther(profile, e, e - 1, maximum, p) || isFurther(profile, e, e + 1, maximum, p)) {
                        continue;
                    }
                    Roi roi = dp.getTranservalAxis(e, outline).getRoi();
                    roi.setStrokeColor(color);
                    Feature f;
                    String label = title.substring(0, 1).toLowerCase() + index;
                    if ("Septum".equals(title)) {
                        f = new Septum(label, roi, axis.getPosition(), profile[e], axis.getCalibration(), p);
                    } else if ("Bulge".equals(title)) {
                        f = new Bulge(label, roi, axis.getPosition(), profile[e], axis.getCalibration(), p);
                    } else {
                        f = new Constriction(label, roi, axis.getPosition(), profile[e], axis.getCalibration(), p);
                    }
                    f.setRelativePosition((double) e / profile.length);
                    f.setLength(widths[e]);
                    f.setWidth(cal.getDistance(dp.getLength(run.a, run.b)));
                    if (channel >= 0) {
                        f.setIntensity(ip[channel]);
                    }
                    f.updateShapeProperty();
                    features.add(f);
                    index++;
                }
            }
        }
        return features.toArray(new Feature[0]);
    }

    /**
     * The raw profile along dp: a channel's intensity ("Channel n" source; a thickness of 0 or less
     * uses defaultThickness, inside the cell boundary when asked) or the widths ("width" source).
     * An unknown source or a channel past the images gives an empty profile.
     */
    static double[] getSourceProfile(Axis axis, ImageProcessor[] ip, DoublePolygon dp, FeatureParameter p, double defaultThickness) {
        if (p.sourceChannelIndex >= 0) {
            if (p.sourceChannelIndex < ip.length) {
                int thickness = (int) Math.round(p.profileThickness > 0 ? p.profileThickness : defaultThickness);
                return Profile.getProfile(ip[p.sourceChannelIndex], dp, thickness, p.profileMethod, p.profileBoundary ? axis.getBoundary() : null);
            }
        } else if ("width".equals(p.source)) {
            return axis.getWidths(dp);
        }
        return new double[0];
    }

    /**
     * The channel whose intensity the features get: the source channel, else the axis's; -1 when
     * it is past the images.
     */
    static int getChannel(Axis axis, ImageProcessor[] ip, FeatureParameter p) {
        int channel = p.sourceChannelIndex >= 0 ? p.sourceChannelIndex : axis.getChannel();
        return channel >= 0 && channel < ip.length ? channel : -1;
    }

    static void showChart(String title, Axis axis, FeatureParameter p, double[] profile, DoublePolygon dp, String yLabel) {
        if (p.isChartActive()) {
            FeaturePlot plot = new FeaturePlot(title + " " + p.source, "Relative Position", p.method == 0 ? yLabel : "Ratio", profile, dp, p.treshold, p.position);
            plot.setParent(axis.getParent());
            MJ.addDebugItems(plot);
        }
    }

    /**
     * Runs [a, b) of points inside the position and threshold ranges, as in Section and Patch:
     * the last point always closes an open run.
     */
    static ArrayList<Pair> getRuns(double[] profile, FeatureParameter p) {
        ArrayList<Pair> runs = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < profile.length; i++) {
            if (p.position.contains((double) i / profile.length) && p.treshold.contains(profile[i]) && i < profile.length - 1) {
                if (start < 0) {
                    start = i;
                }
            } else if (start >= 0) {
                runs.add(new Pair(start, i));
                start = -1;
            }
        }
        return runs;
    }

    /**
     * Whether point n, inside the threshold range, is above (maximum) or below point e.
     */
    static boolean isFurther(double[] profile, int e, int n, boolean maximum, FeatureParameter p) {
        return n >= 0 && n < profile.length && p.treshold.contains(profile[n]) && (maximum ? profile[n] > profile[e] : profile[n] < profile[e]);
    }

    /**
     * Index of the first maximum (or minimum) of profile over [a, b).
     */
    static int getExtremum(double[] profile, int a, int b, boolean maximum) {
        int e = a;
        for (int i = a + 1; i < b; i++) {
            if (maximum ? profile[i] > profile[e] : profile[i] < profile[e]) {
                e = i;
            }
        }
        return e;
    }
}
