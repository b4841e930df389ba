/*
 * Hosts the Java 3D canvas of a CubeRenderer in a Swing panel, with an east strip that holds
 * maximize/restore/quickshot buttons and a vertical progress bar, and turns model events into
 * plane, crop, overlay and annotation updates on that renderer. Slice events from the explorer,
 * panoramic and TMJ models become plane vectors that are written into named attributes of the
 * renderer context. When the matching generation state is off, the work is only flagged, and it is
 * replayed by generate, generatePan or generateTMJ when event id 38 arrives. Crop values are
 * stored, turned into positive limits and applied by reloading the original or a rotated image.
 * Most other members read or write named context attributes, or call the renderer directly.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.typesg.Overlay;

/**
 *
 * Main class for renderer
 * Layout is created in this class, then renderer initialization and switches (showZ,showY) are done
 */
public final class RendererPanel extends AbstractRenderingPanel implements IPrintablePanel, 
                                                                            SliceChangeListener,
                                                                            ActionModeChangeListener,
                                                                            AnnotationChangeListener,
                                                                            ModelChangeListener
{
    /**
     * Receives nearly every call of this panel; it is set once in the constructor, and only
     * doCrop, updateOverlay and deleteOverlay check it for null.
     */
    private CubeRenderer m_CubeRenderer;
            
    /**
     * Centre of the BorderLayout; the renderer canvas is added to it on the first setCanvasSize
     * call, not in init.
     */
    public JPanel m_CanvasPanel;
    /**
     * Null until setCanvasSize first runs, which takes it from m_CubeRenderer.canvas;
     * setCanvasSize dereferences it afterwards, so it must run at least once before anything else
     * reads it.
     */
    private Canvas3D m_Canvas3D;
    
    //orientation of renderer, input image pixels are rotated using this orientation
    private CubeOrientation m_ExpOrientation;
    /**
     * Unlike m_ExpOrientation, which drives the explorer planes and cropping, this orientation
     * feeds only the panoramic axial and sagittal planes and the TMJ axial plane.
     */
    private CubeOrientation m_PanOrientation;
    //buttons
    private JButton m_ButtonMaximize,
                    m_ButtonRestore,
                    m_ButtonQuickshot;
    
    /**
     * Holds the button panel at index 0 and the progress panel at index 1; createProgressBar
     * relies on that order when it replaces the bar.
     */
    private JPanel m_BarPanel;
    
    /**
     * Static, so every instance of this panel shares one reference, and each createProgressBar
     * call, from any instance, points it at a new bar.
     */
    public static JProgressBar m_Progress;
    
    /**
     * Kept equal to the context flag m_HQ; setHQMode acts only when a requested value differs from
     * this one.
     */
    private boolean m_HighQ = false;
    
    // Set when crop values changed while the explorer view was not generating.
    private boolean m_CropNeeded = false;
    
    /**
     * Passed as the pre-binned image to each addOverlay call made during one overlay pass, and set
     * back to null when the pass ends in setShowOverlays, the two-argument addOverlay and doCrop.
     */
    private CImage m_CImageBinned;

    /**
     * Creates a new instance of RendererPanel
     * @param img3DModule reference to 3D module
     * @param controller 
     * @param cubeRenderer
     */
    public RendererPanel(Img3DModule img3DModule, ImageController controller, CubeRenderer cubeRenderer) 
    {
        // The base constructor gets the module and controller; m_ImageController, read just below,
        // is an inherited field that this constructor never assigns.
        super(img3DModule, controller);
        
        m_3DModule = img3DModule;
        
        // Only element 0 of each array is used, so an empty array from the controller makes the
        // constructor throw ArrayIndexOutOfBoundsException.
        CrossCubeOrientation[] expOrientations = m_ImageController.getExplorerOrientations();
        CubeOrientation[] panOrientations = m_ImageController.getPanoramicOrientations();
        
        //Used for image rotation
        m_ExpOrientation = expOrientations[0];
        // The panoramic orientation is kept apart from the explorer one because plane updates for
        // the two modes use different orientations.
        m_PanOrientation = panOrientations[0];
        
        // The renderer is kept but not touched during construction; its canvas joins the layout
        // only in setCanvasSize.
        m_CubeRenderer = cubeRenderer;
        
        // Builds only the Swing components; no renderer state is read here.
        init();
    }

    /**
     * Returns cube renderer object
     * @return 
     */
    public CubeRenderer getCubeRenderer()
    {
        // Returns the same object as getRenderer.
        return m_CubeRenderer;
    }
    
    /**
     * Creates layout panel and control buttons
     */
    private void init()
    {
        // BorderLayout puts the canvas panel in CENTER and the bar panel in EAST, both added at
        // the end of init.
        setLayout(new BorderLayout());
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);   
        
        m_CanvasPanel = new JPanel(new BorderLayout());
        // This background is replaced by black further down, before the panel is added, so the
        // later call is the one that takes effect.
        m_CanvasPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        //Bar panel with control buttons and data bar
        m_BarPanel = PanelFactory.createEmptyPanel(1);   
        // The bar panel comes from PanelFactory with argument 1, the same call used for the button
        // panel t below.
        m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);  
        
        //create control buttons panel
        m_ButtonMaximize = UITools.createButton(null, ResImg.loadIcon("i_image_maximize_black_16.png"), ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, "ResImg.TIP_IMAGE_MAXIMIZE", true);
        // Each button is registered for usage tracking under the same tip key string that was
        // passed to createButton, with this class name as context.
        UsageTrackingTools.register(m_ButtonMaximize, "ResImg.TIP_IMAGE_MAXIMIZE", "RendererPanel");
        
        // Restore and maximize share a slot: setIsMaximized makes exactly one of them visible at a
        // time.
        m_ButtonRestore  = UITools.createButton(null, ResImg.loadIcon("i_image_restore_black_16.png"), ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"), ResImg.TIP_IMAGE_RESTORE, "ResImg.TIP_IMAGE_RESTORE", true);        
        UsageTrackingTools.register(m_ButtonRestore, "ResImg.TIP_IMAGE_RESTORE", "RendererPanel");
        
        // Quickshot passes one icon for all three states, so it shows no hover or pressed variant.
        m_ButtonQuickshot = UITools.createButton(null, ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT, "ResImg3D.TIP_QUICKSHOT", true);  
        m_ButtonQuickshot.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        // Like the other two buttons, quickshot is only tracked here; its action is attached later
        // by addQuickshotButton.
        UsageTrackingTools.register(m_ButtonQuickshot, "ResImg3D.TIP_QUICKSHOT", "RendererPanel");
        
        // Buttons are added in the order restore, maximize, quickshot; since only one of the first
        // two is visible, the toggle button sits above quickshot.
        JPanel t = PanelFactory.createEmptyPanel(1);
        t.add(m_ButtonRestore);
        t.add(m_ButtonMaximize);
        t.add(m_ButtonQuickshot);
        // A one-pixel empty border on all sides, matching the border that createProgressBar puts
        // on the progress panel.
        t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        m_ButtonRestore.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonMaximize.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        // Inserted at index 0 so the progress panel that createProgressBar appends next ends up at
        // index 1, the index it removes when the bar is replaced.
        m_BarPanel.add(t,0);
     
        // Must run after the button panel is added, because the replacement logic assumes the
        // progress panel comes second.
        createProgressBar();
                  
        // Overrides the default background set earlier, so the area around the canvas is black.
        m_CanvasPanel.setBackground(Color.BLACK);
        add(m_CanvasPanel, BorderLayout.CENTER);
        add(m_BarPanel, BorderLayout.EAST);
    }
    
    /**
     * Creates vertical progress bar in the bar panel, replacing an existing one
     */
    private void createProgressBar()
    {    
        //Data bar panel
        if (m_Progress != null && m_BarPanel.getComponentCount() > 1)
            m_BarPanel.remove(1);

        // The removal above needs m_Progress non-null and a second component present. Because
        // m_Progress is static, it is already non-null on the first call of a second instance, and
        // only the count check then stops index 0, the button panel, from being removed.
        JPanel t = PanelFactory.createEmptyPanel(0);    
        t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR); 

        // Vertical bar with range 0 to 100; its value is not set here.
        m_Progress = new JProgressBar(SwingConstants.VERTICAL, 0, 100);
        m_Progress.setBackground(UITools.DARK_BLUE); 
        m_Progress.setForeground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_Progress.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        m_Progress.setBorderPainted(false);
        // Width is fixed at 15 pixels; the height of 9999 is far above any normal panel height.
        m_Progress.setPreferredSize(new Dimension(15, 9999));

        t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        t.add(Box.createHorizontalStrut(1));
        t.add(m_Progress);
        // Appended after the button panel, so it becomes index 1 of the bar panel.
        m_BarPanel.add(t);
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // callback from Img3DModule
    /////////////////////////////////////////////////////////////////////////////////
    /**
     * Reset renderer, it will set default attributes
     */
    public void resetRenderer()
    {
        // The axis renderer is reset first and the switches rebuilt afterwards, so they reflect
        // the default attributes.
        m_CubeRenderer.resetAxisRenderer(); 
        m_CubeRenderer.updateSwitches();
    }
    
    /**
     * Set VOI box visibility
     * @param show 
     */
    public void onShowVBox(boolean show)
    { 
        // Like the other onShow handlers here, it writes the attribute and then calls
        // updateSwitches, which makes the renderer apply it.
        m_CubeRenderer.voiBoxAttr.set(show);
   
        m_CubeRenderer.updateSwitches();
    } 
    
    /**
     * Set perspective projection
     * @param show 
     */
    public void onShowPerspective(boolean show)
    {     
        // Same pattern: attribute first, then updateSwitches.
        m_CubeRenderer.perspectiveAttr.set(show);

        m_CubeRenderer.updateSwitches();
    }
    
    /**
     * Updates switches after measurements visibility change
     * @param show 
     */
    public void onShowMeasurements(boolean show)
    {    

        // The show argument is not read; the renderer only rebuilds its switches from current
        // state.
        m_CubeRenderer.updateSwitches();
    } 

    /**
     * Set nerves visibility
     * @param show
     */
    public void onShowNerves(boolean show)
    {
        // Visibility is handed to the renderer's own handler and then applied with updateSwitches.
        m_CubeRenderer.onShowNerves(show);
        m_CubeRenderer.updateSwitches();
    } 
    
    /**
     * Set implants visibility
     * @param show 
     */
    public void onShowImplants(boolean show)
    {
        // Same two-step pattern as onShowNerves.
        m_CubeRenderer.onShowImplants(show);
        m_CubeRenderer.updateSwitches();
    } 
    
    /**
     * Updates switches after IO scans visibility change
     * @param show 
     */
    public void onShowIOScans(boolean show)
    {
       
        // The show argument is not read here either; only the switches are rebuilt.
        m_CubeRenderer.updateSwitches();
    } 
    
    /**
     * Toggles quickshot mode in renderer
     * @param on 
     */
    public void onQuickshot(boolean on)
    { 
        // Unlike the visibility handlers, this one does not call updateSwitches afterwards.
        m_CubeRenderer.onQuickshot(on);
    }


    /**
     * Get show overlay menu visibility
     */
    public boolean getShowOverlayList() 
    {
        // Reads the renderer attribute directly; setShowOverlayList writes the same attribute.
        return m_CubeRenderer.showOverlayListAttr.getValue();
    }
    
    /**
     * Set show overlay menu visibility
     * @param show 
     */
    public void setShowOverlayList(boolean show) 
    {
        // Sets the attribute without calling updateSwitches.
        m_CubeRenderer.showOverlayListAttr.set(show);
    }
    
    /**
     * Return overlay visibility
     * @return
     */
    public boolean getShowOverlays()
    {    
        // Reads the renderer attribute showOverlaysAttr, while setShowOverlays writes the
        // inherited field m_ShowOverlays; the two are separate pieces of state.
        return m_CubeRenderer.showOverlaysAttr.getValue();
    }
    
    /**
     * Set overlays visibility
     * @param show 
     */
    
    public void setShowOverlays(boolean show) 
    {
       // Turning overlays off only stores the flag; overlays already in the renderer are not
       // removed here.
       m_ShowOverlays = show;
       if( show )
        {
           boolean alreadyAdded;
           
           // Overlays the renderer already holds, used below to skip controller overlays with a
           // matching ID.
           ArrayList<Overlay> renderedOverlays = m_CubeRenderer.getOverlays();
            
           // Without a controller there is nothing to add, and m_CImageBinned is left as it is.
           if( m_ImageController != null )
            {
                boolean repaint;
                
                alreadyAdded = false;
                
                // A null list skips the whole pass, including the reset of m_CImageBinned at the
                // end.
                LinkedList<Overlay> overlays = m_ImageController.getOverlays();
                if (overlays != null) 
                {
                    if (overlays.size() != 0) 
                    {
                        // Compares every controller overlay ID with every rendered ID using ==.
                        // For example, controller IDs 3 and 5 with rendered ID 5 add only overlay
                        // 3. The inner loop keeps running after a match, but the flag stays true.
                        for (int i = 0; i < overlays.size(); i++) {
                            alreadyAdded = false;
                            for (int j = 0; j < renderedOverlays.size(); j++) {
                                if (overlays.get(i).getOverlayID() == renderedOverlays.get(j).getOverlayID())
                                {
                                    alreadyAdded = true;
                                }
                            }
                            if( alreadyAdded == false ) 
                            {
                                // Each overlay is added with repaint false.
                                repaint = false;
                                
                                // Hands over m_CImageBinned as the pre-binned image, so addOverlay
                                // takes it as the source instead of choosing one.
                                addOverlay(overlays.get(i), m_CImageBinned, repaint);
                            }
                        }

                    }
                    // Cleared after the loop, including when the list was empty, so no later pass
                    // reuses this one's image.
                    m_CImageBinned = null;
                }
            }
        }
    }
    
    /**
     * Convenience form with no pre-binned image, so addOverlay chooses the source image itself;
     * m_CImageBinned is cleared afterwards.
     */
    public boolean addOverlay(Overlay overlay, boolean repaint) 
    {
        boolean retValue;
        
        retValue = addOverlay(overlay, null, repaint);
        m_CImageBinned = null;
        
        return retValue;
    }

    public boolean addOverlay(Overlay overlay, CImage cimageBinned, boolean repaint)
    {
        // Returns false before the wait cursor is set, so while m_ShowOverlays is false no overlay
        // is added and the cursor is not touched.
        if( overlay == null || !m_ShowOverlays )
            return false;
        
        // Wait cursor on the module; every later return path sets it back to the default cursor.
        if( m_3DModule != null )
            m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // Type 0 overlays go through source-image selection below; type 1 only refreshes switches;
        // any other type skips both, restores the cursor and returns true.
        if( overlay.getType() == 0 )
        {            
            CImage cimageToUse = null;
            // Voxel-count limit: volumes above it use an image scaled with factors 2, 2 instead of
            // full resolution.
            int binningLimit = 15813251;
            
            // Dimensions come from the controller's own image, not from a cropped or rotated one,
            // so the size test below always describes the full volume.
            int origW = m_ImageController.getCImage().getRawImage().getWidth();
            int origH = m_ImageController.getCImage().getRawImage().getHeight();
            int origD = m_ImageController.getCImage().getRawImage().getNumFrames();
                
            // Example: 512 x 512 x 400 gives 104,857,600 voxels, above the limit, so the scaled
            // path is taken. The product is an int, so dimensions whose product exceeds
            // 2,147,483,647 wrap around.
            int voxelCount = origW * origH * origD; 
           
            // A source image is chosen only when the caller supplied none; a supplied image skips
            // this block and the error handling in it.
            if( cimageBinned == null )
            {   
                try
                {
                    if( voxelCount > binningLimit )
                    {
                        // With a rotated crop image present, the scaled copy uses the explorer
                        // orientation itself.
                        if( m_CropRawImage != null )
                            cimageToUse = m_ImageController.getScaledCImage(2, 2, m_ExpOrientation);
                        else
                        {
                            // Otherwise a new orientation is built by the controller with
                            // arguments 0 and false, then moved to the explorer orientation's
                            // center, so the scaled copy keeps that center.
                            CubeOrientation co = m_ImageController.getNewCubeOrientation(0, false);
                            co.setTranslation(m_ExpOrientation.getCenter(), true);
                            cimageToUse = m_ImageController.getScaledCImage(2, 2, co);
                        }   
                        
                        m_CImageBinned = cimageBinned;
                    }	
                    else
                    {
                        // Below the limit: a full-resolution copy rotated to the explorer
                        // orientation when a crop image exists, otherwise the controller's image
                        // unchanged.
                        if(m_CropRawImage != null )
                            cimageToUse = m_ImageController.getRotatedCImage(m_ExpOrientation);
                        else
                        {
                            cimageToUse = m_ImageController.getCImage();
                        }
                    }

                    // Asks the JVM to run pending finalizers before going on; a null cursor makes
                    // this panel inherit its parent's cursor, while the module keeps the wait
                    // cursor.
                    System.runFinalization();
                    setCursor(null);
                    
                    // A missing image or raw image shows an error dialog, restores the module
                    // cursor and reports failure.
                    if( cimageToUse == null || cimageToUse.getRawImage() == null )
                    {
                        JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_BINNING_FAILED, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
                        
                        if( m_3DModule != null )
                            m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        
                        return false;
                    }
                }
                catch(Throwable e)
                {
                    // Every Throwable is caught here, but only OutOfMemoryError shows a dialog;
                    // all of them are logged twice, once as an error and once through catching.
                    if( e instanceof OutOfMemoryError )
                    {
                        JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_OUT_OF_MEMORY, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
                    }
                
                    RxLogWriter.LOG.error("RendererPanel:addOverlay() - binning - ", e);
                    RxLogWriter.LOG.catching(e);                

                    if( m_3DModule != null )
                        m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                    return false;
                }                
			}
			else
			{
				// A caller-supplied image is used as given, while the divider below is still
				// computed from the full volume's voxel count.
				cimageToUse = cimageBinned;
			}
                
			RawImage rawImage = cimageToUse.getRawImage();		
			short[][] img = rawImage.getData16();

			float pixelSize = cimageToUse.getImageInfo().getPixelSize() / 1000.0f;

			// Any crop limit still at -1, the value resetImage writes, resets all six limits to
			// the full volume. Example: 512 x 512 x 400 gives X 0..512, Y 0..512, Z 0..400. doCrop
			// later overwrites them through calculateCropLimits.
			if( m_CropMinX == -1 ||
				m_CropMaxX == -1 ||
				m_CropMinY == -1 ||
				m_CropMaxY == -1 ||
				m_CropMinZ == -1 ||
				m_CropMaxZ == -1 )
                        {
                            m_CropMinX = 0;
			    m_CropMinY = 0;
			    m_CropMinZ = 0;

                            m_CropMaxX = origW;
			    m_CropMaxY = origH;
			    m_CropMaxZ = origD;			
			}
  
			// The divider is 2 under the same condition that picks the scaled image, matching its
			// scale factors of 2.
			int divider = 1;
			if( voxelCount > binningLimit )
			{
				divider = 2;
			}	

			int w = cimageToUse.getRawImage().getWidth();
                        int h = cimageToUse.getRawImage().getHeight();
                        int d = cimageToUse.getRawImage().getNumFrames();
                        
                        // Both handled overlay types end with updateSwitches so the renderer
                        // applies its current state.
                        m_CubeRenderer.updateSwitches();
		}
        else if( overlay.getType() == 1 )
        {
            m_CubeRenderer.updateSwitches();
        }
        
        // Reached for every overlay type that did not return early, and sets the cursor back
        // before returning true.
        if( m_3DModule != null )
            m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        
        return true;
    }
    
    @Override
    public boolean updateOverlay(Overlay overlay, boolean repaint) 
    {    
        if( this.m_CubeRenderer != null )
        {
        }

        return true;
    }
    
    public boolean deleteOverlay(Overlay overlay, boolean repaint) 
    {
        // Returns true whether or not a renderer exists to delete from.
        if( this.m_CubeRenderer != null )
        {
            m_CubeRenderer.deleteOverlay(overlay);
        }
        
        return true;
    }
    
    /**
     * Adds a soft-tissue overlay unless the controller already lists a type 0 overlay whose
     * threshold equals softTissueThreshold.
     */
    public void onCreateOverlay() 
    {
        boolean softTissueAdded = false;
        // The threshold that marks the soft-tissue overlay, used both in the duplicate search and
        // for the new overlay.
        int softTissueThreshold = 650;
        
        LinkedList<Overlay> overlays = m_ImageController.getOverlays();
                
        // Scans the whole list; the flag stays true once any entry matches.
        for( int i = 0; i < overlays.size(); i++ )
        {
            if( overlays.get(i).getType() == 0 &&
                overlays.get(i).getThreshold() == softTissueThreshold )
            {
                softTissueAdded = true;
            }           
        }
        
        overlays.clear();
        overlays = null;
        
        // On a duplicate, an information dialog is shown and nothing is created.
        if( softTissueAdded )
        {
            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_ALREADY_EXISTS, ResImg3D.L_OVERLAY, JOptionPane.INFORMATION_MESSAGE);            
            return;
        }
       
        boolean repaint = true;
        
        // The new overlay is type 0 by default as far as this method is concerned; it gets
        // transparency 0.5, enabled 1 and empty geometry and texture paths.
        Overlay overlay = new Overlay();
        overlay.setName( ResImg3D.L_SOFT_TISSUE );
        overlay.setThreshold( softTissueThreshold );
        overlay.setColor(0x2180A4);
        overlay.setTransparency(0.5);
        overlay.setEnabled(1);
        overlay.setGeometryPath("");
        overlay.setTexturePath("");		

        // Added only when overlays are shown; otherwise the new overlay is discarded, and this
        // method never adds it to the controller's list.
        if( m_ShowOverlays )
            addOverlay(overlay, repaint);
    }
    
    /**
     * Sets canvas size for rendering content
     * @param d canvas size
     */
    public void setCanvasSize(Dimension d)
    {
        // The first call takes the renderer's canvas and adds it to the canvas panel; later calls
        // only resize it.
        if(m_Canvas3D == null)
        {
            m_Canvas3D = m_CubeRenderer.canvas;
            
            try
            {		
                // A failure to add the canvas is logged at debug level, and resizing still goes
                // ahead.
                m_CanvasPanel.add(m_Canvas3D, BorderLayout.CENTER);
            }
            catch(Exception e)
            {
                RxLogWriter.LOG.debug("RendererPanel:setCanvasSize:error adding canvas3D:" + e);
            }
        }
        
        //Adjust canvas size
        Dimension d2 = new Dimension(d);
        // Works on a copy, so the caller's Dimension is unchanged; for example 800 x 600 becomes
        // 780 x 598.
        d2.width -= 20;
        d2.height -= 2;
        
        // Size, minimum, maximum and preferred sizes are all set to the same value, so layout
        // managers have no room to size the canvas differently.
        m_Canvas3D.setSize(d2);
        m_Canvas3D.setMinimumSize(d2);
        m_Canvas3D.setMaximumSize(d2);
        m_Canvas3D.setPreferredSize(d2);
    }
    
    /**
     * Get renderer object
     * @return
     */    
    public CubeRenderer getRenderer()
    {
        // Same object as getCubeRenderer.
        return m_CubeRenderer;
    }
    
    /**
     * Returns histogram of the rendered volume
     */
    public int[] getResultHistogram()
    {
        // Returns the static histogram array of Volume, shared by every renderer, not a copy.
        return Volume.m_RenderedHistogram;
    }
    
    @Override
    /**
     * Add maximize/restore button
     */
    public void addMaximizeButton(Action actionMaximize, Action actionRestore) 
    {
        // Listeners are added, not replaced, so calling this twice with the same actions fires
        // them twice.
        m_ButtonMaximize.addActionListener(actionMaximize);        
        m_ButtonRestore.addActionListener(actionRestore);
        
        // Shows maximize, hides restore and also triggers updateImage.
        setIsMaximized(false);
    }
    
    @Override
    /**
     * Remove maximize/restore button
     */
    public void removeMaximizeButton(Action actionMaximize, Action actionRestore)   
    {
        // Returns early if either button is missing.
        if(m_ButtonRestore == null || m_ButtonMaximize == null)
            return;
        
        m_ButtonMaximize.removeActionListener(actionMaximize);        
        m_ButtonRestore.removeActionListener(actionRestore);
    }
    
    /**
     * Add quickshot button
     * @param actionQuickshot 
     */
    public void addQuickshotButton(Action actionQuickshot) 
    {
        if (m_ButtonQuickshot != null)
            m_ButtonQuickshot.addActionListener(actionQuickshot);
    }
    
    @Override
    public void setIsMaximized(boolean b)
    {
        // The flag is stored even when the buttons are absent.
        m_IsMaximized = b;
        
        if(m_ButtonRestore != null && m_ButtonMaximize != null)
        {
            // Exactly one of restore and maximize is visible: restore while maximized, maximize
            // otherwise.
            m_ButtonRestore.setVisible(m_IsMaximized);
            m_ButtonMaximize.setVisible(!m_IsMaximized); 
        }
        
        // The image update runs in every case, not only when the buttons exist.
        updateImage();
    }
    
    @Override
    /**
     * Set renderer settings, not used
     */    
    public void setRendOptions() 
    {     
    }
    
    /**
     * Creates and sets images for rendering
     * @param rawImage
     * @param rendererFactor
     * @param textureQuality
     */
    @Override
    public void setImage(RawImage rawImage, int rendererFactor, int textureQuality)
    {
        // A null image returns at once, so event id 20, which calls setImage(null, 1, 0), changes
        // nothing through this method.
        if(rawImage == null)
            return;
        
        try
        {
            // Pixel size comes from the controller, not from the raw image. Any Throwable,
            // including OutOfMemoryError, is logged and swallowed, so the caller is not told of a
            // failure.
            m_CubeRenderer.setRawImage(rawImage, rendererFactor, textureQuality, m_ImageController.getPixelSizeMM());
        }
        catch(Throwable e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }
    
    @Override
    /**
     * Clears existing content, content is  needed to be rebuilded before rendering
     */
    public void resetImage()
    {
        // -1 marks the crop limits as unset; addOverlay turns any -1 into the full volume extent.
        m_CropMinX = -1;
        m_CropMaxX = -1;
    
        m_CropMinY = -1;
        m_CropMaxY = -1;
    
        m_CropMinZ = -1;
        m_CropMaxZ = -1;   
        
        // The renderer context gets the same unset crop.
        m_CubeRenderer.getContext().setCrop(-1, -1, -1, -1, -1, -1);
        // Cleared so addOverlay and setHQMode fall back to the controller's unrotated image.
        m_CropRawImage = null;
        
        //new progress bar
        createProgressBar();
        
        // The renderer content is reset after the crop state and the progress bar are renewed.
        m_CubeRenderer.resetImage();
    }
    
    /**
     * Sets camera corresponding to planes orientation left/front/up
     * @param left
     * @param front
     * @param up 
     */
    @Override
    public void changeView(boolean left, boolean front, boolean up)
    {
        // Packs the three flags into bits: left 1, front 2, up 4. Example: left and up without
        // front gives 1 | 4 = 5; all three give 7, the default view that event id 20 and crop
        // completion request.
        int viewKey = 0;
        
        if(left) 
            viewKey|=0x01;
        if(front) 
            viewKey|=0x02;
        if(up) 
            viewKey|=0x04;
        
        m_CubeRenderer.changeView(viewKey);
    }
    
    /**
     * Updates view operations in renderer
     */
    @Override
    public void updateViewOperations()
    {
        // Forwards to the renderer without changing any state here.
        m_CubeRenderer.updateViewOperations();
    }
        
    /**
     * 
     * @param lookupTable 
     */    
    @Override
    public void setLookupTable(int[] lookupTable) 
    {
        // Both lookup table overloads forward to the renderer context unchanged.
        m_CubeRenderer.getContext().setLookupTable(lookupTable);
    } 
    
    /**
     * 
     * @param lookupTable 
     */
    @Override
    public void setLookupTable(short[] lookupTable) 
    {
        m_CubeRenderer.getContext().setLookupTable(lookupTable);
    }
    
    /**
     * 
     * @param lookupTable 
     */
    @Override
    public void setColorLookupTable(int[] lookupTable)
    {
        // The color table has its own setter in the context, separate from the grayscale ones.
        m_CubeRenderer.getContext().setColorLookupTable(lookupTable);
    }
        
    /**
     * Updates explorer planes
     */
    @Override
    public void updatePlanes()
    {
        // Same call that generate and the explorer event branches make after updatePlane.
        m_CubeRenderer.updateExplorerPlanes();
    }
    
    public void update()
    {
        // Same effect as updateSwitches().
        m_CubeRenderer.updateSwitches();
    }
      
    /**
     * Updates rendered image
     */ 
    @Override
    public void updateImage()
    {
       // Also triggered by every setIsMaximized call.
       m_CubeRenderer.updateImage();
    }
    
    @Override
    public void updateSwitches()
    {
        // Forwarded without extra work.
        m_CubeRenderer.updateSwitches();
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////
    // Slice manipulation methods
    /////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Set plane
     * @param dir
     * @param uc
     * @param uh
     * @param uw 
     */
    private void setPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) 
    {
        // normalize coordinates
        RxVector3 ucs = new RxVector3(uc);
        
        // Directions are compared by reference with the CubeOrientation constants; any other
        // object leaves every attribute unchanged.
        if(dir == CubeOrientation.DIR_X)
        {            
            // All three components are divided by the one size of this axis, then z is flipped to
            // 1 - z. Example: uc (256, 128, 100) with m_XSize 512 gives (0.5, 0.25, 0.195), then z
            // 0.805. The uh and uw vectors are passed unscaled.
            ucs = ucs.scale(1.0 / m_XSize);
            
            ucs.z = 1.0 - ucs.z;
            
            ((PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("X Values")).set(ucs, uh, uw);
        }
        else if(dir == CubeOrientation.DIR_Y)
        {
            // Same normalization with m_YSize, written to the Y attribute.
            ucs = ucs.scale(1.0 / m_YSize);
            
            ucs.z = 1.0 - ucs.z;
            
            ((PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Y Values")).set(ucs, uh, uw);
        }
        else if(dir == CubeOrientation.DIR_Z)
        {
            // Same normalization with m_ZSize, written to the Z attribute.
            ucs = ucs.scale(1.0 / m_ZSize);
            
            ucs.z = 1.0 - ucs.z;
            
            ((PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Z Values")).set(ucs, uh, uw);
        }         
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Panoramic renderer slices    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //!!! see cube orientation for calculation of uc, uw and uh
    
    /**
     * Update axial plane
     * @param slice
     */
    private void updateAxialPlane(double slice)
    {
        // Builds the axial plane from the panoramic orientation: corner = center - w/2 along uw -
        // h/2 along uh - d/2 along ud, then + slice along ud.
        Object dir = CubeOrientation.DIR_Z;
        
        //!!! see cube orientation for calculation of uc, uw and uh
        RxVector3 uw = new RxVector3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(dir)));
        
        // uh is negated before the corner is computed, so the height offset also uses the negated
        // vector.
        RxVector3 uh = new RxVector3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(dir)));
        uh = uh.scale(-1.0); //setter requires this
        
        // ud is the base vector of the Z direction itself, along which the slice offset is
        // applied.
        RxVector3 ud = new RxVector3(m_PanOrientation.getBaseVec(dir));
        
        // Sizes of the orientation along the width, height and depth directions; halving them
        // moves the center to the corner.
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int d = m_PanOrientation.getSize(dir);
        
        RxVector3 uc = new RxVector3(m_PanOrientation.getCenter());
        // Example: center (100, 100, 100), uw (1, 0, 0), negated uh (0, -1, 0), ud (0, 0, 1), each
        // size 200 gives corner (0, 200, 0); slice 50 then gives (0, 200, 50).
        uc = uc.add(uw.scale(-0.5 * w)).add(uh.scale(-0.5 * h)).add(ud.scale(-0.5 * d));
        uc = uc.add(ud.scale(slice));

        // normalize coordinates
        uc = uc.scale(1.0 / m_ZSize);
        // With m_ZSize 200, the example corner becomes (0, 1, 0.25) and then z becomes 0.75.
        uc.z = 1.0 - uc.z;
        
        // Corner and both edge vectors are written to the "Axial Values" attribute, then the pixel
        // size in mm and the controller's X size are passed along.
        PlanarShapeAttr attr = ((PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Axial Values"));
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), m_ImageController.getSizeX());
    }
    

    /**
     * Update sagittal plane
     * @param slice
     */
    private void updateSagittalPlane(int slice)
    {
        // Same corner construction as the axial plane, but for the X direction; uh is not negated,
        // and the result is normalized by m_XSize.
        Object dir = CubeOrientation.DIR_X;
        
        //!!! see cube orientation for calculation of uc, uw and uh
        RxVector3 uw = new RxVector3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(dir)));
        
        // uh keeps the orientation's sign here, unlike in the axial plane.
        RxVector3 uh = new RxVector3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(dir)));
        
        RxVector3 ud = new RxVector3(m_PanOrientation.getBaseVec(dir));
        
        // Sizes along the width, height and depth directions of the X axis, used for the corner
        // offsets.
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int d = m_PanOrientation.getSize(dir);
        
        RxVector3 uc = new RxVector3(m_PanOrientation.getCenter());
        uc = uc.add(uw.scale(-0.5 * w)).add(uh.scale(-0.5 * h)).add(ud.scale(-0.5 * d));        
        // The slice is an int because callers truncate the model value with a cast; for example
        // 12.9 becomes 12.
        uc = uc.add(ud.scale(slice)); //using slice as base offset to newly calculated center
        
        // normalize coordinates
        uc = uc.scale(1.0 / m_XSize);
        // Every component is divided by m_XSize before z is flipped to 1 - z.
        uc.z = 1.0 - uc.z;
        
        // Written to "Sagittal Values" with the same cube values as the axial plane.
        PlanarShapeAttr attr = ((PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Sagittal Values"));
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), m_ImageController.getSizeX());
    }    
    
    
    /**
     * Update panoramic plane
     * @param ctrlPnts
     * @param min
     * @param max
     */
    private void updatePanoramicPlane(ArrayList<RxVector3[]> ctrlPnts, int min, int max)
    {
        // Used only by the event id 18/27 branch; other paths call the Object overload, which also
        // picks between the flat and autofocus forms.
        RxLogWriter.LOG.debug("RenderPanel - updatePanoramicPlane");
        ((PanoramicShapeAttr)m_CubeRenderer.getContext().getAttr("Panoramic Values")).set(ctrlPnts, min, max, m_ImageController.getSizeZ());
    }  
    
    /**
     * Update cross-section plane
     * @param sections
     * @param width
     * @param current
     * @param min
     * @param max
     */
    private void updateCrossSectionPlane(ArrayList<RxVector3[]> sections, double width, double current, int min, int max)
    {
        // Rounds to the nearest section index: 3.6 gives 4, 3.4 gives 3. An index at or past the
        // list end, including any index on an empty list, leaves the attribute unchanged.
        int curr = (int)(current + 0.5);
        if(curr < sections.size())
        {
            // Each section is an RxVector3 array passed whole to the attribute together with
            // width, data range and the controller's Z size.
            RxVector3[] pntVec = sections.get(curr);
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Cross Sec Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        } 
    } 
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //TMJ renderer slices    
    //!!! see cube orientation for calculation of uc, uw and uh
    
    
    /**
     * Update TMJ axial plane
     * @param slice
     */
    private void updateTMJAxialPlane(double slice)
    {
        // Identical to updateAxialPlane, including the negated uh and the normalization by
        // m_ZSize, but written to "Axial TMJ Values"; it also uses the panoramic orientation.
        Object dir = CubeOrientation.DIR_Z;
        
        //!!! see cube orientation for calculation of uc, uw and uh
        RxVector3 uw = new RxVector3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(dir)));
        
        RxVector3 uh = new RxVector3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(dir)));
        uh = uh.scale(-1.0); //setter requires this
        
        RxVector3 ud = new RxVector3(m_PanOrientation.getBaseVec(dir));
        
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int d = m_PanOrientation.getSize(dir);
        
        RxVector3 uc = new RxVector3(m_PanOrientation.getCenter());
        uc = uc.add(uw.scale(-0.5 * w)).add(uh.scale(-0.5 * h)).add(ud.scale(-0.5 * d));
        uc = uc.add(ud.scale(slice));

        // normalize coordinates
        uc = uc.scale(1.0 / m_ZSize);
        uc.z = 1.0 - uc.z;
        
        // Pixel size and X size are passed as in the panoramic axial plane.
        PlanarShapeAttr attr = ((PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Axial TMJ Values"));
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), m_ImageController.getSizeX());
    }
    
    /**
     * Update right PA plane
     * @param sections
     * @param width
     * @param current
     * @param min
     * @param max
     */
    private void updateRightPAPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max)
    {
        // With sections the current index is used unchecked, so an index at or past the list end
        // throws IndexOutOfBoundsException; an empty list falls through to a zero plane.
        if(sections.size() > 0)
        {
            RxVector3[] pntVec = sections.get(current);
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }
        else 
        {
            // Three zero vectors give the attribute a degenerate plane instead of leaving the
            // previous one in place.
            RxVector3[] pntVec = new RxVector3[3];
            pntVec[0] = new RxVector3();
            pntVec[1] = new RxVector3();
            pntVec[2] = new RxVector3();
            
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }        
    }
    
    /**
     * Update left PA plane
     * @param sections
     * @param width
     * @param current
     * @param min
     * @param max
     */
    private void updateLeftPAPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max)
    {
        // Same rule as the right PA plane: unchecked index with sections, three zero vectors
        // without them, written to "Left PA Values".
        if(sections.size() > 0)
        {
            RxVector3[] pntVec = sections.get(current);
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }
        else 
        {
            RxVector3[] pntVec = new RxVector3[3];
            pntVec[0] = new RxVector3();
            pntVec[1] = new RxVector3();
            pntVec[2] = new RxVector3();
            
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }        
    } 
    
    /**
     * Update right cross plane
     * @param sections
     * @param width
     * @param current
     * @param min
     * @param max
     */
    private void updateRightCrossPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max)
    {
        // Same handling for "Right Cross Values": unchecked index when sections exist, zero
        // vectors when none do.
        if(sections.size() > 0)
        {
            RxVector3[] pntVec = sections.get(current);       
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }
        else 
        {
            RxVector3[] pntVec = new RxVector3[3];
            pntVec[0] = new RxVector3();
            pntVec[1] = new RxVector3();
            pntVec[2] = new RxVector3();
            
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }         
    }   
    
    /**
     * Update left cross plane
     * @param sections
     * @param width
     * @param current
     * @param min
     * @param max
     */
    private void updateLeftCrossPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max)
    {
        // Same handling for "Left Cross Values".
        if(sections.size() > 0)
        {
            RxVector3[] pntVec = sections.get(current);       
            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }
        else 
        {
            RxVector3[] pntVec = new RxVector3[3];
            pntVec[0] = new RxVector3();
            pntVec[1] = new RxVector3();
            pntVec[2] = new RxVector3();

            ((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min, max, m_ImageController.getSizeZ());
        }         
    }      
    
    
    /////////////////////////////////////////////////////////////////////////////////
    // IPrintablePanel implementation
    /////////////////////////////////////////////////////////////////////////////////
    /**
     * Get rendered image converted to 12-bit grayscale through the inverse of the current LUT
     * @param wysiwyg passed to getImage
     * @return 
     */
    @Override
    public BufferedImage getImage16(boolean wysiwyg) 
    {
        // Returns null when there is no canvas image, and also when an exception occurs before b
        // is created.
        BufferedImage b = null;
        try 
        {
            // Takes the canvas capture; wysiwyg is passed on and ignored there.
            BufferedImage bi = getImage(wysiwyg);
            if(bi == null)
                return bi;
            
            int w = bi.getWidth();
            // Output is a 12-bit grayscale image of the same size, filled through the short array
            // of its raster.
            b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
            short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
            int[] src = ImageTools.getArray24(bi);

            // The window is centred on the level. Example: level 2000 and window 1000 give the
            // range 1500..2500.
            double gamma = m_ImageController.getGammaValue();
            int ow = m_ImageController.getWindowValue();
            int ol = m_ImageController.getLevelValue();
            int olow = ol - ow / 2;
            int ohigh = ol + ow / 2;

            // Clamped to 1..4095 so the forward table never works outside the 12-bit range.
            if (olow < 1)
                olow = 1;

            if (ohigh > 4095)
                ohigh = 4095;

            short[] oldlut = new short[4096];
            short[] lut = new short[4096];

            // Forward table over 4096 inputs with 4095 as the maximum output, built from the
            // clamped range and the gamma.
            Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);

            // Inverts the table: for each display value i it finds the input j whose table output
            // is closest to i. An exact match stops the search; on a tie the first j is kept
            // because the test is strict.
            for (int i = 0; i < 4096; i++) 
            {
                // The starting distance of 99999 is larger than any difference the table can
                // produce, so the first j always replaces it.
                int dist = 99999, oldlutpos = 0;
                for (int j = 0; j < 4096; j++) 
                {
                    int cdist = oldlut[j] - i;
                    if (cdist < 0)
                        cdist = -cdist;

                    if (cdist == 0) 
                    {
                        oldlutpos = j;
                        break;
                    } 
                    else if (cdist < dist) 
                    {
                        oldlutpos = j;
                        dist = cdist;
                    }
                }
                lut[i] = (short) oldlutpos;
            }

            int y = bi.getHeight();
            // Rows are walked from bottom to top and pixels from right to left; both images share
            // the index y * w + x.
            while (--y >= 0) 
            {
                int xys = y * w;
                int x = w;
                while (--x >= 0) 
                {
                    int s = src[xys + x];
                    // Averages the three 8-bit channels; for example (30, 60, 90) gives 60.
                    int d = ((s & 0xff) + ((s & 0xff00) >> 8) + ((s & 0xff0000) >> 16)) / 3;
                    // Multiplying by 16 spreads 0..255 over 0..4080 of the inverse table, so 60
                    // reads entry 960.
                    des[xys + x] = lut[d * 16];
                }
            }
        }
        catch (Exception e) 
        {
            // Exceptions are only logged, and the image returned may be partly filled.
            RxLogWriter.LOG.catching(e);
        }

        return b;
    }

    /**
     * Get image of the renderer canvas
     * @param wysiwyg not used
     * @return 
     */
    @Override
    public BufferedImage getImage(boolean wysiwyg) 
    {
       // The wysiwyg flag is not used; the capture comes straight from the renderer.
       return m_CubeRenderer.getCanvasImage();
    }

    @Override
    public void paintScale(Graphics2D g, double scale, int margin, boolean print) 
    {
    }

    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList)
    {
    }

    @Override
    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
    {
    }

    @Override
    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) 
    {
    }

    @Override
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) 
    {          
    }

    @Override
    public void paintOrientationLabels(Graphics2D g2, int width, int height) 
    {
    }

    @Override
    public Object[] getOrientationInfo() 
    {
        // The printing hooks above draw nothing, and no orientation information is provided.
        return null;
    }     
    
    
    
    /////////////////////////////////////////////////////////////////////////////////
    // SliceChangeListener implementation
    /////////////////////////////////////////////////////////////////////////////////
    private void generate(Object source) 
    {
        // Replays stored explorer slices. The source must be a SliceModel, or the cast throws
        // ClassCastException.
        SliceModel sc = (SliceModel)source;
        // update with *stored* values
        updatePlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
        // Sign rules: the X plane flips its width with m_Left, the Y plane with m_Front, and the Z
        // plane flips its width with m_Front and its height with m_Up.
        updatePlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
        updatePlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
        
        // Planes are applied before changeView so the camera matches the current flags.
        m_CubeRenderer.updateExplorerPlanes();
        changeView(m_Left, m_Front, m_Up);
        // A crop deferred by event id 26 or 18/27 runs here, after the planes and view are set.
        if(m_CropNeeded)
            doCrop();
        // Cleared only at the end, so an exception in the steps above keeps the replay pending.
        m_SliceGenerationNeeded = false;
    }

    /**
     * Does generation for panoramic renderer
     * @param source instance of SliceModelPanoramic
     */
    private void generatePan(Object source) 
    {
        SliceModelPanoramic sc = (SliceModelPanoramic)source;
        // Stored first because the cross-section width below is divided by it; for example 2.0 /
        // 0.2 gives 10.
        m_PixelSize = sc.getPixelSize();

        // Axial and sagittal planes come before the panoramic and cross-section updates, matching
        // the order of the live event branches.
        updateAxialPlane(sc.getCurrentSlice("PA"));

        updateSagittalPlane((int)sc.getCurrentSlice("PS"));

        //only Panoramic attribute is recreated
        updatePanoramicPlane(source);
        
        // The slice index is already rounded here, so the rounding inside updateCrossSectionPlane
        // does not change it.
        updateCrossSectionPlane(sc.getRendRotatedSections(), 
                                sc.getSectionWidth("CC") / m_PixelSize, 
                                (int)(sc.getCurrentSlice("CC") + 0.5), 
                                sc.getDataRangeMin(), 
                                sc.getDataRangeMax());

        // Cleared after all panoramic planes are rebuilt.
        m_SlicePanGenerationNeeded = false;
    }

    /**
     * Does generation for TMJ renderer
     * @param source Instance of SliceModelTMJ
     */
    private void generateTMJ(Object source) 
    {
        // The source must be a SliceModelTMJ. Each index is rounded by adding 0.5 and truncating,
        // so 2.5 gives 3.
        SliceModelTMJ sc = (SliceModelTMJ)source;
        updateTMJAxialPlane(sc.getCurrentSlice("PA"));
        updateRightPAPlane(sc.getRendRotatedRightPASections(), 
                            sc.getRightPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAR") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
                            sc.getLeftPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAL") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
        updateRightCrossPlane(sc.getRendRotatedRightSections(), 
                            sc.getRightSectionWidth(), 
                            (int)(sc.getCurrentSlice("CR") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
                            sc.getLeftSectionWidth(), 
                            (int)(sc.getCurrentSlice("CL") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
        
        // One renderer update after all five TMJ planes, instead of one per plane.
        m_CubeRenderer.updateTMJPlanes();
        
        // Cleared only after the TMJ planes are pushed.
        m_SliceTMJGenerationNeeded = false;
    }
    
   
    /**
     * Update panoramic plane
     * @param source
     */
    public void updatePanoramicPlane(Object source)
    {
        // Sources that are not SliceModelPanoramic are ignored.
        if (source instanceof SliceModelPanoramic)
        {
            SliceModelPanoramic sc = (SliceModelPanoramic) source;

            int min = sc.getDataRangeMin();
            int max = sc.getDataRangeMax();


            // Without autofocus the flat spline form is written, with the controller's Z size;
            // with autofocus the 3D curve is written with a scale of 1 / pixel size in mm, so 0.25
            // mm gives 4.0. onPanoramicTypeChange is called before the attribute is set in both
            // cases.
            if (sc.getPanoramicAutofocus() == false)
            {
                m_CubeRenderer.onPanoramicTypeChange(false);
                RxLogWriter.LOG.debug("RenderPanel - updatePanoramicPlane");
                ((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values")).set(sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, m_ImageController.getSizeZ());
            }
            else
            {
                m_CubeRenderer.onPanoramicTypeChange(true);
                ((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values")).setPlane3D(sc.getRendRotatedVec3Spline3D(sc.getPanoramicAutofocusCurve()), min, max, 1.0/m_ImageController.getPixelSizeMM());
            }
        }
    }
    
    @Override
    /**
     * Callback method
     */
    public void sliceChangePerformed(SliceChangeEvent event) 
    {
        // Dispatch is by numeric event id, and for some ids by key or by source class as well.
        int id = event.getID();
        // Id 38 replays deferred work for each mode whose generation state is on and whose flag is
        // set; more than one mode may replay for the same event.
        if(id == 38)
        {
            if(m_GenerationState && m_SliceGenerationNeeded)
            {
                generate(event.getSource());
            }
            if(m_GenerationStatePan && m_SlicePanGenerationNeeded)
            {
                generatePan(event.getSource());
            }
            if(m_GenerationStateTMJ && m_SliceTMJGenerationNeeded)
            {
                generateTMJ(event.getSource()); 
            }
        }
        else if(id == 22 || id == 19)
        {
            // The panoramic and TMJ checks come before the plain SliceModel branch, which handles
            // only sources that match neither.
            if(event.getSource() instanceof SliceModelPanoramic)
            {
                if(m_GenerationStatePan)
                {
                    SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                    updateAxialPlane(sc.getCurrentSlice("PA"));
                    updateSagittalPlane((int)sc.getCurrentSlice("PS"));
                    // Here the pixel size is stored after the panoramic update but before the
                    // cross section, which therefore uses the new value.
                    updatePanoramicPlane(sc);
                    m_PixelSize = sc.getPixelSize();
                    updateCrossSectionPlane(sc.getRendRotatedSections(), 
                                sc.getSectionWidth("CC") / m_PixelSize, 
                                (int)(sc.getCurrentSlice("CC") + 0.5),
                                sc.getDataRangeMin(), 
                                sc.getDataRangeMax());
                }
                else 
                    m_SlicePanGenerationNeeded = true;
            }
            else if(event.getSource() instanceof SliceModelTMJ)
            {
                if(m_GenerationStateTMJ)
                {
                    SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
                    updateTMJAxialPlane(sc.getCurrentSlice("PA"));
                    // All four TMJ section planes are rebuilt, followed by one renderer update.
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), 
                            sc.getRightPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
                            sc.getLeftPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAL") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), 
                            sc.getRightSectionWidth(), 
                            (int)(sc.getCurrentSlice("CR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
                            sc.getLeftSectionWidth(), 
                            (int)(sc.getCurrentSlice("CL") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());  
                    
                    m_CubeRenderer.updateTMJPlanes();    
                }
                else 
                    m_SliceTMJGenerationNeeded = true;
            }
            else if(event.getSource() instanceof SliceModel)
            {
                if(m_GenerationState)
                {
                    SliceModel sc = (SliceModel)event.getSource();
                    // All three explorer planes are updated, with the same sign rules as generate.
                    updatePlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                    updatePlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                    updatePlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                }
                else
                    m_SliceGenerationNeeded = true;
            }
        }
        else if(id == 2 && event.getKey().equals("X"))
        {
            if(m_GenerationState)
            {
                SliceModel sc = (SliceModel)event.getSource();
                // Only the X plane changes for an X key event.
                updatePlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                m_CubeRenderer.updateExplorerPlanes();
            }
            else
                m_SliceGenerationNeeded = true;
        }
        else if(id == 2 && event.getKey().equals("Y"))
        {
            if(m_GenerationState)
            {
                SliceModel sc = (SliceModel)event.getSource();
                // Only the Y plane changes for a Y key event.
                updatePlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                m_CubeRenderer.updateExplorerPlanes();
            }
            else
                m_SliceGenerationNeeded = true;
        }
        else if(id == 2 && event.getKey().equals("Z"))
        {
            if(m_GenerationState)
            {
                SliceModel sc = (SliceModel)event.getSource();
                // Only the Z plane changes for a Z key event, using both the m_Front and m_Up
                // signs.
                updatePlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
                m_CubeRenderer.updateExplorerPlanes();
            }
            else
                m_SliceGenerationNeeded = true;
        }
        else if(id == 2 && (event.getKey().equals("PA") || event.getKey().equals("CA")))
        {
            if(m_GenerationStatePan)
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                // Both keys "PA" and "CA" take the slice stored under "PA" and update only the
                // panoramic axial plane.
                updateAxialPlane(sc.getCurrentSlice("PA"));
                m_CubeRenderer.updatePanoramicPlanes();
            }
            else
                m_SlicePanGenerationNeeded = true;
        }
        else if(id == 2 && event.getKey().equals("PS"))
        {
            if(m_GenerationStatePan)
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                // Only the sagittal plane changes; the slice is truncated to an int.
                updateSagittalPlane((int)sc.getCurrentSlice("PS"));
                m_CubeRenderer.updatePanoramicPlanes();
            }
            else
                m_SlicePanGenerationNeeded = true;
        }
        else if(id == 2 && event.getKey().equals("TA"))
        {
            if(m_GenerationStateTMJ)
            {
                SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
                // The "TA" key updates the TMJ axial plane from the model's "PA" slice.
                updateTMJAxialPlane(sc.getCurrentSlice("PA"));
                m_CubeRenderer.updateTMJPlanes();
            }
            else
                m_SliceTMJGenerationNeeded = true;
        }
        else if(id == 1 || id == 4)
        {
            if(m_GenerationStatePan)
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                // Ids 1 and 4 rebuild only the cross-section plane; the pixel size is refreshed
                // first because the width is divided by it.
                m_PixelSize = sc.getPixelSize();
                
                updateCrossSectionPlane(sc.getRendRotatedSections(), 
                        sc.getSectionWidth("CC") / m_PixelSize, 
                        (int)(sc.getCurrentSlice("CC") + 0.5), 
                        sc.getDataRangeMin(), 
                        sc.getDataRangeMax());
                m_CubeRenderer.updatePanoramicPlanes();
            }
            else 
                m_SlicePanGenerationNeeded = true;
        }
        else if(id == 0 || id == 5)
        {
            RxLogWriter.LOG.debug("RenderPanel - SliceChangeEvent PANORAMIC_CHANGE");
            if(m_GenerationStatePan)
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                m_PixelSize = sc.getPixelSize();
                
                // Ids 0 and 5 rebuild the axial, panoramic and cross-section planes, but not the
                // sagittal one.
                updateAxialPlane(sc.getCurrentSlice("PA"));
                updatePanoramicPlane(sc);
                updateCrossSectionPlane(sc.getRendRotatedSections(), 
                        sc.getSectionWidth("CC") / m_PixelSize, 
                        (int)(sc.getCurrentSlice("CC") + 0.5), 
                        sc.getDataRangeMin(), 
                        sc.getDataRangeMax());
                m_CubeRenderer.updatePanoramicPlanes();
            }
            else 
                m_SlicePanGenerationNeeded = true;
        }
        else if(id == 17)
        {
            if(event.getSource() instanceof SliceModelPanoramic)
            {
                if(m_GenerationStatePan)
                {
                    // Id 17 does the same rebuild as ids 0 and 5 for panoramic sources, and a full
                    // four-plane rebuild for TMJ sources.
                    SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                    m_PixelSize = sc.getPixelSize();
                    
                    updateAxialPlane(sc.getCurrentSlice("PA"));
                    updatePanoramicPlane(sc);
                    updateCrossSectionPlane(sc.getRendRotatedSections(), 
                            sc.getSectionWidth("CC") / m_PixelSize, 
                            (int)(sc.getCurrentSlice("CC") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes();
                }
                else 
                    m_SlicePanGenerationNeeded = true;
            }
            else if(event.getSource() instanceof SliceModelTMJ)
            {
                if(m_GenerationStateTMJ)
                {
                    SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
                    updateTMJAxialPlane(sc.getCurrentSlice("PA"));
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), 
                            sc.getRightPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
                            sc.getLeftPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAL") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), 
                            sc.getRightSectionWidth(), 
                            (int)(sc.getCurrentSlice("CR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
                            sc.getLeftSectionWidth(), 
                            (int)(sc.getCurrentSlice("CL") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());  
                    
                    m_CubeRenderer.updateTMJPlanes();    
                }
                else 
                    m_SliceTMJGenerationNeeded = true;
            }
        }
        else if(id == 20)
        {
            // setImage ignores null, so the effect comes from resetImage, which clears the crop
            // and renews the progress bar, and from changeView, which requests view key 7.
            setImage(null, 1, 0);
            resetImage();
            changeView(true, true, true);
        }
        else if (id == 26) 
        {
            SliceModel sc = (SliceModel)event.getSource();

            // Nothing happens until the event reports the crop as completed.
            boolean cropCompleted = event.getChangeState();

            if(cropCompleted)
            {
                // update with *stored* values
                if(setCropValues((int)sc.getCropOriginX(), (int)sc.getCropOriginY(), (int)sc.getCropOriginZ(), (int)sc.getCropX(), (int)sc.getCropY(), (int)sc.getCropZ()) == true)
                {
                    //reset view to default orientation
                    m_Left = true;
                    // The view flags are reset only when setCropValues reports that at least one
                    // of the six values changed.
                    m_Up = true;
                    m_Front = true;

                    if(m_GenerationState)
                    {
                        changeView(m_Left, m_Front, m_Up);

                        //call crop
                        doCrop();
                    }
                    else
                    {
                        // While the explorer view is inactive, both flags are set so that the
                        // replay on event id 38 calls doCrop from generate.
                        m_CropNeeded = true;
                        m_SliceGenerationNeeded = true;
                    }
                }
            }
        }
        else if (id == 18 || id == 27) 
        {
            // Ids 18 and 27 rebuild every plane of the source's mode; the panoramic branch uses
            // the list overload for the spline.
            if(event.getSource() instanceof SliceModelPanoramic)
            {
                if(m_GenerationStatePan)
                {
                    SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                    m_PixelSize = sc.getPixelSize();

                    updateAxialPlane(sc.getCurrentSlice("PA"));
                    updateSagittalPlane((int)sc.getCurrentSlice("PS"));
                    updatePanoramicPlane(sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), sc.getDataRangeMin(), sc.getDataRangeMax());
                    
                    updateCrossSectionPlane(sc.getRendRotatedSections(), 
                                sc.getSectionWidth("CC") / m_PixelSize, 
                                (int)(sc.getCurrentSlice("CC") + 0.5), 
                                sc.getDataRangeMin(), 
                                sc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes();    
                }
                else 
                    m_SlicePanGenerationNeeded = true;
            }
            else if(event.getSource() instanceof SliceModelTMJ)
            {
                if(m_GenerationStateTMJ)
                {
                    SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
                    updateTMJAxialPlane(sc.getCurrentSlice("PA"));
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), 
                            sc.getRightPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
                            sc.getLeftPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAL") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), 
                            sc.getRightSectionWidth(), 
                            (int)(sc.getCurrentSlice("CR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
                            sc.getLeftSectionWidth(), 
                            (int)(sc.getCurrentSlice("CL") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());  
                    
                    m_CubeRenderer.updateTMJPlanes();    
                } 
                else
                    m_SliceTMJGenerationNeeded = true;
            }            
            else if (event.getSource() instanceof SliceModel)
            { 
                // For explorer sources the planes are updated with the old view flags; the flags
                // are reset to true afterwards, before the crop values are compared.
                SliceModel sc = (SliceModel)event.getSource();
		if(m_GenerationState)
                {
                    m_PixelSize = sc.getPixelSize();

                    updatePlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                    updatePlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                    updatePlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);

                    m_CubeRenderer.updateExplorerPlanes();

                    m_Left = true;
                    m_Up = true;
                    m_Front = true;

                    changeView(m_Left, m_Front, m_Up);

                    // doCrop runs only when a crop value actually changed.
                    if (setCropValues((int)sc.getCropOriginX(), (int)sc.getCropOriginY(), (int)sc.getCropOriginZ(), (int)sc.getCropX(), (int)sc.getCropY(), (int)sc.getCropZ()) == true) 
                    {
                        doCrop();
                    }
		}
		else
                {
                    m_Left = true;
                    m_Up = true;
                    m_Front = true;

                    changeView(m_Left, m_Front, m_Up);

                    // Without generation, changed crop values are stored and applied at the next
                    // deferred rebuild.
                    if (setCropValues((int)sc.getCropOriginX(), (int)sc.getCropOriginY(), (int)sc.getCropOriginZ(), (int)sc.getCropX(), (int)sc.getCropY(), (int)sc.getCropZ()) == true)
                        m_CropNeeded = true;

                    // Set even when no crop value changed, so the planes are still replayed on
                    // event id 38.
                    m_SliceGenerationNeeded = true;
                }
            }
        }
        else if(id == 33)
        {
            // Key "R" updates the right side, "L" the left side, and null both.
            String sideKey = event.getKey();
            SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
            
            //null side key updates both sides
            if(sideKey == null || sideKey.equals("R"))
            {
                if(m_GenerationStateTMJ)
                {
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), 
                            sc.getRightPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), 
                            sc.getRightSectionWidth(), 
                            (int)(sc.getCurrentSlice("CR") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    
                    // With a null key the right branch skips the renderer update and the left
                    // branch does it, so both sides end with a single updateTMJPlanes call.
                    if(sideKey != null)
                        m_CubeRenderer.updateTMJPlanes();
                }
                else
                    m_SliceTMJGenerationNeeded = true;
            }
            if(sideKey == null || sideKey.equals("L"))
            {
                if(m_GenerationStateTMJ)
                {
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
                            sc.getLeftPASectionWidth(), 
                            (int)(sc.getCurrentSlice("PAL") + 0.5), 
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
                            sc.getLeftSectionWidth(), 
                            (int)(sc.getCurrentSlice("CL") + 0.5),
                            sc.getDataRangeMin(), 
                            sc.getDataRangeMax());
                    
                    // Runs for an "L" key and for the null key.
                    m_CubeRenderer.updateTMJPlanes();
                }
                else
                    m_SliceTMJGenerationNeeded = true;
            }
        }
        else if(id == 31)
        {
            if(m_GenerationStateTMJ)
            {
                SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
                // Id 31 rebuilds the four TMJ section planes but not the TMJ axial plane.
                updateRightPAPlane(sc.getRendRotatedRightPASections(), 
                        sc.getRightPASectionWidth(), 
                        (int)(sc.getCurrentSlice("PAR") + 0.5),
                        sc.getDataRangeMin(), 
                        sc.getDataRangeMax());
                updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
                        sc.getLeftPASectionWidth(), 
                        (int)(sc.getCurrentSlice("PAL") + 0.5), 
                        sc.getDataRangeMin(), 
                        sc.getDataRangeMax());
                updateRightCrossPlane(sc.getRendRotatedRightSections(), 
                        sc.getRightSectionWidth(), 
                        (int)(sc.getCurrentSlice("CR") + 0.5),
                        sc.getDataRangeMin(), 
                        sc.getDataRangeMax());
                updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
                        sc.getLeftSectionWidth(), 
                        (int)(sc.getCurrentSlice("CL") + 0.5),
                        sc.getDataRangeMin(), 
                        sc.getDataRangeMax());
                
                m_CubeRenderer.updateTMJPlanes();
            }
            else
                m_SliceTMJGenerationNeeded = true;
        }
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////
    // ActionModeChangeListener implementation
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) 
    {
        int id = event.getID();
        boolean on = event.on();
                
        // Only id 28 is handled; module keys other than "X", "Y" and "Z" are ignored.
        if(id == 28)
        {
            String moduleKey = event.getModuleKey();
            
            if(moduleKey.equals("X"))
            {
                // Each key sets one view flag and changeView is called again with all three.
                m_Left = on;
                changeView(m_Left, m_Front, m_Up);
            }
            else if(moduleKey.equals("Y"))
            {
                m_Front = on;
                changeView(m_Left, m_Front, m_Up);
            }
            else if(moduleKey.equals("Z"))
            {
                m_Up = on;
                changeView(m_Left, m_Front, m_Up);
            }
        }
    }                  
    
    /////////////////////////////////////////////////////////////////////////////////
    // AnnotationChangeListener implementation
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void annotationChangePerformed(AnnotationChangeEvent event) 
    {        
        // The source must be an AnnotationModel.
        AnnotationModel ac = (AnnotationModel)event.getSource();
        int id = event.getID();
        
        // Id 9 replays annotations deferred while no mode was generating.
        if(id == 9)
        {
            if(m_AnnoGenerationNeeded)
            {
                Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
                String uiKey = ac.getUIKey();
                // m_Annotations caches the last table per UI key; the renderer is called only for
                // a new key or for a table that is not equal to the cached one.
                if(!m_Annotations.containsKey(uiKey))
                {
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                }
                else
                {
                    if(!m_Annotations.get(uiKey).equals(annos))
                    {
                        m_Annotations.put(uiKey, annos);
                        m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    }
                }
                // Cleared after the replay whether or not anything was sent.
                m_AnnoGenerationNeeded = false;
            }
        }
        else if(id == 5 || id == 1 || id == 2)
        {
            // Annotation ids 5, 1 and 2 go through when any of the three modes is generating.
            if(m_GenerationState || m_GenerationStatePan || m_GenerationStateTMJ)
            {
                Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
                String uiKey = ac.getUIKey();
                if(!m_Annotations.containsKey(uiKey))
                {
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                }
                else
                {
                    if(!m_Annotations.get(uiKey).equals(annos))
                    {
                        m_Annotations.put(uiKey, annos);
                        m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    }
                }
            }
            else
                m_AnnoGenerationNeeded = true;
        }
        else if(id == 13)
        {
            if(m_GenerationState)
            {
                // Regions are sent only while the explorer view generates, with the controller
                // sizes and the explorer rotation matrix; otherwise the annotation flag is set.
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, 
                                            m_ImageController.getSizeX() , 
                                            m_ImageController.getSizeY(), 
                                            m_ImageController.getSizeZ(), 
                                            m_ExpOrientation.getRotationMatrix());
            }
            else
                m_AnnoGenerationNeeded = true;
        }
    }
                  
    /////////////////////////////////////////////////////////////////////////////////
    // ModelChangeListener implementation
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void modelChangePerformed(ModelChangeEvent event)
    {
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////
    // Renderer accessories
    /////////////////////////////////////////////////////////////////////////////////    
    /**
     * Sets mode (pseudo colors, x-ray)
     * @param mode
     */
    @Override
    public void setMode(int mode)
    {
        // 1 turns pseudo color on and any other value turns it off, so getMode reads back 0 after
        // setMode(2).
        if(mode == 1)
            ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).set(true);
        else
            ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).set(false);
    }
    
    @Override
    public int getMode() 
    {
        // Maps the Pseudo toggle back to 0 or 1.
        boolean pseudo = ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).getValue();
        if(pseudo == false)
            return 0;
        else
            return 1;
    }
    

    
    @Override
    public double getTransparency() 
    {
        // Reads the same "Transparency" attribute that setTransparency writes.
        return ((DoubleAttr)m_CubeRenderer.getContext().getAttr("Transparency")).getValue();
    }

    /**
     * The isAdjusting argument is not read.
     */
    @Override
    public void setTransparency(double t, boolean isAdjusting)
    {
        ((DoubleAttr)m_CubeRenderer.getContext().getAttr("Transparency")).set(t);
    }


    @Override
    public int getThreshold() 
    {
        // "Threshold" is written by both updateThreshold and setThreshold.
        return ((IntAttr)m_CubeRenderer.getContext().getAttr("Threshold")).getValue();
    }    


    /**
     * Updates threshold as adjusting happens
     * @param t
     * @param isAdjusting 
     */
    @Override
    public void updateThreshold(int t, boolean isAdjusting)
    {
        ((IntAttr)m_CubeRenderer.getContext().getAttr("Threshold")).set(t);
    } 


    /**
     * Same attribute write as updateThreshold; isAdjusting is ignored by both.
     */
    @Override
    public void setThreshold(int t, boolean isAdjusting) 
    {
        ((IntAttr)m_CubeRenderer.getContext().getAttr("Threshold")).set(t);
    }

    
    /**
     * Each plane toggle writes a named attribute of the renderer context and does not call
     * updateSwitches.
     */
    @Override
    public void onShowXPlane(boolean show) 
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("X")).set(show);
    }

    @Override
    public void onShowZPlane(boolean show) 
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Z")).set(show);
    }

    @Override
    public void onShowYPlane(boolean show) 
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Y")).set(show);
    }
    
    @Override
    public void onShowSagittalPlane(boolean show) 
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Sagittal")).set(show);
    }

    @Override
    public void onShowAxialPlane(boolean show) 
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial")).set(show);
    }

    @Override
    public void onShowPanoramicPlane(boolean show) 
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Panoramic")).set(show);
    }  
    
    
    @Override
    public void onShowCrossSecPlane(boolean show) 
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Cross Sec")).set(show);
    } 
        
    
    @Override
    public void onShowTMJAxialPlane(boolean show)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial TMJ")).set(show);
    } 
    
    @Override
    public void onShowRightPAPlane(boolean show)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right PA")).set(show);
    }
    
    @Override
    public void onShowLeftPAPlane(boolean show)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left PA")).set(show);
    }
    
    @Override
    public void onShowRightCrossPlane(boolean show)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right Cross")).set(show);
    }
    
    @Override
    public void onShowLeftCrossPlane(boolean show)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left Cross")).set(show);
    }  

    @Override
    public boolean getShowX() 
    {
        // The X, Y and Z getters read the toggles written by the matching onShow methods.
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("X")).getValue();
    }

    @Override
    public boolean getShowZ() 
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Z")).getValue();
    }

    @Override
    public boolean getShowY() 
    {
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Y")).getValue();
    }  

    @Override
    public boolean getShowSagittal() 
    {
        return false;
    }

    @Override
    public boolean getShowAxial() 
    {
        return false;
    }

    @Override
    public boolean getShowPanoramic() 
    {
        return false;
    }
    
    @Override
    public boolean getShowCrossSection() 
    {
        return false;
    }
    
    
    @Override
    public boolean getShowTMJAxial() 
    {
        return false;
    }

    @Override
    public boolean getShowRightPA() 
    {
        return false;
    }
    
    @Override
    public boolean getShowLeftPA() 
    {
        return false;
    } 
    
    
    @Override
    public boolean getShowRightCross() 
    {
        return false;
    }
    
    @Override
    public boolean getShowLeftCross() 
    {
        return false;
    }
       
    
    @Override
    public boolean getShowVBox() 
    {
        // Reads "Volume boundaries", the attribute these getters use for the volume box shown by
        // onShowVBox.
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Volume boundaries")).getValue();
    }
    
    @Override
    public boolean getShowPerspective() 
    {
        // Reads the "Perspective" attribute.
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Perspective")).getValue();
    }
       
    @Override
    public boolean getShowMeasurements() 
    {
       // Reads the "Measurement" attribute.
       return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Measurement")).getValue();
    }
    
    @Override
    public void setShowPseudo(boolean show)
    {
        ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).set(show);
    }

    @Override
    public boolean getShowPseudo()
    {
        // Reads the same "Pseudo" attribute used by setMode and getMode.
        return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Pseudo")).getValue();
    }

    @Override
    public void setSmoothing(boolean on)
    {
    }

    @Override
    public boolean getSmoothing() 
    {
        return false;
    }

    @Override 
    public void setLightDirection(boolean rotate) 
    {
    }

    @Override
    public boolean getLightDirection()
    {
        return false;
    }
    
    public void setHQMode(boolean show)
    {
        // Nothing happens when the requested quality equals the current one.
        if(show != m_HighQ)
        {
            m_HighQ = show;
            
            // The context flag is written before resetRenderer so the reset and the reload below
            // see the new quality.
            m_CubeRenderer.getContext().m_HQ = m_HighQ;
            
            resetRenderer();
            
            // Reloads the rotated crop image when one exists, otherwise the controller's original.
            if( m_CropRawImage != null )
                setImageToRenderer(m_CropRawImage);
            else
                setImageToRenderer(m_ImageController.getCImage().getRawImage());
        }
    }
    
    
    //////////////////////////////////////////////////////////////////////////////
    //Crop
    
    /**
     * Calculates plane position from the explorer orientation and updates the plane
     * @param slice
     * @param dir
     * @param wdir
     * @param hdir
     */
    private void updatePlane(double slice, Object dir, int wdir, int hdir)
    {    
        //!!! see cube orientation for calculation of uc, uw and uh
        RxVector3 uw = new RxVector3(m_ExpOrientation.getBaseVec(m_ExpOrientation.getWidthDir(dir)));
        // wdir and hdir are +1 or -1 and flip the width and height vectors. Example: uw (1, 0, 0)
        // with wdir -1 becomes (-1, 0, 0), so the corner below moves +w/2 along x instead of -w/2.
        uw = uw.scale(wdir);
        
        RxVector3 uh = new RxVector3(m_ExpOrientation.getBaseVec(m_ExpOrientation.getHeightDir(dir)));
        uh = uh.scale(hdir);
        
        // ud is the base vector of the plane's own direction, along which the slice offset is
        // applied.
        RxVector3 ud = new RxVector3(m_ExpOrientation.getBaseVec(dir));
        
        // Sizes along the width, height and depth directions; half of each moves the center to the
        // corner.
        int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
        int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
        int d = m_ExpOrientation.getSize(dir);
        
        RxVector3 uc = new RxVector3(m_ExpOrientation.getCenter());
        // Same corner construction as updateAxialPlane, but from the explorer orientation, with
        // the signs applied and without negating uh.
        uc = uc.add(uw.scale(-0.5 * w)).add(uh.scale(-0.5 * h)).add(ud.scale(-0.5 * d));        
        uc = uc.add(ud.scale(slice)); //using slice as base offset to newly calculated center
        
        // setPlane normalizes the corner with this axis's size and flips z.
        setPlane(dir, uc, uh, uw);
    } 
    
    /**
     * Sets crop  values used to filter input image
     * @param cox minX
     * @param coy minY
     * @param coz minZ
     * @param cx width/dx
     * @param cy height/dy
     * @param cz thickness/dz
     * @return 
     */
    private boolean setCropValues(int cox, int coy, int coz, int cx, int cy, int cz)
    {
        boolean changed = false;
        // Each value is compared with the stored one and replaced when it differs. Example: stored
        // (0, 0, 0, 100, 100, 100) and new (0, 0, 10, 100, 100, 100) updates only the Z origin and
        // returns true.
        if(m_CropOriginX != cox)
        {
            changed = true;
            m_CropOriginX = cox;
        }
        if(m_CropOriginY != coy)
        {
            changed = true;
            m_CropOriginY = coy;
        }
        if(m_CropOriginZ != coz)
        {
            changed = true;
            m_CropOriginZ = coz;
        }
        if(m_CropX != cx)
        {
            changed = true;
            m_CropX = cx;
        }
        if(m_CropY != cy)
        {
            changed = true;
            m_CropY = cy;
        }
        if(m_CropZ != cz)
        {
            changed = true;
            m_CropZ = cz;
        }
        
        // True if any of the six values changed; callers crop only in that case.
        return changed;     
    }
    
    /**
     * Rotates input image using current renderer orientation
     * New image will be used in new renderer
     */
    public void doCrop()
    {
        // With no renderer, the pending-crop flag is left untouched.
        if(m_CubeRenderer == null)
            return;
        
        // Cleared before the work so generate does not crop again on the next replay.
        m_CropNeeded = false;
        
        // Computes the positive min and max limits that both the context crop and addOverlay use.
        calculateCropLimits();
        
        RxLogWriter.LOG.debug("RendererPanel:doCrop:minX:" + m_CropMinX + 
                                                ":maxX:" + m_CropMaxX + 
                                                ":minY:" + m_CropMinY +  
                                                ":maxY:" + m_CropMaxY +
                                                ":minZ:" + m_CropMinZ +
                                                ":maxZ:" + m_CropMaxZ);        
        
        // The context receives the limits in the order minX, maxX, minY, maxY, minZ, maxZ.
        m_CubeRenderer.getContext().setCrop(m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);
        
        RxVector3 baseX = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
        RxVector3 baseY = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
        RxVector3 baseZ = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));
        
        RxLogWriter.LOG.debug("RendererPanel:doCrop:baseX:" + baseX + 
                            ":baseY:" + baseY + 
                            ":baseZ:" + baseZ);
                
        CImage cimage = null;
        
        // The original image is used only when all three base vectors match the identity exactly;
        // any rotation, however small, takes the rotated path.
        if(baseX.x == 1.0 && baseX.y == 0.0 && baseX.z == 0.0 && 
           baseY.x == 0.0 && baseY.y == 1.0 && baseY.z == 0.0 && 
           baseZ.x == 0.0 && baseZ.y == 0.0 && baseZ.z == 1.0)
        {
            RxLogWriter.LOG.debug("RendererPanel:doCrop:no rotated instance needed");
            
            //Use original image, the state without rotation is current one
            cimage = m_ImageController.getCImage();
            // null tells addOverlay and setHQMode to use the controller's image.
            m_CropRawImage = null;
        }
        else 
        {
            //rotated image
            cimage = m_ImageController.getRotatedCImage(m_ExpOrientation);
            
            // The rotated raw image is kept for addOverlay and setHQMode.
            m_CropRawImage = cimage.getRawImage();
        }
        
        // The chosen raw image is handed to the base class's loader with the flag false.
        setImageToRenderer(cimage.getRawImage(), false);
        
        // All rendered overlays are removed, then each controller overlay is added again without
        // an ID check, since the renderer has just been emptied.
        if( m_CubeRenderer != null )
            m_CubeRenderer.removeOverlays();
        
        if( m_ShowOverlays && m_ImageController != null) 
        {
            boolean repaint;
            
            LinkedList<Overlay> overlays = m_ImageController.getOverlays();
            // Each overlay is added with repaint false, handing over m_CImageBinned as its
            // pre-binned image.
            for( int i = 0; i < overlays.size(); i++ )
            {
                repaint = false;	
                addOverlay(overlays.get(i), m_CImageBinned, repaint);
            }
            
            // Cleared at the end of the pass so later passes choose their own source image.
            m_CImageBinned = null;
        }
    }
    
    /**
     * Calculates crop limit, they are always positive
     * 
     * Note: m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ and 
     * m_CropMaxZ  are used by overlays
     */
    private void calculateCropLimits()
    {
        //AbstractRenderer values
        m_CropMinX = m_CropOriginX;
        // A negative size means the origin is the far edge. Example: origin 100 and size -40 give
        // min 60 and max 100. m_CropX is stored as 40, so a later setCropValues with -40 again
        // reports a change.
        if(m_CropX < 0)
        {
            m_CropMinX += m_CropX;
            m_CropX = -m_CropX;
        }
        // The max is min plus the now positive size.
        m_CropMaxX = m_CropMinX + m_CropX;
        
        
        m_CropMinY = m_CropOriginY;
        if(m_CropY < 0)
        {
            m_CropMinY += m_CropY;
            m_CropY = -m_CropY;
        }
        // Y uses the same rule as X.
        m_CropMaxY = m_CropMinY + m_CropY;
        
        
        m_CropMinZ = m_CropOriginZ;
        if(m_CropZ < 0)
        {
            m_CropMinZ += m_CropZ;
            m_CropZ = -m_CropZ;
        }
        // Z uses the same rule, giving all six limits.
        m_CropMaxZ = m_CropMinZ + m_CropZ;
    }
     

    @Override
    public boolean isBusy() 
    {
        // Busy only while the inherited m_InSetImageToRenderer flag is set.
        return m_InSetImageToRenderer;
    }

    @Override
    public void setImageParametersToRenderer()
    {
        // Passes the stored sizes, renderer factor and texture quality, with the controller's
        // pixel size in mm.
        m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_ImageController.getPixelSizeMM());
    }

    @Override
    public String getModuleKey()
    {
        // Fixed key of this module.
        return "R";
    }
    
    @Override
    public int getRenderingType()
    {
        // The print-geometry getters below report zero values because this panel has no slice
        // position.
        return 0;
    }

    @Override
    public double getDistance()
    {
        return 0;
    }

    @Override
    public double getThickness()
    {
        return 0;
    }

    @Override
    public double getFullRangeInMM() 
    {
        return 0;
    }

    @Override
    public void setFullRangePrintPosition(int position) 
    {
    }

    @Override
    public double getPositionInMM() 
    {
        return 0;
    }

    @Override
    public double getFocusInMM() 
    {
        return 0;
    }

    @Override
    public double getScale() {
        
        return 1;
    }

    @Override
    public boolean getImplantCentricMode() 
    {
        return false;
    }

    @Override
    public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height, boolean paintLeft, boolean paintRight) {
        
    }

    
    
    @Override
    public void setRendBrightness(int val)
    {
        // Brightness, contrast and gamma are kept on the module's ray tracing panel, not in this
        // renderer, so both panels read the same values.
        m_3DModule.getRayTracingPanel().m_RendBrightness = val;
    }
    
    @Override
    public int getRendBrightness()
    {
        // Reads the brightness field that setRendBrightness writes.
        return m_3DModule.getRayTracingPanel().m_RendBrightness;
    }
    
    @Override
    public void setRendContrast(int val)
    {
        // Stored on the ray tracing panel, like brightness.
        m_3DModule.getRayTracingPanel().m_RendContrast = val;
    }
    
    @Override
    public int getRendContrast()
    {
         // Reads the contrast field that setRendContrast writes.
         return m_3DModule.getRayTracingPanel().m_RendContrast;
    }
    
    @Override
    public void setRendGamma(double val)
    {
        // Stored on the ray tracing panel, like brightness and contrast.
        m_3DModule.getRayTracingPanel().m_RendGamma = val;
    }
    
    @Override
    public double getRendGamma()
    {
        // Reads the gamma field that setRendGamma writes.
        return m_3DModule.getRayTracingPanel().m_RendGamma;
    }

    @Override
    public void updateContrastAndBrightness(int contrast, int brightness) 
    {
    }
    
    @Override
    public void updateSoftness(int softness) 
    {
    }

    @Override
    public boolean updateOverlaySwitches(Overlay overlay, boolean value, boolean repaint) 
    {
        // Reports false for every overlay.
        return false;
    }

    @Override
    public void addImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize_mm, int id) 
    {
    }

    @Override
    public void setIsCompare(boolean value) 
    {
    }

    @Override
    public void onShowSoftTissue(boolean show, int value) 
    {    
    }

    @Override
    public void setThreshold2(int t) 
    {    
    }

    @Override
    public int getThreshold2() 
    {
        // Always 0; setThreshold2 stores nothing.
        return 0;
    }

    @Override
    public void setShowMeasInRenderer(boolean value) 
    {
    }
}
