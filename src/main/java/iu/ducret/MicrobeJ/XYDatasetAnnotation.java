package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

/**
 * Annotation that draws an image made from its dataset (getImage) over its area, given in data
 * units. Subclasses make the image; getImage(float[][]) colours a map of values through the
 * dataset's scale axis.
 */
public abstract class XYDatasetAnnotation extends AbstractXYAnnotation {

    private final XYScaleSeriesCollection dataset;
    protected Rectangle2D area;
    private static final long serialVersionUID = 1L;

    public XYDatasetAnnotation(XYScaleSeriesCollection dataset) {
        this.dataset = dataset;
        // An empty area until setArea, so draw maps the image onto a zero-size rectangle.
        this.area = new Rectangle2D.Double();
    }

    /**
     * The image to draw over the area, at the scale of dataArea (pixels) and the axes, or null for
     * nothing.
     */
    public abstract Image getImage(Rectangle2D dataArea, ValueAxis xAxis, ValueAxis yAxis);

    /**
     * map[i][j] is the value of column i and row j counted from the lower edge of the area; the
     * image's first row is the row of j = 0, and draw turns it to the top as the axes require.
     */
    public Image getImage(float[][] map) {
        int w = map.length;
        // Every column must be as long as map[0]: a shorter one throws, and longer ones are cut.
        int h = w > 0 ? map[0].length : 0;
        if (w == 0 || h == 0) {
            return null;
        }
        ScaleAxis axis = (ScaleAxis) dataset.getScaleAxis();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // Paints that are not a Color leave the pixel transparent, because a new ARGB
                // image starts at 0.
                Paint p = axis.getPaint(map[i][j]);
                if (p instanceof Color) {
                    // Column i becomes image x and row j image y; draw flips the rows later.
                    image.setRGB(i, j, ((Color) p).getRGB());
                }
            }
        }
        return image;
    }

    public XYScaleSeriesCollection getDataset() {
        return dataset;
    }

    public double getWidth() {
        return area.getWidth();
    }

    public double getHeight() {
        return area.getHeight();
    }

    public void setArea(Rectangle2D.Double area) {
        this.area = area;
    }

    @Override
    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
            int rendererIndex, PlotRenderingInfo info) {
        Image image = getImage(dataArea, domainAxis, rangeAxis);
        // A null image draws nothing and leaves the graphics unchanged.
        if (image == null) {
            return;
        }
        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);
        RectangleEdge rangeEdge = Plot.resolveRangeAxisLocation(plot.getRangeAxisLocation(), orientation);
        // Corners of the area in Java2D space; image row 0 goes to the area's lower y.
        int x0 = (int) Math.round(domainAxis.valueToJava2D(area.getMinX(), dataArea, domainEdge));
        int x1 = (int) Math.round(domainAxis.valueToJava2D(area.getMaxX(), dataArea, domainEdge));
        // On an upright plot Java2D y grows downward, so y0 (minY) lies below y1. Passing y0 as
        // the first destination corner flips the image, so row 0 lands at minY.
        int y0 = (int) Math.round(rangeAxis.valueToJava2D(area.getMinY(), dataArea, rangeEdge));
        int y1 = (int) Math.round(rangeAxis.valueToJava2D(area.getMaxY(), dataArea, rangeEdge));
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        // Clipping to the data area keeps an area larger than the plot from covering the axes; the
        // previous clip is restored afterwards.
        java.awt.Shape clip = g2.getClip();
        g2.clip(dataArea);
        g2.drawImage(image, x0, y0, x1, y1, 0, 0, w, h, null);
        g2.setClip(clip);
    }
}
