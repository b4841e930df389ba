package ralradex.types;

import java.util.List;
import java.util.Optional;

import ralradex.tools.RxTimeTools;

/**
 * Contains all query Identifiers from Dicom Query
 * Has functions for splitting the needed values from 
 * a query. Extracted dicom identifiers are available through getters.
 *
 */
public class QRQueryIdentifierDataSet {

	/**
	 * Each field stays null until its parse method gets a usable value. The
	 * has...RestrictingAttributes checks read null as "no restriction". A later empty or null
	 * input leaves an earlier value in place, so parse methods never clear a field.
	 */
	String patientFirstName;
	String patientMiddleName;
	String patientLastName;
	String patientTitle;
	String patientSuffix;
	String patientId;
	String patientStartBirthDate;
	String patientEndBirthDate;
	String patientSex;
	String patientAge;
	String patientOccupation;
	
	String studyStartDate;
	String studyEndDate;
	String studyStartTime;
	String studyEndTime;
	String studyAccessionNumber;
	String studyId;
	/**
	 * UID arrays are stored as the caller passed them, not copied, so later changes to the
	 * caller's array show up here.
	 */
	String[] studyInstanceUids;
	
	String seriesModality;
	String seriesNumber;
	String[] seriesInstanceUids;

	String instanceNumber;
	String[] instanceSopInstanceUids;
	String[] instanceSopClassUids;
	
	String moveDestination;
	
	/**
	 * The internal id lists are kept by reference and are not read by any of the restricting
	 * checks.
	 */
	List<Integer> internalPersonIds;
	List<Integer> internalImageIds;	
	
	

	/**
	 * @return the patientFirstName
	 */
	public String getPatientFirstName() {
	    return patientFirstName;
	}
	/**
	 * @return the patientMiddleName
	 */
	public String getPatientMiddleName() {
	    return patientMiddleName;
	}
	/**
	 * @return the patientLastName
	 */
	public String getPatientLastName() {
	    return patientLastName;
	}
	/**
	 * @return the patientTitle
	 */
	public String getPatientTitle() {
	    return patientTitle;
	}
	/**
	 * @return the patientSuffix
	 */
	public String getPatientSuffix() {
	    return patientSuffix;
	}
	/**
	 * @return the patientId
	 */
	public String getPatientId() {
	    return patientId;
	}
	/**
	 * @return the patientStartBirthDate
	 */
	public String getPatientStartBirthDate() {
	    return patientStartBirthDate;
	}
	/**
	 * @return the patientEndBirthDate
	 */
	public String getPatientEndBirthDate() {
	    return patientEndBirthDate;
	}
	/**
	 * @return the patientSex
	 */
	public String getPatientSex() {
	    return patientSex;
	}
	/**
	 * @return the patientAge
	 */
	public String getPatientAge() {
	    return patientAge;
	}
	/**
	 * @return the patientOccupation
	 */
	public String getPatientOccupation() {
	    return patientOccupation;
	}
	/**
	 * @return the studyStartDate
	 */
	public String getStudyStartDate() {
	    return studyStartDate;
	}
	/**
	 * @return the studyEndDate
	 */
	public String getStudyEndDate() {
	    return studyEndDate;
	}
	/**
	 * @return the studyStartTime
	 */
	public String getStudyStartTime() {
	    return studyStartTime;
	}
	/**
	 * @return the studyEndTime
	 */
	public String getStudyEndTime() {
	    return studyEndTime;
	}
	/**
	 * @return the studyAccessionNumber
	 */
	public String getStudyAccessionNumber() {
	    return studyAccessionNumber;
	}
	/**
	 * @return the studyId
	 */
	public String getStudyId() {
	    return studyId;
	}
	/**
	 * @return the studyInstanceUids
	 */
	public String[] getStudyInstanceUids() {
	    return studyInstanceUids;
	}
	/**
	 * @return the seriesModality
	 */
	public String getSeriesModality() {
	    return seriesModality;
	}
	/**
	 * @return the seriesNumber
	 */
	public String getSeriesNumber() {
	    return seriesNumber;
	}
	/**
	 * @return the seriesInstanceUids
	 */
	public String[] getSeriesInstanceUids() {
	    return seriesInstanceUids;
	}
	/**
	 * @return the instanceNumber
	 */
	public String getInstanceNumber() {
	    return instanceNumber;
	}
	/**
	 * @return the instanceSopInstanceUid
	 */
	public String[] getInstanceSopInstanceUid() {
	    return instanceSopInstanceUids;
	}
	/**
	 * @return the instanceSopClassUids
	 */
	public String[] getInstanceSopClassUid() {
	    return instanceSopClassUids;
	}
	/**
	 * @return the moveDestination
	 */
	public String getMoveDestination() {
	    return moveDestination;
	}

