package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Random;

import org.junit.Test;

/**
 * Thresholding: every method of ImProcessor.getThresholdMethods() on rods, 8-, 16- and 32-bit,
 * bright on dark and dark on light.
 */
public class MaskTest {

    /**
     * 400 + 240 = 640 pixels.
     */
    static final int ROD_AREA = 40 * 10 + 12 * 20;

    /** Two rods (40x10 and 12x20) of 200 on 20, or of 40 on 200, plus Gaussian noise. */
    static ImageProcessor rods(int bits, boolean dark, double noise) {
        FloatProcessor fp = new FloatProcessor(80, 60);
        fp.setValue(dark ? 20 : 200);
        fp.fill();
        fp.setValue(dark ? 200 : 40);
        fp.fill(new Roi(10, 10, 40, 10));
        fp.fill(new Roi(20, 35, 12, 20));
        // A fixed seed keeps the noise, and so the thresholds, the same on every run.
        Random r = new Random(1);
        for (int i = 0; i < fp.getPixelCount(); i++) {
            fp.setf(i, fp.getf(i) + (float) (r.nextGaussian() * noise));
        }
        // The conversions do not rescale, so 8- and 16-bit images keep the grey levels of the
        // float image.
        return bits == 8 ? fp.convertToByte(false) : bits == 16 ? fp.convertToShort(false) : fp;
    }

    /**
     * Only pixels of exactly 255 count as foreground.
     */
    static int count(ImageProcessor mask) {
        int n = 0;
        for (int i = 0; i < mask.getPixelCount(); i++) {
            n += mask.get(i) == 255 ? 1 : 0;
        }
        return n;
    }

    /** The rods' centres are 255, the background 0, and the area about the rods'. */
    static void assertRods(String what, ImageProcessor mask, double tolerance) {
        // (30, 15) lies inside the 40×10 rod, (26, 45) inside the 12×20 rod, and (70, 50) in the
        // background.
        assertEquals(what, 255, mask.get(30, 15));
        assertEquals(what, 255, mask.get(26, 45));
        assertEquals(what, 0, mask.get(70, 50));
        // A tolerance is a fraction of the area: 0.2 allows ±128 pixels.
        assertEquals(what, ROD_AREA, count(mask), ROD_AREA * tolerance);
    }

    @Test
    public void everyGlobalMethodGivesWhiteRodsOnEitherBackground() {
        for (int bits : new int[]{8, 16, 32}) {
            for (boolean dark : new boolean[]{true, false}) {
                ImageProcessor ip = rods(bits, dark, 4);
                Parameter auto = new Parameter();
                auto.set("BACKGROUND", ImProcessor.AUTO_BACKGROUND);
                assertEquals(dark, ImProcessor.isDarkBackground(ip, auto));
                if (bits == 32) {
                    // On a float image of 0-1 values the auto level (a histogram bin) is read in those values.
                    ImageProcessor scaled = ip.duplicate();
                    scaled.multiply(1 / 255.0);
                    assertEquals(dark, ImProcessor.isDarkBackground(scaled, auto));
                }
                for (String method : AutoThresholder.getMethods()) {
                    // Percentile keeps a fixed share (half) of the pixels: here it takes in background.
                    if (!method.equals("Percentile")) {
                        assertRods(method + " " + bits + " " + dark, ImProcessor.getThresholdedMask(ip, method, 0, dark, ""), 0.2);
                    }
                }
                assertRods("Local Default " + bits, ImProcessor.getThresholdedMask(ip, "Local Default", 0, dark, ""), 0.2);
            }
        }
    }

