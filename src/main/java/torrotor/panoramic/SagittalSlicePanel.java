/*
 * Shows one slice of a volume, taken along the orientation's X direction, and overlays the
 * positions of axial slices, panoramic curves, panoramic contours and autofocus layers and curves.
 * State comes from a SliceModelPanoramic that arrives as the source of slice-change events.
 * sliceChangePerformed dispatches on numeric event IDs and copies slice indices, distances,
 * contour points, splines and the data range into fields. It then calls calcPanIntersections to
 * reduce the 3D points near the current slice to image columns, and either regenerates right away
 * or sets m_SliceGenerationNeeded while generation is switched off. setScale fixes m_ScaleFactor
 * and the offsets that both painting and the mouse handlers use to map between screen and image
 * coordinates. paintPanel draws a cached copy of the image with its rulers, then the cursor
 * overlays.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;

import cyrerex.RomexisLookAndFeel;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;

public class SagittalSlicePanel extends AbstractSlicePanel implements ActionModeChangeListener, IPrintablePanel, IScrollablePanel, AnnotationChangeListener
{

    /**
     * Image row of the current axial slice, read from the "PA" slice of the model and drawn as a
     * horizontal line at m_AxialSlice * scale + yOffset.
     */
    private int m_AxialSlice;
    /**
     * Number of axial panels in the "PA" grid, taken from event 29; it limits how many secondary
     * axial lines are drawn and turns on their labels when above 1.
     */
    protected int m_VisibleAxialCnt;
    /**
     * Grid index of the focused axial panel; lines for indices below it are drawn above the
     * current axial line, and lines for indices above it are drawn below.
     */
    protected int m_FocusAxial;
    /**
     * Spacing between neighbouring axial panels in image pixels: the model's distance in mm
     * divided by m_PixelSize_mm. It is rounded to a whole pixel before each line is placed.
     */
    protected double m_AxialDistance;
    protected int m_PanoramicFocus;

    /**
     * Overlay switches, each toggled by its own action-mode ID in actionModeChangePerformed; all
     * start on.
     */
    private boolean m_ShowPanContour = true;
    private boolean m_ShowAxial = true;
    protected boolean m_ShowAllAxial = true;
    private boolean m_ShowPanoramic = true;
	private boolean m_ShowPanoramicAutofocus = true;
	private boolean m_ShowPanoramicAutofocusLayers = true;
	

    /**
     * Contour points in image coordinates: x is compared with m_Slice and y becomes a column in
     * this view. The empty default lets calcPanIntersections return before anything is loaded.
     */
    private Point2d[] m_PanContourPnts = new Point2d[0];
    /**
     * Panoramic curve samples; only element 0 of each array is read, with x compared to the slice,
     * y used as the column and z used as the height.
     */
    protected ArrayList<RxVector3[]> m_Vec3Spline = null;
	/**
	 * Autofocus layer splines and autofocus curve splines; they are filled only while autofocus is
	 * enabled for this module and are null otherwise.
	 */
	protected ArrayList<ArrayList<RxVector3[]>> m_PanAutofocusLayers = null;
	protected ArrayList<ArrayList<RxVector3[]>> m_PanAutofocusPlane = null;
    

    /**
     * Column positions, in image pixels, where the contour and the panoramic curve cross the
     * current slice, with one entry per crossing after optimizeLines has merged neighbours.
     */
    private int[] m_ContourLines;
    private int[] m_PanoramicLines;
    /**
     * Layer crossing columns and the autofocus curve points (column, z). calcPanIntersections3D
     * resets both to null, so they stay null when autofocus is off.
     */
    private int[] m_PanoramicLinesLayers;
    private Point2d[] m_PanoramicLinesAutofocus;
    
    /**
     * Number of panels and focused index in the "PP" grid; the focus + 1 is drawn as a label on
     * each panoramic line when more than one panel is visible.
     */
    protected int m_VisiblePanoramaCnt;
    protected int m_FocusPanorama;

    /**
     * Set by events 18 and 2; until then paintPanel only clears the panel to black.
     */
    private boolean m_DataAvailable = false;

    private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

    /**
     * Grid indices of the axial and panoramic panels to draw in white, set by event 37; -1 matches
     * no panel.
     */
    protected int m_HighlightedAxial = -1;
    protected int m_HighlightedPanorama = -1;

    /**
     * Data range from the model. m_Min shifts the autofocus curve down by m_Min * scale, so its z
     * values line up with image rows.
     */
    protected int m_Min = 0;
    protected int m_Max = 0;
    
    private static final boolean bDebug = false;


    /**
     * Generation starts switched off, so slice events received before it is switched on only set
     * m_SliceGenerationNeeded.
     */
    public SagittalSlicePanel(CubeOrientation orient, AbstractUI container, ActionController controller, int position, String moduleKey, Color color, ImageController imageController)
    {
        super(controller, imageController, moduleKey, container, position, orient, true);

        m_ActionController = controller;

        m_Dir = m_Orientation.DIR_X;
        m_Color = color;
        BORDER = 1;

        m_GenerationState = false;
        m_PanAutofocusLayers = null;
        m_PanAutofocusPlane = null;
        
    }

	/**
	 * Takes the width and height from the two axes across m_Dir and the depth along it, resets
	 * zoom and puts the slice in the middle, e.g. depth 401 gives slice 200. It then recomputes
	 * the scale for the new size.
	 */
	public void setDefaultSize()
    {
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);

        m_ZoomFactor = 1.0;

        m_Slice = m_Depth / 2;
        setScale();
    }

    /**
     * Picks the smaller of the width and height fits so the whole image stays visible, and centres
     * it. Example: a 600x400 panel, zoom 1, border 1 and a 300x250 image give wscale 1.993 and
     * hscale 1.592. The scale becomes 1.592, xoffset (int)(120.4)/2+1 = 61, and yoffset 0/2+1 = 1.
     * It returns true only if the factor actually changed; the offsets are updated every time.
     */
    @Override
    public boolean setScale()
    {
        boolean scaleChanged = false;
        double wscale;
        double hscale;

        Dimension size = m_Painter.getSize();

        wscale = (size.width * m_ZoomFactor - 2 * BORDER) / (double)(m_Width);
        hscale = (size.height * m_ZoomFactor - 2 * BORDER) / (double)(m_Height);

        if (wscale >= hscale) {
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }
        }
        else {
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            }
        }
        m_Xoffset = ((int)(size.width - 2 * BORDER - m_Width * m_ScaleFactor)) / 2 + BORDER;
        m_Yoffset = ((int)(size.height - 2 * BORDER - m_Height * m_ScaleFactor)) / 2 + BORDER;
        return scaleChanged;
    }

    
    /**
     * Pulls the whole view state from the model into fields. With regen true it rebuilds the
     * image; otherwise it only refreshes the autofocus overlays. It does nothing while the panel
     * has no size, and in that case m_SliceGenerationNeeded stays set.
     */
    protected void generate(Object source, boolean regen)
    {
        if ((m_Painter.getWidth() <= 0) || (m_Painter.getHeight() <= 0)) {
            return;
        }

        SliceModelPanoramic sc = (SliceModelPanoramic)source;
        m_PanContourPnts = sc.getContourPoints();
        m_Vec3Spline = sc.getCurrentVec3Spline();
        // The pixel size has to be read before the distance-to-pixels conversions below, which
        // divide by it.
        m_PixelSize_mm = sc.getPixelSize();

        SliceView g = sc.getSliceView(m_ModuleKey);
        m_Focus = g.getGridFocus();
        m_VisibleCnt = g.getGridPanelCnt();

        m_FocusSlice = (int)sc.getCurrentSlice(m_ModuleKey);

        // Each panel in the grid is offset from the focus slice by its position times the panel
        // spacing rounded to whole pixels. Example: focus 120, position 2, distance 1.0 mm, pixel
        // 0.2 mm gives (int)(5.0+0.5) = 5, so the slice is 130.
        setSlice((int)sc.getCurrentSlice(m_ModuleKey) + m_Position * (int)(sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));

        setScale();

        m_AxialSlice = (int)sc.getCurrentSlice("PA");

        m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
        m_Thickness = sc.getThickness(m_Position, m_ModuleKey);

        m_PanoramicFocus = sc.getCurrentPanoramic();

        m_Min = sc.getDataRangeMin();
        m_Max = sc.getDataRangeMax();

        // calcPanIntersections filters points against m_Slice, so it comes after the slice update.
        calcPanIntersections();
        
        if (regen)
        {
        	// regenerate(true) rebuilds the image; the autofocus data is not refetched on this
        	// path.
        	regenerate(true);
        }
        else
        {
        	updatePanoramicAutofocus(sc);
        }
        
        m_SliceGenerationNeeded = false;
    }


    /**
     * Opens the tool popup only when no annotation is being dragged. convertPointToScreen rewrites
     * p in place so the popup is placed in screen coordinates.
     */
    @Override
	public void handlePopUp(MouseEvent me)
    {
        if (!m_Attached && m_AllowToolPop)
        {
           
        	Point p = me.getPoint();
           
            SwingUtilities.convertPointToScreen(p, m_Painter);
         
            m_CubeContainer.showPopup(p, this);
        }
       
    }
    /**
     * The highlighted index is this panel's grid index, focus plus position, so other views can
     * mark it; leaving the panel resets it to -1.
     */
    @Override
	public void handleMouseEntering()
    {
        m_MouseOn = true;
        m_ActionController.setHighlightedIndex(m_Position + m_Focus, m_ModuleKey);
    }
    @Override
	public void handleMouseExiting()
    {
        m_MouseOn = false;
        m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
        m_Painter.repaint();
    }

    /**
     * Maps the cursor back into image pixels using the offsets and scale from setScale, e.g. x 161
     * with offset 61 and scale 2 gives column 50. It builds a point of (slice, column, row),
     * rotates it into volume coordinates and samples HU there for the readout.
     */
    @Override
	public void handleMouseMove(UserActionAdapter e)
    {
        if (m_ImageController.imageAvailable()) {
            super.handleMouseMove(e);

            Point pnt = e.getPoint();

            int x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
            int y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor);

            Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(m_Slice, x, y));

            m_HU = m_ImageController.getHU3x3(rotatedPnt, m_Dir);

            m_Painter.repaint();
        }
    }

    /**
     * Right drag in mode 1 rotates the cube and left drag in mode 1 translates it. In modes 3, 4,
     * 7 and 8 the drag moves the last point of the measurement being drawn; otherwise it moves an
     * attached annotation. Returns true when the drag was used here.
     */
    @Override
	public boolean handleMouseDrag(UserActionAdapter e)
    {
        boolean inGear = false;

        if (e.isRightDown())
        {
            // view mode: rotate the cube
            if (m_CurrentActionMode == 1)
            {
                double da, a0, a1;

                a0 = getAngle(m_LastMousePoint);
                a1 = getAngle(e.getPoint());
                da = a1 - a0;

                // Brings the angle change into (-π, π] so crossing the ±π boundary does not spin
                // the cube the long way round. Example: a0 3.0 and a1 -3.0 give -6.0, which
                // becomes -6.0 + 2π ≈ 0.283.
                for (; da > Math.PI * 2.0; da -= Math.PI * 2.0);
                for (; da < -Math.PI * 2.0; da += Math.PI * 2.0);
                if (da > Math.PI) {
                    da = -Math.PI * 2.0 + da;
                }
                if (da < -Math.PI) {
                    da = Math.PI * 2.0 + da;
                }
                // The rotation sign is flipped for every direction except DIR_Y.
                if (m_Dir != m_Orientation.DIR_Y) {
                    m_Orientation.rotate(m_Dir, -da, true);
                    m_Orientation.cubeExplored(true);
                }
                else {
                    m_Orientation.rotate(m_Dir, da, true);
                    m_Orientation.cubeExplored(true);
                }
                inGear = true;
            }
            m_LastMousePoint = e.getPoint();
        }
        else if (e.isLeftDown())
        {
            // view mode: translate the cube
            if (m_CurrentActionMode == 1)
            {
                // m_WDir and m_HDir carry the sign of each screen axis, so the translation follows
                // the image's flipped or unflipped orientation.
                int dx = (e.getPoint().x - m_LastMousePoint.x) * m_WDir;
                int dy = (e.getPoint().y - m_LastMousePoint.y) * m_HDir;

                if (dx != 0 || dy != 0) {
                    m_Orientation.translate(m_Dir, dx, dy, true);
                    m_Orientation.cubeExplored(true);
                }
                inGear = true;
            }
            m_LastMousePoint = e.getPoint();
        }

        // From here on pnt is in image pixels, the same frame the measurement and annotation
        // objects are kept in.
        Point pnt = e.getPoint();
        pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor);

        if (m_CurrentActionMode == 4)
        {
            if (m_CurrentLength != null) {
                m_CurrentLength.replaceLastPnt(pnt);
                m_Painter.repaint();
                inGear = true;
            }
        }
        else if (m_CurrentActionMode == 3)
        {
            if (m_CurrentAngle != null) {
                m_CurrentAngle.replaceLastPnt(pnt);
                m_Painter.repaint();
                inGear = true;
            }
        }
        if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
        	// ROI points are only accepted inside the image, so a drag outside keeps the last
        	// valid point.
        	if(pointInsideImage(pnt))
        	{
        		m_Current2DROI.replaceLastPnt(pnt);
        		m_Painter.repaint();
        		inGear = true;
        	}
            
        }
        else if (m_Attached) {
            m_Drag = true;
            m_AttachedObject.move(pnt);
            m_Painter.repaint();

            inGear = true;
        }
        return inGear;
    }

    /**
     * Finishes the gesture started by press and drag. It ends an explored rotation, stores a
     * completed angle, length or ROI, or sends the change of a moved annotation to the controller
     * according to its type. m_Attached and m_Drag are reset on every path.
     */
    @Override
	public void handleMouseRelease(UserActionAdapter e)
    {

        if (m_CurrentActionMode == 1)
        {
            if (m_Orientation.inExploredState()) {
                m_Orientation.cubeTurned(true);
            }
            m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if (m_CurrentActionMode == 3)
        {
            if ((m_CurrentAngle != null) && (m_CurrentAngle.done())) {
                m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
                m_MeasuringOn = false;
            }
        }
        else if (m_CurrentActionMode == 4 && !m_PolyLength)
        {
            // A two-point length whose label was placed by hand first switches to label placement.
            // Only the next release stores it.
            if ((m_CurrentLength != null) && (m_CurrentLength.getCtrlCnt() == 2))
            {
                if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
                    m_CurrentLength.setLabelPlacementMode(true);
                }
                else {
                    m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                }
            }
        }
        else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
            if (m_Current2DROI != null) {
                if (m_Current2DROI.done())
                {
                    calculate2DHUStatistics(m_Current2DROI);

                    // The stored ROI is flagged true for mode 7 and false for mode 8.
                    m_ActionController.storeROI(m_ModuleKey, (m_CurrentActionMode == 7));
                    m_MeasuringOn = false;
                }
            }
        }
        else if (m_CurrentActionMode != 1 && m_Attached)
        {
            if (m_AttachedObject.moved())
            {
                int type = m_AttachedObject.getType();

                if (type == 3) {
                    m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D)m_AttachedObject);
                }
                else if (type == 4) {
                    m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D)m_AttachedObject);
                }
                else if (type == 5 || type == 6) {
                    m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
                }
                else if (type == 7 || type == 8)
                {
                	// HU statistics are recomputed for every ROI movement except kind 2.
                	if(m_AttachedObject.getMovement() != 2)
                	{
                		 calculate2DHUStatistics((ROI2D)m_AttachedObject);
                	}
                     
                    m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D)m_AttachedObject);
                }
            }
            m_AttachedObject.setAttached(false);
            m_Painter.setCursor(DEFAULT_CURSOR);
            m_Painter.repaint();
        }
        m_Attached = false;
        m_Drag = false;
    }

    /**
     * Outside view mode, a double click on the currently attached annotation opens its dialog. Any
     * other press tries to attach an annotation under the cursor and shows a crosshair when one is
     * attached. The point is only shifted by the offsets; the scale is passed on to contains
     * instead.
     */
    @Override
	public boolean handleModelessPress(UserActionAdapter e)
    {
        boolean inGear = false;

        if (m_CurrentActionMode != 1)
        {
            Point pnt = e.getPoint();
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;

            if (m_AttachedObject != null
                && m_AttachedObject.contains(pnt, m_ScaleFactor, 0)
                && e.getClickCount() > 1)
            {
                m_AttachedObject.setAttached(false);
                m_Painter.repaint();
                openDialog();
                inGear = true;
            }
            else {
                activateObject(pnt, e.isShiftDown(), false);
                if (m_Attached) {
                    m_Painter.setCursor(crossHairCursor);
                    inGear = true;
                }
            }
        }

        return inGear;
    }

    /**
     * Maps action IDs to overlay switches. IDs 6 and 7 force mode 0 while on and restore the
     * previous mode when off. The scale copy is always marked for rebuilding, so the next paint
     * redraws it with the new state.
     */
    @Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        super.actionModeChangePerformed(event);

        int id = event.getID();
        boolean on = event.on();

            m_ResetScaleCopy = true;
            if (id == 8) {
                m_ShowPanContour = on;
            }
            else if (id == 13) {
                m_ShowAxial = on;
            }
            else if (id == 33) {
                m_ShowAllAxial = on;
            }
            else if (id == 12) {
                m_ShowPanoramic = on;
            }
            else if (id == 72) {
                m_ShowPanoramicAutofocus = on;
            }
            else if (id == 73) {
                m_ShowPanoramicAutofocusLayers = on;
            }
            else if( id == 6 || id == 7)
    		{
    			if(on)
    			{
    				m_CurrentActionMode = 0;
    			}
    			else
    			{
    				m_CurrentActionMode = m_PreviousActionMode;
    			}
    		}

            m_Painter.repaint();
    }

    /**
     * Dispatches on the event ID. Most branches copy state from the model only while generation is
     * on; otherwise they set m_SliceGenerationNeeded so that event 38 can later run a full
     * generate.
     */
    @Override
	public void sliceChangePerformed(SliceChangeEvent event)
    {
        super.sliceChangePerformed(event);

        int id = event.getID();
        boolean changeOn = event.getChangeState();

        // Catches up on the work deferred while generation was off.
        if (id == 38)
        {
            if (isGenerationState() && m_SliceGenerationNeeded) {
                generate(event.getSource(), true);
            }
        }
        else if (id == 40 || id == 41)
        {
            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            m_Min = sc.getDataRangeMin();
            m_Max = sc.getDataRangeMax();
            updatePanoramicAutofocus(sc);
        }
        else if (id == 5 || id == 0 || id == 6 || id == 16)
        {
            if (isGenerationState())
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                m_PanContourPnts = sc.getContourPoints();
                m_Vec3Spline = sc.getCurrentVec3Spline();
                m_FocusSlice = (int)sc.getCurrentSlice("PS");

                m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                setSlice((int)sc.getCurrentSlice("PS") + m_Position * (int)(sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));

                m_AxialSlice = (int)sc.getCurrentSlice("PA");

                m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

                m_PanoramicFocus = sc.getCurrentPanoramic();

                m_Min = sc.getDataRangeMin();
                m_Max = sc.getDataRangeMax();
                calcPanIntersections();
                updatePanoramicAutofocus(sc);
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 18)
        {
            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
            m_DataAvailable = true;

            setDefaultSize();

            m_PanContourPnts = sc.getContourPoints();
            m_Vec3Spline = sc.getCurrentVec3Spline();
            m_PixelSize_mm = sc.getPixelSize();
            m_FocusSlice = (int)sc.getCurrentSlice("PS");

            m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
            setSlice((int)sc.getCurrentSlice("PS") + m_Position * (int)(m_Distance + 0.5));

            m_AxialSlice = (int)sc.getCurrentSlice("PA");
            m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

            m_PanoramicFocus = sc.getCurrentPanoramic();
            calcPanIntersections();

            if (isGenerationState()) {
                regenerate(true);
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 2)
        {
            String key = event.getKey();
            if (Constant3D.keyOfPanoramic(key))
            {
                m_LastView = null;

                if (m_Position != 0 && changeOn) {
                    m_SliceGenerationNeeded = true;
                }
                else if (isGenerationState())
                {
                    SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                    m_PanContourPnts = sc.getContourPoints();
                    m_Vec3Spline = sc.getCurrentVec3Spline();
                    m_FocusSlice = (int)sc.getCurrentSlice("PS");

                    m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                    setSlice((int)sc.getCurrentSlice("PS") + m_Position * (int)(m_Distance + 0.5));
                    m_AxialSlice = (int)sc.getCurrentSlice("PA");
                    m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

                    m_PanoramicFocus = sc.getCurrentPanoramic();
                    calcPanIntersections();

                    m_DataAvailable = true;
                    m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
                    setScale();
                    updatePanoramicAutofocus(sc);
                    regenerate(!changeOn);
                }
            }
        }
        else if (id == 17)
        {
            if (isGenerationState())
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                m_AxialSlice = (int)sc.getCurrentSlice("PA");

                m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

                m_Min = sc.getDataRangeMin();
                m_Max = sc.getDataRangeMax();

                m_PanoramicFocus = sc.getCurrentPanoramic();
                m_Painter.repaint();
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 12)
        {
            String key = event.getKey();
            if(!m_ModuleKey.equals(key))
            	return;
            
            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            m_Thickness = sc.getThickness(m_Position, m_ModuleKey);

            if (isGenerationState()) {
                regenerate(true);
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 21)
        {
            if (isGenerationState()) {
                regenerate(true);
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 19)
        {
            if (isGenerationState())
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                regenerate(true);
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 22)
        {
            if (m_MouseOn || m_Position == 0)
            {
                clearAnnotations();

                if (isGenerationState()) {
                    regenerate(false);
                }
                else {
                    m_SliceGenerationNeeded = true;
                }
            }
        }
        else if (id == 20)
        {
            int cubeId = event.getCubeId();
            if (cubeId == 0)
            {
                resetImage();
                m_GenerationState = false;
                m_Vec3Spline = new ArrayList<>();

            }
        }
        else if (id == 27)
        {
            m_WDir = 1;
            m_HDir = 1;

            setDefaultSize();

            if (isGenerationState()) {
                generate(event.getSource(), true);
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 28)
        {
            m_ResetScaleCopy = true;

            if (isGenerationState()) {
                setScale();
                regenerate(true);
            }
            else {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 29)
        {
            SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
            String key = event.getKey();
            if (m_ModuleKey.equals(key)) {
                if (isGenerationState())
                {
                    SliceView g = sc.getSliceView(key);
                    m_Focus = g.getGridFocus();
                    m_VisibleCnt = g.getGridPanelCnt();

                    setScale();
                    m_FocusSlice = (int)sc.getCurrentSlice("PS");

                    setSlice((int)sc.getCurrentSlice("PS") + m_Position * (int)(sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));

                    m_PanoramicFocus = sc.getCurrentPanoramic();

                    regenerate(true);
                }
                else {
                    m_SliceGenerationNeeded = true;
                }
            }
            else if (key.equals("PP"))
            {
                SliceView g = sc.getSliceView(key);
                m_VisiblePanoramaCnt = g.getGridPanelCnt();
                m_FocusPanorama = g.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            }
            else if (key.equals("PA"))
            {
                SliceView g = sc.getSliceView(key);
                m_VisibleAxialCnt = g.getGridPanelCnt();
                m_FocusAxial = g.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            }
        }
        else if (id == 11) {
            String key = event.getKey();
            if (key.equals(m_ModuleKey))
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                m_LastView = null;

                if (isGenerationState() && !changeOn)
                {
                    m_FocusSlice = (int)sc.getCurrentSlice("PS");
                    m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
                    setSlice((int)sc.getCurrentSlice("PS") + m_Position * (int)(m_Distance + 0.5));
                    regenerate(true);
                }
                else {
                    m_SliceGenerationNeeded = true;
                }
            }
            else if (Constant3D.axialOfThisModule(key, m_ModuleKey))
            {
                if (isGenerationState())
                {
                    SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();

                    m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
                    m_Painter.repaint();
                }
                else {
                    m_SliceGenerationNeeded = true;
                }
            }
        }
        else if (id == 37)
        {
            if (isGenerationState() == true)
            {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();

                boolean paint = false;
                if (m_VisibleAxialCnt > 1) {
                    m_HighlightedAxial = sc.getHighlitedAxial();
                    paint = true;
                }
                if (m_VisiblePanoramaCnt > 1) {
                    m_HighlightedPanorama = sc.getHighlitedPanorama();
                    paint = true;
                }
                if (paint) {
                    m_Painter.repaint();
                }
            }
        }

    }

    /**
     * Replaces every wheel listener with one that steps the focus slice by 4 per notch. Positive
     * rotation moves towards 0 and negative towards m_Depth; steps that would leave [0, m_Depth)
     * are ignored, e.g. focus 2 stepping to -2. The listener is created once and reused.
     */
    @Override
	public void setLayerAdjMode()
    {
        for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners()) {
            m_Painter.removeMouseWheelListener(lsn);
        }

        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener()
            {
                @Override
				public void mouseWheelMoved(MouseWheelEvent mwe)
                {
                    if (mwe.getWheelRotation() > 0)
                    {
                        int slice = (int)(m_FocusSlice - 4.0);
                        if (slice >= 0) {
                            m_ActionController.sliceChange(m_ModuleKey, slice, false);
                        }
                    }
                    else
                    {
                        int slice = (int)(m_FocusSlice + 4.0);

                        if (slice < m_Depth) {
                            m_ActionController.sliceChange(m_ModuleKey, slice, false);
                        }
                    }
                }
            };
        }
        m_MouseWheelListener = m_LayerMouseWheelListener;
        m_Painter.addMouseWheelListener(m_MouseWheelListener);
    }
    
    /**
     * Finds the columns where the contour and the panoramic curve cross the current slice. Points
     * whose x lies within 1.5 of m_Slice are kept, then grouped by optimizeLines, and their y is
     * rounded to a column. If the spline or contour is missing or empty it returns at once, and
     * both arrays keep their previous contents.
     */
    private void calcPanIntersections()
    {
        Vector<Point2d> tmp = new Vector<>();

        if (m_Vec3Spline == null) {
            return;
        }

        if (m_PanContourPnts == null) {
            return;
        }

        if (m_PanContourPnts.length == 0) {
            return;
        }
        
        for (int i = 0; i < m_PanContourPnts.length; i++) {
            if (Math.abs(m_PanContourPnts[i].x - m_Slice) < 1.5) {
                tmp.add(m_PanContourPnts[i]);
            }
        }

        tmp = optimizeLines(tmp);

        m_ContourLines = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            m_ContourLines[i] = (int)(tmp.get(i).y + 0.5);
        }
        tmp = new Vector<>();
        for (RxVector3[] p: m_Vec3Spline) {
            if (Math.abs(p[0].x - m_Slice) < 1.5) {
                tmp.add(new Point2d(p[0].x, p[0].y));
            }
        }
        tmp = optimizeLines(tmp);
        m_PanoramicLines = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            m_PanoramicLines[i] = (int)(tmp.get(i).y + 0.5);

        }

    }
    
    /**
     * Same slice filter for one spline, returning (column, z) per crossing. z is kept in an
     * IdentityHashMap keyed by the exact Point2d objects. optimizeLines returns those same
     * instances, while Point2d equality compares by value, so two samples with equal x and y but
     * different z would collide in an equality-based map.
     */
    private Vector<Point2d> calcPanIntersections(ArrayList<RxVector3[]> vec3Spline)
    {
        Vector<Point2d> intersectionPoints = new Vector<>();
        IdentityHashMap<Point2d, Double> zValues = new IdentityHashMap<>();
        
        for (int i = 0; i < vec3Spline.size(); i++) 
        {
            RxVector3[] p = vec3Spline.get(i);
            
            if (Math.abs(p[0].x - m_Slice) < 1.5) 
            {
                Point2d pnt = new Point2d(p[0].x, p[0].y);
                zValues.put(pnt, p[0].z);
                intersectionPoints.add(pnt);
            }
        }
        intersectionPoints = optimizeLines(intersectionPoints);
        Vector<Point2d> result = new Vector<>();
        for (Point2d pnt : intersectionPoints) {
            result.add(new Point2d(pnt.y, zValues.get(pnt)));
        }
        return result;
    }
    
    /**
     * Rebuilds the autofocus overlays: layer crossings become plain columns, truncated to int, and
     * autofocus curve crossings become (column, z) points. Both arrays are reset to null first, so
     * they stay null when autofocus is off or no layers exist.
     */
    private void calcPanIntersections3D() 
    {
		Vector<Point2d> autofocusPlane = new Vector<>();
		Vector<Point2d> autofocusLayers = new Vector<>();
		m_PanoramicLinesLayers = null;
		m_PanoramicLinesAutofocus = null;

		if (!m_ActionController.getPanoramicAutofocus(m_ModuleKey) || m_PanAutofocusLayers == null ||
				m_PanAutofocusPlane == null || m_PanAutofocusLayers.isEmpty() || m_PanAutofocusLayers.get(0).isEmpty())
			return;

		int k = 0;

		for (ArrayList<RxVector3[]> vec3Spline : m_PanAutofocusLayers) {
			Vector<Point2d> points = calcPanIntersections(vec3Spline);

			for (Point2d pnt : points) {
				Point2d newpnt = new Point2d((int) pnt.x, 0);
				autofocusLayers.add(newpnt);
			}
		}
		
		m_PanoramicLinesLayers = new int[autofocusLayers.size()];
		for (int i = 0; i < autofocusLayers.size(); i++) {
			double y = autofocusLayers.get(i).x;
			m_PanoramicLinesLayers[i] = (int) (y);
		}
		
		for (ArrayList<RxVector3[]> vec3Spline : m_PanAutofocusPlane) {
			Vector<Point2d> points = calcPanIntersections(vec3Spline);

			for (Point2d pnt : points) {
				Point2d newpnt = new Point2d((int) pnt.x, (int) pnt.y);
				autofocusPlane.add(newpnt);
			}
		}
		
		m_PanoramicLinesAutofocus = new Point2d[autofocusPlane.size()];
		for (int i = 0; i < autofocusPlane.size(); i++) {
			double x = autofocusPlane.get(i).x;
			double y = autofocusPlane.get(i).y;
			m_PanoramicLinesAutofocus[i] = new Point2d(x, y);
		}
    }
    
    /**
     * Merges neighbouring slice samples into one crossing each. It walks the points in order; a
     * point whose y is within 3 of the previous one joins the current run, and each run keeps the
     * point whose x is closest to m_Slice. Example: y 10, 11, 12, 40 with x distances 1.2, 0.3,
     * 0.8, 0.5 give the points at y 11 and 40. The result depends on input order, and a single
     * point comes back as the same vector.
     */
    private Vector<Point2d> optimizeLines(Vector<Point2d> lines)
    {
    	Vector<Point2d> optimalLines = new Vector<>();
    	
    	if (lines.size() == 0 || lines == null)
    		return optimalLines;
    		
    	if (lines.size() == 1)
    		return lines;
    	
    	Point2d previous = null;
    	Point2d current;
    	double dist;
    	double yDist;
    	Point2d selected = null;
    	double minDist = 0;
    	
    	for (int i = 0; i < lines.size(); i++) 
    	{    		
    		if (previous == null) 
    		{
    			previous = lines.get(i);
    			minDist = Math.abs(previous.x - m_Slice);
    			selected = previous;
    		}
    		else 
    		{
    			current = lines.get(i);
    			dist = Math.abs(current.x - m_Slice);
    			yDist = Math.abs(previous.y - current.y);
    			
    			if (yDist < 3) 
    			{
    				if (dist < minDist) 
    				{
    					selected = current;
    					minDist = dist;    					
    				}
    				previous = current;
    			}
    			else 
    			{
    				optimalLines.add(selected);
    				previous = current;
    				minDist = dist;
    				selected = current;
    			}
    		}
    	}
    	
    	if (selected != null) 
    		optimalLines.add(selected);
    	
    	return optimalLines;
    }

    public int getDepth()
    {
        return m_Depth;
    }

    /**
     * Renders the image and rulers into an offscreen buffer the size of the panel. A buffer of
     * matching size is reused after being cleared to black; otherwise a new RGB buffer is made.
     * paintPanel reuses this buffer until m_ResetScaleCopy is set again.
     */
    @Override
	protected void generateScaleCopy()
    {
        Graphics2D graphics = null;

        int width = m_Painter.getWidth();
        int height = m_Painter.getHeight();

        if (m_ScaleCopy != null && m_ScaleCopy.getWidth() == width && m_ScaleCopy.getHeight() == height) {
            graphics = m_ScaleCopy.createGraphics();
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
        }
        else {
            m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        if (graphics == null) {
            graphics = m_ScaleCopy.createGraphics();
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

        m_ResetScaleCopy = false;

        graphics.drawImage(m_Image, 0, 0, null);
        this.paintScale(graphics, m_ScaleFactor, false, true);

        graphics.dispose();
    }

    /**
     * Clears to black and stops there until an image, data and generation are all present. It then
     * draws the cached scale copy, inverted in quickshot mode, and adds the overlays. In clear
     * view only the measuring modes 3 and 4 still get their accessories.
     */
    @Override
	public void paintPanel(Graphics g)
    {
        boolean measuring;

        super.paintPanel(g);
        Graphics2D g2 = (Graphics2D)g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g2.setFont(RomexisLookAndFeel.getFont());
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());

        if (m_Image == null || !m_DataAvailable || !isGenerationState()) {
            return;
        }

        if (m_ScaleCopy == null || m_ResetScaleCopy) {
            generateScaleCopy();
        }

        g2.drawImage((m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy), 0, 0, null);

        measuring = false;

        // angle or length measuring
        if (m_CurrentActionMode == 3
                || m_CurrentActionMode == 4)
        {
            measuring = true;
        }

        if (!m_ClearView)
        {
            paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
            
            if (m_ShowNumbers)
            {
                CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 17);
                
            }
            paintOrientationLabels(g2, m_Painter.getWidth(), m_Painter.getHeight());
        }
        else if (measuring) {
            paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
        }
    }

	public void paintComponent(Graphics g)
    {
    }

    /**
     * Draws the mm rulers. mmUnit is screen pixels per mm, e.g. scale 2 with 0.25 mm pixels gives
     * 8. When the image is panned past the left edge, xv is the first visible mm: offset -20 gives
     * 2.5, rounded to 3, with n = (int)(0.5*10) = 5. The vertical ruler starts from the image
     * height in mm, e.g. 200 px * 0.25 = 50, reduced by a negative y offset: -16/8 leaves 48. In
     * print mode a frame the size of the image is drawn first.
     */
    @Override
	public void paintScale(Graphics2D g, double scale, boolean print, boolean color)
    {
        double xv, yv;
        double mmUnit;
        int w, h, n, tick;
        int xValPos, yValPos;
        int x1, y1, x2, y2;
        int width, height;

        if (!m_ClearView)
        {
        	if (m_ShowRulers)
        	{
	            if (color) {
	                g.setColor(getColor());
	            }
	            else {
	                g.setColor(Color.WHITE);
	            }

	            if (print)
	            {
	                height = m_Height;
	                width = m_Width;
	                y1 = 0;
	                y2 = height - 1;
	                x1 = 0;
	                x2 = width - 1;
	                g.drawLine(x1, y1, x1, y2);
	                g.drawLine(x1, y1, x2, y1);
	                g.drawLine(x2, y1, x2, y2);
	                g.drawLine(x1, y2, x2, y2);
	            }
	            else {
	                height = m_Painter.getHeight();
	                width = m_Painter.getWidth();
	                y1 = BORDER;
	                y2 = height - BORDER;
	                x1 = BORDER;
	                x2 = width - BORDER;
	            }
	
	            mmUnit = -1.0;
	            // A pixel size at or near zero leaves mmUnit at -1, which skips both rulers.
	            if (m_PixelSize_mm > 0.000001)
	            {
	                mmUnit = m_ScaleFactor * (1.0 / m_PixelSize_mm);
	            }
	
	            if (mmUnit > 0 && m_Image != null)
	            {
	                w = m_Image.getWidth();
	                h = m_Image.getHeight();
	
	                if (m_Xoffset < 0)
	                {
	                    xv = (-1 * m_Xoffset) / mmUnit;
	                    xValPos = (int)(xv + 0.5);
	                    n = (int)(((double)xValPos - xv) * 10.0);
	                    paintScaleX(g, xValPos, n, m_Painter.getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, false);
	
	                }
	                else {
	                    paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, w, 1.0, color, mmUnit, false);
	                }
	
	                yv = (double)(m_Height) * m_PixelSize_mm;
	                if (m_Yoffset < 0)
	                {
	                    yv += (double)(m_Yoffset) / mmUnit;
	                    yValPos = (int)(yv + 0.5);
	                    tick = (int)((yv - (double)yValPos) * 10.0);
	                    paintScaleY(g, yValPos, BORDER, tick, m_Painter.getHeight() - 2 * BORDER, 1.0, color, mmUnit, false);
	                }
	                else {
	                    yValPos = (int)(yv + 0.5);
	                    paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1.0, color, mmUnit, false);
	                }
	            }
        	}
        }
    }

    /**
     * Draws axial and panoramic lines, then the panel's 1-based grid number at the top right. The
     * number is the full-range position when printing a full range. The HU readout is drawn only
     * on screen while the mouse is over the panel.
     */
    @Override
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorPrint,
                             boolean[] hideList)
    {
        int x, y;

        if (!m_ClearView)
        {
            paintAxials(g, scale, xOffset, yOffset, print, colorPrint);
            paintPanoramas(g, scale, xOffset, yOffset, print, colorPrint);
            if (m_ShowNumbers)
            {

            	if( m_VisibleCnt > 1 || m_FullRangePrint)
            	{
            		String str;
                    if(m_FullRangePrint)
                        str = ""+ m_FullRangePrintPosition;
                    else
                        str = "" + (m_Focus + m_Position + 1);
            		
		            int strw = g.getFontMetrics().stringWidth(str);
		            Color color;
		            if (colorPrint) {
		                color = CubeOrientation.SAGITTAL;
		            }
		            else {
		                color = Color.DARK_GRAY;
		            }
		
		            if (print)
		            {
		                x = (int)(m_Width * scale + 0.5) + xOffset - 8;
		                y = yOffset + 15;
		            }
		            else {
		                x = m_Painter.getWidth() - 8;
		                y = 15;
		            }
		            CubeOrientation.paintOrdinalText(g, str, x - strw, y, color);
            	}

                if (m_MouseOn && !print)
                {
                    CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
                }
            }
        }
    }

    /**
     * Draws the focused axial slice as a horizontal line and its neighbours spaced by the rounded
     * axial distance. Example: axial 150, distance 20.4 (rounded to 20), focus 1 and count 3 give
     * row 130 for index 0 and row 170 for index 2. The highlighted panel is drawn white. With the
     * line switched off, only 30 px ticks are drawn at each side, or ticks of width/16 when
     * printing.
     */
    protected void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color)
    {
        if(m_FullRangePrint)
            return;

        int x1, x2, y1, y2;
        int prevY = -1;
        Color c, labelColor;
        int slice, i, nextCnt, tickLen;
       

        if (!color) {
            c = Color.WHITE;
            labelColor = Color.DARK_GRAY;
        }
        else {
            c = CubeOrientation.AXIAL;
            labelColor = CubeOrientation.AXIAL;
        }

        g.setStroke(new BasicStroke(1.0f));

        if (m_HighlightedAxial == m_FocusAxial) {
            g.setColor(Color.WHITE);
        }
        else {
            g.setColor(c);
        }

        tickLen = 30;
        if (print)
        {
            
            x1 = xOffset;
            x2 = (int)(m_Width * scale) + xOffset;
            y1 = y2 = (int)(m_AxialSlice * scale) + yOffset;
            tickLen = (int)(m_Width * scale / 16.0 + 0.5);
        }
        else {
            x1 = 2;
            x2 = m_Painter.getWidth() - 2;
            y1 = y2 = (int)(m_AxialSlice * scale) + yOffset;
        }

        if (m_ShowAxial) {
            g.drawLine(x1, y1, x2, y2);
        }
        else {
            g.drawLine(x1, y1, x1 + tickLen, y2);
            g.drawLine(x2 - tickLen, y1, x2, y2);
        }

        if (m_ShowNumbers &&  m_VisibleAxialCnt > 1)
        {
            if (paintAxialLabel(g, m_FocusAxial + 1, x2, y1, prevY, labelColor))
            {
                prevY = y1 + 4;
            }
        }

        // Secondary lines are light grey in monochrome and use the secondary axial colour on
        // screen; a colour print keeps the main axial colour.
        if (!color) {
            c = Color.LIGHT_GRAY;
        }
        else if (!print) {
            c = CubeOrientation.SECONDARY_AXIAL;
        }

        for (i = 1; i < m_FocusAxial + 1; i++)
        {
            slice = m_AxialSlice - i * (int)(m_AxialDistance + 0.5);

            // Neighbour rows are kept only inside 0 and getSizeX(); rows off the image are
            // skipped, along with their labels.
            if (slice > 0 && slice < m_ImageController.getSizeX())
            {
                if (m_HighlightedAxial == m_FocusAxial - i) {
                    g.setColor(Color.WHITE);
                }
                else {
                    g.setColor(c);
                }

                if (print)
                {
                    y1 = y2 = (int)(slice * scale) + yOffset;
                }
                else {
                    y1 = y2 = (int)(slice * scale) + yOffset;
                }

                if (m_ShowAllAxial && m_ShowAxial) {
                    g.drawLine(x1, y1, x2, y2);
                }
                else {
                    g.drawLine(x1, y1, x1 + tickLen, y2);
                    g.drawLine(x2 - tickLen, y1, x2, y2);
                }

                if (m_ShowNumbers)
                {
                    if (paintAxialLabel(g, m_FocusAxial - i + 1, x2, y1, prevY, labelColor))
                    {
                        prevY = y1 + 4;
                    }
                }
            }
        }

        nextCnt = m_VisibleAxialCnt - m_FocusAxial;
        for (i = 1; i < nextCnt; i++)
        {
            slice = m_AxialSlice + i * (int)(m_AxialDistance + 0.5);
            if (slice < m_ImageController.getSizeX())
            {
                if (m_HighlightedAxial == m_FocusAxial + i) {
                    g.setColor(Color.WHITE);
                }
                else {
                    g.setColor(c);
                }

                if (print)
                {
                    y1 = y2 = (int)(slice * scale) + yOffset;
                }
                else {
                    y1 = y2 = (int)(slice * scale) + yOffset;
                }

                if (m_ShowAllAxial && m_ShowAxial) {
                    g.drawLine(x1, y1, x2, y2);
                }
                else {
                    g.drawLine(x1, y1, x1 + tickLen, y2);
                    g.drawLine(x2 - tickLen, y1, x2, y2);
                }

                if (m_ShowNumbers)
                {
                    if (paintAxialLabel(g, m_FocusAxial + i + 1, x2, y1, prevY, labelColor))
                    {
                        prevY = y1 + 4;
                    }
                }
            }
        }
    }

    /**
     * Draws a label right-aligned 4 px left of x and 4 px below the line, unless it would come
     * within 10 px of the previous one. Callers pass prevY as the last label row plus 4, with a
     * negative value for none yet. It returns whether the label was drawn, so the caller can
     * advance prevY.
     */
    private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y, int prevY, Color color)
    {
        boolean paint = false;
        String str;
        int dist;
        int strw;

        str = "" + axial;

        if (prevY < 0) {
            paint = true;
        }
        else
        {
            dist = Math.abs(prevY - y);
            if (dist > 10) {
                paint = true;
            }
        }

        if (paint)
        {
            strw = g.getFontMetrics().stringWidth(str);
            CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
        }
        return paint;
    }

    /**
     * Draws vertical lines where the panoramic curve and contour cross this slice. On screen it
     * also draws the autofocus layers, numbered 1 to n, and the autofocus height curve. In print
     * mode lengths and ticks are scaled to the image height instead of the panel.
     */
    private void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
    {
        if(m_FullRangePrint)
            return;

        int x1, x2, y1, y2;
        int tickLen;
        Color color, labelColor;
        tickLen = 30;

        if (!colorImg)
        {
            color = Color.LIGHT_GRAY;
            labelColor = Color.DARK_GRAY;
        }
        else {
            color = CubeOrientation.PANORAMA;
            labelColor = CubeOrientation.PANORAMA;
        }

        if (print)
        {
            tickLen = (int)(m_Height * scale / 16.0 + 0.5);

            g.setColor(color);

            for (int i = 0; i < m_PanoramicLines.length; i++)
            {
                x1 = x2 = (int)(m_PanoramicLines[i] * scale + 0.5) + xOffset;
                y1 = yOffset;
                y2 = (int)(m_Height * scale + 0.5) + yOffset;

                if (m_ShowPanoramic) {
                    g.drawLine(x1, y1, x2, y2);
                }
                else {
                    g.drawLine(x1, y1, x2, y1 + tickLen);
                    g.drawLine(x1, y2 - tickLen, x2, y2);
                }

                if (m_ShowNumbers && m_VisiblePanoramaCnt > 1)
                {
                    CubeOrientation.paintOrdinalText(g, "" + (m_FocusPanorama + 1), x1 - 4, y1 + 15, labelColor);
                }
            }
        }
        else // paint on screen
        {

            if (m_HighlightedPanorama == m_FocusPanorama) {
                g.setColor(Color.WHITE);
            }
            else {
                g.setColor(color);
            }

            if(m_PanoramicLines!=null)
            {
	            for (int i = 0; i < this.m_PanoramicLines.length; i++)
	            {
	                x1 = x2 = (int)(m_PanoramicLines[i] * m_ScaleFactor) + xOffset;
	                y1 = yOffset;
	                y2 = m_Painter.getHeight() - 2;
	
	                if (m_ShowPanoramic) {
	                    g.drawLine(x1, y1, x2, y2);
	                }
	                else {
	                    g.drawLine(x1, y1, x2, y1 + tickLen);
	                    g.drawLine(x1, y2 - tickLen, x2, y2);
	                }
	                if (m_ShowNumbers && this.m_VisiblePanoramaCnt > 1)
	                {
	                    CubeOrientation.paintOrdinalText(g, "" + (m_FocusPanorama + 1), x1 - 4, y1 + 15, labelColor);
	                }
	            }
            }
            
            // Layers are drawn only when there are more than two. The first and last are always
            // numbered; the ones between are numbered only if the spacing of the first two exceeds
            // the width of "9" plus 5 px.
            if (m_ShowPanoramicAutofocusLayers && m_PanoramicLinesLayers != null && m_PanoramicLinesLayers.length > 2) 
            {
            	g.setColor(Color.CYAN.brighter());
            	GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            	
            	int strw = g.getFontMetrics().stringWidth("9") + 5;
            	int dist = (int) Math.abs(m_PanoramicLinesLayers[0] * scale - m_PanoramicLinesLayers[1] * scale);
            	
            	for (int i = 0; i < m_PanoramicLinesLayers.length; i++) 
            	{
            		x1 = x2 = (int) (m_PanoramicLinesLayers[i] * m_ScaleFactor) + xOffset; 
            		y1 = yOffset;
            		y2 = m_Painter.getHeight() - 2;
            		
            		gp.moveTo(x1, y1);
            		gp.lineTo(x2, y2);
            		
            		if (i == 0 || i == m_PanoramicLinesLayers.length - 1 || dist > strw) 
                	{
                		CubeOrientation.paintOrdinalText(g, "" + (i + 1), x1 - 4, y1 + 15, labelColor);
                	}
            	}
            	
            	g.draw(gp);
            }
            
            // The autofocus curve is drawn as a 2 px magenta path from the (column, z) points. z
            // is shifted by m_Min so it lands on the image rows of the data range.
            if (m_ShowPanoramicAutofocus && m_PanoramicLinesAutofocus != null && m_PanoramicLinesAutofocus.length > 2) 
            {
            	g.setStroke(new BasicStroke(2.0f));
            	g.setColor(Color.MAGENTA.brighter());
            	Dimension size = this.m_Painter.getSize();
            	double yOffset2 = yOffset + m_Min * scale;
            	
            	GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            	gp.moveTo((float) (m_PanoramicLinesAutofocus[0].x * scale + xOffset), (float) (m_PanoramicLinesAutofocus[0].y * scale + yOffset2));
            	
            	for (int i = 1; i < m_PanoramicLinesAutofocus.length - 1; i++) 
            	{
            		x1 = (int) (m_PanoramicLinesAutofocus[i].x * scale + xOffset);
            		x2 = (int) (m_PanoramicLinesAutofocus[i + 1].x * scale + xOffset);
            		y1 = (int) (m_PanoramicLinesAutofocus[i].y * scale + yOffset2);
            		y2 = (int) (m_PanoramicLinesAutofocus[i + 1].y * scale + yOffset2);
            		gp.lineTo(x2, y2);
            	}
            	
            	g.draw(gp);
            	gp = null;
            }
        
        }

        if (m_ShowPanContour && m_ContourLines != null)
        {
            if (print)
            {
                if (colorImg) {
                    g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
                }
                else {
                    g.setColor(Color.LIGHT_GRAY);
                }


                y1 = yOffset;
                y2 = (int)(m_Height * scale + 0.5) + yOffset;
                for (int i = 0; i < m_ContourLines.length; i++)
                {
                    x1 = x2 = (int)(m_ContourLines[i] * scale + 0.5) + xOffset;
                    g.drawLine(x1, y1, x2, y2);
                }
            }
            else
            {
                g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
                y1 = yOffset;
                y2 = m_Painter.getHeight() - 2;
                for (int i = 0; i < m_ContourLines.length; i++)
                {
                    x1 = x2 = (int)(m_ContourLines[i] * scale + 0.5) + xOffset;
                    g.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    /**
     * Draws the stored lengths, angles, texts and ROIs onto m_PlanImage at the current scale;
     * texts and ROIs also get the axis signs so they follow a flipped view.
     */
    protected void paintAnnotations(boolean print, boolean color)
    {
        for (int i = 0; i < m_Lengths.size(); i++) {
            Length2D length2d = m_Lengths.get(i);

            length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
        }
        for (int i = 0; i < m_Angles.size(); i++) {
            Angle2D angle2d = m_Angles.get(i);
            angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
        }
        for (int i = 0; i < m_Texts.size(); i++) {
            Text2D text2d = m_Texts.get(i);
            text2d.drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
        }
        for (int i = 0; i < m_2DROIs.size(); i++) {
        	ROI2D roi2d = m_2DROIs.get(i);
            roi2d.drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
        }        
    }

    @Override
	public void debugPanel(String str)
    {
    }
    
    /**
     * Fetches autofocus layers and curve from the model when autofocus is on for this module, and
     * drops them otherwise. It then recomputes both intersection sets and repaints.
     * calcPanIntersections3D runs first because it also reads the autofocus switch and nulls its
     * arrays when autofocus is off.
     */
    public void updatePanoramicAutofocus(SliceModelPanoramic sc)
    {
    	if (m_ActionController.getPanoramicAutofocus(m_ModuleKey)) 
    	{
    		m_PanAutofocusLayers = sc.getPanoramicAutofocusSlices();
        	m_PanAutofocusPlane = sc.getPanoramicAutofocusCurve();
    	}
    	else
    	{
    		m_PanAutofocusLayers = null;
        	m_PanAutofocusPlane = null;
    	}
    	
		calcPanIntersections3D();
		calcPanIntersections();
		m_Painter.repaint();
    } 

    
}
