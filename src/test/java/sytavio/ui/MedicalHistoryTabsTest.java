/*
 * Builds a dental record with its UI, a user and a patient. It then queues one medical history
 * with two attributes through the record's history manager. The status pane is read straight
 * after, so the alert tab's red colour and the chief concern list must follow the save queue
 * without any separate save. Overstriking the only concern through a TableModelOverstrike over the
 * manager's concerns must then empty the tab's list on refresh.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import evronia.typesg.MedHistAttr;

import sytavio.medicalhistory.MedHistManager;
import sytavio.medicalhistory.MedHistTools;
import sytavio.medicalhistory.TableModelOverstrike;
import sytavio.res.ResDR;

/**
 * The patient's medical history shows in the record's status tabs: an auto-alert item as an
 * alert (the tab turns red), a chief concern in the chief concern tab; overstriking the concern in
 * the history table takes it off.
 */
public class MedicalHistoryTabsTest
{
	@Test
	public void historyItemsShowAsAlertsAndChiefConcerns() throws Exception
	{
		// Every Swing object is built and read on the event dispatch thread. invokeAndWait holds
		// the test until the checks inside have run, and a failing assertion there reaches the
		// test wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			DentalRecord dr = new DentalRecord(true, null, null);
			dr.createUI(null);
			Person up = new Person();
			up.setPersonID(5);
			dr.setUser(new CUser(new CPerson(up, new LinkedList<>(), new LinkedList<>()), new User(),
					new LinkedList<>(), new HashSet<>(Arrays.asList(1))));
			Person pp = new Person();
			pp.setPersonID(3401);
			dr.setPatient(new CPatient(pp, (Address) null));
			MedHistManager mgr = dr.getMedicalHistoryMgr();

			MedHistAttr allergy = MedHistTools.newAttribute(7, 4); // Penicillin allergy, auto alert
			allergy.setStringValue("rash");
			MedHistAttr pain = MedHistTools.newAttribute(7, 23); // Tooth pain, a chief concern
			pain.setStringValue("pain at 36");
			mgr.addToSaveQueue(MedHistTools.newCMedicalHistory(new LinkedList<MedHistAttr>(Arrays.asList(allergy, pain)), false));

			StatusTextPane pane = dr.m_StatusTextPane;
			assertEquals(Color.RED, pane.getForegroundAt(pane.indexOfComponent(pane.m_AlertTab)));
			pane.m_ChiefConcernTab.refresh();
			// The list is taken as the view of the scroll pane that is the tab's first child, so a
			// change to that layout breaks this cast.
			JList<?> concerns = (JList<?>) ((JScrollPane) pane.m_ChiefConcernTab.getComponent(0)).getViewport().getView();
			assertEquals(1, concerns.getModel().getSize());
			assertEquals("pain at 36", concerns.getModel().getElementAt(0));

			TableModelOverstrike table = new TableModelOverstrike(new String[] { ResDR.L_CHIEF_CONCERN },
					mgr.getChiefConcerns(), mgr, 7);
			// Row 0 is the single concern queued above. overstrikeRow returns true for it, and
			// after the refresh the tab must no longer list it.
			assertTrue(table.overstrikeRow(0, "resolved"));
			pane.m_ChiefConcernTab.refresh();
			assertEquals(0, concerns.getModel().getSize());
		});
	}
}
