package com.taltalor.romexis.solanna.tools;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A body that breaks off after a 200 answer reaches the listener as a failure.
 */
public class HttpMemoryRetrieverTest {

	@Test
	public void bodyThatBreaksOffIsReportedAsFailed() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// a chunked body that stops without its last chunk, as when the connection drops
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[1000]);
			ex.getResponseBody().flush();
			throw new IOException("connection dropped");
		});
		server.start();
		try {
			AtomicInteger code = new AtomicInteger();
			CountDownLatch done = new CountDownLatch(1);
			HttpMemoryRetriever retriever = new HttpMemoryRetriever();
			retriever.setListener((responseCode, message, url, content, contentType) -> {
				code.set(responseCode);
				done.countDown();
			});
			retriever.retrieve("http://127.0.0.1:" + server.getAddress().getPort() + "/snapshot.jpg");
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertNotEquals(200, code.get());
		} finally {
			server.stop(0);
		}
	}
}
