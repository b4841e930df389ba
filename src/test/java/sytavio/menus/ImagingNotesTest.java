/*
 * Builds a dental record module on stub proxies backed by a temporary store, with an imaging
 * module as its host. It then charts an image evaluation while one image is selected, and inserts
 * printed and exported case history notes on that image. The notes are read back three ways: from
 * the record's note manager, from the dental record proxy, which must hold all three, and from the
 * radiology statement built for the image. The adapter hands the same proxies, frame and user to
 * both modules, and all UI work runs in one event-thread task.
 */
package sytavio.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import telravex.model.ViewerData;

import evronia.iclient.IDentalRecordServices;
import evronia.iserver.IDentalRecordProxy;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.module.DRModule;
import sytavio.notes.ADentalNote;
import sytavio.radiology.RadiologyTools;
import sytavio.ui.DentalRecord;

/**
 * An image evaluation charted while an image is selected is a note on that image, which the
 * imaging modules show as the image's abbreviation; printing and exporting an image writes an
 * approved case history note on it, stored on the server and left out of the image's findings.
 */
public class ImagingNotesTest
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
	public void evaluationsAndPrintoutsAreNotesOnTheImage() throws Exception
	{
		// Skipped where no display exists, since the modules build Swing frames and buttons.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// A fresh temporary directory for the stub store, so each run starts with no stored notes.
		File data = Files.createTempDirectory("drimaging").toFile();
		Store store = new Store(data);
		ViewerData vd = new ViewerData();
		IDentalRecordProxy proxy = new DentalRecordProxyStub(store);
		IResourceProxy rp = new ResourceProxyStub(vd, store);
		IBaseProxy bp = new BaseProxyStub(vd, store, data);
		JFrame frame = new JFrame();
		Person up = new Person();
		up.setPersonID(5);
		CUser user = new CUser(new CPerson(up, new LinkedList<>(), new LinkedList<>()), new User(), new LinkedList<>(),
				new HashSet<>(Arrays.asList(1, 100)));
		// The proxy, frame and user overrides return the shared instances created above, so both
		// modules reach the same stub store. The workstation is a new Device on each call.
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
		pp.setPersonID(44);
		CPatient patient = new CPatient(pp, (Address) null);
		ImageInfo info = new ImageInfo();
		info.setImageID(901);
		info.setPatientID(44);
		// Image 901 belongs to patient 44, the patient opened below, so notes on it go into that
		// patient's record.
		CImage image = new CImage(info, new LinkedList<>(), new LinkedList<>());

		// The host is created and initialised outside the event thread, before the record module
		// that takes it as host.
		DRImagingModule host = new DRImagingModule(false);
		host.initModule(app); // offers the imaging services of the record module
		SwingUtilities.invokeAndWait(() -> {
			DRModule m = new DRModule(host);
			m.initModule(app);
			m.loadServices();
			m.createUI();
			m.setUser(user);
			m.setPatient(patient);
			DentalRecord dr = m.getDentalRecordServices().getDentalRecord();
			IDentalRecordServices services = app.getServiceProvider(IDentalRecordServices.class);

			// The image is selected before charting, so that the evaluation note is attached to
			// image 901.
			dr.getModel().setImageSelection(new LinkedList<>(Arrays.asList(image)));
			find(dr.getMenuButtonsPanel(), "Image Evaluation").doClick();
			find(dr.getModel().getCurrentMenu(), "image evaluation: adequate").doClick();
			// The last note is the evaluation, and it carries the image id.
			assertEquals(901, dr.getDentalNotesMgr().getDentalNotes().getLast().getImageID());
			// The evaluation charted above is reported for image 901 under the abbreviation "OK".
			assertEquals("OK", services.getImageEvaluationAbbreviation(901, null));

			services.insertImagePrintedCaseHistoryNote(image, user);
			services.insertImageExportedCaseHistoryNote(image, user);
			// The exported note was inserted last, so it is the last note in the manager.
			ADentalNote exported = dr.getDentalNotesMgr().getDentalNotes().getLast();
			assertEquals(NoteTypeType.IMAGE_EXPORTED, exported.getNoteType());
			assertEquals(ApprovalStatus.APPROVED, exported.getApprovalState());
			try
			{
				// The evaluation, printed and exported notes all reached the stub store for
				// patient 44. The call is wrapped because the Runnable given to invokeAndWait
				// cannot throw checked exceptions.
				assertEquals(3, proxy.selectDentalNotes(44).size());
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
			// The statement for image 901 is built from all of the record's notes. It must include
			// the evaluation text but leave out the printed and exported notes.
			String findings = RadiologyTools.createStatementForImage(dr.getDentalNotesMgr().getDentalNotes(), 901,
					dr.getClinicalContent(), "");
			assertTrue(findings, findings.contains("adequate"));
			assertTrue(findings, !findings.contains("printed") && !findings.contains("exported"));
			// Exits the module inside the same event-thread task, after the checks.
			m.exitModule();
		});
	}
}
