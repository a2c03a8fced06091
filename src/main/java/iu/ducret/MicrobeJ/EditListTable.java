package iu.ducret.MicrobeJ;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The table of an EditListPanel: one row per Data of the list, one column per listed Heading
 * (its value through EditList.getValue; an image is shown as an icon). A click on a column makes
 * it the active column of the result; addHeading adds a column; with the popup active a right
 * click offers to delete the column under the mouse. Keys typed in the table go to
 * EditListPanel.keyAction.
 */
public class EditListTable extends JTable {

    private final EditListPanel panel;
    private final ListModel listModel = new ListModel();
    private boolean popupActive;
    /** The height of the rows once a value is an image (ImProcessor), shown as an icon. */
    private static final int IMAGE_HEIGHT = 40;
    private static final long serialVersionUID = 1L;

    public EditListTable(EditListPanel panel) {
        this.panel = panel;
        setModel(listModel);
        // Multiple intervals let ctrl-click pick scattered rows. Each of them becomes a model
        // selection.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value) {
                // The image is made 2 pixels shorter than the 40-pixel row so the icon fits inside
                // the cell.
                Image image = value instanceof ImProcessor ? ((ImProcessor) value).getImage(IMAGE_HEIGHT - 2) : null;
                setIcon(image != null ? new ImageIcon(image) : null);
                setText(image != null ? "" : Property.toString(value));
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                // The listener serves both the table and its header. When the table finds no
                // column at the point (-1), the header is asked.
                if (column < 0) {
                    column = getTableHeader().columnAtPoint(e.getPoint());
                }
                setActiveColumn(column);
                // BUTTON3 is also accepted because on some platforms the popup trigger comes on
                // release, not on press.
                if (popupActive && e.isPopupTrigger() || popupActive && e.getButton() == MouseEvent.BUTTON3) {
                    showPopup(e, column);
                }
            }
        };
        addMouseListener(mouse);
        getTableHeader().addMouseListener(mouse);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Each typed character is sent alone as a string, without its modifiers.
                EditListTable.this.panel.keyAction(String.valueOf(e.getKeyChar()));
            }
        });
    }

    public void setPopupActive(boolean active) {
        popupActive = active;
    }

    /**
     * Adds a column from "label#formula" or a formula alone, and makes it the active column.
     */
    public void addHeading(String heading) {
        EditList list = panel.getList();
        if (list != null) {
            list.addHeading(heading);
            // The new heading is taken to be the last column. If it is not listed, getHeading
            // gives null and nothing is activated.
            setActiveColumn(getColumnCount() - 1);
        }
    }

    /**
     * The heading shown in that view column, or null.
     */
    public Heading getHeading(int column) {
        Heading[] headings = listModel.headings;
        // The view index is turned into a model index, because the user may drag columns into
        // another order.
        int c = column >= 0 && column < getColumnCount() ? convertColumnIndexToModel(column) : -1;
        return c >= 0 && c < headings.length ? headings[c] : null;
    }

    public Data getData(int row) {
        EditList list = panel.getList();
        // Rows may be sorted in the view. The list is read at the model index.
        return list != null && row >= 0 ? list.get(convertRowIndexToModel(row)) : null;
    }

    private void setActiveColumn(int column) {
        Heading h = getHeading(column);
        if (h != null && panel.getList() instanceof Result) {
            ((Result) panel.getList()).getModel().setActiveLabel(h.getHeading());
        }
    }

    private void showPopup(MouseEvent e, int column) {
        final Heading h = getHeading(column);
        if (h != null) {
            JPopupMenu popup = new JPopupMenu();
            JMenuItem delete = new JMenuItem("Delete column " + h.getLabel());
            // The heading captured when the popup opened is the one removed, even if the columns
            // change before the click.
            delete.addActionListener((ActionEvent ae) -> panel.getList().removeHeading(h));
            popup.add(delete);
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Rereads the list: its rows and, when they changed, its columns. The values are computed
     * here once; a value that cannot be computed (its formula fails on that row) stays empty.
     */
    public void refresh() {
        EditList list = panel.getList();
        // Only listeable headings become columns.
        Heading[] headings = list != null ? listed(list.getHeadings()) : new Heading[0];
        Object[][] values = new Object[list != null ? list.size() : 0][headings.length];
        boolean images = false;
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < headings.length; j++) {
                try {
                    values[i][j] = list.getValue(list.get(i), headings[j]);
                } catch (RuntimeException e) {
                    values[i][j] = null;
                }
                images |= values[i][j] instanceof ImProcessor;
            }
        }
        // The row height is only ever raised here. Once images have appeared, rows stay 40 pixels
        // high.
        if (images) {
            setRowHeight(IMAGE_HEIGHT);
        }
        listModel.values = values;
        // The structure is rebuilt only when the headings differ. A data-only refresh keeps the
        // column order and widths the user set.
        if (!java.util.Arrays.equals(headings, listModel.headings)) {
            listModel.headings = headings;
            listModel.fireTableStructureChanged();
            for (int i = 0; i < headings.length; i++) {
                TableColumn c = getColumnModel().getColumn(i);
                // Widths are set after fireTableStructureChanged, which recreates the columns.
                // Each is at least 75 pixels.
                c.setPreferredWidth(Math.max(headings[i].getWidth(), 75));
            }
        } else {
            listModel.fireTableDataChanged();
        }
    }

    private static Heading[] listed(Heading[] headings) {
        java.util.ArrayList<Heading> list = new java.util.ArrayList<Heading>();
        for (Heading h : headings) {
            if (h.isListeable()) {
                list.add(h);
            }
        }
        return list.toArray(new Heading[0]);
    }

    /**
     * It serves the values computed in refresh and never evaluates a formula itself.
     */
    private class ListModel extends AbstractTableModel {

        private Heading[] headings = new Heading[0];
        private Object[][] values = new Object[0][0];
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return values.length;
        }

        @Override
        public int getColumnCount() {
            return headings.length;
        }

        @Override
        public String getColumnName(int column) {
            return headings[column].getLabel();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return values[row][column];
        }
    }
}
