package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

/**
 * Helpers on lists of particles.
 */
public class ListOfParticle {

    /**
     * A width x height mask (255 inside, inverted LUT as the detection's masks) of the particles'
     * outlines.
     */
    public static ImageProcessor getMask(ArrayList<Particle> list, int width, int height) {
        ByteProcessor mask = new ByteProcessor(width, height);
        mask.setValue(255);
        for (Particle p : list) {
            // Null particles and particles without a ROI are skipped.
            Roi roi = p != null ? p.getRoi() : null;
            if (roi != null) {
                mask.fill(roi);
            }
        }
        // The inverted LUT changes only the display; pixels stay 255 inside and 0 outside.
        mask.invertLut();
        return mask;
    }
}
