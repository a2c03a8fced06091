/*
 * Extends FloatValue with an optional center next to the origin value, and exposes both through
 * the label lookup used by get and getLabels.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class ReferenceValue extends FloatValue implements Serializable {

	public final Float center;
	public final static String[] LABELS1 = { "origin" };
	public final static String[] LABELS2 = { "origin", "center" };

	private static final long serialVersionUID = 1L;

	public ReferenceValue(double origin) {
		super(origin);
		center = null;
	}

	public ReferenceValue(double origin, double center) {
		super(origin);
		// NaN means no center, stored as null so getLabels reports only "origin".
		this.center = Double.isNaN(center) ? null : (float) center;
	}

	@Override
	public Object get(String label) {
		if ("origin".equals(label))
			return getF();
		if ("center".equals(label))
			return center;
		return super.get(label);
	}

	@Override
	public String[] getLabels() {
		return center != null ? LABELS2 : LABELS1;
	}
}
