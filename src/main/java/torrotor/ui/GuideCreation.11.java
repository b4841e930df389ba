package torrotor.ui;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfaceOverlay;

public class GuideCreation  implements IDrawListener, ModelChangeListener
{
	RendererPanelRT m_RendererPanel;
	AbstractUI m_UI;
	private ActionController m_ActionController;
	OptionsDialog m_OptionsDialog;
	Vector3d m_InsertionDirection;

	float guide_thickness = 2.0f;

	float guide_gap = 0.13f;
	float full_width = 16;
	float gap_width = 2;
	
	JProgressBar m_Progress;
	ProgressMonitor m_ProgressMonitor;

	JCheckBox removeThin;
	JCheckBox exportModel;
    
	boolean m_ExtractionInUse=false;

	
	float pixelsize; 
	int xsize; 
	int ysize; 
	int zsize; 
	double gen_scale=1.0;
	
	boolean m_FinalFlag = false;
	File m_OutputFile = null;
	
	/**
	 * Starts very large so the first real coordinate replaces it as the minimum.
	 */
	float minx = 1000000000; 
	float miny = 1000000000; 
	float minz = 1000000000; 

	final GuideParams guideParams = new GuideParams();

    float m_XOB = 0;
    float m_YOB = 0;
    float m_ZOB = 0;

	int points=0;
	int points2=0;
	int balls=0;
	int goods=0;

    int nosurf = 0;
	private void createGuideForModel(ControlledOverlay3D co , JProgressBar progressBar)
	{
        Shape3D shape = co.getShape();
        Geometry geom = shape.getGeometry();

        // Any other geometry type returns without touching guideParams or the progress bar.
        if (!(geom instanceof IndexedTriangleArray))
        	return; // Generate only from triangle meshes

        guideParams.controlledOverlay = co;
        guideParams.progressBar = progressBar;
        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(0);

        if (!prepareForGuideCalculation(guideParams.controlledOverlay, geom, guideParams, false))
        	return;

		createGuideBulkVolume(shape, guideParams);

		drawShapeOntoVoxelBuffers(shape, guideParams);

        RxLogWriter.LOG.debug("DONE DRAWING");

        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(60);

        RxLogWriter.LOG.debug("tracing points...");
        
        removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams, guideParams.voxelb);

        RxLogWriter.LOG.debug("No exact surface point found when tracing:"+nosurf);

        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(70);

        // A true result ends the run with the intermediate volume left as it is.
        if (TESTCODE_showIntermediateResult(guideParams))
        			return;

		smoothAndFillIOScanSilhuette(guideParams);

		ensureCorrectGuideThickness(guideParams);

		if (m_FinalFlag)
		{
			RayTracingPanel.AltBufferInfo abi = new RayTracingPanel.AltBufferInfo();
			abi.vol=guideParams.voxelb;
			abi.sX=xsize;
			abi.sY=ysize;
			abi.sZ=zsize;
			// Adding 0.5 before the int cast rounds to nearest only when the sum is non-negative;
			// negative sums are truncated toward zero.
			abi.offsetX=(int)(-minx+guideParams.off+0.5-m_XOB);
			abi.offsetY=(int)(-miny+guideParams.off+0.5-m_YOB);
			abi.offsetZ=(int)(-minz+guideParams.off+0.5-m_ZOB);
			m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(abi,1,true);
		}
		
		if (m_ExtractionInUse)
			removeMaterialUnderExtractedArea(guideParams.voxelb, guideParams);

		// The final pass draws collars with a different value than the preview, so later
		// thresholds treat them differently.
		drawImplantCollars(minx, miny, minz, guideParams.off, guideParams.voxelb, m_FinalFlag ? (short)2000 : (short)3000, guideParams);
		
		removeMaterialUnderIOScan(guideParams.voxelb, guideParams);

