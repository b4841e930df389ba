/*
 * Drives a DragableTree over a minimal in-memory node type. It checks that a node creator,
 * deleteSelection, and the undo and redo menu items keep the root's child list and the tree's
 * selection consistent. The tree owns the selection and reports changes to registered listeners,
 * while the UndoManager labels and drives the two menu items passed to it. The second test builds
 * a tree with the read-only flag set and checks that creators added to a submenu are disabled once
 * a selection exists.
 */
package sytavio.menueditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.LinkedList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

/**
 * Editing the clinical content tree as the editor does: a node creator adds a node under the
 * selected one, delete removes it, and every change can be undone and redone.
 */
public class DragableTreeTest {

	/** A node taking children of its own kind. */
	static class N implements DragableNode {
		final String name;
		final LinkedList<DragableNode> kids = new LinkedList<DragableNode>();

		N(String name) {
			this.name = name;
		}

		/**
		 * Accepts the N class object, the type handed to the node creators below, or an N
		 * instance; anything else is refused.
		 */
		public boolean canInsert(Object t) {
			return t == N.class || t instanceof N;
		}

		public void remove(DragableTree tree, DragableNode child) {
			kids.remove(child);
		}

		public void insert(DragableTree tree, DragableNode child, int index) {
			kids.add(index, child);
		}

		public int getChildCount() {
			return kids.size();
		}

		public DragableNode getChildAt(DragableTree tree, int index) {
			return kids.get(index);
		}

		public boolean canHaveChildren() {
			return true;
		}

		public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle i, Rectangle t, int b, boolean s) {
			return false;
		}

		public String getNodeText() {
			return name;
		}

		public Image getNodeIcon() {
			return null;
		}

		/**
		 * Returns a new childless node named after this one plus " copy", so a clone can be told
		 * apart from its source.
		 */
		public Object createClone(DragableTree tree) {
			return new N(name + " copy");
		}

		public boolean canBeSelected() {
			return true;
		}

		public boolean isAlwaysVisible() {
			return false;
		}

		/**
		 * Null means no objection, so every node of this type may be deleted.
		 */
		public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
			return null;
		}
	}

	@Test
	public void createDeleteUndoRedo() {
		JMenuItem undo = new JMenuItem();
		JMenuItem redo = new JMenuItem();
		N root = new N("content");
		DragableTree tree = new DragableTree(root, new UndoManager(undo, redo), false);
		// A one-element array, so that the anonymous listener can count; the count is only checked
		// as a lower bound at the end.
		final int[] selections = new int[1];
		tree.addSelectionListener(new DragableTree.SelectionListener() {
			public void selectionChanged(DragableTree t) {
				selections[0]++;
			}
		});
		// Anonymous subclass of the tree's inner NodeCreator. createNewNode supplies the node, and
		// "Item" is the name that appears in the undo label "Undo New Item".
		DragableTree.NodeCreator creator = tree.new NodeCreator(N.class, "Item") {
			protected DragableNode createNewNode() {
				return new N("caries");
			}
		};
		tree.getPopupMenu().add(creator);

		// The root is selected first, so the creator has a selected parent to insert under.
		tree.setSelection(new DragableTree.Path(null, root, true));
		creator.doClick();
		assertEquals(1, root.getChildCount());
		assertEquals("caries", tree.getSelection().node.getNodeText());
		assertEquals("Undo New Item", undo.getText());

		// Deleting the new child moves the selection back to its parent, here the root.
		tree.deleteSelection();
		assertEquals(0, root.getChildCount());
		assertSame(root, tree.getSelection().node);

		undo.doClick(); // brings the deleted node back
		assertEquals(1, root.getChildCount());
		undo.doClick(); // takes the created node away
		assertEquals(0, root.getChildCount());
		// Redo re-applies the creation, and the selection becomes a path whose parent has no
		// parent, that is, a child of the root.
		redo.doClick();
		assertEquals(1, root.getChildCount());
		assertNull(tree.getSelection().parent.parent);
		// The selection changed at least four times across create, delete, two undos and a redo.
		assertEquals(true, selections[0] > 3);
	}

	@Test
	public void creatorsInASubmenuOfAReadOnlyTreeAreDisabled() {
		N root = new N("content");
		DragableTree tree = new DragableTree(root, new UndoManager(new JMenuItem(), new JMenuItem()), true);
		JMenu sub = new JMenu("New");
		tree.getPopupMenu().add(sub);
		tree.addNodeCreator(sub.getPopupMenu(), "Item", N.class);
		tree.setSelection(new DragableTree.Path(null, root, true));
		// The creator is the submenu's first component. It is disabled even though the selected
		// root accepts N.
		assertFalse(sub.getMenuComponent(0).isEnabled());
	}
}
