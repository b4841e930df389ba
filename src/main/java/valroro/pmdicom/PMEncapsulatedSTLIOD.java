/*
 * Builds a DICOM Encapsulated 3D model object from an STL or PLY byte payload and sends it to a
 * remote AE with a C-STORE. It also converts a received object back into a CImage carrying a
 * surface overlay. The usual send path is sendEncapsulatedSTL, then updateNecessaryUIDs, then
 * createSTLBytes or createPLYBytes, then createAndSendEncapsulated3dModel, which records a DICOM
 * activity, calls getAttributeLists and opens an association for PMStorageSOPClassSCU.
 * getAttributeLists fills one shared AttributeList through a chain of module setters, and it stops
 * at the first setter that returns false. The setters in this class log their own failure and mark
 * the activity finished with status 9, so callers only propagate false. Smaller helpers map file
 * extensions to MIME types and generate missing Study, Series, Instance and Frame of Reference
 * UIDs in place on the CImage.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DateTimeAttribute;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.lansazo.utils.RxDBLogWriter;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.pmnetwork.PMAssociationFactory;
import valroro.service.DcmImage;
import valroro.tools.DicomTools;

import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.PLYObjectJ3D;
import sellemex.tools.STLObjectJ3D;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;

/**
 * Every member is static and the class holds no mutable state, so concurrent sends share only the
 * settings and proxies passed in.
 */
public class PMEncapsulatedSTLIOD {
	
	/**
	 * Model type codes accepted by both sendEncapsulatedSTL overloads; only MT_STL and MT_PLY map
	 * to a MIME type there, so MT_OBJ or any other value makes those methods return false before
	 * anything is sent.
	 */
	public static final int MT_STL = 1;
	public static final int MT_PLY = 2;
	public static final int MT_OBJ = 3;
	
	/**
	 * These strings are written verbatim into MIMETypeOfEncapsulatedDocument and compared with
	 * equals() in parseCImageFromBytes, so received values must match exactly, case included.
	 */
	public static final String MIME_STL = "model/stl";
	public static final String MIME_PLY = "model/ply";
	public static final String MIME_OBJ = "model/obj";
	/**
	 * MIME_OBJ and MIME_PRO are only produced by getMimeTypeFromFilename; no overlay parser or
	 * byte writer in this class handles them.
	 */
	public static final String MIME_PRO = "model/pro";

	/** SOP Class UID of the Encapsulated STL storage */
	public static final String SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.104.3";
	/**
	 * The same value goes into the activity record and into the Modality attribute, so the logged
	 * activity and the sent dataset always agree.
	 */
	public static final String FORCED_MODALITY = "M3D";
	
	/************************************************
	 * PMEncapsulatedSTLIOD
	 * Creates and sends EncapsulatedSTL IOD to the given CDicomAE location.
	 * Creates an Activity record to the database and updates it when finished.
	 * It returns true, if create&send was successful
	 * Note:
	 * 	CPatient needed for DicomActivity
	 *  CImage must have valid studyInstanceUID if CStudy is null
	 *  Input (byte[] modelData) is the 3D model file of the given mime type
	 *  Input CImage is used as attribute holder
	 ************************************************
	 */
    public static boolean createAndSendEncapsulated3dModel( CDicomAe calledAe,
    		                                                String callingAETitle, CPatient cpatient, CStudy cstudy, 
                                                            CImage cimage, boolean biAnnotation,
                                                            String mimeType, byte []modelData,
                                                            IRomexisProxy loggingProxy) {
    	// Read before the study check because it is both the fallback identifier when cstudy is
    	// null and the study key attached to every log message below; it is null when cimage is
    	// null.
    	String studyInstanceUID = cimage != null ? cimage.getStringAttrib( CImage.AT_STUDY_INSTANCE_UID ) : null;
    	
        // 1. Check CStudy for dcm modules
        if (cstudy == null) {
   		    // A missing CStudy is only a warning; the send continues as long as the image itself
   		    // carries a study UID.
   		    RxDBLogWriter.writeLogMsg( loggingProxy,
                                       "PMEncapsulatedSTLIOD.createEncapsulatedSTL(): " +
		            		           "Warning: CStudy instance is null",
                                       1, null, studyInstanceUID );

    		// Aborting here happens before any activity row is inserted, so this failure leaves
    		// only a log message.
    		if (studyInstanceUID == null) {
    	        RxDBLogWriter.writeLogMsg( loggingProxy,
                                           "PMEncapsulatedSTLIOD.createEncapsulatedSTL(): " +
    			            			   "Study Instance UID is null",
                                           4, null, studyInstanceUID );
   		        return false;
    		}
        }

        // 2. Set activity
        CDicomActivity cact = DcmImage.createDicomActivity( "C-STORE (STL)",
                                                            callingAETitle, calledAe,
                                                            "127.0.0.1",
                                                            0, 1, cimage,
                                                            cpatient, 1);
        // Modality and SOP class are set before the insert so the stored record already carries
        // them.
        cact.setImageModality( FORCED_MODALITY );
        cact.setSOPClassUID( DicomTools.getSOPClassNameByUID( SOP_CLASS_UID ) );

        cact = DcmImage.insertDicomActivity( cact, loggingProxy );

        // 3. Get attribute lists for modules
        HashSet<String> setOfSOPClassUIDs = new HashSet<String>();
        setOfSOPClassUIDs.add( SOP_CLASS_UID );

        // getAttributeLists receives the inserted activity, so a failing setter can close it with
        // status 9 before null comes back here.
        AttributeList []atl = getAttributeLists( cpatient,
                                                 cact, loggingProxy,
                                                 cstudy, cimage, biAnnotation,
                                                 studyInstanceUID,
                                                 mimeType, modelData);
        if ( atl == null ) {
            // getAttributeLists updated the activity
            return false;
        }

        // 4. Send
        RxDBLogWriter.writeLogMsg( loggingProxy, "Encapsulated STL created. Sending...",
                                   2, cact, studyInstanceUID );

        // Send Association
        MultipleInstanceTransferStatusHandler multipleInstanceTransferStatusHandler = null;

        // The calling AE title doubles as the move originator, and -1 is passed as the originator
        // message ID; both are handed to the SCU unchanged.
        String moveOriginatorApplicationEntityTitle = callingAETitle;
        int moveOriginatorMessageID = -1;
        // Receive and send buffers are each 64 * 1024 = 65536 bytes, wrapped in Optional because
        // the factory takes them as optional overrides.
        int receiveBufferSize = 64 * 1024;
        int sendBufferSize = 64 * 1024;

        Association association = null;
        try {
            // The proposed presentation contexts cover only the Encapsulated STL SOP class, with
            // the called AE's own transfer syntaxes.
            association =
                    PMAssociationFactory.createNewAssociationInitiator( calledAe,
                                                                        callingAETitle,
                                                                        getPresentationContexts(calledAe),
                                                                        null,
                                                                        Optional.of( receiveBufferSize ),
                                                                        Optional.of( sendBufferSize ) );

            // No method is called on scu after construction; reaching the next line without an
            // exception is what counts as a successful send.
            PMStorageSOPClassSCU scu = new PMStorageSOPClassSCU( association,
                                                                 atl,
                                                                 multipleInstanceTransferStatusHandler,
                                                                 moveOriginatorApplicationEntityTitle,
                                                                 moveOriginatorMessageID );

            RxDBLogWriter.writeLogMsg( loggingProxy, "Encapsulated STL sent successfully.",
                                       2, cact, studyInstanceUID );

            // Status 8 is written on success and 9 on every failure path in this class, so the
            // activity always ends in one of these two codes once it has been inserted.
            DcmImage.updateActivityFinished( 8, cact, loggingProxy );

        } catch (Exception e1) {
            // Any exception from association setup or transfer lands here, so network and DICOM
            // errors are reported the same way, with the exception message appended.
            String msg = "PMEncapsulatedSTLIOD.createEncapsulatedSTL(): - Failed to send Encapsulated STL to AE";
            RxDBLogWriter.writeLogMsg( loggingProxy, msg + ": " + e1.getMessage(),
                                       4, cact, studyInstanceUID );

            DcmImage.updateActivityFinished( 9, cact, loggingProxy );
            return false;
        }
        return true;
	}
	
