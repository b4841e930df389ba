// Stands in for the DICOM peers on the hospital network that the PixelMed toolkit has no service
// class provider for: a film printer (Basic Grayscale Print Management: printer N-GET, film session
// and film box N-CREATE, image box N-SET, film session N-ACTION print and N-DELETE), a RIS taking
// Modality Performed Procedure Steps (N-CREATE, N-SET) and answering Modality Worklist queries
// (C-FIND over the worklist items kept in its folder), and an archive giving storage commitment
// (N-ACTION answered by an N-EVENT-REPORT on the same association). It also takes C-ECHO and
// C-STORE, so one AE can be stored to and asked to commit. Built on PixelMed's association classes;
// listens on 127.0.0.1 only.
package dicompeer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UIDGenerator;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.dicom.ValueRepresentation;
import com.pixelmed.display.SourceImage;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.PresentationContextSelectionPolicy;
import com.pixelmed.network.PresentationDataValue;
import com.pixelmed.utils.ByteArray;

/**
 * A print, MPPS, worklist and storage commitment peer. Received images are kept in the folder as
 * SOPInstanceUID.dcm; a printed film writes each image box as film-SESSION-N.png there; performed
 * procedure steps are kept in memory by instance UID; each NAME.wl file in the folder is a worklist
 * item. Run: DicomPeerStub PORT AETITLE FOLDER.
 */
public class DicomPeerStub implements Runnable {

	public static final String VERIFICATION = "1.2.840.10008.1.1";
	public static final String STORAGE_COMMITMENT = "1.2.840.10008.1.20.1";
	public static final String STORAGE_COMMITMENT_INSTANCE = "1.2.840.10008.1.20.1.1";
	public static final String MPPS = "1.2.840.10008.3.1.2.3.3";
	public static final String WORKLIST_FIND = "1.2.840.10008.5.1.4.31";
	public static final String GRAYSCALE_PRINT_META = "1.2.840.10008.5.1.1.9";
	public static final String FILM_SESSION = "1.2.840.10008.5.1.1.1";
	public static final String FILM_BOX = "1.2.840.10008.5.1.1.2";
	public static final String GRAYSCALE_IMAGE_BOX = "1.2.840.10008.5.1.1.4";
	public static final String PRINTER = "1.2.840.10008.5.1.1.16";
	public static final String PRINT_JOB = "1.2.840.10008.5.1.1.14";

	// tags the served PixelMed version does not name
	private static final AttributeTag T_ActionTypeID = new AttributeTag(0x0000, 0x1008);
	private static final AttributeTag T_EventTypeID = new AttributeTag(0x0000, 0x1002);
	private static final AttributeTag T_TransactionUID = new AttributeTag(0x0008, 0x1195);
	private static final AttributeTag T_FailureReason = new AttributeTag(0x0008, 0x1197);
	private static final AttributeTag T_FailedSOPSequence = new AttributeTag(0x0008, 0x1198);
	private static final AttributeTag T_PerformedProcedureStepStatus = new AttributeTag(0x0040, 0x0252);
	private static final AttributeTag T_ImageDisplayFormat = new AttributeTag(0x2010, 0x0010);
	private static final AttributeTag T_ReferencedFilmSessionSequence = new AttributeTag(0x2010, 0x0500);
	private static final AttributeTag T_ReferencedImageBoxSequence = new AttributeTag(0x2010, 0x0510);
	private static final AttributeTag T_BasicGrayscaleImageSequence = new AttributeTag(0x2020, 0x0110);
	private static final AttributeTag T_PrinterStatus = new AttributeTag(0x2110, 0x0010);
	private static final AttributeTag T_PrinterStatusInfo = new AttributeTag(0x2110, 0x0020);
	private static final AttributeTag T_PrinterName = new AttributeTag(0x2110, 0x0030);

	private static final int NO_DATA_SET = 0x0101;
	private static final int NO_SUCH_SOP_CLASS = 0x0118;
	private static final int NO_SUCH_SOP_INSTANCE = 0x0112;
	private static final int DUPLICATE_SOP_INSTANCE = 0x0111;
	private static final int PROCESSING_FAILURE = 0x0110;
	private static final int UNRECOGNIZED_OPERATION = 0x0211;

	private final ServerSocket m_ServerSocket;
	private final String m_AeTitle;
	private final File m_Folder;
	private final UIDGenerator m_Uids = new UIDGenerator();
	private volatile boolean m_Stopped = false;