		// calcGuide clamps gap_width at 0, so a non-positive guide_gap skips the gap entirely.
		if (gap_width>0)
		{
			if (m_ExtractionInUse)
				drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, guideParams.voxelba_ext);
			else
				drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, null);
		}

        RxLogWriter.LOG.debug("HIT POINTS:"+points+":POINTS2:"+points2+":BALLS:"+balls+":GOODS:"+goods);

        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(90);

	    // Thin-edge removal runs only for the preview. It comes before keepMaxConnected so that
	    // pieces it separates go through that step.
	    if (!m_FinalFlag && removeThin.isSelected())
	    {
	        RxLogWriter.LOG.debug("Start remove thin edges");
	        removeThinEdges(guideParams.voxelb,xsize,ysize,zsize,false,(int)(8*gen_scale),30,999,guideParams);
	        RxLogWriter.LOG.debug("End remove thin edges");
	    }

	    if (guideParams.progressBar!=null)
	    	guideParams.progressBar.setValue(95);
	    
        RxLogWriter.LOG.debug("Start keep max connected");
        keepMaxConnected(guideParams.voxelb,1,1001,guideParams);
        RxLogWriter.LOG.debug("End keep max connected");

  		// The data volume is zeroed before the blur step writes the result into it.
  		for (int z=0;z<guideParams.dataZs;z++)
  			Arrays.fill(guideParams.data[z],(short)0);
		clearCubeBoundaryAndBlurResult(guideParams);
	    m_RendererPanel.m_RayTracingPanel.setThresholdMarked(false);
	    m_RendererPanel.m_RayTracingPanel.getRayTracerData().markThreshold();
	    
        if (m_FinalFlag)
        {
			finalizeVoxelGuide(guideParams);

		    MarchingCubes mc = createGuideModelWithMarchingCubes(guideParams);
  		    guideParams.vertices = mc.getVertices();
  		    guideParams.indices = mc.getIndices();
  		    
  		    for (int v=0;v<guideParams.vertices.length;v++)
  		    {
  		    	// Shifts vertices back by the z offset of the data slab. For example, dataZoffset
  		    	// 10 with pixelsize 0.2 lowers z by 2.0.
  		    	guideParams.vertices[v].z -= (guideParams.dataZoffset*pixelsize);
  		    }
  		    
		    // An invalid model ends the run before cleanup and export, and the progress bar is not
		    // set to 100.
		    if (!checkGuideModelValidity(guideParams))
		    	return;
		    
		    cleanUpGuideModel(guideParams);
		    exportGuideModel(guideParams,exportModel.isSelected(),true, m_UI.getMainFrame());
        }
		
        if (guideParams.progressBar!=null)
        	guideParams.progressBar.setValue(100);
	}
    
	private void calcGuide()
	{
		// The debug counters are reset so each run logs only its own totals.
		points=0;
		points2=0;
		balls=0;
		goods=0;
		nosurf=0;
		
		// Converts the gap from pixelsize units into voxels. With pixelsize 0.2, a gap of 0.13
		// gives 0.65 voxels and a thickness of 2.0 gives full_width 10.65.
		gap_width = (guide_gap/pixelsize);
		if (gap_width<0)
			gap_width = 0;

		full_width = (guide_thickness/pixelsize)+gap_width;
		// Only the first visible dental model is used
		java.util.Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
		for (ControlledOverlay3D c : cs)
		{
			if (!(c instanceof ControlledOverlay3D))
				continue;
			if (!c.isDentalModel() || !c.isVisible())
				continue;
			createGuideForModel(c , m_Progress);
			// Stops after the first match, so any further visible dental models are ignored.
			break;
		}
	}

	private void TESTCODE_generateProtoSplint()
	{
		java.util.Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
		Vector<ControlledOverlay3D> models = new Vector<ControlledOverlay3D>();
		for (ControlledOverlay3D c : cs)
		{
			if (!(c instanceof ControlledOverlay3D))
				continue;
			if (c.isDentalModel() && c.isVisible())
				models.add(c);
		}
		// Runs only with exactly two visible dental models. The second one gets the opposite
		// insertion direction.
		if (models.size()==2)
		{
			Vector3f ins1 = new Vector3f(m_InsertionDirection);
			Vector3f ins2 = new Vector3f(m_InsertionDirection);
			ins2.scale(-1);
			createDentalSplintForModels(models.get(0), models.get(1),
					null, null, null, 4f, null, 1.5f, ins1,
					ins2, 0.13f, 0, 0, m_ProgressMonitor,false,m_UI.getMainFrame(),true);
		}
	}
	

	// 2D labeling
	private void start2DLabeling(int sh, int sw, byte[] image, int thres, int holesize, boolean fillHoles, int keepOnlyMax, int badmark)
	{
		RxLogWriter.LOG.debug("2D Labeling start");
		// Label codes: 1 is unvisited, 2 is queued, and 3 and up are area ids.
		short[][] labvol = new short[sh][sw];
		for (int y=0;y<sh;y++)
			for (int x=0;x<sw;x++)
				labvol[y][x]=1;
		
		int areac=3;

		int maxarea=0;
		int maxareac=0;

		int smaxarea=0;
		int smaxareac=0;
		int tmaxarea=0;
		int tmaxareac=0;
		int qmaxarea=0;
		int qmaxareac=0;

		LinkedList<Integer> good_areas = new LinkedList<Integer>();
		LinkedList<Integer> bad_areas = new LinkedList<Integer>();
		HashMap<Integer,LinkedList<Integer>> bad_area_pixels = new HashMap<Integer,LinkedList<Integer>>();
		
		// Holds (y,x) pairs as shorts, so sw and sh must stay below 32768. Each pixel is set to 2
		// before it is pushed, so it is pushed at most once.
		short[] search_stacks = new short[2097152]; // flood fill stack of (y,x) pairs

		for (int y=0;y<sh;y++)
		{

			for (int x=0;x<sw;x++)
			{
				if (labvol[y][x]!=1)
					continue;

				int cv = (image[y*sw+x]&0xff);
				if (cv==badmark)
					continue;

				int stack_ptr = 0;
				search_stacks[stack_ptr++]=(short)y;
				search_stacks[stack_ptr++]=(short)x;
				labvol[y][x]=2;

				int marked=0;
				
				LinkedList<Integer> pixels = new LinkedList<Integer>();
				
				do
				{
					// Pops x before y because each pair is pushed y first.
					short cx = search_stacks[--stack_ptr];
					short cy = search_stacks[--stack_ptr];

					if (labvol[cy][cx]==2)
					{
						// Packs x in the high 16 bits and y in the low 16 bits; the hole filling
						// below unpacks it the same way.
						pixels.add((int)((cx<<16)|(cy)));
						marked++;
						labvol[cy][cx]=(short)areac;
						
						// With keepOnlyMax>0 the threshold compares each neighbour to the current
						// pixel, so an area can drift gradually. Otherwise every neighbour is
						// compared with the seed value.
						if (keepOnlyMax>0)
							cv = (image[cy*sw+cx]&0xff);
						
						if (cy<sh-1)
						{
							int v = (image[(cy+1)*sw+cx]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy+1][cx]==1)&&(d<thres))
							{
								labvol[cy+1][cx]=2;
								search_stacks[stack_ptr++]=(short)(cy+1);
								search_stacks[stack_ptr++]=(short)cx;
							}
						}
						if (cy>0)
						{
							int v = (image[(cy-1)*sw+cx]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy-1][cx]==1)&&(d<thres))
							{
								labvol[cy-1][cx]=2;
								search_stacks[stack_ptr++]=(short)(cy-1);
								search_stacks[stack_ptr++]=(short)cx;
							}
						}
						if (cx<sw-1)
						{
							int v = (image[(cy)*sw+cx+1]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy][cx+1]==1)&&(d<thres))
							{
								labvol[cy][cx+1]=2;
								search_stacks[stack_ptr++]=(short)cy;
								search_stacks[stack_ptr++]=(short)(cx+1);
							}
						}
						if (cx>0)
						{
							int v = (image[(cy)*sw+cx-1]&0xff);
							int d=v-cv;
							if (d<0) d=-d;
							if ((v!=badmark)&&(labvol[cy][cx-1]==1)&&(d<thres))
							{
								labvol[cy][cx-1]=2;
								search_stacks[stack_ptr++]=(short)cy;
								search_stacks[stack_ptr++]=(short)(cx-1);
							}
						}
					}

				} while (stack_ptr>0);
								
				// Keeps the four largest areas as a ranked list; a new entry shifts the lower
				// ranks down one place.
				if (marked>maxareac)
				{
					qmaxareac=tmaxareac;
					qmaxarea=tmaxarea;
					tmaxareac=smaxareac;
					tmaxarea=smaxarea;
					smaxareac=maxareac;
					smaxarea=maxarea;
					maxareac=marked;
					maxarea=areac;
				} else if (marked>smaxareac)
				{	
					qmaxareac=tmaxareac;
					qmaxarea=tmaxarea;
					tmaxareac=smaxareac;
					tmaxarea=smaxarea;
					smaxareac=marked;
					smaxarea=areac;
				} else if (marked>tmaxareac)
				{	
					qmaxareac=tmaxareac;
					qmaxarea=tmaxarea;
					tmaxareac=marked;
					tmaxarea=areac;
				} else if (marked>qmaxareac)
				{	
					qmaxareac=marked;
					qmaxarea=areac;
				}

				// An area larger than holesize is kept. Smaller ones are stored with their pixels
				// for hole filling.
				if (marked>holesize)
				{	
					good_areas.add(new Integer(areac));
					RxLogWriter.LOG.debug("Added good area:"+areac+":"+marked);
				}
				else
				{
					bad_areas.add(new Integer(areac));
					bad_area_pixels.put(new Integer(areac),pixels);
				}

				areac++;
			}
		}
		RxLogWriter.LOG.debug("search end:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);

		if (fillHoles)
		{
			// Fill holes
			for (Integer area : bad_areas)
			{
	    		LinkedList<Integer> pixels = bad_area_pixels.get(area);
	    		
				for (Integer pix : pixels)
				{
					int x = pix>>16;
					int y = pix&0xffff;
					image[y*sw+x]=(byte)badmark;
				}
			}
			for (Integer area : bad_areas)
			{
				RxLogWriter.LOG.debug(".");
	    		LinkedList<Integer> pixels = bad_area_pixels.get(area);

				// Each pixel takes the first non-bad neighbour in its 3x3 window, scanned row by
				// row. Pixels filled earlier in the list count as sources, so the fill spreads
				// inward. A pixel with no such neighbour stays badmark.
				for (Integer pix : pixels)
				{
					int x = pix>>16;
					int y = pix&0xffff;
					
					float repy=-9999;
					int narea=0;
					for (int yy=y-1;yy<=y+1;yy++)
					{
						for (int xx=x-1;xx<=x+1;xx++)
						{
							if ((yy<0)||(yy>=sh)||(xx<0)||(xx>=sw))
								continue;
							if ((image[yy*sw+xx]&0xff)!=badmark)
							{
								repy = (image[yy*sw+xx]&0xff);
								narea = labvol[yy][xx];
								break;
							}
						}
						if (repy!=-9999)
							break;
					}
					if (repy!=-9999)
					{
						image[y*sw+x]=(byte)repy;
						// Takes the neighbour's label, so filled pixels survive the keepOnlyMax
						// pass with that area.
						labvol[y][x]=(short)narea;
					}
					
				}
			}
			RxLogWriter.LOG.debug("search end2");
		}
		
		if (keepOnlyMax>0)
		{
			// Ranks below holesize get -1, which matches no label. Only the largest area is kept
			// regardless of size.
			if (smaxareac<holesize)
				smaxarea=-1;
			if (tmaxareac<holesize)
				tmaxarea=-1;
			if (qmaxareac<holesize)
				qmaxarea=-1;
				
			for (int yy=0;yy<sh;yy++)
			{
				for (int xx=0;xx<sw;xx++)
				{
					int c = labvol[yy][xx];
					if (keepOnlyMax==1)
					{
						if (c!=maxarea)
							image[yy*sw+xx]=(byte)badmark;
					}
					else if (keepOnlyMax==2)
					{
						if ((c!=maxarea)&&(c!=smaxarea))
							image[yy*sw+xx]=(byte)badmark;
					}
					else if (keepOnlyMax==3)
					{
						if ((c!=maxarea)&&(c!=smaxarea)&&(c!=tmaxarea))
							image[yy*sw+xx]=(byte)badmark;
					}
					else if (keepOnlyMax==4)
					{
						if ((c!=maxarea)&&(c!=smaxarea)&&(c!=tmaxarea)&&(c!=qmaxarea))
							image[yy*sw+xx]=(byte)badmark;
					}
				}
			}
			RxLogWriter.LOG.debug("search end3");
			
		}
		
		RxLogWriter.LOG.debug("Labeling stop:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);
	}

	private void createModel()
	{
	    GuideVoxelCube cube = getVoxelCube(); 
	    cube.getData();
 	   int xs = cube.getSizeX();
 	   int ys = cube.getSizeY();
 	   int zs = cube.getSizeZ();

 	   try
       {
           MarchingCubes mc = new MarchingCubes(false,null);

  		   mc.GenerateSurface(m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData(), (short)1010,
  		            xs,ys,zs,
  		            0, xs,
  		            0, ys,
  		            0, zs,
  		            pixelsize,pixelsize,pixelsize);
  		   Point3f[] vertices = mc.getVertices();
  		   int[] indices = mc.getIndices();

  		   
  		   // An empty surface shows an error dialog and leaves m_OutputFile unchanged.
  		   if ((vertices==null)||(indices==null)||(vertices.length<1)||(indices.length<1))
  		   {
  			 if (vertices!=null)
  				 RxLogWriter.LOG.debug("vertices:"+vertices.length);
  			 if (indices!=null)
  				 RxLogWriter.LOG.debug("indices:"+indices.length);
  			 JOptionPane.showMessageDialog(m_OptionsDialog, ResImg3D.MSG_STLEXPORT_ERROR, ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
  				return;
  		   }
  		   // Reverse triangle winding
  		   for (int i=0;i<indices.length;i+=3)
  		   {
  			   int f = indices[i],t = indices[i+2];
  			   indices[i] = t;
  			   indices[i+2] = f;
  		   }
   		   // Date and time in the prefix tell successive exports apart; createTempFile adds its
   		   // own unique part.
   		   File test = File.createTempFile("RxGuide_"+RxTimeTools.getDateString()+"_"+RxTimeTools.getTimeString(),".stl");
     	 	StlFileWriter.writeSTL(vertices,null,indices,test);
    		RxLogWriter.LOG.debug("FILE NAME:"+test.getAbsolutePath());
    		m_OutputFile = test;
       }
       catch (Exception ex)
       {
    	   RxLogWriter.LOG.error(ex);
       }
	}
    
	public void insertSTL(byte[] stlbytes, int color, double length, double diam)
	{
    	SurfaceOverlay simp = new SurfaceOverlay();
    	simp.setModel(ResImg.L_IMPLANT_GUIDE);
    	simp.setColor(color);
    	simp.setOverlayType(6);
    	simp.setCommentText("RxGuide "+RxTimeTools.getDateString()+ " "+RxTimeTools.getTimeString());
        CSurfaceOverlay csimp = new CSurfaceOverlay(simp);
        csimp.setVisible(true);
    	SurfaceOverlayModel som = m_ActionController.addSurfaceOverlay(csimp, stlbytes,".stl");
    	// A failed store is only logged; the caller gets no signal.
    	if (som==null)
    		RxLogWriter.LOG.debug("Failed to store STL bytes to database");
	}

}
