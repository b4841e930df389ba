/*
 * Ties segment tools to a Swing tree whose nodes may be bone segments. The tree's current
 * selection decides which segment a tool edits, and this model also holds the active tool.
 */
package torrotor.surgery;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import ralradex.tools.RxLogWriter;

import sellemex.types.CBoneSegment;

public class SegmentSelectionModel {
	JTree tree_;
	
	SegmentModificationTool m_SegmentModificationTool;
	
	public SegmentSelectionModel(JTree tree) {
		tree_ = tree;
	}
	
	/**
	 * Null when nothing is selected or the selected node is not a CBoneSegment.
	 */
	CBoneSegment getSelectedSegment() {
		CBoneSegment selectedSegment = null;
		final TreePath selectedPath = tree_.getSelectionPath();
	    Object selectedNode = null;
	    if (selectedPath != null) {
	    	selectedNode = selectedPath.getLastPathComponent();
	    }
		if (selectedNode != null && selectedNode instanceof CBoneSegment) {
			RxLogWriter.LOG.debug("SelectedNode: " + selectedNode);
			selectedSegment = (CBoneSegment)selectedNode;
		}
		
		return selectedSegment;
	}
	
	/**
	 * Returns the tree model's root only if it is a CBoneSegment, otherwise null.
	 */
	public CBoneSegment getRoot() {
		final Object r = tree_.getModel().getRoot();
		if (r != null && r instanceof CBoneSegment)
			return (CBoneSegment)r;
		else
			return null;
	}
	
	void setSegmentModificationTool(SegmentModificationTool smt) {
		m_SegmentModificationTool = smt;
	}
	
	SegmentModificationTool getSegmentModificationTool() {
		return m_SegmentModificationTool;
	}
}
