/*
 * Drives MedHistManager through a chief concern that is stored, changed and overstruck, and
 * through an alerting allergy that is stored and then cleared, while a listener records the
 * alerts. Item descriptions are built from XML attributes, the same way the menu editor reads
 * them. A second scenario builds a DentalRecord on the Swing thread with a stub proxy whose first
 * insert fails, and expects both histories to reach the store. A third checks the type offsets
 * held in attribute ids.
 */
package sytavio.medicalhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

import belsatec.imodule.RxApplicationAdapter;

import renvitec.module.DRImagingModule;

import serverstub.DentalRecordProxyStub;
import serverstub.Store;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import evronia.iserver.IDentalRecordProxy;

import sytavio.menueditor.MedHistCategoryDesc;
import sytavio.menueditor.MedHistItemDesc;
import sytavio.module.DRModule;
import sytavio.ui.DentalRecord;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

/**
 * Medical history entries are stored as new records only: a change, an overstrike or a removal
 * is a reference attribute to the stored one. Chief concerns and alerts are read from the items.
 */
public class MedHistManagerTest
{
	private static MedHistItemDesc item(int code, String title, boolean alert, boolean chiefConcern)
	{
		AttributesImpl a = new AttributesImpl();
		a.addAttribute("", "name", "name", "CDATA", title);
		a.addAttribute("", "code", "code", "CDATA", String.valueOf(code));
		a.addAttribute("", "title", "title", "CDATA", title);
		a.addAttribute("", "review", "review", "CDATA", "12");
		// The flags arrive as the strings "true" or "false", the form readXMLAttributes parses,
		// and they mark the item as alerting or as a chief concern.
		a.addAttribute("", "autoalert", "autoalert", "CDATA", String.valueOf(alert));
		a.addAttribute("", "iscc", "iscc", "CDATA", String.valueOf(chiefConcern));
		MedHistItemDesc d = new MedHistItemDesc();
		d.readXMLAttributes(a);
		return d;
	}

	private static MedHistCategoryDesc category(String name, MedHistItemDesc... items)
	{
		AttributesImpl a = new AttributesImpl();
		a.addAttribute("", "name", "name", "CDATA", name);
		MedHistCategoryDesc c = new MedHistCategoryDesc();
		c.readXMLAttributes(a);
		for (MedHistItemDesc i : items)
			c.add(i);
		return c;
	}

	/** Records of what the alert listener was told. */
	static class Alerts implements AlertConditionListener
	{
		/**
		 * m_D and m_M hold the alerts reported through the D and M methods respectively; each
		 * remove call drops one matching string.
		 */
		LinkedList<String> m_D = new LinkedList<String>();
		LinkedList<String> m_M = new LinkedList<String>();

		public void clearAlerts() { m_D.clear(); m_M.clear(); }
		public void clearAlertsD() { m_D.clear(); }
		public void clearAlertsM() { m_M.clear(); }
		public void addAlertD(String a) { m_D.add(a); }
		public void addAlertM(String a) { m_M.add(a); }
		public void removeAlertD(String a) { m_D.remove(a); }
		public void removeAlertM(String a) { m_M.remove(a); }
	}

	@Test
	public void chiefConcernIsChangedOverstruckAndAlertsFollowTheHistory()
	{
		MedHistManager mgr = new MedHistManager(null);
		LinkedList<Object> cats = new LinkedList<Object>();
		cats.add(category("Medical History", item(4, "Penicillin allergy", true, false)));
		cats.add(category("Dental History", item(23, "Tooth pain", false, true)));
		// Code 4 is an alerting item and code 23 is a chief concern; the attributes below name
		// these codes as their second argument.
		mgr.setupMedicalConditions(cats);
		Alerts alerts = new Alerts();
		mgr.addAlertListener(alerts);

		// A new attribute for item 23, saved through the queue, is stored at once in this setup
		// and gets a positive id, which later references point back to.
		MedHistAttr cc = MedHistTools.newAttribute(7, 23);
		cc.setStringValue("pain upper right");
		mgr.addToSaveQueue(new CMedicalHistory(null, new LinkedList<MedHistAttr>(java.util.Arrays.asList(cc))));
		assertTrue("stored attributes get an ID", cc.getAttrID() > 0);
		assertEquals("[pain upper right]", mgr.getChiefConcernsAsString().toString());

		OverstrickableAttribute item = mgr.getChiefConcerns().getFirst();
		// A change is a new reference attribute that points at the original id; after it is saved,
		// the chief concern shown is the changed text.
		MedHistAttr change = MedHistTools.newRefAttribute(7, item.getOriginalId(), 23);
		change.setStringValue("pain 16");
		item.addReferenceAttribute(change, 5);
		mgr.addToSaveQueue(MedHistTools.newCMedicalHistory(item, false));
		assertEquals("[pain 16]", mgr.getChiefConcernsAsString().toString());

		item = mgr.getChiefConcerns().getFirst();
		// The extra argument 1 makes the reference an overstrike: the item stays listed but
		// flagged, and getChiefConcernsAsString leaves it out.
		item.addReferenceAttribute(MedHistTools.newRefAttribute(7, item.getOriginalId(), 23, 1), 5);
		mgr.addToSaveQueue(MedHistTools.newCMedicalHistory(item, false));
		assertTrue(mgr.getChiefConcerns().getFirst().isOverStricken());
		assertTrue(mgr.getChiefConcernsAsString().isEmpty());

		// No alert has been reported so far, because item 23 is not alerting.
		assertTrue(alerts.m_M.isEmpty());
		MedHistAttr allergy = MedHistTools.newAttribute(7, 4);
		allergy.setStringValue("rash");
		// Saving an attribute of the alerting item 4 reports that item's title to the M list.
		mgr.addToSaveQueue(MedHistTools.newCMedicalHistory(new LinkedList<MedHistAttr>(java.util.Arrays.asList(allergy)), true));
		assertEquals("[Penicillin allergy]", alerts.m_M.toString());
		assertTrue(mgr.isPregnant());

		OverstrickableAttribute a = mgr.getTextItems(4).getFirst();
		// Argument 16 clears the item: it drops out of getTextItems, and its alert is taken back
		// from the listener.
		a.addReferenceAttribute(MedHistTools.newRefAttribute(7, a.getOriginalId(), 4, 16), 5);
		mgr.addToSaveQueue(MedHistTools.newCMedicalHistory(a, false));
		assertTrue("a cleared item is gone", mgr.getTextItems(4).isEmpty());
		assertTrue(alerts.m_M.isEmpty());
	}

