package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.io.Serializable;

/**
 * The place of a spot in its parent cell, read by dotted labels (PARENT.location.label):
 * length the parent's length; position the spot along (x, from the middle of the medial axis) and
 * across (y) the axis in calibrated units; relative the same as a part of the cell (x from -1 at
 * the start of the axis to 1 at its end, y from -1 to 1 between the two sides of the outline, positive
 * on side 0 of the Segment); polar its PolarCoord on the cell's shape (ContourShape.getPolarCoord).
 */
public class AssociationLocationValue implements Serializable {

    public static final String[] LABELS = {"length", "position", "relative", "polar"};

    public final float length;
    public final CoordinateValue position, relative;
    public final PolarCoord polar;
    private static final long serialVersionUID = 1L;

    /**
     * The place of the spot (its weighted centroid in its channel, its outline attached to the polar
     * coordinate, its name as object) in the parent cell, from the parent's Axis. The z of the polar
     * coordinate is the spot's radius (of a disc of its area, calibrated like the cell's shape): the
     * heat map sizes the mark of a spot by its z, in the units of the mean shape.
     */
    public AssociationLocationValue(Particle parent, Particle spot) {
        Axis axis = parent.getAxis();
        ImCalibration cal = parent.getCalibration();
        FloatPoint point = spot.getCoord(spot.getChannel());
        DoublePolygon medial = axis.get(Axis.MEDIAL);
        DoublePolygon outline = axis.getBoundary();
        // Half the medial length is where x is counted from, so the middle of the axis is 0. For
        // example, an axis 10 px long with the spot projected at 3 px gives x = 3 - 5 = -2 px.
        double half = medial.getLength(true) / 2;
        DoublePolygon.Projection along = medial.getProjectionOrthogonal(point.x, point.y);
        FloatPoint center = new FloatPoint(along.x, along.y);
        // The side is taken at the spot's fraction of the medial axis, projection over the whole
        // length.
        double side = getSide(medial, along.projection / (2 * half), point);
        double radius = getRelativeRadius(center, point, outline);
        length = (float) parent.getLength();
        // The y part is the distance from the axis, signed by the side, so the sign is positive on
        // side 0.
        position = new CoordinateValue(cal.getDistance(along.projection - half), cal.getDistance(side * along.distance));
        // This is the same place relative to the cell. With the axis above, x = (3 - 5) / 5 =
        // -0.4. y is the fraction of the way from the axis to the outline in that direction.
        relative = new CoordinateValue((along.projection - half) / half, side * radius);
        // A spot of area 12.57 gets z = sqrt(12.57 / PI) = 2.
        polar = getPolarCoord(axis.getSegment().getPolygon(), outline, point, Math.sqrt(spot.getArea() / Math.PI), spot.name);
        FloatPolygon fp = spot.getRoi().getFloatPolygon();
        PolarCoord[] polygon = new PolarCoord[fp.npoints];
        for (int i = 0; i < fp.npoints; i++) {
            // The outline points carry NaN z and no object; only the centroid coordinate holds the
            // spot's size and name.
            polygon[i] = getPolarCoord(axis.getSegment().getPolygon(), outline, new FloatPoint(fp.xpoints[i], fp.ypoints[i]), Double.NaN, null);
        }
        polar.setPolygon(Roi.POLYGON, polygon);
    }

    /**
     * The polar place of a point (image pixels) around the axis of the shape (segment, from pole to
     * pole): p from 1 at its start to -1 at its end; a point beyond an end lies on that pole, a its
     * angle from the axis direction out of the pole (positive toward side 0), r its distance to the end
     * over the pole's radius that way; a point along the axis lies on a side, a = PI/2 on side 0
     * and -PI/2 on side 1, r its distance to the axis over the half width there. NaN without axis.
     */
    public static PolarCoord getPolarCoord(DoublePolygon segment, DoublePolygon outline, FloatPoint point, double z, Object o) {
        double l = segment.getLength(true);
        // An axis of one point or no length has no direction, so every part is NaN and only z and
        // the object are kept.
        if (segment.npoints < 2 || l <= 0) {
            return new PolarCoord(Double.NaN, Double.NaN, Double.NaN, z, o);
        }
        DoublePolygon.Projection along = segment.getProjectionOrthogonal(point.x, point.y);
        // t is 0 at the start of the segment and 1 at its end, and it is outside that range beyond
        // them. p = 1 - 2t, so t = 0.25 gives p = 0.5.
        double t = along.projection / l;
        DoublePolygon local = segment.getAxisRelative(t);
        FloatPoint c = local.getPoint(1);
        // u runs along the axis at point 1 of the local line, and v runs from there to the point.
        double ux = local.xpoints[2] - c.x, uy = local.ypoints[2] - c.y;
        double vx = point.x - c.x, vy = point.y - c.y;
        // This is the cross product of u and v. It is positive on side 0, the side of the normal
        // turned by +90 degrees, as in getSide.
        double across = -vx * uy + vy * ux;
        double r = getRelativeRadius(c, point, outline);
        double a;
        if (t <= 0 || t >= 1) {
            // Out is the part of v that points away from the pole. At the start the axis direction
            // points inward, so its sign is flipped.
            double out = t <= 0 ? -(vx * ux + vy * uy) : vx * ux + vy * uy;
            // A point at the pole's centre gets angle 0 rather than atan2 of two zeros.
            a = r > 0 ? Math.atan2(across, out) : 0;
        } else {
            // Between the poles the angle keeps only the side.
            a = across >= 0 ? Math.PI / 2 : -Math.PI / 2;
        }
        return new PolarCoord(a, 1 - 2 * t, r, z, o);
    }

    /**
     * +1 when the point lies on side 0 of the line at relative position t (the side of its normal,
     * the direction turned by +90 degrees), -1 on side 1.
     */
    private static double getSide(DoublePolygon line, double t, FloatPoint point) {
        DoublePolygon local = line.getAxisRelative(t);
        // With fewer than three points there is no direction, so the point counts as side 0.
        if (local.npoints < 3) {
            return 1;
        }
        double ux = local.xpoints[2] - local.xpoints[1], uy = local.ypoints[2] - local.ypoints[1];
        // A point on the line itself, with a cross product of 0, counts as side 0.
        return -(point.x - local.xpoints[1]) * uy + (point.y - local.ypoints[1]) * ux >= 0 ? 1 : -1;
    }

    /**
     * The distance from center to point over the distance from center to the outline in that
     * direction (0 when the point is the center).
     */
    private static double getRelativeRadius(FloatPoint center, FloatPoint point, DoublePolygon outline) {
        double d = Geometry.getDist(center, point);
        if (d == 0) {
            return 0;
        }
        // A point 2 from the centre, with the outline 4 away that way, gives 0.5. A point outside
        // the outline gives more than 1.
        return d / Geometry.getDist(center, DoublePolygon.getProjection(center, point, outline, 0));
    }

    /**
     * The part of that label (see LABELS), or null.
     */
    public Object get(String label) {
        if (LABELS[0].equals(label)) {
            return length;
        } else if (LABELS[1].equals(label)) {
            return position;
        } else if (LABELS[2].equals(label)) {
            return relative;
        } else if (LABELS[3].equals(label)) {
            return polar;
        }
        return null;
    }

    public String[] getLabels() {
        return LABELS;
    }

    @Override
    public String toString() {
        return relative.toString();
    }
}
