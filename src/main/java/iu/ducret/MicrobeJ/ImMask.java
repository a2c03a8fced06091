/*
 * Turns an image into ROIs and contours for one slice and frame. A mask comes either from a
 * user-supplied processor or from thresholding the wrapped image, with optional treatment,
 * cropping to the location bounds, scaling and an edge map from another channel. The mask is then
 * traced into ROIs, optionally refined along edges, and translated back to original image
 * coordinates with deltaX, deltaY and scale. The computed mask is cached in a transient field, and
 * manual detection or ROI Manager mode bypass the mask entirely.
 */
package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.frame.RoiManager;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;

public class ImMask extends ImProcessor implements Serializable {

	public double scale;
	public double resolution;

	/** Offset of the ROI on the original image */
	public int deltaX, deltaY;
	private int slice, frame;

	private ImPlus parent;

	private Parameter parameters;

	public ImProcessor userDefinedMask;
	public ImProcessor removeMask;

	private transient ImageProcessor mask;

	private transient FloatProcessor edge;
	private double edgeFilterSize, edgeThickness;
	private boolean edgeDebug;

	private transient Location location;

	private boolean useRoiManager;
	private boolean isManualDetection;

	public boolean useEdgeCorrection;

	private static final long serialVersionUID = 1L;

	public ImMask(ImageProcessor ip) {
		this(ip, 0, 0, 1);
	}

	public ImMask(ImageProcessor ip, int deltaX, int deltaY) {
		this(ip, deltaX, deltaY, 1, null);
	}

	public ImMask(ImageProcessor ip, int deltaX, int deltaY, double scale) {
		this(ip, deltaX, deltaY, scale, null);
	}

	public ImMask(ImProcessor ip, int deltaX, int deltaY, double scale,
			Parameter parameter) {
		// The wrapped processor is unpacked and the source title is carried over.
		this(ip != null ? ip.getProcessor() : null, deltaX, deltaY, scale,
				parameter);
		if (ip != null)
			setTitle(ip.getTitle());
	}

	public ImMask(ImageProcessor ip, int deltaX, int deltaY, double scale,
			Parameter parameter) {
		super(ip);
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.scale = scale;
		// A null parameter gets a default one; the ROI Manager and manual detection flags are read
		// once here, not on every call.
		this.parameters = parameter != null ? parameter : new Parameter();
		useRoiManager = parameters.threshold.isRoiManagerActive();
		isManualDetection = parameters.threshold.isManualDetection();
	}

	/**
	 * @param ip
	 *            Any ImageJ ImageProcessor to be used as mask
	 */
	public void setMask(ImageProcessor ip) {
		setMask(ip, false);
	}

	public void setMask(ImageProcessor ip, boolean resize) {
		// Clearing first means a null argument removes any user mask, so getMask falls back to the
		// cached or thresholded mask.
		userDefinedMask = null;
		if (ip != null) {
			ip = ip.duplicate();
			if (scale != 1 && resize) {
				// Nearest-neighbour keeps mask values unchanged; with scale 2, a 100x50 mask
				// becomes 200x100.
				ip.setInterpolationMethod(ImageProcessor.NONE);// nearest
																// neighbors
				userDefinedMask = new ImProcessor(
						ip.resize((int) (ip.getWidth() * scale),
								(int) (ip.getHeight() * scale)));
			} else
				userDefinedMask = new ImProcessor(ip);
		}
	}

	/**
	 * @param list
	 *            List of Particle to be used as mask
	 */
	public void setMask(ArrayList<Particle> list) {
		// The particle mask is drawn at this processor's width and height.
		setMask(ListOfParticle.getMask(list, width, height));
	}

	public boolean isMaskEmpty() {
		return (userDefinedMask == null || userDefinedMask.getProcessor() == null);
	}

	public ImageProcessor getMask() {
		// A user mask always wins; otherwise the cached mask is reused once set, so the threshold
		// pipeline runs only while the cache is null.
		if (!isMaskEmpty())
			mask = userDefinedMask.getProcessor();
		else
			mask = mask != null ? mask : getMask(parameters.threshold);
		return mask;
	}

	/**
	 * Unlike getMask, this never triggers thresholding and returns null when no user mask exists.
	 */
	public ImageProcessor getMaskProcessor() {
		if (!isMaskEmpty())
			return userDefinedMask.getProcessor();
		return null;
	}

