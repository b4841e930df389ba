/*
 * Loads the clinical content from a classpath resource and renames the "extraction" menu item
 * through a field editor bound to its menu text. It then builds a stand-alone dental record over
 * the same content object and rebuilds its menu buttons the way the Test tab does. The tree, the
 * field editor and the record share one RootDesc, so the rename reaches the record only through
 * that shared object. The two helpers walk Swing containers and the content tree depth first,
 * returning the first match or null.
 */
package sytavio.menueditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.ui.DentalRecord;

/**
 * A menu text changed in the editor's tree (its "Menu Text" field editor) shows in the Test
 * tab's stand-alone dental record once its buttons are laid out again, and charting the renamed
 * item writes a note with the new text.
 */
public class ContentEditorTestTabTest
{
	/**
	 * Depth-first search that returns the first component of the given type. A non-null text adds
	 * a second condition: the component must be a JButton with exactly that label, so a text
	 * search never matches any other kind of component.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && (text == null || k instanceof JButton && text.equals(((JButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container)
			{
				T f = find((Container) k, type, text);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * Walks the content tree down from the given path and returns the path to the first
	 * DentalMenuItem whose toString equals the text. Each child is reached through getChildAt with
	 * the tree, and the result is null when nothing matches.
	 */
	private static DragableTree.Path path(DragableTree tree, DragableTree.Path at, String menuText)
	{
		if (at.node instanceof DentalMenuItem && menuText.equals(at.node.toString()))
			return at;
		for (int i = 0; i < at.node.getChildCount(); i++)
		{
			DragableTree.Path p = path(tree, new DragableTree.Path(at, at.node.getChildAt(tree, i), true), menuText);
			if (p != null)
				return p;
		}
		return null;
	}

	@Test
	public void renamedMenuItemIsChartedInTheTestTab() throws Exception
	{
		// Skipped rather than failed where no display exists, since the record's UI is built on a
		// new JFrame.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		RootDesc root;
		try (InputStream in = DentalRecord.class.getResourceAsStream("/romexis-clinical-content.xml"))
		{
			root = RootDesc.readFromStream(in);
		}
		// Runs once after reading, before the tree and the record are built over the content.
		root.postReadProcessing(root);
		final RootDesc content = root;
		SwingUtilities.invokeAndWait(() -> {
			DragableTree tree = new DragableTree(content, new UndoManager(new JMenuItem(), new JMenuItem()), false);
			FieldEditor menuText = new FieldEditor(tree, "Menu Text", DentalMenuItem.class, "m_MenuText");
			tree.setSelection(path(tree, new DragableTree.Path(null, content, true), "extraction"));
			find(menuText, JTextField.class, null).setText("surgical extraction");

			DentalRecord dr = new DentalRecord(true, content, null);
			dr.createUI(new JFrame());
			dr.setPatient(null);
			// what the Test tab does when it is shown
			JPanel p = dr.getMenuButtonsPanel();
			// Old buttons are removed first, so the rebuilt panel holds only buttons created from
			// the renamed content.
			p.removeAll();
			content.createUserInterface(dr, content, p, false);
			content.getClinicalConditionRoot().clearConditions();
			content.getClinicalConditionRoot().init();

			dr.getModel().toggleSelection(ToothSiteType.TOOTH_26);
			find(p, JButton.class, "Treatments").doClick();
			// The old label must be gone from the current menu, which shows that the rebuilt
			// buttons read the new menu text.
			assertNull(find(dr.getModel().getCurrentMenu(), JButton.class, "extraction"));
			find(dr.getModel().getCurrentMenu(), JButton.class, "surgical extraction").doClick();
			assertEquals("surgical extraction", dr.getDentalNotesMgr().getDentalNotes().getFirst().asString(content, true));
		});
	}
}
