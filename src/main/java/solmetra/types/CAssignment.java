package solmetra.types;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.Assignment;

/**
 * An assignment of a patient to a provider, together with the patient and the provider person
 * it joins, for showing in lists.
 */
public class CAssignment extends Assignment {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept by reference, so later changes to the patient or provider show here.
	 */
	protected CPatient m_CPatient;
	protected CPerson m_Provider;

	/**
	 * Copies the assignment record; the patient and the provider are kept as given.
	 */
	public CAssignment(Assignment assignment, CPatient cpatient, CPerson provider) {
		super(assignment);
		m_CPatient = cpatient;
		m_Provider = provider;
	}

	public CPerson getProvider() {
		return m_Provider;
	}

	/**
	 * The end date formatted for display, or "" when the assignment has no end date.
	 */
	public String getAssignmentEndDate() {
		int endDate = getEndDate();
		// An end date of 0 or below means none.
		if (endDate > 0)
			return RxTimeTools.formatDate(endDate);
		return "";
	}
}
