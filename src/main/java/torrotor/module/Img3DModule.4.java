package torrotor.module;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.compare.SuperimposeUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.VoxelCubeUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/** Das 3D-Bildgebungsmodul.
 *
 * Es enthält den MainPanel, StatusLabel und ToolPanel.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    public IImagingProxy m_ImagingProxy;
    public IBaseProxy m_BaseProxy;
    public IRxApplication m_App;
    private SettingsDelegator m_SettingsDelegator;
    public VoxelCubeUI m_VoxelCubeUI;
    public SuperimposeUI m_CompareUI;
    public SurfaceScanUI m_SurfaceScanUI;
    private JPanel m_MainPanel;
    private JPanel m_ToolPanel;
    private MyCardLayout m_MainCardLayout;
    private MyCardLayout m_ToolCardLayout;
    public ImageController m_ImageController;
    protected CrossCubeOrientation[] m_ExplorerOrientations;
    protected CubeOrientation[] m_PanoramicOrientations;
    protected RendererPanelRT m_RendererPanel;
    protected JTabbedPane m_TabbedPane;
    protected CUser m_CUser;
    public JPanel m_ToolBarPanel;
    private Module3dFeatureQueryHelper m_featureQueryHelper;
	// provide a default index for sub-panels
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;
	/**
	 * Holds entries only for indices put here in createUI: section (only when implant is enabled),
	 * TMJ, compare, jaw tracking and surgery. Panoramic and surface scan never get an entry.
	 */
	private HashMap<Integer,Integer> m_MapIndexToFeatureCode = new HashMap<Integer,Integer>();

    public static boolean m_UsePreview = false;
    private RadiologyDlg m_RadiologyDlg;
    private RadiologyCtrl3d m_RadiologyCtrl;

    ActionController m_ActionController;
    SurgeryContainer m_SurgeryContainer;
    private JawTrackingController m_JawTrackingController;
    private SurfaceController m_SurfaceController;
    private boolean m_isMPRClient;

    HashMap<String, JScrollPane> m_ControlPanels = new HashMap<String, JScrollPane>();
    boolean m_CreateUIDone = false;
    boolean m_CreateUIStarted = false;
    JPanel buffer_panel_sur;
    public boolean m_SurfaceScanInitDone = false;
    JLabel m_GlobalStatusLabel = null;

	/**
	* Die Methode erstellt Panels und oberflächliche Elemente für jedes Subpanel
	*/
	@Override
	public void createUI() {

		// Set before any other work, while m_CreateUIDone is set only at the very end. If an
		// exception interrupts creation, started is true and done stays false.
		m_CreateUIStarted = true;
        m_SettingsDelegator = new SettingsDelegator(m_App);
        // Static, so the setting read here is shared by every instance. Only the value 1 enables
        // preview.
        m_UsePreview = (m_SettingsDelegator.getIntVal(62) == 1);
        m_ImageController = new ImageController(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, m_CUser, isRenderingEnabled(), m_SettingsDelegator,this);
        // Enabled sub-panels get consecutive indices from 2 in this fixed order: panoramic,
        // section, TMJ, compare, surface scan, jaw tracking, surgery. A disabled panel keeps its
        // field default and takes no number. For example, with panoramic off and section and TMJ
        // on, section gets 2 and TMJ gets 3.
        int indexCnt = 2;
        if(m_featureQueryHelper.isPanoramicEnabled()){
			m_PanoramicIndex = indexCnt; indexCnt++;
        }
        if(m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled()){
			m_SectionIndex = indexCnt; indexCnt++;
        	if(m_featureQueryHelper.isImplantEnabled()){
				m_MapIndexToFeatureCode.put(new Integer(m_SectionIndex), new Integer(104));
			}
        }
        if(m_featureQueryHelper.isTMJEnabled()){
			m_TMJIndex = indexCnt; indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_TMJIndex), new Integer(122));
        }
        if(m_featureQueryHelper.isCompareEnabled()){
			m_CompareIndex = indexCnt; indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_CompareIndex), new Integer(154));
        }
        if(m_featureQueryHelper.isSurfaceScanEnabled()){
			m_SurfaceScanIndex = indexCnt; indexCnt++;
        }
        if(m_featureQueryHelper.isJawTrackingEnabled()){
			// The post-increment assigns the current count and then advances it, the same as the
			// two-statement form above.
			m_JawTrackingIndex = indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_JawTrackingIndex), new Integer(155));
        }
        if(m_featureQueryHelper.isSurgeryEnabled()){
			m_SurgeryIndex = indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_SurgeryIndex), new Integer(190));
        }
		// create module-specific UI views

		if(!m_isMPRClient)
		{
			// close the dialogs of the current UI when the module is hidden
			this.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent he) {
					if (!isShowing()) {
						if(getCurrentUI() != null){
							getCurrentUI().concludeDialogs();
						}
					}
				}
			});
			// Registered only for non-MPR clients. It hides the radiology dialog on any module
			// change, including a change to this module.
			m_App.addAppListener(new RxAppListenerAdapter(){
				@Override
				public void moduleChanged(String moduleName) {
					setRadiologyDlgVisible(false);
				}
			});
		}

        m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToolPanel.setOpaque(false);
		m_ToolCardLayout = new MyCardLayout();
		m_ToolPanel.setLayout(m_ToolCardLayout);
        setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        createToolBar();
        JPanel panel = createComboPanel();
        panel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		buffer_panel_sur = new JPanel();
		buffer_panel_sur.setLayout(new BoxLayout(buffer_panel_sur, BoxLayout.Y_AXIS));
		buffer_panel_sur.setAlignmentX( JPanel.LEFT_ALIGNMENT );
		buffer_panel_sur.setAlignmentY( JPanel.TOP_ALIGNMENT );
		buffer_panel_sur.setOpaque( true );
		buffer_panel_sur.setBackground(Color.black);


        fillButtonArrays();
        registerCommands();
        m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        m_TabbedPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ExplorerOrientations = m_ImageController.getExplorerOrientations();
        m_PanoramicOrientations = m_ImageController.getPanoramicOrientations();
        m_JawTrackingController = new JawTrackingController( m_ImageController );
        m_SurfaceController = new SurfaceController( m_ImageController );
        m_ActionController = new ActionController(m_ImageController, m_App.getMainFrame(), m_JawTrackingController, m_SurfaceController, isRenderingEnabled() );
        CubeRenderer cubeRenderer = null;
        //Try to construct the renderer if it is enabled and catch any exceptions thrown by the 3D library.
        if(isRenderingEnabled()){
			try{
				cubeRenderer=new CubeRenderer(m_ImageController, m_ActionController, 1, null, null);
				m_RendererPanel = new RendererPanelRT(this, m_ImageController, m_ActionController, cubeRenderer, true);
				addModuleChangeListener(m_RendererPanel);
			} catch (Throwable ex) {
				RxLogWriter.LOG.error(ex);
				m_featureQueryHelper.disableRendering();
			}
		}
		m_SurgeryContainer = new SurgeryContainer(null, m_ImageController, m_ActionController, m_ImagingProxy, m_RendererPanel, m_App);
        m_ActionController.setRendererPanel(m_RendererPanel);
        m_ActionController.addSurfaceModelChangeListener(m_RendererPanel);
        m_ActionController.setSurgeryContainer(m_SurgeryContainer);
        m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);
        addModuleChangeListener(m_VoxelCubeUI);
        m_ImageController.addImageChangeListener(m_VoxelCubeUI);
		JPanel cubePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        cubePanel.add(m_VoxelCubeUI);
		cubePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_VoxelCubeUI.setOpaque(false);
        m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MainPanel = new JPanel()
        {
    		public void paint(Graphics g)
    		{
    			// While the surface scan UI is current and no image is loaded, the main panel is
    			// not painted at all.
    			if(Img3DModule.this.getCurrentUI()==Img3DModule.this.m_SurfaceScanUI)
    			{
    				if(Img3DModule.this.m_ImageController.imageAvailable()==false)
    					return;
    			}
    			super.paint(g);
    		}
        };
        m_MainPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        m_MainCardLayout = new MyCardLayout();
        m_MainPanel.setLayout(m_MainCardLayout);
        // Showing a card on the main panel also shows the card with the same name on the tool
        // panel, so both panels use the same card names.
        m_MainCardLayout.setSlaveCard(m_ToolCardLayout, m_ToolPanel);
        m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        setCurrentUI(m_VoxelCubeUI);

        addComponentListener(new ModuleAdapter());

        // keyboard shortcuts: delete, scrolling of the control panel, F8 in compare view
        // and the interactive keys forwarded to the current UI
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {


            @Override
            public boolean dispatchKeyEvent(KeyEvent ke) {
                // Delete is ignored while a modal dialog is showing.
                if(ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED
                                && UITools.isModalDialogShowing() == false && m_MainPanel.isShowing()) {
					getCurrentUI().deleteCurrent();
                    return true;
				} else if((ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN)&&ke.getID() == KeyEvent.KEY_PRESSED && m_MainPanel.isShowing()) {
					JScrollPane sp = m_ControlPanels.get(getCurrentUI().getUIKey());
					if(sp!=null) {
                        int oldVal = sp.getVerticalScrollBar().getModel().getValue();
                        int increment = 5;
                        if(ke.getKeyCode() == KeyEvent.VK_UP) { 
                            increment = -5;
                        }
                        sp.getVerticalScrollBar().getModel().setValue(oldVal + increment);		    	    	    	    
						return true;
					}
				}else if(ke.getKeyCode() == KeyEvent.VK_F8&&m_MainPanel.isShowing()&&getCurrentUI().equals(m_CompareUI)){
					getCurrentUI().pressedFB();
					return true;
				}
				int keyCodesPress[] = new int[]{KeyEvent.VK_Z,KeyEvent.VK_S,KeyEvent.VK_A,KeyEvent.VK_D,KeyEvent.VK_W,KeyEvent.VK_G,KeyEvent.VK_E,
							KeyEvent.VK_B,KeyEvent.VK_L,KeyEvent.VK_O,KeyEvent.VK_R,KeyEvent.VK_V,KeyEvent.VK_C,KeyEvent.VK_SPACE,KeyEvent.VK_M,KeyEvent.VK_T,KeyEvent.VK_ALT};
				int keyCodesRelease[] = new int[]{KeyEvent.VK_A,KeyEvent.VK_D,KeyEvent.VK_ALT};
				// Interactive keys are passed to the current UI but not consumed, because the
				// method returns false. No focus owner, or a focused text component, skips them so
				// typing is not read as a command. Only A, D and Alt report release.
				if(m_MainPanel.isShowing()){
					Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if (owner != null && !(owner instanceof JTextComponent)) {

    					int keycode = ke.getKeyCode();
						int id = ke.getID();

						if(id==KeyEvent.KEY_PRESSED){
							for (int i=0;i<keyCodesPress.length;i++){
								if(keyCodesPress[i]==keycode){
					    			getCurrentUI().keyPressed(keycode, ke.isShiftDown(), ke.isAltDown());
								}
							}
						}else if(id==KeyEvent.KEY_RELEASED){
							for (int i=0;i<keyCodesRelease.length;i++){
								if(keyCodesRelease[i]==keycode){
									getCurrentUI().keyReleased(keycode);
								}
							}
						}
					}
				}
                return false;
            }
        });

        // "E" is the card name for the voxel cube view. The surface scan UI uses "S".
        m_MainPanel.add(cubePanel, "E");
        // This is the same condition that assigned m_SectionIndex above, so the section UI exists
        // exactly when the section index was assigned.
        if(m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled())
        {
			initSectionUI();
        }
        // information text
		m_GlobalStatusLabel = new JLabel("LOADING");
		m_GlobalStatusLabel.setOpaque(false);
		m_GlobalStatusLabel.setForeground(LAFConstants.WHITE30);
		m_GlobalStatusLabel.setFont(RomexisLookAndFeel.getMediumFont());
		buffer_panel_sur.add(m_GlobalStatusLabel);
		buffer_panel_sur.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		buffer_panel_sur.setAlignmentX(Component.LEFT_ALIGNMENT);
		buffer_panel_sur.setAlignmentY(Component.TOP_ALIGNMENT);

        m_MainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// wrap the toolbar in a scroll pane
		JScrollPane scrollPane = new JScrollPane(m_ToolBarPanel);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A zero-height scroll bar keeps horizontal scrolling, 16 pixels per unit, without the bar
		// taking up space.
		scrollPane.getHorizontalScrollBar().setPreferredSize( new Dimension( 0, 0 ) );
		scrollPane.getHorizontalScrollBar().setUnitIncrement( 16 );


		scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		scrollPane.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);



		JScrollPane scrollPaneFor_buffer_panel_sur = new JScrollPane(buffer_panel_sur);
		scrollPaneFor_buffer_panel_sur.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneFor_buffer_panel_sur.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setPreferredSize( new Dimension( 0, 0 ) );
		scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setUnitIncrement( 16 );
		scrollPaneFor_buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		scrollPaneFor_buffer_panel_sur.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel v_left = new JPanel(new BorderLayout());

		v_left.setAlignmentX(Component.LEFT_ALIGNMENT);
		v_left.setAlignmentY(Component.TOP_ALIGNMENT);
		v_left.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		JPanel toolbarAndBufferContainer = new JPanel();
		toolbarAndBufferContainer.setLayout(new BoxLayout(toolbarAndBufferContainer, BoxLayout.Y_AXIS));
		toolbarAndBufferContainer.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		toolbarAndBufferContainer.add(scrollPane);
		toolbarAndBufferContainer.add(scrollPaneFor_buffer_panel_sur);

		v_left.add(toolbarAndBufferContainer, BorderLayout.NORTH);
		v_left.add(m_MainPanel, BorderLayout.CENTER);
		add(v_left);
		add(m_ToolPanel);
		m_ToolPanel.setOpaque(true);
		// fix the width of the tool panel to the control panel width
		m_ToolPanel.setMaximumSize( new Dimension(AbstractUI.m_ControlPanelWidth, 9999) );
		m_ToolPanel.setMinimumSize( new Dimension(AbstractUI.m_ControlPanelWidth, 0) );

		m_MainPanel.setOpaque(true);
		m_ToolBarPanel.setOpaque(true);

		m_ToolPanel.setBackground(LAFConstants.grey7);
		m_MainPanel.setBackground(Color.black);

        // Shows the current sub-module when this module becomes current and hides it on any other
        // module change.
        m_App.addAppListener(new IRxAppListener() {
            @Override
            public void patientChanged(CPatient patient) {}
            @Override
            public void userChanged(CUser user) {}
            @Override
            public void moduleChanged(String moduleName) {
                RxLogWriter.LOG.debug("OrthoModule:IRxAppListener:moduleChanged:" + moduleName);

                if (m_App.getCurrentModule() == Img3DModule.this) {
                    showCurrentSubModuleOnSwingEDT();
				} else {
                    hideCurrentSubModuleOnSwingEDT();
                }
            }

            @Override
            public void dentalUnitConnected(LocalUnit unit) {}
        });

        m_CreateUIDone = true;
    }

    /**
	* Die Methode für Initialisierung des RadiologyDlg
    */

    protected void create3dRadiologyModule() {

        //On demand creation of Radiology module
		if (!m_App.isFeatureLicensed(125)) {
			return;
		}

        m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
        m_RadiologyCtrl = new RadiologyCtrl3d(m_ImageController, m_RadiologyDlg.getPanel());
        m_ImageController.addImageChangeListener(m_RadiologyCtrl);
    }

	/**
	 * Initialisiert das Panel für den Oberflächenscan
    */

	private void initSurfaceScanPanel() {
		try{
			// Creates the surface scan UI once. The "S" card is added only if the main card layout
			// already exists. If this runs before createUI sets it, the UI is never added later,
			// because the null check above skips the whole block.
			if (m_SurfaceScanUI == null) {
				m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_SurfaceController, m_ActionController);
				addModuleChangeListener(m_SurfaceScanUI);
				m_ImageController.addImageChangeListener(m_SurfaceScanUI);
				if(m_MainCardLayout!=null){
					m_MainPanel.add(m_SurfaceScanUI, "S");
				}
			}
	    	// Set on every call that reaches this point. After an exception it keeps its previous
	    	// value, and the exception is logged, not rethrown.
	    	m_SurfaceScanInitDone = true;
	
		}catch(Exception e)
		{
			RxLogWriter.LOG.info("Img3DModule: failed to init SurfaceScanPanel: "+e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

    // passt die Größen der aktuellen UI an, wenn sich die Größe des Moduls ändert
    protected class ModuleAdapter extends ComponentAdapter {

        @Override
        public void componentShown(ComponentEvent ce) {
        }

        @Override
        public void componentHidden(ComponentEvent ce) {
        }

        @Override
        public void componentResized(ComponentEvent ce) {
			// The current UI may still be null during creation, before setCurrentUI runs.
			if(getCurrentUI()!=null)
				getCurrentUI().setSizes();
        }

        @Override
        public void componentMoved(ComponentEvent ce) {}
    }

    /** Card Layout für die Einstellung wo welches Panel gezeigt wird;
    * die gewählte Karte wird auch im Slave-Layout gezeigt
    */
    class MyCardLayout extends CardLayout {

        /**
         * Name of the last card passed to show(); null until the first call.
         */
        String card;
        CardLayout m_Slave;
        Container m_SlaveParent;

        public MyCardLayout() {}
        @Override
        public void show(Container parent, String name) {
            super.show(parent, name);
            card = new String(name);
            if (m_Slave != null) {
                // The slave shows the same name. If the slave has no card of that name, CardLayout
                // leaves it unchanged.
                m_Slave.show(m_SlaveParent, name);
            }
        }
        public void setSlaveCard(CardLayout slave, Container parent) {
            m_Slave = slave;
            m_SlaveParent = parent;
        }
        public String getCurrentCard() {
            return card;
        }
    }
}
