/*
 * Wraps an ImageJ ImageProcessor together with its size, titles, cached statistics and count
 * fields, and adds static helpers for thresholding, local background removal, morphology, line
 * profiles, cropping, interpolation, resizing and pixel-wise projection. The processor reference
 * is transient. writeObject copies its pixel and mask arrays into serializable fields, and
 * getProcessor rebuilds a processor from them when the reference is null after reading.
 * Thresholding goes through getThresholdedMask: an optional morphological treatment, then either a
 * local method or an optional local background subtraction followed by a histogram auto-threshold,
 * binarization and a median cleanup. As a Scorable, an instance is matched to another by Pearson
 * correlation under four flips and merged with others into a projection image that carries a
 * combined mask.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.AutoThresholder;
import ij.process.Blitter;
import ij.process.ByteBlitter;
import ij.process.ByteProcessor;
import ij.process.ColorBlitter;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;
import ij.process.LUT;
import ij.process.ShortBlitter;
import ij.process.ShortProcessor;
import ij.process.TypeConverter;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Instances sort by width alone, so two images of equal width compare as equal whatever their
 * pixels.
 */
public class ImProcessor implements Serializable, Comparable, Scorable {

	/**
	 * Null after deserialization until getProcessor rebuilds it, so code that may run on a
	 * read-back instance goes through getProcessor rather than this field.
	 */
	public transient ImageProcessor ip;

	/**
	 * Filled by the first getImageStatistics call and then returned unchanged; setProcessor does
	 * not clear it.
	 */
	public transient Statistics statistics;
	/**
	 * Holds the processor's pixel array only from writeObject onward; it is the serialized form of
	 * the image, and its array type picks the processor type on rebuild.
	 */
	private Object ipPixel;
	/**
	 * Mask pixels captured with ipPixel; null when the processor had no mask, so a rebuilt
	 * processor then gets no mask.
	 */
	private Object ipMaskPixel;
	/**
	 * Taken from ip.toString() when the processor is set and returned by toString; empty when the
	 * processor is null.
	 */
	private String stamp;

	/**
	 * Recorded in setProcessor and serialized, because getProcessor needs them to turn the saved
	 * flat pixel arrays back into processors.
	 */
	public int width, height;

	/**
	 * Background codes read from the "BACKGROUND" property: DARK and LIGHT force the answer, AUTO
	 * measures it from the image.
	 */
	public static final int DARK_BACKGROUND = 0;
	public static final int LIGHT_BACKGROUND = 1;
	public static final int AUTO_BACKGROUND = 2;

	private String shortTitle;
	private String longTitle;

	/**
	 * Names handled pixel by pixel in getLocalAutoThresholdedMask; they are also appended to the
	 * list from getThresholdMethods, so their position there shifts with the AutoThresholder
	 * method count.
	 */
	public static final String[] AUTO_LOCAL = { "Local MidGrey", "Local Bernsen", "Local Mean", "Local Median",
			"Local Niblack" };

	/**
	 * The index in this array is the mode of the static crop: 0 does nothing, 1 keeps a central
	 * band, and 2 to 5 fill each column with the max, min, mean or median.
	 */
	public static final String[] CROP_MODE = { "*none*", "Default", "Max", "Min", "Mean", "Median" };

	/**
	 * Counters cleared together by resetCount, which leaves the count array as it is.
	 */
	public int[] count;
	public int cTotal = 0, cAccepted = 0, cRefused = 0;
	public double cArea = 0;
	public Overlay cOverlay;
	public String name;

	/**
	 * Scorable bookkeeping; transient, so it is lost when the object is serialized.
	 */
	public transient Object series, parent;

	private static final long serialVersionUID = 1L;

	public ImProcessor(ImageProcessor ip) {
		// Goes through setProcessor so that the stamp, size and titles are set the same way as on
		// any later replacement.
		setProcessor(ip);
	}

	public final void setProcessor(ImageProcessor ip) {
		// A null processor is accepted: the stamp becomes empty and width and height become 0.
		this.ip = ip;
		this.stamp = this.ip != null ? this.ip.toString() : "";
		width = this.ip != null ? this.ip.getWidth() : 0;
		height = this.ip != null ? this.ip.getHeight() : 0;
		// Replacing the processor also drops the short title and the metadata text.
		shortTitle = "";
		longTitle = "";
	}

	public ImageProcessor getProcessor() {
		// The rebuild happens only once per deserialized instance: after it, ip is non-null and is
		// returned directly.
		if (ip == null && ipPixel != null) {
			ip = getProcessor(ipPixel, width, height);
			if (ipMaskPixel != null)
				ip.setMask(getProcessor(ipMaskPixel, width, height));
		}
		return ip;
	}

