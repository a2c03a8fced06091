/*
 * Wraps a 2D or 3D point as a StringValue, so that it can be shown as text and queried by field. A
 * null z marks a 2D point and selects the label set. get() formats the text once with two decimals
 * and caches it in the inherited value, and get(field) returns components by label.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.io.Serializable;

public class CoordinateValue extends StringValue implements Serializable, XYCoord {
	/**
	 * z is null for both 2D constructors.
	 */
	public final Float x, y, z;
	public static final String[] LABELS1 = new String[] { "x", "y" };
	public static final String[] LABELS2 = new String[] { "x", "y", "z" };
	public static final String X_LABEL = "x";
	public static final String Y_LABEL = "y";
	
	private static final long serialVersionUID = 1L;

	public CoordinateValue(FloatPoint point) {
		x = point.x; 
		y = point.y;
		z = null;
	}

	public CoordinateValue(double x, double y) {
		this.x = new Float(x);
		this.y = new Float(y);
		this.z = null;
	}

	public CoordinateValue(double x, double y, double z) {
		this.x = new Float(x);
		this.y = new Float(y);
		this.z = new Float(z);
	}

	@Override
	public Object get() {
		if (value == null) {
			// Built only on the first call; for example, (1.5, 2) becomes "(1.50;2.00)".
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(IJ.d2s(x, 2));
			sb.append(";");
			sb.append(IJ.d2s(y, 2));
			if (z != null) {
				sb.append(";");
				sb.append(IJ.d2s(z, 2));
			}
			sb.append(")");
			value = sb.toString();
		}
		return value;
	}

	@Override
	public Object get(String field) {
		if (X_LABEL.equals(field)) {
			return x;
		} else if (Y_LABEL.equals(field)) {
			return y;
		} else if ("z".equals(field)) {
			return z;
		} else {
			// Any other field is handled by StringValue.
			return super.get(field);
		}
	}

	@Override
	public String[] getLabels() {
		return z != null ? LABELS2 : LABELS1;
	}

	@Override
	public double getX() {
		return x.floatValue();
	}

	@Override
	public double getY() {
		return y.floatValue();
	}
	
	@Override
	public String getXLabel() {
		return X_LABEL;
	}
	
	@Override
	public String getYLabel() {
		return Y_LABEL;
	}

}
