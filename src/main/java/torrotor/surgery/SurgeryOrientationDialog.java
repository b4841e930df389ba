/*
 * Shows a copy of a surface model in a Java 3D canvas, lets the user turn it about its
 * bounding-box center, and stores the accumulated rotation matrix on the model when OK is pressed.
 * Six mutually exclusive toggle buttons call changeView, which moves the camera and chooses which
 * single axis, and with which sign, a mouse drag rotates about. The inner canvas paints a 2D
 * rotation tool over each rendered frame. On mouse release it turns the tool's angle into a
 * rotation about the center, premultiplies it onto orientation_ and writes the result to the
 * shape's transform group.
 */
package torrotor.surgery;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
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

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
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

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.RxDialog;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.tools.RotationTool3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.types.SurfaceModel;

public class SurgeryOrientationDialog extends RxDialog
{

	// Surface view panel
	private JToggleButton m_ButtonVFront;
	private JToggleButton m_ButtonVBack;
	private JToggleButton m_ButtonVUp;
	private JToggleButton m_ButtonVDown;
	private JToggleButton m_ButtonVLeft;
	private JToggleButton m_ButtonVRight;
	private ActionListener m_FrontVListener;
	private ActionListener m_BackVListener;
	private ActionListener m_UpVListener;
	private ActionListener m_DownVListener;
	private ActionListener m_LeftVListener;
	private ActionListener m_RightVListener;

	// Canvas
	private OrientationCanvas3D m_Canvas;
	private TransformGroup m_VpTG;
	private View m_View;
	private PointLight m_PointLight;
	private Background m_Background;

	// Model
	private SurfaceModel m_SurfaceModel;
	private Shape3D m_Shape;
	private TransformGroup m_ShapeTfGroup;
	/**
	 * Accumulated model rotation; starts as identity in createSceneGraph, is replaced on every
	 * mouse release and is copied to the model in onOK.
	 */
	private Transform3D orientation_;

	// Additional
	private SurgeryUI ui_;
	/**
	 * Midpoint of the shape's bounding box, set in the constructor; it is both the camera target
	 * and the pivot of every rotation.
	 */
	private double m_dX = .0, m_dY = .0, m_dZ = .0;
	private RotationTool2D rotationTool2D_;
	/**
	 * Camera pan and tilt angles for the front view; changeView offsets them by ±90 or 180 for the
	 * other five views.
	 */
	private double INIT_PAN = 180;
	private double INIT_TILT = -90;
	/**
	 * Eye distance used only by initCanvas; the constructor raises it to 600 for any model type
	 * other than IMPORT_MODEL.
	 */
	private double INIT_EYE_POS = 100.0;
	/**
	 * Rotation mode set by changeView and read in mouseReleased: exactly one flag is true after
	 * each call, and direction_ (+1 or -1) flips the angle's sign so a drag turns the model the
	 * same way on screen from opposite views.
	 */
	boolean rotX_ = false;
	boolean rotY_ = false;
	boolean rotZ_ = false;
	int direction_ = 1;
	
	// Text
	private String HELP_TEXT = "Set the orientation of the model in axial, sagittal and frontal views. "
			+ "Use Alt-key to slow down the rotation.";

	public SurgeryOrientationDialog(SurgeryUI ui, Frame owner_, Color color, SurfaceModel sm, String title,
			boolean modal)
	{
		super(owner_, title, modal, true);

		ui_ = ui;
		m_SurfaceModel = sm;
		// The shown shape gets its own appearance; the model itself only receives the orientation
		// matrix in onOK.
		m_Shape = sm.getCopy();
		Appearance ap = SurgeryFittingDialog.createAppearance(color);
		m_Shape.setAppearance(ap);

		// set center for model
		BoundingBox bb = new BoundingBox(m_Shape.getBounds());
		// Each center coordinate is lower + half the extent, e.g. lower.x = -10 and upper.x = 30
		// give m_dX = -10 + 20 = 10.
		Point3d lower = new Point3d(), upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);
		m_dX = lower.x + ((upper.x - lower.x) / 2.0);
		m_dY = lower.y + ((upper.y - lower.y) / 2.0);
		m_dZ = lower.z + ((upper.z - lower.z) / 2.0);

