/*
 * Builds a two-column grid of the cell-detection settings and moves them to and from a Property
 * under fixed keys. setParameters fills each control from its key, with a default given at each
 * read, and getParameters writes the same keys back. The threshold method and feature source are
 * stored as item text, the other choices as indices. The spot-channel choice only grows:
 * updateImage and setParameters extend it to the channel count, so a saved channel can be shown
 * before any image is open.
 */
package iu.ducret.MicrobeJ;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The settings panel of the cells: the settings of the plug-in's dialog, under the keys of
 * MJ.getSettings.
 */
public class BacteriaPanel extends ParticlePanel {

    /**
     * Threshold method, matched by name when set and stored as the selected item.
     */
    private final JComboBox methodCombo = new JComboBox(ImProcessor.getThresholdMethods());
    private final JComboBox backgroundCombo = new JComboBox(MJ.BACKGROUNDS);
    private final JLabel areaLabel = new JLabel();
    private final JTextField areaField = new JTextField("0-max", 8);
    private final JCheckBox edgesBox = new JCheckBox("Exclude on edges", true);
    private final JCheckBox splitBox = new JCheckBox("Split touching cells");
    private final JComboBox featureCombo = new JComboBox(MJ.getFeatures());
    private final JComboBox sourceCombo = new JComboBox(MJ.getFeatureSources());
    /**
     * Filled by addChannels: index 0 is MJ.NONE and index c is channel c, so the stored index is
     * the channel number, with 0 meaning none.
     */
    private final JComboBox spotCombo = new JComboBox();
    private static final long serialVersionUID = 1L;

    public BacteriaPanel(ParentPanel parent) {
        super(parent);
        addChannels(0);
        setLayout(new GridLayout(0, 2, 4, 2));
        add(new JLabel("Threshold method"));
        add(methodCombo);
        add(new JLabel("Background"));
        add(backgroundCombo);
        add(areaLabel);
        add(areaField);
        add(edgesBox);
        add(splitBox);
        add(new JLabel("Feature along the axis"));
        add(featureCombo);
        add(new JLabel("Source of the feature"));
        add(sourceCombo);
        add(new JLabel("Spot channel"));
        add(spotCombo);
        updateUnit();
    }

    /**
     * The spot channel is one of the image's channels; the choice grows to that count (the
     * settings may come before the image).
     */
    private void addChannels(int count) {
        // Adds items from the current count up to count inclusive and never removes any. For
        // example, count 3 on an empty choice gives none, 1, 2, 3; a later call with 2 adds
        // nothing.
        for (int c = spotCombo.getItemCount(); c <= count; c++) {
            spotCombo.addItem(c == 0 ? MJ.NONE : Integer.toString(c));
        }
    }

    @Override
    public void updateImage() {
        if (isImageActive()) {
            addChannels(getImage().getNChannels());
        }
    }

    @Override
    public void updateUnit() {
        // The unit "p" reads as pixels; any other unit is shown squared.
        areaLabel.setText("Area range (" + (getUnit().equals("p") ? "pixels" : getUnit() + "\u00B2") + ")");
    }

    @Override
    public void setParameters(Property parameters) {
        super.setParameters(parameters);
        // A null Property is replaced by a new one, so the reads below still apply their defaults.
        Property p = parameters != null ? parameters : new Property();
        PanelTree.setComboBoxSelectedIndex(methodCombo, p.getS("METHOD", ""));
        PanelTree.setComboBoxSelectedIndex(backgroundCombo, p.getI("BACKGROUND", ImProcessor.AUTO_BACKGROUND));
        areaField.setText(p.getS("AREA", "0-max"));
        edgesBox.setSelected(p.getB("EXCLUDE_ON_EDGES", true));
        splitBox.setSelected(p.getB("SEGMENTATION", false));
        // The stored feature is the combo index minus one, so the default -1 selects the first
        // item.
        PanelTree.setComboBoxSelectedIndex(featureCombo, p.getI("FEATURE", -1) + 1);
        PanelTree.setComboBoxSelectedIndex(sourceCombo, p.getS("FEATURE_SOURCE", ""));
        // Grows the choice first so a saved channel above the current item count, such as 4, can
        // still be selected.
        addChannels(p.getI("SPOT_CHANNEL", 0));
        PanelTree.setComboBoxSelectedIndex(spotCombo, p.getI("SPOT_CHANNEL", 0));
    }

    @Override
    public Property getParameters(Property p, int mode) {
        Property parameters = super.getParameters(p, mode);
        parameters.set("METHOD", PanelTree.getComboBoxSelectedItem(methodCombo));
        parameters.set("BACKGROUND", backgroundCombo.getSelectedIndex());
        parameters.set("AREA", areaField.getText());
        parameters.set("EXCLUDE_ON_EDGES", edgesBox.isSelected());
        parameters.set("SEGMENTATION", splitBox.isSelected());
        parameters.set("FEATURE", featureCombo.getSelectedIndex() - 1);
        parameters.set("FEATURE_SOURCE", PanelTree.getComboBoxSelectedItem(sourceCombo));
        parameters.set("SPOT_CHANNEL", spotCombo.getSelectedIndex());
        return parameters;
    }
}
