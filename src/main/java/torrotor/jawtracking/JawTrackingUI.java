/*
 * Builds a Swing screen around a Java 3D scene in which an upper and a lower jaw group show the
 * controller's meshes and markers, and measurement shapes are placed on them by mouse picks from
 * the canvas. A recording, chosen in the combo or the records browser, sets the range of a
 * millisecond slider; playback and slider moves call showPose, which sets only the lower jaw's
 * transform and re-places every measurement. Recording starts the controller's tracking device and
 * a background thread that appends poses to m_TrackingRecord and hands scene and chart updates to
 * the event thread; stopping saves the record. The 3D world is built lazily by initialize, and
 * rebuildScene, showPose and clip plane requests do nothing until it exists. Reports and the CSV
 * export read the recordings and the point-of-interest series in the user coordinate system.
 */
package torrotor.jawtracking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointLight;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ViewAttrib;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.Pose;
import sellemex.types.Record;
import sellemex.types_3d.Model2D;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.tools.CoordinateSystem;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.JTMeasurementObjectBrowserGroup;
import torrotor.ui.RecordsObjectBrowserGroup;
import torrotor.ui.SlicePanel;

/**
 * Jaw motion sub-module screen. A 3D view (JTCanvas3D) shows the segmented jaws of the
 * JawTrackingController with the measurements placed on them and the user coordinate system; the
 * chart panel (JTChartPanel) below it plots the measurements over the selected recording. The
 * control panel offers the measurement tools, the recordings (play, record with the tracking
 * device), the report (JTReportDialog) and the export of the point-of-interest coordinates, and
 * the object browser of the measurements.
 */
public class JawTrackingUI extends AbstractUI implements ModuleChangeListener, ModelChangeListener
{
	private static final long serialVersionUID = 1L;

	/** Background gradient of the 3D view and of the charts. */
	public static Color m_GradientTopColor = new Color(22, 23, 25);
	public static Color m_GradientBottomColor = new Color(103, 116, 131);

	/**
	 * Static, so one body and one environment serve the View of every instance of this screen.
	 */
	private static final PhysicalBody physBody = new PhysicalBody();
	private static final PhysicalEnvironment physEnv = new PhysicalEnvironment();

	/**
	 * Source of the jaw branches, measurements, recordings and tracking device calls used
	 * throughout this screen.
	 */
	private JawTrackingController m_JTController;

	// 3D scene
	private VirtualUniverse m_Universe;
	private Locale m_Locale;
	private View m_View;
	/**
	 * Transform above the view platform; it is handed to both the canvas and the user coordinate
	 * system, which move the camera through it.
	 */
	private TransformGroup m_VpTG;
	private JTCanvas3D m_Canvas;
	private PointLight m_Light;
	/**
	 * Nothing in this class writes this transform, so the upper jaw stays at identity while only
	 * the lower group follows poses.
	 */
	private TransformGroup m_UpperTG;
	/**
	 * Rewritten by showPose and by the live tracking updates; currentLowerTransform copies it
	 * whenever measurement coordinates are recomputed.
	 */
	private TransformGroup m_LowerTG;
	/**
	 * Child masks mirror each attached branch's visibility (attachJawBranch), and updateClipPlanes
	 * reads the bounds of both switches.
	 */
	private Switch m_UpperSwitch;
	private Switch m_LowerSwitch;
	/** Measurement shapes; they are placed in world coordinates. */
	private BranchGroup m_MeasurementsBG;
	/** Child 0 holds the user coordinate system; its bit is the visibility of the tool. */
	public Switch m_MeasCoordinateSwitch;
	/** Coordinate system in which the motion of the points of interest is plotted. */
	public CoordinateSystem m_UserCoordinateSystem;
	/**
	 * True while an updateClipPlanes call is queued on the event thread, so a burst of requests
	 * leads to a single update.
	 */
	private boolean m_ClipPlaneUpdateRequested = false;

	// panels
	private JSplitPane m_SplitPane;
	/**
	 * Holds the playback bar at the bottom and, once createVirtualWorld has run, the 3D canvas in
	 * the center.
	 */
	private JPanel m_CanvasPanel;
	private JTChartPanel m_ChartPanel;
	private JTMeasurementObjectBrowserGroup m_MeasurementObjBGrp;
	/** Lists the recordings; its properties button sets a recording's comment. */
	private RecordsObjectBrowserGroup m_RecordsObjBGrp;
	private JPanel m_ToolsPanel;
	private JPanel m_RecordingsPanel;

	// controls
	protected JToggleButton m_POIButton;
	protected JToggleButton m_DistanceButton;
	protected JToggleButton m_AngleButton;
	/** Records with the tracking device while selected. */
	public JToggleButton m_RecordButton;
	protected JToggleButton m_PlayButton;
	/**
	 * Holds the controller's non-stub records; its action listener turns each selection into a
	 * selectRecord call.
	 */
	private JComboBox<Record> m_RecordingsCombo;
	/**
	 * Range is 0 to the selected recording's length in milliseconds.
	 */
	private PlaybackSlider m_PlaybackSlider;

	// state
	private SurfaceMeasurement m_CurrentMeasurement;
	/**
	 * Recording shown on the slider and analysed in the charts; null when none is selected.
	 */
	private Record m_CurrentRecord;
	/**
	 * Non-null only while playback runs; onPlay stops and clears it before anything else.
	 */
	private Timer m_PlaybackTimer;
	/**
	 * Base of the time stamps of live-tracked poses; clearChartsAndResetTimer resets it, so a new
	 * recording's first pose lies near zero seconds.
	 */
	private long m_TimerStart = System.currentTimeMillis();
	/**
	 * Read by the tracking thread on each pass and set to null on the event thread to end a
	 * recording; the loop leaves once it sees null.
	 */
	private volatile Record m_TrackingRecord;
	/**
	 * Runs trackingLoop while a recording is made.
	 */
	private Thread m_TrackingThread;
	/**
	 * Only ever assigned null in this class, so getCurrentModel2D returns null.
	 */
	private Model2D m_CurrentModel2D;

	/**
	 * Registers for jaw tracking model changes and builds both panels; the 3D world is left for
	 * initialize, so the screen exists without a canvas.
	 */
	public JawTrackingUI(Frame owner, boolean renderingEnabled, RendererPanelRT rendererPanel, Img3DModule module,
			ImageController imageController, ActionController actionController, JawTrackingController jawTrackingController)
	{
		super(owner, imageController.getPanoramicOrientations(), renderingEnabled, rendererPanel, module, imageController,
				actionController);
		// Collapsible sections of the control panel are registered in this FiFo by index in
		// addFiFoElement.
		m_PanelFiFo = new PanelFiFo(true);
		m_JTController = jawTrackingController;
		m_Controller.addJawTrackingModelChangeListener(this);

		createControlPanel();
		createGUIPanel();
	}

