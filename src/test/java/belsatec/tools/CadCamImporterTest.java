/*
 * Starts serverstub.ServerMain on a free port with its data folder in a temp directory, connects
 * with RxConnection and logs in. The proxies, user and workstation are wrapped in an
 * RxApplicationAdapter for CadCamImporter. A case folder with one inventory line and one binary
 * STL is imported for a new patient while user.home points at the temp directory. The result is
 * read back through the imaging proxy: one case image of type 9/130 holding zip data, and one
 * model linked to it by attribute 625. Then an XML order of subtype 140 is saved under the case
 * and must be found by CadCamCaseFactory.
 */
package belsatec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;

import belsatec.client.RxConnection;
import belsatec.imodule.RxApplicationAdapter;

import ralradex.iserver.IBaseProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import vallanix.module.LoginModule;

/**
 * A CAD/CAM case folder (inventory and STL models) imported for a patient against the
 * server stand-in becomes the case image the CAD/CAM module's case tree lists (type 9/130, named
 * from the inventory), with the zipped case as its data and each model as an STL image under it; a
 * lab order saved under the case is found as its order.
 */
public class CadCamImporterTest {

	/** A binary STL of one tetrahedron (the model loader reads binary STL only). */
	private static void writeStl(File f) throws Exception {
		// These are the four corners of a tetrahedron with 9 unit edges along the axes, and its
		// four faces as index triples into v.
		float[][] v = { { 0, 0, 0 }, { 9, 0, 0 }, { 0, 9, 0 }, { 0, 0, 9 } };
		int[][] t = { { 0, 2, 1 }, { 0, 1, 3 }, { 0, 3, 2 }, { 1, 2, 3 } };
		// Binary STL layout, little-endian: an 80 byte header, a 4 byte triangle count, then 50
		// bytes per triangle (12 floats of 4 bytes plus a 2 byte attribute), so 84 + 50 * 4 = 284
		// bytes.
		ByteBuffer b = ByteBuffer.allocate(84 + 50 * t.length).order(ByteOrder.LITTLE_ENDIAN);
		byte[] header = new byte[80];
		// Only the first 12 bytes of the 80 byte header hold text; the rest stays zero.
		System.arraycopy("binary model".getBytes(), 0, header, 0, 12);
		b.put(header).putInt(t.length);
		for (int[] tr : t) {
			// Each facet starts with a zero normal, followed by its three corners.
			b.putFloat(0).putFloat(0).putFloat(0);
			for (int i : tr)
				b.putFloat(v[i][0]).putFloat(v[i][1]).putFloat(v[i][2]);
			// The 2 byte attribute count that closes each facet is left at zero.
			b.putShort((short) 0);
		}
		Files.write(f.toPath(), b.array());
	}

	@Test
	public void caseFolderBecomesACaseWithItsModels() throws Exception {
		int port;
		// Port 0 lets the system choose a free port, which is closed again so the server can bind
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File tmp = Files.createTempDirectory("cadcam").toFile();
		serverstub.ServerMain.main(new String[] { String.valueOf(port), new File(tmp, "server").getPath() });
		RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(port), "cadcam-test");
		IResourceProxy resources = connection.getSession().getProxy(IResourceProxy.class);
		IImagingProxy imaging = connection.getSession().getProxy(IImagingProxy.class);
		IBaseProxy base = connection.getSession().getProxy(IBaseProxy.class);
		// The returned workstation Device is used for login, for the adapter, and for its device
		// id when the order is inserted.
		Device ws = resources.setClientName("cadcam-test");
		CUser user = LoginModule.login(resources, ws, "admin", "admin");
		RxApplicationAdapter app = new RxApplicationAdapter() {
			@Override public IImagingProxy getImagingProxy() { return imaging; }
			@Override public IResourceProxy getResourceProxy() { return resources; }
			@Override public IBaseProxy getBaseProxy() { return base; }
			@Override public CUser getCurrentUser() { return user; }
			@Override public Device getClientWorkstation() { return ws; }
		};
		solmetra.typesg.Person person = new solmetra.typesg.Person();
		person.setFirstName("Cara");
		person.setLastName("Cadtest");
		CPatient patient = resources.insertCPatient(new CPatient(person, new solmetra.typesg.Address()));

		// SCAN01 also appears as its own argument to the import call.
		File caseDir = new File(tmp, "restorations/SCAN01");
		new File(caseDir, "stl").mkdirs();
		try (PrintWriter w = new PrintWriter(new File(caseDir, "inventory.txt"))) {
			// The import turns this inventory line into the case name, which is read back as
			// "crown" from string attribute 1101.
			w.println("[tracking_name] - crown");
		}
		writeStl(new File(caseDir, "stl/upper.stl"));

		String home = System.getProperty("user.home");
		// The importer's work folder is derived from user.home; restoring it in finally keeps
		// later tests on the real home folder even if the import throws.
		System.setProperty("user.home", tmp.getPath()); // the importer's work folder
		CImage caseImage;
		LinkedList<CImage> models = new LinkedList<>();
		try {
			// The import fills models with the model images, and the single STL gives exactly one.
			caseImage = new CadCamImporter(null).importCadcamContentsFromDiskForPatient(app, patient, models, caseDir.getPath(), "SCAN01", true);
		} finally {
			System.setProperty("user.home", home);
		}
		assertNotNull(caseImage);
		assertEquals(1, models.size());

		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(9);
		query.setImageSubType(130);
		// Filtering on patient, type 9 and subtype 130 must find exactly the one case image.
		LinkedList<ImageInfo> cases = imaging.getImageInfos(query);
		assertEquals(1, cases.size());
		CImage stored = imaging.getCImage(cases.getFirst(), false, false);
		assertEquals("crown", stored.getStringAttrib(1101));
		byte[] zip = imaging.getOrigImageData(stored);
		// The data must start with the ZIP signature bytes P and K.
		assertTrue(zip.length > 4 && zip[0] == 'P' && zip[1] == 'K');
		CImage model = imaging.getCImage(models.getFirst().getImageInfo(), false, false);
		// Attribute 625 on the model holds the case image's id, which is what links the model
		// under the case.
		assertEquals(stored.getImageID(), model.getAttrib(625).getIntValue());
		// The model file upper.stl gives the name Upper in string attribute 2.
		assertEquals("Upper", model.getStringAttrib(2));

		// a lab order saved under the case (XML, subtype 140) is the one child the case tree lists as its order
		sellemex.typesg.ImageInfo orderInfo = new sellemex.typesg.ImageInfo();
		orderInfo.setImageType(9);
		orderInfo.setImageSubType(140);
		orderInfo.setImageFormat("xml");
		orderInfo.setPatientID(patient.getPersonID());
		CImage order = new CImage(orderInfo, "<order/>".getBytes());
		// Setting attribute 625 to the case id makes the order a child of the case.
		order.replaceAttribute(625, stored.getImageID());
		// insertImage returns the stored order, whose id is compared below.
		order = sellemex.tools.ImageTools.insertImage(imaging, patient, null, order, "<order/>".getBytes(), ws.getDeviceID(), false);
		// Asking for the case's children of subtype 140 must return exactly this one order.
		java.util.ArrayList<CImage> orders = vallanix.tools.CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(imaging, stored, 140);
		assertEquals(1, orders.size());
		assertEquals(order.getImageID(), orders.get(0).getImageID());
	}
}
