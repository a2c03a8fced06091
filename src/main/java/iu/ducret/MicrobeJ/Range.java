/*
 * Holds a numeric interval with a flag that inverts membership, parses it from text such as "2-5"
 * or "-1.5-3", and merges, scales and prints it. Parsing splits the text into two strings with
 * toRange(String), then Property turns each into a double. The contains methods check a single
 * value, another Range or a Stat against the bounds. With exclusive set, contains is true only
 * outside [min, max] instead of inside it.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class Range implements Serializable, Cloneable {
	public double min, max;
	public boolean active, exclusive;
	/**
	 * Matches two tokens of letters, digits and an optional decimal part joined by one or two
	 * hyphens, the first allowed a leading minus, so "-1.5-3" matches.
	 */
	public static final String RANGE_REGEX = "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*";

	private static final long serialVersionUID = 1L;

	public Range() {
		// Both bounds are NaN, so contains(double) stays false for every value until bounds are
		// set.
		this(Float.NaN, Float.NaN);
	}

	public Range(String range) {
		String[] v = toRange(range);
		min = Property.toDouble(v[0]);
		max = Property.toDouble(v[1]);
		active = true;
	}

	public Range(double min, double max) {
		this.min = min;
		this.max = max;
		active = true;
	}

	/**
	 * NaN is never contained in either mode; for [2, 5] the value 6 is rejected normally and
	 * accepted when exclusive.
	 */
	public boolean contains(double value) {
		if (!exclusive)
			return !Double.isNaN(value) && value >= min && value <= max;
		else
			return !Double.isNaN(value) && (value < min || value > max);
	}

	public boolean contains(Range range) {
		if (!exclusive)
			return range != null && range.min >= min && range.max <= max;
		else
			return range != null && (range.min < min || range.max > max);
	}

	public boolean contains(Stat stat) {
		if (!exclusive)
			return stat != null && stat.min >= min && stat.max <= max;
		else
			return stat != null && (stat.min < min || stat.max > max);
	}

	public void setExclusif(boolean exclusif) {
		exclusive = exclusif;
	}

	public boolean isExclusif() {
		return exclusive;
	}

	public void factor(double a) {
		min *= a;
		max *= a;
	}

	public void merge(Range range) {
		min = Math.min(min, range.min);
		max = Math.max(max, range.max);
	}

	public static Range merge(Range r1, Range r2) {
		return new Range(Math.min(r1.min, r2.min), Math.max(r1.max, r2.max));
	}

	static public Range merge(Range a[]) {
		// Starting max at 0 keeps the merged max from going below 0, and an empty array yields [0,
		// 0] after the min reset below.
		Range r = new Range(Double.MAX_VALUE, 0);
		for (Range range : a) {
			r.min = Math.min(range.min, r.min);
			r.max = Math.max(range.max, r.max);
		}
		r.min = r.min != Double.MAX_VALUE ? r.min : 0;
		return r;
	}

	public double getAmplitude() {
		return max - min;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEqual() {
		return max == min;
	}

	public boolean isOperative() {
		return max != min;
	}

	public boolean isNotNaN() {
		return !Double.isNaN(min) && !Double.isNaN(max);
	}

	public boolean isNotMax() {
		return !isMax();
	}

	public boolean isMax() {
		return min == 0 && max == Double.MAX_VALUE;
	}

	static public Range[] toRange(String[] range) {
		Range[] r = new Range[range.length];
		// A null entry becomes [0, Double.MAX_VALUE], the range that isMax recognises.
		for (int i = 0; i < range.length; i++)
			if (range[i] != null)
				r[i] = new Range(range[i]);
			else
				r[i] = new Range(0, Double.MAX_VALUE);
		return r;
	}

	public static String[] toRange(String text) {
		String result[] = new String[2];
		result[0] = "0";
		result[1] = "0";
		if (text.contains("-")) {
			// Searching from index 1 skips a leading minus: "-3-7" splits at index 2 into "-3" and
			// "7", "4-" gives "4" and "max", and "-5" has no later hyphen so both bounds become
			// "-5".
			int index = text.indexOf('-', 1);
			if (index > 0) { // separator found after a possible leading minus sign
				String min = text.substring(0, index);
				String max = text.substring(index + 1);
				result[0] = min.length() > 0 ? min : "0";
				result[1] = max.length() > 0 ? max : "max";
			} else {
				result[1] = text;
				result[0] = text;
			}
		} else {
			result[1] = text;
			result[0] = text;
		}
		return result;
	}

	public String toField() {
		return Property.toString(min) + "-" + Property.toString(max);
	}

	public String toString() {
		return '[' + toField() + ']';
	}

	public static boolean isRange(String s) {
		return s.matches(RANGE_REGEX);
	}
}
