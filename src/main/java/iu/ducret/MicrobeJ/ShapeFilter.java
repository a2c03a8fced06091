package iu.ducret.MicrobeJ;

import ij.plugin.Colors;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.function.Predicate;

/**
 * The morphology filter of a kind of object: the ranges its objects must fall in and how the
 * detection treats them.
 * <p>
 * Keys read from the settings (key, type, default); ranges are texts "min-max" ("max" for no
 * bound) or Range objects, in calibrated units:
 * <ul>
 * <li>ACTIVE, boolean, true</li>
 * <li>AREA, range, "0-max"; RATIO, WIDTH, LENGTH, INTENSITY, range, "0-max"</li>
 * <li>EXCLUDE_ON_EDGES, boolean, true: objects touching the image border are rejected</li>
 * <li>SEGMENTATION, boolean, false: touching objects (over the area maximum) are split</li>
 * <li>SEGMENTATION_EDGE, boolean, false: objects on the border are split too</li>
 * <li>SEGMENTATION_FEATURE, boolean, false: objects are split at their features (constrictions)</li>
 * <li>AREA_CUT_OFF, double, 3: with segmentation, objects up to this many times the area maximum
 * are split</li>
 * <li>CUT_OFF, int, 0: pieces of a split object smaller than this many pixels are dropped</li>
 * <li>EDGE_CORRECTION, boolean, false: outlines are moved onto the edges of the image</li>
 * <li>EDGE_SIGMA, double, 2: blur (pixels) of the edge map</li>
 * <li>EDGE_THICKNESS, double, 2: how far (pixels) an outline point may move</li>
 * <li>EDGE_CHANNEL, int, 0: channel of the edge map, from 1; 0 for the detected channel</li>
 * <li>EDGE_PROCESS, boolean, true: the edge map is made from that channel (blur, find edges);
 * false when the channel is already an edge map</li>
 * <li>EDGE_DEBUG, boolean, false: shows the edge map</li>
 * <li>COLOCALIZATION, boolean, false; COLOCALIZATION_TOLERANCE, double, 0</li>
 * <li>CONVEX_HULL, boolean, false: objects are replaced by their convex hull</li>
 * <li>BOUNDARY_COLOR, Color or colour name/hex text, "yellow": colour of the outlines</li>
 * </ul>
 */
public class ShapeFilter implements Serializable {

    /** How the objects of this filter are drawn. */
    public static class Display implements Serializable {

        public DisplayColor boundary;
        private static final long serialVersionUID = 1L;

        public Display(DisplayColor boundary) {
            this.boundary = boundary;
        }
    }

    public Range area, ratio, width, length, intensity;
    public boolean excludeOnEdges;
    public Display display;
    private boolean active;
    private boolean clusterSegmentation, clusterEdgeSegmentation, featureSegmentation;
    private double areaCutOff;
    private int cutOff;
    private boolean edgeCorrection, edgeProcess, edgeDebug;
    private double edgeSigma, edgeThickness;
    private int edgeChannel;
    private boolean colocalization;
    private double colocalizationTolerance;
    private boolean convexHull;
    private static final long serialVersionUID = 1L;

    /** The default filter (every default above). */
    public ShapeFilter() {
        // A Property with no keys, so every getter falls back to the defaults listed above.
        this(new Property());
    }

    public ShapeFilter(Property p) {
        this.active = p.isActive();
        this.area = getRange(p, "AREA");
        this.ratio = getRange(p, "RATIO");
        this.width = getRange(p, "WIDTH");
        this.length = getRange(p, "LENGTH");
        this.intensity = getRange(p, "INTENSITY");
        this.excludeOnEdges = p.getB("EXCLUDE_ON_EDGES", true);
        this.clusterSegmentation = p.getB("SEGMENTATION", false);
        this.clusterEdgeSegmentation = p.getB("SEGMENTATION_EDGE", false);
        this.featureSegmentation = p.getB("SEGMENTATION_FEATURE", false);
        this.areaCutOff = p.getD("AREA_CUT_OFF", 3);
        this.cutOff = p.getI("CUT_OFF", 0);
        this.edgeCorrection = p.getB("EDGE_CORRECTION", false);
        this.edgeSigma = p.getD("EDGE_SIGMA", 2);
        this.edgeThickness = p.getD("EDGE_THICKNESS", 2);
        this.edgeChannel = p.getI("EDGE_CHANNEL", 0);
        this.edgeProcess = p.getB("EDGE_PROCESS", true);
        this.edgeDebug = p.getB("EDGE_DEBUG", false);
        this.colocalization = p.getB("COLOCALIZATION", false);
        this.colocalizationTolerance = p.getD("COLOCALIZATION_TOLERANCE", 0);
        this.convexHull = p.getB("CONVEX_HULL", false);
        // A Color stored under BOUNDARY_COLOR is used as is. Anything else is read as text, and
        // text Colors.decode cannot read falls back to yellow.
        Object c = p.get("BOUNDARY_COLOR");
        Color color = c instanceof Color ? (Color) c : Colors.decode(p.getS("BOUNDARY_COLOR", "yellow"), Color.yellow);
        // The font is fixed; only the colour comes from the settings.
        this.display = new Display(new DisplayColor(color, new Font("SansSerif", Font.PLAIN, 10)));
    }

    private static Range getRange(Property p, String key) {
        // A Range object is kept as is; otherwise the text is parsed, "0-max" when the key is
        // absent, meaning no upper bound.
        Object o = p.get(key);
        return o instanceof Range ? (Range) o : new Range(p.getS(key, "0-max"));
    }

