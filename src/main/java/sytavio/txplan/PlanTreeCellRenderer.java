package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import javax.swing.JScrollPane;
import javax.swing.JTree;

import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.PlanSummary;
import sytavio.txplan.datamodel.Treatment;

/**
 * Renders the rows of the plan trees, wrapped to the width of the tree's scroll pane: a plan with
 * its number of options, an option with the group it comes from, the problems the plan takes
 * directly, a treatment with its filled-in
 * text and approval mark, the plan summary; the note and consultation texts of a row follow it in
 * bold; a line closes the list of plans.
 */
@SuppressWarnings("serial")
public class PlanTreeCellRenderer extends MultiLineCellRenderer
{
	public PlanTreeCellRenderer(JScrollPane scrollPane, int childIndent)
	{
		super(scrollPane, childIndent);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
	{
		if (value instanceof OptionDivider)
		{
			// The divider row shows no text and no icon, only a dark line along its top.
			Component c = super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
			if (c instanceof JLabel)
			{
				((JLabel) c).setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));
				((JLabel) c).setIcon(null);
			}
			return c;
		}
		String nt = "";
		if (value instanceof Node)
		{
			Node n = (Node) value;
			// Consultation text comes first, then the note text, each bold and only when not
			// blank; neither is escaped, so both are taken as HTML.
			if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
				nt += " <b>" + n.getConsultText() + "</b>";
			if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
				nt += " <b>" + n.getNoteText() + "</b>";
		}
		Object v = value;
		if (value instanceof PlanSummary)
			v = "<html><b>Summary: " + ((PlanSummary) value).m_Plan.getName() + "</b>";
		else if (value instanceof Plan)
			v = "<html><b>" + value + "</b>(" + ((Plan) value).getOptionCount() + ")";
		else if (value instanceof Option)
		{
			Option o = (Option) value;
			v = "<html>" + (o.getGroup() != null ? o.getGroup().getName() + "/" : "") + o.getName();
		}
		else if (value instanceof Group)
			v = "<html><b>Problems</b> (" + ((Group) value).getProblemCount() + ")";
		else if (value instanceof Treatment)
			v = TreatmentPlanPanel.printTreatment((Treatment) value);
		// A value without the "<html>" prefix gets one so the bold tags render;
		// MultiLineCellRenderer then takes the whole text as HTML and does not escape it.
		if (nt.length() > 0)
		{
			String s = String.valueOf(v);
			v = (s.startsWith("<html>") ? s : "<html>" + s) + nt;
		}
		Component c = super.getTreeCellRendererComponent(tree, v, sel, expanded, leaf, row, hasFocus);
		// DefaultTreeCellRenderer hands back the same label for every row, so the divider's border
		// must be removed here.
		if (c instanceof JLabel)
			((JLabel) c).setBorder(null);
		return c;
	}
}
