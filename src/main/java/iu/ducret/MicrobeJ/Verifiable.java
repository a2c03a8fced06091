/*
 * Declares what a shape-like item reports: filtered attributes, segmentability, edge contact and
 * validity.
 */
package iu.ducret.MicrobeJ;

public interface Verifiable {
    public ListOfAttribute getAttributes(ShapeFilter filter, int mode);

    public boolean isSegmentable();

    public boolean isOnEdge();

    public boolean isValid();
}
