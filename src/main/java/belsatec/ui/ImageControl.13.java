package belsatec.ui;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Level;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxTextField;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeveLib;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.Implant;

/**
 * This panel shows an ImageView and switches mouse listeners for each mode: implant placement,
 * annotation selection, adjustment drags and contrast reference picking.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener,
        ModelChangeListener {


    protected ImageView m_ImageView;
    /**
     * This holds the views of a stack. The stack scroll bar is shown only when it holds more than
     * one.
     */
    private ArrayList<ImageView> m_ImageViewStack = new ArrayList<>();

    protected ImagePanel m_ImagePanel;

    private JPanel m_AnnotationPanel;
    private RxTextField m_AnnotationWidth;
    private JPanel m_AnnotationColor;
    /**
     * This is the annotation whose width and color options are shown. It is null whenever the
     * options panel is hidden.
     */
    private CAnnotation m_AnnotationSelection;

    private JPanel m_ToolBarPanel;
    private JPanel m_ToolBar;

    private AdjustmentDlg m_AdjustmentDlg;

    public MultiImageFrame m_Parent;

    private static final Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
    private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");

    protected boolean m_AllowIPoperations = true;
    protected boolean m_RefreshMainFrame = false;

    private JScrollBar m_StackScrollBar;

    private ImplantActionController m_ActionController;

    static final boolean DEBUG = false;

    private class ImplantAddListener extends ImgListener {
        private int m_AnnotationType;
        protected boolean m_InAnnotation;
        private CImplantLib m_ImplantLib;
        private CSleeveLib m_SleeveLib;
        private RectangularShape m_ImplantShape;
        private int m_ToothNumber = 0;

        private final Point m_Anchor = new Point(-1, -1);
        private CAnnotation m_SelectedAnnotation = null;
        private AnnotationVertex m_SelectedVertex = null;
        private boolean m_Dragged = false;
        private int m_MousePressedX = -1;
        private int m_MousePressedY = -1;
        private boolean m_DoubleClicked = false;

        public void setImplantType(CImplantLib implant) {
            m_ImplantLib = implant;
        }

        public void setSleeveType(CSleeveLib sleeve) {
            m_SleeveLib = sleeve;
        }

        public void setToothNumber(int toothNumber) {
            m_ToothNumber = toothNumber;
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // The ghost implant and the hidden cursor are both restored when the pointer leaves
            // the panel.
            if (m_ImageView != null) {
                //Remove ghost implant from the image.
                m_ImageView.removeImplantCursorShape();
                m_ImagePanel.setCursor(m_SelectionCursor);
                m_ImagePanel.repaint();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (m_ImageView != null) {
                //Hide the cursor while the implant outline follows the mouse.
                 m_ImagePanel.setCursor(null);
                m_ImageView.setImplantCursorShape(e.getPoint(),m_ImplantLib);
                m_ImagePanel.repaint();
            }
        }

        /**
         * Add an implant
         */
        public void mousePressed(MouseEvent e) {
            // m_ImplantLib is used without a check, so setImplantType must have been called before
            // the first press.
            if (m_ImageView != null) {
                Implant implant = new Implant();
                // The ID comes from the clock, cut to an int. It is read back below as id.
                implant.setImplantID((int) System.currentTimeMillis());
                implant.setImageID(m_ImageView.getCImage().getImageID());
                implant.setName("");
                implant.setModel(m_ImplantLib.getModel());
                implant.setProductLine(m_ImplantLib.getProductLine());
                implant.setManufacturer(m_ImplantLib.getManufacturer());
                implant.setColor(m_ImplantLib.getColor().getRGB());
                implant.setToothNumber(m_ToothNumber);
                implant.setCollarLength(m_ImplantLib.getCollarLength());
                implant.setOcclusalDiam(m_ImplantLib.getOcclusalDiameter());
                implant.setApicalDiam(m_ImplantLib.getApicalDiameter());
                implant.setDisplayDiam(m_ImplantLib.getDisplayDiameter());
                implant.setImplantLibID(m_ImplantLib.getExternalId());
                implant.setSourceFile(m_ImplantLib.getSourceFile());

                // In millimeters
                double len = m_ImplantLib.getLength();
                implant.setImplantLength(len);

                // In pixels
                len /= m_ImageView.getCImage().getCalibScale();

                Point offset = m_ImageView.getOffset();
                double scale = m_ImageView.getImageScale();
                double zoom = m_ImageView.getZoomFactor();
                // This maps the panel point to image pixels by removing the view offset and the
                // zoom. For example, a click at x 300 with offset 100 and zoom 2 gives image x
                // 100.
                double x = (e.getX() - offset.x) / zoom;
                double y = (e.getY() - offset.y) / zoom;
                implant.setOcclusalX(x);
                implant.setOcclusalY(y);
                implant.setApicalX(x);
                // The implant starts upright: the apical point lies straight below the occlusal
                // point, one implant length further down in image pixels.
                implant.setApicalY(y + len);
                implant.setVisibility(2);

                CImplant cimpl = new CImplant(implant);

                if (cimpl.isGenericCrown()) {
                    // Invalid tooth number
                    cimpl.getImplant().setToothNumber(0);
                }

                addImplant(cimpl);

                int id = implant.getImplantID();

                // Leave the placement mode and return to annotation selection.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setDefaultMode();
                        setPanMode(true);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {

                                setAnnotationSelectionMode(true);
                            }
                        });
                    }
                });

            }
        }

    }

    /**
     * This is set during annotation, implant or adjustment drags and cleared on press, click and
     * release. It is volatile, so other threads read the current value.
     */
    private volatile boolean m_AnnotationDragged = false;
    private PickColorListener m_PickColorListener;

    private CloneBrushListener m_CloneBrushListener;
    public boolean m_RotateAndScaleCrop;

    private ClickDotsListener m_SmileDesignIntraAlignListener;

    /**
     * Mouse Listener when in Annotation Selection Mode.
     */
    private final class AnnotationListener extends ImgListener {
        private final Point m_Anchor = new Point(-1, -1);
        private CAnnotation m_SelectedAnnotation = null;
        private AnnotationVertex m_SelectedVertex = null;
        private boolean m_Dragged = false;
        private boolean m_ShowRightClickMenu = true;

        /**
         * Catch the currently selected annotation if any is at mouse point. If
         * no annotation exists at mouse point, deselect any currently selected
         * annotation
         */
        public void mousePressed(MouseEvent e) {
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            m_ShowRightClickMenu = true;
            // A right click while annotations are selected only clears the selection, and it turns
            // off the right-click menu for this press.
            if(m_ImageView!=null && getSelectedAnnoCount()>0 && SwingUtilities.isRightMouseButton(e))
            {
                m_ImageView.deselectAnnotations();
                m_ShowRightClickMenu = false;
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (m_ImageView != null) {
                int x = pnt.x;
                int y = pnt.y;
                boolean selectedOnly = true;
                m_SelectedVertex = null;

              // selectAnnotation affects the selection.
                m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
                if(m_SelectedAnnotation == null)
                {
                    m_ImageView.deselectAnnotations(); // clear possibly selected annotation
                }
                //a ROI annotation is kept as the only selected annotation
                if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==9)
                {
                    m_ImageView.deselectAnnotations(); // clear possibly selected annotation
                    m_SelectedAnnotation.setSelected(true);
                }
                // A type 51 hit is not kept for dragging. It falls through to the branch below
                // that hides the options panel and selects an implant instead.
                if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==51)
                {
                    m_SelectedAnnotation = null;
                }
                if (m_SelectedAnnotation != null) {
                    m_Anchor.x = x;
                    m_Anchor.y = y;
                    m_ImagePanel.setCursor(m_HandCursor);
                    Point offset = m_ImageView.getOffset();
                    if (offset != null) {
                        // Vertex lookup takes offset-relative panel coordinates and the zoom. If
                        // there is no offset, m_SelectedVertex stays null.
                        m_SelectedVertex = m_SelectedAnnotation.getVertexAt(x - offset.x, y - offset.y, getZoomFactor());
                    }
                    RxLogWriter.LOG.debug("AnnotationListener keyPressed  selected ann: " + m_SelectedAnnotation.getType() + "  " + m_SelectedAnnotation.getText());
                } else {
                    // make sure Annotation panel is hidden  when nothing is selected.
                    m_AnnotationPanel.setVisible(false);
                    m_AnnotationSelection = null;

                    m_Anchor.x = -1;
                    m_Anchor.y = -1;

                    //Toggle Implant Selection
                    m_ImageView.selectImplant(e.getPoint());

                    if(m_ActionController!=null)
                    {
                        m_ActionController.setCurrentImplant(m_ImageView.getImplant());
                    }
                    // Update to selected implant changes.
                    repaintFrame();
                }
            }
        }



        /**
         * If we are dragging an annotation, move the selected annotation by
         * dragged amount
         */
        public void mouseDragged(MouseEvent e) {
            // This flag is cleared on every event and set again only when this drag actually moved
            // an annotation or an implant.
            m_AnnotationDragged = false;
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (m_SelectedAnnotation != null) {
                m_Dragged = true;
                if (m_Dragged) {
                    m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex,
                            m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);
                    // The anchor follows the mouse, so each moveAnnotation call gets only the step
                    // since the last event.
                    m_Anchor.x = pnt.x;
                    m_Anchor.y = pnt.y;
                    repaintFrame();
                    m_AnnotationDragged = true;
                    if (m_Parent != null) {
                    }
                }
            }
            // An implant is moved independently of the annotation, using the unclamped event
            // point.
            if (m_ImageView != null && m_ImageView.implantSelected()) {
                m_ImageView.moveImplant(e.getPoint());
                m_AnnotationDragged = true;
                repaintFrame();
            }
        }

        /**
         * Mouse released, deselect currently selected annotation if any. Set
         * Cursor.
         */
        public void mouseReleased(MouseEvent e) {
            m_AnnotationDragged = false;
            // The ROI is captured before m_SelectedAnnotation is cleared below, so that it can be
            // activated at the end.
            CAnnotation roianno = null;
            if (m_SelectedAnnotation != null && m_SelectedAnnotation.getType() == 9) {
                roianno = m_SelectedAnnotation;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (m_SelectedAnnotation != null && m_Dragged) {
                if (m_ImageView != null) {
                    // This applies the final step from the last drag point to the release point.
                    m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex,
                            m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);
                    // Moving an ROI changes the view image, so it is regenerated and the display
                    // image is reset.
                    if (m_SelectedAnnotation.getType() == 9) {
                        CDecodedImage cdimage = m_ImageView.getViewImage();
                        if (cdimage != null) {
                            cdimage.regenerateImage();
                        }
                        m_ImageView.resetDisplayImage();
                    }
                }
                repaintFrame();
            }
            m_SelectedAnnotation = null;
            m_ImagePanel.setCursor(m_SelectionCursor);
            m_Dragged = false;

            if (m_ImageView != null && m_ImageView.implantSelected()) {
                // An edited implant updates the controller's current implant. A plain click only
                // makes it current.
                if (m_ImageView.implantEdited()) {
                    if(m_ActionController!=null)
                    {
                        m_ActionController.updateCurrentImplant(m_ImageView.getImplant());
                    }
                } else {
                    //The implant has just been clicked.

                    if(m_ActionController!=null)
                    {
                        m_ActionController.setCurrentImplant(m_ImageView.getImplant());
                    }
                }
            }
            if (roianno != null && m_Parent != null) {
                m_Parent.activateROI(roianno);
            }
        }

        /**
         * If no annotation is selected, try to select a text annotation at
         * mouse point and put it into edit mode after double click.
         */
        public void mouseClicked(MouseEvent e) {
            m_AnnotationDragged = false;
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (m_ImageView != null) {
                if (e.getClickCount() == 2) {
                    int x = pnt.x;
                    int y = pnt.y;
                    boolean selectedOnly = true;
                    // A double click first looks only among selected annotations, then among all
                    // of them. Only type 11 opens the text editor.
                    m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, selectedOnly);
                    if (m_SelectedAnnotation == null) {
                        selectedOnly = false;
                        m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, selectedOnly);
                    }
                    if (m_SelectedAnnotation != null
                            && m_SelectedAnnotation.getType() == 11) {
                        editTextAnnotation(m_SelectedAnnotation);
                    }
                } else {
                    // On single click.
                    {
                    if (m_SelectedAnnotation == null) {
                        boolean selectedOnly = false;
                        CAnnotation anno = m_ImageView.selectAnnotation(pnt.x, pnt.y, selectedOnly);
                        if (anno != null) {
                            // Clicking an ROI deselects the other type 9 annotations, so exactly
                            // one ROI is selected, and then activates it.
                            if(anno!=null && anno.getType() == 9){
                                m_ImageView.deselectAnnotations(9);
                                anno.setSelected(true);
                                if (m_Parent != null) {
                                    m_Parent.activateROI(anno);
                                }
                            }
                            else if(!anno.isSelected() || anno.getType()==65)
                            {
                                m_AnnotationPanel.setVisible(false);
                                m_AnnotationSelection = null;

                                m_ToolBar.repaint();

                            }
                            else {
                                // Repeated single clicks on an annotation shows the annotation color and size options.
                                m_AnnotationSelection = anno;

                                m_AnnotationPanel.setVisible(true);
                                m_ToolBarPanel.invalidate();
                                double s = m_AnnotationSelection.getAnnotation().getAnnotationSize();
                                // Sizes below 1 are raised to 1, and the field shows size / 100.
                                // For example, 250 shows as 2.5 and 0 shows as 0.01.
                                if (s < 1) {
                                    s = 1;
                                }
                                m_AnnotationWidth.setDoubleValue(s / 100.0);
                                Color c = anno.getColor();
                                // If the annotation has no color, white is shown.
                                if (c == null) {
                                    c = Color.WHITE;
                                }
                                m_AnnotationColor.setBackground(c);
                            }
                        } else {
                            //get default ROI and deselect
                            m_ImageView.deselectAnnotations(9);
                            m_AnnotationPanel.setVisible(false);
                            m_AnnotationSelection = null;
                            if (m_Parent != null) {
                                m_Parent.activateROI(anno);
                            }
                            m_ToolBar.repaint();
                        }
                        repaintFrame();
                        updateAnnotationBrowser();
                    }
                }}
            }



            // Every click ends with no held annotation and the selection cursor, whatever branch
            // ran.
            m_SelectedAnnotation = null;
            m_ImagePanel.setCursor(m_SelectionCursor);
        }

        /**
         * ann must not be null, because it is marked selected before any check. Only a click count
         * above 1 on type 11 opens the editor.
         */
        public void setSelected(CAnnotation ann, int clickCount) {
            m_SelectedAnnotation = ann;
            ann.setSelected(true);
            if (clickCount > 1) {
                if (m_SelectedAnnotation != null && m_SelectedAnnotation.getType() == 11) {
                    editTextAnnotation(m_SelectedAnnotation);
                }
            }
        }
    }

    /**
     * Mouse listener that turns mouse drags into adjustment changes
     */
    private final class AdjustmentListener extends ImgListener {
        private final Point m_ScrollAnchor = new Point(0, 0);
        private double m_ScaleX;
        private double m_ScaleY;

        public void mousePressed(MouseEvent e) {
            if (m_ImageView != null) {
                m_ScrollAnchor.x = e.getX();
                m_ScrollAnchor.y = e.getY();
                m_ImageView.startScroll();
                // Both factors map half the panel height to 50 adjustment units. For example, a
                // 400 pixel high panel gives 0.25 units per pixel.
                m_ScaleX = 50.0 / (getHeight() / 2.0);
                m_ScaleY = 50.0 / (getHeight() / 2.0);
            }
        }

        public void mouseReleased(MouseEvent e) {
            m_AnnotationDragged = false;
        }

        public void mouseDragged(MouseEvent e) {
            m_AnnotationDragged = false;
            if (SwingUtilities.isLeftMouseButton(e) && m_ImageView != null && m_AdjustmentDlg != null) {
                int deltaX = e.getX() - m_ScrollAnchor.x;
                // This is reversed so that dragging upward gives a positive value.
                int deltaY = m_ScrollAnchor.y - e.getY();
                deltaX = (int) (deltaX * m_ScaleX);
                deltaY = (int) (deltaY * m_ScaleY);
                // The anchor moves only once a whole unit has been produced. Slow drags that
                // truncate to 0 keep building up from the old anchor instead of being lost.
                if (deltaX != 0 || deltaY != 0) {
                    m_AdjustmentDlg.mouseDragged(deltaX, deltaY);
                    m_ScrollAnchor.x = e.getX();
                    m_ScrollAnchor.y = e.getY();
                }
                m_AnnotationDragged = true;
            }
        }
    }

    /**
     * Mouse listener to let user select a base start point for optimize
     * contrast
     */
    private final class OptContrastListener extends ImgListener {
        private boolean bStateInImage = false;

        public void mouseEntered(MouseEvent e) {
            Point pt = e.getPoint();
            if (m_ImageView != null) {
                if (m_ImageView.pointInImage(pt.x, pt.y)) {
                    m_ImagePanel.setCursor(m_SelectionCursor);
                }
            } else {
                m_ImagePanel.setCursor(null);
            }
        }

        public void mouseExited(MouseEvent e) {
            Point pt = e.getPoint();
            m_ImagePanel.setCursor(null);
        }

        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Point pt = e.getPoint();

                if (m_ImageView != null) {
                    if (m_ImageView.pointInImage(pt.x, pt.y)) {
                        // mouse is inside image, enable special cursor
                        Point offset = m_ImageView.getOffset();
                        Point pt2 = new Point(pt.x - offset.x, pt.y - offset.y);
                        // The offset and zoom are removed to get image pixel coordinates,
                        // truncated to int.
                        pt2.x = (int) (pt2.x / m_ImageView.getZoomFactor());
                        pt2.y = (int) (pt2.y / m_ImageView.getZoomFactor());
                        m_ImagePanel.setCursor(m_SelectionCursor);
                        optimizeContrastUpdateRefPoint(pt2);
                    } else {
                        // mouse is outside image, restore standard cursor
                        m_ImagePanel.setCursor(null);
                    }
                } else {
                    RxLogWriter.LOG.printf(Level.DEBUG,"OptContrastListener mouseClicked - m_ImageView is null");
                }
            }
        }

        public void mouseMoved(MouseEvent e) {
            if (m_ImageView != null) {
                Point pt = e.getPoint();
                boolean bNewState = m_ImageView.pointInImage(pt.x, pt.y);
                // The cursor and log are updated only when the pointer crosses the image edge, not
                // on every move.
                if (bStateInImage != bNewState) {
                    bStateInImage = bNewState;
                    if (bStateInImage) {
                        RxLogWriter.LOG.printf(Level.DEBUG,"OptContrastListener  mouseMoved inside (%d, %d):\n",
                                e.getX(), e.getY());
                        m_ImagePanel.setCursor(m_SelectionCursor);
                    } else {
                        RxLogWriter.LOG.printf(Level.DEBUG,"OptContrastListener  mouseMoved outside (%d, %d):\n",
                                e.getX(), e.getY());
                        m_ImagePanel.setCursor(null);
                    }

                }
            }
        }
    }

    public void setRefreshMainFrame(boolean bValue) {
        m_RefreshMainFrame = bValue;
    }

    public void setAllowIPoperations(boolean bValue) {
        m_AllowIPoperations = bValue;
    }

    public boolean getAllowIPoperations() {
        return (m_AllowIPoperations);
    }

    /**
     * Showing the toolbar hides and disables the stack scroll bar for smart pan images. Any
     * exception while checking the image leaves the scroll bar unchanged.
     */
    public void setIpToolBarVisible(boolean show) {
        if (m_StackScrollBar != null) {
            if (show) {
                try {
                    if (m_ImageView != null && m_ImageView.getViewImage() != null && m_ImageView.getViewImage().getCImage().isSmartPanImage()) {
                        m_StackScrollBar.setEnabled(false);
                        m_StackScrollBar.setVisible(false);
                    }
                } catch (Exception ex) {

                }
            } else {
                m_StackScrollBar.setEnabled(true);
                // When the toolbar is hidden, the stack scroll bar comes back only if there is
                // more than one view to scroll through.
                if (m_ImageViewStack != null && m_ImageViewStack.size() > 1) {
                    m_StackScrollBar.setVisible(true);
                }
            }

        }

        // The space left for the image has changed, so every stacked view is resized. Without a
        // stack, only the current view is resized.
        if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
            for (ImageView imageView : m_ImageViewStack) {
                imageView.resized(true, false);
            }
        } else if (m_ImageView != null) {
            m_ImageView.resized(true, false);
        }
        revalidate();
        repaintFrame();
    }

    public void setStackScrollBarVisible(boolean show) {
        if (m_StackScrollBar != null) {
            // If the visibility is unchanged, the method returns early and skips the resize and
            // repaint.
            if (m_StackScrollBar.isVisible() == show)
                return;

            m_StackScrollBar.setVisible(show);
            if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
                for (ImageView imageView : m_ImageViewStack) {
                    imageView.resized(true, false);
                }
            } else if (m_ImageView != null) {
                m_ImageView.resized(true, false);
            }
            revalidate();
            repaintFrame();
        }
    }

    public double getZoomFactor() {
        if (m_ImageView != null) {
            return m_ImageView.getZoomFactor();
        }
        // With no view, zoom is 1.0, so coordinates pass through unscaled.
        return 1.0;
    }
}
