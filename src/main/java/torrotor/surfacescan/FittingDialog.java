/*
 * Builds a wizard dialog with two side-by-side 3D panels, a before panel on the left and an after
 * panel on the right, where the user loads a surface scan into each and paints the triangles that
 * make up each group. Each FittingGUI owns its own Java 3D universe and FittingCanvas3D. The
 * canvas turns mouse strokes into calls of an ROI action; the panel turns that call into a
 * triangle selection on its model and sets the dialog's shared before or after flag. onOK accepts
 * only when both flags are set, then copies each panel's ROI triangles onto the controller's model
 * for the same image, registers them as BEFORE (blue) and AFTER (green) groups, passes the two
 * checkbox options and starts the fit.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointLight;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;

/**
 * The class FittingDialog creates the dialog for selecting the before and
 * after 3D models which should receive surface deviation computation.
 *
 */
public class FittingDialog extends RxDialog
{
	/**
	 * Parent frame for the warning boxes and the orientation dialog opened by the panels.
	 */
	private Frame m_DialogOwner;
	public Img3DModule m_Module;
	/**
	 * Source of every surface model lookup and creation in the dialog and its panels; only the
	 * second constructor sets it.
	 */
	private SurfaceController m_SurfaceController;
	private SurfaceFitting m_SurfaceFitting;

	/**
	 * targetGUI_ is the before panel (placed west), selectedGUI_ the after panel (placed east);
	 * each panel's selectFile checks the other one so the same image is not loaded into both.
	 */
	protected FittingGUI targetGUI_ = null;
	protected FittingGUI selectedGUI_ = null;

	/**
	 * Enabled or disabled by selectFile according to the loaded model's type and m_VolumeExists;
	 * onOK reads its state.
	 */
	private JCheckBox m_SaveOverlayOffset;
	
	protected JCheckBox m_ShowDeviationMap;

	/**
	 * Read once in the second constructor; a model loaded later can enable the overlay offset
	 * option only if this was true then.
	 */
	private boolean m_VolumeExists = false;

	/**
	 * Written by the panels when ROI triangles are added, removed or cleared and when a new image
	 * is loaded; onOK proceeds only when both are true.
	 */
	private boolean m_AfterGroupSelected = false;
	private boolean m_BeforeGroupSelected = false;

	/**
	 * Step texts shown in the dialog's help area; the constructor shows the first and selectFile
	 * the second once both panels hold a model.
	 */
	private String FITTING_WIZARD_HELP_1 = ResImg3D.FITTING_WIZARD_HELP_1;
    private String FITTING_WIZARD_HELP_2 = ResImg3D.FITTING_WIZARD_HELP_2;
    private String FITTING_WIZARD_HELP_3 = ResImg3D.FITTING_WIZARD_HELP_3;
    private String FITTING_WIZARD_HELP_4 = ResImg3D.FITTING_WIZARD_HELP_4;


	/**
	 * Constructor for instantiating the FittingDialog.
	 *
     * @param module the Img3DModule.
     * @param owner the parent frame.
	 * @param surfaceFitting the SurfaceFitting instance.
	 * @param title the title of the dialog.
     * @param modal the modal flag.
	 */
	public FittingDialog(Img3DModule module, Frame owner, SurfaceFitting surfaceFitting, String title, boolean modal)
	{
		// Stores only the module, owner and fitting; it builds no panels and leaves
		// m_SurfaceController null, so this form has no selection UI of its own.
		super(owner, title, modal, true);
		m_Module = module;
		m_DialogOwner = owner;
		m_SurfaceFitting = surfaceFitting;
	}


	/**
	 * Constructor for instantiating the FittingDialog.
	 *
     * @param module the Img3DModule.
	 * @param surfaceController the SurfaceController instance.
     * @param owner the parent frame.
	 * @param surfaceFitting the SurfaceFitting instance.
	 * @param title the title of the dialog.
     * @param modal the modal flag.
	 */
	public FittingDialog(Img3DModule module, SurfaceController surfaceController, Frame owner, SurfaceFitting surfaceFitting, String title, boolean modal)
	{
		super(owner, title, modal, true);
		m_Module = module;
		m_DialogOwner = owner;
		m_SurfaceController = surfaceController;
		m_SurfaceFitting = surfaceFitting;

        // A volume image being available decides later whether saving the overlay offset can be
        // offered.
        m_VolumeExists = module.getImageController().imageAvailable();

		//Create individual gui panels for selecting the before and after 3D models.
		targetGUI_ = new FittingGUI(true);
		// true makes targetGUI_ the before panel with a blue ROI colour, false makes selectedGUI_
		// the after panel with a green one; each constructor builds its own universe and canvas.
		selectedGUI_ = new FittingGUI(false);

		JPanel canvasPanel = new JPanel();
		canvasPanel.setLayout(new BorderLayout());
		canvasPanel.setBorder(BorderFactory.createEmptyBorder());
		canvasPanel.add(targetGUI_, BorderLayout.WEST);
		canvasPanel.add(selectedGUI_, BorderLayout.EAST);

		add(canvasPanel);

		setHelpText(FITTING_WIZARD_HELP_1);

		// The returned panel holds the OK and Cancel buttons; the OK button is relabelled for
		// fitting and stays enabled, since onOK itself checks that both groups exist.
		JPanel p = addOkCancelPanel();
		m_ButtonOK.setText(RxText.L_FIT);
		m_ButtonOK.setEnabled(true);

		//Add a checkbox for saving offset to overlay.
		m_SaveOverlayOffset= new JCheckBox(ResImg3D.TIP_SAVE_OVERLAY_OFFSET);
		// Both checkboxes start unchecked and enabled; selectFile switches their enabled state
		// once a model is loaded.
		m_SaveOverlayOffset.setSelected(false);
		m_SaveOverlayOffset.setEnabled(true);
		m_SaveOverlayOffset.setOpaque(false);
		m_SaveOverlayOffset.setVisible(true);

		//Add a checkbox for showing the deviation map.
		m_ShowDeviationMap= new JCheckBox(ResImg3D.TIP_SHOW_DEVIATION_MAP);
		m_ShowDeviationMap.setSelected(false);
		m_ShowDeviationMap.setEnabled(true);
		m_ShowDeviationMap.setOpaque(false);
		m_ShowDeviationMap.setVisible(true);

		// Both are inserted at index 0, so the second insert pushes the first one right: the
		// deviation map box ends up first, then the overlay offset box, then the existing buttons.
		p.add(m_SaveOverlayOffset, 0);
		p.add(m_ShowDeviationMap, 0);

		PanelFactory.setDockedLookAndFeel(p);
		PanelFactory.setDockedLookAndFeel(canvasPanel);

		// Sizes the dialog from preferred sizes, which include 700 by 700 for each canvas panel.
		pack();
	}


	/**
	 * This method accepts a CImage. If it is not a surface scan image, the image is loaded again
	 * with its pixels. A surface scan image is then added to the surface models of the controller.
	 * @param  cimage  The image which should be added
	 * @return the new surface model, null if the image is not a surface scan image
	 */
	private SurfaceModel addCImage(CImage cimage)
	{
		// An image that is not yet a surface scan image is fetched again through the imaging proxy
		// with its pixels and without a thumbnail.
		if (!cimage.isSurfaceScanImage())
		{
			try
			{
				boolean getPixels = true;
				boolean getThumbnail = false;
				cimage = m_Module.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
			}
			catch (Exception ex)
			{
				// On failure the original cimage is kept; it still fails the surface scan check
				// below, so null is returned.
				RxLogWriter.LOG.info("SurfaceScanUI:addCImage() - Failed to add image (id = "+String.valueOf(cimage.getImageID())+") - "+ex.getMessage(), true);				
			}
		}

		// Checked again because the reloaded image may still not be a surface scan image.
		if (cimage.isSurfaceScanImage())
		{
			// Registers the image as a new model of the controller; onOK later assigns ROI
			// triangles to it.
			SurfaceModel sm = m_SurfaceController.addSurfaceModel(cimage, null);
			return sm;
		}
		else
		{
			return null;
		}
	}


