/*
 * Holds a p-value together with the range that counts as significant and an optional reporting
 * floor. It can be written to an XML element and rebuilt from one.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PValue extends FloatValue implements Serializable, Cloneable, Xmlable {

    private static final long serialVersionUID = 1L;
    public final Range threshold;
    public final double minValue;

    /**
     * Leaves minValue as NaN, which turns off the below-floor check and the "<" label.
     */
    public PValue(double p, Range threshold) {
        this(p, threshold, Double.NaN);
    }

    public PValue(double p, Range threshold, double minValue) {
        super(p);
        this.threshold = threshold;
        this.minValue = minValue;
    }

    public boolean isSignificant() {
        return threshold.contains(getF().doubleValue());
    }

    public boolean isBelowThreshold() {
        // This is false whenever no floor is set, and true only when p is strictly under it. For
        // example, a floor of 0.001 with p = 0.0005 gives true.
        return !Double.isNaN(this.minValue) && getF().doubleValue() < this.minValue;
    }

    public String getBelowThresholdLabel() {
        // When a floor is set, the label is "<" followed by the floor, whatever p is. Otherwise it
        // is p itself.
        return !Double.isNaN(this.minValue) ? "<" + MJ.d2s(this.minValue) : MJ.d2s(getF().doubleValue());
    }

    @Override
    public Element getElement(Document document) {
        // Only the value and the threshold bounds are stored. minValue is not written.
        Element element = document.createElement("pValue");
        element.setAttribute("value", getF().toString());
        element.setAttribute("range_min", Property.toString(threshold.min));
        element.setAttribute("range_max", Property.toString(threshold.max));
        return element;
    }

    @Override
    public Object getObject(Element element) {
        if (element != null) {
            double p = XmlParser.todouble(element.getAttribute("value"));
            Range threshold = new Range(XmlParser.todouble(element.getAttribute("range_min")), XmlParser.todouble(element.getAttribute("range_max")));
            // Because minValue is never stored, a PValue rebuilt from XML has no floor.
            return new PValue(p, threshold);
        }
        return null;
    }
}
