/*
 * Starts a server in-process on a free local port, with storage in a temporary directory, and
 * opens one client session to it. An administrator then logs in through one facade, adds a contact
 * and sends a case. A second facade on the same session logs in as the newly registered user and
 * reads that case back. The final check compares the downloaded package with the bytes that were
 * written.
 */
package belsatec.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;

import belsatec.client.RxConnection;
import belsatec.imodule.RxApplicationAdapter;

import sellemex.iserver.ICloudConnectionProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.SerializableCloudCaseList;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.User;

/**
 * Through the client's cloud facade and the server's cloud proxies (stand-in), a cloud
 * login with a wrong password is refused, a contact is kept, and a case sent by one user (case,
 * content XML, package) is listed for its receiver, who downloads the same package.
 */
public class CloudServicesProxyFacadeTest {

	@Test
	public void caseSentByOneUserIsReceivedByTheOther() throws Exception {
		// Port 0 lets the operating system choose a free port, which is released when the try
		// block closes so the server can bind it.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File tmp = Files.createTempDirectory("cloud").toFile();
		// The server takes the port and a storage directory as its two arguments, and it must be
		// listening before the connection below is made.
		serverstub.ServerMain.main(new String[] { String.valueOf(port), new File(tmp, "server").getPath() });
		RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(port), "cloud-test");
		IResourceProxy resources = connection.getSession().getProxy(IResourceProxy.class);
		Person labPerson = new Person();
		labPerson.setFirstName("Lara");
		labPerson.setLastName("Labmaker");
		User lab = new User();
		lab.setUsername("lab");
		// The stored password is run through RxCr.crypt, while the receiver later logs in with the
		// plain text "labpw".
		lab.setPassword(belsatec.tools.RxCr.crypt("labpw"));
		resources.insertUser(new CUser(new CPerson(labPerson, new LinkedList<>(), new LinkedList<>()), lab, new LinkedList<>(), null));
		RxApplicationAdapter app = new RxApplicationAdapter();

		CloudServicesProxyFacade sender = new CloudServicesProxyFacade(app, connection.getSession().getProxy(ICloudConnectionProxy.class));
		assertEquals(401, sender.setAuthenticated("admin", "wrong", null, null).getHttpStatusCode());
		assertEquals(200, sender.setAuthenticated("admin", "admin", null, null).getHttpStatusCode());
		sender.setOrUpdateContact("Lara Labmaker", "lab", "Lab", "Oulu", 1);
		// The contact's alternate email is the username "lab", the second argument above.
		assertEquals("lab", sender.getContactList().get(0).getAltEmail());

		// nanoTime keeps the package name distinct between runs.
		String name = "CASE-" + System.nanoTime() + ".zip";
		File pkg = new File(tmp, name);
		byte[] data = "case package".getBytes();
		Files.write(pkg.toPath(), data);
		// The content XML is named after the package, with ".xml.crypt" appended.
		File xml = new File(tmp, name + ".xml.crypt");
		Files.write(xml.toPath(), "<case/>".getBytes());
		assertEquals(200, sender.createCase(name, "lab", 1, "C-1", null, "pw", "n", "d", false, false, false, null, true, "uuid", false, false, false)
				.getHttpStatusCode());
		assertEquals(200, sender.setXMLFile(name, xml.getPath()));
		CCloudCase sent = new CCloudCase();
		sent.setFileName(name);
		sent.setReceiverEmail("lab");
		assertEquals(200, sender.exportFileWS(sent, pkg.getPath(), false));

		CloudServicesProxyFacade receiver = new CloudServicesProxyFacade(app, connection.getSession().getProxy(ICloudConnectionProxy.class));
		assertEquals(200, receiver.setAuthenticated("lab", "labpw", null, null).getHttpStatusCode());
		SerializableCloudCaseList cases = receiver.getCloudCasesBaseList();
		// Only the one case sent above should be listed for this user.
		assertEquals(1, cases.size());
		CCloudCaseBase received = cases.get(0);
		assertTrue(received.isReceivingCase());
		assertEquals(name, received.getFileName());
		// The listed base case is wrapped with the facade's status label map before it is
		// imported.
		assertEquals(200, receiver.importFileWS(new CCloudCase(received, CloudServicesProxyFacade.STATUS_LABELS_MAP)));
		File downloaded = receiver.streamFileFromServerToClient(name);
		assertArrayEquals(data, Files.readAllBytes(downloaded.toPath()));
		downloaded.delete();
	}
}