    /**
     * The local methods, with their constants set through the settings keys; on 32-bit images the
     * levels are those of the 16-bit conversion (0-65535).
     */
    @Test
    public void everyLocalMethodGivesWhiteRodsOnEitherBackground() {
        for (int bits : new int[]{8, 16, 32}) {
            for (boolean dark : new boolean[]{true, false}) {
                ImageProcessor ip = rods(bits, dark, 2);
                // The local constants are 16-bit levels, so on 32-bit images they are scaled by
                // 65535 over the image range.
                double unit = bits == 32 ? 65535 / (ip.getMax() - ip.getMin()) : 1;
                for (String method : ImProcessor.AUTO_LOCAL) {
                    Parameter p = new Parameter();
                    p.set("METHOD", method);
                    p.set("BACKGROUND", dark ? ImProcessor.DARK_BACKGROUND : ImProcessor.LIGHT_BACKGROUND);
                    p.set("LOCAL_RADIUS", 15);
                    p.set(method.equals("Local Niblack") ? "LOCAL_PARAMETER_2" : "LOCAL_PARAMETER_1",
                            (method.equals("Local Bernsen") ? 40 : -15) * unit);
                    assertRods(method + " " + bits + " " + dark, ImProcessor.getThresholdedMask(ip, p.threshold), 0.1);
                }
            }
        }
    }

    @Test
    public void offsetShiftsTheLevelAndMaskBoundsStatistics() {
        ImageProcessor ip = rods(16, true, 4);
        Parameter p = new Parameter();
        p.set("BACKGROUND", ImProcessor.DARK_BACKGROUND);
        // With this offset the level becomes 300, above the rods' 200 plus noise of SD 4.
        int level = ImProcessor.getThreshold(ip, "Default", 2, true);
        p.set("OFFSET", 300 - level);
        // Levels above every pixel leave nothing.
        assertEquals(0, count(ImProcessor.getThresholdedMask(ip, p.threshold)));
        // Statistics under a mask: the rods' mean.
        ImageProcessor rods = ImProcessor.getThresholdedMask(ip, "Default", 0, true, "");
        // The mask restricts the statistics to the rods, so the mean is near their 200.
        assertEquals(200, new ImProcessor(ip).getImageStatistics(rods).mean, 2);
    }

    @Test
    public void fillHolesClosesARing() {
        // The ring is 30 wide with a hole of 16, so filling adds about π·8² ≈ 201 pixels, above
        // 150. The outside corner stays 0.
        ByteProcessor ring = new ByteProcessor(40, 40);
        ring.setValue(255);
        ring.fill(new OvalRoi(5, 5, 30, 30));
        ring.setValue(0);
        ring.fill(new OvalRoi(12, 12, 16, 16));
        int area = count(ring);
        ImProcessor.fillHoles(ring, 255, 0);
        assertEquals(255, ring.get(20, 20));
        assertEquals(0, ring.get(2, 2));
        assertTrue(count(ring) > area + 150);
    }

    /** Several shape filters in one detection: the active ones join, the inactive one is left out. */
    @Test
    public void activeShapeFiltersJoin() {
        Property a = new Property(), b = new Property(), off = new Property();
        a.set("AREA", "10-100");
        b.set("AREA", "50-400");
        b.set("EXCLUDE_ON_EDGES", false);
        b.set("SEGMENTATION", true);
        b.set("AREA_CUT_OFF", 2);
        b.set("EDGE_CORRECTION", true);
        b.set("EDGE_SIGMA", 3);
        off.set("ACTIVE", false);
        off.set("AREA", "0-5000");
        off.set("CONVEX_HULL", true);
        Parameter p = new Parameter();
        p.set("morphology_0", a);
        p.set("morphology_1", b);
        p.set("morphology_2", off);
        p.set("NB_MORPHOLOGY", 3);
        // The joined range runs from the smallest min to the largest max of the active filters.
        // The inactive filter's 0-5000 and its convex hull are left out.
        assertEquals(10, p.area.min, 0);
        assertEquals(400, p.area.max, 0);
        // 800 is twice the joined max of 400.
        assertEquals(800, p.getAreaMax(), 0);
        assertEquals(false, p.excludeOnEdges);
        assertEquals(3, p.threshold.edgeSigma, 0);
        assertTrue(p.threshold.isEdgesActive() && !p.convexHull);
    }
}
