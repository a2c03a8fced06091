package iu.ducret.MicrobeJ;

import java.awt.Color;

/**
 * Told the new background colour when a paint scale changes its colours.
 */
public interface ColorListener {

    public void handleColor(Color color);
}
