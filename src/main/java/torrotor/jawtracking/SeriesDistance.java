/*
 * Records one distance measurement over time as an XY series of time against the distance between
 * the annotation's two vertices. Each delayedAdd overload calls computeDistance for a pose, which
 * leaves its result in the inherited m_Meas, and then queues a (distance, time) pair in a
 * synchronized list. completeDelayedAdd later moves all queued pairs into the chart series in one
 * pass under the list's lock. The getters for angle and coordinate series return null, since this
 * series type only produces distance.
 */
package torrotor.jawtracking;

import sellemex.types.CAnnotation;

public class SeriesDistance extends MeasurementSeries
{
	/**
	 * Field initializers run after the superclass constructor returns, so the key is the
	 * annotation text as the superclass left it; updateSeriesKey resets it when that text changes.
	 */
	private org.jfree.data.xy.XYSeries m_SeriesDistance = new org.jfree.data.xy.XYSeries( m_CAnnotation.getText() );
	
	/**
	 * Pairs computed by delayedAdd wait here until completeDelayedAdd copies them into
	 * m_SeriesDistance.
	 */
	private java.util.List<DistanceTimePair> m_DelayedAddListDistance;
	
	private class DistanceTimePair
	{
		public double m_Distance;
		public double m_Time;
		
		public DistanceTimePair( double dist, double time )
		{
			m_Distance = dist;
			m_Time = time;
		}
	}
	
	public SeriesDistance( CAnnotation cannotation, int lowerGroupId )
	{
		super( cannotation, lowerGroupId );
		
		// Caps the chart series, so once the cap is reached each new point pushes out the oldest.
		m_SeriesDistance.setMaximumItemCount( m_MaxNumberOfSamples );
		// Single add and clear calls are atomic; completeDelayedAdd takes the list's lock for its
		// loop and clear.
		m_DelayedAddListDistance = java.util.Collections.synchronizedList(new java.util.ArrayList<DistanceTimePair>() );
	}
	
	@Override
	public void delayedAdd( javax.vecmath.Matrix4d pose, javax.vecmath.Matrix4d userCoordinateSystem, double time )
	{
		// computeDistance writes m_Meas, which is read on the next line, so the two steps must
		// stay in this order.
		computeDistance( pose );
		m_DelayedAddListDistance.add( new DistanceTimePair( m_Meas, time ) );
	}
	
	@Override
	public void delayedAdd( java.util.ArrayList<sellemex.types.Pose> poses, javax.vecmath.Matrix4d userCoordinateSystem )
	{
		for( sellemex.types.Pose pose:poses )
		{
			// Only the lower-jaw matrix of each pose is used; vertices in the upper group are left
			// untransformed.
			computeDistance( pose.m_LowerMat );
			m_DelayedAddListDistance.add( new DistanceTimePair( m_Meas, pose.m_time ) );
		}		
	}	

	@Override
	public void completeDelayedAdd()
	{
		synchronized( m_DelayedAddListDistance )
		{
			for(DistanceTimePair t : m_DelayedAddListDistance )
			{
				// Time goes on the x axis and distance on the y axis.
				m_SeriesDistance.add( t.m_Time , t.m_Distance );
			}
			// Clearing inside the same lock keeps pairs queued during the loop from being dropped
			// unseen.
			m_DelayedAddListDistance.clear();
		}
	}	
	
	@Override
	public void computeDistance( javax.vecmath.Matrix4d t )
	{
		// Works on copies so the stored vertices are never moved by the transform.
		javax.vecmath.Point3d p1 = new javax.vecmath.Point3d( m_Vertices[0] );
		javax.vecmath.Point3d p2 = new javax.vecmath.Point3d( m_Vertices[1] );
		
		// Only vertices flagged as belonging to the lower group follow the pose: with p1 at
		// (0,0,0) in the upper group, p2 at (0,0,1) in the lower group and t translating by 1
		// along z, p2 becomes (0,0,2) and m_Meas becomes 2.
		if( m_GroupLower[0] )
			t.transform( p1 );
		
		if( m_GroupLower[1] )
			t.transform( p2 );
		
		m_Meas = p1.distance( p2 );
	}
	
	@Override public void computeAngle( javax.vecmath.Matrix4d t )
	{
	}
	
	@Override public org.jfree.data.xy.XYSeries getSeriesDistance()
	{
		return m_SeriesDistance;
	}

	@Override public org.jfree.data.xy.XYSeries getSeriesAngle()
	{	
		return null;
	}
	
	@Override public void clearSeries()
	{
		m_SeriesDistance.clear();
		// Also drops queued pairs, so a later completeDelayedAdd cannot bring back samples from
		// before the clear.
		m_DelayedAddListDistance.clear();
	}
	
	@Override
	public void updateSeriesKey()
	{
		m_SeriesDistance.setKey( m_CAnnotation.getText() );
	}
	
	@Override
	public org.jfree.data.xy.XYSeries getSeriesX()
	{
		return null;
	}
	
	@Override
	public org.jfree.data.xy.XYSeries getSeriesY()
	{
		return null;
	}	
	
	@Override
	public org.jfree.data.xy.XYSeries getSeriesZ()
	{
		return null;
	}

	@Override
	public org.jfree.data.xy.XYSeries getTimeSeriesX()
	{
		return null;
	}
	
	@Override
	public org.jfree.data.xy.XYSeries getTimeSeriesY()
	{
		return null;
	}	
	
	@Override
	public org.jfree.data.xy.XYSeries getTimeSeriesZ()
	{
		return null;
	}	
}
