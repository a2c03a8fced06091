/*
 * Makes an ImageJ ROI serializable: the Roi itself is transient, and writeObject first copies its
 * name, positions, colours, bounds, text and points into plain fields before default
 * serialization. getRoi returns the held ROI, or rebuilds one from those fields when it is null,
 * as after deserialization.
 */
package iu.ducret.MicrobeJ;

import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class SafeRoi implements Serializable {

    private transient Roi roi;
    private String name;
    private int type;
    private boolean splineFit;
    private int position;
    private int channel, slice, frame;
    private Color strokeColor, fillColor;
    private float strokeWidth;
    private int cornerDiameter;
    private String text;
    private Font font;
    private Rectangle2D.Double bounds;
    private float[] xpoints, ypoints;

    public SafeRoi(Roi roi) {
        this.roi = roi;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The snapshot is taken at write time, so changes made to the ROI after construction are
        // included.
        setRoi(roi);
        out.defaultWriteObject();
    }

    private void setRoi(Roi roi) {
        if (roi != null) {
            this.name = roi.getName();
            this.position = roi.getPosition();
            this.frame = roi.getTPosition();
            this.slice = roi.getZPosition();
            this.channel = roi.getCPosition();
            this.strokeColor = roi.getStrokeColor();
            this.fillColor = roi.getFillColor();
            // Stroke width is recorded as 0 when the ROI has no stroke.
            this.strokeWidth = (roi.getStroke() != null) ? roi.getStrokeWidth() : 0;
            this.cornerDiameter = roi.getCornerDiameter();

            this.type = roi.getType();
            this.bounds = roi.getFloatBounds();

            // Text, font and spline flag are reset so values from an earlier snapshot cannot carry
            // over into a ROI without them.
            this.text = null;
            font = null;
            splineFit = false;
            if (roi instanceof TextRoi) {
                this.text = ((TextRoi) roi).getText();
                font = ((TextRoi) roi).getCurrentFont();
            } else if (roi instanceof PolygonRoi) {
                // The non-spline outline is stored and the spline refitted on rebuild; arrays are
                // trimmed to npoints because the polygon's arrays can be longer. PointRoi extends
                // PolygonRoi in ImageJ, so point coordinates are captured here too.
                FloatPolygon polygon = ((PolygonRoi) roi).getNonSplineFloatPolygon();
                xpoints = Arrays.copyOf(polygon.xpoints, polygon.npoints);
                ypoints = Arrays.copyOf(polygon.ypoints, polygon.npoints);
                splineFit = ((PolygonRoi) roi).isSplineFit();
            }
        }
        this.roi = roi;
    }

    public Roi getRoi() {
        if (roi == null) {
            // A stored text takes precedence over the type, and the text ROI is placed at the
            // top-left corner of the saved bounds.
            if (text != null) {
                roi = new TextRoi(bounds.x, bounds.y, text, font);
            } else {
                switch (type) {
                    case Roi.OVAL:
                        roi = new OvalRoi(bounds.x, bounds.y, bounds.width, bounds.height);
                        break;
                    case Roi.POLYGON:
                    case Roi.FREEROI:
                    case Roi.TRACED_ROI:
                    case Roi.POLYLINE:
                    case Roi.FREELINE:
                    case Roi.ANGLE:
                        roi = new PolygonRoi(xpoints, ypoints, type);
                        if (splineFit) {
                            ((PolygonRoi) roi).fitSpline();
                        }
                        break;
                    case Roi.POINT:
                        roi = new PointRoi(xpoints, ypoints);
                        break;
                    default:
                        // Any other type becomes a rectangle that keeps its rounded-corner
                        // diameter.
                        roi = new Roi(bounds.x, bounds.y, bounds.width, bounds.height, cornerDiameter);
                }
            }
            if (roi != null) {
                roi.setName(name);
                // A stack position and a hyperstack position exclude each other in ImageJ.
                if (position > 0) {
                    roi.setPosition(position);
                } else {
                    roi.setPosition(channel, slice, frame);
                }
                roi.setStrokeColor(strokeColor);
                roi.setFillColor(fillColor);
                roi.setStrokeWidth(strokeWidth);
            }
        }
        return roi;
    }
}
