/*
 * Builds the 3D display of an angle measurement: three vertices drawn as spheres, with two line
 * segments that share vertex 0 as their start. m_Coordinates holds four points of three doubles
 * each: vertex 0 at indices 0–2 and 6–8, the end of segment A (vertex 1) at 3–5 and the end of
 * segment B (vertex 2) at 9–11. The full constructor loads vertices from the annotation, and the
 * short one leaves them to be placed later. The point overload of updateCoordinates moves the next
 * endpoint not yet placed while the user is placing it, and the array overload reads every placed
 * sphere's world position back into the line coordinates.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public class ShapeAngle extends MeasurementShape3D
{
	public ShapeAngle( CAnnotation cannotation, int[] groups, Transform3D []tfx )
	{
		super( cannotation );
		
		// Two segments of two points each give four line points and twelve doubles.
		m_NumOfVertices = 3;
		m_NumOfLineArrayCoordinates = 2 * 2;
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
				
				// Vertices on the surface overlay given by groups[0] use transform group 0, and
				// every other overlay uses group 1.
				if( vertex.getSurfaceOverlayID() == groups[0] )
					m_TfxGroups[i] = 0;
				else
					m_TfxGroups[i] = 1;				
				
				m_Spheres[i] = createMeasurementSphere( i, tfx );
				
				// Marked finished only when the third vertex is loaded, so an annotation with
				// fewer vertices stays unfinished.
				if( i == m_NumOfVertices-1 )
					m_IsFinished = true;
			}
			
			// Annotations of type 61 get spheres and text but no line arrays.
			if(  m_CAnnotation.getType() !=  61 )
				createMeasurementLineArrays( tfx );
			
			createMeasurementText( tfx );
		}
	}
	
	public ShapeAngle( CAnnotation cannotation )
	{
		super( cannotation );
		
		m_NumOfVertices = 3;
		m_NumOfLineArrayCoordinates = 2*2;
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
		
		// Which sphere is still null decides which endpoint follows the point: without sphere 1 it
		// moves the end of A, and with only sphere 2 missing it moves the end of B.
		if( m_Spheres[1] == null ) 
		{
			//end vertex of vector A in global coordinates
			tfx.transform( point );				
			m_Coordinates[3] = point.x;
			m_Coordinates[4] = point.y;
			m_Coordinates[5] = point.z;
		}
		else if( m_Spheres[2] == null )
		{
			//end vertex of vector B in global coordinates
			tfx.transform( point );			
			m_Coordinates[9] = point.x;
			m_Coordinates[10] = point.y;
			m_Coordinates[11] = point.z;				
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
				// Transforming the origin by the sphere's local-to-world transform gives the
				// sphere centre in world coordinates.
				m_Spheres[0].getLocalToVworld( t );
				
				Point3d p = new Point3d();		
				t.transform( p );
				
				m_Coordinates[0] = p.x;
				m_Coordinates[1] = p.y; 
				m_Coordinates[2] = p.z;
				
				// Vertex 0 is written twice because it is the start of both segments.
				m_Coordinates[6] = p.x;
				m_Coordinates[7] = p.y; 
				m_Coordinates[8] = p.z;				
			}			
			
			if( m_Spheres[1] != null )
			{
				Transform3D t = new Transform3D();
				m_Spheres[1].getLocalToVworld( t );
				
				Point3d p = new Point3d();		
				t.transform( p );
				
				m_Coordinates[3] = p.x;
				m_Coordinates[4] = p.y; 
				m_Coordinates[5] = p.z;			
			}

			if( m_Spheres[2] != null )
			{
				Transform3D t = new Transform3D();
				m_Spheres[2].getLocalToVworld( t );
				
				Point3d p = new Point3d();		
				t.transform( p );
				
				m_Coordinates[9] = p.x;
				m_Coordinates[10] = p.y; 
				m_Coordinates[11] = p.z;				
			}
		}	
		
		updateGeometry();
	}
}
