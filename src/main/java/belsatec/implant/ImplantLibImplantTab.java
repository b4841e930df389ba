/*
 * Builds a Swing tab for browsing an implant or fixation-pin library: a tree of manufacturers and
 * product lines, a table of the items in the chosen product line, a sleeve table filtered to the
 * selected item, action buttons and, optionally, a preview area. Library data arrives through
 * modelChangePerformed. It copies the product-line maps and the "manufacturer|productLine"-keyed
 * item vectors, then rebuilds the tree. Selecting a tree node fills the table through
 * setImplantTableValues; selecting a table row sets m_CurrentImplantLib, updates the parent
 * dialog's renderers and refreshes the sleeve table. Edits go to the IImplantActionController,
 * whose model events refresh the view again, and onOK passes the current item, sleeve and tooth
 * mask back to the controller.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisSplitPaneUI;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.tools.ValidSleeveStep;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.typesg.SleeveLibAttr;

/**
 * One instance serves either implants or fixation pins, chosen once in the constructor; as a
 * ModelChangeListener it receives both library reloads and plan changes through
 * modelChangePerformed.
 */
public class ImplantLibImplantTab extends JPanel implements ModelChangeListener
{
	  private ImplantLibraryDlg m_parentDlg;
	  private boolean m_isImplants = true;
	  private JPanel basePanel;
	  /**
	   * Set to 600 in testing mode and 100 otherwise by the constructor. It is added to the label
	   * spacing, the table viewports, the sleeve panel and both split-pane sizes.
	   */
	  private int m_WidthExtension = 0; // additional width, larger in testing mode
	  private MouseListener m_FavoriteMouseListener;
	  private ImplantLibElementDlg m_ImplantAddDlg;
	  private ImplantLibElementDlg m_ImplantCopyDlg;
	  /**
	   * Library item shown as selected in the table, or null. The table selection listener,
	   * createNewImplant, updateImplant and openCurrentImplantLib write it; the popup, copy,
	   * properties, default, sleeve and OK actions read it.
	   */
	  private CImplantLib m_CurrentImplantLib;
	  private JPopupMenu  m_FavoritePopup;
	  private JMenuItem   m_SetImplantFavorite; 
	  private JMenuItem   m_SetImplantsFavorite; 
	  private JMenuItem   m_SetImplantNotFavorite; 
	  private JMenuItem   m_SetImplantsNotFavorite; 
	  public  DynamicTree m_DynamicTreeImp;
	  private ActionListener m_PopupListener;
	  private TreeSelectionListener m_TreeListenerImp;
	  private JButton m_ButtonDeleteImp;
	  private JToggleButton m_ButtonCopyImp;
	  private JButton m_ButtonAsDefaultLImp;
	  /**
	   * Name of the selected manufacturer node, kept so onAddAllImplants can collect every product
	   * line of that manufacturer when no product line is shown.
	   */
	  private String m_CurrentManufacturerImp;
	  private JButton m_ButtonAddAllLImp;	  // add all implants from manus. or prod.ln to active plan
	  /**
	   * Rows of the table in model order after sorting, or null when no product line is shown. In
	   * favorites-only mode it is a filtered copy; otherwise it is the vector stored in
	   * m_TableValuesImp, so sorting also reorders that stored vector.
	   */
	  private Vector<CImplantLib> m_CurrentImplantTable;
	  private JTable m_ImplantTable;
	  /**
	   * Manufacturer and product line of the group whose favorite flag was last changed. The
	   * second entry is null when a manufacturer node was used; modelChangePerformed reselects
	   * this group after the reload.
	   */
	  private String[] m_LastImplantNode = new String[2];
	  private JScrollPane m_TreeScrollPaneImplant;
	  /**
	   * Vertical scroll value of the tree saved before a favorite change and restored after the
	   * resulting model event has rebuilt the tree.
	   */
	  private int m_LastImplantTreeSliderPosition = 0;
	  /**
	   * Overwritten in the constructor from the testing property, so this initial value never
	   * reaches the UI.
	   */
	  private boolean m_ImplantTesting = true; 
	  private boolean m_ShowAllImplantTableValues = false; 
	  private ImplantTableModel m_ImplantTableModel;
	  private JToggleButton m_ButtonPropertiesImp;	  
	  private CSleeveLib m_CurrentSleeveLib;
	  private boolean m_RenderingEnabled = false;
	  private JPanel m_SleevePanel;	  
	  private JPanel m_RendBaseImp;
	  private boolean m_ShowFavorites = false;
	  private LinkedList<AbstractButton> m_LibraryButtonsImp = new LinkedList<AbstractButton>();
	  private ToothRangePanel m_ToothRangePanel;
	  private IImplantActionController m_Controller;
	  /**
	   * Library items keyed by "manufacturer|productLine", the same key format that the tree
	   * listener, onDeleteImp and createNewImplant build. populateImplantLibrary replaces the
	   * whole map.
	   */
	  private ConcurrentHashMap<String, Vector<CImplantLib>> m_TableValuesImp = new ConcurrentHashMap<String, Vector<CImplantLib>>();
	  private Frame m_DialogOwner; 
	  /**
	   * Holds the anchor row of the last click on the sleeve table, so that a second click on that
	   * row clears the selection; -1 means no row is remembered.
	   */
	  private int m_LastSleeveSelectionIndex = -1; // in order to manage JTable-deselection
	  /**
	   * When true, the sleeve panel stays hidden and no sleeve library item is ever looked up.
	   */
	  private boolean m_Lib2D = false;
	  /**
	   * Replaced whole by the library event with ID 7; updateSleevePanel and the sleeve listener
	   * search it for matching sleeves.
	   */
	  private LinkedList<CSleeveLib> m_Sleeves = new LinkedList<CSleeveLib>();
	  private ImplantTableModel m_SleeveTableModel;
	  private JTable m_SleeveTable;
	  private JToggleButton m_ButtonNew;
	  private ImplantLibElementDlg m_CylinderImplantPropDlg;
	  private ImplantLibElementDlg m_RealisticImplantPropDlg;
	  private boolean m_DefaultEnabled = false;
	  /**
	   * Product lines per manufacturer, the full set and the favorites-only set. Both stay null
	   * until the first library event reaches populateImplantLibrary, and populateImplantTree
	   * needs them.
	   */
	  private Hashtable<String, Vector<String>> m_ProdLnByManufacImp;
	  private Hashtable<String, Vector<String>> m_ProdLnByManufacImpFavorite;
	  private CImplant m_CurrentImplant;	  
	  private CSleeve m_CurrentSleeve;
	  
	  /** 
	   * Creates the library tab for implants or fixation pins. If 'lib2D' is true, no sleeves are shown.
	   * @param parent
	   * @param controller
	   * @param owner
	   * @param isImplants
	   * @param lib2D
	   * @param defaultEnabled
	   * @param renderingEnabled
	   */
	  public ImplantLibImplantTab(ImplantLibraryDlg parent, IImplantActionController controller, Frame owner, boolean isImplants, boolean lib2D, boolean defaultEnabled, boolean renderingEnabled) 
	  {
	    // The field assignments below must precede createImplantLibPanel, because building the
	    // panel reads m_WidthExtension, m_RenderingEnabled, m_DefaultEnabled and m_ImplantTesting.
	    super();
	    
	    m_DefaultEnabled = defaultEnabled;
	    m_RenderingEnabled = renderingEnabled;
	    m_Lib2D = lib2D;
	    m_parentDlg = parent;
	    m_DialogOwner = owner;
	    m_isImplants = isImplants;
	    m_Controller = controller;
	    // The testing flag decides the width extension, the table column layout, the extra "Add
	    // all" button and the debug dumps of sleeve matches.
	    m_ImplantTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
	    
	    if(m_ImplantTesting)
	    	m_WidthExtension = 600;
	    else
	    	m_WidthExtension = 100;
	    
	    // Fixation-pin mode is the inverse of isImplants. In that mode the tooth-range panel is
	    // left out and the property dialogs get different mode arguments.
	    createImplantLibPanel(!isImplants);	    
	  }
	  
	  public boolean isImplants()
	  {
		  return m_isImplants;
	  }
	  
	  public JPanel getBasePanel()
	  {
		  return basePanel;
	  }
	  
	  public boolean showFavorites()
	  {
		  return m_ShowFavorites;
	  }
	  
	  public Hashtable<String, Vector<String>> getProdLnByManufacImp()
	  {
		  return m_ProdLnByManufacImp;
	  }
	  
	  public Hashtable<String, Vector<String>> getProdLnByManufacImpFavorite()
	  {
		  return m_ProdLnByManufacImpFavorite;
	  }
	  
	  public int getWidthExtension()
	  {
		  return m_WidthExtension;
	  }
	  
	  public ImplantLibraryDlg getParentDlg()
	  {
		  return m_parentDlg;
	  }
	  
	  public JPanel getRendererPanel()
	  {
		  return m_RendBaseImp;
	  }
	  
	  public CImplant getCurrentImplant()
	  {
		  return m_CurrentImplant;
	  }
	  
	  public CImplantLib getCurrentImplantLib()
	  {
		  return m_CurrentImplantLib;
	  }
	  
	  public void setCurrentImplantLib(CImplantLib il)
	  {
		  m_CurrentImplantLib = il;
	  }
	  
	  public void clearCurrentImplantLib()
	  {
		  m_CurrentImplantLib = null;
	  }
	  
	  public CSleeve getCurrentSleeve()
	  {
		  return m_CurrentSleeve;
	  }
	  
	  public void setCurrentSleeve(CSleeve sl)
	  {
		  m_CurrentSleeve = sl;
	  }
	  
	  public void clearCurrentSleeve()
	  {
		  m_CurrentSleeve = null;
	  }
	  
	  public CSleeveLib getCurrentSleeveLib()
	  {
		  return m_CurrentSleeveLib;
	  }
	  
	  public void setCurrentSleeveLib(CSleeveLib sl)
	  {
		  m_CurrentSleeveLib = sl;
	  }
	  
	  public void clearCurrentSleeveLib()
	  {
		  m_CurrentSleeveLib = null;
	  }
	  
	  public boolean isInTestingMode()
	  {
		  return m_ImplantTesting;
	  }
	  
	  public ToothRangePanel getToothRangePanel()
	  {
		  return m_ToothRangePanel;
	  }
	  
