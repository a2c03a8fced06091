package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * A named table of Data rows (one per particle) with its Headings, its sub-results by name (the
 * features by class name, the spots) whose rows keep their parent's id in Data.parentId, a
 * ResultModel (selection, active column, association flags) and the panels of its window.
 * <p>
 * Filling it: {@code Result r = new Result("Bacteria"); Data d = new Data(id); d.set("area", ...);
 * r.add(d); Result f = new Result("Section"); f.add(new Data(fid, d.id)); r.addSubResult(f);}
 * then {@code r.fireChanged()} once the rows are in (the tables and panels follow). The start
 * opens its windows with {@code r.setDetection(panel, image, settings); ResultWindow.open(r);}
 * (the Edit window then re-detects through the same panel).
 */
public class Result extends EditList {

    private final String name;
    private Result parent;
    private final ArrayList<Result> subResults = new ArrayList<Result>();
    private final ArrayList<String> autoText = new ArrayList<String>();
    private transient ResultModel model;
    private transient ArrayList<PanelTree> panels;
    private transient ArrayList<PanelListener> panelListeners;
    private static final long serialVersionUID = 1L;

    /**
     * Told when a panel is added to the result's window.
     */
    public interface PanelListener {

        void panelAdded(PanelTree panel);
    }

    public Result(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void add(Data data) {
        super.add(data);
        // The word list is rebuilt whole on every change, so the list returned by getAutoTextList
        // always follows the columns.
        updateAutoText();
    }

    @Override
    public void clear() {
        super.clear();
        subResults.clear();
        updateAutoText();
    }

    @Override
    public Heading addHeading(String heading) {
        Heading h = super.addHeading(heading);
        updateAutoText();
        return h;
    }

    public void addSubResult(Result result) {
        // getParentData climbs this link; a result added under two parents keeps only the last
        // one.
        result.parent = this;
        subResults.add(result);
        updateAutoText();
    }

    public Result[] getSubResults() {
        return subResults.toArray(new Result[0]);
    }

    public boolean containsSubResult(String name) {
        return getSubResult(name) != null;
    }

    public Result getSubResult(String name) {
        return getSubResult(name, false);
    }

    /**
     * The sub-result of that name; with ignoreCase "section" finds "Section" (the form used by
     * the statistics of a formula, as in "section.mean(length)").
     */
    public Result getSubResult(String name, boolean ignoreCase) {
        for (Result r : subResults) {
            // With two sub-results of one name, the first added is found.
            if (ignoreCase ? r.name.equalsIgnoreCase(name) : r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Values of a label or formula over the rows whose parent has that id (a Boolean counts 1 or
     * 0, what is not a number NaN).
     */
    public double[] getDataD(String label, int parentId) {
        Heading heading = getHeading(label);
        if (heading == null) {
            // A label that is not a column is read as a formula.
            heading = new Heading(label);
        }
        ArrayList<Double> values = new ArrayList<Double>();
        for (Data data : rows) {
            if (data.parentId == parentId) {
                // An empty label still gives one NaN per row, so getPercentage can count the
                // parent's rows.
                values.add(label.isEmpty() ? Double.NaN : Data.toDouble(heading.getValue(this, data)));
            }
        }
        double[] a = new double[values.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = values.get(i);
        }
        return a;
    }

    /**
     * Percentage of the parent's rows whose value of the label is true (non-zero); with no label,
     * the parent's share of all the rows.
     */
    public double getPercentage(String label, int parentId) {
        double[] values = getDataD(label, parentId);
        if (label.isEmpty()) {
            // For example 3 rows of 12 give 25.0; a result with no rows gives NaN.
            return rows.isEmpty() ? Double.NaN : 100.0 * values.length / rows.size();
        }
        int n = 0;
        for (double v : values) {
            // NaN and 0 are both false: {1, 0, NaN, 2} gives 50.0.
            if (!Double.isNaN(v) && v != 0) {
                n++;
            }
        }
        return values.length > 0 ? 100.0 * n / values.length : Double.NaN;
    }

    /**
     * The row of the ancestor result of that name (case ignored) that the row descends from.
     */
    public Data getParentData(Data data, String name) {
        Data row = data;
        // One level per step: the row is looked up by its parentId in the parent, and the search
        // stops at the root or at a parent id that is not found. The name of this result itself is
        // never tested.
        for (Result r = this; r.parent != null && row != null; r = r.parent) {
            row = r.parent.getById(row.parentId);
            if (r.parent.name.equalsIgnoreCase(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Replaces the rows that pass the test (and their sub-result rows) by those of another result
     * that pass it; the new rows get ids after the highest one kept.
     */
    public void replace(Result detected, Predicate<Data> replaced) {
        ArrayList<Data> kept = new ArrayList<Data>();
        ArrayList<Integer> removed = new ArrayList<Integer>();
        // Starting from 0, new ids begin at 1 when nothing is kept.
        int maxId = 0;
        for (Data d : rows) {
            if (replaced.test(d)) {
                removed.add(d.id);
            } else {
                kept.add(d);
                maxId = Math.max(maxId, d.id);
            }
        }
        // Every sub-result id counts, those about to be dropped included, so no new id repeats one
        // of them.
        for (Result sub : subResults) {
            for (Data d : sub.rows) {
                maxId = Math.max(maxId, d.id);
            }
        }
        rows.clear();
        for (Data d : kept) {
            add(d);
        }
        for (Result sub : subResults) {
            ArrayList<Data> children = new ArrayList<Data>(sub.rows);
            sub.rows.clear();
            for (Data d : children) {
                // Only children of removed rows go; a child whose parent id names no row stays.
                if (!removed.contains(d.parentId)) {
                    sub.add(d);
                }
            }
        }
        java.util.HashMap<Integer, Integer> ids = new java.util.HashMap<Integer, Integer>();
        for (Data d : detected.rows) {
            // The detected Data objects are renumbered in place and added, so detected also sees
            // their new ids.
            if (replaced.test(d)) {
                // Old id to new id, so the children below can follow their parent.
                ids.put(d.id, ++maxId);
                d.id = maxId;
                add(d);
            }
        }
        for (Result sub : detected.subResults) {
            Result own = getSubResult(sub.name);
            if (own == null) {
                own = new Result(sub.name);
                addSubResult(own);
            }
            for (Data d : sub.rows) {
                // Only children of rows taken over come along, each with a fresh id after the
                // rows'.
                if (ids.containsKey(d.parentId)) {
                    d.id = ++maxId;
                    d.parentId = ids.get(d.parentId);
                    own.add(d);
                }
            }
        }
    }

    public Data getById(int id) {
        for (Data data : rows) {
            if (data.id == id) {
                return data;
            }
        }
        return null;
    }

    public ResultModel getModel() {
        // The model, panels and listeners are transient: after deserialization they are null until
        // first used, then created empty.
        if (model == null) {
            model = new ResultModel(this);
        }
        return model;
    }

    /**
     * Adds a panel to the result's window (a ResultRaw, a statistics panel, a tree, a chart).
     */
    public void addPanel(PanelTree panel) {
        getPanels().add(panel);
        if (panelListeners != null) {
            for (PanelListener l : panelListeners) {
                l.panelAdded(panel);
            }
        }
    }

    public ArrayList<PanelTree> getPanels() {
        if (panels == null) {
            panels = new ArrayList<PanelTree>();
        }
        return panels;
    }

    public void addPanelListener(PanelListener listener) {
        if (panelListeners == null) {
            panelListeners = new ArrayList<PanelListener>();
        }
        panelListeners.add(listener);
    }

    /**
     * The words the formula field offers: the column names and the sub-result names. The list is
     * kept up to date as columns are added.
     */
    public ArrayList<String> getAutoTextList() {
        return autoText;
    }

    private void updateAutoText() {
        autoText.clear();
        for (Heading h : headings) {
            // Repeated column labels are listed once, but a sub-result name is added even when it
            // equals a column label.
            if (!autoText.contains(h.getLabel())) {
                autoText.add(h.getLabel());
            }
        }
        for (Result r : subResults) {
            autoText.add(r.name);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
