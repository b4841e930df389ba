/*
 * Holds fixed curve control points in millimetres (plain, V-shaped and box-shaped, each in a base,
 * extended, "7" and "7Ext" set) and turns them into pixel points inside a volume.
 * createStandard*CtrlPoints picks a set by isWideVolume, then alignToVolume scales it with
 * getScale2 and places it relative to the volume's size and position. addExtCurvePoints and
 * alignToPoint move point lists so their lowest-y points match, calling PanoramicFit for the index
 * search and the merge. The class keeps no state beyond constants, but several methods change the
 * Point objects of the lists they receive or build.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.types.VolumePosition;

public class PanoramicCurveStandard {
	// Constants
	private static final boolean  Debug  = false;
	/**
	 * Limits in millimetres, compared with sizeX * pixelSize and sizeY * pixelSize.
	 */
	private static final int SMALL_VOLUME_SIZE = 71;
	private static final int WIDE_VOLUME_SIZE = 95;
	private static final int WIDE20_VOLUME_SIZE = 200;
	
	// Methods
    public static boolean isWideVolume( VolumePosition volume) {
    	// Threshold width = 95 mm for the wide curve
    	if ( volume.sizeX * volume.pixelSize > WIDE_VOLUME_SIZE || volume.sizeY * volume.pixelSize > WIDE_VOLUME_SIZE) {
    		// Either axis over 95 mm counts, but only the X extent is logged: sizeX 400 at 0.2 is
    		// 80 mm, sizeY 500 at 0.2 is 100 mm, so this returns true while logging 80.
    		RxLogWriter.LOG.debug("isWideVolume: YES width " + volume.sizeX * volume.pixelSize + " mm");
    		return true;
    	} else { 
    		RxLogWriter.LOG.debug("isWideVolume: NO width " + volume.sizeX * volume.pixelSize + " mm");
    	   return false;
    	}
    }
        
    /**
     * Same test with a 200 mm limit; the comparison is strict, so exactly 200 mm is not wide.
     */
    public static boolean isWide20Volume( VolumePosition volume) {
    	// Threshold width = 200 mm
    	if ( volume.sizeX * volume.pixelSize > WIDE20_VOLUME_SIZE || volume.sizeY * volume.pixelSize > WIDE20_VOLUME_SIZE) {
    		RxLogWriter.LOG.debug("isWide20Volume: YES width " + volume.sizeX * volume.pixelSize + " mm");
    		return true;
    	} else { 
    		RxLogWriter.LOG.debug("isWide20Volume: NO width " + volume.sizeX * volume.pixelSize + " mm");
    	   return false;
    	}
    }  
    
    /**
     * Small if either axis is under 71 mm, so one volume can be both small and wide, for example
     * 60 by 100 mm.
     */
    public static boolean isSmallVolume( VolumePosition volume) {
    	// Threshold width = 71 mm for the small curve
    	if ( volume.sizeX * volume.pixelSize < SMALL_VOLUME_SIZE || volume.sizeY * volume.pixelSize < SMALL_VOLUME_SIZE) {
    		RxLogWriter.LOG.debug("isSmallVolume: YES width " + volume.sizeX * volume.pixelSize + " mm");
    		return true;
    	} else { 
    		RxLogWriter.LOG.debug("isSmallVolume: NO width " + volume.sizeX * volume.pixelSize + " mm");
    	   return false;
    	}
    }
      
    /**
     * Returns fresh arrays wrapped as {X, Y}, which callers cast back from Object. The 13 points
     * are mirrored about x = 0 with the apex at (0, 0), and y grows towards both ends.
     */
    public static Object[] getStandardCtrlPoints() {
    	// real-world curve coordinates in mm
    	double [] X = {-30.17, -25.84, -23.24, -19.79, -15.02, -8.82, 0.00, 8.82, 15.02, 19.79, 23.24, 25.84, 30.17};
    	double [] Y = {44.96, 34.49, 25.37, 15.55, 7.58, 2.24, 0.00, 2.24, 7.58, 15.55, 25.37, 34.49, 44.96 };
    	return new Object[]{X, Y};
    }
    
    /**
     * Adds three points beyond each end of the base set, reaching x = ±52.71 and y = 104.24; 19
     * points in all.
     */
    public static Object[] getStandardCtrlPointsExt() {
    	// real-world extended curve coordinates in mm
    	// middle points = getStandardCtrlPoints()
       	double [] X = {-52.71, -45.56, -34.71,
    				   -30.17, -25.84, -23.24, -19.79, -15.02, -8.82, 0.00, 8.82, 15.02, 19.79, 23.24, 25.84, 30.17,
    			       34.71, 45.56, 52.71};
    	double [] Y = {104.24, 73.92, 53.07,
    			       44.96, 34.49, 25.37, 15.55, 7.58, 2.24, 0.00, 2.24, 7.58, 15.55, 25.37, 34.49, 44.96,
    			       53.07, 73.92, 104.24};
    	
    	return new Object[]{X, Y};
    }
    
    /**
     * Nine points: every other inner point of the base set plus the ±34.71 points from the
     * extended set.
     */
    public static Object[] getStandardCtrlPoints7() {
    	// real-world curve coordinates in mm (7 points)
    	double [] X = {-34.71, -30.17, -23.24, -15.02, 0.00, 15.02, 23.24, 30.17, 34.71};
    	double [] Y = {53.07, 44.96, 25.37, 7.58, 0.00, 7.58, 25.37, 44.96,  53.07 };
    	return new Object[]{X, Y};
    }
    
    /**
     * The nine-point set plus ±45.56 and ±52.71, giving 13 points.
     */
    public static Object[] getStandardCtrlPoints7Ext() {
    	// real-world extended curve coordinates in mm
    	double [] X = {-52.71, -45.56, -34.71, -30.17, -23.24, -15.02, 0.00, 15.02, 23.24, 30.17, 34.71, 45.56, 52.71};
    	double [] Y = {104.24, 73.92,  53.07,  44.96,  25.37,  7.58,   0.00, 7.58,  25.37, 44.96, 53.07, 73.92, 104.24};
    	return new Object[]{X, Y};
    }
    
    /**
     * Same end points and apex as the plain curve, but the inner points sit higher, such as y 3.69
     * against 2.24 next to the apex.
     */
    public static Object[] getStandardVCtrlPoints() {
    	// real-world V-shaped curve coordinates in mm
    	double [] X = {-30.17, -25.84, -22.70, -18.62, -13.78, -8.28, 0, 8.28, 13.78, 18.62, 22.70, 25.84, 30.17};
    	double [] Y = {44.96, 34.49, 25.70, 16.62, 9.29, 3.69, 0.00, 3.69, 9.29, 16.62, 25.70, 34.49, 44.96};
    	return new Object[]{X, Y};
    }

    public static Object[] getStandardVCtrlPointsExt() {
    	// real-world extended V-shaped curve coordinates in mm
    	// middle points = getStandardVCtrlPoints()
    	double [] X = {-52.71, -45.56, -34.71,
    				   -30.17, -25.84, -22.70, -18.62, -13.78, -8.28, 0, 8.28, 13.78, 18.62, 22.70, 25.84, 30.17,
    				   34.71, 45.56, 52.71};
        double [] Y = {104.24, 73.92, 53.07,
    				   44.96, 34.49, 25.70, 16.62, 9.29, 3.69, 0.00, 3.69, 9.29, 16.62, 25.70, 34.49, 44.96,
    				   53.07, 73.92, 104.24};
    	
    	return new Object[]{X, Y};
    }
    
    public static Object[] getStandardVCtrlPoints7() {
    	// real-world V-shaped curve coordinates in mm (7 points)
    	double [] X = {-34.71, -30.17, -22.70, -13.78, 0.00, 13.78, 22.70, 30.17, 34.71};
    	double [] Y = {53.07, 44.96, 25.7, 9.29, 0.00, 9.29, 25.7, 44.96, 53.07 };
    	return new Object[]{X, Y};
    }
    
    public static Object[] getStandardVCtrlPoints7Ext() {
     	// real-world extended V-shaped curve coordinates in mm
    	
    	double [] X = {-52.71, -45.56, -34.71, -30.17, -22.70, -13.78, 0.00, 13.78, 22.70, 30.17, 34.71, 45.56, 52.71};
    	double [] Y = {104.24, 73.92,  53.07,  44.96,  25.7,    9.29,   0.00, 9.29,  25.7,  44.96, 53.07, 73.92, 104.24 };

    	return new Object[]{X, Y};
    }
    
    /**
     * Flatter bottom and steeper sides than the plain curve: y 1.31 instead of 2.24 next to the
     * apex, yet 15.22 already at x 20.16.
     */
    public static Object[] getStandardBoxCtrlPoints() {
    	// real-world box curve coordinates in mm
    	double [] X = {-30.17, -25.84, -23.24, -20.16, -16.20, -9.17, 0.00, 9.17, 16.20, 20.16, 23.24, 25.84, 30.17};
    	double [] Y = {44.96, 34.49, 25.37, 15.22, 5.96, 1.31, 0.00, 1.31, 5.96, 15.22, 25.37, 34.49, 44.96 };
    	return new Object[]{X, Y};
    }
    
    public static Object[] getStandardBoxCtrlPointsExt() {
    	// real-world extended box curve coordinates in mm
    	double [] X = {-52.71, -45.56, -34.71,
    				   -30.17, -25.84, -23.24, -20.16, -16.20, -9.17, 0.00, 9.17, 16.20, 20.16, 23.24, 25.84, 30.17,
    				   34.71, 45.56, 52.71};
    	double [] Y = {104.24, 73.92, 53.07,
    				   44.96, 34.49, 25.37, 15.22, 5.96, 1.31, 0.00, 1.31, 5.96, 15.22, 25.37, 34.49, 44.96,
    				   53.07, 73.92, 104.24};
    	return new Object[]{X, Y};
    }
    
    public static Object[] getStandardBoxCtrlPoints7() {
    	// real-world box curve coordinates in mm (7 points)
    	double [] X = {-34.71, -30.17, -23.24, -16.2, 0.00, 16.2, 23.24, 30.17, 34.71};
    	double [] Y = {53.07, 44.96,  25.37,  5.96,   0.00, 5.96, 25.37, 44.96, 53.07 };
    	return new Object[]{X, Y};
    }
    
    public static Object[] getStandardBoxCtrlPoints7Ext() {
     	// real-world extended box curve coordinates in mm
    	double [] X = {-52.71, -45.56, -34.71, -30.17, -23.24, -16.20,  0.00, 16.20, 23.24, 30.17, 34.71, 45.56, 52.71};
    	double [] Y = {104.24, 73.92,  53.07, 44.96,  25.37,  5.96,     0.00, 5.96, 25.37, 44.96, 53.07, 73.92, 104.24 };
    	return new Object[]{X, Y};
    }
    
    /**
     * Wide volumes get the 13-point 7Ext set and others the 9-point set; the empty arrays assigned
     * first are always replaced before use.
     */
    public static LinkedList <Point> createStandardCtrlPoints(VolumePosition volume) {
    	double [] X = new double [] {};
    	double [] Y = new double [] {};
    	Object [] points = new Object[]{};
    	if (isWideVolume(volume)) {
    		points = getStandardCtrlPoints7Ext();
    	} else {
    		points = getStandardCtrlPoints7();
    	}
    	X = (double [])points[0];
    	Y = (double [])points[1];
    	
    	return alignToVolume(X, Y, volume);
    }
    
    /**
     * Same selection as createStandardCtrlPoints, with the V-shaped sets.
     */
    public static LinkedList <Point> createStandardVCtrlPoints(VolumePosition volume) {  	
    	double [] X = new double [] {};
    	double [] Y = new double [] {};
    	Object [] points = new Object[]{};
    	if (isWideVolume(volume)) {
    		points = getStandardVCtrlPoints7Ext();
    	} else {
    		points = getStandardVCtrlPoints7();
    	}
    	X = (double [])points[0];
    	Y = (double [])points[1];
    	
    	return alignToVolume(X, Y, volume);
    }
    
    /**
     * Same selection as createStandardCtrlPoints, with the box-shaped sets.
     */
    public static LinkedList <Point> createStandardBoxCtrlPoints(VolumePosition volume) {  	
    	double [] X = new double [] {};
    	double [] Y = new double [] {};
    	Object [] points = new Object[]{};
    	if (isWideVolume(volume)) {
    		points = getStandardBoxCtrlPoints7Ext();
    	} else {
    		points = getStandardBoxCtrlPoints7();
    	}
    	X = (double [])points[0];
    	Y = (double [])points[1];
    	
    	return alignToVolume(X, Y, volume);
    }
    
    /**
     * Scales 0.154 by the ratio of a 501-pixel reference to the smaller axis; a 250-pixel axis
     * gives 0.154 / (250 / 501) ≈ 0.3086.
     */
    public static double getScale1(VolumePosition volume) {
    	// volume dependant scale relative to a 501 pixel reference volume
    	double coef = 0.154/(Math.min(volume.sizeX, volume.sizeY)/501.0);
    	return coef;
    }
    
    public static double getScale2(VolumePosition volume) {
    	// volume dependant scale: ratio of the 60 mm curve box to 52 mm, multiplied by the volume pixel size
    	double curveWidthPixels = 60.0;
    	double curveWidthMM = 52.0;
    	// The factor equals 60 / 52; with pixelSize 0.2 the result is about 0.2308, so a point at
    	// 30.17 mm lands about 130.7 pixels from the centre.
    	double coef = 1.1538461538461537*volume.pixelSize;
    	return coef;
    }
    	
    /**
     * The coef1 to coef3 values only reach the log, and both branches overwrite coef with coef4,
     * the value getScale2 returns, so the points match alignToVolume's for the same input.
     */
    public static LinkedList <Point> alignToVolumeOld(double[] X, double[] Y, VolumePosition volume) {
    	RxLogWriter.LOG.debug("PanoramicCurve size:" );
    	LinkedList <Point> ctrlPoints = new LinkedList<Point>();
    	double coef1 = (0.154/(volume.sizeX/501.0))*(0.154/volume.pixelSize);
    	double coef2 = (0.154/(volume.sizeX/501.0));
    	double coef3 = 100.0/(60.0/volume.pixelSize);
    	double coef4 = 1.1538461538461537*volume.pixelSize;
    	RxLogWriter.LOG.debug("alignToVolume: SizeX :" + volume.sizeX + " Pixel " + volume.pixelSize + "  coef1: " + coef1 + "  coef2: "+ coef2  + "  coef3: "+ coef3);
    	RxLogWriter.LOG.debug("alignToVolume:  coef4: "+ coef4 + " pano box mm:"+ (60.0/coef4*volume.pixelSize));
    	
    	if ((volume.posX!=0) && (volume.posY!=0)) {
    		double coef = 0.154/(Math.min(volume.sizeX, volume.sizeY)/501.0*(0.154/volume.pixelSize));
    		coef = coef4;
    		RxLogWriter.LOG.debug("alignToVolume: POSX " + volume.posX + "  POSY " + volume.posY + "  POSZ " + volume.posZ + " Pixel " + volume.pixelSize + "  coef: "+ coef);
    		for (int i=0;i<X.length;i++) {
    			int x = (int)(X[i]/coef + volume.sizeX/2 - volume.posX/volume.pixelSize);
    			int y = (int)(Y[i]/coef + volume.sizeY/2 - (volume.posY - 9)/volume.pixelSize);
    			ctrlPoints.add(new Point(x,y));
    		}
    	} else {
    		double coef = (0.154/(Math.min(volume.sizeX, volume.sizeY)/501.0));
    		coef = coef4;
    		RxLogWriter.LOG.debug("alignToVolume: no POSX,POSY defined for the volume, using default scalling : " + coef);
    		for (int i=0;i<X.length;i++) {
    			int x = (int)(X[i]/coef + volume.sizeX/2);
    			int y = (int)(Y[i]/coef + volume.sizeY/4.55);
    			ctrlPoints.add(new Point(x,y));
    		}
    	}
    	RxLogWriter.LOG.debug("PanoramicCurve scaled size:" );
    	return ctrlPoints;
    }

    public static LinkedList <Point> alignToVolume(double[] X, double[] Y, VolumePosition volume) {
    	LinkedList <Point> ctrlPoints = new LinkedList<Point>();
    	RxLogWriter.LOG.debug("PanoramicCurve size:" );
    
    	// Millimetre coordinates are divided by this factor to give pixels.
    	double coef = getScale2(volume);
    	RxLogWriter.LOG.debug("alignToVolume: SizeX :" + volume.sizeX + " Pixel " + volume.pixelSize + "  coef: " + coef);
     	
    	// The position offset is used only when posX and posY are both nonzero; if either is zero
    	// the default placement applies.
    	if ((volume.posX!=0) && (volume.posY!=0)) {
    		RxLogWriter.LOG.debug("alignToVolume: POSX " + volume.posX + "  POSY " + volume.posY + "  POSZ " + volume.posZ );
    		for (int i=0;i<X.length;i++) {
    			// With sizeX 500, pixelSize 0.2 and posX 10, X = 15.02 gives 65.08 + 250 − 50 =
    			// 265.08, truncated by the cast to 265.
    			int x = (int)(X[i]/coef + volume.sizeX/2 - volume.posX/volume.pixelSize);
    			// The apex (Y = 0) lands at sizeY / 2 minus (posY − 9) mm in pixels, and larger Y
    			// moves points down the image.
    			int y = (int)(Y[i]/coef + volume.sizeY/2 - (volume.posY - 9)/volume.pixelSize);
    			ctrlPoints.add(new Point(x,y));
    		}
    	} else {
    		RxLogWriter.LOG.debug("alignToVolume: no POSX,POSY defined for the volume, using default aligning");
    		for (int i=0;i<X.length;i++) {
    			int x = (int)(X[i]/coef + volume.sizeX/2);
    			// The apex is placed at sizeY / 4.55, about 109 for a 500-pixel axis, and centred
    			// horizontally.
    			int y = (int)(Y[i]/coef + volume.sizeY/4.55);
    			ctrlPoints.add(new Point(x,y));
    		}
    	}
    	RxLogWriter.LOG.debug("PanoramicCurve scaled size:" );
    	return ctrlPoints;
    }
    
    /**
     * Moves every point of the list in place so the point at the index PanoramicFit.getIndexMinY
     * returns lands on minPoint, and returns the same list. If that point is at (120, 40) and
     * minPoint is (100, 30), every point shifts by (−20, −10). An empty list comes back unchanged.
     */
    public static LinkedList <Point> alignToPoint(LinkedList <Point> curve, Point minPoint) {
    	if (!curve.isEmpty()) {
    		int minEstPointIndex = PanoramicFit.getIndexMinY(curve);
    		Point minEstPoint = curve.get(minEstPointIndex); 
             
    		RxLogWriter.LOG.debug("alignToPoint: minStdPoint  (" + minPoint.x + "," + minPoint.y + ")");
    		RxLogWriter.LOG.debug("alignToPoint: minEstPoint  (" + minEstPoint.x + "," + minEstPoint.y + ") Index: " + minEstPointIndex);
             
    		int dX = minEstPoint.x - minPoint.x;
    		int dY = minEstPoint.y - minPoint.y;
    		RxLogWriter.LOG.debug("alignToPoint: dX:" + dX + "  dY:" + dY + "\n");
             
    		for (Point p : curve) {
    			p.x -= dX;
    			p.y -= dY;
    		}
    	}        
    	return curve;
    }
 	
    /**
     * Copies the points into coordinate arrays so the array overload computes the box.
     */
    public static Point[] getBoundaryBox(LinkedList <Point> ctrlPoints) {
    	
    	double[] X = new double[ctrlPoints.size()];
    	double[] Y = new double[ctrlPoints.size()];
    	int i=0;
    	for(Point p: ctrlPoints) {
    		X[i] = p.x;
    		Y[i] = p.y;
    		i++; 
    	}
    	return getBoundaryBox(X,Y);
    }

    /**
     * Returns {top-left, bottom-right} with coordinates truncated to int. Maxima start at 0, so a
     * set whose largest x or largest y is 0 or less, like an empty one, falls to the branch that
     * returns two (0, 0) corners.
     */
    public static Point[] getBoundaryBox(double[] X, double[] Y) {
    	// find overal coordinate left top (x,y), and right bootom(x.y) of curve arrays
		Point boxLeftCorner = new Point();
		Point boxRightCorner = new Point();
		
		boxLeftCorner.x = Integer.MAX_VALUE;
		boxLeftCorner. y = Integer.MAX_VALUE;
		boxRightCorner.x = 0;
		boxRightCorner.y = 0;
		
		for (int i = 0; i < X.length; i++) {
			if (X[i] < boxLeftCorner.x) {
				boxLeftCorner.x = (int)X[i];
			}
			if (X[i] > boxRightCorner.x) {
				boxRightCorner.x = (int)X[i];
			}
		}
		for (int i = 0; i < Y.length; i++) {
			if (Y[i] < boxLeftCorner.y) {
				boxLeftCorner.y = (int)Y[i];
			}
			if (Y[i] > boxRightCorner.y) {
				boxRightCorner.y = (int)Y[i];
			}
		}
		
		if (boxLeftCorner.x!= Integer.MAX_VALUE && boxLeftCorner.y != Integer.MAX_VALUE && boxRightCorner.x != 0 && boxRightCorner.y != 0) {
			int curveWidth = boxRightCorner.x - boxLeftCorner.x;
			int curveHeigh = boxRightCorner.y - boxLeftCorner.y;
			RxLogWriter.LOG.debug("getBoundaryBox: width: " + curveWidth + " height: " + curveHeigh);
			return new Point[]{boxLeftCorner, boxRightCorner};
		} else {
			boxLeftCorner.x = 0; boxLeftCorner.y = 0;
			boxRightCorner.x = 0; boxRightCorner.y = 0;
			return new Point[]{boxLeftCorner, boxRightCorner};
		}
    }
    
    /**
     * Places the 19-point extended standard set in the volume, then moves it onto the detected
     * curve. The detected curve must not be empty, because its lowest point is read by index.
     */
    public static LinkedList <Point> addExtCurvePoints(LinkedList <Point> curve, VolumePosition volume) {
    	// merge detected curve with standard extended curve points
    	// adjust curve alignment by shifting standard points to the detected curve point with minimal y
    	double[] X = new double [] {};
    	double[] Y = new double [] {};
    	
    	Object [] points = new Object[]{};
    	points = getStandardCtrlPointsExt();
    	X = (double[])points[0];
    	Y = (double[])points[1];
       	
    	LinkedList <Point> curveStd = alignToVolume(X, Y, volume);
    	int minStdPointIndex = PanoramicFit.getIndexMinY(curveStd);
    	int minEstPointIndex = PanoramicFit.getIndexMinY(curve);
    	
    	Point minStdPoint = curveStd.get(minStdPointIndex);
    	Point minEstPoint = curve.get(minEstPointIndex);
    	
    	int dX = minEstPoint.x - minStdPoint.x;
    	int dY = minEstPoint.y - minStdPoint.y;
     	// Here the standard points move onto the detected curve, the reverse direction of
     	// alignToPoint; the detected curve's points are not changed.
     	for (Point p : curveStd) {
			p.x += dX;
			p.y += dY;
		}
    	minStdPoint = curveStd.get(PanoramicFit.getIndexMinY(curveStd));
     	minEstPoint = curve.get(PanoramicFit.getIndexMinY(curve));
     	
     	// The detected curve is passed first and the shifted standard curve second; how points
     	// combine is up to PanoramicFit.mergeCurvePoints.
     	LinkedList <Point> curveMerged = PanoramicFit.mergeCurvePoints(curve, curveStd);
    	return curveMerged;
    }
    
    public static LinkedList <Point> toPointList(double[] X, double[] Y) {
    	// just convert two coordinate vectors to a point list
    	LinkedList<Point> list = new LinkedList<Point>();
    	for (int i = 0; i<X.length;i++) {
    		// Coordinates are truncated towards zero, and Y must hold at least as many entries as
    		// X.
    		list.add(new Point((int)X[i],(int)Y[i]));
    	}
    	return list;
    }
    
    /**
     * Writes two debug lines, for example title "A" with X {1.0, 2.0} gives "A_X = [1.0, 2.0 ];",
     * and likewise for Y.
     */
    public static void dumpCurve(Object[] points, String title){
    	double[] X = new double [] {};
    	double[] Y = new double [] {};
    	X = (double[])points[0];
    	Y = (double[])points[1];
    	
    	String str = new String(title +"_X = [");
    	for (int i = 0;i<X.length;i++) {
    		str += X[i];
    		if (i != X.length - 1) {
    			str += ", ";
    		}
    	}
    	str += " ];";
    	RxLogWriter.LOG.debug(str);
    	
    	str = new String(title + "_Y = [");
    	for (int i = 0;i<Y.length;i++) {
    		str += Y[i];
    		if (i != Y.length - 1) {
    			str += ", ";
    		}
    	}
    	
    	str += " ];";
    	RxLogWriter.LOG.debug(str);
    	
    }
    
    /**
     * Logs three groups: the three base sets, the three 7Ext sets, then the three Ext sets; the
     * nine-point sets are not logged.
     */
    public static void dumpAllCurves() {
    	double[] X = new double [] {};
    	double[] Y = new double [] {};
    	Object[] points = new Object[]{};
    	
    	RxLogWriter.LOG.debug("\n");
    	points = getStandardCtrlPoints();
    	dumpCurve(points,"StandardCtrlPoints");
    	points = getStandardVCtrlPoints();
    	dumpCurve(points,"StandardVCtrlPoints");
    	points = getStandardBoxCtrlPoints();
    	dumpCurve(points,"StandardBoxCtrlPoints");
    	RxLogWriter.LOG.debug("\n");
    	
    	points = getStandardCtrlPoints7Ext();
    	dumpCurve(points,"StandardCtrlPoints7Ext");
    	points = getStandardVCtrlPoints7Ext();
    	dumpCurve(points,"StandardVCtrlPoints7Ext");
    	points = getStandardBoxCtrlPoints7Ext();
    	dumpCurve(points,"StandardBoxCtrlPoints7Ext");   	
    	RxLogWriter.LOG.debug("\n");
    	
    	points = getStandardCtrlPointsExt();
    	dumpCurve(points,"StandardCtrlPointsExt");
    	points = getStandardVCtrlPointsExt();
    	dumpCurve(points,"StandardVCtrlPointsExt");
    	points = getStandardBoxCtrlPointsExt();
    	dumpCurve(points,"StandardBoxCtrlPointsExt"); 
    	RxLogWriter.LOG.debug("\n");
    }
}
