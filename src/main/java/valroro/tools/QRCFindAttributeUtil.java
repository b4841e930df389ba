/*
 * Builds single DICOM attributes for query/retrieve responses from the application's person and
 * image records, with one method per level: patient, study, series and instance. Each method
 * checks the requested tag against a fixed set of TagFromName constants and builds only that one
 * attribute through DicomModuleConstructUtil or DicomAttributeConstructUtil. Null means the
 * attribute is left out. A method returns null when it does not handle the tag, when a required
 * source value is missing, or when DicomModuleConstructUtil throws. The study method also works
 * out counts and aggregate values from the supplied images that share the given image's study
 * instance UID.
 */
package valroro.tools;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ralradex.tools.RxTimeTools;

import valroro.pmdicom.DicomAttributeConstructUtil;
import valroro.pmdicom.DicomModuleConstructUtil;
import valroro.pmdicom.StorageMsgOut;

import sellemex.types.CImage;

import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class QRCFindAttributeUtil {

    /**
     * Tags are matched by reference (==), so callers must pass the TagFromName constants
     * themselves. An equal AttributeTag built separately falls through every branch and yields
     * null.
     */
    public static Attribute generatePatientAttrib(AttributeTag tag, CPerson cperson, SpecificCharacterSet specificCharacterSet) {
        Person person = cperson.getPerson();
        if (tag == TagFromName.PatientID) {
            String personID = person.getExternalID();
            // An empty or absent external ID falls back to the numeric internal ID, so external ID
            // "" with person ID 4711 gives PatientID "4711".
            if ((personID == null) || personID.isEmpty()) {
                personID = Integer.toString(person.getPersonID());
            }
            try {
                return DicomModuleConstructUtil.createLongStringAttribute(TagFromName.PatientID, personID, "PatientID");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.PatientName) {
            String name = StorageMsgOut.getPersonNameString(person);
            try {
                // A null name string becomes "", so a PatientName attribute is still returned,
                // just empty.
                return DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.PatientName, name != null ? name : "", "PatientName", specificCharacterSet);
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.OtherPatientIDs) {
            String otherID = person.getOtherID();
            // OtherPatientIDs is produced only when there is a value; otherwise control reaches
            // the final return null.
            if ((otherID != null) && !otherID.isEmpty()) {
                try {
                    return DicomModuleConstructUtil.createLongStringAttribute(TagFromName.OtherPatientIDs, otherID, "OtherPatientIDs");
                } catch (Exception e) {
                    return null;
                }
            }
        } else if (tag == TagFromName.PatientBirthDate) {
            // The birth date is held as an int in digit form, e.g. 19800131 becomes "19800131";
            // zero or negative is treated as unknown and yields null.
            if (person.getDateOfBirth() > 0) {
                try {
                    return DicomModuleConstructUtil.createDateAttribute(TagFromName.PatientBirthDate, Integer.toString(person.getDateOfBirth()), "PatientBirthDate");
                } catch (Exception e) {
                    return null;
                }
            }
        } else if (tag == TagFromName.PatientSex) {
            String gender = person.getGender();
            // Only exact uppercase "M" or "F" are emitted; any other value, such as "O" or "m",
            // leaves the attribute out.
            if ((gender != null) && (gender.equals("M") || gender.equals("F"))) {
                try {
                    return DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.PatientSex, gender,
                        "PatientSex");
                } catch (Exception e) {
                    return null;
                }
            }
        } else if (tag == TagFromName.PatientComments) {

            String comments = cperson.getAttribString(CPerson.AT_PATIENT_COMMENTS);
            if ((comments != null) && (comments.isEmpty() == false)) {
                try {
                    return DicomModuleConstructUtil.createLongTextAttribute(TagFromName.PatientComments, comments,
                        "PatientComments");
                } catch (Exception e) {
                    return null;
                }
            }
        } else if (tag == TagFromName.PatientAge) {
            // The construction is delegated without a try block here, so any null or exception
            // behaviour comes from createPatientAge itself.
            Attribute patientAge = DicomAttributeConstructUtil.createPatientAge(cperson, false, false);
            return patientAge;
        } else if (tag == TagFromName.Occupation) {
            // Null and empty occupation are both treated as missing and give null.
            String occupation = (person.getOccupation() == null) ? "" : person.getOccupation();
            if (occupation.isEmpty()) {
                return null;
            }
            try {
                Attribute occupationAttr = DicomModuleConstructUtil.createShortStringAttribute(TagFromName.Occupation, occupation,
                        "Occupation");
                return occupationAttr;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static Attribute generateStudyAttribute(AttributeTag tag, CImage cimage, List<CImage> cimages,
            SpecificCharacterSet specificCharacterSet) {
        // The study UID of the given image defines which supplied images count as belonging to the
        // same study.
        String studyInstanceUid = cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);

        // A null image list is treated as empty. Images without a study UID compare as "", so they
        // never match a non-empty UID, and none match at all when the given image's UID is null.
        List<CImage> imagesInStudy = Optional.ofNullable(cimages).orElse(new LinkedList<>()).stream()
                .filter(i -> i.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID, "").equals(studyInstanceUid))
                .collect(Collectors.toList());

        if (tag == TagFromName.StudyDate) {
            // The stored int date is converted to its decimal digits as is, with no positivity
            // check unlike StudyTime.
            String studyDate = Integer.toString(cimage.getImageInfo().getImageDate());
            try {
                return DicomModuleConstructUtil.createDateAttribute(TagFromName.StudyDate, studyDate, "StudyDate");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.StudyTime) {
            int studyIntTime = cimage.getImageInfo().getImageTime();
            // A time of zero or less becomes an empty string, so StudyTime is still returned, but
            // with no value.
            String studyTime = (studyIntTime > 0) ? RxTimeTools.formatDICOMTimeWithSecs(studyIntTime) : "";
            try {
                return DicomModuleConstructUtil.createTimeAttribute(TagFromName.StudyTime, studyTime, "StudyTime");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.AccessionNumber) {
            // A missing accession number is sent as an empty value rather than leaving the
            // attribute out; StudyID below behaves the same.
            String accessionNumber = cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER, "");
            try {
                return DicomModuleConstructUtil.createShortStringAttribute(TagFromName.AccessionNumber, accessionNumber,
                        "AccessionNumber");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.StudyID) {
            String studyId = cimage.getStringAttrib(CImage.AT_STUDY_ID, "");
            try {
                return DicomModuleConstructUtil.createShortStringAttribute(TagFromName.StudyID, studyId, "StudyID");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.StudyInstanceUID) {
            try {
                return DicomModuleConstructUtil.createUidAttribute(TagFromName.StudyInstanceUID, studyInstanceUid,
                        "StudyInstanceUID");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.ModalitiesInStudy) {
            // The aggregate study-level attributes are computed over imagesInStudy, not over the
            // whole supplied list.
            return DicomAttributeConstructUtil.createModalitiesInStudy(imagesInStudy, false);
        } else if (tag == TagFromName.SOPClassesInStudy) {
            return DicomAttributeConstructUtil.createSopClassesInStudy(imagesInStudy, false);
        } else if (tag == TagFromName.ReferringPhysicianName) {
            return DicomAttributeConstructUtil.createReferringPhysiciansName(imagesInStudy, specificCharacterSet, false);
        } else if (tag == TagFromName.StudyDescription) {
            return DicomAttributeConstructUtil.createStudyDescription(imagesInStudy, false);
        } else if (tag == TagFromName.NumberOfStudyRelatedInstances) {
            // The stream count is a long and is cast to int for the IS attribute; e.g. 3 matching
            // images give 3.
            int numberOfInstances = (int) imagesInStudy.stream().count();
            try {
                return DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.NumberOfStudyRelatedInstances,
                        numberOfInstances, "NumberOfStudyRelatedInstances");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static Attribute generateSeriesAttribute(AttributeTag tag, CImage cimage, List<CImage> cimages) {
        if (tag == TagFromName.Modality) {
            // Modality is derived from the stored image type rather than read from a stored
            // modality string.
            String modalityStr = DicomTools.getImageModalityByType(cimage.getImageType());
            try {
                Attribute modality = DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.Modality, modalityStr,
                        "Modality");
                return modality;
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.SeriesNumber) {
            // A missing series number defaults to "0". A non-numeric stored value makes
            // Integer.valueOf throw, which the catch turns into null.
            String seriesNumber = cimage.getStringAttrib(CImage.AT_SERIES_NUMBER, "0");
            try {
                return DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.SeriesNumber,
                        Integer.valueOf(seriesNumber), "SeriesNumber");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.SeriesInstanceUID) {
            String seriesInstanceUid = cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, "");
            try {
                return DicomModuleConstructUtil.createUidAttribute(TagFromName.SeriesInstanceUID, seriesInstanceUid,
                        "SeriesInstanceUID");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.NumberOfSeriesRelatedInstances) {
            String suid = cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, "");
            // Counts every image in cimages whose series UID equals this image's, with missing
            // UIDs read as "". So when the given image has no series UID, all images lacking one
            // are counted together.
            int numberOfInstances = (int) cimages.stream().filter(p -> p.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, "").equals(suid)).count();

            try {
                return DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.NumberOfSeriesRelatedInstances,
                        numberOfInstances, "NumberOfSeriesRelatedInstances");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static Attribute generateInstanceAttribute(AttributeTag tag, CImage cimage) {
        if (tag == TagFromName.InstanceNumber) {
            try {
                // The instance number is taken from the image's numeric ID, not from a stored
                // DICOM instance number.
                Attribute instanceNumber = DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.InstanceNumber,
                        cimage.getImageID(), "InstanceNumber");
                return instanceNumber;
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.SOPInstanceUID) {
            try {
                String sopInstanceUid = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID, "");
                return DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPInstanceUID, sopInstanceUid,
                        "SOPInstanceUID");
            } catch (Exception e) {
                return null;
            }
        } else if (tag == TagFromName.SOPClassUID) {
            try {
                String sopClassUid = cimage.getStringAttrib(CImage.AT_SOP_CLASS_UID, "");
                if (sopClassUid.isEmpty()) { // guess from image type:
                    // The fallback only runs when no SOP class UID is stored; any exception from
                    // it is also caught and gives null.
                    sopClassUid = DicomTools.getImageSOPClass(cimage);
                }
                return DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPClassUID, sopClassUid,
                        "SOPInstanceUID");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

}
