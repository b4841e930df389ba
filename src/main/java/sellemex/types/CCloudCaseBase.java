/*
 * Holds one cloud transfer case as a CloudFileXML record plus the values derived from it: the case
 * password, the decrypted patient name and description, local date and time strings, a numeric
 * internal status with list visibility, per-kind lists of image IDs, and the parsed content
 * objects. The direction flags set in the constructor drive the rest: decryptAndParseViewValues
 * picks how the password is obtained, parseCaseStrings decrypts the display strings with it, and
 * deriveInternalStatus maps the server file status onto internalStatus, showOnList and the
 * obsolete flag. The password and the CloudCaseParams built during parsing must exist before
 * setEncryptedContentXML can decrypt the content file, which populateContentDataFromXml then
 * decodes into CloudContent3D and CloudContent.
 */
package sellemex.types;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.typesg.ImageInfo;

import solmetra.typesg.Person;

import valroro.pmdicom.StorageMsgIn;

/**
 * The base CloudCase class, as reference object. Based on CloudFileXML.
 * Only contains basic merge details, content data stored separately in CloudContent and CloudContent3D
 */
public class CCloudCaseBase extends CloudFileXML implements Serializable {

	private static final long serialVersionUID = 11L;

	/**
	 * Declared as a nested enum; nothing in this class reads it.
	 */
	public enum ModalityType {FILE_2D, FILE_2D_STACK, FILE_3D, CADCAM_FILE, BINARY_FILE, SEPARATE_SM_FILE, SMILEDESIGN_FILE, ORTHO_CASE}
	
	/**
	 * Numeric status computed by deriveInternalStatus from fileStatus and the direction flags;
	 * that method keeps a value of 30 for received cases in file status 4.
	 */
	int internalStatus = 0;
	boolean showOnList = false;
	/**
	 * After the main constructor exactly one of isReceivingCase and isSentCase is true; with the
	 * no-argument constructor both stay false, and decryptAndParseViewValues then marks the case
	 * obsolete.
	 */
	boolean isReceivingCase = false;
	boolean isSentCase = false;
	boolean m_caseObsolete = false;
	
	/**
	 * Display values filled by parseCaseStrings; they stay null when the encrypted source field is
	 * null or empty.
	 */
	String decPatientName;
	String decDescription;
	String createDateStr;
	String createTimeStr;
	
	String downloadDateStr;
	String downloadTimeStr;

	/**
	 * Rebuilt from encMethod on every parseCaseStrings call and created lazily by getCaseParams,
	 * so it can be null before either runs or while encMethod is not positive.
	 */
	CloudCaseParams caseParams;
	/**
	 * Each list holds image IDs of one kind, without duplicates when filled through the add
	 * methods; the setters and setValues can replace a list with a reference shared with another
	 * object.
	 */
	ArrayList<Integer> imageIDs2d = new ArrayList<Integer>();
	ArrayList<Integer> imageIDs3d = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsSTL = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsBinary = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsCADCAMcase = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsOrthoCase = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsSmileDesignCase = new ArrayList<Integer>();
	/**
	 * Case password derived in decryptAndParseViewValues and used to decrypt both the display
	 * strings and the content file.
	 */
	String transientCasePwd;
	
	Person patient;
	CloudContent3D content3D;
	CloudContent content;
	
	/**
	 * Byte size kept in step with the inherited fileSize, which is counted in units of 1024 bytes;
	 * see getPackageSizeBytes.
	 */
	long packageSizeBytes;
	long transferredBytes;
	
	/**
	 * Becomes true only when populateContentDataFromXml decodes at least one content object.
	 */
	boolean isContentParsingDone = false;
	boolean isLastCasePart = false;
	boolean isBwCompatible = false;

	public CCloudCaseBase() {	}
	
	/**
	 * When deriveValuesNow is false nothing is decrypted and internalStatus stays 0, so
	 * resetValues must be called later with the private key before display values or content
	 * decryption are usable.
	 */
	public CCloudCaseBase(CloudFileXML caseXml, boolean isReceivingCase,  String privateKey, boolean deriveValuesNow, String timezoneId) {
		super(caseXml);		
		
		this.isReceivingCase = isReceivingCase;
		this.isSentCase = !isReceivingCase;
		
		// The timezone from the XML wins; the argument only fills it when the XML had none, and it
		// is set before parsing because parseCaseStrings formats the dates with it.
		if ((this.timeZone == null || this.timeZone.isEmpty()) && timezoneId != null && !timezoneId.isEmpty()) {
			this.timeZone = timezoneId;
		}
				
		if (deriveValuesNow) {
			decryptAndParseViewValues(privateKey);
			// An obsolete case skips status derivation, so its internalStatus keeps its previous
			// value.
			if (!m_caseObsolete) {
				deriveInternalStatus();
			}
		}
	}	
	
