/*
 * Holds one contour: its points in two forms (Point2D and RxVector2), the bounding-box min and max
 * corners, and a center point. The fields are public, and the plain setters store the given
 * references as they are. The copy constructor, which copy() uses, gives the new object its own
 * arrays and its own min, max and center points, but it shares the point objects stored in the
 * arrays. equalsNearly compares only the Point2D arrays, element by element, within a fixed
 * tolerance.
 */
package renvitec.smiledesign.abstracts;

import java.awt.geom.Point2D;
import java.util.Arrays;

import sellemex.math.RxVector2;

/*
 * this class keeps all contour data inside.
 * actual list of points which form continuos line
 * coordinates of central point which can be treated as location for mapping (moving)
 * bounding box defined by min and max points
 * 
 */
public class ContourData
{
	public Point2D[] m_contour;
	/**
	 * No method here keeps this array in step with m_contour; each array is set separately.
	 */
	public RxVector2[] m_contourRxVector;
	public Point2D m_minPoint;
	public Point2D m_maxPoint;
	public Point2D m_centerPoint;	
	
	//-----------------------------------------------------------------------------
	
	public ContourData()
	{
		
	}

	//-----------------------------------------------------------------------------
	
	public ContourData(ContourData v)
	{
		// The source must have both arrays and all three points non-null, since their lengths and
		// coordinates are read without checks.
		setContourPointsAsCopy(v.getContourPoints());
		setContourPointsAsCopy(v.getContourPointsRxVector());

		Point2D minP = v.getMinPoint();
		Point2D maxP = v.getMaxPoint();
		Point2D centerP = v.getCenterPoint();
		
		// New Point2D.Double objects, so later setLocation calls on the copy's corners or center
		// do not affect the source.
		m_minPoint = new Point2D.Double(minP.getX(), minP.getY());
		m_maxPoint = new Point2D.Double(maxP.getX(), maxP.getY());
		m_centerPoint = new Point2D.Double(centerP.getX(), centerP.getY());
	}

	//-----------------------------------------------------------------------------
	
	public  RxVector2[] getContourPointsRxVector()
	{
		return m_contourRxVector;
	}	
	//-----------------------------------------------------------------------------
	
	public void setContourPoints(Point2D[] pnts)
	{
		// Stores the caller's array itself, so later edits to that array show up here.
		m_contour = pnts;
	}

	//-----------------------------------------------------------------------------
	
	public void setContourPoints(RxVector2[] pnts)
	{
		m_contourRxVector = pnts;
	}

	//-----------------------------------------------------------------------------
	
	public void setContourPointsAsCopy(Point2D[] pnts)
	{
		// Arrays.copyOf duplicates only the array; the Point2D elements are shared, so moving one
		// with setLocation affects both owners.
		m_contour=Arrays.copyOf(pnts, pnts.length);		
	}

	//-----------------------------------------------------------------------------
	
	public void setContourPointsAsCopy(RxVector2[] pnts)
	{
		m_contourRxVector=Arrays.copyOf(pnts, pnts.length);		
	}	
	//-----------------------------------------------------------------------------
	
	public Point2D[] getContourPoints()
	{
		return m_contour;
	}

	//-----------------------------------------------------------------------------
	
	public Point2D getMinPoint()
	{
		return m_minPoint;		
	}

	//-----------------------------------------------------------------------------
	
	public Point2D getMaxPoint()
	{
		return m_maxPoint;
	}

	//-----------------------------------------------------------------------------
	
	public Point2D getCenterPoint()
	{
		return m_centerPoint;		
	}

	//-----------------------------------------------------------------------------
	
	public void setMinPoint(Point2D v)
	{
		m_minPoint=v;		
	}

	//-----------------------------------------------------------------------------
	
	public void setMaxPoint(Point2D v)
	{
		m_maxPoint=v;		
	}

	//-----------------------------------------------------------------------------
	
	public void setCenterPoint(Point2D v)
	{
		m_centerPoint=v;		
	}

	//-----------------------------------------------------------------------------
	
	public ContourData copy()
	{
		ContourData v = new ContourData(this);
		
		return v;
	}

	//-----------------------------------------------------------------------------
	
	/*
	 * this method doesn't compare if locations of both objects are equal
	 * it just compares points which form such objects
	 */

	public boolean equalsNearly(ContourData v)
	{
		Point2D[] pnts = v.getContourPoints();
		
		// Arrays of different lengths are never nearly equal; a null array on either side throws
		// NullPointerException.
		if (pnts.length!=m_contour.length)
			return false;

		for (int i = 0; i < pnts.length; i++)
		{
			// Compares points pairwise by index, so the same points in another order or from
			// another start fail. Example: (1,1) and (1.0005,1.0005) are about 0.0007 apart and
			// pass, while (1.001,1.001) is about 0.0014 away and fails.
			if ( m_contour[i].distance( pnts[i] ) > 0.001 )
				return false;
				
		}
		
		return true;
		
	}
}
