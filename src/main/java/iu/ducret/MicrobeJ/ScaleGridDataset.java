/*
 * A grid dataset whose cells are colored through a shared ScaleAxis. The constructor registers it
 * with the axis and starts with a NaN z range, so the axis ignores it in updateRawBounds until
 * setBounds supplies real bounds and triggers the recompute. Paint lookups and binning go through
 * the axis's paint scale.
 */
package iu.ducret.MicrobeJ;

import java.awt.Paint;

import org.jfree.chart.title.PaintScaleLegend;

public class ScaleGridDataset extends GridDataset implements ScaleDataset {
    
    private Range   zRange;
    public ScaleAxis  axis;
    
    public ScaleGridDataset(ScaleAxis scaleAxis) {
        this.axis = scaleAxis;
        this.axis.addDataset(this);
        // NaN bounds make updateRawBounds skip the update until setBounds is called.
        this.zRange = new Range(Double.NaN, Double.NaN);
    }
    
    public void setBounds(double min, double max) {
        zRange = new Range(min, max);
        axis.updateRawBounds();
    }
    
    public void setBin(int bin) {
        axis.setBin(bin);
    }

    public void updateBounds(double min, double max) {
    }

    public boolean isInteger() {
        return false;
    }
    
    public double getRawLowerBound() {
        return zRange.min;
    }

    public double getRawUpperBound() {
        return zRange.max;
    }
    
    public PaintScaleLegend getLegend() {
        
        return axis.getLegend();
    }
    
    public Paint getPaint(double value) {
        return axis != null ? axis.getPaint(value) : null;
    }
    
    
	public Paint getPaint(int i, int j) {
	    Object v = getValue(i, j);
	    // Cells holding anything other than a Number are looked up as NaN.
	    return getPaint(v instanceof Number ? ((Number) v).doubleValue() : Double.NaN);
	}
	
    public ScaleAxis getScaleAxis() {
        return axis;
    }
}
