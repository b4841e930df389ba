package sytavio.txplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * A tree table as the CAD/CAM module builds it: tree column plus columns read and written by
 * reflection on the nodes; the rows follow the tree's expansion.
 */
public class JTreeTableTest {

	/** A node with one text property. */
	public static class CaseNode extends DefaultMutableTreeNode {
		/**
		 * The columns call these getters and setter by name through reflection, so renaming them
		 * breaks the table model.
		 */
		private static final long serialVersionUID = 1L;
		private String m_Comments = "";

		CaseNode(String name) {
			super(name);
		}

		public String getImageName() {
			return (String) getUserObject();
		}

		public String getComments() {
			return m_Comments;
		}

		public void setComments(String c) {
			m_Comments = c;
		}
	}

	@Test
	public void rowsAndColumnsFollowTheTree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
		CaseNode c1 = new CaseNode("case 1");
		CaseNode stl = new CaseNode("upper.stl");
		c1.add(stl);
		root.add(c1);
		root.add(new CaseNode("case 2"));
		// The arrays are per column. A null setter makes Name read-only, and TreeTableModel.class
		// marks the tree column.
		DynamicTreeTableModel model = new DynamicTreeTableModel(root, new String[] { "Name", "Comments" },
				new String[] { "getImageName", "getComments" }, new String[] { null, "setComments" },
				new Class<?>[] { TreeTableModel.class, String.class });
		TreeTableCellRenderer tree = new TreeTableCellRenderer(model);
		JTreeTable table = new JTreeTable(tree);
		model.setTreeTable(table);

		assertSame(table, model.getTreeTable());
		assertSame(tree, table.getTree());
		assertEquals(2, table.getRowCount()); // root hidden, both cases collapsed
		// The root is hidden, so row 0 is "case 1"; expanding it shows upper.stl as row 1.
		tree.expandRow(0);
		assertEquals(3, table.getRowCount());

		// Column 1 is Comments, so the write goes through setComments on the node of row 1.
		table.setValueAt("needs a new scan", 1, 1);
		assertEquals("needs a new scan", stl.getComments());
		assertEquals("needs a new scan", table.getValueAt(1, 1));
		assertTrue(table.isCellEditable(1, 1));

		// Selecting a table row also selects the matching tree node.
		table.getSelectionModel().setSelectionInterval(1, 1);
		assertSame(stl, tree.getSelectionPath().getLastPathComponent());
	}
}
