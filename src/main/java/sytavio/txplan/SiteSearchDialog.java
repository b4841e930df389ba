/*
 * Searches the treatment plan model for nodes tied to typed tooth site numbers, lists each hit as
 * a row, and lets the user jump to a selected hit in its tree on the tabbed pane. The Find action
 * builds a fresh StubTableModel of RowData and installs it in m_Table. Go To reads the raw RowData
 * back from whichever model the table holds at that moment, switches to the row's tab and selects
 * the node in the row's tree. Both actions depend on m_Table, which addResultPanel creates during
 * construction.
 */
package sytavio.txplan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreePath;

import belsatec.uikit.RxDialog;

import sytavio.enums.ToothSiteType;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;

import vallanix.tools.LoginDialog;

import ralradex.tools.RxLogWriter;

@SuppressWarnings("serial")
public class SiteSearchDialog extends RxDialog
{
	JTabbedPane m_Pane;
	JTextField m_Site;
	JButton m_Find;

	/**
	 * One search hit: the label shown before the node, the matched node, the tab to switch to
	 * (also printed as the step number), and the tree that holds the node.
	 */
	class RowData
	{
		public String m_Text;
		public Node m_Node;
		public int m_Tab;
		public TreeTableCellRenderer m_Tree;

		public RowData(String text, Node node, int tab, TreeTableCellRenderer tree)
		{
			m_Text = text;
			m_Node = node;
			m_Tab = tab;
			m_Tree = tree;
		}
	}

	/**
	 * Every cell holds a RowData. getValueAt turns it into display text, while getSuperValueAt
	 * returns the RowData itself for the Go To action.
	 */
	class StubTableModel extends DefaultTableModel
	{
		public StubTableModel(int rows, int columns)
		{
			super(rows, columns);
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			Object o = super.getValueAt(row, column);
			// The cast holds only while every row is added as a RowData, as the Find action does.
			RowData rd = (RowData) o;

			String nodetext = rd.m_Node.getName();

			if (rd.m_Node instanceof Treatment)
				nodetext = TreatmentPlanPanel.printTreatment((Treatment) rd.m_Node);

			// A row with tab 2, text "Group A" and a node named "Crown" shows as "Step 2. Group A
			// Crown".
			String r = "Step " + rd.m_Tab + ". " + rd.m_Text + " " + nodetext;
			return r;
		}

		public Object getSuperValueAt(int row, int column)
		{
			return super.getValueAt(row, column);
		}

		/**
		 * The body is empty, so rows keep the order in which the search added them.
		 */
		public void sortData()
		{
		}

	}

	StubTableModel m_StepOneSource = new StubTableModel(0, 1);
	StubTableModel m_StepOneGroups = new StubTableModel(0, 1);
	StubTableModel m_StepTwoGroups = new StubTableModel(0, 1);
	StubTableModel m_StepTwoOptions = new StubTableModel(0, 1);
	StubTableModel m_StepThreeOptions = new StubTableModel(0, 1);
	StubTableModel m_StepThreePlans = new StubTableModel(0, 1);
	StubTableModel m_StepFourPlans = new StubTableModel(0, 1);
	JTable m_Table;

	TreatmentPlanPanel m_Panel;

