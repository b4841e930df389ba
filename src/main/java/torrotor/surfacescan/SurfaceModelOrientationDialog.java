/*
 * Shows a copy of a surface model in a Java 3D canvas with a rotation gizmo at the model's
 * bounding-box centre, and lets the user turn it by dragging the gizmo's arcs. On OK the resulting
 * 4x4 matrix is written back to the model. The constructor builds the universe, the scene and the
 * camera-preset buttons in a fixed order, because each step needs objects the previous one
 * created. Mouse handling runs in three steps: hover highlights an arc, press locks the start
 * angle, and drag rewrites the shape's transform. The outer dialog and the inner canvas share the
 * centre, the orientation matrix and the angle fields. onOK then passes the matrix on to the UI,
 * the owning image, a new thumbnail and the controller.
 */
package torrotor.surfacescan;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickRay;
import javax.media.j3d.PointLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.tools.SurfaceModelThumbnailCreator;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.RxDialog;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.tools.RotationTool3D;
import torrotor.ui.AbstractUI;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.SurfaceModel;

/**
 * Dialog whose OK button commits the orientation built up by dragging, and whose cancel button is
 * relabelled to defer that choice.
 */
@SuppressWarnings("serial")
public class SurfaceModelOrientationDialog extends RxDialog {
	
	private SurfaceController m_SurfaceController;
	
	private SurfaceScanUI m_UI;
	
	/**
	 * The button called Up shows the back-view icon and selects preset 1 in changeView.
	 */
	private JToggleButton m_ButtonVFront, m_ButtonVUp; 
	private JToggleButton m_ButtonVLeft, m_ButtonVBottom; 
	private ActionListener m_FrontVListener, m_UpVListener, m_BottomVListener, m_LeftVListener;
	
    private OrientationCanvas3D m_Canvas;

    /**
     * Transform above the view platform; read and write are enabled so the canvas and rotation
     * tool can move the camera after the graph is live.
     */
    private TransformGroup m_VpTG;
    private View m_View;
	private PointLight m_PointLight;
    private Background m_Background;
	/**
	 * The model that receives the result in onOK, while m_Shape is the copy that is displayed and
	 * rotated.
	 */
	private SurfaceModel m_SurfaceModel;
	
    private Shape3D m_Shape;
	private Transform3D m_ShapeTf;
	private TransformGroup m_ShapeTfGroup;
	
    /**
     * Stays null until the first drag or until onOK replaces it with identity, so committing
     * untouched gives an identity orientation.
     */
    private Matrix4d m_Orientation = null;
    /**
     * m_dX, m_dY and m_dZ hold the bounding-box centre of m_Shape, used as camera target, gizmo
     * position and rotation pivot.
     */
    private double m_dX = 0;
    private double m_dY = 0;
    private double m_dZ = 0;

	private RotationTool3D m_RotationTool;
	/**
	 * Arc angle at the moment of press, or at the last drag step when the tool is parallel to the
	 * torus; drag angles are measured relative to it.
	 */
	private float rotationToolStartAngle = (float) 0.0;
	/**
	 * Last accepted drag angle, used to reject sudden jumps between events.
	 */
	private float previousRotationToolAngle = (float) 0.0;
	
	/**
	 * Base camera pan and tilt; changeView adds offsets to these for the other presets.
	 */
	private double INIT_PAN = 180;
	private double INIT_TILT = -90;
    private double INIT_EYE_POS = 100.0d;


	
    Frame owner_;
	
	/**
	 * Builds the whole dialog: centre, canvas with scene, camera reset values, preset buttons,
	 * then the OK and cancel row.
	 */
	public SurfaceModelOrientationDialog(
			SurfaceScanUI ui,
			SurfaceController surfaceController,
			SurfaceModel sm,
			Frame owner, String title, boolean modal) {
		super(owner, title, modal, true);

    	owner_ = owner;
		m_SurfaceController = surfaceController;
		m_SurfaceModel = sm;
		// The scene shows this copy, so the rotation preview never moves the model's own Shape3D,
		// which onOK later renders for the thumbnail.
		m_Shape = sm.getCopy();
		m_UI = ui;
		
        BoundingBox bb = new BoundingBox(m_Shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);

        // Midpoint of each extent, for example lower.x -20 and upper.x 60 give m_dX 20.
        m_dX = lower.x + (upper.x - lower.x)/2;
        m_dY = lower.y + (upper.y - lower.y)/2;
        m_dZ = lower.z + (upper.z - lower.z)/2;

        JPanel gui = new JPanel();
        gui.setLayout(new BorderLayout());
        // Must run before setResetCameraPosition, because it creates m_Canvas and the scene,
        // including the gizmo placed at the centre.
        JPanel canvasPanel = createCanvasPanel();
        
        // Imported models keep the closer eye distance of 100, while every other surface type
        // starts at 600.
        if(!sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)){
        	INIT_EYE_POS = 600.0d;
        }

