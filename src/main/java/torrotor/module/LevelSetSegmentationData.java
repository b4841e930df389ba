package torrotor.module;

import java.util.Arrays;

import javax.vecmath.Vector3d;

/**
 *Little class that holds the image data and some getters to access this data.
 *Its created to have a little bit more structure in the code and to make this code more easily readable.
 *
 */

public class LevelSetSegmentationData {
	
	public static final float BASE_LEVEL = 1600.0f;
	
	short[][] m_image;
	int m_xs, m_ys, m_zs;
	double m_xres, m_yres, m_zres;

	float[][] m_phi;
	float[][] m_temp;

	public LevelSetSegmentationData(short[][] image, int xs, int ys, int zs, double xres, double yres, double zres)
	{
		m_image = image;
		m_xs = xs;
		m_ys = ys;
		m_zs = zs;
		m_xres = xres;
		m_yres = yres;
		m_zres = zres;
		// Both arrays are z-major with in-slice index m_xs * y + x, and are allocated with the
		// same shape so swapPhi can exchange them.
		m_phi = new float[m_zs][m_xs * m_ys];
		m_temp = new float[m_zs][m_xs * m_ys];
		clearPhi();
	}
	
	public void initialize(){
	}
	
	
	/**
	 * The P(ai) the probability that a pixel i is part of the 
	 *  tooth based on the images intensity value.
	 */
	public float getSpeedTrad(int x, int y, int z, float avgInsideHU)
	{
		float halfPI = (float)(Math.PI / 2);
		float i = m_image[z][m_xs * y + x];
		float i_delta = i - avgInsideHU;
		// map the intensity difference through atan onto the range 0..1 (0.5 at avgInsideHU)
		i_delta = (float)(Math.atan(i_delta * 0.01)+1.570795) * 0.31831f;

		// Neighbour reads require 1 <= x <= m_xs-2 and 1 <= y <= m_ys-2.
		float dx = (float)m_image[z][m_xs * y + x + 1] - m_image[z][m_xs * y + x - 1];
		float dy = (float)m_image[z][m_xs * y + x + m_xs] - m_image[z][m_xs * y + x - m_xs];
		float g = dx*dx + dy*dy;
		float g_prime = 1.0f - (float)Math.atan(g) * (float)(2.0/Math.PI);

		// range is 0.0f..1.0f
		float retval = Math.max(0.0f, Math.min(1.0f, i_delta));
		return retval;
	}
	/**
	 * The P(gi), probability that pixel i is boundry pixel 
	 * the object.
	 */
	public float getSpeed(int x, int y, int z, float avgInsideHU)
	{
		float i = m_image[z][m_xs * y + x] - avgInsideHU;
		// Voxels darker than avgInsideHU never propagate the front.
		if (i < 0) { return 0.0f; } // toss out all values below our threshold!

		float dx = (float)m_image[z][m_xs * y + x + 1] - (float)m_image[z][m_xs * y + x - 1];
		float dy = (float)m_image[z][m_xs * y + x + m_xs] - (float)m_image[z][m_xs * y + x - m_xs];
		// This also requires 1 <= z <= m_zs-2.
		float dz = (float)m_image[z+1][m_xs * y + x] - (float)m_image[z-1][m_xs * y + x];
		float g = dx*dx + dy*dy + dz*dz;

		// A flat region (g = 0) gives speed 1. dx = 3 alone gives g = 9 and speed 0.1.
		return Math.max(0.0f, Math.min(1.0f, 1.0f / (1.0f + g)));
	}
	
	public float getGradientMagnitude(int x,int y ,int z){
		int right = m_xs * y + x + 1;
		int left = m_xs * y + x - 1;
		int below = m_xs * y + x + m_xs;
		int above = m_xs * y + x - m_xs;
		int center = m_xs * y + x;
		float dx = (float)m_image[z][right] - (float)m_image[z][left];
		float dy = (float)m_image[z][below] - (float)m_image[z][above];
		float dz = (float)m_image[z+1][center] - (float)m_image[z - 1][center];
		float g = dx*dx + dy*dy + dz*dz;
		// Central differences are not halved or scaled by voxel size, so the result is in raw
		// intensity units.
		return (float)Math.sqrt(g);
	}
	
	public float[][] getPhi()
	{
		return m_phi;
	}
	/**
	 * Check if the position is inside the segmentation area by a simple 
	 * lookup in the phi array.
	 */
	public boolean isInside(Vector3d pos)
	{
		if (pos.x < 0.0 || pos.y < 0.0 || pos.z < 0.0 ||
				pos.x >= m_xs || pos.y >= m_ys || pos.z >= m_zs)
		{
			return false;
		}
		int x_int = (int)pos.x;
		int y_int = (int)pos.y;
		int z_int = (int)pos.z;

		// Negative phi means inside. After clearPhi every voxel is 1.0, so nothing is inside.
		// Coordinates are truncated towards zero.
		return (m_phi[z_int][m_xs * y_int + x_int] < 0.0);
	}
	/**
	 * Check if the position is inside the segmentation area by a simple 
	 * lookup in the phi array.
	 */
	public boolean isInside(int x, int y, int z)
	{
		return (m_phi[z][m_xs * y + x] < 0.0);
	}
	/**
	 * Swap Phi with temp -> in the next Level Set iteration phi is "empty" with valid data from m_temp.
	 */
	public void swapPhi()
	{
		// Only references are exchanged. An array obtained earlier from getPhi now refers to the
		// temp buffer.
		float[][] bar = m_temp;
		m_temp = m_phi;
		m_phi = bar;


	}
	/**
	 * Set all pixels in Phi (and temp aswell) to "not selected".
	 */
	public void clearPhi()
	{
		for (int z=0; z<m_phi.length; z++)
		{
			Arrays.fill(m_phi[z], 1.0f);
			Arrays.fill(m_temp[z], 1.0f);
		}
	}
}
