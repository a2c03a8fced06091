package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * The shape of a cell kept in a result row (label "shape").
 */
public class ShapeValue implements Serializable {

    private final ContourShape shape;
    private static final long serialVersionUID = 1L;

    public ShapeValue(ContourShape shape) {
        this.shape = shape;
    }

    public ContourShape getShape() {
        return shape;
    }

    /**
     * The length of the shape, as a table shows it.
     */
    @Override
    public String toString() {
        // A missing shape shows as an empty cell instead of failing the table.
        return shape != null ? MJ.d2s(shape.getLength()) : "";
    }
}
