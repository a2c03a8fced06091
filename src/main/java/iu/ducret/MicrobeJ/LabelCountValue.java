/*
 * Exposes an array of counts as named values: getLabels lists one label per index plus a final
 * "count", and get maps each such label back to its entry or the sum.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * Counts kept under one key: the label key + i reads count i, "count" the total.
 */
public class LabelCountValue implements Serializable {

    public final String key;
    /**
     * Stored as given, so later changes by the caller show in get, getTotal and toString.
     */
    public final int[] count;
    private static final long serialVersionUID = 1L;

    public LabelCountValue(String key, int[] count) {
        this.key = key;
        this.count = count;
    }

    public int getTotal() {
        int total = 0;
        for (int c : count) {
            total += c;
        }
        return total;
    }

    /**
     * Labels are matched whole, so with key "k" the label "k1" reads count 1, never count 10; an
     * unknown label gives null.
     */
    public Object get(String label) {
        if ("count".equals(label)) {
            return getTotal();
        }
        for (int i = 0; i < count.length; i++) {
            if ((key + i).equals(label)) {
                return count[i];
            }
        }
        return null;
    }

    public String[] getLabels() {
        String[] labels = new String[count.length + 1];
        for (int i = 0; i < count.length; i++) {
            labels[i] = key + i;
        }
        labels[count.length] = "count";
        return labels;
    }

    @Override
    public String toString() {
        // The label shows the sum, e.g. counts {2, 3} give "5".
        return Integer.toString(getTotal());
    }
}
