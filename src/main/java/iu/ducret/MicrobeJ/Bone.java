package iu.ducret.MicrobeJ;

import ij.process.ByteProcessor;

import java.awt.Polygon;

/**
 * Neighbourhood of a pixel in a one-pixel-wide line image (skeleton, separators): its 8 neighbours
 * that hold a given value. Neighbours outside the image count as 0.
 */
public class Bone {

    public static int countPixelAround(ByteProcessor ip, int x, int y, int value) {
        return getPolygonAround(ip, x, y, value).npoints;
    }

    /**
     * The 8-neighbours of (x, y) equal to value, as the points of a Polygon.
     */
    public static Polygon getPolygonAround(ByteProcessor ip, int x, int y, int value) {
        Polygon p = new Polygon();
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                if ((i != 0 || j != 0) && ip.getPixel(x + i, y + j) == value) {
                    p.addPoint(x + i, y + j);
                }
            }
        }
        return p;
    }
}
