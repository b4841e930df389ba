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

	@Test
	public void yesToImportForAccountWithKeysImportsThem() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File tmp = Files.createTempDirectory("cloudkeys").toFile();
		serverstub.ServerMain.main(new String[] { String.valueOf(port), new File(tmp, "server").getPath() });
		RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(port), "cloud-keys");
		IResourceProxy resources = connection.getSession().getProxy(IResourceProxy.class);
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
		cloud[0].setAuthenticated("admin", "admin", null, null);
		cloud[0].setUsersPublicKey("PUB", "admin"); // the account's keys, made on another workstation
		File keys = new File(tmp, "keys.txt");
		try (OutputStream out = new Obfuscator.Crypt(new FileOutputStream(keys))) {
			out.write("PUB:PRIV".getBytes());
		}
		User q = new User();
		q.setUsername("admin");
		CUser admin = resources.getCUser(resources.getUser(q));
		admin.getCPerson().setCloudUserName("admin");
		admin.getCPerson().setCloudPassword(CloudTools.encryptCloudUserPassword("admin"));
		CloudConnector connector = new CloudConnector(null, app) {
			protected String browseFile(String header, boolean export) {
				return keys.getPath();
			}
		};
		connector.setUser(admin);
		Thread yes = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
						SwingUtilities.invokeLater(() -> ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION));
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		yes.setDaemon(true);
		yes.start();

		assertEquals(CloudConnector.KEYS_MATCH, connector.checkCloudKeys(true));
		yes.interrupt();
		assertEquals("PUB", resources.getCUser(resources.getUser(q)).getCPerson().getPublicKey());
	}
}
