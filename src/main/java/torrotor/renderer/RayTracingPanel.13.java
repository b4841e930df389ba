package torrotor.renderer;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.module.ImageController;
import torrotor.ui.STLImportDialog;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMatrixUtils;

/**
 * Ray-traced volume view with mouse dragging, wheel zoom, keyboard input and
 * helpers for the controlled shapes shown in it.
 */
@SuppressWarnings("serial")
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

		private ImageController m_Controller;
		CubeRenderer m_CubeRenderer;
		private RendererPanelRT m_RenderingPanel = null;
		private RayTracerData m_Data = null;
		private String m_InstanceId;
		public boolean m_IsCephDialog = false;
		public boolean m_IsSurgery = false;
		public boolean m_FastRendering = false;
		public boolean m_DoPreview = true;
		public int m_LightMode = 0;
		public boolean m_NeedToDrawSurface = false;
		public boolean m_NeedToTrace = false;
		public boolean m_NeedToUpdateJava3D = true; // need to update 3D scene
		
		public Vector4d m_EYEinit;
		public Vector4d m_COI;
		
		// for pan and tilt of the head model
		protected double m_Tilt = 0.0;
		/**
		 * The view starts with the head panned by -90 degrees.
		 */
		protected double m_Pan = -Math.PI/2.;
		protected double m_CameraRoll = 0.0;;// around observer axis
		
		protected double m_LightPan;
		protected double m_LightTilt;

		protected Matrix4d m_ImagePlane;
		protected double m_MaxRealSize;
		double m_ImgPlaneWidth = 110.0;
		double m_ImgPlaneHeight = 110.0;

		protected int m_VolumeCount = 0;
		public boolean m_ParallelProjection = true;
		
		// buffer variables for mouse drag functionality
		private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
		private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
		private boolean m_Wheeled = false;
		private boolean m_AllowControlling = true;
		private Timer m_Timer;

		public STLImportDialog m_STLImportDialog;
		public ImportCompareVolumeDialog m_ImportVolumeDialog = null;
		
		public LinkedList<int[]> m_BallBackupsCoords;
		public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;
		public boolean m_CreateBalls = false;

		// These variables store the possible rendering
		protected boolean m_ShowSagittal = false;
		protected boolean m_ShowCoronal = false;
		protected boolean m_ShowAxial = false;
		protected boolean m_ShowBoundingBox = false;

		//Draw mode data
		boolean m_DrawMode = false;
		
		public class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {
			private final Point m_Anchor = new Point(-1, -1);
			private Point3d m_PrevEyepos = null;
			private boolean m_Dragged = false;
			private boolean m_Controlled = false;
			double wheel_rotation = 0.;

			@Override
			public void mouseDragged(MouseEvent me) {
				
				boolean isToolSelected = m_DrawMode || m_CreateBalls || m_ImportVolumeDialog != null 
						|| m_STLImportDialog != null || m_ImportVolumeDialog != null || m_RenderingPanel.isJawSegmentationMode();
				
				// In draw mode, plain drags go to the draw handler. Alt or a right drag falls
				// through to normal view handling.
				if(m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
					handleDrawModeMouseDragged(me);
					return;
				}
				
				if(m_DrawMode && me.isAltDown()) {
					int modifier = me.getModifiers();
					MouseEvent modifiedEvent = new MouseEvent((Component)me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
					me = modifiedEvent;
				}
				
				// The ceph dialog ignores Ctrl or Shift drags unless the right button is held.
				if(m_IsCephDialog &&  (me.isControlDown() || me.isShiftDown()) && !SwingUtilities.isRightMouseButton(me)) {
					return;
				}
				
				// Shift with Alt or Ctrl drags the selected controlled shapes instead of the
				// camera. The return keeps the camera handlers below from running.
				if (m_CubeRenderer != null && me.isShiftDown() && (me.isAltDown() || me.isControlDown())) {

					// m_Wheeled is set only by plain (non-shift) zoom. The first shape drag after
					// such a zoom only restores full quality and re-anchors the mouse; it moves no
					// shapes.
					if (m_Wheeled) {
						m_FastRendering = false;
						m_NeedToUpdateJava3D = true;
						m_NeedToTrace = true;
						m_Timer.stop();
						m_Anchor.x = me.getX();
						m_Anchor.y = me.getY();
						repaint();
						m_Wheeled = false;
						return;
					}

					// stop current rendering
					waitThreadsToFinish();
					m_Timer.stop();
					m_NeedToTrace = false;
					m_NeedToDrawSurface = false;
					m_NeedToUpdateJava3D = true;
					m_FastRendering = false;
					
					boolean isRightDown = SwingUtilities.isRightMouseButton(me);

					if (m_AllowControlling) {
						m_Controlled = true;
						PickRay pickRay = null;
						pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());

						Point3d eyepos = new Point3d();
						Vector3d ray = new Vector3d();
						pickRay.get(eyepos,ray);
						
						// In parallel projection, pixRes is the physical screen width per canvas
						// pixel. Otherwise it stays 1.
						double pixRes = 1.;
						if(m_ParallelProjection) {
							double width = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
							Dimension dc = m_CubeRenderer.canvas.getSize();
							pixRes = width/dc.getWidth();
						}
						
						Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
						int dx = m_Anchor.x - me.getX();
						// Screen y grows downward, so the sign is flipped to make an upward drag
						// positive.
						int dy = -1 * (m_Anchor.y - me.getY());				
						// Swing mode moves shapes along the pick ray. The other modes use pixel
						// deltas along m_AxisDragDirection, where a left drag translates and any
						// other button rotates.
						if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
							for (int i = 0; i < controlledShapes.size(); i++) {
								if (controlledShapes.get(i).isSelectable() && controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
									if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
										controlledShapes.get(i).rotateBottomControlPoint(eyepos, ray);
									}
									else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
										controlledShapes.get(i).rotateTopControlPoint(eyepos, ray);
									}
									else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
										if (isRightDown) {
											controlledShapes.get(i).rotateCP(eyepos, m_PrevEyepos, ray, pixRes);
										} else {
											controlledShapes.get(i).translateCP(eyepos, m_PrevEyepos, ray, pixRes);
										}
									}
								} 
							}
						} else {
							for (int i = 0; i < controlledShapes.size(); i++) {
								if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
									if(SwingUtilities.isLeftMouseButton(me)) {
										controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
									} else {
										controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
									}
								}
							}
						}
						// Kept for the next drag event. It is null until the first controlled drag
						// has run.
						m_PrevEyepos = eyepos;
					}
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
					repaint();
					return;
				}

				// head adjustment in camera rotation
				if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isControlDown()) {
					waitThreadsToFinish();
					m_Timer.stop();
					if (m_VolumeCount >= 1)
						m_CameraRoll -= (short) (m_Anchor.x - me.getX()) * 0.22 * (Math.PI / 180.0);
					if (m_LightMode != 2 && m_DoPreview)// only for the preview mode
						m_FastRendering = true;
					repaint();
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
				}

				m_Dragged = true;

				// in light mode 2 the source of light is moved
				if (m_LightMode == 2) {
					m_NeedToTrace = false;
					m_NeedToDrawSurface = true;
					if (SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me)) {
						m_Timer.stop();
						m_LightPan -= (short) (m_Anchor.x - me.getX()) * 0.22 * (Math.PI / 180.0);
						m_LightTilt += (short) (m_Anchor.y - me.getY()) * 0.22 * (Math.PI / 180.0);
						repaint();

						m_Anchor.x = me.getX();
						m_Anchor.y = me.getY();
					}
					return;
				}
				
				m_NeedToTrace = true;

				// slice the volume with the right button and shift
				if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isShiftDown()) {
					if (m_DoPreview)
						m_FastRendering = true;
					waitThreadsToFinish();
					m_Timer.stop();

					// The cutter plane moves 0.1 per pixel of vertical drag, and dragging down
					// increases the distance.
					double newCutter = getCutterPlaneDist() + 0.1 * (me.getY() - m_Anchor.y);

					quickSliceVolume(newCutter, true, true);

					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();

				}

				// shift the volume with middle button, right button with alt or both buttons
				if (SwingUtilities.isMiddleMouseButton(me) ||
						(SwingUtilities.isRightMouseButton(me) && me.isAltDown() && !m_IsSurgery) ||
						(SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me))) {
					waitThreadsToFinish();
					m_Timer.stop();

					// The pan step scales with the image plane width. At the default 110, each
					// pixel moves the centre by 0.33.
					double scale = m_ImgPlaneWidth / 100.0 * 0.3;
					double Tx = m_Anchor.x - me.getX();
					double Ty = -1 * (m_Anchor.y - me.getY());
					Tx *= scale;
					Ty *= scale;

					if (m_VolumeCount >= 1) {
						Matrix4d worldToCOI = new Matrix4d();
						worldToCOI.setIdentity();

						// Only the upper 3x3 block is read below, and the translation column does
						// not change it. So columns 1 and 2 are the pan/tilt-rotated directions
						// that the screen x and y drag is applied along.
						worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1.0);

						worldToCOI.mul(RxMatrixUtils.rotateZ(m_Pan, null));
						worldToCOI.mul(RxMatrixUtils.rotateY(m_Tilt, null));
						m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
						m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
						m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;
					}

					if (m_DoPreview)
						m_FastRendering = true;

					if (m_Controller != null) {
						Vector3d translation = m_Controller.getRendTranslation();
						// The renderer gets the negated centre of interest divided by
						// m_MaxRealSize, so m_MaxRealSize must be non-zero here.
						translation.x = -m_COI.x / m_MaxRealSize;
						translation.y = -m_COI.y / m_MaxRealSize;
						translation.z = -m_COI.z / m_MaxRealSize;
						m_Controller.setRendTranslation(translation);
					}
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
					repaint();
				}

				// rotate the head with the left button
				if ((SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me) && !isToolSelected) || 
					(!me.isAltDown() && !me.isShiftDown() && !SwingUtilities.isLeftMouseButton(me)
						&& SwingUtilities.isRightMouseButton(me))) {
					waitThreadsToFinish();

					m_Timer.stop();
					m_Pan += (short) (m_Anchor.x - me.getX()) * 0.22 * (Math.PI / 180.0);
					m_Tilt += (short) (m_Anchor.y - me.getY()) * 0.22 * (Math.PI / 180.0);
					if (m_LightMode != 2 && m_DoPreview)
						m_FastRendering = true;
					
					if (m_Controller != null) {
						m_Controller.setRendRotation(m_Pan);
						m_Controller.setRendTilt(m_Tilt);
					}

					repaint();
					m_Anchor.x = me.getX();
					m_Anchor.y = me.getY();
				}
			} // end of the mouse dragged event

			@Override
			public void mouseMoved(MouseEvent me) {
				// Mouse moves are handled only in draw mode without Alt.
				if(m_DrawMode && !me.isAltDown()) {
					handleDrawModeMouseMoved(me);
					return;
				}
			}

			// zoom
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				if (m_LightMode == 2)
					return;

				double dr = mwe.getPreciseWheelRotation();

				// Precise wheel deltas add up here, and turning the wheel the other way drops what
				// was gathered. This keeps a leftover fraction from cancelling the first step of a
				// reversal.
				if (dr < 0 && wheel_rotation > 0) {
					wheel_rotation = 0;
				}
				if (dr > 0 && wheel_rotation < 0) {
					wheel_rotation = 0;
				}

				wheel_rotation += dr;

				if (Math.abs(wheel_rotation) < 1.)
					return;

				// Only whole clicks act, and the cast truncates toward zero, so a total of 1.7
				// gives one click (and -1.7 gives -1). The remaining fraction is then discarded.
				int clicks = (int) (wheel_rotation);
				wheel_rotation = 0.;
				
				// In draw mode, Alt turns the wheel clicks over to the draw handler instead of
				// zooming.
				if(m_DrawMode && mwe.isAltDown()) {
					handleDrawModeMouseWheelMoved(mwe, clicks);
					return;
				}

				doZoom(clicks, mwe.isShiftDown());


			} // end of changing zoom factor

		}// end of the class for the mouse processing
		
		
		/**
		 * Shift zoom moves the eye by 3 and the image plane by 2, and changes the plane size by 1.
		 * Plain zoom changes the plane size by 4 and sets m_Wheeled. Width and height always
		 * change together.
		 */
		public void doZoom(int clicks, boolean shiftDown) {
			waitThreadsToFinish();
			m_Timer.stop();
			if(shiftDown) {
				if(clicks > 0) {
					m_EYEinit.x += 3.0;
					m_ImagePlane.m03 += 2.0;
					m_ImgPlaneWidth += 1.0;
					m_ImgPlaneHeight += 1.0;
				} else {
					m_EYEinit.x -= 3.0;
					m_ImagePlane.m03 -= 2.0;
					// The eye and image plane still move even when the width has stopped
					// shrinking.
					if (m_ImgPlaneWidth > 5.0) {
						m_ImgPlaneWidth -= 1.0;
						m_ImgPlaneHeight -= 1.0;
					}
				}
				
				if (m_DoPreview)
					m_FastRendering = true;
				m_NeedToTrace = true;
				repaint();
			} else {
				m_Wheeled = true;

				if (m_DoPreview)
					m_FastRendering = true;

				m_NeedToTrace = true;
				// Shrinking is allowed only while the width is above 5, so a step can still go
				// from 6 to 2.
				if (clicks < 0 && m_ImgPlaneWidth > 5.0) {
					m_ImgPlaneWidth -= 4.0;
					m_ImgPlaneHeight -= 4.0;
				}
				else if (clicks > 0) {
					m_ImgPlaneWidth += 4.0;
					m_ImgPlaneHeight += 4.0;
				}

				if (m_Controller != null) {
					double zoom = getZoom();
					m_Controller.setRendScale(zoom);
				}
				repaint();
				m_Timer.restart();
			}
		}
		
		// resets the child mask of the open import dialog and drops its last ball backup
		public void revertBall() {
			// Uses the volume import dialog when it is open. Otherwise the STL dialog must be set,
			// because it is dereferenced without a null check.
			if (m_ImportVolumeDialog != null) {
				m_ImportVolumeDialog.setChildMask(m_InstanceId);
				if (m_BallBackupsCoordsVolumeImport != null && m_BallBackupsCoordsVolumeImport.size() > 0) {
					double[] ballCoords = m_BallBackupsCoordsVolumeImport.removeLast();
				}
			} else {
				m_STLImportDialog.setChildMask();
				if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > 0) {
					int[] ballCoords = m_BallBackupsCoords.removeLast();
				} 
			}
		}

		// rotates the view by one degree with the left and right arrow keys
		public void keyEvent(KeyEvent ke) {
			waitThreadsToFinish();
			if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
				m_Pan += Math.PI / 180.0;
			} else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
				m_Pan -= Math.PI / 180.0;
			}
			m_NeedToTrace = true;
			repaint();
		}

		public class PanelKeyListener extends KeyAdapter {

			private PanelKeyListener() {}

			@Override
			public void keyPressed(KeyEvent ke) {
				// Any key press stops the timer and switches to fast rendering. The slice and
				// bounding-box toggles below switch back to full quality.
				waitThreadsToFinish();
				m_Timer.stop();
				m_FastRendering = true;

				// thresholding with the keyboard
				if (ke.getKeyCode() == KeyEvent.VK_UP) {
					// Steps of 50 are kept within 0..4095. For example, 4045 goes to 4095, while
					// 4046 stays where it is.
					if (m_Data.m_Threshold <= 4045)// unsigned short: 4095 max
						m_Data.m_Threshold += 50;
					m_Data.markThreshold();
					repaint();
					m_Timer.restart();
				} else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
					// This check keeps the threshold from going negative.
					if (m_Data.m_Threshold >= 50)
						m_Data.m_Threshold -= 50;
					m_Data.markThreshold();
					repaint();
					m_Timer.restart();
				} else if (ke.getKeyCode() == KeyEvent.VK_S) {// sagittal slicing
					// resume quality
					m_FastRendering = false;
					m_ShowSagittal = !m_ShowSagittal;
					repaint();
				} else if (ke.getKeyCode() == KeyEvent.VK_C) {// coronal slicing
					// resume quality
					m_FastRendering = false;
					m_ShowCoronal = !m_ShowCoronal;
					repaint();
				} else if (ke.getKeyCode() == KeyEvent.VK_A) {// axial slicing
					m_FastRendering = false;
					m_ShowAxial = !m_ShowAxial;
					repaint();
				} else if (ke.getKeyCode() == KeyEvent.VK_B) {// bounding box
					m_FastRendering = false;
					m_ShowBoundingBox = !m_ShowBoundingBox;
					repaint();
				}

			}

		}// end of keyboard listener
		
		/**
		 * Each selected shape is refreshed on its own. An exception is logged so the remaining
		 * shapes still refresh.
		 */
		private void refreshControlledShapes() {
			if(m_CubeRenderer != null) {
				Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
				for (int i = 0; i < controlledShapes.size(); i++) {
					if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
						try {
							controlledShapes.get(i).refresh();
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						} 
					}
				}
			}
		}
		
		public void setSwingControlMode() {
			m_CubeRenderer.setSwingControlMode();
		}

		/**
		 * Applies the axis mode to every non-null shape, whether or not it is selected.
		 */
		public void setObjectControlMode() {
			Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (int i = 0; i < controlledShapes.size(); i++) {
				if (controlledShapes.get(i) != null) {
					controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.OBJECT);
				}
			}
		}

		public void setWorldControlMode() {
			Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (int i = 0; i < controlledShapes.size(); i++) {
				if (controlledShapes.get(i) != null) {
					controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.WORLD);
				}
			}
		}

		public void setCameraControlMode() {
			Vector <ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (int i = 0; i < controlledShapes.size(); i++) {
				if (controlledShapes.get(i) != null) {
					controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.CAMERA);
				}
			}
		}
		
		public void setPan(double panInRads) {
			m_Pan = panInRads;
		}
		
		public double getPan() {
			return m_Pan;
		}
		
		public void setTilt(double tiltInRads) {
			m_Tilt = tiltInRads;
		}
		
		public double getTilt() {
			return m_Tilt;
		}
	
}
