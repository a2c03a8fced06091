package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * An object found in an image (a cell, or a feature along a cell's axis): its outline in image
 * pixels, its place in the stack and its measures in calibrated units (area, length, width,
 * intensity per channel), its medial Axis with the Segment and ContourShape of its shape, and its
 * named properties.
 */
public class Particle implements Verifiable, Serializable {

    public int id;
    public String name;
    protected Roi roi;
    protected int position, channel, slice, frame;
    protected ImCalibration calibration;
    protected Parameter parameters;
    /**
     * NaN until measured; length and width stay NaN for objects too small for an axis.
     */
    protected double area = Double.NaN, length = Double.NaN, width = Double.NaN, intensity = Double.NaN;
    protected double[] intensities = new double[0];
    protected FloatPoint[] coords = new FloatPoint[0];
    protected Stat widthStat;
    protected Axis axis;
    protected ContourShape shape;
    /**
     * valid starts true, so a particle that was never checked counts as accepted.
     */
    protected boolean onEdge, valid = true, parentStemActive;
    protected final Property property = new Property();
    protected final ArrayList<Particle> children = new ArrayList<Particle>();
    private static final long serialVersionUID = 1L;

    public Particle(String name, Roi roi, int position) {
        this(-1, name, roi, position, null, null);
    }

    /**
     * A null calibration takes the parameters' one (or none: pixels).
     */
    public Particle(int id, String name, Roi roi, int position, ImCalibration calibration, Parameter parameters) {
        this.id = id;
        this.name = name;
        this.roi = roi;
        this.position = position;
        this.parameters = parameters;
        this.calibration = calibration != null ? calibration : parameters != null ? parameters.getCalibration() : new ImCalibration();
        // ImageJ hyperstack positions count from 1, with 0 meaning unset; subtracting 1 and
        // clamping puts both 1 and 0 at index 0.
        if (roi != null && roi.hasHyperStackPosition()) {
            this.channel = Math.max(0, roi.getCPosition() - 1);
            this.slice = Math.max(0, roi.getZPosition() - 1);
            this.frame = Math.max(0, roi.getTPosition() - 1);
        }
    }

    /**
     * Place in the image, counted from 0 as ImPlus does: channel of the detection, slice and frame
     * (the position given to the constructors is the index in the stack).
     */
    public void setPosition(int channel, int slice, int frame) {
        this.channel = channel;
        this.slice = slice;
        this.frame = frame;
    }

    public String getTitle() {
        return "Particle";
    }

    public Roi getRoi() {
        return roi;
    }

    /**
     * The outline in image pixels, as traced.
     */
    public Roi getRawRoi() {
        return roi;
    }

    /**
     * The mask of the outline in its bounds, enlarged by scale (nearest neighbour), 255 inside.
     */
    public ImageProcessor getRawMask(int scale) {
        if (roi == null) {
            return null;
        }
        ImageProcessor mask = ImProcessor.getMask(roi);
        // NONE keeps the mask two-valued (0 and 255); with scale 3 a 10 x 6 mask becomes 30 x 18.
        if (scale != 1) {
            mask.setInterpolationMethod(ImageProcessor.NONE);
            mask = mask.resize(mask.getWidth() * scale, mask.getHeight() * scale);
        }
        return mask;
    }

    public int getPosition() {
        return position;
    }

    public int getChannel() {
        return channel;
    }

    public int getSlice() {
        return slice;
    }

    public int getFrame() {
        return frame;
    }

    public ImCalibration getCalibration() {
        return calibration;
    }

    public Axis getAxis() {
        return axis;
    }

    public Segment getSegment() {
        return axis != null ? axis.getSegment() : null;
    }

    public ContourShape getShape() {
        return shape;
    }

    public ArrayList<Particle> getChildren() {
        return children;
    }

    public void setParentStemActive(boolean active) {
        this.parentStemActive = active;
    }

    public void setProperty(String key, double value) {
        property.set(key, value);
    }

    public Property getProperty() {
        return property;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setWidthStat(Stat stat) {
        this.widthStat = stat;
    }

    /**
     * Mean intensity in the detection channel.
     */
    public double getIntensity() {
        return intensity;
    }

    /**
     * Mean intensity of the channel (0-based), NaN when it was not measured.
     */
    public double getIntensity(int c) {
        return c >= 0 && c < intensities.length ? intensities[c] : Double.NaN;
    }

    /**
     * Measures the mean of ip over the outline (the pixels inside it, or along it for a line) as
     * the intensity.
     */
    public void setIntensity(ImageProcessor ip) {
        // Only the mean (index 0) is kept; the centroid is dropped.
        this.intensity = measure(ip)[0];
    }

    /**
     * Intensity-weighted centroid of the particle in that channel; the centroid of the outline for
     * a channel that was not measured.
     */
    public FloatPoint getCoord(int c) {
        if (c >= 0 && c < coords.length && coords[c] != null) {
            return coords[c];
        }
        double[] m = measure(null);
        return new FloatPoint(m[1], m[2]);
    }

    /**
     * Copies the measures into the named properties (AREA, LENGTH, WIDTH, INTENSITY).
     */
    public void updateShapeProperty() {
        setProperty("AREA", area);
        setProperty("LENGTH", length);
        setProperty("WIDTH", width);
        setProperty("INTENSITY", intensity);
    }

    public boolean isOnEdge() {
        return onEdge;
    }

    /**
     * Whether the particle passed its shape filter.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * True for an object rejected only for being too big, whose area is still under
     * Parameter.getAreaMax() (so it can be split) while segmentation is on.
     */
    public boolean isSegmentable() {
        // Only particles already rejected by the filter can be segmentable.
        if (parameters == null || !parameters.isSegmentationActive() || valid) {
            return false;
        }
        ShapeFilter filter = parameters.getShape();
        // The particle must pass once the area maximum is widened, yet fail the full check.
        return getAttributes(filter, Feature.SEGMENTATION).isAccepted() && !getAttributes(filter, Feature.NORMAL).isAccepted();
    }

    /**
     * The measures checked by the filter. In NORMAL mode: the area, the length, width and intensity
     * when their ranges bound anything, and the edge when edge objects are excluded. In SEGMENTATION
     * mode (may the object be split?): the area with its maximum widened to
     * Parameter.getAreaMax(), and the edge.
     */
    public ListOfAttribute getAttributes(ShapeFilter filter, int mode) {
        ArrayList<RangeAttribute> list = new ArrayList<RangeAttribute>();
        boolean split = mode == Feature.SEGMENTATION;
        Range areaRange = filter.area;
        // Math.max keeps the filter's own maximum when it is already larger: area 0..50 with
        // getAreaMax 200 gives 0..200, and with 20 it stays 0..50.
        if (split && parameters != null) {
            areaRange = new Range(areaRange.min, Math.max(areaRange.max, parameters.getAreaMax()));
        }
        list.add(new RangeAttribute(new LabelRange("area", areaRange), area));
        if (!split && filter.length.isNotMax()) {
            list.add(new RangeAttribute(new LabelRange("length", filter.length), length));
        }
        if (!split && filter.width.isNotMax()) {
            list.add(new RangeAttribute(new LabelRange("width", filter.width), width));
        }
        if (!split && filter.intensity.isNotMax()) {
            list.add(new RangeAttribute(new LabelRange("intensity", filter.intensity), intensity));
        }
        if (filter.excludeOnEdges) {
            // The range 0..0 accepts only 0, so an object on the edge (1) is rejected.
            list.add(new RangeAttribute(new LabelRange("edge", new Range(0, 0)), onEdge ? 1 : 0));
        }
        return new ListOfAttribute(list);
    }

    /**
     * The objects of the mask, each made a Particle of this one's channel and calibration, placed at
     * the mask's slice and frame, measured, and checked against the parameters' shape filter.
     * Returns those accepted (isValid).
     */
    public ArrayList<Particle> get(ImMask mask, Parameter parameters) {
        ArrayList<Particle> all = getAll(mask, parameters);
        ArrayList<Particle> accepted = new ArrayList<Particle>();
        for (Particle p : all) {
            if (p.isValid()) {
                accepted.add(p);
            }
        }
        return accepted;
    }

    /**
     * Every object of the mask, measured and checked (see get); those rejected have isValid false.
     * With the parent stem active the objects are named after this particle (name-1, name-2...),
     * otherwise p1, p2...
     */
    public ArrayList<Particle> getAll(ImMask mask, Parameter parameters) {
        ArrayList<Particle> list = new ArrayList<Particle>();
        Roi[] rois = mask.getRoi(position, false, parameters.includeHoles);
        // Manual and ROI Manager detection have no thresholded mask: the image gives the size.
        ImageProcessor m = mask.isRoiManagerActive() || parameters.threshold.isManualDetection() ? mask.getProcessor() : mask.getMask();
        // Without a processor there is no size to test edges against, so nothing is returned.
        if (m == null) {
            return list;
        }
        // Mask size divided by its scale: width 1024 at scale 2 gives 512.
        double w = m.getWidth() / mask.scale, h = m.getHeight() / mask.scale;
        ImPlus image = mask.getParent();
        int count = 1;
        for (Roi r : rois) {
            // Null entries are skipped without using up a number, so labels stay consecutive.
            if (r == null) {
                continue;
            }
            String label = parentStemActive ? name + "-" + count : "p" + count;
            Particle p = new Particle(-1, label, r, position, calibration, parameters);
            p.setPosition(channel, mask.getSlice(), mask.getFrame());
            Rectangle b = r.getBounds();
            // Touching or crossing any side of the mask area (offset by deltaX, deltaY) counts as
            // on the edge; bounds are whole pixels, so touching is enough.
            p.onEdge = b.x <= mask.deltaX || b.y <= mask.deltaY || b.x + b.width >= mask.deltaX + w || b.y + b.height >= mask.deltaY + h;
            // Without a parent image only the mask's own processor is measured, as channel 0, so
            // the detection channel becomes index 0.
            ImageProcessor[] channels = image != null ? image.getProcessors(mask.getSlice(), mask.getFrame()) : new ImageProcessor[]{mask.getProcessor()};
            p.measure(channels, image != null ? channel : 0);
            ListOfAttribute attributes = p.getAttributes(parameters.getShape(), Feature.NORMAL);
            // Every object is kept in the list; valid records the filter's verdict.
            p.valid = attributes.isAccepted();
            list.add(p);
            count++;
            // Escape stops the scan and returns the objects found so far.
            if (MJ.escapePressed()) {
                break;
            }
        }
        return list;
    }

    /**
     * Measures the area, the intensity and centroid in every channel (the detection channel being
     * that index), and, for objects of more than a few pixels, the Axis: length, width and shape.
     */
    public void measure(ImageProcessor[] channels, int detectionChannel) {
        // roi must not be null here, unlike in the private measure.
        Point[] points = roi.getContainedPoints();
        area = calibration.getArea(points.length);
        // Both arrays are replaced, so channels from an earlier measure do not linger.
        intensities = new double[channels.length];
        coords = new FloatPoint[channels.length];
        for (int c = 0; c < channels.length; c++) {
            double[] m = measure(channels[c]);
            intensities[c] = m[0];
            coords[c] = new FloatPoint(m[1], m[2]);
        }
        // A detectionChannel out of range leaves the intensity NaN.
        intensity = getIntensity(detectionChannel);
        // Below 4 pixels no axis is built, and axis, length, width, widthStat and shape keep their
        // earlier values.
        if (points.length >= 4) {
            axis = new Axis(this, getResolution());
            length = calibration.getDistance(axis.getLength());
            width = calibration.getDistance(axis.getWidth());
            widthStat = new Stat(calibration.getDistance(axis.getSegment().getWidths()));
            shape = axis.getShape(calibration);
        }
        // Runs last so the properties get the values just measured.
        updateShapeProperty();
    }

    /**
     * The step of the medial axis: one pixel.
     */
    protected Resolution getResolution() {
        return new Resolution(1);
    }

    /**
     * Mean of ip over the particle's pixels and the weighted centroid (x, y), in image pixels (pixel
     * centres); a null ip gives NaN and the plain centroid.
     */
    private double[] measure(ImageProcessor ip) {
        Point[] points = roi != null ? roi.getContainedPoints() : new Point[0];
        double sum = 0, sx = 0, sy = 0, cx = 0, cy = 0;
        for (Point pt : points) {
            // A null ip weighs every pixel 1, which turns the weighted centroid into the plain
            // one.
            double v = ip != null ? ip.getPixelValue(pt.x, pt.y) : 1;
            sum += v;
            // Pixel (2, 3) counts at its centre (2.5, 3.5).
            sx += v * (pt.x + 0.5);
            sy += v * (pt.y + 0.5);
            cx += pt.x + 0.5;
            cy += pt.y + 0.5;
        }
        int n = points.length;
        // An all-zero or negative total cannot weight, so the plain centroid is used instead; no
        // points gives NaN coordinates (0 / 0).
        boolean weighted = sum > 0;
        return new double[]{ip != null && n > 0 ? sum / n : Double.NaN, weighted ? sx / sum : cx / n, weighted ? sy / sum : cy / n};
    }

    @Override
    public String toString() {
        return getTitle() + " " + name;
    }
}
