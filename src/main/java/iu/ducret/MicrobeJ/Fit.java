package iu.ducret.MicrobeJ;

import ij.measure.CurveFitter;

/**
 * A curve fitted to one column (y) over another (x) in the rows of a sub-result that belong to one
 * parent row, as in the formula "section.linear(position,width)". Its number is the R squared of
 * the fit; get("a"), get("b"), ... give the parameters in the order of ImageJ's CurveFitter and
 * get("r2") the R squared. Index 0 of FIT_NAME is no fit (Heading gives no value for it).
 */
public class Fit extends FloatValue {

    /**
     * Each index matches FIT_TYPE. A new name needs its CurveFitter type at the same index.
     */
    public static final String[] FIT_NAME = {"*none*", "linear", "quadratic", "cubic", "exponential", "power", "log", "gaussian"};
    private static final int[] FIT_TYPE = {-1, CurveFitter.STRAIGHT_LINE, CurveFitter.POLY2, CurveFitter.POLY3,
        CurveFitter.EXPONENTIAL, CurveFitter.POWER, CurveFitter.LOG, CurveFitter.GAUSSIAN};
    /**
     * Parameters are named by position. The listed fits have no more than these six.
     */
    private static final String[] PARAMETER = {"a", "b", "c", "d", "e", "f"};
    private final double[] parameters;
    private final String formula;
    private static final long serialVersionUID = 1L;

    /**
     * Fits FIT_NAME[order] to the values params[1] (y) over params[0] (x) of the rows of result
     * whose parent id is id.
     */
    public Fit(int order, Result result, String[] params, int id) {
        this(fit(FIT_TYPE[order], result.getDataD(params[0], id),
                result.getDataD(params.length > 1 ? params[1] : "", id)));
    }

    private Fit(CurveFitter fitter) {
        // When there are too few points, the number is NaN and there are no parameters.
        super(fitter != null ? fitter.getRSquared() : Double.NaN);
        if (fitter != null) {
            double[] p = fitter.getParams();
            // Only the first getNumParams entries of getParams are kept.
            parameters = new double[fitter.getNumParams()];
            System.arraycopy(p, 0, parameters, 0, parameters.length);
            formula = fitter.getFormula();
        } else {
            parameters = new double[0];
            formula = "";
        }
    }

    /**
     * The fit of the points where both x and y are numbers; null when there are fewer points than
     * parameters.
     */
    private static CurveFitter fit(int type, double[] x, double[] y) {
        int n = 0;
        // Pairs are read up to the shorter array, and a pair with a NaN is dropped. For example, x
        // {1,2,3} and y {5,NaN,7} give xs {1,3}, ys {5,7} and n = 2.
        double[] xs = new double[Math.min(x.length, y.length)];
        double[] ys = new double[xs.length];
        for (int i = 0; i < xs.length; i++) {
            if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
                xs[n] = x[i];
                ys[n++] = y[i];
            }
        }
        // A linear fit needs at least 2 points, and a cubic fit at least 4.
        if (n < CurveFitter.getNumParams(type)) {
            return null;
        }
        CurveFitter fitter = new CurveFitter(java.util.Arrays.copyOf(xs, n), java.util.Arrays.copyOf(ys, n));
        fitter.doFit(type);
        return fitter;
    }

    @Override
    public Object get(String label) {
        // "r2" is checked before the parameter names.
        if ("r2".equals(label)) {
            return getF();
        }
        for (int i = 0; i < parameters.length; i++) {
            if (PARAMETER[i].equals(label)) {
                return parameters[i];
            }
        }
        return super.get(label);
    }

    @Override
    public String[] getLabels() {
        // For example, a linear fit gives {"a","b","r2"}.
        String[] labels = new String[parameters.length + 1];
        System.arraycopy(PARAMETER, 0, labels, 0, parameters.length);
        labels[parameters.length] = "r2";
        return labels;
    }

    /**
     * The parameters and R squared, e.g. "a=1;b=2;r2=1".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parameters.length; i++) {
            sb.append(PARAMETER[i]).append('=').append(MJ.d2s(parameters[i])).append(';');
        }
        return sb.append("r2=").append(MJ.d2s(getF())).toString();
    }
}
