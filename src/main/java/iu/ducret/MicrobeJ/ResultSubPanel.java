package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

/**
 * Base of the Result window's sub-panels (sub-table, statistics, tree). It is a PanelTree, so the
 * window gives it a toolbar button and shows it; the panel holds the Component of getComponent(),
 * rebuilt by update() when the window shows the panel or the model changes (updatePanel).
 * Settings are the Property parameters (a copy of those given): getEditModel() lists them as
 * {label, value} rows and setEditModel(values) takes the edited values back in the same order.
 * A panel reading some settings only in its constructor is renewed by duplicate() after an edit.
 */
public abstract class ResultSubPanel extends PanelTree {

    private static final long serialVersionUID = 1L;

    /** Separator of the headings in the text of an edit model. */
    public static final String SEPARATOR = ";";

    protected Result result;
    protected Property parameters;
    protected ResultModel resultModel;

    public ResultSubPanel(Result result, Property param) {
        this.result = result;
        // duplicate() passes these parameters to the constructor of the new panel.
        this.parameters = new Property(param);
        // Without a result there is no model; subclasses check resultModel for null before using
        // it.
        this.resultModel = (result != null) ? result.getModel() : null;
        setLayout(new BorderLayout());
    }

    /** A new panel of the same kind on the same result with these parameters. */
    public abstract ResultSubPanel duplicate();

    /** The Component shown in this panel. */
    public abstract Component getComponent();

    /** Kind of the panel, e.g. "result_tree". */
    public abstract String getType();

    /**
     * Rebuilds the shown component when the panel is showing.
     *
     * @return true if the panel was rebuilt
     */
    public boolean update() {
        // A hidden panel is not rebuilt; it catches up when showPanel calls update.
        if (isShowing()) {
            updateOverlayPanel();
            return true;
        }
        return false;
    }

    /** Puts the current getComponent() in this panel. */
    public void updateOverlayPanel() {
        // removeAll comes first so the panel holds only one component. revalidate runs before
        // repaint so the layout is done before painting.
        removeAll();
        add(getComponent(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    @Override
    public void updatePanel(ResultModel resultModel) {
        super.updatePanel(resultModel);
        update();
    }

    @Override
    public String getTipLabel() {
        return getName();
    }

    public ResultModel getResultModel() {
        return resultModel;
    }

    /** Shows the panel's own settings; panels without any do nothing. */
    public void showProperties() {
    }

    /**
     * Writes the panel's content in the folder path, under names starting with name.
     *
     * @return files written; the base panel has none
     */
    public ArrayList<File> save(String path, String name) {
        return new ArrayList<File>();
    }

    /**
     * Settings as {label, value} rows: the headings (HEADING), the series (SERIE) and the filter
     * (FILTER).
     */
    public String[][] getEditModel() {
        // The row order Data, Split H, Filter must match the indexes 0 to 2 read by setEditModel.
        // GROUP is not listed.
        return new String[][]{
            {"Data", toString((String[]) parameters.get("HEADING", new String[0]))},
            {"Split H", parameters.getS("SERIE", "")},
            {"Filter", parameters.getS("FILTER", "")}};
    }

    /**
     * Takes back the values of the rows of getEditModel(), in the same order.
     */
    public void setEditModel(String[] labels) {
        // labels must hold at least three entries.
        parameters.set("HEADING", toArray(labels[0]));
        parameters.set("SERIE", labels[1]);
        parameters.set("FILTER", labels[2]);
        update();
    }

    /**
     * Drops the empty and "*none*" headings.
     */
    public String[] removeNone(String[] headings) {
        ArrayList<String> list = new ArrayList<String>();
        for (String heading : headings) {
            if (!PanelTree.getLabel(heading).isEmpty()) {
                list.add(heading);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Labels of the headings joined by commas, for titles: "len#length*2" gives "len".
     */
    public String getHeadingString(String[] headings) {
        StringBuilder text = new StringBuilder();
        for (String heading : headings) {
            // A comma goes only between labels: {"len#length*2", "width"} gives "len,width".
            text.append(text.length() > 0 ? "," : "");
            text.append(new Heading(heading).getLabel());
        }
        return text.toString();
    }

    /**
     * Headings joined by SEPARATOR; toArray splits them back.
     */
    public String toString(String[] headings) {
        StringBuilder text = new StringBuilder();
        for (String heading : headings) {
            // {"a", "b#x*2"} gives "a;b#x*2". A heading that itself contains ";" comes back from
            // toArray as two headings.
            text.append(text.length() > 0 ? SEPARATOR : "");
            text.append(heading);
        }
        return text.toString();
    }

    /**
     * Splits a text of headings at SEPARATOR, trimmed, without the empty ones.
     */
    public String[] toArray(String headings) {
        ArrayList<String> list = new ArrayList<String>();
        // "a; ;b" gives {"a", "b"}, and "" gives an empty array.
        for (String heading : headings.split(SEPARATOR)) {
            if (!heading.trim().isEmpty()) {
                list.add(heading.trim());
            }
        }
        return list.toArray(new String[0]);
    }
}