	  /**
	   * Returns the live map itself, so changes made by the caller are seen by this tab until the
	   * next library reload replaces it.
	   */
	  public ConcurrentHashMap<String, Vector<CImplantLib>> getTableValuesImp()
	  {
		  return m_TableValuesImp;
	  }
	  
	  /**
	   * This panel is shared between implants and fixation pins.
	   * @param fixationPins
	   */
	  private JPanel createImplantLibPanel(boolean fixationPins)
	  {
	    // Builds the tab from top to bottom: header labels, favorites popup, tree, item table,
	    // sleeve panel, split panes, buttons, optional tooth range and the favorites checkbox. The
	    // tree listener uses buttons that are created later in createImplantLibraryButtons; that
	    // method runs before populateImplantTree gives the tree any node to select.
	    basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    
	    labelPanel.add(Box.createRigidArea(new Dimension(10, 40)));
	    
	    JLabel manuLabel = new JLabel(ResImg.L_MANUFACTURER + " - " + ResImg.L_PRODUCT);
	    
	    Font font =manuLabel.getFont().deriveFont(Font.BOLD, 12f); 
	    manuLabel.setFont(font);
	    manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);
	    JLabel impLabel = new JLabel(ResImg.L_IMPLANT);
	    impLabel.setFont(font);
	    impLabel.setAlignmentY(Component.TOP_ALIGNMENT);
	    JLabel prevLabel = new JLabel(ResImg.L_PREVIEW);
	    prevLabel.setFont(font);
	    prevLabel.setAlignmentY(Component.TOP_ALIGNMENT);
	    
	    labelPanel.add(manuLabel);
	    labelPanel.add(Box.createRigidArea(new Dimension(80, 0)));
	    labelPanel.add(impLabel);
	    // The 450-pixel gap plus the extension puts the preview label roughly above the preview
	    // column, for example 550 pixels in normal mode.
	    labelPanel.add(Box.createRigidArea(new Dimension(450+m_WidthExtension, 0)));
	    labelPanel.add(prevLabel);
	    
	    basePanel.add(labelPanel);
	    
	    // One right-click handler is shared by the tree and the table. The table offers the
	    // single-item menu entries, and the tree offers the group entries for the selected
	    // manufacturer or product line.
	    m_FavoriteMouseListener = new MouseAdapter()
	    {
	      @Override
	      public void mousePressed(MouseEvent e)
	      {
	        if (!SwingUtilities.isRightMouseButton(e))
	          return;

	        if (e.getComponent() instanceof JTable)
	        {	
	          // The table branch acts on m_CurrentImplantLib, the item set by the selection
	          // listener, and shows "Set favorite" or "Unfavorite" according to that item's
	          // current flag.
	          if (m_CurrentImplantLib == null)
	            return;
	          
	          m_SetImplantFavorite.setVisible(!m_CurrentImplantLib.isFavorite());
	          m_SetImplantsFavorite.setVisible(false);
	          m_SetImplantNotFavorite.setVisible(m_CurrentImplantLib.isFavorite());
	          m_SetImplantsNotFavorite.setVisible(false);
	          m_FavoritePopup.show(e.getComponent(), e.getX(), e.getY());
	        }
	        else if (e.getComponent() instanceof JTree)
	        {
	    		// The tree branch asks the tree model whether the selected node, under its parent,
	    		// is a favorite, and shows only the matching group entry.
	    		DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeImp.tree.getLastSelectedPathComponent();
	    		if (node == null)
	    			return;
	    		
	    		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
	    		DynamicTree.ImplantTreeModel model = (DynamicTree.ImplantTreeModel)m_DynamicTreeImp.tree.getModel();
	    		
	    		boolean isFavorite=false;
  				if (model.isFavorite(parent, node))
  					isFavorite=true;
  				
	    		m_SetImplantFavorite.setVisible(false);
	    		m_SetImplantsFavorite.setVisible(!isFavorite);
	    		m_SetImplantNotFavorite.setVisible(false);
	    		m_SetImplantsNotFavorite.setVisible(isFavorite);
	    		
	        	m_FavoritePopup.show(e.getComponent(), e.getX(), e.getY());

	        }
	      }
	    };

	    // the mnemonic identifies the popup menu action
	    m_PopupListener = new ActionListener()
	    {
	      @Override
	      public void actionPerformed(ActionEvent e)
	      {
	        JMenuItem menuItem = (JMenuItem) e.getSource();
	        int mnemo = menuItem.getMnemonic();
	        
	        if (mnemo == 1)
	          setCurrentImplantFavorite(true);
	        else if (mnemo == 2)
	          setCurrentImplantsFavorite(true);
	        else if (mnemo == 3)
	          setCurrentImplantFavorite(false);
	        else if (mnemo == 4)
	          setCurrentImplantsFavorite(false);
	      }
	    };
	    
	    // Each pair shares a label and differs only in mnemonic. The mouse listener makes sure
	    // that at most one entry of each pair is visible.
	    m_SetImplantFavorite = new JMenuItem("Set favorite", 1);
	    m_SetImplantsFavorite = new JMenuItem("Set favorite", 2);
	    m_SetImplantNotFavorite = new JMenuItem("Unfavorite", 3);
	    m_SetImplantsNotFavorite = new JMenuItem("Unfavorite", 4);
	    m_SetImplantFavorite.addActionListener(m_PopupListener);
	    m_SetImplantsFavorite.addActionListener(m_PopupListener);
	    m_SetImplantNotFavorite.addActionListener(m_PopupListener);
	    m_SetImplantsNotFavorite.addActionListener(m_PopupListener);
	    
	    m_FavoritePopup = new JPopupMenu();
	    m_FavoritePopup.add(m_SetImplantFavorite);
	    m_FavoritePopup.add(m_SetImplantsFavorite);
	    m_FavoritePopup.add(m_SetImplantNotFavorite);
	    m_FavoritePopup.add(m_SetImplantsNotFavorite);
	    
	    m_DynamicTreeImp = new DynamicTree();
	    // The first row is expanded and the root hidden, so manufacturers appear as top-level
	    // rows.
	    m_DynamicTreeImp.tree.expandRow(0);
	    m_DynamicTreeImp.tree.setRootVisible(false);
	    
