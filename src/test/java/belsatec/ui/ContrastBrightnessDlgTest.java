package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sellemex.types.CImageOp;

/**
 * The contrast and brightness dialog that the image control opens.
 */
public class ContrastBrightnessDlgTest {

	/**
	 * A diagonal drag changes contrast and brightness together, and OK hands both on.
	 */
	@Test
	public void diagonalDragKeepsTheBrightnessChange() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final CImageOp[] accepted = new CImageOp[1];
		SwingUtilities.invokeAndWait(() -> {
			JFrame owner = new JFrame();
			ContrastBrightnessDlg dlg = new ContrastBrightnessDlg(owner, null, true, new IAdjustListener() {
				public void adjustmentAccepted(CImageOp cimageOp) {
					accepted[0] = cimageOp;
				}
				public void adjustmentRejected() {}
				public void repaintFrame() {}
			}, new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), null, null, false);
			// This drags 10 across and 5 down. The asserts below expect brightness 10 and contrast
			// 5 from it.
			dlg.mouseDragged(10, 5);
			dlg.onOK();
			owner.dispose();
		});
		// Both values must reach the listener. Losing one of them on a diagonal drag would fail
		// one of these two checks.
		assertEquals(5, accepted[0].getContrast());
		assertEquals(10, accepted[0].getBrightness());
	}
}
