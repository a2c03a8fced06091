package iu.ducret.MicrobeJ;

import ij.gui.Line;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A double-precision polyline or polygon (like ij.process.FloatPolygon) with an ImageJ ROI type
 * (Roi.POLYLINE, Roi.POLYGON, ...), drawing settings and the geometry used on cell axes and
 * outlines. Positions along the path ("arc length") are in the polygon's units. A polygon whose
 * type is an area type (see isPolygon) is read as closed: its last point joins its first.
 */
public class DoublePolygon implements Serializable {

    public int npoints;
    public double[] xpoints, ypoints;
    private int type;
    private Color color, fillColor;
    private double strokeWidth = 1;
    private String name;
    private static final long serialVersionUID = 1L;

    /** Where a point projects orthogonally on the path. */
    public static class Projection {

        /** Arc length from the first point to the projected point. */
        public double projection;
        /** The projected point and its distance to the point given. */
        public double x, y, distance;
    }

    public DoublePolygon() {
        this(Roi.POLYLINE);
    }

    /** An empty polygon of that ROI type. */
    public DoublePolygon(int type) {
        this.type = type;
        xpoints = new double[10];
        ypoints = new double[10];
    }

    /** The points of the ROI's float polygon (spline points when fitted); lines become polylines and shapes polygons. */
    public DoublePolygon(Roi roi) {
        this(getPolygonType(roi.getType()));
        FloatPolygon fp = roi instanceof Line ? ((Line) roi).getFloatPoints() : roi.getFloatPolygon();
        for (int i = 0; i < fp.npoints; i++) {
            addPoint(fp.xpoints[i], fp.ypoints[i]);
        }
        color = roi.getStrokeColor();
        fillColor = roi.getFillColor();
        strokeWidth = roi.getStrokeWidth() > 0 ? roi.getStrokeWidth() : 1;
        name = roi.getName();
    }

    private static int getPolygonType(int roiType) {
        switch (roiType) {
            case Roi.POLYGON:
            case Roi.FREEROI:
            case Roi.TRACED_ROI:
            case Roi.POLYLINE:
            case Roi.FREELINE:
            case Roi.ANGLE:
            case Roi.POINT:
                return roiType;
            case Roi.LINE:
                return Roi.POLYLINE;
            default:
                return Roi.POLYGON;
        }
    }

    public DoublePolygon duplicate() {
        DoublePolygon p = new DoublePolygon(type);
        p.xpoints = Arrays.copyOf(xpoints, Math.max(npoints, 1));
        p.ypoints = Arrays.copyOf(ypoints, Math.max(npoints, 1));
        p.npoints = npoints;
        p.color = color;
        p.fillColor = fillColor;
        p.strokeWidth = strokeWidth;
        p.name = name;
        return p;
    }

    public int getType() {
        return type;
    }

    /** True for the closed area types (polygon, freehand, traced). */
    public boolean isPolygon() {
        return type == Roi.POLYGON || type == Roi.FREEROI || type == Roi.TRACED_ROI;
    }

    public void addPoint(double x, double y) {
        if (npoints == xpoints.length) {
            int size = Math.max(10, npoints * 2);
            xpoints = Arrays.copyOf(xpoints, size);
            ypoints = Arrays.copyOf(ypoints, size);
        }
        xpoints[npoints] = x;
        ypoints[npoints] = y;
        npoints++;
    }

    public void addPoint(FloatPoint p) {
        addPoint(p.x, p.y);
    }

    /** Appends all the points of p. */
    public void addPoint(DoublePolygon p) {
        for (int i = 0; i < p.npoints; i++) {
            addPoint(p.xpoints[i], p.ypoints[i]);
        }
    }

    /** Repeats the first point at the end (when not already there), so the path returns to its start. */
    public void close() {
        if (npoints > 1 && (xpoints[0] != xpoints[npoints - 1] || ypoints[0] != ypoints[npoints - 1])) {
            addPoint(xpoints[0], ypoints[0]);
        }
    }

