package evronia.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;

import zendania.iserver.IRomexisProxy;

import evronia.types.CMedicalHistory;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;
import evronia.typesg.Material;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

/**
 * Server side of the dental record: the notes charted for a patient (with their attributes and
 * sessions), the treatment plans, the medical history records and the materials catalogue. Every method may fail on the remote link.
 */
public interface IDentalRecordProxy extends IRomexisProxy {

	/**
	 * Stores a new note with its attributes in the session (the session is created when it has
	 * no ID yet).
	 * @return the stored note, with its ID
	 */
	public DentalNote insertDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr> attrs)
			throws RemoteException, Exception;

	/**
	 * Replaces the stored note oldNote with newNote.
	 * @return the stored note
	 */
	public DentalNote updateDentalNote(DentalNote oldNote, DentalNote newNote) throws RemoteException, Exception;

	/**
	 * @return the stored attribute, with its ID
	 */
	public DentalNoteAttr insertDentalNoteAttr(DentalNoteAttr attr) throws RemoteException, Exception;

	/**
	 * Replaces the stored attribute oldAttr with newAttr.
	 */
	public DentalNoteAttr updateDentalNoteAttr(DentalNoteAttr oldAttr, DentalNoteAttr newAttr)
			throws RemoteException, Exception;

	/**
	 * @return the notes of the patient
	 */
	public LinkedList<DentalNote> selectDentalNotes(int patientID) throws RemoteException, Exception;

	/**
	 * @return the attributes of all notes of the patient
	 */
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs(int patientID) throws RemoteException, Exception;

	/**
	 * @return the sessions matching the filled fields of the example (e.g. the patient ID)
	 */
	public LinkedList<DentalSession> selectDentalSessions(DentalSession example) throws RemoteException, Exception;

	/**
	 * @return the materials catalogue, without the deleted materials (status 3)
	 */
	public LinkedList<Material> selectMaterials() throws RemoteException, Exception;

	/**
	 * @return the stored material, with its ID
	 */
	public Material insertMaterial(Material material) throws RemoteException, Exception;

	/**
	 * Replaces the stored material oldMaterial with newMaterial.
	 */
	public Material updateMaterial(Material oldMaterial, Material newMaterial) throws RemoteException, Exception;

	/**
	 * @return the patient's treatment plans, every version (plans with a reference are versions
	 *         of the plan referred to)
	 */
	public LinkedList<TreatmentPlan> selectTreatmentPlans(int patientID) throws RemoteException, Exception;

	/**
	 * @return the stored plan, with its ID
	 */
	public TreatmentPlan insertTreatmentPlan(TreatmentPlan plan) throws RemoteException, Exception;

	/**
	 * Replaces the stored plan oldPlan with newPlan (a plan with status 0 counts as deleted).
	 */
	public TreatmentPlan updateTreatmentPlan(TreatmentPlan oldPlan, TreatmentPlan newPlan) throws RemoteException, Exception;

	/**
	 * @return the attributes (steps, options, treatments...) stored for the plan
	 */
	public LinkedList<PlanAttr> selectPlanAttrs(int planID) throws RemoteException, Exception;

	/**
	 * @return the stored plan attribute, with its ID
	 */
	public PlanAttr insertPlanAttr(PlanAttr attr) throws RemoteException, Exception;

	/**
	 * @return the patient's medical history records with their attributes, oldest first
	 */
	public LinkedList<CMedicalHistory> selectMedicalHistories(int patientID) throws RemoteException, Exception;

	/**
	 * Stores a new medical history record with its attributes.
	 * @return the stored record, with its ID (MhID) and its attributes' IDs
	 */
	public CMedicalHistory insertMedicalHistory(CMedicalHistory history) throws RemoteException, Exception;
}
