package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.filter.EDM;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One detection run over every slice and frame of an image: the objects of the detection channel
 * are traced, measured and checked against the shape filter; objects too big but under
 * Parameter.getAreaMax() are split (Segmentation with a watershed of their mask) when
 * segmentation is on; the feature chosen (FEATURE key) is detected along each cell's axis. The
 * cells (outline in the filter's colour and axis) and the rejected objects (red outline and filter labels) are drawn on
 * the overlay. getResult() and getParticles() give what was found.
 * <p>
 * With association active and a spot channel, the spots are detected the same way in that channel
 * (getSpotParameters), outlined on the overlay, and each spot inside a cell's outline (or within
 * the AssociationParameter's tolerance of it) is associated with that cell.
 * <p>
 * Keys read besides Parameter's: CHANNEL (detection channel, 1-based, default 1), FEATURE (index in
 * Feature.FEATURE_DETECTION_MODE, -1 none) with the FeatureParameter keys, SPOT_CHANNEL (1-based, 0
 * none).
 */
public class ParameterTester {

    public static final Color AXIS_COLOR = Color.CYAN, REJECTED_COLOR = Color.RED, SPOT_COLOR = Color.MAGENTA;
    public static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 9);

    private final ImPlus image;
    private final Parameter parameters;
    private final FeatureParameter featureParameters;
    private final int featureMode;
    private final int channel;
    private final boolean trackingActive, associationActive;
    private final Overlay overlay;
    private final ArrayList<Particle> particles = new ArrayList<Particle>();
    private final ArrayList<Particle> rejected = new ArrayList<Particle>();
    private final Parameter spotParameters;
    private final int spotChannel;
    private final ArrayList<Particle> spots = new ArrayList<Particle>();
    private final HashMap<Particle, Particle> spotParents = new HashMap<Particle, Particle>();
    private final HashMap<Particle, AssociationLocationValue> spotLocations = new HashMap<Particle, AssociationLocationValue>();
    private Result result;

    public ParameterTester(ImPlus image, Property parameters, boolean isTrackingActive, boolean isAssociationActive, Overlay overlay) {
        this.image = image;
        // A Parameter is used as given, so values the detection writes into it
        // (threshold.darkBackground) reach the caller's object; any other Property is wrapped.
        this.parameters = parameters instanceof Parameter ? (Parameter) parameters : new Parameter(parameters);
        // The image's calibration is used only when the settings carry none.
        if (!this.parameters.contains("CALIBRATION")) {
            this.parameters.setCalibration(image.getCalibration());
        }
        this.featureParameters = new FeatureParameter(this.parameters);
        // Features are measured with the same calibration as their cells.
        this.featureParameters.setCalibration(this.parameters.getCalibration());
        this.featureMode = this.parameters.getI("FEATURE", -1);
        // CHANNEL is 1-based and clamped to the image's channels, then made 0-based: CHANNEL 5
        // with 3 channels gives 2, CHANNEL 0 gives 0.
        this.channel = Math.max(0, Math.min(image.getNChannels(), this.parameters.getI("CHANNEL", 1)) - 1);
        this.trackingActive = isTrackingActive;
        this.associationActive = isAssociationActive;
        // 0-based, -1 without a spot channel; values above the last channel become the last one
        // (SPOT_CHANNEL 4 with 2 channels gives 1).
        this.spotChannel = Math.min(image.getNChannels(), this.parameters.getI("SPOT_CHANNEL", 0)) - 1;
        // Null spotParameters means no spots; every spot step checks it.
        this.spotParameters = isAssociationActive && spotChannel >= 0 ? getSpotParameters(this.parameters) : null;
        this.overlay = overlay != null ? overlay : new Overlay();
    }

    /**
     * Detects on every slice and frame, then builds the Result.
     */
    public void run() {
        // Clearing first lets run() be called again without keeping objects of the previous run.
        particles.clear();
        rejected.clear();
        spots.clear();
        spotParents.clear();
        spotLocations.clear();
        for (int t = 0; t < image.getNFrames(); t++) {
            for (int z = 0; z < image.getNSlices(); z++) {
                detect(z, t);
                if (MJ.escapePressed()) {
                    break;
                }
            }
        }
        result = toResult();
    }

    /**
     * Cells of one slice and frame first, then that position's spots, so spots can only join cells
     * found at the same position.
     */
    private void detect(int slice, int frame) {
        ImageProcessor[] channels = image.getProcessors(slice, frame);
        ArrayList<Particle> found = new ArrayList<Particle>();
        for (Particle p : getAll(channels, channel, parameters, slice, frame)) {
            if (p.isValid()) {
                found.add(p);
            } else if (p.isSegmentable()) {
                ArrayList<Particle> parts = split(p, channels);
                if (parts.isEmpty()) {
                    reject(p);
                }
                found.addAll(parts);
            } else {
                reject(p);
            }
        }
        for (Particle p : found) {
            // Ids start at 1 and go on across slices and frames; draw() and the Result use them.
            p.id = particles.size() + 1;
            particles.add(p);
            // Features need the cell's axis; cells without one get none.
            if (featureMode >= 0 && p.getAxis() != null) {
                for (Feature f : Feature.getFeature(featureMode, p.getAxis(), channels, featureParameters)) {
                    p.getChildren().add(f);
                }
            }
            draw(p);
        }
        if (spotParameters != null) {
            for (Particle s : getAll(channels, spotChannel, spotParameters, slice, frame)) {
                // Spots failing the filter are dropped without a trace, not listed among the
                // rejected.
                if (s.isValid()) {
                    s.id = spots.size() + 1;
                    spots.add(s);
                    associate(s, found);
                    drawSpot(s);
                }
            }
        }
    }

    /**
     * Every object of that channel (0-based) at that slice and frame, measured and checked by the
     * parameters' shape filter (Particle.getAll on an ImMask of the channel).
     */
    private ArrayList<Particle> getAll(ImageProcessor[] channels, int c, Parameter params, int slice, int frame) {
        // getStackIndex takes 1-based channel, slice and frame; the position kept is 0-based.
        int position = image.getImagePlus().getStackIndex(c + 1, slice + 1, frame + 1) - 1;
        // Decided on this channel's image each time; split() reads the value left here by the
        // cells' call.
        params.threshold.darkBackground = ImProcessor.isDarkBackground(channels[c], params);
        ImMask mask = new ImMask(channels[c], 0, 0, params.threshold.scale, params);
        mask.setPosition(slice, frame);
        mask.setParent(image);
        Particle root = new Particle(-1, "p", null, position, params.getCalibration(), params);
        root.setPosition(c, slice, frame);
        return root.getAll(mask, params);
    }

    /**
     * The spots' own parameters: those of the cells (threshold, background, calibration,
     * association tolerance) with any area, the objects on the edges kept and no split.
     */
    static Parameter getSpotParameters(Parameter cells) {
        // A duplicate, so the spot settings below leave the cells' settings unchanged.
        Parameter spot = cells.duplicate();
        spot.set("NAME", "spots");
        spot.set("AREA", "0-max");
        spot.set("EXCLUDE_ON_EDGES", false);
        spot.set("SEGMENTATION", false);
        spot.set("CALIBRATION", cells.getCalibration());
        return spot;
    }

    /**
     * Associates the spot with the first cell (with an axis) whose outline holds its centroid, or
     * lies within the association tolerance of it, and places it in that cell.
     */
    private void associate(Particle spot, ArrayList<Particle> cells) {
        // The spot's centroid in its own channel.
        FloatPoint c = spot.getCoord(spot.getChannel());
        double tolerance = spotParameters.association.tolerance;
        // Cells are tried in list order and the first match wins; a spot near no cell gets no
        // entry in spotParents or spotLocations.
        for (Particle cell : cells) {
            if (cell.getAxis() != null && (cell.getRoi().containsPoint(c.x, c.y)
                    || cell.getAxis().getBoundary().getProjectionOrthogonal(c.x, c.y).distance <= tolerance)) {
                spotParents.put(spot, cell);
                spotLocations.put(spot, new AssociationLocationValue(cell, spot));
                return;
            }
        }
    }

    /**
     * The parts of p cut by the watershed of its mask that pass the filter (measured in every
     * channel).
     */
    private ArrayList<Particle> split(Particle p, ImageProcessor[] channels) {
        Segmentation s = new Segmentation(p, new ImChannel(channel, channels), parameters, parameters.threshold.darkBackground);
        // The watershed works on a duplicate so the segmentation's own mask is left intact.
        ImageProcessor watershed = s.channels.getMask().duplicate();
        new EDM().toWatershed(watershed);
        ArrayList<Particle> parts = s.getParticles(watershed, true);
        for (Particle part : parts) {
            // Parts are measured again in every channel, like the cells found directly.
            part.measure(channels, channel);
        }
        return parts;
    }

    /**
     * Adds the object to the rejected list and draws its outline in red with its filter labels
     * beside it.
     */
    private void reject(Particle p) {
        rejected.add(p);
        // Index of the object's first overlay item, so setPosition handles only the items added
        // here.
        int first = overlay.size();
        // A clone, so the red colour does not change the object's own Roi.
        Roi outline = (Roi) p.getRoi().clone();
        outline.setStrokeColor(REJECTED_COLOR);
        overlay.add(outline);
        Rectangle b = p.getRoi().getBounds();
        int labels = overlay.size();
        p.getAttributes(parameters.getShape(), Feature.NORMAL).toOverlay(overlay, new DisplayColor(REJECTED_COLOR, LABEL_FONT),
                new FloatPoint(b.x + b.width + 1, b.y));
        // Labels that would leave the image (an object on its right edge) go on the object's left.
        int right = b.x + b.width + 1, width = 0;
        // All labels move together, so the widest one decides whether they fit.
        for (int i = labels; i < overlay.size(); i++) {
            width = Math.max(width, overlay.get(i).getBounds().width);
        }
        // Object at x 500, 20 wide, labels 40 wide, image 540 wide: 521 + 40 > 540, so the labels
        // go to x = 500 - 40 - 1 = 459.
        for (int i = labels; i < overlay.size() && right + width > image.getImagePlus().getWidth(); i++) {
            overlay.get(i).setLocation(Math.max(0, b.x - width - 1), overlay.get(i).getYBase());
        }
        setPosition(first, p);
    }

    private void drawSpot(Particle s) {
        int first = overlay.size();
        Roi outline = (Roi) s.getRoi().clone();
        outline.setStrokeColor(SPOT_COLOR);
        outline.setName(s.name);
        overlay.add(outline);
        setPosition(first, s);
    }

    /**
     * Outline in the filter's colour, the medial axis in cyan, then the outlines of the cell's
     * features.
     */
    private void draw(Particle p) {
        int first = overlay.size();
        Roi outline = (Roi) p.getRoi().clone();
        outline.setStrokeColor(parameters.getShape().display.boundary.getColor());
        outline.setName(p.name);
        overlay.add(outline);
        if (p.getAxis() != null) {
            Roi axis = p.getAxis().get(Axis.MEDIAL).getRoi();
            axis.setStrokeColor(AXIS_COLOR);
            overlay.add(axis);
        }
        for (Particle f : p.getChildren()) {
            // Feature outlines keep the colour their detection gave them.
            overlay.add((Roi) f.getRoi().clone());
        }
        setPosition(first, p);
    }

    /**
     * Places the overlay items from index first on the particle's slice and frame (every channel).
     */
    private void setPosition(int first, Particle p) {
        for (int i = first; i < overlay.size(); i++) {
            Roi roi = overlay.get(i);
            // With channels the position is (all channels, slice, frame), 1-based; a plain stack
            // uses its 1-based index; a single image uses 0, no position.
            if (image.getImagePlus().isHyperStack() || image.getNChannels() > 1) {
                roi.setPosition(0, p.getSlice() + 1, p.getFrame() + 1);
            } else if (image.getImagePlus().getStackSize() > 1) {
                roi.setPosition(p.getPosition() + 1);
            } else {
                roi.setPosition(0);
            }
        }
    }

    /**
     * One row per cell (name, position in the stack from 1, area, length, width, shape, image,
     * intensity and, with several channels, intensity_ch1, intensity_ch2...), the features as
     * sub-results named by their class; with spots, each cell's count of its spots per half
     * ("spots", a SectionCountValue) and the sub-result "spots" (getSpotResult).
     */
    private Result toResult() {
        Result r = new Result("Bacteria");
        // Feature ids run across all sub-results, so each feature row is unique; its parent id is
        // the cell's id.
        int featureId = 1;
        ArrayList<Result> subResults = new ArrayList<Result>();
        for (Particle p : particles) {
            Data d = new Data(p.id);
            d.set("name", p.name);
            d.set("position", p.getPosition() + 1);
            d.set("area", p.getArea());
            d.set("length", p.getLength());
            d.set("width", p.getWidth());
            d.set("shape", new ShapeValue(p.getShape()));
            d.set("image", getCrop(p));
            d.set("intensity", p.getIntensity());
            // Per-channel intensities are added only when the image has more than one channel.
            for (int c = 0; c < image.getNChannels() && image.getNChannels() > 1; c++) {
                d.set("intensity_ch" + (c + 1), p.getIntensity(c));
            }
            if (spotParameters != null) {
                d.set("spots", getSpotCount(p));
            }
            d.setRoi(p.getRoi());
            r.add(d);
            for (Particle f : p.getChildren()) {
                // Features are grouped by class name (all Nucleus rows in "Nucleus"); sub-results
                // keep the order their class first appears.
                String name = f.getClass().getSimpleName();
                Result sub = null;
                for (Result s : subResults) {
                    if (s.getName().equals(name)) {
                        sub = s;
                    }
                }
                if (sub == null) {
                    sub = new Result(name);
                    subResults.add(sub);
                }
                Data fd = new Data(featureId++, p.id);
                fd.set("name", f.name);
                fd.set("length", f.getLength());
                fd.set("width", f.getWidth());
                fd.set("intensity", f.getIntensity());
                // Only the keys the feature holds become columns, named in lower case.
                for (String key : new String[]{"RATIO", "RELATIVE_POSITION"}) {
                    if (f.getProperty().contains(key)) {
                        fd.set(key.toLowerCase(), f.getProperty().getD(key, Double.NaN));
                    }
                }
                fd.setRoi(f.getRoi());
                sub.add(fd);
            }
        }
        for (Result s : subResults) {
            r.addSubResult(s);
        }
        if (spotParameters != null) {
            // Built from r's rows, so it must come after every cell row is added.
            r.addSubResult(getSpotResult(r));
        }
        return r;
    }

    /**
     * The cell's spots in each half of its axis (0: from its start to its middle, 1: to its end):
     * "bipolar" when both hold some, "unipolar" for one, "undefined" for none.
     */
    private SectionCountValue getSpotCount(Particle cell) {
        int[] count = new int[2];
        for (Particle s : spots) {
            // Compared by identity: only spots associated with this very cell count.
            if (spotParents.get(s) == cell) {
                // A relative x below 0 counts in the first half; exactly 0 counts in the second.
                count[spotLocations.get(s).relative.x < 0 ? 0 : 1]++;
            }
        }
        return new SectionCountValue("half", count, "polar");
    }

    /**
     * One row per spot (name, position, area, intensity); an associated spot keeps its cell's id as
     * parent id and holds PARENT: a copy of its cell's row with the spot's "location" in that cell.
     */
    private Result getSpotResult(Result cells) {
        Result r = new Result("spots");
        for (Particle s : spots) {
            Particle cell = spotParents.get(s);
            // -1 as parent id marks a spot outside every cell.
            Data d = new Data(s.id, cell != null ? cell.id : -1);
            d.set("name", s.name);
            d.set("position", s.getPosition() + 1);
            d.set("area", s.getArea());
            d.set("intensity", s.getIntensity());
            if (cell != null) {
                Data row = cells.getById(cell.id);
                // A new row, so adding "location" leaves the cell's own row in the cells result
                // unchanged.
                Data parent = new Data(row.id, row.parentId);
                for (String label : row.getLabels()) {
                    parent.set(label, row.get(label));
                }
                parent.set("location", spotLocations.get(s));
                parent.setRoi(row.getRoi());
                d.set("PARENT", parent);
            }
            d.setRoi(s.getRoi());
            r.add(d);
        }
        return r;
    }

    /**
     * The cell's bounding box cut from the detection channel at its slice and frame.
     */
    private ImProcessor getCrop(Particle p) {
        ImageProcessor ip = image.getProcessors(p.getSlice(), p.getFrame())[channel];
        ip.setRoi(p.getRoi().getBounds());
        ImageProcessor crop = ip.crop();
        // Without the reset the processor would stay restricted to this box for later use.
        ip.resetRoi();
        return new ImProcessor(crop);
    }

    /**
     * The cells found (with their features as children).
     */
    public ArrayList<Particle> getParticles() {
        // The tester's own list, not a copy.
        return particles;
    }

    /**
     * The objects rejected by the filter.
     */
    public ArrayList<Particle> getRejected() {
        return rejected;
    }

    /**
     * The cells as a Result (one row each, the features as sub-results).
     */
    public Result getResult() {
        // Null until run() has finished.
        return result;
    }

    public boolean isTrackingActive() {
        return trackingActive;
    }

    public boolean isAssociationActive() {
        return associationActive;
    }
}
