/*
 * Drives TreatmentPlanDataModel through its planning steps. Problems are added and grouped, and
 * the selected group gets an option whose treatments nest by parent. Options are copied into a
 * plan, and the plan's treatments are scheduled into visits. addOption and addTreatment act on the
 * group and option selected or added just before, and addDetailTreatment acts on the current plan.
 * Moving and removing a treatment must take its child treatments along and must tell apart two
 * treatments that share a name.
 */
package sytavio.txplan.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sytavio.notes.PlainSelection;

/**
 * A treatment plan is built step by step: problems are grouped, a group gets options with
 * treatments, chosen options make a plan whose own treatments are phased and scheduled in visits.
 */
public class TreatmentPlanDataModelTest
{
	private static Treatment treatment(String name)
	{
		// Only the name varies; the other constructor arguments are the same for every test
		// treatment.
		return new Treatment(name, new PlainSelection(), 100, 1);
	}

	@Test
	public void buildPlanFromProblemToVisit()
	{
		TreatmentPlanDataModel m = new TreatmentPlanDataModel(null, false, 1);
		Problem caries = new Problem(null, "<html>Caries 16");
		m.addProblem(caries);
		Group g = m.addGroup(new Group("Caries"));
		// addToGroup returns a non-null result when the problem joins the group.
		assertNotNull(m.addToGroup(g, caries));
		m.setSelectedGroup(g);
		Option o = m.addOption(new Option("Fillings"));
		Treatment filling = m.addTreatment(treatment("Composite filling"), null);
		// Passing filling as the parent puts anaesthesia one level below it, so its m_Level is 1.
		Treatment anaesthesia = m.addTreatment(treatment("Anaesthesia"), filling);
		assertEquals(1, anaesthesia.m_Level);
		filling.setPhase("Phase 1");
		filling.setCostEstimate("100-150");

		Plan plan = new Plan("Plan 1", false, 1);
		m.addPlan(plan, true);
		// addToPlan puts a copy of the option into the plan, not the option itself, and returns
		// null when the same option is added again.
		Option inPlan = m.addToPlan(plan, o, false);
		assertNotSame(o, inPlan);
		assertNull("an option goes into a plan once", m.addToPlan(plan, o, false));
		m.setCurrentPlan(plan);
		assertSame(plan, m.getCurrentPlan());
		// The plan holds its own treatments: the copied filling first and the copied anaesthesia
		// second, whose m_TParent is the first entry.
		assertEquals(2, plan.m_Treatments.size());
		Treatment planned = plan.m_Treatments.getFirst();
		assertSame(planned, plan.m_Treatments.get(1).m_TParent);

		// planning tree: plan, option, high level treatment, its detail
		PlanBaseTreeModel tree = (PlanBaseTreeModel) m.getPlanningTree();
		Object root = tree.getRoot();
		assertSame(plan, tree.getChild(root, 0));
		assertSame(inPlan, tree.getChild(plan, 0));
		// Under the option, the tree shows only the high level filling, with the anaesthesia as
		// its single child.
		Object high = tree.getChild(inPlan, 0);
		assertEquals("Composite filling", high.toString());
		assertEquals(1, tree.getChildCount(high));
		// The phase set on the option's filling before it went into the plan carries over to the
		// plan's copy, so phase 1 holds one treatment.
		assertEquals(1, TreatmentPlanDataModel.getPhaseTreatments(plan, 1).size());

		Visit v = m.addVisit(new Visit("Visit 1"));
		// A treatment is scheduled in a visit once; the second add returns null.
		assertNotNull(m.addToVisit(v, planned, true));
		assertNull("a treatment is scheduled once", m.addToVisit(v, planned, true));
		// Removing the planned filling also removes its child from the plan and the filling from
		// the visit.
		m.removeDetailTreatment(planned);
		assertTrue(plan.m_Treatments.isEmpty());
		assertTrue(v.m_Treatments.isEmpty());
	}

	@Test
	public void phaseTitlesMapBackToPhases()
	{
		// The model is built only for its effect on the static getPhase lookup, with 2 as its last
		// argument. The model built with 1 at the end matches the value the other tests use.
		new TreatmentPlanDataModel(null, false, 2);
		for (int i = 1; i <= 3; i++)
			assertEquals(i, TreatmentPlanDataModel.getPhase(Node.intToPhaseTitle(i, false, 2)));
		// A title that names no phase gives phase 0.
		assertEquals(0, TreatmentPlanDataModel.getPhase("no such phase"));
		new TreatmentPlanDataModel(null, false, 1);
	}

	@Test
	public void movedTreatmentTakesItsDetailsAlong()
	{
		TreatmentPlanDataModel m = new TreatmentPlanDataModel(null, false, 1);
		m.setSelectedGroup(m.addGroup(new Group("G")));
		Option o = m.addOption(new Option("O"));
		Treatment a = m.addTreatment(treatment("A"), null);
		m.addTreatment(treatment("A1"), a);
		Treatment b = m.addTreatment(treatment("B"), null);
		// From [A, A1, B], moving A onto B gives [B, A, A1]: A lands after B with its child A1
		// still behind it.
		m.moveTreatment(a, b);
		assertEquals("[B, A, A1]", o.m_Treatments.toString());
		// Removing A removes its child A1 as well.
		m.removeTreatment(a);
		assertEquals("[B]", o.m_Treatments.toString());
	}

