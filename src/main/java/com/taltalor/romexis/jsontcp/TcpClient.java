package com.taltalor.romexis.jsontcp;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TcpClient creates the connection to the server.
 * The creation starts a connection creation thread,
 * which would stop after the connection is created.
 * 
 *
 */
public class TcpClient {

	/**
	 * Default timeout 5 secs
	 */
	protected static final int DEFAULT_TIMEOUT_MS = 5000;
	
	
	/**
	 * Listens to the incoming TCP clients
	 *
	 */
	public interface Listener{
		
		/**
		 * Called if a client is opened
		 * @param s
		 */
		public void onConnection( Socket s);
		
		/**
		 * Called if client closes the connection
		 * @param s
		 */
		public void onConnectionClosed( Socket s);
		
		
		/**
		 * Called if socket connection encounters an error
		 * @param s
		 * @param ex
		 */
		public void onError(Socket s, Exception ex);
		
	}
	
	protected final Listener m_listener;
	
	public TcpClient(Listener listener) 
	{
		m_listener = listener;
	}
	

	/**
	 * Creates a connection to the given address.
	 * The method returns immediately, but calls either 'onConnection' or 'onError' of
	 * client listener.
	 * 
	 * @param address
	 */
	public void connect(InetSocketAddress address) {
		// Each call starts a new TcpConnectionThread and returns at once. Outcomes reach the
		// listener given to the constructor.
		TcpConnectionThread ct = new TcpConnectionThread(address, m_listener);
		ct.start();
	}
	
}
