package iu.ducret.MicrobeJ;

/**
 * Marks a panel that follows the image it works on (ParticlePanel gets it through
 * ParameterPanel.setImage).
 */
public interface ImageChangedListener {
}
