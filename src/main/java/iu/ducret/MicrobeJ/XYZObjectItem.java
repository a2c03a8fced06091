package iu.ducret.MicrobeJ;

import org.jfree.data.xy.XYDataItem;

/**
 * Chart item with a z value (NaN when none) and the object it stands for (e.g. the row of a spot).
 */
public class XYZObjectItem extends XYDataItem {

    private final Number z;
    private final Object object;
    private static final long serialVersionUID = 1L;

    public XYZObjectItem(Number x, Number y, Number z) {
        // No linked object; getObject returns null.
        this(x, y, z, null);
    }

    public XYZObjectItem(Number x, Number y, Number z, Object object) {
        super(x, y);
        this.z = z;
        this.object = object;
    }

    public double getZValue() {
        // A null z reads as NaN, which XYScaleSeriesCollection treats as no reach.
        return z != null ? z.doubleValue() : Double.NaN;
    }

    public Object getObject() {
        return object;
    }
}
