package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A number kept in a result row; its labels name the parts a dotted heading can read.
 */
public class FloatValue implements Serializable {

    private final Float value;
    private static final long serialVersionUID = 1L;

    public FloatValue(double value) {
        // The value is narrowed to float once. getF always returns this same Float.
        this.value = (float) value;
    }

    public Float getF() {
        return value;
    }

    /**
     * An empty label reads the number itself; labels a subclass does not know give null.
     */
    public Object get(String label) {
        // Both null and "" read the number.
        return label == null || label.isEmpty() ? value : null;
    }

    public String[] getLabels() {
        return new String[0];
    }

    @Override
    public String toString() {
        return MJ.d2s(value);
    }
}
