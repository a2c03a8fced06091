/*
 * A base Swing panel for a view selected from a toolbar. It keeps active and overlay-visibility
 * flags and lazily builds a single toolbar button from the getIcon and getTipLabel overrides.
 * Given a ResultModel, it enables that button according to isPanelActive. The empty update, close,
 * overlay and parameter methods are hooks for subclasses. The static helpers keep a combo box's
 * selection by item text when its model is replaced, and map between the "*none*" placeholder and
 * empty labels.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class PanelTree extends JPanel {

    protected boolean active;
    protected boolean displayOverlay = true;
    private JButton button;

    public PanelTree() {
        this(false);
    }

    public PanelTree(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isOverlayVisible() {
        return displayOverlay;
    }

    public void setOverlayVisible(boolean displayOverlay) {
        this.displayOverlay = displayOverlay;
    }

    public void updatePanel() {
    }

    public void updatePanelDisplay() {
    }

    public void close() {
    }

    /**
     * The button is built once and cached. Its icon and tooltip are taken from the overrides at
     * the first call, so later changes to them do not reach it.
     */
    public JButton getToolBarButton() {
        if (button == null) {
            button = new JButton();
            button.setVisible(true);
            button.setIcon(MJ.getIcon(getIcon()));
            button.setToolTipText(getTipLabel());
            button.setUI(new MicrobeJButtonUI());
        }
        return button;
    }

    public void updatePanel(ResultModel resultModel) {
        // Going through the getter rather than the field makes sure the button exists before it is
        // enabled or disabled.
        JButton button = getToolBarButton();
        if (button != null) {
            button.setEnabled(isPanelActive(resultModel));
        }
    }

    public boolean isPanelActive(ResultModel resultModel) {
        return true;
    }

    public String getIcon() {
        return "data_table_mini";
    }

    public String getTipLabel() {
        return "";
    }

    /**
     * Returns null until getToolBarButton has run once.
     */
    public JButton getButton() {
        return button;
    }

    public void setToOverlay(Overlay overlay, ImPlus image) {
    }

    public void setParameters(Property parameters) {
    }

    public static String getComboBoxLabel(JComboBox combo) {
        return getLabel(getComboBoxSelectedItem(combo));
    }

    public static String getComboBoxSelectedItem(JComboBox comboBox) {
        // The selected item is cast to String, so combo items must be strings. A null selection
        // becomes "".
        return comboBox.getSelectedItem() != null ? (String) comboBox.getSelectedItem() : "";
    }

    public static void setComboBoxModel(JComboBox comboBox, ComboBoxModel model) {
        if (comboBox != null && model != null) {
            // The selected text is captured before the model swap so the same item can be
            // reselected in the new model. If it is not there, index 0 is selected instead.
            String item = getComboBoxSelectedItem(comboBox);
            comboBox.setModel(model);
            setComboBoxSelectedIndex(comboBox, item);
        }
    }

    public static void setComboBoxSelectedIndex(JComboBox comboBox, int index) {
        if (comboBox != null) {
            // Indices out of range, including 0 on an empty combo, are ignored, and the selection
            // is left as it was.
            if (index >= 0 && index < comboBox.getItemCount()) {
                comboBox.setSelectedIndex(index);
            }
        }
    }

    public static void setComboBoxSelectedIndex(JComboBox comboBox, String item) {
        if (comboBox != null) {
            boolean isFound = false;
            // item must not be null. Empty text skips the search and falls back to index 0.
            if (item.length() > 0) {
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    if (comboBox.getItemAt(i) != null && ((String) comboBox.getItemAt(i)).equals(item)) {
                        comboBox.setSelectedIndex(i);
                        isFound = true;
                        break;
                    }
                }
            }
            if (!isFound) {
                setComboBoxSelectedIndex(comboBox, 0);
            }
        }
    }

    public static String getLabel(String item) {
        // Null, "*none*" and a single space all read as no label.
        return item != null && !item.equals("*none*") && !item.equals(" ") ? item : "";
    }

    public static String getItem(String label) {
        // Reverses getLabel for the empty case: "" becomes "*none*", and any other text is kept
        // unchanged.
        return label.isEmpty() ? "*none*" : label;
    }
}
