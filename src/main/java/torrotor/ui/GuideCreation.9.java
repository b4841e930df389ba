package torrotor.ui;

import java.awt.Frame;
import java.io.File;
import java.util.Stack;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.res.ResImg3D;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.model_3d_export.StlFileWriter;

public class GuideCreation implements IDrawListener, ModelChangeListener {


	OptionsDialog m_OptionsDialog;
	float pixelsize;
	int xsize;
	int ysize;
	int zsize;
	double gen_scale = 1.0;
	File m_OutputFile = null;

	private void exportGuideModel(GuideParams params, boolean exportToFile, boolean includeAlsoTxtFile, Frame frame)
	{
		try
		{
			String stl_name = "RxGuide_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
			// The temporary STL is always written and kept in m_OutputFile, even when the save
			// dialog is cancelled.
			File test = File.createTempFile(stl_name, ".stl");
			StlFileWriter.writeSTL(params.vertices, null, params.indices, test);
			RxLogWriter.LOG.debug("FILE NAME:" + test.getAbsolutePath());
			m_OutputFile = test;

			if(exportToFile)
			{
				File[] files;
				files = UITools.openFileChooser(m_OptionsDialog, null, null, ResImg3D.L_GUIDE_SAVE_AS_STL, RxText.L_SAVE, false, false, false, false, true, true, -1, stl_name + ".stl");

				if(files == null || files[0] == null)
					return;

				if(files[0].exists())
				{
					int opt = JOptionPane.showConfirmDialog(frame, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + files[0].getAbsolutePath(), ResImg3D.L_GUIDE_SAVE_AS_STL, JOptionPane.YES_NO_OPTION);
					// Declining the overwrite leaves the chosen file untouched and writes no text
					// file.
					if(opt == JOptionPane.YES_OPTION)
					{
						StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
						if(includeAlsoTxtFile)
							writeGuideTxtFile(files[0]);
					}
				}
				else
				{
					StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
					if(includeAlsoTxtFile)
						writeGuideTxtFile(files[0]);
				}

			}

		}
		catch (Exception ex)
		{
			// Failures are only logged. The caller is not told whether the export succeeded.
			RxLogWriter.LOG.error(ex);
		}
	}


	float minx = 1e9f;
	float maxx = -1e9f;
	float miny = 1e9f;
	float maxy = -1e9f;
	float minz = 1e9f;
	float maxz = -1e9f;


	private void calculateExtremes(IndexedTriangleArray ta, Transform3D tf, float voxelZSize)
	{
		int i = ta.getVertexCount();

		Point3f[] coords3f = getCoordinates(ta);

		// Converts mm to voxels and flips z. Example: 10 mm at 0.2 mm is 50, so with 400 slices z
		// becomes 349, before gen_scale.
		float zm1 = (float)(voxelZSize-1.0f);
		for(int j=0; j<i; j++)
		{
			Point3f pnt = new Point3f(coords3f[j]);
			tf.transform(pnt);
			pnt.z/=pixelsize;
			pnt.y/=pixelsize;
			pnt.x/=pixelsize;
			pnt.z = zm1-pnt.z;
			pnt.z*=gen_scale;
			pnt.y*=gen_scale;
			pnt.x*=gen_scale;

			// This only widens the running extremes. The caller must reset them first.
			if(pnt.z < minz) minz = pnt.z;
			if(pnt.z > maxz) maxz = pnt.z;

			if(pnt.y < miny) miny = pnt.y;
			if(pnt.y > maxy) maxy = pnt.y;

			if(pnt.x < minx) minx = pnt.x;
			if(pnt.x > maxx) maxx = pnt.x;
		}
	}

