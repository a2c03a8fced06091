/*
 * Checks feature detection along the axis of a synthetic cell. cell() draws a mask and a
 * second-channel image, traces the mask with ImageJ's Wand, measures the traced Particle on both
 * images and stores its Axis. find() turns key and value pairs into a FeatureParameter and calls
 * Feature.getFeature with that axis and those images. The fields written by cell() are read by
 * find(), so cell() must run first, and each cell() call replaces the earlier cell. The tests then
 * assert on the number of features, their class, relative position, size and ratio.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Wand;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import org.junit.Test;

/**
 * Feature detection along the axis of synthetic cells: a horizontal rod from x 20 to 100 around
 * y 30 (radius given along it), traced and measured as a detection does, with a second channel.
 */
public class FeatureTest {

    /**
     * Channel 1 is the mask and channel 2 the second image; the "Channel 2" source reads the
     * second.
     */
    private ImageProcessor[] ip;
    private Axis axis;

    private void cell(DoubleUnaryOperator radius, DoubleBinaryOperator channel2) {
        cell(radius, channel2, 0);
    }

    /** The rod turned by angle (radians) about its centre (60, 30). */
    private void cell(DoubleUnaryOperator radius, DoubleBinaryOperator channel2, double angle) {
        ByteProcessor mask = new ByteProcessor(120, 60);
        FloatProcessor c2 = new FloatProcessor(120, 60);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 120; x++) {
                // Each pixel centre (offset 0.5) is rotated about (60, 30) into the rod's frame,
                // with u along the rod and v across it.
                double u = 60 + (x + 0.5 - 60) * Math.cos(angle) + (y + 0.5 - 30) * Math.sin(angle);
                double v = 30 - (x + 0.5 - 60) * Math.sin(angle) + (y + 0.5 - 30) * Math.cos(angle);
                // Clamping u to the range 20 to 100 measures the distance to the nearest axis
                // point, so the rod gets round poles of radius radius(20) and radius(100).
                double cx = Math.max(20, Math.min(100, u));
                // With a radius of 8 and no rotation, rows 22 to 37 fall inside: row 37 has v
                // 37.5, which is 7.5 from the axis, while row 38 is 8.5 away. That makes the cell
                // 16 pixels wide.
                if (Math.hypot(u - cx, v - 30) <= radius.applyAsDouble(cx)) {
                    mask.set(x, y, 255);
                    // Outside the mask the second channel stays 0, which lowers a mean taken
                    // across the cell's edge.
                    c2.setf(x, y, (float) channel2.applyAsDouble(u, v));
                }
            }
        }
        Wand wand = new Wand(mask);
        // Tracing starts at (60, 30), which lies inside the rod for every radius these tests use,
        // including the pinch of radius 3.
        wand.autoOutline(60, 30, 255.0, 255.0, Wand.EIGHT_CONNECTED);
        Particle p = new Particle(-1, "p1", new PolygonRoi(wand.xpoints, wand.ypoints, wand.npoints, Roi.TRACED_ROI), 0, null, null);
        ip = new ImageProcessor[]{mask, c2};
        // The particle is measured before its axis is read.
        p.measure(ip, 0);
        axis = p.getAxis();
    }

    /** Features of that mode, with the mode's default settings but those given as key, value pairs. */
    private Feature[] find(int mode, String... settings) {
        Property p = new Property();
        // The mode is stored in the settings as well as passed to getFeature.
        p.set("FEATURE", mode);
        // Settings must come in pairs; an odd count reads past the end of the array.
        for (int i = 0; i < settings.length; i += 2) {
            p.set(settings[i], settings[i + 1]);
        }
        return Feature.getFeature(mode, axis, ip, new FeatureParameter(p));
    }

    private static double[] positions(Feature[] features) {
        double[] p = new double[features.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = features[i].rPosition;
        }
        // Sorting makes the comparison independent of the order in which features are returned.
        Arrays.sort(p);
        return p;
    }

    private static void assertMeasured(Feature f, Class<?> type) {
        assertSame(type, f.getClass());
        assertTrue(f.ratio > 0 && f.getLength() > 0 && f.getWidth() > 0 && f.getIntensity() >= 0);
        assertEquals(f.rPosition, f.getProperty().getD("RELATIVE_POSITION", -1), 1e-9);
    }

    private static double gauss(double x, double c, double s) {
        return Math.exp(-(x - c) * (x - c) / (2 * s * s));
    }

    @Test
    public void constrictionFindsThePinchAndSectionTheRunsBesideIt() {
        // The radius dips from 8 to 3 at x 60, the middle of the axis.
        cell(x -> 8 - 5 * gauss(x, 60, 4), (x, y) -> 20);
        Feature[] c = find(0, "FEATURE_SOURCE", "Width");
        assertEquals(1, c.length);
        assertMeasured(c[0], Constriction.class);
        assertEquals(0.5, c[0].rPosition, 0.05);
        assertTrue(c[0].ratio < 0.6 && c[0].getLength() < 10);
        Overlay labels = new Overlay();
        c[0].getAttributes(new Parameter().getShape(), 0).toOverlay(labels, new DisplayColor(null, new java.awt.Font("SansSerif", 0, 9)), new FloatPoint(0, 0));
        // The feature's attributes draw four labels.
        assertEquals(4, labels.size());
        // Inverted: the maxima of the same runs are at their edges, away from the pinch.
        Feature[] inverted = find(0, "FEATURE_MODE", "1", "FEATURE_SOURCE", "Width");
        assertTrue(Math.abs(inverted[0].rPosition - 0.5) > 0.02 && inverted[0].ratio > c[0].ratio);
        // Narrowing the threshold to 0-0.3 removes the constriction.
        assertEquals(0, find(0, "FEATURE_SOURCE", "Width", "FEATURE_THRESHOLD", "0-0.3").length);

        Feature[] s = find(2, "FEATURE_SOURCE", "Width");
        // The two sections are the runs on either side of the pinch.
        assertEquals(2, s.length);
        assertMeasured(s[0], Section.class);
        assertTrue(s[0].getRoi() instanceof SectorRoi);
        assertEquals(0, find(2, "FEATURE_SOURCE", "Width", "FEATURE_THRESHOLD", "1.1-max").length);
    }

    @Test
    public void theStartKeepsAndDrawsTheFeaturesOfEachCell() {
        cell(x -> 8 - 5 * gauss(x, 60, 4), (x, y) -> 20);
        Property s = new Property();
        s.set("METHOD", "Default");
        s.set("BACKGROUND", 0);
        s.set("AREA", "100-max");
        s.set("EXCLUDE_ON_EDGES", false);
        s.set("FEATURE", 0);
        s.set("FEATURE_SOURCE", "Width");
        Overlay overlay = new Overlay();
        // The full detection keeps the one particle with an area of at least 100. The particle
        // owns the constriction as its child, and the last overlay entry has the child's bounds.
        ParameterTester t = new ParticlePanel(null).getTester(new ImPlus(new ImagePlus("cell", ip[0])), s, false, false, overlay);
        assertEquals(1, t.getParticles().size());
        ArrayList<Particle> children = t.getParticles().get(0).getChildren();
        assertEquals(1, children.size());
        assertSame(Constriction.class, children.get(0).getClass());
        assertEquals(children.get(0).getRoi().getBounds(), overlay.get(overlay.size() - 1).getBounds());
    }

    @Test
    public void septumFindsTheBandAcrossTheCell() {
        // A bright band 5 units wide across the rod's middle; its 16-unit length across the cell
        // is the cell's width of 2 × 8.
        cell(x -> 8, (x, y) -> x >= 58 && x < 63 ? 200 : 20);
        Feature[] s = find(1, "FEATURE_SOURCE", "Channel 2");
        assertEquals(1, s.length);
        assertMeasured(s[0], Septum.class);
        assertEquals(0.5, s[0].rPosition, 0.05);
        // Length across the cell, width the band's extent along the axis.
        assertEquals(16, s[0].getLength(), 2);
        assertTrue(s[0].getWidth() >= 3 && s[0].getWidth() <= 9);
        // With the threshold starting at 20, no septum is found.
        assertEquals(0, find(1, "FEATURE_SOURCE", "Channel 2", "FEATURE_THRESHOLD", "20-max").length);
        // A dark band: the minimum of the run below the threshold.
        cell(x -> 8, (x, y) -> x >= 58 && x < 63 ? 2 : 100);
        Feature[] dark = find(1, "FEATURE_MODE", "1", "FEATURE_SOURCE", "Channel 2", "FEATURE_THRESHOLD", "0-0.5", "FEATURE_POSITION", "0.2-0.8");
        assertEquals(1, dark.length);
        assertEquals(0.5, dark[0].rPosition, 0.05);
        // A channel past the images gives no profile.
        assertEquals(0, find(1, "FEATURE_SOURCE", "Channel 4", "FEATURE_THRESHOLD", "0-max").length);
    }

    @Test
    public void nucleusFindsTheBlobs() {
        // Two blobs at x 40 and 80. Over the rod's span from 12 to 108, poles included, these lie
        // at 28/96 ≈ 0.29 and 68/96 ≈ 0.71.
        cell(x -> 8, (x, y) -> 20 + 200 * gauss(x, 40, 4) * gauss(y, 30, 4) + 200 * gauss(x, 80, 4) * gauss(y, 30, 4));
        Feature[] n = find(4, "FEATURE_SOURCE", "Channel 2");
        assertEquals(2, n.length);
        assertMeasured(n[0], Nucleus.class);
        assertTrue(n[0].getRoi() instanceof SectorRoi);
        double[] p = positions(n);
        assertEquals(0.29, p[0], 0.06);
        assertEquals(0.71, p[1], 0.06);
        cell(x -> 8, (x, y) -> 20);
        assertEquals(0, find(4, "FEATURE_SOURCE", "Channel 2").length);
    }

    @Test
    public void theProfileCombinesThePixelsAcrossTheAxis() {
        cell(x -> 8, (x, y) -> 20);
        // 30 pixels across a 16 pixels wide cell: the mean counts the background, unless the
        // boundary keeps the pixels inside the cell; the maximum does not.
        Feature[] mean = find(2, "FEATURE_SOURCE", "Channel 2", "FEATURE_METHOD", "0", "FEATURE_THRESHOLD", "0-max", "FEATURE_THICKNESS", "30");
        Feature[] inside = find(2, "FEATURE_SOURCE", "Channel 2", "FEATURE_METHOD", "0", "FEATURE_THRESHOLD", "0-max", "FEATURE_THICKNESS", "30", "FEATURE_BOUNDARY", "true");
        Feature[] max = find(2, "FEATURE_SOURCE", "Channel 2", "FEATURE_METHOD", "0", "FEATURE_THRESHOLD", "0-max", "FEATURE_THICKNESS", "30", "FEATURE_PROFILE_METHOD", "1");
        assertEquals(1, mean.length);
        // Thirty pixels across, only 16 of them inside the cell at value 20 and the rest 0, give a
        // mean of 20 × 16 / 30 ≈ 10.7.
        assertEquals(11, mean[0].ratio, 1.5);
        assertEquals(20, inside[0].ratio, 1.5);
        assertEquals(20, max[0].ratio, 0.5);
    }

    @Test
    public void patchFindsThePolesOnTheContourAndTheMedialAxis() {
        // Bright caps beyond x 28 and x 92 mark both poles.
        cell(x -> 8, (x, y) -> x < 28 || x > 92 ? 200 : 20);
        for (String mode : new String[]{"0", "1"}) {
            Feature[] p = find(3, "FEATURE_MODE", mode, "FEATURE_SOURCE", "Channel 2", "FEATURE_THICKNESS", "3");
            assertEquals(2, p.length);
            assertSame(Patch.class, p[0].getClass());
            assertTrue(p[0].getLength() > 0 && p[0].getIntensity() > 0);
            assertEquals(0, find(3, "FEATURE_MODE", mode, "FEATURE_SOURCE", "Channel 2", "FEATURE_THICKNESS", "3", "FEATURE_THRESHOLD", "5-max").length);
        }
        // A plain cell: nothing along its outline, whose curvature is highest at the two poles.
        cell(x -> 8, (x, y) -> 20);
        assertEquals(0, find(3, "FEATURE_SOURCE", "Channel 2", "FEATURE_THICKNESS", "3").length);
        // On the plain cell, channel 2 gives no patch but curvature gives two.
        assertEquals(2, find(3, "FEATURE_SOURCE", "Curvature").length);
    }

    @Test
    public void aRodWithNoWaistHasNoConstrictionAndCurvaturePatchesOnlyAtItsPoles() {
        for (double angle : new double[]{0, 0.2, 0.35, 0.5}) {
            // This radius reaches 0 at x 20 and 100, since (40)² = 1600, and is widest in the
            // middle, so there is no waist; the rotated cases test the same thing off-axis.
            cell(x -> 10 * Math.sqrt(1 - (x - 60) * (x - 60) / 1600), (x, y) -> 20, angle);
            assertEquals(0, find(0, "FEATURE_SOURCE", "Width").length);
            cell(x -> 8 - 5 * gauss(x, 60, 4), (x, y) -> 20, angle);
            Feature[] c = find(0, "FEATURE_SOURCE", "Width");
            assertEquals(1, c.length);
            assertEquals(0.5, c[0].rPosition, 0.05);
            cell(x -> 8, (x, y) -> 20, angle);
            Feature[] p = find(3, "FEATURE_SOURCE", "Curvature");
            assertEquals(2, p.length);
            for (Feature f : p) {
                java.awt.Rectangle r = f.getRoi().getBounds();
                // The pole ends lie 40 pixels from the centre, so a box centred more than 35 away
                // sits at a pole.
                assertTrue(Math.hypot(r.getCenterX() - 60, r.getCenterY() - 30) > 35);
            }
        }
    }

    @Test
    public void bulgeIsMode5() {
        // The radius swells from 7 to 12 at the middle. Mode 5 runs with its default settings.
        cell(x -> 7 + 5 * gauss(x, 60, 5), (x, y) -> 20);
        Feature[] b = find(5);
        assertEquals(1, b.length);
        assertMeasured(b[0], Bulge.class);
        assertEquals(0.5, b[0].rPosition, 0.05);
        cell(x -> 8 - 5 * gauss(x, 60, 4), (x, y) -> 20);
        assertEquals(0, find(5).length);
    }

    @Test
    public void tablesAnswerForEachMode() {
        Class<?>[] classes = {Constriction.class, Septum.class, Section.class, Patch.class, Nucleus.class};
        for (int mode = 0; mode < 5; mode++) {
            // Modes 0 to 4 map to these five classes, and only modes below 3 treat "width" as
            // multi-axis.
            assertSame(classes[mode], Feature.getFeatureClass(mode));
            assertTrue(Feature.getSourceLabels(mode).length > 0);
            assertEquals(mode < 3, Feature.isFeatureMultiAxis(mode, "width"));
        }
        // Mode 5 and an unknown name both give the base Feature class.
        assertSame(Feature.class, Feature.getFeatureClass(5));
        assertSame(Feature.class, Feature.getFeatureClass("Unknown"));
        assertArrayEquals(Feature.FEATURE_MODE_WIDTH, Feature.getModeLabels(0, 0));
        assertArrayEquals(Feature.FEATURE_MODE_INTENSITY, Feature.getModeLabels(1, 0));
        assertArrayEquals(Patch.PATCH_MODE, Feature.getModeLabels(3, 0));
        assertEquals("Channel 1", Feature.getSourceLabels(4)[0]);
        assertFalse(Feature.isFeatureMultiAxis(0, "length"));
        assertArrayEquals(new boolean[]{false, false, true, false}, Feature.getActiveOptions(0, 1));
        assertArrayEquals(new boolean[]{false, true, false, true}, Feature.getActiveOptions(4, 0));
    }
}
