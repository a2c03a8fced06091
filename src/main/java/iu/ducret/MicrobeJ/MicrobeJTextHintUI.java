package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * A text field look that shows a grey hint (e.g. "Title") while the field is empty.
 */
public class MicrobeJTextHintUI extends BasicTextFieldUI {

    private final String hint;

    public MicrobeJTextHintUI(String hint) {
        this.hint = hint;
    }

    /**
     * True when the hint shows: the field is empty.
     */
    public boolean isHintShown() {
        JTextComponent c = getComponent();
        // The component is null until installUI has run, and then no hint shows.
        return c != null && c.getText().isEmpty();
    }

    @Override
    protected void paintSafely(Graphics g) {
        // The field is painted first so the hint lies over its background.
        super.paintSafely(g);
        if (isHintShown()) {
            JTextComponent c = getComponent();
            Insets in = c.getInsets();
            g.setColor(Color.GRAY);
            g.setFont(c.getFont());
            // Centres the text between the insets: height 24, insets 2 and 2, ascent 12, descent 3
            // give y = 2 + (20 + 12 - 3) / 2 = 16.
            int y = in.top + (c.getHeight() - in.top - in.bottom + g.getFontMetrics().getAscent()
                    - g.getFontMetrics().getDescent()) / 2;
            g.drawString(hint, in.left + 2, y);
        }
    }
}
