package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the PlanarImage of Java Advanced Imaging (not served by any registry): holds the
 * image that JAI.create decoded. Only the members the project calls.
 */
public class PlanarImage {

	private final BufferedImage m_Image;

	PlanarImage(BufferedImage image) {
		m_Image = image;
	}

	public BufferedImage getAsBufferedImage() {
		return m_Image;
	}
}
