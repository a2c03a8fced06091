/*
 * An immutable pair of ints with an active flag, defaulting to active. Patch uses it to hold a
 * start and end index.
 */
package iu.ducret.MicrobeJ;

public class Pair {

    public final int a, b;
    public final boolean active;

    public Pair(int a, int b) {
        this(a, b, true);
    }

    public Pair(int a, int b, boolean active) {
        this.a = a;
        this.b = b;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public int[] getArray() {
        return new int[]{a, b};
    }

    @Override
    public String toString() {
        return a + " / " + b;
    }
}