    /** Reverses the point order in place and returns this polygon. */
    public DoublePolygon reverse() {
        for (int i = 0, j = npoints - 1; i < j; i++, j--) {
            double t = xpoints[i];
            xpoints[i] = xpoints[j];
            xpoints[j] = t;
            t = ypoints[i];
            ypoints[i] = ypoints[j];
            ypoints[j] = t;
        }
        return this;
    }

    public FloatPoint getPoint(int i) {
        return new FloatPoint(xpoints[i], ypoints[i]);
    }

    public FloatPoint getFirst() {
        return getPoint(0);
    }

    public Polygon getPolygon() {
        Polygon p = new Polygon();
        for (int i = 0; i < npoints; i++) {
            p.addPoint((int) Math.round(xpoints[i]), (int) Math.round(ypoints[i]));
        }
        return p;
    }

    public Rectangle2D.Float getFloatBounds() {
        if (npoints == 0) {
            return new Rectangle2D.Float();
        }
        double minX = xpoints[0], maxX = xpoints[0], minY = ypoints[0], maxY = ypoints[0];
        for (int i = 1; i < npoints; i++) {
            minX = Math.min(minX, xpoints[i]);
            maxX = Math.max(maxX, xpoints[i]);
            minY = Math.min(minY, ypoints[i]);
            maxY = Math.max(maxY, ypoints[i]);
        }
        return new Rectangle2D.Float((float) minX, (float) minY, (float) (maxX - minX), (float) (maxY - minY));
    }

    /**
     * Path length. With line true the path is measured as an open line (axes, outline sections);
     * with false a closed type also counts its closing segment (the perimeter).
     */
    public double getLength(boolean line) {
        double length = getLength(0, npoints - 1);
        if (!line && isPolygon() && npoints > 1) {
            length += dist(npoints - 1, 0);
        }
        return length;
    }

    /** Path length from point index from to index to; on a closed type from > to runs across the seam. */
    public double getLength(int from, int to) {
        double length = 0;
        if (npoints < 2) {
            return 0;
        }
        if (from <= to) {
            for (int i = Math.max(from, 0); i < Math.min(to, npoints - 1); i++) {
                length += dist(i, i + 1);
            }
        } else if (isPolygon()) {
            length = getLength(from, npoints - 1) + dist(npoints - 1, 0) + getLength(0, to);
        }
        return length;
    }

    private double dist(int i, int j) {
        return Math.sqrt((xpoints[j] - xpoints[i]) * (xpoints[j] - xpoints[i]) + (ypoints[j] - ypoints[i]) * (ypoints[j] - ypoints[i]));
    }

    /** Cumulative arc length at each point (and, for a closed type, one more entry: the perimeter). */
    private double[] getArcLengths(boolean closed) {
        int n = closed ? npoints + 1 : npoints;
        double[] s = new double[Math.max(n, 1)];
        for (int i = 1; i < n; i++) {
            s[i] = s[i - 1] + dist(i - 1, i % npoints);
        }
        return s;
    }

    /** The points from index from to index to, both included, as a polyline; on a closed type from > to runs across the seam. */
    public DoublePolygon sub(int from, int to) {
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        copyStyle(p);
        if (from <= to) {
            for (int i = Math.max(from, 0); i <= Math.min(to, npoints - 1); i++) {
                p.addPoint(xpoints[i], ypoints[i]);
            }
        } else if (npoints > 0) {
            for (int i = from; i < npoints; i++) {
                p.addPoint(xpoints[i], ypoints[i]);
            }
            for (int i = 0; i <= Math.min(to, npoints - 1); i++) {
                p.addPoint(xpoints[i], ypoints[i]);
            }
        }
        return p;
    }

    /**
     * The part of the path between the orthogonal projections of a and b (a null point keeps that
     * end). The result runs from a to b, so it is reversed when b comes first along the path.
     */
    public DoublePolygon sub(FloatPoint a, FloatPoint b) {
        double length = getLength(true);
        double s0 = a != null ? getProjection(a.x, a.y, false).projection : 0;
        double s1 = b != null ? getProjection(b.x, b.y, false).projection : length;
        DoublePolygon p = subLength(Math.min(s0, s1), Math.max(s0, s1));
        if (s0 > s1) {
            p.reverse();
        }
        return p;
    }

