package torrotor.renderer;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import sellemex.math.RxVector3;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;

public class RendererPanelRT extends JPanel implements IPrintablePanel,
					   SliceChangeListener, 
					   ActionModeChangeListener,
					   ModuleChangeListener,
					   AnnotationChangeListener, ImageChangeListener, ModelChangeListener {
	/**
	 * generate() clears index 0 for Explorer and Surgery, 1 for Panoramic and Cross-section, 2 for
	 * TMJ and 3 for Superimpose. No branch clears index 4.
	 */
	private boolean[] m_SliceGenerationNeeded    = new boolean[5];
	private boolean m_ShowAnnotationOverlaySelected = true;

	private CrossCubeOrientation m_ExpOrientation;		
	
	private CubeRenderer m_CubeRenderer;
	public RayTracingPanel m_RayTracingPanel;	
	
	protected Img3DModule m_3DModule;
	protected ImageController m_ImageController;
	
	protected Runnable  m_RendererRunnable  = null;
	protected Thread    m_RendererRunnableThread  = null;
	
	protected Runnable  m_RendererRunnable2  = null;
	protected Thread    m_RendererRunnableThread2  = null;
	
	protected int m_XSize=0;
	protected int m_YSize=0;
	protected int m_ZSize=0;
	public volatile boolean    m_InSetImageToRenderer;
	public volatile boolean    m_InSetImageToRenderer2;
	private boolean m_PausePaint = true;
	protected RawImage  m_CropRawImage         = null;
	protected boolean m_Left = true;
	protected boolean m_Up = true;
	protected boolean m_Front = true;

	protected double m_PixelSize = 1.0d;
	protected int  m_CropOriginX = 0;
	protected int  m_CropOriginY = 0;
	protected int  m_CropOriginZ = 0;
	protected int  m_CropX = 0;
	protected int  m_CropY = 0;
	protected int  m_CropZ = 0;

	/**
	 * Stores all six values and returns true if at least one of them differed from its stored
	 * value.
	 */
	private boolean setCropValues(int cox, int coy, int coz, int cx, int cy, int cz) {
		boolean changed = false;
		if(m_CropOriginX != cox) {
			changed = true;
			m_CropOriginX = cox;
		}
		if(m_CropOriginY != coy) {
			changed = true;
			m_CropOriginY = coy;
		}
		if(m_CropOriginZ != coz) {
			changed = true;
			m_CropOriginZ = coz;
		}
		
		if(m_CropX != cx) {
			changed = true;
			m_CropX = cx;
		}
		
		if(m_CropY != cy) {
			changed = true;
			m_CropY = cy;
		}
		
		if(m_CropZ != cz) {
			changed = true;
			m_CropZ = cz;
		}
		return changed;
	}
	
	protected int  m_CropMinX = -1;
	protected int  m_CropMinY = -1;
	protected int  m_CropMinZ = -1;
	protected int  m_CropMaxX = -1;
	protected int  m_CropMaxY = -1;
	protected int  m_CropMaxZ = -1;
	
	/**
	 * Negative extents are flipped so that min is never above max. For example, origin 10 and
	 * m_CropX -4 give min 6, max 10, and m_CropX becomes 4, so a repeated call gives the same
	 * bounds. Does nothing until a cube renderer exists.
	 */
	public void doCrop() {
		if(m_CubeRenderer == null) {
			return;
		}

		m_CropMinX = m_CropOriginX;
		if(m_CropX < 0) {
			m_CropMinX += m_CropX;
			m_CropX = -m_CropX;
		}
		m_CropMaxX = m_CropMinX+m_CropX;		
		m_CropMinY = m_CropOriginY;
		if(m_CropY < 0) {
			m_CropMinY += m_CropY;
			m_CropY = -m_CropY;
		}
		m_CropMaxY = m_CropMinY+m_CropY;
		m_CropMinZ = m_CropOriginZ;
		if(m_CropZ < 0) {
			m_CropMinZ += m_CropZ;
			m_CropZ = -m_CropZ;
		}
		m_CropMaxZ = m_CropMinZ+m_CropZ;
	
		RxLogWriter.LOG.debug("RendererPanel:doCrop:" + 
				"minX:" + m_CropMinX + 
				":maxX:" + m_CropMaxX + 
				":minY:" + m_CropMinY + 
				":maxY:" + m_CropMaxY + 
				":minZ:" + m_CropMinZ + 
				":maxZ:" + m_CropMaxZ);
				
		RxVector3 baseX = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
        RxVector3 baseY = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
        RxVector3 baseZ = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));
		RxLogWriter.LOG.debug("RendererPanel:doCrop:baseX:" + baseX + ":baseY:" + baseY + ":baseZ:" + baseZ);
		
		CImage cimage = null;
		
		// Exact double equality is used here. Any base vector that differs from the identity, even
		// by rounding, takes the rotated-image path.
		if(baseX.x == 1.0d && baseX.y == 0.0d && baseX.z == 0.0d && 
		   baseY.x == 0.0d && baseY.y == 1.0d && baseY.z == 0.0d &&
		   baseZ.x == 0.0d && baseZ.y == 0.0d && baseZ.z == 1.0d) {
			// Axis-aligned orientation: the original image is used as is
			RxLogWriter.LOG.debug("RendererPanel:doCrop:no rotated instance needed");
			cimage = m_ImageController.getCImage();
			m_CropRawImage = null;
			m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
		}
		else {
			cimage = m_ImageController.getRotatedCImage(m_ExpOrientation);  // Create a rotated image for cropping
			m_CropRawImage      = cimage.getRawImage();
			// The Java3D overlay is hidden while a rotated crop image is shown.
			// resetCropRawImage() shows it again.
			m_RayTracingPanel.setShowJava3D(false);
			// Unlike setImageToRenderer, this loads the rotated image synchronously on the calling
			// thread.
			this.setImage(cimage.getRawImage(),
						  -1,
						  -1,
						   true
						  );
		}
		
		// The bounds are in the voxel coordinates of whichever image was chosen above.
		m_RayTracingPanel.setCrop(m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);
		m_RayTracingPanel.m_NeedToTrace = true;  
	
		update();
	}	
	
	/**
	 * This panel has no slice position, so these print values are fixed at zero and the scale at
	 * 1.
	 */
	@Override
	public double getDistance() {
		return 0.0;
	}
	
	@Override
	public double getThickness() {
		return 0.0;
	}
	@Override
	public double getFullRangeInMM() {
		return 0;
	}
	@Override
	public void setFullRangePrintPosition(int position) {
		
	}
	@Override
	public double getPositionInMM() {
		return 0;
	}
	@Override
	public double getFocusInMM() {
		return 0;
	}
	
	@Override
	public double getScale() {
		return 1.0;
	}

	@Override
	public boolean getImplantCentricMode() {
		return false;
	}
	
	/**
	 * Returns null when rendering mode 0 is active or there is no ray tracing panel.
	 */
	public SurfaceModel getRenderingSnapshot() {
		if(m_RayTracingPanel != null && m_RayTracingPanel.getRendMode() != 0) {
			return m_RayTracingPanel.getRenderingSnapshot();
		}
		return null;
	}
	public void updateContrastAndBrightness(int contrast, int brightness) {
		if(m_CubeRenderer  != null) {
			m_CubeRenderer.updateContrastAndBrightness(contrast, brightness);
		}
	}
	public void updateSoftness(int softness) {
		if(m_CubeRenderer  != null) {
			m_CubeRenderer.updateSharpen(softness);
		}
	}
	/**
	 * These accessors write straight into the ray tracing panel and do not trigger a retrace
	 * themselves.
	 */
	public void setRendBrightness(int val) {
		m_RayTracingPanel.m_RendBrightness = val;
	}
	public int getRendBrightness() {
		return m_RayTracingPanel.m_RendBrightness;
	}
	public void setRendContrast(int val) {
		m_RayTracingPanel.m_RendContrast = val;
	}
	public int getRendContrast() {
		return m_RayTracingPanel.m_RendContrast;
	}
	public void setRendGamma(double val) {
		m_RayTracingPanel.m_RendGamma = val;
	}
	public double getRendGamma() {
		return m_RayTracingPanel.m_RendGamma;
	}	
	//=============================================================
	// Image Controller methods
	//=============================================================		
	
	protected int m_TextureQuality = 1;
	protected int m_RendererFactor;
	/**
	 * Must run before an image is loaded, because the loader thread uses the factor and quality
	 * stored here.
	 */
	public void updateImageParameters() {
		m_TextureQuality = m_ImageController.getTextureQuality();
		m_RendererFactor = m_ImageController.getRendererFactor();
		m_XSize = m_ImageController.getSizeX();
		m_YSize = m_ImageController.getSizeY();
		m_ZSize = m_ImageController.getSizeZ();
		
		m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_ImageController.getPixelSizeMM());	    
	}
	
	Vector<RendPreset> presets;

    public void setImageToRenderer(final RawImage rimage) {
    	setImageToRenderer(rimage, true, false);
    }
    /**
     * Returns without loading when the panel already holds this image's 16-bit array or its
     * backup; this compares array references, not contents. Pass forceSet to reload the same data
     * anyway.
     */
    public void setImageToRenderer(final RawImage rimage, final boolean resetCrop, final boolean forceSet) {
    
    	if(!forceSet && (m_RayTracingPanel.getData() == rimage.getData16() || rimage.getData16() == m_RayTracingPanel.m_DataBackup)) {
    		RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:trying to set the same image again, returning...");
    		return;
    	}
    	// Every return path and both the success and failure paths of the loader clear this flag
    	// again.
    	m_InSetImageToRenderer = true;
    	final RawImage rawImage = rimage;
    	
    	int width = rawImage.getWidth();
    	int height = rawImage.getHeight();
    	double maxSize = Math.max(width, height);
    	
    	// Apply the default rendering preset
    	int defpreset = 2;
    	// The preset is applied on the calling thread before the busy check, so it is applied even
    	// when the image load is then skipped. A preset index at or beyond the list size is
    	// ignored.
    	if(m_3DModule != null) {
    		defpreset = CLocalSettings.getIntVal(63, 2);
    		RendOptions.m_DefaultPreset = defpreset;
    		// Presets are read once and kept for the lifetime of the panel.
    		if(presets == null) {
    			presets = RendOptions.readPresets(m_3DModule.m_App);
        	}
    		if(defpreset < presets.size()) {
    			RxLogWriter.LOG.debug("AbstractRenderingPanel:setImageToRenderer:setting preset:" + defpreset);
    			RendOptions.setPreset(m_3DModule.getCurrentUI(), m_ImageController, this, presets.get(defpreset));
    		}
    	}
    	
    	// A request that arrives while the previous loader thread is alive is dropped, not queued.
    	// If the field is set but the thread is dead, for example because start() failed, the
    	// calling thread sleeps 500 ms before a new loader is started.
    	if(m_RendererRunnableThread != null) {
        	try {
				if(m_RendererRunnableThread.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer = false;
		    		return;
				}
			} catch (Throwable e1) {
			}	
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
    	}
    	
    	// m_RendererFactor and m_TextureQuality are read when this runs, not when it is created,
    	// so a call to updateImageParameters() made in between takes effect.
    	m_RendererRunnable  = new Runnable() {
          	public void run() {			
    			try {
    				RendererPanelRT.this.setCursor(UITools.WAIT_CURSOR);
    				System.nanoTime();
    	        	if(resetCrop) {
    	        		resetCropMinMax();
    	        	}
    				RendererPanelRT.this.setImage(rawImage, 
									m_RendererFactor, 
									m_TextureQuality,
									resetCrop);
    				m_InSetImageToRenderer = false;

    				RendererPanelRT.this.setCursor(null);									
    			}
    			catch(Throwable e) {
    				RendererPanelRT.this.setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer = false;		
    				final Throwable ex = e;
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
    						String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
    						RxLogWriter.LOG.info(msg, false);
    						JOptionPane.showMessageDialog(RendererPanelRT.this, 
    							msg, 
    							null,
    							JOptionPane.ERROR_MESSAGE);
    					}
    				});

    				// Clearing both fields lets the next setImageToRenderer call start at once
    				// instead of being turned away.
    				m_RendererRunnable = null;
    				m_RendererRunnableThread = null;
    				return;
    			}
    			// Slider values and view operations are refreshed on the event thread after a
    			// successful load. A repaint happens only while m_PausePaint is false.
    			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
						RendererPanelRT.this.updateViewOperations();
						if(!m_PausePaint) RendererPanelRT.this.update();
					}
				});
    			m_RendererRunnable = null;
				m_RendererRunnableThread = null;    			
    		}
          };
          // If start() throws, only the busy flag is cleared. The field still holds the unstarted
          // thread, so the next call waits 500 ms and then proceeds.
          try {
              m_RendererRunnableThread = new Thread(m_RendererRunnable, "RendererThread " + RxTimeTools.getDateTimeString());
              m_RendererRunnableThread.start();
          }
          catch(Throwable thr) {
          	RxLogWriter.LOG.catching(thr);
          	RxLogWriter.LOG.error("Failed to create RendererThread", thr);
          	RxLogWriter.writeAllStackTraces();
          	m_InSetImageToRenderer = false;
          }		
    	
          
    }
   
    /**
     * This is a second loader with its own thread and flag, so it can run alongside
     * setImageToRenderer. It has no same-image check, leaves the crop alone and always repaints.
     */
    public void addImageToRenderer(final RawImage rimage, double pixelSize_mm, Matrix4d m4d, int id) {
    	m_InSetImageToRenderer2 = true;
    	final RawImage rawImage = rimage;
    	
    	if(m_RendererRunnableThread2 != null) {
        	try {
				if(m_RendererRunnableThread2.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer2 = false;
		    		return;
				}
			} catch (Throwable e1) {
			}	
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
    	}
    	
    	m_RendererRunnable2  = new Runnable() {
          	public void run() {			
    			try {
    				System.nanoTime();
    	        	
    				RendererPanelRT.this.addImage(rawImage, 
									m_RendererFactor, 
									m_TextureQuality,
									pixelSize_mm,
									m4d,
									id);
    				m_InSetImageToRenderer2 = false;

    				RendererPanelRT.this.setCursor(null);									
    			}
    			catch(Throwable e) {
    				RendererPanelRT.this.setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer2 = false;		
    				final Throwable ex = e;
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
    						String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
    						RxLogWriter.LOG.info(msg, false);
    						JOptionPane.showMessageDialog(RendererPanelRT.this, 
    							msg, 
    							null,
    							JOptionPane.ERROR_MESSAGE);
    					}
    				});

    				m_RendererRunnable2 = null;
    				m_RendererRunnableThread2 = null;
    				return;
    			}
    			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						RendererPanelRT.this.update();
					}
				});
    			m_RendererRunnable2 = null;
				m_RendererRunnableThread2 = null;    			
    		}
          };
          try {
              m_RendererRunnableThread2 = new Thread(m_RendererRunnable2, "RendererThread " + RxTimeTools.getDateTimeString());
              m_RendererRunnableThread2.start();
          }
          catch(Throwable thr) {
          	RxLogWriter.LOG.catching(thr);
          	RxLogWriter.LOG.error("Failed to create RendererThread", thr);
          	RxLogWriter.writeAllStackTraces();
          	m_InSetImageToRenderer2 = false;
          }		
    	
          
    }
    
    /**
     * -1 marks the bounds as unset, which matches their initial values.
     */
    private void resetCropMinMax() {
    	m_CropMinX = -1;  
    	m_CropMaxX = -1;  
    	m_CropMinY = -1;  
    	m_CropMaxY = -1;
    	m_CropMinZ = -1;
    	m_CropMaxZ = -1;
    }
    
    public RawImage getCropRawImage() {
    	return m_CropRawImage;
    }
    /**
     * forceSet is needed because the original data may still match the panel's data or backup, and
     * the reload would otherwise be skipped. If there is no current image, only the overlay
     * setting is restored.
     */
    public void resetCropRawImage() {
    	m_CropRawImage = null;
    	m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);

    	CImage im = m_ImageController.getCImage();
	  	if(im != null) {
    		this.setImageToRenderer(im.getRawImage(), true, true);
    		im = null;
    		update();
	  	}

    }
    
    /**
     * The cast of source must match the kind of uiKey; a mismatch throws ClassCastException. The X
     * plane flips with m_Left, Y and Z flip with m_Front, and Z also flips with m_Up.
     */
    private void generate(Object source, String uiKey) {
    	if(Constant3D.keyOfExplorer(uiKey)) {
	    	SliceModel sc = (SliceModel)source;
	        updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, (m_Left ?  1 : -1), 1);
	        updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
	        updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
	        m_CubeRenderer.updateExplorerPlanes();
	        // Java3D is refreshed only when at least one of these planes is visible.
	        if(getShowX(uiKey) || getShowY(uiKey) || getShowZ(uiKey)) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			m_SliceGenerationNeeded[0] = false;	        
    	} // Explorer
    	else if(Constant3D.keyOfSurgery(uiKey)) {
	    	SliceModel sc = (SliceModel)source;
	        updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X, (m_Left ?  1 : -1), 1);
	        updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
	        updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
	        m_CubeRenderer.updateSurgeryPlanes();
	        if(getShowX(uiKey) || getShowY(uiKey) || getShowZ(uiKey)) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			m_SliceGenerationNeeded[0] = false;	        
    	} // Surgery
    	else if(Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) {
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;
	        updateAxialPAPlane(sc.getCurrentSlice("PA"));
	        updateAxialCAPlane(sc.getCurrentSlice("CA"));
	        updateSagittalPlane(sc.getCurrentSlice("PS"));
	        updatePanoramicPlaneValues(source);
	        // The section width is converted from mm to voxels. The slice index is rounded by
	        // adding 0.5 and truncating, so 12.6 gives 13, but -0.7 gives 0 because the cast
	        // truncates toward zero.
	        updateCrossSectionPlane(sc.getRendRotatedSections(), 
	        			sc.getSectionWidth("CC")/m_PixelSize, 
	        			(int)(sc.getCurrentSlice("CC") + 0.5), 
	        			sc.getDataRangeMin(), 
	        			sc.getDataRangeMax(),
	        			sc.getCentricViewAngle());
	        updateImplantCentricPlane(sc.getCentricViewWidth(),
	        			sc.getCentricViewHeight(),
	        			sc.getCentricViewAngle(),
	        			sc.getSections());
	        m_CubeRenderer.updatePanoramicPlanes();
	        m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
	        if(getShowPanAxial() || getShowCrossSecAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection()) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
	        m_SliceGenerationNeeded[1] = false;
    	} // Panoramic
    	
    	else if(Constant3D.keyOfTMJ(uiKey)) {
    		SliceModelTMJ sc = (SliceModelTMJ)source;
	        updateTMJAxialPlane(sc.getCurrentSlice("TA"));
	        // TMJ section widths are passed without division by m_PixelSize, unlike the panoramic
	        // cross-section width.
	        updateRightPAPlane(sc.getRendRotatedRightPASections(), 
	        			sc.getRightPASectionWidth(), 
	        			(int)(sc.getCurrentSlice("PAR") + 0.5f),
	        			sc.getDataRangeMin(), 
	        			sc.getDataRangeMax());
	        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
        			sc.getLeftPASectionWidth(), 
        			(int)(sc.getCurrentSlice("PAL") + 0.5f),
        			sc.getDataRangeMin(), 
        			sc.getDataRangeMax());
	        updateRightCrossPlane(sc.getRendRotatedRightSections(), 
        			sc.getRightSectionWidth(), 
        			(int)(sc.getCurrentSlice("CR") + 0.5f),
        			sc.getDataRangeMin(), 
        			sc.getDataRangeMax());
	        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
        			sc.getLeftSectionWidth(), 
        			(int)(sc.getCurrentSlice("CL") + 0.5f),
        			sc.getDataRangeMin(), 
        			sc.getDataRangeMax());
	        m_CubeRenderer.updateTMJPlanes();
	        if(getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
	        m_SliceGenerationNeeded[2] = false;	        
    	} // TMJ
    	
    	else if(Constant3D.keyOfSuperimpose(uiKey))  {
    		SliceModel sc = (SliceModel)source;
	        updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X, (m_Left ?  1 : -1), 1);
	        updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
	        updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
	        m_CubeRenderer.updateComparePlanes();
	        if(getShowX(uiKey) || getShowY(uiKey) || getShowZ(uiKey)) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			m_SliceGenerationNeeded[3] = false;	        
    	} // Superimpose
    }    
}
