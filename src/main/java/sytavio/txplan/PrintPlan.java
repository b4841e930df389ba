/*
 * Turns treatment plans, their schedule's visits and an approvers text into one HTML document and
 * prints it. Both constructors reduce their input to a list of plans and a list of visits. getHtml
 * then walks each plan's options and treatments, grouping the treatments by phase and summing cost
 * ranges, before adding the visits and approvals. print hands that HTML to a JEditorPane, which
 * shows the print dialog.
 */
package sytavio.txplan;

import java.awt.print.PrinterException;
import java.util.LinkedList;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

/**
 * Prints treatment plans: for each plan its options, its treatments by phase with prognosis,
 * cost estimate and completion, the total cost estimate, the visits of the schedule and the
 * approvals, under a heading naming the patient and the stored plan. The document is HTML, built
 * by getHtml and printed through the system print dialog.
 */
public class PrintPlan
{
	private final TreatmentPlan m_StoredPlan;
	private final LinkedList<Plan> m_Plans;
	private final LinkedList<Visit> m_Visits;
	private final JTreeTable m_TreeTable;
	private final DentalRecord m_DR;
	private final String m_Approvers;

	/**
	 * Prints every plan of the list.
	 */
	public PrintPlan(TreatmentPlan storedPlan, LinkedList<Plan> plans, LinkedList<Visit> visits, JTreeTable treeTable,
			DentalRecord dr, String approvers)
	{
		m_StoredPlan = storedPlan;
		// Null lists become empty ones, so getHtml can loop over them without checks.
		m_Plans = plans == null ? new LinkedList<Plan>() : plans;
		m_Visits = visits == null ? new LinkedList<Visit>() : visits;
		m_TreeTable = treeTable;
		m_DR = dr;
		m_Approvers = approvers;
	}

	/**
	 * Prints the one plan.
	 */
	public PrintPlan(TreatmentPlan storedPlan, Plan plan, LinkedList<Visit> visits, JTreeTable treeTable,
			DentalRecord dr, String approvers)
	{
		// A null plan gives an empty list, so the document then holds only the heading, patient
		// and print date.
		this(storedPlan, single(plan), visits, treeTable, dr, approvers);
	}

	private static LinkedList<Plan> single(Plan plan)
	{
		LinkedList<Plan> l = new LinkedList<Plan>();
		if (plan != null)
			l.add(plan);
		return l;
	}

