/*
 * Tests of ResultTestStat. `cells` builds a Result of Data rows from named groups of numbers, and
 * `stat` sets the test, series, headings and p-value mode as Property keys. Each test reads the
 * DefaultTableModel that the panel builds, or the JTable it renders. The tests cover Mann-Whitney,
 * Shapiro-Wilk, the two t tests and the pairwise comparison of columns. They also check how
 * p-values under the floor are shown, and that a new test and floor set through the edit model
 * reach a duplicated panel.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class StatTest {

    /** Weights (lb) of 11 men, the example of Shapiro and Wilk (1965): W = 0.7888, p = 0.0067. */
    static final double[] WEIGHTS = {148, 154, 158, 160, 161, 162, 166, 170, 182, 195, 236};
    /**
     * Eight values with mean 5.0 and sample variance 0.04; HIGH below has mean 6.0 and the same
     * variance, so both pass as normal and differ by exactly 1.
     */
    static final double[] LOW = {4.8, 5.1, 5.0, 4.9, 5.2, 5.0, 4.7, 5.3};
    static final double[] HIGH = {6.1, 5.9, 6.0, 6.2, 5.8, 6.0, 6.3, 5.7};

    /** Cells of two or more kinds: each group's values in a "value" column, its name in "kind". */
    static Result cells(Object... groups) {
        // Arguments alternate a group name and its double[], so an odd count fails on `groups[g +
        // 1]` with an index error.
        Result result = new Result("Bacteria");
        // The id runs on across groups, so every row of the Result gets a distinct id.
        int id = 0;
        for (int g = 0; g < groups.length; g += 2) {
            for (double v : (double[]) groups[g + 1]) {
                Data data = new Data(id++);
                data.set("kind", groups[g]);
                data.set("value", v);
                // `id` is already incremented here, so the first row gets 2v + 1; for LOW's 4.8
                // that is 10.6. The added id % 3 (0 to 2) keeps "twice" from being an exact
                // multiple of "value".
                data.set("twice", 2 * v + (id % 3));
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Test numbers as these tests use them: 1 Mann-Whitney, 2 Shapiro-Wilk, 3 and 4 the t tests,
     * with 4 the paired one. Mode 1 halves the p-value.
     */
    static ResultTestStat stat(Result result, int test, int mode, String series, String... headings) {
        Property p = new Property();
        p.set("HEADING", headings);
        p.set("SERIE", series);
        p.set("STAT", test);
        p.set("PVALUE_MODE", mode);
        return new ResultTestStat(result, p);
    }

    static Object[] row(DefaultTableModel m, int r) {
        Object[] row = new Object[m.getColumnCount()];
        for (int c = 0; c < row.length; c++) {
            row[c] = m.getValueAt(r, c);
        }
        return row;
    }

    /**
     * Throws ClassCastException if the cell holds "-" or null rather than a PValue.
     */
    static double p(Object o) {
        return ((PValue) o).getF().doubleValue();
    }

    @Test
    public void mannWhitneyFillsItsTableAndModeOneHalvesP() {
        Result r = cells("A", new double[]{1, 2, 3, 4, 5}, "B", new double[]{6, 7, 8, 9, 10});
        // The series "big#value>5" splits the rows on value > 5, so group A falls under false and
        // group B under true.
        DefaultTableModel m = stat(r, 1, 0, "big#value>5", "value").getStatModel();
        assertArrayEquals(new Object[]{"MannWhitney", "a", "b", "na", "nb", "U", "p-value"},
                new Object[]{m.getColumnName(0), m.getColumnName(1), m.getColumnName(2), m.getColumnName(3),
                    m.getColumnName(4), m.getColumnName(5), m.getColumnName(6)});
        Object[] row = row(m, 0);
        assertEquals(false, row[1]);
        assertEquals(true, row[2]);
        assertEquals(5, row[3]);
        // The two groups do not overlap, so U reaches its bound na * nb = 5 * 5 = 25.
        assertEquals(25.0, (Double) row[5], 1e-9);
        assertEquals(0.009023, p(row[6]), 1e-5);
        // The same data in mode 1 reports exactly half of the mode 0 p-value.
        assertEquals(0.009023 / 2, p(stat(r, 1, 1, "big#value>5", "value").getStatModel().getValueAt(0, 6)), 1e-5);
    }

    @Test
    public void shapiroWilkMatchesThePublishedExample() {
        // WEIGHTS gives the published non-normal result, while LOW, in the second row, stays well
        // above any usual threshold.
        DefaultTableModel m = stat(cells("w", WEIGHTS, "n", LOW), 2, 0, "kind", "value").getStatModel();
        assertEquals(2, m.getRowCount());
        assertEquals("w", m.getValueAt(0, 0));
        assertEquals(0.78881, (Double) m.getValueAt(0, 1), 1e-4);
        assertEquals(0.006704, p(m.getValueAt(0, 2)), 1e-5);
        assertTrue(p(m.getValueAt(1, 2)) > 0.9);
    }

    @Test
    public void normalityPValueCoversEachSizeRange() {
        // n = 3 (exact), n > 11 (log n transform), fewer than 3 (undefined); checked against AS R94.
        double w3 = NormalityTest.shapiro_wilk_statistic(new double[]{4, 1, 2}, true);
        // With n = 3 the statistic and p-value have exact forms, which the two checks below pin
        // down.
        assertEquals(0.964286, w3, 1e-6);
        assertEquals(0.636887, NormalityTest.shapiro_wilk_pvalue(w3, 3), 1e-6);
        double[] x = {2.1, 3.4, 1.9, 5.6, 4.4, 3.3, 2.8, 4.0, 3.9, 2.5, 3.1, 3.6, 4.8, 2.2, 3.0};
        double w = NormalityTest.shapiro_wilk_statistic(x, true);
        assertEquals(0.968668, w, 1e-6);
        assertEquals(0.837854, NormalityTest.shapiro_wilk_pvalue(w, x.length), 1e-5);
        // Two values are too few, so the p-value is NaN rather than an exception.
        assertTrue(Double.isNaN(NormalityTest.shapiro_wilk_pvalue(NormalityTest.shapiro_wilk_statistic(new double[]{1, 2}, true), 2)));
    }

    @Test
    public void tTestsRunOnlyOnNormalGroups() {
        Object[] row = row(stat(cells("L", LOW, "H", HIGH), 3, 0, "kind", "value").getStatModel(), 0);
        // Welch-style check: the means differ by -1 and the standard error is sqrt(0.04/8 +
        // 0.04/8) = 0.1, giving t = -10.
        assertEquals(-10.0, (Double) row[7], 1e-6);
        assertEquals(9.34e-8, p(row[8]), 1e-9);
        row = row(stat(cells("L", LOW, "H", HIGH), 4, 0, "kind", "value").getStatModel(), 0);
        assertEquals(-7.13506, (Double) row[7], 1e-4);
        // WEIGHTS fails the normality check (p about 0.0067), so the t and p cells hold "-"
        // instead of numbers.
        row = row(stat(cells("W", WEIGHTS, "H", HIGH), 3, 0, "kind", "value").getStatModel(), 0);
        assertEquals("-", row[7]);
        assertEquals("-", row[8]);
        // paired groups of unequal sizes: the error is shown and t, p stay empty
        row = row(stat(cells("L", LOW, "H", new double[]{6.1, 5.9, 6.0, 6.2, 5.8, 6.0, 6.3}), 4, 0, "kind", "value").getStatModel(), 0);
        assertNull(row[7]);
        assertNull(row[8]);
    }

    @Test
    public void columnsAreComparedPairwiseAndOneGroupGivesNoRow() {
        Result r = cells("A", LOW);
        // A single group compared across the headings "value" and "x2#twice"; the trailing
        // "*none*" heading adds no row.
        DefaultTableModel m = stat(r, 5, 0, "*none*", "value", "x2#twice", "*none*").getStatModel();
        assertEquals(1, m.getRowCount());
        assertEquals("value", m.getValueAt(0, 1));
        assertEquals("x2", m.getValueAt(0, 2));
        assertEquals(1.0, (Double) m.getValueAt(0, 3), 1e-9);
        // Test 1 split by kind needs at least two groups, so one group yields an empty table.
        assertEquals(0, stat(r, 1, 0, "kind", "value").getStatModel().getRowCount());
    }

    @Test
    public void pValuesUnderTheMinimumShowAsSignificant() {
        Result r = cells("A", new double[]{1, 2, 3, 4, 5}, "B", new double[]{6, 7, 8, 9, 10},
                "C", new double[]{1.5, 3.5, 5.5, 7.5, 9.5});
        ResultTestStat s = stat(r, 1, 0, "kind", "value");
        // The panel's component is a scroll pane whose view is the statistics JTable.
        JTable table = (JTable) ((JScrollPane) s.getComponent()).getViewport().getView();
        JLabel sig = render(table, 0, 6);
        // The p-value of the first row is below the 0.05 floor, so it renders as "<" followed by
        // the formatted floor, in bold.
        assertEquals("<" + MJ.d2s(0.05), sig.getText());
        assertTrue(sig.getFont().isBold());
        JLabel not = render(table, 1, 6);
        assertEquals(MJ.d2s(p(table.getValueAt(1, 6))), not.getText());
        assertTrue(!not.getFont().isBold());
        // a new floor through the edit model, taken by the renewed panel
        String[][] model = s.getEditModel();
        String[] values = new String[model.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = model[i][1];
        }
        values[values.length - 3] = "KS-Test";
        values[values.length - 2] = "0.001";
        s.setEditModel(values);
        // duplicate builds the panel again from the edited settings. The KS test puts "D" in the
        // fourth column, and each PValue carries the new floor.
        DefaultTableModel renewed = s.duplicate().getStatModel();
        assertEquals("D", renewed.getColumnName(3));
        assertEquals(0.001, ((PValue) renewed.getValueAt(0, 4)).minValue, 0);
    }

    static JLabel render(JTable table, int row, int col) {
        // prepareRenderer applies the cell renderer as the table would when painting it. The cast
        // assumes the default label-based renderer.
        Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
        return (JLabel) c;
    }
}
