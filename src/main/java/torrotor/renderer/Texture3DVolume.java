/*
 * Builds the whole volume once as a single RGBA 3D texture with a coordinate generator and keeps
 * both until reset. Since the same texture serves every axis, one load marks all three axes
 * loaded.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture3D;
import javax.vecmath.Vector4f;

/**
 * The whole volume as one 3D texture shared by all slices (high quality).
 */
public class Texture3DVolume extends TextureVolume
{
	private Texture3D m_Texture;
	private TexCoordGeneration m_TexGen;

	public Texture3DVolume(Volume volume, Axis2DRenderer renderer)
	{
		super(volume, renderer);
	}

	@Override
	void loadTexture(int axis, boolean lazy)
	{
		Volume v = m_Volume;
		if (!v.hasData())
			return;
		if (m_Texture == null)
		{
			ImageComponent3D ic = new ImageComponent3D(ImageComponent.FORMAT_RGBA, v.xTexSize, v.yTexSize, v.zTexSize);
			for (int z = 0; z < v.zTexSize; z++)
			{
				BufferedImage img = new BufferedImage(v.xTexSize, v.yTexSize, BufferedImage.TYPE_INT_ARGB);
				// Layers past zDim, and texels past xDim or yDim, stay zero, so the padding of the
				// texture size is transparent.
				if (z < v.zDim)
					for (int y = 0; y < v.yDim; y++)
						for (int x = 0; x < v.xDim; x++)
						{
							int g = grey(v.getVoxel(x, y, z));
							img.setRGB(x, y, (g << 24) | (g << 16) | (g << 8) | g);
						}
				ic.set(z, img);
			}
			m_Texture = new Texture3D(Texture.BASE_LEVEL, Texture.RGBA, v.xTexSize, v.yTexSize, v.zTexSize);
			m_Texture.setImage(0, ic);
			m_Texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			m_Texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
			// Object linear generation makes each texture coordinate the object coordinate times
			// that axis's scale, for example s = x * xTexGenScale, so slice quads get their
			// texture coordinates from their position.
			m_TexGen = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_3,
					new Vector4f(v.xTexGenScale, 0, 0, 0), new Vector4f(0, v.yTexGenScale, 0, 0),
					new Vector4f(0, 0, v.zTexGenScale, 0));
		}
		m_XTexLoaded = m_YTexLoaded = m_ZTexLoaded = true;
	}

	@Override
	void reset()
	{
		super.reset();
		// Dropping the texture makes the next loadTexture rebuild it from the volume.
		m_Texture = null;
		m_TexGen = null;
	}

	public Texture3D getTexture()
	{
		return m_Texture;
	}

	public TexCoordGeneration getTexGen()
	{
		return m_TexGen;
	}
}
