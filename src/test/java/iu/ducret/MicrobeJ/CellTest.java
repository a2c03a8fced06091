/*
 * Tests of the cell detection as ParticlePanel.getTester runs it on synthetic rods drawn by rod
 * and laid out by field, with settings built by settings(). detect hands each image over as an
 * ImPlus together with an Overlay, which the detection fills with outlines, axes and coloured text
 * labels that labels() reads back. The tests check the counts of accepted and rejected objects,
 * the splitting of touching rods, measurements in calibrated units and profile normalisation.
 * Further tests cover the Manual and ROI Manager methods, the error shown with no image open, and
 * how ParticlePanel keeps its parameters.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The cell detection as Plugins > Cell Analysis runs it: ParticlePanel.getTester on a synthetic
 * image of rods (capsules), with the settings keys of MJ.getSettings.
 */
public class CellTest {

    /** Draws a capsule (rod) of that width from (x1, y1) to (x2, y2), the caps included. */
    static void rod(ImageProcessor ip, double x1, double y1, double x2, double y2, double width, int value) {
        // Both ends are moved inward by the radius, so the cap centres sit r inside the given
        // points and the capsule spans exactly from end to end. For example, rod 20..60 with width
        // 10 keeps the segment 25..55, and its caps reach 20 and 60.
        double r = width / 2, dx = x2 - x1, dy = y2 - y1, l = Math.hypot(dx, dy);
        double ux = dx / l, uy = dy / l;
        x1 += ux * r;
        y1 += uy * r;
        x2 -= ux * r;
        y2 -= uy * r;
        double l2 = l - width;
        // Each pixel centre (x + 0.5) is projected onto the axis, with t clamped to [0, l2]; the
        // pixel is set when its distance to that nearest axis point is at most r.
        for (int y = 0; y < ip.getHeight(); y++) {
            for (int x = 0; x < ip.getWidth(); x++) {
                double px = x + 0.5 - x1, py = y + 0.5 - y1;
                double t = Math.max(0, Math.min(l2, px * ux + py * uy));
                if (Math.hypot(px - t * ux, py - t * uy) <= r) {
                    ip.set(x, y, value);
                }
            }
        }
    }

    /** Three rods, a small blob and a rod cut by the left border on a 120 x 100 image. */
    static ByteProcessor field(boolean dark) {
        ByteProcessor ip = new ByteProcessor(120, 100);
        // A dark field has bright rods (200) on 20; a light field has dark rods (40) on 220.
        int bg = dark ? 20 : 220, fg = dark ? 200 : 40;
        ip.setValue(bg);
        ip.fill();
        rod(ip, 20, 15, 60, 15, 10, fg);
        rod(ip, 80, 10, 80, 50, 8, fg);
        rod(ip, 30, 40, 60, 70, 10, fg);
        // The ends are closer than the width, so l2 is negative and t always clamps to 0, which
        // draws a disc of radius 2.5: the small blob the tests expect to be rejected for its area.
        rod(ip, 100, 80, 103, 82, 5, fg);
        // The rod starts at x = -10, so the left border cuts it and it touches the image edge.
        rod(ip, -10, 85, 20, 85, 10, fg);
        return ip;
    }

    static Property settings(String background, boolean split) {
        Property s = new Property();
        s.set("METHOD", "Default");
        // BACKGROUND is stored as the index of the name in MJ.BACKGROUNDS, not as the name. AREA
        // is in calibrated units, which are pixels on an uncalibrated image.
        s.set("BACKGROUND", java.util.Arrays.asList(MJ.BACKGROUNDS).indexOf(background));
        s.set("AREA", "100-600");
        s.set("EXCLUDE_ON_EDGES", true);
        s.set("SEGMENTATION", split);
        s.set("FEATURE", -1);
        return s;
    }

    static ParameterTester detect(ImagePlus imp, Property settings, Overlay overlay) {
        return new ParticlePanel(null).getTester(new ImPlus(imp), settings, false, false, overlay);
    }

    static ArrayList<String> labels(Overlay overlay, Color color) {
        ArrayList<String> list = new ArrayList<String>();
        for (Roi roi : overlay.toArray()) {
            // Only text labels of the given stroke colour count, with their text trimmed.
            if (roi instanceof TextRoi && color.equals(roi.getStrokeColor())) {
                list.add(((TextRoi) roi).getText().trim());
            }
        }
        return list;
    }

