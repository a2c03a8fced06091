/*
 * Declares a point's x and y values, with a label for each axis.
 */
package iu.ducret.MicrobeJ;

public interface XYCoord {

	public double getX();

	public double getY();

    public String getXLabel();

    public String getYLabel();
}
