package iu.ducret.MicrobeJ;

/**
 * A panel that holds settings panels: they ask it to refresh its controls and for the detection
 * parameters.
 */
public interface ParentPanel {

    public void refreshControls();

    /**
     * Settings panels read the current detection parameters through this.
     */
    public Property getDetectionParameters();
}
