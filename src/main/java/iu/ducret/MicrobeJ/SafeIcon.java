/*
 * Keeps an icon's pixels in a serializable int array and recreates the ImageIcon, held in a
 * transient field, from those pixels on demand.
 */
package iu.ducret.MicrobeJ;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Serializable;

import javax.swing.ImageIcon;

public class SafeIcon implements Serializable {

    private transient ImageIcon icon;
    private final int w, h;
    private final int[] pixels;

    public SafeIcon(ImageIcon icon) {
        this.w = (icon != null) ? icon.getIconWidth() : 0;
        this.h = (icon != null) ? icon.getIconHeight() : 0;
        Image image = (icon != null) ? icon.getImage() : null;
        // A null icon or image leaves pixels null, and getIcon then returns null.
        pixels = (image != null) ? new int[w * h] : null;
        if (image != null) {
            try {
                // Copies w*h pixels row by row in the default ARGB model, the same model getIcon
                // rebuilds with.
                new PixelGrabber(image, 0, 0, w, h, pixels, 0, w).grabPixels();
            } catch (InterruptedException ex) {
                MJ.showError("SafeIcon." + ex);
            }
        }
    }

    public ImageIcon getIcon() {
        // Recreated once, for example after deserialization, and then cached.
        if (icon == null && pixels != null) {
            Image image;
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            ColorModel model = ColorModel.getRGBdefault();
            image = toolkit.createImage(new MemoryImageSource(w, h, model, pixels, 0, w));
            icon = new ImageIcon(image);
        }
        return icon;
    }
}
