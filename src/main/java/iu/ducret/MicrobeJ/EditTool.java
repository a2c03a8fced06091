package iu.ducret.MicrobeJ;

import javax.swing.ImageIcon;

/**
 * A tool of an edit toolbar: its icon, its tip and the key that runs it ("" for none).
 */
public class EditTool {

    public final ImageIcon icon;
    public final String tip;
    public final String key;

    /**
     * All fields are final, so a tool is fixed once it is made.
     */
    public EditTool(ImageIcon icon, String tip, String key) {
        this.icon = icon;
        this.tip = tip;
        this.key = key;
    }
}
