package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The attributes of an object checked against its filter; the object is accepted when all are.
 */
public class ListOfAttribute {

    private final ArrayList<Attribute> attributes;

    public ListOfAttribute(ArrayList<? extends Attribute> attributes) {
        // A copy: later changes to the caller's list do not reach this one.
        this.attributes = new ArrayList<Attribute>(attributes);
    }

    public boolean isAccepted() {
        for (Attribute a : attributes) {
            if (!a.isAccepted()) {
                return false;
            }
        }
        // An empty list is accepted.
        return true;
    }

    /**
     * Draws the attributes one under the other from origin (green accepted, red rejected).
     */
    public void toOverlay(Overlay overlay, DisplayColor displayColor, FloatPoint origin) {
        double y = origin.y;
        for (Attribute a : attributes) {
            Rectangle2D bounds = a.toOverlay(overlay, displayColor, new FloatPoint(origin.x, y));
            // Each attribute is drawn below the previous one, moved down by the height it drew.
            y += bounds.getHeight();
        }
    }
}
