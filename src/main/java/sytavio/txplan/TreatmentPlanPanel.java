/*
 * Swing panel that guides a clinician through building a dental treatment plan for the current
 * patient. It has a tab listing the saved plans, then step tabs: problem list, grouping, options,
 * alternative plans, detailing and sequencing. Notes and medical alerts arrive through the
 * listener methods and fill the static TreatmentPlanDataModel, whose tree models back every tree
 * and tree table built in initGUI. createPlanSteps flattens the model into an ordered list of
 * PlanStepUnit steps, and savePlan stores them as PlanAttr rows under a new TreatmentPlan record
 * that refers to its root record. replayPlan rebuilds a fresh model by applying stored steps in
 * the same order. setPatient loads the plan records and leaves the replay to addedLastNote, which
 * parses the oral status first; tab changes save the open plan and swap the outer menu tabs
 * between plan menus and the rest.
 */
package sytavio.txplan;
import java.awt.Component;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.enums.ActionType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Iterator;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Visit;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.ui.ProgressMenuView;
import ralradex.tools.StrTools;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;
import sytavio.menueditor.FeeGuide;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.ui.MenuViewItem;
import sytavio.menueditor.TabDesc;
import java.awt.Color;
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
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.PlanBaseTreeModel;
import sytavio.txplan.datamodel.TreatedProblem;
import cyrerex.LAFConstants;
import solmetra.types.CUser;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import cyrerex.datatips.DataTipManager;

/**
 * The Treatment Planning GUI.
 */
