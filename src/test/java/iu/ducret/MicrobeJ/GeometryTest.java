/*
 * Checks the geometry code: Segment axis trimming and width fans on a capsule outline,
 * ContourShape normalization, averaging and mirror scoring, DoublePolygon lengths, sub-lines,
 * seams and resampling, ROI extension, per-pixel projections, Geometry's statistics and heat-map
 * helpers, and threshold outlier handling. The helpers capsule, line and toFloat build the
 * fixtures; every test makes fresh ones, so no state is shared.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class GeometryTest {

    /** Outline of a horizontal capsule: straight part x 20..60 at y 50, radius 10. */
    private static DoublePolygon capsule() {
        // Right cap: 21 points from (60, 40) round to (60, 60). The left cap then runs from (20,
        // 60) to (20, 40), so the straight sides are the edges joining the caps, and the perimeter
        // is 2π·10 + 2·40.
        FloatPolygon fp = new FloatPolygon();
        for (int i = 0; i <= 20; i++) {
            double t = -Math.PI / 2 + Math.PI * i / 20;
            fp.addPoint(60 + 10 * Math.cos(t), 50 + 10 * Math.sin(t));
        }
        for (int i = 0; i <= 20; i++) {
            double t = Math.PI / 2 + Math.PI * i / 20;
            fp.addPoint(20 + 10 * Math.cos(t), 50 + 10 * Math.sin(t));
        }
        DoublePolygon outline = new DoublePolygon(new PolygonRoi(fp, Roi.POLYGON));
        outline.close();
        return outline;
    }

    /**
     * Reads the arguments as x, y pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static DoublePolygon line(double... xy) {
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        for (int i = 0; i < xy.length; i += 2) {
            p.addPoint(xy[i], xy[i + 1]);
        }
        return p;
    }

    /**
     * ContourShape takes float arrays, while Segment exposes doubles.
     */
    private static float[] toFloat(double[] d) {
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            f[i] = (float) d[i];
        }
        return f;
    }

    @Test
    public void segmentTrimsAxisAtPolesAndMeasuresWidths() {
        // The skeleton overshoots both caps. The poles project onto y = 50 at x = 20 and x = 60,
        // so the axis is 40 long, and at 1-pixel spacing it has 41 points.
        DoublePolygon skeleton = line(12, 50, 40, 50, 68, 50);
        Pole[] poles = {new Pole(new FloatPoint(20, 49)), new Pole(new FloatPoint(60, 51))};
        Segment seg = new Segment(capsule(), skeleton, poles, new Resolution(1));
        // cut at the projections of the pole origins, resampled at 1 pixel
        assertEquals(40, seg.getLength(), 1e-9);
        assertEquals(41, seg.axis.npoints);
        assertEquals(20, seg.axis.getFirst().x, 1e-6);
        for (double w : seg.getWidths()) {
            // Each width spans the full diameter, 2 × 10.
            assertEquals(20, w, 1e-3);
        }
        // pole fans: every ray from an axis end reaches the cap at its radius
        for (double[] fan : seg.getPoleWidths()) {
            assertEquals(Segment.NB_POLE_WIRE, fan.length);
            for (double r : fan) {
                assertEquals(10, r, 0.05);
            }
        }
        // reversed poles run the axis the other way
        Segment back = new Segment(capsule(), skeleton, new Pole[]{poles[1], poles[0]}, new Resolution(1));
        assertEquals(60, back.axis.getFirst().x, 1e-6);
        // no medial line: no widths
        assertEquals(0, new Segment(capsule(), null, null, null).getWidths().length);
    }

    @Test
    public void contourShapeRebuildsTheCellOutline() {
        // The poles sit on the axis, so the sides and pole fans are taken from a straight 40-long
        // axis; toFloat narrows them for ContourShape.
        DoublePolygon skeleton = line(12, 50, 68, 50);
        Segment seg = new Segment(capsule(), skeleton, new Pole[]{new Pole(new FloatPoint(20, 50)),
            new Pole(new FloatPoint(60, 50))}, new Resolution(1));
        float[][] side = {toFloat(seg.sides[0]), toFloat(seg.sides[1])};
        float[][] pole = {toFloat(seg.poles[0]), toFloat(seg.poles[1])};
        ContourShape shape = new ContourShape((float) seg.getLength(), side, pole, seg.axis);
        // normalized: axis vertical and centred, so the box is 2 radii wide and length + 2 radii high
        Rectangle2D.Float b = shape.getBounds(1);
        assertEquals(20, b.width, 0.1);
        assertEquals(60, b.height, 0.1);
        assertEquals(-30, b.y, 0.1);
        DoublePolygon outline = shape.getCellPolygon(1);
        // The rebuilt outline's perimeter should match the capsule's: 2π·10 + 80 ≈ 142.8.
        assertEquals(2 * Math.PI * 10 + 80, outline.getLength(false), 1);
        // the mean of two equal shapes is the same shape; a straight axis has no angularity
        ContourShape mean = ContourShape.getContourStat(12, new ContourShape[]{shape, shape});
        assertEquals(40, mean.getLength(), 1e-3);
        // At index 20, the middle of the 41-point axis, the mean side equals the radius, 10.
        assertEquals(10, mean.getSides()[1][20], 1e-3);
        for (double a : shape.getAngularities(10)) {
            assertEquals(0, a, 1e-6);
        }
        // a mirrored shape scores 0, and realigned with that score it is the shape
        float[][] narrow = {{4, 4, 4}, {6, 6, 6}}, wide = {{6, 6, 6}, {4, 4, 4}}, poles = {{5, 5}, {5, 5}};
        ContourShape mirrored = new ContourShape(20, wide, poles, skeleton);
        Score s = new ContourShape(20, narrow, poles, skeleton).getScore(0, mirrored);
        assertEquals(0, s.value, 1e-9);
        assertArrayEquals(narrow[0], mirrored.getItem(s).getSides()[0], 1e-6f);
    }

    @Test
    public void polylineLengthSubsAndProjection() {
        // Segment lengths are 5 and 6, so the open length is 11 and the length from vertex 1 to
        // vertex 2 is 6.
        DoublePolygon p = line(0, 0, 3, 4, 3, 10);
        assertEquals(11, p.getLength(true), 1e-9);
        assertEquals(6, p.getLength(1, 2), 1e-9);
        // a feature's distance on channel 0 is the position of the projection along its line
        Feature f = new Feature("f", p.getRoi(), 0, 0, new Parameter());
        // (-1, 7) projects onto the second segment at (3, 7), which lies 5 + 3 = 8 along the line.
        assertEquals(8, f.getDistWith(-1, 7, 0), 1e-6);
        // The sub-line runs backwards from (3, 8) to (0, 0): 4 + 5 = 9 long, and it starts at y =
        // 8.
        DoublePolygon s = p.sub(new FloatPoint(3, 8), new FloatPoint(0, 0));
        assertEquals(9, s.getLength(true), 1e-6);
        assertEquals(8, s.getFirst().y, 1e-6);
        p.reverse();
        assertEquals(10, p.getFirst().y, 1e-9);
        // a closed square: the closing side counts for the perimeter, and sub(3, 1) runs across the seam
        DoublePolygon sq = new DoublePolygon(Roi.POLYGON);
        sq.addPoint(0, 0);
        sq.addPoint(4, 0);
        sq.addPoint(4, 4);
        sq.addPoint(0, 4);
        assertEquals(12, sq.getLength(true), 1e-9);
        assertEquals(16, sq.getLength(false), 1e-9);
        assertEquals(8, sq.getLength(3, 1), 1e-9);
        assertEquals(3, sq.sub(3, 1).npoints);
        // resampling keeps the length and the ends
        DoublePolygon r = line(0, 0, 3, 4, 3, 10);
        // 23 points at 0.5 spacing put the corner at arc 5 exactly on index 10, so the length
        // stays 11 and the end stays at y = 10.
        r.setSize(23, false);
        assertEquals(23, r.npoints);
        assertEquals(11, r.getLength(true), 1e-9);
        assertEquals(10, r.ypoints[22], 1e-9);
        r.interpolate(2, false);
        assertEquals(6, r.npoints);
        assertEquals(10, r.getLength(true), 1e-6);
    }

    @Test
    public void roiOffsetExtendsLineAtBothEnds() {
        // Extending by 5 at each end adds 10 to the length; the first segment is horizontal, so
        // its start moves from x = 10 to x = 5.
        Roi roi = new PolygonRoi(new float[]{10, 20, 30}, new float[]{10, 10, 20}, 3, Roi.POLYLINE);
        Roi longer = ImProcessor.getRoiOffset(roi, 5);
        assertEquals(Roi.POLYLINE, longer.getType());
        assertEquals(new DoublePolygon(roi).getLength(true) + 10, new DoublePolygon(longer).getLength(true), 1e-4);
        assertEquals(5, longer.getFloatPolygon().xpoints[0], 1e-4);
    }

    @Test
    public void projectionStatisticsPerPixel() {
        // For 4, 1, 9, 2, 7: mean 4.6, max 9, min 1 and sum 23. The squared deviations sum to
        // 45.2, and over n - 1 = 4 they give sd = √11.3 ≈ 3.36.
        double[] values = {4, 1, 9, 2, 7};
        ImageProcessor[] ips = new ImageProcessor[values.length];
        for (int i = 0; i < values.length; i++) {
            ips[i] = new FloatProcessor(1, 1);
            ips[i].putPixelValue(0, 0, values[i]);
        }
        double sd = Math.sqrt(((4 - 4.6) * (4 - 4.6) + 3.6 * 3.6 + 4.4 * 4.4 + 2.6 * 2.6 + 2.4 * 2.4) / 4);
        double[][] expected = {{0, 4.6}, {1, 9}, {2, 1}, {3, 23}, {4, 4.6 - sd}, {5, 4}, {6, 4.6 + sd}, {11, 4}, {12, 4.6},
            {40, 3.2}, {60, 5.2}};
        for (double[] e : expected) {
            assertEquals("mode " + e[0], e[1], ImProcessor.getProjection((int) e[0], ips).getPixelValue(0, 0), 1e-4);
        }
        // NaN values are skipped
        assertEquals(2, Geometry.getStat(5, new double[]{Double.NaN, 1, 3}), 1e-9);
    }

    @Test
    public void numericRules() {
        double[] a = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Nine sorted values give a median of 5 and quartiles of 3 and 7. Four unsorted values are
        // sorted first, and their middle pair 2 and 3 average to 2.5.
        assertEquals(5, Geometry.median(a), 1e-9);
        assertEquals(3, Geometry.lowerQuartile(a), 1e-9);
        assertEquals(7, Geometry.higherQuartile(a), 1e-9);
        assertEquals(2.5, Geometry.median(new double[]{4, 1, 3, 2}), 1e-9);
        // a run across a closed outline's seam
        assertArrayEquals(new double[]{8, 9, 1, 2}, Geometry.copyOfRange(a, 7, 2), 0);
        assertEquals(1, Geometry.getPearsonCoefficient(new double[][]{{1, 2, 3}, {2, 4, 6}}), 1e-9);
        assertEquals(-1, Geometry.getPearsonCoefficient(new double[][]{{1, 2, 3}, {3, 2, 1}}), 1e-9);
        // heat map: the blur keeps the mass, the threshold blanks the faint cells
        float[][] map = new float[21][21];
        map[10][10] = 1;
        Geometry.convolveGaussian(map, 2, 2, .002);
        double sum = 0;
        for (float[] r : map) {
            for (float v : r) {
                sum += v;
            }
        }
        assertEquals(1, sum, 1e-3);
        assertEquals(1 / (8 * Math.PI), map[10][10], 1e-3);
        // Cells under 0.01, such as the corners, become NaN; max skips them and still returns the
        // peak.
        Geometry.threshold(map, 0.01f);
        assertTrue(Float.isNaN(map[0][0]));
        assertEquals(map[10][10], Geometry.max(map), 0);
    }

    @Test
    public void thresholdIgnoresOutlierTail() {
        // dark background around 20, objects around 200, plus a few very dark pixels at 0
        int[] hist = new int[256];
        for (int i = 15; i <= 25; i++) {
            hist[i] = 1000;
        }
        for (int i = 190; i <= 210; i++) {
            hist[i] = 100;
        }
        hist[0] = 3;
        int t = ImProcessor.getThreshold(hist, "Otsu", true);
        assertTrue("threshold " + t, t > 25 && t < 190);
        assertEquals(0, Geometry.removeOutliers(hist, 2, true)[0]);
        assertEquals(100, Geometry.removeOutliers(hist, 2, true)[200]);
    }
}
