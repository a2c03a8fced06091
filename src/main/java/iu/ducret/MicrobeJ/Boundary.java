package iu.ducret.MicrobeJ;

import ij.gui.TextRoi;

import java.awt.Color;
import java.awt.Font;

/**
 * Overlay labels of an object's boundary.
 */
public class Boundary {

    /**
     * A text at (x, y) in that font and colour; justification is TextRoi's LEFT, CENTER or RIGHT.
     */
    public static TextRoi getLabelRoi(String text, double x, double y, int justification, Font font, Color color) {
        TextRoi roi = new TextRoi(x, y, text, font);
        roi.setJustification(justification);
        roi.setStrokeColor(color);
        return roi;
    }
}
