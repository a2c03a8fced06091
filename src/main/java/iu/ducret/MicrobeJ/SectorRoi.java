package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;

/**
 * The area of a section of a cell: the closed polygon between two transversal lines across the
 * cell (Axis.getTranservalSectionRoi builds it).
 */
public class SectorRoi extends PolygonRoi {

    private static final long serialVersionUID = 1L;

    public SectorRoi(DoublePolygon outline) {
        // Only the first npoints coordinates are used, narrowed from double to float for
        // PolygonRoi.
        super(toFloat(outline.xpoints, outline.npoints), toFloat(outline.ypoints, outline.npoints), outline.npoints, Roi.POLYGON);
    }

    /**
     * n must not exceed the length of values.
     */
    private static float[] toFloat(double[] values, int n) {
        float[] f = new float[n];
        for (int i = 0; i < n; i++) {
            f[i] = (float) values[i];
        }
        return f;
    }
}
