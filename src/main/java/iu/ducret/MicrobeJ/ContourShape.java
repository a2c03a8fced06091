/*
 * Holds a cell outline as a length, two side width profiles, two pole profiles and a centerline
 * axis polygon, and rebuilds outline polygons by wrapping the axis with those profiles. Static
 * helpers gather the values of many shapes into per-position arrays, and the statistic
 * constructors reduce them with Geometry.getStat; some statistic types also keep lower and upper
 * bound shapes that are drawn as a shaded band. getScore compares two shapes over four
 * orientations, and getItem(Score) reorients a shape by the winning one. Angularity of the axis is
 * computed lazily and cached.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ContourShape implements Serializable, Scorable {

	public static final int POLES_COUNT = 2;
	public static final int SIDES_COUNT = 2;
	public static final int POLES_ANGLE_COUNT = 4;
	private final float length;
	private final DoublePolygon axis;
	/**
	 * Indexed as side[side][position]; getSideWireCount reads only side[0], so both rows are
	 * expected to have the same sample count.
	 */
	private final float[][] side;
	/**
	 * Indexed as pole[pole][sample]; getPolePolygon spreads one row over a quarter turn.
	 */
	private final float[][] pole;
	/**
	 * Cache for getAngularities, reused only while the requested count equals its length;
	 * transient, so it is recomputed after deserialization.
	 */
	private transient double[] angularity;

	public static final int NB_POLE_INCREMENT = 10;
	public static final int NB_WIDTH_INCREMENT = 20;

	public transient Object series;
	public transient Object parent;

	/**
	 * Lower and upper bound shapes from getErrorShapes, or null; only the statistic constructors
	 * set it.
	 */
	private final ContourShape[] errorShape;

	private static final long serialVersionUID = 1L;

	public ContourShape(float length, float[][] side, float[][] pole) {
		this(length, side, pole, null);
	}

	public ContourShape(float length, float[][] side, float[][] pole, DoublePolygon axis) {
		this.length = length;
		this.side = side;
		this.pole = pole;
		// Without an axis, a straight axis is built with one point per side sample.
		this.axis = axis != null ? DoublePolygon.normalize(axis) : getAxisPolygon(this.length, getSideWireCount());
		this.errorShape = null;
	}

	public ContourShape(int type, float[] length, float[][][] side, float[][][] pole, double[][] angularity) {
		this.length = Geometry.getStat(type, length);
		this.side = Geometry.getStat(type, side);
		this.pole = Geometry.getStat(type, pole);
		if (angularity != null) {
			// A bent axis is rebuilt by chaining segments at the reduced angles instead of using a
			// straight one.
			this.axis = getAxisPolygon(this.length, Geometry.getStat(type, angularity));
		} else {
			this.axis = getAxisPolygon(this.length, getSideWireCount());
		}
		// The bound shapes use types 40, 60, 4 or 6, which reach the default case in
		// getErrorShapes, so nesting stops after one level.
		this.errorShape = getErrorShapes(type, length, side, pole, this.axis);
	}

	public ContourShape(int type, float[] length, float[][][] side, float[][][] pole, DoublePolygon axis) {
		this.length = Geometry.getStat(type, length);
		this.side = Geometry.getStat(type, side);
		this.pole = Geometry.getStat(type, pole);
		// Unlike the four-argument constructor, the given axis is kept without normalizing.
		this.axis = axis != null ? axis : getAxisPolygon(this.length, getSideWireCount());
		this.errorShape = getErrorShapes(type, length, side, pole, this.axis);
	}

	// Lower and upper bound shapes for the given statistic type, or null if it has no error range
	public static ContourShape[] getErrorShapes(int type, float[] length, float[][][] side, float[][][] pole, DoublePolygon axis) {
		ContourShape[] shapes;
		switch (type) {
		case 11:
			shapes = new ContourShape[2];
			shapes[0] = new ContourShape(40, length, side, pole, axis);
			shapes[1] = new ContourShape(60, length, side, pole, axis);
			break;
		case 12:
			shapes = new ContourShape[2];
			shapes[0] = new ContourShape(4, length, side, pole, axis);
			shapes[1] = new ContourShape(6, length, side, pole, axis);
			break;
		case 13:
			shapes = new ContourShape[2];
			shapes[0] = new ContourShape(4, length, side, pole, axis);
			shapes[1] = new ContourShape(6, length, side, pole, axis);
			break;
		default:
			shapes = null;
		}
		return shapes;
	}

	public float getLength() {
		return length;
	}

	public float[][] getSides() {
		return side;
	}

	public float[] getSide(int side) {
		return side >= 0 && side < this.side.length ? this.side[side] : new float[0];
	}

	public float[] getSide(int side, int count) {
		// An out-of-range index yields count zeros, so a missing side reads as zero width.
		return side >= 0 && side < this.side.length ? Geometry.interpolate(this.side[side], count) : new float[count];
	}

	public final int getSideWireCount() {
		return side.length > 0 ? side[0].length : 0;
	}

	public int getPoleWireCount() {
		return pole.length > 0 ? pole[0].length : 0;
	}

	public float[][] getPoles() {
		return pole;
	}

	public double[] getAngularities() {
		return getAngularities(0);
	}

	public double[] getAngularities(int count) {
		if (angularity == null || angularity.length != count) {
			if (count > 0) {
				// Resizes a copy so the shape's own axis keeps its point count.
				DoublePolygon axis = this.axis.duplicate();
				axis.setSize(count, true);
				angularity = Geometry.interpolate(axis.getAngularity(1), count);
			} else {
				// A count of zero uses the axis angularity at its own resolution, without
				// resampling.
				angularity = axis.getAngularity(1);
			}
		}
		return angularity;
	}

	public float[] getPole(int index) {
		return index >= 0 && index < pole.length ? pole[index] : new float[0];
	}

	public float[] getPole(int index, int count) {
		return index >= 0 && index < pole.length ? Geometry.interpolate(pole[index], count) : new float[count];
	}

	public static ContourShape getContourStat(int type, ContourShape[] contour) {
		float[] length = getLengths(contour);
		float[][][] width = getWidths(contour);
		float[][][] pole = getPoles(contour);
		double[][] axisAngles = getAngularities(contour);
		return new ContourShape(type, length, width, pole, axisAngles);
	}

	/**
	 * The index advances for every entry, so the result has one slot per input, and a null shape
	 * or NaN length leaves 0.0 in its slot.
	 */
	public static float[] getLengths(ContourShape[] contour) {
		float[] arr = new float[contour.length];
		int count = 0;
		for (ContourShape p : contour) {
			if (p != null) {
				if (!Float.isNaN(p.getLength())) {
					arr[count] = p.getLength();
				}
			}
			count++;
		}
		return Arrays.copyOf(arr, count);
	}

	public static float[][][] getWidths(ContourShape[] contour) {
		int maxWidthCount = 0;
		for (ContourShape shape : contour) {
			if (shape != null) {
				maxWidthCount = Math.max(shape.getSideWireCount(), maxWidthCount);
			}
		}
		// Layout is [side][position][shape]. Each shape is resampled to the longest side count;
		// for example, shapes with 10 and 20 samples give a 2×20×n array, with the first stretched
		// to 20. Columns of null shapes stay NaN.
		float[][][] arr = new float[SIDES_COUNT][maxWidthCount][contour.length];
		Geometry.fill(arr, Float.NaN);
		for (int i = 0; i < contour.length; i++) {
			if (contour[i] != null) {
				for (int side = 0; side < SIDES_COUNT; side++) {
					float[] temp = contour[i].getSide(side, maxWidthCount);
					for (int j = 0; j < temp.length; j++) {
						arr[side][j][i] = temp[j];
					}
				}
			}
		}
		return arr;
	}

	public static float[][][] getPoles(ContourShape[] contour) {
		int maxPoleCount = 0;
		for (ContourShape shape : contour) {
			if (shape != null) {
				maxPoleCount = Math.max(shape.getPoleWireCount(), maxPoleCount);
			}
		}
		// Same [pole][sample][shape] layout as getWidths, resampled to the longest pole profile.
		float[][][] arr = new float[POLES_COUNT][maxPoleCount][contour.length];
		Geometry.fill(arr, Float.NaN);
		for (int i = 0; i < contour.length; i++) {
			if (contour[i] != null) {
				for (int pole = 0; pole < POLES_COUNT; pole++) {
					float[] temp = contour[i].getPole(pole, maxPoleCount);
					for (int j = 0; j < temp.length; j++) {
						arr[pole][j][i] = temp[j];
					}
				}
			}
		}
		return arr;
	}

	public static double[][] getAngularities(ContourShape[] contour) {
		int maxCount = 0;
		for (ContourShape shape : contour) {
			if (shape != null) {
				maxCount = Math.max(shape.getSideWireCount(), maxCount);
			}
		}
		double[][] arr = new double[maxCount][contour.length];
		Geometry.fill(arr, Double.NaN);
		for (int i = 0; i < contour.length; i++) {
			if (contour[i] != null) {
				// Angles are resampled to the longest side count, so their columns line up with
				// the width positions.
				double[] temp = contour[i].getAngularities(maxCount);
				for (int j = 0; j < temp.length; j++) {
					arr[j][i] = temp[j];
				}
			}
		}
		return arr;
	}

	public DoublePolygon getAxis(int type) {
		DoublePolygon polygon;
		switch (type) {
		case 0:
			// Type 0 always gives a straight axis, ignoring the stored one.
			polygon = getAxisPolygon(length, getSideWireCount());
			break;
		default:
			polygon = axis;
		}
		return polygon;
	}

	public DoublePolygon getCellPolygon(int type) {
		// The outline comes from getSheath around the axis, then is resampled to twice its point
		// count.
		DoublePolygon polygon = getAxis(type).getSheath(side, pole);
		polygon.setSize(polygon.npoints * 2, true);
		return polygon;
	}

	public DoublePolygon getCellPolygon(int type, String name, Color color, float linewidth) {
		DoublePolygon polygon = getCellPolygon(type);
		if (polygon != null) {
			polygon.setColor(color);
			polygon.setStrokeWidth(linewidth);
			polygon.setName(name);
		}
		return polygon;
	}

	public DoublePolygon getPolePolygon(double x, double y, double angle, float[] pole) {

		// With n samples the angle step is π/(2(n−1)). For example, n = 3 gives points at angles
		// π/2, π/4 and 0, taken from the last sample to the first, each at the distance given by
		// its pole value.
		double alpha = Math.PI / (2 * (pole.length - 1));
		DoublePolygon polygon = new DoublePolygon(Roi.POLYLINE);
		for (int i = 0; i < pole.length; i++) {
			int idx = pole.length - 1 - i;
			double a = idx * alpha;
			polygon.addPoint(getCoord(x + pole[idx] * Math.cos(a)), getCoord(y + pole[idx] * Math.sin(a)));
		}

		return polygon;
	}

	public DoublePolygon getErrorPolygon(int type) {
		DoublePolygon errorPoly = null;
		// Both bound outlines are closed, and the upper one is reversed before being appended to
		// the lower one, so a single ring runs out along one bound and back along the other.
		if (errorShape != null && errorShape.length == 2 && errorShape[0] != null && errorShape[1] != null) {
			DoublePolygon error1 = errorShape[0].getCellPolygon(type);
			DoublePolygon error2 = errorShape[1].getCellPolygon(type);
			error1.close();
			error2.close();
			error2.reverse();
			error1.addPoint(error2);
			errorPoly = error1;
		}
		return errorPoly;
	}

	public static double getCoord(double d) {
		// Snaps values closer than 0.001 to zero; for example, −0.0004 becomes 0.
		return Math.abs(d) < 0.001 ? 0 : d;
	}

	public FloatObjectPoint[] getPolarCoord(PolarCoord[] polar, boolean absPole, boolean absAngle, int type) {
		if (polar.length > 0) {
			FloatObjectPoint[] point = new FloatObjectPoint[polar.length];
			int count = 0;
			DoublePolygon poly = getAxis(type);
			for (PolarCoord pos : polar) {
				if (pos != null && !pos.isNaN()) {
					double a = absAngle ? Math.abs(pos.a) : pos.a;
					double p = absPole ? Math.abs(pos.p) : pos.p;
					double r = absAngle ? Math.abs(pos.r) : pos.r;
					// p picks the axis position (1−p)/2, so p = 1 gives 0, p = 0 gives 0.5 and p =
					// −1 gives 1. Null or NaN entries, and those whose axis piece has two or fewer
					// points, are dropped, and the result is trimmed to the kept count.
					DoublePolygon axis = poly.getAxisRelative((1 - p) / 2);
					if (axis.npoints > 2) {
						FloatPoint from;
						FloatPoint to;
						double angle;
						double radius;
						// For |a| < π/2 the point lies in a pole region. The pole row is chosen by
						// the sign of p, and the radius scales the pole profile read at angle/π;
						// for example, a = 0 gives angle π/2 and reads the profile midway.
						if (Math.abs(a) < Math.PI / 2) {
							int side = p < 0 ? 1 : 0;
							angle = a >= 0 ? Math.PI / 2 - a : Math.PI / 2 + Math.abs(a);
							radius = r * Geometry.interpolate(angle / Math.PI, pole[side]);
							if (side == 1) {
								angle = -a;
								from = axis.getPoint(2);
								to = axis.getPoint(1);
							} else {
								angle = a;
								from = axis.getPoint(0);
								to = axis.getPoint(1);
							}
						} else {
							// Otherwise the point lies along a side, chosen by the sign of a, and
							// the radius scales that side's width at (1−p)/2.
							int side = a < 0 ? 1 : 0;
							angle = a;
							radius = r * Geometry.interpolate(1 - (p + 1) / 2, this.side[side]);
							from = axis.getPoint(0);
							to = axis.getPoint(1);
						}
						FloatPoint unitCoord = DoublePolygon.getProjectionPoint(from, to, angle, radius);
						point[count] = new FloatObjectPoint(unitCoord.x, unitCoord.y, pos.z, pos.o);
						if (pos.isPolygonActive()) {
							// Nested polygon coordinates are converted recursively with the same
							// flags and axis type.
							point[count].setPolygon(pos.getPolygonType(),
									getPolarCoord(pos.getPolarPolygonCoord(), absPole, absAngle, type));
						}
						count++;
					}
				}
			}
			return Arrays.copyOf(point, count);
		}
		return new FloatObjectPoint[0];
	}

	/**
	 * Entries that are neither ContourShape nor ShapeValue are dropped.
	 */
	public static ContourShape[] toContourShape(Object[] arr) {
		ArrayList<ContourShape> list = new ArrayList<>();
		for (Object val : arr) {
			ContourShape sh = toContourShape(val);
			if (sh != null) {
				list.add(sh);
			}
		}
		return list.toArray(new ContourShape[0]);
	}

	public static ContourShape toContourShape(Object val) {
		if (val instanceof ContourShape) {
			return (ContourShape) val;
		}
		if (val instanceof ShapeValue) {
			return ((ShapeValue) val).getShape();
		}
		return null;
	}

	@Override
	public Rectangle2D.Float getBounds(int type) {
		Rectangle2D.Float r = getCellPolygon(type).getFloatBounds();
		// Makes the bounds symmetric about the origin from the right edge. For example, x = −3 and
		// width = 10 give a right edge of 7, and so a box from −7 to 7.
		float width = (r.width + r.x) * 2;
		float height = (r.height + r.y) * 2;
		return new Rectangle2D.Float(-width / 2, -height / 2, width, height);
	}

	@Override
	public Score getScore(int type, Scorable item) {
		// An item that is not a ContourShape gets an empty Score.
		Score score = new Score();
		if (item instanceof ContourShape) {
			ContourShape shape = (ContourShape) item;
			float[][] p = new float[SIDES_COUNT][];
			float[][] w = new float[SIDES_COUNT][];
			for (int side = 0; side < SIDES_COUNT; side++) {
				// The other shape is resampled to this shape's sample counts so the arrays can be
				// compared element by element.
				p[side] = Geometry.interpolate(shape.pole[side], pole[side].length);
				w[side] = Geometry.interpolate(shape.side[side], this.side[side].length);
			}
			double scoreValue = Double.MAX_VALUE;
			// Try each orientation and keep the one with the lowest distance
			for (int or = 0; or < 4; or++) {
				float[][] pr = getPoleValues(or, p);
				float[][] wr = getSideValues(or, w);
				double sum = 0f;
				for (int i = 0; i < SIDES_COUNT; i++) {
					for (int j = 0; j < pr[i].length; j++) {
						sum += Math.pow(Math.abs(pr[i][j] - this.pole[i][j]), 2);
					}
					for (int j = 0; j < wr[i].length; j++) {
						sum += Math.pow(Math.abs(wr[i][j] - this.side[i][j]), 2);
					}
				}
				// Per-sample spacing; for example, a length of 20 over 10 samples gives 2.
				double actualLength = (double) this.length / this.side[0].length;
				double otherLength = (double) shape.length / w[0].length;
				// The distance is the square root of the squared profile differences plus the
				// squared spacing difference; the orientation with the lowest distance is kept.
				double distance = Math.sqrt(sum + Math.pow(Math.abs(otherLength - actualLength), 2));

				if (distance < scoreValue) {
					scoreValue = distance;
					score = new Score(distance, or, type);
				}
			}
		}
		return score;
	}

	public DoublePolygon getPolygon(int orientation, DoublePolygon axis) {
		DoublePolygon p = axis.duplicate();
		// Orientations 2 and 3 reverse the axis; 0, 1 and any other value keep it.
		switch (orientation) {
		case 0:
			break;
		case 2:
			p = p.reverse();
			break;
		case 3:
			p = p.reverse();
			break;
		default:
			break;
		}
		return p;
	}

	public float[][] getSideValues(int orientation, float[][] w) {
		float[][] w2 = new float[SIDES_COUNT][];
		// Orientation 1 swaps the sides, 2 reverses both, and 3 swaps and reverses them. Any other
		// value returns the input array itself.
		switch (orientation) {
		case 1:
			w2[0] = w[1];
			w2[1] = w[0];
			break;
		case 2:
			w2[0] = Geometry.reverse(w[0]);
			w2[1] = Geometry.reverse(w[1]);
			break;
		case 3:
			w2[0] = Geometry.reverse(w[1]);
			w2[1] = Geometry.reverse(w[0]);
			break;
		default:
			w2 = w;
			break;
		}
		return w2;
	}

	public float[][] getPoleValues(int orientation, float[][] w) {
		float[][] w2 = new float[SIDES_COUNT][];
		// Poles follow a different mapping from sides: orientation 1 reverses both, 2 swaps them,
		// and 3 swaps and reverses them.
		switch (orientation) {
		case 1:
			w2[0] = Geometry.reverse(w[0]);
			w2[1] = Geometry.reverse(w[1]);
			break;
		case 2:
			w2[0] = w[1];
			w2[1] = w[0];
			break;
		case 3:
			w2[0] = Geometry.reverse(w[1]);
			w2[1] = Geometry.reverse(w[0]);
			break;
		default:
			w2 = w;
			break;
		}
		return w2;
	}

	@Override
	public ContourShape getItem(Score score) {
		int or = score != null ? score.orientation : 0;
		// Orientation 0 leaves the values as they are, so it returns this instance unchanged.
		if (or == 0) {
			return this;
		}
		// The four-argument constructor normalizes the reoriented axis.
		return new ContourShape(length, getSideValues(or, side), getPoleValues(or, pole), getPolygon(or, axis));
	}

	@Override
	public Scorable getItem(int type, Scorable[] item) {
		ArrayList<ContourShape> list = new ArrayList<>();
		for (Scorable j : item) {
			if (j instanceof ContourShape) {
				list.add((ContourShape) j);
			}
		}
		// Entries that are not ContourShape are ignored.
		return getContourStat(type, list.toArray(new ContourShape[0]));
	}

	@Override
	public void draw(Graphics g, int x, int y, int width, int height, double scale, int type) {
		DoublePolygon error = getErrorPolygon(type);
		Color color = g.getColor();
		if (error != null) {
			// The band is drawn first, in translucent grey with no outline, so the outline is
			// painted over it; both are centered in the box.
			error = error.duplicate();
			error.scale(scale);
			error.translate(x + width / 2, y + height / 2);
			error.setColor(null);
			error.setFillColor(new Color(204, 204, 204, 150));
			error.draw(g);
		}
		DoublePolygon cell = getCellPolygon(type);
		if (cell != null) {
			cell = cell.duplicate();
			cell.scale(scale);
			cell.translate(x + width / 2, y + height / 2);
			cell.setColor(color);
			cell.setStrokeWidth(1.5);
			cell.draw(g);
		}

	}

	@Override
	public void setSeries(Object object) {
		this.series = object;
	}

	@Override
	public Object getSeries() {
		return series;
	}

	@Override
	public void setParent(Object object) {
		this.parent = object;
	}

	@Override
	public Object getParent() {
		return parent;
	}

	@Override
	public double getSize() {
		return length;
	}

	public static DoublePolygon getAxisPolygon(float length, int count) {
		DoublePolygon polygon = new DoublePolygon(Roi.POLYLINE);
		// Places count points evenly on a vertical line; for example, length 10 and count 3 give y
		// = 0, 5 and 10 before normalizing.
		double interval = (double) length / (count - 1);
		for (int i = 0; i < count; i++) {
			polygon.addPoint(0.0, i * interval);
		}

		polygon.normalize();
		return polygon;
	}

	public static DoublePolygon getAxisPolygon(float length, double[] angularity) {
		DoublePolygon polygon = new DoublePolygon(Roi.POLYLINE);
		FloatPoint p1 = new FloatPoint(0.0, 0.0);
		polygon.addPoint(p1);
		if (angularity.length > 0) {
			// Chains segments of equal length; for example, 5 angles over length 8 give an
			// interval of 2. The first segment points toward negative y.
			double interval = (double) length / (angularity.length - 1);
			FloatPoint p2 = new FloatPoint(0.0, -interval);
			polygon.addPoint(p2);
			FloatPoint pt;
			for (int i = 1; i < angularity.length; i++) {
				// Each new point is projected from the previous segment with turn −(π −
				// angularity[i]), so an angularity of π gives a turn argument of 0.
				pt = DoublePolygon.getProjectionPoint(p1, p2, -(Math.PI - angularity[i]), interval, interval);
				polygon.addPoint(pt);
				p1 = p2;
				p2 = pt;
			}
		}
		polygon.normalize();
		return polygon;
	}

}