    @Test
    public void detectsEveryPositionAndLabelsTheRejected() {
        ImageStack stack = new ImageStack(120, 100);
        for (int i = 0; i < 3; i++) {
            stack.addSlice(field(false));
        }
        ImagePlus imp = new ImagePlus("stack", stack);
        // setDimensions makes the three slices frames, so each roi's position is its frame, from 1
        // to 3.
        imp.setDimensions(1, 1, 3);
        Overlay overlay = new Overlay();
        ParameterTester tester = detect(imp, settings("auto", false), overlay);
        // In each frame the three rods (about 378, 306 and 403 pixels) fall within 100-600, while
        // the blob (too small) and the border rod are rejected: 3 x 3 accepted and 3 x 2 rejected.
        assertEquals(9, tester.getParticles().size());
        assertEquals(6, tester.getRejected().size());
        for (int frame = 1; frame <= 3; frame++) {
            int outlines = 0, axes = 0;
            for (Roi roi : overlay.toArray()) {
                if (roi.getPosition() == frame) {
                    // Yellow is the default BOUNDARY_COLOR of ShapeFilter, so these are the
                    // accepted outlines; each also gets a polyline axis.
                    outlines += Color.YELLOW.equals(roi.getStrokeColor()) ? 1 : 0;
                    axes += roi.getType() == Roi.POLYLINE ? 1 : 0;
                }
            }
            assertEquals(3, outlines);
            assertEquals(3, axes);
        }
        ArrayList<String> red = labels(overlay, Color.RED);
        assertEquals(6, red.size());
        assertTrue(red.contains("area: 16") && red.contains("edge: 1"));
        assertTrue(labels(overlay, Color.GREEN).contains("area: 188"));
        // dark background, the border rod accepted when edges are allowed
        Property s = settings("dark", false);
        // With edges allowed on a dark field, the border rod joins the three rods, and the blob is
        // still rejected by its area.
        s.set("EXCLUDE_ON_EDGES", false);
        tester = detect(new ImagePlus("dark", field(true)), s, new Overlay());
        assertEquals(4, tester.getParticles().size());
        assertEquals(4, tester.getResult().size());
    }

    @Test
    public void splitsTouchingCellsOnlyWhenAsked() {
        ImageProcessor ip = new ByteProcessor(100, 100);
        rod(ip, 10, 50, 50, 50, 10, 255);
        rod(ip, 52, 50, 92, 50, 10, 255);
        // A thin bridge of width 4 joins the two rods into one object of about 700 pixels, over
        // the AREA maximum of 600.
        rod(ip, 45, 50, 57, 50, 4, 255);
        Overlay overlay = new Overlay();
        ParameterTester off = detect(new ImagePlus("pair", ip), settings("dark", false), overlay);
        assertEquals(0, off.getParticles().size());
        assertEquals(1, off.getRejected().size());
        assertTrue(labels(overlay, Color.RED).get(0).startsWith("area: 7"));
        // With SEGMENTATION on, the object (under AREA_CUT_OFF, 3 x 600) is split back into two
        // rods of length 40 and width 10.
        ParameterTester on = detect(new ImagePlus("pair", ip), settings("dark", true), new Overlay());
        assertEquals(2, on.getParticles().size());
        for (Particle p : on.getParticles()) {
            assertEquals(40, p.getLength(), 2);
            assertEquals(10, p.getWidth(), 1);
        }
    }

