/*
 * Builds a tabbed Swing dialog for browsing implant, fixation pin, abutment and crown libraries,
 * plus a search tab over the implant library, and passes the chosen element to an
 * IImplantActionController to add to or replace in the plan. Two ImplantLibImplantTab instances
 * handle the implant and fixation pin tabs, while the abutment tree and table, the crown panel and
 * the search panel are built here. Tab positions vary: createGUI sets the abutment, crown and
 * search indices from viewer mode and the abutment flag, and every handler compares against those
 * fields. A model change with ID 6 reloads the abutment data. Selection listeners update the
 * current library element, the preview renderers and, through adjustMainButtonState, the Add and
 * Replace buttons. dispose tears down the renderers, stores library changes and resets the form.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.vecmath.Vector3d;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisSplitPaneUI;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

public class ImplantLibraryDlg extends RxDialog implements ModelChangeListener {
	private static final long serialVersionUID = -4556737998504909635L;
	/**
	 * Tab positions. Implants and fixation pins are always the first two tabs. The abutment, crown
	 * and search indices are assigned in createGUI, and an index is -1 when that tab is not added.
	 */
	private int m_ImplantTabIndex = 0;
	private int m_FixationPinsTabIndex = 1;
	private int m_AbutmentTabIndex;
	private int m_CrownTabIndex;
	private int m_SearchTabIndex;
	private ImplantLibImplantTab m_ImplantsPanel;
	private ImplantLibImplantTab m_FixationPinsPanel;
	public DynamicTree m_DynamicTreeAbut;
	private JTable m_AbutmentTable;
	private ImplantTableModel m_AbutmentTableModel;
	/**
	 * Abutment lists keyed by "manufacturer|product line". populateAbutmentLibrary replaces the
	 * whole map. The key format must match the keys that the tree listener, onDeleteAbut and
	 * updateAbutment build from names.
	 */
	private ConcurrentHashMap<String, Vector<CAbutmentLib>> m_TableValuesAbut = new ConcurrentHashMap<String, Vector<CAbutmentLib>>();
	/**
	 * Product lines per manufacturer, used by populateAbutmentTree to build the two-level
	 * manufacturer and product-line tree.
	 */
	private Hashtable<String,Vector<String>> m_ProdLnByManufacAbut;
    /**
     * Buttons laid out under the abutment table in insertion order. A null entry becomes a 20
     * pixel horizontal spacer rather than a button.
     */
    private LinkedList<AbstractButton> m_LibraryButtonsAbut = new LinkedList<AbstractButton>();
	private JButton m_ButtonDeleteAbut;
	private JToggleButton m_ButtonPropertiesAbut;
	private JButton m_ButtonAddAllLAbut;
	private Frame m_DialogOwner;
	private ImplantLibElementDlg m_AbutmentPropDlg;
	private CAbutmentLib m_CurrentAbutmentLib; // Abutment library element currently selected
	private CImplantLib m_SelectedCrown;
	private Abutment m_CurrentAbutment; // ADT Abutment of implant to which abutment is to be attached
	/**
	 * Abutments of the selected product line, sorted in place by setAbutmentTableValues; the table
	 * model rows are built from it in the same order. It is null when no product-line leaf is
	 * selected, which onAddAllAbutments uses to fall back to the whole manufacturer.
	 */
	private Vector<CAbutmentLib> m_CurrentAbutmentTable;
	private TreeSelectionListener m_TreeListenerAbut;
	private JTabbedPane m_TabbedPanel;
	private ChangeListener m_TabbListener;
	/**
	 * Toggle button registered through setSource; dispose deselects it when the dialog goes away.
	 */
	private JToggleButton m_Source;
	private IImplantActionController m_Controller;
	private String m_CurrentManufacturerAbut;
	private boolean m_AbutmentsEnabled = false;
	private ImplantCrownPanel m_ImplantCrownPanel;
	private JPanel m_RendBaseAbut;
	private boolean m_IsViewer = false;
	private boolean m_Lib2D = false;
	/**
	 * True once a renderer has been put into the current tab's preview panel. The tab listener
	 * sets it, and setVisible checks it before adding the implant renderer itself.
	 */
	private boolean m_RendererSet = false;
	private Font m_DisclaimerFont = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 10);
	/**
	 * Extra width reported by the implant tab. It is added to the fixed pixel widths of the tabbed
	 * pane, the abutment layout and the column sizing so all tabs line up.
	 */
	private int m_WidthExtension = 0;
	
	// Library search panel elements
	private JComboBox m_SearchManuCombo;
	/**
	 * Kept as a field so updateManufacturerCombo can detach it while refilling the combo and
	 * attach it again afterwards.
	 */
	private ActionListener m_SearchManuActionListener;
	private JTextField m_MinLengthField;
	private JTextField m_MaxLengthField;
	private JTextField m_MinDiameterField;
	private JTextField m_MaxDiameterField;

	private JTable m_SearchTable;
	private ImplantTableModel m_SearchTableModel;
	/**
	 * Implants matching the last search, appended by search in the same order as the result rows,
	 * so a selected row index maps straight to its library element.
	 */
	private Vector<CImplantLib> m_CurrentSearchTable;
	private JButton m_ButtonAsDefaultS;
	/**
	 * Buttons placed in the row under the search table by createLibrarySearchPanel.
	 */
	private LinkedList<AbstractButton> m_SearchButtons = new LinkedList<AbstractButton>();

	// common core buttons (OK - renamed to Replace, Cancel, Help)
	private JButton m_ButtonAdd; 

	private JComboBox m_ProdLnCombo;
	private ImplantModelRenderer m_ImplantRenderer;
	private ImplantModelRenderer m_FixPinRenderer;
	private ImplantModelRenderer m_AbutRenderer;
	private boolean m_RenderingEnabled = false;
	/**
	 * Set by initRenderers and cleared when dispose destroys the renderers; clearValues and
	 * dispose clear the previews only while it is true.
	 */
	private boolean m_RenderInitdone = false;
	private boolean m_DefaultEnabled = false;
	public boolean m_FavoriteFiredFromImplants = true;
	
	/**
	 * Stores the feature flags, creates the three preview renderers and the two library tabs, then
	 * builds the GUI. The tabs must exist before createGUI because it embeds their panels, and
	 * their width extension is read first for the layout.
	 */
	public ImplantLibraryDlg(Frame dialogOwner, IImplantActionController controller, boolean defaultEnabled, boolean renderingEnabled, boolean abutmentsEnabled, boolean lib2d) {
		super(dialogOwner, ResImg.L_IMPLANT_LIBRARY, false, true);
		m_DefaultEnabled = defaultEnabled;
		m_RenderingEnabled = renderingEnabled;
		m_DialogOwner = dialogOwner;
        m_Controller = controller;
        m_AbutmentsEnabled = abutmentsEnabled;
        m_Lib2D = lib2d;
        // Each renderer needs the controller's database controller, so without a controller all
        // three stay null. They are always created together.
        if (m_RenderingEnabled && m_Controller != null){
	        m_ImplantRenderer = new ImplantModelRenderer(m_Controller.getDatabaseController(), LAFConstants.GREY4, false);
        	m_FixPinRenderer = new ImplantModelRenderer(m_Controller.getDatabaseController(), LAFConstants.GREY4, false);
        	m_AbutRenderer = new ImplantModelRenderer(m_Controller.getDatabaseController(), LAFConstants.GREY4, false); 
        }
        // Viewer mode is read from a global property. It decides whether the abutment and crown
        // tabs are created at all.
        m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
	    m_ImplantsPanel = new ImplantLibImplantTab(this, m_Controller, m_DialogOwner, true, lib2d, defaultEnabled, renderingEnabled);  
    	m_FixationPinsPanel = new ImplantLibImplantTab(this, m_Controller, m_DialogOwner, false,  lib2d, defaultEnabled, renderingEnabled);  
    	m_WidthExtension = m_ImplantsPanel.getWidthExtension();
	    createGUI();
	    if (dialogOwner != null){
	    	setLocationRelativeTo(dialogOwner);
	    }
	}
	
	public boolean isAbutmentsEnabled(){
		return m_AbutmentsEnabled;
	}

	public boolean isViewer(){
		return m_IsViewer;
	}
	
	public void setCrowns(Hashtable<String, CImplantLib> crowns){
        m_ImplantCrownPanel.setCrowns(crowns);
	}
	
	public ModelChangeListener getImplantsChangeListener(){
		return m_ImplantsPanel;
	}
	
	public ModelChangeListener getFixationPinsChangeListener(){
		return m_FixationPinsPanel;
	}
	
	public boolean isRenderInitDone(){
		return m_RenderInitdone;
	}
	
	/**
	 * Initialises all three renderers and marks them ready. setVisible and openCurrentAbutmentLib
	 * call it lazily the first time a preview is needed.
	 */
	public void initRenderers(boolean lib2D){
		m_ImplantRenderer.init(lib2D);
		m_FixPinRenderer.init(lib2D);
		m_AbutRenderer.init(lib2D);
		m_RenderInitdone = true;
	}

	public void setRenderInitDone(boolean set){
		m_RenderInitdone = set;
	}

	public ImplantModelRenderer getImplantRenderer(){
		return m_ImplantRenderer;
	}
	
	public ImplantModelRenderer getFixPinRenderer(){
		return m_FixPinRenderer;
	}
	
	/**
	 * Adds tabs in this order: implants, fixation pins, abutments (only outside viewer mode with
	 * abutments enabled), crowns (only outside viewer mode), then search, and records the
	 * resulting indices. For example, outside viewer mode without abutments the crown tab is 2 and
	 * search is 3; in viewer mode search is 2.
	 */
	private void createGUI() {
        // Create the main tabbed pane
		m_TabbedPanel = new JTabbedPane();
		m_TabbedPanel.setBackground(LAFConstants.TAB_BLUE);
		m_TabbedPanel.setOpaque(false);
		m_TabbedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_TabbedPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_TabbedPanel.addTab(" " + ResImg.L_IMPLANT_LIBRARY + " ", m_ImplantsPanel.getBasePanel()); 
		m_TabbedPanel.addTab(" " + ResImg.L_FIXATION_PIN_LIBRARY + " ", m_FixationPinsPanel.getBasePanel());
		if (!m_IsViewer){
			if (m_AbutmentsEnabled) {
		        m_TabbedPanel.addTab(" " + ResImg.L_ABUTMENT_LIBRARY, createAbutmentLibPanel());
				m_AbutmentTabIndex = 2;
		        m_CrownTabIndex = 3;
		        m_SearchTabIndex = 4;
			}
	        else {
        		m_AbutmentTabIndex = -1;
	        	m_CrownTabIndex = 2;
	        	m_SearchTabIndex = 3;
	        }
			m_TabbedPanel.addTab(" " + ResImg.L_CROWN_LIBRARY, createCrownPanel());
		}
		else{
    		m_AbutmentTabIndex = -1;
    		m_CrownTabIndex = -1;
    		m_SearchTabIndex = 2;
		}
        m_TabbedPanel.addTab(" " + ResImg.L_IMPLANT_LIB_SEARCH + " ", createLibrarySearchPanel());
        // On every tab switch the search form, trees, tables, crown selection and previews are
        // reset and the current library elements cleared, so no selection carries across tabs. The
        // element being edited, if any, is then reopened in its library.
        m_TabbListener = new ChangeListener(){
			public void stateChanged(ChangeEvent ce){
				int index = m_TabbedPanel.getSelectedIndex();
				clearValues();

					// The selections are cleared here, so adjustMainButtonState at the end sees no
					// library element unless reopening the edited implant sets one again.
					m_ImplantsPanel.clearCurrentImplantLib();
					m_CurrentAbutmentLib = null;

				// Renderers are attached to a tab's preview panel only while that panel is still
				// empty, the first time the tab is shown. This lazy attachment happens only in
				// this abutments-enabled branch.
				if (m_AbutmentsEnabled){
					if (index == m_ImplantTabIndex){
						if (m_RenderingEnabled){
							if (m_ImplantsPanel.getRendererPanel().getComponentCount() == 0){
								if (m_ImplantRenderer != null){
							        m_ImplantsPanel.getRendererPanel().add(m_ImplantRenderer);
								}
								m_RendererSet = true;
							}
						}
					}
					else if (index == m_FixationPinsTabIndex){
						if (m_RenderingEnabled){
							if (m_FixationPinsPanel.getRendererPanel().getComponentCount() == 0){
								if (m_FixPinRenderer != null){
									m_FixationPinsPanel.getRendererPanel().add(m_FixPinRenderer);	
								}
								m_RendererSet = true;
							}
						}
					}
					else if (index == m_AbutmentTabIndex){
						if (m_RenderingEnabled){
							if (m_RendBaseAbut.getComponentCount() == 0){
								if (m_AbutRenderer != null){
							        m_RendBaseAbut.add(m_AbutRenderer);
								}
								m_RendererSet = true;
							}
						}
						// Selects the tree node and table row of the abutment given to
						// setCurrentAbutment; it does nothing when no abutment was given.
						openCurrentAbutmentLib();
					}
					else if (index == m_CrownTabIndex || index == m_SearchTabIndex){
						if (m_RenderingEnabled){
							m_RendererSet = false;
						}
					}
				}
				
				if (index == m_ImplantTabIndex){
					if (m_ImplantsPanel.getCurrentImplant() != null){
						Implant implant = m_ImplantsPanel.getCurrentImplant().getImplant();
	                	// Reopens the implant being edited at its manufacturer, product line,
	                	// library ID and tooth number, so returning to the implant tab shows it
	                	// selected again.
	                	m_ImplantsPanel.openCurrentImplantLib(implant.getManufacturer(), implant.getProductLine(), implant.getImplantLibID(), implant.getToothNumber());
					}
				}
				else if (index == m_FixationPinsTabIndex){
					if (m_FixationPinsPanel.getCurrentImplant() != null){
						Implant implant = m_FixationPinsPanel.getCurrentImplant().getImplant();
		        		
		                // Fixation pins carry no tooth, so 0 is passed as the tooth number.
		                m_FixationPinsPanel.openCurrentImplantLib(implant.getManufacturer(), implant.getProductLine(), implant.getImplantLibID(), 0);
					}
				}
				adjustMainButtonState();
		    }
		};
		m_TabbedPanel.addChangeListener(m_TabbListener);
		Dimension d;
		// The tabbed pane is pinned to 900 plus the width extension by 550 pixels, through sizer.
		d = new Dimension(900+m_WidthExtension, 550);
		sizer(m_TabbedPanel, d);

        // add the tabbed Panel to the uppermost level JPanel
        Container contentPane = getContentPane();
        contentPane.add(m_TabbedPanel);

        // add the disclaimer label
        JLabel disclaimerLabel = new JLabel(ResImg.MSG_IMPLANT_LIBRARY_DISCLAIMER);
        disclaimerLabel.setFont(m_DisclaimerFont);
        contentPane.add(disclaimerLabel);
        
        Action action;
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                onAddImplant();
            }
        };
        // The Add button's action delegates to onAddImplant, which picks what to add from the
        // selected tab and then closes the dialog.
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_ADD_IMPLANT_OF_TYPE); 

        m_ButtonAdd = new JButton(action);
        m_ButtonAdd.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE); // special case - need a DARK button which is NOT part of SystemInfoPanel
        m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
        m_ButtonAdd.setEnabled(false);
        m_SearchButtons.add(m_ButtonAdd);
    	PanelFactory.setDockedLookAndFeelToChildren(m_ButtonAdd);
        // addOkCancelPanel supplies the inherited OK and Cancel buttons. Add is inserted at index
        // 2 of that panel, and OK and Cancel are relabelled Replace and Close.
        JPanel rxPanel = addOkCancelPanel();
        rxPanel.add(m_ButtonAdd, 2);
        UsageTrackingTools.register(m_ButtonAdd, "ResImg.L_ADD_TO_PLAN", "ImplantLibraryDlg");
        m_ButtonOK.setText(ResImg.L_REPLACE);
        // Replace starts disabled; adjustMainButtonState enables it once an eligible element is
        // selected.
        m_ButtonOK.setEnabled(false); 
        UsageTrackingTools.register(m_ButtonOK, "ResImg.L_REPLACE", "ImplantLibraryDlg");
        m_ButtonCancel.setText(ResImg.L_CLOSE);    
        UsageTrackingTools.register(m_ButtonCancel, "ResImg.L_CLOSE", "ImplantLibraryDlg");
    	rxPanel.revalidate();
		// The first pack lays out the tabbed pane so its real width is known. The content pane is
		// then fixed to that width plus 30 by 730 pixels and packed again, with resizing disabled.
		pack();
		
		Dimension dd;
		dd = new Dimension(m_TabbedPanel.getWidth()+30, 730);
		contentPane.setMinimumSize(dd);
		contentPane.setMaximumSize(dd);
		contentPane.setPreferredSize(dd);
		contentPane.setSize(dd);

		setResizable(false);
		
		pack();
	}
	
	// returns total table width
	// minTableWidth is the minimum width to resize the table to
	// if subScrollWidth is true, the current scroll pane scrollbar thickness is accounted for
	private int resizeColumns(int minTableWidth, JTable table, boolean subScrollWidth){
		if (subScrollWidth){
			// 15 pixels are reserved for the vertical scrollbar before the equal share is
			// computed.
			minTableWidth = minTableWidth - 15;
		}
		DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
		int totalWidth = 0;
        int columnCnt=table.getColumnCount();
        int rowCnt=table.getRowCount();
        int minWidth = minTableWidth/columnCnt;
		// Text is measured with the bold look-and-feel font through the owner frame, so this needs
		// a non-null m_DialogOwner.
		FontMetrics fontMetrics = m_DialogOwner.getFontMetrics(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		for(int i=0; i<columnCnt; i++)	{
			TableColumn col = colModel.getColumn(i);
	        int width = fontMetrics.stringWidth(col.getHeaderValue().toString());
	        width = width + 5;
	        width = Math.max(width,minWidth);
			for(int r=0; r<rowCnt; r++)	{
				Object value = table.getValueAt(r,i);
				// Color cells are drawn as swatches by TableColorRenderer, so their text does not
				// count toward the width.
				if (value instanceof Color){
					continue;
				}
				else if (value != null){
					int columnWidth = fontMetrics.stringWidth(value.toString());
					columnWidth = columnWidth + 5;
					width = Math.max(width,columnWidth);
				}	
				
			}
			totalWidth = totalWidth + width;
			col.setPreferredWidth(width);
			col.setWidth(width);
		}
		return totalWidth;
	}

	/**
	 * Builds the abutment tab: a header row, a fixed split pane with the manufacturer and
	 * product-line tree on the left and the abutment table on the right, an optional outer split
	 * holding the preview panel, and a button row.
	 */
	private JPanel createAbutmentLibPanel(){
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.add(Box.createRigidArea(new Dimension(10, 40)));

        JLabel manuLabel = new JLabel(ResImg.L_MANUFACTURER + " - " + ResImg.L_PRODUCT); 
        Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
 	    manuLabel.setFont(font);
        manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        JLabel impLabel = new JLabel(ResImg.L_ABUTMENT); 
        impLabel.setFont(font);
        impLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        JLabel prevLabel = new JLabel(ResImg.L_PREVIEW); 
        prevLabel.setFont(font);
        prevLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        RxLogWriter.LOG.debug("  * manu " + manuLabel.getMaximumSize().getWidth() + " implant " + impLabel.getMaximumSize().getWidth() + " preview " + prevLabel.getMaximumSize().getWidth());
        labelPanel.add(manuLabel);
        labelPanel.add(Box.createRigidArea(new Dimension(85,0)));
        labelPanel.add(impLabel);
        // The gap before the preview label grows with m_WidthExtension, as the table area does.
        labelPanel.add(Box.createRigidArea(new Dimension(465+m_WidthExtension, 0)));
        labelPanel.add(prevLabel);
        basePanel.add(labelPanel);

        m_DynamicTreeAbut = new DynamicTree(); 
        m_DynamicTreeAbut.tree.expandRow(0);
        m_DynamicTreeAbut.tree.setRootVisible(false);
        // A leaf is a product line whose parent is its manufacturer, so selecting it loads the key
        // "manufacturer|productLine". Selecting a manufacturer node clears the table and remembers
        // that manufacturer for Add all. Clearing the selection disables Delete.
        m_TreeListenerAbut = new TreeSelectionListener() {
               public void valueChanged(TreeSelectionEvent e) {
                         DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeAbut.tree.getLastSelectedPathComponent();
                         if (node == null){
                        	 m_CurrentManufacturerAbut = null;
                        	 m_ButtonDeleteAbut.setEnabled(false);
                             return;
                         }
                         m_ButtonDeleteAbut.setEnabled(true);
                         if (node.isLeaf()){
                        	 RxLogWriter.LOG.debug("value changed: " + node.toString() +" " + node.getParent().toString());
                        	 setAbutmentTableValues(node.getParent().toString()+"|"+node.toString());
                        	 // After loading, columns are sized to at least 494 plus the
                        	 // extension, and the viewport width is set to the summed column
                        	 // width.
                        	 int width = resizeColumns(494+m_WidthExtension,m_AbutmentTable, false);    	 
                        	 m_AbutmentTable.setPreferredScrollableViewportSize(new Dimension(width, 150));
	                         m_ButtonAddAllLAbut.setEnabled(true);
	                     }
                         else {
                        	setAbutmentTableValues(null);
                            m_CurrentManufacturerAbut = node.toString();
                            RxLogWriter.LOG.debug(m_CurrentManufacturerAbut);
                            m_ButtonAddAllLAbut.setEnabled(true);
                         }
               }
          };
        
        m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
        
        JScrollPane treeScrollPane = new JScrollPane(m_DynamicTreeAbut);


		m_AbutmentTable = new JTable();
		m_AbutmentTableModel = new ImplantTableModel(4);
		m_AbutmentTable.setModel(m_AbutmentTableModel);
		// Sorting lets view rows differ from model order. For that reason the selection listener
		// finds the abutment by the model name in column 0, not by row index.
		m_AbutmentTable.setAutoCreateRowSorter(true);
		m_AbutmentTable.setPreferredScrollableViewportSize(new Dimension(350+m_WidthExtension, 150));
		m_AbutmentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_AbutmentTable.setColumnSelectionAllowed(false);
		JTableHeader tableHeader = m_AbutmentTable.getTableHeader();
		tableHeader.setReorderingAllowed(false);
		m_AbutmentTable.setRowSelectionAllowed(true);
		m_AbutmentTable.setAutoCreateColumnsFromModel(true);
		m_AbutmentTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Color values in the table are drawn by TableColorRenderer.
		m_AbutmentTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));

		// Handle table selection events
		ListSelectionModel rowSM = m_AbutmentTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
		     public void valueChanged(ListSelectionEvent e) {
			     // Only the final event of a selection gesture is handled, so the preview is not
			     // reloaded while a drag is still changing the selection.
			     if (e.getValueIsAdjusting()){
		    	 	return;
			     }
		     	 ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		     	 if (!lsm.isSelectionEmpty()) {
			    	 m_ButtonPropertiesAbut.setEnabled(true);
			    	 m_ButtonAdd.setEnabled(true);
		             // Several rows may be selected, but only the anchor row decides which
		             // abutment becomes current and is previewed.
		             int selectedRow = lsm.getAnchorSelectionIndex();
		        	 String model = (String) m_AbutmentTable.getValueAt(selectedRow, 0);
		        	 m_CurrentAbutmentLib = null; 
		        	 // Linear search by model name: the first abutment with that model wins. If
		        	 // none matches, the current abutment stays null and the preview is cleared.
		        	 for (CAbutmentLib abutLib : m_CurrentAbutmentTable){
		        		 if (abutLib.getModel().equals(model)){
		        			 m_CurrentAbutmentLib = abutLib;
		        			 break;
		        		 }
		        	 }
		        	 if (m_RenderingEnabled){
		                 if (m_CurrentAbutmentLib == null){
		                	 m_AbutRenderer.clear();
		                 }
		                 else{
		                	 // The preview is shifted down by half the abutment length, truncated
		                	 // toward zero. For example, length 9.0 gives -4.5, which the cast
		                	 // turns into -4, so the translation is (0, -4, 0).
		                	 int halfLen = (int)(((double)-1*m_CurrentAbutmentLib.getAbutmentLength())/2.0);
		                	 Vector3d translation = new Vector3d(0.0, halfLen, 0.0);
		                	 m_AbutRenderer.updateImplant("geometries/implants/", m_CurrentAbutmentLib.getSourceFile(), m_CurrentAbutmentLib.getColor(), translation);
		                 }
		        	 }
		         }
		         else{
			    	 m_ButtonPropertiesAbut.setEnabled(false);
		        	 m_CurrentAbutmentLib = null;
			    	 if (m_RenderingEnabled){
	                	 m_AbutRenderer.clear(); 
			    	 }
		         }
		     	 adjustMainButtonState();

		     }
		 }
		);
		
		JScrollPane tableScrollPane = new JScrollPane(m_AbutmentTable);
        // A static flag on the split-pane UI is set to false while these split panes are built,
        // and restored to its previous value after the outer pane.
        boolean oldsetting = RomexisSplitPaneUI.m_Black;
        RomexisSplitPaneUI.m_Black = false;
		JSplitPane innerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, tableScrollPane );
		innerSplitPane.setOneTouchExpandable(false);
		// The divider is disabled and has zero size, so the tree and table keep a fixed 220 pixel
		// split.
		innerSplitPane.setEnabled(false);
		innerSplitPane.setDividerLocation(220);
		innerSplitPane.setDividerSize(0);
		innerSplitPane.setPreferredSize(new Dimension(740+m_WidthExtension, 550));
		innerSplitPane.setBorder(null);
		if (m_RenderingEnabled){
	        m_RendBaseAbut = new JPanel();
	        m_RendBaseAbut.setBackground(Color.WHITE);
	        Border border = BorderFactory.createLineBorder(Color.BLACK);
	        m_RendBaseAbut.setBorder(border);
	    	JSplitPane outerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, innerSplitPane, m_RendBaseAbut );
	    	outerSplitPane.setOneTouchExpandable(false);
	    	outerSplitPane.setEnabled(false);
	    	// The preview side gets zero minimum and maximum size, and the divider is fixed at 720
	    	// plus the extension.
	    	outerSplitPane.getRightComponent().setMaximumSize(new Dimension(0,0));
	    	outerSplitPane.getRightComponent().setMinimumSize(new Dimension(0,0));
	    	outerSplitPane.setDividerLocation(720+m_WidthExtension);
	    	outerSplitPane.setDividerSize(0);
	    	outerSplitPane.setPreferredSize(new Dimension(900+m_WidthExtension, 550));
	    	outerSplitPane.setBorder(null);
	    	basePanel.add(outerSplitPane);
		}
		else{
			basePanel.add(innerSplitPane);
		}
		RomexisSplitPaneUI.m_Black = oldsetting;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The buttons must exist before this loop; a null list entry adds a spacer instead.
        createAbutmentLibraryButtons();
        buttonPanel.add(Box.createRigidArea(new Dimension(220, 60)));
        for (AbstractButton button : m_LibraryButtonsAbut) {
            if (button == null) {buttonPanel.add(Box.createRigidArea(new Dimension(20, 0))); continue;}
            buttonPanel.add(button);
        }
        basePanel.add(buttonPanel);
        // Initial column sizing of the still empty table, using header widths and the equal share.
        resizeColumns(494+m_WidthExtension,m_AbutmentTable, false);    	 
		return basePanel;
	}
	
	/**
	 * Creates m_ImplantCrownPanel, which setCrowns and clearValues use later, and centres its
	 * panel below an 80 pixel vertical filler.
	 */
	private JPanel createCrownPanel(){
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setPreferredSize(new Dimension(700, 350));
        m_ImplantCrownPanel = new ImplantCrownPanel(this);
		JPanel crownPanel = m_ImplantCrownPanel.createPanel();
		crownPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		basePanel.add(PanelFactory.createFillerY(80));
		basePanel.add(crownPanel);
		return basePanel;
	}
	
    // convenience routine to set constant sizes of gui elements
    private void sizer(JComponent c, Dimension d){
        c.setSize(d); 
        c.setMinimumSize(d);
        c.setPreferredSize(d);
        c.setMaximumSize(d);
    }
	
	/**
	 * Returns the content pane; main places it in a frame to show the dialog's contents
	 * standalone.
	 */
	public Container getSplitPane() {
		return this.getContentPane();
    }
	
    /**
     * Creates the abutment buttons in row order: Properties, Delete, a spacer, and Add all. Add
     * all is created and registered in every case, but only placed in the row when the implant tab
     * reports testing mode.
     */
    private void createAbutmentLibraryButtons() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onAbutmentProperties();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.L_ABUTMENT_PROPERTIES);
        m_ButtonPropertiesAbut = new JToggleButton(action);
        m_ButtonPropertiesAbut.setText(ResImg.L_PROPERTIES);
        m_ButtonPropertiesAbut.setEnabled(false);
        UsageTrackingTools.register(m_ButtonPropertiesAbut, "ResImg.L_PROPERTIES", "ImplantLibraryDlg");
        // The properties dialog is created once here and reused by onAbutmentProperties for each
        // shown abutment.
        m_AbutmentPropDlg = new ImplantLibElementDlg(m_ImplantsPanel, m_DialogOwner, m_ButtonPropertiesAbut, 5);
        m_LibraryButtonsAbut.add(m_ButtonPropertiesAbut);

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onDeleteAbut();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_DELETE_IMPLANT_FROM_LIB);
        m_ButtonDeleteAbut = new JButton(action);
        m_ButtonDeleteAbut.setText(ResImg.L_DELETE);
        m_ButtonDeleteAbut.setEnabled(false);
        m_LibraryButtonsAbut.add(m_ButtonDeleteAbut);
        UsageTrackingTools.register(m_ButtonDeleteAbut, "ResImg.L_DELETE", "ImplantLibraryDlg");
        
        // Spacer
        m_LibraryButtonsAbut.add(null);
        
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onAddAllAbutments();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, "Adds all of selected product group.");
        m_ButtonAddAllLAbut = new JButton(action);
        m_ButtonAddAllLAbut.setText("Add all");
        m_ButtonAddAllLAbut.setEnabled(false);
        if (m_ImplantsPanel.isInTestingMode()){
	        m_LibraryButtonsAbut.add(m_ButtonAddAllLAbut);
        }
        UsageTrackingTools.register(m_ButtonAddAllLAbut, "Add all", "ImplantLibraryDlg");
    }
        
	/**
	 * A null crown shows the crown-files-missing error and leaves the buttons unchanged. A
	 * non-null crown is stored and the buttons are recomputed.
	 */
	public void setSelectedCrown(CImplantLib crown){
		m_SelectedCrown = crown;
		if (m_SelectedCrown == null){
			JOptionPane.showMessageDialog(null,ResBase.L_CROWN_FILES_MISSING,ResBase.L_FAILURE,JOptionPane.ERROR_MESSAGE);
		}
		else{
			adjustMainButtonState();
		}
	}
		  
	/**
	 * Switches to the abutment tab and selects the tree node for the edited abutment's
	 * manufacturer and product line. It then searches m_CurrentAbutmentTable for the entry whose
	 * external ID equals the abutment's library ID, selects that row and previews it. Without an
	 * edited abutment or its manufacturer it returns at once.
	 */
	private void openCurrentAbutmentLib(){
		if (m_CurrentAbutment == null || m_CurrentAbutment.getManufacturer() == null){
			return;
		}
        String imanu = m_CurrentAbutment.getManufacturer();

		openAbutmentTab();
        String iprodLn = m_CurrentAbutment.getProductLine();
        if (imanu != null && iprodLn != null){
	        m_DynamicTreeAbut.setNodeSelected(m_DynamicTreeAbut.locateNode(imanu, iprodLn));
        }
        int libId = m_CurrentAbutment.getAbutmentLibID();
        if (m_CurrentAbutmentTable != null){
	        for (int i = 0; i < m_CurrentAbutmentTable.size(); i++){
	        	int id = m_CurrentAbutmentTable.get(i).getExternalId();
	        	if (id == libId){
                	ListSelectionModel rowSM = m_AbutmentTable.getSelectionModel();
                	rowSM.setSelectionInterval(i, i);
                	m_CurrentAbutmentLib = m_CurrentAbutmentTable.get(i);
					if (m_RenderingEnabled){
		    			// The preview may be needed before setVisible has initialised the
		    			// renderers, so they are initialised here if needed.
		    			if (!m_RenderInitdone){
		    				initRenderers(m_Lib2D);
		    			}
		    			if (m_CurrentAbutmentLib != null){
					        // Same half-length downward shift as in the table listener.
					        int halfLen = (int)(((double)-1*m_CurrentAbutmentLib.getAbutmentLength())/2.0);
					        Vector3d translation = new Vector3d(0.0, halfLen, 0.0);
					        m_AbutRenderer.updateImplant("geometries/implants/", m_CurrentAbutmentLib.getSourceFile(), m_CurrentAbutmentLib.getColor(), translation);
		    			}
					}
					break;
	        	}	
	        }
        }
	}
	
    /**
     * Loads the current abutment into the reused properties dialog and shows it.
     */
    private void onAbutmentProperties() {
    	m_AbutmentPropDlg.setAbutmentValues(m_CurrentAbutmentLib);
    	m_AbutmentPropDlg.setVisible(true);
    }

    /**
     * Dispatches on the selected tab. The crown tab adds the selected crown. The abutment tab adds
     * or matches the current abutment. The implant and search tabs add the implant tab's current
     * implant and sleeve, because search selections are stored in the implant tab. The fixation
     * pin tab adds its pin with tooth 0. The dialog closes in every case.
     */
    private void onAddImplant() {
    	// The tooth mask always comes from the implant tab's tooth range panel, whichever tab is
    	// selected.
    	int toothNumber = m_ImplantsPanel.getToothRangePanel().getToothMask();
    	RxLogWriter.LOG.debug("DEBUG: Tooth (mask) number is " + toothNumber);
    	int selectedTab = m_TabbedPanel.getSelectedIndex();
    	if (selectedTab == m_CrownTabIndex){
    		if (m_SelectedCrown != null) {
    			m_Controller.setImplantAdding(m_SelectedCrown, null, toothNumber);
    		}
    	}
    	else if (selectedTab == m_AbutmentTabIndex){
	    	// With no abutment under edit, the current library abutment is added as a new one.
	    	// Otherwise it is matched to the edited abutment, but only when one is selected.
	    	if(m_CurrentAbutment == null){
	    		m_Controller.addAbutment(m_CurrentAbutmentLib);
	    	}
	    	else{
	    		if (m_CurrentAbutmentLib != null){
	    			m_Controller.matchCurrentAbutment(m_CurrentAbutmentLib);
	    		}
	    	}
    	}
    	else if (selectedTab == m_ImplantTabIndex || selectedTab == m_SearchTabIndex){
    		RxLogWriter.LOG.debug("DEBUG: passing on (1) toothNumber " + toothNumber);
    		m_Controller.setImplantAdding(m_ImplantsPanel.getCurrentImplantLib(), m_ImplantsPanel.getCurrentSleeveLib(), toothNumber);
    	}
    	else if (selectedTab == m_FixationPinsTabIndex){
    		m_Controller.setImplantAdding(m_FixationPinsPanel.getCurrentImplantLib(), m_FixationPinsPanel.getCurrentSleeveLib(), 0);
    	}
    	close();
    }
    
    /**
     * With a product line loaded, all its abutments are added. With only a manufacturer selected,
     * the lists of every key starting with that manufacturer text are gathered, for example "M|P1"
     * and "M|P2" for "M". The dialog closes afterwards.
     */
    private void onAddAllAbutments() {
    	if (m_CurrentAbutmentTable == null){
		    if (m_CurrentManufacturerAbut != null) {
	    		Vector<CAbutmentLib> manusImplants = new Vector<CAbutmentLib>();
	    		for (String manuProduct : m_TableValuesAbut.keySet()){
	    			if (manuProduct.startsWith(m_CurrentManufacturerAbut)){
	    				manusImplants.addAll(m_TableValuesAbut.get(manuProduct));
	    			}
	    		}
	            m_Controller.addAllAbutments(manusImplants);
	        }
    	}
    	else{
            m_Controller.addAllAbutments(m_CurrentAbutmentTable);
    	}
    	close();
    }

    /**
     * With no table rows selected, the selected tree node is deleted after confirmation. With rows
     * selected, the abutments behind those rows are deleted and the table is refilled.
     */
    private void onDeleteAbut() {
    	int[] selection = m_AbutmentTable.getSelectedRows();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeAbut.tree.getLastSelectedPathComponent();
    	if (selection.length == 0) {
    		if (node != null){
        		int n = JOptionPane.showConfirmDialog(null,ResImg.MSG_DELETE_FOLDER+" "+node.toString() + " " + ResImg.MSG_AND_ALL_ITS_CONTENTS,ResImg.MSG_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
        		if (n == JOptionPane.YES_OPTION) {
        		MutableTreeNode parent = (MutableTreeNode) node.getParent();
        			if (parent != null){
        				try {
        					// A child of the root is a manufacturer, so all its abutments are
        					// deleted. Otherwise the node is a product line and only that line is
        					// deleted.
        					if (parent.equals(m_DynamicTreeAbut.rootNode)){
        						m_Controller.deleteLibraryAbutments(node.toString(), null);
        					}
        					else{
        						m_Controller.deleteLibraryAbutments(parent.toString(), node.toString());
        					}
        				}
        				catch (Exception e) {
        					// A failed delete is only logged, and the table is still cleared.
        					RxLogWriter.LOG.catching(e);
        				}
                        setAbutmentTableValues(null);
        			}
        		}
    		}
    	}
    	else{
    		int n = JOptionPane.showConfirmDialog(null,ResImg.MSG_DELETE_ABUTMENT_FROM_LIB,ResImg.MSG_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
    		if (n == JOptionPane.YES_OPTION) {
    			// Table rows exist only after a product-line leaf was selected, so the node and
    			// its parent name the key of the loaded list.
    			Vector<CAbutmentLib> v = m_TableValuesAbut.get(node.getParent().toString()+"|"+node.toString());
    			for (int i = 0; i < selection.length; i++) {
    				String model = (String)m_AbutmentTable.getValueAt(selection[i],0);
    				try {
    					// Each selected row's model name is matched against the list, and only the
    					// first matching abutment is deleted. A failure is logged and the loop
    					// moves on to the next row.
    					for (CAbutmentLib abut : v){
    						if (abut.getModel().equals(model)){
				                m_Controller.deleteLibraryAbutment(abut);
				                break;
    						}
    					}
    				}
    				catch(Exception e) {
    					RxLogWriter.LOG.catching(e);
    				}
    			}
    			RxLogWriter.LOG.debug("node " + node.getParent());
            	// The product-line node is looked up again by its manufacturer and product names,
            	// reselected, and its table reloaded to drop the deleted rows.
            	node = m_DynamicTreeAbut.locateNode(node.getParent().toString(), node.toString());
                m_DynamicTreeAbut.setNodeSelected(node);
                setAbutmentTableValues(node.getParent().toString()+"|"+node.toString());
    		}
    	}
    }
    
    /**
     * Filters one product line of the implant tab's library by length and display diameter, where
     * -1 disables a bound. It returns one row per match and appends each matching implant to
     * m_CurrentSearchTable in the same order, so callers reset that vector first. For example,
     * with minLen 10 and the other bounds -1, length 8 fails and length 12 passes.
     */
    private Vector<Object[]> search(String manufacturer, String productLn, double minLen, double maxLen, double minDiam, double maxDiam){  

    	Vector<Object[]> tableValues = new Vector<Object[]>();
		@SuppressWarnings("unchecked")
		Vector<CImplantLib> v = (Vector) m_ImplantsPanel.getTableValuesImp().get(manufacturer+"|"+productLn);
    	boolean pass = true;
        for (int i = 0; i < v.size(); i++) {
        	CImplantLib implant = v.get(i);
        	double len = implant.getLength();
        	double diam = implant.getDisplayDiameter();
        	if (minLen != -1){
        		if (len < minLen){
        			pass = false;
        		}
        	}
        	if (maxLen != -1){
        		if (len > maxLen){
        			pass = false;
        		}
        	}
        	if (minDiam != -1){
        		if (diam < minDiam){
        			pass = false;
        		}
        	}
        	if (maxDiam != -1){
        		if (diam > maxDiam){
        			pass = false;
        		}
        	}
        	if (pass){
                // Rows hold model, catalog diameter, catalog length, color, product line and
                // manufacturer, in that order. A negative catalog value is shown as N/A.
                Object[] value = { implant.getModel(),
                	// length and diameter shown as catalog values
                	implant.getCatalogDiameter() < 0 ? "N/A" : String.valueOf(implant.getCatalogDiameter()),
                	implant.getCatalogLength() < 0 ? "N/A" : String.valueOf(implant.getCatalogLength()),
	                implant.getColor(),
	                implant.getProductLine(),
	                implant.getManufacturer()};
                tableValues.add(value);
                m_CurrentSearchTable.add(implant);
        	}
        	// The flag is reset so each implant is tested on its own.
        	pass = true;
        }
        return tableValues;
    }

    /**
     * Saves the edited abutment through the controller, where a failure is only logged, and makes
     * it current. It then reselects its manufacturer and product-line node and reloads that line's
     * table from m_TableValuesAbut.
     */
    public void updateAbutment(CAbutmentLib implant) {
    	try {
    		m_Controller.updateLibraryAbutment(implant);
    	}
    	catch (Exception e) {
    		RxLogWriter.LOG.catching(e);
    	}
    	m_CurrentAbutmentLib = implant;
        String imanu = m_CurrentAbutmentLib.getManufacturer();
        String iprodLn = m_CurrentAbutmentLib.getProductLine();
       
        DefaultMutableTreeNode node = m_DynamicTreeAbut.locateNode(imanu, iprodLn);
        m_DynamicTreeAbut.setNodeSelected(node);
        setAbutmentTableValues(imanu+"|"+iprodLn);
    }

    /**
     * Selecting a different tab fires the tab listener, which resets the form before the new tab
     * is set up.
     */
    public void openCrownTab(){
		m_TabbedPanel.setSelectedIndex(m_CrownTabIndex);
    }
	
    public void openLibraryTab(boolean isImplants){
		m_TabbedPanel.setSelectedIndex(isImplants ? m_ImplantTabIndex : m_FixationPinsTabIndex);
    }

    public void openAbutmentTab(){
		m_TabbedPanel.setSelectedIndex(m_AbutmentTabIndex);
    }

    /**
     * Only events with ID 6 are handled. Their source is cast to the ImplantLibrary whose abutment
     * data is then loaded.
     */
    public void modelChangePerformed(ModelChangeEvent event){
		int id = event.getID();
		if (id == 6){
			ImplantLibrary lib = (ImplantLibrary)event.getSource();
		    populateAbutmentLibrary(lib);
		}
    }

    /**
     * A null library is ignored. The abutment data is taken over only when abutments are enabled,
     * since the tree exists only then.
     */
    private void populateAbutmentLibrary(ImplantLibrary lib){
    	if (lib == null){
    		return;
    	}
    	if (m_AbutmentsEnabled){
	   	    m_ProdLnByManufacAbut = lib.getAbutmentProdLinesByManufacturer();
	        m_TableValuesAbut = lib.getAbutments();
	    	populateAbutmentTree();
    	}
    }
    
	// can be called even if abutments are not enabled
	public void setCurrentAbutment(Abutment a){
 	   	// Only stored here; openCurrentAbutmentLib uses it the next time the abutment tab is
 	   	// opened.
 	   	m_CurrentAbutment = a;
	}

    /**
     * Rebuilds the abutment tree with its selection listener detached, so clearing and refilling
     * the tree does not reload the table, and reattaches the listener at the end.
     */
    public void populateAbutmentTree(){
    	m_DynamicTreeAbut.tree.removeTreeSelectionListener(m_TreeListenerAbut);
    	m_DynamicTreeAbut.clear();
        m_DynamicTreeAbut.tree.expandRow(0);
        m_DynamicTreeAbut.tree.setRootVisible(false);
        Vector<String> orderedManus = new Vector<String>();
        Enumeration<String> e = m_ProdLnByManufacAbut.keys();
        while (e.hasMoreElements()) {
        	// Manufacturers are insertion-sorted by case-sensitive compareTo. For example, keys C,
        	// A, B give A placed before C at index 0, then B stopping at C, so the order is A, B,
        	// C. Equal names are placed after existing ones.
        	String manu = e.nextElement();
        	// insert this manufacturer into the correct position in the vector
	        if (orderedManus.isEmpty()){
        		orderedManus.add(manu);
	        }
        	else{
	        	int index = 0;
	        	for (String m : orderedManus){
	        		if (m.compareTo(manu) > 0){
	        			break;
	        		}
	        		index++;
	        	}
        		orderedManus.add(index,manu);
	        }
        }
        // Each manufacturer becomes a top-level node, with its product lines as children in stored
        // order; the leaves are what the tree listener loads.
        for (String omanu : orderedManus) {
            DefaultMutableTreeNode node = m_DynamicTreeAbut.addObject(omanu);
            Vector<String> prodLns = m_ProdLnByManufacAbut.get(omanu);
            for (int i = 0; i < prodLns.size(); i++) {
            	String prodLn = prodLns.get(i);
                    m_DynamicTreeAbut.addObject(node, prodLn);
            }
        }        
        m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
    }

	/**
	 * A null key clears the table and the current list. Otherwise the list for the key is sorted
	 * in place, which also reorders the list held in m_TableValuesAbut, and copied into a
	 * seven-column table. An unknown key leaves the table empty.
	 */
	public void setAbutmentTableValues(String manuproduct){
		if (manuproduct == null){
			m_AbutmentTableModel.setData((Object[][]) null);
			m_CurrentAbutmentTable = null;
			return;
		}
		try {	
			m_CurrentAbutmentTable = m_TableValuesAbut.get(manuproduct);
			if (m_CurrentAbutmentTable != null) {
			// Ascending by platform diameter, with ties broken by ascending abutment length. For
			// example, (4.0, 9) sorts before (4.0, 11), and any 3.5 diameter before any 4.0.
			Collections.sort(m_CurrentAbutmentTable, new Comparator<CAbutmentLib>() {
	        	public int compare(CAbutmentLib o1, CAbutmentLib o2) {
    	        	 double d1 = o1.getPlatformDiameter();
    	        	 double d2 = o2.getPlatformDiameter();
	        		 if (d1 == d2){
	    	        	 double l1 = o1.getAbutmentLength();
	    	        	 double l2 = o2.getAbutmentLength();
	    	        	 if (l1 < l2) 
    	                     return -1; 
    	                 if (l1 > l2) 
    	                     return 1; 
    	                 return 0;
	        		 }
        	         if (d1 < d2) 
                         return -1; 
                     return 1; 
	        	}
			});
			}
	        if (m_CurrentAbutmentTable != null) {
	            // Columns are model, color, platform diameter, collar length, extension height,
	            // extension angle and connection. The list's order decides the row order.
	            Object[][] tableData = new Object[m_CurrentAbutmentTable.size()][7];
	            for (int i = 0; i < m_CurrentAbutmentTable.size(); i++) {
	               CAbutmentLib abutment = m_CurrentAbutmentTable.get(i);
	               tableData[i][0] = abutment.getModel();
	               tableData[i][1] = abutment.getColor();
	               tableData[i][2] = new Double(abutment.getPlatformDiameter());
	               tableData[i][3] = new Double(abutment.getCollarLength());
	               tableData[i][4] = new Double(abutment.getExtensionHeight());
	               tableData[i][5] = new Double(abutment.getExtensionAngle());
	               tableData[i][6] = abutment.getConnection();
	            }
	            m_AbutmentTableModel.setData(tableData);
	        }
	        else{
	        	m_AbutmentTableModel.setData((Object[][]) null);
	        }
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	
	@Override
	protected void onOK() {
		// On every tab except fixation pins, the implant tab performs the replace when an implant
		// is being edited. A selected crown is then also matched to it with the current tooth
		// mask. On the pin tab, the pin tab replaces. The dialog closes either way.
		int index = m_TabbedPanel.getSelectedIndex();
		if (index != m_FixationPinsTabIndex){
			if (m_ImplantsPanel.getCurrentImplant() != null){
				m_ImplantsPanel.onOK();
				if (m_SelectedCrown != null){
					m_Controller.matchCurrentImplant(m_SelectedCrown, null, m_ImplantsPanel.getToothRangePanel().getToothMask());
				}
			}
		}
		else{
			if (m_FixationPinsPanel.getCurrentImplant() != null){
				m_FixationPinsPanel.onOK();
			}
		}
		close();
	}
	 
    protected int getHelpCode(){
    	return 571;
	}
    
	@Override
	protected void onCancel() {
		close();
	}
	
	public void close() {
        dispose();
	}
	
    @Override
	public void dispose(){
    	if (m_Source != null){
    		m_Source.setSelected(false);
    	}
    	if (m_ImplantRenderer != null){
        	if (m_RenderingEnabled && m_RenderInitdone){
	        	m_ImplantRenderer.clear();
	        	m_FixPinRenderer.clear();
	        	m_AbutRenderer.clear();
        	}
	        m_ImplantRenderer.destroy();
	        m_FixPinRenderer.destroy();
	        m_AbutRenderer.destroy();
        	m_RenderInitdone = false;
    	}
    	if (m_Controller != null){
    		m_Controller.storeImplantLibraryChanges();
    	}
    	clearValues();
        super.dispose();
    }
    
    public void setSource(JToggleButton button){
    	m_Source = button;
    }

	/**
	 * When shown, the dialog resets the tooth mask to 0. A generic crown under edit opens the
	 * crown tab, and any other edited implant reopens its library entry. Renderers are initialised
	 * lazily, and the implant renderer is added if the implant tab is showing without one. The
	 * buttons are recomputed before the window appears.
	 */
	public void setVisible(boolean flag) {
		if (flag == true) {
			m_ImplantsPanel.getToothRangePanel().setToothMask(0);
			if (m_ImplantsPanel.getCurrentImplant() != null){
				if (m_ImplantsPanel.getCurrentImplant().isGenericCrown()){
					openCrownTab();
				}
				else if (m_ImplantsPanel.getCurrentImplant() != null){
		    		Implant implant = m_ImplantsPanel.getCurrentImplant().getImplant();
		        	m_ImplantsPanel.openCurrentImplantLib(implant.getManufacturer(), implant.getProductLine(), implant.getImplantLibID(), implant.getToothNumber());
				}
			}
			if (m_RenderingEnabled){
    			if (!m_RenderInitdone){
    				initRenderers(m_Lib2D);
    			}
				int index = m_TabbedPanel.getSelectedIndex();
				if (index == m_ImplantTabIndex && !m_RendererSet){
					try {
						m_ImplantsPanel.getRendererPanel().add(m_ImplantRenderer);
					} catch (Throwable ex){
						RxLogWriter.LOG.error(ex);
					}
				}
			}
			adjustMainButtonState();
		}
		super.setVisible(flag);
	}

	/**
	 * Both buttons start disabled and are enabled per tab; absent tabs have index -1, so their
	 * branches never match while a tab is selected. Add needs a selected library element. Replace
	 * needs an implant under edit that is neither an IO scan nor a generic crown, except on the
	 * crown tab, where the edited implant must be a generic crown.
	 */
	public void adjustMainButtonState(){
		int index = m_TabbedPanel.getSelectedIndex();

		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
		// The search tab shares the implant tab's state, because search selections are written
		// into m_ImplantsPanel.
		if (index == m_ImplantTabIndex || index == m_SearchTabIndex){
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_ImplantsPanel.getCurrentImplantLib() != null){
				m_ButtonAdd.setEnabled(true);
				if (m_ImplantsPanel.getCurrentImplant() != null && !m_ImplantsPanel.getCurrentImplant().isIOScan() && !m_ImplantsPanel.getCurrentImplant().isGenericCrown()){
					m_ButtonOK.setEnabled(true);	
				}
			}
		}
		else if (index == m_FixationPinsTabIndex){
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_FixationPinsPanel.getCurrentImplantLib() != null){
				m_ButtonAdd.setEnabled(true);
				if (m_FixationPinsPanel.getCurrentImplant() != null && !m_FixationPinsPanel.getCurrentImplant().isIOScan() && !m_FixationPinsPanel.getCurrentImplant().isGenericCrown()){
					m_ButtonOK.setEnabled(true);
				}
			}
		}
		else if (index == m_AbutmentTabIndex){
			// Replacing does not apply to abutments, so Replace is hidden. Add reads Attach and
			// needs a selected abutment plus an eligible edited implant.
			m_ButtonOK.setVisible(false);
			m_ButtonAdd.setText(ResImg.L_ATTACH);
			if (m_CurrentAbutmentLib != null){
				if (m_ImplantsPanel.getCurrentImplant() != null && !m_ImplantsPanel.getCurrentImplant().isIOScan() && !m_ImplantsPanel.getCurrentImplant().isGenericCrown()){
					m_ButtonAdd.setEnabled(true);
				}
			}
		}
		else if (index == m_CrownTabIndex){
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_SelectedCrown != null){
				m_ButtonAdd.setEnabled(true);
				if (m_ImplantsPanel.getCurrentImplant() != null && m_ImplantsPanel.getCurrentImplant().isGenericCrown()){
					m_ButtonOK.setEnabled(true);
				}
			}
		}
	}

	// library search panel:///////////////////////////////////////////////////////////////////////////////
	private JPanel createLibrarySearchPanel(){
		// Builds the search tab: a left column of manufacturer and product combos, min-max length
		// and diameter fields and Search and Clear buttons, a result table on the right, and a
		// button row beneath.
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// add a header
		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.add(Box.createRigidArea(new Dimension(10, 40)));

        JLabel manuLabel = new JLabel(ResImg.L_SEARCH_OPTIONS); 
        Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
 	    manuLabel.setFont(font);
        manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        JLabel impLabel = new JLabel(ResImg.L_SEARCH_RESULT); 
        impLabel.setFont(font);
        impLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        labelPanel.add(manuLabel);
        labelPanel.add(Box.createRigidArea(new Dimension(120,0)));
        labelPanel.add(impLabel);
        basePanel.add(labelPanel);
		
		JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		optionPanel.add(Box.createRigidArea(new Dimension(0,20)));
		JPanel mpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JLabel mlabel = new JLabel(ResImg.L_MANUFACTURER + ":"); 
        mpanel.add(mlabel);
        mlabel.setAlignmentX(LEFT_ALIGNMENT);
        m_SearchManuCombo = new JComboBox();
        // Index 0 is the "any" entry; onSearch and onManuAction treat index 0 as no filter.
        m_SearchManuCombo.addItem(ResImg.L_ANY);
        // The listener is created here but attached only in updateManufacturerCombo. Until that
        // runs, choosing a manufacturer does not refill the product combo.
        m_SearchManuActionListener = new  ActionListener() {
    	    public void actionPerformed(ActionEvent e){
    	    	onManuAction();
    	    }
    	};
        mpanel.add(m_SearchManuCombo);
        m_SearchManuCombo.setAlignmentX(LEFT_ALIGNMENT);
		optionPanel.add(mpanel);
		optionPanel.add(PanelFactory.createSeparatorY());
		JPanel ppanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JLabel plabel = new JLabel(ResImg.L_PRODUCT + ":"); 
        ppanel.add(plabel);
        plabel.setAlignmentX(LEFT_ALIGNMENT);
        m_ProdLnCombo = new JComboBox();
        m_ProdLnCombo.addItem(ResImg.L_ANY);
        ppanel.add(m_ProdLnCombo);
        m_ProdLnCombo.setAlignmentX(LEFT_ALIGNMENT);
		optionPanel.add(ppanel);
		optionPanel.add(PanelFactory.createSeparatorY());
		JPanel lpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel llabel = new JLabel(ResImg.L_LENGTH_MIN_MAX); 
        lpanel.add(llabel);
		optionPanel.add(lpanel);
		JPanel lenPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MinLengthField = new JTextField();
		m_MaxLengthField = new JTextField();
		JLabel slabel1 = new JLabel("-");
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(m_MinLengthField);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(slabel1);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(m_MaxLengthField);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.setAlignmentX(LEFT_ALIGNMENT);
		optionPanel.add(lenPanel);
	    optionPanel.add(PanelFactory.createSeparatorY());
		JPanel dpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel dlabel = new JLabel(ResImg.L_DIAM_MIN_MAX); 
        dpanel.add(dlabel);
		optionPanel.add(dpanel);
		JPanel diameterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MinDiameterField = new JTextField();
		m_MaxDiameterField = new JTextField();
		JLabel slabel2 = new JLabel("-");
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(m_MinDiameterField);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(slabel2);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(m_MaxDiameterField);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.setAlignmentX(LEFT_ALIGNMENT);
		optionPanel.add(diameterPanel);
	    optionPanel.add(PanelFactory.createSeparatorY());
		JPanel opButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton searchButton = new JButton(ResImg.L_SEARCH);
		searchButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                onSearch();
            }
        });
		opButtonPanel.add(searchButton);
        UsageTrackingTools.register(searchButton, "ResImg.L_SEARCH", "ImplantLibraryDlg");
		JButton clearButton = new JButton(ResImg.L_CLEAR);
		clearButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                clearValues();
            }
        });
		opButtonPanel.add(clearButton);
        UsageTrackingTools.register(clearButton, "ResImg.L_CLEAR", "ImplantLibraryDlg");
		optionPanel.add(opButtonPanel);
		optionPanel.add(Box.createRigidArea(new Dimension(0, 60)));
		optionPanel.setBorder(PanelFactory.createFillerBorder());
		
		m_SearchTable = new JTable();
		m_SearchTableModel = new ImplantTableModel(2);
		m_SearchTable.setModel(m_SearchTableModel);
		m_SearchTable.setPreferredScrollableViewportSize(new Dimension(500, 150));
		// Single selection without a row sorter, so the selected row index maps directly into
		// m_CurrentSearchTable.
		m_SearchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_SearchTable.setColumnSelectionAllowed(false);
		JTableHeader tableHeader = m_SearchTable.getTableHeader();
		tableHeader.setReorderingAllowed(false);
		m_SearchTable.setRowSelectionAllowed(true);
		m_SearchTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));

		ListSelectionModel rowSM = m_SearchTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
		     public void valueChanged(ListSelectionEvent e) {
			     if (e.getValueIsAdjusting()){
		    	 	return;
			     }
		     	 ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		     	 if (!lsm.isSelectionEmpty()) {
			    	 m_ButtonAdd.setEnabled(true);
		             int selectedRow = lsm.getMinSelectionIndex();
		             m_ImplantsPanel.setCurrentImplantLib(m_CurrentSearchTable.get(selectedRow));
			    	 // Set as default is enabled only for entries with a positive external ID.
			    	 if (m_ImplantsPanel.getCurrentImplantLib() != null && m_ImplantsPanel.getCurrentImplantLib().getExternalId() > 0){
			    		m_ButtonAsDefaultS.setEnabled(true);  
			    	 }
			    	 else{
				    	 m_ButtonAsDefaultS.setEnabled(false);  
			    	 }
		         }
		         else{
		         	 m_ButtonAsDefaultS.setEnabled(false); 
				     // An empty selection clears the implant tab's current element, and
				     // adjustMainButtonState then disables Add.
				     m_ImplantsPanel.clearCurrentImplantLib();
		         }
	        	 adjustMainButtonState();
		     }
		 }
		);
		JScrollPane tableScrollPane = new JScrollPane(m_SearchTable);

        // Same temporary reset of the split-pane UI flag as in the abutment tab; here it is
        // restored right after construction.
        boolean oldsetting = RomexisSplitPaneUI.m_Black;
        RomexisSplitPaneUI.m_Black = false;
		JSplitPane baseSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, optionPanel, tableScrollPane );
        RomexisSplitPaneUI.m_Black = oldsetting;
		baseSplitPane.setOneTouchExpandable(false);
		baseSplitPane.setEnabled(false);
		baseSplitPane.setDividerLocation(200);
		baseSplitPane.setDividerSize(0);
		baseSplitPane.setPreferredSize(new Dimension(800, 550));
		basePanel.add(baseSplitPane);
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createLibSearchButtons();
        buttonPanel.add(Box.createRigidArea(new Dimension(450, 60)));
        for (AbstractButton button : m_SearchButtons) {
            buttonPanel.add(button);
        }
        basePanel.add(buttonPanel);
		return basePanel;
	}
	
	/**
	 * Refills the product combo with "any" plus the chosen manufacturer's product lines from the
	 * implant tab. Choosing "any" leaves only the "any" entry.
	 */
	private void onManuAction(){
		if (m_SearchManuCombo.getSelectedIndex() != 0){
			String manu = (String)m_SearchManuCombo.getSelectedItem();
    		Vector prodLns = (Vector) m_ImplantsPanel.getProdLnByManufacImp().get(manu);
    		m_ProdLnCombo.removeAllItems();
    		m_ProdLnCombo.addItem(ResImg.L_ANY);
    		for (int i = 0; i < prodLns.size(); i++) {
            	m_ProdLnCombo.addItem(prodLns.get(i));
    		}
		}
		else{
    		m_ProdLnCombo.removeAllItems();
    		m_ProdLnCombo.addItem(ResImg.L_ANY);
		}
    }

	/**
	 * Parses the four bound fields, with blank fields left at -1 meaning no bound, and commas
	 * accepted as decimal points. For example, "3,5" becomes 3.5. It then searches one product
	 * line, every line of one manufacturer, or every line of every manufacturer, and shows the
	 * joined rows.
	 */
	private void onSearch(){  
		double minLen = -1;
		double maxLen = -1;
		double minDiam = -1;
		double maxDiam = -1;
		// Holds the text currently being parsed, so the error message can show which input failed.
		String current = null;
    	try{
	    	String minl = m_MinLengthField.getText();
	    	String maxl = m_MaxLengthField.getText();
	    	String mind = m_MinDiameterField.getText();
	    	String maxd = m_MaxDiameterField.getText();
	    	if (!minl.trim().equals("")){
	    		current = minl;
	    		minl = minl.replaceAll(",", ".");
	    		minLen = Double.valueOf(minl);
	    	}
	    	if (!maxl.trim().equals("")){
	    		current = maxl;
	    		maxl = maxl.replaceAll(",", ".");
	    		maxLen = Double.valueOf(maxl);
	    	}
	    	if (!mind.trim().equals("")){
	    		current = mind;
	    		mind = mind.replaceAll(",", ".");
	    		minDiam = Double.valueOf(mind);
	    	}
	    	if (!maxd.trim().equals("")){
	    		current = maxd;
	    		maxd = maxd.replaceAll(",", ".");
	    		maxDiam = Double.valueOf(maxd);
	    	}
    	}
    	catch (NumberFormatException e){
	    	// A parse failure shows the failed text; bounds parsed before it keep their values,
	    	// and later ones stay -1.
	    	JOptionPane.showMessageDialog(null,ResImg.MSG_INVALID_INPUT+": "+current+"!",ResImg.MSG_INPUT_ERROR,JOptionPane.ERROR_MESSAGE);
    	}
    	
    	String manu = null;
    	if (m_SearchManuCombo.getSelectedIndex() != 0){
	    	manu = (String)m_SearchManuCombo.getSelectedItem();
    	}
    	String prodLn = null;
    	if (m_ProdLnCombo.getSelectedIndex() != 0){
	    	prodLn = (String)m_ProdLnCombo.getSelectedItem();
    	}
    	Vector<Object[]> tableValues = new Vector<Object[]>();
        // Reset before any search call, because search appends matches in the same order as the
        // rows returned.
        m_CurrentSearchTable = new Vector<CImplantLib>();
    	if (manu != null){
    		if (prodLn != null){
    			Vector<Object[]>  tv = search(manu, prodLn, minLen, maxLen, minDiam, maxDiam);
                tableValues.addAll(tv);
    		}
    		else{
    		    Vector prodLns = (Vector) m_ImplantsPanel.getProdLnByManufacImp().get(manu);
                for (int i = 0; i < prodLns.size(); i++) {
              	   Vector<Object[]> tv = search(manu, (String)prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
                   tableValues.addAll(tv);
    		    }
    		}
    	}
    	else{
    		// Results follow the map's key enumeration order, so they are not grouped
    		// alphabetically by manufacturer.
    		Enumeration e = m_ImplantsPanel.getProdLnByManufacImp().keys(); 
    		while (e.hasMoreElements()) {
    			manu = (String)e.nextElement();
    			Vector prodLns = (Vector) m_ImplantsPanel.getProdLnByManufacImp().get(manu);
                for (int i = 0; i < prodLns.size(); i++) {
              	   Vector<Object[]> tv = search(manu, (String)prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
                   tableValues.addAll(tv);
                }
    		}
    	}
        // An empty result clears the table and shows an information box that has only a title.
        if (tableValues.size() == 0) {
            m_SearchTableModel.setData((Object[][]) null);
	    	JOptionPane.showMessageDialog(null,"",ResImg.MSG_EMPTY_SEARCH_RESULT,JOptionPane.INFORMATION_MESSAGE);
        }
        else {
	        // Each row is one of the six-value arrays built by search.
	        Object[][] o = new Object[tableValues.size()][6];
	        for (int i = 0; i < tableValues.size(); i++){
	        	o[i] = tableValues.get(i);
	        }
            m_SearchTableModel.setData(o);
        }

    }
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setCurrentImplant(CImplant im){
		// Fixation pins go to the pin tab; anything else, including null, goes to the implant tab,
		// so a null never clears the pin tab's current pin.
		if (im != null && im.isFixationPin()){
			m_FixationPinsPanel.setCurrentImplant(im);
		}
		else{
			m_ImplantsPanel.setCurrentImplant(im);
		}
	}
	
	/**
	 * Resets the search form and results, collapses and empties both library tabs, and clears the
	 * abutment tree and table and the crown selection when they exist. It then disables Add and
	 * Replace and clears initialised previews. It runs on every tab change and on dispose, so the
	 * viewer and abutment checks guard components that may not exist.
	 */
	private void clearValues()
	{
		m_SearchManuCombo.setSelectedIndex(0);
		m_ProdLnCombo.setSelectedIndex(0);
		m_MinLengthField.setText("");
		m_MaxLengthField.setText("");
		m_MinDiameterField.setText("");
		m_MaxDiameterField.setText("");
		m_SearchTableModel.setData((Object[][]) null);
		
		m_ImplantsPanel.collapseDynamicTree();
		m_FixationPinsPanel.collapseDynamicTree();
		m_ImplantsPanel.setImplantTableValues(null);
		m_FixationPinsPanel.setImplantTableValues(null);
		if (!m_IsViewer){
			if (m_AbutmentsEnabled){
				m_DynamicTreeAbut.collapseAll();
		        setAbutmentTableValues(null);
			}
			m_ImplantCrownPanel.clearSelection();
			m_SelectedCrown = null;
		}
		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
    	if (m_RenderingEnabled && m_RenderInitdone){
        	m_ImplantRenderer.clear();
        	m_FixPinRenderer.clear();
        	m_AbutRenderer.clear();
    	}
	}

    /**
     * The set-default button delegates to the implant tab and is placed in the search button row
     * only when setting defaults is enabled.
     */
    private void createLibSearchButtons() {
        Action action = new AbstractAction() {
        	public void actionPerformed(ActionEvent e) {
                m_ImplantsPanel.onDefaultSet();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
        m_ButtonAsDefaultS = new JButton(action);
        m_ButtonAsDefaultS.setText(ResImg.L_SET_DEFAULT);
        m_ButtonAsDefaultS.setEnabled(false);
        if (m_DefaultEnabled){
        	m_SearchButtons.add(m_ButtonAsDefaultS);
        }
        UsageTrackingTools.register(m_ButtonAsDefaultS, "ResImg.L_SET_DEFAULT", "ImplantLibraryDlg");
    }

    /**
     * Rebuilds the manufacturer combo from the implant tab's favourite or full map, sorted
     * ascending after the "any" entry. The listener is detached during the rebuild so adding and
     * removing items does not run onManuAction, and is attached once the combo is full.
     */
    public void updateManufacturerCombo(){
		m_SearchManuCombo.removeActionListener(m_SearchManuActionListener);
        m_SearchManuCombo.removeAllItems();
	    m_SearchManuCombo.addItem(ResImg.L_ANY);
        Vector<String> manus = new Vector<String>();
        if (m_ImplantsPanel.showFavorites()){
            Enumeration e = m_ImplantsPanel.getProdLnByManufacImpFavorite().keys(); 
            while (e.hasMoreElements()) {
            	String key = (String)e.nextElement();
            	manus.add(key);
            }
        }
        else{
            Enumeration e = m_ImplantsPanel.getProdLnByManufacImp().keys(); 
            while (e.hasMoreElements()) {
            	String key = (String)e.nextElement();
            	manus.add(key);
            }
        }
        // Plain case-sensitive String ordering, the same as in populateAbutmentTree.
        Collections.sort(manus, new Comparator<String>(){
        	public int compare(String o1, String o2) {
        		return o1.compareTo(o2);
        	}
        });
        for (String manu : manus){
            m_SearchManuCombo.addItem(manu);
         }
        m_SearchManuCombo.addActionListener(m_SearchManuActionListener);
    }

	/**
	 * Standalone harness that builds the dialog with no controller and all features on, and shows
	 * its content pane in a frame that exits the program on close.
	 */
	private static void createAndShowGUI() {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);  
        
        ImplantLibraryDlg implantLib = new ImplantLibraryDlg(frame, null, true, true, true, false);
        frame.getContentPane().add(implantLib.getSplitPane());
        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }
	
	/**
	 * Swing components must be created on the event dispatch thread, so the harness is scheduled
	 * there rather than run directly.
	 */
	public static void main(String[] args) {
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
