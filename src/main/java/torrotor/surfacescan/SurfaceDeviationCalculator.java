/*
 * Computes, for every point of grid A, a signed deviation from the triangulated surface of grid B,
 * turns those deviations into colors from a fixed 256-entry blue-to-red table, and answers point
 * queries against them. The constructor must build the kd-tree over B before
 * calculateDistanceArray runs, because that method returns at once without it. The tree over A is
 * built afterwards and serves only findClosestDistance and getClosestPoint. Results live in
 * m_DistanceArray and m_IndexOfClosestInB, both indexed like A, and triangle tests reuse instance
 * scratch vectors.
 */
package torrotor.surfacescan;

import edu.wlu.cs.levy.CG.KDTree;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

public class SurfaceDeviationCalculator {

	/**
	 * m_KDTreeA maps A coordinates to A indices for the query methods; m_KDTreeB maps B
	 * coordinates to B indices for the distance pass. Null points are inserted in neither.
	 */
	KDTree<Integer> m_KDTreeA, m_KDTreeB;
	/**
	 * m_After holds the constructor's A points and m_Before its B points; both are row-major grids
	 * in which null marks a missing sample.
	 */
	Point3f[] m_After;
	Point3f[] m_Before;	
	/**
	 * Grid sizes; the neighbour tests in calculateDistanceArray read m_DimX_B and m_DimY_B.
	 */
	int m_DimX_B = 0, m_DimY_B = 0, m_DimX_A = 0, m_DimY_A = 0;
	/**
	 * For each A index, the B index returned as its nearest neighbour, or -1 when that lookup
	 * threw.
	 */
	private int[] m_IndexOfClosestInB = null;
	/**
	 * Deviation per A index: signed when a triangle of B was found, unsigned otherwise, and NaN
	 * for null A points or failed lookups.
	 */
	private double[] m_DistanceArray = null;	
	/**
	 * Built once per class load and read by getDeviationColorMap and getDeviationColorArray; index
	 * 0 is dark blue and 255 is dark red.
	 */
	static Color3f[] m_PseudoLUT = null;
	
	/**
	 * Scratch vectors overwritten by each getSquaredPntDistFromTriangle call, so no allocation
	 * happens per triangle; calls on one instance share them.
	 */
	Vector3d m_Diff = null;
	Vector3d m_Edge0 = null;
	Vector3d m_Edge1 = null;
	Vector3d m_CrossVec = null;
	Vector3d m_V0Vec = null;
	Vector3d m_PointVec = null;
	/**
	 * Normal per A point, indexed like m_After; its direction decides the sign of each deviation.
	 */
	Vector3f[] m_Normals;

	static {
		m_PseudoLUT = new Color3f[256];
		// Seven stops, from dark blue through blue, cyan, green and light yellow to red and dark
		// red.
		Color[] colors = {	new Color(0, 0, 0.35f), 
							new Color(0, 0, 1f), 
							new Color(0.2f, 1f, 1f), 
							new Color(0f, 1f, 0f), 
							new Color(1f, 1f, 0.4f),
							new Color(1f, 0f, 0f),
							new Color(0.35f, 0f, 0f)};
		// Stop positions at sixths of the range; calculatePseudoLUT reads only each x, so the y
		// value of 10 has no effect.
		Point2D[] points = {new Point2D.Double(0, 10), 
						  	new Point2D.Double(0.1666, 10),
						  	new Point2D.Double(0.3333, 10),
						  	new Point2D.Double(0.5, 10),
						  	new Point2D.Double(0.6666, 10),
						  	new Point2D.Double(0.8333, 10),
						  	new Point2D.Double(1, 10)};
		calculatePseudoLUT(m_PseudoLUT, points, colors);
	}

