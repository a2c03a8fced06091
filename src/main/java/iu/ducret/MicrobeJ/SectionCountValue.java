/*
 * Count value over two counts that also reports a bi/uni class. Both counts at least 1 gives bi,
 * exactly one of them zero gives uni, both zero gives undefined; {2,0} is uni. The suffix is
 * appended to the class labels.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class SectionCountValue extends LabelCountValue implements Serializable {
    final boolean bi;
    final boolean uni;
    final String suffix;
    
    private static final long serialVersionUID = 1L;

    public SectionCountValue(String key, int[] count, String suffix) {
        super(key, count);
        // Only count[0] and count[1] are read, so the array needs at least two entries.
        bi = count[0] >= 1 && count[1] >= 1;
        uni = count[0] == 0 && count[1] >= 1 || count[0] >= 1 && count[1] == 0;
        this.suffix = suffix;
    }
    
    @Override
    public Object get(String label) {
        // Matching is by prefix, so the suffixed labels from getLabels and any other label
        // starting with bi or uni are answered here before the parent lookup.
        if (label != null && label.startsWith("bi"))
            return bi;
        else if (label != null && label.startsWith("uni"))
            return uni;
        else if ("type".equals(label))
            return bi ? "bi" + suffix : uni ? "uni" + suffix : "undefined";
        return super.get(label);
    }

    public String[] getLabels() {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList(super.getLabels()));
        labels.add("bi" + suffix);
        labels.add("uni" + suffix);
        labels.add("type");
        return labels.toArray(new String[0]);
    }
}