		/* Initialize GUI */
		JPanel gui = new JPanel();
		gui.setLayout(new BorderLayout());

		// The canvas panel must be built first, because createButtonPanel calls changeView, which
		// moves the camera through m_Canvas.
		JPanel canvasPanel = createCanvasPanel();
		// Changing the eye distance here still takes effect, since initCanvas at the end of the
		// constructor is its only reader.
		if (!sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			INIT_EYE_POS = 600.0;
		}
		JPanel buttonPanel = createButtonPanel();

		gui.add(canvasPanel, BorderLayout.WEST);
		gui.add(buttonPanel, BorderLayout.EAST);
		
		setHelpText(HELP_TEXT);

		this.add(gui);
		addOkCancelPanel();
		// The cancel button is relabeled and widened but then hidden, so OK is the only visible
		// way to close through the button panel.
		m_ButtonCancel.setText(ResImg3D.L_SET_ORIENTATION_LATER);
		Dimension dim = m_ButtonCancel.getSize();
		m_ButtonCancel.setPreferredSize(new Dimension((dim.width*2), dim.height));
		m_ButtonCancel.setLayout(new BoxLayout(m_ButtonCancel, BoxLayout.X_AXIS));
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(RxText.L_OK);
		m_ButtonOK.setEnabled(true);
		// Packing first lays the canvas out, so the size handed to the rotation tool below is its
		// real size.
		this.pack();

		// to rotate by mouse
		rotationTool2D_ = new RotationTool2D();
		rotationTool2D_.setColor(Color.RED);
		rotationTool2D_.setDimension(m_Canvas.getSize());
		rotationTool2D_.setDrawUpDownArrows(false);
		rotationTool2D_.setDrawCircle(true);
		rotationTool2D_.setDrawGrid(true);

