package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * The colour and font an overlay item is drawn with.
 */
public class DisplayColor implements Serializable {

    public final Color color;
    public final Font font;
    private static final long serialVersionUID = 1L;

    public DisplayColor(Color color, Font font) {
        this.color = color;
        this.font = font;
    }

    public Color getColor() {
        return color;
    }
}
