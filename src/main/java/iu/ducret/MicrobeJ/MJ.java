package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.plugin.PlugIn;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * The plug-in's shared helpers: icons, messages and number formatting. As a plug-in (Plugins >
 * Cell Analysis) it detects the cells of the current image with the settings of its dialog.
 */
public class MJ implements PlugIn {

    /**
     * Used as the dialog title and as the prefix of log and status messages.
     */
    public static final String TITLE = "Cell Analysis";
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    /**
     * BACKGROUND stores the index chosen here, so this order must match the values of
     * ImProcessor's DARK, LIGHT and AUTO_BACKGROUND constants.
     */
    public static final String[] BACKGROUNDS = {"dark", "light", "auto"};
    public static final String NONE = "none";

    /**
     * Set by run(); null before the first run.
     */
    private ParameterTester tester;

    /**
     * Asks for the settings, detects the cells (and the spots of the spot channel, associated with
     * their cells) on every position of the current image and draws them on its overlay. With no
     * image open it only shows an error.
     */
    @Override
    public void run(String arg) {
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.error(TITLE, "There is no image open.");
            return;
        }
        Property settings = getSettings(imp);
        if (settings == null) {
            return;
        }
        ImPlus image = new ImPlus(imp);
        Overlay overlay = new Overlay();
        // The busy state stays shown only while getTester works; turning it off also clears a
        // pending Escape.
        loadingState(true);
        ParticlePanel panel = new BacteriaPanel(null);
        // Association (spot detection) is on only when a spot channel was chosen.
        tester = panel.getTester(image, settings, false, settings.getI("SPOT_CHANNEL", 0) > 0, overlay);
        loadingState(false);
        imp.setOverlay(overlay);
        Result result = tester.getResult();
        result.setDetection(panel, image, settings);
        // ResultWindow needs a display; headless runs only leave the overlay and the tester.
        if (!GraphicsEnvironment.isHeadless()) {
            ResultWindow.open(result);
        }
    }

    /**
     * The last detection run (its Result and its particles).
     */
    public ParameterTester getTester() {
        return tester;
    }

    /**
     * The detection settings from a GenericDialog (a macro can give them: threshold, background,
     * area, exclude, split, feature, source, spot), under the keys the detection reads: METHOD,
     * BACKGROUND (ImProcessor.DARK/LIGHT/AUTO_BACKGROUND), AREA, EXCLUDE_ON_EDGES, SEGMENTATION,
     * FEATURE (index in Feature.FEATURE_DETECTION_MODE, -1 none), FEATURE_SOURCE, SPOT_CHANNEL (0
     * none), and the image's CALIBRATION. Null when cancelled.
     */
    public static Property getSettings(ImagePlus imp) {
        String[] methods = ImProcessor.getThresholdMethods();
        String[] features = getFeatures();
        String[] sources = getFeatureSources();
        // Slot 0 is "none" and slot c is channel c, so the chosen index is the 1-based channel and
        // 0 means none.
        String[] spots = new String[imp.getNChannels() + 1];
        spots[0] = NONE;
        for (int c = 1; c < spots.length; c++) {
            spots[c] = Integer.toString(c);
        }
        GenericDialog gd = new GenericDialog(TITLE);
        gd.addChoice("Threshold method", methods, methods[0]);
        gd.addChoice("Background", BACKGROUNDS, BACKGROUNDS[ImProcessor.AUTO_BACKGROUND]);
        gd.addStringField("Area range", "0-max");
        gd.addCheckbox("Exclude on edges", true);
        gd.addCheckbox("Split touching cells", false);
        gd.addChoice("Feature along the axis", features, NONE);
        gd.addChoice("Source of the feature", sources, sources[0]);
        gd.addChoice("Spot channel", spots, NONE);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return null;
        }
        // The getNext calls must follow the order of the add calls above; GenericDialog hands
        // values back in that order.
        Property settings = new Property();
        settings.set("METHOD", gd.getNextChoice());
        settings.set("BACKGROUND", gd.getNextChoiceIndex());
        settings.set("AREA", gd.getNextString());
        settings.set("EXCLUDE_ON_EDGES", gd.getNextBoolean());
        settings.set("SEGMENTATION", gd.getNextBoolean());
        // "none" sits at index 0, so it becomes -1 and the others their index in
        // Feature.FEATURE_DETECTION_MODE.
        settings.set("FEATURE", gd.getNextChoiceIndex() - 1);
        settings.set("FEATURE_SOURCE", gd.getNextChoice());
        settings.set("SPOT_CHANNEL", gd.getNextChoiceIndex());
        settings.set("CALIBRATION", new ImCalibration(imp.getCalibration()));
        return settings;
    }

    /**
     * "none", then the features in the order of Feature.FEATURE_DETECTION_MODE (FEATURE is the
     * index in this list less one).
     */
    static String[] getFeatures() {
        String[] features = new String[Feature.FEATURE_DETECTION_MODE.length + 1];
        features[0] = NONE;
        System.arraycopy(Feature.FEATURE_DETECTION_MODE, 0, features, 1, Feature.FEATURE_DETECTION_MODE.length);
        return features;
    }

    /**
     * The sources of every feature, each once.
     */
    static String[] getFeatureSources() {
        ArrayList<String> sources = new ArrayList<String>();
        for (int mode = 0; mode < Feature.FEATURE_DETECTION_MODE.length; mode++) {
            for (String source : Feature.getSourceLabels(mode)) {
                // Keeps the first place a label appears, so the list order follows the modes.
                if (!sources.contains(source)) {
                    sources.add(source);
                }
            }
        }
        return sources.toArray(new String[0]);
    }

    /**
     * Loads /icons/name.png from the jar; an unknown name gives an empty icon.
     */
    public static ImageIcon getIcon(String name) {
        URL url = MJ.class.getResource("/icons/" + name + ".png");
        return url != null ? new ImageIcon(url) : new ImageIcon();
    }

    /**
     * Writes the message to ImageJ's Log window: it comes from code that may run once per table
     * cell, so it must not block the user.
     */
    public static void showError(String message) {
        IJ.log(TITLE + ": " + message);
    }

    /**
     * Whole numbers without decimals, small ones in scientific form, others with up to 4 decimals.
     */
    public static String d2s(double value) {
        return Property.toString(value);
    }

    public static Rectangle2D getBounds(String text, Font font) {
        // A null transform means identity; the two flags turn on antialiasing and fractional
        // metrics for the measure.
        return font.getStringBounds(text, new FontRenderContext(null, true, true));
    }

    public static boolean escapePressed() {
        return IJ.escapePressed();
    }

    /**
     * Shows the busy state in ImageJ's status bar while a detection runs.
     */
    public static void loadingState(boolean active) {
        IJ.showStatus(active ? TITLE + ": detecting..." : "");
        if (!active) {
            // Without this, an Escape that stopped one detection would stop the next one at once.
            IJ.resetEscape();
        }
    }

    /**
     * Shows the profile chart of a feature detection (its chart option is on) in a plot window;
     * nothing is shown when headless.
     */
    public static void addDebugItems(FeaturePlot plot) {
        if (!GraphicsEnvironment.isHeadless()) {
            plot.getPlot().show();
        }
    }
}
