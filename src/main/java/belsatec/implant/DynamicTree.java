package belsatec.implant;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of the implant (or abutment) library: manufacturers under a hidden root, their product
 * lines below them. Product lines marked favorite are shown in bold.
 */
public class DynamicTree extends JPanel
{
	private static final long serialVersionUID = 1L;

	public DefaultMutableTreeNode rootNode;
	protected ImplantTreeModel treeModel;
	public JTree tree;

	/**
	 * The tree's model; it knows which product lines are favorites.
	 */
	public static class ImplantTreeModel extends DefaultTreeModel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Maps a manufacturer's display text to its favorite product lines' display texts; null
		 * means no favorites.
		 */
		private Hashtable<String, Vector<String>> m_Favorites;

		public ImplantTreeModel(DefaultMutableTreeNode root)
		{
			super(root);
		}

		/**
		 * Whether the node, a product line under the manufacturer node parent, is a favorite.
		 */
		public boolean isFavorite(DefaultMutableTreeNode parent, DefaultMutableTreeNode node)
		{
			// The root node has no parent and so is never bold.
			if (m_Favorites == null || parent == null || node == null)
				return false;
			// Matching is by toString(), so a node whose text changes also changes its favorite
			// state. A manufacturer node's parent is the root, so a manufacturer is bold only if
			// the map has a "Root" key listing it.
			Vector<String> prodLns = m_Favorites.get(parent.toString());
			return prodLns != null && prodLns.contains(node.toString());
		}
	}

	public DynamicTree()
	{
		super(new GridLayout(1, 0));
		rootNode = new DefaultMutableTreeNode("Root");
		treeModel = new ImplantTreeModel(rootNode);
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus)
			{
				Component c = super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				boolean favorite = treeModel.isFavorite((DefaultMutableTreeNode) node.getParent(), node);
				// One renderer component paints every row, so both BOLD and PLAIN must be set each
				// time; otherwise a bold row's font would carry over to the next row.
				c.setFont(c.getFont().deriveFont(favorite ? Font.BOLD : Font.PLAIN));
				return c;
			}
		});
		add(tree);
	}

	public void setFavorites(Hashtable<String, Vector<String>> favorites)
	{
		// Nothing is repainted here; the new fonts appear the next time the tree paints its rows.
		treeModel.m_Favorites = favorites;
	}

	/** Removes all nodes except the root. */
	public void clear()
	{
		rootNode.removeAllChildren();
		// removeAllChildren works on the node and bypasses the model, so reload() is needed for
		// the JTree to notice.
		treeModel.reload();
	}

	/** Adds a child under the root and makes it visible (the root itself is hidden). */
	public DefaultMutableTreeNode addObject(Object child)
	{
		DefaultMutableTreeNode node = addObject(rootNode, child);
		// scrollPathToVisible also expands the path down to the new node.
		tree.scrollPathToVisible(new TreePath(node.getPath()));
		return node;
	}

	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child)
	{
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
		if (parent == null)
			parent = rootNode;
		// Inserting through the model rather than parent.add() fires the event the JTree needs to
		// show the node. It is always appended last.
		treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
		return childNode;
	}

	/**
	 * The product line node under the manufacturer, or the manufacturer node when the product
	 * line is not found; null when the manufacturer is not in the tree.
	 */
	public DefaultMutableTreeNode locateNode(String manufacturer, String productLine)
	{
		Enumeration<?> manus = rootNode.children();
		while (manus.hasMoreElements())
		{
			DefaultMutableTreeNode manu = (DefaultMutableTreeNode) manus.nextElement();
			// The first manufacturer with equal text wins. A null manufacturer matches nothing, so
			// null is returned.
			if (manu.toString().equals(manufacturer))
			{
				Enumeration<?> prodLns = manu.children();
				while (prodLns.hasMoreElements())
				{
					DefaultMutableTreeNode prodLn = (DefaultMutableTreeNode) prodLns.nextElement();
					if (prodLn.toString().equals(productLine))
						return prodLn;
				}
				return manu;
			}
		}
		return null;
	}

	/** Selects the node and scrolls it into view; null clears the selection. */
	public void setNodeSelected(DefaultMutableTreeNode node)
	{
		if (node == null)
		{
			tree.clearSelection();
			return;
		}
		TreePath path = new TreePath(node.getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	public void collapseAll()
	{
		// Collapsing a row removes the rows under it, so walking from the last row upward keeps
		// the remaining row indices valid.
		for (int row = tree.getRowCount() - 1; row >= 0; row--)
		{
			tree.collapseRow(row);
		}
	}
}
