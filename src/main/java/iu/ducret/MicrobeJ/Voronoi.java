package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.Prefs;
import ij.plugin.filter.EDM;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

/**
 * Voronoi segmentation of a mask by ImageJ's EDM: the lines of points at equal distance from the
 * two nearest objects.
 */
public class Voronoi {

    /**
     * The objects are the non-zero pixels of ip. Returns an image in which the Voronoi cells are 255
     * and the dividing lines 0; a mask with fewer than two objects gives a flat 255 image. It is
     * 16-bit, so that its min and max are those of its pixels (ImProcessor.getVoronoi inverts it
     * within them and tells a flat one by them).
     */
    public static ImageProcessor getSegmentation(ImageProcessor ip) {
        int width = ip.getWidth(), height = ip.getHeight();
        ByteProcessor bp = new ByteProcessor(width, height);
        for (int i = 0; i < width * height; i++) {
            // Any non-zero value, negative or fractional, counts as object. The pixel index runs
            // over width × height.
            bp.set(i, ip.getf(i) != 0 ? 255 : 0);
        }
        // EDM takes 255 for the objects when the LUT and the black-background preference agree.
        if (!Prefs.blackBackground) {
            // invertLut changes only the lookup table, not the pixel values.
            bp.invertLut();
        }
        int outputType = EDM.getOutputType();
        // The output type is a static ImageJ setting shared by every EDM user, so it is restored
        // in finally even when the run throws. BYTE_OVERWRITE writes the result into bp, which the
        // loop below reads.
        EDM.setOutputType(EDM.BYTE_OVERWRITE);
        try {
            EDM edm = new EDM();
            edm.setup("voronoi", new ImagePlus("voronoi", bp));
            edm.run(bp);
        } finally {
            EDM.setOutputType(outputType);
        }
        ShortProcessor result = new ShortProcessor(width, height);
        for (int i = 0; i < width * height; i++) {
            // After the run the dividing lines are the non-zero pixels of bp; they become 0 and
            // the cells 255.
            result.set(i, bp.get(i) > 0 ? 0 : 255);
        }
        // Sets min and max from the pixels: 0 and 255 when there are lines, both 255 when flat.
        result.resetMinAndMax();
        return result;
    }
}
