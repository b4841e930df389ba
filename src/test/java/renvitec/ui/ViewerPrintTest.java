/*
 * Opens two all-black 800 by 600 images in the frame and prints them while the test thread looks
 * for the print preview dialog. It reads the page image from the first label in the preview. The
 * border must be white, and the dark pixels must cover more than a tenth of the page. The preview
 * is then closed through its cancel button and the window disposed.
 */
package renvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import ralradex.res.RxText;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;
import telravex.ui.RxViewer;

/**
 * The viewer prints its open images: they are laid out together on one page, inside the
 * margins, and the page is shown in the print preview, from which it goes to the printer.
 */
public class ViewerPrintTest {

	/**
	 * Filling the image black makes every image pixel count toward the dark share checked on the
	 * page.
	 */
	private static CDecodedImage blackImage(int id) throws Exception {
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 800, 600);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageID(id);
		info.setPatientID(11);
		info.setImageType(4);
		info.setImageFormat("png");
		return new CDecodedImage(info, png.toByteArray());
	}

	/**
	 * Depth-first search for the first component of the given type; with a null text any instance
	 * matches, otherwise only an AbstractButton with exactly that text. Returns null when nothing
	 * matches.
	 */
	private static Component find(Container c, Class<?> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))))
				return k;
			if (k instanceof Container) {
				Component f = find((Container) k, type, text);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	@Test
	public void openImagesArePrintedOnOnePage() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		CDecodedImage[] images = { blackImage(1), blackImage(2) };
		// A one-element array lets the lambda store the frame, because a lambda can only capture
		// effectively final locals.
		MainImageFrame[] frame = new MainImageFrame[1];
		JFrame window = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			RxViewer viewer = new RxViewer(new String[] { "-no3d" });
			frame[0] = new MainImageFrame(new JFrame(), viewer.getImagingProxy(), viewer.getBaseProxy(), null, viewer);
			window.add(frame[0].getMainPanel());
			window.setSize(1000, 700);
			window.setVisible(true);
			frame[0].setPatient(MainImageFrameGridTest.patient());
			for (CDecodedImage image : images)
				frame[0].addImageToFrame(image);
			window.validate();
		});
		// invokeLater returns at once, so the test thread goes on to search for the preview while
		// printing runs on the event thread.
		SwingUtilities.invokeLater(() -> frame[0].wsPrint(window, MainImageFrameGridTest.patient(), null, null));

		JDialog preview = null;
		// Polls about 10 seconds, 100 times at 100 ms, for a showing JDialog whose title starts
		// with "Image ".
		for (int i = 0; i < 100 && preview == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith("Image "))
					preview = (JDialog) w;
		}
		assertNotNull("print preview", preview);
		JLabel pageLabel = (JLabel) find(preview.getContentPane(), JLabel.class, null);
		// Assumes the label's icon is an ImageIcon holding a BufferedImage; anything else fails
		// the cast.
		BufferedImage page = (BufferedImage) ((ImageIcon) pageLabel.getIcon()).getImage();

		// white paper with the margins free, the two black images on it
		assertEquals(Color.WHITE.getRGB(), page.getRGB(2, page.getHeight() / 2));
		// Pixels two in from the left edge and two up from the bottom lie in the margins, so both
		// must be white.
		assertEquals(Color.WHITE.getRGB(), page.getRGB(page.getWidth() / 2, page.getHeight() - 2));
		// The low byte of getRGB is the blue channel, which equals the grey level for grey pixels.
		// For example, a page of 600 by 800 needs more than 48000 pixels below 40.
		int dark = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xff) < 40)
					dark++;
		assertTrue("dark share " + dark, dark > page.getWidth() * page.getHeight() / 10);

		// The cancel button is found by its text RxText.L_CANCEL and clicked on the event thread.
		AbstractButton cancel = (AbstractButton) find(preview.getContentPane(), AbstractButton.class, RxText.L_CANCEL);
		SwingUtilities.invokeAndWait(cancel::doClick);
		SwingUtilities.invokeAndWait(window::dispose);
	}
}
