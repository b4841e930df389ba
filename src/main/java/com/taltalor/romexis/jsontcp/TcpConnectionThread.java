/*
 * Opens one outbound TCP connection on its own thread and reports the outcome to a
 * TcpClient.Listener. A connected socket goes to onConnection, an unconnected result to
 * onConnectionClosed, and a failure to onError after the socket has been closed.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnectionThread extends Thread {

	static protected final int DEFAULT_TIMEOUT_MS = 5000; // 5 secs
	protected final InetSocketAddress m_address;
	protected final TcpClient.Listener m_listener;
	final protected Socket m_socket;

	public TcpConnectionThread(final InetSocketAddress address, final TcpClient.Listener listener) {
		super("ConnectionThread to " + address.toString());
		m_address = address;
		m_listener = listener;
		m_socket = new Socket();
	}

	@Override
	public void run() {
		try {
			// Blocks for up to 5000 ms. A timeout or refusal surfaces as an IOException and takes
			// the onError path.
			m_socket.connect(m_address, DEFAULT_TIMEOUT_MS);
			if (m_socket.isConnected()) {
				m_listener.onConnection(m_socket);
			} else {
				// Not connected, so make sure the socket is closed
				try {
					m_socket.close();
				} catch (IOException e) {
				}
				m_listener.onConnectionClosed(m_socket);
			}
		} catch (IOException e) {
			try {
				m_socket.close();
			} catch (IOException ignored) {
			}
			if (m_listener != null) {
				m_listener.onError(m_socket, e);
			}
		}
	}
}
