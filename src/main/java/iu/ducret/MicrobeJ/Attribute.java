package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.geom.Rectangle2D;

/**
 * One measured value of an object checked against its filter, drawn as a label on the overlay.
 */
public interface Attribute {

    /**
     * This tells whether the value passes its filter.
     */
    boolean isAccepted();

    /**
     * The label is placed from the origin point and coloured by displayColor.
     */
    Rectangle2D toOverlay(Overlay overlay, DisplayColor displayColor, FloatPoint origin);
}
