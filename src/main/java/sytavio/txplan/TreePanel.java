/*
 * Wraps a tree or tree-table in a panel with a title bar of action buttons above a scroll pane,
 * and attaches a right-click menu that edits free text notes and consultations on selected Node
 * objects. The constructor finds the underlying tree, builds three menu actions that change each
 * selected Node and then fire a change event through the BaseTreeModel, and keeps the items'
 * enabled state and label in step with the selection. Each button built from a supplied action is
 * stored back into that action under the "button" key.
 */
package sytavio.txplan;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import sytavio.auxs.AuxStuff;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.ui.CaseHistoryPanel;

import cyrerex.LAFConstants;

public class TreePanel extends JPanel
{
	private boolean 										m_FirstTime = true;
	/**
	 * Width of the gap placed between adjacent buttons; dSep is the wider gap used for a null
	 * entry in the actions array.
	 */
	private final Dimension 								d = new Dimension(2,0);
	private final Dimension 								dSep = new Dimension(12,0);
	private JScrollPane 									m_ScrollPane;
	/**
	 * Source of the selection and model for every menu action; the constructor dereferences it, so
	 * the component passed in must be a TreeTableCellRenderer or a JTreeTable.
	 */
	private TreeTableCellRenderer 							m_Tree;
	private JTreeTable 										m_TreeTable;

