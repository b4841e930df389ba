/*
 * Holds one medical history record as a flat set of int and String fields that can be copied,
 * compared and tracked for changes. Every set method except setOriginalLocalID and setPrimaryKey
 * raises a private dirty flag, and the flag stays up until setClean is called. The copy
 * constructor does not carry that flag over, so a new copy starts clean. isContentEqual looks only
 * at the five text fields and the IsPregnant, Delivery and Evaluation values, while isEqual also
 * checks ids, update stamps and change ids. The IDX constants number the fields 0 to 15 in
 * declaration order.
 */
package evronia.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class MedicalHistory extends SyncObject implements Serializable {

	/**
	 * This flag is not part of either comparison, is not copied by the copy constructor and has no
	 * IDX entry. Only the setters and setClean change it.
	 */
	private boolean m_bIsDirty 					= false;

	/**
	 * This is the record key; getPrimaryKey and setPrimaryKey read and write this same field.
	 */
	protected int m_nMhID						= 0;
	protected int m_nPatientID					= 0;
	protected int m_nUpdatedDate				= 0;
	protected int m_nUpdatedTime				= 0;
	protected int m_nUpdatedBy					= 0;
	protected String m_strChiefConcern			= null;
	protected String m_strLastDentalTreatment	= null;
	protected String m_strMedicalTreatmentInfo	= null;
	protected String m_strMedicationRegimen		= null;
	protected String m_strComments				= null;
	protected int m_nIsPregnant					= 0;
	protected int m_nDelivery					= 0;
	protected int m_nEvaluation					= 0;
	protected int m_nLocalChangeID				= 0;
	protected int m_nMasterChangeID				= 0;
	protected int m_nOriginalLocalID			= 0;

	public MedicalHistory() {
	}

	/**
	 * Copies every indexed field from obj, which must not be null because its fields are read
	 * directly. Each non-null string gets a new String with the same characters. A null source
	 * string skips the assignment, so the field keeps its null default. The dirty flag is not
	 * copied, so the copy starts clean.
	 */
	public MedicalHistory(MedicalHistory obj) {

		this.m_nMhID				= obj.m_nMhID;
		this.m_nPatientID			= obj.m_nPatientID;
		this.m_nUpdatedDate			= obj.m_nUpdatedDate;
		this.m_nUpdatedTime			= obj.m_nUpdatedTime;
		this.m_nUpdatedBy			= obj.m_nUpdatedBy;
		if (null != obj.m_strChiefConcern)
			this.m_strChiefConcern				= new String(obj.m_strChiefConcern);
		if (null != obj.m_strLastDentalTreatment)
			this.m_strLastDentalTreatment		= new String(obj.m_strLastDentalTreatment);
		if (null != obj.m_strMedicalTreatmentInfo)
			this.m_strMedicalTreatmentInfo		= new String(obj.m_strMedicalTreatmentInfo);
		if (null != obj.m_strMedicationRegimen)
			this.m_strMedicationRegimen			= new String(obj.m_strMedicationRegimen);
		if (null != obj.m_strComments)
			this.m_strComments					= new String(obj.m_strComments);
		this.m_nIsPregnant			= obj.m_nIsPregnant;
		this.m_nDelivery			= obj.m_nDelivery;
		this.m_nEvaluation			= obj.m_nEvaluation;
		this.m_nLocalChangeID		= obj.m_nLocalChangeID;
		this.m_nMasterChangeID		= obj.m_nMasterChangeID;
		this.m_nOriginalLocalID		= obj.m_nOriginalLocalID;

	}

	/**
	 * Compares what the record says, not who changed it or when: the five strings plus IsPregnant,
	 * Delivery and Evaluation. MhID, PatientID, the update stamps and the change ids are ignored,
	 * so two records with different keys but the same text and values return true. Any argument
	 * that is not a MedicalHistory, including null, returns false.
	 */
	public boolean isContentEqual(SyncObject obj) {

		if (!(obj instanceof MedicalHistory))
			return false;

		MedicalHistory compare = (MedicalHistory) obj;

		// Rejects the case where exactly one side is null; after this check both are null or both
		// are non-null. Example: compare holds "pain" and this holds null, so the result is false;
		// if both are null, the check falls through and the field counts as equal.
		if (compare.m_strChiefConcern != null && this.m_strChiefConcern == null || compare.m_strChiefConcern == null && this.m_strChiefConcern != null)
			return false;

		// This is reached with a non-null compare value only after the check above, so this side
		// is non-null too. The match is exact, including case and whitespace.
		if (compare.m_strChiefConcern != null)
			if (compare.m_strChiefConcern.equals(this.m_strChiefConcern) == false)
				return false;

		if (compare.m_strLastDentalTreatment != null && this.m_strLastDentalTreatment == null || compare.m_strLastDentalTreatment == null && this.m_strLastDentalTreatment != null)
			return false;

		if (compare.m_strLastDentalTreatment != null)
			if (compare.m_strLastDentalTreatment.equals(this.m_strLastDentalTreatment) == false)
				return false;

		if (compare.m_strMedicalTreatmentInfo != null && this.m_strMedicalTreatmentInfo == null || compare.m_strMedicalTreatmentInfo == null && this.m_strMedicalTreatmentInfo != null)
			return false;

		if (compare.m_strMedicalTreatmentInfo != null)
			if (compare.m_strMedicalTreatmentInfo.equals(this.m_strMedicalTreatmentInfo) == false)
				return false;

		if (compare.m_strMedicationRegimen != null && this.m_strMedicationRegimen == null || compare.m_strMedicationRegimen == null && this.m_strMedicationRegimen != null)
			return false;

		if (compare.m_strMedicationRegimen != null)
			if (compare.m_strMedicationRegimen.equals(this.m_strMedicationRegimen) == false)
				return false;

		if (compare.m_strComments != null && this.m_strComments == null || compare.m_strComments == null && this.m_strComments != null)
			return false;

		if (compare.m_strComments != null)
			if (compare.m_strComments.equals(this.m_strComments) == false)
				return false;

		if (compare.m_nIsPregnant != this.m_nIsPregnant)
			return false;
		if (compare.m_nDelivery != this.m_nDelivery)
			return false;
		if (compare.m_nEvaluation != this.m_nEvaluation)
			return false;

		return true;
	}

	/**
	 * Matches every indexed field, including ids, update stamps and change ids; only the dirty
	 * flag is left out. compare must not be null. Strings follow the same null rule as
	 * isContentEqual: two nulls match and one null never does. The method returns at the first
	 * mismatch.
	 */
	public boolean isEqual(MedicalHistory compare) {
		if (compare.m_nMhID != this.m_nMhID )
			return false;
		if (compare.m_nPatientID != this.m_nPatientID )
			return false;
		if (compare.m_nUpdatedDate != this.m_nUpdatedDate )
			return false;
		if (compare.m_nUpdatedTime != this.m_nUpdatedTime )
			return false;
		if (compare.m_nUpdatedBy != this.m_nUpdatedBy )
			return false;

		if (compare.m_strChiefConcern != null && this.m_strChiefConcern == null || compare.m_strChiefConcern == null && this.m_strChiefConcern != null)
			return false;

		if (compare.m_strChiefConcern != null)
			if (compare.m_strChiefConcern.equals(this.m_strChiefConcern) == false)
				return false;

		if (compare.m_strLastDentalTreatment != null && this.m_strLastDentalTreatment == null || compare.m_strLastDentalTreatment == null && this.m_strLastDentalTreatment != null)
			return false;

		if (compare.m_strLastDentalTreatment != null)
			if (compare.m_strLastDentalTreatment.equals(this.m_strLastDentalTreatment) == false)
				return false;

		if (compare.m_strMedicalTreatmentInfo != null && this.m_strMedicalTreatmentInfo == null || compare.m_strMedicalTreatmentInfo == null && this.m_strMedicalTreatmentInfo != null)
			return false;

		if (compare.m_strMedicalTreatmentInfo != null)
			if (compare.m_strMedicalTreatmentInfo.equals(this.m_strMedicalTreatmentInfo) == false)
				return false;

		if (compare.m_strMedicationRegimen != null && this.m_strMedicationRegimen == null || compare.m_strMedicationRegimen == null && this.m_strMedicationRegimen != null)
			return false;

		if (compare.m_strMedicationRegimen != null)
			if (compare.m_strMedicationRegimen.equals(this.m_strMedicationRegimen) == false)
				return false;

		if (compare.m_strComments != null && this.m_strComments == null || compare.m_strComments == null && this.m_strComments != null)
			return false;

		if (compare.m_strComments != null)
			if (compare.m_strComments.equals(this.m_strComments) == false)
				return false;

		if (compare.m_nIsPregnant != this.m_nIsPregnant)
			return false;
		if (compare.m_nDelivery != this.m_nDelivery)
			return false;
		if (compare.m_nEvaluation != this.m_nEvaluation)
			return false;
		// The change ids are compared here but not in isContentEqual, so isEqual can return false
		// where isContentEqual returns true.
		if (compare.m_nLocalChangeID != this.m_nLocalChangeID )
			return false;
		if (compare.m_nMasterChangeID != this.m_nMasterChangeID )
			return false;
		if (compare.m_nOriginalLocalID != this.m_nOriginalLocalID )
			return false;
		return true;
	}

	/**
	 * isDirty reports whether any flag-raising setter has run since construction or the last
	 * setClean. setClean only lowers the flag and changes no data.
	 */
	public boolean       isDirty()            { return m_bIsDirty; }
	public void          setClean()           { m_bIsDirty = false; }

    public int 	getMhID()									{ return m_nMhID; }
    /**
     * Each setter stores the value as given, with no range or length check. It raises the dirty
     * flag even when the new value equals the old one. Example: setMhID(7) on a record already
     * holding 7 still makes isDirty return true.
     */
    public void 	setMhID( int value  )				{ m_nMhID = value; m_bIsDirty = true; }

    public int 	getPatientID()									{ return m_nPatientID; }
    public void 	setPatientID( int value  )				{ m_nPatientID = value; m_bIsDirty = true; }

    public int 	getUpdatedDate()									{ return m_nUpdatedDate; }
    public void 	setUpdatedDate( int value  )				{ m_nUpdatedDate = value; m_bIsDirty = true; }

    public int 	getUpdatedTime()									{ return m_nUpdatedTime; }
    public void 	setUpdatedTime( int value  )				{ m_nUpdatedTime = value; m_bIsDirty = true; }

    public int 	getUpdatedBy()									{ return m_nUpdatedBy; }
    public void 	setUpdatedBy( int value  )				{ m_nUpdatedBy = value; m_bIsDirty = true; }

    public String 	getChiefConcern()									{ return m_strChiefConcern; }
    public void 	setChiefConcern( String value  )				{ m_strChiefConcern = value; m_bIsDirty = true; }

    public String 	getLastDentalTreatment()									{ return m_strLastDentalTreatment; }
    public void 	setLastDentalTreatment( String value  )				{ m_strLastDentalTreatment = value; m_bIsDirty = true; }

    public String 	getMedicalTreatmentInfo()									{ return m_strMedicalTreatmentInfo; }
    public void 	setMedicalTreatmentInfo( String value  )				{ m_strMedicalTreatmentInfo = value; m_bIsDirty = true; }

    public String 	getMedicationRegimen()									{ return m_strMedicationRegimen; }
    public void 	setMedicationRegimen( String value  )				{ m_strMedicationRegimen = value; m_bIsDirty = true; }

    public String 	getComments()									{ return m_strComments; }
    public void 	setComments( String value  )				{ m_strComments = value; m_bIsDirty = true; }

    public int 	getIsPregnant()									{ return m_nIsPregnant; }
    public void 	setIsPregnant( int value  )				{ m_nIsPregnant = value; m_bIsDirty = true; }

    public int 	getDelivery()									{ return m_nDelivery; }
    public void 	setDelivery( int value  )				{ m_nDelivery = value; m_bIsDirty = true; }

    public int 	getEvaluation()									{ return m_nEvaluation; }
    public void 	setEvaluation( int value  )				{ m_nEvaluation = value; m_bIsDirty = true; }

	public int getLocalChangeID() { return m_nLocalChangeID; }
	public void setLocalChangeID(int value) { m_nLocalChangeID = value; m_bIsDirty = true; }

	public int getMasterChangeID() { return m_nMasterChangeID; }
	public void setMasterChangeID(int value) { m_nMasterChangeID = value; m_bIsDirty = true; }

	public int		getOriginalLocalID()	{ return m_nOriginalLocalID; }
	/**
	 * Unlike the setters above, this one leaves the dirty flag as it was.
	 */
	public void 	setOriginalLocalID(int value) { m_nOriginalLocalID = value; }

	/**
	 * getPrimaryKey and setPrimaryKey use the MhID field. setPrimaryKey writes the same field as
	 * setMhID but does not raise the dirty flag, so isDirty can still return false after
	 * setPrimaryKey(7) on a clean record.
	 */
	public int		getPrimaryKey()	{ return m_nMhID; }
	public void 	setPrimaryKey(int value) { m_nMhID = value; }

	/**
	 * These are the maximum lengths for the five string fields, 700 each; the setters here do not
	 * compare values against them.
	 */
	public static final short LEN_ChiefConcern                               = 700;
	public static final short LEN_LastDentalTreatment                        = 700;
	public static final short LEN_MedicalTreatmentInfo                       = 700;
	public static final short LEN_MedicationRegimen                          = 700;
	public static final short LEN_Comments                                   = 700;


	/**
	 * Each constant is a field's position in declaration order, 0 through 15, so NUM_FIELDS equals
	 * the highest index plus one. The dirty flag has no index. Adding a field means adding its IDX
	 * constant and raising NUM_FIELDS.
	 */
	public static final short IDX_MhID                                       = 0;
	public static final short IDX_PatientID                                  = 1;
	public static final short IDX_UpdatedDate                                = 2;
	public static final short IDX_UpdatedTime                                = 3;
	public static final short IDX_UpdatedBy                                  = 4;
	public static final short IDX_ChiefConcern                               = 5;
	public static final short IDX_LastDentalTreatment                        = 6;
	public static final short IDX_MedicalTreatmentInfo                       = 7;
	public static final short IDX_MedicationRegimen                          = 8;
	public static final short IDX_Comments                                   = 9;
	public static final short IDX_IsPregnant                                 = 10;
	public static final short IDX_Delivery                                   = 11;
	public static final short IDX_Evaluation                                 = 12;
	public static final short IDX_LocalChangeID                              = 13;
	public static final short IDX_MasterChangeID                             = 14;
	public static final short IDX_OriginalLocalID                            = 15;
	public static final short NUM_FIELDS                                     = 16;
}
