package sytavio.txplan;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Tree cell renderer that wraps a node's text (plain or HTML) to the visible width of the scroll
 * pane the tree sits in, so long findings and treatments show on several lines. Each tree level
 * is taken to be indented by childIndent pixels.
 */
@SuppressWarnings("serial")
public class MultiLineCellRenderer extends DefaultTreeCellRenderer
{
	private final JScrollPane m_ScrollPane;
	private final int m_ChildIndent;

	public MultiLineCellRenderer(JScrollPane scrollPane, int childIndent)
	{
		m_ScrollPane = scrollPane;
		m_ChildIndent = childIndent;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
	{
		int depth = 1;
		TreePath p = tree.getPathForRow(row);
		if (p != null)
			depth = p.getPathCount() - (tree.isRootVisible() ? 0 : 1);
		// Example: a 600 px viewport at depth 2 with childIndent 20 leaves 600 - 40 - 40 = 520 px
		// for the text.
		int width = (m_ScrollPane != null ? m_ScrollPane.getViewport().getWidth() : tree.getWidth())
				- depth * m_ChildIndent - 40;
		String text = value == null ? "" : value.toString();
		// At 50 px or less the text is passed on unwrapped.
		if (width > 50)
		{
			String style = "<body style=\"width:" + width + "px\">";
			if (text.regionMatches(true, 0, "<html>", 0, 6))
				text = "<html>" + style + text.substring(6);
			else
				text = "<html>" + style + text.replace("&", "&amp;").replace("<", "&lt;");
		}
		return super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, hasFocus);
	}
}