	    //Listen for when the selection changes.
	    m_TreeListenerImp = new TreeSelectionListener()
	    {
	      @Override
	      public void valueChanged(TreeSelectionEvent e)
	      {
	        // An empty selection disables Delete, Copy and Add all and forgets the manufacturer,
	        // so onAddAllImplants has nothing to collect.
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeImp.tree.getLastSelectedPathComponent();
	        
	        if (node == null) 
	        {
	          m_ButtonDeleteImp.setEnabled(false);
	          m_ButtonCopyImp.setEnabled(false);
	          m_CurrentManufacturerImp = null;
	          m_ButtonAddAllLImp.setEnabled(false);
	          return;
	        }
	        
	        m_ButtonDeleteImp.setEnabled(true);
	        m_ButtonCopyImp.setEnabled(true);
	        
	        // A leaf is a product line, so the key is parent and leaf joined by "|"; for example,
	        // manufacturer "M" and product line "P" give "M|P".
	        if (node.isLeaf()) 
	        {
	          RxLogWriter.LOG.debug("value changed: " + node.toString() + " " + node.getParent().toString());
	          setImplantTableValues(node.getParent().toString() + "|" + node.toString());
	          
	          // More than 17 rows is treated as needing a vertical scroll bar, which makes
	          // resizeColumns subtract 15 pixels. The returned total width becomes the viewport
	          // width.
	          boolean subScrollWidth = m_CurrentImplantTable != null && m_CurrentImplantTable.size() > 17;
	          int width = resizeColumns(494 + m_WidthExtension, m_ImplantTable, subScrollWidth);
	          m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(width, 150));
	          m_ButtonAddAllLImp.setEnabled(true);
	        }
	        else 
	        {
	          // A manufacturer node clears the table and sets m_CurrentImplantTable to null, so
	          // "Add all" then takes every product line of this manufacturer.
	          setImplantTableValues(null);
              m_CurrentManufacturerImp = node.toString();
	          RxLogWriter.LOG.debug(m_CurrentManufacturerImp);
	          m_ButtonAddAllLImp.setEnabled(true);
	        }
	      }
	    };
	    
	    m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
	    m_DynamicTreeImp.tree.addMouseListener(m_FavoriteMouseListener);
	    m_TreeScrollPaneImplant = new JScrollPane(m_DynamicTreeImp);
	    
	    ////////////////
	    // IMPLANTS TABLE
	    ///////////////
	    m_ImplantTable = new JTable();
	    m_ImplantTable.setSelectionBackground(LAFConstants.CTA_BLUE);
	    m_ImplantTable.setSelectionForeground(Color.white);
	    
	    // The ImplantTableModel argument selects its column layout. showAllImplantTableValues
	    // swaps in a new model with a different argument when the show-all box changes.
	    if(m_ImplantTesting)
	    	m_ImplantTableModel = new ImplantTableModel(5);
	    else
	    	m_ImplantTableModel = new ImplantTableModel(6);
	    
	    m_ImplantTable.setModel(m_ImplantTableModel);	    
	    // The row sorter lets view order differ from m_CurrentImplantTable order. The listener
	    // therefore finds items by the model name read through the view, not by row index.
	    m_ImplantTable.setAutoCreateRowSorter(true);
	    m_ImplantTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    m_ImplantTable.setColumnSelectionAllowed(false);
	    m_ImplantTable.setAutoCreateColumnsFromModel(true);
	    m_ImplantTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    m_ImplantTable.getTableHeader().setReorderingAllowed(false);
	    m_ImplantTable.setRowSelectionAllowed(true);
	    // Renderers are set per column class, so Color cells, Double cells and String cells each
	    // get their own renderer.
	    m_ImplantTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
	    m_ImplantTable.setDefaultRenderer(Double.class, new TableDoubleRenderer(true));
	    m_ImplantTable.setDefaultRenderer(String.class, new TableStringRenderer(true));
	    m_ImplantTable.addMouseListener(m_FavoriteMouseListener);
	    
	    m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(500+m_WidthExtension, 150));
	    
	    // Left-aligns the string renderer installed just above; the cast needs that renderer to be
	    // a DefaultTableCellRenderer.
	    DefaultTableCellRenderer stringRenderer = (DefaultTableCellRenderer)m_ImplantTable.getDefaultRenderer(String.class);
	    stringRenderer.setHorizontalAlignment(SwingConstants.LEFT);
	        
	    ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();

	    rowSM.addListSelectionListener(new ListSelectionListener() 
	    {
            @Override
            public void valueChanged(ListSelectionEvent e) 
            {
                // Intermediate events during a mouse drag are skipped, so the item lookup and the
                // preview update run once per finished selection.
                if(e.getValueIsAdjusting())
                    return;
                
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                
                if (!lsm.isSelectionEmpty()) 
                {
                  m_ButtonPropertiesImp.setEnabled(true);
                  // With multiple rows selected, only the anchor row, meaning the last row clicked
                  // or extended, becomes the current item.
                  int selectedRow = lsm.getAnchorSelectionIndex();
                  // Column 0 holds the model name in every layout built by setImplantTableValues.
                  // The loop below takes the first item with that name.
                  String model = (String) m_ImplantTable.getValueAt(selectedRow, 0);
                  // The sleeve library item is cleared because updateSleevePanel, called below,
                  // refills the sleeve table for the newly selected item.
                  m_CurrentImplantLib = null;
                  m_CurrentSleeveLib = null;
                  
                  for (CImplantLib impLib : m_CurrentImplantTable) 
                  {
                	  if (impLib.getModel().equals(model)) 
                      {
                    	  m_CurrentImplantLib = impLib;
                    	  break;
                      }
                  }
                  
                  // "Set default" is enabled only for items with a positive external ID.
                  if (m_CurrentImplantLib != null && m_CurrentImplantLib.getExternalId() > 0) 
                  {
                	  m_ButtonAsDefaultLImp.setEnabled(true);
                	  RxLogWriter.LOG.debug("Selected ImplantLib: " + m_CurrentImplantLib.getManufacturer() + " model: " + m_CurrentImplantLib.getModel());
                  }
                  else
                	  m_ButtonAsDefaultLImp.setEnabled(false);
                  
                  if (m_RenderingEnabled)
                  {  
                	  if (m_CurrentImplantLib == null)
                	  {
                      	if (m_isImplants)
                      		m_parentDlg.getImplantRenderer().clear();
                      	else
                      		m_parentDlg.getFixPinRenderer().clear();
                	  }
                      else
                      {
                    	  // Moves the model by minus half its length along y, truncated toward
                    	  // zero. For example, length 11.5 gives -5.75, which the cast turns into
                    	  // -5.
                    	  int halfLen = (int)(-1.0 * (m_CurrentImplantLib.getLength()) / 2.0);
                    	  Vector3d translation = new Vector3d(0, halfLen, 0);
                    	  
                    	  RxLogWriter.LOG.debug("Rendering Implant: manufacturer: " + m_CurrentImplantLib.getManufacturer() + " model: " + m_CurrentImplantLib.getModel() + " file:  " + m_CurrentImplantLib.getSourceFile());
                          if(m_isImplants)
                        	  m_parentDlg.getImplantRenderer().updateImplant("geometries/implants/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
                          else
                        	  m_parentDlg.getFixPinRenderer().updateImplant("geometries/implants/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
                      }
                  }
                  
                }
                else 
                {
                	// An empty selection disables Properties and Set default, forgets the item and
                	// clears the preview.
                	m_ButtonPropertiesImp.setEnabled(false);
                	m_ButtonAsDefaultLImp.setEnabled(false);
                	m_CurrentImplantLib = null;
                	
                	if (m_RenderingEnabled)
                		if (m_isImplants)
                			m_parentDlg.getImplantRenderer().clear();
                		else
                			m_parentDlg.getFixPinRenderer().clear();
                }
                // Runs for both branches, so the parent's main buttons and the sleeve panel always
                // follow the current item; with no item the sleeve panel is hidden.
                m_parentDlg.adjustMainButtonState();
                updateSleevePanel();
            }            
        }); 
	     
	    JScrollPane implantTableScrollPane = new JScrollPane(m_ImplantTable);
	    JPanel tableSleevePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);	    	    
	    m_SleevePanel = createSleevePanel();
	    
	    tableSleevePanel.add(implantTableScrollPane);
	    tableSleevePanel.add(m_SleevePanel);	    		    	    	    
	    m_SleevePanel.setVisible(true);
	    implantTableScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
	    tableSleevePanel.setAlignmentX(Component.LEFT_ALIGNMENT);	      
	       
	    // split panes are created with the black divider style
	    boolean oldsetting = RomexisSplitPaneUI.m_Black;
	    RomexisSplitPaneUI.m_Black = true;
	    
	    final JSplitPane innerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_TreeScrollPaneImplant, tableSleevePanel);
	    innerSplitPane.setOneTouchExpandable(true);
	    // The divider is disabled, has zero size and sits at 220 pixels, so the tree column keeps
	    // a fixed width the user cannot drag.
	    innerSplitPane.setEnabled(false);
	    innerSplitPane.setDividerLocation(220);
	    innerSplitPane.setDividerSize(0);	    
	    innerSplitPane.setPreferredSize(new Dimension(750+m_WidthExtension, 550)); 
	    innerSplitPane.setBorder(null);	    
	    
		// The preview pane exists only when rendering is enabled; otherwise m_RendBaseImp stays
		// null and getRendererPanel returns null.
		if (m_RenderingEnabled)
		{
			m_RendBaseImp = new JPanel();		
			m_RendBaseImp.setBackground(LAFConstants.GREY4);
			final JSplitPane outerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, innerSplitPane, m_RendBaseImp);		
			outerSplitPane.setOneTouchExpandable(false);
			outerSplitPane.setEnabled(false);
			// The preview side gets zero minimum and maximum sizes, and the divider sits at 750
			// plus the extension. In normal mode that is 850 of the 1030 preferred pixels, leaving
			// 180 for the preview.
			outerSplitPane.getRightComponent().setMaximumSize(new Dimension(0,0));
			outerSplitPane.getRightComponent().setMinimumSize(new Dimension(0,0));
			outerSplitPane.setDividerLocation(750+m_WidthExtension);
			outerSplitPane.setDividerSize(0);
			outerSplitPane.setPreferredSize(new Dimension(930+m_WidthExtension, 550)); 	
			outerSplitPane.setBorder(null);
			
			basePanel.add(outerSplitPane);
		} 
		else
		{
			basePanel.add(innerSplitPane);
		}
	    
		RomexisSplitPaneUI.m_Black = oldsetting; //restore old state
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    // Must run before the loop below, which lays out m_LibraryButtonsImp in list order.
	    createImplantLibraryButtons(fixationPins);
	    
	    JCheckBox  favBox = new JCheckBox(ResImg.L_SHOW_ONLY_FAVORITES);
	    favBox.setSelected(false);
	    favBox.addItemListener(new ItemListener() {
	        @Override
	        public void itemStateChanged(ItemEvent e) {
	          boolean selected = ((JCheckBox) e.getSource()).isSelected();
	          // When the flag really changes, the tree is rebuilt from the other map and the table
	          // is cleared, since the shown product line may not exist there.
	          if (selected != m_ShowFavorites) {
	            m_ShowFavorites = selected;
	            populateImplantTree();
	            setImplantTableValues(null);
	          }
	        }
	      });
	      UsageTrackingTools.register(favBox, "ResImg.L_SHOW_ONLY_FAVORITES", "ImplantLibImplantTab");
	    
	    JCheckBox  cbox = new JCheckBox(ResImg.L_SHOW_ALL_VALUES);
	    cbox.setSelected(false);
	    cbox.addItemListener(new ItemListener() 
	    {
            @Override
            public void itemStateChanged(ItemEvent e) 
            {
                // showAllImplantTableValues ignores repeated values, so only a real change
                // rebuilds the table model.
                showAllImplantTableValues(((JCheckBox) e.getSource()).isSelected());
            }
        });
	    UsageTrackingTools.register(cbox, "ResImg.L_SHOW_ALL_VALUES", "ImplantLibImplantTab");
	    buttonPanel.add(Box.createRigidArea(new Dimension(80, 60)));
	      // A null entry in the list stands for a 20-pixel gap; every other button is followed by
	      // a 6-pixel strut.
	      for (AbstractButton button : m_LibraryButtonsImp) 
	      {
	        if (button == null)
	          buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
	        else 
	        {
	          buttonPanel.add(button);
	          buttonPanel.add(Box.createHorizontalStrut(6));
	        }
	      }
	      buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
	      buttonPanel.add(cbox);
	      tableSleevePanel.add(buttonPanel);
	    
	      // Only implants get a tooth-range panel. For fixation pins m_ToothRangePanel stays null,
	      // so onOK passes a mask of 0 and openCurrentImplantLib skips setToothMask.
	      if (!fixationPins)
	      {
    		JPanel toothPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    	    toothPanel.add(Box.createRigidArea(new Dimension(40, 0)));

    	    m_ToothRangePanel = new ToothRangePanel(0, 0, true, true, true);
    	    m_ToothRangePanel.setAlignmentY(Component.CENTER_ALIGNMENT);
    	    
    	    JPanel toothPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	    JLabel impToothNumber = new JLabel(ResImg.L_TOOTH_NUMBER);
    	    impToothNumber.setFont(font);
    	    impToothNumber.setAlignmentY(Component.TOP_ALIGNMENT);
    	    
    	    toothPanel2.add(impToothNumber);
    	    toothPanel2.add(m_ToothRangePanel);
    	    toothPanel.add(toothPanel2);
    	    tableSleevePanel.add(toothPanel);	      
	      }
	      
	      basePanel.add(favBox);
	      
	      //Resize implant table columns
	      resizeColumns(494 + m_WidthExtension, m_ImplantTable, false);
	      
	      return basePanel;		
	  }
	  
	  /**
	   * Sets or clears the favorite flag of the last selected implant library item.
	   * @param favorite
	   */
	  private void setCurrentImplantFavorite(boolean favorite)
	  {
		  if(m_CurrentImplantLib != null)
		  {
			  // Records which tab fired the change, so that only this tab handles the favorites
			  // event with ID 9 in modelChangePerformed. The saved scroll value is restored after
			  // the reload.
			  m_parentDlg.m_FavoriteFiredFromImplants = m_isImplants;
			  m_LastImplantTreeSliderPosition = m_TreeScrollPaneImplant.getVerticalScrollBar().getValue();
			  m_Controller.setLibraryImplantFavorite(m_CurrentImplantLib, favorite);
		  }
	  }
	  
	  /**
	   * Sets or clears the favorite flag of the last selected implant group (manufacturer or product line).
	   * @param favorite
	   */
	  private void setCurrentImplantsFavorite(boolean favorite)
	  {
		  // The firing tab and the scroll value are recorded before the node check, so they are
		  // updated even when no node is selected.
		  m_parentDlg.m_FavoriteFiredFromImplants = m_isImplants;
		  DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeImp.tree.getLastSelectedPathComponent();
		  m_LastImplantTreeSliderPosition = m_TreeScrollPaneImplant.getVerticalScrollBar().getValue();
		  
		    if (node == null)
		      return;
		    
		    MutableTreeNode parent = (MutableTreeNode)node.getParent();
		    
		    if (parent != null)
		    {
		    	try
		    	{		    	      	
		    		String manufac = null;
		    		String prodLn = null;
		    		// A node directly under the root is a manufacturer, so the product line stays
		    		// null and the flag applies to the whole manufacturer; otherwise the node is a
		    		// product line of its parent.
		    		if (parent.equals(m_DynamicTreeImp.rootNode))
		          	{
		    			manufac = node.toString();
		    			prodLn = null;
		          	}
		          	else
		          	{
		          		manufac = parent.toString();
		          		prodLn = node.toString();
		          	}
		    		
		    		// Remembered so modelChangePerformed can reselect this group after the reload,
		    		// when no single item is current.
		    		m_LastImplantNode[0] = manufac;
		    		m_LastImplantNode[1] = prodLn;
		    		m_Controller.setLibraryImplantsFavorite(manufac, prodLn, favorite, m_isImplants);
		    	}
		    	catch (Exception ee)
		    	{
		    		RxLogWriter.LOG.catching(ee);
		    	}
		    }
	  }
	  
	  /**
	   * Fills the item table for a "manufacturer|productLine" key; null clears it. Rows have 18
	   * columns in testing mode, 13 for implants or 8 for pins when all values are shown, and 5
	   * otherwise; the favorite column holds "true" or null. Any exception is logged and the table
	   * keeps its rows.
	   */
	  public void setImplantTableValues(String  manuproduct)
	  {
	    if (manuproduct == null) 
	    {
	      m_ImplantTableModel.setData( (Object[][]) null);
	      m_CurrentImplantTable = null;
	    }
	    else
	    {
	    try {
	    	  
	      if (m_ShowFavorites)
	      {
	        // In favorites-only mode a new vector receives only the items flagged favorite, so the
	        // stored vector keeps all entries.
	        Vector<CImplantLib> currentImplantTable = m_TableValuesImp.get(manuproduct);
	        m_CurrentImplantTable = new Vector<CImplantLib>();
	        for (int i = 0; i < currentImplantTable.size(); i++) 
	        {
	          CImplantLib implant = currentImplantTable.get(i);
	          if (implant.isFavorite())
	        	  m_CurrentImplantTable.add(implant);
	        }
	      }
	      else 
	      {
	          m_CurrentImplantTable = m_TableValuesImp.get(manuproduct);
	      }
	         
	      // sort by catalog diameter, then by length
	      Collections.sort(m_CurrentImplantTable, new Comparator<CImplantLib>() 
	      {
	    	  @Override
	    	  public int compare(CImplantLib o1, CImplantLib o2) 
	    	  {
	    		  double d1 = o1.getCatalogDiameter();
	    		  double d2 = o2.getCatalogDiameter();
	    		  
	    		  if(d1 == d2)
	    		  {
	    			  double l1 = o1.getLength();
	    			  double l2 = o2.getLength();
	    			  
	    			  if(l1 < l2)
	    				  return -1;
	    			  else if(l1 > l2)
	    				  return 1;
	    			  else
	    				  return 0;
	    		  }
	    		  else if(d1 < d2)
	    			  return -1;
	    		  else
	    			  return 1;
	    	  }
	      });
	    
	      
	      if (m_CurrentImplantTable != null) 
	      {
	    	  //testing mode
	    	  if(m_ImplantTesting)
	    	  {
	    		  // The testing layout shows every dimension plus implant type, favorite flag and
	    		  // external ID, 18 values per row.
	    		  Object[][] tableData = new Object[m_CurrentImplantTable.size()][18];
	    	      for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
	    	      {
	    	          CImplantLib implant = m_CurrentImplantTable.get(i);
	    	          tableData[i][0] = implant.getModel();
	    	          tableData[i][1] = new Double(implant.getCatalogDiameter());
	    	          tableData[i][2] = new Double(implant.getCatalogLength());
	    	          tableData[i][3] = implant.getColor();
	    	          tableData[i][4] = implant.getPlatformDiameter();
	    	          tableData[i][5] = new Double(implant.getApicalDiameter());
	    	          tableData[i][6] = new Double(implant.getOcclusalDiameter());
	    	          tableData[i][7] = new Double(implant.getTotalLength());
	    	          tableData[i][8] = new Double(implant.getCollarLength());
	    	          tableData[i][9] = new Double(implant.getIntraOsseousDiameter());
	    	          tableData[i][10] = new Double(implant.getIntraOsseousLength());
	    	          tableData[i][11] = new Double(implant.getExtensionAngle());
	    	          tableData[i][12] = new Double(implant.getPivotHeight());
	    	          tableData[i][13] = new Double(implant.getLength());
	    	          tableData[i][14] = new Double(implant.getDisplayDiameter());
	    	          tableData[i][15] = new Integer(implant.getImplantType());
	    	          tableData[i][16] = implant.isFavorite() ? "true" : null;
	    	          tableData[i][17] = implant.getExternalId();
	    	          
	    	      }
	    	      m_ImplantTableModel.setData(tableData);
	    	  }
	          else if (m_ShowAllImplantTableValues)
	          {
	        	  if (m_isImplants)
		          {
	        		  Object[][] tableData = new Object[m_CurrentImplantTable.size()][13];
	        			        		  
		        	  for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
	        		  {
		        		  CImplantLib implant = m_CurrentImplantTable.get(i);

		        		  tableData[i][0] = implant.getModel();
		        		  tableData[i][1] = new Double(implant.getCatalogDiameter());
		        		  tableData[i][2] = new Double(implant.getCatalogLength());
		        		  tableData[i][3] = implant.getColor();
		        		  tableData[i][4] = implant.getPlatformDiameter();
		        		  tableData[i][5] = new Double(implant.getApicalDiameter());
		        		  tableData[i][6] = new Double(implant.getOcclusalDiameter());
		        		  tableData[i][7] = new Double(implant.getTotalLength());
		        		  tableData[i][8] = new Double(implant.getCollarLength());
		        		  tableData[i][9] = new Double(implant.getIntraOsseousDiameter());
		        		  tableData[i][10] = new Double(implant.getIntraOsseousLength());
		        		  tableData[i][11] = new Double(implant.getExtensionAngle());
		        		  tableData[i][12] = implant.isFavorite() ? "true" : null;
	        		  }
			          m_ImplantTableModel.setData(tableData);
		          }
	        	  else
		          {
	        		  Object[][] tableData = new Object[m_CurrentImplantTable.size()][8];
	        			        		  
		        	  for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
	        		  {
		        		  CImplantLib implant = m_CurrentImplantTable.get(i);

		        		  tableData[i][0] = implant.getModel();
		        		  tableData[i][1] = new Double(implant.getCatalogDiameter());
		        		  tableData[i][2] = new Double(implant.getCatalogLength());
		        		  tableData[i][3] = implant.getColor();
		        		  tableData[i][4] = implant.getPlatformDiameter();
		        		  tableData[i][5] = new Double(implant.getTotalLength());
		        		  tableData[i][6] = new Double(implant.getCollarLength());
		        		  tableData[i][7] = implant.isFavorite() ? "true" : null;
	        		  }
			          m_ImplantTableModel.setData(tableData);
		          }
		      }
	          else
	          {	        	  	    	  
				  //normal mode
	        	  Object[][] tableData = new Object[m_CurrentImplantTable.size()][5];
		       
		          for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
		          {
				      CImplantLib implant = m_CurrentImplantTable.get(i);
				      
				      tableData[i][0] = implant.getModel();
				      tableData[i][1] = new Double(implant.getCatalogDiameter());
				      tableData[i][2] = new Double(implant.getCatalogLength());
				      tableData[i][3] = implant.getColor();				      
				      tableData[i][4] = implant.isFavorite() ? "true" : null;	        			        	   
		          }
		          m_ImplantTableModel.setData(tableData);
			  }
	    	  
			// In testing mode the sleeve matches of every shown item are also written to the debug
			// log.
			if (m_ImplantTesting) 
			{  			  
			  dumpImplantsAndSleeves(m_CurrentImplantTable);
			}
	      }
	      else
	        m_ImplantTableModel.setData( (Object[][]) null);	      	             	
	    }
	    catch(Exception e)
	    {
	    	RxLogWriter.LOG.catching(e);
	    }
	    }
	  }
	  
	  /**
	   * Sets the column widths of the table so that header and cell texts fit.
	   * @param minTableWidth
	   * @param table
	   * @param subScrollWidth
	   * @return the total width of all columns
	   */
	  private int resizeColumns(int minTableWidth, JTable table, boolean subScrollWidth) 
	  {
			// Leave room for the vertical scroll bar
			if(subScrollWidth)
				minTableWidth = minTableWidth - 15;
		 
			// Each column gets the widest of its header text, its cell texts (each plus 5 pixels)
			// and an even share of the minimum width. For example, 594 minus 15 for the scroll bar
			// over 5 columns gives 115; a 40-pixel header gives 45, which becomes 115; a 130-pixel
			// cell gives 135.
			DefaultTableColumnModel colModel = (DefaultTableColumnModel)table.getColumnModel();
			int totalWidth = 0;
			int columnCnt = table.getColumnCount();
			int rowCnt = table.getRowCount();
			int minWidth = minTableWidth / columnCnt;
		 
			// Measures text with the bold look-and-feel font through the owner frame's Graphics,
			// which is null unless that frame is displayable.
			FontMetrics fontMetrics = m_DialogOwner.getGraphics().getFontMetrics( RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		 
			for (int i = 0; i < columnCnt; i++) 
			{
				TableColumn col = colModel.getColumn(i);
		 
				// Start with width from header value
				int width = fontMetrics.stringWidth(col.getHeaderValue().toString());
				// Use some extra space
				width += 5;
		 
				// Ensure minimum width
				width = Math.max(width, minWidth);
		 
				// Color cells are skipped because they are drawn as colour, not text, and null
				// cells such as non-favorite flags add nothing.
				for (int r=0; r<rowCnt; r++) 
				{
					Object value = table.getValueAt(r, i);
					if (value instanceof Color)
						continue;

					if(value == null)
						continue;
				
					int columnWidth = fontMetrics.stringWidth(value.toString());
					columnWidth += 5;
		 
					// Use maximum of all column widths
					width = Math.max(width, columnWidth);
				}
		 
				totalWidth += width;
		 
				// Set column width
				col.setPreferredWidth(width);
				col.setWidth(width);
			}
		 
			return totalWidth;
		}
	  
	  private void updateSleevePanel()
	  {  
		  // The sleeve panel is hidden when no item is current or in the 2D library, and its old
		  // rows are left as they were.
		  if (m_CurrentImplantLib == null || m_Lib2D)
		  {
			  m_SleevePanel.setVisible(false);
			  return;
		  }
		  
		  
		  //reset selection tracking
		  m_LastSleeveSelectionIndex = -1;
		  
		  //get internal and external implant type for further checks
	      int impExternalId = m_CurrentImplantLib.getExternalId();
	      int impType = m_CurrentImplantLib.getImplantType();
	        
		  Vector<CSleeveLib> sleevesOfCurrentImplant = new Vector<CSleeveLib> ();

		  for (CSleeveLib sleeveLib : m_Sleeves)
		  {	  
			  //check if sleeve fits implant
			  if(sleeveLib.isSleeveOfImplant(impType, impExternalId, m_ImplantTesting))
				  if(!sleevesOfCurrentImplant.contains(sleeveLib.getProductLine()))
					  sleevesOfCurrentImplant.add(sleeveLib);
	      }		  
		  
		  if(sleevesOfCurrentImplant.isEmpty())
		  {
			  m_SleevePanel.setVisible(false);
		      RxLogWriter.LOG.debug("No sleeves found for implant: " + m_CurrentImplantLib.toStringShort());
		  }
		  else
		  {
			  RxLogWriter.LOG.debug("Found " + sleevesOfCurrentImplant.size() + "  sleeves found for implant:" + m_CurrentImplantLib.toStringShort());
			  
    		  // Each sleeve row holds product line, model and external ID. Rows are later
    		  // identified by the external ID that getHiddenValue returns.
    		  Object[][] tableData = new Object[sleevesOfCurrentImplant.size()][3];
 	       
	          for (int i = 0; i < sleevesOfCurrentImplant.size(); i++) 
	          {
	        	  CSleeveLib sleeve = sleevesOfCurrentImplant.get(i);
	        	  
	        	  tableData[i][0] = sleeve.getProductLine();
	        	  tableData[i][1] = sleeve.getModel();	        	  
	        	  tableData[i][2] = new Integer(sleeve.getExternalId());	        	  
	        	   
	          }
	          m_SleeveTableModel.setData(tableData);
	          m_SleevePanel.setVisible(true);
		  }
	  }
	  
	  private JPanel createSleevePanel()
	  {
		  // This local panel shadows the field of the same name; it becomes m_SleevePanel through
		  // the caller.
		  JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);	
		  basePanel.add(PanelFactory.createSeparatorY());
		  
		  ////////////////
		    // SLEEVE TABLE
		    ///////////////
		    m_SleeveTable = new JTable();
		    
		    m_SleeveTableModel = new ImplantTableModel(7);
		    
		    m_SleeveTable.setModel(m_SleeveTableModel);	    
		    m_SleeveTable.setAutoCreateRowSorter(true);
		    m_SleeveTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		    m_SleeveTable.setColumnSelectionAllowed(false);
		    m_SleeveTable.setAutoCreateColumnsFromModel(true);
		    // Unlike the item table, this table fits its columns to the viewport, with the first
		    // column preferred at 295 pixels.
		    m_SleeveTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		    m_SleeveTable.getTableHeader().setReorderingAllowed(false);
		    m_SleeveTable.setRowSelectionAllowed(true);
		    m_SleeveTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		    m_SleeveTable.setDefaultRenderer(Double.class, new TableDoubleRenderer(true));
		    m_SleeveTable.setDefaultRenderer(String.class, new TableStringRenderer(true));
		    
		    m_SleeveTable.getColumnModel().getColumn(0).setPreferredWidth(295);
		    Dimension dim =  new Dimension(500+m_WidthExtension, 120);
		    m_SleeveTable.setPreferredScrollableViewportSize(dim);
		            
		    final ListSelectionModel rowSM = m_SleeveTable.getSelectionModel();
		    
		    m_SleeveTable.addMouseListener(new MouseAdapter() 
		    {
		        
		    	/**
		    	 * Clicking the already selected row again deselects it.
		    	 */
		        @Override
		        public void mouseClicked(MouseEvent e) 
		        {             
		        	// The selection model has already selected the row when mouseClicked fires. A
		        	// first click on row 2 stores 2; a second click on row 2 clears the selection,
		        	// removes the sleeve from the preview, resets the index and forgets the sleeve
		        	// library item.
		        	if(rowSM.isSelectionEmpty())
		        	{
		        		m_LastSleeveSelectionIndex = -1;
		        	}
		        	else if(m_LastSleeveSelectionIndex == rowSM.getAnchorSelectionIndex())
		        	{
		        		RxLogWriter.LOG.debug("clicekd on table " + rowSM.getAnchorSelectionIndex());
		        		rowSM.clearSelection(); 
	                    if(m_isImplants)
		        			m_parentDlg.getImplantRenderer().clearSleeve();
		        		else
		        			m_parentDlg.getFixPinRenderer().clearSleeve();
	                    
		        		m_LastSleeveSelectionIndex = -1;
		        		m_CurrentSleeveLib = null;
		        	}
		        	else
		        		m_LastSleeveSelectionIndex = rowSM.getAnchorSelectionIndex();
		        }
		     });
		    
		    rowSM.addListSelectionListener(new ListSelectionListener() 
		    {
	            @Override
	            public void valueChanged(ListSelectionEvent e) 
	            {
	                if(e.getValueIsAdjusting())
	                    return;
	                
	                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
	                
	                if (!lsm.isSelectionEmpty())
	                {	                  
	                  // The anchor is a view index, so it is converted to a model index before
	                  // getHiddenValue reads the external ID.
	                  int selectedRow = m_SleeveTable.convertRowIndexToModel(lsm.getAnchorSelectionIndex());
	                  Object value = m_SleeveTableModel.getHiddenValue(selectedRow);                  
	                  
	                  // A row without an external ID leaves the current sleeve and the preview
	                  // unchanged.
	                  if(value == null)
	                	  return;
	                  
	                  int externalId = (Integer) value;
	                  // The sleeve library item is reset and then searched by external ID in
	                  // m_Sleeves; in the 2D library it stays null.
	                  m_CurrentSleeveLib = null;
	                  
	                  if (!m_Lib2D)
	                  {
		                  for (CSleeveLib sleeveLib : m_Sleeves)
			              {	  
				              if (sleeveLib.getExternalId() == externalId)
				              {
					      	  	  m_CurrentSleeveLib = sleeveLib;
					      	  	  break;
				              }
			              }
	                  }	  
	                
	                if (m_RenderingEnabled)
	                {
	                	// Renderers are created on first use, here when a sleeve is first selected
	                	// with rendering enabled.
	                	if (!m_parentDlg.isRenderInitDone())
	                		m_parentDlg.initRenderers(m_Lib2D);
	                	
	                	if (m_CurrentSleeveLib != null)
	                  	{	
	                  		RxLogWriter.LOG.debug("Selected Sleeve: " + m_CurrentSleeveLib.getManufacturer() + " product Line: " + m_CurrentSleeveLib.getProductLine() + " model: " + m_CurrentSleeveLib.getModel());
	                  		// The sleeve is placed against the catalog length plus the drill-tip
	                  		// length. A negative sum is treated as missing implant length: an
	                  		// error dialog is shown and nothing is drawn.
	                  		double catalogLen = m_CurrentImplantLib.getCatalogLength() + m_CurrentImplantLib.getDrillTipLength();
	                  		
	                  		if (catalogLen < 0)
	                  		{
	      	                	JOptionPane.showMessageDialog(null, ResImg.L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
	                  			return;
	                  		}
	                  		
	                  		if(m_ImplantTesting)
	                  			RxLogWriter.LOG.debug("Valid steps for sleeve with external id " + externalId);
	                  			
	                  		// If the sleeve has no valid offset steps for this length, an error
	                  		// dialog is shown and the sleeve is not drawn.
	                  		Vector<ValidSleeveStep> offsets = m_CurrentSleeveLib.getValidOffsets(catalogLen, m_ImplantTesting);
	                  		
	                  		if (offsets.isEmpty())
	                  		{
	    	                	JOptionPane.showMessageDialog(null, ResImg.L_SLEEVE_ERROR_OFFSETS_MISSING, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);	                  	
	                  		}
	                  	  	else
	                  	  	{
	                      	  // Places the sleeve at half the length plus the sleeve's minimum
	                      	  // implant offset. For example, 10 + 0.5 gives 10.5, half is 5.25,
	                      	  // and with a minimum offset of 2 the sleeve sits at 7.25 along y.
	                      	  double offset = (catalogLen / 2) + m_CurrentSleeveLib.getMinImplantOffset(catalogLen);
	                      	  Vector3d translation = new Vector3d(0, offset, 0);                    	
	                      	  
	                      	  if (m_isImplants)
	                      		  m_parentDlg.getImplantRenderer().updateSleeve(m_CurrentSleeveLib.getSourceFile(), m_CurrentSleeveLib.getColor(), translation);
	                      	  else
	                      		  m_parentDlg.getFixPinRenderer().updateSleeve(m_CurrentSleeveLib.getSourceFile(), m_CurrentSleeveLib.getColor(), translation);
	                  	  	}
	                  	}
	                  	else if(m_CurrentImplantLib != null)
	                  	{
	                    	  int halfLen = (int)(-1.0 * (m_CurrentImplantLib.getLength()) / 2.0);
	                    	  Vector3d translation = new Vector3d(0, halfLen, 0);	
	                    	  
	                    	  if(m_isImplants)
	                    		  m_parentDlg.getImplantRenderer().updateImplant("geometries/sleeves/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
	                    	  else
	                    		  m_parentDlg.getFixPinRenderer().updateImplant("geometries/sleeves/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
	                  	}
	                }
	              }
	            }            
	        }); 
		    
		    JScrollPane sleeveTableScrollPane = new JScrollPane(m_SleeveTable);
		    basePanel.add(sleeveTableScrollPane);
		    basePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		    basePanel.setBorder(PanelFactory.createFillerBorder());
		    
		    LayoutTools.setComponentSize(basePanel, dim.width, 100);
		    basePanel.setPreferredSize(dim);
		    
		    return basePanel;
	  }
	  
	  
	  private void createImplantLibraryButtons(boolean fixationPins) 
	  {
	    // The buttons are added in layout order: New, Copy, Properties, Delete, a gap, then "Set
	    // default" only when defaults are enabled and "Add all" only in testing mode. Every button
	    // is registered for usage tracking, including those not added.
	    Action action;

	    action = new AbstractAction() 
	    {
	      @Override
	      public void actionPerformed(ActionEvent e) 
	      {
	        onNewImplant();
	      }
	    };
	    action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_NEW_IMPLANT_TO_LIB);
	    m_ButtonNew = new JToggleButton(action);
	    m_ButtonNew.setText(ResImg.L_NEW);
	    // Each element dialog is tied to the toggle button that opens it and gets the numeric mode
	    // argument as shown.
	    m_ImplantAddDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonNew, 1);
	    m_LibraryButtonsImp.add(m_ButtonNew);
	    UsageTrackingTools.register(m_ButtonNew, "ResImg.L_NEW", "ImplantLibImplantTab");
	    
	    //Create Copy of Implant button
	    action = new AbstractAction() 
	    {
	      @Override
	      public void actionPerformed(ActionEvent e) 
	      {
	        onCopyImplant();
	      }
	    };
	    action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_COPY_OF_IMPLANT);
	    m_ButtonCopyImp = new JToggleButton(action);
	    m_ButtonCopyImp.setText(ResImg.L_COPY);	    
	    m_ButtonCopyImp.setEnabled(false);
	    m_ImplantCopyDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonCopyImp, 4);
	    
	    m_LibraryButtonsImp.add(m_ButtonCopyImp);
	    UsageTrackingTools.register(m_ButtonCopyImp, "ResImg.L_COPY", "ImplantLibImplantTab");
	    
	    //Edit Implant Properties button
	    action = new AbstractAction() 
	    {
	      @Override
	      public void actionPerformed(ActionEvent e) 
	      {
	        onImplantProperties();
	      }
	    };
	    action.putValue(Action.SHORT_DESCRIPTION, ResImg.L_IMPLANT_PROPERTIES);
	    m_ButtonPropertiesImp = new JToggleButton(action);
	    m_ButtonPropertiesImp.setText(ResImg.L_PROPERTIES);	    
	    m_ButtonPropertiesImp.setEnabled(false);
	    
	    // Two property dialogs exist: onImplantProperties uses the realistic one for external
	    // items and the cylinder one for all others. The mode arguments differ between implants
	    // and fixation pins.
	    m_CylinderImplantPropDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonPropertiesImp, fixationPins ? 7 : 2);
	    m_RealisticImplantPropDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonPropertiesImp, fixationPins ? 6 : 3);
	    
	    m_LibraryButtonsImp.add(m_ButtonPropertiesImp);
	    UsageTrackingTools.register(m_ButtonPropertiesImp, "ResImg.L_PROPERTIES", "ImplantLibImplantTab");
	    
	    //Delete from Library button
	    action = new AbstractAction() 
	    {
	      @Override
	      public void actionPerformed(ActionEvent e) 
	      {
	        onDeleteImp();
	      }
	    };
	    action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_DELETE_IMPLANT_FROM_LIB);
	    m_ButtonDeleteImp = new JButton(action);
	    m_ButtonDeleteImp.setText(ResImg.L_DELETE);
	    m_ButtonDeleteImp.setEnabled(false);
	    m_LibraryButtonsImp.add(m_ButtonDeleteImp);
	    m_LibraryButtonsImp.add(null);      
	    UsageTrackingTools.register(m_ButtonDeleteImp, "ResImg.L_DELETE", "ImplantLibImplantTab");
	    
	    //Set default button
	    action = new AbstractAction() 
	    {
	      @Override
	      public void actionPerformed(ActionEvent e) 
	      {
	        onDefaultSet();
	      }
	    };
	    action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
	    m_ButtonAsDefaultLImp = new JButton(action);
	    m_ButtonAsDefaultLImp.setText(ResImg.L_SET_DEFAULT);
	    m_ButtonAsDefaultLImp.setEnabled(false);
	    
	    if (m_DefaultEnabled)
	    	m_LibraryButtonsImp.add(m_ButtonAsDefaultLImp);
	    
	    UsageTrackingTools.register(m_ButtonAsDefaultLImp, "ResImg.L_SET_DEFAULT", "ImplantLibImplantTab");
	    
	    //Add All button
	    action = new AbstractAction() 
	    {
	      @Override
	      public void actionPerformed(ActionEvent e) 
	      {
	        onAddAllImplants();
	      }
	    };
	    action.putValue(Action.SHORT_DESCRIPTION, "Adds all of selected product group.");
	    m_ButtonAddAllLImp = new JButton(action);
	    m_ButtonAddAllLImp.setText("Add all");
	    m_ButtonAddAllLImp.setEnabled(false); 
	   
	    if(m_ImplantTesting)
	    	m_LibraryButtonsImp.add(m_ButtonAddAllLImp);
	    UsageTrackingTools.register(m_ButtonAddAllLImp, "Add all", "ImplantLibImplantTab"); 
	  }
	  
	  /**
	   * Switches between showing only favorites (true) and showing all entries (false).
	   * @param show
	   */
	  private void onShowFavorites(boolean show)
	  {
		  // Unlike the checkbox handler, this also refreshes the parent's manufacturer combo
		  // before rebuilding the tree, and it leaves the table as it is.
		  if (m_ShowFavorites != show)
		  {
		      m_ShowFavorites = show;		      
		      m_parentDlg.updateManufacturerCombo();
		      populateImplantTree();
		  }
	  }
	  

	  public void populateImplantTree()
	  {
	    //Reinitialize the tree and add the nodes
	    m_DynamicTreeImp.tree.removeTreeSelectionListener(m_TreeListenerImp);
	    m_DynamicTreeImp.clear();
	    m_DynamicTreeImp.tree.expandRow(0);
	    m_DynamicTreeImp.tree.setRootVisible(false);
	    
	    // The favorites map is handed to the tree in both modes, so favorite groups can be marked
	    // even when all entries are shown.
	    m_DynamicTreeImp.setFavorites(m_ProdLnByManufacImpFavorite);
	    
	    DefaultMutableTreeNode node;
	    Vector<String> orderedManus = new Vector<String>();
	    
	    Hashtable<String, Vector<String>> prodLnByManufacImp = m_ShowFavorites ? m_ProdLnByManufacImpFavorite : m_ProdLnByManufacImp;
	    
	    // insert the manufacturers in alphabetical order
	    Enumeration e = prodLnByManufacImp.keys();
	    while (e.hasMoreElements())
	    {
	      String manu = (String) e.nextElement();
	      
	      if (orderedManus.isEmpty())
	        orderedManus.add(manu);
	      else 
	      {
	        int index = 0;
	        for (String m : orderedManus) 
	        {
	          if (m.compareTo(manu) > 0)
	            break;
	          index++;
	        }
	        orderedManus.add(index, manu);
	      }
	    }
	    
	    for (String omanu : orderedManus) 
	    {
	        node = m_DynamicTreeImp.addObject(omanu);
	        Vector<String> prodLns = prodLnByManufacImp.get(omanu);
	        
	        // Product lines are added in the order their vector holds them; only manufacturers are
	        // sorted.
	        for (int i = 0; i < prodLns.size(); i++)
	        {
	            String prodLn = prodLns.get(i);	            	 
	            m_DynamicTreeImp.addObject(node, prodLn);
	        }
	    }
	 
	    m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
	  }
	  
	  private void showAllImplantTableValues(boolean show)
	  {
	    if (m_ShowAllImplantTableValues == show)
	      return;
	    
	    m_ShowAllImplantTableValues = show;

	    // The current item is kept because replacing the model resets the selection, and the
	    // listener then sets m_CurrentImplantLib to null.
	    CImplantLib currentImp = m_CurrentImplantLib;
	    
	    if (m_ShowAllImplantTableValues)
		{
	    	// The new model's argument selects the layout for the mode; setImplantTableValues
	    	// below then fills rows of the matching width.
	    	if(m_ImplantTesting)
	    		m_ImplantTableModel = new ImplantTableModel(5);
	    	else if (m_isImplants)
		    	m_ImplantTableModel = new ImplantTableModel(3);
		    else
		    	m_ImplantTableModel = new ImplantTableModel(8);
			
			m_ImplantTable.setModel(m_ImplantTableModel);
		}
		else
		{
			m_ImplantTableModel = new ImplantTableModel(6);
			m_ImplantTable.setModel(m_ImplantTableModel);
		}
	    
	    // Only a selected product line reloads rows; with a manufacturer node or no selection the
	    // new model stays empty.
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeImp.tree.getLastSelectedPathComponent();
	    
	    if (node != null && node.isLeaf())
	      setImplantTableValues(node.getParent().toString() + "|" + node.toString());
	    
	    // Reselects the previous item by external ID. For example, if ID 42 is at position 3 of
	    // m_CurrentImplantTable, row 3 is selected and the preview is redrawn.
	    if (currentImp != null)
	    {
	      int libId = currentImp.getExternalId();
	      
	      if (m_CurrentImplantTable != null)
	      {
	    	  for (int i = 0; i < m_CurrentImplantTable.size(); i++)
	    	  {
	    		  int id = m_CurrentImplantTable.get(i).getExternalId();
	    		  
	    		  if (id == libId)
	    		  {
	    			  ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
	    			  rowSM.setSelectionInterval(i, i);
	    			  m_CurrentImplantLib = m_CurrentImplantTable.get(i);
	    			  
	    			  if (m_RenderingEnabled)
	    			  {
			    	        if (!m_parentDlg.isRenderInitDone())
			    	        	m_parentDlg.initRenderers(m_Lib2D);
			    	        if (m_CurrentImplantLib != null)
			           	  	{	
			            	
			                	  int halfLen = (int)(-1.0 * (m_CurrentImplantLib.getLength()) / 2.0);
			                	  Vector3d translation = new Vector3d(0, halfLen, 0);                     	  
			                	 
			                	  if(m_isImplants)
			                		m_parentDlg.getImplantRenderer().updateImplant("geometries/implants/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
			                	  else
			                		m_parentDlg.getFixPinRenderer().updateImplant("geometries/implants/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
	  				    	}
	    			  }
	    			  break;
	    		  }
	    	  }	        
	      }
	    }
	    
	    // Same width rule as the tree listener, applied after the layout change so the new column
	    // set fits.
	    boolean subScrollWidth = m_CurrentImplantTable != null && m_CurrentImplantTable.size() > 17;
	    int width = resizeColumns(494+m_WidthExtension, m_ImplantTable, subScrollWidth);
	    m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(width, 150));
	  }
	   
	
	
	/**
	 * Writes only debug output: for each item, its matching sleeves and, for each sleeve, how many
	 * attributes it has. No field is changed.
	 */
	private void dumpImplantsAndSleeves(Vector<CImplantLib> implants) 
	{ 
		if(implants == null || implants.isEmpty())
			return;

		for (int i=0; i<implants.size(); i++)
		{
			CImplantLib cimplantlib = implants.get(i);

			int impExternalId = cimplantlib.getExternalId();
			int impType = cimplantlib.getImplantType();

			Vector<CSleeveLib> sleevesOfCurrentImplant = new Vector<CSleeveLib> ();

			for (CSleeveLib sleeveLib : m_Sleeves)
			{	  
				if(sleeveLib.isSleeveOfImplant(impType, impExternalId, m_ImplantTesting))
					if(!sleevesOfCurrentImplant.contains(sleeveLib.getProductLine()))
						sleevesOfCurrentImplant.add(sleeveLib);
			}		  

			RxLogWriter.LOG.debug("CIMPLANTLIB: " + cimplantlib.toStringShort());

			if(sleevesOfCurrentImplant.isEmpty())
			{
				RxLogWriter.LOG.debug("\t\tNo sleeves found");
				continue;
			}

			RxLogWriter.LOG.debug("\tFound " + sleevesOfCurrentImplant.size() + "  sleeves found for implant:" + cimplantlib.toStringShort());

			for(CSleeveLib cl : sleevesOfCurrentImplant)
			{
				LinkedList<SleeveLibAttr> attribs = cl.getAttributes();

				if(attribs != null && !attribs.isEmpty())
				{
					RxLogWriter.LOG.debug("\t\tFound " + attribs.size() + "  attributes found for sleeve:" + cl.toStringShort());
					continue;
				}

				RxLogWriter.LOG.debug("\t\tNo attributes found");
			}
		}
	}
	
	  
	  private void onNewImplant()
	  {
	    // Opens the add dialog with the product-line map for choosing manufacturer and product
	    // line, and with no item to prefill.
	    m_ImplantAddDlg.setCylinderValues(m_ProdLnByManufacImp, null);
	    m_ImplantAddDlg.setVisible(true);
	  }
	  
	  private void onCopyImplant()
	  {	  
	    // Without a current item, the dialog starts from a zero-size blue template that takes the
	    // manufacturer, and for a leaf also the product line, from the tree. An external item is
	    // copied directly without a dialog. Any other item prefills the copy dialog.
	    if (m_CurrentImplantLib == null)
	    {
	    	DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeImp.tree.getLastSelectedPathComponent();
	    	
	    	if (node != null)
	    	{	  	  
	    		CImplantLib ilm = new CImplantLib(0.0, 0.0, 0.0, 0.0, Color.BLUE);
		    	  
		    	if (node.isLeaf())
		    	{
		    		ilm.setManufacturer(node.getParent().toString());
		    		ilm.setProductLine(node.toString());
		    	}
		    	else
		    	{
		    		ilm.setManufacturer(node.toString());
		    	}
	
		    	m_ImplantCopyDlg.setCylinderValues(m_ProdLnByManufacImp, ilm);
		    	m_ImplantCopyDlg.setVisible(true);
	    	}
	    }
	    else if (m_CurrentImplantLib.external())
	    {
	        CImplantLib newImplant= new CImplantLib(m_CurrentImplantLib.getImplantLib());
	        // The copy's library ID is set to 0 before it is added through createNewImplant, and
	        // the Copy toggle is reset because no dialog will do so.
	        newImplant.getImplantLib().setImplantLibID(0);
	        createNewImplant(newImplant);	
	        m_ButtonCopyImp.setSelected(false);
	    }
	    else
	    {
	    	m_ImplantCopyDlg.setCylinderValues(m_ProdLnByManufacImp,  m_CurrentImplantLib);
	    	m_ImplantCopyDlg.setVisible(true);
	    }	  
	  }
	  private void onImplantProperties()
	  {		    	
		    // Needs a current item; the Properties button is enabled only while a table row is
		    // selected.
		    if(m_CurrentImplantLib.external())
		    {
		    	m_RealisticImplantPropDlg.setRealisticValues(m_CurrentImplantLib);
		    	m_RealisticImplantPropDlg.setVisible(true);
		    }
		    else
		    {	
		    	m_CylinderImplantPropDlg.setCylinderValues(null,  m_CurrentImplantLib);
		    	m_CylinderImplantPropDlg.setVisible(true);
		    }		    
	  }
	  
	  private void onDeleteImp()
	  {
	    // With no table rows selected, the selected tree node and everything under it are deleted
	    // after confirmation. With rows selected, each row's item is deleted from the product line
	    // shown in the tree.
	    int[] selection = m_ImplantTable.getSelectedRows();
	    
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeImp.tree.getLastSelectedPathComponent();
	    
	    if (selection.length == 0) 
	    {
	      if (node == null)
	        return;
	      
	      int n = JOptionPane.showConfirmDialog(this, ResImg.MSG_DELETE_FOLDER + " " + node.toString() + " " + ResImg.MSG_AND_ALL_ITS_CONTENTS, ResImg.MSG_CONFIRM_DELETE,
	              JOptionPane.YES_NO_OPTION);
	        // OK_OPTION and YES_OPTION share the same value, so the Yes answer of this dialog
	        // passes the check.
	        if (n == JOptionPane.OK_OPTION)
	        {
	          MutableTreeNode parent = (MutableTreeNode) node.getParent();
	          
	          if (parent != null)
	          {
	        	  try
	        	  {
	        		  // A manufacturer node sends a null product line, so the whole manufacturer
	        		  // is deleted; a product line node sends both names.
	        		  if (parent.equals(m_DynamicTreeImp.rootNode))
	        			  m_Controller.deleteLibraryImplants(node.toString(), null);
	        		  else
	        			  m_Controller.deleteLibraryImplants(parent.toString(), node.toString());
	        	  }
	        	  catch (Exception e)
	        	  {
	        		  RxLogWriter.LOG.catching(e);
	        	  }	        			        	      	 
	        	  setImplantTableValues(null);
	          }	          
	        }
	    }
	    else {
	      int n = JOptionPane.showConfirmDialog(this, ResImg.MSG_DELETE_IMPLANT_FROM_LIB, ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
	      if (n == JOptionPane.OK_OPTION) 
	      {
	          Vector<CImplantLib> v = m_TableValuesImp.get(node.getParent().toString() + "|" + node.toString());

	          for (int i = 0; i < selection.length; i++) 
	          {
	        	 // Selected row indices are view indices and getValueAt reads through the view, so
	        	 // the name matches the clicked row. Each name deletes the first item with that
	        	 // model.
	        	 String model = (String) m_ImplantTable.getValueAt(selection[i], 0);
	        	 
	        	 try
	        	 {
		             for (CImplantLib imp : v) 
		             {
		            	 if (imp.getModel().equals(model)) 
		            	 {
		            	      m_Controller.deleteLibraryImplant(imp);
		            	      break;
		            	 }		              
		             }
	        	 }
	        	 catch (Exception e)
	        	 {
	        		 RxLogWriter.LOG.catching(e);
	        	 }
	          }
	          RxLogWriter.LOG.debug("node " + node.getParent());
	          // The node is looked up again by its names and reselected before the table is
	          // refilled for the same product line.
	          node = m_DynamicTreeImp.locateNode(node.getParent().toString(), node.toString());
	          m_DynamicTreeImp.setNodeSelected(node);	  
	          setImplantTableValues(node.getParent().toString() + "|" + node.toString());	        		  
	      }
	    }
	  }
	  
	  public void collapseDynamicTree()
	  {
	    m_DynamicTreeImp.collapseAll();
	  }
	  
	  public void onDefaultSet()
	  {			  
		  // Sends the current item as the new default; the button is enabled only for items with a
		  // positive external ID.
		  m_Controller.setDefaultImplant(m_CurrentImplantLib);
	  }

	  private void onAddAllImplants()
	  {
		  // With only a manufacturer selected, items are gathered from every key that begins with
		  // that manufacturer name; with a product line shown, its rows are sent. The dialog
		  // closes in every case, even when nothing was sent.
		  if(m_CurrentImplantTable == null)
		  {
			  if(m_CurrentManufacturerImp != null)
			  {
			      Vector<CImplantLib> manusImplants = new Vector<CImplantLib>();
			      
			      for (String manuProduct : m_TableValuesImp.keySet()) 
			      {
			          if(manuProduct.startsWith(m_CurrentManufacturerImp))
			          {
			        	  manusImplants.addAll(m_TableValuesImp.get(manuProduct));
			          }
			      }
			      m_Controller.addAllImplants(manusImplants);
			  }
		  }
		  else
		  {
			  m_Controller.addAllImplants(m_CurrentImplantTable);
		  }
		  m_parentDlg.close();
	  }
	  
	  /**
	   * Adds a new implant to the library and selects its product line.
	   * @param implant
	   */
	  public void createNewImplant (CImplantLib implant)
	  {
		  try
		  {
			  // A failed add is only logged; the new item still becomes current and its product
			  // line is shown.
			  m_Controller.addLibraryImplant(implant);		  
		  }
		  catch (Exception e)
		  {
			  RxLogWriter.LOG.catching(e);
		  }		    
		  
	      m_CurrentImplantLib = implant;
	      
	      String imanu = implant.getManufacturer();
	      String iprodLn = implant.getProductLine(); 
	      
		  String pl = imanu + "|" + iprodLn;
		  
		  // The node can be missing, for example for a product line the tree does not yet contain;
		  // the table is still filled from the key.
		  DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(imanu, iprodLn);
		  
		  if(node != null)
		  {			  
			  m_DynamicTreeImp.setNodeSelected(node);
		  }
		  
		  RxLogWriter.LOG.debug("set table values " + pl);
		  setImplantTableValues(pl);			  
	  }
	  
	  public void updateImplant (CImplantLib implant)
	  {
	      // Makes the edited item current and shows its product line again. Selecting the node
	      // fires the tree listener, and the explicit call below then refills the table.
	      m_CurrentImplantLib = implant;
	      
	      String imanu = m_CurrentImplantLib.getManufacturer();
	      String iprodLn = m_CurrentImplantLib.getProductLine();
	      
		  DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(imanu, iprodLn);
		  m_DynamicTreeImp.setNodeSelected(node);
		  
		  setImplantTableValues(imanu + "|" + iprodLn);			  
	  }
	  
	  /**
	   * Takes an existing implant library item and tries to locate it.
	   * Usually used for opening treatment plan item, i.e. updating table, properties and renders.
	   * @param imanu
	   * @param iprodLn
	   * @param libId
	   * @param toothMask
	   */
	  public void openCurrentImplantLib(String imanu, String iprodLn, int libId, int toothMask)
	  {	 	  
		  // Opens this tab, applies the tooth mask for implants and selects the node, which fills
		  // the table through the tree listener. The row with the given external ID is then
		  // selected and drawn. A negative libId stops after the node, and an unknown node leaves
		  // the previous selection.
		  if (m_DynamicTreeImp != null)
		  {
		      m_parentDlg.openLibraryTab(m_isImplants);
		      if (m_isImplants)
		    	  m_ToothRangePanel.setToothMask(toothMask);
		      
		      if (imanu != null)
		      {
		    	  
		    	  DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(imanu, iprodLn);
		    	  if (node == null)
				  {
		    		  return;
				  }
				  m_DynamicTreeImp.setNodeSelected(node);
		      }
		      // A negative ID means only a group was requested, so no row is selected and the
		      // sleeve is not reopened.
		      if (libId < 0)
		    	  return;
			  
		      if (m_CurrentImplantTable != null)
		      {
		    	  for (int i = 0; i < m_CurrentImplantTable.size(); i++)
		    	  {
		    		  int id = m_CurrentImplantTable.get(i).getExternalId();
		    		  
		    		  if (id == libId)
		    		  {
		    			  ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
		    			  rowSM.setSelectionInterval(i, i);
		    			  m_CurrentImplantLib = m_CurrentImplantTable.get(i);
		    			  
				    	  if (m_RenderingEnabled)
				    	  {
					        if (!m_parentDlg.isRenderInitDone())
					        {    
					        	try
					        	{
					        		// Renderer start-up failures here are logged at debug level,
					        		// and the implant is still sent to the renderer afterwards.
					        		m_parentDlg.initRenderers(m_Lib2D);
					        	}
					        	catch(Exception e)
					        	{
					        		RxLogWriter.LOG.debug("Exception " + e);
					        	}
					        }
					        if (m_CurrentImplantLib != null)
					       	  { 
					        	  int halfLen = (int)(-1.0 * (m_CurrentImplantLib.getLength()) / 2.0);
					        	  Vector3d translation = new Vector3d(0, halfLen, 0);                     	  
					        	 
					        	  if(m_isImplants)
					        		 m_parentDlg.getImplantRenderer().updateImplant("geometries/implants/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
					        	  else
					        		 m_parentDlg.getFixPinRenderer().updateImplant("geometries/implants/", m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), translation);
						    	}
				    	  }
				    	  break;
		    		  }
		    	  }
		      }
		      
		      // Runs after the item row is selected, since that selection refills the sleeve table
		      // that this method searches.
		      openCurrentSleeveLib();
		  }	 	  
	  }
	  
	  private void openCurrentSleeveLib()
	  {
		  // Needs a current sleeve with a manufacturer; otherwise nothing is selected.
		  if (m_CurrentSleeve == null || m_CurrentSleeve.getManufacturer()==null)
			  return;
		  
		  String manu = m_CurrentSleeve.getManufacturer();
		  String prdLn = m_CurrentSleeve.getProductLine();   
	      int libId = m_CurrentSleeve.getExternalID();  
	     
	      if (m_SleeveTableModel != null)
	      {
	          for (int i = 0; i < m_SleeveTableModel.getRowCount(); i++)
	          {
	        	  // Walks the view rows and converts each to a model index to read its external
	        	  // ID. The matching view row is selected, which fires the sleeve selection
	        	  // listener.
	        	  int selectedRow = m_SleeveTable.convertRowIndexToModel(i);
	              Object value = m_SleeveTableModel.getHiddenValue(selectedRow); 
	              
	              if (value != null)
	              {
	            	  int id = (Integer) value;

	            	  if (id == libId)
	            	  {
	            		  ListSelectionModel rowSM = m_SleeveTable.getSelectionModel();
	            		  rowSM.setSelectionInterval(i, i);
	            		  break;
	            	  }
	              }
	          }
	      }
	  }
	  
	  //ModelChangeListener methods
	  @Override
	  public void modelChangePerformed(ModelChangeEvent event)
	  {
	    // Dispatches on the event ID. 4 reloads the library; 9 reloads and reselects only in the
	    // tab that changed a favorite; 8 refreshes the rows of the current item's product line; 7
	    // replaces the sleeve list; 1, 2 and 5 take the plan's current implant.
	    int id = event.getID();
	    if (id == 4) 
	    {
	      ImplantLibrary lib = (ImplantLibrary) event.getSource();
	      populateImplantLibrary(lib);
	    }
	    else if (id == 9)
	    {	    	
	    	// m_FavoriteFiredFromImplants is set by setCurrentImplantFavorite and
	    	// setCurrentImplantsFavorite, so the other tab ignores this event.
	    	if(m_isImplants == m_parentDlg.m_FavoriteFiredFromImplants)
	    	{
		        ImplantLibrary lib = (ImplantLibrary) event.getSource();
		        populateImplantLibrary(lib);
		        	        
		        if (m_CurrentImplantLib != null)
		        {
					  String imanu = m_CurrentImplantLib.getManufacturer();
					  String iprodLn = m_CurrentImplantLib.getProductLine();
	
					  openCurrentImplantLib(imanu, iprodLn, m_CurrentImplantLib.getExternalId(), 0);
					  m_TreeScrollPaneImplant.getVerticalScrollBar().setValue(m_LastImplantTreeSliderPosition);
		        }
		        else if (m_LastImplantNode != null)
		        {
		        	openCurrentImplantLib(m_LastImplantNode[0], m_LastImplantNode[1], -1, 0);
		        	m_TreeScrollPaneImplant.getVerticalScrollBar().setValue(m_LastImplantTreeSliderPosition);
		        }
	    	}
	    }
	    else if (id == 8)
	    {
	    	if (m_CurrentImplantLib != null)
	    	{
	            String imanu = m_CurrentImplantLib.getManufacturer();
	            String iprodLn = m_CurrentImplantLib.getProductLine();
	            String pl = imanu + "|" + iprodLn;
	            setImplantTableValues(pl);
	            m_TreeScrollPaneImplant.getVerticalScrollBar().setValue(m_LastImplantTreeSliderPosition);
	        }
	    }
	    else if (id == 7)
	    {
	    	ImplantLibrary lib = (ImplantLibrary) event.getSource();
	    	m_Sleeves = lib.getSleeves();	    	
	    }
	    else if (id == 2 || id == 5 || id == 1)
	    {
	    	IImplantStateNotifier plan = (IImplantStateNotifier) event.getSource();
	    	setCurrentImplant(plan.getCurrentImplant());
	    }
	  }

	public void onOK()
	{
		// Needs both a plan implant and a library item. The tooth mask is 0 when the tab has no
		// tooth-range panel, as for fixation pins.
		if(m_CurrentImplant == null)
			return;
		
		if(m_CurrentImplantLib == null)
			return;
		
		m_Controller.matchCurrentImplant(m_CurrentImplantLib, m_CurrentSleeveLib, m_ToothRangePanel != null ? m_ToothRangePanel.getToothMask() : 0); 
	}
	
	private void populateImplantLibrary(ImplantLibrary lib)
	{
		// Takes either the implant maps or the fixation-pin maps according to the tab type. The
		// parent gets the crowns unless it is a viewer; then the manufacturer combo and the tree
		// are rebuilt.
		if(lib == null)
			return;
	    
	    if (m_isImplants)
	    {	      	
	      m_ProdLnByManufacImp = lib.getImplantProdLinesByManufacturer();	      
	      m_ProdLnByManufacImpFavorite = lib.getImplantProdLinesByManufacturerFavorite();
	    }
	    else
	    {
	      m_ProdLnByManufacImp = lib.getFixationPinProdLinesByManufacturer();	
	      m_ProdLnByManufacImpFavorite = lib.getFixationPinProdLinesByManufacturerFavorite();
	    }
	    	
	    m_TableValuesImp = lib.getImplants(m_isImplants);
	    
	    if (!m_parentDlg.isViewer())
	      m_parentDlg.setCrowns(lib.getCrowns());
	    
	    m_parentDlg.updateManufacturerCombo();
	    populateImplantTree();
	}
	
	/**
	 * Sets the current implant item. If abutments are enabled, the abutment and (outside the 2D library)
	 * the sleeve of the implant become the current abutment and sleeve.
	 * @param currentImplant
	 */
	public void setCurrentImplant(CImplant currentImplant)
	{
		// The abutment and sleeve are reset first so values from the previous implant never
		// remain. They are then taken from the new implant only when abutments are enabled, and
		// the sleeve only outside the 2D library.
		m_CurrentImplant = currentImplant;				
		m_parentDlg.setCurrentAbutment(null);
		m_CurrentSleeve = null;
		
		if(m_CurrentImplant != null && m_parentDlg.isAbutmentsEnabled() && m_CurrentImplant.hasAbutment())
		{
			 m_parentDlg.setCurrentAbutment(m_CurrentImplant.getAbutment());
		}
		
		if(m_parentDlg.isAbutmentsEnabled() && !m_Lib2D && m_CurrentImplant != null && m_CurrentImplant.hasSleeve())
		{
			setCurrentSleeve(m_CurrentImplant.getSleeve());			
		}		
		
		m_parentDlg.adjustMainButtonState();
	}
}