	/**
	 * The processor type follows the pixel array type (int[] is RGB); any unknown array type is
	 * treated as 16-bit, which setPixels may reject.
	 */
	public static ImageProcessor getProcessor(Object ipPixel, int width, int height) {
		ImageProcessor ip = null;
		if (ipPixel instanceof short[])
			ip = new ShortProcessor(width, height);
		else if (ipPixel instanceof byte[])
			ip = new ByteProcessor(width, height);
		else if (ipPixel instanceof float[])
			ip = new FloatProcessor(width, height);
		else if (ipPixel instanceof int[])
			ip = new ColorProcessor(width, height);
		else
			ip = new ShortProcessor(width, height);
		// Any unknown array type reaches here as a ShortProcessor, where setPixels gets to reject
		// it.
		ip.setPixels(ipPixel);
		return ip;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public ImProcessor duplicate() {
		// The new wrapper holds the same processor object as this one; titles, name, counts and
		// cached statistics are not carried over.
		return new ImProcessor(getProcessor());
	}

	public Statistics getImageStatistics() {
		return getImageStatistics(null);
	}

	public Statistics getImageStatistics(ImageProcessor ipMask) {
		// Once cached, the statistics come back whatever mask is passed later; a different ipMask
		// has no effect after the first call.
		if (statistics != null)
			return statistics;
		if (getProcessor() != null) {
			statistics = ImStatistics.getStatistics(getProcessor(), ipMask);
			return statistics;
		} else
			return new Statistics();
	}

	public void show() {
		show("");
	}

	public void show(String title) {
		if (getProcessor() != null)
			new ImagePlus(title, getProcessor()).show();
	}

	public static void show(String title, float[][] pixels) {
		if (pixels != null)
			new ImagePlus(title, new FloatProcessor(pixels)).show();
	}

	public static void show(String title, ImageProcessor ip) {
		// The window shows a duplicate, so later changes to ip do not alter what is displayed.
		if (ip != null)
			new ImagePlus(title, ip.duplicate()).show();
	}

	public static void show(String title, ImageProcessor ip, Roi roi) {
		if (ip != null) {
			ImagePlus imp = new ImagePlus(title, ip.duplicate());
			imp.show();
			if (roi != null)
				imp.setRoi((Roi) roi.clone());
		}
	}

	public static void show(String title, ImageProcessor ip, Overlay overlay) {
		if (ip != null) {
			ImagePlus imp = new ImagePlus(title, ip.duplicate());
			imp.show();
			if (overlay != null)
				imp.setOverlay(overlay);
		}
	}

	public Image getImage() {
		ImageProcessor ip = getProcessor();
		// The title of the temporary ImagePlus is never shown; it is only needed to build the AWT
		// image.
		return ip != null ? new ImagePlus("t", ip).getImage() : null;
	}

	public Image getImage(int height) {
		ImageProcessor ip = getProcessor();
		if (ip != null) {
			int wo = ip.getWidth(), ho = ip.getHeight();
			// The width keeps the aspect ratio through integer division: a 200 x 100 image asked
			// for height 50 gives width 200*50/100 = 100.
			int width = wo * height / ho;
			// A target width that rounds to 0, or a non-positive height, yields null instead of a
			// resize.
			if (width > 0 && height > 0) {
				ip = ip.resize(width, height);
				return new ImagePlus("t", ip).getImage();
			}
		}
		return null;
	}

	public boolean isDarkBackground() {
		return isDarkBackground(getProcessor(), getImageStatistics());
	}

	public static boolean isDarkBackground(ImageProcessor ip) {
		return isDarkBackground(ip, ip != null ? ImStatistics.getStatistics(ip) : null);
	}

	public static boolean isDarkBackground(ImageProcessor ip, Statistics statistics) {
		if (ip == null || statistics == null)
			return false;
		// Images larger than 20 pixels on both sides are measured without a 10-pixel border: for
		// 100 x 80 the ROI is (10, 10, 80, 60).
		if (ip.getWidth() > 20 && ip.getHeight() > 20) {
			int pad = 10;
			ip.setRoi(pad, pad, ip.getWidth() - 2 * pad, ip.getHeight() - 2 * pad);
		}
		double threshold = ip.getAutoThreshold();
		// On a float image that threshold is a bin of the 256-bin histogram over [min, max].
		if (ip instanceof FloatProcessor)
			threshold = ip.getStats().histMin + threshold * ip.getStats().binSize;
		// The ROI is cleared afterwards, so any ROI the caller had set on ip is also removed.
		ip.setRoi((Roi) null);
		// Dark means the auto threshold lies above the mode or above the mean, so most pixels fall
		// on the low side of it.
		return threshold > statistics.dmode || threshold > statistics.mean;
	}

	public boolean isDarkBackground(Property prop) {
		return isDarkBackground(getProcessor(), prop);
	}

	public static boolean isDarkBackground(ImageProcessor ip, Property prop) {
		// The property value is one of the three background codes and defaults to AUTO_BACKGROUND
		// when it is absent.
		return isDarkBackground(ip, prop.getI("BACKGROUND", ImProcessor.AUTO_BACKGROUND));
	}

	public static boolean isDarkBackground(ImageProcessor ip, int background) {
		// Only AUTO measures the image; any code other than AUTO and DARK is taken as a light
		// background.
		return background == ImProcessor.AUTO_BACKGROUND ? isDarkBackground(ip) : background == ImProcessor.DARK_BACKGROUND;
	}

	public ImProcessor getAutoThresholdedMask() {
		// The zero method index selects the first name of getThresholdMethods, and radius 0 lets a
		// local method fall back to its default radius later on.
		return getAutoThresholdedMask(0, 0, isDarkBackground());
	}

	public ImProcessor getAutoThresholdedMask(boolean inverse) {
		return getAutoThresholdedMask(0, 0, inverse);
	}

	public ImProcessor getAutoThresholdedMask(int methodIndex, int radius) {
		return getAutoThresholdedMask(methodIndex, radius, isDarkBackground());
	}

	public ImProcessor getAutoThresholdedMask(int methodIndex, int radius, String morphologicalTreatment) {
		return getAutoThresholdedMask(methodIndex, radius, isDarkBackground(), morphologicalTreatment);
	}

	public ImProcessor getAutoThresholdedMask(int methodIndex, int radius, boolean isDarkBackground) {
		return getAutoThresholdedMask(methodIndex, radius, isDarkBackground, "");
	}

	public ImProcessor getAutoThresholdedMask(int methodIndex, int radius, boolean isDarkBackground, String morphologicalTreatment) {
		return getAutoThresholdedMask(getProcessor(), methodIndex, radius, isDarkBackground, morphologicalTreatment);
	}

	public void setAutoThresholdedMask(int methodIndex, int radius, boolean isDarkBackground, String morphologicalTreatment) {
		// The wrapped image is replaced by its own binary mask; setProcessor also resets the
		// titles and the stamp.
		setProcessor(getThresholdedMask(getProcessor(), methodIndex, radius, isDarkBackground, morphologicalTreatment));
	}

	public static ImProcessor getAutoThresholdedMask(ImageProcessor ip, int methodIndex, int radius, boolean isDarkBackground,
			String morphologicalTreatment) {
		return new ImProcessor(getThresholdedMask(ip, methodIndex, radius, isDarkBackground, morphologicalTreatment));
	}

	public static ImageProcessor getThresholdedMask(ImageProcessor ip, int methodIndex, int radius, boolean isDarkBackground,
			String morphologicalTreatment) {
		String[] thresholdingMethods = getThresholdMethods();
		// An index outside the list falls back to the first method, not to an error.
		String method = methodIndex >= 0 && methodIndex < thresholdingMethods.length ? thresholdingMethods[methodIndex] : thresholdingMethods[0];
		return getThresholdedMask(ip, method, radius, isDarkBackground, morphologicalTreatment);
	}

	public static ImageProcessor getThresholdedMask(ImageProcessor ip, String method, int radius, boolean isDarkBackground,
			String morphologicalTreatment) {
		ThresholdParameter tp = new ThresholdParameter(method, radius, isDarkBackground, morphologicalTreatment);
		return getThresholdedMask(ip, tp);
	}

	public static ImageProcessor getThresholdedMask(ImageProcessor ip, ThresholdParameter tp) {
		return getThresholdedMask(ip, tp, true);
	}

	public static ImageProcessor getThresholdedMask(ImageProcessor source, ThresholdParameter tp, boolean doMorpho) {
		// Float input becomes scaled 16-bit and all other types are duplicated, so the steps below
		// never modify source.
		ImageProcessor ip = source instanceof FloatProcessor ? source.convertToShort(true) : source.duplicate();
		if (doMorpho && tp.isTreatmentActive())
			ip = applyTreatment(ip, tp.treatment);
		String method = tp.method;
		// A binary byte image skips thresholding and is returned as it is, after any treatment.
		if (!(ip instanceof ByteProcessor && ((ByteProcessor) ip).isBinary())) {
			if (tp.autoLocal)
				return getLocalAutoThresholdedMask(ip, tp.method, tp.localRadius, tp.darkBackground, tp.localParameter1, tp.localParameter2);
			else if (method.startsWith("Local")) {
				// Another "Local X" name subtracts a blurred local mean first, using radius 40
				// when none is given, and then applies the global method X.
				method = method.replace("Local ", "");
				ip = removeLocalBackground(ip, tp.localRadius <= 0 ? 40 : tp.localRadius, tp.darkBackground);
			}
			// A histogram supplied in the parameters takes the place of the image's own histogram.
			int th = tp.histogram != null ? getThreshold(tp.histogram, method, tp.outliersFactor, tp.darkBackground)
					: getThreshold(ip, method, tp.outliersFactor, tp.darkBackground);
			// The offset shifts the computed level; conversion to 8-bit without scaling keeps the
			// 0 and 255 values.
			ip.threshold(th + tp.offset);
			ip = ip.convertToByte(false);
			// On a light background the objects were below the level, so they are inverted to
			// become 255.
			if (!tp.darkBackground)
				ip.invert();
			// Inverting only the LUT changes the display and keeps objects at pixel value 255.
			ip.invertLut();
			// A radius-1 median removes isolated pixels and one-pixel spurs from the mask.
			new RankFilters().rank(ip, 1, RankFilters.MEDIAN);
		}
		return ip;
	}

	public static int getThreshold(ImageProcessor ip, String method, boolean isDarkBg) {
		// The outliers factor defaults to 2.
		return getThreshold(ip, method, 2, isDarkBg);
	}

	public static int getThreshold(ImageProcessor ip, String method, double outliersFactor, boolean isDarkBg) {
		int[] hist = ip instanceof FloatProcessor ? ip.convertToShort(true).getHistogram() : ip.getHistogram();
		return getThreshold(hist, method, outliersFactor, isDarkBg);
	}

	public static int getThreshold(int[] hist, String method, boolean isDarkBg) {
		return getThreshold(hist, method, 2, isDarkBg);
	}

	public static int getThreshold(int[] hist, String method, double outliersFactor, boolean isDarkBg) {
		// A zero or negative factor is replaced by the default of 2.
		outliersFactor = outliersFactor <= 0 ? 2 : outliersFactor;
		hist = Geometry.removeOutliers(hist, outliersFactor, isDarkBg);
		int min = Geometry.getHistoMinIndex(hist);
		int max = Geometry.getHistoMaxIndex(hist);
		// The histogram is cut to its occupied range [min, max) and rebinned to 256 bins, which is
		// the size AutoThresholder expects.
		hist = Geometry.getHisto(Arrays.copyOfRange(hist, min, max), 256);
		// Enum valueOf throws IllegalArgumentException for names such as "Manual" or "ROI Manager"
		// that are not AutoThresholder methods.
		int threshold = new AutoThresholder().getThreshold(AutoThresholder.Method.valueOf(method), hist);
		// The bin maps linearly back to the original scale: with min 1000, max 3000 and bin 128,
		// 1000 + 128/255*2000 truncates to 2003.
		threshold = (int) (min + threshold / 255.0 * (max - min));
		return threshold;
	}

	public static String[] getThresholdMethods() {
		// The order is the AutoThresholder methods, then "Local Default", the five AUTO_LOCAL
		// names, "ROI Manager" and "Manual"; index-based callers depend on this order.
		ArrayList<String> methods = new ArrayList<String>(Arrays.asList(AutoThresholder.getMethods()));
		methods.add("Local Default");
		methods.addAll(Arrays.asList(ImProcessor.AUTO_LOCAL));
		methods.add("ROI Manager");
		methods.add("Manual");
		return methods.toArray(new String[0]);
	}

	public static int getNotLocalThresholdMethod(int methodIdx) {
		String[] thresholdingMethods = getThresholdMethods();
		// A "Local X" entry maps to the index of plain X, for example "Local Default" to
		// "Default"; methodIdx must be inside the list.
		if (thresholdingMethods[methodIdx].contains("Local ")) {
			String method = thresholdingMethods[methodIdx].replace("Local ", "");
			for (int i = 0; i < thresholdingMethods.length; i++)
				if (thresholdingMethods[i].equals(method))
					return i;
			// Local names with no plain counterpart map to index 0.
			return 0;
		} else
			return methodIdx;
	}

	public static String getDefaultMethod(String method) {
		String[] thresholdingMethods = AutoThresholder.getMethods();
		// "Local Otsu" yields "Otsu", while names that are not AutoThresholder methods, such as
		// "Manual", yield "Default".
		method = method.contains("Local ") ? method.replace("Local ", "") : method;
		for (String m : thresholdingMethods)
			if (m.equals(method))
				return method;
		return "Default";
	}

	/**
	 * Thresholds each pixel of an image against statistics of its
	 * neighbourhood within the given radius.
	 */
	public static ImageProcessor getLocalAutoThresholdedMask(ImageProcessor ip, String method, int radius, boolean isDarkBg, double param1,
			double param2) {
		RankFilters rf = new RankFilters();
		// Worked in float, any pixel type; a light background is negated so objects are bright.
		ip = ip.duplicate().convertToFloat();
		// The mask starts all zero, so a method name that matches no branch returns an empty mask.
		if (!isDarkBg)
			ip.multiply(-1);
		float[] pixels = (float[]) ip.getPixels();
		float[] filtered1, filtered2;
		byte[] mask = new byte[pixels.length];
		// MidGrey: a pixel is foreground when it exceeds the midpoint of its local min and max
		// minus param1.
		if ("Local MidGrey".equals(method)) {
			ImageProcessor ipMin = ip.duplicate(), ipMax = ip.duplicate();
			rf.rank(ipMin, radius, RankFilters.MIN);
			rf.rank(ipMax, radius, RankFilters.MAX);
			filtered1 = (float[]) ipMin.getPixels();
			filtered2 = (float[]) ipMax.getPixels();
			for (int i = 0; i < mask.length; i++)
				mask[i] = (byte) (pixels[i] > (filtered1[i] + filtered2[i]) / 2 - param1 ? 255 : 0);
		} else if ("Local Bernsen".equals(method)) {
			// The global min and max are read once from the float copy before the rank filters
			// run, and are used only for low-contrast neighbourhoods.
			double max = ip.getMax(), min = ip.getMin();
			ImageProcessor ipMin = ip.duplicate(), ipMax = ip.duplicate();
			rf.rank(ipMin, radius, RankFilters.MIN);
			rf.rank(ipMax, radius, RankFilters.MAX);
			filtered1 = (float[]) ipMax.getPixels();
			filtered2 = (float[]) ipMin.getPixels();
			for (int i = 0; i < mask.length; i++)
				if (filtered1[i] - filtered2[i] < param1)
					mask[i] = (byte) ((filtered1[i] + filtered2[i]) / 2 >= (max + min) / 2 ? 255 : 0);
				else
					mask[i] = (byte) (pixels[i] >= (filtered1[i] + filtered2[i]) / 2 ? 255 : 0);

		} else if ("Local Mean".equals(method)) {
			ImageProcessor ipMean = ip.duplicate();
			rf.rank(ipMean, radius, RankFilters.MEAN);
			filtered1 = (float[]) ipMean.getPixels();
			for (int i = 0; i < mask.length; i++)
				mask[i] = (byte) (pixels[i] > filtered1[i] - param1 ? 255 : 0);
		} else if ("Local Median".equals(method)) {
			ImageProcessor ipMedian = ip.duplicate();
			rf.rank(ipMedian, radius, RankFilters.MEDIAN);
			filtered1 = (float[]) ipMedian.getPixels();
			for (int i = 0; i < mask.length; i++)
				mask[i] = (byte) (pixels[i] > filtered1[i] - param1 ? 255 : 0);

		} else if ("Local Niblack".equals(method)) {
			ImageProcessor ipVariance = ip.duplicate();
			rf.rank(ipVariance, radius, RankFilters.VARIANCE);
			float[] filteredVariance = (float[]) ipVariance.getPixels();
			ImageProcessor ipMean = ip.duplicate();
			rf.rank(ipMean, radius, RankFilters.MEAN);
			float[] filteredMean = (float[]) ipMean.getPixels();
			for (int i = 0; i < mask.length; i++)
				mask[i] = (byte) (pixels[i] > filteredMean[i] + param1 * filteredVariance[i] - param2 ? 255 : 0);
		}
		int width = ip.getWidth(), height = ip.getHeight();
		return new ByteProcessor(width, height, mask);
	}

	/**
	 * Local mid-grey thresholding restricted to the dilated mask of a global
	 * auto threshold.
	 */
	public static ImageProcessor getLocalAutoThresholdedMask2(ImageProcessor ip, int methodIndex, int radius, boolean isDarkBg) {
		// The method index counts only AutoThresholder methods, unlike the list from
		// getThresholdMethods; an out-of-range index uses the first one.
		String[] methods = AutoThresholder.getMethods();
		String method = methodIndex >= 0 && methodIndex < methods.length ? methods[methodIndex] : methods[0];
		int width = ip.getWidth(), height = ip.getHeight();
		ImageProcessor ipMin = ip.duplicate(), ipMax = ip.duplicate();
		ImageProcessor objectMask = ip.duplicate();
		objectMask.setAutoThreshold(AutoThresholder.Method.valueOf(method), false);
		// Thresholding at the auto threshold's upper bound gives a global object mask for the
		// first step.
		objectMask.threshold((int) objectMask.getMaxThreshold());
		objectMask = objectMask.convertToByte(false);
		// On a light background the inversion makes the objects 255.
		if (!isDarkBg)
			objectMask.invert();
		RankFilters rf = new RankFilters();
		rf.rank(ipMin, radius, RankFilters.MIN);
		rf.rank(ipMax, radius, RankFilters.MAX);
		GaussianBlur blur = new GaussianBlur();
		// The Gaussian sigma is radius/2 in integer division, so a radius of 1 gives sigma 0.
		blur.blurGaussian(ipMin, radius / 2, radius / 2, 0.01);
		blur.blurGaussian(ipMax, radius / 2, radius / 2, 0.01);
		// The object mask grows by 1.5 times the radius, for example 15 pixels for radius 10, so
		// the local test can reach object edges.
		ImProcessor.dilate(objectMask, (int) (1.5 * radius));
		double contrast = 0.5;
		// The pixel arrays are cast to short[], so ip must be a ShortProcessor.
		short[] pixels = (short[]) ip.getPixels();
		short[] filteredMin = (short[]) ipMin.getPixels();
		short[] filteredMax = (short[]) ipMax.getPixels();
		byte[] mask = new byte[pixels.length];
		// contrast 0.5 times the sum of the local min and max is their midpoint; pixels below it
		// become 255.
		for (int i = 0; i < mask.length; i++)
			mask[i] = (byte) (pixels[i] < (filteredMin[i] + filteredMax[i]) * contrast ? 255 : 0);
		ByteProcessor bpMask = new ByteProcessor(width, height, mask);
		// The local result is kept only inside the dilated global mask.
		objectMask = applyMask(objectMask, bpMask);
		objectMask.invertLut();
		// Background not connected to the border is filled, so holes inside objects become 255.
		fillHoles(objectMask, 255, 0);
		return objectMask;
	}

	public static ImageProcessor removeLocalBackground(ImageProcessor ip, int radius, boolean isDarkBg) {
		// The mean-filtered then blurred copy serves as the background estimate, and the
		// subtraction writes into one of the two copies.
		ImageProcessor result = ip.duplicate();
		ImageProcessor ipMean = result.duplicate();
		RankFilters rf = new RankFilters();
		rf.rank(ipMean, radius, RankFilters.MEAN);
		GaussianBlur blur = new GaussianBlur();
		blur.blurGaussian(ipMean, radius / 2, radius / 2, 0.01);
		// On a dark background the image minus the background is kept; on a light one the
		// background minus the image, then inverted.
		ImageProcessor ipMinuend = isDarkBg ? result : ipMean;
		ImageProcessor ipSubtrahend = isDarkBg ? ipMean : result;
		Blitter blitter = getBlitter(ipMinuend);
		if (blitter != null) {
			blitter.copyBits(ipSubtrahend, 0, 0, Blitter.SUBTRACT);
			if (!isDarkBg)
				ipMinuend.invert();
			result = ipMinuend;
		}
		return result;
	}

	public static Blitter getBlitter(ImageProcessor ip) {
		// Short, byte, float and RGB processors get their matching blitter; any other type gives
		// null.
		if (ip instanceof ShortProcessor)
			return new ShortBlitter((ShortProcessor) ip);
		if (ip instanceof ByteProcessor)
			return new ByteBlitter((ByteProcessor) ip);
		if (ip instanceof FloatProcessor)
			return new FloatBlitter((FloatProcessor) ip);
		if (ip instanceof ColorProcessor)
			return new ColorBlitter((ColorProcessor) ip);
		return null;
	}

	public static ImageProcessor applyTreatment(ImageProcessor ip, String treatment) {
		return applyTreatment(ip, null, treatment);
	}

	public static ImageProcessor applyTreatment(ImageProcessor ip, Roi roi, String treatment) {
		// An empty treatment string returns the same processor object without copying it.
		if (treatment.length() > 0) {
			// The treatment runs on a duplicate inside a temporary ImagePlus, so the ROI can limit
			// it and the input stays unchanged.
			ImagePlus imp = new ImagePlus("temp", ip.duplicate());
			if (roi != null)
				imp.setRoi((Roi) roi.clone());
			ImPlus.applyTreatment(imp, treatment);
			ip = imp.getProcessor();
			imp.flush();
		}
		return ip;
	}

	public static void dilate(ImageProcessor ip, int radius) {
		// A max rank filter grows bright regions, and the min filter in erode shrinks them, both
		// in place.
		new RankFilters().rank(ip, radius, RankFilters.MAX);
	}

	public static void erode(ImageProcessor ip, int radius) {
		new RankFilters().rank(ip, radius, RankFilters.MIN);
	}

	public static void dilate(ImageProcessor ip, ImageProcessor ipMask, int iterations) {
		RankFilters rf = new RankFilters();
		// Each pass grows by one pixel and is then ANDed with ipMask, so n iterations grow at most
		// n pixels and never leave the mask.
		for (int i = 0; i < iterations; i++) {
			rf.rank(ip, 1, RankFilters.MAX);
			ip.copyBits(ipMask, 0, 0, Blitter.AND);
		}
	}

	public static ImageProcessor applyVoronoi(ImageProcessor ipMask, ImageProcessor ipMask2) {
		ImageProcessor mask = ipMask.duplicate();
		ImageProcessor voronoi = ImProcessor.getVoronoi(ipMask2);
		// A uniform Voronoi image has no separators; the mask is then only closed with a dilate
		// followed by an erode.
		if (voronoi.getMin() != voronoi.getMax())
			mask.copyBits(removeNonCrossingSeparator(ipMask, voronoi), 0, 0, Blitter.AND);
		else {
			mask.dilate();
			mask.erode();
		}
		return mask;
	}

	public static ByteProcessor removeNonCrossingSeparator(ImageProcessor ipMask, ImageProcessor voronoi) {
		int width = ipMask.getWidth(), height = ipMask.getHeight();
		ByteProcessor result = new ByteProcessor(width, height);
		// Labels: 255 is a separator inside the mask, 0 is a non-separator pixel inside the mask,
		// and 125 is outside the mask.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				if (ipMask.get(x, y) > 0)
					result.set(x, y, voronoi.get(x, y) > 0 ? 255 : 0);
				else
					result.set(x, y, 125);

		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				if (result.getPixel(x, y) == 255) {
					// A separator pixel with one separator neighbour and no outside neighbour ends
					// in the middle of an object, so its branch is erased back to a junction.
					int count = Bone.countPixelAround(result, x, y, 255);
					if (count == 1 && Bone.countPixelAround(result, x, y, 125) == 0) {
						eraseTip(result, x, y);
					} else if (count == 0) {
						// An isolated separator pixel with no separator neighbours is cleared.
						result.set(x, y, 0);
					}
				}
		// Threshold 254 keeps only 255 as foreground; the 125 and 0 labels both become 0.
		result.threshold(254);
		result.invertLut();
		return result;
	}

	public static boolean eraseTip(ByteProcessor ip, int x, int y) {
		Polygon p = null;
		// The walk clears the current pixel and steps to its single remaining separator neighbour
		// until there are none or several.
		do {
			ip.set(x, y, 0);
			p = Bone.getPolygonAround(ip, x, y, 255);
			// The walk ends here with true, either at a junction (two or more neighbours) or at a
			// dead end (none).
			if (p.npoints != 1)
				return true;
			x = p.xpoints[0];
			y = p.ypoints[0];
		} while (p.npoints == 1);
		return false;
	}

	public static boolean isInside(ImageProcessor ip, int x, int y) {
		// Same test as the tip rule in removeNonCrossingSeparator: exactly one 255 neighbour and
		// no 125 neighbour among the eight around (x, y).
		int count255 = 0, count125 = 0;
		for (int i = -1; i <= 1; i++)
			for (int j = -1; j <= 1; j++)
				if (x + i != x || y + j != y) {
					int pixel = ip.getPixel(x + i, y + j);
					if (pixel == 255)
						count255++;
					if (pixel == 125)
						count125++;
				}
		return count255 == 1 && count125 == 0;
	}

	public static ImageProcessor applyMask(ImageProcessor ip, ImageProcessor ipMask) {
		// The result takes the mask's type and size, and the AND works on raw pixel values.
		ImageProcessor result = ipMask.duplicate();
		result.copyBits(ip, 0, 0, Blitter.AND);
		return result;
	}

	public static ImageProcessor dilateAndMask(ImageProcessor ip, ImageProcessor ipMask) {
		// The mask grows by one pixel before it is applied, so pixels of ip just outside it
		// survive.
		ImageProcessor dilate = ipMask.duplicate();
		dilate.dilate();
		return applyMask(ip, dilate);
	}

	public static ImageProcessor getVoronoi(ImageProcessor ip) {
		ImageProcessor voronoi = Voronoi.getSegmentation(ip.duplicate());
		// Both the values and the LUT are inverted, so the displayed image looks the same while
		// the stored values flip.
		voronoi.invert();
		voronoi.invertLut();
		return voronoi;
	}

	@Override
	public String toString() {
		return this.stamp;
	}

	public ImageProcessor getImageProfile(Roi roi, int linewidth) {
		ImageProcessor ip = getProcessor();
		return ip != null ? getImageProfile(ip, roi, linewidth) : null;
	}

	public static ImageProcessor getImageProfile(ImageProcessor ip, Roi roi, int linewidth) {
		return getImageProfile(ip, roi, linewidth, null);
	}

	public static ImageProcessor getImageProfile(ImageProcessor ip, Roi roi, int linewidth, DoublePolygon plist) {
		ImageProcessor resultProcessor = null;
		if (roi != null && ip != null) {
			ImageProcessor imageProcessor = ip.duplicate();
			LUT lut = imageProcessor.getLut();
			ImageProcessor subImageProcessor = null;
			// Polyline ROIs are straightened into a strip linewidth pixels wide; all other ROI
			// types are cropped to their bounds.
			if (roi.getType() == Roi.POLYLINE) {
				subImageProcessor = straightenLine(new DoublePolygon(roi), imageProcessor, linewidth, plist);
			} else {
				imageProcessor.setRoi(roi);
				subImageProcessor = imageProcessor.crop();
			}

			if (subImageProcessor != null) {
				TypeConverter tc = new TypeConverter(subImageProcessor, false);
				// The result returns to the source's short, byte or RGB type through TypeConverter
				// without scaling.
				if (ip instanceof ShortProcessor)
					resultProcessor = tc.convertToShort();
				else if (ip instanceof ByteProcessor)
					resultProcessor = tc.convertToByte();
				else if (ip instanceof ColorProcessor)
					resultProcessor = tc.convertToRGB();
			} else
				resultProcessor = getNewProcessor(ip, 1, linewidth);
			if (resultProcessor != null) {
				// The source LUT is kept, and the strip's mask marks which samples fell inside
				// plist.
				resultProcessor.setLut(lut);
				resultProcessor.setMask(subImageProcessor != null ? subImageProcessor.getMask() : null);
			}
		}
		return resultProcessor;
	}

	public static ImageProcessor getImageProfil(double[] profil, int depth, int linewidth) {
		ImageProcessor imageProfil = new FloatProcessor(profil.length, linewidth);
		// Every row repeats the profile, giving a band linewidth rows high; NaN entries stay 0.
		for (int x = 0; x < profil.length; x++)
			for (int y = 0; y < linewidth; y++)
				if (!Double.isNaN(profil[x]))
					imageProfil.putPixelValue(x, y, profil[x]);
		// A profile whose length differs from depth is stretched bilinearly, for example 50
		// samples to 100 columns.
		if (profil.length != depth) {
			imageProfil.setInterpolationMethod(ImageProcessor.BILINEAR);
			return imageProfil.resize(depth, linewidth);
		}
		return imageProfil;
	}

	public static double[] getProfil(Roi roi, ImageProcessor ip) {
		return getProfil(roi, ip, 1);
	}

	public static double[] getProfil(Roi roi, ImageProcessor ip, double linewidth) {
		// The processor is wrapped in a temporary ImagePlus only because ProfilePlot reads from an
		// ImagePlus.
		ImagePlus imp = new ImagePlus("", ip);
		double[] profil = getProfil(roi, imp, linewidth);
		imp.flush();
		return profil;
	}

	public static double[] getProfil(Roi roi, ImagePlus imp) {
		return getProfil(roi, imp, 1);
	}

	public static double[] getProfil(Roi roi, ImagePlus imp, double linewidth) {
		if (roi instanceof PolygonRoi) {
			// Working on a clone keeps the caller's ROI free of the spline fit and the stroke
			// width.
			PolygonRoi plist = (PolygonRoi) roi.clone();
			// An existing spline is kept when its length per coordinate is within 0.5 of 1, for
			// example length 100 over 80 points (|1 - 1.25| = 0.25); otherwise a spline is fitted
			// for straightening.
			if (!plist.isSplineFit() || !(Math.abs(1 - plist.getLength() / plist.getNCoordinates()) < 0.5))
				plist.fitSplineForStraightening();
			if (plist.getNCoordinates() >= 2) {
				plist.setStrokeWidth(linewidth);
				imp.setRoi(plist);
				double[] profil = new ProfilePlot(imp, false).getProfile();
				// The ROI is removed again so imp is left as it was; non-polygon ROIs and fits
				// with fewer than two points give an empty array.
				imp.deleteRoi();
				return profil;
			}
		}
		return new double[0];
	}

	public static Roi getRoiOffset(Roi roi, int offset) {
		Roi roiCopy = (Roi) roi.clone();
		if (roi.getType() == Roi.POLYLINE && offset != 0) {
			DoublePolygon dPolygon = new DoublePolygon(roi);
			// Only polylines with a non-zero offset are extended; other ROIs are returned as a
			// plain clone.
			dPolygon.extend(offset);
			roiCopy = dPolygon.getRoi();
		}
		// Position 0 detaches the ROI from any particular slice.
		roiCopy.setPosition(0);
		return roiCopy;
	}

	public static ImageProcessor straightenLine(DoublePolygon p, ImageProcessor ip, int lineWidth) {
		return straightenLine(p, ip, lineWidth, null);
	}

	public static ImageProcessor straightenLine(DoublePolygon p, ImageProcessor ip, int lineWidth, DoublePolygon pMask) {
		// Each polygon point becomes one output column, so the strip is npoints wide and lineWidth
		// rows high.
		int length = p.npoints;
		if (length < 2)
			return null;
		int width = ip.getWidth(), height = ip.getHeight();
		ImageProcessor ipMask = new ByteProcessor(width, height);
		// The position mask is 255 only inside pMask when one is given, otherwise 255 everywhere.
		if (pMask != null) {
			ipMask.setValue(255);
			ipMask.fill(pMask.getRoi());
		} else
			ipMask.set(255);
		ImageProcessor ip2 = new FloatProcessor(length, lineWidth);
		ImageProcessor ipMask2 = new ByteProcessor(length, lineWidth);
		double x2 = p.xpoints[0], y2 = p.ypoints[0];
		double x1, y1;
		double dx, dy, segmentLength;
		// A virtual point one step before the first vertex is made so the first segment has a
		// direction.
		x2 -= p.xpoints[1] - p.xpoints[0];
		y2 -= p.ypoints[1] - p.ypoints[0];
		if (lineWidth == 1)
			ip2.putPixelValue(0, 0, getInterpolatedPixel(x2, y2, ip, width, height));
		for (int i = 0; i < length; i++) {
			x1 = x2;
			y1 = y2;
			x2 = p.xpoints[i];
			y2 = p.ypoints[i];
			if (lineWidth == 1)
				ip2.putPixelValue(i, 0, getInterpolatedPixel(x2, y2, ip, width, height));
			else {
				dx = x2 - x1;
				// dy is taken as y1 - y2 so that (dy, dx) is perpendicular to the segment
				// direction.
				dy = y1 - y2;
				// Repeated consecutive points give a segment length of zero, so the across-line
				// offsets become NaN.
				segmentLength = (float) Math.sqrt(dx * dx + dy * dy);
				dx /= segmentLength;
				dy /= segmentLength;
				// Sampling starts half a line width to one side; for a left-to-right segment dx =
				// 1 and dy = 0, so the column runs downward in y, centred on the point.
				double xstart = x2 - dy * lineWidth / 2;
				double ystart = y2 - dx * lineWidth / 2;
				int row = 0;
				int w = lineWidth;
				do {
					int x = (int) Math.floor(xstart);
					int y = (int) Math.floor(ystart);
					// The mask value comes from the floor pixel, while the image value is
					// interpolated at the exact position.
					int maskValue = ipMask.getPixel(x, y);
					double value = getInterpolatedPixel(xstart, ystart, ip, width, height);
					ip2.putPixelValue(i, row, value);
					ipMask2.putPixelValue(i, row, maskValue);
					row++;
					xstart += dy;
					ystart += dx;
				} while (--w > 0);
			}
		}
		ip2.setMask(ipMask2);
		return ip2;
	}

	public static double[] getLine(ImageProcessor ip, double x1, double y1, double x2, double y2, boolean doInterpolationPixel) {
		double dx = x2 - x1, dy = y2 - y1;
		int width = ip.getWidth(), height = ip.getHeight();
		// The sample count is about one per pixel of length, and the step is the segment divided
		// by it.
		int n = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
		dx /= n;
		dy /= n;
		// One more sample takes in the end point, except for a full-height vertical or full-width
		// horizontal line; (0,0) to (10,0) in a 100-wide image gives 11 samples.
		if (dx != 0.0 || n != height) {
			if (dy != 0.0 || n != width)
				n++;
		}
		double[] linePixels = new double[n];
		double x = x1, y = y1;
		int ix, iy;

		ImageProcessor maskip = ip.getMask();
		if (doInterpolationPixel) {
			if (maskip != null) {
				for (int i = 0; i < n; i++) {
					// The mask is read at the nearest pixel; samples outside the mask become NaN.
					ix = (int) (x + 0.5);
					iy = (int) (y + 0.5);
					linePixels[i] = maskip.getPixelValue(ix, iy) > 0 ? getInterpolatedPixel(x, y, ip, width, height) : Double.NaN;
					x += dx;
					y += dy;
				}
			} else {
				for (int i = 0; i < n; i++) {
					linePixels[i] = getInterpolatedPixel(x, y, ip, width, height);
					x += dx;
					y += dy;
				}
			}
		} else {
			if (maskip != null) {
				for (int i = 0; i < n; i++) {
					ix = (int) (x + 0.5);
					iy = (int) (y + 0.5);
					linePixels[i] = maskip.getPixelValue(ix, iy) > 0 ? ip.getPixelValue((int) (x + 0.5), (int) (y + 0.5)) : Double.NaN;
					x += dx;
					y += dy;
				}
			} else {
				for (int i = 0; i < n; i++) {
					linePixels[i] = ip.getPixelValue((int) (x + 0.5), (int) (y + 0.5));
					x += dx;
					y += dy;
				}
			}
		}
		return linePixels;
	}

	public boolean isBinary() {
		// Only a byte processor holding binary values counts; an image without a processor is not
		// binary.
		return getProcessor() instanceof ByteProcessor && ((ByteProcessor) getProcessor()).isBinary();
	}

	public static boolean isBinary(ImageProcessor ip) {
		return ip instanceof ByteProcessor && ((ByteProcessor) ip).isBinary();
	}

	public void setTitle(String shortTitle) {
		// The short title is what getTitle returns; the longer metadata text is kept apart in
		// setMetaData.
		this.shortTitle = shortTitle;
	}

	public String getTitle() {
		return this.shortTitle;
	}

	public void setMetaData(String longTitle) {
		this.longTitle = longTitle;
	}

	public String getMetaData() {
		return this.longTitle;
	}

	public Roi[] getRois() {
		return getRois(1);
	}

	public Roi[] getRois(double zoom) {
		// Contours of the image's objects come back scaled by zoom.
		return ListOfRoi.scale(ListOfRoi.getContourRoi(getProcessor()), zoom);
	}

	public Roi[] getRoisFromMask() {
		return getRoisFromMask(1);
	}

	public Roi[] getRoisFromMask(double zoom) {
		ImageProcessor ip = getProcessor();
		// The contours are taken from the processor's mask, and an image without a processor gives
		// an empty array.
		return ListOfRoi.scale(ip != null ? ListOfRoi.getContourRoi(ip.getMask()) : new ContourRoi[0], zoom);
	}

	public static ImageProcessor getNewProcessor(ImageProcessor ipModel, int width, int height) {
		// Types other than byte and float, including RGB, get a ShortProcessor.
		if (ipModel instanceof ByteProcessor)
			return new ByteProcessor(width, height);
		else if (ipModel instanceof FloatProcessor)
			return new FloatProcessor(width, height);
		else
			return new ShortProcessor(width, height);
	}

	public static ImageProcessor crop(ImageProcessor ip, int mode, int height0, int height) {
		// Mode 0 or below, or a non-positive height0, returns the input object unchanged.
		if (mode <= 0)
			return ip;
		int h = ip.getHeight();
		int w = ip.getWidth();
		LUT lut = ip.getLut();
		int heightCropped = Math.min(height0, h);
		if (heightCropped > 0) {
			// Mode 1 keeps heightCropped rows; the statistic modes output `height` rows per
			// column.
			int heightPost = mode == 1 ? heightCropped : height;
			ImageProcessor ipResult = getNewProcessor(ip, w, heightPost);
			double[] pixelRow = new double[h];
			double[] pixelProfile = new double[heightPost];
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					pixelRow[y] = ip.getPixelValue(x, y);
					// Zero pixels become NaN before the column statistic is taken.
					pixelRow[y] = pixelRow[y] == 0 ? Double.NaN : pixelRow[y];
				}
				switch (mode) {
				case 1:
					// The band is centred: with h = 40 and height0 = 10, rows 15 to 24 are kept.
					int start = h / 2 - heightCropped / 2;
					pixelProfile = Arrays.copyOfRange(pixelRow, start, start + heightCropped);
					break;
				case 2:
					Arrays.fill(pixelProfile, Geometry.max(pixelRow));
					break;
				case 3:
					Arrays.fill(pixelProfile, Geometry.min(pixelRow));
					break;
				case 4:
					Arrays.fill(pixelProfile, Geometry.mean(pixelRow));
					break;
				case 5:
					Arrays.fill(pixelProfile, Geometry.median(pixelRow));
					break;
				}
				// A mode above 5 leaves the column profile unfilled, so such columns stay at zero.
				for (int y = 0; y < heightPost; y++)
					ipResult.putPixelValue(x, y, pixelProfile[y]);
			}
			ipResult.setLut(lut);
			return ipResult;
		} else {
			return ip;
		}
	}

	public ImageProcessor crop(ImageProcessor ip, Rectangle bounds, int pad) {
		// The pad is limited at each edge: bounds x = 3, width 20, pad 5 in a 100-wide image give
		// left 3, right 5, so the crop spans x 0 to 27.
		int left = Math.min(bounds.x, pad);
		int top = Math.min(bounds.y, pad);
		int rightMax = ip.getWidth();
		int bottomMax = ip.getHeight();
		int right = Math.min(rightMax - (bounds.x + bounds.width), pad);
		int bottom = Math.min(bottomMax - (bounds.y + bounds.height), pad);
		ip.setRoi(bounds.x - left, bounds.y - top, bounds.width + (left + right), bounds.height + (top + bottom));
		ImageProcessor ipCropped = ip.crop();
		// The ROI is cleared afterwards, so any ROI the caller had set on ip is also removed.
		ip.setRoi((Roi) null);
		return ipCropped;
	}

	/** Fills holes using flood fill. */
	public static void fillHoles(ImageProcessor ip, int fillerColor, int borderColor) {
		int width = ip.getWidth(), height = ip.getHeight();
		int offsetX = 0, offsetY = 0;
		FloodFiller filler = new FloodFiller(ip);
		// 127 marks pixels reached from the border; a pixel already at 127 would be treated the
		// same way, and the later cast requires a byte image.
		ip.setColor(127);
		for (int y = 0; y < height; y++) {
			// The flood starts from every border pixel of borderColor on all four edges, using
			// ImageJ's 4-connected fill.
			if (ip.getPixel(offsetX, y) == borderColor)
				filler.fill(offsetX, y);
			if (ip.getPixel(width - (offsetX + 1), y) == borderColor)
				filler.fill(width - (offsetX + 1), y);
		}
		for (int x = 0; x < width; x++) {
			if (ip.getPixel(x, offsetY) == borderColor)
				filler.fill(x, offsetY);
			if (ip.getPixel(x, height - (offsetY + 1)) == borderColor)
				filler.fill(x, height - (offsetY + 1));
		}
		// Pixels reached from the border get the border color, all others the filler color.
		byte[] pixels = (byte[]) ip.getPixels();
		// The comparison is on signed bytes, so 127 is matched exactly; borderColor and
		// fillerColor are cast to byte when written.
		for (int i = 0, n = width * height; i < n; i++) {
			if (pixels[i] == 127)
				pixels[i] = (byte) borderColor;
			else
				pixels[i] = (byte) fillerColor;
		}
	}

	public static ImageProcessor expand(ImageProcessor ip, int fillStyle) {
		// The result is a 10 x 8 image grown to 12 x 10, with a one-pixel frame of fillStyle
		// around a copy of ip.
		ImageProcessor result = ip.createProcessor(ip.getWidth() + 2, ip.getHeight() + 2);
		result.setColor(fillStyle);
		result.fill();
		result.insert(ip, 1, 1);
		return result;
	}

	public static ImageProcessor shrink(ImageProcessor ip) {
		// The inverse of expand: a one-pixel frame is dropped, so 12 x 10 becomes 10 x 8.
		int width = ip.getWidth() - 2;
		int height = ip.getHeight() - 2;
		ImageProcessor result = ip.createProcessor(width, height);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				result.putPixel(x, y, ip.getPixel(x + 1, y + 1));
		return result;
	}

	public static ImageProcessor getMask(Roi roi) {
		// The clone is moved to the origin so the mask is just the size of the ROI bounds and the
		// caller's ROI keeps its place.
		Roi clone = (Roi) roi.clone();
		Rectangle rectangle = roi.getBounds();
		clone.setLocation(0, 0);
		ByteProcessor mask = new ByteProcessor(rectangle.width, rectangle.height);
		mask.setValue(255);
		mask.fill(clone);
		return mask;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The pixel references are taken right before default serialization, so the written state
		// matches the current processor.
		ipPixel = ip != null ? ip.getPixels() : null;
		ipMaskPixel = ip != null && ip.getMask() != null ? ip.getMask().getPixels() : null;
		// Transient statistics, series and parent are not written, and statistics are recomputed
		// after reading.
		out.defaultWriteObject();
	}

	public static boolean isAutoLocal(String method) {
		// Only exact matches count, so "Local Default" is not auto-local.
		for (String meth : ImProcessor.AUTO_LOCAL)
			if (meth.equals(method))
				return true;
		return false;
	}

	public static int getAutoLocalIndex(String method) {
		int index = 0;
		for (String meth : ImProcessor.AUTO_LOCAL) {
			if (meth.equals(method))
				return index;
			index++;
		}
		// An unknown name returns 0, the same index as "Local MidGrey".
		return 0;
	}

	public static ImageProcessor getProjection(int projection, ImageProcessor[] imageProcessors) {
		int size = imageProcessors.length;
		if (size > 0) {
			// A float copy of the first image sets the output size and receives the results; the
			// inputs are read at its coordinates.
			ImageProcessor ipModel = imageProcessors[0].duplicate().convertToFloat();
			double[] sample = new double[size];
			int width = ipModel.getWidth(), height = ipModel.getHeight();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					for (int i = 0; i < size; i++)
						if (imageProcessors[i] != null)
							sample[i] = imageProcessors[i].getPixelValue(x, y);
					// Each output pixel is Geometry.getStat applied with the projection code to
					// the values of all images at that position.
					ipModel.putPixelValue(x, y, Geometry.getStat(projection, sample));
				}
			}
			return ipModel;
		}
		// An empty array yields null.
		return null;
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof ImProcessor) {
			ImProcessor other = (ImProcessor) o;
			// Comparing with anything that is not an ImProcessor gives -1.
			return new Integer(this.width).compareTo(new Integer(other.width));
		} else
			return -1;
	}

	public static boolean isBackground255(ImageProcessor ip) {
		boolean invertedLut = ip.isInvertedLut();
		// Value 255 is background when an inverted LUT meets the black-background preference, or a
		// normal LUT meets the white-background preference.
		return invertedLut && Prefs.blackBackground || !invertedLut && !Prefs.blackBackground;
	}

	public void resetCount() {
		cTotal = 0;
		cAccepted = 0;
		cRefused = 0;
		cArea = 0;
		cOverlay = null;
	}

	public static final double getInterpolatedPixel(double x, double y, ImageProcessor ip) {
		return getInterpolatedPixel(x, y, ip, ip.getWidth(), ip.getHeight());
	}

	public static final double getInterpolatedPixel(double x, double y, ImageProcessor ip, int width, int height) {
		double lowerXCoordinate, lowerYCoordinate;
		int lowerXIntegerCoordinate, lowerYIntegerCoordinate;
		int upperXIntegerCoordinate, upperYIntegerCoordinate;
		double lowerXWeight, upperXWeight;
		double lowerYWeight, upperYWeight;
		double lowerXlowerY, upperXlowerY;
		double lowerYupperX, upperXupperY;
		double lowerXYWeight, upperXYWeight;
		double lowerXUpperYWeight, upperXUpperYWeight;
		double value;
		// Pixel centres lie at +0.5, so (2.5, 3.5) hits pixel (2, 3) exactly under every method.
		switch (ip.getInterpolationMethod()) {
		case ImageProcessor.BILINEAR:
			lowerXCoordinate = x - 0.5;
			lowerYCoordinate = y - 0.5;
			// The corners are clamped to the image, so samples beyond the edge repeat the edge
			// pixels.
			lowerXIntegerCoordinate = (int) Geometry.confine(Math.floor(lowerXCoordinate), 0, width - 1);
			lowerYIntegerCoordinate = (int) Geometry.confine(Math.floor(lowerYCoordinate), 0, height - 1);
			upperXIntegerCoordinate = (int) Geometry.confine((lowerXIntegerCoordinate + 1), 0, width - 1);
			upperYIntegerCoordinate = (int) Geometry.confine((lowerYIntegerCoordinate + 1), 0, height - 1);
			lowerXlowerY = ip.getf(lowerXIntegerCoordinate, lowerYIntegerCoordinate);
			upperXlowerY = ip.getf(upperXIntegerCoordinate, lowerYIntegerCoordinate);
			lowerYupperX = ip.getf(lowerXIntegerCoordinate, upperYIntegerCoordinate);
			upperXupperY = ip.getf(upperXIntegerCoordinate, upperYIntegerCoordinate);
			// At x = 3.0 the shifted coordinate is 2.5, so pixels 2 and 3 each get weight 0.5.
			lowerXWeight = lowerXCoordinate - lowerXIntegerCoordinate;
			upperXWeight = 1.0 - lowerXWeight;
			lowerYWeight = lowerYCoordinate - lowerYIntegerCoordinate;
			upperYWeight = 1.0 - lowerYWeight;
			lowerXYWeight = upperXWeight * upperYWeight;
			upperXYWeight = lowerXWeight * upperYWeight;
			lowerXUpperYWeight = upperXWeight * lowerYWeight;
			upperXUpperYWeight = lowerXWeight * lowerYWeight;
			value = lowerXlowerY * lowerXYWeight + upperXlowerY * upperXYWeight + lowerYupperX * lowerXUpperYWeight
					+ upperXupperY * upperXUpperYWeight;
			return value;
		case ImageProcessor.BICUBIC:
			// The same half-pixel shift goes into ImageJ's bicubic routine.
			return ip.getBicubicInterpolatedPixel(x - 0.5, y - 0.5, ip);
		default:
			// Nearest-pixel lookup by floor, clamped only at 0.
			return ip.getPixelValue((int) Math.max(Math.floor(x), 0), (int) Math.max(Math.floor(y), 0)); // ImageProcessor.NONE
		}
	}

	public static ImageProcessor resize(ImageProcessor ip, double scale) {
		int width = ip.getWidth(), height = ip.getHeight();
		int widthScaled = (int) Math.round(scale * width);
		int heightScaled = (int) Math.round(scale * height);
		// Output pixel centres map back to input positions: at scale 2, output x 0 samples input x
		// 0.25, and x/scale + 1/(2*scale) with the +0.5 centre rule lines the grids up.
		double origO = 1 / (2 * scale);
		ImageProcessor ipResult = ip.createProcessor(widthScaled, heightScaled);
		if (ipResult instanceof ShortProcessor) {
			// Short output is clamped to [0, 65534.5] so interpolation overshoot cannot wrap
			// around.
			float maxValue = (float) (65535 - 0.5);
			for (int x = 0; x < widthScaled; x++) {
				for (int y = 0; y < heightScaled; y++) {
					float value = (float) ImProcessor.getInterpolatedPixel((x / scale + origO), (y / scale + origO), ip, width, height);
					if (value > maxValue)
						ipResult.setf(x, y, maxValue);
					else if (value < 0)
						ipResult.setf(x, y, 0.0f);
					else
						ipResult.setf(x, y, value);
				}
			}
		} else {
			for (int x = 0; x < widthScaled; x++) {
				for (int y = 0; y < heightScaled; y++) {
					// Other types take the interpolated value through setf without clamping.
					ipResult.setf(x, y, (float) ImProcessor.getInterpolatedPixel((x / scale + origO), (y / scale + origO), ip, width, height));
				}
			}
		}
		return ipResult;
	}

	public static float[][] resize(float[][] ip, int widthScaled, int heightScaled) {
		// The array is indexed [x][y], so its length is the width.
		int width = ip.length;
		int height = ip.length > 0 ? ip[0].length : 0;
		double scaleX = (double) widthScaled / width;
		double scaleY = (double) heightScaled / height;
		double origoX = 1 / (2 * scaleX);
		double origoY = 1 / (2 * scaleY);
		float[][] result = new float[widthScaled][heightScaled];
		for (int x = 0; x < widthScaled; x++) {
			for (int y = 0; y < heightScaled; y++) {
				// Resizing of arrays is always bilinear, using the same centre mapping as
				// resize(ImageProcessor, double).
				result[x][y] = (float) ImProcessor.getInterpolatedPixel(ip, (x / scaleX + origoX), (y / scaleY + origoY), ImageProcessor.BILINEAR);
			}
		}
		return result;
	}

	public static final double getInterpolatedPixel(float[][] ip, double x, double y, int interpolationMethod) {
		double lowerXCoordinate, lowerYCoordinate;
		int lowerXCoordinateInt, lowerYCoordinateInt;
		int upperXCoordinateInt, upperYCoordinateInt;
		double lowerXWeight, upperXWeight;
		double lowerYWeight, upperYWeight;
		double lowerXlowerY, upperXlowerY;
		double lowerYupperX, upperXupperY;
		double lowerXYWeight, upperXYWeight;
		double lowerXUpperYWeight, upperXUpperYWeight;
		double value;
		int width = ip.length;
		int height = ip.length > 0 ? ip[0].length : 0;
		// Any method other than BILINEAR uses nearest-pixel lookup on the array.
		switch (interpolationMethod) {
		case ImageProcessor.BILINEAR:
			lowerXCoordinate = x - 0.5;
			lowerYCoordinate = y - 0.5;
			lowerXCoordinateInt = (int) Geometry.confine(Math.floor(lowerXCoordinate), 0, width - 1);
			lowerYCoordinateInt = (int) Geometry.confine(Math.floor(lowerYCoordinate), 0, height - 1);
			upperXCoordinateInt = (int) Geometry.confine((lowerXCoordinateInt + 1), 0, width - 1);
			upperYCoordinateInt = (int) Geometry.confine((lowerYCoordinateInt + 1), 0, height - 1);
			lowerXlowerY = ip[lowerXCoordinateInt][lowerYCoordinateInt];
			upperXlowerY = ip[upperXCoordinateInt][lowerYCoordinateInt];
			lowerYupperX = ip[lowerXCoordinateInt][upperYCoordinateInt];
			upperXupperY = ip[upperXCoordinateInt][upperYCoordinateInt];
			lowerXWeight = lowerXCoordinate - lowerXCoordinateInt;
			upperXWeight = 1.0 - lowerXWeight;
			lowerYWeight = lowerYCoordinate - lowerYCoordinateInt;
			upperYWeight = 1.0 - lowerYWeight;
			lowerXYWeight = upperXWeight * upperYWeight;
			upperXYWeight = lowerXWeight * upperYWeight;
			lowerXUpperYWeight = upperXWeight * lowerYWeight;
			upperXUpperYWeight = lowerXWeight * lowerYWeight;
			value = lowerXlowerY * lowerXYWeight + upperXlowerY * upperXYWeight + lowerYupperX * lowerXUpperYWeight
					+ upperXupperY * upperXUpperYWeight;
			return value;
		default:
			return ip[(int) Math.max(Math.floor(x), 0)][(int) Math.max(Math.floor(y), 0)]; // ImageProcessor.NONE
		}
	}

	@Override
	public void setSeries(Object series) {
		// Stored in a transient field, so it does not survive serialization.
		this.series = series;
	}

	@Override
	public Object getSeries() {
		return this.series;
	}

	@Override
	public void setParent(Object parent) {
		this.parent = parent;
	}

	@Override
	public Object getParent() {
		return this.parent;
	}

	@Override
	public double getSize() {
		// The size used for scoring is the width, the same measure compareTo uses.
		return width;
	}

	@Override
	public Score getScore(int orientation, Scorable s2) {
		// An empty Score is returned when the other item is not an ImProcessor or either image is
		// missing.
		Score score = new Score();
		if (s2 instanceof ImProcessor) {
			ImageProcessor ip1 = getProcessor();
			ImageProcessor ip2 = ((ImProcessor) s2).getProcessor();
			if (ip1 != null && ip2 != null) {
				double minDistance = Double.MAX_VALUE, distance;
				// Both images are brought to the larger width and height, padded for orientation 1
				// and stretched otherwise.
				int maxWidth = Math.max(ip1.getWidth(), ip2.getWidth());
				int maxHeight = Math.max(ip1.getHeight(), ip2.getHeight());
				ImageProcessor ip1s = fitToSize(orientation, ip1, maxWidth, maxHeight);
				ImageProcessor ip2s = fitToSize(orientation, ip2, maxWidth, maxHeight);
				// Each of four flip modes is tried on a copy of the second image and the lowest
				// (1 - Pearson)/2 distance, from 0 to 1, is kept.
				for (int mode = 0; mode < 4; mode++) {
					// A Pearson coefficient of 0.8 gives a distance of 0.1; the copy is flipped so
					// the other item's image is not changed.
					distance = (1 - Geometry.getPearsonCoefficient(ImPlus.getPixelList(ip1s, getProcessor(mode, ip2s.duplicate()), null, 0, 0))) / 2;
					if (distance < minDistance) {
						minDistance = distance;
						score = new Score(minDistance, mode, orientation);
					}
				}
			}
		}
		return score;
	}

	private ImageProcessor fitToSize(int orientation, ImageProcessor ip, int maxWidth, int maxHeight) {
		if (ip != null) {
			ImageProcessor ipResult;
			switch (orientation) {
			// Orientation 1 centres ip on a blank canvas: 30 x 20 into 40 x 30 is placed at (5,
			// 5).
			case 1:
				ipResult = getNewProcessor(ip, maxWidth, maxHeight);
				int oX = ip.getWidth();
				int oY = ip.getHeight();
				Blitter blitter = getBlitter(ipResult);
				blitter.copyBits(ip, maxWidth / 2 - oX / 2, maxHeight / 2 - oY / 2, Blitter.COPY);
				break;
			default:
				// Any other orientation stretches ip to the target size.
				ipResult = ip.resize(maxWidth, maxHeight);
			}
			if (ipResult != null)
				ipResult.setMask(fitToSize(orientation, ip.getMask(), maxWidth, maxHeight));
			return ipResult;
		}
		return null;
	}

	public ImageProcessor getProcessor(int orientation, ImageProcessor ip) {
		if (ip != null) {
			// Flips happen in place: 1 horizontal, 2 vertical, 3 both (a half turn), and 0 leaves
			// the image as it is.
			switch (orientation) {
			case 1:
				ip.flipHorizontal();
				break;
			case 2:
				ip.flipVertical();
				break;
			case 3:
				ip.flipVertical();
				ip.flipHorizontal();
				break;
			}
			// Recursion on the mask flips it the same way; a null mask ends the recursion.
			ip.setMask(getProcessor(orientation, ip.getMask()));
		}
		return ip;
	}

	@Override
	public void draw(Graphics g, int x, int y, int w, int h, double scaleFactor, int orientation) {
		ImageProcessor imageProcessor = getProcessor();
		if (imageProcessor != null) {
			// This sets bilinear interpolation on the stored processor itself, not on a copy.
			imageProcessor.setInterpolationMethod(ImageProcessor.BILINEAR);
			imageProcessor = imageProcessor
					.resize((int) (imageProcessor.getWidth() * scaleFactor), (int) (imageProcessor.getHeight() * scaleFactor)).rotateLeft();
			BufferedImage bufferedImage = imageProcessor.getBufferedImage();
			int imageWidth = imageProcessor.getWidth(), imageHeight = imageProcessor.getHeight();
			x += w / 2 - imageWidth / 2;
			y += h / 2 - imageHeight / 2;
			g.drawImage(bufferedImage, x, y, imageWidth, imageHeight, null);
		}
	}

	@Override
	public Rectangle2D.Float getBounds(int orientation) {
		// Width and height are swapped to match the left turn done in draw.
		return new Rectangle2D.Float(0, 0, this.height, this.width);
	}

	@Override
	public ImProcessor getItem(Score s) {
		// A null score means no flip, giving a plain copy.
		int orientation = s != null ? s.orientation : 0;
		// The flips work on a copy of the image and its mask, so this item keeps its own.
		ImageProcessor ip = getProcessor() != null ? getProcessor().duplicate() : null;
		if (ip != null && getProcessor().getMask() != null)
			ip.setMask(getProcessor().getMask().duplicate());
		return new ImProcessor(getProcessor(orientation, ip));
	}

	@Override
	public Scorable getItem(int projection, Scorable[] scorables) {
		ArrayList<ImageProcessor> imageProcessors = new ArrayList<ImageProcessor>();
		int maxWidth = 0, maxHeight = 0, orientation = 0;
		// Only ImProcessor items with a processor take part; the largest width and height set the
		// common size.
		for (Scorable scorable : scorables) {
			if (scorable instanceof ImProcessor) {
				ImageProcessor ip = ((ImProcessor) scorable).getProcessor();
				if (ip != null) {
					maxWidth = ip.getWidth() > maxWidth ? ip.getWidth() : maxWidth;
					maxHeight = ip.getHeight() > maxHeight ? ip.getHeight() : maxHeight;
					// Orientation stays 0, so every image is stretched to the common size instead
					// of padded.
					orientation = 0;
					imageProcessors.add(ip);
				}
			}
		}
		return new ImProcessor(getProjection(projection, imageProcessors.toArray(new ImageProcessor[0]), maxWidth, maxHeight, orientation));
	}

	public ImageProcessor getProjection(int projection, ImageProcessor[] ips, int maxWidth, int maxHeight, int orientation) {
		ImageProcessor[] ipsProjection = new ImageProcessor[ips.length];
		ImageProcessor[] ipsProjectionMask = new ImageProcessor[ips.length];
		ImageProcessor ip = null;
		int count = 0;
		int projectionSize = 0;
		ImageProcessor ipResult = null;
		for (ImageProcessor ip2 : ips) {
			if (ip2 != null) {
				// Every non-null input is brought to the common size; ip ends up holding the last
				// one and sets the output type.
				ip = fitToSize(orientation, ip2, maxWidth, maxHeight);
				ipsProjection[count] = ip;
				ipsProjectionMask[count] = ip.getMask();
				count++;
			}
		}
		// All-null input, or a null mask array in the recursive call, returns null here.
		if (ip == null)
			return null;
		projectionSize = count;
		ipResult = getNewProcessor(ip, maxWidth, maxHeight);
		float[] sample = new float[projectionSize];
		for (int y = 0; y < maxHeight; y++) {
			for (int x = 0; x < maxWidth; x++) {
				int n = 0;
				for (int i = 0; i < projectionSize; i++) {
					float value = ipsProjection[i].getPixelValue(x, y);
					// NaN values are left out, so each pixel's statistic uses only the images that
					// have a value there.
					if (!Float.isNaN(value))
						sample[n++] = value;
				}
				ipResult.putPixelValue(x, y, Geometry.getStat(projection, Arrays.copyOf(sample, n)));
			}
		}
		// The masks are combined by calling this method again with projection code 3; when the
		// masks are null the recursion returns null.
		ipResult.setMask(getProjection(3, ipsProjectionMask, maxWidth, maxHeight, orientation));
		return ipResult;
	}

	/***
	 * Merge and overlay byte processors.
	 */
	public static ImageProcessor merge(ByteProcessor[] ips) {
		int size = ips.length;
		// A null first entry or an empty array gives null, and the first entry sets the size.
		if (size > 0 && ips[0] != null) {
			int width = ips[0].getWidth(), height = ips[0].getHeight();
			ByteProcessor result = new ByteProcessor(width, height);
			int index = 0;
			for (ByteProcessor ip : ips)
				if (ip != null) {
					// Each mask's foreground gets its own value: with three masks these are 252,
					// 253 and 254, and later masks overwrite earlier ones where they overlap.
					int value = 255 - ips.length + index;
					for (int x = 0; x < width; x++)
						for (int y = 0; y < height; y++)
							if (ip.get(x, y) > 0)
								result.set(x, y, value);
					index++;
				}
			return result;
		}
		return null;
	}
}
