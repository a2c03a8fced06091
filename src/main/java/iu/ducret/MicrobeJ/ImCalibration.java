package iu.ducret.MicrobeJ;

import ij.measure.Calibration;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** This class stores spatial, temporal, axial and length units calibration. */
public class ImCalibration implements Serializable, Xmlable {

	/** Pixel width in physical units (microns, nanometers, etc). */
	public double pixelWidth = 1;

	/** Pixel height in physical units (microns, nanometers, etc). */
	public double pixelHeight = 1;

	/** Pixel depth in physical units (microns, nanometers, etc). */
	public double pixelDepth = 1;

	/** Time interval between frames. */
	public double frameInterval;

	/** Frames per second. */
	public double fps;

	/** The origin (x,y) in un-calibrated pixels. */
	public FloatPoint origin;

	/** The z origin in raw (uncalibrated) pixels. */
	public double zOrigin;

	/** The image width (pixels). */
	public double width;

	/** The image height (pixels). */
	public double height;

	/** Extra information (ROI descriptions, for example). */
	public String info;

	/** The unit of length. */
	public String unit = "pixel";

	/** The unit of time. */
	public String timeUnit = "sec";

	/**
	 * True once any pixel size differs from 1.0 or the length unit is no longer "pixel"; frame
	 * interval, fps and origin play no part.
	 */
	public boolean scaled() {
		return pixelWidth != 1.0 || pixelHeight != 1.0 || pixelDepth != 1.0
				|| !unit.equals("pixel");
	}

	/** The y and z units of length and the plural form of the x unit. */
	public String yunit, zunit, units;

	/**
	 * Only the origin is set here, so pixel sizes stay 1 and fps and frameInterval stay 0;
	 * getTime, and getRawDistance with a nonzero distance, then divide by zero.
	 */
	public ImCalibration() {
		origin = new FloatPoint(0, 0);
	}

	/**
	 * Constructs a Calibration object using the information in an ImageJ
	 * Calibration object
	 * 
	 * @param cal
	 *            the ImageJ calibration.
	 */
	public ImCalibration(Calibration cal) {
		pixelWidth = cal.pixelWidth;
		pixelHeight = cal.pixelHeight;
		pixelDepth = cal.pixelDepth;
		frameInterval = cal.frameInterval;
		fps = cal.fps;
		// Only the x and y origin are copied; the z component of this point is not taken from the
		// ImageJ calibration, and width and height stay 0.
		origin = new FloatPoint(cal.xOrigin, cal.yOrigin);
		zOrigin = cal.zOrigin;
		info = cal.info;
		unit = cal.getUnit();
		yunit = cal.getYUnit();
		zunit = cal.getZUnit();
		units = cal.getUnits();
		timeUnit = cal.getTimeUnit();
	}

	/**
	 * Constructs a calibration object specifying the pixel width and unit. The
	 * pixel depth is set to 1.0.
	 * 
	 * @param unit
	 *            the unit of length (inches, um, cm, etc.)
	 */
	public ImCalibration(double pixelWidth, String unit) {
		// Height follows width, so x and y are treated as square pixels, while depth is forced to
		// 1.0 whatever the unit.
		this.pixelWidth = pixelWidth;
		pixelHeight = pixelWidth;
		pixelDepth = 1.0;
		frameInterval = 1;
		fps = (double) 1;
		origin = new FloatPoint(0, 0);
		zOrigin = 0.0;
		width = (double) 0;
		height = (double) 0;
		info = "";
		this.unit = unit;
		yunit = unit;
		// An empty zunit is not null, so getZUnit returns "" rather than falling back to the x
		// unit.
		zunit = "";
		units = unit;
		// This empty string is kept as set, unlike setTimeUnit, which would turn "" into "sec".
		timeUnit = "";
	}

