package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A bright region of a channel inside the cell: each run of the channel's profile (across the
 * whole cell width by default) inside the threshold and position ranges. Its Roi is the part of
 * the cell the run covers, its ratio and relative position those of the run's brightest point.
 */
public class Nucleus extends Feature implements Serializable {

    public static final String[] NUCLEUS_SOURCE = {"Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    private static final long serialVersionUID = 1L;

    public Nucleus(String label, Roi roi, int position, double ratio, ImCalibration calibration, Parameter p) {
        super(-1, label, roi, position, ratio, calibration, p);
    }

    @Override
    public String getTitle() {
        return "Nucleus";
    }

    public static String[] getSourceLabels() {
        return NUCLEUS_SOURCE;
    }

    public static String[] getModeLabels(int source) {
        return FEATURE_MODE_EMPTY;
    }

    /**
     * Length is the run's length along the axis, width the mean cell width over it.
     */
    public static Feature[] getFeature(Axis axis, ImageProcessor[] ip, FeatureParameter p) {
        ArrayList<Feature> features = new ArrayList<>();
        DoublePolygon medial = axis.get(Axis.MEDIAL);
        // Fitting a spline needs at least two points on the medial axis; otherwise the cell has no
        // nucleus.
        if (medial != null && medial.npoints >= 2) {
            DoublePolygon dp = medial.fitSplineForStraightening();
            ImCalibration cal = p.getCalibration();
            Color color = p.getShape().display.boundary.getColor();
            double[] raw = Constriction.getSourceProfile(axis, ip, dp, p, axis.getMaxWidth());
            // An empty profile gives no runs, hence no nucleus.
            if (raw.length > 0) {
                double[] profile = axis.getProfile(raw, p.method);
                Constriction.showChart("Nucleus", axis, p, profile, dp, "Intensity");
                double[] widths = axis.getWidths(dp, cal);
                int channel = Constriction.getChannel(axis, ip, p);
                int index = 1;
                // run.a and run.b index the profile; each run becomes one nucleus.
                for (Pair run : Constriction.getRuns(profile, p)) {
                    int e = Constriction.getExtremum(profile, run.a, run.b, true);
                    SectorRoi roi = axis.getTranservalSectionRoi(run.a, run.b, dp);
                    roi.setStrokeColor(color);
                    // Labels n1, n2... follow the run order and restart for every cell; the ratio
                    // is the profile value at the run's brightest point.
                    Nucleus n = new Nucleus("n" + index, roi, axis.getPosition(), profile[e], axis.getCalibration(), p);
                    // copyOfRange leaves out index run.b, so the widths cover run.a to run.b - 1.
                    Stat wStat = new Stat(Arrays.copyOfRange(widths, run.a, run.b));
                    n.setWidthStat(wStat);
                    n.setWidth(wStat.mean);
                    // A fraction of the profile in [0, 1): point 25 of a 100-point profile gives
                    // 0.25.
                    n.setRelativePosition((double) e / profile.length);
                    n.setLength(cal.getDistance(dp.getLength(run.a, run.b)));
                    // A negative channel means no image to measure, and the intensity stays unset.
                    if (channel >= 0) {
                        n.setIntensity(ip[channel]);
                    }
                    // Comes after length and width are set, since the shape properties are taken
                    // from them.
                    n.updateShapeProperty();
                    features.add(n);
                    index++;
                }
            }
        }
        return features.toArray(new Feature[0]);
    }
}