	/**
	 * Most scalar fields are taken as they are, while the image ID lists, password, patient and
	 * content objects are taken only when the source has a non-empty or non-null value, so
	 * existing values survive a sparse source. The lists and objects are shared by reference, not
	 * copied.
	 */
	public void setValues(CCloudCaseBase baseCaseObj) {
		super.setValues(baseCaseObj);
		
		this.internalStatus = baseCaseObj.getInternalStatus();
		this.showOnList = baseCaseObj.isShowOnList();
		
		this.isReceivingCase = baseCaseObj.isReceivingCase;
		this.isSentCase = baseCaseObj.isSentCase;
		this.m_caseObsolete = baseCaseObj.m_caseObsolete;
		
		this.decPatientName = baseCaseObj.getDecPatientName();
		this.decDescription = baseCaseObj.getDecDescription();
		this.createDateStr = baseCaseObj.getCreateDateStr();
		this.createTimeStr = baseCaseObj.getCreateTimeStr();
	
		this.downloadDateStr = baseCaseObj.getDownloadDateStr();
		this.downloadTimeStr = baseCaseObj.getDownloadTimeStr();
	
		this.caseParams = baseCaseObj.getCaseParams();
		
		if (baseCaseObj.getImageIDs2d() != null && baseCaseObj.getImageIDs2d().size() > 0) {
			this.imageIDs2d = baseCaseObj.getImageIDs2d();
		}
		if (baseCaseObj.getImageIDs3d() != null && baseCaseObj.getImageIDs3d().size() > 0) {
			this.imageIDs3d = baseCaseObj.getImageIDs3d();
		}
		if (baseCaseObj.getImageIDsSTL() != null && baseCaseObj.getImageIDsSTL().size() > 0) {
			this.imageIDsSTL = baseCaseObj.getImageIDsSTL();
		}
		if (baseCaseObj.getImageIDsBinary() != null && baseCaseObj.getImageIDsBinary().size() > 0) {
			this.imageIDsBinary = baseCaseObj.getImageIDsBinary();
		}
		if (baseCaseObj.getImageIDsCADCAMcase() != null && baseCaseObj.getImageIDsCADCAMcase().size() > 0) {
			this.imageIDsCADCAMcase = baseCaseObj.getImageIDsCADCAMcase();
		}
		if (baseCaseObj.getImageIDsOrthoCase() != null && baseCaseObj.getImageIDsOrthoCase().size() > 0) {
			this.imageIDsOrthoCase = baseCaseObj.getImageIDsOrthoCase();
		}
		if (baseCaseObj.getImageIDsSmileDesignCase() != null && baseCaseObj.getImageIDsSmileDesignCase().size() > 0) {
			this.imageIDsSmileDesignCase = baseCaseObj.getImageIDsSmileDesignCase();
		}

		if (baseCaseObj.getTrasientCasePwd() != null) {
			this.transientCasePwd = baseCaseObj.getTrasientCasePwd();
		}
		if (baseCaseObj.getPatient() != null) {
			this.patient = baseCaseObj.getPatient();
		}
		if (baseCaseObj.getContent3D() != null) {
			this.content3D = baseCaseObj.getContent3D();
		}
		if (baseCaseObj.getContent() != null) {
			this.content = baseCaseObj.getContent();
		}		

		this.packageSizeBytes = baseCaseObj.getPackageSizeBytes();
		this.transferredBytes = baseCaseObj.getTransferredBytes();
		
		
		super.setValues(baseCaseObj);
	}
	
	
	/**
	 * Refreshes the inherited XML fields when caseXml is given, then recomputes password, display
	 * strings and status from the current state; passing null just re-runs the derivation.
	 */
	public void resetValues(CloudFileXML caseXml, String privateKey) {
		
		if (caseXml != null) {
			super.setValues(caseXml);
		}
		
		decryptAndParseViewValues(privateKey);
		if (!m_caseObsolete) {
			deriveInternalStatus();
		}
		
	}

	
	public void setTimezoneId(String timezoneId) {
		this.timeZone = timezoneId;
	}
	
