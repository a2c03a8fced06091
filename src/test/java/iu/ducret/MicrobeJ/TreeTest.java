/*
 * Tests of ResultTree and its UPGMA clustering. `cells` draws rods and cocci of growing size into
 * a ByteProcessor and detects them with ParameterTester. `tree` builds a tree over one heading,
 * split by the series "rod#length>20", plus any property pairs given. Tests read the cluster
 * structure, paint the panel into an off-screen image and count dark pixels. They also send clicks
 * to check the selection in the Result's model. A one-number Scorable, Value, exercises UPGMA and
 * Cluster directly without images.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.JPanel;

import org.junit.Test;

public class TreeTest {

    /** Detected cells of an image with rods then cocci of slightly different sizes. */
    static Result cells(int rods, int cocci) {
        // Each cell gets a 60-pixel column. Rods sit in the band from y = 10 and cocci in the band
        // from y = 50, so the shapes never touch.
        ByteProcessor ip = new ByteProcessor(60 * Math.max(rods, cocci), 90);
        ip.setValue(200);
        for (int i = 0; i < rods; i++) {
            // Rounded rectangles 9 pixels high and 34 + 2i wide; their length stays above 20,
            // while coccus diameters of 13 + 2i stay below it.
            ip.fill(new Roi(8 + i * 60, 10, 34 + 2 * i, 9, 9));
        }
        for (int i = 0; i < cocci; i++) {
            ip.fill(new OvalRoi(10 + i * 60, 50, 13 + 2 * i, 13 + 2 * i));
        }
        Property p = new Property();
        p.set("BACKGROUND", "dark");
        // Together with the dark background, this keeps objects of at least 20 in area, so every
        // drawn shape must come out as one cell.
        p.set("AREA", "20-max");
        ParameterTester tester = new ParameterTester(new ImPlus(new ImagePlus("cells", ip)), p, false, false, null);
        tester.run();
        assertEquals(rods + cocci, tester.getResult().size());
        return tester.getResult();
    }

    static ResultTree tree(Result r, String heading, Object... settings) {
        Property p = new Property();
        p.set("HEADING", new String[]{heading});
        // Rods (length > 20) and cocci fall into the two values of the series used by counts and
        // totals.
        p.set("SERIE", "rod#length>20");
        for (int i = 0; i < settings.length; i += 2) {
            p.set((String) settings[i], settings[i + 1]);
        }
        return new ResultTree(r, p);
    }

    /** Paints the tree panel as the window would and returns the image. */
    static BufferedImage paint(JPanel panel) {
        // The panel is never shown, so it needs an explicit size before painting.
        panel.setSize(400, 300);
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // The whole image is filled first, so pixels the panel leaves alone share one colour and
        // darkPixels counts only what the panel draws.
        image.getGraphics().fillRect(0, 0, 400, 300);
        panel.paint(image.getGraphics());
        return image;
    }

    static ArrayList<Cluster> leaves(UPGMA u) {
        ArrayList<Cluster> leaves = new ArrayList<Cluster>();
        for (Cluster c : u.getRoot().getClusters()) {
            if (c.isLeafNode()) {
                leaves.add(c);
            }
        }
        return leaves;
    }

    static TreeSet<Boolean> kinds(Cluster c) {
        TreeSet<Boolean> kinds = new TreeSet<Boolean>();
        for (Cluster l : c.getClusters()) {
            // Only leaves contribute items; for an inner cluster the empty array skips it, since
            // its leaves are also listed by getClusters.
            for (Scorable item : l.isLeafNode() ? l.getItems() : new Scorable[0]) {
                // A set of size 1 means every cell under the cluster is of one kind.
                kinds.add(((Data) item.getParent()).getD("length") > 20);
            }
        }
        return kinds;
    }

    static void click(JPanel panel, int x, int y, int modifiers) {
        // Calls the panel's first mouse listener directly with a single click at (x, y) carrying
        // the given modifiers.
        panel.getMouseListeners()[0].mouseClicked(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, modifiers, x, y, 1, false));
    }

    static int darkPixels(BufferedImage image, Rectangle r) {
        int n = 0;
        for (int x = Math.max(0, r.x); x < Math.min(image.getWidth(), r.x + r.width); x++) {
            for (int y = Math.max(0, r.y); y < Math.min(image.getHeight(), r.y + r.height); y++) {
                // The low byte is the blue channel; values under 200 count as dark.
                n += (image.getRGB(x, y) & 0xff) < 200 ? 1 : 0;
            }
        }
        return n;
    }

    private void similarCellsJoinFirst(String heading) {
        Result r = cells(3, 3);
        ResultTree t = tree(r, heading);
        JPanel panel = (JPanel) t.getComponent();
        UPGMA u = (UPGMA) t.getTree();
        // With three rods and three cocci, each root branch must hold one kind only, and the two
        // branches must hold different kinds.
        assertEquals(1, kinds(u.getRoot().left).size());
        assertEquals(1, kinds(u.getRoot().right).size());
        assertTrue(!kinds(u.getRoot().left).equals(kinds(u.getRoot().right)));
        BufferedImage image = paint(panel);
        for (Cluster leaf : leaves(u)) {
            // Leaf bounds are set while drawing, so they are read only after painting. Each leaf
            // must have drawn more than 10 dark pixels inside its own bounds.
            assertTrue(heading, darkPixels(image, leaf.bounds) > 10);
        }
    }

    @Test
    public void shapeTreeJoinsSimilarCellsFirst() {
        similarCellsJoinFirst("shape");
    }

    @Test
    public void imageTreeJoinsSimilarCellsFirst() {
        similarCellsJoinFirst("image");
    }

    @Test
    public void clickOnLeafSelectsItsCells() {
        Result r = cells(2, 2);
        ResultTree t = tree(r, "shape");
        JPanel panel = (JPanel) t.getComponent();
        paint(panel);
        ArrayList<Cluster> leaves = leaves((UPGMA) t.getTree());
        Rectangle a = leaves.get(0).bounds;
        Rectangle b = leaves.get(3).bounds;
        Data rowA = (Data) leaves.get(0).getItem().getParent();
        Data rowB = (Data) leaves.get(3).getItem().getParent();
        ResultModel model = r.getModel();
        // A plain click selects the leaf's row, Ctrl-click adds to the selection, a plain click
        // replaces it, and a click away from any leaf at (1, 1) clears it.
        click(panel, (int) a.getCenterX(), (int) a.getCenterY(), 0);
        assertArrayEquals(new Data[]{rowA}, model.getSelection());
        click(panel, (int) b.getCenterX(), (int) b.getCenterY(), InputEvent.CTRL_DOWN_MASK);
        assertArrayEquals(new Data[]{rowA, rowB}, model.getSelection());
        click(panel, (int) b.getCenterX(), (int) b.getCenterY(), 0);
        assertArrayEquals(new Data[]{rowB}, model.getSelection());
        click(panel, 1, 1, 0);
        assertEquals(0, model.getSelection().length);
    }

    @Test
    public void informationCountsBySeriesInBothOrientations() {
        Result r = cells(2, 3);
        Rectangle full = new Rectangle(0, 0, 400, 300);
        for (int orientation = 0; orientation < 2; orientation++) {
            // Baseline dark-pixel count with no INFORMATION set; each information mode must draw
            // more than 50 extra dark pixels.
            int none = darkPixels(paint((JPanel) tree(r, "shape", "ORIENTATION", orientation).getComponent()), full);
            for (int information = 1; information < ResultTree.INFORMATION.length; information++) {
                ResultTree t = tree(r, "shape", "ORIENTATION", orientation, "INFORMATION", information);
                assertTrue(darkPixels(paint((JPanel) t.getComponent()), full) > none + 50);
                ArrayList<Cluster> leaves = leaves((UPGMA) t.getTree());
                int rods = 0;
                for (Cluster leaf : leaves) {
                    int[] counts = leaf.getCounts();
                    // Each leaf holds exactly one cell, so its two counts sum to 1. Over all five
                    // leaves counts[0] adds up to the two rods, and every leaf reports the same
                    // totals {2, 3}.
                    assertEquals(1, counts[0] + counts[1]);
                    rods += counts[0];
                    assertArrayEquals(new int[]{2, 3}, leaf.getTotals());
                }
                assertEquals(2, rods);
                // leaves side by side along x when vertical, along y when horizontal
                Rectangle first = leaves.get(0).bounds;
                Rectangle last = leaves.get(leaves.size() - 1).bounds;
                int dx = Math.abs(first.x - last.x);
                int dy = Math.abs(first.y - last.y);
                assertTrue(orientation == 0 ? dx > 100 && dy == 0 : dy > 100 && dx == 0);
            }
        }
    }

    @Test
    public void thresholdMergesCloseCellsAndOccurrenceRejectsOutliers() {
        Result r = cells(3, 1);
        // With clusterization and threshold 3.0, the three rods join into one branch and the
        // coccus stays alone in the other.
        UPGMA u = (UPGMA) tree(r, "shape", "CLUSTERIZATION", true, "THRESHOLD", 3.0).getTree();
        assertEquals(3, Math.max(u.getRoot().left.getCount(), u.getRoot().right.getCount()));
        assertEquals(1, Math.min(u.getRoot().left.getCount(), u.getRoot().right.getCount()));
        u = (UPGMA) tree(r, "shape", "CLUSTERIZATION", true, "THRESHOLD", 3.0, "MIN_OCCURENCE", 2,
                "OUTLIERS", true).getTree();
        assertEquals(3, u.getRoot().getCount());
        Cluster[] all = u.toArray();
        // With MIN_OCCURENCE 2 and OUTLIERS on, the root keeps the three rods and the lone coccus
        // is moved to the last cluster of toArray.
        Cluster outliers = all[all.length - 1];
        assertEquals(1, outliers.getCount());
        assertArrayEquals(new int[]{0, 1}, outliers.getCounts());
        assertTrue(((Data) outliers.getItem().getParent()).getD("length") < 20);
        u = (UPGMA) tree(r, "shape", "CLUSTERIZATION", true, "THRESHOLD", 3.0, "MAX_OCCURENCE", 2).getTree();
        // With MAX_OCCURENCE 2 the root is left with a single cell.
        assertEquals(1, u.getRoot().getCount());
    }

    /** An item of one number: two items score their difference, merged items give their mean. */
    static class Value implements Scorable {
        final double v;
        Object series, parent;
        Value(double v) { this.v = v; }
        /**
         * Scoring against anything other than a Value gives an empty Score.
         */
        public Score getScore(int mode, Scorable c) { return c instanceof Value ? new Score(Math.abs(v - ((Value) c).v)) : new Score(); }
        public Scorable getItem(int id, Scorable[] items) {
            // The mean of the merged items; an empty array gives NaN from 0 / 0.
            double sum = 0;
            for (Scorable item : items) sum += ((Value) item).v;
            return new Value(sum / items.length);
        }
        public Scorable getItem(Score score) { return this; }
        public double getSize() { return v; }
        public Rectangle2D.Float getBounds(int mode) { return new Rectangle2D.Float(0, 0, 1, 1); }
        /**
         * Draws nothing, so only structure and bounds can be checked with these items.
         */
        public void draw(Graphics g, int o, int x, int y, int mode, double zoom, int c) { }
        public void setSeries(Object s) { series = s; }
        public void setParent(Object p) { parent = p; }
        public Object getSeries() { return series; }
        public Object getParent() { return parent; }
    }

    static Scorable[] values(double... v) {
        Scorable[] items = new Scorable[v.length];
        for (int i = 0; i < v.length; i++) items[i] = new Value(v[i]);
        return items;
    }

    @Test
    public void thresholdMergesRescoreTheMergedItemAndKeepTheSurvivorAsRoot() {
        // 0 and 1 merge under the threshold; their mean 0.5 then joins 5 at half their distance
        assertEquals(2.25, new UPGMA(values(0, 1, 5), 0, 2, 0, false).getRoot().getHeight(), 1e-9);
        // concatenation absorbs the last item (0.8) into the pair that merged
        UPGMA u = new UPGMA(values(0, 0.1, 0.8), 0, 1, 0, true);
        assertEquals(3, u.getRoot().getCount());
        // With no series values, getCounts has one entry holding all three items.
        u.setCount(new Object[0]);
        assertArrayEquals(new int[]{3}, u.getRoot().getCounts());
        // a leaf of a list takes one slot: the leaf on its right is drawn beside it
        Cluster list = new Cluster(0, values(1, 2)), single = new Cluster(1, new Score[0], new Value(3));
        new Cluster(2, list, single, 1, new Score[0]).draw(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics(),
                new Rectangle(0, 0, 100, 50), new Rectangle(0, 60, 20, 20), new Rectangle(), new Point(), 20, 10, 1, 0, 0, null, 0);
        assertTrue(single.bounds.x > list.bounds.x);
    }

    @Test
    public void addedTreeShowsCountsAndClustersOfItsSplit() {
        // Ovals with diameters of 15 to 17 pixels and rods of 50 + 2i by 10 pixels, one row each.
        ByteProcessor ip = new ByteProcessor(600, 90); // 8 round cells, 7 long ones
        ip.setValue(200);
        for (int i = 0; i < 8; i++) {
            ip.fill(new OvalRoi(10 + i * 70, 10, 15 + i % 3, 15 + i % 3));
            if (i < 7) {
                ip.fill(new Roi(10 + i * 80, 50, 50 + 2 * i, 10));
            }
        }
        ImagePlus imp = new ImagePlus("cells", ip);
        // At 0.1 units per pixel a rod covers at least 500 px, about 5 units², and an oval about
        // 177 px, about 1.8 units². So "area>4" marks exactly the seven rods as big.
        imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.1;
        Property p = new Property();
        p.set("BACKGROUND", "dark");
        ParameterTester tester = new ParameterTester(new ImPlus(imp), p, false, false, null);
        tester.run();
        ResultWindow window = new ResultWindow(tester.getResult());
        ((EditListPanelResult) window.getPanels()[0]).table.addHeading("big#area>4");
        window.addTree(1, 0, "1.0", "0", "max", false); // the answers of the add button's dialog
        ResultTree t = (ResultTree) window.getShownPanel();
        t.setEditModel(new String[]{"shape", "big", ""}); // Split H = big
        // The edited settings take effect only in a duplicated panel, which replaces the shown
        // one.
        window.replacePanel(t, t.duplicate());
        t = (ResultTree) window.getShownPanel();
        ArrayList<Cluster> clusters = leaves((UPGMA) t.getTree());
        assertEquals(2, clusters.size());
        assertArrayEquals(new int[]{0, 7}, clusters.get(0).getCounts()); // big: false, true
        assertArrayEquals(new int[]{8, 0}, clusters.get(1).getCounts());
        Rectangle full = new Rectangle(0, 0, 400, 300);
        int counts = darkPixels(paint((JPanel) t.getComponent()), full);
        t.setInformation(0);
        // Switching information off removes the drawn counts, so the painted image loses more than
        // 20 dark pixels.
        assertTrue(counts > darkPixels(paint((JPanel) t.getComponent()), full) + 20);
    }
}
