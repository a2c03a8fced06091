package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

import java.io.Serializable;

/**
 * How a channel is thresholded into a mask.
 * <p>
 * Keys read from the detection settings (key, type, default):
 * <ul>
 * <li>METHOD, String, "Default": one of ImProcessor.getThresholdMethods(): an AutoThresholder
 * method, "Local ..." (local methods), "ROI Manager" (the ROI Manager's ROIs) or "Manual" (no
 * detection)</li>
 * <li>BACKGROUND, int, 2: ImProcessor.DARK_BACKGROUND (0), LIGHT_BACKGROUND (1) or AUTO_BACKGROUND (2).
 * Auto is decided on each image by ImProcessor.isDarkBackground(ip, parameters): the detection
 * sets darkBackground from it; until then auto counts as dark</li>
 * <li>LOCAL_RADIUS, int, 15: radius (pixels) of the local methods</li>
 * <li>LOCAL_PARAMETER_1, LOCAL_PARAMETER_2, double, 0: the constants of the local methods</li>
 * <li>OUTLIERS_FACTOR, double, 2: histogram tails beyond this many interquartile ranges are
 * ignored</li>
 * <li>OFFSET, int, 0: added to the computed threshold level</li>
 * <li>TREATMENT, String, "": ImageJ commands run on the image before thresholding (see
 * ImPlus.applyTreatment), e.g. "Median... radius=2"</li>
 * <li>INTERPOLATION, int, ImageProcessor.BILINEAR (1): interpolation of the enlarged image</li>
 * <li>ROI_THRESHOLD, boolean, false: threshold only the bounds of the Location</li>
 * <li>SCALE, int, 1: enlargement of the crops that are split (Segmentation)</li>
 * <li>HISTOGRAM, int[], none: a histogram to take the level from instead of the image's</li>
 * </ul>
 * The edge-correction fields (edges, edgeSigma, ...) come from the shape filters (ShapeFilter).
 */
public class ThresholdParameter implements Serializable {

    public String method;
    public String defaultMethod;
    public boolean darkBackground;
    public boolean autoLocal;
    public int localRadius;
    public double localParameter1, localParameter2;
    public double outliersFactor;
    public int offset;
    public String treatment;
    public int interpolationMethod;
    public boolean useRoiThreshold;
    public int scale;
    public int[] histogram;
    public boolean edges;
    public double edgeSigma, edgeThickness;
    public boolean edgeDebug;
    public int edgeChannel;
    public boolean edgeProcess;
    private static final long serialVersionUID = 1L;

    public ThresholdParameter(Parameter p) {
        // Only LIGHT_BACKGROUND gives a light background. Dark, auto and any unknown index all set
        // darkBackground true until the detection decides auto for each image.
        this(p.getS("METHOD", "Default"), p.getI("LOCAL_RADIUS", 15),
                p.getI("BACKGROUND", ImProcessor.AUTO_BACKGROUND) != ImProcessor.LIGHT_BACKGROUND, p.getS("TREATMENT", ""));
        // These overwrite the defaults set by the four-argument constructor. The edge fields stay
        // false and 0 until the caller fills them from the shape filters.
        this.localParameter1 = p.getD("LOCAL_PARAMETER_1", 0);
        this.localParameter2 = p.getD("LOCAL_PARAMETER_2", 0);
        this.outliersFactor = p.getD("OUTLIERS_FACTOR", 2);
        this.offset = p.getI("OFFSET", 0);
        this.interpolationMethod = p.getI("INTERPOLATION", ImageProcessor.BILINEAR);
        this.useRoiThreshold = p.getB("ROI_THRESHOLD", false);
        this.scale = p.getI("SCALE", 1);
        Object h = p.get("HISTOGRAM");
        // Anything other than an int[] under HISTOGRAM, including an absent key, means the image's
        // own histogram is used.
        this.histogram = h instanceof int[] ? (int[]) h : null;
    }

    public ThresholdParameter(String method, int radius, boolean darkBackground, String treatment) {
        this.method = method;
        // defaultMethod and autoLocal are derived once here; assigning method later does not
        // update them.
        this.defaultMethod = ImProcessor.getDefaultMethod(method);
        this.autoLocal = ImProcessor.isAutoLocal(method);
        this.localRadius = radius;
        this.darkBackground = darkBackground;
        // A null treatment becomes empty, so isTreatmentActive can trim it without a null check.
        this.treatment = treatment != null ? treatment : "";
        // Same defaults as the settings keys, for callers that use only this constructor.
        this.outliersFactor = 2;
        this.interpolationMethod = ImageProcessor.BILINEAR;
        this.scale = 1;
    }

    public boolean isTreatmentActive() {
        // A treatment of spaces only counts as none.
        return treatment.trim().length() > 0;
    }

    public boolean isRoiManagerActive() {
        // Exact, case-sensitive match of the method name.
        return "ROI Manager".equals(method);
    }

    public boolean isManualDetection() {
        return "Manual".equals(method);
    }

    public boolean isEdgesActive() {
        return edges;
    }

    /** The channel of the edge map, counted from 1; 0 for the thresholded image itself. */
    public int getEdgeChannel() {
        return edgeChannel;
    }

    public boolean isRoiThresholdActive() {
        return useRoiThreshold;
    }

    public boolean isEdgesProcessActive() {
        return edgeProcess;
    }
}
