package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The list behind a table: Data rows and the Headings of its columns. A heading with a formula
 * computes its column through Heading.getValue. Listeners hear every change of the rows or the
 * headings (the table redraws itself on it).
 * <p>
 * For the list of detected cells it also keeps how they were detected: the ParticlePanel of the
 * cells, the image and the parameters (setDetection). reset(mode) runs the detection again.
 */
public class EditList implements Serializable {

    protected final ArrayList<Data> rows = new ArrayList<Data>();
    protected final ArrayList<Heading> headings = new ArrayList<Heading>();
    /**
     * The listeners, panel and image are not serialized, so after deserialization reset does
     * nothing until setDetection is called again.
     */
    private transient ArrayList<ChangeListener> listeners;
    private transient ParameterPanel panel;
    private transient ImPlus image;
    private Property parameters;
    private static final long serialVersionUID = 1L;

    public int size() {
        return rows.size();
    }

    public Data get(int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public ArrayList<Data> getData() {
        return rows;
    }

    /**
     * Adds a row; a label not yet shown gets its column.
     */
    public void add(Data data) {
        // The index is the row's place in rows, so after clear it starts again at 0.
        data.setIndex(rows.size());
        rows.add(data);
        for (String label : data.getLabels()) {
            // A label that equals an existing label or heading text adds no column.
            if (getHeading(label) == null) {
                headings.add(new Heading(label));
            }
        }
    }

    /**
     * The headings stay, and the clear is not announced to the listeners.
     */
    public void clear() {
        rows.clear();
    }

    public Heading[] getHeadings() {
        return headings.toArray(new Heading[0]);
    }

    /**
     * The heading of that label or that heading text (label#formula), or null.
     */
    public Heading getHeading(String heading) {
        for (Heading h : headings) {
            if (h.getLabel().equals(heading) || h.getHeading().equals(heading)) {
                return h;
            }
        }
        return null;
    }

    /**
     * Adds a column from "label#formula" or a formula alone (its own label).
     */
    public Heading addHeading(String heading) {
        Heading h = new Heading(heading);
        headings.add(h);
        fireChanged();
        return h;
    }

    public void removeHeading(Heading heading) {
        headings.remove(heading);
        fireChanged();
    }

    /**
     * The value shown in that row under that heading.
     */
    public Object getValue(Data data, Heading heading) {
        // Only a Result passes itself to the formula; any other list passes null.
        return heading.getValue(this instanceof Result ? (Result) this : null, data);
    }

    public void addChangeListener(ChangeListener listener) {
        // The listeners are transient, so they are null after deserialization and are created here
        // on first use.
        if (listeners == null) {
            listeners = new ArrayList<ChangeListener>();
        }
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void fireChanged() {
        if (listeners != null) {
            ChangeEvent e = new ChangeEvent(this);
            // Listeners are called on a copy, so one may add or remove a listener while it is
            // being notified.
            for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) {
                l.stateChanged(e);
            }
        }
    }

    /**
     * Keeps how the rows were detected: the settings panel of the particles, the image and the
     * parameters of the detection.
     */
    public void setDetection(ParameterPanel panel, ImPlus image, Property parameters) {
        this.panel = panel;
        this.image = image;
        this.parameters = parameters;
    }

    public ImPlus getImage() {
        return image;
    }

    public Property getParameters() {
        return parameters;
    }

    /**
     * The settings panel of the particles, showing the list's parameters (null when the list was
     * not detected).
     */
    public ParameterPanel getParametersPanel(Object parent) {
        if (panel != null && parameters != null) {
            panel.setParameters(parameters);
        }
        return panel;
    }

    /**
     * Two: reset all the positions (0) or the active one (1).
     */
    public int getResetModeCount() {
        return 2;
    }

    /**
     * Takes the parameters back from the settings panel.
     */
    public void updateParametersPanel() {
        if (panel != null) {
            parameters = panel.getParameters(parameters);
        }
    }

    /**
     * Runs the detection again (ParameterPanel.getTester, the spots too when SPOT_CHANNEL is set)
     * with the list's parameters, on all the positions (mode 0) or on the shown position of the
     * image (mode 1, the rows of the other positions are kept); the rows, the sub-results and the
     * image's overlay follow. Only a Result can take the detected rows.
     */
    public void reset(int mode) {
        if (panel == null || image == null || !(this instanceof Result)) {
            return;
        }
        Result result = (Result) this;
        Overlay overlay = new Overlay();
        // Spots are detected only when SPOT_CHANNEL is above 0, and never when there are no
        // parameters.
        boolean spots = parameters != null && parameters.getI("SPOT_CHANNEL", 0) > 0;
        ParameterTester tester = panel.getTester(image, parameters, false, spots, overlay);
        Result detected = tester.getResult();
        ImagePlus imp = image.getImagePlus();
        // Without an ImagePlus the shown position is unknown, so mode 1 falls back to a full
        // reset.
        if (mode == 0 || imp == null) {
            result.clear();
            for (Data d : detected.getData()) {
                result.add(d);
            }
            for (Result sub : detected.getSubResults()) {
                result.addSubResult(sub);
            }
            if (imp != null) {
                imp.setOverlay(overlay);
            }
        } else {
            result.replace(detected, d -> isShown(d, imp));
            // The image may have no overlay yet, so an empty one is started.
            Overlay kept = imp.getOverlay() != null ? imp.getOverlay() : new Overlay();
            // toArray gives a copy, so removing from kept inside this loop is allowed.
            for (Roi roi : kept.toArray()) {
                if (isShown(roi, imp)) {
                    kept.remove(roi);
                }
            }
            for (Roi roi : overlay.toArray()) {
                if (isShown(roi, imp)) {
                    kept.add(roi);
                }
            }
            imp.setOverlay(kept);
        }
        fireChanged();
    }

    /**
     * True when the overlay item is drawn on the image's shown slice and frame (or on every
     * position).
     */
    private static boolean isShown(Roi roi, ImagePlus imp) {
        // convertIndexToPosition gives {channel, slice, frame}, so [1] is z and [2] is t.
        int[] shown = imp.convertIndexToPosition(imp.getCurrentSlice());
        if (imp.isHyperStack()) {
            // A position of 0 means the overlay item is drawn on every slice or frame.
            return (roi.getZPosition() == 0 || roi.getZPosition() == shown[1])
                    && (roi.getTPosition() == 0 || roi.getTPosition() == shown[2]);
        }
        return roi.getPosition() == 0 || roi.getPosition() == imp.getCurrentSlice();
    }

    /**
     * True when the row (its label "position", the stack index from 1) lies on the image's shown
     * slice and frame; a row without position lies on all.
     */
    public static boolean isShown(Data data, ImagePlus imp) {
        double index = data.getD("position");
        if (Double.isNaN(index)) {
            return true;
        }
        int[] shown = imp.convertIndexToPosition(imp.getCurrentSlice());
        // The channel (p[0]) is ignored, so any channel of the shown slice and frame counts. For
        // example, with 2 channels and 3 slices, index 4 is (c2, z2, t1) and current slice 3 is
        // (c1, z2, t1), so the row is shown.
        int[] p = imp.convertIndexToPosition((int) index);
        return p[1] == shown[1] && p[2] == shown[2];
    }
}
