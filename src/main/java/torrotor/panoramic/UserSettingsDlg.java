/*
 * A tabbed user-settings dialog that loads overlay and view preferences from an ImageController
 * into five tabs and writes them back to it. The constructor stores its collaborators and calls
 * createGUI, which builds the tabs, installs the glass-pane and window listeners, and queues
 * loadLocalSettingsValues on the event thread. The tabs call back into the dialog to read and
 * write stored values, to change window, level and sharpening, and to build their slider panels.
 * The glass-pane press, a dialog move, window closing and cancel all close the grid dialogs of the
 * four view tabs and hide the glass pane. onOK writes the overlay preferences back to the
 * controller, and onOK, onCancel and window closing all clear the toggle buttons registered
 * through addSourceButton.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.implant.UserSettingsImplantsTab;
import torrotor.implant.UserSettingsTMJTab;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.IconSlider;

import ralradex.tools.RxLogWriter;

import sellemex.types_3d.Constant3D;

public class UserSettingsDlg extends RxDialog {

	/**
	 * Component ids passed as the first IconSlider argument, so a value receiver can tell which
	 * control changed.
	 */
	public static final int AXIAL_DISTANCE				= 1;
	public static final int AXIAL_THICKNESS				= 2;

	
	public static final int SAGITTAL_DISTANCE			= 3;
	public static final int SAGITTAL_THICKNESS			= 4;

	
	public static final int CORONAL_DISTANCE			= 5;
	public static final int CORONAL_THICKNESS			= 6;

	
	public static final int PANORAMIC_DISTANCE			= 7;
	public static final int PANORAMIC_THICKNESS			= 8;

	
	public static final int CROSS_SEC_DISTANCE			= 9;
	public static final int CROSS_SEC_THICKNESS			= 10;
	public static final int CROSS_SEC_WIDTH 			= 11;

	
	public static final int SAFETY_AREA_IMPLANT_TO_IMPLANT	= 12;
	
	public static final int EXTENSION_LENGTH			= 13;
	public static final int EXTENSION_DIAMETER			= 14;

	
	public static final int SAFETY_AREA_IMPLANT_TO_NERVE    = 15;
	
	public static final int WINDOW						= 16;
	public static final int LEVEL						= 17;
	public static final int SHARPEN						= 18;

	public static final int GRID_SIZE					= 16;
	
	public static final int SLIDER_BUTTON_GAP			= 10;
	public static final int SLIDER_PANEL_HEIGHT			= 190;
	/**
	 * Fixed width given to every slider built by createSlider.
	 */
	public static final int SLIDER_WIDTH 				= 190;

	private JTabbedPane m_TabbedPane;
	private Frame m_FrameParent;
	private ActionController m_Controller;
	/**
	 * Toggle buttons deselected together by unselectSourceButton when the dialog is closed,
	 * cancelled or confirmed.
	 */
	private Vector<JToggleButton> m_SourceButtons = new Vector<JToggleButton>();
	private ImageController m_ImageController;
	private UserSettingsExplorerTab m_UserSettingsExplorer;
	private UserSettingsPanoramicTab m_UserSettingsPanoramic;
	private UserSettingsImplantsTab m_UserSettingsImplant;
	private UserSettingsTMJTab m_UserSettingsTMJ;
	private UserSettingsGeneral m_UserSettingsGeneral;
	/**
	 * Made visible through setGlassPanelVisible; while visible it takes mouse presses over the
	 * dialog, and a press closes the grid dialogs and hides the pane again.
	 */
	protected JPanel m_GlassPanel;
	/**
	 * Chooses the fourth tab's title and is handed to the implant tab, which receives the same
	 * flag.
	 */
	private boolean m_ImplantEnabled = false;
	
	public UserSettingsDlg(
			Frame frameParent,
			ActionController controller,
			ImageController imageController,
			boolean implantEnabled) {
		super(frameParent,ResImg.L_DEFAULT_SETTINGS,false,true);
		m_FrameParent = frameParent;
		m_Controller = controller;
		m_ImageController = imageController;
		m_ImplantEnabled = implantEnabled;
		// Must run after the fields above are set, because the tabs receive the controller and the
		// queued load reads m_ImageController.
		createGUI();
	}


	public void addSourceButton(JToggleButton button) {
		if (!m_SourceButtons.contains(button)) // each button is registered only once
			m_SourceButtons.add(button);
	}

	protected int getHelpCode() {
		return 0;
	}

	public void createGUI() {
		m_TabbedPane = new JTabbedPane();
				
		// Tabs are added in a fixed order (General 0, Explorer 1, Panoramic 2, implant or
		// cross-section 3, TMJ 4) that setTabSelected relies on; reordering these calls breaks
		// that mapping.
		m_UserSettingsGeneral = new UserSettingsGeneral(this,m_FrameParent,m_Controller);
		m_TabbedPane.add(ResImg3D.L_GENERAL,m_UserSettingsGeneral.getPanel());

		// The key strings "E", "P", "C" and "T" given to the tabs are the same ones setTabSelected
		// accepts.
		m_UserSettingsExplorer 		= 
			new UserSettingsExplorerTab(this,m_FrameParent,m_Controller,"E");
		m_TabbedPane.add(ResImg3D.L_EXPLORER,m_UserSettingsExplorer.getPanel());
	
		m_UserSettingsPanoramic		= 
			new UserSettingsPanoramicTab(this,m_FrameParent,m_Controller,"P");
		m_TabbedPane.add(ResImg3D.L_PANORAMIC, m_UserSettingsPanoramic.getPanel());

		m_UserSettingsImplant		= 
			new UserSettingsImplantsTab(this,m_FrameParent,m_Controller,"C",m_ImplantEnabled);

		// Only the title depends on the implant flag; the same implant tab panel is added either
		// way.
		m_TabbedPane.add(
				m_ImplantEnabled ? ResImg.L_IMPLANTS : ResImg3D.L_CROSS_SECTION, 
				m_UserSettingsImplant.getPanel()
		);
	
		m_UserSettingsTMJ		= 
			new UserSettingsTMJTab(this,m_FrameParent,m_Controller,"T");
		m_TabbedPane.add(ResImg3D.L_TMJ,m_UserSettingsTMJ.getPanel());

		
		Container contentPane = getContentPane();
		contentPane.add(m_TabbedPane);

		// The cancel button is hidden and OK is relabelled, so the dialog shows a single Close
		// button that still goes through onOK and saves.
		addOkCancelPanel();
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		UsageTrackingTools.register(m_ButtonOK,"ResImg.L_CLOSE","UserSettingDlg");
		pack();
		// The cast expects the root pane's glass pane to be a JPanel.
		m_GlassPanel = (JPanel)getGlassPane();
		m_GlassPanel.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent me){
				disposeGridDialogs();
				setGlassPanelVisible(false);		
			}
		});

		// Only queues the load; the tabs receive their stored values after the constructor
		// returns.
		loadLocalSettingsValues();
		// Moving the dialog does the same cleanup as a glass-pane press.
		addComponentListener(new ComponentAdapter(){
			public void componentMoved(ComponentEvent event){
				disposeGridDialogs();
				setGlassPanelVisible(false);
			}
		});

		// Closing through the window frame does the cleanup and clears the source buttons but does
		// not call onOK, so overlay preferences are not written on this path.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				disposeGridDialogs();
				setGlassPanelVisible(false);			
				unselectSourceButton();
			}
		});

	}

	/**
	 * Only the four view tabs have grid dialogs; the General tab is not included.
	 */
	private void disposeGridDialogs(){
		m_UserSettingsExplorer.disposeGridDialog();
		m_UserSettingsPanoramic.disposeGridDialog();
		m_UserSettingsImplant.disposeGridDialog();
		m_UserSettingsTMJ.disposeGridDialog();
	}

	public void setGlassPanelVisible(boolean visible){
		m_GlassPanel.setVisible(visible);
	}

	/**
	 * Widens the content pane so the title fits: the title's pixel width plus a 50 px margin is
	 * compared with the packed content width, e.g. a 300 px title gives 350, and a 320 px wide
	 * pane is then forced to 350 px at its minimum height. Whichever branch runs, the dialog ends
	 * up resizable.
	 */
	public void setDefaultSize(){
		pack();
		Container contentPane = getContentPane();
		String title = getTitle(); 
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title,g);
		int w = (int)r2d.getWidth()+50;
		int width = contentPane.getWidth();
		if(w > width){		
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w,d.height));
			contentPane.setMaximumSize(new Dimension(w,d.height));
			contentPane.setPreferredSize(new Dimension(w,d.height));
			contentPane.setSize(new Dimension(w,d.height));	
			setResizable(false);
		}
		setResizable(true); 
		RxLogWriter.LOG.debug("size: "+getWidth()+","+getHeight());
	}

	/**
	 * Maps a tab key to the index given by the add order in createGUI; null or any unknown key
	 * selects General.
	 */
	public void setTabSelected(String uiKey){
		if(uiKey==null) 	m_TabbedPane.setSelectedIndex(0);
		else if(uiKey.equals("E")) 	m_TabbedPane.setSelectedIndex(1);
		else if(uiKey.equals("P")) 	m_TabbedPane.setSelectedIndex(2);
		else if(uiKey.equals("C")) 	m_TabbedPane.setSelectedIndex(3);
		else if(uiKey.equals("T")) 	m_TabbedPane.setSelectedIndex(4);
		else 				m_TabbedPane.setSelectedIndex(0);
	}
	
	/**
	 * Stores each view tab's overlay preferences under ids 16, 17, 19 and 49, the same ids the
	 * load methods read, plus the explorer's rotate-around-cross setting under 506.
	 */
	protected void onOK() {
		RxLogWriter.LOG.debug("UserSettingsDlg on Ok ");
		m_ImageController.setLocalSettingValue(16,m_UserSettingsExplorer.getOverlayPrefValues());
		m_ImageController.setLocalSettingValue(17,m_UserSettingsPanoramic.getOverlayPrefValues());
		m_ImageController.setLocalSettingValue(19,m_UserSettingsImplant.getOverlayPrefValues());
		m_ImageController.setLocalSettingValue(49,m_UserSettingsTMJ.getOverlayPrefValues());
		m_ImageController.setLocalSettingValue(506,m_UserSettingsExplorer.getRotateArountCrossSetting());
		unselectSourceButton();
		dispose();
	}
	
	/**
	 * Does the same cleanup as window closing before handing over to the base dialog's cancel
	 * handling.
	 */
	protected void onCancel(){
		disposeGridDialogs();
		setGlassPanelVisible(false);
		unselectSourceButton();
		super.onCancel();
	}

	private void unselectSourceButton() {
		for (JToggleButton button:m_SourceButtons)
			button.setSelected(false);
	}

	public Component getPanel() 
	{ 
		return m_TabbedPane; 
	}


	/**
	 * Runs on the event thread after the current event, so the tab components are changed from
	 * that thread; the second argument of each read is the default handed to the controller.
	 */
	public void loadLocalSettingsValues() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				int	LocalSettingsExplorerValues = 
					getLocalSettingsValue(16,87);
				int LocalSettingsPanValues =
					getLocalSettingsValue(17,1599);
				int LocalSettingsImplantsValues =
					getLocalSettingsValue(19,50175);
			int LocalSettingsTMJValues =
					getLocalSettingsValue(49,255);
				// Read straight from the controller; 506 pairs with the value written in onOK and
				// 515 fills the General tab.
				int rotateAroundCross = m_ImageController.getLocalSettingsValue(506,0);
				int labelManually = m_ImageController.getLocalSettingsValue(515,0);
				m_UserSettingsGeneral.setSettingsValues(labelManually);
							
				m_UserSettingsExplorer.setOverlayPrefValues(LocalSettingsExplorerValues,rotateAroundCross);
				m_UserSettingsPanoramic.setOverlayPrefValues(LocalSettingsPanValues);
				m_UserSettingsImplant.setOverlayPrefValues(LocalSettingsImplantsValues);
				m_UserSettingsTMJ.setOverlayPrefValues(LocalSettingsTMJValues);
		
							}
		});
	}

	
	
	/** Reloads the overlay preferences of the panoramic, implant and TMJ tabs. */
	public void loadSecondaryModuleLocalSettingsValues() {
		// Runs immediately, unlike loadLocalSettingsValues, but uses the same ids and defaults, so
		// a change to either must be copied to the other.
		int LocalSettingsPanValues =
			getLocalSettingsValue(17,1599);
		int LocalSettingsImplantsValues =
			getLocalSettingsValue(19,50175);
		int LocalSettingsTMJValues =
			getLocalSettingsValue(49,255);
		m_UserSettingsPanoramic.setOverlayPrefValues(LocalSettingsPanValues);
		m_UserSettingsImplant.setOverlayPrefValues(LocalSettingsImplantsValues);
		m_UserSettingsTMJ.setOverlayPrefValues(LocalSettingsTMJValues);
	}

	/**
	 * The int and double overloads both delegate to the controller; which one is called depends on
	 * the static type of the default or value.
	 */
	public int getLocalSettingsValue(int id, int defaultValue) 
	{ 
		return m_ImageController.getLocalSettingsValue(id, defaultValue); 
	}

	public void setLocalSettingValue(int id, int nValue){
		m_ImageController.setLocalSettingValue(id, nValue);
	}

	public double getLocalSettingsValue(int id, double defaultValue){
		return m_ImageController.getLocalSettingsValue(id, defaultValue); 
	}

	public void setLocalSettingValue(int id,  double dValue){ 
		m_ImageController.setLocalSettingValue(id, dValue); 
	}

	/**
	 * Returns whatever array the controller holds for the key, unchanged.
	 */
	public int[] getDefaultGridSize(String key){
		return m_ImageController.getDefaultGridSize(key);
	}
	
	
	public double getSafetyDistanceImplantToImplant(){
		return m_ImageController.getSafetyDistanceImplantToImplant();
	}

	public double getSafetyDistanceImplantToNerve() {
		return m_ImageController.getSafetyDistanceImplantToNerve();
	}

	public double getImplantExtensionLength() {
		return m_ImageController.getImplantExtensionLength();
	}

	public double getImplantExtensionDiameter(){
		return m_ImageController.getImplantExtensionDiameter();
	}

	public int getDefaultWindow()  { return m_ImageController.getDefaultWindow(); }
	public int getDefaultLevel()  { return m_ImageController.getDefaultLevel();  }
	/**
	 * Keeps the controller's current level, rebuilds the lookup table with the new window, then
	 * signals the change; e.g. window 400 with level 40 calls updateLookupTable(400, 40).
	 */
	public void setDefaultWindow(int value) { 
		int level = m_ImageController.getLevelValue();
		m_ImageController.updateLookupTable(value, level); 
		m_ImageController.lookupTableChanged();
	}

	/**
	 * Mirror of setDefaultWindow: the current window is kept and only the level changes.
	 */
	public void setDefaultLevel(int value){
		int window = m_ImageController.getWindowValue();
		m_ImageController.updateLookupTable(window, value); 
		m_ImageController.lookupTableChanged();

	}


	/**
	 * @see UserSettingsDlg#SHARPEN
	 */
	public int getDefaultSharpen() { return m_ImageController.getDefaultSharpen(); }

	/**
	 * @see UserSettingsDlg#SHARPEN 
	 */
	public void setSharpen(int value) { 
		// The controller is told the lookup table changed after the sharpen value is set, so views
		// refresh with it.
		m_ImageController.setSharpen(value);
		m_ImageController.lookupTableChanged();
	}

	public void setDefaultDistance(int value,String key){
		// "PAL" and "CL" store their defaults under the first synchronized key
		if(key.equals("PAL") || key.equals("CL")) 
			m_ImageController.setDefaultDistanceValue((Constant3D.getSynchronizedKeys(key))[0],value);
		else m_ImageController.setDefaultDistanceValue(key,value);
	}

	/**
	 * Same key redirection as setDefaultDistance: "PAL" and "CL" write under their first
	 * synchronized key, any other key is used as given.
	 */
	public void setDefaultThickness(int value,String key) {
		if(key.equals("PAL")|| key.equals("CL"))
			m_ImageController.setDefaultThicknessValue((Constant3D.getSynchronizedKeys(key))[0],value);
		else m_ImageController.setDefaultThicknessValue(key,value);
	}

	/**
	 * Same redirection again, for the cross-section width.
	 */
	public void setDefaultWidth(int value,String key) {
		if(key.equals("PAL") || key.equals("CL"))
			m_ImageController.setDefaultWidthValue((Constant3D.getSynchronizedKeys(key))[0],value);
		else m_ImageController.setDefaultWidthValue(key,value);
	}
	
	public void setDefaultGridSize(String key,int width,int height){ m_ImageController.setDefaultGridSize(key,width,height); }

	/**
	 * The controller's pixel size in millimetres.
	 */
	public double getPixelSize(){ return m_ImageController.getPixelSizeMM(); }

	
	public void setRotationAroundCross(boolean all) {
	}
	
	/**
	 * Builds the titled slider column for one view key: icons are picked by the key's color
	 * module, then the plane checks pick which sliders to build and their id constants. The key
	 * must match one of the plane checks, otherwise distance and thickness stay null when they are
	 * added below.
	 */
	public JPanel createPlaneSliceEditorPanel(
			IComponentValueReceiver receiver,
			String title2,
			String key) {
		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(title2));
		Color defaultBackgroundColor = UIManager.getColor("Panel.background") ;

		IconSlider distance=null,thickness=null,width=null;
		ImageIcon iWidth=null,iThickness=null,iDistance=null;
		// Blue keys get only layer icons; green and red keys get section distance and width icons
		// when the key is a cross-section key, and green panoramic keys get the panoramic
		// thickness icon.
		if (Constant3D.blueModule(key)){ 
			iThickness = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
			iDistance = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
		}

		else if (Constant3D.greenModule(key)) {
			if (Constant3D.panoramicOfThisModule(key,key))
				 	iThickness = ResImg3D.loadIcon("i_edit_pan_thickness.png");
			else	iThickness = ResImg3D.loadIcon("i_edit_layer_thickness_green.png"); 

			if ( Constant3D.crossSecOfThisModule(key, key) ) 
			{ 	iDistance = ResImg3D.loadIcon("i_edit_sec_dist_green.png");
			    	iWidth = ResImg3D.loadIcon("i_edit_sec_width_green.png");
			}
			else  iDistance = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
		} 
		else if (Constant3D.redModule(key)){
			iThickness = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
			if ( Constant3D.crossSecOfThisModule(key, key) ){
				 iWidth = ResImg3D.loadIcon("i_edit_sec_width_red.png");
				 iDistance = ResImg3D.loadIcon("i_edit_sec_dist_red.png");
			}
			else iDistance = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
		}
		
		// Every slider holds integer steps shown with a 0.1 label scale and this format, so a
		// distance of 121 reads as 12.1 mm.
		DecimalFormat nf = new DecimalFormat("0.0 mm"); 
		nf.setMultiplier(1);
		if ( Constant3D.axialOfThisModule(key, key) ){		
			
			distance = new IconSlider(AXIAL_DISTANCE,key,receiver,iDistance,1,121,m_ImageController.getDefaultDistanceValue(key));
			distance.setValueFormat(nf);
			distance.setLabelValueScale(0.1);
			distance.createVerticalPanel();

			thickness = new IconSlider(AXIAL_THICKNESS,key,receiver,iThickness,1,50,m_ImageController.getDefaultThicknessValue(key));
			thickness.setValueFormat(nf);
			thickness.setLabelValueScale(0.1);
			thickness.createVerticalPanel();

		}
		else if ( Constant3D.coronalOfThisModule(key, key) ){

			distance = new IconSlider(CORONAL_DISTANCE,key,receiver,iDistance,1,121,m_ImageController.getDefaultDistanceValue(key));
			distance.setValueFormat(nf);
			distance.setLabelValueScale(0.1);
			distance.createVerticalPanel();

			thickness = new IconSlider(CORONAL_THICKNESS,key,receiver,iThickness,1,50,m_ImageController.getDefaultThicknessValue(key));
			thickness.setValueFormat(nf);
			thickness.setLabelValueScale(0.1);
			thickness.createVerticalPanel();

		}
		else if ( Constant3D.sagittalOfThisModule(key, key) ){

			distance = new IconSlider(SAGITTAL_DISTANCE,key,receiver,iDistance,1,121,m_ImageController.getDefaultDistanceValue(key));
			distance.setValueFormat(nf);
			distance.setLabelValueScale(0.1);
			distance.createVerticalPanel();

			thickness = new IconSlider(SAGITTAL_THICKNESS,key,receiver,iThickness,1,50,m_ImageController.getDefaultThicknessValue(key));
			thickness.setValueFormat(nf);
			thickness.setLabelValueScale(0.1);
			thickness.createVerticalPanel();
		}
		else if ( Constant3D.panoramicOfThisModule(key, key) ){

			// The panoramic distance tops out at 120 instead of 121, and its thickness reaches 250
			// steps (25.0 mm) where the other planes stop at 50 (5.0 mm).
			distance = new IconSlider(PANORAMIC_DISTANCE,key,receiver,iDistance,1,120,m_ImageController.getDefaultDistanceValue(key));
			distance.setValueFormat(nf);
			distance.setLabelValueScale(0.1);
			distance.createVerticalPanel();

			thickness = new IconSlider(PANORAMIC_THICKNESS,key,receiver,iThickness,1,250,m_ImageController.getDefaultThicknessValue(key));
			thickness.setValueFormat(nf);
			thickness.setLabelValueScale(0.1);
			thickness.createVerticalPanel();
		}
		else if ( Constant3D.crossSecOfThisModule(key, key) ){ 
			distance = new IconSlider(CROSS_SEC_DISTANCE,key,receiver,iDistance,1,121,m_ImageController.getDefaultDistanceValue(key));
			distance.setValueFormat(nf);
			distance.setLabelValueScale(0.1);
			distance.createVerticalPanel();

			thickness = new IconSlider(CROSS_SEC_THICKNESS,key,receiver,iThickness,1,50,m_ImageController.getDefaultThicknessValue(key));
			thickness.setValueFormat(nf);
			thickness.setLabelValueScale(0.1);
			thickness.createVerticalPanel();

			// TMJ cross-section keys get no width slider; for the others the width runs from 10 to
			// 701 steps, 1.0 to 70.1 mm.
			if ( !Constant3D.keyOfTMJ(key)) {
				width = new IconSlider(CROSS_SEC_WIDTH,key,receiver,iWidth,10,701,m_ImageController.getDefaultWidthValue(key));
				width.setValueFormat(nf);
				width.setLabelValueScale(0.1);
				width.createVerticalPanel();
			}
		}
		// Panel order is distance, then width if built, then thickness.
		JPanel sp = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		sp.setBackground(defaultBackgroundColor);
		sp.add(distance.getPanel());
		if(width!=null)sp.add(width.getPanel());
		sp.add(thickness.getPanel());
		sp.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		panel.add(sp);
		return panel;
	}

	
	/**
	 * The 20 px strut indents the label to the same offset createSliderPanel gives its slider.
	 */
	public JPanel createLabelPanel(String text){
		JPanel p0 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		p0.add(Box.createHorizontalStrut(20));
		JLabel label =  new JLabel(text);
		p0.add(label);
	return p0;
	}
	
	/**
	 * Builds a horizontal slider with no view key, so unlike the plane sliders it is told apart
	 * only by comp; labelTrigger is passed to connectLabelToSlider.
	 */
	public IconSlider createSlider(
			IComponentValueReceiver receiver,
			int comp,
			ImageIcon icon,
			int iniValue,
			int min,
			int max,
			DecimalFormat nf,
			double labelValueScale,
			boolean labelTrigger){

		IconSlider s = new IconSlider(comp,null,receiver,icon,min,max,iniValue);
		s.setValueFormat(nf);
		s.setLabelValueScale(labelValueScale);
		s.setSliderWidth(SLIDER_WIDTH);
		s.connectLabelToSlider(labelTrigger);
		s.createHorizontalPanel();
	return s;
	}


	/**
	 * Wraps createSlider's panel behind the same 20 px indent used by createLabelPanel, so labels
	 * and sliders line up.
	 */
	public JPanel createSliderPanel(
			IComponentValueReceiver receiver,
			int comp,
			ImageIcon icon,
			int iniValue,
			int min,
			int max,
			DecimalFormat nf,
			double labelValueScale,
			boolean labelTrigger){

		JPanel p = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

		p.add(Box.createHorizontalStrut(20));
		IconSlider s = createSlider(receiver,comp,icon,iniValue,min,max,nf,labelValueScale,labelTrigger);
		p.add(s.getPanel());

		return p;
	}

}
