package ralradex.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Packs and encrypts cloud cases (encryption method 3 and up): zip files with AES-256 password
 * encryption (zip4j), and texts and files encrypted with the case password (TxtEncrypter with a
 * key derivation of 1000 rounds). A packet is built with initZipPacket, addFolderToZip /
 * addFileToZip and finalizeZipPacket, or at once with zipFolderAtOnce.
 */
public class CloudEncryptAndZip {

	/**
	 * Encrypt and decrypt must use the same round count, or texts and files written earlier no
	 * longer decrypt.
	 */
	private static final int ITERATIONS = 1000;

	private ZipFile m_ZipFile;
	private ZipParameters m_Params;

	public CloudEncryptAndZip() {
	}

	private static ZipParameters createParams(String password) {
		ZipParameters params = new ZipParameters();
		params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		// A null or empty password gives a plain deflate zip with no encryption.
		if (password != null && !password.isEmpty()) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
			params.setPassword(password);
		}
		return params;
	}

	/**
	 * Starts a new zip file (an existing one is replaced), encrypted when a password is given.
	 */
	public boolean initZipPacket(String zipFilePath, String password) {
		try {
			File f = new File(zipFilePath);
			// The old file is removed first so the adds start from an empty zip. When it cannot be
			// deleted, nothing is started.
			if (f.exists() && !f.delete()) {
				return false;
			}
			m_ZipFile = new ZipFile(zipFilePath);
			m_Params = createParams(password);
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
			m_ZipFile = null;
			return false;
		}
	}

	/**
	 * Adds a folder with its contents to the started zip file.
	 */
	public boolean addFolderToZip(String folder) {
		// Adds fail until initZipPacket has succeeded, and fail again after finalizeZipPacket.
		if (m_ZipFile == null) {
			return false;
		}
		try {
			m_ZipFile.addFolder(folder, m_Params);
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
			return false;
		}
	}

	/**
	 * Adds a file to the started zip file.
	 */
	public boolean addFileToZip(String file) {
		if (m_ZipFile == null) {
			return false;
		}
		try {
			m_ZipFile.addFile(new File(file), m_Params);
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
			return false;
		}
	}

	/**
	 * Ends the started zip file (everything is already written by the adds).
	 */
	public void finalizeZipPacket() {
		// Only forgets the file and settings; nothing is flushed here.
		m_ZipFile = null;
		m_Params = null;
	}

	/**
	 * Zips the contents of the folder into a new zip file, encrypted when a password is given.
	 */
	public boolean zipFolderAtOnce(String folder, String zipFilePath, String password) {
		if (!initZipPacket(zipFilePath, password)) {
			return false;
		}
		boolean ok = true;
		// listFiles returns null when the folder is missing or unreadable. The old zip file has
		// already been deleted by then.
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return false;
		}
		for (File f : files) {
			// The non-short-circuit &= still adds the remaining entries after a failure, but the
			// result stays false.
			ok &= f.isDirectory() ? addFolderToZip(f.getPath()) : addFileToZip(f.getPath());
		}
		finalizeZipPacket();
		return ok;
	}

	/**
	 * Extracts the zip file into the folder with the password (null when not encrypted).
	 */
	public boolean extractZip(String zipFilePath, String targetFolder, String password) {
		try {
			ZipFile zip = new ZipFile(zipFilePath);
			// The password is set only for an encrypted zip. With a null password an encrypted zip
			// is extracted without one.
			if (zip.isEncrypted() && password != null) {
				zip.setPassword(password);
			}
			zip.extractAll(targetFolder);
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
			return false;
		}
	}

	/**
	 * True when an entry of the zip file is password encrypted.
	 */
	public static boolean isZipPWEncrypted(String zipFileName) {
		try {
			ZipFile zip = new ZipFile(zipFileName);
			// A missing or invalid file, or any error, counts as not encrypted.
			if (!zip.isValidZipFile()) {
				return false;
			}
			List<?> headers = zip.getFileHeaders();
			for (Object h : headers) {
				if (((FileHeader) h).isEncrypted()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			RxLogWriter.LOG.debug("CloudEncryptAndZip.isZipPWEncrypted: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Encrypts the text with the password.
	 */
	public String encryptString(String text, String password) {
		return new TxtEncrypter(ITERATIONS, password, null).encrypt(text);
	}

	/**
	 * Decrypts a text made by encryptString.
	 */
	public static String decryptString(String text, String password) {
		return new TxtEncrypter(ITERATIONS, password, null).decrypt(text);
	}

	/**
	 * Encrypts the stream into the output with the password (both are closed).
	 */
	public void encryptFile(FileInputStream in, FileOutputStream out, String password) throws Exception {
		new TxtEncrypter(ITERATIONS, password, null).encrypt(in, out);
	}

	/**
	 * Decrypts a stream made by encryptFile into the buffer.
	 */
	public void decryptFile(InputStream in, ByteArrayOutputStream out, String password) throws Exception {
		new TxtEncrypter(ITERATIONS, password, null).decrypt(in, out);
	}
}
