/*
 * Finds spherical markers in a 16-bit volume and paints the ones it finds back into it. The volume
 * is stored as one short array per z slice, indexed xs*y+x. fitSphere tries a seed point, then up
 * to six offset seeds, and hands each one to fitSphereEx. fitSphereEx runs a six-parameter
 * Nelder-Mead simplex that uses this object's value method as its cost function. value samples the
 * image by trilinear interpolation on a grid around the candidate ellipsoid. rasterizeSphere
 * writes fixed values into sphereImage_, so later fits on the same instance see the painted
 * voxels.
 */
package torrotor.jawtracking;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.Random;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;

import ralradex.tools.RxLogWriter;

public class JawTrackingSphereFitting implements MultivariateFunction
{
	/**
	 * Volume extents in voxels. The constructor stores the caller's image array reference, so
	 * rasterizeSphere writes into the caller's data.
	 */
	int xs_, ys_, zs_;
	/**
	 * Voxel spacing per axis. Centers passed to value, fitSphere and rasterizeSphere are in
	 * physical units, and dividing by a spacing gives a voxel coordinate.
	 */
	double xres_, yres_, zres_;
	short[][] sphereImage_;
	double radius_;
	
	public JawTrackingSphereFitting(short[][] sphereImage,
			int xs, int ys, int zs,
			double xres, double yres, double zres)
	{
		sphereImage_ = sphereImage;
		xs_ = xs;
		ys_ = ys;
		zs_ = zs;
		xres_ = xres;
		yres_ = yres;
		zres_ = zres;
			
		// The radius is fixed in physical units. value widens or narrows it per axis by 0.1 times
		// each radius-delta parameter.
		radius_ = 5.85;
		
		random_ = new Random();
	}
	
	/**
	 * Euclidean distance over the first three components only. rasterizeSphere uses it in physical
	 * units.
	 */
	double distance(double[] a, double[] b)
	{
		double d0 = a[0] - b[0];
		double d1 = a[1] - b[1];
		double d2 = a[2] - b[2];
		return Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
	}

	/**
	 * Tests an axis-aligned ellipsoid by dividing each offset by its semi-axis. A point exactly on
	 * the surface counts as inside: an offset of (rx,0,0) gives exactly 1.0.
	 */
	boolean inside(double[] pos,
			double[] sphereCenter,
			double rx, double ry, double rz)
	{
		double dx = (pos[0] - sphereCenter[0]) / rx;
		double dy = (pos[1] - sphereCenter[1]) / ry;
		double dz = (pos[2] - sphereCenter[2]) / rz;
		
		dx *= dx;
		dy *= dy;
		dz *= dz;
		
		double relativeDist = Math.sqrt(dx + dy + dz);
		return (relativeDist <= 1.0);
	}
	
