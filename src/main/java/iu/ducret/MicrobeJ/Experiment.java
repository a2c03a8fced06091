package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

/**
 * Runs the detections of an image.
 */
public class Experiment {

    /**
     * One detection run of the cells over every position of the image (and, with association
     * active, of the spots of the SPOT_CHANNEL, associated with their cells), drawn on the overlay.
     */
    public static ParameterTester getParticleTester(ImPlus image, Property parameters, boolean isTrackingActive, boolean isAssociationActive, Overlay overlay) {
        ParameterTester tester = new ParameterTester(image, parameters, isTrackingActive, isAssociationActive, overlay);
        // The detection runs synchronously here, so the returned tester already holds its results.
        tester.run();
        return tester;
    }
}
