package renvitec.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import renvitec.tools.ImgExporter;

import vallanix.patient.IPatientSelection;

import cyrerex.LAFConstants;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import valroro.pmdicom.StorageMsgOut;
import valroro.service.DcmImage;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ExportCase;
import sellemex.tools.ImageStatistics;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

public class DicomDirDlg extends RxDialog implements IPatientSelection {
    protected JTree m_Tree;
    
    protected CUser m_CUser;
    protected CPatient m_CurRxCPatient;
    protected IImagingProxy m_ImagingProxy;
    protected IDentalRecordServices m_DentalRecordServices;
    protected String m_ClientAeTitle;
    
    protected JCheckBox m_UseProcessedImage;
    protected JCheckBox m_RegenerateHeaders;
    protected JCheckBox m_SaveAnnotations;
    protected JCheckBox m_AnonymizeFile;
    protected HashMap m_ItemPanels;
    protected HashMap<String,ImageWrapper> m_ImageFiles;
    
    protected Attribute m_SequenceAt;
    protected int m_Offset;
    protected int m_ImgCount;
    protected int m_FilesWritten;
    protected Runnable m_PM_Runnable;
    protected int m_SeriesNumber = 0;
    protected String m_Error = null;
    
    private class StudyImage {
        protected String m_StudyInstanceUID;
        protected ImageInfo m_ImageInfo;
        protected CImage m_CImage;

        public StudyImage(String studyInstanceUID, ImageInfo imageInfo, CImage cimage) {
            m_StudyInstanceUID = studyInstanceUID;
            m_ImageInfo = imageInfo;
            m_CImage = cimage;
        }

        public String getStudyInstanceUID() {
            return m_StudyInstanceUID;
        }

        public ImageInfo getImageInfo() {
            return m_ImageInfo;
        }

        public CImage getCImage() {
            return m_CImage;
        }

    }
    
    /**
     * Builds a SERIES directory record and adds it at the current offset; returns the list with
     * its lower-level offset set, or null on a DICOM error.
     */
    private AttributeList addSeriesRecord(CPatient p, String seriesInstanceUID) {
        AttributeList al = new AttributeList();
        try {
            
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue( 0 ); 
            al.put(aNextOffset);
            
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue( 0xffff );
            al.put(aInUse);
            
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue( 0 ); 
            al.put(aLowerOffset);
            
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue( "SERIES" );           
            al.put(aRecType);
            
            Attribute aModality = new CodeStringAttribute(TagFromName.Modality);
            aModality.addValue( "DX" );        
            al.put(aModality);
            
            Attribute aSeriesInstanceUID = new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
            aSeriesInstanceUID.addValue( seriesInstanceUID );         
            al.put(aSeriesInstanceUID);
            
            Attribute aSeriesNumber = new ShortStringAttribute(TagFromName.SeriesNumber);
            // Post-increment, so the first series record gets number 0.
            aSeriesNumber.addValue( String.valueOf(m_SeriesNumber++) );         
            al.put(aSeriesNumber);
            
            ((SequenceAttribute)m_SequenceAt).addItem(al, m_Offset);
            // The 16 bytes added beyond the attribute bytes count the item's framing, so m_Offset
            // ends up at the byte where the next directory record starts.
            m_Offset += getAttributeListLength(al,false) + 16;
            
            // The lower level records follow directly after this series record
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            // The placeholder 0 is swapped only after the length is measured; an UnsignedLong
            // value is always 4 bytes, so the measured length still holds with the real offset.
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            // m_Offset already points past this series record, so the first image record added
            // next is its lower-level entity.
            aLowerOffset.addValue( m_Offset );         
            al.put(aLowerOffset);
            
            return al;
        } catch(DicomException de) {
            RxLogWriter.LOG.info("DicomDirDlg:addSeriesRecord - " + de.getMessage(), true);
        }
        return null;
    }

