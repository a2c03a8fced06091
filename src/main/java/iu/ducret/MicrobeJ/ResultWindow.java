package iu.ducret.MicrobeJ;

import ij.gui.GenericDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * The Result window's content: a toolbar with one button per panel of the result (each shows its
 * panel below), then buttons that add a statistics panel, a tree or a localization chart, and one
 * that edits the settings of the shown sub-panel. It opens on the raw table; a panel given to
 * Result.addPanel joins it, and every panel's updatePanel(model) runs when the result changes.
 */
public class ResultWindow extends JPanel implements Result.PanelListener {

    private final Result result;
    private final JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final ArrayList<PanelTree> panels = new ArrayList<PanelTree>();
    private final JButton bEdit = new JButton();
    private final JButton bLocalization;
    private PanelTree shown;
    private static final long serialVersionUID = 1L;

    public ResultWindow(Result result) {
        super(new BorderLayout());
        this.result = result;
        // The button adds its chart through result.addPanel, so it reaches this window through
        // panelAdded like any other panel.
        bLocalization = newButton("bacteria_mini", "Add a localization chart", () -> result.addPanel(new ResultBacteriaPanel(result, true)));
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        toolbar.add(panelButtons);
        toolbar.add(new JSeparator(SwingConstants.VERTICAL));
        toolbar.add(newButton("stat_mini", "Add a statistics panel", () -> {
            // The Shapiro-Wilk test (STAT 2) needs no second group.
            Property p = getPanelParameters();
            p.set("STAT", 2);
            result.addPanel(new ResultTestStat(result, p));
        }));
        toolbar.add(newButton("tree_mini", "Add a shape tree", () -> {
            GenericDialog gd = new GenericDialog("Shape tree");
            gd.addChoice("Information", ResultTree.INFORMATION, ResultTree.INFORMATION[0]);
            gd.addChoice("Orientation", ResultTree.ORIENTATION, ResultTree.ORIENTATION[0]);
            gd.addStringField("Threshold (blank or 0: no clusters)", "");
            gd.addStringField("Min occurrence", "0");
            gd.addStringField("Max occurrence", "max");
            gd.addCheckbox("Outliers", false);
            gd.showDialog();
            if (!gd.wasCanceled()) {
                // Java evaluates the arguments left to right, so they are read in the order the
                // fields were added: two choices, three strings, then the checkbox.
                addTree(gd.getNextChoiceIndex(), gd.getNextChoiceIndex(), gd.getNextString(), gd.getNextString(), gd.getNextString(), gd.getNextBoolean());
            }
        }));
        toolbar.add(bLocalization);
        // The button is enabled only while some row has a parent; updatePanels refreshes this.
        bLocalization.setEnabled(result.getModel().isAssociationActive());
        bEdit.setIcon(MJ.getIcon("edit_mini"));
        bEdit.setToolTipText("Edit the settings of the panel");
        bEdit.setUI(new MicrobeJButtonUI());
        bEdit.addActionListener(e -> editPanel());
        toolbar.add(bEdit);
        add(toolbar, BorderLayout.NORTH);
        add(cardPanel, BorderLayout.CENTER);
        // The window listens before the raw table is added, so panelAdded receives the table and
        // the window opens on it.
        result.addPanelListener(this);
        result.addChangeListener(e -> updatePanels());
        EditListPanelResult raw = new EditListPanelResult(result);
        raw.setImage(result.getImage());
        result.addPanel(raw);
    }

