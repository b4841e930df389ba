package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Thumbnails of imported photos: a JPEG decodes to a 3-byte BGR image, which the JDK's bilinear
 * filter refuses; scaling it still gives the scaled picture. The rotate-and-scale image op (face
 * alignment) holds its angle in radians.
 */
public class ImageToolsScaleTest {

	@Test
	public void bilinearScaleOfBgrPhoto() {
		// TYPE_3BYTE_BGR is the type a decoded JPEG photo has.
		BufferedImage photo = new BufferedImage(800, 1000, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = photo.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 800, 1000);
		g.dispose();

		// Scaling by 0.2 turns 800x1000 into 160x200, and the centre pixel (80, 100) must stay
		// red.
		BufferedImage thumb = ImageTools.scaleImage(photo, 0.2, AffineTransformOp.TYPE_BILINEAR);

		assertEquals(160, thumb.getWidth());
		assertEquals(200, thumb.getHeight());
		assertEquals(Color.RED.getRGB(), thumb.getRGB(80, 100));
	}

	/**
	 * Jaw segmentation: the slice views scale the jaws' half transparent 4-byte ABGR cut
	 * images; the scaled image keeps their colour and transparency (the lower jaw showed not at all
	 * and the upper one opaque in another colour).
	 */
	@Test
	public void scaleKeepsAbgrColourAndAlpha() {
		BufferedImage cut = new BufferedImage(2, 2, BufferedImage.TYPE_4BYTE_ABGR);
		// 0x7f007f00 is half transparent green: alpha 127 and green 127.
		cut.setRGB(0, 0, 0x7f007f00);

		// At factor 4 with nearest neighbour, source pixel (0,0) fills result pixels 0 to 3. So
		// (1,1) keeps its value, while (6,6) comes from the transparent pixel (1,1) and is 0.
		BufferedImage scaled = ImageTools.scaleImage(cut, 4.0, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

		assertEquals(0x7f007f00, scaled.getRGB(1, 1));
		assertEquals(0, scaled.getRGB(6, 6));
	}

	@Test
	public void rotateAndScaleTakesRadians() {
		BufferedImage img = new BufferedImage(101, 101, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		// A 5x5 white square centred at (80, 50), 30 pixels right of the turning centre (50, 50).
		g.fillRect(78, 48, 5, 5);
		g.dispose();

		// π/2 read as radians is a quarter turn, moving the square to (50, 80). Read as degrees it
		// would barely move from (80, 50).
		BufferedImage turned = ImageTools.rotateAndScale(img, Math.PI / 2, 50, 50, 1.0, false, null);

		assertEquals(Color.WHITE.getRGB(), turned.getRGB(50, 80));
		assertEquals(Color.BLACK.getRGB(), turned.getRGB(80, 50));
	}
}
