/*
 * Starts PixelMed's dispatcher on a free local port, backed by an archive that answers each query
 * with one fixed dataset. It then runs ServerMain.main on another free port with a new data folder
 * and connects one client to it for the whole class. The tests drive the worklist and
 * query/retrieve panels against that archive and read the DICOM activity log back through the
 * client's proxy. They also check that an accented name reaches the archive unchanged, that the
 * study dialog fits over its owner, that series counts sort as numbers, and that the JavaFX
 * worklist table lays out rows after Clear.
 */
package vallanix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTagAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.PresentationContextSelectionPolicy;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;
import com.pixelmed.query.QueryResponseGenerator;

import belsatec.client.RxClient;
import ralradex.res.RxText;
import renvitec.admin.DicomActivityDlg;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.CWorklistEntry;

/**
 * In the full client against the server stand-in: the worklist panel (its query sent by the
 * server), the query/retrieve panel's patient query with the studies of each patient, and the
 * DICOM activity log listing both, against PixelMed's query SCP on this machine.
 */
public class DicomQueryPanelsTest {

	/**
	 * These fields are set once in start and shared by all tests; archiveAe points its AE at
	 * m_PeerPort.
	 */
	private static RxClient m_App;
	private static StorageSOPClassSCPDispatcher m_Peer;
	private static int m_PeerPort;
	/** The patient name the archive was last asked for at patient level. */
	private static String m_AskedName;

	/** Answers a worklist query with one scheduled step, a patient query with one patient and a study query with one study. */
	private static class Archive implements QueryResponseGenerator {
		/**
		 * Holds the single response to the last query; next hands it out once and then returns
		 * null, which ends the answer after one match.
		 */
		private AttributeList m_Next;

