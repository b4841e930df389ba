package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mailstub.SmtpServerStub;

/**
 * The mail tool's job, as its main runs it with a host, a sender and a recipient: an HTML mail
 * reaches the SMTP server on that host (the mail stand-in on this machine, on the SMTP port the
 * tool uses; skipped when that port cannot be taken). The main ends the process, so it runs in
 * its own JVM.
 */
public class CEmailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void demoMailReachesTheServer() throws Exception {
		// If port 25 cannot be bound, the test is skipped instead of failing.
		try (ServerSocket probe = new ServerSocket(25)) {
			// free
		} catch (IOException e) {
			Assume.assumeNoException(e);
		}
		File folder = tmp.newFolder("mail");
		// serve() blocks, so it runs on a daemon thread that ends with the test run.
		Thread server = new Thread(() -> {
			try {
				new SmtpServerStub(25, folder).serve();
			} catch (IOException e) {
				// the port closes with the test run
			}
		});
		server.setDaemon(true);
		server.start();
		Thread.sleep(300);

		// main ends the process, so it runs in a child JVM with the same classpath. Its arguments
		// are host, sender and recipient, and inheritIO puts its output in the test log.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CEmail.class.getName(), "127.0.0.1", "clinic@example.com",
				"lab@example.com").inheritIO().start();
		// The 60-second bound keeps a stuck send from hanging the build, and exit value 0 means
		// main completed.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());

		File[] mails = folder.listFiles((d, n) -> n.endsWith(".eml"));
		assertEquals(1, mails.length);
		// ISO-8859-1 maps every byte to a character, so reading the mail never fails on its
		// encoding.
		String mail = new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(mail.contains("lab@example.com"));
		assertTrue(mail.contains("Subject: Testing Java mail"));
	}
}
