package sytavio.txplan;

import java.util.Hashtable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a TreeTableModel as a table: row i is the node of the tree's row i. The table is
 * refreshed when the tree expands, collapses or its model changes.
 */
@SuppressWarnings("serial")
public class TreeTableModelAdapter extends AbstractTableModel
{
	JTree tree;
	TreeTableModel treeTableModel;
	/**
	 * Header names set by setColumnName, keyed by column index; they override the model's names.
	 */
	private Hashtable<Integer, String> m_ColumnNames = new Hashtable<Integer, String>();

	public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree)
	{
		this.tree = tree;
		this.treeTableModel = treeTableModel;

		tree.addTreeExpansionListener(new TreeExpansionListener()
		{
			public void treeExpanded(TreeExpansionEvent event)
			{
				// Expanding or collapsing changes the count and order of rows, so the whole table
				// is refreshed.
				fireTableDataChanged();
			}

			public void treeCollapsed(TreeExpansionEvent event)
			{
				fireTableDataChanged();
			}
		});

		treeTableModel.addTreeModelListener(new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent e)
			{
				// Model changes are passed on later, after the tree has updated its rows; until
				// then the table may show the old rows.
				delayedFireTableDataChanged();
			}

			public void treeNodesInserted(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeNodesRemoved(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeStructureChanged(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}
		});
	}

	public int getColumnCount()
	{
		return treeTableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		String s = m_ColumnNames.get(column);
		return s != null ? s : treeTableModel.getColumnName(column);
	}

	/**
	 * Shows another name in the column's header than the model gives.
	 */
	public void setColumnName(int column, String name)
	{
		m_ColumnNames.put(column, name);
		// A structure change lets the JTable rebuild its columns, so column widths set by hand may
		// be lost.
		fireTableStructureChanged();
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return treeTableModel.getColumnClass(column);
	}

	public int getRowCount()
	{
		// One table row per visible tree row; children of collapsed nodes are not counted.
		return tree.getRowCount();
	}

	/**
	 * @return the node shown in the row, or null.
	 */
	public Object nodeForRow(int row)
	{
		TreePath treePath = tree.getPathForRow(row);
		// Rows outside the tree's range give null; getValueAt, isCellEditable and setValueAt then
		// show nothing, refuse or do nothing.
		return treePath == null ? null : treePath.getLastPathComponent();
	}

	public Object getValueAt(int row, int column)
	{
		Object node = nodeForRow(row);
		return node == null ? null : treeTableModel.getValueAt(node, column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		Object node = nodeForRow(row);
		return node != null && treeTableModel.isCellEditable(node, column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		Object node = nodeForRow(row);
		if (node != null)
			treeTableModel.setValueAt(value, node, column);
	}

	/**
	 * The tree updates its rows on the same event, so the table is told afterwards.
	 */
	protected void delayedFireTableDataChanged()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				fireTableDataChanged();
			}
		});
	}
}