	/**
	 * Cost minimized by the simplex. The parameters are center x, y, z in physical units, then
	 * three radius deltas. Lower is better, so a bright interior inside a darker surrounding gives
	 * a strongly negative score.
	 */
	@Override
	public double value(double[] pointAndDeltaRadius)
	{
		double border = 0.8; // mm in bigger radius
		double skip = 0.4; // mm deeper than bigger radius
		// The sampling box reaches past the ellipsoid so that outside samples exist. With zero
		// deltas the half-extent is 5.85 + 0.8 + 0.4 = 7.05.
		double radiusWithBorderAndSkip = radius_ + border + skip;
		
		// we optimize over additional delta_x, delta_y, delta_z
		// that alter the radius, so we get ellipsoids
		double radiusWithBorderAndSkipX = radiusWithBorderAndSkip + pointAndDeltaRadius[3] * 0.1;
		double radiusWithBorderAndSkipY = radiusWithBorderAndSkip + pointAndDeltaRadius[4] * 0.1;
		double radiusWithBorderAndSkipZ = radiusWithBorderAndSkip + pointAndDeltaRadius[5] * 0.1;
		
		double[] sphereCenter = new double[3];
		sphereCenter[0] = pointAndDeltaRadius[0];
		sphereCenter[1] = pointAndDeltaRadius[1];
		sphereCenter[2] = pointAndDeltaRadius[2];
		
		double onePerXRes = 1.0 / xres_;
		double onePerYRes = 1.0 / yres_;
		double onePerZRes = 1.0 / zres_;
		
		// The same step, 0.75 of the x spacing, is used on every axis. With a spacing of 0.4 the
		// step is 0.3, and zero deltas give (int)(2*7.05/0.3 + 1.5) = 48 samples per axis, with
		// the corner 48*0.5*0.3 = 7.2 from the center.
		double stepSize = xres_ * 0.75;
		int xSteps = (int)(2.0 * radiusWithBorderAndSkipX / stepSize + 1.5);
		int ySteps = (int)(2.0 * radiusWithBorderAndSkipY / stepSize + 1.5);
		int zSteps = (int)(2.0 * radiusWithBorderAndSkipZ / stepSize + 1.5);
		
		double[] cornerPos = new double[3];
		cornerPos[0] = sphereCenter[0] - xSteps * 0.5 * stepSize;
		cornerPos[1] = sphereCenter[1] - ySteps * 0.5 * stepSize;
		cornerPos[2] = sphereCenter[2] - zSteps * 0.5 * stepSize;
		double[] cornerPosInImage = cornerPos.clone();
		cornerPosInImage[0] *= onePerXRes;
		cornerPosInImage[1] *= onePerYRes;
		cornerPosInImage[2] *= onePerZRes;
		
		double[] posInImage = new double[3];
		double[] pos = new double[3];
		
		double outsideSum = 0.0;
		double insideSum = 0.0;
		int nInside = 0;
		int nOutside = 0;
		for (int z = 0; z < zSteps; ++z)
		{
			pos[2] = cornerPos[2] + z * stepSize;
			for (int y = 0; y < ySteps; ++y)
			{
				pos[1] = cornerPos[1] + y * stepSize;
				for (int x = 0; x < xSteps; ++x)
				{
					pos[0] = cornerPos[0] + x * stepSize;
					
					posInImage[0] = pos[0] / xres_;
					posInImage[1] = pos[1] / yres_;
					posInImage[2] = pos[2] / zres_;
					
					// Samples outside the interpolatable range read as 0 but still count toward
					// their inside or outside mean.
					float val = getTrilinearVoxel(posInImage[0], posInImage[1], posInImage[2]);

					// Classification uses the bare radius plus delta, without border or skip, so
					// every box sample beyond the ellipsoid counts as outside.
					if (inside(pos, sphereCenter,
							radius_ + pointAndDeltaRadius[3] * 0.1,
							radius_ + pointAndDeltaRadius[4] * 0.1,
							radius_ + pointAndDeltaRadius[5] * 0.1))
					{
						insideSum += val;
						++nInside;
					}
					else
					{
						outsideSum += val;
						++nOutside;
					}
				}
			}
		}
		
		// mean outside minus mean inside
		double contrastRatio = outsideSum / nOutside - insideSum / nInside;
		return contrastRatio;
	}
	
