package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches the certificate chain a directory (LDAP over SSL) server presents and stores it in the
 * trust store file "jssecacerts_&lt;host&gt;" of the working folder, which LDAPQuery then sets as
 * javax.net.ssl.trustStore. The store starts from the Java default trust store and uses the
 * default trust store password ("changeit").
 */
public class ServerCertificateTools {

	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private ServerCertificateTools() {
	}

	/**
	 * Connects to host:port, takes the server's certificate chain and adds each certificate to
	 * the trust store file of the host. Throws when the server cannot be reached or shows no
	 * certificate.
	 */
	public static void AddServerCertificate(String host, int port, boolean debug) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		File defaultStore = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		if (defaultStore.isFile()) {
			try (InputStream in = new FileInputStream(defaultStore)) {
				ks.load(in, STORE_PASSWORD);
			}
		} else {
			ks.load(null, STORE_PASSWORD);
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
		final X509Certificate[][] seen = new X509Certificate[1][];
		X509TrustManager recording = new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return defaultTm.getAcceptedIssuers();
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				defaultTm.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				seen[0] = chain;
				defaultTm.checkServerTrusted(chain, authType);
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { recording }, null);
		SSLSocketFactory factory = context.getSocketFactory();
		try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port)) {
			socket.setSoTimeout(10000);
			socket.startHandshake();
			if (debug) {
				RxLogWriter.LOG.debug("ServerCertificateTools: certificate of " + host + " is already trusted");
			}
		} catch (SSLException e) {
			if (debug) {
				RxLogWriter.LOG.debug("ServerCertificateTools: certificate of " + host + " not trusted yet: " + e.getMessage());
			}
		}
		X509Certificate[] chain = seen[0];
		if (chain == null) {
			throw new Exception("No server certificate received from " + host + ":" + port);
		}
		for (int i = 0; i < chain.length; i++) {
			String alias = host + "-" + (i + 1);
			ks.setCertificateEntry(alias, chain[i]);
			if (debug) {
				RxLogWriter.LOG.debug("ServerCertificateTools: added " + chain[i].getSubjectX500Principal() + " as " + alias);
			}
		}
		try (OutputStream out = new FileOutputStream("jssecacerts_" + host)) {
			ks.store(out, STORE_PASSWORD);
		}
	}
}
