/*
 * Builds and runs a Swing tree view of the surgery's segment hierarchy. The tree shows bone
 * segments and their annexes, such as overlays, implants and landmark lists, and puts an eye icon
 * on rows whose visibility can be toggled. The constructor only builds a fixed-size scrolling host
 * inside an object-browser group. initSegmentTree must then be called to create the tree, its
 * drag-and-drop handler, mouse handlers, popup menu and selection model, and it can be called
 * again to rebuild them all. User selection flows through a listener into setTreeSelection, which
 * reduces the selection to its highest selected ancestors, expands each chosen segment to its
 * whole subtree, updates segment flags and colours, and writes the expanded path set back into the
 * tree. Visibility toggles, renaming and joining change the segment objects, the controller and
 * the renderer panel, then refresh the tree from the container's model.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.vecmath.Matrix4d;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.SegmentTreeObjectBrowserGroup;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentAnnex.Type;
import sellemex.surgery.SegmentTreeModel;
import sellemex.tools.SurgeryOperators;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

public class SegmentTreePanel extends JPanel {

	/**
	 * Receives visibility changes for surface overlays and implants, and is handed to each new
	 * transfer handler.
	 */
	private ActionController 			m_Controller;
	/**
	 * Source of the tree model, the root segment and the operation steps; refreshTreeNow asks it
	 * to rebuild the model.
	 */
	private SurgeryContainer 			m_SurgeryContainer;
	
	private SurgeryUI 					ui_;
	
	/**
	 * Fixed-size outer panel from createSegmentTreePanel, set as the custom element of the
	 * object-browser group and revalidated after every tree refresh.
	 */
	private JPanel 						     m_SegmentTreeModelPanel;
	/**
	 * Viewport content of the scroll pane. It is assigned as a side effect of
	 * createSegmentTreePanel, and initSegmentTree empties it and adds the new tree.
	 */
	private JPanel innerTreePanel = null;
	
	/**
	 * Its base panel is the only child this panel adds; the tree reaches the screen through it.
	 */
	private SegmentTreeObjectBrowserGroup m_SegmentTreeObjGrp;
	/**
	 * Replaced by every initSegmentTree call and null before the first one, which refreshTreeNow
	 * checks.
	 */
	private SegmentTree 					 m_SegmentTree;
	private SegmentTreeModel 		  m_SegmentTreeModel;
	private SegmentSelectionModel m_SegmentSelectionModel;
	
	/**
	 * Routes user selection into setTreeSelection. That method detaches this exact instance while
	 * it rewrites the selection and re-attaches it in its finally block, so its own
	 * setSelectionPaths call does not re-enter it.
	 */
	private TreeSelectionListener 		  m_TreeListener;

	/**
	 * Rebuilt by each initSegmentTree call and also passed to the join operator in
	 * joinSubSegmentsAsOne.
	 */
	protected TreeTransferHandler 	   m_TreeTransferHandler;
	
	/**
	 * Right-click menu; the join item is added to it only when the surgery development property is
	 * true, the rename item always.
	 */
	protected JPopupMenu     						      m_popupMenu;
	protected JMenuItem   								m_menuItemJoin;
	protected JMenuItem 								m_menuItemRename;
	
	private RendererPanelRT 			 m_RendererPanel;
	/**
	 * Top-level segments of the last applied selection. Each setTreeSelection call replaces the
	 * list, and it stays null until the first call.
	 */
	private ArrayList<CBoneSegment> 	selectedSegments = null;
	
	/**
	 * Width 330 sets the cell renderer's row width, the group width and the width the tree forces
	 * on itself while painting. The 330 by 900 size is also the fixed minimum, preferred and
	 * maximum size of the outer tree panel.
	 */
	private Dimension 						  dim_ = new Dimension(330, 900);
	/**
	 * Preferred height in pixels of each rendered row and of its name and eye sub-panels.
	 */
	private int 						   rowHeight_ = 27;

	public SegmentTreePanel(SurgeryUI ui, SurgeryContainer surgeryContainer, ActionController controller, RendererPanelRT rendererPanel) {
		
		m_SurgeryContainer = surgeryContainer;
		m_Controller       = controller;
		ui_                = ui;
		m_RendererPanel    = rendererPanel;
		  
		// The group is created first because the tree panel built next is installed into it as its
		// custom element.
		m_SegmentTreeObjGrp = new SegmentTreeObjectBrowserGroup(m_SurgeryContainer, ui_, dim_.width);
		
		m_SegmentTreeModelPanel = createSegmentTreePanel(dim_);

		m_SegmentTreeObjGrp.setCustomElementPanel(m_SegmentTreeModelPanel);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		setAlignmentX(JPanel.CENTER_ALIGNMENT);
	
		// Only the host is shown at this point; rows appear once initSegmentTree adds a tree to
		// innerTreePanel.
		add(m_SegmentTreeObjGrp.getBasePanel());
	}

	/**
	 * Minimum, preferred and maximum are all set to dim, so box layouts never stretch or shrink
	 * the outer panel. The method also assigns innerTreePanel, which initSegmentTree and
	 * refreshTreePanels rely on, so it must run before either of them.
	 */
	protected JPanel createSegmentTreePanel(final Dimension dim) {
		
		final JPanel segmentTreePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		segmentTreePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		segmentTreePanel.setAlignmentX(Box.LEFT_ALIGNMENT);
		segmentTreePanel.setAlignmentY(Box.TOP_ALIGNMENT);
		segmentTreePanel.setOpaque(true);
		segmentTreePanel.setVisible(true);
		
		segmentTreePanel.setMinimumSize(dim);
		segmentTreePanel.setPreferredSize(dim);
		segmentTreePanel.setMaximumSize(dim);
		
		RxLogWriter.LOG.debug("createSegmentTreePanel: " + dim);

        innerTreePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
        // The inner panel gets only a minimum size, so it can grow taller than dim as rows are
        // added, and the surrounding scroll pane then scrolls it vertically.
        innerTreePanel.setMinimumSize(dim);
        
        innerTreePanel.setAlignmentX(LEFT_ALIGNMENT);
        innerTreePanel.setOpaque(true);
        innerTreePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        
        final JScrollPane sp = PanelFactory.wrapInAScrollPane(null, true);
        
    	sp.getViewport().add(innerTreePanel);
    	sp.getViewport().setOpaque(false);
    	
    	sp.setCursor(null);
    	// Both scroll bars get a zero preferred size, so they take up no room beside the rows.
    	// Horizontal scrolling is also switched off, while vertical scrolling still works with a
    	// 12-pixel unit increment.
    	sp.getHorizontalScrollBar().setPreferredSize(new Dimension(0,0));
    	sp.getVerticalScrollBar().setPreferredSize(new Dimension(0,0));
    	sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    	sp.setOpaque(false);
    	sp.setBorder(BorderFactory.createEmptyBorder());
    	sp.getVerticalScrollBar().setUnitIncrement(12);
    	
    	segmentTreePanel.add(sp);
        
        return segmentTreePanel;
	}
	
	/**
	 * This accessor and the two after it return null until initSegmentTree has run, and return the
	 * new instances after each rebuild.
	 */
	public TreeTransferHandler getTreeTransferHandler() {
		return m_TreeTransferHandler;
	}
	
	public SegmentTree getSegmentTree() {
		return m_SegmentTree;
	}
	
	public SegmentSelectionModel getSegmentSelectionModel() {
		return m_SegmentSelectionModel;
	}
	
	/**
	 * Clears only the group's elements; the tree and its model are left untouched.
	 */
	public void clearObjectBrowserGroups() {

		m_SegmentTreeObjGrp.clearElements();
	}
	
	/**
	 * Rebuilds everything that depends on the tree, in this order: the transfer handler, the tree
	 * with its two selection listeners and two mouse listeners, model and drag settings, the
	 * renderer, the popup menu, then panel insertion, a model refresh, the selection model and
	 * full expansion. Calling it again replaces every one of these objects.
	 */
	public void initSegmentTree() {
		
		// getComponents returns an array copy, so removing the old tree while looping over it does
		// not skip any component.
		for (Component comp : innerTreePanel.getComponents()) {
			innerTreePanel.remove(comp);
		}
		
		m_TreeTransferHandler = new TreeTransferHandler(m_Controller, ui_, m_SurgeryContainer);
		
		final SegmentTreeModel treeModel = m_SurgeryContainer.getSegmentTreeModel();
		
		m_SegmentTree = new SegmentTree(treeModel);
		
		// Only repaints the tree so paintComponent redraws the selection bands. This listener is
		// not the one setTreeSelection detaches, so it also fires for programmatic selections.
		final TreeSelectionListener treeSelListener = new TreeSelectionListener() {
			
			@Override
			public void valueChanged(TreeSelectionEvent evt) {
				
				m_SegmentTree.treeDidChange();
			}
		};
		
		m_SegmentTree.addTreeSelectionListener(treeSelListener);
		
		// Decides what a press does from the row closest to the pointer. A press in the eye strip
		// toggles visibility, a press off the row rectangle selects the row itself (and a double
		// click toggles its expansion), and any other press is left to JTree's own selection
		// handling.
		final MouseListener ml = new MouseAdapter() {
	         @Override
			public void mousePressed(MouseEvent e) {
	            final int x = e.getX();
	            final int y = e.getY();
	            // getClosestRowForLocation returns -1 only when the tree has no rows. A press
	            // below the last row still maps to the last row.
	            final int selRow = m_SegmentTree.getClosestRowForLocation(x, y);
	            
	            if (selRow != -1) {
	            	
	            	RxLogWriter.LOG.error(x + " " + y + " " + selRow);
	            	
	            	final Rectangle bounds = m_SegmentTree.getRowBounds(selRow);
	            	final int width = (int) bounds.getWidth();
	            	
	            	final int eyeIconWidth = 30;
	            	
	            	// The eye icon occupies the right end of the row
	            	final int eyeIconBeginX = bounds.width - eyeIconWidth;
	            	
	            	final boolean onEyeIconArea = x > eyeIconBeginX;
	            	
	            	final boolean outside;
	            	
	            	// Presses in the indentation left of a row, or below the final row, are
	            	// outside its bounds; JTree does not select a row for these, so this handler
	            	// selects it instead.
	            	outside = ((x < bounds.x) || (x > (bounds.x + bounds.width))
	                       || (y < bounds.y) || (y >= (bounds.y + bounds.height)));
	            	
	            	// The eye test runs before the outside test, so a press in the eye strip
	            	// always toggles visibility and never changes the selection here.
	            	if (onEyeIconArea) {
	      
	    				TreePath selectionPath = m_SegmentTree.getPathForRow(selRow);
	    				
	    				TreePath[] paths = {selectionPath};
	    				
	    				toggleSelectionVisibility(paths);
	       
	    				// Ray tracing is rerun so the renderer shows the new visibility straight
	    				// away.
	    				m_RendererPanel.updateRaytracing();
	            	}
	            	else if (outside) {
	            		
            			m_SegmentTree.setSelectionRow(selRow);
	            		
	            		RxLogWriter.LOG.debug("manual selection: " + selRow);
	            		
		            	// Only the second press of a double click toggles expansion; a single
		            	// press just selects.
		            	if (e.getClickCount() == 2) {
		            		if (m_SegmentTree.isCollapsed(selRow)) {
			            		m_SegmentTree.expandRow(selRow);
		            		}
		            		else if (m_SegmentTree.isExpanded(selRow)) {
		            			m_SegmentTree.collapseRow(selRow);
		            		}
		            	}
	            	}
	            	else {
	            		RxLogWriter.LOG.debug("auto selection: " + selRow);
	            	}
	            }
	         }
	      };
	      
			m_SegmentTree.addMouseListener(ml);

			// The model given to the constructor is set again here.
			m_SegmentTree.setModel(treeModel);
        			
			m_SegmentTree.setDragEnabled(true);
			
			// ON_OR_INSERT allows drops both onto a node and between nodes; the transfer handler
			// decides whether a drop is accepted.
			m_SegmentTree.setDropMode(DropMode.ON_OR_INSERT);
		
			m_SegmentTree.setTransferHandler(m_TreeTransferHandler);
			
			// Discontiguous selection lets the user pick several unrelated paths, which
			// setTreeSelection then filters and expands.
			m_SegmentTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		
			m_SegmentTree.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			
			// setTreeSelection selects whole subtrees, including paths under collapsed nodes; with
			// this set to false, that selection does not force those nodes open.
			m_SegmentTree.setExpandsSelectedPaths(false);
			m_SegmentTree.setScrollsOnExpand(true);
			
			final TransparentBgTreeCellRenderer renderer = new TransparentBgTreeCellRenderer(dim_.width);

			// The renderer draws no selection border or background, because
			// SegmentTree.paintComponent draws the selection band behind the row.
			renderer.setBorderSelectionColor(null);
			renderer.setBackgroundSelectionColor(null);
			m_SegmentTree.setCellRenderer(renderer);

			m_popupMenu = new JPopupMenu();
		    m_menuItemJoin = new JMenuItem("Join sub segments as one");
		    m_menuItemJoin.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
		        	
		            // The confirmation and the join are queued from the menu action to run on the
		            // event thread.
		            final Thread outOfEDT = new Thread() {
		                @Override
						public void run() {
		    				
		                	// Checked before the dialog so the warning can add the line about
		                	// Saved Positions only when operation steps exist.
		                	final boolean doOperationStepsExist = m_SurgeryContainer.doOperationStepsExist();
		                	String confirmMsg = "Are you sure you want to join the segments into one?" +
		                			" This operation cannot be undone.";
		                	
		                	if (doOperationStepsExist) {
		                		confirmMsg += "<br /><br />Please note that all Saved Positions created so far will also be lost.";
		                	}
		                	
		            		final String confirmMsgHtml = "<html>" + confirmMsg + "</html>";
		            		
		    				int res = JOptionPane.showConfirmDialog(ui_.getDialogOwner(), 
		    						confirmMsgHtml, ResImg3D.MSG_WARNING, JOptionPane.YES_NO_OPTION);
		    				
		    				// Any answer other than YES, including closing the dialog, takes the
		    				// cancelled branch and changes nothing.
		    				if (res == JOptionPane.YES_OPTION) {
		    	            	RxLogWriter.LOG.debug("DEBUG: Joining segments...");

		    					// Joining invalidates saved positions, so all operation steps
		    					// under the root are deleted, as the warning text says; a failed
		    					// join keeps them.
		    					if (joinSubSegmentsOfSelectedAsOne()) {
		    						m_SurgeryContainer.deleteAllOperationSteps(m_SurgeryContainer.getRootSegment());
		    						ui_.updateOperationStepObjectBrowser();
		    					}
		    				}
		    				else {
		    	            	RxLogWriter.LOG.debug("DEBUG: Joining segments cancelled by user");
		    				}
		                 }
		             };
		             
		             SwingUtilities.invokeLater(outOfEDT);
		        }
		    });
		    
		    // Without the development property the join item never enters the menu, so the popup
		    // offers only rename.
		    final boolean surgeryDevEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_SURGERY_DEV);

		    if (surgeryDevEnv) {
		    	 m_popupMenu.add(m_menuItemJoin);
		    }

		    m_menuItemRename = new JMenuItem("Rename segment");

		    m_menuItemRename.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
		        	
		        	RxLogWriter.LOG.debug("DEBUG: Rename segment...");

		            // The Thread object is used only as a Runnable: invokeLater calls its run
		            // method on the event thread and never starts it.
		            final Thread outOfEDT = new Thread() {
		                @Override
						public void run() {
		                	
		                	renameSegment();
		                }
		            };
		            
		            SwingUtilities.invokeLater(outOfEDT);
		        }
		    });
		    
		    m_popupMenu.add(m_menuItemRename);
		    
		    // Handles right clicks. On a segment row it replaces the selection with that segment,
		    // which through the tree listener also selects its subtree, and then shows the menu at
		    // the click point. Right clicks on annex rows do nothing, and right clicks off any row
		    // hide the menu.
		    m_SegmentTree.addMouseListener(new MouseAdapter() {
		        @Override
				public void mousePressed(final MouseEvent me) {
		        	
		        	RxLogWriter.LOG.debug("Segment tree mouse press..");
		        	
		            if (SwingUtilities.isRightMouseButton(me)) {
		                final Point p = me.getPoint();

		                // get the tree path at this point
		                final TreePath pathForLocation = m_SegmentTree.getPathForLocation(p.x, p.y);
		                
		                if (pathForLocation != null) {
		                	
		                	final Object node = pathForLocation.getLastPathComponent();
		                    
		                	CBoneSegment selectedSegment = null;
		                	
		                    if (node != null && node instanceof CBoneSegment) {
			                	
			                	selectedSegment = (CBoneSegment) node;
		                    	
		                    	RxLogWriter.LOG.debug("Right click, valittu " + selectedSegment.getName());
		                    	
	        					m_SegmentTree.setSelectionPath(pathForLocation);
	        					
			                    // Packing and validating first sizes the popup to its current
			                    // items before it is shown.
			                    m_popupMenu.pack();
			                    m_popupMenu.validate();

			                    // show the popup menu
			                    m_popupMenu.show(me.getComponent(), me.getX(), me.getY());
			                }
		                } else {
		                    // hide the popup menu if clicked outside the tree rows
		                    m_popupMenu.setVisible(false);
		                }
		            }
		        }
		    });
		    
		    m_TreeListener = new TreeSelectionListener() {
				
				@Override
				public void valueChanged(TreeSelectionEvent e) {
					onTreeSelectionChanged(e);
				}
			};

			m_SegmentTree.addTreeSelectionListener(m_TreeListener);

    	innerTreePanel.add(m_SegmentTree);
    	
    	// The model is refreshed after the tree is inserted, then both panels are revalidated so
    	// the new rows are laid out.
    	treeModel.refreshTree();
    	innerTreePanel.validate();
        m_SegmentTreeModelPanel.validate();
		
    	m_SegmentSelectionModel = new SegmentSelectionModel(m_SegmentTree);
    	
    	// The new tree starts with every node expanded.
    	expandAllNodes(m_SegmentTree);
	}
	
	/**
	 * The row count is read again after each expansion because expanding row i inserts its
	 * children below it, so the walk reaches and expands nested nodes too. Example: with only the
	 * root shown, j is 1; expanding row 0 shows two children, j becomes 3, and rows 1 and 2 are
	 * expanded next.
	 */
	private void expandAllNodes(final SegmentTree tree) {
		
		int j = tree.getRowCount();
	    int i = 0;
	    while(i < j) {
	        tree.expandRow(i);
	        i += 1;
	        j = tree.getRowCount();
	    }
	}
	
	/**
	 * Walks the rows like expandAllNodes, but expands only anatomic landmark list annexes.
	 * getPathForRow cannot return null here because i stays below the current row count.
	 */
	private void expandLandmarkList(final SegmentTree tree) {
		
		int j = tree.getRowCount();
	    int i = 0;
	    while(i < j) {
	    	
	    	final TreePath treePath = tree.getPathForRow(i);
	    	
	    	final Object node = treePath.getLastPathComponent();
	    	
	    	// Landmark list
	    	if (node instanceof SegmentAnnex) {
	    		
	    		final SegmentAnnex annex = (SegmentAnnex) node;
	    		
	    		if (annex.getType() == Type.ANATOMIC_LANDMARK_LIST) {
	    			
	    			  tree.expandRow(i);
	    		}
	    	}
	    	
	    	i += 1;
	        j = tree.getRowCount();
	    }
	}
	
	/**
	 * Flips visibility for the node at the end of each path. A segment and all its recursive child
	 * segments are set to the negation of the segment's own flag, so children follow the parent
	 * rather than each flipping. The root segment is never toggled. For an annex, the surface
	 * overlay is toggled if present, otherwise the implant, and the controller is told the new
	 * value by id.
	 */
	public void toggleSelectionVisibility(final TreePath[] selectionPaths) {
		
		final ArrayList<Object> updatedObjects = new ArrayList<Object>();
		
		for (TreePath treePath : selectionPaths) {

			final Object node = treePath.getLastPathComponent();
			
			CBoneSegment selectedSegment = null;
			
			if (node != null) {
				
				// Segment selected
	        	if (node instanceof CBoneSegment) {
					
					selectedSegment = (CBoneSegment) node;
				}
				// Annex selected
	        	else if (node instanceof SegmentAnnex) {
					
					final SegmentAnnex annex = (SegmentAnnex) node;
					
					RxLogWriter.LOG.debug("SurgeryUI: Change Visibility: Selected node was annex of type: " +
							annex.getType());
					
					final CSurfaceOverlay csurf = annex.getSurfaceOverlay();
					final CImplant cimplant     = annex.getCimplant();
					
					if (csurf != null) {
						
						final boolean newVisibilityVal = !csurf.isVisible();
						
						csurf.setVisible(newVisibilityVal);

						final int ids[] = {csurf.getId()};
						
						m_Controller.setSurfaceOverlayVisibility(ids, newVisibilityVal);
					}
					else if (cimplant != null) {
						
						final boolean newVisibilityVal = !cimplant.isVisible();
						
						cimplant.setVisible(newVisibilityVal);
						final int ids[] = {cimplant.getImplantId()};

						m_Controller.setImplantVisibility(ids, newVisibilityVal);
					}
					
					// Refresh the listeners of the nearest enclosing segment
					
					for (int i=0; i<treePath.getPathCount(); i++) {
					
						final Object o = treePath.getPathComponent(treePath.getPathCount()-1-i);
						
						if (o instanceof CBoneSegment) {
							
							((CBoneSegment) o).refreshListeners();
							break;
						}
					}
				}
			}
			
			// updatedObjects keeps one segment from being toggled twice when it appears in several
			// paths of the same call.
			if (selectedSegment != null && 
					!updatedObjects.contains(node) && 
					!selectedSegment.isRootSegment()) {

				final boolean newVisibilityVal = !selectedSegment.isVisible();
				
				selectedSegment.setVisible(newVisibilityVal);
				
				updatedObjects.add(node);
				
				// Every returned child segment gets the parent's new value, so a hidden child
				// becomes visible when its parent is shown.
				final ArrayList<CBoneSegment> childSegments = selectedSegment.getChildSegmentsRecursively(true);
				
				for (CBoneSegment segment : childSegments) {
					
					segment.setVisible(newVisibilityVal);
				}
				
				// Only the clicked segment is passed on, together with the new value, to update
				// the 3D scene.
				ui_.updateJ3DObjectVisibility(selectedSegment, newVisibilityVal);
			}
		}
	}
	
	/**
	 * Builds a path from each segment's recursive tree path and applies it as if the user had
	 * selected it, so each segment's subtree gets selected too. An empty list gives an empty,
	 * non-null array, which deselects everything.
	 */
	public void setSegmentSelectionManually(ArrayList<CBoneSegment> segments) {
		
		final ArrayList<TreePath> manualSelectionPaths = new ArrayList<TreePath>(); 
		
		for (CBoneSegment segment : segments) {
			
			final ArrayList<Object> treePathObjs = segment.getTreePathRecursively();
			
			final Object[] treePathObjsArray = treePathObjs.toArray(new Object[0]);
			final TreePath treePath          = new TreePath(treePathObjsArray);
			
			manualSelectionPaths.add(treePath);
		}

		final TreePath[] selectionPaths = manualSelectionPaths.toArray(new TreePath[0]);
		
		setTreeSelection(selectionPaths);
	}
	
	/**
	 * Does nothing before initSegmentTree has created the tree. Otherwise the container rebuilds
	 * its model, the tree switches to it and the panels are revalidated.
	 */
	public void refreshTreeNow() {

		if (m_SegmentTree != null) {
						
			m_SurgeryContainer.initTreeModel();
			
			final SegmentTreeModel treeModel = m_SurgeryContainer.getSegmentTreeModel();
			m_SegmentTree.setModel(treeModel);
			
			refreshTreePanels();
			
			if (m_SegmentTree != null && m_SegmentTree.getRowCount() > 0) {
				// Each row is collapsed and then re-expanded, top down, with the row count read
				// again on every pass. Rows revealed by an expansion are visited later, so every
				// row reached ends up expanded.
				for (int i=0; i<m_SegmentTree.getRowCount(); i++) {
					
					final TreePath landMarkPath = m_SegmentTree.getPathForRow(i);

					final Object node = landMarkPath.getLastPathComponent();
					
					boolean isPathAnatomicLandmarkList = false;
					
					if (node != null && node instanceof SegmentAnnex) {
						
						final SegmentAnnex annex = (SegmentAnnex) node;
						
						if (annex.getType() == Type.ANATOMIC_LANDMARK_LIST) {
							isPathAnatomicLandmarkList = true;
						}
					}
					
					m_SegmentTree.collapsePath(landMarkPath);
  
					m_SegmentTree.expandRow(i);
				}
			}
		}
	}
	
	/**
	 * Refreshes the container's current model and revalidates both panels; innerTreePanel must
	 * already exist, which the constructor guarantees.
	 */
	public void refreshTreePanels() {
		
		final SegmentTreeModel treeModel = m_SurgeryContainer.getSegmentTreeModel();
		
		treeModel.refreshTree();
    	innerTreePanel.validate();
        
        m_SegmentTreeModelPanel.validate();
	}
	
	public ArrayList<TreePath> setSegmentSelectedRecursively(final CBoneSegment segment, 
			final boolean isSelected) {
		
		final ArrayList<TreePath> treePaths = new ArrayList<TreePath>();
		
		if (segment == null) {
			return treePaths;
		}
		
		segment.setSelected(isSelected);
		
		final ArrayList<Object> treePathObjs = segment.getTreePathRecursively();
		
		if (segment.getChildren() != null && !segment.getChildren().isEmpty()) {
			
			for (final ISegmentTreeElem childElem : segment.getChildren()) {
				
				if (childElem instanceof CBoneSegment) {
					
					final ArrayList<TreePath> subTreePaths = setSegmentSelectedRecursively((CBoneSegment) childElem, isSelected);
					
					if (subTreePaths != null) {
						treePaths.addAll(subTreePaths);
					}
				}
				else {
					
					// Landmark lists also contribute the paths of their landmarks
					final SegmentAnnex annex = (SegmentAnnex) childElem;
					if (annex.getType() == Type.ANATOMIC_LANDMARK_LIST) {
						
						// Store the landmark list path
						final ArrayList<Object> annexTreePathObjs = new ArrayList<Object>();
						annexTreePathObjs.addAll(treePathObjs);
						annexTreePathObjs.add(childElem);
						
						if (annexTreePathObjs != null) {
							final Object[] treePathObjsArray = annexTreePathObjs.toArray(new Object[0]);
							final TreePath treePath          = new TreePath(treePathObjsArray);
							
							treePaths.add(treePath);
						}
						
						// Store the individual paths
						final ArrayList<ISegmentTreeElem> landmarks = annex.getAnatomicLandmarks();
						
						// Only landmarks that are annexes get a path, appended under the landmark
						// list path.
						if (landmarks != null && !landmarks.isEmpty()) {
							
							for (ISegmentTreeElem elem : landmarks) {
								
								if (elem instanceof SegmentAnnex) {
									
									final ArrayList<Object> annexTreePathObjsLandMarksList = new ArrayList<Object>(annexTreePathObjs);
									annexTreePathObjsLandMarksList.add(elem);
									
									if (annexTreePathObjsLandMarksList != null) {
										
										final Object[] treePathObjsArray = annexTreePathObjsLandMarksList.toArray(new Object[0]);
										final TreePath treePath          = new TreePath(treePathObjsArray);
										
										treePaths.add(treePath);
									}
								}
							}
						}
					}
					else {
						
						final ArrayList<Object> annexTreePathObjs = new ArrayList<Object>();
						
						annexTreePathObjs.addAll(treePathObjs);
						annexTreePathObjs.add(childElem);
						
						if (annexTreePathObjs != null) {
							final Object[] treePathObjsArray = annexTreePathObjs.toArray(new Object[0]);
							final TreePath treePath          = new TreePath(treePathObjsArray);
							
							treePaths.add(treePath);
						}
					}
				}
			}
		}
		
		if (treePathObjs != null) {
			final Object[] treePathObjsArray = treePathObjs.toArray(new Object[0]);
			final TreePath treePath          = new TreePath(treePathObjsArray);
			
			treePaths.add(treePath);
		}
		return treePaths;
	}

	/**
	 * Ignores the event's contents and reapplies the tree's whole current selection.
	 */
	public void onTreeSelectionChanged(TreeSelectionEvent e) {
		
		final TreePath[] selectionPaths = m_SegmentTree.getSelectionPaths();

		setTreeSelection(selectionPaths);
	}
	
	/**
	 * Runs in three stages: drop paths that lie under an already selected segment, clear every
	 * selection flag and colour from the root, then re-select the remaining segments with their
	 * full subtrees and keep annex paths as given. The result is written back to the tree and the
	 * UI is told. Any exception is logged, and the listener is always re-attached in finally.
	 */
	public void setTreeSelection(final TreePath[] selectionPaths) {
		
		try {
			// The listener is detached while the selection is changed programmatically
    		m_SegmentTree.removeTreeSelectionListener(m_TreeListener);
    		
    		selectedSegments = new ArrayList<CBoneSegment>();
    		
    		final ArrayList<TreePath> finalSelectionPathsList = new ArrayList<TreePath>();
    		
    		if (selectionPaths != null) {
        		
        		// Select using hierarchy
        		final ArrayList<TreePath> highestSelectionPaths = new ArrayList<TreePath>();
        		
        		// A path is kept only when no enclosing segment is already selected. The check
        		// uses the segments in the given selection paths, not the isSelected flags left
        		// by the previous call.
        		for (TreePath treePath : selectionPaths) {
        			
        			final Object node = treePath.getLastPathComponent();
        			
        			ISegmentTreeElem parentElem = null;
        			
        			if (node instanceof CBoneSegment) {
        				// The parent is looked up from the root segment, not taken from the path.
        				parentElem = m_SurgeryContainer.getRootSegment().findParentOfNodeRecursively((CBoneSegment) node);
        			} 
        			else if (node instanceof SegmentAnnex) {
        				parentElem = m_SurgeryContainer.getRootSegment().findParentOfNodeRecursively((SegmentAnnex) node);
        			}

        			// A landmark's parent is its landmark list annex, so one more lookup moves up
        			// to the segment that owns the list.
        			if (parentElem instanceof SegmentAnnex) {
        				parentElem = m_SurgeryContainer.getRootSegment().findParentOfNodeRecursively((SegmentAnnex) parentElem);
        			}
        			
        			CBoneSegment highestSelectedParent = null;
        			
        			if (parentElem instanceof CBoneSegment) {
        				
        				CBoneSegment unselectedParent  = (CBoneSegment) parentElem;
        				
        				// Walks every ancestor up to and including the root, so selecting the root
        				// drops all other paths. Example: selecting S and S→C drops C because S is
        				// among the selected nodes, yet C is selected again when S's subtree is
        				// expanded.
        				while (unselectedParent != null) {
        					
        					if (isNodeInPaths(unselectedParent, selectionPaths)) {
        						highestSelectedParent = unselectedParent;
    						}

    						if (unselectedParent.isRootSegment()) {
    							unselectedParent = null;
    						} 
    						else {
    							unselectedParent = unselectedParent.getParent();
    						}
    					}
        			}
        			else if (parentElem != null) {
        				RxLogWriter.LOG.debug("Unexpected: element class "+ parentElem.getClass());
        			}
        			
        			if (highestSelectedParent == null) {
        				highestSelectionPaths.add(treePath);
        			}
        		}
        		
        		// Deselect all segments and paths
        		setSegmentSelectedRecursively(m_SurgeryContainer.getRootSegment(), false);
        		ui_.setSegmentColorRecursively(m_SurgeryContainer.getRootSegment());
        		
        		for (TreePath treePath : highestSelectionPaths) {
        			
        			final Object node = treePath.getLastPathComponent();
        			
        			CBoneSegment selectedSegment = null;
        			
        			if (node != null) {
        				// Segment selected
        	        	if (node instanceof CBoneSegment) {
        	        		
        	        		selectedSegment = (CBoneSegment) node;
        		        	
        		        	if (selectedSegment != null) {
        		        		selectedSegments.add(selectedSegment);
        		        		
        		        		ArrayList<TreePath> selectionTreePaths = setSegmentSelectedRecursively(selectedSegment, true);
        		        		finalSelectionPathsList.addAll(selectionTreePaths);
        		    			ui_.setSegmentColorRecursively(selectedSegment);
        		        	}
        	        	}
        	        	// Annex selected
        	        	else {
        					
        					final SegmentAnnex annex = (SegmentAnnex) node;
        					
        					final ArrayList<TreePath> 	 selectionTreePaths = new ArrayList<TreePath>();
        					
        					final TreePath 			   currentPath = treePath;
        					
        					selectionTreePaths.add(currentPath);
        					
        					// Landmark lists also select the paths of their landmarks
        					if (annex.getType() == Type.ANATOMIC_LANDMARK_LIST) {
        						
        						// Path objects of the landmark list
        						final ArrayList<Object> treePathObjs = new ArrayList<Object>();
        						
        						for (Object pathObj : currentPath.getPath()) {
        							treePathObjs.add(pathObj);
        						}
        						
        						// Store the individual paths
        						final ArrayList<ISegmentTreeElem> landmarks = annex.getAnatomicLandmarks();
        						
        						if (landmarks != null && !landmarks.isEmpty()) {
        							
        							for (ISegmentTreeElem elem : landmarks) {
        								
        								if (elem instanceof SegmentAnnex) {
        									
        									final ArrayList<Object> annexTreePathObjs = new ArrayList<Object>(treePathObjs);
        									annexTreePathObjs.add(elem);
        									
        									if (annexTreePathObjs != null) {
        										
        										final Object[] treePathObjsArray = annexTreePathObjs.toArray(new Object[0]);
        										final TreePath landmarkPath      = new TreePath(treePathObjsArray);
        										
        										selectionTreePaths.add(landmarkPath);
        									}
        								}
        							}
        						}
        					}
        					
        					finalSelectionPathsList.addAll(selectionTreePaths);
        	        	}
    				}
        		}
        	}
        	else {
        		// A null selection, such as when the tree clears it, deselects everything and
        		// writes an empty selection.
        		setSegmentSelectedRecursively(m_SurgeryContainer.getRootSegment(), false);
        		ui_.setSegmentColorRecursively(m_SurgeryContainer.getRootSegment());
        	}
        	
        	final TreePath[] finalSelectionPaths = finalSelectionPathsList != null ? finalSelectionPathsList.toArray(new TreePath[0]) : new TreePath[0]; 
        			
        	m_SegmentTree.setSelectionPaths(finalSelectionPaths);
        	
        	// Called after the tree holds the final paths and selectedSegments has been rebuilt.
        	ui_.selectedSegmentsChanged();
    		
    	} catch (final Exception e2) {
    		RxLogWriter.LOG.error(e2);
    	} finally {
		   m_SegmentTree.addTreeSelectionListener(m_TreeListener);
    	}
	}

	/**
	 * Compares only the last component of each path, by object identity rather than equals.
	 */
	private static boolean isNodeInPaths(final Object node, final TreePath[] paths) {
		for (TreePath path : paths) {
			if (path.getLastPathComponent() == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live list rather than a copy; it holds only top-level selected segments, not
	 * their descendants.
	 */
	public ArrayList<CBoneSegment> getSelectedSegments() {
		return selectedSegments;
	}
	
	/**
	 * Uses the last segment found while looping over the tree's selection paths. The dialog is
	 * pre-filled with the current name. Any non-null result is applied, including an empty string,
	 * and the tree is then rebuilt so the new name appears. Errors are logged, not thrown.
	 */
	public void renameSegment() {
		
    	CBoneSegment selectedSegment = null;

		try {
    		final TreePath[] selectionPaths = m_SegmentTree.getSelectionPaths();
    		
    		if (selectionPaths != null) {
    			for (TreePath treePath : selectionPaths) {
    				
    				final Object node = treePath.getLastPathComponent();
    				
    				if (node != null && node instanceof CBoneSegment) {

	        			if (node != null && node instanceof CBoneSegment) {
				        	
			        		selectedSegment = (CBoneSegment) node;
        				}
				    }
    			}
    		}
    		
    		if (selectedSegment != null) {
				String name = selectedSegment.getName();
				
				name = (String) JOptionPane.showInputDialog(ui_.getDialogOwner(), "",
						"Set name for segment:", JOptionPane.DEFAULT_OPTION, null, null, name);
				
				// null means the dialog was cancelled
				if (name != null) {
					selectedSegment.setName(name);
					refreshTreeNow();
				}
    		}
    		else {
    			RxLogWriter.LOG.debug("Cannot set segment name: Failed to determine segment...");
    		}
    	} catch (final Exception e) {
    		RxLogWriter.LOG.catching(e);
    	}
	}
	
	/**
	 * Uses the last selected segment, as rename does. With none selected, the join call does
	 * nothing. The wait cursor is always reset in the finally block.
	 *
	 * @return false when the join failed (the error is logged)
	 */
	public boolean joinSubSegmentsOfSelectedAsOne() {
    	
		CBoneSegment selectedSegment = null;

		try {
    	
    		// The wait cursor shows on this panel during the join; the finally block restores the
    		// default cursor.
    		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		
    		final TreePath[] selectionPaths = m_SegmentTree.getSelectionPaths();
    		
    		if (selectionPaths != null) {
    			for (TreePath treePath : selectionPaths) {
    				
    				final Object node = treePath.getLastPathComponent();
    				
    				if (node != null && node instanceof CBoneSegment) {

	        			if (node != null && node instanceof CBoneSegment) {
				        	
		        			selectedSegment = (CBoneSegment) node;
        				}
				    }
    			}
    		}
    		
    		// Called without the useRamusFix option, with views updated and models joined; it
    		// returns true even when no segment was selected.
    		joinSubSegmentsAsOne(selectedSegment, false, true, true);
    		return true;
    	} catch (final Exception e) {
    		RxLogWriter.LOG.catching(e);
    		return false;
    	} finally {
    		setCursor(Cursor.getDefaultCursor());
    	}
	}
	
	/**
	 * With a null segment nothing happens. With updateViews, the direct child segments are first
	 * removed from tracing and the joined result is added afterwards. The local variable is
	 * reassigned to the operator's returned segment, so all later steps act on that result.
	 * Exceptions from the operator propagate to the caller before the tree is refreshed.
	 */
	public void joinSubSegmentsAsOne(CBoneSegment selectedSegment, boolean useRamusFix, boolean updateViews, boolean joinModels) throws java.rmi.RemoteException, Exception {
		
		if (selectedSegment != null) {
			
			if (updateViews) {
				
				for (ISegmentTreeElem subElem : selectedSegment.getChildren()) {
	    			
	    			if (subElem instanceof CBoneSegment) {
	    				
	    				final CBoneSegment subSegment = (CBoneSegment) subElem;
	    				
	    				m_RendererPanel.removeSegmentFromTracing(subSegment);
	    			}
	    		}
			}
			
			// The third argument is true for every segment except the root.
			selectedSegment = SurgeryOperators.joinSubSegmentsAsOneRecursively(selectedSegment, 
					m_TreeTransferHandler, !selectedSegment.isRootSegment(), useRamusFix, 
					joinModels);
			
			// Replace the joined data in the DICOM image

			if (selectedSegment.getImageID() > 0) {
				// Only segments with an image id above zero have their image data replaced.
				m_SurgeryContainer.replaceDicomImageData(selectedSegment);
			}
			
			selectedSegment.setVisible(true);
			
			if (updateViews) {
				m_RendererPanel.addSegment(selectedSegment);
			}
			
			refreshTreeNow();
		}
	}
	
	/**
	 * Adds only segments without segment children to the renderer; parent segments are visited
	 * just to recurse into their children. Any exception ends the walk at that point and is
	 * logged.
	 */
	public void loadSubSegmentsToRenderingRecursively(final CBoneSegment segment) {
		
		try {
			
			if (segment != null) {
				
				if (!segment.hasSegmentChilds()) {
					
					final Matrix4d mat = new Matrix4d();
					mat.setIdentity();
					
					m_RendererPanel.addSegment(segment);
				}
				
				final ArrayList<ISegmentTreeElem> childElements = segment.getChildren();
				
				for ( ISegmentTreeElem childElement : childElements ) {
					
					if ( childElement instanceof CBoneSegment ) {
						loadSubSegmentsToRenderingRecursively((CBoneSegment) childElement);
					}
					
				    if (childElement instanceof SegmentAnnex) {
					     
				       try {
				    		final SegmentAnnex annex = (SegmentAnnex) childElement;
				   
				    		if (annex.getType() == Type.ANNOTATION) {
				    		}
				    	}
				    	catch (final Exception e1) {
				    		RxLogWriter.LOG.error(e1);
				    	}
				    }
				}
			}
		}
		catch (final Exception e2) {
		  RxLogWriter.LOG.error(e2);
		}
	}
	
	/**
	 * Shared by every tree instance; used by paintComponent to fill and outline the band behind
	 * each selected row.
	 */
	static Color            selectedColor = LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK;
	static Color      selectedBorderColor = LAFConstants.TOOLBAR_BACKGROUND_DARK;

	public class SegmentTree extends JTree {
	
		public SegmentTree(SegmentTreeModel treeModel) {
			super(treeModel);
		}

		/**
		 * For each selected row, a band wider than the tree is filled and outlined before JTree
		 * paints, so the labels draw on top of it. fromRow and toRow - 1 are the same row, so each
		 * band covers exactly one row. Example: a row at y 54 with height 27 is filled from y 54
		 * to y 81.
		 */
		@Override
		protected void paintComponent(final Graphics g) {
			
			final TreePath tp = getSelectionPath();
			final int[] test = getSelectionRows();
			final TreePath[] p = getSelectionPaths();
			
			if (test != null && test.length > 0) {

				for (final int fromRow : test) {
					
					if (fromRow != -1) {
						final int toRow = fromRow + 1;
						final Rectangle fromBounds = getRowBounds(fromRow);
						final Rectangle toBounds = getRowBounds(toRow - 1);
						if ((fromBounds != null) && (toBounds != null)) {
							g.setColor(selectedColor);
							g.fillRect(0, fromBounds.y, getWidth() + 100, toBounds.y - fromBounds.y + toBounds.height);
							g.setColor(selectedBorderColor);
							g.drawRect(0, fromBounds.y, getWidth() + 100 - 1, toBounds.y - fromBounds.y
									+ toBounds.height);
						}
					}
				}
			}

			// Opacity is turned off before the superclass paints, so the tree does not fill its
			// background over the bands just drawn.
			setOpaque(false);
			
			super.paintComponent(g);
			
			setOpaque(false);
			
			// Afterwards the tree forces its width to the panel width while keeping its preferred
			// height, so rows span the full panel whatever their content width.
			final Dimension dim = getPreferredSize();
			dim.width = dim_.width;
			setSize(dim);
			setMinimumSize(dim);
		}
		
		/**
		 * A change of the drop location to null is never announced; all other property changes are
		 * passed on unchanged.
		 */
		@Override
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			
			// Ignore clearing of the drop location
			if (null == newValue && "dropLocation".equals(propertyName)) {
			    return;
			}
			super.firePropertyChange(propertyName, oldValue, newValue);
		      
		}
	}
	
	/**
	 * Builds a new panel for every cell on every call, with transparent backgrounds so the tree's
	 * selection bands show through.
	 */
	public class TransparentBgTreeCellRenderer extends DefaultTreeCellRenderer {
		
		/**
		 * Starts as the panel width and is overwritten by the constructor argument.
		 */
		int rowWidth = dim_.width;
		
		public TransparentBgTreeCellRenderer(final int rowWidth) {
			super();
			setBackgroundNonSelectionColor(null);
			
			this.rowWidth = rowWidth;
		}

		public Color getBackground() {
		    return null;  // make the cell's background transparent
		}

		    /**
		     * The row label is the node's toString for segments and annexes, and the class's
		     * simple name for anything else. Non-root segments and dental model, implant,
		     * segmented tooth and face annexes get an eye icon. Visibility comes from the
		     * segment's flag, or for an annex from its overlay first and its implant second, and
		     * defaults to visible.
		     */
		    @Override
		    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
		        boolean expanded, boolean leaf, int row, boolean hasFocus) {
		    	

		    	final JPanel cellPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		    	cellPanel.setOpaque(false);
		    	
		    	JLabel iconLabel = null;
		    	
		    	String objName = "N/A";
		    	final int offset = leaf ? 0 : 5;
		    	
		    	boolean addEyeIcon = false;
		    	
		    	boolean isVisible = true;

		    	if (value instanceof CBoneSegment) {

		    		objName = ((CBoneSegment) value).toString();
		    		isVisible = ((CBoneSegment) value).isVisible();
		    		
		    		final boolean isRootSegment = ((CBoneSegment) value).isRootSegment();
		    		
		    		addEyeIcon = !isRootSegment;
		    		
		    		if (!isRootSegment) {
		    			iconLabel = new JLabel(ResImg.loadIcon("i_seg_segment.png"));
					}
		        }
		        else if (value instanceof SegmentAnnex) {

		        	final SegmentAnnex annex = (SegmentAnnex) value;

		        	objName = annex.toString();
		        	
		    		if (annex.getType() == Type.DENTAL_MODEL ||
		    				annex.getType() == Type.IMPLANT ||
		    				annex.getType() == Type.SEGMENTED_TOOTH ||
		    				annex.getType() == Type.PROFACE ) {
		    			addEyeIcon = true;
		        	}
		    		
		    		if (annex.getType() == Type.DENTAL_MODEL) {
		    			iconLabel = new JLabel(ResImg.loadIcon("i_seg_dent_mdl.png"));
		    		}

		    		if (annex.getType() == Type.IMPLANT) {
		    			iconLabel = new JLabel(ResImg.loadIcon("i_seg_impl.png"));
		    		}

		    		// Segmented teeth reuse the implant icon.
		    		if (annex.getType() == Type.SEGMENTED_TOOTH) {
		    			iconLabel = new JLabel(ResImg.loadIcon("i_seg_impl.png"));
		    		}

					final CSurfaceOverlay csurf = annex.getSurfaceOverlay();
					final CImplant cimplant     = annex.getCimplant();
					
					if (csurf != null) {
						isVisible = csurf.isVisible();
						
					}
					else if (cimplant != null) {
						isVisible = cimplant.isVisible();
					}
		        }
		        else {
		        	objName = value.getClass().getSimpleName();
		        }

		    	final JLabel objNameLabel = new JLabel(objName);
		    	
		    	objNameLabel.setForeground(Color.white);
		    	
		    	objNameLabel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		    	
		    	final JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		    	namePanel.setOpaque(false);
		    	
		    	if (iconLabel != null) {
		    		namePanel.add(iconLabel);
		    		namePanel.add(new JLabel(" "));
		    	}

		        namePanel.add(objNameLabel);
		        
		    	final String icon_name_visible     = "i_eye_s_primary.png";
		    	final String icon_name_not_visible = "i_eye_d_primary.png";
		        
		    	ImageIcon eyeIcon = null;
		    	
		    	if (isVisible) {
		    		eyeIcon = ResUI.loadIcon(icon_name_visible);
		    	}
		    	else {
		    		eyeIcon = ResUI.loadIcon(icon_name_not_visible);
		    	}
		    	
		    	final JLabel eyeLabel = new JLabel(eyeIcon);
		        
			    // The row's path depth widens the eye column.
			    TreePath treepath = tree.getPathForRow(row);
			    
			    Object[] path = treepath != null ? treepath.getPath() : null;
			    int pathDepth = path != null ? path.length : 0;

			    final int boundsX = 0;
		    	
			    // Example: a 16-pixel eye icon at depth 3 gives 16 × 3 + 20 = 68, leaving 330 - 68
			    // = 262 for the name. With no path for the row, both the depth and the eye width
			    // are 0.
			    final int eyePanelWidth   = pathDepth > 0 ? eyeIcon.getIconWidth() * pathDepth + 20 : 0;
			    final int namePanelWidth  = (rowWidth - eyePanelWidth) - boundsX;
		    	
			    namePanel.setMinimumSize(new Dimension (namePanelWidth, 1));
			    namePanel.setPreferredSize(new Dimension(namePanelWidth, rowHeight_));
			    namePanel.setMaximumSize(new Dimension(namePanelWidth, 9999));
		    	
		    	// The row is laid out as a 3-pixel filler, the name, a filler, the optional eye
		    	// panel and glue, all inside a panel fixed to the row width.
		    	cellPanel.add(PanelFactory.createFillerX(3));
		    	cellPanel.add(namePanel);
		    	cellPanel.add(PanelFactory.createFillerX());
		    	
		    	if (addEyeIcon) {
		    		final JPanel eyePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		    		eyePanel.setOpaque(false);
		    		
		    		eyePanel.setMinimumSize(new Dimension (eyePanelWidth, 1));
		    		eyePanel.setPreferredSize(new Dimension(eyePanelWidth, rowHeight_));
		    		eyePanel.setMaximumSize(new Dimension(eyePanelWidth, 9999));
		    		
		    		eyePanel.add(eyeLabel);
		    		cellPanel.add(eyePanel);	
		    	}
		    	
		    	cellPanel.add(Box.createHorizontalGlue());
		    	
		    	cellPanel.setMinimumSize(new Dimension(rowWidth, 1));
		    	cellPanel.setPreferredSize(new Dimension(rowWidth, rowHeight_));
		    	cellPanel.setMaximumSize(new Dimension(rowWidth, 9999));
		    	
		        return cellPanel;
		      }
		    }
}