	/**
	 * Interpolates at a continuous voxel coordinate. The bound excludes the last index on each
	 * axis so that index+1 stays inside the arrays, and such points return 0. For example, x =
	 * 2.25 gives x_int = 2 and x_frac = 0.25, weighting the voxel at x = 2 by 0.75 and the one at
	 * x = 3 by 0.25.
	 */
	float getTrilinearVoxel(double x, double y, double z)
	{
		// out of bounds
		if (x < 0 || y < 0 || z < 0
				|| x >= xs_ - 1 || y >= ys_ - 1 || z >= zs_ - 1)
			return 0.0F;
		
		// create integral part for indexes (downwards)
		int x_int = (int)x;
		int y_int = (int)y;
		int z_int = (int)z;
		
		// create float part [0 .. 1) for interpolation
		float x_frac = (float)(x - x_int);
		float y_frac = (float)(y - y_int);
		float z_frac = (float)(z - z_int);
		
		// Corner names read pzyx: the first digit is the z offset, the second the y offset, the
		// third the x offset.
		short p000 = sphereImage_[z_int][xs_ * y_int + x_int];
		short p001 = sphereImage_[z_int][xs_ * y_int + x_int + 1];
		short p010 = sphereImage_[z_int][xs_ * (y_int + 1) + x_int];
		short p011 = sphereImage_[z_int][xs_ * (y_int + 1) + x_int + 1];
		++z_int;
		short p100 = sphereImage_[z_int][xs_ * y_int + x_int];
		short p101 = sphereImage_[z_int][xs_ * y_int + x_int + 1];
		short p110 = sphereImage_[z_int][xs_ * (y_int + 1) + x_int];
		short p111 = sphereImage_[z_int][xs_ * (y_int + 1) + x_int + 1];
		
		// Blends along x first, then y, then z.
		return ((1.0F - z_frac) * (((1.0F - y_frac) * (((1.0F - x_frac) * p000 + x_frac * p001)) + y_frac * ((1.0F - x_frac) * p010 + x_frac * p011))) +
				(z_frac) * (((1.0F - y_frac) * (((1.0F - x_frac) * p100 + x_frac * p101)) + y_frac * ((1.0F - x_frac) * p110 + x_frac * p111))));
	}
	
	/**
	 * Paints a marker at a center given in physical units. Voxels nearer than 1.5 get 4000, a
	 * shell between radius_ and radius_ + 0.5 gets 1000, and all other voxels keep their values.
	 * Only the first three components of point are read, so fitted radius deltas do not affect the
	 * painting.
	 */
	public void rasterizeSphere(double[] point)
	{
		double border = 0.5; // for good smoothing
		double radiusWithBorder = radius_ + border;
		double miniRadius = 1.5;
		
		double[] sphereCenter = point.clone();
		
		double onePerXRes = 1.0 / xres_;
		double onePerYRes = 1.0 / yres_;
		double onePerZRes = 1.0 / zres_;
		
		// Steps one voxel at a time from the corner. With a spacing of 0.4, (int)(2*6.35/0.4 +
		// 1.5) = 33 samples span the 12.7-wide box.
		int xSteps = (int)(2.0 * radiusWithBorder / xres_ + 1.5);
		int ySteps = (int)(2.0 * radiusWithBorder / yres_ + 1.5);
		int zSteps = (int)(2.0 * radiusWithBorder / zres_ + 1.5);
		
		double[] cornerPos = new double[3];
		cornerPos[0] = sphereCenter[0] - radiusWithBorder;
		cornerPos[1] = sphereCenter[1] - radiusWithBorder;
		cornerPos[2] = sphereCenter[2] - radiusWithBorder;
		double[] cornerPosInImage = cornerPos.clone();
		cornerPosInImage[0] *= onePerXRes;
		cornerPosInImage[1] *= onePerYRes;
		cornerPosInImage[2] *= onePerZRes;
		
		double insideSum = 0.0; // small sphere
		double outsideSum = 0.0; // big sphere
		int nValuesInside = 0;
		int nValuesOutside = 0;
		
		double[] posInImage = new double[3];
		double[] pos = new double[3];

		for (int z = 0; z < zSteps; z++)
		{
			posInImage[2] = cornerPosInImage[2] + z;
			pos[2] = cornerPos[2] + z * zres_;
			
			for (int y = 0; y < ySteps; y++)
			{
				posInImage[1] = cornerPosInImage[1] + y;
				pos[1] = cornerPos[1] + y * yres_;
				
				for (int x = 0; x < xSteps; x++)
				{
					posInImage[0] = cornerPosInImage[0] + x;
					pos[0] = cornerPos[0] + x * xres_;

					// Rounds to the nearest voxel. The bounds checks below skip writes that land
					// outside the volume.
					int x_int = (int)(posInImage[0] + 0.5);
					int y_int = (int)(posInImage[1] + 0.5);
					int z_int = (int)(posInImage[2] + 0.5);
					
					double distanceToCenter = distance(pos, sphereCenter);
					
					if (distanceToCenter < miniRadius)
					{
						if (x_int >= 0 && y_int >= 0 && z_int >= 0
								&& x_int < xs_ && y_int < ys_ && z_int < zs_)
						{
							sphereImage_[z_int][x_int + xs_ * y_int] = 4000;
						}
					}
					else if (distanceToCenter > radius_ && distanceToCenter < radiusWithBorder)
					{
						if (x_int >= 0 && y_int >= 0 && z_int >= 0
								&& x_int < xs_ && y_int < ys_ && z_int < zs_)
						{
							sphereImage_[z_int][x_int + xs_ * y_int] = 1000;
						}
					}
				}
			}
		}
	}
	
