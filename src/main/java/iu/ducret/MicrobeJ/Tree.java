package iu.ducret.MicrobeJ;

import javax.swing.JPanel;

/**
 * A tree of scored items (UPGMA) shown in a ResultTree: its settings and the panel drawing it.
 */
public interface Tree {

    /**
     * Every click on the panel reaches each listener as a TreeMouseEvent, holding no object when
     * no leaf was hit.
     */
    public void addTreeListener(TreeListener treeListener);

    /** 0 vertical (root on top), 1 horizontal. */
    public void setOrientation(int orientation);

    /** Counts shown under the leaves: an index of ResultTree.INFORMATION. */
    public void setInformation(int information);

    /** Whether the leaves rejected by the filter are gathered in one extra leaf. */
    public void setOutlier(boolean outlier);

    /** Keeps the leaves whose number of items is within the range. */
    public void setFilter(Range range);

    /** The series whose items are counted by leaf. */
    public void setCount(Object[] series);

    /** The panel drawing the tree, handing its clicks to the tree. */
    public JPanel getPanel(ResultTree container);
}
