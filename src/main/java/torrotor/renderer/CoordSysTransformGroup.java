package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The coordinate system shown in the 3D view: x (red), y (green) and z (blue) axes of the given
 * length, placed at the given position.
 */
public class CoordSysTransformGroup extends TransformGroup
{
	public CoordSysTransformGroup(double length, Vector3d position)
	{
		Transform3D t = new Transform3D();
		// Translation only, so the axes keep the orientation of the parent group.
		t.setTranslation(position);
		setTransform(t);
		// Two vertices per axis, both with the axis colour, so each line is one solid colour.
		LineArray axes = new LineArray(6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		Point3d o = new Point3d(0, 0, 0);
		Point3d[] ends = {new Point3d(length, 0, 0), new Point3d(0, length, 0), new Point3d(0, 0, length)};
		Color3f[] colors = {new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1)};
		for (int i = 0; i < 3; i++)
		{
			axes.setCoordinate(2 * i, o);
			axes.setCoordinate(2 * i + 1, ends[i]);
			axes.setColor(2 * i, colors[i]);
			axes.setColor(2 * i + 1, colors[i]);
		}
		// The default appearance leaves the lines unlit, so the per-vertex colours are shown as
		// they are.
		addChild(new Shape3D(axes, new Appearance()));
	}
}
