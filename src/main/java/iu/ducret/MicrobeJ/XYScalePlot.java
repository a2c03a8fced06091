/*
 * An XYPlot that also holds one colour-scale axis and a legend for a ScaleDataset. The constructor
 * passes the dataset to XYPlot only when it is an XYSeriesCollection, and otherwise passes an
 * empty one. It takes its scale axis from the dataset, and setScaleAxis keeps axis, dataset and
 * legend in step.
 */
package iu.ducret.MicrobeJ;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.xy.XYSeriesCollection;

public class XYScalePlot extends XYPlot implements ScalePlot {

    private ValueAxis scaleAxis;
    private PaintScaleLegend legend;
    private final ScaleDataset dataset;
    private static final long serialVersionUID = 1L;

    public XYScalePlot(ScaleDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
        super((dataset instanceof XYSeriesCollection) ? (XYSeriesCollection) dataset : new XYSeriesCollection(), domainAxis, rangeAxis, renderer);
        this.dataset = dataset;
        this.scaleAxis = dataset.getScaleAxis();
    }

    @Override
    public ValueAxis getScaleAxis(int index) {
        // Only index 0 exists; any other index gives null.
        return (index == 0) ? scaleAxis : null;
    }

    @Override
    public int getScaleAxisCount() {
        return (scaleAxis != null) ? 1 : 0;
    }

    @Override
    public void setScaleAxis(int index, ValueAxis axis) {
        if (index == 0) {
            this.scaleAxis = axis;
            // A ScaleAxis is linked to this plot's dataset so it can read the scale values.
            if (scaleAxis instanceof ScaleAxis) {
                ((ScaleAxis) scaleAxis).setDataset(dataset);
            }
            // A legend that is already attached is switched to the new axis; a legend set later
            // keeps its own axis.
            if (legend != null) {
                legend.setAxis(scaleAxis);
            }
        }
    }

    @Override
    public ScaleDataset getScaleDataset() {
        return dataset;
    }

    @Override
    public void setScaleLegend(PaintScaleLegend legend) {
        this.legend = legend;
    }

    @Override
    public PaintScaleLegend getScaleLegend() {
        return legend;
    }
}
