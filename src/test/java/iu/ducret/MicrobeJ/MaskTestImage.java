/*
 * Tests of the image helpers on small rectangle masks. They cover Voronoi separators between
 * seeds, pruning of separator lines, a straightened profile along a bent polyline, resizing, band
 * crops and projection, channel crops with and without scale, a scaled segmentation and the
 * alignment score. Each test builds its own images through mask, so no test depends on another.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Rectangle;

import org.junit.Test;

/**
 * The image tools of ImProcessor and ImChannel that the detection and the features use.
 */
public class MaskTestImage {

    /**
     * Builds an 80×30 byte image and fills every given ROI with 255, so objects read 255 and the
     * background 0. The inverted LUT changes only the display, not the pixel values the tests
     * count.
     */
    static ByteProcessor mask(Roi... rois) {
        ByteProcessor bp = new ByteProcessor(80, 30);
        bp.invertLut();
        bp.setValue(255);
        for (Roi r : rois) {
            bp.fill(r);
        }
        return bp;
    }

    @Test
    public void voronoiSeparatorSplitsTwoTouchingRods() {
        // The rods cover columns 10–39 and 40–69 and share an edge, so together they form one
        // contour.
        ByteProcessor rods = mask(new Roi(10, 10, 30, 10), new Roi(40, 10, 30, 10));
        // Each seed is its rod shrunk by 2 pixels: columns 12–35 and 44–67, rows 12–17.
        ByteProcessor seeds = mask(new Roi(12, 12, 24, 6), new Roi(44, 12, 24, 6));
        assertEquals(1, ListOfRoi.getContourRoi(rods).length);
        ImageProcessor separator = ImProcessor.applyVoronoi(rods, seeds);
        // A line across the rods, midway between the seeds.
        assertEquals(10, MaskTest.count(separator));
        // The gap between the seed edges at 35 and 44 has its middle at 39.5, so the one-pixel
        // separator may fall on column 39 or 40. The OR accepts either, and the count of 10 is one
        // pixel for each of the rod's 10 rows.
        assertEquals(255, separator.get(39, 15) | separator.get(40, 15));
        // The copy keeps rods intact for the one-seed check below.
        ImageProcessor split = rods.duplicate();
        split.copyBits(separator, 0, 0, Blitter.SUBTRACT);
        assertEquals(2, ListOfRoi.getContourRoi(split).length);
        // One seed: no separator, the mask itself (closed).
        assertEquals(MaskTest.count(rods), MaskTest.count(ImProcessor.applyVoronoi(rods, mask(new Roi(12, 12, 24, 6)))));
    }

    @Test
    public void separatorsEndingInsideAnObjectAreRemoved() {
        // One 60×10 rod over columns 10–69 and rows 10–19.
        ByteProcessor rods = mask(new Roi(10, 10, 60, 10));
        ByteProcessor lines = new ByteProcessor(80, 30);
        lines.setValue(255);
        // This line crosses the whole rod, from above it to below it.
        lines.drawLine(40, 0, 40, 29);
        // This stub starts inside the rod at x=30 and stops against the vertical line, so it has
        // one end inside the object.
        lines.drawLine(30, 15, 39, 15);
        ImageProcessor kept = ImProcessor.removeNonCrossingSeparator(rods, lines);
        // Ten pixels are the rod's ten rows, so only the crossing line's part over the rod
        // remains.
        assertEquals(10, MaskTest.count(kept));
        assertEquals(0, kept.get(35, 15));
    }

    @Test
    public void profileAlongABentLine() {
        ShortProcessor ip = new ShortProcessor(60, 60);
        // The background is 100 and the L-shaped line is 1000: row 10 from x=10 to 40, then column
        // 40 from y=10 to 40.
        ip.add(100);
        ip.setValue(1000);
        ip.drawLine(10, 10, 40, 10);
        ip.drawLine(40, 10, 40, 40);
        // Vertices at pixel centres (+0.5), resampled every pixel, give two 30-pixel legs with the
        // corner near point 30.
        Roi bent = new PolygonRoi(new PolygonRoi(new float[]{10.5f, 40.5f, 40.5f}, new float[]{10.5f, 10.5f, 40.5f}, Roi.POLYLINE)
                .getInterpolatedPolygon(1, false), Roi.POLYLINE);
        // A 5-row strip with one column per resampled point of the polyline.
        ImageProcessor straight = new ImProcessor(ip).getImageProfile(bent, 5);
        assertEquals(bent.getFloatPolygon().npoints, straight.getWidth());
        assertEquals(5, straight.getHeight());
        // The line stays in the middle rows (2 on the first leg, 3 on the second), off the corner.
        for (int x = 2; x < straight.getWidth() - 2; x++) {
            // Columns within 2 of the corner are skipped, where the strip turns and the rows mix
            // both legs.
            if (Math.abs(x - 30) > 2) {
                assertEquals(1000, straight.get(x, x < 30 ? 2 : 3));
                // Row 0 lies 2 pixels off the line on both legs, so it reads the background.
                assertEquals(100, straight.get(x, 0));
            }
        }
        // From y=10 to 40 inclusive this gives 31 samples, all on the drawn column, so none is
        // below 1000.
        double[] line = ImProcessor.getLine(ip, 40, 10, 40, 40, false);
        assertEquals(31, line.length);
        assertEquals(1000, Geometry.min(line), 0);
    }

