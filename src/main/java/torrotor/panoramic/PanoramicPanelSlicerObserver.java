package torrotor.panoramic;

import java.awt.image.BufferedImage;

/**
 * Callback for the panoramic slicer; implementers receive its latest image, width and slice.
 */
public interface PanoramicPanelSlicerObserver {
	
	/**
	 * Passes the last image produced by the panoramic slicer
	 * @param biDisplay
	 * @param width
	 * @param slice
	 */
	public void setLastImage(final BufferedImage biDisplay, final int width, final int slice);

}
