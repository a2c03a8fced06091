package iu.ducret.MicrobeJ;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;

/**
 * Turns a button into a button of several modes, one per tool: the mouse wheel moves the mode
 * (round the tools) and the button shows that tool's icon and tip; a click runs action(mode).
 */
public abstract class JButtonWheelListener implements MouseWheelListener {

    private final JButton button;
    private final EditTool[] tools;
    private int mode;

    public JButtonWheelListener(JButton button, EditTool[] tools) {
        this.button = button;
        this.tools = tools;
        // The lambda reads the mode field at click time, so a click uses the latest wheel mode.
        button.addActionListener(e -> action(mode));
        setMode(0);
    }

    /**
     * Shows the tool of that mode on the button.
     */
    public final void setMode(int mode) {
        // Stored even when out of range; the button then keeps its previous icon and tip, but
        // action still gets that mode.
        this.mode = mode;
        if (mode >= 0 && mode < tools.length) {
            button.setIcon(tools[mode].icon);
            button.setToolTipText(tools[mode].tip);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        int n = tools.length;
        if (n > 0) {
            // The double modulo keeps the mode in 0 to n - 1 for a backward turn. E.g. mode 0,
            // rotation -1, n 3: (-1 % 3 + 3) % 3 = 2.
            setMode(((mode + e.getWheelRotation()) % n + n) % n);
        }
    }

    /**
     * Runs the tool of that mode (a click on the button).
     */
    public abstract void action(int mode);
}
