package torrotor.ui;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import serverstub.BaseProxyStub;
import serverstub.Store;
import telravex.model.ViewerData;

/**
 * Saving the lab order form: an order that Save could not hand to the CAD/CAM module keeps its
 * edits marked unsaved.
 */
public class CadCamOrderFormSaveTest {

	/**
	 * The form on the server stand-in, whose system files are the shipped report templates, with
	 * a way to press its Save button.
	 */
	private static class Form extends CadCamOrderForm {
		Form(File data) {
			super(null, null, null, new BaseProxyStub(new ViewerData(), new Store(data), data), null, null, null, false, false, null, null, null);
		}

		void save() {
			m_ButtonOK.doClick();
		}
	}

	@Test
	public void saveWithoutModuleKeepsEditsUnsaved() throws Exception {
		File data = Files.createTempDirectory("order").toFile();
		Form[] form = new Form[1];
		SwingUtilities.invokeAndWait(() -> {
			form[0] = new Form(data);
			form[0].m_notesTextArea.setText("Crown on 11, shade A2");
			form[0].save();
		});
		assertTrue("order marked saved although nothing was saved", form[0].m_order.isDirty());
		SwingUtilities.invokeAndWait(form[0]::dispose);
	}
}
