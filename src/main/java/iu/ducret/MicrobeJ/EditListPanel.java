package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ShapeRoi;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

/**
 * A panel showing an EditList in a table, under a toolbar panel that subclasses fill
 * (getToolBarPanel). Rows selected in the table are the selection of the result's model, and a
 * selection made elsewhere (the tree, the image) selects the table's rows and outlines them on the
 * image.
 */
public class EditListPanel extends PanelTree {

    protected EditListTable table;
    protected EditList list;
    protected ImPlus image;
    protected ImCalibration calibration;
    private final JPanel toolbarPanel = new JPanel();
    /**
     * Breaks the loop between the table and the model: selecting rows sets the model's selection,
     * which calls showSelection, which sets the rows again. While this is true, neither side
     * writes back to the other.
     */
    private boolean selecting;
    /**
     * These listeners are kept in fields so that setList can remove the same instances it added.
     */
    private final ChangeListener listListener = e -> table.refresh();
    private final ChangeListener selectionListener = e -> showSelection();
    private final MouseAdapter overlayListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            ImageCanvas canvas = (ImageCanvas) e.getSource();
            // offScreenXD and offScreenYD turn canvas pixels into image coordinates, so zoom and
            // scrolling are taken into account.
            Data[] picked = getDataAt(canvas.offScreenXD(e.getX()), canvas.offScreenYD(e.getY()));
            handleOverlayEvent(new OverlaySelectionEvent(EditListPanel.this, picked));
        }
    };
    private static final long serialVersionUID = 1L;

    public EditListPanel(EditList list, boolean popupAllowed) {
        super(true);
        table = new EditListTable(this);
        table.setPopupActive(popupAllowed);
        table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            // Only the settled selection is sent to the model. Otherwise each step of a drag would
            // reselect.
            if (!e.getValueIsAdjusting()) {
                selectRows();
            }
        });
        setLayout(new BorderLayout());
        add(toolbarPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        attach(list);
    }

    private void attach(EditList list) {
        this.list = list;
        if (list != null) {
            list.addChangeListener(listListener);
            if (list instanceof Result) {
                ((Result) list).getModel().addSelectionListener(selectionListener);
            }
        }
        table.refresh();
    }

    public EditList getList() {
        return list;
    }

    /**
     * Shows another list.
     */
    public void setList(EditList list) {
        // The old list is detached first. Otherwise it would keep refreshing this table and
        // pushing its model's selection into it.
        if (this.list != null) {
            this.list.removeChangeListener(listListener);
            if (this.list instanceof Result) {
                ((Result) this.list).getModel().removeSelectionListener(selectionListener);
            }
        }
        attach(list);
    }

    /**
     * The panel above the table where the subclass lays out its tools.
     */
    public JPanel getToolBarPanel() {
        return toolbarPanel;
    }

    /**
     * Hook: adds an item to the list (subclasses that can, do).
     */
    public void addItem() {
    }

    /**
     * The image the rows come from: the selected rows are outlined on it, and a click on it picks
     * the rows whose outline holds the point (handleOverlayEvent).
     */
    public void setImage(ImPlus image) {
        // The same listener instance is moved from the old canvas to the new one. This way a click
        // is never handled twice.
        ImagePlus imp = this.image != null ? this.image.getImagePlus() : null;
        if (imp != null && imp.getCanvas() != null) {
            imp.getCanvas().removeMouseListener(overlayListener);
        }
        this.image = image;
        imp = image != null ? image.getImagePlus() : null;
        if (imp != null && imp.getCanvas() != null) {
            imp.getCanvas().addMouseListener(overlayListener);
        }
    }

    /**
     * The rows of the shown position whose outline holds the point (x, y) of the image.
     */
    public Data[] getDataAt(double x, double y) {
        ArrayList<Data> picked = new ArrayList<Data>();
        ImagePlus imp = image != null ? image.getImagePlus() : null;
        if (list != null && imp != null) {
            for (Data d : list.getData()) {
                // The point is truncated for contains: (12.7, 3.2) tests pixel (12, 3). Only rows
                // shown at the image's current position are considered.
                if (EditList.isShown(d, imp) && d.getRoi() != null && d.getRoi().contains((int) x, (int) y)) {
                    picked.add(d);
                }
            }
        }
        return picked.toArray(new Data[0]);
    }

    public void setCalibration(ImCalibration calibration) {
        this.calibration = calibration;
    }

    /**
     * Hook: the subclass enables the tools of that mode.
     */
    public void updateTools(int mode) {
    }

    /**
     * Hook: a key typed in the table (subclasses map their shortcuts).
     */
    public void keyAction(String key) {
    }

    /**
     * Objects picked on the image overlay: their rows are selected.
     */
    public void handleOverlayEvent(OverlaySelectionEvent evt) {
        if (list instanceof Result) {
            ((Result) list).getModel().selectItem(evt.getObjects());
        }
    }

    @Override
    public void close() {
        // Detaching with a null list removes both listeners and refreshes the table to zero rows.
        setList(null);
    }

    /**
     * The table's selected rows become the model's selection.
     */
    private void selectRows() {
        if (!selecting && list instanceof Result) {
            ArrayList<Data> rows = new ArrayList<Data>();
            for (int r : table.getSelectedRows()) {
                rows.add(table.getData(r));
            }
            // The flag is set around selectItem so that the showSelection it fires leaves the
            // table's rows alone.
            selecting = true;
            ((Result) list).getModel().selectItem(rows.toArray());
            selecting = false;
        }
    }

    /**
     * Selects the model's selection in the table and outlines it on the image.
     */
    private void showSelection() {
        // This listener is only registered on Result lists, so the cast holds.
        ResultModel model = ((Result) list).getModel();
        // Even while the table itself is selecting, the outline below is still redrawn. As a
        // result, table clicks also outline on the image.
        if (!selecting) {
            selecting = true;
            table.clearSelection();
            for (int r = 0; r < table.getRowCount(); r++) {
                if (model.isSelected(table.getData(r))) {
                    table.addRowSelectionInterval(r, r);
                }
            }
            selecting = false;
        }
        ImagePlus imp = image != null ? image.getImagePlus() : null;
        if (imp != null) {
            ShapeRoi outline = null;
            for (Data d : model.getSelection()) {
                if (d.getRoi() != null) {
                    ShapeRoi s = new ShapeRoi(d.getRoi());
                    // An image holds a single ROI, so the selected outlines are merged into one
                    // ShapeRoi.
                    outline = outline == null ? s : outline.or(s);
                }
            }
            if (outline != null) {
                imp.setRoi(outline);
            } else {
                // If the selection has no outline, the image's ROI is cleared.
                imp.deleteRoi();
            }
        }
    }
}
