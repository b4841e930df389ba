/*
 * Turns the volume into one stack of 2D textures per axis, one texture per slice. loadTexture
 * walks every slice along the chosen axis and writes each voxel's grey value into all four
 * channels of an image, so alpha equals grey. It wraps the image in a linearly filtered, clamped
 * texture and stores the array and loaded flag of that axis.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;

/**
 * One 2D texture per slice along each axis, grey as luminance and alpha.
 */
public class Texture2DVolume extends TextureVolume
{
	public Texture2DVolume(Volume volume, Axis2DRenderer renderer)
	{
		super(volume, renderer);
	}

	@Override
	void loadTexture(int axis, boolean lazy)
	{
		Volume v = m_Volume;
		if (!v.hasData())
			return;
		int n = axis == 0 ? v.xDim : axis == 1 ? v.yDim : v.zDim;
		int w = axis == 0 ? v.yTexSize : v.xTexSize;
		int h = axis == 2 ? v.yTexSize : v.zTexSize;
		Texture2D[] tex = new Texture2D[n];
		for (int s = 0; s < n; s++)
		{
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			// The image spans the two other axes: axis 0 uses y across and z down, axis 1 uses x
			// and z, axis 2 uses x and y. Texels past the volume stay zero, so they are
			// transparent.
			int iw = axis == 0 ? v.yDim : v.xDim, ih = axis == 2 ? v.yDim : v.zDim;
			for (int j = 0; j < ih; j++)
				for (int i = 0; i < iw; i++)
				{
					int val = axis == 0 ? v.getVoxel(s, i, j) : axis == 1 ? v.getVoxel(i, s, j) : v.getVoxel(i, j, s);
					int g = grey(val);
					img.setRGB(i, j, (g << 24) | (g << 16) | (g << 8) | g);
				}
			ImageComponent2D ic = new ImageComponent2D(ImageComponent.FORMAT_RGBA, img);
			Texture2D t = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, w, h);
			t.setImage(0, ic);
			t.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			t.setMagFilter(Texture.BASE_LEVEL_LINEAR);
			t.setBoundaryModeS(Texture.CLAMP);
			t.setBoundaryModeT(Texture.CLAMP);
			tex[s] = t;
		}
		if (axis == 0)
		{
			xTextures = tex;
			m_XTexLoaded = true;
		}
		else if (axis == 1)
		{
			yTextures = tex;
			m_YTexLoaded = true;
		}
		else
		{
			zTextures = tex;
			m_ZTexLoaded = true;
		}
	}
}
