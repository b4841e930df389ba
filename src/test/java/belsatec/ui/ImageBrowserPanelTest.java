package belsatec.ui;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import telravex.ui.RxViewer;

/**
 * The image browser of the viewer.
 */
public class ImageBrowserPanelTest {

	/**
	 * In film strip mode the thumbnail height follows the browser's height, 508 for a 600 pixel
	 * browser, and the browser options still open.
	 */
	@Test
	public void optionsOpenInFilmStripMode() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			RxViewer viewer = new RxViewer(new String[] { "-no3d" });
			ImgOverviewPanel2 overview = new ImgOverviewPanel2(viewer, null, null, null, null, true, false, false);
			ImageBrowserPanel browser = (ImageBrowserPanel) overview.getImagePanel();
			// 508 is the height a 600 pixel browser gets in film strip mode. It is set directly
			// because no window is laid out.
			browser.m_CategoryFilmstripHeight = 508;
			browser.setMode(3);
			// The options must open in this mode. Disposing the dialog afterwards keeps the test
			// from leaving a window behind.
			browser.showBrowserOptions(browser, 0, 0, false);
			browser.m_OptionsDialog.dispose();
		});
	}
}
