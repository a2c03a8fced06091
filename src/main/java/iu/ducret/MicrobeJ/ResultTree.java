/*
 * Builds a UPGMA tree from shape objects found in result data and shows it in a result panel. set
 * copies the settings from the parameters into fields and renames the panel. getTree builds the
 * tree lazily from those fields and caches it, while update rebuilds it only when the panel is
 * visible and drops it otherwise. The panel registers itself as the tree's listener, so tree
 * clicks come back through selectItem and are forwarded as selections to the result model. The
 * edit model and the orientation and information setters write back into the parameters, so
 * duplicates and rebuilds see the same settings.
 */
package iu.ducret.MicrobeJ;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JPanel;

public class ResultTree extends ResultSubPanel implements Serializable, TreeListener {

    private static final long serialVersionUID = 1L;

    private String series, groups, filter;
    private String[] aHeading;
    private boolean outlier;
    private boolean concatenation, clusterization;
    private double threshold;
    private int orientation, information, mode;
    private int stat;
    private Range occurence;
    /**
     * Transient, so a deserialized panel rebuilds the tree on first use.
     */
    private transient Tree tree;

    public static final String[] ORIENTATION = {"Vertical", "Horizontal"};
    public static final String[] INFORMATION = {"*none*", "Count", "Percentage", "Ratio", "Count (%)"};

    public ResultTree(Property param) {
        this(null, param);
    }

    public ResultTree(Result result, Property param) {
        super(result, param);
        set(parameters);
    }

    /**
     * Final because the constructor calls it, so no subclass override can run before the subclass
     * is initialised. The panel is renamed last because the title reads the heading, series, group
     * and filter set just before.
     */
    public final void set(Property param) {

        aHeading = removeNone((String[]) param.get("HEADING", new String[0]));
        series = param.getS("SERIE", "");
        groups = param.getS("GROUP", "");
        filter = param.getS("FILTER", "");
        threshold = param.getD("THRESHOLD", Double.NaN);
        orientation = param.getI("ORIENTATION", 0);
        information = param.getI("INFORMATION", 0);
        mode = param.getI("MODE", 0);
        stat = param.getI("STAT", 0);
        clusterization = param.getB("CLUSTERIZATION", false);
        concatenation = param.getB("CONCATENATION", true);
        // Defaults to 0..Double.MAX_VALUE and is handed to the tree as its occurrence filter.
        occurence = param.getRange("MIN_OCCURENCE", "MAX_OCCURENCE", 0d, Double.MAX_VALUE);
        outlier = param.getB("OUTLIERS", false);

        setName(getTitle());
    }

    @Override
    public ResultTree duplicate() {
        return new ResultTree(result, parameters);
    }

    /**
     * Rebuilds the tree if the panel is showing, otherwise drops it
     *
     * @return true if the tree was rebuilt otherwise false
     */
    @Override
    public boolean update() {
        // When the panel is hidden the tree is dropped rather than rebuilt, so the next getTree
        // call builds it lazily.
        if (isShowing()) {
            tree = getTree(true);
            updateOverlayPanel();
            return true;
        } else {
            tree = null;
            return false;
        }
    }

    public Tree getTree() {
        return getTree(false);
    }

    public Tree getTree(boolean force) {
        // With no result model, the cached tree, possibly null, is returned unchanged.
        if ((tree == null || force) && (resultModel != null)) {
            ResultData resultData = resultModel.getResultData(aHeading, series, groups, filter);
            ArrayList<Scorable> shapes = new ArrayList<Scorable>();
            for (Object key : resultData.series()) {
                // Only the first heading's column is read for each series.
                Object[] value = resultData.getO(0, key);
                // Expected to run parallel to value: parents[i] is the parent of value[i].
                Object[] parents  = resultData.getP(key);
                for (int i = 0; i < value.length; i++) {
                    Scorable shape = null;
                    // Objects that are neither Scorable nor ShapeValue, and ShapeValues that yield
                    // no shape, are skipped.
                    if (value[i] instanceof Scorable) {
                        shape = (Scorable) value[i];
                    } else if (value[i] instanceof ShapeValue) {
                        shape = ((ShapeValue) value[i]).getShape();
                    }
                    if (shape != null) {
                        // Each shape is tagged with its series key and its parent before the tree
                        // is built.
                        shape.setSeries(key);              
                        shape.setParent(parents[i]);           
                        shapes.add(shape);
                    }
                }
            }
            // The threshold reaches the tree only with clusterization enabled; otherwise NaN is
            // passed in its place.
            tree = new UPGMA(shapes.toArray(new Scorable[0]), mode, (clusterization) ? threshold : Double.NaN, stat, concatenation);    
            // Registers this panel so that tree mouse events arrive in selectItem.
            tree.addTreeListener(this);
            tree.setOrientation(orientation);
            tree.setInformation(information);
            tree.setOutlier(outlier);
            tree.setFilter(occurence);
            tree.setCount(resultData.series());
        }
        return tree;
    }

