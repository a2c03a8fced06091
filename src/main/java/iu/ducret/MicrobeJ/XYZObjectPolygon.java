/*
 * An XYZ data item that also carries a DoublePolygon outline, which the heat map draws as a shape
 * when polygon mode is on.
 */
package iu.ducret.MicrobeJ;

public class XYZObjectPolygon extends XYZObjectItem {

    private DoublePolygon polygon;

    public XYZObjectPolygon(Number x, Number y, Number z, DoublePolygon polygon) {
        super(x, y, z);
        this.polygon = polygon;
    }

    public XYZObjectPolygon(Number x, Number y, Number z, Object object, DoublePolygon polygon) {
        super(x, y, z, object);
        this.polygon = polygon;
    }

    public DoublePolygon getPolygon() {
        return polygon;
    }

}
