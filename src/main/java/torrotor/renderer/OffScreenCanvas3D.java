package torrotor.renderer;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;

/**
 * A Java3D canvas that renders into an image instead of the screen (snapshots, printing and
 * thumbnails). Its Screen3D must be given a size and physical size before rendering.
 */
public class OffScreenCanvas3D extends Canvas3D
{
	public OffScreenCanvas3D(GraphicsConfiguration gc, boolean offScreen)
	{
		super(gc, offScreen);
	}

	/**
	 * Renders one frame of width x height and returns it.
	 */
	public BufferedImage doRender(int width, int height)
	{
		// A new image and buffer on every call; the ARGB image backs the RGBA component.
		BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bImage);
		setOffScreenBuffer(buffer);
		renderOffScreenBuffer();
		// renderOffScreenBuffer only starts the frame; the image must not be read until rendering
		// has finished.
		waitForOffScreenRendering();
		return getOffScreenBuffer().getImage();
	}

	@Override
	public void postSwap()
	{
		// nothing to do after an off-screen frame
	}
}