	/********************************************
	 * getAttributeLists
	 * Prepares and returns DICOM (sub)elements of given parameters
	 * Note:
	 *  Must have patient object for patient specific values 
	 *  Other Patient Names and Other Patient IDs are removed from the list
	 ********************************************
	 */
	public static AttributeList[] getAttributeLists(CPatient cpatient, CDicomActivity cact, 
			                                         IRomexisProxy loggingProxy,
             CStudy cstudy, CImage cimage, boolean biAnnotation, String studyInstanceUID,
             String mimeType, byte []data) { 
		
		// One AttributeList collects every module; it is keyed by tag, so a later put with the
		// same tag replaces the earlier value, as setSOPCommonList can do for
		// SpecificCharacterSet.
		AttributeList al = new AttributeList();

		// 0. SpecificCharacterSet
		// needed in building other modules
	    int savedCSet = RxSettings.getGN( RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1 );
        // The charset setting defaults to code 1 when unset and is mapped to a DICOM defined term
        // before being stored.
        String val = StorageMsgOut.getCharSetByRxCode( savedCSet );
        SpecificCharacterSet scs = null;
        try {
		    // The charset attribute is stored first because scs is built from it and the General
		    // Study module needs scs to encode its text values.
		    al.put( DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.SpecificCharacterSet, val, "SpecificCharacterSet" ) );
			// If either step throws DicomException the catch below swallows it, scs stays null,
			// and the remaining modules are still built.
			scs = new SpecificCharacterSet( Attribute.getStringValues(al, TagFromName.SpecificCharacterSet ) );
	    } catch( DicomException e) { }

		// 1. Create Patient Module
        if (!DicomModuleConstructUtil.setPatientModuleList( al, cpatient, cact, loggingProxy, studyInstanceUID ))
        	return null;
        
		// 2. Create General Study Module
        if (! DicomModuleConstructUtil.setGeneralStudyModuleList( al, cstudy, cimage,
                                                                  scs, cact, loggingProxy,
                                                                  studyInstanceUID ))
        	return null;
        
        // 3. Create Encapsulated Document Series Module
        if (! setEncapsulatedDocumentSeriesList( cimage, al, cact, loggingProxy, studyInstanceUID ))
        	return null;
        
        // 4. Frame of Reference Module
        if (! setFrameOfReferenceList( cimage, al, cact, loggingProxy, studyInstanceUID ))
        	return null;
        
        // 5. Enhanced General Equipment Module
        if (! DicomModuleConstructUtil.setEnhancedGeneralEquipmentModuleList( al, cimage, cact,
                                                                              loggingProxy, studyInstanceUID ))
        	return null;
        
        // 6. Encapsulated Document Module
        if (! setEncapsulatedDocumentList( biAnnotation,
                                           mimeType,
                                           data,
                                           al, cact, loggingProxy, studyInstanceUID ))
        	return null;
        
        // 7. Manufacturing 3D Model ... Measurement units code sequence
        if (! setManufacturing3DModelList( cimage, al, cact, loggingProxy, studyInstanceUID ))
        	return null;
        // 8. SOP Common
        if (! setSOPCommonList( cimage, al, cact, loggingProxy, studyInstanceUID ))
        	return null;

        // Remove lists
   		al.remove(TagFromName.OtherPatientNames);
   		// Both tags are removed after every module has run, so any values the patient module put
   		// in are never sent; remove on an absent tag does nothing.
   		al.remove(TagFromName.OtherPatientIDs);

