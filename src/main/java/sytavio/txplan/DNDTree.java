package sytavio.txplan;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes can be dragged and dropped (the drag and drop itself is done by an
 * AbstractTreeTransferHandler set on it).
 */
@SuppressWarnings("serial")
public class DNDTree extends JTree
{
	public DNDTree(TreeModel model)
	{
		super(model);
		// Swing's own drag support uses the component's TransferHandler.
		setDragEnabled(true);
	}

	/**
	 * @return a new empty root node for a tree.
	 */
	public static DefaultMutableTreeNode createTree()
	{
		// "Root" is the user object of the root node.
		return new DefaultMutableTreeNode("Root");
	}
}
