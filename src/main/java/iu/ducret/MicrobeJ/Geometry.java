package iu.ducret.MicrobeJ;

import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.util.Arrays;

/**
 * Static numeric helpers. Statistics skip NaN values and give NaN when no value is left.
 */
public class Geometry {

    /** getStat modes; 11 to 13 are the statistics whose averaged shapes carry an error band (ContourShape). */
    private static final int MEAN = 0, MAX = 1, MIN = 2, SUM = 3, MEAN_MINUS_SD = 4, MEDIAN = 5, MEAN_PLUS_SD = 6, SD = 7,
            MEDIAN_BAND = 11, MEAN_BAND = 12, MEAN_BAND_2 = 13;

    private Geometry() {
    }

    /**
     * Copy of a without its NaN values, in their order; empty when every value is NaN.
     */
    private static double[] valid(double[] a) {
        double[] v = new double[a.length];
        int n = 0;
        for (double d : a) {
            if (!Double.isNaN(d)) {
                v[n++] = d;
            }
        }
        // Trimmed to the n values kept.
        return Arrays.copyOf(v, n);
    }

    private static double[] sortedValid(double[] a) {
        double[] v = valid(a);
        Arrays.sort(v);
        return v;
    }

    /**
     * NaN values are skipped; an empty or all-NaN array gives NaN.
     */
    public static double max(double[] a) {
        double m = Double.NaN;
        for (double d : a) {
            // While m is still NaN, the first non-NaN value becomes the start.
            if (!Double.isNaN(d) && (Double.isNaN(m) || d > m)) {
                m = d;
            }
        }
        return m;
    }

    public static double min(double[] a) {
        double m = Double.NaN;
        for (double d : a) {
            if (!Double.isNaN(d) && (Double.isNaN(m) || d < m)) {
                m = d;
            }
        }
        return m;
    }