	@Test
	public void typeOffsetsAreMultiplesOfFifty()
	{
		// Attribute ids carry a type offset in multiples of 50: 110 splits into 100 and 10, 58
		// gives the offset 50, and 10 has none.
		assertEquals(100, MedHistTools.getOffsetFromAttrId(110));
		assertEquals(10, MedHistTools.removeOffset(110));
		assertEquals(0, MedHistTools.getOffsetFromAttrId(10));
		assertEquals(50, MedHistTools.getOffsetFromAttrId(58));
	}

	/** A history the server could not store stays queued and is stored with the next one. */
	@Test
	public void historyNotStoredByTheServerIsStoredWithTheNext() throws Exception
	{
		// A one-element array lets the anonymous proxy and the lambda share a flag they can
		// change, because captured locals must be effectively final.
		final boolean[] down = { true };
		DentalRecordProxyStub proxy = new DentalRecordProxyStub(new Store(Files.createTempDirectory("medhist").toFile()))
		{
			@Override
			public CMedicalHistory insertMedicalHistory(CMedicalHistory history)
			{
				// While the flag is set, every insert throws, as an unreachable server would.
				if (down[0])
					throw new IllegalStateException("server not reachable");
				return super.insertMedicalHistory(history);
			}
		};
		CUser user = new CUser(new CPerson(new Person(), new LinkedList<>(), new LinkedList<>()), new User(),
				new LinkedList<>(), new HashSet<>(Arrays.asList(1, 100)));
		// The adapter hands the module the stub proxy, this user and a blank workstation.
		RxApplicationAdapter app = new RxApplicationAdapter()
		{
			public IDentalRecordProxy getDentalRecordProxy() { return proxy; }
			public CUser getCurrentUser() { return user; }
			public Device getClientWorkstation() { return new Device(); }
		};
		Person pp = new Person();
		pp.setPersonID(3405);
		// The UI objects are built and used on the event dispatch thread. The count after
		// invokeAndWait relies on both saves having reached the proxy by the time the block
		// returns.
		SwingUtilities.invokeAndWait(() -> {
			DRModule m = new DRModule(new DRImagingModule(false));
			m.initModule(app);
			DentalRecord dr = new DentalRecord(false, null, m);
			dr.createUI(null);
			dr.setPatient(new CPatient(pp, (Address) null));
			MedHistAttr pain = MedHistTools.newAttribute(7, 23);
			pain.setStringValue("pain at 26");
			// This first save fails because the flag is still set, so the history stays queued.
			dr.getMedicalHistoryMgr().addToSaveQueue(
					MedHistTools.newCMedicalHistory(new LinkedList<MedHistAttr>(Arrays.asList(pain)), false));
			// The server comes back before the second save, which then stores both queued
			// histories.
			down[0] = false;
			MedHistAttr allergy = MedHistTools.newAttribute(7, 4);
			allergy.setStringValue("rash");
			dr.getMedicalHistoryMgr().addToSaveQueue(
					MedHistTools.newCMedicalHistory(new LinkedList<MedHistAttr>(Arrays.asList(allergy)), false));
		});
		// Two stored histories for person 3405 show that the failed history was sent again with
		// the second one.
		assertEquals(2, proxy.selectMedicalHistories(3405).size());
	}
}
