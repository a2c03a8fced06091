package iu.ducret.MicrobeJ;

import ij.io.SaveDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;

/**
 * One chart of the localization panel, built from a ResultData by the builder of its chart id,
 * with its popup layout menu, its background colour and its mouse and resize behaviour: a click on
 * a point selects the row it came from; the charts drawn on the mean cell shape keep the same
 * scale on both axes when their panel is resized.
 * <p>
 * The ResultData of a chart holds two headings (the histogram one): XYCellPlot and XYCellSizePlot
 * plot heading 1 against heading 0; CellHistogram bins heading 0; the shape charts read the polar
 * coordinates of the spots (PolarCoord) in heading 0 and their parent cells (Data with a shape) in
 * heading 1.
 */
public class ResultChart implements ChartMouseListener, ComponentListener {

    /**
     * CELL_CHART_NAME is read by the same index; build matches these ids.
     */
    public static final String[] CELL_CHART_ID = {"XYCellPlot", "CellHistogram", "XYCellSizePlot", "XYCellPolarPlot",
        "XYCellDensityPlot", "XYCellHeatMapPlot"};
    public static final String[] CELL_CHART_NAME = {"Cell coordinates", "Histogram along the axis",
        "Position vs cell length", "Spots on the mean shape", "Density map", "Heat map"};
    /** The ImageJ built-in LUTs offered for the colour scales; index + 1 is the getColors type. */
    public static final String[] LUTS = {"Fire", "Grays", "Ice", "Spectrum", "3-3-2 RGB", "Red", "Green", "Blue",
        "Cyan", "Magenta", "Yellow", "Red/Green"};
    /** Colour steps offered for the colour scales (0: continuous). */
    public static final int[] BINS = {0, 4, 8, 16, 32, 64};
    /** Statistic of the averaged shape (0: mean, Geometry.getStat), and type of its axis (0: straight). */
    public static final int SHAPE_STAT = 0;
    /**
     * Used both to place the spots and to draw the outline, so the points and the shape stay in
     * one frame.
     */
    public static final int AXIS_TYPE = 0;
    /** Fewest bins of the histogram when the bin width from the data gives fewer. */
    public static final int HISTOGRAM_MIN_BINS = 10;
    /** Grid of the density map: rows along the cell length. */
    public static final int DENSITY_ROWS = 20;

    private final String id;
    private final JFreeChart chart;
    /**
     * Set only for the density and heat maps; the layout menu offers the scale items only when it
     * is set.
     */
    private ScaleAxis scaleAxis;
    /**
     * Set only for shape charts whose mean shape exists; fitShape and ZOOM_RESET_BOTH do nothing
     * without it.
     */
    private Rectangle2D shapeBounds;
    private ResultModel resultModel;
    /**
     * Several panels may show one chart; each is refitted on a reset.
     */
    private final ArrayList<ResultChartPanel> panels = new ArrayList<ResultChartPanel>();

    public ResultChart(String id, JFreeChart chart) {
        this.id = id;
        this.chart = chart;
    }

    public JFreeChart getChart() {
        return chart;
    }

    public ScaleAxis getScaleAxis() {
        return scaleAxis;
    }

    /**
     * The model whose selection a click on a point sets (the window's model: its table and
     * image show the selection).
     */
    public void setResultModel(ResultModel resultModel) {
        this.resultModel = resultModel;
    }

    // builders

    /**
     * The chart of that id from the data; lut, bin and inverted set the colour scale of the
     * density and heat maps, polygon draws the outlines of the spots (when they carry one).
     */
    public static ResultChart build(String id, ResultData data, String lut, int bin, boolean inverted,
            boolean polygon) {
        if ("XYCellPlot".equals(id)) {
            ResultChart rc = getXYPlot(id, "Width (relative)", "Length (relative)", getXYSeriesCollection(data));
            // relative places: each axis spans at least the cell (-1 to 1), so spots near the axis
            // are not spread to the edges of the plot
            ((NumberAxis) rc.chart.getXYPlot().getDomainAxis()).setAutoRangeMinimumSize(2);
            ((NumberAxis) rc.chart.getXYPlot().getRangeAxis()).setAutoRangeMinimumSize(2);
            return rc;
        } else if ("CellHistogram".equals(id)) {
            return getHistogram(id, "Length (relative)", data);
        } else if ("XYCellSizePlot".equals(id)) {
            return getXYPlot(id, "Cell length", "Position along the axis", getXYSeriesCollection(data));
        } else if ("XYCellPolarPlot".equals(id)) {
            return getPolarPlot(id, data, polygon);
        } else if ("XYCellDensityPlot".equals(id)) {
            return getDensityPlot(id, data, lut, bin, inverted);
        } else if ("XYCellHeatMapPlot".equals(id)) {
            return getHeatMapPlot(id, data, lut, bin, inverted, polygon);
        }
        return null;
    }

