package ralradex.tools;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * File helpers shared by the client, the viewer and the tools: reading and writing whole files,
 * searching folders, copying and deleting trees, checksums, temp and application data folders.
 */
public class FileTools {

	/** Line separator of the running platform. */
	public static final String EOL = System.lineSeparator();

	/**
	 * Returns the platform file separator ("/" or "\").
	 */
	public static String getFileSeparator() {
		return File.separator;
	}

	/**
	 * Returns the temp folder of the user, always ending with the file separator.
	 */
	public static String getTempDir() {
		return formatDirPath(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Returns the folder where applications keep their per-user data (APPDATA on Windows,
	 * the user's home elsewhere), without a trailing separator.
	 */
	public static String getAppDataFolder() {
		String appData = System.getenv("APPDATA");
		if (appData == null || appData.isEmpty()) {
			appData = System.getProperty("user.home");
		}
		// A trailing separator is removed, but a root of length 1 such as "/" is kept.
		if (appData.endsWith(File.separator) && appData.length() > 1) {
			appData = appData.substring(0, appData.length() - 1);
		}
		return appData;
	}

	/**
	 * Appends the file separator to a folder path when it does not end with one.
	 */
	public static String formatDirPath(String path) {
		if (path == null) {
			return null;
		}
		// Both separators are accepted on every platform.
		if (path.endsWith("/") || path.endsWith("\\")) {
			return path;
		}
		return path + File.separator;
	}

	/**
	 * Makes sure a folder exists. When create is true a missing folder is created with its
	 * parents. Returns true when the folder exists afterwards.
	 */
	public static boolean ensureDirExists(String dirPath, boolean create) {
		if (dirPath == null) {
			return false;
		}
		File dir = new File(dirPath);
		if (dir.isDirectory()) {
			return true;
		}
		if (create) {
			// mkdirs returns false when the folder appeared in the meantime, so existence is
			// checked again.
			return dir.mkdirs() || dir.isDirectory();
		}
		return false;
	}

	/**
	 * Reads the whole file into a byte array.
	 */
	public static byte[] readAsBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Reads the whole file into a byte array.
	 */
	public static byte[] readAsBytes(String fileName) throws IOException {
		return readAsBytes(new File(fileName));
	}

	/**
	 * Writes the bytes to the file, appending when append is true. Missing parent folders are
	 * created. Returns the written file.
	 */
	public static File writeByteArr(String fileName, byte[] data, boolean append) throws IOException {
		File file = new File(fileName);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file, append)) {
			// Null data still creates the file, empty unless appending.
			if (data != null) {
				out.write(data);
			}
		}
		return file;
	}

	/**
	 * Copies the stream to the file (replacing it) and closes the stream. Returns the file.
	 */
	public static File writeInputStreamToFile(File file, InputStream in) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// The given stream is closed here even when copying fails.
		try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		return file;
	}

	/**
	 * Reads a text file line by line in the platform's single-byte way (ISO-8859-1).
	 *
	 * @param skipEmptyLines true to leave out empty lines
	 */
	public static LinkedList<String> readTextFile(File file, boolean skipEmptyLines) throws IOException {
		return readTextFile(file, skipEmptyLines, StandardCharsets.ISO_8859_1.name());
	}