	/**
	 * Parses the person name in dicom query format (last^first^middle^title^suffix)
	 * @param pName	the unparsed name
	 */
	public void parsePersonName(String pName) {
		if (pName==null || pName.isEmpty()) {
			return;
		}
		// The caret is escaped because it is a regex anchor. String.split drops trailing empty
		// parts, so "Doe^^" gives one element and only the last name is set. Inner empty parts
		// stay, so "^John" sets the last name to "".
		String[] persons = pName.split("\\^");
		if (persons.length > 0) {
			patientLastName = persons[0];
		}
		if (persons.length > 1) {
			patientFirstName = persons[1];
		}
		if (persons.length > 2) {
			patientMiddleName = persons[2];
		}
		if (persons.length > 3) {
			// Only title and suffix are cut to their first 20 characters; the other name parts are
			// kept at full length.
			String title = persons[3].length() > 20 ? persons[3].substring(0, 20) : persons[3];
			patientTitle = title;
		}
		if (persons.length > 4) {
			String suffix = persons[4].length() > 20 ? persons[4].substring(0, 20) : persons[4];
			patientSuffix = suffix;
		}
	}

	/**
	 * Parses the person id in dicom query format
	 * @param pId the unparsed id
	 */
	public void parsePersonId(String pId) {
		// Unlike the other parse methods, this stores null or empty input too, so it can overwrite
		// an earlier id.
		patientId = pId;
	}

	
	public void setInternalPersonIds(List<Integer> ids) {
		internalPersonIds = ids;
	}
	
	public List<Integer> getInternalPersonIds() {
		return internalPersonIds;
	}
	

	public void setInternalImageIds(List<Integer> ids) {
		internalImageIds = ids;
	}
	
	public List<Integer> getInternalImageIds() {
		return internalImageIds;
	}

	/**
	 * Parses the persons birthdate
	 * @param bday the unparsed attibute string
	 */
	public void parsePersonBirthDate(String bday) {
		if (bday==null || bday.isEmpty()) {
			return;
		}
		// "19800101-19901231" sets both bounds. "-19901231" splits to ["", "19901231"], so the
		// start becomes "0". "19800101-" gives one element because the trailing empty part is
		// dropped. A single date "19800101" sets only the start and leaves the end null.
		String[] bd = bday.split("\\-");
		if (bd.length > 0) {
			patientStartBirthDate = bd[0];
			if (patientStartBirthDate.isEmpty()) {
				patientStartBirthDate = "0";
			}
		}
		if (bd.length > 1) {
			patientEndBirthDate = bd[1];
		}
		else {
			if (bday.contains("-")) {
				// A trailing dash means an open upper bound, so the end is set to a far-future
				// date.
				patientEndBirthDate = "99990101";
			}
		}
	}

	/**
	 * Parses the persons sex
	 * @param sex sex as parsed string
	 */
	public void parsePersonSex(String sex) {
		if (sex==null || sex.isEmpty()) {
			return;
		}
		patientSex = sex;
	}

