package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.Color;

/**
 * The settings panel of one kind of object: it gives and takes its parameters, follows the image
 * and runs a detection (getTester).
 */
public interface ParameterPanel {

    public void close();

    public void setImage(ImPlus image);

    public void setCalibration(ImCalibration calibration);

    public void setParameters(Property parameters);

    public void setEnabled(boolean enabled);

    public void setTrackingActive(boolean active);

    public Property getParameters();

    public Property getParameters(Property parameters);

    public Property getTestParameters();

    /**
     * MJ.run reads getResult() from the returned tester right after this call.
     */
    public ParameterTester getTester(ImPlus image, Property parameters, boolean isTrackingActive, boolean isAssociationActive, Overlay overlay);

    /**
     * Tells whether the objects are brighter than the background.
     */
    public boolean isDarkBackground();

    public void updateColor(Color color);

    public void updateColors(Color[] colors);
}
