package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * A node of a DragableTree: it knows its children, which kinds of node it takes, how it is
 * drawn, copied and whether it may be deleted.
 */
public interface DragableNode
{
	/**
	 * @param type a node or the class of one
	 * @return whether a node of that kind may become a child of this one
	 */
	public boolean canInsert(Object type);

	public void remove(DragableTree tree, DragableNode child);

	/**
	 * The tree passes an index of at most getChildCount(); that value means append. A move removes
	 * from the old parent before inserting.
	 */
	public void insert(DragableTree tree, DragableNode child, int index);

	public int getChildCount();

	/**
	 * May return null; the tree skips such children when building its rows.
	 */
	public DragableNode getChildAt(DragableTree tree, int index);

	public boolean canHaveChildren();

	/**
	 * Draws the node itself.
	 * @return false to let the tree draw the icon and text
	 */
	public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline,
			boolean selected);

	public String getNodeText();

	/**
	 * @return the node's icon, or null
	 */
	public Image getNodeIcon();

	/**
	 * @return a copy of the node (with copies of its children), or null when it cannot be copied
	 */
	public Object createClone(DragableTree tree);

	/**
	 * Selection is also checked on a mouse press. A node that answers false can still be expanded
	 * and dragged.
	 */
	public boolean canBeSelected();

	/**
	 * @return whether the node is shown even when its parent is collapsed
	 */
	public boolean isAlwaysVisible();

	/**
	 * @return why the node may not be deleted from the parent, or null when it may
	 */
	public String cannotBeDeleted(DragableTree tree, DragableNode parent);
}
