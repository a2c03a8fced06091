/*
 * Immutable scoring result holding a value with orientation and mode codes; the no-argument form
 * gives NaN with both codes 0.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class Score implements Serializable {
    public final double value;
    public final int mode;
    public final int orientation;

    public Score() {
    	this(Double.NaN);
    }
    
    public Score(double value) {
        this(value, 0, 0);
    }
    
    /**
     * Arguments come as value, orientation, mode, which differs from the field declaration order.
     */
    public Score(double value, int orientation, int mode) {
        this.value = value;
        this.orientation = orientation;
        this.mode = mode;
    }
}
