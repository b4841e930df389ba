package sytavio.medicalhistory;

import java.util.Hashtable;
import java.util.LinkedList;

import sytavio.menueditor.MedHistItemDesc;
import sytavio.menueditor.RootDesc;
import sytavio.notes.DentalNotesMgr;
import sytavio.ui.DentalRecord;

import ralradex.tools.RxLogWriter;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

import solmetra.types.CUser;
import sytavio.menueditor.DragableNode;

/**
 * The medical and dental history of the dental record's patient: the history records
 * (CMedicalHistory, see MedHistTools for the storage rules) and, built from them, the items the
 * tables show (text entries, medication rows), the chief concerns and the alerts (history items
 * marked as auto alert that the patient has). Changes made in the tables come in through the save
 * queue; each is stored as a new record and the alert listeners are told the alerts again.
 * <p>
 * The records are stored through the server's dental record proxy and read from it when a
 * patient's history is first needed; without a server (the content editor's Test tab) they are
 * kept for each patient for the session.
 */
public class MedHistManager
{
	/** The history records of each patient held this session (as stored on the server). */
	private static final Hashtable<Integer, LinkedList<CMedicalHistory>> m_Store =
			new Hashtable<Integer, LinkedList<CMedicalHistory>>();
	/**
	 * These record and attribute IDs serve work without a server and are shared by all patients.
	 * They start at 1 because an attribute ID of 0 or below marks it as not stored.
	 */
	private static int m_NextMhID = 1;
	private static int m_NextAttrID = 1;

	private final DentalRecord m_DR;
	private final LinkedList<CMedicalHistory> m_SaveQueue = new LinkedList<CMedicalHistory>();
	private final LinkedList<AlertConditionListener> m_AlertListeners = new LinkedList<AlertConditionListener>();
	private boolean m_ViewingHistory;
	/** The categories of history items (of the clinical content). */
	private LinkedList<?> m_Categories = new LinkedList<Object>();

	public MedHistManager(DentalRecord dr)
	{
		m_DR = dr;
		// Without a record or clinical content there are no categories, so there are no items and
		// no alerts.
		RootDesc cc = dr == null ? null : dr.getClinicalContent();
		if (cc != null)
			setupMedicalConditions(cc.getMedHistList());
	}

	/**
	 * Takes the history items from the categories given (the clinical content's, or those being
	 * edited when the content editor tries them out).
	 */
	public void setupMedicalConditions(LinkedList<?> medHistList)
	{
		// A null list means no categories.
		m_Categories = medHistList == null ? new LinkedList<Object>() : medHistList;
		for (MedHistItemDesc d : getItems())
			MedHistTools.setConditionName(d.getConditionCode(), d.getFullTitle());
		// This iterates a copy, so a listener that registers another while being told does not
		// break the loop.
		for (AlertConditionListener lsnr : new LinkedList<AlertConditionListener>(m_AlertListeners))
			replayAlerts(lsnr);
	}

	/**
	 * @return the history items of all categories
	 */
	private LinkedList<MedHistItemDesc> getItems()
	{
		LinkedList<MedHistItemDesc> l = new LinkedList<MedHistItemDesc>();
		// Each category must be a DragableNode. Items are gathered depth first, parents before
		// their children.
		for (Object o : m_Categories)
			collect((DragableNode) o, l);
		return l;
	}

	private static void collect(DragableNode n, LinkedList<MedHistItemDesc> l)
	{
		if (n instanceof MedHistItemDesc)
			l.add((MedHistItemDesc) n);
		for (int i = 0; i < n.getChildCount(); i++)
			collect(n.getChildAt(null, i), l);
	}

	/**
	 * The first category holding the item decides: it is dental when its text contains "dental" in
	 * any case. An item in no category counts as medical.
	 */
	private boolean isDental(MedHistItemDesc item)
	{
		for (Object o : m_Categories)
		{
			DragableNode cat = (DragableNode) o;
			LinkedList<MedHistItemDesc> l = new LinkedList<MedHistItemDesc>();
			collect(cat, l);
			if (l.contains(item))
				return cat.getNodeText() != null && cat.getNodeText().toLowerCase().contains("dental");
		}
		return false;
	}

	public DentalNotesMgr getDentalNotesMgr()
	{
		return m_DR == null ? null : m_DR.getDentalNotesMgr();
	}

	public CUser getUser()
	{
		return m_DR == null ? null : m_DR.getCUser();
	}

	private int getPatientID()
	{
		DentalNotesMgr n = getDentalNotesMgr();
		// Without a notes manager the patient ID is 0.
		return n == null ? 0 : n.getPatientID();
	}

