/*
 * Client side of the single-instance check. requestOtherToClose connects through a TcpClient to
 * the fixed localhost port. When onConnection fires, the socket is wrapped in a JsonConnection and
 * the prepared close request is sent. Closures, errors and any reply JSON arrive in empty
 * callbacks, so this class reports no result to its caller.
 */
package com.taltalor.romexis.selfcheck;

import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.JsonConnection;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelfCheckClient implements TcpClient.Listener, JsonConnection.Listener {
	private static final Logger logger = LogManager.getLogger(SelfCheckClient.class);


	protected JsonConnection m_jsonConnection = null;

	protected final TcpClient m_tcpClient;
	protected int m_selfCheckPort = 0;
	protected final SelfCheck.Listener m_listener;
	/**
	 * Sent as the first message on each new connection. SelfCheck builds it with self_check set to
	 * request_close.
	 */
	protected final JsonObject m_closeRequest;

	public SelfCheckClient(SelfCheck.Listener listener, final int port, final JsonObject closeRequest) {
		m_selfCheckPort = port;
		m_listener = listener;
		// The TcpClient is given this object, so its connection outcomes arrive in the
		// onConnection, onConnectionClosed and onError methods below.
		m_tcpClient = new TcpClient(this);
		m_closeRequest = closeRequest;
	}

	// TcpClient.Listener
	@Override
	public void onConnection(Socket s) {
		logger.debug("Outbound self check connection");
		m_jsonConnection = new JsonConnection(this);
		m_jsonConnection.setBearer(new SocketBearer(s));
		try {
			// start must run before send. If either throws, the raw socket is closed directly
			// instead of through the JsonConnection.
			m_jsonConnection.start();
			m_jsonConnection.send(m_closeRequest);
		} catch (IOException e) {
			logger.catching(e);
			try {
				s.close();
			} catch (IOException e2) {
			}
		}
	}

	/**
	 * Connect to the already running instance and ask it to close
	 */
	public void requestOtherToClose() {
		// Uses the same host name and port that SelfCheck binds its server to.
		m_tcpClient.connect(new InetSocketAddress("localhost", m_selfCheckPort));
	}


	// TcpClient.Listener
	@Override
	public void onConnectionClosed(Socket s) {

	}

	// TcpClient.Listener
	@Override
	public void onError(Socket s, Exception e) {

	}

	// JsonConnection.Listener
	@Override
	public void handleJson(JsonObject data) {

	}

	// JsonConnection.Listener
	@Override
	public void closeConnection() throws IOException {

	}
}
