/*
 * Fills a PixelMed AttributeList with the tags of several DICOM modules (patient, general study,
 * general and enhanced general equipment, general image), taking values from patient, study and
 * image objects. Each module setter writes its tags through the typed create helpers at the bottom
 * of the class. The helpers build one attribute, add its value(s), write a debug log line on
 * failure and rethrow, so the setter's catch turns any failure into a false return. AttributeList
 * is a map keyed by tag, so a later put for the same tag replaces the earlier one. Tags already
 * put before a failure stay in the list. Besides their arguments, the setters read only the local
 * default names, and the string helpers read the character-set setting.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.AgeStringAttribute;
import com.pixelmed.dicom.ApplicationEntityAttribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.DateTimeAttribute;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FloatDoubleAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.LongTextAttribute;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.ShortTextAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnlimitedTextAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.lansazo.utils.RxDBLogWriter;

import java.util.List;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;
import valroro.types.CodeEntry;

import sellemex.types.CDicomActivity;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.Study;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;

/**
 * Static builders that fill a PixelMed AttributeList with DICOM module tags. Module setters report
 * failure by returning false instead of throwing. When a logging proxy is given, a failure is also
 * written to the database log at level 4 and the activity is marked finished with status 9.
 */
public class DicomModuleConstructUtil {

    // --------------------------------------------------------------------------------------------

    /**
     * Set the Patient Module tags for the given DICOM Attribute List.
     * @param list The Attribute List
     * @param cpatient CPatient containing all patient information
     * @param activity The current dicom activity
     * @param loggingProxy IRomexisProxy that's used for logging (errors)
     * @param studyInstanceUID The StudyInstanceUID of current study
     */
    public static boolean setPatientModuleList(AttributeList list, CPatient cpatient, CDicomActivity activity, IRomexisProxy loggingProxy, String studyInstanceUID) {

        // A null list or patient returns false at once, before any logging or activity update.
        if (list == null || cpatient == null) {
            return false;
        }

        try {
            // All patient tag writing is delegated here, with fixed values for the three trailing
            // arguments, so this method only adds the error handling around it.
            StorageMsgOut.setPatientTags(cpatient, list, false, 0, false);

        } catch (Exception e) {
            // The catch covers any Exception, including runtime ones. Without a proxy, the only
            // sign of failure is the false return.
            if (loggingProxy != null) {
                String msg = "Failed to create Patient tags";
                RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, activity, studyInstanceUID);
                DcmImage.updateActivityFinished(9, activity, loggingProxy);
            }

            return false;
        }

