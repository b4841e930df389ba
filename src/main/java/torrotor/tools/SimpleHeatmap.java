/*
 * Produces colour lookup tables of any requested length by painting linear gradients between seven
 * evenly spaced colour stops into a one-pixel-high image and reading back each pixel. Both
 * getHeatmap overloads share the stop positions and differ only in the first colour.
 */
package torrotor.tools;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Color3f;

public class SimpleHeatmap {

    public static Color3f[] getHeatmap(int length) {
        Color3f[] heatmap = new Color3f[length];
        // Stops sit at 0, 1/6, … 1 of the table, running from dark blue through blue, cyan, green,
        // light yellow and red to dark red; only each point's x is read, so the 10 is unused.
        Point2D pointsBite[] = {new Point2D.Double(0, 10), new Point2D.Double(0.1666, 10),
            new Point2D.Double(0.3333, 10), new Point2D.Double(0.5, 10), new Point2D.Double(0.6666, 10), new Point2D.Double(0.8333, 10),
            new Point2D.Double(1, 10)};
        Color colorsBite[] = {new Color(0f, 0f, 0.35f), new Color(0f, 0f, 1f), new Color(0.2f, 1f, 1f),
            new Color(0f, 1f, 0f), new Color(1f, 1f, 0.4f), new Color(1f, 0f, 0f), new Color(0.35f, 0f, 0f)};
        calculatePseudoLUT(heatmap, pointsBite, colorsBite);
        return heatmap;
    }

    public static Color3f[] getHeatmap(int length, Color3f baseColor) {
        Color3f[] heatmap = new Color3f[length];
        Point2D pointsBite[] = {new Point2D.Double(0, 10), new Point2D.Double(0.1666, 10),
            new Point2D.Double(0.3333, 10), new Point2D.Double(0.5, 10), new Point2D.Double(0.6666, 10), new Point2D.Double(0.8333, 10),
            new Point2D.Double(1, 10)};

        // baseColor replaces the first stop; its components must lie in 0–1, or the Color
        // constructor throws.
        Color colorsBite[] = {new Color(baseColor.x, baseColor.y, baseColor.z), new Color(0f, 0f, 1f), new Color(0.2f, 1f, 1f),
            new Color(0f, 1f, 0f), new Color(1f, 1f, 0.4f), new Color(1f, 0f, 0f), new Color(0.35f, 0f, 0f)};
        calculatePseudoLUT(heatmap, pointsBite, colorsBite);
        return heatmap;
    }

    /**
     * Stop fractions are scaled by lut.length; with 256 entries the stops land at 0, about 42.7,
     * 85.3, 128, 170.7, 213.3 and 256. Each segment's rectangle starts at its first stop and may
     * run past the next one, but the next iteration paints over the excess, and the last segment
     * runs to the end.
     */
    private static boolean calculatePseudoLUT(Color3f[] lut, Point2D[] points, Color[] colors) {
        if (points == null || colors == null) {
            return false;
        }
        if (lut == null) {
            lut = new Color3f[256];
        }
        //create a lut
        BufferedImage b = new BufferedImage(lut.length, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D bg2 = b.createGraphics();
        bg2.setPaint(colors[0]);
        bg2.fillRect(0, 0, lut.length, 1);

        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = new Point2D.Double(0, 0);
        for (int i = 0; i < colors.length - 1; i++) {
            if (points[i] == null || colors[i] == null) {
                return false;
            }
            p1.setLocation(points[i].getX() * lut.length, 0);
            p2.setLocation(points[i + 1].getX() * lut.length, 0);

            GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i + 1]);
            int width = (int) (p2.getX());
            if (i == colors.length - 2) {
                width = lut.length - (int) (p1.getX());
            }
            bg2.setPaint(gp);
            bg2.fill(new Rectangle((int) (p1.getX()), 0, width, 1));
        }
        //write to LUT
        for (int i = 0; i < lut.length; i++) {
            // Color(int) ignores the alpha byte, and Color3f takes its RGB scaled to the 0–1
            // range.
            Color rgb = new Color(b.getRGB(i, 0));
            lut[i] = new Color3f(rgb);
        }
        bg2.dispose();
        return true;
    }
}