	private void setMinAndMaxBasedOnModels(ControlledOverlay3D c1, ControlledOverlay3D c2, float pixelSizeMM, int voxelZSize)
	{
		// If both overlays are null, the sentinels remain and min ends up greater than max.
		minx = 1e9f;
		maxx = -1e9f;

		miny = 1e9f;
		maxy = -1e9f;

		minz = 1e9f;
		maxz = -1e9f;

		pixelsize = pixelSizeMM;

		for(int pass=0; pass < 2; pass++)
		{
			ControlledOverlay3D c = pass == 0 ? c1 : c2;
			if(c == null)
				continue;

			Geometry geom = c.getShape().getGeometry();

			// The shape's geometry must be an IndexedTriangleArray, or the cast throws.
			IndexedTriangleArray ta = (IndexedTriangleArray)geom;

			Transform3D xform = new Transform3D();
			c.getTransform(xform);

			calculateExtremes(ta, xform, voxelZSize);
		}

	}

	private void rasterizePlaneOntoBulkVolume(Point3f center, Vector3f vX, Vector3f vY, short WALL_VALUE, GuideParams params)
	{
		// Rasterize a plane patch spanned by vX and vY around the center point
		Point3f p = new Point3f();

		// Each step is half a voxel when vX and vY are unit vectors, so a 200 by 160 volume gives
		// 800 by 640 samples over a patch from -100 to +99.5 and -80 to +79.5 along the two axes.
		for(float yy = - ysize / 2; yy < ysize / 2; yy+=0.5f)
		{
			for(float xx = - xsize / 2; xx < xsize / 2 ; xx+= 0.5f)
			{
				p.set(center.x + xx * vX.x + yy * vY.x, center.y + xx * vX.y + yy * vY.y, center.z + xx * vX.z + yy * vY.z);

				// Only add material if it was inside the array bounds
				if(p.z >= 0 && p.y >= 0 && p.x >= 0 && p.z + 1 < zsize && p.y + 1 < ysize && p.x + 1 < xsize)
					params.voxelSplintMask[(int)(p.z + 0.5f)][(int)(p.y+0.5f) * xsize + (int)(p.x+0.5f)] = WALL_VALUE;
			}
		}
	}

	private void addMaterialAtPoint(Point3f pnt, float bulgeRadius, short materialValue, GuideParams params)
	{
		// Skip points whose sphere would reach outside the volume
		if(pnt.x - bulgeRadius < 0 || pnt.y - bulgeRadius < 0 || pnt.z - bulgeRadius < 0 
				|| pnt.x + bulgeRadius >= (float)xsize || pnt.y + bulgeRadius >= (float)ysize || pnt.z + bulgeRadius >= (float)zsize)
		{
			return;
		}


		float radSqr = bulgeRadius*bulgeRadius;
		// Loops run from -(int)r up to but not including (int)r, so r = 2.5 visits offsets -2 to
		// 1.
		for(int z = -(int)bulgeRadius; z < (int)bulgeRadius; z++)
		{
			for(int y = -(int)bulgeRadius; y < (int)bulgeRadius; y++)
			{
				for(int x = -(int)bulgeRadius; x < (int)bulgeRadius; x++)
				{
					float distSqr = x*x+y*y+z*z;
					if(distSqr < radSqr)
					{
						params.voxelSplintMask[(int)pnt.z + z][((int)pnt.y + y)*xsize + (int)pnt.x + x] = materialValue;
					}
				}
			}
		}
	}

	float[][] blurLookup = null;


	int voxels_removed;	
	/**
	 * Six directional passes, each moving a quarter of a voxel's value to one neighbour. Integer
	 * division drops remainders, so values below 4 move nothing. Each move only adds to a
	 * neighbour, so the total is kept apart from short overflow.
	 */
	private void blurSplintBulk(GuideParams params)
	{
		int z, y, x;

		for(z = 0; z < zsize; z++)
		{
			for(y = 0; y < ysize; y++)
			{
				// Starting at 1 keeps x-1 in range. The receiving voxel has already been visited,
				// so a value moves at most one step per pass: 100 leaves 75 here and gives 25.
				for(x = 1; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][y*xsize+x-1] += take;
				}
			}
		}

