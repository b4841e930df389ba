package torrotor.renderer;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.surgery.RotationTool2D;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMatrixUtils;
import sellemex.types_3d.Constant3D;

/**
 * Ray tracing panel: camera, light and cutter state, mouse-driven manipulation
 * of the view and the controlled shapes, and access to the traced data and the
 * rendering options.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {
    /**
     * Panel state for the ray-traced 3D view: camera, light and cutter angles, the center of
     * interest, zoom, and mouse-driven editing of the controlled shapes. The traced volume lives
     * in m_Data, and the threshold and LUT accessors read and write it.
     */
    private ImageController m_Controller;
    CubeRenderer m_CubeRenderer;
    /**
     * In concrete 3d panel for 2D, rotation tool is added.
     */
    private RotationTool2D rotationTool_;
    private RayTracer m_RayTracer;
    private J3DPanelRT m_J3DPanel;
    public boolean m_UseJ3DRendering = true;
    private RayTracerData m_Data = null;
    ArrayList<RayTracerData> m_SegmentData = new ArrayList<>();
    private String m_InstanceId;
    public boolean m_IsCephDialog = false;
    public boolean m_IsSuperimpose = false;
    public boolean m_IsSurgery = false;
    public boolean m_IsSegmentation = false;
    public int m_RendMode = 2;
    public int m_RendBrightness = 0;
    public int m_RendContrast = 0;
    public double m_RendGamma = 0.0;
    public boolean m_FastRendering = false;
    public boolean m_DoPreview = true;
    public int m_LightMode = 0;
    public boolean m_NeedToDrawSurface = false;
    public boolean m_NeedToTrace = false;
    public boolean m_NeedToUpdateJava3D = true;
    public Vector4d m_COI;
    public Vector4d m_OldCOI = new Vector4d(0, 0, 0, 1);
    public Vector4d m_CenterCOI = new Vector4d(0, 0, 0, 1);
    protected double m_Tilt = 0.0; // vertical angulation of both the camera and the light
    protected double m_Pan = -Math.PI / 2; // horizontal angulation of both the camera and the light
    protected double m_CameraRoll = 0.0; // angulation of the camera around the eye vector
    protected double m_LightPan;
    protected double m_LightTilt;
    double m_MinCut;
    double m_MaxCut;
    public int m_VoxelTraceCount = 6;
    protected double m_Cutter = 0.0; // distance of the cutter plane from the camera
    protected double m_MaxRealSize;        // real size of the maximal dimension
    double m_ImgPlaneWidth = 0.55 * 200.0; // width of the image plane
    double m_ImgPlaneHeight = 0.55 * 200.0;
    private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
    private boolean m_Wheeled = false;
    private boolean m_AllowControlling = true;
    private Timer m_Timer;

    /**
     * sets the roll
     *
     * @param rollInRads roll in radians
     */
    public void setRoll(double rollInRads) {
        m_CameraRoll = rollInRads;
    }

    /**
     * gets the roll
     *
     * @return roll in radians
     */
    public double getRoll() {
        return m_CameraRoll;
    }

    /**
     * sets the distance of the Cutterplane
     *
     * @param distance distance from camera
     */
    public void setCutterPlaneDist(double distance) {
        m_Cutter = distance;
    }

    /**
     * gets the distance of the Cutterplane
     *
     * @return distance from camera
     */
    public double getCutterPlaneDist() {
        return m_Cutter;
    }

    /**
     * sets the center of interest
     *
     * @param COI
     */
    public void setCOI(Vector3d COI) {
        // The stored COI is negated and scaled by m_MaxRealSize, and getCOI undoes this. Example:
        // COI.x = 0.1 with m_MaxRealSize 200 gives m_COI.x = -20, and getCOI returns 0.1 again.
        // Nothing happens while m_COI is still null.
        if (m_COI != null) {
            // In superimpose and surgery the argument is ignored: the COI snaps back to
            // m_CenterCOI and m_OldCOI is left unchanged.
            if (m_IsSuperimpose || m_IsSurgery) {
                m_COI.set(m_CenterCOI);
            } else {
                m_COI.x = (-COI.x * m_MaxRealSize);  // don't touch without reason again!!!
                m_COI.y = (-COI.y * m_MaxRealSize);
                m_COI.z = (-COI.z * m_MaxRealSize);
                m_OldCOI.set(m_COI);
            }
        }
    }

    /**
     * gets the center of interest
     *
     * @return center of interest
     */
    public Vector3d getCOI() {
        // Divides by m_MaxRealSize, so a zero size yields infinite or NaN components.
        return new Vector3d(-m_COI.x / m_MaxRealSize, -m_COI.y / m_MaxRealSize, -m_COI.z / m_MaxRealSize);
    }

    /**
     * sets the image plane extend used for zoom
     *
     * @param zoom
     */
    public void setZoom(double zoom) {
        // Width and height are always set to the same value, and getZoom reads only the width.
        // Example: zoom 0.5 with m_MaxRealSize 200 gives 175, and getZoom returns 175 / 350 = 0.5.
        m_ImgPlaneWidth = zoom * m_MaxRealSize * 1.75;
        m_ImgPlaneHeight = zoom * m_MaxRealSize * 1.75;
    }

    /**
     * gets the image plane extend used for zoom
     *
     * @return image plane extend
     */
    public double getZoom() {
        return m_ImgPlaneWidth / (m_MaxRealSize * 1.75);
    }

    /**
     * gets the eye vector of the ray tracer for a pixel
     *
     * @param xpos
     * @param ypos
     */
    public Vector3d[] getEyeVector(int xpos, int ypos, boolean scale) {
        return m_RayTracer.getEyeVector(xpos, ypos, scale);
    }

    public void printRenderParams() {
        // Dereferences m_Data, so it must not be called before data is set.
        System.out.format("\n" + m_InstanceId + ".RayTracingPanel: rendering options:"
                + "\n rendmode: %d, voxeltracecount: %d, threshold: %d, gamma: %f, brightness: %d, contrast: %d",
                m_RendMode, m_VoxelTraceCount, m_Data.m_Threshold, m_RendGamma, m_RendBrightness, m_RendContrast);
        System.out.format("RayTracingPanel:\n m_RealSizeX: %f, m_RealSizeY: %f m_RealSizeZ:%f"
                + ", m_ImgPlaneWidth: %f,  m_ImgPlaneHeight: %f \n\n", m_Data.m_RealSizeX, m_Data.m_RealSizeY, m_Data.m_RealSizeZ, m_ImgPlaneWidth, m_ImgPlaneHeight);

    }

    /**
     * sets Id of Instance
     *
     * @param instanceId
     */
    public void setInstanceId(String instanceId) {
        this.m_InstanceId = instanceId;
    }

    /**
     * Picks or selects a controlled shape under the mouse. A bounding-box hit changes the
     * selection only when no swing control point or axis was picked. The timer is always stopped,
     * even when controlling is disabled.
     */
    public void handleMPRMousePress(UserActionAdapter UAA, boolean m_Dragged) {
        int i;
        double curDist;
        double dMinDist = Double.MAX_VALUE;
        ControlledOverlay3D closestGroup;
        Vector<ControlledOverlay3D> controlledShapes;
        boolean bControlPicked = false;
        Point3d eyepos = new Point3d();
        Vector3d ray = new Vector3d();
        // One-element array used as an out-parameter for the distance to the picked axis.
        double dist[] = new double[1];

        if (this.m_AllowControlling) {
            if (this.m_CubeRenderer != null) {
                ControlledShape3D.setAdjustmentDone(false);
                controlledShapes = this.m_CubeRenderer.getControlledShapes();
                PickRay pickRay = createPickRay(this.m_CubeRenderer.canvas, UAA.getX(), UAA.getY());
                closestGroup = null;
                curDist = 0.0;
                pickRay.get(eyepos, ray);
                boolean bIsRightButtonPressed = UAA.isRightDown();
                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                    for (i = 0; i < controlledShapes.size(); i++) {
                        // Swing mode tests shapes that are not overlays, and overlays that are
                        // selected or selectable.
                        if ((!(controlledShapes.get(i) instanceof ControlledOverlay3D))
                                || (controlledShapes.get(i).isSelected() || controlledShapes.get(i).isSelectable())) {
                            // Control points are tested only on a drag, and only on the shape that
                            // is already selected.
                            if (m_Dragged && controlledShapes.get(i).isSelected()) {
                                m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray, bIsRightButtonPressed);
                                if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                    controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, UAA.getX(), UAA.getY());
                                    bControlPicked = true;
                                }
                            }
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            // keep closest group whose bounding box was hit
                            if ((curDist >= 0.0) && (curDist < dMinDist)) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }
                    }
                } else {
                    for (i = 0; i < controlledShapes.size(); i++) {
                        if (!m_Dragged) {
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            // keep closest group whose bounding box was hit
                            if ((curDist >= 0.0) && (curDist < dMinDist)) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        } else {
                            if (controlledShapes.get(i).isSelected()) {
                                ControlledShape3D.PickedAxis axis;
                                axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                                // keep the closest axis.
                                if (dist[0] >= 0.0) {
                                    dMinDist = dist[0];
                                    bControlPicked = true;
                                }
                                m_AxisDragDirection = axis;
                            }

                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            // keep closest group whose bounding box was hit
                            if ((curDist >= 0.0) && (curDist < dMinDist)) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }
                    }
                }
                if ((closestGroup != null) && !bControlPicked) {
                    for (i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                    closestGroup.setSelected(true);

                    this.m_CubeRenderer.setOverlaySelected(closestGroup.getId(), closestGroup.getType());
                } else {
                    // If no group was hit, deselect all groups
                    if (!m_Dragged && (closestGroup == null)) {
                        for (i = 0; i < controlledShapes.size(); i++) {
                            controlledShapes.get(i).setSelected(false);
                        }
                    }
                }
            }
        }

        this.m_Timer.stop();
    }

    public void handleMPRMouseZoom(boolean WheelRotation) {
        doZoom((WheelRotation ? 1 : -1), false);
    }

    public Point handleMPRMouseDrag(UserActionAdapter UAA, Point point) {
        // Shift with Alt or Ctrl edits the selected shapes and returns early, so none of the
        // camera branches below run for this event.
        if (this.m_CubeRenderer != null
                && UAA.isShiftDown() && (UAA.isAltDown() || UAA.isControlDown())) {
            // The first drag after a wheel zoom only requests a full-quality trace and moves the
            // anchor point. No shape is moved.
            if (m_Wheeled) {
                this.m_FastRendering = false;
                this.m_NeedToUpdateJava3D = true;
                this.m_NeedToTrace = true;
                this.m_Timer.stop();

                point.x = UAA.getX();
                point.y = UAA.getY();

                repaint();
                m_Wheeled = false;
                return point;
            }

            this.waitThreadsToFinish();
            this.m_Timer.stop();
            this.m_NeedToTrace = false;
            this.m_NeedToDrawSurface = false;
            this.m_NeedToUpdateJava3D = true;
            this.m_FastRendering = false;
            Vector<ControlledOverlay3D> controlledShapes;
            UAA.isRightDown();
            if (m_AllowControlling) {
                boolean m_Controlled = true;
                // get pick ray from mouse coords
                PickRay pickRay = createPickRay(this.m_CubeRenderer.canvas, UAA.getX(), UAA.getY());
                // origin and direction of the pick ray
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);

                createPickRay(this.m_CubeRenderer.canvas, point.x, point.y);
                // origin and direction of the pick ray
                Point3d prevEyepos = new Point3d();
                Vector3d ray2 = new Vector3d();
                pickRay.get(prevEyepos, ray2);

                double width = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
                Dimension dc = m_CubeRenderer.canvas.getSize();
                // Physical screen width per canvas pixel, passed to translateCP to scale the drag.
                double pixRes = width / dc.getWidth();

                // all explicitely controllable shapes
                controlledShapes = this.m_CubeRenderer.getControlledShapes();

                final int dx = point.x - UAA.getX();
                // Negated because screen y grows downward while the shape's y axis points up.
                final int dy = -1 * (point.y - UAA.getY());

                if (ControlledShape3D.ControlMode.SWING == ControlledShape3D.getControlMode()) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if ((controlledShapes.get(i) != null) && controlledShapes.get(i).isSelected()) {
                            if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
                                controlledShapes.get(i).rotateBottomControlPoint(eyepos, ray);
                            } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
                                controlledShapes.get(i).rotateTopControlPoint(eyepos, ray);
                            } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
                                controlledShapes.get(i).translateCP(eyepos, prevEyepos, ray, pixRes);
                            }
                        }
                    }
                } else {
                    // 3D controls: left button translates the selected shapes, otherwise they are rotated
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if ((controlledShapes.get(i) != null) && controlledShapes.get(i).isSelected()) {
                            if (UAA.isLeftDown()) {
                                controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
                            } else {
                                controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
                            }
                        }
                    }
                }
            }  // end if m_AllowControlling
            point.x = UAA.getX();
            point.y = UAA.getY();

            repaint();
            return point;
        }

        // The camera branches below are not exclusive, and one event can enter several. Each
        // branch resets point to the mouse position, so any later branch on the same event sees a
        // zero delta and only sets its flags.
        if (!UAA.isLeftDown() && UAA.isRightDown() && UAA.isControlDown()) {
            this.waitThreadsToFinish();
            this.m_Timer.stop();

            // 0.22 degrees per pixel. Example: a 10 pixel drag changes the roll by 2.2 degrees,
            // about 0.0384 rad. The short cast truncates the pixel delta to 16 bits.
            this.m_CameraRoll -= (short) (point.x - UAA.getX()) * 0.22 * (Math.PI / 180.0);
            if ((m_LightMode != 2) && this.m_DoPreview) {
                this.m_FastRendering = true;
            }
            repaint();
            point.x = UAA.getX();
            point.y = UAA.getY();
        }

        boolean m_Dragged = true;
        // In light mode 2 a drag turns only the light and returns. Camera, cutter and COI stay
        // untouched, and the surface is redrawn instead of traced.
        if (m_LightMode == 2) {
            this.m_NeedToTrace = false;
            this.m_NeedToDrawSurface = true;

            if (UAA.isLeftDown() && !UAA.isRightDown()) {
                this.m_Timer.stop();

                this.m_LightPan -= (short) (point.x - UAA.getX()) * 0.22 * (Math.PI / 180.0);
                this.m_LightTilt += (short) (point.y - UAA.getY()) * 0.22 * (Math.PI / 180.0);
                repaint();
                point.x = UAA.getX();
                point.y = UAA.getY();
            }

            return point;
        } else {
            this.m_NeedToTrace = true;
        }

        if (((!UAA.isLeftDown() && UAA.isRightDown())
                || (UAA.isLeftDown() && UAA.isShiftDown()))
                && (m_LightMode != 2)) {
            this.m_NeedToTrace = true;
            if (m_DoPreview) {
                this.m_FastRendering = true;
            }

            this.waitThreadsToFinish();
            this.m_Timer.stop();

            // Each pixel of vertical drag moves the cutter by 0.1. Example: dragging 20 pixels
            // down adds 2.
            this.m_Cutter += 0.1 * (UAA.getY() - point.y);
            // m_Cutter is negative, so m_MinCut acts as the upper bound and m_MaxCut as the lower
            // bound. If the two bounds cross, the second clamp wins.
            if (this.m_Cutter > m_MinCut) {
                this.m_Cutter = m_MinCut;
            }
            if (this.m_Cutter < m_MaxCut) {
                this.m_Cutter = m_MaxCut;
            }

            // m_Cutter is -(distance from the camera)
            if (m_UseJ3DRendering && (this.m_J3DPanel != null)) {
                // Keeps the Java 3D front clip just in front of the cutter plane, with a floor of
                // 1.0. Example: cutter -50 gives a clip distance of 49.9.
                if (m_Cutter >= (-1)) {
                    this.m_J3DPanel.setFrontClipDistance(1.0);
                } else {
                    this.m_J3DPanel.setFrontClipDistance((-m_Cutter) - 0.1);
                }
            }
            if (this.m_Controller != null) {
                this.m_Controller.setRendCut(this.m_Cutter);
            }
            repaint();

            point.x = UAA.getX();
            point.y = UAA.getY();

        }

        if (UAA.isLeftDown() && UAA.isAltDown()
                || UAA.isLeftDown() && UAA.isRightDown()) {
            this.waitThreadsToFinish();
            this.m_Timer.stop();

            // scale COI shift
            double scale = m_ImgPlaneWidth / 100.0 * 0.3;
            double Tx = (point.x - UAA.getX());
            double Ty = -1 * (point.y - UAA.getY());
            Tx *= scale;
            Ty *= scale;

            // apply camera rotation to COI shift
            Matrix4d worldToCOI = new Matrix4d();
            worldToCOI.setIdentity();
            // The translation column does not affect the entries read below. Those entries come
            // only from the upper 3x3, which equals rotateZ(pan) * rotateY(tilt).
            worldToCOI.setColumn(3, this.m_COI.x, this.m_COI.y, this.m_COI.z, 1.0);
            worldToCOI.mul(RxMatrixUtils.rotateZ(this.m_Pan, null));
            worldToCOI.mul(RxMatrixUtils.rotateY(this.m_Tilt, null));

            // Columns 1 and 2 of the rotation are the camera's horizontal and vertical screen axes
            // in world space, so the COI follows the mouse whatever the view angle.
            this.m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
            this.m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
            this.m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;

            if (m_DoPreview) {
                this.m_FastRendering = true;
            }

            if (this.m_Controller != null) {

                Vector3d translation = this.m_Controller.getRendTranslation();

                // Written back in the same normalized, negated form that getCOI returns.
                translation.x = -this.m_COI.x / this.m_MaxRealSize;
                translation.y = -this.m_COI.y / this.m_MaxRealSize;
                translation.z = -this.m_COI.z / this.m_MaxRealSize;

                this.m_Controller.setRendTranslation(translation);

            }

            repaint();

            point.x = UAA.getX();
            point.y = UAA.getY();

        }

        // Also entered with Alt held. If the COI shift above already ran, point was reset there,
        // so pan and tilt do not change.
        if (UAA.isLeftDown() && !UAA.isRightDown() && !UAA.isControlDown()) {
            this.waitThreadsToFinish();
            this.m_Timer.stop();

            // Same 0.22 degrees per pixel as the roll. Horizontal drag changes the pan and
            // vertical drag changes the tilt.
            this.m_Pan += (short) (point.x - UAA.getX()) * 0.22 * (Math.PI / 180.0);
            this.m_Tilt += (short) (point.y - UAA.getY()) * 0.22 * (Math.PI / 180.0);

            if ((m_LightMode != 2) && this.m_DoPreview) {
                this.m_FastRendering = true;
            }

            if (this.m_Controller != null) {
                this.m_Controller.setRendRotation(this.m_Pan);
                this.m_Controller.setRendTilt(this.m_Tilt);
            }

            repaint();
            point.x = UAA.getX();
            point.y = UAA.getY();

        }

        return point;
    }

    /**
     * returns the Pseudo Lookup Table
     *
     * @return The Lookup Table
     */
    public int[] getPseudoLUT() {
        if (m_Data == null) {
            return null;
        }
        return m_Data.m_PseudoLUT;
    }

    /**
     * sets status of the threshold
     *
     * @param ThresholdMarked
     */
    public void setThresholdMarked(boolean ThresholdMarked) {
        if (m_Data != null) {
            m_Data.m_ThresholdMarked = ThresholdMarked;
        }
    }

    /**
     * sets position of the threshold
     *
     * @param threshold
     */
    public void setThreshold(int threshold) {
        if (m_Data != null) {
            m_Data.m_Threshold = threshold;
        }
    }

    /**
     * sets Color of the threshold
     *
     * @param ThresholdColor
     */
    public void setThresholdColor(int ThresholdColor) {
        if (m_Data != null) {
            m_Data.m_ThresholdColor = ThresholdColor;
        }
    }

    /**
     * sets the marker color to faint color
     *
     * @param ThresholdFaint
     */
    public void setThresholdFaint(boolean ThresholdFaint) {
        if (m_Data != null) {
            m_Data.m_ThresholdFaint = ThresholdFaint;
        }
    }

    /**
     * sets the threshold transparency
     *
     * @param ThresholdTransparency
     */
    public void setThresholdTransparency(double ThresholdTransparency) {
        if (m_Data != null) {
            m_Data.m_ThresholdTransparency = ThresholdTransparency;
        }
    }

    /**
     * gets the threshold value
     *
     * @return threshold value
     */
    public int getThreshold() {
        // Defaults to 1250 when no data is loaded. In surgery with segments, the first segment's
        // threshold takes precedence over m_Data's.
        if (m_Data == null) {
            return 1250;
        }
        
        if (m_IsSurgery && !m_SegmentData.isEmpty())
            return m_SegmentData.get(0).m_Threshold;
        else
            return m_Data.m_Threshold;
    }

    /**
     * gets the second threshold
     *
     * @return second threshold
     */
    public int getThreshold2() {
        if (m_Data == null) {
            return 0;
        }
        return m_Data.m_Threshold2;
    }

    /**
     * gets the threshold color
     *
     * @return color value
     */
    public int getThresholdColor() {
        if (m_Data == null) {
            return 0xFFAAAA;
        }
        return m_Data.m_ThresholdColor;
    }

    /**
     * gets ThresholdFaint
     *
     * @return
     */
    public boolean getThresholdFaint() {
        if (m_Data == null) {
            return false;
        }
        return m_Data.m_ThresholdFaint;
    }

    /**
     * gets ThresholdTransparency
     *
     * @return
     */
    public double getThresholdTransparency() {
        if (m_Data == null) {
            return 0.5;
        }
        return m_Data.m_ThresholdTransparency;
    }

    /**
     * gets rayTracerData
     *
     * @return
     */
    public RayTracerData getRayTracerData() {
        return m_Data;
    }

    /**
     * gets the data used for rendering
     *
     * @return volume data
     */
    public short[][] getData() {
        if (m_Data == null) {
            return null;
        }
        return m_Data.m_Data;
    }

    /**
     * gets the worker threads
     *
     * @return worker threads
     */
    public Thread[] getWorkerThreads() {
        // Returns the tracer's own arrays, not copies.
        return m_RayTracer.workerThreads;
    }

    /**
     * gets the workers
     *
     * @return workers
     */
    public Worker[] getWorkers() {
        return m_RayTracer.workers;
    }

    /**
     * deletes pointers to any data
     */
    public void resetData() {
        // Drops the volume arrays but keeps the RayTracerData object. getData then returns null
        // while the threshold getters still see the old settings.
        if (m_Data != null) {
            m_Data.m_Data = null;
            m_Data.m_SmallData = null;
            m_Data.m_SSmallData = null;
        }
    }

    /**
     * sets rendering mode
     *
     * @param RendMode rendering mode
     */
    public void setRendMode(int RendMode) {
        // A mode change invalidates both the traced image and the surface, so both are marked for
        // redraw.
        this.m_RendMode = RendMode;
        this.m_NeedToTrace = true;
        this.m_NeedToDrawSurface = true;
    }

    /**
     * gets rendering mode
     *
     * @return rendering mode
     */
    public int getRendMode() {
        return m_RendMode;
    }

    /**
     * sets number of voxels traced per pixel
     *
     * @param VoxelTraceCount trace count
     */
    public void setVoxelTraceCount(int VoxelTraceCount) {
        m_VoxelTraceCount = VoxelTraceCount;
    }

    /**
     * gets number of voxels traced per pixel
     *
     * @return trace count
     */
    public int getVoxelTraceCount() {
        return m_VoxelTraceCount;
    }

    /**
     * gets the gray value buffer of the ray tracer
     *
     * @return buffer
     */
    public short[] getGrayBuffer() {
        return m_RayTracer.m_GrayBuffer;
    }

    public void setSelectedModule(String module) {
        // All module flags are cleared first, so at most one of superimpose and surgery ends up
        // set. Ceph and segmentation are always false after this call.
        m_IsCephDialog = false;
        m_IsSuperimpose = false;
        m_IsSurgery = false;
        m_IsSegmentation = false;

        if (Constant3D.keyOfSuperimpose(module)) {
            m_IsSuperimpose = true;
        } else if (Constant3D.keyOfSurgery(module)) {
            m_IsSurgery = true;
        }

        // Requires m_J3DPanel to be set. Mask transparency is turned off only in surgery.
        this.m_J3DPanel.setDrawMaskTransparency(!m_IsSurgery);
        initUsedData();
    }

    /**
     * 用于设置旋转尺子
     *
     * @param rotationTool2D 旋转工具
     */
    public void setRotationTool2D(RotationTool2D rotationTool2D) {
        this.rotationTool_ = rotationTool2D;
    }
}