		initCanvas();
	}

	private void initCanvas()
	{
		// Sets parallel projection and zoom, then stores and applies a reset camera aimed at the
		// model center from the initial pan, tilt and eye distance.
		m_Canvas.setZoom(.13);
		m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);
		m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, m_dX, m_dY, m_dZ, INIT_EYE_POS);
		m_Canvas.resetCamera();
	}

	/**
	 * Builds the canvas and its universe
	 */
	private JPanel createCanvasPanel()
	{
		// The dialog builds its own universe and locale, and its canvas uses the best Java 3D
		// configuration of the first screen device.
		VirtualUniverse universe;
		Locale locale;

		universe = new VirtualUniverse();
		locale = new Locale(universe);

		GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
		GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0]
				.getBestConfiguration(gconfigTempl);

		m_Canvas = new OrientationCanvas3D(gconfig);

		m_View = new View();
		ViewPlatform viewPlatform = new ViewPlatform();
		m_View.setPhysicalBody(new PhysicalBody());
		m_View.setPhysicalEnvironment(new PhysicalEnvironment());
		m_View.attachViewPlatform(viewPlatform);
		m_View.addCanvas3D(m_Canvas);

		// Read and write capabilities on the view platform's group let the canvas move the camera
		// after the branch is live.
		m_VpTG = new TransformGroup();
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VpTG.addChild(viewPlatform);

		BranchGroup rootBg = new BranchGroup();
		rootBg.setCapability(BranchGroup.ALLOW_DETACH);
		rootBg.addChild(m_VpTG);

		// Scene graph
		BranchGroup scene = createSceneGraph();

		locale.addBranchGraph(rootBg);
		locale.addBranchGraph(scene);
		// Hands the canvas the light, background, view, locale and view-platform group it needs to
		// drive the camera.
		m_Canvas.setUniverse(m_PointLight, m_Background, m_View, locale, m_VpTG);
		m_Canvas.setPreferredSize(new Dimension(700, 700));
		JPanel canvasPanel = new JPanel(); // BorderLayout
		canvasPanel.setLayout(new BorderLayout());
		canvasPanel.setMaximumSize(new Dimension(0, 0));
		canvasPanel.setMinimumSize(new Dimension(0, 0));
		canvasPanel.setPreferredSize(new Dimension(700, 700));
		canvasPanel.add(m_Canvas, BorderLayout.CENTER);

		canvasPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		return canvasPanel;
	}

	public BranchGroup createSceneGraph()
	{
		BranchGroup objRoot = new BranchGroup();

		orientation_ = new Transform3D();
		// The shape sits under a transform group with read and write capabilities, set before
		// compile, so mouseReleased can replace its transform while the scene is live.
		m_ShapeTfGroup = new TransformGroup(orientation_);
		m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		m_ShapeTfGroup.addChild(m_Shape);
		objRoot.addChild(m_ShapeTfGroup);

		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);

		m_PointLight = AbstractUI.addStandardLightingForSurfaceModels(objRoot, 0.8f);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		// Paints a 200x200 vertical gradient, dark at the top and lighter at the bottom;
		// SCALE_FIT_ALL stretches it over the whole canvas.
		BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gradientImg.createGraphics();
		GradientPaint paint = new GradientPaint(0.0f, 0.0f, new Color(22, 23, 25), 0.0f, 200.0f,
				new Color(103, 116, 131));
		g.setPaint(paint);
		g.fill(new Rectangle2D.Double(0.0, 0.0, 200, 200));
		g.dispose();
		gradientImg.flush();

		ImageComponent2D gradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
		m_Background = new Background(gradientBackground);
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
		m_Background.setApplicationBounds(sphere);
		m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
		m_Background.setCapability(14);
		m_Background.setCapability(15);
		m_Background.setCapability(16);
		m_Background.setCapability(17);
		objRoot.addChild(m_Background);

		// Compiling happens only after all children and capabilities are in place.
		objRoot.compile();

		return objRoot;
	}

	/**
	 * Changes only pan and tilt: distance, field of view and zoom are read back from the canvas,
	 * and the camera keeps aiming at the model center.
	 */
	private void setCameraPos(double pan, double tilt)
	{
		m_Canvas.setCameraPos(pan, tilt, m_Canvas.getCamDist(), m_Canvas.getCamFOV(), m_Canvas.getCamZoom(), m_dX, m_dY,
				m_dZ);
	}

	private JPanel createButtonPanel()
	{
		
		// Puts the camera and the rotation mode into the front view before any button exists,
		// matching the front button being selected at the end of this method.
		this.changeView(0);
		
		m_ButtonVFront = (JToggleButton) (ButtonFactory
				.createButton(ResImg3D.loadIcon("i_skull_front_32.png"), ResImg3D.loadIcon("i_skull_front_32_s.png"),
						ResImg3D.loadIcon("i_skull_front_32_s.png"), null, "ResOrtho.TIP_VIEW_FRONT", true));
		m_FrontVListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				changeView(0);
				
			}
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVBack = (JToggleButton) (ButtonFactory
				.createButton(ResImg3D.loadIcon("i_skull_back_32.png"), ResImg3D.loadIcon("i_skull_back_32_s.png"),
						ResImg3D.loadIcon("i_skull_back_32_s.png"), null, "ResOrtho.TIP_VIEW_BACK", true));
		m_BackVListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				changeView(1);
				
			}
		};
		m_ButtonVBack.addActionListener(m_BackVListener);

		m_ButtonVLeft = (JToggleButton) (ButtonFactory
				.createButton(ResImg3D.loadIcon("i_skull_left_32.png"), ResImg3D.loadIcon("i_skull_left_32_s.png"),
						ResImg3D.loadIcon("i_skull_left_32_s.png"), null, "ResOrtho.TIP_VIEW_LEFT", true));
		m_ButtonVLeft.setAlignmentY(Component.TOP_ALIGNMENT);
		m_LeftVListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				changeView(2);
				
			}
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);

		m_ButtonVRight = (JToggleButton) (ButtonFactory
				.createButton(ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"),
						ResImg3D.loadIcon("i_skull_right_32_s.png"), null, "ResOrtho.TIP_VIEW_RIGHT", true));
		m_ButtonVRight.setAlignmentY(Component.TOP_ALIGNMENT);
		m_RightVListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				changeView(3);
				
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);

		m_ButtonVUp = (JToggleButton) (ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_bottom_32.png"),
				ResImg3D.loadIcon("i_skull_bottom_32_s.png"), ResImg3D.loadIcon("i_skull_bottom_32_s.png"), null,
				"ResOrtho.TIP_VIEW_BOTTOM", true));
		m_ButtonVUp.setAlignmentY(Component.TOP_ALIGNMENT);
		m_UpVListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				changeView(4);
				
			}
		};
		m_ButtonVUp.addActionListener(m_UpVListener);

		m_ButtonVDown = (JToggleButton) (ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_top_32.png"),
				ResImg3D.loadIcon("i_skull_top_32_s.png"), ResImg3D.loadIcon("i_skull_top_32_s.png"), null,
				"ResOrtho.TIP_VIEW_TOP", true));
		m_ButtonVDown.setAlignmentY(Component.TOP_ALIGNMENT);
		m_DownVListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				changeView(5);
				
			}
		};
		m_ButtonVDown.addActionListener(m_DownVListener);

		m_ButtonVFront.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVBack.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVLeft.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVRight.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVUp.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVDown.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setAlignmentY(Component.TOP_ALIGNMENT);
		
		JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setAlignmentX(Component.CENTER_ALIGNMENT);
		dirlab.setForeground(LAFConstants.GREY0);
		buttons.add(dirlab);
		
		buttons.add(Box.createVerticalStrut(10));
		buttons.add(m_ButtonVFront);
		buttons.add(m_ButtonVBack);
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(m_ButtonVLeft);
		buttons.add(m_ButtonVRight);
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(m_ButtonVUp);
		buttons.add(m_ButtonVDown);
		// The button group lets only one view toggle be selected at a time.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_ButtonVFront);
		bg.add(m_ButtonVBack);
		bg.add(m_ButtonVLeft);
		bg.add(m_ButtonVRight);
		bg.add(m_ButtonVUp);
		bg.add(m_ButtonVDown);
		m_ButtonVFront.setSelected(true);

		return buttons;
	}

	/**
	 * position: 0: front, 1: back, 2: left, 3: right, 4: up, 5: down
	 */
	public void changeView(int pos)
	{
		rotY_ = false;
		rotX_ = false;
		rotZ_ = false;
		switch (pos)
		{
		case 1:
			rotY_ = true;
			direction_ = 1;
			setCameraPos(INIT_PAN + 180, INIT_TILT);
			break;
		case 2:
			rotX_ = true;
			direction_ = 1;
			setCameraPos(INIT_PAN + 90, INIT_TILT);
			break;
		case 3:
			rotX_ = true;
			direction_ = -1;
			setCameraPos(INIT_PAN - 90, INIT_TILT);
			break;
		case 4:
			rotZ_ = true;
			direction_ = 1;
			setCameraPos(INIT_PAN, INIT_TILT - 90);
			break;
		case 5:
			rotZ_ = true;
			direction_ = -1;
			setCameraPos(INIT_PAN, INIT_TILT + 90);
			break;
		default:
			rotY_ = true;
			direction_ = -1;
			setCameraPos(INIT_PAN, INIT_TILT);
			break;
		}
	}

	@Override
	protected void onOK()
	{
		// Copies the accumulated transform into a plain matrix and stores it on the model; the
		// initOrientation flag is computed but not used afterwards.
		Matrix4d orientation = new Matrix4d();
		orientation_.get(orientation);
		boolean initOrientation = true;
		if (m_SurfaceModel.getOrientation() != null) {
			initOrientation = false;
		}
		m_SurfaceModel.setOrientation(orientation);
		this.dispose();
	}

	@Override
	public void onCancel()
	{
		super.onCancel();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	private class OrientationCanvas3D extends RxCanvas3D
	{
		private RotationTool3D.PickedAxis m_AxisDragDirection = RotationTool3D.PickedAxis.NONE;
		private boolean m_ArcClicked = false;
		private double m_RotationAngle = 0;
		private final Point m_Anchor = new Point(-1, -1);

		public OrientationCanvas3D(GraphicsConfiguration gc)
		{
			super(gc);
		}
		
		/**
		 * Allocates an ARGB overlay the size of the canvas only when both sides are positive,
		 * disposing the previous graphics context first.
		 */
		private void allocateOverlayImages()
		{
			if (this.getWidth() > 0 && this.getHeight() > 0)
			{
				m_OverlayBufferedImage = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
				if (m_OverlayG2D != null)
					m_OverlayG2D.dispose();
				m_OverlayG2D = m_OverlayBufferedImage.createGraphics();
			}
		}

		@Override
		public void postRender()
		{
			// The overlay is allocated lazily on the first rendered frame; if the canvas still has
			// no size, nothing is drawn for that frame.
			J3DGraphics2D j3dg2d = this.getGraphics2D();
			Graphics2D g2d = m_OverlayG2D;
			if (g2d == null)
			{
				try
				{
					allocateOverlayImages();
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
				g2d = m_OverlayG2D;
				if (g2d == null)
					return;
			}

			// Clearing with AlphaComposite.Clear makes the whole overlay transparent again, so the
			// tool drawn in the previous frame does not build up.
			Composite oldComposite = g2d.getComposite();
			g2d.setComposite(AlphaComposite.Clear);
			g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
			g2d.setComposite(oldComposite);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			if (rotationTool2D_ != null) {
				rotationTool2D_.drawRotationTool2D(g2d, new Dimension(m_OverlayBufferedImage.getWidth(), m_OverlayBufferedImage.getHeight()));
			}

			// Draws the overlay on top of the frame Java 3D just rendered and flushes it without
			// waiting.
			j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(),
					m_OverlayBufferedImage.getHeight(), this);
			j3dg2d.flush(false);
		}

		@Override
		public void mouseMoved(MouseEvent me) {
			if (rotationTool2D_ != null) {
				// Each mouse event is forwarded to the rotation tool, and the view is repainted so
				// the overlay shows the tool's new state.
				rotationTool2D_.handleMouseMoved(null, me);
				this.getView().repaint();
			}
		}

		@Override
		public void mousePressed(MouseEvent me) {
			if (rotationTool2D_ != null) {
				rotationTool2D_.handleMousePressed(null, me);
				this.getView().repaint();
			}
			m_Anchor.x = me.getX();
			m_Anchor.y = me.getY();
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			if (rotationTool2D_ != null) {
				rotationTool2D_.handleMouseDragged(null, me);
				this.getView().repaint();
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent me) {
			if (rotationTool2D_ != null) {
				rotationTool2D_.handleMouseReleased();
				
				// Only the axis chosen by changeView gets the signed drag angle; the other two
				// rotations stay at zero and so become identity matrices.
				double rotX=0,rotY=0,rotZ = 0;
				double dAngle = rotationTool2D_.getRotAngleInRadians() * direction_;
				if (rotZ_) rotZ = dAngle; else if (rotY_) rotY = dAngle; else if (rotX_) rotX = dAngle;
				Vector3d center = new Vector3d(m_dX,m_dY,m_dZ);
				Matrix4d rotationX = new Matrix4d();
				rotationX.setIdentity();
				rotationX.rotX(rotX);
				Matrix4d rotationY = new Matrix4d();
				rotationY.setIdentity();
				rotationY.rotY(rotY);
				Matrix4d rotationZ = new Matrix4d();
				rotationZ.setIdentity();
				rotationZ.rotZ(rotZ);
				Matrix4d rotation = new Matrix4d();
				// The combined rotation is Rx·Ry·Rz, which reduces to the single active axis
				// rotation.
				rotation.mul(rotationX, rotationY);
				rotation.mul(rotation, rotationZ);
				Matrix4d offset = new Matrix4d();
				offset.setIdentity();
				offset.setTranslation(center);
				Matrix4d offsetInv = new Matrix4d(offset);
				offsetInv.invert();
				// These two steps turn R into T(c)·R·T(-c), a rotation about the model center;
				// e.g. with c = (10,0,0) and 90° about Z, point (11,0,0) moves to (1,0,0), then
				// (0,1,0), then (10,1,0).
				rotation.mul(offsetInv);
				rotation.mul(offset,rotation);
				Transform3D newTfx = new Transform3D(rotation);
				// The new rotation is multiplied on the left, so it is applied after all earlier
				// ones, and orientation_ then holds a fresh copy of the product.
				newTfx.mul(orientation_);
				orientation_ = new Transform3D(newTfx);
				m_ShapeTfGroup.setTransform(orientation_);
				
				// Resetting the tool makes the next drag start from zero, so each angle is added
				// to orientation_ only once.
				rotationTool2D_.resetRotationTool();
				this.getView().repaint();
			}
		}

	}

}