    /** The open path between arc lengths from and to (from <= to), cut at exact points. */
    private DoublePolygon subLength(double from, double to) {
        DoublePolygon p = new DoublePolygon(isPolygon() ? Roi.POLYLINE : type);
        copyStyle(p);
        if (npoints == 0) {
            return p;
        }
        double[] s = getArcLengths(false);
        double[] first = pointAt(s, from, false);
        p.addPoint(first[0], first[1]);
        for (int i = 0; i < npoints; i++) {
            if (s[i] > from && s[i] < to) {
                p.addPoint(xpoints[i], ypoints[i]);
            }
        }
        if (to > from) {
            double[] last = pointAt(s, to, false);
            p.addPoint(last[0], last[1]);
        }
        return p;
    }

    private void copyStyle(DoublePolygon p) {
        p.color = color;
        p.fillColor = fillColor;
        p.strokeWidth = strokeWidth;
        p.name = name;
    }

    /** The point at arc length t (s = cumulative lengths, see getArcLengths), clamped to the ends. */
    private double[] pointAt(double[] s, double t, boolean closed) {
        int n = closed ? npoints + 1 : npoints;
        if (n < 2 || t <= 0) {
            return new double[]{xpoints[0], ypoints[0]};
        }
        if (t >= s[n - 1]) {
            int last = (n - 1) % npoints;
            return new double[]{xpoints[last], ypoints[last]};
        }
        int i = Arrays.binarySearch(s, 0, n, t);
        if (i >= 0) {
            return new double[]{xpoints[i % npoints], ypoints[i % npoints]};
        }
        int j = -i - 1;
        int k = j - 1;
        double f = (t - s[k]) / (s[j] - s[k]);
        int jj = j % npoints;
        return new double[]{xpoints[k] + f * (xpoints[jj] - xpoints[k]), ypoints[k] + f * (ypoints[jj] - ypoints[k])};
    }

    /** The orthogonal projection of (x, y) on the path: its arc length and the projected point. */
    public Projection getProjectionOrthogonal(double x, double y) {
        return getProjection(x, y, isPolygon());
    }

    private Projection getProjection(double x, double y, boolean closed) {
        Projection best = new Projection();
        best.distance = Double.POSITIVE_INFINITY;
        best.projection = Double.NaN;
        best.x = best.y = Double.NaN;
        if (npoints == 1) {
            best.projection = 0;
            best.x = xpoints[0];
            best.y = ypoints[0];
            best.distance = Math.sqrt((x - best.x) * (x - best.x) + (y - best.y) * (y - best.y));
        }
        double s = 0;
        int segments = closed ? npoints : npoints - 1;
        for (int i = 0; i < segments; i++) {
            int j = (i + 1) % npoints;
            double dx = xpoints[j] - xpoints[i], dy = ypoints[j] - ypoints[i];
            double l2 = dx * dx + dy * dy;
            double f = l2 > 0 ? ((x - xpoints[i]) * dx + (y - ypoints[i]) * dy) / l2 : 0;
            f = Math.max(0, Math.min(1, f));
            double px = xpoints[i] + f * dx, py = ypoints[i] + f * dy;
            double d = Math.sqrt((x - px) * (x - px) + (y - py) * (y - py));
            if (d < best.distance) {
                best.distance = d;
                best.x = px;
                best.y = py;
                best.projection = s + f * Math.sqrt(l2);
            }
            s += Math.sqrt(l2);
        }
        return best;
    }

    /** The point of the path (between vertices too) nearest to p. */
    public FloatPoint getNearestPoint(FloatPoint p) {
        Projection pr = getProjection(p.x, p.y, isPolygon());
        return new FloatPoint(pr.x, pr.y);
    }

