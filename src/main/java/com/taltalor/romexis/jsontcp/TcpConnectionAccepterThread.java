/*
 * Runs a blocking accept loop on a given server socket in its own thread, handing each accepted
 * socket to the listener. The loop ends on interrupt or on the first IOException, which is passed
 * to acceptError. Either way the server socket is then closed in the finally block. With a null
 * server socket the thread only logs and returns.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Listens for connections and accepts them
public class TcpConnectionAccepterThread extends Thread {
	private static final Logger logger = LogManager.getLogger(TcpConnectionAccepterThread.class);


	protected final ServerSocket m_serverSocket;
	protected final Listener m_listener;

	public TcpConnectionAccepterThread(ServerSocket serverSocket, Listener listener) {
		m_serverSocket = serverSocket;
		m_listener = listener;
	}

	@Override
	public void run() {
		Socket socket = null;
		if (m_serverSocket != null) {
			logger.trace("Connection accepter run, port " + m_serverSocket.getLocalPort());
			try {
				// The interrupt flag is only checked between accepts, and interrupted() clears it.
				// A thread blocked in accept wakes only when the server socket is closed, which
				// throws an IOException into the catch below.
				while (!interrupted()) {
					socket = m_serverSocket.accept();
					if (socket != null)
						m_listener.acceptConnection(socket);
				}
			} catch (IOException e) {
				logger.debug("Error " + e.toString());
				// One accept failure ends the whole loop, so the listener sees at most one error
				// per thread.
				m_listener.acceptError(e);
			} finally {
				logger.trace("Connection accepter shut down");
				try {
					m_serverSocket.close();
				} catch (IOException e) {
				}
			}
		} else {
			logger.debug("Connection accepter run without server socket, aborting");
		}
	}

	public interface Listener {
		void acceptConnection(Socket socket);

		void acceptError(Exception e);
	}

}
