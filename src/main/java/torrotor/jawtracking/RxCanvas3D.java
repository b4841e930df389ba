/*
 * A Java 3D canvas that orbits a camera around a centre of interest and redraws it from mouse
 * drags and wheel turns, in either perspective or parallel projection. Camera state lives in pan,
 * tilt, eye-distance and COI fields; getCameraInWorldTfx combines them, and updateView pushes the
 * result into the view, the view-platform transform group and the point light. setUniverse must
 * run before updateView, createPickRay or any mouse handling, because those use m_View and m_VpTG.
 * Resize and show events keep overlay images at canvas size, and mode-change listeners are kept
 * and notified through an EventListenerList.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.pickfast.PickCanvas;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.media.j3d.Background;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Locale;
import javax.media.j3d.PickRay;
import javax.media.j3d.PointLight;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.tools.RotationTool3D;

import ralradex.tools.RxLogWriter;

public class RxCanvas3D
        extends Canvas3D
        implements MouseListener, MouseMotionListener, MouseWheelListener, ComponentListener {

    /**
     * Physical screen size is read from the Screen3D of the first canvas built, before any canvas
     * changes it. Later constructors leave these values alone.
     */
    private static Double m_actualScreen3DPhysicalHeight = null;
    private static Double m_actualScreen3DPhysicalWidth = null;

    public static Double getActualScreen3DPhysicalWidth() {
        return m_actualScreen3DPhysicalWidth;
    }

    public static Double getActualScreen3DPhysicalHeight() {
        return m_actualScreen3DPhysicalHeight;
    }
    private PointLight m_PointLight;
    private View m_View;
    private TransformGroup m_VpTG;
    /**
     * The INIT_* values are the pose that resetCamera restores. setResetCameraPosition replaces
     * them; the m_* camera fields copy them only once, at construction.
     */
    protected double INIT_PAN = 0.;
    protected double INIT_TILT = 0.;
    protected double INIT_X = 0.;
    protected double INIT_Y = 0.;
    protected double INIT_Z = 0.;
    protected double INIT_EYE_POS = 600.;
    protected double m_Pan = INIT_PAN;
    protected double m_Tilt = INIT_TILT;
    protected double m_X = INIT_X;
    protected double m_Y = INIT_Y;
    protected double m_Z = INIT_Z;
    protected double m_EyePos = INIT_EYE_POS;
    protected double m_FOV = 60.;
    protected double m_Scale = 1.;
    /**
     * In parallel mode m_Zoom is the physical size of one pixel; m_PixelSize takes its value on
     * the first parallel updateView and then follows the wheel.
     */
    protected double m_Zoom = 0.6;
    protected double m_PixelSize = m_Zoom;
    protected Vector3d m_COIVector = new Vector3d();
    /**
     * These scratch transforms are reused on every getCameraInWorldTfx call, and m_ViewTransform
     * is handed out by reference, so callers share that one instance.
     */
    protected Transform3D m_COI = new Transform3D();
    protected Transform3D m_TfxPan = new Transform3D();
    protected Transform3D m_TfxTilt = new Transform3D();
    protected Transform3D m_TfxZ = new Transform3D();
    protected Transform3D m_TfxTemp = new Transform3D();
    protected Transform3D m_ViewTransform = new Transform3D();
    protected boolean m_Dragged = false;

    public enum ClickedROIControl {
        NONE, BASE, UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT
    };

    public enum ROIType {
        NONE, RECTANGLE, GENERAL_PATH, PAINTBRUSH, TRIM_PAINTBRUSH
    };

    public enum GUIMode {
        VIEW, MOVE, SELECT_MEASUREMENT, MEASURE, ROI, PRECISION_CUT, DRAW_PLANE, SELECT_PLANE_SIDE, ADD_SCREW, ADD_PLANE_USING_THREE_POINTS,
        DRAW_2D_ROTATION_TOOL, CUTTING_PLANE_SELECTION_MODE,
        CHANGE_ROTATION_CENTER_MODE
    };

    public enum ProjectionMode {
        PERSPECTIVE, PARALLEL
    };
    protected GUIMode m_GUIMode = GUIMode.VIEW;
    /**
     * Stays true once set, so the screen size is derived from m_Zoom only on the first parallel
     * updateView; after that only the wheel rescales it.
     */
    protected boolean m_ParallelProjectionInitDone = false;
    protected ProjectionMode m_ProjectionMode = ProjectionMode.PERSPECTIVE;
    protected PickCanvas m_PickCanvas;
    protected volatile BufferedImage m_OverlayBufferedImage = null;
    protected volatile BufferedImage m_PaintBrushOverlayImage = null;
    protected volatile Graphics2D m_OverlayG2D = null;
    protected BufferedImage m_Snapshot;
    protected double m_ScaleFor2DSnapshot = 1.0;
    protected static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
    private EventListenerList m_EventListeners = new EventListenerList();

    /* For Distance and Angle Tool */
    protected double m_RotationAngle = 0.0; // Angle to be shown
    protected double m_TranslationLength = 0.0; // Translation to be shown
    protected RotationTool3D.PickedAxis m_AxisDragDirection = RotationTool3D.PickedAxis.NONE; // Save the axis ring which is being dragged
    protected boolean m_ArcClicked = false;
    protected boolean m_AxisClicked = false;
    /**
     * Last mouse position, set on press and moved forward on each drag step, so drag deltas are
     * per step rather than from the press.
     */
    protected final Point m_Anchor = new Point(-1, -1);

    /**
     * Canvas size for which the overlay images were last allocated
     */
    private int m_oldWidth;
    private int m_oldHeight;

    /**
     * Trim and ROI actions
     */
    protected Action m_TrimAction;
    protected Action m_ROIAction;

    /**
     * PaintBrush
     */
    protected LinkedList<Ellipse2D> m_PBPoints = new LinkedList<Ellipse2D>();
    /**
     * ROI
     */
    protected Ellipse2D m_ROIEllipse;
    protected int m_PBSize = 40;
    protected Point m_PBPoint = new Point();
    /**
     * ClickedControl
     */
    protected ClickedROIControl m_ClickedROIControl;
    protected int m_ControlBoxSide = 7;
    /**
     * ROI
     */
    protected ROIType m_ROIType = ROIType.NONE;
    protected final Point m_ROIAnchor = new Point(-1, -1);
    protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<Point>();
    protected boolean m_GP_ROI_finished = false;
    protected volatile Shape m_ROI = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    protected Rectangle2D m_CacheROI = new Rectangle2D.Double();
    private double m_BackClipDistance = 3000.0;
    private double m_FrontClipDistance = 1.0;
    protected boolean m_GenerateSnapshot = false;

    public void setBackClipDistance(double back) {
        this.m_BackClipDistance = back;
    }

    /**
     * Once setUniverse has supplied a view, this returns the view's value. A value stored by
     * setBackClipDistance reaches the view only at the next updateView, so until then this still
     * returns the old one.
     */
    public double getBackClipDistance() {

        if (m_View != null) {

            return m_View.getBackClipDistance();
        } else {
            return m_BackClipDistance;
        }

    }

    public void setFrontClipDistance(double front) {
        this.m_FrontClipDistance = front;
    }

    /**
     * Same rule as getBackClipDistance: the view's value wins, and the setter takes effect only at
     * the next updateView.
     */
    public double getFrontClipDistance() {

        if (m_View != null) {

            return m_View.getFrontClipDistance();
        } else {
            return m_FrontClipDistance;
        }

    }

    /**
     * The canvas listens to its own mouse, wheel and component events, so it handles its own
     * interaction without outside wiring.
     */
    public RxCanvas3D(GraphicsConfiguration gc) {
        super(gc);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        addComponentListener(this);

        if (m_actualScreen3DPhysicalWidth == null) {
            m_actualScreen3DPhysicalWidth = this.getScreen3D().getPhysicalScreenWidth();
        }
        if (m_actualScreen3DPhysicalHeight == null) {
            m_actualScreen3DPhysicalHeight = this.getScreen3D().getPhysicalScreenHeight();
        }

    }

    /**
     * Sets up projection for the current mode, and field of view only in perspective mode. Clip
     * distances and the camera transform are not applied here; they wait for the first updateView.
     * Picking uses zero tolerance.
     */
    public void setUniverse(PointLight licht, Background background, View view, Locale loc, TransformGroup vpTG) {
        m_View = view;
        m_PointLight = licht;
        if (m_ProjectionMode == ProjectionMode.PARALLEL) {
            m_View.setProjectionPolicy(View.PARALLEL_PROJECTION);
            m_View.setScreenScalePolicy(View.SCALE_EXPLICIT);
            m_View.setScreenScale(m_Scale);
        } else {
            m_View.setFieldOfView(Math.toRadians(m_FOV));
        }
        m_View.setMinimumFrameCycleTime(10);
        m_VpTG = vpTG;
        m_PickCanvas = new PickCanvas(this, loc);
        m_PickCanvas.setTolerance(0.0f);
        m_PickCanvas.setMode(2);
        m_PickCanvas.setFlags(10);
    }

    public void setGUIMode(GUIMode mode) {
        m_GUIMode = mode;
    }

    public GUIMode getGUIMode() {
        return m_GUIMode;
    }

    public ROIType getROIType() {
        return m_ROIType;
    }

    public LinkedList<Ellipse2D> getPaintBrushPoints() {
        return m_PBPoints;
    }

    public Shape getROI() {
        return m_ROI;
    }

    public void setTrimAction(Action ta) {
        this.m_TrimAction = ta;
    }

    public void setROIAction(Action a) {
        this.m_ROIAction = a;
    }

    public void setGenerateSnapshot(boolean value) {
        this.m_GenerateSnapshot = value;
    }

    /**
     *
     * @param point3d global point
     * @param point2d destination point expected to be allocated already
     * @return point2d holding the pixel location
     */
    public Point2d get3DPointTo2DPoint(Point3d point3d, Point2d point2d) {
        // Works on a copy, so the caller's point3d is unchanged. The point goes from virtual world
        // to image plate and then to pixel coordinates.
        Transform3D tempTfx = new Transform3D();
        Point3d tempPoint3d = new Point3d(point3d);
        getVworldToImagePlate(tempTfx);
        tempTfx.transform(tempPoint3d);
        getPixelLocationFromImagePlate(tempPoint3d, point2d);
        return point2d;
    }

    /**
     * Unlike get3DPointTo2DPoint, this changes the point passed in and returns that same object.
     */
    public Point3d map3DPointToImagePlate(Point3d point3d) {
        Transform3D tempTfx = new Transform3D();
        getVworldToImagePlate(tempTfx);
        tempTfx.transform(point3d);
        return point3d;
    }

    /**
     * The product is COI translation × pan about Z × negated tilt about X × eye-distance
     * translation along Z, so pan and tilt turn the camera about the COI, not the world origin.
     * With COI (0,0,0), pan 0, tilt 0 and eye 600, the camera sits at (0,0,600) and, as Java 3D
     * views look down −Z, it faces the COI.
     */
    public Transform3D getCameraInWorldTfx() {
        m_COI.setTranslation(new Vector3d(m_X, m_Y, m_Z));
        m_TfxPan.rotZ(Math.toRadians(m_Pan));
        m_TfxTilt.rotX(Math.toRadians(-m_Tilt));
        m_TfxZ.setTranslation(new Vector3d(0., 0., m_EyePos));
        m_TfxTemp.mul(m_COI, m_TfxPan);
        m_TfxTemp.mul(m_TfxTemp, m_TfxTilt);
        m_ViewTransform.mul(m_TfxTemp, m_TfxZ);
        return m_ViewTransform;
    }

    /**
     * Moves the light to the camera origin, chooses the projection, applies scale and clip
     * distances, and then places the view platform.
     */
    public void updateView() {
        m_ViewTransform = getCameraInWorldTfx();
        if (m_PointLight != null) {
            Point3f camPos = new Point3f(0.0f, 0.0f, 0.0f);
            m_ViewTransform.transform(camPos);
            m_PointLight.setPosition(camPos);
        }
        if (m_ProjectionMode == ProjectionMode.PARALLEL) {
            // The first parallel pass sizes the physical screen so one pixel equals m_PixelSize,
            // keeping the screen's physical aspect ratio. With zoom 0.6, a canvas 1000 px wide and
            // a 0.5×0.3 screen, width becomes 600 and height 360. It uses the canvas width at the
            // time of the call.
            if (!m_ParallelProjectionInitDone) {
                m_PixelSize = m_Zoom;
                Screen3D screen3D = getScreen3D();
                double sw = screen3D.getPhysicalScreenWidth();
                double sh = screen3D.getPhysicalScreenHeight();
                double aspectRatio = 1.0;
                // If the physical width is not positive, the aspect ratio stays at 1 rather than
                // dividing by zero.
                if (sw > 0.0) {
                    aspectRatio = sh / sw;
                }
                int width = (int) (getSize().getWidth());
                screen3D.setPhysicalScreenWidth(m_PixelSize * (double) width);
                screen3D.setPhysicalScreenHeight(m_PixelSize * (double) width * aspectRatio);
                m_ParallelProjectionInitDone = true;
            }
            m_View.setProjectionPolicy(View.PARALLEL_PROJECTION);
        } else {
            m_View.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
            m_View.setFieldOfView(Math.toRadians(m_FOV));
        }
        m_View.setScreenScalePolicy(View.SCALE_EXPLICIT);
        m_View.setScreenScale(m_Scale);
        m_View.setBackClipDistance(m_BackClipDistance);
        m_View.setFrontClipDistance(m_FrontClipDistance);
        m_VpTG.setTransform(m_ViewTransform);
    }

    public double getInitPan() {
        return INIT_PAN;
    }

    public double getInitTilt() {
        return INIT_TILT;
    }

    public void setZoom(double value) {
        m_Zoom = value;
    }

    /**
     * Only stores the reset pose; the camera does not move until resetCamera is called.
     */
    public void setResetCameraPosition(final double pan, final double tilt, final double x,
            final double y, final double z, final double eyePos) {
        INIT_PAN = pan;
        INIT_TILT = tilt;
        INIT_X = x;
        INIT_Y = y;
        INIT_Z = z;
        INIT_EYE_POS = eyePos;
    }

    public void resetCamera() {
        m_Pan = INIT_PAN;
        m_Tilt = INIT_TILT;
        m_X = INIT_X;
        m_Y = INIT_Y;
        m_Z = INIT_Z;
        m_EyePos = INIT_EYE_POS;
        updateView();
    }

    /**
     * fov affects perspective mode only. zoom is stored, but reaches the screen only if the first
     * parallel set-up has not yet run.
     */
    public void setCameraPos(double pan, double tilt, double dist, double fov, double zoom, double coiX, double coiY, double coiZ) {
        m_Pan = pan;
        m_Tilt = tilt;
        m_X = coiX;
        m_Y = coiY;
        m_Z = coiZ;
        m_EyePos = dist;
        m_FOV = fov;
        m_Zoom = zoom;
        updateView();
    }

    public void setCOI(double coiX, double coiY, double coiZ) {
        m_X = coiX;
        m_Y = coiY;
        m_Z = coiZ;
        updateView();
    }

    public double getCamPan() {
        return m_Pan;
    }

    public double getCamTilt() {
        return m_Tilt;
    }

    /**
     * Unlike setCOI and setCameraPos, the pan and tilt setters do not call updateView, so the
     * change shows at the next update.
     */
    public void setCamPan(double pan) {
        m_Pan = pan;
    }

    public void setCamTilt(double tilt) {
        m_Tilt = tilt;
    }

    public double getCamDist() {
        return m_EyePos;
    }

    public double getCamFOV() {
        return m_FOV;
    }

    public double getCamZoom() {
        return m_Zoom;
    }

    public double getCOI_X() {
        return m_X;
    }

    public double getCOI_Y() {
        return m_Y;
    }

    public double getCOI_Z() {
        return m_Z;
    }

    /**
     * Switching back to parallel keeps the earlier screen size, because
     * m_ParallelProjectionInitDone is never reset.
     */
    public void setProjectionMode(ProjectionMode mode) {
        m_ProjectionMode = mode;
        updateView();
    }

    public ProjectionMode getProjectionMode() {
        return m_ProjectionMode;
    }

    public void componentHidden(ComponentEvent ce) {
    }

    public void componentMoved(ComponentEvent ce) {
    }

    /**
     * Resize and show both reallocate overlays, so they always match the current canvas size.
     */
    public void componentResized(ComponentEvent ce) {
        allocateOverlayAndRasterImages();
    }

    public void componentShown(ComponentEvent ce) {
        allocateOverlayAndRasterImages();
    }

    /**
     * Allocates the overlay image and the paintbrush overlay image, and a new
     * graphics context for the overlay, whenever the canvas size has changed.
     */
    protected void allocateOverlayAndRasterImages() {

        RxLogWriter.LOG.debug("RxCanvas3D:allocateOverlayAndRasterImages:" + this.getWidth() + ":" + this.getHeight());

        // Nothing is allocated while the canvas has no area. Because m_oldWidth starts at 0, the
        // first positive size always allocates. New images start empty, so earlier overlay drawing
        // is lost. The old graphics context is disposed before it is replaced.
        if ((this.getWidth() > 0) && (this.getHeight() > 0)) {
            if ((this.getWidth() != m_oldWidth) || (this.getHeight() != m_oldHeight)) {

                m_oldWidth = this.getWidth();
                m_oldHeight = this.getHeight();

                m_OverlayBufferedImage = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

                m_PaintBrushOverlayImage = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

                if (m_OverlayG2D != null) {
                    m_OverlayG2D.dispose();
                }

                m_OverlayG2D = m_OverlayBufferedImage.createGraphics();

            }// end if
        }// end if
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
        m_Anchor.x = me.getX();
        m_Anchor.y = me.getY();
    }

    /**
     * In parallel mode every ray has the same direction: the view platform's −Z axis, taken from
     * the third column of its matrix. Only the origin moves, placed by the pixel's offset from the
     * canvas centre. For an 800×600 canvas and a click at (500,200), the offset is (100,100)
     * pixels, scaled by pixel size and moved into the world by m_VpTG. In perspective mode the ray
     * runs from the eye through the pixel on the image plate, with both points moved into the
     * world.
     */
    protected PickRay createPickRay(Canvas3D canvas, int x, int y) {
        Point3d eye_pos = new Point3d();
        Point3d mouse_pos = new Point3d();
        Vector3d direction = null;
        canvas.getCenterEyeInImagePlate(eye_pos);
        canvas.getPixelLocationInImagePlate(x, y, mouse_pos);
        if (m_ProjectionMode == ProjectionMode.PARALLEL) {
            double width = canvas.getScreen3D().getPhysicalScreenWidth();
            double pixelSize = width / canvas.getSize().getWidth();
            Transform3D viewTransform = new Transform3D();
            m_VpTG.getTransform(viewTransform);
            Matrix4d matrix = new Matrix4d();
            viewTransform.get(matrix);
            double xpos = x - canvas.getSize().getWidth() / 2.0;
            double ypos = canvas.getSize().getHeight() / 2.0 - y;
            eye_pos.x = xpos * pixelSize;
            eye_pos.y = ypos * pixelSize;
            eye_pos.z = 0.0;
            viewTransform.transform(eye_pos);
            direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
        } else {
            Transform3D motion = new Transform3D();
            canvas.getImagePlateToVworld(motion);
            motion.transform(eye_pos);
            motion.transform(mouse_pos);
            direction = new Vector3d(mouse_pos);
            direction.sub(eye_pos);
        }
        return new PickRay(eye_pos, direction);
    }

    /**
     * Ends a drag and puts back the default cursor after the view is updated.
     */
    public void mouseReleased(MouseEvent me) {
        m_Dragged = false;
        updateView();
        setCursor(Cursor.getDefaultCursor());
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseDragged(MouseEvent me) {
        // A drag rotates only when exactly one of the left and right buttons is held; holding both
        // or neither does nothing.
        if ((SwingUtilities.isLeftMouseButton(me)
                && !SwingUtilities.isRightMouseButton(me))
                || (!SwingUtilities.isLeftMouseButton(me)
                && SwingUtilities.isRightMouseButton(me))) {
            this.setCursor(HAND_CURSOR);
            final int dx = (short) (me.getX() - m_Anchor.x);
            final int dy = (short) (me.getY() - m_Anchor.y);
            // Each pixel turns the camera 0.75 degrees. Dragging 20 px right lowers pan by 15;
            // dragging down raises tilt.
            m_Pan -= 0.75 * dx;
            m_Tilt += 0.75 * dy;
            updateView();
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
        }
    }

    public void mouseMoved(MouseEvent me) {
    }

    public void mouseWheelMoved(MouseWheelEvent mwe) {
        int clicks = mwe.getWheelRotation();
        // With Alt held the wheel does not zoom, but the view is still updated.
        if (!mwe.isAltDown()) {
            if (m_ProjectionMode == ProjectionMode.PARALLEL) {
                // Each click scales the physical screen by 1%, so positive rotation shows more of
                // the scene. With width 600 on a 1000 px canvas, 2 clicks give 612, and pixel size
                // and m_Zoom become 0.612.
                double scale = 1.0 + (double) clicks * 0.01;
                Screen3D screen3D = getScreen3D();
                double width = screen3D.getPhysicalScreenWidth();
                double height = screen3D.getPhysicalScreenHeight();
                Dimension dc = getSize();
                screen3D.setPhysicalScreenWidth(scale * width);
                screen3D.setPhysicalScreenHeight(scale * height);
                m_PixelSize = scale * width / dc.getWidth();
                m_Zoom = m_PixelSize;
            } else if (mwe.isControlDown()) {
                // In perspective mode each click moves the eye 15 units with Ctrl held and 5
                // without.
                m_EyePos += (double) (15 * clicks);
            } else {
                m_EyePos += (double) (5 * clicks);
            }
        }
        updateView();
    }

    public double getScaleFor2DSnapshot() {
        return m_ScaleFor2DSnapshot;
    }

    public BufferedImage getSnapShot() {
        return m_Snapshot;
    }

    /**
     * The listener list mixes class entries and listeners, and any equal entry counts as a match.
     * So a listener already added is logged and not added again.
     */
    public void addModeChangeListener(ActionModeChangeListener mcl) {
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(ActionModeChangeListener.class, mcl);
    }

    public void fireModeChangeEvent(int type, boolean on) {
        try {
            ActionModeChangeEvent changeEvent = new ActionModeChangeEvent(this, type, on);
            Object[] listeners = m_EventListeners.getListenerList();
            // The list holds class and listener pairs, walked from the end, so listeners are
            // called in reverse order of adding. A throwable from one listener stops the rest and
            // is only logged.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ActionModeChangeListener.class) {
                    ((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(changeEvent);
                }
            }
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);

        }

    }

}// end class RxCanvas3D