    /**
     * One series per data series, of items (heading 0, heading 1) that carry their row; rows
     * where either is not a number are left out.
     */
    public static XYSeriesCollection getXYSeriesCollection(ResultData data) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        for (Object key : data.series()) {
            Object[] x = data.getO(0, key);
            Object[] y = data.getO(1, key);
            // The rows are read by the same index as x and y, so each item keeps the row its
            // values came from.
            Object[] rows = data.getP(key);
            // No auto-sort, so an item's index is its add order (getObject relies on it);
            // duplicate x values are allowed so that spots at one x are all kept.
            XYSeries series = new XYSeries(Property.toString(key), false, true);
            for (int i = 0; i < x.length; i++) {
                double vx = Data.toDouble(x[i]);
                double vy = Data.toDouble(y[i]);
                if (!Double.isNaN(vx) && !Double.isNaN(vy)) {
                    // Added without notifying; the series is complete before it joins the dataset.
                    series.add(new XYZObjectItem(vx, vy, Double.NaN, rows[i]), false);
                }
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * Scatter plot of the series, coloured by getColors(0, n).
     */
    public static ResultChart getXYPlot(String id, String xLabel, String yLabel, XYSeriesCollection dataset) {
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
        setSeriesColors(renderer, dataset.getSeriesCount());
        NumberAxis xAxis = new NumberAxis(xLabel);
        NumberAxis yAxis = new NumberAxis(yLabel);
        // The range follows the data rather than stretching to 0.
        xAxis.setAutoRangeIncludesZero(false);
        yAxis.setAutoRangeIncludesZero(false);
        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
        return new ResultChart(id, newChart(plot, dataset.getSeriesCount() > 1));
    }

    /**
     * Horizontal histogram (bins on the vertical axis, as the cell length in XYCellPlot) of the
     * numbers of heading 0: one ResultBin over all the series, the frequency of each series in %.
     */
    public static ResultChart getHistogram(String id, String label, ResultData data) {
        ArrayList<Object> all = new ArrayList<Object>();
        for (Object key : data.series()) {
            for (Object o : data.getO(0, key)) {
                if (!Double.isNaN(Data.toDouble(o))) {
                    all.add(Data.toDouble(o));
                }
            }
        }
        XYIntervalSeriesCollection dataset = new XYIntervalSeriesCollection();
        // With no number at all, no series is added and the chart is empty.
        if (!all.isEmpty()) {
            // One binning over the values of all series, so the bars of every series share the
            // same bins.
            ResultBin bin = new ResultBin(all.toArray(), "auto", "auto", HISTOGRAM_MIN_BINS);
            for (Object key : data.series()) {
                double[] f = bin.getFrequencies(data.getD(0, key), true);
                XYIntervalSeries series = new XYIntervalSeries(Property.toString(key));
                for (int b = 0; b < f.length; b++) {
                    double x0 = bin.getValue(b);
                    // The centre, start and end of the bin, then the height three times: a bin at
                    // 0.2 of size 0.1 with a frequency of 0.25 gives 0.25, 0.2, 0.3 and 25.
                    series.add(x0 + bin.binSize / 2, x0, x0 + bin.binSize, 100 * f[b], 100 * f[b], 100 * f[b]);
                }
                dataset.addSeries(series);
            }
        }
        XYBarRenderer renderer = new XYBarRenderer();
        renderer.setShadowVisible(false);
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setDrawBarOutline(true);
        setSeriesColors(renderer, dataset.getSeriesCount());
        NumberAxis xAxis = new NumberAxis(label);
        xAxis.setAutoRangeIncludesZero(false);
        XYPlot plot = new XYPlot(dataset, xAxis, new NumberAxis("Frequency (%)"), renderer);
        plot.setOrientation(PlotOrientation.HORIZONTAL);
        return new ResultChart(id, newChart(plot, dataset.getSeriesCount() > 1));
    }

    /**
     * The mean shape of the parent cells of heading 1 (their "shape"; each shape counted once,
     * however many spots its cell holds).
     */
    public static ContourShape getMeanShape(ResultData data) {
        ArrayList<Object> shapes = new ArrayList<Object>();
        for (Object key : data.series()) {
            for (Object parent : data.getO(1, key)) {
                if (parent != null) {
                    // The parent is either a shape already or a row whose "shape" field holds it.
                    shapes.add(parent instanceof ContourShape || parent instanceof ShapeValue ? parent
                            : Data.getField(parent, "shape"));
                }
            }
        }
        ContourShape[] unique = ContourShape.toContourShape(ResultData.getUniqueObject(shapes.toArray(), null, false,
                false, false));
        // Null when no cell has a shape; the shape charts then draw no points and no outline.
        return unique.length > 0 ? ContourShape.getContourStat(SHAPE_STAT, unique) : null;
    }

    /**
     * The spots of a series placed on the mean shape, each with its row as object (rows without
     * a polar coordinate left out).
     */
    public static FloatObjectPoint[] getPolarPoints(ContourShape shape, ResultData data, Object key) {
        Object[] polar = data.getO(0, key);
        Object[] rows = data.getP(key);
        ArrayList<FloatObjectPoint> points = new ArrayList<FloatObjectPoint>();
        for (int i = 0; i < polar.length; i++) {
            if (polar[i] instanceof PolarCoord) {
                // One spot per call, so every point returned can be paired with rows[i].
                for (FloatObjectPoint p : shape.getPolarCoord(new PolarCoord[]{(PolarCoord) polar[i]}, false, false,
                        AXIS_TYPE)) {
                    points.add(new FloatObjectPoint(p.x, p.y, p.z, rows[i]));
                    FloatObjectPoint[] outline = p.getPolygon();
                    if (outline != null) {
                        // The point made to carry the row also takes p's outline, where
                        // getPolarDataset reads it.
                        points.get(points.size() - 1).setPolygon(p.getPolygonType(), outline);
                    }
                }
            }
        }
        return points.toArray(new FloatObjectPoint[0]);
    }

    /**
     * The spots of every series on the mean shape as items (x, y, z, row), with their outline when
     * polygon is set and they have one; z (the spot's radius) sizes its mark on the heat map.
     */
    private static XYSeriesCollection getPolarDataset(XYSeriesCollection dataset, ContourShape shape,
            ResultData data, boolean polygon) {
        for (Object key : data.series()) {
            XYSeries series = new XYSeries(Property.toString(key), false, true);
            // Without a shape each series is still added, empty, so series indices and colours
            // follow the data series.
            if (shape != null) {
                for (FloatObjectPoint p : getPolarPoints(shape, data, key)) {
                    FloatObjectPoint[] outline = p.getPolygon();
                    if (polygon && outline != null && outline.length > 0) {
                        DoublePolygon poly = new DoublePolygon(p.getPolygonType());
                        for (FloatObjectPoint q : outline) {
                            poly.addPoint(q.x, q.y);
                        }
                        series.add(new XYZObjectPolygon(p.x, p.y, p.z, p.getObject(), poly), false);
                    } else {
                        series.add(new XYZObjectItem(p.x, p.y, p.z, p.getObject()), false);
                    }
                }
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * The outline of the mean shape as one unsorted, closed series.
     */
    private static XYSeriesCollection getOutline(ContourShape shape) {
        XYSeriesCollection outline = new XYSeriesCollection();
        if (shape != null) {
            DoublePolygon p = shape.getCellPolygon(AXIS_TYPE);
            XYSeries series = new XYSeries("Mean shape", false, true);
            // i runs to npoints and wraps to 0, closing the outline: 4 corners give 5 items, the
            // last equal to the first. The series is unsorted so the line follows the polygon's
            // order.
            for (int i = 0; i <= p.npoints; i++) {
                series.add(p.xpoints[i % p.npoints], p.ypoints[i % p.npoints], false);
            }
            outline.addSeries(series);
        }
        return outline;
    }

    /**
     * Adds the mean outline (a grey line, seen on light and dark maps; dataset 1) to a shape chart and keeps the bounds of the
     * shape for the resize rule.
     */
    private static void addOutline(ResultChart rc, XYPlot plot, ContourShape shape) {
        XYLineAndShapeRenderer line = new XYLineAndShapeRenderer(true, false);
        line.setSeriesPaint(0, Color.GRAY);
        line.setSeriesStroke(0, new BasicStroke(1.5f));
        line.setSeriesVisibleInLegend(0, false);
        // As dataset 1 it gets its own renderer, and the series colours of dataset 0 are left
        // alone.
        plot.setDataset(1, getOutline(shape));
        plot.setRenderer(1, line);
        if (shape != null) {
            DoublePolygon p = shape.getCellPolygon(AXIS_TYPE);
            Path2D.Double path = toPath(p);
            Rectangle2D b = path.getBounds2D();
            // a margin of a tenth of the cell around it
            double m = 0.1 * Math.max(b.getWidth(), b.getHeight());
            rc.shapeBounds = new Rectangle2D.Double(b.getX() - m, b.getY() - m, b.getWidth() + 2 * m,
                    b.getHeight() + 2 * m);
            // A first range for the shape; fitShape sets the equal scale once the panel has a
            // size.
            plot.getDomainAxis().setRange(rc.shapeBounds.getMinX(), rc.shapeBounds.getMaxX());
            plot.getRangeAxis().setRange(rc.shapeBounds.getMinY(), rc.shapeBounds.getMaxY());
        }
    }

    private static Path2D.Double toPath(DoublePolygon p) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < p.npoints; i++) {
            if (i == 0) {
                path.moveTo(p.xpoints[i], p.ypoints[i]);
            } else {
                path.lineTo(p.xpoints[i], p.ypoints[i]);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * The spots (heading 0) on the mean shape of their parent cells (heading 1); with polygon the
     * outlines of the spots are drawn as well, under the points so that a click reaches a point.
     */
    public static ResultChart getPolarPlot(String id, ResultData data, boolean polygon) {
        ContourShape shape = getMeanShape(data);
        XYSeriesCollection dataset = getPolarDataset(new XYSeriesCollection(), shape, data, polygon);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
        Color[] colors = setSeriesColors(renderer, dataset.getSeriesCount());
        XYPlot plot = new XYPlot(dataset, new NumberAxis("x"), new NumberAxis("y"), renderer);
        if (polygon) {
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                for (Object o : dataset.getSeries(s).getItems()) {
                    if (o instanceof XYZObjectPolygon) {
                        DoublePolygon p = ((XYZObjectPolygon) o).getPolygon();
                        // Alternating x and y, the form XYPolygonAnnotation takes.
                        double[] xy = new double[2 * p.npoints];
                        for (int i = 0; i < p.npoints; i++) {
                            xy[2 * i] = p.xpoints[i];
                            xy[2 * i + 1] = p.ypoints[i];
                        }
                        // colors[s] is the colour of the spot's series.
                        renderer.addAnnotation(new XYPolygonAnnotation(xy, new BasicStroke(1f), colors[s]), Layer.BACKGROUND);
                    }
                }
            }
        }
        ResultChart rc = new ResultChart(id, newChart(plot, dataset.getSeriesCount() > 1));
        addOutline(rc, plot, shape);
        return rc;
    }

    /**
     * Grid over the mean shape (DENSITY_ROWS rows along its length, square cells) holding the
     * fraction of the spots of all series that fall in each cell; cells outside the shape are NaN
     * (not drawn), under the outline of the shape. Coloured through a ScaleAxis whose legend stands
     * right of the plot.
     */
    public static ResultChart getDensityPlot(String id, ResultData data, String lut, int bin, boolean inverted) {
        ContourShape shape = getMeanShape(data);
        ScaleAxis axis = new ScaleAxis("Density", lut, "auto", bin, inverted, true);
        final ScaleGridDataset grid = new ScaleGridDataset(axis);
        if (shape != null) {
            ArrayList<FloatObjectPoint> points = new ArrayList<FloatObjectPoint>();
            for (Object key : data.series()) {
                points.addAll(Arrays.asList(getPolarPoints(shape, data, key)));
            }
            Path2D.Double path = toPath(shape.getCellPolygon(AXIS_TYPE));
            Rectangle2D b = path.getBounds2D();
            // Square cells sized from the length: a shape 1 wide and 4 long gives size 0.2 and
            // ceil(1 / 0.2) = 5 columns.
            double size = b.getHeight() / DENSITY_ROWS;
            int cols = Math.max(1, (int) Math.ceil(b.getWidth() / size));
            // The grid is centred on the shape, so the width added by ceil falls equally on both
            // sides.
            double x0 = b.getCenterX() - cols * size / 2;
            double y0 = b.getY();
            double[][] count = new double[cols][DENSITY_ROWS];
            for (FloatObjectPoint p : points) {
                int i = (int) Math.floor((p.x - x0) / size);
                int j = (int) Math.floor((p.y - y0) / size);
                // A spot outside the grid is not counted in a cell but still counts in
                // points.size().
                if (i >= 0 && i < cols && j >= 0 && j < DENSITY_ROWS) {
                    count[i][j]++;
                }
            }
            Object[][] values = new Object[cols][DENSITY_ROWS];
            double max = 0;
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < DENSITY_ROWS; j++) {
                    // Each cell is tested at its centre; one whose centre falls outside the shape
                    // stays null, whatever it counted.
                    if (path.contains(x0 + (i + 0.5) * size, y0 + (j + 0.5) * size)) {
                        // The share of all spots of all series: 5 of 50 spots gives 0.1.
                        double v = points.isEmpty() ? 0 : count[i][j] / points.size();
                        values[i][j] = v;
                        max = Math.max(max, v);
                    }
                }
            }
            grid.setGrid(values, x0, y0, size, size);
            // From 0 to the highest cell inside the shape; with no spot the bounds are 0 to 0.
            grid.setBounds(0, max);
        }
        XYBlockRenderer renderer = new XYBlockRenderer();
        // The block size is the grid's cell size, so the blocks tile the grid without gaps.
        renderer.setBlockWidth(grid.getCellWidth());
        renderer.setBlockHeight(grid.getCellHeight());
        // The bounds and colours are asked of the grid on every call, so the renderer follows
        // later changes to the grid.
        renderer.setPaintScale(new PaintScale() {
            @Override
            public double getLowerBound() {
                return grid.getRawLowerBound();
            }

            @Override
            public double getUpperBound() {
                return grid.getRawUpperBound();
            }

            @Override
            public Paint getPaint(double value) {
                return grid.getPaint(value);
            }
        });
        XYScalePlot plot = new XYScalePlot(grid, new NumberAxis("x"), new NumberAxis("y"), renderer);
        plot.setDataset(0, grid);
        // FORWARD draws the grid (dataset 0) first and the outline (dataset 1) over it.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        return newScaleChart(id, plot, axis, shape);
    }

    /**
     * Heat map of the spots of all series over the mean shape (an XYHeatMapAnnotation of their
     * items, drawn under the outline), coloured through a ScaleAxis whose legend stands right of
     * the plot; with polygon the spots spread over their outlines.
     */
    public static ResultChart getHeatMapPlot(String id, ResultData data, String lut, int bin, boolean inverted,
            boolean polygon) {
        ContourShape shape = getMeanShape(data);
        ScaleAxis axis = new ScaleAxis("Heat map", lut, "auto", bin, inverted, true);
        XYScaleSeriesCollection dataset = new XYScaleSeriesCollection(axis);
        getPolarDataset(dataset, shape, data, polygon);
        // Neither lines nor shapes: the spots show only through the annotation.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, false);
        renderer.addAnnotation(new XYHeatMapAnnotation(dataset, 0, polygon), Layer.BACKGROUND);
        XYScalePlot plot = new XYScalePlot(dataset, new NumberAxis("x"), new NumberAxis("y"), renderer);
        return newScaleChart(id, plot, axis, shape);
    }

    private static ResultChart newScaleChart(String id, XYScalePlot plot, ScaleAxis axis, ContourShape shape) {
        plot.setScaleAxis(0, axis);
        plot.setScaleLegend(axis.getLegend());
        // The series legend stays hidden; the colour legend is added as a subtitle instead.
        JFreeChart chart = newChart(plot, false);
        chart.addSubtitle(axis.getLegend());
        ResultChart rc = new ResultChart(id, chart);
        rc.scaleAxis = axis;
        axis.setResultChart(rc);
        // The plot starts with the scale's background colour.
        rc.setBackgroundColor(axis.getBackgroundColor());
        addOutline(rc, plot, shape);
        return rc;
    }

    private static JFreeChart newChart(XYPlot plot, boolean legend) {
        // The legend is always created, so getLegend is not null here and is only shown or hidden.
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        chart.getLegend().setVisible(legend);
        chart.setBackgroundPaint(Color.WHITE);
        return chart;
    }

    private static Color[] setSeriesColors(org.jfree.chart.renderer.xy.AbstractXYItemRenderer renderer, int n) {
        Color[] colors = getColors(0, n);
        for (int i = 0; i < n; i++) {
            renderer.setSeriesPaint(i, colors[i]);
        }
        return colors;
    }

    /**
     * n colours of a colour set: type 0 the series colours (JFreeChart's default sequence, over
     * again when n is larger), type t > 0 n colours spread evenly over the LUT LUTS[t - 1].
     */
    public static Color[] getColors(int type, int n) {
        Color[] colors = new Color[n];
        if (type <= 0 || type > LUTS.length) {
            Paint[] paints = ChartColor.createDefaultPaintArray();
            for (int i = 0; i < n; i++) {
                // Past the end of the default colours the sequence starts over.
                colors[i] = (Color) paints[i % paints.length];
            }
        } else {
            Color[] lut = ProfilePaintScale.getColors(LUTS[type - 1], false);
            for (int i = 0; i < n; i++) {
                // Spread over the whole LUT with both ends included: with 256 colours and n = 3
                // the indices are 0, 128 and 255; one colour takes the last.
                colors[i] = lut[n > 1 ? (int) Math.round(i * (lut.length - 1) / (double) (n - 1)) : lut.length - 1];
            }
        }
        return colors;
    }

    public static XYSeries[] getXYSeries(XYScaleSeriesCollection dataset) {
        XYSeries[] series = new XYSeries[dataset.getSeriesCount()];
        for (int i = 0; i < series.length; i++) {
            series[i] = dataset.getSeries(i);
        }
        return series;
    }

    // panel, menu and events

    public void addChartPanel(ResultChartPanel panel) {
        panels.add(panel);
    }

    /**
     * The plot background (with a scale axis: the colour of its lowest value, so the map blends
     * with the plot).
     */
    public void setBackgroundColor(Color color) {
        chart.getPlot().setBackgroundPaint(color);
    }

    /**
     * The layout submenu of the popup: legend, and for colour-scale charts the LUT, the number
     * of colour steps, the inversion and the scale-coloured background.
     */
    public JMenuItem getMenuLayout() {
        JMenu menu = new JMenu("Layout");
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                menuActionPerformed(e);
            }
        };
        addItem(menu, new JCheckBoxMenuItem("Legend", chart.getLegend() != null && chart.getLegend().isVisible()),
                "LEGEND", listener);
        if (scaleAxis != null) {
            JMenu luts = new JMenu("LUT");
            for (String lut : LUTS) {
                // The LUT name follows "LUT:", and menuActionPerformed strips that prefix again.
                addItem(luts, new JRadioButtonMenuItem(lut, lut.equals(scaleAxis.getLut())), "LUT:" + lut, listener);
            }
            menu.add(luts);
            JMenu bins = new JMenu("Bins");
            for (int b : BINS) {
                addItem(bins, new JRadioButtonMenuItem(b > 0 ? Integer.toString(b) : "continuous",
                        b == scaleAxis.getBin()), "BIN:" + b, listener);
            }
            menu.add(bins);
            addItem(menu, new JCheckBoxMenuItem("Invert LUT", scaleAxis.isLutInverted()), "INVERT", listener);
            addItem(menu, new JCheckBoxMenuItem("Scale background", scaleAxis.isAutoChartBackground()), "BACKGROUND",
                    listener);
        }
        return menu;
    }

    private static void addItem(JMenu menu, JMenuItem item, String command, ActionListener listener) {
        item.setActionCommand(command);
        item.addActionListener(listener);
        menu.add(item);
    }

    /**
     * Acts on the popup commands that the chart panel does not know (SAVE_AS, the layout
     * items), and on ZOOM_RESET_BOTH for the shape charts (back to the shape, same scale on both
     * axes). False lets the chart panel act.
     */
    public boolean menuActionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if ("SAVE_AS".equals(command)) {
            SaveDialog sd = new SaveDialog("Save chart as", id, ".png");
            if (sd.getFileName() != null) {
                // The size of the last panel added, or 600 by 400 when there is none or it has no
                // size yet.
                ResultChartPanel panel = !panels.isEmpty() ? panels.get(panels.size() - 1) : null;
                int w = panel != null && panel.getWidth() > 0 ? panel.getWidth() : 600;
                int h = panel != null && panel.getHeight() > 0 ? panel.getHeight() : 400;
                try {
                    ChartUtilities.saveChartAsPNG(new File(sd.getDirectory(), sd.getFileName()), chart, w, h);
                } catch (IOException ex) {
                    MJ.showError("Chart not saved: " + ex.getMessage());
                }
            }
            return true;
        } else if ("ZOOM_RESET_BOTH".equals(command) && shapeBounds != null) {
            for (ResultChartPanel panel : panels) {
                fitShape(panel);
            }
            return true;
        } else if ("LEGEND".equals(command)) {
            LegendTitle legend = chart.getLegend();
            if (legend != null) {
                legend.setVisible(!legend.isVisible());
            }
            return true;
        } else if (scaleAxis != null && command != null) {
            if (command.startsWith("LUT:")) {
                scaleAxis.setLut(command.substring(4));
                return true;
            } else if (command.startsWith("BIN:")) {
                // The number is one of BINS, written by getMenuLayout.
                scaleAxis.setBin(Integer.parseInt(command.substring(4)));
                return true;
            } else if ("INVERT".equals(command)) {
                scaleAxis.setLutInverted(!scaleAxis.isLutInverted());
                return true;
            } else if ("BACKGROUND".equals(command)) {
                scaleAxis.setAutoChartBackground(!scaleAxis.isAutoChartBackground());
                if (!scaleAxis.isAutoChartBackground()) {
                    setBackgroundColor(Color.WHITE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the axes of a shape chart so that the shape fills the panel's data area with the same
     * scale on both axes. The data area is the panel's size less the margins of the last drawing.
     */
    public void fitShape(ResultChartPanel panel) {
        if (shapeBounds == null || panel.getWidth() <= 0 || panel.getHeight() <= 0) {
            return;
        }
        double w = panel.getWidth(), h = panel.getHeight();
        // Before the first drawing the chart area is empty and the whole panel counts as data
        // area.
        Rectangle2D last = panel.getChartRenderingInfo().getChartArea();
        Rectangle2D data = panel.getChartRenderingInfo().getPlotInfo().getDataArea();
        if (last.getWidth() > 0 && data.getWidth() > 0) {
            w -= last.getWidth() - data.getWidth();
            h -= last.getHeight() - data.getHeight();
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // The smaller ratio lets the whole shape fit: a 400 by 300 area with bounds of 2.8 by 4.8
        // gives min(142.9, 62.5) = 62.5 pixels per unit, hence ranges of 6.4 by 4.8 around the
        // centre.
        double scale = Math.min(w / shapeBounds.getWidth(), h / shapeBounds.getHeight());
        XYPlot plot = (XYPlot) chart.getPlot();
        double cx = shapeBounds.getCenterX(), cy = shapeBounds.getCenterY();
        plot.getDomainAxis().setRange(cx - w / scale / 2, cx + w / scale / 2);
        plot.getRangeAxis().setRange(cy - h / scale / 2, cy + h / scale / 2);
    }

    /**
     * A click on a point selects the row it came from (shift adds it to the selection).
     */
    @Override
    public void chartMouseClicked(ChartMouseEvent e) {
        Object object = getObject(e.getEntity());
        if (object != null && resultModel != null) {
            resultModel.selectItem(new Object[]{object}, e.getTrigger().isShiftDown());
        }
    }

    /**
     * The hand cursor over a point that a click would select.
     */
    @Override
    public void chartMouseMoved(ChartMouseEvent e) {
        Component c = e.getTrigger().getComponent();
        if (c != null) {
            c.setCursor(Cursor.getPredefinedCursor(getObject(e.getEntity()) != null ? Cursor.HAND_CURSOR
                    : Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * The row behind a chart item, or null.
     */
    public static Object getObject(ChartEntity entity) {
        if (entity instanceof XYItemEntity) {
            XYItemEntity item = (XYItemEntity) entity;
            XYDataset dataset = item.getDataset();
            if (dataset instanceof XYSeriesCollection) {
                // Only XYZObjectItem carries a row: a point of the outline or a histogram bar
                // gives null.
                XYSeries series = ((XYSeriesCollection) dataset).getSeries(item.getSeriesIndex());
                // The item index is the add order because the series are not sorted.
                Object o = series.getItems().get(item.getItem());
                if (o instanceof XYZObjectItem) {
                    return ((XYZObjectItem) o).getObject();
                }
            }
        }
        return null;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // fitShape returns at once for charts without a shape, so every resize can go through it.
        if (e.getComponent() instanceof ResultChartPanel) {
            fitShape((ResultChartPanel) e.getComponent());
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
}
