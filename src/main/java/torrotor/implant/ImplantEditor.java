/*
 * Builds the implant toolbar buttons for a 3D imaging UI and routes their clicks to the
 * ActionController, the Img3DModule dialogs and license checks. Adding mode and drawing mode are
 * kept mutually exclusive here. The controller reports them back through
 * actionModeChangePerformed, because the constructor registers this object under its UI key. Most
 * actions first acquire licensed feature 104 and unselect their button if that fails. Dialogs are
 * fetched lazily from the module and bound to the button that opened them. Handing out the panel
 * or button list marks the editor active, and conclude later switches the modes off and clears the
 * mode buttons.
 */
package torrotor.implant;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import belsatec.implant.AbutmentData;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.GuideReportDialog;

import cyrerex.LAFConstants;

import ralradex.types.RxProperties;

import sellemex.tools.IVoxelSource;

/***************************************************************
 * Controlling implant editing.
 * UI components are connected to ActionController.
 ***************************************************************/
public class ImplantEditor implements ActionModeChangeListener {
	ImageController m_ImageController;
	ActionController m_Controller;
	/**
	 * Buttons made by createButton with isModeButton set. deselectButtons clears only these, so
	 * buttons built directly by ButtonFactory (IOS import, guide design, report) are not in it.
	 */
	private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<>();
	/**
	 * Ordered buttons handed to the toolbar panel and to callers of getButtonList. It is filled in
	 * createPanel, so viewer mode leaves out the buttons guarded there.
	 */
	private LinkedList<AbstractButton> m_ButtonList;
	
	
	private ImplantLibraryDlg m_ImplantLibDlg;
	private ImplantPropertiesDlg m_ImplantPropDlg;
	private HUDlg m_HUDlg;
	private AbutmentDialog m_AbutmentDlg;
	private Img3DModule m_Img3DModule;
	private AbstractUI m_UI;
	Frame m_DialogOwner;
	
	private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
	/**
	 * Local mirror of the controller's adding and drawing states. The actions never leave both
	 * true, because turning one on switches the other off first.
	 */
	private boolean m_AddingMode = false;
	private boolean m_DrawingMode = false;
	private JToggleButton m_AddingButton;
	private JToggleButton m_DrawButton;
	private JToggleButton m_PropDlgButton;
	private JToggleButton m_LibDlgButton;
	private JToggleButton m_ListDlgButton;
	private JToggleButton m_HUDlgButton;
	private JToggleButton m_CrownDlgButton;
	private JToggleButton m_AbutmentEditButton;
	protected JToggleButton m_GuideModeButton;
	protected JToggleButton m_ImplantReportButton;
	/**
	 * Set when the toolbar is handed out or a mode is turned on. conclude acts only while it is
	 * true, and clears it.
	 */
	private boolean m_Activated = false;
	private String m_UIKey;
	private boolean m_IsViewer = false;

	


	public ImplantEditor(	AbstractUI ui,
							Frame dialogOwner,
							Img3DModule img3DModule,
							ImageController imageController,
							ActionController controller,
							String uiKey,
							boolean addButtonsToPanel) {
		m_UI = ui;
		m_ImageController = imageController;
		m_Controller = controller;
		m_UIKey = uiKey;
		// The listener is registered under the same key that every setImplantAdding and
		// setImplantDrawing call here uses.
		m_Controller.addModeChangeListener(m_UIKey,this);
		m_DialogOwner = dialogOwner;
		// The viewer flag is read once. It decides in createPanel which buttons exist, and
		// openLibraryDlg uses it to avoid the crown button that viewer mode never creates.
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		m_Img3DModule = img3DModule;
		createPanel(addButtonsToPanel);
	}
	
