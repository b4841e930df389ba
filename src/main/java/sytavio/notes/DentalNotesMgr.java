/*
 * Holds the in-memory list of case-history notes for the patient currently open in the dental
 * record, and keeps it in step with the server and the UI. A patient change clears the list, loads
 * note rows, their attributes and sessions through the dental record proxy, links reference notes
 * to their targets and sorts by recorded time. New or changed notes are saved through
 * updateDatabase. replayNotes then pushes the whole list to each registered listener, after
 * checking approval expiry and image evaluation abbreviations. A one-minute Swing timer, imaging
 * plan changes and perio commits all feed back into that same save-and-replay path.
 */
package sytavio.notes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.tools.DbTools;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Perio;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.PerioButtonsPanel;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

import sellemex.iclient.IPlanChangeListener;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The Class DentalNotesMgr.
 */
public class DentalNotesMgr implements IPatientChangeListener, IPlanChangeListener {
	
	/**
	 * True when the DEBUG_NOTES_READ system property is set to any value; it is read once, when
	 * the class loads.
	 */
	private static boolean DEBUG_READ =
			(System.getProperty("DEBUG_NOTES_READ") != null);
	
	/** The m_ notes. */
	private  LinkedList<ADentalNote> m_Notes  = new LinkedList<ADentalNote>();
	
	/**
	 * Returns the live list, the same object as getNotes, so changes made by a caller change this
	 * manager's state directly.
	 */
	public LinkedList<ADentalNote> getDentalNotes() {
		return m_Notes;
	}
	
	/** The m_ dirty. */
	private  boolean m_Dirty;
	
	/** The m_ dr. */
	private  static DentalRecord m_DR;
	
	/** The m_ next group. */
	private int m_NextGroup = 0;
	
	/** The m_ dental note listeners. */
	private LinkedList m_DentalNoteListeners = new LinkedList();
	
	/** The m_ dental record proxy. */
	private IDentalRecordProxy m_DentalRecordProxy;
	
	/** The m_ resource proxy. */
	private static IResourceProxy m_ResourceProxy;
	
	/** The m_ group generator. */
	private static Random m_GroupGenerator = new Random(System.currentTimeMillis());
	
	/** The m_ standalone. */
	private boolean m_Standalone;
	
	/** The m_ names. */
	private static Hashtable<Integer, String> m_Names;
	
	/** The m_ session. */
	private DentalSession m_Session;

