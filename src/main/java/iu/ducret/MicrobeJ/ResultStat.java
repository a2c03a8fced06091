package iu.ducret.MicrobeJ;

import java.awt.Component;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Sub-panel showing a table of statistics on the result: HEADING (the columns compared), SERIE
 * (the column whose values split the rows into groups), GROUP, FILTER (a criteria on the rows) and
 * STAT (the statistic, an index of ResultTestStat.STATISTIC_TEST_NAME) come from its parameters.
 * The table shows p-values (PValue) in bold when significant, and as "&lt;floor" under their floor.
 */
public abstract class ResultStat extends ResultSubPanel {

    private static final long serialVersionUID = 1L;

    protected DefaultTableModel dataModel;
    protected String[] aHeading;
    protected String series;
    protected String groups;
    protected String filter;
    protected int stat;
    private transient JTable table;

    public ResultStat(Result result, Property param) {
        super(result, param);
        set(parameters);
    }

    /**
     * Reads the settings from the parameters and retitles the panel.
     */
    public final void set(Property param) {
        // Empty and "*none*" headings are removed before they are used and before the title is
        // built.
        aHeading = removeNone((String[]) param.get("HEADING", new String[0]));
        series = param.getS("SERIE", "");
        groups = param.getS("GROUP", "");
        filter = param.getS("FILTER", "");
        stat = param.getI("STAT", 0);
        // With the headings "len#length*2" and "width", the part in parentheses is "len,width".
        setName(getStatName() + "(" + getHeadingString(aHeading) + ")");
    }

    public abstract String getStatName();

    @Override
    public abstract ResultStat duplicate();

    /** The table model, built once. */
    public abstract DefaultTableModel getStatModel();

    /** The table model, rebuilt when forced or absent. */
    public abstract DefaultTableModel getStatModel(boolean force);

    /**
     * Label of a heading: "len#length*2" gives "len".
     */
    public String getHeading(String heading) {
        return new Heading(heading).getLabel();
    }

    /**
     * Refills the table when the panel is showing.
     */
    @Override
    public boolean update() {
        if (isShowing()) {
            getStatModel(true);
            updateOverlayPanel();
            return true;
        }
        return false;
    }

    /**
     * A table of getStatModel(), built once and refilled in place.
     */
    @Override
    public Component getComponent() {
        if (table == null) {
            // The JTable is made once over getStatModel(); update() refills the model through
            // getStatModel(true), so this same table shows the new rows.
            table = new JTable(getStatModel());
            table.setDefaultRenderer(Object.class, new StatCellRenderer());
        }
        // A new JScrollPane wraps the same table on every call; updateOverlayPanel removes the
        // previous one before adding it.
        return new JScrollPane(table);
    }

    /**
     * The rows of the base class, then the test (a name of ResultTestStat.STATISTIC_TEST_NAME),
     * PVALUE_MIN and PVALUE_MODE (0 two-sided, 1 one-sided).
     */
    @Override
    public String[][] getEditModel() {
        String[][] base = super.getEditModel();
        // copyOf pads the array with null rows, which the next three lines fill.
        String[][] model = Arrays.copyOf(base, base.length + 3);
        // stat must be a valid index of STATISTIC_TEST_NAME.
        model[base.length] = new String[]{"Test", ResultTestStat.STATISTIC_TEST_NAME[stat]};
        model[base.length + 1] = new String[]{"p-value min", Property.toString(parameters.getD("PVALUE_MIN", 0.05d))};
        model[base.length + 2] = new String[]{"p-value mode", Integer.toString(parameters.getI("PVALUE_MODE", 0))};
        return model;
    }

    /**
     * Takes back the values of getEditModel(); a test name not in ResultTestStat.STATISTIC_TEST_NAME
     * keeps the current test.
     */
    @Override
    public void setEditModel(String[] labels) {
        // The extra rows come after the base rows: with 3 base rows the test is labels[3],
        // PVALUE_MIN labels[4] and PVALUE_MODE labels[5].
        int base = super.getEditModel().length;
        int test = Arrays.asList(ResultTestStat.STATISTIC_TEST_NAME).indexOf(labels[base]);
        parameters.set("STAT", test >= 0 ? test : stat);
        // The p-value settings are stored as the text entered.
        parameters.set("PVALUE_MIN", labels[base + 1]);
        parameters.set("PVALUE_MODE", labels[base + 2]);
        // The base rows are set here rather than through super.setEditModel, which would call
        // update() before set(parameters) re-reads the fields.
        parameters.set("HEADING", toArray(labels[0]));
        parameters.set("SERIE", labels[1]);
        parameters.set("FILTER", labels[2]);
        set(parameters);
    }

    /**
     * Shows numbers with MJ.d2s and p-values as PValue asks.
     */
    static class StatCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // One renderer draws every cell, so the font goes back to plain each time. Otherwise
            // the bold of a significant p-value would carry over to later cells.
            label.setFont(label.getFont().deriveFont(Font.PLAIN));
            if (value instanceof PValue) {
                PValue p = (PValue) value;
                label.setText(p.isBelowThreshold() ? p.getBelowThresholdLabel() : MJ.d2s(p.getF().doubleValue()));
                if (p.isSignificant()) {
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                }
            } else if (value instanceof Double) {
                // Other values keep the default text.
                label.setText(MJ.d2s((Double) value));
            }
            return label;
        }
    }
}
