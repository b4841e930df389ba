/*
 * Builds a ring mesh of 64 triangle strips around the z axis, each strip joining two neighbouring
 * ring angles across 13 tube positions, with normals pointing out from the tube centre. The
 * colouring and material objects stay writable so setSelected can recolour them while the shape is
 * live.
 */
package torrotor.tools;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A ring (torus) in the x-y plane around the origin: the handle of one rotation axis of the 3D
 * rotation tool. Its colour brightens while it is selected; drawn on top it ignores the depth
 * buffer so it stays visible inside the volume.
 */
public class Torus extends Shape3D
{
	private static final int MAJOR_SEGMENTS = 64, MINOR_SEGMENTS = 12;
	private final Color3f m_Color;
	private final ColoringAttributes m_Coloring;
	private final Material m_Material;
	private boolean m_Selected = false;

	public Torus(float majorRadius, float minorRadius, Color3f color, boolean drawOnTop)
	{
		m_Color = new Color3f(color);
		// Each strip alternates ring angles i and i+1 for every tube step 0..MINOR_SEGMENTS
		// inclusive, so 13 steps give 26 vertices and the tube closes at its seam.
		int stripLen = 2 * (MINOR_SEGMENTS + 1);
		int[] strips = new int[MAJOR_SEGMENTS];
		java.util.Arrays.fill(strips, stripLen);
		TriangleStripArray tsa = new TriangleStripArray(MAJOR_SEGMENTS * stripLen,
				GeometryArray.COORDINATES | GeometryArray.NORMALS, strips);
		int v = 0;
		for (int i = 0; i < MAJOR_SEGMENTS; i++)
		{
			for (int j = 0; j <= MINOR_SEGMENTS; j++)
			{
				for (int k = 0; k < 2; k++)
				{
					// k picks the current or next ring angle; for i = 63 and k = 1 this is 2π, so
					// the last strip meets the first.
					double u = 2 * Math.PI * (i + k) / MAJOR_SEGMENTS;
					double w = 2 * Math.PI * j / MINOR_SEGMENTS;
					float cx = (float) Math.cos(u), cy = (float) Math.sin(u);
					// Unit direction from the tube's centre circle to the surface; the vertex is
					// the centre point plus minorRadius times it.
					float nx = (float) (Math.cos(w) * cx), ny = (float) (Math.cos(w) * cy), nz = (float) Math.sin(w);
					tsa.setCoordinate(v, new Point3f(majorRadius * cx + minorRadius * nx, majorRadius * cy + minorRadius * ny,
							minorRadius * nz));
					tsa.setNormal(v, new Vector3f(nx, ny, nz));
					v++;
				}
			}
		}
		setGeometry(tsa);
		Appearance app = new Appearance();
		m_Coloring = new ColoringAttributes(m_Color, ColoringAttributes.SHADE_GOURAUD);
		// Without these capabilities setSelected could not change the colours after the shape is
		// live.
		m_Coloring.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		app.setColoringAttributes(m_Coloring);
		m_Material = new Material(m_Color, new Color3f(0, 0, 0), m_Color, new Color3f(1, 1, 1), 32f);
		m_Material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		app.setMaterial(m_Material);
		if (drawOnTop)
		{
			RenderingAttributes ra = new RenderingAttributes();
			ra.setDepthBufferEnable(false);
			app.setRenderingAttributes(ra);
		}
		setAppearance(app);
		setPickable(false);
	}

	public boolean isSelected()
	{
		return m_Selected;
	}

	/** A selected ring is drawn brighter (halfway to white). */
	public void setSelected(boolean selected)
	{
		m_Selected = selected;
		// A copy keeps the base colour unchanged, so deselecting restores it exactly; red (1,0,0)
		// selected becomes (1,0.5,0.5).
		Color3f c = new Color3f(m_Color);
		if (selected)
			c.interpolate(new Color3f(1, 1, 1), 0.5f);
		m_Coloring.setColor(c);
		m_Material.setDiffuseColor(c);
		m_Material.setAmbientColor(c);
	}
}