	/**
	 * This is a global, derived status - It must be set from multiple fields in file data
	 */
	public int getInternalStatus() {
		return internalStatus;
	}
	
	/**
	 * Any other value is stored as given; after a 27 the field holds what deriveInternalStatus
	 * computes, or stays 27 when no branch there matches.
	 */
	public void setInternalStatus(int internalStatus) {
		this.internalStatus = internalStatus;
		// 27 requests re-deriving the status from the file status
		if (internalStatus == 27) {
			deriveInternalStatus();
		}
	}
	
	
	public String getDecPatientName() {
		return decPatientName;
	}

	public void setDecPatientName(String decPatientName) {
		this.decPatientName = decPatientName;
	}
	

	public boolean isCaseObsolete() {
		return m_caseObsolete;
	}

	public boolean isShowOnList() {
		return showOnList;
	}

	public void setShowOnList(boolean showOnList) {
		this.showOnList = showOnList;
	}

	@Override
	public void setFileStatus(int status) {
		// Every file status change recomputes internalStatus, showOnList and the obsolete flag.
		super.setFileStatus(status);
		deriveInternalStatus();
	}

	public String getDecDescription() {
		return decDescription;
	}

	public void setDecDescription(String decDescription) {
		this.decDescription = decDescription;
	}

	public String getCreateDateStr() {
		return createDateStr;
	}