	/** Film sessions by instance UID: their film boxes' image box UIDs. */
	private final Map<String, LinkedList<String>> m_FilmSessions = new LinkedHashMap<>();
	/** Image boxes by instance UID: the image set into them (null until N-SET). */
	private final Map<String, AttributeList> m_ImageBoxes = new LinkedHashMap<>();
	/** Performed procedure steps by instance UID. */
	private final Map<String, AttributeList> m_Steps = new LinkedHashMap<>();
	/** The films printed so far. */
	private final LinkedList<File> m_Films = new LinkedList<>();

	public DicomPeerStub(int port, String aeTitle, File folder) throws IOException {
		m_ServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		m_AeTitle = aeTitle;
		m_Folder = folder;
		m_Folder.mkdirs();
	}

	public int getPort() {
		return m_ServerSocket.getLocalPort();
	}

	/** The performed procedure step with this instance UID as created and set, or null. */
	public synchronized AttributeList getPerformedProcedureStep(String uid) {
		return m_Steps.get(uid);
	}

	/** The film files printed so far. */
	public synchronized LinkedList<File> getFilms() {
		return new LinkedList<>(m_Films);
	}

	public void shutdown() {
		m_Stopped = true;
		try {
			m_ServerSocket.close();
		} catch (IOException e) {
			// closed already
		}
	}

