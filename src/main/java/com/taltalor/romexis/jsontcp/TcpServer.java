/*
 * Binds the server socket in the constructor, so a port that is already taken fails there with
 * IOException. start then runs a TcpConnectionAccepterThread that calls back into this object,
 * which forwards sockets and errors to the listener given to start. stop interrupts that thread
 * and closes the socket, which ends a blocked accept.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpServer implements TcpConnectionAccepterThread.Listener {
	private static final Logger logger = LogManager.getLogger(TcpServer.class);

	private final ServerSocket m_serverSocket;

	protected TcpConnectionAccepterThread m_connectionAccepterThread = null;
	private Listener m_listener = null;

	public TcpServer(InetAddress bindAddress, int port) throws IOException {
		// A backlog of 0 makes ServerSocket use its default queue length.
		m_serverSocket = new ServerSocket(port, 0, bindAddress);
	}

	public void start(Listener listener) {
		logger.trace("TcpServer start");
		// A second start while running is ignored, and its listener is not stored.
		if (m_connectionAccepterThread != null)
			return;
		m_listener = listener;
		m_connectionAccepterThread = new TcpConnectionAccepterThread(m_serverSocket, this);
		m_connectionAccepterThread.start();
	}

	public void stop() {
		logger.trace("TcpServer stop");
		if (m_connectionAccepterThread != null) {
			m_connectionAccepterThread.interrupt();
			m_connectionAccepterThread = null;
		}
		try {
			// The socket cannot be reopened. A start after stop gets a new accepter whose accept
			// fails at once and reports through onError.
			m_serverSocket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void acceptConnection(Socket socket) {
		m_listener.onConnection(socket);
	}

	@Override
	public void acceptError(Exception e) {
		m_listener.onError(e);
	}

	public interface Listener {
		void onConnection(Socket s);

		void onError(Exception e);
	}
}
