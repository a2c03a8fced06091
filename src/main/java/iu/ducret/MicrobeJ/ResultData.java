package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The values of some headings over the rows of a Result that pass a filter (a criteria such as
 * "length>2&area<80"), split into series by the value of the series heading in each row. With a
 * groups heading each series is split again, the key being "serie group". Without a series
 * heading there is one series, named after the result.
 */
public class ResultData {

    private final LinkedHashMap<Object, ArrayList<Data>> rows = new LinkedHashMap<Object, ArrayList<Data>>();
    private final LinkedHashMap<Object, Object[][]> values = new LinkedHashMap<Object, Object[][]>();

    public ResultData(Result result, String[] headings, String series, String groups, String filter) {
        Heading[] h = new Heading[headings.length];
        for (int i = 0; i < h.length; i++) {
            h[i] = getHeading(result, headings[i]);
        }
        Heading hSeries = isNone(series) ? null : getHeading(result, series);
        Heading hGroups = isNone(groups) ? null : getHeading(result, groups);
        Heading hFilter = filter == null || filter.trim().isEmpty() ? null : new Heading(filter.trim());
        HashMap<Integer, Data> copies = new HashMap<Integer, Data>();
        for (Data data : result.getData()) {
            if (hFilter != null && !Boolean.TRUE.equals(hFilter.getValue(result, data))) {
                continue;
            }
            Object key = hSeries != null ? hSeries.getValue(result, data) : result.getName();
            if (key instanceof Data) {
                // each spot holds its own copy of its cell's row (PARENT): the copies of one row make one series
                copies.putIfAbsent(((Data) key).id, (Data) key);
                key = copies.get(((Data) key).id);
            }
            if (hGroups != null) {
                key = Property.toString(key) + " " + Property.toString(hGroups.getValue(result, data));
            }
            if (key == null) {
                key = "";
            }
            if (!rows.containsKey(key)) {
                rows.put(key, new ArrayList<Data>());
            }
            rows.get(key).add(data);
        }
        for (Object key : rows.keySet()) {
            ArrayList<Data> list = rows.get(key);
            Object[][] v = new Object[h.length][list.size()];
            for (int i = 0; i < h.length; i++) {
                for (int j = 0; j < list.size(); j++) {
                    v[i][j] = result.getValue(list.get(j), h[i]);
                }
            }
            values.put(key, v);
        }
    }

    private static boolean isNone(String s) {
        return s == null || s.trim().isEmpty() || "*none*".equals(s);
    }

    /**
     * The result's own heading of that label or text, else a heading parsed from it.
     */
    private static Heading getHeading(Result result, String heading) {
        Heading h = result.getHeading(heading);
        return h != null ? h : new Heading(heading);
    }

    public Object[] series() {
        return rows.keySet().toArray();
    }

    /**
     * The numbers of heading i over all the series (values that are not numbers left out).
     */
    public double[] getD(int i) {
        ArrayList<Object> all = new ArrayList<Object>();
        for (Object[][] v : values.values()) {
            all.addAll(Arrays.asList(v[i]));
        }
        return toDouble(all.toArray());
    }

    public double[] getD(int i, Object series) {
        return toDouble(getO(i, series));
    }

    public Object[] getO(int i, Object series) {
        Object[][] v = values.get(series);
        return v != null ? v[i] : new Object[0];
    }

    /**
     * The rows (Data) of a series, parallel to getO(i, series).
     */
    public Object[] getP(Object series) {
        ArrayList<Data> list = rows.get(series);
        return list != null ? list.toArray() : new Object[0];
    }

    private static double[] toDouble(Object[] objects) {
        double[] a = new double[objects.length];
        int n = 0;
        for (Object o : objects) {
            double v = Data.toDouble(o);
            if (!Double.isNaN(v)) {
                a[n++] = v;
            }
        }
        return Arrays.copyOf(a, n);
    }

    /**
     * A range text "min-max" gives that range; anything else ("auto", "") a range with NaN
     * bounds, which the caller takes from the data.
     */
    public static Range getRange(String range) {
        return range != null && Range.isRange(range.trim()) ? new Range(range.trim()) : new Range();
    }

    /**
     * A number of bins given as text; "auto" or anything not a positive number gives auto (at
     * least 1).
     */
    public static int getBin(String bin, int auto) {
        double b = Property.toDouble(bin);
        if (!Double.isNaN(b) && b >= 1) {
            return (int) b;
        }
        return Math.max(auto, 1);
    }

    /**
     * The distinct objects in their first order, leaving out the excluded object and, unless
     * keepNull, null; sorted (as numbers when all are numbers, else as text) when sort, reversed
     * when descending.
     */
    public static Object[] getUniqueObject(Object[] objects, Object excluded, boolean sort, boolean keepNull,
            boolean descending) {
        ArrayList<Object> unique = new ArrayList<Object>();
        for (Object o : objects) {
            if ((o != null || keepNull) && (excluded == null || !excluded.equals(o)) && !unique.contains(o)) {
                unique.add(o);
            }
        }
        Object[] a = unique.toArray();
        if (sort) {
            final boolean numeric = Property.isNumeric(a);
            Arrays.sort(a, (x, y) -> numeric ? Double.compare(Property.toDouble(x), Property.toDouble(y))
                    : Property.toString(x).compareTo(Property.toString(y)));
        }
        if (descending) {
            for (int i = 0; i < a.length / 2; i++) {
                Object t = a[i];
                a[i] = a[a.length - 1 - i];
                a[a.length - 1 - i] = t;
            }
        }
        return a;
    }
}
