/*
 * Holds one person record as plain fields with getters and setters. Most setters raise a dirty
 * flag that stays up until setClean is called, so callers can tell whether the object changed
 * since it was last marked clean. The copy constructor duplicates every data field but starts the
 * copy clean. Two comparisons are offered: isContentEqual checks only the descriptive fields and
 * ignores key, audit and change-tracking values, while isEqual checks all 28 data fields. The LEN_
 * and IDX_ constants give per-field lengths and positions for code outside this class, and nothing
 * here reads them.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class Person extends SyncObject implements Serializable {
	/**
	 * Starts false and is set to true by every setter except setOriginalLocalID and setPrimaryKey.
	 * Only setClean clears it, and neither comparison method reads it.
	 */
	private boolean m_bIsDirty = false;
	/**
	 * Shared with getPrimaryKey and setPrimaryKey, so those methods and the PersonID accessors
	 * read and write the same value.
	 */
	protected int m_nPersonID;
	protected int m_nHistoryID;
	protected String m_strExternalID;
	protected String m_strSystemID;
	protected String m_strOtherID;
	/**
	 * Defaults to 1 rather than 0, so an object built with the no-argument constructor already has
	 * status 1, and isContentEqual compares that value.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	/**
	 * Dates and times are stored as plain ints. This class does no parsing or range checking, so
	 * any int is kept as given.
	 */
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strTitle;
	protected String m_strFirstName;
	protected String m_strSecondName;
	protected String m_strThirdName;
	protected String m_strLastName;
	protected String m_strMaidenName;
	protected String m_strNickName;
	protected String m_strNameSuffix;
	protected String m_strInitials;
	protected int m_nDateOfBirth;
	protected int m_nDateOfDeath;
	protected String m_strGender;
	protected String m_strMaritalStatus;
	protected String m_strNationality;
	protected String m_strLanguageID;
	protected String m_strOccupation;
	/**
	 * The three change-tracking values below, like the key and audit values above, are compared by
	 * isEqual but skipped by isContentEqual.
	 */
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
	/**
	 * Length limits for the string fields. The setters store any string as given and do not
	 * truncate or check it against these values.
	 */
	public static final short LEN_ExternalID = 64;
	public static final short LEN_SystemID = 32;
	public static final short LEN_OtherID = 64;
	public static final short LEN_Title = 64;
	public static final short LEN_FirstName = 64;
	public static final short LEN_SecondName = 64;
	public static final short LEN_ThirdName = 64;
	public static final short LEN_LastName = 64;
	public static final short LEN_MaidenName = 64;
	public static final short LEN_NickName = 64;
	public static final short LEN_NameSuffix = 10;
	public static final short LEN_Initials = 10;
	public static final short LEN_Gender = 1;
	public static final short LEN_MaritalStatus = 1;
	public static final short LEN_Nationality = 3;
	public static final short LEN_LanguageID = 2;
	public static final short LEN_Occupation = 50;
	/**
	 * Positions run 0 to 27 with no gaps, in the same order as the field declarations above.
	 */
	public static final short IDX_PersonID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_ExternalID = 2;
	public static final short IDX_SystemID = 3;
	public static final short IDX_OtherID = 4;
	public static final short IDX_Status = 5;
	public static final short IDX_UpdatedBy = 6;
	public static final short IDX_UpdatedDate = 7;
	public static final short IDX_UpdatedTime = 8;
	public static final short IDX_Title = 9;
	public static final short IDX_FirstName = 10;
	public static final short IDX_SecondName = 11;
	public static final short IDX_ThirdName = 12;
	public static final short IDX_LastName = 13;
	public static final short IDX_MaidenName = 14;
	public static final short IDX_NickName = 15;
	public static final short IDX_NameSuffix = 16;
	public static final short IDX_Initials = 17;
	public static final short IDX_DateOfBirth = 18;
	public static final short IDX_DateOfDeath = 19;
	public static final short IDX_Gender = 20;
	public static final short IDX_MaritalStatus = 21;
	public static final short IDX_Nationality = 22;
	public static final short IDX_LanguageID = 23;
	public static final short IDX_Occupation = 24;
	public static final short IDX_LocalChangeID = 25;
	public static final short IDX_MasterChangeID = 26;
	public static final short IDX_OriginalLocalID = 27;
	/**
	 * Equals one past the last IDX_ value, so it can size an array indexed by the IDX_ constants.
	 */
	public static final short NUM_FIELDS = 28;
	/**
	 * Leaves every field at its default: null strings, zero ints, status 1 and not dirty.
	 */
	public Person() {
	}
	/**
	 * Copies each data field from person_, and a null person_ throws NullPointerException at the
	 * first read. Each non-null string is copied into a new String object, and null stays null.
	 * m_bIsDirty is not copied, so the copy starts clean even when the source is dirty. Only
	 * fields declared in this class are copied.
	 */
	public Person(Person person_) {
		m_nPersonID = person_.m_nPersonID;
		m_nHistoryID = person_.m_nHistoryID;
		if (person_.m_strExternalID != null)
			m_strExternalID = new String(person_.m_strExternalID);
		if (person_.m_strSystemID != null)
			m_strSystemID = new String(person_.m_strSystemID);
		if (person_.m_strOtherID != null)
			m_strOtherID = new String(person_.m_strOtherID);
		m_nStatus = person_.m_nStatus;
		m_nUpdatedBy = person_.m_nUpdatedBy;
		m_nUpdatedDate = person_.m_nUpdatedDate;
		m_nUpdatedTime = person_.m_nUpdatedTime;
		if (person_.m_strTitle != null)
			m_strTitle = new String(person_.m_strTitle);
		if (person_.m_strFirstName != null)
			m_strFirstName = new String(person_.m_strFirstName);
		if (person_.m_strSecondName != null)
			m_strSecondName = new String(person_.m_strSecondName);
		if (person_.m_strThirdName != null)
			m_strThirdName = new String(person_.m_strThirdName);
		if (person_.m_strLastName != null)
			m_strLastName = new String(person_.m_strLastName);
		if (person_.m_strMaidenName != null)
			m_strMaidenName = new String(person_.m_strMaidenName);
		if (person_.m_strNickName != null)
			m_strNickName = new String(person_.m_strNickName);
		if (person_.m_strNameSuffix != null)
			m_strNameSuffix = new String(person_.m_strNameSuffix);
		if (person_.m_strInitials != null)
			m_strInitials = new String(person_.m_strInitials);
		m_nDateOfBirth = person_.m_nDateOfBirth;
		m_nDateOfDeath = person_.m_nDateOfDeath;
		if (person_.m_strGender != null)
			m_strGender = new String(person_.m_strGender);
		if (person_.m_strMaritalStatus != null)
			m_strMaritalStatus = new String(person_.m_strMaritalStatus);
		if (person_.m_strNationality != null)
			m_strNationality = new String(person_.m_strNationality);
		if (person_.m_strLanguageID != null)
			m_strLanguageID = new String(person_.m_strLanguageID);
		if (person_.m_strOccupation != null)
			m_strOccupation = new String(person_.m_strOccupation);
		m_nLocalChangeID = person_.m_nLocalChangeID;
		m_nMasterChangeID = person_.m_nMasterChangeID;
		m_nOriginalLocalID = person_.m_nOriginalLocalID;
	}
	/**
	 * Compares the 20 descriptive fields: the three external identifiers, status, the name parts,
	 * the dates of birth and death, gender, marital status, nationality, language and occupation.
	 * PersonID, HistoryID, the UpdatedBy, UpdatedDate and UpdatedTime values and the three
	 * change-tracking ints are skipped. As a result, two records with different keys but the same
	 * content compare equal. It returns at the first difference.
	 */
	public boolean isContentEqual(SyncObject syncobj_) {
		Person person_ = null;
		// A null argument also fails instanceof, so null returns false here instead of throwing.
		if (!(syncobj_ instanceof Person))
			return false;
		person_ = (Person) syncobj_;
		// Each string field is tested in two steps. This first test fails when exactly one side is
		// null. After it passes, both sides are either null or non-null, so the second test only
		// calls equals when the argument's value is non-null, and both-null counts as a match. For
		// example, "Ann" against null returns false here, null against null passes both tests, and
		// "Ann" against "ann" fails the second test because equals is case-sensitive.
		if (person_.m_strExternalID != null && m_strExternalID == null
				|| person_.m_strExternalID == null
				&& m_strExternalID != null)
			return false;
		if (person_.m_strExternalID != null
				&& !person_.m_strExternalID.equals(m_strExternalID))
			return false;
		if (person_.m_strSystemID != null && m_strSystemID == null
				|| person_.m_strSystemID == null && m_strSystemID != null)
			return false;
		if (person_.m_strSystemID != null
				&& !person_.m_strSystemID.equals(m_strSystemID))
			return false;
		if (person_.m_strOtherID != null && m_strOtherID == null
				|| person_.m_strOtherID == null && m_strOtherID != null)
			return false;
		if (person_.m_strOtherID != null
				&& !person_.m_strOtherID.equals(m_strOtherID))
			return false;
		// Status is compared even though it is not an identifier, so a change of status alone
		// makes the contents differ.
		if (person_.m_nStatus != m_nStatus)
			return false;
		if (person_.m_strTitle != null && m_strTitle == null
				|| person_.m_strTitle == null && m_strTitle != null)
			return false;
		if (person_.m_strTitle != null
				&& !person_.m_strTitle.equals(m_strTitle))
			return false;
		if (person_.m_strFirstName != null && m_strFirstName == null
				|| person_.m_strFirstName == null
				&& m_strFirstName != null)
			return false;
		if (person_.m_strFirstName != null
				&& !person_.m_strFirstName.equals(m_strFirstName))
			return false;
		if (person_.m_strSecondName != null && m_strSecondName == null
				|| person_.m_strSecondName == null
				&& m_strSecondName != null)
			return false;
		if (person_.m_strSecondName != null
				&& !person_.m_strSecondName.equals(m_strSecondName))
			return false;
		if (person_.m_strThirdName != null && m_strThirdName == null
				|| person_.m_strThirdName == null
				&& m_strThirdName != null)
			return false;
		if (person_.m_strThirdName != null
				&& !person_.m_strThirdName.equals(m_strThirdName))
			return false;
		if (person_.m_strLastName != null && m_strLastName == null
				|| person_.m_strLastName == null && m_strLastName != null)
			return false;
		if (person_.m_strLastName != null
				&& !person_.m_strLastName.equals(m_strLastName))
			return false;
		if (person_.m_strMaidenName != null && m_strMaidenName == null
				|| person_.m_strMaidenName == null
				&& m_strMaidenName != null)
			return false;
		if (person_.m_strMaidenName != null
				&& !person_.m_strMaidenName.equals(m_strMaidenName))
			return false;
		if (person_.m_strNickName != null && m_strNickName == null
				|| person_.m_strNickName == null && m_strNickName != null)
			return false;
		if (person_.m_strNickName != null
				&& !person_.m_strNickName.equals(m_strNickName))
			return false;
		if (person_.m_strNameSuffix != null && m_strNameSuffix == null
				|| person_.m_strNameSuffix == null
				&& m_strNameSuffix != null)
			return false;
		if (person_.m_strNameSuffix != null
				&& !person_.m_strNameSuffix.equals(m_strNameSuffix))
			return false;
		if (person_.m_strInitials != null && m_strInitials == null
				|| person_.m_strInitials == null && m_strInitials != null)
			return false;
		if (person_.m_strInitials != null
				&& !person_.m_strInitials.equals(m_strInitials))
			return false;
		// The dates are compared as raw ints, so two encodings of the same day would not match.
		if (person_.m_nDateOfBirth != m_nDateOfBirth)
			return false;
		if (person_.m_nDateOfDeath != m_nDateOfDeath)
			return false;
		if (person_.m_strGender != null && m_strGender == null
				|| person_.m_strGender == null && m_strGender != null)
			return false;
		if (person_.m_strGender != null
				&& !person_.m_strGender.equals(m_strGender))
			return false;
		if (person_.m_strMaritalStatus != null && m_strMaritalStatus == null
				|| person_.m_strMaritalStatus == null
				&& m_strMaritalStatus != null)
			return false;
		if (person_.m_strMaritalStatus != null
				&& !person_.m_strMaritalStatus.equals(m_strMaritalStatus))
			return false;
		if (person_.m_strNationality != null && m_strNationality == null
				|| person_.m_strNationality == null
				&& m_strNationality != null)
			return false;
		if (person_.m_strNationality != null
				&& !person_.m_strNationality.equals(m_strNationality))
			return false;
		if (person_.m_strLanguageID != null && m_strLanguageID == null
				|| person_.m_strLanguageID == null
				&& m_strLanguageID != null)
			return false;
		if (person_.m_strLanguageID != null
				&& !person_.m_strLanguageID.equals(m_strLanguageID))
			return false;
		if (person_.m_strOccupation != null && m_strOccupation == null
				|| person_.m_strOccupation == null
				&& m_strOccupation != null)
			return false;
		if (person_.m_strOccupation != null
				&& !person_.m_strOccupation.equals(m_strOccupation))
			return false;
		// Reached only when every compared field matched.
		return true;
	}
	/**
	 * Compares every one of the 28 data fields, including key, audit and change-tracking values,
	 * using the same two-step null handling for strings as isContentEqual. The dirty flag is not
	 * compared. The argument is dereferenced without a check, so null throws NullPointerException.
	 * Unlike isContentEqual, it takes a Person directly, so no type test is needed.
	 */
	public boolean isEqual(Person person_) {
		// The key and history values are checked first, so records with different keys return
		// false before any string is compared.
		if (person_.m_nPersonID != m_nPersonID)
			return false;
		if (person_.m_nHistoryID != m_nHistoryID)
			return false;
		if (person_.m_strExternalID != null && m_strExternalID == null
				|| person_.m_strExternalID == null
				&& m_strExternalID != null)
			return false;
		if (person_.m_strExternalID != null
				&& !person_.m_strExternalID.equals(m_strExternalID))
			return false;
		if (person_.m_strSystemID != null && m_strSystemID == null
				|| person_.m_strSystemID == null && m_strSystemID != null)
			return false;
		if (person_.m_strSystemID != null
				&& !person_.m_strSystemID.equals(m_strSystemID))
			return false;
		if (person_.m_strOtherID != null && m_strOtherID == null
				|| person_.m_strOtherID == null && m_strOtherID != null)
			return false;
		if (person_.m_strOtherID != null
				&& !person_.m_strOtherID.equals(m_strOtherID))
			return false;
		if (person_.m_nStatus != m_nStatus)
			return false;
		// These audit fields are what set isEqual apart from isContentEqual, together with the key
		// and change-tracking fields.
		if (person_.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (person_.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (person_.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (person_.m_strTitle != null && m_strTitle == null
				|| person_.m_strTitle == null && m_strTitle != null)
			return false;
		if (person_.m_strTitle != null
				&& !person_.m_strTitle.equals(m_strTitle))
			return false;
		if (person_.m_strFirstName != null && m_strFirstName == null
				|| person_.m_strFirstName == null
				&& m_strFirstName != null)
			return false;
		if (person_.m_strFirstName != null
				&& !person_.m_strFirstName.equals(m_strFirstName))
			return false;
		if (person_.m_strSecondName != null && m_strSecondName == null
				|| person_.m_strSecondName == null
				&& m_strSecondName != null)
			return false;
		if (person_.m_strSecondName != null
				&& !person_.m_strSecondName.equals(m_strSecondName))
			return false;
		if (person_.m_strThirdName != null && m_strThirdName == null
				|| person_.m_strThirdName == null
				&& m_strThirdName != null)
			return false;
		if (person_.m_strThirdName != null
				&& !person_.m_strThirdName.equals(m_strThirdName))
			return false;
		if (person_.m_strLastName != null && m_strLastName == null
				|| person_.m_strLastName == null && m_strLastName != null)
			return false;
		if (person_.m_strLastName != null
				&& !person_.m_strLastName.equals(m_strLastName))
			return false;
		if (person_.m_strMaidenName != null && m_strMaidenName == null
				|| person_.m_strMaidenName == null
				&& m_strMaidenName != null)
			return false;
		if (person_.m_strMaidenName != null
				&& !person_.m_strMaidenName.equals(m_strMaidenName))
			return false;
		if (person_.m_strNickName != null && m_strNickName == null
				|| person_.m_strNickName == null && m_strNickName != null)
			return false;
		if (person_.m_strNickName != null
				&& !person_.m_strNickName.equals(m_strNickName))
			return false;
		if (person_.m_strNameSuffix != null && m_strNameSuffix == null
				|| person_.m_strNameSuffix == null
				&& m_strNameSuffix != null)
			return false;
		if (person_.m_strNameSuffix != null
				&& !person_.m_strNameSuffix.equals(m_strNameSuffix))
			return false;
		if (person_.m_strInitials != null && m_strInitials == null
				|| person_.m_strInitials == null && m_strInitials != null)
			return false;
		if (person_.m_strInitials != null
				&& !person_.m_strInitials.equals(m_strInitials))
			return false;
		if (person_.m_nDateOfBirth != m_nDateOfBirth)
			return false;
		if (person_.m_nDateOfDeath != m_nDateOfDeath)
			return false;
		if (person_.m_strGender != null && m_strGender == null
				|| person_.m_strGender == null && m_strGender != null)
			return false;
		if (person_.m_strGender != null
				&& !person_.m_strGender.equals(m_strGender))
			return false;
		if (person_.m_strMaritalStatus != null && m_strMaritalStatus == null
				|| person_.m_strMaritalStatus == null
				&& m_strMaritalStatus != null)
			return false;
		if (person_.m_strMaritalStatus != null
				&& !person_.m_strMaritalStatus.equals(m_strMaritalStatus))
			return false;
		if (person_.m_strNationality != null && m_strNationality == null
				|| person_.m_strNationality == null
				&& m_strNationality != null)
			return false;
		if (person_.m_strNationality != null
				&& !person_.m_strNationality.equals(m_strNationality))
			return false;
		if (person_.m_strLanguageID != null && m_strLanguageID == null
				|| person_.m_strLanguageID == null
				&& m_strLanguageID != null)
			return false;
		if (person_.m_strLanguageID != null
				&& !person_.m_strLanguageID.equals(m_strLanguageID))
			return false;
		if (person_.m_strOccupation != null && m_strOccupation == null
				|| person_.m_strOccupation == null
				&& m_strOccupation != null)
			return false;
		if (person_.m_strOccupation != null
				&& !person_.m_strOccupation.equals(m_strOccupation))
			return false;
		// The change-tracking ints are compared last, after all content fields.
		if (person_.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (person_.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (person_.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		return true;
	}
	/**
	 * Reports whether any flag-raising setter has run since construction or since the last
	 * setClean.
	 */
	public boolean isDirty() {
		return (m_bIsDirty);
	}
	/**
	 * Clears only the flag and leaves all field values as they are.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}
	public int getPersonID() {
		return m_nPersonID;
	}
	/**
	 * Like every other flag-raising setter, this marks the record dirty even when the new value
	 * equals the old one. For example, calling setPersonID(5) on a record whose ID is already 5
	 * still makes isDirty return true.
	 */
	public void setPersonID(int nPersonID_) {
		m_nPersonID = nPersonID_;
		m_bIsDirty = true;
	}
	public int getHistoryID() {
		return m_nHistoryID;
	}
	public void setHistoryID(int nHistoryID_) {
		m_nHistoryID = nHistoryID_;
		m_bIsDirty = true;
	}
	public String getExternalID() {
		return m_strExternalID;
	}
	/**
	 * Strings are stored by reference with no null, trim or length check, so null is accepted and
	 * later compares equal only to null.
	 */
	public void setExternalID(String strExternalID_) {
		m_strExternalID = strExternalID_;
		m_bIsDirty = true;
	}
	public String getSystemID() {
		return m_strSystemID;
	}
	public void setSystemID(String strSystemID_) {
		m_strSystemID = strSystemID_;
		m_bIsDirty = true;
	}
	public String getOtherID() {
		return m_strOtherID;
	}
	public void setOtherID(String strOtherID_) {
		m_strOtherID = strOtherID_;
		m_bIsDirty = true;
	}
	public int getStatus() {
		return m_nStatus;
	}
	/**
	 * The default of 1 is replaced, and the record is marked dirty.
	 */
	public void setStatus(int nStatus_) {
		m_nStatus = nStatus_;
		m_bIsDirty = true;
	}
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}
	public void setUpdatedBy(int nUpdatedBy_) {
		m_nUpdatedBy = nUpdatedBy_;
		m_bIsDirty = true;
	}
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}
	/**
	 * The int is stored as given. This class does not validate it as a date.
	 */
	public void setUpdatedDate(int nUpdatedDate_) {
		m_nUpdatedDate = nUpdatedDate_;
		m_bIsDirty = true;
	}
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}
	public void setUpdatedTime(int nUpdatedTime_) {
		m_nUpdatedTime = nUpdatedTime_;
		m_bIsDirty = true;
	}
	public String getTitle() {
		return m_strTitle;
	}
	public void setTitle(String strTitle_) {
		m_strTitle = strTitle_;
		m_bIsDirty = true;
	}
	public String getFirstName() {
		return m_strFirstName;
	}
	public void setFirstName(String strFirstName_) {
		m_strFirstName = strFirstName_;
		m_bIsDirty = true;
	}
	public String getSecondName() {
		return m_strSecondName;
	}
	public void setSecondName(String strSecondName_) {
		m_strSecondName = strSecondName_;
		m_bIsDirty = true;
	}
	public String getThirdName() {
		return m_strThirdName;
	}
	public void setThirdName(String strThirdName_) {
		m_strThirdName = strThirdName_;
		m_bIsDirty = true;
	}
	public String getLastName() {
		return m_strLastName;
	}
	public void setLastName(String strLastName_) {
		m_strLastName = strLastName_;
		m_bIsDirty = true;
	}
	public String getMaidenName() {
		return m_strMaidenName;
	}
	public void setMaidenName(String strMaidenName_) {
		m_strMaidenName = strMaidenName_;
		m_bIsDirty = true;
	}
	public String getNickName() {
		return m_strNickName;
	}
	public void setNickName(String strNickName_) {
		m_strNickName = strNickName_;
		m_bIsDirty = true;
	}
	public String getNameSuffix() {
		return m_strNameSuffix;
	}
	public void setNameSuffix(String strNameSuffix_) {
		m_strNameSuffix = strNameSuffix_;
		m_bIsDirty = true;
	}
	public String getInitials() {
		return m_strInitials;
	}
	public void setInitials(String strInitials_) {
		m_strInitials = strInitials_;
		m_bIsDirty = true;
	}
	public int getDateOfBirth() {
		return m_nDateOfBirth;
	}
	/**
	 * As with the other int setters, no check is made that the value fits a date format or comes
	 * before the date of death.
	 */
	public void setDateOfBirth(int nDateOfBirth_) {
		m_nDateOfBirth = nDateOfBirth_;
		m_bIsDirty = true;
	}
	public int getDateOfDeath() {
		return m_nDateOfDeath;
	}
	public void setDateOfDeath(int nDateOfDeath_) {
		m_nDateOfDeath = nDateOfDeath_;
		m_bIsDirty = true;
	}
	public String getGender() {
		return m_strGender;
	}
	/**
	 * Accepts any string even though LEN_Gender is 1. A longer value is kept as is.
	 */
	public void setGender(String strGender_) {
		m_strGender = strGender_;
		m_bIsDirty = true;
	}
	public String getMaritalStatus() {
		return m_strMaritalStatus;
	}
	public void setMaritalStatus(String strMaritalStatus_) {
		m_strMaritalStatus = strMaritalStatus_;
		m_bIsDirty = true;
	}
	public String getNationality() {
		return m_strNationality;
	}
	public void setNationality(String strNationality_) {
		m_strNationality = strNationality_;
		m_bIsDirty = true;
	}
	public String getLanguageID() {
		return m_strLanguageID;
	}
	public void setLanguageID(String strLanguageID_) {
		m_strLanguageID = strLanguageID_;
		m_bIsDirty = true;
	}
	public String getOccupation() {
		return m_strOccupation;
	}
	public void setOccupation(String strOccupation_) {
		m_strOccupation = strOccupation_;
		m_bIsDirty = true;
	}
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}
	/**
	 * This change-tracking value is ignored by isContentEqual, but setting it still marks the
	 * record dirty.
	 */
	public void setLocalChangeID(int nLocalChangeID_) {
		m_nLocalChangeID = nLocalChangeID_;
		m_bIsDirty = true;
	}
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}
	public void setMasterChangeID(int nMasterChangeID_) {
		m_nMasterChangeID = nMasterChangeID_;
		m_bIsDirty = true;
	}
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}
	/**
	 * Unlike the other setters, this one does not touch m_bIsDirty, so a record that was clean
	 * stays clean after this call.
	 */
	public void setOriginalLocalID(int nOriginalLocalID_) {
		m_nOriginalLocalID = nOriginalLocalID_;
	}
	/**
	 * Returns the same value as getPersonID.
	 */
	public int getPrimaryKey() {
		return m_nPersonID;
	}
	/**
	 * Writes m_nPersonID like setPersonID, but leaves the dirty flag unchanged, so the key can be
	 * assigned without making the record dirty.
	 */
	public void setPrimaryKey(int id_) {
		m_nPersonID = id_;
	}
}
