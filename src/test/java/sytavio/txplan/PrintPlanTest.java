/*
 * Builds a plan of two treatments with one visit and checks the HTML that PrintPlan renders for
 * it.
 */
package sytavio.txplan;

import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.Visit;

/**
 * The printed plan lists its treatments by phase with the total cost estimate, the visits and
 * the approvals.
 */
public class PrintPlanTest
{
	@Test
	public void printedPlanHoldsPhasesTotalsVisitsAndApprovals()
	{
		Plan plan = new Plan("Plan 1", false, 1);
		Treatment t = new Treatment("Crown", new PlainSelection(), 100, 1);
		t.setPhase("Phase 2");
		t.setCostEstimate("500-700");
		Treatment u = new Treatment("Scaling", new PlainSelection(), 101, 1);
		u.setCostEstimate("80");
		plan.m_Treatments.add(t);
		plan.m_Treatments.add(u);
		Visit v = new Visit("Visit 1");
		// Only Scaling is booked into the visit; Crown stays in the plan alone.
		v.m_Treatments.add(u);
		LinkedList<Visit> visits = new LinkedList<Visit>();
		visits.add(v);
		String html = new PrintPlan(null, plan, visits, null, null, "Dr. Smith").getHtml();
		assertTrue(html, html.contains("Crown"));
		// The cost ranges add end by end: 500+80=580 and 700+80=780, with the single value 80
		// counting as both ends.
		assertTrue(html, html.contains("580-780"));
		assertTrue(html, html.contains("Visit 1"));
		assertTrue(html, html.contains("Dr. Smith"));
		assertTrue(html, html.indexOf("Scaling") > html.indexOf("Crown")); // no phase prints last
	}
}
