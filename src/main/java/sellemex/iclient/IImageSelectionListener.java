package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CImage;

/**
 * Receives the whole current selection as one list, not only the images that changed.
 */
public interface IImageSelectionListener {

	/**
	 * Called if the selection of selected Images changes
	 */
	public void selectionChanged(LinkedList<CImage> listImage);
}
