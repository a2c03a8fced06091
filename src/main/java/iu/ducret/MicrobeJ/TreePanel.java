package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Panel drawing a UPGMA tree at the panel's size; a click is handed to the tree, which tells its
 * listeners which leaf was hit.
 */
public class TreePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final UPGMA tree;

    /**
     * @param container the ResultTree showing the tree, whose title names this panel
     * @param tree the tree drawn
     */
    public TreePanel(ResultTree container, UPGMA tree) {
        this.tree = tree;
        // The panel takes the container's title as its name.
        setName(container.getTitle());
        setBackground(Color.white);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only complete clicks reach the tree; a press followed by a drag produces no
                // mouseClicked.
                TreePanel.this.tree.selectItem(e);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        // super paints the white background first, so the tree is drawn on a cleared panel.
        super.paintComponent(g);
        // The current size is passed on every paint, so the tree follows when the panel is
        // resized.
        tree.draw(g, getWidth(), getHeight());
    }
}
