package torrotor.renderer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;

/**
 * Mouse translation of the rendered volume (right drag) whose translation can also be set from
 * the stored view, so that the behaviour continues from it.
 */
public class MyMouseTranslate extends MouseTranslate
{
	private final CubeRenderer m_Renderer;

	public MyMouseTranslate(CubeRenderer renderer)
	{
		super();
		m_Renderer = renderer;
	}

	/**
	 * Puts the transform group at this translation, keeping its rotation and scale.
	 */
	public void setTranslation(Vector3d translation)
	{
		// transformGroup stays null until the behaviour is given a group; until then this does
		// nothing.
		if (transformGroup == null || translation == null)
			return;
		Transform3D t = new Transform3D();
		// The current transform is read first so that rotation and scale survive; only the
		// translation is replaced. The group needs transform read and write capabilities when it
		// is live.
		transformGroup.getTransform(t);
		t.setTranslation(translation);
		transformGroup.setTransform(t);
	}

	public CubeRenderer getRenderer()
	{
		return m_Renderer;
	}
}
