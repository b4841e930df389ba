package com.taltalor.romexis.selfcheck;

import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.JsonConnection;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single-instance guard: the first process to bind the port owns it, and later ones connect to it
 * and send a close request.
 */
public class SelfCheck implements TcpServer.Listener, JsonConnection.Listener {
	private static final Logger logger = LogManager.getLogger(SelfCheck.class);

	/*
	 * SelfCheck works by a socket that is opened onto a fixed port on localhost. If
	 * the port is already opened, it means that there is a duplicate process. In
	 * this case, the existing process can be asked to close itself.
	 *
	 * Just to make it sure that that protocol is really our protocol, we make a
	 * simple protocol, that communicates in JSON
	 */
	protected static final String KEY_SELF_CHECK_COMMAND = "self_check";
	/**
	 * The full request is {"self_check":"request_close"}.
	 */
	protected static final String SELF_CHECK_REQUEST_CLOSE = "request_close";

	protected int m_selfCheckPort = 0;
	protected TcpServer m_tcpServer = null;
	protected final SelfCheckClient m_selfCheckClient;
	protected JsonConnection m_jsonConnection = null;

	protected final Listener m_listener;

	public SelfCheck(Listener listener, final int port) {
		m_listener = listener;
		m_selfCheckPort = port;
		JsonObject jo = new JsonObject();
		jo.addProperty(KEY_SELF_CHECK_COMMAND, SELF_CHECK_REQUEST_CLOSE);
		// The client is built even if this process ends up owning the port.
		m_selfCheckClient = new SelfCheckClient(listener, port, jo);
	}

	/**
	 * Check if the port is already opened, ie if this app is already running
	 *
	 * @return true if the port could not be opened
	 */
	public boolean isAlreadyRunning() {
		try {
			// Any IOException counts as "already running", including a failed localhost lookup or
			// the port being held by an unrelated program.
			m_tcpServer = new TcpServer(InetAddress.getByName("localhost"), m_selfCheckPort);
			// On success this process holds the port until close().
			m_tcpServer.start(this);
			return false;
		} catch (IOException e) {
			logger.debug(e.toString());
			return true;
		}
	}

	/**
	 * Ask the other process to close
	 */
	public void requestOtherToClose() {
		m_selfCheckClient.requestOtherToClose();
	}

	/**
	 * Close the socket. Do this on the application exit so that the port is free
	 * for other instances
	 */
	public void close() {
		// Only the listening socket is stopped; an open inbound JsonConnection is not closed here.
		if (m_tcpServer != null) {
			m_tcpServer.stop();
		}
	}


	// TcpServer.Listener
	@Override
	public void onConnection(Socket s) {
		logger.debug("Inbound self check connection");
		// Each inbound connection replaces m_jsonConnection, so the close calls in handleJson act
		// on the latest one.
		m_jsonConnection = new JsonConnection(this);
		m_jsonConnection.setBearer(new SocketBearer(s));
		try {
			m_jsonConnection.start();
		} catch (IOException e) {
			logger.catching(e);
			try {
				s.close();
			} catch (IOException e2) {
			}
		}
	}

	// TcpServer.Listener
	@Override
	public void onError(Exception e) {
		logger.debug("Self check connection error: " + e.toString());
	}


	// JsonConnection.Listener
	@Override
	public void handleJson(JsonObject data) {
		logger.debug("Inbound self check json");
		try {
			// Gson returns null for a missing key, so getAsString then throws; the catch below
			// closes the connection.
			String command = data.get(KEY_SELF_CHECK_COMMAND).getAsString();
			if (SELF_CHECK_REQUEST_CLOSE.equals(command)) {
				m_listener.selfCheckRequestClose();
				// We don't close here, the application is expected to close us

			} else {
				logger.debug("Unknown message, closing self check socket");
				m_jsonConnection.close();
			}
		} catch (Exception e) {
			logger.catching(e);
			try {
				m_jsonConnection.close();
			} catch (IOException e2) {
			}
		}
	}

	// JsonConnection.Listener
	@Override
	public void closeConnection() throws IOException {
		// Only logs.
		logger.debug("Self check closeConnection");
	}


	// Allows the user to check when the other has closed
	public interface Listener {
		void selfCheckRequestClose(); // the other instance wants this application to close

		void selfCheckOtherHasClosed();   // the other instance has been closed, so we can continue
	}
}
