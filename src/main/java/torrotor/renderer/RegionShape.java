/*
 * Builds a lit, double-sided Java 3D surface for a region. createShape works out colours for each
 * slice or each airway area, then runs MarchingCubes.GenerateSurface2 over the region's voxel blob
 * with the value 8000. It wraps the returned geometry in an appearance made from the region
 * colour. When the ROI type is 17, every voxel is first mapped in parallel to a spline position,
 * and those indices and the colours are stored back on the RegionModel. The constructor keeps a
 * copy of the thresholds, filter options and sizes so changed can tell whether a rebuild is
 * needed, while colorChanged and changeColor replace only the appearance.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;

import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.RegionModel;
import torrotor.tools.CoordinateSystemHelpers;

import ralradex.tools.RxLogWriter;

import sellemex.tools.Lut;
import sellemex.types_3d.RotationMatrix;

/**
 * This class is responsible for creating and holding shape of a region
 */
public class RegionShape
{
	private Shape3D m_Shape;

	private Color m_Color;
	private float m_PixelSize;
	/**
	 * These are rounded from the model's sizes at construction, and changed compares them with the
	 * model's current sizes.
	 */
	private int m_SizeX, m_SizeY, m_SizeZ;

	private int m_RendererType;

	/**
	 * A copy of the model settings, which changed uses to decide whether the shape needs a
	 * rebuild.
	 */
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;
	
	/**
	 * createShape sets these to the largest and smallest counted areas times m_PixelSize; both are
	 * zero before the first createShape.
	 */
	private double m_MaxArea, m_MinArea;
	
	private RegionModel m_RegionModel;

	public RegionShape(int rendType, float pixelSize, RegionModel model)
	{
		m_Color = model.getColor();
		m_PixelSize = pixelSize;
		m_SizeX = (int)Math.rint(model.getSizeX());
		m_SizeY = (int)Math.rint(model.getSizeY());
		m_SizeZ = (int)Math.rint(model.getSizeZ());

		m_GlobalThreshold = model.getGlobalThreshold();
		m_LocalThreshold = model.getLocalThreshold();
		m_FilterOptions = model.getFilterOptions();
		
		m_RendererType = rendType;	
		m_RegionModel = model;
	}
	
	
	public double getMaxArea()
	{
		return m_MaxArea;
	}

	public double getMinArea()
	{
		return m_MinArea;
	}
	
    
	/**
	 * Created on each use, sized to the processor count at that moment, and shut down once its
	 * tasks are submitted.
	 */
	private ExecutorService threadPool = null;

