/*
 * Opens the levels dialog with null for its color arguments on a 64 by 48 gray image that is
 * encoded as PNG, wrapped in CDecodedImage and shown through an ImageView, then calls reset.
 * Nothing is asserted, so the test passes when reset and dispose finish on the event thread
 * without throwing.
 */
package belsatec.ui;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/**
 * The levels dialog opened without the color gradient.
 */
public class LevelsDlgTest {

	@Test
	public void resetWithoutColorsWorks() throws Exception {
		// The dialog and its owner frame need a display, so on a headless machine the test is
		// skipped, not failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		BufferedImage gray = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(gray, "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		ImageView view = new ImageView(new CDecodedImage(info, png.toByteArray()));
		SwingUtilities.invokeAndWait(() -> {
			JFrame owner = new JFrame();
			LevelsDlg dlg = new LevelsDlg(owner, null, null, view.getViewImage().getImage(), view, null, false);
			dlg.reset();
			dlg.dispose();
			owner.dispose();
		});
	}
}
