package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * How objects are followed from frame to frame (the TRACKING settings).
 * <p>
 * Keys (key, type, default): ACTIVE, boolean, true; MAX_DISPLACEMENT, double, max: the largest
 * move (calibrated units) between linked objects; FRAME_GAP, int, 1: how many frames a link may
 * span.
 */
public class TrackingParameters implements Serializable {

    public boolean active;
    /** The largest move in image pixels. */
    public double maxDisplacement;
    public int frameGap;
    private static final long serialVersionUID = 1L;

    public TrackingParameters(Property p, ImCalibration calibration) {
        this.active = p.isActive();
        double d = p.getD("MAX_DISPLACEMENT", Double.MAX_VALUE);
        // The no-limit default is kept as is rather than converted, so the calibration cannot turn
        // it into a finite bound.
        this.maxDisplacement = d >= Double.MAX_VALUE ? d : calibration.getRawDistance(d);
        this.frameGap = p.getI("FRAME_GAP", 1);
    }
}
