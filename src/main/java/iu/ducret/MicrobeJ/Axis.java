package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.plugin.filter.EDM;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Medial axis of a particle, in image pixels. It is built from the skeleton of the particle's
 * mask: the longest path of the skeleton, its ends trimmed by the largest radius of the mask and
 * carried straight to the outline at the two poles, then resampled at a fixed step (Resolution).
 * The Segment measures the sides along the axis between the two Poles, whose origins lie one
 * radius inside the ends (the centres of the caps), and the caps as fans of radii from there.
 * <p>
 * Lines (get): 0 the medial axis, 1 and 2 the two sides of the outline from pole to pole, 3 the
 * skeleton path, 4 the axis before resampling (skeleton carried to the poles), 5 the closed
 * outline.
 */
public class Axis implements Serializable {

    public static final int MEDIAL = 0, SIDE_1 = 1, SIDE_2 = 2, SKELETON = 3, AXIS_RAW = 4, CONTOUR = 5;
    private static final int LINES_COUNT = 6;

    private final Particle parent;
    private final DoublePolygon[] lines = new DoublePolygon[LINES_COUNT];
    private final Pole[] poles;
    private final Segment segment;
    private static final long serialVersionUID = 1L;

    public Axis(Particle parent, Resolution resolution) {
        this.parent = parent;
        Roi roi = parent.getRawRoi();
        DoublePolygon outline = new DoublePolygon(roi);
        // The outline with points about a step apart, then smoothed (ImageJ's 3-point average), so
        // that a spline through it (profiles and curvature along the outline) neither bulges out
        // along the long straight edges of the traced outline nor turns sharply at its pixel steps
        // (the steps stay, as wiggles a few points long).
        lines[CONTOUR] = outline.duplicate();
        resolution.interpolate(lines[CONTOUR]);
        lines[CONTOUR].interpolate(1, true);
        Rectangle r = roi.getBounds();
        ByteProcessor mask = getMask(roi);
        // The mask has a one-pixel border, so the bounds minus one map mask pixels back to image
        // coordinates.
        double[][] path = getSkeletonPath(mask, r.x - 1, r.y - 1);
        lines[SKELETON] = toPolygon(path, 0, path[0].length);
        // Each pixel of the EDM holds its distance to the background. The largest value on the
        // skeleton path is the radius used to trim the ends and to place the poles.
        FloatProcessor edm = new EDM().makeFloatEDM(mask, 0, false);
        double radius = 0;
        for (int i = 0; i < path[0].length; i++) {
            // Path points are pixel centres with +0.5. Truncating and adding 1 for the border
            // gives the mask pixel: x 10.5 with bounds at 8 gives 3.
            radius = Math.max(radius, edm.getf((int) (path[0][i] - r.x + 1), (int) (path[1][i] - r.y + 1)));
        }
        double[][] medial = getMedialPath(path, radius, mask, r.x - 1, r.y - 1, outline);
        lines[AXIS_RAW] = toPolygon(medial, 0, medial[0].length);
        lines[MEDIAL] = lines[AXIS_RAW].duplicate();
        resolution.interpolate(lines[MEDIAL]);
        double length = lines[MEDIAL].getLength(true);
        // The poles stay at least a step apart, so a round cell keeps an axis of two points.
        double inset = Math.min(radius, (length - resolution.step) / 2);
        poles = new Pole[]{new Pole(pointAt(lines[MEDIAL], inset)), new Pole(pointAt(lines[MEDIAL], length - inset))};
        segment = new Segment(outline, lines[MEDIAL], poles, resolution);
        // The outline is split into its two sides at the points nearest the two ends of the axis.
        int i0 = nearestIndex(outline, lines[MEDIAL].getFirst());
        int i1 = nearestIndex(outline, lines[MEDIAL].getPoint(lines[MEDIAL].npoints - 1));
        // Both sides run forward around the outline and share their end points.
        lines[SIDE_1] = getArc(outline, i0, i1);
        lines[SIDE_2] = getArc(outline, i1, i0);
    }

    /**
     * The line of that index (see the class comment), or null out of range.
     */
    public DoublePolygon get(int i) {
        return i >= 0 && i < LINES_COUNT ? lines[i] : null;
    }

    public Particle getParent() {
        return parent;
    }

    public int getChannel() {
        return parent.getChannel();
    }

    public int getPosition() {
        return parent.getPosition();
    }