		public void performQuery(String sopClass, AttributeList filter, boolean relational) {
			try {
				// Each query starts a new list holding the patient attributes that every response
				// carries.
				m_Next = new AttributeList();
				String level = Attribute.getSingleStringValueOrEmptyString(filter, TagFromName.QueryRetrieveLevel);
				put(m_Next, new PersonNameAttribute(TagFromName.PatientName), "Doe^Jane");
				put(m_Next, new LongStringAttribute(TagFromName.PatientID), "P-4711");
				put(m_Next, new DateAttribute(TagFromName.PatientBirthDate), "19700101");
				// For this SOP class the answer carries one scheduled step inside a sequence, plus
				// a study UID and an accession number. Every other SOP class gets the query level
				// echoed back, plus a study UID and study date at STUDY level.
				if (sopClass.equals("1.2.840.10008.5.1.4.31")) {
					AttributeList step = new AttributeList();
					put(step, new CodeStringAttribute(TagFromName.Modality), "DX");
					put(step, new DateAttribute(TagFromName.ScheduledProcedureStepStartDate), "20261212");
					put(step, new ShortStringAttribute(com.lansazo.dicom.TagFromName.ScheduledProcedureStepID), "SPS1");
					SequenceAttribute sq = new SequenceAttribute(com.lansazo.dicom.TagFromName.ScheduledProcedureStepSequence);
					sq.addItem(step);
					m_Next.put(sq);
					put(m_Next, new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID), "1.2.3.4.77");
					put(m_Next, new ShortStringAttribute(TagFromName.AccessionNumber), "ACC1");
				} else {
					// Only patient-level queries record the asked name, so a later study-level
					// query leaves it as it was.
					if (level.equals("PATIENT"))
						m_AskedName = Attribute.getSingleStringValueOrEmptyString(filter, TagFromName.PatientName);
					put(m_Next, new CodeStringAttribute(TagFromName.QueryRetrieveLevel), level);
					if (level.equals("STUDY")) {
						put(m_Next, new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID), "1.2.3.4.77");
						put(m_Next, new DateAttribute(TagFromName.StudyDate), "20261201");
					}
				}
			} catch (Exception e) {
				// If building the response fails, there is nothing to send, so the query gets no
				// matches.
				m_Next = null;
			}
		}

		public AttributeList next() {
			AttributeList n = m_Next;
			m_Next = null;
			return n;
		}

		public int getStatus() { return 0; }
		public AttributeTagAttribute getOffendingElement() { return null; }
		public String getErrorComment() { return null; }
		public void close() { }
		public boolean allOptionalKeysSuppliedWereSupported() { return true; }
	}

	/** Accepts every query with an uncompressed little endian transfer syntax. */
	private static class AnyQuery implements PresentationContextSelectionPolicy {
		public LinkedList applyPresentationContextSelectionPolicy(LinkedList contexts, int n, int debugLevel) {
			return applyPresentationContextSelectionPolicy(contexts, n);
		}

		public LinkedList applyPresentationContextSelectionPolicy(LinkedList contexts, int n) {
			LinkedList<PresentationContext> out = new LinkedList<>();
			for (Object o : contexts) {
				PresentationContext pc = (PresentationContext) o;
				// Each offered context is accepted under its own identifier and abstract syntax.
				// It uses explicit VR little endian when the caller offers it and implicit VR
				// little endian otherwise.
				boolean explicit = pc.getTransferSyntaxUIDs().contains(TransferSyntax.ExplicitVRLittleEndian);
				out.add(new PresentationContext(pc.getIdentifier(), (byte) 0, pc.getAbstractSyntaxUID(),
						explicit ? TransferSyntax.ExplicitVRLittleEndian : TransferSyntax.ImplicitVRLittleEndian));
			}
			return out;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// An assumption that fails in BeforeClass skips every test in the class, including the
		// ones that need no archive.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		m_PeerPort = freePort();
		// The dispatcher runs on its own thread; the factory lambda creates a new Archive each
		// time it is called.
		m_Peer = new StorageSOPClassSCPDispatcher(m_PeerPort, "ARCHIVE", Files.createTempDirectory("archive").toFile(),
				StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER, null, null, () -> new Archive(), null, null, new AnyQuery(), false);
		new Thread(m_Peer).start();
		int port = freePort();
		File data = Files.createTempDirectory("serverstub").toFile();
		serverstub.ServerMain.main(new String[] { String.valueOf(port), data.getPath() });
		m_App = new RxClient();
		java.lang.reflect.Method connect = RxClient.class.getDeclaredMethod("connect", String.class, String.class);
		connect.setAccessible(true); // as the client's start connects
		connect.invoke(m_App, "127.0.0.1", String.valueOf(port));
		// This pause gives the new connection time to settle before the first test uses it.
		Thread.sleep(300);
	}

	@AfterClass
	public static void stop() {
		// m_Peer is still null when the headless assumption stopped start before the dispatcher
		// was created.
		if (m_Peer != null)
			m_Peer.shutdown();
	}

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed on return, so the
	 * caller can bind that port next.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void put(AttributeList list, Attribute a, String value) throws Exception {
		a.addValue(value);
		list.put(a);
	}

	/** The archive's AE as set up in the DICOM settings; attribute 300 sends the worklist query through the server. */
	private static CDicomAe archiveAe() {
		DicomAe ae = new DicomAe();
		ae.setAeTitle("ARCHIVE");
		ae.setHostName("127.0.0.1");
		ae.setPortNumber(m_PeerPort);
		DicomAeAttrib viaServer = new DicomAeAttrib();
		viaServer.setAttribType(300);
		viaServer.setIntValue(1);
		LinkedList<DicomAeAttrib> attribs = new LinkedList<>();
		attribs.add(viaServer);
		return new CDicomAe(ae, attribs, null);
	}

	@Test
	public void worklistAndPatientQueriesFillThePanelsAndTheActivityLog() throws Exception {
		CDicomAe ae = archiveAe();
		// Both panels are built and queried on the event thread. Checked exceptions are wrapped,
		// so invokeAndWait reports them and the test fails.
		SwingUtilities.invokeAndWait(() -> {
			try {
				WorklistPanel wl = new WorklistPanel(m_App, m_App.getBaseProxy(), m_App.getImagingProxy(), m_App.getDicomProxy());
				java.lang.reflect.Field f = WorklistPanel.class.getDeclaredField("m_CDicomAe");
				f.setAccessible(true);
				f.set(wl, ae); // as the AE selection dialog leaves it
				// The worklist has exactly one entry because the archive sends one response per
				// query, and that response carries patient ID P-4711.
				wl.onMakeWorklistQuery();
				assertNotNull(wl.m_Worklist);
				assertEquals(1, wl.m_Worklist.size());
				assertEquals("P-4711", wl.m_Worklist.get(0).getPerson().getExternalID());

				DicomQRPanel qr = new DicomQRPanel(m_App, m_App.getBaseProxy(), m_App.getResourceProxy(), m_App.getImagingProxy(),
						m_App.getDicomProxy(), null, null);
				// Selecting the AE gives doQuery its destination. doQuery returns the patients and
				// fills m_QRStudyEntryMap with each patient's studies, keyed by patient ID.
				qr.onSelectAe(ae);
				ArrayList<CQREntry> patients = qr.doQuery();
				assertEquals(1, patients.size());
				// The archive sends Doe^Jane; the last name is the component before the caret.
				assertEquals("Doe", patients.get(0).getCPatient().getLastName());
				ArrayList<CQRStudyEntry> studies = qr.m_QRStudyEntryMap.get("P-4711");
				assertEquals(1, studies.size());
				assertEquals("1.2.3.4.77", studies.get(0).getStudyUID());
				assertEquals(20261201, studies.get(0).getDate());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		ArrayList<CDicomActivity> finds = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			DicomActivityDlg log = new DicomActivityDlg(new JFrame(), m_App.getDicomProxy(), m_App.getBaseProxy(), m_App.getImagingProxy(),
					m_App.getResourceProxy());
			try {
				java.lang.reflect.Field f = DicomActivityDlg.class.getDeclaredField("m_AoTableModel");
				f.setAccessible(true);
				javax.swing.table.TableModel model = (javax.swing.table.TableModel) f.get(log);
				// The check asks for at least two rows, because the log keeps this class's
				// worklist and patient queries and may also hold rows from tests run earlier.
				assertTrue(model.getRowCount() >= 2);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			log.dispose();
		});
		// Only activities whose DICOM command starts with C-FIND are kept; exactly two of them are
		// expected.
		for (CDicomActivity a : m_App.getDicomProxy().selectCDicomActivities(200, 0, 0, 0, 0, new Integer[] { 8 }, new Integer[0]))
			if (a.getRawActivity().getDicomCommand().startsWith("C-FIND"))
				finds.add(a);
		assertEquals(2, finds.size());
		boolean logged = false;
		// A single log entry starting with Sending worklist call, in either activity, is enough to
		// pass.
		for (CDicomActivity a : finds)
			for (sellemex.types.CLogEntry e : m_App.getDicomProxy().selectCLogEntriesForActivity(a.getRawActivity().getActivityID(), null))
				logged |= e.getRawDicomLog().getMsg().startsWith("Sending worklist call");
		assertTrue(logged);
	}

	/** The panel's query identifier reaches the archive through the server with an accented last name as typed. */
	@Test
	public void patientQueryByAccentedNameReachesTheArchiveAsTyped() throws Exception {
		DicomQRPanel qr = new DicomQRPanel(m_App, m_App.getBaseProxy(), m_App.getResourceProxy(), m_App.getImagingProxy(),
				m_App.getDicomProxy(), null, null);
		qr.m_LastNameField.setText("M\u00fcller");
		Method filter = DicomQRPanel.class.getDeclaredMethod("createSearchCriteriaFilter");
		filter.setAccessible(true); // as doQuery builds it
		// The panel's own filter is sent through the client's proxy, so the check covers the name
		// as it passes through client, server and network.
		m_App.getDicomProxy().doPatientRootQuery((AttributeList) filter.invoke(qr), archiveAe(), "", null, null);
		assertEquals("M\u00fcller^*", m_AskedName);
	}

	@Test
	public void studyDialogOpensWholeOverItsOwner() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The owner covers 1280 by 1024 pixels from the origin. The dialog's bounds must lie
			// wholly inside it, and the failure message prints those bounds.
			JFrame owner = new JFrame();
			owner.setBounds(0, 0, 1280, 1024);
			ArrayList<CQRStudyEntry> studies = new ArrayList<>();
			DicomQRStudyDlg dlg = new DicomQRStudyDlg(owner, "Doe^Jane", "19700101", "P-4711", studies, new String[1]);
			assertTrue(dlg.getBounds().toString(), owner.getBounds().contains(dlg.getBounds()));
			dlg.dispose();
			owner.dispose();
		});
	}

	/** The study list sorts series counts as numbers, whether the archive sent a count or it was counted. */
	@Test
	public void studiesSortBySeriesCountAsNumbers() {
		CQRStudyEntry tagged = new CQRStudyEntry();
		// One count comes from the archive's tag as the text 10, and the others are counted.
		// Compared as text, 10 would sort before 2 and 9, so the expected ascending order is 2, 9,
		// 10.
		tagged.setNumberOfSeriesFromTag("10");
		CQRStudyEntry nine = new CQRStudyEntry();
		nine.setCalculatedNumberOfSeries(9);
		CQRStudyEntry two = new CQRStudyEntry();
		two.setCalculatedNumberOfSeries(2);
		ArrayList<CQRStudyEntry> studies = new ArrayList<>(List.of(tagged, nine, two));
		TableModelQRStudy model = new TableModelQRStudy(new String[] { vallanix.res.ResResource.L_NUMBER_OF_SERIES }, studies);
		model.sortData();
		assertEquals(List.of(two, nine, tagged), studies);
	}

	/**
	 * After a result, the worklist card's Clear leaves a table that this JavaFX's table skin
	 * lays out, and the entries of the next result are then laid out as rows.
	 */
	@Test
	public void worklistCardLaysOutEntriesAfterClear() throws Exception {
		// Creating a JFXPanel starts the JavaFX toolkit. Turning implicit exit off keeps it
		// running after this task's stage closes.
		new javafx.embed.swing.JFXPanel(); // starts JavaFX, as the client's cards do
		javafx.application.Platform.setImplicitExit(false);
		// All scene work runs inside this task on the JavaFX thread, and the test thread waits up
		// to 60 seconds for its row count.
		FutureTask<Long> rows = new FutureTask<>(() -> {
			PatientPanelFx panel = new PatientPanelFx();
			panel.createPanel(m_App, new vallanix.module.PatientModule());
			Field f = PatientPanelFx.class.getDeclaredField("m_WorklistTableView");
			f.setAccessible(true);
			TableView<?> table = (TableView<?>) f.get(panel);
			// Climbs from the table to the root of its card, so the whole card is shown and the
			// Clear button can be found by lookup.
			Parent card = table.getParent();
			while (card.getParent() != null)
				card = card.getParent();
			Stage stage = new Stage();
			stage.setScene(new Scene(card, 1200, 900)); // the worklist card, as maximized
			stage.show();
			Person person = new Person();
			person.setLastName("Doe");
			person.setExternalID("P-4711");
			CWorklistEntry entry = new CWorklistEntry();
			entry.setCPatient(new CPatient(person, null));
			Method set = PatientPanelFx.class.getDeclaredMethod("setWorklistEntries", List.class, boolean.class);
			set.setAccessible(true);
			set.invoke(panel, List.of(entry), false); // as a query's result is shown
			// Explicit layout calls make the table skin build its rows now, before the task
			// returns, rather than on a later pulse.
			table.layout(); // as the next pulse lays the card out
			// Fires every button whose text is the Clear label.
			for (Node n : card.lookupAll(".button"))
				if (((Button) n).getText().equals(RxText.L_CLEAR))
					((Button) n).fire();
			table.layout();
			set.invoke(panel, List.of(entry), false);
			table.layout();
			// Counts only the row cells that hold an entry, because the skin also creates empty
			// rows to fill the viewport. One entry set after Clear should give exactly one row.
			long shown = table.lookupAll(".table-row-cell").stream().filter(r -> !((TableRow<?>) r).isEmpty()).count();
			stage.close();
			return shown;
		});
		javafx.application.Platform.runLater(rows);
		assertEquals(1L, (long) rows.get(60, TimeUnit.SECONDS));
	}
}
