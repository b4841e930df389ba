package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;

import sellemex.math.RxVector3;
import sellemex.types.RawImage;
import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.ui.CubeOrientation;

/**
 * A plane in the 3D view textured with the axial slice of the volume at the plane's height (the
 * profile plane of the synthetic ceph). The plane is given by its corner in mm and in voxels and
 * its height and width vectors; the slice texture covers the part of the plane over the volume
 * and is transparent elsewhere.
 */
public class TexturePlane
{
	private final Shape3D m_Shape;
	private final Appearance m_Appearance;
	private RxVector3 m_CornerMM = new RxVector3(0, 0, 0);
	private RxVector3 m_CornerVoxels;
	private RxVector3 m_Height = new RxVector3(0, 1, 0);
	private RxVector3 m_Width = new RxVector3(1, 0, 0);
	private CubeRenderer m_Renderer;
	private int m_SizeX, m_SizeY, m_SizeZ;
	private double m_PixelSize = 1.0;
	/**
	 * -1 matches no slice, so the first texture load always runs.
	 */
	private int m_TextureSlice = -1;

	public TexturePlane(TexturePlaneAttr attr)
	{
		m_Appearance = new Appearance();
		m_Appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		// Blended with no extra transparency, so the texture's own alpha decides what shows;
		// outside the slice the plane is invisible.
		m_Appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f));
		// No culling, so the plane is seen from both sides.
		m_Appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		TextureAttributes ta = new TextureAttributes();
		ta.setTextureMode(TextureAttributes.REPLACE);
		m_Appearance.setTextureAttributes(ta);
		m_Shape = new Shape3D();
		m_Shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_Shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_Shape.setAppearance(m_Appearance);
		setValues(attr);
	}

	public Shape3D getShape()
	{
		return m_Shape;
	}

	/**
	 * Takes the plane position from the attribute; the texture follows when the slice changed.
	 */
	public void setValues(TexturePlaneAttr attr)
	{
		if (attr.getCornerInMM() != null)
			m_CornerMM = attr.getCornerInMM();
		// Taken even when null; the texture then uses the middle slice.
		m_CornerVoxels = attr.getCornerInVoxels();
		if (attr.getUnitHeight() != null)
			m_Height = attr.getUnitHeight();
		if (attr.getUnitWidth() != null)
			m_Width = attr.getUnitWidth();
		m_Shape.removeAllGeometries();
		m_Shape.addGeometry(getTexturePlaneGeometry());
		// The geometry follows every change. The texture is rebuilt only when a renderer is set
		// and the voxel slice differs from the one shown.
		if (m_Renderer != null && m_CornerVoxels != null && (int) m_CornerVoxels.z != m_TextureSlice)
			updateTexture();
	}

	/**
	 * Uses the volume of the renderer for the texture; sizes in voxels, pixel size in mm.
	 */
	public void setTexture(CubeOrientation orientation, CubeRenderer renderer, int sizeX, int sizeY, int sizeZ, double pixelSize)
	{
		m_Renderer = renderer;
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		m_PixelSize = pixelSize;
		updateTexture();
	}

	private void updateTexture()
	{
		RawImage raw = m_Renderer.m_RawImage;
		if (raw == null || raw.getData16() == null || m_SizeX <= 0 || m_SizeY <= 0)
			return;
		// Clamped to the frames present, so a corner below or above the volume shows the first or
		// last slice.
		int z = m_CornerVoxels == null ? m_SizeZ / 2 : (int) m_CornerVoxels.z;
		z = Math.max(0, Math.min(raw.getNumFrames() - 1, z));
		short[] slice = raw.getData16()[z];
		// Texture sides are rounded up to powers of two; the unused part stays transparent zero.
		int w = Volume.powerOfTwo(m_SizeX), h = Volume.powerOfTwo(m_SizeY);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] lut = m_Renderer.getContext() != null ? m_Renderer.getContext().getLookupTable() : null;
		int rw = raw.getWidth();
		for (int y = 0; y < m_SizeY && y < raw.getHeight(); y++)
			for (int x = 0; x < m_SizeX && x < rw; x++)
			{
				int v = slice[y * rw + x];
				// Same grey mapping as TextureVolume.grey: lookup table with a clamped index, else
				// 12 bits scaled down to 8.
				int g = lut != null && lut.length > 0 ? lut[Math.max(0, Math.min(lut.length - 1, v))] & 0xff : Math.max(0, Math.min(255, v >> 4));
				img.setRGB(x, y, 0xff000000 | (g << 16) | (g << 8) | g);
			}
		Texture2D tex = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, w, h);
		tex.setImage(0, new ImageComponent2D(ImageComponent.FORMAT_RGBA, img));
		// Outside 0..1 the transparent boundary colour is sampled, so the plane beyond the volume
		// shows nothing.
		tex.setBoundaryModeS(Texture.CLAMP_TO_BOUNDARY);
		tex.setBoundaryModeT(Texture.CLAMP_TO_BOUNDARY);
		tex.setBoundaryColor(new Color4f(0, 0, 0, 0));
		tex.setMinFilter(Texture.BASE_LEVEL_LINEAR);
		tex.setMagFilter(Texture.BASE_LEVEL_LINEAR);
		m_Appearance.setTexture(tex);
		m_TextureSlice = z;
		// Rebuilt because the texture coordinates depend on the sizes given to setTexture.
		m_Shape.removeAllGeometries();
		m_Shape.addGeometry(getTexturePlaneGeometry());
	}

	/**
	 * The plane as a quad with texture coordinates: the volume's x and y extent maps onto the
	 * slice texture.
	 */
	public Geometry getTexturePlaneGeometry()
	{
		RxVector3 c0 = m_CornerMM, c1 = c0.add(m_Width), c2 = c1.add(m_Height), c3 = c0.add(m_Height);
		QuadArray q = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		RxVector3[] c = {c0, c1, c2, c3};
		for (int i = 0; i < 4; i++)
			q.setCoordinate(i, new Point3d(c[i].x, c[i].y, c[i].z));
		double extX = m_SizeX * m_PixelSize, extY = m_SizeY * m_PixelSize;
		// Texture extents in mm, padded to powers of two like the image.
		double tw = Volume.powerOfTwo(Math.max(1, m_SizeX)) * m_PixelSize, th = Volume.powerOfTwo(Math.max(1, m_SizeY)) * m_PixelSize;
		for (int i = 0; i < 4; i++)
		{
			// Position in mm over texture width in mm. With sizeX 400 and pixel 0.2, the texture
			// is 512 px = 102.4 mm, so the volume edge at 80 mm gives u = 0.78125 = 400/512.
			double u = extX > 0 ? (c[i].x) / tw : 0, v = extY > 0 ? (c[i].y) / th : 0;
			q.setTextureCoordinate(0, i, new TexCoord2f((float) u, (float) v));
		}
		return q;
	}
}
