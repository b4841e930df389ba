package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

import evronia.typesg.TreatmentPlan;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.FeeGuide;
import sytavio.notes.PlainSelection;
import sytavio.notes.ADentalNote;

/**
 * The dental record loads the shipped clinical content, lays out its tabs, opens a
 * button's menu (a button of a single item, as Free Text, offers that item), charts a condition
 * on the selected tooth as a note that reaches the case history, and keeps versions of treatment
 * plans.
 */
public class DentalRecordTest
{
	/**
	 * Depth-first by exact button text in child order; returns null if no button matches.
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
	public void loadsContentAndLaysOutItsTabs() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Without a server the record still loads the shipped clinical content.
			DentalRecord dr = new DentalRecord(true, null, null);
			assertNotNull(dr.getClinicalContent());
			dr.createUI(null);
			// The tab pane is expected as the first component of the menu buttons panel.
			JTabbedPane tabs = (JTabbedPane) dr.getMenuButtonsPanel().getComponent(0);
			assertEquals("Progress Notes", tabs.getTitleAt(0));
			// the alert and chief concern tabs go to the status pane, the plan tabs are hidden
			// without a server
			assertEquals(2, dr.m_StatusTextPane.getTabCount());
			assertNotNull(find(dr.getMenuButtonsPanel(), "Conditions"));
		});
	}

	@Test
	public void statusTabsStayOnceWhenAnotherRecordIsOpen() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			DentalRecord dr = new DentalRecord(true, null, null);
			dr.createUI(null);
			// a second record's status pane, then the first record's content is laid out again,
			// as the content editor's Test tab does when it is shown
			new StatusTextPane();
			dr.getMenuButtonsPanel().removeAll();
			// Laying the content out again must not add the status tabs a second time; the count
			// has to stay 2.
			dr.getClinicalContent().createUserInterface(dr, dr.getClinicalContent(), dr.getMenuButtonsPanel(), false);
			assertEquals(2, dr.m_StatusTextPane.getTabCount());
		});
	}

	@Test
	public void chartsConditionOnSelectedTooth() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			DentalRecord dr = new DentalRecord(true, null, null);
			dr.createUI(new JFrame());
			// A null patient gives a record without a server, with notes kept in memory.
			dr.setPatient(null);
			dr.getModel().toggleSelection(ToothSiteType.TOOTH_16);
			// doClick on the event thread opens the menu at once, so getCurrentMenu reads it
			// straight after.
			find(dr.getMenuButtonsPanel(), "Conditions").doClick();
			ProgressMenuView pmv = dr.getModel().getCurrentMenu();
			assertNotNull(pmv);
			find(pmv, "missing tooth").doClick();
			LinkedList<ADentalNote> notes = dr.getDentalNotesMgr().getDentalNotes();
			assertEquals(1, notes.size());
			assertEquals("16", notes.getFirst().getSelection().asString());
			assertEquals("missing tooth", notes.getFirst().asString(dr.getClinicalContent(), true));
			assertEquals(104, notes.getFirst().getMenuPath().getMenuIDat(2));
			// the case history received the note
			dr.getCaseHistoryPanel().selectNote(notes.getFirst());
			assertSame(notes.getFirst(), dr.getCaseHistoryPanel().getSelectedNotes(true).getFirst());
		});
	}

	@Test
	public void menuOpensAndClosesSubMenus() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			DentalRecord dr = new DentalRecord(true, null, null);
			dr.createUI(null);
			find(dr.getMenuButtonsPanel(), "Treatments").doClick();
			ProgressMenuView pmv = dr.getModel().getCurrentMenu();
			// 200 is the Treatments top item; its composite filling entry is the menu 201 used in
			// the fee guide test.
			assertEquals(200, pmv.getTreeTopItem().getMenuItem().getID());
			assertNotNull(find(pmv, "composite filling"));
			pmv.getCloseAction().actionPerformed(null);
			assertNull(dr.getModel().getCurrentMenu());
		});
	}

	@Test
	public void buttonOfOneItemOffersTheItem() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			DentalRecord dr = new DentalRecord(true, null, null);
			dr.createUI(null);
			find(dr.getMenuButtonsPanel(), "Free Text").doClick();
			assertNotNull(find(dr.getModel().getCurrentMenu(), "Note:"));
		});
	}

	/** A treatment's cost estimate comes from the shipped fee guide its fee rule names. */
	@Test
	public void treatmentCostComesFromTheFeeGuide()
	{
		DentalRecord dr = new DentalRecord(true, null, null);
		String rule = dr.getClinicalContent().getMenu(201).getFeeRule(); // composite filling
		PlainSelection occlusal16 = new PlainSelection();
		occlusal16.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_OCCLUSAL);
		// One occlusal surface costs 80-95; adding a mesial surface to the same tooth merges into
		// one entry and gives 105-120.
		assertEquals("80-95", FeeGuide.getCostRange(rule, occlusal16));
		occlusal16.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_MESIAL);
		assertEquals("105-120", FeeGuide.getCostRange(rule, occlusal16));
	}

	@Test
	public void keepsPlanVersions() throws Exception
	{
		DentalRecord dr = new DentalRecord(true, null, null);
		Person p = new Person();
		p.setPersonID(7);
		CPatient patient = new CPatient(p, (Address) null);
		// The patient is set on the event thread; plans are then created off it.
		SwingUtilities.invokeAndWait(() -> dr.setPatient(patient));
		TreatmentPlan first = dr.createTreatmentPlan("Plan A", 7, 0);
		// Passing the first plan's ID makes a new version of it, while 0 starts a separate plan.
		TreatmentPlan second = dr.createTreatmentPlan("Plan A", 7, first.getPlanID());
		dr.createTreatmentPlan("Plan B", 7, 0);
		assertEquals(3, dr.getPlans().size());
		LinkedList<TreatmentPlan> history = dr.getPlanHistory(second);
		assertEquals(2, history.size());
		// The history lists the versions oldest first.
		assertSame(first, history.getFirst());
		dr.deleteTreatmentPlan(second);
		// Deleting the newer version leaves the first with a history of itself alone.
		assertEquals(1, dr.getPlanHistory(first).size());
	}

	@Test
	public void fdiNumbersOfPermanentAndPrimaryTeeth()
	{
		assertEquals("16", DentalRecord.m_ToothToFDI.get(ToothSiteType.TOOTH_16));
		assertEquals("55", DentalRecord.m_ToothToFDIPrimary.get(ToothSiteType.TOOTH_15));
		assertEquals("81", DentalRecord.m_ToothToFDIPrimary.get(ToothSiteType.TOOTH_41));
		// The primary map has no entry for a tooth that has no primary predecessor, so it returns
		// null.
		assertNull(DentalRecord.m_ToothToFDIPrimary.get(ToothSiteType.TOOTH_16));
	}
}
