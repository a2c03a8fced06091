/*
 * Holds one processor per channel, the index of the current channel, a scale factor and an
 * optional mask, so callers can read the current channel or any other by index. Cropping copies
 * every channel to a new instance that keeps the same current index and records the scale used.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.io.Serializable;

public class ImChannel implements Serializable {

	/** Channels **/
	private final ImageProcessor[] channels;

	private ImageProcessor mask;

	private final int index;
	private final double scale;

	public ImChannel(int index, ImageProcessor[] channels) {
		this(index, channels, 1);
	}

	public ImChannel(int index, ImageProcessor[] channels, double scale) {
		this.index = index;
		this.channels = channels;
		this.scale = scale;
	}

	/**
	 * Returns the current image processor
	 * 
	 * @return image processor of the current channel
	 */
	public ImageProcessor getProcessor() {
		return getProcessor(index);
	}

	/**
	 * Returns the selected image processor
	 * 
	 * @return image processor of the channel, or null if out of range
	 */
	public ImageProcessor getProcessor(int i) {
		// An index outside the array yields null instead of an exception.
		return (i >= 0 && i < channels.length) ? channels[i] : null;
	}

	public ImageProcessor[] getProcessors() {
		return channels;
	}

	public ImChannel crop(int x, int y, int width, int height) {
		return crop(x, y, width, height, 1);
	}

	public ImChannel crop(int x, int y, int width, int height, double scale) {
		ImageProcessor[] cropped = new ImageProcessor[channels.length];
		for (int c = 0; c < channels.length; c++) {
			// The ROI is set on the shared source processor only for the crop and cleared straight
			// after, so later uses of the source see the whole image again.
			channels[c].setRoi(x, y, width, height);
			final ImageProcessor ip = channels[c].crop();
			channels[c].setRoi((Roi) null);
			// Any scale other than 1 resizes each cropped copy with bilinear interpolation.
			if (scale != 1) {
				ip.setInterpolationMethod(ImageProcessor.BILINEAR);
				cropped[c] = ImProcessor.resize(ip, scale);
			} else {
				cropped[c] = ip;
			}
		}
		return new ImChannel(index, cropped, scale);
	}

	public double getScale() {
		return scale;
	}

	public int getWidth() {
		return channels[index] != null ? channels[index].getWidth() : 0;
	}

	public int getHeight() {
		return channels[index] != null ? channels[index].getHeight() : 0;
	}

	public void setMask(ImageProcessor mask) {
		this.mask = mask;
	}

	public ImageProcessor getMask() {
		return mask;
	}

}
