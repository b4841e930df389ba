/*
 * Builds two AEs, ARCHIVE (ID 5) with attribute type 30 set to 1 and STORAGE (ID 7) without it. A
 * global setting registered in between names AE 7 as the default storage AE. The dialog is built
 * and its OK is pressed on the event thread, with a proxy whose updateDicomAe returns its second
 * argument. The test then checks the dialog's selection and the storage AE's attribute 30.
 */
package renvitec.admin;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

/**
 * Choosing the DICOM AEs that store images automatically.
 */
public class AutoStorageConfigDlgTest {

	/** With an AE already storing automatically, OK leaves the image storage AE out of auto storage. */
	@Test
	public void imageStorageAeStaysOutBesideAnActiveAutoStorageAe() throws Exception {
		// The dialog needs a display, so the test is skipped on headless machines.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DicomAeAttrib pan = new DicomAeAttrib();
		pan.setAttribType(30);
		pan.setIntValue(1);
		ArrayList<CDicomAe> aes = new ArrayList<CDicomAe>();
		aes.add(ae(5, "ARCHIVE", pan));
		aes.add(ae(7, "STORAGE", null));
		GlobalSetting imageStorage = new GlobalSetting();
		imageStorage.setSKey(RxSettings.KEY_GN_DICOM_DEFAULT_STORAGE_AE);
		imageStorage.setIntValue(7);
		// The setting is static state, and the finally block removes it so that later tests do not
		// see it.
		RxSettings.addGlobalSetting(imageStorage);
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> m.getName().equals("updateDicomAe") ? args[1] : null);
		AutoStorageConfigDlg[] dlg = new AutoStorageConfigDlg[1];
		try {
			// invokeAndWait builds the dialog on the event thread and blocks until OK has run.
			SwingUtilities.invokeAndWait(() -> {
				dlg[0] = new AutoStorageConfigDlg(null, aes, proxy, null);
				dlg[0].onOK();
			});
		} finally {
			RxSettings.removeGlobalSetting(imageStorage);
		}
		assertEquals(1, dlg[0].getSelectedAEs().size());
		// Checks STORAGE, the second AE in the list, which the global setting marks as the default
		// storage AE.
		assertEquals(0, aes.get(1).getIntAttrib(30));
	}

	private static CDicomAe ae(int id, String title, DicomAeAttrib attrib) {
		DicomAe ae = new DicomAe();
		ae.setAeID(id);
		ae.setAeTitle(title);
		LinkedList<DicomAeAttrib> attribs = new LinkedList<DicomAeAttrib>();
		if (attrib != null)
			attribs.add(attrib);
		return new CDicomAe(ae, attribs, null);
	}
}
