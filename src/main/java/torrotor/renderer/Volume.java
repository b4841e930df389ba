package torrotor.renderer;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;

/**
 * The voxel data used for texture-based volume rendering: the 12 bit slices of the volume
 * reduced by the renderer factor, their size, the texture sizes (next power of two) with the
 * scale that maps a voxel to texture coordinates, and the volume of interest box.
 */
public class Volume
{
	/** Set when the texture data changed and the textures must be rebuilt. */
	public static volatile boolean m_TextureDataChanged = false;
	/** Histogram (256 bins) of the last rendered volume. */
	public static int[] m_RenderedHistogram = new int[256];

	Context m_Context;
	/** Rises on each data change so texture volumes can tell that they are stale. */
	int editId = 0;
	short[][] data;
	int xDim, yDim, zDim;
	int xTexSize, yTexSize, zTexSize;
	float xTexGenScale, yTexGenScale, zTexGenScale;
	int texFactor = 1;
	int m_RendererFactor = 1;

	public Volume(Context context)
	{
		m_Context = context;
	}

	public boolean hasData()
	{
		return data != null && xDim > 0 && yDim > 0 && zDim > 0;
	}

	/** Drops the data. */
	public void resetData()
	{
		data = null;
		xDim = yDim = zDim = 0;
		xTexSize = yTexSize = zTexSize = 0;
		// Same stale signal as setRawData, so texture volumes drop their textures.
		editId++;
		m_TextureDataChanged = true;
	}

	/**
	 * Takes the slices (height rows of width values, frames slices), keeping every
	 * rendererFactor-th voxel; texture quality 2 halves large textures.
	 */
	public void setRawData(short[][] raw, int height, int width, int frames, int rendererFactor, int textureQuality)
	{
		// A factor below 1 is taken as 1.
		int f = Math.max(1, rendererFactor);
		m_RendererFactor = f;
		// Integer division drops remainder voxels. Width 513 with factor 2 gives 256 columns,
		// sampled at 0, 2, ..., 510.
		xDim = width / f;
		yDim = height / f;
		zDim = frames / f;
		data = new short[zDim][xDim * yDim];
		for (int z = 0; z < zDim; z++)
			for (int y = 0; y < yDim; y++)
				for (int x = 0; x < xDim; x++)
					data[z][y * xDim + x] = raw[z * f][(y * f) * width + x * f];
		texFactor = (textureQuality == 2 && width > 256) ? 2 : 1;
		xTexSize = powerOfTwo(xDim);
		yTexSize = powerOfTwo(yDim);
		zTexSize = powerOfTwo(zDim);
		xTexGenScale = (float) (1.0 / xTexSize);
		yTexGenScale = (float) (1.0 / yTexSize);
		zTexGenScale = (float) (1.0 / zTexSize);
		// Raising editId makes each TextureVolume.update() drop its textures.
		editId++;
		m_TextureDataChanged = true;
	}

	static int powerOfTwo(int v)
	{
		// Smallest power of two not below v: 300 gives 512, 256 stays 256, and 0 or less gives 1.
		int p = 1;
		while (p < v)
			p <<= 1;
		return p;
	}

	/** Value at voxel (x, y, z), 0 outside. */
	public int getVoxel(int x, int y, int z)
	{
		if (!hasData() || x < 0 || y < 0 || z < 0 || x >= xDim || y >= yDim || z >= zDim)
			return 0;
		return data[z][y * xDim + x];
	}

	/** The 12 edges of the volume box in the unit cube used by the renderer. */
	public GeometryArray getVoiCoordinates()
	{
		// The largest dimension becomes 1, so 400 x 400 x 200 gives a 1 x 1 x 0.5 box. The floor
		// of 1 keeps an empty volume from dividing by zero.
		double m = Math.max(1, Math.max(xDim, Math.max(yDim, zDim)));
		double x = xDim / m, y = yDim / m, z = zDim / m;
		Point3d[] c = {new Point3d(0, 0, 0), new Point3d(x, 0, 0), new Point3d(x, y, 0), new Point3d(0, y, 0),
				new Point3d(0, 0, z), new Point3d(x, 0, z), new Point3d(x, y, z), new Point3d(0, y, z)};
		int[][] e = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
		LineArray la = new LineArray(24, GeometryArray.COORDINATES);
		for (int i = 0; i < e.length; i++)
		{
			la.setCoordinate(2 * i, c[e[i][0]]);
			la.setCoordinate(2 * i + 1, c[e[i][1]]);
		}
		return la;
	}
}
