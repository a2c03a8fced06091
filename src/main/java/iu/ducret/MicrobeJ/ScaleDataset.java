package iu.ducret.MicrobeJ;

import org.jfree.chart.axis.ValueAxis;

/**
 * A dataset whose values are coloured through a colour-scale axis.
 */
public interface ScaleDataset {

    /** Lowest value to colour (NaN while unknown). */
    public double getRawLowerBound();

    /** Highest value to colour (NaN while unknown). */
    public double getRawUpperBound();

    public boolean isInteger();

    public ValueAxis getScaleAxis();
}
