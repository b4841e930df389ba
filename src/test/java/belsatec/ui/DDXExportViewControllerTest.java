package belsatec.ui;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import org.junit.Assume;
import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.ddx.DDXServices;

/**
 * The DDX dialog in the full client.
 */
public class DDXExportViewControllerTest {

	/**
	 * "DDX portal hyperlink" of a chosen case hands the case's page to the host services of the
	 * client, which is the JavaFX Application the dialog takes it for.
	 */
	@Test
	public void portalHyperlinkOpensTheCasePageThroughTheClient() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		try {
			// The hyperlink goes through JavaFX, so the toolkit must be running. Starting it a
			// second time throws IllegalStateException.
			javafx.application.Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// another test of this run started JavaFX
		}
		DDXExportViewController dialog = new DDXExportViewController(new DDXServices("www.ddx.test", "key", "secret", "", 0), new RxClient(), null,
				"DDXExportView");
		// The field is private and is normally set by picking a case, so it is set through
		// reflection.
		Field chosen = DDXExportViewController.class.getDeclaredField("selectedCase");
		chosen.setAccessible(true);
		chosen.set(dialog, new CaseInfoModel("Doe,Ann", "lab1", "1003", ""));
		// The test passes if handing on the case page throws nothing. No result is asserted.
		dialog.hyperLinkPressed();
	}
}
