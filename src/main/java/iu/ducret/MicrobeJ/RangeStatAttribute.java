/*
 * Tests a Stat's min-max span against a Range and draws the span as "[min-max]" through
 * RangeAttribute's label helpers, green when accepted and red otherwise.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.TextRoi;

import java.awt.geom.Rectangle2D;

public class RangeStatAttribute implements Attribute
{
  public final Range range;
  public final Stat stat;
  
  public RangeStatAttribute(Range range, Stat stat)
  {
    this.range = range;
    this.stat = stat;
  }
  
  public boolean isAccepted()
  {
    // The whole span must lie inside the range, or, for an exclusive range, reach outside it on
    // either side.
    return range.contains(stat);
  }
  
  public String toString()
  {
    return range.toString() + " : " + MJ.d2s(stat.min) + "-" + MJ.d2s(stat.max) + " (" + isAccepted() + ")";
  }
  
  public Rectangle2D toOverlay(Overlay overlay, DisplayColor displayColor, FloatPoint origin)
  {
    final String value = "[" + MJ.d2s(stat.min) + "-" + MJ.d2s(stat.max) + "]";
    final TextRoi textRoi = RangeAttribute.getRangeRoi(range, value, origin, displayColor.font, isAccepted());
    overlay.add(textRoi);
    return RangeAttribute.getBounds(textRoi, origin);
  }
}
