package sytavio.txplan;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import sytavio.model.Mouth;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Treatment;

/**
 * Shows in the chart the teeth of the plan tree row under the mouse: moving over a finding,
 * problem or treatment selects its teeth in the dental model; leaving the tree puts back the
 * selection the chart had before.
 */
public class ModelSelectionUpdater extends MouseAdapter
{
	private final JTree m_Tree;
	private final Mouth m_Model;
	private Object m_LastNode;
	private PlainSelection m_Saved;

	public ModelSelectionUpdater(JTree tree, Mouth model)
	{
		m_Tree = tree;
		m_Model = model;
	}

	/**
	 * @return the teeth of a tree row's node, null for a row without teeth
	 */
	static PlainSelection getSelection(Object o)
	{
		// A treatment's own teeth come first; otherwise a node's note gives them.
		if (o instanceof Treatment && ((Treatment) o).getSelection() != null)
			return ((Treatment) o).getSelection();
		if (o instanceof Node && ((Node) o).getNote() != null)
			return ((Node) o).getNote().getSelection();
		return null;
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		if (m_Model == null)
			return;
		TreePath path = m_Tree.getPathForLocation(e.getX(), e.getY());
		Object o = path == null ? null : path.getLastPathComponent();
		// Moving within the same row changes nothing, so the chart is not reset at every pixel.
		if (o == m_LastNode)
			return;
		m_LastNode = o;
		PlainSelection s = getSelection(o);
		// A row without teeth leaves the chart showing the last teeth shown.
		if (s == null || s.isEmpty())
			return;
		// Saved only once, before the first change, so it is the chart's selection from before the
		// tree took over; it is a clone, so later changes do not reach it.
		if (m_Saved == null && m_Model.getSelection() != null)
			m_Saved = (PlainSelection) m_Model.getSelection().getPlainSelection().clone();
		m_Model.setSelection(s);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// a click keeps the teeth of the clicked row selected
		TreePath path = m_Tree.getPathForLocation(e.getX(), e.getY());
		PlainSelection s = getSelection(path == null ? null : path.getLastPathComponent());
		if (s != null && !s.isEmpty())
			m_Saved = null;
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		m_LastNode = null;
		if (m_Model != null && m_Saved != null)
			m_Model.setSelection(m_Saved);
		m_Saved = null;
	}
}
