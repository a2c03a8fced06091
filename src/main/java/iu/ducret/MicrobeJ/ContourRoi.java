package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * The outline of one object of a mask as a polygon ROI. Its holes, when kept, are parts of the
 * same polygon joined to the outer outline by a cut run both ways, so that the ROI's mask (filled
 * even-odd by ImageJ) leaves them out.
 */
public class ContourRoi extends PolygonRoi {

    private static final long serialVersionUID = 1L;

    /** A traced outline: integer vertices on the pixel corners. */
    public ContourRoi(int[] xpoints, int[] ypoints, int npoints) {
        super(xpoints, ypoints, npoints, Roi.TRACED_ROI);
    }

    public ContourRoi(FloatPolygon polygon) {
        super(polygon, Roi.POLYGON);
    }

    /**
     * Moves the outline onto the edges of the edge map: each point of the outline (resampled every
     * pixel) goes along its normal, at most thickness pixels inward or outward, to where the edge
     * map is highest, without entering another object of the mask. A point whose best edge value is
     * under minEdge times the strongest one along the outline (e.g. 0.1)
     * stays. The shifts are averaged over filterSize points on each side so that the outline stays
     * smooth. With debug, the edge map is shown with the new outline.
     */
    public ContourRoi adjustEdges(ImageProcessor mask, FloatProcessor edge, double thickness, double minEdge, double filterSize,
            boolean debug) {
        FloatPolygon p = getInterpolatedPolygon(1, true);
        int n = p.npoints;
        if (n < 3 || thickness <= 0) {
            return this;
        }
        double signedArea = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            signedArea += p.xpoints[i] * p.ypoints[j] - p.xpoints[j] * p.ypoints[i];
        }
        double outward = signedArea > 0 ? 1 : -1;
        double step = 0.25;
        double[] nx = new double[n], ny = new double[n], shift = new double[n], value = new double[n];
        double strongest = 0;
        for (int i = 0; i < n; i++) {
            double dx = p.xpoints[(i + 1) % n] - p.xpoints[(i + n - 1) % n];
            double dy = p.ypoints[(i + 1) % n] - p.ypoints[(i + n - 1) % n];
            double norm = Math.sqrt(dx * dx + dy * dy);
            if (norm == 0) {
                continue;
            }
            nx[i] = outward * dy / norm;
            ny[i] = -outward * dx / norm;
            value[i] = getEdge(edge, p.xpoints[i], p.ypoints[i]);
            for (int dir = -1; dir <= 1; dir += 2) {
                for (double t = step; t <= thickness; t += step) {
                    double x = p.xpoints[i] + dir * t * nx[i], y = p.ypoints[i] + dir * t * ny[i];
                    int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
                    if (ix < 0 || iy < 0 || ix >= edge.getWidth() || iy >= edge.getHeight()
                            || (mask.getPixel(ix, iy) != 0 && !contains(ix, iy))) {
                        break;
                    }
                    double v = getEdge(edge, x, y);
                    if (v > value[i]) {
                        value[i] = v;
                        shift[i] = dir * t;
                    }
                }
            }
            strongest = Math.max(strongest, value[i]);
        }
        for (int i = 0; i < n; i++) {
            if (value[i] < minEdge * strongest) {
                shift[i] = 0;
            }
        }
        int w = (int) Math.round(Math.max(0, filterSize));
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            double sum = 0;
            for (int k = -w; k <= w; k++) {
                sum += shift[((i + k) % n + n) % n];
            }
            double s = sum / (2 * w + 1);
            xs[i] = (float) (p.xpoints[i] + s * nx[i]);
            ys[i] = (float) (p.ypoints[i] + s * ny[i]);
        }
        ContourRoi result = new ContourRoi(new FloatPolygon(xs, ys, n));
        result.setPosition(getPosition());
        if (debug) {
            ImProcessor.show("Edges", edge, result);
        }
        return result;
    }

    /** The edge map at a point of the outline (pixel centres lie at +0.5). */
    private static double getEdge(FloatProcessor edge, double x, double y) {
        return edge.getInterpolatedValue(x - 0.5, y - 0.5);
    }
}
