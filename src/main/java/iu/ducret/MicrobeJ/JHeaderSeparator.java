package iu.ducret.MicrobeJ;

import javax.swing.JSeparator;

/**
 * Horizontal separator between groups of items in a popup menu.
 */
public class JHeaderSeparator extends JSeparator {

    private static final long serialVersionUID = 1L;

    public JHeaderSeparator() {
        // Horizontal, since the items of a popup menu are stacked vertically.
        super(JSeparator.HORIZONTAL);
    }
}
