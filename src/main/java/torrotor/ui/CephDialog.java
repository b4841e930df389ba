/*
 * Shows a volume as a flat projection in a dialog, and can save that projection as a new 2D image.
 * The constructor builds all the state: a ray-tracing panel inside a renderer panel, a Java 3D
 * universe on a canvas shared by every dialog, direction buttons, half-volume crop boxes, window
 * sliders, a render-mode combo and, when a visible overlay model exists, a profile plane that a
 * scrollbar moves in Z. The sliders, the mouse drag and the combo all write the same window fields
 * (m_MinVal, m_MaxVal, m_Gamma, m_LogMode, m_Step). Each then rebuilds the 4096-entry lookup table
 * and hands it to the panel. onOK traces a 1024 x 1024 image on a background thread and passes it
 * to the module. onCancel restores the panel settings that the constructor saved and changed, then
 * releases the universe.
 */
package torrotor.ui;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.TexturePlane;
import torrotor.renderer.Worker;
import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * Dialog that owns the projection view. Its listeners share the window fields below, so any path
 * that changes the window has to rebuild m_LookupTable and pass it on through setLookupTable.
 */
@SuppressWarnings("serial")
public class CephDialog extends RxDialog {
	
	/**
	 * Exclusive view-direction buttons. Each one calls changeView with its own code: front 1, back
	 * 3, left 0, right 2.
	 */
	private JToggleButton m_ButtonVFront, m_ButtonVBack, m_ButtonVLeft, m_ButtonVRight;

	private ActionListener m_FrontVListener, m_BackVListener, m_RightVListener,
			m_LeftVListener;
	
	private RayTracingPanel m_RayTracingPanel;
	private SurfaceController m_SurfaceController;
	/**
	 * Lookup tables of 4096 entries, one per 12-bit gray value from 0 to 4095. The on-screen panel
	 * and onOK both index m_LookupTable with a value already clamped to that range.
	 */
	protected short[] m_LookupTable,  m_LogLookupTable;
	private JCheckBox m_ShowRulers, m_ShowRefs,m_Enhance ;
	
	/**
	 * Window state shared by the sliders, the drag adapter, the render-mode combo and
	 * setContrastAndBrightness. m_Step is set only by the log branch of the combo, and
	 * setContrastAndBrightness reuses it while log mode stays on.
	 */
	private boolean m_LogMode=false;
	private int m_MinVal=200,m_MaxVal=2200;
	private double m_Gamma=0.5,m_Step=1;
	
	private CImage m_CImage;
	private Img3DModule m_Module;
	private ImageController m_ImageController;
	/**
	 * Panel settings saved before the constructor overrides them; onCancel writes them back.
	 */
	private int m_OldDivisor;
	private int m_OldRendQual;
	private int m_OldVoxelTraceCount;
	
	
	private RendererPanelRT m_RendPanel;
	private JScrollBar m_ScrollBar;
	private JCheckBox m_ShowProfile;
	private TexturePlane m_TexturePlane;
	private TexturePlaneAttr m_Attr;
	/**
	 * Texture-plane geometry. The two corner vectors keep their z in step with the scrollbar
	 * value, once in millimetres and once in voxels.
	 */
	private RxVector3 m_CornerInMM, m_CornerInVoxels, m_Height, m_Width;
	private CubeRenderer m_CubeRenderer;
	private boolean m_ProfileVisible=false;

	/**
	 * True when at least one visible PROFACE surface model has an overlay. m_ShowProfile is
	 * created only in that case and is null otherwise.
	 */
	private boolean m_IsOverlay=false;
	private Canvas3D m_Canvas;
	private SimpleUniverse m_Universe;
	/**
	 * Created once and then reused by every later dialog. Each dialog builds its own
	 * SimpleUniverse on it and cleans that universe up in onCancel or clear.
	 */
	private static Canvas3D RenderInit_canvas_ceph = null;
	private ArrayList<SurfaceModel> m_SurfaceModels = new ArrayList<SurfaceModel>();


