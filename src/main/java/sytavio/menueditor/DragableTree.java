/*
 * Shows a tree of DragableNodes as rows and lets the user select, expand, move or copy by
 * dragging, delete and create nodes. layoutRowsOnly flattens the shown part of the tree into
 * m_Rows, a list of Paths from the root, and painting, hit testing (pathAt) and getPathBounds all
 * find a row by its index times ROW_HEIGHT. Expansion is kept as a set of Paths, so the same node
 * under two parents expands on its own in each place. A press selects a row and starts a drag, the
 * drag marks a target that takes the node, and the release moves or copies the node there. Each
 * change to the nodes goes to the UndoManager as an Undoable whose doIt makes it and whose unDo
 * reverses it, and both update the selection.
 */
package sytavio.menueditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ralradex.tools.RxLogWriter;

/**
 * The tree of the clinical content editor. It draws DragableNodes row by row (each node may
 * draw itself), keeps one selected path, expands and collapses on a click on the handle, moves a
 * node by dragging it onto another node that takes it (with Ctrl held: copies it) and offers a
 * popup menu with Delete and the node creators added by addNodeCreator. Every change goes
 * through the UndoManager.
 */
@SuppressWarnings("serial")
public class DragableTree extends JComponent
{
	/**
	 * Row i spans y from i * 18 to i * 18 + 17, so a click at y = 40 hits row 2.
	 */
	private static final int ROW_HEIGHT = 18;
	private static final int INDENT = 16;
	private static final int ICON_SIZE = 16;

	/**
	 * A node with the path of its parents. Two paths are equal when they lead through the same
	 * nodes.
	 */
	public static class Path
	{
		public final Path parent;
		public final DragableNode node;
		/** Whether the path was expanded when it was made. */
		public final boolean expanded;

		public Path(Path parent, DragableNode node, boolean expanded)
		{
			this.parent = parent;
			this.node = node;
			this.expanded = expanded;
		}

		public int getDepth()
		{
			return parent == null ? 0 : parent.getDepth() + 1;
		}

		/**
		 * Nodes are compared by identity along the whole parent chain, and the expanded flag is
		 * ignored, so a probe made with expanded false still finds a stored path made with true.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Path))
				return false;
			Path p = (Path) o;
			if (p.node != node)
				return false;
			return parent == null ? p.parent == null : parent.equals(p.parent);
		}

		@Override
		public int hashCode()
		{
			// Matches equals: identity hash of the node folded with the parents' hashes, leaving
			// out the expanded flag.
			return System.identityHashCode(node) * 31 + (parent == null ? 0 : parent.hashCode());
		}

		@Override
		public String toString()
		{
			return (parent == null ? "" : parent.toString() + "/") + node.getNodeText();
		}
	}

	/**
	 * Told when the selection changes.
	 */
	public interface SelectionListener
	{
		public void selectionChanged(DragableTree tree);
	}

	/**
	 * Popup menu item that creates a node of a class and inserts it as the last child of the
	 * selected node. It is enabled only when the selected node takes that class.
	 */
	public class NodeCreator extends JMenuItem
	{
		private final Class<?> m_Class;

