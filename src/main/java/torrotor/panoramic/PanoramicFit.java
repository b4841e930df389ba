/*
 * Fits curves to bright pixels of a 16-bit grey image and edits the resulting point lists. The
 * image is a row-major short[] of width xs, so pixel (x, y) is image[xs * y + x]. The curve
 * fitters collect pixels that pass a threshold, fit a polynomial y(x) in coordinates normalised to
 * [0, 1) by least squares with Jama, and evaluate it once per column into a list sorted by x. The
 * other static helpers work on such lists around the lowest-y point that getIndexMinY picks: they
 * split, thin, smooth and prune the points, and clip or extend control points against a rectangle
 * using line intersection and straight-line extrapolation. The class keeps no state apart from two
 * static debug flags, and several helpers sort or rewrite the list they are given in place.
 */
package torrotor.panoramic;

import Jama.Matrix;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import ralradex.tools.RxDebug;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.KMeans;

public class PanoramicFit {

    /**
     * When set, the fitters paint marker values (1000, 2000, 2500, 4095) into the image array they
     * scan, and many helpers write extra lines to the log or to standard output.
     */
    private static boolean Debug = false;
    /**
     * Independent of Debug: it opens a Swing window showing the scanned image scaled to 8 bits
     * after each fit, so with Debug off the window shows the image without markers.
     */
    private static boolean DebugImage = false;

    /**
     * Runs only the cutControlPoints and extendControlPoints checks; their results go to the debug
     * log and nothing is asserted.
     */
    public static void main(String[] args) {
        testCutControlPoints();
    }
    
