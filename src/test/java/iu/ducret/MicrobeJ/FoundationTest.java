/*
 * Checks the basic value types: ImCalibration conversions and its XML round trip, PValue
 * significance and its floor label, label lookups on the value classes, Range parsing and
 * containment, coloured overlay labels from range attributes, and Java serialization of SafeRoi,
 * SafeIcon and ImProcessor. Two helpers serve the round trips: newDocument supplies an empty DOM
 * for getElement, and roundTrip rebuilds an object from its serialized bytes. Each test builds its
 * own fixtures, so no state passes between tests.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.measure.Calibration;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class FoundationTest {

    /**
     * The document is only a factory for the element; the element is read straight back by
     * getObject without ever being written out as text.
     */
    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * Serializes o into memory and reads a new object back, so every assertion on the result sees
     * only what survived serialization. The cast is unchecked because readObject returns Object,
     * and any non-serializable field reachable from o makes writeObject throw.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes its buffer before toByteArray is read;
        // without it the bytes could be cut short.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void calibrationConvertsBothWaysAndSurvivesXml() throws Exception {
        Calibration cal = new Calibration();
        // With 0.5 per pixel and origin 10, raw x 110 maps to (110 - 10) * 0.5 = 50. Areas scale
        // by 0.5 squared, so 16 square pixels become 4.
        cal.pixelWidth = cal.pixelHeight = 0.5;
        cal.setUnit("um");
        cal.xOrigin = 10;
        cal.fps = 10;
        ImCalibration c = new ImCalibration(cal);
        assertEquals(50, c.getX(110), 1e-9);
        assertEquals(110, c.getRawX(50), 1e-9);
        assertEquals(4, c.getArea(16), 1e-9);
        assertEquals(16, c.getRawArea(4), 1e-9);
        assertEquals(6, c.getRawDistance(c.getDistance(6)), 1e-9);
        // At 10 fps, frame 5 is 0.5 s and 0.5 s is frame 5. A speed of 2 pixels per frame is 2 *
        // 0.5 * 10 = 10 units per second.
        assertEquals(0.5, c.getTime(5), 1e-9);
        assertEquals(10, c.getVelocity(2), 1e-9);
        assertEquals(5, c.getFrame(0.5), 1e-9);
        assertEquals(cal.getUnit(), c.getUnit());
        // a calibration set on the parameters stays through the settings set after it
        Parameter p = new Parameter();
        // The calibration is set before a settings key, and assertSame checks that the very same
        // instance is still returned afterwards.
        p.setCalibration(c);
        p.set("AREA", "0-max");
        assertSame(c, p.getCalibration());
        // Covers a calibration built from an ImageJ Calibration and one built from a plain scale
        // and unit; each is written to an element, rebuilt, and compared by equals, by one
        // conversion and by its frame rate.
        for (ImCalibration original : new ImCalibration[] { c, new ImCalibration(0.2, "nm") }) {
            ImCalibration back = (ImCalibration) original.getObject(original.getElement(newDocument()));
            assertTrue(back.equals(original));
            assertEquals(original.getX(30), back.getX(30), 1e-6);
            assertEquals(original.fps, back.fps, 1e-9);
        }
    }

    @Test
    public void pValueSignificanceFloorAndXml() throws Exception {
        // 0.0001 lies inside [0, 0.05], so it is significant, and it is under the 0.001 floor, so
        // its label becomes "<0.001". 0.2 passes neither test.
        PValue p = new PValue(0.0001, new Range(0, 0.05), 0.001);
        assertTrue(p.isSignificant());
        assertTrue(p.isBelowThreshold());
        assertEquals("<0.001", p.getBelowThresholdLabel());
        PValue high = new PValue(0.2, new Range(0, 0.05), 0.001);
        assertFalse(high.isSignificant());
        assertFalse(high.isBelowThreshold());
        // Without the floor argument, even 0.0001 does not count as below threshold.
        assertFalse(new PValue(0.0001, new Range(0, 0.05)).isBelowThreshold());
        // The XML round trip must keep the formatted value and both bounds of the significance
        // range.
        PValue back = (PValue) p.getObject(p.getElement(newDocument()));
        assertEquals(p.getF(), back.getF());
        assertEquals(0.05, back.threshold.max, 1e-9);
        assertEquals(0, back.threshold.min, 1e-9);
        // A normality p-value's open range is written "max" and read back as such.
        PValue normal = new PValue(0.42, new Range(0.05, Double.MAX_VALUE));
        assertTrue(((PValue) normal.getObject(normal.getElement(newDocument()))).isSignificant());
    }

    @Test
    public void valuesAnswerTheirLabels() {
        // Coordinates print with two decimals separated by ';'. get returns boxed values, so the
        // expected x is the Float 1.5f.
        CoordinateValue xy = new CoordinateValue(1.5, -2);
        assertEquals("(1.50;-2.00)", xy.get());
        assertArrayEquals(new String[] { "x", "y" }, xy.getLabels());
        assertEquals(1.5f, xy.get("x"));
        assertArrayEquals(new String[] { "x", "y", "z" }, new CoordinateValue(1, 2, 3).getLabels());
        assertEquals("(1.00;2.00;3.00)", new CoordinateValue(1, 2, 3).get());

        ReferenceValue ref = new ReferenceValue(2, 5);
        assertEquals(2f, ref.get("origin"));
        assertEquals(5f, ref.get("center"));
        // A NaN centre switches the labels to LABELS1.
        assertArrayEquals(ReferenceValue.LABELS1, new ReferenceValue(2, Double.NaN).getLabels());

        // Per-section counts: {0,0} is undefined, {1,0} is unipolar, and {2,3} is bipolar. "count"
        // is their sum, 5, and "spots1" is section 1's count, 3.
        SectionCountValue none = new SectionCountValue("spots", new int[] { 0, 0 }, "polar");
        SectionCountValue one = new SectionCountValue("spots", new int[] { 1, 0 }, "polar");
        SectionCountValue both = new SectionCountValue("spots", new int[] { 2, 3 }, "polar");
        assertEquals("undefined", none.get("type"));
        assertEquals("unipolar", one.get("type"));
        assertEquals(true, one.get("unipolar"));
        assertEquals("bipolar", both.get("type"));
        assertEquals(false, both.get("unipolar"));
        assertEquals(5, both.get("count"));
        assertEquals(3, both.get("spots1"));
    }

    @Test
    public void rangesFromTextAndContains() {
        // A leading minus is read as the sign of min, giving [-2, 5]. "3-" leaves max open as
        // Double.MAX_VALUE, which prints as "max", and "7" alone gives the single-value range [7,
        // 7].
        Range r = new Range("-2-5");
        assertEquals(-2, r.min, 0);
        assertEquals(5, r.max, 0);
        Range open = new Range("3-");
        assertEquals(3, open.min, 0);
        assertEquals(Double.MAX_VALUE, open.max, 0);
        assertEquals("[3-max]", open.toString());
        Range single = new Range("7");
        assertTrue(single.contains(7) && !single.contains(7.1));
        // NaN is never contained. Setting exclusive inverts the test for real values only, so 6 is
        // then in, 0 is out, and NaN stays out.
        assertTrue(r.contains(0) && !r.contains(6) && !r.contains(Double.NaN));
        r.setExclusif(true);
        assertTrue(r.contains(6) && !r.contains(0) && !r.contains(Double.NaN));
    }

    @Test
    public void attributesAcceptOrRejectWithColouredLabels() {
        Overlay overlay = new Overlay();
        DisplayColor display = new DisplayColor(Color.YELLOW, new Font("SansSerif", Font.PLAIN, 10));
        // The LabelRange supplies the "area" prefix of the label. 50 lies in [10, 100] and is
        // accepted, 5 is rejected, and a NaN value is accepted.
        RangeAttribute in = new RangeAttribute(new LabelRange("area", new Range(10, 100)), 50);
        RangeAttribute out = new RangeAttribute(new Range(10, 100), 5);
        assertTrue(in.isAccepted());
        assertFalse(out.isAccepted());
        assertTrue(new RangeAttribute(new Range(10, 100), Double.NaN).isAccepted());
        in.toOverlay(overlay, display, new FloatPoint(3, 4));
        out.toOverlay(overlay, display, new FloatPoint(3, 20));
        // The stat's span [2, 8] is labelled as such and is not accepted against [0, 5].
        Stat stat = new Stat(new double[] { 2, 8 });
        RangeStatAttribute wide = new RangeStatAttribute(new Range(0, 5), stat);
        assertFalse(wide.isAccepted());
        wide.toOverlay(overlay, display, new FloatPoint(3, 40));
        // Each toOverlay call adds exactly one TextRoi. Accepted attributes are stroked green and
        // rejected ones red, and each label is placed at its given point.
        assertEquals(3, overlay.size());
        assertEquals("area: 50", ((TextRoi) overlay.get(0)).getText().trim());
        assertEquals(Color.GREEN, overlay.get(0).getStrokeColor());
        assertEquals(Color.RED, overlay.get(1).getStrokeColor());
        assertEquals("[2-8]", ((TextRoi) overlay.get(2)).getText().trim());
        assertEquals(3, overlay.get(0).getXBase(), 1e-6);
    }

    @Test
    public void savedRoisAndIconsComeBackTheSame() throws Exception {
        // The fixtures cover a spline-fitted polygon, an oval, text, a rectangle, a traced polygon
        // and a point ROI.
        PolygonRoi spline = new PolygonRoi(new float[] { 2, 20, 30, 12 }, new float[] { 3, 4, 25, 30 }, Roi.POLYGON);
        spline.fitSpline();
        Roi[] rois = { spline, new OvalRoi(5, 6, 20, 10), new TextRoi(4, 5, "cell", new Font("SansSerif", Font.BOLD, 12)),
            new Roi(1, 2, 30, 40), new PolygonRoi(new int[] { 2, 9, 9, 2 }, new int[] { 3, 3, 8, 6 }, 4, Roi.TRACED_ROI),
            new PointRoi(new float[] { 4, 7 }, new float[] { 5, 1 }) };
        // Stroke, fill and position are set before wrapping, so the round trip must restore them
        // along with the class, the type and each vertex to within 1e-3.
        for (Roi roi : rois) {
            roi.setStrokeColor(Color.CYAN);
            roi.setFillColor(Color.MAGENTA);
            roi.setPosition(3);
            Roi back = roundTrip(new SafeRoi(roi)).getRoi();
            assertEquals(roi.getType(), back.getType());
            assertEquals(roi.getClass(), back.getClass());
            assertEquals(3, back.getPosition());
            assertEquals(roi.getStrokeColor(), back.getStrokeColor());
            assertEquals(Color.MAGENTA, back.getFillColor());
            assertArrayEquals(roi.getFloatPolygon().xpoints, back.getFloatPolygon().xpoints, 1e-3f);
            assertArrayEquals(roi.getFloatPolygon().ypoints, back.getFloatPolygon().ypoints, 1e-3f);
        }
        // A 4x3 transparent image with one opaque green pixel at (1, 2). After the round trip, the
        // icon is drawn onto a fresh image to check that pixel and the still-transparent corner.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 2, 0xFF00FF00);
        ImageIcon icon = roundTrip(new SafeIcon(new ImageIcon(image))).getIcon();
        assertEquals(4, icon.getIconWidth());
        BufferedImage drawn = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        drawn.getGraphics().drawImage(icon.getImage(), 0, 0, null);
        assertEquals(0xFF00FF00, drawn.getRGB(1, 2));
        assertEquals(0, drawn.getRGB(0, 0));
        ColorProcessor rgb = new ColorProcessor(3, 2);
        // The pixel has a zero alpha byte and must come back as the same int.
        rgb.set(1, 1, 0x00FF8000);
        assertEquals(0x00FF8000, roundTrip(new ImProcessor(rgb)).getProcessor().get(1, 1));
    }
}
