package belsatec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;

/**
 * Panel hosting one image view and its stack of views; it switches mouse modes, opens adjustment
 * dialogs and applies accepted image operations to the stack.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener,
                                            ActionStateChangeListener, ModelChangeListener {
	
	protected ImageView m_ImageView;
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
	protected ImagePanel m_ImagePanel;
	protected TitlePanel m_TitlePanel;
	protected JButton m_UnsharpButton;
	private AdjustmentDlg m_AdjustmentDlg;
	public ImageOpHistoryDlg m_ImageOpHistoryDlg;
	public MultiImageFrame m_Parent;
	protected Frame m_ParentFrame;
	private ImgListener m_CurrentListener;
	private PanListener m_PanListener;
	private AnnotationListener m_AnnotationListener;  
	private AdjustmentListener m_AdjustmentListener;
	private CephFilterListener m_CephFilterListener;
	private UndoController m_UndoController;

	private int m_nSharpenFilterRadius = 3; 
	private double m_SharpenFilterAmount = 1.3;
	private static Cursor m_AdjustmentCursor;
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
	protected boolean m_RefreshMainFrame = false;
	private JScrollBar  m_StackScrollBar;
	
	public boolean SMILEDESIGN;

	/**
	 * Installs one mouse mode. With set false the listener and cursor become null; AWT ignores a
	 * null listener, so no mouse handler is added and the default cursor returns.
	 */
	private void setMode(ImgListener listener, Cursor cursor, 
							boolean set, boolean setDefaultMode) {
		
		RxLogWriter.LOG.debug("setMode():  setDefaultMode: "
			+ setDefaultMode + " SD: " + SMILEDESIGN 
			+ " listener: " + listener + " set:" + set);

		// Without a view image nothing changes, not even the current listener.
		if(m_ImageView==null || m_ImageView.getViewImage()==null) {
			return;
		}
		
		if(!set) {
			listener = null;
			cursor = null;
		}
		
		if(setDefaultMode) {
			setDefaultMode();
		}
		
		// Only in SMILEDESIGN is the previous listener removed before the new one is added.
		if (SMILEDESIGN) {
			if (m_CurrentListener != null) {
				m_ImagePanel.removeMouseListener(m_CurrentListener);
				m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
			}
		}
		m_CurrentListener = listener; 
		boolean islistener = false;
		// Identity scans keep the same listener from being registered twice, which would deliver
		// each mouse event twice.
		for(MouseListener ml : m_ImagePanel.getMouseListeners() ) {
			if(ml == listener) {
				islistener = true;
			}
		}
		if(!islistener) {
			m_ImagePanel.addMouseListener(m_CurrentListener);
		}
		islistener = false;
		for(MouseMotionListener ml : m_ImagePanel.getMouseMotionListeners() ) {
			if(ml == listener) {
				islistener = true;
			}
		}
		if(!islistener) {
			m_ImagePanel.addMouseMotionListener(m_CurrentListener);
		}

		m_ImagePanel.setCursor(cursor);
		if(SMILEDESIGN) {
			if(set) {
				if(listener != m_PanListener) {
					RxLogWriter.LOG.debug("Mode On but not PanListener, SD, enable pan on right button");
					ensurePanListener(1);
				} else {
					RxLogWriter.LOG.debug("Mode On and PanListener, SD, enable pan on any button");
					ensurePanListener(2);
				}
			} else {
				RxLogWriter.LOG.debug("Mode Off, SD, enable pan on right button");
				ensurePanListener(1);
			}
		}
		// Moving the control stays possible when the mode is off or in annotation mode; any other
		// active mode blocks it.
		if(!set ||  m_CurrentListener == m_AnnotationListener) {
		    enableImageControlMovement();
		} else {
			disableImageControlMovement();
		}
	}
	
	// mode: 0 = default, 1 = pan on right button, 3 = adjustment, anything else = pan on any button
	public void ensurePanListener(int mode) {
		RxLogWriter.LOG.debug("ensurePanListener mode:" + mode);
		if(m_PanListener == null) {
			m_PanListener = new PanListener();
		}
		boolean islistenerMouse = false;
		boolean islistenerMotion = false;
		for(MouseListener ml :m_ImagePanel.getMouseListeners()) {
			if(ml == m_PanListener) {
				islistenerMouse = true;
			}
		}
		if(!islistenerMouse) {
			m_ImagePanel.addMouseListener(m_PanListener);
		}
		for(MouseMotionListener ml :m_ImagePanel.getMouseMotionListeners()) {
			if(ml == m_PanListener) {
				islistenerMotion = true;
			}
		}
		if(!islistenerMotion) {
			m_ImagePanel.addMouseMotionListener(m_PanListener);
		}
		if(mode==0) {
			m_PanListener.setDefaultMode();
		} else if(mode==1) {
			m_PanListener.setDragOnMousekey(false,false,true);
		} else if(mode==3) {
			m_PanListener.setAdjustmentMode();
		} else {
			RxLogWriter.LOG.debug("ensurePanListener - enable on all buttons");
			m_PanListener.setDragOnMousekey(true,true,true);
		}
	}

	public void setAdjustMode(int corner, boolean addAdjustListener) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
		boolean bDisableMouseWheel = false;
		if(SMILEDESIGN) {
			if (m_AdjustmentListener == null) {
				m_AdjustmentListener = new AdjustmentListener();
			} 
			bDisableMouseWheel = true;
		}

		if (m_AdjustmentCursor == null) {
			m_AdjustmentCursor = ResImg.getCursor("c_adjust.gif");
		}

		boolean set = true;
		boolean setDefaultMode = false;
		// Without an adjust listener setMode installs only the cursor, and a listener created just
		// above for SMILEDESIGN is discarded.
		if (!addAdjustListener) {
			m_AdjustmentListener = null;
		}
		setMode(m_AdjustmentListener, m_AdjustmentCursor, set, setDefaultMode);
		if (m_Parent != null) {
			m_Parent.disableAdjustmentPanel();
		}
		// Wheel listeners are removed after setMode, so the new mode starts without them.
		if(bDisableMouseWheel) {
			removeAllMouseWheelListeners();
		}

		// Closing the dialog re-enables the adjustment panel that was disabled above.
		m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				enableAdjustmentPanelUnlessDisablingNeeded();
			}
		});
		
	}
	
	public void setCephAdjustMode(int corner) {
		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
		if (m_Parent != null) {
			m_Parent.disableAdjustmentPanel();
		}

		m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				enableAdjustmentPanelUnlessDisablingNeeded();
			}
		});	

	}
	
	public void setAdjustLevelsMode(boolean bSet) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		
		setDefaultMode();
		if (bSet == false) {
			if(SMILEDESIGN) {
				setPanMode(!bSet);
			}
			return;
		}

		BufferedImage image;
		image = m_ImageView.getDisplayImage();
		if(image == null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
			return;
		}
		int depth = ImageTools.getBitDepth(image);
	
		// Levels work only on 8, 16 or 24 bit images; other depths get a warning and no dialog.
		if (depth != 8 && depth != 16 && depth != 24) {
				String errMess = ResImg.E_UNSUPPORTED_BIT_DEPTH +": " + String.valueOf(depth);
				JOptionPane.showMessageDialog(getDialogParent(), errMess, ResImg.L_ADJUST_LEVELS, JOptionPane.WARNING_MESSAGE);
				return;
		} else {
			boolean bPseudoOn = m_ImageView.getViewImage().isPseudoColored();
			m_AdjustmentDlg = new LevelsDlg(m_ParentFrame, null, this, m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(),bPseudoOn);
			setAdjustMode(1, false);
		}
	}
		
	protected void setImageOpHistoryMode(boolean bSet) {
		if (m_ImageView == null) {
			return;
		}
		if (bSet == false) {
			return;
		}
		
		CDecodedImage cdimage = m_ImageView.getViewImage();
		m_ImageOpHistoryDlg = new ImageOpHistoryDlg(m_ParentFrame, cdimage, m_UndoController);
		if (m_ImageOpHistoryDlg != null) {
			moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
		}
		m_ImageOpHistoryDlg.setVisible(true);
	}

	public void setAdjustContrastBrightnessMode(boolean bSet, boolean showOkCancelPanel) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		if (bSet == false) {
			// Turning the mode off in SMILEDESIGN commits the open dialog first, then returns to
			// pan mode.
			if(SMILEDESIGN) {
				if(m_AdjustmentDlg!=null)
					m_AdjustmentDlg.onOK();	
				setPanMode(!bSet);
			}
			return;
		}

		setDefaultMode();
		
		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null) {
			return;
		}
		// Without an OK/Cancel panel the stack scroll bar is locked; adjustmentDone and
		// closeAdjustmentDlg unlock it.
		if (!showOkCancelPanel) {
			if (m_StackScrollBar != null) {
				m_StackScrollBar.setEnabled(false);
			}
		}

		m_AdjustmentDlg = new ContrastBrightnessDlg(m_ParentFrame, null,
				showOkCancelPanel, this, image, m_ImageView, getActiveROI(), false);
		setAdjustMode(1, true);
	}

	public void setAdjustLocalContrast(ActionEvent e) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		BufferedImage image;
		int bpp = m_ImageView.getViewImage().getBitsPerPixel();
		int depth = ImageTools.getBitDepth(m_ImageView.getDisplayImage());
		RxLogWriter.LOG.debug("BPP:" + bpp + ":DEPTH:" + depth);
		// Only 8 and 16 bit grayscale images are accepted.
		if ( (bpp != 8) && (bpp != 16) ) {
			JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY,
				ResImg.L_LOCAL_CONTRAST_FILTER, JOptionPane.WARNING_MESSAGE);
			return;
		}
		RxLogWriter.LOG.debug("ImageControl:setAdjustLocalContrast:depth:" + depth);

		setDefaultMode();
		image = m_ImageView.getViewImage().getProcessedImage();
		// With no processed image yet, a 16 bit original is copied into a new image and stored as
		// the processed image so the filter runs on full depth; other depths use the display
		// image.
		if(image==null) {
			depth = ImageTools.getBitDepth(m_ImageView.getViewImage().getOrigImage());			
			if(depth==16) {
				image = ImageTools.createCompatibleImage(m_ImageView.getViewImage().getOrigImage());
				ImageTools.copyImageData(m_ImageView.getViewImage().getOrigImage(), image, depth);
				m_ImageView.getViewImage().setProcessedImage(image);
			} else {
				image = m_ImageView.getViewImage().getDisplayImage(false);
			}
			if (image == null) {
				return;
			}
		}
	
		m_AdjustmentDlg = new LocalContrastDlg(m_ParentFrame, (Component)e.getSource(),
				this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);
	}
	
	public void setAdjustPrintCrop(boolean bSet, boolean showOkCancelPanel) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		if (bSet == false) {
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			setPanMode(!bSet);
			return;
		}
		// Annotations are shown first so the print crop drawn next is visible.
		setShowAnnotationsMode(true);
		m_ImageView.setShowPrintCrop(true);
		setDrawMode(51, bSet);
	}
	
	public void setAdjustROIs(boolean bSet) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		
		if (bSet == false) {
			// Selection is kept while the main frame is being refreshed.
			if (!m_RefreshMainFrame)
				m_ImageView.deselectAnnotations();
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			setPanMode(!bSet);
			return;
		}
		if (!m_RefreshMainFrame)
			m_ImageView.deselectAnnotations();
		setShowAnnotationsMode(true);
		setROIMode(bSet);
	}
	
	public void setCephFilterMode() {
		if (m_ImageView == null) {
			return;
		}
		
		// Only image type 2 is accepted.
		if (m_ImageView.getImageType() != 2) {
			String errMess = "Function is only for cephalometric images";
			JOptionPane.showMessageDialog(getDialogParent(), errMess, ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		ImageTools.getBitDepth(m_ImageView.getDisplayImage());
		int bpp = m_ImageView.getViewImage().getBitsPerPixel();
	
		if (bpp != 8 && bpp != 16) {
			JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY,
					ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if(m_CephFilterListener==null) {
			m_CephFilterListener = new CephFilterListener();
		}
		// The default mode is restored before the ceph filter listener takes over.
		setMode(m_CephFilterListener, m_HandCursor, true, true);
		m_AdjustmentDlg = new CephFilterDlg(m_ParentFrame, null, 
								this, m_ImageView);
		setCephAdjustMode(1);
	}

	public void setAdjustUnsharpMaskMode(ActionEvent e) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
				
		setDefaultMode();
		BufferedImage image;
		image = m_ImageView.getDisplayImage();
		
		if (image == null) {
			return;
		}
	
		m_AdjustmentDlg = new UnsharpMaskDlg(m_ParentFrame,
					 (Component)e.getSource(), this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);		
		
	}
	
	/**
	 * Corner 0 is top-left below the title panel, 1 top-right, 2 bottom-right, 3 bottom-left.
	 * Example: panel at screen (100,50), width 800, dialog width 200, corner 1 gives (700,50). Any
	 * other corner value places the dialog at (0,0).
	 */
	private void moveAdjustmentDialog(int corner, RxDialog dlg) {
		if (dlg != null) {
			Dimension dadj = dlg.getPreferredSize();
			Point ptScr = null;
			// getLocationOnScreen throws while the panel is not showing; the dialog then keeps its
			// current location.
			try {
				ptScr = getLocationOnScreen();
			} catch (Exception ex) {
				return;
			}
			Rectangle rc = getBounds();
			int rx1 = 0, ry1 = 0;
			int titleHeight = 0;
			if(m_TitlePanel!=null) {
				titleHeight= m_TitlePanel.getHeight();
			}

			if (corner == 0) {
				rx1 = ptScr.x;
				ry1 = ptScr.y + titleHeight;
			}
			if (corner == 1) {
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y;
			}
			if (corner == 2) {
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y + rc.height - dadj.height;
			}
			if (corner == 3) {
				rx1 = ptScr.x;
				ry1 = ptScr.y + rc.height - dadj.height;
			}
			dlg.setLocation(rx1, ry1);
		}
	}

	private void acceptAdjustment() {
		// An OverviewDlg is never committed or cleared here.
		if ((m_AdjustmentDlg != null)
				&& !(m_AdjustmentDlg instanceof OverviewDlg)) {
			m_AdjustmentDlg.onOK();
			m_AdjustmentDlg = null;
		}
	}

	@Override
	public void adjustmentAccepted(CImageOp cimageOp) {
		if (m_Parent != null) {
			m_Parent.onModeChangeStarted();
		}
		if (m_ImageView == null || m_ImageView.getViewImage() == null) {
			adjustmentDone();
			return;
		}

		CDecodedImage cdimage = m_ImageView.getViewImage();
		boolean op8bit = true;
		
		// In SMILEDESIGN an operation is stored only when it changes brightness or contrast, and
		// its undo step is recorded before it is applied.
		if (SMILEDESIGN) {
			if (cimageOp != null
					&& (cimageOp.getBrightness() != 0 || cimageOp.getContrast() != 0)) {
				UndoHistoryImageOps.createUndoHistoryStep(this, cimageOp,
						UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
				cdimage.addImageOp(cimageOp, true);
			}

		} else {
			cdimage.addImageOp(cimageOp, true);
		}
		if (m_ImageViewStack != null && cdimage != null
				&& cdimage.getCImage() != null) {
			// For smart pan images every other smart pan view in the stack gets its own clone of
			// the operation.
			if (cdimage.getCImage().isSmartPanImage()) {
				for (ImageView imageView : m_ImageViewStack) {
					CDecodedImage hiddenCDImage = imageView.getViewImage();
					if ((hiddenCDImage != null) && (hiddenCDImage != cdimage)
							&& hiddenCDImage.getCImage().isSmartPanImage()) {
						// For operation code 2 the pseudo colors and points are copied first so
						// the hidden images share the same palette.
						if (cimageOp.getOperationCode() == 2) {
							Color[] colors = cdimage.getCImage().getPseudoColors();
							Point2D[] points = cdimage.getCImage().getPseudoPoints();
							if (colors != null && points != null) {
								hiddenCDImage.getCImage().setPseudoColors(colors);
								hiddenCDImage.getCImage().setPseudoPoints(points);
							}
						}
						hiddenCDImage.addImageOp(cimageOp.cloneImageOp(), false);
					}
				}
			}

		}
		// An accepted unsharp mask becomes the new default and its tooltip shows it. Example:
		// radius 3.0 and amount 1.3 give " (3,  1.3)"; the radius is truncated to an int.
		if (cimageOp.getOperationCode() == 9) {
			m_nSharpenFilterRadius = (int) cimageOp.getFilterRadius();
			m_SharpenFilterAmount = cimageOp.getFilterAmount();

			String toolTip = ResImg.TIP_PROCESS_UNSHARP_MASK + " (";
			toolTip += String.valueOf(m_nSharpenFilterRadius);
			toolTip += ",  " + String.valueOf(m_SharpenFilterAmount) + ")";
			if (m_UnsharpButton != null) {
				m_UnsharpButton.setToolTipText(toolTip);
			}
		}
		adjustmentDone();

	}
	
	@Override
	public void adjustmentRejected() {
		adjustmentDone();
	}
	
	public void closeAdjustmentDlg() {
		if ((m_AdjustmentDlg != null)
				&& !(m_AdjustmentDlg instanceof OverviewDlg)) {
			// Global adjustments are committed on close, others are cancelled.
			if(m_AdjustmentDlg.isGlobalAdjustment()) {
				m_AdjustmentDlg.onOK();
			} else {
				m_AdjustmentDlg.onCancel();
			}
			m_AdjustmentDlg = null;
		}
		if (m_StackScrollBar != null) {
			m_StackScrollBar.setEnabled(true);
		}

	}
	
	/**
	 * Clears the cached display images of every stack view so the new operation is redrawn, then
	 * closes the dialog and refreshes history, undo state and scroll bar. m_UndoController must be
	 * set by now.
	 */
	private void adjustmentDone()  {
		if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView.getViewImage() != null) {
					imageView.getViewImage().resetDisplayImage();
				}
				imageView.resetDisplayImage();
			}
		}

		repaintFrame();
		if (m_AdjustmentDlg != null) {
			m_AdjustmentDlg.dispose();
		}

		m_AdjustmentDlg = null;
		setDefaultMode();
		if (m_ImageOpHistoryDlg != null) {
			m_ImageOpHistoryDlg.update();
		}
		updateUndoRedoStatus();
		refreshMainFrameMode();

		if (m_StackScrollBar != null) {
			m_StackScrollBar.setEnabled(true);
		}
		m_UndoController.redoUpdate(this);
	}

	/**
	 * Returns the first selected type 9 annotation with status 1, or null when that annotation
	 * reaches outside the image, so the operation gets no ROI.
	 */
	public CAnnotation getActiveROI() {
		if (m_ImageView != null) {
			CDecodedImage cdimage = m_ImageView.getViewImage();
			if (cdimage != null) {
				CImage cimage = cdimage.getCImage();

				LinkedList<CAnnotation> cannotations = cimage
						.getCAnnotations();
				if (cannotations != null) {
					for (CAnnotation cann : cannotations) {
						if (cann.getType() == 9
								&& cann.isSelected()
								&& cann.getStatus() == 1) {
							if (cann != null
									&& cann.getAnnotation() != null
									&& !isROIInsideImage(cann.getAnnotation().getX1(),
											cann.getAnnotation().getY1(),
											cann.getAnnotation().getX2(),
											cann.getAnnotation().getY2())) {
								return null;
							}
							return cann;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Every corner must lie in 0..width-1 and 0..height-1. Example: in a 512 wide image x2 = 512
	 * is rejected. Without a view image the size stays -1 and every ROI is rejected.
	 */
	private boolean isROIInsideImage(int x1, int y1, int x2, int y2) {
		int imgWidth = -1;
		int imgHeight = -1;
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			imgWidth = m_ImageView.getViewImage().getWidth();
			imgHeight = m_ImageView.getViewImage().getHeight();
		}
		if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0) {
			return false;
		}
		if (x1 >= imgWidth || y1 >= imgHeight || x2 >= imgWidth
				|| y2 >= imgHeight) {
			return false;
		}
		return true;
	}

	public void applyLowpassFilter() {
		closeAdjustmentDlg();
		if (m_ImageViewStack != null) {
			// Each view gets its own operation; the ROI always comes from the current view, and
			// adjustmentDone runs once per view.
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null) {
					CDecodedImage cdimage = imageView.getViewImage();
					boolean op8bit = true;
					CImageOp cimageOp = new CImageOp(6, getActiveROI());
					cdimage.addImageOp(cimageOp, true);
					adjustmentDone();
				}
			}
		}
	}

	public void applyMedianFilter() {
		closeAdjustmentDlg();
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null) {
					CDecodedImage cdimage = imageView.getViewImage();
					boolean op8bit = false;
					CImageOp cimageOp = new CImageOp(8, getActiveROI());
					cdimage.addImageOp(cimageOp, false);
					adjustmentDone();
				}
			}
		}
	}


	public void invert() {
		closeAdjustmentDlg();
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null) {
					CDecodedImage cdimage = imageView.getViewImage();
					boolean op8bit = false;
					CImageOp cimageOp = new CImageOp(4, getActiveROI());
					cdimage.addImageOp(cimageOp, false);
					adjustmentDone();
				}

			}
		}	
	}
}