    /**
     * Two four-point clusters near (1,1) and (45,45) go through sparseOut with distance 32.
     * getIndexMinY returns 1 here, because (1,1) and (2,1) share the lowest y, so sparseOut's
     * guard passes and its right-hand loop runs; the returned list is only kept in the local
     * variable.
     */
    public static void test(){
        LinkedList<Point> points = new LinkedList<Point>();
        points.add(new Point(1,1));
        points.add(new Point(1,2));
        points.add(new Point(2,1));
        points.add(new Point(2,2));
        
        points.add(new Point(40,40));
        points.add(new Point(40,50));
        points.add(new Point(50,40));
        points.add(new Point(50,50));
        
        points = PanoramicFit.sparseOut(points, 32);
    }
    /**
     * Each case logs the clipped list so it can be compared by eye; the cases cover a horizontal
     * segment, a vertical segment, two diagonals, a straight run of six points and an extension
     * against a 401 by 401 box.
     */
    public static void testCutControlPoints(){
        LinkedList<Point> points = new LinkedList<Point>();
        LinkedList<Point> pointsCut;
        
        RxLogWriter.LOG.debug("testCutControlPoints - 1");
        points.clear();
        points.add(new Point(-3, 2));
        points.add(new Point(13, 2));
        // Trace: neither endpoint lies inside 0..10, the left endpoint is beyond x = 0 and the
        // right endpoint beyond x = 10, so the line y = 2 is cut at both edges and the result is
        // (0,2), (10,2).
        pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
        // Same segment against a 5 by 5 box: the right cut moves to x = 5, giving (0,2), (5,2).
        pointsCut = cutControlPoints(points, new Rectangle(0, 0, 5, 5));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
        
        RxLogWriter.LOG.debug("testCutControlPoints - 2");
        points.clear();
        points.add(new Point(5, -1));
        points.add(new Point(5, 12));
        // Vertical segment: y = -1 is above the top edge and y = 12 below the bottom, so the cuts
        // are (5,0) and (5,10) and neither endpoint is kept.
        pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
        
        RxLogWriter.LOG.debug("testCutControlPoints - 3");
        points.clear();
        points.add(new Point(2, -1));
        points.add(new Point(11, 4));
        pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
                
        RxLogWriter.LOG.debug("testCutControlPoints - 4");
        points.clear();
        points.add(new Point(1, 5));
        points.add(new Point(7, 12));
        pointsCut = cutControlPoints(points, new Rectangle(0, 0, 10, 10));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
                
        RxLogWriter.LOG.debug("testCutControlPoints - 5");
        points.clear();
        Point p1 = new Point(2, 2);
        Point p2 = new Point(4, 4);
        // All four points lie on the line through (2,2) and (4,4): extrapolateX finds slope 1 and
        // intercept 0 there, so each x equals its y, giving (6,6) up to (12,12).
        Point p3 = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, 6.0), 6);
        Point p4 = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, 8.0), 8);
        Point p5 = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, 10.0), 10);
        Point p6 = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, 12.0), 12);
        
        points.add(p1);
        points.add(p2);
        points.add(p3);
        points.add(p4);
        points.add(p5);
        points.add(p6);
        pointsCut = cutControlPoints(points, new Rectangle(0, 0, 4, 4));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
        
        Point pe4 = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, 6.0), 6);
        RxLogWriter.LOG.debug(pe4.toString() + "\n");
                        
        // extrapolateY on the same line at x = 8 returns 8, so pe5 is (8,8).
        Point pe5 = new Point(p4.x, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, p4.x));
        RxLogWriter.LOG.debug(pe5.toString() + "\n");

        pointsCut = cutControlPoints(points, new Rectangle(0, 0, 6, 6));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
        
        RxLogWriter.LOG.debug("testCutControlPoints - 7");
        points.clear();
        points.add(new Point(48, 210));
        points.add(new Point(95, 104));
        points.add(new Point(189, 68));
        points.add(new Point(274, 107));
        points.add(new Point(320, 211));
        points.add(new Point(358, 339));
        RxLogWriter.LOG.debug(points.toString() + "\n");
        // Trace: the first segment has slope 106 / -47, so its bottom crossing at y = 400 lands
        // near x = -36 and is dropped, while its crossing at x = 1 is about (1,316). The last
        // segment has slope about 3.37, so its bottom crossing is about (376,400) and its crossing
        // at x = 400 falls near y = 480, outside the box. Both kept points are appended and the
        // list is sorted by x.
        pointsCut = extendControlPoints(points, new Rectangle(0, 0, 401, 401));
        RxLogWriter.LOG.debug(pointsCut.toString() + "\n");
    }
    

    /**
     * Both bounds are strict, so a pixel equal to threshold[0] or threshold[1] is skipped;
     * threshold needs at least two entries. The row-major scan yields the points ordered by y and
     * then by x.
     */
    public static LinkedList<Point> getOccurences(short[] image, int xs, int ys, int[] threshold){
        LinkedList<Point> points = new LinkedList<Point>();
        for (int y = 0; y < ys; y++) {
            for (int x = 0; x < xs; x++) {
                if (image[xs * y + x] > threshold[0]
                        && image[xs * y + x] < threshold[1]) {
                    points.add(new Point(x, y));
                }
            }
        }
        return points;
    }

    /**
     * Uses the same strict test as generateCurve, so its count equals the number of pixels that
     * generateCurve considers for sampling.
     */
    public static int calcOccurences(short[] image, int xs, int ys, int threshold){
        int nOccurences = 0;
        for (int y = 0; y < ys; y++) {
            for (int x = 0; x < xs; x++) {
                if (image[xs * y + x] > threshold) {
                    nOccurences++;
                }
            }
        }
        return nOccurences;
    }


    /**
     * Samples pixels brighter than threshold, solves for the polynomial coefficients and returns
     * one point per column whose fitted y falls inside the image. Needs image to hold at least xs
     * * ys values; returns an empty list when no pixel passes the threshold.
     */
    public static LinkedList<Point> generateCurve(short[] image, int xs, int ys, int threshold, int degree) {
        RxLogWriter.LOG.debug("PanoramicFit::generateCurve t=" + threshold);
        // At most 3000 rows go into the fit, and never more than the pixel count, so small images
        // do not allocate extra rows.
        int numberOfSamples = 3000;
        if (numberOfSamples > xs * ys) {
            numberOfSamples = xs * ys;
        }

        // Each row holds 1, x, x squared and so on, with degree entries, so degree counts
        // coefficients: degree 3 fits a quadratic.
        Matrix m = new Matrix(numberOfSamples, degree);
        Matrix b = new Matrix(numberOfSamples, 1);
        Random r = new Random();
        int x, y, deg;
        double xNorm, yNorm, coeff, foo;
        int nOccurences = 0;
        ArrayList<Point> debug = new ArrayList<Point>();

        Point boxLeftCorner = new Point(xs, ys);
        Point boxRightCorner = new Point(0, 0);

        RxLogWriter.LOG.debug("Scanning for samples");
        for (y = 0; y < ys; y++) {
            for (x = 0; x < xs; x++) {
                if (image[xs * y + x] > threshold) {
                    // Dividing by xs and ys keeps x and y in [0, 1), so high powers of x stay
                    // small when the matrix is built and inverted.
                    xNorm = (double) x / xs;
                    yNorm = (double) y / ys;

                    // The first numberOfSamples hits fill rows in scan order; while fewer hits
                    // than rows exist, the remaining rows stay zero and add nothing to the
                    // products used in the fit.
                    if (nOccurences < numberOfSamples) {
                        coeff = 1;
                        for (deg = 0; deg < degree; deg++) {
                            m.set(nOccurences, deg, coeff);
                            coeff *= xNorm;
                        }
                        b.set(nOccurences, 0, yNorm);
                        debug.add(new Point(x, y));
                    }
                    else {
                        // reservoir sampling: once full, replace a random sample row
                        int index = r.nextInt(nOccurences + 1);
                        // Hit number k, counted from zero, replaces a random row with probability
                        // numberOfSamples / (k + 1); with 3000 rows the 6000th hit has a chance of
                        // 3000/6000, or one half, of entering.
                        if (index < numberOfSamples) {
                            coeff = 1;
                            for (deg = 0; deg < degree; deg++) {
                                m.set(index, deg, coeff);
                                coeff *= xNorm;
                            }
                            b.set(index, 0, yNorm);
                            debug.set(index, new Point(x, y));
                        }
                    }
                    nOccurences++;
                }
            }
        }
        RxLogWriter.LOG.debug("Scanning for samples - done");
        if (Debug) {
            RxLogWriter.LOG.debug("Occurencies: " + nOccurences);
            RxLogWriter.LOG.debug("CurveFit BOX: (" + boxLeftCorner.x + "," + boxLeftCorner.y + ")-(" + boxRightCorner.x + "," + boxRightCorner.y + ")");
        }
        // Returning before the solve avoids inverting an all-zero matrix when the threshold
        // matches nothing.
        if (nOccurences == 0) {
            RxLogWriter.LOG.debug("-------> PanoramicFit::generateCurve - WRONG THRESHOLD, NO POINTS FOUND!!! <--------");
            return new LinkedList<Point>();
        }

        RxLogWriter.LOG.debug("Solving equation");
        // Least squares through the normal equations: coeffs = inverse(Mt M) Mt b. Mt M can be
        // inverted only if the samples cover at least degree distinct x values.
        Matrix mt = m.transpose();
        Matrix mtm = mt.times(m);
        Matrix mtminvmt = mtm.inverse().times(mt);
        Matrix coeffs = mtminvmt.times(b);
        RxLogWriter.LOG.debug("Solving equation - done");

        LinkedList<Point> curve = new LinkedList<Point>();
        int xStep = 1;

        for (int i = 0; i < debug.size(); i++) {
            Point p = debug.get(i);
            if (Debug) {
                image[xs * p.y + p.x] = 2000;
            }
        }
        if (Debug) {
            RxLogWriter.LOG.debug("Curve Fit Begin:\n");
        }

        // Example: with coefficients 0.8, -1.2 and 1.2, xs = 100 and ys = 200, column 50 has xNorm
        // 0.5, so yd = 0.8 - 0.6 + 0.3 = 0.5, and y = 100.
        for (int xi = 0; xi < xs; xi += xStep) {
            double yd = 0;
            foo = 1;
            xNorm = (double) xi / xs;
            for (deg = 0; deg < degree; deg++) {
                yd += foo * coeffs.get(deg, 0);
                foo *= xNorm;
            }
            // The cast truncates toward zero, and only rows 0 to ys - 1 are kept, so columns where
            // the curve leaves the image produce no point.
            y = (int) (yd * ys);
            if (Debug && y >= 0 && y < ys) {
                image[xs * y + xi] = (short) 1000;
            }
            if (Debug) {
                RxLogWriter.LOG.debug("(" + xi + "," + y + ") ");
            }
            if (y >= 0 && y < ys) {
                curve.add(new Point(xi, y));
                if (Debug) {
                    image[xs * y + xi] = 4095;
                }
            }
            if (xi + xStep > xs && xi + xStep < xi + 2 * xStep) {
                xi = xs - xStep - 1;
            }
        }
        // Only for display; the window is disposed when closed and does not block the return.
        if (DebugImage) {
            RxLogWriter.LOG.debug("Curve Fit End:\n");
            BufferedImage img = ImageTools.createGrayscaleImage16(xs, ys, image);
            img = ImageTools.scale16to8(img);

            JFrame frame = new JFrame();
            frame.getContentPane().setLayout(new FlowLayout());
            frame.getContentPane().add(new JLabel("PanoramicCurve Fit debug"));
            frame.getContentPane().add(new JLabel(new ImageIcon(img)));
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(img.getWidth() + 10, img.getHeight() + 50);
            frame.setLocation(200, 200);
            frame.setBackground(Color.WHITE);
            frame.setVisible(true);
        }

        // The curve is returned sorted by x, which callers that split it at its lowest point rely
        // on.
        sortByX(curve);
        RxLogWriter.LOG.debug("generateCurve - end");
        return curve;
    }

    /**
     * Same least-squares fit as generateCurve, but on a filtered copy of the image, using a band
     * of values between threshold[0] and threshold[1], up to 8192 rows and a bounded degree.
     */
    public static LinkedList<Point> generateCurve2(short[] image, int xs, int ys, int[] threshold, int aDegree) {
        RxLogWriter.LOG.debug("PanoramicFit::generateCurve2 t=" + threshold);

        // From here on, image refers to the array returned by ImageTools.maxFiltering, so the scan
        // and any Debug markers use that array.
        image = ImageTools.maxFiltering(image, 10, xs, ys);
        
        int numberOfSamples = 8192;
        int degree = 5;
        
        // Five coefficients (a quartic) unless aDegree is 2, 3 or 4; any other value, including 1
        // and 5, falls back to 5.
        if(aDegree > 1 && aDegree < 5)
            degree = aDegree;
        RxLogWriter.LOG.debug("generateCurve degree "+degree);
        
        if (numberOfSamples > xs * ys) {
            numberOfSamples = xs * ys;
        }

        Matrix m = new Matrix(numberOfSamples, degree);
        Matrix b = new Matrix(numberOfSamples, 1);
        Random r = new Random();
        int x, y, deg;
        double xNorm, yNorm, coeff, foo;
        int nOccurences = 0;
        ArrayList<Point> debug = new ArrayList<Point>();

        Point boxLeftCorner = new Point(xs, ys);
        Point boxRightCorner = new Point(0, 0);

        RxLogWriter.LOG.debug("Scanning for samples");

        short[] samplesArray = new short[xs*ys];
        // Hits come from getOccurences, which uses strict bounds on both sides, and are sorted by
        // x, so the first numberOfSamples rows are the leftmost hits.
        LinkedList<Point> data = getOccurences(image, xs, ys, threshold);
        PanoramicFit.sortByX(data);
        
        for (Point p : data) {
            x = p.x;
            y = p.y;
            xNorm = (double) x / xs;
            yNorm = (double) y / ys;

            // Replacement follows the same reservoir rule as generateCurve, but only the first
            // numberOfSamples hits are recorded in debug; replaced rows do not update it.
            if (nOccurences < numberOfSamples) {
                coeff = 1;
                for (deg = 0; deg < degree; deg++) {
                    m.set(nOccurences, deg, coeff);
                    coeff *= xNorm;
                }
                b.set(nOccurences, 0, yNorm);
                debug.add(new Point(x, y));
            } else {
                int index = r.nextInt(nOccurences + 1);
                if (index < numberOfSamples) {
                    coeff = 1;
                    for (deg = 0; deg < degree; deg++) {
                        m.set(index, deg, coeff);
                        coeff *= xNorm;
                    }
                    b.set(index, 0, yNorm);
                }
            }
            nOccurences++;

            // Bounding box of every matched pixel; it is only written to the Debug log.
            if (x < boxLeftCorner.x) {
                boxLeftCorner.x = x;
            }
            if (y < boxLeftCorner.y) {
                boxLeftCorner.y = y;
            }
            if (x > boxRightCorner.x) {
                boxRightCorner.x = x;
            }
            if (y > boxRightCorner.y) {
                boxRightCorner.y = y;
            }

        }

        if (Debug) {
            RxLogWriter.LOG.debug("Occurencies: " + nOccurences);
            RxLogWriter.LOG.debug("CurveFit BOX: (" + boxLeftCorner.x + "," + boxLeftCorner.y + ")-(" + boxRightCorner.x + "," + boxRightCorner.y + ")");
        }
        if (nOccurences == 0) {
            RxLogWriter.LOG.debug("-------> PanoramicFit::generateCurve - WRONG THRESHOLD, NO POINTS FOUND!!! <--------");
            return new LinkedList<Point>();
        }

        // Column 1 holds the normalised x (degree is at least 2). Zero rows left by a short scan
        // are included, so xMin becomes 0 whenever there are fewer hits than rows.
        double xMin = 1.0;
        double xMax = 0.0;
        for(int i=0;i<numberOfSamples;i++){
            if(m.get(i, 1) < xMin)
                xMin = m.get(i,1);
            if(m.get(i,1) > xMax)
                xMax = m.get(i,1);
        }
        
        // With nAnchors at 0 this loop writes nothing. A positive value overwrites the first 2 *
        // nAnchors sample rows with rows at xMin and xMax whose target y is 1.
        int nAnchors = 0;
        //add anchor points
        for(int i=0;i<nAnchors;i++){
            coeff = 1;
            for (deg = 0; deg < degree; deg++) {
                m.set(i, deg, coeff);
                coeff *= xMin;
            }
            b.set(i, 0, 1);

            coeff = 1;
            for (deg = 0; deg < degree; deg++) {
                m.set(nAnchors+i, deg, coeff);
                coeff *= xMax;
            }
            b.set(nAnchors+i, 0, 1);            
        }
        
        
        // Same normal-equation solve as generateCurve.
        RxLogWriter.LOG.debug("Solving equation");
        Matrix mt = m.transpose();
        Matrix mtm = mt.times(m);
        Matrix mtminvmt = mtm.inverse().times(mt);
        Matrix coeffs = mtminvmt.times(b);
        RxLogWriter.LOG.debug("Solving equation - done");

        LinkedList<Point> curve = new LinkedList<Point>();
        int xStep = 1;

        for (int i = 0; i < debug.size(); i++) {
            Point p = debug.get(i);
            if (Debug) {
                image[xs * p.y + p.x] = 4095;
            }
        }
        if (Debug) {
            RxLogWriter.LOG.debug("Curve Fit Begin:\n");
        }

        // Evaluated like generateCurve, one column at a time, truncating yd * ys and keeping only
        // rows inside the image.
        for (int xi = 0; xi < xs; xi += xStep) {
            double yd = 0;
            foo = 1;
            xNorm = (double) xi / xs;
            for (deg = 0; deg < degree; deg++) {
                yd += foo * coeffs.get(deg, 0);
                foo *= xNorm;
            }
            y = (int) (yd * ys);
            if (y >= 0 && y < ys) {
                if (Debug) {
                    image[xs * y + xi] = 2500;
                }
                curve.add(new Point(xi, y));
            }
        }
        
        if (DebugImage) {
            RxLogWriter.LOG.debug("Curve Fit End:\n");
            BufferedImage img = ImageTools.createGrayscaleImage16(xs, ys, image);
            img = ImageTools.scale16to8(img);

            JFrame frame = new JFrame();
            frame.getContentPane().setLayout(new FlowLayout());
            frame.getContentPane().add(new JLabel("PanoramicCurve Fit debug"));
            frame.getContentPane().add(new JLabel(new ImageIcon(img)));
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(img.getWidth() + 10, img.getHeight() + 50);
            frame.setLocation(200, 200);
            frame.setBackground(Color.WHITE);
            frame.setVisible(true);
        }

        sortByX(curve);

        RxLogWriter.LOG.debug("generateCurve - end");
        return curve;
    }    
    

    /**
     * Cuts the list to the part that runs rising, then falling, then rising again in y. Example y
     * values 5,7,6,3,2,4,8,6: leftIndex is 1, midIndex is 4 and rightIndex is 6, so the result
     * holds the points with y 7,6,3,2,4.
     */
    public static LinkedList<Point> cutBoundaries(LinkedList<Point> points) {
        RxLogWriter.LOG.debug("cutBoundaries");
        LinkedList<Point> curve = new LinkedList<Point>();
        if (points.isEmpty()) {
            return curve;
        }
        Point maxLeft = new Point(0, 0);
        Point maxRight = new Point(0, 0);
        int leftIndex = 0;
        int rightIndex = 0;
        int midIndex = 0;
        int maxCount = 0;
        int width = 0;

        // The first pass starts by comparing the first point with itself, so index 0 always
        // passes; it stops at the first drop in y, leaving leftIndex on the last point before it.
        Point pp = (Point) points.getFirst().clone();
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (p.y < pp.y) {
                break;
            }
            pp = (Point) p.clone();
            leftIndex = i;
        }
        // The second pass moves on while y does not increase, so midIndex ends on the last point
        // of the falling run.
        midIndex = leftIndex;
        for (int i = leftIndex; i < points.size(); i++) {
            Point p = points.get(i);
            if (p.y > pp.y) {
                break;
            }
            pp = (Point) p.clone();
            midIndex = i;
        }
        // The third pass moves on while y does not decrease, so rightIndex ends on the last point
        // of the final rising run.
        rightIndex = midIndex;
        for (int i = midIndex; i < points.size(); i++) {
            Point p = points.get(i);
            if (p.y < pp.y) {
                break;
            }
            pp = (Point) p.clone();
            rightIndex = i;
        }

        maxLeft = points.get(leftIndex);
        maxRight = points.get(rightIndex);
        Point midPoint = points.get(midIndex);

        curve.addAll(points.subList(leftIndex, rightIndex));
        RxLogWriter.LOG.debug("\n leftIndex=" + leftIndex + "  midIndex=" + midIndex + " rightIndex=" + rightIndex);
        int indexMinY = getIndexMinY(curve) + leftIndex;

        // When no rising run follows the minimum, the caller's own list object is returned
        // unchanged, not a copy.
        if (leftIndex == rightIndex) {
            RxLogWriter.LOG.debug("Can't find boundaries!");
            return points;
        }

        // The result holds clones of the points from leftIndex up to, but not including,
        // rightIndex, so the last point of the final rise is dropped.
        curve.clear();
        for (Point p : points.subList(leftIndex, rightIndex)) {
            curve.add((Point) p.clone());
        }

        if (Debug) {
            RxLogWriter.LOG.debug("\nCutBoundaries: Curve :");
            RxDebug.print(curve);
            RxLogWriter.LOG.debug("\n");
        }
        return curve;
    }

    /**
     * Only prints calcAngle from the lowest point to every point on each side of it to standard
     * output; the list is returned unchanged.
     */
    public static LinkedList<Point> cutBoundaries2(LinkedList<Point> curve) {
        RxLogWriter.LOG.debug("cutBoundaries");

        int minIndex = getIndexMinY(curve);
        if (curve.isEmpty() || minIndex < 0 || minIndex > curve.size()) {
            return curve;
        }
        Point[] array = toArray(curve);

        int index = minIndex;
        double a;
        RxLogWriter.LOG.debug(" cutBoundaries2  left");
        for (index = minIndex; index > 0; index--) {
            a = calcAngle(array[minIndex], array[index]);
            System.out.format(" %.2f,  ", a);
        }
        RxLogWriter.LOG.debug(" cutBoundaries2  right");
        for (index = minIndex; index < array.length; index++) {
            a = calcAngle(array[minIndex], array[index]);
            System.out.format(" %.2f,  ", a);
        }
        return curve;
    }

    /**
     * Each point becomes a record with attributes x then y, and KMeans groups them into K clusters
     * with KEEP_ENDPOINTS; one point is returned for each returned record that is non-null and has
     * attributes.
     */
    public static LinkedList<Point> getClusters(LinkedList<Point> points, int K) {
        RxLogWriter.LOG.debug("PanoramicFit::getClusters(points:" + points.size() + " clusters:" + K + ")");
        ArrayList<KMeans.Record> dataset = new ArrayList<KMeans.Record>();
        LinkedList<Point> centers = new LinkedList<Point>();
        ArrayList<Double> attributes;
        for (Point p : points) {
            attributes = new ArrayList<Double>();
            attributes.add((double) p.x);
            attributes.add((double) p.y);
            dataset.add(new KMeans.Record(attributes));
        }

        KMeans.Options ops = KMeans.Options.KEEP_ENDPOINTS;
        ArrayList<KMeans.Record> clusters = (new KMeans()).doClustering(dataset, K, ops);
        if (!clusters.isEmpty()) {
            for (KMeans.Record r : clusters) {
                if (r != null && !r.getAttributes().isEmpty()) {
                    // intValue truncates toward zero, so a centre at (12.9, 40.2) becomes (12,
                    // 40).
                    centers.add(new Point(r.getAttributes().get(0).intValue(), r.getAttributes().get(1).intValue()));
                }
            }
        }
        return centers;
    }

    /**
     * Every pixel strictly above threshold, in row-major order, so the list is ordered by y and
     * then by x; the two corner points are never used.
     */
    public static LinkedList<Point> generatePoints(short[] image, int xs, int ys, int threshold) {
        RxLogWriter.LOG.debug("PanoramicFit::generatePoints t=" + threshold);
        LinkedList<Point> points = new LinkedList<Point>();
        Point boxLeftCorner = new Point(xs, ys);
        Point boxRightCorner = new Point(0, 0);

        for (int y = 0; y < ys; y++) {
            for (int x = 0; x < xs; x++) {
                if (image[xs * y + x] > threshold) {
                    points.add(new Point(x, y));
                }
            }
        }

        return points;
    }
    
    
    /**
     * Both lists must be non-empty, because getFirst and getLast throw on an empty LinkedList.
     * curveEst is trimmed in place where it runs past the ends of curveStd, and the merged result
     * is the left part of curveStd, then all of curveEst, then the right part of curveStd.
     */
    public static LinkedList<Point> mergeCurvePoints(LinkedList<Point> curveEst, LinkedList<Point> curveStd) {
        Point leftPointStd = new Point(curveStd.getFirst());
        Point rightPointStd = new Point(curveStd.getLast());
        Point leftPointEst = new Point(curveEst.getFirst());
        Point rightPointEst = new Point(curveEst.getLast());

        if (Debug) {
            RxLogWriter.LOG.debug("\n");
            RxLogWriter.LOG.debug("leftPointStd:  (" + leftPointStd.x + "," + leftPointStd.y + ")");
            RxLogWriter.LOG.debug("rightPointStd:  (" + rightPointStd.x + "," + rightPointStd.y + ")");
            RxLogWriter.LOG.debug("leftPointEst:  (" + leftPointEst.x + "," + leftPointEst.y + ")");
            RxLogWriter.LOG.debug("rightPointEst:  (" + rightPointEst.x + "," + rightPointEst.y + ")");
        }

        boolean bCutLeft = leftPointStd.x > leftPointEst.x && leftPointStd.y < leftPointEst.y;
        boolean bCutRight = rightPointStd.x < rightPointEst.x && rightPointStd.y > rightPointEst.y;

        int leftIndex = 0;
        int rightIndex = 0;
        // Finds, left of its lowest point, the first curveEst point that is higher (smaller y)
        // than the first curveStd point; a match at index 0 leaves leftIndex 0, which counts as no
        // cut.
        int minEstPointIndex = getIndexMinY(curveEst);
        Point minEstPoint = (Point) curveEst.get(minEstPointIndex).clone();
        for (int index = 0; index < minEstPointIndex; index++) {
            Point p = curveEst.get(index);
            if (p.y < leftPointStd.y) {
                leftIndex = index;
                System.out.format(" leftIndex: %d, point (%d,%d) ", leftIndex, p.x, p.y);
                break;
            }
        }

        // Finds, from the lowest point on, the first curveEst point lower (larger y) than the last
        // curveStd point.
        for (int index = minEstPointIndex; index < curveEst.size(); index++) {
            Point p = curveEst.get(index);
            if (p.y > rightPointStd.y) {
                rightIndex = index;
                System.out.format(" rightIndex: %d, point (%d,%d) ", rightIndex, p.x, p.y);
                break;
            }
        }

        // curveEst keeps only the range from leftIndex up to, but not including, rightIndex, and
        // only when both ends were found past index 0; the caller's list object is refilled.
        if (leftIndex > 0 && rightIndex > 0) {
            LinkedList<Point> curveEst2 = new LinkedList<Point>();
            curveEst2.addAll(curveEst.subList(leftIndex, rightIndex));
            curveEst.clear();
            curveEst.addAll(curveEst2);
            curveEst2.clear();
        }

        leftPointEst = new Point(curveEst.getFirst());
        rightPointEst = new Point(curveEst.getLast());

        LinkedList<Point> mergedList = new LinkedList<Point>();
        int minStdPointIndex = getIndexMinY(curveStd);
        Point minCurvePoint = (Point) curveStd.get(minStdPointIndex).clone();
        RxLogWriter.LOG.debug("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ") index=" + minStdPointIndex);
        RxLogWriter.LOG.debug("\n");

        // Takes curveStd points from the left until one is at or above the first estimated point,
        // so the left part ends just before the two curves meet. Example: if curveEst now starts
        // at y = 90, curveStd points with y 120, 105 and 95 are taken, and the scan stops at the
        // first one with y 90 or less.
        for (int index = 0; index < minStdPointIndex; index++) {
            Point p = curveStd.get(index);
            if (p.y <= leftPointEst.y) {
                break;
            }
            mergedList.add(p);
        }

        mergedList.addAll(curveEst);

        // Unlike the left side, this loop does not stop early: every point from curveStd's minimum
        // onward that lies below the last estimated point is appended.
        for (int index = minStdPointIndex; index < curveStd.size(); index++) {
            Point p = curveStd.get(index);
            if (p.y > rightPointEst.y) {
                mergedList.add(p);
            }
        }

        if (Debug) {
            RxLogWriter.LOG.debug("\nMergeCurvePoints: CurveMerged after right added: ");
        }

        return mergedList;
    }

    /**
     * Works on a copy of the list. Walking outward from the lowest point, it removes any point
     * whose step from the previous point is flatter than the step before it; steepness is atan2 of
     * the squared y change against the squared x change, in degrees.
     */
    public static LinkedList<Point> filterOutSpikes(LinkedList<Point> points) {
        RxLogWriter.LOG.debug("\nfilterOutSpikes\n");
        int dD = 0;
        if (points.isEmpty()) {
            return points;
        }

        LinkedList<Point> curve = new LinkedList<Point>();
        curve.addAll(points);
        int minPointIndex = getIndexMinY(curve);

        Point minCurvePoint = new Point(curve.get(minPointIndex));
        RxLogWriter.LOG.debug("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ") index=" + minPointIndex);

        double angle = 0;
        double anglePrev = 0;
        double dx = 1;
        double dy = 1;

        Point prevPoint = new Point(minCurvePoint);

        // Taking size - minPointIndex elements from the end leaves prevPoint on the lowest point,
        // so the next calls return points to its left, moving away from it.
        Iterator<Point> it = curve.descendingIterator();
        int itIndex = 0;

        for (itIndex = 0; it.hasNext() && itIndex < curve.size() - minPointIndex; itIndex++) {
            prevPoint = new Point(it.next());
        }
        Point cur;

        // Squaring both changes keeps the angle between 0 and 90 degrees, with 45 when the x and y
        // changes are equal. When dy is 0 the previous angle is reused, so a flat step never
        // triggers a removal by itself.
        while (it.hasNext()) {
            cur = new Point(it.next());
            dx = (cur.x - prevPoint.x) * (cur.x - prevPoint.x);
            dy = (cur.y - prevPoint.y) * (cur.y - prevPoint.y);

            if (dy != 0) {
                angle = Math.atan2(dy, dx) * 180 / Math.PI;
            }

            if (angle < anglePrev) {
                RxLogWriter.LOG.debug("   curve.remove left point (" + cur.x + "," + cur.y + ")    refPoint (" + prevPoint.x + "," + prevPoint.y + ")");
                it.remove();
            }

            // prevPoint is a separate Point, so changing its fields never alters a list element;
            // it moves to cur even when cur was removed.
            prevPoint.x = cur.x;
            prevPoint.y = cur.y;
            anglePrev = angle;
        }

        minPointIndex = getIndexMinY(curve);
        minCurvePoint = new Point(curve.get(minPointIndex));
        RxLogWriter.LOG.debug("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ") index=" + minPointIndex);

        // The minimum is found again on the pruned list; taking minPointIndex elements leaves
        // prevPoint on the point just left of it, so the first step compared leads into the
        // minimum.
        it = curve.iterator();
        for (itIndex = 0; it.hasNext() && itIndex < minPointIndex; itIndex++) {
            prevPoint = (Point) it.next().clone();
        }

        // anglePrev keeps the last value from the left pass, so the first comparison here is made
        // against it.
        while (it.hasNext()) {
            cur = it.next();
            dx = (cur.x - prevPoint.x) * (cur.x - prevPoint.x);
            dy = (cur.y - prevPoint.y) * (cur.y - prevPoint.y);

            if (dy != 0) {
                angle = Math.atan2(dy, dx) * 180 / Math.PI;
            }

            if (angle < anglePrev) {
                RxLogWriter.LOG.debug("   curve.remove right point (" + cur.x + "," + cur.y + ")    refPoint (" + prevPoint.x + "," + prevPoint.y + ")");
                it.remove();
            }

            prevPoint.x = cur.x;
            prevPoint.y = cur.y;
            anglePrev = angle;
        }

        // Called only for its log lines; its boolean result is discarded.
        isCurveNice(curve);
        return curve;
    }

    /**
     * Lists of zero or one point give (0,0), not their single element.
     */
    static Point getMinYPoint(LinkedList<Point> points) {
        if (points.size() > 1) {
            return points.get(getIndexMinY(points));
        }

        return new Point(0, 0);
    }

    /**
     * Returns the index of the first point with the smallest y plus half the number of points
     * sharing that y. Example y values 5,3,3,3,7 give 1 + 3/2 = 2, the middle of the flat bottom;
     * y values 3,9,3 give 0 + 2/2 = 1. Returns 0 for an empty list.
     */
    static int getIndexMinY(LinkedList<Point> points) {
        int minPointIndex = 0;
        int curIndex = 0;
        int minWidth = 0;
        if (points.isEmpty()) {
            return 0;
        }
        Point minCurvePoint = new Point(points.getFirst());

        // Null entries are skipped and not counted, so the index matches positions in the array
        // built by toArray, which also drops nulls.
        for (Point p : points) {
            if (p != null && minCurvePoint != null) {
                if (p.y < minCurvePoint.y) {
                    minCurvePoint = new Point(p);
                    minPointIndex = curIndex;
                    minWidth = 1;
                }
                else if (p.y == minCurvePoint.y) {
                    minWidth++;
                }
                curIndex++;
            } else {
                RxLogWriter.LOG.debug(" --------------------->            getIndexMinY - null point!          <---------------------");
            }
        }
        minPointIndex+=(minWidth/2);
        return minPointIndex;
    }

    /**
     * Same result as getIndexMinY, without the log line for null entries.
     */
    static int getIndexMinY2(LinkedList<Point> points) {
        int minPointIndex = 0;
        int curIndex = 0;
        int minWidth = 0;
        if (points.isEmpty()) {
            return 0;
        }
        Point minCurvePoint = new Point(points.getFirst());

        for (Point p : points) {
            if (p != null && minCurvePoint != null) {
                if (p.y < minCurvePoint.y) {
                    minCurvePoint = new Point(p);
                    minPointIndex = curIndex;
                    minWidth = 1;
                }
                else if (p.y == minCurvePoint.y) {
                    minWidth++;
                }
                curIndex++;
            }
        }
        minPointIndex += (minWidth/2);
        return minPointIndex;
    }
    
    /**
     * Checks that x never decreases along the whole list, that y never increases up to the lowest
     * point, and that it never decreases after it. The list must be non-empty, because curve.get
     * is called on the minimum index.
     */
    static boolean isCurveNice(LinkedList<Point> curve) {
        boolean bNice = false;
        int minPointIndex = getIndexMinY(curve);
        Point minCurvePoint = new Point(curve.get(minPointIndex));

        Point pp = new Point(curve.getFirst());
        for (int i = 0; i < minPointIndex; i++) {
            Point p = curve.get(i);
            bNice = p.x >= pp.x && p.y <= pp.y;
            if (!bNice) {
                RxLogWriter.LOG.debug("   curve not nice !(" + p.x + "," + p.y + ") refPoint (" + pp.x + "," + pp.y + ")  index:" + i);
                break;
            }
            pp.x = p.x;
            pp.y = p.y;
        }

        pp = new Point(curve.get(minPointIndex));
        // This pass always runs at least once, starting by comparing the minimum with itself, so
        // the returned flag comes from this right-hand pass; a failure on the left is only logged.
        for (int i = minPointIndex; i < curve.size(); i++) {
            Point p = curve.get(i);
            bNice = p.x >= pp.x && p.y >= pp.y;
            if (!bNice) {
                RxLogWriter.LOG.debug("   curve not nice !(" + p.x + "," + p.y + ") refPoint (" + pp.x + "," + pp.y + ")  index:" + i);
                break;
            }
            pp.x = p.x;
            pp.y = p.y;
        }

        return bNice;
    }    

    
    /**
     * Works on a copy and drops any point closer than distance times the square root of 2 to the
     * last kept point. Example: distance 4 gives dD = 32, so a point offset by (3,4) (d = 25) is
     * removed and one offset by (4,4) (d = 32) is kept.
     */
    public static LinkedList<Point> sparseOutOld(LinkedList<Point> points, int distance) {
        int dD = distance * distance * 2;
        if (points.size() < 3) {
            return points;
        }

        LinkedList<Point> curve = new LinkedList<Point>();
        curve.addAll(points);
        int minIndex = getIndexMinY(curve);

        Iterator<Point> it = curve.iterator();
        Point prevPoint = new Point(it.next());
        int curIndex = 0;

        // angle and anglePrev are set to 0 again on every pass and angle is never negative, so
        // only the distance test removes points here.
        while (it.hasNext()) {
            Point cur = it.next();
            double angle = 0;
            double anglePrev = 0;
            double dx = 1;
            double dy = 1;
            if (curIndex < minIndex) {
                dx = (cur.x - prevPoint.x) * (cur.x - prevPoint.x);
                dy = (cur.y - prevPoint.y) * (cur.y - prevPoint.y);
            } else {
                dx = (prevPoint.x - cur.x) * (prevPoint.x - cur.x);
                dy = (prevPoint.y - cur.y) * (prevPoint.y - cur.y);
            }
            if (dy != 0) {
                angle = Math.atan2(dy, dx) * 180 / Math.PI;
            }

            int d = (cur.x - prevPoint.x) * (cur.x - prevPoint.x) + (cur.y - prevPoint.y) * (cur.y - prevPoint.y);
            RxLogWriter.LOG.debug("             d=" + d + ", dD=" + dD + "  angle= " + angle + " atan= " + Math.atan(angle));

            if (d < dD || angle < anglePrev) {
                // The last point is never removed, so the curve always keeps its right end.
                if (it.hasNext()) {
                    RxLogWriter.LOG.debug("   remove sparse point (" + cur.x + "," + cur.y + ") refPoint (" + prevPoint.x + "," + prevPoint.y + ")");
                    it.remove();
                }
            } else {
                // The reference point moves only to kept points, so a run of close points is
                // measured from the same anchor.
                prevPoint.x = cur.x;
                prevPoint.y = cur.y;
            }
            curIndex++;
            anglePrev = angle;
        }

        isCurveNice(curve);
        RxLogWriter.LOG.debug("SparseOut was " + points.size() + " now " + curve.size());
        return curve;
    }

    /**
     * Prints diagnostics only: calcAngle between each pair of neighbours, and then
     * half-differences across each interior point. Nothing is returned and the list is not
     * changed.
     */
    public static void calcAngles(LinkedList<Point> points) {
        double a;
        int minIndex = getIndexMinY(points);
        if (points.size() < 3 || minIndex < 0 || minIndex > points.size()) {
            return;
        }

        Point[] array = toArray(points);
        int index = minIndex;
        int dX, dY;
        RxLogWriter.LOG.debug(" calcAngles  All");
        for (index = 0; index < array.length - 1; index++) {
            a = calcAngle(array[index], array[index + 1]);
            System.out.format(" [%d] %.2f,  ", index, a);
        }
        RxLogWriter.LOG.debug("\n calc Dx  All:");
        for (index = 1; index < array.length - 1; index++) {
            // dX holds half the change in y across the two neighbours and dY half the change in x,
            // both cut by integer division; adding 1e-9 keeps the ratio finite when dY is 0.
            dX = (array[index + 1].y - array[index - 1].y) / 2;
            dY = (array[index + 1].x - array[index - 1].x) / 2;
            System.out.format(" dX=%d,  \t dY=%d dX/dY=%.3f\n", dX, dY, (double) dX / (dY + 1e-9));
        }
        RxLogWriter.LOG.debug("\n");
    }

    /**
     * Two passes: the first counts the non-null entries so that the array has no null slots, and
     * the second copies each point into a new Point, so changing the array does not touch the
     * list.
     */
    public static Point[] toArray(LinkedList<Point> points) {
        int count = 0;
        int size = 0;
        for (Point o : points) {
            if (o != null) {
                size++;
            }
        }

        Point[] array = new Point[size];
        for (Point o : points) {
            if (o != null && count < array.length) {
                array[count++] = new Point(o.x, o.y);
            }
        }
        return array;
    }

    /**
     * Needs at least five points and a lowest point that is not first. dD is twice distance
     * squared. Close points are nulled on each side of the minimum, the minimum is smoothed with
     * its neighbours and may then be dropped, and the survivors are returned as new Points.
     */
    public static LinkedList<Point> sparseOut(LinkedList<Point> points, int distance) {
        int dD = distance * distance * 2;
        if (points.size() < 5) {
            return points;
        }
        int minIndex = getIndexMinY(points);

        if (points.isEmpty() || minIndex < 1 || minIndex > points.size()) {
            return points;
        }
        Point[] array = toArray(points);

        double dx = 1;
        double dy = 1;
        double dA = 0;
        double angle = 0;
        double anglePrev = 0;

        // drop points closer than the threshold, left of the min point
        Point p2 = array[minIndex - 1];
        // Decides array[i] from the distance between the anchor p2 and the point beyond it,
        // array[i - 1]. Indices 0, 1 and minIndex - 1 are never removed. Example with distance 3
        // (dD = 18) and points (0,10) to (5,5), minimum at index 5: index 3 goes, because (4,6) to
        // (2,8) gives 8, and index 2 stays, because (4,6) to (1,9) gives 18.
        for (int i = minIndex - 2; i > 1; i--) {
            Point p3 = array[i - 1];
            if (p2 != null && p3 != null) {
                int d = (p2.x - p3.x) * (p2.x - p3.x) + (p2.y - p3.y) * (p2.y - p3.y);
                if (d < dD) {
                    array[i] = null;
                } else {
                    p2 = array[i];
                }
            }
        }

        // same right of the min point, then smooth the min point itself
        if (minIndex < array.length - 1) {
            // Mirrors the left pass: index minIndex + 1 is the first anchor and the last element
            // is never removed. This block is skipped when the minimum is the last point.
            p2 = array[minIndex + 1];
            for (int i = minIndex + 2; i < array.length - 1; i++) {
                Point p3 = array[i + 1];
                if (p2 != null && p3 != null) {
                    int d = (p2.x - p3.x) * (p2.x - p3.x) + (p2.y - p3.y) * (p2.y - p3.y);
                    if (d < dD) {
                        array[i] = null;
                    } else {
                        p2 = array[i];
                    }
                }
            }
            // Both neighbours of the minimum are never nulled, so the minimum always gets the mean
            // y of itself and its neighbours, with its x unchanged.
            array[minIndex] = triangleSmooth(array[minIndex - 1], array[minIndex], array[minIndex + 1]);

            p2 = array[minIndex];
            // Runs once, for i = minIndex: the smoothed minimum is removed when it lies within
            // distance of its right neighbour (squared distance below dD / 2). With distance 4, a
            // minimum at (50,10) next to (52,11) gives 5 < 16 and is removed.
            for (int i = minIndex; i < minIndex + 1; i++) {
                Point p3 = array[i + 1];
                if (p2 != null && p3 != null) {
                    int d = (p2.x - p3.x) * (p2.x - p3.x) + (p2.y - p3.y) * (p2.y - p3.y);
                    if (d < dD / 2) {
                        array[i] = null;
                    } else {
                        p2 = array[i];
                    }
                }
            }
        }

        // Nulled slots are skipped, so the result keeps the order of the remaining points.
        LinkedList<Point> curve = new LinkedList<Point>();
        for (Point p : array) {
            if (p != null) {
                curve.add(new Point(p.x, p.y));
            }
        }
        return curve;
    }

    /**
     * Smooths outward from the lowest point, changing only y. The lowest point must have a point
     * on each side, because array[minIndex - 1] and array[minIndex + 1] are read.
     */
    public static LinkedList<Point> triangleSmooth2Way(LinkedList<Point> points, int nRounds) {
        int minIndex = getIndexMinY(points);
        if (points.isEmpty() || minIndex < 0 || minIndex > points.size()) {
            return points;
        }
        Point[] array = toArray(points);

        // Works in place from right to left, so each point is averaged with a right neighbour that
        // has already been smoothed. Index 0 and minIndex - 1 keep their values.
        for (int i = minIndex - 2; i > 0; i--) {
            array[i] = triangleSmooth(array[i - 1], array[i], array[i + 1]);
        }

        // Works left to right with the already smoothed left neighbour; the last point and
        // minIndex + 1 keep their values.
        for (int i = minIndex + 2; i < array.length - 1; i++) {
            array[i] = triangleSmooth(array[i - 1], array[i], array[i + 1]);
        }

        // The minimum is smoothed last, using neighbours that were not changed.
        array[minIndex] = triangleSmooth(array[minIndex - 1], array[minIndex], array[minIndex + 1]);

        LinkedList<Point> curve = new LinkedList<Point>();
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                curve.add(new Point(array[i].x, array[i].y));
            }
        }

        return curve;
    }

    /**
     * Each round keeps the first point and replaces the interior with smoothed values, and the
     * last point is added once at the end. Lists with fewer than five non-null points are returned
     * as they are. With nRounds 0, only the first and last points are returned.
     */
    public static LinkedList<Point> triangleSmooth(LinkedList<Point> curve, int nRounds) {
        Point[] array = toArray(curve);
        if(array.length < 5)
            return curve;
        
        LinkedList<Point> points = new LinkedList<Point>();
        points.add(curve.getFirst());
        int roundCount = nRounds;
        while(roundCount > 0) {
            points.clear();
            points.add(curve.getFirst());
            // The loop covers i = 2 to length - 3, so each round leaves length - 3 points, the
            // first included. A list of 10 points gives 7 after one round and 4 after two; once
            // fewer than five remain, later rounds leave only the first point.
            for (int i = 2; i < array.length-2; i++) {
                points.add(triangleSmooth(array[i - 1], array[i], array[i + 1]));
            }
            roundCount--;
            array = toArray(points);
        }
        // The original last point is added after all rounds, so both ends come from the input
        // unchanged.
        points.add(curve.getLast());
        return points;
    }

    /**
     * Sorts curve in place by x, then appends copies of the points up to and including the lowest
     * one to left and of the rest to right. Neither output list is cleared first.
     */
    public static void splitCurve(LinkedList<Point> curve, LinkedList<Point> left, LinkedList<Point> right) {
        int curIndex = 0;
        sortByX(curve);
        int minIndex = getIndexMinY(curve);
        Point p;

        Iterator<Point> it = curve.iterator();
        while (it.hasNext() && curIndex <= minIndex) {
            p = it.next();
            left.add(new Point(p.x, p.y));
            curIndex++;
        }

        while (it.hasNext()) {
            p = it.next();
            right.add(new Point(p.x, p.y));
            curIndex++;
        }
    }

    /**
     * Distance from pnt to the segment from p1 to p2, not to the infinite line: the closest point
     * is clamped to an end when the projection falls outside the segment.
     */
    public static double Point2LineDist(Point p1, Point p2, Point pnt) {
        double dist = 0;
        double x, y;
        double pd2 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);

        if (pd2 == 0) {
            x = p1.x;
            y = p2.y;
        } else {
            // u is the position of the projection along the segment, from 0 at p1 to 1 at p2.
            // Example: p1 (0,0), p2 (10,0), pnt (5,3) gives u = 0.5 and distance 3; pnt (-4,3)
            // gives u = -0.4, so p1 is used and the distance is 5.
            double u = ((pnt.x - p1.x) * (p2.x - p1.x) + (pnt.y - p1.y) * (p2.y - p1.y)) / pd2;
            if (u < 0) {
                x = p1.x;
                y = p1.y;
            } else if (u > 1) {
                x = p2.x;
                y = p2.y;
            } else {
                x = p1.x + u * (p2.x - p1.x);
                y = p1.y + u * (p2.y - p1.y);
            }
        }
        dist = Math.sqrt((x - pnt.x) * (x - pnt.x) + (y - pnt.y) * (y - pnt.y));
        return dist;
    }

    /**
     * Angle in degrees from 0 (flat) to 90 (vertical), using squared differences: (0,0) to (1,1)
     * gives 45, and (0,0) to (1,2) gives atan2(4,1), about 76. Null input or no change in y gives
     * 0.
     */
    public static double calcAngle(Point p1, Point p2) {
        double angle = 0;
        if (p1 == null || p2 == null) {
            return angle;
        }
        double dx = (p1.x - p2.x) * (p1.x - p2.x);
        double dy = (p1.y - p2.y) * (p1.y - p2.y);
        if (dy != 0) {
            angle = Math.atan2(dy, dx) * 180 / Math.PI;
        }
        return angle;
    }

    /**
     * Keeps the middle point's x and sets y to the integer mean of the three y values, so 10, 12
     * and 17 give 13. When any input is null, p2 itself is returned.
     */
    public static Point triangleSmooth(Point p1, Point p2, Point p3) {
        if (p1 == null || p2 == null || p3 == null) {
            return p2;
        }
        Point p = new Point(0, 0);
        p.x = p2.x;
        p.y = (p1.y + p2.y + p3.y) / 3;
        return p;
    }

    /**
     * Collections.sort is stable, so points with the same x keep their order.
     */
    public static void sortByX(LinkedList<Point> curve) {
        Collections.sort(curve,
                new Comparator<Point>() {
                    public int compare(Point p1, Point p2) {
                        return p1.x - p2.x;
                    }
                });
    }

    /**
     * Sorts in place by ascending y; points with equal y keep their order.
     */
    public static void sortByY(LinkedList<Point> curve) {
        Collections.sort(curve,
                new Comparator<Point>() {
                    public int compare(Point p1, Point p2) {
                        return p1.y - p2.y;
                    }
                });
    }

    /**
     * The difference in distance is cast to int, so points whose distances from pnt differ by less
     * than 1 compare as equal and keep their input order.
     */
    public static void sortByDistance(LinkedList<Point> curve, final Point pnt) {
        Collections.sort(curve,
                new Comparator<Point>() {
                    public int compare(Point p1, Point p2) {
                        return (int) (p1.distance(pnt) - p2.distance(pnt));
                    }
                });
    }

    /**
     * Sorts points in place, then keeps those whose x is less than width / 2 - 2 from the x of the
     * lowest point. Example: width 100 and a lowest point at x = 200 keep x from 153 to 247. A
     * list of one point uses offset 0.
     */
    public static LinkedList<Point> cutControlPoints(LinkedList<Point> points, int width) {
        LinkedList<Point> cut = new LinkedList<Point>();
        sortByX(points);
        int offset = PanoramicFit.getMinYPoint(points).x;
        int max = width / 2 - 2;
        for (Point p : points) {
            if (Math.abs(p.x - offset) < max) {
                cut.add(p);
            }
        }
        return cut;
    }

    /**
     * Sum of straight distances between neighbours; the first step compares the first point with
     * itself and adds 0. An empty list throws in getFirst.
     */
    public static double segLength(LinkedList<Point> points) {
        double dist = 0;
        Point prev = points.getFirst();
        for (Point p : points) {
            dist += p.distance(prev.x, prev.y);
            prev = p;
        }
        return dist;
    }


    public static LinkedList<Point> sparseMinDist(LinkedList<Point> points, int minDist) {
        LinkedList<Point> sparsed = new LinkedList<Point>();
        sparsed.addAll(points);
        
        for (int i = 1; i < points.size(); i++) {
            Point p1 = new Point(points.get(i).x,points.get(i).y);
            for (int j = 1; j < points.size(); j++) {
                Point p2 = new Point(points.get(j).x,points.get(j).y);
                double d = p1.distance(p2.x, p2.y);
                if(d < 5){
                    LinkedList<Point> sp1 = new LinkedList<Point>();
                    LinkedList<Point> sp2 = new LinkedList<Point>();
                    sp1.addAll(sparsed);
                    sp2.addAll(sparsed);
                }
                
            }
        }
        return sparsed;
    }
    
    /**
     * True when any list point is strictly closer than 5 pixels; (0,0) and (3,4) are exactly 5
     * apart and do not match.
     */
    public static boolean containsControlPoint(Point pnt, LinkedList<Point> points) {
        double minDist = 5; //5 pixels
        for (Point p : points) {
            if (pnt.distance(p) < minDist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks neighbouring pairs, keeping points inside the box and adding the points where each
     * pair's line meets an edge it goes past, while skipping any point within 5 pixels of one
     * already taken. Lists with fewer than two points give an empty result.
     */
    public static LinkedList<Point> cutControlPoints(LinkedList<Point> points, Rectangle rect) {
        int cornerX = rect.x;
        int cornerY = rect.y;
        int width = rect.width;
        int height = rect.height;
        // The box for the inside test always starts at (0,0); rect.x and rect.y are used only as
        // the left and top edge lines.
        Rectangle bounds = new Rectangle(0, 0, width, height);
        LinkedList<Point> cut = new LinkedList<Point>();

        for (int i = 1; i < points.size(); i++) {
            Point prevP = new Point(points.get(i - 1).x, points.get(i - 1).y);
            Point p = new Point(points.get(i).x, points.get(i).y);
            
            // Only the first point of each pair is tested here, so each interior point is checked
            // once; the final point is handled after the edge tests.
            if (bounds.contains(prevP) && !containsControlPoint(prevP, cut)) {
                cut.add(prevP);
            }

            // An edge is tested when either end of the pair lies past it. getLineIntersection
            // works on infinite lines, so the crossing is taken wherever the line through the pair
            // meets the edge line.
            if (prevP.x < cornerX || p.x < cornerX) {
                Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, cornerX, 0.0, cornerX, height);
                if (pi != null && !containsControlPoint(pi, cut)) {
                    cut.add(pi);
                }
            }
            if (prevP.x > width || p.x > width) {
                Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, width, 0.0, width, height);
                if (pi != null && !containsControlPoint(pi, cut)) {
                    cut.add(pi);
                }
            }
            if (prevP.y < cornerY || p.y < cornerY) {
                Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, 0.0, cornerY, width, cornerY);
                if (pi != null && !containsControlPoint(pi, cut)) {
                    cut.add(pi);
                }
            }
            if (prevP.y > height || p.y > height) {
                Point pi = getLineIntersection(prevP.x, prevP.y, p.x, p.y, 0.0, height, width, height);
                if (pi != null && !containsControlPoint(pi, cut)) {
                    cut.add(pi);
                }
            }

            // Rectangle.contains excludes x = width and y = height, so a last point on the right
            // or bottom edge is not added here.
            if (i == points.size() - 1 && bounds.contains(p) && !containsControlPoint(p, cut)) {
                cut.add(p);
            }
            if (Debug) {
                System.out.format("cutControlPoints - added  (%d,%d)\n", p.x, p.y);
            }
        }

        // Filters the collected points again with the same 5-pixel rule, keeping the first of any
        // close group in walk order.
        LinkedList<Point> cutFiltered = new LinkedList<Point>();
        for(Point p:cut){
            if(!containsControlPoint(p, cutFiltered))
                cutFiltered.add(p);
        }
        return cutFiltered;
    }
    
    /**
     * Walks the line through p1 and p2 column by column and returns the first pixel whose slice
     * value is below 100, or null if there is none. p1 and p2 must differ in x, because the slope
     * divides by their x difference.
     */
    public static Point getSliceIntersection(Point p1, Point p2, Rectangle size, short[] slice){
        double m = (double) (p1.y - p2.y) / (p1.x - p2.x);
        double b = p1.y - m * p1.x;

        int state = 0;
        Point pnt = null;
        int x1 = p1.x<p2.x?p1.x:p2.x;
        int x2 = p1.x>p2.x?p1.x:p2.x;
        // The scan goes by increasing x from the smaller x to just before the larger one, so the
        // hit returned is the one with the smallest x, whichever end of the segment that is.
        for (int x = x1; x < x2 && state == 0; x++) {
            // Adding 0.5 before the cast rounds non-negative y values to the nearest row; the
            // offset uses size.width as the row length of the slice.
            int y = (int) (m * x + b+0.5);
            int offset = y*size.width + x;
            if(offset < slice.length && slice[offset] < 100){
                state = 1;
                pnt = new Point(x,y);
            }
        }
        
        return pnt;
    }
    
    /**
     * Extends the segment from p1 to p2 to the box edges: the bottom and left edges for a negative
     * slope, the bottom and right edges otherwise. Each crossing inside the box is replaced by the
     * first low slice pixel between p2 and the crossing, when there is one.
     */
    public static LinkedList<Point> extendControlPoints(Point p1, Point p2, Rectangle rectBoundaries, short[] slice) {
        LinkedList<Point> ext = new LinkedList<Point>();
        Point pi = null;
        // The edge lines are moved one pixel inward, so the crossings fall on x = rect.x + 1, x =
        // width - 1 and y = height - 1.
        int cornerX = rectBoundaries.x + 1;
        int cornerY = rectBoundaries.y + 1;
        int width = rectBoundaries.width - 1;
        int height = rectBoundaries.height - 1;

        // The slope is taken in double, so dy -3 with dx 4 gives -0.75. p1 and p2 must differ in
        // x.
        double m = (double) (p1.y - p2.y) / (p1.x - p2.x);
        // In image coordinates, with y growing downward, a negative slope means the line rises to
        // the right, so its left end is the one extended toward the left edge.
        if (m < 0) {
            pi = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
            if (rectBoundaries.contains(pi)) {
                // The search runs between p2 and the crossing; if no slice value below 100 is
                // found there, the crossing itself is kept.
                Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
                if (pi2 == null) {
                    pi2 = pi;
                }
                ext.add((Point) pi2.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  bottom  PI: " + pi.x + ", " + pi.y);
                    RxLogWriter.LOG.debug("  bottom  PI2: " + pi2.x + ", " + pi2.y);
                }
            }

            pi = new Point(cornerX, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));
            if (rectBoundaries.contains(pi)) {
                Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
                if (pi2 == null) {
                    pi2 = pi;
                }
                ext.add((Point) pi2.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  bottom  PI: " + pi.x + ", " + pi.y);
                    RxLogWriter.LOG.debug("  bottom  PI2: " + pi2.x + ", " + pi2.y);
                }
            }
            
        } else {
            pi = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
            if (rectBoundaries.contains(pi)) {
                Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
                if (pi2 == null) {
                    pi2 = pi;
                }
                ext.add((Point) pi2.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  bottom  PI: " + pi.x + ", " + pi.y);
                    RxLogWriter.LOG.debug("  bottom  PI2: " + pi2.x + ", " + pi2.y);
                }
            }

            pi = new Point(width, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, width));
            if (rectBoundaries.contains(pi)) {
                Point pi2 = getSliceIntersection(p2, pi, rectBoundaries, slice);
                if (pi2 == null) {
                    pi2 = pi;
                }
                ext.add((Point) pi2.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  bottom  PI: " + pi.x + ", " + pi.y);
                    RxLogWriter.LOG.debug("  bottom  PI2: " + pi2.x + ", " + pi2.y);
                }
            }

        }

        return ext;
    }        
    
    /**
     * Same edge choice as the slice version, but the crossings are kept as they are. Traced in
     * case 7 of testCutControlPoints, which yields about (1,316) and (376,400).
     */
    public static LinkedList<Point> extendControlPoints(Point p1, Point p2, Rectangle rectBoundaries) {
        LinkedList<Point> ext = new LinkedList<Point>();
        Point pi = null;
        int cornerX =rectBoundaries.x + 1;
        int cornerY =rectBoundaries.y + 1;
        int width = rectBoundaries.width -1;
        int height = rectBoundaries.height - 1;

        // As in the slice variant, the slope is taken in double; equal x values map to
        // Double.MAX_VALUE, so a vertical end segment takes the else branch.
        double m = (p1.x == p2.x)?Double.MAX_VALUE:(double) (p1.y - p2.y) / (p1.x - p2.x);
        // For a vertical segment, extrapolateX returns x2, giving (x2, height - 1), while
        // extrapolateY returns Double.MAX_VALUE, which casts to Integer.MAX_VALUE and lies outside
        // the box. A horizontal segment gives only the right-edge point at y2.
        if (m < 0) {
            pi = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  bottom  PI: " + pi.x + ", " + pi.y);
                }
            }
            pi = new Point(cornerX, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  left  PI: " + pi.x + ", " + pi.y);
                }
            }
            
        } else {
            pi = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  bottom  PI: " + pi.x + ", " + pi.y);
                }
            }
            pi = new Point(width, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, width));
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("  right  PI: " + pi.x + ", " + pi.y);
                }
            }
        }

        return ext;
    }    
    
    /**
     * Tests more edges than extendControlPoints: bottom, left and right for a negative slope, and
     * top, bottom, left and right otherwise, all on the box edges without an inward shift.
     */
    public static LinkedList<Point> extendControlPoints1(Point p1, Point p2, Rectangle rectBoundaries) {
        LinkedList<Point> ext = new LinkedList<Point>();
        Point pi = null;
        int cornerX = rectBoundaries.x;
        int cornerY = rectBoundaries.y;
        int width = rectBoundaries.width;
        int height = rectBoundaries.height;

        // The quotient is taken in int arithmetic and truncates toward zero: dy -3 with dx 4 gives
        // 0 and takes the else branch, while dy -8 with dx 4 gives -2.
        double m = (p1.x == p2.x)?Double.MAX_VALUE:(p1.y - p2.y) / (p1.x - p2.x);
        if (m < 0) {
            pi = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("    PI: " + pi.x + ", " + pi.y);
                }
            }
            pi = new Point(cornerX, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("    PI: " + pi.x + ", " + pi.y);
                }
            }
            pi = new Point(width, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, width));
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("    PI: " + pi.x + ", " + pi.y);
                }
            }
        } else {
            // The top edge is y = rect.y, the first candidate for slopes that are zero or
            // positive.
            pi = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, cornerY), cornerY);
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("    PI: " + pi.x + ", " + pi.y);
                }
            }
            pi = new Point((int) PanoramicFit.extrapolateX(p1.x, p1.y, p2.x, p2.y, height), height);
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("    PI: " + pi.x + ", " + pi.y);
                }
            }
            pi = new Point(cornerX, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, cornerX));
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("    PI: " + pi.x + ", " + pi.y);
                }
            }
            pi = new Point(width, (int) PanoramicFit.extrapolateY(p1.x, p1.y, p2.x, p2.y, width));
            if (rectBoundaries.contains(pi)) {
                ext.add((Point) pi.clone());
                if (Debug) {
                    RxLogWriter.LOG.debug("    PI: " + pi.x + ", " + pi.y);
                }
            }
        }

        return ext;
    }    
    
    /**
     * Extends both end segments using the slice and adds the new points straight into the caller's
     * list, which is then sorted by x and returned. Needs at least two points.
     */
    public static LinkedList<Point> extendControlPoints(LinkedList<Point> points, Rectangle boundaries, short[] slice) {
        LinkedList<Point> ext = new LinkedList<Point>();
        LinkedList<Point> ext2 = new LinkedList<Point>();

        // The first segment is points 0 and 1, and the last segment is the final two points.
        LinkedList<Point> points1 = extendControlPoints(points.get(0), points.get(1), boundaries, slice);
        LinkedList<Point> points2 = extendControlPoints(points.get(points.size() - 2), points.get(points.size() - 1), boundaries, slice);

        // Each candidate is checked against the list as it grows, so a second candidate within 5
        // pixels of one just added is skipped.
        for (Point p : points1) {
            if (!containsControlPoint(p, points)) {
                points.add(p);
            }
        }
        for (Point p : points2) {
            if (!containsControlPoint(p, points) && !containsControlPoint(p, ext2)) {
                points.add(p);
            }
        }
        sortByX(points);
        return points;
    }        
    
    /**
     * Collects the crossings for both end segments first, keeps those not within 5 pixels of an
     * existing point or of one already accepted, then appends them and sorts the caller's list in
     * place.
     */
    public static LinkedList<Point> extendControlPoints(LinkedList<Point> points, Rectangle boundaries) {
        LinkedList<Point> ext = new LinkedList<Point>();
        ext.addAll(extendControlPoints(points.get(0), points.get(1), boundaries));
        ext.addAll(extendControlPoints(points.get(points.size()-2), points.get(points.size()-1),  boundaries));

        LinkedList<Point> ext2 = new LinkedList<Point>();
        for (Point p : ext) {
            if (!containsControlPoint(p, points) && !containsControlPoint(p, ext2)) {
                ext2.add(p);
            }
        }
        points.addAll(ext2);
        sortByX(points);
        return points;
    }        

    /**
     * Intersection of the infinite lines through (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), by the
     * determinant formula; parallel or identical lines (d = 0) give null. Example: the line y = 2
     * through (-3,2) and (13,2) against x = 0 gives d = 160 and the point (0,2).
     */
    public static Point getLineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        double xi, yi;
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (d == 0) {
            return null;
        }

        xi = ((x3 - x4) * (x1 * y2 - y1 * x2) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d;
        yi = ((y3 - y4) * (x1 * y2 - y1 * x2) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d;
        if (Debug) {
            System.out.format("getLineIntersection of (%d,%d)-(%d,%d) and (%d,%d)-(%d,%d), cross at (%d,%d)\n", (int) x1, (int) y1, (int) x2, (int) y2, (int) x3, (int) y3, (int) x4, (int) y4, (int) xi, (int) yi);
        }
        // Both coordinates are cut toward zero, so a crossing at (2.9, -0.5) becomes (2, 0).
        return new Point((int) xi, (int) yi);
    }

    /**
     * y on the line through the two points at x3. A horizontal line returns y2 for any x3, and a
     * vertical line returns Double.MAX_VALUE. Example: (2,2) and (4,4) at x3 = 8 give slope 1,
     * intercept 0 and y = 8.
     */
    public static double extrapolateY(double x1, double y1, double x2, double y2, double x3) {
        double y3;
        if (y1 == y2) {
            return y2;
        }
        if (x1 == x2) {
            return Double.MAX_VALUE;
        }
        double m = (x1 == x2) ? 1 : (y1 - y2) / (x1 - x2);
        double b = y1 - m * x1;
        double b2 = y2 - m * x2;
        y3 = m * x3 + b;
        if (Debug) {
            System.out.format("extrapolateY (%f,%f)-(%f,%f) to (%f,%f): m=%f, b=%f\n", x1, y1, x2, y2, x3, y3, m, b);
        }
        return y3;
    }

    /**
     * x on the line through the two points at y3, computed as (y3 - b) / m. A vertical line
     * returns x2 for any y3, and a horizontal line returns Double.MAX_VALUE. Example: (2,2) and
     * (4,4) at y3 = 6 give 6.
     */
    public static double extrapolateX(double x1, double y1, double x2, double y2, double y3) {
        double x3;
        if (x1 == x2) {
            return x2;
        }
        if (y1 == y2) {
            return Double.MAX_VALUE;
        }
        double m = (x1 == x2) ? 1 : (y1 - y2) / (x1 - x2);
        double b = y1 - m * x1;
        double b2 = y2 - m * x2;
        x3 = (y3 - b) / m;
        if (Debug) {
            System.out.format("extrapolateX (%f,%f)-(%f,%f) to (%f,%f): m=%f, b=%f\n", x1, y1, x2, y2, x3, y3, m, b);
        }
        return x3;
    }

}
