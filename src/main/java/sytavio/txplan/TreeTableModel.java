package sytavio.txplan;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, shown by a JTreeTable: column 0 (of class
 * TreeTableModel) is drawn by the tree, the other columns by the table.
 */
public interface TreeTableModel extends TreeModel
{
	/** @return the number of columns. */
	public int getColumnCount();

	/** @return the name of the column. */
	public String getColumnName(int column);

	/** @return the class of the column's values; TreeTableModel.class for the tree column. */
	public Class<?> getColumnClass(int column);

	/** @return the value of the node in the column. */
	public Object getValueAt(Object node, int column);

	/** @return whether the node's value in the column may be edited. */
	public boolean isCellEditable(Object node, int column);

	/** Sets the node's value in the column. */
	public void setValueAt(Object aValue, Object node, int column);

	/** @return whether a click on a column header sorts the data. */
	public boolean canSort();

	/**
	 * Sorts the data by the column: asc 1 ascending, another positive value descending, 0 or
	 * less back to the original order.
	 */
	public void sortData(int column, int asc);

	/** Tells the model which tree table shows it. */
	public void setTreeTable(JTreeTable treeTable);

	/** @return the tree table that shows the model, or null. */
	public JTreeTable getTreeTable();
}