	private static String esc(String s)
	{
		if (s == null)
			return "";
		// Tags are stripped before escaping, so a node text such as "<html>A & B" prints as the
		// plain text "A &amp; B" and is not read as markup.
		return StrTools.stripTags(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String text(Treatment t)
	{
		String s = TreatmentPlanPanel.printTreatment(t);
		// A non-empty m_PrettyPrint wins over the panel's text; either way the result is escaped.
		return t.m_PrettyPrint != null && t.m_PrettyPrint.length() > 0 ? esc(t.m_PrettyPrint) : esc(s);
	}

	/**
	 * @return the document printed
	 */
	public String getHtml()
	{
		StringBuilder b = new StringBuilder("<html><body style=\"font-family:sans-serif;font-size:10pt\">");
		String title = m_StoredPlan != null && m_StoredPlan.getPlanTitle() != null ? m_StoredPlan.getPlanTitle()
				: "Treatment Plan";
		b.append("<h2>").append(esc(title)).append("</h2>");
		CPatient patient = m_DR == null ? null : m_DR.getCPatient();
		if (patient != null)
			b.append("<p>Patient: ").append(esc(patient.getLastName())).append(", ")
					.append(esc(patient.getFirstName())).append("</p>");
		b.append("<p>Printed: ").append(RxTimeTools.formatDate(RxTimeTools.getDateInt())).append("</p>");
		for (Plan p : m_Plans)
		{
			b.append("<h3>").append(esc(p.getName())).append("</h3>");
			if (!p.m_Options.isEmpty())
			{
				b.append("<p><b>Options:</b> ");
				String sep = "";
				for (Option o : p.m_Options)
				{
					b.append(sep).append(esc((o.getGroup() != null ? o.getGroup().getName() + "/" : "") + o.getName()));
					sep = ", ";
				}
				b.append("</p>");
			}
			// The plan's own treatments are listed; only when it has none are its options'
			// treatments gathered instead.
			LinkedList<Treatment> all = new LinkedList<Treatment>(p.m_Treatments);
			if (all.isEmpty())
				for (Option o : p.m_Options)
					all.addAll(o.m_Treatments);
			b.append("<table border=1 cellspacing=0 cellpadding=2><tr><th>Treatment</th><th>Prognosis</th>"
					+ "<th>Cost Estimate</th><th>Completion</th><th>Done</th></tr>");
			int phases = p.m_IsShort ? 2 : 3;
			int low = 0;
			int high = 0;
			// Runs one pass more than there are phases, and the last pass maps to phase 0. For a
			// short plan, passes 1 and 2 print phases 1 and 2, and pass 3 prints the phase-0
			// treatments last.
			for (int ph = 1; ph <= phases + 1; ph++)
			{
				int phase = ph > phases ? 0 : ph;
				LinkedList<Treatment> trs = new LinkedList<Treatment>();
				for (Treatment t : all)
					if (Node.phaseToInt(t.getPhase()) == phase)
						trs.add(t);
				// A phase without treatments gets no heading row.
				if (trs.isEmpty())
					continue;
				b.append("<tr><td colspan=5><b>").append(esc(Node.intToPhaseTitle(phase, p.m_IsShort, p.m_PlanType)))
						.append("</b></td></tr>");
				for (Treatment t : trs)
				{
					String indent = "";
					// Each level of nesting indents the row by three non-breaking spaces.
					for (int i = 0; i < t.m_Level; i++)
						indent += "&nbsp;&nbsp;&nbsp;";
					b.append("<tr><td>").append(indent).append(text(t)).append("</td><td>").append(esc(t.getPrognosis()))
							.append("</td><td>").append(esc(t.getCostEstimate())).append("</td><td>")
							.append(t.getCompletion() != null ? esc(String.valueOf(t.m_CompletionS != null ? t.m_CompletionS
									: t.getCompletion())) : "")
							.append("</td><td>").append(t.m_Completed ? "yes" : "").append("</td></tr>");
					low += t.m_CostEstimateMin;
					high += t.m_CostEstimateMax;
				}
			}
			b.append("</table>");
			// Equal sums print one number (min 100, max 100 gives "100"); otherwise a range, such
			// as "80-120".
			b.append("<p><b>Total cost estimate:</b> ").append(low == high ? String.valueOf(low) : low + "-" + high)
					.append("</p>");
		}
		boolean anyVisit = false;
		for (Visit v : m_Visits)
			if (!v.m_Treatments.isEmpty())
				anyVisit = true;
		// The visits section appears only if some visit has treatments, but then every visit is
		// listed, empty ones too.
		if (anyVisit)
		{
			b.append("<h3>Visits</h3><ol>");
			for (Visit v : m_Visits)
			{
				b.append("<li>").append(esc(v.getName())).append("<ul>");
				for (Treatment t : v.m_Treatments)
					b.append("<li>").append(text(t)).append("</li>");
				b.append("</ul></li>");
			}
			b.append("</ol>");
		}
		if (m_Approvers != null && m_Approvers.trim().length() > 0)
			b.append("<p><b>Approved by:</b><br>").append(m_Approvers.replace("\n", "<br>")).append("</p>");
		b.append("</body></html>");
		return b.toString();
	}

	/**
	 * Shows the print dialog and prints the document.
	 */
	public void print()
	{
		JEditorPane pane = new JEditorPane("text/html", getHtml());
		try
		{
			// The arguments give no header, footer, print service or attributes, and ask for the
			// print dialog and interactive printing.
			pane.print(null, null, true, null, null, true);
		}
		catch (PrinterException e)
		{
			RxLogWriter.LOG.catching(e);
			// A printer failure is logged and reported to the user rather than thrown.
			TreatmentPlanDataModel.showInfo("The plan could not be printed: " + e.getMessage(), "Print Plan");
		}
	}
}