	/**
	 * This method gets called when the ok button was clicked. It assigns the selected models to their respective group (before group and after group).
	 * Groups are identified by assigning the groups with their colors. ROI triangles of each canvas are assigned to each group.
	 */
	@Override
    protected void onOK()
    {
		//First validate if both panels contain groups. If both groups contain
		//points, continue fitting, otherwise show an info message.
		if(m_AfterGroupSelected && m_BeforeGroupSelected)
		{
			//Go through each panel and copy triangle ROI to the main model.

			//Add before groups.
			if(targetGUI_.getSelectedShape() != null)
			{
				// The shape's user data is the panel's own model built in selectFile, which
				// carries the triangles painted in that panel.
				if(targetGUI_.getSelectedShape().getUserData() instanceof SurfaceModel)
				{
					// Looks up, or adds, the controller's model for the same image id, so the
					// fitting works on the controller's model while the painting happened on the
					// panel's copy.
					SurfaceModel sm = getCorrectSurfaceModel(targetGUI_);
					SurfaceModel smBefore = (SurfaceModel)targetGUI_.getSelectedShape().getUserData();

					// A panel whose model has no ROI triangle array adds no group here.
					if(smBefore.getROITriangles() != null)
					{
						sm.setROITriangles(smBefore.getROITriangles());

						//Add mesh to before group.
						m_SurfaceFitting.addROIToGroup(sm, Color.BLUE, SurfaceFitting.FITGroup.BEFORE);
					}
				}
			}

			//Add after groups.
			if(selectedGUI_.getSelectedShape() != null)
			{
				if(selectedGUI_.getSelectedShape().getUserData() instanceof SurfaceModel)
				{
					// Same mapping for the after panel: its painted triangles go onto the
					// controller's model for that image.
					SurfaceModel sm = getCorrectSurfaceModel(selectedGUI_);
					SurfaceModel smAfter = (SurfaceModel)selectedGUI_.getSelectedShape().getUserData();

					if(smAfter.getROITriangles() != null)
					{
						sm.setROITriangles(smAfter.getROITriangles());

						//Add mesh to after group.
						m_SurfaceFitting.addROIToGroup(sm, Color.GREEN, SurfaceFitting.FITGroup.AFTER);
					}
				}
			}

			//Pass the checkbox options to the fitting.
			m_SurfaceFitting.setSaveOverlayOffset(m_SaveOverlayOffset.isSelected());
			// The checkbox states are read at the moment of fitting, after any enabling or
			// disabling done by selectFile.
			m_SurfaceFitting.setShowDeviationMap(m_ShowDeviationMap.isSelected());

			// Called only after both groups and both options have been handed over; the dialog is
			// disposed afterwards.
			m_SurfaceFitting.onFitAfterToBefore(true);

	    	dispose();
		}
		else
		{
			// With either group empty the dialog stays open and only a message is shown.
			JOptionPane.showMessageDialog(this,  ResImg3D.MSG_BOTH_GROUPS_MUST_CONTAIN_POINTS, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		}
    }


	/**
	 * This method returns the surface model of the controller that belongs to the image of the given panel.
	 * If the image is not yet among the surface models, it is added.
	 * @param gui - the gui panel whose selected image is looked up.
	 * @return the surface model, null if none was found or could be added
	 */
    private SurfaceModel getCorrectSurfaceModel(FittingGUI gui)
    {
    	// Stays null when the loop finds no model with the image id or addCImage cannot produce
    	// one.
    	SurfaceModel sm = null;

		// needToAddToSurfaceModels scans the same list by image id; this branch repeats the scan
		// to pick the matching model, the first match winning.
		if(!gui.needToAddToSurfaceModels())
		{
			for(SurfaceModel surfaceModel : m_SurfaceController.getSurfaceModels())
			{
				if(surfaceModel.getImageId() == gui.m_CImage.getImageID())
				{
					sm = surfaceModel;
	    			break;
				}
			}
		}
		else
		{
			//Add the image as a new surface model.
			sm = addCImage(gui.m_CImage);
		}

    	return sm;
    }


	/**
	 * This method gets called when the cancel button was clicked. It closes the dialog.
	 */
	@Override
    protected void onCancel()
    {
		// Closes the dialog through RxDialog without touching the fitting or its groups.
		super.onCancel();
    }


	/**
	 * Get the help code.
	 * @return int 
	 */
	@Override
    protected int getHelpCode()
    {
		// Always returns 0.
		return 0;
    }


	/**
     * The FittingGUI class represents the inner panel where the 3D models can be chosen and some basic
     * navigation can take place.
     *
     */
    public class FittingGUI extends JPanel
    {
    	/**
    	 * Decides icons, tooltips, ROI colour, which dialog flag is written and which other panel
    	 * selectFile checks.
    	 */
    	private boolean m_IsBefore = true;
        /**
         * Colour handed to addPointsToROI; green by default, set to blue in the constructor for
         * the before panel.
         */
        public Color m_ROIColor = Color.GREEN;
        /**
         * Created lazily by selectROI on the first stroke and reused afterwards.
         */
        private TriangleSelection m_TriangleSelection;
        
        /**
         * Public because selectFile, running in either panel, enables the buttons of both panels.
         */
        public JButton m_AddToROI;
        public JButton m_RemoveGrouping;
        public JToggleButton m_ROIPaintbrush;
        public JToggleButton m_EraserPaintbrush;

        private SimpleUniverse m_Universe = null;
        public FittingCanvas3D m_Canvas;
        private BranchGroup m_Scene;
        private Background m_Background;
        private TransformGroup m_ControlInWorldTfxGrp = null;
        private PointLight m_PointLight;
        private View m_View;
        private TransformGroup m_VpTG;

        /**
         * Shape currently shown; null until selectFile loads a model. ROI actions use it first and
         * fall back to sm_ only while it is null.
         */
        private ControllableShape3D m_CS = null;
        /**
         * Fallback model and its transform group, set through setSelectedSurfaceModel.
         */
        private SurfaceModel sm_ = null;
        private TransformGroup selectedTfxGroup_;

        private double m_Offset = 0.0f;
        private Vector3d m_Rot = new Vector3d();

        /**
         * Last image picked in selectFile, later replaced by the copy loaded with pixels;
         * needToAddToSurfaceModels and getCorrectSurfaceModel match by its id.
         */
        private CImage m_CImage;

        /**
         * Parent of the shown shape; created in createSceneGraph and emptied on every new load.
         */
        public TransformGroup shapeTfGroup_;

        //Camera center position.
        private double m_dX = 0.0;
        private double m_dY = 0.0;
        private double m_dZ = 0.0;

        //Initial pan tilt and eye position.
        private double INIT_PAN = 180.0;
        private double INIT_TILT = -90.0;
        private double INIT_EYE_POS = 400.0;

        public JPanel browsePanel_;


        public FittingGUI(boolean isBeforeGroupPanel)
        {
        	// m_IsBefore must be set before createBrowsePanel and createControls, which read it
        	// for labels, icons and tooltips.
        	m_IsBefore = isBeforeGroupPanel;
    		JPanel canvasPanel = createCanvasPanel();

    		if(m_IsBefore)
    		{
        		m_ROIColor = Color.BLUE;
    		}

    		browsePanel_ = createBrowsePanel();
    		JPanel controlPanel = createControls();

            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder());

            // Canvas in the centre, the select button above it and the tool column to the right.
            add(canvasPanel, BorderLayout.CENTER);
            add(browsePanel_, BorderLayout.NORTH);
            add(controlPanel, BorderLayout.EAST);


        }


        public void setSelectedSurfaceModel(SurfaceModel sm, TransformGroup tfxGroup)
        {
        	// Only affects the ROI actions while m_CS is null; once selectFile loads a shape that
        	// shape takes precedence.
        	sm_ = sm;
        	selectedTfxGroup_ = tfxGroup;
        }

        private JPanel createCanvasPanel()
        {
        	// Each panel gets its own universe and locale, so the two scenes are independent;
        	// camera coupling exists only through setSynchronizedCanvas.
        	VirtualUniverse universe = new VirtualUniverse();
    		Locale locale = new Locale(universe);

    		GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
    		// Uses the best configuration of the first screen device that matches a default 3D
    		// template.
    		GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getBestConfiguration(gconfigTempl);

    		m_Canvas = new FittingCanvas3D(gconfig);

    		m_View = new View();

    		ViewPlatform viewPlatform = new ViewPlatform();

    		m_View.setPhysicalBody(new PhysicalBody());
    		m_View.setPhysicalEnvironment(new PhysicalEnvironment());
    		// The view ties the platform to this canvas; the platform is placed in the scene
    		// through m_VpTG below.
    		m_View.attachViewPlatform(viewPlatform);
    		m_View.addCanvas3D(m_Canvas);

    		//
    		// Create ViewPlatform Transform group
    		//
    		m_VpTG = new TransformGroup();
    		// Read and write capabilities keep the view platform transform changeable after its
    		// branch is made live.
    		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    		m_VpTG.addChild(viewPlatform);

    		//
    		// Create BranchGroup suitable for adding to Locale
    		//
    		BranchGroup rootBg = new BranchGroup();
    		// ALLOW_DETACH lets this branch be detached from the locale once it is live.
    		rootBg.setCapability(BranchGroup.ALLOW_DETACH);
    		rootBg.addChild(m_VpTG);

    		// Create the scene graph
    		BranchGroup scene = createSceneGraph();

    		//
    		// Add both to universe
    		//
    		locale.addBranchGraph(rootBg);
    		locale.addBranchGraph(scene);

            // Must follow createSceneGraph, which assigns m_PointLight and m_Background; calling
            // it earlier would hand over nulls.
            m_Canvas.setUniverse(m_PointLight, m_Background, m_View, locale, m_VpTG);
            m_Canvas.setPreferredSize( new Dimension( 700, 700 ) );

            // Assemble canvas panel
            JPanel canvasPanel = new JPanel();
            canvasPanel.setLayout(new BorderLayout());
            canvasPanel.setMaximumSize(new Dimension(0,0));
            canvasPanel.setMinimumSize(new Dimension(0,0));
            canvasPanel.setPreferredSize(new Dimension(700, 700));
            canvasPanel.add(m_Canvas, BorderLayout.CENTER);

            canvasPanel.setBorder(BorderFactory.createLineBorder(Color.black));

            return canvasPanel;
        }


		/*
		 * Override this if a transform group is to be used as the parent of the
		 * new models
		 */
		protected TransformGroup getShapeTransformGroup()
		{
			// Returns null until createSceneGraph has run.
			return shapeTfGroup_;
		}


        private BranchGroup createSceneGraph()
        {
            BranchGroup objRoot = new BranchGroup();

            // Starts with an identity transform; the children capabilities let selectFile remove
            // and add shapes after the graph is compiled and live.
            shapeTfGroup_ = new TransformGroup(new Transform3D());
    		shapeTfGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    		shapeTfGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            shapeTfGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
            shapeTfGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
            shapeTfGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
            objRoot.addChild(shapeTfGroup_);

    		// The light is attached to objRoot and also kept for the canvas's setUniverse call.
    		m_PointLight = AbstractUI.addStandardLightingForSurfaceModels(objRoot, 0.8f);

            objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            // Create the background
		    BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		    Graphics2D g = gradientImg.createGraphics();
		    // Vertical gradient over the 200 by 200 image, from the darker colour at the top to
		    // the lighter one at the bottom.
		    GradientPaint paint = new GradientPaint(0.0f, 0.0f, new Color(22, 23, 25), 0.0f, 200.0f, new Color(103, 116, 131));
		    g.setPaint(paint);
		    g.fill(new Rectangle2D.Double(0, 0, 200, 200));
		    g.dispose();
		    gradientImg.flush();
		    ImageComponent2D background = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
		    m_Background = new Background(background);

            //Set the background's application bounds.
            BoundingSphere sphere = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
            // The background applies only while the view lies within 100000 units of the origin.
            m_Background.setApplicationBounds(sphere);
            // SCALE_FIT_ALL stretches the 200 by 200 image over the whole canvas regardless of its
            // aspect.
            m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
            m_Background.setCapability(Background.ALLOW_COLOR_READ);
            m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
            m_Background.setCapability(Background.ALLOW_IMAGE_READ);
            m_Background.setCapability(Background.ALLOW_IMAGE_WRITE);
            objRoot.addChild(m_Background);

            // Compiled last because capabilities can no longer be set on a compiled graph.
            objRoot.compile();

            return objRoot;
        }


        private JPanel createControls()
        {
        	// Builds the column of four tool buttons; each action works on this panel's canvas and
        	// model only.
        	JPanel panel = PanelFactory.createEmptyPanel(1);
        	panel.setMaximumSize(new Dimension(100, 9999));
    		panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    		Action action = null;

    		// Adds the whole model to this panel's group: both brush toggles are deselected and
    		// addROIToSelection runs with a null triangle array and selectAll true.
    		action = new AbstractAction()
    		{
    			public void actionPerformed(ActionEvent e)
                {
    				m_ROIPaintbrush.setSelected(false);
    				m_EraserPaintbrush.setSelected(false);

    				// Works only on a shape in m_CS; the sm_ fallback is not used by this button.
    				if(m_CS != null )
    				{
        				if(m_CS.getUserData() != null)
        				{
        					if(m_CS.getUserData() instanceof SurfaceModel)
        					{
        						addROIToSelection(m_CS, null, true);
        					}
        				}
    				}
                }
    		};
    		// After-group icons are the default and are replaced for the before panel.
    		ImageIcon icon = ResImg3D.loadIcon("i_roitools_addto_aftergroup_32.png");
    		ImageIcon selectedIcon = ResImg3D.loadIcon("i_roitools_addto_aftergroup_32_s.png");
    		ImageIcon rolloverIcon = ResImg3D.loadIcon("i_roitools_addto_aftergroup_32_s.png");
    		String tip = ResImg3D.TIP_ADD_TO_AFTER_GROUP;
    		if(m_IsBefore)
    		{
        		icon = ResImg3D.loadIcon("i_roitools_addto_beforegroup_32.png");
        		selectedIcon = ResImg3D.loadIcon("i_roitools_addto_beforegroup_32_s.png");
        		rolloverIcon = ResImg3D.loadIcon("i_roitools_addto_beforegroup_32_s.png");
        		tip = ResImg3D.TIP_ADD_TO_BEFORE_GROUP;
    		}
    		m_AddToROI = (JButton)createButton(action,icon,selectedIcon,rolloverIcon,tip,false);


    		// Paintbrush toggle; selecting it deselects the eraser and makes strokes add
    		// triangles.
    		action = new AbstractAction()
    		{
    			public void actionPerformed(ActionEvent e)
                {
    				m_EraserPaintbrush.setSelected(false);
    				// Any stroke left on the canvas is wiped before the mode changes.
    				m_Canvas.clearROI();

                    if ( m_ROIPaintbrush.isSelected() )
                    {
                        // The stroke colour follows the group, green or blue, and the ROI action
                        // from createROIAction adds the painted triangles.
                        m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
        				m_Canvas.setROIType(RxCanvas3D.ROIType.PAINTBRUSH);
                        m_Canvas.setSelectionColor(Color.GREEN);

        				if(m_IsBefore)
        				{
            		        m_Canvas.setSelectionColor(Color.BLUE);
        				}
        				m_Canvas.setROIAction(createROIAction());
                    }
                    else
                    {
        				// Deselecting returns the canvas to plain viewing.
        				m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    }
                }
    		};
    		icon = ResImg3D.loadIcon("i_ROI_aftergroup_pen.png");
    		selectedIcon = ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png");
    		rolloverIcon = ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png");
    		tip = ResImg3D.TIP_AFTER_PAINTBRUSH;
    		if(m_IsBefore)
    		{
        		icon = ResImg3D.loadIcon("i_roi_paint_32.png");
        		selectedIcon = ResImg3D.loadIcon("i_roi_paint_32_s.png");
        		rolloverIcon = ResImg3D.loadIcon("i_roi_paint_32_s.png");
        		tip = ResImg3D.TIP_BEFORE_PAINTBRUSH;
    		}

    		m_ROIPaintbrush = (JToggleButton)createButton(action,icon,selectedIcon,rolloverIcon,tip,true);

    		// Eraser toggle; the mirror of the paintbrush, with strokes removing triangles
    		// instead.
    		action = new AbstractAction()
    		{
    			public void actionPerformed(ActionEvent e)
                {
    				m_ROIPaintbrush.setSelected(false);
    				m_Canvas.clearROI();

                    if ( m_EraserPaintbrush.isSelected() )
                    {
                        m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
        				m_Canvas.setROIType(RxCanvas3D.ROIType.PAINTBRUSH);
        				// Erase strokes are drawn dark grey so they differ from the group colours.
        				m_Canvas.setSelectionColor(Color.DARK_GRAY);

	        			// Resolves the model and its world transform exactly as createROIAction
	        			// does, but ends with removeROIFromSelection.
	        			AbstractAction ROIAction = new AbstractAction()
	        			{
							public void actionPerformed(ActionEvent ae)
							{
								SurfaceModel sm = null;
								Transform3D localToVirtualWorld = new Transform3D();

								if(m_CS != null )
								{
								   	if(m_CS.getUserData() != null)
									{
								   		if(m_CS.getUserData() instanceof SurfaceModel)
								   		{
											sm = (SurfaceModel) m_CS.getUserData();
											localToVirtualWorld = m_CS.getLocalToVirtualWorld();
								   		}
									}
								}
								else if(sm_ != null)
								{
									//Get the transformation from the tfx group
									//and assign it to the local to virtual world transform.
									if(selectedTfxGroup_ != null)
									{
										selectedTfxGroup_.getTransform(localToVirtualWorld);
									}

									sm = sm_;
								}

								// Fills m_TriangleSelection from the stroke just painted; skipped
								// when no model was found.
								selectROI(sm, localToVirtualWorld);

								if(m_CS != null )
								{
									removeROIFromSelection(m_CS, m_TriangleSelection.getSelectedTriangles());
								}
								else if(sm_ != null)
								{
									removeROIFromSelection(null, m_TriangleSelection.getSelectedTriangles());
								}
							}
	        			};
	        			m_Canvas.setROIAction(ROIAction);
                    }
                    else
                    {
                        m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    }
                }
    		};
    		icon = ResImg3D.loadIcon("i_ROI_aftergroup_eraser.png");
    		selectedIcon = ResImg3D.loadIcon("i_ROI_aftergroup_eraser_s.png");
    		rolloverIcon = ResImg3D.loadIcon("i_ROI_aftergroup_eraser_s.png");
    		if(m_IsBefore)
    		{
        		icon = ResImg3D.loadIcon("i_roi_erase_32.png");
        		selectedIcon = ResImg3D.loadIcon("i_roi_erase_32_s.png");
        		rolloverIcon = ResImg3D.loadIcon("i_roi_erase_32_s.png");
    		}

    		// Both panels use the same eraser tooltip.
    		m_EraserPaintbrush = (JToggleButton)createButton(action,icon,selectedIcon,rolloverIcon, ResImg3D.TIP_ERASER_PAINTBRUSH,true);


            // Clears the whole ROI of this panel's model and marks this panel's group as empty.
            action = new AbstractAction()
            {
            	public void actionPerformed(ActionEvent e)
            	{
            		if(m_CS != null )
            		{
						if(m_CS.getUserData() != null)
						{
							if(m_CS.getUserData() instanceof SurfaceModel)
							{
								SurfaceModel sm = (SurfaceModel) m_CS.getUserData();
								// The shape's appearance is passed so the ROI colouring is cleared
								// on the shown shape; the sm_ path passes null.
								sm.clearROI(m_CS.getAppearance());

								if(m_IsBefore)
								{
									m_BeforeGroupSelected = false;
								}
								else
								{
									m_AfterGroupSelected = false;
								}
							}
						}
            		}
            		else if(sm_ != null)
            		{
            			sm_.clearROI(null);

            			if(m_IsBefore)
            			{
            				m_BeforeGroupSelected = false;
            			}
            			else
            			{
            				m_AfterGroupSelected = false;
            			}
            		}
            	}
            };

    		icon = ResImg3D.loadIcon("i_remove_green_group.png");
    		selectedIcon = ResImg3D.loadIcon("i_remove_green_group_s.png");
    		rolloverIcon = ResImg3D.loadIcon("i_remove_green_group_s.png");
    		if(m_IsBefore)
    		{
        		icon = ResImg3D.loadIcon("i_remove_blue_group.png");
        		selectedIcon = ResImg3D.loadIcon("i_remove_blue_group_s.png");
        		rolloverIcon = ResImg3D.loadIcon("i_remove_blue_group_s.png");
    		}

    		m_RemoveGrouping = (JButton)createButton(action,icon,selectedIcon,rolloverIcon, ResImg3D.TIP_REMOVE_GROUPING, false);



    		// All four start disabled; selectFile enables them once both panels hold a shape.
    		m_AddToROI.setEnabled(false);
    		m_ROIPaintbrush.setEnabled(false);
    		m_EraserPaintbrush.setEnabled(false);
    		m_RemoveGrouping.setEnabled(false);

    		// Component panel
    		panel.add(m_AddToROI);
    		panel.add(Box.createVerticalStrut(3));
    		panel.add(m_ROIPaintbrush);
    		panel.add(Box.createVerticalStrut(3));
    		panel.add(m_EraserPaintbrush);
    		panel.add(Box.createVerticalStrut(3));
    		panel.add(m_RemoveGrouping);

            return panel;
        }


        /**
         * Does in code what selecting the paintbrush toggle does; setSelected on the toggle does
         * not fire its action, so the action's steps are repeated here.
         */
        public void setCanvasToPaintMode()
        {
    		m_EraserPaintbrush.setSelected(false);

    		m_ROIPaintbrush.setSelected(true);
    		m_Canvas.clearROI();
            m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
            m_Canvas.setROIType(RxCanvas3D.ROIType.PAINTBRUSH);
    		m_Canvas.setROIAction(createROIAction());

            // Green is set first and replaced with blue in the before panel.
            m_Canvas.setSelectionColor(Color.GREEN);

    		if(m_IsBefore)
    		{
		        m_Canvas.setSelectionColor(Color.BLUE);
    		}

        }


        private AbstractAction createROIAction()
        {
			AbstractAction ROIAction = new AbstractAction()
			{
				// Called by the canvas when a stroke ends: resolves the model and its world
				// transform, runs the triangle selection and adds the result to this panel's
				// group.
				public void actionPerformed(ActionEvent ae)
				{
			    	SurfaceModel sm = null;
		    		Transform3D localToVirtualWorld = new Transform3D();

		    		if(m_CS != null )
					{
					   	if(m_CS.getUserData() != null)
						{
					   		if(m_CS.getUserData() instanceof SurfaceModel)
					   		{
					   			sm = (SurfaceModel) m_CS.getUserData();
				    			// The shape's local-to-world transform is passed to selectROI
				    			// together with the model.
				    			localToVirtualWorld = m_CS.getLocalToVirtualWorld();
					   		}
						}
					}
					else if(sm_ != null)
					{
						//Get the transformation from the tfx group
						//and assign it to the local to virtual world transform.
						if(selectedTfxGroup_ != null)
						{
							// Without a transform group the identity transform created above is
							// used.
							selectedTfxGroup_.getTransform(localToVirtualWorld);
						}

						sm = sm_;
					}

		    		selectROI(sm, localToVirtualWorld);

		    		if(m_CS != null )
					{
		    			// Passes only the selected triangles, with selectAll false, so earlier
		    			// strokes stay in the ROI.
		    			addROIToSelection(m_CS, m_TriangleSelection.getSelectedTriangles(), false);
					}
					else if(sm_ != null)
					{
						addROIToSelection(null, m_TriangleSelection.getSelectedTriangles(), false);
					}
				}
			};
			return ROIAction;
        }


        /**
         * Builds the row with the button that opens the image selection.
         */
        private JPanel createBrowsePanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder());

