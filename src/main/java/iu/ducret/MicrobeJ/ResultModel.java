package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The state shared by the panels of a Result: the selected rows, the active column and the
 * association flags. Selection listeners hear selectItem (the table selects those rows, the image
 * outlines them); the Result's own change listeners hear changes of its content.
 */
public class ResultModel {

    private final Result result;
    private String activeHeading = "";
    private final ArrayList<Data> selection = new ArrayList<Data>();
    private final ArrayList<ChangeListener> selectionListeners = new ArrayList<ChangeListener>();

    public ResultModel(Result result) {
        this.result = result;
    }

    /**
     * Sets the active column by its heading text (label#formula) or label.
     */
    public void setActiveLabel(String heading) {
        // A null heading is kept as "", so getActiveLabel never returns null.
        activeHeading = heading != null ? heading : "";
    }

    /**
     * The active column: its label when labelOnly, else its heading text ("" when none).
     */
    public Object getActiveLabel(boolean labelOnly) {
        Heading h = result.getHeading(activeHeading);
        if (h == null) {
            // A heading that names no column comes back as the stored text itself, which is ""
            // when none was set.
            return activeHeading;
        }
        return labelOnly ? h.getLabel() : h.getHeading();
    }

    public void selectItem(Object[] objects) {
        selectItem(objects, false);
    }

    /**
     * Selects the rows of those objects (Data rows); with add they join the current selection.
     */
    public void selectItem(Object[] objects, boolean add) {
        // Without add, the old selection is dropped first. Listeners are told even when nothing
        // changed, so selectItem(null) clears the selection and notifies.
        if (!add) {
            selection.clear();
        }
        if (objects != null) {
            for (Object o : objects) {
                // Objects that are not Data are ignored, and a row already selected is kept only
                // once.
                if (o instanceof Data && !selection.contains(o)) {
                    selection.add((Data) o);
                }
            }
        }
        ChangeEvent e = new ChangeEvent(this);
        // The loop runs over a copy, so a listener may add or remove listeners while it is being
        // notified.
        for (ChangeListener l : new ArrayList<ChangeListener>(selectionListeners)) {
            l.stateChanged(e);
        }
    }

    public Data[] getSelection() {
        // A new array each call; changing it leaves the selection as it is.
        return selection.toArray(new Data[0]);
    }

    public boolean isSelected(Data data) {
        return selection.contains(data);
    }

    public void addSelectionListener(ChangeListener listener) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(ChangeListener listener) {
        selectionListeners.remove(listener);
    }

    /**
     * True when some row of the result or of a sub-result has a parent cell (label PARENT): spots
     * associated with cells.
     */
    public boolean isAssociationActive() {
        return getAssociatedRow() != null;
    }

    /**
     * True when the associated rows also give their parent's shape (PARENT.shape).
     */
    public boolean isAssociationPolygonActive() {
        Data row = getAssociatedRow();
        return row != null && row.get("PARENT.shape") != null;
    }

    /**
     * The main result is searched before its sub-results. The first row with a PARENT value is
     * returned, or null when there is none, so the polygon check looks at that row only.
     */
    private Data getAssociatedRow() {
        ArrayList<Result> results = new ArrayList<Result>();
        results.add(result);
        results.addAll(Arrays.asList(result.getSubResults()));
        for (Result r : results) {
            for (Data d : r.getData()) {
                if (d.get("PARENT") != null) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The values of those headings over the rows that pass the filter, split into series by the
     * values of the series heading (and of the groups heading).
     */
    public ResultData getResultData(String[] headings, String series, String groups, String filter) {
        return new ResultData(result, headings, series, groups, filter);
    }
}
