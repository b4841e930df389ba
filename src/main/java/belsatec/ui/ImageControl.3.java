package belsatec.ui;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplantLib;
import sellemex.typesg.Annotation;

import solmetra.types.CUser;

/**
 * Panel containing an image and the symbol toolbar.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener,
		ModelChangeListener
{
	protected ImageView					m_ImageView;
	protected ImagePanel				m_ImagePanel;
	private JPanel						m_AnnotationPanel;
	private CAnnotation					m_AnnotationSelection;
	private JPanel						m_ToolBar;
	protected JToggleButton				m_ButtonOptimizeContrast;
	private AdjustmentDlg				m_AdjustmentDlg;
	private ZoomInListener				m_ZoomInListener;
	private ZoomOutListener				m_ZoomOutListener;
	private PanListener					m_PanListener;
	private MagnifierListener			m_MagnListener;
	/**
	 * This is only an initial value; the magnifier mode sets it from the panel size.
	 */
	private int							m_SubImgSize						= 10;

	private DrawListener				m_DrawListener;
	private ROIListener					m_ROIListener;
	private ImplantAddListener			m_ImplantAddListener;
	private AnnotationListener			m_AnnotationListener;

	private ZoomMouseWheelListener		m_ZoomMouseWheelListener;
	private FlashMouseWheelListener		m_FlashMouseWheelListener;
	private StackMouseWheelListener		m_StackMouseWheelListener;
	/**
	 * The cursors are static and loaded lazily on first use, so all instances share one copy.
	 */
	private static Cursor				m_ZoomInCursor;
	private static Cursor				m_ZoomOutCursor;
	private static Cursor				m_MagnifierCursor;
	private static Cursor				m_DrawingCursor						= new Cursor(Cursor.CROSSHAIR_CURSOR);
	private static final Cursor			m_SelectionCursor					= ResImg.getCursor("c_select_object.gif");
	private static Cursor				m_HandCursor						= ResImg.getCursor("c_hand.gif");
	protected boolean					m_RefreshMainFrame					= false;

	public boolean						SMILEDESIGN;
	IImageControlMouseListener			m_ExternalMouseListener;

	/**
	 * Repositions the adjustment dialog and checks the title position after
	 * the frame has moved
	 */
	public void frameMoved()
	{
		if (m_AdjustmentDlg != null)
		{
			// The overview dialog is not moved along with the frame; other adjustment dialogs are.
			if (m_AdjustmentDlg instanceof OverviewDlg == false)
				moveAdjustmentDialog(1, m_AdjustmentDlg);
		}

		checkTitlePosition();
	}

	/**
	 * Toggles the selection of the image view
	 */
	public void toggleSelection()
	{
		if (m_ImageView != null)
		{
			m_ImageView.toggleSelection();
		}
	}

	/**
	 * @return true if the image view is selected
	 */
	public boolean isSelected()
	{
		if (m_ImageView != null)
		{
			return m_ImageView.isSelected();
		}

		return false;
	}

	/**
	 * 
	 * @param selected
	 *            true if the image view should be displayed selected
	 */
	public void setSelected(boolean selected)
	{
		if (m_ImageView != null)
		{
			m_ImageView.setSelected(selected);
		}

		setBorder();
		repaint();
	}

	/**
	 * Sets listener and cursor for zooming
	 * 
	 */
	public void setZoomInMode(boolean bSet)
	{
		if (m_ZoomInListener == null)
			m_ZoomInListener = new ZoomInListener();
		if (m_ZoomInCursor == null)
			m_ZoomInCursor = ResImg.getCursor("c_zoom_in.gif");
		setMode(m_ZoomInListener, m_ZoomInCursor, bSet, true);

		// The null check keeps the zoom wheel listener from being added twice, which would apply
		// each wheel step twice.
		if (m_ZoomMouseWheelListener == null)
		{
			m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
			addMouseWheelListener(m_ZoomMouseWheelListener);
		}
	}

	/**
	 * Sets listener and cursor for unzooming
	 * 
	 */
	public void setZoomOutMode(boolean bSet)
	{
		if (m_ZoomOutListener == null)
			m_ZoomOutListener = new ZoomOutListener();
		if (m_ZoomOutCursor == null)
			m_ZoomOutCursor = ResImg.getCursor("c_zoom_out.gif");
		setMode(m_ZoomOutListener, m_ZoomOutCursor, bSet, true);

		if (m_ZoomMouseWheelListener == null)
		{
			m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
			addMouseWheelListener(m_ZoomMouseWheelListener);
		}
	}

	private boolean m_ImageControlSlotDraggingAllowed = false;
	static final boolean DEBUG = false;

	public void setExternalMouseListener(IImageControlMouseListener ml)
	{
		m_ExternalMouseListener = ml;
	}

	/**
	 * @param bSet set pan mode
	 */
	public void setPanMode(boolean bSet)
	{
		// Without a displayed image, pan mode is neither set nor cleared.
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;
		if (m_PanListener == null)
			m_PanListener = new PanListener();
		setMode(m_PanListener, m_HandCursor, bSet, true);

		if (SMILEDESIGN)
		{
			if (bSet == true)
			{
				m_PanListener.setDragOnMousekey(true, true, true);
			}
			else
			{
				m_PanListener.setDragOnMousekey(false, false, true);
			}
		}
		else
		{
			if (bSet == true)
			{
				m_PanListener.setDragOnMousekey(true, true, true);
			}
			else
			{
				m_PanListener.setDragOnMousekey(false, false, false);
				m_PanListener.setAdjustmentMode();
				if (m_ImageView != null && getViewImage() != null)
				{
					CImage cimg = getViewImage().getCImage();
					if (cimg != null
						&& (cimg.isSmartPanImage()
							|| cimg.isResliceStackImage()))
					{
						if (m_StackMouseWheelListener == null)
						{
							m_StackMouseWheelListener = new StackMouseWheelListener();
						}
						// Smart pan and reslice stack images scroll through slices with the wheel
						// instead of zooming. Removing a null listener does nothing in AWT, so
						// this works even when the zoom listener is already gone.
						removeMouseWheelListener(m_ZoomMouseWheelListener);
						m_ZoomMouseWheelListener = null;
						addMouseWheelListener(m_StackMouseWheelListener);
					}
				}
			}
		}

		// Turning pan on always restores wheel zooming if an earlier mode removed it.
		if (m_ZoomMouseWheelListener == null && bSet == true)
		{
			m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
			addMouseWheelListener(m_ZoomMouseWheelListener);
		}
	}

	/**
	 * Toggles magnifier mode
	 * 
	 */
	public void setMagnifierMode(boolean bSet)
	{
		if (m_MagnListener == null)
			m_MagnListener = new MagnifierListener();

		int w = this.getWidth();
		int h = this.getHeight();
		int m = Math.min(w, h);
		// The magnifier starts at a third of the smaller panel side, e.g. 600 x 450 gives 150.
		// Before layout the size is 0 here; the first wheel notch then raises it to at least 80.
		m_SubImgSize = m / 3;

		if (m_MagnifierCursor == null)
			m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
		setMode(m_MagnListener, m_MagnifierCursor, bSet, true);

		if (m_FlashMouseWheelListener == null)
		{
			m_FlashMouseWheelListener = new FlashMouseWheelListener();
			addMouseWheelListener(m_FlashMouseWheelListener);
		}

		// While the magnifier is on, the wheel must only resize it, so the zoom wheel listener is
		// detached and nulled. Other modes recreate it when they see null.
		if (bSet)
		{
			if (m_ZoomMouseWheelListener != null)
			{
				removeMouseWheelListener(m_ZoomMouseWheelListener);
				m_ZoomMouseWheelListener = null;
			}
		}
	}

	/**
	 * Sets mode and cursor for drawing
	 * 
	 */
	public void setDrawMode(int annotationType, boolean bSet)
	{
		RxLogWriter.LOG.debug("setDrawMode : set:" + bSet + " annotationType: " + annotationType);
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}

		if (m_DrawListener == null)
			m_DrawListener = new DrawListener();

		m_DrawListener.setAnnotationType(annotationType);
		if (m_DrawingCursor == null)
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		setMode(m_DrawListener, m_DrawingCursor, bSet, true);

		if (bSet)
		{
			setShowAnnotationsMode(true);

			if (CAnnotation.isMeasurement(annotationType))
			{
				setShowMeasurementsMode(true);
			}

			// Annotation type 65 hides the annotation panel while it is drawn.
			if (annotationType == 65 && m_AnnotationPanel != null)
			{
				m_AnnotationPanel.setVisible(false);
				m_ToolBar.repaint();
			}
		}

		// Slot dragging is disabled while drawing and re-enabled when the mode ends.
		if (bSet)
		{
			setImageControlSlotDraggingAllowed(false);
		}
		else
		{
			setImageControlSlotDraggingAllowed(true);
		}
	}

	/**
	 * Sets mode and cursor for rectangular ROI
	 * 
	 */
	public void setROIMode(boolean bSet)
	{
		if (m_ROIListener == null)
			m_ROIListener = new ROIListener();
		m_ROIListener.setAnnotationType(9);
		if (m_DrawingCursor == null)
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		setMode(m_ROIListener, m_DrawingCursor, bSet, true);
		if (bSet)
		{
			// The ROI listener is reset only when the mode is set by the user, not during a main
			// frame refresh.
			if (m_RefreshMainFrame == false)
			{
				m_ROIListener.resetListener();
			}
		}
	}

	/**
	 * Set the listener for adding implants
	 * 
	 */
	public void setImplantAddingMode(CImplantLib implant, int toothNumber)
	{
		if (m_ImplantAddListener == null)
		{
			m_ImplantAddListener = new ImplantAddListener();
		}
		m_ImplantAddListener.setImplantType(implant);
		m_ImplantAddListener.setToothNumber(toothNumber);
		// Implant adding is always switched on here and has no matching off call. It also makes
		// annotations visible.
		setMode(m_ImplantAddListener, m_DrawingCursor, true, true);

		setShowAnnotationsMode(true);
	}

	/**
	 * Sets mode and cursor for annotation selection
	 */
	public void setAnnotationSelectionMode(boolean bSet)
	{
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}
		if (m_AnnotationListener == null)
		{
			m_AnnotationListener = new AnnotationListener();
		}

		setMode(m_AnnotationListener, m_SelectionCursor, bSet, true);
		// When selection mode ends, selections are cleared and the panel hidden, except while the
		// main frame is being refreshed.
		if (!bSet && m_RefreshMainFrame == false && m_ImageView != null)
		{
			m_ImageView.deselectAnnotations();
			m_AnnotationPanel.setVisible(false);
			m_AnnotationSelection = null;
		}
		if (bSet && m_ImageView != null)
		{
			CImage cimg = m_ImageView.getCImage();
			if (cimg != null
				&& (cimg.isSmartPanImage()
					|| cimg.isResliceStackImage()))
			{
				if (m_StackMouseWheelListener == null)
				{
					m_StackMouseWheelListener = new StackMouseWheelListener();
				}
				removeMouseWheelListener(m_ZoomMouseWheelListener);
				m_ZoomMouseWheelListener = null;
				addMouseWheelListener(m_StackMouseWheelListener);
			}
			else
			{
				removeMouseWheelListener(m_StackMouseWheelListener);
				m_StackMouseWheelListener = null;
				if (m_ZoomMouseWheelListener == null)
				{
					m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
					addMouseWheelListener(m_ZoomMouseWheelListener);
				}
			}
		}
	}

	public AnnotationListener getAnnotationsListener()
	{
		return m_AnnotationListener;
	}

	/**
	 * Enables/disables optimize contrast mode
	 * 
	 */
	public void setOptContrastMode(boolean bSet, boolean bSetMode)
	{
		RxLogWriter.LOG.debug("setOptContrastMode bSet:" + bSet + "  bSetMode: " + bSetMode);
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}
		// 1. remove current listener
		removeCurrentListener();

		// Removing before adding keeps the listener registered only once, however often this is
		// called with true.
		m_ImagePanel.removeMouseListener(m_OptContrastListener);
		m_ImagePanel.removeMouseMotionListener(m_OptContrastListener);
		if (m_OptContrastListener == null)
		{
			m_OptContrastListener = new OptContrastListener();
		}
		// 2. add set new listener
		if (bSet)
		{
			if (m_ButtonOptimizeContrast != null)
			{
				m_ButtonOptimizeContrast.setSelected(true);
			}
			m_ImagePanel.addMouseListener(m_OptContrastListener);
			m_ImagePanel.addMouseMotionListener(m_OptContrastListener);
			m_CurrentListener = m_OptContrastListener;
		}
		else
		{
			if (m_ButtonOptimizeContrast != null)
			{
				m_ButtonOptimizeContrast.setSelected(false);
			}
			m_CurrentListener = null;
		}
	}

	/**
	 * Removes annotations by type
	 * 
	 * @param annotationType
	 *            type of the annotations to remove
	 */
	public void removeAnnosOfType(int annotationType)
	{
		LinkedList<CAnnotation> cannotations;
		CDecodedImage cdimage;
		CImage cimage;
		if (m_ImageViewStack != null && m_ImageViewStack.isEmpty() == false)
		{
			for (ImageView imageView : m_ImageViewStack)
			{
				if (imageView != null)
				{
					cdimage = imageView.getViewImage();
					if (cdimage != null)
					{
						// Matches are collected first and removed afterwards, because removing
						// from a LinkedList while iterating it with for-each throws
						// ConcurrentModificationException.
						LinkedList<CAnnotation> toBeRemoved = new LinkedList<CAnnotation>();
						cimage = cdimage.getCImage();
						cannotations = cimage.getCAnnotations();
						if (cannotations != null)
						{
							for (CAnnotation cann : cannotations)
							{
								if (cann.getType() == annotationType)
									toBeRemoved.add(cann);
							}

							for (CAnnotation cann : toBeRemoved)
								cannotations.remove(cann);
							toBeRemoved.clear();
						}
					}
				}
			}
		}
		// also remove them from the current image
		if (m_ImageView != null)
		{
			cdimage = m_ImageView.getViewImage();
			if (cdimage != null)
			{
				cimage = cdimage.getCImage();
				cannotations = cimage.getCAnnotations();
				if (cannotations != null)
				{
					LinkedList<CAnnotation> toBeRemoved = new LinkedList<CAnnotation>();
					for (CAnnotation cann : cannotations)
					{
						if (cann.getType() == annotationType)
							toBeRemoved.add(cann);
					}
					for (CAnnotation cann : toBeRemoved)
						cannotations.remove(cann);
					toBeRemoved.clear();
				}
			}
		}
		repaint();
	}

	/**
	 * Returns count of selected active CAnnotations
	 * 
	 * @return number of selected active annotations of the current image
	 */
	public int getSelectedAnnoCount()
	{
		int selectedCount = 0;
		if (m_ImageView != null)
		{
			final CDecodedImage cdimage = m_ImageView.getViewImage();
			if (cdimage != null)
			{
				CImage cimage = cdimage.getCImage();
				LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
				if (cannotations != null)
				{

					for (CAnnotation cann : cannotations)
					{
						// Only selected annotations with status 1, the active ones, are counted.
						if (cann.isSelected() && (cann.getStatus() == 1))
						{
							selectedCount++;
						}
					}
				}
			}
		}
		return selectedCount;
	}

	public boolean isOKtoDeleteAnnotations()
	{
		// Deletion is blocked while the adjustment dialog is showing.
		if (m_AdjustmentDlg != null && m_AdjustmentDlg.isShowing())
		{
			return false;
		}
		return true;
	}

	public void deleteSelected(CUser cuser)
	{
		// While the properties dialog is visible, delete acts on its selected text instead of on
		// annotations.
		if (m_PropertiesDlg != null && m_PropertiesDlg.isVisible() == true)
		{
			m_PropertiesDlg.deleteSelectedText();
		}
		else
		{
			deleteSelectedAnnotations(cuser);
		}

	}

	public void deleteAnnotations(LinkedList<CAnnotation> cannotations, CUser cuser)
	{
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}

		CDecodedImage cdimage = m_ImageView.getViewImage();
		Annotation ann;
		ArrayList<Integer> deleted = new ArrayList<Integer>();

		CImage cimage = cdimage.getCImage();
		// Also Children of multipoint Annotations are flagged
		for (CAnnotation cann : cannotations)
		{
			ann = cann.getAnnotation();
			ann.setStatus(3);
			ann.setUpdatedDate(0);
			ann.setUpdatedTime(0);
			if (cuser != null)
			{
				ann.setUpdatedBy(cuser.getPersonID());
			}
			cann.resetShapes();

			// Only type 9 annotations, the type used for rectangular ROIs, have image operations
			// to cancel.
			if (cann.getType() == 9)
			{
				deleted.add(ann.getAnnotationID());
			}
			if (cann.getChildren() != null)
			{
				for (CAnnotation child : cann.getChildren())
				{
					Annotation annChild = child.getAnnotation();
					annChild.setStatus(3);
					annChild.setUpdatedDate(0);
					annChild.setUpdatedTime(0);
					if (cuser != null)
					{
						annChild.setUpdatedBy(cuser.getPersonID());
					}
				}
			}
			if (cann.getMeasurementTextAnnotations() != null)
			{
				for (CAnnotation child : cann.getMeasurementTextAnnotations())
				{
					Annotation annChild = child.getAnnotation();
					annChild.setStatus(3);
					annChild.setUpdatedDate(0);
					annChild.setUpdatedTime(0);
					if (cuser != null)
					{
						annChild.setUpdatedBy(cuser.getPersonID());
					}
				}
			}
		}

		// check for not deleted measurement text annotations
		for (CAnnotation cann : cannotations)
		{
			if (cann.getStatus() == 1)
			{
				if (cann.isMeasurementText() || cann.isText())
				{
					RxLogWriter.LOG.debug("FOUND NOT DELETED MEASURE TEXT: " + cann.toStringShort());
				}
			}
		}
		LinkedList<CImageOp> cimageops = cimage.getImageOps();
		if (cimageops != null)
		{
			for (Integer id : deleted)
			{
				// An ID of 0 would match image operations that have no annotation number, so it is
				// skipped.
				if (id == 0)
				{
					continue;
				}
				for (CImageOp ciop : cimageops)
				{
					if (ciop.getStatus() == 3)
					{
						continue;
					}
					if (id == ciop.getAnnotationNumber())
					{
						ciop.setStatus(3);
						ciop.setUpdatedDate(0);
						ciop.setUpdatedTime(0);
						if (cuser != null)
						{
							ciop.setUpdatedBy(cuser.getPersonID());
						}
					}
				}

			}
			// The image is regenerated whenever a type 9 annotation was deleted, even if no image
			// operation matched. This block runs only when the image has an operation list.
			if (deleted.size() > 0)
			{
				cdimage.regenerateImage();
				m_ImageView.resetDisplayImage();
				repaintFrame();
				updateAnnotationBrowser();
			}
		}

		if (m_ROIListener != null)
		{
			m_ROIListener.resetListener();
		}

		// Implants activated in the view are deleted as well, and the 2D implants are updated only
		// when any were removed.
		if (m_ImageView.deleteActivatedImplants() == true)
		{
			update2DImplants(-1);
		}
	}

	/**
	 * deletes all selected annotations
	 */
	public void deleteSelectedAnnotations(CUser cuser)
	{
		if (isOKtoDeleteAnnotations() == false)
		{
			return;
		}
		if (m_ImageView != null)
		{
			final CDecodedImage cdimage = m_ImageView.getViewImage();
			if (cdimage != null)
			{
				CImage cimage = cdimage.getCImage();
				if (cimage != null)
				{
					LinkedList<CAnnotation> cannotations = cimage.getSelectedCAnnotations();
					deleteAnnotations(cannotations, cuser);
				}
			}
		}
	}

	/**
	 * @return true if at least one implant in the current image is activated.
	 */
	public boolean activeImplants()
	{
		if (m_ImageView != null)
		{
			return m_ImageView.activeImplants();
		}
		return false;
	}

	/**
	 * toggles show annotations mode in all ImageViews which exist in this
	 * ImageControl; a ImageViewStack is used to handle annotations which are
	 * displayed in all images in the stack.
	 * 
	 */
	public void setShowAnnotationsMode(boolean bSet)
	{
		if (m_ImageViewStack != null)
		{
			for (ImageView imageView : m_ImageViewStack)
			{
				imageView.setShowAnnotationsMode(bSet);
			}

			// Hiding annotations ends the current mode, and pan mode becomes active, since !bSet
			// is true here. Nothing happens at all when there is no image view stack.
			if (bSet == false)
			{
				setDefaultMode();
				setPanMode(!bSet);
			}
		}
	}

	/**
	 * toggles show measurement mode in all ImageViews
	 * 
	 */
	public void setShowMeasurementsMode(boolean bSet)
	{
		if (m_ImageViewStack != null)
		{
			for (ImageView imageView : m_ImageViewStack)
			{
				imageView.setShowMeasurementsMode(bSet);
			}

			if (bSet == false)
			{
				setDefaultMode();
				setPanMode(!bSet);
			}
		}
	}

	public void setCalibrationMode(boolean bSet)
	{
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}

		if (m_CalibrationListener == null)
			m_CalibrationListener = new CalibrationListener();
		m_CalibrationListener.setAnnotationType(50);
		if (m_DrawingCursor == null)
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		setMode(m_CalibrationListener, m_DrawingCursor, bSet, true);

		if (bSet)
		{
			setImageControlSlotDraggingAllowed(false);
		}
		else
		{
			setImageControlSlotDraggingAllowed(true);
		}
	}

	private final class StackMouseWheelListener
			implements MouseWheelListener
	{
		public void mouseWheelMoved(MouseWheelEvent mwe)
		{
			if (m_StackScrollBar != null)
			{
				if (m_StackScrollBar.isEnabled())
				{
					// One wheel event moves exactly one slice, whatever its scroll amount.
					// JScrollBar keeps the new value inside its range, so scrolling past either
					// end stays put.
					m_StackScrollBar.setValue(m_StackScrollBar.getValue() + ((mwe.getWheelRotation() > 0) ? 1 : -1));
				}
			}
		}
	}

	private final class ZoomInListener extends ImgListener
	{
		public void mouseClicked(MouseEvent e)
		{
			if (m_ImageView != null)
			{
				// Left click zooms with type 1, any other button with type 2. ZoomOutListener uses
				// the reverse mapping.
				int zoomType = (SwingUtilities.isLeftMouseButton(e)) ? 1 : 2;
				if (m_ImageView.zoom(e.getX(), e.getY(), zoomType))
				{
					repaintFrame();
					updateOverview();
					m_ZoomFactorChanged = true;
				}
			}
		}
	}

	private final class ZoomOutListener extends ImgListener
	{
		public void mouseClicked(MouseEvent e)
		{
			if (m_ImageView != null)
			{
				int zoomType = (SwingUtilities.isLeftMouseButton(e)) ? 2 : 1;
				if (m_ImageView.zoom(e.getX(), e.getY(), zoomType))
				{
					repaintFrame();
					updateOverview();
					m_ZoomFactorChanged = true;
				}
			}
		}
	}

	private final class MagnifierListener extends ImgListener
	{
		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			if (m_ImageView != null)
			{
				// Both coordinates are reset to -1 when the pointer leaves, before the frame is
				// repainted.
				m_X = m_Y = -1;
				repaintFrame(false);
			}
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			if (m_ImageView != null)
			{
				m_X = e.getX();
				m_Y = e.getY();
				repaintFrame(false);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// a single right click switches to the next magnifier mode
			if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)
			{
				// The magnifier mode cycles through 0 to 4 and wraps back to 0 after 4.
				m_MaginifierMode = (m_MaginifierMode + 1) % 5;
				repaintFrame(false);
			}
		}
	}

	private final class FlashMouseWheelListener implements MouseWheelListener
	{
		public void mouseWheelMoved(MouseWheelEvent mwe)
		{
			int w = getWidth();
			int h = getHeight();
			int m = Math.min(w, h);
			m = Math.max(0, m);
			// Each notch changes the magnifier size by five times the scroll amount; with a scroll
			// amount of 3, one notch away from the user shrinks it by 15 pixels, e.g. 150 to 135.
			m_SubImgSize = m_SubImgSize + mwe.getScrollAmount() * mwe.getWheelRotation() * 5;

			// keep the magnifier size between 80 and the smaller panel side
			int nMaxSize = (int) (m * 1.0);
			// The upper bound is applied before the lower one, so on a panel narrower than 80
			// pixels the size still ends at 80, not the panel side.
			if (m_SubImgSize >= nMaxSize)
			{
				m_SubImgSize = nMaxSize;
			}
			if (m_SubImgSize < 80)
			{
				m_SubImgSize = 80;
			}
			repaintFrame(false);
			updateOverview();
		}
	}
}
