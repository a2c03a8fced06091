package iu.ducret.MicrobeJ;

/**
 * Number conversions for XML attributes; a value written by toString reads back unchanged.
 */
public class XmlParser {

    public static String toString(double value) {
        return Double.toString(value);
    }

    /**
     * An empty or unreadable attribute gives NaN.
     */
    public static double todouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }
}