	/**
	 * The server's dental record proxy the records are stored through, null when the record works
	 * without a server (then they are held this session only).
	 */
	private IDentalRecordProxy getProxy()
	{
		return m_DR == null || m_DR.inStandAloneMode() ? null : m_DR.getDentalRecordProxy();
	}

	/**
	 * @return the patient's history records, oldest first (read from the server the first time)
	 */
	public LinkedList<CMedicalHistory> getHistories()
	{
		// The server is read while holding the lock, so two callers never read and cache the same
		// patient twice.
		synchronized (m_Store)
		{
			LinkedList<CMedicalHistory> l = m_Store.get(getPatientID());
			if (l == null)
			{
				l = new LinkedList<CMedicalHistory>();
				IDentalRecordProxy proxy = getProxy();
				// For patient 0, or with no server, an empty list is cached for the session.
				if (proxy != null && getPatientID() > 0)
				{
					try
					{
						l.addAll(proxy.selectMedicalHistories(getPatientID()));
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
						// The list is not cached, so the next call asks the server again.
						return l;
					}
				}
				m_Store.put(getPatientID(), l);
			}
			return l;
		}
	}

	/**
	 * Whether an earlier state of the history is shown (nothing can then be changed).
	 */
	public boolean isViewingHistory()
	{
		return m_ViewingHistory;
	}

	/**
	 * @return the pregnancy flag of the latest history record
	 */
	public boolean isPregnant()
	{
		LinkedList<CMedicalHistory> l = getHistories();
		// The latest record is the last one. A record without MedicalHistory counts as not
		// pregnant.
		return !l.isEmpty() && l.getLast().getMedicalHistory() != null
				&& l.getLast().getMedicalHistory().getIsPregnant() != 0;
	}

	/**
	 * Queues a new history record for storing and stores the queue.
	 */
	public void addToSaveQueue(CMedicalHistory mh)
	{
		if (mh == null)
			return;
		synchronized (m_SaveQueue)
		{
			m_SaveQueue.add(mh);
		}
		saveQueue();
	}

	/**
	 * Stores the queued records: each gets its record ID, its attributes their IDs, the patient
	 * and the user who made it; then the alert listeners are told the alerts.
	 */
	public void saveQueue()
	{
		LinkedList<CMedicalHistory> l;
		synchronized (m_SaveQueue)
		{
			// The queue is taken and emptied under its lock, so records queued meanwhile wait for
			// the next save.
			l = new LinkedList<CMedicalHistory>(m_SaveQueue);
			m_SaveQueue.clear();
		}
		if (l.isEmpty())
			return;
		LinkedList<CMedicalHistory> store = getHistories();
		IDentalRecordProxy proxy = getProxy();
		for (CMedicalHistory mh : l)
		{
			synchronized (m_Store)
			{
				if (mh.getMedicalHistory() != null)
				{
					// Patient and author are set on each record just before it is stored.
					mh.getMedicalHistory().setPatientID(getPatientID());
					if (getUser() != null)
						mh.getMedicalHistory().setUpdatedBy(getUser().getPersonID());
				}
				if (proxy != null)
				{
					// the server gives the record and its attributes their IDs
					try
					{
						// The record the server returns, carrying its IDs, is kept instead of mh.
						store.add(proxy.insertMedicalHistory(mh));
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
						synchronized (m_SaveQueue)
						{
							// A failed insert goes back on the queue and is retried by the next
							// saveQueue call.
							m_SaveQueue.add(mh);
						}
					}
					continue;
				}
				// Without a server the record gets the next session ID, and each attribute without
				// an ID gets one. getUnsavedAttributes then no longer returns that attribute.
				int id = m_NextMhID++;
				if (mh.getMedicalHistory() != null)
					mh.getMedicalHistory().setMhID(id);
				for (MedHistAttr a : mh.getAttributes())
				{
					a.setMhID(id);
					if (a.getAttrID() <= 0)
						a.setAttrID(m_NextAttrID++);
				}
				store.add(mh);
			}
		}
		RxLogWriter.LOG.debug("MedHistManager: stored " + l.size() + " history records");
		// Listeners are told even when inserts failed and were requeued.
		for (AlertConditionListener lsnr : new LinkedList<AlertConditionListener>(m_AlertListeners))
			replayAlerts(lsnr);
	}

