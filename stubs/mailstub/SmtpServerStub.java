/*
 * Runs a local SMTP listener that serves each connection on its own thread and writes each DATA
 * body to a numbered .eml file.
 */
package mailstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside mail (SMTP) server that ralradex.tools.CEmail sends through. It speaks
 * plain SMTP (HELO/EHLO, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT), takes every message and
 * stores it as an .eml file (envelope lines first) in its mail folder; it relays nothing.
 *
 * <pre>java mailstub.SmtpServerStub [port (25)] [mail folder (./mailstub-out)]</pre>
 */
public class SmtpServerStub {

	private final int m_Port;
	private final File m_Folder;
	private int m_Count;

	public SmtpServerStub(int port, File folder) {
		m_Port = port;
		m_Folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 25;
		File folder = new File(args.length > 1 ? args[1] : "mailstub-out");
		new SmtpServerStub(port, folder).serve();
	}

	/** Accepts sessions until the process ends. */
	public void serve() throws IOException {
		m_Folder.mkdirs();
		try (ServerSocket server = new ServerSocket(m_Port)) {
			System.out.println("SMTP stand-in listening on port " + m_Port + ", mail goes to " + m_Folder.getAbsolutePath());
			while (true) {
				Socket s = server.accept();
				new Thread(() -> session(s), "smtp-session").start();
			}
		}
	}

	private void session(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			reply(out, "220 localhost SMTP stand-in ready");
			String from = null;
			StringBuilder rcpt = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
				switch (cmd) {
				case "HELO":
					reply(out, "250 localhost");
					break;
				case "EHLO":
					// EHLO offers only 8BITMIME, with no AUTH or STARTTLS, and those commands get
					// 502; a client that requires login or TLS cannot send here, unlike through a
					// server that offers them.
					reply(out, "250-localhost");
					reply(out, "250 8BITMIME");
					break;
				case "MAIL":
					from = line.substring(line.indexOf(':') + 1).trim();
					rcpt.setLength(0);
					reply(out, "250 OK");
					break;
				case "RCPT":
					rcpt.append(line.substring(line.indexOf(':') + 1).trim()).append(' ');
					reply(out, "250 OK");
					break;
				case "DATA":
					if (from == null || rcpt.length() == 0) {
						reply(out, "503 need MAIL and RCPT first");
						break;
					}
					reply(out, "354 end with <CRLF>.<CRLF>");
					File f = store(in, from, rcpt.toString().trim());
					reply(out, "250 OK stored as " + f.getName());
					from = null;
					rcpt.setLength(0);
					break;
				case "RSET":
					from = null;
					rcpt.setLength(0);
					reply(out, "250 OK");
					break;
				case "NOOP":
					reply(out, "250 OK");
					break;
				case "QUIT":
					reply(out, "221 bye");
					return;
				default:
					reply(out, "502 command not implemented");
				}
			}
		} catch (IOException e) {
			System.err.println("SMTP stand-in: session ended: " + e.getMessage());
		}
	}

	private synchronized File store(BufferedReader in, String from, String rcpt) throws IOException {
		File f = new File(m_Folder, "mail_" + System.currentTimeMillis() + "_" + (++m_Count) + ".eml");
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(("X-Envelope-From: " + from + "\r\nX-Envelope-To: " + rcpt + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			String line;
			while ((line = in.readLine()) != null && !line.equals(".")) {
				if (line.startsWith("..")) {
					line = line.substring(1);
				}
				os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return f;
	}

	private static void reply(PrintWriter out, String text) {
		out.print(text + "\r\n");
		out.flush();
	}
}
