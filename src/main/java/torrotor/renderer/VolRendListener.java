package torrotor.renderer;

/**
 * Told by the volume rendering behaviours and controls when the view or the image settings of
 * the rendered volume change.
 */
public interface VolRendListener
{
	/** The eye point moved, so the slice stack may have to turn to another axis. */
	void eyePtChanged();

	/** Size of the rendered volume on screen. */
	double calcRenderSize();

	/**
	 * Called with the new contrast and brightness whenever either setting changes.
	 */
	void updateContrastAndBrightness(int contrast, int brightness);

	void updateSharpen(int sharpen);
}