	@Override
	public void run() {
		while (!m_Stopped) {
			try {
				Socket socket = m_ServerSocket.accept();
				Thread t = new Thread(() -> serve(socket), "DicomPeerStub association");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!m_Stopped)
					System.err.println("DicomPeerStub: " + e);
			}
		}
	}

	private void serve(Socket socket) {
		try {
			Association association = AssociationFactory.createNewAssociation(socket, m_AeTitle, new Policy());
			while (true) {
				RequestHandler h = new RequestHandler();
				association.setReceivedDataHandler(h);
				association.waitForPDataPDUsUntilHandlerReportsDone();
				answer(association, h);
			}
		} catch (AReleaseException e) {
			// the caller released the association
		} catch (Exception e) {
			if (!m_Stopped)
				System.err.println("DicomPeerStub: association ended: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	/** Answers one request message: the response command, then its data set if any. */
	private void answer(Association association, RequestHandler h) throws Exception {
		AttributeList cmd = h.m_Command;
		int field = Attribute.getSingleIntegerValueOrDefault(cmd, TagFromName.CommandField, 0xffff);
		if ((field & 0x8000) != 0)
			return; // a response to our own request (N-EVENT-REPORT-RSP): nothing to answer
		byte pcid = h.m_PresentationContextID;
		String ts = association.getTransferSyntaxForPresentationContextID(pcid);
		AttributeList data = h.m_Data == null ? null : CompositeResponseHandler.getAttributeListFromCommandOrData(h.m_Data, ts);
		int messageID = Attribute.getSingleIntegerValueOrDefault(cmd, TagFromName.MessageID, 0);
		String affectedClass = Attribute.getSingleStringValueOrNull(cmd, TagFromName.AffectedSOPClassUID);
		String requestedClass = Attribute.getSingleStringValueOrNull(cmd, TagFromName.RequestedSOPClassUID);
		String affectedInstance = Attribute.getSingleStringValueOrNull(cmd, TagFromName.AffectedSOPInstanceUID);
		String requestedInstance = Attribute.getSingleStringValueOrNull(cmd, TagFromName.RequestedSOPInstanceUID);
		int[] status = { 0 };
		AttributeList reply = null;
		Reply rsp;
		switch (field) {
		case 0x0030: // C-ECHO
			rsp = new Reply(0x8030, affectedClass, null);
			break;
		case 0x0001: // C-STORE
			status[0] = store(data, ts, association.getCallingAETitle());
			rsp = new Reply(0x8001, affectedClass, affectedInstance);
			break;
		case 0x0020: // C-FIND: a pending response per matching worklist item, then the final one
			rsp = new Reply(0x8020, affectedClass, null);
			if (!WORKLIST_FIND.equals(affectedClass) || data == null) {
				status[0] = NO_SUCH_SOP_CLASS;
				break;
			}
			for (AttributeList match : worklistMatches(data))
				rsp.send(association, pcid, messageID, 0xff00, match, ts);
			break;
		case 0x0140: { // N-CREATE
			String uid = affectedInstance != null ? affectedInstance : m_Uids.getAnotherNewUID();
			reply = nCreate(affectedClass, uid, data, status);
			rsp = new Reply(0x8140, affectedClass, uid);
			break;
		}
		case 0x0120: // N-SET
			nSet(requestedClass, requestedInstance, data, status);
			rsp = new Reply(0x8120, requestedClass, requestedInstance);
			break;
		case 0x0110: // N-GET
			reply = nGet(requestedClass, status);
			rsp = new Reply(0x8110, requestedClass, requestedInstance);
			break;
		case 0x0130: { // N-ACTION
			int actionType = Attribute.getSingleIntegerValueOrDefault(cmd, T_ActionTypeID, 0);
			rsp = new Reply(0x8130, requestedClass, requestedInstance);
			rsp.m_ActionTypeID = actionType;
			if (STORAGE_COMMITMENT.equals(requestedClass) && actionType == 1 && data != null) {
				rsp.send(association, pcid, messageID, 0, null, ts);
				sendCommitmentReport(association, pcid, ts, data);
				return;
			}
			nActionPrint(requestedClass, requestedInstance, actionType, status);
			break;
		}
		case 0x0150: // N-DELETE
			nDelete(requestedClass, requestedInstance, status);
			rsp = new Reply(0x8150, requestedClass, requestedInstance);
			break;
		default:
			rsp = new Reply(field | 0x8000, affectedClass != null ? affectedClass : requestedClass, null);
			status[0] = UNRECOGNIZED_OPERATION;
		}
		System.err.println("DicomPeerStub: " + association.getCallingAETitle() + " command 0x" + Integer.toHexString(field) + " " + rsp.m_SopClass + " " + rsp.m_SopInstance + ": status 0x" + Integer.toHexString(status[0]));
		rsp.send(association, pcid, messageID, status[0], status[0] == 0 ? reply : null, ts);
	}

	private int store(AttributeList data, String ts, String callingAE) throws IOException {
		String sopClass = Attribute.getSingleStringValueOrNull(data, TagFromName.SOPClassUID);
		String uid = Attribute.getSingleStringValueOrNull(data, TagFromName.SOPInstanceUID);
		if (sopClass == null || uid == null)
			return 0xa900; // data set does not match SOP class
		try {
			FileMetaInformation.addFileMetaInformation(data, TransferSyntax.ExplicitVRLittleEndian, callingAE);
			data.write(new File(m_Folder, uid + ".dcm"), TransferSyntax.ExplicitVRLittleEndian, true, true);
			return 0;
		} catch (DicomException e) {
			return 0xa700; // out of resources: could not keep it
		}
	}

	/** True when an instance with this UID was stored here (by this peer or a storage SCP sharing the folder). */
	private boolean holds(String sopInstanceUID) {
		return sopInstanceUID != null && (new File(m_Folder, sopInstanceUID + ".dcm").isFile() || new File(m_Folder, sopInstanceUID).isFile());
	}

	/** Reports which of the referenced instances are kept here: event type 1 when all are, else 2. */
	private void sendCommitmentReport(Association association, byte pcid, String ts, AttributeList request) throws Exception {
		AttributeList report = new AttributeList();
		put(report, new UniqueIdentifierAttribute(T_TransactionUID),
				Attribute.getSingleStringValueOrEmptyString(request, T_TransactionUID));
		SequenceAttribute committed = new SequenceAttribute(TagFromName.ReferencedSOPSequence);
		SequenceAttribute failed = new SequenceAttribute(T_FailedSOPSequence);
		SequenceAttribute refs = (SequenceAttribute) request.get(TagFromName.ReferencedSOPSequence);
		if (refs != null)
			for (int i = 0; i < refs.getNumberOfItems(); i++) {
				AttributeList ref = refs.getItem(i).getAttributeList();
				AttributeList item = new AttributeList();
				put(item, new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID),
						Attribute.getSingleStringValueOrEmptyString(ref, TagFromName.ReferencedSOPClassUID));
				String uid = Attribute.getSingleStringValueOrNull(ref, TagFromName.ReferencedSOPInstanceUID);
				put(item, new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID), uid == null ? "" : uid);
				if (holds(uid)) {
					committed.addItem(item);
				} else {
					Attribute reason = new UnsignedShortAttribute(T_FailureReason);
					reason.addValue(NO_SUCH_SOP_INSTANCE);
					item.put(reason);
					failed.addItem(item);
				}
			}
		if (committed.getNumberOfItems() > 0)
			report.put(committed);
		if (failed.getNumberOfItems() > 0)
			report.put(failed);
		AttributeList cmd = new AttributeList();
		putUid(cmd, TagFromName.AffectedSOPClassUID, STORAGE_COMMITMENT);
		putUS(cmd, TagFromName.CommandField, 0x0100);
		putUS(cmd, TagFromName.MessageID, 1);
		putUS(cmd, TagFromName.CommandDataSetType, 0);
		putUid(cmd, TagFromName.AffectedSOPInstanceUID, STORAGE_COMMITMENT_INSTANCE);
		putUS(cmd, T_EventTypeID, failed.getNumberOfItems() == 0 ? 1 : 2);
		// The report always goes out on the requesting association, just after the N-ACTION
		// response, with message ID 1. The standard also lets an SCP send it later or on an
		// association it opens itself; this stub does neither.
		association.send(pcid, commandBytes(cmd), null);
		association.send(pcid, null, dataBytes(report, ts));
	}

	/**
	 * The answers of the worklist items to the request's identifier. An item is a NAME.wl file in
	 * the folder, in properties form: DICOM keywords and their values (PatientName=Doe^Jane,
	 * ScheduledProcedureStepStartDate=20261214 ...), the scheduled step's keys among the others.
	 */
	private List<AttributeList> worklistMatches(AttributeList request) throws DicomException, IOException {
		List<AttributeList> matches = new ArrayList<>();
		File[] files = m_Folder.listFiles((dir, name) -> name.endsWith(".wl"));
		if (files == null)
			return matches;
		Arrays.sort(files);
		for (File f : files) {
			Properties item = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				item.load(r);
			}
			AttributeList answer = worklistAnswer(request, item);
			if (answer != null)
				matches.add(answer);
		}
		return matches;
	}

	/**
	 * Every key of the request (a sequence's keys from its first item) with the item's value for
	 * its keyword; null when a key given with a value does not match the item's (a key the item
	 * leaves out matches any value).
	 */
	private static AttributeList worklistAnswer(AttributeList keys, Properties item) throws DicomException {
		AttributeList answer = new AttributeList();
		for (Attribute key : keys.values()) {
			if (key instanceof SequenceAttribute) {
				SequenceAttribute seq = new SequenceAttribute(key.getTag());
				if (((SequenceAttribute) key).getNumberOfItems() > 0) {
					// Only the first item of a request sequence is matched. A worklist item in
					// properties form holds no sequence of its own, so nested keys are looked up
					// by keyword in the same flat property set.
					AttributeList inner = worklistAnswer(((SequenceAttribute) key).getItem(0).getAttributeList(), item);
					if (inner == null)
						return null;
					seq.addItem(inner);
				}
				answer.put(seq);
				continue;
			}
			String keyword = AttributeList.getDictionary().getNameFromTag(key.getTag());
			String value = keyword == null ? null : item.getProperty(keyword);
			value = value == null ? null : value.trim();
			String wanted = key.getDelimitedStringValuesOrEmptyString().trim();
			if (!wanted.isEmpty() && value != null && !matches(wanted, value, key.getVR()))
				return null;
			Attribute a = AttributeFactory.newAttribute(key.getTag(), key.getVR());
			if (value != null && !value.isEmpty())
				a.addValue(value);
			answer.put(a);
		}
		return answer;
	}

	/**
	 * DICOM matching of a key's value: a date range (FROM-TO, FROM-, -TO), a list of UIDs, or a
	 * value with the wildcards * and ?, a person name also with its empty trailing components
	 * (Doe^Jane is Doe^Jane^^^); letters match in either case.
	 */
	private static boolean matches(String wanted, String value, byte[] vr) {
		if (ValueRepresentation.isDateVR(vr) && wanted.contains("-")) {
			String from = wanted.substring(0, wanted.indexOf('-')).trim();
			String to = wanted.substring(wanted.indexOf('-') + 1).trim();
			return !value.isEmpty() && value.compareTo(from) >= 0 && (to.isEmpty() || value.compareTo(to) <= 0);
		}
		if (ValueRepresentation.isUniqueIdentifierVR(vr))
			return Arrays.asList(wanted.split("\\\\")).contains(value);
		StringBuilder re = new StringBuilder();
		for (char c : wanted.toUpperCase().toCharArray())
			re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		String v = value.toUpperCase();
		// Pads a person name to four carets so that Doe^Jane^^^ as a key matches Doe^Jane. For
		// example, Doe^Jane has one caret and gets "^^^" appended.
		String padded = ValueRepresentation.isPersonNameVR(vr) ? v + "^^^^".substring(Math.min(4, v.length() - v.replace("^", "").length())) : v;
		return v.matches(re.toString()) || padded.matches(re.toString());
	}

	private synchronized AttributeList nCreate(String sopClass, String uid, AttributeList data, int[] status) throws DicomException {
		if (MPPS.equals(sopClass)) {
			if (m_Steps.containsKey(uid)) {
				status[0] = DUPLICATE_SOP_INSTANCE;
				return null;
			}
			// The step is kept whatever its Performed Procedure Step Status, even none. In the
			// DICOM standard an MPPS N-CREATE must carry IN PROGRESS, and an SCP refuses any other
			// status.
			m_Steps.put(uid, data == null ? new AttributeList() : data);
			return null;
		}
		if (FILM_SESSION.equals(sopClass)) {
			m_FilmSessions.put(uid, new LinkedList<>());
			return null;
		}
		if (FILM_BOX.equals(sopClass)) {
			// the film box belongs to the film session its request references
			String session = null;
			SequenceAttribute ref = data == null ? null : (SequenceAttribute) data.get(T_ReferencedFilmSessionSequence);
			if (ref != null && ref.getNumberOfItems() > 0)
				session = Attribute.getSingleStringValueOrNull(ref.getItem(0).getAttributeList(), TagFromName.ReferencedSOPInstanceUID);
			LinkedList<String> boxes = session == null ? null : m_FilmSessions.get(session);
			if (boxes == null) {
				status[0] = NO_SUCH_SOP_INSTANCE;
				return null;
			}
			AttributeList reply = data;
			SequenceAttribute imageBoxes = new SequenceAttribute(T_ReferencedImageBoxSequence);
			// Only STANDARD\C,R formats give more than one image box here. ROW\ and COL\ formats
			// get one box, where a print SCP makes one per listed image (ROW\2,1 gives 3).
			for (int n = 1; n <= boxCount(Attribute.getSingleStringValueOrNull(data, T_ImageDisplayFormat)); n++) {
				String boxUid = uid + "." + n;
				AttributeList item = new AttributeList();
				put(item, new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID), GRAYSCALE_IMAGE_BOX);
				put(item, new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID), boxUid);
				imageBoxes.addItem(item);
				boxes.add(boxUid);
				m_ImageBoxes.put(boxUid, null);
			}
			reply.put(imageBoxes);
			return reply;
		}
		status[0] = NO_SUCH_SOP_CLASS;
		return null;
	}

	/** Image boxes of an image display format: STANDARD\C,R gives C*R, any other format one. */
	private static int boxCount(String format) {
		if (format != null && format.toUpperCase().startsWith("STANDARD\\")) {
			String[] cr = format.substring(9).split(",");
			try {
				return Math.max(1, Integer.parseInt(cr[0].trim()) * Integer.parseInt(cr[1].trim()));
			} catch (RuntimeException e) {
				return 1;
			}
		}
		return 1;
	}

	private synchronized void nSet(String sopClass, String uid, AttributeList data, int[] status) throws DicomException {
		if (MPPS.equals(sopClass)) {
			AttributeList step = m_Steps.get(uid);
			if (step == null) {
				status[0] = NO_SUCH_SOP_INSTANCE;
				return;
			}
			String state = Attribute.getSingleStringValueOrEmptyString(step, T_PerformedProcedureStepStatus);
			if (state.equals("COMPLETED") || state.equals("DISCONTINUED")) {
				status[0] = PROCESSING_FAILURE; // a finished step is no longer updated
				return;
			}
			if (data != null)
				step.putAll(data);
			return;
		}
		if (GRAYSCALE_IMAGE_BOX.equals(sopClass)) {
			if (!m_ImageBoxes.containsKey(uid)) {
				status[0] = NO_SUCH_SOP_INSTANCE;
				return;
			}
			SequenceAttribute image = data == null ? null : (SequenceAttribute) data.get(T_BasicGrayscaleImageSequence);
			if (image == null || image.getNumberOfItems() == 0) {
				status[0] = PROCESSING_FAILURE;
				return;
			}
			m_ImageBoxes.put(uid, image.getItem(0).getAttributeList());
			return;
		}
		status[0] = NO_SUCH_SOP_CLASS;
	}

	private AttributeList nGet(String sopClass, int[] status) throws DicomException {
		if (!PRINTER.equals(sopClass)) {
			status[0] = NO_SUCH_SOP_CLASS;
			return null;
		}
		// Any printer instance UID gets these same three attributes, and an attribute identifier
		// list is ignored. A print SCP answers the well-known printer instance and returns only
		// the listed attributes when a list is given.
		AttributeList printer = new AttributeList();
		put(printer, new CodeStringAttribute(T_PrinterStatus), "NORMAL");
		put(printer, new CodeStringAttribute(T_PrinterStatusInfo), "NORMAL");
		put(printer, new LongStringAttribute(T_PrinterName), m_AeTitle);
		return printer;
	}

	/** Film session print: each image box of the session's film boxes that holds an image becomes a PNG. */
	private synchronized void nActionPrint(String sopClass, String uid, int actionType, int[] status) {
		if (!FILM_SESSION.equals(sopClass) && !FILM_BOX.equals(sopClass)) {
			status[0] = NO_SUCH_SOP_CLASS;
			return;
		}
		LinkedList<String> boxes = m_FilmSessions.get(uid);
		if (boxes == null || actionType != 1) {
			status[0] = boxes == null ? NO_SUCH_SOP_INSTANCE : 0x0123; // 0x0123: no such action
			return;
		}
		int n = 0;
		for (String box : boxes) {
			AttributeList image = m_ImageBoxes.get(box);
			n++;
			if (image == null)
				continue;
			try {
				File film = new File(m_Folder, "film-" + uid + "-" + n + ".png");
				ImageIO.write(new SourceImage(image).getBufferedImage(0), "png", film);
				m_Films.add(film);
			} catch (Exception e) {
				System.err.println("DicomPeerStub: film not printed: " + e);
				status[0] = PROCESSING_FAILURE;
			}
		}
	}

	private synchronized void nDelete(String sopClass, String uid, int[] status) {
		if (!FILM_SESSION.equals(sopClass)) {
			status[0] = NO_SUCH_SOP_CLASS;
			return;
		}
		LinkedList<String> boxes = m_FilmSessions.remove(uid);
		if (boxes == null) {
			status[0] = NO_SUCH_SOP_INSTANCE;
			return;
		}
		for (String box : boxes)
			m_ImageBoxes.remove(box);
	}

	/** One response command. */
	private static class Reply {
		final int m_Field;
		final String m_SopClass;
		final String m_SopInstance;
		int m_ActionTypeID = -1;

		Reply(int field, String sopClass, String sopInstance) {
			m_Field = field;
			m_SopClass = sopClass;
			m_SopInstance = sopInstance;
		}

		void send(Association association, byte pcid, int messageID, int status, AttributeList data, String ts) throws Exception {
			AttributeList cmd = new AttributeList();
			if (m_SopClass != null)
				putUid(cmd, TagFromName.AffectedSOPClassUID, m_SopClass);
			putUS(cmd, TagFromName.CommandField, m_Field);
			putUS(cmd, TagFromName.MessageIDBeingRespondedTo, messageID);
			putUS(cmd, TagFromName.CommandDataSetType, data == null ? NO_DATA_SET : 0);
			putUS(cmd, TagFromName.Status, status);
			if (m_SopInstance != null)
				putUid(cmd, TagFromName.AffectedSOPInstanceUID, m_SopInstance);
			if (m_ActionTypeID >= 0)
				putUS(cmd, T_ActionTypeID, m_ActionTypeID);
			// the command and its data set go in PDUs of their own, as the callers wait for each in turn
			association.send(pcid, commandBytes(cmd), null);
			if (data != null)
				association.send(pcid, null, dataBytes(data, ts));
		}
	}

	/** The command set in Implicit VR Little Endian, led by its group length. */
	private static byte[] commandBytes(AttributeList cmd) throws DicomException, IOException {
		byte[] body = dataBytes(cmd, TransferSyntax.ImplicitVRLittleEndian);
		AttributeList withLength = new AttributeList();
		Attribute length = new UnsignedLongAttribute(new AttributeTag(0x0000, 0x0000));
		length.addValue(body.length);
		withLength.put(length);
		withLength.putAll(cmd);
		return dataBytes(withLength, TransferSyntax.ImplicitVRLittleEndian);
	}

	private static byte[] dataBytes(AttributeList list, String ts) throws DicomException, IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DicomOutputStream dout = new DicomOutputStream(bout, null, ts);
		list.write(dout);
		dout.close();
		return bout.toByteArray();
	}

	private static void put(AttributeList list, Attribute a, String value) throws DicomException {
		a.addValue(value);
		list.put(a);
	}

	private static void putUid(AttributeList list, AttributeTag tag, String value) throws DicomException {
		put(list, new UniqueIdentifierAttribute(tag), value);
	}

	private static void putUS(AttributeList list, AttributeTag tag, int value) throws DicomException {
		Attribute a = new UnsignedShortAttribute(tag);
		a.addValue(value);
		list.put(a);
	}

	/** Gathers one request message: its command and, when the command says one follows, its data set. */
	private static class RequestHandler extends CompositeResponseHandler {
		byte[] m_CommandBytes;
		byte[] m_Data;
		AttributeList m_Command;
		byte m_PresentationContextID;
		boolean m_DataExpected;

		@Override
		public void sendPDataIndication(PDataPDU pdata, Association association) throws DicomNetworkException, DicomException, IOException {
			for (Object o : pdata.getPDVList()) {
				PresentationDataValue pdv = (PresentationDataValue) o;
				m_PresentationContextID = pdv.getPresentationContextID();
				if (pdv.isCommand()) {
					m_CommandBytes = ByteArray.concatenate(m_CommandBytes, pdv.getValue());
					if (pdv.isLastFragment()) {
						m_Command = getAttributeListFromCommandOrData(m_CommandBytes, TransferSyntax.ImplicitVRLittleEndian);
						m_DataExpected = Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.CommandDataSetType, NO_DATA_SET) != NO_DATA_SET;
						if (!m_DataExpected)
							finish();
					}
				} else {
					m_Data = ByteArray.concatenate(m_Data, pdv.getValue());
					if (pdv.isLastFragment() && m_Command != null)
						finish();
				}
			}
		}

		private void finish() {
			setDone(true);
			setRelease(false);
		}

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			// requests carry no status; the message is taken whole in sendPDataIndication
		}
	}

	/** Accepts verification, storage, storage commitment, MPPS, worklist find and print with an uncompressed little endian transfer syntax. */
	private static class Policy implements PresentationContextSelectionPolicy {
		@Override
		public LinkedList applyPresentationContextSelectionPolicy(LinkedList contexts, int associationNumber, int debugLevel) {
			return applyPresentationContextSelectionPolicy(contexts, associationNumber);
		}

		@Override
		public LinkedList applyPresentationContextSelectionPolicy(LinkedList contexts, int associationNumber) {
			LinkedList<PresentationContext> result = new LinkedList<>();
			for (Object o : contexts) {
				PresentationContext pc = (PresentationContext) o;
				String as = pc.getAbstractSyntaxUID();
				boolean known = VERIFICATION.equals(as) || STORAGE_COMMITMENT.equals(as) || MPPS.equals(as) || GRAYSCALE_PRINT_META.equals(as)
						|| PRINT_JOB.equals(as) || WORKLIST_FIND.equals(as) || SOPClass.isStorage(as);
				String chosen = null;
				for (Object t : pc.getTransferSyntaxUIDs()) {
					String ts = (String) t;
					if (ts.equals(TransferSyntax.ExplicitVRLittleEndian) || (chosen == null && ts.equals(TransferSyntax.ImplicitVRLittleEndian)))
						chosen = ts;
				}
				byte reason = !known ? (byte) 3 : chosen == null ? (byte) 4 : (byte) 0;
				result.add(new PresentationContext(pc.getIdentifier(), reason, as, chosen == null ? TransferSyntax.ImplicitVRLittleEndian : chosen));
			}
			return result;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 11112;
		String ae = args.length > 1 ? args[1] : "PEER";
		File folder = new File(args.length > 2 ? args[2] : "dicompeer-data");
		DicomPeerStub peer = new DicomPeerStub(port, ae, folder);
		System.err.println("DicomPeerStub " + ae + " on 127.0.0.1:" + peer.getPort() + ", folder " + folder.getAbsolutePath());
		peer.run();
	}
}
