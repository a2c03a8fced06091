package iu.ducret.MicrobeJ;

import ij.process.ImageStatistics;

import java.io.Serializable;

/**
 * The image statistics the detection reads: the mean and the modal value (as in ImageJ's
 * ImageStatistics); a new Statistics holds zeros.
 */
public class Statistics implements Serializable {

    public double mean;
    public double dmode;
    private static final long serialVersionUID = 1L;

    public Statistics() {
    }

    /**
     * Only these two values are kept from stats.
     */
    public Statistics(ImageStatistics stats) {
        this.mean = stats.mean;
        this.dmode = stats.dmode;
    }
}