    /**
     * Maximum of each row, then of those maxima; an empty or all-NaN row gives NaN, which the
     * outer max skips.
     */
    public static double max(float[][] a) {
        double[] m = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            m[i] = max(todouble(a[i]));
        }
        return max(m);
    }

    public static double min(float[][] a) {
        double[] m = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            m[i] = min(todouble(a[i]));
        }
        return min(m);
    }

    private static double[] todouble(float[] a) {
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }

    public static double mean(double[] a) {
        double[] v = valid(a);
        double sum = 0;
        for (double d : v) {
            sum += d;
        }
        return v.length > 0 ? sum / v.length : Double.NaN;
    }

    /**
     * Sample standard deviation (divided by n - 1); 0 for a single value, NaN for none. E.g. {1,
     * 3}: mean 2, squares 2, sqrt(2 / 1) = 1.414.
     */
    private static double sd(double[] a) {
        double[] v = valid(a);
        if (v.length < 2) {
            return v.length == 1 ? 0 : Double.NaN;
        }
        double m = mean(v), sum = 0;
        for (double d : v) {
            sum += (d - m) * (d - m);
        }
        return Math.sqrt(sum / (v.length - 1));
    }

    public static double median(double[] a) {
        return percentile(sortedValid(a), 50);
    }

    /** First quartile (25th percentile). */
    public static double lowerQuartile(double[] a) {
        return percentile(sortedValid(a), 25);
    }

    /** Third quartile (75th percentile). */
    public static double higherQuartile(double[] a) {
        return percentile(sortedValid(a), 75);
    }

    /** Percentile p (0-100) of sorted values, interpolated linearly between ranks. */
    private static double percentile(double[] sorted, double p) {
        int n = sorted.length;
        if (n == 0) {
            return Double.NaN;
        }
        // E.g. n 5, p 25: rank 1.0, exactly sorted[1]. With n 4, p 50: rank 1.5, halfway between
        // sorted[1] and sorted[2]. For a whole rank lo equals hi.
        double rank = p / 100.0 * (n - 1);
        int lo = (int) Math.floor(rank), hi = (int) Math.ceil(rank);
        return sorted[lo] + (rank - lo) * (sorted[hi] - sorted[lo]);
    }

    /** First non-NaN value. */
    public static double first(double[] a) {
        for (double d : a) {
            if (!Double.isNaN(d)) {
                return d;
            }
        }
        return Double.NaN;
    }

    /** Last non-NaN value. */
    public static double last(double[] a) {
        for (int i = a.length - 1; i >= 0; i--) {
            if (!Double.isNaN(a[i])) {
                return a[i];
            }
        }
        return Double.NaN;
    }

    /** Number of non-NaN values. */
    public static int count(double[] a) {
        return valid(a).length;
    }

    /** Like Arrays.copyOfRange, but from > to wraps around the end (a run across a closed outline's seam). */
    public static double[] copyOfRange(double[] a, int from, int to) {
        // from equal to to gives an empty array.
        if (from <= to) {
            return Arrays.copyOfRange(a, from, to);
        }
        // E.g. length 10, from 8, to 2: 2 + 2 = 4 values, indices 8, 9, 0, 1.
        double[] r = new double[a.length - from + to];
        System.arraycopy(a, from, r, 0, a.length - from);
        System.arraycopy(a, 0, r, a.length - from, to);
        return r;
    }

    /**
     * One statistic of the values (NaN skipped): 0 mean, 1 max, 2 min, 3 sum, 4 mean - SD,
     * 5 median, 6 mean + SD, 7 SD, 11 median (ContourShape draws it with its 40th-60th
     * percentile band), 12 and 13 mean (drawn with its mean -/+ SD band); 20 to 100 that percentile.
     */
    public static double getStat(int mode, double[] a) {
        switch (mode) {
            case MEAN:
            case MEAN_BAND:
            case MEAN_BAND_2:
                return mean(a);
            case MAX:
                return max(a);
            case MIN:
                return min(a);
            // NaN rather than 0 when no value is left, as for the other statistics.
            case SUM: {
                double[] v = valid(a);
                double sum = 0;
                for (double d : v) {
                    sum += d;
                }
                return v.length > 0 ? sum : Double.NaN;
            }
            case MEAN_MINUS_SD:
                return mean(a) - sd(a);
            case MEAN_PLUS_SD:
                return mean(a) + sd(a);
            case SD:
                return sd(a);
            case MEDIAN:
            case MEDIAN_BAND:
                return median(a);
            default:
                // Modes 20 to 100 are used directly as the percentile; every other unlisted mode
                // gives NaN.
                return mode >= 20 && mode <= 100 ? percentile(sortedValid(a), mode) : Double.NaN;
        }
    }

    public static float getStat(int mode, float[] a) {
        // Computed in double, then narrowed back to float.
        return (float) getStat(mode, todouble(a));
    }

    /** The statistic over the last dimension: [i][j][k] gives [i][j]. */
    public static float[][] getStat(int mode, float[][][] a) {
        float[][] r = new float[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = new float[a[i].length];
            for (int j = 0; j < a[i].length; j++) {
                r[i][j] = getStat(mode, a[i][j]);
            }
        }
        return r;
    }

    /** The statistic over the last dimension: [i][k] gives [i]. */
    public static double[] getStat(int mode, double[][] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = getStat(mode, a[i]);
        }
        return r;
    }

    /** value clamped to [min, max]. */
    public static double confine(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Pearson correlation of paired values given as double[][] {xs, ys} (or float[][]); NaN pairs
     * are skipped; NaN with fewer than two pairs or no spread.
     */
    public static double getPearsonCoefficient(Object pixelList) {
        double[] x, y;
        if (pixelList instanceof float[][]) {
            x = todouble(((float[][]) pixelList)[0]);
            y = todouble(((float[][]) pixelList)[1]);
        } else if (pixelList instanceof double[][]) {
            x = ((double[][]) pixelList)[0];
            y = ((double[][]) pixelList)[1];
        } else {
            return Double.NaN;
        }
        int n = 0;
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        // Only the common length of x and y is paired.
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
                n++;
                sx += x[i];
                sy += y[i];
                sxx += x[i] * x[i];
                syy += y[i] * y[i];
                sxy += x[i] * y[i];
            }
        }
        // cov, vx and vy are n times the covariance and variances; the factor n cancels in the
        // ratio. With n 0 these are NaN, but the test below already gives NaN.
        double cov = sxy - sx * sy / n;
        double vx = sxx - sx * sx / n, vy = syy - sy * sy / n;
        return n > 1 && vx > 0 && vy > 0 ? cov / Math.sqrt(vx * vy) : Double.NaN;
    }

    /** Reverses the order of the rows in place. */
    public static void reverse(double[][] a) {
        // Swaps row references; the rows themselves are not copied.
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            double[] t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /** A reversed copy. */
    public static float[] reverse(float[] a) {
        float[] r = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[a.length - 1 - i];
        }
        return r;
    }

    public static double getDist(FloatPoint a, FloatPoint b) {
        return getDist(a.x, a.y, b.x, b.y);
    }

    public static double getDist(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /** Signed angle at center from the direction of a to that of b (radians, -PI to PI, counter-clockwise in x/y axes). */
    public static double getSignedAngle(FloatPoint a, FloatPoint center, FloatPoint b) {
        double x1 = a.x - center.x, y1 = a.y - center.y;
        double x2 = b.x - center.x, y2 = b.y - center.y;
        // atan2 of the cross and dot products. E.g. a (1, 0), b (0, 1) around the origin: cross 1,
        // dot 0, angle PI / 2.
        return Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
    }

    public static void fill(float[][] a, float value) {
        for (float[] r : a) {
            Arrays.fill(r, value);
        }
    }

    public static void fill(float[][][] a, float value) {
        for (float[][] r : a) {
            fill(r, value);
        }
    }

    public static void fill(double[][] a, double value) {
        for (double[] r : a) {
            Arrays.fill(r, value);
        }
    }

    /** Gaussian blur in place of map[x][y] with sigmas along x and y, to the given kernel accuracy (ImageJ GaussianBlur). */
    public static void convolveGaussian(float[][] map, double sigmaX, double sigmaY, double accuracy) {
        // The first index is x, as FloatProcessor(float[][]) reads it; an empty map is left as it
        // is.
        int w = map.length, h = w > 0 ? map[0].length : 0;
        if (w == 0 || h == 0) {
            return;
        }
        FloatProcessor fp = new FloatProcessor(map);
        new GaussianBlur().blurGaussian(fp, sigmaX, sigmaY, accuracy);
        // The blurred values are copied into the caller's own rows, so map's row arrays are the
        // ones updated.
        float[][] r = fp.getFloatArray();
        for (int i = 0; i < w; i++) {
            System.arraycopy(r[i], 0, map[i], 0, h);
        }
    }

    /** Sets the values under threshold to NaN. */
    public static void threshold(float[][] map, float threshold) {
        for (float[] r : map) {
            for (int j = 0; j < r.length; j++) {
                // NaN values stay NaN, since a comparison with NaN is false.
                if (r[j] < threshold) {
                    r[j] = Float.NaN;
                }
            }
        }
    }

    /** Gaussian of height 1: exp(-d^2 / (2 sigma^2)). */
    public static double gaussian(double d, double sigma) {
        // 1 at d = 0, about 0.607 at d = sigma.
        return Math.exp(-d * d / (2 * sigma * sigma));
    }

    /**
     * Height-1 Gaussian at (x, y) around (x0, y0), the offsets divided by scaleX and scaleY
     * (e.g. pixels per unit) before sigma applies.
     */
    public static double gaussian(double x0, double y0, double x, double y, double sigma, double scaleX, double scaleY) {
        double dx = (x - x0) / scaleX, dy = (y - y0) / scaleY;
        return Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
    }

    /** Centre of the bin of value among nbBin equal bins from min to max; NaN outside [min, max]. */
    public static double getBin(float value, float min, float max, int nbBin) {
        if (Float.isNaN(value) || value < min || value > max || nbBin < 1) {
            return Double.NaN;
        }
        // E.g. min 0, max 10, nbBin 4: size 2.5; value 3 is bin 1, centre 3.75. Value 10 computes
        // bin 4, clamped to 3, centre 8.75. When max equals min, size is 0 and min is returned.
        double size = (double) (max - min) / nbBin;
        int bin = size > 0 ? Math.min((int) ((value - min) / size), nbBin - 1) : 0;
        return min + (bin + 0.5) * size;
    }

    /** Linear resampling to n values spread from the first to the last one. */
    public static float[] interpolate(float[] a, int n) {
        float[] r = new float[n];
        for (int i = 0; i < n; i++) {
            // n 1 gives the first value, n 0 an empty array; an empty a gives NaN per value.
            r[i] = (float) interpolate(n > 1 ? (double) i / (n - 1) : 0, a);
        }
        return r;
    }

    public static double[] interpolate(double[] a, int n) {
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            // E.g. a.length 3, n 5: t is 0, 0.5, 1, 1.5, 2.
            double t = (n > 1 ? (double) i / (n - 1) : 0) * (a.length - 1);
            // hi is clamped so the last position (lo = a.length - 1) reads no further than the
            // end.
            int lo = (int) Math.floor(t), hi = Math.min(lo + 1, a.length - 1);
            // The length test comes first, so nothing is read from an empty array.
            r[i] = a.length == 0 ? Double.NaN : a[lo] + (t - lo) * (a[hi] - a[lo]);
        }
        return r;
    }

    /** Value at relative position t (0 first, 1 last), linear between neighbours; t is clamped. */
    public static double interpolate(double t, float[] a) {
        if (a.length == 0) {
            return Double.NaN;
        }
        double x = confine(t, 0, 1) * (a.length - 1);
        int lo = (int) Math.floor(x), hi = Math.min(lo + 1, a.length - 1);
        return a[lo] + (x - lo) * (a[hi] - a[lo]);
    }

    /**
     * Drops the sparse tails of the histogram: bins farther than factor interquartile ranges
     * beyond the quartiles of the pixel values are emptied. Only the background side is trimmed:
     * the low tail on a dark background, the high one on a light background, so the objects stay.
     */
    public static int[] removeOutliers(int[] hist, double factor, boolean isDarkBg) {
        // Works on a copy; the caller's histogram is not changed.
        int[] h = Arrays.copyOf(hist, hist.length);
        long total = 0;
        for (int c : h) {
            total += c;
        }
        if (total == 0) {
            return h;
        }
        // Quartiles are bin indices, where the cumulative count first reaches 25% and 75%.
        int q1 = histoPercentile(h, total, 0.25), q3 = histoPercentile(h, total, 0.75);
        // At least 1, so a histogram packed into one bin still keeps a margin. E.g. q1 40, q3 60,
        // factor 1.5: lo 10, hi 90.
        double iqr = Math.max(q3 - q1, 1);
        int lo = (int) Math.floor(q1 - factor * iqr), hi = (int) Math.ceil(q3 + factor * iqr);
        for (int i = 0; i < h.length; i++) {
            if (isDarkBg ? i < lo : i > hi) {
                h[i] = 0;
            }
        }
        return h;
    }

    private static int histoPercentile(int[] h, long total, double p) {
        long sum = 0;
        for (int i = 0; i < h.length; i++) {
            sum += h[i];
            // First bin where the cumulative count reaches p of the total.
            if (sum >= p * total) {
                return i;
            }
        }
        return h.length - 1;
    }

    /** First non-empty bin (0 when all are empty). */
    public static int getHistoMinIndex(int[] hist) {
        for (int i = 0; i < hist.length; i++) {
            if (hist[i] > 0) {
                return i;
            }
        }
        return 0;
    }

    /** Index after the last non-empty bin, so copyOfRange(hist, min, max) holds all occupied bins. */
    public static int getHistoMaxIndex(int[] hist) {
        for (int i = hist.length - 1; i >= 0; i--) {
            if (hist[i] > 0) {
                return i + 1;
            }
        }
        // An all-empty histogram gives its length, so with getHistoMinIndex's 0 the whole range is
        // covered.
        return hist.length;
    }

    /**
     * Rebins the histogram into n bins of equal width: source bin i goes to bin i * n / length. A
     * histogram of fewer bins is stretched instead (bin j takes the count of source bin
     * j * length / (n - 1), as ImProcessor.getThreshold maps a level back), so that no empty bins
     * appear between its levels.
     */
    public static int[] getHisto(int[] hist, int n) {
        int[] r = new int[n];
        // Here n is at least 2, so n - 1 is never 0. E.g. length 4, n 8: j * 4 / 7 gives source
        // bins 0, 0, 1, 1, 2, 2, 3 and 4, which is clamped to 3.
        if (hist.length > 0 && hist.length < n) {
            for (int j = 0; j < n; j++) {
                r[j] = hist[Math.min(hist.length - 1, (int) ((long) j * hist.length / (n - 1)))];
            }
            return r;
        }
        for (int i = 0; i < hist.length; i++) {
            // The long product keeps i * n from overflowing. E.g. length 256, n 64: source bins 0
            // to 3 add into bin 0.
            r[(int) ((long) i * n / hist.length)] += hist[i];
        }
        return r;
    }
}
