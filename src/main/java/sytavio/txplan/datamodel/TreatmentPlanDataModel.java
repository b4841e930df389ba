package sytavio.txplan.datamodel;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.event.TreeModelEvent;

import sytavio.txplan.TreatmentPlanPanel;
import sytavio.txplan.TreeTableModel;

/**
 * The data of the treatment plan panel: the findings and problems of the patient, the groups of
 * problems with their treatment options, the plans made of chosen options with the plan's own
 * (detailed, phased) treatments, and the visits of the schedule. It offers one tree-table view
 * per step of the panel; all views read the lists below live and are told here when they change.
 * The plan kind (short or long, plan type) is shared by the whole panel.
 */
public class TreatmentPlanDataModel
{
	/** Whether the plan is a short (two step) plan. */
	public static boolean m_IsShort;
	/** The plan type: 1 general, 2 ortho, 3 perio, 4 endo, 5 and 6 general in 3 or 4 steps. */
	public static int m_PlanType = 1;

	/** Headers of the problem view; the trees compare them by identity. */
	private static final String[] CATEGORIES =
	{
		"Medical Alerts",
		"Chief Concerns",
		"Problems",
		"Consultations",
		"Diagnoses",
		"Prognoses",
		"Etiologies",
		"Treated Problems"
	};
	private static final String ALL_FINDINGS = "Exam Findings";
	private static final String OTHER_FINDINGS = "Other Findings";

	private static final String[] COLUMN_NAMES =
	{
		"Name",
		"Prognosis",
		"Cost Estimate",
		"Phase",
		"Completion Date",
		"Completed"
	};

	public LinkedList<MedicalAlert> m_MedicalAlerts = new LinkedList<MedicalAlert>();
	public LinkedList<ChiefConcern> m_ChiefConcerns = new LinkedList<ChiefConcern>();
	public LinkedList<Problem> m_Problems = new LinkedList<Problem>();
	public LinkedList<Consultation> m_Consultations = new LinkedList<Consultation>();
	public LinkedList<Diagnosis> m_Diagnoses = new LinkedList<Diagnosis>();
	public LinkedList<Prognosis> m_Prognoses = new LinkedList<Prognosis>();
	public LinkedList<Etiology> m_Etiologies = new LinkedList<Etiology>();
	public LinkedList<Node> m_TreatedProblems = new LinkedList<Node>();
	public LinkedList<NonProblem> m_NonProblems = new LinkedList<NonProblem>();
	public LinkedList<Group> m_Groups = new LinkedList<Group>();
	public LinkedList<Plan> m_Plans = new LinkedList<Plan>();
	/** The current plan (one or none), as shown by the selected plan tree. */
	public LinkedList<Plan> m_SelectedPlan = new LinkedList<Plan>();
	public LinkedList<Visit> m_Visits = new LinkedList<Visit>();
	public Plan m_SelectedShortPlan;
	public Option m_SelectedOption;
	/** The findings of the problem list by discipline heading (one heading when not by discipline). */
	public LinkedHashMap<String, LinkedList<NonProblem>> m_PListDisciplines =
			new LinkedHashMap<String, LinkedList<NonProblem>>();

	private final TreatmentPlanPanel m_Panel;
	private Group m_SelectedGroup;
	private boolean m_ShowByDiscipline = true;
	private boolean m_ShowDetail = true;
	/** Discipline heading of each finding, as given by the parse of the oral status. */
	private final Hashtable<NonProblem, String> m_Disciplines = new Hashtable<NonProblem, String>();
	private final Hashtable<Plan, PlanSummary> m_Summaries = new Hashtable<Plan, PlanSummary>();
	/**
	 * The problems each plan addresses as such (short plans take problems directly; an ortho plan
	 * takes them all), shown under the plan in the planning tree.
	 */
	private final Hashtable<Plan, Group> m_PlanGroups = new Hashtable<Plan, Group>();

	private View m_PListView;
	private final View m_ProblemsView;
	private final View m_GroupingView;
	private final View m_GroupsView;
	private final View m_OptionalizingView;
	private final View m_OptionsTree;
	private final PlanBaseTreeModel m_PlanningTree;
	private final PlanBaseTreeModel m_SelectedPlanTree;
	private final View m_DetailSelectedPlanTree;
	private final View m_SequenceLeftTree;
	private final View m_SequenceRightTree;

	/**
	 * A tree-table view whose children come from a function of the node; the model is its own
	 * root.
	 */
	private class View extends BaseTreeModel
	{
		private final Function<Object, List<?>> m_Children;