    private void createPanel(boolean addButtonsToPanel) {
        Action action = null;
        boolean isModeButton = true;
        boolean toggleButton = true;
        
        m_ButtonList = new LinkedList<>();

		// ********************
		// Integrate IOS
		// ********************
		action = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onImportIOS(e);
				
			}
		};
		AbstractButton button = ButtonFactory.createTbButton(action,
				ResImg3D.loadIcon("i_imp_planscan.png"),
				null,
				ResImg3D.loadIcon("i_imp_planscan_s.png"),
				ResImg3D.TIP_FIT_MODEL, "ResImg3D.TIP_FIT_MODEL",false);
		// The IOS import button is built by ButtonFactory rather than createButton, so it is never
		// a mode button. In viewer mode it is built but not listed.
		if(!m_IsViewer)
			m_ButtonList.add(button);

        // *************
        // Adding mode
        // *************
        action = new AbstractAction() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// The event source is the toggle itself, and its selected state has already
				// flipped when the action runs. isSelected therefore tells whether the user turned
				// the mode on or off.
				JToggleButton button = (JToggleButton)e.getSource();
				
				// If the license is refused, the button is unselected again, so the click leaves
				// the mode off.
				if(!acquire3DImplantLicense(button)) {
					return;
				}
				if (button.isSelected()){
					// When switching from drawing to adding, the controller is told to stop
					// drawing first. Then every other mode button is cleared, including the draw
					// button and any dialog buttons.
					if (m_DrawingMode) {
						// turn off drawing mode
						m_Controller.setImplantDrawing(m_UIKey, false);
						deselectButtons(button);
						m_DrawingMode = false;
					}
					m_Activated = true;
					m_Controller.setImplantAdding(m_UIKey, true);
					m_AddingMode = true;
				} else {
					m_Controller.setImplantAdding(m_UIKey, false);
					m_AddingMode = false;
				}
			}
		};
		m_AddingButton = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_add_implant.png"), ResImg3D.loadIcon("i_add_implant_s.png"), null,
										ResImg3D.L_ADD_IMLANT, "ResImg3D.L_ADD_IMLANT", isModeButton, toggleButton);
		m_ButtonList.add(m_AddingButton);
		UsageTrackingTools.register(m_AddingButton, "ResImg3D.L_ADD_IMLANT", "ImplantEditor");

        // ***********
        // Draw mode
        // ***********
        action = new AbstractAction() {
			@Override
            public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton)e.getSource();
				
				if(!acquire3DImplantLicense(button)) {
					return;
				}
				if (button.isSelected()){
					// Mirrors the adding branch: adding is stopped in the controller and all mode
					// buttons except this one are cleared before drawing starts.
					if (m_AddingMode) {
						// turn off adding mode
						m_Controller.setImplantAdding(m_UIKey, false);
						deselectButtons(button);
						m_AddingMode = false;
					}
					m_Activated = true;
					m_Controller.setImplantDrawing(m_UIKey, true);
					m_DrawingMode = true;
				} else {
					m_Controller.setImplantDrawing(m_UIKey, false);
					m_DrawingMode = false;
				}
			}
		};
		m_DrawButton = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_draw_implant.png"), ResImg3D.loadIcon("i_draw_implant_s.png"), null,
										ResImg3D.L_DRAW_IMPLANT, "ResImg3D.L_DRAW_IMPLANT", isModeButton, toggleButton);
		m_ButtonList.add(m_DrawButton);
		UsageTrackingTools.register(m_DrawButton, "ResImg3D.L_DRAW_IMPLANT", "ImplantEditor");
				
        // ***********
        // Properties dialog
        // ***********
        action = new AbstractAction() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// The license check uses the field rather than the event source. Both point at the
				// same button once createPanel has returned.
				if(!acquire3DImplantLicense(m_PropDlgButton)) {
					return;
				}
				openPropertiesDlg(false);
			}
		};
		// The properties button is registered as a mode button but is not added to m_ButtonList,
		// so the toolbar built below does not contain it.
		m_PropDlgButton = (JToggleButton)createButton(action, ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), null,
												ResImg.L_PROPERTIES, "ResImg.L_PROPERTIES", isModeButton, toggleButton);
		UsageTrackingTools.register(m_PropDlgButton, "ResImg.L_PROPERTIES", "ImplantEditor");

        // ***********
        // Library editor dialog
        // ***********
        action = new AbstractAction() {
			@Override
            public void actionPerformed(ActionEvent e) {
				if(!acquire3DImplantLicense(m_LibDlgButton)) {
					return;
				}
				openLibraryDlg(false);
			}
		};
		m_LibDlgButton = (JToggleButton)createButton(action,
												ResImg.loadIcon("i_implant_library.png"),
												ResImg.loadIcon("i_implant_library_s.png"),
												null,
												ResImg.L_IMPLANT_LIBRARY, "ResImg.L_IMPLANT_LIBRARY",
												isModeButton,
												toggleButton);
		m_ButtonList.add(m_LibDlgButton);
		UsageTrackingTools.register(m_LibDlgButton, "ResImg.L_IMPLANT_LIBRARY", "ImplantEditor");
		
        // ****************
        // Analyze/verification dialog
        // ****************
        action = new AbstractAction() {
			@Override
            public void actionPerformed(ActionEvent e) {
				if(!acquire3DImplantLicense(m_HUDlgButton)) {
					return;
				}
				// openHUDlg has no license check of its own, so the verification dialog is
				// licensed here.
				openHUDlg();
			}
		};
		m_HUDlgButton = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_implant_analyze.png"), ResImg3D.loadIcon("i_implant_analyze_s.png"), null,
												ResImg3D.L_VERIFICATION, "ResImg3D.L_VERIFICATION",
												isModeButton, toggleButton);
		m_ButtonList.add(m_HUDlgButton);
		UsageTrackingTools.register(m_HUDlgButton, "ResImg3D.L_VERIFICATION", "ImplantEditor");


		// ****************
		// Crown library dialog
		// ****************
		if(!m_IsViewer) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!acquire3DImplantLicense(m_CrownDlgButton)) {
						return;
					}
					openLibraryDlg(true);
				}
			};
			m_CrownDlgButton = (JToggleButton) createButton(action, ResImg.loadIcon("i_crown_dlg.png"), ResImg.loadIcon("i_crown_dlg_s.png"), null,
															ResImg.L_CROWN_LIBRARY, "ResImg.L_CROWN_LIBRARY", isModeButton, toggleButton);
			m_ButtonList.add(m_CrownDlgButton);
			UsageTrackingTools.register(m_CrownDlgButton, "ResImg.L_CROWN_LIBRARY", "ImplantEditor");
		}

        // ****************
        // Abutment editor
        // ****************
        // for viewer, only for dev env
        boolean isDevEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
        // The abutment editor, guide design and report buttons exist for non-viewers. For viewers
        // they exist only when the dev-environment property is set.
        if(!m_IsViewer || isDevEnv) {
	        action = new AbstractAction() {
				@Override
	            public void actionPerformed(ActionEvent e) {
					if(!acquire3DImplantLicense(m_AbutmentEditButton)) {
						return;
					}
					
	                // The dialog is fetched from the module on the first click and reused for
	                // later clicks.
	                if (m_AbutmentDlg == null){
	    				m_AbutmentDlg = m_Img3DModule.getAbutmentDialog();
	    			}
	                // The rest runs later on the event thread, after this action returns. The
	                // toggle's selected state read at that point decides whether the dialog is
	                // shown or hidden.
	                SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							if(m_AbutmentDlg.isImplantSelected()) {
			                	IVoxelSource voxSource = m_Controller.getAbutmentVoxelSource();
			                	IVoxelSource currentAbutmentData = voxSource != null ? voxSource : null;
		                		if (currentAbutmentData != null){
		                			// This is an exact class comparison, so a subclass of
		                			// AbutmentData also counts as unknown and resets the dialog
		                			// with true. A null source resets it with false.
		                			if (currentAbutmentData.getClass() == AbutmentData.class)
		                				m_AbutmentDlg.setAbutmentData((AbutmentData)currentAbutmentData);
		                			else 
		                				m_AbutmentDlg.resetAbutment(true);//unknown abutment
		                		} else 
		                			m_AbutmentDlg.resetAbutment(false);//no abutment voxel source

			    				// The dialog is bound to this button before it is shown or hidden
			    				// according to the button's current selection.
			    				m_AbutmentDlg.setSource(m_AbutmentEditButton);
			    				m_AbutmentDlg.setDlgVisible(m_AbutmentEditButton.isSelected());
							}else {
								// Without a selected implant the editor is not opened: the user
								// gets a message and the button is unselected.
								JOptionPane.showMessageDialog(
										m_DialogOwner,
										ResImg.M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR,
										ResImg.L_ABUTMENT_EDITOR,
										JOptionPane.INFORMATION_MESSAGE);
								m_AbutmentEditButton.setSelected(false);
							}
						}

	                });
				}
			};
			m_AbutmentEditButton = (JToggleButton)createButton(action,
					ResImg.loadIcon("i_abutment.png"),
					ResImg.loadIcon("i_abutment_s.png"),
					null,
					ResImg.L_ABUTMENT_EDITOR, "ResImg.L_ABUTMENT_EDITOR",
					isModeButton, toggleButton);
			m_ButtonList.add(m_AbutmentEditButton);
			UsageTrackingTools.register(m_AbutmentEditButton, "ResImg.L_ABUTMENT_EDITOR", "ImplantEditor");

			// ****************
			// Guide design mode
			// ****************
			boolean bEnableImplantGuide = m_Img3DModule.m_App.isFeatureLicensed(159);
			if (bEnableImplantGuide) {
				action = new AbstractAction() {
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
						// Licenses are acquired only when guide mode is being turned on: first
						// feature 104, then a seat of feature 159. If no seat is free, a message
						// is shown and the button is unselected.
						if (m_GuideModeButton.isSelected()) {
							if (!acquire3DImplantLicense(m_GuideModeButton)) {
								return;

							}
							boolean bUsersLeft = m_Img3DModule.m_App.acquireLicensedFeature(159);
							if (!bUsersLeft) {
								JOptionPane.showMessageDialog(	m_DialogOwner,
													ResImg3D.MSG_NO_AVAILABLE_IMPLANT_GUIDE_LICENSES,
													ResImg3D.L_GUIDE_DESIGN,
													JOptionPane.INFORMATION_MESSAGE);
								m_GuideModeButton.setSelected(false);
								return;
							}
						}
						// archMode receives the new selection state. If it reports failure, the
						// seat of feature 159 is released and a selected button is unselected. For
						// example, turning the mode on while archMode returns false acquires 159,
						// then releases it and leaves the toggle off.
						boolean res = m_Img3DModule.getCurrentUI().archMode(m_GuideModeButton.isSelected(), true);
						if (!res)
							m_Img3DModule.m_App.releaseLicensedFeature(159);
						if (!res && m_GuideModeButton.isSelected())
							m_GuideModeButton.setSelected(false);
					}
				};
				isModeButton = false;
				button = ButtonFactory.createTbButton(	action,
														ResImg3D.loadIcon("i_implant_guide.png"),
														null,
														ResImg3D.loadIcon("i_implant_guide_s.png"),
														ResImg3D.L_GUIDE_DESIGN, "ResImg3D.L_GUIDE_DESIGN",
														toggleButton);
				button.setSelected(false);
				m_GuideModeButton = (JToggleButton) button;
				m_ButtonList.add(m_GuideModeButton);
				UsageTrackingTools.register(m_GuideModeButton, "ResImg3D.L_GUIDE_DESIGN", "ImplantEditor");
			}

			// ****************
			// Report generation for Guide Design
			// ****************
			action = new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// The printing permission is checked before the license, so an unauthorized
					// user never acquires feature 104 through this button.
					if(!m_Img3DModule.m_App.getPermissionService().authorizedForPrinting())
						return;
					
					if(!acquire3DImplantLicense(m_ImplantReportButton)) {
						return;
					}
					
					// Only the selecting click does any work; unselecting the button does nothing.
					// Each successful click builds a new report dialog.
					if (m_ImplantReportButton.isSelected()){
						// With no visible implant the report is refused and the button is reset,
						// so it can be pressed again.
						if (!implantsAreVisible()){
							JOptionPane.showMessageDialog(	m_DialogOwner,
												ResImg3D.L_NO_IMPLANTS_VISIBLE,
												ResImg3D.L_IMPLANT_REPORT,
												JOptionPane.INFORMATION_MESSAGE);
							m_ImplantReportButton.setSelected(false);
						}else{
							GuideReportDialog reportDlg = new GuideReportDialog(m_UI, m_DialogOwner, m_Img3DModule.m_App.getBaseProxy(), m_ImageController, m_Img3DModule.m_App.getCurrentPatient());
							reportDlg.setVisible(true);
						}
					} 
				}
			};

			
			button = ButtonFactory.createTbButton(	action,
					ResImg3D.loadIcon("i_generate_pdf.png"),
					null,
					ResImg3D.loadIcon("i_generate_pdf_s.png"),
					ResImg3D.L_IMPLANT_REPORT, "ResImg3D.L_IMPLANT_REPORT",
					toggleButton);
			
			button.setSelected(false);
			m_ImplantReportButton = (JToggleButton) button;
			m_ButtonList.add(m_ImplantReportButton);
			UsageTrackingTools.register(m_ImplantReportButton, "ResImg3D.L_IMPLANT_REPORT", "ImplantEditor");
		}
        
		// When this is false, m_ButtonPanel stays empty and the buttons are reachable only through
		// getButtonList.
		if(addButtonsToPanel) {
	        int buttonsPerRow = 6;
			JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_IMPLANTS, m_ButtonList, -6,
									RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT,
									RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S4,
									true,
									false);
			
			m_ButtonPanel.add(tbg0);
			
	
			m_ButtonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_ButtonPanel.setOpaque(false);
			m_ButtonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		}
    }
    

    /**
     * Returns true as soon as one visible model is an implant. Abutments, segmented teeth and
     * generic crowns do not count, and an empty map gives false. For example, a visible abutment
     * plus a hidden implant gives false.
     */
    private boolean implantsAreVisible(){
    	boolean areImplants = false;
		for (Integer key : m_ImageController.getImplants().keySet()){
			ImplantModel im = m_ImageController.getImplants().get(key);
			if (im.isVisible() &&
				!im.isAbutment() &&
				!im.isSegmentedTooth() &&
				!im.isGenericCrown())
				{
					areImplants = true;
					break;
				}
		}
		return areImplants;
    }

    //*******************
    // ActionModeChange
    //*******************
	@Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// Event IDs are matched as raw numbers. 3 updates adding, 4 updates drawing, 27 and 32
		// clear both, and 22 opens the properties dialog; other IDs are ignored. setSelected does
		// not fire the buttons' actions, so the controller is not called back.
		int id = event.getID();
		boolean on = event.on();
		
		if (id == 3){
			m_AddingMode = on;
			m_AddingButton.setSelected(on);
		} else if (id == 4){
			m_DrawingMode = on;
			m_DrawButton.setSelected(on);
		} else if (id == 32 ||
				  id == 27) {
			m_AddingMode = false;
			m_AddingButton.setSelected(false);
			m_DrawingMode = false;
			m_DrawButton.setSelected(false);
		} else if (id == 22) {
			// Passing true shows the dialog even though the properties button is not selected.
			openPropertiesDlg(true);
		}
	}
		
	//********************
	// Open implant properties dialog
	//********************
	public void openPropertiesDlg(boolean outSideCall) {
		// Passing null means a refused license leaves every button unchanged.
		if(!acquire3DImplantLicense(null)) {
			return;
		}
				
		if (m_ImplantPropDlg == null){
			m_ImplantPropDlg = m_Img3DModule.getImplantPropertiesDialog();
		}
		//init dialog
		if(m_ImplantPropDlg.setValues()) {
			m_ImplantPropDlg.setSource(m_PropDlgButton);
			// When called from actionModeChangePerformed, outSideCall is true and the dialog
			// opens. When called from the button, the dialog follows the toggle, so unselecting
			// hides it.
			m_ImplantPropDlg.setVisible(outSideCall || m_PropDlgButton.isSelected());
		} else
			m_PropDlgButton.setSelected(false);
	}

	//********************
	// Open implant Library editor dialog
	//********************
	
	public void openLibraryDlg(boolean crown) {
		// The current cursor is saved and replaced by a wait cursor while the dialog is prepared,
		// then restored at the end.
		Cursor cc = m_Img3DModule.getMainPanel().getCursor();
		m_Img3DModule.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// One dialog serves both the implant library and the crown library. The crown flag picks
		// the tab and which button owns the dialog.
		if (m_ImplantLibDlg == null){
			m_ImplantLibDlg = m_Img3DModule.getImplantLibraryDialog();
		}
		if (crown){
			// If the dialog is closed, the crown button is bound, the tab is switched and the
			// dialog is shown or hidden by the button's selection. openCrownTab is called both
			// before and after setVisible.
			if (! m_ImplantLibDlg.isVisible()){
				m_ImplantLibDlg.setSource(m_CrownDlgButton);
				m_ImplantLibDlg.openCrownTab();
				m_ImplantLibDlg.setVisible(m_CrownDlgButton.isSelected());
				m_ImplantLibDlg.openCrownTab();
			} else {
				m_LibDlgButton.setSelected(false);
				m_ImplantLibDlg.openCrownTab();
				m_ImplantLibDlg.setSource(m_CrownDlgButton);
			}
		} else {
			if (! m_ImplantLibDlg.isVisible()){
				m_ImplantLibDlg.setSource(m_LibDlgButton);
				m_ImplantLibDlg.openLibraryTab(true);
				m_ImplantLibDlg.setVisible(m_LibDlgButton.isSelected());
			} else {
				// The crown button does not exist in viewer mode, so it is touched only outside
				// it.
				if(!m_IsViewer) {
					m_CrownDlgButton.setSelected(false);
				}
				m_ImplantLibDlg.openLibraryTab(true);
				m_ImplantLibDlg.setSource(m_LibDlgButton);
			}
		}
		m_Img3DModule.getMainPanel().setCursor(cc);
	}
	//*****************************
	//Open verification/analyze dialog
	//*********************************
	public void openHUDlg() {
		// The dialog is fetched lazily from the module and reused.
		if (m_HUDlg == null){
			m_HUDlg =  m_Img3DModule.getHUDlg();
		}
		//init dialog
		if(m_HUDlg.setValues()) {
			// After a successful init, the controller's centric view mode is set before the dialog
			// is bound and shown according to the button's state. If init fails, the button is
			// reset.
			m_Controller.setCentricViewMode("C", false , false);
			m_HUDlg.setSource(m_HUDlgButton);
			m_HUDlg.setVisible(m_HUDlgButton.isSelected());
		}
		else
		{
			m_HUDlgButton.setSelected(false);
		}
	}

	
	
	public void openDropDown() {
	}
	

	
	/**
	 * Handing out the panel or the list marks the editor active, which is what allows conclude to
	 * act.
	 */
	public JPanel getPanel() {
		m_Activated = true;
		return m_ButtonPanel;
	}
	
	public LinkedList<AbstractButton> getButtonList(){
		m_Activated = true;
		return m_ButtonList;
	}
	
	/**
	 * Acts at most once per activation. Adding and drawing modes are switched off in the
	 * controller, then every mode button is unselected.
	 */
	public void conclude() {
		if (m_Activated){
			m_Activated = false;
			// Each mode is turned off in the controller only if its local flag says it is on.
			if (m_AddingMode){
				m_Controller.setImplantAdding(m_UIKey, false);
				m_AddingButton.setSelected(false);
				m_AddingMode = false;
			}
			if (m_DrawingMode){
				m_Controller.setImplantDrawing(m_UIKey, false);
				m_DrawButton.setSelected(false);
				m_DrawingMode = false;
			}
			// A null argument excludes nothing, so every mode button is cleared, dialog buttons
			// included.
			deselectButtons(null);
		}
	}

	/**
	 * Clears every registered mode button except the one given. setSelected changes the state
	 * without firing the buttons' actions.
	 */
	private void deselectButtons(AbstractButton excluded) {
		for (AbstractButton button : m_ModeButtons) {
			if (button != excluded)
				button.setSelected(false);
		}
	}

	/**
	 * Builds a plain icon button whose size is fixed to the icon's pixel size, and registers it as
	 * a mode button when asked. toggleButton chooses JToggleButton over JButton.
	 */
	private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
											String toolTip, String textForTracking,
											boolean isModeButton, boolean toggleButton) {
		// The tooltip is set on the Action, and the button built from that Action takes it up.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		AbstractButton button = null;
		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		// The selected icon also serves as the pressed icon and the rollover-selected icon.
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(selectedIcon);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		button.putClientProperty("trackName", textForTracking);

		if (isModeButton) {
            // Mode buttons are deselected together in deselectButtons
            m_ModeButtons.add(button);
        }

        // icon must be non-null. For a 32x32 icon, the minimum, preferred and maximum sizes all
        // become 32x32, so layouts cannot stretch the button.
        Image image = icon.getImage();
		int w = image.getWidth(null);
        int h = image.getHeight(null);
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		
		return button;
	}

	
	/**
	 * Asks the application for licensed feature 104 on every call. If it is refused, a warning is
	 * shown over m_UI and the given toggle, if any, is unselected.
	 */
	private boolean acquire3DImplantLicense(JToggleButton btn) {
		if(m_Img3DModule.m_App.acquireLicensedFeature(104)) {
			return true;
		} else {
			// could not get license
			JOptionPane.showMessageDialog(
					m_UI,
					ResApp.MSG_MAX_NUM_USERS_REACHED,
					ResApp.T_CANT_GET_LICENSE,
					JOptionPane.WARNING_MESSAGE);
			if (btn != null)
				btn.setSelected(false);
			return false;
		}
	}

	/**
	 * Returns a command that presses the guide button only if it exists, is enabled and is not
	 * already on, so running it twice does not switch guide mode off. doClick runs the button's
	 * own action, license checks included.
	 */
	public IRxCommand getCommandLaunchGuideDesign() {
		return new RxSwingCommand(() -> {
			if (m_GuideModeButton != null && m_GuideModeButton.isEnabled() && !m_GuideModeButton.isSelected()) {
				m_GuideModeButton.doClick();
			}
		});
	}
	/**
	 * Uses the same pattern for the library button, whose action opens the library dialog on its
	 * library tab.
	 */
	public IRxCommand getCommandLaunchImplantLibrary() {
		return new RxSwingCommand(() -> {
			if (m_LibDlgButton != null && m_LibDlgButton.isEnabled() && !m_LibDlgButton.isSelected()) {
				m_LibDlgButton.doClick();
			}
		});
	}
}
