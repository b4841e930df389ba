package valroro.types;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.service.DcmImage;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageTypeUtil;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

/**
 * This class is responsible to read a source image and build AttributeList(s) from it (by the given TransferSyntax).
 * Returns the attribute list(s) as ByteArrayOutputStream in form of a InputStream to the AE via DataSource.
 *
 */
public class DicomDataSource implements DataSource {
    /**
     * Null until getInputStream runs with both an image and a patient set. After that it holds the
     * stream from the last run.
     */
    private InputStream m_InputStream;
    private ByteArrayOutputStream m_OutputStream;
    private TransferSyntax m_TransferSyntax;

    private CImage m_SourceImage;
    private CStudy m_CStudy;
    private CPatient m_Patient;
    public static final String CONTENT_TYPE_DICOM = "DICOM";

    private LinkedList<AttributeList> m_Attributes;

    /**
     * Set the image, that this data source should read as attribute lists from.
     * @param aImage image to extract attributes from
     * @param aCStudy study of the image
     * @param aPatient patient of the image
     */
    public DicomDataSource (CImage aImage, CStudy aCStudy, CPatient aPatient){
        m_SourceImage = aImage;
        m_CStudy = aCStudy;
        m_Patient = aPatient;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE_DICOM;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Without an image or a patient nothing is built, and the stream from the previous call,
        // possibly null, is returned. Every call that has both set rebuilds everything.
        if(m_SourceImage != null && m_Patient != null){

            DcmImage mDcmImage = new DcmImage();

            CDecodedImage cdimage = null;
            try {
                // image type 5 with subtype 1, or image type 8: create the decoded image directly from the image
                if((m_SourceImage.getImageType() == 5
                        && m_SourceImage.getImageSubType() == 1) ||
                        m_SourceImage.getImageType() == 8){

                    cdimage = new CDecodedImage(m_SourceImage);
                } else { // otherwise read the image file contents and decode them
                    // string attribute 1 holds the image file name
                    File aFile = new File(m_SourceImage.getStringAttrib(CImage.AT_IMAGE_PATH, null));
                    byte[] aInputStreamContents;
                    try (FileInputStream aFileInputStream = new FileInputStream(aFile)) {
                        aInputStreamContents = IOUtils.toByteArray(aFileInputStream);
                    }
                    cdimage = new CDecodedImage(m_SourceImage.getImageInfo(), aInputStreamContents);
                    cdimage.decode(true);
                }

                // Type 8 bypasses image export and is wrapped as an encapsulated STL object.
                if(m_SourceImage.getImageType() != 8){
                    String mOurAETitle = "";
                    boolean mUseProcessedImage = false;
                    boolean useEnhancedCT = true;
                    boolean sendAnnotations = false;
                    boolean mAnonymize = false;
                    boolean mExportLUT = false;
                    String mForcedSOPClasses [] = null;
                    String mForcedModalities[] = null;
                    int mCompressionScheme = 0;
                    // Only this file's path is handed over as the export destination. The files
                    // actually written are the ones listed in the returned paths.
                    File mDestinationFile = File.createTempFile("PMDCM_", ".tmp",
                            new File(FileTools.getTempDir()));
                    LinkedList<String> mSaveDicomPaths = mDcmImage.saveImageDicom(mOurAETitle, m_Patient,
                            cdimage, mUseProcessedImage, useEnhancedCT, m_CStudy, mDestinationFile.getPath() ,null,
                            sendAnnotations, mAnonymize, 0, false,
                            mExportLUT, mForcedSOPClasses, mForcedModalities, mCompressionScheme);

                    LinkedList<CDecodedImage> aCdImages = new LinkedList<>();

                    m_Attributes = new LinkedList<>();
                    // Each exported file is loaded and then deleted. Afterwards mDcmImage holds
                    // only the last file loaded.
                    for (String path : mSaveDicomPaths) {
                        File aFile = new File(path);
                        mDcmImage.loadFile(aFile);
                        aCdImages.add(mDcmImage.getCDImage());
                        aFile.delete();
                    }

                    // several single frames: merge them into one multi-frame image
                    if(aCdImages.size() > 1){
                        // If merging fails (logged) or its export returns no path, mDcmImage still
                        // holds the last single-frame file, and that is what gets sent.
                        CImage aCImage = null;
                        CDecodedImage mergedImage = null;
                        try{
                            aCImage = ImageTools.createMFCImageFromSingleFrames(aCdImages, m_Patient);
                        } catch(Throwable e){
                            RxLogWriter.LOG.catching(e);
                        }
                        if(aCImage != null){
                            mergedImage = new CDecodedImage(aCImage);
                            useEnhancedCT = true;
                            LinkedList<String> imageDicomSavePathList = mDcmImage.saveImageDicom(mOurAETitle, m_Patient,
                                    mergedImage, mUseProcessedImage, useEnhancedCT, m_CStudy, mDestinationFile.getPath() ,null,
                                    sendAnnotations, mAnonymize, 0, false,
                                    mExportLUT, mForcedSOPClasses, mForcedModalities, mCompressionScheme);
                            if(imageDicomSavePathList != null && !imageDicomSavePathList.isEmpty()){
                                File aFile = new File(imageDicomSavePathList.getFirst());
                                mDcmImage.loadFile(aFile);
                                aFile.delete();
                            }
                        }
                    }

                    // import attribute list
                    AttributeList aAttrList = mDcmImage.getAttributeList();
                    // Exactly one attribute list is added, taken from whatever mDcmImage loaded
                    // last.
                    m_Attributes.add(aAttrList);
                } else {
                    byte[] aStlBytes = PMEncapsulatedSTLIOD.createSTLBytes(m_SourceImage);
                    m_Attributes = new LinkedList<>(Arrays.asList(PMEncapsulatedSTLIOD.getAttributeLists(m_Patient, null, null,
                            m_CStudy, m_SourceImage, false, null, "model/stl", aStlBytes)));
                }

            }catch (Exception e) {RxLogWriter.LOG.catching(e); throw new IOException(e);}

            // Any earlier exception has been logged and rethrown as an IOException.
            try {
                m_OutputStream = new ByteArrayOutputStream();
                // setTransferSyntax must have been called first. A null syntax causes a
                // NullPointerException here, and that is not caught.
                if(m_Attributes != null) {
                    for(AttributeList al : m_Attributes) {
                        // write attribute list to the output stream
                        al.write(m_OutputStream, m_TransferSyntax.getUID(),true,false);
                    }
                }

            } catch (IOException | DicomException e) {
                RxLogWriter.LOG.catching(e);
                throw new IOException(e);
            }
            // The lists are cleared once written. Only the encoded bytes are kept, in
            // m_OutputStream.
            if(m_Attributes != null) m_Attributes.clear();
            m_InputStream = new ByteArrayInputStream(m_OutputStream.toByteArray());
        }
        return m_InputStream;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Returns the buffer from the last getInputStream run, or null before one has run.
        return m_OutputStream;
    }

