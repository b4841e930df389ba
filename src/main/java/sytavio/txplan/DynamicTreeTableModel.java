package sytavio.txplan;

import java.lang.reflect.Method;
import java.util.Date;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ralradex.tools.RxLogWriter;

/**
 * A TreeTableModel over TreeNodes (or any nodes, when a subclass gives getChild and
 * getChildCount) whose column values are read and written by reflection: column k calls the
 * getter getterMethodNames[k] and the setter setterMethodNames[k] on the node. A null getter
 * name gives the node itself, a null setter name makes the column read-only.
 */
public class DynamicTreeTableModel implements TreeTableModel
{
	protected Object root;
	protected String[] columnNames;
	protected String[] getterMethodNames;
	protected String[] setterMethodNames;
	protected Class<?>[] cTypes;
	protected EventListenerList listenerList = new EventListenerList();
	private JTreeTable m_TreeTable;

	public DynamicTreeTableModel(Object root, String[] columnNames, String[] getterMethodNames,
			String[] setterMethodNames, Class<?>[] cTypes)
	{
		this(columnNames, getterMethodNames, setterMethodNames, cTypes);
		// The root is set after the shared constructor has set the columns.
		this.root = root;
	}

	/**
	 * A model without a root yet; the subclass sets it with setRoot.
	 */
	public DynamicTreeTableModel(String[] columnNames, String[] getterMethodNames,
			String[] setterMethodNames, Class<?>[] cTypes)
	{
		this.columnNames = columnNames;
		this.getterMethodNames = getterMethodNames;
		this.setterMethodNames = setterMethodNames;
		this.cTypes = cTypes;
	}

	public void setRoot(Object root)
	{
		this.root = root;
	}

	public Object getRoot()
	{
		return root;
	}

	public int getChildCount(Object node)
	{
		// Nodes that are not TreeNodes have no children here; a subclass with other nodes
		// overrides this and getChild.
		return (node instanceof TreeNode) ? ((TreeNode) node).getChildCount() : 0;
	}

	public Object getChild(Object node, int i)
	{
		// Works only on TreeNodes; other nodes throw ClassCastException.
		return ((TreeNode) node).getChildAt(i);
	}

	public boolean isLeaf(Object node)
	{
		if (node instanceof TreeNode)
			return ((TreeNode) node).isLeaf();
		return getChildCount(node) == 0;
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		// Children are compared with equals, not identity; the first equal child counts, and -1
		// means none.
		for (int i = 0; i < getChildCount(parent); i++)
			if (getChild(parent, i).equals(child))
				return i;
		return -1;
	}

	/**
	 * Does nothing here, so a name edited in the tree column is dropped unless a subclass
	 * overrides it.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		listenerList.remove(TreeModelListener.class, l);
	}

	/**
	 * Tells the listeners that the structure below the node at the end of path changed.
	 */
	protected void fireTreeStructureChanged(Object source, Object[] path)
	{
		TreeModelEvent e = new TreeModelEvent(source, path);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
			l.treeStructureChanged(e);
	}

	/**
	 * Tells the listeners that the nodes changed.
	 */
	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
			l.treeNodesChanged(e);
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public Class<?> getColumnClass(int column)
	{
		return cTypes[column];
	}

	public Object getValueAt(Object node, int column)
	{
		// Without a getter the node itself is the value, which is what the tree column renders.
		if (getterMethodNames == null || column >= getterMethodNames.length || getterMethodNames[column] == null)
			return node;
		try
		{
			// Only public no-argument methods, inherited ones included, are found, and the lookup
			// runs on every call.
			Method m = node.getClass().getMethod(getterMethodNames[column]);
			return m.invoke(node);
		}
		catch (NoSuchMethodException e)
		{
			// A node without the getter shows an empty cell, and nothing is logged.
			return null;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	public boolean isCellEditable(Object node, int column)
	{
		// The tree column is always editable so that its editor receives the mouse clicks that
		// expand and collapse.
		return getColumnClass(column) == TreeTableModel.class
				|| (setterMethodNames != null && column < setterMethodNames.length && setterMethodNames[column] != null);
	}

	/**
	 * Calls the column's setter with the value, taking the first one-argument method of that
	 * name whose parameter accepts the value (a String is parsed for int, double and Boolean
	 * parameters).
	 */
	public void setValueAt(Object aValue, Object node, int column)
	{
		if (setterMethodNames == null || column >= setterMethodNames.length || setterMethodNames[column] == null)
			return;
		// getMethods has no fixed order, so with several overloads the one tried first is not
		// fixed.
		for (Method m : node.getClass().getMethods())
		{
			if (!m.getName().equals(setterMethodNames[column]) || m.getParameterCount() != 1)
				continue;
			Object v = convert(aValue, m.getParameterTypes()[0]);
			// When the value cannot be converted for this overload, the next one is tried; a null
			// value goes to the first match as is.
			if (v == null && aValue != null)
				continue;
			try
			{
				// The first call ends the search, even when it throws.
				m.invoke(node, v);
				return;
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
				return;
			}
		}
	}

	private static Object convert(Object v, Class<?> c)
	{
		if (v == null)
			return c.isPrimitive() ? null : null;
		// A value that is already of the parameter's type is passed unchanged.
		if (c.isInstance(v))
			return v;
		String s = v.toString().trim();
		try
		{
			if (c == String.class)
				return s;
			if (c == int.class || c == Integer.class)
				return Integer.valueOf(s);
			if (c == double.class || c == Double.class)
				return Double.valueOf(s);
			// This never fails: only "true", in any case, gives true, and any other text gives
			// false.
			if (c == boolean.class || c == Boolean.class)
				return Boolean.valueOf(s);
			// A Long is taken as milliseconds.
			if (c == Date.class && v instanceof Long)
				return new Date((Long) v);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		if (c == boolean.class && v instanceof Boolean)
			return v;
		return null;
	}

	/** Sorting is off unless a subclass turns it on. */
	public boolean canSort()
	{
		return false;
	}

	public void sortData(int column, int asc)
	{
	}

	public void setTreeTable(JTreeTable treeTable)
	{
		m_TreeTable = treeTable;
	}

	public JTreeTable getTreeTable()
	{
		return m_TreeTable;
	}
}
