package belsatec.ui;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

    protected ImageView m_ImageView;
    protected ImagePanel m_ImagePanel;
    private AdjustmentDlg m_AdjustmentDlg;
    public OverviewDlg m_OverviewDlg;

    private int m_X, m_Y;
    public MultiImageFrame m_Parent;

    private ImgListener m_CurrentListener;
    private MagnifierListener m_MagnListener;
    private int m_SubImgSize = 10;
    private FlashlightSettings m_FlashSettings;
    private int m_MaginifierMode = 0;

    private static final Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
    private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
    public boolean SMILEDESIGN;

    private volatile boolean m_AnnotationDragged = false;

    /**
     * Handles panning, contrast dragging, selection and the context popup. Which buttons pan is
     * set by the drag flags. A drag with a button that does not pan adjusts contrast instead.
     */
    public final class PanListener extends ImgListener {
        private final Point m_ScrollAnchor = new Point(0, 0);
        boolean m_AdjustContrastIsOn = false;
        boolean m_bClickedReadyForPopup = false;
        private boolean m_AdjustEnabled = true;

        private boolean m_DragOnLeftMouse = true;
        private boolean m_DragOnMiddleMouse = false;
        private boolean m_DragOnRightMouse = false;

        private boolean m_DraggingOn = false;

        public static final int DEFAULT_MODE = 0;
        public static final int RIGHT_BUTTON = 1;
        public static final int ANY_BUTTON = 2;
        public static final int ADJUSTMENT = 3;

        private static final boolean DEBUG = false;

        private IImageControlMouseListener m_ExternalMouseListener;

        public boolean isAdjustmentMode() {
            return m_AdjustContrastIsOn;
        }

        @Override
        public void mousePressed(java.awt.event.MouseEvent e) {

            // Stays true if the external handler consumes the press. It is cleared again at the
            // end of a press that is handled here.
            m_AdjustContrastIsOn = true;
            m_bClickedReadyForPopup = true;
            if (m_Parent != null) {
                m_Parent.setSelectedCtrl(ImageControl.this);
            }

            if (mouseEventHandler(e)) {
                return;
            }

            boolean bHandle = ( (m_DragOnLeftMouse  && SwingUtilities.isLeftMouseButton(e)) ||
                                (m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) ||
                                (m_DragOnRightMouse  && SwingUtilities.isRightMouseButton(e)) );
            Point p = e.getPoint();
            if (bHandle) {
                clampToCrop(p);
                if (m_ImageView != null){
                    m_ImagePanel.setCursor(m_HandCursor);
                    m_DraggingOn = true;
                    // The anchor is set before startScroll, so the first drag delta is measured
                    // from the press point.
                    m_ScrollAnchor.x = (int) p.getX();
                    m_ScrollAnchor.y = (int) p.getY();
                    m_ImageView.startScroll();
                }
            }
            else{
                // The anchor is recorded even when this button does not pan. A contrast drag with
                // that button then measures its first delta from the press point too.
                m_ScrollAnchor.x = (int) p.getX();
                m_ScrollAnchor.y = (int) p.getY();
                m_DraggingOn = false;
            }
            m_AdjustContrastIsOn = false;
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e) {
            if (mouseEventHandler(e)) {
                return;
            }
            // While the magnifier is active, a right click cycles magnifier modes, so no popup is
            // shown for it.
            if (m_CurrentListener == m_MagnListener && m_CurrentListener != null) {
                m_bClickedReadyForPopup = false;
                RxLogWriter.LOG.debug("mouseReleased - m_MagnListener is active, disable popup");
            }

            boolean bHandle = true;
            if (bHandle) {
                Point pnt = e.getPoint();
                clampToCrop(pnt);
                if (m_DraggingOn) m_ImagePanel.setCursor(null);

                // Either check counts, because the platform popup trigger fires on press on some
                // systems and on release on others.
                boolean popupTrigger = e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e);
                // m_bClickedReadyForPopup is cleared by a contrast drag, so releasing after
                // adjusting contrast does not open the popup.
                if (popupTrigger && m_AdjustEnabled && !m_AdjustContrastIsOn && m_bClickedReadyForPopup) {
                    if (m_Parent != null && m_Parent.m_ImgOverviewListener != null) {
                        Point p = e.getComponent().getLocationOnScreen();
                        // The listener gets screen coordinates: the panel point plus the
                        // component's on-screen origin.
                        m_Parent.m_ImgOverviewListener.imageRightClicked(m_ImageView.getViewImage(), (int)pnt.getX() + p.x,
                                (int)pnt.getY() + p.y);
                    }
                    showPopup((int)pnt.getX(), (int)pnt.getY());
                }

                m_DraggingOn = false;
            }
            m_AdjustContrastIsOn = false;
            
            // Re-arms the popup for the next click, except while the magnifier is active.
            if (m_CurrentListener != m_MagnListener || m_CurrentListener == null) {
                m_bClickedReadyForPopup = true;
            }
        }

        @Override
        public void mouseDragged(java.awt.event.MouseEvent e) {
            if (mouseEventHandler(e)) {
                return;
            }

            boolean bHandle = ( (m_DragOnLeftMouse  && SwingUtilities.isLeftMouseButton(e)) ||
                                (m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) ||
                                (m_DragOnRightMouse  && SwingUtilities.isRightMouseButton(e)) );
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (bHandle && m_ImageView != null) {
                // Deltas are per event, because the anchor moves to the current point after each
                // scroll. For example, anchor (100,50) and point (104,47) give scroll(4,-3).
                int deltaX = pnt.x - m_ScrollAnchor.x;
                int deltaY = pnt.y - m_ScrollAnchor.y;
                m_ImageView.scroll(deltaX, deltaY);
                m_ImagePanel.repaint();
                if (m_OverviewDlg != null) {
                    m_OverviewDlg.getInnerPanel().repaint();
                }
                m_ScrollAnchor.x = pnt.x;
                m_ScrollAnchor.y = pnt.y;
                m_DraggingOn = true;
            }

            // dragging with a button not used for panning adjusts the contrast
            if (m_AdjustEnabled && ((!m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) || (!m_DragOnRightMouse && SwingUtilities.isRightMouseButton(e)))) {
                if (m_ImageView == null) {
                    return;
                }
                int deltaX = pnt.x - m_ScrollAnchor.x;
                int deltaY = pnt.y - m_ScrollAnchor.y;
                // Contrast is left unchanged while an ROI is active, but the anchor still follows
                // the mouse.
                if (m_Parent != null && getActiveROI() == null) {
                    m_Parent.adjustContrast(deltaX, deltaY);
                }
                m_ScrollAnchor.x = pnt.x;
                m_ScrollAnchor.y = pnt.y;
                m_AdjustContrastIsOn = true;
                m_DraggingOn = false;
                // Blocks the popup on the release that ends this drag.
                m_bClickedReadyForPopup = false;
            }
        }

        @Override
        public void mouseClicked(java.awt.event.MouseEvent e) {
            if (mouseEventHandler(e)) {
                return;
            }
            boolean bHandle = ( (m_DragOnLeftMouse  && SwingUtilities.isLeftMouseButton(e)) ||
                                (m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) ||
                                (m_DragOnRightMouse  && SwingUtilities.isRightMouseButton(e)) );
            if (!bHandle) {
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            // Keeps a single selection across the parent's controls. Every view is cleared first,
            // then this one is selected.
            if (m_ImageView != null && !m_ImageView.isSelected()) {
                if (m_Parent != null) {
                    for (ImageControl ic : m_Parent.m_ImageControls) {
                        if (ic.getImageView() != null) {
                            ic.getImageView().setSelected(false);
                            ic.setBorder();
                            ic.repaint();
                        }
                    }
                }

                if (m_ImageView != null && !m_ImageView.isSelected()) {
                    m_ImageView.setSelected(true);
                    setBorder();
                    repaint();
                }
            }
        }

        public void setMouseEventHandler(IImageControlMouseListener ml) {
            m_ExternalMouseListener = ml;
        }

        /**
         * The external listener gets the event first. A true result makes PanListener skip its own
         * handling.
         */
        private boolean mouseEventHandler(MouseEvent e) {
            if (m_ExternalMouseListener != null) {
                boolean bHandled = m_ExternalMouseListener.mouseEventHandled(e);
                return bHandled;
            }
            return false;
        }

        /**
         * No button pans in this mode. A middle or right drag adjusts contrast, and a left drag
         * does nothing.
         */
        public void setAdjustmentMode() {
            RxLogWriter.LOG.debug("PanListener::setAdjustmentMode()");
            m_DragOnLeftMouse   = false;
            m_DragOnMiddleMouse = false;
            m_DragOnRightMouse  = false;
            m_AdjustEnabled     = true;
        }

        public void setDragOnMousekey(boolean left, boolean middle, boolean right) {
            m_DragOnLeftMouse   = left;
            m_DragOnMiddleMouse = middle;
            m_DragOnRightMouse  = right;
            // Without SMILEDESIGN the arguments are overridden: only the left button pans, and
            // contrast adjustment stays on.
            if (!SMILEDESIGN) {
                m_DragOnLeftMouse = true;
                m_DragOnMiddleMouse = false;
                m_DragOnRightMouse = false;
                m_AdjustEnabled = true;
            } else {
                // When the right button pans, contrast adjustment is turned off so a right drag is
                // not taken as both.
                if (m_DragOnRightMouse) {
                    m_AdjustEnabled = false;
                } else if (!SMILEDESIGN) {
                    m_AdjustEnabled = true;
                }
            }
        }

        /**
         * Restores left-button panning. With SMILEDESIGN set, m_AdjustEnabled keeps its current
         * value.
         */
        public void setDefaultMode() {
            RxLogWriter.LOG.debug("PanListener::setDefaultMode()");
            m_DragOnLeftMouse   = true;
            m_DragOnMiddleMouse = false;
            m_DragOnRightMouse  = false;
            if (!SMILEDESIGN) {
                m_AdjustEnabled = true;
            } else {
                if (m_DragOnRightMouse) {
                    m_AdjustEnabled = false;
                } else if (!SMILEDESIGN) {
                    m_AdjustEnabled = true;
                }
            }
        }

        public boolean dragOnRightButton() {
            return m_DragOnRightMouse;
        }
    }

    private final class MagnifierListener extends ImgListener {
        @Override
        public void mouseEntered(java.awt.event.MouseEvent e) {
        }

        @Override
        public void mouseExited(java.awt.event.MouseEvent e) {
            if (m_ImageView != null) {
                // -1 marks the cursor as outside the panel.
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        @Override
        public void mouseMoved(java.awt.event.MouseEvent e) {
            if (m_ImageView != null) {
                m_X = e.getX();
                m_Y = e.getY();
                repaintFrame(false);
            }
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e) {
            // a single right click cycles through the magnifier modes
            if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
                // Cycles modes 0 to 4, so 4 wraps back to 0.
                m_MaginifierMode += 1;
                m_MaginifierMode %= 5;
                repaintFrame(false);
            }
        }
    }

    private final class FlashlightListener extends ImgListener {

        @Override
        public void mouseEntered(java.awt.event.MouseEvent e) {
        }

        @Override
        public void mouseExited(java.awt.event.MouseEvent e) {
            if (m_ImageView != null) {
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        @Override
        public void mouseMoved(java.awt.event.MouseEvent e) {
            if (m_ImageView != null) {
                m_X = e.getX();
                m_Y = e.getY();
                repaintFrame(false);
            }
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e) {
            // a single right click cycles through the flashlight filters
            if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
                // Cycles filter types 0 to 5. The setup dialog, if open, is rebuilt so it shows
                // the new filter.
                m_FlashSettings.setFilterType((m_FlashSettings.getFilterType() + 1) % 6);
                if (m_AdjustmentDlg != null && m_AdjustmentDlg instanceof FlashlightSetupDlg) {
                    m_AdjustmentDlg.create_GUI();
                    repaintFrame(false);
                }
            }
        }

        @Override
        public void mouseDragged(java.awt.event.MouseEvent e) {
        }
    }

    /**
     * Resizes the sub-image with the wheel and keeps it between 80 and the panel's smaller side.
     */
    private final class FlashMouseWheelListener implements MouseWheelListener {

        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            int w = getWidth();
            int h = getHeight();
            int m = Math.min(w, h);
            m = Math.max(0, m);
            // Each event changes the size by scroll amount × rotation × 5. For example, 3 × 1 × 5
            // adds 15, and 3 × -1 × 5 subtracts 15.
            m_SubImgSize = m_SubImgSize + mwe.getScrollAmount() * mwe.getWheelRotation() * 5;
            int nMaxSize = (int) (m * 1.0);
            if (m_SubImgSize >= nMaxSize) {
                m_SubImgSize = nMaxSize;
            }
            // The lower bound is applied last, so the size is 80 even when the panel is smaller
            // than 80.
            if (m_SubImgSize < 80) {
                m_SubImgSize = 80;
            }
            repaintFrame(false);
            updateOverview();
        }
    }

    /**
     * Draws, moves and selects annotations. Only type 9 annotations are kept as the selected ROI.
     */
    private class ROIListener extends ImgListener {
        private final Point m_Anchor = new Point(-1, -1);
        private int m_AnnotationType;
        protected boolean m_InAnnotation;
        private CAnnotation m_SelectedROI = null;
        private boolean m_Dragged = false;

        public void setAnnotationType(int annotationType) {
            this.m_AnnotationType = annotationType;
            this.m_InAnnotation = false;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            // A type 9 ROI cannot be drawn on a stacked SmartPan image. The user is warned and the
            // press is ignored.
            if (m_AnnotationType == 9 && isStackedControl() && m_ImageView.getViewImage() != null
                    && m_ImageView.getViewImage().getCImage().isSmartPanImage()) {
                JOptionPane.showMessageDialog(ImageControl.this, ResImg.T_ROI_NOT_WORKING_WITH_STACKS, ResImg.L_ROI, JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (m_ImageView != null) {
                int x = e.getX();
                int y = e.getY();
                // A new annotation starts only when none is in progress and no ROI is selected.
                // Otherwise the press only sets the anchor for moving the selected ROI.
                if (!m_InAnnotation && m_SelectedROI == null) {
                    m_ImageView.startAnnotation(x, y, m_AnnotationType);
                    m_ImageView.deselectAnnotations(9);
                    CAnnotation roi = m_ImageView.getAnnotation();
                    if (roi != null && m_Parent != null) {
                        roi.setColor(Color.BLUE);
                        // The new ROI takes its ID from the parent.
                        roi.getAnnotation().setAnnotationID(m_Parent.getROI_ID());
                    }
                    m_InAnnotation = true;
                }
                m_Anchor.x = x;
                m_Anchor.y = y;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Cleared on every drag event and set again only when something actually moved.
            m_AnnotationDragged = false;
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            m_Dragged = true;
            if (m_SelectedROI != null) {
                // The anchor starts at (-1,-1), so a move needs a recorded press. A press on row
                // or column 0 also skips the move.
                if (m_Anchor.x > 0 && m_Anchor.y > 0) {
                    m_ImagePanel.setCursor(m_HandCursor);
                    m_ImageView.moveAnnotation(m_SelectedROI, null, m_Anchor.x, m_Anchor.y, e.getX(), e.getY());
                    m_Anchor.x = e.getX();
                    m_Anchor.y = e.getY();
                    m_AnnotationDragged = true;
                    repaintFrame();
                }
            } else if (SwingUtilities.isLeftMouseButton(e) && m_ImageView != null) {
                boolean changeAnnoation = m_ImageView.dragAnnotation(e.getX(), e.getY());
                if (changeAnnoation) {
                    m_AnnotationDragged = true;
                    repaintFrame();
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            m_AnnotationDragged = false;
            // An annotation is finished only after a drag. A plain click leaves it in progress
            // until mouseClicked resets it.
            if (m_Dragged && m_SelectedROI == null && m_ImageView != null && m_InAnnotation) {
                boolean finish = true;
                CAnnotation roi = m_ImageView.getAnnotation();
                if (roi != null) {
                    // The just-drawn annotation becomes the selected ROI, so a later press moves
                    // it instead of starting a new one.
                    m_SelectedROI = roi;
                    roi.setSelected(true);
                }
                if (finish) { 
                    m_ImageView.finishAnnotation(e.getX(), e.getY());
                    m_InAnnotation = false;
                    if (m_Parent != null) {
                        m_Parent.activateROI(getActiveROI());
                    }
                }
            }
            // Once no annotation is in progress, the view image is regenerated so the display
            // reflects the annotation changes.
            if (!m_InAnnotation) {
                CDecodedImage cdimage = m_ImageView.getViewImage();
                if (cdimage != null) {
                    cdimage.regenerateImage();
                }
                m_ImageView.resetDisplayImage();
            }
            m_ImagePanel.setCursor(m_SelectionCursor);

            repaintFrame();
            m_Dragged = false;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            boolean selectedOnly = false;
            // After the hit test, any in-progress annotation is dropped and all annotations are
            // deselected.
            CAnnotation anno = m_ImageView.selectAnnotation(e.getX(), e.getY(), selectedOnly);
            m_InAnnotation = false;
            m_ImageView.resetAnnotation();
            m_ImageView.deselectAnnotations();

            if (anno == null) {
                m_SelectedROI = null;
                repaintFrame();
                if (m_Parent != null) {
                    m_Parent.activateROI(null);
                }
            } else {
                // Annotations other than type 9 are not kept selected here, and the parent's
                // active ROI is cleared.
                if (anno.getType() != 9) {
                    anno.setSelected(false);
                    repaintFrame();
                    if (m_Parent != null) {
                        m_Parent.activateROI(null);
                    }
                } else {
                    anno.setSelected(true);
                    m_SelectedROI = anno;
                    repaintFrame();
                    if (m_Parent != null) {
                        m_Parent.activateROI(anno);
                    }
                }
            }
        }

        /**
         * Clears the selected ROI and any in-progress annotation, and clears the parent's active
         * ROI.
         */
        public void resetListener() {
            m_SelectedROI = null;
            m_InAnnotation = false;
            m_ImageView.resetAnnotation();
            if (m_Parent != null) {
                m_Parent.activateROI(null);
            }
        }
    }
}
