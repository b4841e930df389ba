/*
 * Shows one axial slice of the volume on a Swing painter, fitted and centred by a zoom-aware
 * scale, and draws panoramic curves, sagittal lines, the panoramic outline and autofocus
 * intersections over it. Slice-change events from a SliceModelPanoramic source copy curve, slice
 * and range data into the fields and then regenerate the image; if the panel is not in generation
 * state they set m_SliceGenerationNeeded instead, and a later id 38 event runs generate.
 * Action-mode events toggle the overlays and switch this panel into or out of modes 14 and 15. In
 * those modes, mouse presses edit the m_SplineCtrlPoints list, that list is rebuilt into the
 * SplineModel m_PanCurveModel and its 2D projection m_PanCurve2D, and the edited points are sent
 * on through m_ActionController. Mouse input is ignored while m_UpdateInProgress is set by
 * updateCurrentPanoramicCurve.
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
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.spline.SplineFactory;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;

public class AxialSlicePanel extends AbstractSlicePanel implements
		ActionModeChangeListener, SliceChangeListener, IPrintablePanel,
		IScrollablePanel {
	/**
	 * Minimum polyline length, in image pixels, that a control-point list must exceed before it is
	 * sent to the controller. getCurveLen gives the length: the points (0,0) and (3,4) give
	 * exactly 5, which is not greater than 5, so they are rejected.
	 */
	private final double SPLINE_CONTROL_POINTS_MINDIST = 5;

	/**
	 * Image x column of the focused sagittal line; paintSagittals draws it at m_SagittalSlice *
	 * scale + xOffset.
	 */
	private int m_SagittalSlice; // current slice of the secondary dir
	protected int m_VisibleSagittalCnt; // the number of visible sagittal slices
	protected int m_FocusSagittal; // index of the sagittal slice in focus
	/**
	 * Spacing between neighbouring sagittal lines in image pixels: the "PS" module distance in mm
	 * divided by m_PixelSize_mm, rounded to an int when painting.
	 */
	protected double m_SagittalDistance;

	/**
	 * Overlay switches, each set from one action-mode event id in actionModeChangePerformed and
	 * read by paintPanoramas and paintSagittals.
	 */
	protected boolean m_ShowPanContour = true;
	protected boolean m_ShowPanoramic = true;
	protected boolean m_ShowPanoramicAutofocus = true;
	protected boolean m_ShowPanoramicAutofocusLayers = true;
	protected boolean m_ShowAllPanoramic = true;
	private boolean m_ShowSagittal = true;
	private boolean m_ShowAllSagittal = true;
	/**
	 * Set when a right press or double click ends mode 14 or 15. The matching release handler then
	 * repeats the mode switch-off, clears this flag and sets m_PopUp.
	 */
	protected boolean m_MouseModeChange = false;

	/**
	 * Starts as an empty array, so paintPanoramas skips the outline until a slice model supplies
	 * points.
	 */
	protected Point2d[] m_PanContourPnts = new Point2d[0]; // Outline of the panoramic
	/**
	 * Rebuilt by calcPanIntersections3D from the autofocus-plane points whose z lies near the
	 * current slice; null while autofocus is off.
	 */
	protected Point2d[] m_PanAutofocusPnts; // list of autofocus curve
	/**
	 * One 2D array per autofocus layer, holding the x,y of element [0] of each vector in that
	 * layer; null while autofocus is off.
	 */
	protected Point2d[][] m_PanLayersPnts; // list of autofocus layers

	/**
	 * Panoramic curves other than the focused one; each curve is a list of RxVector3 arrays, and
	 * only element [0] of each array is drawn. paintPanoramas indexes this list from
	 * m_FocusPanoramic.
	 */
	protected ArrayList<ArrayList<RxVector3[]>> m_SecondaryVec3Splines; // panoramic splines
	protected ArrayList<RxVector3[]> m_FocusVec3Spline; // the current panoramic spline
	/**
	 * Both lists are set to null by updatePanoramicAutofocus when the controller reports autofocus
	 * off; otherwise they are filled from the slice model.
	 */
	protected ArrayList<ArrayList<RxVector3[]>> m_PanAutofocusLayers;
	protected ArrayList<ArrayList<RxVector3[]>> m_PanAutofocusPlane;

	protected int m_CurrentPanoramic; // index of the current panoramic line
	protected int m_FocusPanoramic; // index of the current panoramic line
	protected int m_VisiblePanoramicCnt; // the number of visible panoramics
	/**
	 * Distance between panoramic curves in image pixels, from the model's mm value divided by the
	 * pixel size.
	 */
	protected double m_PanoramicDistance;

	/**
	 * Data range from the slice model; calcPanIntersections3D subtracts m_Min from the slice index
	 * to find the autofocus z to match.
	 */
	protected int m_Min = 0; // minimum of the data range
	protected int m_Max = 0; // maximum of the data range
	/**
	 * Set true by the id 18 branch of sliceChangePerformed; until then paintPanel only fills the
	 * panel black.
	 */
	protected boolean m_DataAvailable = false;

	// Points for spline panoramic
	protected LinkedList<Point> m_SplineCtrlPoints;

	/**
	 * Flat x,y,z triples from SplineFactory.createCatmullRom, recomputed on each paint in mode 14
	 * while no projection exists.
	 */
	private double[] splineCatmullPoints;

	/**
	 * Pen cursors share the hotspot (1,30) in the cursor image. penMinusCursor is shown when a
	 * press would delete the point under the mouse.
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor(
			"pencil.png", new Point(1, 30));
	protected static final Cursor penMinusCursor = ResImg3D
			.getCursor("pencil_minus.png", new Point(1, 30));

	/**
	 * Index of the highlighted panorama or sagittal line, painted white; -1 matches no index.
	 * Event id 37 sets these only when more than one panorama or sagittal is visible.
	 */
	protected int m_HighlightedPanorama = -1;
	protected int m_HighlightedSagittal = -1;
	/**
	 * Base hit distance used by getMinDistThreshold, divided there by zoom and by pixel size.
	 */
	protected double m_PanoramaEditpointMinDist = 1;
	/**
	 * True while updateCurrentPanoramicCurve waits for the controller with autofocus on. Press,
	 * drag, release and cursor handlers skip their panorama work, and setCursor shows the wait
	 * cursor instead.
	 */
	private boolean m_UpdateInProgress = false;

	private static final boolean DEBUG = false;

	// cstr //////////////////////////////////////////////////////////

	public AxialSlicePanel(CubeOrientation orient, AbstractUI container,
			ActionController controller, ImageController imageController,
			int position, String moduleKey, Color color) {
		// The base class gets true as its last flag. Generation state starts false, so slice
		// events that arrive before activation only set m_SliceGenerationNeeded.
		super(controller, imageController, moduleKey, container, position,
				orient, true);

		m_ActionController = controller;
		m_Dir = CubeOrientation.DIR_Z;
		m_Color = color;
		BORDER = 1;
		m_GenerationState = false;

		// Init data
		m_PanAutofocusLayers = null;
		m_PanAutofocusPlane = null;

	}

	/**
	 * Takes width and height from the orientation's sizes along the two axes across m_Dir, puts
	 * the slice at half the depth using integer division (depth 101 gives slice 50), resets zoom
	 * and refits the scale.
	 */
	public void setDefaultSize() {

		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		m_Depth = m_Orientation.getSize(m_Dir);
		m_Slice = m_Depth / 2;
		m_ZoomFactor = 1;
		setScale();

	}

	/**
	 * Fits the m_Width x m_Height image into the painter after zoom and a border on each side,
	 * taking the smaller of the two axis scales so the whole image fits. For example, a 600x400
	 * painter, zoom 1, border 1 and a 300x200 image give wscale 598/300 = 1.993 and hscale 398/200
	 * = 1.99, so 1.99 is used. Returns true only when the factor changed.
	 */
	public boolean setScale() {
		boolean scaleChanged = false;
		Dimension size = m_Painter.getSize();
		double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width;
		double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;
		// On a tie the height scale is kept; either branch leaves the factor alone when it is
		// already equal.
		if (wscale >= hscale) {
			if (m_ScaleFactor != hscale) {
				m_ScaleFactor = hscale;
				scaleChanged = true;
			}
		} else if (m_ScaleFactor != wscale) {
			m_ScaleFactor = wscale;
			scaleChanged = true;
		}

		// Centres the image. The int cast applies to the remaining space before the halving, so in
		// the example above (598 - 597) gives 1, 1/2 gives 0, and 0 + BORDER gives an x offset of
		// 1. With zoom above the fit these offsets become negative, which scaleImage and
		// paintScale handle.
		m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor)
				/ 2 + BORDER;
		m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor)
				/ 2 + BORDER;
		return scaleChanged;
	}

	/**
	 * Pulls the full display state from the slice model and optionally regenerates the image. It
	 * does nothing while the painter has no size. The source must be a SliceModelPanoramic, or the
	 * cast throws.
	 */
	protected void generate(Object source, boolean regen) {
		if ((m_Painter.getWidth() <= 0) || (m_Painter.getHeight() <= 0))
			return;

		SliceModelPanoramic sc = null;

		sc = (SliceModelPanoramic) source;

		// get data
		m_PixelSize_mm = sc.getPixelSize();
		m_PanContourPnts = sc.getContourPoints();
		m_FocusVec3Spline = sc.getCurrentVec3Spline();
		// The secondary curves come from the panoramic module that Constant3D maps this module key
		// to.
		m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(Constant3D
				.getPanoramicOfThisModule(m_ModuleKey));

		m_CurrentPanoramic = sc.getCurrentPanoramic();
		m_PanoramicDistance = sc.getPanoramicDistance() / m_PixelSize_mm;

		SliceView g = sc.getSliceView(m_ModuleKey);
		m_Focus = g.getGridFocus();
		m_VisibleCnt = g.getGridPanelCnt();

		m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
		// This panel's slice is the focus slice shifted by m_Position steps, each step being the
		// module distance converted to whole pixels. For example, focus 120, position 2 and
		// distance 1.0 mm at 0.25 mm pixels give a step of 4 and slice 128.
		setSlice(sc.getCurrentSlice(m_ModuleKey)
				+ m_Position
				* (int) (sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
		setScale();

		// Sagittal line position and spacing come from the "PS" module of the same slice model.
		m_SagittalSlice = (int) sc.getCurrentSlice("PS");
		m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
		m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
		m_Min = sc.getDataRangeMin();
		m_Max = sc.getDataRangeMax();
		// Runs after setSlice because calcPanIntersections3D selects autofocus points by the
		// current m_Slice.
		updatePanoramicAutofocus(sc);

		if (regen)
			regenerate(true);

		// Clears the deferred-work flag, so the next id 38 event does not regenerate again.
		m_SliceGenerationNeeded = false;
	}

	/**
	 * In modes 14 and 15 the right button leaves the mode, so the tool popup is suppressed there.
	 * Elsewhere the point is converted to screen coordinates for the container's popup.
	 */
	public void handlePopUp(MouseEvent me) {

		if (m_CurrentActionMode != 15
				&& m_CurrentActionMode != 14) {
			if (m_AllowToolPop) {
				Point p = me.getPoint();
				SwingUtilities.convertPointToScreen(p, m_Painter);
				m_CubeContainer.showPopup(p, this);
			}
		}
	}

	public void handleMouseEntering() {
		m_MouseOn = true;
		// Reports this panel's grid index (m_Position + m_Focus) to the controller as highlighted;
		// the exit handler reports -1.
		m_ActionController.setHighlightedIndex(m_Position + m_Focus, m_ModuleKey);
	}

	public void handleMouseExiting() {
		m_MouseOn = false;
		m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
		m_Painter.repaint();
	}

	// Common mouse handles ========================================
	public void handleMouseMove(UserActionAdapter e) {
		// Maps the mouse from panel pixels to image pixels by subtracting the offset, dividing by
		// the scale and truncating: x 101 with offset 1 and scale 2 gives 50. The point is rotated
		// into volume coordinates at the current slice for the HU reading shown in the corner.
		if (!m_ImageController.imageAvailable())
			return;
		super.handleMouseMove(e);

		Point pnt = e.getPoint();
		int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

		Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(x, y,
				m_Slice));
		m_HU = m_ImageController.getHU3x3(rotatedPnt, m_Dir);
		handleCursorUpdate(e);
		m_Painter.repaint();
	}

	public boolean handleMousePress(UserActionAdapter e) {
		// The base class handles the press first; if it consumed it, no panorama handling runs.
		boolean inGear = super.handleMousePress(e);
		if (inGear)
			return inGear;
		Point pnt = e.getPoint();

		// Converts the press to image pixels before dispatching, because the drawing and editing
		// handlers compare against control points stored in that space.
		pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

		if (m_CurrentActionMode == 14) {
			if (!m_UpdateInProgress)
				inGear = handleMousePressPanoramaDrawing(e, pnt);
		} else if (m_CurrentActionMode == 15) {
			if (!m_UpdateInProgress)
				inGear = handleMousePressPanoramaEditing(e, pnt);
		}

		return inGear;
	}

	/**
	 * A right press records m_LastMousePoint as the reference for the rotation angle in
	 * handleMouseDrag; a left press only changes the cursor. Returns true in every case.
	 */
	public boolean handleMousePressCubeEditing(UserActionAdapter e) {
		if (e.isRightDown()) {
			if (rotateCursor != null)
				setCursor(rotateCursor);
			m_LastMousePoint = e.getPoint();
		} else if (e.isLeftDown()) {
			if (handCursor != null)
				setCursor(handCursor);
		}
		return true;
	}

	/**
	 * Drawing mode press handling. A right press leaves drawing mode. Presses outside the slice
	 * are ignored. A single click without Shift edits the point list and rebuilds the model. A
	 * Shift press on the curve attaches it for dragging. A double click leaves drawing mode.
	 */
	public boolean handleMousePressPanoramaDrawing(UserActionAdapter e,
			Point pnt) {
		boolean inGear = false;

		// Turns drawing off through the controller. m_MouseModeChange lets the release handler
		// finish the switch and re-enable the popup.
		if (e.isRightDown()) {
			m_MouseModeChange = true;
			setCursor(DEFAULT_CURSOR);
			m_ActionController.setPanoramicDrawingMode(
					Constant3D.getUIKey(m_ModuleKey), false);

			inGear = true;

			return true;
		}

		// Presses outside the image area are ignored and return false, so they never become
		// control points.
		boolean bSlice = pnt.x >= 0 && pnt.x < m_Width && pnt.y >= 0
				&& pnt.y < m_Height;
		if (!bSlice)
			return false;

		// Shows a warning dialog once the list holds 50 or more points.
		if (m_SplineCtrlPoints.size() >= 50) {
			String msg = ResImg3D.MSG_TOO_MANY_CTRL_POINTS;
			String title = ResImg3D.L_PANORAMIC_CONTOUR;

			JOptionPane.showMessageDialog(m_Painter, msg, title,
					JOptionPane.WARNING_MESSAGE);
			inGear = true;
		}

		// A plain single click toggles a point and rebuilds the model from the whole list. With
		// exactly two points and a length above the minimum, a new curve is created through the
		// controller; with more points, the current curve is updated. For example, (10,10) and
		// (10,20) have length 10 and create a curve.
		if (e.getClickCount() <= 1 && !e.isShiftDown()) {
			editControlPoint(pnt);

			updateSplineModel(true);

			if (m_SplineCtrlPoints.size() == 2
					&& getCurveLen(m_SplineCtrlPoints) > SPLINE_CONTROL_POINTS_MINDIST) {
				m_ActionController.createNewPanoramicCurve(m_ModuleKey,
						m_SplineCtrlPoints);
			} else if (m_SplineCtrlPoints.size() > 2
					&& getCurveLen(m_SplineCtrlPoints) > SPLINE_CONTROL_POINTS_MINDIST) {
				updateCurrentPanoramicCurve(m_SplineCtrlPoints);
			}

			m_Painter.repaint();

			inGear = true;
		}

		// Moving the spline
		if (e.isShiftDown() && (m_PanCurve2D != null) && m_PanCurve2D.contains(pnt, 1, 0)) {
			m_AttachedObject = m_PanCurve2D;
			m_Attached = true;
			m_Painter.repaint();
			inGear = true;
		}

		// The first press of a double click arrives with click count 1 and has already added a
		// point; the second press only ends drawing.
		if (e.getClickCount() > 1) {
			m_MouseModeChange = true;
			setCursor(DEFAULT_CURSOR);
			m_ActionController.setPanoramicDrawingMode(
					Constant3D.getUIKey(m_ModuleKey), false);
			inGear = true;
		}

		return inGear;
	}

	/**
	 * Edit-mode press handling. A right press ends the mode and returns false. A Control press
	 * toggles the nearest control point and pushes the list to the controller. A press on the
	 * projected curve attaches it for dragging. Otherwise the press returns true.
	 */
	public boolean handleMousePressPanoramaEditing(UserActionAdapter e,
			Point pnt) {
		boolean inGear = false;

		if (e.isRightDown()) {

			m_ActionController.setPanoramicEditMode(
					Constant3D.getUIKey(m_ModuleKey), false);
			m_MouseModeChange = true;
			setCursor(DEFAULT_CURSOR);
			RxLogWriter.LOG.debug("handleMousePressPanoramaEditing - ended, set m_MouseModeChange = true");
			return false;
		}

		if (e.isControlDown()) {
			// Toggles a point at the press, sends the changed list to the controller, then
			// rebuilds the model and projection from that list.
			editControlPoint(pnt);

			updateCurrentPanoramicCurve(m_SplineCtrlPoints);
			updateSplineModel(true);
		}

		// attach the panoramic curve for moving a point
		if (m_PanCurve2D.contains(pnt, 1, 0)) {
			m_AttachedObject = m_PanCurve2D;
			m_Attached = true;
		}

		m_Painter.repaint();

		return true;
	}

	/**
	 * While attached, each drag moves the grabbed curve point on the projection and marks m_Drag,
	 * which the release handler checks before committing.
	 */
	public void handleMouseDragPanoramaEditing(UserActionAdapter e, Point pnt) {
		if (m_Attached) {
			m_Drag = true;
			m_PanCurve2D.move(pnt, true);
		}

		m_Painter.repaint();
	}

	public void handleMouseDragPanoramaDrawing(UserActionAdapter e, Point pnt) {
		if (m_Attached) {
			m_Drag = true;
			m_PanCurve2D.move(pnt, true);
		}
		m_Painter.repaint();
	}

	/**
	 * Dispatches a drag by action mode using image-pixel coordinates, except that rotation and
	 * translation in mode 1 use raw panel points. Returns true when a branch consumed the drag.
	 */
	public boolean handleMouseDrag(UserActionAdapter e) {
		boolean inGear = false;
		Point pnt = e.getPoint();
		pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

		if (m_CurrentActionMode == 1) {
			if (e.isRightDown()) {
				double da;
				// Rotation follows the change in angle of the mouse between this drag event and
				// the previous one.
				double a0 = getAngle(m_LastMousePoint);
				double a1 = getAngle(e.getPoint());
				da = a1 - a0;
				// Wraps the difference into the range -pi to pi so a crossing of the angle seam
				// rotates the short way. For example, a0 = 3.0 and a1 = -3.0 give -6.0, which
				// becomes -6.0 + 2pi = 0.283.
				while (da > (2 * Math.PI))
					da = da - 2 * Math.PI;
				while (da < (-2 * Math.PI))
					da = da + 2 * Math.PI;
				if (da > Math.PI) {
					da = -2 * Math.PI + da;
				}
				if (da < -Math.PI) {
					da = 2 * Math.PI + da;
				}

				// The rotation sign is reversed for every direction except DIR_Y.
				if (m_Dir != CubeOrientation.DIR_Y) {
					m_Orientation.rotate(m_Dir, -da, (!m_ImplantCentricMode));
					m_Orientation.cubeExplored(true);
				} else {
					m_Orientation.rotate(m_Dir, da, (!m_ImplantCentricMode));
					m_Orientation.cubeExplored(true);
				}
				m_LastMousePoint = e.getPoint();
				inGear = true;

			} else if (e.isLeftDown()) {
				// Panel-pixel deltas are multiplied by the direction signs m_WDir and m_HDir
				// before translating the cube.
				int dx = (e.getPoint().x - m_LastMousePoint.x) * m_WDir;
				int dy = (e.getPoint().y - m_LastMousePoint.y) * m_HDir;
				if ((dx != 0) || (dy != 0)) {
					m_Orientation.translate(m_Dir, dx, dy,
							(!m_ImplantCentricMode));
					m_Orientation.cubeExplored(true);
				}
				m_LastMousePoint = e.getPoint();
				inGear = true;
			}
		} else if (m_CurrentActionMode == 15) {
			if (!m_UpdateInProgress) {
				handleMouseDragPanoramaEditing(e, pnt);
				inGear = true;
			}
		} else if (m_CurrentActionMode == 14) {
			if (!m_UpdateInProgress) {
				handleMouseDragPanoramaDrawing(e, pnt);
				inGear = true;
			}
		} else if (m_CurrentActionMode == 4) {
			if (m_CurrentLength != null) {
				m_CurrentLength.replaceLastPnt(pnt);
				m_Painter.repaint();
				inGear = true;
			}
		} else if (m_CurrentActionMode == 3) {
			if (m_CurrentAngle != null) {
				m_CurrentAngle.replaceLastPnt(pnt);
				m_Painter.repaint();
				inGear = true;
			}
		} else if ((m_CurrentActionMode == 7)
				|| (m_CurrentActionMode == 8)) {
			if ((m_Current2DROI != null) && pointInsideImage(pnt)) {
				m_Current2DROI.replaceLastPnt(pnt);
				m_Painter.repaint();
				inGear = true;
			}
		} else if ((!m_Attached) || e.isShiftDown()) {
			// no object is moved
		} else {
			// object selected
			boolean okToMove = true;

			// only lock implant when mouse is dragged
			if ((m_AttachedObject != null)
					&& (m_AttachedObject instanceof Implant2D)) {
				okToMove = ((!((Implant2D) m_AttachedObject).isLocked()) && ((Implant2D) m_AttachedObject)
						.isVisible());
			}
			if (okToMove) {
				m_Drag = true;
				m_AttachedObject.move(pnt);
				m_Painter.repaint();
				inGear = true;
			}

		}

		return inGear;
	}

	/**
	 * Finishes the gesture for the current mode, then clears m_Attached and m_Drag for all modes.
	 */
	public void handleMouseRelease(UserActionAdapter e) {
		Point pnt = e.getPoint();

		pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

		if (m_CurrentActionMode == 1) {
			// A drag in mode 1 that explored the cube is committed as a turn on release.
			if (m_Orientation.inExploredState()) {
				m_Orientation.cubeTurned(true);
			}
			setCursor(DEFAULT_CURSOR);

		} else if (m_CurrentActionMode == 15) {
			if (!m_UpdateInProgress)
				handleMouseReleasePanoramaEditing(e, pnt);
		} else if (m_CurrentActionMode == 14) {
			if (!m_UpdateInProgress)
				handleMouseReleasePanoramaDrawing(e, pnt);
		} else if (m_CurrentActionMode == 3) {
			if ((m_CurrentAngle != null) && (m_CurrentAngle.done())) {
				m_ActionController
						.storeAngle(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;
			}
		} else if (m_CurrentActionMode == 4 && !m_PolyLength) {
			if ((m_CurrentLength != null)
					&& (m_CurrentLength.getCtrlCnt() == 2)) {
				// select label placement
				if ((m_CurrentLength.labelIsSetManually())
						&& (!m_CurrentLength.isLabelPlacementMode()))
					m_CurrentLength.setLabelPlacementMode(true);
				else {
					m_ActionController.storeLength(Constant3D
							.getUIKey(m_ModuleKey));
					m_MeasuringOn = false;

				}
			}
		} else if ((m_CurrentActionMode == 7)
				|| (m_CurrentActionMode == 8)) {
			// Once the ROI is complete, its HU statistics are computed before it is stored; mode 7
			// passes true to storeROI.
			if ((m_Current2DROI != null) && (m_Current2DROI.done())) {
				calculate2DHUStatistics(m_Current2DROI);
				m_ActionController.storeROI(m_ModuleKey,
						(m_CurrentActionMode == 7));
				m_MeasuringOn = false;
			}
		} else if (m_CurrentActionMode != 1) {
			if (m_Attached) {
				// An object that was moved gets the movement release handling before it is
				// detached.
				if ((m_AttachedObject != null) && (m_AttachedObject.moved())) {
					handleMouseReleaseAttachedMovement();
				}
				m_AttachedObject.setAttached(false);
				setCursor(DEFAULT_CURSOR);
				m_Painter.repaint();
			}
		}
		m_Attached = false;
		m_Drag = false;
	}

	/**
	 * Commits a drag of the projected curve to the spline model: Shift uses moveFlexy, otherwise a
	 * single point moves. The control list is then rebuilt from the model, the projection is
	 * refreshed from the existing model, and the list is sent to the controller.
	 */
	public void handleMouseReleasePanoramaEditing(UserActionAdapter e,
			Point pnt) {
		if (m_Attached) {
			m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
			Point3d ctrlPnt = new Point3d(m_AttachedPoint.m_X,
					m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);

			if (m_Drag) {

				if (e.isShiftDown()) {
					RxLogWriter.LOG.debug("Shift Down - moveFlexy");
					m_PanCurveModel.moveFlexy(ctrlPnt,
							m_AttachedPoint.getIndex(),
							m_PanCurve2D.getMovement());
				} else {
					RxLogWriter.LOG.debug("Shift not Down - one point move");
					m_PanCurveModel.move(ctrlPnt, m_AttachedPoint.getIndex(),
							m_PanCurve2D.getMovement());
				}
			}

			// Reads the points back from the model so the list matches any points that moveFlexy
			// shifted.
			m_SplineCtrlPoints = getPanCurveModelControlPoints();

			updateSplineModel(false);
			updateCurrentPanoramicCurve(m_SplineCtrlPoints);

			m_PanCurve2D.setAttached(false);
			m_Attached = false;
			m_Drag = false;

			handleCursorUpdatePanoramaEditing(e, true);
			m_Painter.repaint();
		} else {
			handleCursorUpdatePanoramaEditing(e, false);
		}

		// Completes a mode exit started by a right press in handleMousePressPanoramaEditing and
		// re-enables the popup.
		if (m_MouseModeChange) {
			m_ActionController.setPanoramicEditMode(
					Constant3D.getUIKey(m_ModuleKey), false);
			m_MouseModeChange = false;
			m_PopUp = true;
		}
	}

	/**
	 * Same commit as the edit-mode release, except the move runs whenever the curve was attached,
	 * without checking m_Drag or Shift.
	 */
	public void handleMouseReleasePanoramaDrawing(UserActionAdapter e, Point pnt) {
		if (m_Attached) {
			m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
			Point3d ctrlPnt = new Point3d(m_AttachedPoint.m_X,
					m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);

			m_PanCurveModel.move(ctrlPnt, m_AttachedPoint.getIndex(),
					m_PanCurve2D.getMovement());
			m_SplineCtrlPoints = getPanCurveModelControlPoints();

			updateSplineModel(false);
			updateCurrentPanoramicCurve(m_SplineCtrlPoints);
			handleCursorUpdatePanoramaDrawing(e, true);
		} else
			handleCursorUpdatePanoramaDrawing(e, false);

		if (m_MouseModeChange) {
			m_ActionController.setPanoramicDrawingMode(
					Constant3D.getUIKey(m_ModuleKey), false);
			m_MouseModeChange = false;
			m_PopUp = true;
		}
	}

	/**
	 * Hit-tests with offset-only coordinates and passes m_ScaleFactor to contains. A double click
	 * on the attached object detaches it and opens its dialog; otherwise the object under the
	 * press is activated, with the crosshair shown if one was attached.
	 */
	public boolean handleModelessPress(UserActionAdapter e) {
		boolean inGear = false;
		if (m_CurrentActionMode != 1) {
			Point pnt = e.getPoint();
			pnt.x -= m_Xoffset;
			pnt.y -= m_Yoffset;

			if ((m_AttachedObject != null)
					&& m_AttachedObject.contains(pnt, m_ScaleFactor, 0)
					&& (e.getClickCount() > 1)) {
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
				openDialog();
				inGear = true;
			} else {
				activateObject(pnt, e.isShiftDown(), false);
				if (m_Attached) {
					setCursor(crossHairCursor);
					inGear = true;
				}
			}
		}
		return inGear;
	}

	/**
	 * In mode 14 or 15, checks whether the mouse is over a control point and lets the
	 * mode-specific method choose the cursor.
	 */
	public void handleCursorUpdate(UserActionAdapter e) {
		if (m_UpdateInProgress)
			return;

		if (m_CurrentActionMode == 15
				|| m_CurrentActionMode == 14) {

			Point pnt = e.getPoint();
			pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
			pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

			boolean bExistingPoint = containsControlPoint(pnt);

			switch (m_CurrentActionMode) {
			case 14:
				handleCursorUpdatePanoramaDrawing(e, bExistingPoint);
				break;
			case 15:
				handleCursorUpdatePanoramaEditing(e, bExistingPoint);
				break;
			default:
				break;
			}
		}

	}

	// updates the cursor for the current mouse position
	public void handleCursorUpdate() {
		if (m_UpdateInProgress)
			return;

		if (m_CurrentActionMode == 15
				|| m_CurrentActionMode == 14) {
			Point pnt = m_Painter.getMousePosition();
			if (pnt != null) {

				MouseEvent event = new MouseEvent(m_Painter,
						MouseEvent.MOUSE_MOVED,
						System.currentTimeMillis() + 10, 0, pnt.x, pnt.y, 0,
						false);
				UserActionAdapter userAct = new UserActionAdapter(event);
				handleCursorUpdate(userAct);
			}
		}

	}

	/**
	 * With Shift, hovering over the projected curve attaches it, and the crosshair is shown.
	 * Otherwise the pen-minus cursor marks a point that a click would delete, and the plain pen
	 * marks where a click would add one.
	 */
	public void handleCursorUpdatePanoramaDrawing(UserActionAdapter e,
			boolean bExistingPoint) {
		boolean bIsMovement = e.isShiftDown();
		boolean bIsEdit = bIsMovement ? false : e.isControlDown();

		Point pnt = e.getPoint();
		pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

		if (bIsMovement) {
			// Moving the spline
			if (m_PanCurve2D != null && m_PanCurve2D.contains(pnt, 1, 0)) {
				m_AttachedObject = m_PanCurve2D;
				m_Attached = true;
				bExistingPoint = true;
			}
			setCursor(crossHairCursor);

		} else {
			if (bExistingPoint && canDeletePoint())
				setCursor(penMinusCursor);
			else
				setCursor(penCursor);
		}
	}

	/**
	 * Deletion is allowed only while more than two points remain, so a curve keeps at least two
	 * control points.
	 */
	public boolean canDeletePoint() {
		return m_SplineCtrlPoints.size() > 2;
	}

	/**
	 * Control without Shift shows the pen cursors the same way the drawing mode does; every other
	 * state shows the crosshair.
	 */
	public void handleCursorUpdatePanoramaEditing(UserActionAdapter e,
			boolean bExistingPoint) {
		boolean bIsMovement = e.isShiftDown();
		boolean bIsEdit = bIsMovement ? false : e.isControlDown();

		if (bIsEdit) {
			if (bExistingPoint && canDeletePoint())
				setCursor(penMinusCursor);
			else
				setCursor(penCursor);
		} else {
			setCursor(crossHairCursor);
		}
	}

	/*
	 * Minimal distance, which should be maintained between the new point and an
	 * existing one.
	 */
	double getMinDistThreshold() {
		double dist = m_PanoramaEditpointMinDist / m_ZoomFactor
				/ m_PixelSize_mm;
		return dist;
	}

	/**
	 * 
	 * @param pnt
	 * @return true if the pnt is sufficiently close to any existing control
	 *         point
	 */
	public boolean containsControlPoint(final Point pnt) {
		if (m_SplineCtrlPoints != null && pnt != null && pnt.x > 1
				&& pnt.y > 1) {
			double minDist = getMinDistThreshold();
			for (Point p : m_SplineCtrlPoints) {
				if (pnt.distance(p) < minDist)
					return true;
			}
		}
		return false;
	}

	/**
	 * While an update is running the wait cursor replaces any requested cursor. Otherwise null, or
	 * the cursor already set, leaves the painter unchanged.
	 */
	public void setCursor(Cursor newCursor) {
		if (m_UpdateInProgress) {
			m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else if (newCursor != null && m_Painter.getCursor() != newCursor) {
			m_Painter.setCursor(newCursor);
		}
	}

	/**
	 * Finds the stored point nearest the press by sorting a copy of the list. If it is within 10
	 * px, it is removed unless only two remain. Otherwise the press is appended and the list is
	 * sorted by x. Returns true in each case.
	 */
	public boolean editControlPointOld(Point pnt) {
		/*
		 * If v_point is not in the list, add it, otherwise remove it
		 */
		int MIN_DIST = 10;
		int minDistIndex = -1;

		LinkedList<Point> sortedByDistancePoints = new LinkedList<Point>();
		sortedByDistancePoints.addAll(m_SplineCtrlPoints);
		PanoramicFit.sortByDistance(sortedByDistancePoints, pnt);
		if (!sortedByDistancePoints.isEmpty()) {
			Point p = sortedByDistancePoints.getFirst();
			if (p.distance(pnt) < MIN_DIST) {
				if ((m_SplineCtrlPoints.size()) > 2) {
					m_SplineCtrlPoints.remove(p);
				} else {
					RxLogWriter.LOG
							.debug("Can't remove point, only 2 points in the curve");
				}
				return true;
			}
		}

		m_SplineCtrlPoints.add(pnt);
		PanoramicFit.sortByX(m_SplineCtrlPoints);
		return true;
	}

	/**
	 * Toggles a control point at pnt. The first point closer than getMinDistThreshold is deleted
	 * and true is returned, provided more than two points exist. Otherwise pnt is inserted next to
	 * the nearest segment, or appended, and the method returns false.
	 */
	public boolean editControlPoint(Point pnt) {
		/*
		 * If v_point is not in the list, add it, otherwise remove it
		 */

		int minDistIndex = -1;
		double dist = Double.MAX_VALUE;
		double d2l = 0;
		double minDist = getMinDistThreshold();
		// Each point is paired with its successor; the last point is paired with itself. The <=
		// comparison lets later pairs win ties.
		for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
			Point p1 = m_SplineCtrlPoints.get(i);
			Point p2 = (i + 1) < m_SplineCtrlPoints.size() ? m_SplineCtrlPoints
					.get(i + 1) : p1;
			d2l = PanoramicFit.Point2LineDist(p1, p2, pnt);

			// remove the existing point
			if (pnt.distance(p1) < minDist && canDeletePoint()) {
				m_SplineCtrlPoints.remove(p1);
				return true;
			}

			if (d2l <= dist) {
				dist = d2l;
				minDistIndex = i;
			}
		}

		// adjust minDistIndex
		if (minDistIndex > -1 && minDistIndex < m_SplineCtrlPoints.size()) {
			Point p2 = m_SplineCtrlPoints.get(minDistIndex);
			Point p1 = minDistIndex > 0 ? m_SplineCtrlPoints
					.get(minDistIndex - 1) : p2;
			Point p3 = (minDistIndex + 1) < m_SplineCtrlPoints.size() ? m_SplineCtrlPoints
					.get(minDistIndex + 1) : p2;

			double d1 = PanoramicFit.Point2LineDist(p1, p2, pnt);
			double d2 = PanoramicFit.Point2LineDist(p2, p3, pnt);
			if (((d2 == d1) && minDistIndex <= 0) || !(d2 <= d1)) {
				if (minDistIndex > 0)
					minDistIndex--;
			} else {
				minDistIndex++;
			}
		}

		// add the point before the found nearest point
		if (minDistIndex > -1 && minDistIndex < m_SplineCtrlPoints.size()) {
			if (m_SplineCtrlPoints.get(minDistIndex).distance(pnt) > 5) {
				LinkedList<Point> points = new LinkedList<Point>();
				if (minDistIndex == 0) {
					points.add(pnt);
				} else {
					points.addAll(m_SplineCtrlPoints.subList(0, minDistIndex));
					points.add(pnt);
				}
				points.addAll(m_SplineCtrlPoints.subList(minDistIndex,
						m_SplineCtrlPoints.size()));
				m_SplineCtrlPoints = (LinkedList<Point>) points.clone();
			} else {
				RxLogWriter.LOG
						.debug("Too close to existing point dist:"
								+ m_SplineCtrlPoints.get(minDistIndex).distance(
										pnt));
			}
		} else if (!m_SplineCtrlPoints.isEmpty()
				&& !(m_SplineCtrlPoints.getLast().distance(pnt) > 5)) {
			RxLogWriter.LOG
					.debug("Too close to existing last point dist:"
							+ m_SplineCtrlPoints.getLast().distance(pnt));
		} else {
			m_SplineCtrlPoints.add(pnt);
		}

		return false;
	}

	/**
	 * Builds a new SplineModel from the control points at z = 0 when asked or when none exists,
	 * and recalculates its coordinates. The axial 2D projection is refreshed on every call, with
	 * the thickness converted to whole pixels: 1.0 mm at 0.25 mm pixels gives 4.
	 */
	public void updateSplineModel(boolean bCreateNewModel) {
		if (bCreateNewModel || m_PanCurveModel == null) {
			m_PanCurveModel = new SplineModel(
					0,
					0.5F, // curvature
					Color.GREEN, m_PixelSize_mm, false,
					3.0F);
			m_PanCurveModel.setDataDimensions(m_ImageController.getSizeX(),
					m_ImageController.getSizeY(), m_ImageController.getSizeZ());

			for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
				Point ctrlPnt = m_SplineCtrlPoints.get(i);
				m_PanCurveModel.add(new Point3d(ctrlPnt.x, ctrlPnt.y, 0));
			}
			m_PanCurveModel.calculateCoordinates();
		}
		m_PanCurve2D = m_PanCurveModel.getAxial2DProjection(null, m_ModuleKey,
				0, (int) (m_Thickness / m_PixelSize_mm + 0.5));
		m_PanCurve2D.setActivated(true);
	}

	/**
	 * Copies the model's control points into int points by truncation, so (12.7, 3.2) becomes (12,
	 * 3).
	 */
	public LinkedList<Point> getPanCurveModelControlPoints() {
		LinkedList<Point3d> points3d = m_PanCurveModel.getCtrlPoints();
		LinkedList<Point> points = new LinkedList<Point>();

		for (int i = 0; i < points3d.size(); i++) {
			Point3d ctrlPnt = points3d.get(i);
			points.add(new Point((int) ctrlPnt.x, (int) ctrlPnt.y));
		}
		return points;
	}

	// listener implementations ==========================
	// action mode change ========================================
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);

		int id = event.getID();
		boolean on = event.on();

		m_ResetScaleCopy = true;

		if (id == 8) {
			m_ShowPanContour = on;
		} else if (id == 11) {
			m_ShowSagittal = on;
		} else if (id == 34) {
			m_ShowAllSagittal = on;

		} else if (id == 12) {
			m_ShowPanoramic = on;
		} else if (id == 36) {
			m_ShowAllPanoramic = on;
		} else if (id == 72) {
			m_ShowPanoramicAutofocus = on;
		} else if (id == 73) {
			m_ShowPanoramicAutofocusLayers = on;
		} else if (id == 6) {

			// Entering mode 14 starts from an empty list and a fresh model.
			if (m_Position == 0) {
				if (on) {

					m_CurrentActionMode = 14;

					m_MouseModeChange = false;
					m_SplineCtrlPoints = new LinkedList<Point>();

					updateSplineModel(true);
					setCursor(penCursor);

				} else {

					m_CurrentActionMode = m_PreviousActionMode;
					m_MouseModeChange = false;
					setCursor(DEFAULT_CURSOR);

				}
			} else {
				if (on) {
					m_CurrentActionMode = 0;
				} else {
					m_CurrentActionMode = m_PreviousActionMode;
				}
			}
		} else if (id == 7) {

			// Entering mode 15 loads the current curve's points from the controller and builds a
			// model from them.
			if (m_Position == 0) {
				if (on) {

					m_CurrentActionMode = 15;

					m_MouseModeChange = false;
					m_SplineCtrlPoints = m_ActionController
							.getPanoramicCtrlPoints(m_ModuleKey);

					updateSplineModel(true);
					setCursor(crossHairCursor);

				} else {

					m_CurrentActionMode = m_PreviousActionMode;
					m_MouseModeChange = false;

					// On leaving mode 15, the model's points are compared with the list loaded on
					// entry. The curve is sent to the controller when any point differs or the
					// counts differ.
					LinkedList<Point> newPnts = new LinkedList<Point>();
					boolean different = false;

					LinkedList<Point3d> ctrlPnts = m_PanCurveModel
							.getCtrlPoints();
					for (int i = 0; i < ctrlPnts.size(); i++) {
						Point3d ctrlPnt = ctrlPnts.get(i);
						Point pnt = new Point((int) ctrlPnt.x, (int) ctrlPnt.y);
						newPnts.add(pnt);
						if (!pnt.equals(m_SplineCtrlPoints.get(i)))
							different = true;
					}

					if (different || ctrlPnts.size() != m_SplineCtrlPoints.size()) {
						updateCurrentPanoramicCurve(newPnts);
					}

				}
			} else {
				if (on) {
					m_CurrentActionMode = 0;
				} else {
					m_CurrentActionMode = m_PreviousActionMode;
				}
			}
		} else if (id == 27 || id == 32)
		{
			if (m_Position == 0) {
				if (m_CurrentActionMode == 14) {
					m_MouseModeChange = false;
					m_ActionController.createNewPanoramicCurve(m_CubeContainer.getUIKey(), m_SplineCtrlPoints);

				} else if (m_CurrentActionMode == 15) {
					m_MouseModeChange = false;
					LinkedList<Point> newPnts = new LinkedList<Point>();
					boolean different = false;

					LinkedList<Point3d> ctrlPnts = m_PanCurveModel
							.getCtrlPoints();
					for (int i = 0; i < ctrlPnts.size(); i++) {
						Point3d ctrlPnt = ctrlPnts.get(i);
						Point pnt = new Point((int) ctrlPnt.x, (int) ctrlPnt.y);
						newPnts.add(pnt);
						if (!pnt.equals(m_SplineCtrlPoints.get(i))) {
							different = true;
						}

					}

					if (different || ctrlPnts.size() != m_SplineCtrlPoints.size()) {
						updateCurrentPanoramicCurve(newPnts);
					}
				}
			}
		}

		handlePanoramicKeyEvent(event);

		if (isGenerationState()) {
			m_Painter.repaint();
		}
	}

	/**
	 * For ids 74 and 75, sets the cursor from the key code in the event value (Control or Shift)
	 * and from whether the mouse is over a control point. Nothing happens outside generation
	 * state. A pointer outside the panel gives a null point, which containsControlPoint treats as
	 * not over a point.
	 */
	public void handlePanoramicKeyEvent(ActionModeChangeEvent event) {
		// Check keyboard event and set the cursor manually
		int id = event.getID();

		if ((!isGenerationState())
				|| !(id == 74 || id == 75))
			return;

		int key = event.getValue();

		Point pnt = m_Painter.getMousePosition();
		if (pnt != null) {
			pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
			pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
		}
		boolean bOnControlPoint = containsControlPoint(pnt);

		if (id == 74) {
			if (m_CurrentActionMode == 15) {
				if (key == KeyEvent.VK_CONTROL) {
					if (bOnControlPoint)
						setCursor(penMinusCursor);
					else
						setCursor(penCursor);
				} else
					setCursor(crossHairCursor);
			} else if (m_CurrentActionMode == 14) {
				if (key == KeyEvent.VK_SHIFT) {
					setCursor(crossHairCursor);
				} else {
					setCursor(penCursor);
				}
			}
		} else if (id == 75) {
			if (m_CurrentActionMode == 15) {
				setCursor(crossHairCursor);
			} else if (m_CurrentActionMode == 14) {
				if (bOnControlPoint)
					setCursor(penMinusCursor);
				else
					setCursor(penCursor);
			}
		}

	}

	/**
	 * Sums the straight distances between consecutive points; fewer than two points give 0. For
	 * example, (0,0), (3,4), (3,10) gives 5 + 6 = 11.
	 */
	public double getCurveLen(LinkedList<Point> ctrlPnts) {

		if (ctrlPnts.size() < 2)
			return 0;

		double len = 0;

		Point pp = ctrlPnts.get(0);
		for (int i = 1; i < ctrlPnts.size(); i++) {
			Point p = ctrlPnts.get(i);
			len += pp.distance(p);
			pp = p;
		}

		RxLogWriter.LOG.debug("getCurveLen ret :" + len);

		return len;

	}

	/**
	 * Sends the points to the controller when the polyline is longer than the minimum. With
	 * autofocus on, m_UpdateInProgress and the wait cursor are held for the duration of the call,
	 * and the saved cursor is restored afterwards.
	 */
	public void updateCurrentPanoramicCurve(LinkedList<Point> ctrlPnts) {

		if (getCurveLen(ctrlPnts) <= SPLINE_CONTROL_POINTS_MINDIST)
			return;

		Cursor cursor = m_Painter.getCursor();
		boolean setInProgress = m_ActionController.getPanoramicAutofocus(m_ModuleKey);

		if (setInProgress) {
			m_UpdateInProgress = true;
			m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		m_ActionController.editCurrentPanoramicCurve(m_ModuleKey, ctrlPnts);

		if (setInProgress) {
			m_UpdateInProgress = false;
			m_Painter.setCursor(cursor);
		}
	}

	/**
	 * Takes the autofocus layers and plane from the slice model, or nulls them when the controller
	 * reports autofocus off, then recomputes the intersections and repaints.
	 */
	public void updatePanoramicAutofocus(SliceModelPanoramic sc) {

		if (m_ActionController.getPanoramicAutofocus(m_ModuleKey) == false) {
			m_PanAutofocusLayers = null;
			m_PanAutofocusPlane = null;
		} else {
			m_PanAutofocusLayers = sc.getPanoramicAutofocusSlices();
			m_PanAutofocusPlane = sc.getPanoramicAutofocusCurve();
		}

		calcPanIntersections3D();
		m_Painter.repaint();
	}

	/**
	 * Dispatches slice-model events by id. Most branches apply the new state only in generation
	 * state; otherwise they set m_SliceGenerationNeeded, and a later id 38 event runs generate.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		super.sliceChangePerformed(event);
		int id = event.getID();

		boolean changeOn = event.getChangeState();

		if (id == 38)
		{
			// Runs the deferred generate only when earlier events flagged it.
			if (isGenerationState() && m_SliceGenerationNeeded)
			{
				generate(event.getSource(), true);
			}
		} else if (id == 40 || id == 41) {
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();

				// Layers are read from the spline of the model's panoramic index, then
				// updatePanoramicAutofocus sets the autofocus data and intersections from the
				// controller's setting.
				m_PanAutofocusLayers = sc.getVec3Spline3D(sc.getPanoramicIndex());
				updatePanoramicAutofocus(sc);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 5
				|| id == 0
				|| id == 16
				|| id == 6) {
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();

				m_PanContourPnts = sc.getContourPoints();
				m_FocusVec3Spline = sc.getCurrentVec3Spline();
				// The secondary-curve key is this module key with every "A" replaced by "P".
				m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(m_ModuleKey
						.replace("A", "P"));
				m_CurrentPanoramic = sc.getCurrentPanoramic();
				m_PanoramicDistance = sc.getPanoramicDistance()
						/ m_PixelSize_mm;

				setSlice(sc.getCurrentSlice(m_ModuleKey)
						+ m_Position
						* (int) (sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));

				// With the autofocus layers shown and enabled in the model, an event with changeOn
				// recomputes the intersections from the panoramic index's spline. Otherwise it
				// runs the full autofocus update.
				if (m_ShowPanoramicAutofocusLayers
						&& sc.getPanoramicAutofocus()) {

					if (changeOn) {
						m_PanAutofocusLayers = sc.getVec3Spline3D(sc.getPanoramicIndex());
						calcPanIntersections3D();
					} else {
						updatePanoramicAutofocus(sc);
					}
				}

				m_Painter.repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 2) {
			String moduleKey = event.getKey();

			// For this panel's own key, position 0 always reacts, while other positions react only
			// when changeOn is false. regenerate gets !changeOn.
			if (moduleKey.equals(m_ModuleKey)) {
				m_LastView = null;
				if (m_Position == 0 || !changeOn) {
					SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
					if (isGenerationState()) {
						m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
						m_Thickness = sc.getThickness(m_ModuleKey);
						m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
						setSlice(sc.getCurrentSlice(m_ModuleKey)
								+ m_Position
								* (int) (sc.getDistance(m_ModuleKey)
										/ m_PixelSize_mm + 0.5));
						updatePanoramicAutofocus(sc);
						regenerate(!changeOn);
					} else {
						m_SliceGenerationNeeded = true;
					}
				}
			} else if (Constant3D.sagittalOfThisModule(moduleKey, m_ModuleKey)) {
				if (isGenerationState()) {
					SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
					m_SagittalSlice = (int) sc.getCurrentSlice("PS");
					m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 17) {
			SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
			if (isGenerationState()) {
				m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
				m_Min = sc.getDataRangeMin();
				m_Max = sc.getDataRangeMax();
				m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
				setSlice(sc.getCurrentSlice(m_ModuleKey)
						+ m_Position
						* (int) (sc.getDistance(m_ModuleKey)
								/ m_PixelSize_mm + 0.5));
				regenerate(!changeOn);
				updatePanoramicAutofocus(sc);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 18) {
			// Full initialisation when data arrives: size, pixel size, curves, slice, sagittal
			// state, thickness and autofocus are all loaded before the first regeneration.
			m_DataAvailable = true;
			setDefaultSize();
			SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
			m_PixelSize_mm = sc.getPixelSize();
			m_PanContourPnts = sc.getContourPoints();
			m_CurrentPanoramic = sc.getCurrentPanoramic();
			m_PanoramicDistance = sc.getPanoramicDistance() / m_PixelSize_mm;
			m_FocusVec3Spline = sc.getCurrentVec3Spline();
			m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(m_ModuleKey
					.replace("A", "P"));
			m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
			m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
			setSlice(sc.getCurrentSlice(m_ModuleKey)
					+ m_Position
					* (int) (sc.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
			// If reading the "PS" slice throws, the sagittal slice keeps its previous value.
			try {
				m_SagittalSlice = (int) sc.getCurrentSlice("PS");
			} catch (Exception e) {
				// keep the previous sagittal slice
			}
			m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
			m_Thickness = sc.getThickness(m_ModuleKey);
			updatePanoramicAutofocus(sc);
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 12) {
			SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
			String moduleKey = event.getKey();
			// Thickness changes for other modules are ignored.
			if (!moduleKey.equals(m_ModuleKey)) {
				return;
			}
			m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 21)
		{
			if (isGenerationState())
			{
				regenerate(true);
			} else
			{
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 19) {
			if (isGenerationState())
			{
				regenerate(true);
			} else
			{
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 22)
		{
			// Annotations are cleared on the panel under the mouse and on the panel at position 0.
			if (m_MouseOn || (m_Position == 0)) {
				clearAnnotations();
				if (isGenerationState()) {
					regenerate(false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 20) {
			// For cube id 0, the image is reset, generation stops and the curve references are
			// dropped, so paintPanoramas draws no curves.
			if (event.getCubeId() == 0) {
				resetImage();
				m_GenerationState = false;

				m_SecondaryVec3Splines = null;
				m_FocusVec3Spline = null;

			}
		} else if (id == 27) {
			// Direction signs are reset to 1 and the default size is restored before generate
			// reloads everything.
			m_WDir = 1;
			m_HDir = 1;

			setDefaultSize();
			if (isGenerationState()) {
				generate(event.getSource(), true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 28) {
			m_ResetScaleCopy = true;
			if (isGenerationState()) {
				setScale();
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 29) {
			m_ResetScaleCopy = true;
			m_GrayScaleCopy = null;
			SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
			String moduleKey = event.getKey();

			// Grid changes: this module's key reloads the focus, count and slice and rescales. The
			// panoramic key updates the visible panorama count and focus. "PS" updates the
			// sagittal count and focus.
			if (m_ModuleKey.equals(moduleKey)) {
				if (isGenerationState()) {
					SliceView g = sc.getSliceView(moduleKey);
					m_Focus = g.getGridFocus();
					m_VisibleCnt = g.getGridPanelCnt();

					m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
					setSlice(sc.getCurrentSlice(m_ModuleKey)
							+ m_Position
							* (int) (sc.getDistance(m_ModuleKey)
									/ m_PixelSize_mm + 0.5));
					setScale();
					regenerate(true);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (moduleKey.equals(m_ModuleKey.replace("A", "P"))) {
				SliceView g = sc.getSliceView(moduleKey);
				m_VisiblePanoramicCnt = g.getGridPanelCnt();
				m_FocusPanoramic = g.getGridFocus();
				m_SecondaryVec3Splines = sc
						.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P"));

				if (isGenerationState()) {
					m_Painter.repaint();
				}
			} else if (moduleKey.equals("PS")) {
				SliceView g = sc.getSliceView(moduleKey);
				m_VisibleSagittalCnt = g.getGridPanelCnt();
				m_FocusSagittal = g.getGridFocus();

				if (isGenerationState()) {
					m_Painter.repaint();
				}
			}
		} else if (id == 11) {
			String moduleKey = event.getKey();

			if (moduleKey.equals(m_ModuleKey)) {
				SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
				boolean onState = event.getChangeState();

				m_LastView = null;
				// The slice is applied and regenerated only when changeOn is false; otherwise
				// regeneration is deferred.
				if (isGenerationState() && (!changeOn)) {
					m_FocusSlice = sc.getCurrentSlice(m_ModuleKey);
					m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
					setSlice(sc.getCurrentSlice(m_ModuleKey)
							+ m_Position
							* (int) (sc.getDistance(m_ModuleKey)
									/ m_PixelSize_mm + 0.5));
					regenerate(true);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (Constant3D.sagittalOfThisModule(moduleKey, m_ModuleKey)) {
				m_ResetScaleCopy = true;
				m_GrayScaleCopy = null;

				if (isGenerationState()) {
					SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
					m_SagittalDistance = sc.getDistance("PS") / m_PixelSize_mm;
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 37) {
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
				boolean highLightSet = false;

				// Highlights are taken only for line sets with more than one visible member.
				if (m_VisiblePanoramicCnt > 1) {
					m_HighlightedPanorama = sc.getHighlitedPanorama();
					highLightSet = true;
				}
				if (m_VisibleSagittalCnt > 1) {
					m_HighlightedSagittal = sc.getHighlitedSagittal();
					highLightSet = true;
				}

				if (highLightSet)
					m_Painter.repaint();
			}
		}
	}

	/**
	 * Scales an image by m_ScaleFactor using bilinear or nearest-neighbour sampling; a
	 * non-positive factor returns the input. With crop set and a negative offset, the off-screen
	 * margin is removed equally from both sides first. For example, x offset -41, border 1 and
	 * scale 2 give xoff (41 - 1) / 2 = 20, so 40 columns are removed.
	 */
	public BufferedImage scaleImage(BufferedImage bi, boolean interpolate,
			boolean crop) {
		if (m_ScaleFactor > 0) {
			BufferedImage buff = bi;
			if (((m_Xoffset < 0) || (m_Yoffset < 0)) && crop) {
				int xoff = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				int yoff = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				if (m_Xoffset >= 0) {
					xoff = 0;
				}
				if (m_Yoffset >= 0) {
					yoff = 0;
				}
				buff = bi.getSubimage(xoff, yoff, bi.getWidth() - 2 * xoff,
						bi.getHeight() - 2 * yoff);
			}
			return ImageTools.scaleImage(buff, m_ScaleFactor,
					interpolate ? AffineTransformOp.TYPE_BILINEAR
							: AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		}
		return bi;
	}

	/**
	 * Caches m_Image plus rulers in m_ScaleCopy at the painter's size. A buffer of the same size
	 * is reused after being cleared to black; otherwise a new RGB buffer is created. paintPanel
	 * then draws this cache instead of redrawing the image.
	 */
	@Override
	protected void generateScaleCopy() {
		Graphics2D sg2 = null;
		int width = m_Painter.getWidth();
		int height = m_Painter.getHeight();

		if (m_ScaleCopy != null && m_ScaleCopy.getWidth() == width
				&& m_ScaleCopy.getHeight() == height) {
			sg2 = m_ScaleCopy.createGraphics();
			sg2.setColor(Color.BLACK);
			sg2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		} else
			m_ScaleCopy = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);

		if (sg2 == null)
			sg2 = m_ScaleCopy.createGraphics();

		sg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		sg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RomexisLookAndFeel.getTextAntialias());
		m_ResetScaleCopy = false;
		sg2.drawImage(m_Image, 0, 0, null);
		paintScale(sg2, m_ScaleFactor, false, true);
		sg2.dispose();
	}

	/**
	 * Paints black, then stops until an image, data and generation state are all present. After
	 * the cached image (inverted for a quickshot), it draws the mode-specific overlay.
	 * super.paintPanel runs last, so its drawing appears on top.
	 */
	public void paintPanel(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RomexisLookAndFeel.getTextAntialias());
		g2.setFont(RomexisLookAndFeel.getFont());

		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);

		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());

		if ((m_Image == null) || !m_DataAvailable || !isGenerationState())
			return;

		if (m_ScaleCopy == null || m_ResetScaleCopy)
			generateScaleCopy();
		g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy)
				: m_ScaleCopy, 0, 0, null);

		// In mode 14 before any projection exists, a Catmull-Rom preview through the control
		// points is drawn from single-pixel segments, followed by white dots with black outlines
		// at each control point.
		if (m_CurrentActionMode == 14
				&& m_PanCurve2D == null) // not yet generated

		{
			// Painting directly to graphics
			g.setColor(Color.GREEN);
			g2.setStroke(new BasicStroke(2));

			if (m_SplineCtrlPoints.size() > 1) {
				// splines
				double[] ctrlPnts = new double[m_SplineCtrlPoints.size() * 3];

				for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
					Point pnt = m_SplineCtrlPoints.get(i);
					ctrlPnts[i * 3] = pnt.x;
					ctrlPnts[i * 3 + 1] = pnt.y;
				}

				splineCatmullPoints = SplineFactory.createCatmullRom(ctrlPnts,
						400);

				for (int i = 0; i < splineCatmullPoints.length; i += 3) {
					double x = (int) (splineCatmullPoints[i] * m_ScaleFactor
							+ 0.5)
							+ m_Xoffset;
					double y = (int) (splineCatmullPoints[i + 1]
							* m_ScaleFactor + 0.5)
							+ m_Yoffset;
					g2.drawLine((int) x, (int) y, (int) x, (int) y);
				}
			}
			for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
				Point pnt = m_SplineCtrlPoints.get(i);
				int x = (int) (pnt.x * regenScaleFactor + 0.5 - 3)
						+ regenXoffset;
				int y = (int) (pnt.y * regenScaleFactor + 0.5 - 3)
						+ regenYoffset;

				// black outline of the control point
				g.setColor(Color.BLACK);
				g.drawOval(x, y, 8, 8);

				// fill of the control point
				g.setColor(Color.WHITE);
				g.fillOval(x, y, 8, 8);
			}

		} else if (m_CurrentActionMode == 15
				|| m_CurrentActionMode == 14) {
			// In mode 14 or 15 with a projection, the curve is drawn onto a transparent image the
			// size of the slice, scaled without cropping, and blitted at the regeneration offset.
			BufferedImage bi = new BufferedImage(m_Width, m_Height,
					BufferedImage.TYPE_INT_ARGB);

			bi = scaleImage(bi, true, false);

			if (m_PanCurve2D != null)
				m_PanCurve2D.drawOnImage(bi, m_Drag, false, true,
						regenScaleFactor);
			else {
				RxLogWriter.LOG
						.debug(" m_PanCurve2D.drawOnImage - is null");
			}
			g2.drawImage(bi, regenXoffset, regenYoffset, bi.getWidth(),
					bi.getHeight(), null);
		} else {
			if (!m_ClearView) {
				paintAccessories(g2, regenXoffset, regenYoffset, false, true);
				paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset,
						false, true, null);

				if (m_ShowNumbers)
					CubeOrientation.paintScaleText(g, regenScaleFactor, 10, 17);
				paintOrientationLabels(g2, m_Painter.getWidth(),
						m_Painter.getHeight());
			}

		}

		super.paintPanel(g);
	}

	/**
	 * Clears the shared list of rendered nerve labels, then draws each nerve with that list, the
	 * image size and the slab thickness. Nothing is drawn without nerves or with a non-positive
	 * size.
	 */
	protected void paintNerves(Graphics2D g2, int w, int h, boolean print,
			boolean color, double scale) {
		if (m_N2d == null || w <= 0 || h <= 0)
			return;
		m_RenderedNerveLabels.clear();
		for (int i = 0; i < m_N2d.size(); i++) {
			Spline2D nerve = m_N2d.get(i);
			nerve.drawOnImage(g2, false, print, color, scale, m_Width,
					m_Height, m_RenderedNerveLabels, m_Thickness);
		}
	}

	/**
	 * Draws nothing; the panel's content is drawn by paintPanel on m_Painter.
	 */
	public void paintComponent(Graphics g) {

	}

	/**
	 * Draws mm rulers along x and y unless clear view is set or rulers are off. Printing also
	 * frames the full data size.
	 */
	public void paintScale(Graphics2D g, double scale, boolean print,
			boolean color) {

		if (m_ClearView || !m_ShowRulers)
			return;

		if (color)
			g.setColor(getColor());
		else
			g.setColor(Color.WHITE);

		int y1, y2, x1, x2;

		if (print) {
			int height = m_ImageController.getSizeY();
			int width = m_ImageController.getSizeX();
			y1 = 0;
			y2 = height - 1;
			x1 = 0;
			x2 = width - 1;
			g.drawLine(x1, y1, x1, y2);
			g.drawLine(x1, y1, x2, y1);
			g.drawLine(x2, y1, x2, y2);
			g.drawLine(x1, y2, x2, y2);

		} else {
			int height = m_Painter.getHeight();
			int width = m_Painter.getWidth();
			y1 = BORDER;
			y2 = height - BORDER;
			x1 = BORDER;
			x2 = width - BORDER;
		}

		// Screen pixels per mm: scale 2 with 0.25 mm pixels gives 8. A pixel size near zero leaves
		// the value at -1, which skips the rulers.
		double mmUnit = -1;
		if (m_PixelSize_mm > 0.000001)
			mmUnit = scale * (1.0 / m_PixelSize_mm);

		if ((mmUnit > 0) && (m_Image != null)) {
			int w = m_Image.getWidth();
			int h = m_Image.getHeight();

			// When the image starts left of the panel, the x ruler begins at the hidden mm value,
			// and firstTick offsets the first tick by the fractional part in tenths. For example,
			// offset -20 at 8 px/mm gives xv 2.5, start 3 and firstTick 5.
			if (m_Xoffset < 0) {
				double xv = (-1 * m_Xoffset) / mmUnit;
				int xValPos = (int) (xv + 0.5);
				int firstTick = (int) ((xValPos - xv) * 10);
				paintScaleX(g, xValPos, firstTick,
						m_Painter.getHeight() - 2 * BORDER, w, 1, color,
						mmUnit, print);
			} else {
				paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight() - 2
						* BORDER, w, 1, color, mmUnit, false);
			}

			// The y ruler counts down from the image height in mm. For example, 200 rows at 0.25
			// mm give 50; an offset of -16 at 8 px/mm hides 2 mm and gives 48.
			double yv = m_Height * m_PixelSize_mm;
			if (m_Yoffset < 0) {
				yv = yv + (m_Yoffset / mmUnit);
				int yValPos = (int) (yv + 0.5);
				int firstTick = (int) ((yv - yValPos) * 10);
				paintScaleY(g, yValPos, BORDER, firstTick,
						m_Painter.getHeight() - 2 * BORDER, 1, color, mmUnit,
						print);
			} else {
				int yValPos = (int) (yv + 0.5);
				paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1, color,
						mmUnit, false);
			}
		}

	}

	/**
	 * Draws the focused sagittal line and its neighbours at multiples of the rounded spacing,
	 * skipping them in a full-range print. With the sagittals hidden, only short ticks at both
	 * ends are drawn. For example, focus 2 of 5 at slice 100 with spacing 10.4 gives lines at 90
	 * and 80 on the left and at 110 and 120 on the right.
	 */
	protected void paintSagittals(Graphics2D g, double scale, int xOffset,
			int yOffset, boolean print, boolean colorPaint) {
		int prevX = -1;
		int tickLen = 30;
		int x1, y1, x2, y2;
		Color color; // line color
		Color labelColor;
		if (m_FullRangePrint) {
			return;
		}

		// Select colors for printing or for paintPanel
		if (colorPaint) {
			// sagittals
			color = CubeOrientation.SAGITTAL;
			labelColor = CubeOrientation.SAGITTAL;
		} else {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		}

		// Primary
		g.setStroke(new BasicStroke(1.0f));
		if (m_HighlightedSagittal == m_FocusSagittal) {
			g.setColor(Color.WHITE);

		} else {
			g.setColor(color);

		}

		// A print limits the lines to the image height and makes the ticks 1/16 of it; on screen
		// the lines span the painter.
		if (print) {
			y1 = yOffset;
			y2 = (int) (m_Height * scale) + yOffset;
			tickLen = (int) (((m_Height * scale) / 16) + 0.5);
		} else {

			y1 = 2;
			y2 = m_Painter.getHeight() - 2;
		}

		x1 = x2 = ((int) (m_SagittalSlice * scale) + xOffset);
		if (m_ShowSagittal) {
			g.drawLine(x1, y1, x2, y2);
		} else {
			g.drawLine(x1, y1, x2, y1 + tickLen);
			g.drawLine(x1, y2 - tickLen, x2, y2);
		}

		if (m_ShowNumbers && m_VisibleSagittalCnt > 1) {
			if (paintSagittalLabel(g, m_FocusSagittal + 1, x1, y1, prevX,
					labelColor))
				prevX = x1 + 4;
		}

		// secondary
		if (colorPaint) {
			if (print == false) {
				color = CubeOrientation.SECONDARY_SAGITTAL;
			}
		} else {
			color = Color.LIGHT_GRAY;
		}

		for (int i = 1; i < m_FocusSagittal + 1; i++) // to the left
		{
			int slice = m_SagittalSlice - i * (int) (m_SagittalDistance + 0.5);
			// A left neighbour is drawn only if its column lies strictly inside 0 and the data
			// width.
			if ((slice > 0) && (slice < m_ImageController.getSizeX())) {

				if (m_HighlightedSagittal == m_FocusSagittal - i) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}

				x1 = x2 = (int) (slice * scale) + xOffset;
				if (m_ShowAllSagittal && m_ShowSagittal)
					g.drawLine(x1, y1, x2, y2);
				else {
					g.drawLine(x1, y1, x2, y1 + tickLen);
					g.drawLine(x1, y2 - tickLen, x2, y2);
				}

				if (m_ShowNumbers) {
					if (paintSagittalLabel(g, m_FocusSagittal - i + 1, x1, y1,
							prevX, labelColor))
						prevX = x1 + 4;
				}
			}
		}
		// m_VisibleSagittalCnt - m_FocusSagittal - 1 lines lie to the right of the focus, and
		// their labels continue the 1-based numbering.
		int nextCnt = m_VisibleSagittalCnt - m_FocusSagittal;
		for (int i = 1; i < nextCnt; i++) // to the right
		{
			int slice = m_SagittalSlice + i * (int) (m_SagittalDistance + 0.5);
			if (slice < m_ImageController.getSizeX()) {

				if (m_HighlightedSagittal == m_FocusSagittal + i) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}

				x1 = x2 = (int) (slice * scale) + xOffset;
				if (m_ShowAllSagittal && m_ShowSagittal)
					g.drawLine(x1, y1, x2, y2);
				else {
					g.drawLine(x1, y1, x2, y1 + tickLen);
					g.drawLine(x1, y2 - tickLen, x2, y2);
				}

				if (m_ShowNumbers) {
					if (paintSagittalLabel(g, m_FocusSagittal + i + 1, x1, y1,
							prevX, labelColor))
						prevX = x1 + 4;
				}
			}
		}
	}

	/**
	 * Paints the 1-based label for a line unless it lies within 9 px of the previous label's
	 * reference x. Returns whether it painted, so the caller can move that reference.
	 */
	private boolean paintSagittalLabel(Graphics2D g, int cross, int x, int y,
			int prevX, Color color) {
		boolean paint = false;
		String str = "" + cross;
		if (prevX < 0)
			paint = true;
		else {
			int dist = Math.abs(prevX - x);
			if (dist > 9) {
				paint = true;
			}
		}

		if (paint)
			CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);

		return paint;
	}

	/**
	 * Draws the focused panoramic curve, its secondary neighbours, the panoramic outline, the
	 * autofocus layers and the autofocus curve, each as a path through the scaled x,y of element
	 * [0] of each vector. Nothing is drawn in implant-centric mode, without a focused curve, or
	 * during a full-range print.
	 */
	protected void paintPanoramas(Graphics2D g, double scale, int xOffset,
			int yOffset, boolean print, boolean colorImg) {
		if (m_ImplantCentricMode || (m_FocusVec3Spline == null) || m_FullRangePrint)
			return;

		Color color; // panoramic line color
		Color labelColor;
		// this check is used to change the color of the spline in the final image
		if (!colorImg) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		} else {
			color = CubeOrientation.PANORAMA;
			labelColor = CubeOrientation.PANORAMA;
		}

		// paint primary panoramic
		if (m_ShowPanoramic && !m_FullRangePrint) {
			// primary
			g.setStroke(new BasicStroke(1.0f));
			if (m_HighlightedPanorama == m_FocusPanoramic) {
				g.setColor(Color.WHITE);
			} else {
				g.setColor(color);
			}

			Path2D gp = new Path2D.Double(Path2D.WIND_EVEN_ODD);

			float x, y, prevX, prevY;
			if ((m_FocusVec3Spline != null) && (!m_FocusVec3Spline.isEmpty())) {

				RxVector3[] first = m_FocusVec3Spline.get(0);
				x = y = 0;
				prevX = prevY = -1;
				gp.moveTo((float) (first[0].x * scale + xOffset),
						(float) (first[0].y * scale + yOffset));
				for (RxVector3[] p : m_FocusVec3Spline) {
					x = (float) (p[0].x * scale) + xOffset;
					y = (float) (p[0].y * scale) + yOffset;
					gp.lineTo(x, y);
				}
				g.draw(gp);

				// The number of the focused curve is drawn at its last point when more than one
				// panorama is visible.
				if (m_ShowNumbers && (m_VisiblePanoramicCnt > 1)) {
					if (paintPanoramaLabel(g, m_FocusPanoramic + 1, x, y, -1,
							-1, labelColor)) {
						prevX = x;
						prevY = y;
					}
				}
			}

			// secondary
			if (m_ShowAllPanoramic && !m_FullRangePrint) {
				if (!colorImg) {
					color = Color.LIGHT_GRAY;
					labelColor = Color.DARK_GRAY;
				} else {

					if (!print) {
						color = CubeOrientation.SECONDARY_PANORAMA;
						labelColor = CubeOrientation.SECONDARY_PANORAMA;
					}
				}

				// to the left
				for (int i = 1; i < m_FocusPanoramic + 1; i++) {
					int index = m_FocusPanoramic - i; // to the left
					if (index > -1 && index < m_SecondaryVec3Splines.size()) {
						ArrayList<RxVector3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
						if ((vec3Spline != null) && (!vec3Spline.isEmpty())) {
							RxVector3[] first = vec3Spline.get(0);
							x = y = 0;
							prevX = prevY = -1;
							gp = new Path2D.Double(Path2D.WIND_EVEN_ODD);
							gp.moveTo((float) (first[0].x * scale + xOffset),
									(float) (first[0].y * scale + yOffset));
							for (RxVector3[] p : vec3Spline) {
								x = (float) (p[0].x * scale) + xOffset;
								y = (float) (p[0].y * scale) + yOffset;
								gp.lineTo(x, y);
							}

							if (m_HighlightedPanorama == (m_FocusPanoramic - i)) {
								g.setColor(Color.WHITE);
							} else {
								g.setColor(color);
							}
							g.draw(gp);

							if (m_ShowNumbers) {
								if (paintPanoramaLabel(g, m_FocusPanoramic
										- i + 1, x, y, prevX, prevY, labelColor)) {
									prevX = x;
									prevY = y;
								}
							}
						}
					}
				}

				// to the right
				int nextCnt = m_VisiblePanoramicCnt - m_FocusPanoramic;
				for (int i = 1; i < nextCnt; i++) {
					int index = m_FocusPanoramic + i - 1; // to the right
					if (index < m_SecondaryVec3Splines.size()) {
						ArrayList<RxVector3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
						if ((vec3Spline != null) && (!vec3Spline.isEmpty())) {
							RxVector3[] first = vec3Spline.get(0);
							x = y = 0;
							prevX = prevY = -1;
							gp = new Path2D.Double(Path2D.WIND_EVEN_ODD);
							gp.moveTo((float) (first[0].x * scale + xOffset),
									(float) (first[0].y * scale + yOffset));
							for (RxVector3[] p : vec3Spline) {
								x = (float) (p[0].x * scale) + xOffset;
								y = (float) (p[0].y * scale) + yOffset;
								gp.lineTo(x, y);
							}

							if (m_HighlightedPanorama == (m_FocusPanoramic + i)) {
								g.setColor(Color.WHITE);
							} else {
								g.setColor(color);
							}
							g.draw(gp);

							if (m_ShowNumbers) {
								if (paintPanoramaLabel(g, m_FocusPanoramic + i
										+ 1, x, y, prevX, prevY, labelColor)) {
									prevX = x;
									prevY = y;
								}
							}
						}
					}
				}
			}
		}

		// paint Outline of panoramic
		if (m_ShowPanContour && (m_PanContourPnts != null)
				&& (m_PanContourPnts.length > 0)) {
			if (!colorImg) {
				g.setColor(Color.LIGHT_GRAY);
			} else {
				g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
			}

			g.setStroke(new BasicStroke(1.0f));
			Path2D gp = new Path2D.Double(Path2D.WIND_EVEN_ODD,
					m_PanContourPnts.length);

			Point2d pnt;
			pnt = m_PanContourPnts[0];
			double x, y, firstX, firstY;

			firstX = pnt.x * scale + xOffset;
			firstY = pnt.y * scale + yOffset;
			gp.moveTo(firstX, firstY);

			for (int i = 1; i < m_PanContourPnts.length; i++) {
				pnt = m_PanContourPnts[i];
				x = pnt.x * scale + xOffset;
				y = pnt.y * scale + yOffset;

				gp.lineTo(x, y);
			}
			gp.lineTo(firstX, firstY);
			g.draw(gp);
		}

		// paint panoramic autofocus layers
		if (m_ShowPanoramicAutofocusLayers && (m_PanLayersPnts != null)
				&& (m_PanLayersPnts.length > 1)) {

			if (!colorImg) {
				g.setColor(Color.LIGHT_GRAY);
			} else {
				g.setColor(Color.CYAN.brighter());
			}

			float x, y, prevX, prevY, firstX, firstY;
			prevX = prevY = -1;
			GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD,
					m_PanLayersPnts.length * m_PanContourPnts.length);
			for (int j = 0; j < m_PanLayersPnts.length; j++) {
				if ((m_PanLayersPnts[j] != null)
						&& (m_PanLayersPnts[j].length >= 2)) {
					Point2d pnt;
					pnt = m_PanLayersPnts[j][0];
					firstX = (float) (pnt.x * scale + xOffset);
					firstY = (float) (pnt.y * scale + yOffset);
					gp.moveTo(firstX, firstY);

					for (int i = 1; i < m_PanLayersPnts[j].length; i++) {
						pnt = m_PanLayersPnts[j][i];
						x = (float) (pnt.x * scale + xOffset);
						y = (float) (pnt.y * scale + yOffset);
						gp.lineTo(x, y);
					}

					// label distance is measured from the end of the previous layer
					if (!(j == 0 || j == m_PanLayersPnts.length - 1)) {
						if (j > 1) {
							Point2d pntCur = m_PanLayersPnts[j - 1][m_PanLayersPnts[j - 1].length - 1];
							prevX = (int) (pntCur.x * scale + xOffset + 0.5);
							prevY = (int) (pntCur.y * scale + yOffset + 0.5);
						}
					} else {
						prevX = prevY = -1;
					}

					Point2d pntCur = m_PanLayersPnts[j][m_PanLayersPnts[j].length - 1];

					int x1 = (int) (pntCur.x * scale + xOffset + 0.5);
					int y1 = (int) (pntCur.y * scale + yOffset + 0.5);

					if (m_ShowNumbers) {
						if (paintPanoramaLabel(g, m_FocusPanoramic + j + 1, x1,
								y1, prevX, prevY, labelColor)) {
							prevX = x1;
							prevY = y1;
						}
					}
				}

			}
			g.draw(gp);

		}

		// paint panoramic autofocus
		if (m_ShowPanoramicAutofocus
				&& (m_PanAutofocusPnts != null && m_PanAutofocusPnts.length > 1)) {

			if (!colorImg) {
				g.setColor(Color.LIGHT_GRAY);
			} else {
				g.setColor(Color.MAGENTA.brighter());
			}

			g.setStroke(new BasicStroke(2));
			float x, y, prevX, prevY, firstX, firstY;
			GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD,
					m_PanAutofocusPnts.length);

			Point2d pnt;
			pnt = m_PanAutofocusPnts[0];
			firstX = (float) (pnt.x * scale + xOffset);
			firstY = (float) (pnt.y * scale + yOffset);
			gp.moveTo(firstX, firstY);

			for (int i = 1; i < m_PanAutofocusPnts.length; i++) {
				Point2d pnt1 = m_PanAutofocusPnts[i];
				int x1 = (int) (pnt.x * scale + xOffset + 0.5);
				int y1 = (int) (pnt.y * scale + yOffset + 0.5);
				x = (float) (pnt1.x * scale + xOffset);
				y = (float) (pnt1.y * scale + yOffset);
				gp.lineTo(x, y);
			}
			g.draw(gp);

		}

	}

	/**
	 * Paints the label when there is no previous label (prevX < 0) or the truncated distance to it
	 * exceeds 10 px. For example, a previous label at (0,0) and a new one at (6,8) are exactly 10
	 * apart, so the new label is skipped.
	 */
	protected boolean paintPanoramaLabel(Graphics2D g, int panorama, float x,
			float y, float prevX, float prevY, Color color) {
		boolean paint = false;
		String str = "" + panorama;
		if (prevX < 0)
			paint = true;
		else {
			float dx = prevX - x;
			float dy = prevY - y;
			int dist = (int) Math.sqrt(dx * dx + dy * dy);
			if (dist > 10) {
				paint = true;
			}
		}

		if (paint)
			CubeOrientation.paintOrdinalText(g, str, (int) x, (int) y + 5,
					color);

		return paint;
	}

	public void paintCursors(Graphics2D g, double scale, int xOffset,
			int yOffset, boolean print, boolean color, boolean[] hideList) {
		if (m_ClearView)
			return;

		// In a print, curves and sagittal lines are clipped to the scaled image rectangle; the
		// previous clip is restored before the labels are drawn.
		Shape origc = g.getClip();
		if (print) {
			int w = (int) (m_Width * scale);
			int h = (int) (m_Height * scale);
			g.setClip(xOffset, yOffset, w, h);
		}

		paintPanoramas(g, scale, xOffset, yOffset, print, color);
		paintSagittals(g, scale, xOffset, yOffset, print, color);

		g.setClip(origc);

		if (m_ShowNumbers) {

			// The panel number shown is the full-range print position during a full-range print,
			// and m_Focus + m_Position + 1 otherwise. It is right-aligned 8 px from the right
			// edge.
			if ((m_VisibleCnt > 1) || m_FullRangePrint) {
				String str;
				if (m_FullRangePrint)
					str = "" + m_FullRangePrintPosition;
				else
					str = "" + (m_Focus + m_Position + 1);
				int strw = g.getFontMetrics().stringWidth(str);
				Color labelColor = (color) ? CubeOrientation.AXIAL
						: Color.DARK_GRAY;
				int x, y;
				if (print) {
					x = (int) ((m_Width * scale) + 0.5) + xOffset - 8;
					y = yOffset + 15;
				} else {
					x = m_Painter.getWidth() - 8;
					y = 15;
				}
				CubeOrientation.paintOrdinalText(g, str, x - strw, y,
						labelColor);
			}

			// The HU reading taken in handleMouseMove is shown near the bottom-right corner while
			// the mouse is over the panel on screen.
			if (m_MouseOn && !print)
				CubeOrientation.paintHUText(g, m_HU,
						m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
		}
	}

	/**
	 * Draws every length, angle, text and 2D ROI at regenScaleFactor; ROIs also receive the
	 * direction signs.
	 */
	protected void paintAnnotations(Graphics2D g2, boolean print, boolean color) {
		for (int i = 0; i < m_Lengths.size(); i++) {
			Length2D length2d = m_Lengths.get(i);
			length2d.drawOnImage(g2, print, regenScaleFactor, color, false);
		}
		for (int i = 0; i < m_Angles.size(); i++) {
			Angle2D angle2d = m_Angles.get(i);
			angle2d.drawOnImage(g2, print, regenScaleFactor, color, false);
		}
		for (int i = 0; i < m_Texts.size(); i++) {
			Text2D text2d = m_Texts.get(i);
			text2d.drawOnImage(g2, print, regenScaleFactor, color, false);
		}
		for (int i = 0; i < m_2DROIs.size(); i++) {
			ROI2D roi2d = m_2DROIs.get(i);
			roi2d.drawOnImage(g2, m_WDir, m_HDir, print, regenScaleFactor,
					color, false);
		}
	}

	/**
	 * Depth of the volume along this panel's direction in mm: for example, 400 slices at 0.2 mm
	 * give 80.
	 */
	public double getFullRangeInMM() {
		return (m_Orientation.getSize(m_Dir) * m_PixelSize_mm);
	}

	/**
	 * Reduces a run of intersection points to one point per group. Consecutive points whose y
	 * differs by less than 3 form a group, and the point whose x is closest to m_Slice is kept for
	 * that group. A larger y jump closes the group. A single point is returned as is.
	 */
	private Vector<Point2d> optimizeLines(Vector<Point2d> lines) {
		Vector<Point2d> optimalLines = new Vector<Point2d>();

		if ((lines.size() == 0) || (lines == null)) {
			return optimalLines;
		} else if (lines.size() == 1) {
			return lines;
		}

		Point2d previous = null;
		double minDist = 0;
		Point2d selected = null;
		for (int i = 0; i < lines.size(); i++) {
			if (previous == null) {
				previous = lines.get(i);
				minDist = Math.abs(previous.x - m_Slice);
				selected = previous;
			} else {
				Point2d current = lines.get(i);
				double dist = Math.abs(current.x - m_Slice);
				double yDist = Math.abs(previous.y - current.y);
				if (yDist < 3) {
					if (dist < minDist) {
						selected = current;
						minDist = dist;
					}
					previous = current;
				} else {
					optimalLines.add(selected);
					previous = null;
				}
			}
		}
		if (selected != null) {
			optimalLines.add(selected);
		}
		return optimalLines;
	}

	/**
	 * Collects the distinct x,y of spline points lying within 1.5 slices of m_Slice, with
	 * duplicates detected by Point2d value equality, then reduces them with optimizeLines.
	 */
	private Vector<Point2d> calcPanIntersections(
			ArrayList<RxVector3[]> vec3Spline) {

		RxVector3[] p;

		Vector<Point2d> intersectionPoints = new Vector<Point2d>();

		for (int i = 0; i < vec3Spline.size(); i++) {
			p = vec3Spline.get(i);

			if (Math.abs(p[0].z - m_Slice) < 1.5) {
				Point2d pnt = new Point2d(p[0].x, p[0].y);
				if (!intersectionPoints.contains(pnt)) {
					intersectionPoints.add(pnt);
				}
			}
		}

		intersectionPoints = optimizeLines(intersectionPoints);
		return intersectionPoints;
	}

	/**
	 * Rebuilds m_PanLayersPnts and m_PanAutofocusPnts. Both stay null while autofocus is off or
	 * the layer data is missing or empty.
	 */
	private void calcPanIntersections3D() {
		m_PanAutofocusPnts = null;
		m_PanLayersPnts = null;

		if ((!m_ActionController.getPanoramicAutofocus(m_ModuleKey))
				|| m_PanAutofocusLayers == null
				|| m_PanAutofocusPlane == null
				|| m_PanAutofocusLayers.isEmpty()
				|| m_PanAutofocusLayers.get(0).isEmpty()) {
			return;
		}

		RxVector3[] p;

		// -------------- m_PanLayersPnts processing --------
		// fill the m_PanLayersPnts;
		m_PanLayersPnts = new Point2d[m_PanAutofocusLayers.size()][];
		for (int j = 0; j < m_PanAutofocusLayers.size(); j++) {

			ArrayList<RxVector3[]> vec3Spline = m_PanAutofocusLayers.get(j);

			m_PanLayersPnts[j] = new Point2d[vec3Spline.size()];
			for (int i = 0; i < vec3Spline.size(); i++) {
				p = vec3Spline.get(i);
				m_PanLayersPnts[j][i] = new Point2d(p[0].x, p[0].y);
			}
		}
		// -------------- m_PanLayersPnts processing ends --------

		// -------------- m_PanAutofocusPnts processing --------
		// find 2d array of autofocus points
		ArrayList<Point2d> list = new ArrayList<Point2d>();
		// Autofocus z is counted from the data minimum, so the target is m_Slice - m_Min + 1. For
		// example, slice 120 with min 20 gives 101: a point at z 100.5 is kept and one at 102 is
		// not.
		for (ArrayList<RxVector3[]> vec3Spline2 : m_PanAutofocusPlane) {

			// calculate for each panoramic points
			int t = m_Slice - m_Min + 1;

			for (int i = 0; i < vec3Spline2.size(); i++) {
				if (Math.abs(vec3Spline2.get(i)[0].z - t) < 1) {
					p = vec3Spline2.get(i);
					list.add(new Point2d(p[0].x, p[0].y));
				}
			}
		}

		m_PanAutofocusPnts = new Point2d[list.size()];
		for (int i = 0; i < list.size(); i++) {
			m_PanAutofocusPnts[i] = list.get(i);
		}
		// -------------- m_PanAutofocusPnts processing ends --------

	}

	public void debugPanel(String str) {

	}

}
