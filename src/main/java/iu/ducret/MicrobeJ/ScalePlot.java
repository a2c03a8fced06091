/*
 * Contract for plots that carry indexed scale axes, a scale dataset and a paint scale legend,
 * giving callers one way to reach them.
 */
package iu.ducret.MicrobeJ;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.title.PaintScaleLegend;

public interface ScalePlot {
    public ValueAxis getScaleAxis(int i);
    public int getScaleAxisCount();
    public void setScaleAxis(int i, ValueAxis axis);
    public ScaleDataset getScaleDataset();
    public void setScaleLegend(PaintScaleLegend legend);
    public PaintScaleLegend getScaleLegend();
}
