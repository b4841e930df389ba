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

@SuppressWarnings("serial")
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener,
        AlertConditionListener {

	public static DentalRecord m_DR;

	private boolean m_Dirty=false;

	private static JTabbedPane m_TabPane;
	private static Component m_PxTab;
	private static Component m_PlanTab;
	private static Component m_HLPlanTab;
	private static Component m_SchedulingTab;

	private Hashtable<Integer, TreatmentPlan> m_UserCPlans= new Hashtable<Integer, TreatmentPlan>();
	private LinkedList<TreatmentPlan> m_AllPlans= new LinkedList<TreatmentPlan>();
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList=new LinkedList<CTreatmentPlan> ();
	private CTreatmentPlan m_TheCPlan;

	private AbstractAction m_PlanListApprovePlan;
	private AbstractAction m_PlanListDeletePlan;
	private AbstractAction m_PlanListRenamePlan;
	private AbstractAction m_PlanListRevertPlan;

	private JTable m_PlanListTable;

	private JScrollPane m_PlanListScrollPane;

	private JTabbedPane mainLevel;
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

	private int m_GroupNameSeed=0;

	public RootDesc m_ClinicalContent;

	//Data models
	public static TreatmentPlanDataModel m_DataModel;

	private DefaultMutableTreeNode m_ExamFindingsNode;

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

	private LinkedList<Action> actionList=new LinkedList<Action> ();

	//For enabling/disabling availability initially, not changing dynamically
	private LinkedList<Action> initiallyEnabledActions=new LinkedList<Action>();

	private JPanel m_SelectedPlanPage;
	private JPanel m_DetailSelectedPlanPage;
	private JPanel m_SequenceSelectedPlanPage;

	private JButton m_ViewPlan;

	private JButton m_EditPlan;

	protected boolean m_ViewMode;

	protected LinkedList<PlanStepUnit> m_PlanSteps=new LinkedList<PlanStepUnit> ();

	public volatile boolean m_SavingPlan;

	private int m_LastTab=-1;
	private int m_CurTab=-2;


	public static final boolean NEWTXPLAN=true;

	public static String m_ConsultText="Consult:";

	public static String m_NoteText="Note:";

	private boolean m_NonGroupedCanceled=false;
	private boolean m_OpeningMenu=false;

	private JCheckBox m_ShowDetailCheckBox;
	private JCheckBox m_ShowByDisciplineCheckBox;
	private JComboBox m_CurrentPlanTypeComboBox;

	private boolean m_ReplayNeeded=false;

	LinkedList<PlanStepUnit> m_SavedPlanSteps;

	JSplitPane problemListSplit;
	JSplitPane problemsSplit;
	JSplitPane optionsSplit;
	JSplitPane plansSplit;
	JSplitPane shortPlansSplit;
	JSplitPane sequenceSplit;

	@Override
	public void clearAlerts()
	{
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
		MedicalAlert ma=new MedicalAlert(a);
		// List removal uses equals, so this removes an entry only if MedicalAlert treats an alert
		// built from the same text as equal.
		m_DataModel.m_MedicalAlerts.remove(ma);
	}

	class PlanTableModel extends AbstractTableModel
	{
		/**
		 * Row index of the plan marked current for each plan type; -1 means no plan of that type
		 * is marked current.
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
					// A plan counts as current when one of its attributes has type SET_AS_CURRENT
					// plus 300. If several plans of one type carry it, the last row wins.
					if (attr.getAttrType()==PlanStepType.SET_AS_CURRENT.intValue()+300)
					{
						foundcur=true;
						break;
					}
				}
				if (foundcur)
					switch (ctp.m_PlanType)
					{
						// Types 0 and 1 share the general slot, matching the single "General 6
						// Step" label in getValueAt. Type 6 has no current slot, so it is never
						// shown as current.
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

		public Icon getIcon(int row)
		{
			CTreatmentPlan cplan=m_CurrentCPlanList.get(row);
			boolean approved=cplan.m_Approved;
			boolean opened=false;
			// Identity comparison: only the plan object now open in the panel counts as opened.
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

		public String getToolTipText(int row)
		{
			// JTable reports -1 for a point outside any row.
			if (row<0) return null;
			CTreatmentPlan p=m_CurrentCPlanList.get(row);
			// Only approved plans get a tooltip. Each approver line is added only when its text is
			// not blank.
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
			// Guards against a row count taken before m_CurrentCPlanList was replaced by a shorter
			// list.
			if (m_CurrentCPlanList.size()-1<row)
				return "";

			CTreatmentPlan p=m_CurrentCPlanList.get(row);
			Icon curicon=getIcon(row);
			boolean sub= (curicon==CaseHistoryPanel.m_EmptyIcon);

			switch (col)
			{
				case 0:
					if (sub)
						return "- Updated";
					String rs="<html>";
					// Current plans are shown in bold.
					if (row==generalplan || row==orthoplan || row==perioplan || row==endoplan || row==generalshortplan)
						rs+="<b>";
					rs+=p.m_Plan.getPlanTitle();
					if (p==m_TheCPlan || curicon==CaseHistoryPanel.m_ExpandedApprovedIcon || curicon==CaseHistoryPanel.m_ExpandedReqApprIcon || curicon==CaseHistoryPanel.m_ExpandedIcon)
						rs+="</b> (Opened Plan)";
					return rs;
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
					// Column 2 falls through to the stamp below: for a revision it shows the root
					// plan's last update, otherwise the plan's own.
					break;
				case 3:
					return RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+RxTimeTools.formatTime(p.m_Plan.getUpdatedTime())+" "+DentalNotesMgr.getName(p.m_Plan.getUpdatedBy());
				case 4:
					return p.m_PlanApproversS;
				case 5:
					return p.m_Phase1ApproversS;
				default:
					return "?";
			}
			if (p.m_RootPlan==null)
				return RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+RxTimeTools.formatTime(p.m_Plan.getUpdatedTime())+" "+DentalNotesMgr.getName(p.m_Plan.getUpdatedBy());
			return RxTimeTools.formatDate(p.m_RootPlan.getUpdatedDate())+" "+RxTimeTools.formatTime(p.m_RootPlan.getUpdatedTime())+" "+DentalNotesMgr.getName(p.m_RootPlan.getUpdatedBy());
		}
	}

	CPatient m_CPatient=null;
	@Override
	public void setPatient(CPatient cpatient)
	{
		RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:"+cpatient);

		if (m_DR.inStandAloneMode())
			return;

		// m_SavingPlan is volatile because the save runs on another thread. Polling 100 times at
		// 100 ms gives at most 10 s, and loading goes on even if the save has not finished.
		if (m_SavingPlan)
		{
			//waits max 10s
			RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:waiting...");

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

		if (cpatient==null)
		{
			RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:NULL");

			// Saving comes before resetPlan so the previous patient's edits are written out before
			// the panel state is cleared.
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
				m_UserCPlans.put(p.getPlanID(), p);
				int refno=0;
				// A negative ref means the root link has not been resolved yet. The last attribute
				// of type 401 gives the root id, and without one the plan becomes a root (ref 0).
				// Writing it back lets later loads skip this attribute read.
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

			// Roots are plans with ref 0; every other plan is a revision whose ref is its root's
			// id.
			LinkedList<TreatmentPlan> roots=new LinkedList<TreatmentPlan> ();
			for (TreatmentPlan p:m_AllPlans)
				if (p.getPlanRef()==0)
					roots.add(p);

			RxLogWriter.LOG.debug("TreatmentPlanPanel:setPatient:plan roots:"+roots.size());

			LinkedList<TreatmentPlan> latest=new LinkedList<TreatmentPlan> ();
			// For each root the last revision in m_AllPlans order is kept, so the order from
			// getPlans decides which is latest. Example: root 7 with revisions 12 then 15
			// referring to it gives 15, and a root with no revisions stands for itself.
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
				LinkedList<PlanAttr> rootAttrs=new LinkedList<PlanAttr>();
				// Revisions also carry their root plan and its attributes, which the table uses
				// for the creation column.
				if(p.getPlanRef()>0)
					rootAttrs=m_DR.getPlanAttrs(m_UserCPlans.get(p.getPlanRef()));
				m_CurrentCPlanList.add(new CTreatmentPlan(p,m_DR.getPlanAttrs(p), (p.getPlanRef()==0)?null:m_UserCPlans.get(p.getPlanRef()),rootAttrs));
			}
			// getLast needs at least one root plan, since it throws on an empty list. The last
			// root's chain is opened first, in view mode.
			m_TheCPlan=m_CurrentCPlanList.getLast();
			m_ViewMode=true;
			handleButtonAvailability();

			// The second argument is true for every type above 1, that is, everything but the
			// general 6 step types.
			resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
			// The flag must be set before createPlanSteps, which builds the steps for the opened
			// plan.
			m_ReplayNeeded=true;
			createPlanSteps();
			// This keeps a reference to the same list object, not a copy.
			m_SavedPlanSteps=m_PlanSteps;
		}
		else
		{
			// No stored plans: the panel is cleared and every plan collection is replaced, so no
			// plan of the previous patient stays reachable.
			resetPlan(false, false, 1);
			m_TheCPlan=null;
			m_AllPlans=new LinkedList<TreatmentPlan>();
			m_CurrentCPlanList=new LinkedList<CTreatmentPlan> ();
			m_UserCPlans= new Hashtable<Integer, TreatmentPlan>();
		}
	}

	public Treatment m_WhatWhereTreatment;

}
