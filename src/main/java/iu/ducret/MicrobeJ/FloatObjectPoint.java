package iu.ducret.MicrobeJ;

/**
 * A point carrying a value (z) and the object it stands for, optionally with an attached outline
 * (a polygon of that ROI type, given as points).
 */
public class FloatObjectPoint extends FloatPoint {

    private final Object o;
    /**
     * The type stays 0 until setPolygon is called.
     */
    private int polygonType;
    private FloatObjectPoint[] polygon;
    private static final long serialVersionUID = 1L;

    public FloatObjectPoint(double x, double y, double z, Object o) {
        super(x, y, z);
        this.o = o;
    }

    public Object getObject() {
        return o;
    }

    /**
     * The array is kept as given, so later changes to it show through getPolygon.
     */
    public void setPolygon(int type, FloatObjectPoint[] polygon) {
        this.polygonType = type;
        this.polygon = polygon;
    }

    /** The attached outline, or null. */
    public FloatObjectPoint[] getPolygon() {
        return polygon;
    }

    public int getPolygonType() {
        return polygonType;
    }
}
