package ralradex.tools;

import java.io.Serializable;
import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Bound by Simple XML. A document without userId, createDate, createTime, downloadDate,
 * downloadTime, fileType, fileSize, fileName or receiverEmail fails to read, because those
 * elements are required. Every other element may be absent.
 */
@Root
public class CloudFileXML implements Serializable {

	/**
	 * Previously serialized instances only deserialize while this value stays the same, so change
	 * it only when old streams need not be read.
	 */
	private static final long	serialVersionUID		= 1L;

	/**
	 * Written as an XML attribute, not as a child element, and may be missing on read.
	 */
	@Attribute(required = false)
	protected String			type;

	// user id in PSSCloudAdmin database
	@Element
	protected Integer			userId;

	// patient ID + patient name + first + surname BIRTHDATE
	@Element(required = false)
	protected String			patientName;

	// Date of file upload in format: YYMMdd
	@Element
	protected int				createDate;

	// Time of upload file upload in format: HHmm
	@Element
	protected int				createTime;

	// Date of file download in format: YYMMdd
	@Element
	protected int				downloadDate;

	// time of file download in format: HHmm
	@Element
	protected int				downloadTime;

	@Element
	protected int				fileType;					// 0=case | 1=keyobject

	// size of file in bytes
	@Element
	protected int				fileSize;

	// status flag of file
	@Element(required = false)
	protected int				fileStatus;					// 0=initial upload | 1= failed upload | 2=new upload | 3=downloaded | 10=updated

	// download link
	@Element(required = false)
	protected String			URLpath;

	// name of the file being uploaded
	@Element
	protected String			fileName;

	// email of receiver of the file (they can choose to download it to their NRS)
	@Element
	protected String			receiverEmail;

	// email of file sender
	@Element(required = false)
	protected String			senderEmail;

	// password for case's file
	@Element(required = false)
	protected String			filePW;

	// free text of file description
	@Element(required = false)
	protected String			caseDescription;

	// AWS container name 
	@Element(required = false)
	protected String			containerName;

	// encryption method used to encrypt file
	// 0 = no encryption, 1 = bug encryption, AES/ECB/PKCS7Padding, 2 = direct export (new encryption)
	@Element(required = false)
	protected int				encMethod;

	// timestamp for file last update
	@Element(required = false)
	private long				updTimestamp			= 0;

	// file unique case ID
	@Element(required = false)
	protected String			caseId;

	// case creation timestamp
	@Element(required = false)
	protected long				createTimestamp;

	// case MD5 checksum
	@Element(required = false)
	protected String			checksum;

	// prior case unique case ID
	@Element(required = false)
	protected String			priorCaseId;

	// boolean yes or no for master case
	@Element(required = false)
	protected boolean			masterCase;

	// cloud trail ID of the file
	@Element(required = false)
	protected String			cloudTrailId;

	// patient unique ID
	@Element(required = false)
	protected String			patientUUID;

	// email address (key) of receiver + file download link (value) HashMap
	@ElementMap(required = false)
	protected HashMap<String, String>	caseReceivers;

	// environment: black and white compatible export selected?
	@Element(required = false)
	protected boolean			bwCompatibleSelected;

	// environment: processed images?
	@Element(required = false)
	protected boolean			processedImages;

	// environment: contains CadCam?
	@Element(required = false)
	protected boolean			containCadCam;

	// environment: contains smile design?
	@Element(required = false)
	protected boolean			containSmileDesign;

	// environment: 2=2D, 3=3D
	@Element(required = false)
	protected int				dataType;

	/**
	 * Kept as "CST" when the element is absent on read, because Simple only overwrites fields
	 * whose elements it finds.
	 */
	@Element(required = false)
	protected String			timeZone				= "CST";

	/**
	 * Simple creates objects through this constructor before filling fields. Field initializers
	 * therefore decide the values of absent optional elements: 0, false, null, or "CST" for
	 * timeZone.
	 */
	public CloudFileXML() {
	}

	/**
	 * A null source leaves every field at its default and, unlike setValues, logs nothing.
	 */
	public CloudFileXML(CloudFileXML xml) {
	    if (xml != null) {
			setValues(xml);
	    }
	}

