/*
 * Runs the dental record module against stub proxies over a temporary on-disk store. The first
 * test charts a missing tooth through the UI, exits, and opens the same patient in a second module
 * instance, which must rebuild the chart from the stored note. The second stores a medical history
 * through the record's manager and reads it back through a new proxy over the same directory. It
 * then copies the history to another patient and checks the chief concern and alert display. The
 * third checks that marking a stored note as an alert writes exactly one more note attribute.
 */
package sytavio.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;

import ralradex.iserver.IBaseProxy;

import renvitec.module.DRImagingModule;

import serverstub.BaseProxyStub;
import serverstub.DentalRecordProxyStub;
import serverstub.ResourceProxyStub;
import serverstub.Store;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import telravex.model.ViewerData;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.medicalhistory.MedHistTools;
import sytavio.menueditor.MenuRoot;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.ui.DentalRecord;
import sytavio.ui.StatusTextPane;

/**
 * The "Dental Record" module opens a patient's record, a condition charted there is stored
 * through the dental record proxy, and opening the patient again replays it onto the chart.
 * The patient's medical history is stored on the server, and a record opened later (as after
 * a restart of the client) shows its chief concerns and alerts.
 */
public class DRModuleTest
{
	/**
	 * Depth-first search for the first JButton labelled exactly with the text, or null if there is
	 * none.
	 */
	private static JButton find(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container)
			{
				JButton b = find((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void chartedNoteIsStoredAndReplayed() throws Exception
	{
		// Skipped on hosts without a display, since the module builds frames and buttons.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File data = Files.createTempDirectory("drmodule").toFile();
		Store store = new Store(data);
		ViewerData vd = new ViewerData();
		IDentalRecordProxy proxy = new DentalRecordProxyStub(store);
		IResourceProxy rp = new ResourceProxyStub(vd, store);
		IBaseProxy bp = new BaseProxyStub(vd, store, data);
		JFrame frame = new JFrame();
		Person up = new Person();
		up.setPersonID(5);
		// The user record carries the same person id, 5, as the person.
		User u = new User();
		u.setPersonID(5);
		CUser user = new CUser(new CPerson(up, new LinkedList<>(), new LinkedList<>()), u, new LinkedList<>(),
				new HashSet<>(Arrays.asList(1, 100)));
		// Each override returns an instance made above, except the workstation, which is a new
		// Device on each call.
		RxApplicationAdapter app = new RxApplicationAdapter()
		{
			public IDentalRecordProxy getDentalRecordProxy() { return proxy; }
			public IResourceProxy getResourceProxy() { return rp; }
			public IBaseProxy getBaseProxy() { return bp; }
			public JFrame getMainFrame() { return frame; }
			public CUser getCurrentUser() { return user; }
			public Device getClientWorkstation() { return new Device(); }
		};
		Person pp = new Person();
		pp.setPersonID(42);
		CPatient patient = new CPatient(pp, (Address) null);

		SwingUtilities.invokeAndWait(() -> {
			// Charting, exiting and reopening all run in one event-thread task, in this order.
			DRModule m = new DRModule(new DRImagingModule(false));
			m.initModule(app);
			m.loadServices();
			m.createUI();
			m.setUser(user);
			m.setPatient(patient);
			DentalRecord dr = m.getDentalRecordServices().getDentalRecord();
			// On the empty store, tooth 36 starts present.
			assertFalse(dr.getModel().getTooth(ToothSiteType.TOOTH_36).isMissing());
			// A tooth is selected before the condition button is pressed, so the condition is
			// charted on it.
			dr.getModel().toggleSelection(ToothSiteType.TOOTH_36);
			find(dr.getMenuButtonsPanel(), "Conditions").doClick();
			find(dr.getModel().getCurrentMenu(), "missing tooth").doClick();
			// The first module is exited before the second opens the same patient.
			m.exitModule();

			// A new module on the same adapter and store; loadServices is not called for this one.
			DRModule m2 = new DRModule(new DRImagingModule(false));
			m2.initModule(app);
			m2.createUI();
			m2.setUser(user);
			m2.setPatient(patient);
			DentalRecord dr2 = m2.getDentalRecordServices().getDentalRecord();
			// Exactly one note comes back from the store, and replaying it marks tooth 36 missing.
			assertEquals(1, dr2.getDentalNotesMgr().getDentalNotes().size());
			assertTrue(dr2.getModel().getTooth(ToothSiteType.TOOTH_36).isMissing());
		});
	}

	@Test
	public void medicalHistoryIsStoredOnTheServer() throws Exception
	{
		// Only the dental record proxy, the user and the workstation are provided, and no frame is
		// built.
		File data = Files.createTempDirectory("drmedhist").toFile();
		IDentalRecordProxy proxy = new DentalRecordProxyStub(new Store(data));
		Person up = new Person();
		up.setPersonID(5);
		CUser user = new CUser(new CPerson(up, new LinkedList<>(), new LinkedList<>()), new User(), new LinkedList<>(),
				new HashSet<>(Arrays.asList(1, 100)));
		RxApplicationAdapter app = new RxApplicationAdapter()
		{
			public IDentalRecordProxy getDentalRecordProxy() { return proxy; }
			public CUser getCurrentUser() { return user; }
			public Device getClientWorkstation() { return new Device(); }
		};
		Person pp = new Person();
		pp.setPersonID(3402);
		CPatient patient = new CPatient(pp, (Address) null);

		SwingUtilities.invokeAndWait(() -> {
			DRModule m = new DRModule(new DRImagingModule(false));
			m.initModule(app);
			// The record is built directly, with the module as its third argument, and createUI
			// gets no parent frame.
			DentalRecord dr = new DentalRecord(false, null, m);
			dr.createUI(null);
			dr.setPatient(patient);
			MedHistAttr pain = MedHistTools.newAttribute(7, 23); // Tooth pain, a chief concern
			pain.setStringValue("pain at 26");
			MedHistAttr allergy = MedHistTools.newAttribute(7, 4); // Penicillin allergy, auto alert
			allergy.setStringValue("rash");
			// Both attributes are queued as one history; the checks after invokeAndWait expect the
			// stub store to hold it.
			dr.getMedicalHistoryMgr().addToSaveQueue(
					MedHistTools.newCMedicalHistory(new LinkedList<MedHistAttr>(Arrays.asList(pain, allergy)), false));
		});
		// the record kept on the server, read back as a new client session reads it
		LinkedList<CMedicalHistory> stored = new DentalRecordProxyStub(new Store(data)).selectMedicalHistories(3402);
		// One history was stored, under patient 3402.
		assertEquals(1, stored.size());
		assertEquals(3402, stored.getFirst().getMedicalHistory().getPatientID());

		// a history an earlier session stored for another patient shows when the patient is opened
		Person pp2 = new Person();
		pp2.setPersonID(3403);
		// The stored attributes are copied into a new history, re-pointed to patient 3403 and
		// inserted straight through the proxy, as an earlier session would have left it.
		CMedicalHistory earlier = MedHistTools.newCMedicalHistory(stored.getFirst().getAttributes(), false);
		earlier.getMedicalHistory().setPatientID(3403);
		proxy.insertMedicalHistory(earlier);
		SwingUtilities.invokeAndWait(() -> {
			DRModule m = new DRModule(new DRImagingModule(false));
			m.initModule(app);
			DentalRecord dr = new DentalRecord(false, null, m);
			dr.createUI(null);
			// Opening patient 3403 loads the copied history; its text appears among the chief
			// concerns and the alert tab's title turns red.
			dr.setPatient(new CPatient(pp2, (Address) null));
			assertEquals("[pain at 26]", dr.getMedicalHistoryMgr().getChiefConcernsAsString().toString());
			StatusTextPane pane = dr.m_StatusTextPane;
			assertEquals(Color.RED, pane.getForegroundAt(pane.indexOfComponent(pane.m_AlertTab)));
		});
	}

	/** A stored note marked as an alert later gets only the alert attribute added on the server. */
	@Test
	public void alertOnAStoredNoteAddsOnlyTheAlertAttribute() throws Exception
	{
		DentalRecordProxyStub proxy = new DentalRecordProxyStub(new Store(Files.createTempDirectory("dralert").toFile()));
		Person up = new Person();
		up.setPersonID(5);
		CUser user = new CUser(new CPerson(up, new LinkedList<>(), new LinkedList<>()), new User(), new LinkedList<>(),
				new HashSet<>(Arrays.asList(1, 100)));
		RxApplicationAdapter app = new RxApplicationAdapter()
		{
			public IDentalRecordProxy getDentalRecordProxy() { return proxy; }
			public CUser getCurrentUser() { return user; }
			public Device getClientWorkstation() { return new Device(); }
		};
		Person pp = new Person();
		pp.setPersonID(3404);
		SwingUtilities.invokeAndWait(() -> {
			DRModule m = new DRModule(new DRImagingModule(false));
			m.initModule(app);
			DentalRecord dr = new DentalRecord(false, null, m);
			dr.createUI(null);
			dr.setPatient(new CPatient(pp, (Address) null));
			// An image-printed note on image 901, carrying the menu path of the printed-image menu
			// entry.
			ADentalNote note = ADentalNote.createImagingNote(dr, NoteTypeType.IMAGE_PRINTED,
					new MenuPath(MenuRoot.IMAGE_PRINTED_MENU_ID), 901, "image 901");
			dr.getDentalNotesMgr().addNote(note);
			// First save; the attribute count read right after it is the baseline.
			dr.getDentalNotesMgr().updateDatabase();
			int stored = proxy.selectDentalNoteAttrs(3404).size();
			// Only the alert flag changes between the two saves, so the second save must add
			// exactly one attribute row.
			note.setIsAlert(true);
			dr.getDentalNotesMgr().updateDatabase();
			assertEquals(stored + 1, proxy.selectDentalNoteAttrs(3404).size());
		});
	}
}