	Random random_;
	
	/**
	 * Returns the six parameters from fitSphereEx, or null if the seed and every offset seed fail.
	 * The offsets are one unit each, tried in the order -x, +x, -y, +y, -z, +z, and the first
	 * success is returned. startPoint is overwritten with each offset seed, so the caller's array
	 * changes whenever the first try fails.
	 */
	public double[] fitSphere(double[] startPoint)
	{
		double stepSize = 1.0; // mm
		
		// backup
		double[] originalStartPoint = startPoint.clone();
		
		double step = 1.0;
		double[] deltas = {  -step, 0, 0,
							  step, 0, 0,
							  0, -step, 0, 
							  0,  step, 0,
							  0, 0, -step,
							  0, 0,  step
		};
		int nDeltas = deltas.length / 3;
		
		// try original startpoint...
		double[] foundPoint = fitSphereEx(startPoint, stepSize);
		
		// we found a point, that is ok
		if (foundPoint != null)
			return foundPoint;
		
		// try offsetted versions also (shoot in every direction...)
		for (int iter = 0; iter < nDeltas; ++iter)
		{
			startPoint[0] = originalStartPoint[0] + deltas[iter * 3];
			startPoint[1] = originalStartPoint[1] + deltas[iter * 3 + 1];
			startPoint[2] = originalStartPoint[2] + deltas[iter * 3 + 2];
			
			foundPoint = fitSphereEx(startPoint, stepSize);
			if (foundPoint != null)
				return foundPoint;
		}

		// nope, this sphere candidate is not good
		return null;
	}
	
	/**
	 * Starts from the given center with zero radius deltas, and stepSize sets the initial simplex
	 * size on all six axes. Over 200 iterations it keeps the lowest cost seen and a copy of its
	 * parameters. It returns null if the best cost is still above 1000 at the end, or above 2000
	 * once past iteration 66.
	 */
	public double[] fitSphereEx(double[] startPoint, double stepSize)
	{
		double allTimeBest = 1000000000;
		
		double[] bestParameters = new double[6];
		bestParameters[0] = startPoint[0];
		bestParameters[1] = startPoint[1];
		bestParameters[2] = startPoint[2];
		bestParameters[3] = 0; // default radius delta = 0
		bestParameters[4] = 0; // default radius delta = 0
		bestParameters[5] = 0; // default radius delta = 0
		
		// Ascending order puts the lowest-cost vertex at getPoint(0) after each iteration.
		Comparator<PointValuePair> c = new Comparator<PointValuePair>()
		{
			@Override
			public int compare(PointValuePair a, PointValuePair b)
			{
				return Double.compare(a.getValue(), b.getValue());
			}
		};
		
		double[] matchingParameters = bestParameters.clone();
		NelderMeadSimplex opt = new NelderMeadSimplex(6, stepSize);
		opt.build(matchingParameters);
		
		int nSteps = 200;
		int nFutileAttempts = 0;
		double insaneValue = 1000; // results worse than this are rejected
		for (int i = 0; i < nSteps; ++i)
		{
			opt.iterate(this, c);
			{
				double bestValue = opt.getPoint(0).getValue();
				if (bestValue < allTimeBest)
				{
					allTimeBest = bestValue;
					// Cloned so that later simplex updates cannot alter the kept best parameters.
					bestParameters = opt.getPoint(0).getPoint().clone();
					RxLogWriter.LOG.debug("Got improvement at i = " + i + " n futile attempts: " + nFutileAttempts + " value: " + bestValue + " radius delta: " + bestParameters[3] + "," + bestParameters[4] + "," + bestParameters[5]);
					nFutileAttempts = 0;
				}
				else
					nFutileAttempts++;
				
				// early exit, if the values does not land in promising regions
				if (i > nSteps / 3 && allTimeBest > 2 * insaneValue)
				{
					// Reached only when i exceeds 200/3 = 66 in integer division while the best
					// cost is above 2000.
					RxLogWriter.LOG.debug("Early exit since seems futile");					
					return null;
				}
			}
		}
		RxLogWriter.LOG.debug("Best value: " + allTimeBest);
		
		if (allTimeBest > insaneValue)
		{
			return null;
		}
		
		return bestParameters;
	}
	
