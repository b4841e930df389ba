/*
 * Runs a modal two-view wizard that fits a target occlusion surface scan onto the preoperative
 * dental models of a surgery plan and stores the result. The left canvas holds the immovable
 * target and the right canvas the movable model. The user paints matching areas on both views, and
 * Fit models puts the painted regions on top of each other and runs InitAndRunICP. Next then
 * either turns the fitted scan into a new post-op occlusion overlay or moves on to the next
 * remaining dental model. Progress is tracked by the integer mode_, which the button handlers,
 * initCurrentMode and setHelpTexts read and change in a fixed order. Each fitting result is
 * captured in modelChangePerformed, and OK applies the stored matrices to the segments and saves
 * the occlusion on a background thread.
 */
package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import torrotor.icp.InitAndRunICP;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.FittingDialog;
import torrotor.surfacescan.SurfaceDeviationCalculatorF;
import torrotor.surfacescan.SurfaceFitting;
import torrotor.surfacescan.SurfaceScanSelectionDlg;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.surgery.SurgeryConstants;
import sellemex.tools.RxVersionConverter;
import sellemex.tools.SurgeryOperators;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.SurfaceParams;

public class SurgeryFittingDialog extends FittingDialog implements ModelChangeListener {

	/**
	 * Operation type given to the constructor. Types 1 and 3 take the first fitting target from
	 * upperModels_ and type 2 from lowerModels_; onOK also uses it to choose which segments to
	 * select. It stays -1 until the constructor's last steps.
	 */
	private int selectedOperationType_ = -1;
	
	private Frame owner_;
	private SurgeryUI ui_;
	private SurgeryContainer surgeryContainer_;
	private ActionController actionController_;
	
	/**
	 * Dental model overlays of the two arches as supplied by the caller. They are scanned for the
	 * initial target, for modelsToBeFitted_ and, in onOK, for the matrices to apply.
	 */
	private LinkedList<CSurfaceOverlay> upperModels_;
	private LinkedList<CSurfaceOverlay> lowerModels_;
	/**
	 * Set by Next in mode 2 to the post-op occlusion built from the fitted scan; onOK saves it
	 * only when it is non-null.
	 */
	private SurfaceOverlayModel postOpOcclusionModel_ = null;
	/**
	 * Remaining type 4, non-root, non-post-op overlays of both arches, excluding the first target.
	 * Next fills it once in mode 2, and currentModel_ indexes into it.
	 */
	private ArrayList<CSurfaceOverlay> modelsToBeFitted_;

	private int currentModel_ = -1;
	
	private JTextField 		name_;
	private JButton			selectModelButton_;
	private JButton 		browseFilesButton_;
	private JButton			fitModelsButton_;
	private JButton 		nextButton_;
	private JButton			modifyAreasButton_;
	private JToggleButton	showDeviationMapButton_;
	
	/**
	 * Full path of the STL being loaded. The name field shows only its file name part, and
	 * deleteTempFiles deletes this path.
	 */
	private String	STLImportName_;
	private String	comment_;
	/**
	 * Name of the per-import subfolder under java.io.tmpdir into which a 3oxz package entry is
	 * extracted, built from System.nanoTime. It is null when the last import was a plain STL.
	 */
	private String tempZipDir_ = null;
	
	/**
	 * Static, so the last browsed folder is reused by later dialogs until resetGUI clears it on
	 * cancel.
	 */
	public static String importDir_ = null;

	/**
	 * Segment type of the segment that received the post-op occlusion overlay. It is recorded in
	 * createPostOpOcclusionModel and later passed to getSpecificSegment to find that segment
	 * again.
	 */
	private int finalTargetOfTargetModel_;
	
	// the target, immovable shape  
	private BranchGroup targetBranchGroup_;
	private TransformGroup targetTransformGroup_;
	private CBoneSegment targetSegment_;
	private CSurfaceOverlay targetSurfaceOverlayModel_;
	private SurfaceModel	targetModel_;
	private Point3d targetCenter_;
	/**
	 * Copy of the painted ROI triangle flags, taken before fitting so that modifyAreas can repaint
	 * the same areas.
	 */
	private boolean[] targetTriangles_;
	
	// the selected, movable shape  
	private BranchGroup selectedBranchGroup_;
	private TransformGroup selectedTransformGroup_;
	private CBoneSegment selectedSegment_;
	private CSurfaceOverlay	selectedSurfaceOverlayModel_;
	private SurfaceModel selectedModel_;
	private Point3d selectedCenter_ = new Point3d();
	private boolean[] selectedTriangles_;

	/**
	 * Transform of the movable model before centring and ICP, kept so that modifyAreas can undo a
	 * fit. It is null whenever a new movable model is loaded.
	 */
	private Transform3D initTransform_;
	
	/**
	 * Camera pan, tilt and eye distance used by both canvas init methods when they reset the view
	 * around a model's centre.
	 */
	private double INIT_PAN = 0;
	private double INIT_TILT = -90;
	private double INIT_EYE_POS = 100;

	/**
	 * These hex colours match the font colours in the HTML help strings and are decoded for the
	 * canvas captions.
	 */
	private String preoperative_color_ = "#8989c2";
	private String target_occlusion_color_ = "#d7c03b";
	
	private static final String HELP_IMPORT = "<html>'Select' or 'Browse' to import the target occlusion model.</html>";
	
	private static final String HELP_FIT_TARGET_MODEL_TO_UPPER = "<html>Paint corresponding areas in upper arches of "
			+ "<b><font color=\"#8989c2\">preoperative</font></b> "
			+ "and <b><font color=\"#d7c03b\">target occlusion</font></b> models. Then Click 'Fit models'.</html>";
	
	private static final String HELP_FIT_TARGET_MODEL_TO_LOWER = "<html>Paint corresponding areas in lower arches of "
			+ "<font color=\"#8989c2\">preoperative</font> "
			+ "and <font color=\"#d7c03b\">target occlusion</font> models. Then Click 'Fit models'.</html>";
	
	private static final String HELP_VERIFY_FITTING = "<html>Verify fitting. Click 'Modify areas' to go back or "
			+ "click 'Next' to continue. Use Alt-key to rotate models.</html>";
	
	private static final String HELP_FIT_LOWER_MODEL = "<html>Paint corresponding areas in lower arches of "
			+ "<b><font color=\"#d7c03b\">target occlusion</font></b> and "
			+ "<b><font color=\"#8989c2\">preoperative</font></b> models. Then Click 'Fit models'. \n"
			+ "Use Alt-key to rotate models.</html>";
	
	private static final String HELP_FIT_UPPER_MODEL = "<html>Paint corresponding areas in upper arches of "
			+ "<b><font color=\"#d7c03b\">target occlusion</font></b> and "
			+ "<b><font color=\"#8989c2\">preoperative</font></b> models. Then Click 'Fit models'. \n"
			+ "Use Alt-key to rotate models.</html>";
	
	private static final String HELP_FINISH = "<html>Verify fitting. Click 'Modify areas' to go back or 'OK' to finish.</html>";

	/**
	 * Wizard step: 0 is import, 1 the first fit's painting and 2 its verification, then 3/5/7 are
	 * painting and 4/6/8 verification of the remaining models. modelChangePerformed enables OK
	 * only at 8 or above.
	 */
	private int mode_ = 0;
	
	private FittingCanvas3D targetCanvas_;
	private FittingCanvas3D selectedCanvas_;

	/**
	 * Builds both fitting views and the control panel, then picks the initial target model for the
	 * operation type. The order matters: resetButtons needs the buttons made by
	 * createControlPanel, and selectedOperationType_ must be set before initCurrentMode reads it.
	 */
	public SurgeryFittingDialog(Img3DModule module, SurgeryUI ui, Frame owner, String title, int operationType,
									SurgeryContainer surgeryContainer, ActionController actionController,
									LinkedList<CSurfaceOverlay> upperModels, LinkedList<CSurfaceOverlay> lowerModels) 
	{
		super(module, owner, null, title, true);
		
		owner_ = owner;
		ui_ = ui;
		surgeryContainer_ = surgeryContainer;
		actionController_ = actionController;
		// Registered so that modelChangePerformed can capture each fitting result; onOK and
		// onCancel unregister it.
		actionController_.addModelChangeListener(this);
		upperModels_ = upperModels;
		lowerModels_ = lowerModels;
		
		// true marks the left, target view. Both GUIs supply the canvases that setHelpTexts writes
		// captions to.
		targetGUI_ = new FittingGUI(true);
		selectedGUI_ = new FittingGUI(false);
		
		targetCanvas_ = targetGUI_.m_Canvas;
		selectedCanvas_ = selectedGUI_.m_Canvas;

		targetCanvas_.setSynchronizedCanvas(selectedCanvas_);
		selectedCanvas_.setSynchronizedCanvas(targetCanvas_);
		
		this.mode_ = 0;
		// Runs before the control panel exists. Mode 0 only touches the canvases and the help
		// text, so no button is needed yet.
		setHelpTexts(mode_);

		// hide the browse panels and the unused paint tools
		targetGUI_.browsePanel_.setVisible(false);
		selectedGUI_.browsePanel_.setVisible(false);
		
		targetGUI_.m_AddToROI.setVisible(false);
		selectedGUI_.m_AddToROI.setVisible(false);
		targetGUI_.m_EraserPaintbrush.setVisible(false);
		selectedGUI_.m_EraserPaintbrush.setVisible(false);				
		
		JPanel controlPanel = createControlPanel(true);
		
		JPanel guiPanel = new JPanel();
		guiPanel.setLayout(new BorderLayout());
		guiPanel.setBorder(BorderFactory.createEmptyBorder());
		guiPanel.add(controlPanel, BorderLayout.NORTH);
		guiPanel.add(targetGUI_, BorderLayout.WEST);
		guiPanel.add(selectedGUI_, BorderLayout.EAST);
		
		add(guiPanel);
		addOkCancelPanel();
		// Stays disabled until modelChangePerformed sees a fitting result in mode 8 or later.
		m_ButtonOK.setEnabled(false);
		pack();
		
		this.resetButtons();
		
		selectedOperationType_ = operationType;		
		this.initCurrentMode();
	}
	
//=====================================================================================================================
	
