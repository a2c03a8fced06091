package iu.ducret.MicrobeJ;

import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A column of ParticlePanels (one per kind of object).
 */
public class MultiParticlePanel extends JPanel {

    private final ArrayList<ParticlePanel> panels = new ArrayList<ParticlePanel>();
    private static final long serialVersionUID = 1L;

    public MultiParticlePanel(ParticlePanel... panels) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (ParticlePanel p : panels) {
            p.setMultiParent(this);
            // Each panel's index is its 0-based place in this column, set before it is added.
            p.setIndex(this.panels.size());
            this.panels.add(p);
            add(p);
        }
    }

    public ParticlePanel[] getPanels() {
        // A new array; changing it does not change the column.
        return panels.toArray(new ParticlePanel[0]);
    }

    /**
     * The number of panels, or of those active when activeOnly.
     */
    public int getCount(boolean activeOnly) {
        int count = 0;
        for (ParticlePanel p : panels) {
            if (!activeOnly || p.isActive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the panel at that index is the first active one.
     */
    public boolean isFirstActive(int index) {
        for (int i = 0; i < panels.size(); i++) {
            if (panels.get(i).isActive()) {
                // Stops at the first active panel, so only that index gives true; with no active
                // panel every index gives false.
                return i == index;
            }
        }
        return false;
    }
}
