package iu.ducret.MicrobeJ;

import ij.measure.Measurements;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

/**
 * Statistics of a whole image, or of the pixels of a mask, measured by ImageJ.
 */
public class ImStatistics {

    public static Statistics getStatistics(ImageProcessor ip) {
        return getStatistics(ip, null);
    }

    /**
     * Only the pixels where ipMask (8-bit, the size of ip; null for all) is not 0 are measured.
     * The ROI and mask of ip are cleared afterwards.
     */
    public static Statistics getStatistics(ImageProcessor ip, ImageProcessor ipMask) {
        if (ipMask != null) {
            // The mask is applied over a ROI covering the whole image, so it must be the full
            // image size.
            ip.setRoi(0, 0, ip.getWidth(), ip.getHeight());
            ip.setMask(ipMask);
        } else {
            // Any earlier ROI or mask is cleared, so the whole image is measured.
            ip.resetRoi();
        }
        ImageStatistics stats = ImageStatistics.getStatistics(ip, Measurements.MEAN + Measurements.MODE, null);
        ip.resetRoi();
        return new Statistics(stats);
    }
}
