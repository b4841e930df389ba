package torrotor.module;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import sytavio.txplan.TreeTableCellRenderer;

import torrotor.res.ResImg3D;
import vallanix.tools.CadCamCaseFactory;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import sellemex.cadcam.CadCamOrder;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;

public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule
{
	boolean m_scanLicensed = false;
	boolean m_designLicensed = false;
	boolean m_millingLicensed = false;
	
	IRxApplication 			m_App = null;
	private IPermissionService m_PermissionService;

	SwingNode m_SwingNode = null;
	TreeTableCellRenderer m_ttcr = null;

	JMenuItem m_openMenuItem = null;
	JMenuItem m_openDesignOnlyMenuItem = null;
	JMenuItem m_inactivateItem = null;
	JMenuItem m_editOrderItem = null;
	JMenuItem m_viewOrderItem = null;
	
	JPanel m_ImportPanel = null;

	class ExportAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		
		int exportActionId = 0; 
		
		public ExportAction(int exportActionId)
		{
			this.exportActionId = exportActionId;
		}

		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			// Export permission is checked on every click. The id is passed unchanged to onExport,
			// which picks the export kind.
			if (!ImgCadCamModule.this.m_PermissionService.authorizedForExport())
				return;

			ImgCadCamModule.this.onExport(this.exportActionId);
		}
	}

	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_ScanButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();

	private JPanel createUpperToolBar()
	{
		Action action = null;
		AbstractButton button = null;

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// ContextMenu is a JavaFX control, so the menu is built on the FX thread. Import
				// permission is checked on every click, not once when the toolbar is built.
				Platform.runLater(() -> {
					if (!m_PermissionService.authorizedForImport())
						return;

					ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

					// CAD/CAM cases import
					if (m_designLicensed || m_scanLicensed)
					{
						MenuItem importCADCAMItem = new MenuItem(ResBase.L_CADCAM_CASES);
						UsageTrackingTools.register(importCADCAMItem, "CAD/CAM Cases");
						// The item handlers run on the FX thread, so the import work is passed
						// back to the Swing event thread.
						importCADCAMItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::importCadCamCases));
						menuItems.add(importCADCAMItem);
					}

					// STL import for design
					if (m_designLicensed)
					{
						MenuItem importCADModelItem = new MenuItem(ResBase.L_STLS_FOR_CADCAM);
						UsageTrackingTools.register(importCADModelItem, "CAD/CAM STL for Design");
						importCADModelItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::onLaunchBrowseSTLs));
						menuItems.add(importCADModelItem);
					}

					// STL import for milling
					if (m_designLicensed || m_millingLicensed)
					{
						MenuItem importMillingItem = new MenuItem(ResBase.L_STL_FOR_CADCAM_MILL);
						UsageTrackingTools.register(importMillingItem, "CAD/CAM STL for Milling");
						importMillingItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::onLaunchImportMillModel));
						menuItems.add(importMillingItem);
					}

					// 3M model import
					boolean show3Mimport = CLocalSettings.getIntVal(420) == 1;
					// The 3M item needs both the design license and local setting 420 equal to 1.
					// Either one alone hides it.
					if (m_designLicensed && show3Mimport)
					{
						MenuItem import3MItem = new MenuItem(ResApp.T_CADCAM + " " + ResImg3D.L_3M_MODEL_IMPORT);
						UsageTrackingTools.register(import3MItem, "CAD/CAM 3M True Definition Import");
						import3MItem.setOnAction(event -> SwingUtilities.invokeLater(ImgCadCamModule.this::onLaunchImport3M));
						menuItems.add(import3MItem);
					}
					// Show ContextMenu
					ContextMenu importMenu = new ContextMenu();
					importMenu.getItems().addAll(menuItems);
					// The menu is anchored 56 pixels below the import panel's top-left screen
					// corner so that it opens under the Import button. m_ImportPanel must already
					// be assigned by createUpperToolBar before the button can be clicked.
					importMenu.show(m_SwingNode, m_ImportPanel.getLocationOnScreen().x, m_ImportPanel.getLocationOnScreen().y + 56);
				});
			}
		};
		
		button = UITools.createButton(action, ResImg.loadIcon("icon_import.png", false), ResImg.loadIcon("icon_import_s.png", false), ResImg.TIP_IMPORT, false, ResImg.L_IMPORT, "ResImg.L_IMPORT");
		button.putClientProperty("Romexis.cornerMenu", Boolean.TRUE);
		m_ImportButtons.add(button);

		// The DDX button appears only when setting 406 is 1 and feature 51 is not licensed.
		boolean addDDXsend = CLocalSettings.getIntVal(406) == 1 && !m_App.isFeatureLicensed(51);
		if (addDDXsend)
		{
			button = UITools.createButton(new ExportAction(4), ResImg.loadIcon("i_ddx_export.png", false), ResImg.loadIcon("i_ddx_export.png", false), ResImg3D.TIP_EXPORT_TO_DDX, false, ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT");
			m_OutputButtons.add(button);
		}

		// The flag is always true, so the lab order button is always added.
		boolean addCreateOrderform = true;
		if (addCreateOrderform)
		{
			button = UITools.createButton(new ExportAction(5), ResImg.loadIcon("i_lab_order.png", false), ResImg.loadIcon("i_lab_order_s.png", false), ResImg3D.TIP_CREATE_LAB_ORDER, false, ResImg3D.L_CREATE_LAB_ORDER, "ResImg3D.L_CREATE_LAB_ORDER");
			m_OutputButtons.add(button);
		}

		boolean addPremiumLaunch = CLocalSettings.getIntVal(408) == 1;
		if (addPremiumLaunch)
		{
			button = UITools.createButton(new ExportAction(6), ResImg.loadIcon("icon_plancad_premium.png", false), ResImg.loadIcon("icon_plancad_premium.png", false), ResImg3D.TIP_LAUNCH_PRESET_PREMIUM, false, ResImg3D.L_LAUNCH_PRESET_PREMIUM, "ResImg3D.L_LAUNCH_PRESET_PREMIUM");
			m_OutputButtons.add(button);
		}

		boolean addOrthoLaunch = CLocalSettings.getIntVal(417) == 1;
		if (addOrthoLaunch)
		{
			button = UITools.createButton(new ExportAction(7), ResApp.loadIcon("i_quick_launch_maestro.png", false), ResApp.loadIcon("i_quick_launch_maestro.png", false), ResImg3D.TIP_LAUNCH_TO_ORTHOSTUDIO, false, ResImg3D.L_LAUNCH_PRESET_MAESTRO, "ResImg3D.L_LAUNCH_PRESET_MAESTRO");
			m_OutputButtons.add(button);
		}
		// The default argument here is 1, while setting 425 below uses 0. So with setting 407
		// absent, the cloud button is shown.
		boolean addcloudsend = CLocalSettings.getIntVal(407, 1, true) == 1;
		if (addcloudsend)
		{
			button = UITools.createButton(new ExportAction(2), ResImg.loadIcon("i_cloud_export.png", false), ResImg.loadIcon("i_cloud_export_s.png", false), ResImg.TIP_EXPORT_CLOUD, false, ResImg.L_CLOUD_EXPORT, "ResImg.L_CLOUD_EXPORT");
			m_OutputButtons.add(button);
		}
		
		/*
		 * Setting value 1 shows the "Send to TruAbutment" button under "Output"; any other value or no setting hides it.
		 */
		boolean addcloudsend_TruAbutment = CLocalSettings.getIntVal(425, 0, true) == 1;
		if (addcloudsend_TruAbutment)
		{
			button = UITools.createButton(new ExportAction(8), ResImg.loadIcon("tru_logo_plan.png", false), ResImg.loadIcon("tru_logo_plan.png", false), ResBase.L_TRU_ABUTMENT_SEND, false, ResBase.L_TRU_ABUTMENT_SEND, "ResBase.L_TRU_ABUTMENT_SEND");
			m_OutputButtons.add(button);
		}
			// The 3D model export button is added regardless of licenses or settings.
			button = UITools.createButton(new ExportAction(1), ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false), ResImg3D.TIP_3D_MODEL_EXPORT, false, ResImg3D.L_3D_MODEL_EXPORT, "ResImg3D.L_3D_MODEL_EXPORT");
			m_ExportButtons.add(button);
			
		// "Scan"-buttons
		if (m_scanLicensed)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onLaunchCadCam(true);
				}
			};
			
			button = UITools.createButton(action, ResImg3D.loadIcon("i_plancad_newscan_only.png", false), ResImg3D.loadIcon("i_plancad_newscan_only.png", false), ResImg.TIP_SCAN_ONLY, false, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY");
			m_ScanButtons.add(button);
		}
		// Scan and design needs both licenses. The settings button below is added in every case.
		if (m_scanLicensed && m_designLicensed)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onLaunchCadCam(false);
				}
			};
			button = UITools.createButton(action, ResImg3D.loadIcon("i_plancad_newscan.png", false), ResImg3D.loadIcon("i_plancad_newscan.png", false), ResImg.TIP_SCAN_AND_DESIGN, false, ResImg.L_SCAN_AND_DESIGN, "ResImg.L_SCAN_AND_DESIGN");
			m_ScanButtons.add(button);
		}
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onLaunchCadCamSettings();
			}
		};
		button = UITools.createButton(action, ResImg3D.loadIcon("i_plancad_settings.png", false), ResImg3D.loadIcon("i_plancad_settings.png", false), ResImg3D.TIP_SETTINGS, false, ResImg3D.L_SETTINGS, "ResImg3D.L_SETTINGS");
		m_ScanButtons.add(button);
		
		// Create panels
		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setOpaque(false);
		
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, ResApp.T_SMILEDESIGN);
		
		m_ImportPanel = RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_ImportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S1, false, false);
		buttons.add(m_ImportPanel);
		buttons.add(javax.swing.Box.createHorizontalStrut(48));
		buttons.add(RomexisToolBar.createToolBarPanel("Scan", m_ScanButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S2, false, false));
		buttons.add(javax.swing.Box.createHorizontalGlue());
		buttons.add(RomexisToolBar.createToolBarPanel("Output", m_OutputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S3, false, false));
		buttons.add(javax.swing.Box.createHorizontalStrut(48));
		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_CADCAM_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_CADCAM_HORIZONTAL_S4, false, false));

		buttons.setBackground(Color.white);

		return buttons;

	}

	private void updateMenuItems()
	{
		CadCamCaseTreeNode selectedNode = null;
		TreePath[] paths = m_ttcr.getSelectionPaths();
		if (paths != null && paths.length > 0)
		{
			// With several rows selected, only the last path's node drives the menu.
			for (TreePath path : paths)
			{
				selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
			}

			// Everything is reset first, so the open item stays hidden unless the STL or case
			// branch shows it.
			m_openMenuItem.setVisible(false);
			m_inactivateItem.setVisible(true);
			m_viewOrderItem.setVisible(false);
			m_editOrderItem.setVisible(false);
			
			RxLogWriter.LOG.debug("node: " + selectedNode.getNodeType());

			// node types: 2 = STL, 1 = case, 4 = order
			if (selectedNode != null && selectedNode.getNodeType() == 2)
			{
				m_openMenuItem.setText(ResImg3D.L_VIEW_STL);
				m_openMenuItem.setVisible(m_scanLicensed || m_designLicensed);
				m_openDesignOnlyMenuItem.setVisible(false);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE_STL);
				RxLogWriter.LOG.debug("node: STL");

			} else if (selectedNode != null && selectedNode.getNodeType() == 1)
			{
				if (m_scanLicensed && m_designLicensed)
				{
					m_openMenuItem.setText(ResImg3D.L_OPEN_RESTORATION);
				} else if (m_scanLicensed)
				{
					m_openMenuItem.setText(ResImg3D.L_OPEN_SCAN_ONLY);
				}

				// With only the design license, the text above is not updated, but the item is
				// hidden, so the stale text never shows.
				m_openMenuItem.setVisible(m_scanLicensed);
				m_openDesignOnlyMenuItem.setVisible(m_designLicensed);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE_RESTORATION);
				RxLogWriter.LOG.debug("node: CASE");
				
			} else if (selectedNode != null && selectedNode.getNodeType() == 4)
			{
				// For an order, the open item stays hidden from the reset above. Only the order
				// view, order edit and inactivate items remain.
				m_openDesignOnlyMenuItem.setVisible(false);
				m_inactivateItem.setVisible(true);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE_ORDER);
				m_viewOrderItem.setVisible(true);
				m_editOrderItem.setVisible(true);
				RxLogWriter.LOG.debug("node: ORDER");
			} else
			{
				m_openMenuItem.setText(ResImg3D.L_OPEN);
				m_inactivateItem.setText(ResImg3D.L_INACTIVATE);
				RxLogWriter.LOG.debug("FAILED to open selected Case node. Selected node NULL or NODE_TYPE not specified?");
			}
			RxLogWriter.LOG.debug("node: " + selectedNode.getNodeType() + " menus set");

		}
	}
	
	private void viewOrderPdf(CadCamCaseTreeNode selectedNode)
	{
		if(selectedNode != null && selectedNode.getNodeType() == 4)
		{
			CadCamOrder orderObj = selectedNode.getCadCamOrderObj();
			int orderId = selectedNode.getOrderObjectOrdNum();
			// getName keeps only the last path element of the order name. For example, order name
			// "x/Order1" gives "Order1.pdf" under the temp directory.
			String filename = FileTools.getTempDir()+new File(orderObj.getOrderName()).getName()+".pdf";
			File pdfFile = new File(filename);
			// An existing copy that cannot be opened for writing would block the overwrite below,
			// so the user is told and nothing is fetched.
			if(pdfFile.exists() && pdfFile.isFile() && isFileLocked(pdfFile))
			{
				JOptionPane.showMessageDialog(getMainFrame(), "Cannot open file for viewing. Make sure that the file is not currently in use", ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			try
			{
				
				CImage xmlBinImage = selectedNode.getCImage();
				// 141: order PDF sub type
				ArrayList<CImage> pdfBinImages = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), xmlBinImage, 141);		
				// Every PDF child is written to the same file and opened in turn. With two
				// children, the second write replaces the first file after it has been handed to
				// the viewer.
				for(CImage pdfBinImage : pdfBinImages)
				{
					byte[] orderObjpdf = fetchRelatedCImageBinaryData(pdfBinImage);					
					// Null or empty data is skipped with a debug message, and the next child is
					// tried.
					if(orderObjpdf != null && orderObjpdf.length > 0)
					{						
						FileTools.writeByteArr(filename, orderObjpdf, false);
						if(pdfFile.exists())
						{
							filename = pdfFile.getCanonicalPath();
							RxLogWriter.LOG.debug("CAD/CAM module: attachment/pdf:calling desktop:"+filename);
													
							Desktop d;
							if (pdfFile.exists())
							{
								try
								{
									// Desktop.open throws when the platform has no desktop support
									// or no handler for the file type. In that case the Windows
									// shell is tried instead.
									d = Desktop.getDesktop();
									d.open(new File(filename));
								}
								catch(Exception ex)
								{
									try
									{
										// A path containing a double quote would break the quoting
										// of the command, so no fallback is attempted for it.
										if (filename.indexOf('"') < 0)
										{
											// With the start command, the first quoted argument is
											// the window title, so the quoted path that follows is
											// the file that gets opened.
											String cmd = ("cmd /c start \"view\" \""+ filename + "\"");
											RxLogWriter.LOG.debug(cmd);
											Runtime.getRuntime().exec(cmd);
										}
									}
									catch(Exception e)
									{
										
									}
								}
							}
						}
					
						RxLogWriter.LOG.debug("CAD/CAM module: attachment/pdf:return from desktop");
						continue;									
					}
					RxLogWriter.LOG.debug("No pdf binary data found from selected main object");															
				}
			}
			catch(IOException ioe)
			{
				RxLogWriter.LOG.catching(ioe);
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
			} 			
		}
	}
	
	/*
	 * Checks whether the given file is locked, i.e. cannot be opened for writing.
	 */
	private boolean isFileLocked(File file)
	{
		// This starts as locked, so any failure to open counts as locked.
		boolean isFileLocked = true;
		
		FileOutputStream fos = null;
		try
		{
			// Opening a FileOutputStream without append truncates an existing file. Callers use
			// this only on a file that is about to be rewritten anyway.
			fos = new FileOutputStream(file);
			isFileLocked = false;
		}
		catch (IOException e)
		{
			isFileLocked = true;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					// The stream is closed right away. The open only probes for write access and
					// must not hold the file.
					fos.close();
				}
				catch (IOException e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		return isFileLocked;
	}
	

}
