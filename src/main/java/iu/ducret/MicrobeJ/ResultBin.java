/*
 * Splits values into histogram bins and maps values, colours and legend labels onto them. Numeric
 * data get evenly sized bins between min and max, counted from the bin setting or from the
 * interquartile spread; other data get one bin per distinct value, indexed by position in
 * uniqueValues. getIndex maps a value to a bin, and the frequency, paint scale and legend methods
 * rely on nbBin, min and binSize as the constructor set them.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;

public class ResultBin {

	private final Object[] values;
	public Object[] uniqueValues;
	public double min, max, binSize;
	public int nbBin;
	private String bin_, range_;
	private int minNbBin;

	public boolean isNumeric, isInteger, isColor;

	public ResultBin(Object[] objects, String range, String bin) {
		this(objects, range, bin, 0);
	}

	public ResultBin(Object[] objects, String range, String bin, int minNbBin) {
		range_ = range;
		bin_ = bin;
		values = objects;
		this.minNbBin = minNbBin;
		isNumeric = Property.isNumeric(objects);
		isInteger = isNumeric && Property.isInteger(objects);
		isColor = Property.isColor(objects);
		if (isNumeric) {
			Range r = ResultData.getRange(range_);
			double a[] = Property.toDouble(values);
			// A NaN bound in the range setting lets the data decide it, rounded outward to a whole
			// number.
			min = Double.isNaN(r.min) ? (int) Math.floor(Geometry.min(a)) : r.min; 
			max = Double.isNaN(r.max) ? (int) Math.ceil(Geometry.max(a)) : r.max;
			if (isInteger) {
				// (max - min) + 1 is passed as the default count, so integer data from 2 to 6
				// suggest 5 bins.
				nbBin = ResultData.getBin(bin_, (int) (max - min) + 1);
				binSize = (max - min) / nbBin;
			} else {
				double lowerQuartile = Geometry.lowerQuartile(a), upperQuartile = Geometry.higherQuartile(a);
				double h = 2 * (upperQuartile - lowerQuartile) * Math.pow(a.length, -1.0 / 3); // bin width from the interquartile range
				double mr = max - min;
				// This is the Freedman-Diaconis width: with quartiles 3 and 5 and 8 values, h = 2
				// * 2 * 0.5 = 2, so a span of 10 suggests 5 bins; a zero span falls back to 1.
				int b = mr > 0 ? (int) Math.round(mr / h) : 1;
				nbBin = ResultData.getBin(bin_, b);
				// The minimum bin count is enforced only when the bin setting is "auto", not when
				// a count was given.
				nbBin = minNbBin > 0 && nbBin < minNbBin && "auto".equals(bin_) ? minNbBin : nbBin;
				binSize = mr / nbBin;
			}
			uniqueValues = new Object[0];
		} else {
			// For categorical data each distinct value is one unit-wide bin, so bin i stands for
			// uniqueValues[i].
			uniqueValues = ResultData.getUniqueObject(objects, null, false, false, false);
			min = 0;
			max = uniqueValues.length;
			nbBin = uniqueValues.length;
			binSize = 1;
		}
	}

	/**
	 * Takes precomputed limits and quartiles instead of raw objects; extended adds one bin on each
	 * side, widening min and max by one binSize.
	 */
	public ResultBin(double[] l, double min, double max, double upperQuartile, double lowerQuartile, String bin, int minNbBin, boolean extended) {
		range_ = "";
		bin_ = bin;
		values = null;
		uniqueValues = new Object[0];
		this.minNbBin = minNbBin;
		isNumeric = true;
		double mr = max - min;
		double h = 2 * (upperQuartile - lowerQuartile) * Math.pow(l.length, -1.0 / 3); // bin width from the interquartile range
		int b = (int) Math.round(mr / h);
		nbBin = ResultData.getBin(bin_, b);
		nbBin = this.minNbBin > 0 && nbBin < this.minNbBin && "auto".equals(bin_) ? this.minNbBin : nbBin;
		binSize = mr / nbBin;
		if (extended) {
			nbBin += 2;
			this.min = min - binSize;
			this.max = max + binSize;
		} else {
			this.min = min;
			this.max = max;
		}
	}

	public String getBin() {
		return bin_;
	}

	public String getRange() {
		return range_;
	}

	public int getMinNbBin() {
		return minNbBin;
	}

	public int getIndex(Object value) {
		// Returns -1 for null and for a category not in uniqueValues, and such values are left out
		// of the frequency counts.
		if (value != null)
			if (isNumeric)
				return getIndex(Property.toDouble(value));
			else if (uniqueValues != null)
				for (int i = 0; i < uniqueValues.length; i++)
					if (uniqueValues[i] != null && uniqueValues[i].equals(value))
						return i;
		return -1;
	}

	public int getIndex(double value) {
		// Out-of-range values are clamped to the edge bins: with min 0, binSize 2 and 5 bins, -1
		// goes to 0, 3.9 to 1 and 10 to 4.
		return value < min ? 0 : value >= max ? nbBin - 1 : (int) ((value - min) / binSize);
	}

	public double getValue(int b) {
		if (isNumeric)
			return min + b * binSize;
		else
			return b;
	}

	public double[] getFrequencies(Object[] values, boolean normalize) {
		double[] frequencies = new double[nbBin];
		double n = 0.0d;
		Arrays.fill(frequencies, 0.0d);
		for (Object value : values) {
			if (value != null) {
				int i = getIndex(value);
				if (i >= 0 && i < frequencies.length) {
					frequencies[i] += 1;
					n++;
				}
			}
		}
		// Normalising divides by the number of values actually counted, so the entries sum to 1;
		// if none were counted every entry is NaN.
		if (normalize)
			for (int i = 0; i < frequencies.length; i++)
				frequencies[i] = frequencies[i] / n;
		return frequencies;
	}

	public double[] getFrequencies(double[] values, boolean normalize) {
		return getFrequencies(values, normalize, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

	public double[] getFrequencies(double[] values, boolean normalize, double min, double max) {
		double[] frequencies = new double[nbBin];
		double n = 0.0d;
		Arrays.fill(frequencies, 0.0d);
		for (int i = 0; i < values.length; i++) {
			// NaN fails both comparisons and is skipped; these min and max filter values
			// independently of the bin limits.
			if (values[i] >= min && values[i] <= max) {
				int b = getIndex(values[i]);
				if (b >= 0 && b < frequencies.length) {
					frequencies[b] += 1;
					n++;
				}
			}
		}
		if (normalize)
			for (int i = 0; i < frequencies.length; i++)
				frequencies[i] = frequencies[i] / n;
		return frequencies;
	}

	public double[] getBinValue() {
		double[] binValues = new double[nbBin];
		for (int i = 0; i < nbBin; i++)
			binValues[i] = getValue(i) + binSize / 2.;
		return binValues;
	}

	public int getBinCount() {
		return nbBin;
	}

	public boolean isNumeric() {
		return isNumeric;
	}

	public boolean isInteger() {
		return isInteger;
	}

	public LookupPaintScale getPaintScale(int paintScale) {
		return getPaintScale(paintScale, false);
	}

	public LookupPaintScale getPaintScale(int paintScale, boolean centered) {
		Color colors[] = isColor && paintScale == 0 ? Property.toColor(uniqueValues) : ResultChart.getColors(paintScale, nbBin);
		return getPaintScale(colors, centered);
	}

	public LookupPaintScale getPaintScale(Color colors[], boolean centered) {
		// Centered categorical scales run from 0.5 to nbBin + 0.5 so colours sit on half-integer
		// positions; -1 and Double.MAX_VALUE are mapped to transparent.
		LookupPaintScale pl = !isNumeric && centered ? new LookupPaintScale(.5, nbBin + .5, Color.white) : new LookupPaintScale(0, nbBin, Color.white);
		pl.add(-1, MJ.TRANSPARENT);
		pl.add(Double.MAX_VALUE, MJ.TRANSPARENT);
		// Copying to nbBin entries pads a short palette with nulls, which become green below, and
		// drops extra colours.
		colors = Arrays.copyOf(colors, nbBin);
		for (int i = 0; i < nbBin; i++) {
			Color c = colors[i] != null ? colors[i] : Color.GREEN;
			if (!isNumeric && centered)
				pl.add(i + .5, c);
			else
				pl.add(i, c);
		}
		return pl;
	}

	public PaintScale getPaintScale(String paintScale) {
		return getPaintScale(paintScale, false);
	}

	public PaintScale getPaintScale(String paintScale, boolean centered) {
			return new GrayPaintScale(min, max);
	}

	public String[] getLegend() {
		String[] legend = new String[nbBin + 1];
		DecimalFormat df = new DecimalFormat("0.00");
		// Numeric legends hold the nbBin + 1 bin edges; categorical legends leave entry 0 null and
		// put category i at i + 1, so {A, B} gives [null, A, B].
		for (int i = 0; i <= nbBin; i++) {
			if (isNumeric) {
				double v = getValue(i);
				legend[i] = Property.isInteger(v) ? Integer.toString((int) v) : df.format(v);
			} else if (i + 1 < legend.length)
				legend[i + 1] = i < uniqueValues.length ? uniqueValues[i].toString() : "";
		}
		return legend;
	}
}