	@Test
	public void treatmentMovedOntoItselfStaysInPlace()
	{
		TreatmentPlanDataModel m = new TreatmentPlanDataModel(null, false, 1);
		m.setSelectedGroup(m.addGroup(new Group("G")));
		Option o = m.addOption(new Option("O"));
		Treatment a = m.addTreatment(treatment("A"), null);
		m.addTreatment(treatment("A1"), a);
		m.addTreatment(treatment("B"), null);
		// Moving a treatment onto itself leaves the order [A, A1, B] unchanged.
		m.moveTreatment(a, a);
		assertEquals("[A, A1, B]", o.m_Treatments.toString());
	}

	@Test
	public void movedTreatmentLeavesItsTwinInPlace()
	{
		TreatmentPlanDataModel m = new TreatmentPlanDataModel(null, false, 1);
		m.setSelectedGroup(m.addGroup(new Group("G")));
		Option o = m.addOption(new Option("O"));
		Treatment implant16 = m.addTreatment(treatment("Implant"), null);
		Treatment filling = m.addTreatment(treatment("Composite filling"), null);
		Treatment implant26 = m.addTreatment(treatment("Implant"), null);
		// From [implant16, filling, implant26], moving implant26 onto filling gives [implant16,
		// implant26, filling]. The move must pick the object, not the first treatment named
		// Implant, so implant16 stays first.
		m.moveTreatment(implant26, filling);
		assertEquals("[Implant, Implant, Composite filling]", o.m_Treatments.toString());
		assertSame(implant16, o.m_Treatments.getFirst());
		// Moving implant26 onto implant16, now at the head of the list, puts implant26 first.
		m.moveTreatment(implant26, implant16);
		assertSame(implant26, o.m_Treatments.getFirst());
	}

	@Test
	public void removedTreatmentLeavesItsTwinAndItsVisit()
	{
		TreatmentPlanDataModel m = new TreatmentPlanDataModel(null, false, 1);
		m.setSelectedGroup(m.addGroup(new Group("G")));
		Option o = m.addOption(new Option("O"));
		Treatment implant16 = m.addTreatment(treatment("Implant"), null);
		// Removing the second Implant must leave the first object in place, not just some
		// treatment with that name.
		m.removeTreatment(m.addTreatment(treatment("Implant"), null));
		assertEquals("[Implant]", o.m_Treatments.toString());
		assertSame(implant16, o.m_Treatments.getFirst());

		Plan plan = new Plan("Plan 1", false, 1);
		m.addPlan(plan, true);
		m.setCurrentPlan(plan);
		// With the current plan set, addDetailTreatment adds the treatment straight to that plan,
		// with no option in between.
		Treatment planned16 = m.addDetailTreatment(treatment("Implant"), true, null);
		Treatment planned26 = m.addDetailTreatment(treatment("Implant"), true, null);
		Visit v1 = m.addVisit(new Visit("Visit 1"));
		Visit v2 = m.addVisit(new Visit("Visit 2"));
		m.addToVisit(v1, planned16, true);
		m.addToVisit(v2, planned26, true);
		// Removing planned26 drops it from the plan and empties visit 2. planned16 keeps its place
		// in the plan and in visit 1.
		m.removeDetailTreatment(planned26);
		assertEquals("[Implant]", plan.m_Treatments.toString());
		assertSame(planned16, plan.m_Treatments.getFirst());
		assertEquals("[Implant]", v1.m_Treatments.toString());
		assertTrue(v2.m_Treatments.isEmpty());
	}

	@Test
	public void findingsAreListedByDiscipline()
	{
		TreatmentPlanDataModel m = new TreatmentPlanDataModel(null, false, 1);
		NonProblem n1 = new NonProblem(null, "<html>Caries 16", Problem.class);
		NonProblem n2 = new NonProblem(null, "<html>Pocket 4 mm", Problem.class);
		// Each finding is filed under the discipline name given with it.
		m.addNonProblem(n1, "Intraoral");
		m.addNonProblem(n2, "Periodontic");
		BaseTreeModel view = (BaseTreeModel) m.getPListView();
		// Shown by discipline, the root has one child per discipline, two here.
		assertEquals(2, view.getChildCount(view.getRoot()));
		assertEquals(1, m.m_PListDisciplines.get("Periodontic").size());
		m.setShowByDiscipline(false);
		// With grouping by discipline off, the root has a single child; clearing the findings
		// below leaves none.
		assertEquals(1, view.getChildCount(view.getRoot()));
		m.clearNonProblems();
		assertEquals(0, view.getChildCount(view.getRoot()));
	}
}
