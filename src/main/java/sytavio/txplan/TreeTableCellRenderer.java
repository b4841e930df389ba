package sytavio.txplan;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * The tree of a JTreeTable: it draws the tree column of each table row, by painting itself
 * shifted up so that only the row asked for shows.
 */
@SuppressWarnings("serial")
public class TreeTableCellRenderer extends DNDTree implements TableCellRenderer
{
	/** Row of the table being drawn. */
	protected int visibleRow;

	/** The table this tree draws for. */
	protected JTreeTable m_TreeTable;

	public TreeTableCellRenderer(TreeModel model)
	{
		super(model);
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	/**
	 * Tells the tree which table it draws for (done by JTreeTable's constructor).
	 */
	public void setTreeTable(JTreeTable treeTable)
	{
		m_TreeTable = treeTable;
		// A height below 1 means rows of varying height; paint and the table need one fixed
		// height, so 18 px is set.
		if (getRowHeight() < 1)
			setRowHeight(18);
		treeTable.setRowHeight(getRowHeight());
	}

	public JTreeTable getTreeTable()
	{
		return m_TreeTable;
	}

	/**
	 * Keeps the table's row height the same as the tree's.
	 */
	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		// Heights of 0 or less are not passed to the table.
		if (m_TreeTable != null && rowHeight > 0 && m_TreeTable.getRowHeight() != rowHeight)
			m_TreeTable.setRowHeight(getRowHeight());
	}

	/**
	 * The tree is always as high as the table.
	 */
	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		// The tree always spans the table's full height from y 0, so every row lies in the area
		// paint shifts.
		super.setBounds(x, 0, w, m_TreeTable != null ? m_TreeTable.getHeight() : h);
	}

	/**
	 * Paints only the visible row, by moving the tree up.
	 */
	@Override
	public void paint(Graphics g)
	{
		// Example: row 3 with 18 px rows moves the tree up 54 px, putting row 3 at the cell's top.
		g.translate(0, -visibleRow * getRowHeight());
		super.paint(g);
	}

	/**
	 * Takes the table's colours for selected rows.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		if (isSelected)
			setBackground(table.getSelectionBackground());
		else
			setBackground(table.getBackground());
		TreeCellRenderer tcr = getCellRenderer();
		if (tcr instanceof DefaultTreeCellRenderer)
		{
			DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
			if (isSelected)
			{
				dtcr.setTextSelectionColor(table.getSelectionForeground());
				dtcr.setBackgroundSelectionColor(table.getSelectionBackground());
			}
			else
			{
				dtcr.setTextSelectionColor(UIManager.getColor("Tree.selectionForeground"));
				dtcr.setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
			}
		}
		// The same component serves every row; visibleRow must be set here, right before the table
		// paints it.
		visibleRow = row;
		return this;
	}
}