    /**
     * Three points around the position at relative arc length (0 start, 1 end): one unit back
     * along the local direction, the point itself, one unit forward. Fewer points when the path
     * has no direction.
     */
    public DoublePolygon getAxisRelative(double position) {
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        if (npoints < 2) {
            return p;
        }
        double[] s = getArcLengths(false);
        double t = Math.max(0, Math.min(1, position)) * s[npoints - 1];
        int k = 0;
        while (k < npoints - 2 && s[k + 1] <= t) {
            k++;
        }
        double dx = xpoints[k + 1] - xpoints[k], dy = ypoints[k + 1] - ypoints[k];
        double l = Math.sqrt(dx * dx + dy * dy);
        double[] c = pointAt(s, t, false);
        if (l > 0) {
            p.addPoint(c[0] - dx / l, c[1] - dy / l);
            p.addPoint(c[0], c[1]);
            p.addPoint(c[0] + dx / l, c[1] + dy / l);
        }
        return p;
    }

    /** Unit normal (direction rotated by +90 degrees) at point i, from its neighbours. */
    private double[] getNormal(int i) {
        int a = Math.max(i - 1, 0), b = Math.min(i + 1, npoints - 1);
        double dx = xpoints[b] - xpoints[a], dy = ypoints[b] - ypoints[a];
        double l = Math.sqrt(dx * dx + dy * dy);
        return l > 0 ? new double[]{-dy / l, dx / l} : new double[]{Double.NaN, Double.NaN};
    }

    /**
     * The line across this axis at point index through the outline: the outline point on the side
     * of the normal (direction turned by +90 degrees), the axis point, the outline point on the
     * other side. A side whose ray misses the outline is left out, giving fewer than 3 points.
     */
    public DoublePolygon getTranservalAxis(int index, DoublePolygon outline) {
        DoublePolygon line = new DoublePolygon(Roi.POLYLINE);
        double[] n = getNormal(index);
        FloatPoint c = getPoint(index);
        FloatPoint p0 = outline.getRayIntersection(c.x, c.y, n[0], n[1]);
        FloatPoint p2 = outline.getRayIntersection(c.x, c.y, -n[0], -n[1]);
        if (p0 != null) {
            line.addPoint(p0);
        }
        line.addPoint(c);
        if (p2 != null) {
            line.addPoint(p2);
        }
        return line;
    }

    /** Nearest crossing of the ray from (x, y) along (dx, dy) with the closed outline, or null. */
    private FloatPoint getRayIntersection(double x, double y, double dx, double dy) {
        double best = Double.POSITIVE_INFINITY;
        if (Double.isNaN(dx) || Double.isNaN(dy) || (dx == 0 && dy == 0)) {
            return null;
        }
        for (int i = 0; i < npoints; i++) {
            int j = (i + 1) % npoints;
            double ex = xpoints[j] - xpoints[i], ey = ypoints[j] - ypoints[i];
            double den = dx * ey - dy * ex;
            if (den == 0) {
                continue;
            }
            double wx = xpoints[i] - x, wy = ypoints[i] - y;
            double t = (wx * ey - wy * ex) / den;
            double u = (wx * dy - wy * dx) / den;
            if (t > 1e-6 && u >= 0 && u <= 1 && t < best) {
                best = t;
            }
        }
        return best < Double.POSITIVE_INFINITY ? new FloatPoint(x + best * dx, y + best * dy) : null;
    }

    /**
     * Where the ray from center, away from p (the direction p to center), meets the outline; NaN
     * coordinates when it does not.
     */
    public static FloatPoint getProjection(FloatPoint center, FloatPoint p, DoublePolygon outline) {
        FloatPoint c = outline.getRayIntersection(center.x, center.y, center.x - p.x, center.y - p.y);
        return c != null ? c : new FloatPoint(Double.NaN, Double.NaN);
    }

    /**
     * Where the ray from center toward p, turned by angle (radians, counter-clockwise in x/y
     * axes), meets the outline; NaN coordinates when it does not.
     */
    public static FloatPoint getProjection(FloatPoint center, FloatPoint p, DoublePolygon outline, double angle) {
        double dx = p.x - center.x, dy = p.y - center.y;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        FloatPoint c = outline.getRayIntersection(center.x, center.y, dx * cos - dy * sin, dx * sin + dy * cos);
        return c != null ? c : new FloatPoint(Double.NaN, Double.NaN);
    }

    /** The point at distance radius from to, in the direction from to back to from, turned by angle. */
    public static FloatPoint getProjectionPoint(FloatPoint from, FloatPoint to, double angle, double radius) {
        return getProjectionPoint(from, to, angle, radius, radius);
    }