	/**
	 * Reads a text file line by line in the given encoding. Bytes that are not valid in the
	 * encoding raise an exception, so callers can fall back to another one.
	 *
	 * @param skipEmptyLines true to leave out empty lines
	 */
	public static LinkedList<String> readTextFile(File file, boolean skipEmptyLines, String encoding) throws IOException {
		// REPORT makes bad bytes throw a CharacterCodingException (an IOException) instead of
		// being replaced. ISO-8859-1 maps every byte, so the one-encoding form never fails on
		// content.
		CharsetDecoder decoder = Charset.forName(encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		CharBuffer chars = decoder.decode(ByteBuffer.wrap(readAsBytes(file)));
		String text = chars.toString();
		// The byte order mark is removed so the first line does not begin with U+FEFF.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		LinkedList<String> lines = new LinkedList<String>();
		// "\r\n" is listed first so it counts as one break, and -1 keeps empty lines. For example,
		// "a\r\n\nb\n" gives "a", "", "b", "", and the last one is removed below.
		for (String line : text.split("\r\n|\n|\r", -1)) {
			if (skipEmptyLines && line.trim().isEmpty()) {
				continue;
			}
			lines.add(line);
		}
		// split leaves one empty string after a final line break
		if (!lines.isEmpty() && lines.getLast().isEmpty() && (text.endsWith("\n") || text.endsWith("\r"))) {
			lines.removeLast();
		}
		return lines;
	}

	/**
	 * Returns the extension of the file name (without the dot, lower case as written), or ""
	 * when it has none.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A name ending in a dot, such as "scan.", gives "".
		if (dot < 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/**
	 * Returns the file name without its folder and without its extension.
	 */
	public static String getFilenameBase(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		// With dot > 0, a name like ".hidden" stays whole. "a.b.stl" gives "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Returns a file path built from the path without extension and the extension ("stl" or
	 * ".stl") that does not clash with an existing file: when the plain name exists, "(1)",
	 * "(2)" ... is appended to the base name.
	 */
	public static File checkForIdenticalFilenames(String filePathWithoutExt, String extension) {
		String ext = extension == null ? "" : extension;
		if (!ext.isEmpty() && !ext.startsWith(".")) {
			ext = "." + ext;
		}
		File file = new File(filePathWithoutExt + ext);
		int n = 1;
		// For example, "scan" with "stl" gives scan.stl, then scan(1).stl, then scan(2).stl,
		// whichever does not exist yet.
		while (file.exists()) {
			file = new File(filePathWithoutExt + "(" + n + ")" + ext);
			n++;
		}
		return file;
	}

	private static boolean matchesExtension(File file, String extension) {
		if (extension == null || extension.isEmpty()) {
			return true;
		}
		String ext = extension.startsWith(".") ? extension : "." + extension;
		// Matching ignores case and needs the dot, so "xml" matches "A.XML" but not "foo_xml".
		return file.getName().toLowerCase().endsWith(ext.toLowerCase());
	}

	/**
	 * Lists the files (not folders) of the folder whose name ends with the extension ("xml" or
	 * ".xml", any case; null for all), descending into sub folders when recursive is true.
	 */
	public static LinkedList<File> findFilesFromFolder(File folder, String extension, boolean recursive) {
		LinkedList<File> result = new LinkedList<File>();
		if (folder == null || !folder.isDirectory()) {
			return result;
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return result;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive) {
					result.addAll(findFilesFromFolder(f, extension, true));
				}
			} else if (matchesExtension(f, extension)) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Lists the files of the folder and its sub folders with the given extension (callers that
	 * want the folder alone pass recursive false).
	 */
	public static LinkedList<File> findFilesFromFolder(File folder, String extension) {
		// This form always searches sub folders.
		return findFilesFromFolder(folder, extension, true);
	}

	/**
	 * Lists all files of the folder, descending into sub folders when recursive is true.
	 */
	public static LinkedList<File> findFilesFromFolder(File folder, boolean recursive) {
		return findFilesFromFolder(folder, null, recursive);
	}

	/**
	 * Like findFilesFromFolder, but returns the absolute paths of the files.
	 */
	public static LinkedList<String> findFileNamesFromFolder(File folder, String extension, boolean recursive) {
		LinkedList<String> names = new LinkedList<String>();
		for (File f : findFilesFromFolder(folder, extension, recursive)) {
			names.add(f.getAbsolutePath());
		}
		return names;
	}

	/**
	 * Lists the files of the folder whose name begins with the given text.
	 */
	public static LinkedList<File> findFilesBeginFromFolder(File folder, String begin) {
		LinkedList<File> result = new LinkedList<File>();
		if (folder == null || !folder.isDirectory()) {
			return result;
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return result;
		}
		for (File f : files) {
			// Only files are listed. The prefix is case-sensitive, and a null prefix lists all
			// files.
			if (f.isFile() && (begin == null || f.getName().startsWith(begin))) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Copies one file, replacing the target; missing parent folders of the target are created.
	 */
	public static void copyFile(File source, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies a folder with all its contents into the target folder.
	 */
	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			// An existing target folder is merged into; files with the same name are replaced.
			if (!target.exists() && !target.mkdirs()) {
				throw new IOException("Cannot create folder " + target);
			}
			// When the source cannot be listed, the target folder stays empty.
			String[] children = source.list();
			if (children != null) {
				for (String child : children) {
					copyDirectory(new File(source, child), new File(target, child));
				}
			}
		} else {
			copyFile(source, target);
		}
	}

	/**
	 * Deletes the files and sub folders inside the folder (or the single file given). The folder
	 * itself stays. Returns true when everything inside could be deleted.
	 */
	public static boolean deleteAllFiles(File folder) {
		if (folder == null || !folder.exists()) {
			return true;
		}
		if (!folder.isDirectory()) {
			// A single file is deleted itself.
			return folder.delete();
		}
		boolean ok = true;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// A sub folder is emptied first because File.delete fails on a non-empty
					// folder.
					ok &= deleteAllFiles(f);
				}
				ok &= f.delete();
			}
		}
		return ok;
	}

	/**
	 * Deletes the folder with everything inside it. Returns true when it is gone.
	 */
	public static boolean deleteFolderAndContents(File folder) {
		if (folder == null || !folder.exists()) {
			return true;
		}
		// The result of emptying is not checked; the delete below fails if anything is left.
		deleteAllFiles(folder);
		return folder.delete();
	}

	/**
	 * Deletes the named files in a background thread, after the given delay in seconds (files
	 * may still be in use by a transfer that is just ending).
	 */
	public static void deleteCollectionOfFilesAsync(Collection<String> fileNames, int delaySeconds) {
		if (fileNames == null || fileNames.isEmpty()) {
			return;
		}
		// The names are copied so that later changes by the caller do not reach the thread.
		final List<String> names = new ArrayList<String>(fileNames);
		Thread t = new Thread(() -> {
			try {
				// A negative delay counts as zero. An interrupt ends the wait early, but the files
				// are still deleted.
				Thread.sleep(Math.max(0, delaySeconds) * 1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (String name : names) {
				if (name != null) {
					File f = new File(name);
					if (f.exists() && !f.delete()) {
						RxLogWriter.LOG.info("FileTools: could not delete " + name);
					}
				}
			}
		}, "FileTools.deleteCollectionOfFilesAsync");
		// As a daemon thread it does not keep the JVM alive, so the files stay when the program
		// ends first.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Returns the total size of the files in the folder and its sub folders.
	 */
	public static long getFolderSizeInBytes(File folder) {
		if (folder == null || !folder.exists()) {
			return 0;
		}
		if (folder.isFile()) {
			return folder.length();
		}
		long size = 0;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSizeInBytes(f);
			}
		}
		return size;
	}

	/**
	 * Returns the MD5 sum of the file contents as lower-case hex.
	 */
	public static String getMD5Checksum(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return toHex(md.digest());
	}

	/**
	 * Returns the MD5 sum of the bytes as lower-case hex.
	 */
	public static String getMD5Checksum(byte[] data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return toHex(md.digest(data));
	}

	private static String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Each byte gives two digits with a leading zero; & 0xff avoids sign extension, so
			// (byte) 0x0a gives "0a" and (byte) 0xf0 gives "f0".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Writes the object as XML with the Simple XML serializer (the form the importers read back
	 * with Persister.read).
	 */
	public static byte[] convertObjectToByteArray(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Serializer serializer = new Persister();
		try {
			serializer.write(object, bos);
		} catch (IOException e) {
			// An IOException passes unchanged; other serializer errors are wrapped with the type
			// name.
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot write " + object.getClass().getSimpleName() + " as XML: " + e.getMessage(), e);
		}
		return bos.toByteArray();
	}

	/**
	 * Extracts a zip file into the destination folder and returns the absolute paths of the
	 * extracted files. Entries that would land outside the destination are skipped.
	 */
	public static List<String> unZipFile(String zipFileName, String destination) throws IOException {
		List<String> extracted = new ArrayList<String>();
		// The canonical form resolves ".." and links so that the prefix check below compares real
		// paths.
		File destDir = new File(destination).getCanonicalFile();
		destDir.mkdirs();
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFileName))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(destDir, entry.getName()).getCanonicalFile();
				// Path.startsWith compares whole name elements, so "/tmp/out2/x" is not inside
				// "/tmp/out".
				if (!out.toPath().startsWith(destDir.toPath())) {
					RxLogWriter.LOG.info("FileTools.unZipFile: skipping entry outside target: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// The parent is never null here, since the entry lies inside destDir.
					out.getParentFile().mkdirs();
					try (OutputStream os = new FileOutputStream(out)) {
						byte[] buf = new byte[65536];
						int n;
						// zin.read returns only the current entry's data and then signals its end.
						while ((n = zin.read(buf)) > 0) {
							os.write(buf, 0, n);
						}
					}
					extracted.add(out.getAbsolutePath());
				}
			}
		}
		return extracted;
	}

	/**
	 * Packs a volume (one short array per slice) into deflated bytes.
	 *
	 * @param data the slices
	 * @param voxelsY the number of rows per slice, stored with the data
	 */
	public static byte[] zipShortArray(short[][] data, int voxelsY) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bos))) {
				// The layout is the slice count, the rows, and then per slice its length (-1 for a
				// null slice) and its shorts in big-endian order. unzipToShortArray reads the same
				// order.
				out.writeInt(data.length);
				out.writeInt(voxelsY);
				for (short[] slice : data) {
					out.writeInt(slice == null ? -1 : slice.length);
					if (slice != null) {
						// Each short takes 2 bytes, so a slice of 512 values writes 1024 bytes.
						ByteBuffer bb = ByteBuffer.allocate(slice.length * 2);
						bb.asShortBuffer().put(slice);
						out.write(bb.array());
					}
				}
			}
			return bos.toByteArray();
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	/**
	 * Unpacks bytes written by zipShortArray. Returns null when they cannot be read.
	 */
	public static short[][] unzipToShortArray(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
			int count = in.readInt();
			// The rows value is read only to reach the slices; it is not returned.
			in.readInt(); // rows per slice
			short[][] data = new short[count][];
			for (int i = 0; i < count; i++) {
				int len = in.readInt();
				// A length of -1 restores a null slice.
				if (len < 0) {
					continue;
				}
				byte[] raw = new byte[len * 2];
				in.readFully(raw);
				data[i] = new short[len];
				ByteBuffer.wrap(raw).asShortBuffer().get(data[i]);
			}
			return data;
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	/**
	 * Reads the custom configuration and calibration folders from a DIDAPI ini file:
	 * customFolders[0] gets the configuration folder, customFolders[1] the calibration folder.
	 * Entries not found leave the array unchanged.
	 */
	public static void lookForCustomFoldersInDidapiIniFile(File iniFile, String[] customFolders) {
		if (iniFile == null || !iniFile.isFile() || customFolders == null || customFolders.length < 2) {
			return;
		}
		try {
			// Lines are read as ISO-8859-1, so no byte fails to decode.
			for (String line : readTextFile(iniFile, true)) {
				int eq = line.indexOf('=');
				// Lines without '=', lines that start with '=', and ';' comments are skipped.
				if (eq <= 0 || line.trim().startsWith(";")) {
					continue;
				}
				String key = line.substring(0, eq).trim().toLowerCase();
				String value = line.substring(eq + 1).trim();
				if (value.isEmpty()) {
					continue;
				}
				// Keys match by substring, ignoring case. "calib" is tested first, so a key
				// holding both words sets the calibration folder. A later line overrides an
				// earlier one.
				if (key.contains("calib")) {
					customFolders[1] = value;
				} else if (key.contains("config")) {
					customFolders[0] = value;
				}
			}
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Opens an attachment with the program the desktop associates with its type. The bytes go to
	 * a temp file named after the stored path (its extension decides the program).
	 */
	public static void viewAttachment(String storedPath, byte[] data) throws IOException {
		// Backslashes are turned into '/' so a Windows-style stored path yields its last name on
		// every platform.
		String name = storedPath == null ? "attachment" : new File(storedPath.replace('\\', '/')).getName();
		// The nanoTime part keeps repeated opens of the same name from using one file.
		File tmp = new File(getTempDir() + "rx_att_" + System.nanoTime() + "_" + name);
		writeByteArr(tmp.getAbsolutePath(), data, false);
		// The temp file is removed when the JVM exits, not when the viewer closes.
		tmp.deleteOnExit();
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(tmp);
		} else {
			RxLogWriter.LOG.info("FileTools.viewAttachment: no desktop to open " + tmp);
		}
	}
}
