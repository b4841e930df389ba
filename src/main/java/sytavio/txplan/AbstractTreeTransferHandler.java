package sytavio.txplan;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import ralradex.tools.RxLogWriter;

/**
 * Drag and drop of the nodes of a treatment plan tree (a TreeTableCellRenderer, alone or as the
 * tree of a JTreeTable). Creating the handler makes the component a drag source and a drop
 * target; the subclass decides which drops are allowed (canPerformAction) and carries them out
 * (executeDrop). The node being dragged is kept while the drag runs, so drops between the trees
 * of the plan see it.
 */
@SuppressWarnings("serial")
public abstract class AbstractTreeTransferHandler extends TransferHandler
		implements DragGestureListener, DragSourceListener, DropTargetListener
{
	/** The node being dragged, from whichever tree. */
	private static Object m_DraggedNode;

	protected final TreeTableCellRenderer m_Tree;
	private final Component m_Component;
	private final int m_Action;
	private final String m_Name;

	/**
	 * @param drawIcon whether a drag image may be shown (the platform's drag cursor is used)
	 * @param name the handler's name, for the log
	 */
	protected AbstractTreeTransferHandler(TreeTableCellRenderer tree, int action, boolean drawIcon, String name)
	{
		this(tree, tree, action, name);
	}

	protected AbstractTreeTransferHandler(JTreeTable table, int action, boolean drawIcon, String name)
	{
		this(table.getTree(), table, action, name);
	}

	private AbstractTreeTransferHandler(TreeTableCellRenderer tree, Component c, int action, String name)
	{
		m_Tree = tree;
		m_Component = c;
		m_Action = action;
		m_Name = name;
		// The gesture recognizer is on the component, so on a tree table a drag can start from any
		// column, not only the tree's.
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(c, action, this);
		// The drop target is active from the start and sends every drop event of the component to
		// this handler.
		new DropTarget(c, action, this, true);
	}

	/**
	 * @param location where the pointer is, in the tree's coordinates
	 * @return whether the dragged node may be dropped there
	 */
	public abstract boolean canPerformAction(TreeTableCellRenderer target, Object draggedNode, int action,
			Point location);

	/**
	 * Drops the node on (into) the new parent.
	 * @return whether it was done
	 */
	public abstract boolean executeDrop(TreeTableCellRenderer target, Object draggedNode, Object newParentNode,
			int action);

	@Override
	public int getSourceActions(javax.swing.JComponent c)
	{
		return m_Action;
	}

	/** The row under the point of the component, in the tree's coordinates. */
	private Point toTree(Point p)
	{
		// On a tree table the x is clamped at 0 and the y kept, e.g. (-5, 40) becomes (0, 40); on
		// a plain tree the point is used as is.
		return (m_Component == m_Tree) ? p : new Point(Math.max(p.x, 0), p.y);
	}

	// --- drag source ---------------------------------------------------------------------

	public void dragGestureRecognized(DragGestureEvent dge)
	{
		Point p = toTree(dge.getDragOrigin());
		TreePath path = m_Tree.getPathForLocation(p.x, p.y);
		// On a tree table a point past the node's label, or in another column, has no path, so the
		// row closest in height is taken.
		if (path == null && m_Component != m_Tree)
		{
			int row = m_Tree.getClosestRowForLocation(p.x, p.y);
			path = row >= 0 ? m_Tree.getPathForRow(row) : null;
		}
		if (path == null)
			return;
		// Set before startDrag so that any handler's drop target sees the node during the drag;
		// the field is static, so this holds across trees.
		m_DraggedNode = path.getLastPathComponent();
		try
		{
			// A null cursor lets the platform choose the drag cursor.
			dge.startDrag(null, new TransferableNode(m_DraggedNode), this);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("AbstractTreeTransferHandler:" + m_Name + ":drag not started:" + e);
			// A failed start must not leave a node behind, or later drags from outside would be
			// accepted.
			m_DraggedNode = null;
		}
	}

	public void dragEnter(DragSourceDragEvent dsde)
	{
	}

	public void dragOver(DragSourceDragEvent dsde)
	{
	}

	public void dropActionChanged(DragSourceDragEvent dsde)
	{
	}

	public void dragExit(DragSourceEvent dse)
	{
	}

	public void dragDropEnd(DragSourceDropEvent dsde)
	{
		// Cleared whether or not the drop succeeded, so only a running drag of these trees is ever
		// offered to canPerformAction.
		m_DraggedNode = null;
	}

	// --- drop target ---------------------------------------------------------------------

	private void check(DropTargetDragEvent dtde)
	{
		// Drags that no handler started have no dragged node and are always rejected.
		if (m_DraggedNode != null
				&& canPerformAction(m_Tree, m_DraggedNode, dtde.getDropAction(), toTree(dtde.getLocation())))
			dtde.acceptDrag(dtde.getDropAction());
		else
			dtde.rejectDrag();
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
		check(dtde);
	}

	public void dragOver(DropTargetDragEvent dtde)
	{
		check(dtde);
	}

	public void dropActionChanged(DropTargetDragEvent dtde)
	{
		check(dtde);
	}

	public void dragExit(DropTargetEvent dte)
	{
	}

	public void drop(DropTargetDropEvent dtde)
	{
		// The node is read once, because dragDropEnd clears the static field.
		Object node = m_DraggedNode;
		Point p = toTree(dtde.getLocation());
		int action = dtde.getDropAction();
		if (node == null || !canPerformAction(m_Tree, node, action, p))
		{
			dtde.rejectDrop();
			return;
		}
		// The same closest-row fallback as when starting a drag; newParent is null only when the
		// tree has no row near the point.
		TreePath path = m_Tree.getPathForLocation(p.x, p.y);
		if (path == null)
		{
			int row = m_Tree.getClosestRowForLocation(p.x, p.y);
			path = row >= 0 ? m_Tree.getPathForRow(row) : null;
		}
		Object newParent = path == null ? null : path.getLastPathComponent();
		// A drop reported as ACTION_NONE is accepted with the handler's own action, but
		// executeDrop still gets the reported action.
		dtde.acceptDrop(action == DnDConstants.ACTION_NONE ? m_Action : action);
		boolean done = false;
		try
		{
			// An exception from executeDrop is logged and the drop reported as not done.
			done = executeDrop(m_Tree, node, newParent, action);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		// Called after every acceptDrop, so the drag source always learns the outcome.
		dtde.dropComplete(done);
	}

	@Override
	protected Transferable createTransferable(javax.swing.JComponent c)
	{
		// Swing's own transfer takes the selected node, not the one under the pointer; with
		// nothing selected there is nothing to transfer.
		TreePath path = m_Tree.getSelectionPath();
		return path == null ? null : new TransferableNode(path.getLastPathComponent());
	}
}
