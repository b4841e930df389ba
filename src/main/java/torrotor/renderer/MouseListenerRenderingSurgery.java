/*
 * Turns mouse input on the ray-traced view into surgical-planning actions: toggling segment
 * selection, placing screws and landmarks, drawing and picking cutting planes, cutting a segment
 * and moving the centre of interest. Most handlers scale panel coordinates into the ray tracer's
 * image buffers, read the per-pixel hit buffer (three doubles per pixel) and the index buffer, and
 * move the hit point into a segment's own space by inverting its head orientation. Hovering sets
 * pickedPoint_, which later presses and drags act on. An Alt press, Alt drag and Alt release
 * together build a line in the paint overlay and then call createPlane, all switched by the
 * panel's SurgeryGUIMode.
 */
package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.media.j3d.PickRay;
import javax.swing.SwingUtilities;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import torrotor.surgery.Osteotomy;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SurgeryPlane;
import torrotor.tools.RotationTool3D;

import ralradex.tools.RxLogWriter;

import sellemex.tools.SurgeryOperators;
import sellemex.types.CBoneSegment;

public class MouseListenerRenderingSurgery extends MouseListenerRendering {

	/**
	 * Main ray tracer data; findPlaneDepth reads its voxel size and real Z size, and the
	 * centre-of-interest move subtracts its axis limits.
	 */
	private RayTracerData m_Data = null;
	/**
	 * Holds the panel's own list instance after construction, so the index-buffer lookups here and
	 * the panel work on the same segment data.
	 */
	private ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();

	public static enum SurgeryGUIMode {
		NONE, VIEW, MOVE, MEASURE, DRAW_PLANE, SELECT_PLANE_SIDE, CUTTING_PLANE_SELECTION_MODE, ADD_SCREW
	};

	protected RotationTool3D.PickedAxis m_AxisDirection = RotationTool3D.PickedAxis.NONE; // axis picked for rotation, NONE if not selected
	protected double m_RotationAngle = 0; // rotation angle in radians

	protected RotationTool2D rotationTool2D_;

	// Planes drawing (in 2D) if the ALT is pressed:
	private Point m_PlanePoint1 = null;// Anchor point
	private Point m_PlanePoint2 = null; // Added point
	
	/**
	 * Plane under the cursor; a press selects it and may open its control dialog.
	 */
	public SurgeryPlane pickedPlane_ = null;
	/**
	 * Replaced on every mouse move in DRAW_PLANE, CUTTING_PLANE_SELECTION_MODE and MEASURE, so it
	 * always reflects the latest hover pick.
	 */
	public Osteotomy.ControlPoint pickedPoint_ = null;

	/**
	 * ARGB overlay for the 2D plane line; it exists only while the panel is in DRAW_PLANE (see
	 * setSurgeryGUIMode) and is wiped by zeroing its int pixels.
	 */
	private BufferedImage m_PaintOverlay;
	
	public MouseListenerRenderingSurgery(RendererPanelRT renderingPanel) {
		super(renderingPanel);
		m_SegmentData = m_RayTracingPanel.m_SegmentData;
		m_Data = m_RayTracingPanel.getRayTracerData();

	}
	
	/**
	 * Frees the buffers of the main data and of every segment and then drops both references;
	 * clear() acts on the list received from the panel, so the panel sees it emptied too.
	 */
	public void clearData() {
		m_Data.clearDataBuffers();
		m_Data.clearSmoothedData();
		for( RayTracerData data : m_SegmentData) {
			data.clearDataBuffers();
			data.clearSmoothedData();
		}
		m_Data = null;
		m_SegmentData.clear();
		m_SegmentData = null;
	}