    private JButton newButton(String icon, String tip, Runnable action) {
        JButton b = new JButton();
        b.setIcon(MJ.getIcon(icon));
        b.setToolTipText(tip);
        b.setUI(new MicrobeJButtonUI());
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Settings of a new statistics panel or tree: the active column.
     */
    private Property getPanelParameters() {
        Property p = new Property();
        String active = Property.toString(result.getModel().getActiveLabel(false));
        // With no active column, HEADING is an empty array, not {""}.
        p.set("HEADING", active.isEmpty() ? new String[0] : new String[]{active});
        p.set("SERIE", "");
        p.set("FILTER", "");
        return p;
    }

    /**
     * Adds a shape tree with the answers of its dialog; a blank or 0 threshold gives no clusters.
     */
    void addTree(int information, int orientation, String threshold, String minOccurence, String maxOccurence, boolean outliers) {
        Property p = getPanelParameters();
        // A tree is always built on "shape", whatever the active column is.
        p.set("HEADING", new String[]{"shape"});
        p.set("INFORMATION", information);
        p.set("ORIENTATION", orientation);
        double t = Property.toDouble(threshold);
        p.set("THRESHOLD", t);
        // A threshold of 0 or below turns clustering off.
        p.set("CLUSTERIZATION", t > 0);
        p.set("MIN_OCCURENCE", Property.toDouble(minOccurence));
        p.set("MAX_OCCURENCE", Property.toDouble(maxOccurence));
        p.set("OUTLIERS", outliers);
        result.addPanel(new ResultTree(result, p));
    }

    @Override
    public void panelAdded(PanelTree panel) {
        addPanel(panel, panels.size());
        showPanel(panel);
    }

    private void addPanel(PanelTree panel, int index) {
        panels.add(index, panel);
        JButton b = panel.getToolBarButton();
        // The listener shows this very panel instance.
        b.addActionListener(e -> showPanel(panel));
        panelButtons.add(b, index);
        // The card name comes from the identity hash, so each panel instance has its own card;
        // showPanel uses the same key.
        cardPanel.add(panel, Integer.toString(System.identityHashCode(panel)));
        // A new panel follows the current model at once.
        panel.updatePanel(result.getModel());
        panelButtons.revalidate();
    }

    public PanelTree[] getPanels() {
        return panels.toArray(new PanelTree[0]);
    }

    public PanelTree getShownPanel() {
        return shown;
    }

    public void showPanel(PanelTree panel) {
        shown = panel;
        cards.show(cardPanel, Integer.toString(System.identityHashCode(panel)));
        bEdit.setEnabled(panel instanceof ResultSubPanel);
        if (panel instanceof ResultSubPanel) {
            ((ResultSubPanel) panel).update();
        }
    }

    /**
     * Every panel follows the result's model; a localization chart can be added only with associated spots.
     */
    public void updatePanels() {
        bLocalization.setEnabled(result.getModel().isAssociationActive());
        for (PanelTree p : panels) {
            p.updatePanel(result.getModel());
        }
    }

    /**
     * Edits the shown sub-panel's settings in a dialog; the panel is then renewed (duplicate) with
     * them in its place.
     */
    public void editPanel() {
        if (shown instanceof ResultSubPanel) {
            ResultSubPanel panel = (ResultSubPanel) shown;
            String[][] model = panel.getEditModel();
            GenericDialog gd = new GenericDialog(panel.getName());
            for (String[] row : model) {
                // There is one field per row, in order, and the values are read back in that same
                // order.
                gd.addStringField(row[0], row[1], 30);
            }
            gd.showDialog();
            if (!gd.wasCanceled()) {
                String[] values = new String[model.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = gd.getNextString();
                }
                // The settings are stored first, so duplicate() builds the new panel from the
                // edited parameters.
                panel.setEditModel(values);
                replacePanel(panel, panel.duplicate());
            }
        }
    }

    /**
     * Puts a new panel in the place of another (its button too) and shows it.
     */
    public void replacePanel(PanelTree old, PanelTree panel) {
        int index = panels.indexOf(old);
        if (index >= 0) {
            panels.remove(index);
            panelButtons.remove(old.getToolBarButton());
            cardPanel.remove(old);
            // old must also be in result.getPanels(); the result's list then holds the new panel
            // at the same place.
            result.getPanels().set(result.getPanels().indexOf(old), panel);
            // Inserting at the old index keeps the order of the buttons.
            addPanel(panel, index);
            showPanel(panel);
        }
    }

    /**
     * Opens the Result window on the result and, beside it, the Edit window (EditListPanelTool) of
     * the same list.
     */
    public static JFrame[] open(Result result) {
        JFrame frame = new JFrame("Results: " + result.getName());
        frame.getContentPane().add(new ResultWindow(result));
        frame.setIconImage(MJ.getIcon("icone").getImage());
        frame.pack();
        frame.setVisible(true);
        JFrame edit = new JFrame("Edit: " + result.getName());
        EditListPanelTool tool = new EditListPanelTool(result);
        tool.setImage(result.getImage());
        edit.getContentPane().add(tool);
        edit.setIconImage(MJ.getIcon("icone").getImage());
        edit.pack();
        Point p = frame.getLocation();
        // The Edit window is placed to the right of the Result window, tops aligned: a frame at
        // (100,50) that is 600 wide puts it at (700,50). pack() above gives the width.
        edit.setLocation(p.x + frame.getWidth(), p.y);
        edit.setVisible(true);
        return new JFrame[]{frame, edit};
    }
}
