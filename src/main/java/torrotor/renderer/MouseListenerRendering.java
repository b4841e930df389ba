/*
 * Abstract mouse handling for the ray-tracing view: each event first goes to a subclass hook, then
 * to default navigation that edits camera state on the RayTracingPanel. Drag and move consult the
 * hook's result; press, click, release and wheel ignore it. Dragging either rotates (pan and
 * tilt), moves the cutter plane or shifts the centre of interest, chosen by buttons and modifiers,
 * with m_Anchor holding the last mouse position so each step uses the movement since the previous
 * event. Release then flags whether a full retrace is needed.
 */
package torrotor.renderer;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import torrotor.module.ImageController;

import sellemex.math.RxMatrixUtils;

abstract class MouseListenerRendering extends MouseAdapter implements MouseMotionListener, MouseWheelListener {

	protected ImageController m_Controller;
	protected CubeRenderer m_CubeRenderer;

	protected RendererPanelRT m_RenderingPanel = null;
	protected RayTracingPanel m_RayTracingPanel = null;
	protected RayTracer m_RayTracer;
	protected J3DPanelRT m_J3DPanel;
	
	/**
	 * Set on press and after each handled drag step, so drag deltas are per event; (-1,-1) until
	 * the first press.
	 */
	protected final Point m_Anchor = new Point( -1, -1 );
	protected boolean m_Dragged = false;
	protected boolean m_Wheeled = false; 

	public MouseListenerRendering(RendererPanelRT panel) {
		m_RenderingPanel = panel;
		m_CubeRenderer= m_RenderingPanel.getCubeRenderer();
		m_Controller = m_RenderingPanel.m_ImageController;
		m_RayTracingPanel = m_RenderingPanel.m_RayTracingPanel;
		m_RayTracer = m_RayTracingPanel.getRayTracer();
		m_J3DPanel = m_RayTracingPanel.get3DPanel();
	}
	
	protected void repaint()
	{
		m_RayTracingPanel.repaint();
	}
	
	/**
	 * Hooks return true when they handled the event; only the drag and move results change what
	 * the defaults do.
	 */
	protected abstract boolean handleMousePressed(MouseEvent me);

	protected abstract boolean handleMouseDragged(MouseEvent me);

	protected abstract boolean handleMouseMoved(MouseEvent me);

	protected abstract boolean handleMouseRelesed(MouseEvent me);

	protected abstract boolean handleMouseWheelMoved(MouseEvent me);

	protected abstract boolean handleMouseClicked(MouseEvent me);

	/**
	 * The hook runs before the anchor is updated, so a subclass still sees the previous press
	 * position.
	 */
	public void mousePressed(MouseEvent me) {
		
		handleMousePressed(me);

		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();

		m_Dragged = false;
	}

	@Override
	public void mouseClicked(MouseEvent me) {

		handleMouseClicked(me);

		m_Dragged = false;

	}

	public void mouseReleased(MouseEvent me) {

		handleMouseRelesed(me);

		// Shift with Ctrl, or both buttons at once, return here with no flags changed and no
		// repaint.
		if ( (me.isShiftDown() && me.isControlDown()) || (SwingUtilities.isLeftMouseButton( me ) && SwingUtilities.isRightMouseButton( me ))) {
			return;
		}

		// Outside light mode 2 with preview on, a finished drag requests a retrace, and every
		// release asks for a Java 3D update and leaves fast rendering.
		if ((m_RayTracingPanel.m_LightMode != 2) && m_RayTracingPanel.m_DoPreview) {
			if (m_Dragged || m_Wheeled) {
				
				// redraw
				m_RayTracingPanel.m_NeedToTrace = true;
				
				m_Dragged = false;
				m_Wheeled = false;
			}
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.m_FastRendering = false;
		}

		repaint();
	}

