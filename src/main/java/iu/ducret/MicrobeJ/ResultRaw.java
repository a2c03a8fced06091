package iu.ducret.MicrobeJ;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

/**
 * A raw table of the sub-result named by a heading (HEADING: "Section", or a column whose formula
 * reads it, such as "Section.mean(length)"; a heading naming no sub-result shows the result's own
 * rows). Only the
 * rows that pass FILTER (a criteria such as "length>2") are shown; with MODE 1 only those whose
 * parent row is selected in the result (all of them while nothing is selected).
 */
public class ResultRaw extends ResultSubPanel {

    private String heading;
    private String filter;
    private int mode;
    private Result source;
    private final EditListPanel tablePanel;
    private static final long serialVersionUID = 1L;

    public ResultRaw(Result result, Property param) {
        super(result, param);
        tablePanel = new EditListPanel(null, false);
        set();
        if (resultModel != null) {
            // Only the MODE 1 view depends on the selection, so other modes ignore selection
            // changes.
            resultModel.addSelectionListener(e -> {
                if (mode == 1) {
                    update();
                }
            });
        }
    }

    private void set() {
        heading = Property.toString(parameters.get("HEADING", ""));
        filter = parameters.getS("FILTER", "");
        mode = parameters.getI("MODE", 0);
        Heading h = result != null ? result.getHeading(heading) : null;
        // When the heading names no column, its text is read as the formula.
        String formula = h != null ? h.getFormula() : heading;
        // The sub-result name is the text before the first dot: "Section.mean(length)" gives
        // "Section". Without a dot the whole formula is the name.
        String name = formula.contains(".") ? formula.substring(0, formula.indexOf('.')) : formula;
        Result sub = result != null ? result.getSubResult(name, true) : null;
        // With no sub-result of that name, the result's own rows are shown.
        source = sub != null ? sub : result;
        setName(getTitle());
    }

    /**
     * "Section[length>2]" for the sub-result Section and the filter length>2.
     */
    public final String getTitle() {
        String name = source != null ? source.getName() : heading;
        return filter.isEmpty() ? name : name + "[" + filter + "]";
    }

    /**
     * The rows shown: those of the sub-result that pass the filter and, with MODE 1, whose parent
     * is selected.
     */
    public Result getView() {
        set(); // a reset of the detection renews the sub-results
        Result view = new View(source);
        // With no source, the view has neither rows nor headings.
        if (source == null) {
            return view;
        }
        List<Data> selected = Arrays.asList(resultModel != null ? resultModel.getSelection() : new Data[0]);
        Heading criteria = filter.trim().isEmpty() ? null : new Heading(filter.trim());
        for (Data data : source.getData()) {
            // A row passes when nothing is selected, when it is selected itself, or when its
            // parentId equals the id of a selected row.
            boolean parentSelected = selected.isEmpty() || selected.contains(data);
            for (Data p : selected) {
                parentSelected |= p.id == data.parentId;
            }
            if ((mode != 1 || parentSelected)
                    && (criteria == null || Boolean.TRUE.equals(criteria.getValue(source, data)))) {
                view.rows.add(data);
            }
        }
        view.headings.addAll(Arrays.asList(source.getHeadings()));
        return view;
    }

    @Override
    public boolean update() {
        // A hidden panel is not rebuilt; showPanel calls update again once it is shown.
        if (isShowing()) {
            tablePanel.setList(getView());
            updateOverlayPanel();
            return true;
        }
        return false;
    }

    @Override
    public ResultSubPanel duplicate() {
        return new ResultRaw(result, parameters);
    }

    @Override
    public Component getComponent() {
        return tablePanel;
    }

    @Override
    public String getType() {
        return "result_raw";
    }

    @Override
    public String getIcon() {
        return "sub_panel_mini";
    }

    @Override
    public String[][] getEditModel() {
        // This class has its own row order, and setEditModel reads it back by index: heading,
        // filter, then mode.
        return new String[][]{{"Data", heading}, {"Filter", filter}, {"Mode", Integer.toString(mode)}};
    }

    @Override
    public void setEditModel(String[] labels) {
        parameters.set("HEADING", labels[0]);
        parameters.set("FILTER", labels[1]);
        parameters.set("MODE", Property.toInt(labels[2]));
        set();
        update();
    }

    /**
     * Rows of a sub-result seen through a table of their own; values are computed in the
     * sub-result.
     */
    private static class View extends Result {

        private final Result source;
        private static final long serialVersionUID = 1L;

        View(Result source) {
            super(source != null ? source.getName() : "");
            this.source = source;
        }

        @Override
        public Object getValue(Data data, Heading heading) {
            // Values are computed in the source, so formulas that read its columns still resolve.
            return heading.getValue(source, data);
        }
    }
}