            // A fixed English suffix is added to the localized label to tell the panels apart.
            String buttonTxt = ResImg3D.L_SELECT + " After...";
            if(m_IsBefore)
            {
            	buttonTxt = ResImg3D.L_SELECT + " Before...";
            }

            JButton sel = new JButton(buttonTxt);

            sel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    selectFile();
                }
            });

            JPanel selectPanel = new JPanel();
            selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.X_AXIS));
            selectPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
            selectPanel.add(Box.createHorizontalStrut(4));
            selectPanel.add(sel);

            panel.add(Box.createVerticalStrut(4));
            panel.add(selectPanel);
            panel.add(Box.createVerticalStrut(4));

            return panel;
        }


		private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean toggleButton)
		{
			// The tooltip goes onto the action as SHORT_DESCRIPTION, and the button created from
			// the action shows it.
			action.putValue(Action.SHORT_DESCRIPTION, toolTip);

			AbstractButton button = null;

			if(toggleButton)
			{
				button = new JToggleButton(action);
			}
			else
			{
				button = new JButton(action);
			}

			button.setIcon(icon);

			// The selected icon also serves as pressed and rollover-selected icon, so a held or
			// active tool looks the same.
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
			button.setRolloverIcon(rolloverIcon);
			button.setRolloverSelectedIcon(selectedIcon);
			button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

			//Set the size of the button to exactly match toolbar-icon-size.
			Image image = icon.getImage();
			// The button is fixed to the icon's pixel size; a 32 by 32 icon gives identical
			// minimum, preferred and maximum sizes of 32 by 32.
			int w = image.getWidth(null);
			int h = image.getHeight(null);


			button.setMinimumSize(new Dimension(w,h));
			button.setPreferredSize(new Dimension(w,h));
			button.setMaximumSize(new Dimension(w,h));

			button.setOpaque(false);

			return button;
		}


        private void selectROI(SurfaceModel sm, Transform3D localToVirtualWorld)
        {
            if ( sm != null){

                // Bound to this panel's canvas on the first call and reused for every later
                // stroke.
                if(m_TriangleSelection == null){
                	m_TriangleSelection = new TriangleSelection(m_Canvas);
                }

            	//No bounds material is passed to the selection.
                m_TriangleSelection.doSelection(sm, sm.getAllIndices(),  sm.getMesh(), sm.getDisabledTriangleArray(), localToVirtualWorld, true, null);
            }
        }


    	/**
    	 * Writes the triangles into the model's ROI with this panel's colour, using the shape's
    	 * appearance when a shape is given and null for the sm_ fallback.
    	 */
    	private void addROIToSelection(ControllableShape3D cs, boolean[] selectedTriangles, boolean selectAll)
    	{
    		SurfaceModel sm = null;

    		if(cs != null)
    		{
				if(cs.getUserData() != null)
				{
					if(cs.getUserData() instanceof SurfaceModel)
					{
			    		sm = (SurfaceModel) cs.getUserData();
		            	sm.addPointsToROI(cs.getAppearance(), selectedTriangles, selectAll, m_ROIColor);
					}
				}
    		}
    		else if(sm_ != null)
    		{
    			sm = sm_;
		        sm.addPointsToROI(null, selectedTriangles, selectAll, m_ROIColor);
    		}


            // Only ever sets the group flag to true when the model reports a selected ROI;
            // clearing is left to the remove and reset paths.
            if(sm != null)
            {
            	if(sm.isROISelected())
            	{
            		if(m_IsBefore)
            		{
            			m_BeforeGroupSelected = true;
            		}
            		else
            		{
            			m_AfterGroupSelected = true;
            		}
            	}
            }
    	}


    	/**
    	 * Removes the erased triangles from the model's ROI, again preferring the shape over the
    	 * sm_ fallback.
    	 */
    	private void removeROIFromSelection(ControllableShape3D cs, boolean[] selectedTriangles)
    	{
    		SurfaceModel sm = null;

    		if(cs != null)
    		{
				if(cs.getUserData() != null)
				{
					if(cs.getUserData() instanceof SurfaceModel)
					{
			    		sm = (SurfaceModel) cs.getUserData();
		            	sm.removePointsFromROI(cs.getAppearance(), selectedTriangles);
					}
				}
    		}
    		else if(sm_ != null)
    		{
    			sm = sm_;
		        sm_.removePointsFromROI(null, selectedTriangles);
    		}

            // The group flag drops to false only when nothing is left selected; a partial erase
            // keeps it true.
            if(sm != null)
            {
            	if(!sm.isROISelected())
            	{
            		if(m_IsBefore)
            		{
            			m_BeforeGroupSelected = false;
            		}
            		else
            		{
            			m_AfterGroupSelected = false;
            		}
            	}
            }
    	}


        public ControllableShape3D getSelectedShape()
        {
        	return m_CS;
        }


        public SurfaceModel getSelectedSurfaceModel()
        {
        	return sm_;
        }


        /**
         * This method checks if the selected CImage does need to be added to the surface models.
         * If it is already added don't add it again.
         * @return boolean
         */
        public boolean needToAddToSurfaceModels()
        {
			// Linear scan by image id over the controller's models; returns true for an empty list
			// or no match. m_CImage must already be set, which selectFile does.
			ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();
			boolean needToAdd = true;
			for(SurfaceModel sm : surfaceModels)
			{
				if(sm.getImageId() == m_CImage.getImageID())
				{
				    needToAdd = false;
					break;
				}
			}
        	return needToAdd;
        }


        private void selectFile()
        {
        	//Let the user pick a surface scan image.
        	SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_SurfaceController, m_Module.m_ImagingProxy, m_Module.m_CPatient);
        	// Opens the selection dialog for the module's patient, 400 by 400 and centred on this
        	// panel.
        	sssd.setPreferredSize( new Dimension( 400,400 ));
        	sssd.setMinimumSize( new Dimension( 400,400 ));
        	sssd.setLocationRelativeTo(this);
        	sssd.setVisible(true);

        	// Continues only for a return value of 0; any other value leaves the panel as it was.
        	if (sssd.getReturnValue() == 0)
        	{
        		CImage pickedImage = sssd.getSelectedImage();

        		//Do not allow to import the same image into both panels.
    			//So get the model that is added and verify if it is already
    			//present in the canvas that is shared with.
    			if(m_IsBefore)
    			{
        			// The before panel compares the picked image id with the after panel's shape;
        			// a match shows a warning and returns, keeping the current model.
        			if(selectedGUI_.getSelectedShape() != null)
        			{
        				if(selectedGUI_.getSelectedShape().getUserData() instanceof SurfaceModel)
        				{
        					SurfaceModel sm = (SurfaceModel)selectedGUI_.getSelectedShape().getUserData();

        					if(sm.getImageId() == pickedImage.getImageID())
        					{
                    			JOptionPane.showMessageDialog(m_DialogOwner,  ResImg3D.TIP_SELECT_NEW_MODEL_TO_AFTER, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    			return;
        					}
        				}
        			}
    			}
    			else
    			{
        			if(targetGUI_.getSelectedShape() != null)
        			{
        				if(targetGUI_.getSelectedShape().getUserData() instanceof SurfaceModel)
        				{
        					SurfaceModel sm = (SurfaceModel)targetGUI_.getSelectedShape().getUserData();

        					if(sm.getImageId() == pickedImage.getImageID())
        					{
                    			JOptionPane.showMessageDialog(m_DialogOwner,  ResImg3D.TIP_SELECT_NEW_MODEL_TO_BEFORE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    			return;
        					}
        				}
        			}
    			}


        		// From here on the previous model is dropped, even if loading the new one fails
        		// below.
        		m_CImage = pickedImage;

        		if(m_CImage != null)
        		{
        			// Remove previous models, if any
        			shapeTfGroup_.removeAllChildren();
        			// The old shape reference and this panel's group flag are reset so the old
        			// selection no longer counts.
        			m_CS = null;
        			if(m_IsBefore)
        			{
        				m_BeforeGroupSelected = false;
        			}
        			else
        			{
        				m_AfterGroupSelected = false;
        			}
        		}


        		SurfaceModel sm = null;
        		// The image is fetched again by id through the image controller's proxy, this time
        		// with pixels and without a thumbnail.
        		try
        		{
        			boolean getPixels = true;
        			boolean getThumbnail = false;
			   		ImageInfo ii = new ImageInfo();
			   		ii.setImageID(m_CImage.getImageID());
        			m_CImage = m_Module.getImageController().getImagingProxy().getCImage(
        					ii, getPixels, getThumbnail);

        			if(m_CImage != null)
        			{
        				// Builds this panel's own model; onOK later maps it to the controller's
        				// model by image id.
        				sm = m_SurfaceController.createSurfaceModel(m_CImage, null);
        			}
        		}
        		catch(Exception e)
        		{
        		}



        		if(sm != null)
        		{
        			//Check if model has missing measure matrix (orientation)
        			if ((sm.getOrientation() == null) &&
        					(sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) )
        			{
        				m_Module.m_SurfaceScanUI.getControllableShapeWithImageId(m_CImage.getImageID());
        				// An imported model without an orientation first gets one through a modal
        				// 700 by 700 dialog before it is shown.
        				SurfaceModelOrientationDialog orientationDialog = new SurfaceModelOrientationDialog(
        						null,
        						m_SurfaceController,
        						sm,
        						m_DialogOwner,
        						"Define Orientation",
        						true);

        				orientationDialog.setPreferredSize( new Dimension( 700,700 ));
        				orientationDialog.setMinimumSize( new Dimension( 700,700 ));
        				orientationDialog.setLocationRelativeTo(this);
        				orientationDialog.setVisible(true);
        			}


        			// The model's center is taken from the new shape and stored before the camera
        			// reset, which reads it.
        			m_CS = new ControllableShape3D(sm, null);
        			//Initialize the center of the surface model.
        			sm.setCenter(m_CS.getShapeCenter());


        			// Must follow setCenter, since the camera target is computed from the model's
        			// center.
        			setResetCameraPosition();

        			// Possible on the live graph because of the children capabilities set in
        			// createSceneGraph.
        			shapeTfGroup_.addChild(m_CS);

        			//Enable the checkboxes according to the model type.
        			if( (sm.getType().equals(SurfaceModel.SurfaceType.PROFACE) || sm.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT) )
        				&& m_VolumeExists)
        			{
        				//Enable save overlay positions checkbox.
        				m_SaveOverlayOffset.setEnabled(true);
        				// PROFACE or RENDERING_SNAPSHOT with a volume enables both boxes; the same
        				// types without a volume enable only the deviation map; IMPORT_MODEL
        				// enables only the deviation map; other types leave both as they were. The
        				// latest load in either panel decides: a PROFACE before model with a
        				// volume followed by an IMPORT_MODEL after model ends with the overlay box
        				// disabled.
        				m_ShowDeviationMap.setEnabled(true);
        			}
        			else if( (sm.getType().equals(SurfaceModel.SurfaceType.PROFACE) || sm.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT) )
        					&& !m_VolumeExists )
        			{
    					//Enable only show deviation map checkbox.
        				m_SaveOverlayOffset.setEnabled(false);
        				m_ShowDeviationMap.setEnabled(true);
        			}
        			else if(sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL))
        			{
        				m_SaveOverlayOffset.setEnabled(false);
        				m_ShowDeviationMap.setEnabled(true);
        			}
        		}



        		//If an image is loaded, enable the paintbrush tools for the both canvases.
        		if(m_CImage != null)
        		{
        			//If models are loaded into both canvases, then enable the remaining paintbrush tools.
        			if(targetGUI_.m_CS != null && selectedGUI_.m_CS != null)
        			{
            			// Whichever panel loads second enables the brush, eraser and remove tools
            			// in both panels.
            			targetGUI_.m_ROIPaintbrush.setEnabled(true);
            			targetGUI_.m_EraserPaintbrush.setEnabled(true);
            			targetGUI_.m_RemoveGrouping.setEnabled(true);
            			selectedGUI_.m_ROIPaintbrush.setEnabled(true);
            			selectedGUI_.m_EraserPaintbrush.setEnabled(true);
            			selectedGUI_.m_RemoveGrouping.setEnabled(true);


            			SurfaceModel smBefore = (SurfaceModel)targetGUI_.m_CS.getUserData();
            			SurfaceModel smAfter = (SurfaceModel)selectedGUI_.m_CS.getUserData();

            			//Allow adding the whole model to the groups only for proface and rendering snapshot surfaces.
            			if( (smBefore.getType().equals(SurfaceModel.SurfaceType.PROFACE) || smBefore.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT) )
            					&& (smAfter.getType().equals(SurfaceModel.SurfaceType.PROFACE) || smAfter.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT) ) )
            			{
            				// Adding a whole model is offered only when both models are PROFACE or
            				// RENDERING_SNAPSHOT surfaces.
            				targetGUI_.m_AddToROI.setEnabled(true);
            				selectedGUI_.m_AddToROI.setEnabled(true);
            			}

            			//Set instruction text based on user progress.
                        setHelpText(FITTING_WIZARD_HELP_2);
        			}
        		}
        	}
        }


        private void setResetCameraPosition()
        {
         	m_CS.getShape3D();
    		// The camera target starts from the center that selectFile stored on the model.
    		SurfaceModel sm = (SurfaceModel) m_CS.getUserData();
    		// A copy is made so that the orientation below does not change the model's stored
    		// center.
    		Point3d cameraCenter = new Point3d(sm.getCenter().x, sm.getCenter().y, sm.getCenter().z);

    		//Apply orientation matrix for the rendering snapshot.
    		if(sm.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT) && sm.getOrientation() != null)
    		{
    			sm.getOrientation().transform(cameraCenter);
    		}

    		m_dX = cameraCenter.x;	//x
    		m_dY = cameraCenter.y;	//y
    		m_dZ = cameraCenter.z;	//z

    		if(sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL))
    		{
    			INIT_EYE_POS = 100.0;	//Closer start for imported models.
    		}

    		//Set the camera position and look direction.
    		m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, m_dX, m_dY, m_dZ, INIT_EYE_POS);
    		// Applies the pan, tilt, center and eye distance just stored on the canvas.
    		m_Canvas.resetCamera();
        }
    }


	/**
	 * Canvas of a fitting panel with paintbrush ROI selection and an optional synchronized canvas.
	 */
	public class FittingCanvas3D extends RxCanvas3D
	{
		/**
		 * True while a left-button stroke is being painted: postRender then paints the brush into
		 * the persistent overlay instead of only its outline, and mouseReleased runs the ROI
		 * action.
		 */
		protected boolean m_DraggedAndPaint = false;
		/**
		 * Brush colour for the outline and for painted strokes; set by the panel for paint or
		 * erase.
		 */
		private Color m_SelectionColor = Color.RED;
		
	    /**
	     * When not null, drawn near the top right corner with the min and max labels beside it.
	     */
	    public BufferedImage deviationScaleImage_;
	    
	    public double minDeviationValue = 0.0;
	    public double maxDeviationValue = 0.5;  //Values in mm.

		/** This canvas (camera settings) controls another canvas.
		 * Both canvases have synchronized rotations.
		 * Initialize to null to distinguish if a synchronized canvas exists or not.
		 */
		private FittingCanvas3D synchronizedCanvas_ = null;

		/**
		 * Font and colour for the help text that postRender draws at (5, 25) whenever the text is
		 * not empty.
		 */
		private Font textFont_ = new Font("Arial", Font.PLAIN, 20);
		private Color textColor_ = Color.BLACK;
		private String helpText_ = "";


		public FittingCanvas3D(GraphicsConfiguration gc)
		{
			super(gc);
		}


		/**
		 * Sets the canvas whose camera follows this canvas.
		 * @param synchronizedCanvas the canvas to synchronize
		 */
		public void setSynchronizedCanvas(FittingCanvas3D synchronizedCanvas)
		{
			synchronizedCanvas_ = synchronizedCanvas;
		}


		/**
		 * Sets the help text drawn on the 3D canvas.
		 */
		public void setHelpText(String text, Color color)
		{
			// Takes effect on the next postRender.
			textColor_ = color;
			helpText_ = text;
		}


		public void clearROI()
		{
			// Resets every piece of ROI state: the cached bounds, the path with non-zero winding,
			// the path points, its finished flag and the brush points.
			m_CacheROI = new Rectangle2D.Double();
			m_ROI = new GeneralPath(GeneralPath.WIND_NON_ZERO);

			// Locked because postRender and the mouse handlers also read and change these lists.
			synchronized (m_GP_ROI_Points)
			{
				m_GP_ROI_Points.clear();
				m_GP_ROI_finished = false;
			} // synchronized
			synchronized (m_PBPoints)
			{
				m_PBPoints.clear();
			}


			// The paintbrush overlay is replaced by a blank one of the current size only when one
			// already exists and the canvas has a positive size; otherwise the old image stays.
			if (m_PaintBrushOverlayImage != null &&
					this.getWidth() > 0 &&
					this.getHeight() > 0)
				m_PaintBrushOverlayImage = new BufferedImage(this.getWidth(),this.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

			// Redraws so the wiped overlay shows at once.
			updateView();
		}


		public void setSelectionColor(Color color)
		{
			m_SelectionColor = color;
		}


		public void setROIType(ROIType type)
		{
			m_ROIType = type;
		}


		@Override
		public ROIType getROIType()
		{
			return m_ROIType;
		}


		/**
		 * Unlike the Alt wheel in mouseWheelMoved, which keeps sizes between 20 and 100, this
		 * stores any value.
		 */
		public void setPBSize(int size)
		{
			m_PBSize = size;
		}


		@Override
		public Point2d get3DPointTo2DPoint(Point3d point3d, Point2d point2d)
		{
			// Maps virtual world to image plate to pixel coordinates; transform writes its result
			// back into point3d, so the caller's point is overwritten and a copy must be passed to
			// keep it.
			Transform3D tempTfx = new Transform3D();
			getVworldToImagePlate(tempTfx);
			tempTfx.transform(point3d);
			getPixelLocationFromImagePlate(point3d, point2d);
			// Returns the same point2d object that was passed in, now holding the pixel location.
			return point2d;
		}


		@Override
		public void postRender()
		{
			// Draws per frame, in order: the ROI path or brush, the help text, the deviation scale
			// and finally the whole overlay image on top of the rendered scene.
			J3DGraphics2D j3dg2d = getGraphics2D();
			Graphics2D g2d = m_OverlayG2D;

			// The overlay is allocated lazily; if allocation fails the frame is drawn without any
			// overlay.
			if (g2d == null)
			{
				try
				{
					allocateOverlayAndRasterImages();
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}

				g2d = m_OverlayG2D;
				if (g2d == null)
				{
					return;
				}
			}

			//Clear the overlay.
			Composite oldComposite = g2d.getComposite();
			// The Clear composite wipes the overlay to full transparency so nothing from the
			// previous frame remains.
			g2d.setComposite(AlphaComposite.Clear);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			g2d.setComposite(oldComposite);

			j3dg2d.getFont();
			boolean isOverlayImageEmpty = true;

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.getFont();

			// A path ROI is filled translucent grey, outlined in red, and each vertex gets a small
			// white box.
			if (m_ROIType.equals(ROIType.GENERAL_PATH) && m_GUIMode.equals(GUIMode.ROI))
			{
				Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, 0.35f);
				g2d.setComposite(c);
				g2d.setColor(Color.GRAY);
				g2d.fill(m_ROI);
				g2d.setComposite(oldComposite);
				g2d.setColor(Color.RED);
				g2d.draw(m_ROI);

				int offset = 1;
				if (isOverlayImageEmpty)
				{
					isOverlayImageEmpty = m_GP_ROI_Points.size() == 0;
				}

				synchronized (m_GP_ROI_Points)
				{
					for (Point p : m_GP_ROI_Points)
					{
						Rectangle2D box = new Rectangle2D.Double();
						// The box starts one pixel up and left of the vertex: a vertex at (50, 40)
						// gives a 3 by 3 box from (49, 39).
						box.setRect(p.getX() - offset, p.getY() - offset, 3.0, 3.0);
						g2d.setColor(Color.WHITE);
						g2d.fill(box);
						g2d.setColor(Color.GRAY);
						g2d.draw(box);
					}
				}
				m_OverlayBufferedImage.getWidth();
			}
			else if (m_ROIType.equals(ROIType.PAINTBRUSH) && m_GUIMode.equals(GUIMode.ROI))
			{
				// While painting, the brush ellipse is recorded in m_PBPoints and filled into the
				// paintbrush overlay, which keeps every dab of the stroke until clearROI replaces
				// it.
				if (m_DraggedAndPaint)
				{
					//Paint the brush stroke into the paintbrush overlay.
					Ellipse2D.Double m_ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
					synchronized (m_PBPoints)
					{
						m_PBPoints.add(m_ROIEllipse);
					}

					Graphics2D g2d_pb = m_PaintBrushOverlayImage.createGraphics();
					Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, 0.35f);
					g2d_pb.setComposite(c);
					g2d_pb.setColor(m_SelectionColor);
					g2d_pb.fill(m_ROIEllipse);
					g2d_pb.draw(m_ROIEllipse);
				}
				else
				{
					//Only draw the brush outline.
					g2d.setColor(m_SelectionColor);
					// Without painting only the brush outline is drawn; it goes into the per-frame
					// overlay, so it moves with the pointer and leaves no trace.
					this.m_ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
					g2d.draw(this.m_ROIEllipse);
				}

				// The collected stroke image is drawn over the scene before the main overlay.
				if (m_PaintBrushOverlayImage != null)
				{
					j3dg2d.drawImage(m_PaintBrushOverlayImage, 0, 0, m_PaintBrushOverlayImage.getWidth(), m_PaintBrushOverlayImage.getHeight(), this);
					j3dg2d.flush(false);
				}
			}

			if (helpText_ != null && helpText_.length() > 0)
			{
				g2d.setFont(textFont_);
				g2d.setColor(textColor_);
				g2d.drawString(helpText_, 5, 25);
			}

			//Draw the deviation scale with its min and max labels.
			if (deviationScaleImage_ != null)
			{
				// The scale sits 20 pixels from the right and top edges: a 700 pixel canvas and a
				// 30 pixel wide scale give xPos 650.
				int xPos = getWidth() - deviationScaleImage_.getWidth() - 20;
				int yPos = 20;
				g2d.drawImage(deviationScaleImage_, xPos, yPos, deviationScaleImage_.getWidth(), deviationScaleImage_.getHeight(), null);

				// One decimal with a unit suffix and half-even rounding, e.g. 2.37 becomes "2.4
				// mm".
				DecimalFormat format = new DecimalFormat("##.# mm");
				String min = format.format(minDeviationValue);
				g2d.setColor(Color.BLACK);
				// The min label sits left of the top of the scale and the max label left of its
				// bottom.
				g2d.drawString(min, (float) (xPos - 40), (float) (yPos + 10));
				String max = format.format(maxDeviationValue);
				g2d.drawString(max, (float) (xPos - 50), (float) (yPos + deviationScaleImage_.getHeight() - 2));
			}

			g2d.setComposite(oldComposite);
			// Drawn last so help text, scale and ROI outline appear over the scene and the stroke
			// image.
			j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(), m_OverlayBufferedImage.getHeight(), this);
			j3dg2d.flush(false);
		}


		@Override
		public void mouseMoved(MouseEvent me)
		{
			// A move without buttons ends any paint stroke, so postRender switches back to outline
			// only.
			m_DraggedAndPaint = false;

			if (m_ROIType.equals(ROIType.PAINTBRUSH))
			{
				// The brush is centred on the pointer: a size of 40 with the pointer at (100, 80)
				// puts the ellipse's corner at (80, 60).
				m_PBPoint.x = me.getX() - m_PBSize / 2;
				m_PBPoint.y = me.getY() - m_PBSize / 2;
				updateView();
			}
		}


		/**
		 * Clicking, entering and leaving are ignored; painting starts in mousePressed and ends in
		 * mouseReleased.
		 */
		@Override
		public void mouseClicked(MouseEvent me)
		{
		}


		@Override
		public void mouseEntered(MouseEvent me)
		{
		}


		@Override
		public void mouseExited(MouseEvent me)
		{
		}


		@Override
		public void mousePressed(MouseEvent me)
		{
			setCursor(Cursor.getDefaultCursor());
			m_Dragged = false;

			int x = me.getX();
			int y = me.getY();

			// ROI input is handled when Alt is not held and either Shift is held or the canvas is
			// in ROI mode.
			if (!me.isAltDown() && (me.isShiftDown() || m_GUIMode == GUIMode.ROI))
			{
				if (m_ROIType.equals(ROIType.GENERAL_PATH))
				{
					// A press inside a finished path grabs it, so the following drag moves it.
					if (m_ROI.contains(x, y))
					{
						m_ClickedROIControl = ClickedROIControl.BASE;
					}
					else
					{
						m_ClickedROIControl = ClickedROIControl.NONE;
					}

					// Until the path is finished each press adds a vertex: the first one starts
					// the path, later ones add straight segments.
					if (!m_GP_ROI_finished)
					{
						GeneralPath gp = (GeneralPath) m_ROI;
						synchronized (m_GP_ROI_Points)
						{
							m_GP_ROI_Points.add(new Point(x, y));
						}

						if (m_GP_ROI_Points.size() == 1)
						{
							gp.moveTo(x, y);
						}
						else
						{
							gp.lineTo(x, y);
						}

						//Right click or double click closes the path.
						if (SwingUtilities.isRightMouseButton(me) || me.getClickCount() == 2)
						{
							// Closing the path completes the ROI and hands it at once to the
							// panel's ROI action.
							gp.closePath();
							m_GP_ROI_finished = true;
							m_ROIAction.actionPerformed(null);
						}
					}
				}

				// A paint stroke starts on any press except right button or with Ctrl, and the
				// first dab is placed under the pointer.
				if (m_ROIType.equals(ROIType.PAINTBRUSH) && !me.isControlDown() && !SwingUtilities.isRightMouseButton(me))
				{
					m_DraggedAndPaint = true;
					m_PBPoint.x = x - m_PBSize / 2;
					m_PBPoint.y = y - m_PBSize / 2;
					updateView();
				}
			}

			// The anchor is the reference point for the drag deltas computed in mouseDragged.
			m_Anchor.x = me.getX();
			m_Anchor.y = me.getY();
		}


		@Override
		public void mouseDragged(MouseEvent me)
		{
			setCursor(HAND_CURSOR);
			m_Dragged = true;

			int x = me.getX();
			int y = me.getY();
			// Deltas are taken from the last mouse event, not from the press, so each drag event
			// moves or rotates only by the distance since the previous one.
			int dx = (short) (x - m_Anchor.x);
			int dy = (short) (y - m_Anchor.y);

			if (m_GUIMode == GUIMode.ROI && !me.isAltDown() && !me.isControlDown())
			{
				if (m_ROIType.equals(ROIType.GENERAL_PATH))
				{
					GeneralPath gp = (GeneralPath) m_ROI;

					//Move the finished path when it was grabbed.
					if (m_GP_ROI_finished && m_ClickedROIControl == ClickedROIControl.BASE)
					{
						// The path and its vertex boxes are shifted by the same delta, e.g. dx 5
						// and dy -3 move everything 5 right and 3 up.
						AffineTransform at = new AffineTransform();
						at.translate(dx, dy);
						gp.transform(at);

						synchronized (m_GP_ROI_Points)
						{
							for (Point p : m_GP_ROI_Points)
							{
								p.x += dx;
								p.y += dy;
							}
						}
						updateView();
					}
				}
				else if (m_ROIType.equals(ROIType.PAINTBRUSH))
				{
					// In paint mode a left drag paints and a right drag rotates the camera while
					// keeping the brush under the pointer.
					if (SwingUtilities.isLeftMouseButton(me))
					{
						m_DraggedAndPaint = true;
						m_PBPoint.x = x - m_PBSize / 2;
						m_PBPoint.y = y - m_PBSize / 2;
					}
					else if (SwingUtilities.isRightMouseButton(me))
					{
						//Right drag rotates the camera while painting.
						m_Pan -= 0.75 * dx;
						// Each pixel turns the view by 0.75 degrees of pan or tilt in the units
						// the canvas uses: dx 8 lowers pan by 6, dy 4 raises tilt by 3.
						m_Tilt += 0.75 * dy;

						if (synchronizedCanvas_ != null)
						{
							updateSynchronizedCanvas(m_Pan, m_Tilt);
						}

						m_DraggedAndPaint = false;
						m_PBPoint.x = x - m_PBSize / 2;
						m_PBPoint.y = y - m_PBSize / 2;
					}
					updateView();
				}
			}
			else if (SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me)
					|| !SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)
					&& (m_GUIMode != GUIMode.MOVE || me.isAltDown())
					&& (m_GUIMode != GUIMode.MEASURE || me.isAltDown())
					&& (m_GUIMode != GUIMode.ROI || me.isAltDown()))
			{
				// Reached when the ROI branch is skipped. Because && binds tighter than ||, a
				// left-only drag always rotates here, while a right-only drag rotates only if each
				// of MOVE, MEASURE and ROI mode is either inactive or overridden by Alt.
				m_Pan -= 0.75 * dx;
				m_Tilt += 0.75 * dy;

				if (synchronizedCanvas_ != null)
				{
					updateSynchronizedCanvas(m_Pan, m_Tilt);
				}

				m_DraggedAndPaint = false;
				m_PBPoint.x = x - m_PBSize / 2;
				m_PBPoint.y = y - m_PBSize / 2;
				updateView();
			}

			// Stored after every event so the next deltas stay incremental.
			m_Anchor.x = me.getX();
			m_Anchor.y = me.getY();
		}


		private void updateSynchronizedCanvas(double pan, double tilt)
		{
			// Absolute angles are pushed, so the other canvas takes the same orientation rather
			// than an offset.
			synchronizedCanvas_.setCamPan(pan);
			synchronizedCanvas_.setCamTilt(tilt);
			synchronizedCanvas_.updateView();
		}


		@Override
		public void mouseReleased(MouseEvent me)
		{
			// Releasing always ends the drag; only a paint stroke in ROI mode also triggers the
			// ROI action.
			m_Dragged = false;

			//Apply the painted ROI when a paint stroke ends.
			if (m_DraggedAndPaint && m_ROIType.equals(ROIType.PAINTBRUSH) && m_GUIMode.equals(GUIMode.ROI))
			{
				// The action reads the finished stroke first; clearROI then wipes it so the next
				// stroke starts empty.
				m_ROIAction.actionPerformed(null);
				m_DraggedAndPaint = false;
				clearROI();
			}

			updateView();
			setCursor(Cursor.getDefaultCursor());
		}


		@Override
		public void mouseWheelMoved(MouseWheelEvent mwe)
		{
			// Positive clicks mean rotating the wheel towards the user; the value is used with its
			// sign below.
			int clicks = mwe.getWheelRotation();

			if (!mwe.isAltDown())
			{
				if (m_ProjectionMode.equals(ProjectionMode.PARALLEL))
				{
					//Zoom by scaling the physical screen size.
					double scale = 1.0 + clicks * 0.01;
					// Parallel projection zooms by scaling the physical screen size: 3 clicks give
					// a factor of 1.03, making the screen 3 percent wider and higher, and the
					// pixel size becomes the new width divided by the canvas width in pixels.
					Screen3D screen3D = getScreen3D();
					double width = screen3D.getPhysicalScreenWidth();
					double height = screen3D.getPhysicalScreenHeight();
					Dimension dc = getSize();
					getScreen3D().getSize();
					screen3D.setPhysicalScreenWidth(scale * width);
					screen3D.setPhysicalScreenHeight(scale * height);
					m_PixelSize = scale * width / dc.getWidth();
					m_Zoom = m_PixelSize;

					if (synchronizedCanvas_ != null)
					{
						// The other canvas receives the same zoom value.
						synchronizedCanvas_.setZoom(m_Zoom);
					}
				}
				else if (mwe.isControlDown())
				{
					// In perspective the eye moves 15 units per click with Ctrl held and 5
					// without, e.g. -2 clicks move it by -30 or -10.
					m_EyePos += 15 * clicks;
				}
				else
				{
					m_EyePos += 5 * clicks;
				}
			}

			//Alt + wheel changes the paintbrush size.
			if (m_ROIType.equals(ROIType.PAINTBRUSH) && m_GUIMode.equals(GUIMode.ROI) && mwe.isAltDown())
			{
				// Each click shrinks the brush by 2 pixels; a new size is kept only between 20 and
				// 100, so 100 with -1 click gives 102 and stays 100, while 40 with 1 click gives
				// 38.
				int newSize = m_PBSize - 2 * clicks;
				if (newSize <= 100 && newSize >= 20)
				{
					m_PBSize = newSize;
				}
			}

			// Both canvases redraw, since zoom, eye distance or brush size may have changed.
			updateView();

			if (synchronizedCanvas_ != null)
			{
				synchronizedCanvas_.updateView();
			}
		}
	}
}
