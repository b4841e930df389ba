/*
 * Builds the 3D display of a point of interest: one sphere plus text and no lines, so no line
 * coordinates are allocated. The full constructor reads only the first annotation vertex, scales
 * it by 1/1000 and picks its transform group from its surface overlay. Both updateCoordinates
 * overloads do nothing, since this shape has no line geometry to keep in sync.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public class ShapePointOfInterest extends MeasurementShape3D
{
	public ShapePointOfInterest( CAnnotation cannotation, int[] groups, Transform3D []tfx )
	{
		super( cannotation );
		
		m_NumOfVertices = 1;
		m_NumOfLineArrayCoordinates = 0;
		m_BgSpheres = new BranchGroup[ m_NumOfVertices ];
		m_Spheres = new Sphere[m_NumOfVertices];
		m_Vertices = new Point3d[m_NumOfVertices];
		m_TfxGroups = new int[ m_NumOfVertices ];		
		
		LinkedList<AnnotationVertex> vertices = m_CAnnotation.getVertices();
		
		if( vertices != null )
		{
			{
				// Only the first vertex is read; an empty list makes LinkedList.get(0) throw.
				AnnotationVertex vertex = vertices.get(0);
				m_Vertices[0] = new Point3d( vertex.getX() / 1000, vertex.getY() / 1000, vertex.getZ() / 1000 );
				int index = vertex.getSurfaceOverlayID();
				
				// Group 0 when the vertex lies on the overlay given by groups[0], otherwise group
				// 1.
				if( vertex.getSurfaceOverlayID() == groups[0] )
					m_TfxGroups[0] = 0;
				else
					m_TfxGroups[0] = 1;
				
				m_Spheres[0] = createMeasurementSphere( 0, tfx );				        					
				
				// One vertex is all this shape needs, so loading it always finishes the shape.
				m_IsFinished = true;
			}
			
			createMeasurementText( tfx );
		}
	}
	
	public ShapePointOfInterest( CAnnotation cannotation )
	{
		super( cannotation );
		
		m_NumOfVertices = 1;
		m_NumOfLineArrayCoordinates = 0;
		m_BgSpheres = new BranchGroup[ m_NumOfVertices ];
		m_Spheres = new Sphere[m_NumOfVertices];
		m_Vertices = new Point3d[m_NumOfVertices];
		m_TfxGroups = new int[ m_NumOfVertices ];	
	}
	
	@Override
	public void updateCoordinates( Transform3D[] tfx )
	{		
	}
	
	@Override
	public void updateCoordinates( Point3d point, Transform3D tfx )
	{
	}
}
