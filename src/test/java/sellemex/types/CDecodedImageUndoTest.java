/*
 * Adds an invert op through CDecodedImage.addImageOp, which applies it at once, then undoes it.
 * The test expects the decoded pixels back and nothing left to undo.
 */
package sellemex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import sellemex.typesg.ImageInfo;

/**
 * An adjustment added the way the image window adds it (addImageOp), then undone.
 */
public class CDecodedImageUndoTest {

	@Test
	public void adjustmentIsAppliedAndUndone() throws Exception {
		BufferedImage src = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
		src.getRaster().setSample(2, 3, 0, 40);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(src, "png", bos);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		CDecodedImage cdi = new CDecodedImage(info, bos.toByteArray());
		assertEquals(40, cdi.getImage().getRaster().getSample(2, 3, 0));

		// Unlike adding to the CImage chain, this call updates the image without a regenerateImage
		// call: 40 reads 215 straight after it.
		cdi.addImageOp(new CImageOp(CImageOp.OP_INVERT, null), false);
		assertEquals(255 - 40, cdi.getImage().getRaster().getSample(2, 3, 0));

		// undo returns true when there was an op to take back; with only one op added,
		// getLastUndoable is null afterwards.
		assertTrue(cdi.undo());
		assertNull(cdi.getLastUndoable());
		assertEquals(40, cdi.getImage().getRaster().getSample(2, 3, 0));
	}
}
