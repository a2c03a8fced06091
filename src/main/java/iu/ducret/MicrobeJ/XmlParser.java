package iu.ducret.MicrobeJ;

/**
 * Number conversions for XML attributes; a value written by toString reads back unchanged.
 */
public class XmlParser {

    public static String toString(double value) {
        // Double.toString writes enough digits to identify the double exactly, Double.MAX_VALUE
        // included.
        return Double.toString(value);
    }

    /**
     * An empty or unreadable attribute gives NaN; "max", as Property.toString writes it, gives
     * Double.MAX_VALUE.
     */
    public static double todouble(String value) {
        return Property.toDouble(value);
    }
}