	/**
	 * Parses the persons age
	 * @param age the age as string
	 */
	public void parsePersonAge(String age) {
		if (age==null || age.isEmpty()) {
			return;
		}
		patientAge = age;
	}
	
	/**
	 * Parses the persons occupation
	 * @param occ occupation unparsed
	 */
	public void parsePersonOccupation(String occ) {
		if (occ==null || occ.isEmpty()) {
			return;
		}
		patientOccupation = occ;
	}
	
	/**
	 * Parses a dicom study date.
	 * Extracts the start date and end date.
	 * @param date the date as dicom string
	 */
	public void parseStudyDate(String date) {
		if (date==null || date.isEmpty()) {
			return;
		}
		// Same range handling as the birth date: an empty start becomes "0", and a trailing dash
		// makes the end "99990101".
		String[] sd = date.split("\\-");
		if (sd.length > 0) {
			studyStartDate = sd[0].length() > 0 ? sd[0] : "0";
		}
		if (sd.length > 1) {
			studyEndDate = sd[1];
		}
		else {
			if (date.contains("-")) {
				studyEndDate = "99990101";
			}
		}
	}
	
	/**
	 * Parsed needed study time values
	 * @param time the unparsed time
	 */
	public void parseStudyTime(String time) {
		if (time==null || time.isEmpty()) {
			return;
		}
		String[] st = time.split("\\-");
		if (st.length > 0) {
			// Times are stored as the integer from dicomTimeToInt, rendered as a string, not as
			// the raw DICOM text.
			String dtime = Integer.toString(RxTimeTools.dicomTimeToInt(st[0]));
			studyStartTime = !dtime.isEmpty() ? dtime : "0";
		}
		if (st.length > 1) {
			studyEndTime = Integer.toString(RxTimeTools.dicomTimeToInt(st[1]));
		}
		else {
			if (time.contains("-")) {
				// With an open upper bound, the end time is the largest value in this format
				// (23:59:59.999 as digits).
				studyEndTime = "235959999";
			}
		}
	}

	/**
	 * Parses the accession number
	 * @param acc unparsed accession number
	 */
	public void parseStudyAccessionNumber(String acc) {
		if (acc==null || acc.isEmpty()) {
			return;
		}
		studyAccessionNumber = acc;
	}
	
	/**
	 * Parses the study id
	 * @param sId the unparsed study id
	 */
	public void parseStudyId(String sId) {
		if (sId==null || sId.isEmpty()) {
			return;
		}
		studyId = sId;
	}

	/**
	 * Parses the study instance uids
	 * @param uuid the unparsed uids
	 */
	public void parseStudyInstanceUids(String[] uuid) {

		// A null array is replaced by an empty one, so this getter returns non-null after any
		// call. An empty array still counts as no restriction.
		if(!Optional.ofNullable(uuid).isPresent()) {
			studyInstanceUids = new String[0];
			return;
		}
	        
		studyInstanceUids = uuid;
	}
	
	/**
	 * Parses the modality
	 * @param modality the unparsed modality
	 */
	public void parseSeriesModality(String modality) {
		if (modality==null || modality.isEmpty()) {
			return;
		}
		seriesModality = modality;
	}

	/**
	 * Parses the series number
	 * @param number the unparsed number
	 */
	public void parseSeriesNumber(String number) {
		if (number==null || number.isEmpty()) {
			return;
		}
		seriesNumber = number;
	}

	/**
	 * Parses the series instance uids
	 * @param uuid the unparsed uids
	 */
	public void parseSeriesInstanceUid(String[] uuid) {
		if(!Optional.ofNullable(uuid).isPresent()) {
			seriesInstanceUids = new String[0];
			return;
		}
	        
		seriesInstanceUids = uuid;
	}

	/**
	 * Parses the instance number
	 * @param number the unparsed number
	 */
	public void parseInstanceNumber(String number) {
		if (number==null || number.isEmpty()) {
			return;
		}
		instanceNumber = number;
	}
	
