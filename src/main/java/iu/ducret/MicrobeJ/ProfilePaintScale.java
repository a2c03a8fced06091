package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.plugin.LutLoader;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.jfree.chart.renderer.PaintScale;

/**
 * Paint scale that colours [lower, upper] with an ImageJ LUT (a built-in name such as "Fire", or
 * the name of a LUT file of ImageJ's luts folder). With bin > 0 the range is cut into bin equal
 * steps, each drawn with one colour of the LUT; with bin <= 0 the 256 colours are used. NaN is
 * transparent; values out of the range take the colour of the nearest end. The background colour
 * is the colour of the lowest value; listeners are told it whenever the colours change.
 */
public class ProfilePaintScale implements PaintScale, Serializable {

    private double lower, upper;
    private String lut;
    private int bin;
    private boolean inverted;
    private Color[] colors;
    private final ArrayList<ColorListener> listeners = new ArrayList<>();
    private static final long serialVersionUID = 1L;

    public ProfilePaintScale(double lower, double upper, String lut, int bin, boolean inverted) {
        this.lower = lower;
        this.upper = upper;
        this.lut = lut;
        this.bin = bin;
        this.inverted = inverted;
        colors = getColors(lut, inverted);
    }

    /**
     * The 256 colours of the LUT, last first when inverted; an unknown name gives grays.
     */
    public static Color[] getColors(String lut, boolean inverted) {
        IndexColorModel cm = lut != null ? LutLoader.getLut(lut) : null;
        // A name unknown to LutLoader is looked for as a file in the luts folder, with .lut added
        // when missing.
        if (cm == null && lut != null && IJ.getDir("luts") != null) {
            File file = new File(IJ.getDir("luts"), lut.endsWith(".lut") ? lut : lut + ".lut");
            if (file.exists()) {
                cm = LutLoader.openLut(file.getPath());
            }
        }
        if (cm == null) {
            cm = LutLoader.getLut("Grays");
        }
        int n = cm.getMapSize();
        Color[] c = new Color[n];
        for (int i = 0; i < n; i++) {
            // Inverted fills from the end, so index 0 holds the LUT's last colour.
            c[inverted ? n - 1 - i : i] = new Color(cm.getRGB(i));
        }
        return c;
    }

    @Override
    public double getLowerBound() {
        return lower;
    }

    @Override
    public double getUpperBound() {
        return upper;
    }

    /**
     * Changing the range or bin does not notify listeners; only LUT changes do.
     */
    public void setRange(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public void setLowerBound(double lower) {
        this.lower = lower;
    }

    public void setUpperBound(double upper) {
        this.upper = upper;
    }

    /**
     * With bin 4 over 0..1, 0.3 falls in step 1 and takes the LUT colour at 1/3 of the LUT.
     * An empty range (upper <= lower) colours every value with the top colour.
     */
    @Override
    public Paint getPaint(double value) {
        if (Double.isNaN(value)) {
            return MJ.TRANSPARENT;
        }
        double t = upper > lower ? (value - lower) / (upper - lower) : 1;
        t = Math.max(0, Math.min(1, t));
        int n = colors.length;
        int index;
        if (bin > 0) {
            // Min keeps t = 1 in the last step: with bin 4 it gives 4, clamped to 3.
            int step = Math.min(bin - 1, (int) (t * bin));
            // Steps spread over the whole LUT: with 256 colours and bin 4, step 1 takes round(255
            // / 3) = 85; a single bin always takes the top colour.
            index = bin > 1 ? (int) Math.round(step * (n - 1) / (double) (bin - 1)) : n - 1;
        } else {
            index = (int) Math.round(t * (n - 1));
        }
        return colors[index];
    }

    public int getBin() {
        return bin;
    }

    public void setBin(int bin) {
        this.bin = bin;
    }

    public Color getBackgroundColor() {
        // Colour of t = 0, which is the LUT's last colour when inverted.
        return colors[0];
    }

    public String getLut() {
        return lut;
    }

    public void setLut(String lut) {
        this.lut = lut;
        updateColors();
    }

    public boolean isLutInverted() {
        return inverted;
    }

    public void setLutInverted(boolean inverted) {
        this.inverted = inverted;
        updateColors();
    }

    public void addColorListener(ColorListener listener) {
        listeners.add(listener);
    }

    private void updateColors() {
        // Listeners get the new background after every LUT or inversion change, even when the
        // colour is the same.
        colors = getColors(lut, inverted);
        for (ColorListener l : listeners) {
            l.handleColor(getBackgroundColor());
        }
    }
}
