package torrotor.surfacescan;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.concurrent.Task;
import javax.media.j3d.Background;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.tools.RotationTool3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import ralradex.tools.RxLogWriter;
import sellemex.types.CAnnotation;
import sellemex.types.SurfaceModel;
import sellemex.typesg.AnnotationVertex;

public class SurfaceScanUI extends AbstractUI implements
		ActionModeChangeListener, ModuleChangeListener, ModelChangeListener,
		ShapeToolListener, IModuleLifeCycle {

	private SurfaceController m_SurfaceController;

	protected JToggleButton m_POIMeasureButton;

	protected JToggleButton m_PolylineMeasureButton;

	protected JToggleButton m_AngleMeasureButton;

	protected JToggleButton m_2SurfaceMeasureButton;

	SurfaceCanvas3D m_Canvas;

	private Background m_Background;

	private ImageComponent2D m_BlackBackground;

	private ImageComponent2D m_GradientBackground;

	private CAnnotation m_CurrentMeasurement;

	private SurfaceFitting m_SurfaceFitting;

	private RotationTool3D m_RotationTool = null;

	public ShapeTool m_ShapeTool;

	private AbstractButton m_ShapeToolUndoButton;

	private AbstractButton m_ShapeToolRedoButton;

	private List<AbstractButton> m_SurfaceScanUiRendButtons = new LinkedList<AbstractButton>();

	public ArrayList<BufferedImage> m_Print2DSnapshots = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showSubmodule() {
	}

	@Override
	protected void updateRenderingPlaneVisibility() {
		// No slice planes are shown in this view.
		m_RendererPanel.onClearAllPlanes();
		m_RendererPanel.update();
	}

	@Override
	protected void setPrintablePanels() {
		// Show printable panels with multi directions independent from user
		// controlled rendering angle
		m_Print2DSnapshots = new ArrayList<BufferedImage>();
		double pan = m_Canvas.getCamPan();
		double tilt = m_Canvas.getCamTilt();
		m_Background.setImage(m_BlackBackground);
		try {
			// The pause lets the renderer show the black background before the first view is
			// captured; the user's gradient is put back only after the last one.
			Thread.sleep(300);
		} catch (Exception e) {
		}
		;
		// Five views are taken at the initial pan plus +90, +45, 0, -45 and -90 degrees, whatever
		// angle the user has set. This order fixes the snapshot order in the dialog: index 0 is
		// the +90 view.
		updateCamera(90.0);
		updateCamera(45.0);
		updateCamera(0.0);
		updateCamera(-45.0);
		updateCamera(-90.0);
		m_Background.setImage(m_GradientBackground);
		// Restores the pan and tilt saved at the start, so printing leaves the interactive view as
		// it was.
		m_Canvas.setCamPan(pan);
		m_Canvas.setCamTilt(tilt);
		m_Canvas.updateViewAndClipPlanes();

		// With no snapshots captured, no dialog is opened.
		if (m_Print2DSnapshots.size() <= 0) {
			return;
		}
		m_ViewSaveDlg.setActionController(m_Controller);

		if (m_RendererPanel != null) {
			IPrintablePanel[] panels1;
			// Each snapshot becomes its own one-panel group. At most five are shown and any
			// further ones are ignored.
			if (m_Print2DSnapshots.size() > 0) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(0));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 1) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(1));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 2) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(2));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 3) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(3));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 4) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(4));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
		}
		m_ViewSaveDlg.setupDialog();
		// The list exists only while a print is being prepared.
		m_Print2DSnapshots = null;

	}

	private void updateCamera(double pan) {
		// Pan is relative to the initial pan and tilt is reset to the initial tilt, so every print
		// shows the same set of views.
		m_Canvas.setCamPan(m_Canvas.getInitPan() + pan);
		m_Canvas.setCamTilt(m_Canvas.getInitTilt());
		m_Canvas.updateViewAndClipPlanes();
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		;
		// The snapshot flag takes effect on the next view update. The sleeps give the renderer
		// time to apply the new camera and capture it before the next view is set.
		m_Canvas.setGenerateSnapshot(true);
		m_Canvas.updateViewAndClipPlanes();
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		;
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}

	/**
	 * Returns the SlicePanel of the given CubeOrientation Direction.
	 * 
	 * @param dir
	 *            CubeOrientation Direction
	 * @return SlicePanel
	 */
	@Override
	public SlicePanel getPanel(final Object dir) {
		// DIR_X and DIR_Z give null, while DIR_Y, or any other value, throws, even though getSlice
		// accepts DIR_Y.
		if (dir == CubeOrientation.DIR_X)
			return null;
		if (dir == CubeOrientation.DIR_Z)
			return null;
		throw new IllegalArgumentException();
	}

	@Override
	public int getSlice(final Object dir) {
		if (dir == CubeOrientation.DIR_X)
			return 0;
		if (dir == CubeOrientation.DIR_Y)
			return 0;
		if (dir == CubeOrientation.DIR_Z)
			return 0;
		throw new IllegalArgumentException();
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	@Override
	public void saveOverlayOffset() {
		if (m_SurfaceFitting != null)
			m_SurfaceFitting.saveOverlayOffset();

	}

	public void addMeasurementVertex(Point3d intersectionPoint, Node node,
			boolean finishMeasurement) {
		ArrayList<ControllableShape3D> shapes = getAllShapes();
		SurfaceModel sm = null;
		for (ControllableShape3D pickedShape : shapes) {
			// If the picked node belongs to none of the shapes, sm stays null and the click is
			// ignored, including a finishing click.
			if (node.equals(pickedShape.getShape3D())) {
				sm = (SurfaceModel) pickedShape.getUserData();
			}
		}
		if (sm != null) {
			boolean doNotAddVertex = false;
			// A finishing click on a type 62 measurement ends it without adding that click as a
			// vertex.
			if (finishMeasurement && m_CurrentMeasurement != null && m_CurrentMeasurement.getType() == 62) {
				doNotAddVertex = true;
			}
			if (m_CurrentMeasurement != null && !doNotAddVertex) {
				// Coordinates are stored as int thousandths, truncated toward zero, e.g. x =
				// 12.3456 becomes 12345.
				m_CurrentMeasurement.addVertex((int) (intersectionPoint.x * 1000),
						(int) (intersectionPoint.y * 1000), (int) (intersectionPoint.z * 1000));
				m_CurrentMeasurement.getVertices().getLast().setSurfaceOverlayID(sm.getCSurfaceOverlay().getId());

				// Measurement between two surfaces: hide the picked surface
				// after the first vertex
				if (m_CurrentMeasurement.getType() == 66) {
					// The first vertex hides its surface so the next pick lands on another
					// surface. Any later vertex shows the first surface again.
					if (m_CurrentMeasurement.getVertices().size() == 1) {
						sm.setVisible(false);
					} else {
						// Later vertex, make the first surface visible again
						int id = m_CurrentMeasurement.getVertices().getFirst().getSurfaceOverlayID();
						for (SurfaceModel firstSm : m_SurfaceController.getSurfaceModels()) {
							if (firstSm.getImageId() == id) {
								firstSm.setVisible(true);
							}
						}

					}
				}
				m_Controller.updateSurfaceModels();
			}
			// Finishing is handled only in MEASURE mode. It releases all measure buttons, returns
			// to VIEW mode and hands the measurement to the controller, so the next one starts
			// from null.
			if (m_Canvas.getGUIMode() == RxCanvas3D.GUIMode.MEASURE && finishMeasurement) {
				m_POIMeasureButton.setSelected(false);
				m_PolylineMeasureButton.setSelected(false);
				m_AngleMeasureButton.setSelected(false);
				if (m_2SurfaceMeasureButton != null) {
					m_2SurfaceMeasureButton.setSelected(false);
				}
				m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
				m_SurfaceController.addMeasurement(m_CurrentMeasurement);
				m_CurrentMeasurement = null;
			}
		}
	}

	/**
	 * Builds a complete two-vertex type 66 measurement directly, without using
	 * m_CurrentMeasurement.
	 */
	public void addMeasurementUsingColorMap(int id1, Point3f point1, int id2, Point3f point2) {
		setShowMeasurements(true);
		CAnnotation anno = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(),
				66);

		anno.setColor(Color.BLUE);
		anno.setVisible(true);

		anno.setText(m_SurfaceController.generateMeasurementName(66));
		anno.addVertex((int) (point1.x * 1000), (int) (point1.y * 1000), (int) (point1.z * 1000));
		anno.getVertices().getLast().setSurfaceOverlayID(id1);
		anno.addVertex((int) (point2.x * 1000), (int) (point2.y * 1000), (int) (point2.z * 1000));
		anno.getVertices().getLast().setSurfaceOverlayID(id2);

		m_SurfaceController.addMeasurement(anno);
	}

	public ControllableShape3D getFittingGroupShape(SurfaceFitting.FITGroup group) {
		if (group.equals(SurfaceFitting.FITGroup.BEFORE))
			return m_SurfaceFitting.getGroupBefore();
		if (group.equals(SurfaceFitting.FITGroup.AFTER))
			return m_SurfaceFitting.getGroupAfter();
		return null;
	}

	public String getMeasurementValue(CAnnotation anno) {
		// One decimal place is shown, e.g. 12.34 gives "12.3 mm". Null vertices or other types
		// give "".
		DecimalFormat angleFormat = new DecimalFormat("##.# °"); // $NON-NLS-1$
		DecimalFormat distanceFormat = new DecimalFormat("##.# mm"); // $NON-NLS-1$
		String value = ""; //$NON-NLS-1$
		if (anno.getVertices() != null) {
			if (anno.getType() == 62 || anno.getType() == 66) {
				value = distanceFormat.format(getDistance(anno.getVertices()));
			} else if (anno.getType() == 63) {
				value = angleFormat.format(getAngle(anno.getVertices()));
			}
		}
		return value;
	}

	private double getAngle(LinkedList<AnnotationVertex> vertices) {
		LinkedList<Point3d> points = new LinkedList<Point3d>();
		for (AnnotationVertex vertex : vertices) {
			// Vertices are in thousandths of a millimeter, we need millimeters
			Point3d p = new Point3d(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
			// p is a point in model space, transform it to virtual world
			transformVertex(vertex.getSurfaceOverlayID(),p);
			points.add(p);
		}
		// This is the angle at the second point, between B->A and B->C, so it needs at least three
		// vertices; any further vertices are ignored. For example, A=(1,0,0), B=(0,0,0), C=(0,1,0)
		// gives 90.
		Vector3d vecBA = new Vector3d(points.get(0).getX() - points.get(1).getX(), points.get(0).getY() - points.get(1).getY(),
				points.get(0).getZ() - points.get(1).getZ());
		vecBA.normalize();
		Vector3d vecBC = new Vector3d(points.get(2).getX() - points.get(1).getX(), points.get(2).getY() - points.get(1).getY(),
				points.get(2).getZ() - points.get(1).getZ());
		vecBC.normalize();
		// Converts radians to degrees.
		double angle = vecBA.angle(vecBC) / Math.PI * 180.0d;
		return angle;
	}

	private double getDistance(LinkedList<AnnotationVertex> vertices) {
		LinkedList<Point3d> points = new LinkedList<Point3d>();
		for (AnnotationVertex vertex : vertices) {
			// Vertices are in thousandths of a millimeter, we need millimeters
			Point3d p = new Point3d(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
			// p is a point in model space, transform it to virtual world
			transformVertex(vertex.getSurfaceOverlayID(),p);
			points.add(p);
		}
		// Sums the segment lengths along the polyline, e.g. (0,0,0), (3,0,0), (3,4,0) gives 3 + 4
		// = 7. Fewer than two vertices gives 0.
		double distance = 0.0;
		if (vertices.size() > 1) {
			for (int i = 0; i < (vertices.size() - 1); i++) {
				Point3d p1 = points.get(i);
				Point3d p2 = points.get(i + 1);
				distance += p2.distance(p1);
			}
		}
		return distance;
	}

	/**
	 * Transforms point in place. If no shape carries this overlay id, the point stays in model
	 * space.
	 */
	protected void transformVertex(int surfaceOverlayId,Point3d point) {
		ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
		Transform3D tfx = new Transform3D();
		for (ControllableShape3D cs : controlledShapes) {
			if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				if (sm.getCSurfaceOverlay().getId() == surfaceOverlayId) {
					tfx = cs.getLocalToVirtualWorld();
					tfx.transform(point);
				}
			}
		}
	}

	public RotationTool3D getRotationTool() {
		return m_RotationTool;
	}

	public void updateShapeOrientation() {
		// Measurements are recomputed after the shape moves, because their world positions come
		// from each shape's local-to-virtual-world transform.
		getSelectedOrOnlyShape().updateShapeTransformUsingRotationTool(m_RotationTool.getShapeInWorldTransform());
		m_SurfaceController.updateMeasurements();
	};

	protected CAnnotation getCurrentMeasurement() {
		return m_CurrentMeasurement;
	}

	protected ArrayList<CAnnotation> getMeasurements() {
		return m_SurfaceController.getMeasurements();
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {

		int id = event.getID();
		// Only event 35 coming from a SurfaceController refreshes the models.
		if (id == 35) {
			if (event.getSource() instanceof SurfaceController) {
				updateSurfaceModels();
			}
		}

	}

	@Override
	public void surfaceModified() {
		// Undo and redo are enabled only while the shape tool is active.
		m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canUndo());
		m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canRedo());
		updateVolumeRendering(false);
	}

	@Override
	public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown) {
		;
	}

	@Override
	public void keyReleased(int keyCode) {
		;
	}


	@Override
	public Task<Void> getOnLeaveModuleTask() {
		if (!m_SurfaceController.hasSurfaceModels())
			return null;

		boolean hasDirtyModels = false;
		for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
			hasDirtyModels |= sm.isCutDirty();
		}

		// If there are no models with dirty flags, exit with no Task
		// to execute
		if (!hasDirtyModels)
			return null;

		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Checked again because the task runs later, when the models may be gone.
				if (!m_SurfaceController.hasSurfaceModels()) {
					RxLogWriter.LOG.info("SurfaceScanUI.leaveModule: NO SURFACE MODELS"); //$NON-NLS-1$ 
					return null;
				}
				RxLogWriter.LOG.info("SurfaceScanUI start running leaveModule()"); //$NON-NLS-1$
				double max = 100.0;
				updateProgress(10.0, max);
				// This is integer division, e.g. 3 models give 33 each, so progress ends at 99.
				double increment = 100 / m_SurfaceController.getSurfaceModels().size();
				int i = 1;
				for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
					if (sm.isCutDirty()) {
						// The dirty flag is cleared only when both saves succeed. A model that
						// fails stays dirty, so leaving the module again creates a new task for
						// it.
						boolean succeeded = saveImageWithoutSendingBinaryData(sm);
						if (succeeded) {
							succeeded = saveDisabledTriangleArray(sm);
							if (succeeded) {
								sm.setIsCutDirty(false);
							}
						}
					}
					updateProgress(i * increment, max);
					i++;
				}
				RxLogWriter.LOG.info("SurfaceScanUI end running leaveModule()"); //$NON-NLS-1$
				return null;
			}
		};
	}

	@Override
	protected List<AbstractButton> getAdditionalRendButtons() {
		return m_SurfaceScanUiRendButtons;
	}

}