	public ImageProcessor getEdgeProcessor() {
		return edge;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setLocationTo(ImageProcessor mask) {
		if (location != null)
			location.set(mask);
	}

	private ImageProcessor getMask(ThresholdParameter parameter) {
		if (getProcessor() == null)
			return null;
		ImageProcessor ip = getProcessor();
		ImageProcessor ipMask = ip.duplicate();
		ImageProcessor ipEdge = null;

		if (parameter.isEdgesActive()) {
			int edgeChannel = parameter.getEdgeChannel();
			// The edge channel setting is 1-based; 0, or no parent, uses a copy of the analysed
			// image itself.
			ipEdge = (edgeChannel > 0 && parent != null) ? parent.getProcessor(
					edgeChannel - 1, slice, frame) : ip.duplicate();
		}

		/** Binary images are used as they are **/
		if (!(ip instanceof ByteProcessor) || !((ByteProcessor) ip).isBinary()) {
			// The pre-crop, pre-scale size is kept to size the full-frame canvas at the end.
			int width = ipMask.getWidth();
			int height = ipMask.getHeight();

			if (parameter.isTreatmentActive()) {
				ipMask = applyTreatment(ipMask, parameter.treatment);
			}

			// With no location, r stays null and the mask is returned at the analysed size without
			// pasting.
			Rectangle r = null;
			/** Crop the ROIs for threshold analysis **/
			if (location != null) {
				r = location.getBounds();
				// Cropping before thresholding makes the threshold depend only on the ROI's
				// pixels; otherwise the whole image is thresholded and cropped afterwards.
				if (r != null && parameter.isRoiThresholdActive()) {
					/** Crop analyzed image **/
					ipMask.setRoi(r.x, r.y, r.width, r.height);
					ipMask = ipMask.crop();

					/** Crop secondary channel for edge correction **/
					if (ipEdge != null) {
						ipEdge.setRoi(r.x, r.y, r.width, r.height);
						ipEdge = ipEdge.crop();
					}
				}
			}

			/** Scale data **/
			if (scale != 1) {
				ipMask.setInterpolationMethod(parameter.interpolationMethod);
				// The resize takes the scale cast to int, so 2.5 becomes 2.
				ipMask = resize(ipMask, (int) scale);
				if (ipEdge != null) {
					ipEdge.setInterpolationMethod(parameter.interpolationMethod);
					ipEdge = resize(ipEdge, (int) scale);
				}
			}

			if (parameter.isEdgesActive()) {
				edge = ipEdge != null ? ipEdge.convertToFloatProcessor() : null;
				// Edge settings are converted to scaled pixels; edgeSigma 2 at scale 2 gives sigma
				// 4, a first blur of 2 and a second blur of 1.
				double sigma = parameter.edgeSigma * scale;
				edgeThickness = parameter.edgeThickness * scale;
				edgeFilterSize = sigma / 2;
				edgeDebug = parameter.edgeDebug;
				// Blurring, finding edges and blurring again turns the edge map into a smoothed
				// gradient used later to adjust ROI outlines.
				if (edge != null && parameter.isEdgesProcessActive()) {
					GaussianBlur gb = new GaussianBlur();
					gb.blurFloat(edge, edgeFilterSize, edgeFilterSize, 0.1);
					edge.findEdges();
					gb.blurFloat(edge, sigma / 4, sigma / 4, 0.1);
				}
			}

			if (!isBinary(ipMask))
				ipMask = getThresholdedMask(ipMask, parameter, false);

			/** Resize binary images to their original rectangle **/
			if (r != null) {
				// When the whole image was thresholded, the result and the edge map are cropped to
				// the scaled bounds so both stay aligned with the ROI region.
				if (!parameter.useRoiThreshold) {
					ipMask.setRoi((int) (r.x * scale), (int) (r.y * scale),
							(int) (r.width * scale), (int) (r.height * scale));
					ipMask = ipMask.crop();

					if (edge != null) {
						edge.setRoi((int) (r.x * scale), (int) (r.y * scale),
								(int) (r.width * scale), (int) (r.height * scale));
						edge = (FloatProcessor) edge.crop();
					}
				}

				// Pasting the cropped mask at the scaled offset onto a blank canvas of the scaled
				// original size restores full-frame coordinates; bounds at (10,20) with scale 2
				// land at (20,40).
				ByteProcessor canvas = new ByteProcessor((int) (width * scale),
						(int) (height * scale));
				canvas.invertLut();
				canvas.copyBits(ipMask, (int) (r.x * scale), (int) (r.y * scale),
						Blitter.ADD);
				ipMask = canvas;
			}
			if (location != null)
				location.setMask(ipMask, (int) scale);
		}
		// A binary input skips every step and is returned as a duplicate.
		return ipMask;
	}

	public Contour[] getContour(int i, Parameter param) {
		return getContour(i, param.excludeOnEdges, param.includeHoles,
				param.area.min, param.area.max, param.calibration);
	}

	public Contour[] getContour(int i, boolean excludeOnEdges,
			boolean includeHoles, double min, double max,
			ImCalibration calibration) {
		Roi[] rois = getRoi(i, excludeOnEdges, includeHoles);
		ArrayList<Contour> list = new ArrayList<Contour>();
		for (Roi roi : rois) {
			if (roi != null) {
				Contour contour = new Contour(roi, i, calibration);
				// The area filter is inclusive at both ends, using the area the Contour computes
				// with the given calibration.
				if (contour.getArea() >= min && contour.getArea() <= max) {
					contour.setSlice(slice);
					contour.setFrame(frame);
					list.add(contour);
				}
				// Pressing escape discards every contour found so far.
				if (MJ.escapePressed())
					return new Contour[0];
			}
		}
		return list.toArray(new Contour[0]);
	}

	public Roi[] getRoi(int i, boolean excludeOnEdges, boolean includeHoles) {
		// Manual detection yields no ROIs, and ROI Manager mode ignores the mask altogether.
		if (isManualDetection)
			return new Roi[0];
		if (useRoiManager)
			return getRoiFromROIManager(i, false);
		ImageProcessor mask = getMask();
		if (mask == null)
			return new Roi[0];
		if (location != null)
			location.set(mask, (int) scale);
		ContourRoi[] rois = ListOfRoi
				.getContourRoi(mask, excludeOnEdges, includeHoles);
		/** Adjust thresholding with edge correction **/
		if (edge != null) {
			double minEdge = 0.1;
			for (int j = 0; j < rois.length; j++) {
				if (rois[j] != null)
					rois[j] = rois[j].adjustEdges(mask, edge, edgeThickness,
							minEdge, edgeFilterSize, edgeDebug);
				if (MJ.escapePressed())
					return new Roi[0];
			}
		}
		// ROIs are mapped back to original image coordinates using the offsets and scale and
		// tagged with i.
		return ListOfRoi.translate(rois, deltaX, deltaY, scale, i);
	}

	public static Roi[] getRoiFromROIManager(int slice) {
		return getRoiFromROIManager(slice, false);
	}

	public static Roi[] getRoiFromROIManager(int slice, boolean fitSpline) {
		RoiManager rm = RoiManager.getInstance();
		ArrayList<Roi> rois = new ArrayList<Roi>();
		if (rm != null) {
			for (Roi managerRoi : rm.getRoisAsArray()) {
				if (managerRoi != null) {
					/** If no slice defined or same slice, add Roi **/
					if (slice == 0 || managerRoi.getPosition() == 0
							|| managerRoi.getPosition() == slice + 1) {
						// Cloning leaves the manager's own ROIs unchanged when the copy is
						// smoothed and repositioned.
						Roi r = (Roi) managerRoi.clone();
						if (fitSpline && r instanceof PolygonRoi)
							((PolygonRoi) r).fitSpline();
						r.setPosition(slice + 1);
						rois.add(r);
					}
				}
			}
		}
		return rois.toArray(new Roi[0]);
	}

	public static Roi getScaledRoi(Roi roi, int scale) {
		if (roi != null) {
			Rectangle bounds = roi.getBounds();
			// Only the bounding rectangle survives; bounds (10,5,4,3) with scale 2 give
			// (20,10,8,6).
			roi = new Roi(bounds.x * scale, bounds.y * scale, bounds.width * scale,
					bounds.height * scale);
			return roi;
		}
		return null;
	}

	public ImageProcessor[] getRoiMask(Roi[] roi) {
		ImageProcessor m = getMask();
		if (m == null)
			return new ImageProcessor[0];
		// The duplicate keeps setRoi calls from altering the cached mask.
		ImageProcessor mask = m.duplicate();
		ImageProcessor[] masks = new ImageProcessor[roi.length];
		if (scale == 1) {
			Rectangle r;
			Roi copy;
			for (int i = 0; i < roi.length; i++) {
				copy = (Roi) roi[i].clone();
				r = copy.getBounds();
				// ROI locations are in original image coordinates and are shifted by the offsets
				// into mask coordinates.
				copy.setLocation(r.x - deltaX, r.y - deltaY);
				mask.setRoi(copy);
				masks[i] = applyMask(copy.getMask(), mask.crop());
			}
			return masks;
		}
		// Any scale other than 1 returns an empty array.
		return new ImageProcessor[0];
	}

	/**
	 * Slice and frame are stamped on every contour and select the plane read for the edge channel.
	 */
	public void setPosition(int slice, int frame) {
		this.slice = slice;
		this.frame = frame;
	}

	public void setRoiManagerActive(boolean useRoiManager) {
		this.useRoiManager = useRoiManager;
	}

	public boolean isRoiManagerActive() {
		return useRoiManager;
	}

	public int getSlice() {
		return slice;
	}

	public void setSlice(int slice) {
		this.slice = slice;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setParent(ImPlus parent) {
		this.parent = parent;
	}

	@Override
	public ImPlus getParent() {
		return parent;
	}
}