	/**
	 * Instantiates a new dental notes mgr.
	 *
	 * @param standalone the standalone
	 * @param dr the dr
	 */
	public DentalNotesMgr(boolean standalone, DentalRecord dr) {
		
		m_Standalone = standalone;
		// m_DR is static, so the record given to the most recently built manager is shared by
		// every instance.
		m_DR=dr;
		// Registering here makes every patient change call setPatient, which reloads or clears the
		// notes.
		m_DR.addPatientChangeListener(this);
		
		// Swing timer with a 60000 ms (one-minute) period; its action runs on the event dispatch
		// thread.
		Timer timer = new Timer(60000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkExpiredApprovals();
			}			
		});
		timer.start();
	}
	
	/**
	 * Check image evaluations.
	 *
	 * @param force the force
	 */
	public void checkImageEvaluations(boolean force){
		// In standalone mode no imaging services are consulted, so evaluations are left untouched.
		if (m_DR.inStandAloneMode())
			return;
		
		// old maps image ID to the abbreviation the server currently holds; haseval is rebuilt
		// from the notes and compared against it.
		Hashtable<Integer, String> old = m_DR.getDentalRecordServices().getAbbreviations();
		Hashtable<Integer, String> haseval = new Hashtable<Integer, String>();
		// Only image evaluation notes that still apply contribute; when two notes cover the same
		// image, the one later in the list overwrites the earlier.
		for (ADentalNote note : m_Notes) {
			if (note.getNoteType()!=NoteTypeType.IMAGE_EVALUATION)
				continue;
			if (note.getNoLongerApplies())
				continue;
			// A study-linked note applies its abbreviation to the topmost decoded image of every
			// template image in the matching study; if no loaded study has that ID, the note
			// contributes nothing.
			if (note.getStudyID()!=0) {
				ArrayList<CStudy> studies = m_DR.getImaginServices().getStudies();
				CStudy cstudy = null;
				if (studies!=null) {
					for (CStudy study : studies) {
						if (study.getStudy().getStudyID() == note.getStudyID()) {
							cstudy = study;
							break;
						}
					}
				}
				if (cstudy != null) {
					MenuPath mp = note.getMenuPath();
					for (CTemplateImage cti : cstudy.getCTemplateImages()) {
						CStudyImage csi = cti.getTopmostStudyImage();
						if (csi!=null) {
							if (csi.getCDecodedImage() != null) {
								int imageid = csi.getCDecodedImage().getImageID();
								String neval = null;
								// A menu path of one entry or less, or one whose final item can't
								// be resolved, yields the placeholder "?".
								if (mp!=null && mp.size()>1) {
									DentalMenuItem dmi = mp.getFinalNode(m_DR.getClinicalContent());
									if (dmi != null) {
										// The abbreviation depends on the note's approval state,
										// so approving a note can change what is shown on the
										// image.
										neval = dmi.getAbbreviation(note.getApprovalState());
										haseval.put(imageid, neval);
									}
									else
										haseval.put(imageid, "?");
								}
								else
									haseval.put(imageid, "?");
							}
						}
					}
				}
				// Study-linked notes must not fall through to the single-image branch below.
				continue;
			}
			MenuPath mp = note.getMenuPath();
			if (note.getImageID()!=0) {
				String neval = null;
				if (mp!=null && mp.size()>1) {
					DentalMenuItem dmi = mp.getFinalNode(m_DR.getClinicalContent());
					if (dmi != null) {
						neval = dmi.getAbbreviation(note.getApprovalState());
						haseval.put(note.getImageID(), neval);
					}
					else
						haseval.put(note.getImageID(), "?");
				}
				else
					haseval.put(note.getImageID(), "?");
			}
		}
		// Updates are sent only when the number of evaluated images differs or force is set. For
		// example, old {5:"A",7:"B"} and haseval {5:"C",7:"B"} have equal sizes, so without force
		// nothing is sent.
		if (old.size()!=haseval.size() || force) {
		// Only images the server already lists are updated; image IDs that appear only in haseval
		// are not pushed.
		for (Integer imageid : old.keySet()) {
			String neval = haseval.get(imageid);
			if (neval != null && old.get(imageid).equals(neval) && !force)
				continue;
			else {
				// A blank abbreviation from a menu item leaves the server value unchanged.
				if (neval != null && neval.trim().length()<1)
					continue;
				// An image that no longer has any evaluating note is reset to "?".
				if (neval == null)
					neval = "?";
				// Imaging services may be absent; the dental record services update is made either
				// way.
				if (m_DR.getDRImaginServices() != null)
					m_DR.getDRImaginServices().setImageEvaluationAbbrevation(imageid, neval);
				m_DR.getDentalRecordServices().updateEvaluation(imageid, neval);
			}
		}
		}
	}
	
	/**
	 * Check expired approvals.
	 */
	public void checkExpiredApprovals() {
		// Expiry is judged against server time, not the local clock.
		RxDateTime now = m_DR.getServerTime();
		boolean b = false;
		for (ADentalNote note : m_Notes) {
			// The non-short-circuit |= makes sure every note is checked, even after one has
			// already expired.
			b |= note.checkIfImageApprovalExpired(m_DR, now.m_Date, now.m_Time);
		}
		// Any expiry is persisted first and then replayed to all listeners.
		if (b) {
			updateDatabase();
			replayNotes(null);
		}
	}
	
	/**
	 * Gets the patient.
	 *
	 * @return the patient
	 */
	public CPatient getPatient() {
		return m_DR.getCPatient();
	}
	
	/**
	 * Gets the patient id.
	 *
	 * @return the patient id
	 */
	public int getPatientID() {
		// -1 signals that no patient is open.
		if (m_DR.getCPatient()==null)
			return -1;
		return m_DR.getCPatient().getPersonID();
	}
	
	/**
	 * Gets the access reason.
	 *
	 * @return the access reason
	 */
	public int getAccessReason() {
		if (m_DR.getCPatient()==null)
			return 0;
		return getPatient().getAccessReason();
	}
	
	/**
	 * Gets the user id.
	 *
	 * @return the user id
	 */
	public int getUserID() {
		// -1 signals that no user is logged in.
		if (m_DR.getCUser()==null)
			return -1;
		return m_DR.getCUser().getUser().getPersonID();
	}
	
	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public CUser getUser() {
		return m_DR.getCUser();
	}
	
	/**
	 * Gets the session.
	 *
	 * @return the session
	 */
	public DentalSession getSession() {
		return m_Session;
	}
	
	/**
	 * Sets the session.
	 *
	 * @param session the new session
	 */
	public void setSession(DentalSession session) {
		m_Session=session;
	}
	
	/**
	 * Sets the patient.
	 *
	 * @param c the new patient
	 */
	@Override
	public void setPatient(CPatient c) {
		// The session is dropped on every patient change, including a change to no patient.
		m_Session=null;
		if (c!=null) {
			// A new patient is loaded, its image evaluations are force-synced with the server and
			// the result is replayed to all listeners. For no patient, the list is only emptied:
			// no replay is made and m_Dirty keeps its value.
			readFromDatabase();
			checkImageEvaluations(true);
			replayNotes(null);
		}
		else
			m_Notes.clear();
	}
	
	/**
	 * Notes are dirty.
	 *
	 * @return true, if the notes are dirty
	 */
	public boolean notesAreDirty() {
		return m_Dirty;
	}
	
	/**
	 * Connect via proxy.
	 *
	 * @param drp the drp
	 * @param rp the rp
	 */
	public void connectViaProxy(IDentalRecordProxy drp, IResourceProxy rp) {
		// These must be set before readFromDatabase runs outside standalone mode, because that
		// method calls m_DentalRecordProxy. The resource proxy is static and is shared across
		// instances.
		m_DentalRecordProxy=drp;
		m_ResourceProxy=rp;
	}
	
	/**
	 * Adds the dental note.
	 *
	 * @param note the note
	 */
	public void addDentalNote(ADentalNote note) {
		// Appends and marks the list dirty without notifying listeners; addNote is the variant
		// that notifies them.
		m_Notes.add(note);
		m_Dirty=true;
	}
	
	/**
	 * Adds the initialization note.
	 */
	public void addInitializationNote() {
		// A patient must be open. The note is created only when the date of birth is positive, and
		// it carries the age in months as its numeric input with a RESET_TEETH action.
		CPatient patient = this.getPatient();
		int dob = patient.getPerson().getDateOfBirth();
		RxLogWriter.LOG.debug("DentalNotesMgr:addInitializationNote:dob:" + dob);
		
		int age = 0;
		if (dob > 0) {
			age = RxTimeTools.getAgeInMonths(dob);
			ADentalNote note = new ADentalNote(m_DR, 0, null, NoteTypeType.NONE, ActionType.RESET_TEETH, null, null,
					NumericInputType.NONE, age, "", null, new PlainSelection(), new MenuPath(), 0, "", null, false, false, false);
			// The note is shown to listeners and saved at once.
			addNote(note);
			updateDatabase();
		}
	}
	
	/**
	 * Read from database.
	 */
	public void readFromDatabase() {
		// The list is cleared first, so standalone mode always ends up with no notes.
		m_Notes.clear();	
		if (m_Standalone) {
			return;
		}
		try {
			// A missing patient throws here; the catch below logs it and leaves the list empty.
			int patientID = m_DR.getCPatient().getPerson().getPersonID();
			DentalSession xs = new DentalSession();
			xs.setPatientID(patientID);
			long dbreadtime = 0;
			System.nanoTime();
			LinkedList<DentalNote> dental_notes = m_DentalRecordProxy.selectDentalNotes(patientID);
			LinkedList<DentalNoteAttr> dental_attrs = m_DentalRecordProxy.selectDentalNoteAttrs(patientID);
		
			Hashtable<Integer, LinkedList<DentalNoteAttr>> attrs 
			= new Hashtable<Integer, LinkedList<DentalNoteAttr>>();
			
			// Groups attribute rows by note ID so that each note can take its own list in a single
			// lookup.
			for (DentalNoteAttr dna : dental_attrs) {
				LinkedList<DentalNoteAttr> list = attrs.get(dna.getNoteID());
				if (list==null) {
					list = new LinkedList<DentalNoteAttr>();
				}
				list.add(dna);
				attrs.put(dna.getNoteID(), list);
			}
			// Sessions for this patient are keyed by ID; a note whose session ID isn't found gets
			// a null session.
			LinkedList<DentalSession> slst = m_DentalRecordProxy.selectDentalSessions(xs);

			Hashtable<Integer, DentalSession> sessions = new Hashtable<Integer, DentalSession>();
			for (DentalSession ds : slst) {
				sessions.put(ds.getSessionID(), ds);
			}
			
			int nullc=0;
			int fixed=0;
			for (DentalNote note : dental_notes) {
				
				// Only rows with status 1 become notes; rows with any other status are used only
				// below, as extra approval records for the same session.
				if (note.getStatus()!=1)
					continue;
				
				int recordedBy=-1;
				int approvedBy=-1;
				int approvedDate=-1;
				int approvedTime=-1;
				recordedBy=note.getRecordedBy();
				// Approver fields are filled only for approved rows; otherwise they stay -1 and
				// getName is called with -1.
				if (note.getApprovalStatus()
						== ApprovalStatus.APPROVED.intValue()) {
					approvedBy = note.getUpdatedBy();
					approvedDate = note.getUpdatedDate();
					approvedTime = note.getUpdatedTime();
				}
				String recordedName = getName(recordedBy);
				String approvedName = getName(approvedBy);
				//Get the attributes by the note ID
				LinkedList<DentalNoteAttr> alst = attrs.get(note.getNoteID());
				
				// A note with no attribute rows is skipped, and nullc counts it.
				if (alst==null) {
					nullc++;
					continue;
				}
				ADentalNote anote = new ADentalNote(m_DR, sessions.get(note.getSessionID()),note,
						alst, recordedName, approvedName, approvedDate, approvedTime, approvedBy);
				
				if (anote.getImagingPlan()!=null) {
					CImagingPlan.addPlanChangeListener(this);
				}
				
				// Each approved non-current row in the same session adds one approver entry. For
				// example, a session with one status-1 note and two approved status-0 rows gives
				// that note two extra approvers. The scan covers all rows for every note, so its
				// cost grows with the square of the row count.
				int hits=0;
				for (DentalNote n : dental_notes) {
					if (n.getSessionID() == note.getSessionID()) {
						if (n.getStatus()==1)
							continue;
						if (n.getApprovalStatus()==ApprovalStatus.APPROVED.intValue()) {
							approvedBy = n.getUpdatedBy();
							approvedDate = n.getUpdatedDate();
							approvedTime = n.getUpdatedTime();
							approvedName = getName(approvedBy);
							anote.addApprovedDateTimeByName(approvedDate, approvedTime, approvedBy, approvedName);
							hits++;
						}
					}
				}
				m_Notes.add(anote);
			}
			// References are linked only after every note has been loaded, because a reference may
			// point to a note read later.
			checkNoLongerAppliesRefs();
			// A patient with no notes gets an initialization note, which addInitializationNote
			// also saves.
			if (m_Notes.isEmpty())
				addInitializationNote();
			// Sorting comes last, so both the initialization note and the loaded notes end up in
			// recorded time order.
			sortNotes();
		}
		catch (Exception e) {
			RxLogWriter.LOG.debug("DentalNotesMgr:readFromDatabase:" + e);
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Imaging plan changed.
	 *
	 * @param plan the plan
	 */
	@Override
	public void imagingPlanChanged(CImagingPlan plan) {
		// Notes are matched by plan ID; each match takes the new plan and its image count as the
		// used count.
		boolean changed = false;
		for (ADentalNote note : m_Notes) {
			CImagingPlan noteplan = note.getImagingPlan();
			if (noteplan == null) {
				continue;
			}
			else if (noteplan.getPlan().getPlanID() == plan.getPlan().getPlanID()) {
				noteplan.setPlan(plan.getPlan());
				note.setImagingPlan(plan);
				note.m_ImagingPlanUsed = plan.getImageCount();
				changed = true;
			}
		}
		if (changed) {
			// The replay is posted to the Swing event thread instead of running in the caller's
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					replayNotes(null);
				}
			});
		}
	}
	
	/**
	 * Check no longer applies refs.
	 */
	public void checkNoLongerAppliesRefs() {
		// Derived state is reset first, so repeated calls rebuild the links instead of adding to
		// them.
		for (ADentalNote note : m_Notes) {
			note.clearNoLongerApplies();
			note.clearConsults();
			note.clearFreeTexts();
		}
		for (ADentalNote note : m_Notes) { 
			// Each NO_LONGER_APPLIES note retires the first note whose note ID or history ID
			// equals its reference, copying the retiring note's time, author and text as the
			// reason.
			if (note.getNoteType()==NoteTypeType.NO_LONGER_APPLIES) {
				int ref = note.getNoLongerAppliesRef();
				if (ref > 0) {
					for (ADentalNote anote : m_Notes) {
						if (anote.getNoteID() == ref 
								|| anote.getNote().getHistoryID() == ref) {
							anote.setNoLongerApplies(true, false);
							anote.setNoLongerAppliesDate(note.getNote().getRecordDate());
							anote.setNoLongerAppliesTime(note.getNote().getRecordTime());
							anote.setNoLongerAppliesBy(note.getNote().getRecordedBy());
							anote.setNoLongerAppliesName(getName(note.getNote().getRecordedBy()));
							anote.setNoLongerAppliesReason(note.getInputText());
							break;
						}
					}
				}
			}
		}
		// This pass must follow the retirement pass, because it skips consultation and free-text
		// notes that were themselves retired.
		for (ADentalNote note : m_Notes) { 
			if (note.getNoteType()==NoteTypeType.CONSULTATION && !note.getNoLongerApplies()) {
				int ref = note.getNoLongerAppliesRef();
				if (ref > 0) {
					for (ADentalNote anote : m_Notes) {
						if (anote.getNoteID() == ref 
								|| anote.getNote().getHistoryID() == ref) {
							// When a consultation was recorded on the same date as its target,
							// only the text is copied; otherwise the consultation is also kept as
							// a reference on the target.
							if (anote.getRecordedDate() == note.getRecordedDate()) {
								anote.setConsult(note.getInputText().trim());
								break;
							}
							anote.setConsult(note.getInputText().trim());
							anote.addConsultRef(note);
							break;							
						}
					}
				}
			}
			if (note.getNoteType()==NoteTypeType.FREE_TEXT_NOTE && !note.getNoLongerApplies()) {
				int ref = note.getNoLongerAppliesRef();
				if (ref > 0) {
					for (ADentalNote anote : m_Notes) {
						if (anote.getNoteID() == ref
								|| anote.getNote().getHistoryID() == ref) {
							if (anote.getRecordedDate() == note.getRecordedDate()) {
								// A null free text is stored as an empty string, so callers never
								// see null.
								if (note.getInputText()!=null)
									anote.setFreeText(note.getInputText().trim());
								else anote.setFreeText("");
								break;
							}
							
							if (note.getInputText()!=null)
								anote.setFreeText(note.getInputText().trim());
							else anote.setFreeText("");
							anote.addFreeTextRef(note);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Gets the name.
	 *
	 * @param id the id
	 * @return the name
	 */
	public static String getName(int id) {
		return DbTools.getName(id);
	}

	/**
	 * Update database.
	 */
	public void updateDatabase() {
		// Elapsed time is logged in milliseconds when the method ends.
		long t1 = System.nanoTime();
		try {
			boolean needtoreplay=false;
			for (ADentalNote note : m_Notes) {
				// Any dirty note triggers a rebuild and a replay; notes still held as provisional
				// perio notes are not saved.
				if (note.getDirty())
					needtoreplay=true;
				if (m_ProvisionalPerio == null)
					note.updateDatabase(m_DR);
				else if (!m_ProvisionalPerio.contains(note))
					note.updateDatabase(m_DR);
			}
			// drop the notes that were deleted by the update
			while (true) {
				// Removing inside a for-each would throw ConcurrentModificationException, so one
				// deleted note is removed per pass and the scan then restarts.
				boolean again=false;
				for (ADentalNote note : m_Notes) {
					if (note.hasBeenDeleted()) {
						m_Notes.remove(note);
						again=true;
						break;
					}
				}
				if (!again)
					break;
			}
			if (needtoreplay) {
				// Saving can change IDs and deletions, so the reference links are rebuilt before
				// the replay.
				checkNoLongerAppliesRefs();
				replayNotes(null);
			}
		}
		catch (Exception e) {
			RxLogWriter.LOG.debug(e);
			RxLogWriter.LOG.catching(e);
		}
		RxLogWriter.LOG.debug("DentalNotesMgr:updateDatabase:" + ((System.nanoTime()-t1) / 1000000) );
	}
	
	/** The m_ provisional perio. */
	LinkedList<ADentalNote> m_ProvisionalPerio;
	
	/**
	 * Commit perio measurements.
	 *
	 * @param provisional the provisional
	 */
	public void commitPerioMeasurements(boolean provisional) {
		// The caller's group ID is saved and restored at the end, so the temporary perio group
		// doesn't leak into later notes.
		int i = getGroupID();
		if (provisional) {
			// The first provisional commit starts a new group; later provisional commits reuse the
			// group of the first provisional note.
			if (m_ProvisionalPerio==null || m_ProvisionalPerio.isEmpty()) {
				m_ProvisionalPerio = new LinkedList<ADentalNote>();
				setGroupID(generateFreeGroupID());
			}
			else {
				setGroupID(m_ProvisionalPerio.getFirst().getGroup());
			}
		}
		else {
			// A final commit reuses the provisional group and removes the provisional notes from
			// the list, so the final notes replace them.
			if (m_ProvisionalPerio!=null && !m_ProvisionalPerio.isEmpty()) {
				setGroupID(m_ProvisionalPerio.getFirst().getGroup());
				for (ADentalNote pro : m_ProvisionalPerio) {
					m_Notes.remove(pro);
				}
			}
			else {
				setGroupID(generateFreeGroupID());
			}
			m_ProvisionalPerio = null;
		}
		
		LinkedList<ADentalNote> toadd = new LinkedList<ADentalNote>();
		
		// Only tooth sites holding perio data produce a note, each filed under the fixed
		// oral-status, periodontic and perio-update menu path.
		for (ToothSiteType ts = ToothSiteType.FIRST; ts != ToothSiteType.END; ts = (ToothSiteType) ts.next()) {
			Perio p = m_DR.getModel().getTooth(ts).getPerio();
			if (p.hasPerioData()) {
				MenuPath path = new MenuPath();
				path.addToMenuPath(MenuRoot.ORAL_STATUS_UPDATE_ID);
				path.addToMenuPath(MenuRoot.DISCIPLINE_PERIODONTIC);
				path.addToMenuPath(MenuRoot.PERIO_UPDATE_MENU_ID);
				PlainSelection selection = new PlainSelection();				
				selection.add(m_DR.getModel().getTooth(ts).isPrimary(), ts, AreaType.PERIO);
				ADentalNote note = ADentalNote.createPerioNote(m_DR, selection, path, p);
				if (provisional) {
					ADentalNote remove = null;
					// An earlier provisional note for the same site is replaced, so each site
					// keeps one provisional note; the site is taken from the last entry of that
					// note's selection.
					for (ADentalNote pnote : m_ProvisionalPerio) {
						ToothSiteType tst = null;
						for (SelectionEntry se : pnote.getSelection()) {
							tst = se.getToothSite();
						}
						if (ts != null && ts.intValue() == tst.intValue()) {
							remove = pnote;
							break;
						}
					}
					if (remove != null) {
						m_ProvisionalPerio.remove(remove);
					}
					m_ProvisionalPerio.add(note);					
				}
				toadd.add(note);
			}
		}
		// Final notes are added and sent to listeners; provisional ones go through replaceNote,
		// which swaps out an unsaved note with the same action and selection.
		for (ADentalNote note : toadd) {
			if (!provisional)
				addNote(note);
			else
				replaceNote(note);
		}
		// Only a final commit saves and replays, and the replay goes to the case history panel
		// alone.
		if (!provisional) {
			updateDatabase();
			replayNotes(m_DR.getCaseHistoryPanel());
		}
		setGroupID(i);
	}
	
	/**
	 * Adds the dental note listener.
	 *
	 * @param dnl the dnl
	 */
	public void addDentalNoteListener(DentalNoteListener dnl) {
		// Null is rejected, and a duplicate is logged rather than added, so each listener is
		// notified once per event.
		if (dnl == null) {
			throw new IllegalArgumentException("DentalNoteObserver can't be null.");
		}
		if (!m_DentalNoteListeners.contains(dnl))
			m_DentalNoteListeners.add(dnl);
		else
			RxLogWriter.LOG.debug("DentalNotesMgr:addDentalNoteListener:" +
						dnl.getClass().getName() + " already a listener");
	}
	
	/**
	 * Removes the dental note listener.
	 *
	 * @param dnl the dnl
	 */
	public void removeDentalNoteListener(DentalNoteListener dnl) {
		if (dnl == null)
			throw new IllegalArgumentException("DentalNoteObserver can't be null.");
		// Removing a listener that was never added does nothing.
		if (m_DentalNoteListeners.contains(dnl))
			m_DentalNoteListeners.remove(dnl);
	}
	
	/**
	 * Replace note.
	 *
	 * @param note the note
	 */
	public void replaceNote(ADentalNote note) {
		ADentalNote remove = null;
		for (ADentalNote on : m_Notes) {
			 // Only unsaved notes are candidates. Action ID and selection string must
			 // both match.
			 if (on.getActionID()==note.getActionID()
					&& note.getSelection().asString().equals(on.getSelection().asString())
					&& on.getNoteID()<=0) {
				remove=on;
				break;
			}
		}
		// When no unsaved match exists, the note is simply appended, and the case history panel
		// receives a null as the replaced note.
		if (remove!=null)
			m_Notes.remove(remove);
		addDentalNote(note);
		m_DR.getCaseHistoryPanel().replaceNote(note, remove);
	}
	
	/**
	 * Adds the note.
	 *
	 * @param note the note
	 */
	public void addNote(ADentalNote note) {
		addDentalNote(note);
		Iterator i = m_DentalNoteListeners.iterator();
		while (i.hasNext()) {
			DentalNoteListener dnl = (DentalNoteListener)i.next();
			// NO_LONGER_APPLIES notes are stored but not announced; each listener gets
			// addedLastNote right after each note it receives.
			if (note.getNoteType()==NoteTypeType.NO_LONGER_APPLIES)
				continue;
			dnl.addNote(note);
			dnl.addedLastNote();
		}
	}
	
	/**
	 * Clear notes.
	 */
	public void clearNotes() {
		// Replaying the emptied list clears every listener's display.
		m_Dirty=false;
		m_Notes.clear();
		replayNotes(null);
	}
	
	/**
	 * Gets the notes.
	 *
	 * @return the notes
	 */
	public LinkedList<ADentalNote> getNotes() {
		return m_Notes;
	}
	
	/**
	 * Sets the notes.
	 *
	 * @param notes the new notes
	 */
	public void setNotes(LinkedList notes) {
		// The caller's list becomes the live list as given, raw type included, and is treated as
		// saved.
		m_Notes=notes;
		m_Dirty=false;
		replayNotes(null);
	}

	/**
	 * Generate free group id.
	 *
	 * @return the int
	 */
	public static int generateFreeGroupID() {		
		int t = 0;
		// Draws repeatedly until the value is positive, so 0 and negative values are never
		// returned.
		while (t<=0)
			t = m_GroupGenerator.nextInt();
		return t;
	}
	
	/**
	 * Sets the group id.
	 *
	 * @param n the new group id
	 */
	public void setGroupID(int n) {
		m_NextGroup=n;
	}
	
	/**
	 * Gets the group id.
	 *
	 * @return the group id
	 */
	public int getGroupID() {
		return m_NextGroup;
	}
	
	/** The m_ history limit. */
	long m_HistoryLimit = -1;
	
	/**
	 * Sets the history limit.
	 *
	 * @param datetime the new history limit
	 */
	public void setHistoryLimit(long datetime) {
		// A value of 0 or less turns the filter off; otherwise replays hide notes recorded after
		// this date-time.
		m_HistoryLimit=datetime;
	}
	
	/**
	 * Replay notes.
	 *
	 * @param lsnr the lsnr
	 */
	public void replayNotes(DentalNoteListener lsnr) {
		
		if (m_ProvisionalPerio!=null && !m_ProvisionalPerio.isEmpty()) {
			RxLogWriter.LOG.debug("DentalNotesMgr:replayNotes:provisional perio notes:"
						+ m_ProvisionalPerio.size());
		}
		
		// Expiry and evaluation checks run before each replay, so listeners see current approval
		// states.
		checkExpiredApprovals();
		checkImageEvaluations(false);

		long t1 = System.currentTimeMillis();
		Iterator i = m_DentalNoteListeners.iterator();
		int count =0;
		while (i.hasNext()) {
			long t2 = System.currentTimeMillis();
			DentalNoteListener dnl = (DentalNoteListener)i.next();
			// A null lsnr replays to every listener; otherwise only the matching listener is
			// served.
			if (lsnr != null && lsnr != dnl)
				continue;
			count=0;
			// retry a few times if the notes are modified while being replayed
			while (true) {
				// A ConcurrentModificationException restarts the listener's replay from clearNotes
				// after 100 ms, for up to 10 attempts; after the tenth it moves on with whatever
				// was delivered.
				try {
					dnl.clearNotes();
					for (ADentalNote note : m_Notes) {
						if (m_HistoryLimit>0) {
							if (note.getRecordedDateTime() > m_HistoryLimit)
								continue;
						}
						// Retired notes and the notes that retire them go only to listeners that
						// opt in to no-longer-applies notes.
						if (note.getNoteType()==NoteTypeType.NO_LONGER_APPLIES
								|| note.getNoLongerApplies())
							if (dnl.receivesNoLongerAppliesNotes()) {
								try {
								// Each failing note is logged on its own, so one bad note doesn't
								// stop the rest of the replay.
								dnl.addNote(note);
								} catch (Exception e) {
									RxLogWriter.LOG.debug("DentalNotesMgr:replayNotes:addNote:" +
											dnl.getClass().getName());
									RxLogWriter.LOG.catching(e);						
								}
							}
							else
								continue;
						else						
							try {
								dnl.addNote(note);
							} catch (Exception e) {
								RxLogWriter.LOG.debug("DentalNotesMgr:replayNotes:addNote:" + dnl.getClass().getName());
								RxLogWriter.LOG.catching(e);						
							}
					}								
				} catch (ConcurrentModificationException cme) {
					try {Thread.sleep(100); } catch (InterruptedException ie) { };
					if (++count<10)
						continue;
				}
				break;
			}
			// Provisional perio notes are sent after the stored notes and are filtered by the same
			// history limit.
			if (m_ProvisionalPerio!=null && !m_ProvisionalPerio.isEmpty()) {
				for (ADentalNote note : m_ProvisionalPerio) {
					if (m_HistoryLimit>0) {
						if (note.getRecordedDateTime() > m_HistoryLimit)
							continue;
					}
					dnl.addNote(note);
				}
			}
			try {
				dnl.addedLastNote();
			} catch (Exception e) {
				RxLogWriter.LOG.debug("DentalNotesMgr:replayNotes:addedLastNote:" +
						dnl.getClass().getName());
				RxLogWriter.LOG.catching(e);				
			}
		}
	}

	/**
	 * An open perio session is committed first so that its notes count in the approval check;
	 * dismissing the dialog without answering No still allows the record to close.
	 */
	@Override
	public boolean canClose() {
		// commit an open perio session before checking the approvals
		if (m_DR.getMenuPanel().getPerioButtonsPanel().m_StartButtons == false)
			m_DR.getMenuPanel().getPerioButtonsPanel().closeAndCommit();
		
		if (DentalRecord.m_UnapprovedNotesWarningEnabled == false) {
			return true;
		}
		if (m_DR.getCUser()!=null) {
			int reqs = 0;
			for (ADentalNote note : m_Notes) {											
				// Counts notes recorded by the current user that still require approval; notes
				// whose imaging plan has a positive expiry date are excluded.
				if (note.getNote().getRecordedBy() == m_DR.getCUser().getPersonID()
						&& note.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL) {
					if (note.getImagingPlan() != null) {
						if (note.getImagingPlan().getPlan().getExpiryDate() > 0) {
							continue;
						} else 
							reqs++;
					} else
						reqs++;
				}
			}
			if (reqs>0) {
				int i = JOptionPane.showConfirmDialog(m_DR.getMainPanel(),
						"You have " + reqs + " Unapproved Case History Notes.\n"
						+ "Are you sure you still want to close the Patient Record?",
						"Unapproved Case Notes Found",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (i==JOptionPane.NO_OPTION) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sort notes.
	 */
	public void sortNotes() {
		// The comparator returns the sign of the difference instead of narrowing a long to an int.
		// Collections.sort is stable, so notes with equal times keep their existing order.
		Collections.sort(m_Notes,new Comparator() {
			@Override
			public int compare(Object a, Object b) {				
				long va = ((ADentalNote)a).getRecordedDateTime();
				long vb = ((ADentalNote)b).getRecordedDateTime();
				long d = va-vb;
				if (d < 0) {
					return -1;
				}
				else if (d > 0) {
					return 1;
				}
				return 0;
			}
		});
	}
}
