package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.io.Serializable;

/**
 * A band across the cell in a channel: the brightest (Bright mode) or darkest (Dark mode) point of
 * each run of the channel's profile inside the threshold and position ranges, with the line
 * across the cell there as Roi and the band's extent along the axis as width.
 */
public class Septum extends Feature implements Serializable {

    /**
     * getSourceLabels returns this array itself, so changing an entry changes it for every caller.
     */
    public static final String[] SEPTUM_SOURCE = {"Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    private static final long serialVersionUID = 1L;

    public Septum(String label, Roi roi, int position, double ratio, ImCalibration calibration, Parameter p) {
        // Every septum gets the id -1.
        super(-1, label, roi, position, ratio, calibration, p);
    }

    @Override
    public String getTitle() {
        return "Septum";
    }

    public static String[] getSourceLabels() {
        return SEPTUM_SOURCE;
    }

    public static String[] getModeLabels(int source) {
        // The source is ignored; every channel offers the same intensity modes.
        return FEATURE_MODE_INTENSITY;
    }

    public static Feature[] getFeature(Axis axis, ImageProcessor[] ip, FeatureParameter p) {
        // Septa come from Constriction.getFeatures under the label "Septum". The fifth argument is
        // false only for mode 1, and the last argument is always false.
        return Constriction.getFeatures(axis, ip, p, "Septum", p.mode != 1, false);
    }
}
