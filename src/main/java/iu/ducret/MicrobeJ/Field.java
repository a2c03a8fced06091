package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * One token of a formula split by Criteria.split: an operand or a run of operator characters.
 */
public class Field implements Serializable {

    private final String label;
    private final boolean operator;
    private static final long serialVersionUID = 1L;

    /**
     * When operator is true, the label is a run of operator characters; otherwise it is an
     * operand.
     */
    public Field(String label, boolean operator) {
        this.label = label;
        this.operator = operator;
    }

    public String getLabel() {
        return label;
    }

    public boolean isOperator() {
        return operator;
    }

    @Override
    public String toString() {
        // A Field prints as its own text.
        return label;
    }
}
