package torrotor.renderer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.module.ImageController;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryUI;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Render panel for the 3D volume view. It swaps its mouse handling between superimpose, surgery
 * and normal modes, and listens for bone segment transform changes.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {
    private ImageController m_Controller;
    CubeRenderer m_CubeRenderer;
    private RendererPanelRT m_RenderingPanel = null;
    private J3DPanelRT m_J3DPanel;
    public boolean m_UseJ3DRendering = true;
    private RayTracerData m_Data = null;
    private ArrayList<RayTracerData> m_RTData = new ArrayList<>();
    ArrayList<RayTracerData> m_SegmentData = new ArrayList<>();
    public boolean m_IsSuperimpose = false;
    public boolean m_IsSurgery = false;
    public boolean m_FastRendering = false;
    public boolean m_DoPreview = true;
    public int m_LightMode = 0;
    public boolean m_NeedToTrace = false;
    public boolean m_NeedToUpdateJava3D = true;
    public Vector4d m_COI;
    public Vector4d m_OldCOI = new Vector4d(0.0, 0.0, 0.0, 1.0);
    public Vector4d m_CenterCOI = new Vector4d(0.0, 0.0, 0.0, 1.0);
    protected double m_Tilt = 0.0;
    protected double m_Pan = -1.5707963267948966;
    protected double m_CameraRoll = 0.0;
    protected double m_OldRoll = 0.0;
    double m_MinCut;
    double m_MaxCut;
    protected double m_Cutter = 0.0;
    protected Matrix4d m_ImagePlane;
    protected int trueWidth;
    protected int m_BufImgWidth;
    protected int m_BufImgHeight;
    double m_ImgPlaneWidth = 110.0;
    public PanelMouseListener m_PanelMouseListener;
    public MouseListenerRenderingSurgery m_SurgeryMouseListener;
    private RotationTool2D rotationTool_;
    private Matrix4d orientation_;

    /**
     * Every listener is removed before the mode's own listener is added, so repeated calls never
     * stack handlers. Superimpose and surgery both stash the current center of interest in
     * m_OldCOI and the roll in m_OldRoll; normal mode restores them.
     */
    public void initUsedData() {
        //remove all listeners
        MouseListener listeners[] = getMouseListeners();
        for(MouseListener list : listeners) { removeMouseListener(list);  }
        MouseMotionListener mmlisteners[] = getMouseMotionListeners();
        for(MouseMotionListener list : mmlisteners) { removeMouseMotionListener(list);  }
        MouseWheelListener mwlisteners[] = getMouseWheelListeners();
        for(MouseWheelListener list : mwlisteners) { removeMouseWheelListener(list);  }

        if(m_IsSuperimpose) {
            if(m_COI != null) {
                m_OldCOI.set(m_COI);
                m_COI.set(m_CenterCOI);
                // Thresholds are changed only after this call returns.
                waitThreadsToFinish();
                if(m_RTData.size() > 1) {
                    // An active marked threshold is cleared and re-marked at 0 first. Only then
                    // does the second dataset (index 1) take the primary dataset's threshold.
                    if (m_RTData.get(1).m_MarkedThreshold > 0) {
                        m_RTData.get(1).m_MarkedThreshold = 0;
                        m_RTData.get(1).markThreshold();
                    }
                    m_RTData.get(1).m_Threshold = m_Data.m_Threshold;
                }		//update threshold in second data
            }
            addMouseListener(m_PanelMouseListener);
            addMouseMotionListener(m_PanelMouseListener);
            addMouseWheelListener(m_PanelMouseListener);
        } else if(m_IsSurgery) {
            if(m_COI != null) {
                m_OldCOI.set(m_COI);
                m_COI.set(m_CenterCOI);
            } //keep old center of interest, set it to the center of whole model for surgery
            // Surgery always renders with zero roll. The previous roll is restored when returning
            // to normal mode.
            m_OldRoll = m_CameraRoll;
            m_CameraRoll = 0.0;
            m_Controller.setRendRoll(m_CameraRoll); //for next rendering
            addMouseListener(m_SurgeryMouseListener);
            addMouseMotionListener(m_SurgeryMouseListener);
            addMouseWheelListener(m_SurgeryMouseListener);

            waitThreadsToFinish();
            if(m_SegmentData.size() > 0) {
                for(RayTracerData data : m_SegmentData) {
                    if (data.m_MarkedThreshold > 0) {
                        data.m_MarkedThreshold = 0;
                        data.markThreshold();
                    }
                    data.m_Threshold = m_Data.m_Threshold;
                }
            }		//update threshold in segment data
        } else {
            if(m_OldCOI != null && m_COI != null) {
                m_COI.set(m_OldCOI); //set again old center of interest
            }

            m_CameraRoll = m_OldRoll;
            m_Controller.setRendRoll(m_CameraRoll); //for next rendering
            addMouseListener(m_PanelMouseListener);
            addMouseMotionListener(m_PanelMouseListener);
            addMouseWheelListener(m_PanelMouseListener);
        }
        // Both flags are raised after any mode switch so the next paint re-traces and refreshes
        // the Java3D scene.
        m_NeedToTrace = true;
        m_NeedToUpdateJava3D = true;
        repaint();
    }

    /**
     * The mode is kept here as well, so the getter still answers when no surgery listener exists.
     */
    private MouseListenerRenderingSurgery.SurgeryGUIMode m_GUIMode = MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW;

    public void setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode mode)
    {
        m_GUIMode = mode;
        if(m_SurgeryMouseListener != null)
        {
            m_SurgeryMouseListener.setSurgeryGUIMode(mode);
        }
    }

    public MouseListenerRenderingSurgery.SurgeryGUIMode getSurgeryGUIMode()
    {
        return m_GUIMode;
    }

    public void resetSurgeryGUIMode()
    {
        m_GUIMode = MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW;
        if(m_SurgeryMouseListener != null)
        {
            m_SurgeryMouseListener.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW);
        }
    }
    /**
     * Requires m_SurgeryMouseListener to be non-null.
     */
    public boolean changePickedPointPair(boolean altDown) {
        return m_SurgeryMouseListener.changePickedPointPair(altDown);
    }

    /**
     * Maps a screen pixel onto the image plane in mm, rotates it and then adds the offset vector.
     * With m_BufImgWidth 512 and m_ImgPlaneWidth 110, pixelSize is about 0.2148 mm, so x = 356
     * lies 100 px from center, about 21.48 mm along y.
     */
    public Vector3d mapScreenPointToWorld(int x, int y) {
        // Integer division: a width of 513 gives a center of 256.0.
        double centerX = m_BufImgWidth/2;
        double centerY = m_BufImgHeight/2;
        double pixelSize = m_ImgPlaneWidth / m_BufImgWidth;

        Point3d p = new Point3d();
        p.x = m_ImagePlane.m03;
        p.y = m_ImagePlane.m13+ (x-centerX)*pixelSize;
        // Screen y grows downward, hence centerY - y.
        p.z = m_ImagePlane.m23+ (centerY-y)*pixelSize; //+ since y must be changed to -y in J3D
        // Only the 3x3 rotation part of rotOp is applied; translation comes from
        // computeOffsetVector.
        Matrix4d rotOp = m_Data.computeRotOp(null);
        double xTemp = rotOp.m00*p.x + rotOp.m01*p.y + rotOp.m02*p.z;
        double yTemp = rotOp.m10*p.x + rotOp.m11*p.y + rotOp.m12*p.z;
        double zTemp = rotOp.m20*p.x + rotOp.m21*p.y + rotOp.m22*p.z;
        p.x = xTemp;
        p.y = yTemp;
        p.z = zTemp;
        Vector4d rotatedOffset = m_Data.computeOffsetVector();
        p.x += rotatedOffset.x;
        p.y += rotatedOffset.y;
        p.z += rotatedOffset.z;
        return new Vector3d(p.x, p.y, p.z);
    }

    /**
     * Unit vector from the eye toward the offset point. If the two coincide, normalizing a zero
     * vector yields NaN components.
     */
    public Vector3d getRay() {
        Vector4d coi = m_Data.computeOffsetVector();
        Vector3d ray = new Vector3d();
        ray.x = coi.x-m_Data.m_EYE.x;
        ray.y = coi.y-m_Data.m_EYE.y;
        ray.z = coi.z-m_Data.m_EYE.z;

        ray.normalize();
        return ray;
    }

    /**
     * Converts mm to voxel units and flips z. With voxel size 0.2, m_VoxelsZ 400 and z = 20 mm:
     * 100 voxels, flipped to 300. getVoxelPointAsJ3DPoint is the inverse.
     */
    public Point3d getWorldPointAsVoxelPoint(Point3d p){
        Point3d voxelPoint = new Point3d(p);
        voxelPoint.scale(1.0/m_Data.m_VoxelSize);
        voxelPoint.z = (float)(m_Data.m_VoxelsZ- voxelPoint.z); //flip depth direction
        return voxelPoint;
    }

    public Point3d getVoxelPointAsJ3DPoint(Point3d voxelPoint) {
        Point3d pmm = new Point3d(voxelPoint);
        pmm.z = ((float)m_Data.m_VoxelsZ-pmm.z); //flip depth direction
        pmm.scale((float)m_Data.m_VoxelSize);
        return pmm;
    }

	SurgeryUI m_surgeryUI;
	public void setSurgeryUI(SurgeryUI surgeryUI)
	{
		m_surgeryUI = surgeryUI;
	}

	@Override
    public void segmentTransformChanged(CBoneSegment segment)
    {
		// Annotations are refreshed only after the segment orientations have been updated.
		m_RenderingPanel.updateAnatomicLandmarks(false);
		updateSegmentOrientationRecursively(segment, true);
		m_RenderingPanel.updateAnatomicLandmarkAnnotations(true);
    }

    /**
     * Draws only valid, visible annotations of type 2. Each label is drawn twice: black shifted by
     * 1 px as a shadow, then in the annotation color.
     */
    private void paintDistanceAnnotationLabels(Graphics2D g2d)
    {
        Font measFont = new Font("Arial", Font.PLAIN, 17);
        g2d.setFont(measFont);

        ArrayList<AnatomicLandmarkAnnotationModel> annotationModels = m_RenderingPanel.m_ActionController.getAnatomicLandmarkAnnotationMeasurementModels();
        SurgeryContainer container = m_RenderingPanel.getSurgeryContainer();
        for(AnatomicLandmarkAnnotationModel annotation : annotationModels)
        {
            if(annotation.getAnnotation().isValid() && annotation.getAnnotation().isVisible() && annotation.getAnnotation().getType() == 2)
            {
                String text = annotation.getValue(container);
                Point3d center = annotation.getCenter(container);
                Point2d p2d = new Point2d();
                get3DPointTo2DPoint(center, p2d);

                g2d.setColor(Color.BLACK);
                g2d.drawString("  " + text + " mm", (int)(p2d.x+1.0),(int)(p2d.y+1.0));

                g2d.setColor(annotation.getAnnotation().getColor());
                g2d.drawString("  " + text + " mm", (int)p2d.x,(int)p2d.y);
            }
        }
    }

    private void paintProjectedAnatomicalLandmarks(Graphics2D g2d, ArrayList<AnatomicLandmark> landmarks, boolean drawPoints)
    {
        Font measFont = new Font("Arial", Font.PLAIN, 17);
        g2d.setFont(measFont);

        SurgeryContainer container = m_RenderingPanel.getSurgeryContainer();
        for(AnatomicLandmark landmark : landmarks)
        {
            if(landmark.getPoint() != null)
            {
                g2d.setColor(landmark.getColor());
                CBoneSegment owner = container.getOwnerSegmentOfAnatomicLandmark(landmark);
                Point3d point = null;
                // Priority is orientation_ (when set, in surgery or with a rotation tool), then
                // the owner segment's transform in surgery, then the raw point.
                if(orientation_ != null && (m_IsSurgery || rotationTool_ != null))
                {
                    point = landmark.getPoint();
                    orientation_.transform(point);
                }
                else if(owner != null && m_IsSurgery)
                {
                    point = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, owner, true, true);
                }
                else
                {
                    point = landmark.getPoint();
                }

                Point2d p2d = new Point2d();
                get3DPointTo2DPoint(point, p2d);

                String text = landmark.getName();
                String result = landmark.getCAnnotation().getMeasurementResult();

                // A name with parentheses is shortened to the text between the first "(" and the
                // first ")". For example, "Sella (S)" becomes "S".
                if(text.contains("(") && text.contains(")")){
                    text = text.substring(text.indexOf("(")+1, text.indexOf(")"));
                }

                // The measurement result must be non-null.
                if(!result.isEmpty())
                {
                    text+= ": "+result;
                }

                if(drawPoints) {
                    g2d.fill(new Ellipse2D.Double(p2d.x - 5.0, p2d.y - 5.0, 10.0, 10.0));
                    g2d.setColor(Color.BLACK);
                    g2d.draw(new Ellipse2D.Double(p2d.x - 5.0, p2d.y - 5.0, 10.0, 10.0));
                }
                g2d.setColor(Color.BLACK);
                g2d.drawString("  "+text, (int)(p2d.x+1.0),(int)(p2d.y+1.0));
                g2d.setColor(landmark.getColor());
                g2d.drawString("  "+text, (int)p2d.x,(int)p2d.y);
            }
        }

    }

    public Point2d get3DPointTo2DPoint(Point3d p, Point2d point2d) {
        // Swaps (x, y, z) to (y, z, x) to match the Java3D axes before projecting.
        Point3d p3d = new Point3d(p.y, p.z, p.x); //coordinate change to J3D axes
        Transform3D tempTfx = new Transform3D();
        m_CubeRenderer.canvas.getVworldToImagePlate(tempTfx);
        tempTfx.transform(p3d);
        m_CubeRenderer.canvas.getPixelLocationFromImagePlate(p3d, point2d);
        return point2d;
    }

    /**
     * One loop step per mm; mmUnit is pixels per mm. With a plane width of 110 and trueWidth 550,
     * that is 5 px per mm. Always returns true.
     */
    private boolean drawGrid(Graphics2D g2d) {
        g2d.setColor(Color.RED);
        Font measFont = new Font("Arial", Font.PLAIN, 15);
        g2d.setFont(measFont);
        final Stroke oldStroke = g2d.getStroke();

        int w = getWidth();
        int h = getHeight();
        int xPos = w/2;
        int yPos = h/2;
        double pixelSize = m_ImgPlaneWidth / (double)trueWidth;
        double mmUnit = 1.0/pixelSize;

        g2d.drawLine(0, yPos, w, yPos);
        g2d.drawLine(xPos, 0, xPos, h);
        int cnt = 0;
        int minorGridSpace = 25;
        int majorGridSpace = 50;
        // Plane width of 100 mm or more uses 25/50 mm spacing, 60 to 100 mm uses 10/20, and below
        // 60 mm uses 5/10. Minor lines are dashed; major lines are solid and labelled, except at
        // 0.
        if(minorGridSpace > m_ImgPlaneWidth/4.0) {
            minorGridSpace = 10;
            majorGridSpace = 20;
            if(minorGridSpace > m_ImgPlaneWidth/6.0) {
                minorGridSpace = 5;
                majorGridSpace = 10;
            }
        }
        for(double x=0.0; x<(w/2+1); x+=mmUnit) {
            int intValPos = (int)x+xPos;
            int intValNeg = (int)-x+xPos;
            if(cnt%minorGridSpace == 0) {
                // Cap and join 1 are round; the dash pattern is 10 px on, 10 px off.
                g2d.setStroke(new BasicStroke(1.0f, 1, 1, 10, new float[] {10,10}, 0));
                g2d.drawLine(intValPos, h, intValPos, 0);
                g2d.drawLine(intValNeg, h, intValNeg, 0);
                if(cnt%majorGridSpace == 0 && cnt != 0) {
                    g2d.setStroke(oldStroke);
                    g2d.drawString(""+cnt+" mm", intValPos+5,yPos-5);
                    g2d.drawString(""+-cnt+" mm", intValNeg+5,yPos-5);
                    g2d.drawLine(intValPos, h, intValPos, 0);
                    g2d.drawLine(intValNeg, h, intValNeg, 0);
                }
            }
            cnt++;
        }
        cnt=0;
        for(double y=0.0; y< h/2; y+=mmUnit) {
            int intValPos = (int)y+yPos;
            int intValNeg = (int)-y+yPos;
            if(cnt%minorGridSpace == 0) {
                g2d.setStroke(new BasicStroke(1.0f, 1, 1, 10, new float[] {10,10}, 0));
                g2d.drawLine(0, intValPos, w, intValPos);
                g2d.drawLine(0, intValNeg, w, intValNeg);
                if(cnt%majorGridSpace == 0 && cnt != 0) {
                    g2d.setStroke(oldStroke);
                    g2d.drawString(""+cnt+" mm", xPos+5,intValPos-5);
                    g2d.drawString(""+-cnt+" mm", xPos+5,intValNeg-5);
                    g2d.drawLine(0, intValPos, w, intValPos);
                    g2d.drawLine(0, intValNeg, w, intValNeg);
                }
            }
            // The count runs negative here because screen y grows downward, so lines below center
            // are labelled negative.
            cnt--;
        }
        g2d.setStroke(oldStroke);
        return true;
    }


    /**
     * Pan and tilt are in degrees. A zoom of 0 or less leaves the zoom unchanged, and roll is
     * always reset to 0.
     */
    public void setView(double pan, double tilt, double zoom) {
        waitThreadsToFinish();
        double cut = -0.4;
        if(m_Controller != null) {
            double diac = m_Controller.getSizeX()*m_Controller.getPixelSizeMM();
            // Half the space diagonal of a cube with the volume's edge length. A 400 px × 0.25 mm
            // = 100 mm edge gives about 86.6.
            diac = (Math.sqrt(3.0*diac*diac)/2.0);
            // The default of -0.4 is replaced by diac-600 whenever it lies outside [-diac-600,
            // diac-600]. For diac 86.6 that gives -513.4.
            if(cut > diac-600 || cut < (-diac-600))
                cut = diac-600;
            m_Controller.setRendRotation(m_Pan);
            m_Controller.setRendTilt(m_Tilt);
            m_Controller.setRendRoll(m_CameraRoll);
            m_Controller.setRendCut(cut);
            if(zoom > 0.0) m_Controller.setRendScale(zoom);
        }
        setTilt(tilt* 0.017453292519943295); //degrees to radians
        setRoll(0.0);
        setPan(pan* 0.017453292519943295);
        setCutterPlaneDist(cut);
        if(zoom > 0.0) setZoom(zoom);
        m_NeedToUpdateJava3D = true;
        m_NeedToTrace = true;
        repaint();
    }

    public double getCurrentPixelSize() { return (m_ImgPlaneWidth/trueWidth); }

    @Override public SegmentListenerType getListenerType() { return ISegmentChangeListener.SegmentListenerType.RayTracingPanel; }

    public void quickSliceVolume(double move, boolean updateSlider, boolean adjusting) {
        // Cut distances are negative, so m_MinCut is the upper bound and m_MaxCut the lower bound.
        if(move > m_MinCut) move = m_MinCut;
        if(move < m_MaxCut) move = m_MaxCut;
        setCutterPlaneDist(move);
        m_NeedToTrace = true;
        // Preview rendering is used only while dragging, outside light mode 2, and with preview
        // enabled.
        if(adjusting && m_LightMode != 2 && m_DoPreview)
            m_FastRendering = true; //use preview rendering
        else m_FastRendering = false;
        if(m_UseJ3DRendering && m_J3DPanel != null) {
            // At a cut of -1 or above, the front clip stays at 1.0. Otherwise it sits just in
            // front of the cut: a cut of -50 gives 49.9.
            if(m_Cutter >= -1.0) m_J3DPanel.setFrontClipDistance(1.0);
            else m_J3DPanel.setFrontClipDistance(-m_Cutter-0.1);
        }
        if(m_Controller != null) m_Controller.setRendCut(m_Cutter);
        // The slider receives the cut truncated to an int.
        if(updateSlider) m_RenderingPanel.setCrop3DSlider((int)m_Cutter);
        repaint();
    }

}