   		// The SCU takes an array of datasets; this object always contributes exactly one.
   		AttributeList[] atl = new AttributeList[1];
   		atl[0] = al;
   		
		return atl;
	}

       /* Encapsulated Document Series Module
        *
        * SeriesInstanceUID must exist in cimage
        *
        * Modality = M3D, hardcoded
		* Series Instance UID from cimage
		* Series Number = 1
		*/
    private static boolean setEncapsulatedDocumentSeriesList( CImage cimage,
                                                              AttributeList al,
                                                              CDicomActivity act,
                                                              IRomexisProxy loggingProxy,
                                                              String studyInstanceUID ) {
    	// Kept outside the try only so it is in scope; on success it holds the UID just written
    	// into the list.
    	String seriesInstanceUID = null;
        try {
            // Modality is put before the null checks, so it lands in the list even when this step
            // fails; the list is then thrown away by getAttributeLists.
            al.put( DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.Modality, FORCED_MODALITY, "Modality" ) );
            // Missing inputs are thrown into this method's own catch so they share the single
            // logging and activity-closing path.
            if (cimage == null)
        	   throw new Exception("CImage not available not defined");
    		 // Series Instance UID
    		seriesInstanceUID = cimage.getStringAttrib( CImage.AT_SERIES_INSTANCE_UID );
            if (seriesInstanceUID == null)
             	    throw new Exception("Series Instance UID not defined");
    		al.put( DicomModuleConstructUtil.createUidAttribute( TagFromName.SeriesInstanceUID, seriesInstanceUID, "SeriesInstanceUID" ) );
    		// Series number is always 1, since each send produces a single-instance series.
    		al.put( DicomModuleConstructUtil.createIntegerStringAttribute( TagFromName.SeriesNumber, 1, "SeriesNumber" ) );
        } catch (Exception e) {
	    	// Logging and closing the activity are skipped when no proxy is given, but false is
	    	// returned in both cases.
	    	if (loggingProxy != null) {
	    	   String msg = "PMEncapsulatedSTLIOD.createEncapsulated3dModel: " +
	    			       "Failed to create Encapsulated Document Series tags";
	           RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, act, studyInstanceUID);
	           DcmImage.updateActivityFinished( 9, act, loggingProxy );
	    	}
	    	return false;
        }
        return true;
    }
    
    /*
     * FRAME OF REFERENCE
     * Module Description
		 * Identifier for a frame of reference.
		 * Sets cimage's Frame of Reference UID attribute to AL 
		 * and PositionReferenceIndicator as empty
		 */
    private static boolean setFrameOfReferenceList(CImage cimage, AttributeList al,
    		             CDicomActivity act, IRomexisProxy loggingProxy,
                         String studyInstanceUID) {
        // Declared outside the try so it stays in scope for the checks that follow.
        String frameUID = null;
    	try {
    	 	// Frame of Reference UID
    		if (cimage == null)
    	 	    throw new Exception("CImage not available not defined");
    		// A missing frame UID is fatal here, which is why populateNecessaryUIDs creates one
    		// before a send.
    		frameUID = cimage.getStringAttrib( CImage.AT_FRAME_OF_REFERENCE_UID );
            if (frameUID == null)
         	    throw new Exception("FrameUID not defined");
    		
    		al.put( DicomModuleConstructUtil.createUidAttribute( TagFromName.FrameOfReferenceUID, frameUID, "FrameOfReferenceUID" ) );
    		// Position Reference Indicator is written with an empty value, so the attribute is
    		// present but carries no text.
    		al.put( DicomModuleConstructUtil.createLongStringAttribute( TagFromName.PositionReferenceIndicator, "", "PositionReferenceIndicator" ) );
    	} catch (Exception e) {
    		// As in the series setter, the log and status 9 update happen only when a proxy is
    		// given.
    		if (loggingProxy != null) {
                String msg = "PMEncapsulatedSTLIOD.createEncapsulated3dModel: " +
 			                 "Failed to create Frame of Reference tags";
                RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, act, studyInstanceUID);
                DcmImage.updateActivityFinished( 9, act, loggingProxy );	    			
    		}
    		return false;
    	}
    	return true;
    }
    
       /* Encapsulated Document module in TAG ORDER
        * Instance Number = "1"
        * Content Date = RxTimeTools.getDateInt
        * Content Time = RxTimeTools.getTimeInt
        * Acquisition Date/Time = ""
        * Burned In Annotation = YES/NO
        * Document Title = EMPTY
        * Concept Name Code Seq = EMPTY
        * MIME Type of Encapsulated Document = given mime type
        * Encapsulated Document = the model file bytes
        */    
    private static boolean setEncapsulatedDocumentList( boolean biAnnotation,
                                                        String mimeType,
                                                        byte []data,
                                                        AttributeList al,
                                                        CDicomActivity act,
                                                        IRomexisProxy loggingProxy,
                                                        String studyInstanceUID ) {

    	// Content date and time are taken at build time, so they record when the dataset was
    	// assembled, not when the model was captured.
    	try {
	        // (0020,0013) Instance Number
			al.put( DicomModuleConstructUtil.createIntegerStringAttribute( TagFromName.InstanceNumber, 1, "InstanceNumber" ) );
        	// (0008,0023) Content Date, current date
			al.put( DicomModuleConstructUtil.createDateAttribute( TagFromName.ContentDate, RxTimeTools.getDateInt(),
                                                                  "ContentDate" ) );
			// (0008,0033) Content Time, current time
			al.put( DicomModuleConstructUtil.createTimeAttribute( TagFromName.ContentTime, RxTimeTools.getTimeInt(),
                                                                  "ContentTime" ) );
			// (0008,002A) - DT - Acquisition date time, empty
			al.put( createDateTimeAttribute( TagFromName.AcquisitionDateTime, "", "AcquisitionDateTime" ) );
			// CS - Burned In Annotation, Yes or No
			if (biAnnotation)
	   			al.put( DicomModuleConstructUtil.createCodeStringAttribute( TagFromName.BurnedInAnnotation, "YES", "BurnedInAnnotation" ) );
			else
	   			al.put( DicomModuleConstructUtil.createCodeStringAttribute( TagFromName.BurnedInAnnotation, "NO", "BurnedInAnnotation" ) );

			// (0042,0010) DocumentTitle is string not sequence, empty 
			al.put( DicomModuleConstructUtil.createShortTextAttribute( TagFromName.DocumentTitle, "", "DocumentTitle" ) );
			// Concept Name Code Sequence, empty
			SequenceAttribute ccsSeq = new SequenceAttribute( TagFromName.ConceptNameCodeSequence );
			// The sequence is added with no items, so the attribute is present but empty.
			al.put( ccsSeq );

			// (0042,0012) - LO - mime-type of Encapsulated Document
			al.put( DicomModuleConstructUtil.createLongStringAttribute( TagFromName.MIMETypeOfEncapsulatedDocument,
                                                                        mimeType,
                                                                        "MIMETypeOfEncapsulatedDocument" ) );
			// (0042,0011) - OB - the actual model file in binary format
			al.put( DicomModuleConstructUtil.createOtherByteAttribute( TagFromName.EncapsulatedDocument,
                                                                       data, "EncapsulatedDocument" ) );
	    } catch (Exception e) {
	    	// Failure handling mirrors the series setter: the log and status 9 update happen only
	    	// when a proxy is present.
	    	if (loggingProxy != null) {
	    	   String msg = "PMEncapsulatedSTLIOD.createEncapsulated3dModel: " +
	    			       "Failed to create Encapsulated Document tags";
	           RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 4, act, studyInstanceUID);
	           DcmImage.updateActivityFinished( 9, act, loggingProxy );
	    	}
	    	return false;
	    }
    	return true;
    }

    private static boolean setManufacturing3DModelList( CImage cimage,
                                                        AttributeList al,
                                                        CDicomActivity act,
                                                        IRomexisProxy loggingProxy,
                                                        String studyInstanceUID ) {

    	// Unlike the earlier setters there is no explicit cimage null check; a null image raises a
    	// NullPointerException at getStringAttrib, which the catch below turns into a false
    	// return.
    	try {
    		/*****************************************
    		 * Manufacturing 3D Model Module
    		 * 1. Measurement Units Code Sequence - mm
    		 * 2. (0070,0081) - LO - ContentDescription, if the image has a comment
    		 * *******************************************
	    	 */
    		SequenceAttribute measurementUnitSeq = new SequenceAttribute( TagFromName.MeasurementUnitsCodeSequence );
    		// The single sequence item states the model's units as millimetres, using the UCUM
    		// coding scheme with code value and meaning both set to mm.
    		AttributeList val = new AttributeList();
    		val.put( DicomModuleConstructUtil.createShortStringAttribute(TagFromName.CodeValue, "mm", "CodeValue" ) );
   			val.put( DicomModuleConstructUtil.createShortStringAttribute( TagFromName.CodingSchemeDesignator, "UCUM", "CodingSchemeDesignator" ) );
   			val.put( DicomModuleConstructUtil.createLongStringAttribute( TagFromName.CodeMeaning, "mm", "CodeMeaning" ) );
   			measurementUnitSeq.addItem( val );
			al.put( measurementUnitSeq );
			// The default argument makes description non-null, so only emptiness has to be
			// checked.
			String description = cimage.getStringAttrib( CImage.AT_IMAGE_COMMENTS, "" );
   			// Content Description is written only for a non-empty comment; parseCImageFromBytes
   			// reads this tag first when restoring the image comment.
   			if (! description.isEmpty()) {
   				LongStringAttribute descAttr =
   						           DicomModuleConstructUtil.createLongStringAttribute( TagFromName.ContentDescription,
                                                                                       description,
                                                                                       "ContentDescription" );
   				al.put( descAttr );   				
   			}
	    } catch (Exception e) {
	    	String msg = "PMEncapsulatedSTLIOD.createEncapsulated3dModel: " +
	    			     "Failed to create Manufacturing 3D Model tags";
    	    // This setter logs and finishes the activity without checking loggingProxy for null.
    	    RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 
	    			                  4, act, studyInstanceUID);
    	    DcmImage.updateActivityFinished( 9, act, loggingProxy );
	    	return false;
	    }
    	return true;
    }

	private static boolean setSOPCommonList( CImage cimage,
                                             AttributeList al,
                                             CDicomActivity act,
                                             IRomexisProxy loggingProxy,
                                             String studyInstanceUID ) {
		
		try {
			/*****************************************
    		 * SOP Common
    		 * SOP Class UID fixed
    		 * SOP Instance UID from CImage attr.
    		 * Spec Char Set (uses current)
    		 * *******************************************
	    	 */    		
			al.put( DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPClassUID, SOP_CLASS_UID, "SOPClassUID" ) );
			// With no instance UID the default empty string is written as the SOP Instance UID; on
			// the sendEncapsulatedSTL path populateNecessaryUIDs has already filled it.
			String sopInstanceUID = cimage.getStringAttrib( CImage.AT_IMAGE_INSTANCE_UID, "" );
			al.put( DicomModuleConstructUtil.createUidAttribute( TagFromName.SOPInstanceUID, sopInstanceUID, "SOPInstanceUID" ) );
			
			// The charset setting is read again here, with the same default of 1 as in
			// getAttributeLists.
			int savedCSet = RxSettings.getGN( RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1 );
	        String encoding = StorageMsgOut.getCharSetByRxCode( savedCSet );
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(new String[] {encoding});
			LongStringAttribute scsAttribute = new LongStringAttribute( TagFromName.SpecificCharacterSet, specificCharacterSet );
			// The list entry from step 0 is replaced only when this attribute reports a single
			// non-null value; otherwise the earlier SpecificCharacterSet stays.
			if(scsAttribute != null && scsAttribute.getSingleStringValueOrNull() != null)
				 al.put( scsAttribute );
		} catch (Exception e) {
	    	String msg = "PMEncapsulatedSTLIOD.createEncapsulated3dModel: " +
	    			     "Failed to create Manufacturing 3D Model tags";
    	    // Failure handling matches the manufacturing setter: log, status 9, return false, with
    	    // no proxy null check.
    	    RxDBLogWriter.writeLogMsg(loggingProxy, msg + ": " + e.getMessage(), 
    	    		                  4, act, studyInstanceUID);
    	    DcmImage.updateActivityFinished( 9, act, loggingProxy );
	    	return false;
	    }
		return true;		
	}

    /**
     * Create Date Time Attribute for a dicom attribute, setting its value
     * @param tag The dicom attribute tag
     * @param value value of the attribute
     * @param tagName attribute name
     * @return The new Date Time attribute
     * @throws Exception
     */
    private static DateTimeAttribute createDateTimeAttribute( AttributeTag tag,
                                                              String value,
                                                              String tagName) throws Exception {
    	try {
       	   // The value is added with addValue on a fresh attribute, so an empty string gives an
       	   // attribute with one empty value.
       	   DateTimeAttribute attr = new DateTimeAttribute( tag );
       	   attr.addValue(value);
       	   return attr;
    	} catch (Exception e) {
		   // The log uses the readable name with the tag when a name is given, else only the tag's
		   // string form.
		   String tagString = (tagName == null ? tag.toString() : tagName + " " + tag);     		
    	   String msg = "PMEncapsulatedSTLIOD: Failed to set DateTime value for tag " + tagString;
    	   RxLogWriter.LOG.debug( msg + ": " + e.getMessage() );    		
    		// The exception is rethrown after logging so the caller's catch still logs at its own
    		// level and closes the activity.
    		throw e;
    	}	            	
	}

	/**
	 * Creates a CImage object based on the contents of input bytes
	 * 
	 * @param al 
	 * @param stlData 
	 * @param cpatient
	 * @return
	 */
    public static CImage parseCImageFromBytes(AttributeList al, byte[] stlData, CPatient cpatient) {

    	// The MIME type attribute must be present: al.get returns null for an absent tag, and
    	// calling a method on that null throws.
    	String mimeType = al.get( TagFromName.MIMETypeOfEncapsulatedDocument ).getSingleStringValueOrEmptyString();
        ImageInfo imageInfo = new ImageInfo();
    	// cpatient and its person must be non-null; the new image is bound to that person's ID.
    	imageInfo.setPatientID( cpatient.getPerson().getPersonID() );

    	imageInfo.setImageType( CImage.TYPE_SURFACE_SCAN );
    	imageInfo.setImageSubType( CImage.IST_SURFACE_SCAN_GENERIC );

        imageInfo.setBitDepth( 8 );
        // Only STL and PLY set an image format; for any other MIME type the format stays unset and
        // no overlay is parsed.
        if (mimeType.equals( MIME_STL )) {
        	imageInfo.setImageFormat( "stl" );
        } else if (mimeType.equals( MIME_PLY )) {
        	imageInfo.setImageFormat( "ply" );
        }
        imageInfo.setImageSource( 6 );

        CImage cimage = null;
        LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
        
        // create basic data
        cimage = new CImage( imageInfo, null );
        cimage.setImageParams( imageParams );
        cimage.setImageInfo( imageInfo );

        // The SOP Instance UID is optional; an empty value leaves the image without an instance
        // UID attribute.
        String sopInstanceUID = Attribute.getSingleStringValueOrEmptyString( al, TagFromName.SOPInstanceUID );
        if (!sopInstanceUID.isEmpty()) {
        	cimage.replaceAttribute( CImage.AT_IMAGE_INSTANCE_UID, sopInstanceUID );
        }
        
        // Series, study and frame UIDs are required, and the method returns null at the first one
        // missing, even though the image is already partly filled.
        String seriesInstanceUID = Attribute.getSingleStringValueOrNull( al, TagFromName.SeriesInstanceUID );
        if (seriesInstanceUID == null )
        	return null;
		cimage.replaceAttribute( CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID );

        String studyInstanceUID = Attribute.getSingleStringValueOrNull( al, TagFromName.StudyInstanceUID );
        if (studyInstanceUID == null )
        	return null;
        cimage.replaceAttribute( CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID );

		String frameUID = Attribute.getSingleStringValueOrNull( al, TagFromName.FrameOfReferenceUID );
		if (frameUID == null)
			return null;
		cimage.replaceAttribute( CImage.AT_FRAME_OF_REFERENCE_UID, frameUID );

		// comment has priority: CONTENT_DESCRIPTION -> STUDY_COMMENTS -> SERIES_DESCRIPTION
		String comments = Attribute.getSingleStringValueOrNull( al, TagFromName.ContentDescription );
		if (comments != null && comments.length() > 0) {
			cimage.replaceAttribute( CImage.AT_IMAGE_COMMENTS, comments );
		} else {
			comments = Attribute.getSingleStringValueOrNull( al, TagFromName.StudyComments );
			if (comments != null && comments.length() > 0) {
				cimage.replaceAttribute( CImage.AT_IMAGE_COMMENTS, comments );
			} else {
				comments = Attribute.getSingleStringValueOrNull( al, TagFromName.SeriesDescription );
				if (comments != null && comments.length() > 0) {
					cimage.replaceAttribute( CImage.AT_IMAGE_COMMENTS, comments );
				}
			}
		}

        // Manufacturer and model name are copied only when non-empty, so absent tags leave the
        // image attributes unset.
        String manufacturer = Attribute.getSingleStringValueOrEmptyString( al, TagFromName.Manufacturer );
        if (!manufacturer.isEmpty()) {
        	cimage.replaceAttribute( CImage.AT_MANUFACTURER, manufacturer );
        }

        String manufacturerModelName = Attribute.getSingleStringValueOrEmptyString( al, TagFromName.ManufacturerModelName );
        if (!manufacturerModelName.isEmpty()) {
        	cimage.replaceAttribute( CImage.AT_MANUFACTURER_MODEL, manufacturerModelName );
        }

        CSurfaceOverlay so = null;
        // The parser is chosen by the same MIME comparison as the format above; for other types so
        // stays null and is still added below.
        if (mimeType.equals( MIME_STL )) {
        	so = setSTLSurfaceOverlay( getSTLObject(stlData) );
        } else if (mimeType.equals( MIME_PLY )) {
        	so = setPLYSurfaceOverlay( getPLYObject(stlData) );
        }
    	// The overlay list is replaced by a fresh list, so the returned image holds exactly the
    	// one entry added next.
    	cimage.setCSurfaceOverlays( new LinkedList<CSurfaceOverlay>() );
    	cimage.addSurfaceOverlay( so );

    	return cimage;
    }
	
    public static STLObjectJ3D getSTLObject(byte[] stlData) {
        // The STL bytes are parsed with a white colour; the boolean is passed through to
        // STLObjectJ3D unchanged.
        STLObjectJ3D stlo = new STLObjectJ3D( stlData, new Color(255, 255, 255), true );
        return stlo;
    }

    public static PLYObjectJ3D getPLYObject(byte[] plyData) {
        // The bytes are decoded to text with the platform default charset before being parsed as
        // PLY.
        PLYObjectJ3D plyo = PLYObjectJ3D.parsePLYFromString( new String(plyData) );
        return plyo;
    }

	public static CSurfaceOverlay setSTLSurfaceOverlay(STLObjectJ3D stlObject) {
		SurfaceOverlay surfaceOverlay = new SurfaceOverlay();
		// Both STL and PLY overlays use overlay type 4.
		surfaceOverlay.setOverlayType( 4 );
		CSurfaceOverlay cSurfaceOverlay = new CSurfaceOverlay( surfaceOverlay );

		// createGeometry runs first so that getIndices and the float vertex array read below are
		// filled from the parsed vertices.
		stlObject.createGeometry( stlObject.getVerticesPoint3f() );

		cSurfaceOverlay.setAllIndices( stlObject.getIndices() );
		cSurfaceOverlay.setVertices( stlObject.getVerticesPoint3f() );
		// The vertices are stored twice, as Point3f objects and as a flat float array.
		cSurfaceOverlay.setVerticesF( stlObject.getVerticesF() );

		return cSurfaceOverlay;
	}

	public static CSurfaceOverlay setPLYSurfaceOverlay(PLYObjectJ3D plyObject) {
		SurfaceOverlay surfaceOverlay = new SurfaceOverlay();
		surfaceOverlay.setOverlayType( 4 );
		CSurfaceOverlay cSurfaceOverlay = new CSurfaceOverlay( surfaceOverlay );

		// Unlike the STL path, colours, normals and texture coordinates are copied as well, so a
		// PLY overlay can keep per-vertex appearance.
		cSurfaceOverlay.setAllIndices( plyObject.getIndices() );
		cSurfaceOverlay.setVertices( plyObject.getVertices() );
		cSurfaceOverlay.setVerticesF( plyObject.getVertices3f() );
		cSurfaceOverlay.setSurfaceColorsF( plyObject.getColors() );
		cSurfaceOverlay.setNormalsF( plyObject.getNormalsF() );
		cSurfaceOverlay.setTexCoordsF( plyObject.getTextureCoordinates() );

		return cSurfaceOverlay;
	}

	/*
	 * Parses cimage's mime type parameter from its imagetype-, subtype-attributes
	 * or from cimage's main path attribute's filename
	 */
    public static String parseObjectMimeFromImage(CImage cimage) {
        // A null image gives a null MIME type rather than an exception.
        if (cimage == null)
        	return null;

        String mimeType = null;
        int imageType = cimage.getImageType();
        int imageSubType = cimage.getImageSubType();

        // Image type 8 with subtype 151 means STL whatever the path says; any other image falls
        // back to the file extension of its image path, or null if there is no path.
        if (imageType == 8 && imageSubType == 151) {
        	mimeType = MIME_STL;
        } else if (cimage.getAttrib( CImage.AT_IMAGE_PATH ) != null) {
        	String path = cimage.getAttrib( CImage.AT_IMAGE_PATH ).getStringValue();
        	mimeType = getMimeTypeFromFilename( path );
        }
        
        return mimeType;
    }

    public static String getMimeTypeFromFilename(String path) {
    	if (path != null) {
    		// Matching is a case-insensitive suffix test; for example "Scan.PLY" lowercases to end
    		// in ".ply" and gives MIME_PLY, while "scan.stl.bak" matches nothing and gives null.
    		if (path.toLowerCase().endsWith( ".stl" )) {
    			return MIME_STL;
    		} else if (path.toLowerCase().endsWith( ".obj" )) {
    			return MIME_OBJ;
    		} else if (path.toLowerCase().endsWith( ".ply" )) {
    			return MIME_PLY;
    		} else if (path.toLowerCase().endsWith( ".pro" )) {
    			return MIME_PRO;
    		}
    	}
		return null;
	}

    public static boolean populateNecessaryUIDs(CImage cimage) {
    	// Passing null makes the full overload use a throwaway list, so callers get only the
    	// boolean.
    	return populateNecessaryUIDs( cimage, null );
    }

    /*
     * Checks that external cimage has all necessary UIDs (Study-, Series-, Image-, FrameOfReference Instance UIDs)
     * as attributes defined. Will update the cimage info params, if any new UIDs generated. Logging or telling the
     * imaging proxy to update image, is outside the scope of this function
     * 
     * @param cimage, external
     * @param newAttributes, external or NULL. a storage list for altered image attributes, can be later added to some
     * 	                     update list
     * @return true, if newAttributes is not empty (new UIDs added, requires updating to db)
     */
    public static boolean populateNecessaryUIDs(CImage cimage, List<ImageAttrib> newAttributes) {
    	// A local list is used when the caller passes none; cimage must be non-null, since the
    	// first check calls a method on it.
    	if (newAttributes == null)
    		newAttributes = new ArrayList<ImageAttrib>();

	  	// Each UID is checked on its own and an empty string counts as missing. For example, an
	  	// image with series, study and frame UIDs but no instance UID gets only an instance UID,
	  	// the list grows to 1, and the method returns true.
	  	if (cimage.getStringAttrib( CImage.AT_IMAGE_INSTANCE_UID, "" ).isEmpty()) {
			// create instance uid
    		sellemex.tools.DicomTools.generateImageInstanceUID( cimage );
    		// Each generated attribute is appended after being set, so the list holds the live
    		// attribute objects from the image, ready for a database update.
    		newAttributes.add( cimage.getAttrib( CImage.AT_IMAGE_INSTANCE_UID ) );
		}

	  	if (cimage.getStringAttrib( CImage.AT_SERIES_INSTANCE_UID, "" ).isEmpty()) {
			// create series instance uid
	  		cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, sellemex.tools.DicomTools.generateUID(1));
    		newAttributes.add( cimage.getAttrib( CImage.AT_SERIES_INSTANCE_UID ) );
		}

	  	if (cimage.getStringAttrib( CImage.AT_STUDY_INSTANCE_UID, "" ).isEmpty()) {
			// create study instance uid
	  		cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, sellemex.tools.DicomTools.generateUID(1));
    		newAttributes.add( cimage.getAttrib( CImage.AT_STUDY_INSTANCE_UID ) );
		}

	  	if (cimage.getStringAttrib( CImage.AT_FRAME_OF_REFERENCE_UID, "" ).isEmpty()) {
			// create frame of reference uid
	  		int cid = cimage.getImageID();
	  		if (cid == 0) {
	  			cid = Math.abs( (int)System.nanoTime() );
	  		}
	  		String frameUID = sellemex.tools.DicomTools.generateUID(cid);
	  		cimage.replaceAttribute( CImage.AT_FRAME_OF_REFERENCE_UID, frameUID );
    		newAttributes.add( cimage.getAttrib( CImage.AT_FRAME_OF_REFERENCE_UID ) );
		}

	  	// True only when at least one attribute was added, which includes any entries the caller's
	  	// list already held.
	  	return !newAttributes.isEmpty();
    }

    public static boolean isDICOMSupportedSurfaceObj(CImage cimage) {
    	if (cimage == null)
    		return false;

        // Any image of type 8 is accepted regardless of subtype or path.
        if (cimage.getImageType() == 8)
        	return true;

        if (cimage.getAttrib( CImage.AT_IMAGE_PATH ) == null)
        	return false;

        String path = cimage.getAttrib( CImage.AT_IMAGE_PATH ).getStringValue();
        // Paths ending in .obj or .pro are accepted too, although sendEncapsulatedSTL builds
        // payloads only for STL and PLY.
        return getMimeTypeFromFilename( path ) != null;
    }

    public static byte[] createSTLBytes(CImage cimage) {
    	if (cimage == null )
    		return null;
    	
    	// Only the first overlay in the full list is written, not the first active one; a null
    	// list, an empty list or a null first entry all give null.
    	LinkedList<CSurfaceOverlay> sos = cimage.getCSurfaceOverlays();
		CSurfaceOverlay so = null;

		if (sos == null || sos.isEmpty() || sos.getFirst() == null) {
			return null;
		}
		so = sos.getFirst();
		Point3f[] vertices = so.getVerticesAsPoint3f();

	    byte []bytes = null;
	    try {
	    	// Normals are passed as null, so the writer gets only vertices and triangle indices;
	    	// any writer exception becomes a null return.
	    	bytes = StlFileWriter.writeSTLtoBytes( vertices, null, so.getAllIndices() );
	    } catch (Exception e) {
	    	return null;
	    }
	    
	    return bytes;
    }

    public static byte[] createPLYBytes(CImage cimage) {
    	if (cimage == null )
    		return null;
    	
    	LinkedList<CSurfaceOverlay> sos = cimage.getCSurfaceOverlays();
		CSurfaceOverlay so = null;

		if (sos == null || sos.isEmpty() || sos.getFirst() == null) {
			return null;
		}
		so = sos.getFirst();

		// The PLY writer is loaded straight from the overlay; unlike createSTLBytes, exceptions
		// here are not caught and reach the caller.
		PLYObjectJ3D plyObj = new PLYObjectJ3D();
		plyObj.load( so );
	    byte []bytes = plyObj.getAsByteArray();
	    
	    return bytes;
    }

	/**
	 * Check that cimage has necessary UIDs (Instance UIDs) and, if any were
	 * generated, updates the image through the imaging proxy
	 *
	 * @param imagingProxy Proxy used for the update
	 * @param cimage External input
	 */
    public static void updateNecessaryUIDs(IImagingProxy imagingProxy, CImage cimage) {
    	// The proxy is called only when UIDs were generated; the caller's cimage already holds
    	// them because populateNecessaryUIDs changes it in place, and the image returned by the
    	// proxy only replaces this method's local parameter.
    	if (populateNecessaryUIDs( cimage )) {
    		try {
    			cimage = imagingProxy.updateImage( cimage );
    		} catch (Exception e) {
    			// Update failures are logged and not rethrown, so the send continues with the
    			// in-memory UIDs.
    			RxLogWriter.LOG.catching( e );
    		}
    	}
    }
    
    /**
	 * Creates up-to-date bytes from the first surface overlay and
	 * sends it as Encapsulated STL
	 *
	 * @param cimage    Source image
	 * @param cdicomAe  Destination dicom node
	 * @param cpatient  Patient
	 * @param cstudy    Study
	 * @param imagingProxy Optional, can be null
	 * @return true, if success(no exceptions)
	 */
    public static boolean sendEncapsulatedSTL( CImage cimage,
                                               int modelType,
                                               CDicomAe cdicomAe,
                                               String callingAeTitle,
                                               CPatient cpatient,
                                               CStudy cstudy,
                                               IImagingProxy imagingProxy) {
		if (cimage == null)
			return false;

		// UIDs must be filled before the attributes are built, otherwise the series and frame
		// setters fail and no dataset is made.
		updateNecessaryUIDs( imagingProxy, cimage );
    	String imageInstanceUID = cimage.getStringAttrib( CImage.AT_IMAGE_INSTANCE_UID, "" );
    	// When the first active overlay has no attribute of type 11, one is added holding the
    	// image instance UID and saved through the proxy; save errors are swallowed so they never
    	// block the send.
    	if (!imageInstanceUID.isEmpty() && !cimage.getActiveCSurfaceOverlays().isEmpty()) {
    		CSurfaceOverlay so = cimage.getActiveCSurfaceOverlays().get( 0 );
    		if (so.getSurfaceOverlayAttrib( 11 ) == null) {
    			SurfOverlayAttr attr = new SurfOverlayAttr();
    			attr.setAttribType( 11 );
    			attr.setStringValue( imageInstanceUID );

    			so.setSurfaceOverlayAttrib( attr );
    			try {
    				imagingProxy.upsertCSurfaceOverlay( cimage.getActiveCSurfaceOverlays().get( 0 ), false );
    			} catch (RemoteException e) {
    			} catch (Exception e) {}
    		}
    	}

    	byte []umarr = null;
    	String mimeType = null;

        // The payload is rebuilt from the current overlay data rather than from any stored file,
        // so the bytes match the geometry in memory.
        if (modelType == MT_STL) {
        	umarr = createSTLBytes( cimage );
        	mimeType = MIME_STL;
        } else if (modelType == MT_PLY) {
        	umarr = createPLYBytes( cimage );
        	mimeType = MIME_PLY;
        }
        // An unsupported model type or a failed serialisation returns false before any activity is
        // recorded.
        if (umarr == null || mimeType == null || mimeType.isEmpty())
        	return false;

		// Both overloads always send Burned In Annotation as NO.
		boolean biAnnotation = false;

		// The imaging proxy doubles as the logging proxy for activity and log records.
		boolean success = createAndSendEncapsulated3dModel( cdicomAe, callingAeTitle, cpatient,
                                                            cstudy,
                                                            cimage,	biAnnotation, mimeType, umarr,
                                                            imagingProxy );
		return success;
	}

     /**
	 * Sends provided bytes as Encapsulated STL
     *
     * @param cimage
     * @param modelType
     * @param rawData
     * @param cdicomAe
     * @param callingAeTitle
     * @param cpatient
     * @param cstudy
     * @param imagingProxy
     *
	 * @return true, if success(no exceptions)
	 */
    public static boolean sendEncapsulatedSTL( CImage cimage,
                                               int modelType,
                                               byte[] rawData,
                                               CDicomAe cdicomAe,
                                               String callingAeTitle,
                                               CPatient cpatient,
                                               CStudy cstudy,
                                               IImagingProxy imagingProxy) {
		if (cimage == null)
			return false;

    	// With no raw data the call is handed to the converting overload, so passing null bytes is
    	// the way to request conversion from the overlay.
    	if (rawData == null) {
    		// conversion
			return sendEncapsulatedSTL( cimage, modelType,
                                        cdicomAe,
                                        callingAeTitle, cpatient,
                                        cstudy,
                                        imagingProxy );
    	}
    	String mimeType = null;

        // UIDs are still completed here, but the overlay attribute stamping done by the other
        // overload is skipped.
        updateNecessaryUIDs( imagingProxy, cimage );

        // The MIME type comes only from modelType; rawData is sent as given, with no check that it
        // matches that format.
        if (modelType ==MT_STL) {
        	mimeType = MIME_STL;
        } else if (modelType == MT_PLY) {
        	mimeType = MIME_PLY;
        }
        if (mimeType == null || mimeType.isEmpty())
        	return false;

		boolean biAnnotation = false;

		boolean success = createAndSendEncapsulated3dModel( cdicomAe, callingAeTitle,
                                                            cpatient,
                                                            cstudy,
                                                            cimage,
											                biAnnotation, mimeType, rawData ,
                                                            imagingProxy);
		return success;
	}

    private static LinkedList<PresentationContext> getPresentationContexts(CDicomAe cDicomAe)
            throws NullPointerException, DicomNetworkException
    {
        // The set holds only the Encapsulated STL SOP class UID, so the association can negotiate
        // nothing else.
        Set<String> setOfSOPClassUIDs = new HashSet<String>();
        setOfSOPClassUIDs.add( SOP_CLASS_UID );

        // Transfer syntaxes come from the destination AE's configuration; a null cDicomAe raises
        // the declared NullPointerException, which createAndSendEncapsulated3dModel catches as a
        // send failure.
        return PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs,
                                                                               0,
                                                                               false,
                                                                               true,
                                                                               false,
                                                                               cDicomAe.getTransferSyntaxes(true));
    }
}
