/*
 * Tests of the edit toolbar for a detected list of cells: the reset button redetects on all
 * positions or the active one, chosen with the mouse wheel, and the parameters button uses the
 * panel passed to Result.setDetection. rods draws bright capsules on a dark slice, image stacks
 * two such slices with three rods in all, and settings gives the detection properties each test
 * starts from.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class ResultTestEdit {

    /** Horizontal rods (capsules) 10 wide on a dark slice: one per {x1, x2, y}. */
    static ByteProcessor rods(int[]... rods) {
        // The background is 20 and rod pixels are 200, on a 120×80 slice.
        ByteProcessor ip = new ByteProcessor(120, 80);
        ip.setValue(20);
        ip.fill();
        for (int[] r : rods) {
            for (int y = 0; y < 80; y++) {
                for (int x = 0; x < 120; x++) {
                    // dx is the distance past the straight part, from x1+5 to x2−5. Pixels within
                    // 5 of that segment form a rod from x1 to x2 with round ends.
                    double dx = Math.max(0, Math.max(r[0] + 5 - x, x - r[1] + 5));
                    if (Math.hypot(dx, y - r[2]) <= 5) {
                        ip.set(x, y, 200);
                    }
                }
            }
        }
        return ip;
    }

    /** Two slices: two rods on the first, one on the second. */
    static ImagePlus image() {
        ImageStack stack = new ImageStack(120, 80);
        stack.addSlice(rods(new int[]{10, 50, 20}, new int[]{60, 100, 50}));
        stack.addSlice(rods(new int[]{30, 80, 40}));
        return new ImagePlus("rods", stack);
    }

    static Property settings() {
        Property s = new Property();
        s.set("METHOD", "Default");
        s.set("BACKGROUND", ImProcessor.DARK_BACKGROUND);
        // A rod such as {10, 50, 20} covers roughly 30×11 pixels plus a disc of radius 5, about
        // 400, inside 100–800.
        s.set("AREA", "100-800");
        s.set("NAME", "cells");
        return s;
    }

    @Test
    public void emptyListResetsWithoutAskingOnThePositionChosenByTheWheel() {
        ImagePlus imp = image();
        Result cells = new Result("Bacteria");
        cells.setDetection(new ParticlePanel(null), new ImPlus(imp), settings());
        EditListPanelTool edit = new EditListPanelTool(cells);
        JButton reset = edit.buttonReset;
        assertEquals("Reset all the position", reset.getToolTipText());
        for (MouseWheelListener l : reset.getMouseWheelListeners()) {
            // One wheel step switches the button from all positions to the active one, as its
            // tooltip shows.
            l.mouseWheelMoved(new MouseWheelEvent(reset, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
        }
        assertEquals("Reset the active position", reset.getToolTipText());

        // Slice 2 holds one rod, so resetting the active position gives one row at position 2, and
        // its overlay ROIs are at position 2.
        imp.setSlice(2);
        reset.doClick();
        assertEquals(1, edit.table.getRowCount());
        assertEquals(2.0, cells.get(0).getD("position"), 0);
        for (Roi roi : imp.getOverlay().toArray()) {
            assertEquals(2, roi.getPosition());
        }

        // Resetting all positions finds 2 + 1 rods. Resetting slice 1 again keeps 3 rows, with 3
        // distinct ids and overlay ROIs on both slices.
        cells.reset(0);
        assertEquals(3, edit.table.getRowCount());
        imp.setSlice(1);
        cells.reset(1);
        assertEquals(3, edit.table.getRowCount());
        HashSet<Integer> ids = new HashSet<Integer>();
        for (Data d : cells.getData()) {
            ids.add(d.id);
        }
        assertEquals(3, ids.size());
        assertTrue(countOn(imp, 1) > 0 && countOn(imp, 2) > 0);

        // after setList the reset detects on the new list
        Result other = new Result("Bacteria");
        other.setDetection(new ParticlePanel(null), new ImPlus(image()), settings());
        edit.setList(other);
        // Still in active-position mode, and slice 1 of the new image holds two rods.
        reset.doClick();
        assertEquals(2, other.size());
    }

    static int countOn(ImagePlus imp, int slice) {
        int n = 0;
        for (Roi roi : imp.getOverlay().toArray()) {
            n += roi.getPosition() == slice ? 1 : 0;
        }
        return n;
    }

    @Test
    public void parametersButtonShowsTheCellsPanelAndGivesItsParametersBack() {
        Result cells = new Result("Bacteria");
        // Without setDetection there is no panel, so the button is disabled.
        assertFalse(new EditListPanelTool(cells).buttonParameter.isEnabled());
        ParticlePanel panel = new ParticlePanel(null);
        cells.setDetection(panel, new ImPlus(image()), settings());
        EditListPanelTool edit = new EditListPanelTool(cells);
        assertTrue(edit.buttonParameter.isEnabled());
        assertSame(panel, edit.pParameters);
        assertEquals("cells", panel.getTitle());
        // The title edited in the panel returns as NAME once updateParametersPanel runs.
        panel.setTitle("rods");
        cells.updateParametersPanel();
        assertEquals("rods", cells.getParameters().getS("NAME", ""));
    }

    @Test
    public void cellsPanelGivesBackTheSettingsAndResetDetectsWithTheAreaRangeEditedInIt() {
        BacteriaPanel panel = new BacteriaPanel(null);
        // Key and value pairs, set on the panel and read back one by one.
        Object[] values = {"METHOD", "Otsu", "BACKGROUND", 1, "AREA", "2-30", "EXCLUDE_ON_EDGES", false,
            "SEGMENTATION", true, "FEATURE", 2, "FEATURE_SOURCE", "Curvature", "SPOT_CHANNEL", 2, "NAME", "cells"};
        Property q = new Property();
        for (int i = 0; i < values.length; i += 2) {
            q.set((String) values[i], values[i + 1]);
        }
        panel.setParameters(q);
        Property back = panel.getTestParameters();
        for (int i = 0; i < values.length; i += 2) {
            assertEquals(values[i + 1], back.get((String) values[i]));
        }

        // At 0.2 µm per pixel a pixel is 0.04 µm². The long rod is roughly 380 pixels, about 15
        // µm², and the short one roughly 180 pixels, about 7 µm². Both fit in 0.5–20 µm².
        ImagePlus imp = new ImagePlus("rods", rods(new int[]{10, 50, 20}, new int[]{60, 80, 50}));
        imp.getCalibration().setUnit("micron");
        imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.2;
        Property s = settings();
        s.set("AREA", "0.5-20");
        Result cells = new Result("Bacteria");
        cells.setDetection(panel, new ImPlus(imp), s);
        EditListPanelTool edit = new EditListPanelTool(cells);
        edit.setImage(cells.getImage());
        edit.reset(0);
        assertEquals(2, cells.size());
        boolean labelled = false;
        for (Component c : panel.getComponents()) {
            if (c instanceof JTextField) {
                ((JTextField) c).setText("0.5-10");
            }
            // The label takes its unit from the image calibration.
            labelled |= c instanceof JLabel && ((JLabel) c).getText().equals("Area range (\u00B5m\u00B2)");
        }
        assertTrue(labelled);
        // Reads the edited text field into the settings before the next reset.
        cells.updateParametersPanel();
        cells.reset(0);
        assertEquals(1, cells.size());
        assertEquals(7.1, cells.get(0).getD("area"), 0.5);
    }
}