    @Test
    public void resizeCropProjectionAndBinary() {
        ByteProcessor rods = mask(new Roi(10, 10, 30, 10));
        rods.setInterpolationMethod(ImageProcessor.BILINEAR);
        // Doubling 80×30 gives 160×60. Pixel (50,30) maps to (25,15) inside the rod, and (50,10)
        // maps to (25,5) above it.
        ImageProcessor big = ImProcessor.resize(rods, 2);
        assertEquals(160, big.getWidth());
        assertEquals(160 * 60, big.getPixelCount());
        assertEquals(255, big.get(50, 30));
        assertEquals(0, big.get(50, 10));
        assertTrue(ImProcessor.isBinary(rods));
        // Bilinear interpolation leaves in-between values along the edges, so the enlarged image
        // is not binary.
        assertFalse(new ImProcessor(big).isBinary());

        // With 1 the band is 10 rows high and row 5 still crosses the rod. With 4 it is 4 rows
        // high: still 255 at x=20, and 0 at x=5, left of the rod's columns 10–39.
        ImageProcessor band = ImProcessor.crop(rods, 1, 10, 4);
        assertEquals(10, band.getHeight());
        assertEquals(255, band.get(20, 5));
        ImageProcessor mean = ImProcessor.crop(rods, 4, 10, 4);
        assertEquals(4, mean.getHeight());
        assertEquals(255, mean.get(20, 0));
        assertEquals(0, mean.get(5, 0));

        FloatProcessor a = new FloatProcessor(4, 4), b = new FloatProcessor(4, 4);
        a.add(2);
        b.add(6);
        // Mode 0 of constant images 2 and 6 gives 4, their mean.
        assertEquals(4, ImProcessor.getProjection(0, new ImageProcessor[]{a, b}).getf(1, 1), 0);
    }

    @Test
    public void channelsCropWithAndWithoutScale() {
        ByteProcessor rods = mask(new Roi(10, 10, 30, 10));
        ImChannel ch = new ImChannel(0, new ImageProcessor[]{rods, (ImageProcessor) rods.duplicate()});
        // Crop pixel (10,8) is source (15,13) inside the rod, and (2,2) is source (7,7) outside
        // it.
        ImChannel crop = ch.crop(5, 5, 20, 10);
        assertEquals(20, crop.getWidth());
        assertEquals(255, crop.getProcessor(1).get(10, 8));
        assertEquals(0, crop.getProcessor(1).get(2, 2));
        // Scale 2 doubles the 20×10 crop to 40×20, and pixel (20,16) maps back to source (15,13)
        // inside the rod.
        ImChannel scaled = ch.crop(5, 5, 20, 10, 2);
        assertEquals(40, scaled.getWidth());
        assertEquals(20, scaled.getHeight());
        assertEquals(2, scaled.getScale(), 0);
        assertEquals(255, scaled.getProcessor().get(20, 16));
        // Cropping the channel leaves the source processor's ROI on the whole 80×30 image.
        assertEquals(new Rectangle(0, 0, 80, 30), rods.getRoi());
    }

    @Test
    public void segmentationCropsAndScalesTheParticle() {
        ByteProcessor rods = mask(new Roi(10, 10, 30, 10));
        Roi roi = ListOfRoi.getContourRoi(rods)[0];
        Parameter p = new Parameter();
        p.set("SCALE", 2);
        Segmentation s = new Segmentation(roi, 0, new ImChannel(0, new ImageProcessor[]{rods}), p, true);
        // 8 pixels of margin each side, enlarged twice.
        assertEquals(new Rectangle(16, 16, 60, 20), s.boundary.getBounds());
        // The rod has 30×10=300 pixels, and doubling both axes makes 1200.
        assertEquals(4 * 300, MaskTest.count(s.channels.getMask()));
        assertEquals(4 * 300, s.boundary.getContainedPoints().length);
    }

    @Test
    public void identicalOrFlippedImagesScoreZero() {
        // The small square at the top left makes the image differ from its upside-down copy, so a
        // match has to come from flipping.
        ImageProcessor ip = mask(new Roi(10, 10, 30, 10), new Roi(10, 2, 6, 6)).convertToFloat();
        ip.setMask(null);
        assertEquals(0, new ImProcessor(ip).getScore(0, new ImProcessor(ip.duplicate())).value, 1e-9);
        // upside down: flip mode 2 matches it, and the realigned copy leaves the item as it was
        ImageProcessor flipped = ip.duplicate();
        flipped.flipVertical();
        ImProcessor item = new ImProcessor(flipped);
        Score s = new ImProcessor(ip).getScore(0, item);
        assertEquals(0, s.value, 1e-9);
        assertEquals(2, s.orientation);
        // The pixels are copied before getItem, so the last assertion compares against the item's
        // state before the call.
        float[] pixels = ((float[]) flipped.getPixels()).clone();
        assertArrayEquals((float[]) ip.getPixels(), (float[]) item.getItem(s).getProcessor().getPixels(), 0);
        assertArrayEquals(pixels, (float[]) item.getProcessor().getPixels(), 0);
    }
}
