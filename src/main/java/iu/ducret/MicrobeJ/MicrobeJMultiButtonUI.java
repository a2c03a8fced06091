package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The look of a button of several modes (JButtonWheelListener): the flat toolbar button with a
 * small mark in its lower right corner telling that the wheel changes its mode.
 */
public class MicrobeJMultiButtonUI extends MicrobeJButtonUI {

    private static final Color MARK = new Color(0, 0, 0, 140);

    public MicrobeJMultiButtonUI() {
        super(true);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The mark is drawn after the button so it lies over the icon.
        super.paint(g, c);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(MARK);
        int w = c.getWidth(), h = c.getHeight();
        // A right triangle with corners (w-2, h-6), (w-6, h-2) and (w-2, h-2): four pixels wide,
        // two pixels in from the corner.
        g2.fillPolygon(new int[]{w - 2, w - 6, w - 2}, new int[]{h - 6, h - 2, h - 2}, 3);
        g2.dispose();
    }
}
