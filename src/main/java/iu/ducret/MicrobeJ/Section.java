/*
 * Cuts a cell's medial axis into sections where a sampled profile stays inside a position window
 * and threshold range. getFeature fits a spline to the medial axis, samples either a channel
 * intensity profile or the width along it, passes it through axis.getProfile, then scans it for
 * runs of accepted points. Each run becomes a Section feature with a transversal sector ROI, the
 * run's mean profile value, width statistics, relative position and calibrated length. When
 * charting is active the profile is also shown as a debug plot.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Section extends Feature implements Serializable { 
    /**
     * Index 0 is the width source; the rest name image channels.
     */
    public static final String[] SECTION_SOURCE = {"Width", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};


    private static final long serialVersionUID = 1L;

    public Section(String label, Roi roi, int position, double ratio, Parameter p) {
        this(label, roi, position, ratio, null, p);
    }

    public Section(String label, Roi roi, int position, double ratio, ImCalibration calibration, Parameter p) {
        super(2, label, roi, position, ratio, calibration, p);
    }

    @Override
    public String getTitle() {
        return "Section";
    }

    public static String[] getSourceLabels() {
        return SECTION_SOURCE;
    }

    public static String[] getModeLabels(int source) {
        return null;
    }
    

    public static Feature[] getFeature(Axis axis, ImageProcessor[] ip, FeatureParameter parameters) {
    	ArrayList<Feature> features = new ArrayList<>();
        DoublePolygon dp = axis.get(Axis.MEDIAL);
        // A spline needs at least two medial points; otherwise the result is an empty array.
        if (dp != null && dp.npoints >= 2) {
            dp = dp.fitSplineForStraightening();
        	DoublePolygon boundary = parameters.profileBoundary ? axis.getBoundary() : null;
            int channelIndex = axis.getChannel();
            double[] source = new double[0];
            double[] width = new double[0];
            String yLabel = "";
            ImCalibration cal = parameters.getCalibration();
            Color strokeColor = parameters.getShape().display.boundary.getColor();
            // For a channel source, the band thickness is profileThickness when positive, else the
            // axis maximum width. An out-of-range channel index leaves source empty, so no
            // sections result.
            if (parameters.sourceChannelIndex >= 0) {
                int thickness = (int) Math.round(parameters.profileThickness > 0 ? parameters.profileThickness : axis.getMaxWidth());
                if (parameters.sourceChannelIndex < ip.length) {
                    channelIndex = parameters.sourceChannelIndex;
                    source = Profile.getProfile(ip[parameters.sourceChannelIndex], dp, thickness, parameters.profileMethod, boundary);
                }
                // Widths here come from the calibrated overload.
                width = axis.getWidths(dp, cal);
                yLabel = "Intensity";
            }
            else if ("width".equals(parameters.source)) {
                // In the width mode the sampled profile and the width statistics use the same
                // array.
                source = width = axis.getWidths(dp);
                yLabel = "Width[" + cal.getFormattedUnit() + "]";
            }

            // An empty source, including when neither branch above matched, yields no sections.
            if (source.length > 0) {
                double[] profile = axis.getProfile(source, parameters.method);
                if (parameters.isChartActive()) {
                    FeaturePlot plot = new FeaturePlot("Section " + parameters.source, "Relative Position",
                            parameters.method == 0 ? yLabel : "Ratio",
                            profile, dp, parameters.treshold, parameters.position);
                    plot.setParent(axis.getParent());
                    MJ.addDebugItems(plot);
                }
                
                // start is -1 while no run is open; index numbers the sections s1, s2 and so on.
                int start = -1;
                int index = 1;
                double absolutePosition = 0;
                for (int j=0; j<profile.length; j++) {
                    // With 50 points, j=10 gives 0.2.
                    double relativePosition = (double) j / profile.length;
                    // A run closes at the first rejected point or at the last index, so the last
                    // point never joins a run. With five points all accepted, the run opens at 0
                    // and closes at j=4, covering points 0 to 3.
                    if (!parameters.position.contains(relativePosition) || !(profile[j] >= parameters.treshold.min) || !(profile[j] <= parameters.treshold.max) || !(j < profile.length-1)) {
                        if (start >= 0) {
                            SectorRoi section = axis.getTranservalSectionRoi(start, j, dp);
                            section.setStrokeColor(strokeColor);
                            // Arrays.copyOfRange takes start inclusive to j exclusive; e.g. a run
                            // over points 3..5 closed at j=6 averages profile[3..5].
                            Section s = new Section("s" + index, section, axis.getPosition(), Geometry.mean(Arrays.copyOfRange(profile, start, j)), axis.getCalibration(), parameters);
                            Stat wStat = new Stat(Arrays.copyOfRange(width, start, j));
                            s.setWidthStat(wStat);
                            s.setWidth(wStat.mean);
                            // The recorded position is that of the closing point, not of the run
                            // start.
                            s.setRelativePosition(relativePosition);
                            s.setLength(cal.getDistance(dp.getLength(start, j)));
                            // Intensity is measured only when the chosen channel exists in the
                            // processor array.
                            if (channelIndex >= 0 && channelIndex < ip.length)
                                s.setIntensity(ip[channelIndex]);
                            s.updateShapeProperty();
                            features.add(s);
                            start = -1;
                            index++;
                        }
                    }
                    else if (start < 0){
                        start = j;
                    }
                }
            }
        }
        // Every element added is a Section, so the typed array conversion holds.
        return features.toArray(new Section[0]);
    }
}
