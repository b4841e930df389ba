package sytavio.txplan;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.notes.DentalNoteListener;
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
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener,DentalNoteListener,AlertConditionListener
{
	private JTabbedPane	mainLevel;

	private TreatmentPlanPanel	m_Panel;

	public static DentalRecord m_DR;

	protected boolean m_ViewMode;

	public volatile boolean				m_SavingPlan;
	
	CPatient	m_CPatient	= null;

	/**
	 * Only leaf nodes are converted; other nodes are left unchanged.
	 */
	protected void setAsNonProblem(Node n)
	{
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
		if (n.isLeaf())
		{
			TreatedProblem p = new TreatedProblem(n.getNote(), n.getName(), n.getClass());
			p.setEditable(n.isEditable());
			p.setNoteText(n.getNoteText());
			p.setConsultText(n.getConsultText());
			m_DataModel.addTreatedProblem(p);
			n.m_Parent = null;
			m_DataModel.removeProblem(n);
			// Expands the tree to the new treated problem so it stays visible.
			BaseTreeModel m = (BaseTreeModel) m_SourceTree.getModel();
			TreePath treePath = new TreePath(m.getPathTo(p));
			m_SourceTree.expandPath(treePath);
		}

	}

	private Hashtable<Integer, TreatmentPlan>	m_UserCPlans	= new Hashtable<Integer, TreatmentPlan>();

	// All plans
	private LinkedList<TreatmentPlan>			m_AllPlans	= new LinkedList<TreatmentPlan>();

	private LinkedList<CTreatmentPlan>			m_CurrentCPlanList	= new LinkedList<CTreatmentPlan>();
	private CTreatmentPlan						m_TheCPlan;

	public static TreatmentPlanDataModel	m_DataModel;
	public TreeTableCellRenderer			m_SourceTree;

	private int								m_Date;

	protected LinkedList<PlanStepUnit>	m_PlanSteps	= new LinkedList<PlanStepUnit>();

	// Steps of the last saved plan, to avoid saving the same plan again
	LinkedList<PlanStepUnit> m_SavedPlanSteps;

	/**
	 * Each step that adds to a group, option, plan or visit comes after the step that creates it.
	 * Note and editable sets follow all structural steps. Returns the current plan's name, or null
	 * when there is no current plan.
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

			psu.m_NoteId = n.getNote().getNoteID();
			// Problems are stored under their old ID, other nodes under their current ID.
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
					// 0 means the treatment has no parent treatment.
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

			// Visits are written only when a current plan exists.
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
					// In visit steps m_NodeId holds the old treatment ID, m_GroupId the
					// treatment's own ID, and m_OptionId the visit ID.
					psu.m_NodeId = t.m_OldID;
					psu.m_OptionId = v.getID();
					psu.m_GroupId = t.getID();
					psu.m_TFatherId = t.m_TParent != null ? t.m_TParent.getID() : 0;

					// A negative old ID takes the parent from the old parent, when there is one,
					// and records the selection.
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
		if (m_TheCPlan == null)
			return;

		// A plan without problems or groups is never saved.
		if (m_DataModel.m_Problems.size() < 1 && m_DataModel.m_Groups.size() < 1)
			return;

		// Name priority: the name argument, then the plan title, then the current plan's name,
		// then "Plan" with the date.
		String planname = "Plan " + RxTimeTools.formatDate(m_Date);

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
			RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:Same number of steps:"+m_SavedPlanSteps.size() + ", checking steps");
			Iterator<PlanStepUnit> savedIterator = m_SavedPlanSteps.iterator();
			Iterator<PlanStepUnit> currentIterator = m_PlanSteps.iterator();
			
			boolean match = true;						
			// The loop compares every pair except the last, which is checked after it. Both lists
			// have the same non-empty size, so each next() call has an element. With one step the
			// loop body never runs, and the last-pair check alone decides.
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
				

		boolean modified = checkIfModifiedInBetween();

		// Another workstation saved a newer related plan. Both answers end this save: NO shows the
		// newer plan in view mode, YES copies the current plan to a duplicate.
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

		// Completion state of an approved plan is written to the existing plan before edits are
		// refused. Only saveApproved lets the edits be stored as a new plan.
		if (m_TheCPlan.m_Approved)
		{
			if (m_DataModel.getCurrentPlan() != null)
			{
				LinkedList<Integer> completed = new LinkedList<Integer>();
				for (PlanAttr attr : m_TheCPlan.m_Attrs)
				{
					// Completion history is a list of attributes of type 300 + SET_COMPLETED, with
					// the treatment ID as the int value. A double above 0.0 marks it completed and
					// 0.0 clears it. Replayed in order, so the latest entry for an ID wins.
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
					// The double value holds the completion date as an int. Any value above 0.0
					// reads back as completed in the loop above.
					type.setDoubleValue(RxTimeTools.getDateInt());
					attrs.add(type);
				}
				if (!attrs.isEmpty())
				{
					RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:adding new completion attrs:" + attrs.size());
					m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				}
			}
			if (!saveApproved && !m_ViewMode)
			{
				if (prompt)
				{
					JOptionPane.showOptionDialog(m_Panel,
							"To edit this plan use the Copy Plan functionality in the List of Treatment Plans.",
							"Edits made to an Approved Plan are not Saved", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, new String[] { "Close" }, 0);
				}
				// The steps are recorded even though nothing is saved, so an unchanged approved
				// plan skips the warning on the next save.
				m_SavedPlanSteps=m_PlanSteps;
				RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:not saving approved plan changes");
				return;
			}

		}

		if (m_ViewMode)
		{
			RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:in viewing mode");
			return;
		}
		m_SavingPlan = true;
		// Recorded before the insert. If createTreatmentPlan returns null, a later save with the
		// same steps is still skipped by the comparison above.
		m_SavedPlanSteps=m_PlanSteps;

		long startTime = System.currentTimeMillis();

		int ref = m_TheCPlan.m_Plan.getPlanRef();
		RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:ref:" + ref);

		if (name != null)
		{
			planname = name;
		}

		// Every save points at the root plan. A root (ref 0) passes its own ID, and a saved copy
		// passes its existing ref, so copies never chain to each other.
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

			// Keeps the new plan at the list position of the plan it replaces. After the removal,
			// oldpos is at most the new size, so add(oldpos, ...) stays in range.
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

			// Must run before m_TheCPlan is replaced. Approvals are copied with attrID 0 so they
			// are inserted as new rows under the new plan ID.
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

			m_TheCPlan.m_Attrs = m_DR.instertPlanAttrs(attrs);

			long attrsTime = System.currentTimeMillis();
			RxLogWriter.LOG.debug("TreatmentPlanPanel:savePlan:time to insert plan attrs:" + (attrsTime - insertedTime) + " ms");

		}
		// Reset whether or not the insert returned a plan.
		m_SavingPlan = false;

	}

	// view modified (on another workstation) treatment plan
	private void viewUpdatedVersion(TreatmentPlan plan)
	{
		CTreatmentPlan newCPlan = new CTreatmentPlan(plan, m_DR.getPlanAttrs(plan), null, null);
		m_TheCPlan = newCPlan;
		m_CurrentCPlanList.add(newCPlan);
		mainLevel.setSelectedIndex(0);
		m_ViewMode = true;
		handleButtonAvailability();
		// Plan types above 1 are passed to resetPlan as a flag as well as by value.
		resetPlan(true, m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
		parseOralStatus();
		replayPlan();
	}

	// get newer version of the current plan saved on another workstation
	private TreatmentPlan getNewestVersionOfCurrentPlan()
	{
		// The first related plan with a higher ID is returned, not necessarily the highest. A
		// failed lookup returns null, which checkIfModifiedInBetween treats as unmodified.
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
		return (getNewestVersionOfCurrentPlan() != null);
	}

	// plan comparator
	private boolean checkPlanRelation(TreatmentPlan plan1, TreatmentPlan plan2)
	{
		// A plan with ID 0 is never related to anything.
		if ((plan1.getPlanID() == 0) || (plan2.getPlanID() == 0))
			return false;

		// Related when one is the root of the other or both share the same root ref.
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

}