    /**
     * Adds one IMAGE record per non-archived image directly after the series record and registers
     * each file name for saving.
     */
    protected void addImageRecords(CPatient patient, Vector<StudyImage> studyImages) {
        
        AttributeList al2 = new AttributeList();
        try {
            int index=0;
            for( StudyImage ds : studyImages ) {
                CImage cimage = ds.getCImage();
                // Archived images get no record and no file name, and they do not advance index or
                // m_ImgCount.
                if( cimage.isArchived() == true)
                    continue;
                CDecodedImage cdimage = new CDecodedImage(cimage);
                
                String filename = "";
                if( cdimage.getImageType() == 1 )
                    filename = "PX";
                else if( cdimage.getImageType() == 3 )
                    filename = "IO";
                else if( cdimage.getImageType() == 4 )
                    filename = "XC";
                else if( cdimage.getImageType() == 5 )
                    filename = "CT";
                else
                    filename = "DX";
                // m_ImgCount is never reset here, so names stay unique across series; type 1 with
                // count 7 gives "IMAGES" + separator + "PX7".
                filename += String.valueOf(m_ImgCount);
                filename = "IMAGES" + File.separator + filename;
                
                ImageWrapper imgWrapper = new ImageWrapper(patient,ds.getImageInfo());
                // saveDicomImage later looks up the image by this same relative name.
                m_ImageFiles.put(filename, imgWrapper);
                
                al2 = new AttributeList();
                
                Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                aNextOffset.addValue( 0 ); 
                al2.put(aNextOffset);
                
                Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
                aInUse.addValue( 0xffff );
                al2.put(aInUse);
                
                Attribute aLowLevelOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                aLowLevelOffset.addValue( 0 );
                al2.put(aLowLevelOffset);
                     
                Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
                aRecType.addValue( "IMAGE" );           
                al2.put(aRecType);
                
                Attribute aRefFile = new CodeStringAttribute(TagFromName.ReferencedFileID);
                aRefFile.addValue( filename );           
                al2.put(aRefFile);
                
                // Referenced SOPClassUID
                
                String[] forcedSOPClasses = null;
                
                // Scratch list: the UIDs are generated here only so their values can be copied
                // into the Referenced...InFile tags of the record.
                AttributeList tempList = new AttributeList();
                StorageMsgOut.setSopClassUID(cimage,-1,forcedSOPClasses,tempList);
                UniqueIdentifierAttribute tmpSOPClassUID = (UniqueIdentifierAttribute)tempList.get(TagFromName.SOPClassUID);
                
                Attribute refSOPClassUID = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUIDInFile);
                refSOPClassUID.addValue( tmpSOPClassUID.getSingleStringValueOrEmptyString()  );
                al2.put(refSOPClassUID);
                
                // Referenced SOPInstanceUID
                StorageMsgOut.setSopInstanceUID(cimage,-1,tempList);
                UniqueIdentifierAttribute tmpSOPInstanceUID = (UniqueIdentifierAttribute)tempList.get(TagFromName.SOPInstanceUID);
                
                Attribute refSOPInstanceUID = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUIDInFile);
                refSOPInstanceUID.addValue( tmpSOPInstanceUID.getSingleStringValueOrEmptyString()  );
                al2.put(refSOPInstanceUID);
                
                // Explicit VR Little Endian
                Attribute aTransferSyntax = new UniqueIdentifierAttribute(TagFromName.ReferencedTransferSyntaxUIDInFile);
                aTransferSyntax.addValue( "1.2.840.10008.1.2.1"  );
                al2.put(aTransferSyntax);
                
                StorageMsgOut.setSopInstanceUID(cimage,-1,al2);
                
                Attribute aImgNumber = new DecimalStringAttribute(TagFromName.InstanceNumber);
                // Instance numbers start at 0 and count only records actually written.
                aImgNumber.addValue( index );          
                al2.put(aImgNumber);
                
                ((SequenceAttribute)m_SequenceAt).addItem(al2, m_Offset);
                // Same offset rule as for series records: attribute bytes plus 16 bytes of item
                // framing.
                m_Offset += getAttributeListLength(al2,false) + 16;
                
                // Every record except the one at the last index of studyImages gets the offset of
                // the record after it; the last keeps 0, which ends the sibling chain.
                if( index < studyImages.size()-1 ) {
                    al2.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset.addValue( m_Offset ); 
                    al2.put(aNextOffset);
                }  
                index++;
                m_ImgCount++;
            }
        } catch(Exception e) {
            RxLogWriter.LOG.info("DicomDirDlg:addImageRecords - " + e.getMessage(), true);
        }
    }
    
    /**
     * Writes the image registered under filename below folder; returns true only when the file and
     * all follow-up steps succeeded.
     */
    private boolean saveDicomImage(String filename, String folder, boolean createInfoFile)  {
        ImageWrapper imgWrapper = (ImageWrapper)m_ImageFiles.get(filename);
        ImageInfo imgInfo = imgWrapper.getImageInfo();
        AttributeList al = new AttributeList();
        
        // Appends a separator only when the folder lacks one, so "out" and "out/" give the same
        // full path.
        if( folder.endsWith("/") || folder.endsWith("\\") );
        else
            folder += File.separator;
        String fullFilename = folder + filename;
        
        if(fullFilename == null || fullFilename == "")
            return false;
        
        boolean anonymize = m_AnonymizeFile.isSelected();
        
        try {      
            boolean isCT = imgInfo.getImageType() == 5 && imgInfo.getImageSubType() == 1;
            CDecodedImage cdimage = null;
            CImage cimage = null;
            
            boolean isDicomFile = imgInfo.getImageFormat().equalsIgnoreCase("DCM");
            // Unchanged original bytes are written on this branch, so the processed-image,
            // annotation and anonymize options only take effect on the regenerate branch.
            if( m_RegenerateHeaders.isSelected() == false && isDicomFile == true) {
                // Direct storage of the original *.dcm-file
                cimage = m_ImagingProxy.getCImage(imgInfo,false,false);
                cdimage = new CDecodedImage(cimage);
                
                
                // Read original image
                byte[] arrImage = null;
                try {
                    arrImage = m_ImagingProxy.getOrigImageData(cimage);
                } catch(Throwable e) {
                    String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                    RxLogWriter.LOG.info(msg,false);
                    JOptionPane.showMessageDialog(DicomDirDlg.this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                // Write original image
                try {
                    File f = new File(fullFilename).getParentFile();
                    f.mkdirs();
                    FileTools.writeByteArr(fullFilename, arrImage, false);
                } catch (Throwable e) {
                    String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + fullFilename + "\n" + e;
                    RxLogWriter.LOG.info(msg,true);
                    JOptionPane.showMessageDialog(DicomDirDlg.this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else {
                cimage = m_ImagingProxy.getCImage(imgInfo,true,false);
                
                // When this setting is 0 and the image has no raw data, raw data is derived: from
                // the DICOM decoder if it yields a decoded image, otherwise from CDecodedImage.
                if (RxSettings.getGN(1400, 1) == 0 && cimage.isRawImage() == false) {
                    DcmImage dicomImage = new DcmImage();
                    if (isDicomFile) {
                        dicomImage.loadImage(cimage.getArrImage());
                    }
                    CDecodedImage cdImage = null;
                    if (dicomImage.getCDImage() != null) {
                        cdImage = dicomImage.getCDImage();
                    }else {
                        cdImage = new CDecodedImage(cimage);
                    }
                    RawImage ri = cdImage.getCImage().getRawImage();
                    cimage.setRawImage(ri);
                }
                
                cdimage = new CDecodedImage(cimage);
                
                if(isCT == false) {
                    cdimage.decode(true);
                    cdimage.regenerateImage();
                } else {
                    if (cdimage.getCImage().getRawImage() != null) {
                        int[] minMax = ImageStatistics.getMinMax16A(cimage.getRawImage().getData16());
                        // 4095 is the largest 12-bit value; larger values are cropped to 12 bits.
                        if (minMax[1] > 4095) {
                            // A failed crop is reported but the export continues with the
                            // uncropped data.
                            if (CImage.cropRawImageMSBTo12bit(cimage) == false) {
                                String msg = ResImg.E_CROP_RAWIMAGE_TO_12_BIT_FAILED;
                                JOptionPane.showMessageDialog(DicomDirDlg.this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                                RxLogWriter.LOG.info("DicomDirDlg:saveDicomImage: Conversion of 15 bit 3D image to 12 bit failed.", true);
                            }
                        }
                    }
                }
                
                boolean sendVOI_LUT = false;
                
                String[] forcedSOPClasses = null;
                String[] forcedModalities = null;
                StorageMsgOut.makeStorageMsg(imgWrapper.getCPatient(),cdimage,m_UseProcessedImage.isSelected(),
                        -1, -1, null, al, m_SaveAnnotations.isSelected(), anonymize,imgWrapper.getAnonymizingIndex(), 
                        sendVOI_LUT, forcedSOPClasses,forcedModalities);
                
                // Explicit VR Little Endian
                FileMetaInformation.addFileMetaInformation(al,"1.2.840.10008.1.2.1",m_ClientAeTitle);
                File f = new File(fullFilename).getParentFile();
                f.mkdirs();
                // Written with the same Explicit VR Little Endian syntax that the meta information
                // declares, with meta information and a buffered stream.
                al.write(fullFilename,"1.2.840.10008.1.2.1",true,true);   
                
            }
            
            // The history note is only written when the image belongs to the patient currently
            // selected in the client.
            if( m_DentalRecordServices != null 
                    && m_CurRxCPatient != null 
                    && m_CurRxCPatient.equals(imgWrapper.getCPatient()) ) {
                m_DentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(),m_CUser);
            }
            if( createInfoFile == true ) {
                CPerson provider = m_CUser.getCPerson();
                String format = "dcm";
                String infoFileName = fullFilename + ".txt";
                ImgExporter.writeInfoFile(cdimage, format, imgWrapper.getCPatient(), provider, infoFileName,anonymize, false);
            }
            
            
            
            if( isCT ) {
                // CT volumes get an extra export beside the DICOM file, named by appending ".dcm"
                // to the full file name.
                ExportCase exportCase = new ExportCase(cdimage, fullFilename + "." + "dcm", m_ImagingProxy);
                exportCase.setIncludeIOScans(false);
                exportCase.setIncludeSegmetedTooth(false, false);
                exportCase.setIncludeSegmentedJaws(false);
                TransferTools.exportCImageValues(exportCase);
            }
            
            // The count is raised before the runnable is queued on the event dispatch thread, so
            // the runnable sees the new value.
            m_FilesWritten++;
            SwingUtilities.invokeLater(m_PM_Runnable);
            
            return true;
        } catch(Exception e) {
            String eMsg = ResImg.E_SAVE_DICOM_IMAGE + " " + filename;
            RxLogWriter.LOG.info("DicomDirDlg:saveDicomImage: " + eMsg + " - " + e.getMessage(),true);
            
            StackTraceElement[] stes = e.getStackTrace();
            if( stes != null ) {
                for( StackTraceElement ste : stes ) {
                    RxLogWriter.LOG.info("DicomDirDlg:saveDicomImage - " + ste, true);
                }
            }
            
            // Unlike the user-facing failures above, unexpected exceptions are logged with their
            // stack trace and kept in m_Error.
            m_Error = eMsg;
        }
        return false;
    }
    
    private class ImageWrapper {
        private ImageInfo m_ImageInfo;
        private CPatient m_CPatient;
        /**
         * Starts at 1 unless set.
         */
        private int m_AnonymizingIndex = 1;
        public ImageWrapper(CPatient patient, ImageInfo info) {
            m_CPatient = patient;
            m_ImageInfo = info;
        }
        public CPatient getCPatient() {
            return m_CPatient;
        }
        public ImageInfo getImageInfo() {
            return m_ImageInfo;
        }
        public void setAnonymizingIndex(int value) {
            m_AnonymizingIndex = value;
        }
        public int getAnonymizingIndex() {
            return m_AnonymizingIndex;
        }
    }

    class CheckRenderer implements TreeCellRenderer {

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // Panels are keyed by tree node; a node without a registered panel makes the cast
            // result null and the next line throws.
            JPanel panel = (JPanel) m_ItemPanels.get((TreeNode) value);
            // The renderer uses the tree background while the editor uses the dialog color, so the
            // row being edited stands out.
            panel.setBackground(m_Tree.getBackground());
            return panel;
        }
    }

    class CheckEditor implements TreeCellEditor {

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {

            // Returns the same panel instance the renderer shows, so checkbox state is shared
            // between both.
            JPanel panel = (JPanel) m_ItemPanels.get((TreeNode) value);
            panel.setBackground(LAFConstants.DIALOG_BOT);
            return panel;
        }

        /**
         * The editor itself is the value; no separate value is kept.
         */
        public Object getCellEditorValue() {
            return this;
        }

        public void addCellEditorListener(CellEditorListener l) {
        }

        public void removeCellEditorListener(CellEditorListener l) {
        }

        public boolean isCellEditable(EventObject eventObject) {
            // A null event means editing was started programmatically, which is always allowed.
            if (eventObject == null) {
                return true;
            }

            if (eventObject instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) eventObject;
                // One click starts editing so the checkbox reacts to the first click; all other
                // events are refused.
                if (mouseEvent.getClickCount() == 1) {
                    return true;
                }
            }

            return false;
        }

        public boolean shouldSelectCell(EventObject eventObject) {
            return true;
        }

        /**
         * Editing can always stop, and listeners are never notified because none are stored.
         */
        public boolean stopCellEditing() {
            return true;
        }

        public void cancelCellEditing() {
        }
    }

}
