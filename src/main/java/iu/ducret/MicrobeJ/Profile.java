package iu.ducret.MicrobeJ;

import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * Intensity profiles along a line: at each point of the line, the pixels sampled across it over a
 * given width are combined into one value.
 */
public class Profile {

    public static final String[] PROFILE_METHOD = {"Mean", "Max", "Median"};
    public static final int MEAN = 0, MAX = 1, MEDIAN = 2;

    public static double[] getProfile(ImageProcessor ip, DoublePolygon line, int width, int method) {
        return getProfile(ip, line, width, method, null);
    }

    /**
     * One value per point of the line: the pixels (bilinear, pixel centres at +0.5) sampled every
     * pixel along the normal to the line, width samples centred on the point (at least one),
     * combined by method. With a boundary, only samples inside it count; a point with no sample
     * gives NaN.
     */
    public static double[] getProfile(ImageProcessor ip, DoublePolygon line, int width, int method, DoublePolygon boundary) {
        // An empty line gives an empty profile.
        int n = line.npoints;
        double[] profile = new double[n];
        FloatPolygon bounds = boundary != null ? toFloatPolygon(boundary) : null;
        int w = Math.max(1, width);
        // Reused for every point; only the first count entries hold current samples.
        double[] samples = new double[w];
        for (int i = 0; i < n; i++) {
            // Neighbours are clamped, so the ends use a one-sided difference: point 0 uses points
            // 0 and 1.
            int i0 = Math.max(0, i - 1), i1 = Math.min(n - 1, i + 1);
            double dx = line.xpoints[i1] - line.xpoints[i0];
            double dy = line.ypoints[i1] - line.ypoints[i0];
            double d = Math.sqrt(dx * dx + dy * dy);
            // Unit normal to the line; a line of one point has no direction and is sampled on itself.
            double nx = d > 0 ? -dy / d : 0, ny = d > 0 ? dx / d : 0;
            int count = 0;
            for (int k = 0; k < w; k++) {
                // Offsets are centred on the point: width 3 gives -1, 0, 1, and width 4 gives
                // -1.5, -0.5, 0.5, 1.5.
                double o = k - (w - 1) / 2.0;
                double x = line.xpoints[i] + o * nx, y = line.ypoints[i] + o * ny;
                if (bounds == null || bounds.contains(x, y)) {
                    // getInterpolatedValue puts pixel centres on integers while the line puts them
                    // at +0.5, hence the shift.
                    samples[count++] = ip.getInterpolatedValue(x - 0.5, y - 0.5);
                }
            }
            profile[i] = count > 0 ? combine(samples, count, method) : Double.NaN;
        }
        return profile;
    }

    private static double combine(double[] samples, int count, int method) {
        // The copy drops leftovers from earlier points beyond count.
        double[] v = Arrays.copyOf(samples, count);
        switch (method) {
            case MAX:
                return Geometry.max(v);
            case MEDIAN:
                return Geometry.median(v);
            default:
                return Geometry.mean(v);
        }
    }

    private static FloatPolygon toFloatPolygon(DoublePolygon p) {
        FloatPolygon f = new FloatPolygon();
        for (int i = 0; i < p.npoints; i++) {
            f.addPoint(p.xpoints[i], p.ypoints[i]);
        }
        return f;
    }
}
