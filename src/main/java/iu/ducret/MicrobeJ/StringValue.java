package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A text kept in a result row; subclasses build it from their parts and name those parts in
 * getLabels.
 */
public class StringValue implements Serializable {

    protected String value;
    private static final long serialVersionUID = 1L;

    public StringValue() {
    }

    public Object get() {
        return value;
    }

    /**
     * An empty label reads the text itself; labels a subclass does not know give null.
     */
    public Object get(String label) {
        // A null or empty label means the whole text. Any other label gives null here, since the
        // base class has no parts.
        return label == null || label.isEmpty() ? get() : null;
    }

    public String[] getLabels() {
        return new String[0];
    }

    @Override
    public String toString() {
        Object o = get();
        // A null text prints as empty.
        return o != null ? o.toString() : "";
    }
}
