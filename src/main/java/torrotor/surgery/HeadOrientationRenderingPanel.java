/*
 * Embeds a ray-traced 3D view of the current image and lets the user tilt and shift the head
 * orientation by dragging a 2D rotation tool over it. The constructor builds a RendererPanelRT
 * around a CubeRenderer, loads the raw image with an identity orientation, and swaps the
 * ray-tracing panel's mouse listeners for this class's own. changeView picks the camera angle and
 * the rotation axis the tool uses. Dragging previews a delta transform on the two reference planes
 * only. Releasing commits that delta into orientation_ and reports it to the dialog, while
 * setHeadOrientationMatrices pushes a whole matrix in from outside.
 */
package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracerData;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import sellemex.tools.PseudoColors;
import sellemex.types.CImage;

public class HeadOrientationRenderingPanel extends JPanel {

private RendererPanelRT m_RendPanel;
private RayTracingPanel m_RayTracingPanel;

private HeadOrientationDialog dialog_;
	
private ImageController m_ImageController;
private ActionController m_ActionController;
private RayTracerData m_Data;

/**
 * Fixed 4096-entry lookup table filled by initRendSettings; allocated only when still null, so
 * repeated setup reuses the same arrays.
 */
protected short [] m_LookupTable;
protected short [] m_LogLookupTable;
/**
 * Lower and upper input values and gamma passed to VoxelCube.calcLut16 when the lookup table is
 * built.
 */
private int m_MinVal = 200;
private int m_MaxVal = 2200;

private double m_Gamma = 0.5;

/**
 * Public and non-final; initRendSettings reads it while the constructor runs, so a change only
 * affects panels built afterwards.
 */
public static int DEFAULT_THRESHOLD = 1300;
public static int DEFAULT_BRIGHTNESS = 1600;

private RotationTool2D rotationTool_;
private Vector3d center_;
private Matrix4d orientation_;
/**
 * Stays -1 until changeView is called, and with -1 neither showVerticalPlane nor
 * showHorizontalPlane is true, so dragging moves no plane.
 */
private int currentViewDirection_ = -1;
	
/**
 * progress is a local copy: each of the four steps adds 10 for the monitor, so a caller passing 20
 * sees 30, 40, 50 and 60, but its own variable is left unchanged.
 */
public HeadOrientationRenderingPanel(Img3DModule module, ImageController imgController, ActionController actionController, 
		HeadOrientationDialog dialog, Dimension dim, ProgressMonitor pm, int progress) {
	
	super();

	this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	this.setAlignmentY(javax.swing.JComponent.TOP_ALIGNMENT);
	this.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

	this.setBackground(Color.BLACK);
	
	this.setSize(dim);
	
	m_ImageController = imgController;
	m_ActionController = actionController;
	
	CImage img = m_ImageController.getCImage();
		
	dialog_ = dialog;
	
	// The field has no initializer, so a new panel always starts from the identity orientation.
	if (orientation_ == null) {
		orientation_ = new Matrix4d();
		orientation_.setIdentity();
	}
			
	CubeRenderer m_CubeRendererBox = new CubeRenderer(m_ImageController, 1, null, null, false);
	
    if (pm != null) {
    	progress += 10;
    	pm.setProgress(progress);
    }
	
	m_RendPanel = new RendererPanelRT(module, imgController, m_ActionController, m_CubeRendererBox, true);
	
	if (pm != null) {
    	progress += 10;
    	pm.setProgress(progress);
    }
			
	m_RendPanel.showToolBar(false);
	m_RayTracingPanel = m_RendPanel.getRayTracingPanel();		
	initRendSettings();
		
	m_RendPanel.setImage(img.getRawImage(), 1, 1, true);
	
	if (pm != null) {
    	progress += 10;
    	pm.setProgress(progress);
    }
	
	Matrix4d orientationMatrix = new Matrix4d();

	orientationMatrix.setIdentity();
		
	// The volume is registered with an identity matrix; head orientation is applied later through
	// setHeadOrientationMatrices rather than baked into the image data.
	m_Data = m_RendPanel.addImage(img.getRawImage(), 1, 1, img.getPixelSize_mm(), orientationMatrix, img.getImageID());
			
	m_RayTracingPanel.setVoxelTraceCount(0);
	// Volume 0 is hidden and volume 1 shown, and the pseudo colours below are also set for index
	// 1.
	m_RayTracingPanel.setVolumeVisibility(0, false);
	m_RayTracingPanel.setVolumeVisibility(1, true);
	m_RayTracingPanel.setSelectedModule("M");
	
	Point2D[] pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
	Color[] pseudoColors   = PseudoColors.getDefaultPseudoColors(6);
	
	m_RendPanel.updatePseudoColors(1, pseudoPoints, pseudoColors);	
	m_CubeRendererBox.setImageParameters(img.getRawImage().getHeight(), img.getRawImage().getWidth(), img.getRawImage().getNumFrames(), 1, 1, m_ImageController.getPixelSizeMM());
	
	// The volume centre in mm is the pivot that both setHeadOrientationMatrices and
	// updateOrientationMatrix wrap their transforms around.
	center_ = m_Data.getCenterInMM();
	
	m_RendPanel.setCanvasSize(dim);
	m_RendPanel.setShowHeadOrientationPlanes(true, false);
	m_ActionController.setShowCephPoints(true, true);

    if (pm != null) {
    	progress += 10;
    	pm.setProgress(progress);
    }
    
	this.add(m_RendPanel, BorderLayout.CENTER);
	
	rotationTool_ = new RotationTool2D();
	rotationTool_.setDrawCircle(true);
	rotationTool_.setColor(Color.RED);
	
	rotationTool_.setDimension(m_RayTracingPanel.getPreferredSize());
	m_RayTracingPanel.setRotationTool2D(rotationTool_);
	
	setMouseListeners();
	
	m_RendPanel.setInitDone();
	
	// The dialog supplies the 16-bit lookup table that matches DEFAULT_BRIGHTNESS, so the first
	// render uses the same brightness mapping as the dialog.
	short[] rendLUT = dialog_.getUpdatedRendLookupTable(DEFAULT_BRIGHTNESS);
	setRendBrigthess(DEFAULT_BRIGHTNESS, rendLUT);
}

public void clearBuffers() {
	m_RayTracingPanel.clearBuffers();
}

/**
 * The given matrix becomes orientation_ by reference, so the caller's object and this panel share
 * later reads.
 */
public void setHeadOrientationMatrices(Matrix4d matrix) {
	orientation_ = matrix;
	
	// set up center matrix and its inverse
	Matrix4d mCenter = new Matrix4d();
	mCenter.setIdentity();
	mCenter.setTranslation(center_);
	
	Matrix4d mCenterInv = new Matrix4d(mCenter);
	mCenterInv.invert();
	
	// set up mImagePlane
	Matrix4d mImagePlane = new Matrix4d(matrix);
	mImagePlane.invert();
	
	mImagePlane.mul(mCenter);
	mImagePlane.mul(mCenterInv, mImagePlane);
	
	// set up mHitBufferToWorld
	Matrix4d mHitBufferToWorld = new Matrix4d(matrix);
	
	mHitBufferToWorld.mul(mCenter);
	mHitBufferToWorld.mul(mCenterInv, mHitBufferToWorld);
	
	m_RayTracingPanel.setHeadOrientationMatrices(orientation_, mImagePlane, mHitBufferToWorld);
	
	// Resetting the tool clears any pending drag delta, which would otherwise be applied on top of
	// the new matrix.
	rotationTool_.resetRotationTool();
	
	updateHeadOrientationPlanes();
	
	// Both flags are raised because the volume must be re-traced and the Java3D planes rebuilt
	// after an orientation change.
	m_RayTracingPanel.m_NeedToTrace = true;
	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	m_RayTracingPanel.repaint();
}

public Matrix4d getOrientationMatrix() {
	return orientation_;
}

private void updateHeadOrientationPlanes() {
	m_RendPanel.addHorizontalPlane(getHorizontalPlane());
	m_RendPanel.addVerticalPlane(getVerticalPlane());
}

/**
 * Returns the four corners of the plane at half the X size, spanning full Y and Z; for real sizes
 * 100, 80 and 60 mm they are (50,0,0), (50,0,60), (50,80,0) and (50,80,60).
 */
private Vector3d [] getVerticalPlane() {
	double realSizeX = m_Data.getRealSizeX();
	double realSizeY = m_Data.getRealSizeY();
	double realSizeZ = m_Data.getRealSizeZ();
	
	Vector3d[] plane = new Vector3d[4];
	
	Vector3d v1 = new Vector3d(realSizeX/2, 0, 0); 
	Vector3d v2 = new Vector3d(realSizeX/2, 0, realSizeZ); 
	Vector3d v3 = new Vector3d(realSizeX/2, realSizeY, 0);
	Vector3d v4 = new Vector3d(realSizeX/2, realSizeY, realSizeZ);
	
	plane[0] = v1;
	plane[1] = v2; 
	plane[2] = v3; 
	plane[3] = v4;
	
	return plane;
}

/**
 * Same corner order as getVerticalPlane, but for the plane at half the Z size spanning full X and
 * Y.
 */
private Vector3d[] getHorizontalPlane() {
	double realSizeX = m_Data.getRealSizeX();
	double realSizeY = m_Data.getRealSizeY();
	double realSizeZ = m_Data.getRealSizeZ();
	
	Vector3d[] plane = new Vector3d[4];
	
	Vector3d v1 = new Vector3d(0, 0, realSizeZ/2); 
	Vector3d v2 = new Vector3d(realSizeX, 0, realSizeZ/2); 
	Vector3d v3 = new Vector3d(0, realSizeY, realSizeZ/2);
	Vector3d v4 = new Vector3d(realSizeX, realSizeY, realSizeZ/2);
	
	plane[0] = v1;
	plane[1] = v2; 
	plane[2] = v3; 
	plane[3] = v4;
	
	return plane;
}

private void initRendSettings() {
	
	m_RayTracingPanel.m_UseJ3DRendering = true;
	m_RayTracingPanel.m_Divisor = 1;  
	m_RayTracingPanel.m_DoPreview = false;
	
    if(m_LookupTable == null) {
        m_LookupTable = new short[4096];
    }
	
    if(m_LogLookupTable == null) {
        m_LogLookupTable = new short[4096];
    }
    
	// 4095 is the top index of the 4096-entry table; values from m_MinVal to m_MaxVal are mapped
	// with gamma m_Gamma.
	VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
	
	m_RayTracingPanel.m_LUT = m_LookupTable;
	
	m_RayTracingPanel.setRendMode(2);
	m_RayTracingPanel.setVoxelTraceCount(28);
	m_RayTracingPanel.setThreshold(DEFAULT_THRESHOLD);
}

/**
 * Every existing mouse, motion and wheel listener is removed so that the ray-tracing panel's own
 * camera handling cannot react to the same drag; no wheel listener is added back.
 */
private void setMouseListeners() {
	
	MouseListener[] removeMa = m_RayTracingPanel.getMouseListeners();

	for (MouseListener m: removeMa) {
		m_RayTracingPanel.removeMouseListener(m);
	}
		
	MouseMotionListener[] removeMamm = m_RayTracingPanel.getMouseMotionListeners();

	for (MouseMotionListener m: removeMamm) {
		m_RayTracingPanel.removeMouseMotionListener(m);
	}
	
	MouseWheelListener[] removeMwa = m_RayTracingPanel.getMouseWheelListeners();
	
	for (MouseWheelListener mw: removeMwa) {
		m_RayTracingPanel.removeMouseWheelListener(mw);
	}
	
	MouseAdapter ma = new MouseAdapter() {
        public void mouseDragged(MouseEvent e) {
        	
        	rotationTool_.handleMouseDragged(null, e);
        	
        	// Called with false, this returns only the drag delta and leaves orientation_
        	// untouched, so the planes preview the change without committing it.
        	Matrix4d matrix = updateOrientationMatrix(false);
        	matrix.invert();
        	        	
        	if (showVerticalPlane()) {
        		m_RendPanel.updateVerticalPlaneTransform(matrix);
        	}
        	
        	if (showHorizontalPlane()) {
        		m_RendPanel.updateHorizontalPlaneTransform(matrix);
        	}
            
        	// Only the Java3D flag is raised here, unlike setHeadOrientationMatrices, which also
        	// sets m_NeedToTrace.
        	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        	m_RayTracingPanel.repaint();
        }
        
        public void mouseReleased(MouseEvent e) {
        	
        	rotationTool_.handleMouseReleased();
        	// The release call multiplies the final delta into orientation_ and notifies the
        	// dialog; the returned matrix is not needed here.
        	updateOrientationMatrix(true);
        }
        
        public void mousePressed(MouseEvent e) {
        	
        	rotationTool_.handleMousePressed(null, e);
        
        	m_RayTracingPanel.repaint();
        }
        
        public void mouseMoved(MouseEvent e) {
        	
        	rotationTool_.handleMouseMoved(null, e);
        	m_RayTracingPanel.repaint();
        }
    };
        
    m_RayTracingPanel.addMouseMotionListener(ma);
    m_RayTracingPanel.addMouseListener(ma);
}

public void setThreshold(int threshold, boolean forced) {
	m_RendPanel.setThreshold(threshold, forced);
}

public RendererPanelRT getRenderererPanelRT() {
	return m_RendPanel;
}

/**
 * Each type fixes the tool's axis, arrows and mirroring plus a camera pan and tilt; 0 and any
 * value outside 1 to 4 take the default branch. Type 2, for example, gives pan −90° and tilt 90°,
 * that is −π/2 and π/2 radians.
 */
public void changeView(int type) {
	
	double pan_deg  = 0;
	double tilt_deg = 0;
	
	currentViewDirection_ = type;
	
	switch (type) {
	
	case 1:
		rotationTool_.setDrawUpDownArrows(false);
		rotationTool_.setDrawLeftRightArrows(true);
		rotationTool_.setDirection(CubeOrientation.DIR_Z, false);
		rotationTool_.setMirrored(true);
		pan_deg = -90;
		tilt_deg = -90;
		break;
	case 2:
		rotationTool_.setDrawUpDownArrows(false);
		rotationTool_.setDrawLeftRightArrows(true);
		rotationTool_.setDirection(CubeOrientation.DIR_Z, false);
		rotationTool_.setMirrored(false);
		pan_deg = -90;
		tilt_deg = 90;
		break;
	case 3:
		rotationTool_.setDrawUpDownArrows(true);
		rotationTool_.setDrawLeftRightArrows(false);
		rotationTool_.setDirection(CubeOrientation.DIR_X, false);
		rotationTool_.setMirrored(false);
		break;
	case 4:
		rotationTool_.setDrawUpDownArrows(true);
		rotationTool_.setDrawLeftRightArrows(false);
		rotationTool_.setDirection(CubeOrientation.DIR_X, false);
		rotationTool_.setMirrored(true);
		pan_deg = 180;
		break;
	default:
		rotationTool_.setDrawUpDownArrows(true);
		rotationTool_.setDrawLeftRightArrows(true);
		rotationTool_.setDirection(CubeOrientation.DIR_Y, false);
		rotationTool_.setMirrored(false);
		pan_deg = -90;
		break;
	}
	
	double radPan  = pan_deg * Math.PI / 180.0;
	double radTilt = tilt_deg * Math.PI / 180.0;

	updateCamera(radPan, radTilt);
	updateHeadOrientationPlanes();
}

/**
 * True for views 0, 1 and 2; a type taken by the default branch other than 0 shows neither plane
 * during a drag.
 */
private boolean showVerticalPlane() {
	if (currentViewDirection_ == 0 || 
		currentViewDirection_ == 1 ||
		currentViewDirection_ == 2) {
		
		return true;
	}
	
	return false;
}

private boolean showHorizontalPlane() {
	if (currentViewDirection_ == 0 || 
		currentViewDirection_ == 3 ||
		currentViewDirection_ == 4) {
		
		return true;
	}
	
	return false;
}

/**
 * Roll is always reset to 0, so only pan and tilt survive a view change.
 */
public void updateCamera(double pan, double tilt)
{
	if (m_RayTracingPanel != null) {
		m_RayTracingPanel.setPan(pan);
		m_RayTracingPanel.setTilt(tilt);
		m_RayTracingPanel.setRoll(0);
		
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	}
}

/**
 * Only the axis chosen in changeView gets a non-zero angle, so of mX, mY and mZ just one is a real
 * rotation. Mirroring flips the sign for Z and Y, while X is flipped when the view is not
 * mirrored.
 */
private Matrix4d updateOrientationMatrix(boolean release) {

	double rotX = 0;
	double rotY = 0;
	double rotZ = 0;

	Object dir = rotationTool_.getDirection();
	double dAngle = rotationTool_.getRotAngleInRadians();

	double dX = 0;
	double dY = 0;

	if (dir.equals(CubeOrientation.DIR_Z)) {

		rotZ = dAngle;
		dX = -rotationTool_.get_dX();
		
		// invert rotation direction for mirrored view
		if (rotationTool_.isMirrored()) {
			rotZ *= -1;
		}
	}
	else {
		if (dir.equals(CubeOrientation.DIR_Y)) {

			rotY = dAngle;
			
			if (rotationTool_.isLeftRightTranslation())
				dX = -rotationTool_.get_dX();
			else if (rotationTool_.isUpDownTranslation())
				dY = rotationTool_.get_dY();
			
			// invert rotation direction for mirrored view
			if (rotationTool_.isMirrored()) {
				rotY *= -1;
			}
					
		} else {
			if (dir.equals(CubeOrientation.DIR_X)) {

				rotX = dAngle;
				dY = rotationTool_.get_dY();
				
				// invert rotation direction for non-mirrored view
				if (!rotationTool_.isMirrored()) {
					rotX *= -1;
				}
			}
		}
	}

	Matrix4d mX = new Matrix4d();
	mX.setIdentity();
	mX.rotX(rotX);

	Matrix4d mY = new Matrix4d();
	mY.setIdentity();
	mY.rotY(rotY);

	Matrix4d mZ = new Matrix4d();
	mZ.setIdentity();
	mZ.rotZ(rotZ);

	// calc rotation matrix
	Matrix4d rot = new Matrix4d();
	rot.mul(mX, mY);
	rot.mul(rot, mZ);
	
	double pixelSize = m_RayTracingPanel.getCurrentPixelSize();
	
	// set translation values (dx,dy are in [pixel] pixelSize is in [mm])
	rot.m03 = dX*pixelSize;
	rot.m23 = dY*pixelSize;

	// apply rotation to the center of the image
	Matrix4d mCenter = new Matrix4d();
	mCenter.setIdentity();
	mCenter.setTranslation(center_);

	Matrix4d mCenterInv = new Matrix4d(mCenter);
	mCenterInv.invert();

	// rot becomes C·rot·C⁻¹, where C translates by center_.
	rot.mul(mCenterInv);
	rot.mul(mCenter, rot);
	
	if (release) {
		// The new delta is applied on the left, after the existing orientation, and copied so that
		// later drags do not alias the committed matrix.
		rot.mul(orientation_);
		orientation_ = new Matrix4d(rot);
		dialog_.updateHeadOrientation(orientation_);
		return orientation_;
	}

	return rot;
}

	/**
	 * Brightness and lookup table must be set together before update() so that the refreshed
	 * render uses both.
	 */
	public void setRendBrigthess(int brigthess, short[] LUT16)
	{
		m_RendPanel.setRendBrightness(brigthess);
		m_RendPanel.setLookupTable(LUT16);
		m_RendPanel.update();
	}
}
