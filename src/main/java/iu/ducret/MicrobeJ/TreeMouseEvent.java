package iu.ducret.MicrobeJ;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

/**
 * A click on a tree: the mouse event that triggered it and the leaf hit, if any.
 */
public class TreeMouseEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final MouseEvent trigger;
    private final Cluster cluster;

    /**
     * @param tree the tree clicked
     * @param trigger the mouse event
     * @param cluster the leaf clicked, or null when no leaf was hit
     */
    public TreeMouseEvent(UPGMA tree, MouseEvent trigger, Cluster cluster) {
        // The tree is the event source; EventObject rejects a null source with
        // IllegalArgumentException.
        super(tree);
        this.trigger = trigger;
        this.cluster = cluster;
    }

    public MouseEvent getTrigger() {
        return trigger;
    }

    /**
     * The objects of the clicked leaf: the parents of its items (the rows they came from), none
     * when no leaf was hit.
     */
    public Object[] getObjects() {
        ArrayList<Object> objects = new ArrayList<Object>();
        if (cluster != null) {
            for (Scorable item : cluster.getItems()) {
                // Items without a parent are skipped, so the array can be shorter than the leaf.
                // Items sharing a parent add that parent more than once.
                if (item != null && item.getParent() != null) {
                    objects.add(item.getParent());
                }
            }
        }
        // Always an array, empty when no leaf was hit.
        return objects.toArray();
    }
}
