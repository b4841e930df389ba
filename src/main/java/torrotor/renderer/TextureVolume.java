package torrotor.renderer;

import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture2D;
import javax.vecmath.Vector4f;

/**
 * Textures of a {@link Volume} for the slice stack renderer: per axis the slice textures (2D) or
 * one 3D texture, with the texture coordinate generation that maps object coordinates to them.
 */
public abstract class TextureVolume
{
	Volume m_Volume;
	Axis2DRenderer m_Renderer;
	/** editId of the volume the textures were made from. */
	int volEditId = -1;
	boolean m_XTexLoaded, m_YTexLoaded, m_ZTexLoaded;
	Texture2D[] xTextures, yTextures, zTextures;
	TexCoordGeneration texCoordGenX, texCoordGenY, texCoordGenZ;

	TextureVolume(Volume volume, Axis2DRenderer renderer)
	{
		m_Volume = volume;
		m_Renderer = renderer;
		float s = 1.0f;
		// Each axis samples the other two axes as (s, t) with scale 1: x slices use (y, z), y
		// slices (x, z), z slices (x, y).
		texCoordGenX = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
				new Vector4f(0, s, 0, 0), new Vector4f(0, 0, s, 0));
		texCoordGenY = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
				new Vector4f(s, 0, 0, 0), new Vector4f(0, 0, s, 0));
		texCoordGenZ = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
				new Vector4f(s, 0, 0, 0), new Vector4f(0, s, 0, 0));
	}

	/** Builds the textures of one axis (0 x, 1 y, 2 z). */
	abstract void loadTexture(int axis, boolean lazy);

	/** True when the volume changed since the textures were made; they are then dropped. */
	boolean update()
	{
		// A differing editId means the volume data changed since these textures were built.
		if (volEditId != m_Volume.editId)
		{
			reset();
			volEditId = m_Volume.editId;
			return true;
		}
		return false;
	}

	void reset()
	{
		m_XTexLoaded = m_YTexLoaded = m_ZTexLoaded = false;
		xTextures = yTextures = zTextures = null;
	}

	/** Grey value of a voxel through the context's lookup table (or scaled from 12 bits). */
	int grey(int v)
	{
		int[] lut = m_Volume.m_Context != null ? m_Volume.m_Context.getLookupTable() : null;
		if (lut != null && lut.length > 0)
		{
			// Values beyond the table use its last entry, negative ones its first.
			int i = Math.max(0, Math.min(lut.length - 1, v));
			return lut[i] & 0xff;
		}
		// Without a table, 12 bit values are shifted to 8 bits: 4095 gives 255, and negatives give
		// 0.
		return Math.max(0, Math.min(255, v >> 4));
	}
}
