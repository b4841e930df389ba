package torrotor.surfacescan;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.tools.RotationTool3D;
import torrotor.ui.AbstractUI;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI
		implements ActionModeChangeListener, ModuleChangeListener, ModelChangeListener, ShapeToolListener, IModuleLifeCycle {
	private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;
	private SurfaceController m_SurfaceController;
	protected JPanel m_SurfaceAdjustPanel;	
	protected JToggleButton m_OrientationButton;
	SurfaceCanvas3D m_Canvas;
	private View m_View;
	private Switch m_ModelSwitch;	
	private Switch m_RotationToolSwitch;
	private TransformGroup m_VpTG;
	private SurfaceModel m_SelectedSurfaceModel = null;
	private RotationTool3D m_RotationTool = null;
	private TransformGroup m_RotationToolTransformGroup;
	public ShapeTool m_ShapeTool;
	private AbstractButton m_ShapeToolUndoButton, m_ShapeToolRedoButton, m_ShapeToolRevertButton,
		m_ShapeToolBeforeAfterButton;
	private JButton m_ButtonSaveOverlayOffset;

	// -------------------- methods for 3D model --------------------

	public ControllableShape3D addSurfaceShape(SurfaceModel sm) {
		// Orientation is filled in only when none exists, and only for imported models or
		// single-row ProFace grids. The && binds tighter than ||, so the grid-height test applies
		// to PROFACE alone.
		if (sm.getOrientation() == null && (sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)
				|| sm.getType().equals(SurfaceModel.SurfaceType.PROFACE) && sm.getGridHeight() == 1)) {
			setSurfaceModelOrientation(sm);
		}

		ControllableShape3D cs = new ControllableShape3D(sm, null);
		sm.setShowTexture(!m_Canvas.getSurfaceMode(), cs.getAppearance());
		sm.setResetOffset(getResetOffset(sm));
		sm.setCenter(cs.getShapeCenter());

		// if scan has no surface params yet, init them
		if (sm.getSurfaceParams() == null) {
			SurfaceParams surfaceParams = m_SurfaceController.initSurfaceParams(m_SurfaceController.getCurrentScan(),
					sm.getOwnerCImage(), sm.getType());
			m_SurfaceController.getCurrentScan().addSurfaceParams(surfaceParams);
			m_SurfaceController.updateCImage(m_SurfaceController.getCurrentScan(), null);

			LinkedList<SurfaceParams> surfaceParamsList = m_SurfaceController.getCurrentScan().getSurfaceParamsList();
			// No break here, so if several params share the image id, the last one in the list
			// wins.
			for (SurfaceParams sp : surfaceParamsList) {
				if (sp.getImageID() == sm.getImageId()) {
					sm.setSurfaceParams(sp);
				}
			}
			// A model without stored params starts at its reset offset. Writing that back through
			// updateSurfaceParams keeps the new params in step with the shape's transform.
			Transform3D resetTfx = new Transform3D(sm.getResetOffset());
			cs.setTransform(resetTfx);
			updateSurfaceParams(cs);

		} else {
			Matrix4d offset = sm.getOffsetFromSurfaceParams();
			Transform3D offsetTfx = new Transform3D(offset);
			cs.setTransform(offsetTfx);
		}

		// generate rotation tool
		Appearance app = sm.getAppearance();
		RotationTool3D rotationTool = createRotationTool3D(cs);

		cs.setAppearance(app);
		cs.setRotationTool3D(rotationTool);

		m_ModelSwitch.addChild(cs);
		BitSet mask = m_ModelSwitch.getChildMask();
		mask.set(m_ModelSwitch.indexOfChild(cs), sm.isVisible());
		m_ModelSwitch.setChildMask(mask);

		return cs;
	}

	private RotationTool3D createRotationTool3D(ControllableShape3D cs) {
		Shape3D shape = cs.getShape3D();
		// create rotation tool
		BoundingBox bb = new BoundingBox(shape.getBounds());
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);

		// size the tool by the largest bounding box dimension
		double maxDimX = upper.x - lower.x;
		double maxDimY = upper.y - lower.y;
		double maxDimZ = upper.z - lower.z;
		double maxDim = maxDimX;
		if (maxDimY > maxDim)
			maxDim = maxDimY;
		if (maxDimZ > maxDim)
			maxDim = maxDimZ;

		// The tool scales with the largest box edge. For a 40 mm edge, radius is 20 and the axis
		// lines are 26, reaching 30% past the torus.
		double lineLength = maxDim / 2 * 1.3;
		double radius = maxDim / 2.0;
		boolean showOnlyAxis = false;
		boolean useThickerToruses = false;
		boolean drawOnTop = true;

		RotationTool3D rotationTool = new RotationTool3D(m_RotationToolTransformGroup, m_View, m_Canvas, m_VpTG,
				lineLength, radius, showOnlyAxis, useThickerToruses, drawOnTop);
		return rotationTool;

	}

	/**
	 * Returns identity for every type other than IMPORT_MODEL, and also when no model matches the
	 * current scan's image id.
	 */
	private Matrix4d getResetOffset(SurfaceModel sm) {
		Matrix4d resetOffset = new Matrix4d();
		resetOffset.setIdentity();

		// only for 3D models
		if (sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			// find 3D model of current scan and only use that to applying orientation matrix
			ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();
			for (SurfaceModel mainSm : surfaceModels) {
				if (mainSm.getImageId() == m_SurfaceController.getCurrentScan().getImageID()) {
					if (mainSm.getOrientation() != null) {
						resetOffset = new Matrix4d(mainSm.getOrientation());
					}

					// combine with the inverse of this model's own orientation
					Matrix4d orientation = new Matrix4d();
					orientation.setIdentity();
					if (sm.getOrientation() != null) {
						orientation = new Matrix4d(sm.getOrientation());
					}

					orientation.invert();
					// The result is mainOrientation × inverse(ownOrientation). For the current
					// scan's own model the two cancel and the offset stays identity.
					// Matrix4d.invert throws SingularMatrixException on a singular orientation.
					resetOffset.mul(orientation);
					break;
				}
			}
		}
		return resetOffset;
	}

	public void updateMeasurements() {
		m_Controller.updateSurfaceMeasurements();

	};

	public void updateSurfaceParams(ControllableShape3D cs) {
		SurfaceModel sm = (SurfaceModel) cs.getUserData();
		Transform3D tfx = cs.getLocalToVirtualWorld();
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		tfx.get(mat);
		sm.updateSurfaceParams(mat);
		m_SurfaceController.getCurrentScan().updateSurfaceParams(sm.getSurfaceParams());
	};

	/**
	 * Returns the first selected shape. If none is selected, it returns the shape only when
	 * exactly one exists, otherwise null.
	 */
	public ControllableShape3D getSelectedOrOnlyShape() {
		ControllableShape3D cs = null;
		Enumeration<Node> e = m_ModelSwitch.getAllChildren();
		int models = 0;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o == null || !(o instanceof ControllableShape3D))
				continue;

			models++;

			cs = (ControllableShape3D) o;
			SurfaceModel sm = (SurfaceModel) cs.getUserData();
			if (sm.isSelected()) {
				return cs;
			}
		}

		if (models == 1) {
			return cs;
		} else {
			return null;
		}
	}

	public ArrayList<ControllableShape3D> getAllShapes() {
		ArrayList<ControllableShape3D> cs = new ArrayList<ControllableShape3D>();
		Enumeration<Node> e = m_ModelSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o == null || !(o instanceof ControllableShape3D))
				continue;

			cs.add((ControllableShape3D) o);
		}
		return cs;
	}

	private void updateSurfaceModels() {
		ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();

		// if list is empty, remove any shapes
		if (surfaceModels == null || surfaceModels.isEmpty()) {
			if (m_ModelSwitch != null) {
				m_ModelSwitch.removeAllChildren();
			}
			if (m_RotationToolTransformGroup != null)
				m_RotationToolTransformGroup.removeAllChildren();
			return;
		}

		if (m_ModelSwitch == null)
			return;

		// remove surface shapes which are no longer in model list
		Enumeration<Node> e = m_ModelSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object bg = e.nextElement();
			if (bg == null || !(bg instanceof ControllableShape3D))
				continue;

			ControllableShape3D cs = (ControllableShape3D) bg;
			if (cs == null || cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
				continue;

			SurfaceModel currentSurfaceModel = (SurfaceModel) cs.getUserData();
			if (!surfaceModels.contains(currentSurfaceModel)) {
				m_ModelSwitch.removeChild(cs);
				// The break stops the enumeration right after a removal, so at most one stale
				// shape is dropped per call.
				break;
			}
		}

		// add surface shapes which are not yet displayed
		e = m_ModelSwitch.getAllChildren();
		for (SurfaceModel sm : surfaceModels) {
			boolean newShape = true;
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o == null || !(o instanceof BranchGroup))
					continue;

				BranchGroup bg = (BranchGroup) o;
				ControllableShape3D cs = (ControllableShape3D) bg;
				if (cs == null || cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
					continue;
				SurfaceModel currentSurfaceModel = (SurfaceModel) cs.getUserData();
				if (currentSurfaceModel.getImageId() == sm.getImageId()) {
					newShape = false;
					break;
				}
			}
			if (newShape && sm != null) {
				addSurfaceShape(sm);
			}
		}

		// refresh BitSet for visible surface shapes
		m_RotationToolTransformGroup.removeAllChildren();
		e = m_ModelSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o == null || !(o instanceof BranchGroup))
				continue;

			BranchGroup bg = (BranchGroup) o;
			ControllableShape3D cs = (ControllableShape3D) bg;
			if (cs == null || cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
				continue;
			SurfaceModel sm = (SurfaceModel) cs.getUserData();
			int indexOfChild = m_ModelSwitch.indexOfChild(bg);
			BitSet mask = m_ModelSwitch.getChildMask();
			mask.set(indexOfChild, sm.isVisible());
			m_ModelSwitch.setChildMask(mask);

			// refresh selected state
			cs.setSelected(sm.isSelected());
			// show rotation tool on top of selected shape
			if (sm.isSelected() && m_Canvas.getGUIMode().equals(RxCanvas3D.GUIMode.MOVE)) {
				// If several models are flagged selected, the last one enumerated owns the
				// rotation tool.
				m_RotationTool = cs.getRotationTool3D();
				m_RotationToolTransformGroup.addChild(cs.getRotationToolBranchGroup());

				Transform3D center = new Transform3D();
				center.setTranslation(cs.getShapeCenter());
				Transform3D shapeTfx = cs.getTransform();
				// shapeTfx × center places the tool at the shape's centre in its local frame, then
				// applies the shape's current transform.
				shapeTfx.mul(center);
				m_RotationToolTransformGroup.setTransform(shapeTfx);

				// show rotation tool
				mask = m_RotationToolSwitch.getChildMask();
				mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), true);
				m_RotationToolSwitch.setChildMask(mask);
			}

		}

		// find the selected model (the only one, or the last selected one)
		SurfaceModel selectedSurfaceModel = null;
		// A lone model counts as selected even without its flag. Otherwise the last flagged model
		// wins, or null if none is flagged.
		if (surfaceModels.size() == 1) {
			selectedSurfaceModel = surfaceModels.get(0);
		} else {
			for (SurfaceModel sm : surfaceModels) {
				if (sm.isSelected()) {
					selectedSurfaceModel = sm;
				}
			}
		}

		// set selected state
		setSelectedSurfaceModel(selectedSurfaceModel);

		// show adjust panel only for textured models, enable overlay offset saving only with a ProFace model
		boolean profaceExists = false;
		boolean hasTexturedModels = false;
		if (m_SurfaceController.hasSurfaceModels()) {
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				if (sm.getCSurfaceOverlay().getType() == 8) {
					profaceExists = true;
				}
				if (sm.getTextureSupport()) {
					hasTexturedModels = true;
				}
			}
		}

		// The adjust panel stays hidden unless at least one model supports textures.
		m_SurfaceAdjustPanel.setVisible(hasTexturedModels);

		if (m_ButtonSaveOverlayOffset != null) {
			m_ButtonSaveOverlayOffset.setEnabled(profaceExists);
		}

		m_Canvas.updateViewAndClipPlanes();

	}

	/**
	 * Called when a surface shape has been picked; selects / deselects the shape
	 */
	public void selectControllableShape(Node node) {

		// reset selected state of ALL models
		if (node != null) {
			ArrayList<ControllableShape3D> shapes = getAllShapes();

			// Every model is cleared first. A node matching no shape therefore leaves nothing
			// selected.
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				sm.setSelected(false);
			}

			for (ControllableShape3D pickedShape : shapes) {
				if (!node.equals(pickedShape.getShape3D()))
					continue;

				SurfaceModel sm = (SurfaceModel) pickedShape.getUserData();
				sm.setSelected(true);

				// if move mode is selected, display apply rotation tool and put it in correct
				// position
				if (m_Canvas.getGUIMode().equals(RxCanvas3D.GUIMode.MOVE)) {
					m_RotationToolTransformGroup.removeAllChildren();
					m_RotationTool = pickedShape.getRotationTool3D();
					m_RotationToolTransformGroup.addChild(pickedShape.getRotationToolBranchGroup());

					Transform3D center = new Transform3D();
					center.setTranslation(pickedShape.getShapeCenter());
					Transform3D shapeTfx = pickedShape.getTransform();
					shapeTfx.mul(center);
					m_RotationToolTransformGroup.setTransform(shapeTfx);

					// show rotation tool
					BitSet mask = m_RotationToolSwitch.getChildMask();
					mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), true);
					m_RotationToolSwitch.setChildMask(mask);
				}
			}
		}

		// This runs for null and non-null nodes alike, so the display is rebuilt from the updated
		// flags either way.
		m_Controller.updateSurfaceModels();
	}

	/**
	 * Set surface model for optional shape tool
	 */
	private void setSelectedSurfaceModel(SurfaceModel sm) {
		// The shape tool switches only to a different, non-null model. Passing null keeps the tool
		// on its previous model while the orientation button is disabled below.
		if (sm != null && m_ShapeTool.getSurfaceModel() != sm) {
			boolean hadPreviousSurface = m_ShapeTool.getSurfaceModel() != null;
			// The indicator is removed before the model changes, so no marker from the old surface
			// remains on screen.
			m_ShapeTool.removeIndicator(true);
			m_ShapeTool.setSurfaceModel(sm);
			m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canUndo());
			m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canRedo());
			m_ShapeToolRevertButton.setEnabled(m_ShapeTool.isActive());
			// The modified/original view is copied from the model only when switching away from an
			// earlier surface. On the first assignment the tool keeps its own default.
			if (hadPreviousSurface) {
				m_ShapeTool.setShowingModified(sm.isUsingModifiedMesh());
			}
			m_ShapeToolBeforeAfterButton.setSelected(m_ShapeTool.isShowingModified());
		}

		m_SelectedSurfaceModel = sm;
		if (m_SelectedSurfaceModel != null) {
			m_OrientationButton.setEnabled(true);
		} else {
			m_OrientationButton.setEnabled(false);
		}

		// refresh slider
		resetSliders();

	}

	//
	// Private methods
	//

	private void initCameraPosition() {
		// The view is reset first so a scan without stored camera attributes still gets a defined
		// default view.
		resetView();

		// restore camera position stored in the scan's attributes
		CImage cimage = m_SurfaceController.getCurrentScan();
		// Only attribute 310 is checked for presence. Attributes 311–317 are read on the
		// assumption that they were stored together with it.
		if (cimage == null || cimage.getAttrib(310) == null)
			return;

		double pan = cimage.getDoubleAttrib(310);
		double tilt = cimage.getDoubleAttrib(311);
		double dist = cimage.getDoubleAttrib(312);
		double fov = cimage.getDoubleAttrib(313);
		double zoom = cimage.getDoubleAttrib(314);
		double coiX = cimage.getDoubleAttrib(315);
		double coiY = cimage.getDoubleAttrib(316);
		double coiZ = cimage.getDoubleAttrib(317);

		if (m_Canvas != null)
			m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
	}

	// Actions
	private void createGUIPanel() {

		m_ActionRestore = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				restorePanels(false, true);
			}
		};

		m_ActionMaxR = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				maximizeR();
			}
		};

		m_SurfaceAndRendererPanel = new SurfaceAndRendererPanel(m_RendereringEnabled);
		m_SurfaceAndRendererPanel.setVisible(true);

		Dimension size = m_Img3DModule.getMaxSize();
		// The panel takes the module's full height but leaves room for the control panel's width.
		int w = size.width - m_ControlPanelWidth;
		int h = size.height;

		m_SurfaceAndRendererPanel.maximizeS(new Dimension(w, h));
	}

}
