/*
 * Handles mouse input and snapshot capture for the jaw-tracking 3D canvas, on top of RxCanvas3D.
 * Press, drag and release form one gesture. mousePressed picks an axis or arc of the user
 * coordinate tool and records the start angle. mouseDragged turns pixel deltas into tool rotation
 * or translation, a shift of the camera pivot, or pan and tilt. mouseReleased clears the picked
 * state and queues a clip-plane update. Every handler stores the cursor in m_Anchor so the next
 * delta starts there, and postSwap reads back the rendered frame whenever m_GenerateSnapshot is
 * set.
 */
package torrotor.jawtracking;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Raster;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.renderer.RendererPanelRT;
import torrotor.tools.RotationTool3D;

public class JTCanvas3D extends RxCanvas3D {
	/**
	 * Set through setUI; most mouse handlers dereference it directly, so it must be set before the
	 * canvas receives events, while addClipPlaneUpdateRequest and componentResized tolerate null.
	 */
	private JawTrackingUI m_UI;
	
    /**
     * Angle on the picked axis plane that the current rotation gesture is measured from;
     * mouseDragged rotates by the difference to it and moves it forward when the tool reports
     * IsParallelToTorus.
     */
    private float rotationToolStartAngle = 0;
    /**
     * Last angle accepted during a drag; a new angle that differs from it by the threshold or more
     * is skipped, so one stray reading cannot cause a large rotation step.
     */
    private float previousRotationToolAngle = 0;
	
	public JTCanvas3D(GraphicsConfiguration gc) {
		super(gc);
	}

	public void setUI(JawTrackingUI ui) {
		m_UI = ui;
	}
	

	@Override
	public void postSwap(){

		// Runs once per request: the flag is cleared first, and m_Snapshot stays null until the
		// new image is ready.
		if(m_GenerateSnapshot){
			m_GenerateSnapshot=false;
			m_Snapshot=null;
			// Scale is 1000 times the pixel size, e.g. a pixel size of 0.05 gives 50.
			m_ScaleFor2DSnapshot = 1000*m_PixelSize;
			ImageComponent2D readImageComponent = new ImageComponent2D(1, getWidth(), getHeight());
			Raster readRaster = new Raster(new Point3f(0f, 0f, 0f), Raster.RASTER_COLOR, 0, 0, getWidth(), getHeight(), readImageComponent, null);
			GraphicsContext3D gc = getGraphicsContext3D();
			// Reads the whole color buffer right after the buffer swap, so the image matches the
			// frame just shown.
			gc.readRaster(readRaster);
			BufferedImage snapshot = readRaster.getImage().getImage();
			Graphics2D g = snapshot.createGraphics();
			// The overlay is drawn over the 3D readback so the snapshot carries the same 2D
			// decorations as the screen.
			g.drawImage(m_OverlayBufferedImage, 0, 0, null);
			g.dispose();

			// trim away the opaque black border
			m_Snapshot = RendererPanelRT.trimEdgesOfColor(snapshot, null, 0, -16777216);
		}
	}



	@Override
	public void mouseClicked(MouseEvent me) {
		boolean generateSnapshot = false;
		
		
		// combined modifier or button clicks are ignored
		if((me.isShiftDown() && !me.isControlDown()) ||
				(me.isShiftDown() && me.isControlDown()) ||
				(SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) ){
		} else if(SwingUtilities.isRightMouseButton(me)){
			// A right click with Alt, not ending a drag, in VIEW or MEASURE mode recentres the
			// view: the nearest hit becomes the pivot, and a click on empty space restores INIT_X,
			// INIT_Y and INIT_Z.
			if( !m_Dragged && SwingUtilities.isRightMouseButton(me) &&
					( m_GUIMode == GUIMode.VIEW || m_GUIMode == GUIMode.MEASURE)&& me.isAltDown()){

				m_PickCanvas.setShapeLocation(me);
				PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
				if(pickInfos != null && pickInfos.length > 0){
					// Java 3D gives this point in the picked node's local coordinates, so it is
					// transformed by the node's local-to-world transform before becoming the
					// pivot.
					Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
					Node node = pickInfos[0].getNode();
					if(node != null){
						Transform3D tfx = new Transform3D();
						node.getLocalToVworld(tfx);
						tfx.transform(intersectionPoint);
						m_X = intersectionPoint.x;
						m_Y = intersectionPoint.y;
						m_Z = intersectionPoint.z;
						updateView();
					}
				} else {
					m_X = INIT_X;
					m_Y = INIT_Y;
					m_Z = INIT_Z;
					updateView();
				}
			}
		} else if(SwingUtilities.isLeftMouseButton(me)){
			// The snapshot button is a 16 by 16 pixel area, 26 pixels in from the overlay's right
			// edge and 16 down from the top; with a width of 800 a click counts for x from 774 to
			// 790 and y from 16 to 32.
			int w = m_OverlayBufferedImage.getWidth();;
			if(me.getX() >= w-26 && me.getX() <= w-26+16 && me.getY() >= 16 &&
					me.getY() <=32 ){
				generateSnapshot = true;
			}
		}

		// generate event if this was a 2D snaphsopt -button
		if(generateSnapshot){
			fireModeChangeEvent(60,true);
		}
	}

