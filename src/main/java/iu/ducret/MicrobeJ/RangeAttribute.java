/*
 * Pairs a Range with one measured value, decides whether the value passes, and draws it as a green
 * or red text label on an ImageJ overlay. The static helpers are shared with RangeStatAttribute:
 * getRangeRoi adds a LabelRange's label prefix, getLabelRoi picks the colour, and getBounds
 * reports the label's measured size placed at the origin.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.TextRoi;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;

public class RangeAttribute implements Attribute
{
  public final Range range;
  public final double value;
  
  public RangeAttribute(Range range, double value)
  {
    this.range = range;
    this.value = value;
  }
  
  public boolean isAccepted()
  {
    // A missing (NaN) value is accepted, so only measured values can fail.
    return Double.isNaN(value) || range.contains(value);
  }
  
  public String toString()
  {
    return range.toString() + " : " + MJ.d2s(value) + " (" + isAccepted() + ")";
  }
  
  public Rectangle2D toOverlay(Overlay overlay, DisplayColor displayColor, FloatPoint origin)
  {
    final TextRoi textRoi = getRangeRoi(range, MJ.d2s(value), origin, displayColor.font, isAccepted());
    overlay.add(textRoi);
    return getBounds(textRoi, origin);
  }
  
  public static TextRoi getRangeRoi(Range range, String value, FloatPoint origin, Font font, boolean accepted)
  {
    String label = "";
    if (range instanceof LabelRange)
    {
      label = ((LabelRange)range).getLabel() + ": ";
    }
    return getLabelRoi(label, value, origin, font, accepted);
  }
  
  public static TextRoi getLabelRoi(String label, String value, FloatPoint origin, Font font, boolean accepted)
  {
    Color color = accepted ? Color.GREEN : Color.RED;
    return Boundary.getLabelRoi(label + value, origin.x, origin.y, 0, font, color);
  }
  
  public static Rectangle2D getBounds(TextRoi textRoi, FloatPoint origin)
  {
    Rectangle2D bounds = MJ.getBounds(textRoi.getText(), textRoi.getCurrentFont());
    // Only width and height come from the text measurement; the position is forced to the origin.
    bounds.setRect(origin.x, origin.y, bounds.getWidth(), bounds.getHeight());
    return bounds;
  }
}
