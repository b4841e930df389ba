package torrotor.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JPanel;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.RawImage;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.View3d;

/**
 * Swing panel that forwards rendering settings to a ray-tracing panel and plane switches to a
 * CubeRenderer. It also listens for slice, mode, module, annotation, image and model changes.
 */
@SuppressWarnings("serial")
public class RendererPanelRT extends JPanel implements IPrintablePanel,
SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener {

    protected boolean m_IsMaximized;
    
    private boolean m_ShowAnnotationOverlaySelected = true;
    private boolean m_ShowTangentCrossSec = false;
    private boolean m_ImplantCentricMode = false;
    private CubeRenderer m_CubeRenderer;    
    public RayTracingPanel m_RayTracingPanel;
	private boolean m_RayTracingPanelAdded;
    
    protected ImageController m_ImageController;    
    /**
     * Volatile so that update() sees the flag when another thread changes it.
     */
    public volatile boolean m_InSetImageToRenderer;    
    private boolean m_PausePaint = true;

    protected RawImage m_CropRawImage = null;
    protected int m_CropMinX = -1;
    protected int m_CropMinY = -1;
    protected int m_CropMinZ = -1;
    protected int m_CropMaxX = -1;
    protected int m_CropMaxY = -1;
    protected int m_CropMaxZ = -1;
    
	/**
	 * Null segments are ignored. Any pseudo points and colours already on the segment are replaced
	 * by the defaults before it reaches the ray tracer.
	 */
	public void addSegment(CBoneSegment segment) {
		if (segment == null)
			return;
		
		Point2D[] defPts = PseudoColors.getDefaultPseudoPointsFor3D();
		Color[] defColors = PseudoColors.getDefaultPseudoColors(6);
		segment.setSegmentPseudoPoints( defPts );
		segment.setSegmentPseudoColors( defColors );	
		m_RayTracingPanel.addSegment(segment);
	}
	
	public void changeSegmentColor(CBoneSegment segment, boolean addToScene) {
		m_RayTracingPanel.changeSegmentColor(segment, addToScene);	
	}
	
	public void removeSegmentFromTracing(CBoneSegment segment) {
		m_RayTracingPanel.removeSegmentFromTracing(segment);	
	}

	@Override
	public String getModuleKey() {
		return "R";
	}

	public int getRenderingType() {
		return 1;
	}
    
    /**
     * -1 marks every crop bound as unset. The overlay setting is passed on before the panel data
     * is reset.
     */
    public void resetImage ()
    {
        m_CropMaxX = m_CropMinX = -1;
        m_CropMaxY = m_CropMinY = -1;
        m_CropMaxZ = m_CropMinZ = -1;        
        m_CropRawImage = null;
        m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
        m_RayTracingPanel.resetData();
        m_CubeRenderer.resetImage();
    }
    
    /**
     * The buttons may not exist yet. In that case only the flag is stored and no retrace is
     * requested.
     */
    public void setIsMaximized (boolean isMax) {
        
        m_IsMaximized = isMax;
        if ((m_ButtonRestore != null) && (m_ButtonMaximize != null)) {
            m_ButtonRestore.setVisible ( isMax );
            m_ButtonMaximize.setVisible ( !isMax );
      
            m_RayTracingPanel.m_NeedToTrace = true;
        }
    }
    
	/**
	 * The flag is set before the add, so a failed add is logged and never retried. Later calls do
	 * nothing.
	 */
	public void setCanvasSize(Dimension dim) {
		if (!m_RayTracingPanelAdded) {
			try{
				m_RayTracingPanelAdded = true;
			    m_CanvasPanel.add ( m_RayTracingPanel, "Center" );
			}
	        catch (Exception e)
	        {
	            RxLogWriter.LOG.catching ( e );
	            RxLogWriter.LOG.debug ( "RendererPanelRT:setCanvasSize:error adding canvas3D:" + e );
	        }
		}
	}
    
    boolean m_WasAdjusting = false;
    JPanel m_CanvasPanel;
    
    JButton m_ButtonMaximize;
    JButton m_ButtonRestore;
    JButton m_ButtonQuickshot;
    JButton m_ButtonTools;        
    JButton m_ButtonControlSwing;
    JButton m_ButtonControlObject;
    JButton m_ButtonControlWorld;
    JButton m_ButtonControlCamera;
    JButton m_ButtonFront;
    JButton m_ButtonLeft;
    JButton m_ButtonRight;
    
    Vector<RendPreset> presets;
    
    /**
     * The request is narrowed to short before comparing, so a value equal to the current threshold
     * is skipped. Zero and negative thresholds are ignored.
     */
    public void updateThreshold ( final int threshold, boolean isAutoUpdate ) {
    	if (m_RayTracingPanel != null && m_RayTracingPanel.getThreshold() != (short) threshold) {
    		if(threshold > 0) {
    			m_RayTracingPanel.updateThreshold(threshold, isAutoUpdate);
    		}
    	}
    }
    
    public void setThreshold2 ( int threshold) {
    	if (m_RayTracingPanel != null && m_RayTracingPanel.getThreshold2() != (short) threshold) {
    		if(threshold > 0) {
    			m_RayTracingPanel.setThreshold2(threshold);
    		}
    	}
    }
    
    /**
     * isAutoUpdate is not forwarded; the panel always receives false.
     */
    public void setThreshold ( int threshold, boolean isAutoUpdate ) {
        if (m_RayTracingPanel != null && m_RayTracingPanel.getThreshold() != (short) threshold) {
        	if(threshold > 0) {
        		m_RayTracingPanel.updateThreshold(threshold, false);
        	}
        }
    }
    
    public int getThreshold ()
    {
        return (m_RayTracingPanel.getThreshold ());
    }

    public void setMode ( int mode ) {
        m_RayTracingPanel.setRendMode ( mode );

    }
    
    public int getMode ()
    {
        return ( m_RayTracingPanel.getRendMode ( ) );

    }
    
    public void updateVolumeTransparency( float volumeTransparency ) {
        m_RayTracingPanel.updateVolumeTransparency( volumeTransparency );
    }
    
    /**
     * The factor 30 maps opacity to a voxel trace count. Input is capped at 0.95 first, so at most
     * 28.5 traces are requested, which truncates to 28; 0.5 gives 15. A fractional product such as
     * 28.5 never equals the stored int count, so such values always reach the setter and force a
     * retrace.
     */
    public void setTransparency ( double transparency, boolean forceRedraw ) {

    	if (transparency > 0.95)
    		transparency = 0.95;
    	
    	double tmpTraceCount = (30.*(transparency));

	   if(m_RayTracingPanel.getVoxelTraceCount() == tmpTraceCount)
		   return;
	   
	   if(tmpTraceCount == 0)
		   m_RayTracingPanel.setVoxelTraceCount(0);
	   else
		   m_RayTracingPanel.setVoxelTraceCount( (int)tmpTraceCount);
        m_RayTracingPanel.m_NeedToTrace = true;
    }
    
    /**
     * This is the inverse of setTransparency, capped at 1. It does not round-trip exactly: 0.95 is
     * stored as 28 traces and reads back as about 0.933.
     */
    public double getTransparency () {
        double transparency;
        transparency = m_RayTracingPanel.getVoxelTraceCount ( ) / 30.;
        if (transparency > 1) {
            transparency = 1;
        }
        return (transparency);
    }
    
    public void removeVolume(int id) {
    	m_RayTracingPanel.removeVolume(id);
    }
 
    public boolean isBusy () {
        return (false);
    }
    
    public void updateAnnotations ( LinkedList<CAnnotation> annotations, LinkedList<View3d> view3ds, double sizePixelMM ) {
    }
        
    /**
     * Returns the panel's own array, not a copy, so callers share it with the renderer.
     */
    public int[] getResultHistogram () {
        return ( m_RayTracingPanel.m_RenderedHistogram );
    }
    
    /**
     * Stores the reference only. No retrace or redraw is flagged.
     */
    public void setLookupTable ( int[] lookupTable )
    {
        m_RayTracingPanel.m_SliceLUT = lookupTable;
    }
    
    /**
     * A new grey LUT needs only the surface redrawn, not a full retrace. The exception is
     * superimpose mode, where a retrace is still requested.
     */
    public void setLookupTable ( short[] lookupTable )
    {
        m_RayTracingPanel.m_LUT   = lookupTable;
        m_RayTracingPanel.m_NeedToTrace = false;
        if(m_RayTracingPanel.m_IsSuperimpose)
        	m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_NeedToDrawSurface = true;
    }
    
    /**
     * The pseudo LUT is overwritten in place and keeps its length. lookupTable must have at least
     * that many entries, and any extra entries are ignored. Nothing happens if the panel has no
     * pseudo LUT yet.
     */
    public void setColorLookupTable ( int [] lookupTable )
    {
        int[] tempLUT = m_RayTracingPanel.getPseudoLUT();
        if ( tempLUT == null )
        {
            return;
        }

        for ( int colour = 0 ; colour < tempLUT.length ; colour++ )
        {
            tempLUT[ colour ] = lookupTable [ colour ];
        }
        m_RayTracingPanel.m_NeedToDrawSurface = true;
        m_RayTracingPanel.m_NeedToTrace = false;
        update();
    }

	/**
	 * As with the grey LUT, a colour change flags a surface redraw without a retrace.
	 */
	public void updatePseudoColors(int lookUpIndex, Point2D[] pts,
			Color[] pColors) {
	       m_RayTracingPanel.updatePseudoLUT ( lookUpIndex, pts, pColors);
	       m_RayTracingPanel.m_NeedToDrawSurface = true;
	       m_RayTracingPanel.m_NeedToTrace = false;
		
	}
    
    public boolean getShowAnnotationOverlays ()
    {
    	return m_RayTracingPanel.showAnnotationOverlay();
    }
     
    /**
     * Looks the attribute up by name. A missing renderer, context or attribute reads as false.
     */
    public boolean getShowVBox ()
    {
    	if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
	        ToggleAttr ta = (ToggleAttr) m_CubeRenderer.getContext().getAttr( "Volume boundaries" );
	        
	        if ( ta != null )
	        {
	            return ( ta.getValue ( ) );
	        }
    	}
        return ( false );
    }
    
    public boolean getShowPerspective ()
    {
    	if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
	        ToggleAttr ta = (ToggleAttr) m_CubeRenderer.getContext().getAttr( "Perspective" );
	        if ( ta != null )
	        {
	            return ( ta.getValue ( ) );
	        }
    	}
        return ( false );
    }
    
    /**
     * An explorer key reads the explorer flags and a surgery key the surgery flags. Any other key
     * falls through to the C-plane flags.
     */
    public boolean getShowX(String planeKey)
    {
        if(Constant3D.keyOfExplorer(planeKey)) {
            return ( m_CubeRenderer.m_ShowXPlane );            
        }
        else if (Constant3D.keyOfSurgery(planeKey)) {
            return ( m_CubeRenderer.m_ShowSurgeryXPlane );            
        }                    
        else {
            return ( m_CubeRenderer.m_ShowCXPlane );            
        }
    }
    
    public boolean getShowZ(String planeKey)
    {
        if(Constant3D.keyOfExplorer(planeKey)) {
            return ( m_CubeRenderer.m_ShowZPlane );            
        }
        else if (Constant3D.keyOfSurgery(planeKey)) {
            return ( m_CubeRenderer.m_ShowSurgeryZPlane );            
        }                    
        else {
            return ( m_CubeRenderer.m_ShowCZPlane );            
        }
    }
    
    public boolean getShowY(String planeKey)
    {
        if(Constant3D.keyOfExplorer(planeKey)) {
            return ( m_CubeRenderer.m_ShowYPlane );            
        }
        else if (Constant3D.keyOfSurgery(planeKey)) {
            return ( m_CubeRenderer.m_ShowSurgeryYPlane );            
        }                    
        else {
            return ( m_CubeRenderer.m_ShowCYPlane );            
        }        
    }

    
    public boolean getShowSagittal ()
    {
        return ( m_CubeRenderer.m_ShowSagittalPlane );
    }
    
    public boolean getShowPanAxial ()
    {
        return ( m_CubeRenderer.m_ShowAxialPAPlane );
    }
    
    public boolean getShowCrossSecAxial ()
    {
        return ( m_CubeRenderer.m_ShowAxialCAPlane );
    }
    
    public boolean getShowPanoramic ()
    {
        return ( m_CubeRenderer.m_ShowPanoramicPlane );
    }
    
    public boolean getShowCrossSection ()
    {
        return ( m_CubeRenderer.m_ShowCrossSecPlane );
    }
    
    public boolean getShowTMJAxial ()
    {
        return ( m_CubeRenderer.m_ShowTAPlane );
    }
    
    public boolean getShowRightPA ()
    {
        return ( m_CubeRenderer.m_ShowPARPlane );
    }
    
    public boolean getShowLeftPA ()
    {
        return ( m_CubeRenderer.m_ShowPALPlane );
    }
    
    public boolean getShowRightCross ()
    {
        return ( m_CubeRenderer.m_ShowCRPlane );
    }
    
    public boolean getShowLeftCross ()
    {
        return ( m_CubeRenderer.m_ShowCLPlane );
    }
    
    public boolean getShowPseudo ()
    { 
        return ( true );
    }
    
    /**
     * The repaint is requested before the cube renderer updates its switches.
     */
    public void updateSwitches () {
                
        update ( );
        m_CubeRenderer.updateSwitches ( );
    }
    
    /**
     * Repaints only when painting is not paused and no image is being loaded. m_PausePaint starts
     * true, so this does nothing while it stays set.
     */
    public void update ( )
    {
        if ( ! m_PausePaint )
        {
            if ( ! m_InSetImageToRenderer )
            {
                m_RayTracingPanel.repaint ( );
            }
        }
    }
    
    /**
     * Goes through update(), so it is skipped while painting is paused or an image is being
     * loaded.
     */
    public void updateJava3D ( )
    { 
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update ( );
    }
    
    /**
     * Unlike update(), this repaints even while painting is paused or an image is being loaded.
     */
    public void updateRaytracing ( )
    { 
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_NeedToUpdateJava3D = false;
        m_RayTracingPanel.repaint ( );
    }
    
    public void onShowExplorerPlanes(boolean xPlane, boolean yPlane, boolean zPlane) {
        m_CubeRenderer.onShowExplorerPlanes(xPlane, yPlane, zPlane);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }

    /**
     * Repaints at once. The other plane handlers only set the flag and wait for the next repaint.
     */
    public void onShowSurgeryPlanes(boolean xPlane, boolean yPlane, boolean zPlane) {
    	m_CubeRenderer.onShowSurgeryPlanes(xPlane, yPlane, zPlane);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        m_RayTracingPanel.repaint ( );

    }

    public void onShowPanoramicPlanes(boolean showPalatal, boolean showPanoramic, boolean showCrossSec) {
        m_CubeRenderer.onShowPanoramicPlanes(showPalatal, showPanoramic, showCrossSec);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }

    public void onShowCrossSectionPlanes(boolean showSagittal, boolean showLeft,
			boolean showRight) {
        m_CubeRenderer.onShowCrossSectionPlanes(showSagittal, showLeft, showRight, m_ShowTangentCrossSec, m_ImplantCentricMode);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}

	public void onShowTMJPlanes(boolean showPalatal, boolean showPanoramic, boolean showCrossSec) {
		m_CubeRenderer.onShowTMJPlanes(showPalatal, showPanoramic, showCrossSec);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}

	public void onShowComparePlanes(boolean showX, boolean showY, boolean showZ) {
		m_CubeRenderer.onShowComparePlanes(showX, showY, showZ);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}
    
    public void onClearAllPlanes() {
        m_CubeRenderer.clearOtherSwitches(null);
    }
    
    
    public void setShowPseudo (boolean pseudo)
    {
    }
 
    public void setCrop(int sminX, int smaxX, int sminY, int smaxY, int sminZ, int smaxZ)
    {
    }

    
    //Lighting - rotates when volume rotates
    public void setLightDirection ( boolean lightDirection ) 
    {
        m_RayTracingPanel.setLightMode(lightDirection);
    }
    //Lighting - rotates when volume rotates
    public boolean getLightDirection ()
    {
        return (m_RayTracingPanel.m_LightMode == 2);
    }
    
    
    public void setSmoothing ( boolean smooth )
    {
        m_RayTracingPanel.setSmoothing ( smooth );
    }
    
    /**
     * Any positive smoothing level reads as enabled.
     */
    public boolean getSmoothing ()
    {
        return ( m_RayTracingPanel.m_Smoothing > 0 );
    }
    
    public void setDistanceBlur ( boolean distanceBlur )
    {
        m_RayTracingPanel.setDistanceBlur ( distanceBlur );
    }
    
    public boolean getDistanceBlur ()
    {
        return ( m_RayTracingPanel.m_DoDistanceBlur );
    }    
    
    public void setAutoLevels ( boolean autoLevels )
    {
        m_RayTracingPanel.setAutoLevels ( autoLevels );
    }
    
    public boolean getAutoLevels ()
    {
        return ( m_RayTracingPanel.m_AutoLevels );
    }
    
    public void setRendOptions() {}
    
    public void enableRestoreButton (boolean enabled) {
        m_ButtonRestore.setEnabled(enabled);
    }
    
    /**
     * Sources other than SliceModelPanoramic are ignored. The last argument is pixels per mm: 0.2
     * mm pixels give 5.
     */
    public void updatePanoramicPlaneValues (Object source)
	{
    	if(source instanceof SliceModelPanoramic) {
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;
    		int min = sc.getDataRangeMin();
    		int max = sc.getDataRangeMax();
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.set( sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
    	}
	}
       
    public void updatePanoramicAutofocusPlaneValues (Object source)
	{
    	if(source instanceof SliceModelPanoramic) {
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;
    		int min = sc.getDataRangeMin();
    		int max = sc.getDataRangeMax();
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.set( sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
    		// setDimentions follows each set call, using the current image size and pixel size.
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX()
					,m_ImageController.getSizeY()
					,m_ImageController.getSizeZ()
					,m_ImageController.getPixelSizeMM());
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.setPlane3D( sc.getPanoramicAutofocusCurveRendRotated(), min, max, 1.0/m_ImageController.getPixelSizeMM());
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX()
					,m_ImageController.getSizeY()
					,m_ImageController.getSizeZ()
					,m_ImageController.getPixelSizeMM());
    	}
	}
}
