/*
 * Holds the metadata gathered for one DICOM file: name, path, image date and time as ints,
 * patient, series UID, modality and pixel data offset. CT slice geometry is stored only when
 * setCTParams is called. The nine-argument constructor fills the file-level fields, while the
 * five-argument one leaves the File, series UID and modality null and the offset 0; callers can
 * fill these later through the setters. An entry can also carry a list of further DcmFileInfo
 * objects for single frames, and TableModelDcmFileInfo counts that list in its file-name column.
 */
package telravex.dicom;

import java.io.File;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import solmetra.types.CPatient;

public class DcmFileInfo {
	
    private String m_filename;
    private int m_date;
    private int m_time;
    private CPatient m_cpatient;
    private String m_filePath;
    private File m_file;
    private String m_seriesuid;
    
    /**
     * Null until setSingleFrames is called; TableModelDcmFileInfo treats a non-null list as the
     * signal to prefix the file name with the list's size.
     */
    private LinkedList<DcmFileInfo> m_SingleFrames;
    private String m_Modality;
    private boolean m_EnhancedCT;

	/**
	 * Set only by the nine-argument constructor; it stays 0 when the five-argument one is used.
	 */
	private int m_PixelDataOffset;
	
	/**
	 * These five values stay 0.0 until setCTParams runs; only the thickness and Z have getters
	 * here.
	 */
	private double m_SliceThickness;
	private double m_SliceLocation;
	private double m_PositionX;
	private double m_PositionY;
	private double m_PositionZ;
    
    public DcmFileInfo(String filename, String filePath, int date, int time, CPatient cpatient, File file, String seriesuid, String modality, int pixeldata_offset) {
        m_filename = filename;
        m_filePath = filePath;
        m_date = date;
        m_time = time;
        m_cpatient = cpatient;
        m_file = file;
        m_seriesuid = seriesuid;
        m_Modality = modality;
        m_PixelDataOffset = pixeldata_offset;
    }
    
    public DcmFileInfo(String filename, String filePath, int date, int time, CPatient cpatient) {
        m_filename = filename;
        m_filePath = filePath;
        m_date = date;
        m_time = time;
        m_cpatient = cpatient;
    }
    
    public void setCTParams(double slice_thickness, double slice_location, double positionx, double positiony, double positionz) {
    	m_SliceThickness = slice_thickness;
    	m_SliceLocation = slice_location;
    	m_PositionX = positionx;
    	m_PositionY = positiony;
    	m_PositionZ = positionz;
    }    
    
    public double getZCoord() {
    	return m_PositionZ;
    }
    
    public double getSliceThickness() {
    	return m_SliceThickness;
    }
    
    public int getPixelDataOffset() {
    	return m_PixelDataOffset;
    }
    
    public boolean getEnhancedCT() {
    	return m_EnhancedCT;
    }

    public void setEnhancedCT(boolean enhanced) {
    	m_EnhancedCT = enhanced;
    }
    
    public LinkedList<DcmFileInfo> getSingleFrames() {
    	return m_SingleFrames;
    }

    public void setSingleFrames(LinkedList<DcmFileInfo> singleframes) {
    	m_SingleFrames = singleframes;
    }

    public String getModality() {
    	return m_Modality;
    }
    
    public void setModality(String modality) {
    	m_Modality = modality;
    }
    
    public String getSeriesUID() {
    	return m_seriesuid;
    }

    public void setSeriesUID(String seriesuid) {
    	m_seriesuid = seriesuid;
    }
    
    public File getFile() {
    	return m_file;
    }
    
    public void setFile(File file) {
    	m_file = file;
    }
    
    public String getFileName() {
        return m_filename;
    }
    
    public int getDate() {
        return m_date;
    }
    
    public String getDateAsString() {
        return RxTimeTools.formatDate(m_date);
    }

    public int getTime() {
        return m_time;
    }
    
    public String getTimeAsString() {
        return RxTimeTools.formatTime(m_time);
    }   
    
    public CPatient getCPatient() {
        return m_cpatient;
    }
    
    public String getFilePath() {
        return m_filePath;
    }
    
    public void setFilePath(String m_filePath) {
        this.m_filePath = m_filePath;
    }
    
    /**
     * Joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee"; with no
     * patient set the result is the empty string rather than null.
     */
    public String getPatientName() {
        String name = "";
        if (m_cpatient != null) {
            name = m_cpatient.getFirstName() + " " + m_cpatient.getLastName();
        }
        return name;
    }
}