    /**
     * The point of the ellipse around to whose radius rx lies along the direction from to back to
     * from and ry across it, at angle (so angle 0 is rx back toward from, PI is rx beyond to).
     */
    public static FloatPoint getProjectionPoint(FloatPoint from, FloatPoint to, double angle, double rx, double ry) {
        double ux = from.x - to.x, uy = from.y - to.y;
        double l = Math.sqrt(ux * ux + uy * uy);
        ux /= l;
        uy /= l;
        double a = rx * Math.cos(angle), b = ry * Math.sin(angle);
        return new FloatPoint(to.x + a * ux - b * uy, to.y + a * uy + b * ux);
    }

    /**
     * Cell outline around this axis, as Segment measures it: side[0] widths on the normal side
     * (direction turned by +90 degrees), side[1] on the other, each resampled to the axis points;
     * pole[0] and pole[1] are fans of radii over a half turn around the first and last axis
     * points, from the side 0 normal outward to side 1. NaN widths leave their point out. Returns
     * a closed polygon.
     */
    public DoublePolygon getSheath(float[][] side, float[][] pole) {
        DoublePolygon p = new DoublePolygon(Roi.POLYGON);
        copyStyle(p);
        if (npoints < 2) {
            return p;
        }
        float[] w0 = Geometry.interpolate(side[0], npoints);
        float[] w1 = Geometry.interpolate(side[1], npoints);
        // side 0 from start to end
        for (int i = 0; i < npoints; i++) {
            double[] n = getNormal(i);
            p.addFinitePoint(xpoints[i] + n[0] * w0[i], ypoints[i] + n[1] * w0[i]);
        }
        addPole(p, npoints - 1, pole.length > 1 ? pole[1] : new float[0], false);
        for (int i = npoints - 1; i >= 0; i--) {
            double[] n = getNormal(i);
            p.addFinitePoint(xpoints[i] - n[0] * w1[i], ypoints[i] - n[1] * w1[i]);
        }
        addPole(p, 0, pole.length > 0 ? pole[0] : new float[0], true);
        return p;
    }

    /**
     * Inner rays of a pole fan around point i (the first and last rays are the side points): the
     * end pole's ray j points along the normal turned by -j*PI/k (through the forward direction),
     * the start pole's by +j*PI/k (through the backward direction), added in outline order.
     */
    private void addPole(DoublePolygon p, int i, float[] fan, boolean start) {
        double[] n = getNormal(i);
        int k = fan.length - 1;
        for (int m = 1; m < k; m++) {
            int j = start ? k - m : m;
            double a = (start ? 1 : -1) * Math.PI * j / k;
            double cos = Math.cos(a), sin = Math.sin(a);
            p.addFinitePoint(xpoints[i] + (n[0] * cos - n[1] * sin) * fan[j], ypoints[i] + (n[0] * sin + n[1] * cos) * fan[j]);
        }
    }