	public TreePanel(JComponent tree,String title,final Action[] actions)
	{
		super();

		if (tree instanceof TreeTableCellRenderer)
			m_Tree = (TreeTableCellRenderer)tree;

		// For a JTreeTable the inner tree supplies selection and model, while the table itself is
		// what goes into the scroll pane.
		if (tree instanceof JTreeTable)
		{
			m_TreeTable = (JTreeTable)tree;
			m_Tree = m_TreeTable.getTree();
		}

		ToolTipManager.sharedInstance().registerComponent(tree);

		// create our popup menu ...
		final JPopupMenu contextmenu = new JPopupMenu();

		// Shows one input dialog per selected Node, prefilled with its current note.
		Action addnote = new AbstractAction("Enter A Free Text Note")
		{
			public void actionPerformed(ActionEvent e)
			{
	            TreePath[] paths = m_Tree.getSelectionModel().getSelectionPaths();
	            if (paths!=null && paths.length>0)
	            {
	                for (TreePath tp : paths)
	                {
	                    Object o = tp.getLastPathComponent();
	                    if (o instanceof Node)
	                    {
	                        Node n = (Node)o;

	                        // With no selection values the dialog shows a free text field rather
	                        // than a choice list.
	                        String[] vals = null;
	                        String inputs = new String();
	                        if (n.m_NoteText!=null)
	                        	inputs = n.m_NoteText;
	                        Object input = JOptionPane.showInputDialog(
	                        	TreePanel.this,
	                        	null,
	                            "Edit Item Note",
	                            JOptionPane.QUESTION_MESSAGE,
	                            null,
	                            vals,
	                            inputs);
	                        // A null result means the dialog was cancelled, so that node's note is
	                        // left as it was.
	                        if (input!=null && (input instanceof String))
	                        {
	                    		n.m_NoteText = (String)input;
	                    		n.fireNodeChanged();

	                            // Firing through the model as well as on the node makes the tree
	                            // repaint the changed row; the cast requires a BaseTreeModel.
	                            BaseTreeModel btm = (BaseTreeModel)m_Tree.getModel();
	                            TreeModelEvent e2 = btm.createEvent(n);
	                            btm.fireTreeNodesChanged(e2);
	                        }
	                    }
	                }
	            }
			}
		};
		final JMenuItem addnoteitem = new JMenuItem(addnote);
		addnoteitem.setEnabled(false);
		contextmenu.add(addnoteitem);

		// Sets the note to null on each selected Node without asking, then refreshes each one.
		Action clearnote = new AbstractAction("Clear Free Text Note")
		{
			public void actionPerformed(ActionEvent e)
			{
	            TreePath[] paths = m_Tree.getSelectionModel().getSelectionPaths();
	            if (paths!=null && paths.length>0)
	            {
	                for (TreePath tp : paths)
	                {
	                    Object o = tp.getLastPathComponent();
	                    if (o instanceof Node)
	                    {
	                        Node n = (Node)o;
	                		n.m_NoteText = null;
	                		n.fireNodeChanged();

	                        BaseTreeModel btm = (BaseTreeModel)m_Tree.getModel();
	                        TreeModelEvent e2 = btm.createEvent(n);
	                        btm.fireTreeNodesChanged(e2);
	                    }
	                }
	            }
			}
		};
		final JMenuItem clearnoteitem = new JMenuItem(clearnote);
		clearnoteitem.setEnabled(false);
		contextmenu.add(clearnoteitem);

		Action addconsult = new AbstractAction("Enter A Consultation")
		{
			public void actionPerformed(ActionEvent e)
			{
	            TreePath[] paths = m_Tree.getSelectionModel().getSelectionPaths();
	            if (paths!=null && paths.length>0)
	            {
	                for (TreePath tp : paths)
	                {
	                    Object o = tp.getLastPathComponent();
	                    if (o instanceof Node)
	                    {
	                        Node n = (Node)o;
	                        // A node with no note passes 0; otherwise its note ID is passed,
	                        // replaced by its entry in ParseOralStatus.m_NoteIDMap when one
	                        // exists, so ID 17 mapped to 42 passes 42 and an unmapped 17 passes
	                        // 17.
	                        int noteref = 0;
	                        if (n.getNote()!=null)
	                        {
	                        	noteref = n.getNote().getNoteID();
	                        	Integer mapref = ParseOralStatus.m_NoteIDMap.get(noteref);
	                        	if (mapref!=null)
	                        		noteref = mapref;
	                        }

	                        CaseHistoryPanel.addConsult(noteref,TreePanel.this,false);

	                        // Deferred with invokeLater so it runs after the events already
	                        // queued, then copies consult text from the first NonProblem whose
	                        // note ID equals this node's own unmapped note ID.
	                        if (noteref!=0)
	                        {
		                        SwingUtilities.invokeLater(new Runnable()
								{
									@Override
									public void run()
									{
			                        	for (NonProblem pr : TreatmentPlanPanel.m_DataModel.m_NonProblems)
			                        	{
			                        		if (pr.getNote()==null || pr.getNote().getNote().getNoteID()!=n.getNote().getNoteID())
			                        			continue;
	
			                        		String input = pr.getConsultText();
			                        		
			                        		// A matching entry without consult text does not end
			                        		// the search; the loop only stops after copying text.
			                        		if (input==null)
			                        			continue;
			                        		
			                        		n.m_ConsultText = new String(input);
			                        		
			                        		n.fireNodeChanged();
		
			    	                        BaseTreeModel btm = (BaseTreeModel)m_Tree.getModel();
			    	                        TreeModelEvent e2 = btm.createEvent(n);
			    	                        btm.fireTreeNodesChanged(e2);
	
			    	                        break;
	
			                        	}
									}
								});
	                        }
	                    }
	                }
	            }
			}
		};
		final JMenuItem addconsultitem = new JMenuItem(addconsult);
		addconsultitem.setEnabled(false);
		contextmenu.add(addconsultitem);

		// register callbacks for showing the popup ...
		MouseAdapter popupAdapter = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e)
			{
				if (e.isPopupTrigger()) 
				{ 
					contextmenu.show(
						e.getComponent(),
		               	e.getX(), 
		               	e.getY()); 
				}
			}
		};

		// Listening on the panel, the tree and the table lets a right click on any of them open
		// the menu.
		addMouseListener(popupAdapter);
		m_Tree.addMouseListener(popupAdapter);
		if (m_TreeTable!=null)
			m_TreeTable.addMouseListener(popupAdapter);

		// Only the first selected path ending in a Node sets the menu state; later paths are
		// ignored. A note of "  " trims to empty, so Clear stays disabled and the label reads
		// "Enter A Free Text Note".
		m_Tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
	            TreePath[] paths = m_Tree.getSelectionPaths();
	            if (paths!=null && paths.length>0)
	            {
	                for (TreePath path : paths)
	                {
	                    Object o = path.getLastPathComponent();
	                    if (o instanceof Node)
	                    {
	                        addnoteitem.setEnabled(((Node)o).isEditable());

	                        if (((Node)o).isEditable() && ((Node)o).m_NoteText!=null && ((Node)o).m_NoteText.trim().length()>0)
	                        {
	                            clearnoteitem.setEnabled(true);
	                    		addnoteitem.setText("Edit Free Text Note");
	                        }
	                        else
	                        {
	                            clearnoteitem.setEnabled(false);
	                    		addnoteitem.setText("Enter A Free Text Note");
	                        }

	                        addconsultitem.setEnabled(((Node)o).isEditable());
	                        return;
	                    }
	                    		
	                }
	            }

	            // Reached when nothing is selected or no selected path ends in a Node, so all
	            // three items are disabled.
	            addnoteitem.setEnabled(false);
	            clearnoteitem.setEnabled(false);
                addconsultitem.setEnabled(false);
			}
		});

		setAlignmentY(JPanel.TOP_ALIGNMENT);
		setAlignmentX(JPanel.LEFT_ALIGNMENT);

		// Stacks the title bar above the box that holds the scroll pane.
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		JPanel top = AuxStuff.createHorizontalBox();
		m_ButtonPanel = top;
		top.setBackground(LAFConstants.TAB_BLUE);
		JPanel bottom = AuxStuff.createHorizontalBox();

		add(top);
		add(bottom);

		JLabel llb = new JLabel("  "+title);

		top.add(llb);
		llb.setPreferredSize(new Dimension(500,llb.getPreferredSize().height));

		// The height of a one-letter button fixes the title bar height so it fits the buttons.
		int h = (new JButton("X")).getPreferredSize().height;
		
		top.setMinimumSize(new Dimension(0,h));
		top.setPreferredSize(new Dimension(0,h));
		top.add(Box.createHorizontalGlue());

		// A null entry adds a wider gap instead of a button, acting as a group separator.
		if (actions!=null)
		{
			JButton[] buttons = new JButton[actions.length];
			for (int i = 0;i<actions.length;i++)
			{
				if (actions[i]!=null)
				{
					buttons[i] = new JButton(actions[i]);

					top.add(buttons[i]);
					buttons[i].setAlignmentX(JButton.LEFT_ALIGNMENT);
					// Lets code holding the action reach the button that shows it.
					actions[i].putValue("button",buttons[i]); 
	
					// The small gap follows every button except one in the last slot; actions {A,
					// B, null, C} give A, 2 px, B, 2 px, 12 px, C.
					if (i<buttons.length-1)
						top.add(Box.createRigidArea(d));
				}
				else
				{
					buttons[i] = null;
					top.add(Box.createRigidArea(dSep));
				}
			}
		}

		Dimension ms = top.getPreferredSize();
		// Caps the height at the preferred height so the vertical BoxLayout does not stretch the
		// title bar, while the large width lets it fill the panel.
		top.setMaximumSize(new Dimension(10000,ms.height));

		m_ScrollPane = new JScrollPane(tree);
	    bottom.add(m_ScrollPane);
	}

	public JScrollPane getScrollPane()
	{
		return(m_ScrollPane);
	}

	/**
	 * The title bar row, which holds the label and the action buttons.
	 */
	private JPanel m_ButtonPanel;

	public JPanel getButtonPanel()
	{
		return(m_ButtonPanel);
	}


}
