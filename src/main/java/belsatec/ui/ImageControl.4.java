package belsatec.ui;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

/**
 * Panel showing one image of a MultiImageFrame. Only one left-button tool listener is active at a
 * time (m_CurrentListener), and every mode switch first goes through setDefaultMode, which tears
 * down the previous tool, its dialog and all wheel listeners.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener
, ModelChangeListener
{
    
	protected ImageView m_ImageView;            // the image display object for this control
	protected ImagePanel m_ImagePanel;          // the image area panel for this control
	private JPanel m_AnnotationPanel;          // panel to display the image annotations
	private CAnnotation m_AnnotationSelection; // annotation under cursor (if single-annotation selection)
	protected JToggleButton  m_ButtonOptimizeContrast; // reference from toolbar ..
	
	private AdjustmentDlg      m_AdjustmentDlg; // image contrast adjustment/histogram
	public  OverviewDlg        m_OverviewDlg;   // image zoom and magnification
    public  ImageOpHistoryDlg  m_ImageOpHistoryDlg;
    public  MultiImageFrame    m_Parent;        // the frame containing this control
	protected  java.awt.Frame  m_ParentFrame;

    // listener for the left (and possibly right) mouse button: 
	private ImgListener m_CurrentListener;                           // which is the current left button listener
	private PanListener m_PanListener;                               // the left button pan listener
	private FlashlightListener m_FlashListener;                      // the left button flashlight listener
	/**
	 * Starts at 10, but the wheel handler raises anything below 80 to 80. setFlashlightMode and
	 * setFlashlightSetupMode set it to a third of the image area with no lower bound.
	 */
	private int m_SubImgSize = 10; // left listener subimage size for doShowAll (allows for later magnification)

	private AnnotationListener m_AnnotationListener;                 // the left button annotation listener
	private ProfileListener m_ProfileListener;                       // the left button profile listener
	private ZoomMouseWheelListener m_ZoomMouseWheelListener;         // the mouse wheel listener for zoom
	private FlashMouseWheelListener m_FlashMouseWheelListener;       // the mouse wheel listener for flashlight
    private StackMouseWheelListener m_StackMouseWheelListener;       // the mouse wheel listener for stack scrolling
    private FlashlightSettings m_FlashSettings;                      // Flashlight settings
        
	/**
	 * Zoomed copy of the whole view image, rebuilt by calculateFlashBuffer whenever the flashlight
	 * is switched on.
	 */
	private BufferedImage m_FlashBufferBig;                        // full-size buffer for flashlight

	/**
	 * Static, so it is loaded once on first use and shared by every ImageControl.
	 */
	private static Cursor m_MagnifierCursor;                       // flashlight cursor
    private boolean m_ZoomFactorChanged; // any means of zooming was used (zoombuttons, mousewheel,..)
    
    protected boolean m_AllowIPoperations = true; // for starting an operation like measuring angle, 
                                                  // we may or may not want to first finish the 
                                                  // currently active operation; to deactivate the 
                                                  // listener in callbacks, we put the check in 
                                                  // the listener methods whether m_AllowIPoperations
                                                  // is set, and this state is set via the current 
                                                  // operation's m_CurrentListener 
                                                  // (PanListener, FlashListener,...)
	
	
	public boolean SMILEDESIGN;
	
	/**
	 * changes the flashlight size with the mouse wheel
	 */
	private final class FlashMouseWheelListener implements MouseWheelListener
	{
		/**
		 * Each wheel step changes the size by 5 px per scroll unit. For example, scroll amount 3
		 * with rotation -1 takes 200 down to 185. The result is capped at min(width, height) of
		 * the control and then raised to at least 80.
		 */
		public void mouseWheelMoved(MouseWheelEvent mwe)
		{
			int w = getWidth();
			int h = getHeight();
			int m = Math.min(w,h); // min measure
			m = Math.max(0,m);
			
			m_SubImgSize = m_SubImgSize + mwe.getScrollAmount() * mwe.getWheelRotation() * 5;
			int nMaxSize = (int)(m*1.0);
			if(m_SubImgSize >= nMaxSize)
				m_SubImgSize = nMaxSize;
			// This check comes after the upper cap, so on a control smaller than 80 px the size
			// still ends at 80.
			if(m_SubImgSize < 80)
				m_SubImgSize = 80;
			
			repaintFrame(false);
			updateOverview();
		} 
	}

	private CloneBrushListener m_CloneBrushListener; // the left button clone brush listener

	boolean m_IsFullScreenMode = false;
	

	/**
	 * Switching modes goes through setDrawMode, which is not shown here, so what the draw mode
	 * does is not described.
	 */
	public void setMeasureAngleMode(boolean bSet)
	{
		setDrawMode(21, bSet);
	}


	public void setMeasureLengthMode(boolean bSet)
	{
	  if(m_ImageView == null || m_ImageView.getViewImage() == null)
	    return;
		CDecodedImage cdimage = getViewImage();
		if(cdimage == null)  // should not occur, we must have image and be in image mode
		{
					
			setDefaultMode();
			setPanMode(!bSet); // if length mode switched off => pan
			return;
		}
		// getCalibScale may already show its own "not calibrated" warning. A zero scale gets no
		// warning there but still fails the check below.
		double scale = getCalibScale(cdimage, true);
		if(scale > 0.0)
			setDrawMode(20, bSet);
		else
		{	// image not calibrated => cannot use measure mode!
			if(bSet)
				javax.swing.JOptionPane.showMessageDialog(getDialogParent(),
						ResImg.E_IMAGE_NOT_CALIBRATED);
			setDefaultMode();
			setPanMode(!bSet); // if length mode switched off => pan
		}
	}
	
	public void setMeasureProfileMode(boolean bSet)
	{
	  if(m_ImageView == null || m_ImageView.getViewImage() == null)
	    return;
	  // Done before the off check so that the previous tool and its dialog are always closed, even
	  // when just switching off.
	  setDefaultMode();
		if(bSet==false)
		{	// switching off
			setPanMode(!bSet); // if profile mode switched off => pan
			return;
		}

	  BufferedImage image = m_ImageView.getDisplayImage();
	  if(image == null || m_ImageView.getViewImage() == null || 
	     m_ImageView.getViewImage().getImage() == null)
	    return;
	  int depth = m_ImageView.getViewImage().getBitsPerPixel();
	  // Only 8- and 16-bit single-channel images are accepted. Any other bit depth gets a warning
	  // and no profile tool.
	  if(depth != 8 && depth != 16) // profile only for gray values
	  {
      javax.swing.JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY, ResImg.TIP_MEASURE_PROFILE, javax.swing.JOptionPane.WARNING_MESSAGE);
      return;
	  }
	  
	  m_ImageView.deselectAnnotations();
		if(m_ProfileListener == null)
			m_ProfileListener = new ProfileListener();
		m_ProfileListener.setAnnotationType(52);
		setMode(m_ProfileListener, ResImg.getCursor("c_adjust.gif"), bSet, true);
	}
	
	
	public void setShowHistogramMode(boolean bSet)
	{
		if(m_ImageView == null)
			return;
		// Closes any open adjustment dialog before a new HistogramDlg replaces the m_AdjustmentDlg
		// reference.
		setDefaultMode();
		if(bSet==false)
		{	// switching off
			setPanMode(!bSet); // if histogram mode switched off => pan
			return;
		}

		BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image==null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null)
			return;
	  int depth = m_ImageView.getViewImage().getBitsPerPixel();
	  if(depth != 8 && depth != 16) // histogram only for gray values
	  {
      javax.swing.JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY, ResImg.TIP_MEASURE_HISTOGRAM, javax.swing.JOptionPane.WARNING_MESSAGE);
      return;
	  }

		Component source = null; // If we have a toolbar button .. 
		boolean showPseudos = false;

		
		m_AdjustmentDlg = new HistogramDlg(m_ParentFrame, source, this, 
				m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(), showPseudos);

		setAdjustMode(1, false); 
	}
	
	
	public void setShowOverviewMode(boolean bSet, javax.swing.AbstractButton source)
	{
		if(m_ImageView == null)
			return;
		// With no toolbar source the current tool mode is kept and only the overview dialog is
		// toggled.
		if(source != null)
		{
		  setDefaultMode();
		  setPanMode(!bSet);
		}
		// Any existing overview is closed first, so switching on always creates a fresh dialog.
		if(m_OverviewDlg!= null)
		{
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
		if(!bSet) // switching off
		{
			return;
		}
		BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image==null)
			return;
		
		m_AdjustmentDlg = new OverviewDlg(m_ParentFrame, m_Parent,
        source,this, m_ImageView);

		// m_OverviewDlg and m_AdjustmentDlg refer to the same dialog here. setDefaultMode and
		// resetAfterZoom leave an OverviewDlg open and only refresh it.
		m_OverviewDlg = (OverviewDlg)m_AdjustmentDlg; // for not having to cast at each reference ..
		setAdjustMode(3, true); // show as modeless dialog
	}
	
	
	public void setFlashlightMode(boolean bSet)
	{
	  if(m_ImageView == null || m_ImageView.getViewImage( ) == null)
	    return;
	  
		// This clears m_FlashMouseWheelListener via removeAllMouseWheelListeners, so a new wheel
		// listener is always created below.
		setDefaultMode();
    if(bSet && m_ImageView != null)
    {
      if(m_FlashListener == null)
        m_FlashListener = new FlashlightListener();
      if(m_MagnifierCursor == null)
        m_MagnifierCursor  = ResImg.getCursor("c_blank.gif");
  		
  		// estimate the flash size in a way reproducable with the toolbars
      Point offset = m_ImageView.getOffset();
      // Offsets are subtracted twice, once for each side. For example, a 900x600 panel with offset
      // (50, 0) gives w=800 and h=600, so the size is 600/3 = 200.
      int w = getWidth()-2*offset.x; // width of image
      int h = getHeight()-2*offset.y;
      int m = Math.min(w,h); // min measure
      m = Math.max(0,m);
      // presize the flashlight to 1/3
      m_SubImgSize = m/3;

      setMode(m_FlashListener, m_MagnifierCursor, bSet, true);
  		
      if(m_FlashMouseWheelListener == null)
      {
        m_FlashMouseWheelListener = new FlashMouseWheelListener();
        addMouseWheelListener(m_FlashMouseWheelListener);
      }
      
      // The buffer must exist before the flashlight paints. It is filled from the current zoom
      // factor, so it is recalculated each time the mode is entered.
      calculateFlashBuffer();
      // disable image movement during flashlight
      if(bSet)
        setImageControlSlotDraggingAllowed(false);
      else
        setImageControlSlotDraggingAllowed(true);
      
    }
    else
	  {
      setPanMode(!bSet);
	  }
	}

	
	
	   
   public void setFlashlightSetupMode(boolean bSet)
   {
     if(m_ImageView == null || m_ImageView.getViewImage( ) == null)
       return;
     
     setDefaultMode();
     if(bSet && m_ImageView != null)
     {
       if(m_FlashListener == null)
         m_FlashListener = new FlashlightListener();
       if(m_MagnifierCursor == null)
         m_MagnifierCursor  = ResImg.getCursor("c_blank.gif");
         
       // estimate the flash size in a way reproducable with the toolbars
       Point offset = m_ImageView.getOffset();
       int w = getWidth()-2*offset.x; // width of image
       int h = getHeight()-2*offset.y;
       int m = Math.min(w,h); // min measure
       m = Math.max(0,m);
       // presize the flashlight to 1/3
       m_SubImgSize = m/3;
   
       setMode(m_FlashListener, m_MagnifierCursor, bSet, true);
     
       if(m_FlashMouseWheelListener == null)
       {
         m_FlashMouseWheelListener = new FlashMouseWheelListener();
         addMouseWheelListener(m_FlashMouseWheelListener);
       }
       
       BufferedImage image = m_ImageView.getDisplayImage();
                    
       calculateFlashBuffer();
       // The setup dialog becomes the current adjustment dialog, so the next setDefaultMode
       // commits or cancels it.
       m_AdjustmentDlg = new FlashlightSetupDlg(this.m_ParentFrame, null,this,image, m_FlashSettings);
       moveAdjustmentDialog(1, m_AdjustmentDlg);
       m_AdjustmentDlg.setVisible(true);
       // The adjustment panel stays disabled while the setup dialog is open. The close listener
       // below decides whether to enable it again.
       if(m_Parent != null)
        m_Parent.disableAdjustmentPanel();
       
       m_AdjustmentDlg.addWindowListener(new WindowAdapter()
       { 
         @Override
         public void windowClosed(WindowEvent e)
         { // re-enable the adjustment panel once the setup dialog is closed
           enableAdjustmentPanelUnlessDisablingNeeded();
         }
       });      
     }
     else
     {
       setPanMode(!bSet);
     }
   }
	
   
   /**
    * Keeps the panel disabled while any adjustment dialog is still referenced or contrast
    * optimization is selected.
    */
   private void enableAdjustmentPanelUnlessDisablingNeeded()
   {
     if(m_Parent == null)
       return;
     if(m_AdjustmentDlg != null)
       return;
     if(m_ButtonOptimizeContrast != null && m_ButtonOptimizeContrast.isSelected())
       return;
     m_Parent.enableAdjustmentPanel();     
   }
   

   
	private boolean calculateFlashBuffer()
	{
      if(m_ImageView == null || m_ImageView.getViewImage( ) == null)
         return false;
      BufferedImage bi = m_ImageView.getViewImage().getImage();
      double zoomFactor = m_ImageView.getZoomFactor();
      AffineTransform scale = new AffineTransform();
      scale.setToScale(zoomFactor, zoomFactor);

      int type = AffineTransformOp.TYPE_BILINEAR; // with zoom>100 we need this!
      // Exact 1.0 needs no interpolation. Very small zooms trade quality for speed.
      if (zoomFactor <= 0.2 || zoomFactor == 1.0) // unzoomed nor zoomed with <=20% enhance performance
         type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;

      AffineTransformOp atop = new AffineTransformOp(scale, type);

      // Rounded to the nearest pixel. For example, width 1000 at zoom 0.333 gives 333.
      int width = (int) (bi.getWidth() * zoomFactor + 0.5);
      int height = (int) (bi.getHeight() * zoomFactor + 0.5);

      // The previous buffer is reused as the filter destination unless its type or width no longer
      // matches.
      if ( m_FlashBufferBig == null ||
         m_FlashBufferBig.getType() != bi.getType() ||
         m_FlashBufferBig.getWidth()!= width )
      { // let's reuse the image
         // Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so a compatible
         // image is created from the source instead.
         if(bi.getType() > 0)
           m_FlashBufferBig = new BufferedImage(width, height, bi.getType());
         else
           m_FlashBufferBig = ImageTools.createCompatibleImage(bi,width, height);
      }
      m_FlashBufferBig = atop.filter(bi, m_FlashBufferBig);
      
	  return true;
	}
	
	/**
	 * Only the overview dialog is closed here. Other dialogs are handled by setDefaultMode.
	 */
	public void close()
	{
		if(m_OverviewDlg != null)
		{
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
	}
	
	/**	switches off all modes and restores the default zoom and pan listeners */
	public void setDefaultMode()
	{
	  RxLogWriter.LOG.debug("ImageControl::setDefaultMode() begin");
		// A global adjustment is committed with OK. A per-image adjustment is cancelled so it does
		// not carry over.
		if(m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg))
		{
			if(m_AdjustmentDlg.isGlobalAdjustment())
				m_AdjustmentDlg.onOK();
			else
				m_AdjustmentDlg.onCancel(); // cancel if all should not have the same adjustment
		}
		if(m_OverviewDlg != null && m_OverviewDlg.isVisible())
		{
			m_OverviewDlg.refreshImage();
			m_OverviewDlg.repaint();
		}
		// The clone brush must be switched off before its listener is detached below.
		if(m_CloneBrushListener != null && m_CloneBrushListener.isRegistered())
			onCloneBrushMode(false, null); // must be done also if the class did not originate the listener
		removeCurrentListener();	
		removeAllMouseWheelListeners();
    m_AllowIPoperations = true; // see the member description ..
		// removeCurrentListener only unregisters the listener, so the reference is cleared here.
		m_CurrentListener = null;
		m_ImagePanel.setCursor(null);
		
		if(m_ImageView!= null && m_ImageView.getViewImage() != null && m_ImageView.getViewImage().isOptimizeContrast())
		  setOptContrastMode( true, false);  // don't user already applied optimization (since now view image uses this already)

		if(m_ImageView != null)
		{
			// preserve implant cursor annotations
			m_ImageView.deselectAnnotationsWithException(9);
			m_ImageView.resetAnnotation();
			if(m_AnnotationPanel != null)
				m_AnnotationPanel.setVisible(false);
			m_AnnotationSelection = null;
      m_ImageView.removeImplantCursorShape();
			repaint();
		}
		if(m_ImageView != null && m_ImageView.getViewImage() != null)
		{
        if(m_ZoomMouseWheelListener == null)
        {
          m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
          addMouseWheelListener(m_ZoomMouseWheelListener);
        }
        // by default, add a right button drag and drop listener, use left btn for other ops
				if(SMILEDESIGN)
				{
				  RxLogWriter.LOG.debug("default Mode, SD, enable pan on right button");
				  ensurePanListener(MouseEvent.BUTTON1);
				}
				else
				  ensurePanListener(MouseEvent.BUTTON3);
				// Control movement is only enabled when no left-button tool is current after the
				// pan listener is set up, and never in full-screen mode.
				if(m_CurrentListener == null) // if we did not have an own listener for muse button 1
				{
				  if(!m_IsFullScreenMode)
				  {
				    RxLogWriter.LOG.debug("enableImageControlMovement");
				    enableImageControlMovement();
				  }
				}
				else
				{
				  RxLogWriter.LOG.debug("disableImageControlMovement");
				  disableImageControlMovement();
				}
			setCursor(java.awt.Cursor.getDefaultCursor());
			setImageControlSlotDraggingAllowed(true); // can be set to false by active tools
		}
		
    RxLogWriter.LOG.debug("ImageControl::setDefaultMode() end");
	}
	
	boolean m_ImageControlMovementEnabled = false; // image controls can be moved by grabbing them (only if grid is set accordingly)
	private MouseAdapter m_ControlMoverListener;
	private DocumentListener m_AnnotationWidthDocumentListener;
	
	/**
	 * Removing listeners that were never added does nothing in AWT, so this can be called before
	 * enableImageControlMovement.
	 */
	public void disableImageControlMovement()
	{
		m_ImagePanel.removeMouseListener(m_ControlMoverListener);
		m_ImagePanel.removeMouseMotionListener(m_ControlMoverListener);
		setImageControlSlotDraggingAllowed(false);
		m_ImageControlMovementEnabled = false;
	}
	
	public boolean isImageControlMovementEnabled()
	{
		return m_ImageControlMovementEnabled;
	}
	
	/**
	 * Requires m_Parent to be non-null. It is only reached from the mover listener, which
	 * enableImageControlMovement creates only when m_Parent is set.
	 */
	private MouseEvent convertMouseToParent(MouseEvent e)
	{
		MouseEvent convertMouseEvent = SwingUtilities.convertMouseEvent(e.getComponent(), e, m_Parent.m_ImagePanel);
		return convertMouseEvent;
	}
	
	/** re-routes the mouse events to the parent frame's panel so the control can be dragged */
	public void enableImageControlMovement()  // if the complete image control is draggable
	{
		if(m_Parent == null || m_Parent.m_ImagePanel == null)
			return;
		// A single adapter instance is reused, so the identity checks below can find it.
		if(m_ControlMoverListener == null)
		{
			m_ControlMoverListener = new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					// re-route the mouse events to the parent panel, so that we can also drag picture
					// parts tht start below image controls larger than the grid size
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
				public void mousePressed(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
				public void mouseReleased(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}				
				public void mouseMoved(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
				public void mouseDragged(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
			};			
		}
		// Mouse and motion listener lists are separate, so each is checked on its own. Registering
		// twice would dispatch every event twice to the parent panel.
		boolean bAlreadAdded = false;
		// re-route the mouse events to the parent panel, pot separately check for listener existence
		for (MouseListener ml: m_ImagePanel.getMouseListeners())
		{
			if(ml == m_ControlMoverListener)
			{
				bAlreadAdded = true;
				break;
			}
		}
		if(!bAlreadAdded)
			m_ImagePanel.addMouseListener(m_ControlMoverListener);
		bAlreadAdded = false;
		for (MouseMotionListener mml: m_ImagePanel.getMouseMotionListeners())
		{
			if(mml == m_ControlMoverListener)
			{
				bAlreadAdded = true;
				break;
			}
		}
		if(!bAlreadAdded)
			m_ImagePanel.addMouseMotionListener(m_ControlMoverListener);
		m_ImageControlMovementEnabled = true;

	}
	
	
	
	/** also deselect the button in top panel*/
	private void removeCurrentListener()
	{
		// Only the pan and annotation listeners have toolbar buttons to deselect here.
		boolean bRemoved = false;
		if(m_CurrentListener != null)
		{
			bRemoved = true;
			m_ImagePanel.removeMouseListener(m_CurrentListener);
			m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
			if(m_CurrentListener == m_PanListener)
			{
				javax.swing.AbstractButton panmode = m_Parent!=null ? m_Parent.getPanModeButton() : null;
			    if(panmode != null)
			    	panmode.setSelected(false);
			}
			else if(m_CurrentListener == m_AnnotationListener)
			{
			    javax.swing.AbstractButton annomode = m_Parent!=null ? m_Parent.getAnnoModeButton() : null;
			    if(annomode != null)
			    	annomode.setSelected(false);
			}
		}
	}

	/**
	 * References are cleared so that the next mode creates and registers fresh listeners rather
	 * than relying on stale ones.
	 */
	private void removeAllMouseWheelListeners()
	{
	  RxLogWriter.LOG.debug("removeAllMouseWheelListeners");
		if(m_StackMouseWheelListener != null)
		{
			removeMouseWheelListener(m_StackMouseWheelListener);
			m_StackMouseWheelListener = null;
		}
		if(m_FlashMouseWheelListener != null)
		{
			removeMouseWheelListener(m_FlashMouseWheelListener);
			m_FlashMouseWheelListener = null;
		}
		if(m_ZoomMouseWheelListener != null)
		{
			removeMouseWheelListener(m_ZoomMouseWheelListener);
			m_ZoomMouseWheelListener = null;
		}
	}

	
  private void closeOpHistoryDlg()
  {
    // A hidden dialog is neither closed nor dropped.
    if(m_ImageOpHistoryDlg != null && m_ImageOpHistoryDlg.isVisible())
    { 
      m_ImageOpHistoryDlg.close();
      m_ImageOpHistoryDlg = null;
    }
  }

    public ImageControl prevStudyImage()
    {
      if(m_Parent != null)
        return m_Parent.maximizePrevNextCtrl(this, true);
      else
        return null;
    }
    
    public ImageControl nextStudyImage()
    {
      if(m_Parent != null)
         return m_Parent.maximizePrevNextCtrl(this, false);
      else
        return null;
    }

    
    public ImageControl prevImageControl()
    {
      if(m_Parent != null)
        return m_Parent.getPrevNextImageControl(this, true);
      else
        return null;
    }
    
    public ImageControl nextImageControl()
    {
      if(m_Parent != null)
         return m_Parent.getPrevNextImageControl(this, false);
      else
        return null;
    }
    

	private void resetAfterZoom()
	{
  	// Same commit-or-cancel rule as setDefaultMode, because an adjustment made at the old zoom is
  	// ended before repainting.
  	if(m_AdjustmentDlg != null  && !(m_AdjustmentDlg instanceof OverviewDlg))
    { 
      if(m_AdjustmentDlg.isGlobalAdjustment())
        m_AdjustmentDlg.onOK();
      else
        m_AdjustmentDlg.onCancel(); // cancel if all should not have the same adjustment
    }
		repaintFrame();
		updateOverview();
        m_ZoomFactorChanged = true;
	}

	public void zoomToFit()
	{
		if(m_ImageView != null)
		{
			m_ImageView.setZoomToFit(false);
			m_ImageView.zoomToFit();
			resetAfterZoom();
		}
	}
	
	public void zoomActual()
	{
	    RxLogWriter.LOG.debug("zoomActual");
		if(m_ImageView != null)
		{
			m_ImageView.zoom(-1, -1,  3);
			resetAfterZoom();
		}
	}

	public void zoomOnce(int zoomType)
	{
		if(m_ImageView != null)
		{
		    // Zooms around the panel centre. For example, bounds (0, 0, 800, 600) zoom around
		    // (400, 300).
		    Rectangle rc = m_ImagePanel.getBounds();
		    m_ImageView.zoom(rc.x + rc.width/2, rc.y + rc.height/2, zoomType);
		    resetAfterZoom();
		}
	}
	
	public void zoomInOnce()
	{
		zoomOnce(1);
	}
	
	public void zoomOutOnce()
	{
		zoomOnce(2);
	}
	
	private CDecodedImage getViewImage()
	{
        CDecodedImage cdimage = null;
		if(m_ImageView != null)
		{
		  cdimage = m_ImageView.getViewImage();
		}
		return cdimage;
	 }
	
	/** returns the calibration scale of the image
	 * @param warnIfNotCalib if yes, a warning is shown when the image is not calibrated*/
	private double getCalibScale(CDecodedImage cdimage, boolean warnIfNotCalib)
	{
	    CImage cimage = cdimage.getCImage();
	    double scale = cimage.getDoubleAttrib(20);
	    if(scale < 0)
	    {
	    	scale = cimage.getCalibScale();
	    	if(scale < 0 && warnIfNotCalib)
	    	{	  // warning, image not calibrated                        
	          javax.swing.JOptionPane.showMessageDialog(getDialogParent(),
	              "Warning: the image has not been calibrated for length measurements.\n" +
	              "Measurements may be inaccurate.");
	    	}
	    }
	    return(scale);
	 }
	

	public void setExternalMouseListener(java.awt.event.MouseAdapter listener)
	{
	  
	}

    
	public LinkedList<javax.swing.AbstractButton> m_IpToolbarButtons;
	
}
