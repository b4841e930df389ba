package belsatec.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ralradex.tools.RxLogWriter;

/**
 * Copies a file from a URL (the place the client was started from) to a local file.
 */
public class FileTransfer {

	public FileTransfer() {
	}

	/**
	 * Downloads the URL's content into the file, replacing the file if it exists. Written to a
	 * temporary file beside it first, so a broken transfer leaves no half file behind.
	 *
	 * @param source where to read from
	 * @param target the local file to write
	 * @throws IOException when the URL cannot be read or the file not written
	 */
	public void download(URL source, File target) throws IOException {
		// The absolute file always has a parent, even for a bare file name, so the temporary file
		// has a directory.
		File parent = target.getAbsoluteFile().getParentFile();
		// Created beside the target so the move below stays within one directory. The name is the
		// target's name, some digits and ".part".
		File temp = File.createTempFile(target.getName(), ".part", parent);
		try (InputStream in = source.openStream()) {
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Moved only after the whole copy succeeded; an existing target is replaced.
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			RxLogWriter.LOG.debug("FileTransfer:download:" + source + " -> " + target);
		} finally {
			// After a successful move the temporary file is gone; after a failure it is removed
			// and the exception goes on to the caller.
			if (temp.exists()) {
				temp.delete();
			}
		}
	}
}