    @Test
    public void measuresRodsInImageUnits() {
        ImagePlus imp = new ImagePlus("calibrated", field(true));
        imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.1;
        imp.getCalibration().setUnit("micron");
        Property s = settings("dark", false);
        // At 0.1 micron per pixel, 1-6 square microns is the same 100-600 pixels; the rod areas
        // 378.5, 306 and 403 pixels become 3.785, 3.06 and about 4.03.
        s.set("AREA", "1-6");
        s.set("FEATURE", 2);
        s.set("FEATURE_SOURCE", "Width");
        ParameterTester tester = detect(imp, s, new Overlay());
        ArrayList<Particle> cells = tester.getParticles();
        assertEquals(3, cells.size());
        double[][] expected = {{4, 1, 3.785}, {4, 0.8, 3.06}, {4.243, 1, 3.99}};
        for (int i = 0; i < 3; i++) {
            Particle p = cells.get(i);
            Data row = tester.getResult().get(i);
            assertEquals(expected[i][0], row.getD("length"), 0.2);
            assertEquals(expected[i][1], row.getD("width"), 0.1);
            assertEquals(expected[i][2], row.getD("area"), 0.2);
            Segment segment = p.getSegment();
            // Segment widths stay in pixels, so the expected micron width is turned back by ten.
            double w = expected[i][1] * 10;
            for (double width : segment.getWidths()) {
                assertEquals(w, width, 1.5);
            }
            for (double[] pole : segment.getPoleWidths()) {
                assertEquals(7, pole.length);
                for (double r : pole) {
                    assertEquals(w / 2, r, 1.2);
                }
            }
            // The cell polygon's bounds have the length as height and the width as width, both in
            // microns.
            Rectangle2D.Float b = ((ShapeValue) row.get("shape")).getShape().getCellPolygon(1).getFloatBounds();
            assertEquals(expected[i][0], b.height, 0.2);
            assertEquals(expected[i][1], b.width, 0.15);
        }
        Axis axis = cells.get(0).getAxis();
        double[] widths = axis.getWidths(axis.get(Axis.MEDIAL), new ImCalibration(imp.getCalibration()));
        // The medial width at the middle of the first rod is 10 pixels, which is 1 micron once the
        // calibration is applied.
        assertEquals(1, widths[widths.length / 2], 0.05);
        Roi sector = axis.getTranservalSectionRoi(10, 20, axis.get(Axis.MEDIAL));
        assertEquals(100, sector.getContainedPoints().length, 15);
        // The sections of the width profile have their widths in the image's units too.
        assertEquals(1, tester.getResult().getSubResult("Section").get(0).getD("width"), 0.1);
    }

    @Test
    public void normalisesProfilesAsTheDetectionMethodSays() {
        ImagePlus imp = new ImagePlus("f", field(true));
        Axis axis = detect(imp, settings("dark", false), new Overlay()).getParticles().get(0).getAxis();
        double[] raw = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22};
        // The modes are checked by single values: 0 leaves the profile unchanged, 1 and 7 bring
        // the middle value 12 to 1, 4 brings the last value 22 to 1, and 3 makes it 11, eleven
        // times the first value 2.
        assertArrayEquals(raw, axis.getProfile(raw, 0), 1e-9);
        assertEquals(1, axis.getProfile(raw, 1)[5], 1e-9);
        assertEquals(1, axis.getProfile(raw, 4)[10], 1e-9);
        assertEquals(11, axis.getProfile(raw, 3)[10], 1e-9);
        assertEquals(1, axis.getProfile(raw, 7)[5], 1e-9);
        double[][] sides = {{1, 2}, {3, 4}};
        // flip swaps the two sides, so the first row becomes {3, 4}.
        Axis.flip(sides);
        assertArrayEquals(new double[]{3, 4}, sides[0], 0);
    }

    /** Manual and ROI Manager (no manager can be made headless) skip the threshold and find nothing. */
    @Test
    public void manualAndRoiManagerMethodsSkipTheThreshold() {
        for (String method : new String[]{"Manual", "ROI Manager"}) {
            Property s = settings("dark", false);
            s.set("METHOD", method);
            assertEquals(0, detect(new ImagePlus("f", field(true)), s, new Overlay()).getParticles().size());
        }
    }

    @Test
    public void showsAnErrorWhenNoImageIsOpen() {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The error text goes to System.out, which is captured and restored in finally even if run
        // throws.
        System.setOut(new PrintStream(text));
        MJ plugin = new MJ();
        try {
            // No current image is left, so run must stop before making a tester.
            WindowManager.setTempCurrentImage(null);
            plugin.run("");
        } finally {
            System.setOut(out);
        }
        assertTrue(text.toString().contains("no image"));
        assertNull(plugin.getTester());
    }

    @Test
    public void particlePanelKeepsItsParametersAndTakesTheImageUnit() {
        ParticlePanel panel = new ParticlePanel(null);
        Property p = new Property();
        p.set("NAME", "cells");
        p.set("UNIT", "nm");
        p.set("ACTIVE", false);
        // NAME, UNIT and ACTIVE must come back unchanged from getParameters.
        panel.setParameters(p);
        Property q = panel.getParameters();
        assertEquals("cells", q.getS("NAME", ""));
        assertEquals("nm", q.getS("UNIT", ""));
        assertFalse(q.getB("ACTIVE", true));
        ImagePlus imp = new ImagePlus("f", field(true));
        imp.getCalibration().setUnit("micron");
        // Setting an image replaces the unit with the image's short length unit.
        panel.setImage(new ImPlus(imp));
        assertEquals(new ImPlus(imp).getShortLengthUnit(), panel.getUnit());
    }
}
