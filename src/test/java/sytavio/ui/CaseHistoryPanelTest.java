package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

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
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

import telravex.model.ViewerData;

import vallanix.module.LoginModule;
import vallanix.tools.LoginDialog;

import evronia.iserver.IDentalRecordProxy;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.module.DRModule;
import sytavio.notes.ADentalNote;

/**
 * The case history lists the charted notes, not the teeth reset by age of a patient's first
 * opening; a consultation saved with "Save Consult", from the case history or from the Progress
 * Notes' Consultation menu, is stored approved by the user who authorized it.
 */
public class CaseHistoryPanelTest
{
	/**
	 * Depth-first in child order; a null text matches the first component of the type. A non-null
	 * text is read as a JButton's text, so pass one only for button types, or the cast throws.
	 */
	public static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container)
			{
				T t = find((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Polls about 10 s (100 passes, 100 ms apart) for a showing window of the type and returns
	 * null on timeout. It sleeps, so call it off the event thread, which has to stay free to show
	 * the window.
	 */
	public static <T extends Window> T showing(Class<T> type) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
		return null;
	}

	private DRModule m_Module;
	private CPatient m_Patient;
	private CUser m_Admin;

	/**
	 * Opens the record of patient 44 (born 1980, no notes yet) in the dental record module, kept on an
	 * in-process server stand-in.
	 */
	private DentalRecord openRecord() throws Exception
	{
		// A fresh temporary directory and store on each call, so every test starts with empty
		// data.
		File data = Files.createTempDirectory("consult").toFile();
		Store store = new Store(data);
		ViewerData vd = new ViewerData();
		IDentalRecordProxy proxy = new DentalRecordProxyStub(store);
		IResourceProxy rp = new ResourceProxyStub(vd, store);
		IBaseProxy bp = new BaseProxyStub(vd, store, data);
		// The same admin credentials are typed into the approval dialog later; they have to be
		// accepted by the resource stub.
		CUser admin = LoginModule.login(rp, null, "admin", "admin");
		m_Admin = admin;
		JFrame frame = new JFrame();
		RxApplicationAdapter app = new RxApplicationAdapter()
		{
			public IDentalRecordProxy getDentalRecordProxy() { return proxy; }
			public IResourceProxy getResourceProxy() { return rp; }
			public IBaseProxy getBaseProxy() { return bp; }
			public JFrame getMainFrame() { return frame; }
			public CUser getCurrentUser() { return admin; }
			public Device getClientWorkstation() { return new Device(); }
		};
		Person pp = new Person();
		pp.setPersonID(44);
		// A date of birth is needed so the first opening resets the teeth by age;
		// ageResetOfAFirstOpeningIsNotListed reads that note.
		pp.setDateOfBirth(19800514);
		m_Patient = new CPatient(pp, (Address) null);
		m_Module = new DRModule(new DRImagingModule(false));
		m_Module.initModule(app);
		// The UI and the patient are set on the event thread, after initModule.
		SwingUtilities.invokeAndWait(() -> {
			m_Module.createUI();
			m_Module.setPatient(m_Patient);
		});
		return m_Module.getDentalRecordServices().getDentalRecord();
	}

	/**
	 * Saves the consult dialog that opens with "Save Consult", authorized by admin, and checks the
	 * note read back from the server.
	 */
	private void saveConsultApprovedByAdmin(DentalRecord dr) throws Exception
	{
		// The caller queued the click with invokeLater, so the dialog may still be coming up;
		// showing waits for it.
		InputDialog consult = showing(InputDialog.class);
		assertNotNull(consult);
		SwingUtilities.invokeAndWait(() -> find(consult, JTextArea.class, null).setText("Referred to surgeon"));
		// invokeLater, because Save Consult opens the modal login dialog.
		SwingUtilities.invokeLater(() -> find(consult, JButton.class, "Save Consult").doClick());
		LoginDialog approve = showing(LoginDialog.class);
		assertNotNull(approve);
		SwingUtilities.invokeAndWait(() -> {
			// The first text component found has to be the user name field; the password field is
			// also a text component, so its order in the dialog matters.
			find(approve, JTextComponent.class, null).setText("admin");
			find(approve, JPasswordField.class, null).setText("admin");
			// onOK is called directly instead of through a button.
			approve.onOK();
		});
		SwingUtilities.invokeAndWait(() -> m_Module.setPatient(m_Patient)); // the notes read back from the server
		LinkedList<ADentalNote> notes = dr.getDentalNotesMgr().getDentalNotes();
		ADentalNote note = notes.getLast();
		assertEquals(NoteTypeType.CONSULTATION, note.getNoteType());
		assertEquals(ApprovalStatus.APPROVED, note.getApprovalState());
		// The approver stored with the note is the admin's person ID, not the module's current
		// user lookup.
		assertEquals(m_Admin.getPersonID(), note.getApprovedBy());
	}

	@Test
	public void savedConsultKeepsItsApprover() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DentalRecord dr = openRecord();
		// invokeLater, because the click opens the modal consult dialog.
		SwingUtilities.invokeLater(() -> find(dr.getCaseHistoryPanel().getPanel(), JButton.class, "Consult").doClick());
		saveConsultApprovedByAdmin(dr);
	}

	/** Opening a patient without notes records the teeth reset by age, which the case history leaves out. */
	@Test
	public void ageResetOfAFirstOpeningIsNotListed() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DentalRecord dr = openRecord();
		// On a patient without notes, the first note is the teeth reset by age.
		ADentalNote reset = dr.getDentalNotesMgr().getDentalNotes().getFirst();
		assertEquals(ActionType.RESET_TEETH.intValue(), reset.getActionID());
		SwingUtilities.invokeAndWait(() -> dr.getCaseHistoryPanel().selectNote(reset));
		// Selecting the reset note yields nothing, because the case history leaves it out.
		assertTrue(dr.getCaseHistoryPanel().getSelectedNotes(true).isEmpty());
	}

	/** The Progress Notes' Consultation button opens the same consult dialog in its menu. */
	@Test
	public void consultFromTheMenuKeepsItsApprover() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DentalRecord dr = openRecord();
		// Consultation only opens the menu, so it can wait; the "Consult:" item then opens the
		// modal dialog and needs invokeLater.
		SwingUtilities.invokeAndWait(() -> find(dr.getMenuButtonsPanel(), JButton.class, "Consultation").doClick());
		SwingUtilities.invokeLater(() -> find(dr.getModel().getCurrentMenu(), JButton.class, "Consult:").doClick());
		saveConsultApprovedByAdmin(dr);
	}
}
