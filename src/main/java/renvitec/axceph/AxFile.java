/*
 * Describes one file entry of a ceph XML record. Simple XML maps the annotated fields to a file
 * element when reading, and getFileString writes the same elements back out by hand, passing each
 * value through validateElement from CephXmlElement. The type constants name the kinds of file and
 * the suffix constants name the extensions. getFileTypeSuffix links the two, taking the extension
 * from the type alone or, for images and export reports, from the file name.
 */
package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "file")
public class AxFile extends CephXmlElement{

	public AxFile () { 
		
	}
	
	/**
	 * Sets every field except calibration, stageID and stageDate, which keep their empty defaults.
	 */
	public AxFile (String i_fName, String i_fType, String i_dCreated, String i_refID, int imageId){
		fileName = i_fName;
		fileType = i_fType;
		dateCreated = i_dCreated;
		refID = i_refID;
		this.imageId = imageId;
	}
	public static final String FILE_TYPE_IMAGE = "image";
	public static final String FILE_TYPE_ANALYSIS = "analysis";
	public static final String FILE_TYPE_SUPERIMPOSITION = "superimposition";
	public static final String FILE_TYPE_PREVIEW = "preview";
	public static final String FILE_TYPE_EXPORT_REPORT = "exportreport";
	
	
	public static final String FILE_TYPE_VTO = "vto";
	public static final String FILE_TYPE_VTO_PREDICTION = "vtoprediction";
	
	
	/**
	 * Several suffixes share a value: png serves images, PNG export reports and VTO predictions,
	 * and emf serves previews and EMF export reports.
	 */
	public static final String FILE_SUFFIX_IMAGE = "png";
	public static final String FILE_SUFFIX_ANALYSIS = "acx";
	public static final String FILE_SUFFIX_SUPERIMPOSITION = "acxs";
	public static final String FILE_SUFFIX_PREVIEW = "emf";
	public static final String FILE_SUFFIX_EXPORTREPORT_PDF = "pdf";
	public static final String FILE_SUFFIX_EXPORTREPORT_EMF = "emf";
	public static final String FILE_SUFFIX_EXPORTREPORT_PNG = "png";
	
	public static final String FILE_SUFFIX_VTO = "acxvto";
	public static final String FILE_SUFFIX_VTO_PREDICTION = "png";
	
	@Element(name = "filename")
	private String fileName = "";
	
	@Element(name = "filetype")
	private String fileType = ""; 
	
	@Element(name = "datecreated") 
	private String dateCreated = "";
	
	@Element(name = "refID", required = false)
	private String refID = "";
	
	@Element(name = "calibration", required = false)
	private String calibration = "";
	
	@Element(name =  "stageID", required = false)
	private String stageID = "";
	
	@Element(name = "stagedate", required = false)
    private String stageDate = "";
	
	/**
	 * Has no annotation, so Simple XML neither reads nor writes it, and getFileString leaves it
	 * out too; only the constructor or setImageId sets it.
	 */
	private int imageId;
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileType() {
		return fileType;
	}
	
	/**
	 * Type matching ignores case, and the types are distinct, so at most one branch applies. A
	 * type with no branch, such as preview, gives an empty string. For an export report named
	 * "Report.PDF", the lowercased name ends with pdf, so "pdf" is returned. A name ending in none
	 * of emf, pdf or png gives an empty string.
	 */
	public String getFileTypeSuffix() {
		String suffix = "";
		if (fileType.equalsIgnoreCase(FILE_TYPE_IMAGE)){
			suffix = getSuffixFromFilename();
		}
		if (fileType.equalsIgnoreCase(FILE_TYPE_ANALYSIS)){
			suffix = FILE_SUFFIX_ANALYSIS;
		}
		if (fileType.equalsIgnoreCase(FILE_TYPE_SUPERIMPOSITION)){
			suffix = FILE_SUFFIX_SUPERIMPOSITION;
		}
		if (fileType.equalsIgnoreCase(FILE_TYPE_EXPORT_REPORT)) {
			if (fileName.toLowerCase().endsWith(FILE_SUFFIX_EXPORTREPORT_EMF)) {
				suffix = FILE_SUFFIX_EXPORTREPORT_EMF;
			} else if (fileName.toLowerCase().endsWith(FILE_SUFFIX_EXPORTREPORT_PDF)) {
				suffix = FILE_SUFFIX_EXPORTREPORT_PDF;
			} else if (fileName.toLowerCase().endsWith(FILE_SUFFIX_EXPORTREPORT_PNG)) {
				suffix = FILE_SUFFIX_EXPORTREPORT_PNG;
			}
		}
		if (fileType.equalsIgnoreCase(FILE_TYPE_VTO)){
			suffix = FILE_SUFFIX_VTO;
		}
		if (fileType.equalsIgnoreCase(FILE_TYPE_VTO_PREDICTION)){
			suffix = FILE_SUFFIX_VTO_PREDICTION;
		}
		return suffix;
	}
	
	/**
	 * Takes the text after the last dot and lowercases it: in "Scan.PNG" the dot is at index 4, so
	 * substring(5) gives "PNG" and the result is "png". A name without a dot is returned whole in
	 * lower case. A name ending in a dot, and a null or empty name, each give an empty string.
	 */
	private String getSuffixFromFilename(){
		String suffix = "";
		if (fileName != null && !fileName.isEmpty()){
			int dot = fileName.lastIndexOf('.');
			if (dot<fileName.length()){
				suffix = (dot >=0) ? fileName.substring(dot+1,fileName.length()) : fileName;
			}
		}
		return suffix.toLowerCase();
	}
	
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}
	public String getRefID() {
		return refID;
	}
	public void setRefID(String refID) {
		this.refID = refID;
	}
	public String getCalibration() {
		return calibration;
	}
	public void setCalibration(String calibration) {
		this.calibration = calibration;
	}
	public String getStageID() {
		return stageID;
	}
	public void setStageID(String stageID) {
		this.stageID = stageID;
	}
	
	public String getStagedate() {
		return stageDate;
	}
	public void setStagedate(String stageDate) {
		this.stageDate = stageDate;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	
	/**
	 * Builds the file element; the stage date falls back to the creation date when empty.
	 */
	public String getFileString(){
		StringBuffer sb = new StringBuffer();
		String stageDateStr = null;
		if (stageDate != null && !stageDate.isEmpty()){
			stageDateStr = validateElement(stageDate);
		} else {
			stageDateStr = validateElement(dateCreated);
		}
		
		// All seven elements are written even when they are empty, in this fixed order.
		sb.append("<file>\n");
		sb.append("<filename>" + validateElement(fileName) + "</filename>\n");
		sb.append("<filetype>" + validateElement(fileType) + "</filetype>\n");
		sb.append("<datecreated>" + validateElement(dateCreated) + "</datecreated>\n");
		sb.append("<refID>" + validateElement(refID) + "</refID>\n");
		sb.append("<calibration>" + validateElement(calibration) + "</calibration>\n");
		sb.append("<stageID>" + validateElement(stageID) + "</stageID>\n");
		sb.append("<stagedate>" + stageDateStr + "</stagedate>\n");
		sb.append("</file>\n");
		
		return sb.toString();
	}
}
