package sellemex.iclient;

/**
 * action and offset are plain ints whose meaning is set by whoever fires offSetChanged.
 */
public interface IOffsetListener {
	/**
	 * test change offset
	 * @param action
	 * @param offset
	 */
	public void offSetChanged(int action, int offset);
}
