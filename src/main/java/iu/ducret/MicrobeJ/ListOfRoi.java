package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.gui.Wand;
import ij.plugin.RoiScaler;
import ij.process.ByteProcessor;
import ij.process.FloatPolygon;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Outlines of the objects of a mask, and their moves between image and mask coordinates.
 */
public class ListOfRoi {

    /**
     * Codes in the working copies: OBJECT not yet traced, TRACED already filled after its tracing,
     * HOLE a hole already joined.
     */
    private static final int OBJECT = 255, TRACED = 100, HOLE = 50;

    /**
     * All objects of the mask, edge objects kept, holes filled.
     */
    public static ContourRoi[] getContourRoi(ImageProcessor mask) {
        return getContourRoi(mask, false, true);
    }

    /**
     * The outlines of the objects (8-connected non-zero pixels) of the mask, in scan order. Objects
     * that touch the image border are dropped when excludeOnEdges. With includeHoles the holes are
     * part of the object (the outer outline only); otherwise they are cut out of the ROI (see
     * ContourRoi). A null mask gives no ROI.
     */
    public static ContourRoi[] getContourRoi(ImageProcessor mask, boolean excludeOnEdges, boolean includeHoles) {
        if (mask == null) {
            return new ContourRoi[0];
        }
        ArrayList<ContourRoi> list = new ArrayList<ContourRoi>();
        int width = mask.getWidth(), height = mask.getHeight();
        ByteProcessor work = new ByteProcessor(width, height);
        for (int i = 0; i < width * height; i++) {
            // Any non-zero pixel becomes OBJECT, whatever the mask's bit depth or values.
            work.set(i, mask.getf(i) != 0 ? OBJECT : 0);
        }
        // Copied before tracing changes work, so holes keeps objects at OBJECT and background at
        // 0.
        ByteProcessor holes = includeHoles ? null : (ByteProcessor) work.duplicate();
        FloodFiller filler = new FloodFiller(work);
        work.setValue(TRACED);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels filled with TRACED are skipped, so each object is traced once, from its
                // first pixel in scan order.
                if (work.get(x, y) != OBJECT) {
                    continue;
                }
                Wand wand = new Wand(work);
                wand.autoOutline(x, y, OBJECT, OBJECT, Wand.EIGHT_CONNECTED);
                // Marks the whole 8-connected object TRACED. This happens before the edge test, so
                // an excluded object is marked too and not found again.
                filler.fill8(x, y);
                ContourRoi roi = new ContourRoi(wand.xpoints, wand.ypoints, wand.npoints);
                Rectangle r = roi.getBounds();
                // Bounds that reach x or y 0, or the right or bottom side, count as touching the
                // border.
                if (excludeOnEdges && (r.x <= 0 || r.y <= 0 || r.x + r.width >= width || r.y + r.height >= height)) {
                    continue;
                }
                list.add(holes != null ? cutHoles(roi, holes) : roi);
            }
        }
        return list.toArray(new ContourRoi[0]);
    }

    /**
     * Joins the outline of every hole of the object (each 4-connected patch of background of holes
     * inside the outer outline) to the outline by a cut between their nearest vertices, run there
     * and back.
     */
    private static ContourRoi cutHoles(ContourRoi roi, ByteProcessor holes) {
        Rectangle r = roi.getBounds();
        ImageProcessor inside = roi.getMask();
        Polygon outer = roi.getPolygon();
        int[] ox = outer.xpoints, oy = outer.ypoints;
        int n = outer.npoints;
        boolean cut = false;
        FloodFiller filler = new FloodFiller(holes);
        holes.setValue(HOLE);
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                // Skips object pixels, holes already joined, and background outside the outer
                // outline.
                if (holes.get(x, y) != 0 || inside.get(x - r.x, y - r.y) == 0) {
                    continue;
                }
                Wand wand = new Wand(holes);
                // Background traced 4-connected, the counterpart of the objects' 8-connectivity.
                wand.autoOutline(x, y, 0, 0, Wand.FOUR_CONNECTED);
                // Marks the hole HOLE so it is joined only once.
                filler.fill(x, y);
                int best = 0, bestHole = 0;
                double min = Double.MAX_VALUE;
                // Searches every pair of outline and hole vertices; cost is their product.
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < wand.npoints; j++) {
                        double dx = ox[i] - wand.xpoints[j], dy = oy[i] - wand.ypoints[j];
                        if (dx * dx + dy * dy < min) {
                            min = dx * dx + dy * dy;
                            best = i;
                            bestHole = j;
                        }
                    }
                }
                // n outline points, the hole's points plus its start repeated, plus outline vertex
                // best repeated: n + hole points + 2.
                int m = n + wand.npoints + 2;
                int[] xs = new int[m], ys = new int[m];
                int k = 0;
                for (int i = 0; i <= best; i++, k++) {
                    xs[k] = ox[i];
                    ys[k] = oy[i];
                }
                // j runs up to npoints, so the hole walk ends back at its start vertex; the next
                // loop repeats vertex best, so the cut is run both ways.
                for (int j = 0; j <= wand.npoints; j++, k++) {
                    xs[k] = wand.xpoints[(bestHole + j) % wand.npoints];
                    ys[k] = wand.ypoints[(bestHole + j) % wand.npoints];
                }
                for (int i = best; i < n; i++, k++) {
                    xs[k] = ox[i];
                    ys[k] = oy[i];
                }
                // Later holes join the outline that already carries the earlier cuts.
                ox = xs;
                oy = ys;
                n = m;
                cut = true;
            }
        }
        // The ROI is returned unchanged when no hole was found.
        return cut ? new ContourRoi(ox, oy, n) : roi;
    }

    /**
     * Copies of the ROIs enlarged by zoom (about the image origin).
     */
    public static Roi[] scale(ContourRoi[] rois, double zoom) {
        Roi[] result = new Roi[rois.length];
        for (int i = 0; i < rois.length; i++) {
            // Null entries stay null.
            result[i] = rois[i] != null ? RoiScaler.scale(rois[i], zoom, zoom, false) : null;
        }
        return result;
    }

    /**
     * A ROI of the image carried into a crop of it enlarged by scale: the crop starts offsetX,
     * offsetY pixels before bounds (the ROI's bounds in the image). Null gives null.
     */
    public static Roi scale(Roi roi, Rectangle bounds, int offsetX, int offsetY, int scale) {
        if (roi == null) {
            return null;
        }
        Roi r = (Roi) roi.clone();
        // Moved so the bounds' corner lands at (offsetX, offsetY). E.g. base (50, 30), bounds at
        // (40, 20), offsets 5: location (15, 15), then scaled.
        r.setLocation(roi.getXBase() - bounds.x + offsetX, roi.getYBase() - bounds.y + offsetY);
        return scale != 1 ? RoiScaler.scale(r, scale, scale, false) : r;
    }

    /**
     * ROIs of a mask enlarged by scale and starting at (deltaX, deltaY) of the image, carried back
     * to the image: coordinates divided by scale, then moved by deltaX, deltaY. Each is placed at
     * position + 1 (ImageJ counts from 1), as the ROI Manager's ROIs are.
     */
    public static Roi[] translate(ContourRoi[] rois, int deltaX, int deltaY, double scale, int position) {
        Roi[] result = new Roi[rois.length];
        for (int i = 0; i < rois.length; i++) {
            // Null entries stay null and get no position.
            if (rois[i] == null) {
                continue;
            }
            Roi r;
            // A traced ROI at scale 1 is only moved, keeping its integer vertices. Otherwise e.g.
            // point (20, 10), scale 2, delta (100, 50) becomes (110, 55).
            if (scale == 1 && rois[i].getType() == Roi.TRACED_ROI) {
                r = (Roi) rois[i].clone();
                Rectangle b = rois[i].getBounds();
                r.setLocation(b.x + deltaX, b.y + deltaY);
            } else {
                FloatPolygon p = rois[i].getFloatPolygon();
                float[] xs = new float[p.npoints], ys = new float[p.npoints];
                for (int j = 0; j < p.npoints; j++) {
                    xs[j] = (float) (p.xpoints[j] / scale + deltaX);
                    ys[j] = (float) (p.ypoints[j] / scale + deltaY);
                }
                r = new ContourRoi(new FloatPolygon(xs, ys, p.npoints));
            }
            r.setPosition(position + 1);
            result[i] = r;
        }
        return result;
    }
}