      	    /**
      	     * Overwrites every field of this object with the source's values, including nulls. A
      	     * new field needs a line here, or copies silently lose it.
      	     */
      	    public void setValues(CloudFileXML xml){
	        // On null the call is logged and this object stays unchanged.
	        if (xml == null) {
	            RxLogWriter.LOG.info("ERROR: xml content was null.");
	            return;
	        }
            		this.type = xml.getType();
            		this.userId = xml.getUserId();
            		this.patientName = xml.getPatientName();
            		this.createDate = xml.getCreateDate();
            		this.createTime = xml.getCreateTime();
            		this.downloadDate = xml.getDownloadDate();
            		this.downloadTime = xml.getDownloadTime();
            		this.fileType = xml.getFileType();
            		this.fileSize = xml.getFileSize();
	                this.fileStatus = xml.getFileStatus();
            		this.URLpath = xml.getURLpath();
	                this.fileName = xml.getFileName();
	                this.receiverEmail = xml.getReceiverEmail();
	                this.senderEmail = xml.getSenderEmail();
	                this.filePW = xml.getFilePW();
	                this.caseDescription = xml.getCaseDescription();
	                this.containerName = xml.getContainerName();
	                this.encMethod = xml.getEncMethod();
	                this.updTimestamp = xml.getUpdTimestamp();
	                this.caseId = xml.getCaseId();
	                this.createTimestamp = xml.getCreateTimestamp();
	                this.checksum = xml.getChecksum();
	                this.priorCaseId = xml.getPriorCaseId();
	                this.masterCase = xml.isMasterCase();
	                this.cloudTrailId = xml.getCloudTrailId();
	                this.patientUUID = xml.getPatientUUID();
	                // Only the reference is copied, so both objects share one map and a change
	                // through either is seen by both.
	                this.caseReceivers = xml.getCaseReceivers();
			this.bwCompatibleSelected = xml.isBwCompatibleSelected();
			this.processedImages = xml.isProcessedImages();
			this.containCadCam = xml.isContainCadCam();
			this.containSmileDesign = xml.isContainSmileDesign();
			this.dataType = xml.getDataType();
			this.timeZone = xml.getTimeZone();
	    }
	
	public String getType() {

		return type;
	}

	public void setType(String type) {

		this.type = type;
	}

