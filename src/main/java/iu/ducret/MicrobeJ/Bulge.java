package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.io.Serializable;

/**
 * A swelling of the cell: the maximum of the width profile in each run inside the threshold and
 * position ranges, with the line across the cell there as Roi (see Constriction).
 */
public class Bulge extends Feature implements Serializable {

    public static final String[] BULGE_SOURCE = {"Width"};
    private static final long serialVersionUID = 1L;

    public Bulge(String label, Roi roi, int position, double ratio, ImCalibration calibration, Parameter p) {
        super(-1, label, roi, position, ratio, calibration, p);
    }

    @Override
    public String getTitle() {
        return "Bulge";
    }

    public static String[] getSourceLabels() {
        return BULGE_SOURCE;
    }

    public static String[] getModeLabels(int source) {
        return FEATURE_MODE_EMPTY;
    }

    public static Feature[] getFeature(Axis axis, ImageProcessor[] ip, FeatureParameter p) {
        return Constriction.getFeatures(axis, ip, p, "Bulge", true, true);
    }
}