	/**
	 * Fills colorLookups[z][y*xSize+x] with a spline index for every voxel and blocks until all
	 * slices are done. Each voxel position is rotated by the ROI-to-image matrix, offset by vMin,
	 * and matched to its closest spline point. The stored value is spline.length-1 minus that
	 * point's index, so with 200 spline points, point 0 becomes 199.
	 */
	protected void calculateAirwaysColorLookupBlob(final RegionModel regionModel, 
			final short[][] colorLookups, 
			final int xSize, final int ySize, final int zSize, 
			final float pixelSize,			
			final Point3d vMin,
			final Point3d[] spline
			) {

		int CPUcount = Runtime.getRuntime().availableProcessors();
		if (threadPool == null) {
			threadPool = Executors.newFixedThreadPool(CPUcount);
		}
		Future [] futures = new Future[CPUcount];
		double [] counts = new double[CPUcount];
		// Slices are split evenly and the last worker takes the remainder: zSize 10 on 4
		// processors gives zStep 2 and ranges 0-2, 2-4, 4-6 and 6-10. With fewer slices than
		// processors, zStep is 0 and the last worker does every slice.
		int zStep = zSize / CPUcount;
		Matrix3d mtx = regionModel.getROI3D().getRotationMatrixFromROIToImage();
		// Map every voxel to the index of the closest spline position, split by z ranges
		for (int t = 0; t < CPUcount; t++) {
			final int zstart = t * zStep;
			final int zstop = t==CPUcount-1?zSize:(t+1)*zStep;
			Runnable exec = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
		    		for (int z = zstart; z <	zstop; z++) {
		    			for (int y = 0; y < ySize; y++) {
		    				for (int x = 0; x < xSize; x++) {
	    						Point3d pnt = new Point3d(x,y,z);
	    						mtx.transform(pnt);
	    						pnt.x += vMin.x;
	    						pnt.y += vMin.y;
	    						pnt.z += vMin.z;
	    						// The short cast below keeps the index exact only while the spline
	    						// has at most 32768 points.
	    						int closest = spline.length-1-CoordinateSystemHelpers.closestPositionOnPath(spline, pnt);
	    						colorLookups[z][y*xSize+x] = (short)(closest); 		    						
		    				}
		    			}
		    		}						
				}
			});
			futures[t] = threadPool.submit(exec);
		}
		// shutdown still lets the submitted tasks finish, and the get loop below does the waiting.
		threadPool.shutdown();
		threadPool = null;
		for (int t = 0; t < CPUcount; t++) {
			try {
				futures[t].get();
			} catch(Exception e) {
			
			}			
		}
	}
	

	public void createShape(
			RegionModel regionModel, float rendScale, RotationMatrix matrix)
	{		
		
		// The lines below call getROI3D without a check, so a non-null model and ROI are a
		// precondition.
		boolean isAirways = regionModel!=null && regionModel.getROI3D()!=null && 
			    regionModel.getROI3D().getType() == 17;
		
		// Tests bit 0x20 of the filter options to choose area-based pseudocolours over the single
		// region colour.
		boolean areacolors = (m_FilterOptions & 0x20) == 32;
		
		Point3d [] corners = regionModel.getROI3D().getCtrlPoints();
		short[][] regionBlob = regionModel.getRendRegionBlob();
		RxLogWriter.LOG.debug( 
				"DEBUG: blob size (" + m_RegionModel.getSizeX() + ", " + m_RegionModel.getSizeY()
					+ ", " + m_RegionModel.getSizeZ() + ")");
			
        long startTime = 0;
        double execTime = 0;
		int xSize = (int)Math.rint(regionModel.getSizeX());
		int ySize = (int)Math.rint(regionModel.getSizeY());
		int zSize = (int)Math.rint(regionModel.getSizeZ());

		short color_lookups[][] = null;

        float colors[][] = null;
        
        // For type 17 there is one colour for each entry of getAirwaysAreas plus a voxel-to-spline
        // lookup; otherwise there is one colour for each z slice of the blob.
        if(isAirways) {       	  	        	
        	int len = regionModel.getROI3D().getAirwaysAreas().length;
        	colors = new float[len][3];
        	ROI3D roi = regionModel.getROI3D();
        	color_lookups = new short[zSize][ySize*xSize];
        	calculateAirwaysColorLookupBlob
        	(regionModel, color_lookups, xSize, ySize, zSize,m_PixelSize, corners[0], roi.getAirwaysHiResSpline3D());
        } else {       
        	colors = new float[regionBlob.length][3];
        }
		
		// pseudocolor calculation --------------------------------------------
		float maxcount = -Float.MAX_VALUE;
		// In the slice case only counts above zero lower mincount, so if every slice is empty,
		// mincount stays Float.MAX_VALUE and the range becomes negative.
		float mincount = Float.MAX_VALUE;
		int [] counts = new int[regionBlob.length];
		float areaDynamicRange = 0;
		
		if (areacolors) {			
			if(isAirways) {
				float[] areas = regionModel.getROI3D().getAirwaysAreas();
				for(int i=0;i < areas.length;i++) {
					// The int cast truncates each area to a whole number before it is stored as a
					// float bound.
					mincount = (int)Math.min(areas[i],mincount);
					maxcount = (int)Math.max(areas[i],maxcount);
				}
			}
			else {
				for (int z = 0; z < regionBlob.length; z++) {
					int count = 0;
					for (int i = 0; i < regionBlob[z].length; i++) {
						// A slice's count is the number of its voxels above 8000.
						if (regionBlob[z][i]>8000) 
							count++;				
					}
					if (count > maxcount)
						maxcount = count;
					if (count < mincount && count > 0)
						mincount = count;			
					counts[z] = count;
				}
			}
			areaDynamicRange = maxcount - mincount;
		}
		
		RxLogWriter.LOG.debug("RegionShape:createShape:reading pseudocolors");
		int[] lut = new int[256];

		
		Point2D [] points =  RegionGrowDlg.m_Points;
		Color [] pcolors = RegionGrowDlg.m_Colors; 		
		// Builds a 256-entry colour table from the control points and colours held in
		// RegionGrowDlg's static fields.
		Lut.calculatePseudoLUT(lut,points,pcolors);

		
		// avoid division by zero when all areas are equal
		float onePerAreaDynamicRange = areaDynamicRange > 0 ? 1.0f/areaDynamicRange : 1.0f;
		
		// Each value is normalised against the range, clamped to 0..1 and mapped to a table entry:
		// with min 10, max 50 and an area of 30, cc is 0.5 and the entry is 127.
		if (areacolors) {
			if(isAirways) { // calculate airways colors
				float[] areas = regionModel.getROI3D().getAirwaysAreas();
				for(int i=0;i < areas.length;i++) {
					float cc = (areas[i]-mincount)*onePerAreaDynamicRange;
					if(cc < 0.0f) cc = 0.0f;
					if(cc > 1.0f) cc = 1.0f;
					colors[i] = new float[3];
					int lutp = (int) (cc * 255);					
					if(lutp < 0) lutp = 0;
					if(lutp > 255) lutp = 255;

			
					float[] rgb = new float[4];
			
					new Color(lut[lutp]).getRGBComponents(rgb);
					
					colors[i][0] = rgb[0];
					colors[i][1] = rgb[1];
					colors[i][2] = rgb[2];
				}
			} else {
				for (int z = 0; z < regionBlob.length; z++) {
					float cc = (counts[z]-mincount)*onePerAreaDynamicRange;
					if(cc < 0.0f) cc = 0.0f;
					if(cc > 1.0f) cc = 1.0f;
					// Slice z is stored at the mirrored index, so with 100 slices, slice 0 gets
					// colour 99.
					colors[regionBlob.length-1-z] = new float[3];
					int lutp = (int) (cc * 255);					
					if(lutp < 0) lutp = 0;
					if(lutp > 255) lutp = 255;

				
					float[] rgb = new float[4];
				
					new Color(lut[lutp]).getRGBComponents(rgb);
						
					colors[(regionBlob.length-1-z)][0] = rgb[0];
					colors[(regionBlob.length-1-z)][1] = rgb[1];
					colors[(regionBlob.length-1-z)][2] = rgb[2];
				}
			}
		} else { // no pseudocolor, only color		
			// Without area colours, every entry, whether slice or airway area, gets m_Color's RGB.
			for (int z = 0; z < colors.length; z++) {		
				float[] rgb = new float[4];				
				m_Color.getRGBComponents(rgb);
				colors[(colors.length-1-z)][0] = rgb[0];
				colors[(colors.length-1-z)][1] = rgb[1];
				colors[(colors.length-1-z)][2] = rgb[2];
			}
		}
		// ---------------------------------------------------------------------
		m_MaxArea = maxcount * m_PixelSize;
		// Both are counts times m_PixelSize taken once, not squared.
		m_MinArea = mincount * m_PixelSize;
		// The model keeps these arrays, and color_lookups is null unless the ROI type is 17.
		m_RegionModel.setColors(colors);
		m_RegionModel.setColorLookups(color_lookups);

		MarchingCubes mc = new MarchingCubes(false, matrix);
		startTime = System.nanoTime();
		// Surface extraction uses the sizes copied in the constructor, not the locally rounded
		// xSize, ySize and zSize, and it uses the same pixel size on all three axes.
		mc.GenerateSurface2(regionBlob, (short) 8000, 
				m_SizeX, m_SizeY,
				m_SizeZ, m_PixelSize, m_PixelSize, m_PixelSize);
		execTime = (System.nanoTime() - startTime) * 1.0e-9;
		RxLogWriter.LOG.debug( 
         		"Marching Cubes time " + String.valueOf(execTime)
         		+ ":Z:" + regionBlob.length
         		+ ":scale:" + rendScale
         		+ ":m_SizeZ:"+m_SizeZ);

		startTime = System.nanoTime();
        // The spline and control points 0 and 5 are passed only for type 17; other regions get
        // nulls.
        Geometry geometry = mc.getShape3D(rendScale, colors,
        		matrix,
        		isAirways ? regionModel.getROI3D().getAirwaysHiResSpline3D() : null,
        		isAirways ? corners[0] : null,
        		isAirways ? corners[5] : null,
        		regionModel
        		
        		);

		m_Shape = new Shape3D(geometry, createAppearance());
		m_Shape.setCapability(14);
		m_Shape.setCapability(15);
		m_Shape.setCapability(19);
		execTime = (System.nanoTime() - startTime) * 1.0e-9;
		RxLogWriter.LOG.debug( 
				"Java 3D Shape creation time " + String.valueOf(execTime));
		
		
	}

	private Appearance createAppearance()
	{
		Appearance regApp = new Appearance();

		PolygonAttributes polygonAtt = new PolygonAttributes();
		// No culling plus back-face normal flip means both sides of the surface are lit.
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);

		polygonAtt.setPolygonMode(2);

		regApp.setPolygonAttributes(polygonAtt);

		Material material = new Material();
		// The specular colour darkens red twice and green and blue once; the diffuse colour
		// darkens all three once.
		Color3f specColor = new Color3f(
				m_Color.darker().darker().getRed() / 255.0f,
				m_Color.darker().getGreen() / 255.0f,
				m_Color.darker().getBlue() / 255.0f);

		Color3f diffColor = new Color3f(
				m_Color.darker().getRed() / 255.0f,
				m_Color.darker().getGreen() / 255.0f,
				m_Color.darker().getBlue() / 255.0f);

		Color3f specWhiteColor = new Color3f(1.0f, 1.0f, 1.0f);

		material.setDiffuseColor(diffColor);
		material.setSpecularColor(specColor);
		material.setShininess(20.5f);

		material.setCapability(0);
		material.setCapability(1);

		regApp.setMaterial(material);
		
		// userdata
		regApp.setUserData(m_Color);

		return regApp;
	}

	public Shape3D getShape()
	{
		return m_Shape;
	}

	public boolean changed(RegionModel model)
	{
		// Any difference in thresholds, filter options or sizes returns true; only equal values in
		// all six return false.
		if (model.getGlobalThreshold() == m_GlobalThreshold
				&& model.getLocalThreshold() == m_LocalThreshold
				&& model.getFilterOptions() == m_FilterOptions
				&& m_SizeX == model.getSizeX()
				&& m_SizeY == model.getSizeY()
				&& m_SizeZ == model.getSizeZ())
			return false;

		return true;
	}

	public boolean colorChanged(Color color)
	{
		boolean changed = false;
		// Equality follows Color.equals, so a difference in alpha alone counts as a change.
		if (!m_Color.equals(color))
			changed = true;

		return changed;
	}

	public void changeColor(Color color)
	{
		// Needs createShape to have run, since m_Shape is null until then; only the appearance is
		// replaced, and the geometry built in createShape is kept.
		m_Color = color;
		m_Shape.setAppearance(createAppearance());
	}

}