    /**
     * Set the transfer syntax for the exported attributes.
     * @param aUid uid of the transfer syntax to be set (like 1.2.840.10008.1.2.1)
     * @return {@code true} if the uid was a valid transfersyntax uid, {@code false} otherwise.
     */
    public boolean setTransferSyntax(String aUid){
        // The syntax is replaced even when unrecognized. A false result does not restore the
        // previous one.
        m_TransferSyntax = new TransferSyntax(aUid);
        if(m_TransferSyntax.getDescription().equals("Unrecognized")) return false;
        return true;
    }

    /**
     * Generates all necessary attribute lists from the input image.
     * @param aeUsesEnchancedCT whether the enhanced CT format is used
     * @return The attribute lists in a list.
     * @throws IOException Error on reading the image data.
     * @throws Exception Error on creating the dicom file.
     */
    public LinkedList<AttributeList> generateAttributeLists(boolean aeUsesEnchancedCT) throws IOException, Exception {

        // Unlike getInputStream, single frames are not merged here: one attribute list is returned
        // per exported file. The patient is not checked for null.
        if(m_SourceImage == null) throw new DicomDataSourceException("Failed to generate attributes. Source image is null.");

        DcmImage mDcmImage = getDcmImage();
        CDecodedImage cdimage = mDcmImage.getCDImage();

        LinkedList<AttributeList> ret = new LinkedList<>();

        if(m_SourceImage.getImageType() != 8) {

            String mOurAETitle = "";
            boolean mUseProcessedImage = false;
            boolean useEnhancedCT = aeUsesEnchancedCT;
            boolean sendAnnotations = false;
            boolean mAnonymize = false;
            boolean mExportLUT = false;
            String mForcedSOPClasses[] = null;
            String mForcedModalities[] = null;
            int mCompressionScheme = 0;
            File mDestinationFile = File.createTempFile("PMDCM_", ".tmp",
                    new File(FileTools.getTempDir()));

            LinkedList<String> mSaveDicomPaths = mDcmImage.saveImageDicom(mOurAETitle, m_Patient,
                    cdimage, mUseProcessedImage, useEnhancedCT, m_CStudy, mDestinationFile.getPath() ,null,
                    sendAnnotations, mAnonymize, 0, false,
                    mExportLUT, mForcedSOPClasses, mForcedModalities, mCompressionScheme);

            // import attribute lists
            for (String path : mSaveDicomPaths) {
                File aFile = new File(path);
                mDcmImage.loadFile(aFile);
                AttributeList aAttrList = mDcmImage.getAttributeList();
                ret.add(aAttrList);
                aFile.delete();
            }
        } else {
            byte[] aStlBytes = PMEncapsulatedSTLIOD.createSTLBytes(m_SourceImage);
            ret = new LinkedList<>(Arrays.asList(PMEncapsulatedSTLIOD.getAttributeLists(m_Patient, null, null,
                    m_CStudy, m_SourceImage, false, null, "model/stl", aStlBytes)));
        }
        return  ret;
    }

    /**
     * Creates the decoded image of the source image.
     * @return Decoded image.
     * @throws Exception If the image could not be found or the dicom acquisition metadata could not be built.
     */
    private DcmImage getDcmImage() throws Exception {

        DcmImage mDcmImage = new DcmImage();

        // image type 5 with subtype 1 and no raw image: load from the image array
        if(m_SourceImage.getImageType() == 5
                && m_SourceImage.getImageInfo().getImageSubType() == 1
                && m_SourceImage.getRawImage() == null){

            // With no raw image, the pixels come from the image array instead of a decoded copy.
            mDcmImage.loadImage(m_SourceImage.getArrImage());
        } else {

            CDecodedImage cdimage = new CDecodedImage(m_SourceImage);
            mDcmImage.setCDImage(cdimage);

            // Only 2D images are decoded up front. Other images are handed to the export
            // undecoded.
            if(ImageTypeUtil.is2DImage(m_SourceImage)){
                cdimage.decode();
            }
        }

        return mDcmImage;
    }

}
