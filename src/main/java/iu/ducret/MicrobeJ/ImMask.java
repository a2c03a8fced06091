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
		userDefinedMask = null;
		if (ip != null) {
			// A copy is stored, so later edits to the caller's processor do not affect the mask.
			ip = ip.duplicate();
			if (scale != 1 && resize) {
				// Nearest-neighbour resizing keeps the mask values as they are instead of blending
				// them.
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
		setMask(ListOfParticle.getMask(list, width, height));
	}

	public boolean isMaskEmpty() {
		return (userDefinedMask == null || userDefinedMask.getProcessor() == null);
	}

	public ImageProcessor getMask() {
		// A user-defined mask always takes precedence; otherwise the thresholded mask is built
		// once and cached.
		if (!isMaskEmpty())
			mask = userDefinedMask.getProcessor();
		else
			mask = mask != null ? mask : getMask(parameters.threshold);
		return mask;
	}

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
		ImageProcessor tmp2 = ip.duplicate();
		ImageProcessor tmp3 = null;

		if (parameter.isEdgesActive()) {
			int nChnl = parameter.getEdgeChannel();
			// Edge channel numbers start at 1, and 0 or no parent means the analysed image itself
			// is used.
			tmp3 = (nChnl > 0 && parent != null) ? parent.getProcessor(
					nChnl - 1, slice, frame) : ip.duplicate();
		}

		/** Binary images are used as they are **/
		if (!(ip instanceof ByteProcessor) || !((ByteProcessor) ip).isBinary()) {
			int width = tmp2.getWidth();
			int height = tmp2.getHeight();

			if (parameter.isTreatmentActive()) {
				tmp2 = applyTreatment(tmp2, parameter.treatment);
			}

			Rectangle r = null;
			/** Crop the ROIs for threshold analysis **/
			if (location != null) {
				r = location.getBounds();
				if (r != null && parameter.isRoiThresholdActive()) {
					/** Crop analyzed image **/
					tmp2.setRoi(r.x, r.y, r.width, r.height);
					tmp2 = tmp2.crop();

					/** Crop secondary channel for edge correction **/
					if (tmp3 != null) {
						tmp3.setRoi(r.x, r.y, r.width, r.height);
						tmp3 = tmp3.crop();
					}
				}
			}

			/** Scale data **/
			if (scale != 1) {
				tmp2.setInterpolationMethod(parameter.interpolationMethod);
				// The scale is truncated to an int here, while the crop coordinates below use the
				// double value.
				tmp2 = resize(tmp2, (int) scale);
				if (tmp3 != null) {
					tmp3.setInterpolationMethod(parameter.interpolationMethod);
					tmp3 = resize(tmp3, (int) scale);
				}
			}

			if (parameter.isEdgesActive()) {
				edge = tmp3 != null ? tmp3.convertToFloatProcessor() : null;
				double tmpSize = parameter.edgeSigma * scale;
				edgeThickness = parameter.edgeThickness * scale;
				edgeFilterSize = tmpSize / 2;
				edgeDebug = parameter.edgeDebug;
				if (edge != null && parameter.isEdgesProcessActive()) {
					GaussianBlur gb = new GaussianBlur();
					// Blur, find edges, then blur again at half the first sigma to smooth the edge
					// map.
					gb.blurFloat(edge, edgeFilterSize, edgeFilterSize, 0.1);
					edge.findEdges();
					gb.blurFloat(edge, tmpSize / 4, tmpSize / 4, 0.1);
				}
			}

			if (!isBinary(tmp2))
				tmp2 = getThresholdedMask(tmp2, parameter, false);

			/** Resize binary images to their original rectangle **/
			if (r != null) {
				// When thresholding was not done per ROI, the full scaled image is cropped here to
				// the region.
				if (!parameter.useRoiThreshold) {
					tmp2.setRoi((int) (r.x * scale), (int) (r.y * scale),
							(int) (r.width * scale), (int) (r.height * scale));
					tmp2 = tmp2.crop();

					if (edge != null) {
						edge.setRoi((int) (r.x * scale), (int) (r.y * scale),
								(int) (r.width * scale), (int) (r.height * scale));
						edge = (FloatProcessor) edge.crop();
					}
				}

				// The cropped result is pasted into a blank full-size canvas at the scaled offset,
				// so the mask keeps full-image coordinates.
				ByteProcessor tmp = new ByteProcessor((int) (width * scale),
						(int) (height * scale));
				tmp.invertLut();
				tmp.copyBits(tmp2, (int) (r.x * scale), (int) (r.y * scale),
						Blitter.ADD);
				tmp2 = tmp;
			}
			if (location != null)
				location.setMask(tmp2, (int) scale);
		}
		return tmp2;
	}

	public Contour[] getContour(int i, Parameter param) {
		return getContour(i, param.excludeOnEdges, param.includeHoles,
				param.area.min, param.area.max, param.calibration);
	}

	public Contour[] getContour(int i, boolean excludeOnEdges,
			boolean includeHoles, double min, double max,
			ImCalibration calibration) {
		Roi[] roi = getRoi(i, excludeOnEdges, includeHoles);
		ArrayList<Contour> list = new ArrayList<Contour>();
		for (Roi roi2 : roi) {
			if (roi2 != null) {
				Contour contour = new Contour(roi2, i, calibration);
				if (contour.getArea() >= min && contour.getArea() <= max) {
					contour.setSlice(slice);
					contour.setFrame(frame);
					list.add(contour);
				}
				// Escape aborts the whole scan and discards any contours already collected.
				if (MJ.escapePressed())
					return new Contour[0];
			}
		}
		return list.toArray(new Contour[0]);
	}

	public Roi[] getRoi(int i, boolean excludeOnEdges, boolean includeHoles) {
		if (isManualDetection)
			return new Roi[0];
		if (useRoiManager)
			return getRoiFromROIManager(i, false);
		ImageProcessor mask = getMask();
		if (mask == null)
			return new Roi[0];
		// The location is updated with the mask before the contours are traced.
		if (location != null)
			location.set(mask, (int) scale);
		ContourRoi[] roi = ListOfRoi
				.getContourRoi(mask, excludeOnEdges, includeHoles);
		/** Adjust thresholding with edge correction **/
		if (edge != null) {
			double degrees = 0.1;
			for (int j = 0; j < roi.length; j++) {
				if (roi[j] != null)
					roi[j] = roi[j].adjustEdges(mask, edge, edgeThickness,
							degrees, edgeFilterSize, edgeDebug);
				if (MJ.escapePressed())
					return new Roi[0];
			}
		}
		return ListOfRoi.translate(roi, deltaX, deltaY, scale, i);
	}

	public static Roi[] getRoiFromROIManager(int slice) {
		return getRoiFromROIManager(slice, false);
	}

	public static Roi[] getRoiFromROIManager(int slice, boolean fitSpline) {
		RoiManager rm = RoiManager.getInstance();
		ArrayList<Roi> roi = new ArrayList<Roi>();
		if (rm != null) {
			for (Roi rm2 : rm.getRoisAsArray()) {
				if (rm2 != null) {
					/** If no slice defined or same slice, add Roi **/
					if (slice == 0 || rm2.getPosition() == 0
							|| rm2.getPosition() == slice + 1) {
						Roi r = (Roi) rm2.clone();
						if (fitSpline && r instanceof PolygonRoi)
							((PolygonRoi) r).fitSpline();
						// Each clone is moved to the requested slice, so a ROI with no position is
						// placed on that slice.
						r.setPosition(slice + 1);
						roi.add(r);
					}
				}
			}
		}
		return roi.toArray(new Roi[0]);
	}

	public static Roi getScaledRoi(Roi roi, int scale) {
		if (roi != null) {
			Rectangle tmp = roi.getBounds();
			roi = new Roi(tmp.x * scale, tmp.y * scale, tmp.width * scale,
					tmp.height * scale);
			return roi;
		}
		return null;
	}

	public ImageProcessor[] getRoiMask(Roi[] roi) {
		ImageProcessor m = getMask();
		if (m == null)
			return new ImageProcessor[0];
		ImageProcessor mask = m.duplicate();
		ImageProcessor[] mip = new ImageProcessor[roi.length];
		// Masks are built only at scale 1; at any other scale an empty array is returned.
		if (scale == 1) {
			Rectangle r;
			Roi tmp;
			for (int i = 0; i < roi.length; i++) {
				tmp = (Roi) roi[i].clone();
				r = tmp.getBounds();
				// ROIs arrive in image coordinates, so deltaX and deltaY are subtracted to place
				// them on the cropped mask.
				tmp.setLocation(r.x - deltaX, r.y - deltaY);
				mask.setRoi(tmp);
				mip[i] = applyMask(tmp.getMask(), mask.crop());
			}
			return mip;
		}
		return new ImageProcessor[0];
	}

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
