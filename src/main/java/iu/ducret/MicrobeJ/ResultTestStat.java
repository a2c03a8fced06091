/*
 * Runs a chosen statistical test on groups of numeric result data and lays the outcomes out as a
 * Swing table model. getStatModel fetches the data for the selected headings, series, groups and
 * filter and splits it into one array per group. It then calls getTestValues once per group or
 * once per unordered pair of groups, as getTestDimension decides. getTestLabels supplies the
 * column headers and must stay in step with the arrays getTestValues returns. The significance
 * threshold and p-value mode are read from the parameters at construction and passed to every test
 * call.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;
import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.apache.commons.math3.stat.inference.TTest;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class ResultTestStat extends ResultStat implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Significance threshold handed to every PValue; read from PVALUE_MIN, and 0.05 when that key
     * is absent.
     */
    private double minP;
    /**
     * P-value mode read from PVALUE_MODE; 1 halves the Mann-Whitney p-value, and any other value
     * leaves it two-tailed.
     */
    private int modeP;

    /**
     * Indexed by the test number held in stat; the same numbers drive the switches in
     * getTestDimension, getTestLabels and getTestValues, so the order of entries must not change.
     */
    public static final String[] STATISTIC_TEST_NAME = {
        "*none*",
        "MannWhitney",
        "Shapiro-Wilk",
        "t-Test",
        "paired t-Test",
        "KS-Test"
    };

    public ResultTestStat(Property param) {
        this(null, param);
    }

    public ResultTestStat(Result result, Property param) {
        super(result, param);
        minP = param.getD("PVALUE_MIN", 0.05d);
        modeP = param.getI("PVALUE_MODE", 0);
    }

    @Override
    public String getStatName() {
        // Strips the asterisks, then upper-cases the first character and lower-cases the rest, so
        // "t-Test" becomes "T-test" and "*none*" becomes "None"; "TestStat" is used only when the
        // stripped name has at most one character.
        String name = STATISTIC_TEST_NAME[stat].replace("*", "");
        return (name != null && name.length() > 1) ? Character.toString(name.charAt(0)).toUpperCase() + name.substring(1).toLowerCase() : "TestStat";
    }

    @Override
    public ResultStat duplicate() {
        // Builds a fresh instance from the same result and parameters, so the threshold and mode
        // are read again.
        return new ResultTestStat(result, parameters);
    }

    /**
     * Returns the test-stat table model
     * 
     * @return test-stat table model
     */
    @Override
    public DefaultTableModel getStatModel() {
        // Reuses a table built earlier, if there is one.
        return getStatModel(false);
    }

    /**
     * Returns the test-stat table model
     * 
     * @param force true option to update the table model
     * @return test-stat table model
     */
    @Override
    public DefaultTableModel getStatModel(boolean force) {
        // Rebuilds only when no model exists yet or a rebuild is forced; otherwise the cached
        // model is returned untouched. When nothing can be computed, the model ends up with no
        // rows and no columns.
        if (dataModel == null || force) {
            Object[][] model = new Object[0][0];
            String[] heading = new String[0];
            if (aHeading.length > 0) {
                // The "*none*" placeholder is turned into an empty series name before the data
                // query.
                series = series.equals("*none*") ? "" : series;
                if (stat >= 0) {
                    if (resultModel != null) {
                        ResultData resultData = resultModel.getResultData(aHeading, series, groups, filter);
                        double[][] data = null;
                        Object[] group = null;
                        // With several headings, each heading is one group and its whole column is
                        // one sample; with a single heading, the groups are the series values of
                        // that column instead.
                        if (aHeading.length > 1) {
                            data = new double[aHeading.length][];
                            group = new String[aHeading.length];
                            for (int i = 0; i < aHeading.length; i++) {
                                data[i] = resultData.getD(i);
                                group[i] = getHeading(aHeading[i]);
                            }
                        } else {
                            group = resultData.series();
                            data = new double[group.length][];
                            for (int i = 0; i < group.length; i++) {
                                data[i] = resultData.getD(0, group[i]);
                            }
                        }
                        if (data != null && group != null) {
                            int dimension = ResultTestStat.getTestDimension(stat);
                            String[] testHeading = ResultTestStat.getTestLabels(stat);
                            if (dimension == 2) { // compare pairwise
                                heading = new String[3 + testHeading.length];
                                heading[0] = STATISTIC_TEST_NAME[stat];
                                heading[1] = "a";
                                heading[2] = "b";
                                for (int i = 0; i < testHeading.length; i++) {
                                    heading[3 + i] = testHeading[i];
                                }
                                // Room for n*n rows is reserved, but only pairs with a < b are
                                // filled, n(n-1)/2 of them; with 4 groups, 16 rows are allocated
                                // and 6 are filled.
                                model = new Object[data.length * data.length][heading.length];
                                int index = 0;
                                for (int a = 0; a < data.length - 1; a++) {
                                    for (int b = a + 1; b < data.length; b++) {
                                        // The first column is a 1-based pair number stored as
                                        // text.
                                        model[index][0] = Integer.toString(index + 1);
                                        model[index][1] = group[a];
                                        model[index][2] = group[b];
                                        // Each pair is passed in a-then-b order, so
                                        // order-sensitive results such as the sign of t treat the
                                        // group in column a as the first sample.
                                        Object[] test = ResultTestStat.getTestValues(stat, data[a], data[b], modeP, minP);
                                        for (int i = 0; i < test.length; i++) {
                                            model[index][3 + i] = test[i];
                                        }
                                        index++;
                                    }
                                }
                                // Trims the unused rows left over from the n*n allocation, keeping
                                // exactly the filled pairs.
                                model = Arrays.copyOf(model, index);
                            } else { // singleton
                                heading = new String[1 + testHeading.length];
                                heading[0] = STATISTIC_TEST_NAME[stat];
                                for (int i = 0; i < testHeading.length; i++) {
                                    heading[1 + i] = testHeading[i];
                                }
                                model = new Object[data.length][heading.length];
                                for (int a = 0; a < data.length; a++) {
                                    model[a][0] = group[a];
                                    // Single-sample tests receive null as the second sample; only
                                    // Shapiro-Wilk is routed here.
                                    Object[] test = ResultTestStat.getTestValues(stat, data[a], null, modeP, minP);
                                    for (int i = 0; i < test.length; i++) {
                                        model[a][1 + i] = test[i];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An existing model is refilled in place with setDataVector, which notifies tables
            // already bound to it; a new model is created only on the first build.
            if (dataModel != null) {
                dataModel.setDataVector(model, heading);
            } else {
                dataModel = new DefaultTableModel(model, heading);
            }
        }
        return dataModel;
    }

    /**
     * Returns test dimension (i.e. group pair or singleton)
     * 
     * @param test test number
     * @return test dimension
     */
    public static int getTestDimension(int test) {
        // Only Shapiro-Wilk (2) works on one sample; every other number, including "none" and
        // unknown values, is treated as a pairwise test.
        switch (test) {
            case 2:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Returns mode labels
     * 
     * @param mode mode identifier
     * @return mode labels
     */
    public static String[] getModeLabels(int mode) {
        // Mode 1 offers a choice between two-sided and one-sided p-values; every other mode has a
        // single default entry.
        switch (mode) {
            case 1:
                return new String[]{"two-sided", "one-sided"}; // one- vs. two-tailed
            default:
                return new String[]{"default"};
        }
    }

    /**
     * Returns the label names of a given statistical test
     * 
     * @param test test number
     * @return label names
     */
    public static String[] getTestLabels(int test) {

        // Each label array has the same length and order as the array getTestValues returns for
        // that test: 4, 2, 6 and 2 entries; unknown tests get no result columns.
        switch (test) {
            case 1: // Mann-Whitney test
                return new String[]{"na", "nb", "U", "p-value"};
            case 2: // Shapiro-Wilk test
                return new String[]{"W", "p-value"};
            case 3: // t-Test
            case 4: // paired t-Test
                return new String[]{"W1", "W2", "p-value1", "p-value2", "t", "p-value"};
            case 5: // Kolmogorov-Smirnov test
                return new String[]{"D", "p-value"};
            default:
                return new String[0];
        
        }
    }

    /**
     * Returns results of test using input data and p-value parameter minP
     * 
     * @param test test number
     * @param data1 data input 1
     * @param data2 data input 2
     * @param mode p-value mode (1 halves the Mann-Whitney p-value)
     * @param minP p-value parameter
     * @return results of test using input data and p-value parameter minP
     */
    public static Object[] getTestValues(int test, double[] data1, double[] data2, int mode, double minP) {

        // PValue ranges differ by purpose: Range(0, minP) for difference tests, where a low p
        // marks a difference, and Range(minP, Double.MAX_VALUE) for the normality checks, where a
        // high p is the wanted outcome.
        switch (test) {
            case 1: // Mann-Whitney
                // NaN entries are removed before ranking, and tied values share their average
                // rank.
                MannWhitneyUTest mannWhitneyUTest = new MannWhitneyUTest(NaNStrategy.REMOVED, TiesStrategy.AVERAGE);
                Object[] value = new Object[4];
                // The counts are raw array lengths, so they include any NaN entries the test
                // itself drops.
                value[0] = data1.length;
                value[1] = data2.length;
                try {
                    value[2] = mannWhitneyUTest.mannWhitneyU(data1, data2);
                    double p = mannWhitneyUTest.mannWhitneyUTest(data1, data2); // two-tailed
                    // Halving the two-tailed p gives the one-tailed value: with mode 1, p = 0.08
                    // becomes 0.04 and falls below the default threshold of 0.05.
                    p = (mode == 1) ? p / 2.0 : p; // one-tailed
                    value[3] = new PValue(p, new Range(0, minP), minP);
                } catch (Exception ex) {
                    // On failure the error is shown and the U and p cells stay null, while the two
                    // sample sizes are still returned.
                    MJ.showError("ResulTestStat.MannWhitneyUTest:" + ex);
                }
                return value;
            case 2: //Shapiro-Wilk
                value = new Object[2];
                // Only the first sample is used; data2 is ignored here.
                double[] x = data1;
                double W = NormalityTest.shapiro_wilk_statistic(x, true);
                double p = NormalityTest.shapiro_wilk_pvalue(W, x.length);
                value[0] = W;
                value[1] = new PValue(p, new Range(minP, Double.MAX_VALUE), minP);
                return value;
            case 3: // t-Test
            case 4: // paired t-Test
                TTest tTest = new TTest();
                value = new Object[6];
                double[] x1 = data1;
                double[] x2 = data2;
                double W1 = NormalityTest.shapiro_wilk_statistic(x1, true);
                double W2 = NormalityTest.shapiro_wilk_statistic(x2, true);
                double p1 = NormalityTest.shapiro_wilk_pvalue(W1, x1.length);
                double p2 = NormalityTest.shapiro_wilk_pvalue(W2, x2.length);
                value[0] = W1;
                value[1] = W2;
                value[2] = new PValue(p1, new Range(minP, Double.MAX_VALUE), minP);
                value[3] = new PValue(p2, new Range(minP, Double.MAX_VALUE), minP);
                // The t-test runs only when both samples pass the normality check, meaning both
                // Shapiro-Wilk p-values exceed minP; with minP 0.05, p1 = 0.3 and p2 = 0.02 put
                // "-" in the t and p columns.
                if (p1 > minP && p2 > minP) {
                    try {
                        if (test == 3) {
                            // Commons Math's two-sample t and tTest do not assume equal variances.
                            value[4] = tTest.t(x1, x2);
                            p = tTest.tTest(x1, x2);
                            value[5] = new PValue(p, new Range(0, minP), minP);
                        } else {
                            // The paired form needs samples of equal length; a mismatch throws,
                            // the error is shown and the t and p cells stay null.
                            value[4] = tTest.pairedT(x1, x2);
                            p = tTest.pairedTTest(x1, x2);
                            value[5] = new PValue(p, new Range(0, minP), minP);
                        }
                    } catch (Exception ex) {
                        MJ.showError("ResulTestStat.TTest:" + ex);
                    }
                } else {
                    value[4] = "-";
                    value[5] = "-";
                }
                return value;
            case 5: //KS-Test
                // D is the largest gap between the two empirical distribution functions; an
                // exception leaves both cells null after the error is shown.
                KolmogorovSmirnovTest kolmogorovSmirnovTest = new KolmogorovSmirnovTest();
                value = new Object[2];
                try {
                    double d = kolmogorovSmirnovTest.kolmogorovSmirnovStatistic(data1, data2);
                    value[0] = d;
                    p = kolmogorovSmirnovTest.kolmogorovSmirnovTest(data1, data2);
                    value[1] = new PValue(p, new Range(0, minP), minP);
                } catch (Exception ex) {
                    MJ.showError("ResulTestStat.KolmogorovSmirnovTest:" + ex);
                }
                return value;
            case -1: // default
            default:
                // No test selected gives no result columns, matching the empty label array.
                return new Object[0];

        }
    }

    @Override
    public String getType() {
        // Type key that identifies this kind of result panel.
        return "result_teststat";
    }
}
