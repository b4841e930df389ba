package sellemex.types;

import java.util.ArrayList;

/**
 * Marks imaging objects which are part of a segmentation tree.
 */
public interface ISegmentTreeElem 
{
	/**
	 * @return The child elements
	 */
	ArrayList<ISegmentTreeElem> getChildren();
	
	/**
	 * Go along all leafs and add them to the specified list
	 * @param leafs
	 */
	void getLeafsRecursive(ArrayList<ISegmentTreeElem> leafs);
	
	/**
	 * @return Whether this element is a leaf
	 */
	boolean isLeaf();
	
	/**
	 * Implementations define what is returned when the node is not found below this element.
	 */
	ISegmentTreeElem findParentOfNodeRecursively(ISegmentTreeElem node);
}