	/**
	 * Parses the instance sop instance uids
	 * @param uuid the unparsed uids
	 */
	public void parseInstanceSopInstanceUid(String[] uuid) {
		
		if(!Optional.ofNullable(uuid).isPresent()) {
			instanceSopInstanceUids = new String[0];
			return;
		}
	        
		instanceSopInstanceUids = uuid;
		
	}
	
	/**
	 * Parses the instance sop class uids
	 * @param uuid the unparsed uids
	 */
	public void parseInstanceSopClassUid(String[] uuid) {

		if(!Optional.ofNullable(uuid).isPresent()) {
			instanceSopClassUids = new String[0];
			return;
		}
	        
		instanceSopClassUids = uuid;
		
	}

	/**
	 * Parses a dicom move destination, dropping everything from the first space on
	 * @param dest the unparsed destination
	 */
	public void parseMoveDestination(String dest) {
		// dest must not be null. Everything from the first space on is removed, so "STORESCP  "
		// becomes "STORESCP". An input that starts with a space becomes empty and leaves the field
		// unchanged.
		dest = dest.replaceAll("[ ].*", "");
		if (dest.isEmpty()) {
			return;
		}
		moveDestination = dest;
	}

	/**
	 * Returns true if any patient field would narrow the match. For name, id and occupation, a
	 * value of only '*' wildcards counts as no restriction. Birth dates, sex and age count
	 * whenever they are non-empty, including a start date of "0".
	 */
	public boolean hasPatientRestrictingAttributes() {
		if (patientFirstName != null && !patientFirstName.replace("*", "").isEmpty()) return true;
		if (patientMiddleName != null && !patientMiddleName.replace("*", "").isEmpty()) return true;
		if (patientLastName != null && !patientLastName.replace("*", "").isEmpty()) return true;
		if (patientTitle != null && !patientTitle.replace("*", "").isEmpty()) return true;
		if (patientSuffix != null && !patientSuffix.replace("*", "").isEmpty()) return true;
		if (patientId != null && !patientId.replace("*", "").isEmpty()) return true;
		if (patientStartBirthDate != null && !patientStartBirthDate.isEmpty()) return true;
		if (patientEndBirthDate != null && !patientEndBirthDate.isEmpty()) return true;
		if (patientSex != null && !patientSex.isEmpty()) return true;
		if (patientAge != null && !patientAge.isEmpty()) return true;
		if (patientOccupation != null && !patientOccupation.replace("*", "").isEmpty()) return true;
		return false;	
	}

	/**
	 * The accession number and study id ignore pure wildcards. Dates and times count whenever set,
	 * so a range parsed from "-" alone still restricts.
	 */
	public boolean hasStudyRestrictingAttributes() {
		if (studyStartDate != null && !studyStartDate.isEmpty()) return true;
		if (studyEndDate != null && !studyEndDate.isEmpty()) return true;
		if (studyStartTime != null && !studyStartTime.isEmpty()) return true;
		if (studyEndTime != null && !studyEndTime.isEmpty()) return true;
		if (studyAccessionNumber != null && !studyAccessionNumber.replace("*", "").isEmpty()) return true;
		if (studyId != null && !studyId.replace("*", "").isEmpty()) return true;
		if (studyInstanceUids!= null && studyInstanceUids.length > 0) return true;
		return false;	
	}

	/**
	 * Modality and number count whenever non-empty; a UID array counts only if it has at least one
	 * element.
	 */
	public boolean hasSeriesRestrictingAttributes() {
		if (seriesModality != null && !seriesModality.isEmpty()) return true;
		if (seriesNumber != null && !seriesNumber.isEmpty()) return true;		
		if (seriesInstanceUids!= null && seriesInstanceUids.length > 0) return true;		
		return false;	
	}

}
