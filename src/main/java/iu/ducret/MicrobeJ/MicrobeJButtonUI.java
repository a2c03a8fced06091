/*
 * Gives Swing buttons a flat look: installUI turns off the button's own fill, border, focus mark
 * and opacity, so paint alone draws a translucent rounded shade for the hover, pressed or selected
 * state before the usual text and icon.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A flat toolbar button: no border nor fill at rest, a light rounded background under the mouse
 * and a darker one while pressed or selected. Without a border (border false) it draws only the
 * background.
 */
public class MicrobeJButtonUI extends BasicButtonUI {

    private static final Color ROLLOVER = new Color(0, 0, 0, 30);
    private static final Color PRESSED = new Color(0, 0, 0, 60);
    private static final Color BORDER = new Color(0, 0, 0, 80);
    private final boolean border;

    public MicrobeJButtonUI() {
        this(true);
    }

    public MicrobeJButtonUI(boolean border) {
        this.border = border;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        // Without rollover enabled the model never reports isRollover, so no hover shade would
        // appear.
        b.setRolloverEnabled(true);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel m = b.getModel();
        if (b.isEnabled() && (m.isRollover() || m.isPressed() || m.isSelected())) {
            // A copy, so the antialiasing hint and colour don't reach super.paint; it is disposed
            // below.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(m.isPressed() || m.isSelected() ? PRESSED : ROLLOVER);
            // Width and height less one keep the right and bottom edges inside the component.
            g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 6, 6);
            if (border) {
                g2.setColor(BORDER);
                g2.drawRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 6, 6);
            }
            g2.dispose();
        }
        // Last, so the text and icon are drawn over the shade.
        super.paint(g, c);
    }
}
