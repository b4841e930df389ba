/*
 * Converts incoming DICOM attribute lists from the PixelMed toolkit into the application's own
 * objects. patientFromAttribList builds a CPatient from the patient tags. cdimageFromAttribList
 * builds a CDecodedImage from the image tags, pixel data and private tags, calling the private
 * helpers for dates, pixel size, orientation, CT parameters and tooth masks. Private binary and
 * compressed XML blocks are applied last through DicomAttributeConstructUtil. Before any XML is
 * decoded with XMLDecoder, checkXMLContent checks it against fixed lists of element names, classes
 * and methods.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.ModalityTransform;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.lansazo.dicom.PixelDataAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.display.SourceImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ralradex.tools.RxLogWriter;

import valroro.types.DcmConstants;
import valroro.types.PatientPosition;
import valroro.types.PhantomType;
import valroro.types.PmPrivateTags;

import sellemex.tools.CImageContent;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class StorageMsgIn {
    /**
     * The private constructor means the class is only used through its static methods; it holds no
     * state, so calls can come in any order.
     */
    private StorageMsgIn() {

    }

    /**
     * Fills a Person field by field from the list, then wraps it in a CPatient with no second
     * argument. Missing tags leave fields unset, except first and last name, which end up as empty
     * strings.
     */
    public static CPatient patientFromAttribList(AttributeList list) {
        Person person = new Person();

        // The patient ID is trimmed and stored only when non-empty, so blank IDs leave the
        // external ID unset rather than setting it to an empty string.
        String id = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientID);
        if ((id != null) && (id.length() > 0)) {
            person.setExternalID(id.trim());
        }

        id = Attribute.getSingleStringValueOrNull(list, TagFromName.OtherPatientIDs);
        person.setOtherID(id);

        String name = null;

        // If this lookup throws, the exception is only logged and name stays null, which triggers
        // the byte-level fallback below.
        try {
            name = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName);
        } catch (Exception e) {
            RxLogWriter.LOG.debug("StorageMsgIn:patientFromAttribList:PatientName:" + e);
        }
        // Fallback for a name the string accessor could not return: the raw bytes are decoded with
        // the attribute's own character set. Only a PersonNameAttribute is handled; any other
        // attribute type leaves the name null and unparsed.
        if (name == null) {
            Attribute natt = list.get(TagFromName.PatientName);
            RxLogWriter.LOG.debug("StorageMsgIn:patientFromAttribList:PatientName:" + natt.getClass().getName());
            if (natt instanceof PersonNameAttribute) {
                PersonNameAttribute pnatt = (PersonNameAttribute) natt;
                SpecificCharacterSet scs = pnatt.getSpecificCharacterSet();
                try {
                    name = scs.translateByteArrayToString(pnatt.getByteValues(), 0, pnatt.getByteValues().length);
                } catch (DicomException ex) {
                    // A decoding failure still gives a caret-separated value, so parsePersonName
                    // sets last name "dicom" and first name "error" instead of leaving the name
                    // empty.
                    name = "dicom^error";
                }
            }
        }
        if (name != null) {
            parsePersonName(name, person);
        }

        String str = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientBirthName);
        if (str != null) {
            person.setMaidenName(str.trim());
        }
        // The birth date is kept as the integer form of its digit string (YYYYMMDD). A value with
        // separators or other characters fails parseInt, is logged, and leaves the date unset.
        str = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientBirthDate);
        if ((str != null) && (str.length() > 0)) {
            try {
                person.setDateOfBirth(Integer.parseInt(str));
            } catch (NumberFormatException ee) {
                RxLogWriter.LOG.debug("StorageMsgIn:patientFromAttribList:PatientBirthDate format error:" + str);
            }

        }

        // Only a single-character sex value is accepted; longer or empty strings are ignored.
        str = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientSex);
        if ((str != null) && (str.length() == 1)) {
            person.setGender(str);
        }

        id = Attribute.getSingleStringValueOrNull(list, TagFromName.Occupation);
        person.setOccupation(id);
        // Name fields are forced to empty strings here, after parsing, so the Person never carries
        // null names, even when the name tag was missing or unreadable.
        if (person.getFirstName() == null) {
            person.setFirstName("");
        }
        if (person.getLastName() == null) {
            person.setLastName("");
        }

        // Applies the private binary image-info block to the Person. A missing or wrongly typed
        // attribute passes null bytes on, and any exception is only logged so the patient is still
        // returned.
        try {
            Attribute iia = list.get(new AttributeTag(
                    DcmConstants.RX_PRIVATE_IMAGE_GROUP,
                    DcmConstants.RX_PRIVATE_IMAGE_INFO));

            byte[] iibytes = null;
            if ((iia != null) && (iia instanceof OtherByteAttribute)) iibytes = ((OtherByteAttribute) iia).getByteValues();

            DicomAttributeConstructUtil.updateInfoFromImageInfoData(iibytes, null, person);

        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }

        return new CPatient(person, null);
    }


    /**
     * Convenience overload that throws when neither a buffered nor a raw image could be produced.
     */
    public static CDecodedImage cdimageFromAttribList(AttributeList list, byte[] arrImage) throws Exception {
        return cdimageFromAttribList(list, arrImage, false);
    }

    /**
     * Get CDecodedImage from an AttributeList.
     *
     * @param list         - attribute list of a dataset
     * @param arrImage     - image data
     * @param ignorenodata - if false then if there is no buffered image and raw image then throw an exception
     * @return decoded image
     * @throws Exception
     */
    public static CDecodedImage cdimageFromAttribList(AttributeList list,
                                                      byte[] arrImage, boolean ignorenodata) throws Exception {
        // Reads the pixel data either as a RawImage (16-bit multi-frame) or as a BufferedImage
        // (everything else). It then fills an ImageInfo and a CImage with metadata from standard,
        // sequence and private tags, wraps the CImage in a CDecodedImage, and applies private
        // image-info and XML data last. Several steps change the pixel arrays in place.
        String sopClassUID = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SOPClassUID);

        SourceImage sImg = null;
        BufferedImage bimage = null;
        RawImage rawImage = null;

        // Only image storage SOP classes are accepted; anything else, including a missing class
        // UID, throws before any pixel data is read.
        if (!SOPClass.isImageStorage(sopClassUID)) throw new DicomException("Data does not represent an image file:" + sopClassUID);

        String modality = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.Modality);

        ImageInfo imageInfo = new ImageInfo();
        int width = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
        int height = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
        int depth = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
        // Samples per pixel defaults to 1 and the frame count defaults to 1, so a single-frame
        // grey image works without those tags. Missing size tags give 0.
        int samples = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel, 1);

        // The 16-bit multi-frame path reads raw sample arrays directly instead of going through
        // SourceImage, keeping every frame in a RawImage.
        int numFrames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
        if ((numFrames > 1) && (depth == 16)) {
            Attribute a = list.get(TagFromName.PixelData);
            if (a != null) {
                // -99999.0 is the default returned when RescaleIntercept is absent; it skips the
                // shift below.
                double rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept,
                        -99999.0);
                if (a instanceof PixelDataAttribute) {
                    PixelDataAttribute attr = (PixelDataAttribute) a;
                    short[][] data = attr.getPixelValues();
                    if (rescale != -99999.0) {
                        Double defi = Double.parseDouble("-1000");
                        // Intercepts of -1000 and -1024 are left as they are; any other intercept
                        // shifts every sample so the data matches an intercept of -1000.
                        if ((rescale != defi) && (rescale != -1000.0)
                                && (rescale != -1024.0)) {

                            // The offset is intercept minus -1000. For example, intercept 0 gives
                            // offs 1000 and adds 1000 to every sample, while intercept -2000 gives
                            // -1000. The compound addition on short wraps around rather than
                            // clamping.
                            short offs = (short) (rescale - (double) defi);
                            for (int ii = 0; ii < data.length; ii++)
                                for (int jj = 0; jj < data[ii].length; jj++)
                                    data[ii][jj] += offs;
                        }
                    }
                    // Frame-major data: the first index selects the frame and the second the
                    // pixel, matching the per-frame flip further down.
                    rawImage = new RawImage(width, height, numFrames, data, null);
                } else {
                    // Same shift for other pixel attribute types, applied to one flat short array
                    // covering all frames.
                    short[] data = a.getShortValues();
                    if (rescale != -99999.0) {
                        Double defi = Double.parseDouble("-1000");
                        if ((rescale != defi) && (rescale != -1000.0)
                                && (rescale != -1024.0)) {

                            short offs = (short) (rescale - (double) defi);
                            for (int ii = 0; ii < data.length; ii++)
                                data[ii] += offs;
                        }
                    }
                    rawImage = new RawImage(width, height, numFrames, data, null);
                }
            }
        } else if (bimage == null) {
            // SourceImage decodes the pixel data, and only its first frame is kept as the
            // BufferedImage.
            sImg = new SourceImage(list);
            if (sImg != null) {
                BufferedImage imgs[] = sImg.getNumberOfBufferedImages() > 0 ? new BufferedImage[] { sImg.getBufferedImage(0) } : null;
                if ((imgs != null) && (imgs.length > 0))
                    bimage = imgs[0];
            }
            // For CT, the first frame's rescale intercept drives an in-place shift of the 16-bit
            // buffer. It runs only for 16 bits allocated, an intercept other than -1000, and an
            // unsigned-short data buffer.
            if (modality.equals("CT")) {
                ModalityTransform mt = sImg.getModalityTransform();
                if (mt != null) {
                    double rescale = mt.getRescaleIntercept(0);
                    RxLogWriter.LOG.debug("StorageMsgIn:cdimageFromAttribList:SourceImage:rescale:"+rescale);
                    if ((depth == 16) && (rescale != -1000.0)
                            && (bimage.getRaster().getDataBuffer() instanceof DataBufferUShort)) {

                        DataBufferUShort dbus = (DataBufferUShort) bimage.getRaster().getDataBuffer();
                        short[] data = dbus.getData();
                        // diff is 1000 plus the intercept. For example, intercept -1024 gives diff
                        // -24, so a stored 1024 becomes 1000.
                        int diff = (int) (1000.0 + rescale);
                        for (int i = 0; i < data.length; i++) {
                            int v = data[i];
                            v = v + diff;
                            // Results are clamped to 0..32767. A stored value read as negative
                            // (above 32767 unsigned) plus diff usually clamps to 0.
                            if (v < 0) v = 0;
                            if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
                            data[i] = (short) v;
                        }
                    } else RxLogWriter.LOG.debug("StorageMsgIn:cdimageFromAttribList:SourceImage:rescale:don't rescale this data type");
                }
            }
        }

        // Reached with neither image when the multi-frame path found no pixel data or SourceImage
        // produced no frame. Only ignorenodata lets the method go on to return metadata without
        // pixels.
        if ((bimage == null) && (rawImage == null) && (!ignorenodata))
            throw new DicomException("Data does not represent an image file");

        // A TYPE_CUSTOM image is rebuilt from its color model's compatible sample model over a
        // copy of its data buffer, which can give a standard type. On any failure the original
        // image is kept and the error is logged.
        if (bimage != null && bimage.getType() == BufferedImage.TYPE_CUSTOM) {
            RxLogWriter.LOG.info("StorageMsgIn.cdimageFromAttribList: regenerate BufferedImage of type TYPE_CUSTOM");

            try {
                SampleModel sm = bimage.getColorModel().createCompatibleSampleModel(
                        bimage.getWidth(), bimage.getHeight());

                WritableRaster raster = Raster.createWritableRaster(sm,
                        bimage.getData().getDataBuffer(), new Point(0, 0));

                bimage = new BufferedImage(bimage.getColorModel(), raster, true, null);

                RxLogWriter.LOG.info("BufferedImage regenerated successfully, new type is " + bimage.getType());
            } catch (Exception e) {
                RxLogWriter.LOG.info("Continue with BufferedImage of type TYPE_CUSTOM because regeneration failed due to the following error:");
                RxLogWriter.LOG.catching(e);
            }
        }

        // A missing PhotometricInterpretation counts as MONOCHROME2, so only an explicit
        // MONOCHROME1 marks the image as inverted.
        String photomInterp = Attribute.getSingleStringValueOrDefault(list,
                TagFromName.PhotometricInterpretation, "MONOCHROME2");

        boolean inverted = photomInterp.equals("MONOCHROME1");

        // Bit depth is bits allocated times samples per pixel. For example, 8-bit RGB gives 8 × 3
        // = 24.
        imageInfo.setBitDepth(depth * samples);
        imageInfo.setImageFormat("dcm");
        imageInfo.setImageSource(6);
        imageInfo.setImageDate(getDateForImage(list));
        imageInfo.setImageTime(getTimeForImage(list));

        String slt = Attribute.getSingleStringValueOrNull(list, TagFromName.SliceThickness);
        // Any SliceThickness value, even an empty-parse one, counts as having thickness, which can
        // make SC images 3D in getImageTypeByModality.
        imageInfo.setImageType(getImageTypeByModality(modality, width, height, numFrames, slt != null));
        // Pixel size in thousandths of the spacing unit. The order is ImagerPixelSpacing first;
        // then, for multi-frame data, the functional group sequences; and PixelSpacing last. A
        // result of 0 means not found.
        imageInfo.setPixelSize(getPixelSize(list, TagFromName.ImagerPixelSpacing));
        if (imageInfo.getPixelSize() == 0) {
            if (numFrames > 1) {
                imageInfo.setPixelSize(getPixelSizeEnhCT(list));
                if (imageInfo.getPixelSize() == 0)
                    imageInfo.setPixelSize(getPixelSize(list, TagFromName.PixelSpacing));
            } else
                imageInfo.setPixelSize(getPixelSize(list, TagFromName.PixelSpacing));
        }
        if (modality.equals("IO")) {
            imageInfo.setToothMask(getToothMask(list));
        }
        // Type 5 is the 3D type assigned by getImageTypeByModality. Multi-frame data is tagged as
        // a 3D image and a single frame as a 2D snapshot.
        if (imageInfo.getImageType() == 5) {
            if (numFrames > 1)
                imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
            else
                imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);
        }

        CImage cimage = new CImage(imageInfo, arrImage);

        // The calibrated scale is the first PixelSpacing value as a double, stored only when
        // positive, unlike the rounded integer pixel size.
        double calibratedScale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.PixelSpacing, -1.0);
        if (calibratedScale > 0.0) {
            cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, calibratedScale);
        }

        // The slice location is stored only when the tag exists, defaulting to -1.0 if it cannot
        // be read as a number. The attribute's int value is then set to 1.
        Attribute aSliceLoc = list.get(TagFromName.SliceLocation);
        if (aSliceLoc != null) {
            double sliceLocation = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.SliceLocation, -1.0);
            cimage.replaceAttribute(CImage.AT_SLICE_LOCATION, sliceLocation);
            ImageAttrib iaSliceLoc = cimage.getAttrib(CImage.AT_SLICE_LOCATION);
            iaSliceLoc.setIntValue(1);
        }

        String sopInstanceUID = Attribute.getSingleStringValueOrNull(list, TagFromName.SOPInstanceUID);
        cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, sopInstanceUID);

        String studyInstanceUID = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyInstanceUID);
        if (studyInstanceUID != null)
            cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);

        String seriesInstanceUID = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesInstanceUID);
        if (seriesInstanceUID != null)
            cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);

        String studyID = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyID);
        if (studyID != null)
            cimage.replaceAttribute(CImage.AT_STUDY_ID, studyID);

        String seriesNumber = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesNumber);
        if (seriesNumber != null)
            cimage.replaceAttribute(CImage.AT_SERIES_NUMBER, seriesNumber);

        String accessionNumber = Attribute.getSingleStringValueOrNull(list, TagFromName.AccessionNumber);
        if (accessionNumber != null)
            cimage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, accessionNumber);

        String referringPhysician = Attribute.getSingleStringValueOrNull(list, TagFromName.ReferringPhysicianName);
        if (referringPhysician != null)
            cimage.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, referringPhysician);

        String requestingPhysician = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestingPhysician);
        if (requestingPhysician != null)
            cimage.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, requestingPhysician);

        String performingPhysician = Attribute.getSingleStringValueOrNull(list, TagFromName.PerformingPhysicianName);
        if (performingPhysician != null)
            cimage.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, performingPhysician);

        String operatorName = Attribute.getSingleStringValueOrNull(list, TagFromName.OperatorsName);
        if (operatorName != null)
            cimage.replaceAttribute(CImage.AT_OPERATORS_NAME, operatorName);

        String procedureReason = Attribute.getSingleStringValueOrNull(list, TagFromName.ReasonForTheRequestedProcedure);
        if (procedureReason != null) {
            cimage.replaceAttribute(CImage.AT_REASON_FOR_REQUESTED_PROCEDURE, procedureReason);
        } else {
            // With no free-text reason, the code value from a single-item
            // ReasonForRequestedProcedureCodeSequence is used instead.
            Attribute val = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(
                    list, TagFromName.ReasonForRequestedProcedureCodeSequence, TagFromName.CodeValue);
            if (val != null) {
                procedureReason = val.getSingleStringValueOrNull();
                if (procedureReason != null)
                    cimage.replaceAttribute(CImage.AT_REASON_FOR_REQUESTED_PROCEDURE, procedureReason);
            }
        }

        // The position string, possibly empty, is normalised through PatientPosition before
        // storing.
        String patientPosition = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientPosition);
        if (patientPosition != null) {
            PatientPosition pos = new PatientPosition(patientPosition);
            cimage.replaceAttribute(CImage.AT_PATIENT_POSITION, pos.toDicom());
        }

        String deviceSerial = Attribute.getSingleStringValueOrNull(list, TagFromName.DeviceSerialNumber);
        if (deviceSerial != null)
            cimage.replaceAttribute(CImage.AT_DEVICE_SERIAL, deviceSerial);

        String plateId = Attribute.getSingleStringValueOrNull(list, TagFromName.PlateID);
        if (plateId != null)
            cimage.replaceAttribute(CImage.AT_PLATE_ID, plateId);

        // CTDIvol is stored as the string of the parsed double when positive. For 3D images,
        // getStandardCTParams later replaces it with the tag's raw string.
        double ctdiVol = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.CTDIvol, -1.0);
        if (ctdiVol > 0.0) {
            cimage.replaceAttribute(CImage.AT_CTDI_VOL, String.valueOf(ctdiVol));
        }

        Attribute codeValueAttr = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(
                list, TagFromName.CTDIPhantomTypeCodeSequence, TagFromName.CodeValue);
        Attribute codeMeaningAttr = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(
                list, TagFromName.CTDIPhantomTypeCodeSequence, TagFromName.CodeMeaning);
        Attribute codeDesignatorAttr = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(
                list, TagFromName.CTDIPhantomTypeCodeSequence, TagFromName.CodingSchemeDesignator);

        // For the CTDI phantom, the code value is preferred and the code meaning is used only when
        // there is no value.
        if (codeValueAttr != null || codeMeaningAttr != null) {
            String ctdiPhantomValue = (codeValueAttr != null) ? codeValueAttr.getSingleStringValueOrNull() : null;
            String ctdiPhantomMeaning = (codeMeaningAttr != null) ? codeMeaningAttr.getSingleStringValueOrNull() : null;
            String ctdiPhantomDesignator = (codeDesignatorAttr != null) ? codeDesignatorAttr.getSingleStringValueOrNull() : null;
            String ctdiPhantomType = (ctdiPhantomValue != null) ? ctdiPhantomValue : ctdiPhantomMeaning;

            if (ctdiPhantomType != null) {
                PhantomType pt = new PhantomType(ctdiPhantomType);
                // A PhantomType that validates is stored in its normalised form. Otherwise the
                // value, meaning and designator are stored comma-joined, but only when all three
                // exist; else nothing is stored.
                if (pt.isValid()) {
                    cimage.replaceAttribute(CImage.AT_CTDI_PHANTOM_TYPE, pt.getValue());
                } else if (ctdiPhantomValue != null && ctdiPhantomMeaning != null && ctdiPhantomDesignator != null) {
                    cimage.replaceAttribute(CImage.AT_CTDI_PHANTOM_TYPE, ctdiPhantomValue + "," + ctdiPhantomMeaning + "," + ctdiPhantomDesignator);
                }
            }
        }

        if (modality != null)
            cimage.replaceAttribute(CImage.AT_MODALITY, modality);
        String studyDescription = Attribute.getSingleStringValueOrNull(list,
                TagFromName.StudyDescription);
        if (studyDescription != null)
            cimage.replaceAttribute(CImage.AT_STUDY_DESCRIPTION,
                    studyDescription);
        String manufacturer = Attribute.getSingleStringValueOrNull(list,
                TagFromName.Manufacturer);
        if (manufacturer != null)
            cimage.replaceAttribute(CImage.AT_MANUFACTURER,
                    manufacturer);
        String manufacturerModel = Attribute.getSingleStringValueOrNull(list,
                TagFromName.ManufacturerModelName);
        if (manufacturerModel != null)
            cimage.replaceAttribute(CImage.AT_MANUFACTURER_MODEL,
                    manufacturerModel);
        String bodyPartExamined = Attribute.getSingleStringValueOrNull(list,
                TagFromName.BodyPartExamined);
        if (bodyPartExamined != null)
            cimage.replaceAttribute(CImage.AT_BODY_PART_EXAMINED,
                    bodyPartExamined);

        String presentationIntent = Attribute.getSingleStringValueOrNull(list,
                TagFromName.PresentationIntentType);
        if (presentationIntent != null)
            cimage.replaceAttribute(CImage.AT_PRESENTATION_INTENT_TYPE, presentationIntent);

        String viewPosition = Attribute.getSingleStringValueOrNull(list,
                TagFromName.ViewPosition);
        if (viewPosition != null)
            cimage.replaceAttribute(CImage.AT_VIEW_POSITION, viewPosition);

        String patientWeight = Attribute.getSingleStringValueOrNull(list,
                TagFromName.PatientWeight);
        if (patientWeight != null)
            cimage.replaceAttribute(CImage.AT_PATIENTS_WEIGHT, patientWeight);

        String patientSize = Attribute.getSingleStringValueOrNull(list,
                TagFromName.PatientSize);
        if (patientSize != null)
            cimage.replaceAttribute(CImage.AT_PATIENTS_SIZE, patientSize);

        String patientEthnicGroup = Attribute.getSingleStringValueOrNull(list,
                TagFromName.EthnicGroup);
        if (patientEthnicGroup != null)
            cimage.replaceAttribute(CImage.AT_PATIENTS_ETHNIC_GROUP, patientEthnicGroup);

        cimage.replaceAttribute(CImage.AT_SOP_CLASS_UID, sopClassUID);

        // The CDecodedImage wraps this same CImage, so later replaceAttribute calls on cimage also
        // show through cdimage.
        CDecodedImage cdimage = new CDecodedImage(cimage);

        // Exposure and dose parameters are read for every image type; the CT and orientation steps
        // below run only for 3D (type 5) images.
        getImageParams(list, cimage);
        if (imageInfo.getImageType() == 5) {
            getStandardCTParams(list, cdimage);
            getPrivateCTParams(list, cimage);
            boolean flip = false;
            // Multi-frame 3D data takes its orientation from the functional group sequences and
            // may be flipped. Single-frame data reads ImageOrientationPatient directly.
            if (numFrames > 1) {
                flip = getVerticalFlipEnhCT(cimage, list);
                if (flip) {
                    RxLogWriter.LOG.error("StorageMsgIn:cdImageFromAttribList:flipping z-direction of EnhancedCT or XRay3DCranioFacialImage dataset:" + rawImage);
                    if (rawImage != null) {
                        int zdim = rawImage.getNumFrames();
                        short[][] data = rawImage.getData16();
                        // Reverses frame order by swapping references, not copying pixels. For
                        // example, with 3 frames the new order is 2, 1, 0. Only the first
                        // numFrames slots are filled if the array is longer.
                        short[][] newdata = new short[data.length][];
                        for (int z = 0; z < zdim; z++) {
                            newdata[z] = data[zdim - 1 - z];
                        }
                        rawImage.setData16(newdata);
                    }
                }
            } else {
                getPlanePositionVectors(cimage, list);
            }
        }

        // A raw image takes precedence. The buffered image is set only when no raw image exists,
        // with the flag true for every non-3D type.
        if (rawImage != null) {
            cimage.setRawImage(rawImage);
        } else if (bimage != null) {
            cdimage.setImage(bimage, (imageInfo.getImageType() != 5));
        }

        // Inversion is applied only to buffered images; raw 16-bit data keeps its stored values
        // even for MONOCHROME1.
        if (inverted && bimage != null) cdimage.invertOrig();

        // Image comments fall back from ImageComments to StudyComments to SeriesDescription,
        // taking the first non-empty one.
        String comments = Attribute.getSingleStringValueOrNull(list, TagFromName.ImageComments);
        if (comments != null && comments.length() > 0)
            cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
        else {
            comments = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyComments);
            if (comments != null && comments.length() > 0)
                cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
            else {
                // Series Description 0008103E
                comments = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesDescription);
                if (comments != null && comments.length() > 0) {
                    cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
                }
            }
        }

        // Private provider, scanner, clinic and template tags are read in one try block. One
        // failing lookup is logged and skips the rest of the block without aborting the method.
        try {
            String providerID = null;
            String scannerID = null;
            String clinicID = null;
            String templateDescription = null;
            int studyorder = 0;

            Attribute a = list.get(new AttributeTag(
                    DcmConstants.VGR_PRIVATE_GROUP,
                    DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
            if (a != null) providerID = a.getSingleStringValueOrNull();

            a = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,
                    DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
            if (a != null) scannerID = a.getSingleStringValueOrNull();

            a = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,
                    DcmConstants.VGR_PRIVATE_CLINICID_TAG));
            if (a != null) clinicID = a.getSingleStringValueOrNull();

            a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,
                    DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION));
            if (a != null) templateDescription = a.getSingleStringValueOrNull();

            a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,
                    DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER));
            if (a != null) studyorder = a.getSingleIntegerValueOrDefault(0);

            if (providerID != null) cimage.replaceAttribute(CImage.AT_PROVIDER_ID, providerID);

            if (scannerID != null) cimage.replaceAttribute(CImage.AT_SCANNER_ID, scannerID);

            if (clinicID != null) cimage.replaceAttribute(CImage.AT_CLINIC_ID, clinicID);

            if (templateDescription != null)
                cimage.replaceAttribute(CImage.AT_TEMPLATE_DESCRIPTION, templateDescription);

            // A template order of 0, the default for missing or unreadable values, is not stored.
            if (studyorder > 0)
                cimage.replaceAttribute(CImage.AT_STUDY_ORDER, studyorder);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }

        // SmartPan and reslicer references are stored when present. Layer and slice numbers that
        // are not integers are dropped silently, while their instance UIDs are still stored.
        try {
            String smartPanInstanceUID = null;
            String smartPanLayerStr = null;
            String smartPanSliceStr = null;
            Attribute a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID));
            if (a != null) smartPanInstanceUID = a.getSingleStringValueOrNull();
            a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_LAYER));
            if (a != null) smartPanLayerStr = a.getSingleStringValueOrNull();
            a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_SLICE));
            if (a != null) smartPanSliceStr = a.getSingleStringValueOrNull();

            if (smartPanInstanceUID != null) cimage.replaceAttribute(CImage.AT_SMARTPAN_INSTANCE_UID, smartPanInstanceUID);
            if (smartPanLayerStr != null) {
                try {
                    int layer = Integer.parseInt(smartPanLayerStr);
                    cimage.replaceAttribute(CImage.AT_SMARTPAN_LAYER, layer);
                } catch (NumberFormatException nfe) {
                }
            }
            if (smartPanSliceStr != null) {
                try {
                    int slice = Integer.parseInt(smartPanSliceStr);
                    cimage.replaceAttribute(CImage.AT_SMARTPAN_SLICE, slice);
                } catch (NumberFormatException nfe) {
                }
            }

            String reslicerInstanceUID = null;
            String reslicerSliceStr = null;
            a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_RESLICER_INSTANCE_UID));
            if (a != null) reslicerInstanceUID = a.getSingleStringValueOrNull();
            a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_RESLICER_SLICE));
            if (a != null) reslicerSliceStr = a.getSingleStringValueOrNull();

            if (reslicerInstanceUID != null) cimage.replaceAttribute(CImage.AT_RESLICER_INSTANCE_UID, reslicerInstanceUID);
            if (reslicerSliceStr != null) {
                try {
                    int slice = Integer.parseInt(reslicerSliceStr);
                    cimage.replaceAttribute(CImage.AT_RESLICER_SLICE, slice);
                } catch (NumberFormatException nfe) {
                }
                RxLogWriter.LOG.debug("StorageMsgIn:cdimageFromAttribList:Reslicer:" + reslicerInstanceUID + ":" + reslicerSliceStr);
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }

        // update CImage ImageInfo and XML Data
        updateImageAttributesFromPrivateTags(list, cimage);

        return cdimage;
    }

    /**
     * Update the image from the private image info and XML data tags, leaving out the
     * attributes that are taken from regular DICOM tags.
     *
     * @param list
     * @param cimage
     */
    private static void updateImageAttributesFromPrivateTags(AttributeList list, CImage cimage) {
        // Applies the private binary image-info block, then the private compressed XML data, to
        // the CImage. Any failure is logged and leaves the attributes already set from the DICOM
        // tags in place.
        try {
            Attribute iia = list.get(new AttributeTag(
                    DcmConstants.RX_PRIVATE_IMAGE_GROUP,
                    DcmConstants.RX_PRIVATE_IMAGE_INFO));

            byte[] iibytes = null;
            // The instanceof test also handles a missing attribute, leaving the bytes null.
            if (iia instanceof OtherByteAttribute) iibytes = ((OtherByteAttribute) iia).getByteValues();

            DicomAttributeConstructUtil.updateInfoFromImageInfoData(iibytes, cimage, null);
            Attribute xmlAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_IMAGE_XML_DATA));

            byte[] xmlData = null;
            if (xmlAttr instanceof OtherByteAttribute) xmlData = ((OtherByteAttribute) xmlAttr).getByteValues();

            if (xmlData != null && xmlData.length > 0) {
                // The removal set is a copy, so adding attribute type 101 does not change
                // CImage.DICOM_ATTRIBUTE_IDS. The listed types are stripped from the XML so that
                // its copies of those attributes are not applied to the image.
                Set<Integer> removeAttrIds = new HashSet<>(CImage.DICOM_ATTRIBUTE_IDS);
                removeAttrIds.add(101);
                byte[] modifiedXmlData = removeDicomAttributesFromXMLData(xmlData, removeAttrIds);
                DicomAttributeConstructUtil.updateImageFromXMLData(null, modifiedXmlData, cimage, null);
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
    }

    /**
     * Returns the first non-blank of acquisition, content and study date as an integer of its
     * digits, or 0 if all are blank. A non-numeric date throws NumberFormatException to the
     * caller.
     */
    public static int getDateForImage(AttributeList list) {
        String str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionDate);
        if (str == null || str.trim().length() < 1) {
            str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentDate);
        }
        if (str == null || str.trim().length() < 1) {
            str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyDate);
        }
        int date = 0;
        if ((str != null) && (str.length() > 0)) {
            date = Integer.parseInt(str);
        }
        return date;
    }

    /**
     * Returns the first non-blank of acquisition, content and study time as HHMMSS times 1000, or
     * 0 when absent or unparsable.
     */
    public static int getTimeForImage(AttributeList list) {
        String str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionTime);
        if (str == null || str.trim().length() < 1) {
            str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentTime);
        }
        if (str == null || str.trim().length() < 1) {
            str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyTime);
        }
        int time = 0;
        if ((str != null) && (str.length() > 0)) {
            try {
                // Only the first six characters are used. For example, "101530.123" gives 101530,
                // then 101530000. A value shorter than six characters throws inside the try and
                // leaves 0.
                time = Integer.parseInt(str.trim().substring(0, 6));
                time *= 1000;
            } catch (Exception e) {
            }
        }
        return time;
    }

    /**
     * Parses the tag's single string value and rounds it to thousandths. For example, "0.125"
     * gives 125 and "0.0999" gives 100. Missing or non-numeric values give 0.
     */
    private static int getPixelSize(AttributeList list, AttributeTag tag) {
        String str = Attribute.getSingleStringValueOrNull(list, tag);
        int pixelSize = 0;
        if (str != null) {
            try {
                double d = Double.parseDouble(str);
                pixelSize = (int) (d * 1000.0 + 0.5);
            } catch (Exception e) {
            }
        }
        return pixelSize;
    }

    /**
     * Shared functional groups are tried first; per-frame groups are consulted only when the
     * shared ones yield no spacing.
     */
    private static int getPixelSizeEnhCT(AttributeList list) {
        int pixelSize = getPixelSizeFromSequence((SequenceAttribute) list.get(TagFromName.SharedFunctionalGroupsSequence));
        if (pixelSize == 0)
            return getPixelSizeFromSequence((SequenceAttribute) list.get(TagFromName.PerFrameFunctionalGroupsSequence));
        return pixelSize;
    }

    /**
     * Scans the sequence items, and within each the PixelMeasuresSequence items. In one item, the
     * last spacing above 0.0001 wins, and the scan stops at the first item that gives a positive
     * size. Null input gives 0.
     */
    private static int getPixelSizeFromSequence(SequenceAttribute sa) {
        if (sa == null)
            return 0;
        int pixelSize = 0;
        Iterator it = sa.iterator();
        while (it.hasNext()) {
            SequenceItem item = (SequenceItem) it.next();
            AttributeList sqalist = item.getAttributeList();
            SequenceAttribute sapm = (SequenceAttribute) sqalist
                    .get(TagFromName.PixelMeasuresSequence);
            if (sapm != null) {
                Iterator itpm = sapm.iterator();
                while (itpm.hasNext()) {
                    SequenceItem itempm = (SequenceItem) itpm.next();
                    AttributeList sqalistpm = itempm.getAttributeList();
                    double d = Attribute.getSingleDoubleValueOrDefault(sqalistpm,
                            TagFromName.PixelSpacing, 0.0D);
                    if (d > 0.0001) {
                        pixelSize = (int) (d * 1000.0 + 0.5D);
                    }
                }
            }
            if (pixelSize > 0)
                break;
        }
        return pixelSize;
    }

    /**
     * Stores the first six ImageOrientationPatient values as row and column vectors joined with
     * semicolons, for example "1.0;0.0;0.0". With fewer than six values nothing is stored and a
     * debug line is logged.
     */
    private static void getPlanePositionVectors(CImage cimage, AttributeList list) {

        double[] pos = Attribute.getDoubleValues(list, TagFromName.ImageOrientationPatient);

        if ((pos != null) && (pos.length > 5)) {
            cimage.replaceAttribute(CImage.AT_3D_ORIENTATION_ROW_VECTOR, pos[0] + ";"
                    + pos[1] + ";" + pos[2]);
            cimage.replaceAttribute(CImage.AT_3D_ORIENTATION_COLUMN_VECTOR, pos[3] + ";"
                    + pos[4] + ";" + pos[5]);

        } else {
            RxLogWriter.LOG.debug("StorageMsgIn:getPlanePositionVectors:no position vectors in attr list");
        }
    }

    /**
     * Walks the per-frame groups and returns true when any positive z of ImagePositionPatient
     * exceeds the previous positive z, meaning z rises with frame index. For example, frames at z
     * 10 then 12 flip; 12 then 10 do not. It also stores plane orientation vectors along the way.
     */
    private static boolean getVerticalFlipEnhCT(CImage cimage, AttributeList list) {
        boolean flip = false;
        SequenceAttribute sa = (SequenceAttribute) list.get(TagFromName.PerFrameFunctionalGroupsSequence);
        if (sa == null) return false;
        double prevZ = -1.0;
        for (Iterator<?> it = sa.iterator(); it.hasNext(); ) {
            SequenceItem item = (SequenceItem) it.next();
            AttributeList sqalist = item.getAttributeList();
            SequenceAttribute saPP = (SequenceAttribute) sqalist.get(TagFromName.PlanePositionSequence);
            if (saPP != null) {
                for (Iterator<?> itPP = saPP.iterator(); itPP.hasNext(); ) {
                    SequenceItem itemPP = (SequenceItem) itPP.next();

                    AttributeList sqalistPP = itemPP.getAttributeList();
                    if (sqalistPP != null) {

                        Attribute a = sqalistPP.get(TagFromName.ImagePositionPatient);
                        if (a != null) {
                            try {
                                double[] pos = a.getDoubleValues();
                                if (pos != null) {
                                    double z = pos[2];
                                    // Non-positive z values neither trigger a flip nor update
                                    // prevZ, so frames at or below zero are ignored in the
                                    // comparison.
                                    if ((z > 0.0) && (prevZ > 0.0) && (z > prevZ)) {
                                        flip = true;
                                    }
                                    if (z > 0.0) prevZ = z;
                                }
                            } catch (Exception ee) {
                            }
                        }
                    }
                }
            }
            // Each frame's plane orientation is written in turn, so the last frame that has one
            // wins, unless the shared groups below also have it.
            saPP = (SequenceAttribute) sqalist.get(TagFromName.PlaneOrientationSequence);
            if (saPP != null) {

                parseImageOrientationPatient(cimage, saPP);
            }
        }

        // Shared orientation is applied after the per-frame one, so when present it overrides the
        // per-frame vectors.
        sa = (SequenceAttribute) list.get(TagFromName.SharedFunctionalGroupsSequence);
        if (sa != null) {
            for (Iterator<?> it = sa.iterator(); it.hasNext(); ) {
                SequenceItem item = (SequenceItem) it.next();
                AttributeList sqalist = item.getAttributeList();
                SequenceAttribute saPP = (SequenceAttribute) sqalist.get(TagFromName.PlaneOrientationSequence);
                if (saPP != null) {
                    parseImageOrientationPatient(cimage, saPP);

                }
            }
        }

        return flip;
    }

    /**
     * Writes orientation vectors from every item of a PlaneOrientationSequence; later items
     * overwrite earlier ones.
     */
    private static void parseImageOrientationPatient(CImage cimage, SequenceAttribute saPP2) {
        for (Iterator<?> itPP2 = saPP2.iterator(); itPP2.hasNext(); ) {
            SequenceItem itemPP2 = (SequenceItem) itPP2.next();
            AttributeList sqalistPP2 = itemPP2.getAttributeList();
            if (sqalistPP2 != null)
                getPlanePositionVectors(cimage, sqalistPP2);
        }
    }

    /**
     * Sets the z coordinate on the decoded image from the third ImagePositionPatient value, and
     * stores slice thickness as a double when it parses.
     */
    private static void getStandardCTParams(AttributeList list, CDecodedImage cdimage) {
        double[] pos = Attribute.getDoubleValues(list, TagFromName.ImagePositionPatient);
        CImage cimage = cdimage.getCImage();
        if ((pos != null) && (pos.length > 2)) {
            cdimage.setZCoord(pos[2]);
        }

        String s = Attribute.getSingleStringValueOrNull(list, TagFromName.SliceThickness);
        if (s != null) {
            try {
                double d = Double.valueOf(s);
                cimage.replaceAttribute(CImage.AT_SLICE_THICKNESS, d);
            } catch (Exception e) {
                RxLogWriter.LOG.debug("Invalid value for tag " + TagFromName.SliceThickness + " " + s);
            }
        }
        // CTDI
        String ctdivol = Attribute.getSingleStringValueOrNull(list, TagFromName.CTDIvol);
        // This replaces the CTDIvol stored earlier as a formatted double with the tag's own string
        // form.
        if (ctdivol != null) {
            cimage.replaceAttribute(CImage.AT_CTDI_VOL, ctdivol);
        }
    }

    /**
     * Private CT tags default to -1 when absent. Binning is kept only when positive, collimation
     * when zero or more, and weight bearing only when exactly 1.
     */
    private static void getPrivateCTParams(AttributeList list, CImage cimage) {
        int defaultValue = -1;

        int binning = Attribute.getSingleIntegerValueOrDefault(list, PmPrivateTags.Binning, defaultValue);
        if (binning > 0) cimage.replaceAttribute(CImage.AT_BINNING, binning);

        int collimation = Attribute.getSingleIntegerValueOrDefault(list, PmPrivateTags.Collimation, defaultValue);
        if (collimation >= 0) cimage.replaceAttribute(CImage.AT_COLLIMATION, collimation);

        int wb = Attribute.getSingleIntegerValueOrDefault(list, PmPrivateTags.WeigthBearing, defaultValue);
        if (wb == 1) cimage.replaceAttribute(CImage.AT_WEIGHT_BEARING, wb);

        String dlp = Attribute.getSingleStringValueOrNull(list, PmPrivateTags.DoseLengthProduct);
        if (dlp != null) cimage.replaceAttribute(CImage.AT_DOSE_LENGTH_PRODUCT, dlp);
    }

    /**
     * Finds the first ViewCodeSequence item that has a ViewModifierCodeSequence, then stores each
     * modifier's code value, so the last modifier item with a code wins.
     */
    private static void getMammoImageModuleAttributes(AttributeList list, CImage cimage) {
        SequenceAttribute saViewCode = (SequenceAttribute) list.get(TagFromName.ViewCodeSequence);
        if (saViewCode == null)
            return;
        SequenceAttribute saViewModifier = null;
        Iterator<?> it = saViewCode.iterator();
        while (it.hasNext()) {
            SequenceItem item = (SequenceItem) it.next();
            AttributeList sqalist = item.getAttributeList();
            if (sqalist == null) continue;
            saViewModifier = (SequenceAttribute) sqalist.get(TagFromName.ViewModifierCodeSequence);
            if (saViewModifier != null)
                break;
        }
        if (saViewModifier == null)
            return;
        for (it = saViewModifier.iterator(); it.hasNext(); ) {
            SequenceItem item = (SequenceItem) it.next();
            AttributeList sqalist = item.getAttributeList();
            if (sqalist == null) continue;
            String viewModifierCode = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.CodeValue);
            if (viewModifierCode != null)
                cimage.replaceAttribute(CImage.AT_VIEW_MODIFIER_CODE, viewModifierCode);
        }
    }

    /**
     * Builds a tooth mask from the anatomic structure codes. Codes that
     * DcmConstants.toothIndexByCode cannot map (index below 0) are skipped, and a missing sequence
     * gives mask 0.
     */
    private static int getToothMask(AttributeList list) {
        SequenceAttribute sa = (SequenceAttribute) list.get(TagFromName.PrimaryAnatomicStructureSequence);
        if (sa == null) return 0;
        SequenceItem item = null;
        Iterator it = sa.iterator();
        String codeValue = null;
        int index;

        // set tooth mask from dicom tag
        boolean[] selection = ToothMask.selectionFromToothMask(0); // all false
        // Duplicate codes set the same flag again, so the mask is unaffected by repeats.
        while (it.hasNext()) {
            item = (SequenceItem) it.next();
            AttributeList sqalist = item.getAttributeList();
            codeValue = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.CodeValue);
            if (codeValue != null) {
                index = DcmConstants.toothIndexByCode(codeValue);
                if (index >= 0) selection[index] = true;
            }
        }
        return ToothMask.makeToothMask(selection);
    }

    /**
     * Copies exposure, dose, detector and body part values into the CImage and calls setClean on
     * each attribute right after replacing it.
     */
    private static void getImageParams(AttributeList list, CImage cimage) {
        String s = Attribute.getSingleStringValueOrNull(list, TagFromName.KVP);
        if (s != null) {
            cimage.replaceAttribute(CImage.AT_VOLTAGE, s);
            ImageAttrib attrib = cimage.getAttrib(CImage.AT_VOLTAGE);
            attrib.setClean();
        }
        // Exposure time in ms is divided by 1000. For example, 250 is stored as "0.25".
        // ExposureTime is tried with the same scaling only when the ms value is absent or not
        // positive.
        double d = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ExposureTimeInms, -1.0D);
        if (d > 0.0D) {
            d /= 1000.0;
            s = Double.toString(d);
            cimage.replaceAttribute(CImage.AT_EXP_TIME, s);
            ImageAttrib attrib = cimage.getAttrib(CImage.AT_EXP_TIME);
            attrib.setClean();
        } else {
            d = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ExposureTime, -1.0D);
            if (d > 0.0D) {
                d /= 1000.0;
                s = Double.toString(d);
                cimage.replaceAttribute(CImage.AT_EXP_TIME, s);
                ImageAttrib attrib = cimage.getAttrib(CImage.AT_EXP_TIME);
                attrib.setClean();
            }
        }
        s = Attribute.getSingleStringValueOrNull(list, TagFromName.XRayTubeCurrent);
        if (s != null) {
            cimage.replaceAttribute(CImage.AT_CURRENT, s);
            ImageAttrib attrib = cimage.getAttrib(CImage.AT_CURRENT);
            attrib.setClean();
        }

        boolean old_version = false;
        boolean promax = false;
        s = Attribute.getSingleStringValueOrNull(list, TagFromName.SoftwareVersions);
        if ((s != null) && (s.startsWith("1."))) {
            old_version = true;
        }
        s = Attribute.getSingleStringValueOrNull(list, TagFromName.ManufacturerModelName);
        if ((s != null) && (s.toLowerCase().indexOf("promax") >= 0)) {
            promax = true;
        }

        // The fluoroscopy area dose product is preferred; the acquired image dose product is read
        // only when that is absent or not positive. An unparsable value counts as -1.
        d = Attribute.getSingleDoubleValueOrDefault(list,
                TagFromName.ImageAndFluoroscopyAreaDoseProduct, -1.0D);
        try {
            d = (d <= 0.0D) ? Double.valueOf(Attribute.getSingleStringValueOrDefault(list, TagFromName.AcquiredImageAreaDoseProduct, "-1")) : d;
        } catch (NumberFormatException nfe) {
            d = -1.0D;
        }

        if (d > 0.0D) {
            // The dose product is scaled by 100 and formatted with one decimal in Locale.US, so
            // the separator is always a dot. For example, 0.05 becomes "5.0".
            d *= 100.0;
            s = String.format(Locale.US, "%.1f", d);
            cimage.replaceAttribute(CImage.AT_DAP, s);
            ImageAttrib attrib = cimage.getAttrib(CImage.AT_DAP);
            attrib.setClean();
        }
        s = Attribute.getSingleStringValueOrNull(list, TagFromName.DetectorID);
        if (s != null) {
            cimage.replaceAttribute(CImage.AT_DETECTOR_ID, s);
            ImageAttrib attrib = cimage.getAttrib(CImage.AT_DETECTOR_ID);
            attrib.setClean();
        }
        s = Attribute.getSingleStringValueOrNull(list, TagFromName.BodyPartExamined);
        if (s != null) {
            cimage.replaceAttribute(CImage.AT_BODY_PART_EXAMINED, s);
            ImageAttrib attrib = cimage.getAttrib(CImage.AT_BODY_PART_EXAMINED);
            attrib.setClean();
        }
    }

    /**
     * Maps modality to the image type codes used in this class: IO gives 3, CT and multi-frame DX
     * give 5, DX gives 2, XC gives 4, and PX, unknown or null give 1.
     */
    private static int getImageTypeByModality(String modality, int width, int height, int frames, boolean hasthickness) {
        int type = 1;
        if (modality == null) return type;
        if (modality.equals("IO"))
            type = 3;
        else if (modality.equals("PX"))
            type = 1;
        else if (modality.equals("CT"))
            type = 5;
        else if ((modality.equals("DX")) && (frames > 1))
            type = 5;
        else if (modality.equals("DX"))
            type = 2;
        else if (modality.equals("XC"))
            type = 4;
        else if (modality.equals("SC")) {
            if ((frames > 1) || (hasthickness)) {
                type = 5;
            } else {
                // A single-frame SC image without thickness counts as type 1 only when both sides
                // exceed 1000 pixels. For example, 2000×1500 gives 1, while 800×600 gives 3.
                boolean is_xray = (width > 1000) & (height > 1000);
                if (is_xray)
                    type = 1;
                else
                    type = 3;
            }
        } else
            type = 1;
        return type;
    }

    /**
     * Splits a caret-separated name as last^first^middle^prefix^suffix into the Person.
     * String.split drops trailing empty parts, so "Last^" sets only the last name, and an empty
     * name sets the last name to "".
     */
    public static void parsePersonName(String name, Person person) {
        String[] persons = name.split("\\^");
        if (persons.length > 0) person.setLastName(persons[0]);
        if (persons.length > 1) person.setFirstName(persons[1]);
        if (persons.length > 2) person.setSecondName(persons[2]);
        // Prefix and suffix are cut to 64 and 10 characters before being stored.
        if (persons.length > 3) {
            String title = persons[3];
            final int max_title_length = 64;
            if (title.length() > max_title_length) {
                title = title.substring(0, max_title_length);
            }
            person.setTitle(title);
        }
        if (persons.length > 4) {
            String suffix = persons[4];
            final int max_suffix_length = 10;
            if (suffix.length() > max_suffix_length) {
                suffix = suffix.substring(0, max_suffix_length);
            }
            person.setNameSuffix(suffix);
        }
    }

    /**
     * Decompresses the XML, checks it, decodes it into a CImageContent, and drops the attributes
     * whose type is in attrIds. It re-encodes and recompresses only if something was removed;
     * otherwise the original compressed bytes are returned unchanged.
     */
    private static byte[] removeDicomAttributesFromXMLData(byte[] xmlData, Set<Integer> attrIds) {
        byte[] modifiedXMLData = null;

        byte[] ucXmlData = DicomAttributeConstructUtil.decompress(xmlData);
        // The content check runs before XMLDecoder sees the data, so rejected content throws
        // IllegalArgumentException and no objects are built from it.
        checkXMLContent(ucXmlData);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(ucXmlData);
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
        // The cast assumes the first decoded object is a CImageContent; any other type throws
        // ClassCastException to the caller's catch block.
        CImageContent content = (CImageContent) decoder.readObject();
        decoder.close();
        LinkedList<ImageAttrib> attribs = content.getImageAttribs();
        LinkedList<ImageAttrib> removeAttribs = new LinkedList<ImageAttrib>();
        for (ImageAttrib attrib : attribs) {
            if (attrIds.contains(attrib.getAttribType())) {
                removeAttribs.add(attrib);
            }
        }
        if (!removeAttribs.isEmpty()) {
            attribs.removeAll(removeAttribs);
            content.setImageAttribs(attribs);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            XMLEncoder e = new XMLEncoder(new BufferedOutputStream(outputStream));
            e.writeObject(content);
            e.close();
            modifiedXMLData = DicomAttributeConstructUtil.compress(outputStream
                    .toByteArray());
        }
        return modifiedXMLData != null ? modifiedXMLData : xmlData;
    }

    /**
     * Element names allowed by checkXMLContent, covering the XMLEncoder root, object, method and
     * value elements.
     */
    private static final Set<String> XML_ALLOWED_TAGS = new HashSet<>(Arrays.asList(
            "java", "object", "void", "array", "null", "string", "char", "byte", "short",
            "int", "long", "float", "double", "boolean", "true", "false"));

    /**
     * Fully qualified class names accepted in a class attribute, in addition to any class under
     * the sellemex package prefix.
     */
    private static final Set<String> XML_ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
            "java.beans.XMLDecoder", "java.lang.String", "java.lang.Integer", "java.lang.Long",
            "java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
            "java.lang.Boolean", "java.lang.Character", "java.util.LinkedList", "java.util.ArrayList",
            "java.util.Vector", "java.util.HashMap", "java.util.Hashtable", "java.util.HashSet",
            "java.util.Date", "java.awt.Point", "java.awt.Rectangle", "java.awt.Color",
            "java.awt.Dimension", "solmetra.typesg.Person", "torrotor.renderer.RendPreset",
            "int", "long", "short", "byte", "char", "float", "double", "boolean"));

    /**
     * Method names accepted in a method attribute of the encoded XML.
     */
    private static final Set<String> XML_ALLOWED_METHODS = new HashSet<>(Arrays.asList(
            "add", "put", "set", "get", "getField", "valueOf"));

    /**
     * Refuses XMLDecoder data that holds anything beyond the program's own beans, plain values and
     * collections, as written by XMLEncoder.
     *
     * @param data the XML data
     * @throws IllegalArgumentException if the data is not XML or holds another element, class or method
     */
    public static void checkXMLContent(byte[] data) {
        // Parses the bytes as XML with DOCTYPE declarations disallowed, then checks every element
        // in document order. The first element that fails a check throws IllegalArgumentException,
        // and parse errors are wrapped in the same exception.
        NodeList nodes;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getElementsByTagName("*");
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XML data", e);
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Element el = (Element) nodes.item(i);
            String cls = el.getAttribute("class");
            String method = el.getAttribute("method");
            // An element is refused for any of these: a tag outside the list, a non-empty class
            // attribute neither under sellemex nor in the class list, a non-empty method attribute
            // outside the method list, or a property attribute equal to "class". Absent attributes
            // read as empty strings and pass.
            if (!XML_ALLOWED_TAGS.contains(el.getTagName())
                    || (!cls.isEmpty() && !cls.startsWith("sellemex.") && !XML_ALLOWED_CLASSES.contains(cls))
                    || (!method.isEmpty() && !XML_ALLOWED_METHODS.contains(method))
                    || "class".equals(el.getAttribute("property"))) {
                throw new IllegalArgumentException("Unsupported XML element: " + el.getTagName());
            }
        }
    }
}