        // Has to precede createButtonPanel, which calls resetCamera and changeView(0) and so
        // relies on these reset values.
        m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, m_dX, m_dY, m_dZ, INIT_EYE_POS);

		JPanel buttonPanel = createButtonPanel();

		gui.add(canvasPanel, BorderLayout.WEST);
		gui.add(buttonPanel, BorderLayout.EAST);

		setHelpText(ResImg3D.MSG_HELP_TEXT_SURFACE_ORIENTATION_DIALOG);
		
		add(gui);
		addOkCancelPanel();
		m_ButtonCancel.setText(ResImg3D.L_SET_ORIENTATION_LATER);
		Dimension dim = m_ButtonCancel.getPreferredSize();
		// Doubles the cancel button's width to fit its longer label, keeping the original height.
		m_ButtonCancel.setPreferredSize(new Dimension(dim.width * 2, dim.height));
		m_ButtonCancel.setLayout(new BoxLayout(m_ButtonCancel, BoxLayout.X_AXIS));

		m_ButtonOK.setText(RxText.L_OK);
		m_ButtonOK.setEnabled(true);
		pack();
	}
	
	/**
	 * Creates a private universe for the dialog, with one view on the orientation canvas, and
	 * returns that canvas in a fixed 600 by 600 bordered panel.
	 */
	private JPanel createCanvasPanel(){
        VirtualUniverse universe = new VirtualUniverse();
        Locale locale = new Locale(universe);

        GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D(); 
        // Uses the best 3D-capable configuration of the first screen device, whatever screen the
        // dialog opens on.
        GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getBestConfiguration(gconfigTempl); 

        m_Canvas = new OrientationCanvas3D(gconfig);

        m_View = new View();
        ViewPlatform viewPlatform = new ViewPlatform();

        m_View.setPhysicalBody(new PhysicalBody());
        m_View.setPhysicalEnvironment(new PhysicalEnvironment());
        m_View.attachViewPlatform(viewPlatform);

        m_View.addCanvas3D(m_Canvas);

        m_VpTG = new TransformGroup();
        m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_VpTG.addChild(viewPlatform);

        BranchGroup rootBg = new BranchGroup();
        // ALLOW_DETACH is set on the view branch so the branch can be removed again after the
        // locale is live.
        rootBg.setCapability(BranchGroup.ALLOW_DETACH);
        rootBg.addChild(m_VpTG);

        // Called only after m_View, m_Canvas and m_VpTG exist, since the rotation tool is
        // constructed with all three.
        BranchGroup scene = createSceneGraph();

        locale.addBranchGraph(rootBg);
        locale.addBranchGraph(scene);
        
        // m_PointLight and m_Background are assigned inside createSceneGraph, so the canvas only
        // gets non-null values because that call came first.
        m_Canvas.setUniverse(m_PointLight, m_Background, m_View, locale, m_VpTG);

		m_Canvas.setPreferredSize(new Dimension(600,600));

        JPanel canvasPanel = new JPanel();
		canvasPanel.setLayout(new BorderLayout());
		canvasPanel.setMaximumSize(new Dimension(0,0));
		canvasPanel.setMinimumSize(new Dimension(0,0));
		canvasPanel.setPreferredSize(new Dimension(600,600));

        canvasPanel.add(m_Canvas, BorderLayout.CENTER);
		canvasPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		return canvasPanel;
	}
	
    /**
     * Builds and compiles the content branch: rotatable model copy, gizmo at the centre, standard
     * lights and a gradient background.
     */
    public BranchGroup createSceneGraph() {
    	BranchGroup objRoot = new BranchGroup();

        TransformGroup rotationToolTfGroup = new TransformGroup(); 
        rotationToolTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        rotationToolTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        rotationToolTfGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        rotationToolTfGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);


        BoundingBox bb = new BoundingBox(m_Shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);
        
        double maxDimX = upper.x - lower.x;
        double maxDimY = upper.y - lower.y;
        double maxDimZ = upper.z - lower.z;
        // Largest of the three extents, so the gizmo encloses the model along its longest side.
        double maxDim = maxDimX;

        if(maxDimY > maxDim){
        	maxDim = maxDimY;
        }

        if(maxDimZ > maxDim){
        	maxDim = maxDimZ;
        }
        
        // For a box of 80 by 60 by 40, maxDim is 80, giving a radius of 40 and axis lines of 52.
        double lineLength = (maxDim / 2) * 1.3;
        double radius = maxDim / 2;
        
        m_RotationTool = new RotationTool3D(rotationToolTfGroup, m_View, m_Canvas, m_VpTG, lineLength, radius, false, false, true);

        rotationToolTfGroup.addChild(m_RotationTool);
        
        Transform3D initTfx = new Transform3D();
        // Places the gizmo at the bounding-box centre, which mouseDragged later subtracts again to
        // get a rotation about that point.
        initTfx.setTranslation(new Vector3d(m_dX, m_dY, m_dZ));
        rotationToolTfGroup.setTransform(initTfx);

        // Starts at identity, and write capability is needed because mouseDragged sets this
        // transform after compile on a live graph.
        m_ShapeTfGroup = new TransformGroup(new Transform3D());
        m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        
        m_ShapeTfGroup.addChild(m_Shape);

        objRoot.addChild(m_ShapeTfGroup);
        objRoot.addChild(rotationToolTfGroup);

        m_PointLight = AbstractUI.addStandardLightingForSurfaceModels(objRoot);
        
        objRoot.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        
        // Create an image and draw a gradient.
        BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gradientImg.createGraphics();

        // Vertical gradient from the darker colour at the top to the lighter one at the bottom of
        // the 200 by 200 image.
        GradientPaint paint = new GradientPaint(
          (float) 0.0,
          (float) 0.0,
          new Color(22, 23, 25),
          (float) 0.0,
          (float) 200.0,
          new Color(103, 116, 131));

        g.setPaint(paint);

        g.fill(new Rectangle2D.Double(0, 0, 200, 200));
      
        g.dispose();

        gradientImg.flush();

        // Create an Java3D ImageComponent with the above image,
        // and setup a Background node with the ImageComponent.
        ImageComponent2D gradientBackground = new ImageComponent2D(ImageComponent.FORMAT_RGBA, gradientImg);
        m_Background = new Background(gradientBackground);
        
        
        // A 100000-unit sphere around the origin, so the background stays active for any normal
        // camera position.
        BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),100000.0);
        m_Background.setApplicationBounds( sphere );
        // SCALE_FIT_ALL stretches the 200 by 200 gradient over the whole canvas at any size.
        m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
        m_Background.setCapability(Background.ALLOW_IMAGE_READ);
        m_Background.setCapability(Background.ALLOW_IMAGE_WRITE);
        m_Background.setCapability(Background.ALLOW_COLOR_READ);
        m_Background.setCapability(Background.ALLOW_COLOR_WRITE);

        objRoot.addChild(m_Background);

        // This will speed up the scenegraph performance, 
        // in exchange for lost some functionalities via Java3D API.
        objRoot.compile();

		return objRoot;
	}
	
    /**
     * Changes only pan and tilt, keeping the canvas's current distance, field of view and zoom,
     * and always aims at the model centre.
     */
    private void setCameraPos(double pan, double tilt) {
        // the x,y,z center of the model is passed explicitly as the camera target
        m_Canvas.setCameraPos(pan, tilt, m_Canvas.getCamDist(),
                m_Canvas.getCamFOV(), m_Canvas.getCamZoom(), m_dX, m_dY, m_dZ);
    }

	
    /**
     * Creates the four view-preset toggle buttons, applies the front preset, and stacks the
     * buttons under a label in an exclusive group.
     */
    private JPanel createButtonPanel() {
    	// Create view angle buttons on the right side.

    	m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(
    			ResImg3D.loadIcon("i_skull_front_32.png"),
    			ResImg3D.loadIcon("i_skull_front_32_s.png"),
    			ResImg3D.loadIcon("i_skull_front_32_s.png"),
        		null, "ResOrtho.TIP_VIEW_FRONT", true);
    	m_FrontVListener = new ActionListener(){
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			// Front preset, which is also the fallback case in changeView.
    			changeView(0);
    		}
    	};
        m_ButtonVFront.addActionListener(m_FrontVListener);

    	m_ButtonVUp = (JToggleButton) ButtonFactory.createButton(
    			ResImg3D.loadIcon("i_skull_back_32.png"),
    			ResImg3D.loadIcon("i_skull_back_32_s.png"),
    			ResImg3D.loadIcon("i_skull_back_32_s.png"),
    			null, "ResOrtho.TIP_VIEW_BACK", true);
    	m_UpVListener = new ActionListener(){
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			changeView(1);
    		}
    	};
        m_ButtonVUp.addActionListener(m_UpVListener);

    	m_ButtonVBottom = (JToggleButton) ButtonFactory.createButton(
    			ResImg3D.loadIcon("i_skull_bottom_32.png"),
    			ResImg3D.loadIcon("i_skull_bottom_32_s.png"),
    			ResImg3D.loadIcon("i_skull_bottom_32_s.png"),
        		null, "ResOrtho.TIP_VIEW_BOTTOM", true);
    	m_ButtonVBottom.setAlignmentY(Component.TOP_ALIGNMENT);
    	m_BottomVListener = new ActionListener(){
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			changeView(2);
    		}
    	};
        m_ButtonVBottom.addActionListener(m_BottomVListener);
        
    	m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(
    			ResImg3D.loadIcon("i_skull_left_32.png"),
    			ResImg3D.loadIcon("i_skull_left_32_s.png"),
    			ResImg3D.loadIcon("i_skull_left_32_s.png"),
        		null, "ResOrtho.TIP_VIEW_LEFT", true);
    	m_ButtonVLeft.setAlignmentY(Component.TOP_ALIGNMENT);
    	m_LeftVListener = new ActionListener(){
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			changeView(3);
    		}
    	};
        m_ButtonVLeft.addActionListener(m_LeftVListener);

        m_ButtonVFront.setAlignmentX(0.5f);
        m_ButtonVUp.setAlignmentX(0.5f);
        m_ButtonVBottom.setAlignmentX(0.5f);
        m_ButtonVLeft.setAlignmentX(0.5f);
        
        // Resets to the values set in the constructor before the front preset is applied, so the
        // dialog opens in the front view.
        m_Canvas.resetCamera();
        changeView(0);
        
        JPanel buttonPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
        buttonPanel.setLayout(boxLayout);
        buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        

        
        JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION); 
        dirlab.setAlignmentX(0.5f);
        buttonPanel.add(dirlab);
        buttonPanel.add(Box.createVerticalStrut(4));
        
        buttonPanel.add(m_ButtonVFront);
        buttonPanel.add(Box.createVerticalStrut(2));
        buttonPanel.add(m_ButtonVUp);
        buttonPanel.add(Box.createVerticalStrut(2));
        buttonPanel.add(m_ButtonVBottom);
        buttonPanel.add(Box.createVerticalStrut(2));
        buttonPanel.add(m_ButtonVLeft);

        // The group makes the four presets mutually exclusive, and front starts selected to match
        // changeView(0) above.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_ButtonVFront);
        bg.add(m_ButtonVUp);
        bg.add(m_ButtonVBottom);
        bg.add(m_ButtonVLeft);
        m_ButtonVFront.setSelected(true);
        
    	return buttonPanel;
    }
    

    /**
     * Maps a preset index to pan and tilt: 1 gives 360/-90, 2 gives 360/-180, 3 gives 270/-90, and
     * 0 or any other value gives 180/-90.
     */
    public void changeView(int pos) {

        switch (pos) {
            case 1:
                setCameraPos(INIT_PAN + 180, INIT_TILT);
                break;
            case 2:
                setCameraPos(INIT_PAN + 180, INIT_TILT - 90);
                break;
            case 3:
                setCameraPos(INIT_PAN + 90, INIT_TILT);
                break;
            default:
                setCameraPos(INIT_PAN, INIT_TILT);
        }
    }
	
	/**
	 * Commits the dragged orientation (identity if nothing was dragged) to the model, then updates
	 * the UI and the owner image, and closes the dialog.
	 */
	@Override
	protected void onOK() {
		if(m_Orientation == null){
			m_Orientation = new Matrix4d();
			m_Orientation.setIdentity();
		}

		m_SurfaceModel.setOrientation(m_Orientation);
		
		// UI refresh, owner-image update and thumbnail happen only when both the UI and the
		// controller were given, while the model itself is updated in every case.
		if(m_UI != null && m_SurfaceController != null){
			if(m_UI != null){
				m_UI.updateShapeOrientation(m_SurfaceModel);
			}
			
			CImage cimage = m_SurfaceModel.getOwnerCImage();
			if(cimage != null && m_Orientation != null){
				// The image receives the matrix read back from the model after setOrientation, not
				// m_Orientation directly.
				cimage.setOrientationMatrix(m_SurfaceModel.getOrientation());
				
				SurfaceModelThumbnailCreator tc = new SurfaceModelThumbnailCreator();
				Shape3D shape = m_SurfaceModel.getShape3D();
				// Renders the model's own Shape3D under the committed orientation, and the
				// controller stores the image together with the thumbnail.
				BufferedImage thumbImage = tc.createThumbnail(null, shape, m_Orientation);
				
				m_SurfaceController.updateCImage(cimage, thumbImage);
			}
		}
		
		if(m_UI != null){
			// Runs whenever a UI exists, even without a controller, and always before the dialog
			// is disposed.
			m_UI.onResetImageOffset();
		}

		dispose();
	}
	
    @Override
    public void onCancel() {
    	super.onCancel();
    }

	@Override
	protected int getHelpCode()  {
		return 0;
	}

    /**
     * Canvas that draws a red pixel grid over the 3D view and turns mouse input into gizmo
     * highlighting and model rotation.
     */
    private class OrientationCanvas3D extends RxCanvas3D {

        /**
         * Axis of the arc grabbed on press; mouseDragged rotates about it until the next press.
         */
        private RotationTool3D.PickedAxis m_AxisDragDirection = RotationTool3D.PickedAxis.NONE;
        /**
         * True only when the press landed on a highlighted arc, so drags that start elsewhere
         * don't rotate the model.
         */
        private boolean m_ArcClicked = false;
        private double m_RotationAngle = 0.0;
        /**
         * Screen position of the last press or drag event, used to compute per-event pixel deltas.
         */
        private final Point m_Anchor = new Point(-1, -1);

        private double INIT_PAN = 0;
        private double INIT_TILT = -90;
        private double INIT_EYE_POS = 150.0d;


        public OrientationCanvas3D(GraphicsConfiguration gc) {
            super(gc);
        }
        
        /**
         * Allocates the overlay image at the current canvas size and replaces its Graphics2D,
         * disposing the previous one; at zero width or height it does nothing.
         */
        private void allocateOverlayImages() {
            if (getWidth() > 0 && getHeight() > 0) {
                m_OverlayBufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                if (m_OverlayG2D != null) {
                    m_OverlayG2D.dispose();
                }
                m_OverlayG2D = m_OverlayBufferedImage.createGraphics();
            }
        }
        
        /**
         * Called after each 3D frame; clears the overlay, draws the grid into it and composites
         * the result over the rendered scene.
         */
        @Override
        public void postRender() {
        	J3DGraphics2D j3dg2d = getGraphics2D();

            Graphics2D g2d = m_OverlayG2D;
            // Allocation is retried on each frame until the canvas has a size, and the frame is
            // skipped while no overlay exists.
            if (g2d == null) {
                try {
                    allocateOverlayImages();
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                g2d = m_OverlayG2D;
                if (g2d == null) {
                    return;
                }
            }
            Composite oldComposite = g2d.getComposite();
            // Clearing with AlphaComposite.Clear makes every pixel fully transparent, so lines
            // from earlier frames don't build up, and the old composite is restored for drawing.
            g2d.setComposite(AlphaComposite.Clear);
            g2d.fillRect(0, 0, getWidth(), getHeight());
            g2d.setComposite(oldComposite);

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            drawGrid(g2d);
            
            j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(), m_OverlayBufferedImage.getHeight(), this);

            // Flushes without waiting, so the overlay is sent to the canvas without blocking the
            // render loop.
            j3dg2d.flush(false); 
        }
        
        /**
         * Draws red centre axes and grid lines every 50 pixels outwards from the image centre in
         * both directions.
         */
        private void drawGrid(Graphics2D g2d){
        	g2d.setStroke(new BasicStroke((float) 0.5));
        	g2d.setColor(Color.RED);
        	
            int w = m_OverlayBufferedImage.getWidth();
            int h = m_OverlayBufferedImage.getHeight();

            int xPos = w / 2;
            int yPos = h / 2;
            
            int valuePos = 0;
            int cnt = 0;
            int xoff = g2d.getFont().getSize()/4;
            int yoff = g2d.getFont().getSize() + 1;
            
            
            // The two half-lines together span the full width through the vertical centre.
            g2d.drawLine(xPos, yPos, xPos + w/2 , yPos);
            g2d.drawLine(xPos, yPos, xPos - w/2 , yPos);
            
            int lastxPos = xPos;
            int lastxNeg = xPos;
            // With width 600 the loop runs x = 0 to 300, drawing vertical lines at 300 to 600 and
            // 300 to 0; the edge lines come from x = 300 < 301.
            for(double x = 0; x < w/2+1; x += 50 ){
            	int intValPos = (int) x + xPos;
            	int intValNeg = (int) -x + xPos;
            	g2d.drawLine(intValPos, h,  intValPos, 0); 
            	g2d.drawLine(intValNeg, h,  intValNeg, 0); 
            }
            cnt = 0;
            xoff = g2d.getFont().getSize() + 1;
            yoff = g2d.getFont().getSize()/2 - 1;
            g2d.drawLine(xPos, yPos, xPos, yPos + h/2 );
            g2d.drawLine(xPos, yPos, xPos, yPos - h/2 );
            
            int lastyPos = yPos;
            int lastyNeg = yPos;
            
            // With height 600, y runs 0 to 250 only, so rows are drawn from 50 to 550 and the edge
            // rows at 0 and 600 are not.
            for(double y = 0; y < h/2; y += 50){
            	int intValPos = (int) y + yPos;
            	int intValNeg = (int) -y + yPos;
            	g2d.drawLine(0, intValPos, w, intValPos); 
            	g2d.drawLine(0, intValNeg, w, intValNeg); 
            }
        }

		   /**
		    * Hover handling: in VIEW mode it casts a ray under the cursor and highlights whichever
		    * gizmo arc it hits, or clears the highlight.
		    */
		   @Override
		   public void mouseMoved(MouseEvent me) {
              setCursor(Cursor.getDefaultCursor());
              
              m_Dragged = false;
              // on mouse move we search for the Rotation arcs to check if they should
              // change to highlighted color
              if (m_GUIMode == GUIMode.VIEW) {
                  if (m_RotationTool != null) {
                      PickRay pickRay = createPickRay(this, me.getX(), me.getY());
                      Point3d eyepos = new Point3d();
                      Vector3d ray = new Vector3d();
                      pickRay.get(eyepos, ray);
                      double[] dist = new double[1];

                      // dist is filled by the tool but not read here; only which arc was hit
                      // matters.
                      RotationTool3D.PickedAxis arcAxis = m_RotationTool.isArcPicked(eyepos, ray, dist);
                      m_RotationTool.setArcSelected(arcAxis);
                  }
              }       
          }

          /**
           * Starts a rotation only if an arc is already highlighted from mouseMoved, locking the
           * tool's start state and recording the start angle.
           */
          @Override
          public void mousePressed(MouseEvent me) {
              setCursor(Cursor.getDefaultCursor());
              
              m_ArcClicked = false;
              m_Dragged = false;
              if (m_GUIMode == GUIMode.VIEW) {
                  if (m_RotationTool != null && m_RotationTool.getSelectedArc() != RotationTool3D.PickedAxis.NONE) {
                      PickRay pickRay = createPickRay(this, me.getX(), me.getY());
                      Point3d eyepos = new Point3d();
                      Vector3d ray = new Vector3d();
                      pickRay.get(eyepos, ray);
                      double[] dist = new double[1];
                      // This call initializes the rotation in rotationTool3d.
                      m_AxisDragDirection = m_RotationTool.getSelectedArc();
                      m_RotationTool.lockRotationStart(eyepos, ray, m_AxisDragDirection, true);
                      // Start and previous angle are both set to the hit angle, so the first drag
                      // step measures from this point.
                      rotationToolStartAngle = m_RotationTool.angleForHitRayOnAxisPlane(eyepos, ray, m_AxisDragDirection);
                      previousRotationToolAngle = rotationToolStartAngle;
                      m_ArcClicked = true;
                  }
              }
              // Updated on every press, including presses that miss the gizmo, so the next drag
              // delta is relative to this point.
              m_Anchor.x = me.getX();
              m_Anchor.y = me.getY();
          }

        /**
         * During an arc drag, rotates the gizmo by the change in angle on the axis plane and
         * copies the tool's transform, made relative to the centre, onto the shape and
         * m_Orientation.
         */
        @Override
        public void mouseDragged(MouseEvent me) {
            setCursor(HAND_CURSOR); 
            
            m_Dragged = true;
            // Pixel deltas since the previous event, truncated to 16 bits by the short cast.
            int dx = (short)(me.getX() - m_Anchor.x);
            int dy = (short)(me.getY() - m_Anchor.y);
            if (m_GUIMode == GUIMode.VIEW) {
                if (m_RotationTool != null && m_ArcClicked) {
                	PickRay pickRay = createPickRay(this, me.getX(), me.getY());
                    Point3d eyepos = new Point3d();
                    Vector3d ray = new Vector3d();
                    pickRay.get(eyepos, ray);
                    float angleNow =  m_RotationTool.angleForHitRayOnAxisPlane(eyepos, ray, m_AxisDragDirection);
                    // we do this check so that the rotation arcs never flip
                    if (Math.abs(angleNow - previousRotationToolAngle) < 3.1101767270538954) {
                        // An angle step at or above the threshold is ignored and
                        // previousRotationToolAngle is kept, so a wrap in the angle does not flip
                        // the arcs.
                        m_RotationAngle = m_RotationTool.rotatePixels(-dx, dy, m_AxisDragDirection, (angleNow - rotationToolStartAngle));
                        // if the directionVector of rotationTool is perpendicular to the Torus Axis then 
                        // we need to set the new start position everytime so that there is smooth rotation 
                        // (rather than only after rotating by a good angle full range).
                        if (m_RotationTool.m_IsParallelToTorus) {
                            rotationToolStartAngle = angleNow;
                        }
                        previousRotationToolAngle = angleNow;
                    }
                    
                    
                	// The transform update below runs on every arc drag, including ones whose
                	// angle step was rejected above.
                	Transform3D shapeIn3D = new Transform3D(m_RotationTool.getShapeInWorldTransform());

                    Matrix4d mat = m_RotationTool.getShapeInWorldTransform();
        			Matrix4d offset = new Matrix4d();
        			offset.setIdentity();
                    // The inverse of the translation to the centre, so the gizmo's world transform
                    // becomes a rotation about the centre, applied to the model in its original
                    // coordinates.
                    offset.setTranslation(new Vector3d(m_dX, m_dY, m_dZ));
        			offset.invert();
        			
        			if(m_Orientation == null){
        				m_Orientation = new Matrix4d();
        				m_Orientation.setIdentity();
        			}
        			
        			// With centre (10,0,0) and no rotation, the world transform is a translation
        			// by (10,0,0), and times its inverse it gives identity.
        			mat.mul(offset);
        			
        			Transform3D tf = new Transform3D(mat);
                    
        			m_ShapeTfGroup.setTransform(new Transform3D(mat));
        			// A new matrix is stored by value in m_Orientation, which onOK later commits.
        			m_Orientation.set(new Matrix4d(mat));

                }
            }
            
            // Anchor moves each event, so dx and dy are incremental rather than measured from the
            // press.
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
        }

        /**
         * Clears the arc highlight in VIEW mode, ending the visual selection; m_ArcClicked is
         * reset only by the next press.
         */
        @Override
        public void mouseReleased(MouseEvent me) {
            setCursor(HAND_CURSOR);
            
            m_Dragged = false;
            if (m_GUIMode == GUIMode.VIEW) {
                if (m_RotationTool != null) {
                    m_RotationTool.setArcSelected(RotationTool3D.PickedAxis.NONE);
                }
            }
        }
    }
}