    public ImCalibration getCalibration() {
        return parent.getCalibration();
    }

    public Segment getSegment() {
        return segment;
    }

    /**
     * Length of the medial axis (pole to pole) in pixels.
     */
    public double getLength() {
        return lines[MEDIAL].getLength(true);
    }

    /**
     * The median of the widths along the axis, in pixels (the narrowing at the poles is left out
     * by the median).
     */
    public double getWidth() {
        return median(segment.getWidths());
    }

    /**
     * NaN widths never pass the comparison. The result is 0 when there are no widths or none is a
     * number.
     */
    public double getMaxWidth() {
        double max = 0;
        for (double w : segment.getWidths()) {
            if (w > max) {
                max = w;
            }
        }
        return max;
    }

    /**
     * The closed outline.
     */
    public DoublePolygon getBoundary() {
        return lines[CONTOUR];
    }

    /**
     * Width of the particle across each point of the line, in the units of the particle's
     * calibration (a width source's profile, "Width[unit]").
     */
    public double[] getWidths(DoublePolygon line) {
        return getWidths(line, getCalibration());
    }

    /**
     * Width of the particle across each point of the line in the units of that calibration, NaN
     * where the transversal line does not meet the outline on both sides.
     */
    public double[] getWidths(DoublePolygon line, ImCalibration calibration) {
        double[] widths = new double[line.npoints];
        for (int j = 0; j < line.npoints; j++) {
            DoublePolygon t = line.getTranservalAxis(j, lines[CONTOUR]);
            // Point 1 of the transversal line lies on the line and points 0 and 2 on the outline.
            // Adding the two arms gives the width even when the line is not centred.
            widths[j] = t.npoints > 2 ? Geometry.getDist(t.getPoint(1), t.getPoint(0)) + Geometry.getDist(t.getPoint(1), t.getPoint(2)) : Double.NaN;
        }
        return calibration.getDistance(widths);
    }

    /**
     * The region of the particle between the transversal lines at points i1 and i2 of the line:
     * one side's ends of the transversal lines from i1 to i2, then the other side's back to i1.
     */
    public SectorRoi getTranservalSectionRoi(int i1, int i2, DoublePolygon line) {
        // The indices are clamped to the line. Points whose transversal line misses a side are
        // left out of the sector.
        int last = Math.min(i2, line.npoints - 1);
        ArrayList<FloatPoint> side0 = new ArrayList<FloatPoint>(), side1 = new ArrayList<FloatPoint>();
        for (int j = Math.max(0, i1); j <= last; j++) {
            DoublePolygon t = line.getTranservalAxis(j, lines[CONTOUR]);
            if (t.npoints > 2) {
                side0.add(t.getPoint(0));
                side1.add(t.getPoint(2));
            }
        }
        DoublePolygon sector = new DoublePolygon(Roi.POLYGON);
        for (FloatPoint p : side0) {
            sector.addPoint(p);
        }
        for (int j = side1.size() - 1; j >= 0; j--) {
            sector.addPoint(side1.get(j));
        }
        return new SectorRoi(sector);
    }

    /**
     * The profile normalised as Feature.PROFILE_DETECTION_METHOD says: 0 as it is, 1-6 divided by
     * its mean, median, min, max, first or third quartile, 7 each value divided by the median of
     * its neighbourhood (a tenth of the profile on each side).
     */
    public double[] getProfile(double[] raw, int method) {
        double[] profile = Arrays.copyOf(raw, raw.length);
        // A method of 0 or below, or an empty profile, gives an unchanged copy.
        if (method <= 0 || raw.length == 0) {
            return profile;
        }
        if (method == 7) {
            // The window is a tenth of the profile on each side, and at least 1. For 50 points
            // that is 5 on each side, 11 values in all, fewer at the ends.
            int half = Math.max(1, raw.length / 10);
            for (int i = 0; i < raw.length; i++) {
                double m = median(Arrays.copyOfRange(raw, Math.max(0, i - half), Math.min(raw.length, i + half + 1)));
                profile[i] = raw[i] / m;
            }
            return profile;
        }
        double ref;
        switch (method) {
            case 1: ref = Geometry.mean(raw); break;
            case 2: ref = Geometry.median(raw); break;
            case 3: ref = Geometry.min(raw); break;
            case 4: ref = Geometry.max(raw); break;
            case 5: ref = Geometry.lowerQuartile(raw); break;
            // Method 6 and any larger value use the third quartile.
            default: ref = Geometry.higherQuartile(raw); break;
        }
        for (int i = 0; i < raw.length; i++) {
            profile[i] = raw[i] / ref;
        }
        return profile;
    }

