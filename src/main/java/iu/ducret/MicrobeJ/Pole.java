package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * One end of a cell: origin is the point where the medial axis stops at that end.
 */
public class Pole implements Serializable {

    public FloatPoint origin;
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the given point itself, so later changes to it move the pole.
     */
    public Pole(FloatPoint origin) {
        this.origin = origin;
    }
}