	private void initCurrentMode() {
		
		BranchGroup bgSelected = null;
		BranchGroup bgTarget = null;

		// When segment 20 exists, the upper-arch search only accepts overlays owned by that
		// segment.
		boolean upperJawInThreePieces = false;
		if (surgeryContainer_.getSpecificSegment(20) != null) {
			upperJawInThreePieces = true;
		}
		surgeryContainer_.getSpecificSegment(20);
		
		if (this.mode_ == 0) {
			// The first overlay of type 4 that is not on the root and has an owner segment wins.
			// If none qualifies, the target overlay stays null and createTargetGroup returns null.
			if (selectedOperationType_ == 1 || selectedOperationType_ == 3) {
				if (upperModels_ != null && upperModels_.size() > 0) {
					for (CSurfaceOverlay cso : upperModels_) {
						if (upperJawInThreePieces) {
							if ( (cso.getType() == 4)
								&& surgeryContainer_.getSpecificSegment(20).equals(surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId()))
								&& !cso.belongsToRoot()) 
							{
								targetSegment_ = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
								if (targetSegment_ != null) {
									targetSurfaceOverlayModel_ = cso;
									break;
								}
							}
						} else {
							if (cso.getType() == 4 && !cso.belongsToRoot()) {					
								targetSegment_ = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
								if (targetSegment_ != null) {
									targetSurfaceOverlayModel_ = cso;
									break;
								}
							}
						}
					}
				}
			} else if (selectedOperationType_ == 2) {
				if (lowerModels_ != null && lowerModels_.size() > 0) {
					for (CSurfaceOverlay cso : lowerModels_) {
						if (cso.getType() == 4 && !cso.belongsToRoot()) {					
							targetSegment_ = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
							if (targetSegment_ != null) {
								targetSurfaceOverlayModel_ = cso;
								break;								
							}
						}
					}
				}				
			} 
			
			// At construction no movable model is set yet, so this yields null and only the target
			// view gets a model.
			bgSelected = createSelectedGroup(null);
			bgTarget = createTargetGroup();
		}

		// Clears the right view and its SurfaceModel before loading the next overlay, so that
		// createSelectedGroup builds from the overlay instead of reusing the previous model.
		if (this.mode_ > 0) {
			initTransform_ = null;
			selectedGUI_.shapeTfGroup_.removeAllChildren();
			selectedGUI_.setSelectedSurfaceModel(null, null);
			selectedModel_ = null;
			selectedSurfaceOverlayModel_ = modelsToBeFitted_.get(currentModel_);
			selectedSegment_ = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(selectedSurfaceOverlayModel_.getId());			
			bgSelected = createSelectedGroup(null);
		} 

		if (bgTarget != null) {
			targetGUI_.shapeTfGroup_.addChild(bgTarget);
			targetGUI_.setSelectedSurfaceModel(targetModel_, targetTransformGroup_);
			this.initTargetCanvas(targetGUI_);
		}
		if (bgSelected != null) {
			selectedGUI_.shapeTfGroup_.addChild(bgSelected);
			selectedGUI_.setSelectedSurfaceModel(selectedModel_, selectedTransformGroup_);
			this.initSelectedCanvas(selectedGUI_);
		}

		// Paint mode is only switched on here when both sides were built in this call; in later
		// modes resetButtons turns the paint tools on instead.
		if (bgTarget != null && bgSelected != null) {
			targetGUI_.setCanvasToPaintMode();
			selectedGUI_.setCanvasToPaintMode();
		}
		
