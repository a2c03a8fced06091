/*
 * A JFreeChart number axis that also sets the value range of a color scale. It owns a
 * ProfilePaintScale and a PaintScaleLegend drawn from it, and each bound setter it overrides
 * passes the new bound to the paint scale as well. Datasets register through addDataset or
 * setDataset and call updateRawBounds when their z range changes; the axis then fits its bounds to
 * the combined data. Color changes reported by the paint scale come back through handleColor,
 * which recolors the attached ResultChart background when that option is on.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Paint;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * Class of number axes with their scale (color scale bar) attached.
 * 
 * 
 */
public class ScaleAxis extends NumberAxis implements ColorListener, Serializable {
    /**
     * Datasets sharing this scale; updateRawBounds skips null entries when combining their ranges.
     */
    private final ArrayList<ScaleDataset>   datasets;
	private final ProfilePaintScale         paintscale;
    private final PaintScaleLegend 		    legend;
    /**
     * True only for the exact range string "auto"; any other string is parsed by
     * ResultData.getRange into fixed bounds.
     */
    private final boolean                   autoRange;
    private final String                    scaleRange;
    /**
     * False until bounds are set once, either from a fixed range or from dataset data; after that
     * updateRawBounds can only pull the bounds in.
     */
    private boolean                         initialized;
    private boolean                         autoChartColorBackground;
    /**
     * Not serialized, so after deserialization handleColor does nothing until setResultChart is
     * called again.
     */
    private transient ResultChart           chart;
    
    private static final long serialVersionUID = 1L;
    /**
     * Random per instance and appended by toString, so two axes in the same state still print
     * differently.
     */
    private final String id = UUID.randomUUID().toString();
	

    public ScaleAxis(String label, String lut, String range, int bin, boolean inverted, boolean chartBackground) {
    	super(label);
        datasets = new ArrayList<>();
        this.scaleRange = range;
        autoRange = "auto".equals(scaleRange);
        initialized = false;
        autoChartColorBackground = chartBackground;
        if (!autoRange) {
            // The super setters are needed here because paintscale is assigned only below; the
            // overridden setters would dereference it while it is still null.
            Range r = ResultData.getRange(scaleRange);
            super.setLowerBound(r.min);
            super.setUpperBound(r.max);
            initialized = true;
        }
        // In auto mode the paint scale starts from the NumberAxis default bounds until data
        // arrives.
        paintscale = new ProfilePaintScale(getLowerBound(), getUpperBound(), lut, bin, inverted);
        legend = new PaintScaleLegend(paintscale, this);
        legend.setAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
        legend.setMargin(new RectangleInsets(7, 10, 50, 5));
        legend.setPosition(RectangleEdge.RIGHT);
        legend.setAxisOffset(5.0);
        legend.setBackgroundPaint(MJ.TRANSPARENT);
        // Registering as listener is what routes paint scale color changes into handleColor.
        paintscale.addColorListener(this);
    }
    
    
    public void setResultChart(ResultChart chart) {
        this.chart = chart;
    }

    public void setDataset(ScaleDataset dataset) {
        datasets.clear();
        datasets.add(dataset);
    }
    
    public void addDataset(ScaleDataset dataset) {
        datasets.add(dataset);
    }
    
    public void removeDataset(ScaleDataset dataset) {
        datasets.remove(dataset);
    }

    /**
     * The minimum starts at Double.MAX_VALUE and the maximum at 0, so the combined maximum never
     * goes below 0: datasets spanning -5 to -2 give min -5 and max 0. Math.min keeps NaN, so one
     * dataset with a NaN lower bound (such as a fresh ScaleGridDataset) makes min NaN and the
     * whole update is skipped.
     */
    public void updateRawBounds() {
        double min = Double.MAX_VALUE;
        double max = 0;
        for (ScaleDataset d : datasets) {
            if (d == null) {
                continue;
            }
            min = Math.min(min, d.getRawLowerBound());
            max = Math.max(max, d.getRawUpperBound());
        }
        if (min != Double.MAX_VALUE && !Double.isNaN(min)) {
            // Once initialized the bounds only move inward: axis [0,100] with data [10,80] becomes
            // [10,80], while data [-10,120] leaves [0,100] unchanged.
            if (!initialized || getLowerBound() < min) {
                setLowerBound(min);
            }
            if (!initialized || getUpperBound() > max) {
                setUpperBound(max);
            }
            initialized = true;
        }
    }

