package iu.ducret.MicrobeJ;

/**
 * A range that names what it bounds, so a filter label can say why an object was rejected.
 */
public class LabelRange extends Range {

    private final String label;
    private static final long serialVersionUID = 1L;

    public LabelRange(String label, Range range) {
        super(range.min, range.max);
        this.label = label;
        // active and exclusive are copied too, so the labelled range filters exactly as the given
        // one.
        this.active = range.active;
        this.exclusive = range.exclusive;
    }

    public String getLabel() {
        return label;
    }
}
