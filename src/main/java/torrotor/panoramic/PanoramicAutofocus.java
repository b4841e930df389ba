/*
 * Computes a panoramic autofocus result. Each candidate layer curve is sampled into a 2-D
 * panoramic image. PanoramicSmartPan then picks a fractional best layer for each output pixel, and
 * the points of the neighbouring layers are blended into a per-pixel curve.
 * getPanoramicAutofocusImage runs the whole chain, stores the curve, its rotated form, the input
 * layers and a derived surface in the SliceModelPanoramic, fires event 41 and returns the combined
 * image. The smart-pan width and height it records are shared state read by
 * getPanoramicAutofocusPlane, the test variant and getPanoramicAutofocusImageSize. Before a run
 * they are zero, so those methods produce empty results.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.module.ImageController;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageDesktop;

public class PanoramicAutofocus
{

											
	/**
	 * Receives the computed curve, surface and slices, and supplies the pixel size.
	 */
	private SliceModelPanoramic				m_SliceController;
											
	/**
	 * Samples the volume along each rotated layer curve.
	 */
	private ImageController					m_ImageController;
											
	private short[][]						m_ImagesPan2D			= (short[][]) null;
											
	private short[]							m_SliceBuffer			= null;

											
	int										m_MinZ					= 0;
											
	int										m_MaxZ					= 0;
											
	double									m_Thickness;
											
	/**
	 * Width and height of the last smart-pan image; row-major index arrays depend on both.
	 */
	int										m_SmartPanWidth			= 0;
											
	int										m_SmartPanHeigth		= 0;
											
	int										m_index					= 0;

											
	private ImageDesktop					m_DebugPictures			= null;
											
	private final boolean					m_PanoramicAutofocusDebug	= false;

	PanoramicAutofocus(SliceModelPanoramic sliceController, ImageController imageController)
	{
		m_SliceController = sliceController;
		m_ImageController = imageController;
	}
	
	/**
	 * points and splineVecRotated3D must list the same layers in the same order. Each layer image
	 * is the rotated curve length wide and maxZ - minZ high, so 400 points with z from 10 to 310
	 * give 120000 samples. Thickness is truncated to an int before sampling.
	 */
	public short[] getPanoramicAutofocusImage(ArrayList<ArrayList<RxVector3[]>> points, ArrayList<ArrayList<RxVector3[]>> splineVecRotated3D, int minZ, int maxZ, double thickness, boolean imageOnly)
	{
		long startTime = System.currentTimeMillis();
		// Returns before the model is touched, so a failed call leaves the previous autofocus data
		// in place.
		if ((points == null) || (points.isEmpty()) || (points.get(0) == null))
			return null;
		boolean bInterpolate = true;
		int nlayers = points.size();

		short[][] imagesPan2D = new short[nlayers][];
		PanoramicSmartPan smartPan = new PanoramicSmartPan(nlayers);

		for (int i = 0; i < nlayers; i++)
		{
			ArrayList<RxVector3[]> splineVecRotated = splineVecRotated3D.get(i);

			int PanBufferWidth = splineVecRotated.size();
			int PanBufferHeight = (maxZ - minZ);

			imagesPan2D[i] = new short[PanBufferWidth * PanBufferHeight];
			
			imagesPan2D[i] = m_ImageController.getPanoramicPixels(splineVecRotated, true, minZ, maxZ, (int) thickness, bInterpolate, imagesPan2D[i]);


			// The layer index i ties each image to points.get(i) when the plane is built later.
			smartPan.setLayerData(imagesPan2D[i], i, PanBufferWidth, PanBufferHeight);
		}

		smartPan.setPixelSize(m_SliceController.getPixelSize());

		smartPan.findOptimalLayer();
		RxLogWriter.LOG.debug("optimalLater3D: end");

		// Must be stored before getPanoramicAutofocusPlane, which loops over exactly these
		// dimensions.
		m_SmartPanWidth = smartPan.getImgWidth();
		m_SmartPanHeigth = smartPan.getImgHeigth();

		// Holds one fractional layer index per output pixel, in row-major order.
		double[] smartPanIndexes2 = smartPan.getLayerValues();
		short[] bufferSmartPanShort = smartPan.getImg();

		System.out.format("PanoramicAutofocus getSmartPan() ret image %d x %d \n", m_SmartPanWidth, m_SmartPanHeigth);

		// Store autofocus plane and surface in the model
		ArrayList<ArrayList<RxVector3[]>> autofocusPlane = getPanoramicAutofocusPlane(points, smartPanIndexes2);
		m_SliceController.setPanoramicAutofocusCurve(autofocusPlane);
		m_SliceController.setPanoramicAutofocusCurveRendRotated(m_SliceController.getRendRotatedVec3Spline3D(autofocusPlane));
		m_SliceController.setPanoramicAutofocusSlices(points);
		ArrayList<ArrayList<RxVector3[]>> autofocusPanoramicSurface = calcPanoramicSurface(autofocusPlane);
		m_SliceController.setPanoramicAutofocusSurface(autofocusPanoramicSurface);
		// Fired only after every setter, so listeners see the full set of new data.
		m_SliceController.fireSliceChangeEvent(41, false);

		// free some memory
		smartPan = null;
		imagesPan2D = (short[][]) null;

		// show timing
		double elapsedTime = (System.currentTimeMillis() - startTime) / 1000d;
		System.out.format("PanoramicAutofocus::getPanoramicAutofocusImage complete in %f sec total\n", elapsedTime);

		return bufferSmartPanShort;
	}

	/**
	 * For each row, turns consecutive curve points into triples: the point at z 0, a point offset
	 * across the curve, and the point at z 1. Each row yields one triple fewer than it has points.
	 */
	private ArrayList<ArrayList<RxVector3[]>> calcPanoramicSurface(ArrayList<ArrayList<RxVector3[]>> autofocusPlane)
	{
		RxVector3 prevPoint = null;
		ArrayList<ArrayList<RxVector3[]>> panoramicSurface = new ArrayList<ArrayList<RxVector3[]>>();
		for (int i = 0; i < autofocusPlane.size(); i++)
		{
			ArrayList<RxVector3[]> splineNew = new ArrayList<RxVector3[]>();
			ArrayList<RxVector3[]> spline = autofocusPlane.get(i);
			// copy, so that the plane's first point is not overwritten below
			prevPoint = new RxVector3(spline.get(0)[0]);
			for (int j = 1; j < spline.size(); j++)
			{

				RxVector3 newPoint = spline.get(j)[0];
				RxVector3[] pnt = new RxVector3[3];
				pnt[0] = new RxVector3(prevPoint.x, prevPoint.y, 0);
				// (-dy, dx) turns the step to the next point by 90 degrees in the xy plane. A step
				// from (0,0) to (1,0) gives (0,1,0). With the z 1 point, the triple spans the
				// vertical plane through prevPoint that stands across the curve.
				pnt[1] = new RxVector3(prevPoint.x - (newPoint.y - prevPoint.y), prevPoint.y + (newPoint.x - prevPoint.x), 0);
				pnt[2] = new RxVector3(prevPoint.x, prevPoint.y, 1);
				prevPoint.set(newPoint.x, newPoint.y, newPoint.z);
				splineNew.add(pnt);
			}

			panoramicSurface.add(splineNew);
		}
		return panoramicSurface;
	}
	
	/**
	 * Returns as many rows as the smart-pan height. Each row holds deep copies of the first
	 * smart-pan-width points of layer 0; smartPanIndexes is not read.
	 */
	public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusPlaneTest(ArrayList<ArrayList<RxVector3[]>> points, double[] smartPanIndexes)
	{
		ArrayList<ArrayList<RxVector3[]>> optimalLaterPoints = new ArrayList<ArrayList<RxVector3[]>>();
		
		ArrayList<RxVector3[]> spline = points.get(0);
		
		// optimal screen points
		for (int r = 0; r < this.m_SmartPanHeigth; r++)
		{
			ArrayList<RxVector3[]> splineNew = new ArrayList<RxVector3[]>();

			// Scan: rows and columns
			for (int c = 0; c < this.m_SmartPanWidth; c++)
			{
				RxVector3[] v1o = spline.get(c).clone();
				RxVector3[] v1 = { new RxVector3(v1o[0]), new RxVector3(v1o[1]), new RxVector3(v1o[2]) };

				splineNew.add(v1);
			}
			optimalLaterPoints.add(splineNew);
		}

		return optimalLaterPoints;
	}

	/**
	 * Builds one row per smart-pan image row. For each pixel, it interpolates the first point of
	 * the two layers around that pixel's fractional index.
	 */
	public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusPlane(ArrayList<ArrayList<RxVector3[]>> points, double[] smartPanIndexes)
	{
		ArrayList<ArrayList<RxVector3[]>> optimalLaterPoints = new ArrayList<ArrayList<RxVector3[]>>();
		RxVector3 prevPoint = null;

		// optimal screen points
		for (int r = 0; r < this.m_SmartPanHeigth; r++)
		{
			ArrayList<RxVector3[]> splineNew = new ArrayList<RxVector3[]>();

			// Scan: rows and columns
			for (int c = 0; c < this.m_SmartPanWidth; c++)
			{
				int offset = r * m_SmartPanWidth + c;
				double alphaVal = smartPanIndexes[offset];
				// For an index of 2.25, alpha is 0.25, lowerLayer is 2 and higherLayer is 3.
				double alpha = alphaVal - Math.floor(alphaVal);

				int lowerLayer = (int) Math.floor(smartPanIndexes[offset]);
				int higherLayer = lowerLayer + 1;
				int maxIndex = points.size() - 1;

				// With 5 layers, 4.6 maps both bounds to layer 4, so alpha has no effect and the
				// point is layer 4's.
				lowerLayer = lowerLayer > maxIndex ? maxIndex : lowerLayer;
				higherLayer = higherLayer > maxIndex ? maxIndex : higherLayer;
				
				ArrayList<RxVector3[]> splineInner = points.get(lowerLayer);
				ArrayList<RxVector3[]> splineOuter = points.get(higherLayer);

				RxVector3[] v1o = splineInner.get(c);
				RxVector3[] v2o = splineOuter.get(c);
				RxVector3[] v1 = { new RxVector3(v1o[0]), new RxVector3(v1o[1]), new RxVector3(v1o[2]) };
				RxVector3[] v2 = { new RxVector3(v2o[0]), new RxVector3(v2o[1]), new RxVector3(v2o[2]) };
				RxVector3[] v3 = { new RxVector3(), new RxVector3(), new RxVector3() };
				// interpolate between the two neighbouring layers
				RxVector3 v2s = v2[0].sub(v1[0]).scale(alpha);
				RxVector3 v12s = v1[0].add(v2s);

				// prevPoint is not reset between rows, so the first pixel of each later row takes
				// its perpendicular from the last pixel of the row above.
				if (prevPoint != null)
				{
					v3[1] = new RxVector3(prevPoint.x - (v12s.y - prevPoint.y), prevPoint.y + (v12s.x - prevPoint.x), 0);
					v3[2] = new RxVector3(prevPoint.x, prevPoint.y, 1);
				}
				else
				{
					// The very first pixel has no predecessor, so it gets its own coordinates
					// swapped and a unit z vector instead.
					v3[1] = new RxVector3( v12s.y, v12s.x, 0);
					v3[2] = new RxVector3(0,0,1);
				}
				v3[0] = v12s;
				// z is replaced by the row index. prevPoint refers to this same object, but only
				// its x and y are read.
				v3[0].z = r;
				prevPoint = v12s;
					splineNew.add(v3);
			}
			optimalLaterPoints.add(splineNew);
		}

		return optimalLaterPoints;
	}

	/**
	 * Returns {width, height} from the last getPanoramicAutofocusImage run; both are zero before
	 * any run.
	 */
	public int[] getPanoramicAutofocusImageSize()
	{
		return new int[] { m_SmartPanWidth, m_SmartPanHeigth };
	}

	/**
	 * Does the same per-layer sampling as getPanoramicAutofocusImage but returns the raw layer
	 * images, without the smart-pan search or any model update.
	 */
	public short[][] getPanoramicAutofocusLayers(ArrayList<ArrayList<RxVector3[]>> points, ArrayList<ArrayList<RxVector3[]>> splineVecRotated3D, int minZ, int maxZ, double thickness)
	{
		if ((points == null) || (points.isEmpty()) || (points.get(0) == null))
			return null;
		boolean bInterpolate = true;
		int nlayers = points.size();

		short[][] imagesPan2D = new short[nlayers][];

		for (int i = 0; i < nlayers; i++)
		{
			ArrayList<RxVector3[]> splineVecRotated = splineVecRotated3D.get(i);

			int PanBufferWidth = splineVecRotated.size();
			int PanBufferHeight = (maxZ - minZ);

			imagesPan2D[i] = new short[PanBufferWidth * PanBufferHeight];

			imagesPan2D[i] = m_ImageController.getPanoramicPixels(splineVecRotated, true, minZ, maxZ, (int) thickness, bInterpolate, imagesPan2D[i]);
		}
		return imagesPan2D;
	}
	

}