	public void setCreateDateStr(String createDateStr) {
		this.createDateStr = createDateStr;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}

	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}

	
	public String getDownloadDateStr() {
		return downloadDateStr;
	}

	public void setDownloadDateStr(String downloadDateStr) {
		this.downloadDateStr = downloadDateStr;
	}

	public String getDownloadTimeStr() {
		return downloadTimeStr;
	}

	public void setDownloadTimeStr(String downloadTimeStr) {
		this.downloadTimeStr = downloadTimeStr;
	}

	public String getTrasientCasePwd() {
		return transientCasePwd;
	}

	public void setTrasientCasePwd(String trasientCasePwd) {
		this.transientCasePwd = trasientCasePwd;
	}

	public CloudCaseParams getCaseParams() {
		// Lazily built from encMethod; returns null while encMethod is zero or negative and no
		// params were set.
		if (caseParams == null && encMethod > 0) {
			caseParams = new CloudCaseParams(encMethod);
		}
		return caseParams;
	}

	public void setCaseParams(CloudCaseParams caseParams) {
		this.caseParams = caseParams;
		// Adopts the params' encryption method only when none is known, so an existing encMethod
		// is never overwritten.
		if (this.encMethod == 0) {
			this.encMethod = caseParams.getEncryptionMethod(); 
		}
	}

	public CloudContent3D getContent3D() {
		return content3D;
	}

	public void setContent3D(CloudContent3D content3d) {
		this.content3D = content3d;
	}

	public CloudContent getContent() {
		return content;
	}

	public void setContent(CloudContent content) {
		this.content = content;
	}

	public Person getPatient() {
		return patient;
	}

	public void setPatient(Person patient) {
		this.patient = patient;
	}

	/**
	 * Returns 0 when no patient is attached.
	 */
	public int getPatientId() {
		return patient != null ? patient.getPersonID() : 0;
	}

	
	public ArrayList<Integer> getImageIDs2d() {
		return imageIDs2d;
	}

	public void setImageIDs2d(ArrayList<Integer> imageIDs2d) {
		this.imageIDs2d = imageIDs2d;
	}

	public ArrayList<Integer> getImageIDs3d() {
		return imageIDs3d;
	}

	public void setImageIDs3d(ArrayList<Integer> imageIds) {
		this.imageIDs3d = imageIds;
	}

	public ArrayList<Integer> getImageIDsSTL() {
		return imageIDsSTL;
	}

	public void setImageIDsSTL(ArrayList<Integer> imageIDsSTL) {
		this.imageIDsSTL = imageIDsSTL;
	}

	public ArrayList<Integer> getImageIDsBinary() {
		return imageIDsBinary;
	}

	public void setImageIDsBinary(ArrayList<Integer> imageIDsBinary) {
		this.imageIDsBinary = imageIDsBinary;
	}	

	public ArrayList<Integer> getImageIDsCADCAMcase() {
		return imageIDsCADCAMcase;
	}

	public void setImageIDsCADCAMcase(ArrayList<Integer> imageIDsCADCAMcase) {
		this.imageIDsCADCAMcase = imageIDsCADCAMcase;
	}

	public ArrayList<Integer> getImageIDsOrthoCase() {
		return imageIDsOrthoCase;
	}

	public void setImageIDsOrthoCase(ArrayList<Integer> imageIDsOrthoCcase) {
		this.imageIDsOrthoCase = imageIDsOrthoCcase;
	}

	public ArrayList<Integer> getImageIDsSmileDesignCase() {
		return imageIDsSmileDesignCase;
	}

	public void setImageIDsSmileDesignCase(ArrayList<Integer> imageIDsSmileDesignCase) {
		this.imageIDsSmileDesignCase = imageIDsSmileDesignCase;
	}

	public long getPackageSizeBytes() {
		// Falls back to fileSize times 1024 when no byte count is set, so a fileSize of 3 gives
		// 3072; a non-zero result is kept, so later fileSize changes do not alter it, while a zero
		// fileSize leaves it 0 and is retried on the next call.
		if (this.packageSizeBytes == 0) {
			this.packageSizeBytes = (long) this.fileSize * 1024;
		}
		return packageSizeBytes;
	}

	public void setPackageSizeBytes(long packageSizeBytes) {
		this.packageSizeBytes = packageSizeBytes;
		// Back-fills fileSize only when it is zero, using integer division: 5000 bytes gives a
		// fileSize of 4.
		if (this.fileSize == 0) {
			this.fileSize = (int) (packageSizeBytes / 1024);
		}
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	public void setTransferredBytes(long transferredBytes) {
		this.transferredBytes = transferredBytes;
	}

	public boolean isContentParsingDone() {
		return isContentParsingDone;
	}

	public void add2dImage(ImageInfo imInfo) {
		// Null infos and IDs already in the list are ignored; the contains check is linear in the
		// list size. The add methods below follow the same rule for their own lists.
		if (imInfo != null && !imageIDs2d.contains(imInfo.getImageID())) {
			imageIDs2d.add(imInfo.getImageID());
		}
	}
	
	public void add3dImageId(ImageInfo imInfo) {
		if (imInfo != null && !imageIDs3d.contains(imInfo.getImageID())) {
			imageIDs3d.add(imInfo.getImageID());
		}
	}

	public void addSTLImage(ImageInfo imInfo) {
		if (imInfo != null && !imageIDsSTL.contains(imInfo.getImageID())) {
			imageIDsSTL.add(imInfo.getImageID());
		}
	}
	
	public void addBinaryFile(ImageInfo imInfo) {
		if (imInfo != null && !imageIDsBinary.contains(imInfo.getImageID())) {
			imageIDsBinary.add(imInfo.getImageID());
		}
	}

	public void addCADCAMFile(ImageInfo imInfo) {
		if (imInfo != null && !imageIDsCADCAMcase.contains(imInfo.getImageID())) {
			imageIDsCADCAMcase.add(imInfo.getImageID());
		}
	}
	
	public void addOrthoFile(ImageInfo imInfo) {
		if (imInfo != null && !imageIDsOrthoCase.contains(imInfo.getImageID())) {
			imageIDsOrthoCase.add(imInfo.getImageID());
		}
	}

	public void addSmileDesignFile(ImageInfo imInfo) {
		if (imInfo != null && !imageIDsSmileDesignCase.contains(imInfo.getImageID())) {
			imageIDsSmileDesignCase.add(imInfo.getImageID());
		}
	}
	
	public boolean isReceivingCase() {
		return isReceivingCase;
	}

	public boolean isSentCase() {
		return isSentCase;
	}
	
	public boolean isLastCasePart() {
		return isLastCasePart;
	}

	public void setLastCasePart(boolean isLastCasePart) {
		this.isLastCasePart = isLastCasePart;
	}

	public boolean isBwCompatible() {
		return isBwCompatible;
	}

	public void setBwCompatible(boolean isBwCompatible) {
		this.isBwCompatible = isBwCompatible;
	}

	/**
	 * For a received case the password comes from filePW, decrypted with the private key when the
	 * file type marks it as encrypted, and is left untouched when the key or filePW is null or
	 * filePW equals None ignoring case; for a sent case it is generated from the key, file name
	 * and encMethod.
	 */
	public void decryptAndParseViewValues(String privateKey) {
		
		boolean isElinkPackage = CloudTools.isElinkPackage(fileType);
		
		if (isReceivingCase) {

			if (privateKey != null && filePW != null && filePW.compareToIgnoreCase("None") != 0) {
				if (CloudTools.isCasePasswordCrypted(fileType)) {
					this.transientCasePwd = CloudTools.decryptPassword(filePW, privateKey);					
				}
				else {
					this.transientCasePwd = filePW;
				}
			}
			
		}
		else if (isSentCase) {
			
			this.transientCasePwd = CloudTools.createUniqueCasePassword(privateKey, fileName, encMethod);
      		
		}
		
		
		// Received packages for which CloudTools.isElinkPackage is true, and cases with neither
		// direction flag, are not parsed and are flagged obsolete instead.
		if ((isElinkPackage == false && isReceivingCase) || isSentCase) {
			parseCaseStrings();
		}
		else {
			m_caseObsolete = true;
		}
		
	}
	
	/**
	 * Clears the obsolete flag first, so a successful re-parse revives a case that an earlier
	 * decryption failure marked obsolete.
	 */
	public void parseCaseStrings() {

		m_caseObsolete = false;
        // Replaces any params set earlier, so setCaseParams before parsing has no lasting effect
        // beyond encMethod.
        caseParams = new CloudCaseParams(encMethod);
       
		if (this.patientName != null && this.patientName.isEmpty() == false) {
			String decrypted = CloudTools.decryptString(this.patientName, transientCasePwd, caseParams);
			if (decrypted != null) {
				this.decPatientName = decrypted;
			}
			else {
				// A failed decryption shows a masked placeholder and marks the case obsolete; an
				// empty source field leaves the decrypted value untouched and is not a failure.
				this.decPatientName = "***";
				m_caseObsolete = true;
			}
		}

		if (this.caseDescription != null && this.caseDescription.isEmpty() == false) {
			String decrypted = CloudTools.decryptString(this.caseDescription, transientCasePwd, caseParams);
			if (decrypted != null) {
				this.decDescription = decrypted;
			}
			else {
				this.decDescription = "***";
				m_caseObsolete = true;
			}
		}
 
        // Both parts must be positive, otherwise the earlier strings remain; the helper returns
        // the date at index 0 and the time at index 1.
        if (this.createDate > 0 && this.createTime > 0) {
        	String [] val = RxTimeTools.formatDateAndTimeToLocalTimezone(this.createDate, this.createTime, this.timeZone);
        	
    	    String valDate = val[0];
    	    String valTime = val[1];        	
    	    this.setCreateDateStr(valDate);
    	    this.setCreateTimeStr(valTime);        	
        }
        
            // Same rule for the download timestamp, whose strings stay null while downloadDate or
            // downloadTime is zero.
            if (this.downloadDate > 0 && this.downloadTime > 0) {
            	String [] val = RxTimeTools.formatDateAndTimeToLocalTimezone(this.downloadDate, this.downloadTime, this.timeZone);
            	
        	    String valDate = val[0];
        	    String valTime = val[1];        	
        	    this.setDownloadDateStr(valDate);
        	    this.setDownloadTimeStr(valTime);            	
            }

	}
	
	
	/**
	 * Maps the file status from the server to the internal row status and list visibility.
	 */
	private void deriveInternalStatus() {
		
		// Branches are tested in order. Example: a received case with fileStatus 1 gets 22, is
		// hidden and becomes obsolete, while a sent case with the same status is listed and has
		// its obsolete flag cleared.
		if (fileStatus <= -1 || fileStatus == 0) {
			showOnList = isSentCase; // shown only on the sent list
			m_caseObsolete = isReceivingCase;
			internalStatus = 21;
		}
		else if (fileStatus == 1) {
			showOnList = isSentCase;
			m_caseObsolete = isReceivingCase;
			internalStatus = 22;
		}
		else if (fileStatus == 2) {
			showOnList = true;
			if (isReceivingCase) {
				internalStatus = 25;
			}
			else {
				internalStatus = 23;				
			}
		}
		else if (fileStatus == 3) {
			showOnList = true;
			if (isReceivingCase) {
				internalStatus = 26;
			}
			else {
				internalStatus = 23;
			}
		}
		else if (fileStatus == 4) {
			showOnList = true;
			if (isSentCase) {
				internalStatus = 36;
			}
			else {
				
				// A received case already at 30 keeps it; any other prior value becomes 28.
				if (this.internalStatus != 30) {
					internalStatus = 28;
				} 
					
			}
		}
		else if (fileStatus == 5) {
			
			// The case is listed only when sent or once a download date exists; otherwise
			// showOnList keeps its previous value rather than being cleared.
			internalStatus = 33;
			if (isSentCase || this.downloadDate > 0) {
				showOnList = true;
			}

		}
		else if (fileStatus == 6) {
			showOnList = true;
			internalStatus = 33;
		}
		else if (fileStatus == 7 || m_caseObsolete) {
			showOnList = false;
			m_caseObsolete = true;
			internalStatus = 34;
		}		
		
	}

	/**
	 * Decrypts the case data file and parses the contained objects:
	 * <OBJECT class="sellemex.tools.CloudContent3D">
	 * <OBJECT class="sellemex.tools.CloudContent">
	 * 
	 * @param encryptedContent
	 */
	public void setEncryptedContentXML(byte[] encryptedContent) {

		// The array must not be null, since the stream constructor rejects it.
		ByteArrayInputStream encInputStream = new ByteArrayInputStream(encryptedContent);
		setEncryptedContentXML(encInputStream);

	}

	
	/**
	 * Decrypts the case data file and parses the contained objects:
	 * <OBJECT class="sellemex.tools.CloudContent3D">
	 * <OBJECT class="sellemex.tools.CloudContent">
	 * 
	 * @param encInputStream
	 */
	public void setEncryptedContentXML(InputStream encInputStream) {

		// Stays null when decryption fails or yields no bytes, in which case the current content
		// objects are left as they are.
		ByteArrayInputStream xmlByteStream = null;

		try {

			long startTime = System.currentTimeMillis();
			// Relies on transientCasePwd and caseParams being set, by decryptAndParseViewValues or
			// setValues, before this call.
			byte[] xmlBytes = CloudTools.decryptFile(encInputStream, transientCasePwd, caseParams);
			long endTime = System.currentTimeMillis();
			RxLogWriter.LOG.debug("Encryption took: " + (endTime - startTime) + "ms");

			if (xmlBytes != null && xmlBytes.length > 0) {
				xmlByteStream = new ByteArrayInputStream(xmlBytes);
			}

		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Failed to encrypt case data: " + this.fileName);
			RxLogWriter.LOG.error(ex);
		} finally {
			// The input stream is closed whatever the outcome, so callers must not reuse it.
			try {
				if (encInputStream != null) {
					encInputStream.close();
				}
			} catch (Exception exfl) {
				RxLogWriter.LOG.info("Error closing case data inputstream.");
				RxLogWriter.LOG.error(exfl);
			}
		}

		if (xmlByteStream != null) {
			populateContentDataFromXml(xmlByteStream);
		}

	}

	/**
	 * Parse case data xml, if following tags found, parse:
	 * <OBJECT class="sellemex.tools.CloudContent3D">
	 * <OBJECT class="sellemex.tools.CloudContent">
	 * 
	 * @param caseXMLBytes
	 */
	public void populateContentDataFromXml(byte[] caseXMLBytes) {
		ByteArrayInputStream xmlByteStream = new ByteArrayInputStream(caseXMLBytes);
		populateContentDataFromXml(xmlByteStream);
	}
	
	/**
	 * Parse case data xml, if following tags found, parse:
	 * <OBJECT class="sellemex.tools.CloudContent3D">
	 * <OBJECT class="sellemex.tools.CloudContent">
	 * 
	 * @param caseXMLStream
	 */
	public void populateContentDataFromXml(InputStream caseXMLStream) {
		
		// A null stream is ignored. In a development environment the stream is first written to a
		// debug file named after caseId under the temp directory and reopened from that file,
		// because writing consumes the original stream.
		if (caseXMLStream == null) return;
		
		boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
		if (devEnv == true) {
			try {
				File debugFile = new File(FileTools.getTempDir() + "RxTransfers\\test\\" + this.caseId + "_debug.xml");
				if (!debugFile.getParentFile().exists()) {
					debugFile.getParentFile().mkdirs();
				}
				FileTools.writeInputStreamToFile(debugFile, caseXMLStream);
				caseXMLStream = new FileInputStream(debugFile);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		XMLDecoder decoder = null;

		int i = 0;

		try {
			// The whole XML is read into memory and passed to StorageMsgIn.checkXMLContent before
			// any decoding.
			byte[] caseXMLBytes = caseXMLStream.readAllBytes();
			StorageMsgIn.checkXMLContent(caseXMLBytes);
			decoder = new XMLDecoder(new BufferedInputStream(new ByteArrayInputStream(caseXMLBytes)));

			// Objects are matched by exact class, so subclasses and other types are skipped, and a
			// later object of the same class replaces an earlier one. Example: an XML holding only
			// a CloudContent sets content on the first read, and the second read runs out of
			// objects.
			for (i = 0; i < 2; i++) { // up to two objects: CloudContent3D and CloudContent
			
				Object obj = decoder.readObject(); 

				if (obj == null) continue;

				if (obj.getClass().equals(CloudContent3D.class)) {
					this.content3D = (CloudContent3D) obj;
					this.isContentParsingDone = true;										
				}
				if (obj.getClass().equals(CloudContent.class)) {
					this.content = (CloudContent)obj;
					this.isContentParsingDone = true;
				}

			}

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// XMLDecoder signals that no objects remain with this exception, so a file with fewer
			// than two objects keeps what was decoded and still reaches the finally block.
			RxLogWriter.LOG.debug("No more objects in case XML: " + aioobe.getMessage());
		} catch (NoSuchElementException nse) {
			RxLogWriter.LOG.info("NoSuchElementException, propably due to xml read or decryption error");
			// These paths return early, but the finally block still closes the decoder and stream;
			// objects decoded before the failure stay assigned.
			return;
		}
		catch (Exception e) {
			RxLogWriter.LOG.info("ERROR populating case content: " + this.fileName);
			RxLogWriter.LOG.catching(e);
			return;
		}

		finally {
			try {
				if (decoder != null) {
					decoder.close();
				}
				if (caseXMLStream != null) {
					caseXMLStream.close();
				}
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
	}
	
	public boolean has2dData() {
		// Answers from the ID lists, not from loaded content, so it stays true after cleanCaches;
		// binary, SmileDesign and CADCAM IDs count as 2D here.
		return ((this.imageIDs2d != null && this.imageIDs2d.size() > 0) || 
				(this.imageIDsBinary != null && this.imageIDsBinary.size() > 0) ||
				(this.imageIDsSmileDesignCase != null && this.imageIDsSmileDesignCase.size() > 0) ||
				(this.imageIDsCADCAMcase != null && this.imageIDsCADCAMcase.size() > 0));
	}
	
	public boolean has2dContent() {
		
		// Looks only at the loaded CloudContent and is false when it was never decoded or was
		// dropped by cleanCaches.
		boolean has2dContent=false;
		
		if (this.content != null) {
			has2dContent = has2dContent || (this.content.getImageInfos() != null && this.content.getImageInfos().isEmpty() == false);
			has2dContent = has2dContent || (this.content.getImagePOJOLists() != null && this.content.getImagePOJOLists().isEmpty() == false);
		}
		
		return has2dContent;
	}
	
	public boolean has3dData() {
		// 3D IDs, STL IDs and ortho case IDs count as 3D data.
		return ((this.imageIDs3d != null && this.imageIDs3d.size() > 0) || 
				(this.imageIDsSTL != null && this.imageIDsSTL.size() > 0) ||
				(this.imageIDsOrthoCase != null && this.imageIDsOrthoCase.size() > 0));
	}
	
	public boolean has3dContent() {
		
		boolean has3dContent=false;
		
		// A 3D image info, or a non-empty list of attributes, binary attachments, separate SMs or
		// CADCAM files, is enough.
		if (this.content3D != null) {
			has3dContent = has3dContent || (this.content3D.getImageInfo() != null);
			has3dContent = has3dContent || (this.content3D.getImageAttribs() != null && this.content3D.getImageAttribs().isEmpty() == false);
			has3dContent = has3dContent || (this.content3D.getBinaryAttachments() != null && this.content3D.getBinaryAttachments().isEmpty() == false);
			has3dContent = has3dContent || (this.content3D.getSeparateSMs() != null && this.content3D.getSeparateSMs().isEmpty() == false);
			has3dContent = has3dContent || (this.content3D.getCadcamCaseFiles() != null && this.content3D.getCadcamCaseFiles().isEmpty() == false);
		}
		
		return has3dContent;
	}
	
	public void cleanCaches() {
		// Drops both content objects until they are decoded or set again; isContentParsingDone
		// keeps its value.
		this.content = null;
		this.content3D = null;
	}
}
