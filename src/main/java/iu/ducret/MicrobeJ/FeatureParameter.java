package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * Settings of a feature detection along a cell axis (Constriction, Septum, Section, Patch,
 * Nucleus, Bulge). The fields are read from these Property keys and recomputed on every set,
 * like Parameter's. Defaults marked * depend on the feature (FEATURE key, the mode of
 * Feature.getFeature: 0 Constriction, 1 Septum, 2 Section, 3 Patch, 4 Nucleus, 5 Bulge), so that
 * choosing a feature and its source is enough to find it (see DEFAULTS):
 * <ul>
 * <li>FEATURE_MODE (int, 0): index in the feature's mode labels (e.g. Normal/Inverted,
 * Bright/Dark, Contour/Medial).</li>
 * <li>FEATURE_SOURCE (String, "Width"): a source label of the feature ("Width", "Curvature",
 * "Channel 2", ...); kept lower-case in {@link #source}. "Channel n" gives
 * {@link #sourceChannelIndex} n-1, any other source -1.</li>
 * <li>FEATURE_THICKNESS (double, * Feature.getDefaultThickness): width in pixels of the intensity
 * profile; 0 or less uses the cell's width.</li>
 * <li>FEATURE_PROFILE_METHOD (int, 0): how the pixels across the profile are combined, an index
 * in {@link Profile#PROFILE_METHOD} (Mean, Max, Median).</li>
 * <li>FEATURE_METHOD (int, *): normalisation of the profile, an index in
 * Feature.PROFILE_DETECTION_METHOD (0 Absolute, 1 Rel-Mean, ...).</li>
 * <li>FEATURE_CURVATURE_DELTA (double, 10): step in points of the curvature profile (Patch); a
 * traced outline keeps its pixel steps, which a shorter step reads as curvature along the sides.</li>
 * <li>FEATURE_THRESHOLD (String range, *): range of the normalised profile.</li>
 * <li>FEATURE_POSITION (String range, *): range of the relative position along the axis.</li>
 * <li>FEATURE_BOUNDARY (boolean, false): keep the intensity profile inside the cell outline.</li>
 * <li>FEATURE_CHART (boolean, false): show the profile chart of each cell.</li>
 * </ul>
 * The calibration and shape filter are Parameter's (CALIBRATION key, shape keys).
 */
public class FeatureParameter extends Parameter implements Serializable {

    /**
     * These fields have no initialisers because Parameter's constructor calls setParameter. An
     * initialiser runs after that call and would overwrite the values read there.
     */
    public int mode;
    public String source;
    public int sourceChannelIndex;
    public double profileThickness;
    public int profileMethod;
    public int method;
    public double profileCurvatureDelta;
    public Range treshold;
    public Range position;
    public boolean profileBoundary;
    private boolean chart;
    /**
     * FEATURE_METHOD, FEATURE_THRESHOLD and FEATURE_POSITION defaults of each feature, then those
     * of any other: Constriction below 0.8 of the profile's maximum away from the poles, Septum,
     * Patch and Nucleus above 1.5 times its mean, Section above 0.8 of its maximum, Bulge above
     * 1.2 times its median.
     */
    private static final String[][] DEFAULTS = {{"4", "0-0.8", "0.2-0.8"}, {"1", "1.5-max", "0-1"}, {"4", "0.8-max", "0-1"},
        {"1", "1.5-max", "0-1"}, {"1", "1.5-max", "0-1"}, {"2", "1.2-max", "0-1"}, {"0", "0-max", "0-1"}};
    private static final long serialVersionUID = 1L;

    public FeatureParameter() {
        this(null);
    }

    public FeatureParameter(Property parameters) {
        super(parameters);
    }

    /**
     * Called by Parameter's constructor and on every set, so the fields have no initialisers.
     */
    @Override
    public void setParameter() {
        super.setParameter();
        // Without a FEATURE key this is -1. The feature then uses the last row of DEFAULTS.
        int feature = getI("FEATURE", -1);
        // The last row, index 6, serves any value outside 0 to 5. For example, FEATURE 5 (Bulge)
        // reads row 5, while 7 or -1 reads row 6.
        String[] defaults = DEFAULTS[feature >= 0 && feature < DEFAULTS.length - 1 ? feature : DEFAULTS.length - 1];
        this.mode = getI("FEATURE_MODE", 0);
        // The source is lower-cased so that "Channel 2" and "channel 2" match the same prefix.
        this.source = getS("FEATURE_SOURCE", "Width").toLowerCase();
        // substring(7) drops "channel". For example, "channel 2" gives "2", which becomes index 1.
        this.sourceChannelIndex = this.source.startsWith("channel") ? Property.toInt(this.source.substring(7).trim()) - 1 : -1;
        this.profileThickness = getD("FEATURE_THICKNESS", Feature.getDefaultThickness(feature));
        this.profileMethod = getI("FEATURE_PROFILE_METHOD", 0);
        // Defaults are stored as strings, so the method default is parsed here.
        this.method = getI("FEATURE_METHOD", Property.toInt(defaults[0]));
        this.profileCurvatureDelta = getD("FEATURE_CURVATURE_DELTA", 10);
        this.treshold = new Range(getS("FEATURE_THRESHOLD", defaults[1]));
        this.position = new Range(getS("FEATURE_POSITION", defaults[2]));
        this.profileBoundary = getB("FEATURE_BOUNDARY", false);
        this.chart = getB("FEATURE_CHART", false);
    }

    public boolean isChartActive() {
        return this.chart;
    }
}
