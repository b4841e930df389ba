package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.PlanBaseTreeModel;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;
import solmetra.types.CUser;

/**
 * Treatment plan screen: a list of stored plans plus six step tabs for problem list, grouping,
 * options, alternative plans, detailing and sequencing. Several fields are static, so all
 * instances share the dental record, the data model and the host tabs.
 */
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener,
		AlertConditionListener {
	public static DentalRecord m_DR;
	private static JTabbedPane m_TabPane;
	private static Component m_PxTab;
	private static Component m_PlanTab;
	private static Component m_HLPlanTab;
	private static Component m_SchedulingTab;

	/**
	 * Stored plans keyed by plan ID.
	 */
	private Hashtable<Integer, TreatmentPlan> m_UserCPlans = new Hashtable<Integer, TreatmentPlan>();
	/**
	 * Every loaded plan record, including the older versions in a history chain.
	 */
	private LinkedList<TreatmentPlan> m_AllPlans = new LinkedList<TreatmentPlan>();
	/**
	 * Row i of m_PlanListTable is element i of this list; the plan list actions look plans up by
	 * the selected row.
	 */
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList = new LinkedList<CTreatmentPlan>();
	/**
	 * The plan open in the editor, or null when none is open.
	 */
	private CTreatmentPlan m_TheCPlan;

	private AbstractAction m_PlanListApprovePlan;
	private AbstractAction m_PlanListDeletePlan;
	private AbstractAction m_PlanListRenamePlan;
	private AbstractAction m_PlanListRevertPlan;
	private JTable m_PlanListTable;
	private JScrollPane m_PlanListScrollPane;

	private JTabbedPane mainLevel;
	private TreatmentPlanPanel m_Panel;

	private JPanel m_PlanList;
	private JPanel problemListPage;
	private JPanel problemsPage;
	private JPanel optionsPage;
	private JPanel plansPage;
	private JPanel shortPlansPage;

	private int m_Date;
	private int m_Time;

	public RootDesc m_ClinicalContent;

	public static TreatmentPlanDataModel m_DataModel;
	protected TreeTableCellRenderer m_PListTree;

	public TreeTableCellRenderer m_PSourceTree;

	public TreeTableCellRenderer m_SourceTree;

	public TreeTableCellRenderer m_ShortSourceTree;
	protected TreeTableCellRenderer m_GroupingTree;
	private TreeTableCellRenderer m_GroupsTree;

	protected TreeTableCellRenderer m_OptionsTree;
	protected TreeTableCellRenderer m_OptionalizingTree;

	protected TreeTableCellRenderer m_PlanningTree;
	protected TreeTableCellRenderer m_LongPlanningTree;
	protected TreeTableCellRenderer m_ShortPlanningTree;

	public TreeTableCellRenderer m_DetailSelectedPlanTree;
	public TreeTableCellRenderer m_SelectedPlanTree;

	public TreeTableCellRenderer m_SequenceLeftTree;
	public TreeTableCellRenderer m_SequenceRightTree;

	private JTreeTable m_OptionsTreeTable;
	private JTreeTable m_OptionalizingTreeTable;
	protected JTreeTable m_PlanningTreeTable;
	protected JTreeTable m_ShortPlanningTreeTable;
	private JTreeTable m_DetailSelectedPlanTreeTable;
	private JTreeTable m_SelectedPlanTreeTable;
	protected JTreeTable m_SequenceRightTreeTable;
	private JTreeTable m_SequenceLeftTreeTable;

	private DefaultMutableTreeNode m_SourceRoot;
	private DefaultMutableTreeNode m_GroupintRoot;
	private DefaultMutableTreeNode m_GroupsRoot;
	private DefaultMutableTreeNode m_PlanningRoot;
	private DefaultMutableTreeNode m_OptionsRoot;
	private DefaultMutableTreeNode m_PlansRoot;

	private Action m_Problem;
	private Action m_NoProblem;

	private Action m_GroupingPanelAdd;
	private Action m_GroupingPanelRename;
	private Action m_GroupingPanelDel;

	private Action m_OptionalizingPanelSetPrognosis;
	private Action m_OptionalizingPanelSetPrice;
	private Action m_OptionalizingPanelSetPhase;
	private Action m_OptionalizingPanelAdd;
	private Action m_OptionalizingPanelDel;

	private Action m_PlanningPanelSelect;
	private Action m_PlanningPanelAdd;
	private Action m_PlanningPanelDel;
	private Action m_PlanningPanelPrint;

	private Action m_SequenceAdd;
	private Action m_SequenceDel;
	private Action m_TreatmentToVisit;
	private Action m_FindSite;

	private Action m_ProblemToGroup;
	private Action m_ProblemToPlan;
	private Action m_AllProblemsToPlan;
	private Action m_OptionToPlan;

	private Action m_PlanSetEstimate;
	private Action m_PlanSetPrognosis;
	private Action m_PlanSetPhase;
	private Action m_ShortPlanSetPhase;
	private Action m_PlanSetCompletion;
	private Action m_ApprovePhase;
	private Action m_VisitSetDate;
	private Action m_PlanDel;
	private Action m_ScheduledTreatmentDel;

	/**
	 * Every step action. initiallyEnabledActions holds those available before anything is
	 * selected: add all problems, add group, add plan and add visit.
	 */
	private LinkedList<Action> actionList = new LinkedList<Action>();
	private LinkedList<Action> initiallyEnabledActions = new LinkedList<Action>();

	private JPanel m_SelectedPlanPage;
	private JPanel m_DetailSelectedPlanPage;
	private JPanel m_SequenceSelectedPlanPage;
	private JButton m_ViewPlan;
	private JButton m_EditPlan;
	/**
	 * In view mode most selection listeners return early, so the editing actions keep their
	 * current state.
	 */
	protected boolean m_ViewMode;

	// used to keep track of treatment steps on the plan
	protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>();
	/**
	 * Volatile because the tab change listener reads it from a background save thread, while the
	 * event thread sets it around plan creation.
	 */
	public volatile boolean m_SavingPlan;

    /**
     * Builds the whole treatment plan UI: the plan list, six step tabs, their actions, selection
     * listeners and renderers. Needs the static m_DR to be set first, and replaces the static
     * m_DataModel with a new model tied to this panel.
     */
    private void initGUI() {
		m_DR.getMedicalHistoryMgr().addAlertListener(this);

		// find the correct Plan Tab and get hold of it
		JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
		// The first child of the menu buttons panel is taken as the host tab pane, and the cast
		// throws if it is anything else. Tabs are matched by exact title, and a later duplicate
		// replaces an earlier one.
		if (m_MenuButtonsPanel.getComponents().length > 0) {
			m_TabPane = (JTabbedPane) m_MenuButtonsPanel.getComponents()[0];
			for (int i = 0; i < m_TabPane.getTabCount(); i++) {
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_SchedulingTabName)) {
					m_SchedulingTab = m_TabPane.getComponentAt(i);
				}
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_LLTxTabName)) {
					m_PlanTab = m_TabPane.getComponentAt(i);
				}
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_HLTxTabName)) {
					m_HLPlanTab = m_TabPane.getComponentAt(i);
				}
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_PxTabName)) {
					m_PxTab = m_TabPane.getComponentAt(i);
				}
			}
		}

		int scindex = -1;
		// remove ScheduledTreatments tab if any
		if (m_SchedulingTab != null) {
			scindex = m_TabPane.indexOfComponent(m_SchedulingTab);
		}
		if (scindex >= 0) {
			m_TabPane.remove(scindex);
		}

		// dont use the High Level Plan Panel
		int hlindex = -1;
		if (m_HLPlanTab != null) {
			hlindex = m_TabPane.indexOfComponent(m_HLPlanTab);
		}
		int llindex = -1;
		if (m_PlanTab != null) {
			llindex = m_TabPane.indexOfComponent(m_PlanTab);
		}

		// The two plan tabs are removed only when both are present; if just one is present, it is
		// kept.
		if (hlindex >= 0 && llindex >= 0) {
			// remove both plan tabs
			m_TabPane.remove(llindex);
			m_TabPane.remove(hlindex);
		}

		// The consult label is the consultation menu text with tags stripped and a colon ensured,
		// so "Consultation" becomes "Consultation:". Without that menu it is "Consult:". The
		// renderers put the label before a node's consult text.
		DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.CONSULTATION_MENU_ID);
		if (dmi != null) {
			m_ConsultText = StrTools.stripTags(dmi.getNodeText());
			if (!m_ConsultText.endsWith(":")) {
				m_ConsultText = m_ConsultText + ":";
			}
		} else {
			m_ConsultText = "Consult:";
		}
		// get note text and build label
		dmi = m_DR.getClinicalContent().getMenu(MenuRoot.FREE_TEXT_NOTE_MENU_ID);
		if (dmi != null) {
			m_NoteText = StrTools.stripTags(dmi.getNodeText());
			if (!m_NoteText.endsWith(":")) {
				m_NoteText = m_NoteText + ":";
			}
		} else {
			m_NoteText = "Note:";
		}

		// Add a ComponentListener
		addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(ComponentEvent arg0) {
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
			}

			@Override
			public void componentShown(ComponentEvent arg0) {
			}

		});

		m_Panel = this;
		// The model is static and shared by every instance of the panel, so building a second
		// panel replaces it for the first.
		m_DataModel = new TreatmentPlanDataModel(m_Panel, false, 1);
		m_ClinicalContent = m_DR.getClinicalContent();
		// Date and time are fixed here at build time, and Start New Plan names plans from m_Date.
		m_Date = RxTimeTools.getDateInt();
		m_Time = RxTimeTools.getTimeInt();

		m_SourceRoot = DNDTree.createTree();
		m_GroupintRoot = DNDTree.createTree();
		m_GroupsRoot = DNDTree.createTree();
		m_PlanningRoot = DNDTree.createTree();
		m_OptionsRoot = DNDTree.createTree();
		m_PlansRoot = DNDTree.createTree();

		m_PListTree = new TreeTableCellRenderer(m_DataModel.getPListView());
		m_PListTree.setEditable(false);

		m_PSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_PSourceTree.setEditable(false);

		// The three problem trees share one view model, so a change made through one appears in
		// all three.
		m_SourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_SourceTree.setEditable(false);

		m_ShortSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_ShortSourceTree.setEditable(false);

		m_GroupingTree = new TreeTableCellRenderer(m_DataModel.getGroupingView());
		m_GroupsTree = new TreeTableCellRenderer(m_DataModel.getGroupsView());

		m_OptionalizingTree = new TreeTableCellRenderer(m_DataModel.getOptionalizingView());

		m_OptionsTree = new TreeTableCellRenderer(m_DataModel.getOptionsTree());
		// The short and long planning trees share the planning model; only one of them is
		// m_PlanningTree at a time.
		m_ShortPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		m_LongPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());

		m_DetailSelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getDetailSelectedPlanTree());
		m_SelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getSelectedPlanTree());

		m_SequenceLeftTree = new TreeTableCellRenderer(m_DataModel.getSequenceLeftTree());
		m_SequenceRightTree = new TreeTableCellRenderer(m_DataModel.getSequenceRightTree());

		// Actions and listeners act through m_PlanningTree. The plan delete action switches it
		// according to m_IsShort.
		m_PlanningTree = m_LongPlanningTree;// set to long

		// Only the grouping tree is editable, and Rename Group relies on that.
		m_GroupingTree.setEditable(true);

		// Each source tree gets drag and drop with copy or move. The last argument names the tree,
		// and both planning tables below share the name "PlanningTree".
		new TreatmentPlanTransferHandler(this, m_PListTree, DnDConstants.ACTION_COPY_OR_MOVE, "PListTree");
		new TreatmentPlanTransferHandler(this, m_PSourceTree, DnDConstants.ACTION_COPY_OR_MOVE, "PSourceTree");
		new TreatmentPlanTransferHandler(this, m_ShortSourceTree, DnDConstants.ACTION_COPY_OR_MOVE,
				"ShortSourceTree");
		new TreatmentPlanTransferHandler(this, m_SourceTree, DnDConstants.ACTION_COPY_OR_MOVE, "SourceTree");
		new TreatmentPlanTransferHandler(this, m_GroupingTree, DnDConstants.ACTION_COPY_OR_MOVE, "GroupingTree");
		new TreatmentPlanTransferHandler(this, m_GroupsTree, DnDConstants.ACTION_COPY_OR_MOVE, "GroupsTree");

		class MyTreeCellEditor extends DefaultTreeCellEditor {
			DefaultTreeCellRenderer m_Renderer;

			public MyTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
				super(tree, renderer);
				this.m_Renderer = renderer;
			}

			@Override
			public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
					boolean leaf, int row) {
				// Group rows (non-leaves) get the normal text editor. Leaves return a renderer
				// component, so a problem row cannot be renamed.
				if (!leaf) {
					return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
				} else {
					return renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
				}
			}
		}
		m_GroupingTree
				.setCellEditor(new MyTreeCellEditor(m_GroupingTree, (DefaultTreeCellRenderer) m_GroupingTree
						.getCellRenderer()));
		m_GroupingTree.setShowsRootHandles(true);

		m_FindSite = new AbstractAction(null, ResDR.loadIcon("i_ch_search_history.png")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				SiteSearchDialog ssd = new SiteSearchDialog(TreatmentPlanPanel.m_DR.getMainFrame(),
						("Search For Site"), mainLevel, m_DataModel, TreatmentPlanPanel.this);
				ssd.setVisible(true);
			}
		};
		m_FindSite.putValue(Action.SHORT_DESCRIPTION, "Find Tooth Site From Treatment Plan");

		m_ProblemToGroup = new AbstractAction("Add Problem To Group") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				Object t = null;
				// Nothing happens without a selected group or without a selection.
				if (m_DataModel.getSelectedGroup() == null) {
					return;
				}
				// put the selected problems in the group
				TreePath paths[] = m_SourceTree.getSelectionPaths();
				if (paths == null) {
					return;
				}
				for (TreePath p : paths) {
					path = p;
					t = path != null ? path.getLastPathComponent() : null;
					if (t != null) {
						if (t instanceof Node) {
							addNodeToSelectedGroup((Node) t, true);
						}
						m_SourceTree.repaint();
					}
				}
			}
		};
		this.actionList.add(m_ProblemToGroup);

		m_ProblemToPlan = new AbstractAction("Add Problem To Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				Object t = null;
				if (m_DataModel.getSelectedGroup() == null) {
					return;
				}
				// put the selected problems in the plan
				TreePath paths[] = m_ShortSourceTree.getSelectionPaths();
				Node added = null;
				for (TreePath p : paths) {
					path = p;
					t = path != null ? path.getLastPathComponent() : null;
					if (t != null) {
						if (t instanceof Node) {
							added = addNodeToSelectedGroup((Node) t, true);
						}
						m_ShortSourceTree.repaint();
					}
				}

				// Only the last node added is revealed.
				if (added != null) {
					final Node na = added;
					BaseTreeModel m = (BaseTreeModel) m_PlanningTree.getModel();
					final TreePath treePath = new TreePath(m.getPathTo(added));
					// Runs after the current event, so the planning tree has applied the model
					// change before the path is expanded and its row looked up.
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (treePath != null) {
								// expand the parent path
								m_PlanningTree.expandPath(treePath);
								// now find the path to the added node
								Object[] p = treePath.getPath();
								Object np[] = new Object[p.length + 1];
								for (int i = 0; i < p.length; i++) {
									np[i] = p[i];
								}
								np[p.length] = na;
								TreePath newp = new TreePath(np);
								m_PlanningTree.scrollPathToVisible(newp);
								// The tree renders its tree table, so a tree row number is also
								// the table row.
								int row = m_PlanningTree.getRowForPath(newp);
								m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(row,
										0, false));
								m_ShortPlanningTreeTable.setRowSelectionInterval(row, row);
								m_PlanningTree.setSelectionInterval(row, row);
							}
						}
					});
				}
			}
		};
		this.actionList.add(m_ProblemToPlan);

		m_AllProblemsToPlan = new AbstractAction("Add All Problems To Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_DataModel.getSelectedGroup() == null) {
					return;
				}
				// put all problems in the group
				for (Node t : m_DataModel.m_Problems) {
					if (t != null && t instanceof Node) {
						addNodeToSelectedGroup((Node) t, true);
					}
				}
				m_ShortSourceTree.repaint();
			}
		};
		this.actionList.add(m_AllProblemsToPlan);
		this.initiallyEnabledActions.add(m_AllProblemsToPlan);

		m_OptionToPlan = new AbstractAction("Add Option To Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Both selections are read without null checks. The action is enabled only while
				// an Option is selected in the options tree and a Plan in the planning tree; the
				// two listeners below enforce this.
				Object draggedNode = m_OptionsTree.getSelectionPath().getLastPathComponent();
				Object newParentNode = m_PlanningTree.getSelectionPath().getLastPathComponent();
				// The selected row is saved before the add and restored after it, because the add
				// changes the tree.
				int oldsel = m_PlanningTreeTable.getSelectedRow();
				if (draggedNode instanceof Option && newParentNode instanceof Plan) {
					Option o = m_DataModel.addToPlan((Plan) newParentNode, (Option) draggedNode);
					if (o != null) {
						TreePath treePath = new TreePath(((BaseTreeModel) m_PlanningTree.getModel()).getPathTo(o));
						m_PlanningTree.expandPath(treePath);
						m_PlanningTree.scrollPathToVisible(treePath);
					}
					if (oldsel >= 0) {
						m_PlanningTreeTable.setRowSelectionInterval(oldsel, oldsel);
					}
					m_PlanningTreeTable.repaint();
				}
			}
		};
		this.actionList.add(m_OptionToPlan);

		m_ProblemToGroup.setEnabled(false);
		m_ProblemToPlan.setEnabled(false);
		m_AllProblemsToPlan.setEnabled(true);
		m_OptionToPlan.setEnabled(false);

		m_Problem = new AbstractAction("Add To Problem List") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				Object t = null;
				TreePath paths[] = m_PListTree.getSelectionPaths();
				if (paths == null) {
					return;
				}
				for (TreePath p : paths) {
					path = p;
					t = path != null ? path.getLastPathComponent() : null;
					if (t != null) {
						// NonProblem and TreatedProblem entries are both promoted through
						// setAsProblem; other types are ignored.
						if (t instanceof NonProblem) {
							NonProblem np = (NonProblem) t;
							TreatmentPlanPanel.this.setAsProblem(np);
						}
						if (t instanceof TreatedProblem) {
							TreatedProblem np = (TreatedProblem) t;
							TreatmentPlanPanel.this.setAsProblem(np);
						}
					}
				}
			}
		};
		this.actionList.add(m_Problem);
		m_Problem.setEnabled(false);

		m_NoProblem = new AbstractAction("Remove From Problem List") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				Object t = null;
				TreePath paths[] = m_PSourceTree.getSelectionPaths();
				if (paths == null) {
					return;
				}
				for (TreePath p : paths) {
					path = p;
					t = path != null ? path.getLastPathComponent() : null;
					if (t != null) {
						if (t instanceof Problem) {
							TreatmentPlanPanel.this.setAsNonProblem((Node) t);
						}
					}
				}
				// All four trees show the same problem data, so all of them are repainted.
				m_PListTree.repaint();
				m_PSourceTree.repaint();
				m_SourceTree.repaint();
				m_ShortSourceTree.repaint();

			}
		};
		this.actionList.add(m_NoProblem);
		m_NoProblem.setEnabled(false);

		m_GroupingPanelAdd = new AbstractAction("Add New Problem Group") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Group names are "Group n", starting at the group count + 1 and rising until a
				// name is unused. For example, with "Group 1" and "Group 3" the count 2 gives
				// "Group 3", which is taken, so "Group 4" is used.
				int o = m_DataModel.m_Groups.size() + 1;
				boolean match = false;
				String gname = null;
				do {
					match = false;
					gname = new String("Group " + o);
					for (Group g : m_DataModel.m_Groups) {
						if (g.getName().equals(gname)) {
							o += 1;
							match = true;
							break;
						}
					}
				} while (match);
				m_DataModel.addGroup(new Group(gname));
				// Assumes the new group is appended as the last row.
				m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount() - 1);
				m_GroupingTree.scrollRowToVisible(m_GroupingTree.getRowCount() - 1);

			}
		};
		this.actionList.add(m_GroupingPanelAdd);
		this.initiallyEnabledActions.add(m_GroupingPanelAdd);

		m_GroupingPanelRename = new AbstractAction("Rename Group") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath paths[] = m_GroupingTree.getSelectionPaths();
				if (paths != null) {
					for (TreePath p : paths) {
						m_GroupingTree.startEditingAtPath(p);
					}
				}
			}
		};
		m_GroupingPanelRename.setEnabled(false);
		this.actionList.add(m_GroupingPanelRename);

		m_GroupingPanelDel = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				TreePath paths[] = m_GroupingTree.getSelectionPaths();
				for (TreePath p : paths) {
					path = p;
					Object t = path != null ? path.getLastPathComponent() : null;
					if (t instanceof Group) {

						m_DataModel.removeGroup((Group) t);
					}
					if (t instanceof Problem) {
						m_DataModel.removeFromGroup((Problem) t);
					}
					if (t instanceof Diagnosis) {
						m_DataModel.removeFromGroup((Diagnosis) t);
					}
					if (t instanceof Prognosis) {
						m_DataModel.removeFromGroup((Prognosis) t);
					}
					if (t instanceof Etiology) {
						m_DataModel.removeFromGroup((Etiology) t);
					}
					if (t instanceof ChiefConcern) {
						m_DataModel.removeFromGroup((ChiefConcern) t);
					}
					if (t instanceof MedicalAlert) {
						m_DataModel.removeFromGroup((MedicalAlert) t);
					}

					// For a deleted group, the first recorded ADD_NEW_GROUP step with the group's
					// ID is also dropped from m_PlanSteps, so the step list no longer creates it.
					if (t instanceof Group) {
						// remove add groups step if exists
						PlanStepUnit rmv = null;
						for (PlanStepUnit psu : m_PlanSteps) {
							if (psu.m_StepType == PlanStepType.ADD_NEW_GROUP
									&& psu.m_NodeId == ((Group) t).getID()) {
								rmv = psu;
								break;
							}
						}
						if (rmv != null) {
							m_PlanSteps.remove(rmv);
						}
					}
				}

			}
		};
		m_GroupingPanelDel.setEnabled(false);
		this.actionList.add(m_GroupingPanelDel);

		m_OptionalizingPanelSetPrognosis = new AbstractAction("Set Prognosis") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Column 1 is the prognosis, 2 the cost estimate and 3 the phase, the same in
				// every editColumn call here.
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 1);
			}
		};
		this.actionList.add(m_OptionalizingPanelSetPrognosis);
		m_OptionalizingPanelSetPrognosis.setEnabled(false);

		m_OptionalizingPanelSetPrice = new AbstractAction("Set Cost Estimate") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 2);
			}
		};
		this.actionList.add(m_OptionalizingPanelSetPrice);
		m_OptionalizingPanelSetPrice.setEnabled(false);

		m_OptionalizingPanelSetPhase = new AbstractAction("Set Phase") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 3);
			}
		};
		this.actionList.add(m_OptionalizingPanelSetPhase);
		m_OptionalizingPanelSetPhase.setEnabled(false);

		m_OptionalizingPanelAdd = new AbstractAction("Add New Option") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_DataModel.getSelectedGroup() == null) {
					Object[] options = { "Close" };
					JOptionPane
							.showOptionDialog(
									m_Panel,
									("To create a new Tretment Option select the Problem Group to associate it with."),
									("Select A Problem Group"), JOptionPane.YES_NO_OPTION,
									JOptionPane.INFORMATION_MESSAGE, null, options, 0);
					return;
				}
				// Option letters come from the option count: 1 is 'A', 2 is 'B'. For example, with
				// "Option A" and "Option B" present the next is "Option C"; a taken name moves on
				// one letter.
				int idno = m_DataModel.getSelectedGroup().getOptionCount() + 1;
				// get unused id
				String id = "";
				boolean found = false;
				do {
					found = false;
					id = new Character((char) (idno + 64)).toString();
					for (Option op : m_DataModel.getSelectedGroup().m_Options) {
						if (op.getName().equals("Option " + id)) {
							found = true;
						}
					}
					idno++;
				} while (found);
				Option o = new Option("Option " + id);
				m_DataModel.addOption(o);

				m_OptionalizingTree.revalidate();
				m_OptionsTree.revalidate();
				// Assumes the new option is the last row of the table.
				m_OptionalizingTreeTable.setRowSelectionInterval(m_OptionalizingTreeTable.getRowCount() - 1,
						m_OptionalizingTreeTable.getRowCount() - 1);
				m_OptionalizingTreeTable.scrollRectToVisible(m_OptionalizingTreeTable.getCellRect(
						m_OptionalizingTreeTable.getRowCount() - 1, 0, true));
				// fake a close action of the previous info request pop up if open
				if (previous != null) {
					previous.getCloseAction().actionPerformed(new ActionEvent(TreatmentPlanPanel.this.previous, 0, null));
				}
			}
		};
		m_OptionalizingPanelAdd.setEnabled(false);
		this.actionList.add(m_OptionalizingPanelAdd);

		m_OptionalizingPanelDel = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean high = false;
				TreePath path = m_OptionalizingTree.getSelectionPath();
				Object t = path != null ? path.getLastPathComponent() : null;
				if (t instanceof Option) {
					m_DataModel.removeOption((Option) t);
					if (previous != null) {
						previous.getCloseAction().actionPerformed(new ActionEvent(TreatmentPlanPanel.this.previous, 0, null));
					}
				}
				if (t instanceof Treatment) {
					// Only an Option or a top-level treatment closes the pop-up; child treatments
					// leave it open.
					if (((Treatment) t).m_TParent == null) {
						high = true;
					}
					m_DataModel.removeTreatment((Treatment) t);
					if (high && previous != null) {
						previous.getCloseAction().actionPerformed(new ActionEvent(TreatmentPlanPanel.this.previous, 0, null));
					}
				}
				m_OptionalizingTreeTable.repaint();
				m_OptionsTreeTable.repaint();
			}
		};
		this.actionList.add(m_OptionalizingPanelDel);
		m_OptionalizingPanelDel.setEnabled(false);

		m_PlanningPanelSelect = new AbstractAction("Select As Current Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The current plan cannot change in view mode, on an approved plan, or once any
				// treatment of the current plan is approved. All three cases return without a
				// message.
				if (m_ViewMode) {
					return;
				}
				if (m_TheCPlan.m_Approved) {
					return;
				}
				// check if approved treatments exist
				Plan cp = m_DataModel.getCurrentPlan();
				if (cp != null && cp.m_Treatments != null) {
					for (Treatment t : cp.m_Treatments) {
						if (t.m_Approved) {
							return;
						}
					}
				}

				TreePath path = m_PlanningTree.getSelectionPath();
				if (path != null) {
					Node plan = (Node) path.getLastPathComponent();
					if (plan instanceof Plan) {
						m_DataModel.setCurrentPlan((Plan) plan);
						String colname = m_DataModel.getCurrentPlan().getName();
						((TreeTableModelAdapter) m_DetailSelectedPlanTreeTable.getModel()).setColumnName(0, colname);
						((TreeTableModelAdapter) m_SelectedPlanTreeTable.getModel()).setColumnName(0, colname);
						// Column 0 of both current plan tables is renamed after the plan. The type
						// box index is plan type - 1, and its listener returns early because that
						// type is already current.
						m_CurrentPlanTypeComboBox.setSelectedIndex(TreatmentPlanDataModel.m_PlanType - 1);
						return;
					}
				}
				// Reached only when the selection is not a Plan.
				Object[] options = { "Close" };
				JOptionPane.showOptionDialog(m_Panel, ("Select one of the Optional Plans to Select."),
						"Error Selecting Plan", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, options, 0);
			}
		};
		this.actionList.add(m_PlanningPanelSelect);
		m_PlanningPanelSelect.setEnabled(false);

		m_PlanningPanelAdd = new AbstractAction("Add New Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Plan names are "Plan n", starting at the plan count + 1 and skipping taken
				// numbers. For example, "Plan 1" and "Plan 3" with a count of 2 give "Plan 4".
				int id = (m_DataModel.getPlanCount() + 1);
				boolean nameExists;
				String planname;
				do {
					planname = "Plan " + id;
					// first check that the name does not already exist
					nameExists = false;
					for (Plan p : m_DataModel.m_Plans) {
						if (p.getName().equals(planname)) {
							nameExists = true;
							break;
						}
					}
					if (nameExists) {
						id++;
					}
				} while (nameExists);
				// create and add new plan
				m_DataModel.addPlan(new Plan(planname, TreatmentPlanDataModel.m_IsShort,
						TreatmentPlanDataModel.m_PlanType), true);

				// For plan type 2 every problem is added to the selected group at once. Without a
				// selected group the action stops here, before the rows below are selected.
				if (TreatmentPlanDataModel.m_PlanType == 2) {
					// for this plan type the current problem list items are added
					if (m_DataModel.getSelectedGroup() == null) {
						return;
					}
					// put all problems in group
					for (Node t : m_DataModel.m_Problems) {
						if (t != null && t instanceof Node) {
							addNodeToSelectedGroup((Node) t, false);
						}
					}
					m_ShortSourceTree.repaint();

					// look at the planning table and make sure both nodes are
					// expanded
					Plan added = m_DataModel.m_Plans.getLast();
					BaseTreeModel m = (BaseTreeModel) m_PlanningTree.getModel();
					if (m.getPathTo(added) != null) {
						TreePath treePath = new TreePath(m.getPathTo(added));
						if (treePath != null) {
							m_PlanningTree.expandPath(treePath);
						}

						// expand the second child node of the plan as well
						Object o = m.getChild(added, 1);
						treePath = new TreePath(m.getPathTo(o));
						if (treePath != null) {
							m_PlanningTree.expandPath(treePath);
						}
					}
				}
				// Both the long and the short planning table get the selection, whichever one is
				// on screen. The row before the last is selected, and the last row is scrolled
				// into view.
				m_PlanningTreeTable.setRowSelectionInterval(m_PlanningTreeTable.getRowCount() - 2, m_PlanningTreeTable
						.getRowCount() - 2);
				m_PlanningTreeTable.scrollRectToVisible(m_PlanningTreeTable.getCellRect(
						m_PlanningTreeTable.getRowCount() - 1, 0, true));
				m_PlanningTreeTable.repaint();

				m_ShortPlanningTreeTable.setRowSelectionInterval(m_ShortPlanningTreeTable.getRowCount() - 2,
						m_ShortPlanningTreeTable.getRowCount() - 2);
				m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(
						m_ShortPlanningTreeTable.getRowCount() - 1, 0, true));
				m_ShortPlanningTreeTable.repaint();

			}
		};
		this.actionList.add(m_PlanningPanelAdd);
		this.initiallyEnabledActions.add(m_PlanningPanelAdd);

		m_PlanningPanelPrint = new AbstractAction("Print") {

			@Override
			public void actionPerformed(ActionEvent e) {
				PrintPlan p = new PrintPlan(m_TheCPlan.m_Plan, m_DataModel.m_Plans, m_DataModel.m_Visits,
						m_DetailSelectedPlanTreeTable, m_DR, m_TheCPlan.m_PlanApproversS);
				p.print();
			}
		};
		m_PlanningPanelDel = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {

				TreePath paths[] = m_PlanningTree.getSelectionPaths();
				for (TreePath p : paths) {
					TreePath path = p;
					Object t = path != null ? path.getLastPathComponent() : null;
					if (t instanceof Plan) {
						// Each selected plan is confirmed separately. Cancelling ends the whole
						// action, so later selections are left untouched.
						int res = JOptionPane
								.showConfirmDialog(
										TreatmentPlanPanel.this,
										"<html>Are You sure you want to delete this plan?<br>You will lose all information entered into the plan.",
										"Delete " + ((Plan) t).getName(), JOptionPane.OK_CANCEL_OPTION);
						if (res == JOptionPane.CANCEL_OPTION) {
							return;
						}
						m_DataModel.removePlan((Plan) t);
						// reset the models to refresh the tables correctly
						m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
						// After a plan is removed, both planning trees get the model again.
						// m_PlanningTree and the model's table are then pointed at the short or
						// long view by m_IsShort, keeping the two in step.
						m_LongPlanningTree.setModel(m_DataModel.getPlanningTree());
						if (TreatmentPlanDataModel.m_IsShort) {
							m_PlanningTree = m_ShortPlanningTree;
							((BaseTreeModel) m_DataModel.getPlanningTree()).setTreeTable(m_ShortPlanningTreeTable);
						} else {
							m_PlanningTree = m_LongPlanningTree;
							((BaseTreeModel) m_DataModel.getPlanningTree()).setTreeTable(m_PlanningTreeTable);
						}
						expandTree(m_PlanningTree);

					}
					// In short mode, a problem-type node under a plan is removed from every group
					// that holds it. The break only leaves the scan of one group.
					if (TreatmentPlanDataModel.m_IsShort) {
						// short mode
						if (t instanceof Problem || t instanceof Diagnosis || t instanceof Consultation
								|| t instanceof ChiefConcern || t instanceof MedicalAlert || t instanceof Prognosis
								|| t instanceof Etiology) {
							Node p2 = (Node) t;
							for (Group g : m_DataModel.m_Groups) {
								for (Node gp : g.m_Problems) {
									if (t.equals(gp)) {
										m_DataModel.removeFromGroup(g, p2);
										break;
									}
								}
							}
						}
					}
					if (t instanceof Option) {
						m_DataModel.removeFromPlan((Option) t);
					}

					if (t instanceof Treatment) {
						// An approved treatment ends the action, and nothing after it in the
						// selection is removed.
						if (((Treatment) t).m_Approved) {
							return;
						}
						// Only removing a top-level treatment, one with no m_TParent, closes the
						// open info pop-up.
						boolean high = (((Treatment) t).m_TParent == null);
						m_DataModel.removeTreatment((Treatment) t);
						m_OptionalizingTreeTable.repaint();
						m_OptionsTreeTable.repaint();
						m_DetailSelectedPlanTreeTable.repaint();
						m_SelectedPlanTreeTable.repaint();

						if (high && previous != null) {
							previous.getCloseAction().actionPerformed(new ActionEvent(TreatmentPlanPanel.this.previous, 0, null));
						}
					}

					m_PlanningTreeTable.repaint();
					m_ShortPlanningTreeTable.repaint();
				}
			}
		};
		m_PlanningPanelDel.setEnabled(false);
		this.actionList.add(m_PlanningPanelDel);

		m_PlanSetCompletion = new AbstractAction("Mark Treatment As Completed") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath paths[] = m_SelectedPlanTree.getSelectionPaths();
				for (TreePath p : paths) {
					TreePath path = p;
					Object t = path != null ? path.getLastPathComponent() : null;
					if (t instanceof Treatment) {
						((Treatment) t).setCompleted(true);
						m_SelectedPlanTreeTable.repaint();
					}
				}

			}
		};
		m_PlanSetCompletion.setEnabled(false);
		this.actionList.add(m_PlanSetCompletion);

		m_PlanSetPrognosis = new AbstractAction("Set Prognosis") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 1);
			}
		};
		this.actionList.add(m_PlanSetPrognosis);
		m_PlanSetPrognosis.setEnabled(false);

		m_PlanSetEstimate = new AbstractAction("Set Cost Estimate") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 2);
			}
		};
		this.actionList.add(m_PlanSetEstimate);
		m_PlanSetEstimate.setEnabled(false);

		m_PlanSetPhase = new AbstractAction("Set Phase") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 3);
			}
		};
		this.actionList.add(m_PlanSetPhase);
		m_PlanSetPhase.setEnabled(false);

		m_ShortPlanSetPhase = new AbstractAction("Set Phase") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_ShortPlanningTreeTable, m_ShortPlanningTree, 3);
			}
		};
		this.actionList.add(m_ShortPlanSetPhase);
		m_ShortPlanSetPhase.setEnabled(false);

		m_VisitSetDate = new AbstractAction("Set Visit Date") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_SequenceRightTreeTable, m_SequenceRightTree, 2);
			}
		};
		this.actionList.add(m_VisitSetDate);
		m_VisitSetDate.setEnabled(false);

		m_PlanDel = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				boolean high = false;
				Object t = null;
				TreePath paths[] = m_DetailSelectedPlanTree.getSelectionPaths();
				for (TreePath p : paths) {
					path = p;
					t = path != null ? path.getLastPathComponent() : null;
					if (t instanceof Option) {
						m_DataModel.removeFromPlan((Option) t);
					}
					if (t instanceof Treatment) {
						// An approved treatment, or a child of an approved one, ends the action at
						// once. Selections processed before it are already removed.
						if (((Treatment) t).m_Approved) {
							return;
						}// can't delete approved treatment

						if (((Treatment) t).m_TParent == null) {
							high = true;
						} else {
							if (((Treatment) t).m_TParent.m_Approved) {
								return;
							}
						}
						m_DataModel.removeDetailTreatment((Treatment) t);
					}
					m_DetailSelectedPlanTreeTable.repaint();
					m_SelectedPlanTreeTable.repaint();
				}

				// The pop-up is closed once if any removed treatment was top-level.
				if (high && previous != null) {
					previous.getCloseAction().actionPerformed(new ActionEvent(TreatmentPlanPanel.this.previous, 0, null));
				}

			}
		};
		m_PlanDel.setEnabled(false);
		this.actionList.add(m_PlanDel);

		m_SequenceAdd = new AbstractAction("Add New Visit") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Same naming scheme as plans, for visits.
				int id = (m_DataModel.getVisitCount() + 1);
				boolean nameExists;
				String visitname;
				do {
					visitname = "Visit " + id;
					// first check that the name does not already exist
					nameExists = false;
					for (Visit v : m_DataModel.m_Visits) {
						if (v.getName().equals(visitname)) {
							nameExists = true;
							break;
						}
					}
					if (nameExists) {
						id++;
					}
				} while (nameExists);

				m_DataModel.addVisit(new Visit(visitname));
				m_SequenceRightTreeTable.setRowSelectionInterval(m_SequenceRightTreeTable.getRowCount() - 1,
						m_SequenceRightTreeTable.getRowCount() - 1);
				m_SequenceRightTreeTable.scrollRectToVisible(m_SequenceRightTreeTable.getCellRect(
						m_SequenceRightTreeTable.getRowCount() - 1, 0, true));
				m_SequenceRightTreeTable.repaint();
			}
		};
		this.actionList.add(m_SequenceAdd);
		this.initiallyEnabledActions.add(m_SequenceAdd);

		m_SequenceDel = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				Object t = null;
				TreePath paths[] = m_SequenceRightTree.getSelectionPaths();
				if (paths == null) {
					return;
				}
				for (TreePath p : paths) {
					path = p;
					t = path != null ? path.getLastPathComponent() : null;
					if (t instanceof Visit) {
						m_DataModel.removeVisit((Visit) t);
					}
					if (t instanceof Treatment) {
						// Same approval rule as Delete on the detailing tab.
						if (((Treatment) t).m_Approved) {
							return;
						}
						if (((Treatment) t).m_TParent != null && ((Treatment) t).m_TParent.m_Approved) {
							return;
						}
						m_DataModel.removeFromVisit((Treatment) t);
					}
					m_SequenceRightTreeTable.repaint();
				}
			}
		};
		m_SequenceDel.setEnabled(false);
		this.actionList.add(m_SequenceDel);

		m_TreatmentToVisit = new AbstractAction("Add Treatment To Visit") {

			@Override
			public void actionPerformed(ActionEvent e) {
				Visit visit = null;
				Object t = null;
				TreePath paths[] = m_SequenceRightTree.getSelectionPaths();
				if (paths != null) {
					for (TreePath p : paths) {
						TreePath path = p;
						t = path != null ? path.getLastPathComponent() : null;
						if (t != null) {
							// The target visit is the first selected Visit. A selected Treatment
							// stands for the visit that contains it, and a later path can replace
							// that choice until a Visit is found.
							if (t instanceof Visit) {
								visit = (Visit) t;
								break;
							} else if (t instanceof Treatment) {
								Treatment tr = (Treatment) t;
								for (Visit v : m_DataModel.m_Visits) {
									if (v.getTreatments().contains(tr)) {
										visit = v;
										break;
									}
								}
							}
						}
					}
				}
				if (visit != null) {
					paths = m_SequenceLeftTree.getSelectionPaths();
					if (paths != null) {
						for (TreePath p : paths) {
							TreePath path = p;
							t = path != null ? path.getLastPathComponent() : null;
							if (t != null && t instanceof Treatment) {
								// Adding to a visit changes the rows, so the previous selection is
								// restored. Failures are ignored, since the old row may not fit
								// the table any more.
								int oldsel = m_SequenceRightTreeTable.getSelectedRow();
								m_DataModel.addToVisit((Visit) visit, (Treatment) t, true);
								if (oldsel >= 0) {
									try {
										m_SequenceRightTreeTable.setRowSelectionInterval(oldsel, oldsel);
									} catch (Exception e1) {
									}
								}
							}
						}
					}
				}

			}
		};
		this.m_TreatmentToVisit.setEnabled(false);
		this.actionList.add(m_TreatmentToVisit);

		m_ScheduledTreatmentDel = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {
				Object t = null;
				TreePath paths[] = m_SequenceLeftTree.getSelectionPaths();
				if (paths != null) {
					for (TreePath p : paths) {
						TreePath path = p;
						t = path != null ? path.getLastPathComponent() : null;
						if (t != null && t instanceof Treatment) {
							// Same approval rule as the other delete actions; the pop-up is closed
							// after any selection.
							if (((Treatment) t).m_Approved) {
								return;
							}
							if (((Treatment) t).m_TParent != null && ((Treatment) t).m_TParent.m_Approved) {
								return;
							}
							m_DataModel.removeDetailTreatment((Treatment) t);
						}
					}
					if (previous != null) {
						previous.getCloseAction().actionPerformed(new ActionEvent(TreatmentPlanPanel.this.previous, 0, null));
					}
				}

			}
		};
		m_ScheduledTreatmentDel.setEnabled(false);
		this.actionList.add(m_ScheduledTreatmentDel);

		m_ApprovePhase = new AbstractAction("Approve Phase") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// get the phase int
				int phasei = -1;
				String phase = null;
				TreePath path = m_SelectedPlanTree.getSelectionPath();
				Object t = path != null ? path.getLastPathComponent() : null;
				// Phase header rows in the current plan tree are plain strings. An approved
				// phase's header carries an "<approved>" prefix, which is stripped before
				// comparing.
				if (t instanceof String) {
					phase = new String(((String) t));
				}
				// if it has the approval string at the start remove it
				if (phase.startsWith("<approved>")) {
					phase = phase.substring("<approved>".length(), phase.length());
				}

				// get phase titles and compare

				String phase1 = Node.intToPhaseTitle(1, TreatmentPlanDataModel.m_IsShort,
						TreatmentPlanDataModel.m_PlanType);
				// The header is matched against the titles of phases 1 to 3 for the current plan
				// kind, plus the fixed "Phase n/a" for phase 0. Any other string ends the action.
				if (phase1.equals(phase)) {
					phasei = 1;
				}
				String phase2 = Node.intToPhaseTitle(2, TreatmentPlanDataModel.m_IsShort,
						TreatmentPlanDataModel.m_PlanType);
				if (phase2.equals(phase)) {
					phasei = 2;
				}
				String phase3 = Node.intToPhaseTitle(3, TreatmentPlanDataModel.m_IsShort,
						TreatmentPlanDataModel.m_PlanType);
				if (phase3.equals(phase)) {
					phasei = 3;
				}
				String phase0 = "Phase n/a";
				if (phase0.equals(phase)) {
					phasei = 0;
				}
				if (phasei < 0) {
					return;
				}
				LinkedList<Treatment> trs = TreatmentPlanDataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(),
						phasei);
				// A phase with no treatments shows a notice and records nothing.
				if (trs.isEmpty()) {
					JOptionPane.showMessageDialog(m_Panel, null, "Phase Does Not Contain Any Treatments",
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				trs.getFirst().getID();

				m_DR.getApproveDialog().setTitle("Approve Treatment Plan Phase");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for " + phase);
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				// Same permission rule as Approve Plan: a null result ends silently, and a user
				// without permission 100 gets an error.
				if (user == null || !user.hasPermission(100)) {
					if (user != null) {
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), "User '" + user.getName()
								+ "' does not have the rights necessary\nto approve clinical info.",
								"No Approve Clinical Info rights error", JOptionPane.ERROR_MESSAGE);
					}
					return;
				} else {
					LinkedList<CTreatmentPlan.ApprovalInfo> al = null;
					switch (phasei) {
					case 1:
						al = m_TheCPlan.m_Phase1Approvers;
						break;
					case 2:
						al = m_TheCPlan.m_Phase2Approvers;
						break;
					case 3:
						al = m_TheCPlan.m_Phase3Approvers;
						break;
					}
					// A repeated approval by the same person goes ahead only after the user
					// confirms.
					for (CTreatmentPlan.ApprovalInfo ai : al) {
						if (ai.m_ApprovedBy == user.getPersonID()) {
							// allready approved
							int res;
							m_DR.getDentalNotesMgr();
							res = JOptionPane.showConfirmDialog(m_Panel,
									"<html>Do you want to add another Approval by the same person?", "Phase Already Approved By "
											+ DentalNotesMgr.getName(user.getPersonID()), JOptionPane.OK_CANCEL_OPTION);
							if (res == JOptionPane.CANCEL_OPTION) {
								return;
							}
							break;
						}
					}
				}
				// add approval to treatments
				LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
				// The approver is recorded on the plan for this phase. Then every treatment in the
				// phase gets its own approval and a stored attribute.
				m_TheCPlan.addApprover(phasei, user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
				for (Treatment tt : trs) {
					tt.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
					PlanAttr type = new PlanAttr();
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					type.setAttrType(300 + PlanStepType.ADD_APPROVAL.intValue());
					type.setIntValue(tt.getID());
					type.setStringValue(RxTimeTools.getDateInt() + ";" + RxTimeTools.getTimeInt() + ";"
							+ user.getPersonID());
					attrs.add(type);
				}
				// The attributes are inserted in one call, and the records it returns are appended
				// to the plan's attribute list.
				m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				m_SelectedPlanTreeTable.repaint();
			}

		};
		m_ApprovePhase.setEnabled(false);
		this.actionList.add(m_ApprovePhase);

		HelpText listhelp = new HelpText("Editing Treatment Plans", new String[] {
				"To start a new Treatment Plan first choose the type of plan to start",
				"from the drop down box and then click the <i>Start New Plan</i> button",
				"or select a previous Plan and click the <i>Edit Plan</i> button.",
				"After this proceed to the 'Step 1. Problem List' tab." });
		final HelpShower listhelpshower = new HelpShower(listhelp);
		AbstractAction m_PlistHelp;

		HelpText plisthelp = new HelpText("Step 1. Creating The Problem List", new String[] {
				"Add Findings from the left to the Problem List on the right",
				"either with the <i>Add To Problem List</i> button or by dragging and dropping." });
		final HelpShower plisthelpshower = new HelpShower(plisthelp);
		m_PlistHelp = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Opening help by hand removes the page's HelpShower component listener, so the
				// page's component events no longer reach it.
				plisthelpshower.show(plisthelpshower.getParent());
				plisthelpshower.getParent().removeComponentListener(plisthelpshower);
			}
		};
		m_PlistHelp.setEnabled(true);

		AbstractAction m_GroupingHelp;
		HelpText groupinghelp = new HelpText("Step 2. Grouping Problems", new String[] {
				"1. Add new Problem Groups with the <i>Add New Problem Group</i> button",
				"2. Add Problems from the left to the Groups on the right",
				"   either with the <i>Add Problem To Group</i> button or by dragging and dropping." });
		final HelpShower groupinghelpshower = new HelpShower(groupinghelp);
		m_GroupingHelp = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				groupinghelpshower.show(groupinghelpshower.getParent());
				groupinghelpshower.getParent().removeComponentListener(groupinghelpshower);
			}
		};
		m_GroupingHelp.setEnabled(true);

		AbstractAction m_OptionHelp;
		HelpText optionhelp = new HelpText("Step 3. Creating Options", new String[] {
				"1. Select A Problem Group from the left", "2. Add New Options with the <i>Add New Option</i> button",
				"3. Add Treatments to Options from the TxPlan Menu", "4. Set Prognoses and Estimates for Treatments" });
		final HelpShower optionhelpshower = new HelpShower(optionhelp);
		m_OptionHelp = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				optionhelpshower.show(optionhelpshower.getParent());
				optionhelpshower.getParent().removeComponentListener(optionhelpshower);
			}
		};
		m_OptionHelp.setEnabled(true);

		AbstractAction m_PlanHelp;
		HelpText planhelp = new HelpText("Step 4. Creating Alternative Plans", new String[] { "1. Add new Plans",
				"2. Add Options to Plans", "3. Select a Plan as the Current Plan" });
		final HelpShower planhelpshower = new HelpShower(planhelp);
		m_PlanHelp = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				planhelpshower.show(planhelpshower.getParent());
				planhelpshower.getParent().removeComponentListener(planhelpshower);
			}
		};
		m_PlanHelp.setEnabled(true);

		AbstractAction m_DetailHelp;
		HelpText detailhelp = new HelpText("Step 5. Detailing Selected Plan", new String[] { "1. Detail Treatments",
				"2. Set Phases" });
		final HelpShower detailhelpshower = new HelpShower(detailhelp);
		m_DetailHelp = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				detailhelpshower.show(detailhelpshower.getParent());
				detailhelpshower.getParent().removeComponentListener(detailhelpshower);
			}
		};
		m_DetailHelp.setEnabled(true);

		AbstractAction m_ProgressHelp;
		HelpText progresshelp = new HelpText("Following The Plan", new String[] {
				"1. Select and Complete Planned Treatments", "2. Mark Treatment As Completed" });
		final HelpShower progresshelpshower = new HelpShower(progresshelp);
		m_ProgressHelp = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				progresshelpshower.show(progresshelpshower.getParent());
				progresshelpshower.getParent().removeComponentListener(progresshelpshower);
			}
		};
		m_ProgressHelp.setEnabled(true);

		AbstractAction m_SequenceHelp;
		HelpText sequencehelp = new HelpText("Scheduling and Sequencing", new String[] { "1. Create New Visits",
				"2. Select Treatments from the left and drag them to Visits on the right." });
		final HelpShower sequencehelpshower = new HelpShower(sequencehelp);
		m_SequenceHelp = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				sequencehelpshower.show(sequencehelpshower.getParent());
				sequencehelpshower.getParent().removeComponentListener(sequencehelpshower);
			}
		};
		m_SequenceHelp.setEnabled(true);

		AbstractAction m_ShowDetail;
		m_ShowDetail = new AbstractAction("Show Detail") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreatmentPlanPanel.m_DataModel.setShowDetail(m_ShowDetailCheckBox.isSelected());
			}
		};

		AbstractAction m_ShowByDiscipline;
		m_ShowByDiscipline = new AbstractAction("Show By Discipline") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreatmentPlanPanel.m_DataModel.setShowByDiscipline(m_ShowByDisciplineCheckBox.isSelected());
				// Toggling rebuilds the findings view, so the model is set again and the tree
				// re-expanded.
				m_PListTree.setModel(TreatmentPlanPanel.m_DataModel.getPListView());
				m_PListTree.repaint();
				expandPListTree(m_PListTree);
			}
		};

		problemListPage = new JPanel();
		problemListPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		problemListPage.setLayout(new BoxLayout(problemListPage, BoxLayout.X_AXIS));
		TreePanel problemListLeft = new TreePanel(m_PListTree, ("Exam Findings"), new Action[] { m_Problem });
		JPanel plbuttons = problemListLeft.getButtonPanel();

		// setSelected does not fire the action, so the data model's discipline setting is not
		// changed here.
		m_ShowByDisciplineCheckBox = new JCheckBox(m_ShowByDiscipline);
		plbuttons.add(m_ShowByDisciplineCheckBox, 1);
		m_ShowByDisciplineCheckBox.setSelected(true);

		problemListSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		problemListSplit.add(problemListLeft);
		TreePanel problemListRight = new TreePanel(m_PSourceTree, ("Treatment Concerns"),
				new Action[] { m_NoProblem, null, m_FindSite, m_PlistHelp });
		problemListSplit.add(problemListRight);
		problemListPage.add(problemListSplit);
		plisthelpshower.setParent(problemListPage);
		problemListPage.addComponentListener(plisthelpshower);

		problemsPage = new JPanel();
		problemsPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		problemsPage.setLayout(new BoxLayout(problemsPage, BoxLayout.X_AXIS));

		TreePanel problemsLeft = new TreePanel(m_SourceTree, ("Treatment Concerns"),
				new Action[] { m_ProblemToGroup });
		problemsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		problemsSplit.add(problemsLeft);
		TreePanel problemsRight = new TreePanel(m_GroupingTree, ("Problem Groups"), new Action[] { m_GroupingPanelAdd,
				m_GroupingPanelRename, m_GroupingPanelDel, null, m_FindSite, m_GroupingHelp });
		groupinghelpshower.setParent(problemsPage);
		problemsPage.addComponentListener(groupinghelpshower);
		problemsSplit.add(problemsRight);
		problemsPage.add(problemsSplit);

		((JButton) m_Problem.getValue("button")).setToolTipText("Move this Item to the Problems List folder");
		((JButton) m_NoProblem.getValue("button")).setToolTipText("Move this Item to the Exam Findings folder");
		((JButton) m_ProblemToGroup.getValue("button")).setToolTipText("Add this Problem List Item to the selected Problem Group");

		optionsPage = new JPanel();
		optionhelpshower.setParent(optionsPage);
		optionsPage.addComponentListener(optionhelpshower);
		optionsPage.addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(ComponentEvent arg0) {
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
			}

			@Override
			public void componentShown(java.awt.event.ComponentEvent arg0) {
				// nothing to check in view mode
				if (m_ViewMode) {
					return;
				}

				// check how many problems are not included in a group yet
				boolean found = true;
				LinkedList<Node> notgrouped = new LinkedList<Node>();
				// An item counts as grouped when some group holds a node with an equal note.
				// Problems are compared only with Problem nodes in groups; consultations and chief
				// concerns are compared with any node.
				for (Problem p : m_DataModel.m_Problems) {
					found = false;
					for (Group g : m_DataModel.m_Groups) {
						for (Node n : g.m_Problems) {
							if (n instanceof Problem &&
									p.getNote().equals(((Problem) n).getNote())) {
								found = true;
							}
						}
					}
					if (!found) {
						notgrouped.add(p);
					}
				}
				for (Consultation p : m_DataModel.m_Consultations) {
					found = false;
					for (Group g : m_DataModel.m_Groups) {
						for (Node n : g.m_Problems) {
							if (p.getNote().equals(n.getNote())) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					if (!found) {
						notgrouped.add(p);
					}
				}
				for (ChiefConcern p : m_DataModel.m_ChiefConcerns) {
					found = false;
					for (Group g : m_DataModel.m_Groups) {
						for (Node n : g.m_Problems) {
							if (p.getNote().equals(n.getNote())) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					if (!found) {
						notgrouped.add(p);
					}
				}
				// The warning appears only on arrival from step 2 (m_LastTab 2), while the tabs
				// are on screen and the plan is not approved.
				if (!notgrouped.isEmpty() && m_LastTab == 2 && mainLevel.isShowing() && !m_TheCPlan.m_Approved) {
					Object[] options = { "Continue", "Show" };
					String problems = "<html><br>The Following Problem List entries are not grouped yet:<br><br>";
					int i = 0;
					for (Node p : notgrouped) {
						// only print the first 100 characters
						String probs = p.toString();
						if (probs.toLowerCase().startsWith("<html>")) {
							probs = probs.substring("<html>".length(), probs.length());
						}
						if (probs.toLowerCase().endsWith("</html>")) {
							probs = probs.substring(0, probs.length() - "</html>".length());
						}
						if (probs.length() > 100) {
							probs = probs.substring(0, 100) + "...";
						}
						problems += probs + "<br>";
						// At most 16 items are listed; for example, 20 ungrouped items list 16
						// followed by "...4 more".
						if (++i > 15) {
							problems += "..." + (notgrouped.size() - 16) + " more ...<br>";
							break;
						}
					}
					problems += "<br>Are you sure you want to continue?";
					int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), problems,
							"Non Grouped Problems Found", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
							options, options[1]);
					// "Show" (index 1, the default) returns to step 2 and sets
					// m_NonGroupedCanceled, which makes the source tree renderer highlight
					// ungrouped items.
					if (n == 1) {
						mainLevel.setSelectedIndex(2);
						m_NonGroupedCanceled = true;
					}
				}
			}

		});

		optionsPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		TreePanel optionsLeft = new TreePanel(m_GroupsTree, ("Problem Groups"), new Action[] {});
		optionsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		optionsSplit.add(optionsLeft);
		m_OptionalizingTreeTable = new JTreeTable(m_OptionalizingTree);
		TreePanel optionsRight = new TreePanel(m_OptionalizingTreeTable, ("Treatment Options"), new Action[] {
				m_OptionalizingPanelSetPrognosis, m_OptionalizingPanelSetPrice, null, m_OptionalizingPanelAdd,
				m_OptionalizingPanelDel, null, m_FindSite, m_OptionHelp });
		TreatmentPlanTransferHandler m_OptionalizingTreeTH = new TreatmentPlanTransferHandler(this,
				m_OptionalizingTreeTable, DnDConstants.ACTION_COPY_OR_MOVE, "OptionalizingTree");
		// Each tree table gets its own transfer handler and is registered with the view model that
		// feeds it.
		m_OptionalizingTreeTable.setTransferHandler(m_OptionalizingTreeTH);
		((BaseTreeModel) m_DataModel.getOptionalizingView()).setTreeTable(m_OptionalizingTreeTable);

		optionsSplit.add(optionsRight);
		optionsPage.add(optionsSplit);

		plansPage = new JPanel();
		planhelpshower.setParent(plansPage);
		plansPage.addComponentListener(planhelpshower);
		plansPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		plansPage.setLayout(new BoxLayout(plansPage, BoxLayout.X_AXIS));
		m_OptionsTreeTable = new JTreeTable(m_OptionsTree);
		TreePanel plansLeft = new TreePanel(m_OptionsTreeTable, ("Treatment Options"), new Action[] { m_OptionToPlan });
		TreatmentPlanTransferHandler m_OptionsTreeTH = new TreatmentPlanTransferHandler(this, m_OptionsTreeTable,
				DnDConstants.ACTION_COPY_OR_MOVE, "OptionsTree");
		m_OptionsTreeTable.setTransferHandler(m_OptionsTreeTH);
		((BaseTreeModel) m_DataModel.getOptionsTree()).setTreeTable(m_OptionsTreeTable);

		// The short planning table gets the same handler name as the long one, so both report
		// "PlanningTree".
		m_ShortPlanningTreeTable = new JTreeTable(m_ShortPlanningTree);
		// add  transferhandler for short plan
		TreatmentPlanTransferHandler m_ShortPlanningTreeTH = new TreatmentPlanTransferHandler(this,
				m_ShortPlanningTreeTable, DnDConstants.ACTION_COPY_OR_MOVE, "PlanningTree");
		m_ShortPlanningTreeTable.setTransferHandler(m_ShortPlanningTreeTH);

		m_PlanningTreeTable = new JTreeTable(m_LongPlanningTree);

		TreePanel plansRight = new TreePanel(m_PlanningTreeTable, ("Alternative Plans"), new Action[] {
				m_PlanningPanelSelect, null, m_PlanningPanelAdd, m_PlanningPanelDel, m_PlanningPanelPrint, m_FindSite,
				m_PlanHelp });
		TreatmentPlanTransferHandler m_PlanningTreeTH = new TreatmentPlanTransferHandler(this, m_PlanningTreeTable,
				DnDConstants.ACTION_COPY_OR_MOVE, "PlanningTree");
		// The planning model starts tied to the long table, matching m_PlanningTree at start.
		m_PlanningTreeTable.setTransferHandler(m_PlanningTreeTH);
		((BaseTreeModel) m_DataModel.getPlanningTree()).setTreeTable(m_PlanningTreeTable);

		plansSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		plansSplit.add(plansLeft);
		plansSplit.add(plansRight);
		plansPage.add(plansSplit);

		shortPlansPage = new JPanel();
		planhelpshower.setParent(shortPlansPage);
		shortPlansPage.addComponentListener(planhelpshower);
		shortPlansPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		shortPlansPage.setLayout(new BoxLayout(shortPlansPage, BoxLayout.X_AXIS));
		TreePanel shortPlansLeft = new TreePanel(m_ShortSourceTree, ("Treatment Concerns"), new Action[] {
				m_AllProblemsToPlan, null, m_ProblemToPlan });
		TreePanel shortPlansRight = new TreePanel(m_ShortPlanningTreeTable, ("Alternative Plans"),
				new Action[] { m_ShortPlanSetPhase, m_PlanningPanelSelect, m_PlanningPanelAdd, m_PlanningPanelDel,
						m_PlanningPanelPrint, m_FindSite, m_PlanHelp });
		shortPlansSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		shortPlansSplit.add(shortPlansLeft);
		shortPlansSplit.add(shortPlansRight);
		shortPlansPage.add(shortPlansSplit);

		ModelSelectionUpdater upd8 = new ModelSelectionUpdater(m_PListTree, m_DR.getModel());
		m_PListTree.addMouseMotionListener(upd8);
		m_PListTree.addMouseListener(upd8);

		ModelSelectionUpdater upd7 = new ModelSelectionUpdater(m_ShortSourceTree, m_DR.getModel());
		m_ShortSourceTree.addMouseMotionListener(upd7);
		m_ShortSourceTree.addMouseListener(upd7);

		ModelSelectionUpdater upd6 = new ModelSelectionUpdater(m_PSourceTree, m_DR.getModel());
		m_PSourceTree.addMouseMotionListener(upd6);
		m_PSourceTree.addMouseListener(upd6);

		ModelSelectionUpdater upd5 = new ModelSelectionUpdater(m_SourceTree, m_DR.getModel());
		m_SourceTree.addMouseMotionListener(upd5);
		m_SourceTree.addMouseListener(upd5);

		ModelSelectionUpdater upd1 = new ModelSelectionUpdater(m_GroupingTree, m_DR.getModel());
		m_GroupingTree.addMouseMotionListener(upd1);
		m_GroupingTree.addMouseListener(upd1);
		// Rename follows the last selected path only. selectGroup runs for every selected group,
		// so the last one wins. Add Problem To Group becomes available only while Remove From
		// Problem List is, which means a problem is selected in a source tree.
		m_GroupingTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath paths[] = m_GroupingTree.getSelectionPaths();
				if (paths != null) {
					for (TreePath p : paths) {
						TreePath path = p;
						Object o = path.getLastPathComponent();
						if (o instanceof Group) {
							m_GroupingPanelRename.setEnabled(true);
							selectGroup((Group) o);
							if (m_NoProblem.isEnabled()) {
								m_ProblemToGroup.setEnabled(true);
							}
						} else {
							m_GroupingPanelRename.setEnabled(false);
						}
					}
				}
				if (m_GroupingTree.getSelectionCount() >= 1) {
					m_GroupingPanelDel.setEnabled(true);
				} else {
					m_GroupingPanelDel.setEnabled(false);
				}
			}

		});

		ModelSelectionUpdater upd2 = new ModelSelectionUpdater(m_GroupsTree, m_DR.getModel());
		m_GroupsTree.addMouseMotionListener(upd2);
		m_GroupsTree.addMouseListener(upd2);
		// Not gated by view mode, so groups can be browsed read-only. The selected row itself, or
		// its nearest Group ancestor, becomes the selected group.
		m_GroupsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_GroupsTree.getSelectionPath();
				if (path == null) {
					return;
				}
				Object selection = (path != null) ? path.getLastPathComponent() : null;
				Group g = null;
				if (path.getLastPathComponent() instanceof Group) {
					g = (Group) path.getLastPathComponent();
				}
				if (path != null && selection != null && path.getParentPath() != null) {
					// try to find group
					TreePath ppath = path.getParentPath();
					while (ppath != null && !(ppath.getLastPathComponent() instanceof Group)) {
						ppath = ppath.getParentPath();
					}
					if (ppath != null && ppath.getLastPathComponent() instanceof Group) {
						g = (Group) ppath.getLastPathComponent();
					}

				}
				if (g != null) {
					selectGroup(g);
				}
			}

		});

		ModelSelectionUpdater upd3 = new ModelSelectionUpdater(m_OptionalizingTree, m_DR.getModel());
		m_OptionalizingTree.addMouseMotionListener(upd3);
		m_OptionalizingTree.addMouseListener(upd3);
		m_OptionalizingTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_OptionalizingTree.getSelectionPath();
				// Delete is enabled for any selection; the three set actions follow what the node
				// allows.
				m_OptionalizingPanelDel.setEnabled(path != null);
				if (path != null && (path.getLastPathComponent() instanceof Node)) {
					Node n = (Node) path.getLastPathComponent();
					m_OptionalizingPanelSetPrognosis.setEnabled(n.canSetPrognosis());
					m_OptionalizingPanelSetPrice.setEnabled(n.canSetCostEstimate());
					m_OptionalizingPanelSetPhase.setEnabled(n.canSetPhase());
				} else {
					m_OptionalizingPanelSetPrognosis.setEnabled(false);
					m_OptionalizingPanelSetPrice.setEnabled(false);
					m_OptionalizingPanelSetPhase.setEnabled(false);
				}
				Object selection = (path != null) ? path.getLastPathComponent() : null;
				if (selection instanceof Option) {
					setSelectedOption((Option) selection);
				}
				if (selection instanceof Treatment) {
					Treatment t = (Treatment) selection;
					setupDetailing(t, true, true, false);
				}
			}

		});
		m_OptionsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				// Add Option To Plan needs a Plan selected in the planning tree and an Option in
				// the options tree. This listener and the planning listener both check it, because
				// either selection can change.
				TreePath path = m_PlanningTree.getSelectionPath();
				TreePath path2 = m_OptionsTree.getSelectionPath();
				if (path != null && path2 != null) {
					if (path.getLastPathComponent() instanceof Plan && path2.getLastPathComponent() instanceof Option) {
						m_OptionToPlan.setEnabled(true);
					} else {
						m_OptionToPlan.setEnabled(false);
					}
				} else {
					m_OptionToPlan.setEnabled(false);
				}
				path2 = m_OptionsTree.getSelectionPath();
				if (path2 != null && path2.getLastPathComponent() instanceof Treatment) {
					Treatment t = (Treatment) path2.getLastPathComponent();
					setupDetailing(t, true, true, false);
				}
				if (path2 != null && path2.getLastPathComponent() instanceof Option) {
					setSelectedOption((Option) path2.getLastPathComponent());
				}
			}

		});

		// Shared by the long and the short planning tree.
		TreeSelectionListener planningTreeListener = new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_PlanningTree.getSelectionPath();
				TreePath path2 = m_OptionsTree.getSelectionPath();
				m_PlanningPanelDel.setEnabled(path != null);
				if (path != null && path2 != null) {
					if (path.getLastPathComponent() instanceof Plan && path2.getLastPathComponent() instanceof Option) {
						m_OptionToPlan.setEnabled(true);
					} else {
						m_OptionToPlan.setEnabled(false);
					}
				} else {
					m_OptionToPlan.setEnabled(false);
				}
				// In short mode, Add Problem To Plan needs a Plan selected here and a Problem in
				// the short source tree.
				if (TreatmentPlanDataModel.m_IsShort) {// short
					if (path != null && path.getLastPathComponent() instanceof Plan) {
					}
					path2 = m_ShortSourceTree.getSelectionPath();
					m_PlanningPanelDel.setEnabled(path != null);
					if (path != null && path2 != null) {
						if (path.getLastPathComponent() instanceof Plan &&
								path2.getLastPathComponent() instanceof Problem) {
							m_ProblemToPlan.setEnabled(true);
						} else {
							m_ProblemToPlan.setEnabled(false);
						}
					} else {
						m_ProblemToPlan.setEnabled(false);
					}
				}
				boolean sel = false;
				if (path != null && path.getLastPathComponent() instanceof Plan) {
					sel = true;
					// used in short view to show what is in the selected plan
					if (TreatmentPlanDataModel.m_IsShort) {
						m_DataModel.setSelectedShortPlan((Plan) path.getLastPathComponent());
					}
				}
				m_PlanningPanelSelect.setEnabled(sel);
				if (path != null && path.getLastPathComponent() instanceof Treatment) {
					Treatment t = (Treatment) path.getLastPathComponent();
					// Set Phase in the short view is enabled for top-level treatments only.
					if (t.m_TParent == null) {
						m_ShortPlanSetPhase.setEnabled(true);
					}
					if (TreatmentPlanDataModel.m_IsShort) {
						setupDetailing(t, true, false, false);
					} else {
						setupDetailing(t, true, true, false);
					}
				} else {
					m_ShortPlanSetPhase.setEnabled(false);
					if (path != null && path.getLastPathComponent() instanceof Node) {
						// update tooth table selection
						ADentalNote note = ((Node) path.getLastPathComponent()).getNote();
						if (note != null) {
							m_DR.getModel().setSelection(note.getSelection());
						}
					}

				}

				// Once the selection is handled, a nodes-changed event is fired for every plan in
				// the planning model, and the table is revalidated and repainted so plan rows are
				// re-measured.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (Plan p : m_DataModel.m_Plans) {
							((PlanBaseTreeModel) m_DataModel.getPlanningTree()).getPathTo(p);
							if (((PlanBaseTreeModel) m_DataModel.getPlanningTree()).getPathTo(p) != null) {
								TreeModelEvent ev = ((PlanBaseTreeModel) m_DataModel.getPlanningTree()).createEvent(p);
								if (ev != null) {
									((PlanBaseTreeModel) m_DataModel.getPlanningTree()).fireTreeNodesChanged(ev);
								}
							}
						}
						m_PlanningTreeTable.invalidate();
						m_PlanningTreeTable.revalidate();
						m_PlanningTreeTable.repaint();
					}
				});
			}

		};
		m_LongPlanningTree.getSelectionModel().addTreeSelectionListener(planningTreeListener);
		m_ShortPlanningTree.getSelectionModel().addTreeSelectionListener(planningTreeListener);

		m_PListTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_PListTree.getSelectionPath();
				boolean en = (path != null);
				// With no selection the enabled states are left as they were.
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
						} else if (o instanceof NonProblem || o instanceof TreatedProblem) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
						} else if (o instanceof Problem) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(true);
						} else {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
						}
					}
				}
			}

		});

		m_PSourceTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_PSourceTree.getSelectionPath();
				boolean en = (path != null);
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						} else if (o instanceof NonProblem || o instanceof TreatedProblem) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						} else {
							if (o instanceof Problem) {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(true);
							} else {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(false);
							}
							// Add Problem To Group needs exactly one selection in the grouping
							// tree.
							if (m_GroupingTree.getSelectionCount() == 1) {
								m_ProblemToGroup.setEnabled(true);
							} else {
								m_ProblemToGroup.setEnabled(false);
							}
						}
					}
				}
			}

		});
		m_ShortSourceTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}
				TreePath path = m_ShortSourceTree.getSelectionPath();
				boolean en = (path != null);
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToPlan.setEnabled(false);
						} else if (o instanceof NonProblem || o instanceof TreatedProblem) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
							m_ProblemToPlan.setEnabled(false);
						} else {
							if (o instanceof Problem) {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(true);
							} else {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(false);
							}
							// Add Problem To Plan needs exactly one selection in the planning
							// tree.
							if (m_PlanningTree.getSelectionCount() == 1) {
								m_ProblemToPlan.setEnabled(true);
							} else {
								m_ProblemToPlan.setEnabled(false);
							}
						}
					}
				}
			}

		});

		m_SourceTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_SourceTree.getSelectionPath();
				boolean en = (path != null);
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						} else if (o instanceof NonProblem || o instanceof TreatedProblem) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						} else {
							if (o instanceof Problem) {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(true);
							} else {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(false);
							}
							if (m_GroupingTree.getSelectionCount() == 1) {
								m_ProblemToGroup.setEnabled(true);
							} else {
								m_ProblemToGroup.setEnabled(false);
							}
						}
					}
				}
			}

		});

		problemsPage.setPreferredSize(new Dimension(1000, 1000));

		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		mainLevel = new JTabbedPane() {
		};
		mainLevel.getModel().addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent ce) {
				int ind = mainLevel.getSelectedIndex();
				// Only a real change of tab is handled. The previous tab is stored in m_LastTab
				// before m_CurTab moves on. The options page's shown handler reads m_LastTab to
				// know it was entered from step 2.
				if (ind != m_CurTab) {
					m_LastTab = m_CurTab;
					// The diagnoses reminder appears only when moving forward from step 1 to a
					// later step, in edit mode, with an open plan that is not approved.
					if (m_LastTab == 1 /* Problem List */
					&& ind > 1 /* allow to select next tab */
					&& !m_ViewMode && m_TheCPlan != null && !m_TheCPlan.m_Approved) {
						TreatmentPlanDataModel
								.showInfo(
										"Check that all relevant Diagnoses have been entered\nbefore proceeding to Step 2 or further.",
										"Check Diagnoses");
					}
					m_CurTab = ind;

					// Tab indexes follow the addTab order below: 0 list, 1 problem list, 2
					// grouping, 3 options, 4 alternative plans, 5 detailing, 6 sequence. Short
					// plans show plan content on tabs 2 and 3, long plans on tabs 3 to 6.
					if (TreatmentPlanDataModel.m_IsShort) {
						if (ind == 2 || ind == 3) {
							showPlanContent(true);
						} else {
							showPlanContent(false);
						}
					} else if (ind == 3 || ind == 4 || ind == 5 || ind == 6) {
						showPlanContent(true);
					} else {
						showPlanContent(false);
					}

					// Leaving for any step tab saves on a separate thread, so the tab switch is
					// not held up. Returning to the plan list (tab 0) saves on the event thread
					// under a wait cursor, so the list is rebuilt from the saved state before it
					// is seen.
					if (ind != 0) {
						Thread planSave = new Thread(new Runnable() {
							@Override
							public void run() {
								// if saving in another thread wait for it to finish
								if (m_SavingPlan) {
									// A save already in progress, such as the one around Start New
									// Plan, is waited for by polling every 100 ms, at most 100
									// times, which is about 10 seconds. After that the save goes
									// ahead even if the flag is still set.
									RxLogWriter.LOG.debug("TreatmentPlanPanel:planSave:waiting...");
									int c = 0;
									do {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										c++;
									} while (m_SavingPlan && c < 100);// wait
								}
								savePlan(true, null, false);
								resetPlanListTable();
							}
						});
						planSave.start();
					} else {
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						savePlan(true, null, false);
						resetPlanListTable();
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}

				}
			}

		});
		// Any hierarchy change of the tab pane saves the open plan, for example being added,
		// removed, shown or hidden. Nothing is saved while no plan is open.
		mainLevel.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent he) {
				if (m_TheCPlan == null) {
					return;
				}
				savePlan(false, null, false);
				resetPlanListTable();
			}
		});

		add(mainLevel);

		m_PlanList = new JPanel();
		m_PlanList.setLayout(new BoxLayout(m_PlanList, BoxLayout.Y_AXIS));
		JPanel m_PlanListButtons = new JPanel();
		m_PlanListButtons.setBackground(LAFConstants.TAB_BLUE);
		m_PlanListButtons.setLayout(new BoxLayout(m_PlanListButtons, BoxLayout.X_AXIS));

		AbstractAction m_Edit = new AbstractAction("Edit") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// One action serves both the View and Edit buttons. Only a click whose source is
				// m_EditPlan leaves view mode; any other source opens the plan read-only.
				m_ViewMode = true;// default to view mode
				if (e.getSource() == m_EditPlan) {
					// if the edit button is pressed its edit mode
					RxLogWriter.LOG.debug("TreatmentPlanPanel:EditPlan:EDIT MODE");
					m_ViewMode = false;
				}
				int i = m_PlanListTable.getSelectedRow();
				if (i < 0) {
					return;
				}

				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				// Approved plans can be viewed but are never opened for editing.
				if (!m_ViewMode && plan.m_Approved) {
					TreatmentPlanDataModel.showInfo(
							"Select one of the unapproved Plans in the Plan List to edit.",
							"Select An Unapproved Plan To Edit");
					return;
				}
				RxLogWriter.LOG.debug("Editing version saved on:" + RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate())
						+ " " + RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()));
				m_TheCPlan = plan;
				// now replay the treatment list
				resetPlan(true/* complete reset */, m_TheCPlan.m_PlanType > 1,
						m_TheCPlan.m_PlanType);
				// Order matters here: the model is first fully reset for the plan's type, short
				// when the type is above 1. Then the oral status is parsed and the recorded steps
				// are replayed onto the fresh model.
				parseOralStatus();
				replayPlan();
				// Moving to step 1 fires the tab change listener, so opening a plan also saves it
				// in the background.
				mainLevel.setSelectedIndex(1);
				handleButtonAvailability();
			}

		};
		AbstractAction m_Delete = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i < 0) {
					return;
				}
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				// Approved or partially accepted plans are never deleted.
				if (plan.m_Approved || partiallyAccepted(plan)) {
					TreatmentPlanDataModel.showInfo(
							"Select one of the unapproved Plans in the Plan List to delete.",
							"An Approved Plan Can Not Be Deleted");
					return;
				}
				// confirm deletion
				int r = JOptionPane.showConfirmDialog(m_Panel, "Deleting a plan is irreversible.",
						"Delete Plan " + plan.m_Plan.getPlanTitle() + "?",
						JOptionPane.OK_CANCEL_OPTION);
				if (r == JOptionPane.CANCEL_OPTION) {
					return;
				}

				boolean openplandel = false;

				// delete the plan together with the other plans of its history
				LinkedList<TreatmentPlan> removetps = new LinkedList<TreatmentPlan>();
				// A plan with a positive reference belongs to a history chain. Every plan whose ID
				// equals that reference, or whose own reference equals it, is deleted, the chain's
				// root included. A reference of 0 or less deletes only this plan.
				if (plan.m_Plan.getPlanRef() > 0) {
					for (TreatmentPlan tp : m_AllPlans) {
						if (tp.getPlanID() == plan.m_Plan.getPlanRef()
								|| tp.getPlanRef() == plan.m_Plan.getPlanRef()) {
							m_UserCPlans.remove(Integer.valueOf(tp.getPlanID()));
							m_DR.deleteTreatmentPlan(tp);
							removetps.add(tp);
						}
					}
					m_AllPlans.removeAll(removetps);
				} else {
					m_DR.deleteTreatmentPlan(plan.m_Plan);
					m_UserCPlans.remove(Integer.valueOf(plan.m_Plan.getPlanID()));
					m_AllPlans.remove(plan.m_Plan);
				}
				m_CurrentCPlanList.remove(plan);
				// When the open plan was deleted, the last remaining plan in the list is opened,
				// in view mode if it is approved. With no plans left the model is reset to an
				// empty long general plan of type 1.
				if (m_TheCPlan == plan) {

					if (m_CurrentCPlanList.size() > 0) {
						// select most recent plan and display it
						m_TheCPlan = m_CurrentCPlanList.getLast();
						m_ViewMode = m_TheCPlan.m_Approved;
						handleButtonAvailability();
						resetPlan(true/* complete reset */, m_TheCPlan.m_PlanType > 1,
								m_TheCPlan.m_PlanType);
						parseOralStatus();
						replayPlan();
					} else {
						// delete removed all plans
						m_TheCPlan = null;
						resetPlan(true, false, 1);
						parseOralStatus();
					}
				}
				resetPlanListTable();
			}

		};

		// Index i here is plan type i + 1, and only index 0 gives a long plan. The current plan
		// type box uses the same list, and Select As Current Plan sets that box to plan type - 1,
		// so all three must keep this order.
		final JComboBox m_PlanTypes = new JComboBox(new String[] { "6 Step General", "3 Step Specific Ortho",
				"3 Step Specific Perio", "3 Step Specific Endo", "3 Step General", "4 Step General" });

		AbstractAction m_Start = new AbstractAction("Start New Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				Object[] options = { "Start", "Cancel" };
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), null,
						"Start New " + m_PlanTypes.getSelectedItem() + " Plan", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n == 1 || n == JOptionPane.CANCEL_OPTION) {
					return;
				}
				m_ViewMode = false;// must be in edit mode when starting a new plan
				boolean shortplan = false;
				int planType = 1;
				// For example, "3 Step Specific Perio" is index 2 and gives a short plan of type
				// 3.
				if (m_PlanTypes.getSelectedIndex() == 1) {
					shortplan = true;
					planType = 2;
				}
				if (m_PlanTypes.getSelectedIndex() == 2) {
					shortplan = true;
					planType = 3;
				}
				if (m_PlanTypes.getSelectedIndex() == 3) {
					shortplan = true;
					planType = 4;
				}
				if (m_PlanTypes.getSelectedIndex() == 4) {
					shortplan = true;
					planType = 5;
				}
				if (m_PlanTypes.getSelectedIndex() == 5) {
					shortplan = true;
					planType = 6;
				}
				resetPlan(true, shortplan, planType);

				m_PlanSteps = new LinkedList<PlanStepUnit>();
				// The name uses m_Date, which is captured once when the panel is built, not when
				// the button is pressed.
				String planname = "Plan " + RxTimeTools.formatDate(m_Date);

				// Held true while the plan record and its attributes are created, so a background
				// save started by a tab change waits for it.
				m_SavingPlan = true;
				m_SavedPlanSteps = m_PlanSteps;
				// New plans are stored with reference 0. The plan list delete action treats a
				// positive reference as membership in a history chain.
				TreatmentPlan newPlan = m_DR.createTreatmentPlan(planname,
						m_CPatient.getPerson().getPersonID(), 0);
				// On a failed insert only a log line is written and m_TheCPlan is left unchanged.
				if (newPlan != null) {
					m_AllPlans.add(newPlan);
					PlanStepUnit u = new PlanStepUnit();
					LinkedList<PlanAttr> attrs = u.toAttrs(m_PlanSteps, newPlan);
					CTreatmentPlan newCPlan = new CTreatmentPlan(newPlan, attrs, null, null);
					m_TheCPlan = newCPlan;
					m_CurrentCPlanList.add(newCPlan);
					PlanAttr type = new PlanAttr();
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					// Attribute type 400 stores the plan type in its int value, and the plan's own
					// m_PlanType is set to match.
					type.setAttrType(400);
					type.setIntValue(TreatmentPlanDataModel.m_PlanType);
					newCPlan.m_PlanType = TreatmentPlanDataModel.m_PlanType;
					attrs.add(type);
					m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				} else {
					RxLogWriter.LOG.debug("TreatmentPlanPanel:Start New Plan:error inserting new TreatmentPlan");
				}
				m_SavingPlan = false;
				resetPlanListTable();
				expandAll();
				// Selecting step 1 fires the tab change listener, which saves the new plan in the
				// background.
				mainLevel.setSelectedIndex(1);
				handleButtonAvailability();
			}
		};
		AbstractAction m_Help = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				Component f = c.getParent();
				if (f != null) {
					f = f.getParent();
					if (f != null) {
						// The list help is shown on the button's grandparent, which is the plan
						// list panel holding the button bar.
						listhelpshower.show(f);
						f.removeComponentListener(listhelpshower);
					}
				}
			}
		};
		m_Help.setEnabled(true);

		AbstractAction m_PrintC;
		m_PrintC = new AbstractAction("Print Consent Form") {
			public void actionPerformed(ActionEvent e) {

			}
		};
		m_PrintC.setEnabled(false);

		AbstractAction m_PrintP;
		m_PrintP = new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) {
				Plan plan = m_DataModel.getCurrentPlan();
				if (plan == null) {
					TreatmentPlanDataModel
							.showInfo(
									"There is no Current Plan selected.  You can select the Current Plan in Step 2 or 4.",
									"No Current Plan to Print");
					return;
				}
				PrintPlan p = new PrintPlan(m_TheCPlan.m_Plan, plan, m_DataModel.m_Visits, m_DetailSelectedPlanTreeTable,
						m_DR, m_TheCPlan.m_PlanApproversS);
				p.print();
			}

		};
		m_PrintP.setEnabled(true);

		AbstractAction m_CopyP;
		m_CopyP = new AbstractAction("Copy") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i < 0) {
					return;
				}

				CTreatmentPlan plan = m_CurrentCPlanList.get(i);

				Object[] options = { "Copy", "Cancel" };
				String version = ("Create a copy of the plan " + plan.m_Plan.getPlanTitle());
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), version, "Copy Plan",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n == 1 || n == JOptionPane.CANCEL_OPTION) {
					return;
				}

				// The selected plan is both the base and the source of the copy, and the new title
				// gets the prefix "Copy of".
				copyPlan(plan, plan, "Copy of");

				mainLevel.setSelectedIndex(1);// go to step 1
				resetPlanListTable();
				handleButtonAvailability();
			}
		};
		m_CopyP.setEnabled(true);

		AbstractAction m_RenameP;
		m_RenameP = new AbstractAction("Rename") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i < 0) {
					return;
				}

				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				String inputs;
				inputs = new String(plan.m_Plan.getPlanTitle());
				String[] vals = null;
				Object uinput = JOptionPane.showInputDialog(m_Panel, null, "Rename Plan",
						JOptionPane.QUESTION_MESSAGE, null, vals, inputs);

				// if we have a good input go back and see what the user typed
				// otherwise nothing happens
				if (uinput != null && uinput instanceof String) {
					String output = (String) uinput;
					// Blank or unchanged titles are ignored. The title is stored as typed, without
					// trimming, and written through at once.
					if (output != null && output.trim().length() > 0 && !output.equals(plan.m_Plan.getPlanTitle())) {
						plan.m_Plan.setPlanTitle(output);
						m_DR.updateTreatmentPlan(plan.m_Plan, true);
						resetPlanListTable();
					}
				}
			}
		};
		m_RenameP.setEnabled(true);

		AbstractAction m_Revert;
		m_Revert = new AbstractAction("Revert") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i < 0) {
					return;
				}

				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				LinkedList<TreatmentPlan> planList = m_DR.getPlanHistory(plan.m_Plan);
				if (planList.size() > 0) {
					// let the user select the version of the plan
					Object[] possibilities = new Object[planList.size() - 1];
					// The arrays hold one entry fewer than the history, on the rule that the
					// selected plan appears in it exactly once. That plan is the entry left out.
					Integer[] planids = new Integer[planList.size() - 1];
					int index = 0;
					for (TreatmentPlan p : planList) {
						if (p.getPlanID() != plan.m_Plan.getPlanID()) {
							m_DR.getDentalNotesMgr();
							possibilities[index] = "Id: " + p.getPlanID() + " " + p.getPlanTitle()
									+ " Last saved at: " + RxTimeTools.formatDate(p.getUpdatedDate()) + " "
									+ RxTimeTools.formatTime(p.getUpdatedTime()) + " By: "
									+ DentalNotesMgr.getName(p.getUpdatedBy());
							planids[index] = p.getPlanID();
							index++;
						}
					}
					// An index of 0 means the history held only the selected plan.
					if (index == 0) {
						JOptionPane.showMessageDialog(m_Panel, "No old plans to revert to");
						return;
					}

					Object uinput = JOptionPane.showInputDialog(m_Panel, null,
							"Choose a savepoint to revert to (This will create a copy)", JOptionPane.WARNING_MESSAGE,
							null, possibilities, null);
					if (uinput != null && uinput instanceof String) {
						String output = (String) uinput;
						if (output != null && output.trim().length() > 0) {
							int planid = 0;
							// The chosen version is found again by comparing display strings, so
							// two entries with identical text resolve to the first.
							for (int j = 0; j < possibilities.length; j++) {
								if (possibilities[j].equals(uinput)) {
									planid = planids[j].intValue();
									break;
								}
							}
							// find the selected plan
							TreatmentPlan targetPlan = null;
							for (TreatmentPlan pl : planList) {
								if (pl.getPlanID() == planid) {
									targetPlan = pl;
									break;
								}
							}
							if (targetPlan == null) {
								return;
							}
							// load the selected plan
							LinkedList<PlanAttr> attrs = m_DR.getPlanAttrs(targetPlan);
							CTreatmentPlan toBeCopied = new CTreatmentPlan(targetPlan, attrs, null, null);
							// Reverting never rewrites history: the chosen version is copied into
							// a new plan titled with the prefix "Reverted".
							copyPlan(plan, toBeCopied, "Reverted");
							resetPlanListTable();
							handleButtonAvailability();
						}
					}
				}
			}
		};
		m_Revert.setEnabled(true);

		AbstractAction m_ApproveP;
		m_ApproveP = new AbstractAction("Approve Plan") {

			public void actionPerformed(ActionEvent e) {
				m_ViewMode = false;

				CTreatmentPlan p;
				int row = m_PlanListTable.getSelectedRow();
				if (row < 0) {
					return;
				}
				p = m_CurrentCPlanList.get(row);

				boolean iscurrent = false;
				// Only the plan open in the editor can be approved, because treatments and phases
				// are read from the live data model.
				if (p.equals(m_TheCPlan)) {
					iscurrent = true;
				} else {
					iscurrent = false;
				}

				Plan cp;
				if (!iscurrent) {
					JOptionPane
							.showMessageDialog(m_Panel,
									("<html>Use <i>View</i> or <i>Edit</i> to open a Plan."),
									"Only the currently Opened Plan can be approved", JOptionPane.INFORMATION_MESSAGE);
					return;
				} else {
					// give a warning about all non phased treatments
					String nonphaseds = "";
					cp = m_DataModel.getCurrentPlan();
					boolean nonphased = false;
					int count = 0;
					for (Treatment t : cp.m_Treatments) {
						// Treatments with no phase or with phase "n/a" count as non-phased. At
						// most 11 are listed, then "..."; for example, 15 non-phased treatments
						// show the first 11.
						if (t.getPhase() == null || t.getPhase().equals("n/a")) {
							nonphased = true;
							nonphaseds += printTreatment(t) + "\n";
							if (++count > 10) {
								nonphaseds += "...\n";
								break;
							}
						}
					}
					if (nonphased) {
						int i = JOptionPane
								.showConfirmDialog(
										m_Panel,
										"The Current Plan Contains the following Non-Phased Treatments:\n\n"
												+ nonphaseds
												+ "\nAre You sure you want to Approve this Plan?",
										"Plan Contains Non-Phased Treatments", JOptionPane.YES_NO_OPTION);
						if (i == JOptionPane.NO_OPTION) {
							return;
						}
					}
				}
				// approve phases that need approval
				LinkedList<Treatment> trs = TreatmentPlanDataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(),
						1);
				// The help text names the phase the approval will cover, using the same empty
				// check that picks phasetocheck below.
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan");
				m_DR.getApproveDialog().setHelpText(
						"<html>Authorize Approval for this Treatment Plan:"
								+ RxTimeTools.formatDate(p.m_Plan.getUpdatedDate()) + " " + p.m_Plan.getPlanTitle()
								+ ".<br>Only <b>" + (trs.isEmpty() ? "Phase Two" : "Phase One")
								+ "</b> Treatments included will be approved at this time.");
				// Approval needs a user from the approve dialog who holds permission 100. A null
				// result ends the action silently, and a user without the permission gets an
				// error. The same person may approve a plan only once.
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				if (user == null || !user.hasPermission(100)) {
					if (user != null) {
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), "User '" + user.getName()
								+ "' does not have the rights necessary\nto approve clinical info.",
								"No Approve Clinical Info rights error", JOptionPane.ERROR_MESSAGE);
					}
					return;
				} else {
					// check if allready approved
					if (p.isApprovedBy(user.getPersonID())) {
						m_DR.getDentalNotesMgr();
						JOptionPane.showMessageDialog(m_Panel, null,
								"Plan Already Approved By " + DentalNotesMgr.getName(user.getPersonID()),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}

					LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();

					int phasetocheck = 1;
					// Only one phase is approved per run: phase 1, or phase 2 when phase 1 has no
					// treatments. Other phases go through Approve Phase on the current plan tab.
					if (trs.isEmpty()) {
						phasetocheck = 2;
					}
					for (Treatment t : cp.m_Treatments) {
						// Treatments with no phase are skipped. The phase text is turned into a
						// number by Node.phaseToInt.
						if (t.getPhase() == null) {
							continue;
						}
						int phase = Node.phaseToInt(t.getPhase());
						if (phase == phasetocheck) {
							t.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());

							PlanAttr type = new PlanAttr();
							type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
							// Each approved treatment gets an attribute of type 300 +
							// ADD_APPROVAL, holding its ID and the text "date;time;person", for
							// example "<date>;<time>;42" for person 42. Approve Phase writes the
							// same layout.
							type.setAttrType(300 + PlanStepType.ADD_APPROVAL.intValue());
							type.setIntValue(t.getID());
							type.setStringValue(RxTimeTools.getDateInt() + ";" + RxTimeTools.getTimeInt() + ";"
									+ user.getPersonID());
							attrs.add(type);
						}
					}

					// now at the end set the plan as approved
					PlanAttr type = new PlanAttr();
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					// The plan-level approval is written last: the date in the int value, the time
					// in the double value and the approver ID as text.
					type.setAttrType(300 + PlanStepType.SET_APPROVED.intValue());
					type.setIntValue(RxTimeTools.getDateInt());
					type.setDoubleValue(RxTimeTools.getTimeInt());
					type.setStringValue("" + user.getPersonID());
					attrs.add(type);
					// The approvers for the whole plan (phase 0) and for the checked phase are
					// then recorded. They reuse the date and time stored in this attribute, so the
					// plan and the stored record agree.
					m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
					// set the approvers of the entire plan and of the checked phase
					m_TheCPlan.addApprover(0,
							user.getPersonID(), type.getIntValue(), (int) type.getDoubleValue());
					m_TheCPlan.addApprover(phasetocheck,
							user.getPersonID(), type.getIntValue(), (int) type.getDoubleValue());

					resetPlanListTable();
				}
			}
		};
		m_ApproveP.setEnabled(false);

		m_PlanListApprovePlan = m_ApproveP;
		m_PlanListDeletePlan = m_Delete;
		m_PlanListRenamePlan = m_RenameP;
		m_PlanListRevertPlan = m_Revert;

		Dimension dS = new Dimension(2, 0);
		Dimension dSep = new Dimension(12, 0);

		JButton m_StartPlan = new JButton(m_Start);
		m_PlanListButtons.add(m_PlanTypes);
		m_PlanListButtons.add(Box.createRigidArea(dS));
		m_PlanListButtons.add(m_StartPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));

		// View and Edit share one action. The View button only overrides the text, and the action
		// tells the two apart by the event source.
		m_ViewPlan = new JButton(m_Edit);
		m_ViewPlan.setText("View");
		m_PlanListButtons.add(m_ViewPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		m_EditPlan = new JButton(m_Edit);
		m_PlanListButtons.add(m_EditPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_CopyPlan = new JButton(m_CopyP);
		m_PlanListButtons.add(m_CopyPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));

		JButton m_RenamePlan = new JButton(m_RenameP);
		m_PlanListButtons.add(m_RenamePlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));

		JButton m_RevertPlan = new JButton(m_Revert);
		m_PlanListButtons.add(m_RevertPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		m_PlanListButtons.add(Box.createHorizontalGlue());
		JButton m_DeletePlan = new JButton(m_Delete);
		m_PlanListButtons.add(m_DeletePlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_PrintPlan = new JButton(m_PrintP);
		m_PlanListButtons.add(m_PrintPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_ApprovePlan = new JButton(m_ApproveP);
		m_PlanListButtons.add(m_ApprovePlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_ContextHelp = new JButton(m_Help);
		m_PlanListButtons.add(m_ContextHelp);
		Dimension ddd = m_PlanListButtons.getPreferredSize();
		m_PlanListButtons.setPreferredSize(new Dimension(ddd.width, m_ContextHelp.getPreferredSize().height));
		// The bar is fixed to the help button's height and can stretch sideways up to 9999 pixels
		// in the vertical box.
		m_PlanListButtons.setMaximumSize(new Dimension(9999, m_ContextHelp.getPreferredSize().height));
		m_PlanList.add(m_PlanListButtons);
		JPanel m_PlanListTablePanel = new JPanel(new GridLayout());
		m_PlanListScrollPane = new JScrollPane();
		// Fills m_PlanListScrollPane, which must already exist.
		createPlanListTable();

		m_PlanListTablePanel.add(m_PlanListScrollPane);
		m_PlanList.add(m_PlanListTablePanel);

		m_DetailSelectedPlanPage = new JPanel();
		detailhelpshower.setParent(m_DetailSelectedPlanPage);
		m_DetailSelectedPlanPage.addComponentListener(detailhelpshower);
		m_SelectedPlanPage = new JPanel();
		progresshelpshower.setParent(m_SelectedPlanPage);
		m_SelectedPlanPage.addComponentListener(progresshelpshower);
		m_DetailSelectedPlanPage.setLayout(new BoxLayout(m_DetailSelectedPlanPage, BoxLayout.X_AXIS));
		m_SelectedPlanPage.setLayout(new BoxLayout(m_SelectedPlanPage, BoxLayout.X_AXIS));

		// tree table of the current plan with a tooltip for treatments
		m_SelectedPlanTreeTable = new JTreeTable(m_SelectedPlanTree) {
			// Tooltips appear only on treatment rows. They show the description, the creation
			// date, time and creator, and an approvals line once m_ApprovedDate is above 0.
			@Override
			public String getToolTipText(MouseEvent me) {
				int row = m_SelectedPlanTreeTable.rowAtPoint(me.getPoint());
				TreePath path = m_SelectedPlanTree.getPathForRow(row);
				if (path == null) {
					return null;
				}
				Object o = path.getLastPathComponent();
				if (o != null && o instanceof Treatment) {
					Treatment t = (Treatment) o;
					String tip = "<html><body><table><tr><td>";
					tip += t.m_PrettyPrint;
					tip += "</table>";
					tip += "<table><tr><th><div style=\"text-align:left\">";
					tip += "Created<td>" + RxTimeTools.formatDate(t.m_CreatedDate) +
							" " +
							RxTimeTools.formatTime(t.m_CreatedTime) +
							" " + DentalNotesMgr.getName(t.m_CreatedBy);
					if (t.m_ApprovedDate > 0) {
						tip += "<tr><th><div style=\"text-align:left\">" +
								"Approved<td>" + t.m_Approvals;
					}
					return tip;
				}
				return null;
			}
		};
		TreePanel selectedPlan = new TreePanel(m_SelectedPlanTreeTable, "Current Plan", new Action[] {
				m_ApprovePhase, m_PlanSetCompletion, null, m_ProgressHelp });
		TreatmentPlanTransferHandler m_SelectedPlanTreeTH = new TreatmentPlanTransferHandler(this,
				m_SelectedPlanTreeTable, DnDConstants.ACTION_COPY_OR_MOVE, "SelectedPlanTree");
		m_SelectedPlanTreeTable.setTransferHandler(m_SelectedPlanTreeTH);
		((BaseTreeModel) m_DataModel.getSelectedPlanTree()).setTreeTable(m_SelectedPlanTreeTable);

		selectedPlan.setAlignmentX(Component.LEFT_ALIGNMENT);
		selectedPlan.setAlignmentY(Component.TOP_ALIGNMENT);
		m_SelectedPlanPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SelectedPlanPage.setAlignmentY(Component.TOP_ALIGNMENT);
		m_SelectedPlanPage.add(selectedPlan);

		JPanel spbuttons = selectedPlan.getButtonPanel();

		// An overridden getToolTipText is only consulted after the table is registered with the
		// tooltip manager.
		ToolTipManager.sharedInstance().registerComponent(m_SelectedPlanTreeTable);

		m_CurrentPlanTypeComboBox = new JComboBox(new String[] { "6 Step General", "3 Step Specific Ortho",
				"3 Step Specific Perio", "3 Step Specific Endo", "3 Step General", "4 Step General" });

		spbuttons.add(m_CurrentPlanTypeComboBox, 0);

		spbuttons.add(Box.createHorizontalGlue(), 1);
		// Set before the listener is added below, so this initial selection does not try to switch
		// plans.
		m_CurrentPlanTypeComboBox.setSelectedIndex(0);

		m_CurrentPlanTypeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int ind = m_CurrentPlanTypeComboBox.getSelectedIndex();

				// Box index i stands for plan type i + 1; for example, index 2 is type 3. This
				// early return also absorbs the programmatic setSelectedIndex from Select As
				// Current Plan, which sets the box to the type already current.
				if (TreatmentPlanDataModel.m_PlanType - 1 == ind) {
					RxLogWriter.LOG.debug("TreatmentPlanPanel:m_CurrentPlanTypeComboBox:current plan type already selected:" + ind);
					return;
				}

				// find index in current index list
				int i = 0;

				int generalplan = -1;
				int orthoplan = -1;
				int perioplan = -1;
				int endoplan = -1;
				int generalshortplan = -1;
				int generalmidplan = -1;
				// For each plan type, the last plan in the list that carries a set-as-current
				// attribute is remembered by its list position. Types 0 and 1 both count as the
				// general plan.
				for (CTreatmentPlan ctp : m_CurrentCPlanList) {
					boolean foundcur = false;
					for (PlanAttr attr : ctp.m_Attrs) {
						if (attr.getAttrType() == 300 + PlanStepType.SET_AS_CURRENT.intValue()) {
							foundcur = true;
							break;
						}
					}
					if (foundcur) {
						int planType = ctp.m_PlanType;
						switch (planType) {
						case 0:
						case 1:
							generalplan = i;
							break;
						case 2:
							orthoplan = i;
							break;
						case 3:
							perioplan = i;
							break;
						case 4:
							endoplan = i;
							break;
						case 5:
							generalshortplan = i;
							break;
						case 6:
							generalmidplan = i;
							break;
						}
					}
					i++;
				}
				int masteri = -1;
				switch (ind) {
				case 0:
					masteri = generalplan;
					break;
				case 1:
					masteri = orthoplan;
					break;
				case 2:
					masteri = perioplan;
					break;
				case 3:
					masteri = endoplan;
					break;
				case 4:
					masteri = generalshortplan;
					break;
				case 5:
					masteri = generalmidplan;
					break;
				}
				if (masteri < 0) {
					JOptionPane.showMessageDialog(SwingUtilities.getRootPane(m_Panel),
							"Choose another plan type or create a new plan of this type.",
							"No Current Plan of Selected Type found", JOptionPane.ERROR_MESSAGE);
					m_CurrentPlanTypeComboBox.setSelectedIndex(ind);
					return;
				}

				Object[] options = { "Continue", "Cancel" };
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), null, "Change Current Plan",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n == 1 || n == JOptionPane.CANCEL_OPTION) {
					return;
				}

				// Switching by plan type always opens the found plan in edit mode and moves to
				// step 1. That also triggers a background save through the tab change listener.
				m_ViewMode = false;
				m_TheCPlan = m_CurrentCPlanList.get(masteri);
				resetPlan(true/* complete reset */, m_TheCPlan.m_PlanType > 1,
						m_TheCPlan.m_PlanType);
				parseOralStatus();
				replayPlan();
				mainLevel.setSelectedIndex(1);
			}
		});
		m_DetailSelectedPlanTreeTable = new JTreeTable(m_DetailSelectedPlanTree);
		TreePanel currentPlan = new TreePanel(m_DetailSelectedPlanTreeTable, "Current Plan", new Action[] {
				m_PlanSetPrognosis, m_PlanSetEstimate, m_PlanSetPhase, null, m_PlanDel, null, m_FindSite, m_DetailHelp });
		m_DetailSelectedPlanPage.add(currentPlan);
		TreatmentPlanTransferHandler m_DetailSelectedPlanTreeTH = new TreatmentPlanTransferHandler(this,
				m_DetailSelectedPlanTreeTable, DnDConstants.ACTION_COPY_OR_MOVE, "DetailSelectedPlanTree");
		m_DetailSelectedPlanTreeTable.setTransferHandler(m_DetailSelectedPlanTreeTH);
		((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree()).setTreeTable(m_DetailSelectedPlanTreeTable);

		// sequence/schedule tab
		m_SequenceSelectedPlanPage = new JPanel();
		sequencehelpshower.setParent(m_SequenceSelectedPlanPage);
		m_SequenceSelectedPlanPage.addComponentListener(sequencehelpshower);
		m_SequenceSelectedPlanPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SequenceSelectedPlanPage.setLayout(new BoxLayout(m_SequenceSelectedPlanPage, BoxLayout.X_AXIS));
		m_SequenceLeftTreeTable = new JTreeTable(m_SequenceLeftTree);
		TreePanel sequenceLeft = new TreePanel(m_SequenceLeftTreeTable, "Treatments", new Action[] {
				null, m_ScheduledTreatmentDel, m_TreatmentToVisit });
		TreatmentPlanTransferHandler m_SequenceLeftTreeTH = new TreatmentPlanTransferHandler(this,
				m_SequenceLeftTreeTable, DnDConstants.ACTION_COPY_OR_MOVE, "SequenceLeftTree");
		m_SequenceLeftTreeTable.setTransferHandler(m_SequenceLeftTreeTH);
		((BaseTreeModel) m_DataModel.getSequenceLeftTree()).setTreeTable(m_SequenceLeftTreeTable);

		JPanel slbuttons = sequenceLeft.getButtonPanel();

		m_ShowDetailCheckBox = new JCheckBox(m_ShowDetail);
		slbuttons.add(m_ShowDetailCheckBox, 1);
		// As with the discipline box, setSelected does not fire the action, so the model's detail
		// setting is left as it is.
		m_ShowDetailCheckBox.setSelected(true);
		// Both the table and its tree allow discontiguous multi-selection, so several treatments
		// can be added to a visit at once.
		m_SequenceLeftTreeTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_SequenceLeftTree.getSelectionModel().setSelectionMode(
				javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		m_SequenceRightTreeTable = new JTreeTable(m_SequenceRightTree);
		TreePanel sequenceRight = new TreePanel(m_SequenceRightTreeTable, "Appointments", new Action[] {
				m_SequenceAdd, m_SequenceDel, null, m_VisitSetDate, null, m_FindSite, m_SequenceHelp });
		TreatmentPlanTransferHandler m_SequenceRightTreeTH = new TreatmentPlanTransferHandler(this,
				m_SequenceRightTreeTable, DnDConstants.ACTION_COPY_OR_MOVE, "SequenceRightTree");
		m_SequenceRightTreeTable.setTransferHandler(m_SequenceRightTreeTH);
		((BaseTreeModel) m_DataModel.getSequenceRightTree()).setTreeTable(m_SequenceRightTreeTable);

		sequenceSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		sequenceSplit.add(sequenceLeft);
		sequenceSplit.add(sequenceRight);
		m_SequenceSelectedPlanPage.add(sequenceSplit);

		// The tab change listener and the setSelectedIndex calls rely on these indexes. Only the
		// first five tabs get the blue background.
		mainLevel.addTab("List of Treatment Plans", m_PlanList);
		mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
		mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
		mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
		mainLevel.addTab("Step 4. Alternative Plans", plansPage);
		mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
		mainLevel.addTab("Step 6. Sequence/Schedule", m_SequenceSelectedPlanPage);
		mainLevel.setBackgroundAt(0, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(1, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(2, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(3, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(4, LAFConstants.TAB_BLUE);
		mainLevel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
			}
		});

		// A proportional divider location takes effect only once the split pane has a size, so it
		// is set from a resize event.
		problemListSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				problemListSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		problemsSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				problemsSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		optionsSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				optionsSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		plansSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				plansSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		shortPlansSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				shortPlansSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		sequenceSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				sequenceSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});

		listhelpshower.setParent(m_PlanList);
		m_PlanList.addComponentListener(listhelpshower);

		m_DetailSelectedPlanTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}
				TreePath path = m_DetailSelectedPlanTree.getSelectionPath();
				boolean delena = false;
				boolean setena = false;
				// Only treatments can be deleted here.
				if (path != null && path.getLastPathComponent() instanceof Treatment) {
					delena = true;
					Treatment t = (Treatment) (path.getLastPathComponent());
					setupDetailing(t, true, false, false);
				}
				if (path != null) {
					if (path.getLastPathComponent() instanceof Option
							|| path.getLastPathComponent() instanceof Plan
							|| path.getLastPathComponent() instanceof Treatment) {
						setena = true;
						// for a treatment the option it belongs to is selected as well
						if (path.getLastPathComponent() instanceof Treatment) {
							// Selecting a treatment also makes its parent option the selected
							// option.
							Treatment t = (Treatment) (path.getLastPathComponent());
							if (t.m_Parent instanceof Option) {
								m_DataModel.setSelectedOption((Option) t.m_Parent);
							}
						}
					} else {
						if (path.getLastPathComponent() instanceof Node) {
							ADentalNote note = ((Node) path.getLastPathComponent()).getNote();
							if (note != null) {
								m_DR.getModel().setSelection(note.getSelection());
							}
						}

					}
					if (path.getLastPathComponent() instanceof Option) {
						m_DataModel.setSelectedOption((Option) path.getLastPathComponent());
					}
					// An OptionHelper row stands for its option.
					if (path.getLastPathComponent() instanceof OptionHelper) {
						m_DataModel.setSelectedOption(((OptionHelper) path.getLastPathComponent()).getOption());
					}
				}

				m_PlanDel.setEnabled(delena);
				if (!setena) {
					m_PlanSetPrognosis.setEnabled(setena);
					m_PlanSetEstimate.setEnabled(setena);
					m_PlanSetPhase.setEnabled(setena);
				} else {
					if (path.getLastPathComponent() instanceof Node) {
						Node n = (Node) path.getLastPathComponent();
						m_PlanSetPrognosis.setEnabled(m_ViewMode ? false : n.canSetPrognosis());
						m_PlanSetEstimate.setEnabled(m_ViewMode ? false : n.canSetCostEstimate());
						m_PlanSetPhase.setEnabled(m_ViewMode ? false : n.canSetPhase());
					}
				}
			}

		});

		// Not gated by view mode, so progress can be followed while viewing.
		m_SelectedPlanTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_SelectedPlanTree.getSelectionPath();
				if (path != null && path.getLastPathComponent() instanceof Treatment) {
					Treatment t = (Treatment) (path.getLastPathComponent());
					// Child treatments are ignored.
					if (t.m_TParent != null) {
						RxLogWriter.LOG.debug("TreatmentPlanPanel:m_SelectedPlanTree selection listener:child treatment");
						return;
					}
					if (!t.m_Approved) {
						// An unapproved treatment is opened only for users holding permission 1 or
						// 171.
						if (!m_DR.getCUser().hasPermission(1) && !m_DR.getCUser().hasPermission(171)) {
							return;// could not alter this treatment
						}
						RxLogWriter.LOG.debug("TreatmentPlanPanel:m_SelectedPlanTree:non approved treatment with permission");
					}

					setupDetailing(t, false, false, false);

					// Only approved treatments can be marked completed.
					if (t.m_Approved) {
						m_PlanSetCompletion.setEnabled(true);
					}
				} else {
					if (path != null && path.getLastPathComponent() instanceof Node) {
						// update tooth table selection
						ADentalNote note = ((Node) path.getLastPathComponent()).getNote();
						if (note != null) {
							m_DR.getModel().setSelection(note.getSelection());
						}
					}

					m_PlanSetCompletion.setEnabled(false);
					// String rows are phase headers, the only rows Approve Phase accepts.
					if (path != null && path.getLastPathComponent() instanceof String) {
						m_ApprovePhase.setEnabled(true);
					} else {
						m_ApprovePhase.setEnabled(false);
					}
				}

			}

		});

		m_SequenceLeftTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_SequenceLeftTree.getSelectionPath();
				TreePath path2 = m_SequenceRightTree.getSelectionPath();
				boolean scheddel = false;
				if (path != null && path.getLastPathComponent() instanceof Treatment) {
					Treatment t = (Treatment) (path.getLastPathComponent());
					setupDetailing(t, true, false, true);
					scheddel = true;
				}
				m_ScheduledTreatmentDel.setEnabled(scheddel);

				// Add Treatment To Visit needs a Treatment on the left and a Visit on the right.
				// Both sequence listeners check this, because either selection can change.
				if (path != null && path.getLastPathComponent() instanceof Treatment && path2 != null
						&& path2.getLastPathComponent() instanceof Visit) {
					Treatment t = (Treatment) (path.getLastPathComponent());
					m_TreatmentToVisit.setEnabled(true);
				} else {
					m_TreatmentToVisit.setEnabled(false);
				}

			}

		});

		m_SequenceRightTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_SequenceLeftTree.getSelectionPath();
				TreePath path2 = m_SequenceRightTree.getSelectionPath();
				if (path != null && path.getLastPathComponent() instanceof Treatment && path2 != null
						&& path2.getLastPathComponent() instanceof Visit) {
					m_TreatmentToVisit.setEnabled(true);
				} else {
					m_TreatmentToVisit.setEnabled(false);
				}

				// With no selection on the right, the delete and date actions keep their state.
				if (path2 != null) {
					if (path2.getLastPathComponent() instanceof Visit || path2.getLastPathComponent() instanceof Treatment) {
						m_SequenceDel.setEnabled(true);
					} else {
						m_SequenceDel.setEnabled(false);
					}
					if (path2.getLastPathComponent() instanceof Visit) {
						m_VisitSetDate.setEnabled(true);
					} else {
						m_VisitSetDate.setEnabled(false);
					}
				}
			}

		});

		// The cast requires a tree UI derived from BasicTreeUI. The indent is both child indents
		// plus two collapsed icon widths plus 15 pixels; for example, indents of 7 and 13 with a 9
		// pixel icon give 7 + 13 + 18 + 15 = 53. The value is passed to every multi-line renderer.
		BasicTreeUI basicTreeUI = (BasicTreeUI) m_SourceTree.getUI();
		final int childident = basicTreeUI.getRightChildIndent() +
				basicTreeUI.getLeftChildIndent() +
				basicTreeUI.getCollapsedIcon().getIconWidth() * 2 + 15;
		m_PListTree.setCellRenderer(new MultiLineCellRenderer(problemListLeft.getScrollPane(), childident) {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {

				if (value instanceof String) {
					String v = (String) value;
					// Every discipline string shown must be a key of m_PListDisciplines. The count
					// reads "(1 item)" or "(n items)".
					int c = m_DataModel.m_PListDisciplines.get(v).size();
					value = v + " (" + c + (c == 1 ? " item)" : " items)");
				}

				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if (value instanceof Node && leaf) {
					if (c instanceof JLabel) {
						JLabel l = (JLabel) c;
						Node n = (Node) value;
						if (n instanceof NonProblem) {
							NonProblem np = (NonProblem) n;
							// Bridge findings are indented by three "&nbsp " per bridge level,
							// inserted after the first 15 characters of the label; level 2 inserts
							// six. The label text must be at least 15 characters long.
							if (np.m_BridgeInt > 0) {
								String t = (l.getText()).substring(0, 15);
								for (int ii = 0; ii < ((np.m_BridgeInt) * 3); ii++) {
									t += "&nbsp ";
								}
								t += l.getText().substring(15);
								l.setText(t);
							}
						}
						if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
							l.setText(l.getText() + " <b>" + m_ConsultText + n.getConsultText() + "</b>");
						}
						if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
							l.setText(l.getText() + " <b>" + m_NoteText + n.getNoteText() + "</b>");
						}
						// A finding already copied to the problem list gets the selected problem
						// icon. Such a finding is one whose ID matches a Problem's m_OldId.
						for (Problem p : m_DataModel.m_Problems) {
							if (p.m_OldId == n.getID()) {
								l.setIcon(ResDR.loadIcon("i_plan_selected_problem.png"));
								break;
							}
						}
					}
				}
				return c;
			}

		});
		MultiLineCellRenderer cellr = new MultiLineCellRenderer(problemsLeft.getScrollPane(), childident) {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof String) {
					String c[] = TreatmentPlanDataModel.getCategories();
					String parent = (String) value;
					String s = null;
					boolean known = false;
					// Category headers are compared by identity with the strings from
					// getCategories, so the tree must hold those same instances. c[2] is the
					// problem list header and is drawn bold.
					if (parent == c[2]) {
						s = "<html><b>" + (String) value + "</b>";
						known = true;
					} else {
						s = (String) value;
					}
					int i = 0;
					if (parent == c[0]) {
						i = m_DataModel.m_MedicalAlerts.size();
						known = true;
					}
					if (parent == c[1]) {
						i = m_DataModel.m_ChiefConcerns.size();
						known = true;
					}
					if (parent == c[2]) {
						i = m_DataModel.m_Problems.size();
						known = true;
					}
					if (parent == c[3]) {
						i = m_DataModel.m_Consultations.size();
						known = true;
					}
					if (parent == c[4]) {
						i = m_DataModel.m_Diagnoses.size();
						known = true;
					}
					if (parent == c[5]) {
						i = m_DataModel.m_Prognoses.size();
						known = true;
					}
					if (parent == c[6]) {
						i = m_DataModel.m_Etiologies.size();
						known = true;
					}
					if (parent == c[7]) {
						i = m_DataModel.m_TreatedProblems.size();
						known = true;
					}
					// For example, a known header with three entries gets "(3 items)" appended;
					// unknown strings get no count.
					if (known) {
						s += "(";
						s += (i == 1 ? "1 item)" : i + " items)");
						value = s;
					}
				}
				if (value instanceof Node) {
					Node n = (Node) value;
					if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
						nt += " <b>" + m_ConsultText + n.getConsultText() + "</b>";
					}
					if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
						nt += " <b>" + m_NoteText + n.getNoteText() + "</b>";
					}
					// Ungrouped highlighting applies to m_SourceTree only, and only after the user
					// chose "Show" in the options page warning.
					if (tree.equals(m_SourceTree) && ((value instanceof Problem) || (value instanceof ChiefConcern) ||
							(value instanceof Consultation) || (value instanceof Diagnosis)
							|| (value instanceof Prognosis) || (value instanceof Etiology))) {
						// mark the items that are not grouped yet
						boolean grouped = false;
						for (Group g : m_DataModel.m_Groups) {
							for (Node gn : g.m_Problems) {
								if (gn.getNote().equals(n.getNote())) {
									grouped = true;
									break;
								}
							}
							if (grouped) {
								break;
							}
						}
						if (!grouped && m_NonGroupedCanceled) {
							String y = sel ? "<font bgcolor=\"#e1e773\">" : "<font bgcolor=\"yellow\">";
							String o = n.toString();
							// The font tag goes after the first six characters, the length of
							// "<html>", so the node's text must start with that prefix.
							value = (o).substring(0, 6) + y + o.substring(6, o.length()) + "</font>" +
									nt;
						}
					}
				}
				value = value.toString() + nt;
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return c;
			}

		};
		m_SourceTree.setCellRenderer(cellr);
		m_ShortSourceTree.setCellRenderer(cellr);
		m_PSourceTree.setCellRenderer(cellr);
		m_GroupingTree.setCellRenderer(new MultiLineCellRenderer(problemsRight.getScrollPane(), childident) {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node) value;
					if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
						nt += " <b>" + m_ConsultText + n.getConsultText() + "</b>";
					}
					if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
						nt += " <b>" + m_NoteText + n.getNoteText() + "</b>";
					}
				}

				if (value instanceof Group) {
					Group group = (Group) value;
					String d = null;
					value = printGroup(group) + "(" + group.getProblemCount() + " items)";
				}
				value = value.toString() + nt;

				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return c;
			}

		});
		m_GroupsTree.setCellRenderer(new MultiLineCellRenderer(optionsLeft.getScrollPane(), childident) {

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return d;
			}

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node) value;
					if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
						nt += " <b>" + m_ConsultText + n.getConsultText() + "</b>";
					}
					if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
						nt += " <b>" + m_NoteText + n.getNoteText() + "</b>";
					}
				}
				if (value instanceof Group) {
					Group group = (Group) value;
					String d = null;
					value = printGroup(group) + "(" + group.getOptionCount() + " options)";
				}
				value = value.toString() + nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}

		});
		m_OptionsTree.setCellRenderer(new MultiLineCellRenderer(optionsRight.getScrollPane(), childident) {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return d;
			}

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				// Divider rows are drawn as a label with a 10 pixel gap and a one pixel dark gray
				// line on top, with no icon. They skip the consult and note text.
				if (value instanceof OptionDivider) {
					value = value.toString();
					Component cc = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
					if (cc instanceof JLabel) {
						JLabel c = (JLabel) cc;
						Border outer = BorderFactory.createEmptyBorder(10, 0, 0, 0);
						Border inner = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY);
						c.setBorder(BorderFactory.createCompoundBorder(outer, inner));
						c.setOpaque(false);
						c.setIcon(null);
						return c;
					}
				}
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node) value;
					if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
						nt += " <b>" + m_ConsultText + n.getConsultText() + "</b>";
					}
					if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
						nt += " <b>" + m_NoteText + n.getNoteText() + "</b>";
					}
				}

				boolean wasoption = false;
				if (value instanceof Group) {
					Group group = (Group) value;
					String d = null;
					value = group.toString() + "(" + group.getOptionCount() + " options)";
				}

				if (value instanceof Option) {
					wasoption = true;
					value = printOption((Option) value);
				}
				if (value instanceof Treatment) {
					value = printTreatment((Treatment) value);
				}

				value = value.toString() + nt;
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				// Other rows clear the border and opacity, so divider styling does not carry over
				// when the renderer reuses its label.
				if (c instanceof JLabel) {
					((JLabel) c).setBorder(null);
					((JLabel) c).setOpaque(false);
				}
				return c;
			}

		});
		m_OptionalizingTree.setCellRenderer(new MultiLineCellRenderer(plansLeft.getScrollPane(), childident) {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {

				String nt = "";
				if (value instanceof Node) {
					Node n = (Node) value;
					if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
						nt += " <b>" + m_ConsultText + n.getConsultText() + "</b>";
					}
					if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
						nt += " <b>" + m_NoteText + n.getNoteText() + "</b>";
					}
				}

				if (value instanceof Plan) {
					Plan plan = (Plan) value;
					String d = null;
					value = plan.toString() + "(" + plan.getOptionCount() + ")";
				}
				if (value instanceof Option) {
					value = printOption((Option) value);
				}
				if (value instanceof Treatment) {
					value = printTreatment((Treatment) value);
				}
				value = value.toString() + nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}

		});
		m_ShortPlanningTree.setCellRenderer(new PlanTreeCellRenderer(shortPlansRight.getScrollPane(), childident));
		m_LongPlanningTree.setCellRenderer(new PlanTreeCellRenderer(plansRight.getScrollPane(), childident));
		m_SelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(selectedPlan.getScrollPane(), childident));
		m_DetailSelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(currentPlan.getScrollPane(), childident));

		m_SequenceRightTree.setCellRenderer(new MultiLineCellRenderer(plansLeft.getScrollPane(), childident) {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node) value;
					if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
						nt += " <b>" + m_ConsultText + n.getConsultText() + "</b>";
					}
					if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
						nt += " <b>" + m_NoteText + n.getNoteText() + "</b>";
					}
				}
				
				// Selected visits are shown in bold.
				if(value instanceof Visit){
					if(sel){
						value = "<html><b>" + value.toString() + "</b>";
					} else {
						value = value.toString();
					}
				}

				if (value instanceof Treatment) {
					value = printTreatment((Treatment) value);
				}
				value = value.toString() + nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}

		});

		m_SequenceLeftTree.setCellRenderer(new MultiLineCellRenderer(plansLeft.getScrollPane(), childident) {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node) value;
					if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
						nt += " <b>" + m_ConsultText + n.getConsultText() + "</b>";
					}
					if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
						nt += " <b>" + m_NoteText + n.getNoteText() + "</b>";
					}
				}

				if (value instanceof Treatment) {
					value = printTreatment((Treatment) value);
				}
				value = value.toString() + nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}

		});

		// Runs last, after every model, table and renderer is in place.
		expandAll();
	}

}