		this.setHelpTexts(mode_);
	}
	
	/**
	 * Mode 0 allows only picking or browsing a model. Any other mode enables fitting, navigation,
	 * the deviation map and painting, and callers then disable the single buttons that the current
	 * step must not offer.
	 */
	private void resetButtons() {
		
		if (this.mode_ == 0) {
			selectModelButton_.setEnabled(true);
			browseFilesButton_.setEnabled(true);

			nextButton_.setEnabled(false);
			fitModelsButton_.setEnabled(false);
			modifyAreasButton_.setEnabled(false);
			showDeviationMapButton_.setEnabled(false);
			
			enableAreaModificationTools(false);
			
		} else {
			selectModelButton_.setEnabled(false);
			browseFilesButton_.setEnabled(false);		
			fitModelsButton_.setEnabled(true);
			
			nextButton_.setEnabled(true);
			modifyAreasButton_.setEnabled(true);
			showDeviationMapButton_.setEnabled(true);
			
			enableAreaModificationTools(true);			
		}
		
	}
			
	/**
	 * Frames the camera on targetCenter_, so createTargetGroup must have run first.
	 */
	private void initTargetCanvas(FittingGUI gui) {
		
		gui.m_Canvas.setZoom(0.13);
		gui.m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);

		gui.m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, targetCenter_.x, targetCenter_.y, targetCenter_.z, INIT_EYE_POS);
		gui.m_Canvas.resetCamera(); 
	}

	private void initSelectedCanvas(FittingGUI gui) {
		
		gui.m_Canvas.setZoom(0.13);
		gui.m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);

		gui.m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, selectedCenter_.x, selectedCenter_.y, selectedCenter_.z, INIT_EYE_POS);
		gui.m_Canvas.resetCamera();
	}
		
	/**
	 * Wraps the target overlay's mesh in a transform group set to its init matrix and records the
	 * transformed bounding-box centre in targetCenter_. Returns null when no target overlay was
	 * found.
	 */
	private BranchGroup createTargetGroup() {
		
		if (targetSurfaceOverlayModel_ == null) return null;
		
		targetTransformGroup_ = new TransformGroup();
		// The read and write capabilities let ICP and the fitting code get and set this transform
		// while the scene is live.
		targetTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		targetTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		
		ArrayList<Point3d> corners = new ArrayList<Point3d>();
		ArrayList<Transform3D> transforms = new ArrayList<Transform3D>();
		
		targetModel_ = new SurfaceModel(targetSurfaceOverlayModel_);
		targetModel_.setSurfaceColor(targetSurfaceOverlayModel_.getColor(), null);
		Shape3D shape = targetModel_.getShape3D();

		Appearance ap = createAppearance(targetSurfaceOverlayModel_.getColor());
		shape.setAppearance(ap);
		
		Transform3D tfx = new Transform3D(getInitMatrix(targetSurfaceOverlayModel_));
		
		targetTransformGroup_.setTransform(tfx);
		targetTransformGroup_.addChild(shape);
		BoundingBox bb = new BoundingBox(shape.getBounds());
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);
		// Each corner is paired with the same transform, so findCenterOfShapes maps both corners
		// into view coordinates.
		corners.add(lower);
		corners.add(upper);
		transforms.add(tfx);
		transforms.add(tfx);
		
		targetCenter_ = findCenterOfShapes(corners, transforms);

		targetBranchGroup_ = new BranchGroup();
		// ALLOW_DETACH lets the branch be removed and added again, as the deviation map toggle
		// does.
		targetBranchGroup_.setCapability(BranchGroup.ALLOW_DETACH);
		targetBranchGroup_.addChild(targetTransformGroup_);
		
		return targetBranchGroup_;
	}
	
	/**
	 * Builds the movable side. An already loaded selectedModel_, that is an imported scan, is
	 * coloured with the target occlusion colour and placed with tfx. Otherwise a model is built
	 * from selectedSurfaceOverlayModel_, and its init matrix replaces tfx. Returns null when
	 * neither is present; a null tfx means identity.
	 */
	private BranchGroup createSelectedGroup(Transform3D tfx) {

		selectedTransformGroup_ = new TransformGroup();
		selectedTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		selectedTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		
		ArrayList<Point3d> corners = new ArrayList<Point3d>();
		ArrayList<Transform3D> transforms = new ArrayList<Transform3D>();
		
		Shape3D shape = null;
		if (selectedModel_ != null) {
			shape = selectedModel_.getShape3D();
			Appearance ap = createAppearance(SurgeryConstants.COLOR_TARGET_OCCLUSION_MODEL);
			shape.setAppearance(ap);
			selectedModel_.setSurfaceColor(SurgeryConstants.COLOR_TARGET_OCCLUSION_MODEL, null);
			
		} else if (selectedSurfaceOverlayModel_ != null) {
			selectedModel_ = new SurfaceModel(selectedSurfaceOverlayModel_);
			selectedModel_.setSurfaceColor(selectedSurfaceOverlayModel_.getColor(), null);
			shape = selectedModel_.getShape3D();

			Appearance ap = createAppearance(selectedSurfaceOverlayModel_.getColor());
			shape.setAppearance(ap);
			// The tfx argument is discarded here, so overlays are always shown at their stored
			// position.
			tfx = new Transform3D(getInitMatrix(selectedSurfaceOverlayModel_));
		} else {
			return null;
		}
		
		if (selectedModel_ == null) return null;
		if (tfx == null) tfx = new Transform3D();
		selectedTransformGroup_.setTransform(tfx);
		selectedTransformGroup_.addChild(shape);

		BoundingBox bb = new BoundingBox(shape.getBounds());
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);
		corners.add(lower);
		corners.add(upper);
		transforms.add(tfx);
		transforms.add(tfx);

		selectedCenter_ = findCenterOfShapes(corners, transforms);
		
		selectedBranchGroup_ = new BranchGroup();
		selectedBranchGroup_.setCapability(BranchGroup.ALLOW_DETACH);
		selectedBranchGroup_.addChild(selectedTransformGroup_);
		
		return selectedBranchGroup_;
	}
		
	/**
	 * Transforms each corner by its own transform and returns the centre of the axis-aligned box
	 * around the results. With corners (0,0,0) and (10,20,30) under identity, the result is
	 * (5,10,15). With an empty list, the start values of plus and minus 10000 give (0,0,0).
	 */
	private Point3d findCenterOfShapes(ArrayList<Point3d> corners, ArrayList<Transform3D> tfx) {
		
		double minX = 10000, minY = 10000, minZ = 10000, maxX = -10000, maxY = -10000, maxZ = -10000;

		if (corners.size() > 0) {
			for (int i=0; i<corners.size(); i++) {
				// Copied so that the caller's corner points stay untransformed.
				Point3d p = new Point3d(corners.get(i));

				tfx.get(i).transform(p);

				if (p.x > maxX) maxX = p.x;
				if (p.x < minX) minX = p.x;
				if (p.y > maxY) maxY = p.y;
				if (p.y < minY) minY = p.y;
				if (p.z > maxZ) maxZ = p.z;
				if (p.z < minZ) minZ = p.z;
			}
		}

		Point3d center = new Point3d( minX + ((maxX - minX)/2) , minY + ((maxY - minY)/2), minZ + ((maxZ - minZ)/2) );
		return center;
	}
	
	/**
	 * Shows a newly chosen scan in the right view. An imported model without an orientation first
	 * gets one from a modal orientation dialog. The model is then placed with a 180 degree turn
	 * about Z applied after that orientation.
	 */
	private void addModelToView(SurfaceModel sm) {
		
		initTransform_ = null;
		selectedGUI_.shapeTfGroup_.removeAllChildren();
		selectedGUI_.setSelectedSurfaceModel(null, null);
		
		if ((sm.getOrientation() == null) && sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			// Dropping always-on-top lets the orientation dialog appear above this dialog;
			// always-on-top is restored after that dialog closes.
			setAlwaysOnTop(false);
			SurgeryOrientationDialog orientationDialog = new SurgeryOrientationDialog(ui_,
					owner_, SurgeryConstants.COLOR_TARGET_OCCLUSION_MODEL, sm, "Define Orientation",
					true);
			orientationDialog.setPreferredSize(new Dimension(700, 700));
			orientationDialog.setMinimumSize(new Dimension(700, 700));
			orientationDialog.setLocationRelativeTo(this.owner_);		
			orientationDialog.setAlwaysOnTop(true);		
			orientationDialog.setVisible(true);		
			setAlwaysOnTop(true);
		}
		
		Transform3D orientation = new Transform3D();
		if (sm.getOrientation() != null) {
			orientation = new Transform3D(sm.getOrientation());
		}
		
		Transform3D tfx = new Transform3D();
		// rotZ of -180 degrees negates x and y, so a vertex at (1,2,3) in the oriented model ends
		// at (-1,-2,3). Because mul appends the orientation, the orientation is applied first.
		tfx.rotZ(Math.toRadians(-180));
		
		tfx.mul(orientation);
		
		if (selectedGUI_.shapeTfGroup_.numChildren() > 0) {
			selectedGUI_.shapeTfGroup_.removeAllChildren();
		}

		selectedBranchGroup_ = createSelectedGroup(tfx);
		selectedGUI_.shapeTfGroup_.addChild(selectedBranchGroup_);
		selectedGUI_.setSelectedSurfaceModel(sm, selectedTransformGroup_);
		
		initSelectedCanvas(selectedGUI_);
		
		// Once both sides hold a model, the wizard leaves mode 0, and the callers then set mode_
		// to 1 themselves. For the first fit, only Fit models and painting stay usable.
		if (targetBranchGroup_ != null && selectedBranchGroup_ != null) {
			this.mode_++;
			resetButtons();
			showDeviationMapButton_.setEnabled(false);
			modifyAreasButton_.setEnabled(false);			
			nextButton_.setEnabled(false);
		}
	}
	
	/**
	 * Sets the two canvas captions and the dialog help text for a mode. In mode 1 the left view is
	 * labelled preoperative, and the arch wording follows the target overlay's data position. In
	 * modes 3, 5 and 7 the labels swap and the wording follows the movable overlay, so that
	 * overlay must be set. Both views are repainted to show the new captions.
	 */
	private void setHelpTexts(int mode) {
		RxLogWriter.LOG.error("mode_: " + this.mode_);
		
		if (mode == 0) {					
			targetCanvas_.setHelpText("", Color.BLACK);
			selectedCanvas_.setHelpText("", Color.BLACK);
			setHelpText(HELP_IMPORT);
		}
		
		if (mode == 1) {					
			targetCanvas_.setHelpText("Preoperative", Color.decode(preoperative_color_));
			selectedCanvas_.setHelpText("Target occlusion", Color.decode(target_occlusion_color_));

			// Data position 1 selects the upper-arch text; any other value selects the lower-arch
			// text.
			if (targetSurfaceOverlayModel_.getDataPosition() == 1) {
				setHelpText(HELP_FIT_TARGET_MODEL_TO_UPPER);
			} else {
				setHelpText(HELP_FIT_TARGET_MODEL_TO_LOWER);
			}
		}
		
		if (mode == 2 || mode == 4 || mode == 6) {					
			targetCanvas_.setHelpText("", Color.BLACK);
			selectedCanvas_.setHelpText("", Color.BLACK);
			setHelpText(HELP_VERIFY_FITTING);
		}
		
		if (mode == 3 || mode == 5) {					
			targetCanvas_.setHelpText("Target occlusion", Color.decode(target_occlusion_color_));
			selectedCanvas_.setHelpText("Preoperative", Color.decode(preoperative_color_));
			if (selectedSurfaceOverlayModel_.getDataPosition() == 1) {
				setHelpText(HELP_FIT_UPPER_MODEL);
			} else {
				setHelpText(HELP_FIT_LOWER_MODEL);
			}
		}
		
		if (mode == 7) {					
			targetCanvas_.setHelpText("Target occlusion", Color.decode(target_occlusion_color_));
			selectedCanvas_.setHelpText("Preoperative", Color.decode(preoperative_color_));
			if (selectedSurfaceOverlayModel_.getDataPosition() == 1) {
				setHelpText(HELP_FIT_UPPER_MODEL);
			} else {
				setHelpText(HELP_FIT_LOWER_MODEL);
			}
		}
		
		if (mode == 8) {					
			targetCanvas_.setHelpText("", Color.BLACK);
			selectedCanvas_.setHelpText("", Color.BLACK);
			setHelpText(HELP_FINISH);
		}
		
		targetCanvas_.getView().repaint();
		selectedCanvas_.getView().repaint();		
	}

	/**
	 * Creates the file field and import buttons when fileAdding is true, then the fitting buttons,
	 * and wires their handlers into the mode sequence. The buttons are stored in fields that
	 * resetButtons and the handlers rely on.
	 */
	private JPanel createControlPanel(boolean fileAdding) {
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		controlPanel.setAlignmentY(TOP_ALIGNMENT);

		if (fileAdding) {
			name_ = new JTextField(ResImg3D.MSG_STLIMPORT_FILENAME, 30);
			name_.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// The full path is kept for loading and deletion, while the field is cut down
					// to the file name below.
					STLImportName_ = new String(name_.getText());
				
					int pos = 0;
					// Searches backwards for the last slash or backslash, leaving indices 0 and 1
					// unchecked. For "C:\scans\a.stl", pos is 8 and the field shows "a.stl".
					for (int i = STLImportName_.length() - 1; i > 1; i--) {
						if (STLImportName_.charAt(i) == '\\' || STLImportName_.charAt(i) == '/') {
							pos = i;
							break;
						}
					}
				
					name_.setText(STLImportName_.substring(pos + 1, STLImportName_.length()));

					// Loading runs off the event thread. On success the model goes to the right
					// view and the wizard moves to mode 1.
					Thread loader = new Thread(new Runnable() {
						public void run() {
							selectedModel_ = loadSTL(STLImportName_);	
							// loadSTL has already reported the failure
							if (selectedModel_ == null) return;
							selectedModel_.setShowTexture(false, null);
							selectedModel_.setSurfaceColor(SurgeryConstants.COLOR_TARGET_OCCLUSION_MODEL, null);
							addModelToView(selectedModel_);
							mode_ = 1;
							setHelpTexts(mode_);
						}
					});		
					loader.start();					
				}
			});
			int h = name_.getPreferredSize().height + 4;
			name_.setMinimumSize(new Dimension(430, h));
			name_.setPreferredSize(new Dimension(430, h));
			name_.setMaximumSize(new Dimension(430, h));
			name_.setSize(new Dimension(430, h));
		
			browseFilesButton_ = new JButton("Browse...");
			browseFilesButton_.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					
					// Only STL files and 3oxz packages are offered.
					RxFileFilter ff = new RxFileFilter(new String[] { "stl", "3oxz" } );
				
					File importDir = null;
					if (importDir_ != null)
						importDir = new File(importDir_);
				
					File[] files = UITools.openFileChooser(SurgeryFittingDialog.this, ff, importDir, ResImg3D.L_STLIMPORT, 
							RxText.L_OPEN, false, true, false, false, true);
				
					if (files != null && files.length > 0) {
						// Remembered so that the next file chooser opens in the same folder.
						importDir_ = files[0].getParent();
					
						String names;
					
						names = files[0].getAbsolutePath();
						LinkedList<String> stl_fnames = new LinkedList<String>();
						LinkedList<String> stl_names = new LinkedList<String>();
						ZipFile zipFile = null;
						List fileHeaderList = null;
						int list_sel = 0;
					
						// Any previous extraction is deleted, and the handler waits for that
						// before it makes a new temp folder name.
						if (tempZipDir_ != null)
							deleteTempFiles(true);

						tempZipDir_ = null;
						// A 3oxz package is opened as a zip. Its STL entries are listed and the
						// chosen one is extracted into a fresh temp folder, after which names
						// holds the extracted path.
						if (names.toLowerCase().endsWith("3oxz")) {
							tempZipDir_ = Long.toString(System.nanoTime());
						
							try {
								zipFile = new ZipFile(names);
								names = null;
							
								if (zipFile.isEncrypted()) {
									zipFile.setPassword("<zip-password>");
								}
							
								fileHeaderList = zipFile.getFileHeaders();
								for (int i = 0; i < fileHeaderList.size(); i++) {
									FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
									// Entries whose names would resolve outside the temp folder,
									// for example through "..", are not listed, so only paths
									// under that folder can be extracted.
									if (fileHeader.getFileName().toLowerCase().endsWith(".stl")
											&& isInsideFolder(System.getProperty("java.io.tmpdir") + tempZipDir_, fileHeader.getFileName())) {
										String temp_name = System.getProperty("java.io.tmpdir") + tempZipDir_ + FileTools.getFileSeparator() + fileHeader.getFileName();
										stl_fnames.add(temp_name);
										stl_names.add(fileHeader.getFileName());
									}
								}
							} catch (ZipException e1) {
								RxLogWriter.LOG.catching(e1);
								JOptionPane.showMessageDialog(SurgeryFittingDialog.this, e1.getMessage(), ResImg3D.MSG_STLIMPORT_ERROR_READING_PACKAGE, JOptionPane.ERROR_MESSAGE);
								browseFilesButton_.setSelected(false);							
								return;
							}
							// With several STL entries the user picks one, and cancelling ends the
							// import. c is the position of the chosen name, which also indexes
							// stl_fnames because both lists are filled together.
							if (stl_names.size() > 1) {
								Object[] name_array = stl_names.toArray();
								Object sel = JOptionPane.showInputDialog(SurgeryFittingDialog.this, ResImg3D.MSG_STLIMPORT_FROM_PACKAGE,
										ResImg3D.L_STLIMPORT_FROM_PACKAGE, JOptionPane.QUESTION_MESSAGE, null, name_array, name_array[0]);
								if (sel == null) return;
								int c = 0;
								for (Object name : name_array) {
									if (name.equals(sel))
										break;
									c++;
								}
								list_sel = c;
								names = stl_fnames.get(c);
							} else if (stl_names.size() > 0)
								names = stl_fnames.getFirst();
							else {
								JOptionPane.showMessageDialog(SurgeryFittingDialog.this,
									null, ResImg3D.MSG_STLIMPORT_NO_FILES_IN_PACKAGE, JOptionPane.ERROR_MESSAGE);
								browseFilesButton_.setSelected(false);							
								return;
							}
							if (zipFile != null && names != null) {
								FileHeader fileHeader = null;
								// Finds the header whose name matches the chosen entry, so that
								// only that file is extracted.
								for (int i = 0; i < fileHeaderList.size(); i++) {
									fileHeader = (FileHeader) fileHeaderList.get(i);
									if (fileHeader.getFileName().equals(stl_names.get(list_sel)))
										break;
								}
								try {
									zipFile.extractFile(fileHeader, System.getProperty("java.io.tmpdir") + tempZipDir_);
								} catch (ZipException e1) {
									RxLogWriter.LOG.error(e1);
									browseFilesButton_.setSelected(false);							
									JOptionPane.showMessageDialog(SurgeryFittingDialog.this, e1.getMessage(), ResImg3D.MSG_STLIMPORT_ERROR_EXTRACTING_PACKAGE, JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
						}
						File file = new File(names);
						// comment_ keeps the file name for the comment text of the post-op
						// overlay.
						comment_= file.getName();											
					
						name_.setText(names);
						// Calls the name field's listener directly, so Browse and typing a path
						// load through the same code.
						name_.getActionListeners()[0].actionPerformed(ae);
					
						browseFilesButton_.setSelected(false);							
					}
				}
			});
		
			selectModelButton_ = new JButton(RxText.L_SELECT + "...");
			selectModelButton_.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					selectTargetOcclusion();
				}
			});
		
			controlPanel.add(name_);
			controlPanel.add(Box.createHorizontalStrut(10));
			controlPanel.add(browseFilesButton_);
			controlPanel.add(Box.createHorizontalStrut(10));
			controlPanel.add(selectModelButton_);
			controlPanel.add(Box.createHorizontalStrut(140));
		}
				
		// resetButtons first enables the step's buttons, and fitAfterToBefore then disables what
		// the verification step must not offer.
		AbstractAction action = new AbstractAction("Fit models", null) {
			public void actionPerformed(ActionEvent e) {
				resetButtons();
				fitAfterToBefore();
            }            
        };
        fitModelsButton_ = new JButton(action);
        fitModelsButton_.setOpaque(false);
        
        action = new AbstractAction("Next", null) {
			// In mode 2, Next turns the fitted scan into the post-op occlusion and starts fitting
			// the remaining models against it. In later verification modes it advances mode_ and
			// currentModel_ to the next model.
			public void actionPerformed(ActionEvent e) {
				resetButtons();
								
				if (mode_ == 2) {
					
					postOpOcclusionModel_ = createPostOpOcclusionModel();
					if (postOpOcclusionModel_ != null) {
						mode_ = 3;
						
						// The start mode depends on the number of upper models: 3 by default, 5
						// with two and 7 with one. Each fit and each later Next adds 1, so
						// starting from 3 three models are fitted before mode 8, from 5 two, and
						// from 7 one.
						if (upperModels_.size() == 2) {
							mode_ = 5;
						}
						if (upperModels_.size() == 1) {
							mode_ = 7;
						}
						
						browseFilesButton_.setEnabled(false);
						selectModelButton_.setEnabled(false);
						
						// build up list of CSurfaceOverlay models that are left, excl. the target model
						modelsToBeFitted_ = new ArrayList<CSurfaceOverlay>();
						// Upper models come first, then lower ones, each in list order. Root
						// overlays and post-op dental models are left out.
						if (upperModels_ != null && upperModels_.size() > 0) {
							for (CSurfaceOverlay cso : upperModels_) {
								if (cso.getType() == 4 && !cso.belongsToRoot() && 
										cso.getId() != targetSurfaceOverlayModel_.getId() && 
										!cso.isPostOpDentalModel()) {
									modelsToBeFitted_.add(cso);
								}
							}						
						}
						if (lowerModels_ != null && lowerModels_.size() > 0) {
							for (CSurfaceOverlay cso : lowerModels_) {
								if (cso.getType() == 4 && !cso.belongsToRoot() && 
										cso.getId() != targetSurfaceOverlayModel_.getId() &&
										!cso.isPostOpDentalModel()) {
									modelsToBeFitted_.add(cso);
								}
							}						
						}

						// keep the current target model visible next to the target occlusion
						SurfaceModel currentTarget = new SurfaceModel(targetSurfaceOverlayModel_);
						// A separate copy of the old target is drawn at its init position beside
						// the occlusion. It is not registered with the GUI, so painting and
						// fitting use only the occlusion.
						currentTarget.setSurfaceColor(targetSurfaceOverlayModel_.getColor(), null);
						Shape3D shape = currentTarget.getShape3D();
						Appearance ap = createAppearance(targetSurfaceOverlayModel_.getColor());
						shape.setAppearance(ap);

						Transform3D tfx;
						tfx = new Transform3D(getInitMatrix(targetSurfaceOverlayModel_));						
						TransformGroup currentTargetTransformGroup = new TransformGroup(tfx);
						currentTargetTransformGroup.addChild(shape);

						BranchGroup currentTargetBg = new BranchGroup();
						currentTargetBg.setCapability(BranchGroup.ALLOW_DETACH);
						currentTargetBg.addChild(currentTargetTransformGroup);
						
						// the target occlusion becomes the new target model
						targetGUI_.shapeTfGroup_.removeAllChildren();
						targetGUI_.setSelectedSurfaceModel(null, null);
						targetModel_ = null;
						// The occlusion's owner segment, found again by the type recorded in
						// createPostOpOcclusionModel, becomes the target segment.
						targetSegment_ = surgeryContainer_.getSpecificSegment(finalTargetOfTargetModel_);
						targetSurfaceOverlayModel_ = postOpOcclusionModel_.getSurfaceOverlay();
						
						BranchGroup bgTarget = createTargetGroup();

						targetGUI_.shapeTfGroup_.addChild(bgTarget);
						targetGUI_.shapeTfGroup_.addChild(currentTargetBg);

						targetGUI_.setSelectedSurfaceModel(targetModel_, targetTransformGroup_);
						
						initTargetCanvas(targetGUI_);
						
						// Starts at the first remaining model, which initCurrentMode then loads
						// into the right view.
						currentModel_ = 0;
						nextButton_.setEnabled(false);
						modifyAreasButton_.setEnabled(false);
						showDeviationMapButton_.setEnabled(false);
						
						initCurrentMode();
					}
				} else {
					// Verification of one model is done, so the wizard steps to the next painting
					// mode. setHelpTexts runs here before the next overlay is loaded, and
					// initCurrentMode repeats it afterwards.
					mode_++;
					setHelpTexts(mode_);
					
					// initCurrentMode reads modelsToBeFitted_ at this index, so it must stay below
					// the list size; fitAfterToBefore disables Next after the last model is
					// fitted.
					currentModel_++;
	
					nextButton_.setEnabled(false);
					modifyAreasButton_.setEnabled(false);
					showDeviationMapButton_.setEnabled(false);
					
					initCurrentMode();	
				}
            }            
        };
        nextButton_ = new JButton(action);
        nextButton_.setOpaque(false);
        
        // Modify areas undoes the last fit and returns to that fit's painting mode.
        action = new AbstractAction("Modify areas", null) {
        	
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				resetButtons();
				modifyAreas();
			}
		};
		modifyAreasButton_ = new JButton(action);
		modifyAreasButton_.setOpaque(false);
		
		// When pressed, the toggle colours the movable model by its distance to the target and
		// detaches the target. When released, it restores the target and the flat colour.
		action = new AbstractAction("Show deviation map", null) {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				resetButtons();
				
				enableAreaModificationTools(false);
				
				if (b.isSelected()) {
					int returnValue = showDeviationMap();
					// A return of 1 is success; -1 and -2 mean the movable or the target view has
					// no model, and 0 means the calculation threw.
					if (returnValue == 1) {			
						// After a fit the movable branch sits in the left view, so detaching the
						// target leaves the coloured movable model uncovered.
						targetGUI_.shapeTfGroup_.removeChild(targetBranchGroup_);
						// let user determine next step if after deviation map 
						modifyAreasButton_.setEnabled(false);
						nextButton_.setEnabled(false);
						fitModelsButton_.setEnabled(false);
					} else {				
						if (returnValue == -1) {
							JOptionPane.showMessageDialog(owner_, "After group does not contain a dental model", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
						} else if (returnValue == -2) {
							JOptionPane.showMessageDialog(owner_, "Before group does not contain a dental model", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(owner_, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
						} 
						b.setSelected(false);
						modifyAreasButton_.setEnabled(true);
						fitModelsButton_.setEnabled(false);
						nextButton_.setEnabled(true);
						// Next stays off once currentModel_ has reached the end of the remaining
						// models.
						if (modelsToBeFitted_ != null && currentModel_ >= modelsToBeFitted_.size()) {
							nextButton_.setEnabled(false);
						}
					}
				} else {
					// Adds the target back only if the map step detached it.
					if (targetBranchGroup_.getParent() == null) 
						targetGUI_.shapeTfGroup_.addChild(targetBranchGroup_);
					
					SurfaceModel sm = selectedGUI_.getSelectedSurfaceModel();
					sm.setShowColorMap(false);
					sm.setSurfaceColor(sm.getSurfaceColor(), null);
					targetGUI_.m_Canvas.deviationScaleImage_ = null;
					b.setSelected(false);
					modifyAreasButton_.setEnabled(true);
					fitModelsButton_.setEnabled(false);
					nextButton_.setEnabled(true);
					if (modelsToBeFitted_ != null && currentModel_ >= modelsToBeFitted_.size()) {
						nextButton_.setEnabled(false);
					}
				}
			}
		};
		showDeviationMapButton_ = new JToggleButton(action);
		showDeviationMapButton_.setOpaque(false);
		// Gives the toggle the same height as the Fit models button.
		Dimension dimShowDeviation = new Dimension(showDeviationMapButton_.getPreferredSize());
        dimShowDeviation.height = fitModelsButton_.getPreferredSize().height;
        showDeviationMapButton_.setMinimumSize(dimShowDeviation);
		showDeviationMapButton_.setPreferredSize(dimShowDeviation);
		showDeviationMapButton_.setMaximumSize(dimShowDeviation);
		showDeviationMapButton_.setSize(dimShowDeviation);
        showDeviationMapButton_.setAlignmentX(LEFT_ALIGNMENT);
        
		controlPanel.add(fitModelsButton_);
		controlPanel.add(Box.createHorizontalStrut(10));
		controlPanel.add(modifyAreasButton_);
		controlPanel.add(Box.createHorizontalStrut(10));
		controlPanel.add(nextButton_);
		controlPanel.add(Box.createHorizontalStrut(10));
		
        // The panel gets 7 pixels of extra height over its preferred size.
        Dimension dim = new Dimension((int) controlPanel.getPreferredSize().getWidth(), (int) (controlPanel
                .getPreferredSize().getHeight() + 7));
        controlPanel.setPreferredSize(dim);
        controlPanel.setMinimumSize(dim);
		
		return controlPanel;
	}

	/**
	 * Lets the user pick an existing surface scan of the patient, loads it with pixel data and
	 * shows it as the movable model, which moves the wizard to mode 1. A return value other than
	 * 0, or no selection, leaves the state unchanged, and load errors are logged.
	 */
	private void selectTargetOcclusion() {
		setAlwaysOnTop(false);
		SurfaceScanSelectionDlg sssd =
				new SurfaceScanSelectionDlg(this, m_Module.m_ImagingProxy, m_Module.m_CPatient, true, true, true);
		sssd.setPreferredSize(new Dimension(400, 400));  
		sssd.setMinimumSize(new Dimension(400, 400));
		sssd.setLocationRelativeTo(this);
		sssd.setVisible(true);		
		sssd.setAlwaysOnTop(true);
		if (sssd.getReturnValue() == 0) {
			CImage cimage = sssd.getSelectedImage();
			if (cimage != null) {
				try {
					boolean getPixels = true;
					boolean getThumbnail = false;
					// The image chosen in the dialog is fetched again, with pixels and without a
					// thumbnail, before a SurfaceModel is built from it.
					cimage = m_Module.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);	

					SurfaceParams surfaceParams = new SurfaceParams();
					surfaceParams.setImageID(cimage.getImageID());
					surfaceParams.setName("");
					
					selectedModel_  = new SurfaceModel(cimage);
					addModelToView(selectedModel_);
					
					mode_ = 1;
					setHelpTexts(mode_);
					
					selectModelButton_.setSelected(false);
				} catch (Exception ex) {
					selectModelButton_.setSelected(false);
					RxLogWriter.LOG.error(ex);
				}
			}
		}
		setAlwaysOnTop(true);
	}

	/**
	 * Returns the root segment's head orientation in world multiplied by the overlay's matrix 2,
	 * using identity for either one when it is absent. The movement is therefore applied first and
	 * the orientation second.
	 */
	private Matrix4d getInitMatrix(CSurfaceOverlay cso) {
		// root segment orientation * movement matrix
		Matrix4d movement_matrix = new Matrix4d();
		movement_matrix.setIdentity();
		if (cso.getMatrix(2) != null) {
			movement_matrix = cso.getMatrix(2);
		}
	
		Matrix4d orientation = new Matrix4d();
		orientation.setIdentity();
		if (surgeryContainer_.getRootSegment().getHeadOrientationInWorld() != null) {
			orientation = surgeryContainer_.getRootSegment().getHeadOrientationInWorld();
		}
		
		orientation.mul(movement_matrix);
		
		return orientation;
	}
	
	/**
	 * Fits the movable model to the target using the painted areas. It collects both fitting point
	 * sets, translates the movable model so that its painted centroid lies on the target's, shows
	 * it in the left view and runs InitAndRunICP. It warns and stops when either model or either
	 * point set is missing; on success mode_ goes up by one.
	 */
	private void fitAfterToBefore() {

		if (targetModel_ == null) {
			JOptionPane.showMessageDialog(owner_, "The target model is missing (model on the left).", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (selectedModel_ == null) {
			JOptionPane.showMessageDialog(owner_, "The model to be fitted s missing (model on the right).", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		if (targetGUI_.getSelectedSurfaceModel() != null && selectedGUI_.getSelectedSurfaceModel() != null) {
			
			SurfaceModel smTarget = targetGUI_.getSelectedSurfaceModel();
			Point3d[] fittingGroupPointsTarget_ = null;
			Point3d[] fittingGroupPointsSelected_ = null;
			
			// before
			if (smTarget.getROITriangles() != null) {
				// The painted triangle flags are copied before the fitting group is built, so that
				// modifyAreas can restore the same painting.
				targetTriangles_ = new boolean[smTarget.getROITriangles().length];
				System.arraycopy(smTarget.getROITriangles(), 0, targetTriangles_, 0, targetTriangles_.length);
				// The painted ROI is turned into fitting group points, those points are copied
				// out, and the group is cleared again, so the model keeps no fitting group.
				smTarget.addROIToFittingGroup(null, SurfaceFitting.FITGroup.BEFORE.ordinal(), Color.BLUE);
				fittingGroupPointsTarget_ = new Point3d[smTarget.getFittingGroupPoints().length];
				System.arraycopy(smTarget.getFittingGroupPoints(), 0, fittingGroupPointsTarget_, 0, fittingGroupPointsTarget_.length);
				smTarget.clearFittingGroup(null);
			}

			SurfaceModel smSelected = selectedGUI_.getSelectedSurfaceModel();
		
			// after
			if (smSelected.getROITriangles() != null) {
				
				selectedTriangles_ = new boolean[smSelected.getROITriangles().length];
				System.arraycopy(smSelected.getROITriangles(), 0, selectedTriangles_, 0, selectedTriangles_.length);
				smSelected.addROIToFittingGroup(null, SurfaceFitting.FITGroup.AFTER.ordinal(), Color.GREEN);
				fittingGroupPointsSelected_ = new Point3d[smSelected.getFittingGroupPoints().length];
				System.arraycopy(smSelected.getFittingGroupPoints(), 0, fittingGroupPointsSelected_, 0, fittingGroupPointsSelected_.length);
				smSelected.clearFittingGroup(null);
			} 
			// Both sides need at least one painted point; otherwise the fit stops before any
			// transform changes.
			if (fittingGroupPointsTarget_ == null || fittingGroupPointsTarget_.length <= 0 ||
				fittingGroupPointsSelected_ == null || fittingGroupPointsSelected_.length <= 0) {
				JOptionPane.showMessageDialog(owner_, "Both groups must contain selected points.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				nextButton_.setEnabled(false);
				modifyAreasButton_.setEnabled(false);
				return;					
			}

			// store the original position of the after model
			selectedGUI_.shapeTfGroup_.removeAllChildren();
			Transform3D tfx = new Transform3D();
			selectedTransformGroup_.getTransform(tfx);
			initTransform_ = new Transform3D(tfx);

			// first, move selected model to center of its ROI
			Transform3D tempTfx = new Transform3D();
			selectedTransformGroup_.getTransform(tempTfx);
			// The centroid is taken in view coordinates, so the current transform is applied to
			// each point.
			Vector3d center = findCenterOfSelectedPoints(fittingGroupPointsSelected_, tempTfx);
			Transform3D selectedCenter = new Transform3D();
			selectedCenter.setTranslation(new Vector3d(center));
			selectedCenter.invert();
			// then, move to the center of target ROI
			tempTfx = new Transform3D();
			targetTransformGroup_.getTransform(tempTfx);
			center = findCenterOfSelectedPoints(fittingGroupPointsTarget_, tempTfx);
			Transform3D targetCenter = new Transform3D();
			targetCenter.setTranslation(new Vector3d(center));
			
			// tfx becomes targetCenter × inverse(selectedCenter) × tfx, which moves the painted
			// centroid to the origin and then onto the target's centroid. With centroids (10,0,0)
			// and (2,3,0), the net shift is (-8,3,0).
			tfx.mul(selectedCenter, tfx);
			tfx.mul(targetCenter, tfx);

			selectedTransformGroup_.setTransform(tfx);			
			
			targetGUI_.shapeTfGroup_.addChild(selectedBranchGroup_);
			// ICP refines the pose from this start, using the two point sets together with their
			// transform groups.
			InitAndRunICP icp = new InitAndRunICP(fittingGroupPointsTarget_ , null, targetTransformGroup_,
												  fittingGroupPointsSelected_, null, selectedTransformGroup_);
			icp.setActionController(actionController_);
			
			icp.onFitAfterToBefore(true);

			fitModelsButton_.setEnabled(false);
			enableAreaModificationTools(false);
			// After the last remaining model is fitted, Next is turned off.
			if (modelsToBeFitted_ != null && currentModel_ >= modelsToBeFitted_.size() - 1) {
				nextButton_.setEnabled(false);
			}
			mode_++;
			setHelpTexts(mode_);
		}
	}
			
	/**
	 * Returns the mean of the points after tfx; points (0,0,0) and (4,2,0) under identity give
	 * (2,1,0). An empty array divides by zero and yields NaN, so callers check the length first.
	 */
	private Vector3d findCenterOfSelectedPoints(Point3d[] points, Transform3D tfx) {
		
		double x = 0, y = 0, z = 0;
		  
		for (Point3d p : points) {
			Point3d pTmp = new Point3d(p);
			tfx.transform(pTmp);
			x += pTmp.x;
			y += pTmp.y;
			z += pTmp.z;
		}

		x /= (double)points.length;
		y /= (double)points.length;
		z /= (double)points.length;
		
		return new Vector3d(x, y, z);
	}

 	/**
 	 * Undoes a fit. It takes the movable branch out of the left view, repaints the saved ROI
 	 * triangles on both models, restores the pre-fit transform, puts the branch back in the right
 	 * view and steps mode_ back by one. Does nothing when either view lacks a model.
 	 */
 	private void modifyAreas() {
 		if (targetGUI_.getSelectedSurfaceModel() != null && selectedGUI_.getSelectedSurfaceModel() != null) {
 			
 			// remove temporarily the after model from the view
 			targetGUI_.shapeTfGroup_.removeChild(selectedBranchGroup_);

 			// before
 			SurfaceModel smTarget = targetGUI_.getSelectedSurfaceModel();
 	 		if (targetTriangles_ != null) {
 	 			smTarget.addPointsToROI(null, targetTriangles_, false, targetGUI_.m_ROIColor);
 	 		}
 	 		
 			// after
 			SurfaceModel smSelected = selectedGUI_.getSelectedSurfaceModel();
 	 		if (selectedTriangles_ != null) {
 	 			smSelected.addPointsToROI(null, selectedTriangles_, false, selectedGUI_.m_ROIColor);
 	 		}
 	 		
			// Without a recorded fit, the movable model keeps its current transform.
			if (initTransform_ != null) 		
				selectedTransformGroup_.setTransform(initTransform_);

			// add model back to the view
			selectedGUI_.shapeTfGroup_.addChild(selectedBranchGroup_);	 		
			
			nextButton_.setEnabled(false);
			modifyAreasButton_.setEnabled(false);
			showDeviationMapButton_.setEnabled(false);			
			
			mode_--;
			setHelpTexts(mode_);
 		}		
 	}
 	
	/**
	 * Colours the movable model by its deviation from the target. Both meshes are copied into new
	 * points and moved into view coordinates with their current transforms;
	 * SurfaceDeviationCalculatorF then computes per-vertex colours, and the left canvas gets a
	 * scale image. Returns 1 on success, -1 or -2 when the movable or the target model is missing,
	 * and 0 when the calculation throws.
	 */
	private int showDeviationMap() {
		long timer = System.currentTimeMillis();
		
		if (selectedGUI_.getSelectedSurfaceModel() == null) return -1;
		if (targetGUI_.getSelectedSurfaceModel() == null) return -2;
		
		SurfaceModel smP = selectedGUI_.getSelectedSurfaceModel();
		SurfaceModel smX = targetGUI_.getSelectedSurfaceModel();

		Point3f[] pOrig = smP.getMesh();
		Point3f[] xOrig = smX.getMesh();

		smP.getNormals();
		
		Point3f[] p = new Point3f[pOrig.length];
		Point3f[] x = new Point3f[xOrig.length];

		for (int i=0; i<pOrig.length; i++) p[i] = new Point3f(pOrig[i]);
		for (int i=0; i<xOrig.length; i++) x[i] = new Point3f(xOrig[i]);

		// take the current coordinates
		Transform3D pTfx = new Transform3D();
		selectedTransformGroup_.getTransform(pTfx);
		Transform3D xTfx = new Transform3D();
		targetTransformGroup_.getTransform(xTfx);

		// Null vertices are left as they are.
		for (int i=0; i<p.length; i++)
			if (p[i] != null)
				pTfx.transform(p[i]);

		for (int i=0; i<x.length; i++)
			if (x[i] != null)
				xTfx.transform(x[i]);

		try {
			SurfaceDeviationCalculatorF sdc = new SurfaceDeviationCalculatorF(smP, p, smX, x, timer);
			BufferedImage deviationPalette = SurfaceDeviationCalculatorF.getVerticalDeviationColorMapBeforeAfter();
			targetGUI_.m_Canvas.deviationScaleImage_ = getDeviationScaleImage(deviationPalette);
			Color3f[] colors = sdc.getBeforeAfterColorArray(0.0, 0.5, null);
			// A null colour array leaves the surface colours as they were.
			if (colors != null) {
				smP.setSurfaceColors(colors, null);
			}
		} catch (Exception ex) {
			return 0;
		}
		
		p = null;
		x = null;
		
		return 1;
	}
	
	/**
	 * Scales the palette into a 20 by 200 pixel ARGB image for the canvas legend.
	 */
	private BufferedImage getDeviationScaleImage(BufferedImage deviationPalette) {
		int w = 20;
		int h = 200;
		BufferedImage resImage = new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);
		
		Graphics2D g2d = (Graphics2D)resImage.getGraphics();
		g2d.drawImage(deviationPalette, 0,0, w,h, null);
		g2d.setColor(Color.BLACK);
		
		g2d.dispose();
		
		return resImage;
	}

	/**
	 * Turns the fitted movable scan into a new type 11 overlay on the current target segment. The
	 * fitted transform is premultiplied by the inverse of the segment's head orientation and baked
	 * into the vertices, while indices, normals and colours are copied unchanged. The overlay gets
	 * a new id and is added to the rendering view, and the segment type is kept in
	 * finalTargetOfTargetModel_.
	 */
	private SurfaceOverlayModel createPostOpOcclusionModel() {
		SurfaceModel sm = selectedGUI_.getSelectedSurfaceModel();
		SurfaceOverlay surf = new SurfaceOverlay();
		// set permanent values
		surf.setOverlayType(11);
		surf.setModel(ResImg.L_DENTAL_MODEL);
		surf.setColor(SurgeryConstants.COLOR_TARGET_OCCLUSION_MODEL.getRGB());
		// Operation type 2 gives data position 2; every other type gives 1.
		if (selectedOperationType_ == 2)
			surf.setDataPosition(2);
		else
			surf.setDataPosition(1);
		
		// set stl file comment
		if (comment_ != null) {
			// Only the last path part of comment_ is stored.
			File file = new File(comment_);
			String comment = file.getName();
		
			surf.setCommentText(comment);
		} else {
			surf.setCommentText("Target occlusion");
		}
		
		// set transform to file's own local coordinates, not to on screen coordinates
			Transform3D fitting_result = new Transform3D();
			selectedTransformGroup_.getTransform(fitting_result);
			Matrix4d fitting_matrix = new Matrix4d();
			fitting_result.get(fitting_matrix);
			Matrix4d orientation_matrix = targetSegment_.getHeadOrientationInWorld();
			if (orientation_matrix == null) {
				orientation_matrix = new Matrix4d();
				orientation_matrix.setIdentity();
			}
			orientation_matrix.invert();
			// fitting = inverse(orientation) × fitting, which removes the head orientation from
			// the on-screen transform so the vertices end up in the segment's own frame.
			fitting_matrix.mul(orientation_matrix, fitting_matrix);
		// set transformed vertices	
			Point3f[] new_mesh = new Point3f[sm.getMesh().length];
			// Flat x,y,z array in which vertex i lands at 3i, 3i+1 and 3i+2; a null vertex leaves
			// zeros there.
			float[] new_mesh_f = new float[3 * sm.getMesh().length];
			System.arraycopy(sm.getMesh(), 0, new_mesh, 0, new_mesh.length);
			for(int i = 0; i < new_mesh.length; i++) {
				if (new_mesh[i] != null) {
					fitting_matrix.transform(new_mesh[i]);
					new_mesh_f[3 * i] = new_mesh[i].x;
					new_mesh_f[3 * i + 1] = new_mesh[i].y;
					new_mesh_f[3 * i + 2] = new_mesh[i].z;
				}
			}
		// set unchanged items
			int[] indices = new int[sm.getIndices().length];
			System.arraycopy(sm.getIndices(), 0, indices, 0, indices.length);
			float[] normals = new float[sm.getNormalsF().length];
			System.arraycopy(sm.getNormalsF(), 0, normals, 0, normals.length);
			float[] colors = new float[sm.getSurfaceColorsF().length];
			System.arraycopy(sm.getSurfaceColorsF(), 0, colors, 0, colors.length);
			CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
			csurf.setId(SurgeryOperators.getNewId());		// assign a new id to the new surface overlay
			csurf.setVertices(new_mesh);
			csurf.setVerticesF(new_mesh_f);
			csurf.setNormalsF(normals);
			csurf.setSurfaceColorsF(colors);
			csurf.setAllIndices(indices);
			csurf.setVisible(true);
			
			csurf.setBelongsToRoot(false);
		// add surface overlay model to the segment
			finalTargetOfTargetModel_ = targetSegment_.getType();
			
			// Here the overlay is only shown; addTargetToDatabase writes it out later, from onOK.
			SurfaceOverlayModel surfModel = ui_.getRenderingPanel().addSurfaceOverlayModelToView(targetSegment_, csurf, true, false);
			surfModel.getBranchGroup_SurgerySurfaceView();			
			surfModel.updateSurgeryTransform(targetSegment_);
			
		return surfModel;
	}
	
	/**
	 * Persists the post-op occlusion overlay on its owner segment. It saves the vertex file, and
	 * inserts the overlay when the segment has an image id above 0. It then takes the existing
	 * type 11 overlays off the segment's view, upserts those whose status is not 1, and attaches
	 * the new overlay to the segment, the view and the tree. A failure while saving is logged, and
	 * the view update still runs.
	 */
	private SurfaceOverlayModel addTargetToDatabase(CSurfaceOverlay csurf) {
	
		CBoneSegment targetOcclusionOwner = surgeryContainer_.getSpecificSegment(finalTargetOfTargetModel_);

		// update vertices to the database file and insert new object
		try {
			String modelFilePath = surgeryContainer_.saveVerticesFileToDb(targetOcclusionOwner, csurf, 0, 1.0);
			csurf.getSurfaceOverlay().setOriginalFile(modelFilePath);

			// Without a positive image id, the vertex file is saved but no new overlay record is
			// inserted.
			if (targetOcclusionOwner.getImageID() > 0) {
				csurf.setImageID(targetOcclusionOwner.getImageID());
				csurf = surgeryContainer_.insertNewSurfaceOverlay(csurf);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// remove and clean the old, existing surface overlays
		int limitType = 11;
		
		ArrayList<CSurfaceOverlay> updatedCSOs = 
				surgeryContainer_.removeSegmentModelsFromView(targetOcclusionOwner,
								limitType, true);
		if (updatedCSOs != null && !updatedCSOs.isEmpty()) {
			Iterator<CSurfaceOverlay> surfIter = updatedCSOs.iterator();
			while (surfIter.hasNext()) {
				CSurfaceOverlay existingSurf = surfIter.next();
				// Only overlays of the limit type whose status differs from 1 are written back.
				if (existingSurf.getType() == limitType) {
					if (existingSurf.getSurfaceOverlay().getStatus() != 1) {
						try {
							m_Module.m_ImagingProxy.upsertCSurfaceOverlay(existingSurf, false);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
					}
				}
			}
		}

		// add target occlusion to surgery belonging to correct segment, e.g. mandible
		targetOcclusionOwner.addSurfaceOverlay(csurf);					

		// add surface overlay model to the segment
		SurfaceOverlayModel surfModel = ui_.getRenderingPanel().addSurfaceOverlayModelToView(targetOcclusionOwner, csurf, true, true);
		surfModel.updateSurgeryTransform(targetOcclusionOwner);
		
		targetOcclusionOwner.addListenerObject(surfModel);
		
		ui_.refreshTreeNow();
		
		return surfModel;
	}	

	/**
	 * Finishes the wizard on a background thread behind a progress monitor. Each upper and lower
	 * model's owner segment gets that model's move-to-post-op matrix. The occlusion is saved, the
	 * op step 5 image and its segments are deleted, the operation state is generated and the
	 * chosen segments are selected. Whatever happens, the listener is removed and the dialog
	 * disposed.
	 */
	@Override
	protected void onOK() {
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {   
				ProgressMonitor splintProgressMonitor = new ProgressMonitor(SurgeryFittingDialog.this, ResImg.L_PLEASE_WAIT, "Finishing fitting", 0, 100);
				splintProgressMonitor.setMillisToPopup(0);
				// The zero delays make the monitor appear at once.
				splintProgressMonitor.setMillisToDecideToPopup(0);
				splintProgressMonitor.setProgress(1);
				try {
					ArrayList<CBoneSegment> selectedSegments = new ArrayList<CBoneSegment>();
					if (upperModels_ != null && upperModels_.size() > 0) {
						for (CSurfaceOverlay cso : upperModels_) {
							Matrix4d matrix = new Matrix4d();
							matrix.setIdentity();
							// A model without a move matrix sets its segment matrix to identity.
							if (cso.getMoveToPostOpOcclusionMatrix() != null) {
								matrix = new Matrix4d(cso.getMoveToPostOpOcclusionMatrix());
							}
							 CBoneSegment segment = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
							 segment.setSegmentMatrix(matrix);							 
							 splintProgressMonitor.setProgress(20);
							// Upper segments are selected for operation types 1 and 2, lower ones
							// for types 1 and 3.
							if (selectedOperationType_ == 1 || selectedOperationType_ == 2) {
								selectedSegments.add(segment);
							}
						}
					}
					if (lowerModels_ != null && lowerModels_.size() > 0) {
						for (CSurfaceOverlay cso : lowerModels_) {
							Matrix4d matrix = new Matrix4d();
							matrix.setIdentity();
							if (cso.getMoveToPostOpOcclusionMatrix() != null) {
								matrix = new Matrix4d(cso.getMoveToPostOpOcclusionMatrix());					
							}
							CBoneSegment segment = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
							segment.setSegmentMatrix(matrix);							
							if (selectedOperationType_ == 1 || selectedOperationType_ == 3) {
								selectedSegments.add(segment);
								splintProgressMonitor.setProgress(40);
							}
						}
					}
					
					// Add target occlusion to background with movement matrix			
					if (postOpOcclusionModel_ != null)
						addTargetToDatabase(postOpOcclusionModel_.getSurfaceOverlay());
					splintProgressMonitor.setProgress(60);
					
					// remove images from OR view, not needed anymore
					CImage targetOcclusionCImage = surgeryContainer_.getOpStepCImage(5);
					if (targetOcclusionCImage != null) {
						surgeryContainer_.deleteSegmentsRecursively(targetOcclusionCImage);
						surgeryContainer_.deleteOpStepGroupReference(targetOcclusionCImage);
					}
					splintProgressMonitor.setProgress(70);
					
					// update surgery state
					ui_.generateOperationState("Target occlusion", 5, null);
					splintProgressMonitor.setProgress(80);
					
					ui_.setSegmentSelectionManually(selectedSegments);
					splintProgressMonitor.setProgress(95);
					
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				} finally {
					actionController_.removeModelChangeListener(SurgeryFittingDialog.this);					
					splintProgressMonitor.setProgress(100);
					splintProgressMonitor.close(); 
					SurgeryFittingDialog.this.dispose();					
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Unregisters the listener and clears both views and the import state before the base class
	 * closes the dialog.
	 */
	@Override
	public void onCancel() {
		actionController_.removeModelChangeListener(this);
		resetButtons();
		resetGUI();

		super.onCancel();
	}	

	/**
	 * Empties both scene groups and drops every model, group, path and saved ROI, including the
	 * static import folder shared by all instances.
	 */
	private void resetGUI() {
		initTransform_ = null;
		
		targetGUI_.shapeTfGroup_.removeAllChildren();
		targetGUI_.setSelectedSurfaceModel(null, null);
		
		selectedGUI_.shapeTfGroup_.removeAllChildren();
		selectedGUI_.setSelectedSurfaceModel(null, null);
		
		STLImportName_ = null;
		comment_ = null;
		tempZipDir_ = null;
		importDir_ = null;

		targetModel_ = null;
		targetBranchGroup_ = null;
		targetTransformGroup_ = null;
		targetTriangles_ = null;

		selectedModel_ = null;
		selectedBranchGroup_ = null;
		selectedTransformGroup_ = null;
		selectedTriangles_ = null;		
	}

	
	/**
	 * Turning the tools on enables the ROI brush, eraser and remove-grouping tools in both views,
	 * selects the brush and puts the canvases in paint mode. Turning them off disables those tools
	 * and returns the canvases to view mode.
	 */
	private void enableAreaModificationTools(boolean value) {
		if (value) {
			targetGUI_.m_ROIPaintbrush.setEnabled(true);
			targetGUI_.m_EraserPaintbrush.setEnabled(true);
			targetGUI_.m_RemoveGrouping.setEnabled(true);
			targetGUI_.m_ROIPaintbrush.setSelected(true);
			targetGUI_.setCanvasToPaintMode();

			selectedGUI_.m_ROIPaintbrush.setEnabled(true);
			selectedGUI_.m_EraserPaintbrush.setEnabled(true);
			selectedGUI_.m_RemoveGrouping.setEnabled(true);
			selectedGUI_.m_ROIPaintbrush.setSelected(true);
			selectedGUI_.setCanvasToPaintMode();
			
		} else {
			targetGUI_.m_ROIPaintbrush.setEnabled(false);
			targetGUI_.m_EraserPaintbrush.setEnabled(false);
			targetGUI_.m_RemoveGrouping.setEnabled(false);
			// right button view to be by default
			targetGUI_.m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);

			selectedGUI_.m_ROIPaintbrush.setEnabled(false);
			selectedGUI_.m_EraserPaintbrush.setEnabled(false);
			selectedGUI_.m_RemoveGrouping.setEnabled(false);
			// right button view to be by default
			selectedGUI_.m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);			
		}
	}
	
	/**
	 * Reads the file as a type 4 surface overlay and wraps it in a SurfaceModel named as the
	 * post-op occlusion. Shows an error and returns null when the file cannot be read.
	 */
	private SurfaceModel loadSTL(String file) {
		int surfaceOverlayType = 4;
		CImage surfaceModelData = RxVersionConverter.loadCImageFromOrigFile(file, surfaceOverlayType);
		if (surfaceModelData == null) {
			JOptionPane.showMessageDialog(this, null, "Could not read the STL file", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		SurfaceModel sm = new SurfaceModel(surfaceModelData);
		sm.setName("Post-op occlusion");
		return sm;
	}
	
	/**
	 * True when folder/entryName resolves, after canonicalisation, inside folder. The trailing
	 * separator stops a sibling such as "/tmp/123x" from passing as inside "/tmp/123". An entry
	 * like "../a.stl" fails, and so does any path whose canonicalisation throws.
	 */
	private static boolean isInsideFolder(String folder, String entryName) {
		try {
			String base = new File(folder).getCanonicalPath() + File.separator;
			String target = new File(folder, entryName).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes the last imported STL path and the temp extraction folder on a separate thread, and
	 * waits for that thread when wait is true. Only logs when no package was extracted.
	 */
	private void deleteTempFiles(boolean wait) {
		if (tempZipDir_ != null) {
			Thread cleanup = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						File f = new File(STLImportName_);
						f.delete();
					
						f = new File(System.getProperty("java.io.tmpdir") + tempZipDir_);
						if (f.exists())
							RxLogWriter.LOG.debug("SurgeryFittingDialog:clear:deleting temp zip:" + f.getAbsolutePath());
						f.delete();
					} catch (Exception ex) {
						RxLogWriter.LOG.error(ex);
					}
				}
			});
			cleanup.start();
			// Joining holds back the new import until the old files have been handled.
			if (wait)
				try { cleanup.join(); } catch (InterruptedException ex) {}
		} else {
			RxLogWriter.LOG.debug("SurgeryFittingDialog:clear:no temp zip to delete");
		}
	}

	/**
	 * On event 43, while a movable overlay is loaded, converts the movable model's current view
	 * transform into the matrix stored as matrix 7 on that overlay: inverse(orientation) × fitting
	 * × inverse(movement). From mode 8 on, this also enables OK.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		if (id == 43 && selectedSurfaceOverlayModel_ != null) {
			Transform3D tfx = new Transform3D();
			selectedTransformGroup_.getTransform(tfx);
			Matrix4d fitting_matrix = new Matrix4d();
			tfx.get(fitting_matrix);
			
			Matrix4d movement_matrix_inv = new Matrix4d();
			movement_matrix_inv.setIdentity();
			if (selectedSurfaceOverlayModel_.getMatrix(2) != null) {
				movement_matrix_inv = selectedSurfaceOverlayModel_.getMatrix(2);
			}
			movement_matrix_inv.invert();
			
			Matrix4d orientation_matrix = selectedSegment_.getHeadOrientationInWorld();
			if (orientation_matrix == null) {
				orientation_matrix = new Matrix4d();
				orientation_matrix.setIdentity();
			}
			// A copy is inverted, so the segment's own head orientation matrix stays unchanged.
			Matrix4d orientation_matrix_inv = new Matrix4d(orientation_matrix);
			orientation_matrix_inv.invert();
			
			// remove movement, it will be saved as other matrix
			fitting_matrix.mul(fitting_matrix, movement_matrix_inv);
			// get rid of moved tfx for root segment (sender) complex movement
			fitting_matrix.mul(orientation_matrix_inv, fitting_matrix);
			
			selectedSurfaceOverlayModel_.setMatrix(fitting_matrix, 7);
			
			RxLogWriter.LOG.debug("Surgery occlusion fitting target updated, mode_ = " + mode_);
			if (m_ButtonOK != null && mode_ >= 8) {
				m_ButtonOK.setEnabled(true);
			}
		}
	}
	
	/**
	 * Builds a lit appearance whose ambient and diffuse colours are the given colour, with a white
	 * specular highlight. Culling is off and back-face normals are flipped, so the inner side of
	 * an open scan is lit too.
	 */
	public static Appearance createAppearance(Color color) {
		
		Appearance ap = new Appearance();
		ap.setCapability(3);
		Material material = new Material();
		Color3f ambientColor = new Color3f(color);
		Color3f diffuseColor = new Color3f(color);
		Color3f specularColor = new Color3f(1, 1, 1F);
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
		material.setSpecularColor(specularColor);
		material.setShininess(5);
		// The component read and write capabilities let the material colours be changed after the
		// appearance is live.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		ap.setMaterial(material);

		PolygonAttributes polygonAtt = new PolygonAttributes();
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		ap.setPolygonAttributes(polygonAtt);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setIgnoreVertexColors(false);

		ColoringAttributes coloringAtt = new ColoringAttributes();
		coloringAtt.setShadeModel(ColoringAttributes.NICEST);
		ap.setColoringAttributes(coloringAtt);

		return ap;
	} 

}
