/*
 * Tests of result tables. cells builds a two-cell Result with a "Section" sub-result, and the
 * tests evaluate formulas through Heading and add columns from the EditListPanelResult toolbar.
 * They also split and evaluate criteria strings, complete column names while typing, build chart
 * data, keep the selection in step across model, table and image, and save headings to XML. The
 * helpers find components of one type in a container, read a table column by its header, and
 * evaluate one formula on one row. Each test builds its own Result and panels.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class ResultTest {

    /**
     * Two cells (length 2 and 3, area 50 and 150) and a sub-result "Section" of features:
     * cell 1 has lengths 1 and 3 at positions 0 and 1, cell 2 one of length 5.
     */
    static Result cells() {
        // Both cells get position 1. Length is stored as a FloatValue, which is why a formula that
        // returns the length gives a FloatValue back.
        Result result = new Result("Bacteria");
        double[][] cell = {{2, 50}, {3, 150}};
        for (int i = 0; i < cell.length; i++) {
            Data d = new Data(i + 1);
            d.set("name", "cell" + (i + 1));
            d.set("position", 1);
            d.set("length", new FloatValue(cell[i][0]));
            d.set("area", cell[i][1]);
            result.add(d);
        }
        Result sections = new Result("Section");
        // Each row holds parent id, length and position, and the features get ids 10–12. For cell
        // 1, lengths 1 and 3 give mean 2, max 3, count 2, last 3 and the line length = 1 +
        // 2·position. Cell 2 has only one point.
        double[][] feature = {{1, 1, 0}, {1, 3, 1}, {2, 5, 0}};
        for (int i = 0; i < feature.length; i++) {
            Data d = new Data(10 + i, (int) feature[i][0]);
            d.set("length", feature[i][1]);
            d.set("position", feature[i][2]);
            sections.add(d);
        }
        result.addSubResult(sections);
        return result;
    }

    /**
     * Looks only at direct children, in their layout order, so indices such as buttons.get(1)
     * depend on the toolbar's order.
     */
    static <T> ArrayList<T> find(Container c, Class<T> type) {
        ArrayList<T> list = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
        }
        return list;
    }

    /**
     * The column is looked up by header name in the column model. Swing throws
     * IllegalArgumentException when no column has that name.
     */
    static Object[] column(EditListTable table, String name) {
        Object[] v = new Object[table.getRowCount()];
        int c = table.getColumnModel().getColumnIndex(name);
        for (int r = 0; r < v.length; r++) {
            v[r] = table.getValueAt(r, c);
        }
        return v;
    }

    static Object value(Result r, int row, String formula) {
        // The formula is wrapped in a new Heading and evaluated on the given row.
        return new Heading(formula).getValue(r, r.get(row));
    }

    @Test
    public void titleAndFormulaAddAColumnWithEnterOrPlus() {
        Result r = cells();
        EditListPanelResult panel = new EditListPanelResult(r);
        Container bar = panel.getToolBarPanel();
        AutoTextField formula = find(bar, AutoTextField.class).get(0);
        JTextField title = find(bar, JTextField.class).get(0);
        ArrayList<JButton> buttons = find(bar, JButton.class);
        // Taken before any addition, to check at the end how many columns were added.
        int columns = panel.table.getColumnCount();

        title.setText("L2");
        formula.setText("length*2");
        // Enter adds a column named after the title field. Lengths 2 and 3 times 2 give 4 and 6,
        // and the formula field is cleared.
        panel.keyPressed(new KeyEvent(formula, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        assertArrayEquals(new Object[]{4.0, 6.0}, column(panel.table, "L2"));
        assertEquals("", formula.getText());

        formula.setText("area>100");
        // The second toolbar button adds the column, which here takes the formula itself as its
        // name.
        buttons.get(1).doClick();
        assertArrayEquals(new Object[]{false, true}, column(panel.table, "area>100"));

        formula.setText("unknown*2");
        buttons.get(1).doClick();
        // An unknown name gives null in each row rather than an error.
        assertArrayEquals(new Object[]{null, null}, column(panel.table, "unknown*2"));

        // Three columns were added by the four actions, so this last click adds none.
        buttons.get(1).doClick();
        assertEquals(columns + 3, panel.table.getColumnCount());
    }

    /** A formula that fails leaves its column empty and logs, with no error dialog; images show as icons. */
    @Test
    public void badFormulaDoesNotBlockAndImagesShowAsIcons() {
        Result r = cells();
        // A third row holding only an image, so every column now has three rows.
        Data d = new Data(3);
        d.set("image", new ImProcessor(new ByteProcessor(20, 10)));
        r.add(d);
        EditListPanelResult panel = new EditListPanelResult(r);
        // Called first so that the null checked below concerns only the bad heading.
        IJ.getErrorMessage();
        // Text before '#' is the title and the rest is the formula. The trailing '+' leaves the
        // formula incomplete.
        panel.table.addHeading("bad#area+");
        assertArrayEquals(new Object[]{null, null, null}, column(panel.table, "bad"));
        assertNull(IJ.getErrorMessage());
        int c = panel.table.getColumnModel().getColumnIndex("image");
        // Renders the image row's cell to check that it shows an icon and that the row height
        // grows to fit it.
        JLabel cell = (JLabel) panel.table.prepareRenderer(panel.table.getCellRenderer(2, c), 2, c);
        assertEquals(76, cell.getIcon().getIconWidth());
        assertTrue(panel.table.getRowHeight() > 38);
    }

    @Test
    public void formulasGiveFunctionsStatisticsAndFits() {
        Result r = cells();
        assertEquals(Math.log(150), (Double) value(r, 1, "ln(area)"), 1e-9);
        // Four bins over 0–10 are 2.5 wide, and length 2 falls in the first, whose centre is 1.25.
        assertEquals(1.25, ((Number) value(r, 0, "bin(length,0,10,4)")).doubleValue(), 1e-9);
        // Name "cell2" joined to length 3 gives "cell23". An unknown column in concat gives null.
        assertEquals("cell23", value(r, 1, "concat(name,length)"));
        assertNull(value(r, 1, "concat(name,nothing)"));
        // Row 1 has area 150 > 100, so it takes the length, still a FloatValue. Row 0 has area 50
        // and takes the area as a Double.
        assertEquals(3.0f, ((FloatValue) value(r, 1, "if(area>100,length,area)")).getF(), 1e-6);
        assertEquals(50.0, value(r, 0, "if(area>100,length,area)"));
        // statistics over the features of each cell
        assertEquals(2.0, (Double) value(r, 0, "Section.mean(length)"), 1e-9);
        assertEquals(3.0, (Double) value(r, 0, "Section.max(length)"), 1e-9);
        // The lowercase "section" still finds the "Section" sub-result.
        assertEquals(2.0, (Double) value(r, 0, "section.count()"), 1e-9);
        assertEquals(3.0, (Double) value(r, 0, "Section.last(length)"), 1e-9);
        assertEquals(4.0, (Double) value(r, 0, "Section.mean(length)*2"), 1e-9);
        // A bare sub-result column gives 2.0 for cell 1 here, the same value as its mean.
        assertEquals(2.0, value(r, 0, "Section.length"));
        // feature row reads its parent cell
        Result s = r.getSubResult("Section");
        // Feature row 2 belongs to cell 2, whose area is 150, and "bacteria" matches "Bacteria".
        assertEquals(150.0, value(s, 2, "bacteria.area"));
        // length over position for cell 1: 1 + 2x
        Fit fit = (Fit) value(r, 0, "Section.linear(position,length)");
        assertEquals(1.0, (Double) fit.get("a"), 1e-6);
        assertEquals(2.0, (Double) fit.get("b"), 1e-6);
        // Cell 2 has a single feature, so no line can be fitted and the fit's value is NaN.
        assertTrue(Double.isNaN(((Fit) value(r, 1, "Section.linear(position,length)")).getF()));
    }

    @Test
    public void frapFitsTheRecoveryOfTheMeanIntensities() {
        Result r = new Result("Cell");
        Data cell = new Data(1);
        r.add(cell);
        Result frames = new Result("Frame");
        // Twenty frames 0.5 apart, with mean = 0.2 + 0.7·(1 − e^(−0.5·time)). The half-time is
        // ln2/0.5 ≈ 1.386 and the plateau 0.2 + 0.7 = 0.9.
        for (int t = 0; t < 20; t++) {
            Data d = new Data(100 + t, 1);
            d.set("time", t * 0.5);
            d.set("mean", 0.2 + 0.7 * (1 - Math.exp(-0.5 * t * 0.5)));
            frames.add(d);
        }
        r.addSubResult(frames);
        FrapValue frap = (FrapValue) value(r, 0, "Frame.frap(time,mean)");
        assertEquals(Math.log(2) / 0.5, frap.getF(), 1e-3);
        assertEquals(0.9, (Double) frap.get("plateau"), 1e-3);
    }

    @Test
    public void criteriaSplitAndEvaluate() {
        // The parenthesised if(...) stays one field even though it holds operators. The loop marks
        // each operator field with "!".
        Field[] f = Criteria.split("length>2&if(a>1,b,c)*2", Heading.OPERATORS, true);
        String[] labels = new String[f.length];
        for (int i = 0; i < f.length; i++) {
            labels[i] = f[i].getLabel() + (f[i].isOperator() ? "!" : "");
        }
        assertArrayEquals(new String[]{"length", ">!", "2", "&!", "if(a>1,b,c)", "*!", "2"}, labels);
        // 2.5>2 and 70<80 both hold, so & gives true. 90<80 fails in the next line.
        assertTrue(Criteria.evalCriteria("2.5>2&70<80"));
        assertFalse(Criteria.evalCriteria("2.5>2&90<80"));
        assertTrue(Criteria.evalCriteria("1>2|3>=3"));
        assertTrue(Criteria.evalCriteria("!(1>2) and 2!=3"));
        // Unquoted cell1 is compared as text, and quoted strings are compared in order.
        assertTrue(Criteria.evalCriteria("cell1=cell1&'a'<'b'"));
        assertTrue(Criteria.evalCriteria("(1>2)xor(2+1==3)"));
        // 1+1 is worked out before the comparison, and 2 > 3 is false.
        assertFalse(Criteria.evalCriteria("1+1>3"));
    }

    @Test
    public void formulaFieldOffersColumnNamesAgainAfterEachOperator() {
        Result r = cells();
        EditListPanelResult panel = new EditListPanelResult(r);
        // Adds a "width" column so that it can be offered as a name.
        panel.table.addHeading("width#area/length");
        AutoTextField f = find(panel.getToolBarPanel(), AutoTextField.class).get(0);
        ((DefaultCaret) f.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE); // off the EDT
        // Typing "l" completes to "length" and selects the added "ength", so the next character
        // replaces that selection.
        f.replaceSelection("l");
        assertEquals("length", f.getText());
        assertEquals("ength", f.getSelectedText());
        // Typing the next letter of the same name leaves the completion unchanged.
        f.replaceSelection("e");
        assertEquals("length", f.getText());
        // Moving the caret to the end clears the selection, so "*" is appended rather than
        // replacing text.
        f.setCaretPosition(6);
        f.replaceSelection("*");
        // After an operator, names are offered again: "w" completes to "width".
        f.replaceSelection("w");
        assertEquals("length*width", f.getText());
        f.setCaretPosition(12);
        f.replaceSelection("+");
        // Sub-result names are offered too: "S" becomes "Section".
        f.replaceSelection("S");
        assertEquals("length*width+Section", f.getText());
        // "area2" makes "area" the prefix of a longer name for the check below.
        panel.table.addHeading("area2#area*2");
        f.setText("");
        for (char c : "area".toCharArray()) {
            f.replaceSelection(String.valueOf(c));
        }
        assertEquals("area", f.getText()); // a whole name typed is not taken for a longer one
    }

    static int grayPixels(JTextField field) {
        // The field is sized before painting because a new field has no size. The count keeps only
        // pixels exactly Color.GRAY.
        BufferedImage image = new BufferedImage(80, 20, BufferedImage.TYPE_INT_RGB);
        field.setSize(80, 20);
        field.paint(image.getGraphics());
        int n = 0;
        for (int p : image.getRGB(0, 0, 80, 20, null, 0, 80)) {
            n += p == Color.GRAY.getRGB() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void hintShowsWhileTheFieldIsEmpty() {
        JTextField field = new JTextField();
        field.setUI(new MicrobeJTextHintUI("Title"));
        assertTrue(grayPixels(field) > 0);
        field.setText("L2");
        assertEquals(0, grayPixels(field));
    }

    @Test
    public void subResultButtonAddsARawPanelShownByItsToolbarButton() {
        Result r = cells();
        ResultWindow window = new ResultWindow(r);
        for (JButton b : find((Container) window.getComponent(0), JButton.class)) { // no spots: no localization chart
            if ("Add a localization chart".equals(b.getToolTipText())) {
                assertFalse(b.isEnabled());
            }
        }
        EditListPanelResult raw = (EditListPanelResult) window.getPanels()[0];
        // A column reading the Section sub-result is added to the raw panel.
        raw.table.addHeading("ml#Section.mean(length)");
        ArrayList<JButton> buttons = find(raw.getToolBarPanel(), JButton.class);
        // The last toolbar button opens a second panel for the sub-result and shows it.
        buttons.get(buttons.size() - 1).doClick();
        assertEquals(2, window.getPanels().length);
        ResultRaw sub = (ResultRaw) window.getPanels()[1];
        assertSame(sub, window.getShownPanel());
        // All 3 features are shown until a cell is selected. Selecting cell 1 narrows the view to
        // its 2 features and selects its row in the raw table.
        assertEquals(3, sub.getView().size());
        r.getModel().selectItem(new Object[]{r.get(0)});
        assertEquals(2, sub.getView().size());
        assertEquals(1, raw.table.getSelectedRowCount());
        raw.getToolBarButton().doClick();
        assertSame(raw, window.getShownPanel());
        sub.getToolBarButton().doClick();
        assertSame(sub, window.getShownPanel());
        Result renewed = new Result("Section"); // a reset renews the sub-results
        renewed.add(new Data(20, 1));
        r.clear();
        r.addSubResult(renewed);
        // The panel follows the renewed sub-result, which has one row.
        assertEquals(1, sub.getView().size());
    }

    @Test
    public void resultDataFiltersAndSplitsIntoSeries() {
        Result r = cells();
        Result s = r.getSubResult("Section");
        // Rows are split into series by position and filtered on length>2. That keeps length 3 at
        // position 1 and length 5 at position 0, and the series follow the order the rows appear.
        ResultData d = s.getModel().getResultData(new String[]{"length"}, "position", "", "length>2");
        assertArrayEquals(new Object[]{1.0, 0.0}, d.series());
        assertArrayEquals(new double[]{3}, d.getD(0, 1.0), 0);
        assertArrayEquals(new Object[]{s.get(1)}, d.getP(1.0));
        assertArrayEquals(new double[]{3, 5}, d.getD(0), 0);
        // With "*none*" there is one series, named after the Result.
        ResultData all = r.getModel().getResultData(new String[]{"length", "area"}, "*none*", "", "");
        assertArrayEquals(new Object[]{"Bacteria"}, all.series());
        assertArrayEquals(new double[]{50, 150}, all.getD(1), 0);
        assertEquals(8, ResultData.getRange("2-8").max, 0);
        assertTrue(Double.isNaN(ResultData.getRange("auto").min));
        // "auto" falls back to the given 6, while "4" overrides it.
        assertEquals(6, ResultData.getBin("auto", 6));
        assertEquals(4, ResultData.getBin("4", 6));
        Object[] o = {"b", "a", null, "b"};
        // Unique values come in first-seen order with null dropped. With the first flag set they
        // come sorted.
        assertArrayEquals(new Object[]{"b", "a"}, ResultData.getUniqueObject(o, null, false, false, false));
        assertArrayEquals(new Object[]{"a", "b"}, ResultData.getUniqueObject(o, null, true, false, false));
    }

    @Test
    public void selectionJoinsTableModelAndImage() {
        Result r = cells();
        // Cell ROIs over columns 0–10 and 20–30.
        r.get(0).setRoi(new Roi(0, 0, 10, 10));
        r.get(1).setRoi(new Roi(20, 0, 10, 10));
        ImagePlus imp = new ImagePlus("cells", new ByteProcessor(40, 20));
        EditListPanelResult panel = new EditListPanelResult(r);
        panel.setImage(new ImPlus(imp));
        // Point (25,5) lies in cell 2's ROI, so the overlay event selects it in the model and the
        // table, and on the image.
        panel.handleOverlayEvent(new OverlaySelectionEvent(imp, panel.getDataAt(25, 5)));
        assertArrayEquals(new Data[]{r.get(1)}, r.getModel().getSelection());
        assertEquals(1, panel.table.getSelectedRow());
        assertEquals(new Rectangle(20, 0, 10, 10), imp.getRoi().getBounds());
        panel.table.setRowSelectionInterval(0, 1);
        assertEquals(2, r.getModel().getSelection().length);
        // Selecting both rows sets the image ROI to their combined bounds, x 0 to 30.
        assertEquals(new Rectangle(0, 0, 30, 10), imp.getRoi().getBounds());
    }

    @Test
    public void headingsSurviveXml() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Heading h = new Heading("L2", "length*2");
        h.setHidden(true);
        h.setSelected(true);
        // A round trip through a DOM element keeps the title, the formula and the flags.
        Heading back = (Heading) new Heading().getObject(h.getElement(doc));
        assertEquals("L2#length*2", back.getHeading());
        assertTrue(back.isHidden() && back.isSelected() && back.isActive());
        // The restored heading still evaluates: length 2 × 2 = 4.
        assertEquals(4.0, back.getValue(cells(), cells().get(0)));
    }
}
