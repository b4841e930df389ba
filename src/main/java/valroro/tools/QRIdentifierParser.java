/*
 * Copies the matching keys of an incoming DICOM query identifier into a QRQueryIdentifierDataSet,
 * which holds the parsed query state. Each single-key method reads one attribute from the
 * AttributeList and passes the raw string to the matching parse method on the identifier. The
 * level methods (person, study, series, instance, and the structured-report study level) call the
 * move destination parser first, then the keys of that level. Single-valued keys are read as one
 * string, and absent ones arrive as empty strings. UID keys are read as arrays, so a list of UIDs
 * reaches the identifier intact.
 */
package valroro.tools;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;

import ralradex.types.QRQueryIdentifierDataSet;

public class QRIdentifierParser {

    /**
     * Patient-level query: move destination, then ID, name, birth date and sex.
     */
    public static void parsePersonLevelIdentifier(AttributeList list, QRQueryIdentifierDataSet identifier) {
        parseMoveDestination(list, identifier);
        parsePersonId(list, identifier);
        parsePersonName(list, identifier);
        parsePersonBirthDate(list, identifier);
        parsePersonSex(list, identifier);

    }

    public static void parseMoveDestination(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // The move destination comes from ReceivingApplicationEntityTitle in the identifier; an
        // absent value is passed on as an empty string.
        String dest = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ReceivingApplicationEntityTitle);
        identifier.parseMoveDestination(dest);
    }

    public static void parsePersonId(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String id = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientID);
        identifier.parsePersonId(id);
    }

    public static void parsePersonName(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // Starting from null lets the later check tell apart "nothing could be read" from "read an
        // empty string".
        String name = null;
        try {
            name = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName);
        } catch (Exception e) {
            // A failure while reading the name is not propagated. The placeholder "dicom^error" is
            // handed to the identifier instead, so the rest of the parse still runs.
            name = "dicom^error";
        }
        if (name == null) {
            // Fallback: decode the raw bytes of the PersonName attribute
            Attribute natt = list.get(TagFromName.PatientName);
            // If the attribute is missing or is not a PersonNameAttribute, name stays null, and
            // null is what parsePersonName receives.
            if (natt instanceof PersonNameAttribute) {

                PersonNameAttribute pnatt = (PersonNameAttribute) natt;
                SpecificCharacterSet scs = pnatt.getSpecificCharacterSet();

                try {
                    // Decodes the whole raw value with the character set carried by the attribute
                    // itself. A decode failure becomes the same "dicom^error" placeholder.
                    name = scs.translateByteArrayToString(pnatt.getByteValues(), 0, pnatt.getByteValues().length);
                } catch (DicomException ex) {
                    name = "dicom^error";
                }
            }
        }
        identifier.parsePersonName(name);
    }

    public static void parsePersonBirthDate(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String birthDate = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientBirthDate);
        identifier.parsePersonBirthDate(birthDate);
    }

    public static void parsePersonSex(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String sex = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientSex);
        identifier.parsePersonSex(sex);
    }

    /**
     * Study-level query: move destination, date, time, accession number, study ID and study
     * instance UIDs. Patient keys are not read here.
     */
    public static void parseStudyLevelIdentifier(AttributeList list, QRQueryIdentifierDataSet identifier) {
        parseMoveDestination(list, identifier);
        parseStudyDate(list, identifier);
        parseStudyTime(list, identifier);
        parseStudyAccessionNumber(list, identifier);
        parseStudyId(list, identifier);
        parseStudyInstanceUids(list, identifier);

    }

    public static void parseStudyDate(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String studyDate = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyDate);
        identifier.parseStudyDate(studyDate);
    }

    public static void parseStudyTime(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String studyTime = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyTime);
        identifier.parseStudyTime(studyTime);
    }

    public static void parseStudyAccessionNumber(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String accessionNumber = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AccessionNumber);
        identifier.parseStudyAccessionNumber(accessionNumber);
    }

    public static void parseStudyId(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String studyId = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyID);
        identifier.parseStudyId(studyId);
    }

    public static void parseStudyInstanceUids(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // All values are read, so a query naming several studies by UID is passed as an array
        // rather than cut to the first value.
        String[] studyInstanceUids = Attribute.getStringValues(list, TagFromName.StudyInstanceUID);
        identifier.parseStudyInstanceUids(studyInstanceUids);
    }

    /**
     * Series-level query: move destination, modality, series number and series instance UIDs.
     */
    public static void parseSeriesLevelIdentifier(AttributeList list, QRQueryIdentifierDataSet identifier) {
        parseMoveDestination(list, identifier);
        parseModality(list, identifier);
        parseSeriesNumber(list, identifier);
        parseSeriesInstanceUid(list, identifier);

    }

    public static void parseModality(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String modality = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.Modality);
        identifier.parseSeriesModality(modality);
    }

    public static void parseSeriesNumber(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String seriesNumber = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SeriesNumber);
        identifier.parseSeriesNumber(seriesNumber);
    }

    public static void parseSeriesInstanceUid(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // Read as an array, like the study UIDs, so a list of series UIDs is kept whole.
        String[] seriesInstanceUid = Attribute.getStringValues(list, TagFromName.SeriesInstanceUID);
        identifier.parseSeriesInstanceUid(seriesInstanceUid);
    }

    /**
     * Instance-level query: move destination, instance number, SOP instance UIDs and SOP class
     * UIDs.
     */
    public static void parseInstanceLevelIdentifier(AttributeList list, QRQueryIdentifierDataSet identifier) {

        parseMoveDestination(list, identifier);
        parseInstanceNumber(list, identifier);
        parseSopInstanceUid(list, identifier);
        parseSopClassUid(list, identifier);

    }

    public static void parseInstanceNumber(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String instanceNumber = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.InstanceNumber);
        identifier.parseInstanceNumber(instanceNumber);
    }

    public static void parseSopInstanceUid(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // Both SOP UID keys are read with all their values, so several instance or class UIDs can
        // be matched in one query.
        String[] sopInstanceUids = Attribute.getStringValues(list, TagFromName.SOPInstanceUID);
        identifier.parseInstanceSopInstanceUid(sopInstanceUids);
    }

    public static void parseSopClassUid(AttributeList list, QRQueryIdentifierDataSet identifier) {
        String[] sopClassUids = Attribute.getStringValues(list, TagFromName.SOPClassUID);
        identifier.parseInstanceSopClassUid(sopClassUids);
    }

    //Special fields for Structured Reports
    public static void parseSRStudyLevelIdentifier(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // Combines study keys with patient keys, including age and occupation, which no other
        // level reads. Name is parsed before ID here, unlike the patient level, and each key goes
        // to its own setter on the identifier.
        parseMoveDestination(list, identifier);
        parseStudyDate(list, identifier);
        parseStudyTime(list, identifier);
        parseStudyAccessionNumber(list, identifier);
        parsePersonName(list, identifier);
        parsePersonId(list, identifier);
        parseStudyId(list, identifier);
        parseStudyInstanceUids(list, identifier);
        parsePersonBirthDate(list, identifier);
        parsePersonSex(list, identifier);
        parsePersonAge(list, identifier);
        parsePersonOccupation(list, identifier);
    }

    public static void parsePersonAge(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // Age is passed as the raw string from the identifier, with no parsing here.
        String age = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientAge);
        identifier.parsePersonAge(age);
    }

    public static void parsePersonOccupation(AttributeList list, QRQueryIdentifierDataSet identifier) {
        // Occupation is read as a single string, and an absent value is passed on as empty.
        String occupation = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.Occupation);
        identifier.parsePersonOccupation(occupation);
    }
}