	/**
	 * @return the id
	 */
	public Integer getUserId() {

		return userId;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setUserId(Integer id) {

		// userId is a required element, so a null here makes writing the XML fail.
		this.userId = id;
	}

	/**
	 * @return the patient name
	 */
	public String getPatientName() {

	    return patientName;
	}

	/**
	 * @param idStr
	 *            the patient name to set
	 */
	public void setPatientName(String idStr) {

	    this.patientName = idStr;
	}

	/**
	 * Stored as a plain int, so a leading zero drops and years 00 to 09 give a five-digit value.
	 */
	public void setCreateDate(int date) {

		this.createDate = date;
	}

	public int getCreateDate() {

		return this.createDate;
	}

	/**
	 * HHmm as a number: 14:05 is 1405, and 09:05 is 905 because the leading zero is lost.
	 */
	public void setCreateTime(int time) {

		this.createTime = time;
	}

	public int getCreateTime() {

		return this.createTime;
	}

	public void setDownloadDate(int date) {

		this.downloadDate = date;
	}

	public int getDownloadDate() {

		return this.downloadDate;
	}

	public void setDownloadTime(int time) {

		this.downloadTime = time;
	}

	public int getDownloadTime() {

		return this.downloadTime;
	}

	public void setFileType(int type) {

		this.fileType = type;
	}

	public int getFileType() {

		return this.fileType;
	}

	/**
	 * An int holds at most 2,147,483,647 bytes, so a file larger than that cannot be represented
	 * here.
	 */
	public void setFileSize(int size) {

		this.fileSize = size;
	}

	public int getFileSize() {

		return this.fileSize;
	}

	public void setFileStatus(int status) {

		this.fileStatus = status;
	}

	public int getFileStatus() {

		return this.fileStatus;
	}

	/**
	 * @return the uRLpath
	 */
	public String getURLpath() {

		return URLpath;
	}

	/**
	 * @param uRLpath
	 *            the uRLpath to set
	 */
	public void setURLpath(String uRLpath) {

		URLpath = uRLpath;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {

		return fileName;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {

		this.fileName = fileName;
	}

	/**
	 * @return the receiverEmail
	 */
	public String getReceiverEmail() {

		return receiverEmail;
	}

	/**
	 * @param receiverEmail
	 *            the receiverEmail to set
	 */
	public void setReceiverEmail(String receiverEmail) {

		this.receiverEmail = receiverEmail;
	}

	/**
	 * @return the senderEmail
	 */
	public String getSenderEmail() {

		return senderEmail;
	}

	/**
	 * @param senderEmail
	 *            the senderEmail to set
	 */
	public void setSenderEmail(String senderEmail) {

		this.senderEmail = senderEmail;
	}

	/**
	 * @return patient case description
	 */
	public String getCaseDescription() {

		return caseDescription;
	}

	/**
	 * @param caseDescription
	 *            the case description to set
	 */
	public void setCaseDescription(String caseDescription) {

		this.caseDescription = caseDescription;
	}

	/**
	 * @return the file password
	 */
	public String getFilePW() {

		return filePW;
	}

	/**
	 * @param filePW
	 *            the file password to set
	 */
	public void setFilePW(String filePW) {

		this.filePW = filePW;
	}

	/**
	 * @return the container name of the file in AWS
	 */
	public String getContainerName() {

		return containerName;
	}

	/**
	 * @param containerName
	 *            the file container name to set
	 */
	public void setContainerName(String containerName) {

		this.containerName = containerName;
	}

	/**
	 * @return the encMethod
	 */
	public int getEncMethod() {

		return encMethod;
	}

	/**
	 * @param encMethod
	 *            the encMethod to set
	 */
	public void setEncMethod(int encMethod) {

		this.encMethod = encMethod;
	}

	/**
	 * @return the updTimestamp
	 */
	public long getUpdTimestamp() {

		return updTimestamp;
	}

	/**
	 * @param updTimestamp
	 *            the updTimestamp to set
	 */
	public void setUpdTimestamp(long updTimestamp) {

		this.updTimestamp = updTimestamp;
	}

	/**
	 * @return the caseId
	 */
	public String getCaseId() {

		return caseId;
	}

	/**
	 * @param caseId
	 *            the caseId to set
	 */
	public void setCaseId(String caseId) {

		this.caseId = caseId;
	}

	/**
	 * @return the createTimestamp
	 */
	public long getCreateTimestamp() {

		return createTimestamp;
	}

	/**
	 * @param createTimestamp
	 *            the createTimestamp to set
	 */
	public void setCreateTimestamp(long createTimestamp) {

		this.createTimestamp = createTimestamp;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {

		return checksum;
	}

	/**
	 * @param checksum
	 *            the checksum to set
	 */
	public void setChecksum(String checksum) {

		this.checksum = checksum;
	}

	/**
	 * @return the priorCaseId
	 */
	public String getPriorCaseId() {

		return priorCaseId;

	}

	/**
	 * @param priorCaseId
	 *            the priorCaseId to set
	 */
	public void setPriorCaseId(String priorCaseId) {

		this.priorCaseId = priorCaseId;
	}

	/**
	 * @return the masterCase
	 */
	public boolean isMasterCase() {

		return masterCase;
	}

	/**
	 * @param masterCase
	 *            the masterCase to set
	 */
	public void setMasterCase(boolean masterCase) {

		this.masterCase = masterCase;
	}

	/**
	 * @return the cloudTrailId
	 */
	public String getCloudTrailId() {

		return cloudTrailId;
	}

	/**
	 * @param cloudTrailId
	 *            the cloudTrailId to set
	 */
	public void setCloudTrailId(String cloudTrailId) {

		this.cloudTrailId = cloudTrailId;
	}

	/**
	 * @return the patientUUID
	 */
	public String getPatientUUID() {

		return patientUUID;
	}

	/**
	 * @param patientUUID
	 *            the patientUUID to set
	 */
	public void setPatientUUID(String patientUUID) {

		this.patientUUID = patientUUID;
	}

	/**
	 * @return the caseReceivers
	 */
	public HashMap<String, String> getCaseReceivers() {

		// Returns the stored map itself, not a copy.
		return caseReceivers;
	}

	/**
	 * @param caseReceivers
	 *            the caseReceivers to set
	 */
	public void setCaseReceivers(HashMap<String, String> caseReceivers) {

		// Keeps the caller's map, so the caller's later changes show up in this object.
		this.caseReceivers = caseReceivers;
	}

	/**
	 * @return the bwCompatibleSelected
	 */
	public boolean isBwCompatibleSelected() {

		return bwCompatibleSelected;
	}

	/**
	 * @param isBwCompatibleSelected
	 *            the bwCompatibleSelected to set
	 */
	public void setBwCompatibleSelected(boolean isBwCompatibleSelected) {

		this.bwCompatibleSelected = isBwCompatibleSelected;
	}

	/**
	 * @return the processedImages
	 */
	public boolean isProcessedImages() {

		return processedImages;
	}

	/**
	 * @param processedImages
	 *            the processedImages to set
	 */
	public void setProcessedImages(boolean processedImages) {

		this.processedImages = processedImages;
	}

	/**
	 * @return the containCadCam
	 */
	public boolean isContainCadCam() {

		return containCadCam;
	}

	/**
	 * @param containCadCam
	 *            the containCadCam to set
	 */
	public void setContainCadCam(boolean containCadCam) {

		this.containCadCam = containCadCam;
	}

	/**
	 * @return the containSmileDesign
	 */
	public boolean isContainSmileDesign() {

		return containSmileDesign;
	}

	/**
	 * @param containSmileDesign
	 *            the containSmileDesign to set
	 */
	public void setContainSmileDesign(boolean containSmileDesign) {

		this.containSmileDesign = containSmileDesign;
	}

	/**
	 * @return the dataType
	 */
	public int getDataType() {

		return dataType;
	}

	/**
	 * @param dataType
	 *            the dataType to set
	 */
	public void setDataType(int dataType) {

		this.dataType = dataType;
	}

	/**
	 * @return the timeZone
	 */
	public String getTimeZone() {

	    return timeZone;
	}

	/**
	 * @param timeZone
	 *            the timeZone to set
	 */
	public void setTimeZone(String timeZone) {

	    this.timeZone = timeZone;
	}

}
