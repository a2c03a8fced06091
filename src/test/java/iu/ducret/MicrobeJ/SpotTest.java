package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import org.junit.Test;

/**
 * Spots in a second channel associated with their cells, as Plugins > Cell Analysis runs it
 * (ParticlePanel.getTester with SPOT_CHANNEL), and their places read as the localization charts do.
 */
public class SpotTest {

    /** Cells in channel 1: rod A with a spot at each pole, rod B with one at mid-cell (and one
     * beside the axis), rod C with none; in channel 2 also a spot outside every cell. */
    static ImagePlus image() {
        ByteProcessor cells = new ByteProcessor(120, 70);
        cells.setValue(20);
        cells.fill();
        CellTest.rod(cells, 10, 15, 50, 15, 10, 200);
        CellTest.rod(cells, 65, 15, 105, 15, 10, 200);
        CellTest.rod(cells, 10, 50, 50, 50, 10, 200);
        ByteProcessor spots = new ByteProcessor(120, 70);
        spots.setValue(10);
        spots.fill();
        // Spots at both poles of rod A (x 10-50), at mid-cell of rod B (x 65-105, middle 85), 2
        // pixels below B's axis, and at (85, 50), beyond rod C's end at x 50.
        for (int[] s : new int[][]{{13, 15}, {47, 15}, {85, 15}, {95, 17}, {85, 50}}) {
            CellTest.rod(spots, s[0] - 2.5, s[1], s[0] + 2.5, s[1], 5, 220);
        }
        ImageStack stack = new ImageStack(120, 70);
        stack.addSlice(cells);
        stack.addSlice(spots);
        ImagePlus imp = new ImagePlus("two channels", stack);
        // Two channels, one slice, one frame, so the two stack slices are channels.
        imp.setDimensions(2, 1, 1);
        return imp;
    }

    static ParameterTester detect(int spotChannel, Overlay overlay) {
        Property s = CellTest.settings("dark", false);
        s.set("SPOT_CHANNEL", spotChannel);
        // A positive spot channel turns on spot detection and association.
        return new ParticlePanel(null).getTester(new ImPlus(image()), s, false, spotChannel > 0, overlay);
    }