	public void mouseDragged(MouseEvent me) {
		
		boolean somethingDone = handleMouseDragged(me);

		// Set whether or not the hook handled the drag, so release always treats this as a drag.
		m_Dragged = true;
		
		if (!somethingDone) {
			
			// Rotation: left button alone in VIEW mode, or right button alone, with no Ctrl, Alt
			// or Shift.
			if (((SwingUtilities.isLeftMouseButton( me ) && !SwingUtilities.isRightMouseButton( me ) && (m_RayTracingPanel.getSurgeryGUIMode() == MouseListenerRenderingSurgery.SurgeryGUIMode.VIEW )) ||
						(!SwingUtilities.isLeftMouseButton( me ) && SwingUtilities.isRightMouseButton( me )))
					&& !me.isControlDown() && !me.isAltDown() && !me.isShiftDown()) {	
					
					// 0.22 degrees per pixel converted to radians; a 10-pixel move changes pan by
					// 2.2 degrees, about 0.0384 rad.
					m_RayTracingPanel.m_Pan += (((short) (m_Anchor.x - me.getX())) * 0.220) * (Math.PI / 180.0);
					m_RayTracingPanel.m_Tilt += (((short) (m_Anchor.y - me.getY())) * 0.220) * (Math.PI / 180.0);

				if (m_RayTracingPanel.m_LightMode != 2 && m_RayTracingPanel.m_DoPreview) {
					m_RayTracingPanel.m_FastRendering = true;
				}
	
				if (m_Controller != null) {
					m_Controller.setRendRotation( m_RayTracingPanel.m_Pan);
					m_Controller.setRendTilt( m_RayTracingPanel.m_Tilt );
				}
	
				m_RayTracingPanel.m_NeedToTrace = true;
	
				m_Anchor.x = me.getX();
				m_Anchor.y = me.getY();
				
			} else if (!SwingUtilities.isLeftMouseButton( me ) && SwingUtilities.isRightMouseButton( me ) &&
					me.isShiftDown() && m_RayTracingPanel.m_LightMode != 2) {
				// no selection, just presentation change
				if (m_RayTracingPanel.m_DoPreview) {
					m_RayTracingPanel.m_FastRendering = true;
				}
				// Right drag with Shift moves the cutter 0.1 per pixel of vertical travel; 20
				// pixels down adds 2.0.
				double newCutter = (m_RayTracingPanel.getCutterPlaneDist() + 0.1 * (me.getY() - m_Anchor.y));

				m_RayTracingPanel.quickSliceVolume( newCutter, true, false );
				
				m_Anchor.x = me.getX();
				m_Anchor.y = me.getY();
				
			}	else if (SwingUtilities.isMiddleMouseButton( me ) || (SwingUtilities.isRightMouseButton( me ) &&
					me.isAltDown()) || (SwingUtilities.isLeftMouseButton( me ) && SwingUtilities.isRightMouseButton( me ))) {

				// Pixels become scene units at 0.3 percent of the image plane width; a width of
				// 200 gives 0.6 per pixel.
				double scale = m_RayTracingPanel.m_ImgPlaneWidth / 100.0 * 0.3;
				
				double Tx = (double)(m_Anchor.x - me.getX());
				double Ty = (double)-1 * (m_Anchor.y - me.getY());
				
				Tx *= scale;
				Ty *= scale;

				Matrix4d worldToCOI = new Matrix4d();
				worldToCOI.setIdentity();
				// Columns 1 and 2 of the pan-then-tilt rotation give the world directions along
				// which Tx and Ty move the centre of interest.
				worldToCOI.mul(RxMatrixUtils.rotateZ( m_RayTracingPanel.m_Pan , null));
				worldToCOI.mul(RxMatrixUtils.rotateY( m_RayTracingPanel.m_Tilt, null));

				m_RayTracingPanel.m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
				m_RayTracingPanel.m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
				m_RayTracingPanel.m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;

				if (m_RayTracingPanel.m_DoPreview) {
					m_RayTracingPanel.m_FastRendering = true;
				}
				
				if (m_Controller != null) {
					Vector3d translation = m_Controller.getRendTranslation();
					// The controller keeps the negated COI divided by m_MaxRealSize.
					translation.x = -m_RayTracingPanel.m_COI.x / m_RayTracingPanel.m_MaxRealSize;
					translation.y = -m_RayTracingPanel.m_COI.y / m_RayTracingPanel.m_MaxRealSize;
					translation.z = -m_RayTracingPanel.m_COI.z / m_RayTracingPanel.m_MaxRealSize;
					m_Controller.setRendTranslation( translation );
				}

				m_Anchor.x = me.getX();
				m_Anchor.y = me.getY();
				
				m_RayTracingPanel.m_NeedToTrace = true;
			}
		}
		
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		// Repaints only when the hook reports it changed something.
		boolean somethingDone = handleMouseMoved(me);
		if (somethingDone) {
			repaint();	
		}
	}

	public void mouseWheelMoved(MouseWheelEvent mwe) {

		handleMouseWheelMoved(mwe);

		// The hook's result is ignored; the zoom always runs with the wheel rotation and the Shift
		// state.
		m_RayTracingPanel.doZoom( mwe.getWheelRotation(), mwe.isShiftDown());

	}

	}