	// ------------------------------------------------------------------------------------------
	// building

	private void createGUIPanel()
	{
		// The chart panel gets this screen and the controller; it plots the series of the
		// measurements added through addMeasurementToChart.
		m_ChartPanel = new JTChartPanel(this, m_JTController);
		m_CanvasPanel = new JPanel(new BorderLayout());
		m_CanvasPanel.setBackground(Color.BLACK);
		m_CanvasPanel.add(createPlaybackPanel(), BorderLayout.SOUTH);

		m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_CanvasPanel, m_ChartPanel);
		// Gives 60 percent of extra height to the 3D view; setSizes sizes the chart panel to 40
		// percent of the module height.
		m_SplitPane.setResizeWeight(0.6);
		m_SplitPane.setBorder(null);

		setLayout(new BorderLayout());
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		add(m_SplitPane, BorderLayout.CENTER);
	}

	private JPanel createPlaybackPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// The slider runs in milliseconds of the selected recording; a move by the user stops the
		// playback and shows the pose at the new time.
		m_PlaybackSlider = new PlaybackSlider();
		// Starts with an empty range; selectRecord re-initialises it with the chosen recording's
		// length.
		m_PlaybackSlider.Init(0, 0, 0, null, null);
		m_PlaybackSlider.stop(false);
		m_PlaybackSlider.addSliderListener(() -> {
			// Playback is stopped first so the timer does not overwrite the user's position on its
			// next tick.
			if (m_PlaybackTimer != null)
				onPlay(false);
			// Slider values are milliseconds; a value of 2500 shows the pose at 2.5 seconds.
			showPose(m_PlaybackSlider.getValue() / 1000.0);
		});
		m_PlayButton = new JToggleButton(new AbstractAction("Play") {
			public void actionPerformed(ActionEvent e) {
				// The toggle's state after the click is the request; onPlay deselects the button
				// again when there is no recording to play.
				onPlay(m_PlayButton.isSelected());
			}
		});
		panel.add(m_PlayButton, BorderLayout.WEST);
		panel.add(m_PlaybackSlider, BorderLayout.CENTER);
		return panel;
	}

	/** Builds the control panel of this sub-module and hands it to the module. */
	private void createControlPanel()
	{
		m_ControlPanel = PanelFactory.createEmptyPanel(1);
		m_ControlPanel.setBackground(LAFConstants.grey7);
		// The panel is registered with the module under this screen's key while still empty and
		// filled afterwards.
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);

		m_ToolsPanel = UITools.wrapInStrutPanel(createToolsPanel());
		// Index 0 is the tools section and index 1 the recordings section; openDefaultPanels opens
		// them by these indices.
		addFiFoElement(0, m_ToolsPanel, getExpandLabelPanel(ResImg3D.L_ANNOTATION, true));

		m_RecordingsPanel = UITools.wrapInStrutPanel(createRecordingsPanel());
		addFiFoElement(1, m_RecordingsPanel, getExpandLabelPanel(ResImg3D.L_JT_RECORDINGS, true));

		m_RecordsObjBGrp = new RecordsObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth);
		// Picking a recording in the browser selects it in the combo, whose action listener then
		// calls selectRecord.
		m_RecordsObjBGrp.setListener((rec, timePOI) -> m_RecordingsCombo.setSelectedItem(rec));
		m_ControlPanel.add(m_RecordsObjBGrp.getBasePanel());
		m_MeasurementObjBGrp = new JTMeasurementObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth);
		m_ControlPanel.add(m_MeasurementObjBGrp.getBasePanel());
		// Glue below the sections keeps them packed at the top of the control panel.
		m_ControlPanel.add(Box.createVerticalGlue());
	}

	/**
	 * Adds label, section and a 2 pixel strut to the control panel in that order, and registers
	 * the section in the FiFo under the given index.
	 */
	private void addFiFoElement(final int index, final JPanel panel, JPanel label)
	{
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// A click closes a shown section and opens a hidden one, both through the FiFo
				// rather than by setting visibility directly.
				if (panel.isVisible())
					m_PanelFiFo.close(index);
				else
					m_PanelFiFo.open(index);
			}
		});
		m_PanelFiFo.addElement(index, panel, label, 18, false);
		m_ControlPanel.add(label);
		m_ControlPanel.add(panel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
	}

	private JPanel createToolsPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// Each button starts placing one annotation type; setMeasureMode keeps at most one of the
		// three selected.
		m_POIButton = createMeasureButton("POI", CAnnotation.TYPE_SURFACE_POI);
		m_DistanceButton = createMeasureButton(ResImg3D.L_DISTANCE, CAnnotation.TYPE_SURFACE_DISTANCE);
		m_AngleButton = createMeasureButton(ResImg3D.L_ANGLE, CAnnotation.TYPE_SURFACE_ANGLE);
		panel.add(m_POIButton);
		panel.add(m_DistanceButton);
		panel.add(m_AngleButton);
		return panel;
	}

	private JToggleButton createMeasureButton(String text, final int type)
	{
		final JToggleButton button = new JToggleButton(text);
		// onMeasure reads the button's selection after the click, so pressing a selected button
		// leaves measuring.
		button.addActionListener(e -> onMeasure(button, type));
		return button;
	}

	private JPanel createRecordingsPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_RecordingsCombo = new JComboBox<Record>();
		// Shows a recording's comment, or "#" and its id when the comment is null or empty, for
		// example "#7".
		m_RecordingsCombo.setRenderer(new javax.swing.DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				String text = "";
				if (value instanceof Record) {
					Record rec = (Record) value;
					text = (rec.getComment() != null && rec.getComment().length() > 0) ? rec.getComment() : "#" + rec.getId();
				}
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		// Also fires when code changes the selection, such as setSelectedItem in updateRecordings;
		// the cast yields null when nothing is selected, which selectRecord accepts.
		m_RecordingsCombo.addActionListener(e -> selectRecord((Record) m_RecordingsCombo.getSelectedItem()));
		// Kept 10 pixels narrower than the control width.
		m_RecordingsCombo.setPreferredSize(new Dimension(m_ControlElementWidth - 10, 24));

		m_RecordButton = new JToggleButton(new AbstractAction(ResImg3D.L_JT_ADD_NEW_RECORDING) {
			public void actionPerformed(ActionEvent e) {
				onRecord(m_RecordButton.isSelected());
			}
		});
		JButton report = new JButton(new AbstractAction(ResImg3D.L_JT_REPORT_EXPORT_DLG_TITLE) {
			public void actionPerformed(ActionEvent e) {
				onReport();
			}
		});
		JButton export = new JButton(new AbstractAction(ResImg3D.L_JT_EXPORT_POI_COORDINATES) {
			public void actionPerformed(ActionEvent e) {
				onExportPOICoordinates();
			}
		});
		panel.add(m_RecordingsCombo);
		panel.add(m_RecordButton);
		panel.add(report);
		panel.add(export);
		return panel;
	}

	/** Builds the virtual world once: camera, lights, the jaw groups and the user coordinate system. */
	private void createVirtualWorld()
	{
		// A Canvas3D needs a graphics configuration that meets a Java 3D template; the best one of
		// the default screen is taken.
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getBestConfiguration(new GraphicsConfigTemplate3D());
		m_Canvas = new JTCanvas3D(gc);
		m_Canvas.setUI(this);
		m_Universe = new VirtualUniverse();
		m_Locale = new Locale(m_Universe);
		m_View = new View();
		ViewPlatform platform = new ViewPlatform();
		m_View.setPhysicalBody(physBody);
		m_View.setPhysicalEnvironment(physEnv);
		m_View.attachViewPlatform(platform);
		m_View.addCanvas3D(m_Canvas);
		// Read and write capabilities let the camera move after the branch is live.
		m_VpTG = new TransformGroup();
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VpTG.addChild(platform);
		// Camera and scene are separate branch graphs added to the same locale.
		BranchGroup cameraBG = new BranchGroup();
		cameraBG.addChild(m_VpTG);

		BranchGroup scene = new BranchGroup();
		// The controller's jaw and marker branches move between the volume renderer's switches and
		// these ones (RxBranchGroup.attachToParent), which must have names of their own.
		m_UpperTG = createJawGroup();
		m_LowerTG = createJawGroup();
		m_UpperSwitch = createJawSwitch("JawTrackingUI:m_UpperSwitch");
		m_LowerSwitch = createJawSwitch("JawTrackingUI:m_LowerSwitch");
		m_UpperTG.addChild(m_UpperSwitch);
		m_LowerTG.addChild(m_LowerSwitch);
		scene.addChild(m_UpperTG);
		scene.addChild(m_LowerTG);
		m_MeasurementsBG = new BranchGroup();
		// Children may be added and removed while live, as rebuildScene, addDetached and
		// removeMeasurementShape do.
		m_MeasurementsBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_MeasurementsBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_MeasurementsBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		scene.addChild(m_MeasurementsBG);

		m_MeasCoordinateSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		// Hidden until the chart panel's coordinate system button sets bit 0.
		m_UserCoordinateSystem = new CoordinateSystem(m_View, m_Canvas, m_VpTG, 60.0, 60.0, true, true, false);
		m_MeasCoordinateSwitch.addChild(m_UserCoordinateSystem.getCoordinateSystemBranchGroup());
		scene.addChild(m_MeasCoordinateSwitch);

		// Its position may be written while live; the light is handed to the canvas in
		// setUniverse.
		m_Light = new PointLight();
		m_Light.setCapability(PointLight.ALLOW_POSITION_WRITE);
		// Bounds of radius 100000 around the origin let the light reach anything within that
		// distance.
		m_Light.setInfluencingBounds(new BoundingSphere(new Point3d(), 100000.0));
		scene.addChild(m_Light);
		scene.addChild(createBackground());

		m_Canvas.setUniverse(m_Light, null, m_View, m_Locale, m_VpTG);
		// Branches go live only after all children and capabilities are set, since Java 3D rejects
		// most capability changes on live nodes.
		m_Locale.addBranchGraph(cameraBG);
		m_Locale.addBranchGraph(scene);
		m_CanvasPanel.add(m_Canvas, BorderLayout.CENTER);
		m_Canvas.updateView();
		// Allocates the overlay images only if the canvas already has a size.
		updateRenderRasterOffset();
	}

	/**
	 * The transform may change while live, controller branches may be swapped in and out as
	 * children, and the group's world transform may be read.
	 */
	private TransformGroup createJawGroup()
	{
		TransformGroup tg = new TransformGroup();
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tg.setCapability(TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
		return tg;
	}

	private Switch createJawSwitch(String name)
	{
		// Starts with an empty mask, so every child is hidden until attachJawBranch sets its bit;
		// bounds reading is needed by updateClipPlanes.
		Switch sw = new Switch(Switch.CHILD_MASK, new BitSet());
		sw.setName(name);
		sw.setCapability(Switch.ALLOW_SWITCH_READ);
		sw.setCapability(Switch.ALLOW_SWITCH_WRITE);
		sw.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		sw.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		sw.setCapability(Switch.ALLOW_CHILDREN_READ);
		sw.setCapability(Node.ALLOW_BOUNDS_READ);
		return sw;
	}

	private Background createBackground()
	{
		// A 200 by 200 vertical gradient image, scaled to fill the whole canvas background.
		BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setPaint(new GradientPaint(0, 0, m_GradientTopColor, 0, 200, m_GradientBottomColor));
		g.fill(new Rectangle2D.Double(0, 0, 200, 200));
		g.dispose();
		Background background = new Background(new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bi));
		background.setApplicationBounds(new BoundingSphere(new Point3d(), 100000.0));
		background.setImageScaleMode(Background.SCALE_FIT_ALL);
		return background;
	}

	/** Puts the controller's jaw meshes and markers and the measurement shapes into the scene. */
	private void rebuildScene()
	{
		// Listeners may call this before initialize has built the world; there is then nothing to
		// attach to.
		if (m_Canvas == null)
			return;
		// Upper mesh and markers go under the upper switch, lower ones under the lower switch, so
		// only the lower ones move with the lower transform.
		attachJawBranch(m_UpperSwitch, m_JTController.getUpperJawBranch());
		attachJawBranch(m_UpperSwitch, m_JTController.getUpperMarkerBranch());
		attachJawBranch(m_LowerSwitch, m_JTController.getLowerJawBranch());
		attachJawBranch(m_LowerSwitch, m_JTController.getLowerMarkerBranch());
		// Clearing first and re-adding each measurement's groups keeps the group free of
		// duplicates when this runs repeatedly.
		m_MeasurementsBG.removeAllChildren();
		if (m_JTController.hasMeasurements())
		{
			for (SurfaceMeasurement meas : m_JTController.getMeasurements())
				addMeasurementShape(meas);
		}
		addClipPlaneUpdateRequest();
	}

	/**
	 * Moves a controller branch under the switch and sets its mask bit from the branch's
	 * visibility; a hidden branch at child index 1 clears bit 1, and a negative index leaves the
	 * mask unchanged.
	 */
	private void attachJawBranch(Switch parent, RxBranchGroup branch)
	{
		if (branch == null)
			return;
		branch.attachToParent(parent);
		int index = parent.indexOfChild(branch);
		if (index >= 0)
		{
			BitSet mask = parent.getChildMask();
			mask.set(index, branch.isVisible());
			parent.setChildMask(mask);
		}
	}

	private void addDetached(BranchGroup parent, BranchGroup child)
	{
		if (child == null)
			return;
		// The measurement shapes' groups may detach (ALLOW_DETACH); a group that hangs nowhere is
		// left as it is by detach.
		child.detach();
		parent.addChild(child);
	}

	/**
	 * Called again after every placed vertex; addDetached takes each group from its current parent
	 * first, so each group hangs under the measurements group once.
	 */
	private void addMeasurementShape(SurfaceMeasurement meas)
	{
		MeasurementShape3D shape = meas.getShape();
		if (shape == null || m_MeasurementsBG == null)
			return;
		BranchGroup[] spheres = shape.getSphereBranchGroups();
		if (spheres != null)
		{
			for (BranchGroup bg : spheres)
				addDetached(m_MeasurementsBG, bg);
		}
		addDetached(m_MeasurementsBG, shape.getLineArrayBranchGroup());
		addDetached(m_MeasurementsBG, shape.getTextBranchGroup());
		// Positions the shape for the lower jaw's current pose right after it is added.
		meas.updateCoordinates(currentLowerTransform());
	}

	/**
	 * Returns a copy of the lower jaw transform, or the identity before the world exists.
	 */
	private Transform3D currentLowerTransform()
	{
		Transform3D tfx = new Transform3D();
		if (m_LowerTG != null)
			m_LowerTG.getTransform(tfx);
		return tfx;
	}

	// ------------------------------------------------------------------------------------------
	// calls from the module

	/** Builds the 3D view and loads the jaws, measurements and recordings of the current image. */
	public void initialize()
	{
		// The world is built once; later calls only reload the scene, the recordings and the
		// browsers.
		if (m_Canvas == null)
			createVirtualWorld();
		rebuildScene();
		updateRecordings();
		// Event IDs 25 and 26 are the two IDs this class's own listener does not answer with a
		// scene rebuild; the browser groups fill from the controller on them.
		m_RecordsObjBGrp.modelChangePerformed(new ModelChangeEvent(m_JTController, 25));
		m_MeasurementObjBGrp.modelChangePerformed(new ModelChangeEvent(m_JTController, 26));
		setSizes();
	}

	/**
	 * Opens the recordings section, then the tools section; a failure is logged and the screen
	 * goes on without them.
	 */
	public void openDefaultPanels()
	{
		try
		{
			m_PanelFiFo.open(1);
			m_PanelFiFo.open(0);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/** Puts the 3D canvas back into its panel after the module removed the canvases. */
	public void recreateCanvasPanel()
	{
		if (m_Canvas == null)
			return;
		// A canvas that hangs elsewhere is first removed from its old parent, because a component
		// has only one parent.
		if (m_Canvas.getParent() != m_CanvasPanel)
		{
			if (m_Canvas.getParent() != null)
				m_Canvas.getParent().remove(m_Canvas);
			m_CanvasPanel.add(m_Canvas, BorderLayout.CENTER);
		}
		m_CanvasPanel.revalidate();
		m_Canvas.updateView();
	}

	/** The volume whose jaws are tracked, or null without an image. */
	public CImage getCurrentScan()
	{
		if (!m_ImageController.imageAvailable())
			return null;
		return m_ImageController.getCImage();
	}

	// ------------------------------------------------------------------------------------------
	// calls from the canvas

	/** Adds the picked point (local coordinates of node) to the measurement being placed. */
	public void addMeasurementVertex(Point3d point, Node node)
	{
		// Ignored unless a measurement is being placed and both jaw overlays exist.
		if (m_CurrentMeasurement == null || m_JTController.getLowerJawOverlay() == null
				|| m_JTController.getUpperJawOverlay() == null)
			return;
		// The picked node decides the group: only the lower jaw mesh gives GROUP_LOWER, any other
		// node gives GROUP_UPPER.
		int group = isLowerJaw(node) ? SurfaceMeasurement.GROUP_LOWER : SurfaceMeasurement.GROUP_UPPER;
		AnnotationVertex vertex = new AnnotationVertex();
		// Coordinates are stored as rounded integers in thousandths; x = 12.3456 becomes 12346.
		vertex.setX((int) Math.round(point.x * 1000.0));
		vertex.setY((int) Math.round(point.y * 1000.0));
		vertex.setZ((int) Math.round(point.z * 1000.0));
		// The vertex is tied to the surface overlay id of its group.
		vertex.setSurfaceOverlayID(m_CurrentMeasurement.getGroupIds()[group]);
		// The vertex goes into the stored annotation and into the measurement itself, which also
		// gets the lower transform for points on the moving jaw.
		m_CurrentMeasurement.getCAnnotation().addVertex(vertex);
		m_CurrentMeasurement.addVertex(vertex, group, currentLowerTransform());
		addMeasurementShape(m_CurrentMeasurement);
		// The measurement is cleared from m_CurrentMeasurement before setMeasureMode(null), which
		// would otherwise detach the shape just finished.
		if (m_CurrentMeasurement.isFinished())
		{
			SurfaceMeasurement meas = m_CurrentMeasurement;
			m_CurrentMeasurement = null;
			// The finished measurement gets its series, joins the controller, is analysed for the
			// selected recording and then plotted.
			meas.createSeries(new Transform3D());
			m_JTController.addMeasurement(meas);
			analyseMeasurement(meas);
			addMeasurementToChart(meas);
			setMeasureMode(null);
		}
	}

	/** Moves the free end of the measurement being placed to the point under the mouse. */
	public void updateCoordinates(Point3d point, Node node)
	{
		if (m_CurrentMeasurement == null)
			return;
		// Lower jaw points are in its local frame, so the current lower transform maps them; upper
		// jaw points use identity because that group never moves.
		Transform3D tfx = isLowerJaw(node) ? currentLowerTransform() : new Transform3D();
		m_CurrentMeasurement.updateCoordinates(new Point3d(point), tfx);
	}

	/** Asks for new clip distances; they are set on the event thread from the jaws' bounds. */
	public void addClipPlaneUpdateRequest()
	{
		if (m_ClipPlaneUpdateRequested || m_Canvas == null)
			return;
		// The flag is cleared inside the queued task, so a request made after it runs queues a new
		// update.
		m_ClipPlaneUpdateRequested = true;
		SwingUtilities.invokeLater(() -> {
			m_ClipPlaneUpdateRequested = false;
			updateClipPlanes();
		});
	}

	/**
	 * Sets near and far planes around both jaws: for each non-empty switch, camera distance to its
	 * bounding sphere center minus and plus the radius; a center 300 away with radius 50 gives
	 * front 250 and back 350.
	 */
	private void updateClipPlanes()
	{
		Point3d cam = new Point3d();
		// Transforming the origin with the camera-to-world transform gives the camera position in
		// world coordinates.
		m_Canvas.getCameraInWorldTfx().transform(cam);
		double front = 99999.9;
		double back = 1.0;
		for (Switch sw : new Switch[] { m_UpperSwitch, m_LowerSwitch })
		{
			if (sw.numChildren() == 0)
				continue;
			BoundingSphere bs = new BoundingSphere(sw.getBounds());
			Point3d c = new Point3d();
			bs.getCenter(c);
			double d = cam.distance(c);
			front = Math.min(front, d - bs.getRadius());
			back = Math.max(back, d + bs.getRadius());
		}
		// Floors of 10 and 20 keep both planes positive when the camera is inside or close to the
		// jaws.
		m_Canvas.setFrontClipDistance(Math.max(10.0, front));
		m_Canvas.setBackClipDistance(Math.max(20.0, back));
		m_Canvas.updateView();
	}

	/** Keeps the overlay raster of the canvas in step with its size. */
	public void updateRenderRasterOffset()
	{
		// Overlay images are only allocated for a canvas with positive width and height.
		if (m_Canvas == null || m_Canvas.getWidth() <= 0 || m_Canvas.getHeight() <= 0)
			return;
		m_Canvas.allocateOverlayAndRasterImages();
	}

	/** Picked points are in the local coordinates of the picked mesh; the lower jaw moves. */
	private boolean isLowerJaw(Node node)
	{
		// Compares by identity with the controller's lower jaw mesh; a null node counts as upper
		// jaw.
		return node != null && node == m_JTController.getLowerJawMesh();
	}

	// ------------------------------------------------------------------------------------------
	// calls from the charts and the object browser

	/** Clears the charts and the plotted series and restarts the time axis. */
	public void clearChartsAndResetTimer()
	{
		m_CurrentMeasurement = null;
		// New live poses are stamped relative to this moment.
		m_TimerStart = System.currentTimeMillis();
		m_ChartPanel.removeAllMeasurements();
		if (!m_JTController.hasMeasurements())
			return;
		for (SurfaceMeasurement meas : m_JTController.getMeasurements())
		{
			if (meas.getSeries() != null)
				meas.getSeries().clearSeries();
			// While recording, the cleared series stay empty for the tracking loop to fill;
			// otherwise they are refilled from the selected recording.
			if (m_TrackingRecord == null)
				analyseMeasurement(meas);
		}
		m_ChartPanel.resetCharts();
	}

	public void addMeasurementToChart(SurfaceMeasurement meas)
	{
		// Creates the series on demand; a measurement still without a series is left out of the
		// chart.
		if (meas.getSeries() == null)
			meas.createSeries(new Transform3D());
		if (meas.getSeries() != null)
			m_ChartPanel.addMeasurement(meas);
	}

	public void updateMeasurementColor(SurfaceMeasurement meas)
	{
		if (meas.getShape() != null)
		{
			// An identity transform for the fixed upper jaw first, then the lower jaw's current
			// transform.
			Transform3D[] tfx = new Transform3D[] { new Transform3D(), currentLowerTransform() };
			meas.getShape().updateMeasurementColor(tfx);
		}
		ArrayList<SurfaceMeasurement> list = new ArrayList<SurfaceMeasurement>();
		list.add(meas);
		m_ChartPanel.updateMeasurementColor(list);
	}

	/**
	 * Ids are annotation numbers: ids {3} removes the chart line and the 3D groups of annotation 3
	 * before the controller deletes it.
	 */
	public void deleteMeasurements(Vector<Integer> ids)
	{
		if (m_JTController.hasMeasurements())
		{
			// Loops over a copy of the controller's list.
			for (SurfaceMeasurement meas : new ArrayList<SurfaceMeasurement>(m_JTController.getMeasurements()))
			{
				if (ids.contains(meas.getCAnnotation().getAnnotationNumber()))
				{
					if (meas.getSeries() != null)
						m_ChartPanel.removeMeasurement(meas);
					removeMeasurementShape(meas);
				}
			}
		}
		m_JTController.deleteMeasurements(ids);
	}

	/**
	 * Detaches every group of the shape, skipping null ones; the shape remains on the measurement.
	 */
	private void removeMeasurementShape(SurfaceMeasurement meas)
	{
		MeasurementShape3D shape = meas.getShape();
		if (shape == null)
			return;
		if (shape.getSphereBranchGroups() != null)
		{
			for (BranchGroup bg : shape.getSphereBranchGroups())
			{
				if (bg != null)
					bg.detach();
			}
		}
		if (shape.getLineArrayBranchGroup() != null)
			shape.getLineArrayBranchGroup().detach();
		if (shape.getTextBranchGroup() != null)
			shape.getTextBranchGroup().detach();
	}

	public void updateMeasurementText(SurfaceMeasurement meas)
	{
		m_ChartPanel.updateMeasurementText(meas);
		meas.updateCoordinates(currentLowerTransform());
	}

	// ------------------------------------------------------------------------------------------
	// actions

	private void onMeasure(JToggleButton button, int type)
	{
		// Deselecting a button, or pressing one without both jaw overlays or without a scan,
		// leaves measuring mode.
		if (!button.isSelected() || m_JTController.getLowerJawOverlay() == null
				|| m_JTController.getUpperJawOverlay() == null || getCurrentScan() == null)
		{
			setMeasureMode(null);
			return;
		}
		// setMeasureMode drops any unfinished measurement before the new one of this type is
		// created.
		setMeasureMode(button);
		m_CurrentMeasurement = new SurfaceMeasurement(getCurrentScan().getImageID(),
				m_JTController.generateMeasurementName(type), type, m_JTController.getUpperSurfaceOverlayIds(),
				m_JTController.getLowerSurfaceOverlayIds());
	}

	/**
	 * Selects only the given button, none for null, drops an unfinished measurement with its
	 * shape, and switches the canvas between VIEW and MEASURE.
	 */
	private void setMeasureMode(JToggleButton active)
	{
		for (JToggleButton b : new JToggleButton[] { m_POIButton, m_DistanceButton, m_AngleButton })
			b.setSelected(b == active);
		if (m_CurrentMeasurement != null)
		{
			removeMeasurementShape(m_CurrentMeasurement);
			m_CurrentMeasurement = null;
		}
		if (m_Canvas != null)
			m_Canvas.setGUIMode(active == null ? RxCanvas3D.GUIMode.VIEW : RxCanvas3D.GUIMode.MEASURE);
	}

	/** Fills the recordings list from the controller, keeping the selected one if it is still there. */
	private void updateRecordings()
	{
		// Captured first, since refilling the combo can fire its action listener and change
		// m_CurrentRecord.
		Record selected = m_CurrentRecord;
		m_RecordingsCombo.removeAllItems();
		ArrayList<Record> records = m_JTController.getRecords();
		if (records != null)
		{
			for (Record rec : records)
			{
				// Stub records are left out of the list.
				if (!rec.isStub())
					m_RecordingsCombo.addItem(rec);
			}
		}
		// Otherwise the last item is chosen, index 3 with 4 recordings; with none,
		// selectRecord(null) empties the slider, resets the pose and clears the charts.
		if (selected != null && records != null && records.contains(selected))
			m_RecordingsCombo.setSelectedItem(selected);
		else if (m_RecordingsCombo.getItemCount() > 0)
			m_RecordingsCombo.setSelectedIndex(m_RecordingsCombo.getItemCount() - 1);
		else
			selectRecord(null);
	}

	/** Shows a recording: its length on the slider, its first pose, and its analysis in the charts. */
	private void selectRecord(Record rec)
	{
		// Reselecting the current record does nothing, but null always goes through so the view is
		// cleared.
		if (rec == m_CurrentRecord && rec != null)
			return;
		onPlay(false);
		m_CurrentRecord = rec;
		// Seconds become slider milliseconds; a length of 12.5 seconds gives a maximum of 12500.
		m_PlaybackSlider.Init(0, rec == null ? 0 : (int) (rec.totalLength() * 1000.0), 0, null, null);
		showPose(0.0);
		// Clears the charts and refills each measurement's series from the new record through
		// analyseMeasurement.
		clearChartsAndResetTimer();
	}

	/** Fills the series of a measurement with the motion of the selected recording. */
	private void analyseMeasurement(SurfaceMeasurement meas)
	{
		// Creates the series on demand and stops without a selected recording, leaving the series
		// as it was.
		if (meas.getSeries() == null)
			meas.createSeries(new Transform3D());
		MeasurementSeries series = meas.getSeries();
		if (series == null || m_CurrentRecord == null)
			return;
		series.clearSeries();
		// Calibrated poses are plotted in the user coordinate system; delayedAdd and
		// completeDelayedAdd are the same pair the tracking loop uses per pose.
		series.delayedAdd(m_CurrentRecord.getPosesWithCalibration(true), getUserCoordinateSystem());
		series.completeDelayedAdd();
	}

	/**
	 * Identity until the user coordinate system exists, which happens in createVirtualWorld.
	 */
	private Matrix4d getUserCoordinateSystem()
	{
		if (m_UserCoordinateSystem != null)
			return m_UserCoordinateSystem.getTransformation();
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	/** Moves the jaws to the pose of the selected recording at the given time. */
	private void showPose(double timeInSec)
	{
		if (m_Canvas == null)
			return;
		Transform3D lower = new Transform3D();
		if (m_CurrentRecord != null)
		{
			Pose pose = m_CurrentRecord.getPose(timeInSec);
			// After the last pose the jaws stay where the recording ended.
			ArrayList<Pose> poses = m_CurrentRecord.getPoseList();
			if (pose == null && poses != null && !poses.isEmpty())
				pose = poses.get(poses.size() - 1);
			if (pose != null)
			{
				// Only the lower matrix is used; a pose without it leaves the lower jaw at
				// identity.
				if (pose.m_LowerMat != null)
					lower.set(pose.m_LowerMat);
			}
		}
		setLowerJawTransform(lower);
	}

	/**
	 * The upper jaw stays in place; the lower jaw follows the pose, as the measurement series see
	 * it (the lower matrix of each pose).
	 */
	private void setLowerJawTransform(Transform3D lower)
	{
		m_LowerTG.setTransform(lower);
		if (m_JTController.hasMeasurements())
		{
			for (SurfaceMeasurement meas : m_JTController.getMeasurements())
				meas.updateCoordinates(lower);
		}
	}

	/**
	 * Syncs the button with the request first, then stops any running timer, so every call ends
	 * the previous playback.
	 */
	private void onPlay(boolean play)
	{
		if (m_PlayButton != null && m_PlayButton.isSelected() != play)
			m_PlayButton.setSelected(play);
		if (m_PlaybackTimer != null)
		{
			m_PlaybackTimer.stop();
			m_PlaybackTimer = null;
		}
		// Without a recording, a play request also ends stopped with the button deselected.
		if (!play || m_CurrentRecord == null)
		{
			m_PlaybackSlider.stop(false);
			if (m_PlayButton != null)
				m_PlayButton.setSelected(false);
			return;
		}
		// Playing from the end restarts at 0.
		if (m_PlaybackSlider.getValue() >= m_PlaybackSlider.getMaximum())
			m_PlaybackSlider.Init(0, m_PlaybackSlider.getMaximum(), 0, null, null);
		// Back-dates the start by the slider position so play resumes there: at 3000 ms, a tick
		// 1000 ms later shows 4000.
		final long start = System.currentTimeMillis() - m_PlaybackSlider.getValue();
		m_PlaybackSlider.start();
		// Ticks every 40 ms, about 25 frames a second; the last tick is clamped to the maximum,
		// shows the final pose and stops.
		m_PlaybackTimer = new Timer(40, e -> {
			int ms = (int) (System.currentTimeMillis() - start);
			boolean end = ms >= m_PlaybackSlider.getMaximum();
			if (end)
				ms = m_PlaybackSlider.getMaximum();
			m_PlaybackSlider.updateSlider(ms, false);
			showPose(ms / 1000.0);
			if (end)
				onPlay(false);
		});
		m_PlaybackTimer.start();
	}

	/** Starts or ends a recording with the tracking device; the finished recording is saved. */
	private void onRecord(boolean start)
	{
		// Status 0 from initializeTracking and startTracking means success; any other status, or a
		// device that is not tracking, resets the button and shows the status.
		if (start)
		{
			int status = m_JTController.initializeTracking();
			if (status == 0)
			{
				m_JTController.updateBalls(); // the jaws' markers are the spheres the device tracks
				status = m_JTController.startTracking();
			}
			if (status != 0 || !m_JTController.isTracking())
			{
				m_RecordButton.setSelected(false);
				JOptionPane.showMessageDialog(getDialogOwner(), "Jaw tracking could not be started (" + status + ").",
						ResImg3D.L_JT_RECORDINGS, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Playback is stopped so it does not move the lower jaw while live poses arrive.
			onPlay(false);
			m_TrackingRecord = new Record(OverlayPlanModel.getNewId(), m_JTController.getCalibrationMatrix());
			// Resets the time base and empties the series for live data, since m_TrackingRecord is
			// already set.
			clearChartsAndResetTimer();
			m_TrackingThread = new Thread(this::trackingLoop, "JawTracking");
			m_TrackingThread.start();
		}
		else
		{
			// Only a recording with at least one pose is stored and saved.
			m_JTController.stopTracking();
			Record rec = m_TrackingRecord;
			m_TrackingRecord = null;
			if (rec != null && rec.getPoseList() != null && !rec.getPoseList().isEmpty())
			{
				// Cleared so updateRecordings does not restore the previous selection; the new
				// record is then selected explicitly.
				m_CurrentRecord = null;
				m_JTController.addRecord(rec);
				m_JTController.saveRecords();
				updateRecordings();
				m_RecordingsCombo.setSelectedItem(rec);
			}
		}
	}

	/** Reads the poses from the device while tracking and plots them live. */
	private void trackingLoop()
	{
		// Runs on the tracking thread until tracking stops, m_TrackingRecord is cleared, or there
		// is no algorithm.
		IJawTrackingAlgorithm algorithm = m_JTController.getJawTrackingAlgorithm();
		// Read once, so moving the user coordinate system during a recording does not change the
		// live plot.
		Matrix4d userCS = getUserCoordinateSystem();
		while (m_JTController.isTracking() && m_TrackingRecord != null && algorithm != null)
		{
			JawTrackingAlgorithmResult result = algorithm.getResultsBlocking();
			// no result yet (the device's wait timed out): keep waiting until the device closes
			if (result == null && algorithm.connectionClosed())
				break;
			// Failed or incomplete results are skipped.
			if (result == null || result.status != 0 || result.upperJawTransformation == null || result.lowerJawTransformation == null)
				continue;
			final Matrix4d upper = new Matrix4d(result.upperJawTransformation);
			final Matrix4d lower = new Matrix4d(result.lowerJawTransformation);
			// Seconds since m_TimerStart, the time stamp of this pose in the record.
			final double time = (System.currentTimeMillis() - m_TimerStart) / 1000.0;
			// Read once into a local, since the event thread may clear the field between the loop
			// check and addPose.
			Record rec = m_TrackingRecord;
			if (rec == null)
				break;
			rec.addPose(upper, lower, time);
			// Scene and series changes are done on the event thread.
			SwingUtilities.invokeLater(() -> {
				setLowerJawTransform(new Transform3D(lower));
				if (!m_JTController.hasMeasurements())
					return;
				for (SurfaceMeasurement meas : m_JTController.getMeasurements())
				{
					if (meas.getSeries() == null)
						continue;
					meas.getSeries().delayedAdd(lower, userCS, time);
					meas.getSeries().completeDelayedAdd();
				}
			});
		}
		// When the loop ends on its own, for example after the device closes, clicking the still
		// selected button runs onRecord(false) and saves the record; after a manual stop the
		// button is already off.
		SwingUtilities.invokeLater(() -> {
			if (m_RecordButton.isSelected())
				m_RecordButton.doClick();
		});
	}

	/** Opens the report dialog with the recordings, measurements and a snapshot of the 3D view. */
	private void onReport()
	{
		if (getCurrentScan() == null)
			return;
		// 0 is passed as the lower group id when there is no lower jaw overlay.
		int lowerGroupId = m_JTController.getLowerJawOverlay() != null ? m_JTController.getLowerSurfaceOverlayIds() : 0;
		// The snapshot is taken before the dialog opens, with the view as the user left it.
		JTReportDialog dlg = new JTReportDialog(getMainFrame(), m_Img3DModule.m_BaseProxy, m_Img3DModule.getPatient(),
				lowerGroupId, takeSnapshot(), getUserCoordinateSystem(), true);
		dlg.setRecordings(m_JTController.getRecords());
		if (m_JTController.hasMeasurements())
			dlg.setMeasurements(m_JTController.getMeasurements());
		dlg.setVisible(true);
	}

	/**
	 * Asks the canvas for a snapshot of the 3D view; the canvas reads it back after its next frame
	 * (postSwap). Waits up to a second for it; null without a view or when no frame came.
	 */
	private BufferedImage takeSnapshot()
	{
		if (m_Canvas == null || !m_Canvas.isShowing())
			return null;
		m_Canvas.m_Snapshot = null;
		m_Canvas.setGenerateSnapshot(true);
		m_Canvas.updateView();
		// Polls 20 times at 50 ms; an interrupt restores the thread's flag and stops waiting.
		for (int i = 0; i < 20 && m_Canvas.getSnapShot() == null; i++)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		return m_Canvas.getSnapShot();
	}

	/**
	 * Stores on each recording the coordinates of every point of interest over the recording (the
	 * image export writes them) and writes them to a folder the user chooses, as
	 * measurements/&lt;point&gt;/&lt;recording&gt;.csv.
	 */
	private void onExportPOICoordinates()
	{
		// Nothing happens without recordings or measurements.
		ArrayList<Record> records = m_JTController.getRecords();
		if (records == null || records.isEmpty() || !m_JTController.hasMeasurements())
			return;
		// Coordinates are stored on the records before the folder is chosen, so they stay there
		// even if the user cancels.
		fillPOICoordinatesToExport(records);
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(getDialogOwner()) != JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			writePOICoordinates(records, chooser.getSelectedFile());
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(getDialogOwner(), e.getMessage(), ResImg3D.L_JT_EXPORT_POI_COORDINATES,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Puts the point-of-interest coordinates of every measurement on each recording. */
	void fillPOICoordinatesToExport(ArrayList<Record> records)
	{
		// The user coordinate system is read once and used for every record.
		Matrix4d userCS = getUserCoordinateSystem();
		for (Record rec : records)
		{
			Hashtable<CAnnotation, ArrayList<Point3d>> coords = new Hashtable<CAnnotation, ArrayList<Point3d>>();
			for (SurfaceMeasurement meas : m_JTController.getMeasurements())
			{
				if (meas.getSeries() == null)
					meas.createSeries(new Transform3D());
				// Only measurements whose series is a point-of-interest series are exported.
				if (meas.getSeries() instanceof SeriesPointOfInterest)
				{
					coords.put(meas.getCAnnotation(), ((SeriesPointOfInterest) meas.getSeries())
							.getPOICoordinates(rec.getPosesWithCalibration(true), userCS, true));
				}
			}
			rec.setPOICoordinatesToExport(coords);
		}
	}

	/**
	 * Writes, per record and per point of interest, measurements/<annotation text>/<comment or
	 * id>.csv with header X,Y,Z and a line per point such as "1.0,2.5,-3.0"; records without
	 * stored coordinates are skipped.
	 */
	static void writePOICoordinates(List<Record> records, File folder) throws IOException
	{
		File measurementDir = new File(folder, "measurements");
		for (Record rec : records)
		{
			if (rec.getPOICoordinatesToExport() == null)
				continue;
			for (CAnnotation annotation : rec.getPOICoordinatesToExport().keySet())
			{
				File poiDir = new File(measurementDir, annotation.getText());
				// A folder that cannot be created aborts the whole export with an IOException.
				if (!poiDir.exists() && !poiDir.mkdirs())
					throw new IOException("Cannot create " + poiDir);
				// A record with a comment uses it as file name, otherwise its id, so record 7
				// without a comment writes 7.csv.
				String name = (rec.getComment() != null && rec.getComment().length() > 0) ? rec.getComment() : "" + rec.getId();
				// FileWriter replaces an existing file of that name; try-with-resources closes it
				// even when writing fails.
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(poiDir, name + ".csv"))))
				{
					writer.write("X,Y,Z");
					writer.write(System.lineSeparator());
					for (Point3d p : rec.getPOICoordinatesToExport().get(annotation))
					{
						writer.write(p.getX() + "," + p.getY() + "," + p.getZ());
						writer.write(System.lineSeparator());
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// listeners

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		// Only events of this screen's controller count: 25 refreshes the recordings, 26 and 20
		// change nothing here, and any other ID rebuilds the scene, all on the event thread.
		if (event.getSource() != m_JTController)
			return;
		if (event.getID() == 25)
			SwingUtilities.invokeLater(this::updateRecordings);
		else if (event.getID() != 26 && event.getID() != 20)
			SwingUtilities.invokeLater(this::rebuildScene);
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event)
	{
		if (event.getID() == ImageChangeEvent.OPEN_IMAGE || event.getID() == ImageChangeEvent.CLEAR_IMAGE)
		{
			// Cleared so neither the measurement being placed nor the selected recording outlives
			// the image; updateRecordings then picks the last record of the new list.
			m_CurrentMeasurement = null;
			m_CurrentRecord = null;
			SwingUtilities.invokeLater(() -> {
				rebuildScene();
				updateRecordings();
			});
		}
	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent event)
	{
		// Only module switches matter; becoming the shown module gives this screen the jaw
		// branches back.
		if (event.getID() != ModuleChangeEvent.MODULE_CHANGED)
			return;
		if (getUIKey().equals(event.getModuleKey()))
		{
			setVisible(true);
			// The volume renderer takes the jaw branches while another sub-module shows them.
			rebuildScene();
			// The generation state follows whether an image is loaded.
			m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
		}
		else
		{
			// Leaving the screen stops playback before it is hidden.
			onPlay(false);
			setVisible(false);
			m_Controller.setGenerationState(getUIKey(), false);
		}
	}

	// ------------------------------------------------------------------------------------------
	// AbstractUI

	@Override
	public String getUIKey()
	{
		// Key under which the control panel is registered and against which module change events
		// are compared.
		return "J";
	}

	@Override
	public void setSizes()
	{
		Dimension size = m_Img3DModule.getMaxSize();
		if (m_PanelFiFo != null)
			m_PanelFiFo.setMaxSize((int) size.getHeight());
		// The chart panel takes the module width and 40 percent of its height; 1000 pixels high
		// gives 400.
		m_ChartPanel.setPanelSizes(new Dimension((int) size.getWidth(), (int) (size.getHeight() * 0.4)));
		revalidate();
	}

	/**
	 * This screen has no slice views, so the slice-related overrides return null or 0.
	 */
	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeCrossSectionAttribs)
	{
		return null;
	}

	@Override
	public SlicePanel getPanel(Object dir)
	{
		return null;
	}

	@Override
	public int getSlice(Object dir)
	{
		return 0;
	}

	@Override
	public int getHelpCode()
	{
		return 0;
	}

	@Override
	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}

	@Override
	public void deleteCurrentModel2D()
	{
		m_CurrentModel2D = null;
	}

	@Override
	public void hideSubmodule()
	{
		// Stops playback and takes the canvas out of the layout; showSubmodule puts it back
		// through recreateCanvasPanel.
		onPlay(false);
		if (m_Canvas != null && m_Canvas.getParent() != null)
			m_Canvas.getParent().remove(m_Canvas);
	}

	@Override
	public void showSubmodule()
	{
		recreateCanvasPanel();
	}

	@Override
	public CImage getCurrentImage()
	{
		return m_ImageController.getCImage();
	}

	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey)
	{
		return null;
	}

	@Override
	protected void setPrintablePanels()
	{
	}

	@Override
	public void setView(int cubeId, CView3d view, boolean addDefaultLights, boolean limitZoomToInitialVolume)
	{
	}

	@Override
	public void updateViews()
	{
	}

	@Override
	public void resetView()
	{
		if (m_Canvas == null)
			return;
		// After the camera reset the clip planes are refitted to the jaws.
		m_Canvas.resetCamera();
		m_Canvas.updateView();
		addClipPlaneUpdateRequest();
	}

	@Override
	protected void setImageVisible()
	{
	}

	@Override
	public void setDefaultEditState()
	{
		// The default edit state is viewing: all tool buttons off and any unfinished measurement
		// dropped.
		setMeasureMode(null);
	}

	@Override
	protected JPanel createAdjustPanel()
	{
		// An empty panel, since this screen has no adjust controls.
		return PanelFactory.createEmptyPanel(1);
	}

	@Override
	protected int getRenderingToolbarSubID()
	{
		return 0;
	}

	@Override
	protected List<AbstractButton> getAdditionalRendButtons()
	{
		return new LinkedList<AbstractButton>();
	}
}
