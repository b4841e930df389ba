package sellemex.surgery;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/**
 * Moves objects between the bone segments of the surgery segment tree (drag and drop in the
 * tree, and the same moves started from the surgery operations).
 */
public interface ITreeTransferHandler {

	/**
	 * Moves the object (an annex) under the target segment.
	 */
	void moveObjectToTargetSegment(ISegmentTreeElem target, ISegmentTreeElem obj);

	/**
	 * Takes the overlay out of the 3D rendering and returns the listener it had.
	 */
	ISegmentChangeListener removeCSurfaceOverlayFromRendering(CSurfaceOverlay cso, boolean refreshListeners);

	/**
	 * Removes the node from its parent in the tree and returns that parent.
	 */
	CBoneSegment removeNodeFromCurrentParent(ISegmentTreeElem obj);

	/**
	 * Sets the nodes a following move removes from their old place.
	 */
	void setNodesToRemoveFromOutside(ISegmentTreeElem[] nodes);

	/**
	 * Forgets the nodes given to setNodesToRemoveFromOutside.
	 */
	void clearNodesToRemove();
}
