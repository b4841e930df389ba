/*
 * Draws the held image stretched to exactly fill the object's position and size, read in points.
 * Nothing is drawn when no image is set or when either side is zero or negative.
 */
package belsatec.printing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A picture on the page, scaled to its size.
 */
public class PFImage extends PFPrintObject {

	private BufferedImage m_Image;

	public PFImage() {
	}

	public void setBufferedImage(BufferedImage image) {
		m_Image = image;
	}

	public BufferedImage getBufferedImage() {
		return m_Image;
	}

	@Override
	public void print(Graphics2D g) {
		if (m_Image == null) {
			return;
		}
		double x = m_Position.getX().getPoints();
		double y = m_Position.getY().getPoints();
		double w = m_Size.getWidth().getPoints();
		double h = m_Size.getHeight().getPoints();
		if (w <= 0 || h <= 0) {
			return;
		}
		// A copy of the graphics takes the translate and scale, so later objects drawn on g are
		// not shifted.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.translate(x, y);
		// Each axis is scaled separately, so the aspect ratio is not kept: a 200x100 pixel image
		// sized 144x72 points is scaled by 0.72 on both axes.
		g2.scale(w / m_Image.getWidth(), h / m_Image.getHeight());
		g2.drawImage(m_Image, 0, 0, null);
		g2.dispose();
	}
}
