package sellemex.surgery;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import sellemex.types.CBoneSegment;
import sellemex.types.ISegmentTreeElem;

/**
 * Tree model of the surgery segment tree: the root bone segment, its child segments and their
 * annexes (models, screws, landmark lists and landmarks), as ISegmentTreeElem nodes.
 */
public class SegmentTreeModel implements TreeModel {

	private final CBoneSegment m_Root;
	private final EventListenerList m_Listeners = new EventListenerList();

	public SegmentTreeModel(CBoneSegment root) {
		m_Root = root;
	}

	@Override
	public Object getRoot() {
		return m_Root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		ArrayList<ISegmentTreeElem> children = ((ISegmentTreeElem) parent).getChildren();
		// An index out of range gives null instead of an exception.
		return children != null && index >= 0 && index < children.size() ? children.get(index) : null;
	}

	@Override
	public int getChildCount(Object parent) {
		ArrayList<ISegmentTreeElem> children = ((ISegmentTreeElem) parent).getChildren();
		return children == null ? 0 : children.size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((ISegmentTreeElem) node).isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// the nodes are not edited in the tree
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// -1 is what TreeModel expects for a child that is not found.
		if (parent == null || child == null) {
			return -1;
		}
		ArrayList<ISegmentTreeElem> children = ((ISegmentTreeElem) parent).getChildren();
		return children == null ? -1 : children.indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		m_Listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		m_Listeners.remove(TreeModelListener.class, l);
	}

	/**
	 * Tells the views that the whole tree may have changed.
	 */
	public void refreshTree() {
		if (m_Root == null) {
			return;
		}
		// An event for the root alone makes the views reload the whole tree.
		TreeModelEvent e = new TreeModelEvent(this, new Object[] { m_Root });
		for (TreeModelListener l : m_Listeners.getListeners(TreeModelListener.class)) {
			l.treeStructureChanged(e);
		}
	}

	/**
	 * Removes the node from its parent. A landmark inside a landmark list is taken out of the
	 * list; other nodes are removed by their parent segment. Returns the segment the node was
	 * removed from (the owner of the list for a landmark), or null when the node is not in the
	 * tree.
	 */
	public CBoneSegment removeNodeFromParent(ISegmentTreeElem node) {
		if (m_Root == null || node == null) {
			return null;
		}
		// The root has no parent here, so removing the root finds nothing, removes nothing and
		// returns null.
		ISegmentTreeElem parent = m_Root.findParentOfNodeRecursively(node);
		CBoneSegment owner = null;
		if (parent instanceof CBoneSegment) {
			owner = (CBoneSegment) parent;
			owner.removeChild(node);
		} else if (parent instanceof SegmentAnnex) {
			// A second search finds the segment that holds the landmark list.
			ISegmentTreeElem listOwner = m_Root.findParentOfNodeRecursively(parent);
			if (listOwner instanceof CBoneSegment) {
				owner = (CBoneSegment) listOwner;
				// the segment deletes the landmark's annotation
				owner.removeChild(node);
			}
			// The landmark leaves the list even when no owning segment was found.
			parent.getChildren().remove(node);
		}
		// Listeners are told even when nothing was removed.
		refreshTree();
		return owner;
	}

	/**
	 * All annexes of the type anywhere in the tree (landmarks inside landmark lists included).
	 */
	public ArrayList<ISegmentTreeElem> getAllSegmentAnnexes(SegmentAnnex.Type type) {
		ArrayList<ISegmentTreeElem> result = new ArrayList<ISegmentTreeElem>();
		if (m_Root != null) {
			collect(m_Root, type, result);
		}
		return result;
	}

	private void collect(ISegmentTreeElem node, SegmentAnnex.Type type, ArrayList<ISegmentTreeElem> result) {
		// The node is matched before its children are searched, so landmarks inside landmark lists
		// are found too.
		if (node instanceof SegmentAnnex && ((SegmentAnnex) node).getType() == type) {
			result.add(node);
		}
		ArrayList<ISegmentTreeElem> children = node.getChildren();
		if (children != null) {
			for (ISegmentTreeElem child : children) {
				collect(child, type, result);
			}
		}
	}
}
