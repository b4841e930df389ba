/*
 * Builds DICOM-style UID strings by joining a fixed root, a date, a time and an identifier with
 * dots, and keeps the table of transfer syntax UIDs indexed by the TS_ constants. The three UID
 * builders that take date and time share the static counter m_Cnt, which supplies a distinguishing
 * number where no other one is given. Each of them makes the result an even number of characters
 * by adding a "0". generateImageInstanceUID gets a number from the image, passes it to generateUID
 * and writes the result back into the image.
 */
package sellemex.tools;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

public class DicomTools {
	/** 1.2.840.10008.1.2*/
	public static final int TS_ImplicitVRLittleEndianID = 0;
	/** 1.2.840.10008.1.2.1*/
	public static final int TS_ExplicitVRLittleEndianID = 1;
	/** 1.2.840.10008.1.2.2*/
	public static final int TS_ExplicitVRBigEndianID = 2;
	/** 1.2.840.10008.1.2.1.99*/
	public static final int TS_DeflatedExplicitVRLittleEndianID = 3;
	/** 1.3.6.1.4.1.5962.300.1*/
	public static final int TS_PixelMedBzip2ExplicitVRLittleEndian = 4;
	/** 1.2.840.10008.1.2.4.70*/
	public static final int TS_JPEGProcess14SV1TransferSyntax = 5;
	
	/** Transfer syntax UID strings, indexed by the TS_ IDs above*/
	public static final String [] TRANSFER_SYNTAXES = new String[6]; 

	/** UID max length*/
	private static final int LEN_DICOM_UID = 64;
	
	/** Root of the generated UIDs*/
	private static final String PM_DICOM_UID_ROOT = "2.16.840.1.113669.632.10.";
	
	/** Initial instance UID*/
	public static final String PM_INIT_INSTANCE_UID = "2.16.840.1.113669.632.10.0.0.0";

	private static final String UID_SEPARATOR = ".";

	/**
	 * Counter shared by the UID builders: it starts at 1, each use increments it, and after 9999
	 * it wraps back to 1.
	 */
	private static short m_Cnt;
	
