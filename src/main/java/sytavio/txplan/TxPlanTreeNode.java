/*
 * Stores a name and an ordered list of child DragableNode objects and answers the tree's questions
 * about them. canInsert rejects every type, there is no icon or clone (both null), and a node can
 * always hold children and be selected.
 */
package sytavio.txplan;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.LinkedList;

import sytavio.menueditor.DragableNode;
import sytavio.menueditor.DragableTree;

public class TxPlanTreeNode implements DragableNode
{
	private String m_Name;
	private LinkedList<DragableNode> m_Children = new LinkedList<DragableNode>();

	public TxPlanTreeNode(String name)
	{
		m_Name = name;
	}

	@Override
	public boolean canInsert(Object type)
	{
		return(false);
	}

	@Override
	public void remove(DragableTree tree,DragableNode child)
	{
		// Removal goes by equals, so it drops only the first matching child and does nothing if
		// the child is absent.
		m_Children.remove(child);
	}

	@Override
	public void insert(DragableTree tree,DragableNode child,int index)
	{
		// The index must lie between 0 and the child count inclusive, or LinkedList throws
		// IndexOutOfBoundsException.
		m_Children.add(index,child);
	}

	@Override
	public int getChildCount()
	{
		return(m_Children.size());
	}

	@Override
	public DragableNode getChildAt(DragableTree tree,int index)
	{
		return(m_Children.get(index));
	}

	@Override
	public boolean canHaveChildren()
	{
		return(true);
	}

	@Override
	public boolean paintNode(DragableTree tree,Graphics2D g2,
			Rectangle iconrect,Rectangle textrect,int baseline,boolean selected)
	{
		return(false);
	}

	@Override
	public String getNodeText()
	{
		return(m_Name);
	}

	@Override
	public Image getNodeIcon()
	{
		return(null);
	}

	@Override
	public Object createClone(DragableTree tree)
	{
		return(null);
	}

	@Override
	public boolean canBeSelected()
	{
		return(true);
	}

	@Override
	public boolean isAlwaysVisible()
	{
		return(false);
	}

	@Override
	public String cannotBeDeleted(DragableTree tree,DragableNode parent)
	{
		return(null);
	}
}
