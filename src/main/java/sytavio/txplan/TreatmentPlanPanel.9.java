package sytavio.txplan;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.LinkedList;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxLogWriter;

public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener
{
	
	
	/**
	 * Static, so the record, data model and tabs are shared by every instance of this panel.
	 */
	public static DentalRecord m_DR = null;

	private static JTabbedPane m_TabPane;
	private static Component m_PxTab = null;
	private static Component m_PlanTab = null;
	private static Component m_HLPlanTab = null;
	private static Component m_SchedulingTab = null;
	private JTabbedPane mainLevel = null;

	public static TreatmentPlanDataModel m_DataModel;

	public TreeTableCellRenderer m_SourceTree = null;
	
	protected TreeTableCellRenderer m_GroupingTree = null;

	private TreeTableCellRenderer m_GroupsTree = null;

	protected TreeTableCellRenderer m_OptionsTree = null;

	protected TreeTableCellRenderer m_OptionalizingTree = null;

	protected TreeTableCellRenderer m_PlanningTree = null;

	public TreeTableCellRenderer m_DetailSelectedPlanTree = null;

	public TreeTableCellRenderer m_SelectedPlanTree = null;

	private JTreeTable m_OptionsTreeTable = null;

	private JTreeTable m_OptionalizingTreeTable = null;


	private Action m_OptionalizingPanelAdd = null;

 
	private LinkedList<Action> actionList = new LinkedList<Action>();
	private LinkedList<Action> initiallyEnabledActions = new LinkedList<Action>();


	protected boolean m_ViewMode = false;

	protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>();

	private boolean m_OpeningMenu = false;
	
	void addNoteSetEditable(Node p)
	{
		p.setEditable(!m_ViewMode);
		// Notes that are null or only whitespace add no step.
		if(p.m_NoteText != null && p.m_NoteText.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_NOTE;
			psu.m_NoteText = p.getNoteText();
			int id = p.getID();
			if(p instanceof Problem)
			{
				// For a Problem the step is keyed by m_OldId rather than getID().
				id = ((Problem)p).m_OldId;
			}
			psu.m_NodeId = id;
			m_PlanSteps.add(psu);
		}
	}


		
	
	void addInput(Treatment p)
	{
		if(p.m_InputStringValue != null && p.m_InputStringValue.length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
			psu.m_InputStringValue = p.m_InputStringValue;
			psu.m_NodeId = p.getID();
			m_PlanSteps.add(psu);
		}
		// Independent of the free-text step above, so one treatment can add both steps; zero or
		// negative values with no material add none.
		if(p.m_InputDoubleValue > 0.0 || p.m_MaterialID > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_INPUT_INFO;
			psu.m_InputDoubleValue = p.m_InputDoubleValue;
			psu.m_InputType = p.m_InputType;
			psu.m_MaterialID = p.m_MaterialID;
			psu.m_MaterialLot = p.m_MaterialLot;
			psu.m_NodeId = p.getID();
			m_PlanSteps.add(psu);
		}		
	}

	
	void addApproval(Treatment p)
	{
		if(p.m_Approved)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_APPROVAL;
			int id = p.getID();
			psu.m_NodeId = id;
			psu.m_ApprovedBy = p.m_ApprovedBy;
			psu.m_ApprovedDate = p.m_ApprovedDate;
			psu.m_ApprovedTime = p.m_ApprovedTime;
			m_PlanSteps.add(psu);
		}
	}

	void addSets(Node o)
	{
		// getCostEstimate() is trimmed without a null check, so it must not return null.
		if(o.getCostEstimate().trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_PRICE;
			psu.m_Price = o.getCostEstimate();
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
		
		if(o.m_Prognosis != null && o.m_Prognosis.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_PROGNOSIS;
			psu.m_Prognosis = o.m_Prognosis;
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}

		if(o.m_Phase != null && o.m_Phase.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_PHASE;
			psu.m_Phase = o.m_Phase;
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
		
		
		if(o.m_CompletionS != null && o.m_CompletionS.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_COMPLETION;
			// A non-blank completion text with no parsed date still records a SET_COMPLETION step,
			// with an empty string.
			if(o.getCompletion() != null)
			{
				// Formatted with the default locale's date format.
				psu.m_Completion = DateFormat.getDateInstance().format(o.getCompletion());
			}
			else
			{
				psu.m_Completion = "";
			}
			psu.m_NodeId =o.getID();
			m_PlanSteps.add(psu);
		}		
		
		if(o.m_Completed)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_COMPLETED;
			psu.m_Completed =1;
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
	}
	
	
	ProgressMenuView previous = null;
	
	Treatment m_DetailingParent = null;

	void setSelectedOption(Option o)
	{
		Option oldoption = m_DataModel.getSelectedOption();
		// Called on o, so o must not be null; reselecting the current option does nothing.
		if(o.equals(oldoption))
		{
			return;
		}
		m_DataModel.setSelectedOption(o);
		BaseTreeModel model = (BaseTreeModel) m_OptionsTree.getModel();
		BaseTreeModel model2 = (BaseTreeModel) m_OptionalizingTree.getModel();
		// The old option is refreshed in each tree only where it appears there, so it is redrawn
		// as unselected.
		if(oldoption != null)
		{
			if(model.getPathTo(oldoption) != null)
			{
				model.fireTreeNodesChanged(model.createEvent(oldoption));
			}
			if(model2.getPathTo(oldoption) != null)
			{
				model2.fireTreeNodesChanged(model2.createEvent(oldoption));
			}
		}
		model.fireTreeNodesChanged(model.createEvent(m_DataModel.getSelectedOption()));
		model2.fireTreeNodesChanged(model2.createEvent(m_DataModel.getSelectedOption()));
		m_OptionsTreeTable.invalidate();
		m_OptionsTreeTable.repaint();
		m_OptionalizingTreeTable.invalidate();
		m_OptionalizingTreeTable.repaint();
	}

	// Opens the menu of the treatment's top-level parent and expands the menu path down to the treatment
	void setupDetailing(Treatment t, boolean plantab, boolean highLevel, boolean scheduling)
	{
		// In view mode only plan-tab detailing is blocked; the patient tab can still be detailed.
		if(plantab && m_ViewMode)
		{
			return;
		}
		if(t.m_Parent != null && t.m_Parent instanceof Option)
		{
			setSelectedOption((Option) t.m_Parent);
		}
		Component ltab = null;
		if(plantab)
		{
			if(scheduling)
			{
				ltab = m_SchedulingTab;
			}
			else if(highLevel)
			{
				ltab = m_HLPlanTab;
			}
			else
			{
				ltab = m_PlanTab;
			}
		}
		else
		{
			ltab = m_PxTab;
		}
		Component tab = ltab;
		if(tab != null)
		{
			// Only the patient tab is selected here, and only if it is currently in the tab pane.
			if(!plantab && m_TabPane.indexOfComponent(tab) >= 0)
			{
				m_TabPane.setSelectedComponent(tab);
			}
			// Deferred until pending UI events have run, so the tab selection above has taken
			// effect before the menu is opened.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					DentalMenuItem menu = m_DR.getClinicalContent().getMenu(t.m_MenuID);
					ButtonDesc bd = m_DR.getClinicalContent().getButtonDesc(t.m_MenuID);
					int parentid = 0;
					if(t.m_TParent != null)
					{
						Treatment tp = t.m_TParent;
						// Climbs to the top-level treatment, so menu and bd end up describing the
						// root's menu, not t's own.
						do
						{
							menu = m_DR.getClinicalContent().getMenu(tp.m_MenuID);
							bd = m_DR.getClinicalContent().getButtonDesc(tp.m_MenuID);
							parentid = tp.m_MenuID;
							tp = tp.m_TParent;
						}
						while(tp != null);
					}
					if(previous != null)
					{
						// Closes the menu view opened by the previous detailing call before a new
						// one replaces it in previous.
						previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
					}
					// The selected option is saved here and put back at the end, after the
					// selection change and menu activation.
					Option preo = m_DataModel.getSelectedOption();
					if(t.getSelection() != null)
					{
						m_DR.getModel().setSelection(t.getSelection());
					}
					m_DetailingParent = t;
					while(m_DetailingParent.m_TParent != null)
					{
						m_DetailingParent = m_DetailingParent.m_TParent;
					}
					if(bd != null)
					{
						try
						{
							m_OpeningMenu = true;
							previous = m_DR.getMenuPanel().activateMenu(bd.getNoteType(), bd.getButtonType(),
									bd.getPrefix1(), bd.getPrefix2(), menu, 0, plantab, highLevel, !plantab,
									scheduling, true, true);
							m_DR.getModel().setCurrentMenu(previous);
							m_DR.getDentalNotesMgr();
							m_DR.getDentalNotesMgr().setGroupID(DentalNotesMgr.generateFreeGroupID());
							m_OpeningMenu = false;
						}
						catch(Exception e)
						{
							RxLogWriter.LOG.catching(e);
							RxLogWriter.LOG.debug("TreatmentPlanPanel:setupDetailing:autoexecute menu");
						}
					}
					if(t.m_TParent != null)
					{
						MenuPath p = new MenuPath();
						p.addToMenuPath(t.m_MenuID);
						Treatment pt = t.m_TParent;
						do
						{
							p.addToMenuPath(pt.m_MenuID);
							pt = pt.m_TParent;
						}
						while(pt != null);
						// p was filled leaf first, so index i - 1 is the root's menu and the loop
						// walks from its child down to t.
						int i = p.size();
						MenuPath r = new MenuPath();
						int id2 = p.getMenuIDat(i - 1);
						MenuViewItem root = previous == null ? null : previous.getTreeTopItem();
						if(root != null && root.getChildren() != null)
						{
							for(int j = i - 2; j >= 0; j--)
							{
								int id = p.getMenuIDat(j);
								// Each match becomes the new root, so the next, deeper ID is
								// looked for among that item's children.
								for(MenuViewItem mvi : (LinkedList<MenuViewItem>) root.getChildren())
								{
									if(mvi.getMenuItem().getID() == id)
									{
										if(!mvi.isExpanded())
										{
											mvi.setExpanded(true);
										}
										previous.focusOnMenu(mvi);
										previous.recalcHeight();
										previous.scrollToInMenu();
										root = mvi;
									}
								}
								r.addToMenuPath(id);
								id2 = id;
							}
						}
					}
					m_DataModel.setSelectedOption(preo);
				}
			});
		}
	}

	void editColumn(JTreeTable treetable, TreeTableCellRenderer tree, int col)
	{
		if(m_ViewMode)
		{
			return;
		}
		TreePath[] paths = tree.getSelectionPaths();
		if(paths != null)
		{
			for(TreePath path : paths)
			{
				// Only these node types have editable cells; other selected rows are skipped.
				if(path.getLastPathComponent() instanceof Treatment || path.getLastPathComponent() instanceof Plan
						|| path.getLastPathComponent() instanceof Option || path.getLastPathComponent() instanceof Visit)
				{
					// Each selected row is edited in turn, so with several selected the last one
					// is left in edit.
					treetable.editCellAt(tree.getRowForPath(path), col);
					treetable.requestFocus();
				}
			}
		}
	}

	Node addNodeToSelectedGroup(Node t, boolean expand)
	{
		BaseTreeModel m = (BaseTreeModel) m_GroupingTree.getModel();
		Node added = null;
		// A Diagnosis goes through its own add overload.
		if(t instanceof Diagnosis)
		{
			added = m_DataModel.getSelectedGroup().add((Diagnosis) t);
		}
		else if(t instanceof Node)
		{
			added = m_DataModel.getSelectedGroup().add(t);
		}
		// When the group returns null nothing is fired and null is returned.
		if(added != null)
		{
			TreePath treePath = null;
			// The insert event is fired only in the trees that actually show the new node; the
			// source tree is only repainted.
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand)
					{
						m_GroupingTree.expandPath(treePath);
					}
				}
			}
			m = (BaseTreeModel) m_GroupsTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand)
					{
						m_GroupsTree.expandPath(treePath);
					}
				}
			}
			m = (BaseTreeModel) m_PlanningTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand)
					{
						m_PlanningTree.expandPath(treePath);
					}
				}
			}
			m = (BaseTreeModel) m_DetailSelectedPlanTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand)
					{
						m_DetailSelectedPlanTree.expandPath(treePath);
					}
				}
			}
			m = (BaseTreeModel) m_SelectedPlanTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand)
					{
						m_SelectedPlanTree.expandPath(treePath);
					}
				}
			}
			m_SourceTree.repaint();
		}
		return added;
	}

	private Component[] m_NonPlanTabs = null;
	private String[] m_NonPlanTabNames = null;
	
	public void showPlanContent(boolean show)
	{
		if (show)
		{
			// Full layout: index 3 or 4 shows the high-level plan, 5 the plan, 6 scheduling; short
			// layout uses 2 for plan and 3 for scheduling.
			if (!TreatmentPlanDataModel.m_IsShort)
			{
				if (mainLevel.getSelectedIndex() == 3 || mainLevel.getSelectedIndex() == 4 || mainLevel.getSelectedIndex() == 5 || mainLevel.getSelectedIndex() == 6)
				{
					// The original tabs are captured once, before the first removeAll, so hiding
					// plan content can restore them.
					if (m_NonPlanTabs == null)
					{
						int i = m_TabPane.getTabCount();
						m_NonPlanTabs = new Component[i];
						m_NonPlanTabNames = new String[i];
						for (int j = 0; j < i; j++)
						{
							m_NonPlanTabs[j] = m_TabPane.getComponentAt(j);
							m_NonPlanTabNames[j] = m_TabPane.getTitleAt(j);
						}
					}

					m_TabPane.removeAll();
					if (mainLevel.getSelectedIndex() == 3 || mainLevel.getSelectedIndex() == 4)
					{
						// The high-level plan tab is added under the m_LLTxTabName title.
						m_TabPane.addTab(TabDesc.m_LLTxTabName, m_HLPlanTab);
					}
					else if (mainLevel.getSelectedIndex() == 6)
					{
						m_TabPane.addTab(TabDesc.m_SchedulingTabName, m_SchedulingTab);
					}
					else
					{
						m_TabPane.addTab(TabDesc.m_LLTxTabName, m_PlanTab);
					}
				}
			} else
			// short mode
			{
				if (mainLevel.getSelectedIndex() == 2 || mainLevel.getSelectedIndex() == 3)
				{
					if (m_NonPlanTabs == null)
					{
						int i = m_TabPane.getTabCount();
						m_NonPlanTabs = new Component[i];
						m_NonPlanTabNames = new String[i];
						for (int j = 0; j < i; j++)
						{
							m_NonPlanTabs[j] = m_TabPane.getComponentAt(j);
							m_NonPlanTabNames[j] = m_TabPane.getTitleAt(j);
						}
					}

					m_TabPane.removeAll();
					if (mainLevel.getSelectedIndex() == 3)
					{
						m_TabPane.addTab(TabDesc.m_SchedulingTabName, m_SchedulingTab);
					}
					else
					{
						m_TabPane.addTab(TabDesc.m_LLTxTabName, m_PlanTab);
					}
				}
			}
		}
		else
		{
			// Nothing is restored if plan content was never shown, since no snapshot exists.
			if (m_NonPlanTabs != null)
			{
				m_TabPane.removeAll();
				int i = m_NonPlanTabs.length;

				for (int j = 0; j < i; j++)
				{
					m_TabPane.addTab(m_NonPlanTabNames[j], m_NonPlanTabs[j]);
				}
			}
		}
		// Runs whether content is shown or hidden, and even when no tab change was made.
		m_DR.getMenuPanel().deactivateAllMenus();
	}
	

	public void selectGroup(Group group)
	{
		m_DataModel.setSelectedGroup(group);

		expandTree(m_OptionalizingTree);

		m_OptionalizingPanelAdd.setEnabled(!m_ViewMode);
		// getSelectedGroup() is dereferenced here, so group must not be null.
		String colname = "Options for " + m_DataModel.getSelectedGroup().getName();
		((TreeTableModelAdapter) m_OptionalizingTreeTable.getModel()).setColumnName(0,
				colname);

		// Needed for the renamed column header to show.
		m_OptionalizingTreeTable.getTableHeader().resizeAndRepaint();
		m_OptionalizingTreeTable.repaint();
		m_GroupingTree.invalidate();
		m_GroupingTree.repaint();
		m_GroupsTree.invalidate();
		m_GroupsTree.repaint();	
	}

	public void showTab(int index)
	{
		mainLevel.setSelectedIndex(index);
	}
	
	public boolean inSchedulingTab()
	{
		// Same index mapping as showPlanContent: 3 in short layout, 6 in full layout.
		if(mainLevel.getSelectedIndex()==3 && TreatmentPlanDataModel.m_IsShort)
		{
			return true;
		}
		if( mainLevel.getSelectedIndex()==6 && !TreatmentPlanDataModel.m_IsShort)
		{
			return true;
		}
		return false;
	}
	

	
	private void handleButtonAvailability()
	{
		// Everything is disabled first, so an action in both lists ends up following only the
		// view-mode rule.
		for( Action a:actionList )
		{
			a.setEnabled(false);
		}
		for( Action a:initiallyEnabledActions )
		{
			a.setEnabled(!m_ViewMode);
		}
	}


}