@SuppressWarnings("serial")
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener,
        AlertConditionListener {

	/**
	 * Patient record shared by the whole class: it supplies plans, attrs, menus, users and the
	 * outer tab panel. It is static so the static expand helpers and hidePlanTabs can reach it,
	 * and each constructor or hidePlanTabs call overwrites it.
	 */
	public static DentalRecord m_DR;

	/**
	 * canClose returns the negation of this flag after saving, so closing is allowed while it
	 * stays false.
	 */
	private boolean m_Dirty=false;

	/**
	 * Outer tabbed pane, taken as the first component of the record's menu buttons panel;
	 * showPlanContent empties and refills it, and setupDetailing selects tabs in it.
	 */
	private static JTabbedPane m_TabPane;
	/**
	 * Outer tab components found by their configured titles in initGUI or hidePlanTabs; they stay
	 * referenced after being removed from the pane, so showPlanContent can add one back alone.
	 */
	private static Component m_PxTab;
	private static Component m_PlanTab;
	private static Component m_HLPlanTab;
	private static Component m_SchedulingTab;

	/**
	 * Every loaded plan record keyed by plan id, versions included; setPatient uses it to find the
	 * root record that a version's plan ref points to.
	 */
	private Hashtable<Integer, TreatmentPlan> m_UserCPlans= new Hashtable<Integer, TreatmentPlan>();
	/**
	 * Every loaded plan record, including the older versions in a history chain.
	 */
	// ------ panel level fields -----------
	// All plans
	private LinkedList<TreatmentPlan> m_AllPlans= new LinkedList<TreatmentPlan>();
	/**
	 * One entry per plan history shown in the plan list, normally its latest version. Table rows
	 * index this list directly, so any change to it must be followed by resetPlanListTable.
	 */
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList=new LinkedList<CTreatmentPlan> ();
	/**
	 * Plan open in the editor, or null when the patient has no plans. savePlan, copyPlan and the
	 * approval actions replace or extend it, and most actions read its approval state.
	 */
	private CTreatmentPlan m_TheCPlan;

	/**
	 * Plan list actions kept in fields so the list table's selection listener can enable or
	 * disable them for the selected row.
	 */
	private AbstractAction m_PlanListApprovePlan;
	private AbstractAction m_PlanListDeletePlan;
	private AbstractAction m_PlanListRenamePlan;
	private AbstractAction m_PlanListRevertPlan;

	/**
	 * Recreated with a new PlanTableModel by createPlanListTable on every list change, so its
	 * renderer must be set again after each rebuild.
	 */
	private JTable m_PlanListTable;

	private JScrollPane m_PlanListScrollPane;

	/**
	 * Inner tabbed pane of plan steps. Tab 0 is always the plan list; resetPlan rebuilds the rest
	 * for the plan type, so an index such as 3 means Options in a long plan and Sequence/Schedule
	 * in a short one.
	 */
	private JTabbedPane mainLevel;
	/**
	 * Reference to this panel, used as the parent of dialogs and by the data model constructor.
	 */
	private TreatmentPlanPanel m_Panel; //Self
	private JPanel m_PlanList;
	private JPanel problemListPage;
	private JPanel problemsPage;
	private JPanel optionsPage;
	private JPanel plansPage;
	private JPanel shortPlansPage;

	// Variables for time and date of the plan
	private int m_Date;
	private int m_Time;

	/**
	 * Counts groups recreated during replay; resetPlan sets it back to zero for each new model.
	 */
	private int m_GroupNameSeed=0;

	/**
	 * Clinical menu content used to turn stored menu ids into treatment text and to open menus.
	 */
	public RootDesc m_ClinicalContent;

	//Data models
	public static TreatmentPlanDataModel m_DataModel;

	private DefaultMutableTreeNode m_ExamFindingsNode;

	/**
	 * Exam findings tree on the left of step 1. Its model is replaced whenever the data model is
	 * rebuilt or the discipline view is toggled.
	 */
	protected TreeTableCellRenderer m_PListTree;

	/**
	 * Problem list tree on the right of step 1; it shares the problems view model with the two
	 * trees below it.
	 */
	public TreeTableCellRenderer m_PSourceTree;

	/**
	 * Concerns tree on the left of step 2, the source for adding problems to groups.
	 */
	public TreeTableCellRenderer m_SourceTree;
	/**
	 * Concerns tree on the left of the short plan page, the source for adding problems straight to
	 * a plan.
	 */
	public TreeTableCellRenderer m_ShortSourceTree;

	/**
	 * Editable tree of problem groups on step 2; only group rows can be renamed in place.
	 */
	protected TreeTableCellRenderer m_GroupingTree;

	private TreeTableCellRenderer m_GroupsTree;

	protected TreeTableCellRenderer m_OptionsTree;
	protected TreeTableCellRenderer m_OptionalizingTree;

	/**
	 * Points at m_LongPlanningTree or m_ShortPlanningTree, depending on whether the open plan is
	 * short. resetPlan and the plan delete action switch it, so code that uses it acts on the tree
	 * of the plans page that is showing.
	 */
	protected TreeTableCellRenderer m_PlanningTree;
	protected TreeTableCellRenderer m_LongPlanningTree;
	protected TreeTableCellRenderer m_ShortPlanningTree;
	/**
	 * Current plan tree on the detailing step and current plan tree on the progress page; both
	 * take their models from the data model.
	 */
	public TreeTableCellRenderer m_DetailSelectedPlanTree;
	public TreeTableCellRenderer m_SelectedPlanTree;
	/**
	 * Left sequencing tree lists the plan's treatments and the right one lists visits with their
	 * booked treatments.
	 */
	public TreeTableCellRenderer m_SequenceLeftTree;
	public TreeTableCellRenderer m_SequenceRightTree;

	/**
	 * Tree tables wrap the renderer trees above as table columns; initGUI creates them and the
	 * data model's tree models are told which table shows them.
	 */
	private JTreeTable m_SourceTreeTable;
	private JTreeTable m_GroupingTreeTable;
	private JTreeTable m_GroupsTreeTable;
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

	/**
	 * Step actions; each is created in initGUI, most are added to actionList, and the selection
	 * listeners turn them on and off.
	 */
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

	private Action m_ShowDetail;

	/**
	 * Step actions that handleButtonAvailability disables whenever a plan is opened; the tree
	 * selection listeners then enable them one by one.
	 */
	private LinkedList<Action> actionList=new LinkedList<Action> ();

	//For enabling/disabling availability initially, not changing dynamically
	private LinkedList<Action> initiallyEnabledActions=new LinkedList<Action>();

	private JPanel m_SelectedPlanPage;
	private JPanel m_DetailSelectedPlanPage;
	private JPanel m_SequenceSelectedPlanPage;

	/**
	 * View and Edit buttons wrap the same action, which tells them apart by the event source.
	 */
	private JButton m_ViewPlan;

	private JButton m_EditPlan;

	/**
	 * True while the open plan is only viewed. Most selection listeners and editColumn return
	 * early, savePlan writes nothing, and addNoteSetEditable makes every node read-only.
	 */
	protected boolean m_ViewMode;

	// used to keep track of treatment steps on the plan
	protected LinkedList<PlanStepUnit> m_PlanSteps=new LinkedList<PlanStepUnit> ();

	/**
	 * Set while a plan record and its attrs are being written. setPatient, canClose and the
	 * tab-change save poll it every 100 ms, up to 100 times (about ten seconds), before going on;
	 * volatile so a polling thread sees the change.
	 */
	public volatile boolean m_SavingPlan;

	/**
	 * Previous and current inner tab indexes, kept by the tab change listener. The start values -1
	 * and -2 make the first selection count as a change; updateTreatmentOption reads m_CurTab to
	 * decide where a picked treatment goes.
	 */
	private int m_LastTab=-1;
	private int m_CurTab=-2;


	public static final boolean NEWTXPLAN=true;

	/**
	 * Label put before a node's consult text in tree cells; initGUI takes it from the consultation
	 * menu's node text with tags stripped and a colon added when missing.
	 */
	public static String m_ConsultText="Consult:";

	/**
	 * Label put before a node's note text in tree cells, built the same way from the free text
	 * note menu.
	 */
	public static String m_NoteText="Note:";

	/**
	 * Set when the user chose Show in the ungrouped-problems dialog; while true the concerns
	 * renderer highlights ungrouped items in yellow. resetPlan clears it.
	 */
	private boolean m_NonGroupedCanceled=false;
	/**
	 * True while setupDetailing opens a menu; updateTreatmentOption returns null for any pick that
	 * arrives in that time.
	 */
	private boolean m_OpeningMenu=false;

	private JCheckBox m_ShowDetailCheckBox;
	private JCheckBox m_ShowByDisciplineCheckBox;
	private JComboBox m_CurrentPlanTypeComboBox;

	/**
	 * Set by setPatient so that addedLastNote replays the open plan once, after the notes have
	 * been parsed.
	 */
	private boolean m_ReplayNeeded=false;

	// Steps of the last saved plan, to avoid saving the same plan again
	LinkedList<PlanStepUnit> m_SavedPlanSteps;

	/**
	 * Horizontal split panes of the step pages; initGUI adds a resize listener to each that puts
	 * the divider in the middle.
	 */
	JSplitPane problemListSplit;
	JSplitPane problemsSplit;
	JSplitPane optionsSplit;
	JSplitPane plansSplit;
	JSplitPane shortPlansSplit;
	JSplitPane sequenceSplit;

	@Override
	public void clearAlerts()
	{
		// Only the medical alerts held in the data model are cleared; the ...D variants below are
		// empty.
		clearAlertsM();
	}

	@Override
	public void clearAlertsD()
	{
	}

	@Override
	public void addAlertD(String a)
	{
	}

	@Override
	public void addAlertM(String a)
	{
		// Wraps the alert text in an empty note of chief concern type so the alert can sit in the
		// problem trees like other nodes. The note id is negative and spaced by 10000 per alert:
		// with two alerts already present the new id is -(2*10000+1) = -20001, and the first alert
		// gets -1.
		ADentalNote note=new ADentalNote(m_DR, 0, null, NoteTypeType.CHIEF_CONCERN, ActionType.NONE, null, null,
				NumericInputType.NONE, 0.0, null, null, new PlainSelection(), new MenuPath(), 0, null, null, false,
				false, false);
		// Negative ids keep alert notes apart from stored notes
		note.getNote().setNoteID(-(m_DataModel.m_MedicalAlerts.size()*10000+1));
		MedicalAlert ma=new MedicalAlert(note, a);
		m_DataModel.addAlert(ma);
	}

	@Override
	public void clearAlertsM()
	{
		m_DataModel.clearAlerts();
	}

	@Override
	public void removeAlertD(String a)
	{
	}

	@Override
	public void removeAlertM(String a)
	{
		// Builds a probe alert from the text only and removes the first entry equal to it, so
		// removal relies on MedicalAlert's equals treating the probe and the stored alert as
		// equal.
		MedicalAlert ma=new MedicalAlert(a);
		m_DataModel.m_MedicalAlerts.remove(ma);
	}

	/**
	 * Table model over m_CurrentCPlanList for the plan list. The constructor records, for each
	 * plan type, the row of the last plan whose attrs contain a SET_AS_CURRENT step; those rows
	 * are drawn in bold and get the ReqAppr icons while unapproved.
	 */
	class PlanTableModel extends AbstractTableModel
	{
		/**
		 * Row index of the current-marked plan of each type, -1 when no plan of that type is
		 * marked.
		 */
		int generalplan=-1;
		int orthoplan=-1;
		int perioplan=-1;
		int endoplan=-1;
		int generalshortplan=-1;

		public PlanTableModel()
		{
			int i=0;
			//Find the exact index for the current
			for (CTreatmentPlan ctp:m_CurrentCPlanList)
			{
				boolean foundcur=false;
				for (PlanAttr attr:ctp.m_Attrs)
				{
					// Step attrs are typed as 300 plus the step type's value, as the approval and
					// completion attrs built in this class are, so this finds plans whose steps
					// chose a current plan.
					if (attr.getAttrType()==PlanStepType.SET_AS_CURRENT.intValue()+300)
					{
						foundcur=true;
						break;
					}
				}
				if (foundcur)
					switch (ctp.m_PlanType)
					{
						case 0:
						case 1: generalplan=i;	break;
						case 2: orthoplan=i;	break;
						case 3: perioplan=i; break;
						case 4: endoplan=i; break;
						case 5: generalshortplan=i; break;
					}
				i++;
			}
		}

		/**
		 * Picks the row icon from three facts: whether the row is a current-marked row, whether it
		 * holds the open plan, and whether it is approved. Approved rows always get the Approved
		 * icons; unapproved current-marked rows get the ReqAppr icons; other unapproved rows get
		 * the plain icons. Open plans get the Expanded variants.
		 */
		public Icon getIcon(int row)
		{
			CTreatmentPlan cplan=m_CurrentCPlanList.get(row);
			boolean approved=cplan.m_Approved;
			boolean opened=false;
			if (cplan==m_TheCPlan)
				opened=true;

			//These are marked as current plans
			if (!(row!=generalplan && row!=orthoplan && row!=perioplan && row!=endoplan && row!=generalshortplan))
			{
				if (opened)
				{
					if (approved)
						return CaseHistoryPanel.m_ExpandedApprovedIcon;
					else
						return CaseHistoryPanel.m_ExpandedReqApprIcon;
				}
				else
				{
					if (approved)
						return CaseHistoryPanel.m_CollapsedApprovedIcon;
					else
						return CaseHistoryPanel.m_CollapsedReqApprIcon;
				}
			}
			else
			{
				if (opened)
				{
					if (approved)
						return CaseHistoryPanel.m_ExpandedApprovedIcon;
					else
						return CaseHistoryPanel.m_ExpandedIcon;
				}
				else
				{
					if (approved)
						return CaseHistoryPanel.m_CollapsedApprovedIcon;
					else
						return CaseHistoryPanel.m_CollapsedIcon;
				}
			}
		}

		@Override
		public int getColumnCount()
		{
			// Five columns: name, type, creator, last update and plan approvers.
			return 5;
		}

		@Override
		public int getRowCount()
		{
			return m_CurrentCPlanList.size();
		}

		@Override
		public String getColumnName(int col)
		{
			switch (col)
			{
				case 0:
					return "Plan Name";
				case 1:
					return "Type";
				case 2:
					return "Created By";
				case 3:
					return "Last Updated By";
				case 4:
					return "Approved";
				case 5:
					return "By";
			}
			return "";
		}

		/**
		 * Tooltip text for approved plans only: an HTML table with the title, then one row each
		 * for the plan approvers and the phase 1, 2 and 3 approvers that are not blank. Returns
		 * null for a negative row or an unapproved plan.
		 */
		public String getToolTipText(int row)
		{
			if (row<0) return null;
			CTreatmentPlan p=m_CurrentCPlanList.get(row);
			if (!p.m_Approved)
				return null;
			String tip="<html><body><table><tr><td>";

			tip+=p.m_Plan.getPlanTitle();

			tip+="</table><table>";

			if (p.m_PlanApproversS!=null && p.m_PlanApproversS.trim().length()>0)
			{
				tip+="<tr><th><div style=\"text-align:left\">";
				tip+="Approved";
				tip+="<td>"+p.m_PlanApproversS;
			}

			if (p.m_Phase1ApproversS!=null && p.m_Phase1ApproversS.trim().length()>0)
			{
				tip+="<tr><th><div style=\"text-align:left\">";
				tip+="Phase 1";
				tip+="<td>"+p.m_Phase1ApproversS;
			}

			if (p.m_Phase2ApproversS!=null && p.m_Phase2ApproversS.trim().length()>0)
			{
				tip+="<tr><th><div style=\"text-align:left\">";
				tip+="Phase 2";
				tip+="<td>"+p.m_Phase2ApproversS;
			}

			if (p.m_Phase3ApproversS!=null && p.m_Phase3ApproversS.trim().length()>0)
			{
				tip+="<tr><th><div style=\"text-align:left\">";
				tip+="Phase 3";
				tip+="<td>"+p.m_Phase3ApproversS;
			}

			return tip;
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			// Rows past the end of the list give an empty string instead of an index error.
			if (m_CurrentCPlanList.size()-1<row)
				return "";

			CTreatmentPlan p=m_CurrentCPlanList.get(row);
			Icon curicon=getIcon(row);
			// sub is true only for a row whose icon is the empty icon; such rows are shown as
			// update lines with a blank type.
			boolean sub= (curicon==CaseHistoryPanel.m_EmptyIcon);

			switch (col)
			{
				// Column 0: the title, bold for current-marked rows, with "(Opened Plan)" added
				// for the open plan or any row drawn with an Expanded icon.
				case 0:
					if (sub)
						return "- Updated";
					String rs="<html>";
					if (row==generalplan || row==orthoplan || row==perioplan || row==endoplan || row==generalshortplan)
						rs+="<b>";
					rs+=p.m_Plan.getPlanTitle();
					if (p==m_TheCPlan || curicon==CaseHistoryPanel.m_ExpandedApprovedIcon || curicon==CaseHistoryPanel.m_ExpandedReqApprIcon || curicon==CaseHistoryPanel.m_ExpandedIcon)
						rs+="</b> (Opened Plan)";
					return rs;
				// Column 1: the plan type name. Types 0 and 1 are both the general six step plan;
				// types 5 and 6 are the general three and four step plans.
				case 1:
					if (sub)
						return " ";
					int planType=p.m_PlanType;
					rs="<html>";
					if (row==generalplan || row==orthoplan || row==perioplan || row==endoplan || row==generalshortplan)
						rs+="<b>";

					switch (planType)
					{
						case 0:
						case 1:
							return rs+"General 6 Step";
						case 2:
							return rs+"Ortho";
						case 3:
							return rs+"Perio";
						case 4:
							return rs+"Endo";
						case 5:
							return rs+"General 3 Step";
						case 6:
							return rs+"General 4 Step";
					}
					break;
				case 2:
					break;
				case 3:
					// Column 3: date, time and name of whoever saved this version last.
					return RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+RxTimeTools.formatTime(p.m_Plan.getUpdatedTime())+" "+DentalNotesMgr.getName(p.m_Plan.getUpdatedBy());
				case 4:
					return p.m_PlanApproversS;
				case 5:
					return p.m_Phase1ApproversS;
				default:
					return "?";
			}
			// Column 2 and plan types not named above reach this point: the update stamp of the
			// root record, or of the record itself when it is a root, so the column shows who
			// began the history.
			if (p.m_RootPlan==null)
				return RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+RxTimeTools.formatTime(p.m_Plan.getUpdatedTime())+" "+DentalNotesMgr.getName(p.m_Plan.getUpdatedBy());
			return RxTimeTools.formatDate(p.m_RootPlan.getUpdatedDate())+" "+RxTimeTools.formatTime(p.m_RootPlan.getUpdatedTime())+" "+DentalNotesMgr.getName(p.m_RootPlan.getUpdatedBy());
		}
	}

	// current patient
	CPatient m_CPatient=null;
	@Override
	public void setPatient(CPatient cpatient)
	{
		// Loads every plan of the newly opened patient and builds the plan list. In standalone
		// mode nothing happens.
		RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:"+cpatient);

		if (m_DR.inStandAloneMode())
			return;

		if (m_SavingPlan)
		{
			//waits max 10s
			RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:waiting...");

			// Waits for a running save to finish: 100 polls 100 ms apart, about ten seconds at
			// most; an interrupt only cuts one sleep short.
			int c=0;
			do
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e) {}
				c++;
			}
			while (m_SavingPlan && c<100);
		}

		// A null patient means the record is being closed: the open plan is saved without a prompt
		// first, then the model is reset without replaying notes and every plan collection is
		// emptied.
		if (cpatient==null)
		{
			RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:NULL");

			savePlan(false,null,false);
			resetPlan(false, false, 1);
			m_CPatient=null;
			m_TheCPlan=null;
			m_AllPlans=new LinkedList<TreatmentPlan>();
			m_CurrentCPlanList=new LinkedList<CTreatmentPlan> ();
			m_UserCPlans= new Hashtable<Integer, TreatmentPlan>();

			return;
		}

		m_CPatient=cpatient;

		long t1=System.nanoTime();
		m_AllPlans=m_DR.getPlans();
		RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:read plans:"+(float)((System.nanoTime()-t1)/1000000d)+" ms");

		m_CurrentCPlanList=new LinkedList<CTreatmentPlan> ();
		Hashtable<Integer, LinkedList<PlanAttr>> plan_attrs=new Hashtable<Integer, LinkedList<PlanAttr>> ();
		m_UserCPlans= new Hashtable<Integer, TreatmentPlan>();

		if (m_AllPlans!=null && m_AllPlans.size()>0)
		{
			t1=System.nanoTime();
			for (TreatmentPlan p:m_AllPlans)
			{
				// Every record, root or version, goes into the id lookup so versions can reach
				// their roots below.
				m_UserCPlans.put(p.getPlanID(), p);
				int refno=0;
				// A negative plan ref marks a record whose ref has not been resolved yet. Its root
				// id is read from its attrs of type 401 (the last such attr wins, 0 when there is
				// none) and written back with updateTreatmentPlan, so later loads skip this
				// lookup.
				if( p.getPlanRef()<0)
				{
					LinkedList<PlanAttr> attrs=m_DR.getPlanAttrs(p);
					if (attrs!=null && !attrs.isEmpty())
					{
						for (PlanAttr pa:attrs)
						{
							if(pa.getAttrType()==401)
							{
								refno=pa.getIntValue();
							}
						}
						plan_attrs.put(p.getPlanID(), attrs);
					}
					p.setPlanRef(refno);
					m_DR.updateTreatmentPlan(p, false);
				}
			}

			RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:read plan attrs:"+(float)((System.nanoTime()-t1)/1000000d)+" ms");

			// Roots are the records with ref 0; every later version stores its root's id as its
			// ref.
			LinkedList<TreatmentPlan> roots=new LinkedList<TreatmentPlan> ();
			for (TreatmentPlan p:m_AllPlans)
				if (p.getPlanRef()==0)
					roots.add(p);

			RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:plan roots:"+roots.size());

			LinkedList<TreatmentPlan> latest=new LinkedList<TreatmentPlan> ();
			// For each root the last record in list order that refers to it is taken as the latest
			// version, so the order getPlans returns decides which version counts as latest. A
			// root with no versions stands for itself.
			for (TreatmentPlan p:roots)
			{
				int rootid=p.getPlanID();
				TreatmentPlan refplan=null;
				for (TreatmentPlan rp:m_AllPlans)
					if (rp.getPlanRef()==rootid)
						refplan=rp;
				if (refplan==null)
					latest.add(p);
				else
					latest.add(refplan);
			}

			//Let's fill in the corresponding root plans
			for (TreatmentPlan p:latest)
			{
				// Roots get an empty root attr list; versions get the attrs of the root they refer
				// to, and the CTreatmentPlan keeps both.
				LinkedList<PlanAttr> rootAttrs=new LinkedList<PlanAttr>();
				if(p.getPlanRef()>0)
					rootAttrs=m_DR.getPlanAttrs(m_UserCPlans.get(p.getPlanRef()));
				m_CurrentCPlanList.add(new CTreatmentPlan(p,m_DR.getPlanAttrs(p), (p.getPlanRef()==0)?null:m_UserCPlans.get(p.getPlanRef()),rootAttrs));
			}
			// The last entry is opened in view mode. m_ViewMode is set before
			// handleButtonAvailability so the initially enabled actions stay disabled.
			m_TheCPlan=m_CurrentCPlanList.getLast();
			m_ViewMode=true;
			handleButtonAvailability();

			// Plan types above 1 use the short layout; resetPlan also replays the notes and alerts
			// into the new model.
			resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
			// The step replay itself waits for addedLastNote, which parses the oral status first.
			m_ReplayNeeded=true;
			// Steps built from the freshly reset model become the saved baseline, so savePlan
			// compares against them until replayPlan sets a new baseline.
			createPlanSteps();
			// Otherwise the patient has no plans: an empty general model is set up without
			// replaying notes, and the list stays empty.
			m_SavedPlanSteps=m_PlanSteps;
		}
		else
		{
			resetPlan(false, false, 1);
			m_TheCPlan=null;
			m_AllPlans=new LinkedList<TreatmentPlan>();
			m_CurrentCPlanList=new LinkedList<CTreatmentPlan> ();
			m_UserCPlans= new Hashtable<Integer, TreatmentPlan>();
		}
	}

	/**
	 * Treatment that the next menu pick with whatWhere set updates in place instead of adding a
	 * new one; updateTreatmentOption sets and clears it.
	 */
	public Treatment m_WhatWhereTreatment;


    // Rebuilds the stored plan by applying each saved step to the data model, then refreshes the trees.
    private void replayPlan() {
        // Nothing is replayed when no plan is open; the model stays as resetPlan left it.
        if (m_TheCPlan == null) {
            RxLogWriter.LOG.debug("TreatementPlanPanel:replayPlan:m_TheCPlan is null");
            return;
        }
        // Node.showError is off for the whole step loop and switched back on after it, so steps
        // applied to a half-built model do not show errors.
        Node.showError = false;
        LinkedList<PlanAttr> attrs = m_TheCPlan.m_Attrs;
        PlanStepUnit u = new PlanStepUnit();
        // The stored attrs of the open plan are turned back into steps; the order of this list is
        // the order in which createPlanSteps wrote them, and each step can refer only to nodes
        // created by earlier steps.
        m_PlanSteps = u.fromAttrs(attrs);

        m_DR.setCurrentTreatmetPlanID(m_TheCPlan.m_Plan.getPlanID());
        // The label lets the ADD_OPTION_TO_PLAN branch go straight to the next step from inside
        // its nested loops.
        stepLoop:
        for (PlanStepUnit psu : m_PlanSteps) {
            // A step without a valid creator, date or time (creator or date at most 0, time below
            // 0) takes the plan record's last update stamp, so treatments rebuilt from it still
            // carry a creation stamp.
            if (psu.m_CreatedBy <= 0 || psu.m_CreatedDate <= 0 || psu.m_CreatedTime < 0) {
                psu.m_CreatedBy = m_TheCPlan.m_Plan.getUpdatedBy();
                psu.m_CreatedDate = m_TheCPlan.m_Plan.getUpdatedDate();
                psu.m_CreatedTime = m_TheCPlan.m_Plan.getUpdatedTime();
            }
            // SET_AS_PROBLEM finds the finding node by id among the non-problems, copies the node
            // id into its note's id, and promotes it with setAsProblem. A missing finding is only
            // logged.
            if (psu.m_StepType == PlanStepType.SET_AS_PROBLEM) {
                NonProblem n = null;
                for (NonProblem b : m_DataModel.m_NonProblems) {
                    if (b.getID() == psu.m_NodeId) {
                        n = b;
                        break;
                    }
                }

                if (n != null) {
                    n.getNote().getNote().setNoteID(psu.m_NodeId);
                    setAsProblem(n);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Problem Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_APPROVAL) {
                // ADD_APPROVAL applies the stored approver and stamp to every treatment with this
                // id in the selected plans; the search does not stop at the first match.
                boolean found = false;
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.addApproval(psu.m_ApprovedBy, psu.m_ApprovedDate, psu.m_ApprovedTime);
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for Approval not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NOTE) {
                // A note step carries no node type, so its text is written to every node with the
                // matching id in every collection. Problems match on m_OldId, the id of the
                // finding they were made from, and the copies of that problem inside groups get
                // the same text.
                boolean found = false;
                // The text is copied into a new String so nodes do not share the step's instance.
                String text = psu.m_NoteText != null ? new String(psu.m_NoteText) : null;
                for (Group ag : m_DataModel.m_Groups) {
                    if (ag.getID() == psu.m_NodeId) {
                        ag.m_NoteText = text;
                        found = true;
                    }
                }
                for (Problem p : m_DataModel.m_Problems) {
                    if (p.m_OldId == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                        for (Group g : m_DataModel.m_Groups) {
                            for (Node gp : g.m_Problems) {
                                if (gp instanceof Problem && ((Problem) gp).m_OldId == p.m_OldId) {
                                    gp.m_NoteText = text;
                                }
                            }
                        }
                    }
                }
                for (MedicalAlert p : m_DataModel.m_MedicalAlerts) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Diagnosis p : m_DataModel.m_Diagnoses) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Prognosis p : m_DataModel.m_Prognoses) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Etiology p : m_DataModel.m_Etiologies) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (ChiefConcern p : m_DataModel.m_ChiefConcerns) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Consultation p : m_DataModel.m_Consultations) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (NonProblem p : m_DataModel.m_NonProblems) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Node p : m_DataModel.m_TreatedProblems) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                }
                for (Plan p : m_DataModel.m_Plans) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_NoteText = text;
                            found = true;
                        }
                    }
                    for (Option o : p.m_Options) {
                        if (o.getID() == psu.m_NodeId) {
                            o.m_NoteText = text;
                            found = true;
                        }
                        for (Treatment t : o.m_Treatments) {
                            if (t.getID() == psu.m_NodeId) {
                                t.m_NoteText = text;
                                found = true;
                            }
                        }
                    }
                }
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_NoteText = text;
                            found = true;
                        }
                    }
                    for (Option o : p.m_Options) {
                        if (o.getID() == psu.m_NodeId) {
                            o.m_NoteText = text;
                            found = true;
                        }
                    }
                }
                for (Visit p : m_DataModel.m_Visits) {
                    if (p.getID() == psu.m_NodeId) {
                        p.m_NoteText = text;
                        found = true;
                    }
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_NoteText = text;
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_NoteText);
                }

            } else if (psu.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1) {
                // Free text input belongs to treatments only; it is written to matching treatments
                // in the plans, the selected plans and the visits.
                boolean found = false;
                String text = psu.m_InputStringValue != null ? new String(psu.m_InputStringValue) : null;
                for (Plan p : m_DataModel.m_Plans) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputStringValue = text;
                            found = true;
                        }
                    }
                }
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputStringValue = text;
                            found = true;
                        }
                    }
                }
                for (Visit p : m_DataModel.m_Visits) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputStringValue = text;
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for free text input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputStringValue);
                }

            } else if (psu.m_StepType == PlanStepType.ADD_INPUT_INFO) {
                // Numeric input, its type and the material are copied to every matching treatment;
                // the material lot is copied only when the step has one, so a lot already on the
                // treatment is kept otherwise.
                boolean found = false;
                for (Plan p : m_DataModel.m_Plans) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputDoubleValue = psu.m_InputDoubleValue;
                            t.m_InputType = psu.m_InputType;
                            t.m_MaterialID = psu.m_MaterialID;
                            if (psu.m_MaterialLot != null) {
                                t.m_MaterialLot = new String(psu.m_MaterialLot);
                            }
                            found = true;
                        }
                    }
                }
                for (Plan p : m_DataModel.m_SelectedPlan) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputDoubleValue = psu.m_InputDoubleValue;
                            t.m_InputType = psu.m_InputType;
                            t.m_MaterialID = psu.m_MaterialID;
                            if (psu.m_MaterialLot != null) {
                                t.m_MaterialLot = new String(psu.m_MaterialLot);
                            }
                            found = true;
                        }
                    }
                }
                for (Visit p : m_DataModel.m_Visits) {
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            t.m_InputDoubleValue = psu.m_InputDoubleValue;
                            t.m_InputType = psu.m_InputType;
                            t.m_MaterialID = psu.m_MaterialID;
                            if (psu.m_MaterialLot != null) {
                                t.m_MaterialLot = new String(psu.m_MaterialLot);
                            }
                            found = true;
                        }
                    }
                }
                if (!found) {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Target for dialog input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputDoubleValue);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_GROUP) {
                // The new group takes the stored id, so later steps that name this group by id
                // find it; the grouping tree's last row is selected afterwards.
                Group ng = m_DataModel.addGroup(new Group(psu.m_Name));
                if (ng != null) {
                    ng.setID(psu.m_NodeId);
                    m_GroupNameSeed++;
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding group:" + psu.m_Name);
                }
                m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount() - 1);
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_VISIT) {
                // The new visit takes its stored id; ADD_TREATMENT_TO_VISIT steps later find it by
                // that id.
                Visit ng = m_DataModel.addVisit(new Visit(psu.m_Name));
                if (ng != null) {
                    ng.setID(psu.m_NodeId);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding visit:" + psu.m_Name);
                }
                m_SequenceRightTree.setSelectionRow(m_SequenceRightTree.getRowCount() - 1);

            } else if (psu.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP) {
                // Finds the group by id, then copies into it the node whose note id matches from
                // each category list. Every list is searched, so a note id present in two lists is
                // added once per list. Problem copies keep m_OldId, note and consult text.
                boolean found = false;
                for (Group ag : m_DataModel.m_Groups) {
                    if (ag.getID() == psu.m_GroupId) {
                        for (Problem p : m_DataModel.m_Problems) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                Problem pa = new Problem(p.getNote(), p.getName(), ag);
                                pa.m_OldId = p.m_OldId;
                                pa.setNoteText(p.getNoteText());
                                pa.setConsultText(p.getConsultText());
                                m_DataModel.addToGroup(ag, pa);
                                found = true;
                                break;
                            }
                        }
                        for (Diagnosis p : m_DataModel.m_Diagnoses) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Diagnosis(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (Prognosis p : m_DataModel.m_Prognoses) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Prognosis(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (Etiology p : m_DataModel.m_Etiologies) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Etiology(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (ChiefConcern p : m_DataModel.m_ChiefConcerns) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new ChiefConcern(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (MedicalAlert p : m_DataModel.m_MedicalAlerts) {
                            if (p.getNote() != null && p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new MedicalAlert(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        for (Consultation p : m_DataModel.m_Consultations) {
                            if (p.getNote().getNoteID() == psu.m_NoteId) {
                                m_DataModel.addToGroup(ag, new Consultation(p.getNote(), p.getName(), ag));
                                found = true;
                                break;
                            }
                        }
                        break;
                    }
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_OPTION) {
                // Options attach to the data model's selected group, so the group with the stored
                // id is selected first; if none matches, the group selected before gets the
                // option. The option then takes its stored id.
                Option o = new Option(psu.m_Name);
                for (Group g : m_DataModel.m_Groups) {
                    if (g.getID() == psu.m_GroupId) {
                        m_DataModel.setSelectedGroup(g);
                        break;
                    }
                }

                o = m_DataModel.addOption(o);
                if (o != null) {
                    o.setID(psu.m_NodeId);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding option:" + psu.m_Name);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION) {
                // The text is the menu item's treatment description when it is not empty, else its
                // plain description, else the missing-item text when the menu id no longer exists
                // in the clinical content.
                DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
                String txt;
                boolean schd = false;
                if (dmi != null) {
                    txt = dmi.getDescription();
                    if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
                        txt = dmi.getTxDescription();
                    }
                    schd = dmi.m_ShowInScheduling;
                } else {
                    txt = ResDR.T_CC_MISSING;
                }
                Treatment t = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
                t.m_CreatedDate = psu.m_CreatedDate;
                t.m_CreatedTime = psu.m_CreatedTime;
                t.m_CreatedBy = psu.m_CreatedBy;
                // Selecting the option with the stored id makes addTreatment put the treatment
                // there; the break leaves only the inner option loop.
                for (Group g : m_DataModel.m_Groups) {
                    for (Option o : g.m_Options) {
                        if (o.getID() == psu.m_OptionId) { // the treatment is added to this option
                            m_DataModel.setSelectedOption(o);
                            break;
                        }
                    }
                }

                t = m_DataModel.addTreatment(t, null);
                if (t != null) {
                    t.setID(psu.m_NodeId);
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding treatment to option:" + txt);
                }
            } else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT) {
                // ADD_TREATMENT_TO_CURRENT: long plans add every treatment to the current plan.
                // Short plans add only scheduling items, to the short plan under selection, and
                // skip one already there with the same id.
                DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
                String txt;
                boolean schd = false;
                if (dmi != null) {
                    txt = dmi.getDescription();
                    if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
                        txt = dmi.getTxDescription();
                    }
                    schd = dmi.m_ShowInScheduling;
                } else {
                    txt = ResDR.T_CC_MISSING;
                }
                if (TreatmentPlanDataModel.m_IsShort && schd) {
                    for (Treatment t : m_DataModel.m_SelectedShortPlan.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            RxLogWriter.LOG.debug("NODE:" + psu.m_NodeId + ":ALREADY IN SELECTED PLAN");
                            schd = false;
                            break;
                        }
                    }
                }

                if (!TreatmentPlanDataModel.m_IsShort || schd) {
                    Plan p = null;
                    if (TreatmentPlanDataModel.m_IsShort) {
                        p = m_DataModel.m_SelectedShortPlan;
                    } else {
                        p = m_DataModel.getCurrentPlan();
                    }
                    // The parent is found by the stored parent id among treatments already in the
                    // plan, so a parent must come before its children in the step list or the
                    // child is added with no parent.
                    Treatment tparent = null;
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_TFatherId) {
                            tparent = t;
                            break;
                        }
                    }
                    Treatment t = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
                    t.m_TParent = tparent;
                    t.m_CreatedDate = psu.m_CreatedDate;
                    t.m_CreatedTime = psu.m_CreatedTime;
                    t.m_CreatedBy = psu.m_CreatedBy;
                    t = m_DataModel.addDetailTreatment(t, schd, null);
                    if (t != null) {
                        t.setID(psu.m_NodeId);
                    }
                }

            } else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT) {
                // ADD_TREATMENT_TO_VISIT finds the treatment in the current plan by node id and
                // the visit by the id stored in m_OptionId; with no current plan the step is
                // skipped.
                Plan p = m_DataModel.getCurrentPlan();
                if (p != null) {
                    Treatment toadd = null;
                    for (Treatment t : p.m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            toadd = t;
                            break;
                        }
                    }
                    Visit to = null;
                    for (Visit g : m_DataModel.m_Visits) {
                        if (g.getID() == psu.m_OptionId) {
                            to = g;
                            break;
                        }
                    }

                    if (toadd == null && psu.m_NodeId < 0) { // negative ids encode count and index of a treatment that is rebuilt here
                        // Worked example for node id -200003: count = 200003 / 100000 = 2, index =
                        // -(-200003 + 200000) = 3, then count drops to 1. count, index and nc (the
                        // parent's position, or the list size when no parent matches) are only
                        // logged.
                        int count = (-psu.m_NodeId / 100000);
                        int index = -(psu.m_NodeId + count * 100000);
                        count--;

                        Treatment tparent = null;
                        int nc = 0;
                        for (Treatment t : p.m_Treatments) {
                            if (t.getID() == psu.m_TFatherId) {
                                tparent = t;
                                break;
                            }
                            nc++;
                        }
                        DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
                        String txt;
                        boolean schd = false;
                        if (dmi != null) {
                            txt = dmi.getDescription();
                            if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
                                txt = dmi.getTxDescription();
                            }
                            schd = dmi.m_ShowInScheduling;
                        } else {
                            txt = ResDR.T_CC_MISSING;
                        }
                        RxLogWriter.LOG.debug("TreatmentPlanPanel:add to visit: count:" + count + ":index:" + index + ":nc:" + nc + ":TP:" + tparent);
                        // A treatment missing from the plan is rebuilt from the step's menu data,
                        // keeps the negative id, and hangs under the parent found by the stored
                        // parent id.
                        Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
                        treatment.m_TParent = tparent;
                        treatment.m_CreatedDate = psu.m_CreatedDate;
                        treatment.m_CreatedTime = psu.m_CreatedTime;
                        treatment.m_CreatedBy = psu.m_CreatedBy;
                        treatment.setID(psu.m_NodeId);
                        toadd = treatment;
                    }

                    if (toadd != null && to != null) {
                        Treatment added = m_DataModel.addToVisit(to, toadd, false);
                        if (added != null) {
                            // The copy placed in the visit takes the id kept in m_GroupId, the
                            // visit-side id that createPlanSteps writes there.
                            added.setID(psu.m_GroupId);
                        }
                    } else {
                        RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:Error adding treatment to visit:" + toadd + ":" + to + ":nodeid:" + psu.m_NodeId + ":tfather:" + psu.m_TFatherId);
                    }
                }
            } else if (psu.m_StepType == PlanStepType.ADD_NEW_PLAN) {
                // The id is set before and after addPlan, so the stored id holds whether or not
                // addPlan assigns its own.
                Plan p = new Plan(psu.m_Name, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType);
                p.setID(psu.m_NodeId);
                m_DataModel.addPlan(p, false);
                p.setID(psu.m_NodeId);
            } else if (psu.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN) {
                // The option is found by id among all groups' options and added to the plan with
                // the stored id; continue stepLoop then moves to the next step, so one step places
                // an option at most once.
                for (Plan p : m_DataModel.m_Plans) {
                    if (p.getID() == psu.m_PlanId) {
                        for (Group g : m_DataModel.m_Groups) {
                            for (Option o : g.m_Options) {
                                if (o.getID() == psu.m_NodeId) {
                                    m_DataModel.addToPlan(p, o, false);
                                    continue stepLoop;
                                }
                            }
                        }
                    }
                }

            } else if (psu.m_StepType == PlanStepType.SET_AS_CURRENT) {
                // In long plans the current plan's treatment list is emptied, because the
                // ADD_TREATMENT_TO_CURRENT steps that follow add the treatments again; short plans
                // keep the list as setCurrentPlan built it.
                for (Plan p : m_DataModel.m_Plans) {
                    if (p.getID() == psu.m_PlanId) {
                        m_DataModel.setCurrentPlan(p, false);
                        if (TreatmentPlanDataModel.m_IsShort) {
                            // we leave everything to add short plan step
                        } else {
                            m_DataModel.getCurrentPlan().m_Treatments = new LinkedList<>();
                        }
                        break;
                    }
                }
            } else if (psu.m_StepType == PlanStepType.SET_PROGNOSIS
                    || psu.m_StepType == PlanStepType.SET_PRICE
                    || psu.m_StepType == PlanStepType.SET_PHASE
                    || psu.m_StepType == PlanStepType.SET_COMPLETION
                    || psu.m_StepType == PlanStepType.SET_COMPLETED) {
                // The target is searched in order: group options and their treatments, plans,
                // current plan treatments, then visits. The first hit wins, so an id present both
                // on an option treatment and on a current plan treatment sets the option's copy.
                Node target = null;
                gl:
                for (Group g : m_DataModel.m_Groups) {
                    for (Option o : g.m_Options) {
                        if (o.getID() == psu.m_NodeId) {
                            target = o;
                            break gl;
                        }
                        for (Treatment t : o.m_Treatments) {
                            if (t.getID() == psu.m_NodeId) {
                                target = t;
                                break gl;
                            }
                        }
                    }
                }
                if (target == null) {
                    for (Plan p : m_DataModel.m_Plans) {
                        if (p.getID() == psu.m_NodeId) {
                            target = p;
                            break;
                        }
                    }
                }
                if (target == null && m_DataModel.getCurrentPlan() != null) {
                    for (Treatment t : m_DataModel.getCurrentPlan().m_Treatments) {
                        if (t.getID() == psu.m_NodeId) {
                            target = t;
                            break;
                        }
                    }
                }
                if (target == null) {
                    for (Visit p : m_DataModel.m_Visits) {
                        if (p.getID() == psu.m_NodeId) {
                            target = p;
                            break;
                        }
                    }
                }
                if (target != null) {
                    if (psu.m_StepType == PlanStepType.SET_PROGNOSIS) {
                        target.setPrognosis(psu.m_Prognosis);
                    } else if (psu.m_StepType == PlanStepType.SET_PRICE) {
                        target.setCostEstimate(psu.m_Price);
                    } else if (psu.m_StepType == PlanStepType.SET_PHASE) {
                        target.setPhase(psu.m_Phase);
                    } else if (psu.m_StepType == PlanStepType.SET_COMPLETED) {
                        RxLogWriter.LOG.debug("SET_COMPLETED:" + psu.m_CompletedDate);
                        // A positive completion date marks the target completed and converts the
                        // stored date int to a Date; 0 clears the flag and the date.
                        if (psu.m_CompletedDate > 0) {
                            target.m_Completed = true;
                            target.m_Completion = RxTimeTools.getCalendar(psu.m_CompletedDate).getTime();
                        } else {
                            target.m_Completed = false;
                            target.m_Completion = null;
                        }

                    } else if (psu.m_StepType == PlanStepType.SET_COMPLETION) {
                        // The completion string is parsed with the default date format, the same
                        // format addSets writes it with; a blank string is skipped and an
                        // unparsable one is only logged.
                        if (psu.m_Completion != null && psu.m_Completion.trim().length() > 0) {
                            DateFormat df = DateFormat.getDateInstance();
                            try {
                                target.setCompletion(df.parse(psu.m_Completion));
                            } catch (ParseException e) {
                                RxLogWriter.LOG.debug("TreatmentPlanPanel:invalid date string read from db:" + psu.m_Completion);
                            }
                        }
                    } else {
                        RxLogWriter.LOG.debug("TreatmentPlanPanel:nop for target:" + psu + ":" + target);
                    }
                } else {
                    RxLogWriter.LOG.debug("TreatmentPlanPanel:target not found for set operation:" + psu);
                }
            } else if (psu.m_StepType != null) {
                RxLogWriter.LOG.debug("TreatmentPlanPanel:replayPlan:na:" + psu);
            }
        }
        Node.showError = true;

        // After the loop, every option of the current plan whose treatments are all completed
        // moves its group's problems to the treated list. An option with no treatments counts as
        // completed, since allcompleted starts true.
        Plan p = m_DataModel.getCurrentPlan();
        if (p != null) {
            LinkedList<Node> treated = new LinkedList<>();
            for (Option o : p.m_Options) {
                boolean allcompleted = true;
                for (Treatment t : o.m_Treatments) {
                    if (!t.getCompleted()) {
                        allcompleted = false;
                        break;
                    }
                }
                if (allcompleted) {
                    for (Node n : o.getGroup().m_Problems) {
                        if (!treated.contains(n)) {
                            treated.add(n);
                        }
                    }
                }
            }
            if (!treated.isEmpty()) {
                for (Node n : treated) {
                    setAsTreatedProblem(n);
                }
            }
        }

        ((BaseTreeModel) m_DataModel.getProblemsView()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getProblemsView()).getRoot());
        ((BaseTreeModel) m_DataModel.getPlanningTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getPlanningTree()).getRoot());
        ((BaseTreeModel) m_DataModel.getSelectedPlanTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSelectedPlanTree()).getRoot());
        ((BaseTreeModel) m_DataModel.getSequenceLeftTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceLeftTree()).getRoot());
        ((BaseTreeModel) m_DataModel.getSequenceRightTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceRightTree()).getRoot());
        // The trees were told above that their whole structure changed, so their rows are expanded
        // again here.
        expandAll();
        // The replayed model becomes the new saved baseline, so a plan that is opened and left
        // unchanged is not saved as a new version.
        createPlanSteps();
        m_SavedPlanSteps = m_PlanSteps;
    }



	@Override
	public boolean canClose()
		{
		// Waits up to about ten seconds for a running save, saves the open plan without a prompt,
		// and reports whether closing may go ahead.
		if(m_SavingPlan)
			{
			RxLogWriter.LOG.debug("TreatmentPlanPanel:canClose:waiting...");
			// wait up to about ten seconds for a running save to finish
			int c = 0;
			do
				{
				try
					{
					Thread.sleep(100);
					}
				catch(InterruptedException e)
					{
					}
				c++;
				}
			while(m_SavingPlan && c < 100);
			}
		savePlan(false, null, false);
		return !m_Dirty;
		}



	@Override
	public void addedLastNote()
		{
		// Nothing happens in standalone mode or with no patient; the rest runs later on the event
		// thread.
		if(m_DR.inStandAloneMode() || m_CPatient == null)
			return;
		SwingUtilities.invokeLater(new Runnable()
			{
			@Override
			public void run()
				{
				// The user and patient are checked again inside the task because they may have
				// been cleared before it runs.
				if(m_DR.getCUser() == null)
					return;
				if(m_DR.getCPatient() == null)
					return;
				// The oral status is parsed before the replay, so the model holds the findings
				// that the replayed steps look up by id.
				parseOralStatus();
				if(m_ReplayNeeded)
					{
					// The flag is cleared before replaying, so only the first call after
					// setPatient replays; alerts are replayed again afterwards and the list is
					// rebuilt to show the open plan.
					m_ReplayNeeded = false;
					replayPlan();
					m_DR.getMedicalHistoryMgr().replayAlerts(TreatmentPlanPanel.this);
					resetPlanListTable();
					}
				if(TreatmentPlanPanel.this.isVisible())
					{
					expandPListTree(m_PListTree);
					expandConcernsTree(m_PSourceTree);
					expandConcernsTree(m_SourceTree);
					expandConcernsTree(m_ShortSourceTree);
					}
				}
			});
		}



	private void resetPlanListTable()
		{
		// Does nothing before initGUI has made the first table.
		if(m_PlanListTable == null)
			return;
		// A new table and model make PlanTableModel recompute the current-marked rows. The column
		// 0 renderer must be set again because the new table starts with default renderers; it
		// adds the row icon from the model to the label.
		createPlanListTable();
		m_PlanListTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer()
			{
			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value,
					final boolean isSelected, final boolean hasFocus, final int row, final int column)
				{
				final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);
				if(c instanceof JLabel)
					{
					final JLabel l = (JLabel) c;
					final PlanTableModel model = (PlanTableModel) table.getModel();
					l.setIcon(model.getIcon(row));
					return l;
					}
				return c;
				}
			});
		m_PlanListTable.repaint();
		}



	public void parseOralStatus()
		{
		// Parses the oral status into the data model, then rebuilds the findings view, gives it to
		// the exam findings tree, and expands it when the panel is visible.
		new ParseOralStatus(m_DR, m_DataModel).parseOralStatus();
		m_DataModel.resetPListTree();
		m_PListTree.setModel(m_DataModel.getPListView());
		if(isVisible())
			expandPListTree(m_PListTree);
		m_PListTree.repaint();
		}



	@Override
	public boolean receivesNoLongerAppliesNotes()
		{
		// This panel does not ask for notes that no longer apply.
		return false;
		}



	@Override
	public void addNote(ADentalNote note)
		{
		// Turns a clinical note into a planning node. Nothing happens in standalone mode or
		// without a patient, and approval menu notes are ignored.
		if(m_DR.inStandAloneMode() || m_CPatient == null)
			return;
		if(note.getDentalMenuItem() != null)
			if(note.getDentalMenuItem().getID() == MenuRoot.APPROVAL_MENU_ID)
				return;
		MenuPath p = note.getMenuPath();
		String s = RxTimeTools.formatDate(note.getRecordedDate()) + " ";
		// The label starts with the recorded date, then the text of each menu level above the
		// note, skipping the oral status, main examination, radiographic, general discipline and
		// diagnosis section menus. The loop stops before the last level of the path; an empty path
		// adds nothing.
		for(int i = 0; i < p.size() - 1; i++)
			{
			if(p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID
					|| p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.MAIN_EXAMINATION)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.MAIN_RADIOGRAPHIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DISCIPLINE_GENERAL)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_GENERAL)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ENDODONTIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ORTHODONTIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_PERIODONTIC)
				continue;
			if(p.getMenuIDat(i) == MenuRoot.MAIN_DIAGNOSIS)
				continue;
			s += StrTools.stripTags(p.getMenuText(m_ClinicalContent, i));
			s += " ";
			}
		s += StrTools.stripTags(note.asString(m_ClinicalContent, true));
		// Diagnoses and radiological diagnoses become Diagnosis nodes; chief concerns,
		// consultations, prognoses and etiologies get their own node types; notes of any other
		// type are not added.
		if(note.getNoteType() == NoteTypeType.DIAGNOSES || note.getNoteType() == NoteTypeType.RADIOLOGICAL_DIAGNOSES)
			m_DataModel.addDiagnosis(new Diagnosis(note, s));
		if(note.getNoteType() == NoteTypeType.CHIEF_CONCERN)
			m_DataModel.addChiefConcern(new ChiefConcern(note, s));
		if(note.getNoteType() == NoteTypeType.CONSULTATION)
			m_DataModel.addConsultation(new Consultation(note, s));
		if(note.getNoteType() == NoteTypeType.PROGNOSES)
			m_DataModel.addPrognosis(new Prognosis(note, s));
		if(note.getNoteType() == NoteTypeType.ETIOLOGIES)
			m_DataModel.addEtiology(new Etiology(note, s));
		}



	public void clearChiefConcerns()
		{
		// In standalone mode the data model may not exist, so nothing is cleared.
		if(m_DR.inStandAloneMode())
			return;
		m_DataModel.clearChiefConcerns();
		}



	public void addChiefConcern(final String s)
		{
		// Text equal to an existing concern's name is skipped, so the same concerns replayed again
		// are not duplicated.
		for(final ChiefConcern cc : m_DataModel.m_ChiefConcerns)
			{
			if(cc.getName().equals(s))
				return;
			}
		final ADentalNote note = new ADentalNote(m_DR, 0, null, NoteTypeType.CHIEF_CONCERN, ActionType.NONE, null,
				null, NumericInputType.NONE, 0.0, null, null, new PlainSelection(), new MenuPath(), 0, null, null,
				false, false, false);
		// A note built without an inner note record cannot take an id, so the concern is dropped.
		if(note.getNote() == null)
			return;
		// temporary concerns get negative note ids
		note.getNote().setNoteID(-(m_DataModel.m_ChiefConcerns.size() + 1));
		// The id counts down from -1 with the number of concerns: with three concerns already
		// present the new concern's note id is -4.
		final ChiefConcern d = new ChiefConcern(note, s);
		m_DataModel.addChiefConcern(d);
		}



	@Override
	public void clearNotes()
		{
		// Clears the finding nodes, then adds the medical history's chief concerns again. Chief
		// concerns are not cleared here, so addChiefConcern's name check keeps them from being
		// doubled.
		if(m_DR.inStandAloneMode() || m_CPatient == null)
			return;
		if(m_DataModel != null)
			m_DataModel.clearNonProblems();
		if(m_DR != null && m_DR.getMedicalHistoryMgr() != null && m_DR.getCUser() != null
				&& m_DR.getCPatient() != null)
			{
			for(String cc : m_DR.getMedicalHistoryMgr().getChiefConcernsAsString())
				addChiefConcern(cc);
			}
		}



	public TreatmentPlanDataModel getDataModel()
		{
		return m_DataModel;
		}



	public void addTreatmentOption(final ButtonDesc bd, final ProgressMenuView pmv, final int menuID,
			final PlainSelection s)
		{
		// Adds a top-level treatment (father id 0) for a menu button pick and keeps the button
		// description on it; nothing happens in standalone mode.
		if(m_DR.inStandAloneMode())
			return;
		final Treatment t = updateTreatmentOption(pmv, 0, menuID, s, false);
		if(t != null)
			t.m_ButtonDesc = bd;
		}

	/*
	 * Top-level treatment under which newly added child treatments are attached.
	 */
	Treatment m_DetailingParent = null;

	
	/**
	 * Handles a treatment picked in a menu while a plan tab is showing and returns the treatment
	 * touched, or null. In what-where mode with a remembered treatment it updates that treatment
	 * in place; otherwise it builds a new Treatment and places it by m_CurTab and the plan mode,
	 * creating missing menu ancestors as parent treatments, then prices it and refreshes every
	 * tree that shows it.
	 */
	public Treatment updateTreatmentOption(ProgressMenuView pmv, int fatherID, int menuID, PlainSelection s, 
			boolean whatWhere)
    {
		// Picks caused while setupDetailing opens a menu are ignored.
		if (m_OpeningMenu == true) return null;
		
		if (!m_DR.inStandAloneMode()) 
        {
	        DentalMenuItem dmi = m_ClinicalContent.getMenu(menuID);
	        // What-where mode: the remembered treatment takes the new site and, when the menu view
	        // has an item under the mouse or a top item, that item's inputs and material.
	        if (whatWhere && m_WhatWhereTreatment != null)            
	        {
	        	m_WhatWhereTreatment.setSelection(s);
	        	MenuViewItem input = null;
	        	
	        	if(pmv != null)
	        	{
	        		if(pmv.getItemUnderMouse() != null) input = pmv.getItemUnderMouse();
	                else if(pmv.getTreeTopItem() != null) input = pmv.getTreeTopItem();
	        	}
	        	
	        	if(input != null)
	        	{
	        		m_WhatWhereTreatment.m_InputDoubleValue = input.getInputValue();
		        	m_WhatWhereTreatment.m_InputType        = input.getInputType();
		        	m_WhatWhereTreatment.m_InputStringValue = input.getInputText();
		        	m_WhatWhereTreatment.m_MaterialID       = input.getMaterialID();
		        	m_WhatWhereTreatment.m_MaterialLot      = input.getMaterialLot();
	        	}

	        	
	        	
	        	// Cost ranges are applied only on a long plan's Options and Alternative Plans tabs
	        	// (3 and 4) and only for menu items whose fee rule is longer than one character. A
	        	// missing range is shown as a red MISSING label.
	        	if ((m_CurTab == 3 || (m_CurTab == 4)) 
	        			&& !TreatmentPlanDataModel.m_IsShort &&
	                    dmi.getFeeRule().length() > 1) 
	            {
	                String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
		            if (cost != null && cost.trim().length() >= 1) m_WhatWhereTreatment.setCostEstimate(cost);
		            else 
	            	{
	            		cost = "<html><font color=red>MISSING</font></html>";
	            		m_WhatWhereTreatment.m_CostEstimate = new String( cost);
	            	}
	            }
	        	// Every tree model that can show the treatment is told the node changed, its table
	        	// data is refreshed, and the treatment's row is expanded and scrolled into view.
	        	LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
	        	
	    		models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
	    		models.add((BaseTreeModel) m_DataModel.getOptionsTree());
	    		models.add((BaseTreeModel) m_DataModel.getPlanningTree());
	    		models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
	    		models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
	    		models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
	    		
	    		for (BaseTreeModel mod : models)
	    		{
	    			BaseTreeModel opt = mod;
	    			if (opt.getPathTo(m_WhatWhereTreatment) != null)
	    			{    				
	    				TreeModelEvent e = opt.createEvent(m_WhatWhereTreatment);

	                    opt.fireTreeNodesChanged(e);
	                    ((AbstractTableModel)opt.getTreeTable().getModel()).fireTableDataChanged();
	                    
	                    Object[] op =  mod.getPathTo(m_WhatWhereTreatment);
	                    if (op != null)
	                    {
	                        // The path from getPathTo is extended by the treatment itself to give
	                        // the path of its own row.
	                        Object[] op2 = new Object[op.length + 1];
	                        
	                        for (int i = 0;i < op.length;i++)
	                            op2[i] = op[i];
	                        
	                        op2[op.length] = m_WhatWhereTreatment;
	                        TreePath treePath = new TreePath(op2);
	                        
	                        if (treePath != null) 
	                        {
	                        	opt.getTreeTable().getTree().expandPath(treePath);
	                        	opt.getTreeTable().scrollRectToVisible(
	                        			opt.getTreeTable().getCellRect( 
	                        				opt.getTreeTable().getTree().getRowForPath( treePath), 0, true));
	                        }
	                    }
	    			}
	    		}
	        	return m_WhatWhereTreatment;
	        }
        
	        // A normal pick ends any pending what-where update.
	        m_WhatWhereTreatment = null;          
        
	        String desc = dmi.getDescription();
	        if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) desc = dmi.getTxDescription();
        
	        Treatment treatment = new Treatment(desc, s, menuID, fatherID);                    
	        MenuViewItem input = null;
        	
        	// The inputs come from the menu item under the mouse, else from the menu's top item,
        	// else stay at the Treatment defaults.
        	if(pmv != null)
        	{
        		if(pmv.getItemUnderMouse() != null) input = pmv.getItemUnderMouse();
                else if(pmv.getTreeTopItem() != null) input = pmv.getTreeTopItem();
        	}
        	
        	if(input != null)
        	{
        		treatment.m_InputDoubleValue = input.getInputValue();
	        	treatment.m_InputType        = input.getInputType();
	        	treatment.m_InputStringValue = input.getInputText();
	        	treatment.m_MaterialID       = input.getMaterialID();
	        	treatment.m_MaterialLot      = input.getMaterialLot();
        	}

	        
	        // The new treatment is stamped with today's date, the current time and the logged-in
	        // user's person id.
	        treatment.m_CreatedDate = RxTimeTools.getDateInt();
			treatment.m_CreatedTime = RxTimeTools.getTimeInt();
			treatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
			
	        Treatment t = null;
            
        	// Tab 5 is Detailing Selected Plan in long plans: the treatment goes into the current
        	// plan (or the short plan under selection in short mode) below m_DetailingParent.
        	if (m_CurTab == 5)
        	{
        		// With a detailing parent and a pick below the top level, the treatment hangs
        		// under the nearest existing treatment for its father menu; missing ancestors are
        		// created from the menu items first.
        		if (m_DetailingParent != null && fatherID > 0)
        		{        			
        			Plan p = null;
        			if (TreatmentPlanDataModel.m_IsShort) p = m_DataModel.m_SelectedShortPlan;
        			else p = m_DataModel.getCurrentPlan();
        			        			
        			Treatment currentTParent = null;
        			
        			/*
        			 * by default set treatment's parent to the first one we got that's not root
        			 */
        			treatment.m_TParent = m_DetailingParent;
        			        			        	        			
        			/*
        			 * Check if there is already treatment with fatherID in the tree. If not, add
        			 * parents from the tree and set the parent of the new treatment to that gained.
        			 */
        			LinkedList<Treatment> children = TreatmentPlanDataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
        			// The detailing parent is put at the front of its children, so a pick whose
        			// father is the top-level item itself matches it.
        			children.add(0, m_DetailingParent);
        			boolean found = false;
        			
        			for(Treatment ot : children)
        			{
        				if(ot.getMenuID() == fatherID)
        				{
        					treatment.m_TParent = ot;
        					found = true;
        					break;
        				}
        			}
        			
        			// Walks up from the item under the mouse through its fathers until one matches
        			// an existing treatment, collecting the fathers without a match in toadd from
        			// nearest to farthest.
        			if(!found)
        			{        				
        				/*
        				 * We need to add parent.
        				 */
        				MenuViewItem cur = pmv.getItemUnderMouse();
        				
        				if (cur != null && cur.getFather() != null) 
        				{
        					LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
        					
        					while(true)
        					{        						
        						MenuViewItem father = cur.getFather();
        						
        						found = false;
        						for(Treatment ot : children)
        						{
        							if(ot.getMenuID() == father.getMenuItem().getID())
        							{
        								currentTParent = ot;
        								found = true;
        								break;
        							}
        						}
        						
        						cur = father;							
								if (!found) toadd.add(father);
								
								if(found)break;
								else if (cur.getFather() != null) continue;
								/*
								 * we haven't found any parents and we are done
								 */
								break;
        					}
        					
        					RxLogWriter.LOG.debug("found " + toadd.size() + " parents to add");
							
        					// When no father matches, the created chain starts under the detailing
        					// parent.
        					if (currentTParent == null) currentTParent = m_DetailingParent;
							/*
							 * Now loop through the toadd list and add treatments.
							 */
       						while(!toadd.isEmpty())
       						{
       							// toadd is used from its end, farthest ancestor first, so each
       							// created treatment is the parent of the next. Example for menu
       							// path A > B > C > D with only A already planned: picking D gives
       							// toadd [C, B], B is created under A, C under B, and D finally
       							// hangs under C.
       							MenuViewItem add = toadd.getLast();
       							toadd.remove(add);
       							
       							DentalMenuItem adddmi = add.getMenuItem();
       							
       					        int addid 		 	= add.getMenuItem().getID();
       					        int addfid   		= add.getFather() != null ? 
       					        						add.getFather().getMenuItem().getID() : 0;
       					        
       					        String txt = adddmi.getDescription();
       					        
       					        if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) txt = adddmi.getTxDescription();
       					        
       					        Treatment atreatment = new Treatment(txt, s, addid, addfid);
       					        atreatment.m_TParent = currentTParent;
       					        
       							atreatment.m_CreatedDate = RxTimeTools.getDateInt();
       							atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
       							atreatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
       							       							
       							currentTParent = m_DataModel.addDetailTreatment(atreatment, false, m_DetailingParent);
       						}
        				}
        				treatment.m_TParent = currentTParent;
        			}        			        			
        		}
        		
	            // Detailing adds go through addDetailTreatment with scheduling off.
	            t = m_DataModel.addDetailTreatment( treatment, false, m_DetailingParent);        		
        	}
        	else if((m_CurTab == 3 && !TreatmentPlanDataModel.m_IsShort) || (m_CurTab == 4) || 
        			(TreatmentPlanDataModel.m_IsShort && (m_CurTab == 2)))
        	{
        		        		        		
        		// Long plan Options and Alternative Plans tabs, or tab 2 of a short plan: the
        		// treatment goes into the selected option through addTreatment. Ancestors are
        		// filled in as above, searching the selected option's treatments; if no ancestor
        		// matches, the created chain starts at the top level rather than under the
        		// detailing parent.
        		Treatment currentTParent = null;
        		if (m_DetailingParent != null && fatherID > 0 && m_DataModel.m_SelectedOption != null)
        		{        			
        			LinkedList<Treatment> children = TreatmentPlanDataModel.getTreatmentChildren(
        					m_DetailingParent, m_DataModel.m_SelectedOption.m_Treatments, m_DetailingParent.m_Level);
        			children.add(0, m_DetailingParent);
        			boolean found = false;
        			
        			for(Treatment ot : children)
        			{
        				if(ot.getMenuID() == fatherID)
        				{
        					found = true;        					
        					treatment.m_TParent = ot;
        					break;
        				}
        			}
        			
        			if(!found)
        			{
        				/*
        				 * We need to add parent.
        				 */
        				RxLogWriter.LOG.debug("adding parents first...");
        				MenuViewItem cur = pmv.getItemUnderMouse();
        				if (cur != null && cur.getFather() != null) 
        				{
        					LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();        					
        					currentTParent = null;
        					while(true)
        					{        						
        						MenuViewItem father = cur.getFather();        						        						
        						found = false;
        						for(Treatment ot : children)
        						{
        							if(ot.getMenuID() == father.getMenuItem().getID())
        							{
        								currentTParent = ot;
        								found = true;
        								break;
        							}
        						}
        						
        						cur = father;        									
								if (!found) 
									toadd.add(father);
												
							
								if(found) break;
								/*
								 * We need to add this currentTParent's parent too
								 */
								else if (cur.getFather() != null) continue;
								/*
								 * we haven't found any parents and we are done
								 */
								break;        					
        					}
        										
							/*
							 * Now loop through the toadd list and add treatments.
							 */
       						while(!toadd.isEmpty())
       						{
								MenuViewItem add = toadd.getLast();
       							toadd.remove(add);
								
       							DentalMenuItem cdmi = add.getMenuItem();
       							DentalMenuItem pdmi = add.getFather() == null ? 
       									null : add.getFather().getMenuItem();
       							       							 
       					        String txt = cdmi.getDescription();
       					        
       					        if (cdmi.getTxDescription() != null && 
       					        		cdmi.getTxDescription().length() > 0) txt = cdmi.getTxDescription();
       					    					        
       					        if(cdmi != null)
       					        {
       					        	Treatment atreatment = new Treatment(txt, s, cdmi.getID(), pdmi == null ? 0 : pdmi.getID());
       					        	atreatment.m_TParent = currentTParent;
       					        	atreatment.m_CreatedDate = RxTimeTools.getDateInt();
       					        	atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
       					        	atreatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
       							       							
       					        	currentTParent = m_DataModel.addTreatment(atreatment, m_DetailingParent);	
       					        }
       						}
        				}
        				treatment.m_TParent = currentTParent;
        			}        			        			
        		}
        		        		
        		// addTreatment receives the detailing parent so the data model can place the
        		// treatment in the option below it.
        		t = m_DataModel.addTreatment(treatment, m_DetailingParent);        		
        	}
        	else if(m_CurTab == 6 || (TreatmentPlanDataModel.m_IsShort && m_CurTab == 3))
        	{
        		/*
        		 * We need to check if this treatment we are adding has a parent in m_DetailingParent
        		 * and add parents/other expected parents if neccessary.
        		 */
        		if (m_DetailingParent != null && fatherID > 0)
        		{        			
        			// Scheduling tab (6 in long plans, 3 in short ones): the same ancestor
        			// filling, then addDetailTreatment with scheduling on.
        			Plan p = null;        			        			
        			if (TreatmentPlanDataModel.m_IsShort) p = m_DataModel.m_SelectedShortPlan;
        			else p = m_DataModel.getCurrentPlan();        			
        			
        			
        			Treatment currentTParent = null;
        			
        			/*
        			 * by default set treatment's parent to the first one we got that's not root
        			 */
        			treatment.m_TParent = m_DetailingParent;
        			        			        	        			
        			/*
        			 * Check if there is already treatment with fatherID in the tree. If not, add
        			 * parents from the tree and set the parent of the new treatment to that gained.
        			 */
        			LinkedList<Treatment> children = TreatmentPlanDataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
        			children.add(0, m_DetailingParent);
        			boolean found = false;
        			
        			for(Treatment ot : children)
        			{
        				if(ot.getMenuID() == fatherID)
        				{
        					treatment.m_TParent = ot;
        					found = true;
        					break;
        				}
        			}
        			
        			if(!found)
        			{        				
        				/*
        				 * We need to add parent.
        				 */
        				RxLogWriter.LOG.debug("adding parents first...");
        				MenuViewItem cur = pmv.getItemUnderMouse();
        				
        				if (cur != null && cur.getFather() != null) 
        				{
        					LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
        					
        					while(true)
        					{        						
        						MenuViewItem father = cur.getFather();
        						
        						found = false;
        						for(Treatment ot : children)
        						{
        							if(ot.getMenuID() == father.getMenuItem().getID())
        							{
        								currentTParent = ot;
        								found = true;
        								break;
        							}
        						}
        						
        						cur = father;							
								if (!found) toadd.add(father);
								
								if(found)break;
								else if (cur.getFather() != null) continue;
								/*
								 * we haven't found any parents and we are done
								 */
								break;
        					}
        					
        					RxLogWriter.LOG.debug("found " + toadd.size() + " parents to add");
							
        					if (currentTParent == null) currentTParent = m_DetailingParent;
							/*
							 * Now loop through the toadd list and add treatments.
							 */
       						while(!toadd.isEmpty())
       						{
       							MenuViewItem add = toadd.getLast();
       							toadd.remove(add);
       							
       							DentalMenuItem adddmi = add.getMenuItem();
       							
       					        int addid 		 	= add.getMenuItem().getID();
       					        int addfid   		= add.getFather() != null ? 
       					        						add.getFather().getMenuItem().getID() : 0;
       					        
       					        String txt = adddmi.getDescription();
       					        
       					        if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) txt = adddmi.getTxDescription();
       					        
       					        Treatment atreatment = new Treatment(txt, s, addid, addfid);
       					        atreatment.m_TParent = currentTParent;
       					        
       							atreatment.m_CreatedDate = RxTimeTools.getDateInt();
       							atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
       							atreatment.m_CreatedBy   = m_DR.getCUser().getPersonID();
       							       							
       							currentTParent = m_DataModel.addDetailTreatment(atreatment, true, m_DetailingParent);
       						}
        				}
        				treatment.m_TParent = currentTParent;
        			}        			        			
        		}
        		
	            t = m_DataModel.addDetailTreatment(treatment, true, m_DetailingParent);        		
        	}
        	else return null;

            // A refused add gives null, and the remembered parent and what-where state stay
            // unchanged.
            if (t == null) return null;            
            
            // A top-level pick becomes the detailing parent for the picks that follow it.
            if (fatherID == 0) m_DetailingParent = t;
            
            if (whatWhere) m_WhatWhereTreatment = t;
            else
            {
            	m_WhatWhereTreatment = null;        	       			
            }
            
            // When a priced child is added, the cost text of all its ancestors is cleared, so the
            // range sits only on the most specific treatment.
            if ((m_CurTab == 3 || m_CurTab == 4) 
            		&& !TreatmentPlanDataModel.m_IsShort && 
                		dmi.getFeeRule().length() > 1) {
            	String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
            
            	if (cost != null && cost.trim().length() > 0) {
            	
            		Treatment tp = t.m_TParent;
            		while(tp != null)
            		{
            			tp.setCostEstimate("");
            			tp = tp.m_TParent;
            		}
            		t.setCostEstimate(cost);
            	}
            	else 
            	{
            		cost = "<html><font color=red>MISSING</font></html>";
            		t.m_CostEstimate             = new String( cost);
            	}
            }
            
            // The menu view the treatment came from is kept on it.
            t.m_PMV = pmv;

            LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
        	
    		models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
    		models.add((BaseTreeModel) m_DataModel.getOptionsTree());
    		models.add((BaseTreeModel) m_DataModel.getPlanningTree());
    		models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
    		models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
    		models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
    		
    		for (BaseTreeModel mod : models)
    		{
    			BaseTreeModel opt = mod;
    			if (opt.getPathTo(t) != null)
    			{    				
    				TreeModelEvent e = opt.createEvent(t);

	                opt.fireTreeNodesChanged(e);
	                ((AbstractTableModel)opt.getTreeTable().getModel()).fireTableDataChanged();
	                
	                Object[] op =  mod.getPathTo(t);
	                if (op != null)
	                {
	                    Object[] op2 = new Object[op.length + 1];
	                    
	                    for (int i = 0;i < op.length;i++)
	                        op2[i] = op[i];
	                    
	                    op2[op.length] = t;
	                    // The parent path is expanded, then the row of the treatment itself is
	                    // scrolled into view.
	                    TreePath treePath = new TreePath(op);
	                    TreePath treePath2 = new TreePath(op2);
	                    
	                    if (treePath != null) opt.getTreeTable().getTree().expandPath(treePath);
	                    if (treePath2 != null)
	                    {
	                    	opt.getTreeTable().scrollRectToVisible(
                        			opt.getTreeTable().getCellRect( 
                            			opt.getTreeTable().getTree().getRowForPath( treePath2), 0, true));
	                    }
	                }
    			}
    		}
            
            return t;
        }
        return null;
    }

     
	/**
	 * Expands every row except problem and problem-helper rows, so groups and plans open while
	 * problem entries stay closed. getRowCount is read on each pass, so rows revealed by an
	 * expansion are visited too; an exception from one row is logged and the loop goes on.
	 */
	public static void expandTree(DNDTree tree) 
    {
        for (int i = 0; i < tree.getRowCount(); i++) 
        {
            Object c = tree.getPathForRow(i).getLastPathComponent();
            if (!(c instanceof Problem) && !(c instanceof ProblemHelper)) 
            {
                try 
                {
                    tree.expandRow(i);
                }
                catch(Exception e){
                	RxLogWriter.LOG.catching(e);
                }
            }
        }
    }


    public static void expandConcernsTree(DNDTree tree) 
    {
        for (int i = 0; i < tree.getRowCount(); i++) 
        {        	
        	TreePath tp = tree.getPathForRow(i);
        	Object ch = tp.getLastPathComponent();
        	
        	// For specific plan types (above 1), category string rows three levels deep open only
        	// when they equal the node text of that discipline's diagnosis menu; other string rows
        	// always open. Types 5 and 6 find no menu, so their rows at that depth stay closed.
        	if (TreatmentPlanDataModel.m_PlanType > 1 && ch instanceof String) 
        	{
        		if (tp.getPathCount() == 3)
	        	{
        			DentalMenuItem dmi = null;
        			if (TreatmentPlanDataModel.m_PlanType == 2) // Ortho
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ORTHODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 3)
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_PERIODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 4)
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ENDODONTIC);
        			
        			if (dmi !=null && ((String)ch).equals(dmi.getNodeText())) 
	        		{
	        			tree.expandRow(i);
	                }
        			
	        	}
	        	else tree.expandRow(i);
        	}
        	else if (!(ch instanceof Problem) && !(ch instanceof ProblemHelper)) 
            {
                tree.expandRow(i);
            }
        }
    }

    
    public static void expandPListTree(DNDTree tree) 
    {
    	for (int i = 0; i < tree.getRowCount(); i++) 
    	{        	
    		TreePath tp = tree.getPathForRow(i);
    		Object ch = tp.getLastPathComponent();
    		// The same rule as expandConcernsTree, applied to string rows two levels deep and
    		// compared with the discipline menus; endodontic plans also open the row named after
    		// the radiographic menu.
    		if (TreatmentPlanDataModel.m_PlanType > 1 && ch instanceof String) 
        	{
        		if (tp.getPathCount() == 2)
	        	{
        			DentalMenuItem dmi = null;
        			
        			if (TreatmentPlanDataModel.m_PlanType == 2) 
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ORTHODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 3) 
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_PERIODONTIC);
        			if (TreatmentPlanDataModel.m_PlanType == 4) 
        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ENDODONTIC);

        			if (dmi !=null && ((String)ch).equals(dmi.getNodeText())) 
	        		{
	        		    tree.expandRow(i);
	                }	        		
        			if (tp.getPathCount() == 2)
	        		{
        				if (TreatmentPlanDataModel.m_PlanType == 4) 
        				{
	        				dmi = m_DR.getClinicalContent().getMenu(MenuRoot.MAIN_RADIOGRAPHIC);
        				}
	        			if (dmi !=null && ((String)ch).equals(dmi.getNodeText())) 
			        	{
			        	    tree.expandRow(i);
			        	}
	        		}
        			
	        	}
	        	else tree.expandRow(i);
        	}
        	else if (!(ch instanceof Problem) && !(ch instanceof ProblemHelper)) 
            {
                tree.expandRow(i);
            }
        }    	
    }


    @Override
    public void setVisible(boolean flag)
	{
	
		// Every tree is expanded again after the panel is shown.
		super.setVisible(flag);				
		expandAll();
	}


    public void expandAll() {
        // Trees are expanded only while the panel is visible; setVisible calls this again when it
        // becomes visible.
        if (isVisible() == false) {
            return;
        }

        expandPListTree(m_PListTree);
        expandConcernsTree(m_PSourceTree);
        expandConcernsTree(m_SourceTree);
        expandConcernsTree(m_ShortSourceTree);
        expandTree(m_GroupingTree);
        expandTree(m_GroupsTree);
        expandTree(m_OptionalizingTree);
        expandTree(m_OptionsTree);
        expandTree(m_PlanningTree);
        expandTree(m_DetailSelectedPlanTree);
        expandTree(m_SelectedPlanTree);
        expandTree(m_SequenceLeftTree);
        expandTree(m_SequenceRightTree);
    }


    /**
     * Treatment plan: Creates new form TreatmentPlanPanel
     */
    public TreatmentPlanPanel(DentalRecord DR) {
        // Without a medical history manager, or in standalone mode, initGUI never runs and the
        // trees and data model stay unset; the listener methods return early in standalone mode.
        m_DR = DR;
        if (m_DR.getMedicalHistoryMgr() == null || m_DR.inStandAloneMode()) {
            return;
        }

        try {
            initGUI();
        } catch (Exception e) {
            // A failure during initGUI is logged with its stack trace and leaves the panel partly
            // built.
            RxLogWriter.LOG.debug("TreatmentPlanPanel:initGUI:" + e);
            for (StackTraceElement ste : e.getStackTrace()) {
                RxLogWriter.LOG.debug(ste);
            }
        }
    }


    // static fn to get access and hide plan
    public static void hidePlanTabs(DentalRecord DR) {
        // Finds the outer tabs by title the same way initGUI does, then removes the scheduling tab
        // and, when both are present, both plan tabs, without building the panel; the found
        // components stay in the static fields.
        m_DR = DR;
        JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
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
        if (m_SchedulingTab != null) {
            scindex = m_TabPane.indexOfComponent(m_SchedulingTab);
        }
        if (scindex >= 0) {
            m_TabPane.remove(scindex);
        }

        int hlindex = -1;
        if (m_HLPlanTab != null) {
            hlindex = m_TabPane.indexOfComponent(m_HLPlanTab);
        }
        int llindex = -1;
        if (m_PlanTab != null) {
            llindex = m_TabPane.indexOfComponent(m_PlanTab);
        }
        if (hlindex >= 0 && llindex >= 0) {
            // remove the higher index first so the lower one stays valid
            m_TabPane.remove(Math.max(llindex, hlindex));
            m_TabPane.remove(Math.min(llindex, hlindex));
        }
    }


    /**
     * Builds the whole panel once: registers for alerts, takes the plan tabs out of the outer
     * pane, creates the data model, trees, actions, help, step pages, plan list and cell
     * renderers, and wires the selection listeners that enable actions. Actions are created before
     * the TreePanels that show them as buttons, and each tree table is handed to its tree model
     * after it exists.
     */
    private void initGUI() {
		m_DR.getMedicalHistoryMgr().addAlertListener(this);

		// find the correct Plan Tab and get hold of it
		JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
		// The first component of the menu buttons panel is taken to be the outer tabbed pane, and
		// its tabs are matched by their configured titles.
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
			// The scheduling tab is taken out of the outer pane; showPlanContent adds it back when
			// the sequencing step is showing.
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

		if (hlindex >= 0 && llindex >= 0) {
			// remove both plan tabs
			m_TabPane.remove(Math.max(llindex, hlindex));
			m_TabPane.remove(Math.min(llindex, hlindex));
		}

		// When the consultation menu is missing the default label is kept.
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
		// The first model is a long general plan (type 1); resetPlan replaces it when a plan is
		// opened or started.
		m_DataModel = new TreatmentPlanDataModel(m_Panel, false, 1);
		m_ClinicalContent = m_DR.getClinicalContent();
		m_Date = RxTimeTools.getDateInt();
		m_Time = RxTimeTools.getTimeInt();

		m_SourceRoot = DNDTree.createTree();
		m_GroupintRoot = DNDTree.createTree();
		m_GroupsRoot = DNDTree.createTree();
		m_PlanningRoot = DNDTree.createTree();
		m_OptionsRoot = DNDTree.createTree();
		m_PlansRoot = DNDTree.createTree();

		// Each renderer tree takes a view model from the data model; the three source trees share
		// the problems view.
		m_PListTree = new TreeTableCellRenderer(m_DataModel.getPListView());
		m_PListTree.setEditable(false);

		m_PSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_PSourceTree.setEditable(false);

		m_SourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_SourceTree.setEditable(false);

		m_ShortSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_ShortSourceTree.setEditable(false);

		m_GroupingTree = new TreeTableCellRenderer(m_DataModel.getGroupingView());
		m_GroupsTree = new TreeTableCellRenderer(m_DataModel.getGroupsView());

		m_OptionalizingTree = new TreeTableCellRenderer(m_DataModel.getOptionalizingView());

		m_OptionsTree = new TreeTableCellRenderer(m_DataModel.getOptionsTree());
		// Long and short planning trees share the planning view model; m_PlanningTree starts as
		// the long one.
		m_ShortPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		m_LongPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());

		m_DetailSelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getDetailSelectedPlanTree());
		m_SelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getSelectedPlanTree());

		m_SequenceLeftTree = new TreeTableCellRenderer(m_DataModel.getSequenceLeftTree());
		m_SequenceRightTree = new TreeTableCellRenderer(m_DataModel.getSequenceRightTree());

		m_PlanningTree = m_LongPlanningTree;// set to long

		m_GroupingTree.setEditable(true);

		// Drag and drop handlers for the plain trees; each gets a name that tells the trees apart,
		// and the objects are not kept.
		new TreatmentPlanTransferHandler(this, m_PListTree, DnDConstants.ACTION_COPY_OR_MOVE, "PListTree");
		new TreatmentPlanTransferHandler(this, m_PSourceTree, DnDConstants.ACTION_COPY_OR_MOVE, "PSourceTree");
		new TreatmentPlanTransferHandler(this, m_ShortSourceTree, DnDConstants.ACTION_COPY_OR_MOVE,
				"ShortSourceTree");
		new TreatmentPlanTransferHandler(this, m_SourceTree, DnDConstants.ACTION_COPY_OR_MOVE, "SourceTree");
		new TreatmentPlanTransferHandler(this, m_GroupingTree, DnDConstants.ACTION_COPY_OR_MOVE, "GroupingTree");
		new TreatmentPlanTransferHandler(this, m_GroupsTree, DnDConstants.ACTION_COPY_OR_MOVE, "GroupsTree");

		// Lets only non-leaf rows, such as groups, be edited in place; a leaf row returns the
		// renderer's component, so the rename action changes group names only.
		class MyTreeCellEditor extends DefaultTreeCellEditor {
			DefaultTreeCellRenderer m_Renderer;

			public MyTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
				super(tree, renderer);
				this.m_Renderer = renderer;
			}

			@Override
			public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
					boolean leaf, int row) {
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

		// Opens the site search dialog over the step tabs and the current data model.
		m_FindSite = new AbstractAction(null, ResDR.loadIcon("i_ch_search_history.png")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				SiteSearchDialog ssd = new SiteSearchDialog(TreatmentPlanPanel.m_DR.getMainFrame(),
						("Search For Site"), mainLevel, m_DataModel, TreatmentPlanPanel.this);
				ssd.setVisible(true);
			}
		};
		m_FindSite.putValue(Action.SHORT_DESCRIPTION, "Find Tooth Site From Treatment Plan");

		// Adds every selected node of the step 2 concerns tree to the selected group; does nothing
		// without a selected group or selection.
		m_ProblemToGroup = new AbstractAction("Add Problem To Group") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = null;
				Object t = null;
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

		// Short plan version: adds the selected concerns to the selected group, then on the event
		// thread expands the planning tree to the last added node and selects its row in the short
		// planning table.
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

				if (added != null) {
					final Node na = added;
					BaseTreeModel m = (BaseTreeModel) m_PlanningTree.getModel();
					// The path to the last added node is worked out now, and the tree is changed
					// later on the event thread.
					final TreePath treePath = new TreePath(m.getPathTo(added));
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

		// Adds every problem to the selected group without expanding the trees; the only problem
		// action enabled from the start.
		m_AllProblemsToPlan = new AbstractAction("Add All Problems To Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_DataModel.getSelectedGroup() == null) {
					return;
				}
				// put all problems in the group
				for (Node t : m_DataModel.m_Problems) {
					if (t != null && t instanceof Node) {
						addNodeToSelectedGroup(t, true);
					}
				}
				m_ShortSourceTree.repaint();
			}
		};
		this.actionList.add(m_AllProblemsToPlan);
		this.initiallyEnabledActions.add(m_AllProblemsToPlan);

		// Adds the selected option to the selected plan; the planning table's selected row is set
		// again after the add and the new option is scrolled into view.
		m_OptionToPlan = new AbstractAction("Add Option To Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				Object draggedNode = m_OptionsTree.getSelectionPath().getLastPathComponent();
				Object newParentNode = m_PlanningTree.getSelectionPath().getLastPathComponent();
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

		// Starting states; handleButtonAvailability and the selection listeners change them later.
		m_ProblemToGroup.setEnabled(false);
		m_ProblemToPlan.setEnabled(false);
		m_AllProblemsToPlan.setEnabled(true);
		m_OptionToPlan.setEnabled(false);

		// Promotes every selected finding of the exam findings tree; finding and treated nodes go
		// to their typed setAsProblem overloads.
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

		// Moves selected problems of the step 1 problem list back to the findings, then repaints
		// all four finding and concern trees.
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
				m_PListTree.repaint();
				m_PSourceTree.repaint();
				m_SourceTree.repaint();
				m_ShortSourceTree.repaint();

			}
		};
		this.actionList.add(m_NoProblem);
		m_NoProblem.setEnabled(false);

		// Group names start at "Group n+1" for n groups and count up until unused: with groups
		// "Group 1" and "Group 3", n = 2 gives "Group 3", which is taken, so "Group 4" is added
		// and its row selected.
		m_GroupingPanelAdd = new AbstractAction("Add New Problem Group") {

			@Override
			public void actionPerformed(ActionEvent e) {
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
				m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount() - 1);
				m_GroupingTree.scrollRowToVisible(m_GroupingTree.getRowCount() - 1);

			}
		};
		this.actionList.add(m_GroupingPanelAdd);
		this.initiallyEnabledActions.add(m_GroupingPanelAdd);

		// Starts in-place editing on each selected row; the cell editor allows it for group rows
		// only.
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

		// Removes selected groups, or selected members from their groups, by node type. For a
		// removed group its ADD_NEW_GROUP step is also dropped from the current step list.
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

		// The set actions start editing a column of the selected rows: 1 is prognosis, 2 cost
		// estimate and 3 phase.
		m_OptionalizingPanelSetPrognosis = new AbstractAction("Set Prognosis") {

			@Override
			public void actionPerformed(ActionEvent e) {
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

		// Needs a selected group. Option letters start after the option count: with k options the
		// first letter tried is number k+1 (idno + 64 turns 1 into "A"), stepping on while taken;
		// with "Option A" and "Option C" present, k = 2 tries "C", then "D". The new row is
		// selected and the open menu closed.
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

		// Removes the selected option or treatment; removing an option or a top-level treatment
		// also closes the open menu, whose detailing target may be gone.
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

		// Refused in view mode, for approved plans, and when the current plan already holds an
		// approved treatment. Otherwise the selected Plan becomes current, the detail tables'
		// first column is renamed after it, and the type combo is set to the plan type minus one.
		// A selection that is not a Plan shows an error.
		m_PlanningPanelSelect = new AbstractAction("Select As Current Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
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
						m_CurrentPlanTypeComboBox.setSelectedIndex(TreatmentPlanDataModel.m_PlanType - 1);
						return;
					}
				}
				Object[] options = { "Close" };
				JOptionPane.showOptionDialog(m_Panel, ("Select one of the Optional Plans to Select."),
						"Error Selecting Plan", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, options, 0);
			}
		};
		this.actionList.add(m_PlanningPanelSelect);
		m_PlanningPanelSelect.setEnabled(false);

		// Names the plan "Plan n" from the plan count plus one, stepping on while taken. Ortho
		// plans (type 2) also get every problem added to the selected group, and the new plan and
		// its second child row are expanded. The next-to-last row of each planning table is then
		// selected.
		m_PlanningPanelAdd = new AbstractAction("Add New Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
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

				if (TreatmentPlanDataModel.m_PlanType == 2) {
					// for this plan type the current problem list items are added
					if (m_DataModel.getSelectedGroup() == null) {
						return;
					}
					// put all problems in group
					for (Node t : m_DataModel.m_Problems) {
						if (t != null && t instanceof Node) {
							addNodeToSelectedGroup(t, false);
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
				// Prints the open plan record with all optional plans and visits.
				PrintPlan p = new PrintPlan(m_TheCPlan.m_Plan, m_DataModel.m_Plans, m_DataModel.m_Visits,
						m_DetailSelectedPlanTreeTable, m_DR, m_TheCPlan.m_PlanApproversS);
				p.print();
			}
		};
		// A Plan is removed after confirmation, and cancelling stops the whole action; the
		// planning trees get the planning view again and the right table is linked to it. In short
		// mode problem-type nodes are taken out of every group holding them. Options leave their
		// plan, and unapproved treatments are removed, while an approved treatment ends the loop.
		m_PlanningPanelDel = new AbstractAction("Delete") {

			@Override
			public void actionPerformed(ActionEvent e) {

				TreePath paths[] = m_PlanningTree.getSelectionPaths();
				for (TreePath p : paths) {
					TreePath path = p;
					Object t = path != null ? path.getLastPathComponent() : null;
					if (t instanceof Plan) {
						int res = JOptionPane
								.showConfirmDialog(
										TreatmentPlanPanel.this,
										"<html>Are You sure you want to delete this plan?<br>You will lose all information entered into the plan.",
										"Delete " + ((Plan) t).getName(), JOptionPane.OK_CANCEL_OPTION);
						if (res != JOptionPane.OK_OPTION) {
							return;
						}
						m_DataModel.removePlan((Plan) t);
						// reset the models to refresh the tables correctly
						m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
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
						if (((Treatment) t).m_Approved) {
							return;
						}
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

		// Marks every selected treatment of the progress tree completed; savePlan later stores the
		// change as a completion attr.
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

		// Sets the phase in the short planning table, column 3.
		m_ShortPlanSetPhase = new AbstractAction("Set Phase") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_ShortPlanningTreeTable, m_ShortPlanningTree, 3);
			}
		};
		this.actionList.add(m_ShortPlanSetPhase);
		m_ShortPlanSetPhase.setEnabled(false);

		// Column 2 of the appointments table holds the visit date.
		m_VisitSetDate = new AbstractAction("Set Visit Date") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editColumn(m_SequenceRightTreeTable, m_SequenceRightTree, 2);
			}
		};
		this.actionList.add(m_VisitSetDate);
		m_VisitSetDate.setEnabled(false);

		// Removes selected options from the plan and selected treatments from the detailed plan.
		// The loop stops at the first approved treatment or child of an approved treatment, so
		// selections before it are already removed.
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

				if (high && previous != null) {
					previous.getCloseAction().actionPerformed(new ActionEvent(TreatmentPlanPanel.this.previous, 0, null));
				}

			}
		};
		m_PlanDel.setEnabled(false);
		this.actionList.add(m_PlanDel);

		// Names the visit "Visit n" from the visit count plus one, stepping on while taken, then
		// selects and shows the new row.
		m_SequenceAdd = new AbstractAction("Add New Visit") {

			@Override
			public void actionPerformed(ActionEvent e) {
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

		// Removes selected visits, or treatments from their visits; stops at an approved treatment
		// or the child of an approved one.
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

		// The target visit is the first selected Visit row, or else the visit holding a selected
		// treatment (the last such one when several are selected). Each treatment selected in the
		// left tree is then added to it, and the right table selection is set back.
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
								int oldsel = m_SequenceRightTreeTable.getSelectedRow();
								m_DataModel.addToVisit(visit, (Treatment) t, true);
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

		// Removes the selected treatments from the plan; stops at an approved treatment or child
		// of an approved one, and closes the open menu after a run that got through.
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

		// Maps the selected phase title row to 1 to 3, or 0 for "Phase n/a", after stripping an
		// "<approved>" prefix; any other row does nothing. A phase without treatments shows a
		// message.
		m_ApprovePhase = new AbstractAction("Approve Phase") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// get the phase int
				int phasei = -1;
				String phase = null;
				TreePath path = m_SelectedPlanTree.getSelectionPath();
				Object t = path != null ? path.getLastPathComponent() : null;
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
				if (trs.isEmpty()) {
					JOptionPane.showMessageDialog(m_Panel, null, "Phase Does Not Contain Any Treatments",
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				trs.getFirst().getID();

				m_DR.getApproveDialog().setTitle("Approve Treatment Plan Phase");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for " + phase);
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				// The approver needs permission 100; a user without it is told so, and a cancelled
				// dialog just returns.
				if (user == null || !user.hasPermission(100)) {
					if (user != null) {
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), "User '" + user.getName()
								+ "' does not have the rights necessary\nto approve clinical info.",
								"No Approve Clinical Info rights error", JOptionPane.ERROR_MESSAGE);
					}
					return;
				} else {
					// Phase 0 has no approver list, so the same-person check is skipped for it.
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
					if (al != null)
					for (CTreatmentPlan.ApprovalInfo ai : al) {
						if (ai.m_ApprovedBy == user.getPersonID()) {
							// allready approved
							int res;
							m_DR.getDentalNotesMgr();
							res = JOptionPane.showConfirmDialog(m_Panel,
									"<html>Do you want to add another Approval by the same person?", "Phase Already Approved By "
											+ DentalNotesMgr.getName(user.getPersonID()), JOptionPane.OK_CANCEL_OPTION);
							if (res != JOptionPane.OK_OPTION) {
								return;
							}
							break;
						}
					}
				}
				// add approval to treatments
				LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
				// The approver is recorded for the phase, and each of its treatments gets the
				// approval plus one ADD_APPROVAL attr holding the treatment id and
				// "date;time;person"; the inserted attrs are appended to the open plan's attrs.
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
				m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				m_SelectedPlanTreeTable.repaint();
			}

		};
		m_ApprovePhase.setEnabled(false);
		this.actionList.add(m_ApprovePhase);

		// Each step page gets a help text and a HelpShower set as a component listener of that
		// page; the "?" actions show the help on the page and then remove the shower's listener
		// from it.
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
				// Switches the data model between showing and hiding detail treatments in the
				// sequencing tree.
				TreatmentPlanPanel.m_DataModel.setShowDetail(m_ShowDetailCheckBox.isSelected());
			}
		};

		AbstractAction m_ShowByDiscipline;
		m_ShowByDiscipline = new AbstractAction("Show By Discipline") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Switching the discipline grouping rebuilds the findings view, so the tree gets
				// the new model and is expanded again.
				TreatmentPlanPanel.m_DataModel.setShowByDiscipline(m_ShowByDisciplineCheckBox.isSelected());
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

		// The discipline check box goes into the findings panel's button row at position 1 and
		// starts checked, as resetPlan sets it.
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
		// When the Options page is shown in edit mode, collects problems, consultations and chief
		// concerns that no group holds, matched by note. If any exist, the previous tab was 2, the
		// tabs are on screen and the plan is unapproved, a dialog lists them and offers to go
		// back.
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
				for (Problem p : m_DataModel.m_Problems) {
					found = false;
					for (Group g : m_DataModel.m_Groups) {
						for (Node n : g.m_Problems) {
							// Problems only count as grouped when a Problem node in a group has
							// the same note; consultations and concerns match any group node with
							// the same note.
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
				if (!notgrouped.isEmpty() && m_LastTab == 2 && mainLevel.isShowing() && !m_TheCPlan.m_Approved) {
					Object[] options = { "Continue", "Show" };
					String problems = "<html><br>The Following Problem List entries are not grouped yet:<br><br>";
					int i = 0;
					// Each entry loses its html wrapper and is cut to 100 characters. After 16
					// entries the list ends with a count of the rest: 20 ungrouped items show 16
					// names and "...4 more ...".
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
						if (++i > 15) {
							problems += "..." + (notgrouped.size() - 16) + " more ...<br>";
							break;
						}
					}
					problems += "<br>Are you sure you want to continue?";
					int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), problems,
							"Non Grouped Problems Found", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
							options, options[1]);
					// "Show" goes back to the grouping tab and turns on yellow marking of
					// ungrouped items in the concerns tree.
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
		// The options table of step 3 gets its drag and drop handler, and the optionalizing tree
		// model is told which table shows it.
		m_OptionalizingTreeTable = new JTreeTable(m_OptionalizingTree);
		TreePanel optionsRight = new TreePanel(m_OptionalizingTreeTable, ("Treatment Options"), new Action[] {
				m_OptionalizingPanelSetPrognosis, m_OptionalizingPanelSetPrice, null, m_OptionalizingPanelAdd,
				m_OptionalizingPanelDel, null, m_FindSite, m_OptionHelp });
		TreatmentPlanTransferHandler m_OptionalizingTreeTH = new TreatmentPlanTransferHandler(this,
				m_OptionalizingTreeTable, DnDConstants.ACTION_COPY_OR_MOVE, "OptionalizingTree");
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

		// The short planning table is created here but placed on the short plans page below;
		// resetPlan links it to the planning model for short plans.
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

		// Each tree gets a ModelSelectionUpdater, built with the record's model, for mouse moves
		// and clicks.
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
		m_GroupingTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			// Selecting a group makes it the data model's selected group and enables rename;
			// problem-to-group is enabled only while the demote action is enabled. Delete is
			// enabled for any selection.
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
		m_GroupsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			// Works in view mode too: walks up from the selected row to the nearest Group on its
			// path and selects that group.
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

			// Enables delete for any selection and the set actions as far as the selected node
			// allows; an Option becomes the selected option and a Treatment opens its menu for
			// detailing.
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_OptionalizingTree.getSelectionPath();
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

			// Option-to-plan is enabled only with a Plan selected in the planning tree and an
			// Option in the options tree; a Treatment opens its menu and an Option becomes the
			// selected option.
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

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

		// Listener shared by the long and short planning trees, so both update the same actions
		// whichever is showing.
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
				// In short mode problem-to-plan needs a Plan in the planning tree and a Problem in
				// the short concerns tree.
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
				// Selecting a Plan in short mode makes it the selected short plan, where short
				// plan treatment adds go.
				if (path != null && path.getLastPathComponent() instanceof Plan) {
					sel = true;
					// used in short view to show what is in the selected plan
					if (TreatmentPlanDataModel.m_IsShort) {
						m_DataModel.setSelectedShortPlan((Plan) path.getLastPathComponent());
					}
				}
				m_PlanningPanelSelect.setEnabled(sel);
				// A top-level treatment enables the short phase setter, and any treatment opens
				// its menu; other nodes move the tooth selection to their note's site.
				if (path != null && path.getLastPathComponent() instanceof Treatment) {
					Treatment t = (Treatment) path.getLastPathComponent();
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

				// Later on the event thread, every plan row of the planning tree is told it
				// changed and the table is revalidated and repainted.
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

		// Exam findings selection: group rows enable neither move; findings and treated problems
		// enable promotion; problems enable demotion.
		m_PListTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}

				TreePath path = m_PListTree.getSelectionPath();
				boolean en = (path != null);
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

		// Problem list selection, same rules; a non-group, non-finding node also enables
		// problem-to-group when exactly one grouping row is selected.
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
		// Short concerns selection, same rules; problem-to-plan needs exactly one planning row
		// selected.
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

		// Step 2 concerns selection, same rules as the step 1 problem list.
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
		// Runs only when the index really changes. Leaving step 1 for a later step in an editable,
		// unapproved plan shows a reminder about diagnoses.
		mainLevel.getModel().addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent ce) {
				int ind = mainLevel.getSelectedIndex();
				if (ind != m_CurTab) {
					m_LastTab = m_CurTab;
					if (m_LastTab == 1 /* Problem List */
					&& ind > 1 /* allow to select next tab */
					&& !m_ViewMode && m_TheCPlan != null && !m_TheCPlan.m_Approved) {
						TreatmentPlanDataModel
								.showInfo(
										"Check that all relevant Diagnoses have been entered\nbefore proceeding to Step 2 or further.",
										"Check Diagnoses");
					}
					m_CurTab = ind;

					// Plan-building tabs (long 3 to 6, short 2 and 3) show the plan menus in the
					// outer pane; other tabs put the usual tabs back.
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

					// Leaving for any step tab queues the save on the event thread, so the tab switch is
					// not held up. Returning to the plan list (tab 0) saves on the event thread
					// under a wait cursor, so the list is rebuilt from the saved state before it
					// is seen.
					if (ind != 0) {
						// The Thread object serves only as a Runnable here: invokeLater runs it on
						// the event thread after this change finishes.
						Thread planSave = new Thread(new Runnable() {
							@Override
							public void run() {
								// if saving in another thread wait for it to finish
								if (m_SavingPlan) {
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
						SwingUtilities.invokeLater(planSave);
					} else {
						// Returning to the list saves at once under a wait cursor and rebuilds the
						// list from the saved state.
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						savePlan(true, null, false);
						resetPlanListTable();
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}

				}
			}

		});
		mainLevel.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent he) {
				// Any hierarchy change of the step tabs, such as being added or shown, saves the
				// open plan without a prompt and rebuilds the list.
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
				// Shared by the View and Edit buttons: view mode unless the event came from the
				// Edit button. Editing an approved plan is refused.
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
				if (!m_ViewMode && plan.m_Approved) {
					TreatmentPlanDataModel.showInfo(
							"Select one of the unapproved Plans in the Plan List to edit.",
							"Select An Unapproved Plan To Edit");
					return;
				}
				RxLogWriter.LOG.debug("Editing version saved on:" + RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate())
						+ " " + RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()));
				// The chosen plan is reset, parsed and replayed before step 1 opens; button states
				// are set last, after the tab change.
				m_TheCPlan = plan;
				// now replay the treatment list
				resetPlan(true/* complete reset */, m_TheCPlan.m_PlanType > 1,
						m_TheCPlan.m_PlanType);
				parseOralStatus();
				replayPlan();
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
				// Approved or partly approved plans cannot be deleted.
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
				if (r != JOptionPane.OK_OPTION) {
					return;
				}

				boolean openplandel = false;

				// delete the plan together with the other plans of its history
				LinkedList<TreatmentPlan> removetps = new LinkedList<TreatmentPlan>();
				// For a version, every record of its history, the root and all versions, is
				// deleted from the store and from both caches; a root with no versions is deleted
				// alone.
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
				// If the open plan was deleted, the last remaining plan opens, in view mode when
				// approved; with none left the panel resets to an empty general plan.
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

		// Index 0 is the six step general plan (type 1); indexes 1 to 5 are short plans of types 2
		// to 6.
		final JComboBox m_PlanTypes = new JComboBox(new String[] { "6 Step General", "3 Step Specific Ortho",
				"3 Step Specific Perio", "3 Step Specific Endo", "3 Step General", "4 Step General" });

		AbstractAction m_Start = new AbstractAction("Start New Plan") {

			@Override
			public void actionPerformed(ActionEvent e) {
				Object[] options = { "Start", "Cancel" };
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), null,
						"Start New " + m_PlanTypes.getSelectedItem() + " Plan", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n != 0) {
					return;
				}
				// After confirmation, resets to an empty model of the chosen type, creates a root
				// record named after today's date, stores the empty step list plus a type 400 attr
				// holding the plan type, and opens step 1 in edit mode.
				m_ViewMode = false;// must be in edit mode when starting a new plan
				boolean shortplan = false;
				int planType = 1;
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
				String planname = "Plan " + RxTimeTools.formatDate(m_Date);

				// m_SavingPlan is set around the inserts so polling code waits for them.
				m_SavingPlan = true;
				// The baseline is the empty step list; savePlan skips its comparison for an empty
				// baseline, so the first edits that give the model a problem or group are saved.
				m_SavedPlanSteps = m_PlanSteps;
				TreatmentPlan newPlan = m_DR.createTreatmentPlan(planname,
						m_CPatient.getPerson().getPersonID(), 0);
				if (newPlan != null) {
					m_AllPlans.add(newPlan);
					PlanStepUnit u = new PlanStepUnit();
					LinkedList<PlanAttr> attrs = u.toAttrs(m_PlanSteps, newPlan);
					CTreatmentPlan newCPlan = new CTreatmentPlan(newPlan, attrs, null, null);
					m_TheCPlan = newCPlan;
					m_CurrentCPlanList.add(newCPlan);
					PlanAttr type = new PlanAttr();
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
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
				mainLevel.setSelectedIndex(1);
				handleButtonAvailability();
			}
		};
		AbstractAction m_Help = new AbstractAction("?") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Shows the list help on the grandparent of the button, the plan list page.
				Component c = (Component) e.getSource();
				Component f = c.getParent();
				if (f != null) {
					f = f.getParent();
					if (f != null) {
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
				// Needs a current plan in the model; prints the open record with that plan and the
				// visits.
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
				// copyPlan replays the selected plan and stores its steps as a new root record
				// titled "Copy of" plus the title, then opens step 1.
				int i = m_PlanListTable.getSelectedRow();
				if (i < 0) {
					return;
				}

				CTreatmentPlan plan = m_CurrentCPlanList.get(i);

				Object[] options = { "Copy", "Cancel" };
				String version = ("Create a copy of the plan " + plan.m_Plan.getPlanTitle());
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), version, "Copy Plan",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n != 0) {
					return;
				}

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
					// The title is changed only for non-blank input that differs from the current
					// title.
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
				// Lists every other record of the selected plan's history; the arrays hold one
				// entry for each record except the selected one.
				LinkedList<TreatmentPlan> planList = m_DR.getPlanHistory(plan.m_Plan);
				if (planList.size() > 0) {
					// let the user select the version of the plan
					Object[] possibilities = new Object[planList.size() - 1];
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
							for (int j = 0; j < possibilities.length; j++) {
								// The choice is matched back to its plan id by comparing the shown
								// text.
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
							// The chosen record is loaded with its attrs and copied as a new root
							// titled "Reverted" plus the list entry's title; copyPlan opens the
							// copy.
							CTreatmentPlan toBeCopied = new CTreatmentPlan(targetPlan, attrs, null, null);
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
				// Only the open plan can be approved.
				m_ViewMode = false;

				CTreatmentPlan p;
				int row = m_PlanListTable.getSelectedRow();
				if (row < 0) {
					return;
				}
				p = m_CurrentCPlanList.get(row);

				boolean iscurrent = false;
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
					// Up to 11 treatments without a phase (null or "n/a") are listed, then "...",
					// and the user is asked to confirm.
					for (Treatment t : cp.m_Treatments) {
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
				// Phase 1 treatments are approved when the plan has any, else phase 2.
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan");
				m_DR.getApproveDialog().setHelpText(
						"<html>Authorize Approval for this Treatment Plan:"
								+ RxTimeTools.formatDate(p.m_Plan.getUpdatedDate()) + " " + p.m_Plan.getPlanTitle()
								+ ".<br>Only <b>" + (trs.isEmpty() ? "Phase Two" : "Phase One")
								+ "</b> Treatments included will be approved at this time.");
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				// The approver needs permission 100 and must not have approved this plan already.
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
					if (trs.isEmpty()) {
						phasetocheck = 2;
					}
					// Every treatment in the checked phase gets the approval and an ADD_APPROVAL
					// attr stamped date;time;person.
					for (Treatment t : cp.m_Treatments) {
						if (t.getPhase() == null) {
							continue;
						}
						int phase = Node.phaseToInt(t.getPhase());
						if (phase == phasetocheck) {
							t.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());

							PlanAttr type = new PlanAttr();
							type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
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
					type.setAttrType(300 + PlanStepType.SET_APPROVED.intValue());
					type.setIntValue(RxTimeTools.getDateInt());
					type.setDoubleValue(RxTimeTools.getTimeInt());
					type.setStringValue("" + user.getPersonID());
					attrs.add(type);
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

		// The plan list actions are kept in fields for the list table's selection listener.
		m_PlanListApprovePlan = m_ApproveP;
		m_PlanListDeletePlan = m_Delete;
		m_PlanListRenamePlan = m_RenameP;
		m_PlanListRevertPlan = m_Revert;

		// Buttons are 2 pixels from the type combo and 12 pixels apart.
		Dimension dS = new Dimension(2, 0);
		Dimension dSep = new Dimension(12, 0);

		JButton m_StartPlan = new JButton(m_Start);
		m_PlanListButtons.add(m_PlanTypes);
		m_PlanListButtons.add(Box.createRigidArea(dS));
		m_PlanListButtons.add(m_StartPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));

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
		// The button row is held to the help button's height so it does not grow vertically.
		Dimension ddd = m_PlanListButtons.getPreferredSize();
		m_PlanListButtons.setPreferredSize(new Dimension(ddd.width, m_ContextHelp.getPreferredSize().height));
		m_PlanListButtons.setMaximumSize(new Dimension(9999, m_ContextHelp.getPreferredSize().height));
		m_PlanList.add(m_PlanListButtons);
		JPanel m_PlanListTablePanel = new JPanel(new GridLayout());
		m_PlanListScrollPane = new JScrollPane();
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
			// Treatment tooltip: the pretty text, the creation stamp and the approvals when an
			// approval date is set. m_PrettyPrint is filled by printTreatment when the row is
			// drawn.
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

		// Registered with the tooltip manager so the overridden tooltip text is asked for.
		ToolTipManager.sharedInstance().registerComponent(m_SelectedPlanTreeTable);

		m_CurrentPlanTypeComboBox = new JComboBox(new String[] { "6 Step General", "3 Step Specific Ortho",
				"3 Step Specific Perio", "3 Step Specific Endo", "3 Step General", "4 Step General" });

		spbuttons.add(m_CurrentPlanTypeComboBox, 0);

		spbuttons.add(Box.createHorizontalGlue(), 1);
		m_CurrentPlanTypeComboBox.setSelectedIndex(0);

		// Switching the type opens the current-marked plan of that type, found the same way as in
		// PlanTableModel plus a row for type 6; combo index i maps to type i+1, with index 0 also
		// taking type 0.
		m_CurrentPlanTypeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int ind = m_CurrentPlanTypeComboBox.getSelectedIndex();

				// Nothing happens when the combo already matches the open plan's type.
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
				// With no current-marked plan of the chosen type, an error shows and nothing is
				// opened.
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
				if (n != 0) {
					return;
				}

				// After confirmation the plan opens in edit mode and is reset, parsed and replayed
				// before step 1 shows.
				m_ViewMode = false;
				m_TheCPlan = m_CurrentCPlanList.get(masteri);
				resetPlan(true/* complete reset */, m_TheCPlan.m_PlanType > 1,
						m_TheCPlan.m_PlanType);
				parseOralStatus();
				replayPlan();
				mainLevel.setSelectedIndex(1);
			}
		});
		// Current plan table on the detailing step with its drag and drop handler; the detail tree
		// model is linked to it.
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

		// The detail check box sits in the treatments panel's button row at position 1 and starts
		// checked.
		m_ShowDetailCheckBox = new JCheckBox(m_ShowDetail);
		slbuttons.add(m_ShowDetailCheckBox, 1);
		m_ShowDetailCheckBox.setSelected(true);
		// Several treatments can be selected at once in the left sequencing tree, and the
		// add-to-visit action loops over all of them.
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

		// Initial long plan layout; resetPlan rebuilds the step tabs for each plan.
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

		// Each split pane puts its divider in the middle when it is resized.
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

		// Treatments open their menu for detailing and enable delete. Option, Plan and Treatment
		// rows enable the set actions as far as the node allows, and a treatment under an option
		// also selects that option; other node rows move the tooth selection to the node's site.
		m_DetailSelectedPlanTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) {
					return;
				}
				TreePath path = m_DetailSelectedPlanTree.getSelectionPath();
				boolean delena = false;
				boolean setena = false;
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

		// Works in view mode too. Child treatments are ignored. Unapproved top-level treatments
		// open their menu only for users with permission 1 or 171, and approved ones also enable
		// completion. Phase title rows, which are strings, enable phase approval.
		m_SelectedPlanTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_SelectedPlanTree.getSelectionPath();
				if (path != null && path.getLastPathComponent() instanceof Treatment) {
					Treatment t = (Treatment) (path.getLastPathComponent());
					if (t.m_TParent != null) {
						RxLogWriter.LOG.debug("TreatmentPlanPanel:m_SelectedPlanTree selection listener:child treatment");
						return;
					}
					if (!t.m_Approved) {
						if (!m_DR.getCUser().hasPermission(1) && !m_DR.getCUser().hasPermission(171)) {
							return;// could not alter this treatment
						}
						RxLogWriter.LOG.debug("TreatmentPlanPanel:m_SelectedPlanTree:non approved treatment with permission");
					}

					setupDetailing(t, false, false, false);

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
					if (path != null && path.getLastPathComponent() instanceof String) {
						m_ApprovePhase.setEnabled(true);
					} else {
						m_ApprovePhase.setEnabled(false);
					}
				}

			}

		});

		// A selected treatment opens its menu on the scheduling tab and enables delete;
		// add-to-visit needs a treatment on the left and a visit on the right.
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

				if (path != null && path.getLastPathComponent() instanceof Treatment && path2 != null
						&& path2.getLastPathComponent() instanceof Visit) {
					Treatment t = (Treatment) (path.getLastPathComponent());
					m_TreatmentToVisit.setEnabled(true);
				} else {
					m_TreatmentToVisit.setEnabled(false);
				}

			}

		});

		// Add-to-visit uses the same rule; delete needs a visit or treatment on the right, and the
		// date setter a visit.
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

		// Indent width for multi-line cells: both child indents plus two collapsed-icon widths
		// plus 15 pixels, taken from the source tree's BasicTreeUI, which the cast requires.
		BasicTreeUI basicTreeUI = (BasicTreeUI) m_SourceTree.getUI();
		final int childident = basicTreeUI.getRightChildIndent() +
				basicTreeUI.getLeftChildIndent() +
				basicTreeUI.getCollapsedIcon().getIconWidth() * 2 + 15;
		// Discipline header strings show their item count from the discipline map: one item gives
		// "(1 item)", three give "(3 items)".
		m_PListTree.setCellRenderer(new MultiLineCellRenderer(problemListLeft.getScrollPane(), childident) {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {

				if (value instanceof String) {
					String v = (String) value;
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
						// Consult and note texts are added to the label in bold after their
						// prefixes.
						if (n.getConsultText() != null && n.getConsultText().trim().length() > 0) {
							l.setText(l.getText() + " <b>" + m_ConsultText + n.getConsultText() + "</b>");
						}
						if (n.getNoteText() != null && n.getNoteText().trim().length() > 0) {
							l.setText(l.getText() + " <b>" + m_NoteText + n.getNoteText() + "</b>");
						}
						// Findings already promoted, where a problem's m_OldId equals the
						// finding's id, get the selected-problem icon.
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
		// Renderer shared by the three concerns trees. Category headers are matched with ==
		// against the getCategories entries, so the view must use those same String objects; each
		// header shows the size of its list, and the problems header is bold.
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
					// In the step 2 tree only, once the user chose Show in the ungrouped dialog,
					// ungrouped items get a yellow background inserted after the first six
					// characters, the length of "<html>"; a lighter tone is used on selected rows.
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
		// Group rows show the group name, bold when selected, with its problem count.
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
		// Group rows on step 3 show the option count instead; the renderer returns itself.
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
		// Option dividers are drawn as a dark top rule with 10 pixels of space and no icon;
		// options and treatments use printOption and printTreatment, and other rows lose their
		// border.
		m_OptionsTree.setCellRenderer(new MultiLineCellRenderer(optionsRight.getScrollPane(), childident) {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return d;
			}

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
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
				if (c instanceof JLabel) {
					((JLabel) c).setBorder(null);
					((JLabel) c).setOpaque(false);
				}
				return c;
			}

		});
		// Plans show their option count; options and treatments use the print helpers.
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
		// The four plan trees share PlanTreeCellRenderer, each sized to its own scroll pane.
		m_ShortPlanningTree.setCellRenderer(new PlanTreeCellRenderer(shortPlansRight.getScrollPane(), childident));
		m_LongPlanningTree.setCellRenderer(new PlanTreeCellRenderer(plansRight.getScrollPane(), childident));
		m_SelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(selectedPlan.getScrollPane(), childident));
		m_DetailSelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(currentPlan.getScrollPane(), childident));

		// Visit rows are bold while selected; treatments use printTreatment.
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

		// Expands the new trees if the panel is already visible.
		expandAll();
	}



  //returns true if plan has at least one approved treatment
  private boolean partiallyAccepted(CTreatmentPlan plan){
    // Looks for any ADD_APPROVAL step attr among the plan's loaded attrs.
    for (PlanAttr attr: plan.m_Attrs){
      if (attr.getAttrType() == 300 + PlanStepType.ADD_APPROVAL.intValue())
          return true;
    }
    return false;
  }


  private void initTreePanels()
  {

  }


  /**
   * Opens targetPlan in the editor (reset, parse, replay), clears every approval flag in the
   * replayed model, then stores the current steps as a new root record titled prefix plus
   * sourcePlan's title, with the plan type attr, and opens it in edit mode. Copy passes the same
   * plan twice; revert passes the history record as target and the list entry as source.
   */
  protected void copyPlan(CTreatmentPlan sourcePlan,
                                   CTreatmentPlan targetPlan,
                                   String prefix)
  {

    //copy the source to the editing buffer
    m_TheCPlan = targetPlan;
    resetPlan(true,  m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
    this.parseOralStatus();
    this.replayPlan();
    m_ViewMode = false;
    //unapprove whatever we are copying( dirty hack here)
    for (Group g: m_DataModel.m_Groups)
      for (Option o: g.m_Options)
        for (Treatment t: o.m_Treatments)
              t.m_Approved = false;
    for (Plan p: m_DataModel.m_Plans)
      for (Treatment t: p.m_Treatments)
        t.m_Approved = false;
    for (Plan p: m_DataModel.m_SelectedPlan)
          for (Treatment t: p.m_Treatments)
            t.m_Approved = false;

    TreatmentPlan copy = new TreatmentPlan(targetPlan.m_Plan);
    copy.setUpdatedBy(m_DR.getCUser().getPersonID());
    copy.setUpdatedDate(0);
    copy.setUpdatedTime(0);
    copy.setPlanID(0);
    copy.setPlanRef(0);
    String copytitle = prefix + " " + sourcePlan.m_Plan.getPlanTitle();

    // m_SavingPlan is set around the inserts, and the copied steps become the saved baseline.
    m_SavingPlan = true;
    m_SavedPlanSteps = m_PlanSteps;

    TreatmentPlan newPlan = m_DR.createTreatmentPlan(copytitle,
                                                     m_CPatient.getPerson().
                                                     getPersonID(), 0);
    if (newPlan != null){

      m_AllPlans.add(newPlan);
      PlanStepUnit u = new PlanStepUnit();
      LinkedList<PlanAttr> attrs = u.toAttrs(m_PlanSteps, newPlan);
      CTreatmentPlan newCPlan = new CTreatmentPlan(newPlan, attrs, null, null);
      m_TheCPlan = newCPlan;
      m_CurrentCPlanList.add(newCPlan);

      //Add marker
      PlanAttr type = new PlanAttr();
      type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
      type.setAttrType(400);
      type.setIntValue(TreatmentPlanDataModel.m_PlanType);
      attrs.add(type);
      newCPlan.m_PlanType = TreatmentPlanDataModel.m_PlanType;
      // The inserted attrs, as returned by the record, become the new plan's attr list.
      m_TheCPlan.m_Attrs = m_DR.instertPlanAttrs(attrs);

      //reset plan
      resetPlan( true,  m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
      this.parseOralStatus();
      this.replayPlan();
    }
    else{
      RxLogWriter.LOG.debug("TreatmentPlanPanel:Copy Plan:error inserting new TreatmentPlan");
    }
    m_SavingPlan = false;
  }


  private void createPlanListTable()
  {
    // The tooltip text comes from PlanTableModel for the row under the mouse.
    m_PlanListTable = new JTable(new PlanTableModel())
    {

      @Override
      public String getToolTipText(MouseEvent me)
      {
        int row = rowAtPoint(me.getPoint());

        if (row >= 0)
        {return ( (PlanTableModel) getModel()).getToolTipText(row); }
        return null;
      }

    };
    ToolTipManager.sharedInstance().registerComponent(m_PlanListTable);
    DataTipManager.get().register(m_PlanListTable);

    //set single selection
    m_PlanListTable.getSelectionModel().setSelectionMode(ListSelectionModel.
        SINGLE_SELECTION);
    m_PlanListTable.getSelectionModel().addListSelectionListener(new
        ListSelectionListener()
    {
      // Approve is enabled for current-marked unapproved rows and for approved rows; delete and
      // rename only for rows that are not approved.
      public void valueChanged(ListSelectionEvent lse)
      {
        int row = m_PlanListTable.getSelectedRow();
        boolean aenable = false;
        boolean enable = false;
        if (row >= 0)
        {
          PlanTableModel model = (PlanTableModel) m_PlanListTable.getModel();
          Icon ico = model.getIcon(row);
          if (ico == CaseHistoryPanel.m_CollapsedReqApprIcon ||
              ico == CaseHistoryPanel.m_ExpandedReqApprIcon
              || ico == CaseHistoryPanel.m_CollapsedApprovedIcon
              || ico == CaseHistoryPanel.m_ExpandedApprovedIcon)
          {
            aenable = true;
          }

          if (ico != CaseHistoryPanel.m_EmptyIcon &&
              ico != CaseHistoryPanel.m_CollapsedApprovedIcon
              && ico != CaseHistoryPanel.m_ExpandedApprovedIcon)
          {
            enable = true;
          }
        }
        m_PlanListApprovePlan.setEnabled(aenable);
        m_PlanListDeletePlan.setEnabled(enable);
        m_PlanListRenamePlan.setEnabled(enable);
      }
    });
    m_PlanListScrollPane.setViewportView(m_PlanListTable);
  }


  private String printOption(Option option)
  {

    String d = null;
    // Label: "<html>" plus the name, bold when it is the selected option, plus the top-level
    // treatment names in brackets joined by ", ", for example "Option A(Crown, Filling)"; an
    // option with no treatments shows only its name.
    for (int i = 0; i < option.getHighTreatmentCount(); i++)
    {
      d = ( (d != null) ? d + ", " : "") +
        option.getHighTreatment(i).toString(false);
    }

    String bolded = "";
    String unbolded = "";
    if (option.equals(m_DataModel.getSelectedOption()))
    {
      bolded = "<b>";
      unbolded = "</b>";
    }

    String value = "<html>" + bolded + option.getName() + unbolded +
        ( (d != null) ? "(" + d + ")" : "");
    return value;
  }


  private String printGroup(Group group)
  {
    // Bold when the group is the data model's selected group.
    String bolded = "";
    String unbolded = "";

    if (group.equals(m_DataModel.getSelectedGroup()))
    {
      bolded = "<b>";
      unbolded = "</b>";
    }
    String value = "<html>" + bolded + group.getName() + unbolded;
    return value;
  }


  private String printOptionGroup(Option option)
  {
    // Group and option names joined by a slash.
    String value = option.getGroup().toString() + "/" + option.toString();
    return value;
  }


  protected static String printTreatment(Treatment t){
    // Builds the html label: a green check mark for approved treatments, then the pretty text,
    // which is also kept in m_PrettyPrint for tooltips.
    String value = "<html>";
    if (t.m_Approved)
      value+="<font color=green>\u2714 </font>";

    String ts = t.toString();
    if (ts.startsWith("<html>"))
        ts = ts.substring(6, ts.length());
    t.m_PrettyPrint = ts;

      // With inputs or a site, the original name template is filled: [t] with the free text, [n]
      // with the numeric input, [a] with the material, [r] with the site, tags stripped. Without a
      // template the site goes before the text.
      if(t.m_InputStringValue != null || t.m_InputDoubleValue >0 || t.m_MaterialID >0 || !t.getSelection().isEmpty()){
         if( t.m_OrigName != null){

         String on = new String (t.m_OrigName);
         if(  on.indexOf("[t]")>=0)
              on = ADentalNote.plugInInputText(on,t.m_InputStringValue);
         if(  on.indexOf("[n]")>=0)
             on = ADentalNote.plugInNumericValue(on, t.m_InputType, t.m_InputDoubleValue);

         if(   on.indexOf("[a]") >=0)
            on = ADentalNote.plugInMaterialNameAndAMount(on, t.m_MaterialID, 0.0);

          if( on.indexOf("[r]" ) >=0)
             t.m_PrettyPrint = StrTools.stripTags(ADentalNote.plugin(on,"[r]",t.getSelection().asString()));
          else
             t.m_PrettyPrint = StrTools.stripTags(on);
         }
         else{
             t.m_PrettyPrint = t.getSelection().asString() + " " + ts ;
         }
      }

   value += t.m_PrettyPrint;
    return value;
  }


  private String printPlan(Plan plan)
  {
    // Plan name with its option count in brackets.
    String value = plan.toString() + "(" + plan.getOptionCount() +
        ")";
    return value;
  }



  private void resetPlan(boolean replaynotes, boolean shortplan, int planType)
  {
    // Replaces the static data model with an empty one for the mode and type, then points
    // everything that used the old model at the new one. If the constructor throws, the error is
    // logged and the old model stays.
    try{
    m_DataModel = new TreatmentPlanDataModel(m_Panel, shortplan, planType);

    }
    catch(Exception e){
          RxLogWriter.LOG.debug("TreatmentPlan:" + e);
    }
    m_NonGroupedCanceled = false;
    // The discipline view is switched on again, matching the check box.
    m_ShowByDisciplineCheckBox.setSelected(true);
    m_DataModel.setShowByDiscipline(true);
    m_GroupNameSeed = 0;

    //set models for trees
    m_PListTree.setModel(m_DataModel.getPListView());
    m_PSourceTree.setModel(m_DataModel.getProblemsView());
    m_ShortSourceTree.setModel(m_DataModel.getProblemsView());
    m_SourceTree.setModel(m_DataModel.getProblemsView());
    m_GroupingTree.setModel(m_DataModel.getGroupingView());
    m_GroupsTree.setModel(m_DataModel.getGroupsView());
    m_OptionalizingTree.setModel(m_DataModel.getOptionalizingView());
    m_OptionsTree.setModel(m_DataModel.getOptionsTree());
    m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
    m_LongPlanningTree.setModel(m_DataModel.getPlanningTree());

    m_SelectedPlanTree.setModel(m_DataModel.getSelectedPlanTree());
    m_DetailSelectedPlanTree.setModel(m_DataModel.getDetailSelectedPlanTree());
     m_SequenceLeftTree.setModel(m_DataModel.getSequenceLeftTree());
    m_SequenceRightTree.setModel(m_DataModel.getSequenceRightTree());


      // The planning tree and the planning model's table follow the plan length; both planning
      // trees already have the new model.
      if (shortplan){
          m_PlanningTree = m_ShortPlanningTree;
          ( (BaseTreeModel)m_DataModel.getPlanningTree() ).setTreeTable(m_ShortPlanningTreeTable);
      }
      else {
          m_PlanningTree = this.m_LongPlanningTree;
          ( (BaseTreeModel)m_DataModel.getPlanningTree() ).setTreeTable(m_PlanningTreeTable);
      }
    ( (BaseTreeModel)m_DataModel.getOptionsTree() ).setTreeTable(m_OptionsTreeTable);
    ( (BaseTreeModel)m_DataModel.getOptionalizingView() ).setTreeTable(m_OptionalizingTreeTable);
    ( (BaseTreeModel)m_DataModel.getSelectedPlanTree() ).setTreeTable(m_SelectedPlanTreeTable);
    ( (BaseTreeModel)m_DataModel.getDetailSelectedPlanTree() ).setTreeTable(m_DetailSelectedPlanTreeTable);
    ( (BaseTreeModel)m_DataModel.getSequenceLeftTree() ).setTreeTable(m_SequenceLeftTreeTable);
    ( (BaseTreeModel)m_DataModel.getSequenceRightTree() ).setTreeTable(m_SequenceRightTreeTable);

      // Phase names in the plan tables depend only on whether the plan is ortho (type 2).
      boolean ortho = planType == 2;
     m_ShortPlanningTree.m_TreeTable.setPhaseNames(ortho);
     m_LongPlanningTree.m_TreeTable.setPhaseNames(ortho);
     m_SelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
     m_DetailSelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
     m_SequenceRightTree.m_TreeTable.setPhaseNames(ortho);
     m_SequenceLeftTree.m_TreeTable.setPhaseNames(ortho);

    m_Date = RxTimeTools.getDateInt();
    m_Time = RxTimeTools.getTimeInt();
    // The step list starts empty; the caller replays or starts the plan.
    m_PlanSteps = new LinkedList<PlanStepUnit> ();
   // Removes tabs from the end down to index 1 and keeps the plan list: 7 tabs remove 6 to 1.
   int cc = mainLevel.getTabCount();
   do {
        mainLevel.removeTabAt(--cc);
   } while (cc>1);

  mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
  // Short plans move the planning split into the short plans page. Type 4 names step 2 "Treatment
  // Options", and type 6 gets a detailing step before sequencing; other short plans go straight to
  // sequencing.
  if (shortplan){
      try {
          plansPage.remove(plansSplit);
          shortPlansPage.add(shortPlansSplit);
      }
      catch (Exception e ){}
      if (planType == 4)
          mainLevel.addTab("Step 2. Treatment Options", shortPlansPage);
      else
          mainLevel.addTab("Step 2. Alternative Plans", shortPlansPage);
      if (planType == 6){
            mainLevel.addTab("Step 3. Detailing Selected Plan", m_DetailSelectedPlanPage);
            mainLevel.addTab("Step 4. Sequence/Schedule", this.m_SequenceSelectedPlanPage);
      }
      else
          mainLevel.addTab("Step 3. Sequence/Schedule", this.m_SequenceSelectedPlanPage);

  }
  else{
      // Long plans move the split back and get all six steps.
      try {
          this.shortPlansPage.remove(shortPlansSplit);
          plansPage.add(plansSplit);
      }
      catch (Exception e ){}
      mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
      mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
      mainLevel.addTab("Step 4. Alternative Plans", plansPage);
      mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
      mainLevel.addTab("Step 6. Sequence/Schedule", this.m_SequenceSelectedPlanPage);
  }

      // Replaying notes and alerts fills the new model again.
      if (replaynotes){
          //replay historical dental notes onto the plan panel
          m_DR.getDentalNotesMgr().replayNotes(m_Panel);
          //replay historical medical conditions onto the plan panel
          m_DR.getMedicalHistoryMgr().replayAlerts(m_Panel);
      }
    // The type combo follows the plan type for types 0 to 4.
    switch (planType){
        case 0:
        case 1: m_CurrentPlanTypeComboBox.setSelectedIndex(0); break;
        case 2:m_CurrentPlanTypeComboBox.setSelectedIndex(1); break;
        case 3:m_CurrentPlanTypeComboBox.setSelectedIndex(2); break;
        case 4:m_CurrentPlanTypeComboBox.setSelectedIndex(3); break;
    }
  }




  public JPanel getSelectedPlanPanel(){
      return this.m_SelectedPlanPage;
  }



  protected void setAsProblem(NonProblem n)
  {
    // Promotes the finding back to the class it had before it was demoted.
    setAsProblem(n, n.getOldClass());
  }

  protected void setAsProblem(TreatedProblem n)
   {
     setAsProblem(n, n.getOldClass());
   }


  protected void setAsProblem(Node n, Class c)
  {
    // Recreates n as a node of class c, copying note, name, note text and consult text, adds it to
    // the matching list, and removes n. Promoted problems keep the finding's id in m_OldId, used
    // by steps to find the finding again, and a finding's m_NGFPath goes before the name. For any
    // other class n is only removed.
    Node o = null;
    if( c.equals(Problem.class ) ){
        String t = n.getName();
        if( n instanceof NonProblem)
            if (((NonProblem)n).m_NGFPath != null)
                 t = ( (NonProblem) n).m_NGFPath + " " + t;
        o = new Problem(n.getNote(), t);
        o.setNoteText(n.getNoteText());
        o.setConsultText(n.getConsultText());
        ((Problem)o).m_OldId = n.getID();
        m_DataModel.addProblem((Problem)o);
    }
    if( c.equals(Diagnosis.class ) ){
      o = new Diagnosis(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addDiagnosis((Diagnosis) o);
    }
    if( c.equals(Prognosis.class ) ){
      o = new Prognosis(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addPrognosis((Prognosis)o);
    }
    if( c.equals(Etiology.class ) ){
      o = new Etiology(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addEtiology((Etiology) o);
    }
    if( c.equals(ChiefConcern.class ) ){
      o = new ChiefConcern(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addChiefConcern((ChiefConcern)o);
    }
    if( c.equals(MedicalAlert.class ) ){
      o = new MedicalAlert(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addAlert((MedicalAlert) o);
    }
    if( c.equals(Consultation.class ) ){
      o = new Consultation(n.getNote(), n.getName());
      o.setNoteText(n.getNoteText());
      o.setConsultText(n.getConsultText());
      m_DataModel.addConsultation((Consultation) o);
    }
    m_DataModel.removeProblem(n);

    //expand in three trees
    if (o != null)
    {
      // The new node's path is expanded in the three concerns trees.
      BaseTreeModel m = (BaseTreeModel) m_SourceTree.getModel();
      TreePath treePath = new TreePath(m.getPathTo(o));
      m_SourceTree.expandPath(treePath);
        m = (BaseTreeModel) m_PSourceTree.getModel();
        treePath = new TreePath(m.getPathTo(o));
        m_PSourceTree.expandPath(treePath);
        m = (BaseTreeModel) m_ShortSourceTree.getModel();
        treePath = new TreePath(m.getPathTo(o));
        m_ShortSourceTree.expandPath(treePath);
    }
    m_PListTree.repaint();
  }


	protected void setAsNonProblem(Node n)
	{
		// Only leaf nodes move back to the findings; the new finding remembers the node's class so
		// it can be promoted to it again.
		if (n.isLeaf())
		{
			NonProblem p = new NonProblem(n.getNote(), n.getName(), n.getClass());
			p.setEditable(n.isEditable());
			p.setNoteText(n.getNoteText());
			p.setConsultText(n.getConsultText());
			m_DataModel.addNonProblem(p);
			m_DataModel.removeProblem(n);

		}

	}


	protected void setAsTreatedProblem(Node n)
	{
		// The node's parent link is cleared before removal, and the treated node is shown expanded
		// in the step 2 concerns tree.
		if (n.isLeaf())
		{
			TreatedProblem p = new TreatedProblem(n.getNote(), n.getName(), n.getClass());
			p.setEditable(n.isEditable());
			p.setNoteText(n.getNoteText());
			p.setConsultText(n.getConsultText());
			m_DataModel.addTreatedProblem(p);
			n.m_Parent = null;
			m_DataModel.removeProblem(n);
			BaseTreeModel m = (BaseTreeModel) m_SourceTree.getModel();
			TreePath treePath = new TreePath(m.getPathTo(p));
			m_SourceTree.expandPath(treePath);
		}

	}


	/**
	 * Flattens the model into steps that replayPlan applies in the same order: problems; each
	 * group with its problems, options and their treatments; the plans with their options; the
	 * current plan with its treatments and visits; then notes and inputs. Groups, options and
	 * plans are written before the steps that name them by id. Returns the current plan's name, or
	 * null.
	 */
	private String createPlanSteps()
	{
		String planname = null;
		m_PlanSteps = new LinkedList<PlanStepUnit>();

		PlanStepUnit psu = null;

		for (Node n : m_DataModel.m_Problems)
		{
			psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_AS_PROBLEM;

			// Problem steps keep the note id and the finding id the problem came from.
			psu.m_NoteId = n.getNote().getNoteID();
			if (n instanceof Problem)
				psu.m_NodeId = ((Problem) n).m_OldId;
			else
				psu.m_NodeId = n.getID();
			m_PlanSteps.add(psu);
		}

		for (Group g : m_DataModel.m_Groups)
		{
			psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_NEW_GROUP;
			psu.m_Name = g.getName();
			psu.m_NodeId = g.getID();
			m_PlanSteps.add(psu);

			for (Node n : g.m_Problems)
			{
				psu = new PlanStepUnit();
				psu.m_StepType = PlanStepType.ADD_PROBLEM_TO_GROUP;
				psu.m_GroupId = g.getID();
				psu.m_NoteId = n.getNote().getNoteID();
				m_PlanSteps.add(psu);

			}
			for (Option o : g.m_Options)
			{
				psu = new PlanStepUnit();
				psu.m_StepType = PlanStepType.ADD_NEW_OPTION;
				psu.m_GroupId = g.getID();
				psu.m_NodeId = o.getID();
				psu.m_Name = o.getName();

				m_PlanSteps.add(psu);

				// Cost, prognosis, phase and completion of the option follow its creation step, so
				// replay finds the option.
				addSets(o);

				for (Treatment t : o.m_Treatments)
				{
					psu = new PlanStepUnit();
					psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_OPTION;
					psu.m_NodeId = t.getID();
					psu.m_OptionId = o.getID();
					psu.m_MenuId = t.getMenuID();
					psu.m_FatherId = t.getFatherID();
					psu.m_Selection = t.getSelection();
					// Parent id 0 marks a top-level treatment.
					psu.m_TFatherId = t.m_TParent != null ? t.m_TParent.getID() : 0;
					psu.m_CreatedBy = t.m_CreatedBy;
					psu.m_CreatedDate = t.m_CreatedDate;
					psu.m_CreatedTime = t.m_CreatedTime;
					m_PlanSteps.add(psu);
					addSets(t);
				}
			}
		}

		for (Plan p : m_DataModel.m_Plans)
		{
			psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_NEW_PLAN;
			psu.m_Name = p.getName();
			psu.m_NodeId = p.getID();
			m_PlanSteps.add(psu);

			addSets(p);

			for (Option o : p.m_Options)
			{
				psu = new PlanStepUnit();
				psu.m_StepType = PlanStepType.ADD_OPTION_TO_PLAN;
				psu.m_PlanId = p.getID();
				psu.m_NodeId = o.getID();
				psu.m_Name = o.getName();
				m_PlanSteps.add(psu);
			}
		}

		// The current plan's treatments are written only when a current plan exists, and visits
		// only then too.
		if (m_DataModel.getCurrentPlan() != null)
		{
			Plan s = m_DataModel.getCurrentPlan();
			planname = s.getName();
			psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_AS_CURRENT;
			psu.m_PlanId = s.getID();
			psu.m_Name = planname;
			m_PlanSteps.add(psu);

			for (Treatment t : s.m_Treatments)
			{
				psu = new PlanStepUnit();
				psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_CURRENT;
				psu.m_NodeId = t.getID();
				psu.m_OptionId = 0;
				psu.m_MenuId = t.getMenuID();
				psu.m_FatherId = t.getFatherID();
				psu.m_Selection = t.getSelection();
				psu.m_TFatherId = t.m_TParent != null ? t.m_TParent.getID() : 0;
				psu.m_CreatedBy = t.m_CreatedBy;
				psu.m_CreatedDate = t.m_CreatedDate;
				psu.m_CreatedTime = t.m_CreatedTime;
				m_PlanSteps.add(psu);

				addSets(t);
			}

			for (Visit v : m_DataModel.m_Visits)
			{
				psu = new PlanStepUnit();
				psu.m_StepType = PlanStepType.ADD_NEW_VISIT;
				psu.m_Name = v.getName();
				psu.m_NodeId = v.getID();
				m_PlanSteps.add(psu);
				addSets(v);

				for (Treatment t : v.getTreatments())
				{
					psu = new PlanStepUnit();
					psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_VISIT;
					// Visit steps keep the plan treatment's old id as node id, the visit copy's id
					// in m_GroupId, and the visit id in m_OptionId; negative old ids also carry
					// the site and old parent so replay can rebuild the treatment.
					psu.m_NodeId = t.m_OldID;
					psu.m_OptionId = v.getID();
					psu.m_GroupId = t.getID();
					psu.m_TFatherId = t.m_TParent != null ? t.m_TParent.getID() : 0;

					if (t.m_OldID < 0)
					{
						if (t.m_OldTParent != null)
							psu.m_TFatherId = t.m_OldTParent.getID();
						psu.m_Selection = t.getSelection();
					}
					psu.m_MenuId = t.getMenuID();
					psu.m_FatherId = t.getFatherID();
					psu.m_CreatedBy = t.m_CreatedBy;
					psu.m_CreatedDate = t.m_CreatedDate;
					psu.m_CreatedTime = t.m_CreatedTime;
					m_PlanSteps.add(psu);
				}

			}
		}

		// Note steps come last so the nodes they name exist at replay; a node reached through
		// several collections yields one note step each time, and replay writes the same text
		// again. This pass also sets editability.
		for (Group p : m_DataModel.m_Groups)
		{
			addNoteSetEditable(p);
			for (Option t : p.m_Options)
			{
				addNoteSetEditable(t);
				for (Treatment ot : t.m_Treatments)
				{
					addNoteSetEditable(ot);
				}
			}
		}

		for (Problem p : m_DataModel.m_Problems)
			addNoteSetEditable(p);
		for (MedicalAlert p : m_DataModel.m_MedicalAlerts)
			addNoteSetEditable(p);
		for (Diagnosis p : m_DataModel.m_Diagnoses)
			addNoteSetEditable(p);
		for (Prognosis p : m_DataModel.m_Prognoses)
			addNoteSetEditable(p);
		for (Etiology p : m_DataModel.m_Etiologies)
			addNoteSetEditable(p);
		for (ChiefConcern p : m_DataModel.m_ChiefConcerns)
			addNoteSetEditable(p);
		for (Consultation p : m_DataModel.m_Consultations)
			addNoteSetEditable(p);

		for (NonProblem p : m_DataModel.m_NonProblems)
			addNoteSetEditable(p);
		for (Node p : m_DataModel.m_TreatedProblems)
			addNoteSetEditable(p);

		for (Plan p : m_DataModel.m_Plans)
		{
			addNoteSetEditable(p);
			for (Treatment t : p.m_Treatments)
			{
				addNoteSetEditable(t);
				addInput(t);
			}
			for (Option t : p.m_Options)
			{
				addNoteSetEditable(t);
				for (Node n : t.getGroup().m_Problems)
				{
					addNoteSetEditable(n);
				}
				for (Treatment ot : t.m_Treatments)
					addNoteSetEditable(ot);
			}
		}

		for (Plan p : m_DataModel.m_SelectedPlan)
		{
			addNoteSetEditable(p);
			for (Treatment t : p.m_Treatments)
			{
				addNoteSetEditable(t);
				addInput(t);
			}
			for (Option t : p.m_Options)
			{
				addNoteSetEditable(t);
			}
		}

		for (Visit p : m_DataModel.m_Visits)
		{
			addNoteSetEditable(p);
			for (Treatment t : p.m_Treatments)
			{
				addNoteSetEditable(t);
				addInput(t);
			}
		}

		return planname;

	}


	public void savePlan(boolean prompt, String name, boolean saveApproved)
	{
		// Nothing is saved without an open plan, or while the model has no problems and no groups.
		if (m_TheCPlan == null)
			return;

		if (m_DataModel.m_Problems.size() < 1 && m_DataModel.m_Groups.size() < 1)
			return;

		String planname = "Plan " + RxTimeTools.formatDate(m_Date);

		// The steps are rebuilt from the model; the current plan's name is used only when the
		// record has no title.
		String planStepsName = createPlanSteps();

		if (planStepsName != null)
		{
			if (m_TheCPlan.m_Plan.getPlanTitle() == null)
				planname = planStepsName;
		}
		if (m_TheCPlan.m_Plan.getPlanTitle() != null)
			planname = m_TheCPlan.m_Plan.getPlanTitle();
		
		// Skip saving when the steps are unchanged since the last save
		if (m_SavedPlanSteps != null&&!m_SavedPlanSteps.isEmpty()&&m_SavedPlanSteps.size()==m_PlanSteps.size())
		{
			// Walks both lists side by side with PlanStepUnit.equals; the loop stops before
			// comparing the last pair, which the check after it covers. A single-step list
			// compares its one pair there.
			RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:Same number of steps:"+m_SavedPlanSteps.size() + ", checking steps");
			Iterator<PlanStepUnit> savedIterator = m_SavedPlanSteps.iterator();
			Iterator<PlanStepUnit> currentIterator = m_PlanSteps.iterator();
			
			boolean match = true;						
			PlanStepUnit savedStep=savedIterator.next();
			PlanStepUnit currentStep=currentIterator.next();
			while(savedIterator.hasNext() && currentIterator.hasNext())
			{
				if (savedStep.equals(currentStep))
				{
					savedStep=savedIterator.next();
					currentStep=currentIterator.next();
				}
				else
				{
					match = false;
					break;
				}				
			}
			if (match && !savedStep.equals(currentStep))
			{
				match = false;
			}
			if (match)
			{
				RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:No need to save plan:steps identical");
				return;
			}			
		}
				

		// A newer version saved on another workstation stops the save: "No" opens that version for
		// viewing, "Yes" copies the local state to a duplicate plan.
		boolean modified = checkIfModifiedInBetween();

		if (modified)
		{
			int i = JOptionPane.showConfirmDialog(m_Panel, "Do you wish to save recently modified data to a new copied duplicate plan",
					"The plan has been modified on another workstation", JOptionPane.YES_NO_OPTION);
			if (i == JOptionPane.NO_OPTION)
			{ // view the newest modified plan
				TreatmentPlan plan = getNewestVersionOfCurrentPlan();
				viewUpdatedVersion(plan);
			} else
			{
				copyPlan(m_TheCPlan, m_TheCPlan, "Duplicate of");
			}
			return;
		}

		// Approved plans only store completion changes.
		if (m_TheCPlan.m_Approved)
		{
			if (m_DataModel.getCurrentPlan() != null)
			{
				LinkedList<Integer> completed = new LinkedList<Integer>();
				// Replays the completion attrs in order: a positive double value adds the
				// treatment id, otherwise it removes it. Since c is an Integer, remove(Object)
				// removes by value. Attrs [5 set, 5 clear, 7 set] leave {7}.
				for (PlanAttr attr : m_TheCPlan.m_Attrs)
				{
					if (attr.getAttrType() == 300 + PlanStepType.SET_COMPLETED.intValue())
					{
						Integer c = new Integer(attr.getIntValue());
						if (attr.getDoubleValue() > 0.0)
						{
							completed.add(c);
						} else if (completed.contains(c))
							completed.remove(c);
					}
				}
				
				RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:previously completed steps:"+completed.size());
				LinkedList<Integer> needtoclear = new LinkedList<Integer>();
				LinkedList<Integer> needtoadd = new LinkedList<Integer>();

				// Attrs are written only for treatments whose flag differs: 0.0 to clear, today's
				// date int to set. With {7} stored, treatment 7 no longer completed and 9 now
				// completed give one clear for 7 and one set for 9.
				for (Treatment t : m_DataModel.getCurrentPlan().m_Treatments)
				{
					Integer c = new Integer(t.getID());
					if (completed.contains(c))
					{
						if (t.m_Completed == false)
							needtoclear.add(c);
					} else if (t.m_Completed == true)
						needtoadd.add(c);
				}
				LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();

				for (Integer i : needtoclear)
				{
					PlanAttr type = new PlanAttr();
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					type.setAttrType(300 + PlanStepType.SET_COMPLETED.intValue()); // SET_COMPLETED
					type.setIntValue(i);
					type.setDoubleValue(0.0);
					attrs.add(type);
				}
				for (Integer i : needtoadd)
				{
					PlanAttr type = new PlanAttr();
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					type.setAttrType(300 + PlanStepType.SET_COMPLETED.intValue()); // SET_COMPLETED
					type.setIntValue(i);
					type.setDoubleValue(RxTimeTools.getDateInt());
					attrs.add(type);
				}
				if (!attrs.isEmpty())
				{
					RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:adding new completion attrs:" + attrs.size());
					m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				}
			}
			// Edits to an approved plan in edit mode are dropped with a warning when prompting;
			// the baseline is updated so they are not reported again.
			if (!saveApproved && !m_ViewMode)
			{
				if (prompt)
				{
					JOptionPane.showOptionDialog(m_Panel,
							"To edit this plan use the Copy Plan functionality in the List of Treatment Plans.",
							"Edits made to an Approved Plan are not Saved", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, new String[] { "Close" }, 0);
				}
				m_SavedPlanSteps=m_PlanSteps;
				RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:not saving approved plan changes");
				return;
			}

		}

		// View mode never writes.
		if (m_ViewMode)
		{
			RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:in viewing mode");
			return;
		}
		m_SavingPlan = true;
		m_SavedPlanSteps=m_PlanSteps;

		long startTime = System.currentTimeMillis();

		// Ref 0 means the open plan is the root, so the new version refers to its id; otherwise it
		// refers to the same root.
		int ref = m_TheCPlan.m_Plan.getPlanRef();
		RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:ref:" + ref);

		if (name != null)
		{
			planname = name;
		}

		TreatmentPlan newPlan = m_DR.createTreatmentPlan(planname, m_CPatient.getPerson().getPersonID(), 
				ref == 0 ? m_TheCPlan.m_Plan.getPlanID() : ref);
		long insertedTime = System.currentTimeMillis();
		RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:time to insert plan:" + (insertedTime - startTime) + " ms");
		if (newPlan != null)
		{
			m_AllPlans.add(newPlan);
			m_UserCPlans.put(newPlan.getPlanID(), newPlan);

			PlanStepUnit u = new PlanStepUnit();
			LinkedList<PlanAttr> attrs = u.toAttrs(m_PlanSteps, newPlan);
			TreatmentPlan rootPlan;
			LinkedList<PlanAttr> rootAttrs;
			// The new entry keeps the root plan and root attrs, taking them from the open plan
			// when that plan is the root.
			if (ref == 0)
			{
				rootPlan = m_TheCPlan.m_Plan;
				rootAttrs = m_TheCPlan.m_Attrs;
			} else
			{
				rootPlan = m_TheCPlan.m_RootPlan;
				rootAttrs = m_TheCPlan.m_RootAttrs;
			}

			CTreatmentPlan newCPlan = new CTreatmentPlan(newPlan, attrs, rootPlan, rootAttrs);

			// The new version takes the old entry's position in the list.
			int oldpos = m_CurrentCPlanList.indexOf(m_TheCPlan);
			RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:oldpos:" + oldpos + ":size:" + m_CurrentCPlanList.size());
			if (oldpos >= 0)
			{
				m_CurrentCPlanList.remove(m_TheCPlan);
				if (oldpos <= m_CurrentCPlanList.size())
				{
					m_CurrentCPlanList.add(oldpos, newCPlan);
				} else
					m_CurrentCPlanList.add(newCPlan);
			} else
				m_CurrentCPlanList.add(newCPlan);

			// ADD_APPROVAL attrs of the previous version are copied with attr id 0 and the new
			// plan id, so approvals carry over to each new version; the other attrs come from the
			// steps.
			for (PlanAttr attr : m_TheCPlan.m_Attrs)
			{
				if (attr.getAttrType() == 300 + PlanStepType.ADD_APPROVAL.intValue())
				{
					PlanAttr nattr = new PlanAttr(attr);
					nattr.setAttrID(0);
					nattr.setPlanID(newCPlan.m_Plan.getPlanID());
					attrs.add(nattr);
				}
			}
			m_TheCPlan = newCPlan;

			PlanAttr type = new PlanAttr();
			type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
			type.setAttrType(400);// plan type
			type.setIntValue(TreatmentPlanDataModel.m_PlanType);
			attrs.add(type);

			// The inserted attrs replace the list, so the open plan holds what was stored.
			m_TheCPlan.m_Attrs = m_DR.instertPlanAttrs(attrs);

			long attrsTime = System.currentTimeMillis();
			RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:time to insert plan attrs:" + (attrsTime - insertedTime) + " ms");

		}
		m_SavingPlan = false;

	}


	// view modified (on another workstation) treatment plan
	private void viewUpdatedVersion(TreatmentPlan plan)
	{
		// The newer record is added as a new list entry without root data and opened in view mode
		// on the list tab, then replayed.
		CTreatmentPlan newCPlan = new CTreatmentPlan(plan, m_DR.getPlanAttrs(plan), null, null);
		m_TheCPlan = newCPlan;
		m_CurrentCPlanList.add(newCPlan);
		mainLevel.setSelectedIndex(0);
		m_ViewMode = true;
		handleButtonAvailability();
		resetPlan(true, m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
		parseOralStatus();
		replayPlan();
	}


	// get newer version of the current plan saved on another workstation
	private TreatmentPlan getNewestVersionOfCurrentPlan()
	{
		// Reads all plans again and returns the first record with a higher id than the open one
		// from the same history, taking a higher id as newer; null when none is found or the read
		// fails.
		LinkedList<TreatmentPlan> planList = new LinkedList<TreatmentPlan>();
		try
		{
			planList = m_DR.getPlans();

		} catch (Exception e)
		{
			return null;
		}
		if (planList != null)
		{
			TreatmentPlan current = m_TheCPlan.m_Plan;
			for (TreatmentPlan p : planList)
			{
				if ((p.getPlanID() > current.getPlanID()) && checkPlanRelation(p, current))
				{
					return p;
				}
			}
		}
		return null;
	}


	private boolean checkIfModifiedInBetween()
	{
		// True when a newer related record exists.
		return (getNewestVersionOfCurrentPlan() != null);
	}


	// plan comparator
	private boolean checkPlanRelation(TreatmentPlan plan1, TreatmentPlan plan2)
	{
		// True when the records share a history: plan1 is a version of root plan2, both are
		// versions of one root, or plan2 is a version of root plan1. Records with id 0 never
		// match. With root 10 and versions 12 and 15 (both ref 10), (15, 12) and (15, 10) are
		// related.
		if ((plan1.getPlanID() == 0) || (plan2.getPlanID() == 0))
			return false;

		if (plan2.getPlanRef() == 0 && plan1.getPlanRef() == plan2.getPlanID())
		{// if plan2 is root
			return true;
		} else if (plan1.getPlanRef() > 0 && plan2.getPlanRef() == plan1.getPlanRef())
		{// if both modified
			return true;
		} else if (plan1.getPlanRef() == 0 && plan2.getPlanRef() == plan1.getPlanID())
		{// if plan1 is root
			return true;
		}

		return false;
	}

	
	void addNoteSetEditable(Node p)
	{
		// Node editability follows the mode; a non-blank note text adds a note step, under the
		// finding id for problems.
		p.setEditable(!m_ViewMode);
		if(p.m_NoteText != null && p.m_NoteText.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_NOTE;
			psu.m_NoteText = p.getNoteText();
			int id = p.getID();
			if(p instanceof Problem)
			{
				id = ((Problem)p).m_OldId;
			}
			psu.m_NodeId = id;
			m_PlanSteps.add(psu);
		}
	}



		
	
	void addInput(Treatment p)
	{
		// Free text adds a text step; a positive numeric value or a material adds an input step
		// with type and lot.
		if(p.m_InputStringValue != null && p.m_InputStringValue.length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
			psu.m_InputStringValue = p.m_InputStringValue;
			psu.m_NodeId = p.getID();
			m_PlanSteps.add(psu);
		}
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
		// Adds an approval step with approver and stamp for an approved treatment.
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
		// One step for each non-blank field: cost, prognosis, phase, completion and the completed
		// flag.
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
		
		
		// The completion date is written with the default date format, which replay parses; an
		// empty string is written when no date is set, and replay skips it.
		if(o.m_CompletionS != null && o.m_CompletionS.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_COMPLETION;
			if(o.getCompletion() != null)
			{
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

	
	
	/**
	 * Menu view opened last by setupDetailing; actions close it through its close action before
	 * opening another or after a deletion.
	 */
	ProgressMenuView previous = null;


	void setSelectedOption(Option o)
	{
		// Nothing happens when the option is already selected; otherwise both option trees redraw
		// the old and new option so the bold marking moves.
		Option oldoption = m_DataModel.getSelectedOption();
		if(o.equals(oldoption))
		{
			return;
		}
		m_DataModel.setSelectedOption(o);
		BaseTreeModel model = (BaseTreeModel) m_OptionsTree.getModel();
		BaseTreeModel model2 = (BaseTreeModel) m_OptionalizingTree.getModel();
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
		// Opens the menu for treatment t so later picks detail it, returning early on plan tabs in
		// view mode. A treatment in an option selects that option first.
		if(plantab && m_ViewMode)
		{
			return;
		}
		if(t.m_Parent != null && t.m_Parent instanceof Option)
		{
			setSelectedOption((Option) t.m_Parent);
		}
		Component ltab = null;
		// Outer tab: scheduling, high level or low level plan tab for plan tabs, the Px tab for
		// the progress page; only the Px tab is brought to the front here.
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
			if(!plantab && m_TabPane.indexOfComponent(tab) >= 0)
			{
				m_TabPane.setSelectedComponent(tab);
			}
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
						// Climbs to the top-level ancestor and takes its menu and button
						// description, so the menu opens at the root of the treatment's chain.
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
						previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
					}
					Option preo = m_DataModel.getSelectedOption();
					if(t.getSelection() != null)
					{
						m_DR.getModel().setSelection(t.getSelection());
					}
					// The detailing parent becomes t's top-level ancestor, under which following
					// picks are placed.
					m_DetailingParent = t;
					while(m_DetailingParent.m_TParent != null)
					{
						m_DetailingParent = m_DetailingParent.m_TParent;
					}
					if(bd != null)
					{
						try
						{
							// m_OpeningMenu stays set while the menu opens, so picks fired
							// meanwhile are ignored; a new note group id is taken afterwards.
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
							m_OpeningMenu = false;
						}
					}
					if(t.m_TParent != null)
					{
						// The path lists t first and its ancestors after it, so its last entry is
						// the root. For t with menu id 30 under 20 under 10 the path is [30, 20,
						// 10]; the walk expands 20 below the root, then 30 below 20.
						MenuPath p = new MenuPath();
						p.addToMenuPath(t.m_MenuID);
						Treatment pt = t.m_TParent;
						do
						{
							p.addToMenuPath(pt.m_MenuID);
							pt = pt.m_TParent;
						}
						while(pt != null);
						int i = p.size();
						MenuPath r = new MenuPath();
						int id2 = p.getMenuIDat(i - 1);
						MenuViewItem root = previous == null ? null : previous.getTreeTopItem();
						if(root != null && root.getChildren() != null)
						{
							for(int j = i - 2; j >= 0; j--)
							{
								int id = p.getMenuIDat(j);
								for(MenuViewItem mvi : root.getChildren())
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
					// The option selected before the menu opened is selected again.
					m_DataModel.setSelectedOption(preo);
				}
			});
		}
	}


	void editColumn(JTreeTable treetable, TreeTableCellRenderer tree, int col)
	{
		// Starts editing the column on each selected Treatment, Plan, Option or Visit row and
		// gives the table focus; nothing in view mode.
		if(m_ViewMode)
		{
			return;
		}
		TreePath[] paths = tree.getSelectionPaths();
		if(paths != null)
		{
			for(TreePath path : paths)
			{
				if(path.getLastPathComponent() instanceof Treatment || path.getLastPathComponent() instanceof Plan
						|| path.getLastPathComponent() instanceof Option || path.getLastPathComponent() instanceof Visit)
				{
					treetable.editCellAt(tree.getRowForPath(path), col);
					treetable.requestFocus();
				}
			}
		}
	}


	Node addNodeToSelectedGroup(Node t, boolean expand)
	{
		// Adds t to the selected group (diagnoses through their typed method) and, for each of
		// five trees that show the added node, fires an insert and optionally expands its row.
		// Returns the added node, or null when the group refuses it.
		BaseTreeModel m = (BaseTreeModel) m_GroupingTree.getModel();
		Node added = null;
		if(t instanceof Diagnosis)
		{
			added = m_DataModel.getSelectedGroup().add((Diagnosis) t);
		}
		else if(t instanceof Node)
		{
			added = m_DataModel.getSelectedGroup().add(t);
		}
		if(added != null)
		{
			TreePath treePath = null;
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


	/**
	 * Outer tabs and titles saved the first time plan content is shown; put back when a non-plan
	 * tab is selected.
	 */
	private Component[] m_NonPlanTabs = null;

	private String[] m_NonPlanTabNames = null;

	
	public void showPlanContent(boolean show)
	{
		// On plan-building tabs all outer tabs are removed and only the matching plan menu tab is
		// added: long tabs 3 and 4 get the high level tab under the low level title, 5 the low
		// level tab, 6 scheduling; short tab 2 the low level tab, 3 scheduling. All menus are
		// deactivated either way.
		if (show)
		{
			if (!TreatmentPlanDataModel.m_IsShort)
			{
				if (mainLevel.getSelectedIndex() == 3 || mainLevel.getSelectedIndex() == 4 || mainLevel.getSelectedIndex() == 5 || mainLevel.getSelectedIndex() == 6)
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
					if (mainLevel.getSelectedIndex() == 3 || mainLevel.getSelectedIndex() == 4)
					{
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
		m_DR.getMenuPanel().deactivateAllMenus();
	}

	

	public void selectGroup(Group group)
	{
		// Selects the group, opens its options, enables adding options in edit mode, and names the
		// options column after the group.
		m_DataModel.setSelectedGroup(group);

		expandTree(m_OptionalizingTree);

		m_OptionalizingPanelAdd.setEnabled(!m_ViewMode);
		String colname = "Options for " + m_DataModel.getSelectedGroup().getName();
		((TreeTableModelAdapter) m_OptionalizingTreeTable.getModel()).setColumnName(0,
				colname);

		m_OptionalizingTreeTable.getTableHeader().resizeAndRepaint();
		m_OptionalizingTreeTable.repaint();
		m_GroupingTree.invalidate();
		m_GroupingTree.repaint();
		m_GroupsTree.invalidate();
		m_GroupsTree.repaint();	
	}


	public void showTab(int index)
	{
		// Switches the step tab, which runs the tab change listener and its save.
		mainLevel.setSelectedIndex(index);
	}

	
	public boolean inSchedulingTab()
	{
		// Scheduling is tab 3 in short plans and tab 6 in long ones.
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
		// Disables every listed step action, then enables the initially enabled ones unless in
		// view mode.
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
