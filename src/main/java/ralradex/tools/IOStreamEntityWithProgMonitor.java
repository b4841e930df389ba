/*
 * Wraps a file as both an Apache HttpClient entity and a JAX-RS StreamingOutput, copying it to an
 * output stream in 4096-byte chunks and reporting progress to an ITransferInfo listener. write and
 * writeTo share one copy loop. That loop uses the input stream opened by the constructor, or opens
 * the file if none is open. It then skips to the requested offset and closes both streams when
 * done. The input stream is shared state: getContent hands out the open one if present, and
 * writeTo nulls it after closing, so a later call reopens the file. The content length is the
 * caller-supplied size, not read from the file.
 */
package ralradex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import javax.ws.rs.core.StreamingOutput;

import org.apache.http.entity.AbstractHttpEntity;

public class IOStreamEntityWithProgMonitor extends AbstractHttpEntity implements StreamingOutput {
	public static final int CHUNK_SIZE = 4096;
	private InputStream inStream = null;
	protected final File file;
	private ITransferInfo listener;
	private long bytesOffset;
	private long transferredBytes;
	private String md5Hash;
	private long fileSize;

	public IOStreamEntityWithProgMonitor(final File file, final long bytesOffset, final String contentType, final ITransferInfo listener, final boolean initStream, final String md5Hash, final long fileSize) {
		super();

		// A missing file fails here, at construction, instead of later during the transfer.
		if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File must exist.");
		}
        this.file = file;
        this.md5Hash = md5Hash;
        this.fileSize = fileSize;

		// With initStream false, or when opening fails here (only logged), the stream is opened
		// later by writeTo or getContent.
		if (initStream) {
			try {

				this.inStream = new BufferedInputStream(new FileInputStream(file));

			} catch (FileNotFoundException e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		this.bytesOffset = bytesOffset;
		this.listener = listener;
		this.transferredBytes = 0L;

		setContentType(contentType);
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return this.fileSize;
	}

	public void setListener(final ITransferInfo listener) {
		this.listener = listener;
		RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar setListener DONE");
	}

	@Override
	public InputStream getContent() throws IOException {
		// Reuse the stream opened in the constructor, if any
		if (this.inStream != null) {
			// Hands out the shared stream; bytes a caller reads from it are gone for a following
			// writeTo, which reuses this same stream while it is non-null.
			return this.inStream;
		} else {
			return new BufferedInputStream(new FileInputStream(this.file));
		}
	}

	public String getMd5Hash() {
		return this.md5Hash;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void write(final OutputStream outstream) throws IOException {
		// The JAX-RS entry point goes through the same copy path as the HttpClient one.
		this.writeTo(outstream);
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		if (this.inStream == null) {
			this.inStream = new BufferedInputStream(new FileInputStream(file));
		}
		RxLogWriter.LOG.debug("Initialized stream for file: " + file);

		try {
			final byte[] tmp = new byte[CHUNK_SIZE];
			int l;
			// Example: fileSize 10,000,000 gives 100,000, then 24 chunks, so a step of 98,304
			// bytes (about every 1%). Any size under 409,600 gives a step of 0, so only the
			// initial notification is sent.
			final long updateStep = ((this.fileSize/100L)/CHUNK_SIZE)*CHUNK_SIZE; // make a multiple of CHUNK_SIZE
			long skipped = 0L;
			if (this.bytesOffset > 0L) {
				// skip may move less than requested; the real count is logged below.
				skipped = this.inStream.skip(this.bytesOffset);     // skip forward to the given offset
				this.transferredBytes = skipped;
			}
			// The count restarts at zero, so progress covers only the bytes sent in this call, not
			// the skipped prefix.
			if (this.transferredBytes > 0L) {
				this.transferredBytes = 0L;
			}
			this.notifyListener();  // initial update that we are on board

			RxLogWriter.LOG.debug("'InputStreamEntityWithProgressBar', bytesOffset: " + bytesOffset + ", actual skipped: " + skipped);
			while ((l = this.inStream.read(tmp)) != -1) {
				outstream.write(tmp, 0, l);
				this.transferredBytes += (long)l;
				// Because the step is a multiple of CHUNK_SIZE, full 4096-byte reads land on it
				// exactly; with step 98,304 the listener fires after every 24th chunk.
				if (updateStep > 0L && transferredBytes % updateStep == 0L) {
					this.notifyListener();
				}
			}
			RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Flushing output stream, transferredBytes: " + transferredBytes);
			outstream.flush();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: ERROR occurred during upload: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
			// Wraps non-IO exceptions so callers see only the declared IOException.
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		} finally {
			RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Closing streams");
			// The caller's output stream is closed as well, on success and on failure.
			outstream.close();
			this.inStream.close();
			// Clearing the field makes the next writeTo or getContent open the file afresh.
			this.inStream = null;
			RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Input and output streams closed.");
		}
	}

	/**
	 * The first failure of any kind drops the listener, so the transfer continues without further
	 * progress calls.
	 */
	private void notifyListener() {
		if (this.listener != null) {
			try {
				RxLogWriter.LOG.debug("Transferred partion of file: " + this.transferredBytes);
				this.listener.transferred(this.transferredBytes);
			} catch (ConnectException ce) {
				RxLogWriter.LOG.debug("Cannot update transfer state to client: (ce) " + ce.getMessage());
				this.listener = null;	// avoid repeated attempts
			} catch (Exception e) {
				RxLogWriter.LOG.debug("Cannot update transfer state to client: (e) " + e.getMessage());
				this.listener = null;	// avoid repeated attempts
			}
		}
	}
}
