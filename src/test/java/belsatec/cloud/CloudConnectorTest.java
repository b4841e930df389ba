/*
 * Runs CloudConnector.checkCloudKeys against a local server started for each call, where the cloud
 * account already holds the public key "PUB" and the admin's working key is either absent or
 * conflicting. checkKeys builds the whole setup: it fills the server, writes a key file, replaces
 * the file chooser and starts a helper thread that answers every shown option dialog with its
 * first option. Each test then reads the returned match code, and the import test also reads the
 * key stored on the server afterwards through m_Resources.
 */
package belsatec.cloud;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.RxConnection;
import belsatec.imodule.RxApplicationAdapter;

import ralradex.tools.CloudTools;
import ralradex.tools.Obfuscator;

import sellemex.iserver.ICloudConnectionProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.typesg.User;

/**
 * Cloud sign-in keys of a user, on the server stand-in.
 */
public class CloudConnectorTest {

	/**
	 * With no working key and the key file picked, answering yes to the import gives KEYS_MATCH,
	 * and the server's copy of the admin's person then holds "PUB".
	 */
	@Test
	public void yesToImportForAccountWithKeysImportsThem() throws Exception {
		assertEquals(CloudConnector.KEYS_MATCH, checkKeys(null, true));
		assertEquals("PUB", m_Resources.getCUser(m_Resources.getUser(m_Admin)).getCPerson().getPublicKey());
	}

	/**
	 * A working key "OTHER" conflicts with the account's "PUB"; with the file choice cancelled,
	 * the keys stay unmatched.
	 */
	@Test
	public void cancelledImportOverConflictingKeysDoesNotMatch() throws Exception {
		assertEquals(CloudConnector.KEYS_DONT_MATCH, checkKeys("OTHER", false));
	}

	/**
	 * Set by checkKeys so a test can query the same server after the check has run.
	 */
	private IResourceProxy m_Resources;
	/**
	 * Only its username is set, in checkKeys, where it serves as the lookup key for getUser.
	 */
	private final User m_Admin = new User();

	/**
	 * The admin's working key against the account's key "PUB" in the cloud, with the first choice
	 * of every question taken; the key file is picked, or the file choice is cancelled.
	 */
	private int checkKeys(String workingKey, boolean pickFile) throws Exception {
		// Binding port 0 yields a free port number; the socket is closed at once so the server can
		// bind that port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The temp directory holds both the server's data folder and the key file.
		File tmp = Files.createTempDirectory("cloudkeys").toFile();
		serverstub.ServerMain.main(new String[] { String.valueOf(port), new File(tmp, "server").getPath() });
		// Both the resource proxy and the cloud connection proxy come from this one session.
		RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(port), "cloud-keys");
		IResourceProxy resources = connection.getSession().getProxy(IResourceProxy.class);
		m_Resources = resources;
		// A one-element array lets the adapter's getCloudServices, written before the facade
		// exists, return the facade assigned below.
		CloudServicesProxyFacade[] cloud = new CloudServicesProxyFacade[1];
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public IResourceProxy getResourceProxy() {
				return resources;
			}

			public CloudServicesProxyFacade getCloudServices() {
				return cloud[0];
			}
		};
		cloud[0] = new CloudServicesProxyFacade(app, connection.getSession().getProxy(ICloudConnectionProxy.class));
		// The facade is marked as signed in as admin before the account's key is stored for that
		// user.
		cloud[0].setAuthenticated("admin", "admin", null, null);
		cloud[0].setUsersPublicKey("PUB", "admin"); // the account's keys, made on another workstation
		File keys = new File(tmp, "keys.txt");
		// Writes the pair PUB:PRIV through the wrapping stream; this is the file browseFile hands
		// back when pickFile is true.
		try (OutputStream out = new Obfuscator.Crypt(new FileOutputStream(keys))) {
			out.write("PUB:PRIV".getBytes());
		}
		m_Admin.setUsername("admin");
		// Cloud credentials on the admin's person match the authenticated account, so the
		// connector compares this person's working key with the account's.
		CUser admin = resources.getCUser(resources.getUser(m_Admin));
		admin.getCPerson().setCloudUserName("admin");
		admin.getCPerson().setCloudPassword(CloudTools.encryptCloudUserPassword("admin"));
		// A null working key means the admin has no key yet.
		admin.getCPerson().setPublicKey(workingKey);
		CloudConnector connector = new CloudConnector(null, app) {
			// Replaces the file dialog: returns the key file path, or null for a cancelled choice.
			protected String browseFile(String header, boolean export) {
				return pickFile ? keys.getPath() : null;
			}
		};
		connector.setUser(admin);
		// Every 200 ms it finds showing JOptionPane dialogs and, on the event thread, sets each
		// one's value to its first custom option, or to YES_OPTION when the pane has none, so
		// checkCloudKeys can go on past each question.
		Thread yes = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						SwingUtilities.invokeLater(() -> pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : JOptionPane.YES_OPTION));
					}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon it cannot keep the JVM alive.
		yes.setDaemon(true);
		yes.start();
		try {
			return connector.checkCloudKeys(true);
		} finally {
			// Interrupting ends the sleep and so the thread, whether the check returned or threw.
			yes.interrupt();
		}
	}
}
