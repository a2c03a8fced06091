package iu.ducret.MicrobeJ;

import java.util.EventObject;

/**
 * A selection made on the image's overlay (the objects picked there), passed to the list panels.
 */
public class OverlaySelectionEvent extends EventObject {

    private final Object[] objects;
    private static final long serialVersionUID = 1L;

    public OverlaySelectionEvent(Object source, Object[] objects) {
        super(source);
        // The array is kept as given, not copied.
        this.objects = objects;
    }

    public Object[] getObjects() {
        return objects;
    }
}
