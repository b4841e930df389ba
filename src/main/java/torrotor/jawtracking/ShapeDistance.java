/*
 * Builds the 3D display of a distance measurement: two vertices drawn as spheres and joined by one
 * line segment. m_Coordinates holds the two segment points, vertex 0 at indices 0–2 and vertex 1
 * at 3–5. The full constructor loads both vertices from the annotation, scaled by 1/1000, and
 * assigns each one a transform group from its surface overlay. The point overload of
 * updateCoordinates makes the segment end follow the pointer until sphere 1 is placed, and the
 * array overload copies each placed sphere's world position into the segment.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public class ShapeDistance extends MeasurementShape3D
{
	public ShapeDistance( CAnnotation cannotation, int[] groups, Transform3D []tfx )
	{
		super( cannotation );
		
		m_NumOfVertices = 2;
		m_NumOfLineArrayCoordinates = 2;
		m_BgSpheres = new BranchGroup[ m_NumOfVertices ];
		m_Spheres = new Sphere[m_NumOfVertices];
		m_Vertices = new Point3d[m_NumOfVertices];
		m_TfxGroups = new int[ m_NumOfVertices ];	
		m_Coordinates = new double[ m_NumOfLineArrayCoordinates * 3 ];
		
		LinkedList<AnnotationVertex> vertices = m_CAnnotation.getVertices();
		
		if( vertices != null )
		{
			for( int i = 0; i < vertices.size() ; i++)
			{
				AnnotationVertex vertex = vertices.get(i);
				// Vertex coordinates are divided by 1000 before use, so 1500 becomes 1.5.
				m_Vertices[i] = new Point3d( vertex.getX() / 1000, vertex.getY() / 1000, vertex.getZ() / 1000 );			
				int index = vertex.getSurfaceOverlayID();
				
				// Vertices on the overlay given by groups[0] use transform group 0, and every
				// other overlay uses group 1.
				if( vertex.getSurfaceOverlayID() == groups[0] )
					m_TfxGroups[i] = 0;
				else
					m_TfxGroups[i] = 1;
				
				m_Spheres[i] = createMeasurementSphere( i, tfx );
				
				if( i == m_NumOfVertices-1 )
					m_IsFinished = true;
			}
			
			// Annotations of type 61 get spheres and text but no line.
			if(  m_CAnnotation.getType() !=  61 )
				createMeasurementLineArrays( tfx );
			
			createMeasurementText( tfx );
		}
	}
	
	public ShapeDistance( CAnnotation cannotation )
	{
		super( cannotation );
		
		m_NumOfVertices = 2;
		m_NumOfLineArrayCoordinates = 2;
		m_BgSpheres = new BranchGroup[ m_NumOfVertices ];
		m_Spheres = new Sphere[m_NumOfVertices];
		m_Vertices = new Point3d[m_NumOfVertices];
		m_TfxGroups = new int[ m_NumOfVertices ];	
		m_Coordinates = new double[ m_NumOfLineArrayCoordinates * 3 ];
	}

	@Override
	public void updateCoordinates( Point3d point, Transform3D tfx )
	{
		if( m_Coordinates == null )
			return;
		
		// Once sphere 1 exists the end is fixed, and only updateGeometry runs.
		if( m_Spheres[1] == null ) 
		{
			// second vertex of vector is global coordinate
			tfx.transform( point );	
			m_Coordinates[3] = point.x;
			m_Coordinates[4] = point.y;
			m_Coordinates[5] = point.z;
		}

		updateGeometry();
	}

	@Override
	public void updateCoordinates( Transform3D[] tfx )
	{
		if( m_Coordinates == null )
			return;
		
		if( m_Spheres != null && m_Spheres.length > 1)
		{
			if( m_Spheres[0] != null )
			{
				Transform3D t = new Transform3D();
				// Transforming the origin by the local-to-world transform gives the sphere's world
				// position.
				m_Spheres[0].getLocalToVworld( t );
				
				Point3d p = new Point3d();		
				t.transform( p );
				
				m_Coordinates[0] = p.x;
				m_Coordinates[1] = p.y; 
				m_Coordinates[2] = p.z;			
			}			
			
			if( m_Spheres[1] != null )
			{
				Transform3D t = new Transform3D();
				m_Spheres[1].getLocalToVworld( t );
				
				Point3d p = new Point3d();		
				t.transform( p );
				
				m_Coordinates[3] = p.x;
				m_Coordinates[4] = p.y; 
				m_Coordinates[5] =p.z;				
			}			
		}	
		
		updateGeometry();		
	}

}