	@Override
	public void mousePressed(MouseEvent me) {
		setCursor(Cursor.getDefaultCursor());
		// Cleared on each press so a click following this press is not taken as the end of a drag.
		m_Dragged = false;
		// In MEASURE mode a plain left press adds the nearest picked surface point as a
		// measurement vertex, passed with its node and without a world transform.
		if(m_GUIMode == RxCanvas3D.GUIMode.MEASURE && !me.isAltDown() && !me.isShiftDown() && SwingUtilities.isLeftMouseButton(me)){
			//get control from ui
			//find world coordinates
			m_PickCanvas.setShapeLocation(me);
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
			if(pickInfos != null && pickInfos.length > 0){
				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
				Node node = pickInfos[0].getNode();
				if(node != null){
					m_UI.addMeasurementVertex(intersectionPoint, node);
				}
			}
		} else if(m_GUIMode == RxCanvas3D.GUIMode.VIEW && m_UI.m_MeasCoordinateSwitch.getChildMask().get(0) &&
				SwingUtilities.isLeftMouseButton(me) ){
				// Runs only while child 0 of the measurement coordinate switch is shown, and
				// decides which part of the user coordinate tool the coming drag acts on.
				PickRay pickRay = createPickRay(this, me.getX(), me.getY());
		        Point3d eyepos = new Point3d();
		        Vector3d ray = new Vector3d();
		        pickRay.get(eyepos, ray);
		        double[] dist = new double[1];
		        double dMinDist = Double.MAX_VALUE;
		       

		        m_ArcClicked = false;
		        boolean hitControl = false;
		        // Querry axis intersection
		        //======================================================================================
		        //======================================================================================
		        if(m_UI.m_UserCoordinateSystem !=null) {
			        // An axis hit, shown by a non-negative distance, wins over the arc test below;
			        // the result, possibly NONE, becomes the drag direction either way.
			        RotationTool3D.PickedAxis axis = m_UI.m_UserCoordinateSystem.isAxisPicked(eyepos, ray, dist);
			    
			        if(dist[0] >= 0) {
			            dMinDist = dist[0];
			            hitControl = true;
			            if(!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
			            	m_UI.m_UserCoordinateSystem.lockRotationStart(eyepos, ray, axis, true);
			                rotationToolStartAngle = m_UI.m_UserCoordinateSystem.angleForHitRayOnAxisPlane(eyepos, ray, m_AxisDragDirection);
			                previousRotationToolAngle = rotationToolStartAngle;
			            }
			        }
			        m_AxisDragDirection = axis;
		        }
		        //======================================================================================
		        //======================================================================================

		        // Querry arc intersection
		        //======================================================================================
		        //======================================================================================
		        if(!hitControl && m_UI.m_UserCoordinateSystem !=null) {
		        	// On an arc hit the rotation start is locked on that axis, and m_ArcClicked
		        	// makes mouseDragged rotate instead of translate.
		        	RotationTool3D.PickedAxis arcAxis = m_UI.m_UserCoordinateSystem.isArcPicked(eyepos, ray, dist);
		            if(arcAxis == RotationTool3D.PickedAxis.X_AXIS) {
		            	m_AxisDragDirection = RotationTool3D.PickedAxis.X_AXIS;
		            	m_UI.m_UserCoordinateSystem.lockRotationStart(eyepos, ray, arcAxis, true);
		                m_ArcClicked = true;
		            }
		            else if(arcAxis == RotationTool3D.PickedAxis.Y_AXIS) {
		            	m_AxisDragDirection=RotationTool3D.PickedAxis.Y_AXIS;
		            	m_UI.m_UserCoordinateSystem.lockRotationStart(eyepos, ray, arcAxis, true);
		                m_ArcClicked = true;
		            }
		            else if(arcAxis == RotationTool3D.PickedAxis.Z_AXIS) {
		            	m_AxisDragDirection=RotationTool3D.PickedAxis.Z_AXIS;
		            	m_UI.m_UserCoordinateSystem.lockRotationStart(eyepos, ray, arcAxis, true);
		                m_ArcClicked = true;
		            }
		            // Records the start angle for the chosen direction; if no arc was hit, this is
		            // still the axis test's result.
		            if(m_AxisDragDirection != RotationTool3D.PickedAxis.NONE) {
		                rotationToolStartAngle = m_UI.m_UserCoordinateSystem.angleForHitRayOnAxisPlane(eyepos, ray, m_AxisDragDirection);
		                previousRotationToolAngle = rotationToolStartAngle;
		            }
		        }

		        //======================================================================================
		        //======================================================================================
		}
		
		//update coordinates regardless of modes
		m_Anchor.x = me.getX();
		// The press position is stored whatever the mode, so the first mouseDragged delta is
		// measured from here.
		m_Anchor.y = me.getY();
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		setCursor(HAND_CURSOR);
		m_Dragged=true;
		// Deltas run from the previous event's position; anchor x 100 and event x 106 give dx 6.
		int dx =(short)(me.getX()-m_Anchor.x);
		int dy =(short)(me.getY()-m_Anchor.y);
		// Branches are tried in order, so a left-only drag on the shown tool never reaches the pan
		// and tilt branch below.
		if(	m_GUIMode == RxCanvas3D.GUIMode.VIEW && m_UI.m_MeasCoordinateSwitch.getChildMask().get(0) &&
				SwingUtilities.isLeftMouseButton(me) &&
				!SwingUtilities.isRightMouseButton(me)){
			
			if(m_UI.m_UserCoordinateSystem != null) {
				if(m_ArcClicked) {
					PickRay pickRay = createPickRay(this, me.getX(), me.getY());
					Point3d eyepos = new Point3d();
					Vector3d ray = new Vector3d();
			        pickRay.get(eyepos, ray);
			        float angleNow = m_UI.m_UserCoordinateSystem.angleForHitRayOnAxisPlane(eyepos, ray, m_AxisDragDirection);
			                   	
		        	// An angle that jumps from the last accepted one by this threshold or more is
		        	// ignored, and previousRotationToolAngle is left unchanged for it.
		        	if(Math.abs(angleNow - previousRotationToolAngle) < 3.1101767270538954 ){
		        		// Rotation is the total angle since rotationToolStartAngle; when the tool
		        		// is parallel to the torus the start moves to angleNow, so the next step
		        		// uses only the new increment.
		        		m_RotationAngle = m_UI.m_UserCoordinateSystem.rotatePixels(-dx, dy, m_AxisDragDirection, angleNow-rotationToolStartAngle);
		        		if(m_UI.m_UserCoordinateSystem.IsParallelToTorus()){
		        			rotationToolStartAngle = angleNow;
		        		}
		        		previousRotationToolAngle = angleNow;
		        	}
				} else {
					// With no arc picked, the drag translates along m_AxisDragDirection by the
					// screen delta, with x negated.
					m_TranslationLength = m_UI.m_UserCoordinateSystem.translatePixels(-dx, dy, m_AxisDragDirection);
				}
			}
		} else if( (m_GUIMode == RxCanvas3D.GUIMode.VIEW || m_GUIMode == RxCanvas3D.GUIMode.MEASURE )
				&&( ( SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) ) || ( SwingUtilities.isRightMouseButton(me) && me.isAltDown()))){
			//currently this is the left hand, mouse button order for two button drags.
			Transform3D CinW = getCameraInWorldTfx();
			// Shifts the camera in its own frame by a fifth of the pixel delta: dx 10 and dy -5
			// move it -2 in x and -1 in y.
			Transform3D translate = new Transform3D();
			translate.setTranslation(new Vector3d(-(double)dx/5, (double)dy/5, 0.0d));
			Transform3D newCinW = new Transform3D();
			newCinW.mul(CinW, translate);
			//calculate new cube origin, in front of camera in world coordinates (center of rotation) which is set a constant distance away from the camera
			//and save this value to variables CubeOriginPivotInW .
			//now since we know camera position in world, we calculate the relation of COI to camera and using the COI vector or rotation pivot
			//we can then make cube rotate around the origin lying in front of it as the rotation pivot
			Transform3D COIinC = new Transform3D();//COI in camera coordinates
			// The pivot lies m_EyePos in front of the shifted camera along its negative z axis;
			// its world position becomes the new m_X, m_Y and m_Z.
			COIinC.setTranslation(new Vector3d( 0.0d, 0.0d, -m_EyePos));
			Transform3D newCOIinW = new Transform3D();
			newCOIinW.mul(newCinW, COIinC);
			newCOIinW.get(m_COIVector);

			//set translation to adjust as pivot point above chanes in camera angle
			m_X = m_COIVector.x;
			m_Y = m_COIVector.y;
			m_Z = m_COIVector.z;

			updateView();
		} else if((m_GUIMode == RxCanvas3D.GUIMode.VIEW && (SwingUtilities.isLeftMouseButton(me) || 
				SwingUtilities.isRightMouseButton(me))) || 
				(m_GUIMode == RxCanvas3D.GUIMode.MEASURE && SwingUtilities.isRightMouseButton(me) ) ){
			// Orbit: each pixel changes pan or tilt by 0.75, so dx 4 lowers m_Pan by 3 and dy 4
			// raises m_Tilt by 3.
			m_Pan -= (0.75)*(double)dx;
			m_Tilt += (0.75)*(double)dy;
			updateView();
		} 
		// The anchor moves on every drag, including ones no branch handled.
		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();
	}


	@Override
	public void mouseMoved(MouseEvent me) {
		setCursor(Cursor.getDefaultCursor());
		m_Dragged = false;
		//update coordinates regardless of modes
		if(m_GUIMode == RxCanvas3D.GUIMode.MEASURE && !me.isAltDown() && !me.isShiftDown() ){
			//get control from ui
			//find world coordinates
			m_PickCanvas.setShapeLocation(me);
			// Hovering in MEASURE mode without Alt or Shift reports the nearest surface point to
			// the UI without adding a vertex.
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
			if(pickInfos != null && pickInfos.length > 0){
				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
				Node node = pickInfos[0].getNode();
				if(node != null){
					m_UI.updateCoordinates(intersectionPoint, node);
				}
			}
		}

		// While the tool is shown, hovering highlights the axis under the cursor, or else tests
		// the arcs; with no axis hit, setArcSelected also receives NONE and so clears an earlier
		// arc highlight.
		if(m_GUIMode == RxCanvas3D.GUIMode.VIEW && m_UI.m_MeasCoordinateSwitch.getChildMask().get(0) ){

	        boolean hitControl=false;
			PickRay pickRay = createPickRay(this, me.getX(), me.getY());
	        Point3d eyepos = new Point3d();
	        Vector3d ray = new Vector3d();
	        pickRay.get(eyepos, ray);
	        double[] dist = new double[1];
	        double dMinDist = Double.MAX_VALUE;
	        // Querry axis intersection
	        //======================================================================================
	        //======================================================================================

	        RotationTool3D.PickedAxis axis = m_UI.m_UserCoordinateSystem.isAxisPicked(eyepos, ray, dist);

	        if(dist[0] >= 0) {
	            dMinDist = dist[0];
	            hitControl = true;
	            m_UI.m_UserCoordinateSystem.setAxisSelected(axis);

	        }


	        // Querry arc intersection
	        //======================================================================================
	        //======================================================================================
	        if(!hitControl){	        
	        	RotationTool3D.PickedAxis arcAxis = m_UI.m_UserCoordinateSystem.isArcPicked(eyepos, ray, dist);
	            m_UI.m_UserCoordinateSystem.setArcSelected(arcAxis);
	        }
		}
		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();

	}
	
	/**
	 * Does nothing until setUI has been called.
	 */
	private void addClipPlaneUpdateRequest() {
		if(m_UI!=null) {
			m_UI.addClipPlaneUpdateRequest();
		}
	}


	@Override
	public void mouseReleased(MouseEvent me) {
		m_Dragged = false;
		
		// Ends any tool gesture by clearing the pick flags and both highlights, so the next press
		// starts fresh.
		if(m_GUIMode == RxCanvas3D.GUIMode.VIEW && m_UI.m_MeasCoordinateSwitch.getChildMask().get(0)){
			m_ArcClicked = false;
			m_AxisClicked = false;
			m_UI.m_UserCoordinateSystem.setArcSelected(RotationTool3D.PickedAxis.NONE);
			m_UI.m_UserCoordinateSystem.setAxisSelected(RotationTool3D.PickedAxis.NONE);
		}

		updateView();
		// Every release, whatever the mode, refreshes the view and queues a clip-plane update.
		addClipPlaneUpdateRequest();
		setCursor(Cursor.getDefaultCursor());
	}

	
	
	@Override
	public void componentResized(ComponentEvent e) {
		super.componentResized(e);
		// Runs after the base class has handled the new size, and is skipped while no UI is
		// attached.
		if(m_UI !=null)	m_UI.updateRenderRasterOffset();
		
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		super.mouseWheelMoved(mwe);
		// After the base wheel handling, a clip-plane update is queued, as after a mouse release.
		addClipPlaneUpdateRequest();
	}

}
