/*
 * Builds a splint-planning dialog from several Java 3D canvases, each with its own universe. A
 * preview canvas shows both jaw model sets and the splint through a Switch. Two side edit canvases
 * show both jaws with the splint preview, and two more show one jaw each with its planar spline
 * shape. init wires everything in a fixed order: it builds the scene roots and panels, derives the
 * plane orientation from three occlusal landmarks, creates the plane transforms and a
 * SplintCreation model, and initialises the canvases with it. Rotation tools report plane changes
 * back through updateModelOrientations; Generate asks for disclaimer agreement first, and OK
 * stores the splint as a surface overlay on the selected operation-step image.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.res.img.ResImg;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.GuideCreation;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.math.RxMatrixUtils;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.MeshObject;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfaceOverlay;

/**
 * Holds the scene-graph nodes, canvases and plane transforms shared by init, the Swing listeners
 * and onOK; init passes this dialog to SplintCreation and to every canvas.
 */
public class SplintCreationDialog extends RxDialog {
	/**
	 * Its width and height size every canvas in createCenterPanel, so the layout scales with the
	 * owner frame.
	 */
	Frame owner_;
	/** Main interface to dialog */
	private SurgeryContainer			surgeryContainer_;
	/**
	 * Only used to build the GuideCreation handed to the splint model when Generate is pressed.
	 */
	private ImageController				imageController_;
	
	/** 3D View */
	private SurgeryUI					ui_; 

	/**
	 * The upper row holds the two side edit canvases around the mode buttons; the lower row holds
	 * the upper-spline canvas, the preview and the lower-spline canvas.
	 */
	private JPanel 					upperPanel_;
	private JPanel 					lowerPanel_;
	/**
	 * Each canvas is created in createCenterPanel but only receives the splint model later,
	 * through initCanvas in init.
	 */
	private SplintPreviewCanvas3D	previewCanvas_;
	private SplintEditCanvas3D 		editCanvasLeft_;
	private SplintEditCanvas3D 		editCanvasRight_;
	private SplintEditCanvas3D 		editCanvasLowerSpline_;
	private SplintEditCanvas3D 		editCanvasUpperSpline_;

	/**
	 * Both tools are shared by the left and right edit canvases; the mode buttons keep exactly one
	 * of them selected.
	 */
	private PlaneRotationTool		planeRotationToolUpper_;
	private PlaneRotationTool		planeRotationToolLower_;

	/** The switch node renders */
	private Switch 					previewSwitch_;
	
	/**
	 * Created on the first model in createPreviewGroups, so each group exists only if its model
	 * list has at least one entry.
	 */
	private BranchGroup				previewBgUpper_;	
	private BranchGroup				previewBgLower_;	
	/**
	 * Holds the live splint preview from SplintCreation; addSplintShapeToPreview keeps it as a
	 * child but clears its mask bit.
	 */
	private BranchGroup				previewBgSplint_;	

	/** The renderable shape object of the splint */
	private	SplintShape 				splintShape_;

	/** Edit/Control Canvas rendering branch groups */
	private BranchGroup 	bgLeft_;

	/**
	 * Like bgLeft_, each of these roots is placed into a compiled, live scene by createEditCanvas
	 * before any content is added to it.
	 */
	private BranchGroup 	bgRight_;
	private BranchGroup 	bgLowerSpline_;
	private BranchGroup 	bgUpperSpline_;
	
	/** Transform groups for Edit/Control canvases */
	private TransformGroup 	tfxGroupLeft_;

	/**
	 * Each transform group holds jaw shapes placed by their own surgery transforms; the two spline
	 * groups additionally take the user plane transforms.
	 */
	private TransformGroup 	tfxGroupRight_;
	private TransformGroup 	tfxGroupLowerSpline_;
	private TransformGroup 	tfxGroupUpperSpline_;

	/**
	 * Plane shapes from splint_, each attached under the matching spline transform group so the
	 * plane moves with that group's transform.
	 */
	protected Shape3D				upperSplinePlanarShape_;
	protected Shape3D				lowerSplinePlanarShape_;

	/** Matrix given from GUI rotation tool */
	protected Transform3D			userDefinedUpperPlaneTransform_;
	protected Transform3D			userDefinedLowerPlaneTransform_;

	/**
	 * The empty lists are replaced by the constructor arguments, so the dialog works on the
	 * caller's lists, not on copies.
	 */
	private ArrayList<SurfaceOverlayModel> upperModels_ = new ArrayList<SurfaceOverlayModel>();
	private ArrayList<SurfaceOverlayModel> lowerModels_ = new ArrayList<SurfaceOverlayModel>();
	
	/** Centers of the occlusion plane */
	protected Point3d					center_;
	/**
	 * Both start at the same occlusion center in init and are handed to SplintCreation.
	 */
	protected Point3d					upperCenter_;
	protected Point3d					lowerCenter_;
	protected JToggleButton							addHoles_;

	private JButton							generateSplint_;
	
	private JButton							saveSTLButton_;

	protected JToggleButton							upperButton_;
	protected JToggleButton							lowerButton_;

	/**
	 * Holds the splint tolerance, clamped to the range 0.0 to 0.5 by its action listener.
	 */
	private RxTextField	spinnerValueLooseness_;
	
	/**
	 * init moves the upper plane by -INIT_thickness_/2 and the lower by +INIT_thickness_/2, so 5
	 * gives -2.5 and +2.5 along z.
	 */
	private double INIT_thickness_ = 5; // initial distance between the upper and lower plane
	/**
	 * Both angles are overwritten in init with the Euler angles that align the occlusion plane
	 * normal with the z axis.
	 */
	private double INIT_rotX_ 	= 0.0;
	private double INIT_rotY_ 	= 0.0;

	private SplintCreation splint_;

	/**
	 * The same two arrays are handed by reference to all four edit canvases;
	 * updateRotationControls refills them in place, so the canvases see the new points without
	 * another initCanvas.
	 */
	private Point3d[] upperControlPoints_ = new Point3d[3];
	private Point3d[] lowerControlPoints_ = new Point3d[3];
	
	/**
	 * Set to false by updateRotationControls once the control points have been refilled.
	 */
	boolean splineUpdated_ = true;

	/**
	 * Written by the disclaimer's agree button and read by showDisclaimer right after setVisible,
	 * so the result only holds if that call blocks until the disclaimer closes.
	 */
	boolean agree_ = false;
	
	/** Surgical Occlusal landmarks */
	private AnatomicLandmark 			occR_ = null;
	private AnatomicLandmark 			occL_ = null;
	private AnatomicLandmark 			occF_ = null;

	/**
	 * Both are built from the same landmark mean in init, so the two planes start from one common
	 * center.
	 */
	private Point3d occlusionCenterLower_ = null;
	private Point3d occlusionCenterUpper_ = null;
	
