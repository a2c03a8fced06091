/*
 * Finds patches along a cell axis. It samples a profile along the contour or medial line, from
 * either an image channel's intensity or the signed curvature, and passes it through
 * axis.getProfile. It then collects runs where both the relative position and the value fall
 * within the configured ranges. On a closed polygon, a run touching both ends is merged across the
 * seam. Each run becomes a Patch feature with its own ROI, mean value, relative end position and
 * calibrated length.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

public class Patch extends Feature implements Serializable {

    public static final String[] PATCH_SOURCE = {"Curvature", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    public static final String[] PATCH_MODE = {"Contour", "Medial"};
    private static final long serialVersionUID = 1L;

    public Patch(String name, Roi roi, int position, double value, Parameter parameter) {
        super(name, roi, position, value, parameter);
    }

    @Override
    public String getTitle() {
        return "Patch";
    }

    public static String[] getSourceLabels() {
        return PATCH_SOURCE;
    }

    public static String[] getModeLabels(int source) {
        // Every source gets the same mode labels.
        return PATCH_MODE;
    }

    public static Feature[] getFeature(Axis axis, ImageProcessor[] ip, FeatureParameter p) {
        ArrayList<Patch> patchPool = new ArrayList();
        DoublePolygon line;
        // Mode 1 selects the medial line. Any other mode selects the contour.
        switch (p.mode) {
            case 1:
                line = axis.get(Axis.MEDIAL);
                break;
            default:
                line = axis.get(Axis.CONTOUR);
                break;
        }
        // A line with fewer than two points yields no patches.
        if (line != null && line.npoints >= 2) {
            DoublePolygon axisProfile = line.fitSplineForStraightening();
            int profileChannel = axis.getChannel();
            double[] profileRaw = new double[0];
            String profileTitle = "";
            ImCalibration calibration = p.getCalibration();
            Color color = p.getShape().display.boundary.getColor();
            if (p.sourceChannelIndex >= 0) {
                // The width is profileThickness when positive, otherwise the axis width, rounded.
                // For example, 2.6 becomes 3.
                int w = (int) Math.round(p.profileThickness > 0 ? p.profileThickness : axis.getWidth());
                // A channel index past the end of ip leaves profileRaw empty, so no patches are
                // produced.
                if (p.sourceChannelIndex < ip.length) {
                    profileChannel = p.sourceChannelIndex;
                    profileRaw = Profile.getProfile(ip[p.sourceChannelIndex], axisProfile, w, p.profileMethod);
                }
                profileTitle = "Intensity";
            } else if ("curvature".equals(p.source)) {
                profileRaw = axisProfile.getSignedCurvature(p.profileCurvatureDelta, true);
                profileTitle = "Curvature[" + calibration.getFormattedUnit() + "]";
            }
            if (profileRaw.length > 0) {
                double[] profile = axis.getProfile(profileRaw, p.method);
                if (p.isChartActive()) {
                    // The y-axis is titled with profileTitle only when method is 0, and "Ratio"
                    // otherwise.
                    FeaturePlot plot = new FeaturePlot("Patch " + p.source, "Relative Position", p.method == 0 ? profileTitle : "Ratio", profile, axisProfile, p.treshold, p.position);
                    plot.setParent(axis.getParent());
                    MJ.addDebugItems(plot);
                }
                int startPosition = -1;
                double paddingRatio = 0;
                ArrayList<Pair> patches = new ArrayList();
                for (int i = 0; i < profile.length; i++) {
                    double pos = (double) i / profile.length;
                    // pos = i / length, so it runs from 0 up to (n-1)/n. The i < length - 1 test
                    // makes the last sample close any open run. With 10 samples where samples 7 to
                    // 9 match, i = 9 fails the test and gives Pair(7, 9). Otherwise b is the first
                    // index that does not match.
                    if (p.position.contains(pos) && p.treshold.contains(profile[i]) && i < profile.length - 1) {
                        if (startPosition < 0) {
                            startPosition = i;
                        }
                    } else if (startPosition >= 0) {
                        patches.add(new Pair(startPosition, i));
                        startPosition = -1;
                    }
                }
                Pair[] runs = patches.toArray(new Pair[0]);
                // On a closed outline, when the first run starts at 0 and the last run ends at the
                // last index, the two become one run from last.a to first.b. Here a is greater
                // than b, marking the wrap. The last slot is set to null and skipped below.
                if (line.isPolygon() && runs.length > 1) {
                    Pair first = runs[0], last = runs[runs.length - 1];
                    if (first != null && last != null && first.a == 0 && last.b == profile.length - 1) {
                        runs[0] = new Pair(last.a, first.b);
                        runs[runs.length - 1] = null;
                    }
                }
                // Names run p1, p2 and so on, counting only the runs actually emitted.
                int patchIndex = 1;
                for (Pair run : runs) {
                    if (run != null) {
                        DoublePolygon contourSection = axisProfile.sub(run.a, run.b);
                        Roi patchRoi = contourSection.getRoi();
                        patchRoi.setStrokeColor(color);
                        patchRoi.setStrokeWidth(2);
                        double avgValue = Geometry.mean(Geometry.copyOfRange(profile, run.a, run.b));
                        Patch patch = new Patch("p" + patchIndex, patchRoi, axis.getPosition(), avgValue, p);
                        // A patch is a line section, so its area and width are set to zero.
                        patch.setArea(0);
                        patch.setWidth(0);
                        // Uses the run's end index. For example, b = 40 on 100 samples gives 0.4.
                        patch.setRelativePosition((double) run.b / profile.length);
                        patch.setLength(calibration.getDistance(contourSection.getLength(true)));
                        // profileChannel starts as the axis channel and is replaced by the source
                        // channel when that one was sampled. Intensity is set only for an index
                        // inside ip.
                        if (profileChannel >= 0 && profileChannel < ip.length) {
                            patch.setIntensity(ip[profileChannel]);
                        }
                        patch.updateShapeProperty();
                        patchPool.add(patch);
                        patchIndex++;
                    }
                }
            }
        }
        return patchPool.toArray(new Patch[0]);
    }
}
