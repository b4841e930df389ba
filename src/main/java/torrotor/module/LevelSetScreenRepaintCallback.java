package torrotor.module;

/**
 * Called by a running level set segmentation whenever its current result should be shown.
 */
public interface LevelSetScreenRepaintCallback
{
	/**
	 * Takes no arguments, so the implementer must fetch the current result to show by itself.
	 */
	void repaintScreen();
}
