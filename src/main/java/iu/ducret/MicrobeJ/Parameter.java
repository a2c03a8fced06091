/*
 * A Property whose key/value map is turned, on construction and after every set, into cached typed
 * fields. These are calibration, threshold, association and tracking settings, plus an array of
 * ShapeFilter morphologies and values combined from them. Shape filters come from numbered
 * "morphology_i" entries, a "morphology" array, or the whole map read as one filter. The getters
 * return these cached fields, so they reflect the map only as of the last setParameter call.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class Parameter extends Property implements Serializable {

    public boolean active;
    public String name;
    public ImCalibration calibration;
    public ThresholdParameter threshold;
    public AssociationParameter association;
    private ShapeFilter[] shape;
    /**
     * Cached from shape by setParameter so the getters need not rescan the array.
     */
    private int activeShapeCount, firstActiveShape;
    public TrackingParameters tracking;
    public Range area;
    public double areaMax;
    public boolean excludeOnEdges;
    public boolean includeHoles;
    public int cutOff;
    public boolean thresholdDetection;
    private Location location;
    private boolean clusterSegmentation, clusterEdgeSegmentation, featureSegmentation;
    public boolean featureSegmentationAxis;
    public boolean convexHull;
    public boolean colocalization;
    public double colocalizationTolerance;
    private static final long serialVersionUID = 1L;

    public Parameter() {
        this("", null, true);
    }

    public Parameter(String title) {
        this(title, null, true);
    }

    public Parameter(Property parameter) {
        this(parameter != null ? parameter.name : "", parameter, true);
    }

    public Parameter(String name, Property parameters, boolean cloneMap) {
        super(name, parameters, cloneMap);
        setParameter();
    }

    /**
     * Order matters here. shape must exist before any ShapeFilter aggregate is read, and
     * calibration before tracking, which receives it. threshold must be created before its edge
     * fields are filled, and the segmentation flags must be set before areaMax, because
     * isSegmentationActive reads them.
     */
    public void setParameter() {
        this.name = getS("NAME", "");
        // The CALIBRATION entry must be an ImCalibration, or absent.
        this.calibration = (ImCalibration) get("CALIBRATION", new ImCalibration());
        this.threshold = new ThresholdParameter(this);
        this.association = new AssociationParameter(this);
        this.shape = getShapeFilter(this);
        this.tracking = new TrackingParameters(getP("TRACKING", new Property()), this.calibration);
        this.activeShapeCount = getActiveShapesCount(this.shape);
        this.firstActiveShape = getFirstActiveShape(this.shape);
        this.active = ShapeFilter.isActive(this.shape);
        this.area = ShapeFilter.area(this.shape);
        this.excludeOnEdges = ShapeFilter.excludeOnEdges(this.shape);
        this.includeHoles = getB("INCLUDE_HOLES", true);
        this.cutOff = ShapeFilter.cutOff(this.shape);
        this.threshold.edges = ShapeFilter.edgeCorrection(this.shape);
        this.threshold.edgeSigma = ShapeFilter.edgeCorrectionSigma(this.shape);
        this.threshold.edgeThickness = ShapeFilter.edgeCorrectionThickness(this.shape);
        this.threshold.edgeDebug = ShapeFilter.edgeCorrectionDebug(this.shape);
        this.threshold.edgeChannel = ShapeFilter.edgeCorrectionChannel(this.shape);
        this.threshold.edgeProcess = ShapeFilter.edgeCorrectionProcess(this.shape);
        this.colocalization = ShapeFilter.colocalization(this.shape);
        this.colocalizationTolerance = ShapeFilter.colocalizationTolerance(this.shape);
        this.clusterSegmentation = ShapeFilter.clusterSegmentation(this.shape);
        this.clusterEdgeSegmentation = ShapeFilter.clusterEdgeSegmentation(this.shape);
        this.featureSegmentation = ShapeFilter.featureSegmentation(this.shape);
        this.convexHull = ShapeFilter.convexHull(this.shape);
        this.featureSegmentationAxis = getB("SEGMENTATION_AXIS", true);
        // With cluster or feature segmentation on, the maximum area is scaled by the filters'
        // areaCutOff. For example, area.max 500 with a factor of 2 gives 1000. Otherwise areaMax
        // is area.max unchanged.
        this.areaMax = (isSegmentationActive() ? this.area.max * ShapeFilter.areaCutOff(this.shape) : this.area.max);
        // Threshold detection is on exactly when there is no TOLERANCE key.
        this.thresholdDetection = !contains("TOLERANCE");
        // When LOCATION_RANGE is true, LOCATION_AREA must hold a String[]. Otherwise a default
        // Location is used.
        this.location = getB("LOCATION_RANGE", false) ? new Location((String[]) get("LOCATION_AREA", new String[0])) : new Location();
    }

    @Override
    public void set(String key, Object o) {
        super.set(key, o);
        // Every set rebuilds all derived fields and replaces the threshold, association and
        // tracking objects. Any change made directly to those objects is lost on the next set.
        setParameter();
    }

    @Override
    public Object get(String key) {
        return get(key, null);
    }

    @Override
    public Object get(String key, Object defaultValue) {
        // An empty key or a missing key returns the default without calling g.
        return key.length() > 0 && contains(key) ? g(key) : defaultValue;
    }

    public void setCalibration(ImCalibration calibration) {
        set("CALIBRATION", calibration);
    }

    public Location getLocation() {
        return this.location;
    }

    public ImCalibration getCalibration() {
        // Recreates a default calibration if the field has been set to null directly.
        if (this.calibration == null) {
            this.calibration = new ImCalibration();
        }
        return this.calibration;
    }

    public ShapeFilter[] getShapes() {
        return this.shape;
    }

    public int getShapesCount() {
        return this.shape != null ? this.shape.length : 0;
    }

    public int getActiveShapesCount() {
        return this.activeShapeCount;
    }

    public int getFirstActiveShape() {
        return this.firstActiveShape;
    }

    /**
     * A null array counts as zero. Every element must be non-null.
     */
    public static int getActiveShapesCount(ShapeFilter[] shapes) {
        if (shapes != null) {
            int count = 0;
            for (ShapeFilter s : shapes) {
                if (s.isActive()) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Returns 0 both when shape 0 is active and when none is active or the array is null. Check
     * getActiveShapesCount to tell these cases apart.
     */
    public static int getFirstActiveShape(ShapeFilter[] shapes) {
        if (shapes != null) {
            for (int i = 0; i < shapes.length; i++) {
                if (shapes[i].isActive()) {
                    return i;
                }
            }
        }
        return 0;
    }

    public ShapeFilter getShape() {
        return getShape(0);
    }

    public ShapeFilter getShape(int position) {
        // A position out of range returns a new default ShapeFilter instead of throwing. shape
        // itself must not be null.
        return (position >= 0 && position < this.shape.length) ? this.shape[position] : new ShapeFilter();
    }

    @Override
    public Parameter duplicate() {
        return duplicate(true);
    }

    @Override
    public Parameter duplicate(boolean copyMap) {
        // copyMap is passed to the Property constructor as its cloneMap flag, with this instance
        // as the source.
        return new Parameter(this.name, this, copyMap);
    }

    public static ShapeFilter[] getShapeFilter(Property parameters) {
        // NB_MORPHOLOGY takes priority. For example, NB_MORPHOLOGY = 2 reads morphology_0 and
        // morphology_1. A count of 0 or less falls to the single-filter fallback below, not to the
        // "morphology" array.
        if (parameters.contains("NB_MORPHOLOGY")) {
            int nb = parameters.getI("NB_MORPHOLOGY", 0);
            if (nb > 0) {
                ShapeFilter[] shape = new ShapeFilter[nb];
                for (int i = 0; i < nb; i++) {
                    Property p = new Property(parameters.getP("morphology_" + i));
                    shape[i] = new ShapeFilter(p);
                }
                return shape;
            }
        } else if (parameters.contains("morphology")) {
            Property[] arr = parameters.getArrayP("morphology");
            ShapeFilter[] shape = new ShapeFilter[arr.length];
            for (int i = 0; i < arr.length; i++) {
                shape[i] = new ShapeFilter(new Property(arr[i]));
            }
            return shape;
        }
        // The fallback reads the whole parameter map as one filter, so the result always has at
        // least one element.
        ShapeFilter[] shape = new ShapeFilter[1];
        shape[0] = new ShapeFilter(parameters);
        return shape;
    }

    public boolean isSegmentationActive() {
        return this.clusterSegmentation || this.featureSegmentation;
    }

    public boolean isSegmentationEdgeActive() {
        return this.clusterEdgeSegmentation;
    }

    public boolean isColocalizationActive() {
        return this.colocalization;
    }

    public boolean isClusterSegmentationActive() {
        return this.clusterSegmentation;
    }

    public boolean isFeatureSegmentationActive() {
        return this.featureSegmentation;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    public boolean isExcludeOnEdges() {
        return this.excludeOnEdges;
    }

    public boolean isThresholdActive() {
        return this.thresholdDetection;
    }

    public double getAreaMax() {
        return this.areaMax;
    }

    public int getCutOff() {
        return this.cutOff;
    }

    /**
     * A null input gives an empty array. Each entry takes its name from that entry's own name.
     */
    public static Parameter[] toParameter(Property[] parameters) {
        if (parameters != null) {
            Parameter[] result = new Parameter[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                result[i] = new Parameter(parameters[i]);
            }
            return result;
        }
        return new Parameter[0];
    }
}
