package iu.ducret.MicrobeJ;

import ij.IJ;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A map of settings or values whose keys are case-insensitive (kept upper-case), with typed getters
 * that convert stored Strings, Numbers and Booleans and fall back on a default.
 */
public class Property implements Serializable {

    /**
     * The name is copied along by the copy constructors and duplicate, whether or not the map is
     * cloned.
     */
    public String name;
    private final LinkedHashMap<String, Object> map;
    private static final long serialVersionUID = 1L;

    public Property() {
        this("", null, true);
    }

    public Property(Property parameters) {
        this(parameters != null ? parameters.name : "", parameters, true);
    }

    /**
     * Without cloneMap the new property shares the map of parameters, so a set on either is seen by
     * both.
     */
    public Property(String name, Property parameters, boolean cloneMap) {
        this.name = name;
        if (parameters == null) {
            this.map = new LinkedHashMap<>();
        } else {
            // A clone copies only the entries: a Property, array or image held as a value is then
            // held by both maps.
            this.map = cloneMap ? new LinkedHashMap<>(parameters.map) : parameters.map;
        }
    }

    public void set(String key, Object o) {
        // A key in any case replaces the entry with the same letters.
        map.put(key.toUpperCase(), o);
    }

    public Object get(String key) {
        return g(key);
    }

    public Object get(String key, Object defaultValue) {
        Object o = g(key);
        // A key stored with a null value also gives the default.
        return o != null ? o : defaultValue;
    }

    public Object g(String key) {
        return map.get(key.toUpperCase());
    }

    public boolean contains(String key) {
        return map.containsKey(key.toUpperCase());
    }

    public Property duplicate() {
        return duplicate(true);
    }

    public Property duplicate(boolean cloneMap) {
        return new Property(name, this, cloneMap);
    }

    public boolean isActive() {
        // A missing ACTIVE, or one that is neither a Boolean nor a String, counts as active; any
        // String other than "true" makes it inactive.
        return getB("ACTIVE", true);
    }

    public String getS(String key, String defaultValue) {
        Object o = get(key);
        return o != null ? toString(o) : defaultValue;
    }

    public boolean getB(String key, boolean defaultValue) {
        Object o = get(key);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Case is ignored, but only "true" is true: "yes" or "1" give false rather than the
        // default. A Number gives the default.
        return o instanceof String ? Boolean.parseBoolean(((String) o).trim()) : defaultValue;
    }

    public int getI(String key, int defaultValue) {
        // Read through getD, so "12.7" and 12.7 both give 12; the cast truncates toward zero (-2.5
        // gives -2) and "max" gives Integer.MAX_VALUE.
        double d = getD(key, Double.NaN);
        return Double.isNaN(d) ? defaultValue : (int) d;
    }

    public double getD(String key, double defaultValue) {
        Object o = get(key);
        double d = o instanceof Number || o instanceof String ? toDouble(o) : Double.NaN;
        return Double.isNaN(d) ? defaultValue : d;
    }

    public Property getP(String key) {
        return getP(key, null);
    }

    public Property getP(String key, Property defaultValue) {
        Object o = get(key);
        return o instanceof Property ? (Property) o : defaultValue;
    }

    public Property[] getArrayP(String key) {
        Object o = get(key);
        // Never null: a missing key or another type gives an empty array.
        return o instanceof Property[] ? (Property[]) o : new Property[0];
    }

    /**
     * The bounds are read from two keys, each falling back on its own default.
     */
    public Range getRange(String minKey, String maxKey, double min, double max) {
        return new Range(getD(minKey, min), getD(maxKey, max));
    }

    public ImPlus getImage() {
        Object o = get("IMAGE");
        return o instanceof ImPlus ? (ImPlus) o : null;
    }

    public static String toString(Object o) {
        return toString(o, -1);
    }