		View(String name, Function<Object, List<?>> children)
		{
			super(name, COLUMN_NAMES);
			m_Children = children;
		}

		private List<?> children(Object node)
		{
			return node == null ? null : m_Children.apply(node);
		}

		@Override
		public int getChildCount(Object node)
		{
			List<?> l = children(node);
			return l == null ? 0 : l.size();
		}

		@Override
		public Object getChild(Object node, int i)
		{
			List<?> l = children(node);
			return (l == null || i < 0 || i >= l.size()) ? null : l.get(i);
		}

		@Override
		public boolean isLeaf(Object node)
		{
			return getChildCount(node) == 0;
		}

		@Override
		public String toString()
		{
			return getName();
		}
	}

	/**
	 * Builds empty views for a plan of the given kind, which becomes the kind of the whole panel.
	 */
	public TreatmentPlanDataModel(TreatmentPlanPanel panel, boolean shortPlan, int planType)
	{
		m_Panel = panel;
		m_IsShort = shortPlan;
		m_PlanType = planType;

		m_ProblemsView = new View("Problems", n -> {
			if (isRoot(n))
				return java.util.Arrays.asList(CATEGORIES);
			if (n instanceof String)
				return getCategoryList((String) n);
			return null;
		});
		m_GroupingView = new View("Grouping", n -> isRoot(n) ? m_Groups
				: (n instanceof Group ? ((Group) n).m_Problems : null));
		m_GroupsView = new View("Groups", n -> isRoot(n) ? m_Groups
				: (n instanceof Group ? ((Group) n).m_Problems : null));
		// the problems and options of the selected group, the options with their treatments
		m_OptionalizingView = new View("Optionalizing", n -> {
			if (isRoot(n))
			{
				if (m_SelectedGroup == null)
					return null;
				LinkedList<Node> l = new LinkedList<Node>(m_SelectedGroup.m_Problems);
				l.addAll(m_SelectedGroup.m_Options);
				return l;
			}
			if (n instanceof Option)
				return getTreatmentChildren(null, ((Option) n).m_Treatments, -1);
			return treatmentDetails(n);
		});
		// the options of every group, to be chosen for the plans
		m_OptionsTree = new View("Options", n -> {
			if (isRoot(n))
				return m_Groups;
			if (n instanceof Group)
				return ((Group) n).m_Options;
			if (n instanceof Option)
				return getTreatmentChildren(null, ((Option) n).m_Treatments, -1);
			return treatmentDetails(n);
		});
		m_PlanningTree = new PlanBaseTreeModel("Planning", m_Plans, m_PlanGroups);
		m_SelectedPlanTree = new PlanBaseTreeModel("Selected Plan", m_SelectedPlan, m_PlanGroups);
		m_DetailSelectedPlanTree = new View("Current Plan", n -> {
			if (isRoot(n))
			{
				Plan p = currentPlan();
				if (p == null)
					return null;
				LinkedList<Node> l = new LinkedList<Node>();
				l.add(p);
				l.add(getSummary(p));
				return l;
			}
			if (n instanceof Plan)
				return ((Plan) n).m_Options;
			if (n instanceof PlanSummary)
				return getTreatmentChildren(null, ((PlanSummary) n).m_Plan.m_Treatments, -1);
			if (n instanceof Option)
				return getTreatmentChildren(null, ((Option) n).m_Treatments, -1);
			return treatmentDetails(n);
		});
		m_SequenceLeftTree = new View("Phases", n -> {
			if (isRoot(n))
			{
				LinkedList<String> l = new LinkedList<String>();
				int phases = m_IsShort ? 2 : 3;
				for (int i = 1; i <= phases; i++)
					l.add(Node.intToPhaseTitle(i, m_IsShort, m_PlanType));
				l.add(Node.intToPhaseTitle(0, m_IsShort, m_PlanType));
				return l;
			}
			if (n instanceof String)
				return getPhaseTreatments(currentPlan(), getPhase((String) n));
			return null;
		});
		m_SequenceRightTree = new View("Visits", n -> isRoot(n) ? m_Visits
				: (n instanceof Visit ? ((Visit) n).m_Treatments : null));
		m_PlanningTree.setClosingDivider(true);
		m_PlanningTree.setShowDetail(m_ShowDetail);
		m_SelectedPlanTree.setShowDetail(m_ShowDetail);
		resetPListTree();
	}

