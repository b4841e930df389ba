/*
 * Declares named AttributeTag constants, each a fixed group and element pair, on top of those
 * inherited from PixelMed's TagFromName, so the project reaches all its tags through one class.
 * The constants are built once when the class loads and are shared by every user. A constant named
 * like one in the superclass hides the inherited one when reached through this class, so both must
 * give the same group and element. The list runs in ascending group and element order, which keeps
 * a duplicate easy to spot when a tag is added.
 */
package com.lansazo.dicom;

import com.pixelmed.dicom.AttributeTag;

/**
 * The named attribute tags the project uses. It extends PixelMed's TagFromName (every tag there
 * is reachable through this class as well) with the tags of the standard data dictionary that
 * the PixelMed build on this system leaves out of TagFromName; group and element are those of
 * PixelMed's DicomDictionary.StandardDictionary.
 */
public class TagFromName extends com.pixelmed.dicom.TagFromName {

	/**
	 * Only the static constants are meant to be used, so no instance can be made from outside the
	 * class.
	 */
	private TagFromName() {
	}

	/**
	 * Group 0x0000 tags belong to DIMSE command sets rather than to data sets; Event Type ID and
	 * Action Type ID select the event or action of N-EVENT-REPORT and N-ACTION messages.
	 */
	public static final AttributeTag CommandGroupLength = new AttributeTag(0x0000,0x0000);
	public static final AttributeTag EventTypeID = new AttributeTag(0x0000,0x1002);
	public static final AttributeTag ActionTypeID = new AttributeTag(0x0000,0x1008);
	/**
	 * Group 0x0002 is file meta information, written ahead of the data set in a DICOM file.
	 */
	public static final AttributeTag ReceivingApplicationEntityTitle = new AttributeTag(0x0002,0x0018);
	/**
	 * These three are the attributes the standard gives Storage Commitment requests and results.
	 */
	public static final AttributeTag TransactionUID = new AttributeTag(0x0008,0x1195);
	public static final AttributeTag FailureReason = new AttributeTag(0x0008,0x1197);
	public static final AttributeTag FailedSOPSequence = new AttributeTag(0x0008,0x1198);
	public static final AttributeTag PatientBirthName = new AttributeTag(0x0010,0x1005);
	/**
	 * Group 0x0018 acquisition attributes describing the X-ray exposure, tube, filter, positioner
	 * and detector.
	 */
	public static final AttributeTag KVP = new AttributeTag(0x0018,0x0060);
	public static final AttributeTag ExposureTime = new AttributeTag(0x0018,0x1150);
	public static final AttributeTag XRayTubeCurrent = new AttributeTag(0x0018,0x1151);
	public static final AttributeTag ImageAndFluoroscopyAreaDoseProduct = new AttributeTag(0x0018,0x115e);
	public static final AttributeTag FilterType = new AttributeTag(0x0018,0x1160);
	public static final AttributeTag FocalSpots = new AttributeTag(0x0018,0x1190);
	public static final AttributeTag PositionerType = new AttributeTag(0x0018,0x1508);
	public static final AttributeTag DetectorType = new AttributeTag(0x0018,0x7004);
	public static final AttributeTag FilterMaterial = new AttributeTag(0x0018,0x7050);
	/**
	 * These hold tube current, exposure time and exposure in other units than the tags above, so a
	 * reader cannot assume one is present because the other is.
	 */
	public static final AttributeTag XRayTubeCurrentInuA = new AttributeTag(0x0018,0x8151);
	public static final AttributeTag ExposureModulationType = new AttributeTag(0x0018,0x9323);
	public static final AttributeTag ExposureTimeInms = new AttributeTag(0x0018,0x9328);
	public static final AttributeTag XRayTubeCurrentInmA = new AttributeTag(0x0018,0x9330);
	public static final AttributeTag ExposureInmAs = new AttributeTag(0x0018,0x9332);
	public static final AttributeTag ConstantVolumeFlag = new AttributeTag(0x0018,0x9333);
	public static final AttributeTag FluoroscopyFlag = new AttributeTag(0x0018,0x9334);
	/**
	 * CT dose index and the code sequence of the phantom it refers to.
	 */
	public static final AttributeTag CTDIvol = new AttributeTag(0x0018,0x9345);
	public static final AttributeTag CTDIPhantomTypeCodeSequence = new AttributeTag(0x0018,0x9346);
	/**
	 * Dose area product of the acquired image and the sequence that identifies its irradiation
	 * event.
	 */
	public static final AttributeTag AcquiredImageAreaDoseProduct = new AttributeTag(0x0018,0x9473);
	public static final AttributeTag IrradiationEventIdentificationSequence = new AttributeTag(0x0018,0x9477);
	public static final AttributeTag ImagesInAcquisition = new AttributeTag(0x0020,0x1002);
	/**
	 * Relationship and sign are read together: the sign tells in which direction pixel values move
	 * as X-ray intensity changes.
	 */
	public static final AttributeTag PixelIntensityRelationship = new AttributeTag(0x0028,0x1040);
	public static final AttributeTag PixelIntensityRelationshipSign = new AttributeTag(0x0028,0x1041);
	/**
	 * Group 0x0040 scheduled and performed procedure step attributes, as carried by worklist query
	 * responses and performed procedure step messages.
	 */
	public static final AttributeTag ScheduledProtocolCodeSequence = new AttributeTag(0x0040,0x0008);
	public static final AttributeTag ScheduledProcedureStepID = new AttributeTag(0x0040,0x0009);
	public static final AttributeTag ScheduledProcedureStepSequence = new AttributeTag(0x0040,0x0100);
	public static final AttributeTag ReferencedNonImageCompositeSOPInstanceSequence = new AttributeTag(0x0040,0x0220);
	public static final AttributeTag PerformedStationAETitle = new AttributeTag(0x0040,0x0241);
	public static final AttributeTag PerformedStationName = new AttributeTag(0x0040,0x0242);
	public static final AttributeTag PerformedProcedureStepEndDate = new AttributeTag(0x0040,0x0250);
	public static final AttributeTag PerformedProcedureStepEndTime = new AttributeTag(0x0040,0x0251);
	public static final AttributeTag PerformedProcedureStepStatus = new AttributeTag(0x0040,0x0252);
	public static final AttributeTag PerformedProcedureTypeDescription = new AttributeTag(0x0040,0x0255);
	public static final AttributeTag ScheduledStepAttributesSequence = new AttributeTag(0x0040,0x0270);
	public static final AttributeTag PerformedProcedureStepDiscontinuationReasonCodeSequence = new AttributeTag(0x0040,0x0281);
	/**
	 * Exposure count and the per-exposure dose sequence of a performed procedure step.
	 */
	public static final AttributeTag TotalNumberOfExposures = new AttributeTag(0x0040,0x0301);
	public static final AttributeTag ExposureDoseSequence = new AttributeTag(0x0040,0x030e);
	public static final AttributeTag PerformedSeriesSequence = new AttributeTag(0x0040,0x0340);
	public static final AttributeTag RequestedProcedurePriority = new AttributeTag(0x0040,0x1003);
	/**
	 * Group 0x0060 histogram attributes; each Histogram Sequence item gives the bin count, the
	 * first and last bin values and the bin width.
	 */
	public static final AttributeTag HistogramSequence = new AttributeTag(0x0060,0x3000);
	public static final AttributeTag HistogramNumberOfBins = new AttributeTag(0x0060,0x3002);
	public static final AttributeTag HistogramFirstBinValue = new AttributeTag(0x0060,0x3004);
	public static final AttributeTag HistogramLastBinValue = new AttributeTag(0x0060,0x3006);
	public static final AttributeTag HistogramBinWidth = new AttributeTag(0x0060,0x3008);
	public static final AttributeTag HistogramExplanation = new AttributeTag(0x0060,0x3010);
	/**
	 * Groups 0x2000, 0x2010, 0x2020 and 0x2110 belong to print management: film session, film box,
	 * image box and printer attributes in that order.
	 */
	public static final AttributeTag NumberOfCopies = new AttributeTag(0x2000,0x0010);
	public static final AttributeTag PrintPriority = new AttributeTag(0x2000,0x0020);
	public static final AttributeTag ImageDisplayFormat = new AttributeTag(0x2010,0x0010);
	public static final AttributeTag FilmOrientation = new AttributeTag(0x2010,0x0040);
	public static final AttributeTag FilmSizeID = new AttributeTag(0x2010,0x0050);
	public static final AttributeTag MagnificationType = new AttributeTag(0x2010,0x0060);
	public static final AttributeTag SmoothingType = new AttributeTag(0x2010,0x0080);
	public static final AttributeTag BorderDensity = new AttributeTag(0x2010,0x0100);
	public static final AttributeTag EmptyImageDensity = new AttributeTag(0x2010,0x0110);
	public static final AttributeTag ReferencedFilmSessionSequence = new AttributeTag(0x2010,0x0500);
	public static final AttributeTag ReferencedImageBoxSequence = new AttributeTag(0x2010,0x0510);
	public static final AttributeTag ImageBoxPosition = new AttributeTag(0x2020,0x0010);
	public static final AttributeTag RequestedImageSize = new AttributeTag(0x2020,0x0030);
	public static final AttributeTag BasicGrayscaleImageSequence = new AttributeTag(0x2020,0x0110);
	public static final AttributeTag PrinterName = new AttributeTag(0x2110,0x0030);
}
