package iu.ducret.MicrobeJ;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Shapiro-Wilk test of normality, after Royston's algorithm AS R94 (Applied Statistics 44, 1995):
 * the coefficients come from the normal scores with Royston's polynomial corrections for the two
 * largest, and the p-value from his normalizing transforms of W (exact for n = 3).
 * Defined for 3 or more values; fewer give NaN.
 */
public class NormalityTest {

    private static final NormalDistribution NORMAL = new NormalDistribution(null, 0, 1);

    /**
     * Polynomial coefficients for poly(), constant term first: C1 and C2 in 1/sqrt(n) for the two
     * largest coefficients, C3 and C4 in n for n up to 11, C5 and C6 in ln(n) above, G in n for
     * the bound gamma.
     */
    private static final double[] C1 = {0.0, 0.221157, -0.147981, -2.071190, 4.434685, -2.706056};
    private static final double[] C2 = {0.0, 0.042981, -0.293762, -1.752461, 5.682633, -3.582633};
    private static final double[] C3 = {0.544, -0.39978, 0.025054, -6.714e-4};
    private static final double[] C4 = {1.3822, -0.77857, 0.062767, -0.0020322};
    private static final double[] C5 = {-1.5861, -0.31082, -0.083751, 0.0038915};
    private static final double[] C6 = {-0.4803, -0.082676, 0.0030302};
    private static final double[] G = {-2.273, 0.459};

    /**
     * Shapiro-Wilk W of the values.
     *
     * @param x values
     * @param sort true to sort a copy of the values first (false when they are already in
     * ascending order)
     * @return W, or NaN for fewer than 3 values or values that are all equal
     */
    public static double shapiro_wilk_statistic(double[] x, boolean sort) {
        int n = x.length;
        if (n < 3) {
            return Double.NaN;
        }
        // Without sort the caller's array is read as given and never changed.
        double[] data = x;
        if (sort) {
            data = Arrays.copyOf(x, n);
            Arrays.sort(data);
        }
        double[] a = getCoefficients(n);
        double mean = 0;
        for (double v : data) {
            mean += v;
        }
        mean /= n;
        double ssq = 0;
        for (double v : data) {
            ssq += (v - mean) * (v - mean);
        }
        double b = 0;
        // For odd n the middle value gets no coefficient and drops out of b.
        for (int i = 0; i < a.length; i++) {
            b += a[i] * (data[n - 1 - i] - data[i]);
        }
        // All equal values give ssq = 0 and 0/0 = NaN, which Math.min passes on; the cap at 1 only
        // absorbs rounding.
        return Math.min(1, b * b / ssq);
    }

    /**
     * P-value of W for a sample of n values: small values of W (far from normal) give small
     * p-values.
     *
     * @param W Shapiro-Wilk statistic
     * @param n sample size
     * @return p-value, NaN when W is NaN or n is under 3
     */
    public static double shapiro_wilk_pvalue(double W, int n) {
        if (n < 3 || Double.isNaN(W)) {
            return Double.NaN;
        }
        if (n == 3) {
            // Exact distribution of W for three values.
            double p = 6.0 / Math.PI * (Math.asin(Math.sqrt(W)) - Math.PI / 3.0);
            // Rounding can put W just under 0.75 and p below 0.
            return Math.max(0, p);
        }
        // W = 1 gives log(0) = -infinity, which ends as a p-value of 1 on both branches.
        double y = Math.log(1 - W);
        double m, s;
        if (n <= 11) {
            // gamma = -2.273 + 0.459 n; for n = 10 it is 2.317.
            double gamma = poly(G, n);
            // At or beyond gamma the log below is undefined; such a W is treated as extremely far
            // from normal.
            if (y >= gamma) {
                return 1e-99;
            }
            y = -Math.log(gamma - y);
            m = poly(C3, n);
            s = Math.exp(poly(C4, n));
        } else {
            double ln = Math.log(n);
            m = poly(C5, ln);
            s = Math.exp(poly(C6, ln));
        }
        return 1 - NORMAL.cumulativeProbability((y - m) / s);
    }

    /**
     * The n/2 coefficients of the largest minus the smallest values, from the extremes inward.
     */
    private static double[] getCoefficients(int n) {
        int half = n / 2;
        double[] a = new double[half];
        if (n == 3) {
            // For three values the single coefficient is exact: sqrt(0.5), about 0.7071.
            a[0] = Math.sqrt(0.5);
            return a;
        }
        // Expected normal order statistics (Blom scores) of the upper half, largest first.
        double[] m = new double[half];
        double summ2 = 0;
        for (int i = 0; i < half; i++) {
            // The probability rises with i, so negating gives the largest score first; n = 4, i =
            // 0 gives (1 - 0.375) / 4.25 = 0.147 and m = 1.05.
            m[i] = -NORMAL.inverseCumulativeProbability((i + 1 - 0.375) / (n + 0.25));
            summ2 += m[i] * m[i];
        }
        // The lower half mirrors the upper, so the sum over all n scores is twice that of the
        // half.
        summ2 *= 2;
        double ssumm2 = Math.sqrt(summ2);
        double rsn = 1 / Math.sqrt(n);
        double a1 = poly(C1, rsn) + m[0] / ssumm2;
        int first;
        double fac;
        // Above five values the two largest coefficients get the polynomial correction, otherwise
        // only the largest; fac rescales the rest so the squares of all n coefficients still sum
        // to 1.
        if (n > 5) {
            first = 2;
            double a2 = poly(C2, rsn) + m[1] / ssumm2;
            fac = Math.sqrt((summ2 - 2 * m[0] * m[0] - 2 * m[1] * m[1]) / (1 - 2 * a1 * a1 - 2 * a2 * a2));
            a[1] = a2;
        } else {
            first = 1;
            fac = Math.sqrt((summ2 - 2 * m[0] * m[0]) / (1 - 2 * a1 * a1));
        }
        a[0] = a1;
        for (int i = first; i < half; i++) {
            a[i] = m[i] / fac;
        }
        return a;
    }

    /**
     * Horner's rule: c[0] is the constant term, c[k] the coefficient of x to the power k.
     */
    private static double poly(double[] c, double x) {
        double value = 0;
        for (int i = c.length - 1; i >= 0; i--) {
            value = value * x + c[i];
        }
        return value;
    }
}