	/**
	 * Constructor
	 * @param normals array of normal vectors simultaneous with points of A
	 * @param A array of points
	 * @param B array of simultaneous points
	 * @param dimX_B number of points in X dimension in array B 
	 * @param dimY_B number of points in Y dimension in array B
	 * @param dimX_A number of points in X dimension in array A
	 * @param dimY_A number of points in Y dimension in array A
	 */
	public SurfaceDeviationCalculator(Vector3f[] normals, Point3f[] A, Point3f[] B, int dimX_B, int dimY_B, int dimX_A, int dimY_A) {
		m_Normals = normals;
		m_After = A;
		m_Before = B;
		m_DimX_B = dimX_B;
		m_DimY_B = dimY_B;
		m_DimX_A = dimX_A;
		m_DimY_A = dimY_A;
		
		// Both result arrays follow A's indexing and length.
		m_IndexOfClosestInB = new int[m_After.length];
		m_DistanceArray = new double[m_After.length];
		m_Diff = new Vector3d();
		m_Edge0 = new Vector3d();
		m_Edge1 = new Vector3d();
		m_CrossVec = new Vector3d();
		m_V0Vec = new Vector3d();
		m_PointVec = new Vector3d(); 
		// Tree B must exist before the next call, which otherwise returns without filling
		// anything.
		createKDTree(m_Before, "B");
		calculateDistanceArray();
		// Tree A is needed only by the lookup methods, which map an arbitrary point to the nearest
		// A sample.
		createKDTree(m_After, "A");
	}
	
	/**
	 * Drops every array, tree and scratch vector so they can be collected. Afterwards
	 * findClosestDistance returns NaN and getClosestPoint returns null because their failures are
	 * caught, while getDeviationColorArray dereferences the null fields.
	 */
	public void cleanUp() {
		m_KDTreeA = null;
		m_KDTreeB = null;
		m_After = null;
		m_Before = null;
		m_DistanceArray = null;
		m_IndexOfClosestInB = null;
		m_Diff = null;
		m_Edge0 = null;
		m_Edge1 = null;
		m_CrossVec = null;
		m_V0Vec = null;
		m_PointVec = null;
		m_Normals = null;
	}
	
    /**
     * Fills the 256-entry lut with a gradient through the given colors at the given relative positions.
     * @return false if points or colors are missing
     */
    public static boolean calculatePseudoLUT(Color3f[] lut, Point2D[] points, Color[] colors) {
	    // Returns false before drawing if either array is null.
	    if(points == null || colors == null)
	        return false;
	
	    // A table created here is local to this call, so the caller sees results only in a table
	    // it passed in.
	    if(lut == null)
	        lut = new Color3f[256];
	
	    // The gradient is rasterised into a 256x1 image and read back, so each table entry is one
	    // pixel.
	    BufferedImage b = new BufferedImage(256,1,BufferedImage.TYPE_INT_ARGB);
    	Graphics2D bg2 = b.createGraphics();
    	// A background in the first color covers any pixel no segment reaches.
    	bg2.setPaint(colors[0]);
    	bg2.fillRect(0,0,256,1);
	
    	Point2D p1 = new Point2D.Double(0,0), p2 = new Point2D.Double(0,0);
    	// One gradient segment per pair of neighbouring stops; a null stop or color returns false
    	// before any table entry is written, since the readback comes after this loop.
    	for(int i = 0; i < colors.length-1; i++) {
	        if(points[i] == null || colors[i] == null)
	            return false;
	
	        // Stop positions are fractions of 256. Example: segment 0 spans x 0 to 0.1666*256 =
	        // 42.65, and segment 5 starts at 0.8333*256 = 213.3.
	        p1.setLocation(points[i].getX()*256, 0);
	        p2.setLocation(points[i+1].getX()*256, 0);
	        GradientPaint gp = new GradientPaint(p1,colors[i],p2,colors[i+1]);
	        // The rectangle starts at p1 and is p2.x pixels wide, so it runs past p2 in the end
	        // color; the next segment, drawn later, paints over that overlap. Example: segment 1
	        // fills x 42 to 126, and segment 2 repaints from 85 on.
	        int width = (int)p2.getX();
	        // The last segment is cut to end at pixel 255: 256 - 213 = 43 pixels wide.
	        if(i == colors.length-2) 
	        	width = 256 - (int)p1.getX();
	        
	        bg2.setPaint(gp);
	        bg2.fill(new Rectangle((int)p1.getX(),0,width,1));
	    }
    	// getRGB returns packed ARGB; Color(int) drops the alpha, and Color3f holds each component
    	// in 0..1.
    	for(int i = 0; i < 256; i++) {
	        Color rgb = new Color(b.getRGB(i,0));
	        lut[i] = new Color3f(rgb); 
    	}
    	bg2.dispose();
    	return true;
    }
    
