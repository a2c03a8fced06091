package iu.ducret.MicrobeJ;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * Interface for scoring
 * 
 *
 */
public interface Scorable {
    
    /**
     * @return Scoring object with the highest score to input Scorable
     */
    public Score getScore(int mode, Scorable candidate);
    
    /**
     * Draw the bounds of a particle/cell
     */
    public void draw(Graphics g, int x, int y, int width, int height, double scale, int mode);
    
    public Rectangle2D.Float getBounds(int mode);

    /**
     * Series and parent are untyped so implementations may link to any container.
     */
    public void setSeries(Object series);
    public void setParent(Object parent);
    public Object getSeries();
    public Object getParent();
    
    /**
     * Returns the candidate matching a score or the best of an array for an orientation.
     */
    public Scorable getItem(Score score);
    public Scorable getItem(int orientation, Scorable[] candidates);
    
    /**
     * Get the size (2D measurement) of the object (area of particle/area of cell)
     */
    public double getSize();
}
