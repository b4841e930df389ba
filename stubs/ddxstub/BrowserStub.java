// Stands in for the web browser that the client opens the DDX portal's pages in
// (java.awt.Desktop.browse): registered by browser.sh as the desktop's handler of http and https
// links, it fetches the page through the portal stand-in (as its proxy), as a browser would, and
// appends the address, the HTTP status and the page to <folder>/browser.log.
package ddxstub;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * {@code java -cp target/classes ddxstub.BrowserStub PORT FOLDER URL}: PORT and FOLDER are the portal
 * stand-in's (its proxy port and its data folder, whose certificate store the page is trusted through).
 */
public class BrowserStub {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		System.setProperty("javax.net.ssl.trustStore", new File(folder, "ddx-stub.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", DdxPortalStub.STORE_PASSWORD);
		HttpURLConnection c = (HttpURLConnection) new URL(args[2])
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]))));
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		try (FileWriter log = new FileWriter(new File(folder, "browser.log"), StandardCharsets.UTF_8, true)) {
			log.write(new Date() + " " + args[2] + "\n" + status + " " + page + "\n");
		}
	}
}