    @Override
    public void setRange(double lower, double upper) {
		// The paint scale takes the range even when upper is not above lower; in that case the
		// axis keeps its previous range.
		paintscale.setRange(lower, upper);
        if (upper > lower) {
            super.setRange(lower, upper);
        }
    }
    
    @Override
    public void setLowerBound(double min) {
        paintscale.setLowerBound(min);
        super.setLowerBound(min);
    }
    
    @Override
    public void setUpperBound(double max) {
        paintscale.setUpperBound(max);
        super.setUpperBound(max);
    }
    
    /**
     * Returns the smaller of the axis lower bound and every dataset's raw lower bound; axis 10
     * with data down to 4 gives 4.
     */
    public double getRawLowerBound() {
        double min = getLowerBound();
        for (ScaleDataset d : datasets) {
            min = Math.min(d.getRawLowerBound(), min);
        }
        return min;
    }

    public double getRawUpperBound() {
        double max = getUpperBound();
        for (ScaleDataset d : datasets) {
            max = Math.max(d.getRawUpperBound(), max);
        }
        return max;
    }
        
    /**
     * Answers from the first registered dataset only, and false when none is registered.
     */
    public boolean isScaleInteger() {
        for (ScaleDataset d : datasets) {
            return d.isInteger();
        }
        return false;
    }
    
    public void setStyle(org.jfree.chart.axis.Axis axis) {
        setLabelFont(axis.getLabelFont());
        setTickLabelFont(axis.getTickLabelFont());
        setLabelPaint(axis.getLabelPaint());
        setTickLabelPaint(axis.getTickLabelPaint());
    }

    public int getBin() {
        return paintscale.getBin();
    }
    
    /**
     * fireChangeEvent notifies axis listeners so the chart and legend redraw with the new binning;
     * setLut and setLutInverted do the same.
     */
    public void setBin(int bin) {
        paintscale.setBin(bin);
        fireChangeEvent();
    }
    
    public Paint getPaint(double value) {
        return paintscale.getPaint(value);
    }

    public Color getBackgroundColor() {
        return paintscale.getBackgroundColor();
    }
    
    public String getLut() {
        return paintscale.getLut();
    }

    public void setLut(String lut) {
        paintscale.setLut(lut);
        fireChangeEvent();
    }

    public boolean isLutInverted() {
        return paintscale.isLutInverted();
    }

    public void setLutInverted(boolean isInverted) {
        paintscale.setLutInverted(isInverted);
        fireChangeEvent();
    }
    
    public String getScaleRange() {
        return scaleRange;
    }
    
    public PaintScaleLegend getLegend() {
    	return legend;
    }
    
    public boolean isAutoChartBackground() {
        return autoChartColorBackground;
    }
    
    /**
     * Turning the option on applies the paint scale's current background color at once if a chart
     * is attached.
     */
    public void setAutoChartBackground(boolean value) {
        autoChartColorBackground = value;
        if (autoChartColorBackground && chart != null) {
            handleColor(paintscale.getBackgroundColor());
        }
    }

    @Override
    public void handleColor(Color color) {
        if (chart != null && autoChartColorBackground) {
            chart.setBackgroundColor(color);
        }
    }
    
    @Override
    public String toString() {
        // Strips the package prefix from the default text before appending the id.
        return super.toString().replace("iu.ducret.MicrobeJ.", "") + id;
    }
    
    @Override
    public void setVisible(boolean visible) {
    	super.setVisible(visible);
    	// Keeps the color legend shown or hidden together with the axis.
    	legend.setVisible(visible);
    }
}