	public SiteSearchDialog(Frame owner, String title, JTabbedPane pane, final TreatmentPlanDataModel model,
			TreatmentPlanPanel panel)
	{
		super(owner, title, false, true);

		m_Panel = panel;
		m_Pane = pane;

		JPanel search = new JPanel();
		search.setLayout(new BoxLayout(search, BoxLayout.X_AXIS));

		m_Site = new JTextField(15);
		search.add(m_Site);
		search.add(Box.createHorizontalStrut(2));

		AbstractAction find = new AbstractAction("Find")
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A new model on each search keeps earlier results from piling up; the table only
				// sees it once the action swaps it in at the end.
				m_StepOneSource = new StubTableModel(0, 1);

				String[] triesc = m_Site.getText().split(",");
				String[] triess = m_Site.getText().split(" ");
				String[] tries = triess;

				// The separator giving more pieces wins, commas on a tie: "11,12,13" splits on commas
				// into three, and "11 12" splits on spaces into two.
				if (triesc.length >= triess.length)
					tries = triesc;

				for (String sites : tries)
				{
					int siteno;

					try
					{
						// Pieces that are not integers, such as empty strings left by doubled
						// separators, are skipped.
						siteno = Integer.parseInt(sites.trim());
					}
					catch (NumberFormatException ex)
					{
						continue;
					}

					// Only numbers from 11 to 48 reach the site conversion, so "5" or "50" is
					// ignored.
					if (siteno < 11 || siteno > 48)
						continue;

					// Repeating a site, as in "11,11", or typing two sites that share a node adds
					// the same hit more than once.
					ToothSiteType tst = ToothSiteType.fromFDIInt(siteno);

					// The scans fill rows in a fixed order: exam findings (tab 1), problems and
					// treated problems (tab 2), grouped problems (tabs 2 and 3), group option
					// treatments (tabs 3 and 4), then plan option treatments (tab 4).
					for (NonProblem p : model.m_NonProblems)
					{
						if (p.getNote() != null && p.getNote().getSelection() != null
								&& p.getNote().getSelection().contains(tst))
						{
							String s = "Exam Findings";
							Object[] row = new Object[]
							{ new RowData(s, p, 1, m_Panel.m_PListTree) };
							m_StepOneSource.addRow(row);
						}
					}

					for (Problem p : model.m_Problems)
					{
						if (p.getNote() != null && p.getNote().getSelection() != null
								&& p.getNote().getSelection().contains(tst))
						{
							// The label comes from the category list at index 2; treated problems
							// use index 7.
							String s = TreatmentPlanDataModel.getCategories()[2];
							Object[] row = new Object[]
							{ new RowData(s, p, 2, m_Panel.m_SourceTree) };
							m_StepOneSource.addRow(row);
						}
					}

					for (Node p : model.m_TreatedProblems)
					{
						if (p.getNote() != null && p.getNote().getSelection() != null
								&& p.getNote().getSelection().contains(tst))
						{
							String s = TreatmentPlanDataModel.getCategories()[7];
							Object[] row = new Object[]
							{ new RowData(s, p, 2, m_Panel.m_SourceTree) };
							m_StepOneSource.addRow(row);
						}
					}

					for (Group g : model.m_Groups)
					{
						for (Node p : g.m_Problems)
						{
							if (p.getNote() != null && p.getNote().getSelection() != null
									&& p.getNote().getSelection().contains(tst))
							{
								String s = g.getName();
								Object[] row = new Object[]
								{ new RowData(s, p, 2, m_Panel.m_GroupingTree) }; // GROUPS
								m_StepOneSource.addRow(row);
								// addRow copies the array into a new row, so overwriting row[0]
								// afterwards adds a second, separate row for the same problem on
								// tab 3.
								row[0] = new RowData(s, p, 3, m_Panel.m_OptionalizingTree); // TX OPTIONS
								m_StepOneSource.addRow(row);
							}
						}
					}

					for (Group g : model.m_Groups)
					{
						for (Option op : g.m_Options)
						{
							for (Treatment p : op.m_Treatments)
							{
								// Treatments are matched on their own selection rather than on a
								// note.
								if (p.getSelection() != null && p.getSelection().contains(tst))
								{
									String s = g.getName() + " " + op.getName();
									Object[] row = new Object[]
									{ new RowData(s, p, 3, m_Panel.m_OptionsTree) };// OPTIONS
									m_StepOneSource.addRow(row);
									row[0] = new RowData(s, p, 4, m_Panel.m_PlanningTree); // PLANS
									m_StepOneSource.addRow(row);
								}
							}
						}
					}

					for (Plan pl : model.m_Plans)
					{
						for (Option op : pl.m_Options)
						{
							for (Treatment p : op.m_Treatments)
							{
								if (p.getSelection() != null && p.getSelection().contains(tst))
								{
									String s = pl.getName() + " " + op.getName();
									Object[] row = new Object[]
									{ new RowData(s, p, 4, m_Panel.m_PlanningTree) }; // PLAN TREE
									m_StepOneSource.addRow(row);
								}
							}
						}
					}

				}

				m_StepOneSource.sortData();
				// Go To casts whatever model the table holds, so any model set here must be a
				// StubTableModel.
				m_Table.setModel(m_StepOneSource);
			}
		};
		m_Find = new JButton(find);
		search.add(m_Find);

		search.setAlignmentX(0.0f);
		search.setAlignmentY(0.0f);
		add(search);

		JPanel results = new JPanel();
		results.setLayout(new BoxLayout(results, BoxLayout.Y_AXIS));
		// This call creates m_Table, which both actions use, on the initial empty model.
		addResultPanel(results, m_StepOneSource, "Search Results", 1);

		results.setAlignmentX(0.0f);
		results.setAlignmentY(0.0f);
		add(results);

		addOkCancelPanel();
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText("Close");

		// Pressing Enter in the site field runs Find.
		rootPane.setDefaultButton(m_Find);

		pack();
		LoginDialog.centerOnComponent(owner, this);
	}

	/**
	 * Builds a titled box holding a headerless table, held at 200 pixels high inside a scroll
	 * pane, with a Go To button beside it, then adds the box to the parent. Each call reassigns
	 * m_Table, so the actions follow the most recently built table.
	 */
	private void addResultPanel(JPanel parent, StubTableModel model, String name, int index)
	{
		JPanel results_source = new JPanel();
		results_source.setAlignmentX(0.0f);
		results_source.setAlignmentY(0.0f);
		results_source.setBorder(BorderFactory.createTitledBorder(name));
		results_source.setLayout(new BoxLayout(results_source, BoxLayout.X_AXIS));

		JPanel results_source_list = new JPanel();
		results_source_list.setAlignmentX(0.0f);
		results_source_list.setAlignmentY(0.0f);
		results_source_list.setLayout(new BoxLayout(results_source_list, BoxLayout.Y_AXIS));

		m_Table = new JTable(model);

		m_Table.setGridColor(Color.WHITE);
		m_Table.setBackground(Color.WHITE);
		m_Table.setTableHeader(null);
		JScrollPane sp = new JScrollPane(m_Table);
		sp.getViewport().setBackground(Color.WHITE);
		sp.setPreferredSize(new Dimension(sp.getPreferredSize().width, 200));
		sp.setMaximumSize(new Dimension(sp.getPreferredSize().width, 200));

		results_source_list.add(sp);

		JButton goto_source = new JButton(new AbstractAction("Go To")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The table has no sorter set, so the view row equals the model row used below.
				int sel = m_Table.getSelectedRow();

				if (sel < 0)
					return;

				RowData rd = (RowData) ((StubTableModel) m_Table.getModel()).getSuperValueAt(sel, 0);
				// The tab is switched first so the target tree is showing when its row is selected
				// and scrolled.
				m_Pane.setSelectedIndex(rd.m_Tab);
				BaseTreeModel btm = (BaseTreeModel) rd.m_Tree.getModel();
				Object[] op = btm.getPathTo(rd.m_Node);

				// A null or empty path only logs a debug message and leaves the tree selection
				// unchanged.
				if (op != null && op.length > 0)
				{
					TreePath path = new TreePath(op);

					if (path != null && path.getPathCount() > 0)
					{
						int row = rd.m_Tree.getRowForPath(path);

						// A negative row skips the selection, but the scroll still runs.
						if (row >= 0)
							rd.m_Tree.setSelectionRow(row);

						rd.m_Tree.scrollPathToVisible(path);
					}
					else
						RxLogWriter.LOG.debug("SiteSearchDialog:no path to:" + rd.m_Node.getName());
				}
				else
					RxLogWriter.LOG.debug("SiteSearchDialog:no path to:" + rd.m_Node.getName());
			}
		});
		goto_source.setAlignmentX(0.0f);
		goto_source.setAlignmentY(0.0f);

		results_source.add(results_source_list);
		results_source.add(goto_source);

		parent.add(results_source);
	}

	@Override
	public void onOK()
	{
		setVisible(false);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
