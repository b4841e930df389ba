/*
 * Tracks a single point of interest on the jaw, producing three time series of its x, y and z
 * offsets and three projection series that pair two of those offsets with each other. delayedAdd
 * transforms the annotation's first vertex by the lower-jaw pose, when that vertex is in the lower
 * group, and then by the user coordinate system. It queues the result, and the first point ever
 * queued is kept as the centre that all plotted values are measured from. completeDelayedAdd
 * drains the queue into the six series, while clearSeries empties everything and resets the
 * centre, so the next sample starts a new origin. getPOICoordinates computes the same transformed
 * points for a pose list without touching any series.
 */
package torrotor.jawtracking;

import sellemex.types.CAnnotation;

public class SeriesPointOfInterest extends MeasurementSeries
{
	/**
	 * Origin for every plotted value; null until the first delayedAdd and again after clearSeries.
	 */
	private javax.vecmath.Point3d m_SeriesCenter;
	/**
	 * These three series are projections: X holds (y,z), Y holds (x,z) and Z holds (x,y), each as
	 * an offset from m_SeriesCenter.
	 */
	private org.jfree.data.xy.XYSeries m_SeriesX;
	private org.jfree.data.xy.XYSeries m_SeriesY;
	private org.jfree.data.xy.XYSeries m_SeriesZ;	
	/**
	 * Offset from the centre against time along one axis; only these three series are capped at
	 * m_MaxNumberOfSamples.
	 */
	private org.jfree.data.xy.XYSeries m_TimeSeriesX;
	private org.jfree.data.xy.XYSeries m_TimeSeriesY;
	private org.jfree.data.xy.XYSeries m_TimeSeriesZ;	
	private java.util.List<TransformedPointTimePair> m_DelayedAddList;
	
	private class TransformedPointTimePair
	{
		public javax.vecmath.Point3d m_p;
		public double m_time;
		
		public TransformedPointTimePair( javax.vecmath.Point3d p, double time )
		{
			m_p = p;
			m_time = time;
		}
	}
	
	/**
	 * Filled by copying components, so it never shares an instance with a queued point.
	 */
	private final javax.vecmath.Point3d m_LatestCoordinate = new javax.vecmath.Point3d();
	
	public SeriesPointOfInterest( CAnnotation cannotation, int lowerGroupId )
	{
		super( cannotation, lowerGroupId );
		
		// The second argument turns off auto-sorting, so points keep the order in which they are
		// added.
		m_SeriesX = new org.jfree.data.xy.XYSeries( m_CAnnotation.getText(), false );
		m_SeriesY = new org.jfree.data.xy.XYSeries( m_CAnnotation.getText(), false );
		m_SeriesZ = new org.jfree.data.xy.XYSeries( m_CAnnotation.getText(), false );
		
		m_TimeSeriesX = new org.jfree.data.xy.XYSeries( m_CAnnotation.getText(), false );
		m_TimeSeriesY = new org.jfree.data.xy.XYSeries( m_CAnnotation.getText(), false );
		m_TimeSeriesZ = new org.jfree.data.xy.XYSeries( m_CAnnotation.getText(), false );
		
		m_TimeSeriesX.setMaximumItemCount(m_MaxNumberOfSamples);
		m_TimeSeriesY.setMaximumItemCount(m_MaxNumberOfSamples);
		m_TimeSeriesZ.setMaximumItemCount(m_MaxNumberOfSamples);
		
		m_DelayedAddList = java.util.Collections.synchronizedList(new java.util.ArrayList<TransformedPointTimePair>() );
	}
	
	@Override
	public void delayedAdd( javax.vecmath.Matrix4d pose, javax.vecmath.Matrix4d userCoordinateSystem, double time )
	{
		javax.vecmath.Point3d p =  calculateTransform( pose, userCoordinateSystem ); 
		
		// The centre is set before the point is queued, so completeDelayedAdd finds it set
		// whenever the queue holds entries.
		if( m_SeriesCenter == null )
			m_SeriesCenter = new javax.vecmath.Point3d( p );
		
		m_DelayedAddList.add( new TransformedPointTimePair( p, time ) );
		
		setLatestCoordinates( p );
	}
	
	@Override
	public void delayedAdd( java.util.ArrayList<sellemex.types.Pose> poses, javax.vecmath.Matrix4d userCoordinateSystem )
	{
		for( sellemex.types.Pose pose:poses )
		{
			delayedAdd( pose.m_LowerMat, userCoordinateSystem, pose.m_time );
		}
	}
	
	/**
	 * 
	 * @param poses
	 * @param userCoordinateSystem
	 * @param transformToStartPointCoordinateSystem - should the reference coordinate system be translated to start point of first pose (ignored if list of poses is not available)
	 * @return
	 */
	public java.util.ArrayList<javax.vecmath.Point3d> getPOICoordinates( java.util.ArrayList<sellemex.types.Pose> poses, javax.vecmath.Matrix4d userCoordinateSystem, boolean transformToStartPointCoordinateSystem )
	{
		// Returns an empty list when poses is null.
		java.util.ArrayList<javax.vecmath.Point3d> points = new java.util.ArrayList<javax.vecmath.Point3d>();
		
		if( userCoordinateSystem == null )
		{
			// A null user coordinate system falls back to identity, so only the jaw pose is
			// applied.
			userCoordinateSystem = new javax.vecmath.Matrix4d();
			userCoordinateSystem.setIdentity();
		}
		
		if( poses!=null )
		{
			for( sellemex.types.Pose pose:poses )
			{
				points.add(calculateTransform(pose.m_LowerMat, userCoordinateSystem));
			}
			
			if( transformToStartPointCoordinateSystem && points.size() > 0 )
			{
				// The first point is copied because points.get(0) is itself zeroed on the first
				// pass of the loop; subtracting the live reference would leave every later point
				// unchanged.
				javax.vecmath.Point3d firstPoint = new javax.vecmath.Point3d( points.get(0) );
				
				for( javax.vecmath.Point3d p:points )
				{
					p.sub(firstPoint);
				}
			}
		}
		
		return points;
	}
	
