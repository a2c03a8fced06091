/*
 * Pairs a node label, stored by DefaultMutableTreeNode as its user object, with an icon fixed at
 * construction for a renderer to read.
 */
package iu.ducret.MicrobeJ;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node shown with an icon.
 */
public class IconNode extends DefaultMutableTreeNode {

    private final ImageIcon icon;
    private static final long serialVersionUID = 1L;

    public IconNode(String label, ImageIcon icon) {
        super(label);
        this.icon = icon;
    }

    public ImageIcon getIcon() {
        return icon;
    }
}
