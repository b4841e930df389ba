package torrotor.ui;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;

/**
 * Saving the lab order form: an order that Save could not hand to the CAD/CAM module keeps its
 * edits marked unsaved.
 */
public class CadCamOrderFormSaveTest {

	/** A server whose system files are the report templates shipped under sysfiles/. */
	private static class TemplateServer extends BaseProxyAdapter {
		TemplateServer() {
			super(new ViewerData());
		}

		@Override
		public byte[] getSysFile(String fileName) throws Exception {
			try (InputStream in = getClass().getResourceAsStream("/sysfiles/" + fileName)) {
				return in == null ? null : in.readAllBytes();
			}
		}
	}

	/** The form with a way to press its Save button. */
	private static class Form extends CadCamOrderForm {
		Form() {
			super(null, null, null, new TemplateServer(), null, null, null, false, false, null, null, null);
		}

		void save() {
			m_ButtonOK.doClick();
		}
	}

	@Test
	public void saveWithoutModuleKeepsEditsUnsaved() throws Exception {
		Form[] form = new Form[1];
		SwingUtilities.invokeAndWait(() -> {
			form[0] = new Form();
			form[0].m_notesTextArea.setText("Crown on 11, shade A2");
			form[0].save();
		});
		assertTrue("order marked saved although nothing was saved", form[0].m_order.isDirty());
		SwingUtilities.invokeAndWait(form[0]::dispose);
	}
}
