/*
 * Renders a dataset's items as a heat map image laid over a chart area. The constructor fixes a
 * data-space area centred on the dataset's X and Y ranges, at least OFFSET units on each side.
 * getImage turns axis spans into pixels per data unit and asks getHeatMapArray for a float grid.
 * That grid is cached in transient fields and rebuilt only when size or scale change. Each item
 * becomes a HeatmapShape, a point or, in polygon mode, a rescaled outline, which either stamps
 * Gaussian spots (mode other than 1) or adds counts that are then blurred (mode 1). The grid is
 * then thresholded, optionally normalised, resized if scales were reduced, and its bounds are
 * pushed back to the dataset.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.process.PolygonFiller;

import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class XYHeatMapAnnotation extends XYDatasetAnnotation {

    /**
     * Mode 1 counts items and blurs the counts; any other value stamps a Gaussian spot per item.
     */
    private int mode = 0;
    /**
     * Cached grid, indexed [x][y]; the four doubles record the width, height and scales it was
     * built for.
     */
    private transient float[][] heatmap;
    private transient double hScaleX, hScaleY, hWidth, hHeight;
    /**
     * Minimum side of the area in data units, so a narrow range still yields a usable area.
     */
    public static int OFFSET = 10;
    private final Range xRange, yRange;
    /**
     * isEmpty is set when either range has zero amplitude, and getImage then returns null; polygon
     * draws XYZObjectPolygon items as outlines instead of points.
     */
    private boolean relative, isEmpty, polygon;
    /**
     * Above this many pixels per data unit, the grid is computed at a reduced scale and resized
     * afterwards.
     */
    public static double MAX_SCALE = 20;

    public XYHeatMapAnnotation(XYScaleSeriesCollection dataset) {
        this(dataset, 0);
    }

    public XYHeatMapAnnotation(XYScaleSeriesCollection dataset, int mode) {
        this(dataset, mode, false);
    }

    public XYHeatMapAnnotation(XYScaleSeriesCollection dataset, int mode, boolean polygon) {
        super(dataset);
        this.mode = mode;
        this.polygon = polygon;
        xRange = dataset.getXRange();
        yRange = dataset.getYRange();
        isEmpty = (xRange.getAmplitude() == 0 || yRange.getAmplitude() == 0);
        // Example: an X range of 2..6 has amplitude 4, so w = 10 and the area spans -1..9 around
        // centre 4.
        double w = Math.max(OFFSET, xRange.getAmplitude());
        double h = Math.max(OFFSET, yRange.getAmplitude());
        setArea(new Rectangle2D.Double((xRange.max + xRange.min) / 2 - w / 2,
                (yRange.max + yRange.min) / 2 - h / 2, w, h));
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    @Override
    public Image getImage(Rectangle2D dataArea, ValueAxis xAxis, ValueAxis yAxis) {
        if (!isEmpty) {
            double dataAreaWidth = dataArea.getWidth();
            double dataAreaHeight = dataArea.getHeight();
            // Pixels per data unit; a 400-pixel-wide area over an axis from 0 to 20 gives 20.
            double scaleX = (dataAreaWidth / Math.abs((xAxis.getUpperBound() - xAxis.getLowerBound())));
            double scaleY = (dataAreaHeight / Math.abs((yAxis.getUpperBound() - yAxis.getLowerBound())));
            return getImage(getHeatMapArray(getDataset(), getWidth(), getHeight(), scaleX, scaleY));
        }
        return null;
    }

    public boolean isDifferent(double width, double height, double scaleX, double scaleY) {
        // Returns false when nothing is cached yet, so callers must test for null separately.
        return (heatmap != null && (hWidth != width || hHeight != height || hScaleX != scaleX || hScaleY != scaleY));
    }

    public float[][] getHeatMapArray(XYScaleSeriesCollection dataset, double width, double height, double scaleX, double scaleY) {
        if (heatmap == null || isDifferent(width, height, scaleX, scaleY)) {
            hScaleX = scaleX;
            hScaleY = scaleY;
            hWidth = width;
            hHeight = height;
            // Full-resolution size, used only as the target when the reduced grid is resized.
            int w = (int) (width * scaleX);
            int h = (int) (height * scaleY);
            // large scales are computed on a reduced map and resized afterwards
            double ratioScaleX = scaleX > MAX_SCALE ? Math.round(scaleX / MAX_SCALE) : 1;
            double ratioScaleY = scaleY > MAX_SCALE ? Math.round(scaleY / MAX_SCALE) : 1;
            double rScaleX = scaleX / ratioScaleX;
            double rScaleY = scaleY / ratioScaleY;
            int rW = (int) (width * rScaleX);
            int rH = (int) (height * rScaleY);
            float[][] map = new float[rW][rH];
            Geometry.fill(map, 0);
            ArrayList<HeatmapShape> peaks = new ArrayList<HeatmapShape>();
            // Items with no Z value, or with a NaN Z value, get this small weight instead.
            final double MIN = 0.1;
            double min = Double.MAX_VALUE;
            // max starts at 0, so it never ends below 0 even when every value is negative.
            double max = 0;
            for (XYSeries series : ResultChart.getXYSeries(dataset)) {
                for (int i = 0; i < series.getItemCount(); i++) {
                    XYDataItem item = series.getDataItem(i);
                    double value;
                    if (item instanceof XYZObjectItem) {
                        value = ((XYZObjectItem) item).getZValue();
                    } else {
                        value = Double.NaN;
                    }
                    if (Double.isNaN(value)) {
                        value = MIN;
                    }
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                    // Outline vertices are shifted to the area's origin and rounded to
                    // reduced-grid pixels, so the shape lines up with point items.
                    if (polygon && item instanceof XYZObjectPolygon) {
                        DoublePolygon p = ((XYZObjectPolygon) item).getPolygon();
                        DoublePolygon pScaled = new DoublePolygon(p.getType());
                        for (int j = 0; j < p.npoints; j++) {
                            long x = Math.round((p.xpoints[j] - area.getX()) * rScaleX);
                            long y = Math.round((p.ypoints[j] - area.getY()) * rScaleY);
                            pScaled.addPoint(x, y);
                        }
                        pScaled.interpolate(1, true);
                        peaks.add(new HeatmapShape(pScaled.getPolygon(), p.getType(), value));
                    } else {
                        double x = item.getXValue();
                        double y = item.getYValue();
                        // Cells may land outside the grid; the spot and count routines skip any
                        // out-of-range cell.
                        int xa = (int) Math.round((x - area.getX()) * rScaleX);
                        int ya = (int) Math.round((y - area.getY()) * rScaleY);
                        peaks.add(new HeatmapShape(xa, ya, value));
                    }
                }
            }
            switch (mode) {
                default: {
                    float[][] spotMap = null;
                    // When all values are equal, one spot is built once and shared. Otherwise each
                    // shape builds a spot sized by its own value; with value 0.1 and rScale 10,
                    // that is ceil(3) = 3 cells per quadrant side.
                    if (min == max) {
                        spotMap = getSpot(1.0, min * rScaleX, min * rScaleY);
                    }
                    for (HeatmapShape peak : peaks) {
                        peak.addShape(map, spotMap, rScaleX, rScaleY);
                    }
                    break;
                }
                case 1: {
                    for (HeatmapShape peak : peaks) {
                        peak.addTo(map);
                    }
                    // The blur width is 0.8 data units, converted to pixels separately on each
                    // axis.
                    Geometry.convolveGaussian(map, .8 * rScaleX, .8 * rScaleY, .002);
                    break;
                }
            }
            Geometry.threshold(map, 0.01f);
            // The bounds are recomputed from the finished grid, replacing the item-value range
            // gathered above.
            min = Geometry.min(map);
            max = Geometry.max(map);
            if (relative) {
                for (int i = 0; i < rW; i++) {
                    for (int j = 0; j < rH; j++) {
                        if (!Float.isNaN(map[i][j])) {
                            // Example: with min 0.2 and max 1.2, a cell of 0.7 becomes 0.5; NaN
                            // cells are left as they are.
                            map[i][j] = (map[i][j] - (float) min) / ((float) max - (float) min);
                        }
                    }
                }
                min = 0;
                max = 1;
            }
            // A resize is needed only when a reduction ratio was applied above.
            if (ratioScaleX != 1 || ratioScaleY != 1) {
                heatmap = ImProcessor.resize(map, w, h);
            } else {
                heatmap = map;
            }
            // Passes the grid's final range to the dataset for its colour scale.
            dataset.setBounds((float) min, (float) max);
        }
        return heatmap;
    }

    /**
     * Builds one quadrant of a radial Gaussian kernel, ceil(3·sigma) cells square, valued by
     * distance from the corner; sigma 1 gives 3×3.
     */
    public float[][] getSpot(double sigma) {
        int s = (int) Math.ceil(sigma * 3d);
        float[][] spot = new float[s][s];
        for (int i = 0; i < s; i++) {
            for (int j = 0; j < s; j++) {
                spot[i][j] = (float) Geometry.gaussian(Geometry.getDist(0, 0, i, j), sigma);
            }
        }
        return spot;
    }

    /**
     * Like the radial version, but the quadrant is sized by scaleX and scaleY rather than sigma,
     * so a spot can be wider than it is tall.
     */
    public static float[][] getSpot(double sigma, double scaleX, double scaleY) {
        int sX = (int) Math.ceil(scaleX * 3d);
        int sY = (int) Math.ceil(scaleY * 3d);
        float[][] spot = new float[sX][sY];
        for (int i = 0; i < sX; i++) {
            for (int j = 0; j < sY; j++) {
                spot[i][j] = (float) Geometry.gaussian(0, 0, i, j, sigma, scaleX, scaleY);
            }
        }
        return spot;
    }

    /**
     * Mirrors a quadrant kernel into all four quadrants around (x, y), adding its values. The i >
     * 0 and j > 0 guards stop the centre row and column from being added twice. Cells outside the
     * grid are skipped.
     */
    public static void addSpot(float[][] map, int x, int y, float[][] spot) {
        for (int i = 0; i < spot.length; i++) {
            for (int j = 0; j < spot[i].length; j++) {
                int x0 = x - i, y0 = y - j;
                int x1 = x + i, y1 = y + j;
                if (x0 >= 0 && x0 < map.length) {
                    if (y0 >= 0 && y0 < map[x0].length) {
                        map[x0][y0] += spot[i][j];
                    }
                    if (y1 >= 0 && y1 < map[x0].length && j > 0) {
                        map[x0][y1] += spot[i][j];
                    }
                }
                if (x1 >= 0 && x1 < map.length && i > 0) {
                    if (y0 >= 0 && y0 < map[x1].length) {
                        map[x1][y0] += spot[i][j];
                    }
                    if (y1 >= 0 && y1 < map[x1].length && j > 0) {
                        map[x1][y1] += spot[i][j];
                    }
                }
            }
        }
    }

    /**
     * Same mirroring as addSpot, but it keeps the larger value, so spots placed along an outline
     * overlap without adding up.
     */
    public static void maxSpot(float[][] map, int x, int y, float[][] spot) {
        for (int i = 0; i < spot.length; i++) {
            for (int j = 0; j < spot[i].length; j++) {
                int x0 = x - i, y0 = y - j;
                int x1 = x + i, y1 = y + j;
                if (x0 >= 0 && x0 < map.length) {
                    if (y0 >= 0 && y0 < map[x0].length) {
                        map[x0][y0] = Math.max(spot[i][j], map[x0][y0]);
                    }
                    if (y1 >= 0 && y1 < map[x0].length && j > 0) {
                        map[x0][y1] = Math.max(spot[i][j], map[x0][y1]);
                    }
                }
                if (x1 >= 0 && x1 < map.length && i > 0) {
                    if (y0 >= 0 && y0 < map[x1].length) {
                        map[x1][y0] = Math.max(spot[i][j], map[x1][y0]);
                    }
                    if (y1 >= 0 && y1 < map[x1].length && j > 0) {
                        map[x1][y1] = Math.max(spot[i][j], map[x1][y1]);
                    }
                }
            }
        }
    }

    /**
     * Computes the Gaussian on the fly; the distance from (x0, y0) to (x, y) equals the length of
     * the offset (i, j).
     */
    public static void addSpot(float[][] map, int x, int y, double sigma) {
        int s = (int) Math.ceil(sigma * 3d);
        for (int i = 0; i < s; i++) {
            for (int j = 0; j < s; j++) {
                int x0 = x - i, y0 = y - j;
                int x1 = x + i, y1 = y + j;
                double gaussian = Geometry.gaussian(Geometry.getDist(x0, y0, x, y), sigma);
                if (x0 >= 0 && x0 < map.length) {
                    if (y0 >= 0 && y0 < map[x0].length) {
                        map[x0][y0] += gaussian;
                    }
                    if (y1 >= 0 && y1 < map[x0].length && j > 0) {
                        map[x0][y1] += gaussian;
                    }
                }
                if (x1 >= 0 && x1 < map.length && i > 0) {
                    if (y0 >= 0 && y0 < map[x1].length) {
                        map[x1][y0] += gaussian;
                    }
                    if (y1 >= 0 && y1 < map[x1].length && j > 0) {
                        map[x1][y1] += gaussian;
                    }
                }
            }
        }
    }

    /**
     * One item on the reduced grid: mode 0 is a point at (x, y), mode 1 an outline of ROI type
     * type, and value is the item's weight.
     */
    class HeatmapShape {

        public double x, y, value;
        public int mode;
        public Polygon polygon;
        public Rectangle bounds;
        public int type;

        public HeatmapShape(double x, double y, double value) {
            this.x = x;
            this.y = y;
            this.value = value;
            mode = 0;
        }

        /**
         * The outline is moved so its bounding box starts at 0,0, and bounds keeps the offset; the
         * polygon passed in is changed in place.
         */
        public HeatmapShape(Polygon polygon, int type, double value) {
            this.value = value;
            this.type = type;
            mode = 1;
            bounds = polygon.getBounds();
            this.polygon = polygon;
            this.polygon.translate(-bounds.x, -bounds.y);
        }

        public void addShape(float[][] map, float[][] spot, double scaleX, double scaleY) {
            // With no shared spot, the spot's extent grows with this shape's value.
            if (spot == null) {
                spot = getSpot(1.0, value * scaleX, value * scaleY);
            }
            switch (mode) {
                case 0:
                    addSpot(map, (int) x, (int) y, spot);
                    break;
                case 1:
                    int w = map.length;
                    // Reads map[0], so the grid needs at least one column.
                    int h = map[0].length;
                    // Spots are combined by maximum in a separate buffer so only this shape's
                    // vertices merge; the buffer is then summed into the shared grid.
                    float[][] pMap = new float[w][h];
                    for (int k = 0; k < polygon.npoints; k++) {
                        maxSpot(pMap, bounds.x + polygon.xpoints[k], bounds.y + polygon.ypoints[k], spot);
                    }
                    // type 2: filled polygon
                    if (type == Roi.POLYGON) {
                        // The mask is one cell larger than bounds so the far edge is included,
                        // matching the inclusive loops below.
                        PolygonFiller pf = new PolygonFiller(polygon.xpoints, polygon.ypoints, polygon.npoints);
                        ImageProcessor mask = pf.getMask(bounds.width + 1, bounds.height + 1);
                        for (int k = 0; k <= bounds.width; k++) {
                            for (int l = 0; l <= bounds.height; l++) {
                                if (mask.get(k, l) > 0 && bounds.x + k >= 0 && bounds.x + k < w && bounds.y + l >= 0 && bounds.y + l < h) {
                                    // Interior cells are set to 1, replacing any spot values
                                    // there.
                                    pMap[bounds.x + k][bounds.y + l] = 1;
                                }
                            }
                        }
                    }
                    for (int k = 0; k < w; k++) {
                        for (int l = 0; l < h; l++) {
                            map[k][l] += pMap[k][l];
                        }
                    }
                    break;
            }
        }

        /**
         * Used by mode 1: a point adds 1 at its truncated cell, a filled polygon adds 1 per masked
         * cell, and any other outline adds 1 per vertex.
         */
        public void addTo(float[][] map) {
            switch (mode) {
                case 0:
                    if (((int) x) >= 0 && ((int) x) < map.length && ((int) y) >= 0 && ((int) y) < map[0].length) {
                        map[(int) x][(int) y] += 1;
                    }
                    break;
                case 1:
                    if (type == Roi.POLYGON) {
                        PolygonFiller pf = new PolygonFiller(polygon.xpoints, polygon.ypoints, polygon.npoints);
                        ImageProcessor mask = pf.getMask(bounds.width + 1, bounds.height + 1);
                        for (int k = 0; k < bounds.width; k++) {
                            for (int l = 0; l < bounds.height; l++) {
                                if (mask.get(k, l) > 0 && bounds.x + k >= 0 && bounds.x + k < map.length && bounds.y + l >= 0 && bounds.y + l < map[0].length) {
                                    map[bounds.x + k][bounds.y + l] += 1;
                                }
                            }
                        }
                    } else {
                        for (int k = 0; k < polygon.npoints; k++) {
                            int px = bounds.x + polygon.xpoints[k], py = bounds.y + polygon.ypoints[k];
                            if (px >= 0 && px < map.length && py >= 0 && py < map[0].length) {
                                map[px][py] += 1;
                            }
                        }
                    }
                    break;
            }
        }
    }
}
