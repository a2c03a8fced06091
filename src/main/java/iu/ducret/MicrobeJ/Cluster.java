/*
 * Represents one node of a binary cluster tree that is drawn as a dendrogram. Leaves wrap one
 * Scorable item or a list of items, and internal nodes join two subtrees at a height, with card
 * holding the number of leaf slots beneath. Trees are built with the constructors, then walked
 * recursively. setCount fills per-series leaf counts and a totals array that all leaves share;
 * sort and filter reorder and prune subtrees; draw renders lines, items and count labels. draw
 * returns each node's x position so that parents can join their children, and stores every node's
 * on-screen box in bounds.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;

public class Cluster {

    /**
     * Stored one higher than the index passed to a constructor, and shown by print.
     */
    int lab; // node/cluster id
    public int card; // count of leaves under this node
    private double height; // distance that subnodes are apart from each other
    public Cluster left; // pointer to left subnode
    public Cluster right; // pointer to right subnode
    /**
     * isAlive reports true only while this is non-null; kill clears it.
     */
    public Score[] dmat; // distance matrix
    private Scorable item;
    public Rectangle bounds;
    private int[] counts; // counts by series
    private int[] totals; // totals by series
    /**
     * Fallback total returned by getTotals when setCount has not stored a totals array.
     */
    private int tot;
    private boolean active = true;
    private boolean rejected = false;
    private final boolean isList; // leaf built from a list of items
    public ArrayList<Scorable> items;

    /**
     * A single-item leaf, which takes one slot.
     */
    public Cluster(int l, Score[] d, Scorable item) {
        lab = l + 1; // node labels begin from 1
        card = 1;
        dmat = d;
        this.item = item;
        this.isList = false;
    }

    /**
     * Both children must be non-null, because card is their sum; for example, children with card 2
     * and 3 give card 5.
     */
    public Cluster(int l, Cluster left, Cluster right, double h, Score[] d) {
        lab = l + 1;
        this.left = left;
        this.right = right;
        height = h;
        card = this.left.card + this.right.card;
        dmat = d;
        this.isList = false;
    }

    /**
     * Builds a leaf holding a list of items; the first item represents the leaf.
     */
    public Cluster(int l, Scorable[] item) {
        lab = l + 1; // node labels begin from 1
        // A list leaf takes one slot, like a single-item leaf.
        card = 1;
        dmat = new Score[0];
        items = new ArrayList<>();
        items.addAll(Arrays.asList(item));
        this.item = items.get(0);
        this.isList = true;
    }

    /**
     * If the leaf had no list yet, the current item is added first so it is kept. The
     * representative item is then recomputed by calling getItem on the old representative with the
     * whole list.
     */
    public void addItems(int id, Scorable[] item) {
        if (items == null) {
            items = new ArrayList<>();
            items.add(this.item);
        }
        items.addAll(Arrays.asList(item));
        this.item = this.item.getItem(id, items.toArray(new Scorable[0]));
    }

    /**
     * A null cluster passes a null item to getScore, and a leaf without an item yields a new empty
     * Score.
     */
    public Score getScore(int id, Cluster cluster) {
        Scorable item2 = cluster != null ? cluster.getItem() : null;
        return item != null ? item.getScore(id, item2) : new Score();
    }

    public Scorable getItem() {
        return item;
    }

    /**
     * Delegates to the representative's getItem only when the leaf holds a list of more than one
     * item; otherwise it returns the representative itself.
     */
    public Scorable getItem(int index) {
        return item != null && (items != null) && (items.size() > 1) ? item.getItem(index, getItems()) : item;
    }

    public Scorable[] getItems() {
        // Without a list, returns a one-element array holding the representative, which may be
        // null.
        return (items != null) ? items.toArray(new Scorable[0]) : new Scorable[] { item };
    }

    public Scorable[] getItems(Score axis) {
        return getItems(axis, getItems()).toArray(new Scorable[0]);
    }

    /**
     * Null entries are skipped, and so are items whose getItem(rotation) returns null, so the
     * result can be shorter than the input. Kept items carry their source's series and parent.
     */
    public static ArrayList<Scorable> getItems(Score rotation, Scorable[] items) {
        final ArrayList<Scorable> array = new ArrayList<>();
        for (Scorable item : items) {
            if (item != null) {
                final Scorable item2 = item.getItem(rotation);
                if (item2 != null) {
                    array.add(transferAttributes(item, item2));
                }
            }
        }
        return array;
    }

    /**
     * Recurses down to the leaves. Each leaf keeps a reference to the same totals array, so once
     * the whole tree is done every leaf sees the grand totals by series.
     */
    public void setCount(Object[] seriesDef, int[] totals, int tot) {
        if (left == null || right == null) {
            this.tot = tot;
            counts = new int[Math.max(1, seriesDef.length)];
            this.totals = totals;
            // With several series, each item is counted once, in the first series entry that
            // equals its series; a null entry matches items with a null series. Items that match
            // no entry are not counted.
            if (seriesDef.length > 1) {
                for (Scorable item : getItems()) {
                    for (int i = 0; i < seriesDef.length; i++) {
                        if ((seriesDef[i] != null) && seriesDef[i].equals(item.getSeries())
                                || (seriesDef[i] == null && item.getSeries() == null)) {
                            counts[i]++;
                            totals[i]++;
                            break;
                        }
                    }
                }
            } else {
                // With at most one series, the leaf's item count is the whole count; for example,
                // a list leaf of 4 items adds 4 to totals[0].
                counts[0] = getCount();
                totals[0] += counts[0];
            }
        } else {
            left.setCount(seriesDef, totals, tot);
            right.setCount(seriesDef, totals, tot);
        }
    }

    /**
     * Replaces the representative and any list with reoriented copies that keep their series and
     * parent.
     */
    public void setOrientation(Score score) {
        if (item != null) {
            this.item = transferAttributes(item, item.getItem(score));
            if (items != null) {
                this.items = getItems(score, items.toArray(new Scorable[0]));
            }
        }
    }

    public static Scorable transferAttributes(Scorable source, Scorable target) {
        if (source != null && target != null) {
            target.setSeries(source.getSeries());
            target.setParent(source.getParent());
        }
        return target;
    }

    public double getHeight() {
        return height;
    }

    public int[] getCounts() {
        // Before setCount runs, a leaf reports a single count equal to its number of items.
        return (counts != null) ? counts : new int[] { getCount() };
    }

    public int[] getTotals() {
        return (totals != null) ? totals : new int[] { tot };
    }

    public Cluster[] getClusters() {
        // Pre-order: this node first, then the left subtree, then the right.
        ArrayList<Cluster> items = new ArrayList<>();
        items.add(this);
        if (this.left != null && this.right != null) {
            items.addAll(Arrays.asList(left.getClusters()));
            items.addAll(Arrays.asList(right.getClusters()));
        }
        return items.toArray(new Cluster[0]);
    }

    public int getCount() {
        return (items != null) ? items.size() : 1;
    }

    public boolean isAlive() {
        return (dmat != null);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRejected(boolean rejected) {
        // Rejecting a node also deactivates it, and un-rejecting reactivates it.
        this.setActive(!rejected);
        this.rejected = rejected;
    }

    public boolean isRejected() {
        return this.rejected;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLeafNode() {
        return (left == null || right == null);
    }

    public boolean isActiveLeafNode() {
        return this.active && isLeafNode();
    }

    public void kill() {
        dmat = null;
    }

    public void print() {
        print(0);
    }

    /**
     * Prints the tree sideways: the right subtree above, then this node, then the left below, with
     * 6 more spaces per level.
     */
    void print(int indent) {
        if (this.right != null) {
            this.right.print(indent + 6);
        }

        indent(indent);
        // Height is cut to two decimals; for example, 1.237 becomes (int)123.7 / 100.0 = 1.23.
        System.out.println("[" + lab + "] (" + ((int) (100.0 * getHeight()) / 100.0) + ")");

        if (this.left != null) {
            this.left.print(indent + 6);
        }
    }

    void indent(int indent) {
        for (int i=0; i<indent; i++){
            System.out.print(" ");
        }
    }

    /**
     * Puts the child with the smaller sort value on the left. Leaves return their item's size, and
     * internal nodes return the plain mean of their two children. For example, left 4 and right 2
     * are swapped, and the node returns 3. Every leaf needs a non-null item.
     */
    public double sort() {
        if (this.left != null && right != null) {
            final double sortLeft = left.sort();
            final double sortRight = right.sort();
            if (sortLeft > sortRight) {
                final Cluster tempNode = left;
                left = right;
                right = tempNode;
            }
            return (sortLeft + sortRight) / 2;
        } else {
            return item.getSize();
        }
    }

    /**
     * Leaves whose item count falls outside range are rejected and dropped. An internal node that
     * keeps only one child is rejected and replaced by that child, and null comes back when
     * neither survives. card is recomputed only when both children remain.
     */
    public Cluster filter(Range range, int mode) {
        if (this.left != null && right != null) {
            final Cluster newleft = left.filter(range, mode);
            final Cluster newRight = right.filter(range, mode);
            if (newleft != null && newRight != null) {
                this.left = newleft;
                this.right = newRight;
                this.card = left.card + right.card;
                return this;
            }
            else if (newleft != null && newRight == null) {
                this.setRejected(true);
                return newleft;
            }
            else if (newleft == null && newRight != null) {
                this.setRejected(true);
                return newRight;
            } else {
                return null;
            }
        } else {
            if (range.contains(getCount())) {
                return this;
            } else {
                this.setRejected(true);
                return null;
            }
        }
    }

    /**
     * position.x is the first leaf slot of this subtree, and position.y is the parent's y, where
     * the vertical line ends. Returns this node's x so that the parent can draw its horizontal
     * joining line.
     */
    public int draw(Graphics2D g, Rectangle rect, Rectangle box, Rectangle countRect,
            Point position, double scaleX, double scaleY, double scaleItem, int orientation, int countMode,
            Font font, int clusterAxis) {
        if (this.left != null && right != null) {
            // Height grows upward from the bottom of rect; for example, rect.y 0, rect.height 100,
            // height 0.5 and scaleY 100 give y = 50.
            int y = (int) (rect.y + rect.height - getHeight() * scaleY);

            final int xLeft = this.left.draw(g, rect, box, countRect,
                    new Point(position.x, y), scaleX, scaleY, scaleItem, orientation, countMode, font, clusterAxis);

            // The right subtree starts after the slots taken by the left one.
            final int xRight = this.right.draw(g, rect, box, countRect,
                    new Point(position.x + this.left.card, y), scaleX, scaleY, scaleItem, orientation, countMode, font, clusterAxis);

            g.drawLine(xLeft, y, xRight, y);
            final int x = (xLeft + xRight) / 2;
            g.drawLine(x, y, x, position.y);
            final Color c = g.getColor();
            g.setColor(new Color(240, 240, 240, 200));
            // Marker size is scaleX / 4, kept between 1 and 6; for example, scaleX 40 gives 6.
            final int ms = (int) Math.max(1, Math.min(6, scaleX / 4));
            setBounds(g, new Rectangle(x - ms / 2, y - ms / 2, ms, ms));
            g.setColor(c);
            if (font != null){
                // print height by node
                final String value = Property.toString(getHeight() * 2, -1);
                final Font fontDefault = g.getFont();
                g.setFont(font);
                switch (orientation) {
                    case 1: {
                        // When orientation is 1, the text is rotated a quarter turn and shifted up
                        // by its width so it ends just above the node.
                        print(g, value, x + 2, y - g.getFontMetrics().stringWidth(value) - 2, Math.PI / 2, font);
                        break;
                    }
                    default:
                        print(g, value, x + 2, y - 2, 0, font);
                }
                g.setFont(fontDefault);
            }
            return x;
        } else {
            // Leaf x is the middle of its slot; for example, rect.x 10, slot 2 and scaleX 20 give
            // 10 + 2.5 * 20 = 60.
            int position0 = (int) (rect.x + (position.x + 0.5) * scaleX);
            final Color cDefault = g.getColor();

            g.drawLine(position0, rect.y + rect.height, position0, position.y);

            // print item (leaf node)
            final Rectangle itemBox = new Rectangle(position0 - (box.width / 2), box.y, box.width, box.height);
            setBounds(g, itemBox);
            // A list leaf draws all its items in a translucent grey; a single leaf draws one black
            // item.
            if (isList){
                g.setColor(new Color(204, 204, 204, 150));
                for (Scorable item : items) {
                    if (item != null) {
                        item.draw(g, itemBox.x, itemBox.y, itemBox.width, itemBox.height, scaleItem, clusterAxis);
                    }
                }
            } else {
                final Scorable item = getItem(11);
                g.setColor(Color.black);
                if (item != null) {
                    item.draw(g, itemBox.x, itemBox.y, itemBox.width, itemBox.height, scaleItem, clusterAxis);
                }
            }
            g.setColor(cDefault);

            // print count (leaf node)
            if (countRect.height > 0) {
                final int[] counts = getCounts(); // individual counts by series
                final int[] totals = getTotals(); // total counts by series
                // With several series, one more label is added after the per-series labels. It
                // shows the leaf's own count against itself and is drawn in bold.
                final int subLabels = (counts.length > 1) ? counts.length + 1 : counts.length; // split label into sub labels, add total count
                final String[] labels = new String[subLabels];
                int widthS = 0;

                for (int i = 0; i < labels.length; i++) {
                    final double count = (i < counts.length) ? counts[i] : getCount();
                    final double total = (i < counts.length) ? totals[i] : getCount();
                    // Modes: 1 shows the count, 2 the percent of the series total, 3 the fraction
                    // of it, and 4 the count followed by the percent in brackets. Any other mode
                    // draws an empty label.
                    switch (countMode) {
                        case 1:
                            labels[i] = Property.toString(count);
                            break;
                        case 2:
                            labels[i] = Property.toString(100 * (count) / total);
                            break;
                        case 3:
                            labels[i] = Property.toString(count / total);
                            break;
                        case 4:
                            labels[i] = Property.toString(count) + " (" + Property.toString(100 * (count) / total) + ")";
                            break;
                        default:
                            labels[i] = "";
                    }
                }
                final Font fontDefault = g.getFont();
                for (int i = 0; i < labels.length; i++) {
                    if (i >= counts.length){
                        g.setFont(fontDefault.deriveFont(Font.BOLD));
                    }
                    final int height = g.getFont().getSize();
                    final int width = g.getFontMetrics().stringWidth(labels[i]);
                    switch (orientation) {
                        case 1: {
                            print(g, labels[i], position0 - height / 2,
                                    countRect.y + i * countRect.height + countRect.height / 2 - width / 2, Math.PI / 2);
                            break;
                        }
                        default:
                            print(g, labels[i], position0 - width / 2,
                                    countRect.y + i * countRect.height + countRect.height / 2 + height / 2, 0);
                    }
                }
                g.setFont(fontDefault);
            }

            return position0;

        }
    }

    /**
     * Returns a fixed sample string for each count mode of draw; for example, seriesCount 5 in
     * mode 1 gives "50".
     */
    public static String getTemplate(int countMode, int seriesCount) {
        switch (countMode) {
            case 1:
                return Integer.toString(seriesCount) + "0";
            case 2:
                return "99.99";
            case 3:
                return "0.99";
            case 4:
                return Integer.toString(seriesCount) + " (99.99)";
            default:
                return "";
        }

    }

    public void setBounds(Graphics2D g, Rectangle rect) {
        this.bounds = transform(g, rect);
    }

    public static void print(Graphics2D g, String value, int x, int y, double rotation) {
        print(g, value, x, y, rotation, null);
    }

    /**
     * With a rotation, the text is drawn at the origin of a translated and rotated transform, and
     * the previous transform is then put back. The previous font is always restored.
     */
    public static void print(Graphics2D g, String value, int x, int y, double rotation, Font font) {
        final Font df = g.getFont();
        if (font != null) {
            g.setFont(font);
        }
        if (rotation != 0) {
            AffineTransform at = g.getTransform();
            g.translate((float) x, (float) y);
            g.rotate(rotation);
            g.drawString(value, 0, 0);
            g.setTransform(at);
        } else {
            g.drawString(value, x, y);
        }
        g.setFont(df);
    }

    /**
     * Maps two opposite corners through the current transform and takes their min and max. This
     * keeps width and height non-negative when the transform flips or rotates the axes.
     */
    public static Rectangle transform(Graphics2D g, Rectangle r) {
        final AffineTransform a = g.getTransform();
        final Point a0 = new Point(r.x, r.y);
        final Point b0 = new Point();
        final Point a1 = new Point(r.x + r.width, r.y + r.height);
        final Point b1 = new Point();
        a.transform(a0, b0);
        a.transform(a1, b1);
        final int x0 = Math.min(b0.x, b1.x);
        final int x1 = Math.max(b0.x, b1.x);
        final int y0 = Math.min(b0.y, b1.y);
        final int y1 = Math.max(b0.y, b1.y);
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

}
