package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * How the objects of a detection (spots) are associated with their parents (cells).
 * <p>
 * Keys (key, type, default): ASSOCIATION, boolean, false: associate the objects; ASSOCIATION_PARENT,
 * String, "": the name of the parents' detection; ASSOCIATION_TOLERANCE, double, 0: how far
 * (calibrated units) outside the parent's outline an object may lie and still be associated.
 */
public class AssociationParameter implements Serializable {

    public boolean active;
    public String parent;
    /** The tolerance in image pixels. */
    public double tolerance;
    private static final long serialVersionUID = 1L;

    public AssociationParameter(Parameter p) {
        this.active = p.getB("ASSOCIATION", false);
        this.parent = p.getS("ASSOCIATION_PARENT", "");
        // The tolerance is stored in pixels so it can be compared with outlines in pixels. For
        // example, 0.5 calibrated units at 0.1 per pixel gives 5.
        this.tolerance = p.getCalibration().getRawDistance(p.getD("ASSOCIATION_TOLERANCE", 0));
    }
}