	static{
		TRANSFER_SYNTAXES[0] = "1.2.840.10008.1.2";
		TRANSFER_SYNTAXES[1] = "1.2.840.10008.1.2.1";
		TRANSFER_SYNTAXES[2] = "1.2.840.10008.1.2.2";
		TRANSFER_SYNTAXES[3] = "1.2.840.10008.1.2.1.99";
		TRANSFER_SYNTAXES[4] = "1.3.6.1.4.1.5962.300.1";
		TRANSFER_SYNTAXES[5] = "1.2.840.10008.1.2.4.70";
			m_Cnt = 1;
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private DicomTools(){
	}

	/** Generates UID starting from PM_DICOM_UID_ROOT */
	public static String generateUID( int constIdx ){
		RxDateTime dt = RxTimeTools.getRxDateTime();
		// LEN_DICOM_UID is only the starting capacity here; the buffer grows if the parts are
		// longer.
		StringBuffer sBuf = new StringBuffer(LEN_DICOM_UID);
		sBuf.append(PM_DICOM_UID_ROOT);
		// The result is root + date + "." + time + "." + constIdx + "." + counter, so calls with
		// the same date, time and constIdx differ only in the counter.
		sBuf.append(dt.m_Date);
		sBuf.append(UID_SEPARATOR); // .
		sBuf.append(dt.m_Time);
		sBuf.append(UID_SEPARATOR); // .
		sBuf.append(constIdx);
		sBuf.append(UID_SEPARATOR); // .
		sBuf.append(m_Cnt);
		// An odd total gets a trailing "0" that extends the counter's digits, e.g. counter 7
		// becomes "70" when the string had 41 characters.
		if( sBuf.length() % 2 != 0 ){ // MAKE LENGTH EVEN
			sBuf.append("0");
		}
			// The counter advances after being appended, so this UID carries the value from before
			// the increment.
			m_Cnt++;
			if( m_Cnt > 9999 ){
				m_Cnt = 1;
			}
		return(sBuf.toString());
	}
	
	
	/** Generate UID for a study series*/
	public static String generateStudySeriesUID( CStudy dicomSeries ){
		StringBuffer sBuf = new StringBuffer(LEN_DICOM_UID);
		sBuf.append(PM_DICOM_UID_ROOT);
		sBuf.append(dicomSeries.getStudy().getStudyDate());
		sBuf.append(UID_SEPARATOR); // .
		sBuf.append(dicomSeries.getStudy().getStudyTime());
		sBuf.append(UID_SEPARATOR); // .
		sBuf.append(dicomSeries.getStudy().getStudyID());
		// On odd length, a final '0' gets the counter inserted before it, e.g. study ID 120 with
		// counter 5 gives "...1250"; otherwise "0" is appended, and the counter is used and
		// advanced only in the first case.
		if( sBuf.length() % 2 != 0 ){ // MAKE LENGTH EVEN
			if( sBuf.charAt(sBuf.length() - 1) == '0'){
				sBuf.insert(sBuf.length() - 1, m_Cnt);
					m_Cnt++;
					if( m_Cnt > 9999 ){
						m_Cnt = 1;
					}
			}
			else{
				sBuf.append("0");
			}
		}
		return(sBuf.toString());
	}
	
	
	/** Generate UID for an image*/
	public static String generateImageInfoUID( ImageInfo imgInfo ){
		StringBuffer sBuf = new StringBuffer(LEN_DICOM_UID);
		sBuf.append(PM_DICOM_UID_ROOT);
		sBuf.append( Integer.toString(imgInfo.getImageDate()) );
		sBuf.append(UID_SEPARATOR); // .
		sBuf.append( Integer.toString(imgInfo.getImageTime()) );
		sBuf.append(UID_SEPARATOR); // .
		// An image ID of 0 is replaced by the shared counter, which then advances; nonzero IDs are
		// used as they are.
		if( imgInfo.getImageID() == 0 ){
			sBuf.append( m_Cnt );
			m_Cnt++;
			if( m_Cnt > 9999 ){
				m_Cnt = 1;
			}
		}
		else{
			sBuf.append( Integer.toString(imgInfo.getImageID()) );
		}
		if( sBuf.length() % 2 != 0 ){ // MAKE LENGTH EVEN
			sBuf.append("0");
		}
		return(sBuf.toString());
	}


	/** Generates a new instance UID from the digits of the image's string parameter,
	 * or from the ImageID if those give no number, and stores it in the image
	 **/ 
	public static String generateImageInstanceUID( CImage m_CImage) {
        int number = 0;
		String sinstance = m_CImage.getStringParam(500);
		if( sinstance != null) {
			StringBuffer sbuf = new StringBuffer(sinstance);
			boolean found = false;
			// strip all non-digit characters
			while( !found ) {
				found = true;
				int nfnd = -1;
				int len = sbuf.length();
				for ( int n = 0; n < len; n++ ) {
					char ch = sbuf.charAt(n);
					if ( !Character.isDigit(ch) ) {
						nfnd = n;
						break;
					}
				}
				if ( nfnd >= 0 ) {
					sbuf.deleteCharAt(nfnd);
					found = false;
				}
			}
			if ( sbuf.length() > 0 ) {
				try {
					number = Integer.parseInt(sbuf.toString());
				} catch (Exception ex){
					RxLogWriter.LOG.debug("getOrGenerateImageInstanceUID()\n"+ex);
				}
			}
		}
		// A null parameter, no digits, a value of 0 or a failed parse all fall back to the image
		// ID.
		if( number == 0){
			number = m_CImage.getImageID();
		}
		String sinstanceUID = DicomTools.generateUID(number);
		// The new UID replaces the image's instance UID attribute as well as being returned.
		m_CImage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, sinstanceUID);
		return sinstanceUID;
	}
	

	/**
	 * Appends "." and the marker to the given UID, adding a trailing "0" when the given UID's
	 * length is odd.
	 */
	public static String addConstantToUID( String origUID, int marker) {
		StringBuffer sBuf = new StringBuffer( origUID);
		sBuf.append(UID_SEPARATOR); // .
		sBuf.append(marker);
		if( origUID.length() % 2 != 0 ){
			sBuf.append("0");
		}
		return sBuf.toString();
	}

	
	/**
	 * Generates two UIDs, with constIdx 1234567891 and 11, and logs each one with its length.
	 */
	public static void main(String[] args) {

		String newUID = DicomTools.generateUID(1234567891);
			LOG_DEBUG(newUID);
			newUID = DicomTools.generateUID(11);
			LOG_DEBUG(newUID);
		
	}

	/**
	 * Logs the UID followed by " len " and its character count.
	 */
	private static void LOG_DEBUG(String uid) {
		RxLogWriter.LOG.debug(uid+" len "+uid.length());
	}
}
