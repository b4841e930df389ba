package renvitec.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.DicomDirectoryRecordFactory;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import java.awt.Cursor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import vallanix.patient.IPatientSelection;
import vallanix.res.ResResource;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import valroro.pmdicom.StorageMsgOut;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

/**
 * Dialog that builds a DICOMDIR attribute list for selected patients. Patient, study and series
 * records are linked by byte offsets tracked in m_Offset.
 */
public class DicomDirDlg extends RxDialog implements IPatientSelection
{

    protected IImagingProxy m_ImagingProxy;
    protected Attribute m_SequenceAt;
    protected AttributeList m_List;
    /**
     * Byte offset where the next directory record will be placed. Each add method advances it past
     * the record it writes.
     */
    protected int m_Offset;
    protected AttributeList m_LastPatient;
    protected AttributeList m_LastStudy;
    protected AttributeList m_LastSeries;
    /**
     * Person IDs, as strings, of patients whose records have already been written.
     */
    protected Vector<String> m_AddedPatients = new Vector<String>();
    protected ProgressMonitor m_ProgressMonitor;

    /**
     * Study instance UID mapped to series instance UID, which maps to that series' images.
     */
    protected HashMap<String, HashMap<String, Vector<StudyImage>>> m_Studies = new HashMap<>();
    /**
     * Each of these maps is keyed by study instance UID.
     */
    protected HashMap<String, String> m_StudyIDs = new HashMap<String, String>();
    protected HashMap<String, String> m_StudyDates = new HashMap<String, String>();
    protected HashMap<String, String> m_StudyTimes = new HashMap<String, String>();
    protected HashMap<String, String> m_StudyDescs = new HashMap<String, String>();
    protected HashMap<String, String> m_StudyAcces = new HashMap<String, String>();
    protected int m_SeriesNumber = 0;

    
    private class StudyImage
    {
        protected String m_StudyInstanceUID;
        protected ImageInfo m_ImageInfo;
        protected CImage m_CImage;
        public StudyImage(String studyInstanceUID, ImageInfo imageInfo, CImage cimage)
        {
            this.m_StudyInstanceUID = studyInstanceUID;
            this.m_ImageInfo = imageInfo;
            this.m_CImage = cimage;
        }
        public String getStudyInstanceUID()
        {
            return m_StudyInstanceUID;
        }
        public ImageInfo getImageInfo()
        {
            return m_ImageInfo;
        }
        public CImage getCImage()
        {
            return m_CImage;
        }
    }
    
    
    @Override
    public void processPatientSelection(LinkedList<CPatient> patients)
    {
        new DicomDirectoryRecordFactory();
        int nPatientsToAdd = 0;
        LinkedList<String> msgList = new LinkedList<String>();
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_ProgressMonitor = new ProgressMonitor(this, ResImg.T_EXPORT_IMAGES, ResImg.L_PLEASE_WAIT, 0, 100);
            m_ProgressMonitor.setMillisToDecideToPopup(1);
            m_ProgressMonitor.setMillisToPopup(1);
            m_ProgressMonitor.setProgress(1);
            if(m_ProgressMonitor == null)
            {
                m_ProgressMonitor.setProgress(1);
            }
            int currentPatient = 0;
            for(CPatient p: patients)
            {
                if(m_ProgressMonitor.isCanceled())
                {
                    RxLogWriter.LOG.debug("processPatientSelection canceled!");
                    break;
                }
                if(m_ProgressMonitor != null)
                {
                    // The double division keeps the fraction from truncating to zero. With 4
                    // patients and 1 counted, progress is 1 / 4 * 180 = 45. Skipped patients do
                    // not advance currentPatient.
                    m_ProgressMonitor.setProgress((int) ((double) currentPatient / patients.size() * 90. * 2.));
                }
                // Patients already written in an earlier selection are left out, so choosing them
                // again adds no duplicate records.
                if(m_AddedPatients.contains(String.valueOf(p.getPersonID())))
                    continue;
                ++currentPatient;
                // Check if the patient has any images.
                ImageInfo ii = new ImageInfo();
                ii.setPatientID(p.getPersonID());
                int allImgCount = m_ImagingProxy.getImageCount(ii, true, false);
                int notInArchiveCount = m_ImagingProxy.getImageCount(ii, false, false);
                // Surface scans (image types 8 and 9) are left out of the counts.
                ii.setImageType(8);
                int surfaceScanCount = m_ImagingProxy.getImageCount(ii, false, false);
                ii.setImageType(9);
                surfaceScanCount += m_ImagingProxy.getImageCount(ii, false, false);
                allImgCount -= surfaceScanCount;
                notInArchiveCount -= surfaceScanCount;
                // The order of checks matters. The archive-only check is reached only when images
                // exist, and a patient with some archived images is still counted for export.
                if(allImgCount == 0)
                {
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() + "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_NO_IMAGES;
                    msgList.add(msg);
                    continue;
                }
                else if(notInArchiveCount == 0)
                {
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() + "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_ONLY_IN_LTA;
                    msgList.add(msg);
                    continue;
                }
                else if((allImgCount - notInArchiveCount) > 0)
                {
                    ++nPatientsToAdd;
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() + "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_IN_LTA;
                    msgList.add(msg);
                    continue;
                }
                ++nPatientsToAdd;
            }
            // When no patient qualifies, the collected notes are shown and no directory records
            // are built.
            if(nPatientsToAdd == 0)
            {
                String strAllMsg = new String();
                for(String s: msgList)
                {
                    strAllMsg += s + "\n";
                }
                JOptionPane.showMessageDialog(this, strAllMsg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                setCursor(Cursor.getDefaultCursor());
                return;
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.info("DicomDirDlg:processPatientSelection - " + e.getMessage(), true);
        }
        RxLogWriter.LOG.debug("processPatientSelection() -- 1");
        // The header is built once per dialog. Later selections append to the same list and
        // continue from the current m_Offset.
        if(m_List == null)
        {
            m_Offset = 0;
            m_List = createDicomDirHeader();
            // The first root record starts at the header length minus 8.
            m_Offset = getAttributeListLength(m_List, true) - 8;

            // Update the offset of the first record of the root directory.
            try
            {
                Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
                aFirstRecord.addValue(m_Offset);
                // The old value is removed before the new one is put, so the tag holds only the
                // new offset.
                m_List.remove(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
                m_List.put(aFirstRecord);
            }
            catch(DicomException de)
            {
                RxLogWriter.LOG.info("DicomDirDlg:processPatientSelection - " + de.getMessage(), true);
            }
        }
        try
        {
            RxLogWriter.LOG.debug("processPatientSelection() -- 1");
            int currentPatient = 0;
            for(final CPatient p: patients)
            {
                RxLogWriter.LOG.debug("processPatientSelection() -- processing patient");
                if(m_ProgressMonitor != null)
                {
                    if(m_ProgressMonitor.isCanceled())
                    {
                        RxLogWriter.LOG.debug("processPatientSelection canceled!");
                        break;
                    }
                }
                if(m_ProgressMonitor != null)
                {
                    m_ProgressMonitor.setProgress((int) ((double) currentPatient / patients.size() * 90. * 2.));
                }
                if(m_AddedPatients.contains(String.valueOf(p.getPersonID())))
                    continue;

                // Update the offset of the last record of the dicom dir.
                Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                // The root's last-record offset points at where this patient's record is about to
                // be placed.
                aLastRecord.addValue(m_Offset);
                m_List.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                m_List.put(aLastRecord);
                // The previous patient record's next-offset is set to the start of this record.
                // The final patient keeps 0. If addPatientRecord returned null, the chain is not
                // linked from that record.
                if(m_LastPatient != null)
                {
                    m_LastPatient.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                    Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset.addValue(m_Offset);
                    m_LastPatient.put(aNextOffset);
                }
                m_LastPatient = addPatientRecord(p);

                // Get the studies for the patient.
                m_Studies.clear();
                getStudies(p);
                
                // start preview creation thread
                Thread previewthread = new Thread("DicomDirPreviewThread " + RxTimeTools.getDateTimeString())
                {
                    @Override
                    public void run()
                    {
            			DicomDirDlg.this.getPreviewImages(p);
                    }
                };
                previewthread.start();

                // Get the series for the studies and start adding images.
                Set set = m_Studies.keySet();
                Iterator i = set.iterator();
                // This is reset for each patient, so its first study is not linked to the previous
                // patient's last study.
                m_LastStudy = null;
                while(i.hasNext())
                {
                    if(m_LastStudy != null)
                    {
                        m_LastStudy.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                        Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                        aNextOffset.addValue(m_Offset);
                        m_LastStudy.put(aNextOffset);
                    }
                    String studyInstanceUID = (String) i.next();
                    HashMap<String, Vector<StudyImage>> series = m_Studies.get(studyInstanceUID);
                    String studyID = m_StudyIDs.get(studyInstanceUID);
                    m_LastStudy = addStudyRecord(p, studyInstanceUID, studyID, m_StudyDates.get(studyInstanceUID), m_StudyTimes.get(studyInstanceUID), m_StudyDescs.get(studyInstanceUID), m_StudyAcces.get(studyInstanceUID));
                    // Series linking and m_SeriesNumber start over for every study.
                    m_LastSeries = null;
                    m_SeriesNumber = 0;
                    Set seriesSet = series.keySet();
                    Iterator j = seriesSet.iterator();
                    while(j.hasNext())
                    {
                        if(m_LastSeries != null)
                        {
                            m_LastSeries.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                            aNextOffset.addValue(m_Offset);
                            m_LastSeries.put(aNextOffset);
                        }
                        String seriesInstanceUID = (String) j.next();
                        m_LastSeries = addSeriesRecord(p, seriesInstanceUID);
                        addImageRecords(p, series.get(seriesInstanceUID));
                    }
                }
                // A patient is marked as added only after all its records are written. A cancel
                // before this point leaves the patient unmarked.
                m_AddedPatients.add(String.valueOf(p.getPersonID()));
                ++currentPatient;
            }
        }
        catch(DicomException de)
        {
            RxLogWriter.LOG.info("DicomDirDlg:processPatientSelection - " + de.getMessage(), true);
        }
        updateDicomDirTree(m_List);
        setCursor(Cursor.getDefaultCursor());
        
        if(m_ProgressMonitor != null)
        {
            m_ProgressMonitor.setProgress(100);
            m_ProgressMonitor.close();
        }
        if(!msgList.isEmpty())
        {
            String strAllMsg = new String();
            for(String s: msgList)
            {
                strAllMsg += s + "\n";
            }
            JOptionPane.showMessageDialog(this, strAllMsg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Appends a PATIENT record at m_Offset and advances m_Offset past it. Returns the record so
     * its next-offset can be set later, or null on any exception.
     */
    private AttributeList addPatientRecord(CPatient p)
    {
        AttributeList al = new AttributeList();
        try
        {
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue(0);
            al.put(aNextOffset);
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            // Written as 0xFFFF.
            aInUse.addValue(65535);
            al.put(aInUse);
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(0);
            al.put(aLowerOffset);
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue("PATIENT");
            al.put(aRecType);
            Attribute aPatientName = new PersonNameAttribute(TagFromName.PatientName);
            // Name is written as Last^First.
            aPatientName.addValue(p.getLastName() + "^" + p.getFirstName());
            al.put(aPatientName);
            Attribute aPatientID = new LongStringAttribute(TagFromName.PatientID);
            String id = p.getExternalID();
            // Falls back to the internal person ID when the external ID is null or empty.
            if(id == null || id.isEmpty())
            {
                id = (new Integer(p.getPersonID())).toString();
            }
            aPatientID.addValue(id);
            al.put(aPatientID);
            ((SequenceAttribute) m_SequenceAt).addItem(al, m_Offset);
            // The length is measured while the lower-level offset still holds 0. Swapping in
            // another UL value keeps the same size. Example: at offset 400 with a 100-byte record,
            // m_Offset becomes 516.
            m_Offset += getAttributeListLength(al, false) + 16;
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            // The lower-level offset points at m_Offset, so the next record written, the first
            // study, is this patient's child.
            aLowerOffset.addValue(m_Offset);
            al.put(aLowerOffset);
            return al;
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.info("DicomDirDlg:addPatientRecord - " + e.getMessage(), true);
        }
        return null;
    }

    /**
     * Same layout rules as addPatientRecord, for a STUDY record. Returns null only on
     * DicomException.
     */
    private AttributeList addStudyRecord(CPatient p, String studyInstanceUID, String studyID, String studyDate, String studyTime, String studyDesc, String studyAcce)
    {
        AttributeList al = new AttributeList();
        try
        {
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue(0);
            al.put(aNextOffset);
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue(65535);
            al.put(aInUse);
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(0);
            al.put(aLowerOffset);
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue("STUDY");
            al.put(aRecType);
            // The character set is put into the list before the description so the
            // SpecificCharacterSet built from it applies to the LongString value.
            Attribute aSpecificCharacterSet = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
            int savedCSet = RxSettings.getGN(176, 1);
            String val = StorageMsgOut.getCharSetByRxCode(savedCSet);
            aSpecificCharacterSet.addValue(val);
            al.put(aSpecificCharacterSet);            
            Attribute aStudyDate = new DateAttribute(TagFromName.StudyDate);
            aStudyDate.addValue(studyDate);
            al.put(aStudyDate);
            Attribute aStudyTime = new TimeAttribute(TagFromName.StudyTime);
            aStudyTime.addValue(studyTime);
            al.put(aStudyTime);
            SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(al, TagFromName.SpecificCharacterSet));
            Attribute aStudyDesc = new LongStringAttribute(TagFromName.StudyDescription, specificCharacterSet);
            // A null description or accession leaves the attribute present but with no value.
            if(studyDesc != null)
            {
                aStudyDesc.addValue(studyDesc);
            }
            al.put(aStudyDesc);
            Attribute aStudyInstanceUID = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
            aStudyInstanceUID.addValue(studyInstanceUID);
            al.put(aStudyInstanceUID);
            Attribute aStudyID = new ShortStringAttribute(TagFromName.StudyID);
            if(studyID != null)
            {
                RxLogWriter.LOG.debug("DicomDirDlg:addStudyRecord:StudyID:" + studyID);
                aStudyID.addValue(studyID);
            }
            else
            {
                // A missing study ID is written as "0".
                RxLogWriter.LOG.debug("DicomDirDlg:addStudyRecord:StudyID:no study id:using:0");
                aStudyID.addValue("0");
            }
            al.put(aStudyID);
            Attribute aAccession = new ShortStringAttribute(TagFromName.AccessionNumber);
            if(studyAcce != null)
                aAccession.addValue(studyAcce);
            al.put(aAccession);
            ((SequenceAttribute) m_SequenceAt).addItem(al, m_Offset);
            m_Offset += getAttributeListLength(al, false) + 16;
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(m_Offset);
            al.put(aLowerOffset);
        }
        catch(DicomException de)
        {
            RxLogWriter.LOG.info("DicomDirDlg:addStudyRecord - " + de.getMessage(), true);
            return null;
        }
        return al;
    }

    
}