    public boolean isActive() {
        return active;
    }

    /*
     * The aggregations below serve the single detection run for all filters: the area range spans
     * the active filters, a treatment is on when one active filter asks for it, edge objects are
     * excluded only when every active filter excludes them, and the numbers come from the first
     * active filter that asks for the treatment (else the first active one). With no active filter,
     * all filters count.
     */

    public static boolean isActive(ShapeFilter[] shapes) {
        for (ShapeFilter s : shapes) {
            if (s.active) {
                return true;
            }
        }
        return false;
    }

    private static ShapeFilter[] active(ShapeFilter[] shapes) {
        // With no active filter the whole array stands in, so the aggregations still get values.
        // An empty array stays empty.
        if (!isActive(shapes)) {
            return shapes;
        }
        // The array is sized by Parameter.getActiveShapesCount, which must count exactly the
        // filters with active set; otherwise the copy below leaves null slots or runs past the
        // end.
        int n = Parameter.getActiveShapesCount(shapes), k = 0;
        ShapeFilter[] result = new ShapeFilter[n];
        for (ShapeFilter s : shapes) {
            if (s.active) {
                result[k++] = s;
            }
        }
        return result;
    }

    public static Range area(ShapeFilter[] shapes) {
        ShapeFilter[] a = active(shapes);
        // Only an empty input reaches here. The default "0-max" then lets every area through.
        if (a.length == 0) {
            return new ShapeFilter().area;
        }
        Range[] ranges = new Range[a.length];
        for (int i = 0; i < a.length; i++) {
            ranges[i] = a[i].area;
        }
        return Range.merge(ranges);
    }

    public static boolean excludeOnEdges(ShapeFilter[] shapes) {
        ShapeFilter[] a = active(shapes);
        for (ShapeFilter s : a) {
            // One filter that keeps edge objects is enough to keep them in the run. With one
            // filter excluding and one not, the result is false.
            if (!s.excludeOnEdges) {
                return false;
            }
        }
        // Reached only when every filter here excludes; an empty array gives false.
        return a.length > 0;
    }

    public static int cutOff(ShapeFilter[] shapes) {
        // Either segmentation kind supplies the numbers; edge segmentation alone does not count
        // here.
        return firstWith(shapes, s -> s.clusterSegmentation || s.featureSegmentation).cutOff;
    }

    public static double areaCutOff(ShapeFilter[] shapes) {
        // Same test as cutOff, so both numbers come from the same filter.
        return firstWith(shapes, s -> s.clusterSegmentation || s.featureSegmentation).areaCutOff;
    }

    public static boolean clusterSegmentation(ShapeFilter[] shapes) {
        return any(shapes, s -> s.clusterSegmentation);
    }

    public static boolean clusterEdgeSegmentation(ShapeFilter[] shapes) {
        return any(shapes, s -> s.clusterEdgeSegmentation);
    }

    public static boolean featureSegmentation(ShapeFilter[] shapes) {
        return any(shapes, s -> s.featureSegmentation);
    }

    public static boolean edgeCorrection(ShapeFilter[] shapes) {
        return any(shapes, s -> s.edgeCorrection);
    }

    public static double edgeCorrectionSigma(ShapeFilter[] shapes) {
        // All edge-correction numbers use the same test, so they come from one filter. Changing
        // one of the tests would mix settings from different filters.
        return firstWith(shapes, s -> s.edgeCorrection).edgeSigma;
    }

    public static double edgeCorrectionThickness(ShapeFilter[] shapes) {
        return firstWith(shapes, s -> s.edgeCorrection).edgeThickness;
    }

    public static boolean edgeCorrectionDebug(ShapeFilter[] shapes) {
        return firstWith(shapes, s -> s.edgeCorrection).edgeDebug;
    }

    public static int edgeCorrectionChannel(ShapeFilter[] shapes) {
        return firstWith(shapes, s -> s.edgeCorrection).edgeChannel;
    }

    public static boolean edgeCorrectionProcess(ShapeFilter[] shapes) {
        return firstWith(shapes, s -> s.edgeCorrection).edgeProcess;
    }

    public static boolean colocalization(ShapeFilter[] shapes) {
        return any(shapes, s -> s.colocalization);
    }

    public static double colocalizationTolerance(ShapeFilter[] shapes) {
        // When no filter asks for colocalization, this is the first active filter's tolerance, 0
        // by default.
        return firstWith(shapes, s -> s.colocalization).colocalizationTolerance;
    }

    public static boolean convexHull(ShapeFilter[] shapes) {
        return any(shapes, s -> s.convexHull);
    }

    private static boolean any(ShapeFilter[] shapes, Predicate<ShapeFilter> test) {
        // Runs over the active filters, or over all of them when none is active. An empty array
        // gives false.
        for (ShapeFilter s : active(shapes)) {
            if (test.test(s)) {
                return true;
            }
        }
        return false;
    }

    /** The first active filter that passes the test, else the first active one (or a default). */
    private static ShapeFilter firstWith(ShapeFilter[] shapes, Predicate<ShapeFilter> test) {
        ShapeFilter[] a = active(shapes);
        for (ShapeFilter s : a) {
            if (test.test(s)) {
                return s;
            }
        }
        // The fallback filter gives its values even though it fails the test. Only an empty array
        // builds a fresh default.
        return a.length > 0 ? a[0] : new ShapeFilter();
    }
}
