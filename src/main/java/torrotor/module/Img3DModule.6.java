package torrotor.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;

/**
 * Panel for the 3D imaging module. It acts as its own image-load listener, 3D imaging services,
 * cloud steward and lifecycle handler.
 */
public class Img3DModule extends RxPanel 
						 implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{
	/**
	 * The base proxy instance.
	 */
	public IBaseProxy						m_BaseProxy;
	
	/**
	 * The application instance.
	 */
	public IRxApplication 					m_App;
	
	/**
	 * The settings instance
	 */
	private SettingsDelegator				m_SettingsDelegator;
	
	/**
	 * The imaging service instance
	 */
	private IImagingServices				m_ImagingServices;
	
	// Buttons
	protected AbstractButton				m_ButtonExport;
	protected AbstractButton				m_ButtonExportSTL;
	protected AbstractButton				m_ButtonPrint;
	protected AbstractButton				m_ButtonReset3DView;
	protected AbstractButton				m_ButtonIOScanImport;
	public AbstractButton					m_ButtonProperties;
	protected AbstractButton				m_ButtonRadiology;
	private AbstractButton					m_ButtonImport;
	private AbstractButton					m_ButtonCaptureCBCT;
	private AbstractButton					m_ButtonCaptureImpression;
	private AbstractButton					m_ButtonEliminateArtifacts;
	protected AbstractButton				m_ButtonStitch;
	protected AbstractButton				m_ButtonDicomPrint;
	protected AbstractButton				m_ButtonDicomStorage;
	protected AbstractButton				m_ButtonLaunchApp;
	
	// Launch buttons
	protected AbstractButton				m_ButtonLaunchCodiagnostix;
	protected AbstractButton				m_ButtonLaunchDolphin;
	protected AbstractButton				m_ButtonLaunchNobel;
	protected AbstractButton				m_ButtonLaunchSimplant;
	protected AbstractButton				m_ButtonSave2D;
	protected AbstractButton				m_ButtonSave3DView;
	protected AbstractButton				m_ButtonExportTo3DDiagnostix;
	protected AbstractButton				m_ButtonExportTo360Imaging;
	protected AbstractButton				m_ButtonExportToMaestro;
	protected AbstractButton				m_ButtonCeph;
	protected AbstractButton				m_ButtonCloud;
	protected AbstractButton				m_ButtonDDXCloud;
	protected AbstractButton				m_SelectImage;
	protected AbstractButton				m_ButtonDeleteImage;
	
	/**
	 * Button groups. A button may sit in m_Buttons and in one group list, and after createButtons
	 * m_Buttons ends with a null entry.
	 */
	protected LinkedList<AbstractButton>	m_CaptureButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	m_Buttons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	m_InputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	m_OutputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	m_ExportButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	m_ViewButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	m_ImageButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	m_LaunchButtons = new LinkedList<AbstractButton>();
			
	
	/**
	 * The combo box
	 */
	public JComboBox<String>				m_ComboImageList;
	
	/**
	 * The minimum stitch x and y
	 */
	private double							m_MinStitchX = 1000;
	/**
	 * Both minimums start at 1000. The manual stitch action zeroes them.
	 */
	private double							m_MinStitchY = 1000;
	

	/**
	 * Creates the buttons
	 */
	protected void createButtons()
	{
		// Check if the 3Ddiagnostix button should be enabled
		boolean implantEnabled = m_App.isFeatureLicensed(104);
		
		// Button capture cbct
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean artefactElim = false;
				// When the Viso capture property is set, the capture goes through
				// m_ImagingServices.onCaptureViso instead of onCaptureCBCT, and artefactElim is
				// not used.
				boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
				if(isViso)
				{
					m_ImagingServices.onCaptureViso();
				}
				else
				{
					onCaptureCBCT(false, artefactElim, null, false);
				}
			}
		};
		m_ButtonCaptureCBCT = XRayModule.createButton( action, ResImg3D.loadIcon("i_xpan.png"), 
										   ResImg3D.loadIcon("i_xpan_s.png"), null, 
										   ResImg3D.TIP_CAPTURE, false, false,
						  				   ResImg.L_TB_3DH_CAPTURE,
						  				   "ResImg.L_TB_3DH_CAPTURE" );
		
		// Each button goes into m_Buttons and usually one group list. The lists are never cleared
		// here, so running createButtons twice would append a second set.
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);
		
		// Button capture impression
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Impression capture differs from the plain CBCT button only in the last argument,
				// which is true here.
				onCaptureCBCT(false, false, null, true);
			}
		};
		m_ButtonCaptureImpression = XRayModule.createButton( action, ResImg3D.loadIcon("i_ximpression.png"), 
										   ResImg3D.loadIcon("i_ximpression_s.png"), null, 
										   ResImg3D.TIP_IMPRESSION_CAPTURE, false, false,
						  				   ResImg3D.L_IMPRESSION_CAPTURE,
						  				   "ResImg3D.L_IMPRESSION_CAPTURE" );
		
		m_Buttons.add(m_ButtonCaptureImpression);
		m_CaptureButtons.add(m_ButtonCaptureImpression);
		
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				boolean artefactElim = true;
				// Artefact elimination uses the same capture call as the plain CBCT button, with
				// the second argument set to true.
				onCaptureCBCT(false, artefactElim, null, false);
			}
		};
		
		m_ButtonEliminateArtifacts = XRayModule.createButton( action,
				ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"),
				null, ResImg3D.TIP_ARTEFACT_REMOVAL, false, false,
				ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL" );

		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);
		
		// Buttons for stitching(man)
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The stitch minimums start at 1000. This manual action sets both to 0 before
				// calling onStitch, and nothing here sets them back.
				m_MinStitchX = 0; 
				m_MinStitchY = 0; 
				onStitch(null, false);
			}
		};
		// The medical property switches only the icon pair; the tooltip and label are the same in
		// both branches.
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) )
		{
			m_ButtonStitch = XRayModule.createButton( action, 
					ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), null, 
					ResImg3D.TIP_STITCHING, false, false,
					ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING" );
		}
		else
		{
			m_ButtonStitch = XRayModule.createButton( action,
					ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), null, 
					ResImg3D.TIP_STITCHING, false, false,
					ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING" );
		}
		m_Buttons.add(m_ButtonStitch);
		m_CaptureButtons.add(m_ButtonStitch);

		// Button import multi frame file
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 1 performed... onImport3DFiles");
				
				// The import runs on a new thread so the Swing event thread is not blocked.
				// onImport3DFiles therefore runs off the event thread.
				Thread import3DThread = new Thread(new Runnable()
				{
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		
		AbstractButton button = XRayModule.createButton( action,
				ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"),
				null, ResImg3D.TIP_IMPORT_MF, false, false,
				ResImg.L_TB_3DH_IMPORT_MF, "ResImg.L_TB_3DH_IMPORT_MF" );
		
		// Button import from single frames folder
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 2 performed... onImport3DFiles");
				
				Thread import3DThread = new Thread(new Runnable()
				{
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		
		button = XRayModule.createButton( action,
				ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"),
				null, ResImg3D.TIP_IMPORT_SF, false, false,
				ResImg.L_TB_3DH_IMPORT_SF, "ResImg.L_TB_3DH_IMPORT_SF" );
		
		// Button import
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 3 performed... onImport3DFiles");
				
				Thread import3DThread = new Thread(new Runnable()
				{
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		
		m_ButtonImport = XRayModule.createButton( action,
				ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
				null, ResImg3D.TIP_3D_IMPORT, false, false,
				ResImg.L_IMPORT, "ResImg.L_IMPORT" );
		
		// The licence check result is not stored, so this call does not affect which buttons are
		// listed.
		m_App.isFeatureLicensed(127);
		
		m_Buttons.add(m_ButtonImport);
		// Index 0 places the import button first in m_InputButtons.
		m_InputButtons.add(0, m_ButtonImport);
		
		// Button import intraoral scan for fitting in implant plan
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onImportIOS(e);
			}
		};
		m_ButtonIOScanImport = XRayModule.createButton( action,
				ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"),
				null, ResImg3D.TIP_FIT_MODEL, false, false, 
                ResImg3D.L_FIT_MODEL, "ResImg3D.L_FIT_MODEL" );
		
		// The intraoral scan import goes only into m_Buttons, not into any group list.
		m_Buttons.add(m_ButtonIOScanImport);
		
		// Exports
		
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onExportImage(false, false);
			}
		};
		m_ButtonExport = XRayModule.createButton( action,
				ResImg.loadIcon("i_export_32.png"), ResImg.loadIcon("i_export_32_s.png"),
				null, ResImg3D.TIP_EXPORT, false, false,
				ResImg.L_TB_3DH_EXPORT, "ResImg.L_TB_3DH_EXPORT" );
		
		m_Buttons.add(m_ButtonExport);
		m_ExportButtons.add(m_ButtonExport);
		
		// Button print
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onPrint(e);
			}
		};
		m_ButtonPrint = XRayModule.createButton( action, 
												 ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), 
												 null, 
												 ResImg.TIP_PRINT_EDITOR, 
												 false, false,
						  				   		 ResImg.L_TB_3DH_PRINT_EDITOR,
						  				   		 "ResImg.L_TB_3DH_PRINT_EDITOR" );
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);
		
		// Button dicom print
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDicomPrint();
			}
		};
		m_ButtonDicomPrint = XRayModule.createButton( action, 
												  ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), 
												  null, 
												  ResImg.TIP_DICOM_PRINT_EDITOR, 
												  false, false,
						  				   		  ResImg.L_TB_3DH_DICOM_PRINT,
						  				   		  "ResImg.L_TB_3DH_DICOM_PRINT" );
		// Either licence 107 or 108 lists DICOM print. DICOM storage below needs 108 alone.
		boolean dicomprintEnabled = m_App.isFeatureLicensed(107); 
		boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
		if(dicomprintEnabled || dicomfullEnabled )
		{
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}
		
		// Button dicom storage
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDicomStorage();
			}
		};
		m_ButtonDicomStorage = XRayModule.createButton( action, 
												   ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), 
												   null, 
												   ResImg.TIP_DICOM_STORAGE, 
												   false, false,
						  				   		   ResImg.L_TB_3DH_DICOM_STORAGE, 
						  				   		   "ResImg.L_TB_3DH_DICOM_STORAGE" );
		if( dicomfullEnabled )
		{
			m_Buttons.add( m_ButtonDicomStorage );
			m_OutputButtons.add( m_ButtonDicomStorage );
		}
		
		// Button launch application
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onLaunchApp( (Component) e.getSource() );
			}
		};
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// When a default launch target with a name exists, its name becomes the tooltip. Otherwise
		// the generic launch tip stays.
		LaunchTarget target = DbTools.getDefaultLaunchTarget( m_BaseProxy, 0, null, 8 );
		if( target!=null && target.getName()!=null )
		{
			launchToolTip = target.getName();
		}
		m_ButtonLaunchApp = XRayModule.createButton( action, 
												ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), 
												null, 
												ResImg.TIP_LAUNCH_APP, 
												false, false,
						  				   		ResImg.L_TB_3DH_LAUNCH, 
						  				   		"ResImg.L_TB_3DH_LAUNCH" );
		// This replaces the tooltip passed to createButton, so launchToolTip is the one shown.
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);
		
		// Button export STL
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onExportImageSTL();
			}
		};
		m_ButtonExportSTL = XRayModule.createButton( action, 
						ResImg.loadIcon("icon_plan_stl_export.png"), ResImg.loadIcon("icon_plan_stl_export_s.png"), 
						null, 
						"Export Objects as STLs", 
						false, false,
		  				"Exp. Objects", 
		  				"Exp. Objects" );
		m_Buttons.add(m_ButtonExportSTL);
		m_OutputButtons.add(m_ButtonExportSTL);
		
		// Button cloud export
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCloudExport(null, false);
			}
		};
		m_ButtonCloud = XRayModule.createButton( action, 
										   ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), 
										   null, 	
										   ResImg.TIP_EXPORT_CLOUD, false, false,
						  				   ResImg.L_TB_H_CLOUD_EXPORT, "ResImg.L_TB_H_CLOUD_EXPORT" );
		
		// DDX Cloud
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDDXExport();
			}
		};

		m_ButtonDDXCloud = XRayModule.createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), null, ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT");
		int ddx_cloud_enabled = CLocalSettings.getIntVal(406);

		// DDX export is listed only when local setting 406 reads exactly 1.
		if( ddx_cloud_enabled == 1 )
		{
			m_Buttons.add( m_ButtonDDXCloud );
			m_OutputButtons.add( m_ButtonDDXCloud );
		}
			
		// Check if cloud should be enabled
		int cloud_enabled = CLocalSettings.getIntVal(407, 1, true);
		// Cloud export is listed only when local setting 407 reads 1.
		if( cloud_enabled==1 )
		{
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}
		
		// Export to 3DDiagnostix
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The argument 1 selects this target; the 360 Imaging button passes 2.
				exportImplantsToMaterialise( 1 );
			}
		};
		m_ButtonExportTo3DDiagnostix = XRayModule.createButton( action, 
										   ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), 
										   null, 
										   null, 	
										   ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false,
						  				   ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES" );
		// Check if the 3Ddiagnostix button should be enabled
		if( implantEnabled && m_SettingsDelegator.getIntVal(416)==1 )
		{
			// Listed only when licence 104 is held and setting 416 reads 1.
			m_Buttons.add(m_ButtonExportTo3DDiagnostix);			
			m_LaunchButtons.add(m_ButtonExportTo3DDiagnostix);
		}	
		
		// Export to 360 Imaging
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				exportImplantsToMaterialise( 2 );
			}
		};
		m_ButtonExportTo360Imaging = XRayModule.createButton( action, 
				ResApp.loadIcon("i_quick_launch_360_imaging.png"), 
				null, 
				null, 	
				ResImg3D.TIP_ORDER_GUIDE_360IMAGING, false, false,
			    ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES" );
		// Check if the button should be enabled
		if( implantEnabled && m_SettingsDelegator.getIntVal(423)==1 )
		{
			// Listed only when licence 104 is held and setting 423 reads 1.
			m_Buttons.add(m_ButtonExportTo360Imaging);			
			m_LaunchButtons.add(m_ButtonExportTo360Imaging);
		}
		
		// Button save 3D view
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSave3DView();
			}
		};
		button = XRayModule.createButton( action, 
										   ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), 
										   null, 
										   ResImg3D.TIP_SAVE_VIEW, 
										   false, false,
						  				   ResImg.L_TB_3DH_SAVE_VIEW, 
						  				   "ResImg.L_TB_3DH_SAVE_VIEW" );
		m_Buttons.add(button);
		m_ButtonSave3DView = button;
		m_ViewButtons.add(button);
		
		// Button reset 3D view
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onResetView();
			}
		};
		button = XRayModule.createButton( action, 
												ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"),
												null, 
												ResImg3D.TIP_RESET_VIEW,
												false, false,
						  				   		ResImg.L_TB_3DH_RESET_VIEW,
						  				   		"ResImg.L_TB_3DH_RESET_VIEW" );
		button.setSelected( false );
		m_Buttons.add(button);
		m_ButtonReset3DView = button;
		m_ViewButtons.add(button);

		// Button save 2D
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSave2D(e);
			}
		};
		m_ButtonSave2D = XRayModule.createButton( action,
                ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"),
				null, ResImg3D.TIP_SAVE_2D_VIEW, false, false,
                ResImg.L_TB_3DH_SAVE_2D_VIEW, "ResImg.L_TB_3DH_SAVE_2D_VIEW" );
		
		m_Buttons.add(m_ButtonSave2D);
		m_ImageButtons.add(m_ButtonSave2D);

		// Button create ceph / transilu
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCreateCeph(e);
			}
		};
		
		// Unlike the stitch button, the medical property changes the icon, tooltip and label here,
		// giving the transilu variant instead of ceph.
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) )
		{
			m_ButtonCeph = XRayModule.createButton( action,
                    ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"),
					null, ResImg3D.TIP_TRANSILU, false, false,
                    ResImg3D.L_TRANSILU, "ResImg3D.L_TRANSILU" );
		}
		else
		{
			m_ButtonCeph = XRayModule.createButton( action,
	                ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"),
					null, ResImg3D.TIP_CEPH, false, false,
	                ResImg3D.L_CEPH, "ResImg3D.L_CEPH" );
		}
		m_Buttons.add(m_ButtonCeph);
		m_ImageButtons.add(m_ButtonCeph);

		// Button open radiology dialog
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onRadiologyButton();
			}
		};
		m_ButtonRadiology = XRayModule.createButton( action,
                ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"),
				null, ResImg.TT_OPEN_FINDINGS_DLG, true, false,
                ResImg.L_FINDINGS, "ResImg.L_FINDINGS" );
		m_ButtonRadiology.setSelected( false );
		
		// check licence for radiology
		boolean radiologyLicensed = m_App.isFeatureLicensed(125);
		// The radiology button is created in every case but listed only with licence 125.
		if( radiologyLicensed)
		{
			m_Buttons.add( m_ButtonRadiology );
			m_ImageButtons.add(m_ButtonRadiology);
		}
		
		// Button select image
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The first item is disabled, so it acts only as a title above the separator.
				JPopupMenu viewmenu = new JPopupMenu( ResImg3D.L_VOLUMES );
				JMenuItem sel = new JMenuItem( ResImg3D.L_SELECT_VIEW );
				sel.setEnabled(false);
				viewmenu.add(sel);
				viewmenu.addSeparator();
				
				int i = m_ComboImageList.getItemCount();
				// When no entry is selected the index is -1, so no radio item is marked.
				int selected = m_ComboImageList.getSelectedIndex();
				
				for(int j=0; j<i; j++)
				{
					String item1 = m_ComboImageList.getItemAt(j).toString();
					// index is fixed per item, so each menu action selects its own combo entry,
					// not the last value of j.
					final int index = j;
					AbstractAction menuaction = new AbstractAction(item1)
					{
						private static final long serialVersionUID = 1L;
						
						public void actionPerformed(ActionEvent e)
						{
							m_ComboImageList.setSelectedIndex(index);
						}
					};
					
					JRadioButtonMenuItem mitem = new JRadioButtonMenuItem(menuaction);
			    	viewmenu.add(mitem);
			    	if( j==selected )
			    	{
			    		mitem.setSelected(true);
			    	}
				}
				
				// The popup opens 16 pixels right of and below the button's corner.
				viewmenu.show( (Component)e.getSource(), 16, 16 );
			}
		};
		// The select button is not added to any list. Callers reach it only through m_SelectImage.
		m_SelectImage = XRayModule.createButton( action,
		        ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"),
				null, ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image", "Select Image" );
		m_SelectImage.setSelected( false );
		m_SelectImage.setEnabled( true );
		
		// Button properties
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onShowProperties();
			}
		};
		
		button = XRayModule.createButton(action, 
										   ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_volume_properties_s.png"),
										   null, 
										   ResImg3D.TIP_PROPERTIES, false, false,
						  				   ResImg.L_TB_3DH_PROPERTIES, 
						  				   "ResImg.L_TB_3DH_PROPERTIES" );
		
		// Properties and delete go into m_ImageButtons only, not into m_Buttons.
		m_ImageButtons.add(button);
		m_ButtonProperties = button;
		
		// Button delete image(s)
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDelete();
			}
		};
		button = XRayModule.createButton( action,
												ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_volume_delete_s.png"),
												null, ResImg3D.TIP_INACTIVATE, false, false,
						  				   		ResImg.L_TB_3DH_INACTIVATE,
						  				   		"ResImg.L_TB_3DH_INACTIVATE" );
		m_ImageButtons.add(button);
		m_ButtonDeleteImage = button;

		// Launch presets

		int[] launch_keys = {
			410,
			411,
			413,
			414,
			417,
		};
		
		// launch_keys, launch_icons, launch_button_texts and launch_target_names are parallel
		// arrays. Entry c of each describes one preset, and launch_icons holds three names per
		// preset, so all four must keep the same order and count: five presets and fifteen icon
		// names.
		String[] launch_icons = {
			// Codiagnostix
			"i_quick_launch_codiagnostix.png", "i_quick_launch_codiagnostix_s.png", "i_quick_launch_codiagnostix_h.png",
			// Dolphin
			"i_quick_launch_dolphin.png", "i_quick_launch_dolphin_s.png", "i_quick_launch_dolphin_h.png",
			// Nobel
			"i_quick_launch_nobel.png", "i_quick_launch_nobel_s.png", "i_quick_launch_nobel_h.png",
			// Simplant
			"i_quick_launch_simplant.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png",
			// Maestro
			"i_quick_launch_maestro.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png"
		};
		
		String[] launch_button_texts = {
			ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX,
			ResImg3D.L_LAUNCH_PRESET_DOLPHIN,
			ResImg3D.L_LAUNCH_PRESET_NOBEL,
			ResImg3D.L_LAUNCH_PRESET_SIMPLANT,
			ResImg3D.L_LAUNCH_PRESET_MAESTRO,
		};
		
		String[] launch_target_names = {
			"PRESET_CODIAGNOSTIX", 
			"PRESET_DOLPHIN", 
			"PRESET_NOBEL", 
			"PRESET_SIMPLANT",
			"PRESET_ORTHOSTUDIO"
		};
		
		// For c = 2 the loop reads key 413, icons at index 6 and 7, the text L_LAUNCH_PRESET_NOBEL
		// and the target PRESET_NOBEL.
		int c = 0;
		for( int launch_key : launch_keys )
		{
			// count is a final copy of c because the anonymous action cannot capture c, which is
			// incremented after every pass.
			final int count = c;
	        action = new AbstractAction()
	        {
				public void actionPerformed(ActionEvent e)
				{
					onLaunchApp( launch_target_names[count] );
				}
			};
			AbstractButton buttonLaunchPreset = XRayModule.createButton( action, 
											  ResApp.loadIcon(launch_icons[c*3+0]), ResApp.loadIcon(launch_icons[c*3+1]), 
											  null, 
											  ResImg.TIP_LAUNCH_APP, 
											  false, false,
							  				  launch_button_texts[c], 
							  				  "" );
			
			// A preset is listed only when its setting reads 1. The switch below stores the button
			// in its field either way.
			if( m_SettingsDelegator.getIntVal(launch_key)==1 )
			{
				// Button is enabled
				m_Buttons.add(buttonLaunchPreset);			
				m_LaunchButtons.add(buttonLaunchPreset);
			}
			
			// Field assignment follows the array order. An entry beyond index 4 would get no
			// field, because the switch has no case for it.
			switch(c)
            {
				case 0:	m_ButtonLaunchCodiagnostix = buttonLaunchPreset; break;
				case 1: m_ButtonLaunchDolphin = buttonLaunchPreset; break;
				case 2: m_ButtonLaunchNobel = buttonLaunchPreset; break;
				case 3: m_ButtonLaunchSimplant = buttonLaunchPreset; break;
				case 4: m_ButtonExportToMaestro = buttonLaunchPreset; break;
            }
            
            c++;
		}

		// A null entry is appended as the last element of m_Buttons, so any code walking that list
		// must allow a null element.
		m_Buttons.add(null);
	}
}
