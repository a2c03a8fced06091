/*
 * Prepares a local working area around one particle for thresholding. The constructor adds a
 * margin of up to eight pixels on each side, clamped at the image edges, crops the channels to
 * that area at the given scale, scales the particle ROI into the crop and builds a mask from the
 * particle's raw mask or, failing that, its scaled boundary. getParticles with a mask image then
 * builds an ImMask at the same crop origin and scale and asks the particle to split itself from
 * it. The no-argument getParticles returns an empty list.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;

public class Segmentation {
        public Particle     particle;
        public Parameter    parameters;
        public ImageProcessor    rawProcessor;
        protected boolean   darkBackground;
        public double       scale;
        public Roi          boundary;
        public Roi          boundaryRaw;
        public Rectangle    bounds;
        protected String    defaultMethod;
        /**
         * Margin in unscaled pixels added around the particle bounds.
         */
        public static final int OFFSET = 8;
        public int          offsetX1, offsetY1, offsetX2, offsetY2;
        public ImChannel    channels;
        
	public Segmentation(Roi roi, int frame, ImChannel ch, Parameter parameters, boolean darkBackground) {
		this(new Particle("p", roi, frame), ch, parameters, darkBackground);
	}
	
	public Segmentation(Particle particle, ImChannel channels, Parameter parameters, boolean darkBackground) {
		// Uses the scale from the threshold parameters.
		this(particle, channels, parameters, darkBackground, parameters.threshold.scale);
	}
	
	public Segmentation(Particle particle, ImChannel channels, Parameter parameters, boolean darkBackground, int scale) {
		this.scale = scale;
		this.particle = particle;
		this.parameters = parameters;
		this.darkBackground = darkBackground;
		this.defaultMethod = parameters.threshold.defaultMethod;

		boundaryRaw = particle.getRawRoi();
		bounds = boundaryRaw.getBounds();
		// Near the left edge the margin shrinks: bounds.x 3 gives offsetX1 3, so the crop starts
		// at x 0.
		offsetX1 = Math.min(bounds.x, OFFSET);
		offsetY1 = Math.min(bounds.y, OFFSET);
                
		rawProcessor = channels.getProcessor();
		int w = rawProcessor.getWidth(), h = rawProcessor.getHeight();
		// On the far side, image width 100 and right edge 96 give offsetX2 4.
		offsetX2 = Math.min(w - (bounds.x+bounds.width), OFFSET);
		offsetY2 = Math.min(h - (bounds.y+bounds.height), OFFSET);

		this.channels = channels.crop(bounds.x - offsetX1, bounds.y - offsetY1, 
                bounds.width + (offsetX1 + offsetX2), bounds.height + (offsetY1 + offsetY2), scale);
                
                // Falls back to the unscaled crop size times the scale if cropping returned null,
                // and then keeps no mask.
                int width = this.channels != null ? this.channels.getWidth() : (bounds.width + (offsetX1 + offsetX2)) * scale;
                int height = this.channels != null ? this.channels.getHeight() : (bounds.height + (offsetY1 + offsetY2)) * scale;
                
                // The boundary is shifted so the offsets become its origin and then scaled,
                // matching the crop's coordinates.
                this.boundary = ListOfRoi.scale(boundaryRaw, bounds, offsetX1, offsetY1, scale);
                ImageProcessor mask = new ByteProcessor(width, height);
                ImageProcessor m = particle.getRawMask(scale);
                // Both masks are placed at the scaled offsets; adding onto the empty mask copies
                // their values.
                if (m != null) {
                    mask.copyBits(m, offsetX1 * scale, offsetY1 * scale, Blitter.ADD);
                }
                else if (boundary != null) {
                	mask.copyBits(boundary.getMask(), offsetX1 * scale, offsetY1 * scale, Blitter.ADD);                    
                }
        
                // invertLut changes only the lookup table, not the pixel values.
                mask.invertLut();
                if (this.channels != null)
                    this.channels.setMask(mask);
	}

	public ArrayList<Particle> getParticles() {
		return new ArrayList<>();
	}
	
	public ArrayList<Particle> getParticles(ImageProcessor ip, boolean isParentStemActive) {
		final ArrayList<Particle> particles;
		if (ip != null) {
			// The same crop origin and scale let mask coordinates map back onto the full image.
			ImMask m = new ImMask(rawProcessor, bounds.x - offsetX1, bounds.y - offsetY1, scale, parameters);
			m.setPosition(particle.getSlice(), particle.getFrame());
			m.setMask(ip);
			// The flag must be set on the particle before particle.get reads the mask.
			particle.setParentStemActive(isParentStemActive);
			particles = particle.get(m, parameters);
		}
		else particles = new ArrayList<>();
		return particles;
	}
}
