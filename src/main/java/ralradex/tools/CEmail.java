/*
 * Sends email with file attachments in one of two ways: over SMTP through Apache Commons Email's
 * HtmlEmail, or through a native library loaded from a DLL whose SendMmail returns the MAPI result
 * codes declared here. main chooses the mode by argument count. With one argument, it reads a file
 * of hex text that encodes a serialized String[] of attachment paths. With two or more, it runs an
 * SMTP demo. With none, it first writes such a hex file itself. The native path must call
 * loadLibrary, then InitLib, then SendMmail in that order.
 */
package ralradex.tools;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class CEmail {
	
	/**
	 * Passed to setHostName in htmlmail; stays empty unless the constructor receives a non-empty
	 * host.
	 */
	private String m_stmpServer = "";	// SMTP server host name

	/**
	 * Picks the 64-bit DLL name for a 64-bit Windows process and builds an absolute path under the
	 * working directory, as Runtime.load requires; native methods called before this throw
	 * UnsatisfiedLinkError.
	 */
	public void loadLibrary() {
		String libName = "PmMail";
		if (RxTools.is64bitWindowsProcess()) {
			libName = "PmMail_64";
		}
		String path = System.getProperty("user.dir");
		String libPathName = path + "\\" + libName + ".dll";

		RxLogWriter.LOG.debug("Mail DLL path =" + libPathName);
		Runtime.getRuntime().load(libPathName);
	}

	public static native boolean InitLib();

	public static native boolean IsLoaded();

	// Returns one of the MAPI result codes below, e.g. MAPI_USER_ABORT 1
	public static native int SendMmail( String msgSubj,
			String[] attachments);

	/////////////////////////////////////////////////////////////////////////////////
	
	public static final int SUCCESS_SUCCESS = 0;
	public static final int MAPI_USER_ABORT = 1;
	/**
	 * Aliases share their target's value, so either name matches the same code returned by
	 * SendMmail.
	 */
	public static final int MAPI_E_USER_ABORT = MAPI_USER_ABORT;
	public static final int MAPI_E_FAILURE = 2;
	public static final int MAPI_E_LOGON_FAILURE = 3;
	public static final int MAPI_E_LOGIN_FAILURE = MAPI_E_LOGON_FAILURE;
	public static final int MAPI_E_DISK_FULL = 4;
	public static final int MAPI_E_INSUFFICIENT_MEMORY = 5;
	public static final int MAPI_E_ACCESS_DENIED = 6;
	public static final int MAPI_E_TOO_MANY_SESSIONS = 8;
	public static final int MAPI_E_TOO_MANY_FILES = 9;
	public static final int MAPI_E_TOO_MANY_RECIPIENTS = 10;
	public static final int MAPI_E_ATTACHMENT_NOT_FOUND = 11;
	public static final int MAPI_E_ATTACHMENT_OPEN_FAILURE = 12;
	public static final int MAPI_E_ATTACHMENT_WRITE_FAILURE = 13;
	public static final int MAPI_E_UNKNOWN_RECIPIENT = 14;
	public static final int MAPI_E_BAD_RECIPTYPE = 15;
	public static final int MAPI_E_NO_MESSAGES = 16;
	public static final int MAPI_E_INVALID_MESSAGE = 17;
	public static final int MAPI_E_TEXT_TOO_LARGE = 18;
	public static final int MAPI_E_INVALID_SESSION = 19;
	public static final int MAPI_E_TYPE_NOT_SUPPORTED = 20;
	public static final int MAPI_E_AMBIGUOUS_RECIPIENT = 21;
	public static final int MAPI_E_AMBIG_RECIP = MAPI_E_AMBIGUOUS_RECIPIENT;
	public static final int MAPI_E_MESSAGE_IN_USE = 22;
	public static final int MAPI_E_NETWORK_FAILURE = 23;
	public static final int MAPI_E_INVALID_EDITFIELDS = 24;
	public static final int MAPI_E_INVALID_RECIPS = 25;
	public static final int MAPI_E_NOT_SUPPORTED = 26;
	
	/////////////////////////////////////////////////////////////////////////////////
	private int htmlmail(String mailfrom, String mailto,String subject,String message, String[] filepathArrr)
	{
		// Stays 0 on every early return or send failure and becomes 1 only after send returns
		// normally.
		int nRet = 0;
		HtmlEmail emailhtm = new HtmlEmail();
		emailhtm.setHostName(m_stmpServer);

		try {
			emailhtm.setFrom(mailfrom);
		}
		catch(EmailException e2) {
			RxLogWriter.LOG.error(e2);
			return nRet;
		}
		try {
			emailhtm.addTo(mailto);
		}
		catch(EmailException e2) {
			RxLogWriter.LOG.error(e2);
			return nRet;
		}
			emailhtm.setSubject(subject);

		try {
			emailhtm.setHtmlMsg(message);
		}
		catch(EmailException e2) {
			RxLogWriter.LOG.error(e2);
			return nRet;
		}
		//attachements

		EmailAttachment attachment = new EmailAttachment();
		// A single EmailAttachment is reset to each path and attached in turn; a failed attach is
		// logged and the loop goes on with the next path.
		for (String path : filepathArrr) {
			attachment.setPath(path);
			attachment.setDisposition(EmailAttachment.ATTACHMENT);
			try {
				emailhtm.attach(attachment);
			} catch(EmailException e1) {
				RxLogWriter.LOG.error(e1);
			}
		}
		try {
			emailhtm.send();
			nRet = 1;
		} catch(EmailException e) {
			// A failed send is logged and the method returns 0.
			RxLogWriter.LOG.catching(e);
		}
		return nRet;
	}
	/////////////////////////////////////////////////////////////////////////////////
	private void desktopmailto() {
		// Opens the desktop's default mail client with a fixed mailto URI; both launch and URI
		// syntax failures are only logged at debug level.
		Desktop desktop = Desktop.getDesktop();
		try {
			String url = "mailto:user@mail.example?subject=Romexis_Images&body=Body_text&Attachment=C://temp//3DTHUMB9.TIF";
			URI mailTo = new URI(url);
			desktop.mail(mailTo);
		} catch (IOException ex) {
			RxLogWriter.LOG.debug("Cannot launch mail client");
		} catch (URISyntaxException ex) {
			RxLogWriter.LOG.debug("Bad mailTo URI: " + ex.getInput());
		}
	}
	/////////////////////////////////////////////////////////////////////////////////

	public CEmail(String smtpServerAddress) {
		
		// Set SMTP server address.
		if (!smtpServerAddress.isEmpty()){
			// An empty argument keeps the empty default, as main uses for the native path, which
			// needs no SMTP host.
			m_stmpServer = smtpServerAddress;
		}
		
	}
	
	public static void main(String[] args) {
		// args
		// 0 smtpclient address
		// 1 email address from
		// 2 email address to
		String inFileName = "";
		boolean bTest = false;
		
		// Argument count selects the mode: one means an input file, two or more mean the SMTP demo
		// (args[0] server, args[1] from, args[2] to), and none means self-generated test data.
		if (args.length == 1) {
			// Input file given: Input file containing the attachment path names as hexadecimal presentation.
			inFileName = args[0];
		}
		else if (args.length > 1) {
			// Run as standalone demo.
			CEmail emailtest = new CEmail(args[0]);			
			String [] filePathArr = { "C:/temp/3DTHUMB9.JPG", "C:/temp/3DTHUMB10.JPG" };
			String subject = "Testing Java mail";
			String message = "Here's some text to message";
			if (emailtest.htmlmail(args[1], args[2], subject, message, filePathArr) == 0) {
				RxLogWriter.LOG.debug("FAILED to send mail!");
				// Both outcomes exit with status 0, so callers cannot tell success from failure by
				// exit code.
				System.exit(0);
			}
			else {
				RxLogWriter.LOG.debug("Success. Mail sent.");
				System.exit(0);
			}
		}
		else if (args.length == 0) {
			// No input from command line. Set test flag.
			bTest = true;
		}
		
		if (bTest) {
			// Create test data and test file.
			String strFileNames[] = {"C:\\temp\\Image1.tif", "C:\\temp\\Image2.tif"};

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// Serializes the whole String[] so the reader can rebuild it with a single
				// readObject.
				new ObjectOutputStream(out).writeObject(strFileNames);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
			// Each serialized byte becomes two hex characters, so the file holds plain ASCII text
			// that the reader decodes back to the same bytes.
			String toString = new String(Hex.encodeHex(out.toByteArray()));
			// Write string to ascii file.
			File outTextFile = null;
			String inFileNameX = "C:/temp/mailtest.txt";
			try {
				outTextFile = new File( inFileNameX);
				FileWriter fw;
				fw = new FileWriter(outTextFile);
				fw.write(toString);
				fw.close();
			} catch (IOException iox) {
				iox.printStackTrace();
			}
			inFileName = inFileNameX;
		}
		
		// Read the input file (hex string).
		String contents = "";
		try {
			contents = new String(Files.readAllBytes(Paths.get(inFileName)));
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}

		// The trim strips whitespace such as a trailing newline, because decodeHex throws
		// DecoderException on non-hex characters or odd length; on that error main returns without
		// sending.
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(Hex.decodeHex(contents.trim().toCharArray()));
		} catch (DecoderException e) {
			RxLogWriter.LOG.catching(e);
			return;
		}
		String[] outarr = null;
		try {
			outarr = (String[]) new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Only the String[] class descriptor is accepted; String elements carry no
					// class descriptor, so any other class in the stream raises
					// InvalidClassException, which is caught below as IOException and leaves
					// outarr null.
					if (!String[].class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in attachment list");
					}
					return super.resolveClass(desc);
				}
			}.readObject();
		} catch (ClassNotFoundException e) {
			RxLogWriter.LOG.catching(e);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		
		CEmail email = new CEmail("");		
		email.loadLibrary();
		// If initialization fails, it is only logged and no mail is sent.
		if ( !InitLib() ) {
			RxLogWriter.LOG.debug("Cannot init mail lib");		
		}
		else {
			// The MAPI result code is ignored, and outarr is null here if deserialization failed.
			SendMmail("Romexis images", outarr);
		}

	}
}
