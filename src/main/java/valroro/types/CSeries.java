package valroro.types;

import java.util.LinkedList;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;

/**
 * Represents an imported series.<br>
 * The series is from the DB, and the images are decoded images, which come from files (by import).
 *
 */
public class CSeries {
    static final long serialVersionUID = 200810094L;

    /**
     * Non-processed series number
     */
    public static final int SERIES_NUM_ORIG = 10;

    /**
     * Processed series number
     */
    public static final int SERIES_NUM_PROCESSED = 11;
    
    /**
     * Imported series number
     */
    public static final int SERIES_NUM_IMPORTED = 19;

    /**
     * The series from database
     */
    private Series m_Series;

    /**
     * The decoded images of this series.
     */
    private final LinkedList<CDecodedImage> m_CDImageList = new LinkedList<>();

    /**
     * Constructor.<br>
     * Initialize a new {@code Series}.
     * 
     * @param aSeriesNumber series number, either from input or result of an image processing
     * @param aStudyID the id of the study
     * @param aPID patient id, used for getting a unique patient-specific DICOM-compatible UID
     */
    public CSeries(int aSeriesNumber, int aStudyID, int aPID) {
        // Each call asks DicomTools for a fresh UID from the patient id. Two CSeries with the same
        // number and study therefore still get separate UID requests.
        m_Series = new Series();
        m_Series.setSeriesNumber(aSeriesNumber);
        m_Series.setStudyID(aStudyID);
        // add a unique id to series
        m_Series.setSeriesInstanceUID(DicomTools.generateUID(aPID));
    }
    
    /**
     * Wraps an existing series as is. No new UID is generated, so the series keeps the UID it
     * already has.
     */
    public CSeries(Series aSeries) {
        m_Series = aSeries;
    }

    /**
     * @return the series
     */
    public Series getSeries() {
        return m_Series;
    }

    /**
     * @return the series number
     */
    public int getSeriesNumber() {
        return m_Series.getSeriesNumber();
    }

    /**
     * @return the series ID
     */
    public int getSeriesID() {
        return m_Series.getSeriesID();
    }

    /**
     * @return the decoded images list
     */
    public LinkedList<CDecodedImage> getImageList() {
        // Returns the live list, so changes made through it act directly on this series.
        return m_CDImageList;
    }

    /**
     * Get the decoded image with the specified ID
     * 
     * @param aImageID
     *            the ImageID
     * @return the decoded image
     */
    public CDecodedImage getCDImage(int aImageID) {
        // Linear scan that returns the first image with a matching ID, or null when none matches.
        for(CDecodedImage cdimage : m_CDImageList) if(cdimage.getImageID()==aImageID) return cdimage;
        return null;
    }

    /**
     * Add the specified decoded image to the end of the image list
     * 
     * @param aCDImage the decoded image
     */
    public void addImage(CDecodedImage aCDImage) {
        // No duplicate check is made, so the same image can be added more than once.
        m_CDImageList.add(aCDImage);
    }

    /**
     * Remove the specified image from the image list
     * 
     * @param aCDImage the decoded image
     */
    public void removeImage(CDecodedImage aCDImage) {
        // Removes only the first occurrence. Nothing happens if the image is not in the list.
        m_CDImageList.remove(aCDImage);
    }

}
