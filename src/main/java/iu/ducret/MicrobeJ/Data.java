package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * One row of a Result: its own id, the id of its parent row (-1 when it has none), its index in
 * its result and a map from label to value, kept in the order the labels were set.
 * <p>
 * Use: {@code Data d = new Data(id); d.set("length", 2.5); result.add(d);} and for a child row of
 * a sub-result {@code new Data(id, parentRow.id)}. A dotted label "a.b.c" that is not a label of
 * its own is read through the values: get("a") then that value's get("b"), then get("c") (any
 * value with a public get(String), such as FloatValue, StringValue, LabelCountValue, Data).
 */
public class Data implements Serializable {

    public int id;
    public int parentId;
    private int index;
    private Roi roi; // outline of the row's object, drawn on the image when the row is selected
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
    private static final long serialVersionUID = 1L;

    public Data(int id) {
        this(id, -1);
    }

    public Data(int id, int parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public void set(String label, Object value) {
        map.put(label, value);
    }

    public boolean contains(String label) {
        return map.containsKey(label);
    }

    public String[] getLabels() {
        return map.keySet().toArray(new String[0]);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Roi getRoi() {
        return roi;
    }

    public void setRoi(Roi roi) {
        this.roi = roi;
    }

    /**
     * The value of a label; a dotted label is resolved through the values it names (null when a
     * part is missing).
     */
    public Object get(String label) {
        if (label == null) {
            return null;
        }
        if (map.containsKey(label)) {
            return map.get(label);
        }
        int dot = label.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object value = map.get(label.substring(0, dot));
        for (String part : label.substring(dot + 1).split("\\.")) {
            if (value == null) {
                return null;
            }
            value = getField(value, part);
        }
        return value;
    }

    /**
     * Reads one part of a value through its own get(String).
     */
    public static Object getField(Object value, String label) {
        if (value instanceof Data) {
            return ((Data) value).get(label);
        }
        try {
            Method m = value.getClass().getMethod("get", String.class);
            return m.invoke(value, label);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public String getS(String label) {
        Object o = get(label);
        return o != null ? Property.toString(o) : "";
    }

    public float getF(String label) {
        return (float) toDouble(get(label));
    }

    public double getD(String label) {
        return toDouble(get(label));
    }

    /**
     * A FloatValue gives its number unrounded; anything else is read by Property.toDouble.
     */
    public static double toDouble(Object o) {
        if (o instanceof FloatValue) {
            Float f = ((FloatValue) o).getF();
            return f != null ? f.doubleValue() : Double.NaN;
        }
        return Property.toDouble(o);
    }

    /**
     * The row's name (as a PARENT cell shows in a table), else "Data(id)".
     */
    @Override
    public String toString() {
        Object name = map.get("name");
        return name != null ? name.toString() : "Data(" + id + ")";
    }
}
