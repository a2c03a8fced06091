package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.plugin.RoiScaler;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * The part of the image where objects are detected (LOCATION_AREA): the union of areas, each given
 * as a text of numbers separated by commas or spaces, "x,y,width,height" for a rectangle or
 * "x1,y1,x2,y2,x3,y3,..." for a polygon (image pixels). Without an area the whole image is used.
 */
public class Location implements Serializable {

    private final Roi area;
    private static final long serialVersionUID = 1L;

    public Location() {
        this.area = null;
    }

    public Location(String[] areas) {
        ShapeRoi union = null;
        for (String s : areas) {
            // Trimming first keeps a leading comma or space from giving an empty first token; "10,
            // 20 30,40" gives the four tokens 10, 20, 30, 40.
            String[] v = s.trim().split("[,\\s]+");
            // Number of points of a polygon; with an odd count the last number is ignored.
            int n = v.length / 2;
            Roi roi;
            // Exactly four numbers make a rectangle, so a polygon needs at least six (three
            // points); five numbers give n = 2 and the text is skipped.
            if (v.length == 4) {
                roi = new Roi(Property.toDouble(v[0]), Property.toDouble(v[1]), Property.toDouble(v[2]), Property.toDouble(v[3]));
            } else if (n >= 3) {
                float[] xs = new float[n], ys = new float[n];
                for (int i = 0; i < n; i++) {
                    xs[i] = (float) Property.toDouble(v[2 * i]);
                    ys[i] = (float) Property.toDouble(v[2 * i + 1]);
                }
                roi = new PolygonRoi(xs, ys, n, Roi.POLYGON);
            } else {
                // Texts that form neither shape add nothing; if none forms one, area stays null
                // and the whole image is used.
                continue;
            }
            union = union == null ? new ShapeRoi(roi) : union.or(new ShapeRoi(roi));
        }
        this.area = union;
    }

    /**
     * The bounds of the area in the image, or null without an area.
     */
    public Rectangle getBounds() {
        return area != null ? area.getBounds() : null;
    }

    /**
     * Clears the pixels of a mask of the whole image that lie outside the area.
     */
    public void set(ImageProcessor mask) {
        set(mask, 1);
    }

    /**
     * Clears the pixels outside the area of a mask of the whole image enlarged by scale (the area
     * is enlarged with it).
     */
    public void set(ImageProcessor mask, int scale) {
        if (area == null || mask == null) {
            return;
        }
        // The area is scaled with the mask so the two stay aligned.
        Roi r = scale != 1 ? RoiScaler.scale(area, scale, scale, false) : area;
        ImageProcessor inside = new ByteProcessor(mask.getWidth(), mask.getHeight());
        inside.setValue(255);
        inside.fill(r);
        // Only pixels that fill() left at 0 (outside the area) are cleared; the mask's own values
        // inside are kept.
        for (int i = 0; i < mask.getPixelCount(); i++) {
            if (inside.get(i) == 0) {
                mask.set(i, 0);
            }
        }
    }

    /**
     * The thresholded mask restricted to the area (see set).
     */
    public void setMask(ImageProcessor mask, int scale) {
        set(mask, scale);
    }
}