	/**
	 * Loads a 501-cubed volume from sample-1.raw and fits each seed, given as voxel indices scaled
	 * by the spacing. Each fit is painted into the same image, and the image is then written to
	 * temp.raw.
	 */
	public static void main(String[] args)
	{
		final int xs = 501;
		final int ys = 501;
		final int zs = 501;
		double xres = 0.4;
		double yres = 0.4;
		double zres = 0.4;
		
		short[][] image = new short[zs][xs * ys];

		String filename = "sample-1.raw";
		try
		{
			DataInputStream input = new DataInputStream(new FileInputStream(filename));
			byte[] temp = new byte[xs * ys * 2];
			for (int z = 0; z < zs; ++z)
			{
				RxLogWriter.LOG.debug(".");
				input.read(temp);
				for (int i = 0; i < xs * ys; ++i)
				{
					// Each sample is two bytes, high byte first. Masking with 0xFF stops the
					// byte's sign from spreading into the int.
					int lower = temp[i * 2 + 1] & 0x000000FF;
					int upper = temp[i * 2] & 0x000000FF;
					image[z][i] = (short)((upper << 8) + lower);
				}
			}
			RxLogWriter.LOG.debug("\n");
			input.close();
		}
		catch (Exception e)
		{
			// Any read failure logs the exception and ends without fitting.
			RxLogWriter.LOG.debug(e);
			return;
		}
		
		JawTrackingSphereFitting sf = new JawTrackingSphereFitting(image, xs, ys, zs, xres, yres, zres);
		
		double[] points = {  155, 83, 360,
							274,  56, 359,
							390, 101, 370,
							257,  74, 116, 
							};
		
		for (int i = 0; i < points.length / 3; ++i)
		{
			double[] foo = new double[3];
			foo[0] = points[i * 3] * xres;
			foo[1] = points[i * 3 + 1] * yres;
			foo[2] = points[i * 3 + 2] * zres;
			
			double[] bar = sf.fitSphere(foo);
			
			if (bar != null)
			{
				// Painting happens before the next seed is fitted, so later fits sample the
				// painted values.
				sf.rasterizeSphere(bar);
			
				// Only the center is converted back to voxel indices. The three radius deltas are
				// logged unchanged.
				bar[0] /= xres;
				bar[1] /= yres;
				bar[2] /= zres;
				
				for (double p : bar)
					RxLogWriter.LOG.debug(p);
			}
			else
			{
				RxLogWriter.LOG.debug("Could not find sphere # " + i + "!");
			}
		}
		
		try
		{
			String filenameOut = "temp.raw";
			DataOutputStream output = new DataOutputStream(new FileOutputStream(filenameOut));
			byte[] temp = new byte[xs * ys * 2];
			for (int z = 0; z < zs; z++)
			{
				RxLogWriter.LOG.debug(".");
				
				for (int i = 0; i < xs * ys; ++i)
				{
					// Writes in the same high-byte-first order the reader expects, so the output
					// can be reloaded by the same loop.
					temp[i * 2 + 1] = (byte)((image[z][i]) & 0x000000FF);
					temp[i * 2 + 0] = (byte)(((image[z][i]) >> 8) & 0x000000FF);
				}
				
				output.write(temp);
			}
			
			RxLogWriter.LOG.debug("\n");
			output.close();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug(e);
			return;
		}
	}
}
