package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.slf4j.Logger;
import com.pixelmed.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.tools.DicomTools;
import valroro.types.DcmConstants;
import valroro.types.DicomDataSource;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ExportCase;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

/**
 * Builds DICOM study, patient and image attributes from CImage and CPerson data, and writes and
 * reads the compressed key=value image info kept in private tags.
 */
public class DicomAttributeConstructUtil {

    private static Logger log = LoggerFactory.getLogger(DicomAttributeConstructUtil.class);

    /**
     * This is the platform line separator, so the written payload differs between systems. The
     * reader tolerates both forms because readLine accepts CR, LF and CRLF.
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * Creates a modalities in study attribute.
     *
     * @param cimages The CImages, that are a part of the study
     * @param canBeEmpty If the attribute creation is considered successful, if it is created with an empty value
     * @return The modality in study attribute or null if it is empty or an error occurred during creation
     */
    public static Attribute createModalitiesInStudy(List<CImage> cimages, boolean canBeEmpty) {
        // A null list counts as empty. Empty values are dropped, and sorting before distinct
        // yields unique values in ascending order.
        List<String> modalities = Optional.ofNullable(cimages).orElse(new LinkedList<>()).stream().map(cimage -> {
                return cimage.getStringAttrib(CImage.AT_MODALITY, "");
            }).filter(modality ->  !modality.isEmpty())
              .sorted().distinct().collect(Collectors.toList());


        // With canBeEmpty true, an empty list still produces an attribute; otherwise null is
        // returned before anything is built. Null is also returned when building fails.
        if (!canBeEmpty) {
            if (modalities.isEmpty()) return null;
        }

        Attribute modalitiesInStudy = null;
        try {
            modalitiesInStudy = DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.ModalitiesInStudy, modalities, "ModalitiesInStudy");
        } catch (Exception e) {
            log.error("Failed to create ModalitiesInStudy attribute.", e);
        }

