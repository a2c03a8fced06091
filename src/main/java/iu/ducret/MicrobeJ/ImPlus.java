package iu.ducret.MicrobeJ;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The image under analysis: its processors by channel, slice and frame (all counted from 0), its
 * calibration and its window state.
 */
public class ImPlus implements Serializable {

    /**
     * Not serialized: a deserialized ImPlus holds null here.
     */
    private final transient ImagePlus imp;
    private static final long serialVersionUID = 1L;

    public ImPlus(ImagePlus imp) {
        this.imp = imp;
    }

    public ImagePlus getImagePlus() {
        return imp;
    }

    public int getNChannels() {
        return imp.getNChannels();
    }

    public int getNSlices() {
        return imp.getNSlices();
    }

    public int getNFrames() {
        return imp.getNFrames();
    }

    /**
     * The processor of the stack at that channel, slice and frame; null out of range.
     */
    public ImageProcessor getProcessor(int channel, int slice, int frame) {
        // Checked against the stack's dimensions before moving to ImageJ's counting from 1.
        if (channel < 0 || channel >= getNChannels() || slice < 0 || slice >= getNSlices() || frame < 0 || frame >= getNFrames()) {
            return null;
        }
        // getStackIndex takes channel, slice and frame counted from 1.
        return imp.getStack().getProcessor(imp.getStackIndex(channel + 1, slice + 1, frame + 1));
    }

    /**
     * The processors of every channel at that slice and frame.
     */
    public ImageProcessor[] getProcessors(int slice, int frame) {
        // One entry per channel; all null when slice or frame is out of range.
        ImageProcessor[] ips = new ImageProcessor[getNChannels()];
        for (int c = 0; c < ips.length; c++) {
            ips[c] = getProcessor(c, slice, frame);
        }
        return ips;
    }

    public ImCalibration getCalibration() {
        // A new wrapper on each call.
        return new ImCalibration(imp.getCalibration());
    }

    /** The length unit as shown in the panels: "p" for pixels, "µm" for microns. */
    public String getShortLengthUnit() {
        return getCalibration().getFormattedUnit();
    }

    /**
     * A channel of the image, shown (active) when the image is a composite.
     */
    public boolean isChannelActive(int channel) {
        if (channel < 0 || channel >= getNChannels()) {
            return false;
        }
        // An image that is not a composite counts every channel in range as active.
        return !(imp instanceof CompositeImage) || ((CompositeImage) imp).getActiveChannels()[channel];
    }

    /**
     * The channel (at the current slice and frame) is an 8-bit image of 0 and 255 only.
     */
    public boolean isBinary(int channel) {
        // getSlice and getFrame count from 1, so they are shifted to this class's counting from 0.
        ImageProcessor ip = getProcessor(channel, imp.getSlice() - 1, imp.getFrame() - 1);
        return ip instanceof ByteProcessor && ((ByteProcessor) ip).isBinary();
    }

    public boolean isShowing() {
        return imp.isVisible();
    }

    /**
     * Runs the treatment on the image: ImageJ commands separated by ";", each a command name and,
     * after a name ending in "...", the options of its dialog, as a macro gives them (e.g.
     * "Median... radius=2;Fill Holes"). The commands act on the image's ROI when it has one.
     */
    public static void applyTreatment(ImagePlus imp, String treatment) {
        for (String command : treatment.split(";")) {
            command = command.trim();
            // Empty pieces are skipped, so a trailing ";" does nothing.
            if (command.isEmpty()) {
                continue;
            }
            int end = command.indexOf("...");
            // The name keeps its "...". E.g. "Median... radius=2": name "Median...", options
            // "radius=2"; a command without "..." gets no options.
            String name = end >= 0 ? command.substring(0, end + 3) : command;
            String options = end >= 0 ? command.substring(end + 3).trim() : "";
            IJ.run(imp, name, options);
        }
    }

    /**
     * The values of the pixel pairs {valuesA, valuesB}: each pixel (x, y) of ipA with the pixel
     * (x + dx, y + dy) of ipB, over the pixels where ipMask (the size of ipA; null for all) is not 0.
     * Pairs that fall outside ipB are left out.
     */
    public static double[][] getPixelList(ImageProcessor ipA, ImageProcessor ipB, ImageProcessor ipMask, int dx, int dy) {
        ArrayList<double[]> pairs = new ArrayList<double[]>();
        for (int y = 0; y < ipA.getHeight(); y++) {
            for (int x = 0; x < ipA.getWidth(); x++) {
                int xb = x + dx, yb = y + dy;
                // The mask is read at (x, y) of ipA, so it must be at least ipA's size.
                if ((ipMask == null || ipMask.get(x, y) != 0) && xb >= 0 && yb >= 0 && xb < ipB.getWidth() && yb < ipB.getHeight()) {
                    pairs.add(new double[]{ipA.getPixelValue(x, y), ipB.getPixelValue(xb, yb)});
                }
            }
        }
        // Row 0 holds ipA's values, row 1 ipB's, in the same order: the double[][] form
        // getPearsonCoefficient takes.
        double[][] list = new double[2][pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            list[0][i] = pairs.get(i)[0];
            list[1][i] = pairs.get(i)[1];
        }
        return list;
    }
}
