/*
 * Wraps a CAnnotation together with the ids of an upper and a lower surface overlay group, and
 * builds from it a measurement series and a 3D shape chosen by the annotation type. One
 * constructor starts an empty red, visible annotation whose shape appears lazily on the first
 * addVertex; the other takes an existing annotation and builds series and shapes at once. Later
 * callers pass the lower group's transform through updateCoordinates, while the upper group always
 * gets an identity transform, and isFinished reports when the annotation holds as many vertices as
 * the shape needs.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public class SurfaceMeasurement  
{
	/**
	 * Index into m_GroupIds and into the two-element transform arrays handed to the shape.
	 */
	static final int GROUP_UPPER				= 0;
	static final int GROUP_LOWER				= 1;
	
	private CAnnotation			m_CAnnotation;
	private MeasurementSeries	m_Series;
	private MeasurementShape3D	m_Shape;
	private int[]				m_GroupIds;

	/**
	 * Leaves m_Series and m_Shape null, so getMeas must not be called before a series exists, and
	 * the shape is only made by addVertex.
	 */
	public SurfaceMeasurement(int imageId, String name, int type, int upperGroupId, int lowerGroupId) 
	{
		// Create a new CAnnotation object
		m_CAnnotation = new CAnnotation(imageId, type);
		m_CAnnotation.setColor(Color.RED);
		m_CAnnotation.setVisible(true);
		
		m_GroupIds		= new int[2];
		m_GroupIds[GROUP_UPPER]		= upperGroupId;
		m_GroupIds[GROUP_LOWER]		= lowerGroupId;
		
		m_CAnnotation.setText(name);
	}
	
	/*
	 * Constructs a surface measurement object using the specified surface overlay group ids
	 *  
	 */
	public SurfaceMeasurement(CAnnotation cannotation, int upperGroupId, int lowerGroupId) 
	{
		// Only the reference is stored, so vertices added to this annotation elsewhere are seen by
		// the getters here.
		m_CAnnotation = cannotation;
		
		m_GroupIds		= new int[2];
		m_GroupIds[GROUP_UPPER]		= upperGroupId;
		m_GroupIds[GROUP_LOWER]		= lowerGroupId;
		
		// Create series based on vertices
		Transform3D tfxCoordinateSystem = new Transform3D();
		createSeries(tfxCoordinateSystem);
				
		createShapes();
	}

	///////////////////////////////////////////////////////////////////////////
	// Access
	///////////////////////////////////////////////////////////////////////////
	public LinkedList<AnnotationVertex> getUpperJawVertices() 
	{
		// Vertices are chosen by overlay id, so if both group ids are equal each matching vertex
		// lands in both the upper and the lower list.
		LinkedList<AnnotationVertex>	upperVertices = new LinkedList<>();
		
		for(AnnotationVertex vertex : m_CAnnotation.getVertices())
		{
			if ( vertex.getSurfaceOverlayID() == m_GroupIds[GROUP_UPPER]) 
			{
				upperVertices.add(vertex);
			}
		}
		
		return upperVertices;
	}
	
	public LinkedList<AnnotationVertex> getLowerJawVertices() 
	{
		LinkedList<AnnotationVertex>	lowerVertices = new LinkedList<>();
		
		for(AnnotationVertex vertex : m_CAnnotation.getVertices())
		{
			if (vertex.getSurfaceOverlayID() == m_GroupIds[GROUP_LOWER]) 
			{
				lowerVertices.add(vertex);
			}
		}
		
		return lowerVertices;
	}

	public void createSeries( Transform3D tfxCoordinateSystem) 
	{
		LinkedList<AnnotationVertex> vertices = m_CAnnotation.getVertices();
		// With no vertices no series is made and m_Series keeps whatever it held before.
		if( vertices == null || vertices.size() < 1 )
			return;
		Point3d[] v = new Point3d[vertices.size()];

		// Scale vertex coordinates by 1/1000
		for (int i = 0; i < vertices.size(); i++) 
		{
			AnnotationVertex vertex = vertices.get(i);
			// For example x = 1500 becomes 1.5.
			v[i] = new Point3d(vertex.getX() / 1000.0, vertex.getY()/ 1000.0, vertex.getZ()/ 1000.0);
		}

		// Distance and angle series are computed with this identity matrix, not with the caller's
		// transform.
		Matrix4d t = new Matrix4d();
		t.setIdentity();
		
		// Annotation types: 61 = point of interest, 62 = distance, 63 = angle
		if (m_CAnnotation.getType() == 61) {
			// Every series is tied to the lower group id only.
			m_Series = new SeriesPointOfInterest(m_CAnnotation, m_GroupIds[GROUP_LOWER]);
		} else if (m_CAnnotation.getType() == 62) {
			m_Series = new SeriesDistance(m_CAnnotation, m_GroupIds[GROUP_LOWER]);
			m_Series.computeDistance(t);
		}
		
		if (m_CAnnotation.getType() == 63) {
			m_Series = new SeriesAngle(m_CAnnotation, m_GroupIds[GROUP_LOWER]);
			m_Series.computeAngle(t);
		}
	}
	
	private void createShapes() 
	{
		Transform3D tfx[] = new Transform3D[2];
		tfx[GROUP_UPPER] = new Transform3D();
		tfx[GROUP_LOWER] = new Transform3D();
		
		// Any type other than 61 or 62 falls through to an angle shape.
		if (m_CAnnotation.getType() == 61) {
			m_Shape = new ShapePointOfInterest(m_CAnnotation, m_GroupIds, tfx);
		} else if (m_CAnnotation.getType() == 62) {
			m_Shape = new ShapeDistance(m_CAnnotation, m_GroupIds, tfx);

		}else
			m_Shape = new ShapeAngle(m_CAnnotation, m_GroupIds, tfx);
	}
	
	public void addVertex(AnnotationVertex vertex, int group, Transform3D tfxLower) 
	{
		// The upper group stays untransformed; the lower group gets a copy of tfxLower, so the
		// caller may change its own transform afterwards.
		Transform3D tfx[] = new Transform3D[2];
		tfx[GROUP_UPPER] = new Transform3D();
		tfx[GROUP_LOWER] = new Transform3D(tfxLower);
		
		if (m_Shape == null ) 
		{
			if (m_CAnnotation.getType() == 61) 
				m_Shape = new ShapePointOfInterest(m_CAnnotation);
			else if (m_CAnnotation.getType() == 62)
				m_Shape = new ShapeDistance(m_CAnnotation);
			else	// Angle..
				m_Shape = new ShapeAngle(m_CAnnotation);
		}
		
		m_Shape.addVertex(vertex, group, tfx);
	}
	
	public void updateCoordinates(Transform3D tfxLower) 
	{
		if( m_Shape == null )	return;
		Transform3D tfx[] = new Transform3D[2];
		tfx[GROUP_UPPER] = new Transform3D();
		tfx[GROUP_LOWER] = new Transform3D(tfxLower);
		
		m_Shape.updateCoordinates(tfx);
	}
	
	public void updateCoordinates(Point3d point, Transform3D tfx) 
	{
		if(m_Shape == null)		return;
		m_Shape.updateCoordinates(point, tfx);
	}

	public boolean isFinished()
	{
		if( m_Shape == null )	return false;
		// True once the annotation's vertex count equals what the shape reports; for instance a
		// shape reporting two vertices is finished when the second vertex has been added.
		return m_CAnnotation.getVertices().size() == m_Shape.getNumOfVertices();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Access functions
	///////////////////////////////////////////////////////////////////////////
	public CAnnotation getCAnnotation() {
		return m_CAnnotation;
	}


	public int[] getGroupIds() {
		return m_GroupIds;
	}
	
	public MeasurementShape3D getShape() {
		return m_Shape;
	}
	
	public MeasurementSeries getSeries() {
		return m_Series;
	}
	
	public int getLowerGroupId() {
		return m_GroupIds[GROUP_LOWER];
	}
	
	public double getMeas() {
		// Needs a series, which only the second constructor or createSeries creates, and only for
		// types 61, 62 and 63.
		return m_Series.m_Meas;
	}
}
