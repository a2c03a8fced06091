package iu.ducret.MicrobeJ;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Series collection coloured through a ScaleAxis (for instance by a heat map drawn from its items):
 * it registers with the axis, and its z bounds stay NaN, so the axis ignores it, until setBounds.
 */
public class XYScaleSeriesCollection extends XYSeriesCollection implements ScaleDataset {

    private final ScaleAxis axis;
    private Range zRange;
    private static final long serialVersionUID = 1L;

    public XYScaleSeriesCollection(ScaleAxis axis) {
        this.axis = axis;
        this.axis.addDataset(this);
        this.zRange = new Range(Double.NaN, Double.NaN);
    }

    /**
     * Every bounds change makes the axis recompute its merged range.
     */
    public void setBounds(double min, double max) {
        zRange = new Range(min, max);
        axis.updateRawBounds();
    }

    /**
     * Range of the x values of all items; 0-0 when there is none.
     */
    public Range getXRange() {
        return itemCount() > 0 ? new Range(getDomainLowerBound(false), getDomainUpperBound(false)) : new Range(0, 0);
    }

    /**
     * Range of the y values of all items; 0-0 when there is none.
     */
    public Range getYRange() {
        return itemCount() > 0 ? new Range(getRangeLowerBound(false), getRangeUpperBound(false)) : new Range(0, 0);
    }

    private int itemCount() {
        int n = 0;
        for (int s = 0; s < getSeriesCount(); s++) {
            n += getItemCount(s);
        }
        return n;
    }

    @Override
    public double getRawLowerBound() {
        return zRange.min;
    }

    @Override
    public double getRawUpperBound() {
        return zRange.max;
    }

    @Override
    public boolean isInteger() {
        return false;
    }

    @Override
    public ValueAxis getScaleAxis() {
        return axis;
    }
}
