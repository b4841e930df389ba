/*
 * Starts DdxPortalStub as an HTTPS server on a free loopback port and trusts its keystore. It then
 * builds DDXServices from the practice1 key and secret in the accounts file that the stub writes.
 * A random token is translated before and after a proxied GET of the new-case page that carries
 * the token. The first answer holds error 13; the second has no error and a case that
 * DDXTools.parseNewCase reads, with the patient external id taken from the page query.
 */
package belsatec.ddx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpsServer;

import ddxstub.DdxPortalStub;

/**
 * Create new case: the case token given to the portal's new-case page translates to the case made
 * there (case_token_translate, polled as DDXServices.requestCaseTranslateNew does).
 */
public class DDXServicesCaseTokenTest {

	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void tokenTranslatesToTheCaseMadeWithIt() throws Exception {
		// a free loopback port below 32768: DDXServices keeps its proxy port as a short
		int port = 20000;
		// Scanning upward from 20000 stays below 32768 unless thousands of ports in a row are
		// taken; isFree only binds and closes, so the port can still be taken before the server
		// starts.
		while (!isFree(port))
			port++;
		File data = m_Tmp.newFolder("ddx");
		HttpsServer portal = DdxPortalStub.start(port, data);
		// These are JVM-wide settings, so both the DDXServices connections and the browser client
		// accept the certificate in the p12 written to the data folder; nothing here clears them
		// afterwards.
		System.setProperty("javax.net.ssl.trustStore", new File(data, "ddx-stub.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "ddxstub");
		Properties accounts = new Properties();
		try (InputStream in = new FileInputStream(new File(data, "accounts.properties"))) {
			accounts.load(in);
		}
		DDXServices ddx = new DDXServices("www.ddx.test", accounts.getProperty("practice1.key"), accounts.getProperty("practice1.secret"), "127.0.0.1", port);
		String token = UUID.randomUUID().toString();
		// Each translate answer is written to this file and then read back with XPath.
		String answer = new File(m_Tmp.getRoot(), "NewCase.xml").getPath();
		// not yet: error 13, poll again
		assertEquals(200, ddx.getCaseTokenTranslate(token, answer));
		assertEquals("13", DDXTools.evaluateFirstValue("//response/error", new InputSource(answer)));
		// the new-case page, opened as the browser does, through the portal as its proxy
		try (CloseableHttpClient browser = HttpClients.custom().setProxy(new HttpHost("127.0.0.1", port)).build()) {
			// The query carries last_name, external_id P7 and the same token, and the test later
			// expects P7 back in the translated case.
			assertEquals(200, browser.execute(new HttpGet("https://www.ddx.test/practice_portal/case_new?last_name=Doe&external_id=P7&token=" + token))
					.getStatusLine().getStatusCode());
		}
		assertEquals(200, ddx.getCaseTokenTranslate(token, answer));
		assertEquals("", DDXTools.evaluateFirstValue("//response/error", new InputSource(answer)));
		CCase made = DDXTools.parseNewCase(answer, new StringBuffer());
		assertEquals("1001", made.getCase_id());
		assertEquals("lab1", made.getLab_id());
		assertEquals("practice1", made.getPractice_id());
		assertEquals("P7", made.getPatient_external_id());
		portal.stop(0);
	}

	/**
	 * Binding on loopback with backlog 0 tests whether the port is free right now;
	 * try-with-resources releases it at once.
	 */
	private static boolean isFree(int port) {
		try (ServerSocket s = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
