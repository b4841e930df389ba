package sytavio.txplan;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A table whose first column (class TreeTableModel) is a tree: the given TreeTableCellRenderer
 * draws it, and the other columns show the values of the tree's model for each row. The
 * selections of tree and table are kept the same. When the model can sort, a click on a column
 * header sorts by that column (ascending, descending, original order in turn).
 */
@SuppressWarnings("serial")
public class JTreeTable extends JTable
{
	/** Prognoses offered in a prognosis column, worst last. */
	public static final String[] PROGNOSES = { "", "Good", "Fair", "Poor", "Questionable", "Hopeless" };
	/** Titles of the phases 1 to 3 of a plan. */
	public static final String[] PHASES = { "Phase 1", "Phase 2", "Phase 3" };
	/** Titles of the phases 1 to 3 of an orthodontic plan. */
	public static final String[] ORTHO_PHASES = { "Phase 1 - Preparation", "Phase 2 - Active Treatment",
			"Phase 3 - Retention" };

	protected TreeTableCellRenderer tree;
	private int m_SortColumn = -1;
	private int m_SortOrder = 0;

	public JTreeTable(TreeTableCellRenderer treeRenderer)
	{
		super();
		tree = treeRenderer;
		// The tree's model must be a TreeTableModel; anything else throws ClassCastException.
		final TreeTableModel ttm = (TreeTableModel) tree.getModel();
		super.setModel(new TreeTableModelAdapter(ttm, tree));

		// One wrapper serves as the tree's selection model and gives the table its list selection
		// model, so selecting a table row selects the tree path.
		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		// The tree itself paints the tree column.
		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

		setShowGrid(false);
		// No spacing, so the tree's rows line up with the table's rows.
		setIntercellSpacing(new Dimension(0, 0));
		tree.setTreeTable(this);

		getTableHeader().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (!ttm.canSort())
					return;
				int col = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
				// A click outside every column gives -1.
				if (col < 0)
					return;
				if (col != m_SortColumn)
				{
					m_SortColumn = col;
					// A new column starts ascending (1); a further click on the same column goes
					// to descending (2), then to the original order (0), and round again.
					m_SortOrder = 1;
				}
				else
					m_SortOrder = (m_SortOrder + 1) % 3;
				ttm.sortData(m_SortColumn, m_SortOrder);
			}
		});
	}

	/**
	 * @return the tree that draws the first column.
	 */
	public TreeTableCellRenderer getTree()
	{
		return tree;
	}

	/**
	 * Sets the choices of the plan columns edited by combo box: the prognoses, and the phase
	 * titles (the orthodontic ones when ortho).
	 */
	public void setPhaseNames(boolean ortho)
	{
		String[] phases = ortho ? ORTHO_PHASES : PHASES;
		for (int c = 0; c < getColumnCount(); c++)
		{
			int mc = convertColumnIndexToModel(c);
			if (getModel().getColumnClass(mc) != JComboBox.class)
				continue;
			String name = ((TreeTableModel) tree.getModel()).getColumnName(mc);
			// Only combo box columns are set: one named "Phase" gets an empty choice and the three
			// phase titles, every other one gets the prognoses.
			String[] values = "Phase".equals(name) ? new String[] { "", phases[0], phases[1], phases[2] } : PROGNOSES;
			getColumnModel().getColumn(c).setCellEditor(new DefaultCellEditor(new JComboBox<String>(values)));
		}
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// JTable's constructor calls updateUI before tree is set; after that, the tree renderer
		// follows the table's look.
		if (tree != null)
			tree.updateUI();
	}

	/**
	 * The tree column is always drawn by the tree, so no row is edited there but by the editor.
	 */
	@Override
	public int getEditingRow()
	{
		return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
	}

	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		// The tree's rows must stay as high as the table's; the tree is null while JTable's
		// constructor runs.
		if (tree != null && tree.getRowHeight() != rowHeight)
			tree.setRowHeight(getRowHeight());
	}

	/**
	 * Passes mouse clicks in the tree column on to the tree (to expand and collapse), and edits
	 * the node's name when the tree is editable.
	 */
	class TreeTableCellEditor extends DefaultCellEditor
	{
		TreeTableCellEditor()
		{
			super(new JTextField());
			// Editing a name takes a double click; a single click only goes to the tree.
			setClickCountToStart(2);
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				MouseEvent me = (MouseEvent) e;
				// The event is passed to the rightmost tree column, with x moved into the tree's
				// coordinates: with the column at 150, a click at 170 reaches the tree at 20.
				for (int counter = getColumnCount() - 1; counter >= 0; counter--)
				{
					if (getColumnClass(counter) == TreeTableModel.class)
					{
						MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx(),
								me.getX() - getCellRect(0, counter, true).x, me.getY(), me.getClickCount(),
								me.isPopupTrigger(), me.getButton());
						tree.dispatchEvent(newME);
						break;
					}
				}
				// A double click with Ctrl held does not edit.
				if (tree.isEditable() && me.getClickCount() >= 2 && (me.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0)
					return true;
				return false;
			}
			// Editing started without a mouse event, e.g. editCellAt(row, column), passes null.
			return e == null && tree.isEditable();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c)
		{
			Component comp = super.getTableCellEditorComponent(table, value, isSelected, r, c);
			((JTextField) comp).setText(value == null ? "" : value.toString());
			return comp;
		}

		@Override
		public boolean stopCellEditing()
		{
			// getEditingRow gives -1 in the tree column, so the table's own editing row is used.
			int row = getEditingRow() >= 0 ? getEditingRow() : JTreeTable.this.editingRow;
			TreePath path = tree.getPathForRow(row);
			// Path and value are read before super.stopCellEditing ends the editing.
			Object v = getCellEditorValue();
			boolean ok = super.stopCellEditing();
			if (path != null)
				tree.getModel().valueForPathChanged(path, v);
			return ok;
		}
	}

	/**
	 * Tree selection model that follows the table's list selection model.
	 */
	class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
	{
		protected boolean updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper()
		{
			super();
			getListSelectionModel().addListSelectionListener(createListSelectionListener());
		}

		ListSelectionModel getListSelectionModel()
		{
			return listSelectionModel;
		}

		@Override
		public void resetRowSelection()
		{
			// The flag keeps the list and tree selections from updating each other in a loop.
			if (!updatingListSelectionModel)
			{
				updatingListSelectionModel = true;
				try
				{
					super.resetRowSelection();
				}
				finally
				{
					updatingListSelectionModel = false;
				}
			}
		}

		protected ListSelectionListener createListSelectionListener()
		{
			return new ListSelectionHandler();
		}

		protected void updateSelectedPathsFromSelectedRows()
		{
			if (!updatingListSelectionModel)
			{
				updatingListSelectionModel = true;
				try
				{
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();
					// The tree selection is rebuilt from the selected rows; rows without a path
					// are skipped.
					clearSelection();
					if (min != -1 && max != -1)
					{
						for (int counter = min; counter <= max; counter++)
						{
							if (listSelectionModel.isSelectedIndex(counter))
							{
								TreePath selPath = tree.getPathForRow(counter);
								if (selPath != null)
									addSelectionPath(selPath);
							}
						}
					}
				}
				finally
				{
					updatingListSelectionModel = false;
				}
			}
		}

		class ListSelectionHandler implements ListSelectionListener
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateSelectedPathsFromSelectedRows();
			}
		}
	}
}