	/**
	 * Only stores references and looks up the three occlusal landmarks; no scene or Swing
	 * component exists until init is called.
	 */
	public SplintCreationDialog(Frame owner, String title, boolean modal, SurgeryContainer surgeryContainer, SurgeryUI ui, 
			ArrayList<SurfaceOverlayModel> upperModels, ArrayList<SurfaceOverlayModel> lowerModels) {
		// The fourth argument is passed as true to the RxDialog constructor.
		super(owner, title, modal, true);

		owner_ = owner;
		surgeryContainer_ = surgeryContainer;
		imageController_ = surgeryContainer.getImageController();
		ui_ = ui;		

		upperModels_ = upperModels;
		lowerModels_ = lowerModels;
		
		// The three landmarks are later transformed and averaged in
		// findOrientationInOcclusionPlane, which needs all of them.
		occL_ = surgeryContainer_.getActionController().getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT);
		occR_ = surgeryContainer_.getActionController().getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
		occF_ = surgeryContainer_.getActionController().getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT);
	}

	/**
	 * Must run before the dialog is shown. createCenterPanel runs first because it creates the
	 * canvases that the scene roots are attached to. The spline transform groups must exist before
	 * initPlaneOrientations sets their transforms, and splint_ must exist before any initCanvas
	 * call. Progress goes to a null-tolerant monitor, and the method returns 1 on every path.
	 */
	public int init(ProgressMonitor pm) {

		// This Switch is added to the preview scene by createPreviewCanvas; createPreviewGroups
		// later fills this same instance and returns it, so the reassignment in init keeps one
		// object.
		previewSwitch_ = new Switch(Switch.CHILD_MASK, new BitSet() );
		// Child and mask capabilities are required because the switch becomes live in
		// createPreviewCanvas before its children and mask are changed.
		previewSwitch_.setCapability(Switch.ALLOW_SWITCH_WRITE);
		previewSwitch_.setCapability(Switch.ALLOW_SWITCH_READ);
		previewSwitch_.setCapability(Group.ALLOW_CHILDREN_WRITE);
		previewSwitch_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		previewSwitch_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		previewSwitch_.setCapability(Group.ALLOW_CHILDREN_READ);
		previewSwitch_.setCapability(Switch.ALLOW_SWITCH_READ);
		previewSwitch_.setName("SurgerySplintDialog:m_PreviewSwitch");

		// ALLOW_CHILDREN_EXTEND is needed because createEditCanvas compiles this root into a live
		// scene before createLeftGroups adds the jaw models under it.
		bgLeft_ = new BranchGroup();
		bgLeft_.setCapability(BranchGroup.ALLOW_DETACH);
		bgLeft_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bgLeft_.setCapability(Group.ALLOW_CHILDREN_READ);
		bgLeft_.setCapability(Group.ALLOW_CHILDREN_WRITE);

		bgRight_ = new BranchGroup();
		bgRight_.setCapability(BranchGroup.ALLOW_DETACH);
		bgRight_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bgRight_.setCapability(Group.ALLOW_CHILDREN_READ);
		bgRight_.setCapability(Group.ALLOW_CHILDREN_WRITE);
		
		bgLowerSpline_ = new BranchGroup();
		bgLowerSpline_.setCapability(BranchGroup.ALLOW_DETACH);
		bgLowerSpline_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bgLowerSpline_.setCapability(Group.ALLOW_CHILDREN_READ);
		bgLowerSpline_.setCapability(Group.ALLOW_CHILDREN_WRITE);

		bgUpperSpline_ = new BranchGroup();
		bgUpperSpline_.setCapability(BranchGroup.ALLOW_DETACH);
		bgUpperSpline_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bgUpperSpline_.setCapability(Group.ALLOW_CHILDREN_READ);
		bgUpperSpline_.setCapability(Group.ALLOW_CHILDREN_WRITE);

		// createCenterPanel gets this value by copy and adds 10 five times internally, reaching 51
		// on its own, so the caller's variable stays at 1.
		int progress = 1;
		if(pm != null)
			pm.setProgress(progress);

		/* THE DIALOG */
		JPanel centerPanel = createCenterPanel(pm, progress);
		// Catches up with the value createCenterPanel reached: 1 + 5 × 10 = 51. The later steps
		// then report 61, 71, 81 and 91.
		progress = 51;
		this.add(centerPanel);

		// Creates m_ButtonOK and m_ButtonCancel, which the following lines restyle.
		addOkCancelPanel();
		m_ButtonCancel.setText(RxText.L_CANCEL);
		Dimension dim = m_ButtonCancel.getPreferredSize();
		// Doubles the preferred width of the cancel button while keeping its height.
		m_ButtonCancel.setPreferredSize(new Dimension(2 * dim.width, dim.height));		
		m_ButtonCancel.setLayout(new BoxLayout(m_ButtonCancel, BoxLayout.X_AXIS));
		m_ButtonOK.setText(RxText.L_OK);
		// OK starts disabled; the button is handed to splint_.generateSplintModel by the Generate
		// action.
		m_ButtonOK.setEnabled(false);
		
		// Lays out the dialog from the sizes set on the canvases and panels in createCenterPanel.
		pack();

		/* Create the rotation tools and attach to canvas' */
		planeRotationToolUpper_ = new PlaneRotationTool();
		planeRotationToolLower_ = new PlaneRotationTool();
		editCanvasLeft_.setRotationToolUpper(planeRotationToolUpper_);
		editCanvasLeft_.setRotationToolLower(planeRotationToolLower_);
		editCanvasRight_.setRotationToolUpper(planeRotationToolUpper_);
		editCanvasRight_.setRotationToolLower(planeRotationToolLower_);
		// Matches the initial state of the mode buttons, where upperButton_ is selected;
		// setSelected on a toggle button fires no action event, so the tools must be set here
		// directly.
		planeRotationToolUpper_.setSelected(true); 
		planeRotationToolLower_.setSelected(false); 

		/* Find the orientations in the Occlusion Plane */
		double[] defaults = findOrientationInOcclusionPlane();
		// defaults holds the two rotation angles at indices 0 and 1 and the occlusion center x, y
		// and z at indices 2 to 4.
		INIT_rotX_ = defaults[0];
		INIT_rotY_ = defaults[1];
		occlusionCenterLower_ = new Point3d(defaults[2], defaults[3], defaults[4]);
		occlusionCenterUpper_ = new Point3d(defaults[2], defaults[3], defaults[4]);

		/* Create the PREVIEW Canvas SWITCH-GROUP hierarchy */
		previewSwitch_ = createPreviewGroups();
		
		if(pm != null)
		{	progress += 10;
			pm.setProgress(progress);
		}

		/* Create Edit/Control Canvas LEFT & RIGHT BRANCHGROUP hierarchy */
		createLeftGroups();
		// Both side canvases receive their own copy of every jaw shape, because a Java 3D node can
		// have only one parent.
		createRightGroups();
		createUpperSplineGroups();
		
		if(pm != null)
		{	progress += 10;
			pm.setProgress(progress);
		}
		
		createLowerSplineGroups();

			// Copies, so later changes to the occlusion centers do not move these points, or the
			// reverse.
			center_ = new Point3d(occlusionCenterUpper_);
			upperCenter_ = new Point3d(occlusionCenterUpper_);
			lowerCenter_ = new Point3d(occlusionCenterLower_);

			// Fresh identity transforms, because initPlaneOrientations premultiplies onto whatever
			// matrix the transform already holds.
			userDefinedUpperPlaneTransform_ = new Transform3D();
			userDefinedLowerPlaneTransform_ = new Transform3D();
			
			/* Place the planes half the thickness below and above the occlusion center */
			initPlaneOrientations(userDefinedUpperPlaneTransform_, new Vector3d(occlusionCenterUpper_), -INIT_thickness_/2.0, INIT_rotX_, INIT_rotY_);						
			// Each plane is rotated about its occlusion center by the default angles and then
			// shifted along z, -2.5 for the upper and +2.5 for the lower with the default
			// thickness of 5.
			initPlaneOrientations(userDefinedLowerPlaneTransform_, new Vector3d(occlusionCenterLower_),  INIT_thickness_/2.0, INIT_rotX_, INIT_rotY_);

			// The model-data API for this dialog
			splint_ = new SplintCreation(upperModels_, lowerModels_, upperCenter_, lowerCenter_, this);
			
			if(pm != null)
			{	progress += 10;
				pm.setProgress(progress);
			}

			/* INITIALIZE the spline control plane shapes */
			splint_.initSplintOutline(userDefinedUpperPlaneTransform_, userDefinedLowerPlaneTransform_, surgeryContainer_, occL_, occR_, occF_);
			// Builds the initial splint shape from both plane transforms before any canvas is
			// initialised with splint_.
			splint_.updateSplintShape(true, true, userDefinedUpperPlaneTransform_, userDefinedLowerPlaneTransform_);
			/* Init CANVAS'S after creating edit canvas and the splint*/
			previewCanvas_.initCanvas(splint_, this);
			// All four edit canvases get the same control-point arrays, which
			// updateRotationControls later refills.
			editCanvasLeft_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);

			if(pm != null)
			{	progress += 10;
				pm.setProgress(progress);
			}

			editCanvasRight_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);
			editCanvasLowerSpline_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);
			editCanvasUpperSpline_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);

			/* ADD THE PREVIEW SPLINT SHAPE TO THE PREVIEW */
			splintShape_ = splint_.getSplintPreviewBranchGroup();
	        // ALLOW_DETACH is set on the new group so it can be removed from the live switch
	        // later.
	        previewBgSplint_ = new BranchGroup();
	        previewBgSplint_.addChild(splintShape_);
	        previewBgSplint_.setCapability(BranchGroup.ALLOW_DETACH);
			previewSwitch_.addChild(previewBgSplint_);
	        // Turns the splint child visible; after createPreviewGroups the jaws sit at indices 0
	        // and 1, so the mask becomes bits 0, 1 and 2.
	        BitSet mask = previewSwitch_.getChildMask();
	        mask.set(previewSwitch_.indexOfChild(previewBgSplint_), true);
	        previewSwitch_.setChildMask(mask);

			/* ADD THE LOWER AND UPPER INTERACTIVE PLANES AND JAWS-SHAPES TO THE QUADRANTS */
			/* ~~~~~~~~~~~ UPPER SPLINE ~~~~~~~~~~~~ */
			upperSplinePlanarShape_ = splint_.getUpperPlanarShape3D();
	        // Read and write capabilities let the plane shape's group be inspected and replaced
	        // under the live transform group.
	        BranchGroup bg = new BranchGroup();
	        bg.setCapability(BranchGroup.ALLOW_DETACH);
	        bg.setCapability(Group.ALLOW_CHILDREN_READ);
	        bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
	        bg.addChild(upperSplinePlanarShape_); // add plane shape
			// Placed under tfxGroupUpperSpline_, so the plane follows
			// userDefinedUpperPlaneTransform_ while the jaw shapes in the same group keep their
			// own surgery transforms beneath it.
			tfxGroupUpperSpline_.addChild(bg);
			
			/* ~~~~~~~~~~~ LOWER SPLINE ~~~~~~~~~~~~ */
			lowerSplinePlanarShape_ = splint_.getLowerPlanarShape3D();
	        bg = new BranchGroup();
	        bg.setCapability(BranchGroup.ALLOW_DETACH);
	        bg.setCapability(Group.ALLOW_CHILDREN_READ);
	        bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
	        bg.addChild(lowerSplinePlanarShape_); // add plane shape
			tfxGroupLowerSpline_.addChild(bg);
			
			/* ~~~~~~~~~~~ LEFT CANVAS ~~~~~~~~~~~~ */
			bg = splint_.getSplintPreviewShape3D();			
			// getSplintPreviewShape3D is called separately for each side canvas because one
			// scene-graph node cannot hang under two parents.
			tfxGroupLeft_.addChild(bg); // add splint preview

			/* ~~~~~~~~~~~ RIGHT CANVAS ~~~~~~~~~~~~ */
			bg = splint_.getSplintPreviewShape3D();			
			tfxGroupRight_.addChild(bg); // add splint preview
			
		// Closes the monitor only after every canvas has been initialised and filled.
		if( pm != null )
			pm.close();
		
		// The return value is the constant 1; failures surface as exceptions, not as a status
		// code.
		return 1;
	}

	/**
	 * 
	 * @param updateLeft update the left edit canvas
	 * @param updateRight update the right edit canvas
	 */
	public void updateCanvases(boolean updateLeft, boolean updateRight) {
		// Repaints only the views of the side canvases; it does not call updateView as
		// updateAllCanvases does.
		if(updateLeft)
			editCanvasLeft_.getView().repaint();
		if(updateRight)
			editCanvasRight_.getView().repaint();
	}
	
	/** Update the views of all edit canvases and the preview canvas (no object reshape is done then) */
	public void updateAllCanvases() {
		// Refreshes every canvas view without rebuilding the splint or plane geometry.
		editCanvasUpperSpline_.updateView();
		editCanvasLowerSpline_.updateView();
		editCanvasLeft_.updateView();
		editCanvasRight_.updateView();
		previewCanvas_.updateView();
	}
	
	/**********************************************************************************/
	/** The Center Panel with Canvas3D's and ControlPanel contains four major panels */
	private JPanel createCenterPanel(ProgressMonitor pm, int progress) 
	{
		// The icon width leaves room for the mode-button column between the two side canvases.
		int w = ResImg3D.loadIcon("i_visibility_lower_32.png").getIconWidth();
		// Example with an owner of 1400 × 980 and a 32-pixel icon: each side canvas gets (3 × 400
		// − 32) / 2 = 584 × 350, and each lower-row canvas gets 400 × 350.
		Dimension upperDim = new Dimension ( (int)((3.0 * (owner_.getWidth()/(3.5)) - w)/2.0), (int)(owner_.getHeight()/2.8) );
		Dimension lowerDim = new Dimension ( (int)((owner_.getWidth()/(3.5))), (int)(owner_.getHeight()/2.8) );

		// Built first, which also creates the Generate button and the tolerance field used by the
		// listeners.
		JPanel controlPanel = createControlPanel();

		/* Preview canvas showing both jaws and the splint */
		previewCanvas_ = createPreviewCanvas();
		// progress is a local copy here, so these updates never reach init's variable.
		if(pm != null)
		{	progress += 10;
			pm.setProgress(progress);
		}		
		// Fixed minimum, maximum and current sizes stop BoxLayout from stretching the lower-row
		// canvases; the side canvases only get setSize.
		previewCanvas_.setMaximumSize(lowerDim);
		previewCanvas_.setMinimumSize(lowerDim);
		previewCanvas_.setSize(lowerDim);

		/* Edit Canvas3D left (from-left view) */
		editCanvasLeft_ = createEditCanvas(bgLeft_, SplintEditCanvas3D.LEFT);
		if(pm != null)
		{	progress += 10;
			pm.setProgress(progress);
		}
		editCanvasLeft_.setSize(upperDim);

		/* Edit Canvas3D right (from-right view)  */
		editCanvasRight_  = createEditCanvas(bgRight_,  SplintEditCanvas3D.RIGHT);
		if(pm != null)
		{	progress += 10;
			pm.setProgress(progress);
		}
		editCanvasRight_.setSize(upperDim);
		
		/* Edit Canvas3D upper spline view (upper jaw with its plane) */
		editCanvasUpperSpline_  = createEditCanvas(bgUpperSpline_,  SplintEditCanvas3D.UPPER_SPLINE);
		if(pm != null)
		{	progress += 10;
			pm.setProgress(progress);
		}
		editCanvasUpperSpline_.setMaximumSize(lowerDim);
		editCanvasUpperSpline_.setMinimumSize(lowerDim);
		editCanvasUpperSpline_.setSize(lowerDim);
		
		/* Edit Canvas3D lower spline view (lower jaw with its plane) */
		editCanvasLowerSpline_  = createEditCanvas(bgLowerSpline_,  SplintEditCanvas3D.LOWER_SPLINE);
		if(pm != null)
		{	progress += 10;
			pm.setProgress(progress);
		}
		editCanvasLowerSpline_.setMaximumSize(lowerDim);
		editCanvasLowerSpline_.setMinimumSize(lowerDim);
		editCanvasLowerSpline_.setSize(lowerDim);
		
		// Placed between the two side canvases in the upper row.
		JPanel buttonPanel = createModeButtons();

		// Horizontal BoxLayout row: right canvas, 10-pixel strut, mode buttons, strut, left
		// canvas.
		upperPanel_ = new JPanel(); // upper Panel content
		upperPanel_.setLayout(new BoxLayout(upperPanel_, BoxLayout.X_AXIS));
		upperPanel_.setAlignmentY(Component.TOP_ALIGNMENT);
		upperPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The RIGHT canvas is added first and so appears leftmost, with the LEFT canvas added
		// last.
		upperPanel_.add(editCanvasRight_);
		upperPanel_.add(Box.createHorizontalStrut(10));
		upperPanel_.add(buttonPanel);
		upperPanel_.add(Box.createHorizontalStrut(10));
		upperPanel_.add(editCanvasLeft_);
		
		// Horizontal row: upper-spline canvas, preview canvas and lower-spline canvas, separated
		// by 15-pixel struts.
		lowerPanel_ = new JPanel(); // lower Panel content
		lowerPanel_.setLayout(new BoxLayout(lowerPanel_, BoxLayout.X_AXIS));
		lowerPanel_.setAlignmentY(Component.TOP_ALIGNMENT);
		lowerPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
		lowerPanel_.add(editCanvasUpperSpline_);
		lowerPanel_.add(Box.createHorizontalStrut(15));
		lowerPanel_.add(previewCanvas_);
		lowerPanel_.add(Box.createHorizontalStrut(15));
		lowerPanel_.add(editCanvasLowerSpline_);
		
		// Stacks the control panel, the upper row and the lower row vertically.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(controlPanel);
		panel.add(upperPanel_);
		panel.add(Box.createVerticalStrut(15));
		panel.add(lowerPanel_);

		return panel;
	}

	/**********************************************************************************/
	/** Create the switches in the middle of the splint dialog */
	private JPanel createModeButtons() 
	{
		/* ROTATION TOGGLE BUTTONS */
		upperButton_ = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_adj-upper_32.png"),
																 ResImg3D.loadIcon("i_adj-upper_32_s.png"), ResImg3D.loadIcon("i_adj-upper_32_s.png"), 
																 "Adjust upper plane", "Adjust upper plane", true);    			
		// Selects the upper tool and deselects the lower one; both side canvases are repainted so
		// they show the active plane at once.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				planeRotationToolUpper_.setSelected(true);    			
				planeRotationToolLower_.setSelected(false);    			
				/* Update edit canvas pictures (left and right canvas') */
				editCanvasLeft_.getView().repaint();
				editCanvasRight_.getView().repaint();
			}
		};
		// The listener reads the tool fields when clicked, so they only need to be set by the time
		// the dialog is shown; init creates them after this panel.
		upperButton_.addActionListener(listener);

		lowerButton_ = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_adj-lower_32.png"),
																 ResImg3D.loadIcon("i_adj-lower_32_s.png"), ResImg3D.loadIcon("i_adj-lower_32_s.png"), 
																 "Adjust lower plane", "Adjust lower plane", true);    			
		// Mirror of the upper listener: it makes the lower plane's tool the active one.
		listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				planeRotationToolUpper_.setSelected(false);    			
				planeRotationToolLower_.setSelected(true);    			
				/* Update edit canvas pictures (left and right canvas') */
				editCanvasLeft_.getView().repaint();
				editCanvasRight_.getView().repaint();
			}
		};
		lowerButton_.addActionListener(listener);

		// Vertical column with the upper button above the lower, 15 pixels apart.
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setAlignmentY(Component.CENTER_ALIGNMENT);
		buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		buttons.add(upperButton_);
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(lowerButton_);

		/* ROTATION TOGGLE BUTTON GROUP */
		ButtonGroup bg = new ButtonGroup();
		// The ButtonGroup keeps the two toggles mutually exclusive, matching the exclusive tool
		// selection in the listeners.
		bg.add(upperButton_);
		bg.add(lowerButton_);
		// Initial selection only; no listener runs, which is why init sets the tool states itself.
		upperButton_.setSelected(true);

		return buttons;
	}

	/* Create the preview canvas with its own universe and scene */
	public SplintPreviewCanvas3D createPreviewCanvas() 
	{
		// VIEW BRANCH
		VirtualUniverse universe = new VirtualUniverse();
		// A separate universe per canvas keeps this scene independent of the edit canvases and the
		// main view.
		Locale locale = new Locale(universe);
		GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
		// Uses the first screen device's best 3D configuration for a default template, whichever
		// screen the dialog is on.
		GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getScreenDevices()[0].getBestConfiguration(gconfigTempl);

		// The canvas is a SplintPreviewCanvas3D, which later gets the light, background, view,
		// locale and view-platform transform through setUniverse.
		SplintPreviewCanvas3D canvas = new SplintPreviewCanvas3D(gconfig);

		// Standard view setup: the view needs a physical body and environment, a view platform and
		// the canvas it renders into.
		View				view = new View();
		ViewPlatform		viewPlatform = new ViewPlatform();
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.attachViewPlatform(viewPlatform);
		view.addCanvas3D(canvas);

		// Transform read and write capabilities let the view-platform transform be moved after it
		// is live; it is handed to the canvas through setUniverse.
		TransformGroup vpTG = new TransformGroup();
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		vpTG.addChild(viewPlatform);

		// The view platform lives in its own detachable branch graph, separate from the scene
		// content.
		BranchGroup viewingPlatformBg = new BranchGroup();
		viewingPlatformBg.setCapability(BranchGroup.ALLOW_DETACH);
		viewingPlatformBg.addChild(vpTG);

		// Scene root holding previewSwitch_, which must already exist when this is called from
		// createCenterPanel.
		BranchGroup sceneGroup = new BranchGroup();
		sceneGroup.addChild(previewSwitch_);
		// Adds the standard surface-model lighting at 0.8 and returns the point light, which
		// setUniverse hands to the canvas.
		PointLight pointLight = AbstractUI.addStandardLightingForSurfaceModels(sceneGroup, 0.8f);
		
		// Allows children to be added to the scene root after it is compiled and live.
		sceneGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		
		// BACKGROUND color gradient initialization
		BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		// Paints a 200 × 200 vertical gradient from dark at the top to lighter at the bottom, used
		// as the background image.
		Graphics2D g = gradientImg.createGraphics();

		GradientPaint paint = new GradientPaint(
			0.0f, 0.0f, new Color(22, 23, 25), 
			0.0f, (float) 200.0, new Color(103,116,131));

		g.setPaint(paint);
		// Fills the whole image with the gradient; g is disposed right after, since nothing else
		// draws on it.
		g.fill(new Rectangle2D.Double(0.0, 0.0, 200.0, 200.0));
		g.dispose();
		gradientImg.flush();

		// BACKGROUND creation
		ImageComponent2D gradientBackground = new ImageComponent2D(
			ImageComponent.FORMAT_RGBA, gradientImg);
		Background background = new Background(gradientBackground);

		// A bounding sphere of radius 100000 around the origin keeps the background active for any
		// view position within that range.
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
		background.setApplicationBounds(sphere);
		background.setImageScaleMode(Background.SCALE_FIT_ALL);
		background.setCapability(14);
		background.setCapability(15);
		background.setCapability(16);
		background.setCapability(17);
		
		// The background joins the same scene root as the content, so it shares its lifetime.
		sceneGroup.addChild(background);
		// Compiling before addBranchGraph makes the scene live; later changes below it need the
		// capabilities set on its child nodes.
		sceneGroup.compile();

		// The view platform graph is attached before the scene graph, both under the new locale.
		locale.addBranchGraph(viewingPlatformBg);
		locale.addBranchGraph(sceneGroup);

		// The canvas receives everything it needs to adjust light, background and camera later.
		canvas.setUniverse(pointLight, background, view, locale, vpTG);

		return canvas;
	}

	/* Create an edit canvas with its own universe showing the given branch group */
	public SplintEditCanvas3D createEditCanvas(BranchGroup bg, int id) {
		// VIEW BRANCH
		VirtualUniverse universe = new VirtualUniverse();
		// Same construction as createPreviewCanvas, except for the canvas type with its id and the
		// scene content.
		Locale locale = new Locale(universe);
		GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
		GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getScreenDevices()[0].getBestConfiguration(gconfigTempl);

		// id selects the canvas role: LEFT, RIGHT, UPPER_SPLINE or LOWER_SPLINE.
		SplintEditCanvas3D canvas = new SplintEditCanvas3D(gconfig, id);

		View				view = new View();
		ViewPlatform		viewPlatform = new ViewPlatform();
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.attachViewPlatform(viewPlatform);
		view.addCanvas3D(canvas);

		TransformGroup vpTG = new TransformGroup();
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		vpTG.addChild(viewPlatform);

		BranchGroup viewingPlatformBg = new BranchGroup();
		viewingPlatformBg.setCapability(BranchGroup.ALLOW_DETACH);
		viewingPlatformBg.addChild(vpTG);

		BranchGroup sceneGroup = new BranchGroup();
		// bg is still empty here; the create…Groups methods fill it after this scene is live.
		sceneGroup.addChild(bg);
		PointLight pointLight = AbstractUI.addStandardLightingForSurfaceModels(sceneGroup, 0.8f);
		
		sceneGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		
		// BACKGROUND color gradient initialization
		BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gradientImg.createGraphics();

		GradientPaint paint = new GradientPaint(
			0.0f, 0.0f, new Color(22, 23, 25), 
			0.0f, (float) 200.0, new Color(103,116,131));

		g.setPaint(paint);
		g.fill(new Rectangle2D.Double(0.0, 0.0, 200.0, 200.0));
		g.dispose();
		gradientImg.flush();

		// BACKGROUND creation
		ImageComponent2D gradientBackground = new ImageComponent2D(
			ImageComponent.FORMAT_RGBA, gradientImg);
		Background background = new Background(gradientBackground);

		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
		background.setApplicationBounds(sphere);
		background.setImageScaleMode(Background.SCALE_FIT_ALL);
		background.setCapability(14);
		background.setCapability(15);
		background.setCapability(16);
		background.setCapability(17);
		
		sceneGroup.addChild(background);
		// Compiles and, with addBranchGraph below, makes bg live, which is why bg was given
		// child-extend capabilities in init.
		sceneGroup.compile();

		locale.addBranchGraph(viewingPlatformBg);
		locale.addBranchGraph(sceneGroup);

		// Hands the lighting, background and camera nodes to the canvas, the same hand-off as the
		// preview canvas.
		canvas.setUniverse(pointLight, background, view, locale, vpTG);

		return canvas;
	}

	/**********************************************************************************/
	/** Create the necessary group hierarchies &  fill the EDIT CANVAS 3D's RIGHT */
	private void createRightGroups() {
		/* Add upper and lower jaw to transformgroup for right Canvas */
		tfxGroupRight_ = new TransformGroup(new Transform3D());
		// Transform and child capabilities allow both its matrix and its children to change while
		// live; init later adds the splint preview under it.
		tfxGroupRight_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupRight_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		tfxGroupRight_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupRight_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupRight_.setCapability(Group.ALLOW_CHILDREN_READ);
		
		// Lower models first, then upper models. Each gets a new constant-color shape in its
		// splint-dialog color, wrapped in a transform group with its surgery transform.
		for(SurfaceOverlayModel model : lowerModels_) {
			// A new shape per call lets the same model appear in several canvases, since a Java 3D
			// node cannot have two parents.
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			// The surgery transform is copied into a static Transform3D, so later model movements
			// do not reach this canvas.
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupRight_.addChild(shapeTfx);
		}
		
		// Same wrapping for the upper models, using the upper splint-dialog color.
		for(SurfaceOverlayModel model : upperModels_) {
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupRight_.addChild(shapeTfx);
		}
		
		// A detachable wrapper group, needed because children added to the live bgRight_ must be
		// BranchGroups.
		BranchGroup bg = new BranchGroup(); 
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(Group.ALLOW_CHILDREN_READ);
		bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupRight_);
		// bgRight_ is already live in its canvas, so adding here shows the jaws at once.
		bgRight_.addChild(bg);
	}

	/**********************************************************************************/
	/** Create the necessary group hierarchies &  fill the EDIT CANVAS 3D's LEFT */
	private void createLeftGroups() {
		/* Add upper and lower jaw to transformgroup for left Canvas */
		tfxGroupLeft_ = new TransformGroup(new Transform3D());
		// Same build as createRightGroups, but for the left canvas's scene root.
		tfxGroupLeft_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupLeft_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		tfxGroupLeft_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupLeft_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupLeft_.setCapability(Group.ALLOW_CHILDREN_READ);
		
		// Lower then upper models, each in its own constant color and surgery transform, as in the
		// right canvas.
		for(SurfaceOverlayModel model : lowerModels_) {
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupLeft_.addChild(shapeTfx);
		}
		
		for(SurfaceOverlayModel model : upperModels_) {
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupLeft_.addChild(shapeTfx);
		}
		
		// Detachable BranchGroup wrapper so it can be added to the live bgLeft_.
		BranchGroup bg = new BranchGroup(); 
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(Group.ALLOW_CHILDREN_READ);
		bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupLeft_);
		// Attaches the jaws to the live left-canvas scene.
		bgLeft_.addChild(bg);
	}

	/** Create the necessary group hierarchies &  fill the EDIT CANVAS 3D's UPPER SPLINE */
	private void createUpperSplineGroups() {
		/* Add upper jaw to transformgroup for upper spline Canvas */
		tfxGroupUpperSpline_ = new TransformGroup(new Transform3D());
		// Holds only the upper jaw; init adds the upper plane shape here and initPlaneOrientations
		// and updateModelOrientations set its transform.
		tfxGroupUpperSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupUpperSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		tfxGroupUpperSpline_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupUpperSpline_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupUpperSpline_.setCapability(Group.ALLOW_CHILDREN_READ);
		
		// Only the upper models are shown in this canvas.
		for(SurfaceOverlayModel model : upperModels_) {
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupUpperSpline_.addChild(shapeTfx);
		}
		
		BranchGroup bg = new BranchGroup(); 
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(Group.ALLOW_CHILDREN_READ);
		bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupUpperSpline_);
		// Adds the upper jaw to the live upper-spline canvas scene.
		bgUpperSpline_.addChild(bg);
	}

	/** Create the necessary group hierarchies &  fill the EDIT CANVAS 3D's LOWER SPLINE */
	private void createLowerSplineGroups() {
		/* Add lower jaw to transformgroup for lower spline Canvas */
		tfxGroupLowerSpline_ = new TransformGroup(new Transform3D());
		// Holds only the lower jaw; the lower plane shape is added here later in init.
		tfxGroupLowerSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupLowerSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		tfxGroupLowerSpline_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupLowerSpline_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		tfxGroupLowerSpline_.setCapability(Group.ALLOW_CHILDREN_READ);
		
		// Only the lower models are shown in this canvas.
		for(SurfaceOverlayModel model : lowerModels_) {
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupLowerSpline_.addChild(shapeTfx);
		}
		
		BranchGroup bg = new BranchGroup(); 
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(Group.ALLOW_CHILDREN_READ);
		bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupLowerSpline_);
		// Adds the lower jaw to the live lower-spline canvas scene.
		bgLowerSpline_.addChild(bg);
	}

	/**********************************************************************************/
	/** Preview switch hierarchy with the lower and upper jaw models */
	private Switch createPreviewGroups() {
		
		TransformGroup modelTransformGroup = new TransformGroup(new Transform3D());
		modelTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		modelTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		// Bounding-box corners and their transforms are collected as pairs in the order
		// findCenterOfShapes expects.
		ArrayList<Point3d> corners = new ArrayList<Point3d>();
		ArrayList<Transform3D> transforms = new ArrayList<Transform3D>();
		
		for(SurfaceOverlayModel model : lowerModels_) {
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_LOWER_MODEL_SPLINT_DIALOG);
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			// The box comes from the untransformed shape bounds; its transform is stored alongside
			// so the corners can be placed later.
			BoundingBox bb = new BoundingBox(shape.getBounds());
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();
			bb.getLower(lower);
			bb.getUpper(upper);
			corners.add(lower);
			corners.add(upper);
			// Each transform is added twice so that entry i lines up with corner i, both the lower
			// and the upper corner of the same model.
			transforms.add(tfx);
			transforms.add(tfx);

			// The group is created once, on the first lower model, and every lower model is added
			// to it.
			if(previewBgLower_ == null) {
				previewBgLower_ = new BranchGroup();
				previewBgLower_.setCapability(BranchGroup.ALLOW_DETACH);
			}
			previewBgLower_.addChild(shapeTfx);
			
		}
		
		// The lists are started afresh, so the upper models' corners are not mixed with the lower
		// ones.
		corners = new ArrayList<Point3d>();
		transforms = new ArrayList<Transform3D>();
		
		for(SurfaceOverlayModel model : upperModels_) {
			Shape3D shape = model.createConstantColorShape3D(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			model.updateColorToConstantColorGeometryArray(SurgeryConstants.COLOR_UPPER_MODEL_SPLINT_DIALOG);
			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			BoundingBox bb = new BoundingBox(shape.getBounds());
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();
			bb.getLower(lower);
			bb.getUpper(upper);
			corners.add(lower);
			corners.add(upper);
			transforms.add(tfx);
			transforms.add(tfx);

			// Same lazy creation for the upper models' group.
			if(previewBgUpper_ == null) {
				previewBgUpper_ = new BranchGroup();
				previewBgUpper_.setCapability(BranchGroup.ALLOW_DETACH);
			}
			previewBgUpper_.addChild(shapeTfx);
		}

		// The lower jaw becomes child 0 and the upper jaw child 1 of the switch.
		previewSwitch_.addChild(previewBgLower_);
		previewSwitch_.addChild(previewBgUpper_);
        // Sets both jaw bits so the preview shows both jaws by default; updateIOScanSwitch toggles
        // the same bits later.
        BitSet mask = previewSwitch_.getChildMask();
        mask.set(previewSwitch_.indexOfChild(previewBgLower_), true);
        mask.set(previewSwitch_.indexOfChild(previewBgUpper_), true);
        previewSwitch_.setChildMask(mask);

		return previewSwitch_;
	}

	/** Control panel with the hole toggle, the tolerance field and the generate button */
	private JPanel createControlPanel() 
	{
		// PANEL layout
		AbstractAction action = new AbstractAction(){
			// Empty handler; the hole toggle only changes its selected state here.
			public void actionPerformed(ActionEvent e) {
				
			}
		};

		/*************** CONTROL TOGGLE BUTTONS ***********************/
		/** Add holes */
		addHoles_ = (JToggleButton)ButtonFactory.createButton(action, ResImg3D.loadIcon("i_holes_32.png"), ResImg3D.loadIcon("i_holes_32_s.png"), ResImg3D.loadIcon("i_holes_32_s.png"), "Add hole", true, "addHole_");
		// Starts unselected.
		addHoles_.setSelected(false);
		addHoles_.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// RxTextField with arguments 3 and 5 and a maximum input length of 8 characters.
		spinnerValueLooseness_ = new RxTextField(3, 5);
		spinnerValueLooseness_.setMaxLength(8);
		// Starts from the shared static SplintCreation.looseness_, formatted the way the surgery
		// spinners format their values.
		spinnerValueLooseness_.setText(SurgerySpinnerPanel.spinnerFormat.format(SplintCreation.looseness_));
		// The limits are only applied by the action listener below, not while typing.
		spinnerValueLooseness_.setMaxValue(0.5);
		spinnerValueLooseness_.setMinValue(0.0);
		// Clamp the entered tolerance into the allowed range
		spinnerValueLooseness_.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// getDoubleValue gives null for text that cannot be read, and the field is then
				// left unchanged.
				Double d = spinnerValueLooseness_.getDoubleValue();
				
				// Example: 0.7 is written back as 0.5, -0.1 as 0.0, and 0.25 stays 0.25.
				if(d != null) {
					if (d < spinnerValueLooseness_.getMinValueD())
						d = spinnerValueLooseness_.getMinValueD();
					if (d > spinnerValueLooseness_.getMaxValueD())
						d = spinnerValueLooseness_.getMaxValueD();
					// Writes the clamped value back, so the text always shows the value that will
					// be used.
					spinnerValueLooseness_.setDoubleValue(d);
				}
			}
		});
		
		// Generate: ask for disclaimer agreement, then let SplintCreation build the real splint
		// with a progress monitor.
		action = new AbstractAction("Generate Splint", null){
			public void actionPerformed(ActionEvent e) {

				// The disclaimer is parented to the window that holds the Generate button.
				Window parentWindow = SwingUtilities.windowForComponent(generateSplint_);
				
				// A refused or cancelled disclaimer aborts the whole action before anything is
				// created.
				if(!showDisclaimer(parentWindow))
					return;

				// Finally - create the (not only preview) splint
				ProgressMonitor splintProgressMonitor = new ProgressMonitor(SplintCreationDialog.this, ResImg.L_PLEASE_WAIT + "...", "Creating surgical splints", 0, 100);
				// Zero delays make the monitor pop up at once instead of after its default wait.
				splintProgressMonitor.setMillisToPopup(0);
				splintProgressMonitor.setMillisToDecideToPopup(0);
				splintProgressMonitor.setProgress(1);
				
				// A new GuideCreation is built on each press, from the shared image controller.
				GuideCreation guideCreation = new GuideCreation(imageController_);
				// The OK button is passed along together with the main frame and the progress
				// monitor.
				splint_.generateSplintModel(guideCreation, ui_.getMainFrame(), splintProgressMonitor, m_ButtonOK);
			}
		};
		// setOpaque(false) lets the panel background show through the button.
		generateSplint_ = new JButton(action);
		generateSplint_.setOpaque(false);
		Dimension di = new Dimension(500, 25);
		di.width = 500;

		// Exports the current splint arrays through exportSTL with a generated file name.
		action = new AbstractAction("Save STL", null){
			public void actionPerformed(ActionEvent e) {
				// Reads the vertex and index arrays from splintShape_ when clicked, so it exports
				// whatever shape is current at that moment.
				exportSTL(ui_, splintShape_.getSplintVertices(), splintShape_.getSplintIndices(), null);
			}
		};
		saveSTLButton_ = new JButton(action);
		saveSTLButton_.setOpaque(false);

		// One horizontal row: hole toggle, tolerance label, field, increment control and Generate
		// button.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		panel.add(addHoles_);
		panel.add(Box.createHorizontalStrut(24));

		panel.add(new JLabel("Tolerance: "));
		panel.add(spinnerValueLooseness_);
		// The increment panel steps the tolerance field by 0.01.
		panel.add(new IncrementPanel(spinnerValueLooseness_, 0.01));
		
		panel.add(Box.createHorizontalStrut(28));
		panel.add(generateSplint_);
		panel.add(Box.createHorizontalStrut(5));

		return panel;
	}

	/**
	 * Parses the field text directly: it reflects clamping only once the field's action listener
	 * has run, and non-numeric text makes Double.parseDouble throw NumberFormatException.
	 */
	public double getLooseness() {
		return Double.parseDouble(spinnerValueLooseness_.getText());
	}
	
	/**
	 * Replaces any previously added splint in the preview with the given shape
	 * and hides the preview splint.
	 * @param splintShape the generated splint shape
	 */
	public void addSplintShapeToPreview(Shape3D splintShape) {
		
		// Removes every BranchGroup child other than the jaw groups and the live splint preview,
		// so only one generated splint stays in the switch.
		Enumeration e = previewSwitch_.getAllChildren();
		while(e.hasMoreElements()) {
			Object o = e.nextElement();
			if(o != null  && o instanceof BranchGroup) {
				BranchGroup bg = (BranchGroup)o;
				// Comparison uses equals on the three kept groups, so any other BranchGroup child
				// is treated as an earlier generated splint.
				if(!bg.equals(previewBgSplint_) && !bg.equals(previewBgLower_) && !bg.equals(previewBgUpper_))
					previewSwitch_.removeChild(bg);
			}
		}
		
		// A new detachable group, so this splint can itself be removed on the next call.
		BranchGroup bg = new BranchGroup();
		bg.addChild(splintShape);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		previewSwitch_.addChild(bg);
        // Example: children lower, upper, preview, new give indices 0 to 3; bit 2 is cleared and
        // bit 3 set, which hides the preview and shows the new splint.
        BitSet mask = previewSwitch_.getChildMask();
        mask.set(previewSwitch_.indexOfChild(previewBgSplint_), false);
        mask.set(previewSwitch_.indexOfChild(bg), true);
		previewSwitch_.setChildMask(mask);
	}
	
	/**
	 * The method reads the two user plane fields, not just the transform argument, so both must be
	 * assigned before the first call.
	 */
	private void initPlaneOrientations(Transform3D transform, Vector3d center, double dZ, double rotX, double rotY) {
		
		// setIdentity is followed by rotX and rotY, which build their own rotation matrices.
		Matrix4d rotationX = new Matrix4d();	rotationX.setIdentity();
		rotationX.rotX(rotX);
		Matrix4d rotationY = new Matrix4d();	rotationY.setIdentity();
		rotationY.rotY(rotY);
		Matrix4d rotation = new Matrix4d();
		// Combined rotation Rx·Ry: the Y rotation is applied to a point first, then X.
		rotation.mul(rotationX, rotationY);

		Matrix4d translation = new Matrix4d();	translation.setIdentity();
		// Pure translation along world z by dZ.
		translation.setTranslation(new Vector3d(0.0, 0.0, dZ));

		Matrix4d offset = new Matrix4d();	offset.setIdentity();
		offset.setTranslation(center);
		// offset moves the origin to center and offsetInv moves center back to the origin.
		Matrix4d offsetInv = new Matrix4d(offset); offsetInv.invert();
		
		// Rotate about the center and shift along z
		rotation.mul(offsetInv);
		// The steps build T(center)·T(dZ)·R·T(−center): rotate about the center, shift along z,
		// then move back. Example with zero angles, center (10, 20, 30) and dZ −2.5: the center
		// maps to (10, 20, 27.5).
		rotation.mul(translation, rotation);
		// Completes the product by moving the rotated, shifted points back around the center.
		rotation.mul(offset, rotation);

		// Apply rotation
		Matrix4d mat = new Matrix4d();
		// The existing transform is read so the new rotation can be composed with it.
		transform.get(mat);

		Matrix4d newMat = new Matrix4d(rotation);
		// Premultiplies, so the new rotation and shift are applied after whatever the transform
		// already held.
		newMat.mul(mat);
		transform.set(newMat);

		// Both spline groups are refreshed on every call, whichever transform was passed in.
		tfxGroupUpperSpline_.setTransform(userDefinedUpperPlaneTransform_);
		tfxGroupLowerSpline_.setTransform(userDefinedLowerPlaneTransform_);
	}


	/**
	 * Called from rotation tools to update the model according to current rotation  
	 * @param tfx the new plane transform
	 * @param isUpper true for the upper plane, false for the lower plane
	 */
	public void updateModelOrientations(Transform3D tfx, boolean isUpper) {
		// Stores a copy, so later changes made by the rotation tool to tfx do not alter the stored
		// plane.
		if(isUpper)
			userDefinedUpperPlaneTransform_ = new Transform3D(tfx);
		else
			userDefinedLowerPlaneTransform_ = new Transform3D(tfx);
		// Moves the plane shapes in the spline canvases only; the splint shape is not rebuilt
		// here.
		tfxGroupUpperSpline_.setTransform(userDefinedUpperPlaneTransform_);
		tfxGroupLowerSpline_.setTransform(userDefinedLowerPlaneTransform_);
	}

	/**
	 * Refills the shared control-point arrays in place, so every edit canvas that holds them sees
	 * the new points.
	 */
	public void updateRotationControls() {

		// false refills the upper array and true the lower array.
		splint_.updatePlaneControlPoints(false, upperControlPoints_);
		splint_.updatePlaneControlPoints(true,  lowerControlPoints_);
		// The flag is cleared after both arrays are refreshed.
		splineUpdated_ = false;
	}

	/**
	 * Shift between upper and lower preview ON/OFF (visible)
	 */
	protected void updateIOScanSwitch(boolean showUpper, boolean showLower) {
	    // Only the jaw bits change; the splint bits keep their current state.
	    BitSet mask = previewSwitch_.getChildMask();
	    mask.set(previewSwitch_.indexOfChild(previewBgLower_), showLower);
	    mask.set(previewSwitch_.indexOfChild(previewBgUpper_), showUpper);
	    previewSwitch_.setChildMask(mask);
	}


	/**
	 * Find the center of the bounding box of the given corners after applying their transforms
	 */
	public static Point3d findCenterOfShapes(ArrayList<Point3d> corners, ArrayList<Transform3D> tfx) {

		// Example: identity transforms with corners (0, 0, 0) and (2, 4, 6) give the center (1, 2,
		// 3); an empty list returns (0, 0, 0), because 10000 + (−20000)/2 = 0.
		double minX = 10000, minY = 10000, minZ = 10000;
		double maxX = -10000, maxY = -10000, maxZ = -10000;

		// tfx must hold at least as many entries as corners, since entry i transforms corner i.
		if( corners.size() > 0) {
			for(int i = 0; i < corners.size(); i++) {

				Point3d p = new Point3d(corners.get(i));

				// Works on a copy, so the caller's corner points are left unchanged.
				tfx.get(i).transform(p);
				
				if(p.x > maxX)
					maxX = p.x;
				if(p.x < minX)
					minX = p.x;
				if(p.y > maxY)
					maxY = p.y;
				if(p.y < minY)
					minY = p.y;
				if(p.z > maxZ)
					maxZ = p.z;
				if(p.z < minZ)
					minZ = p.z;
			}
		}
		
		// The midpoint of the transformed axis-aligned bounds, not the average of the points.
		Point3d center 	= new Point3d(minX + (maxX - minX)/2.0, 
									  minY + (maxY - minY)/2.0,
									  minZ + (maxZ - minZ)/2.0);
		return center;
	}
	
	/**
	 * Returns the Euler angles (x, y) that align the occlusion plane normal with the z axis,
	 * followed by the center of the occlusion plane (x, y, z).
	 */
	private double[] findOrientationInOcclusionPlane() {

		// The last existing of the segment types 7, 8 and 10 owns the landmarks
		CBoneSegment owner = surgeryContainer_.getRootSegment();
		// Segments 7, 8 and 10 are checked in that order, each present one replacing the previous
		// owner, so segment 10 wins when it exists; the root is the fallback.
		if(surgeryContainer_.getSpecificSegment(7) != null)
			owner = surgeryContainer_.getSpecificSegment(7);
		if(surgeryContainer_.getSpecificSegment(8) != null)
			owner = surgeryContainer_.getSpecificSegment(8);
		if(surgeryContainer_.getSpecificSegment(10) != null)
			owner = surgeryContainer_.getSpecificSegment(10);

		// Each landmark is transformed relative to the chosen owner segment with both flags set to
		// true.
		Point3d occL_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL_, owner, true, true);
		Point3d occR_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR_, owner, true, true);
		Point3d occF_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF_, owner, true, true);
		
		double x, y, z;

		/* Hypotetical center of occlusion plane */
		x = (occL_InFinal.x + occR_InFinal.x + occF_InFinal.x)/3.0;
		// Example: L (0, 0, 0), R (6, 0, 0) and F (3, 9, 0) give the center (3, 3, 0).
		y = (occL_InFinal.y + occR_InFinal.y + occF_InFinal.y)/3.0;
		z = (occL_InFinal.z + occR_InFinal.z + occF_InFinal.z)/3.0;
		// Float copies for the plane-normal helper, which takes the points in the order front,
		// right, left.
		Vector3f v1 = new Vector3f(occL_InFinal);
		Vector3f v2 = new Vector3f(occR_InFinal);
		Vector3f v3 = new Vector3f(occF_InFinal);

		/** The rotation angles needed */
		Vector3f planeNormal =  SurgeryMath.getPlaneNormal(v3, v2, v1);

		// The rotation found next turns the plane normal onto this z axis.
		Vector3f zAxis = new Vector3f(0.0f, 0.0f, 1.0f);
		// The rotation between the two unit directions becomes the default plane tilt.
		Matrix4d rotMatrix = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(planeNormal, zAxis);
		Vector3d eulerAngles = new Vector3d();
		// Only the x and y Euler angles are kept; the z angle is dropped.
		RxMatrixUtils.getEulerAngles(rotMatrix, eulerAngles);

		// Layout read by init: angles at indices 0 and 1, center at indices 2 to 4.
		double[] init = new double[5];
		init[0] = eulerAngles.x;
		init[1] = eulerAngles.y;
		init[2] = x;
		init[3] = y;
		init[4] = z;
		
		return init;
	}
	
	/** The OK button of the main dialog changes role to ->> Approve of the plan and add the splint as a guide to the root */
	protected void onOK() {

		/* Approving the splint (make it available for viewing) */
		if(splintShape_.getSplintVertices() == null || splintShape_.getSplintIndices() == null) {
			// Without generated splint arrays there is nothing to store, so the dialog just
			// closes.
			dispose();
			return;
		}
		
		// Every vertex of the stored splint gets this single color.
		Color color = SurgeryConstants.COLOR_SPLINT;
		/* > Initiate surface overlay and add into list */
		SurfaceOverlay surf = new SurfaceOverlay();
		// Type 10 is also the type that marks the old splints deactivated below.
		surf.setOverlayType(10);
		surf.setModel(ResImg.L_DENTAL_MODEL);
		surf.setColor(color.getRGB());
		
		/* COMMENT */
		String name = "RxSurgicalSplint_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
		// The comment text is a generated name built from the current date and time.
		surf.setCommentText(name);

		/* > Initiate Csurface overlay and add to csurface list */
		int[] indices = new int[splintShape_.getSplintIndices().length];
		// Copies the index array, so the stored overlay does not share its array with the splint
		// shape.
		System.arraycopy(splintShape_.getSplintIndices(), 0, indices, 0, indices.length);
		
		// Vertex floats are copied, then transformed in place below.
		float[] vertices_f = new float[splintShape_.getSplintVertices().length];
		// One Point3f per three floats: 9 floats give 3 points.
		Point3f[] vertices = new Point3f[vertices_f.length/3];
		// The copy is taken before the loop, which overwrites it with the transformed values.
		System.arraycopy(splintShape_.getSplintVertices(), 0, vertices_f, 0, vertices_f.length);
		
		/* Inverse orientation matrix of global root */
		Matrix4d orientation_matrix = surgeryContainer_.getRootSegment().getHeadOrientationInWorld();
		// invert changes the matrix returned by getHeadOrientationInWorld in place; with no
		// orientation the vertices stay untransformed.
		if(orientation_matrix != null)
			orientation_matrix.invert();

		// Transform the splint vertices with the inverse head orientation of the root
		for(int i = 0; i < vertices.length; i++) {

			// Vertex i is built from floats 3i, 3i+1 and 3i+2.
			Point3f vertex = new Point3f(vertices_f[i*3], vertices_f[i*3 + 1], vertices_f[i*3 + 2]);

			if(orientation_matrix != null)
				orientation_matrix.transform(vertex);

			// Stored both as a point and back into the flat array, so the two forms stay equal.
			vertices[i] = vertex;
			vertices_f[i*3] 	= vertex.x;
			vertices_f[i*3 + 1] = vertex.y;
			vertices_f[i*3 + 2] = vertex.z;

		}

		// Normals are copied from the splint shape as they are.
		float[] normals = new float[splintShape_.getSplintNormals().length];
		System.arraycopy(splintShape_.getSplintNormals(), 0, normals, 0, normals.length);
		
		// One RGB triple per vertex, in the 0 to 1 float range of Color3f.
		float[] surfaceColors = new float[vertices_f.length];
		Color3f surfaceColor = new Color3f(color);
		// The loop runs vertices_f.length / 3 times and writes indices 3i to 3i+2.
		for(int i = 0; i < surfaceColors.length/3; i++) {
			surfaceColors[i*3 + 0] = surfaceColor.x; 
			surfaceColors[i*3 + 1] = surfaceColor.y; 
			surfaceColors[i*3 + 2] = surfaceColor.z; 
		}
		
		// The new overlay gets a fresh id and the copied geometry, normals, colors and indices.
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVerticesF(vertices_f);
		csurf.setNormalsF(normals);
		csurf.setSurfaceColorsF(surfaceColors);
		csurf.setAllIndices(indices);

		// Visible, and not marked as belonging to the root.
		csurf.setVisible(true);
		csurf.setBelongsToRoot(false);

		// Without a selected operation-step image nothing is saved and the dialog simply closes.
		CImage selectedOpStepCImage = surgeryContainer_.getSelectedOpStepCImage();
		// The root segment, not a selected one, receives the new model and its listener
		// registration.
		CBoneSegment selectedSegment = surgeryContainer_.getRootSegment();

        // Only when an image is selected are old splints retired and the new one saved.
        if(selectedOpStepCImage != null) {

	        // Inactivate old surgery splint
			try {
				// Every active overlay of type 10 on the image counts as an old splint and is
				// deleted and upserted.
				LinkedList<CSurfaceOverlay> existingModels = selectedOpStepCImage.getActiveCSurfaceOverlays();
		        if(existingModels != null && !existingModels.isEmpty()) {
			        for(CSurfaceOverlay cso: existingModels) {
						// Only type-10 overlays count as old splints; null entries are skipped.
						if (cso != null && cso.getType() == 10) {
			                RxLogWriter.LOG.info("Generate splint: inactivating the old splint: " + cso.getId());
							// delete marks the overlay, and upsertCSurfaceOverlay writes that
							// state through the imaging proxy.
							cso.delete();
							surgeryContainer_.getImagingProxy().upsertCSurfaceOverlay(cso, false);
						}
					}
		        }
		        // Remove the splints from the view and from the segment listeners (to prevent multiple splints on screen)
				LinkedList<SurfaceOverlayModel> oldSomIdList = surgeryContainer_.removeSurgerySplintFromView();
				// Each old splint model removed from the view is also dropped as a listener of the
				// root segment.
				for(SurfaceOverlayModel oldSom : oldSomIdList)
		            selectedSegment.removeListenerObject(oldSom);
			} catch (Exception e) {
				// Failures while retiring old splints are only logged; saving the new splint still
				// goes ahead.
				RxLogWriter.LOG.catching(e);
			}
			
			// Save and insert the splint
			try {

				// If saving or inserting throws, the error is logged and the overlay is not
				// added to the image; the dialog stays open.
				String modelFilePath = surgeryContainer_.saveVerticesFileToDb(selectedOpStepCImage, csurf, 0, 1.0);
				// The returned path is recorded on the overlay as its original file.
				RxLogWriter.LOG.debug("Splint model saved to " + modelFilePath);

				// The file path, vertex points and image id are set only after the save succeeded.
				csurf.getSurfaceOverlay().setOriginalFile(modelFilePath);
				csurf.setVertices(vertices);
				csurf.setImageID(selectedOpStepCImage.getImageID());

				// Replaced with the object returned by insertNewSurfaceOverlay, and that returned
				// instance is the one added below.
				csurf = surgeryContainer_.insertNewSurfaceOverlay(csurf);

			} catch (Exception e)
			{
				// Logs and returns without dispose.
				RxLogWriter.LOG.catching(e);
				return;
			}
			// Adds the saved overlay to the selected image.
			selectedOpStepCImage.addSurfaceOverlay	(csurf);
			
			// Adds the overlay to the 3D view under the root segment and registers the returned
			// model as its listener.
			SurfaceOverlayModel surfModel = ui_.getRenderingPanel().addSurfaceOverlayModelToView(selectedSegment, csurf, true, true);
			selectedSegment.addListenerObject(surfModel);
			selectedSegment.refreshListeners();
			ui_.refreshTreeNow();
			ui_.updateOperationStepObjectBrowser(); 
			// The new model is told of the segment right after registration rather than waiting
			// for the next transform change.
			surfModel.segmentTransformChanged(selectedSegment);
		}
		
		// Reached both when no image is selected and after a successful save.
		dispose();
	}
	
	/**
	 * Only delegates to RxDialog.onCancel.
	 */
	public void onCancel() {
		super.onCancel();
	}
	
	/**
	 * Returns help code 0.
	 */
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Writes the splint to a temporary STL file and lets the user save it.
	 * @param ui
	 * @param vertices
	 * @param indices
	 * @param stl_name file name without extension, or null for a generated one
	 */
	public static void exportSTL(AbstractUI ui, float[] vertices, int[] indices, String stl_name) {
		// A null vertex array means there is no splint yet, so nothing is written and no message
		// is shown.
		if(vertices == null)
			return;
		// Every exception, including I/O errors from the writer or the chooser, is caught and
		// logged.
		try {
			// Without a name, one is generated from the current date and time, the same pattern
			// onOK uses.
			if(stl_name == null)
				stl_name = "RxSurgicalSplint_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
			// The temporary copy is written first, and its path is logged.
			File test = File.createTempFile(stl_name, ".stl");
			
			Point3f[] splintVertices = new Point3f[3 * vertices.length/3];
			
			// Example: 6 floats give two points, floats 0–2 and floats 3–5.
			for(int i = 0; i < vertices.length/3; i++) {
				splintVertices[i] = new Point3f(vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2]);
			}
			// Normals are passed as null.
			StlFileWriter.writeSTL(splintVertices, null, indices, test);
			RxLogWriter.LOG.debug("FILE NAME:" + test.getAbsolutePath());
			
			// Save dialog suggesting stl_name plus ".stl" as the file name.
			File[] files = UITools.openFileChooser(ui.getMainFrame(), null, null, ResImg3D.L_GUIDE_SAVE_AS_STL,
					RxText.L_SAVE, false, false, false, false, true, true, -1, stl_name + ".stl");
			// A cancelled chooser returns before any user-chosen file is written.
			if(files == null || files[0] == null)
				return;
			// A new file is written without asking.
			if(!files[0].exists())
				StlFileWriter.writeSTL(splintVertices, null, indices, files[0]);
			else {
				// An existing file is only replaced after a Yes in the overwrite dialog.
				int opt = JOptionPane.showConfirmDialog(ui.getMainFrame(),
						RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + files[0].getAbsolutePath(),
						ResImg3D.L_GUIDE_SAVE_AS_STL, JOptionPane.YES_NO_OPTION);
				// Any other answer leaves the existing file unchanged.
				if(opt == JOptionPane.YES_OPTION)
					StlFileWriter.writeSTL(splintVertices, null, indices, files[0]);
			}
		} catch (Exception ex) {
			// Errors are logged, not shown to the user.
			RxLogWriter.LOG.error(ex);
		}
	}


	/**
	 * Combines the given models into one controlled overlay
	 * @param soms
	 * @return
	 */
	public ControlledOverlay3D createControlledOverlay3D(ArrayList<SurfaceOverlayModel> soms) {

		// Accumulate verticesF and indices
		
		int verticesCount = 0;
		int indicesCount = 0;
	
		// First pass: sizes the combined arrays from each model's float and index counts.
		for(SurfaceOverlayModel model : soms) {
			verticesCount += model.getSurfaceOverlay().getVerticesF().length;
			indicesCount += model.getSurfaceOverlay().getAllIndices().length;
		}
		
		// All models' vertices go into one array and all indices into another.
		float[] allVerticesF   = new float[verticesCount];
		int[] allIndices = new int[indicesCount];
		
		/** CONCATENATE ALL MODEL VERTICES IN CURRENT HEAD-POSITION (MOVEMENTS INCLUDED) */
		int prevSize = 0;
		
		// Second pass: places each model's vertices in their current surgery position and appends
		// them.
		for(int i = 0; i < soms.size(); i++) {
			
			SurfaceOverlayModel model = soms.get(i);
			// Each model's own surgery transform is applied to its vertices before they are
			// appended.
			Matrix4d mat = model.getSurgeryTransform();
			float[] verticesF = model.getSurfaceOverlay().getVerticesF();			
			
			float[] transformedVerticesF = new float[verticesF.length];
			
			for(int j = 0; j < verticesF.length/3; j++) {
				
				Point3f p = new Point3f(verticesF[3 * j], verticesF[3 * j + 1], verticesF[3 * j + 2]);
				// Transforms a new point, so the model's own vertex array stays unchanged.
				mat.transform(p);
				transformedVerticesF[3 * j] 	 = p.x;
				transformedVerticesF[3 * j + 1] = p.y;
				transformedVerticesF[3 * j + 2] = p.z;
			}
			
			// prevSize is the float offset at which this model's vertices start.
			System.arraycopy(transformedVerticesF, 0, allVerticesF, prevSize, transformedVerticesF.length);
			prevSize += transformedVerticesF.length;
		}

		// Third pass: indices are shifted by the number of vertices of all earlier models.
		int prevVerticesSize = 0;
		prevSize = 0;
		/** CONCATENATE INDICES */
		for(int i = 0; i < soms.size(); i++) {
			SurfaceOverlayModel model = soms.get(i);
			int[] indices = model.getSurfaceOverlay().getAllIndices();
			int[] transformedIndices = new int[indices.length];
			// The first model needs no shift, so its indices are copied. Example: if model A has 4
			// vertices, model B's [0, 1, 2] becomes [4, 5, 6].
			if(prevSize > 0) {
				for(int j = 0; j < indices.length; j++) {
					transformedIndices[j] = indices[j] + prevVerticesSize;
				}
			}
			else
				System.arraycopy(indices, 0, transformedIndices, 0, indices.length);
			
			// Indices are appended at the running index offset.
			System.arraycopy(transformedIndices, 0, allIndices,  prevSize, transformedIndices.length);
			// The shift grows by the current model's vertex count, its float length divided by 3.
			prevVerticesSize += model.getSurfaceOverlay().getVerticesF().length / 3;
			prevSize += transformedIndices.length;
		}

		// Builds a renderable model from the combined mesh and wraps its shape together with the
		// root segment's z size.
		SurfaceOverlayModel som = createSurfaceOverlayModel(allVerticesF, allIndices);
		OverlayShape3D shape = som.getRenderedShape();

		// The wrapper gets the rendered shape and the root's z size.
		return new ControlledOverlay3D(shape, surgeryContainer_.getRootSegment().getRootSizeZ());
	}
	
	/**
	 * @param vertices_f
	 * @param indices
	 */
	private SurfaceOverlayModel createSurfaceOverlayModel(float[] vertices_f, int[] indices) {
		
		// An overlay of type 4 carrying the dental-model label.
		SurfaceOverlay surf = new SurfaceOverlay();
		surf.setOverlayType(4);
		surf.setModel(ResImg.L_DENTAL_MODEL);

		// Normals are generated from the mesh rather than taken from an input array.
		float[] normals = RxNormalGenerator.createNormals(indices, vertices_f);
		Point3f[] vertices = new Point3f[vertices_f.length/3];
		
		// Point objects are built from the flat array, three floats per point.
		for(int i = 0; i < vertices_f.length/3; i++) {
			vertices[i] = new Point3f(vertices_f[3*i], vertices_f[3*i  + 1], vertices_f[3*i + 2]);
		}
		
		// The overlay holds the data in both forms, the point array and the flat float array.
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVertices(vertices);
		csurf.setVerticesF(vertices_f);
		csurf.setNormalsF(normals);
		csurf.setAllIndices(indices);
		
		CBoneSegment root = surgeryContainer_.getRootSegment();

		// Pixel size and the z slice count of the root are used for placing the model.
		double pixelSize = root.getPixelSizeMM();
		int zSize = root.getSizeZ();

		// Wraps the overlay and links it to the action controller's implant plan model.
		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(csurf, pixelSize);
		surfModel.setImplantPlanModel(surgeryContainer_.m_ActionController.getImplantPlanModel());
		// zSize − 1 is passed as the last slice index, together with the model's movement matrix.
		MeshObject meshobj = new MeshObject(pixelSize, zSize-1, surfModel.getMovementMatrix());
		// Runs before createShape3D, and the same mesh object is then handed to setInitValues.
		surfModel.convertVerticesToFittingPosition(zSize-1, pixelSize, meshobj, true, true);

		// The shape is created, set up with the mesh object and attached to the model.
		Shape3D shape = surfModel.createShape3D();
		surfModel.setInitValues(shape, meshobj);
		surfModel.set3DShape(shape);
		// Data dimensions come from the root segment's x, y and z sizes.
		surfModel.setDataDimensions(root.getRootSizeX(), root.getRootSizeY(), root.getRootSizeZ());
		
		return surfModel;
	}

	/**
	 * Shows the splint disclaimer dialog.
	 * @param parentWindow the parent of the dialog
	 * @return true if the user agreed
	 */
	private boolean showDisclaimer(Window parentWindow) {
		// Reset first, so an agreement from an earlier call cannot carry over.
		agree_ = false;
	    
		// Read-only, word-wrapped text area that shows the disclaimer message.
		JTextArea text = new JTextArea();
	    // The dialog's own onOK only closes it, so agree_ stays false unless the agree button is
	    // used.
	    RxDialog text_dialog = new RxDialog(parentWindow, ResImg3D.L_SPLINT_DISCLAIMER + " ", true, false, true) {
			public void onOK() {
				dispose();
			}
			
			public int getHelpCode() {
				return -1;
			}
		};
		// 500 × 250 is set as the text area's minimum, preferred and current size.
		Dimension td = new Dimension(500, 250);
		text.setMinimumSize(td);
		text.setPreferredSize(td);
		text.setSize(td);
		text.setOpaque(false);
		text.setMargin(new Insets(10,10,10,10));
		
		// The dialog itself opens at 420 × 330 and can be resized.
		text_dialog.setSize(420, 330);
		text_dialog.setResizable(true);
	    
		JButton cancel = new JButton(ResImg3D.L_CANCEL);
		// Cancel only closes the dialog, leaving agree_ false.
		cancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
			}
		});
		
	    // Create
		JButton create = new JButton(ResImg3D.L_SPLINT_DISCLAIMER_AGREE);
		text_dialog.setBackground(Color.BLACK);
        // Agree closes the dialog and then sets agree_, which the caller reads once setVisible
        // returns.
        create.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
				agree_ = true;
			}
		});
        cancel.putClientProperty("CYREREX_DARK_BUTTON", true);
        create.putClientProperty("CYREREX_DARK_BUTTON", true);

		// Vertical layout: text, 8-pixel strut, then cancel and agree pushed to the right by glue.
		JPanel base = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel cancelCreate = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cancelCreate.setOpaque(false);
		cancelCreate.add(Box.createHorizontalGlue());
		cancelCreate.add(cancel);
		cancelCreate.add(Box.createHorizontalStrut(8));
		cancelCreate.add(create);

		text.setForeground(LAFConstants.GREY0);
		text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 12.0f));
		text.setText(ResImg3D.MSG_SPLINT_DISCLAIMER);
		text.setCaretColor(LAFConstants.GREY0);
		text.setAlignmentX(Component.LEFT_ALIGNMENT);
		text.setAlignmentY(Component.TOP_ALIGNMENT);

		// Word wrapping with setEditable(false) makes the text area read-only wrapped prose.
		text.setWrapStyleWord(true);
		text.setLineWrap(true);
		text.setEditable(false);
		

		base.add(text);
		base.add(Box.createVerticalStrut(8));
		base.add(cancelCreate);
		base.setOpaque(false);
	    // The content goes into the RxDialog's outermost panel.
	    text_dialog.m_OutermostPanel.add(base);
	    // Undecorated, and centred relative to ui_.
	    text_dialog.setUndecorated(true);
	    text_dialog.setLocationRelativeTo(ui_);
		// The return below depends on this call blocking until one of the buttons disposes the
		// dialog.
		text_dialog.setVisible(true);
		
		// true only when the agree button was pressed during this call.
		return agree_;
	}

}
