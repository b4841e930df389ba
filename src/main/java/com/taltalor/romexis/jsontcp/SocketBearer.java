/*
 * Adapts a java.net.Socket to IBearer, so JsonConnection can take its streams and close it. A null
 * socket reports not connected, gives null streams, and close does nothing.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket bearer wraps a TCP socket into a bearer format.
 *
 */
public class SocketBearer implements IBearer {

	protected final Socket m_base;
	

	
	public SocketBearer(Socket s)
	{
		m_base = s;
	}
	
	@Override
	public boolean isConnected() {
		// Socket.isConnected stays true after a connected socket is closed.
		return m_base == null ? false : m_base.isConnected();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return m_base == null ? null : m_base.getOutputStream();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return m_base == null ? null : m_base.getInputStream();
	}

	@Override
	public void close() throws IOException {
		if (m_base != null) {
			m_base.close();
		}
	}

}