    @Override
    public void showProperties() {
    }

    @Override
    public Component getComponent() {
        Tree tree = getTree();
        // An empty panel stands in when no tree could be built.
        return (tree != null) ? tree.getPanel(this) : new JPanel();
    }

    @Override
    public ArrayList<File> save(String path, String name) {
        // Nothing is written; the returned list is always empty.
        ArrayList<File> files = new ArrayList<File>();

        return files;
    }

    /**
     * Helper method to get panel title
     *
     * @return panel title
     */
    public final String getTitle() {
        StringBuilder title = new StringBuilder();
        title.append("ResultTree");
        title.append("(");
        title.append(getHeadingString(aHeading));
        title.append(")");

        // Example: series "Strain", groups "*none*" and filter "" give the suffix "[Strain;none]";
        // the filter is added as a third entry only when non-empty, and the bracket is left out
        // when all three are empty.
        String serie_name = series.replace("*none*", "");
        String group_name = groups.replace("*none*", "");
        if (!serie_name.isEmpty() || !group_name.isEmpty() || !filter.isEmpty()) {
            title.append("[");
            title.append(!serie_name.isEmpty() ? serie_name : "none");
            title.append(";");
            title.append(!group_name.isEmpty() ? group_name : "none");
            if (!filter.isEmpty()) {
                title.append(";");
                title.append(filter);
            }
            title.append("]");
        }
        return title.toString();
    }

    @Override
    public String[][] getEditModel() {
        // Row order is data, series, filter, and setEditModel reads labels in that same order.
        String[][] model = new String[3][2];
        model[0][0] = "Data";
        model[0][1] = toString(aHeading);
        model[1][0] = "Split H";
        model[1][1] = series;
        model[2][0] = "Filter";
        model[2][1] = filter;

        return model;
    }

    /**
     * Update dialog settings after edit
     *
     * @param labels dialog array with name value pairs
     */
    @Override
    public void setEditModel(String[] labels) {
        // Writes the edited values into the parameters and re-reads them, which also renames the
        // panel; the cached tree is not rebuilt here.
        parameters.set("HEADING", toArray(labels[0]));
        parameters.set("SERIE", labels[1]);
        parameters.set("FILTER", labels[2]);
        set(parameters);
    }

    @Override
    public String getType() {
        return "result_tree";
    }

    @Override
    public void selectItem(TreeMouseEvent event) {
        MouseEvent mouseEvent = event.getTrigger();
        ResultModel resultModel = getResultModel();
        if (resultModel != null) {
            // Holding Control calls the two-argument selectItem with true; otherwise the
            // one-argument form is used.
            if (mouseEvent.isControlDown()) {
                resultModel.selectItem(event.getObjects(), true);
            } else {
                resultModel.selectItem(event.getObjects());
            }
        }
    }

    /**
     * Set information meta
     *
     * @param information information method
     */
    public void setInformation(int information) {
        this.information = information;
        // Also stored in the parameters, so duplicates and rebuilt trees keep the setting; a live
        // tree is updated in place without a rebuild.
        parameters.set("INFORMATION", this.information);
        if (tree != null) {
            tree.setInformation(this.information);
        }
    }

    /**
     * Set orientation
     *
     * @param orientation orientation method
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Same pattern as setInformation: parameters first, then the live tree if one exists.
        parameters.set("ORIENTATION", this.orientation);
        if (tree != null) {
            tree.setOrientation(this.orientation);
        }
    }
}
