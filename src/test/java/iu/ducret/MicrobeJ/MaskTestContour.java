package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Random;

import org.junit.Test;

/**
 * Tracing the objects of ImMask: area range, edges, holes, Location, edge correction, ROI masks.
 */
public class MaskTestContour {

    /**
     * Bright objects on dark (8-bit, noise): a rod of 30x8 at (10,10), a 3x3 speck, a rod on the
     * left edge and a ring of outer diameter 20 with a hole of 8.
     */
    static ImageProcessor scene() {
        // Pixel counts: the rod 240, the speck 9 (under the minimum area of 20), the edge rod
        // touching x = 0, and the ring.
        ByteProcessor ip = new ByteProcessor(80, 60);
        ip.setValue(20);
        ip.fill();
        ip.setValue(200);
        ip.fill(new Roi(10, 10, 30, 8));
        ip.fill(new Roi(60, 10, 3, 3));
        ip.fill(new Roi(0, 30, 20, 8));
        ip.fill(new OvalRoi(40, 30, 20, 20));
        ip.setValue(20);
        ip.fill(new OvalRoi(46, 36, 8, 8));
        Random r = new Random(2);
        for (int i = 0; i < ip.getPixelCount(); i++) {
            ip.set(i, ip.get(i) + (int) (r.nextGaussian() * 4));
        }
        return ip;
    }

    /**
     * Fixed defaults first, then key/value pairs that override them in order. An odd count fails
     * on the last key.
     */
    static Parameter parameters(Object... keyValues) {
        Parameter p = new Parameter();
        p.set("METHOD", "Default");
        p.set("BACKGROUND", ImProcessor.DARK_BACKGROUND);
        p.set("AREA", "20-max");
        for (int i = 0; i < keyValues.length; i += 2) {
            p.set((String) keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    static Contour[] contours(ImageProcessor ip, Parameter p) {
        // The mask sits at (5, 7) in image coordinates. The frame set here is what getFrame
        // returns.
        ImMask mask = new ImMask(ip, 5, 7, 1, p);
        mask.setPosition(2, 3);
        mask.setLocation(p.getLocation());
        return mask.getContour(0, p);
    }

    @Test
    public void contoursKeepTheAreaRangeDropEdgeObjectsAndKeepOrFillHoles() {
        Contour[] c = contours(scene(), parameters());
        // Only the rod and the ring: the speck is too small and the edge rod touches the border.
        assertEquals(2, c.length);
        // In image coordinates: the mask starts at (5, 7).
        assertEquals(new Rectangle(15, 17, 30, 8), c[0].getRoi().getBounds());
        assertEquals(240, c[0].getArea(), 12);
        assertEquals(3, c[0].getFrame());
        double filled = c[1].getArea();
        // With its hole filled the ring is π·10² ≈ 314. Keeping the hole leaves π·(10² - 4²) =
        // π·84.
        assertEquals(Math.PI * 100, filled, 25);

        assertEquals(3, contours(scene(), parameters("EXCLUDE_ON_EDGES", false)).length);
        Contour[] holes = contours(scene(), parameters("INCLUDE_HOLES", false));
        assertEquals(Math.PI * 84, holes[1].getArea(), 25);
        // The ring's box starts at 40 in the scene, so (10, 10) of its mask is the hole centre.
        assertEquals(0, holes[1].getRoi().getMask().get(10, 10));

        // The manual method with no levels set leaves no object.
        Contour[] none = contours(scene(), parameters("METHOD", "Manual"));
        assertEquals(0, none.length);
    }

    @Test
    public void locationKeepsOnlyItsArea() {
        Parameter p = parameters("LOCATION_RANGE", true, "LOCATION_AREA", new String[]{"0,0,42,60", "70 0 80 0 80 20"},
                "EXCLUDE_ON_EDGES", false);
        Contour[] c = contours(scene(), p);
        // The rod and the edge rod; the ring lies outside and the speck is too small anyway.
        assertEquals(2, c.length);
        // The edge rod at (0, 30) moved by (5, 7).
        assertEquals(new Rectangle(5, 37, 20, 8), c[1].getRoi().getBounds());
    }

    static FloatProcessor blurredRod() {
        FloatProcessor ip = new FloatProcessor(60, 40);
        ip.setValue(100);
        ip.fill();
        ip.setValue(1000);
        ip.fill(new Roi(10, 10, 40, 12));
        // A step from 100 to 1000, blurred, so the outline found depends on the level.
        new GaussianBlur().blurGaussian(ip, 2, 2, 0.01);
        return ip;
    }

    /**
     * Area of the blurred rod (40x12 = 480) thresholded at that fraction of its step, its outline
     * moved onto the edges of that channel of parent (0: itself) at that frame; -1: not moved.
     */
    static double area(double fraction, int edgeChannel, ImPlus parent, int frame) {
        FloatProcessor ip = blurredRod();
        // The level comes from the scaled 16-bit conversion. The offset makes level + offset =
        // fraction × 65535, a fraction of the step.
        int level = ImProcessor.getThreshold(ip.convertToShort(true), "Default", 2, true);
        Parameter p = parameters("OFFSET", (int) (fraction * 65535) - level, "EDGE_CORRECTION", edgeChannel >= 0,
                "EDGE_CHANNEL", edgeChannel, "EDGE_THICKNESS", 4.0);
        ImMask m = new ImMask(ip, 0, 0, 1, p);
        m.setParent(parent);
        m.setPosition(0, frame);
        return m.getContour(0, p)[0].getArea();
    }

    @Test
    public void edgeCorrectionMovesTheOutlinesOntoTheEdges() {
        // A low level takes in the blur and a high one cuts into the rod. Edge correction brings
        // both back to about 480.
        assertTrue(area(0.2, -1, null, 0) > 600);
        assertTrue(area(0.8, -1, null, 0) < 350);
        assertEquals(480, area(0.2, 0, null, 0), 30);
        assertEquals(480, area(0.8, 0, null, 0), 30);
        // The edge map from channel 2 of the image at the mask's slice and frame; the other planes
        // are blank, and a blank edge map leaves the outline where it was.
        ImagePlus imp = IJ.createImage("rods", "32-bit black", 60, 40, 2, 1, 2);
        imp.getStack().setProcessor(blurredRod(), imp.getStackIndex(2, 1, 2));
        assertEquals(480, area(0.2, 2, new ImPlus(imp), 1), 30);
        assertTrue(area(0.2, 2, new ImPlus(imp), 0) > 600);
    }

    @Test
    public void roiMaskIsTheMaskUnderEachRoi() {
        ImMask mask = new ImMask(scene(), 5, 7, 1, parameters());
        // The oval is in image coordinates. The ring's hole centre (50, 40) plus the offset (5, 7)
        // is (55, 47), which is (11, 11) inside the oval.
        Roi[] rois = {mask.getRoi(0, true, true)[0], new OvalRoi(44, 36, 22, 22)};
        ImageProcessor[] m = mask.getRoiMask(rois);
        assertEquals(2, m.length);
        // Each mask is the size of its ROI's box: the rod is 30 wide with 240 pixels.
        assertEquals(30, m[0].getWidth());
        assertEquals(240, MaskTest.count(m[0]), 12);
        // The mask under the ring's ROI keeps the hole.
        assertEquals(0, m[1].get(11, 11));
        // (3, 11) is image point (47, 47), inside the ring's band.
        assertEquals(255, m[1].get(3, 11));
    }
}
