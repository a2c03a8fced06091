package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.io.Serializable;

/**
 * An object's outline as traced in a mask, with its area (its pixel count, in calibrated units)
 * and its place in the stack: the position it was traced at, its slice and frame.
 */
public class Contour implements Serializable {

    private final Roi roi;
    private final int position;
    private final double area;
    private int slice, frame;
    private static final long serialVersionUID = 1L;

    public Contour(Roi roi, int position, ImCalibration calibration) {
        this.roi = roi;
        this.position = position;
        int count = roi.getContainedPoints().length;
        this.area = calibration != null ? calibration.getArea(count) : count;
    }

    public Roi getRoi() {
        return roi;
    }

    public int getPosition() {
        return position;
    }

    public double getArea() {
        return area;
    }

    public int getSlice() {
        return slice;
    }

    public void setSlice(int slice) {
        this.slice = slice;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
