package ralradex.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An input stream that can be passed in RMI calls: in the sending process it reads from the
 * wrapped stream; when it is serialized the rest of that stream is written with it (in chunks),
 * and the receiving process reads those bytes.
 */
public class SerializableRmiInputStream extends InputStream implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int CHUNK = 65536;

	/**
	 * Default serialization leaves this out; writeObject sends the bytes instead and readObject
	 * sets it.
	 */
	private transient InputStream m_In;

	/**
	 * Wraps the stream that will be read (and closed) by the receiver.
	 */
	public SerializableRmiInputStream(InputStream in) {
		m_In = in;
	}

	@Override
	public int read() throws IOException {
		return m_In.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return m_In.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return m_In.available();
	}

	@Override
	public void close() throws IOException {
		m_In.close();
	}

	/**
	 * After the default fields, the rest of the wrapped stream follows as chunks of up to 65536
	 * bytes. Each chunk is an int length and then its bytes, and a -1 ends the list. The wrapped
	 * stream is closed even when reading fails, so this object can be serialized only once.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		byte[] buf = new byte[CHUNK];
		int n;
		try {
			while ((n = m_In.read(buf)) > 0) {
				out.writeInt(n);
				out.write(buf, 0, n);
			}
		} finally {
			m_In.close();
		}
		out.writeInt(-1);
	}

	/**
	 * The receiver keeps all chunks in memory until the -1 marker and then reads them from a byte
	 * array. A large stream therefore costs its full size in heap.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		int n;
		while ((n = in.readInt()) >= 0) {
			byte[] buf = new byte[n];
			in.readFully(buf);
			bos.write(buf);
		}
		m_In = new ByteArrayInputStream(bos.toByteArray());
	}
}
