/*
 * A base Swing panel for one block of particle-detection settings. It holds an image, a unit,
 * active/association/tracking flags and an index, and converts them to and from a Property.
 * Setting the image, tracking or index triggers refreshControls, which reapplies the enabled state
 * and the association flag. Inside a MultiParticlePanel, the count, first-active status and option
 * propagation are delegated to that container. On its own, the panel counts as one and as first.
 * The many empty methods are hooks for subclasses.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class ParticlePanel extends JPanel implements ParentPanel, ParameterPanel, MouseWheelListener, ImageChangedListener {

    public String name, title;
    /**
     * association starts true in the constructor, while active and tracking start false.
     */
    private boolean active, association, tracking;
    private int index;
    /**
     * Fixed at construction and only reported as ASSOCIATION_DISPLAYED. It is separate from the
     * changeable association flag.
     */
    private final boolean associationActive;
    private ImPlus image;  // image used by parameterPanel
    /**
     * The default unit, used until an image, a calibration or saved parameters supply one.
     */
    private String unit = "p";
    private int type = -1, mode = 0;
    protected final ParentPanel parent;
    protected MultiParticlePanel multiParent;
    protected final ImageIcon panelOpen, panelClose;
    protected final ImageIcon stopIcon;
    private ImageIcon tempIcon;

    public ParticlePanel(ParentPanel parent) {
        this(parent, false);
    }

    public ParticlePanel(ParentPanel parent, boolean associationActive) {
        this.parent = parent;
        this.association = true;
        this.panelOpen = MJ.getIcon("extend");
        this.panelClose = MJ.getIcon("collapse");
        this.stopIcon = MJ.getIcon("stop2");
        this.associationActive = associationActive;
    }

    public ParentPanel getParentPanel() {
        return this.parent;
    }

    public void setMultiParent(MultiParticlePanel parent) {
        this.multiParent = parent;
    }

    public void refreshParentControls() {
        if (parent != null) {
            // Does nothing when the panel has no parent.
            parent.refreshControls();
        }
    }

    @Override
    public void refreshControls() {
        // Passes the current association flag through, so a refresh reapplies it without changing
        // it.
        refreshControls(isEnabled(), this.association);
    }

    public void refreshControls(boolean isEnabled) {
        refreshControls(isEnabled, this.association);
    }

    public void refreshControls(boolean isEnabled, boolean isAssociationActive) {
        setEnabled(isEnabled);
        setAssociationActive(isAssociationActive);
    }

    public final void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public final void setPanelMode(int mode) {
        this.mode = mode;
    }

    public int getPanelMode() {
        return this.mode;
    }

    @Override
    public void setImage(ImPlus image) {
        this.image = image;
        // The updateImage hook sees the new image before the unit and controls refresh. A null
        // image keeps the current unit.
        updateImage();
        setUnit(this.image != null ? this.image.getShortLengthUnit() : this.unit);
        refreshControls();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        updateUnit();
    }

    @Override
    public void setCalibration(ImCalibration calibration) {
        setUnit(calibration.getFormattedUnit());
    }

    public ImPlus getImage() {
        return this.image;
    }

    public boolean isImageActive() {
        return this.image != null;
    }

    public boolean isImageActive(int channelIndex) {
        return this.image != null && this.image.isChannelActive(channelIndex);
    }

    public boolean isImageBinary(int channelIndex) {
        return this.image != null && this.image.isBinary(channelIndex);
    }

    public boolean isImageShowing() {
        return this.image != null && this.image.isShowing();
    }

    public void updateLabels(String[] labels) {
    }

    public void updateImage() {
    }

    public void setListPanel(ParameterPanel[] panels) {
    }

    public void setTempIcon(ImageIcon icon) {
        this.tempIcon = icon;
    }

    public ImageIcon getTempIcon() {
        return this.tempIcon;
    }

    public String getUnit() {
        return this.unit;
    }

    public void updateUnit() {
    }

    public void udpateName() {
        String label = getLabel();
        if (label != null) {
            // Capitalizes the label, for example "PARTICLE" becomes "Particle". The label must not
            // be empty, or substring throws.
            this.name = label.substring(0, 1).toUpperCase() + label.substring(1).toLowerCase();
        }
    }

    public String getLabel() {
        return "Particle";
    }

    public void setLoadingState(boolean active) {
        // The argument has no effect here. The controls are refreshed from the current state.
        refreshControls();
    }

    public boolean isOn() {
        return isActive() && isEnabled();
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getCount() {
        // A panel outside any container counts as one.
        return multiParent != null ? multiParent.getCount(true) : 1;
    }

    public void fireGlobalOptionChanged() {
        if (multiParent != null) {
            // Copies this panel's option flags to every panel in the container. The base
            // getOptionsActive returns an empty array, so subclasses must override it for this to
            // have any effect.
            ParticlePanel[] panels = multiParent.getPanels();
            boolean[] optionsActive = getOptionsActive();
            for (ParticlePanel panel : panels) {
                panel.setOptionsActive(optionsActive);
            }
        }
    }

    public void setOptionsActive(boolean[] blocks) {
    }

    public boolean[] getOptionsActive() {
        return new boolean[0];
    }

    public void setAssociationActive(boolean active) {
        this.association = active;
    }

    public boolean isAssociationActive() {
        return this.association;
    }

    @Override
    public void setTrackingActive(boolean active) {
        this.tracking = active;
        refreshControls();
    }

    public boolean isTrackingActive() {
        return this.tracking;
    }

    public void switchPanel(JPanel panel) {
        // Toggles the panel's visibility only while this panel is both enabled and active.
        if (panel != null && isEnabled() && isActive()) {
            panel.setVisible(!panel.isVisible());
            refreshControls();
        }
    }

    @Override
    public void setParameters(Property parameters) {
        // A null argument is treated as an empty Property, so the defaults apply: active true, an
        // empty name and unit "p".
        Property p = parameters != null ? parameters : new Property();
        setImage(p.getImage());
        setActive(p.getB("ACTIVE", true));
        setTitle(p.getS("NAME", ""));
        // Assigned directly after setImage, so the saved UNIT overrides the unit taken from the
        // image, and updateUnit is not called.
        this.unit = p.getS("UNIT", "p");
    }

    @Override
    public Property getParameters() {
        return getParameters(null);
    }

    @Override
    public Property getParameters(Property parameters) {
        return getParameters(parameters, 0);
    }

    public Property getParameters(Property p, int mode) {
        // Writes into the given Property and returns it. A new one is created when none is given.
        // mode is not read in this base version.
        Property parameters = p == null ? new Property() : p;
        parameters.set("NAME", this.title);
        parameters.set("UNIT", this.unit);
        parameters.set("ACTIVE", this.active);
        // Records the flag fixed at construction, not the current association state.
        parameters.set("ASSOCIATION_DISPLAYED", this.associationActive);
        return parameters;
    }

    @Override
    public Property getTestParameters() {
        return getParameters(null, 0);
    }

    @Override
    public Property getDetectionParameters() {
        return getTestParameters();
    }

    public Property getParentParameters() {
        // Returns an empty Property when the panel has no parent.
        return parent != null ? parent.getDetectionParameters() : new Property();
    }

    @Override
    public ParameterTester getTester(ImPlus image, Property parameters, boolean isTrackingActive, boolean isAssociationActive, Overlay overlay) {
        return Experiment.getParticleTester(image, parameters, isTrackingActive, isAssociationActive, overlay);
    }

    @Override
    public boolean isDarkBackground() {
        return true;
    }

    @Override
    public void updateColor(Color color) {
    }

    @Override
    public void updateColors(Color[] colors) {
    }

    @Override
    public void close() {
    }

    public void open() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setIndex(int index) {
        this.index = index;
        refreshControls();
    }

    public boolean isFirstActive() {
        // A panel outside any container counts as first.
        return multiParent != null ? multiParent.isFirstActive(this.index) : true;
    }

    public int getIndex() {
        return this.index;
    }

    public void updateDimension() {
    }

    public Dimension getHeaderSize() {
        return new Dimension(0, 0);
    }

    public void mouseWheelMoved(String label, int notches) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        Object src = e.getSource();
        // Only wheel events from JButtons are forwarded, keyed by the button's name. The sign of
        // notches follows getWheelRotation.
        if (src instanceof JButton) {
            mouseWheelMoved(((JButton) src).getName(), e.getWheelRotation());
        }
    }

    public static DefaultMutableTreeNode getSettingsTreeNode(int type, Property parameters) {
        return new IconNode("Particle", MJ.getIcon("setting"));
    }
}