		for(z = 0; z < zsize; z++)
			for(y = 0; y < ysize; y++)
				for(x = xsize-2; x >= 0; x--)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][y*xsize+x+1] += take;
				}

		for(z = 0; z < zsize; z++)
			for(y = 1; y < ysize; y++)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][(y-1)*xsize+x] += take;
				}


		for(z = 0; z < zsize; z++)
			for(y = ysize-2; y >= 0; y--)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z][(y+1)*xsize+x] += take;
				}

		for(z = 1; z < zsize; z++)
			for(y = 0; y < ysize; y++)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z-1][y*xsize+x] += take;
				}


		for(z = zsize-2; z >= 0; z--)
			for(y = 0; y < ysize; y++)
				for(x = 0; x < xsize; x++)
				{
					int take = params.voxelSplintMask[z][y*xsize+x] / 4;
					params.voxelSplintMask[z][y*xsize+x] -= take;
					params.voxelSplintMask[z+1][y*xsize+x] += take;
				}
	}



	private void markVolumeBoundaryWithValue(short[][] vol, short val)
	{
		int y;
		for(y = 0; y < ysize; y++)
			for(int x = 0; x < xsize; x++)
			{
				vol[0][y*xsize+x] = val;
				vol[zsize-1][y*xsize+x] = val;
			}

		int z;
		for(z = 0; z < zsize; z++)
			for(int x = 0; x < xsize; x++)
			{
				vol[z][0*xsize+x] = val;
				vol[z][(ysize-1)*xsize+x] = val;
			}

		for(z = 0; z < zsize; z++)
			for(y = 0; y < ysize; y++)
			{
				vol[z][y*xsize+0] = val;
				vol[z][y*xsize+xsize-1] = val;
			}
	}

	private void TESTCODE_generateTestSplintBulkPaths(Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection)
	{
		float buffer = 10;

		float rad = (float) (ysize / 2);
		float cx = (float) (xsize / 2);
		float cy = (float) (ysize / 2+buffer);

		RxLogWriter.LOG.debug("DEBUG: rad = " + rad);
		RxLogWriter.LOG.debug("DEBUG: cx = " + cx);
		RxLogWriter.LOG.debug("DEBUG: cy = " + cy);
		RxLogWriter.LOG.debug("DEBUG: xsize = " + xsize);
		RxLogWriter.LOG.debug("DEBUG: ysize = " + ysize);
		upperPath = new Point3f[3600];
		lowerPath = new Point3f[3600];
		reinforcementMask = new boolean[3600];
		for(int ang = 0; ang < 3600; ang++)
		{
			float radAngle = (float) Math.toRadians(ang / 10.0f);
			float x = (float) (cx + Math.cos(radAngle) * rad);
			float y = (float) (cy + Math.sin(radAngle) * rad);

			float ylimit = (ysize-buffer) * 0.9f;
			// Points beyond ylimit are reflected back below it and marked for reinforcement.
			// Example: ylimit 90 and y 95 give 85.
			if(y  > ylimit)
			{
				y = (int) (ylimit - (y - ylimit));
				reinforcementMask[ang] = true;
			}
			else
				reinforcementMask[ang] = false;

			x = Math.max(buffer, x);
			y = Math.max(buffer, y);

			x = Math.min((float)xsize-buffer, x);
			y = Math.min((float)ysize-buffer, y);

			lowerPath[ang] = new Point3f(x, y, zsize/2 + 20);
			upperPath[ang] = new Point3f(x, y, zsize/2 - 20);
			if(ang == 10 && reinforcementMask[10] == false && reinforcementMask[9] == false)
			{
				float d = upperPath[9].distance(upperPath[10]);
				RxLogWriter.LOG.debug("Splint sample segment distance = " + d + "mm, in voxels = " + d/pixelsize);
			}
		}


		lowerInsertionDirection.set(0, 0, -1);
		upperInsertionDirection.set(0, 0, 1);
	}


	private void rasterizeSplintWallOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE)
	{
		// Briefly, we give the user a continuous loop, in two dimensions, to indicate where to put the teeth.
		// We rasterize the space between the coordinates on this path, along with a buffer for extra walls:
		Point3f lowerInterpolated = new Point3f();
		Point3f upperInterpolated = new Point3f();
		Vector3f segV = new Vector3f();
		Vector3f v = new Vector3f();
		for(int i=0; i < upperPath.length; i++)
		{
			// The path is closed, so index 0 pairs with the last point.
			int iMinus1 = (i + upperPath.length - 1) % upperPath.length;

			// We lay the path out as vertices on the "walls" of the splint. 
			// So as we now traverse the splint, we line-rasterize from each point to its neighbour.
			float horizontalStep = 99.9f;
			{
				// We might exceed half a pixel in footprint between sample points, dependent on tesselation.
				// Pre-interpolate vertically if necessary:
				float dLower = lowerPath[iMinus1].distance(lowerPath[i]);
				float dUpper = upperPath[iMinus1].distance(upperPath[i]);
				float d = Math.max(dLower, dUpper);
				if(d > 0.5f)
				{
					// We divide the step between the two vertices' XY coordinates into the required number of steps:
					horizontalStep = 0.5f / d;
				}
			}


			for(float horizontalPhase = 0; horizontalPhase < 1; horizontalPhase+=horizontalStep)
			{
				// Interpolate along this straight line
				lowerInterpolated.set(lowerPath[iMinus1].x * horizontalPhase + lowerPath[i].x * (1-horizontalPhase), lowerPath[iMinus1].y * horizontalPhase + lowerPath[i].y * (1-horizontalPhase), 
						lowerPath[iMinus1].z * horizontalPhase +lowerPath[i].z * (1-horizontalPhase));
				upperInterpolated.set(upperPath[iMinus1].x * horizontalPhase + upperPath[i].x * (1-horizontalPhase), upperPath[iMinus1].y * horizontalPhase + upperPath[i].y * (1-horizontalPhase), 
						upperPath[iMinus1].z * horizontalPhase +upperPath[i].z * (1-horizontalPhase));

				// Rasterize this slice of splint too
				{
					Point3f upperP = upperInterpolated;
					Point3f lowerP = lowerInterpolated;
					// The swap makes the vertical segment always run from the higher z to the
					// lower z.
					if(upperInterpolated.z > lowerInterpolated.z)
					{
						upperP = lowerInterpolated;
						lowerP = upperInterpolated;
					}

					segV.set(upperP);
					segV.sub(lowerP);
					float segmentLen = segV.length();
					segV.normalize();
					for(float segP = 0; segP <= segmentLen; segP+=0.5f)
					{
						// We can afford fairly coarse tesselation here, we just want walls.
						v.set(segV);
						v.scale(segP);
						v.add(lowerP);

						// No bounds check is made here. Both paths must lie at least half a voxel
						// inside the volume.
						params.voxelSplintMask[(int)(v.z+0.5f)][((int)(v.y+0.5f))*xsize+(int)(v.x+0.5f)] = WALL_VALUE;
					}
				}
			}


		}
	}

	private void rasterizeSplintTopAndBottomOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, short WALL_VALUE)
	{
		// Find the centroid of each path:
		float samples = 0;
		Point3f pLower = new Point3f(0, 0, 0);
		Point3f pUpper = new Point3f(0, 0, 0);
		int stride = Math.max(lowerPath.length / 10, 1);
		for(int i = 0; i < lowerPath.length; i++)
		{
			pLower.x += lowerPath[i].x;
			pLower.y += lowerPath[i].y;
			pLower.z += lowerPath[i].z;
			pUpper.x += upperPath[i].x;
			pUpper.y += upperPath[i].y;
			pUpper.z += upperPath[i].z;
			samples++;
		}
		pLower.x /= samples;
		pLower.y /= samples;
		pLower.z /= samples;
		pUpper.x /= samples;
		pUpper.y /= samples;
		pUpper.z /= samples;


		if(true)
		{
			Vector3f vLowerRight = new Vector3f(1, 0, 0);
			Vector3f vLowerUp = new Vector3f();

			// The plane basis comes from cross products with the x axis. An insertion direction
			// parallel to x gives a zero vector, and normalize then yields NaN.
			vLowerUp.cross(lowerInsertionDirection, vLowerRight);
			vLowerUp.normalize();
			vLowerRight.cross(lowerInsertionDirection, vLowerUp);
			vLowerRight.normalize();

			Vector3f vUpperRight = new Vector3f(1, 0, 0);
			Vector3f vUpperUp = new Vector3f();

			vUpperUp.cross(upperInsertionDirection, vUpperRight);
			vUpperUp.normalize();
			vUpperRight.cross(upperInsertionDirection, vUpperUp);
			vUpperRight.normalize();

			// Pre-rasterize the top and bottom planes of the splint:
			rasterizePlaneOntoBulkVolume(pLower, vLowerRight, vLowerUp, WALL_VALUE, params);
			rasterizePlaneOntoBulkVolume(pUpper, vUpperRight, vUpperUp, WALL_VALUE, params);
		}
	}



	private void floodFillMainSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE, short INSIDE_VALUE)
	{



		int centerI = lowerPath.length / 4;
		// The seed is the midpoint between the two paths at a quarter of the loop. It is moved 4
		// voxels along the XY perpendicular of the path direction, since (x, y) turns into (y, -x)
		// and is then negated.
		Point3f ffSeed = new Point3f(lowerPath[centerI].x*0.5f + upperPath[centerI].x*0.5f, lowerPath[centerI].y*0.5f + upperPath[centerI].y*0.5f, lowerPath[centerI].z*0.5f + upperPath[centerI].z*0.5f);
		Vector3f toNext = new Vector3f(lowerPath[centerI+1]);
		toNext.sub(lowerPath[centerI]);
		float oldX = (float)toNext.x;
		toNext.x = toNext.y;
		toNext.y = -oldX;
		toNext.normalize();
		toNext.scale(-4);
		ffSeed.add(toNext);
		Point3i seed = new Point3i((int)ffSeed.x, (int)ffSeed.y, (int)ffSeed.z);


		// The 999 border stops the scanline walks and the neighbour checks before they leave the
		// array. finalizeMainSplintBulk resets it to 0.
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)999);
		int val = params.voxelSplintMask[seed.z][seed.y*xsize+seed.x];
		if(val == WALL_VALUE)
			return;

		Stack<Point3i> stack = new Stack<Point3i>();
		stack.push(seed);
		do {

			// Pop next item from the stack
			Point3i p = stack.pop();

			// Find westernmost pixel we can go to, and the easternmost, in our range:
			Point3i w = new Point3i(p);
			Point3i e = new Point3i(p);

			// Any value below 1 counts as fillable, so WALL_VALUE and INSIDE_VALUE must both be at
			// least 1. Otherwise filled voxels are pushed again and the walls are crossed.
			while(params.voxelSplintMask[(int)w.z][(int)w.y*xsize+(int)w.x] < 1)
				w.x--;
			while(params.voxelSplintMask[(int)e.z][(int)e.y*xsize+(int)e.x] < 1)
				e.x++;

			// Fill all pixels between these two, and record vertical neighbours for further expansion of the stack:
			int xpos;
			for(xpos = w.x+1; xpos < e.x; xpos++)
			{
				params.voxelSplintMask[w.z][w.y*xsize+xpos] = INSIDE_VALUE;

				if(params.voxelSplintMask[w.z][(w.y-1)*xsize+xpos] < 1 ) stack.add(new Point3i(xpos, w.y-1, w.z));
				if(params.voxelSplintMask[w.z][(w.y+1)*xsize+xpos] < 1) stack.add(new Point3i(xpos, w.y+1, w.z));

				if(params.voxelSplintMask[w.z-1][w.y*xsize+xpos] < 1) stack.add(new Point3i(xpos, w.y, w.z-1));
				if(params.voxelSplintMask[w.z+1][w.y*xsize+xpos] < 1) stack.add(new Point3i(xpos, w.y, w.z+1));



			}

		} while(stack.size() > 0);

		return;
	}

	private void finalizeMainSplintBulk(GuideParams params, short WALL_VALUE, short INSIDE_VALUE)
	{
		// Returns the border set during the flood fill to empty.
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)0);



		{
			// Now remove all the wall voxels from the bulk mask:
			for(int z = 0; z < zsize; z++)
				for(int y = 0; y < ysize; y++)
					for(int x = 0; x < xsize; x++)
						if(params.voxelSplintMask[z][y*xsize+x] == WALL_VALUE)
							params.voxelSplintMask[z][y*xsize+x] = 0; // Remove this wall voxel
		}

		// Growth goes through a separate marker so a voxel grown in this sweep cannot seed more
		// growth. The fill grows by exactly one voxel in the 26-neighbourhood. INSIDE_VALUE must
		// not equal 2.
		final int EXPANSION_VALUE = 2;
		for(int z = 1; z < zsize-1; z++)
			for(int y = 1; y < ysize-1; y++)
				for(int x = 1; x < xsize-1; x++)
					if(params.voxelSplintMask[z][y*xsize+x] != INSIDE_VALUE)
						findLabel: for(int zz = z-1; zz <= z+1; zz++)
							for(int yy = y-1; yy <= y+1; yy++)
								for(int xx = x-1; xx <= x+1; xx++)
									if(params.voxelSplintMask[zz][yy*xsize+xx] == INSIDE_VALUE)
									{
										params.voxelSplintMask[z][y*xsize+x] = EXPANSION_VALUE;
										break findLabel;
									}
		for(int z = 0; z < zsize; z++)
			for(int y = 0; y < ysize; y++)
				for(int x = 0; x < xsize; x++)
					if(params.voxelSplintMask[z][y*xsize+x] == EXPANSION_VALUE)
						params.voxelSplintMask[z][y*xsize+x] = INSIDE_VALUE; // Add this expansion voxel



	}


	private void addReinforcementRidgeToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM, short INSIDE_VALUE)
	{
		// Create reinforcement bulges if necessary:
		for(int i = 0; i <= 3600; i++)
		{
			float origF = (float)i / 3600.0f * (float)(upperPath.length - 1);
			int origI = (int)origF;
			if(reinforcementMask[origI])
			{
				// Thickness is in scaled voxels. Example: 3 mm at 0.2 mm pixels and scale 1 is 15.
				// With 10 already present, the bulge radius is 5.
				float requiredThickness = (float) (reinforcementRadiusMM / pixelsize * gen_scale);
				float existingThickness = lowerPath[origI].distance(upperPath[origI]);
				float bulgeRadius =  requiredThickness - existingThickness;

				// Written as a negation so that a NaN radius is skipped as well.
				if(!(bulgeRadius > 0))
					continue;

				float along = origF - origI;
				Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);

				if(inward.lengthSquared() < 0.00001f)
					continue;
				Point3f pnt = new Point3f(upperPath[origI].x * (1-along) + upperPath[(origI+1)%upperPath.length].x * along, 
						upperPath[origI].y * (1-along) + upperPath[(origI+1)%upperPath.length].y * along, 
						upperPath[origI].z * (1-along) + upperPath[(origI+1)%upperPath.length].z * along);

				inward.scale(bulgeRadius);
				pnt.add(inward);

				// Lay down adjacent bulges rather than just one.
				inward.scale(0.5f);
				
				// Six spheres step inward by half a radius each, with radii shrinking from the
				// full size to one sixth.
				for(int b = 0; b < 6; b++)
				{
					float radius = bulgeRadius * (float)(6-b) / 6.0f;
					Point3f pnt2 = new Point3f(pnt);
					Vector3f inward2 = new Vector3f(inward);
					inward2.scale(b);
					pnt2.add(inward2);
					addMaterialAtPoint(pnt2, radius, INSIDE_VALUE, params);
				}

			}
		}
	}

}