	/**
	 * @return the items of the history, with their changes, not cleared; for each stored attribute
	 *         that is not a reference
	 */
	private LinkedList<OverstrickableAttribute> buildItems()
	{
		LinkedList<OverstrickableAttribute> items = new LinkedList<OverstrickableAttribute>();
		Hashtable<Integer, OverstrickableAttribute> byId = new Hashtable<Integer, OverstrickableAttribute>();
		// Every item from a record whose ID is at most the highest approved record ID counts as
		// approved. With records 2, 4 and 7 and only 4 approved, items of 2 and 4 are approved and
		// those of 7 are not.
		int lastApproval = 0;
		for (CMedicalHistory mh : getHistories())
			if (mh.isApproved())
				lastApproval = Math.max(lastApproval, mh.getMhId());
		for (CMedicalHistory mh : getHistories())
		{
			for (MedHistAttr a : mh.getAttributes())
			{
				// Approval attributes (type 14 at any offset) are not items.
				if (MedHistTools.removeOffset(a.getAttrType()) == 14)
					continue;
				// A reference joins the original stored before it, found by ID. A reference whose
				// original is not yet seen, or is itself a reference, is dropped, so records must
				// come oldest first.
				if (a.getAttrReference() > 0)
				{
					OverstrickableAttribute o = byId.get(a.getAttrReference());
					if (o != null)
						o.addReferenceAttribute(a, mh.getUpdatedDate(), mh.getUpdatedTime(), mh.getUpdatedBy());
					continue;
				}
				OverstrickableAttribute o = new OverstrickableAttribute(a, mh.getUpdatedDate(), mh.getUpdatedTime(),
						mh.getUpdatedBy());
				o.setApproved(mh.getMhId() <= lastApproval);
				byId.put(a.getAttrID(), o);
				items.add(o);
			}
		}
		// Cleared items are dropped only after all references are attached, since a clearing can
		// come in a later record.
		LinkedList<OverstrickableAttribute> live = new LinkedList<OverstrickableAttribute>();
		for (OverstrickableAttribute o : items)
			if (!o.isRemoved())
				live.add(o);
		return live;
	}

	/**
	 * @return the text entries (type 7) of the history item
	 */
	public LinkedList<OverstrickableAttribute> getTextItems(int conditionCode)
	{
		LinkedList<OverstrickableAttribute> l = new LinkedList<OverstrickableAttribute>();
		// Type 7 matches at any offset.
		for (OverstrickableAttribute o : buildItems())
			if (MedHistTools.removeOffset(o.getAttrType()) == 7 && o.getConditionCode() == conditionCode)
				l.add(o);
		return l;
	}

	/**
	 * @return the chief concern items (history items marked as chief concern) of the patient
	 */
	public LinkedList<OverstrickableAttribute> getChiefConcerns()
	{
		LinkedList<OverstrickableAttribute> l = new LinkedList<OverstrickableAttribute>();
		for (MedHistItemDesc d : getItems())
			if (d.isChiefConcern())
				l.addAll(getTextItems(d.getConditionCode()));
		return l;
	}

	/**
	 * @return the texts of the chief concerns not overstruck
	 */
	public LinkedList<String> getChiefConcernsAsString()
	{
		LinkedList<String> l = new LinkedList<String>();
		for (OverstrickableAttribute o : getChiefConcerns())
			if (!o.isOverStricken() && o.getStringValue() != null && o.getStringValue().trim().length() > 0)
				l.add(o.getStringValue());
		return l;
	}

	/**
	 * @return whether the patient has the history item: it holds a value not cleared or overstruck
	 */
	public boolean hasCondition(int conditionCode)
	{
		for (OverstrickableAttribute o : buildItems())
			if (o.getConditionCode() == conditionCode && !o.isOverStricken())
				return true;
		return false;
	}

	public void addAlertListener(AlertConditionListener l)
	{
		// Duplicates are ignored. Adding a listener does not tell it the alerts; replayAlerts
		// does.
		if (l != null && !m_AlertListeners.contains(l))
			m_AlertListeners.add(l);
	}

	/**
	 * Tells the listener the alerts anew: it is cleared, then given the title of each auto alert
	 * item the patient has, as a dental or a medical alert by its category.
	 */
	public void replayAlerts(AlertConditionListener l)
	{
		if (l == null)
			return;
		l.clearAlerts();
		l.clearAlertsD();
		l.clearAlertsM();
		for (MedHistItemDesc d : getItems())
		{
			// hasCondition rebuilds the items from all records for each auto alert item.
			if (!d.isAutoAlert() || !hasCondition(d.getConditionCode()))
				continue;
			if (isDental(d))
				l.addAlertD(d.getFullTitle());
			else
				l.addAlertM(d.getFullTitle());
		}
	}
}
