package torrotor.renderer;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CBoneSegment;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener
{
	// Link to the container.
	CubeRenderer m_CubeRenderer;

	// Ray-tracer is the main object.
	private RayTracer m_RayTracer;

	// Link to the outer 3D panel.
	private J3DPanelRT m_J3DPanel;

	// If we want to use J3D for surface rendering.
	public boolean m_UseJ3DRendering = true;

	// Primary buffers.
	private RayTracerData m_Data = null;
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();

	// Segmented volume buffer (upper and lower)
	private RayTracerData m_SegmentedDataUpper = null;
	private RayTracerData m_SegmentedDataLower = null;

	// Control buffer.
	public boolean m_IsCephDialog = false; // we render only surface STL objects
	public boolean m_IsSuperimpose = false; // we render a superimposition given by 2 OT tfx
	public boolean m_IsSurgery = false; // we render a surgery workflow
	public boolean m_IsSegmentation = false; // we render a segmentation workflow
	public int m_RendMode = 2;
	public int m_OldRendMode = 2;
	public boolean m_FastRendering = false;
	public boolean m_NeedToDrawSurface = false; // for STL
	public boolean m_NeedToTrace = false;
	public boolean m_NeedToUpdateJava3D = true;
	private boolean m_NeedToUpdateVOIShape = true;
	public boolean m_NeedToUpdateRulers = false;

	// Viewing parameters.
	public Vector4d m_EYEinit;

	// Center Of Interest.
	public Vector4d m_COI;
        // Volume Ray 2. Position in object coordinates of the center of the image plane.
	protected double m_VolumeRay_2;

	// m_Cutter and m_InitCutter define the distance between m_EYE and the center of the
	// clipping sphere (which is m_VolumeRay_2 away from m_Eye).
	// The clipping sphere passes through the diagonal vertices of the cuboid.
	// Note: m_InitCutter = m_Cutter = m_VolumeRay_2 - m_EYEinit.x
	protected double m_Cutter = 0;
	protected double m_InitCutter = 0;

	// Image plane transformation. This transformation maps camera
	// coordinates, where image plane is x=0 plane, to world coordinates.
	protected Matrix4d m_ImagePlane;

	// Maximal real dimension.
	protected double m_MaxRealSize;

	// Image plane dimensions.
	double m_ImgPlaneWidth = 110.0;
	double m_ImgPlaneHeight = 110.0;

	// Image buffers.
	protected BufferedImage m_BufSTL, m_BufImg, m_BufImgLight, m_BufImgDbl;
	protected BufferedImage m_LastBufSTL, m_LastBufImg, m_LastBufImgLight, m_LastBufImgDbl;

	// Short references to the buffers.
	public int image[];
	public int imageLight[];

	// Optimizing the calculations.
	protected int m_GrayLUT[] = new int[256];

	// Number of segment volumes.
	protected int m_SegmentCount = 0;

	// Number of loaded volumes (frame 0 is default).
	protected int m_VolumeCount = 0;

	// To prevent drawing of empty buffer at the beginning.
	private boolean m_InitDone = false;

	// Projection view. If false, perspective view.
	public boolean m_ParallelProjection = true;

	// Surgery subcontroller.
	public MouseListenerRenderingSurgery m_SurgeryMouseListener;

	// Prevent multiple wheel printing.
	private boolean m_Wheeled = false;
	private Timer m_Timer;

	// Show transparent white pixels instead of zbuffer content.
	private boolean m_ShowTransparent = true;
        
        /**
         * Orientation of the head frame; set to identity whenever a null orientation is passed in.
         */
        private Matrix4d orientation_;

	public short[][] m_CleanData = null;

	public void reinitSegmentList()
	{
		RxLogWriter.LOG.debug("RayTracingPanel.reinitSegmentList(): Reiniting m_SegmentData...");
		m_SegmentData = new ArrayList<RayTracerData>();

		// The tracer is rebuilt after the list is replaced so it receives the new list instead of
		// the old one.
		m_RayTracer = new RayTracer(this, m_RTData, m_SegmentData);
		m_ImagePlane = new Matrix4d();
		m_ImagePlane.setIdentity();

		// init the buffers to constant colors
		Lut.calculatePseudoLUT(m_GrayLUT, PseudoColors.getDefaultPseudoPointsFor3D(),
                        PseudoColors.getDefaultPseudoColors(6));
	}

	public void changeSegmentColor(CBoneSegment segment, boolean isSelected)
	{
		Color[] pseudoColorsDefault = PseudoColors.getDefaultPseudoColors(6);
		// loop over all representations
		for (RayTracerData segData : m_SegmentData) {
			if (segData.getCBoneSegment().equals(segment) == false)
				continue;

			// A selected segment gets the single-color palette; otherwise the six-color default is
			// used. Only the first match is recolored, and the panel repaints even when nothing
			// matched.
			Color[] pseudoColors = null;
			if (isSelected)
				pseudoColors = PseudoColors.getDefaultPseudoColors(1);
			else
				pseudoColors = pseudoColorsDefault;

			Lut.calculatePseudoLUT(segData.m_PseudoLUT,
					segment.getSegmentPseudoPoints(),
					pseudoColors);
			break;
		}

		traceAndPaintAfterSegmentUpdate();
	}

	/**
	 * Children are updated before their parent and never repaint; only the outermost call
	 * repaints, once, when paintPanel is true.
	 */
	public void updateSegmentOrientationRecursively(CBoneSegment segment, boolean paintPanel)
	{
		if (segment.hasSegmentChilds()) {
			for (CBoneSegment c : segment.getChildSegments(true)) {
				if (c != null) {
					updateSegmentOrientationRecursively(c, false);
				} // if
			} // for all childs
		} // if has childs

		updateSegmentOrientation(segment, paintPanel);
	}

	public void updateSegmentOrientation(CBoneSegment segment, boolean paintPanel)
	{
		// loop over all representations
		for (RayTracerData segData : m_SegmentData) {
			if (segData.getCBoneSegment().equals(segment) == false)
				continue;

			// get an ident center matrix for undo/redo the default center of the dca view
			Matrix4d centerMat = new Matrix4d();
			centerMat.setIdentity();
			// Translation to the volume center; this matrix and its inverse wrap a transform so it
			// acts about the center rather than the origin.
			centerMat.setTranslation(new Vector3d(m_Data.m_XLimit, m_Data.m_YLimit, m_Data.m_ZLimit));
			Matrix4d centerMatInv = new Matrix4d(centerMat);
			centerMatInv.invert();

			// "segmentOffset" is the transform that archives the offset from the source
			// volume to the segmented volume to corrects  mapping returned by "m_ImagePlane":
			// mapped_source = m_ImagePlane * segmentOffset*
			Matrix4d segmentOffset = segment.segmentOffsetFromRootCenterToChildCenter();

			// undo the center and go to segment space
			Matrix4d imagePlaneMat = new Matrix4d(segment.getSegmentTransform());
			imagePlaneMat.mul(segmentOffset);
			imagePlaneMat.invert();

			imagePlaneMat.mul(centerMat);
			// The two products leave C^-1 * (S * O)^-1 * C, with C the center translation, S the
			// segment transform and O the segment offset. The argument order of mul matters: the
			// first multiplies on the right, the second on the left.
			imagePlaneMat.mul(centerMatInv, imagePlaneMat);

			// hit buffer to world, we do not invert
			Matrix4d hitBufferToWorld = new Matrix4d(segment.getSegmentTransform());
			hitBufferToWorld.mul(centerMat);
			// Same centered form C^-1 * S * C, but without the offset and not inverted, so hit
			// positions map forward into world space.
			hitBufferToWorld.mul(centerMatInv, hitBufferToWorld);

			segData.m_ImagePlaneTfx.set(imagePlaneMat);
			segData.m_HitBufferToWorld.set(hitBufferToWorld);
			// Only the first representation matching the segment is updated.
			break;
		} // for all segments

		if (paintPanel)
			traceAndPaintAfterSegmentUpdate();
	}

	public void traceAndPaintAfterSegmentUpdate()
	{
		// Update the image.
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		m_InitDone = true;
		repaint();
	}

	public void removeSegmentFromTracing(CBoneSegment segment)
	{
		// loop over all representations
		Iterator<RayTracerData> dataIterator = m_SegmentData.iterator();

		// Removal goes through the iterator so the list can shrink during the loop. Every matching
		// entry is removed, and each one decrements the count and repaints.
		while (dataIterator.hasNext()) {
			RayTracerData segData = dataIterator.next();

			if (segData.getCBoneSegment().equals(segment)) {
				dataIterator.remove(); // remove from loop
				m_SegmentCount--;
				m_RayTracer.removeSegmentData(segData);
				m_NeedToUpdateVOIShape = true;
				m_NeedToTrace = true;
				m_InitDone = true;
				repaint();
			} // if
		} // while
	}

	public void setCompareTransform(Matrix4d tfx)
	{
		// Writes to the last loaded volume (index m_VolumeCount - 1). Nothing changes unless a
		// second volume exists and tfx is non-null.
		if (m_RTData.size() > 1 && tfx != null) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(tfx);
			m_NeedToTrace = true;
			m_InitDone = true;
			repaint();
		}
	}

        /**
         * Set the orientation matrix and imagePlane and hitBufferToWorld transformation when 
         * any TMJ local coordinate system has changed.
         * 
         * @param orientation
         * @param imagePlaneMat
         * @param hitBufferToWorld
         */
	public void setHeadOrientationMatrices(Matrix4d orientation, Matrix4d imagePlaneMat, Matrix4d hitBufferToWorld)
	{
		if (m_RTData.size() > 1 && imagePlaneMat != null) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(imagePlaneMat);
			m_RTData.get(m_VolumeCount - 1).m_HitBufferToWorld.set(hitBufferToWorld);
		}
                // Never left null: a null argument becomes the identity matrix.
                orientation_ = orientation;
                if (orientation_ == null) {
                    orientation_ = new Matrix4d();
                    orientation_.setIdentity();
                }
	}

	public void addSegmentedVolume(short[][] dataUpper, short[][] dataLower, Color upperColor, Color lowerColor, int threshold)
	{
		// Kept false while the segmented buffers are built, so paint skips them. On a
		// markThreshold failure the method returns with it still false and no timer is created.
		m_InitDone = false;
		m_IsSegmentation = true;
		m_IsSurgery = false;
		m_SegmentedDataUpper = new RayTracerData(false, -1, this, dataUpper, m_Data.m_VoxelsX, m_Data.m_VoxelsY, m_Data.m_VoxelsZ, m_Data.m_RealSizeX, m_Data.m_RealSizeY, m_Data.m_RealSizeZ);
		m_SegmentedDataUpper.m_ThresholdColor = m_Data.m_ThresholdColor;
		m_SegmentedDataUpper.m_ThresholdTransparency = m_Data.m_ThresholdTransparency;
		m_SegmentedDataUpper.m_ThresholdFaint = m_Data.m_ThresholdFaint;
		m_SegmentedDataUpper.m_MarkedThreshold = m_Data.m_MarkedThreshold;
		// Both segmented volumes share the main volume's voxel grid and threshold settings. Their
		// image plane starts at identity.
		m_SegmentedDataUpper.m_ImagePlaneTfx.setIdentity();

		m_SegmentedDataUpper.m_Threshold = threshold;
		m_SegmentedDataUpper.m_Threshold2 = 0;
		Point2D[] pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
		Color[] pseudoColors = new Color[] { upperColor };
		Lut.calculatePseudoLUT(m_SegmentedDataUpper.m_PseudoLUT, pseudoPoints, pseudoColors);

		m_SegmentedDataLower = new RayTracerData(false, -1, this, dataLower, m_Data.m_VoxelsX, m_Data.m_VoxelsY, m_Data.m_VoxelsZ, m_Data.m_RealSizeX, m_Data.m_RealSizeY, m_Data.m_RealSizeZ);
		m_SegmentedDataLower.m_ThresholdColor = m_Data.m_ThresholdColor;
		m_SegmentedDataLower.m_ThresholdTransparency = m_Data.m_ThresholdTransparency;
		m_SegmentedDataLower.m_ThresholdFaint = m_Data.m_ThresholdFaint;
		m_SegmentedDataLower.m_MarkedThreshold = m_Data.m_MarkedThreshold;
		m_SegmentedDataLower.m_ImagePlaneTfx.setIdentity();

		m_SegmentedDataLower.m_Threshold = threshold;
		m_SegmentedDataLower.m_Threshold2 = 0;
		pseudoColors = new Color[] { lowerColor };
		Lut.calculatePseudoLUT(m_SegmentedDataLower.m_PseudoLUT, pseudoPoints, pseudoColors);

		// Try to calculate marking (number of non-transparent voxels).
		try {
			m_SegmentedDataUpper.markThreshold();
		}
		catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
			return;
		}

		// Try to calculate marking (number of non-transparent voxels).
		try {
			m_SegmentedDataLower.markThreshold();
		}
		catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
			return;
		}

		m_NeedToUpdateVOIShape = true;

		// The timer is created only once. It stops itself on the first tick, so each start gives a
		// single delayed full-quality trace one second later. It re-marks any volume whose marked
		// count is still zero.
		if (m_Timer == null)
			m_Timer = new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ev)
					{
						m_Timer.stop();
						waitThreadsToFinish();
						m_FastRendering = false;
						m_NeedToTrace = true;
						m_Wheeled = false;

						int markedThreshold = m_SegmentedDataUpper.m_MarkedThreshold;
						if (markedThreshold == 0) {
							markedThreshold = 1250;
							m_SegmentedDataUpper.markThreshold();
						}

						markedThreshold = m_SegmentedDataLower.m_MarkedThreshold;
						if (markedThreshold == 0) {
							markedThreshold = 1250;
							m_SegmentedDataLower.markThreshold();
						}

						repaint();
					}
				});

		// Mark initialization as done.
		m_InitDone = true;
	}

	// Remove second and more volumes from 3D rendering.
	public void removeVolume(int id)
	{
		// old segmentation support
		if ((id == -1 || id == 1) && m_RTData.size() > 1) {
			RayTracerData d = m_RTData.get(1);
			id = RayTracerData.m_CImageId;
		} // if available

            RxLogWriter.LOG.debug("RayTracingPanel:removeVolume()");

            // find all the main images
            for (int i = 1; i < m_RTData.size(); ++i) {
                RayTracerData d = m_RTData.get(i);
                if (id == RayTracerData.m_CImageId) {
                    m_InitDone = false;
                    m_RTData.get(i).clearDataBuffers();
                    m_RTData.remove(i);
                    m_VolumeCount--;
                    m_NeedToUpdateVOIShape = true;
                    m_NeedToTrace = true;
                    m_InitDone = true;
                    repaint();
                } // if
            }// for images
	}

	// Turn on/off the segmented volume view
	public void setShowSegmentation(boolean show)
	{
		m_IsSegmentation = show;

		// clear segmented volume
		if (show == false && m_SegmentedDataUpper != null) {
			m_SegmentedDataUpper.clearDataBuffers();
			m_SegmentedDataUpper = null;
		} // clear segmented volume
		if (show == false && m_SegmentedDataLower != null) {
			m_SegmentedDataLower.clearDataBuffers();
			m_SegmentedDataLower = null;
		} // clear segmented volume

		// turn on/off the surface rendering
		if (show == true && m_OldRendMode != m_RendMode) {
			m_OldRendMode = m_RendMode;
			m_RendMode = 5;
		}
		else if (show == false) {
			m_RendMode = m_OldRendMode;
		} // else

		// mark state
		m_NeedToUpdateJava3D = true;
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		repaint();
	}

	// Sets the visibility of the given volume.
	public void setVolumeVisibility(int vol, boolean value)
	{
		// An index past the list is ignored, but a retrace is still requested.
		if (m_RTData.size() > vol)
			m_RTData.get(vol).m_IsVisible = value;
		m_NeedToTrace = true;
		repaint();
	}

	// Clear all data buffers.
	public void clearBuffers()
	{
		m_RTData.clear();
		if (m_Data != null)
			m_Data.clearDataBuffers();
		m_Data = null;

		// clear the segment data
		m_SegmentData.clear();
		m_SegmentCount = 0;

		// Requires the tracer built by reinitSegmentList; the method dereferences it
		// unconditionally.
		m_RayTracer.clearRayTracerBuffers();
		m_BufSTL = null;
		m_BufImg = null;
		m_BufImgLight = null;
		m_BufImgDbl = null;
		m_LastBufSTL = null;
		m_LastBufImg = null;
		m_LastBufImgLight = null;
		m_LastBufImgDbl = null;
		image = null;
		imageLight = null;
		m_CleanData = null;
		clearDrawBuffers();

		// clear registered surgery mouse listener
		if (m_SurgeryMouseListener != null) {
			m_SurgeryMouseListener.clearData();
			m_SurgeryMouseListener = null;
		} // if listener exists
	}

	// Returns the link to the 3D panel.
	public J3DPanelRT get3DPanel()
	{
		if (m_J3DPanel != null)
			return m_J3DPanel;
		else
			return null;
	}

        /**
         * If TRUE: we only render STL objects
         * @param value 
         */
	public void setIsCephDialog(boolean value)
	{
		m_IsCephDialog = value;
	}

	public void setUpdateRulers(boolean value)
	{
		m_NeedToUpdateRulers = value;
		m_NeedToUpdateJava3D = true;
		repaint();
	}

	public void setShowTransparent(boolean value)
	{
		m_ShowTransparent = value;
		m_J3DPanel.resetMaskShape();
	}

	public void setUpdateJava3D(boolean value)
	{
		m_NeedToUpdateJava3D = value;
	}

	// Enables the tooltip display of scales if mouse is in the panel.
	@Override
	public Point getToolTipLocation(MouseEvent me)
	{
		// Anchors the tooltip at the panel's bottom-left corner.
		return new Point(0, this.getHeight());
	}

	// Update the default pseudo colors.
	public void updatePseudoLUT(int id, Point2D[] pseudoPoints, Color[] pseudoColors)
	{
		// In surgery mode the id is ignored and the first segment's LUT is recalculated instead.
		if (m_IsSurgery == true && m_SegmentData != null && m_SegmentData.size() > 0) {
			Lut.calculatePseudoLUT(m_SegmentData.get(0).m_PseudoLUT, pseudoPoints, pseudoColors);
		} // if

		else if (id < m_RTData.size() && m_RTData.get(id).m_PseudoLUT != null) {
			Lut.calculatePseudoLUT(m_RTData.get(id).m_PseudoLUT, pseudoPoints, pseudoColors);
		} // else
	}

	// Set some variable status to set it to default value if reinit is required.
	public void updateJava3D()
	{
		m_NeedToUpdateJava3D = true;
	}

	// Get crop.
	public int[] getCrop()
	{
		return m_Data.getCrop();
	}

	// Crop image data. Returns true if crop should be possible.
	public boolean setCrop(int minX, int maxX, int minY, int maxY, int minZ, int maxZ)
	{
		// Check if superimpose.
		if (m_IsSuperimpose)
			return false;

		// Try to crop.
		if (m_Data != null && m_Data.setCrop(minX, maxX, minY, maxY, minZ, maxZ) == true) {
			// The center of interest moves to the middle of the cropped box, e.g. X limits -10 and
			// 30 give COI.x = 10.
			m_COI.x = (m_Data.m_XLimitMin + m_Data.m_XLimitMax) / 2.0;
			m_COI.y = (m_Data.m_YLimitMin + m_Data.m_YLimitMax) / 2.0;
			m_COI.z = (m_Data.m_ZLimitMin + m_Data.m_ZLimitMax) / 2.0;
			return true;
		}
		return false;
	}

	// Initializes positions.
	private void initPositions()
	{
		if (m_COI == null)
			m_COI = new Vector4d();

		if (m_EYEinit == null)
			m_EYEinit = new Vector4d();
		else
			m_EYEinit.set(0, 0, 0, 0);

		if (m_ImagePlane == null)
			m_ImagePlane = new Matrix4d();
		m_ImagePlane.setIdentity();


		m_COI.set(0, 0, 0, 1);

		// The largest real extent of the volume, e.g. sizes 80, 120 and 90 give 120.
		m_MaxRealSize =
			Math.max(m_Data.m_RealSizeX,
					 Math.max(m_Data.m_RealSizeY,
							  m_Data.m_RealSizeZ));

		// The image plane initially spans the volume's real X and Y extents.
		m_ImgPlaneWidth = m_Data.m_RealSizeX;
		m_ImgPlaneHeight = m_Data.m_RealSizeY;

		// we need this here so the projection is set at the very start
		showPerspective((m_CubeRenderer != null ? m_CubeRenderer.perspectiveAttr.getValue() : false), true);
	}

	// Switch between perspective and parallel projection.
	public void showPerspective(boolean show)
	{
		showPerspective(show, false);
	}

	// Switch between perspective and parallel projection.
	// On init the image plane size is halved for perspective view.
	public void showPerspective(boolean show, boolean init)
	{
		// Both projections place the eye at x = 600 and the image plane at x = 300; only the plane
		// size differs. Switching to perspective halves it and switching back doubles it, so sizes
		// round-trip. With init set, perspective always halves the size taken from the volume.
		if (show) {
			m_EYEinit.set(600, 0, 0, 1);
			m_ImagePlane.setColumn(3, 300, 0, 0, 1);
			if (init || m_ParallelProjection) {
				m_ImgPlaneWidth /= 2;
				m_ImgPlaneHeight /= 2;
			}
		} else {
			m_EYEinit.set(600, 0, 0, 1);
			m_ImagePlane.setColumn(3, 300, 0, 0, 1);
			if (!m_ParallelProjection) {
				m_ImgPlaneWidth *= 2;
				m_ImgPlaneHeight *= 2;
			}
		}

		// Distance from the eye to the clipping sphere center, e.g. m_VolumeRay_2 = 400 gives 400
		// - 600 = -200.
		m_Cutter = m_VolumeRay_2 - m_EYEinit.x;
		m_InitCutter = m_Cutter;

		if (m_UseJ3DRendering && m_J3DPanel != null) {
			m_J3DPanel.setProjection(!show);
			// The front clip distance stays positive: a cutter of -1 or more clips at 1, while
			// -200 clips at 199.9, just in front of the sphere center.
			if (m_Cutter >= -1) {
				m_J3DPanel.setFrontClipDistance(1);
			} else {
				m_J3DPanel.setFrontClipDistance(-m_Cutter - 0.1);
			}
		}

		// Updated last because the size scaling above reads the previous projection state.
		m_ParallelProjection = !show;
	}

	// Set to show bounding box or not.
	public void setShowVBox(boolean show)
	{
		if (m_J3DPanel != null)
			m_J3DPanel.setShowVBox(show);
	}

	// Show or not show profile.
	public void setShowProfile(boolean show)
	{
		if (m_J3DPanel != null)
			m_J3DPanel.setShowProfile(show);
	}

	public void setSmoothing(boolean on)
	{
		setSmoothing(on, true);
	}

}
