/*
 * Builds a hierarchical clustering tree from an array of Scorable items and draws it as a
 * dendrogram with an optional per-series legend. The constructor fills a lower-triangular score
 * matrix, one row per leaf cluster, and getScore always reads cluster[max].dmat[min]. It then
 * repeats findAndJoin, which picks the closest pair of alive clusters. join either folds one
 * cluster into the other when their distance is under the threshold, or appends a new parent node
 * at index K. Callers then use setFilter and setCount, and finally draw; selectItem hit-tests the
 * leaf bounds and notifies the registered listeners.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;

public class UPGMA implements Tree {
    /**
     * Number of cluster slots in use; each new parent node is written at cluster[K], and toArray
     * copies the first K slots.
     */
    private int K;
    /**
     * Sized 2n-1 in the constructor: n leaves plus at most n-1 parent nodes, so 4 items give 7
     * slots.
     */
    private final Cluster[] cluster;
    private Cluster rCluster; // cluster for rejected items
    private int size;
    /**
     * Largest item width and height among the leaves, used in draw to scale items into their
     * cells.
     */
    private final Rectangle2D.Float dimension;
    private JPanel panel;
    /**
     * NaN disables threshold merging in join and makes setFilter do nothing.
     */
    private final double threshold;
    private int orientation;
    private int information;
    private final int mode;
    private final int stat;
    private boolean concatenation;
    /**
     * When true, setFilter gathers the items of rejected leaves into rCluster.
     */
    private boolean outlier;
    public static final int SEPARATOR = 5;
    public static final int TOP_MARGIN = 10;
    public static final int LEFT_MARGIN = 10;
    public static final int RIGHT_MARGIN = 10;
    public static final int BOTTOM_MARGIN = 10;
    public static final int TEXT_SIZE = 10;
    public static final int ROOT_SIZE = 10;
    public static final String TOTAL_LABEL = "Total";
    public Object[] series;
    private Cluster root;
    private ArrayList<TreeListener> treelistener;

    /**
     * Uses mode 0, a NaN threshold so only plain UPGMA joins happen, stat 0 (replaced by 12) and
     * no concatenation.
     */
    public UPGMA(Scorable[] objects) {
        this(objects, 0, Double.NaN, 0, false);
    }

    public UPGMA(Scorable[] objects, int mode, double threshold, int stat, boolean concatenation) {
        this.threshold = threshold;
        treelistener = new ArrayList<TreeListener>();
        orientation = 0;
        this.mode = mode;
        this.stat = (stat != 0 ? stat : 12);
        this.concatenation = concatenation;
        int n = objects.length;
        if (n > 0) {
            // Only the lower triangle is filled, so row i holds scores against items 0..i-1; for
            // n=3, row 2 holds scores to 0 and 1, and row 0 has no entries.
            Score[][] distanceArray = new Score[n][n];
            for (int i = 0; i < n - 1; i++) {
                for (int j = i + 1; j < n; j++) {
                    distanceArray[j][i] = objects[j].getScore(this.mode, objects[i]);
                }
            }
            cluster = new Cluster[2*n-1];
            for (int i = 0; i < n; i++) {
                cluster[i] = new Cluster(i, distanceArray[i], objects[i]);
            }
            K = n;
            boolean joined = true;
            // Stops when findAndJoin finds no pair, meaning fewer than two alive clusters remain,
            // or when every slot is used; threshold merges do not raise K, so they leave room for
            // more iterations.
            while (joined && K < 2 * n - 1) {
                joined = findAndJoin();
            }
            // The root is the last cluster still alive (concatenation can kill the last one
            // created); size counts leaves plus every join.
            int r = K - 1;
            while (r > 0 && !cluster[r].isAlive()) {
                r--;
            }
            root = cluster[r];
            this.size = K;
            // Computed after the joins, so it only measures leaves that are still active.
            dimension = getDimension(this.mode);
        } else {
            // With no items, size stays 0 and root is null, so setFilter, setCount and draw do
            // nothing.
            cluster = new Cluster[0];
            this.dimension = new Rectangle2D.Float();
            root = null;
        }
    }

    public int getSize() {
        return size;
    }
    /**
     * The panel is created on the first call only; later calls return it and ignore their
     * container argument.
     */
    public JPanel getPanel(ResultTree container) {
        if (panel == null) {
            panel = new TreePanel(container, this);
        }
        return panel;
    }
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    public void setInformation(int information) {
        this.information = information;
    }
    public void setOutlier(boolean b) {
        this.outlier = b;
    }
    public void addTreeListener(TreeListener treeListener) {
        treelistener.add(treeListener);
    }
    /**
     * The first leaf whose bounds contain the point wins; leaves without bounds are skipped; if
     * nothing is hit, listeners still get an event with a null cluster.
     */
    public void selectItem(MouseEvent e) {
        TreeMouseEvent event = new TreeMouseEvent(this, e, null);
        for (Cluster c : toArray()) {
            if (c.isLeafNode() && c.bounds != null) {
                if (c.bounds.contains(e.getPoint())) { // mouse is within bounds of item
                    event = new TreeMouseEvent(this, e, c);
                    break;
                }
            }
        }
        for (TreeListener listener : treelistener) { // notify listeners
            listener.selectItem(event);
        }
    }

    /**
     * Acts only with a root, a non-NaN threshold and a range for which isNotMax() is true; root is
     * replaced by whatever filter returns, which may be null.
     */
    public void setFilter(Range range) {
        if (root != null && !Double.isNaN(threshold) && range.isNotMax()) {
            root = root.filter(range, mode);
            if (outlier && root != null) {
                ArrayList<Scorable> object = new ArrayList<Scorable>();
                for (Cluster c : toArray()) {
                    if (c.isLeafNode() && c.isRejected()) {
                        object.addAll(Arrays.asList(c.getItems()));
                    }
                }
                if (object.size() > 0) {
                    // Rejected items become one extra cluster with index -1, stored after the
                    // existing slots so toArray and draw include it.
                    rCluster = new Cluster(-1, object.toArray(new Scorable[0]));
                    cluster[K] = rCluster;
                    K++;
                }
            }
        }
    }
    /**
     * A single count array, at least one element long even for an empty series, is shared by root
     * and then rCluster.
     */
    public void setCount(Object[] series) {
        this.series = Arrays.copyOf(series, series.length);
        int[] count = new int[Math.max(1, this.series.length)];
        Arrays.fill(count, 0);
        if (root != null) {
            root.setCount(this.series, count, getSize());
        }
        if (rCluster != null) {
            rCluster.setCount(this.series, count, getSize());
        }
    }
    public Cluster getRoot() {
        return root;
    }
    /**
     * Width and height are separate maxima, so they can come from different items; with no
     * qualifying leaf the result is 0 by 0.
     */
    public final Rectangle2D.Float getDimension(int mode) {
        float width = 0;
        float height = 0;
        for (Cluster c : toArray()) {
            if (c != null && c.isActiveLeafNode() && !c.isRejected()) {
                Scorable o = c.getItem();
                if (o != null) {
                    Rectangle2D.Float rect = o.getBounds(mode);
                    width = Math.max(rect.width, width);
                    height = Math.max(rect.height, height);
                }
            }
        }
        return new Rectangle2D.Float(0, 0, width, height);
    }

    /**
     * root.sort() runs on every paint, before any layout is computed.
     */
    public void draw(Graphics g, int w, int h) {
        if (root != null) {
            root.sort();
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

            Font bFont = new Font("Tahoma", Font.BOLD, 11);
            Font font = new Font("Tahoma", Font.PLAIN, 11);
            Font sFont = new Font("Tahoma", Font.PLAIN, 8);
            int legWidth = 0;
            int legendRows = 1;
            boolean total = false;

            // A threshold of exactly 0 turns the legend off; a NaN threshold keeps it, because NaN
            // != 0 is true.
            int info = (threshold != 0 ? information : 0);
            boolean hasInfo = info != 0;

            g2d.setFont(bFont);
            if (hasInfo && series != null) {
                // A Total row is added only for two or more series; for example, 3 series give 4
                // legend rows.
                total = series.length > 1;
                legendRows = (total ? series.length + 1 : series.length);
                for (Object s : series) {
                    String key = getSeriesLabel(s);
                    if (key != null) {
                        int space = g2d.getFontMetrics().stringWidth(key);
                        // Legend width is 1.5 times the widest label, and at least 1.5 times the
                        // width of the Total label.
                        legWidth = (int) Math.max(legWidth, 1.5 * space);
                    }
                }
                legWidth = (int) Math.max(legWidth, 1.5 * g2d.getFontMetrics().stringWidth(TOTAL_LABEL));
            }

            int legendHeight = 0;
            Font tFont = new Font("Tahoma", Font.PLAIN, TEXT_SIZE + 1);
            g2d.setFont(font);
            int width = 0;
            int height = 0;
            int lMargin = LEFT_MARGIN;
            int rMargin = RIGHT_MARGIN;
            int tMargin = TOP_MARGIN;
            int bMargin = BOTTOM_MARGIN;
            switch (orientation) {
                // Rotating by -90 degrees about the bottom left swaps width and height, so the
                // legend moves into the right margin.
                case 1: // origin at bottom left
                    g2d.translate(0, h);
                    g2d.rotate(-Math.PI / 2d);
                    width = h;
                    height = w;
                    lMargin = LEFT_MARGIN;
                    tMargin = TOP_MARGIN;
                    bMargin = BOTTOM_MARGIN;
                    rMargin = RIGHT_MARGIN + legWidth;
                    if (hasInfo) {
                        int labelWidth = g2d.getFontMetrics().stringWidth(Cluster.getTemplate(info, getSize()));
                        int totalWidth = g2d.getFontMetrics().stringWidth(TOTAL_LABEL);
                        legendHeight = (int) Math.max(1.5 * labelWidth, 1.5 * totalWidth);
                    }
                    break;
                default: // origin at top left
                    width = w;
                    height = h;
                    lMargin += legWidth;
                    tMargin = TOP_MARGIN;
                    bMargin = BOTTOM_MARGIN;
                    rMargin = RIGHT_MARGIN;
                    if (hasInfo) {
                        // With TEXT_SIZE 10, the font size is 11, giving a row height of int(16.5)
                        // = 16.
                        legendHeight = (int) (tFont.getSize() * 1.5);
                    }
            }

            // height available for tree and items
            int hHeight = height - tMargin - ROOT_SIZE - bMargin - (legendRows * legendHeight);

            // bounds of dendrogram, excluding margin and legend
            Rectangle bounds = new Rectangle(lMargin, tMargin + ROOT_SIZE, width - lMargin - rMargin, (int) (hHeight * 0.25));

            // One extra column is reserved for rCluster, so with bounds.width 300 and a root card
            // of 5, six columns of 50 pixels each are used; yScaling is pixels per unit of root
            // height.
            int totalCard = (rCluster != null ? root.card + 1 : root.card);
            double xScaling_factor = bounds.width / (double) totalCard; // width of one item
            double yScaling_factor = bounds.height / root.getHeight();

            // bounds for items, excluding margin, tree and legend
            Rectangle boundsTop = new Rectangle(lMargin, bounds.y + bounds.height + SEPARATOR, (int) (xScaling_factor - 2), hHeight - (bounds.height + 2 * SEPARATOR));

            // bounds for legend
            Rectangle boundsBottom = new Rectangle(lMargin, boundsTop.y + boundsTop.height + SEPARATOR, (int) (xScaling_factor - 2), legendHeight);

            Point coord = new Point(0, tMargin); // top left corner of tree
            // The smaller ratio is used so the largest item fits both the width and the height of
            // one item cell.
            double zScaling_factor = Math.min(boundsTop.width / dimension.width, boundsTop.height / dimension.height);

            g.setColor(Color.white);
            g.drawRect(0, 0, w, h);
            g.setColor(Color.black);
            root.draw(g2d, bounds, boundsTop, boundsBottom, coord, xScaling_factor, yScaling_factor, zScaling_factor, orientation, info, sFont, mode);

            if (rCluster != null) {
                // The rejected cluster starts at column root.card, which is the extra column
                // counted in totalCard.
                coord = new Point(root.card, tMargin);
                rCluster.draw(g2d, bounds, boundsTop, boundsBottom, coord, xScaling_factor, yScaling_factor, zScaling_factor, orientation, info, sFont, mode);
            }

            if (hasInfo && series != null) {
                g2d.setFont(bFont);
                int tFontSize = g.getFont().getSize();
                Object key;
                double rotation = 0;
                for (int s = 0; s < legendRows; s++) {
                    // Rows past the last series show the Total label.
                    key = (s < series.length ? series[s] : TOTAL_LABEL);
                    switch (orientation) {
                        case 1:
                            Cluster.print(g2d, getSeriesLabel(key), bounds.x + bounds.width + 2, boundsBottom.y + s * boundsBottom.height + boundsBottom.height / 2 + tFontSize / 2, rotation);
                            break;
                        default:
                            Cluster.print(g2d, getSeriesLabel(key), lMargin - legWidth + 2, boundsBottom.y + s * boundsBottom.height + boundsBottom.height / 2 + tFontSize / 2, 0);
                            break;
                    }
                }
                if (total) {
                    g2d.setColor(Color.gray);
                    // A gray line is drawn above the Total row.
                    int y = boundsBottom.y + (legendRows - 1) * boundsBottom.height;
                    switch (orientation) {
                        case 1:
                            g2d.drawLine(lMargin, y, bounds.x + bounds.width, y);
                            break;
                        default:
                            g2d.drawLine(lMargin - legWidth + 2, y, bounds.x + bounds.width, y);
                            break;
                    }
                }
            }
        }
    }
    /**
     * Both null and the string "null" give an empty label.
     */
    public String getSeriesLabel(Object o) {
        return (o == null || "null".equals(o) ? "" : Property.toString(o));
    }

    /**
     * The argument order does not matter: getScore(2, 5) and getScore(5, 2) both read
     * cluster[5].dmat[2].
     */
    public Score getScore(int i, int j) {
        return cluster[Math.max(i, j)].dmat[Math.min(i, j)];
    }
    public double d(int i, int j) {
        return getScore(i, j).value;
    }
    /**
     * Scans every alive pair and keeps the first strict minimum, so ties go to the earliest pair
     * and NaN distances are never chosen; returns false when no pair exists.
     */
    private boolean findAndJoin() {
        int c1 = -1;
        int c2 = -1;
        double distanceMin = Double.POSITIVE_INFINITY;
        for (int i = 0; i < K; i++) {
            if (cluster[i].isAlive()) {
                for (int j = 0; j < i; j++) {
                    if (cluster[j].isAlive()) {
                        double distance = d(i, j);
                        if (distance < distanceMin) {
                            distanceMin = distance;
                            c1 = i;
                            c2 = j;
                        }
                    }
                }
            }
        }
        return join(c1, c2);
    }
    private boolean join(int c1, int c2) {
        if (c1 < 0 || c2 < 0) {
            return false;
        }
        // Below the threshold, c1 absorbs c2's items with no new node and K unchanged; with
        // concatenation, every other alive cluster within the threshold of c1 is absorbed too.
        if (!Double.isNaN(threshold) && d(c1, c2) < threshold) { // merge c2 within c1
            ArrayList<Scorable> object = new ArrayList<Scorable>();
            object.addAll(Arrays.asList(cluster[c2].getItems(getScore(c1, c2))));
            cluster[c2].kill();
            cluster[c2].setActive(false);
            if (concatenation) { // join cluster with distance less than the threshold
                for (int i = 0; i < K; i++) {
                    if (cluster[i].isAlive() && i != c1 && i != c2 && d(c1, i) < threshold) {
                        object.addAll(Arrays.asList(cluster[i].getItems(getScore(c1, i))));
                        cluster[i].kill();
                        cluster[i].setActive(false);
                    }
                }
            }
            cluster[c1].addItems(stat, object.toArray(new Scorable[0]));
            Scorable item = cluster[c1].getItem();
            // c1's items changed, so its scores are recomputed from its new representative item
            // against every alive cluster, each in the row of the pair's higher index.
            cluster[c1].dmat = new Score[K];
            // For i below c1 the score lands in c1's new row; for higher i it overwrites that
            // entry in cluster[i]'s own row.
            for (int i = 0; i < K; i++) { // calculate distances matrix for other clusters
                if (cluster[i].isAlive() && i != c1) {
                    cluster[Math.max(i, c1)].dmat[Math.min(i, c1)] = item.getScore(mode, cluster[i].getItem());
                }
            }
        } else { // normal UPGMA
            Score[] distance = new Score[K];
            for (int i = 0; i < K; i++) { // calculate distances for new cluster
                if (cluster[i].isAlive() && i != c1 && i != c2) {
                    // Card-weighted average; for example, card 2 at distance 4 and card 1 at
                    // distance 1 give (8 + 1) / 3 = 3.
                    distance[i] = new Score((cluster[c1].card * d(c1, i) + cluster[c2].card * d(c2, i)) / (cluster[c1].card + cluster[c2].card));
                }
            }
            // The pair's score is applied to c2 before both clusters become children of the new
            // node.
            cluster[c2].setOrientation(getScore(c1, c2));
            // The new node sits at half the pair distance (distance 6 gives height 3); because its
            // index is K, its row covers every lower index.
            cluster[K] = new Cluster(K, cluster[c1], cluster[c2], d(c1, c2) / 2, distance);
            cluster[c1].kill();
            cluster[c2].kill();
            K++;
        }
        return true;
    }
    /**
     * Includes clusters that are no longer alive, and rCluster once setFilter has appended it.
     */
    public Cluster[] toArray() { // return clusters created so far
        return Arrays.copyOf(cluster, K);
    }
}
