package com.sun.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the SeekableStream of the JAI codec library (not served by any registry): an
 * input stream over the whole content of the wrapped stream, which can be read from any
 * position. Only the members the project calls.
 */
public class SeekableStream extends InputStream {

	private final byte[] m_Data;
	private int m_Pos;

	private SeekableStream(byte[] data) {
		m_Data = data;
	}

	/**
	 * Reads the stream to its end and returns a seekable stream over its bytes.
	 *
	 * @param canSeekBackwards kept for the original's signature; the bytes are always buffered
	 */
	public static SeekableStream wrapInputStream(InputStream in, boolean canSeekBackwards) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return new SeekableStream(bos.toByteArray());
	}

	/** Moves the read position. */
	public void seek(long pos) {
		m_Pos = (int) Math.max(0, Math.min(m_Data.length, pos));
	}

	@Override
	public int read() {
		return m_Pos < m_Data.length ? (m_Data[m_Pos++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (m_Pos >= m_Data.length) {
			return -1;
		}
		int n = Math.min(len, m_Data.length - m_Pos);
		System.arraycopy(m_Data, m_Pos, b, off, n);
		m_Pos += n;
		return n;
	}
}
