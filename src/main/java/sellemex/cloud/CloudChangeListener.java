package sellemex.cloud;

/**
 * Listener told about changes of cloud cases (state, progress).
 */
public interface CloudChangeListener {

	/**
	 * Receives one event per reported change of a case.
	 */
	void cloudChangeActionPerformed(CloudChangeEvent event);
}
