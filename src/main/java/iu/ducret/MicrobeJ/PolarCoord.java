package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * Place of a point in a cell (read by ContourShape.getPolarCoord): a is the angle (radians, -PI
 * to PI; under PI/2 in absolute value the point lies on a pole), p the position along the axis
 * from 1 (start) to -1 (end), r the distance relative to the cell's radius there, z a value and o
 * the object it stands for. An outline of the object may be attached as polar coordinates too.
 */
public class PolarCoord implements Serializable {

    public double a, p, r, z;
    public Object o;
    /**
     * Stays 0 until setPolygon is called.
     */
    private int polygonType;
    private PolarCoord[] polygon;
    private static final long serialVersionUID = 1L;

    public PolarCoord(double a, double p, double r, double z, Object o) {
        this.a = a;
        this.p = p;
        this.r = r;
        this.z = z;
        this.o = o;
    }

    /**
     * z is not checked, so a point whose value z is NaN still counts as a number.
     */
    public boolean isNaN() {
        return Double.isNaN(a) || Double.isNaN(p) || Double.isNaN(r);
    }

    /** Attaches an outline (of that ROI type) given as the polar coordinates of its points. */
    public void setPolygon(int type, PolarCoord[] polygon) {
        // The array is stored as given, not copied.
        this.polygonType = type;
        this.polygon = polygon;
    }

    public boolean isPolygonActive() {
        // An empty array counts as no outline.
        return polygon != null && polygon.length > 0;
    }

    public int getPolygonType() {
        return polygonType;
    }

    public PolarCoord[] getPolarPolygonCoord() {
        return polygon;
    }
}
