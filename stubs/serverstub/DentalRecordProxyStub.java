// Stands in for the outside server host's dental record proxy: a patient's dental sessions, notes
// and their attributes, treatment plans with their attributes, medical history records, and the
// materials catalogue, kept in the server stand-in's Store.
package serverstub;

import java.util.HashSet;
import java.util.LinkedList;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.CMedicalHistory;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;
import evronia.typesg.Material;
import evronia.typesg.MedHistAttr;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

/**
 * Notes belong to a session (its ID), sessions to a patient, attributes to a note.
 */
public class DentalRecordProxyStub implements IDentalRecordProxy {

	private final Store m_Store;

	public DentalRecordProxyStub(Store store) {
		m_Store = store;
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	/** Stores the session (when new), the note in it and the note's attributes. */
	@Override
	public DentalNote insertDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr> attrs) {
		if (session != null) {
			if (session.getSessionID() == 0 || m_Store.select(session).isEmpty())
				m_Store.insert(session);
			note.setSessionID(session.getSessionID());
		}
		m_Store.insert(note);
		if (attrs != null)
			for (DentalNoteAttr attr : attrs) {
				attr.setNoteID(note.getNoteID());
				m_Store.insert(attr);
			}
		return note;
	}

	@Override
	public DentalNote updateDentalNote(DentalNote oldNote, DentalNote newNote) {
		return m_Store.update(oldNote, newNote);
	}

	@Override
	public DentalNoteAttr insertDentalNoteAttr(DentalNoteAttr attr) {
		return m_Store.insert(attr);
	}

	@Override
	public DentalNoteAttr updateDentalNoteAttr(DentalNoteAttr oldAttr, DentalNoteAttr newAttr) {
		return m_Store.update(oldAttr, newAttr);
	}

	private HashSet<Integer> sessionIDs(int patientID) {
		HashSet<Integer> ids = new HashSet<>();
		for (DentalSession s : m_Store.all(DentalSession.class))
			if (s.getPatientID() == patientID)
				ids.add(s.getSessionID());
		return ids;
	}

	@Override
	public LinkedList<DentalNote> selectDentalNotes(int patientID) {
		HashSet<Integer> sessions = sessionIDs(patientID);
		LinkedList<DentalNote> notes = new LinkedList<>();
		for (DentalNote n : m_Store.all(DentalNote.class))
			if (sessions.contains(n.getSessionID()))
				notes.add(n);
		return notes;
	}

	@Override
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs(int patientID) {
		HashSet<Integer> notes = new HashSet<>();
		for (DentalNote n : selectDentalNotes(patientID))
			notes.add(n.getNoteID());
		LinkedList<DentalNoteAttr> attrs = new LinkedList<>();
		for (DentalNoteAttr a : m_Store.all(DentalNoteAttr.class))
			if (notes.contains(a.getNoteID()))
				attrs.add(a);
		return attrs;
	}

	@Override
	public LinkedList<DentalSession> selectDentalSessions(DentalSession example) {
		return m_Store.select(example);
	}

	/** The catalogue without the deleted materials (status 3, the update a deletion sends). */
	@Override
	public LinkedList<Material> selectMaterials() {
		LinkedList<Material> materials = m_Store.all(Material.class);
		materials.removeIf(m -> m.getStatus() == ImagingProxyStub.STATUS_DELETED);
		return materials;
	}

	@Override
	public Material insertMaterial(Material material) {
		return m_Store.insert(material);
	}

	@Override
	public Material updateMaterial(Material oldMaterial, Material newMaterial) {
		return m_Store.update(oldMaterial, newMaterial);
	}

	@Override
	public LinkedList<TreatmentPlan> selectTreatmentPlans(int patientID) {
		LinkedList<TreatmentPlan> plans = new LinkedList<>();
		for (TreatmentPlan p : m_Store.all(TreatmentPlan.class))
			if (p.getPatientID() == patientID)
				plans.add(p);
		return plans;
	}

	@Override
	public TreatmentPlan insertTreatmentPlan(TreatmentPlan plan) {
		return m_Store.insert(plan);
	}

	@Override
	public TreatmentPlan updateTreatmentPlan(TreatmentPlan oldPlan, TreatmentPlan newPlan) {
		return m_Store.update(oldPlan, newPlan);
	}

	@Override
	public LinkedList<PlanAttr> selectPlanAttrs(int planID) {
		LinkedList<PlanAttr> attrs = new LinkedList<>();
		for (PlanAttr a : m_Store.all(PlanAttr.class))
			if (a.getPlanID() == planID)
				attrs.add(a);
		return attrs;
	}

	@Override
	public PlanAttr insertPlanAttr(PlanAttr attr) {
		return m_Store.insert(attr);
	}

	@Override
	public LinkedList<CMedicalHistory> selectMedicalHistories(int patientID) {
		LinkedList<CMedicalHistory> histories = new LinkedList<>();
		for (CMedicalHistory h : m_Store.all(CMedicalHistory.class))
			if (h.getMedicalHistory() != null && h.getMedicalHistory().getPatientID() == patientID)
				histories.add(h);
		histories.sort((a, b) -> Integer.compare(a.getMhId(), b.getMhId()));
		return histories;
	}

	/** The record gets the next free ID, its attributes theirs (when they have none) and its ID. */
	@Override
	public CMedicalHistory insertMedicalHistory(CMedicalHistory history) {
		int id = m_Store.nextID();
		if (history.getMedicalHistory() != null)
			history.getMedicalHistory().setMhID(id);
		for (MedHistAttr a : history.getAttributes()) {
			a.setMhID(id);
			if (a.getAttrID() <= 0)
				a.setAttrID(m_Store.nextID());
		}
		return m_Store.insert(history);
	}
}