        return modalitiesInStudy;
    }

    /**
     * Creates a sop classes in study attribute.
     *
     * @param cimages The CImages, that are a part of the study
     * @param canBeEmpty If the attribute creation is considered successful, if it is created with an empty value
     * @return The sop classes in study attribute or null if it is empty or an error occurred during creation
     */
    public static Attribute createSopClassesInStudy(List<CImage> cimages, boolean canBeEmpty) {
        // Images with a stored value contribute it, and only the remaining images fall back to
        // DicomTools.getImageSOPClass. Sorting and distinct run after both sources are merged, so
        // a class found in both appears once.
        List<String> sopClasses = Optional.ofNullable(cimages).orElse(new LinkedList<>()).stream()
            .map(cimage -> cimage.getStringAttrib(CImage.AT_SOP_CLASS_UID, "")).filter(sopClass -> !sopClass.isEmpty()).collect(Collectors.toList());
        sopClasses.addAll(Optional.ofNullable(cimages).orElse(new LinkedList<>()).stream()
            .filter(cimage -> cimage.getStringAttrib(CImage.AT_SOP_CLASS_UID, "").isEmpty()).map(cimage -> DicomTools.getImageSOPClass(cimage)).collect(Collectors.toList()));

        sopClasses = sopClasses.stream().sorted().distinct().collect(Collectors.toList());

        if (!canBeEmpty) {
            if (sopClasses.isEmpty()) return null;
        }

        UniqueIdentifierAttribute sopClassesInStudy = null;
        try {
            sopClassesInStudy = DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPClassesInStudy, sopClasses, "SOPClassesInStudy");
        } catch (Exception e) {
            log.error("Failed to create SopClassesInStudy attribute.", e);
        }
        return sopClassesInStudy;
    }

    /**
     * Create an referring physicians name attribute.
     *
     * @param cimages   The CImages, that are a part of the study
     * @param specificCharacterSet The specific characterset to encode the attribute
     * @param canBeEmpty If the attribute creation is considered successful, if it is created with an empty value
     * @return The referring physicians name attribute or null if it is empty or an error occurred during creation
     */
    public static Attribute createReferringPhysiciansName(List<CImage> cimages, SpecificCharacterSet specificCharacterSet, boolean canBeEmpty) {
        String referringPhysiciansName = "";
        // The first image with a non-empty value wins, and later images are not read.
        if (cimages != null && !cimages.isEmpty()) {
            for (CImage cimage : cimages) {
                referringPhysiciansName = cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN, "");
                if (!referringPhysiciansName.isEmpty()) {
                    break;
                }
            }
        }
        // The first space becomes a caret, so "Ann Lee" turns into "Ann^Lee". A value without a
        // space passes unchanged, and an empty value stays empty.
        referringPhysiciansName = referringPhysiciansName.replaceFirst("[ ]", "^");

        if (!canBeEmpty) {
            if (referringPhysiciansName.isEmpty()) return null;
        }

        Attribute referringPhysiciansNameAttr = null;
        try {
            referringPhysiciansNameAttr = DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.ReferringPhysicianName, referringPhysiciansName,
                "ReferringPhysiciansName", specificCharacterSet);
        } catch (Exception e) {
            log.error("Failed to create ReferringPhysiciansName attribute.", e);
        }
        return referringPhysiciansNameAttr;
    }

    /**
     * Create an StudyDescription attribute.
     *
     * @param cimages   The CImages, that are a part of the study
     * @param canBeEmpty If the attribute creation is considered successful, if it is created with an empty value
     * @return The study description attribute or null if it is empty or an error occurred during creation
     */
    public static Attribute createStudyDescription(List<CImage> cimages, boolean canBeEmpty) {
        StringBuilder studyDescBuilder = new StringBuilder();
        // The first non-empty description wins, and later images are not read.
        if (cimages != null && !cimages.isEmpty()) {
            for (CImage cimage : cimages) {
                String imageStudyDesc = cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION, "");
                if (!imageStudyDesc.isEmpty()) {
                    studyDescBuilder.append(imageStudyDesc);
                    break;
                }
            }
        }

        if (!canBeEmpty) {
            if (studyDescBuilder.length() == 0) return null;
        }

        Attribute studyDescription = null;
        try {
            studyDescription = DicomModuleConstructUtil.createLongStringAttribute(TagFromName.StudyDescription, studyDescBuilder.toString(), "StudyDescription");
        } catch (Exception e) {
            log.error("Failed to create StudyDescription attribute.", e);
        }
        return studyDescription;
    }

    /**
     * Creates a patient age dicom attribute
     *
     * @param cperson The CPerson object to obtain patients age from
     * @param canBeEmpty Indicates, if the attribute can be created empty
     * @param anonymize true, if the patient should be anonymized
     * @return The patients age attribute
     */
    public static Attribute createPatientAge(CPerson cperson, boolean canBeEmpty, boolean anonymize) {

        // A null person yields null even when canBeEmpty is true.
        if (cperson == null) {
            return null;
        }

        String age = cperson.getAge() == null ? "" : cperson.getAge();
        if (!canBeEmpty) {
            if (age.isEmpty()) return null;
        }

        // Ages are zero-padded to three digits and suffixed with Y: "7" becomes "007Y", "42"
        // becomes "042Y" and "123" becomes "123Y". Any other length, including an empty age
        // allowed by canBeEmpty, becomes a single space.
        if (age.length() == 1) {
            age = "00" + age;
        } else if (age.length() == 2) {
            age = "0" + age;
        }

        if (age.length() != 3) {
            age = " ";
        } else {
            age += "Y";
        }

        Attribute patientAge = null;
        try {
            // When anonymizing, a single space is sent regardless of the computed age.
            patientAge = DicomModuleConstructUtil.createAgeStringAttribute(TagFromName.PatientAge, anonymize ? " " : age, "PatientAge");
        } catch (Exception e) {
            log.error("Failed to create AgeString attribute.", e);
        }
        return patientAge;
    }

    public static AttributeList createImage(CPatient cpatient, CDecodedImage cdimage) {
        AttributeList list = new AttributeList();

        boolean processedImage = false;
        boolean annotations = false;
        boolean anonymize = false;
        boolean sendVOI_LUT = false;
        String[] forcedSOPClasses = null;
        String[] forcedModalities = null;

        try {
            // All optional output is switched off. Any exception is ignored, so the caller always
            // receives a list, which may be incomplete.
            StorageMsgOut.makeStorageMsg(cpatient, cdimage, processedImage, -1, -1, null, list, annotations, anonymize, 0, sendVOI_LUT, forcedSOPClasses, forcedModalities);
        } catch(Exception e) {
        }
        return list;
    }


    /**
     * Create attribute lists for a cimage.
     *
     * @param cimage The cimage
     * @param cpatient The cpatient
     * @param aeUsesEnhancedCT A boolean to indicate, if the AE uses enhanced CT
     * @return A list of attributelists
     */
    public static LinkedList<AttributeList> createAttributeListsForCImage(CImage cimage, CPatient cpatient, boolean aeUsesEnhancedCT) {
        DicomDataSource ds = new DicomDataSource(cimage, null, cpatient);

        // On failure the empty list is returned, never null.
        LinkedList<AttributeList> attrLists = new LinkedList<>();
        try {
            attrLists = ds.generateAttributeLists(aeUsesEnhancedCT);
        } catch (Exception e) {
            log.error("Failed to generate attribute lists.", e);
        }

        return attrLists;
    }

    /**
     * Create an image info attribute
     *
     * @param cimage The cimage
     * @param cpatient The patient
     * @return The generated attribute
     */
    public static Attribute createImageInfoAttribute(CImage cimage, CPatient cpatient, CPerson operator, boolean enhancedCT, LinkedList<String> alternativeImagePathList, String caseDescription) {
        AttributeTag iiAttributeTag = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_IMAGE_INFO);
        OtherByteAttribute imageInfoAttribute = new OtherByteAttribute(iiAttributeTag);

        byte[] iidata = null;
        try {
            // Both anonymize flags are false here, so the attribute carries the full patient name,
            // ID, birth date and remark. The text is deflate-compressed before it is stored, and
            // any failure returns null.
            iidata = getImageInfoFileData(cimage, cpatient, operator, cimage.getImageInfo(), false, false, enhancedCT, alternativeImagePathList, caseDescription);
        } catch (Exception e) {
            log.error("Failed to create ImageInfoFileData.");
            return null;
        }

        try {
            imageInfoAttribute.setValues(compress(iidata));
        } catch (DicomException e) {
            log.error("Failed to set data to imageInfoAttribute.");
            return null;
        }

        return imageInfoAttribute;

    }

    /**
     * Create an attribute with the Xml data for the 3DCT
     *
     * @param imagingProxy The iserver connection
     * @param cimage The cimage
     * @return The generated xml attribute.
     */
    public static Attribute create3DCTXmlAttribute(IImagingProxy imagingProxy, CImage cimage) {
        // This follows the same layout as the image info attribute: the XML exported by ExportCase
        // is deflate-compressed, and any failure returns null.
        AttributeTag tag = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_IMAGE_XML_DATA);
        OtherByteAttribute attr = new OtherByteAttribute(tag);

        byte[] xmlData = null;
        try {
            xmlData = get3DCTXmlData(imagingProxy, cimage);
        } catch (Exception e) {
            log.error("Failed to create 3DCT Xml data.");
            return null;
        }

        try {
            attr.setValues(compress(xmlData));
        } catch (DicomException e) {
            log.error("Failed to set data to 3DCT Xml attribute.");
            return null;
        }
        return attr;
    }

    /**
     * Updates a cimage using a 3DCT Xml file
     *
     * @param imagingProxy The iserver connection
     * @param data The raw data that shall be imported into cimage
     * @param cimage    The cimage
     * @param cpatient The cpatient.
     */
    public static void updateImageFromXMLData(IImagingProxy imagingProxy, byte[] data, CImage cimage, CPatient cpatient) {
        if (data == null || data.length == 0) {
            return;
        }

        // Only an image that already has an ID, with a proxy present, is decompressed and
        // imported. Otherwise the bytes are stored as content data unchanged, still compressed.
        if (cimage.getImageID() > 0 && imagingProxy != null) {
            byte[] uncdata = decompress(data);
            IDicomImportMediator dicomImporter = new DicomImportMediator();
            cimage = TransferTools.importCImageValues(dicomImporter, imagingProxy, cimage, uncdata, false, cpatient, null, true);
        } else {
            cimage.setContentData(data);
        }
    }

    /**
     * Compresses input using java.util.zip.DeflaterOutputStream.
     * @param in The data to compress
     * @return Compressed data
     */
    public static byte[] compress(byte[] in) {
        byte[] out = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DeflaterOutputStream dos = new DeflaterOutputStream(baos);
            dos.write(in);
            dos.flush();
            // close() finishes the deflate stream and writes its trailer, while flush() alone
            // leaves the output incomplete, so toByteArray must come after close. Any failure,
            // including null input, is logged and returns null.
            dos.close();
            out = baos.toByteArray();
        } catch (Exception e) {
           log.error("Failed to compress input.");
        }
        return out;
    }

    public static byte[] decompress(byte[] in) {
        byte[] out = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // This reverses compress, so the input must be zlib-wrapped deflate data as
            // DeflaterOutputStream writes it; close() completes inflation before the bytes are
            // read. Data that does not inflate is logged and yields null.
            InflaterOutputStream ios = new InflaterOutputStream(baos);
            ios.write(in);
            ios.flush();
            ios.close();
            out = baos.toByteArray();
        } catch (Exception e) {
            log.error("Failed to decompress input");
        }
        return out;
    }

    /**
     * Create the Image Info Data for the image infoAttribute of o the given cimage object
     *
     * @param cimage                The cimage
     * @param cpatient              The cpatient
     * @param info                  The image info object
     * @param anonymizeAll          Is the patient anonymized?
     * @param anonymizeNameOnly     Is the name of the patient anonymized?
     * @param alternativeImagePathList The cimages alternative image path list to create the alternative images info
     * and add it to the file. If we want to have one, which we not have currently we have to add it in that list.
     * @param caseDescription       The cases description
     * @return The file data
     */
    public static byte[] getImageInfoFileData(CImage cimage, CPatient cpatient, CPerson operator, ImageInfo info, boolean anonymizeAll, boolean anonymizeNameOnly,
                                       boolean enhancedCT, LinkedList<String> alternativeImagePathList, String caseDescription) throws Exception {

        Charset charset = StandardCharsets.UTF_8;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(baos, charset));

        // A null patient or operator is replaced by a blank object so that every section is still
        // written.
        if (cpatient == null)
            cpatient = new CPatient(new Person(), null);

        if (operator == null)
            operator = new CPerson(new Person(), null, null);

        try {

            // The payload is INI-like text: [PATIENT], [TREATMENT], [IMAGE] and, when non-empty,
            // [FINDINGS] and [CASE INFO]. Each line is KEY=value ending in the platform line
            // separator, and sections are split by a blank line. updateInfoFromImageInfoData reads
            // it back by key prefix.
            bw.write("[PATIENT]" + EOL);

            // anonymizeAll blanks the ID, birth date, sex, external ID, remark and diagnose, and
            // replaces the names. anonymizeNameOnly replaces only the names and keeps the patient
            // ID.
            if (anonymizeAll) {
                bw.write("PATIENT_ID=" + EOL);
                bw.write("FIRST_NAME=Patient" + EOL);
                bw.write("FAMILYNAME=Anonymized" + EOL);
            } else if (anonymizeNameOnly) {
                bw.write("PATIENT_ID=" + info.getPatientID() + EOL);
                bw.write("FIRST_NAME=Patient" + EOL);
                bw.write("FAMILYNAME=Anonymized" + EOL);
            } else {
                bw.write("PATIENT_ID=" + info.getPatientID() + EOL);
                bw.write("FIRST_NAME=" + cpatient.getFirstName() + EOL);
                bw.write("FAMILYNAME=" + cpatient.getLastName() + EOL);
            }
            int birthDate = cpatient.getBirthDateAsInt();
            // BIRTH_DATE is left out entirely when the stored date is zero or negative.
            if (birthDate > 0) {
                if (anonymizeAll) {
                    bw.write("BIRTH_DATE=" + EOL);
                } else {
                    bw.write("BIRTH_DATE=" + Integer.toString(birthDate) + EOL);
                }
            }

            if (anonymizeAll) {
                bw.write("SEX=" + EOL);
                bw.write("EXTERNAL_ID=" + EOL);
            } else {
                bw.write("SEX=" + cpatient.getGender() + EOL);
                bw.write("EXTERNAL_ID=" + cpatient.getExternalID() + EOL);
            }

            bw.write(EOL);

            bw.write("[TREATMENT]" + EOL);
            bw.write("DOCTOR=" + operator.getFirstName() + " " + operator.getLastName() + EOL);
            bw.write(EOL);

            bw.write("[IMAGE]" + EOL);

            bw.write("IMAGENUMBER=" + info.getImageID() + EOL);
            bw.write("DATE=" + Integer.toString(info.getImageDate()) + EOL);
            // Image time is kept in thousandths and written with integer division, which the
            // reader multiplies back. For example, 123456789 is written as 123456 and read back as
            // 123456000, so the last three digits are lost.
            int nTime = info.getImageTime() / 1000;
            bw.write("TIME=" + Integer.toString(nTime) + EOL);
            bw.write("PIXELSIZE=" + info.getPixelSize() + EOL);
            bw.write("BIT_DEPTH=" + info.getBitDepth() + EOL);
            double scale = cimage.getCalibScale();
            // DecimalFormat follows the default locale, so the comma replacement keeps the
            // separator a dot; 0.1 becomes "0.100000" on every system. The reader parses this
            // value with Double.parseDouble, which needs a dot.
            DecimalFormat scaleFormat = new DecimalFormat("0.000000");
            String calibScale = scaleFormat.format(scale);
            calibScale = calibScale.replace(",", ".");
            bw.write("CALIBRATED_SCALE=" + calibScale + EOL);
            bw.write("ROTATION_ANGLE=" + info.getRotationAngle() + EOL);
            bw.write("HORZ_MIRROR=" + info.getIsMirrored() + EOL);
            bw.write("IMAGE_TYPE=" + info.getImageType() + EOL);
            bw.write("IMAGE_SUB_TYPE=" + info.getImageSubType() + EOL);
            bw.write("IMAGE_FORMAT=" + info.getImageFormat() + EOL);

            // This flag is written only for that type and subtype, and only when enhanced CT is
            // not in use.
            if (info.getImageType() == 5 && info.getImageSubType() == 1 && !enhancedCT) {
                bw.write("IMAGE_IS_SINGLEFRAME=1" + EOL);
            }

            if (alternativeImagePathList != null) {

                try {
                    for (String altPath : alternativeImagePathList) {
                        // Only the file name after the last separator is written. A path with no
                        // separator gives -1, so the whole string is used. Any name containing
                        // ".obj" anywhere is skipped, not only names ending with it.
                        int lastIndex = altPath.lastIndexOf(FileTools.getFileSeparator());
                        if (altPath.substring(lastIndex+1).contains(".obj"))
                            // .obj files are not listed as alternative images
                            continue;
                        bw.write("IMAGE_ALTERNATIVE=" + altPath.substring(lastIndex + 1) + EOL);
                    }
                } catch (Exception e) {
                    RxLogWriter.LOG.info("ExportTools: writeImageInfoFile: Failed sorting proFaceFiles: " + e.getMessage());
                }
            }

            // A negative left offset is left out, so the reader keeps its current value.
            int leftOffset = cimage.getIntAttrib(CImage.AT_LEFT_OFFSET);
            if (leftOffset >= 0) {
                bw.write("LEFT_OFFSET=" + leftOffset + EOL);
            }
            String originalFileName = cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
            // ORIGINAL_FILENAME is written only for the "pro" and "stl" formats, compared without
            // case, and only when the name is non-empty.
            if ((info.getImageFormat().equalsIgnoreCase("pro") || info.getImageFormat().equalsIgnoreCase("stl")) && originalFileName != null
                    && originalFileName.length() > 0) {
                bw.write("ORIGINAL_FILENAME=" + originalFileName + EOL);
            }
            bw.write("TOOTH_MASK=" + info.getToothMask() + EOL);

            String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
            // REMARK is always written; it is empty when there is no comment or when everything is
            // anonymized.
            if (comments == null || anonymizeAll) {
                comments = "";
            }
            bw.write("REMARK=" + comments + EOL);
            LinkedList<ImageParam> list = cimage.getImageParams();
            if (list != null) {
                Iterator<ImageParam> it = list.iterator();

                while (it.hasNext()) {
                    ImageParam iParam = it.next();
                    String tagAndValue = createStringFromParam(iParam);
                    bw.write(tagAndValue + EOL);
                }
            }

            String diagnose = cimage.getDiagnose();
            if (diagnose != null) {
                int DIMAXIS_ATTR_MAX_LENGTH = 250;

                // Newlines are stored as "~~" so the whole diagnose fits on one key=value line,
                // and parseDiagnose turns each "~~" back into CRLF. A CR that precedes a newline
                // goes with it, as the reader would end the line at the CR.
                diagnose = diagnose.replace("\r\n", "\n").replace("\n", "~~");
                // The count is the number of 250-character chunks, rounded up. For example, 600
                // characters give 2.4 and then 3, exactly 500 give 2, and an empty diagnose gives
                // 0. An anonymized line gets the count 0 with its empty value, so the reader takes
                // no following lines as diagnose rows.
                double dblAttrCount = diagnose.length() / 250.0;

                int attrCount = (int) dblAttrCount;

                if ((diagnose.length() - attrCount * 250) > 0) {
                    attrCount++;
                }

                if (anonymizeAll) {
                    diagnose = "";
                    attrCount = 0;
                }

                bw.write("DIAGNOSE_" + Integer.toString(attrCount) + "=" + diagnose + EOL);
            }

            bw.write(EOL);

            String findings = cimage.getRadiologicalFindings();
            if (findings != null && findings.length() > 0) {
                bw.write("[FINDINGS]" + EOL);
                // Notes are split on the platform separator. Empty notes are skipped and the index
                // advances only for written notes, so FINDING_ keys run 0, 1, 2 without gaps.
                String[] singleNotes = findings.split(EOL);
                int index = 0;
                for (String note : singleNotes) {
                    if (note.length() > 0) {
                        bw.write("FINDING_" + Integer.toString(index) + "=" + note + EOL);
                        index++;
                    }
                }
                bw.write(EOL);
            }

            if (caseDescription != null && caseDescription.length() > 0) {
                bw.write("[CASE INFO]" + EOL);
                bw.write("CASE_DESCRIPTION=" + caseDescription + EOL);
                bw.write(EOL);
            }

            bw.write(EOL);

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
        // The writer is closed in the finally block before this line, which pushes the buffered
        // and encoded text into baos. Reading the bytes any earlier would lose the tail.
        return baos.toByteArray();
    }

    private static String createStringFromParam(ImageParam iParam) {
        int paramNo = iParam.getParamNumber();
        boolean isString = isStringParam(paramNo);
        String tag = null;
        if (isString) {
            tag = "SPARAM_";
        } else {
            tag = "DPARAM_";
        }
        String strParamNo = Integer.toString(paramNo);
        // Only one zero is prepended, and only below four digits: 7 becomes "07", 42 becomes
        // "042", 110 becomes "0110", and 1001 stays "1001".
        if (strParamNo.length() < 4) {
            strParamNo = "0" + strParamNo;
        }
        tag += strParamNo;
        String value = "";
        if (isString) {
            value = iParam.getStringValue();
            if (value == null) {
                value = "";
            }
        } else {
            double dVal = iParam.getDoubleValue();
            // Values get three decimals with a dot separator, so 2.5 becomes "2.500".
            DecimalFormat format = new DecimalFormat("0.000");
            value = format.format(dVal);
            value = value.replace(",", ".");
        }
        return tag + "=" + value;
    }

    private static boolean isStringParam(int tag) {
        if ((tag == 110) || (tag == 111) || (tag == 500)
                || (tag == 600) || (tag == 605)
                || (tag == 1001) || (tag == 1002)) {
            return true;
        }
        return false;
    }

    public static void updateInfoFromImageInfoData(byte[] data, CImage cimage, Person person) throws Exception {
        if (data == null || data.length == 0) {
            return;
        }

        // The data must be compressed the way compress produces it.
        byte[] uncdata = decompress(data);

        ImageInfo info = null;
        if (cimage != null) {
            info = cimage.getImageInfo();
        }

        LinkedList<String> lines = new LinkedList<>();
        ByteArrayInputStream bais = null;
        InputStream is = null;
        Reader reader = null;
        BufferedReader bufferedReader = null;
        try {
            bais = new ByteArrayInputStream(uncdata);
            is = new BufferedInputStream(bais);
            reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(reader);
            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines are dropped here, so section breaks and empty rows never reach the
                // parsers.
                if (line.length() > 0) {
                    lines.add(line);
                }
            }

        } finally {
            bais.close();
            is.close();
            reader.close();
            bufferedReader.close();
        }

        // Patient and image-info fields are applied first. Image attributes and the diagnose are
        // updated only when cimage is non-null; with a null cimage, info stays null and only
        // person is updated.
        updateInfoFromImageInfoData(lines, info, person);
        if (cimage != null) {
            for (String line : lines) {
                try {
                    int index = line.indexOf("=");
                    if (index > -1) {
                        String key = line.substring(0, index);
                        key = key.trim();
                        String value = line.substring(index + 1);
                        value = value.trim();

                        // Keys are matched by prefix. Lines without '=', such as section headers,
                        // are skipped, and a value that fails to parse only skips its own line.
                        if (key.startsWith("CALIBRATED_SCALE")) {
                            double scale = Double.parseDouble(value);
                            cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, scale);

                        } else if (key.startsWith("LEFT_OFFSET")) {
                            int offset = Integer.parseInt(value);
                            cimage.replaceAttribute(CImage.AT_LEFT_OFFSET, offset);

                        } else if (key.startsWith("REMARK")) {
                            cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, value);
                        }
                    }
                } catch (Exception e) {
                    RxLogWriter.LOG.error("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
                }
            }
            String diagnose = parseDiagnose(lines);
            // An empty result leaves the existing diagnose untouched.
            if (!diagnose.isEmpty()) {
                cimage.setDiagnose(diagnose);
            }
        }
    }

    /**
     * Each line is checked against the person keys and then against the image-info keys, and a
     * null person or info skips that group. Keys are matched with startsWith, so a new key must
     * not begin with an existing one.
     */
    private static void updateInfoFromImageInfoData(LinkedList<String> lines, ImageInfo info, Person person) throws Exception {
        for (String line : lines) {
            try {
                int index = line.indexOf("=");
                if (index > -1) {
                    String key = line.substring(0, index);
                    key = key.trim();
                    String value = line.substring(index + 1);
                    value = value.trim();

                    if (person != null) {
                        if (key.startsWith("FIRST_NAME")) {
                            person.setFirstName(value);
                        } else if (key.startsWith("FAMILYNAME")) {
                            person.setLastName(value);
                        } else if (key.startsWith("BIRTH_DATE")) {
                            int nBirthDay = Integer.parseInt(value);
                            person.setDateOfBirth(nBirthDay);
                        } else if (key.startsWith("SEX")) {
                            person.setGender(value);
                        } else if (key.startsWith("EXTERNAL_ID")) {
                            person.setExternalID(value);
                        }
                    }

                    if (info != null) {
                        if (key.startsWith("DATE")) {
                            int date = Integer.parseInt(value);
                            info.setImageDate(date);
                            continue;
                        } else if (key.startsWith("TIME")) {
                            // Multiplying by 1000 undoes the division done when writing TIME.
                            int time = Integer.parseInt(value);
                            time *= 1000;
                            info.setImageTime(time);
                            continue;
                        } else if (key.startsWith("PIXELSIZE")) {
                            int nVal = Integer.parseInt(value);
                            info.setPixelSize(nVal);
                            continue;
                        } else if (key.startsWith("BIT_DEPTH")) {
                            int nVal = Integer.parseInt(value);
                            info.setBitDepth(nVal);
                            continue;
                        } else if (key.startsWith("ROTATION_ANGLE")) {
                            int nVal = Integer.parseInt(value);
                            info.setRotationAngle(nVal);
                            continue;
                        } else if (key.startsWith("HORZ_MIRROR")) {
                            int nVal = Integer.parseInt(value);
                            info.setIsMirrored(nVal);
                            continue;
                        } else if (key.startsWith("HORZ_MIRROR")) {
                            int nVal = Integer.parseInt(value);
                            info.setIsMirrored(nVal);
                            continue;
                        } else if (key.startsWith("IMAGE_TYPE")) {
                            int nVal = Integer.parseInt(value);
                            info.setImageType(nVal);
                            continue;
                        } else if (key.startsWith("IMAGE_SUB_TYPE")) {
                            int nVal = Integer.parseInt(value);
                            info.setImageSubType(nVal);
                            continue;
                        } else if (key.startsWith("IMAGE_FORMAT")) {
                            info.setImageFormat(value);
                            continue;
                        } else if (key.startsWith("TOOTH_MASK")) {
                            int nVal = Integer.parseInt(value);
                            info.setToothMask(nVal);
                        }
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.error("ExportTools: updateInfoFromFile: failed to parse key value pair : " + line, e);
            }
        }
    }

    private static String parseDiagnose(LinkedList<String> lines) {
        StringBuffer diagnose = new StringBuffer();
        Pattern underLnP = Pattern.compile("[_]+");
        Pattern duoTildeP = Pattern.compile("~{2}");
        Pattern equalsP = Pattern.compile("=");
        String[] splitRes = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("DIAGNOSE")) {
                // Only a line with a non-empty value after the first '=' counts as the
                // current layout. Any other line, such as "DIAGNOSE_0=", takes the old-format path
                // with an empty value and the count raised by one.
                splitRes = equalsP.split(line, 2);
                String key = splitRes[0];
                try {
                    boolean oldVersion = false;
                    String value = "";
                    if (splitRes.length == 2 && !splitRes[1].isEmpty()) {
                        value = splitRes[1];
                    } else {
                        oldVersion = true;
                    }

                    splitRes = underLnP.split(key);
                    // The row count is the number after the underscore in the key.
                    int rowCnt = Integer.valueOf(splitRes[1].trim());
                    if (oldVersion) {
                        rowCnt++;  //makes structure equal to new one: first line in key (and not only attr value)
                    }
                    //check row size and build strings:
                    splitRes = duoTildeP.split(value);
                    for (int j = 0; j < splitRes.length; j++) {
                        diagnose.append(j == 0 ? splitRes[j] : "\r\n" + splitRes[j]);
                    }
                    if (oldVersion && rowCnt > 1) {
                        // Continuation rows are the next rowCnt - 1 entries of the list, stopping
                        // at its end. The caller already removed blank lines, so they never count
                        // as rows.
                        for (int j = i + 1; j < rowCnt + i && j < lines.size(); j++) {
                            line = lines.get(j);
                            splitRes = duoTildeP.split(line);
                            for (int k = 0; k < splitRes.length; k++) {
                                diagnose.append("\r\n" + splitRes[k]);
                            }
                        }
                    }
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        }

        return diagnose.toString();
    }


    /**
     * Get xml Data for 3DCT.
     *
     * @param imagingProxy The iserver connection
     * @param cimage The cimage
     * @return The Xml Data
     */
    private static byte[] get3DCTXmlData(IImagingProxy imagingProxy, CImage cimage) {
        // The name uses a random number from 0 to 9999, and the export writes its XML beside it
        // with the same root name.
        String fileName = "tempXml" + ((int) (Math.random() * 10000)) + ".dcm";

        ExportCase ec = new ExportCase(imagingProxy);
        ec.setCDecodedImage(new CDecodedImage(cimage));
        ec.setPathName(FileTools.getTempDir() + FileTools.getFileSeparator() + fileName);
        ec.setIncludeAnnotations(true);
        ec.setIncludeImplantsAndNerves(true);
        ec.setIncludeIOScans(true);
        ec.setIncludeSegmentedJaws(true);
        ec.setIncludeSegmetedTooth(true, true);

        boolean success = TransferTools.exportCImageValues(ec, true);
        String rootFileName = fileName.substring(0, fileName.lastIndexOf("."));
        File xmlFile = new File(FileTools.getTempDir() + FileTools.getFileSeparator() + rootFileName + ".xml");

        byte[] data = null;

        // If the export fails, null is returned without touching the temp directory.
        if (success) {

            try {
                data = Files.readAllBytes(Paths.get(xmlFile.getPath()));
            } catch (IOException e) {
                data = null;
            } finally {
                // Every file in the temp directory whose name starts with the root name is
                // removed, however the read ended.
                File folder = xmlFile.getParentFile();
                File[] files = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(rootFileName);
                    }
                });
                for (File file : files) {
                    if (!file.delete()) {
                        RxLogWriter.LOG.error("Can't remove " + file.getAbsolutePath());
                    } else {
                        RxLogWriter.LOG.debug("Removed file: " + file.getAbsolutePath());
                    }
                }
                xmlFile.delete();
            }
        }

        return data;
    }


}
