/*
 * Runs PixelMed's storage SCP dispatcher, which answers C-ECHO, on a free local port and sends an
 * echo to it with PMVerificationSOPClassSCU. The test expects the response logger to get exactly
 * one status, 0. A second test echoes to a port with no listener and expects a ConnectException.
 */
package com.lansazo.network;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;

import valroro.types.IDicomResponseLogger;

/**
 * Verification (C-ECHO) against a DICOM peer run on this machine (PixelMed's storage SCP, which
 * answers C-ECHO).
 */
public class PMVerificationSOPClassSCUTest {

	/**
	 * Keeps each status passed to reportStatus in call order and ignores log text.
	 */
	private static class Recorder implements IDicomResponseLogger {
		final List<Integer> m_Status = new ArrayList<Integer>();
		public void setLogText(String text) { }
		public void reportStatus(int status) { m_Status.add(status); }
	}

	@Test
	public void echoToLocalPeerSucceeds() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File folder = Files.createTempDirectory("scp").toFile();
		StorageSOPClassSCPDispatcher scp = new StorageSOPClassSCPDispatcher(port, "PEER", folder, null, null);
		Thread t = new Thread(scp);
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
		try {
			Recorder recorder = new Recorder();
			new PMVerificationSOPClassSCU("localhost", port, new String[] { "1.2.840.10008.1.2" }, "PEER", "TEST",
					0, recorder, null);
			assertEquals(1, recorder.m_Status.size());
			assertEquals(0, recorder.m_Status.get(0).intValue());
		} finally {
			// Shutting the dispatcher down in finally stops it even when an assertion fails.
			scp.shutdown();
		}
	}

	@Test(expected = java.net.ConnectException.class)
	public void echoWithoutPeerFails() throws Exception {
		// The probe socket is closed before the echo, so nothing listens on this port and the
		// connection is refused.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new PMVerificationSOPClassSCU("localhost", port, null, "PEER", "TEST", 0, null, null);
	}
}
