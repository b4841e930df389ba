/*
 * Returns an overlay model's control points with the cube orientation's rotation undone by its
 * rotation matrix or, when no rotation is set, as a copy made of new Point3d objects, so changes
 * to that list leave the model untouched.
 */
package torrotor.implant;

import java.util.LinkedList;

import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;

public class SurfaceOverlayModelTools 
{
	
	//---- returns the control points with the cube rotation undone, or a copy of them
	
	public static LinkedList<Point3d> getRotatedCtrlPoints( 
			CubeOrientation orientation,
			OverlayModel overlayModel )
	{
		LinkedList<Point3d> ctrlPoints = overlayModel.getCtrlPoints();
		LinkedList<Point3d> rotatedCtrlPoints = null;
		if( orientation.rotationSet() )
		{
			rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints( ctrlPoints );
		}
		else
		{
			rotatedCtrlPoints = copy( ctrlPoints );
		}
		return rotatedCtrlPoints;
	}
	
	public static LinkedList<Point3d> copy( LinkedList<Point3d> points )
	{
		LinkedList<Point3d> cpoints = new LinkedList<Point3d>();
		for( Point3d p : points )
		{
			cpoints.add( new Point3d( p.x, p.y, p.z ) );
		}
		return cpoints;
	}

}