	private javax.vecmath.Point3d calculateTransform( javax.vecmath.Matrix4d lowerJawMatrix, javax.vecmath.Matrix4d userCoordinateSystem ) 
	{
		//\todo this only works if there is only ONE point of interest point added in jaw tracking view, this needs
		//to be refined in order to allow for adding several points
		javax.vecmath.Point3d point = new javax.vecmath.Point3d(m_Vertices[0]);
		
		// The lower-jaw matrix is applied only when the vertex belongs to the lower group, while
		// the user coordinate system is always applied afterwards.
		if (m_GroupLower[0])
			lowerJawMatrix.transform(point);		
 
		userCoordinateSystem.transform(point);
		
		return point;			
	}
	
	@Override
	public void completeDelayedAdd()
	{	
		// Reset on each call, so the first queued point of every batch always reaches the
		// projection series.
		javax.vecmath.Point3d lastPoint = null;
		
		synchronized( m_DelayedAddList )
		{
		for(TransformedPointTimePair t : m_DelayedAddList )
		{
			m_TimeSeriesX.add( t.m_time , t.m_p.x - m_SeriesCenter.x );
			m_TimeSeriesY.add( t.m_time , t.m_p.y - m_SeriesCenter.y );
			m_TimeSeriesZ.add( t.m_time , t.m_p.z - m_SeriesCenter.z );
			
			// Projection points closer than 0.1 to the last added point are skipped, while the
			// time series take every sample: after (0,0,0), a point at (0.05,0,0) is skipped and
			// one at (0.2,0,0) is added and becomes the new reference.
			if( lastPoint == null || lastPoint.distance(t.m_p) > 0.1 ) 
			{
				m_SeriesX.add( t.m_p.y - m_SeriesCenter.y, t.m_p.z - m_SeriesCenter.z );
				m_SeriesY.add( t.m_p.x - m_SeriesCenter.x, t.m_p.z - m_SeriesCenter.z );
				m_SeriesZ.add( t.m_p.x - m_SeriesCenter.x, t.m_p.y - m_SeriesCenter.y );
				
				lastPoint = new javax.vecmath.Point3d(t.m_p);
			}
		}
		
		m_DelayedAddList.clear();
		}
	}
	
	private void setLatestCoordinates( javax.vecmath.Point3d p )
	{
		m_LatestCoordinate.x = p.x;
		m_LatestCoordinate.y = p.y;
		m_LatestCoordinate.z = p.z;
	}
	
	public javax.vecmath.Point3d getLatestCoordinate()
	{
		// Returns null until a first point has set the centre; otherwise it returns a new point
		// relative to the centre, which callers may change freely.
		if( m_SeriesCenter != null)
			return new javax.vecmath.Point3d( m_LatestCoordinate.x - m_SeriesCenter.x, m_LatestCoordinate.y - m_SeriesCenter.y, m_LatestCoordinate.z - m_SeriesCenter.z );
		else
			return null;
	}

	@Override
	public void computeDistance( javax.vecmath.Matrix4d t )
	{
	}

	@Override
	public void computeAngle( javax.vecmath.Matrix4d t )
	{
	}
	
	@Override
	public void updateSeriesKey()
	{
		m_TimeSeriesX.setKey( m_CAnnotation.getText() );
		m_TimeSeriesY.setKey( m_CAnnotation.getText() );
		m_TimeSeriesZ.setKey( m_CAnnotation.getText() );
		
		m_SeriesX.setKey( m_CAnnotation.getText() );
		m_SeriesY.setKey( m_CAnnotation.getText() );
		m_SeriesZ.setKey( m_CAnnotation.getText() );
	}
	
	@Override
	public org.jfree.data.xy.XYSeries getSeriesX()
	{
		return m_SeriesX;
	}
	
	@Override
	public org.jfree.data.xy.XYSeries getSeriesY()
	{
		return m_SeriesY;
	}	
	
	@Override
	public org.jfree.data.xy.XYSeries getSeriesZ()
	{
		return m_SeriesZ;
	}
	
	@Override
	public org.jfree.data.xy.XYSeries getTimeSeriesX()
	{
		return m_TimeSeriesX;
	}
	
	@Override
	public org.jfree.data.xy.XYSeries getTimeSeriesY()
	{
		return m_TimeSeriesY;
	}	
	
	@Override
	public org.jfree.data.xy.XYSeries getTimeSeriesZ()
	{
		return m_TimeSeriesZ;
	}	

	@Override
	public void clearSeries()
	{
		m_SeriesX.clear();
		m_SeriesY.clear();
		m_SeriesZ.clear();
		m_TimeSeriesX.clear();
		m_TimeSeriesY.clear();
		m_TimeSeriesZ.clear();
		m_DelayedAddList.clear();
		
		// Nulling the centre makes the next delayedAdd take its point as the new origin.
		m_SeriesCenter = null;
	}
	
	@Override public org.jfree.data.xy.XYSeries getSeriesDistance()
	{
		return null;
	}
	
	@Override public org.jfree.data.xy.XYSeries getSeriesAngle()
	{
		return null;
	}	
}