    /**
     * Numbers are written with that many decimals; with a negative count whole numbers get none, very
     * small ones the scientific form and others up to 4 decimals. Double.MAX_VALUE is written "max", as
     * toDouble reads it.
     */
    public static String toString(Object o, int decimals) {
        if (o instanceof Number) {
            double v = ((Number) o).doubleValue();
            // Checked before decimals, so "max" is written whatever the decimal count.
            if (v == Double.MAX_VALUE) {
                return "max";
            }
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                return Double.toString(v);
            }
            if (decimals >= 0) {
                return IJ.d2s(v, decimals);
            }
            // Below 1e15 the long cast is exact: 3.0 gives "3", 0.0 gives "0".
            if (v == Math.rint(v) && Math.abs(v) < 1e15) {
                return Long.toString((long) v);
            }
            if (Math.abs(v) < 1e-4) {
                return IJ.d2s(v, -3);
            }
            String s = IJ.d2s(v, 4);
            // Trailing zeros are cut only after a decimal point: 2.5 gives "2.5000" then "2.5",
            // and 2.00004 gives "2.0000" then "2".
            return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        }
        return o != null ? o.toString() : "";
    }

    public static boolean isNumeric(String s) {
        // "max" parses but is not counted as a number, and "NaN" parses to NaN, so neither is
        // numeric.
        return s != null && !Double.isNaN(toDouble(s)) && !s.trim().equalsIgnoreCase("max");
    }

    public static boolean isNumeric(Object[] objects) {
        for (Object o : objects) {
            // Nulls are skipped, so an empty or all-null array counts as numeric.
            if (o != null && !(o instanceof Number) && !isNumeric(o.toString())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isInteger(Object[] objects) {
        for (Object o : objects) {
            // A text that is not a number gives NaN, which fails isInteger; nulls are skipped.
            if (o != null && !isInteger(toDouble(o))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isInteger(double v) {
        // Infinity is excluded by name because rint leaves it unchanged.
        return !Double.isInfinite(v) && v == Math.rint(v);
    }

    public static boolean isColor(Object[] objects) {
        for (Object o : objects) {
            if (!(o instanceof Color)) {
                return false;
            }
        }
        // Unlike isNumeric, an empty array is no colour list, and a null element fails.
        return objects.length > 0;
    }

    /**
     * A plain name ("length"): letters, digits and underscores, starting with a letter. A dotted name
     * ("cell.area") is not one: Heading reads it through its result.
     */
    public static boolean isAlphaNumeric(String s) {
        // A leading underscore also matches.
        return s != null && s.matches("[A-Za-z_][\\w]*");
    }

    /**
     * A quoted text, 'abc' or "abc".
     */
    public static boolean isChar(String s) {
        // At least 2 characters, so a lone quote is not read as both ends; mixed quotes do not
        // match.
        return s != null && s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\""));
    }

    /**
     * A comparison or a logical expression: it holds one of < > = ! & |.
     */
    public static boolean isCriteria(String s) {
        return s != null && s.matches(".*[<>=!&|].*");
    }

    /**
     * An arithmetic expression: it holds an operator or a bracket after its first character.
     */
    public static boolean isEquation(String s) {
        // The first character is skipped so that the sign of "-3" does not make an equation.
        return s != null && s.length() > 1 && s.substring(1).matches(".*[-+*/^()].*");
    }

    /**
     * "max" gives Double.MAX_VALUE; Booleans give 1 or 0; anything else that is not a number NaN.
     */
    public static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        if (o == null) {
            return Double.NaN;
        }
        String s = o.toString().trim();
        if (s.equalsIgnoreCase("max")) {
            return Double.MAX_VALUE;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public static double[] toDouble(Object[] objects) {
        double[] a = new double[objects.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = toDouble(objects[i]);
        }
        return a;
    }

    public static float toFloat(String s) {
        return (float) toDouble(s);
    }

    public static int toInt(String s) {
        // The cast truncates, and a text that is not a number (NaN) gives 0.
        return (int) toDouble(s);
    }

    public static Color[] toColor(Object[] objects) {
        Color[] colors = new Color[objects.length];
        for (int i = 0; i < colors.length; i++) {
            // Entries that are not colours become null, so indices still match the input.
            colors[i] = objects[i] instanceof Color ? (Color) objects[i] : null;
        }
        return colors;
    }
}