		public NodeCreator(Class<?> c, String name)
		{
			super(name);
			m_Class = c;
			addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					final Path sel = m_Selection;
					if (sel == null)
						return;
					DragableNode n = createNewNode();
					if (n != null)
						insertNode(sel, n, sel.node.getChildCount(), "New " + getText());
				}
			});
		}

		/**
		 * Creates the node: by a constructor taking the tree, one taking the root node, or none.
		 */
		protected DragableNode createNewNode()
		{
			try
			{
				// The tree constructor is tried first (DentalMenuItem has one and takes a new ID
				// from it), then a constructor taking a node, which gets the tree's root, then the
				// no-argument one; if none exists, getConstructor throws, the catch logs it and
				// nothing is inserted.
				for (Constructor<?> c : m_Class.getConstructors())
				{
					Class<?>[] p = c.getParameterTypes();
					if (p.length == 1 && p[0] == DragableTree.class)
						return (DragableNode) c.newInstance(DragableTree.this);
				}
				for (Constructor<?> c : m_Class.getConstructors())
				{
					Class<?>[] p = c.getParameterTypes();
					if (p.length == 1 && p[0] == DragableNode.class)
						return (DragableNode) c.newInstance(m_Root);
				}
				return (DragableNode) m_Class.getConstructor().newInstance();
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
				return null;
			}
		}

		void updateEnabled()
		{
			// Enabled only when editing is allowed and the selected node accepts this class, so an
			// item never creates a node its parent would refuse.
			setEnabled(!m_ReadOnly && m_Selection != null && m_Selection.node.canInsert(m_Class));
		}
	}

	private DragableNode m_Root;
	private UndoManager m_UndoManager;
	private boolean m_ReadOnly;
	private Path m_Selection;
	/**
	 * Paths whose children are shown; the root's path is added by the constructor so the root
	 * starts open.
	 */
	private HashSet<Path> m_Expanded = new HashSet<Path>();
	private List<SelectionListener> m_Listeners = new LinkedList<SelectionListener>();
	private JPopupMenu m_PopupMenu = new JPopupMenu();
	private List<NodeCreator> m_Creators = new ArrayList<NodeCreator>();
	/**
	 * The shown paths in display order, rebuilt on each layout; row index maps directly to screen
	 * position.
	 */
	private List<Path> m_Rows = new ArrayList<Path>();
	/**
	 * Set on a plain press, narrowed to a droppable target while dragging, and both cleared on
	 * every release.
	 */
	private Path m_DragSource;
	private Path m_DropTarget;

	/**
	 * @param root the root node (always shown, expanded)
	 * @param undoManager takes every change, so it can be undone
	 * @param readOnly true to offer no changes
	 */
	public DragableTree(DragableNode root, UndoManager undoManager, boolean readOnly)
	{
		m_Root = root;
		m_UndoManager = undoManager;
		m_ReadOnly = readOnly;
		setOpaque(true);
		setBackground(Color.white);
		if (root != null)
			m_Expanded.add(new Path(null, root, true));

		final JMenuItem delete = new JMenuItem("Delete");
		delete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteSelection();
			}
		});
		m_PopupMenu.add(delete);
		m_PopupMenu.addSeparator();
		m_PopupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Delete is refused for the root (no parent), since a node can only be removed
				// from a parent.
				delete.setEnabled(!m_ReadOnly && m_Selection != null && m_Selection.parent != null);
				for (NodeCreator nc : m_Creators)
					nc.updateEnabled();
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});

		MouseAdapter ma = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
				Path p = pathAt(e.getY());
				if (p == null)
					return;
				// The expand handle is the INDENT-wide strip in front of the row's icon: at depth
				// 2 it is x from 32 to 47. A click there toggles and does not select.
				int handleX = p.getDepth() * INDENT;
				if (e.getX() >= handleX && e.getX() < handleX + INDENT && p.node.getChildCount() > 0)
				{
					toggleExpanded(p);
					return;
				}
				if (p.node.canBeSelected())
					setSelection(p);
				// Swing reports the popup trigger on press on some platforms and on release on
				// others, so both handlers check it; any other press becomes a possible drag
				// source.
				if (e.isPopupTrigger())
					m_PopupMenu.show(DragableTree.this, e.getX(), e.getY());
				else
					m_DragSource = p;
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (m_DragSource == null || m_ReadOnly)
					return;
				Path t = pathAt(e.getY());
				// A target that cannot take the source is dropped to null, so releasing over it
				// does nothing.
				m_DropTarget = (t != null && canDrop(m_DragSource, t)) ? t : null;
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					m_PopupMenu.show(DragableTree.this, e.getX(), e.getY());
				}
				else if (m_DragSource != null && m_DropTarget != null)
				{
					// Ctrl is read at release time: held means copy, otherwise move.
					boolean copy = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
					drop(m_DragSource, m_DropTarget, copy);
				}
				m_DragSource = null;
				m_DropTarget = null;
				repaint();
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		layoutRows();
	}

	public DragableNode getRoot()
	{
		return m_Root;
	}

	public UndoManager getUndoManager()
	{
		return m_UndoManager;
	}

	public JPopupMenu getPopupMenu()
	{
		return m_PopupMenu;
	}

	/**
	 * Adds to the menu an item that creates a node of class c under the selected node.
	 */
	public void addNodeCreator(JPopupMenu menu, String name, Class<?> c)
	{
		NodeCreator nc = new NodeCreator(c, name);
		m_Creators.add(nc);
		nc.updateEnabled();
		menu.add(nc);
	}

	public void addSelectionListener(SelectionListener l)
	{
		m_Listeners.add(l);
	}

	/**
	 * @return the selected path, or null
	 */
	public Path getSelection()
	{
		return m_Selection;
	}

	public void setSelection(Path p)
	{
		m_Selection = p;
		// Also picks up NodeCreators that were put straight into the popup menu rather than
		// through addNodeCreator, so their enabled state follows the selection too.
		for (Object o : m_PopupMenu.getComponents())
			if (o instanceof NodeCreator && !m_Creators.contains(o))
				m_Creators.add((NodeCreator) o);
		for (NodeCreator nc : m_Creators)
			nc.updateEnabled();
		// Listeners get a copy of the list, so one may add or remove listeners while being told.
		for (SelectionListener l : new ArrayList<SelectionListener>(m_Listeners))
			l.selectionChanged(this);
		repaint();
	}

	/**
	 * Expands the path and all its parents.
	 */
	public void expandPath(Path p)
	{
		for (Path q = p; q != null; q = q.parent)
			m_Expanded.add(q);
		layoutRows();
	}

	public boolean isExpanded(Path p)
	{
		return m_Expanded.contains(p);
	}

	public void toggleExpanded(Path p)
	{
		// remove returns false when the path was collapsed, in which case it is expanded instead.
		if (!m_Expanded.remove(p))
			m_Expanded.add(p);
		layoutRows();
	}

	/**
	 * @return the bounds of the path's row, or null when it is not shown
	 */
	public Rectangle getPathBounds(Path p)
	{
		int i = m_Rows.indexOf(p);
		if (i < 0)
			return null;
		return new Rectangle(p.getDepth() * INDENT, i * ROW_HEIGHT, getWidth(), ROW_HEIGHT);
	}

	@Override
	public void repaint()
	{
		if (m_Rows != null && m_Root != null)
			layoutRowsOnly();
		super.repaint();
	}

	private void layoutRows()
	{
		layoutRowsOnly();
		revalidate();
		// super.repaint is called so the layout just done is not run a second time.
		super.repaint();
	}

	private void layoutRowsOnly()
	{
		List<Path> rows = new ArrayList<Path>();
		if (m_Root != null)
			addRows(rows, new Path(null, m_Root, true));
		m_Rows = rows;
		int w = 200;
		FontMetrics fm = getFontMetrics(getFont() != null ? getFont() : new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		for (Path p : rows)
		{
			String t = p.node.getNodeText();
			// Width is indent, handle, icon, an 8 pixel gap and the text: at depth 1 with 50 pixel
			// text that is 16 + 16 + 16 + 8 + 50 = 106, so the 200 pixel minimum still wins.
			w = Math.max(w, p.getDepth() * INDENT + INDENT + ICON_SIZE + 8 + (t == null ? 0 : fm.stringWidth(t)));
		}
		// An empty tree keeps the height of one row.
		setPreferredSize(new Dimension(w, Math.max(ROW_HEIGHT, rows.size() * ROW_HEIGHT)));
	}

	private void addRows(List<Path> rows, Path p)
	{
		rows.add(p);
		boolean expanded = m_Expanded.contains(p);
		int n = p.node.getChildCount();
		for (int i = 0; i < n; i++)
		{
			DragableNode c = p.node.getChildAt(this, i);
			if (c == null)
				continue;
			// A collapsed node still shows children that are always visible; the child's expanded
			// flag is found with a probe path, which works because equality ignores the flag.
			if (expanded || c.isAlwaysVisible())
				addRows(rows, new Path(p, c, m_Expanded.contains(new Path(p, c, false))));
		}
	}

	private Path pathAt(int y)
	{
		int i = y / ROW_HEIGHT;
		return (i >= 0 && i < m_Rows.size()) ? m_Rows.get(i) : null;
	}

	private boolean canDrop(Path source, Path target)
	{
		// The root cannot be moved, and a node cannot be dropped on its own row.
		if (source.parent == null || target.equals(source))
			return false;
		// Dropping a node under itself or under one of its own descendants would make a cycle, so
		// any ancestor of the target that is the source node blocks the drop.
		for (Path q = target; q != null; q = q.parent)
			if (q.node == source.node)
				return false;
		return target.node.canInsert(source.node);
	}

	private int indexOf(DragableNode parent, DragableNode child)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(this, i) == child)
				return i;
		return -1;
	}

	/**
	 * Moves (or copies) the source node to the end of the target's children.
	 */
	private void drop(final Path source, final Path target, boolean copy)
	{
		if (copy)
		{
			// A copy leaves the source in place, so cannotBeDeleted is not asked; a null or
			// non-node clone adds nothing.
			Object clone = source.node.createClone(this);
			if (clone instanceof DragableNode)
				insertNode(target, (DragableNode) clone, target.node.getChildCount(), "Copy");
			return;
		}
		String why = source.node.cannotBeDeleted(this, source.parent.node);
		if (why != null)
		{
			JOptionPane.showMessageDialog(this, why);
			return;
		}
		final DragableNode oldParent = source.parent.node;
		// The old position is taken before anything is removed, so unDo puts the node back where
		// it was.
		final int oldIndex = indexOf(oldParent, source.node);
		final int newIndex = target.node.getChildCount();
		m_UndoManager.doIt(new Undoable("Move")
		{
			public void doIt()
			{
				oldParent.remove(DragableTree.this, source.node);
				// newIndex was counted before the removal; if the source already was a child of
				// the target the count shrinks by one, so it is clamped: with 3 children including
				// the source, index 3 becomes 2, still the end.
				target.node.insert(DragableTree.this, source.node, Math.min(newIndex, target.node.getChildCount()));
				expandPath(target);
				// The moved node gets a fresh path under the target; the target was expanded just
				// before, so the new row is shown.
				setSelection(new Path(target, source.node, false));
			}

			public void unDo()
			{
				target.node.remove(DragableTree.this, source.node);
				oldParent.insert(DragableTree.this, source.node, oldIndex);
				setSelection(source);
			}
		});
	}

	private void insertNode(final Path parent, final DragableNode node, final int index, String name)
	{
		// A refused node is turned away before reaching the UndoManager, so it leaves no undo
		// step.
		if (!parent.node.canInsert(node))
			return;
		m_UndoManager.doIt(new Undoable(name)
		{
			public void doIt()
			{
				parent.node.insert(DragableTree.this, node, index);
				expandPath(parent);
				setSelection(new Path(parent, node, false));
			}

			public void unDo()
			{
				parent.node.remove(DragableTree.this, node);
				setSelection(parent);
			}
		});
	}

	/**
	 * Deletes the selected node from its parent, unless the node refuses.
	 */
	public void deleteSelection()
	{
		final Path sel = m_Selection;
		// The root has no parent and cannot be deleted.
		if (sel == null || sel.parent == null)
			return;
		String why = sel.node.cannotBeDeleted(this, sel.parent.node);
		if (why != null)
		{
			JOptionPane.showMessageDialog(this, why);
			return;
		}
		final DragableNode parent = sel.parent.node;
		// The index is kept for unDo, which puts the node back at the same place.
		final int index = indexOf(parent, sel.node);
		m_UndoManager.doIt(new Undoable("Delete")
		{
			public void doIt()
			{
				parent.remove(DragableTree.this, sel.node);
				setSelection(sel.parent);
			}

			public void unDo()
			{
				parent.insert(DragableTree.this, sel.node, index);
				setSelection(sel);
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		FontMetrics fm = g2.getFontMetrics(getFont());
		g2.setFont(getFont());
		for (int i = 0; i < m_Rows.size(); i++)
		{
			Path p = m_Rows.get(i);
			int y = i * ROW_HEIGHT;
			int x = p.getDepth() * INDENT;
			// The handle is a small square with a minus; the vertical stroke below turns it into a
			// plus while the row is collapsed.
			if (p.node.getChildCount() > 0)
			{
				g2.setColor(Color.gray);
				g2.drawRect(x + 4, y + 5, 8, 8);
				g2.drawLine(x + 6, y + 9, x + 10, y + 9);
				if (!m_Expanded.contains(p))
					g2.drawLine(x + 8, y + 7, x + 8, y + 11);
			}
			// Selection is matched by full path, so the same node shown under another parent is
			// not highlighted.
			boolean selected = p.equals(m_Selection);
			Rectangle iconrect = new Rectangle(x + INDENT, y + 1, ICON_SIZE, ICON_SIZE);
			String text = p.node.getNodeText();
			int tw = text == null ? 0 : fm.stringWidth(text);
			Rectangle textrect = new Rectangle(x + INDENT + ICON_SIZE + 4, y, tw + 4, ROW_HEIGHT);
			// Centers the text in the row: with ascent 12 and descent 3 the baseline is y + (18 +
			// 12 - 3) / 2 = y + 13.
			int baseline = y + (ROW_HEIGHT + fm.getAscent() - fm.getDescent()) / 2;
			if (p.equals(m_DropTarget))
			{
				g2.setColor(new Color(200, 220, 255));
				g2.fillRect(0, y, getWidth(), ROW_HEIGHT);
			}
			if (selected)
			{
				g2.setColor(new Color(184, 207, 229));
				g2.fillRect(textrect.x, textrect.y, textrect.width, textrect.height);
			}
			// The drop and selection backgrounds are already drawn, so a node that paints itself
			// draws on top of them; returning false gets the default icon and black text.
			if (!p.node.paintNode(this, g2, iconrect, textrect, baseline, selected))
			{
				Image icon = p.node.getNodeIcon();
				if (icon != null)
					g2.drawImage(icon, iconrect.x, iconrect.y, iconrect.width, iconrect.height, null);
				g2.setColor(Color.black);
				if (text != null)
					g2.drawString(text, textrect.x + 2, baseline);
			}
		}
	}
}