    /**
     * Swaps the two sides of a [side][point] array in place.
     */
    public static void flip(double[][] sides) {
        if (sides != null && sides.length > 1) {
            double[] tmp = sides[0];
            sides[0] = sides[1];
            sides[1] = tmp;
        }
    }

    /**
     * The shape of the particle in calibrated units (sides and poles from the Segment).
     */
    public ContourShape getShape(ImCalibration cal) {
        return new ContourShape(cal.getDistanceF(segment.getLength()), cal.getDistanceF(segment.getSideWidths()),
                cal.getDistanceF(segment.getPoleWidths()), cal.getPolygon(segment.getPolygon()));
    }

    /**
     * NaN values are skipped, and the result is NaN when none is left. For {1, 3, NaN, 2, 4} the
     * median is (2 + 3) / 2 = 2.5.
     */
    static double median(double[] values) {
        double[] v = new double[values.length];
        int n = 0;
        for (double d : values) {
            if (!Double.isNaN(d)) {
                v[n++] = d;
            }
        }
        if (n == 0) {
            return Double.NaN;
        }
        Arrays.sort(v, 0, n);
        return n % 2 == 1 ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2;
    }

    /**
     * The mask of the roi in its bounds, with a blank border of one pixel (255 inside).
     */
    static ByteProcessor getMask(Roi roi) {
        Rectangle r = roi.getBounds();
        // The blank border keeps background around the particle for the skeleton and the EDM, even
        // where the roi touches its bounds.
        ByteProcessor mask = new ByteProcessor(r.width + 2, r.height + 2);
        ImageProcessor m = roi.getMask();
        for (int y = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++) {
                // In ImageJ a null mask means a rectangular roi, so every pixel in the bounds is
                // inside.
                if (m == null || m.get(x, y) != 0) {
                    mask.set(x + 1, y + 1, 255);
                }
            }
        }
        return mask;
    }

    /**
     * The longest path of the mask's skeleton, as pixel centres in image coordinates ([0] x, [1]
     * y); a mask without skeleton gives its centroid.
     */
    static double[][] getSkeletonPath(ByteProcessor mask, int dx, int dy) {
        ByteProcessor sk = (ByteProcessor) mask.duplicate();
        sk.skeletonize(255);
        int w = sk.getWidth(), h = sk.getHeight();
        int start = -1;
        // The search starts from the first skeleton pixel in raster order.
        for (int i = 0; i < w * h && start < 0; i++) {
            if (sk.get(i) != 0) {
                start = i;
            }
        }
        // A mask too small to keep any skeleton pixel gives its centroid as a path of one point.
        if (start < 0) {
            double sx = 0, sy = 0;
            int count = 0;
            for (int i = 0; i < w * h; i++) {
                if (mask.get(i) != 0) {
                    sx += i % w;
                    sy += i / w;
                    count++;
                }
            }
            return new double[][]{{sx / count + dx + 0.5}, {sy / count + dy + 0.5}};
        }
        int[] prev = new int[w * h];
        // The pixel farthest from the start gives one end, a. The pixel farthest from a gives the
        // other end, b, and prev then leads from b back to a.
        int a = farthest(sk, start, prev);
        int b = farthest(sk, a, prev);
        ArrayList<Integer> path = new ArrayList<Integer>();
        // The walk stops at a, whose prev is -1, so the path runs from b to a.
        for (int i = b; i >= 0; i = prev[i]) {
            path.add(i);
        }
        double[][] xy = new double[2][path.size()];
        for (int i = 0; i < path.size(); i++) {
            xy[0][i] = path.get(i) % w + dx + 0.5;
            xy[1][i] = path.get(i) / w + dy + 0.5;
        }
        return xy;
    }

    /**
     * The skeleton pixel farthest from start along the skeleton (8-connected, diagonal steps
     * counting sqrt(2)); prev receives the path back to start.
     */
    private static int farthest(ByteProcessor sk, int start, int[] prev) {
        int w = sk.getWidth(), h = sk.getHeight();
        double[] dist = new double[w * h];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        dist[start] = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(start);
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % w, y = i / w;
            for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                    int j = ny * w + nx;
                    double d = dist[i] + (nx != x && ny != y ? Math.sqrt(2) : 1);
                    // A pixel is queued again each time a shorter distance to it is found. The
                    // 1e-9 keeps equal distances with rounding from queueing it again.
                    if (j != i && sk.get(j) != 0 && d < dist[j] - 1e-9) {
                        dist[j] = d;
                        prev[j] = i;
                        queue.add(j);
                    }
                }
            }
        }
        int best = start;
        for (int i = 0; i < dist.length; i++) {
            // Unreached pixels are skipped. On a tie the first pixel in raster order is kept.
            if (dist[i] != Double.MAX_VALUE && dist[i] > dist[best]) {
                best = i;
            }
        }
        return best;
    }

    /**
     * The skeleton path smoothed, its ends trimmed by the largest radius of the mask (which removes
     * the skeleton's corner branches) and carried straight to the outline. A path shorter than two
     * radii (a round particle) is replaced by the major axis of the mask through its centroid.
     */
    static double[][] getMedialPath(double[][] path, double radius, ByteProcessor mask, int dx, int dy, DoublePolygon outline) {
        // Each point is averaged over up to 5 points; the window shrinks near the ends.
        double[][] p = smooth(path, 2);
        double[] s = cumulativeLength(p);
        double total = s[s.length - 1];
        ArrayList<double[]> kept = new ArrayList<double[]>();
        for (int i = 0; i < s.length; i++) {
            // Only points at least one radius from both ends are kept: a path of 30 with radius 5
            // keeps s from 5 to 25.
            if (s[i] >= radius && s[i] <= total - radius) {
                kept.add(new double[]{p[0][i], p[1][i]});
            }
        }
        double[] dirStart, dirEnd;
        if (kept.size() >= 2) {
            int k = kept.size();
            // The end direction is taken about a radius back along the kept points, between 1 and
            // k-1 points. A radius of 4.6 gives 5.
            int back = Math.max(1, Math.min(k - 1, (int) Math.round(radius)));
            double[] a = kept.get(0), b = kept.get(back);
            dirStart = new double[]{a[0] - b[0], a[1] - b[1]};
            a = kept.get(k - 1);
            b = kept.get(k - 1 - back);
            dirEnd = new double[]{a[0] - b[0], a[1] - b[1]};
        } else {
            // Fewer than two points are kept when the path is under two radii. In that case the
            // axis runs through the centroid both ways along the major axis.
            double[] c = majorAxis(mask, dx, dy);
            kept.clear();
            kept.add(new double[]{c[0], c[1]});
            dirStart = new double[]{-c[2], -c[3]};
            dirEnd = new double[]{c[2], c[3]};
        }
        double[] first = kept.get(0), last = kept.get(kept.size() - 1);
        double[] poleStart = toOutline(first, dirStart, outline);
        double[] poleEnd = toOutline(last, dirEnd, outline);
        // The medial line is the start pole, then the kept points, then the end pole: k + 2
        // points.
        double[][] medial = new double[2][kept.size() + 2];
        medial[0][0] = poleStart[0];
        medial[1][0] = poleStart[1];
        for (int i = 0; i < kept.size(); i++) {
            medial[0][i + 1] = kept.get(i)[0];
            medial[1][i + 1] = kept.get(i)[1];
        }
        medial[0][kept.size() + 1] = poleEnd[0];
        medial[1][kept.size() + 1] = poleEnd[1];
        return medial;
    }

    /**
     * Centroid and unit direction of the major axis (second moments) of the mask: x, y, ux, uy.
     */
    private static double[] majorAxis(ByteProcessor mask, int dx, int dy) {
        int w = mask.getWidth(), h = mask.getHeight();
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (mask.get(x, y) != 0) {
                    sx += x;
                    sy += y;
                    sxx += x * x;
                    syy += y * y;
                    sxy += x * y;
                    n++;
                }
            }
        }
        double mx = sx / n, my = sy / n;
        double cxx = sxx / n - mx * mx, cyy = syy / n - my * my, cxy = sxy / n - mx * my;
        // This gives the orientation of the largest second moment. Halving atan2 gives an angle in
        // -PI/2 to PI/2.
        double angle = 0.5 * Math.atan2(2 * cxy, cxx - cyy);
        // The centroid is moved to image coordinates at pixel centres, as in getSkeletonPath.
        return new double[]{mx + dx + 0.5, my + dy + 0.5, Math.cos(angle), Math.sin(angle)};
    }

    /**
     * The nearest point where the ray from p along dir crosses the outline; p itself when it never
     * does.
     */
    static double[] toOutline(double[] p, double[] dir, DoublePolygon outline) {
        double best = Double.MAX_VALUE;
        int n = outline.npoints;
        for (int i = 0; i < n; i++) {
            double ax = outline.xpoints[i], ay = outline.ypoints[i];
            // The index wraps with % n, so the edge from the last point back to the first is
            // included.
            double bx = outline.xpoints[(i + 1) % n] - ax, by = outline.ypoints[(i + 1) % n] - ay;
            double den = dir[0] * by - dir[1] * bx;
            // Edges parallel to the ray are skipped.
            if (Math.abs(den) < 1e-12) {
                continue;
            }
            double t = ((ax - p[0]) * by - (ay - p[1]) * bx) / den;
            double u = ((ax - p[0]) * dir[1] - (ay - p[1]) * dir[0]) / den;
            // t is measured along the ray in lengths of dir, and u is the fraction along the edge.
            // t > 0 leaves out a crossing at p itself.
            if (t > 0 && u >= 0 && u <= 1 && t < best) {
                best = t;
            }
        }
        return best == Double.MAX_VALUE ? p : new double[]{p[0] + best * dir[0], p[1] + best * dir[1]};
    }

    private static double[][] smooth(double[][] p, int half) {
        int n = p[0].length;
        double[][] s = new double[2][n];
        for (int i = 0; i < n; i++) {
            // The window shrinks near the ends so it stays centred. The first and last points are
            // kept as they are.
            int h = Math.min(half, Math.min(i, n - 1 - i));
            for (int k = 0; k < 2; k++) {
                double sum = 0;
                for (int j = i - h; j <= i + h; j++) {
                    sum += p[k][j];
                }
                s[k][i] = sum / (2 * h + 1);
            }
        }
        return s;
    }

    private static double[] cumulativeLength(double[][] p) {
        double[] s = new double[p[0].length];
        for (int i = 1; i < s.length; i++) {
            s[i] = s[i - 1] + Math.hypot(p[0][i] - p[0][i - 1], p[1][i] - p[1][i - 1]);
        }
        return s;
    }

    private static DoublePolygon toPolygon(double[][] p, int from, int to) {
        DoublePolygon polygon = new DoublePolygon(Roi.POLYLINE);
        for (int i = from; i < to; i++) {
            polygon.addPoint(p[0][i], p[1][i]);
        }
        return polygon;
    }

    /**
     * The point at arc length t along the line (clamped to its ends).
     */
    private static FloatPoint pointAt(DoublePolygon line, double t) {
        double s = 0;
        for (int i = 1; i < line.npoints; i++) {
            double d = Math.hypot(line.xpoints[i] - line.xpoints[i - 1], line.ypoints[i] - line.ypoints[i - 1]);
            // Repeated points, with d = 0, are passed over. A negative t gives the first point and
            // a t past the end gives the last point.
            if (s + d >= t && d > 0) {
                double f = Math.max(0, (t - s) / d);
                return new FloatPoint(line.xpoints[i - 1] + f * (line.xpoints[i] - line.xpoints[i - 1]), line.ypoints[i - 1] + f * (line.ypoints[i] - line.ypoints[i - 1]));
            }
            s += d;
        }
        return line.getPoint(line.npoints - 1);
    }

    private static int nearestIndex(DoublePolygon polygon, FloatPoint p) {
        int best = 0;
        for (int i = 1; i < polygon.npoints; i++) {
            if (p.getDist(polygon.xpoints[i], polygon.ypoints[i]) < p.getDist(polygon.xpoints[best], polygon.ypoints[best])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * The outline from point i0 to point i1, going forward around it.
     */
    private static DoublePolygon getArc(DoublePolygon outline, int i0, int i1) {
        DoublePolygon arc = new DoublePolygon(Roi.POLYLINE);
        int n = outline.npoints;
        // Both end points are included, and i0 == i1 gives a single point.
        for (int i = i0; ; i = (i + 1) % n) {
            arc.addPoint(outline.xpoints[i], outline.ypoints[i]);
            if (i == i1 || n == 0) {
                break;
            }
        }
        return arc;
    }
}