    /** Adds the point unless a coordinate is NaN (a width that could not be measured). */
    private void addFinitePoint(double x, double y) {
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
            addPoint(x, y);
        }
    }

    /**
     * Signed turning angle (radians, 0 where straight) at each point between the directions from
     * point i-range to i and from i to i+range; ends without a neighbour get 0.
     */
    public double[] getAngularity(int range) {
        return getAngularity(range, isPolygon(), 0, npoints);
    }

    /** Same for the points from index from (included) to to (excluded); closed wraps around the ends. */
    public double[] getAngularity(int range, boolean closed, int from, int to) {
        double[] angle = new double[Math.max(to - from, 0)];
        range = Math.max(range, 1);
        for (int i = from; i < to; i++) {
            int a = i - range, b = i + range;
            if (closed) {
                a = ((a % npoints) + npoints) % npoints;
                b = b % npoints;
            } else {
                a = Math.max(a, 0);
                b = Math.min(b, npoints - 1);
            }
            angle[i - from] = a == i || b == i ? 0 : turn(a, i, b);
        }
        return angle;
    }

    private double turn(int a, int i, int b) {
        double x1 = xpoints[i] - xpoints[a], y1 = ypoints[i] - ypoints[a];
        double x2 = xpoints[b] - xpoints[i], y2 = ypoints[b] - ypoints[i];
        return Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
    }

    /**
     * Signed curvature (turning angle per unit length) at each point, measured over the
     * neighbours about delta points away (for a path sampled at 1 pixel steps, delta pixels).
     * closed lets a closed type wrap around its seam; an open line never wraps.
     */
    public double[] getSignedCurvature(double delta, boolean closed) {
        closed = closed && isPolygon();
        int range = Math.max(1, (int) Math.round(delta));
        double[] angle = getAngularity(range, closed, 0, npoints);
        double[] curvature = new double[npoints];
        for (int i = 0; i < npoints; i++) {
            int a = closed ? (((i - range) % npoints) + npoints) % npoints : Math.max(i - range, 0);
            int b = closed ? (i + range) % npoints : Math.min(i + range, npoints - 1);
            double l = (dist(a, i) + dist(i, b)) / 2;
            curvature[i] = l > 0 ? angle[i] / l : 0;
        }
        return curvature;
    }

    /** Spline fit resampled at 1 pixel steps, as ImageJ's PolygonRoi.fitSplineForStraightening. */
    public DoublePolygon fitSplineForStraightening() {
        PolygonRoi roi = getSplineRoi();
        roi.fitSplineForStraightening();
        DoublePolygon p = new DoublePolygon(roi);
        p.type = type;
        copyStyle(p);
        return p;
    }

    /**
     * Extends the line at both ends by n pixels along its end directions (a negative n cuts n
     * pixels off each end).
     */
    public void extend(int n) {
        if (npoints < 2 || n == 0) {
            return;
        }
        DoublePolygon p;
        if (n > 0) {
            p = new DoublePolygon(type);
            double dx = xpoints[0] - xpoints[1], dy = ypoints[0] - ypoints[1];
            double l = Math.sqrt(dx * dx + dy * dy);
            p.addPoint(xpoints[0] + dx / l * n, ypoints[0] + dy / l * n);
            for (int i = 0; i < npoints; i++) {
                p.addPoint(xpoints[i], ypoints[i]);
            }
            dx = xpoints[npoints - 1] - xpoints[npoints - 2];
            dy = ypoints[npoints - 1] - ypoints[npoints - 2];
            l = Math.sqrt(dx * dx + dy * dy);
            p.addPoint(xpoints[npoints - 1] + dx / l * n, ypoints[npoints - 1] + dy / l * n);
        } else {
            double length = getLength(true);
            p = subLength(Math.min(-n, length / 2), Math.max(length + n, length / 2));
        }
        xpoints = p.xpoints;
        ypoints = p.ypoints;
        npoints = p.npoints;
    }

    /**
     * An ImageJ ROI of this polygon's type with its colours, stroke width and name. A closed type
     * leaves out a last point repeating the first (see close()): ImageJ closes it itself, and its
     * spline fits fail on the repeated point.
     */
    public Roi getRoi() {
        int n = npoints > 1 && isPolygon() && xpoints[0] == xpoints[npoints - 1] && ypoints[0] == ypoints[npoints - 1] ? npoints - 1 : npoints;
        float[] x = new float[n], y = new float[n];
        for (int i = 0; i < n; i++) {
            x[i] = (float) xpoints[i];
            y[i] = (float) ypoints[i];
        }
        Roi roi = new PolygonRoi(new FloatPolygon(x, y, n), type);
        if (color != null) {
            roi.setStrokeColor(color);
        }
        if (fillColor != null) {
            roi.setFillColor(fillColor);
        }
        roi.setStrokeWidth(strokeWidth);
        roi.setName(name);
        return roi;
    }

    /** The ROI to fit a spline on: ImageJ fits none on a traced ROI, so that one becomes a polygon. */
    private PolygonRoi getSplineRoi() {
        PolygonRoi roi = (PolygonRoi) getRoi();
        return type == Roi.TRACED_ROI ? new PolygonRoi(roi.getFloatPolygon(), Roi.POLYGON) : roi;
    }

    /** Moves the path so its middle (half its length) is at (0, 0) and its first-to-last chord points along +y. */
    public void normalize() {
        if (npoints < 2) {
            return;
        }
        double[] s = getArcLengths(false);
        double[] c = pointAt(s, s[npoints - 1] / 2, false);
        double angle = Math.atan2(ypoints[npoints - 1] - ypoints[0], xpoints[npoints - 1] - xpoints[0]);
        double rot = Math.PI / 2 - angle;
        double cos = Math.cos(rot), sin = Math.sin(rot);
        for (int i = 0; i < npoints; i++) {
            double x = xpoints[i] - c[0], y = ypoints[i] - c[1];
            xpoints[i] = x * cos - y * sin;
            ypoints[i] = x * sin + y * cos;
        }
    }

    /** A normalized copy of polygon (see normalize()). */
    public static DoublePolygon normalize(DoublePolygon polygon) {
        DoublePolygon p = polygon.duplicate();
        p.normalize();
        return p;
    }

    /**
     * Resamples the path at interval steps along its length (a closed type around its whole
     * perimeter), as ImageJ's Roi.getInterpolatedPolygon(interval, smooth) does.
     */
    public void interpolate(int interval, boolean smooth) {
        if (npoints < 2) {
            return;
        }
        setPoints(getRoi().getInterpolatedPolygon(interval, smooth));
    }

    /**
     * Resamples the path to n points: along a fitted spline (smoother than the polygon, as ImageJ's
     * PolygonRoi.fitSpline(n)) when spline is set, otherwise equally spaced along its length,
     * keeping the ends of a line.
     */
    public void setSize(int n, boolean spline) {
        if (spline && npoints > 1) {
            PolygonRoi roi = getSplineRoi();
            roi.fitSpline(n);
            setPoints(roi.getFloatPolygon());
        } else {
            resample(n);
        }
    }

    private void setPoints(FloatPolygon fp) {
        xpoints = new double[Math.max(fp.npoints, 1)];
        ypoints = new double[Math.max(fp.npoints, 1)];
        for (int i = 0; i < fp.npoints; i++) {
            xpoints[i] = fp.xpoints[i];
            ypoints[i] = fp.ypoints[i];
        }
        npoints = fp.npoints;
    }

    private void resample(int n) {
        if (npoints < 2 || n < 1) {
            return;
        }
        boolean closed = isPolygon();
        double[] s = getArcLengths(closed);
        double length = s[closed ? npoints : npoints - 1];
        double step = closed ? length / n : (n > 1 ? length / (n - 1) : 0);
        double[] x = new double[n], y = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = pointAt(s, i * step, closed);
            x[i] = p[0];
            y[i] = p[1];
        }
        if (!closed && n > 1) {
            x[n - 1] = xpoints[npoints - 1];
            y[n - 1] = ypoints[npoints - 1];
        }
        xpoints = x;
        ypoints = y;
        npoints = n;
    }

    public void scale(double factor) {
        scale(factor, factor);
    }

    public void scale(double sx, double sy) {
        for (int i = 0; i < npoints; i++) {
            xpoints[i] *= sx;
            ypoints[i] *= sy;
        }
    }

    public void translate(double dx, double dy) {
        for (int i = 0; i < npoints; i++) {
            xpoints[i] += dx;
            ypoints[i] += dy;
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setFillColor(Color color) {
        this.fillColor = color;
    }

    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Fills with the fill colour (even-odd, so a ring made of two outlines is a band) and strokes with the colour, when set. */
    public void draw(Graphics g) {
        if (npoints == 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        path.moveTo(xpoints[0], ypoints[0]);
        for (int i = 1; i < npoints; i++) {
            path.lineTo(xpoints[i], ypoints[i]);
        }
        if (isPolygon()) {
            path.closePath();
        }
        Color c = g2.getColor();
        java.awt.Stroke stroke = g2.getStroke();
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fill(path);
        }
        if (color != null) {
            g2.setColor(color);
            g2.setStroke(new BasicStroke((float) strokeWidth));
            g2.draw(path);
        }
        g2.setColor(c);
        g2.setStroke(stroke);
    }
}
