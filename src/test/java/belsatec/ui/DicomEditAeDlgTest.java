/*
 * Opens DicomEditAeDlg for an AE that points at a local DICOM peer and presses its
 * verification-through-server button, while a Swing timer answers and records each message dialog.
 * The peer runs on its own daemon thread on a free port; the server side is a DicomProxyStub over
 * a Store in a temp folder, and IBaseProxy is a dynamic proxy that returns an empty list for every
 * call.
 */
package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Test;

import belsatec.res.ResBase;
import dicompeer.DicomPeerStub;
import ralradex.iserver.IBaseProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import serverstub.DicomProxyStub;
import serverstub.Store;

/**
 * Editing a DICOM AE and checking it with C-ECHO.
 */
public class DicomEditAeDlgTest {

	/** The verification through the server calls the peer by the AE's own title and reports success. */
	@Test
	public void verificationThroughServerReachesThePeer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Port 0 lets the peer take a free port, read back through getPort.
		DicomPeerStub peer = new DicomPeerStub(0, "PEER", Files.createTempDirectory("peer").toFile());
		Thread t = new Thread(peer);
		t.setDaemon(true);
		t.start();
		DicomAe ae = new DicomAe();
		ae.setAeTitle("PEER");
		ae.setHostName("127.0.0.1");
		ae.setPortNumber(peer.getPort());
		IBaseProxy base = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBaseProxy.class },
				(p, method, args) -> new ArrayList<String>());
		DicomProxyStub server = new DicomProxyStub(new Store(Files.createTempDirectory("store").toFile()));
		List<Object> messages = new CopyOnWriteArrayList<Object>();
		// Every 100 ms, on the event thread, the timer records the message of each JOptionPane in
		// a showing window and closes it with OK; it also fires while a modal dialog is open,
		// since modal dialogs keep dispatching events.
		Timer answering = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (Component c : components(w))
						if (c instanceof JOptionPane) {
							messages.add(((JOptionPane) c).getMessage());
							((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
						}
		});
		try {
			// The dialog is built and its button clicked on the event thread; the button is found
			// by its label text.
			SwingUtilities.invokeAndWait(() -> {
				answering.start();
				DicomEditAeDlg dlg = new DicomEditAeDlg(null, null, "AE", base, null, server, new ArrayList<CDicomAe>(),
						new CDicomAe(ae, new LinkedList<>(), null), null);
				components(dlg).stream().filter(c -> c instanceof JButton && ResBase.L_VERIFICATION_THROUGH_SERVER.equals(((JButton) c).getText()))
						.forEach(c -> ((JButton) c).doClick());
			});
			// Waits up to about five seconds (50 x 100 ms) for the first message.
			for (int i = 0; i < 50 && messages.isEmpty(); i++)
				Thread.sleep(100);
		} finally {
			// Stops the timer and the peer even when the click or the wait throws.
			answering.stop();
			peer.shutdown();
		}
		// Exactly one message, the success text, is expected.
		assertEquals(List.of(ResBase.L_VERIFICATION_SUCCESSFUL), messages);
	}

	/**
	 * Lists every component below the container, depth-first.
	 */
	private static List<Component> components(Container c) {
		List<Component> l = new ArrayList<Component>();
		for (Component k : c.getComponents()) {
			l.add(k);
			if (k instanceof Container)
				l.addAll(components((Container) k));
		}
		return l;
	}
}
