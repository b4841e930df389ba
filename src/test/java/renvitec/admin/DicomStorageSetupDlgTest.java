/*
 * Each test ticks one labelled check box in the setup dialog for AE 5, presses OK, and reads an
 * integer attribute from the AE that the proxy captured from updateDicomAe. A value of 1 shows
 * that the box's setting was saved. The dialog is built on the event thread and needs a display.
 */
package renvitec.admin;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.res.AdmText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

public class DicomStorageSetupDlgTest {

	/** Storage commitment (AE attribute 4, read by the DICOM storage dialog) is switched on in the storage AE's setup. */
	@Test
	public void setupSwitchesStorageCommitmentOn() throws Exception {
		assertEquals(1, saveWith(AdmText.L_SC_ENABLED).getIntAttrib(CDicomAe.ATS_SC_ENABLED));
	}

	@Test
	public void setupSwitchesSendingOfProcessedImagesOn() throws Exception {
		// Same path as the test above, here for the box that turns on sending processed images.
		assertEquals(1, saveWith(AdmText.L_SEND_WITH_PROCESSING).getIntAttrib(CDicomAe.ATS_SEND_PROCESSED_IMAGES));
	}

	/** Ticks the labelled box in the storage AE's setup, presses OK and returns the AE saved. */
	private CDicomAe saveWith(String label) throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DicomAe ae = new DicomAe();
		ae.setAeID(5);
		ae.setAeTitle("PEER");
		CDicomAe[] saved = new CDicomAe[1];
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> m.getName().equals("updateDicomAe") ? saved[0] = (CDicomAe) args[1] : null);
		SwingUtilities.invokeAndWait(() -> {
			DicomStorageSetupDlg dlg = new DicomStorageSetupDlg(null, null, "setup", proxy, new CDicomAe(ae, null, null));
			// If no button carries the label, box returns null and this line throws.
			box(dlg, label).setSelected(true);
			dlg.onOK();
		});
		return saved[0];
	}

	/**
	 * Searches the component tree depth first and returns the first button whose text equals the
	 * label, or null if none does.
	 */
	private static AbstractButton box(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			// Once a child container is found to hold the button, it is searched again to return
			// that button.
			if (child instanceof Container && box((Container) child, text) != null)
				return box((Container) child, text);
		}
		return null;
	}
}