    @Test
    public void associatesSpotsWithTheirCellsAndCountsThemPerHalf() {
        Overlay overlay = new Overlay();
        Result result = detect(2, overlay).getResult();
        assertEquals(3, result.size());
        Result spots = result.getSubResult("spots");
        assertEquals(5, spots.size());
        int outlines = 0;
        for (Roi roi : overlay.toArray()) {
            // Spot outlines are told from cell outlines by their stroke colour.
            if (ParameterTester.SPOT_COLOR.equals(roi.getStrokeColor())) {
                outlines++;
                // shown with every channel of the (single) slice, as the cells are
                assertEquals(0, roi.getCPosition());
                assertEquals(1, roi.getZPosition());
            }
        }
        assertEquals(5, outlines);
        double[] along = new double[5];
        for (int i = 0; i < 5; i++) {
            Data spot = spots.get(i);
            // Along the axis, normalized so that the poles are near -1 and 1.
            along[i] = spot.getD("PARENT.location." + AssociationLocationValue.LABELS[2] + ".x");
            if (i < 4) {
                Data parent = (Data) spot.get("PARENT");
                // The first two spots belong to rod A and the next two to rod B.
                assertEquals(result.get(i < 2 ? 0 : 1).id, parent.id);
                assertEquals(spot.parentId, parent.id);
                assertEquals(parent.getD("length"), spot.getD("PARENT.location.length"), 1e-6);
                assertNotNull(spot.get("PARENT.shape"));
            }
        }
        // poles near -1 and 1, mid-cell near 0, nothing for the spot outside
        assertEquals(1, Math.abs(along[0]), 0.25);
        assertEquals(-along[0], along[1], 0.1);
        assertEquals(0, along[2], 0.1);
        // The spot beyond rod C has no parent, and its parentId is -1.
        assertNull(spots.get(4).get("PARENT"));
        assertEquals(-1, spots.get(4).parentId);
        // the spot beside the axis: 2 pixels across, about half way to the side
        Data beside = spots.get(3);
        // x 95 is 10 pixels from B's middle, and B's half-length is 20, giving 0.5.
        assertEquals(0.5, along[3], 0.1);
        assertEquals(2, Math.abs(beside.getD("PARENT.location.position.y")), 0.6);
        // About 2 of the 5 pixels of half-width, near 0.4.
        assertEquals(0.45, Math.abs(beside.getD("PARENT.location.relative.y")), 0.15);
        String[] types = {"bipolar", "unipolar", "undefined"};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], result.get(i).get("spots.type"));
        }
        assertEquals(2, result.get(1).get("spots.count"));
        assertTrue(result.getModel().isAssociationActive());
        assertTrue(result.getModel().isAssociationPolygonActive());
        // With spot channel 0 there is no association.
        assertFalse(detect(0, new Overlay()).getResult().getModel().isAssociationActive());
    }

    @Test
    public void polarPlaceIsOnAPoleBeyondTheAxisEndsAndOnASideAlongIt() {
        Result result = detect(2, new Overlay()).getResult();
        Result spots = result.getSubResult("spots");
        for (int i = 0; i < 4; i++) {
            Data spot = spots.get(i);
            PolarCoord polar = (PolarCoord) spot.get("PARENT.location.polar");
            double along = spot.getD("PARENT.location.relative.x");
            double across = spot.getD("PARENT.location.relative.y");
            ContourShape shape = ((ShapeValue) spot.get("PARENT.shape")).getShape();
            if (i < 2) {
                // beyond a pole origin: p at the end (1 at the start), angle under PI/2
                assertEquals(-Math.signum(along), polar.p, 1e-9);
                assertTrue(Math.abs(polar.a) < Math.PI / 2);
            } else {
                // Side spots are at ±PI/2, depending on the side.
                assertEquals(Math.signum(across) >= 0 ? Math.PI / 2 : -Math.PI / 2, polar.a, 1e-9);
                // p runs over the shape's axis (between the pole origins), 1 at its start
                assertEquals(-spot.getD("PARENT.location.position.x") / (shape.getLength() / 2), polar.p, 0.05);
                // Away from the poles, r is the relative distance across the axis.
                assertEquals(Math.abs(across), polar.r, 0.15);
            }
            // the mean shape places the spot where it lies in its cell (axis along y, from -L/2)
            FloatObjectPoint[] placed = shape.getPolarCoord(new PolarCoord[]{polar}, false, false, 0);
            assertEquals(1, placed.length);
            assertEquals(spot.getD("PARENT.location.position.x"), placed[0].y, 0.8);
            assertEquals(Math.abs(spot.getD("PARENT.location.position.y")), Math.abs(placed[0].x), 0.8);
            // Every spot of the four is kept as a polygon point.
            assertTrue(polar.isPolygonActive());
            // z: the spot's radius (of a disc of its area), which sizes its mark on the heat map
            assertEquals(Math.sqrt(spot.getD("area") / Math.PI), polar.z, 1e-6);
        }
    }

    @Test
    public void associatesASpotJustOutsideWithinTheTolerance() {
        ByteProcessor cells = new ByteProcessor(60, 30);
        CellTest.rod(cells, 10, 15, 50, 15, 10, 255);
        ByteProcessor spots = new ByteProcessor(60, 30);
        // The rod covers rows 10-20, and this spot at row 24, about 5 wide, lies just outside it.
        CellTest.rod(spots, 27.5, 24, 32.5, 24, 5, 255);
        ImageStack stack = new ImageStack(60, 30);
        stack.addSlice(cells);
        stack.addSlice(spots);
        ImagePlus imp = new ImagePlus("outside", stack);
        imp.setDimensions(2, 1, 1);
        for (double tolerance : new double[]{0, 5}) {
            Property s = CellTest.settings("dark", false);
            s.set("SPOT_CHANNEL", 2);
            s.set("ASSOCIATION_TOLERANCE", tolerance);
            Data spot = new ParticlePanel(null).getTester(new ImPlus(imp), s, false, true, new Overlay()).getResult()
                    .getSubResult("spots").get(0);
            // Tolerance 0 leaves the spot unassociated, while 5 joins it to the rod.
            assertEquals(tolerance > 0, spot.get("PARENT") != null);
            if (tolerance > 0) {
                // A distance across above 1 places it beyond the cell's side.
                assertTrue(Math.abs(spot.getD("PARENT.location.relative.y")) > 1);
            }
        }
    }
}
