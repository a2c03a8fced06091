package iu.ducret.MicrobeJ;

/**
 * Told of the clicks on a tree.
 */
public interface TreeListener {

    /** A click on the tree; the event holds no object when no leaf was hit. */
    public void selectItem(TreeMouseEvent event);
}
