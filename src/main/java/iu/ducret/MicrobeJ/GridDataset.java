package iu.ducret.MicrobeJ;

import org.jfree.data.xy.AbstractXYZDataset;

/**
 * A grid of values over a rectangle of the plot, given to an XYBlockRenderer as one series: item
 * i * rows + j is cell (i, j), centred at (x + (i + 0.5) * cellWidth, y + (j + 0.5) * cellHeight),
 * with z its value (NaN when the value is not a number).
 */
public class GridDataset extends AbstractXYZDataset {

    /**
     * Empty until setGrid: zero items.
     */
    private Object[][] grid = new Object[0][0];
    private double x, y, cellWidth = 1, cellHeight = 1;
    private static final long serialVersionUID = 1L;

    public GridDataset() {
    }

    /**
     * grid[i][j] is the value of column i and row j; (x, y) is the lower-left corner of the grid.
     */
    public void setGrid(Object[][] grid, double x, double y, double cellWidth, double cellHeight) {
        this.grid = grid;
        this.x = x;
        this.y = y;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // Tells the dataset's listeners (the plot) to redraw.
        fireDatasetChanged();
    }

    public Object getValue(int i, int j) {
        return grid[i][j];
    }

    public int getColumnCount() {
        return grid.length;
    }

    public int getRowCount() {
        // Every column is taken to be as long as column 0.
        return grid.length > 0 ? grid[0].length : 0;
    }

    public double getCellWidth() {
        return cellWidth;
    }

    public double getCellHeight() {
        return cellHeight;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return "grid";
    }

    @Override
    public int getItemCount(int series) {
        return getColumnCount() * getRowCount();
    }

    @Override
    public Number getX(int series, int item) {
        // item / rows is the column i, item % rows the row j. E.g. 3 rows, item 7: column 2, row
        // 1.
        return x + (item / getRowCount() + 0.5) * cellWidth;
    }

    @Override
    public Number getY(int series, int item) {
        return y + (item % getRowCount() + 0.5) * cellHeight;
    }

    @Override
    public Number getZ(int series, int item) {
        Object v = getValue(item / getRowCount(), item % getRowCount());
        // null and other non-numbers become NaN.
        return v instanceof Number ? (Number) v : Double.NaN;
    }
}
