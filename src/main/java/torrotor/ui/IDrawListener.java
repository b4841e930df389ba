package torrotor.ui;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Interface for classes which are listening on changes of already drawn or
 * clipped parts.
 * <p>
 * 
 * 
 */
public interface IDrawListener 
{
	/**
	 * Informs if editing process of a drawing is completed.
	 * 
	 * @param coords
	 * @param intersection
	 * @param normal
	 * @param bRemove
	 */
	public void drawingDone(ArrayList<Point2D.Double> coords, Point3d intersection, Vector3d normal, boolean bRemove);
}
