package belsatec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxTextField;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.typesg.AnnotationVertex;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

	protected ImageView        m_ImageView;
	protected ImagePanel       m_ImagePanel;

	private JPanel             m_AnnotationPanel;
	private RxTextField         m_AnnotationWidth;
	private JPanel             m_AnnotationColor;
	private CAnnotation        m_AnnotationSelection;

	private JPanel             m_ToolBarPanel;
	
	
	private AdjustmentDlg      m_AdjustmentDlg;
	private boolean            m_PolyMeasure;
	public  MultiImageFrame        m_Parent;
	protected  Frame	       m_ParentFrame;
	private PanListener        m_PanListener;
	private static final Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");

	// static fields used to keep color info between sketch annotations
    private static Color       m_SketchColor = null;
    private static double      m_SketchWidth = -1;

	/**
	 * Cleared at the start of each drag and release; set only when the current drag event moved or
	 * extended an annotation.
	 */
	private volatile boolean m_AnnotationDragged = false;

	public boolean SMILEDESIGN = false;


	private class ProfileListener extends ImgListener {

		private int                 m_AnnotationType;
		protected boolean           m_InAnnotation;
		private final Point         m_Anchor = new Point(-1, -1);
		private CAnnotation         m_SelectedAnnotation = null;
		private boolean           m_Dragged = false;

		public void setAnnotationType(int annotationType) {

			m_AnnotationType = annotationType;
			m_InAnnotation   = false;

		}

		public void mousePressed(MouseEvent e) {

			if (m_ImageView == null)
				return;
			int x = e.getX();
			int y = e.getY();
			boolean selectedOnly = true;
			m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
			m_Anchor.x = -1;
			m_Anchor.y = -1;
			if (!m_InAnnotation) {
				m_ImageView.startAnnotation(x, y, m_AnnotationType);
				m_InAnnotation = true;
				CAnnotation anno = m_ImageView.getAnnotation();
				// Only the type 52 profile line updates the selection and the width and color
				// fields.
				if (anno != null && anno.getType() != 52) {
					return;
				}
				m_AnnotationSelection = anno;
				if (anno == null || anno.getAnnotation() == null) {
					return;
				}
				double s = anno.getAnnotation().getAnnotationSize();
				if (s < 1)
					s = 1;

				m_AnnotationWidth.setDoubleValue(s / 100);

				Color c = anno.getColor();
				if (c == null)
					c = Color.WHITE;

				m_AnnotationColor.setBackground(c);
			}
		}

		public void mouseDragged(MouseEvent e) {

			m_AnnotationDragged = false;
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}

			if (m_ImageView != null) {
				if (m_SelectedAnnotation != null) {
					m_Dragged = true;
					if (m_Anchor.x > 0 && m_Anchor.y > 0 && m_Dragged) {
						m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, e.getX(), e.getY());
						m_Anchor.x = e.getX();
						m_Anchor.y = e.getY();
						m_AnnotationDragged = true;
						repaintFrame();
					}
				} else if (m_ImageView.dragAnnotation(e.getX(), e.getY(), e.isShiftDown())) {
					m_AnnotationDragged = true;
					repaintFrame();
				}
			}
		}

		public void mouseReleased(MouseEvent e) {

			m_AnnotationDragged = false;

			if (m_ImageView != null && m_InAnnotation) {
				m_InAnnotation = false;
				repaintFrame();
			}

			// Any earlier adjustment dialog is disposed before a new profile dialog may replace
			// it.
			if (m_AdjustmentDlg != null)
				m_AdjustmentDlg.dispose();

			CAnnotation profileAnno = m_ImageView.getAnnotation();
			if (profileAnno != null && profileAnno.getType() == 52) {

				Point offset = m_ImageView.getOffset();
				double zoomFactor = m_ImageView.getZoomFactor();

				int x1 = profileAnno.getX1(1.0);
				int y1 = profileAnno.getY1(1.0);

				// The end point is converted from screen to image pixels by removing the pan
				// offset and dividing by zoom, e.g. mouse x 300, offset 100, zoom 2.0 gives 100;
				// the start point is read at scale 1.0 so both ends share image coordinates.
				int x2 = (int)((e.getX() - offset.x) / zoomFactor);
				int y2 = (int)((e.getY() - offset.y) / zoomFactor);

				// A zero-length line has no profile, so no dialog is opened.
				if( x1 == x2 && y1 == y2 )
					return;

				BufferedImage profile = ImageTools.getProfileFromImage(m_ImageView.getViewImage().getImage(), x1, y1, x2, y2);
				if (profile == null)
					return;

				Component source = null;
				boolean showPseudos = false;
				m_AdjustmentDlg = new LineProfileDlg(m_ParentFrame, source, ImageControl.this, profile, m_ImageView, getActiveROI(), showPseudos);
				moveAdjustmentDialog(1, m_AdjustmentDlg);
				m_AdjustmentDlg.setVisible(true);

			}
		}
	}

	private class DrawListener extends ImgListener {

		private int                m_AnnotationType;
		protected boolean          m_InAnnotation;
		private final Point        m_Anchor = new Point(-1, -1);
        protected CAnnotation      m_SelectedAnnotation = null;
        private AnnotationVertex   m_SelectedVertex = null;
		private boolean            m_Dragged = false;
		private int                m_MousePressedX = -1;
		private int                m_MousePressedY = -1;
		private boolean            m_DoubleClicked = false;

		public void setAnnotationType(int annotationType) {

			m_AnnotationType = annotationType;
			m_InAnnotation   = false;

		}

		public void mousePressed(MouseEvent e) {

			if (m_ImageView == null)
				return;

			// When panning uses the right button, right presses belong to the pan listener and
			// must not start or reset annotations.
			if (m_PanListener != null && m_PanListener.dragOnRightButton() && SwingUtilities.isRightMouseButton(e))
		           return;

			boolean annAdded = false;
			Point pnt = e.getPoint();
			// Press, drag and release points are all clamped the same way, so vertices and moves
			// stay inside the crop.
			clampToCrop(pnt);
			// A double click is remembered so the drag events that follow it do not move or extend
			// annotations.
			if(e.getClickCount() > 1 )
				m_DoubleClicked = true;
			else
				m_DoubleClicked = false;

			int x     = pnt.x;
			int y     = pnt.y;
			m_MousePressedX = x;
			m_MousePressedY = y;

			boolean selectedOnly = true;
			m_SelectedVertex = null;
			m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
			if (m_SelectedAnnotation != null) {
				m_Anchor.x = x;
				m_Anchor.y = y;
				m_ImagePanel.setCursor(m_HandCursor);
				Point offset = m_ImageView.getOffset();
				if( offset != null ) {
					// Vertex lookup takes coordinates relative to the view offset; a hit vertex is
					// moved alone instead of the whole annotation.
					m_SelectedVertex = m_SelectedAnnotation.getVertexAt(x - offset.x, y - offset.y, getZoomFactor());
				}
			} else {
				m_Anchor.x = -1;
				m_Anchor.y = -1;
				if (m_AnnotationType == 11) {
					// adds a text annotation with default values
					addTextAnnotation(x, y);
					annAdded = true;
				} else if (m_AnnotationType == 31) {
					// adds an annotation horizontal line to the image
					addHorizLineAnnotation(x, y);					
					annAdded = true;
				}else if( m_AnnotationType == 41) {
					// adds an annotation vertical line to the image
					addVertLineAnnotation(x, y);					
					annAdded = true;
				} else if (!m_InAnnotation) {
					if (SwingUtilities.isRightMouseButton(e) || e.getClickCount() == 2) { // reset annotation; deselect all selected annotations.
						m_ImageView.deselectAnnotations();
						m_AnnotationPanel.setVisible(false);
						m_AnnotationSelection = null;
						repaintFrame();
						updateAnnotationBrowser();
						return;
					}
					m_ImageView.startAnnotation(x, y, m_AnnotationType);
					m_InAnnotation = true;
					CAnnotation anno = m_ImageView.getAnnotation();
					if (anno != null) {
						m_AnnotationSelection = anno;

						// Type 65 annotations do not show the width and color panel.
						if (m_AnnotationPanel != null && anno.getType()!=65) {
							m_AnnotationPanel.setVisible(true);
							m_ToolBarPanel.invalidate();
						}
						// set the recent color for sketch annotation.
						if (m_AnnotationType == 53) {
							if (m_SketchColor!=null)
								m_AnnotationSelection.setColor(m_SketchColor);
							// set the recent line size for sketch annotation.
							if (m_SketchWidth>=0.1 && m_SketchWidth<=50) {
								m_AnnotationSelection.getAnnotation().setAnnotationSize((int)(m_SketchWidth*100));
							}
						}
						// The width field shows size in hundredths, floored at 1, so an unset size
						// of 0 shows as 0.01.
						double s = anno.getAnnotation().getAnnotationSize();
						if (s < 1)
							s = 1;
						if (m_AnnotationWidth != null)
							m_AnnotationWidth.setDoubleValue(s / 100);
						Color c = anno.getColor();
						if (c == null)
							c = Color.WHITE;
						if( m_AnnotationColor != null )
							m_AnnotationColor.setBackground(c);
						// Type 50 annotations never receive the poly-line setting.
						if(anno.getType() != 50 )
							anno.setPolyLine(m_PolyMeasure);

						annAdded = true;
					}
					if( annAdded )
						updateAnnotationBrowser();
				}
			}
			if( annAdded )
				updateAnnotationBrowser();
		}

		public void mouseDragged(MouseEvent e) {

			m_AnnotationDragged = false;
			Point pnt = e.getPoint();
			clampToCrop(pnt);
			if (!SwingUtilities.isLeftMouseButton(e))
				return;

			if (m_ImageView != null && !m_DoubleClicked ) {
				if (m_SelectedAnnotation != null) {
					m_Dragged = true;
					// The anchor is advanced after each move, so every drag event moves by the
					// delta since the previous event.
					m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);
					m_Anchor.x = pnt.x;
					m_Anchor.y = pnt.y;
					m_AnnotationDragged = true;
					repaintFrame();
				} else if (m_AnnotationType == 53) {
					m_ImageView.addVertex(pnt.x, pnt.y);
					m_AnnotationDragged = true;
					repaintFrame();
				} else if (m_ImageView.dragAnnotation(pnt.x, pnt.y, e.isShiftDown())) {
					m_AnnotationDragged = true;
					repaintFrame();
				}
			}
		}

		public void mouseReleased(MouseEvent e) {

			m_AnnotationDragged = false;
			Point pnt = e.getPoint();
			clampToCrop(pnt);

			if (m_SelectedAnnotation != null) {
				if (m_Anchor.x > 0 && m_Anchor.y > 0 && m_Dragged) {
					if (m_ImageView != null) {

						// The final move uses the release point, covering motion after the last
						// drag event.
						m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);

						// moving this annotation type requires regenerating the view image
						if( m_SelectedAnnotation.getType() == 9 ){
							CDecodedImage cdimage = m_ImageView.getViewImage();
							if( cdimage != null)
								cdimage.regenerateImage();
							m_ImageView.resetDisplayImage();
						}
					}
					repaintFrame();
				}
			}
			m_SelectedAnnotation = null;
			m_ImagePanel.setCursor(m_SelectionCursor);
			m_Dragged = false;

			if (m_ImageView != null && m_InAnnotation) {

				boolean finish = true;
				// For vertex-capable types a plain left release adds a vertex and keeps the
				// annotation open; a right click or double click finishes it.
				if(CAnnotation.canHaveVertices(m_AnnotationType) ) {

					int clicks = e.getClickCount();

					if (SwingUtilities.isRightMouseButton(e) || clicks >= 2) {
                        finish = true;
                    } else {
                        // A release at the press point adds no vertex, so a simple click does not
                        // create a duplicate of the start vertex.
                        if (pnt.x != m_MousePressedX || pnt.y != m_MousePressedY) {
                            m_ImageView.addVertex(pnt.x, pnt.y);
                        }
                        finish = false;
                    }
				}
				int cnt = m_ImageView.getVertexCount();
                RxLogWriter.LOG.debug("ImageControl:mouseReleased:vertexCount:" + cnt );
				 // The per-type vertex counts below override the click-based decision: a non-poly
				 // type 20 finishes at 2 vertices, type 21 needs 3 and type 65 needs 2, even after
				 // a right click or double click.
				 if (m_AnnotationType == 20){
				 if( !m_PolyMeasure ){
					 finish = cnt >= 2;
				 }
				RxLogWriter.LOG.debug("ImageControl:mouseReleased:vertexCount:" + cnt + " m_PolyMeasure: " + m_PolyMeasure + " finish: " + finish );
				 }
				if (m_AnnotationType == 21) {
					finish = cnt >= 3;
				}
				if (m_AnnotationType == 65) {
					finish = cnt >= 2;
				}
				RxLogWriter.LOG.debug("ImageControl:mouseReleased: finishAnnotation: " + finish );
				if( finish ) {
					m_ImageView.finishAnnotation(pnt.x, pnt.y, e.isShiftDown());
					m_InAnnotation = false;
					repaintFrame();
					updateAnnotationBrowser();
					// In smile design mode the newly finished annotation, taken as the last in the
					// image list, is recorded as one undo step.
					if( SMILEDESIGN ){
						if (m_ImageView.getCImage() !=null && m_ImageView.getCImage().getCAnnotations() != null) {
							CAnnotation lastAnn = (CAnnotation) m_ImageView.getCImage().getCAnnotations().getLast();
							UndoHistoryAnnotations.createUndoHistoryStep(ImageControl.this, lastAnn,
									UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
						}
					}
				}  else {
					RxLogWriter.LOG.debug("ImageControl:mouseReleased: NOT finishAnnotation");
				}
			}
		}
	}

    // Filter for ceph image.
	private class CephFilterListener extends ImgListener {

		private final Point        m_Anchor = new Point(-1, -1);
		private CAnnotation        m_SelectedAnnotation = null;
		private boolean            m_Dragged = false;

		public void mouseClicked(MouseEvent e) {

		}

		public void mousePressed(MouseEvent e) {

			if (m_ImageView == null)
				return;

			int x = e.getX();
			int y = e.getY();
			// Any annotation can be grabbed here, not only selected ones; all selections are
			// cleared right after.
			boolean selectedOnly = false;
			m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, selectedOnly);
			if (m_SelectedAnnotation != null) {
				m_Anchor.x = x;
				m_Anchor.y = y;
			} else {
				m_Anchor.x = -1;
				m_Anchor.y = -1;
			}
			m_ImageView.deselectAnnotations();
		}

		public void mouseDragged(MouseEvent e) {

			if (m_SelectedAnnotation != null) {
				m_Dragged = true;
				if (m_SelectedAnnotation != null && (m_Anchor.x > 0 && m_Anchor.y > 0) && m_Dragged) {
					// Ceph filter annotations move only horizontally: the y coordinate is pinned
					// to the anchor.
					m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, e.getX(), m_Anchor.y);
					m_Anchor.x = e.getX();
					m_Anchor.y = m_Anchor.y;
					repaintFrame();
				}
			}
		}

		public void mouseReleased(MouseEvent e) {

			// The release position is forwarded to the adjustment dialog even when no annotation
			// was grabbed.
			if( m_AdjustmentDlg != null )
				m_AdjustmentDlg.mouseDragged(e.getX(), e.getY());

			if (m_SelectedAnnotation != null) {
				if (m_Anchor.x > 0 && m_Anchor.y > 0 && m_Dragged) {
						m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, e.getX(), m_Anchor.y);
					repaintFrame();
				}
			}

			m_SelectedAnnotation = null;
			m_Dragged = false;
		}
	}

	private final class CalibrationListener extends DrawListener{

		private CalibrationListener(){
			super();
		}

		@Override
		public void mouseReleased(MouseEvent e) {

			CAnnotation ann = m_ImageView.getAnnotation();
			double length = 0;
			if( ann != null && ann.getType() == 50){
				int x1 = ann.getAnnotation().getX1();
				int y1 = ann.getAnnotation().getY1();
				int x2 = ann.getAnnotation().getX2();
				int y2 = ann.getAnnotation().getY2();
				// Line length in image pixels, e.g. (0,0) to (3,4) gives 5.
				length = Math.sqrt( (x2-x1) * (x2-x1) + (y2-y1) * (y2-y1) );
			}
			// A type 50 line ends calibration when it is longer than 1 pixel, or on a right click
			// or double click; otherwise the normal drawing release runs.
			if( ann != null && ann.getAnnotation() != null && ann.getType() == 50 &&
					( length > 1 || SwingUtilities.isRightMouseButton(e) || e.getClickCount() == 2 )){

				// A zero-length line is discarded without adding a calibration.
				if( length > 0 ){
					addCalibration(length);
					m_ImageView.resetAnnotation();
					m_InAnnotation = false;
					if( m_Parent != null && m_Parent.m_CalibrationButton != null) {
						m_Parent.m_CalibrationButton.setSelected(false);
						if( SMILEDESIGN ){
							if( m_Parent != null ){
								m_Parent.onCalibrationModeFinished();
							}

						}
					}
					repaint();
					repaintFrame();
					// The browser update is queued to run after the current mouse event has
					// finished.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {

							if( m_Parent != null ){
								m_Parent.updateAnnotationObjectBrowser(ImageControl.this);
							}
						}
					});
				} else {
					m_ImageView.resetAnnotation();
					repaint();
					repaintFrame();
				}
			} else {
				super.mouseReleased(e);
				repaint();
			}
		}
		
	}
}