	/**
	 * Sets the unit of length and resets the plural units.
	 * 
	 * @param unit
	 *            the unit of length (inches, um, cm, etc.)
	 */
	public void setUnit(String unit) {
		// Null or empty restores "pixel", so unit is never null after this call.
		if (unit == null || unit.equals(""))
			this.unit = "pixel";
		else {
			// "um" is stored as the micro sign plus "m"; any other spelling is kept as given.
			if (unit.equals("um"))
				unit = "\u00B5m";
			this.unit = unit;
		}
		// Clearing the cached plural makes getUnits rebuild it from the new unit on its next call.
		units = null;
	}

	/**
	 * Sets the x unit of length (cm, inch, etc.).
	 */
	public void setXUnit(String unit) {
		setUnit(unit);
	}

	/**
	 * Sets the y unit of length. Set to null to use the same unit as the x axis.
	 */
	public void setYUnit(String yunit) {
		this.yunit = yunit;
	}

	/**
	 * Sets the z unit of length. Set to null to use the same unit as the x axis.
	 */
	public void setZUnit(String zunit) {
		this.zunit = zunit;
	}

	public String getUnit() {
		return unit;
	}

	/** Returns the formatted unit */
	public String getFormattedUnit() {
		String shortUnit = unit;
		// Only "pixel" and "micron" are shortened; every other unit is returned unchanged.
		if (unit.equals("pixel"))
			shortUnit = "p";
		else if (unit.equals("micron"))
			shortUnit = "\u00B5m";
		return shortUnit;
	}

	/** Returns the x unit of length, which may be <code>null</code> */
	public String getXUnit() {
		return unit;
	}

	/** Returns the y unit of length, which may be <code>null</code> */
	public String getYUnit() {
		// A null yunit falls back to the x unit; an empty string does not.
		return yunit != null ? yunit : unit;
	}

	/**
	 * Returns the z unit of length, which may be <code>null</code>
	 */
	public String getZUnit() {
		return zunit != null ? zunit : unit;
	}

	/**
	 * Returns the x units of length (e.g. "microns")
	 */
	public String getUnits() {
		// The plural is computed once and cached; it is rebuilt only after setUnit clears it.
		if (units == null) {
			if (unit.equals("pixel"))
				units = "pixels";
			else if (unit.equals("micron"))
				units = "microns";
			else if (unit.equals("inch"))
				units = "inches";
			else
				units = unit;
		}
		return units;
	}

