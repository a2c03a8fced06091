/*
 * Describes a cell's shape along its axis: the axis polygon, its length, per-point widths on each
 * side and fans of widths at each pole. The constructor derives the axis from the skeleton, then
 * measures all widths against the outline in one pass; rows 0 and 1 of getShapeWidths become sides
 * and rows 2 and 3 poles. Summed widths and angularities are cached in transient fields, cleared
 * by the flip methods and rebuilt lazily by their getters.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.Arrays;

public class Segment implements Serializable {
    public final DoublePolygon axis;
    public final double length;
    public final double[][] sides;
    public final double[][] poles;

    /**
     * Caches are null after deserialization or a flip and are rebuilt on the next getter call.
     */
    public transient double[] width;
    public transient double[] angularity;
    
    /**
     * Number of rays in each pole fan, spread over half a turn.
     */
    public static final int NB_POLE_WIRE = 7;

    public Segment(DoublePolygon outline, DoublePolygon skeleton, Pole[] reference, Resolution resolution) {
        this.axis = getAxis(skeleton, reference, resolution);
        this.length = this.axis != null ? this.axis.getLength(true) : Double.NaN;
        double[][] widths = getShapeWidths(outline, this.axis);
        // When getShapeWidths gets a null or empty polygon it returns four empty rows, so sides and
        // poles still have length 2.
        this.sides = Arrays.copyOfRange(widths, 0, 2);
        this.poles = Arrays.copyOfRange(widths, 2, 4);
    }

    public static DoublePolygon getAxis(DoublePolygon skeleton, Pole[] reference, Resolution resolution) {
        DoublePolygon a;
        if (skeleton != null) {
            if (reference != null && reference.length > 1) {
                // With two poles the skeleton is cut between their origins and resampled by
                // resolution; otherwise it is copied, and a null skeleton gives an empty polygon.
                a = skeleton.sub(reference[0] != null ? reference[0].origin : null, reference[1] != null ? reference[1].origin : null);
                resolution.interpolate(a);
            }
            else
                a = skeleton.duplicate();
        } else
            a = new DoublePolygon();
        return a;
    }
    
    /**
     * Flip pole sides
     */
    public void flipPoles() {
        Geometry.reverse(sides);
        // Clearing the caches makes getWidths and getAngularities recompute from the flipped data.
        width = angularity = null;
    }

    /**
     * Flip the sides
     */
    public void flipSides() {
    	Axis.flip(sides);
        Geometry.reverse(poles);
        width = angularity = null;
    }

    public double getLength() {
        return length;
    }

    public DoublePolygon getPolygon() {
        return axis;
    }

    public double[][] getSideWidths() {
        return sides;
    }

    public double[] getWidths() {
        if (width == null) {
            // The point count comes from the first side row; each width is the sum over side rows,
            // so sides {1.2,1.5} and {1.0,1.4} give {2.2,2.9}, and a NaN side gives a NaN width.
            int nPoints = sides.length > 0 && sides[0] != null ? sides[0].length : 0;
            width = new double[nPoints];
            for(int i = 0 ; i < nPoints; i++) {
                width[i] = 0;
                for (int j = 0; j < sides.length; j++) {
                    width[i] += sides[j][i];
                }
            }
        }
        return width;
    }

    public double[][] getPoleWidths() {
        return poles;
    }
    
    public double[] getAngularities(int maxAngleRange) {
        if (angularity == null) {
            // Computed once for the first maxAngleRange; later calls with another value return the
            // cached array.
            angularity = axis.getAngularity(maxAngleRange, false, 0, axis.npoints);
        }
        return angularity;
    }

    /**
     * A single-point axis is treated as a round shape: its two widths come from the nearest
     * outline point and its projection.
     */
    public static double[][] getShapeWidths(DoublePolygon outline, DoublePolygon axis) {
    	double[][] width;
    	if (outline != null && axis != null && axis.npoints > 0) {
            width = new double[4][];
            width[0] = new double[axis.npoints];
            width[1] = new double[axis.npoints];
            width[2] = new double[NB_POLE_WIRE];
            width[3] = new double[NB_POLE_WIRE];
            // Each axis point gets a transversal line; the two widths are distances from its
            // middle point to its two ends. Pole fans are measured only at the first and last
            // points, turned away from the neighbouring axis point.
            if (axis.npoints > 1) {
                    for (int j = 0; j < axis.npoints; j++) {
                        DoublePolygon pLine = axis.getTranservalAxis(j, outline);
                        if (pLine.npoints > 2) {
                            width[0][j] = Geometry.getDist(pLine.getPoint(1), pLine.getPoint(0));
                            width[1][j] = Geometry.getDist(pLine.getPoint(1), pLine.getPoint(2));
                            if (j == 0)
                                width[2] = getPoleWidths(outline, pLine.getPoint(0), pLine.getPoint(1), axis.getPoint(j+1));
                            else if (j == axis.npoints-1)
                                width[3] = getPoleWidths(outline, pLine.getPoint(0), pLine.getPoint(1), axis.getPoint(j-1));
                        }
                        else {
                            // A transversal line with too few points gives NaN widths, and at an
                            // end point that pole row stays all zeros.
                            width[0][j] = Double.NaN;
                            width[1][j] = Double.NaN;
                        }
                    }
            }
	    else {
                FloatPoint center =  axis.getFirst();
                FloatPoint c1 =  outline.getNearestPoint(center);
                FloatPoint c2 =  DoublePolygon.getProjection(center, c1, outline);
                width[0][0] = Geometry.getDist(center, c1);
                width[1][0] = Geometry.getDist(center, c2);
                // The signs -1 and 1 turn the two fans in opposite directions.
                width[2] = getPoleWidths(outline, c1, center, -1);
                width[3] = getPoleWidths(outline, c2, center,  1);
	    }
        }
	else width = new double[4][0];
        return width;
    }
        
    public static double[] getPoleWidths(DoublePolygon outline, FloatPoint projection, FloatPoint center, FloatPoint position) {
        double angle = Geometry.getSignedAngle(projection, center, position);
        return getPoleWidths(outline, projection, center, angle);
    }
        
    public static double[] getPoleWidths(DoublePolygon outline, FloatPoint projection, FloatPoint center, double angle) {
    	double[] width = new double[NB_POLE_WIRE];
    	// Step is pi/6 for seven rays; a positive angle turns the rays negatively, giving 0, -pi/6
    	// and so on to -pi.
    	double a = angle > 0 ? -Math.PI / (width.length - 1) : Math.PI / (width.length - 1);
    	for(int i = 0; i < width.length; i++) {
    		FloatPoint c = DoublePolygon.getProjection(center, projection, outline, a*i);
                width[i] = Geometry.getDist(center, c);
    	}
    	return width;
    }
}
