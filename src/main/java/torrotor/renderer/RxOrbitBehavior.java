package torrotor.renderer;

import javax.media.j3d.Canvas3D;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

/**
 * Orbit, zoom and pan of the view platform around the rotation centre for the STL model views:
 * Java3D's orbit behaviour with the settings of these views (all motions on).
 */
public class RxOrbitBehavior extends OrbitBehavior
{
	public RxOrbitBehavior(Canvas3D canvas)
	{
		// REVERSE_ALL turns round the mouse direction of rotation, translation and zoom.
		super(canvas, OrbitBehavior.REVERSE_ALL);
		setRotateEnable(true);
		setTranslateEnable(true);
		setZoomEnable(true);
	}
}