	@Override
	protected boolean handleMousePressed(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me)) {
			if (me.isControlDown()) {
				// Segment / Desegment area:
				double scaleX = (double) m_RayTracingPanel.m_BufImgWidth / (double) m_RayTracingPanel.trueWidth;
				double scaleY = (double) m_RayTracingPanel.m_BufImgHeight / (double) m_RayTracingPanel.trueHeight;
				int x = (int) (scaleX * me.getX() + 0.5); // Mouse position in image space
				int y = (int) (scaleY * me.getY() + 0.5); // Mouse position in image space

				if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {

					return true;
				}
				if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {

					return true;
				}
				// Slot 1 of a pixel's triple in the hit buffer; it holds NaN where the ray hit
				// nothing. For a 640-wide buffer at (10, 2) the pixel index is 1290, so this slot
				// is 3871.
				int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;

				if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
					double z = m_RayTracer.m_HitBuffer[offs];

					Point3d hitPoint = new Point3d();

					if (Double.isNaN(z))
						return true;

					// The triple stores world x in slot 2, y in slot 0 and z in slot 1, so the
					// components are read back in that order.
					hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2];
					hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0];
					hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1];

					Matrix4d headOrientation = new Matrix4d();
					headOrientation.setIdentity();
					// Only the first segment's head orientation is used here; without one the
					// identity is kept and the hit point stays in world space.
					if (m_SegmentData.get(0) != null && m_SegmentData.get(0).getCBoneSegment() != null &&
							m_SegmentData.get(0).getCBoneSegment().getHeadOrientationInWorld() != null) {
						headOrientation = new Matrix4d(m_SegmentData.get(0).getCBoneSegment().getHeadOrientationInWorld());
					}

					headOrientation.invert();
					headOrientation.transform(hitPoint); // Transform the point from world to piece space

					Point3d voxelPoint = m_RayTracingPanel.getWorldPointAsVoxelPoint(hitPoint);

					// Parent selections are cleared first, so the list below holds only directly
					// selected segments before the clicked one is toggled.
					m_RenderingPanel.getSurgeryContainer().unselectParentsRecursively();
					ArrayList<CBoneSegment> selectedSegments = m_RenderingPanel.getSurgeryContainer().getAllSelectedSegments();
					for (CBoneSegment segment : selectedSegments) {
						RxLogWriter.LOG.error(segment.getName());
					}

					// Toggles the clicked segment: it is added if not yet selected and removed if
					// already selected; a click on no owning segment leaves the selection
					// unchanged.
					CBoneSegment segment = m_RenderingPanel.getSurgeryContainer().findVoxelOwnerSegment(voxelPoint);
					if (segment != null) {
						if (!segment.isSelected_) {
							selectedSegments.add(segment);
						} else {
							if (selectedSegments.contains(segment)) {
								selectedSegments.remove(segment);
							}
						}

						m_RayTracingPanel.m_surgeryUI.setSegmentSelectionManually(selectedSegments);
					}
				}
				return false;
			}

			/*
			 * PUTTING A SCREW
			 *
			 * */
			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.ADD_SCREW && me.isAltDown()) {

				double scaleX = m_RayTracingPanel.m_BufImgWidth / (double) m_RayTracingPanel.trueWidth;

				double scaleY = m_RayTracingPanel.m_BufImgHeight / (double) m_RayTracingPanel.trueHeight;

				int x = (int) (scaleX * me.getX() + 0.5); // Mouse position in image space

				int y = (int) (scaleY * me.getY() + 0.5); // Mouse position in image space

				if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {

					return true;
				}
				if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {

					return true;
				}
				int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;

				if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
					double z = m_RayTracer.m_HitBuffer[offs];

					Point3d hitPoint = new Point3d();

					// The index buffer gives, per pixel, the position in m_SegmentData of the
					// segment the ray hit, which becomes the screw's owner.
					int segmentIndex = m_RayTracer.m_IndexBuffer[y * m_RayTracingPanel.m_BufImgWidth
							+ x];

					RayTracerData bone = m_SegmentData.get(segmentIndex);

					if (Double.isNaN(z))
						return true;

					hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2];
					hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0];
					hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1];

					Matrix4d headOrientationInJ3D = new Matrix4d();
					headOrientationInJ3D.setIdentity();

					// Unlike the Ctrl branch, the screw position uses the root segment's
					// orientation to go from world to segment space.
					CBoneSegment rootSegment = m_RenderingPanel.getSurgeryContainer().getRootSegment();
					if (rootSegment.getHeadOrientationInWorld() != null) {
						headOrientationInJ3D = new Matrix4d(
								rootSegment.getHeadOrientationInWorld());
					}

					headOrientationInJ3D.invert();
					headOrientationInJ3D.transform(hitPoint); // Transform the point from world to piece space

					// Calculate the add screw matrix here

					Matrix4d screwOrientMat = getScrewOrientationOnBySurfaceNormal(x, y);

					m_RenderingPanel.addSurgeryScrew("SU", hitPoint, screwOrientMat, bone.getCBoneSegment());

					if (m_RayTracingPanel.m_surgeryUI != null) {
						m_RayTracingPanel.m_surgeryUI.refreshTreeNow();
					}

				}
			}

			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.VIEW) {
				return false;
			}

			// A plain press in DRAW_PLANE selects the hovered plane; an Alt press starts a new
			// line instead.
			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.DRAW_PLANE && !me.isControlDown()) {

				/*
				 * DRAWING PLANES
				 *
				 */

				if (me.isAltDown()) {

					// Anchor of the new line; the second point is reset so createPlane cannot pair
					// it with a stale end point.
					m_PlanePoint1 = me.getPoint();
					m_PlanePoint2 = null;

					return true;

				}

				/*
				 * SELECTING PLANES
				 *
				 */
				if (pickedPlane_ != null) {
					// Unselect all planes
					m_CubeRenderer.unselectAllSurgicalPlanes();
					// Exactly one plane ends up selected, since all are cleared just before this.
					pickedPlane_.setSelected(true);

					/*
					 * Updating
					 * */
					m_RenderingPanel.m_ActionController.surgicalCuttingPlanesChanged();

				}

				return true;

			}

			// This block always returns, so a press in this mode only selects and shows the plane
			// under the cursor.
			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE) {

				/*
				 * MODIFYING SELECTED PLANE
				 *
				 */
				if (pickedPlane_ != null) {
					// Unselect all planes
					m_CubeRenderer.unselectAllSurgicalPlanes();

					java.awt.Point p = new java.awt.Point(me.getX(), me.getY());

					pickedPlane_.setSelected(true);

					if (pickedPlane_.getPlaneControlDialog() != null) {
						// The dialog opens at the press position in panel coordinates.
						pickedPlane_.getPlaneControlDialog().setLocation(p);

						pickedPlane_.getPlaneControlDialog().setVisible(true);
					}


				}
				if (pickedPoint_ != null) {
				}

				return true;

			}

			/*
			 * SElECTING THE SIDE OF THE OSTEOTOMY TO MOVE IT
			 *
			 * */

			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.SELECT_PLANE_SIDE || m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE) {


				double scaleX = m_RayTracingPanel.m_BufImgWidth / (double) m_RayTracingPanel.trueWidth;
				double scaleY = m_RayTracingPanel.m_BufImgHeight / (double) m_RayTracingPanel.trueHeight;
				int x = (int) (scaleX * me.getX() + 0.5); // Mouse position in image space
				int y = (int) (scaleY * me.getY() + 0.5); // Mouse position in image space

				if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {
					return true;
				}
				if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {
					return true;
				}
				int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;

				if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
					double z = m_RayTracer.m_HitBuffer[offs];

					Point3d hitPoint = new Point3d();
					int index = 0;
					RayTracerData bone = null;

					if (Double.isNaN(z))
						return true;

					index = m_RayTracer.m_IndexBuffer[y * m_RayTracingPanel.m_BufImgWidth
							+ x];
					// The owner segment is read before the SELECT_PLANE_SIDE branch even though
					// that branch works on the selected segment instead.
					bone = m_SegmentData.get(index);

					hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2];
					hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0];
					hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1];

					if (m_RenderingPanel.getGUIMode() == SurgeryGUIMode.SELECT_PLANE_SIDE) {

						RayTracerData selectedData = null;

						// The last selected and visible segment in list order wins if several
						// match.
						for (RayTracerData data: m_SegmentData) {
							if (data.getCBoneSegment().isSelected() && data.getCBoneSegment().isVisible()) {
								selectedData = data;
							}
						}

						if (selectedData == null) {
							/*
							 * If there is no selected segment, skip the cutting
							 * */
							return true;
						}

						// The clicked point is moved into the selected segment's space and then
						// into voxel indices, which cutData uses to decide which side of the
						// planes to keep.
						Matrix4d headOrientation = new Matrix4d();
						headOrientation.setIdentity();
						if (selectedData.getCBoneSegment().getHeadOrientationInWorld() != null) {
							headOrientation = new Matrix4d(
									selectedData.getCBoneSegment().getHeadOrientationInWorld());
						}

						headOrientation.invert();
						headOrientation.transform(hitPoint); // Transform the point from world to piece space

						Point3d voxelPoint = m_RayTracingPanel.getWorldPointAsVoxelPoint(hitPoint);

						// try/finally makes sure the GUI mode is reset and the default cursor
						// restored even if adding planes or cutting throws.
						try {
							// UI changes for the process
							m_RayTracingPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

							// Add planes to the selected segment (the planes are also featured in the other segments in the system:
							//
							addPlanesToSelectedSegment(selectedData.getCBoneSegment());

							m_RenderingPanel.cutData(selectedData.getCBoneSegment(), (int) voxelPoint.x, (int) voxelPoint.y,
									(int) voxelPoint.z);

							if (m_RayTracingPanel.m_surgeryUI != null) {
								m_RayTracingPanel.m_surgeryUI.refreshTreeNow();
							}
						} finally {
							m_RayTracingPanel.resetSurgeryGUIMode();
							m_RayTracingPanel.setCursor(Cursor.getDefaultCursor());
						}



						return true;
					}

					// Clean the paint
					if (m_PaintOverlay != null) {
						// Zeroing the ARGB ints makes every overlay pixel fully transparent.
						int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
						Arrays.fill(data, 0);
					}

					m_RayTracingPanel.m_NeedToUpdateJava3D = true;

				}

			}

		}

		return false;
	}

	@Override
	protected boolean handleMouseDragged(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me)) {

			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.VIEW) {
				return false;
			}

			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.DRAW_PLANE) {

				// Draw in 2D: the line for the plane creation
				if (me.isAltDown()) {

					// Each drag repaints from scratch: Clear wipes the previous line, then SrcOver
					// draws the new one from the Alt-press anchor to the cursor.
					Graphics2D g2d = m_PaintOverlay.createGraphics();
					// Composite: clear all
					g2d.setComposite(AlphaComposite.Clear);
					g2d.fillRect(0, 0, m_PaintOverlay.getWidth(), m_PaintOverlay.getHeight());

					// Set to paint
					g2d.setComposite(AlphaComposite.SrcOver);

					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
							RenderingHints.VALUE_RENDER_QUALITY);

					if (m_PlanePoint1 != null) {
						GeneralPath gp = new GeneralPath();
						gp.moveTo(m_PlanePoint1.x, m_PlanePoint1.y);
						gp.lineTo(me.getPoint().x, me.getPoint().y);

						g2d.setColor(Color.RED);
						g2d.draw(gp);
					}

					return true;
				}

			}

			/*
			 *
			 * DRAG THE POINT ON THE PLANE
			 * */

			if ((m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE || m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.MEASURE)
			&& pickedPoint_ != null) {

				double scaleX = m_RayTracingPanel.m_BufImgWidth / (double) m_RayTracingPanel.trueWidth;
				double scaleY = m_RayTracingPanel.m_BufImgHeight / (double) m_RayTracingPanel.trueHeight;

				// m_Anchor is the previous mouse position in panel coordinates; both it and the
				// current position are scaled to image space before mapping to world.
				int xAnchor = (int) (scaleX * m_Anchor.x + 0.5);
				int yAnchor = (int) (scaleY * m_Anchor.y + 0.5);
				int x = (int) (scaleX * me.getX() + 0.5);
				int y = (int) (scaleY * me.getY() + 0.5);

				Vector3d anchor = m_RayTracingPanel.mapScreenPointToWorld(xAnchor, yAnchor);
				Vector3d p = m_RayTracingPanel.mapScreenPointToWorld(x, y);

				// The picked point moves by the world-space difference between the two screen
				// positions on the image plane.
				pickedPoint_.updateTranslationVector(new Vector3d(p.x - anchor.x, p.y - anchor.y, p.z - anchor.z));

				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				// The anchor follows the mouse, so each drag event applies only the motion since
				// the previous event.
				m_Anchor.x = me.getX();
				m_Anchor.y = me.getY();

				return true;
			}

		}// LEFT MOUSE

		return false;
	}

	@Override
	protected boolean handleMouseMoved(MouseEvent me) {
		if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.VIEW) {
			return false;
		}

		if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.DRAW_PLANE || m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE
				|| m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.MEASURE ) {

			/*
			 *
			 * PLANE HOVER, trying to find the selected plane
			 *
			 */

			PickRay pickRay = m_RayTracingPanel.createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());

			// The pick ray is built from raw panel coordinates on the cube renderer's canvas.
			Point3d eyepos = new Point3d();
			Vector3d ray = new Vector3d();

			pickRay.get(eyepos, ray);

			Point3d eyepos_new = new Point3d();
			// Components are permuted (x from z, y from x, z from y) to match the ordering the hit
			// buffer uses, before the plane point is picked.
			eyepos_new.x = eyepos.z;
			eyepos_new.y = eyepos.x;
			eyepos_new.z = eyepos.y;

			Vector3d ray_new = new Vector3d();
			ray_new.x = ray.z;
			ray_new.y = ray.x;
			ray_new.z = ray.y;

			// unselect the earlier picked point
			pickedPoint_ = null;

			// The Alt state is passed on to the picking call.
			pickedPoint_ = m_CubeRenderer.getPickedPlanePoint(eyepos_new, ray_new, me.isAltDown());

			// Mark cutting planes again
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;

			return true;
		}

		return false;
	}

	/**
	 * Acts on whatever point the last hover picked; returns false when the cursor is over no
	 * point.
	 */
	public boolean changePickedPointPair(boolean altDown) {
		if (pickedPoint_ != null) {
			pickedPoint_.pointPicked(true, altDown);
			return true;
		}
		return false;
	}

	@Override
	protected boolean handleMouseRelesed(MouseEvent me) {
		// A release reporting both buttons at once is ignored.
		if (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
			return false;
		}

		// A right click without dragging in VIEW mode, and without Alt, re-centres the view on the
		// surface under the press position.
		if (!m_Dragged && SwingUtilities.isRightMouseButton(me) && m_RenderingPanel.getGUIMode() == SurgeryGUIMode.VIEW && !me.isAltDown()) {
			// Move the COI:

			if (m_RayTracingPanel.trueWidth == 0 || m_RayTracingPanel.trueHeight == 0) {
				// Guards against dividing by zero in the scale below while the panel has no size.
				return false;
			}
			double scaleX = (double) m_RayTracingPanel.m_BufImgWidth / (double) m_RayTracingPanel.trueWidth;
			double scaleY = (double) m_RayTracingPanel.m_BufImgHeight / (double) m_RayTracingPanel.trueHeight;
			// Uses the press position (m_Anchor), not the release position, since no drag occurred
			// between them.
			int x = (int) (scaleX * m_Anchor.x + 0.5); // Mouse position in image space
			int y = (int) (scaleY * m_Anchor.y + 0.5); // Mouse position in image space
			if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {
				return false;
			}
			if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {
				return false;
			}
			int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;
			if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
				double z = m_RayTracer.m_HitBuffer[offs];
				if (Double.isNaN(z)) {
					// A click on empty background resets the centre of interest to the origin.
					m_RayTracingPanel.m_COI.x = 0;
					m_RayTracingPanel.m_COI.y = 0;
					m_RayTracingPanel.m_COI.z = 0;
				} else {
					// 3D data
					m_RayTracingPanel.m_COI.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
					m_RayTracingPanel.m_COI.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
					m_RayTracingPanel.m_COI.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
				}
				// A new trace is requested so the view re-renders around the new centre.
				m_RayTracingPanel.m_NeedToTrace = true;
				return true;
			}
		}

		if (SwingUtilities.isLeftMouseButton(me)) {

			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.VIEW) {
				return false;
			}

			// Clean up and create a new plane or fill up the data of the line
			if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.DRAW_PLANE && me.isAltDown()) {

				// Closes the line started by the Alt press; createPlane returns without a plane if
				// either end or the selection is missing.
				m_PlanePoint2 = me.getPoint();
				createPlane();

				// The overlay and both points are reset only when both points existed, ready for
				// the next line.
				if (m_PlanePoint1 != null && m_PlanePoint2 != null && m_PaintOverlay != null) {
					m_PlanePoint1 = null;
					m_PlanePoint2 = null;
					int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
					Arrays.fill(data, 0);
				}
				return true;// Done
			}

			return false;
		}// LEFT

		return false;
	}

	@Override
	protected boolean handleMouseWheelMoved(MouseEvent me) {
		return false;
	}

	@Override
	protected boolean handleMouseClicked(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me)) {

			// Clicks go through the same image-space scaling, bounds checks and NaN hit test as
			// presses.
			double scaleX = m_RayTracingPanel.m_BufImgWidth / (double) m_RayTracingPanel.trueWidth;
			double scaleY = m_RayTracingPanel.m_BufImgHeight / (double) m_RayTracingPanel.trueHeight;
			int x = (int) (scaleX * me.getX() + 0.5); // Mouse position in image space
			int y = (int) (scaleY * me.getY() + 0.5); // Mouse position in image space

			if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {
				return true;
			}
			if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {
				return true;
			}
			int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;

			if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
				double z = m_RayTracer.m_HitBuffer[offs];

				Point3d hitPoint = new Point3d();
				int index = 0;
				RayTracerData bone = null;

				if (Double.isNaN(z))
					return true;

				index = m_RayTracer.m_IndexBuffer[y * m_RayTracingPanel.m_BufImgWidth
						+ x];
				bone = m_SegmentData.get(index);

				hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2];
				hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0];
				hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1];


				// In MEASURE mode a click away from any plane point puts a landmark at the hit
				// point, in the space of the segment that owns the pixel.
				if (m_RenderingPanel.getGUIMode() == SurgeryGUIMode.MEASURE && pickedPoint_ == null) {


					Matrix4d headOrientationInJ3D = new Matrix4d();
					headOrientationInJ3D.setIdentity();

					if (bone.getCBoneSegment().getHeadOrientationInWorld() != null) {
						headOrientationInJ3D = new Matrix4d(
								bone.getCBoneSegment().getHeadOrientationInWorld());
					}

					headOrientationInJ3D.invert();
					headOrientationInJ3D.transform(hitPoint); // Transform the point from world to piece space


					m_RenderingPanel.addAnatomicalLandmark("SU", hitPoint);

					return true;
				}

				// Other clicks that hit a surface only request a Java3D update.
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;

			}
		}

		return false;
	}

	/**
	 * The choice is based on the panel's current mode, so the panel must report DRAW_PLANE before
	 * this call for an overlay to be created; any other mode drops the overlay.
	 */
	public void setSurgeryGUIMode(SurgeryGUIMode guiMode) {
		if (m_RayTracingPanel.getSurgeryGUIMode() == SurgeryGUIMode.DRAW_PLANE) {

			if (m_PaintOverlay == null) {
				// Allocated once at the panel's current size and reused after that.
				m_PaintOverlay = new BufferedImage(m_RayTracingPanel.getWidth(), m_RayTracingPanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
			}

		} else {
			m_PaintOverlay = null;
		}
	}

	public BufferedImage getOverlay() {
		return m_PaintOverlay;
	}

	/**
	 * Builds a cutting plane from the screen line between m_PlanePoint1 and m_PlanePoint2 on the
	 * first selected, visible segment. The near edge sits on the model surface, pulled towards the
	 * viewer, and the far edge lies where the line no longer crosses the segment.
	 */
	private void createPlane() {

		if (m_PlanePoint1 == null || m_PlanePoint2 == null) {
			return;
		}

		RayTracerData selectedData = null;
		for (int i = 0; i < m_SegmentData.size(); i++) {
			if (m_SegmentData.get(i).getCBoneSegment().isSelected() && m_SegmentData.get(i).getCBoneSegment().isVisible()) {

				selectedData = m_SegmentData.get(i);

				break;
			}
		}

		if (selectedData == null) {
			/*
			 * If there is no selected segment, skip the cutting
			 * */
			return;
		}


		// Both ends must fall inside the image buffer; otherwise no plane is made.
		double scaleX = m_RayTracingPanel.m_BufImgWidth / (double) m_RayTracingPanel.trueWidth;
		double scaleY = m_RayTracingPanel.m_BufImgHeight / (double) m_RayTracingPanel.trueHeight;

		int x1 = (int) (scaleX * m_PlanePoint1.getX() + 0.5); // Mouse position in image space
		int y1 = (int) (scaleY * m_PlanePoint1.getY() + 0.5); // Mouse position in image space

		int x2 = (int) (scaleX * m_PlanePoint2.getX() + 0.5); // Mouse position in image space
		int y2 = (int) (scaleY * m_PlanePoint2.getY() + 0.5); // Mouse position in image space

		if (x1 < 0 || x1 >= m_RayTracingPanel.m_BufImgWidth) {
			return;
		}

		if (x2 < 0 || x2 >= m_RayTracingPanel.m_BufImgWidth) {
			return;
		}

		if (y1 < 0 || y1 >= m_RayTracingPanel.m_BufImgHeight) {
			return;
		}

		if (y2 < 0 || y2 >= m_RayTracingPanel.m_BufImgHeight) {
			return;
		}

		/*
		 * FINDING THE POINT THAT THE RAY START ON THE MODEL;
		 *
		 */
		double L = m_PlanePoint1.distance(m_PlanePoint2);
		// dir is the unit step in panel pixels, so the loop below takes ceil(L) samples, one per
		// panel pixel along the line; a 5.5-pixel line gives samples at 0 to 5.
		double Linv = 1.0 / L;
		Vector2D p1 = new Vector2D(m_PlanePoint1.getX(), m_PlanePoint1.getY());
		Vector2D dir = new Vector2D((m_PlanePoint2.getX() - m_PlanePoint1.getX()) * Linv, (m_PlanePoint2.getY() - m_PlanePoint1.getY()) * Linv);

		ArrayList<Integer> xsamples = new ArrayList<Integer>();
		ArrayList<Integer> ysamples = new ArrayList<Integer>();

		for (int i = 0; i < L; i++) {
			Vector2D p = p1.add(dir.scalarMultiply(i));

			xsamples.add((int) (scaleX * p.getX() + 0.5));
			ysamples.add((int) (scaleY * p.getY() + 0.5));
		}

		// Finding the sample with minimal depth
		double minDepth = 10000;
		// The 10000 starts act as "not found": only positive depths below the current minimum
		// replace them.
		int minX = 10000, minY = 10000;
		int offs = 0;
		for (int i = 0; i < xsamples.size(); i++) {

			int x = xsamples.get(i);
			int y = ysamples.get(i);

			// Depth buffer index is one value per pixel, unlike the three-slot hit buffer.
			offs = y * m_RayTracingPanel.m_BufImgWidth + x;

			if (offs >= 0 && offs < selectedData.getCBoneSegment().hitBuffer_.length) {
				double depth = selectedData.getCBoneSegment().depthBuffer_[offs];
				if (depth < minDepth && depth > 0) {
					minDepth = depth;

					minX = x;
					minY = y;
				}
			}

		}
		// If no sample had a positive depth, minX and minY keep 10000, and this bounds check
		// decides whether a plane is created.
		offs = 3 * (minY * m_RayTracingPanel.m_BufImgWidth + minX) + 1;
		if (offs >= 0 && offs < selectedData.getCBoneSegment().hitBuffer_.length) {
			double z = selectedData.getCBoneSegment().hitBuffer_[offs];

			double[] hitPoint = new double[3];

			if (Double.isNaN(z))
				return;

			hitPoint[0] = m_RayTracer.m_HitBuffer[3 * (minY * m_RayTracingPanel.m_BufImgWidth + minX) + 2];
			hitPoint[1] = m_RayTracer.m_HitBuffer[3 * (minY * m_RayTracingPanel.m_BufImgWidth + minX) + 0];
			hitPoint[2] = m_RayTracer.m_HitBuffer[3 * (minY * m_RayTracingPanel.m_BufImgWidth + minX) + 1];

			/*
			 * PROJECT BACK HERE:
			 *
			 * */

			// Point on image plane of the minDepth
			Vector3d minPoint_OnImagePlane = m_RayTracingPanel.mapScreenPointToWorld(minX, minY);
			// Both ends and the nearest-depth pixel are mapped to the image plane, so the offsets
			// below are world vectors from the nearest point to each end.
			Vector3d point1_OnImagePlane = m_RayTracingPanel.mapScreenPointToWorld(x1, y1);
			Vector3d point2_OnImagePlane = m_RayTracingPanel.mapScreenPointToWorld(x2, y2);

			Vector3d minPointToC1 = new Vector3d(point1_OnImagePlane);
			minPointToC1.sub(minPoint_OnImagePlane);
			Vector3d minPointToC2 = new Vector3d(point2_OnImagePlane);
			minPointToC2.sub(minPoint_OnImagePlane);

			// Try the planes agains the hit point on background
			Vector3d initPoint = new Vector3d(hitPoint[0], hitPoint[1], hitPoint[2]);

			Vector3d ray = m_RayTracingPanel.getRay();

			// Backs the near corners off the surface by 10 units against the view ray, so the
			// plane starts in front of the model.
			ray.scale(-10);
			initPoint.add(ray);

			Vector3d corner1 = new Vector3d(initPoint);
			corner1.add(minPointToC1);
			Vector3d corner2 = new Vector3d(initPoint);
			corner2.add(minPointToC2);

			// start and end carry the line across the surface at the hit point, and findPlaneDepth
			// marches them along the ray.
			Vector3d start = new Vector3d(hitPoint[0], hitPoint[1], hitPoint[2]);
			start.add(minPointToC1);
			Vector3d end = new Vector3d(hitPoint[0], hitPoint[1], hitPoint[2]);
			end.add(minPointToC2);

			Vector3d depth = findPlaneDepth(selectedData.getCBoneSegment(), start, end, new Vector3d(hitPoint));

			Vector3d corner3 = new Vector3d(start);
			Vector3d corner4 = new Vector3d(end);

			if (depth != null) {

				// With a depth found, the far corners go 10 ray units past the first line that
				// misses the segment.
				ray = m_RayTracingPanel.getRay();
				ray.scale(10);

				depth.add(ray);

				corner3.add(depth);
				corner4.add(depth);
			} else {
				// Without a depth, the far corners are put at a fixed 50 ray units behind the
				// surface line.
				ray = m_RayTracingPanel.getRay();
				ray.scale(50);

				corner3.add(ray);
				corner4.add(ray);
			}

			// Save the plane:
			m_RenderingPanel.addPlane(corner1, corner2, corner3, corner4);

		}

	}

	/**
	 * Moves the start-end line along the view ray in voxel-sized steps until a whole line crosses
	 * no voxel of the segment with a value above 0. Returns that line's offset from start_init, or
	 * null if the march covers m_RealSizeZ without a miss.
	 */
	public Vector3d findPlaneDepth(CBoneSegment segment, Vector3d start_init, Vector3d end_init, Vector3d hitPoint) {

		Vector3d start = new Vector3d(start_init);
		Vector3d end = new Vector3d(end_init);
		Vector3d ray = m_RayTracingPanel.getRay();
		Vector3d dir = new Vector3d(end);
		dir.sub(start);

		// Both the step along the line and the step along the ray are one voxel length.
		double step = m_Data.m_VoxelSize;

		double L = dir.length();

		dir.normalize();
		dir.scale(step);

		ray.normalize();
		ray.scale(step);

		boolean noHit = false;
		Vector3d depthv = null;
		Vector3d maxDepthv = null;


		double onePerXRes = 1.0 / segment.getXRes();
		double onePerYRes = 1.0 / segment.getYRes();
		double onePerZRes = 1.0 / segment.getZRes();

		int xs = segment.getXS();
		int ys = segment.getYS();
		int zs = segment.getZS();

		// Sample positions are converted to global voxel indices and then shifted by this corner
		// to index the segment's own array.
		Point3i corner = segment.getSegmentCornerRecursively();

		short[][] segmentData = segment.getData();

		do // step the start-end line along the ray until it no longer crosses the segment
		{
			Point3d voxelPoint = new Point3d();

			Vector3d sample = new Vector3d(start);
			Vector3d test = new Vector3d(start);

			boolean hit = false;

			// Runs at least once; with L = 10 and step 1 it tests samples at distances 0 to 9 from
			// start.
			do {
				voxelPoint = new Point3d(sample);

				// Z is flipped against the real Z size before scaling, so world Z and voxel Z run
				// in opposite directions.
				voxelPoint.z = (m_Data.m_RealSizeZ - voxelPoint.z);

				voxelPoint.x *= onePerXRes;
				voxelPoint.y *= onePerYRes;
				voxelPoint.z *= onePerZRes;

				int x = (int) voxelPoint.x;
				int y = (int) voxelPoint.y;
				int z = (int) voxelPoint.z;

				x -= corner.x;
				y -= corner.y;
				z -= corner.z;

				// The data is stored as one array per Z slice, indexed y * xs + x.
				int offset = y * xs;

				// Samples outside the segment box count as misses.
				if (x < xs && x >= 0 && y < ys && y >= 0 && z < zs && z >= 0) {

					if (segmentData[z][offset + x] > 0) {
						//found a voxel
						hit = true;
					}

				}

				sample.add(dir);
				test = new Vector3d(sample);
				test.sub(start);

			} while (test.length() < L);

			//check if there was no hit in whole run then return the depth
			if (!hit) //save it and exit
			{
				noHit = true;
				depthv = new Vector3d(start);
			}

			start.add(ray);
			// Tracks how far start has moved from the original line, which bounds the outer loop.
			maxDepthv = new Vector3d(start);
			maxDepthv.sub(start_init);

		} while (!noHit && maxDepthv.length() < m_Data.m_RealSizeZ);

		if (depthv != null) {
			depthv.sub(start_init);
			return depthv;

		}

		return null;
	}

	/**
	 * Averages the stored normals around image pixel (x, y) and returns a rotation that carries
	 * that normal onto +Z.
	 */
	public Matrix4d getScrewOrientationOnBySurfaceNormal(int x, int y) {

		ArrayList<Vector3f> normals = new ArrayList<Vector3f>();

		for (int i = x-1; i <= x+1; i++) {

			for (int j = y-1; j <= y+1 ; j++) {
				// Negative indices are skipped; the upper bound is checked only through the buffer
				// length, so an index past the right edge reads from the next row.
				if (i < 0 || j < 0) {
					continue;
				}

				int offset = j * m_RayTracingPanel.m_BufImgWidth + i;

				if (offset < m_RayTracer.m_NormalBuf.length) {
					Vector3f normal = m_RayTracer.m_NormalBuf[offset];
					if (normal != null) {
						normals.add(normal);
					}
				}

			}

		}

		Vector3f normal = new Vector3f();
		if (normals.size() > 0) {
			normal = normals.get(0);

			for (int n = 1; n < normals.size(); n++) {
				Vector3f nextNormal = normals.get(n);

				// Running pairwise average: the newer normal counts more, so normals a, b, c give
				// a/4 + b/4 + c/2.
				float newX = (normal.x + nextNormal.x) / 2;
				float newY = (normal.y + nextNormal.y) / 2;
				float newZ = (normal.z + nextNormal.z) / 2;

				normal = new Vector3f(newX, newY, newZ);
			}

		}

		/*
		 * Now transforming the normal
		 * */
		normal.normalize();

		Vector3f axisZ = new Vector3f(0, 0, 1);
		axisZ.normalize();

		Vector3f perpendicularAxis = new Vector3f();
		// The rotation axis is normal × Z, and turning by the angle between them about this axis
		// takes the normal to Z.
		perpendicularAxis.cross(normal, axisZ);

		perpendicularAxis.normalize();

		double turnAngleRad = normal.angle(axisZ);

		AxisAngle4d rotation4d = new AxisAngle4d(perpendicularAxis.x, perpendicularAxis.y, perpendicularAxis.z, turnAngleRad);

		Matrix4d angleMat = new Matrix4d();
		angleMat.setIdentity();
		angleMat.setRotation(rotation4d);

		return angleMat;
	}

	private void addPlanesToSelectedSegment(CBoneSegment segment) {

		// Each manual plane is converted from world corners into this segment's voxel space.
		HashMap<Integer, SurgeryPlane> planes = m_CubeRenderer.getManualSurgicalPlanes();


		for (Integer key: planes.keySet()) {


			SurgeryPlane plane = planes.get(key);


			/*
			 * Finding the plane parameters
			 *
			 * */

			Matrix4d headOrientation = new Matrix4d();
			// Rebuilt for each plane; without a head orientation the identity leaves the corners
			// in world space.
			headOrientation.setIdentity();
			if (segment.getHeadOrientationInWorld() != null) {
				headOrientation = new Matrix4d(
						segment.getHeadOrientationInWorld());
			}

			headOrientation.invert();

			Vector3d[] corners = plane.getCorners();

			Point3d c1 = new Point3d(corners[0]);
			Point3d c2 = new Point3d(corners[1]);
			Point3d c3 = new Point3d(corners[2]);
			Point3d c4 = new Point3d(corners[3]);

			headOrientation.transform(c1); // Transform the point from world to piece space
			headOrientation.transform(c2); // Transform the point from world to piece space
			headOrientation.transform(c3); // Transform the point from world to piece space
			headOrientation.transform(c4); // Transform the point from world to piece space

			Point3d c1_inVoxels = m_RayTracingPanel.getWorldPointAsVoxelPoint(c1);
			Point3d c2_inVoxels = m_RayTracingPanel.getWorldPointAsVoxelPoint(c2);
			Point3d c3_inVoxels = m_RayTracingPanel.getWorldPointAsVoxelPoint(c3);
			Point3d c4_inVoxels = m_RayTracingPanel.getWorldPointAsVoxelPoint(c4);

			Point3d[] cornersInVoxels = {c1_inVoxels, c2_inVoxels, c3_inVoxels, c4_inVoxels};

			// The parametric plane is built from the first three corners; the fourth is kept only
			// in the corner array passed alongside it.
			SurgeryOperators.ParametricPlane parametricPlane = SurgeryOperators.getParametricPlane(c1_inVoxels, c2_inVoxels, c3_inVoxels);

			segment.addPlane(parametricPlane, cornersInVoxels);

		}

	}

}