    /**
     * Builds a 128x16 image of the deviation color scale.
     */
    public static BufferedImage getDeviationColorMap() {
        // 128 columns, each drawn as a vertical line over the full 16-pixel height.
        BufferedImage image = new BufferedImage(128, 16, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        Color color = null;
        float[] colorArray = {0, 0, 0};

        for (int i = 0; i < 128; i++) {
            // Samples every second entry, 0, 2 and so on up to 254, so the strip runs from dark
            // blue on the left to dark red on the right.
            m_PseudoLUT[2 * i].get(colorArray);
            color = new Color(colorArray[0], colorArray[1], colorArray[2]);
            g2d.setColor(color);
            g2d.drawLine(i, 0, i, image.getHeight());
        }
        return image;
    }

    
    /**
     * Writes one table color per deviation into resultColors, allocating the array and any null
     * entries and reusing existing Color3f objects. Only max - min matters. A supplied array must
     * be no longer than m_DistanceArray, since its length drives the loop.
     */
    public Color3f[] getDeviationColorArray(double min, double max, Color3f[] resultColors) {
    	double spectrumWidth = max - min;
    	int pos = 0;

    	if(resultColors == null)
    		resultColors = new Color3f[m_After.length]; 

    	for(int i = 0; i < resultColors.length; ++i) {
    		if(resultColors[i] == null)
    			resultColors[i] = new Color3f();    		
    		
    		// Points without a deviation are shown white.
    		if(Double.isNaN(m_DistanceArray[i])) {
    			resultColors[i].set(new Color(255, 255, 255));
    		} else {
				double dist = m_DistanceArray[i];
				// Deviations are clamped to plus or minus the width, so larger ones saturate at
				// the table ends.
				if (dist < -spectrumWidth)
					dist = -spectrumWidth;
				else if (dist > spectrumWidth)
					dist = spectrumWidth;

				// Scale the distance so it lies exactly on the color spectrum
				double dpos = -dist / spectrumWidth * 127.5;
				// Positive deviations move toward index 0 (blue) and negative ones toward 255
				// (red). Example: width 2 and deviation 0.5 give -0.25*127.5 + 127.5 = 95.625,
				// truncated to 95. Deviation +2 gives 0, deviation -2 gives 255, and zero gives
				// 127. A width of zero makes dpos NaN, which casts to 0.
				dpos += 127.5;
				pos = (int) dpos;
				if (pos < 0)
					pos = 0;
				else if (pos > 255)
					pos = 255;

				resultColors[i].set(SurfaceDeviationCalculator.m_PseudoLUT[pos]);
    		}
    	}
    	return resultColors;
    }
	    
	/**
	 * For each A point, finds its nearest B sample, tests up to six grid triangles of B that share
	 * that sample, and stores the smallest point-to-triangle distance, signed by A's normal.
	 */
	public void calculateDistanceArray()
	{		
		// Without tree B no lookup is possible, and the arrays keep their zero values.
		if(m_KDTreeB == null)
			return;

		int i, x = 0, y = 0, v0, v1, v2;
		int closestTriangle = 0;
		double distSquared, minSquaredDistance = Double.MAX_VALUE;		
		int minV0 = 0, minV1 = 0, minV2 = 0;
		double[] minDistSquared = {0};
		Point3d b0, b1, b2, a;
		
		// closestTriangle and the minimum are reset for each point, so no result carries over from
		// the previous point.
		for(i = 0; i < m_After.length; ++i) {
			minSquaredDistance = Double.MAX_VALUE;
			
			if(m_After[i] == null) {
				m_DistanceArray[i] = Double.NaN;
				continue;
			}
			
			// Find the closest point in B, the result is saved in the array m_IndexOfClosestInB
			closestTriangle = -1;
			// Fills m_IndexOfClosestInB[i], and puts the squared distance to that sample in
			// minDistSquared[0].
			findClosestPoint(i, minDistSquared);
			if(m_IndexOfClosestInB[i] < 0) {
				m_DistanceArray[i] = Double.NaN;
				continue;
			}			
			// Row-major position in B. Example: with m_DimX_B 100, index 205 gives x 5 and y 2.
			x = m_IndexOfClosestInB[i] % m_DimX_B;
			y = m_IndexOfClosestInB[i] / m_DimX_B;

			// Testing all closest triangles for distance
			// First triangle, in 3D up (010 - 0-10-1)
			if(x > 0 && y > 0) {
				v0 = m_IndexOfClosestInB[i];
				v1 = m_IndexOfClosestInB[i] - m_DimX_B;
				v2 = m_IndexOfClosestInB[i] - 1;
				if(m_Before[v0] != null && m_Before[v1] != null && m_Before[v2] != null) {
					b0 = new Point3d(m_Before[v0]);
					b1 = new Point3d(m_Before[v1]);
					b2 = new Point3d(m_Before[v2]);
					a = new Point3d(m_After[i]);						
					distSquared = getSquaredPntDistFromTriangle(b0, b1, b2, a);
					// The strict comparison keeps the earlier triangle on a tie.
					if(distSquared < minSquaredDistance) {
						minSquaredDistance = distSquared;
						closestTriangle = 1;
						minV0 = v0;
						minV1 = v1;
						minV2 = v2;
					}
				}
			}
			
			// Next triangle, in 3D up-up-down (0-10-110)
			if(x > 0 && y < m_DimY_B-1) {
				v0 = m_IndexOfClosestInB[i];
				v1 = m_IndexOfClosestInB[i] - 1;
				v2 = m_IndexOfClosestInB[i] + m_DimX_B - 1;
				if(m_Before[v0] != null && m_Before[v1] != null && m_Before[v2] != null) {
					b0 = new Point3d(m_Before[v0]);
					b1 = new Point3d(m_Before[v1]);
					b2 = new Point3d(m_Before[v2]);
					a = new Point3d(m_After[i]);
					distSquared = getSquaredPntDistFromTriangle(b0, b1, b2, a);
					if(distSquared < minSquaredDistance) {
						minSquaredDistance = distSquared;
						closestTriangle = 2;
						minV0 = v0;
						minV1 = v1;
						minV2 = v2;
					}
				}
			}
			
			// Same bounds as the previous test, because the next-row-left neighbour requires x >
			// 0.
			if(x > 0 && y < m_DimY_B-1) {
				v0 = m_IndexOfClosestInB[i];
				v1 = m_IndexOfClosestInB[i] + m_DimX_B - 1;
				v2 = m_IndexOfClosestInB[i] + m_DimX_B;
				if(m_Before[v0] != null && m_Before[v1] != null && m_Before[v2] != null) {
					b0 = new Point3d(m_Before[v0]);
					b1 = new Point3d(m_Before[v1]);
					b2 = new Point3d(m_Before[v2]);
					a = new Point3d(m_After[i]);
					distSquared = getSquaredPntDistFromTriangle(b0, b1, b2, a);
					if(distSquared < minSquaredDistance) {
						minSquaredDistance = distSquared;
						closestTriangle = 3;
						minV0 = v0;
						minV1 = v1;
						minV2 = v2;
					}
				}				
			}
			
			// Next triangle, in 3D down-down-up (0110-1)
			if(x < m_DimX_B-1 && y < m_DimY_B-1) {
				v0 = m_IndexOfClosestInB[i];
				v1 = m_IndexOfClosestInB[i] + m_DimX_B;
				v2 = m_IndexOfClosestInB[i] + 1;
				if(m_Before[v0] != null && m_Before[v1] != null && m_Before[v2] != null) {
					b0 = new Point3d(m_Before[v0]);
					b1 = new Point3d(m_Before[v1]);
					b2 = new Point3d(m_Before[v2]);
					a = new Point3d(m_After[i]);
					distSquared = getSquaredPntDistFromTriangle(b0, b1, b2, a);
					if(distSquared < minSquaredDistance) {
						minSquaredDistance = distSquared;
						closestTriangle = 4;
						minV0 = v0;
						minV1 = v1;
						minV2 = v2;
					}
				}				
			}
			
			// Next triangle, in 3D down (0-110)
			if(x < m_DimX_B-1 && y > 0) {
				v0 = m_IndexOfClosestInB[i];
				v1 = m_IndexOfClosestInB[i] + 1;
				v2 = m_IndexOfClosestInB[i] - m_DimX_B + 1;
				if(m_Before[v0] != null && m_Before[v1] != null && m_Before[v2] != null) {
					b0 = new Point3d(m_Before[v0]);
					b1 = new Point3d(m_Before[v1]);
					b2 = new Point3d(m_Before[v2]);
					a = new Point3d(m_After[i]);
					distSquared = getSquaredPntDistFromTriangle(b0, b1, b2, a);
					if(distSquared < minSquaredDistance) {
						minSquaredDistance = distSquared;
						closestTriangle = 5;
						minV0 = v0;
						minV1 = v1;
						minV2 = v2;
					}
				}				
			}
			// Same bounds as triangle 5, since both use the previous row's right neighbour.
			if(x < m_DimX_B-1 && y > 0) {
				v0 = m_IndexOfClosestInB[i];
				v1 = m_IndexOfClosestInB[i] - m_DimX_B + 1;
				v2 = m_IndexOfClosestInB[i] - m_DimX_B;
				if(m_Before[v0] != null && m_Before[v1] != null && m_Before[v2] != null) {
					b0 = new Point3d(m_Before[v0]);
					b1 = new Point3d(m_Before[v1]);
					b2 = new Point3d(m_Before[v2]);
					a = new Point3d(m_After[i]);
					distSquared = getSquaredPntDistFromTriangle(b0, b1, b2, a);
					if(distSquared < minSquaredDistance) {
						minSquaredDistance = distSquared;
						closestTriangle = 6;
						minV0 = v0;
						minV1 = v1;
						minV2 = v2;
					}
				}				
			}
			// If a triangle was found, the side of the normal plane its centroid lies on gives the sign
			// of the distance, otherwise the unsigned distance to the closest point in B is stored
			if(closestTriangle > 0) {
				Vector3f V0Vec = new Vector3f(m_After[i]);
				// d = -n·a makes n·p + d equal n·(p - a), the signed offset of p from the A point
				// along the normal. m_Normals must hold a non-null entry at every A index that
				// reaches this branch.
				double d = -m_Normals[i].dot(V0Vec); 
				Vector3f pointVec = new Vector3f(m_Before[minV0].x + m_Before[minV1].x + m_Before[minV2].x,
												m_Before[minV0].y + m_Before[minV1].y + m_Before[minV2].y,
												m_Before[minV0].z + m_Before[minV1].z + m_Before[minV2].z);
				pointVec.scale(0.33333333f);
				// Example: normal (0,0,1), an A point at z 0 and a centroid at z -0.3 give -0.3,
				// so the deviation is negative. A centroid exactly on the plane gives sign 0 and
				// therefore a deviation of 0.
				int direction = (int)Math.signum(m_Normals[i].dot(pointVec) + d);
				m_DistanceArray[i] = direction * Math.sqrt(minSquaredDistance);
			} else
				m_DistanceArray[i] = Math.sqrt(minDistSquared[0]);			
		}
	}

   	/**
   	 * Builds a 3-dimensional tree over mesh, storing each non-null point's array index as its
   	 * value.
   	 */
   	protected void createKDTree(Point3f[] mesh, String treeName) {
   		int i = 0;
   		double key[];
   		KDTree<Integer> kDTree = null;
   		
   		// Names are compared by reference, so the interned literal "B" from the constructor
   		// selects tree B, and any other name selects tree A.
   		if(treeName == "B") {
   			m_KDTreeB = null;
   			m_KDTreeB = new KDTree<Integer>(3);
   			kDTree = m_KDTreeB;
   		} else {
   			m_KDTreeA = null;
   			m_KDTreeA = new KDTree<Integer>(3);
   			kDTree = m_KDTreeA;
   		}

   		for (i = 0; i < mesh.length; i++) { 
   			if(mesh[i] != null) {
	   			key = new double[] {mesh[i].x, mesh[i].y, mesh[i].z};
	   			// Any exception from insert is discarded, and the loop moves on to the next point.
	   			try { 
	   				kDTree.insert(key, new Integer(i)); 
	   			} catch(Exception e) {}
   			}
   		}
   	}

    /**
     * Returns the stored deviation of the A sample nearest to hitPoint, so a point between samples
     * takes its neighbour's value without interpolation. Any exception, including a tree cleared
     * by cleanUp, is logged at debug level and leaves NaN.
     */
    public double findClosestDistance(Point3d hitPoint) {
        double distance = Double.NaN;
        double[] key = new double[3];
        int closestPoint = -1;
		try {            
			key[0] = hitPoint.x;
			key[1] = hitPoint.y;
			key[2] = hitPoint.z;
			
			closestPoint = m_KDTreeA.nearest(key);
			if(m_After[closestPoint] != null)
				distance = m_DistanceArray[closestPoint];
        } catch (Exception kse) {
			RxLogWriter.LOG.debug("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");							
        }        
        return distance;
    }

    /**
     * Finds the A sample nearest to hitPoint and returns a copy of the B sample recorded as that
     * sample's nearest neighbour. It returns null when the A sample is null or any step throws.
     */
    public Point3f getClosestPoint(Point3f hitPoint) {
        double distance = Double.NaN;
        double[] key = new double[3];
        int closestPoint = -1;
        Point3f closest = null;
        int indexOfBefore = 0;
		try {            
			key[0] = hitPoint.x;
			key[1] = hitPoint.y;
			key[2] = hitPoint.z;
			
			closestPoint = m_KDTreeA.nearest(key);
			if(m_After[closestPoint] == null)
				return null;
			
			// Relies on the distance pass having filled this index. A stored -1 or a null B sample
			// makes the next line throw, and the catch turns that into a null result.
			indexOfBefore = m_IndexOfClosestInB[closestPoint];			
			closest = new Point3f(m_Before[indexOfBefore]);
        } catch (Exception kse) {
			RxLogWriter.LOG.debug("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");							
		}        
        return closest;  
    }
    
    /**
     * Stores the nearest B index for A point i in m_IndexOfClosestInB. When that B sample and the
     * output array exist, it also puts their squared distance in minDistSquared[0].
     */
    private void findClosestPoint(int i, double[] minDistSquared) {
        double[] key = new double[3];
        int closestPoint = -1;
		try {
            key[0] = m_After[i].x;
            key[1] = m_After[i].y;
            key[2] = m_After[i].z;
			
			closestPoint = m_KDTreeB.nearest(key);
			if(m_Before[closestPoint] != null && minDistSquared != null 
						&& minDistSquared.length > 0)
				minDistSquared[0] = m_After[i].distanceSquared(m_Before[closestPoint]);
			else
				minDistSquared[0] = Double.NaN;
		} catch (Exception kse) {
			RxLogWriter.LOG.debug("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");							
		}
		// This runs after the catch, so a failed lookup stores -1, which calculateDistanceArray
		// treats as no result.
		m_IndexOfClosestInB[i] = closestPoint;
    }

    /**
     * Returns the squared distance from point to triangle V0 V1 V2 by minimising Q(s,t) = |V0 -
     * point + s·edge0 + t·edge1|² over s, t ≥ 0 and s + t ≤ 1. The coefficients below expand Q as
     * a00 s² + 2 a01 st + a11 t² + 2 b0 s + 2 b1 t + c. The region tests then choose the interior,
     * an edge or a vertex.
     */
    public double getSquaredPntDistFromTriangle(Point3d V0, Point3d V1, Point3d V2, Point3d point) {
		Vector3d diff = m_Diff;
		diff.sub(V0, point);
		Vector3d edge0 = m_Edge0;
		edge0.sub(V1, V0);
		Vector3d edge1 = m_Edge1;
		edge1.sub(V2, V0);
		
		double a00 = edge0.lengthSquared();
		double a01 = edge0.dot(edge1);
		double a11 = edge1.lengthSquared();
		double b0  = diff.dot(edge0);
		double b1  = diff.dot(edge1);
		double c   = diff.lengthSquared();
		// s and t below are the unconstrained minimiser scaled by det, so regions are tested
		// against det without dividing. Region 0 (s ≥ 0, t ≥ 0, s + t ≤ det) is inside the
		// triangle; every other region clamps to the nearest edge or vertex.
		double det = Math.abs(a00*a11 - a01*a01);
		double s   = a01*b1 - a11*b0;
		double t   = a01*b0 - a00*b1;
		double sqrDistance;
		
		if ( s + t <= det )
		{
			if ( s < 0 )
			{
			    if ( t < 0 )  // region 4
			    {
					if ( b0 < 0 )
					{
					    t = 0;
					    if ( -b0 >= a00 )
					    {
							s = 1;
							sqrDistance = a00 + 2*b0 + c;
					    }
					    else
					    {
							s = -b0/a00;
							sqrDistance = b0*s + c;
					    }
					}
					else
					{
					    s = 0;
					    if ( b1 >= 0 )
					    {
							t = 0;
							sqrDistance = c;
					    }
					    else if ( -b1 >= a11 )
					    {
							t = 1;
							sqrDistance = a11 + 2*b1 + c;
					    }
					    else
					    {
							t = -b1/a11;
							sqrDistance = b1*t + c;
					    }
					}
			    }
			    else  // region 3 
			    {
					s = 0;
					if ( b1 >= 0 )
					{
					    t = 0;
					    sqrDistance = c;
					}
					else if ( -b1 >= a11 )
					{
					    t = 1;
					    sqrDistance = a11 + 2*b1 + c;
					}
					else
					{
					    t = -b1/a11;
					    sqrDistance = b1*t + c;
					}
			    }
			}
			else if ( t < 0 )  // region 5 
			{
			    t = 0;
			    if ( b0 >= 0 )
			    {
					s = 0;
					sqrDistance = c;
			    }
			    else if ( -b0 >= a00 )
			    {
					s = 1;
					sqrDistance = a00 + 2*b0 + c;
			    }
			    else
			    {
					s = -b0/a00;
					sqrDistance = b0*s + c;
			    }
			}
			else  // region 0 
			{
			    // Example: triangle (0,0,0), (1,0,0), (0,1,0) and point (0.25,0.25,1) give a00 =
			    // a11 = 1, a01 = 0, b0 = b1 = -0.25, c = 1.125 and det = 1. So s = t = 0.25, and
			    // the result is -0.0625 - 0.0625 + 1.125 = 1, the height above the plane.
			    double invDet = 1/det;
			    s *= invDet;
			    t *= invDet;
			    sqrDistance = s*(a00*s + a01*t + 2*b0) + t*(a01*s + a11*t + 2*b1) + c;
			}
		}
		else
		{
			double tmp0, tmp1, numer, denom;
		
		    if ( s < 0 )  // region 2 
		    {
				tmp0 = a01 + b0;
				tmp1 = a11 + b1;
				if ( tmp1 > tmp0 )
				{
				    numer = tmp1 - tmp0;
				    denom = a00 - 2*a01 + a11;
				    if ( numer >= denom )
				    {
						s = 1;
						t = 0;
						sqrDistance = a00 + 2*b0 + c;
				    }
				    else
				    {
						s = numer/denom;
						t = 1 - s;
						sqrDistance = s*(a00*s + a01*t + 2*b0) + t*(a01*s + a11*t + 2*b1) + c;
				    }
				}
				else
				{
				    s = 0;
				    if ( tmp1 <= 0 )
				    {
						t = 1;
						sqrDistance = a11 + 2*b1 + c;
				    }
				    else if ( b1 >= 0 )
				    {
						t = 0;
						sqrDistance = c;
				    }
				    else
				    {
						t = -b1/a11;
						sqrDistance = b1*t + c;
				    }
				}
		    }
		    else if ( t < 0 )  // region 6 
		    {
				tmp0 = a01 + b1;
				tmp1 = a00 + b0;
				if ( tmp1 > tmp0 )
				{
				    numer = tmp1 - tmp0;
				    denom = a00 - 2*a01 + a11;
				    if ( numer >= denom )
				    {
						t = 1;
						s = 0;
						sqrDistance = a11 + 2*b1 + c;
				    }
				    else
				    {
						t = numer/denom;
						s = 1 - t;
						sqrDistance = s*(a00*s + a01*t + 2*b0) + t*(a01*s + a11*t + 2*b1) + c;
				    }
				}
				else
				{
				    t = 0;
				    if ( tmp1 <= 0 )
				    {
						s = 1;
						sqrDistance = a00 + 2*b0 + c;
				    }
				    else if ( b0 >= 0 )
				    {
						s = 0;
						sqrDistance = c;
				    }
				    else
				    {
						s = -b0/a00;
						sqrDistance = b0*s + c;
				    }
				}
		    }
		    else  // region 1 
		    {
				numer = a11 + b1 - a01 - b0;
				if ( numer <= 0 )
				{
				    s = 0;
				    t = 1;
				    sqrDistance = a11 + 2*b1 + c;
				}
				else
				{
				    denom = a00 - 2*a01 + a11;
				    if ( numer >= denom )
				    {
						s = 1;
						t = 0;
						sqrDistance = a00 + 2*b0 + c;
				    }
				    else
				    {
						// In region 1 the minimum lies on edge V1V2, and the parameter is split as
						// s = numer/denom and t = 1 - s.
						s = numer/denom;
						t = 1 - s;
						sqrDistance = s*(a00*s + a01*t + 2*b0) + t*(a01*s + a11*t + 2*b1) + c;
				    }
				}
		    }
		}
		// account for numerical round-off error
		if ( sqrDistance < 0 )
		{
		    sqrDistance = 0;
		}
		
		// The result is never negative because of the clamp above, and the caller takes its square
		// root.
		return sqrDistance;
    }
}
