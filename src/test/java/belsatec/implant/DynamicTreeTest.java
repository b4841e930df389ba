/*
 * Builds DynamicTree nodes with addObject, at the root for a manufacturer and under a given node
 * for a product line, then checks lookup, visible rows and favourites. locateNode returns the line
 * when both names match and falls back to the manufacturer when only that name matches. It gives
 * null for an unknown manufacturer and finds nothing after clear. Favourites are a table from
 * manufacturer name to line names, and the tree's ImplantTreeModel answers isFavorite from it.
 */
package belsatec.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The implant library tree: manufacturers and product lines are found again by name, and
 * favourites are recognised.
 */
public class DynamicTreeTest {

	@Test
	public void locatesProductLineOrManufacturer() {
		DynamicTree tree = new DynamicTree();
		DefaultMutableTreeNode manu = tree.addObject("Acme");
		DefaultMutableTreeNode line = tree.addObject(manu, "Line A");
		assertEquals(line, tree.locateNode("Acme", "Line A"));
		// Line B does not exist, so the result is the manufacturer node rather than null.
		assertEquals(manu, tree.locateNode("Acme", "Line B"));
		assertNull(tree.locateNode("Other", "Line A"));
		tree.clear();
		assertNull(tree.locateNode("Acme", "Line A"));
	}

	/** With the root hidden, as the implant library shows it, the manufacturers are rows. */
	@Test
	public void manufacturersShowUnderTheHiddenRoot() {
		DynamicTree tree = new DynamicTree();
		tree.tree.setRootVisible(false);
		tree.addObject(tree.addObject("Acme"), "Line A");
		tree.addObject("Bravo");
		// Only Acme and Bravo count as rows: the hidden root adds none, and Line A is not shown,
		// so adding it does not expand Acme.
		assertEquals(2, tree.tree.getRowCount());
	}

	@Test
	public void favoritesComeFromTheTable() {
		DynamicTree tree = new DynamicTree();
		DefaultMutableTreeNode manu = tree.addObject("Acme");
		DefaultMutableTreeNode a = tree.addObject(manu, "Line A");
		DefaultMutableTreeNode b = tree.addObject(manu, "Line B");
		Hashtable<String, Vector<String>> favorites = new Hashtable<String, Vector<String>>();
		Vector<String> lines = new Vector<String>();
		lines.add("Line B");
		favorites.put("Acme", lines);
		tree.setFavorites(favorites);
		// The cast to the nested ImplantTreeModel is needed because isFavorite is declared there.
		DynamicTree.ImplantTreeModel model = (DynamicTree.ImplantTreeModel) tree.tree.getModel();
		assertFalse(model.isFavorite(manu, a));
		assertTrue(model.isFavorite(manu, b));
	}
}