	private static boolean isRoot(Object n)
	{
		return n instanceof BaseTreeModel;
	}

	private List<?> treatmentDetails(Object n)
	{
		if (!(n instanceof Treatment) || !m_ShowDetail)
			return null;
		Treatment t = (Treatment) n;
		LinkedList<Treatment> all = null;
		if (t.m_Parent instanceof Option)
			all = ((Option) t.m_Parent).m_Treatments;
		else if (t.m_Parent instanceof Plan)
			all = ((Plan) t.m_Parent).m_Treatments;
		return all == null ? null : getTreatmentChildren(t, all, t.m_Level);
	}

	private PlanSummary getSummary(Plan p)
	{
		PlanSummary s = m_Summaries.get(p);
		if (s == null)
		{
			s = new PlanSummary(p);
			m_Summaries.put(p, s);
		}
		return s;
	}

	private Plan currentPlan()
	{
		return m_IsShort ? m_SelectedShortPlan : getCurrentPlan();
	}

	private List<? extends Node> getCategoryList(String c)
	{
		if (c == CATEGORIES[0])
			return m_MedicalAlerts;
		if (c == CATEGORIES[1])
			return m_ChiefConcerns;
		if (c == CATEGORIES[2])
			return m_Problems;
		if (c == CATEGORIES[3])
			return m_Consultations;
		if (c == CATEGORIES[4])
			return m_Diagnoses;
		if (c == CATEGORIES[5])
			return m_Prognoses;
		if (c == CATEGORIES[6])
			return m_Etiologies;
		if (c == CATEGORIES[7])
			return m_TreatedProblems;
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// static helpers

	/**
	 * @return the headers of the problem view (the same instances each time)
	 */
	public static String[] getCategories()
	{
		return CATEGORIES;
	}

	public static void showInfo(String message, String title)
	{
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * @param parent the treatment detailed, null for the high level treatments
	 * @param level the level of parent (unused for the high level treatments)
	 * @return the treatments of the list that directly detail parent, in list order
	 */
	public static LinkedList<Treatment> getTreatmentChildren(Treatment parent, LinkedList<Treatment> list, int level)
	{
		LinkedList<Treatment> l = new LinkedList<Treatment>();
		if (list == null)
			return l;
		for (Treatment t : list)
			if (t.m_TParent == parent)
				l.add(t);
		return l;
	}

	/**
	 * @return the high level treatments of the plan in the phase (0: no phase), in plan order
	 */
	public static LinkedList<Treatment> getPhaseTreatments(Plan plan, int phase)
	{
		LinkedList<Treatment> l = new LinkedList<Treatment>();
		if (plan == null)
			return l;
		for (Treatment t : plan.m_Treatments)
			if (t.m_TParent == null && Node.phaseToInt(t.getPhase()) == phase)
				l.add(t);
		return l;
	}

	/**
	 * @return the number of the phase whose title (as shown in the sequencing tree) is given, 0
	 *         when none matches
	 */
	public static int getPhase(String phaseTitle)
	{
		if (phaseTitle == null)
			return 0;
		for (int i = 1; i <= 9; i++)
			if (phaseTitle.equals(Node.intToPhaseTitle(i, m_IsShort, m_PlanType)))
				return i;
		return 0;
	}

	// ---------------------------------------------------------------------------------------
	// views

	public TreeTableModel getPListView()
	{
		return m_PListView;
	}

	public TreeTableModel getProblemsView()
	{
		return m_ProblemsView;
	}

	public TreeTableModel getGroupingView()
	{
		return m_GroupingView;
	}

	public TreeTableModel getGroupsView()
	{
		return m_GroupsView;
	}

	public TreeTableModel getOptionalizingView()
	{
		return m_OptionalizingView;
	}

	public TreeTableModel getOptionsTree()
	{
		return m_OptionsTree;
	}

	public TreeTableModel getPlanningTree()
	{
		return m_PlanningTree;
	}

	public TreeTableModel getSelectedPlanTree()
	{
		return m_SelectedPlanTree;
	}

	public TreeTableModel getDetailSelectedPlanTree()
	{
		return m_DetailSelectedPlanTree;
	}

	public TreeTableModel getSequenceLeftTree()
	{
		return m_SequenceLeftTree;
	}

	public TreeTableModel getSequenceRightTree()
	{
		return m_SequenceRightTree;
	}

	private BaseTreeModel[] allViews()
	{
		return new BaseTreeModel[]
		{ m_PListView, m_ProblemsView, m_GroupingView, m_GroupsView, m_OptionalizingView, m_OptionsTree,
				m_PlanningTree, m_SelectedPlanTree, m_DetailSelectedPlanTree, m_SequenceLeftTree,
				m_SequenceRightTree };
	}

	private static void refresh(BaseTreeModel... views)
	{
		for (BaseTreeModel v : views)
			if (v != null)
				v.fireTreeStructureChanged(v.getRoot());
	}

	/**
	 * Tells every view showing the node that it changed.
	 */
	public void nodeChanged(Node n)
	{
		for (BaseTreeModel v : allViews())
		{
			if (v == null || v.getPathTo(n) == null || n.equals(v.getRoot()))
				continue;
			TreeModelEvent e = v.createEvent(n);
			if (e != null)
				v.fireTreeNodesChanged(e);
		}
	}

	/**
	 * Rebuilds the problem list: the findings by discipline heading, or under one heading.
	 */
	public void resetPListTree()
	{
		m_PListDisciplines = new LinkedHashMap<String, LinkedList<NonProblem>>();
		for (NonProblem p : m_NonProblems)
		{
			String d = ALL_FINDINGS;
			if (m_ShowByDiscipline)
			{
				d = m_Disciplines.get(p);
				if (d == null)
					d = OTHER_FINDINGS;
			}
			LinkedList<NonProblem> l = m_PListDisciplines.get(d);
			if (l == null)
			{
				l = new LinkedList<NonProblem>();
				m_PListDisciplines.put(d, l);
			}
			l.add(p);
		}
		if (m_PListView == null)
			m_PListView = new View("Problem List", n -> {
				if (isRoot(n))
					return new LinkedList<String>(m_PListDisciplines.keySet());
				if (n instanceof String)
					return m_PListDisciplines.get(n);
				return null;
			});
		else
			refresh(m_PListView);
	}

	public void setShowByDiscipline(boolean b)
	{
		m_ShowByDiscipline = b;
		resetPListTree();
	}

	/**
	 * Shows or hides the detailing treatments in the plan views.
	 */
	public void setShowDetail(boolean b)
	{
		m_ShowDetail = b;
		m_PlanningTree.setShowDetail(b);
		m_SelectedPlanTree.setShowDetail(b);
		refresh(m_OptionalizingView, m_OptionsTree, m_PlanningTree, m_SelectedPlanTree, m_DetailSelectedPlanTree);
		if (m_Panel != null)
			for (BaseTreeModel v : new BaseTreeModel[] { m_OptionsTree, m_PlanningTree, m_SelectedPlanTree,
					m_DetailSelectedPlanTree })
				if (v.getTreeTable() != null)
					TreatmentPlanPanel.expandTree(v.getTreeTable().getTree());
	}

	// ---------------------------------------------------------------------------------------
	// findings and problems

	private <T extends Node> void addTo(LinkedList<T> list, T n)
	{
		if (n == null || list.contains(n))
			return;
		list.add(n);
		refresh(m_ProblemsView);
	}

	public void addProblem(Problem p)
	{
		addTo(m_Problems, p);
	}

	public void addDiagnosis(Diagnosis d)
	{
		addTo(m_Diagnoses, d);
	}

	public void addPrognosis(Prognosis p)
	{
		addTo(m_Prognoses, p);
	}

	public void addEtiology(Etiology e)
	{
		addTo(m_Etiologies, e);
	}

	public void addChiefConcern(ChiefConcern c)
	{
		addTo(m_ChiefConcerns, c);
	}

	public void addAlert(MedicalAlert a)
	{
		addTo(m_MedicalAlerts, a);
	}

	public void addConsultation(Consultation c)
	{
		addTo(m_Consultations, c);
	}

	public void addTreatedProblem(Node p)
	{
		addTo(m_TreatedProblems, p);
	}

	public void addNonProblem(NonProblem p)
	{
		if (p == null || m_NonProblems.contains(p))
			return;
		m_NonProblems.add(p);
		resetPListTree();
	}

	/**
	 * Adds a finding under its discipline heading in the problem list.
	 */
	public void addNonProblem(NonProblem p, String discipline)
	{
		if (p != null && discipline != null)
			m_Disciplines.put(p, discipline);
		addNonProblem(p);
	}

	/**
	 * Takes the node out of whichever list of findings and problems holds it.
	 */
	public void removeProblem(Node n)
	{
		boolean removed = m_Problems.remove(n) | m_Diagnoses.remove(n) | m_Prognoses.remove(n)
				| m_Etiologies.remove(n) | m_ChiefConcerns.remove(n) | m_MedicalAlerts.remove(n)
				| m_Consultations.remove(n) | m_TreatedProblems.remove(n);
		if (n instanceof NonProblem && m_NonProblems.remove(n))
		{
			m_Disciplines.remove(n);
			resetPListTree();
		}
		if (removed)
			refresh(m_ProblemsView);
	}

	public void clearNonProblems()
	{
		m_NonProblems.clear();
		m_Disciplines.clear();
		resetPListTree();
	}

	public void clearChiefConcerns()
	{
		m_ChiefConcerns.clear();
		refresh(m_ProblemsView);
	}

	public void clearAlerts()
	{
		m_MedicalAlerts.clear();
		refresh(m_ProblemsView);
	}

	// ---------------------------------------------------------------------------------------
	// groups and options

	/**
	 * @return the group added, null when a group of that name exists
	 */
	public Group addGroup(Group g)
	{
		for (Group o : m_Groups)
			if (o.getName() != null && o.getName().equals(g.getName()))
				return null;
		m_Groups.add(g);
		refresh(m_GroupingView, m_GroupsView, m_OptionalizingView);
		return g;
	}

	public void removeGroup(Group g)
	{
		if (!m_Groups.remove(g))
			return;
		if (g == m_SelectedGroup)
			m_SelectedGroup = null;
		if (m_SelectedOption != null && m_SelectedOption.getGroup() == g)
			m_SelectedOption = null;
		refresh(m_GroupingView, m_GroupsView, m_OptionalizingView, m_OptionsTree);
	}

	/**
	 * Puts a copy of the problem in the group.
	 * 
	 * @return the copy, null when the group holds it already
	 */
	public Node addToGroup(Group g, Node problem)
	{
		Node n = g.add(problem);
		if (n != null)
			refresh(m_GroupingView, m_GroupsView, m_OptionalizingView, m_OptionsTree);
		return n;
	}

	/**
	 * Takes a problem out of the group holding it (its parent).
	 */
	public void removeFromGroup(Node problem)
	{
		if (problem.m_Parent instanceof Group)
			removeFromGroup((Group) problem.m_Parent, problem);
	}

	public void removeFromGroup(Group g, Node problem)
	{
		if (g.remove(problem))
			refresh(m_GroupingView, m_GroupsView, m_OptionalizingView, m_OptionsTree);
	}

	public Group getSelectedGroup()
	{
		return m_SelectedGroup;
	}

	public void setSelectedGroup(Group g)
	{
		m_SelectedGroup = g;
		refresh(m_OptionalizingView);
	}

	/**
	 * Puts a copy of the option in the selected group and selects it.
	 * 
	 * @return the copy, null without a selected group or when the group holds it already
	 */
	public Option addOption(Option o)
	{
		if (m_SelectedGroup == null)
			return null;
		Option n = m_SelectedGroup.add(o);
		if (n != null)
		{
			m_SelectedOption = n;
			refresh(m_OptionalizingView, m_OptionsTree, m_GroupsView);
		}
		return n;
	}

	public void removeOption(Option o)
	{
		Group g = o.getGroup();
		if (g == null && o.m_Parent instanceof Group)
			g = (Group) o.m_Parent;
		if (g == null || !g.remove(o))
			return;
		if (o == m_SelectedOption)
			m_SelectedOption = null;
		refresh(m_OptionalizingView, m_OptionsTree, m_GroupsView);
	}

	public Option getSelectedOption()
	{
		return m_SelectedOption;
	}

	public void setSelectedOption(Option o)
	{
		m_SelectedOption = o;
	}

	// ---------------------------------------------------------------------------------------
	// treatments

	/**
	 * Inserts t in the list: after the last treatment of parent's subtree, else at the end.
	 */
	private static void insert(LinkedList<Treatment> list, Treatment t, Treatment parent)
	{
		if (parent == null || !list.contains(parent))
		{
			list.add(t);
			return;
		}
		int i = list.indexOf(parent) + 1;
		while (i < list.size() && isBelow(list.get(i), parent))
			i++;
		list.add(i, t);
	}

	private static boolean isBelow(Treatment t, Treatment parent)
	{
		for (Treatment p = t.m_TParent; p != null; p = p.m_TParent)
			if (p == parent)
				return true;
		return false;
	}

	/**
	 * @return the place of t itself in the list, -1 when it is not there (an equal treatment, as
	 *         the same treatment on another tooth, is not t)
	 */
	private static int indexOf(LinkedList<Treatment> list, Treatment t)
	{
		int i = 0;
		for (Treatment x : list)
		{
			if (x == t)
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Takes the given treatments themselves out of the list, not the treatments equal to them.
	 */
	private static void removeAll(LinkedList<Treatment> list, LinkedList<Treatment> gone)
	{
		list.removeIf(x -> indexOf(gone, x) >= 0);
	}

	/**
	 * @return t and the treatments detailing it, at any depth, in list order
	 */
	private static LinkedList<Treatment> subtree(LinkedList<Treatment> list, Treatment t)
	{
		LinkedList<Treatment> l = new LinkedList<Treatment>();
		for (Treatment x : list)
			if (x == t || isBelow(x, t))
				l.add(x);
		return l;
	}

	private static void setParent(Treatment t, Treatment parent, Node owner)
	{
		t.m_Parent = owner;
		if (parent != null)
		{
			t.m_TParent = parent;
			t.m_Level = parent.m_Level + 1;
		}
		else if (t.m_TParent == null)
			t.m_Level = 0;
		else
			t.m_Level = t.m_TParent.m_Level + 1;
	}

	/**
	 * Adds a treatment to the selected option, below parent when parent is given.
	 * 
	 * @return the treatment, null without a selected option
	 */
	public Treatment addTreatment(Treatment t, Treatment parent)
	{
		Option o = m_SelectedOption;
		if (o == null || t == null)
			return null;
		setParent(t, parent, o);
		insert(o.m_Treatments, t, t.m_TParent);
		refresh(m_OptionalizingView, m_OptionsTree);
		return t;
	}

	/**
	 * Takes the treatment and those detailing it out of its option.
	 */
	public void removeTreatment(Treatment t)
	{
		if (t.m_Parent instanceof Option)
		{
			Option o = (Option) t.m_Parent;
			removeAll(o.m_Treatments, subtree(o.m_Treatments, t));
		}
		refresh(m_OptionalizingView, m_OptionsTree, m_PlanningTree, m_SelectedPlanTree, m_DetailSelectedPlanTree);
	}

	/**
	 * Adds a treatment to the plan being detailed (the selected short plan or the current plan),
	 * below parent when parent is given.
	 * 
	 * @param showInScheduling whether the treatment is to be scheduled in a visit
	 * @return the treatment, null without such a plan
	 */
	public Treatment addDetailTreatment(Treatment t, boolean showInScheduling, Treatment parent)
	{
		Plan p = currentPlan();
		if (p == null || t == null)
			return null;
		t.m_ShowInScheduling = showInScheduling;
		setParent(t, parent, p);
		insert(p.m_Treatments, t, t.m_TParent);
		refresh(m_DetailSelectedPlanTree, m_SequenceLeftTree);
		return t;
	}

	/**
	 * Takes the treatment and those detailing it out of its plan and out of the visits.
	 */
	public void removeDetailTreatment(Treatment t)
	{
		LinkedList<Treatment> gone = new LinkedList<Treatment>();
		if (t.m_Parent instanceof Plan)
		{
			Plan p = (Plan) t.m_Parent;
			gone = subtree(p.m_Treatments, t);
			removeAll(p.m_Treatments, gone);
		}
		else
			gone.add(t);
		// a visit holds copies: the copy of a treatment keeps its ID, that of a twin does not
		for (Visit v : m_Visits)
			for (Treatment g : gone)
				v.m_Treatments.removeIf(x -> x.equals(g) && x.getID() == g.getID());
		refresh(m_DetailSelectedPlanTree, m_SequenceLeftTree, m_SequenceRightTree);
	}

	private static void move(LinkedList<Treatment> list, Treatment t, Treatment before)
	{
		if (indexOf(list, t) < 0 || indexOf(list, before) < 0)
			return;
		LinkedList<Treatment> moved = subtree(list, t);
		if (indexOf(moved, before) >= 0)
			return;
		boolean down = indexOf(list, t) < indexOf(list, before);
		removeAll(list, moved);
		int i = indexOf(list, before);
		if (down)
		{
			i++;
			while (i < list.size() && isBelow(list.get(i), before))
				i++;
		}
		list.addAll(i, moved);
	}

	/**
	 * Moves t (with its details) to the place of target in their option.
	 */
	public void moveTreatment(Treatment t, Treatment target)
	{
		if (t.m_Parent instanceof Option)
			move(((Option) t.m_Parent).m_Treatments, t, target);
		refresh(m_OptionalizingView, m_OptionsTree);
		if (m_OptionalizingView.getTreeTable() != null)
			TreatmentPlanPanel.expandTree(m_OptionalizingView.getTreeTable().getTree());
	}

	/**
	 * Moves t (with its details) to the place of target in their plan.
	 */
	public void moveDetailTreatment(Treatment t, Treatment target)
	{
		if (t.m_Parent instanceof Plan)
			move(((Plan) t.m_Parent).m_Treatments, t, target);
		refresh(m_DetailSelectedPlanTree, m_SequenceLeftTree);
		if (m_DetailSelectedPlanTree.getTreeTable() != null)
			TreatmentPlanPanel.expandTree(m_DetailSelectedPlanTree.getTreeTable().getTree());
	}

	// ---------------------------------------------------------------------------------------
	// plans

	public int getPlanCount()
	{
		return m_Plans.size();
	}

	/**
	 * Adds a plan at the end of the plans, with a group for the problems it takes directly.
	 * 
	 * @param interactive whether the user adds it (a short or ortho plan then takes the problems
	 *            added to the selected group)
	 */
	public void addPlan(Plan p, boolean interactive)
	{
		if (p == null || m_Plans.contains(p))
			return;
		m_Plans.add(p);
		Group g = new Group(p.getName());
		m_PlanGroups.put(p, g);
		if (interactive && (m_IsShort || m_PlanType == 2))
		{
			// the problems are put straight into the plan: its group is the one selected, and an
			// ortho plan treats them all in one option
			m_SelectedGroup = g;
			if (!m_IsShort)
			{
				Option o = g.add(new Option(p.getName()));
				o.m_Parent = p;
				p.m_Options.add(o);
				m_SelectedOption = o;
			}
		}
		refresh(m_PlanningTree);
	}

	public void removePlan(Plan p)
	{
		if (!m_Plans.remove(p))
			return;
		m_Summaries.remove(p);
		if (m_PlanGroups.get(p) == m_SelectedGroup)
			m_SelectedGroup = null;
		m_PlanGroups.remove(p);
		if (m_SelectedPlan.remove(p))
			refresh(m_SelectedPlanTree, m_DetailSelectedPlanTree, m_SequenceLeftTree);
		if (p == m_SelectedShortPlan)
			m_SelectedShortPlan = null;
		refresh(m_PlanningTree);
	}

	/**
	 * Puts a copy of a group's option (with copies of its treatments) in the plan, and the copied
	 * treatments at the end of the plan's treatments.
	 * 
	 * @return the copy, null when the plan holds the option already
	 */
	public Option addToPlan(Plan p, Option o)
	{
		return addToPlan(p, o, true);
	}

	/**
	 * @param withTreatments whether the option's treatments also go into the plan's treatments
	 *            (not when a recorded plan is replayed: its treatment steps follow)
	 */
	public Option addToPlan(Plan p, Option o, boolean withTreatments)
	{
		if (p == null || o == null)
			return null;
		for (Option x : p.m_Options)
			if (x.getID() == o.getID() || x == o)
				return null;
		Option c = (Option) o.clone();
		c.m_Parent = p;
		c.setGroup(o.getGroup());
		relink(o.m_Treatments, c.m_Treatments, c);
		p.m_Options.add(c);
		if (withTreatments)
		{
			LinkedList<Treatment> copies = new LinkedList<Treatment>();
			for (Treatment t : c.m_Treatments)
				copies.add((Treatment) t.clone());
			relink(c.m_Treatments, copies, p);
			p.m_Treatments.addAll(copies);
		}
		refresh(m_PlanningTree, m_SelectedPlanTree, m_DetailSelectedPlanTree, m_SequenceLeftTree);
		return c;
	}

	/**
	 * Points the detail links of copied treatments at the copies and gives them their owner.
	 */
	private static void relink(LinkedList<Treatment> originals, LinkedList<Treatment> copies, Node owner)
	{
		for (int i = 0; i < copies.size(); i++)
		{
			Treatment c = copies.get(i);
			c.m_Parent = owner;
			c.m_OldTParent = originals.get(i).m_TParent;
			int pi = originals.indexOf(originals.get(i).m_TParent);
			c.m_TParent = pi >= 0 ? copies.get(pi) : null;
		}
	}

	/**
	 * Takes an option out of the plan holding it, with the plan's treatments copied from it.
	 */
	public void removeFromPlan(Option o)
	{
		if (!(o.m_Parent instanceof Plan))
			return;
		Plan p = (Plan) o.m_Parent;
		p.m_Options.remove(o);
		LinkedList<Treatment> gone = new LinkedList<Treatment>();
		for (Treatment t : p.m_Treatments)
			for (Treatment ot : o.m_Treatments)
				if (t.m_MenuID == ot.m_MenuID && t.getID() == ot.getID())
					gone.add(t);
		p.m_Treatments.removeAll(gone);
		for (Visit v : m_Visits)
			v.m_Treatments.removeAll(gone);
		refresh(m_PlanningTree, m_SelectedPlanTree, m_DetailSelectedPlanTree, m_SequenceLeftTree,
				m_SequenceRightTree);
	}

	public Plan getCurrentPlan()
	{
		return m_SelectedPlan.isEmpty() ? null : m_SelectedPlan.getFirst();
	}

	public void setCurrentPlan(Plan p)
	{
		setCurrentPlan(p, true);
	}

	/**
	 * Makes the plan the current one.
	 * 
	 * @param fillTreatments whether a plan without treatments of its own gets copies of its
	 *            options' treatments (not when a recorded plan is replayed)
	 */
	public void setCurrentPlan(Plan p, boolean fillTreatments)
	{
		m_SelectedPlan.clear();
		if (p != null)
		{
			m_SelectedPlan.add(p);
			if (fillTreatments && p.m_Treatments.isEmpty())
				for (Option o : p.m_Options)
				{
					LinkedList<Treatment> copies = new LinkedList<Treatment>();
					for (Treatment t : o.m_Treatments)
						copies.add((Treatment) t.clone());
					relink(o.m_Treatments, copies, p);
					p.m_Treatments.addAll(copies);
				}
		}
		if (m_IsShort)
			m_SelectedShortPlan = p;
		refresh(m_SelectedPlanTree, m_DetailSelectedPlanTree, m_SequenceLeftTree, m_SequenceRightTree);
	}

	public void setSelectedShortPlan(Plan p)
	{
		m_SelectedShortPlan = p;
		if (p != null && m_PlanGroups.get(p) != null)
			m_SelectedGroup = m_PlanGroups.get(p);
		refresh(m_DetailSelectedPlanTree, m_SequenceLeftTree);
	}

	// ---------------------------------------------------------------------------------------
	// visits

	public int getVisitCount()
	{
		return m_Visits.size();
	}

	/**
	 * @return the visit added, null when a visit of that name exists
	 */
	public Visit addVisit(Visit v)
	{
		for (Visit o : m_Visits)
			if (o.getName() != null && o.getName().equals(v.getName()))
				return null;
		m_Visits.add(v);
		refresh(m_SequenceRightTree);
		return v;
	}

	public void removeVisit(Visit v)
	{
		if (m_Visits.remove(v))
			refresh(m_SequenceRightTree);
	}

	/**
	 * Schedules a copy of the treatment in the visit.
	 * 
	 * @param interactive whether the user adds it (the visit is then expanded)
	 * @return the copy, null when the visit holds the treatment already
	 */
	public Treatment addToVisit(Visit v, Treatment t, boolean interactive)
	{
		if (v == null || t == null || v.m_Treatments.contains(t))
			return null;
		Treatment c = (Treatment) t.clone();
		v.m_Treatments.add(c);
		refresh(m_SequenceRightTree);
		if (interactive && m_SequenceRightTree.getTreeTable() != null)
			TreatmentPlanPanel.expandTree(m_SequenceRightTree.getTreeTable().getTree());
		return c;
	}

	/**
	 * Takes a scheduled treatment out of its visit.
	 */
	public void removeFromVisit(Treatment t)
	{
		for (Visit v : m_Visits)
		{
			for (Treatment x : v.m_Treatments)
				if (x == t)
				{
					v.m_Treatments.remove(x);
					refresh(m_SequenceRightTree);
					return;
				}
		}
		for (Visit v : m_Visits)
			if (v.m_Treatments.remove(t))
			{
				refresh(m_SequenceRightTree);
				return;
			}
	}

	/**
	 * Shows the visits again after their order changed.
	 */
	public void refreshVisits()
	{
		refresh(m_SequenceRightTree);
		if (m_SequenceRightTree.getTreeTable() != null)
			TreatmentPlanPanel.expandTree(m_SequenceRightTree.getTreeTable().getTree());
	}
}
