/*
 * Works on the implant library through ImplantActionController and DatabaseController, with an
 * ImagingProxyAdapter over a fresh ViewerData as the imaging proxy. The library keys implant lists
 * by "manufacturer|product line" and product line lists by manufacturer. The tests add and delete
 * through the controller and read both maps, retry loading after a failing proxy call, and check
 * dialog listener counts and property labels on Swing's event thread, skipped when headless.
 */
package belsatec.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.ui.MultiImageFrame;
import sellemex.types.CImplantLib;
import telravex.model.ViewerData;
import telravex.proxy.ImagingProxyAdapter;

/**
 * The implant library behind the 2D implant tools: an implant created for the library is
 * stored through the imaging proxy, listed under its manufacturer and product line, and gone after
 * it is deleted.
 */
public class ImplantLibraryTest {

	@Test
	public void newImplantIsListedUnderItsProductLineUntilDeleted() throws Exception {
		DatabaseController db = new DatabaseController(null, new ImagingProxyAdapter(new ViewerData()), null);
		ImplantActionController controller = new ImplantActionController(null, db, false);
		ImplantLibrary library = controller.getCurrentImplantLibrary();
		// Clears anything already held so the counts below see only this implant.
		library.resetData();

		CImplantLib implant = new CImplantLib(11.5, 1.0, 4.1, 3.6, Color.GRAY);
		implant.setManufacturer("Acme");
		implant.setProductLine("Line A");
		implant.setModel("A-4115");
		// Adding stores the implant through the imaging proxy, which gives it the positive library
		// id checked below, and files it in both maps.
		controller.addLibraryImplant(implant);

		Vector<String> lines = library.getImplantProdLinesByManufacturer().get("Acme");
		assertEquals(1, lines.size());
		assertEquals("Line A", lines.get(0));
		CImplantLib stored = library.getImplants().get("Acme|Line A").get(0);
		assertTrue(stored.getImplantLib().getImplantLibID() > 0);
		assertEquals("A-4115", stored.getModel());

		// Deleting the line's only implant removes the map entries themselves, so both lookups
		// give null rather than empty lists.
		controller.deleteLibraryImplant(stored);
		assertNull(library.getImplants().get("Acme|Line A"));
		assertNull(library.getImplantProdLinesByManufacturer().get("Acme"));
	}

	@Test
	public void libraryFailingOnceIsLoadedOnTheNextCall() throws Exception {
		ViewerData data = new ViewerData();
		// A one-element array lets the anonymous proxy change the flag.
		final boolean[] failNext = { true };
		// Only the first getLibraryImplants call throws RemoteException; later calls pass through
		// to the adapter.
		DatabaseController db = new DatabaseController(null, new ImagingProxyAdapter(data) {
			@Override
			public LinkedList<CImplantLib> getLibraryImplants() throws RemoteException, Exception {
				if (failNext[0]) {
					failNext[0] = false;
					throw new RemoteException("server busy");
				}
				return super.getLibraryImplants();
			}
		}, null);
		CImplantLib implant = new CImplantLib(11.5, 1.0, 4.1, 3.6, Color.GRAY);
		implant.setManufacturer("Acme");
		implant.setProductLine("Line A");
		implant.setModel("A-4115");
		db.addLibraryImplant(implant);

		// The failing call yields an empty map instead of an exception, and the next call loads
		// again rather than keeping that empty result, so it finds the one implant.
		assertTrue(db.getLibraryImplants().isEmpty());
		assertEquals(1, db.getLibraryImplants().get("Acme|Line A").size());
	}

	/**
	 * A closed library dialog is built anew the next time, so the closed one no longer listens to
	 * the library.
	 */
	@Test
	public void closedLibraryDialogStopsListening() throws Exception {
		// Needs a real window, so the test is skipped when headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DatabaseController db = new DatabaseController(null, new ImagingProxyAdapter(new ViewerData()), null);
		JFrame owner = new JFrame();
		final ImplantActionController controller = new ImplantActionController(new MultiImageFrame(owner, null) {
		}, db, false);
		ImplantLibrary library = controller.getCurrentImplantLibrary();
		// Listener count before the dialog is opened and closed, compared at the end.
		int listeners = library.m_EventListeners.getListenerCount();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				controller.setImplantLibSource(null);
				controller.setImplantLibDlgVisible(false);
			}
		});
		// An empty task queued after them waits until events posted by closing the dialog have
		// been handled.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		owner.dispose();
		assertEquals(listeners, library.m_EventListeners.getListenerCount());
	}

	/**
	 * The read-only properties of a realistic implant show every value under its own title,
	 * including the drill tip length.
	 */
	@Test
	public void realisticImplantPropertiesTitleTheDrillTipLength() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final LinkedList<String> titles = new LinkedList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame owner = new JFrame();
				// Builds the dialog in its realistic properties mode and gathers every JLabel text
				// within it.
				ImplantLibElementDlg dlg = new ImplantLibElementDlg(null, owner, null, ImplantLibElementDlg.PROPERTIES_REALISTIC);
				collectLabels(dlg.getContentPane(), titles);
				dlg.dispose();
				owner.dispose();
			}
		});
		assertTrue(titles.contains(ResImg.L_DRILL_TIP_LENGTH));
	}

	/**
	 * Walks depth-first; a JLabel is also a Container, so its children are searched as well.
	 */
	private static void collectLabels(Container container, LinkedList<String> texts) {
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel)
				texts.add(((JLabel) c).getText());
			if (c instanceof Container)
				collectLabels((Container) c, texts);
		}
	}
}
