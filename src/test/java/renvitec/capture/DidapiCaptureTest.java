package renvitec.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import branovo.DidapiWrapper;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.User;
import belsatec.client.RxConnection;
import sellemex.iserver.IImagingProxy;
import zendania.rmissl.RMISSLClientSocketFactory;

/**
 * X-ray capture through DIDAPI: the panoramic capture dialog selects the sensor, waits for
 * the exposure, and stores the sensor's image for the patient on the server (its stand-in). Runs
 * where the DIDAPI library (the stand-in of stubs/branovo/native) is on java.library.path.
 */
public class DidapiCaptureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void panoramicExposureIsStoredForThePatient() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DidapiWrapper didapi;
		// Without the DIDAPI native library the constructor throws UnsatisfiedLinkError, and the
		// test is then skipped rather than failed.
		try {
			didapi = new DidapiWrapper();
		} catch (UnsatisfiedLinkError e) {
			Assume.assumeNoException(e);
			return;
		}
		// The test goes on only when Initialize returns 1.
		assertEquals(1, didapi.Initialize(new short[1]));

		// the imaging proxy of the server stand-in on this machine
		int port;
		// Port 0 lets the system choose a free port. The socket is closed again so that the server
		// started next can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		serverstub.ServerMain.main(new String[] { String.valueOf(port), tmp.newFolder("server").getPath() });
		// This must be set before the RxConnection below is created, so that its connection is
		// made without SSL.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		IImagingProxy proxy = new RxConnection("127.0.0.1", String.valueOf(port), "capturetest").getSession().getProxy(IImagingProxy.class);
		Person person = new Person();
		person.setPersonID(7);
		person.setFirstName("Pia");
		person.setLastName("Pantest");
		person.setExternalID("PX-7");
		CPatient patient = new CPatient(person, new Address());
		Person operator = new Person();
		operator.setPersonID(1);
		CUser user = new CUser(new CPerson(operator, null, null), new User(), null, null);

		DidapiCapturePanDlg[] dlg = new DidapiCapturePanDlg[1];
		// the dialog saves the exposure as <java.io.tmpdir>LastExp.tif
		String tmpdir = System.getProperty("java.io.tmpdir");
		// The trailing separator is needed because the dialog appends LastExp.tif directly to this
		// value. The finally block restores the old value, even when the dialog throws.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath() + File.separator);
		try {
			SwingUtilities.invokeAndWait(() -> {
				dlg[0] = new DidapiCapturePanDlg(new JFrame(), "Pan", proxy, patient, false, null, user, 1, null, didapi,
						(short) 1, (short) 0, false, true);
				// modal: returns when the dialog has stored the exposure and closed itself
				dlg[0].setVisible(true);
			});
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		// The test treats a return value of 0 as a completed capture.
		assertEquals(0, dlg[0].getReturnValue());
		LinkedList<CDecodedImage> images = dlg[0].getImages();
		assertEquals(1, images.size());

		ImageInfo query = new ImageInfo();
		query.setPatientID(7);
		LinkedList<ImageInfo> stored = proxy.getImageInfos(query);
		assertEquals(1, stored.size());
		assertEquals(1, stored.get(0).getImageType());
		assertTrue(stored.get(0).getImageSize() > 0);
		didapi.Exit();
	}
}
