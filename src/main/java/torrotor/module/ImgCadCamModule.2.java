package torrotor.module;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.CadCamAnimatedPanel;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import sytavio.txplan.DynamicTreeTableModel;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreeTableCellRenderer;
import sytavio.txplan.TreeTableModel;

import renvitec.res.ImagingLabels;

import torrotor.res.ResImg3D;

import vallanix.res.ResResource;
import vallanix.tools.CadCamCaseFactory;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;

/**
 * CAD/CAM module panel. It builds the task buttons, which depend on the scan and design licence
 * flags, and the tree table of cases.
 */
public class ImgCadCamModule 
extends JPanel
implements ICadCamServices, IRxImagingModule {

	FadeBoxPanel m_FadePanel;

	boolean m_scanLicensed = false;
	boolean m_designLicensed = false;

	IRxApplication m_App;

	JPanel m_VolumePanel;

	Img3DModule m_3DModule;

	private IPermissionService m_PermissionService;

	private int m_PlanScanCmdPort = 0;

	private LocalUnit m_listenedUnit;

	/**
	 * Parallel column arrays: index i of each describes one column, so all four must keep the same
	 * length and order. The first column's TreeTableModel class marks it as the tree column.
	 */
	final String[] columnNames = {ResBase.L_CASE_NAME, ImagingLabels.L_ImageDate, ResImg.L_BROWSER_LAST_UPDATED,
			ResBase.L_ARRAY_SIZE, ResBase.L_COMMENTS};
	final String[] setterMethodNames = {"setImageName", "setImageDate", "setLastUpdated", "setArraySize", "setComments"};
	final String[] getterMethodNames = {"getImageName", "getImageDate", "getLastUpdated", "getArraySize", "getComments"};
	final Class[] classes = {TreeTableModel.class, String.class, String.class, String.class, String.class};

	DefaultMutableTreeNode m_root;
	DynamicTreeTableModel m_dttm;
	TreeTableCellRenderer m_ttcr;
	JTreeTable m_jtt;
	JScrollPane m_scroll;

	JPopupMenu m_popupMenu; 
	JMenuItem m_openMenuItem;
	JMenuItem m_openDesignOnlyMenuItem;
	JMenuItem m_inactivateItem;
	JMenuItem m_editOrderItem;
	JMenuItem m_viewOrderItem;

	boolean m_CreateUIDone = false;
	
	/**
	 * Passes its fixed export id to onExport, and does nothing when the user is not authorized to
	 * export.
	 */
	class ExportAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		int exportActionId = 0;
		public ExportAction(int exportActionId) {
			this.exportActionId = exportActionId; 
		}
		public void actionPerformed(ActionEvent arg0) {
			if(!m_PermissionService.authorizedForExport()){
				return; 
			}
			onExport(exportActionId);
		}

	}
	
	/**
	 * Reads the licence flags, m_App and local settings once. Buttons for licences or settings
	 * changed later do not appear until the UI is built again.
	 */
	public void createUI() {

		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		m_VolumePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_root = new DefaultMutableTreeNode("Root");

		m_dttm = new DynamicTreeTableModel(m_root, columnNames, this.getterMethodNames, this.setterMethodNames, classes){
			//The root is never a leaf; other nodes are leaves only when they have no children and allow none
			public boolean isLeaf(Object node){
				if(node == this.getRoot()){
					return false;
				}
				return super.isLeaf(node) && !((TreeNode) node).getAllowsChildren();
			}
		};

		//Sets up a renderer. This tells the renderer which JTree and DDTM to be asociated with
		m_ttcr = new TreeTableCellRenderer(this.m_dttm);

		//Sets up the JTreetable. This is an extended JTable that listens for an extended JTree. This class extended JTree to be used as its cell renderer
		m_jtt = new JTreeTable(m_ttcr);

		//Listens to the JTreeTable
		m_dttm.setTreeTable(m_jtt);

		m_scroll = new JScrollPane(m_jtt);

		m_popupMenu = new JPopupMenu();
		
		m_openMenuItem = new JMenuItem(ResImg3D.L_OPEN);
		m_openMenuItem.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) { 
				openSelectedCaseOrSTL(false); 
			} 
		} );
		m_popupMenu.add(m_openMenuItem);
		
		m_openDesignOnlyMenuItem = new JMenuItem(ResImg3D.L_OPEN_DESIGN_ONLY);
		m_openDesignOnlyMenuItem.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) { 
				openSelectedCaseOrSTL(true); 
			} 
		} );
		m_popupMenu.add(m_openDesignOnlyMenuItem);
		
		m_inactivateItem = new JMenuItem(ResImg3D.L_INACTIVATE);
		m_inactivateItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// m_3DModule must be initialised before any deleteImage call below.
				ensure3DModuleInited();
				CadCamCaseTreeNode selectedNode = null;
				TreePath tps[] = ((TreePath[]) m_ttcr.getSelectionPaths());
				// Only the last selected path is kept, so with several rows selected the action
				// applies to the last one.
				if (tps != null && tps.length > 0){
					for (TreePath tp : tps)
						selectedNode = (CadCamCaseTreeNode) tp.getLastPathComponent();
				}
				// Node types 2 and 1 delete the node's image directly; type 4 asks first, then
				// deletes the subtype 141 child binaries before the parent XML image.
				if(selectedNode!=null && selectedNode.getNodeType()==2) {
					CImage stlCimage = selectedNode.getCImage();
					RxLogWriter.LOG.debug("Inactivate stl image with id: "+stlCimage.getImageID());
					m_3DModule.deleteImage(stlCimage);;
				}else if(selectedNode!=null && selectedNode.getNodeType()==1) {
					 CImage nodeCimage = selectedNode.getCImage();
					 m_3DModule.deleteImage(nodeCimage);
				}else if(selectedNode!=null && selectedNode.getNodeType()==4) {
					int ret = JOptionPane.showConfirmDialog(m_3DModule, ResImg3D.Q_INACTIVATE_LAB_ORDER,RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
					if(ret==JOptionPane.YES_OPTION) {
						CImage xmlBinImage = selectedNode.getCImage();
						ArrayList<CImage> pdfBinImages= null;
						// If fetching the child binaries throws, the error is logged and only the
						// parent image is deleted.
						try {
							pdfBinImages = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), xmlBinImage, 141);
						} catch (Exception e1) {
							RxLogWriter.LOG.error(e1);
						}
						if(pdfBinImages!=null && pdfBinImages.isEmpty()==false) {
							for (CImage pdfBinImage : pdfBinImages) {
								m_3DModule.deleteImage(pdfBinImage,false);
							}
						}
						m_3DModule.deleteImage(xmlBinImage,false);
					}
				}else {
					RxLogWriter.LOG.debug("FAILED to inactivate selected Case node. Selected node NULL or NODE_TYPE not specified?");
				}
				// The list is refreshed on every path, including a "No" answer or an unhandled
				// node type.
				updateCaseList();
			}
		});
		m_popupMenu.add(m_inactivateItem);
		
		m_viewOrderItem = new JMenuItem(ResImg3D.L_VIEW_ORDER_PDF);
		m_viewOrderItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				
				CadCamCaseTreeNode selectedNode = null;
				TreePath tps[] = ((TreePath[]) m_ttcr.getSelectionPaths());
				if (tps != null && tps.length > 0){
					for (TreePath tp : tps)
						selectedNode = (CadCamCaseTreeNode) tp.getLastPathComponent();
				}
				viewOrderPdf(selectedNode);
			}
		});
		m_popupMenu.add(m_viewOrderItem);
		
		m_editOrderItem = new JMenuItem(ResImg3D.L_EDIT_ORDER_FORM);
		m_editOrderItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				onExport(5);
			}
		});
		m_popupMenu.add(m_editOrderItem);
		
		m_jtt.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent me) {
				RxLogWriter.LOG.debug("mouse press..");
				int rh = m_jtt.getRowHeight();
				int rmar = m_jtt.getRowMargin();
				int rc = m_jtt.getRowCount();
				// Height covered by rows, e.g. row height 20, margin 1 and 10 rows give 210, so a
				// press at y 215 clears the selection.
				int rarea = (rh + rmar) * rc;
				int mousey_onlist = me.getY();
				// A press below the last row clears the selection
				if (mousey_onlist > rarea) {
					RxLogWriter.LOG.debug("Deselection...");
					TreePath tps[] = ((TreePath[]) m_ttcr
							.getSelectionPaths());
					if (tps != null && tps.length > 0) {
						m_ttcr.removeSelectionPaths(tps);
					}
				}

				if (SwingUtilities.isLeftMouseButton(me)) {
					if (m_ttcr.getSelectionCount() > 0
							&& me.getClickCount() > 1) {
						CadCamCaseTreeNode selectedNode = null;
						TreePath tps[] = ((TreePath[]) m_ttcr
								.getSelectionPaths());
						if (tps != null && tps.length > 0) {
							for (TreePath tp : tps)
								selectedNode = (CadCamCaseTreeNode) tp.getLastPathComponent();
						}
						// A double-click on a lab order node (type 4) shows its PDF; any other
						// node opens the restoration in full mode.
						if(selectedNode!=null && selectedNode.getNodeType()==4) {
							viewOrderPdf(selectedNode);
						}else {
							onOpenRestoration(false);
						}
						
					} else if (m_ttcr.getSelectionCount() > 0
							&& me.getClickCount() == 1) {
					}
				} else if (SwingUtilities.isRightMouseButton(me)) {
					// The row under the pointer is selected first so the popup menu acts on the
					// clicked row rather than an earlier selection.
					Point p = me.getPoint();
					int rowNumber = m_jtt.rowAtPoint(p);
					ListSelectionModel model = m_jtt.getSelectionModel();
					model.setSelectionInterval(rowNumber, rowNumber);
					CadCamCaseTreeNode selectedNode = null;
					TreePath tps[] = ((TreePath[]) m_ttcr
							.getSelectionPaths());
					
					// Menu items are updated for the new selection before the menu is shown.
					updateMenuItems();
					// The popup is shown only when a row is selected; otherwise it is hidden.
					if (tps != null && tps.length > 0) {
						m_popupMenu.pack();
						m_popupMenu.validate();
						m_popupMenu.show(me.getComponent(), me.getX(),
								me.getY());
					} else {
						RxLogWriter.LOG.debug("No selection, don't show popup menu");
						m_popupMenu.setVisible(false);
					}

				}

			}
		});

		m_VolumePanel.add(this.m_scroll);

		// The action id is the index of the pressed task button
		AbstractAction launchActions = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {

				if (m_scanLicensed) {
					if (m_designLicensed) {
						if (ae.getID() == 0) onLaunchCadCam(false);
						if (ae.getID() == 1) onLaunchCadCam(true);
						if (ae.getID() == 2) onLaunchCadCamSettings();
						if (ae.getID() == 3); // Do Nothing
						
					}else {
						if (ae.getID() == 0) onLaunchCadCam(true);
						if (ae.getID() == 1) onLaunchCadCamSettings();
						if (ae.getID() == 2);
					}
				}else {
					if (ae.getID() == 0) onLaunchCadCamSettings();
					if (ae.getID() == 1);
				}
			}

		};

		JPanel input_tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		input_tasks.setOpaque(false);

		String[] input_task_titles = new String[0];
		String[] input_task_hints = new String[0];
		Icon[] input_task_icons = new Icon[0];

		// These arrays are indexed together by button position, so titles, hints and icons must
		// stay the same length and in the order launchActions expects.
		if (m_scanLicensed) {

			if (m_designLicensed) {
				input_task_titles = new String[] {ResImg.L_SCAN_AND_DESIGN, ResImg.L_SCAN_ONLY, ResImg3D.L_SETTINGS };
				input_task_hints = new String[] {ResImg.TIP_SCAN_AND_DESIGN, ResImg.TIP_SCAN_ONLY, ResImg3D.TIP_SETTINGS };

				input_task_icons = new Icon[] { ResImg3D.loadIcon("i_plancad_newscan.png"),
						ResImg3D.loadIcon("i_plancad_newscan_only.png"), ResImg3D.loadIcon("i_plancad_settings.png") };

			} else {
				input_task_titles = new String[] { ResImg.L_SCAN_ONLY, ResImg3D.L_SETTINGS };
				input_task_hints = new String[] {ResImg.TIP_SCAN_ONLY, ResImg3D.TIP_SETTINGS };

				input_task_icons = new Icon[] { ResImg3D.loadIcon("i_plancad_newscan_only.png"),
						ResImg3D.loadIcon("i_plancad_settings.png") };

			}

		} else {
			input_task_titles = new String[] { ResImg3D.L_SETTINGS };
			input_task_hints = new String[] {ResImg3D.TIP_SETTINGS };

			input_task_icons = new Icon[] { ResImg3D.loadIcon("i_plancad_settings.png") };

		}

		// This array is used only for its length; the loop fills input_pbps by index c.
		JPanel[] input_panels = new JPanel[input_task_titles.length];
		PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[input_task_titles.length];
		int c = 0;
		for (JPanel pan : input_panels) {
			input_pbps[c] = new PseudoButtonPanel(null, c, launchActions, input_task_icons[c],
					input_task_titles[c], input_task_hints[c]);
			c++;
		}
		// The width of 9999 lets BoxLayout stretch buttons sideways while keeping the preferred
		// height. input_pbps always has at least the settings button, so index 0 exists.
		Dimension dim = input_pbps[0].getPreferredSize();
		dim.width = 9999;
		for (JPanel pan : input_pbps) {
			pan.setMaximumSize(dim);
		}
		for (PseudoButtonPanel pbp : input_pbps) {
			input_tasks.add(pbp);
		}


		JPanel layout_tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		layout_tasks.setOpaque(false);

		// Setting 420 equal to 1 adds the 3M import button as a third import task.
		boolean show3Mimport = CLocalSettings.getIntVal(420) == 1;


		// Ids follow the order of layout_task_titles: with design licensed, 0 is 3D model import,
		// 1 mill coping import and 2 3M import (only when setting 420 is 1); without design, 0 is
		// mill coping import.
		AbstractAction importAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {

				// Import tasks do nothing when the user is not authorized to import.
				if(!m_PermissionService.authorizedForImport()){
					return; 
				}					

				if (m_designLicensed) {

					if (ae.getID() == 0) onLaunchBrowseSTLs(); 
					if (show3Mimport) {
						if (ae.getID() == 1) { RxLogWriter.LOG.debug("Launch with mill coping import..."); onLaunchImportMillModel();}
						if (ae.getID() == 2) { RxLogWriter.LOG.debug("Launch with 3M import..."); onLaunchImport3M(); }
					}else {
						if (!show3Mimport && ae.getID() == 1) { RxLogWriter.LOG.debug("Launch with mill coping import..."); onLaunchImportMillModel(); }
					}
				}else {
					if (ae.getID() == 0) { RxLogWriter.LOG.debug("Launch with mill coping import..."); onLaunchImportMillModel(); } 
				}
			}
		};

		String[] layout_task_titles = new String[0];
		String[] layout_task_hints = new String[0];
		Icon[] layout_task_icons = new Icon[0];

		if (m_designLicensed) {
			if (show3Mimport) {

				layout_task_titles = new String[] {ResImg3D.L_3D_MODEL_IMPORT, ResImg3D.L_MILL_COPING_IMPORT, ResImg3D.L_3M_MODEL_IMPORT };
				layout_task_hints = new String[] {ResImg3D.TIP_3D_MODEL_IMPORT, ResImg3D.TIP_MILL_COPING_IMPORT, ResImg3D.TIP_3M_MODEL_IMPORT };
				layout_task_icons = new Icon[] { ResImg.loadIcon("icon_import_proface.png"),
						ResImg.loadIcon("icon_import_proface.png"), ResImg.loadIcon("icon_import_proface.png") };


			} else {

				layout_task_titles = new String[] {ResImg3D.L_3D_MODEL_IMPORT, ResImg3D.L_MILL_COPING_IMPORT };
				layout_task_hints = new String[] { ResImg3D.TIP_3D_MODEL_IMPORT, ResImg3D.L_MILL_COPING_IMPORT };
				layout_task_icons = new Icon[] { ResImg.loadIcon("icon_import_proface.png"),
						ResImg.loadIcon("icon_import_proface.png") };

			}
		} else {
			layout_task_titles = new String[] {ResImg3D.L_MILL_COPING_IMPORT };
			layout_task_hints = new String[] {ResImg3D.L_MILL_COPING_IMPORT };
			layout_task_icons = new Icon[] { ResImg.loadIcon("icon_import_proface.png") };
		}

		JPanel[] layout_panels = new JPanel[layout_task_titles.length];
		PseudoButtonPanel[] layout_pbps = new PseudoButtonPanel[layout_task_titles.length];
		c = 0;
		for (JPanel pan : layout_panels) {
			layout_pbps[c] = new PseudoButtonPanel(null, c, importAction, layout_task_icons[c],
					layout_task_titles[c], layout_task_hints[c]);
			c++;
		}
		// The first launch button's height is reused so buttons in every group share one height.
		dim = input_pbps[0].getPreferredSize();
		dim.width = 9999;
		for (JPanel pan : layout_pbps) {
			pan.setMaximumSize(dim);
		}
		for (PseudoButtonPanel pbp : layout_pbps) {
			layout_tasks.add(pbp);
		}


		JPanel layout_tasks2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		layout_tasks2.setOpaque(false);


		ArrayList<String> titles2List = new ArrayList<String>();
		ArrayList<String> hints2List = new ArrayList<String>();
		ArrayList<Icon> icons2List = new ArrayList<Icon>();
		ArrayList<AbstractAction> actions2List = new ArrayList<AbstractAction>();
		
		titles2List.add(ResImg3D.L_3D_MODEL_EXPORT);
		hints2List.add(ResImg3D.TIP_3D_MODEL_EXPORT);
		icons2List.add(ResImg.loadIcon("i_export_32.png"));
		// Each export button carries its own id to onExport, so the ids (1, 2, 4, 5, 6, 7) stay
		// fixed however many optional buttons come before it.
		actions2List.add(new ExportAction(1));
		
		// The cloud export button is shown only when setting 407 reads 1.
		boolean addcloudsend = CLocalSettings.getIntVal(407, 1, true) == 1;

		if(addcloudsend) {
			titles2List.add(ResImg3D.L_RX_CLOUD_EXPORT);
			hints2List.add(ResImg3D.TIP_EXPORT_TO_CLOUD);
			icons2List.add(ResImg.loadIcon("i_cloud_export.png"));
			actions2List.add(new ExportAction(2));
		}

		boolean addDDXsend = CLocalSettings.getIntVal(406) == 1;
		// The DDX export button needs setting 406 equal to 1 and feature 51 not licensed.
		if(addDDXsend && !m_App.isFeatureLicensed(51)) {
			titles2List.add(ResImg.L_TB_H_DDX_EXPORT);
			hints2List.add(ResImg3D.TIP_EXPORT_TO_DDX);
			icons2List.add(ResImg.loadIcon("i_ddx_export.png"));
			actions2List.add(new ExportAction(4));
		}

		boolean addCreateOrderform =  true;

		if(addCreateOrderform) {
			titles2List.add(ResImg3D.L_CREATE_LAB_ORDER);
			hints2List.add(ResImg3D.TIP_CREATE_LAB_ORDER);
			icons2List.add(ResImg.loadIcon("i_export_32.png"));
			actions2List.add(new ExportAction(5));
		}

		boolean addPremiumLaunch = CLocalSettings.getIntVal(408) == 1;
		if(addPremiumLaunch) {
			titles2List.add(ResImg3D.L_LAUNCH_PRESET_PREMIUM);
			hints2List.add(ResImg3D.TIP_LAUNCH_PRESET_PREMIUM);
			icons2List.add(ResImg.loadIcon("icon_plancad_premium.png"));
			actions2List.add(new ExportAction(6));
		}
		
		boolean addOrthoLaunch = CLocalSettings.getIntVal(417) == 1;
		if(addOrthoLaunch) {
			titles2List.add(ResImg3D.L_LAUNCH_PRESET_MAESTRO);
			hints2List.add(ResImg3D.TIP_LAUNCH_TO_ORTHOSTUDIO);
			icons2List.add(ResApp.loadIcon("i_quick_launch_maestro.png"));
			actions2List.add(new ExportAction(7));
		}
		


		// The list always holds at least the model export and lab order entries, so toArray
		// returns an array sized to the list rather than the one-slot array passed in.
		String[] layout_task_titles2 = titles2List.toArray(new String[1]); 
		String[] layout_task_hints2 = hints2List.toArray(new String[1]); 
		Icon[] layout_task_icons2 = icons2List.toArray(new Icon[1]); 
		AbstractAction[] layout_task_actions2 = actions2List.toArray(new AbstractAction[1]);

		JPanel[] layout_panels2 = new JPanel[layout_task_titles2.length];
		PseudoButtonPanel[] layout_pbps2 = new PseudoButtonPanel[layout_task_titles2.length];
		c = 0;
		for (JPanel pan : layout_panels2) {
			layout_pbps2[c] = new PseudoButtonPanel(null, c, layout_task_actions2[c], layout_task_icons2[c],
					layout_task_titles2[c], layout_task_hints2[c]);
			c++;
		}
		// Same shared button height as the launch and import groups.
		dim = input_pbps[0].getPreferredSize();
		dim.width = 9999;
		for (JPanel pan : layout_pbps2) {
			pan.setMaximumSize(dim);
		}
		for (PseudoButtonPanel pbp : layout_pbps2) {
			layout_tasks2.add(pbp);
		}


		m_VolumePanel.setBorder(RoundedBorder.createRoundedBorder(8,
				1.0f, LAFConstants.GREY1));
		m_VolumePanel.setBackground(LAFConstants.BACKGROUND);


		JComponent[] compos = new JComponent[0];
		JComponent[] full_compos = new JComponent[0];

		// The three task groups fill the first three boxes of the fade panel; the fourth box is
		// the case list, which gets the open buttons below.
		compos = new JComponent[] { input_tasks, layout_tasks, layout_tasks2 };

		full_compos = new JComponent[] { null, null, null };

		final CadCamAnimatedPanel logo = new CadCamAnimatedPanel(1);

		JPanel buttonski = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonski.setOpaque(false);

		String editLabelTxt = ResImg3D.L_OPEN_RESTORATION; 

		// Without a design licence the first button is relabelled for scan only but still opens
		// with design-only set to false.
		if(!m_designLicensed)
			editLabelTxt = ResImg3D.L_OPEN_SCAN_ONLY; 

		AbstractAction openRestoration = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {

				onOpenRestoration(false);

			}
		};

		PseudoButtonPanel bu1 = new PseudoButtonPanel(null, 0, openRestoration,
				ResImg3D.loadIcon("i_plancad_continue_scan_and_design.png"),
				editLabelTxt, ResImg3D.TIP_OPEN_RESTORATION, false);
		buttonski.add(Box.createHorizontalStrut(8));
		buttonski.add(bu1);

		// The design-only open button exists only when design is licensed.
		if(m_designLicensed) {
			AbstractAction openRestorationDesignOnly = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {

					onOpenRestoration(true);

				}
			};

			PseudoButtonPanel bu2 = new PseudoButtonPanel(null, 0, openRestorationDesignOnly,
					ResImg3D.loadIcon("i_plancad_continue_design.png"),
					ResImg3D.L_OPEN_DESIGN_ONLY, ResImg3D.TIP_OPEN_DESIGN_ONLY, false);
			buttonski.add(Box.createHorizontalStrut(8));
			buttonski.add(bu2);
		}


		JPanel[] button_panels = null;

		int compNumber = 6; 
		if(compNumber==6)
			button_panels = new JPanel[] { null, null, null, buttonski };
		if(compNumber==7)
			button_panels = new JPanel[] { null, null, buttonski };
		if(compNumber==8)
			button_panels = new JPanel[] { null, null, buttonski };


		m_FadePanel = new FadeBoxPanel(ResApp.T_CADCAM, compos, full_compos, logo, button_panels);

		m_FadePanel.m_ScaleFonts = false;
		m_FadePanel.m_FadePercent = 0.7f;
		m_FadePanel.comps = new int[] { compNumber, 1 };
		// Only the case list box can be maximized.
		m_FadePanel.can_maximize = new boolean[] { false, false, false, true };

		m_FadePanel.titles = new String[] {ResImg3D.TIP_NEW_RESTORATIONS, ResImg3D.TIP_IMPORT_3D_MODELS,
				ResImg3D.TIP_EXPORT_3D_MODELS, ResImg3D.TIP_PATIENTS_CASES };
		m_FadePanel.helps = new String[] { null, null, null, ResImg3D.TIP_CONTINUE_WORKING };
		m_FadePanel.icons = new ImageIcon[] { ResResource.loadIcon("new_xray_plus.png"),
				 ResResource.loadIcon("import_images.png"), ResResource.loadIcon("export_images.png"),
						ResResource.loadIcon("browse_images.png") };

		m_PlanScanCmdPort = CLocalSettings.getIntVal(550);
		// A listener is added both to a unit already connected at build time and to each unit
		// connected later.
		m_listenedUnit = m_App.getConnectedUnit();
		if(m_listenedUnit!=null) {
			RxLogWriter.LOG.info("CAD/CAM module connected to dental unit " + m_listenedUnit.getUnitName());
			m_listenedUnit.addEventListener(new PlanScanControlListener());
		}
		
		m_App.addAppListener(new RxAppListenerAdapter() {	
			public void dentalUnitConnected(LocalUnit unit) {
				if(unit!=null) {
					m_listenedUnit = unit;
					RxLogWriter.LOG.info("CAD/CAM module connected to dental unit " + m_listenedUnit.getUnitName());
					m_listenedUnit.addEventListener(new PlanScanControlListener());
				}
			}	
		});
		
		registerCommands();
		
		
		// Set only after every step above has run, so an exception earlier leaves it false.
		m_CreateUIDone = true;


	}



}
