package sellemex.cadcam;

/**
 * The main view of a lab order; dialogs that add restorations ask it to refresh its list.
 */
public interface IOrderMainview {

	/**
	 * Called after restorations were added so the view lists them.
	 */
	void updateRestorationList();
}
