package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/**
 * The line profile of a line drawn across a rectangle of 200 on 40 shows 40, then 200 over
 * the rectangle's width, then 40, one value per pixel of the line.
 */
public class LineProfileDlgTest {

	@Test
	public void profileAcrossRectangleShowsItsValues() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		BufferedImage gray = new BufferedImage(800, 600, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = gray.createGraphics();
		g.setColor(new Color(40, 40, 40));
		g.fillRect(0, 0, 800, 600);
		g.setColor(new Color(200, 200, 200));
		// The rectangle covers x 300 to 499 and y 200 to 399, so row 300 crosses it.
		g.fillRect(300, 200, 200, 200);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(gray, "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		ImageView view = new ImageView(new CDecodedImage(info, png.toByteArray()));
		SwingUtilities.invokeAndWait(() -> {
			// as ImageControl opens it when a profile line is let go: from (250, 300) to (550, 300)
			BufferedImage profile = ImageTools.getProfileFromImage(view.getViewImage().getImage(), 250, 300, 550, 300);
			JFrame owner = new JFrame();
			owner.setVisible(true);
			LineProfileDlg dlg = new LineProfileDlg(owner, null, null, profile, view, null, false);
			// Each value is the gray level divided by 256, so 40 reads as 40/256 and 200 reads as
			// 200/256.
			assertEquals(40 / 256f, dlg.m_ResultHisto[49], 1e-6);
			assertEquals(200 / 256f, dlg.m_ResultHisto[50], 1e-6);
			assertEquals(200 / 256f, dlg.m_ResultHisto[249], 1e-6);
			assertEquals(40 / 256f, dlg.m_ResultHisto[250], 1e-6);
			assertEquals(301, dlg.m_ResultHisto.length);
			dlg.dispose();
			owner.dispose();
		});
	}
}
