/*
 * Exercises the charts of the cell result panel, using synthetic spots and spots found by a
 * detection. Helpers build a rod of constant half-width and store each spot as a row of a "spots"
 * sub-result whose PARENT holds the cell shape and the spot's location. Other helpers open a
 * ResultBacteriaPanel on a chart id and render a chart into a 400 by 400 image, so tests can read
 * its pixels and the entities under a point. The tests switch chart ids on one panel and read the
 * plot datasets. They also send menu commands, clicks and popup actions, then check the selection,
 * the scale settings and the saved file.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.Macro;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Test;

public class ChartTest {

    /**
     * The tests use index 2 as the coordinate entry of a location and index 3 as its polar entry,
     * so keys such as "PARENT.location." + L[2] + ".y" depend on the order of this array.
     */
    static final String[] L = AssociationLocationValue.LABELS;

    /** A straight rod of that length, its half-width an eighth of it. */
    static ShapeValue rod(float length) {
        // There are 20 side samples and 10 pole samples, and both rows of each are filled with
        // length / 8, so the width never varies; rod(4) gives a half-width of 0.5 everywhere.
        float[][] side = new float[2][20], pole = new float[2][10];
        for (float[] a : side) Arrays.fill(a, length / 8);
        for (float[] a : pole) Arrays.fill(a, length / 8);
        return new ShapeValue(new ContourShape(length, side, pole));
    }

    /** Cells with spots (a sub-result whose rows hold PARENT: shape and location of the spot). */
    static Result cells(double[][] spots) {
        Result cells = new Result("Bacteria"), sp = new Result("spots");
        // Only the first row's length is used, and every spot shares this one ShapeValue; SPOTS
        // therefore gives a single 4-unit rod.
        ShapeValue shape = rod((float) spots[0][2]);
        // Ids start at 1 and rise by one per spot, so the rows keep the order of the input array,
        // which the tests rely on when they index the data.
        int id = 1;
        for (double[] s : spots) { // {position along (-1..1), across (-1..1), cell length}
            Data loc = new Data(0);
            // The coordinate entry stores the spot as (along, across), straight from the first two
            // numbers of the row.
            loc.set(L[2], new CoordinateValue(s[0], s[1]));
            // p from 1 at the start of the axis, z the spot's radius
            PolarCoord pc = new PolarCoord(s[1] >= 0 ? Math.PI / 2 : -Math.PI / 2, -s[0], Math.abs(s[1]), 0.2, null);
            // Any fourth element, whatever its value, adds a three-point polygon of radius 0.3 at
            // the spot's position along the axis.
            if (s.length > 3) // an outline around the spot
                pc.setPolygon(Roi.POLYGON, new PolarCoord[]{new PolarCoord(2, -s[0], 0.3, 0, null),
                    new PolarCoord(-2, -s[0], 0.3, 0, null), new PolarCoord(2, 0.1 - s[0], 0.3, 0, null)});
            loc.set(L[3], pc);
            // Each spot gets a new parent row of its own, but all parent rows point at the same
            // shape instance.
            Data parent = new Data(1);
            parent.set("shape", shape);
            parent.set("location", loc);
            Data spot = new Data(id++, 1);
            spot.set("PARENT", parent);
            sp.add(spot);
        }
        // The spots are reachable only through getSubResult("spots"); both the panel and the tests
        // look them up by that name.
        cells.addSubResult(sp);
        return cells;
    }

    /**
     * Four spots on a 4-unit cell. Only the first lies at 0.8 along the axis, so a histogram bin
     * holding 0.8 gets one spot in four, which is 25 percent.
     */
    static final double[][] SPOTS = {{0.8, 0.2, 4}, {-0.6, -0.4, 4}, {0.1, 0.5, 4}, {0.5, 0, 4}};

    /**
     * Each later setChartId on the returned panel replaces the chart, so callers must fetch
     * plot(p) again after every switch.
     */
    static ResultBacteriaPanel panel(Result r, String id) {
        ResultBacteriaPanel p = new ResultBacteriaPanel(r, true);
        p.updatePanel(r.getModel());
        p.setChartId(id);
        return p;
    }

    static XYPlot plot(ResultGraphPanel p) {
        // Every chart id used in these tests gives an XYPlot; any other plot type would fail this
        // cast.
        return (XYPlot) p.getResultChart().getChart().getPlot();
    }

    static BufferedImage draw(JFreeChart chart) {
        return draw(chart, null);
    }

    static BufferedImage draw(JFreeChart chart, ChartRenderingInfo info) {
        // The fixed 400 by 400 canvas keeps the pixel positions from valueToJava2D inside the
        // image. When info is not null, the draw fills it with the data area and the entities.
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        chart.draw(img.createGraphics(), new Rectangle(400, 400), info);
        return img;
    }

    @Test
    public void everyChartDrawsTheDetectedSpots() {
        // the two-channel image of SpotTest: 4 spots in cells (with outlines), 1 outside
        Result result = SpotTest.detect(2, new Overlay()).getResult();
        ResultBacteriaPanel p = panel(result, "XYCellPlot");
        Data[] spots = result.getSubResult("spots").getData().toArray(new Data[0]);
        XYDataset d = plot(p).getDataset();
        // The detection finds five spots but only four lie in cells, and only those four reach the
        // chart.
        assertEquals(4, d.getItemCount(0));
        // XYCellPlot swaps the axes: relative y goes on the domain axis and relative x on the
        // range axis.
        assertEquals(spots[3].getD("PARENT.location.relative.y"), d.getXValue(0, 3), 1e-6);
        assertEquals(spots[3].getD("PARENT.location.relative.x"), d.getYValue(0, 3), 1e-6);
        // relative axes span at least a cell (-1 to 1)
        assertTrue(plot(p).getDomainAxis().getRange().getLength() >= 2);
        // a click on a point selects its spot row in the window's model (its table and image)
        p.getResultChart().chartMouseClicked(new ChartMouseEvent(p.getResultChart().getChart(),
                new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false), new XYItemEntity(new Rectangle(), d, 0, 1, null, null)));
        // A click on item 1 selects spots[1], so item order follows row order.
        assertSame(spots[1], result.getModel().getSelection()[0]);
        p.setChartId("XYCellSizePlot");
        d = plot(p).getDataset();
        // XYCellSizePlot plots the cell length against the position along the axis.
        assertEquals(spots[2].getD("PARENT.location.length"), d.getXValue(0, 2), 1e-6);
        assertEquals(spots[2].getD("PARENT.location.position.x"), d.getYValue(0, 2), 1e-6);
        // cells of 40 pixels, spots drawn with their outlines: each chart draws
        for (String id : ResultChart.CELL_CHART_ID) {
            p.setChartId(id);
            draw(p.getResultChart().getChart());
        }
        // The toolbar button is enabled only while the result holds spots; the empty detection
        // below checks the disabled case.
        assertTrue(p.getToolBarButton().isEnabled());
        // without spots the panel's button is disabled
        Result none = SpotTest.detect(0, new Overlay()).getResult();
        assertFalse(panel(none, "XYCellPlot").getToolBarButton().isEnabled());
    }

    @Test
    public void histogramBinsThePositionsAlongTheAxis() {
        ResultBacteriaPanel p = panel(cells(SPOTS), "CellHistogram");
        XYIntervalSeriesCollection d = (XYIntervalSeriesCollection) plot(p).getDataset();
        double sum = 0;
        // The y values add up to 100, so bins hold percentages. Only the bin that contains 0.8 is
        // checked for one spot's 25 percent.
        for (int i = 0; i < d.getItemCount(0); i++) {
            sum += d.getYValue(0, i);
            double v = d.getYValue(0, i);
            if (d.getStartXValue(0, i) <= 0.8 && 0.8 < d.getEndXValue(0, i)) assertEquals(25, v, 1e-6);
        }
        assertEquals(100, sum, 1e-6);
        // The first bin starts at -1, the lower end of the relative axis, not at the smallest
        // value.
        assertEquals(-1, d.getStartXValue(0, 0), 1e-6);
        // automatic bins of 1000 numbers over 0..10: the width shrinks with the cube root of the count
        Object[] many = new Object[1000];
        for (int i = 0; i < many.length; i++) many[i] = i / 100.0 + 0.001;
        // The cube root of 1000 is 10, which is the number of bins expected here.
        assertEquals(10, new ResultBin(many, "auto", "auto").nbBin);
    }

    @Test
    public void spotsOfOneCellMakeOneSeries() {
        // each spot holds its own copy of its cell's row as PARENT
        Result spots = cells(SPOTS).getSubResult("spots");
        String[] xy = {"PARENT.location." + L[2] + ".y", "PARENT.location." + L[2] + ".x"};
        // Grouping on PARENT gives one series for the four spots, even though each spot has its
        // own parent row object.
        XYSeriesCollection d = ResultChart.getXYSeriesCollection(spots.getModel().getResultData(xy, "PARENT", "", ""));
        assertEquals(1, d.getSeriesCount());
        assertEquals(4, d.getItemCount(0));
    }

    @Test
    public void shapeChartsPlaceTheSpotsOnTheMeanShape() {
        // The first spot sits at the cell centre. The second sits at 0.5 along the axis and,
        // having a fourth element, carries an outline.
        ResultBacteriaPanel p = panel(cells(new double[][]{{0, 0, 4}, {0.5, 0, 4, 1}}), "XYCellPolarPlot");
        XYDataset spots = plot(p).getDataset(0), outline = plot(p).getDataset(1);
        assertEquals(2, spots.getItemCount(0));
        assertEquals(0, spots.getXValue(0, 0), 1e-3);
        assertEquals(0, spots.getYValue(0, 0), 1e-3); // centre of the cell
        // Half the 4-unit length is 2, and 0.5 of that is 1 unit from the centre; the sign is not
        // checked.
        assertEquals(1, Math.abs(spots.getYValue(0, 1)), 1e-3); // a quarter of the length from it
        double maxY = 0;
        for (int i = 0; i < outline.getItemCount(0); i++) maxY = Math.max(maxY, outline.getYValue(0, i));
        assertEquals(2, maxY, 0.6); // half length (+ pole)
        // the cells give their shape, so the spot outline is drawn, under its point: a click reaches it
        assertEquals(1, ((AbstractXYItemRenderer) plot(p).getRenderer()).getAnnotations().size());
        ChartRenderingInfo info = new ChartRenderingInfo();
        draw(p.getResultChart().getChart(), info);
        Rectangle2D area = info.getPlotInfo().getDataArea();
        // These convert the spot's data coordinates to pixels inside the data area recorded by the
        // draw, so the entity lookup hits the point rather than the outline beneath it.
        double px = plot(p).getDomainAxis().valueToJava2D(spots.getXValue(0, 1), area, plot(p).getDomainAxisEdge());
        double py = plot(p).getRangeAxis().valueToJava2D(spots.getYValue(0, 1), area, plot(p).getRangeAxisEdge());
        assertNotNull(ResultChart.getObject(info.getEntityCollection().getEntity(px, py)));
        p.setChartId("XYCellHeatMapPlot");
        // In the heat map series, item 1 is the outlined spot, and it is stored as a polygon item.
        assertTrue(((XYSeriesCollection) plot(p).getDataset()).getSeries(0).getItems().get(1) instanceof XYZObjectPolygon);
        draw(p.getResultChart().getChart());

        p.setChartId("XYCellDensityPlot");
        GridDataset g = (GridDataset) plot(p).getDataset(0);
        double sum = 0;
        int nan = 0;
        for (int i = 0; i < g.getColumnCount(); i++)
            for (int j = 0; j < g.getRowCount(); j++)
                if (g.getValue(i, j) instanceof Number) sum += ((Number) g.getValue(i, j)).doubleValue(); else nan++;
        assertEquals(1, sum, 1e-9);
        assertTrue(nan > 0); // corners outside the rod
        assertTrue(p.getResultChart().getChart().getSubtitle(1) instanceof PaintScaleLegend);
        // A PaintScaleLegend sits at subtitle index 1, and the scale axis reaches up to 0.5.
        assertEquals(0.5, p.getResultChart().getScaleAxis().getUpperBound(), 1e-9);
    }

    @Test
    public void heatMapFollowsTheLutBinsAndInversion() {
        // a 10-unit cell with spots near both poles: the map covers both
        ResultBacteriaPanel p = panel(cells(new double[][]{{0.8, 0, 10}, {0.05, 0.1, 10}, {-0.8, 0, 10}}),
                "XYCellHeatMapPlot");
        ResultChart rc = p.getResultChart();
        XYPlot plot = plot(p);
        assertTrue(rc.getChart().getSubtitle(1) instanceof PaintScaleLegend);
        // the map covers the marks, each of sigma z (0.2) around its spot (x 0 and 0.2)
        Range xr = ((XYScaleSeriesCollection) plot.getDataset()).getXRange();
        assertTrue(xr.min < -0.6 && xr.max > 0.8);
        ChartRenderingInfo info = new ChartRenderingInfo();
        BufferedImage img = draw(rc.getChart(), info);
        Rectangle2D data = info.getPlotInfo().getDataArea();
        // Spots at plus and minus 0.8 along a 10-unit cell lie 0.8 × 5 = 4 units from the centre,
        // so the pixels at x 0 and y -4 and 4 lie on the two pole spots.
        int x = (int) plot.getDomainAxis().valueToJava2D(0, data, plot.getDomainAxisEdge());
        int[] y = new int[2];
        for (int i = 0; i < 2; i++)
            y[i] = (int) plot.getRangeAxis().valueToJava2D(i == 0 ? -4 : 4, data, plot.getRangeAxisEdge());
        // Fire: the spots are bright, the background (lowest value) black
        for (int yi : y)
            assertTrue(new Color(img.getRGB(x, yi)).getRed() > 150);
        assertEquals(Color.BLACK, plot.getBackgroundPaint());
        Color spot = new Color(img.getRGB(x, y[0]));
        // Each command goes through the chart's menu handler: a new LUT recolours the spot pixel,
        // INVERT sets the background to the first inverted Ice colour, and BIN sets the bin count.
        act(rc, "LUT:Ice");
        assertNotEquals(spot, new Color(draw(rc.getChart()).getRGB(x, y[0])));
        act(rc, "INVERT");
        assertEquals(ProfilePaintScale.getColors("Ice", true)[0], plot.getBackgroundPaint());
        act(rc, "BIN:4");
        assertEquals(4, rc.getScaleAxis().getBin());
        // a new chart keeps the scale settings
        p.setChartId("XYCellDensityPlot");
        assertEquals("Ice", p.getResultChart().getScaleAxis().getLut());
    }

    @Test
    public void heatMapMarkIsTheSameWhetherTheSpotsShareTheirZOrNot() {
        // Two runs differ only in the second mark's z value, 2 against 2.001. The maps are
        // compared with NaN counted as 0, within a tolerance of 0.02.
        float[][][] maps = new float[2][][];
        for (int k = 0; k < 2; k++) {
            XYScaleSeriesCollection ds = new XYScaleSeriesCollection(new ScaleAxis("z", "Fire", "auto", 0, false, true));
            XYSeries s = new XYSeries("s", false, true);
            s.add(new XYZObjectItem(0, 0, 2));
            s.add(new XYZObjectItem(30, 0, k == 0 ? 2 : 2.001));
            ds.addSeries(s);
            XYHeatMapAnnotation a = new XYHeatMapAnnotation(ds);
            maps[k] = a.getHeatMapArray(ds, a.getWidth(), a.getHeight(), 4, 4);
        }
        assertEquals(maps[0].length, maps[1].length);
        for (int i = 0; i < maps[0].length; i++)
            for (int j = 0; j < maps[0][i].length; j++)
                assertEquals(Float.isNaN(maps[0][i][j]) ? 0 : maps[0][i][j], Float.isNaN(maps[1][i][j]) ? 0 : maps[1][i][j], 0.02);
        // marks centred past the map's edges are clipped to it
        float[][] map = new float[4][4], spot = XYHeatMapAnnotation.getSpot(1.0, 1, 1);
        XYHeatMapAnnotation.addSpot(map, 4, 4, spot);
        XYHeatMapAnnotation.maxSpot(map, -2, -2, spot);
        assertTrue(map[3][3] > 0 && map[0][0] > 0);
    }

    static boolean act(ResultChart rc, String command) {
        // The event's source is a bare Object; only the command string matters, and the handler's
        // boolean result is passed back.
        return rc.menuActionPerformed(new ActionEvent(new Object(), 0, command));
    }

    @Test
    public void popupActs() throws Exception {
        ResultBacteriaPanel p = panel(cells(SPOTS), "XYCellPolarPlot");
        // This path into the panel assumes its second child holds the chart panel as its first
        // component.
        ResultChartPanel cp = (ResultChartPanel) ((java.awt.Container) p.getComponent(1)).getComponent(0);
        ArrayList<String> items = new ArrayList<String>();
        for (Component c : cp.getPopupMenu().getComponents())
            if (c instanceof JMenuItem) items.add(((JMenuItem) c).getText().trim());
        // The third entry, Layout, is a submenu rather than a plain item.
        assertEquals(Arrays.asList("Copy", "Save as", "Layout", "Reset Zoom", "Properties"), items);
        assertTrue(cp.getPopupMenu().getComponent(2) instanceof JMenu);
        File f = File.createTempFile("chart", ".png");
        // Deleting the temporary file means a non-zero length afterwards can only come from the
        // save.
        f.delete();
        // ImageJ hands macro options only to threads whose name starts with "Run$_". The save
        // therefore runs on such a thread, and join waits for it to finish.
        Thread t = new Thread(() -> { // the save dialog reads its path from the macro options
            Macro.setOptions(Thread.currentThread(), "path=[" + f.getPath() + "]");
            cp.actionPerformed(new ActionEvent(cp, 0, "SAVE_AS"));
        }, "Run$_save");
        t.start();
        t.join();
        assertTrue(f.length() > 0);
        f.delete();
        XYPlot plot = plot(p);
        // Zooming away from the shape first makes the reset's effect visible.
        plot.getDomainAxis().setRange(10, 20);
        cp.setSize(600, 300);
        cp.actionPerformed(new ActionEvent(cp, 0, "ZOOM_RESET_BOTH"));
        // back on the shape, with the same scale on both axes
        assertTrue(plot.getDomainAxis().getRange().contains(0));
        // With the panel at 600 by 300, equal scales on both axes give a domain span twice the
        // range span.
        assertEquals(2, plot.getDomainAxis().getRange().getLength() / plot.getRangeAxis().getRange().getLength(), 1e-6);

    }

    @Test
    public void paintScaleColoursFromALut() {
        // Grays over 0 to 10: values below the range come out black, the top value white, the
        // midpoint grey 128, and NaN transparent.
        ProfilePaintScale s = new ProfilePaintScale(0, 10, "Grays", 0, false);
        assertEquals(Color.BLACK, s.getPaint(-5));
        assertEquals(Color.WHITE, s.getPaint(10));
        assertEquals(new Color(128, 128, 128), s.getPaint(5));
        assertEquals(0, ((Color) s.getPaint(Double.NaN)).getAlpha());
        s.setBin(2); // two steps: lower half black, upper half white
        assertEquals(Color.BLACK, s.getPaint(4.9));
        assertEquals(Color.WHITE, s.getPaint(5.1));
        final Color[] told = new Color[1];
        // The listener receives the background colour each time the LUT is inverted or replaced.
        s.addColorListener(c -> told[0] = c);
        s.setLutInverted(true);
        assertEquals(Color.WHITE, s.getPaint(0));
        assertEquals(Color.WHITE, told[0]);
        s.setLut("Red");
        assertEquals(Color.RED, s.getBackgroundColor());
        assertEquals(Color.RED, told[0]);
        // getColors(1, 2) yields black and white.
        assertEquals(Arrays.asList(ResultChart.getColors(1, 2)), Arrays.asList(Color.BLACK, Color.WHITE)); // Fire ends
    }
}