	/**
	 * Sets the unit of time.
	 * 
	 * @param timeUnit
	 *            the time unit ('sec', 'msec' or 'min')
	 */
	public void setTimeUnit(String timeUnit) {
		if (timeUnit == null || timeUnit.equals(""))
			this.timeUnit = "sec";
		else
			this.timeUnit = timeUnit;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setOrigin(double x, double y) {
		origin = new FloatPoint(x, y);
	}

	public FloatPoint getOrigin() {
		return origin;
	}

	public FloatPoint getCenter() {
		return new FloatPoint((width / 2), (height / 2));
	}

	public void setDimension(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** Converts an x-coordinate in pixel units to calibrated units. */
	public double getX(double value) {
		// The origin is subtracted first and the result then scaled, e.g. value 110, origin 10,
		// pixelWidth 0.5 gives 50.
		return (value - origin.x) * pixelWidth;
	}

	/** Converts a y-coordinate in pixel units to calibrated units. */
	public double getY(double value) {
		return (value - origin.y) * pixelHeight;
	}

	/** Converts a distance in pixel units to calibrated units. */
	public double getDistance(double distance) {
		// Distances use pixelWidth alone, so they are exact only when pixels are square.
		return distance * pixelWidth;
	}

	/** Converts a distance in pixel units to calibrated units. */
	public float getDistanceF(double distance) {
		return (float) getDistance(distance);
	}

	public double[] getDistance(double[] distance) {
		final double[] result = new double[distance.length];
		for (int i = 0; i < distance.length; i++)
			result[i] = getDistance(distance[i]);
		return result;
	}

	public double[][] getDistance(double[][] distance) {
		final double[][] result = new double[distance.length][];
		for (int i = 0; i < distance.length; i++)
			result[i] = distance[i] != null ? getDistance(distance[i])
					: new double[0];
		return result;
	}

	/** Converts a distance in pixel units to calibrated units. */
	public float[] getDistance(float[] distance) {
		final float[] result = new float[distance.length];
		for (int i = 0; i < distance.length; i++)
			result[i] = (float) getDistance(distance[i]);
		return result;
	}

	/** Converts a distance in pixel units to calibrated units. */
	public float[][] getDistance(float[][] distance) {
		final float[][] result = new float[distance.length][];
		for (int i = 0; i < distance.length; i++)
			result[i] = distance[i] != null ? getDistance(distance[i])
					: new float[0];
		return result;
	}

	/** Converts a distance in pixel units to calibrated units. */
	public float[] getDistanceF(double[] distance) {
		final float[] result = new float[distance.length];
		for (int i = 0; i < distance.length; i++)
			result[i] = (float) getDistance(distance[i]);
		return result;
	}

	/** Converts a distance in pixel units to calibrated units. */
	public float[][] getDistanceF(double[][] distance) {
		final float[][] result = new float[distance.length][];
		for (int i = 0; i < distance.length; i++)
			result[i] = distance[i] != null ? getDistanceF(distance[i])
					: new float[0];
		return result;
	}

	/** Converts a polygon in pixel units to calibrated units. */
	public DoublePolygon getPolygon(DoublePolygon polygon) {
		// Working on a copy leaves the caller's polygon untouched; a null input yields an empty
		// polygon.
		final DoublePolygon result = polygon != null ? polygon.duplicate()
				: new DoublePolygon();
		// Translating before scaling matches getX and getY: subtract the origin, then multiply.
		result.translate(-origin.x, -origin.y);
		result.scale(pixelWidth, pixelHeight);
		return result;
	}

	/** Converts a distance in calibrated units to pixel units. */
	public double getInvDistance(double distance) {
		return distance / pixelWidth;
	}

	/** Converts an area in square pixel units to calibrated units. */
	public double getArea(double area) {
		// Area is squared width, e.g. 100 px with pixelWidth 0.2 gives 4.
		return area * pixelWidth * pixelWidth;
	}

	/** Converts a z-coordinate in pixel units to calibrated units. */
	public double getZ(double value) {
		return (value - zOrigin) * pixelDepth;
	}

	/** Converts an x-pixel in calibrated units to raw units. */
	public double getRawX(double value) {
		// This is the inverse of getX: divide first, then add the origin, e.g. 50 / 0.5 + 10 gives
		// 110.
		return (value) / pixelWidth + origin.x;
	}

	/** Converts an y-pixel in calibrated units to raw units. */
	public double getRawY(double value) {
		return (value) / pixelHeight + origin.y;
	}

	/** Converts a distance in calibrated units to raw units. */
	public double getRawDistance(double distance) {
		// Zero is returned directly, so a zero distance stays 0 even when pixelWidth is 0.
		return (distance == 0) ? 0 : (distance) / pixelWidth;
	}

	/** Converts a distance range in calibrated units to raw units. */
	public Range getRawDistance(Range range) {
		final double min = getRawDistance(range.min);
		// An unbounded upper limit stays at Double.MAX_VALUE instead of being divided.
		final double max = range.max >= Double.MAX_VALUE ? Double.MAX_VALUE
				: (getRawDistance(range.max));
		return new Range(min, max);
	}

	/** Converts a pixel position in raw units to calibrated unit. */
	public FloatPoint getCoord(FloatPoint point) {
		return new FloatPoint(getX(point.x), getY(point.y), getZ(point.z));
	}

	/** Converts an area in square calibrated units to pixel units. */
	public double getRawArea(double area) {
		return area / (pixelWidth * pixelWidth);
	}

	/**
	 * Returns the time of a frame, using the frames per second.
	 */
	public double getTime(int frame) {
		// Time comes from fps, not frameInterval; with fps 0 the result is infinite or NaN.
		return frame / fps;
	}

	/**
	 * Converts a displacement per frame in pixel units to a calibrated velocity.
	 */
	public double getVelocity(double displacement) {
		// The pixels per frame are scaled to length, then multiplied by fps, e.g. 2 px at 0.5 and
		// 10 fps gives 10 per second.
		return getDistance(displacement) * fps;
	}

	/**
	 * Converts a time to frames.
	 */
	public double getInvTime(double time) {
		return time * fps;
	}

	public double getFrame(double time) {
		return fps * time;
	}

	public Stat getStat(Stat stat) {
		return new Stat(stat, (float) pixelWidth);
	}

	public Stat getInvStat(Stat stat) {
		return new Stat(stat, (float) (1 / pixelWidth));
	}

	/**
	 * This overloads rather than overrides Object.equals, and only pixel sizes and the x unit are
	 * compared.
	 */
	public boolean equals(ImCalibration calibration) {
		if (calibration == null)
			return false;
		boolean eq = true;
		if (calibration.pixelWidth != pixelWidth || calibration.pixelHeight != pixelHeight
				|| calibration.pixelDepth != pixelDepth)
			eq = false;
		if (!calibration.unit.equals(unit))
			eq = false;
		return eq;
	}

	/**
	 * Returns a string containing the current spatial calibration (e.g., "w=0.58,
	 * h=0.58, d=0.3, unit=micron").
	 */
	public String toString() {
		return "w=" + pixelWidth + ", h=" + pixelHeight + ", d=" + pixelDepth
				+ ", unit=" + unit;
	}

	private static final long serialVersionUID = 1L;

	public Element getElement(Document document) {
		final Element e = document.createElement("calibration");
		e.setAttribute("pixelWidth", XmlParser.toString(pixelWidth));
		e.setAttribute("pixelHeight", XmlParser.toString(pixelHeight));
		e.setAttribute("pixelDepth", XmlParser.toString(pixelDepth));
		e.setAttribute("frameInterval", XmlParser.toString(frameInterval));
		e.setAttribute("fps", XmlParser.toString(fps));
		e.setAttribute("xOrigin", XmlParser.toString(origin.x));
		e.setAttribute("yOrigin", XmlParser.toString(origin.y));
		e.setAttribute("zOrigin", XmlParser.toString(zOrigin));
		e.setAttribute("width", XmlParser.toString(width));
		e.setAttribute("height", XmlParser.toString(height));
		// Null string fields such as yunit, zunit or units are passed to setAttribute as they are.
		e.setAttribute("info", info);
		e.setAttribute("unit", unit);
		e.setAttribute("yunit", yunit);
		e.setAttribute("zunit", zunit);
		e.setAttribute("units", units);
		e.setAttribute("timeUnit", timeUnit);
		return e;
	}

	public Object getObject(Element e) {
		final ImCalibration calibration = new ImCalibration();
		if (e != null) {
			calibration.pixelWidth = XmlParser.todouble(e
					.getAttribute("pixelWidth"));
			calibration.pixelHeight = XmlParser.todouble(e
					.getAttribute("pixelHeight"));
			calibration.pixelDepth = XmlParser.todouble(e
					.getAttribute("pixelDepth"));
			calibration.frameInterval = XmlParser.todouble(e
					.getAttribute("frameInterval"));
			calibration.fps = XmlParser.todouble(e.getAttribute("fps"));
			calibration.setOrigin(
					XmlParser.todouble(e.getAttribute("xOrigin")),
					XmlParser.todouble(e.getAttribute("yOrigin")));
			calibration.width = XmlParser.todouble(e.getAttribute("width"));
			calibration.height = XmlParser.todouble(e.getAttribute("height"));
			calibration.zOrigin = XmlParser.todouble(e.getAttribute("zOrigin"));
			calibration.info = e.getAttribute("info");
			// Missing attributes come back as empty strings, so the null fallbacks in getYUnit and
			// getZUnit no longer apply after a reload.
			calibration.unit = e.getAttribute("unit");
			calibration.yunit = e.getAttribute("yunit");
			calibration.zunit = e.getAttribute("zunit");
			calibration.units = e.getAttribute("units");
			calibration.timeUnit = e.getAttribute("timeUnit");
		}
		return calibration;
	}

}
