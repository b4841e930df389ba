/*
 * Decodes a PNG-encoded gray image through CDecodedImage. It then adds an invert operation to the
 * image's CImage chain and regenerates the image. One marked pixel is checked before and after.
 */
package sellemex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import sellemex.typesg.ImageInfo;

/**
 * Decoding an image and replaying its processing chain (CImageOp, regenerateImage).
 */
public class CDecodedImageChainTest {

	private static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	@Test
	public void invertOpIsReplayedOnTheDecodedImage() throws Exception {
		BufferedImage src = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
		// Pixel (2,3) is set to 40 and all others stay 0, which gives one value to follow through
		// decoding and inversion.
		src.getRaster().setSample(2, 3, 0, 40);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		CDecodedImage cdi = new CDecodedImage(info, png(src));
		BufferedImage decoded = cdi.getImage();
		assertNotNull(decoded);
		assertEquals(40, decoded.getRaster().getSample(2, 3, 0));

		// Op code 4 with status 1 inverts here: 40 reads back as 255 - 40 = 215. The op goes onto
		// the CImage chain directly, so regenerateImage must run before getImage shows it.
		CImageOp invert = new CImageOp(4);
		invert.setStatus(1);
		cdi.getCImage().addImageOp(invert);
		cdi.regenerateImage();
		assertEquals(255 - 40, cdi.getImage().getRaster().getSample(2, 3, 0));
	}
}