        return true;
    }

    /**
	 * Set the General Study Module tags for the given DICOM Attribute
	 * List.
	 *
	 * @param list
	 *            The Attribute List to write the information
	 */
	public static boolean setGeneralStudyModuleList(AttributeList list, CStudy cstudy, CImage cimage, SpecificCharacterSet cs, CDicomActivity activity, IRomexisProxy loggingProxy, String studyInstanceUID) {

        // HANDLE PMSTUDY
        if (cstudy != null && !cstudy.getStudy().getStudyInstanceUID().isEmpty()) {
            // This path is taken only when a study with a non-empty UID is supplied. UID, date,
            // time and accession come from the study; physician and study ID come from the image.
            // The studyInstanceUID argument is used here only in the log message.
            try {
                list.put(createUidAttribute(TagFromName.StudyInstanceUID, cstudy.getStudy().getStudyInstanceUID(), "StudyInstanceUID"));
                list.put(createDateAttribute(TagFromName.StudyDate, cstudy.getStudy().getStudyDate(), "StudyDate"));
                list.put(createTimeAttribute(TagFromName.StudyTime, cstudy.getStudy().getStudyTime(), "StudyTime"));
                // The physician lookup defaults to an empty string, so the tag is still written,
                // with an empty value, when the image has none.
                list.put(createPersonNameAttribute(TagFromName.ReferringPhysicianName, cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN, ""), "ReferringPhysiciansName", cs));
                // The short-string helper cuts the study ID to 16 characters.
                list.put(createShortStringAttribute(TagFromName.StudyID, cimage.getStringAttrib(CImage.AT_STUDY_ID, ""), "StudyID"));

                // Accession Number replaced by empty value if null
                String accessionNumber = (cstudy.getStudy().getAccessionNumber() != null) ? cstudy.getStudy().getAccessionNumber() : "";
				// A null accession becomes "" because the short-string helper calls substring on
				// its value and would otherwise throw.
				list.put(createShortStringAttribute(TagFromName.AccessionNumber, accessionNumber, "AccessionNumber"));

                // Set StudyDescription only if one is available
                String description = StorageMsgOut.getStudyDescription(cimage, cstudy);
				// In this path an exception from getStudyDescription reaches the outer catch and
				// fails the whole module. The fallback path below swallows it instead.
				if (description != null && !description.isEmpty()) {
                    list.put(createLongStringAttribute(TagFromName.StudyDescription, description, "StudyDescription"));
                }

                // RefStudySeq if UIDs of the referenced study and its SOP class are present
                SequenceAttribute saRefStudy = new SequenceAttribute(TagFromName.ReferencedStudySequence);
				// These calls pass no default. The check below puts the sequence only when both
				// lookups return non-null.
				String sopClassUID = cimage.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_CLASS_UID);
				String sopInstanceUID = cimage.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_INSTANCE_UID);

                // The sequence object is created either way, but it enters the list only here,
                // holding exactly one item built from the two UIDs.
                if (sopClassUID != null && sopInstanceUID != null) {
                    AttributeList sqaListRS = StorageMsgOut.makeReferencedSopSequenceAttributeList(sopClassUID, sopInstanceUID);
                    saRefStudy.addItem(sqaListRS);
                    list.put(saRefStudy);
                }

            } catch (Exception e) {
                // Any attributes put before the exception stay in the caller's list, so a false
                // result can leave it partially filled.
                if (loggingProxy != null) {
                    String msg = "Failed to create Study tags";
                    RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, activity, studyInstanceUID);
                    DcmImage.updateActivityFinished(9, activity, loggingProxy);
                }

                return false;
            }

            return true;
        }

        // HANDLE CIMAGE ONLY

        // Build the study from the image attributes
        Study study = new Study();
        // Fallback path: the study is rebuilt from image attributes. The argument UID wins when
        // non-empty; otherwise the image's own StudyInstanceUID is used. If both are empty, the
        // method returns false without logging or touching the activity.
        if (studyInstanceUID == null || studyInstanceUID.isEmpty()) {
			studyInstanceUID = cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID, "");
			if (studyInstanceUID.isEmpty()) {
                return false;
            }
		}
		// From here on, studyInstanceUID holds the chosen UID, and it is also the value written to
		// the log on failure.
		study.setStudyInstanceUID(studyInstanceUID);
		study.setAccessionNumber(cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER, ""));
        // The original cstudy is passed here and may be null or have an empty UID. Element 1 of
        // each returned array is parsed with Integer.valueOf. That runs before the try, so a
        // NumberFormatException or index error reaches the caller instead of producing a false
        // return.
        String[] dates = StorageMsgOut.getImageStudyDate(cstudy, cimage.getImageInfo());
        study.setStudyDate(Integer.valueOf(dates[1]));
        String[] times = StorageMsgOut.getImageStudyTime(cstudy, cimage.getImageInfo());
        study.setStudyTime(Integer.valueOf(times[1]));

        // Wrapping the synthesized Study lets the code below, including getStudyDescription, read
        // the same values as the first path. The second constructor argument is null.
        cstudy = new CStudy(study, null);

        try {
            list.put(createUidAttribute(TagFromName.StudyInstanceUID, cstudy.getStudy().getStudyInstanceUID(), "StudyInstanceUID"));
            list.put(createDateAttribute(TagFromName.StudyDate, cstudy.getStudy().getStudyDate(), "StudyDate"));
            list.put(createTimeAttribute(TagFromName.StudyTime, cstudy.getStudy().getStudyTime(), "StudyTime"));
            list.put(createPersonNameAttribute(TagFromName.ReferringPhysicianName, cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN, ""), "ReferringPhysiciansName", cs));
            list.put(createShortStringAttribute(TagFromName.StudyID, cimage.getStringAttrib(CImage.AT_STUDY_ID, ""), "StudyID"));
            // The accession here is the image attribute, set on the study above with a "" default.
            list.put(createShortStringAttribute(TagFromName.AccessionNumber, cstudy.getStudy().getAccessionNumber(), "AccessionNumber"));

            // Attempt to set StudyDescription on fail to null
            String description = null;
            // A description lookup failure only drops the StudyDescription tag; the other study
            // tags are still kept.
            try {
                description = StorageMsgOut.getStudyDescription(cimage, cstudy);
            } catch (Exception e) {
                description = null;
            }
            if (description != null && !description.isEmpty()) {
                list.put(createLongStringAttribute(TagFromName.StudyDescription, description, "StudyDescription"));
            }

            // RefStudySeq if UIDs of the referenced study and its SOP class are present
            SequenceAttribute saRefStudy = new SequenceAttribute(TagFromName.ReferencedStudySequence);
            // Explicit null defaults make a missing UID distinguishable, so the sequence is added
            // only when both are present.
            String sopClassUID = cimage.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_CLASS_UID, null);
            String sopInstanceUID = cimage.getStringAttrib(CImage.AT_REFERENCED_STUDY_SOP_INSTANCE_UID, null);
            if (sopClassUID != null && sopInstanceUID != null) {
                AttributeList sqaListRS = StorageMsgOut.makeReferencedSopSequenceAttributeList(sopClassUID, sopInstanceUID);
                saRefStudy.addItem(sqaListRS);
                list.put(saRefStudy);
            }

        } catch (Exception e) {
            // Same failure handling as the first path: log, mark the activity finished, and return
            // false.
            if (loggingProxy != null) {
                String msg = "Failed to create Study tags";
                RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, activity, studyInstanceUID);
                DcmImage.updateActivityFinished(9, activity, loggingProxy);
            }

            return false;
        }

        return true;
    }

    /**
     * Module: "General Equipment Module"
     *
     * @param list The dicom attribute list to be set
     */
    public static boolean setGeneralEquipmentModuleList(AttributeList list, CImage cimage, CDicomActivity activity, IRomexisProxy loggingProxy, String studyInstanceUID) {
        try {
            // The null default separates an absent attribute from an empty one. Only an absent
            // manufacturer triggers the fallback; a stored empty string is written as is.
            String manufacturer = cimage.getStringAttrib(CImage.AT_MANUFACTURER, null);
            if (manufacturer == null) {
                // The fallback is a fixed name when isPmImage() is true and an empty string
                // otherwise. The Manufacturer tag is written in both cases.
                manufacturer = (cimage.isPmImage()) ? "Taltalor" : "";
            }
            list.put(createLongStringAttribute(TagFromName.Manufacturer, manufacturer, "Manufacturer"));

            // --- Institution Name ---
			String institutionName = cimage.getStringAttrib(CImage.AT_DICOM_INSTITUTION_NAME, "");
            // Institution, station and department names use the same order: the image value first,
            // then the local default, and the tag is omitted when both are empty or the default is
            // null.
            String defaultInstitutionName = CLocalSettings.getDefaultInstitutionName();
            if (!institutionName.isEmpty()) {
				list.put(createLongStringAttribute(TagFromName.InstitutionName, institutionName, "InstitutionName"));
            } else if (defaultInstitutionName != null && !defaultInstitutionName.isEmpty()) {
                list.put(createLongStringAttribute(TagFromName.InstitutionName, defaultInstitutionName, "InstitutionName"));
            }
			// --- Institution Address ---
			String institutionAddress = cimage.getStringAttrib(CImage.AT_INSTITUTION_ADDRESS, "");
			// Institution address has no local default, so it is written only when the image
			// carries a non-empty value. The short-text helper truncates it to 1024 characters.
			if (!institutionAddress.isEmpty()) {
				list.put(createShortTextAttribute(TagFromName.InstitutionAddress, institutionAddress, "InstitutionAddress"));
			}
			// --- Station Name ---
			String stationName = cimage.getStringAttrib(CImage.AT_DICOM_STATION_NAME, "");
			// The station name goes through the short-string helper, so either source is cut to 16
			// characters.
			String defaultStationName = CLocalSettings.getDefaultStationName();
            if (!stationName.isEmpty()) {
				list.put(createShortStringAttribute(TagFromName.StationName, stationName, "StationName"));
            } else if (defaultStationName != null && !defaultStationName.isEmpty()) {
                list.put(createShortStringAttribute(TagFromName.StationName, defaultStationName, "StationName"));
            }

			// --- Department Name ---
			String institutionalDepartmentName = cimage.getStringAttrib(CImage.AT_DICOM_DEPARTMENT_NAME, "");
            // The department name is a long string, so either source is cut to 64 characters.
            String defaultInstitutionalDepartmentName = CLocalSettings.getDefaultDepartmentName();
            if (!institutionalDepartmentName.isEmpty()) {
                list.put(createLongStringAttribute(TagFromName.InstitutionalDepartmentName, institutionalDepartmentName, "InstitutionalDepartmentName"));
            } else if (defaultInstitutionalDepartmentName != null && !defaultInstitutionalDepartmentName.isEmpty()) {
                list.put(createLongStringAttribute(TagFromName.InstitutionalDepartmentName, defaultInstitutionalDepartmentName, "InstitutionalDepartmentName"));
            }

			String modelName = cimage.getStringAttrib(CImage.AT_MANUFACTURER_MODEL, "");
            // SoftwareVersions is written in this module only in the fixed-model branch below. An
            // image with its own model name or a non-isPmImage image gets no software version
            // here.
            if (!modelName.isEmpty()) {
				list.put(createLongStringAttribute(TagFromName.ManufacturerModelName, modelName, "ManufacturersModelName"));
            } else if (cimage.isPmImage()) {
				list.put(createLongStringAttribute(TagFromName.ManufacturerModelName, "ProMax", "ManufacturersModelName"));
                // The version string comes from a fresh version object's toString on every call.
                list.put(createLongStringAttribute(TagFromName.SoftwareVersions, new RomexisVersion().toString(), "SoftwareVersions"));
            }

            // Reached only when every put above succeeded. The false return after the catch is
            // reached only after an exception.
            return true;

        } catch (Exception e) {
            // The message text and handling match the other setters: log, finish the activity, and
            // fall through to return false.
            if (loggingProxy != null) {
                String msg = "Failed to create Enhanced General Equipment tags";
                RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, activity, studyInstanceUID);
                DcmImage.updateActivityFinished(9, activity, loggingProxy);
            }
        }

        return false;
    }

    /**
     * Module "Enhanced General Equipment Module"
     *
     * @param list The dicom attribute list to be set
     */
    public static boolean setEnhancedGeneralEquipmentModuleList(AttributeList list, CImage cimage, CDicomActivity activity, IRomexisProxy loggingProxy, String studyInstanceUID) {
        try {
            // Manufacturer is always set
            String manufacturer = cimage.getStringAttrib(CImage.AT_MANUFACTURER, "");
            // Unlike the general equipment module, an empty value counts as absent here. The
            // Manufacturer tag is always written, falling back to a fixed name for isPmImage()
            // images and to "Unknown" otherwise.
            if (!manufacturer.isEmpty()) {
                list.put(createLongStringAttribute(TagFromName.Manufacturer, manufacturer, "Manufacturer"));

            } else if (cimage.isPmImage()) {
                list.put(createLongStringAttribute(TagFromName.Manufacturer, "Taltalor", "Manufacturer"));

            } else {
                list.put(createLongStringAttribute(TagFromName.Manufacturer, "Unknown", "Manufacturer"));
            }

            // Model name is always set
            String model = cimage.getStringAttrib(CImage.AT_MANUFACTURER_MODEL, "");
            // The model name follows the same three-way fallback, so ManufacturerModelName is
            // never omitted by this method.
            if (!model.isEmpty()) {
                list.put(createLongStringAttribute(TagFromName.ManufacturerModelName, model, "ManufacturerModelName"));

            } else if (cimage.isPmImage()) {
                list.put(createLongStringAttribute(TagFromName.ManufacturerModelName, "ProMax", "ManufacturerModelName"));

            } else {
                list.put(createLongStringAttribute(TagFromName.ManufacturerModelName, "Unknown", "ManufacturerModelName"));
            }

            // Serial Number is always 0
            list.put(createLongStringAttribute(TagFromName.DeviceSerialNumber, "0", "DeviceSerialNumber"));

            // Software Version
            String swVersion = new RomexisVersion().toString();
            list.put(createLongStringAttribute(TagFromName.SoftwareVersions, swVersion, "SoftwareVersions"));

            return true;

        } catch (Exception e) {
            if (loggingProxy != null) {
                String msg = "Failed to create Enhanced General Equipment tags";
                RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, activity, studyInstanceUID);
                DcmImage.updateActivityFinished(9, activity, loggingProxy);
            }
        }

        return false;
    }

    /**
     * Set general image module attributes
     *
     * @param list The dicom attribute list to be set
     */
    public static boolean setGeneralImageModule(AttributeList list, CImage cimage) {
        try {
            // InstanceNumber and ImagesInAcquisition are both fixed at 1 for every image.
            list.put(createIntegerStringAttribute(TagFromName.InstanceNumber, 1, "InstanceNumber"));
            // PatientOrientation is written with a single empty-string value rather than left out.
            list.put(createCodeStringAttribute(TagFromName.PatientOrientation, "", "PatientOrientation"));
            // checking if cimage has the date value
            if (cimage.getImageDateTime() != null && !cimage.getImageDateTime().isEmpty()) {
                // The guard checks the string form of the image date-time, but the date and time
                // parts come from the long form getImageRxDateTime().
                int[] date = RxTimeTools.dateArrFromLong(cimage.getImageRxDateTime());
                int[] time = RxTimeTools.timeArrFromLong(cimage.getImageRxDateTime());
                // The year, month and day are packed as year*10000 + month*100 + day, giving the
                // YYYYMMDD layout for a four-digit year.
                int idate = date[0] * 10000 + date[1] * 100 + date[2];
                // The hour, minute, second and millisecond are packed at their digit positions;
                // for example [9,5,7,250] gives 90000000 + 500000 + 7000 + 250 = 90507250.
                int itime = time[0] * 10000000 + time[1] * 100000 + time[2] * 1000 + time[3];
                // The int date and time helpers add a value only when it is above zero, so a
                // packed time of 0 leaves AcquisitionTime without a value.
                list.put(createDateAttribute(TagFromName.AcquisitionDate, idate, "AcquisitionDate"));
                list.put(createTimeAttribute(TagFromName.AcquisitionTime, itime, "AcquisitionTime"));
                // AcquisitionDateTime takes the raw string unchanged; the DateTime helper does no
                // empty check or formatting.
                list.put(createDateTimeAttribute(TagFromName.AcquisitionDateTime, cimage.getImageDateTime(), "AcquisitionDateTime"));
            }
            // The image type integer is written as the acquisition number, turned into a string by
            // the integer-string helper.
            list.put(createIntegerStringAttribute(TagFromName.AcquisitionNumber, cimage.getImageType(), "AcquisitionNumber"));

            list.put(createIntegerStringAttribute(TagFromName.ImagesInAcquisition, 1, "ImagesinAcquisition"));

            // Image comments are optional
            if (cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) != null) {
                list.put(createLongStringAttribute(TagFromName.ImageComments, cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS), "ImageComments"));
            }

            return true;
        } catch (Exception e) {
            // This setter takes no proxy or activity, so a failure is only logged to the
            // application log and reported by the false return.
            RxLogWriter.LOG.catching(e);
            return false;
        }
    }

	// --------------------------------------------------------------------------------------------
	// HELPER Attribute Creation
	// --------------------------------------------------------------------------------------------

	public static UniqueIdentifierAttribute createUidAttribute(AttributeTag tag, String value, String tagName) throws DicomException {
		// Every create helper follows one pattern: build the attribute, add the value(s), and on
		// failure write a debug line naming the tag, then rethrow the same exception. The calling
		// module setter then decides how to report it.
		try {
			UniqueIdentifierAttribute attr = new UniqueIdentifierAttribute(tag);
			attr.addValue(value);
			return attr;

		} catch (DicomException e) {
			// The tag label is the readable name followed by the tag when a name is given, e.g.
			// "StudyInstanceUID " + tag, and the bare tag otherwise.
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set UID value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Each list element becomes one value of a multi-valued attribute, in list order. An empty
	 * list yields an attribute with no values. Only DicomException is caught, so a null list or
	 * other runtime failure passes through without the debug line.
	 */
	public static UniqueIdentifierAttribute createUidAttribute(AttributeTag tag, List<String> values, String tagName) throws DicomException {
		try {
			UniqueIdentifierAttribute attr = new UniqueIdentifierAttribute(tag);
			for (String value : values) {
				attr.addValue(value);
			}
			return attr;

		} catch (DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set UID value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * A zero or negative date adds no value and returns an empty attribute, so callers can pass 0
	 * for an unknown date without failing.
	 */
	public static DateAttribute createDateAttribute(AttributeTag tag, int value, String tagName) throws Exception {
		try {
			DateAttribute attr = new DateAttribute(tag);
			if (value > 0) {
				attr.addValue(value);
			}
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Date value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * An empty string leaves the attribute without a value. A null string throws
	 * NullPointerException, which this catch (any Exception) logs and rethrows.
	 */
	public static DateAttribute createDateAttribute(AttributeTag tag, String value, String tagName) throws Exception {
		try {
			DateAttribute attr = new DateAttribute(tag);
			if (!value.isEmpty()) {
				attr.addValue(value);
			}
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Date value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Positive values are formatted by RxTimeTools.getTimeHHMMSS before being added. Zero or
	 * negative values leave the attribute empty.
	 */
	public static TimeAttribute createTimeAttribute(AttributeTag tag, int value, String tagName) throws Exception {
		try {
			TimeAttribute attr = new TimeAttribute(tag);
			if (value > 0) {
				String time = RxTimeTools.getTimeHHMMSS(value);
				attr.addValue(time);
			}
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Time value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * The string overload adds the value as given, without reformatting, and skips only an empty
	 * string.
	 */
	public static TimeAttribute createTimeAttribute(AttributeTag tag, String value, String tagName) throws Exception {
		try {
			TimeAttribute attr = new TimeAttribute(tag);
			if (!value.isEmpty()) {
				attr.addValue(value);
			}
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Time value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * The value is always added, even when empty, and only DicomException is logged here.
	 */
	public static DateTimeAttribute createDateTimeAttribute(AttributeTag tag, String value, String tagName) throws DicomException {
		try {
			DateTimeAttribute attr = new DateTimeAttribute(tag);
			attr.addValue(value);
			return attr;

		} catch (DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "PMStructuredDoseReport: Failed to set DateTime value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * The caller's character set is attached to the attribute, so non-ASCII names depend on the
	 * set passed by the module setter.
	 */
	public static PersonNameAttribute createPersonNameAttribute(AttributeTag tag, String value, String tagName, SpecificCharacterSet cs) throws Exception {
		try {
			PersonNameAttribute attr = new PersonNameAttribute(tag, cs);
			attr.addValue(value);
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Person Name value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * The int is converted with Integer.toString, e.g. 1 gives "1" and -5 gives "-5".
	 */
	public static IntegerStringAttribute createIntegerStringAttribute(AttributeTag tag, int value, String tagName) throws Exception {
		try {
			IntegerStringAttribute attr = new IntegerStringAttribute(tag);
			attr.addValue(Integer.toString(value));
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Integer String value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static ShortStringAttribute createShortStringAttribute(AttributeTag tag, String value, String tagName) throws DicomException {
		try {
			ShortStringAttribute attr = new ShortStringAttribute(tag);
			// Values are cut to 16 characters, the DICOM SH maximum; e.g. a 20-character input
			// keeps its first 16. A null value throws NullPointerException, which this
			// DicomException-only catch does not log.
			value = value.substring(0, Math.min(value.length(), 16));
			attr.addValue(value);
			return attr;

		} catch (DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Short String value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static LongStringAttribute createLongStringAttribute(AttributeTag tag, String value, String tagName) throws DicomException {
		try {
			// The character-set code is read from settings on every call, defaulting to 1 when
			// unset, and mapped to a name by StorageMsgOut.
			int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1); // get charset code from settings
			String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet); // get charSetName by rx code

			// A one-element array declares that single character set for the attribute's value.
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(
					new String[]{encoding});

			LongStringAttribute attr = new LongStringAttribute(tag, specificCharacterSet);
			// Values are cut to 64 characters, the DICOM LO maximum, so longer descriptions or
			// names lose their tail.
			value = value.substring(0, Math.min(value.length(), 64));
			attr.addValue(value);
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Long String value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static CodeStringAttribute createCodeStringAttribute(AttributeTag tag, String value, String tagName) throws DicomException {
		try {
			CodeStringAttribute attr = new CodeStringAttribute(tag);
			// No length check is done here, unlike the short- and long-string helpers.
			attr.addValue(value);
			return attr;

		} catch (DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Code String value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static CodeStringAttribute createCodeStringAttribute(AttributeTag tag, List<String> values, String tagName) throws DicomException {
		try {
			CodeStringAttribute attr = new CodeStringAttribute(tag);
			// Each element becomes one value of the multi-valued code string, in list order.
			for (String value : values) {
				attr.addValue(value);
			}
			return attr;

		} catch (DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Code String value for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static OtherByteAttribute createOtherByteAttribute(AttributeTag tag, byte[] values, String tagName) throws Exception {
		try {
			OtherByteAttribute attr = new OtherByteAttribute(tag);
			// The whole array is set in one call rather than value by value.
			attr.setValues(values);
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set Byte values for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static ShortTextAttribute createShortTextAttribute(AttributeTag tag, String text, String tagName) throws Exception {
		try {
			ShortTextAttribute attr = new ShortTextAttribute(tag);
			// Text is cut to 1024 characters, the DICOM ST maximum.
			text = text.substring(0, Math.min(text.length(), 1024));
			attr.addValue(text);
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set ShortTextAttribute values for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static LongTextAttribute createLongTextAttribute(AttributeTag tag, String text, String tagName) throws Exception {
		try {
			// The character set is taken from settings the same way as in the long-string helper.
			int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1); // get charset code from settings
			String encoding = StorageMsgOut.getCharSetByRxCode(savedCSet); // get charSetName by rx code

			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(
					new String[]{encoding});

			LongTextAttribute attr = new LongTextAttribute(tag, specificCharacterSet);
			// Text is cut to 10240 characters, the DICOM LT maximum.
			text = text.substring(0, Math.min(text.length(), 10240));
			attr.addValue(text);
			return attr;

		} catch (Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set ShortTextAttribute values for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static UnlimitedTextAttribute createUnlimitedTextAttribute(AttributeTag tag, String text, String tagName) throws DicomException {
		try {
			// There is no truncation and no explicit character set, unlike the other text helpers.
			UnlimitedTextAttribute attr = new UnlimitedTextAttribute(tag);
			attr.addValue(text);
			return attr;

		} catch (DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set unlimited text for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static SequenceAttribute createCodeSequence(AttributeTag tag, CodeEntry entry) throws DicomException {
		// Unpacks the entry's value, designator and meaning fields into the four-argument
		// overload.
		return createCodeSequence(tag, entry.m_Value, entry.m_Designator, entry.m_Meaning);
	}
	public static SequenceAttribute createCodeSequence(AttributeTag tag, String value, String schemeDesignator, String meaning) throws DicomException {

		// There is no try here; failures from the helpers below are already logged there and
		// propagate to the caller.
		SequenceAttribute codeSequence = new SequenceAttribute(tag);
		AttributeList list = new AttributeList();

		// A single item holding CodeValue, CodingSchemeDesignator and CodeMeaning
		list.put(createShortStringAttribute(TagFromName.CodeValue, value, "CodeValue"));
		// The code value and designator go through the short-string helper (cut to 16 characters);
		// the meaning uses the long-string helper (cut to 64).
		list.put(createShortStringAttribute(TagFromName.CodingSchemeDesignator, schemeDesignator, "CodingSchemeDesignator"));
		list.put(createLongStringAttribute(TagFromName.CodeMeaning, meaning, "CodeMeaning"));

		// The sequence always holds exactly one item, built from the three code attributes.
		codeSequence.addItem(list);
		return codeSequence;
	}

	public static UnsignedShortAttribute createUnsignedShortAttribute(AttributeTag tag, int value, String tagName) throws Exception {
		try {
			UnsignedShortAttribute unShort = new UnsignedShortAttribute(tag);
			// The int is added as given; the attribute itself does no range check in this method.
			unShort.addValue(value);
			return unShort;

		} catch(Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set unlimited text for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static ApplicationEntityAttribute createApplicationEntityAttribute(AttributeTag tag, String value, String tagName) throws Exception {
		try {
			ApplicationEntityAttribute appe = new ApplicationEntityAttribute(tag);
			// The value is added without trimming or length checks.
			appe.addValue(value);
			return appe;

		} catch(Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set application entity for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * The int, double and String overloads differ only in the addValue variant they call.
	 */
	public static DecimalStringAttribute createDecimalStringAttribute(AttributeTag tag, int value, String tagName) throws Exception {
		try {
			DecimalStringAttribute dsattr = new DecimalStringAttribute(tag);
			dsattr.addValue(value);
			return dsattr;

		} catch(Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set decimal string for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static DecimalStringAttribute createDecimalStringAttribute(AttributeTag tag, double value, String tagName) throws Exception {
		try {
			DecimalStringAttribute dsattr = new DecimalStringAttribute(tag);
			// The double is passed straight to addValue; no rounding or precision is set here.
			dsattr.addValue(value);
			return dsattr;

		} catch(Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set decimal string for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static DecimalStringAttribute createDecimalStringAttribute(AttributeTag tag, String value, String tagName) throws DicomException {
		try {
			DecimalStringAttribute dsattr = new DecimalStringAttribute(tag);
			// The String overload adds the text as given; only DicomException is caught and
			// logged.
			dsattr.addValue(value);
			return dsattr;

		} catch(DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set decimal string for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static FloatDoubleAttribute createFloatDoubleAttribute(AttributeTag tag, double value, String tagName) throws DicomException {
		try {
			FloatDoubleAttribute fdattr = new FloatDoubleAttribute(tag);
			// The double is stored as a binary float value, not as text.
			fdattr.addValue(value);
			return fdattr;

		} catch(DicomException e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set float double for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}

	public static AgeStringAttribute createAgeStringAttribute(AttributeTag tag, String value, String tagName) throws Exception {
		try {
			AgeStringAttribute asattr = new AgeStringAttribute(tag);
			// The age string is added as given, with no format check in this method.
			asattr.addValue(value);
			return asattr;

		} catch(Exception e) {
			String tagString = (tagName == null) ? tag.toString() : tagName+" "+tag;
			String msg = "Failed to set AgeStringAttribute for tag " + tagString;
			RxLogWriter.LOG.debug(msg +": "+ e.getMessage());
			throw e;
		}
	}
}