	public CephDialog(Img3DModule img3DModule, ImageController controller,
			SurfaceController surfaceController, Frame owner, String title,boolean modal) {
		
		super(owner, title, modal, true);
		m_SurfaceController = surfaceController;
		JPanel gui = new JPanel();
		
		gui.setLayout(new BoxLayout(gui, BoxLayout.X_AXIS));
		
		JPanel rend = new JPanel();
		rend.setLayout(new BorderLayout());
		rend.setBackground(Color.BLACK);
		gui.add(rend);

		m_Module = img3DModule;
		m_ImageController=controller;
		m_CImage = m_ImageController.getCImage();
		int sizeX=m_ImageController.getSizeX();
		int sizeY=m_ImageController.getSizeY();
		int sizeZ=m_ImageController.getSizeZ();
		double pixelSize=m_ImageController.getPixelSizeMM();
		m_ImageController.getCImage().getAttrib(CImage.AT_OVERLAY_TYPE);
		// The first dialog picks the best Java 3D configuration of the current graphics device;
		// later dialogs skip this and reuse the canvas.
		if (RenderInit_canvas_ceph==null) {
			GraphicsConfigTemplate3D gct3d_ceph = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_ceph = gct3d_ceph.getBestConfiguration(UITools.getCurrentGraphicsDevice()
					.getConfigurations());
			RenderInit_canvas_ceph = new Canvas3D(config_ceph);
		}
		m_Canvas = RenderInit_canvas_ceph;
		m_Universe = new SimpleUniverse(m_Canvas);
		m_SurfaceModels = m_SurfaceController.getSurfaceModels();
		// Sets m_IsOverlay when any PROFACE model has an overlay and is visible. This flag decides
		// whether the profile checkbox, the scrollbar handling and Java 3D updates are used.
		if (m_SurfaceModels!=null && m_SurfaceModels.size()>0){
			for (SurfaceModel sm : m_SurfaceModels) {
			
				if (sm.getType().equals(SurfaceModel.SurfaceType.PROFACE)){
					if(sm.getOverlay()!=null && sm.isVisible()){
						m_IsOverlay = true;

					}
				}
			}
		}

		CubeRenderer cubeRenderer=new CubeRenderer(m_ImageController, 1,  m_Canvas, m_Universe,false);
		// Renderer panel with an extended paint. After the normal paint it moves the profile plane
		// to the scrollbar slice and, if reference lines are on, draws a half-transparent white
		// cross through the centre. For example, on a 700 x 700 panel the lines lie at x = 349 and
		// y = 349.
		m_RendPanel=new RendererPanelRT(img3DModule, controller, null,cubeRenderer,false,false){
			@Override
			public void paint(Graphics g) {
					super.paint(g);
					// m_IsOverlay is tested first so that m_ShowProfile, which is null when there
					// is no overlay, is never read.
					if (m_IsOverlay==true && m_ShowProfile.isSelected()==true ){
						m_CornerInMM.z= m_ScrollBar.getValue() *m_ImageController.getPixelSizeMM();
						m_CornerInVoxels.z = m_ScrollBar.getValue();
						m_Attr.set(m_CornerInMM, m_CornerInVoxels, m_Height, m_Width);
						m_TexturePlane.setValues(m_Attr);
						m_RayTracingPanel.updateJava3D();
					}
					
					if (m_ShowRefs.isSelected()) {
						g.setColor(new Color(255,255,255,128));
						int w = getWidth();
						int h = getHeight();
						g.drawLine(w/2-1, 0, w/2-1, h-1);
						g.drawLine(0, h/2-1, w-1, h/2-1);
					}
				}

		};
		m_RayTracingPanel=m_RendPanel.getRayTracingPanel();
		ToolTipManager.sharedInstance().registerComponent(m_RayTracingPanel);
		if (!UITools.isMac()) {
			m_RayTracingPanel.setToolTipText(ResImg3D.TIP_CEPH_HELP);
		}

		// Without an overlay there is nothing to update in the 3D scene, so Java 3D updates are
		// switched off.
		if (!m_IsOverlay)m_RayTracingPanel.setUpdateJava3D(false);

		m_TexturePlane=m_RayTracingPanel.get3DPanel().getTexturePlane();
		m_Attr=m_RayTracingPanel.get3DPanel().getTextureAttr();
		m_CubeRenderer=m_RendPanel.getCubeRenderer();
      	// These are saved before the overrides just below so that onCancel can restore them.
      	m_OldDivisor=m_RayTracingPanel.m_Divisor;
      	m_OldRendQual=m_RayTracingPanel.m_RendQual;
      	m_OldVoxelTraceCount=m_RayTracingPanel.getVoxelTraceCount();
      	
		// The dialog works with a divisor of 3. When the local setting gives render quality 0,
		// preview is turned off and the divisor drops to 1.
		m_RayTracingPanel.m_Divisor=3;
		
		
		m_RayTracingPanel.m_RendQual=CLocalSettings.getIntVal(
				13,1,true);
		if (m_RayTracingPanel.m_RendQual==0){
			m_RayTracingPanel.m_DoPreview=false;
			m_RayTracingPanel.m_Divisor=1;
		}
		else {
			m_RayTracingPanel.m_DoPreview=true;
		}
		
		// 128 is the on-screen transparency. onOK raises it to 255 for the saved trace and then
		// sets 128 again.
		m_RayTracingPanel.m_CephTransparency=128;
		
		m_RayTracingPanel.m_UseJ3DRendering=true;
		m_RayTracingPanel.m_NeedToTrace=true;
		rend.add(m_RendPanel, BorderLayout.CENTER);
		
	
		// The slice scrollbar runs over the Z range and starts in the middle slice. It stays
		// hidden until the profile checkbox is ticked.
		m_ScrollBar=new JScrollBar (JScrollBar.VERTICAL);
		m_ScrollBar.setBlockIncrement(1);
		m_ScrollBar.setMaximum(sizeZ);
		m_ScrollBar.setMinimum(0);
		m_ScrollBar.setValue(sizeZ/2);
		m_ScrollBar.setMaximumSize(new Dimension(15,9999));
		m_ScrollBar.setPreferredSize(new Dimension(15,9999));
	 	m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
	 	m_ScrollBar.setBackground(Color.BLACK);
	 	setBackground(Color.BLACK);
		
		// Moves the profile plane to the chosen slice. For example, value 200 with a pixel size of
		// 0.2 mm puts z at 40 mm and at voxel 200. It then asks for a Java 3D update and a
		// repaint, but not a new trace.
		AdjustmentListener m_AdjustmentListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				
				m_CornerInMM.z= m_ScrollBar.getValue() *m_ImageController.getPixelSizeMM();
				m_CornerInVoxels.z = m_ScrollBar.getValue();
				m_Attr.set(m_CornerInMM, m_CornerInVoxels, m_Height, m_Width);
				m_TexturePlane.setValues(m_Attr);
				m_RayTracingPanel.m_NeedToUpdateJava3D=true;
				m_RayTracingPanel.repaint();
			}
		};
	 	m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
		m_ScrollBar.setVisible(false);
		rend.add(m_ScrollBar, BorderLayout.EAST);
		
		// The profile checkbox exists only with an overlay. Ticking it toggles the profile in the
		// renderer, shows or hides the scrollbar and pushes the surface models again.
		if (m_IsOverlay==true){
			ActionListener Profile = new ActionListener() {
				public void actionPerformed(ActionEvent ae) { 	

					m_RendPanel.onShowProfile(m_ShowProfile.isSelected());

					m_ScrollBar.setVisible(m_ShowProfile.isSelected());
					m_RendPanel.updateOverlays(m_SurfaceModels);
					
					// Queued for a later event turn, so the retrace and the 3D update come after
					// the profile and overlay changes above.
					SwingUtilities.invokeLater(() -> {
						m_RayTracingPanel.m_NeedToTrace=true;
						m_RayTracingPanel.m_NeedToUpdateJava3D=true;
						m_RayTracingPanel.repaint();
					});

				}
			};

			m_ShowProfile=new JCheckBox(ResImg3D.L_SHOWPROFACE);
			m_ShowProfile.addActionListener(Profile);
		}
		
		// The plane starts one volume size before the origin in X and Y and spans three volume
		// sizes. For example, sizeX 400 at 0.2 mm gives a corner at -80 mm, a width of 240 mm and
		// a far edge at +160 mm.
		m_CornerInMM= new RxVector3(-sizeX*m_ImageController.getPixelSizeMM(),-sizeY*pixelSize,m_ScrollBar.getValue()*pixelSize);
		m_CornerInVoxels= new RxVector3(-sizeX,-sizeY,m_ScrollBar.getValue());
		m_Height= new RxVector3(0,sizeY*pixelSize*3.0,0);
		m_Width= new RxVector3(sizeX*pixelSize*3.0,0,0);
		m_Attr.set(m_CornerInMM, m_CornerInVoxels, m_Height, m_Width);
		m_TexturePlane.setValues(m_Attr);
		m_TexturePlane.setTexture(m_ImageController.getNewCubeOrientation(0, false), 
				m_CubeRenderer, sizeX, sizeY, sizeZ, pixelSize);
		
		// Two-point pseudo-colour table, running from black at position 0 to white at position 1.
		Point2D[] pseudoPoints = new Point2D[] {
			new Point2D.Double(0, 10),
			new Point2D.Double(1, 10)
		};
		Color[] pseudoColors = new Color[] {
			new Color(0, 0, 0),
			new Color(255, 255, 255)
		};

		// Fixed trace settings for this dialog: render mode 1, 28 voxel traces and threshold 50.
		// The threshold is set again after pack.
		m_RayTracingPanel.setRendMode(1);
        
		m_RayTracingPanel.setVoxelTraceCount(28);
		m_RayTracingPanel.setThreshold(50);

		m_RayTracingPanel.setIsCephDialog(true);
		m_RayTracingPanel.repaint();

		// The tables are allocated only once. Later code fills them in place, so the panel and
		// this dialog keep sharing the same array.
		if (m_LookupTable==null) m_LookupTable=new short[4096];
		if (m_LogLookupTable==null) m_LogLookupTable=new short[4096];
						
		m_RendPanel.setImage(m_CImage.getRawImage(), 1, 1, false);
		
		m_RayTracingPanel.updatePseudoLUT(0, pseudoPoints, pseudoColors);
		m_CubeRenderer.setImageParameters(
				m_CImage.getRawImage().getHeight(), m_CImage.getRawImage().getWidth(), 
				m_CImage.getRawImage().getNumFrames(), 1, 1, m_ImageController.getPixelSizeMM());
		
		
		
		m_RendPanel.setCanvasSize(new Dimension(700, 700));
		// Starting window of 418 to 2322 with gamma 0.5. Applied at once so the first trace has a
		// table; the log mode selected at the end of the constructor replaces it.
		m_MinVal=418;
		m_MaxVal=2322;
		
		VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
		m_RayTracingPanel.m_LUT = m_LookupTable;
		
		// Code 2 turns the pan to 180 degrees, which matches the right button selected further
		// down.
		changeView(2);
		
		m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_front_32.png"),
				ResImg3D.loadIcon("i_skull_front_32_s.png"),
				ResImg3D.loadIcon("i_skull_front_32_h.png"), null,
				"ResOrtho.TIP_VIEW_FRONT", true);
		m_FrontVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(1);
			}
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVBack = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_back_32.png"),
				ResImg3D.loadIcon("i_skull_back_32_s.png"),
				ResImg3D.loadIcon("i_skull_back_32_h.png"), null,
				"ResOrtho.TIP_VIEW_BACK", true);
		m_BackVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(3);
			}
		};
		m_ButtonVBack.addActionListener(m_BackVListener);

		m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_left_32.png"),
				ResImg3D.loadIcon("i_skull_left_32_s.png"),
				ResImg3D.loadIcon("i_skull_left_32_h.png"), null,
				"ResOrtho.TIP_VIEW_LEFT", true);
		m_ButtonVLeft.setAlignmentY(0f);
		m_LeftVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(0);
			}
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);

		m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_right_32.png"),
				ResImg3D.loadIcon("i_skull_right_32_s.png"),
				ResImg3D.loadIcon("i_skull_right_32_h.png"), null,
				"ResOrtho.TIP_VIEW_RIGHT", true);
		m_ButtonVRight.setAlignmentY(0f);
		m_RightVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(2);
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);
		
		m_ButtonVFront.setAlignmentX(0.5f);
		m_ButtonVBack.setAlignmentX(0.5f);
		m_ButtonVLeft.setAlignmentX(0.5f);
		m_ButtonVRight.setAlignmentX(0.5f);
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons,BoxLayout.Y_AXIS));

		JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setAlignmentX(0.5f);
		buttons.add(dirlab);
		buttons.add(Box.createVerticalStrut(4));
		buttons.add(m_ButtonVFront);
		buttons.add(m_ButtonVBack);
		buttons.add(m_ButtonVLeft);
		buttons.add(m_ButtonVRight);
		// The group lets only one direction button be selected at a time.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_ButtonVFront);
		bg.add(m_ButtonVBack);
		bg.add(m_ButtonVLeft);
		bg.add(m_ButtonVRight);
		
		m_ButtonVRight.setSelected(true);

		gui.add(Box.createHorizontalStrut(4));
		gui.add(buttons);
		
		JPanel croppanel = new JPanel();
		croppanel.setLayout(new BoxLayout(croppanel, BoxLayout.Y_AXIS));

		JPanel croppanel1 = new JPanel();
		croppanel1.setLayout(new BoxLayout(croppanel1, BoxLayout.X_AXIS));
		JPanel croppanel2 = new JPanel();
		croppanel2.setLayout(new BoxLayout(croppanel2, BoxLayout.X_AXIS));
		JCheckBox b1=new JCheckBox();
		JCheckBox b2=new JCheckBox();
		JCheckBox b3=new JCheckBox();
		JCheckBox b4=new JCheckBox();
		croppanel1.add(b1);
		croppanel1.add(b2);
		croppanel2.add(b3);
		croppanel2.add(b4);
	
		// Crop checkboxes that act as a one-of-four choice. Ticking one clears the other three and
		// crops the trace to half of the volume. Unticking it restores the full X, Y and Z range.
		// Calling setSelected from code fires no ActionEvent, so each click makes exactly one
		// setCrop call.
		final JCheckBox frontrb=new JCheckBox(ResImg3D.L_CEPH_FRONT);
		final JCheckBox backrb=new JCheckBox(ResImg3D.L_CEPH_BACK);
		final JCheckBox leftrb=new JCheckBox(ResImg3D.L_CEPH_LEFT);
		final JCheckBox rightrb=new JCheckBox(ResImg3D.L_CEPH_RIGHT);

		croppanel.add(new JLabel(" "+ResImg3D.L_CEPH_SET_CROP));
		croppanel.add(frontrb);
		
		croppanel.add(backrb);
		croppanel.add(leftrb);
		croppanel.add(rightrb);
		frontrb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The front handler does its work on a later event turn. The other three act
				// directly inside the click.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (frontrb.isSelected()){
							backrb.setSelected(false);
							leftrb.setSelected(false);
							rightrb.setSelected(false);

							// Front keeps the upper half of Y; with sizeY 500 that is Y from 250
							// to 500, with X and Z left whole.
							m_RayTracingPanel.setCrop(0,
									m_ImageController.getSizeX(), 
									m_ImageController.getSizeY()/2,
									m_ImageController.getSizeY(), 
									0,
									m_ImageController.getSizeZ()
									);
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						}
						else{
							m_RayTracingPanel.setCrop(0,
									m_ImageController.getSizeX(), 
									0,
									m_ImageController.getSizeY(), 
									0,
									m_ImageController.getSizeZ()
									);
							m_RayTracingPanel.m_NeedToTrace = true;
							m_RayTracingPanel.repaint();
						}
					}
					
				});
				
			}
		});
		
		backrb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (backrb.isSelected()){
					frontrb.setSelected(false);
					leftrb.setSelected(false);
					rightrb.setSelected(false);

					// Back keeps Y from 0 to sizeY/2.
					m_RayTracingPanel.setCrop(
							0,
							m_ImageController.getSizeX(), 
							0,
							m_ImageController.getSizeY()/2, 
							0,
							m_ImageController.getSizeZ()
							);
					m_RayTracingPanel.m_NeedToTrace = true;
					m_RayTracingPanel.repaint();
				}
				else{
					m_RayTracingPanel.setCrop(0,
							m_ImageController.getSizeX(), 
							0,
							m_ImageController.getSizeY(), 
							0,
							m_ImageController.getSizeZ()
							);
					m_RayTracingPanel.m_NeedToTrace = true;
					m_RayTracingPanel.repaint();
				}
			}
		});
		
		rightrb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (rightrb.isSelected()){
					frontrb.setSelected(false);
					backrb.setSelected(false);
					leftrb.setSelected(false);

					
					// Right keeps X from 0 to sizeX/2.
					m_RayTracingPanel.setCrop(
							0,
							m_ImageController.getSizeX()/2, 
							0,
							m_ImageController.getSizeY(), 
							0,
							m_ImageController.getSizeZ()
							);
					m_RayTracingPanel.m_NeedToTrace = true;
					m_RayTracingPanel.repaint();
				}
				else{
					m_RayTracingPanel.setCrop(
							0,
							m_ImageController.getSizeX(), 
							0,
							m_ImageController.getSizeY(), 
							0,
							m_ImageController.getSizeZ()
							);
				m_RayTracingPanel.m_NeedToTrace = true;
				m_RayTracingPanel.repaint();
				}
			}
		});
		
		leftrb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (leftrb.isSelected()){
					frontrb.setSelected(false);
					backrb.setSelected(false);
					rightrb.setSelected(false);

					// Left keeps X from sizeX/2 to sizeX.
					m_RayTracingPanel.setCrop(
						m_ImageController.getSizeX()/2, 
						m_ImageController.getSizeX(),
						0 , 
						m_ImageController.getSizeY(),
						0
						,m_ImageController.getSizeZ()
						);
				m_RayTracingPanel.m_NeedToTrace = true;
				m_RayTracingPanel.repaint();
				}
				else{
					m_RayTracingPanel.setCrop(0,
						m_ImageController.getSizeX(), 
						0,
						m_ImageController.getSizeY(), 
						0,
						m_ImageController.getSizeZ()
						);
				m_RayTracingPanel.m_NeedToTrace = true;
				m_RayTracingPanel.repaint();
				}
			}
		});
		croppanel.setAlignmentX(0.5f);
		buttons.add(Box.createVerticalStrut(16));
		buttons.add(croppanel);
		JPanel contrastpanel = new JPanel();
		contrastpanel.setLayout(new BoxLayout(contrastpanel, BoxLayout.Y_AXIS));
		// Both sliders are inverted: a width or centre is 4095 minus the slider value.
		final JSlider contrast=new JSlider(JSlider.VERTICAL, 0, 4095, m_MaxVal-m_MinVal);
		final JSlider brightness=new JSlider(JSlider.VERTICAL, 0, 4095,  m_MinVal+((m_MaxVal-m_MinVal)/2));
		ChangeListener cl=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Example: contrast 2191 and brightness 2725 give width 1904 and centre 1370. That
				// is a window of 418 to 2322.
				int windowWidth = 4095-contrast.getValue();
				int windowCenter = 4095-brightness.getValue();
				// The width is kept at 1 or more so the window never collapses.
				if (windowWidth < 1) windowWidth = 1;
				if (windowCenter > 4095) windowCenter = 4095;
				m_MinVal = windowCenter - (windowWidth/2);
				m_MaxVal = windowCenter + (windowWidth/2);
				setContrastAndBrightness();
			
			}
		};
		contrast.addChangeListener(cl);
		brightness.addChangeListener(cl);
		contrastpanel.setAlignmentX(0.5f);
		JLabel contrastlabel=new JLabel(ResUI.loadIcon("d_contrast_primary.png"));
		contrastpanel.add(contrastlabel);
		contrastpanel.add(contrast);
		JLabel brightnesslabel=new JLabel(ResUI.loadIcon("d_brightness_primary.png"));
		contrastpanel.add(brightnesslabel);
		contrastpanel.add(brightness);
		contrastlabel.setAlignmentX(0.5f);
		contrast.setAlignmentX(0.5f);
		brightnesslabel.setAlignmentX(0.5f);
		brightness.setAlignmentX(0.5f);
		buttons.add(Box.createVerticalStrut(16));
		buttons.add(contrastpanel);


		
		buttons.add(Box.createVerticalGlue());

		// Ctrl/Shift + drag adjusts the window width (vertical) and center (horizontal).
		class ContrastBrightnessAdapter extends MouseAdapter{
			/**
			 * The first drag event only records the point. Press and release reset it, so each new
			 * drag starts without a jump.
			 */
			Point last=null;
			public void mouseDragged(MouseEvent me){
				// Only Ctrl or Shift with a button other than the right one adjusts the window, so
				// plain drags stay with the panel's own handling.
				if (!me.isControlDown() && !me.isShiftDown()) return;
				if (javax.swing.SwingUtilities.isRightMouseButton(me)) return;
				if (last==null){
					last=me.getPoint();
					return;
				}
				// Each pixel moves the window by 5 gray levels. Dragging up 4 px narrows the width
				// by 20, and dragging right 4 px raises the centre by 20.
				int dx=last.x-me.getPoint().x;
				int dy=last.y-me.getPoint().y;
				last=me.getPoint();

				int windowWidth = m_MaxVal-m_MinVal;
				int windowCenter = m_MinVal+(windowWidth/2);
				windowWidth-=5*dy;
				windowCenter-=5*dx;
				if (windowWidth < 1) windowWidth = 1;
				// The centre is pushed back so the whole window fits in 0 to 4095. For example,
				// width 1000 with centre 3800 becomes centre 3595.
				if (windowCenter+(windowWidth/2) > 4095) windowCenter=4095-(windowWidth/2);
				if (windowCenter-(windowWidth/2) < 0) windowCenter=(windowWidth/2);
				m_MinVal = windowCenter - (windowWidth/2);
				m_MaxVal = windowCenter + (windowWidth/2);
				
				// The slider listeners are removed while the sliders are synced. Otherwise each
				// setValue would recompute the window from the slider values and run the table
				// rebuild again.
				contrast.removeChangeListener(cl);
				brightness.removeChangeListener(cl);
				contrast.setValue(4095-windowWidth);
				brightness.setValue(4095-windowCenter);
				contrast.addChangeListener(cl);
				brightness.addChangeListener(cl);

				setContrastAndBrightness();
			}
			
			public void mouseReleased ( MouseEvent me){
				last = null;
			}
			public void mousePressed( MouseEvent me){
				last = null;
			}
		}
		
		ContrastBrightnessAdapter ma=new ContrastBrightnessAdapter();
		// Both registrations are needed: motion events carry the drag, and mouse events reset the
		// starting point.
		m_RayTracingPanel.addMouseMotionListener(ma);
		m_RayTracingPanel.addMouseListener(ma);
		
		
		JPanel opts_and_help = new JPanel();
		opts_and_help.setLayout(new BoxLayout(opts_and_help,BoxLayout.Y_AXIS));
		
		JPanel opts = new JPanel();
		opts.setLayout(new BoxLayout(opts, BoxLayout.X_AXIS));

		// Render modes by index: 0 is x-ray, 1 is flat and 2 is log.
		JComboBox<String> rendmodes = new JComboBox<String>(new String[]{ResImg3D.L_REND_MODE_XRAY, ResImg3D.L_CEPH_FLAT, ResImg3D.L_CEPH_LOG});
		rendmodes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (ae.getSource() instanceof JComboBox){
					// With no gray buffer yet, the panel is painted into a throwaway 200 x 200
					// image so that a buffer exists to scan.
					if (m_RayTracingPanel.getGrayBuffer()==null){
						BufferedImage temp=new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g2=temp.createGraphics(); 
						m_RayTracingPanel.paint(g2);
						g2.dispose();		
					}
						JComboBox<String> cb=(JComboBox<String>)ae.getSource();
						// Scans the buffer for the smallest nonzero value and the largest value,
						// capping the largest at 4095. For example, a range of 100 to 4095 gives
						// step = 4095 / 3995, which is about 1.025.
						int ming=4095;
						int maxg=0;
						
						for( int i=0; i<m_RayTracingPanel.getGrayBuffer().length; i++){
							int v=(m_RayTracingPanel.getGrayBuffer()[i])&0xFFFF;
							if (v<ming && v>0) ming=v;
							if (v>maxg) maxg=v;
						}
						if (maxg>4095) maxg=4095;
						double step=4095.0/(double)(maxg-ming);
						int ind=cb.getSelectedIndex();
							// X-ray uses a fixed window of 2000 to 3500 with gamma 0.5, and sets
							// both ceph flags on the panel.
							if (ind==0)//xray
							{
								m_MinVal=2000;
								m_MaxVal=3500;
								m_Gamma=0.5;
								m_LogMode=false;
								  m_RayTracingPanel.m_LogCeph=true;
								  m_RayTracingPanel.m_XrayCeph=true;
								VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
								setLookupTable(m_LookupTable);
								
							}
							// Flat maps the measured data range linearly, using gamma 1.
							if (ind==1) //flat
							{
								m_MinVal=ming;
								m_MaxVal=maxg;
								m_Gamma=1;
								m_LogMode=false;
								  m_RayTracingPanel.m_LogCeph=false;
								  m_RayTracingPanel.m_XrayCeph=false;
								VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
								setLookupTable(m_LookupTable);
							}
							if (ind==2)//log
							{
								m_Gamma=1;
								m_Step=step;
								m_LogMode=true;
								  m_RayTracingPanel.m_LogCeph=false;
								  m_RayTracingPanel.m_XrayCeph=false;
								double max=Math.log(4095);
								m_MinVal=ming;
								m_MaxVal=maxg;

								// steps[j] is the rise of 4095 * log(j) / log(4095) from j-1 to j.
								// Math.log(0) is negative infinity, so steps[0] is negative
								// infinity and steps[1] is positive infinity.
								double[] steps=new double[4096];
								double v;
								double lastv=0;
								for (int j=0;j<=4095;j++){
									v=(Math.log(j)/max)*4095;
									steps[j]=(v-lastv);
									lastv=v;
								}
								// The table stays 0 up to ming. After that it grows by the steps
								// read from the top index down, so it rises slowly at first and
								// faster near 4095. The growth is scaled by step and by log(maxg -
								// ming), and each stored value is clamped to 0 to 4095.
								v=0;								
								double scale=Math.log(maxg-ming);
								for (int j=0;j<=4095;j++){
									if (v<0) v=0;
									if (v>4095) v=4095;
									m_LookupTable[ j ]=(short)(int)v;
									// v is raised only after entry j is written. The infinite
									// steps[1] is added after entry 4094, so when step times scale
									// is positive, entry 4095 ends at the 4095 clamp.
									if (j>ming && ((steps.length-1)-j)>=0)
									v+=steps[(steps.length-1)-j]*step*scale;
								}
								
								setLookupTable(m_LookupTable);
							}
							// Moves the sliders to the new window with their listeners detached,
							// so the table built above is kept.
							setSliderValues(contrast, brightness, cl);
							m_RayTracingPanel.m_NeedToTrace = true;
							repaint();
						}
					}
			
		});
		
		m_ShowRulers=new JCheckBox(ResImg3D.L_RULERS);
		m_ShowRulers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (m_ShowRulers.isSelected())
					m_RayTracingPanel.setUpdateRulers(true);
				else
					m_RayTracingPanel.setUpdateRulers(false);
				repaint();
			}
		});
		
		opts.add(rendmodes);
		opts.add(Box.createHorizontalGlue());
		// Reference lines are drawn by the panel's paint override, so toggling them only needs a
		// repaint.
		m_ShowRefs=new JCheckBox(ResImg3D.TIP_SHOW_LINES);
		m_ShowRefs.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				repaint();
			}
		});
		opts.add(m_ShowRefs);
		opts.add(Box.createHorizontalGlue());
		opts.add(m_ShowRulers);
		if(m_IsOverlay==true){
			opts.add(Box.createHorizontalGlue());
			opts.add(m_ShowProfile);
		}
		opts.add(Box.createHorizontalGlue());
		
		// Sharpening switches the panel's enhance flag and sharpening together. A wait cursor is
		// shown while setSharpening runs.
		m_Enhance = new JCheckBox(ResImg.L_SHARPEN);
        m_Enhance.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				m_RayTracingPanel.m_EnhanceCeph=m_Enhance.isSelected();
				m_RayTracingPanel.setSharpening(m_Enhance.isSelected(), true);
				setCursor(Cursor.getDefaultCursor());
 				
            }
        });
        
        opts.add(m_Enhance);
		
		// The render area is 700 x 700 plus the height of the options row under it.
		final Dimension d=new Dimension(700, 700+opts.getMinimumSize().height);
		rend.setPreferredSize(d);
		rend.setSize(d);
				
		JLabel help = new JLabel(ResImg3D.TIP_CEPH_HELP);
		help.setFont(help.getFont().deriveFont(11f));
		help.setForeground(LAFConstants.WHITE69);
		help.setAlignmentX(0f);
		opts.setAlignmentX(0f);
		opts_and_help.add(Box.createVerticalStrut(4));

		opts_and_help.add(opts);
		rend.add(opts_and_help, BorderLayout.SOUTH);
		
		JPanel ogui=new JPanel();
		ogui.setLayout(new BoxLayout(ogui, BoxLayout.Y_AXIS));		
		ogui.add(Box.createVerticalStrut(8));
		ogui.add(gui);

		add(ogui);
		
		setHelpText(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? 
				ResImg3D.MSG_TRANSILU_HELP : ResImg3D.MSG_CEPH_HELP);
		final JPanel p=addOkCancelPanel();
		p.add(Box.createHorizontalGlue(), 0);
		p.add(help, 0);		
		// OK saves the projection and Cancel closes the dialog.
		m_ButtonOK.setText(RxText.L_SAVE);
		m_ButtonCancel.setText(RxText.L_CLOSE);
		
		
		pack();
		m_RayTracingPanel.setThreshold(50);
		// Queued until after construction. Changing the selection from 0 to 2 fires the combo
		// listener, so the first view uses the log table and window built from the traced data.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				rendmodes.setSelectedIndex(2);
			}
		});
	}

	/**
	 * Inverse of the slider listener: a window of 418 to 2322 gives width 1904 and centre 1370, so
	 * contrast is set to 2191 and brightness to 2725. The listener is detached during the update
	 * so no rebuild runs.
	 */
	private void setSliderValues(final JSlider contrast,
			final JSlider brightness, ChangeListener cl) {
		int windowWidth = m_MaxVal-m_MinVal;
		int windowCenter = m_MinVal+(windowWidth/2);				
		contrast.removeChangeListener(cl);
		brightness.removeChangeListener(cl);
		contrast.setValue(4095-windowWidth);
		brightness.setValue(4095-windowCenter);
		contrast.addChangeListener(cl);
		brightness.addChangeListener(cl);
	}
	/**
	 * Rebuilds m_LookupTable from the current window. Log mode repeats the combo's log curve with
	 * m_MinVal, the current width and the stored m_Step; for example, width 1904 gives a scale of
	 * about 7.55. Other modes use the gamma table. Either way the result goes to the panel.
	 */
	private void setContrastAndBrightness() {
		if (m_LogMode){
			double max=Math.log(4095);
			double v;
			double[] steps=new double[4096];
			double lastv=0;
			for (int i=0;i<=4095;i++){
				v=(Math.log(i)/max)*4095;
				steps[i]=(v-lastv);
				lastv=v;
			}
			v=0;
			double scale=Math.log(m_MaxVal-m_MinVal);
			for (int i=0;i<=4095;i++){
				if (v<0) v=0;
				if (v>4095) v=4095;
				m_LookupTable[ i ]=(short)(int)v;
				if (i>m_MinVal && ((steps.length-1)-i)>=0)
				v+=steps[(steps.length-1)-i]*m_Step*scale;
			}
		}
		else{
			VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
		}
		setLookupTable(m_LookupTable);
				
	}

	/**
	 * Stops live worker threads and clears both worker arrays. Any exception on the way, such as
	 * missing arrays, is ignored so the rest of the teardown still runs. It then releases Java 3D,
	 * detaches the panel's listeners, frees buffers and drops references. changeView checks for a
	 * null panel; the other methods assume the panel is still set.
	 */
	public void clear() {
		try{
			Thread[]workerThreads=m_RayTracingPanel.getWorkerThreads();
			Worker[] workers=m_RayTracingPanel.getWorkers();
			int ts=workerThreads.length;
			for (int i = 0; i < ts; i++) {
				Thread t=workerThreads[i];
				if (t.isAlive()){
					RxLogWriter.LOG.debug("CephDialog:clear:stopping worker threads");
					t.stop();
				}
				workerThreads[i]=null;
				workers[i]=null;
			}
		}
		catch (Exception e){
		}
		remove(m_Canvas);
		m_Universe.cleanup();
		m_Canvas=null;
		m_Universe=null;
		m_RayTracingPanel.removeMouseListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseMotionListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseWheelListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeKeyListener(m_RayTracingPanel.m_PanelKeyListener);
		m_RayTracingPanel.m_PanelMouseListener=null;
		m_RayTracingPanel.m_PanelKeyListener=null;
		m_RayTracingPanel.clearBuffers();
		m_RayTracingPanel.waitUntilCephIsReady=false;
		m_RayTracingPanel=null;
		m_LookupTable=null;
		m_LogLookupTable=null;
		m_CImage=null;
		m_Module=null;
	}

	/**
	 * Fills lut from templut, which gives the gray value for each position cn from 0 to nMaxGray.
	 * Entries skipped between two consecutive values copy the lower one, and each value hit gets
	 * the window and gamma mapping. templut therefore needs nMaxGray + 1 entries, and lut must
	 * hold its largest value; the gaps are filled only while the values ascend.
	 */
	protected static void calcLutLut16(short[] templut, short[] lut, int nMaxGray,
			boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor) {

		int n = 0;
	
		// Bad inputs are clamped: the maximum is capped at nMaxGray, the minimum is kept below the
		// maximum, and a gamma below 0.0001 counts as 1. The gamma is then inverted so it can be
		// used as an exponent.
		if (nMaxVal > nMaxGray) nMaxVal = nMaxGray;
		if (nMinVal >= nMaxVal) nMinVal = nMaxVal - 1;
		if (dGammaFactor < 0.0001) dGammaFactor = 1.0; 
		dGammaFactor = 1/dGammaFactor; //for power calculation
		
		double dTempMax = nMaxVal-nMinVal;
		double dMin=nMinVal;
		double dMax=dTempMax;
		if (bStretch) {
			dMin = 0;
			dMax = nMaxGray;
		}
		
		// Example with window 0 to 4095 (already stretched) and gamma 0.5: the exponent is 2 and
		// the coefficient is 4095 / 4095², so n = 2048 maps to 1024.25 + 0.5, which truncates to
		// 1024.
		double dCoeff = dMax/Math.pow(dTempMax, dGammaFactor);

		double val;
		int cn=0;
		int lastpos=0;
		
		while(cn<=nMaxGray){
			//look at the templut (uncompressed lut) as pointer to the right position
			//jump to next occurence of number
			//fill empty
			n=templut[cn];
			if(n-lastpos >1){
				for(int i=lastpos+1;i<n;i++){
					lut[i]=lut[lastpos];						
				}
			}
			lastpos=n;
			if (n < nMinVal){
				lut[n] = 0; 
			}	
			else if (n > nMaxVal) 
				lut[n] = (short)nMaxGray; 
			else{ 	
				val = n - nMinVal;
				val = Math.pow(val, dGammaFactor);
				val = val*dCoeff + 0.5; 
				val = val+dMin ;
				if (val < 0)  		 
					val = 0;        
				else if (val > nMaxGray) 
					val = nMaxGray;
				lut[n] = (short)(int)val;
			}
			cn++;
		}    
	}

	/**
	 * Sets only the pan from the direction code: 1 is -90 degrees, 2 is 180, 3 is 90 and any other
	 * code is 0. For example, 180 becomes π radians. Tilt and roll are reset to 0, and a retrace
	 * is requested. Nothing happens once clear has dropped the panel.
	 */
	public void changeView(int pos) {
		double r = 0;
		double t = 0;
		switch (pos) {
		case 1:
			r = -90;
			break;
		case 2:
			r = 180;
			break;
		case 3:
			r = 90;
			break;
		default:
			r = 0;
		}
		double pan=r * Math.PI/180.0;
		double tilt=t * Math.PI/180.0;
		if (m_RayTracingPanel!=null){

			m_RayTracingPanel.setPan(pan);
			m_RayTracingPanel.setTilt(0);
			m_RayTracingPanel.setRoll(0);
			
			m_RayTracingPanel.m_NeedToTrace = true;
			m_RayTracingPanel.repaint();
		}	
	}

	/**
	 * The panel keeps this array itself, so in-place edits to m_LookupTable reach it directly.
	 * Only a surface redraw is flagged here, not a retrace.
	 */
	public void setLookupTable( short[] lookupTable ) {
		
			m_RayTracingPanel.m_LUT = lookupTable;		
			m_RayTracingPanel.m_NeedToDrawSurface = true;
			m_RayTracingPanel.repaint();
			
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	/**
	 * Shows a progress monitor at once, then builds and saves the image on a new thread so the
	 * event thread stays free for the trace that runs inside invokeAndWait.
	 */
	@Override
	protected void onOK() {
   	 	ProgressMonitor pm = new ProgressMonitor(this, ResImg3D.MSG_CEPH_GENERATING+"...", " ", 0, 100);
	    pm.setMillisToDecideToPopup(0);
	    pm.setMillisToPopup(0);
	    pm.setProgress(0);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Thread m_GenerateLargeCeph=new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Waits up to 50 x 200 ms, which is 10 s, for fast rendering to finish, and
					// then another 200 ms.
					for (int w=0;m_RayTracingPanel.m_FastRendering && w<50;w++){
						try{Thread.sleep(200);}catch(InterruptedException e){}
					}
					try{Thread.sleep(200);}catch(InterruptedException e){RxLogWriter.LOG.error(e.getStackTrace());}
					BufferedImage simage=ImageTools.createGrayscaleImage(1024, 1024, 12);
					final Graphics g=simage.createGraphics();                            						
					RxLogWriter.LOG.debug("CephDialog:tracing larger image start");
					boolean rulers=m_RayTracingPanel.m_NeedToUpdateRulers;                            					
					// This is a one-off trace at full opacity, quality 3 and a forced 1024 x 1024
					// size. Rulers are switched off here because they are drawn into the image
					// separately below. It runs on the event thread, so no on-screen repaint traces
					// alongside it or with its settings. The forced size is reset to 0 right after
					// paint, so later on-screen traces use the panel size again.
					try {
						SwingUtilities.invokeAndWait(()->{
							m_RayTracingPanel.m_CephTransparency=255;
							m_RayTracingPanel.m_RendQual=3;                            								
							m_RayTracingPanel.m_ForcedHeight=1024;
							m_RayTracingPanel.m_ForcedWidth=1024;
							m_RayTracingPanel.m_NeedToTrace=true;
							m_RayTracingPanel.m_FastRendering=false;
							m_RayTracingPanel.m_IsCephDialog=true;
							m_RayTracingPanel.m_NeedToUpdateRulers=false;
							m_RayTracingPanel.paint(g);
							m_RayTracingPanel.m_ForcedHeight=0;
							m_RayTracingPanel.m_ForcedWidth=0;
							RxLogWriter.LOG.debug("CephDialog:tracing larger image stop");
							m_RayTracingPanel.waitUntilCephIsReady=true;
						});
					} catch (InterruptedException | InvocationTargetException e) {
						throw new RuntimeException(e);
					}
					// buf is the 12-bit target image that the export paint drew into. The loop
					// stops at the shorter of buf and the gray buffer.
					short[] buf=ImageTools.getArray16(simage);
					double logscale=4095/Math.log(4095);

					// A sharpened buffer, when present, takes the place of the raw gray buffer.
					short[] grayBuffer = m_RayTracingPanel.m_SharpenBuffer != null ? m_RayTracingPanel.m_SharpenBuffer : m_RayTracingPanel.getGrayBuffer();
					for (int i=0;i<buf.length && i<grayBuffer.length;i++){
						int v=grayBuffer[i]&0xFFFF;
						  // In log mode the value becomes round(4095 / ln 4095 × ln v); for
						  // example, 100 maps to 2267. A value of 0 gives negative infinity, which
						  // casts to the smallest int and is then clamped to 0.
						  if (m_RayTracingPanel.m_LogCeph){
							v=(int)(logscale*Math.log(v)+0.5);
						  }
						
						if (v<0) v=0;
						if (v>4095) v=4095;
						v=(m_LookupTable[v]);
						if (v<0) v=0;
						if (v>4095) v=4095;						
						int existing=buf[i];	
						// Where the paint already left a nonzero pixel, it is averaged with the
						// table value. For example, 1000 and 3000 give 2000, and a table value of
						// 0 keeps the existing pixel.
						if (existing!=0){
							if (v!=0) buf[i]=(short)((v+existing)/2);
							else      buf[i]=(short)existing;
						}						
						else
							buf[i]=(short)v;
						
					}
					
					
					
					// To draw the rulers, the 12-bit image is copied into a 16-bit gray image
					// scaled by 16 (4095 becomes 65520). The scales are drawn in white, and the
					// result is copied back divided by 16, with values above 4095 clamped. Both
					// copies index the same 1024 x 1024 layout.
					if (m_ShowRulers.isSelected()){
						BufferedImage bulle = new BufferedImage(1024, 1024, BufferedImage.TYPE_USHORT_GRAY);
						short[] bbdata = ImageTools.getArray16(bulle);
						DataBuffer db = simage.getRaster().getDataBuffer();
						
						if (db instanceof DataBufferUShort) {
							short data[] = ((DataBufferUShort) db).getData();

							for (int k = 0; k < data.length; k++) {
								int v=( data[k]&0xFFFF)*16;
								
										if ( v<=0x0000FFFF && v>=0){
										    bbdata[k] = ((short) v) ;
										}
										else {
											bbdata[k] =(short) 0xFFFF;
										}
									}
								}
						
						
						final Graphics2D bg=bulle.createGraphics();
						bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
						bg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
						AbstractSlicePanel.paintScaleX(bg,0,0,1023,1024,1.0/m_RayTracingPanel.m_TraceStepLen,Color.WHITE,false);
						AbstractSlicePanel.paintScaleY(bg,(int)(m_RayTracingPanel.m_TraceStepLen*1024),0,0,1024,1.0/m_RayTracingPanel.m_TraceStepLen,Color.WHITE,false);
						
						db = simage.getRaster().getDataBuffer();
						if (db instanceof DataBufferUShort) {
							 
							short data[] = ((DataBufferUShort) db).getData();
							for (int k = 0; k < data.length; k++) {
								int v=(bbdata[k]&0xFFFF)/16;
								if (v<=0x00000FFF && v>=0){
								    data[k] = ((short) v) ;
								}
								else {
									data[k] =(short) 0x00000FFF;
								}
							}
						}
					}
					
					//	Make CImage and DecodedImage
					ImageInfo imageInfo = new ImageInfo(m_CImage.getImageInfo());
					imageInfo.setImageID(0);
					CImage cimage = new CImage(imageInfo, null);
					LinkedList<ImageAttrib> attribs = m_CImage.cloneAttributes();
				
					cimage.setAttributes(attribs);
					cimage.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, m_CImage.getImageInfo().getImageID());

					LinkedList<ImageAttrib> remove=new LinkedList<ImageAttrib>();
					if (attribs!=null){
						for (ImageAttrib attr:attribs){					
							// Attributes of type 101 are left out of the cloned list.
							if (attr.getAttribType()==101){
								remove.add(attr);	
							}
						}					
					}
					if (!remove.isEmpty()) attribs.removeAll(remove);

					// Pixel size is stored in whole thousandths of the trace step; a step of 0.25
					// is stored as 250.
					imageInfo.setPixelSize((int)(m_RayTracingPanel.m_TraceStepLen*1000));
					
					LinkedList<ImageParam> params = m_CImage.getImageParams();				
 					cimage.setImageParams(params);
					imageInfo.setImageType(CImage.TYPE_CEPH);
					imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);
					CDecodedImage cdimage=new CDecodedImage(cimage);
					cdimage.setImage(simage);
					
					
					LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
					images.add(cdimage);
					pm.setProgress(50);
					pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE);
					RxLogWriter.LOG.debug("CephDialog:calling process2DImage start");
					// Hands the single decoded image to the module. Progress moves from 50 to 90
					// around this call.
					m_Module.process2DImage(images, true, null, true, false, false);
					RxLogWriter.LOG.debug("CephDialog:calling process2DImage stop");
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					pm.setProgress(90);
					
	                // On the event thread, puts back the on-screen transparency, the render
	                // quality and preview from the local setting, and the ruler flag saved before
	                // export, then retraces.
	                SwingUtilities.invokeLater(()->{
	               
		                m_RayTracingPanel.m_CephTransparency=128;
		                m_RayTracingPanel.waitUntilCephIsReady=false;
						m_RayTracingPanel.m_RendQual=CLocalSettings.getIntVal(13,1,true);
						if (m_RayTracingPanel.m_RendQual==0){
							m_RayTracingPanel.m_DoPreview=false;
							m_RayTracingPanel.m_Divisor=1;
						}
						else {
							m_RayTracingPanel.m_DoPreview=true;
						}
						m_RayTracingPanel.m_NeedToUpdateRulers=rulers;

		                m_RayTracingPanel.m_NeedToTrace=true;
						m_RayTracingPanel.repaint();
	                    });
				}finally {
					// Runs even when the trace or save fails, so the ready flag is always cleared
					// and the progress monitor always closes.
					m_RayTracingPanel.waitUntilCephIsReady=false;
					pm.close();
				}
			}         					
	     });
		 m_GenerateLargeCeph.start(); 	

	}
	
	/**
	 * Restores the divisor, render quality and voxel trace count saved by the constructor, and
	 * releases the universe. The shared canvas itself is kept for the next dialog.
	 */
	@Override
	public void onCancel(){
		m_RayTracingPanel.m_Divisor=m_OldDivisor;
		m_RayTracingPanel.m_RendQual=m_OldRendQual;
		m_RayTracingPanel.setVoxelTraceCount(m_OldVoxelTraceCount);
		m_RayTracingPanel.waitUntilCephIsReady=false;
		remove(m_Canvas);
		m_Universe.cleanup();
		m_Canvas=null;
		m_Universe=null;
		super.onCancel();

	}
}
