package iu.ducret.MicrobeJ;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYDataItem;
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
        // Registered at construction; the axis takes this dataset into account only once setBounds
        // gives real bounds.
        this.axis.addDataset(this);
        this.zRange = new Range(Double.NaN, Double.NaN);
    }

    /**
     * Every bounds change makes the axis recompute its merged range.
     */
    public void setBounds(double min, double max) {
        zRange = new Range(min, max);
        // Each call replaces the range and makes the axis recompute its merged bounds.
        axis.updateRawBounds();
    }

    /**
     * The range a heat map of the items covers along x: their x values and those of their
     * outlines (XYZObjectPolygon), each widened by the reach of its mark (3 z, the heat map's mark
     * of sigma z), then by a tenth on each side so that no mark falls outside; 0-0 when there is
     * no item.
     */
    public Range getXRange() {
        return getRange(true);
    }

    /**
     * As getXRange, along y.
     */
    public Range getYRange() {
        return getRange(false);
    }

    private Range getRange(boolean x) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int s = 0; s < getSeriesCount(); s++) {
            for (Object o : getSeries(s).getItems()) {
                // Every item must be an XYDataItem, as plain XYSeries items are.
                XYDataItem item = (XYDataItem) o;
                double z = item instanceof XYZObjectItem ? ((XYZObjectItem) item).getZValue() : Double.NaN;
                // For example, an item at x 10 with z 2 covers 4 to 16. A NaN z adds no reach.
                double reach = Double.isNaN(z) ? 0 : 3 * Math.abs(z);
                double v = x ? item.getXValue() : item.getYValue();
                min = Math.min(min, v - reach);
                max = Math.max(max, v + reach);
                if (item instanceof XYZObjectPolygon) {
                    DoublePolygon p = ((XYZObjectPolygon) item).getPolygon();
                    for (int i = 0; i < p.npoints; i++) {
                        v = x ? p.xpoints[i] : p.ypoints[i];
                        min = Math.min(min, v - reach);
                        max = Math.max(max, v + reach);
                    }
                }
            }
        }
        // min exceeds max only when no item was seen, since the start values are the extremes.
        if (min > max) {
            return new Range(0, 0);
        }
        // For example, 4 to 16 gives a margin of 1.2, so 2.8 to 17.2. A single point with no reach
        // gives a zero-width range.
        double margin = (max - min) / 10;
        return new Range(min - margin, max + margin);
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
