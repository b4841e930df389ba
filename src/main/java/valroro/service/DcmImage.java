package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import dcmCodecWrapper.DcmCodecWrapper;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.pmdicom.StorageMsgIn;
import valroro.pmdicom.StorageMsgOut;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Utility class for loading and saving images for a single DICOM image. Can be
 * used for one image, not for multiple images or a folder.
 */
public class DcmImage implements IDicomServices {

  /**
   * Maximum size in bytes for the decoding of a dicom file.
   * Some compressed files goes over the 2GB limit of a byte array.
   * Such files are not decoded into a byte array in memory.
   */
  private static final long MAX_SIZE_32BIT = Integer.MAX_VALUE;

  /**
   * DICOM patient.
   */
  CPatient m_CPatient;

  /**
   * CDecodedImage containing the actual image and image attributes.
   */
  CDecodedImage m_CDImage;
  /**
   * Encapsulated STL document data.
   */
  byte[] m_STLData;
  
  /**
   * If user loaded a file, this is the source file name, otherwise null.
   */
  private String m_SourceFileName=null;

  /**
   * ProgressMonitor which can be set to a class and used by code doing work for
   * this class. This way ProgressMonitor can be statically defined once and
   * used by all.
   */
  public static ProgressMonitor m_ProgressMonitor = null;
  
  /**
   * AttributeList which is (or will be) the source image.
   */
  AttributeList m_AttributeList;

  /**
   * Whether or not to load only the header information of the dicom file.
   */
  boolean m_HeaderOnly = false;

  /**
   * Constructor for DcmImage.
   */
  public DcmImage() {
  }

  /**
   * Constructor for DcmImage.
   * @param headeronly Boolean
   */
  public DcmImage(boolean headeronly) {
    
    m_HeaderOnly = headeronly;
  }

  /**
   * Sets the progress monitor.
   * @param pm ProgressMonitor - the progress monitor
   */
  public static void setProgressMonitor(ProgressMonitor pm) {
    
    m_ProgressMonitor = pm;
    
  }

  /**
   * closeProgressMonitor.
   */
  public void closeProgressMonitor() {
    if ( m_ProgressMonitor != null )
      m_ProgressMonitor.close();
  }

  /**
   * Get the progress monitor.
   * @return ProgressMonitor - the progress monitor
   */
  public static ProgressMonitor getProgressMonitor() {
    
    return m_ProgressMonitor;
  } // getProgressMonitor

  /**
   * If user loaded a file, this is the source file name, otherwise returns null.
   * @return Source file name path
   */
  public String getSourceFileName() {
    return m_SourceFileName;
  }  

  /**
   * Loads an image from a file.
   * @param file File on disk of a CDImage.
   * @return True if compressed transfer syntax was used in source dicom file, false otherwise.
   * @throws Exception Error reading dicom file.
   */
  public boolean loadFile(File file) throws Exception {
    
    m_SourceFileName = file.getAbsolutePath();
    FileInputStream fis = new FileInputStream(file);
    BufferedInputStream bis = new BufferedInputStream(fis);
    byte[] arrImage=null;
    return loadImage(bis, arrImage, file);
  }

  /**
   * Loads an image from a byte buffer.
   * @param arrImage The bytes containing the image.
   * @return True if the file was compressed, false otherwise.
   * @throws Exception If loading fails.
   */
  public boolean loadImage(byte[] arrImage) throws Exception {
    
    ByteArrayInputStream bais = new ByteArrayInputStream(arrImage);
    return loadImage(bais, arrImage, null);
  }

  /**
   * Loads one image from exported file
   * 
   * If compressed, decodes with the codec wrapper or converts with external command.
   *
   * @param is InputStream - Calling methods input stream
   * @param arrImage byte[] Calling methods input data, null when loading from a file
   * @param file  - Calling methods input file, null if loading from memory
   * @return boolean - true if image was compressed
   * @throws Exception Failed to load image.
   */
  private boolean loadImage(InputStream is, byte[] arrImage, File file) throws Exception {

    DicomInputStream dicomInputStream = null;

    boolean bIsFileCompressed = false;

    byte[] imageDataDecoded = null;

    try {

      dicomInputStream = new DicomInputStream(is);

    } catch (IOException e) {
      if ( file == null) {
        RxLogWriter.LOG.error("Error constructing dicom input stream", e);
        throw e;
      } else {
        FileInputStream fis = new FileInputStream(file);
        String tx = this.getProbableTransferSyntax(fis);
        fis.close();
        is = new FileInputStream(file);
        dicomInputStream = new DicomInputStream(is, tx, false);
      }
    }

    m_AttributeList = new AttributeList();

    if (m_HeaderOnly) {
      m_AttributeList.read(dicomInputStream, TagFromName.PixelData);
    } else {
      try {
        m_AttributeList.read(dicomInputStream);
      } catch (Exception e) {
        if (!dicomInputStream.areReadingDataSet()) {
          if (dicomInputStream.areReadingMetaHeader()) {
            RxLogWriter.LOG.error("Error reading dicom meta information", e);
            dicomInputStream.close();
            throw e;
          } else {
            RxLogWriter.LOG.error("Error reading dicom data", e);
            dicomInputStream.close();
            throw e;
          }
        } else {
          RxLogWriter.LOG.debug("Failed to read dicom data. Trying external converter.");
        }
      }

      if (dicomInputStream.areReadingDataSet() && (m_AttributeList.getPixelData() == null)) {
        TransferSyntax tsuid = getCompressionTransferSyntax(dicomInputStream);

        if ((arrImage != null) || (file != null)) {

          bIsFileCompressed = true;

          byte[] fileArr = null;
          int columns = Attribute.getSingleIntegerValueOrDefault(m_AttributeList, TagFromName.Columns, 0);
          int rows = Attribute.getSingleIntegerValueOrDefault(m_AttributeList, TagFromName.Rows, 0);
          int bitsAllocated = Attribute.getSingleIntegerValueOrDefault(m_AttributeList, TagFromName.BitsAllocated, 8);
          int samplesPerPixel = Attribute.getSingleIntegerValueOrDefault(m_AttributeList, TagFromName.SamplesPerPixel, 1);
          int bytesPerSample = ((bitsAllocated - 1) / 8) + 1;
          int frames = Attribute.getSingleIntegerValueOrDefault(m_AttributeList, TagFromName.NumberOfFrames, 1);

          // Estimate the uncompressed image size from the dimensions and
          // data size plus 5% to be on safe side
          double dBufOutSize = ((double) rows * columns * bytesPerSample * frames * samplesPerPixel * 1.05);
          long nBufOutSize = (long) dBufOutSize;
          
          // Separation of Data(DCMWrapper) for encapsulated types such as JPEG
          DcmCodecWrapper codec = new DcmCodecWrapper();

          if (codec.isLoaded()) {

            // Get rid of dicom data and use codec only
            dicomInputStream.close();
            RxLogWriter.LOG.debug("Using Dicom decompression wrapper..");

            long lLen = 0L;
            int nLen = 0;

            if (file != null) {
              lLen = file.length();
              nLen = (int) lLen;
              if(nLen<0 && lLen > MAX_SIZE_32BIT) {
                RxLogWriter.LOG.debug("Int overflow. File compressed size > 2GB");
                m_AttributeList = new AttributeList();
                System.runFinalization();
                return bIsFileCompressed;
              }
            } else {
              nLen = arrImage.length;
            }
            
            long nBufInSize = nLen;
            
            // If buffer size is zero(bad header info?) set to 6 times compressed size
            if( nBufOutSize == 0L) {
              nBufOutSize = nBufInSize * 6;
            }
            
            int iInSize = (int) nBufInSize;
            long iOutSize = nBufOutSize;

            byte[] arrin = null;
            if (file != null) {
              arrin = new byte[iInSize];
              FileInputStream fis = new FileInputStream(file);
              fis.read(arrin);
              fis.close();
            } else {
              arrin = arrImage;
            }

            long nRet = 0L;
            int nIRet = 0;

            byte[] arrout = null;
            String filenameUcompreressedOver2GB = FileTools.getTempDir()+"PM_"+System.nanoTime()+"_O"+".DCM";
            if (tsuid.toString().equals("1.2.840.10008.1.2.4.57") || tsuid.toString().equals("1.2.840.10008.1.2.4.70")) {

              try {
            	
            	if(iOutSize < MAX_SIZE_32BIT) {  
	                arrout = new byte[(int) iOutSize];
	                if (file != null) {
	                  nRet = codec.decodeJ(arrin, nBufInSize, arrout, nBufOutSize);
	                  nIRet = (int) nRet;
	                } else {
	                  nIRet = codec.decodeJ(arrImage, nBufInSize, arrout, nBufOutSize);
	                  nRet = (long) nIRet;
	                  arrin = new byte[1];
	                }
            	} else {
            	  nRet  = codec.decodeToFile(arrin, nBufInSize, filenameUcompreressedOver2GB, 0);
                  arrin = new byte[1];            	  
            	}
                  
              } catch (ArrayIndexOutOfBoundsException ex) {
                RxLogWriter.LOG.debug("ArrayIndexOutOfBoundsException ERROR");
              } catch (ArrayStoreException ex2) {
                RxLogWriter.LOG.debug("ArrayStoreException ERROR");
              } catch (Exception ex3) {
                RxLogWriter.LOG.debug("General Exception ERROR");
              }

            } else if (tsuid.toString().equals("1.2.840.10008.1.2.4.80") || tsuid.toString().equals("1.2.840.10008.1.2.4.81")) {
              try {
            	if(iOutSize < MAX_SIZE_32BIT) {	  
	                arrout = new byte[(int) iOutSize];
	                if (file != null) {
	                  nRet = codec.decodeLS(arrin, nBufInSize, arrout, nBufOutSize);
	                  nIRet = (int) nRet;
	                } else {
	                  nRet = codec.decodeLS(arrImage, nBufInSize, arrout, nBufOutSize);
	                  nIRet = (int) nRet;
	                }
            	} else {
           		  RxLogWriter.LOG.debug("Cannot decode pixel data. Uncompressed size too big.");            	    
            	}
                
              } catch (ArrayIndexOutOfBoundsException ex) {
                RxLogWriter.LOG.debug("ArrayIndexOutOfBoundsException ERROR");
              } catch (ArrayStoreException ex2) {
                RxLogWriter.LOG.debug("ArrayStoreException ERROR");
              } catch (Exception ex3) {
                RxLogWriter.LOG.debug("General Exception ERROR");
              }
            }

            // Load the decoded data
            if (nRet > 100) {
              if(iOutSize >= MAX_SIZE_32BIT) {
                File fileout = new File(filenameUcompreressedOver2GB);
                try {
                  loadFile(fileout);
                }
                catch(Exception ex2) {
                  RxLogWriter.LOG.debug("FAILED to load file : " + filenameUcompreressedOver2GB);
                }
                if(!fileout.delete())
                  RxLogWriter.LOG.debug("FAILED to delete file "+filenameUcompreressedOver2GB);
                arrin = new byte[1];
                arrout = new byte[1];
                System.runFinalization();
                return bIsFileCompressed;
              }
              
              fileArr = new byte[nIRet];
              System.arraycopy(arrout, 0, fileArr, 0, nIRet);

              ByteArrayInputStream bais = new ByteArrayInputStream(fileArr);
              try
              {
                loadImage(bais, fileArr, null);
                RxLogWriter.LOG.debug("Load OK.");
                fileArr = new byte[1];
                arrin = new byte[1];
                arrout = new byte[1];
                System.runFinalization();
                return bIsFileCompressed;
                
              } catch (Exception e) {
                RxLogWriter.LOG.debug("Exception when using DLL. (VR read failed?)");
              }
            }
            RxLogWriter.LOG.debug("Load FAILED. Use executable...");
          }

          // If the wrapper is not found or it failed, then go for the executable method
          imageDataDecoded = convertExternally(file, tsuid, arrImage);
          if (imageDataDecoded == null) {
            dicomInputStream.close();
            throw new DicomException("Error reading pixel data. Conversion failed for transfer syntax: " + tsuid.toString());
          }
          
          ByteArrayInputStream bais = new ByteArrayInputStream(imageDataDecoded);
          loadImage(bais, imageDataDecoded, null);

        } // is compressed

        dicomInputStream.close();

      } // end if reading data set

    }
    // Store uncompressed or old arrays
    if(!bIsFileCompressed) { 
      imageDataDecoded = arrImage;
    }
    dicomInputStream.close();
    // Build the patient and the image from the attribute list
    this.initializeDecodedData(imageDataDecoded);
    
    System.runFinalization();
    return bIsFileCompressed;
  }

  /**
   * @param imageDataDecoded byte[] - decoded image data
   * @throws Exception if STL can't be parsed.
   */
  private void initializeDecodedData(byte[] imageDataDecoded) throws Exception {

    Attribute sopA = m_AttributeList.get(TagFromName.SOPClassUID);
    String sopClassUID = (sopA != null ? sopA.getSingleStringValueOrEmptyString() : null);

    if (sopClassUID != null && sopClassUID.equals("1.2.840.10008.5.1.4.1.1.104.3")) {

      m_CPatient = StorageMsgIn.patientFromAttribList(m_AttributeList);
      m_STLData = m_AttributeList.get(TagFromName.EncapsulatedDocument).getByteValues();
      m_CDImage = new CDecodedImage(PMEncapsulatedSTLIOD.parseCImageFromBytes(m_AttributeList, m_STLData, m_CPatient));

    } else {
      m_CPatient = StorageMsgIn.patientFromAttribList(m_AttributeList);
      m_CDImage = StorageMsgIn.cdimageFromAttribList(m_AttributeList, imageDataDecoded, m_HeaderOnly);
    }
  }

  /**
   * Convert DICOM pixel data using OS specific dcmtk executables
   * Uncompressed image data is returned
   * @param file     - optional input file
   * @param tsuid    - compressed transfer syntax
   * @param arrImage - optional compressed input data, used when file is null
   * @return byte[] - Array of decompressed data, or null if conversion failed
   * @throws IOException
   * @throws InterruptedException
   */
  private byte[] convertExternally(File file, TransferSyntax tsuid, byte[] arrImage) throws IOException, InterruptedException {

    String tname = null;
    if (file != null) {
      tname = file.getAbsolutePath();
    } else {
      tname = FileTools.getTempDir()+"PM_"+System.nanoTime()+".DCM";
    }
    String tname2 = FileTools.getTempDir()+"PM_"+System.nanoTime()+"_O"+".DCM";
    

    String[] process = new String[3];
    byte[] outBytes = null;

    if ( (tsuid.toString().equals("1.2.840.10008.1.2.4.57") || tsuid.toString().equals("1.2.840.10008.1.2.4.70"))) {
      if (RxTools.isMacOS()) {
        process[0] = "./dcmtk_mac/dcmdjpeg";
      } else {
        process[0] = "dcmdjpeg";
      }
    } else if ( (tsuid.toString().equals("1.2.840.10008.1.2.4.80") || tsuid.toString().equals("1.2.840.10008.1.2.4.81"))) {
      if (RxTools.isMacOS()) {
        process[0] = "./dcmtk_mac/dcmdjpls";
      } else {
        process[0] = "dcmdjpls";
      }
    }

    process[1] = tname;
    process[2] = tname2;

    RxLogWriter.LOG.debug("Converting from:" + tsuid);
    RxLogWriter.LOG.debug("Using executable: " + process[0] + " " + process[1] + " " + process[2]);

    int blen;

    if (process[0] != null) {

      if (file == null) {
        // Write to file to do it.
        FileTools.writeByteArr(tname, arrImage, false);
      }

      Process proc = Runtime.getRuntime().exec(process);
      proc.waitFor();

      blen = proc.getInputStream().available();
      if (blen > 0) {
        byte[] buf = new byte[blen];
        proc.getInputStream().read(buf);
        System.out.write(buf);
      }

      blen = proc.getErrorStream().available();
      if (blen > 0) {
        byte[] buf = new byte[blen];
        proc.getErrorStream().read(buf);
        System.out.write(buf);
      }

      // Read the new data file generated by external command and return it
      File outFile = new File(tname2);
      if (outFile.exists() && outFile.length() > 0) {
        outBytes = FileTools.readAsBytes(tname2);
        if (file == null) {
          // And delete temp file if in/outdata was in memory
          outFile = new File(tname);
          try {
            Files.delete(outFile.toPath());
          } catch (IOException e) {

            RxLogWriter.LOG.error("Failed to delete file", e);
          }
        }
        return outBytes;
      } else {
        RxLogWriter.LOG.debug("Conversion failed");
      }

    }
    return null;
  }

  /**
   * Guesses the transfer syntax from the first bytes of the file
   * @param fis FileInputStream - to read dicom data
   * @return String - Transfer Syntax UID, or null if not known
   * @throws IOException if reading fails
   */
  private String getProbableTransferSyntax(FileInputStream fis) throws IOException {
    
    String tx = null;
    boolean bigendian = false;
    boolean explicitvr = false;

    byte[] b = new byte[8];

    if ( fis.read(b, 0, 8) == 8) {
      if (b[0] < b[1]) {
        bigendian = true;
      } else if (b[0] == 0 && b[1] == 0) { // Guess
        if (b[4] < b[7]) {
          bigendian = true;
        }
      }
      if ( Character.isUpperCase( (char) b[4]) && Character.isUpperCase( (char) b[5])) {
        explicitvr = true;
      }
    }

    if (bigendian) {
      if (explicitvr) {
        tx = "1.2.840.10008.1.2.2";
      }
    } else if (explicitvr) {
      tx = "1.2.840.10008.1.2.1";
    } else {
      tx = "1.2.840.10008.1.2";
    }

    return tx;
  }

  /**
   * Check for compressed pixel data
   * @param dicomInputStream DicomInputStream - Dicom Input Stream
   * @return TransferSyntax - Compressed syntax
   * @throws DicomException non-compressed image
   */
  private TransferSyntax getCompressionTransferSyntax(DicomInputStream dicomInputStream) throws DicomException {
    
    TransferSyntax tsuid = dicomInputStream.getTransferSyntaxInUse();
    boolean nonCompressed = (tsuid.toString().equals("1.2.840.10008.1.2") || tsuid.toString().equals("1.2.840.10008.1.2.1") || tsuid.toString().equals("1.2.840.10008.1.2.2"));

    if (nonCompressed) {
      throw new DicomException("Error reading pixel data. Non-compressed transfer syntax: " + tsuid.toString());
    }

    return tsuid;
  }

  /**
   * Gets the AttributeList (header information) of the dicom file.
   * @return AttributeList of the Dicom file.
   */
  public AttributeList getAttributeList() {
    return m_AttributeList;
  }

  /**
   * Get the CPatient from the dicom file
   * @return CPatient - patient in the DICOM image
   */
  public CPatient getPatient() {
    return m_CPatient;
  }

  /**
   *
   * @param patient CPatient - set the patient
   */
  public void setPatient(CPatient patient) {
    this.m_CPatient = patient;
  }

  /**
   * Returns the CDImage containing the image.
   * @return a CImage converted of the current opened dicom file
   * */
  public CDecodedImage getCDImage() {
    return m_CDImage;
  }

  /**
   *
   * @param cdimage CDecodedImage - the image to set
   */
  public void setCDImage(CDecodedImage cdimage) {
    m_CDImage = cdimage;
  }

  /**
   * Returns a BufferedImage of the active CDecodedImage. Returns null if no
   * image is loaded.
   *
   * @return the original image converted to dicom
   */
  public BufferedImage getImage() {

    if (m_CDImage != null) {
      return m_CDImage.getOrigImage();
    } else {
      return null;
    }
  }

  /**
   * Saves an image as DICOM file(s) with as little parameters as possible.
   *
   * @param ourAETitle from the application for this provider
   * @param cpatient CPatient to which the image is saved to
   * @param cdimage The CDecodedImage to be saved
   * @param useProcessedImage boolean use the processed image?
   * @param enhancedCT boolean Enhanced CT Storage
   * @param cstudy current study of this image, or null if none
   * @param path The full path and name where to save
   * @param monitor ProgressMonitor for monitoring the progress of the process.
   * @param sendAnnotations whether to send annotations
   * @param sendLUT whether to send the LUT
   * @param forcedSOPClasses String[]
   * @param forcedModalities String[]
   * @param nCompressMode 0 = no compression, 195 uses codec encode, otherwise codec encodeLS
   * @return List of filenames created
   * @throws Exception If the saving fails the same exceptions are rethrown.
   */

  public static LinkedList<String> saveImage(String ourAETitle, CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
      boolean sendAnnotations, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, int nCompressMode)
      throws Exception {
    
    return saveImage(ourAETitle, cpatient, cdimage, useProcessedImage, enhancedCT, cstudy, path, monitor, false, sendAnnotations, false, 1, false, sendLUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null);
  }

  /**
   * Saves an image as DICOM file(s) with as little parameters as possible.
   *
   * @param ourAETitle from the application for this provider
   * @param cpatient CPatient to which the image is saved to
   * @param cdimage The CDecodedImage to be saved
   * @param useProcessedImage boolean use the processed image?
   * @param enhancedCT boolean Enhanced CT Storage
   * @param cstudy current study of this image, or null if none
   * @param path The full path and name where to save
   * @param monitor ProgressMonitor for monitoring the progress of the process
   * @param sendAnnotations whether to send annotations
   * @param anonymize Boolean
   * @param anonymizingIndex int
   * @param sendLUT whether to send the LUT
   * @param forcedSOPClasses String[]
   * @param forcedModalities String[]
   * @param nCompressMode 0 = no compression, 195 uses codec encode, otherwise codec encodeLS
   * @return List of filenames created
   *
   * @throws Exception If the saving fails the same exceptions are rethrown.
   */
  public static LinkedList<String> saveImage(String ourAETitle, CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
      boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, int nCompressMode)
      throws Exception {
    return saveImage(ourAETitle, cpatient, cdimage, useProcessedImage, enhancedCT, cstudy, path, monitor, false, sendAnnotations, anonymize, anonymizingIndex, false, sendLUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null);
  }

  /**
   * Saves an image as DICOM file(s). With storage parameters, custom axial,
   * coronal and sagittal slices are written.
   *
   * @param ourAETitle from the application for this provider
   * @param cpatient CPatient to which the image is saved to
   * @param cdimage The CDecodedImage to be saved
   * @param useProcessedImage boolean use the processed image?
   * @param enhancedCT boolean Enhanced CT Storage
   * @param cstudy current study of this image, or null if none
   * @param path The full path and name where to save
   * @param monitor ProgressMonitor for monitoring the progress of the process
   * @param sendRotated whether to send rotated
   * @param sendAnnotations whether to send annotations
   * @param anonymize Boolean
   * @param anonymizingIndex int
   * @param anonymizeNameOnly Boolean
   * @param sendLUT whether to send the LUT
   * @param forcedSOPClasses String[]
   * @param forcedModalities String[]
   * @param nCompressMode int - 0 = no compression, 195 uses codec encode, otherwise codec encodeLS
   * @param params StorageParameters
   * @param imagingProxy IImaging
   * @return List of filenames created
   *
   * @throws Exception If the saving fails the same exceptions are rethrown.
   */
  public static LinkedList<String> saveImage(String ourAETitle, CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
      boolean sendRotated, boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean anonymizeNameOnly, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities,
      StorageParameters params, int nCompressMode, IImagingProxy imagingProxy)
      throws Exception {

    int frameNum = -1;
    int frameZ = -1;
    boolean multiFile = false;

    int imageType = cdimage.getImageType();

    if (imageType == 5 && enhancedCT) {
      // Do nothing, images are multiframe objects now
    } else if (imageType == 5 && cdimage.getCImage().isRawImage()) {
      multiFile = true;
    }

    if (imageType == 5 && cdimage.getImageInfo().getImageSubType() == 1) {

      LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
      if (attrs == null) {
        attrs = new LinkedList<ImageAttrib>();
      }
      LinkedList<ImageAttrib> remove = new LinkedList<ImageAttrib>();
      for (ImageAttrib attrib : attrs) {
        if (attrib.getAttribType() >= 195 && attrib.getAttribType() <= 199) { // for volumes don't keep these attributes
          RxLogWriter.LOG.debug("DcmImage:saveImage:removing faulty slice attrs from volume:" + attrib.getAttribType());
          remove.add(attrib);
        }
        if (attrib.getAttribType() >= 191 && attrib.getAttribType() <= 192) { // remove slice thickness and distance
          RxLogWriter.LOG.debug("DcmImage:saveImage:removing faulty slice attrs from volume:" + attrib.getAttribType());
          remove.add(attrib);
        }
      }
      if (remove.size() > 0) {
        attrs.removeAll(remove);
        cdimage.getCImage().setAttributes(attrs);
      }
      String old_series_description = cdimage.getCImage().getStringAttrib(CImage.AT_SERIES_DESCRIPTION);
      if (old_series_description == null) {
        cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_DESCRIPTION, "AXIAL");
      }

    }

    LinkedList<String> fileNames = new LinkedList<String>();

    if (params != null) {

      CImage cimage = cdimage.getCImage();
      String old_instance_uid = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
      String old_series_uid = cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
      String old_series_description = cimage.getStringAttrib(CImage.AT_SERIES_DESCRIPTION);
      String old_frame_uid = cimage.getStringAttrib(CImage.AT_FRAME_OF_REFERENCE_UID);
      if (old_frame_uid == null) {
        // generate a frame UID if the image has none
        int cid = cdimage.getCImage().getImageID();
        if (cid == 0) {
          cid = (int) System.nanoTime(); // image not yet in db => make random unique number
        }
        String frameUID = DicomTools.generateUID(cid);
        cdimage.getCImage().replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID, frameUID);
        old_frame_uid = frameUID;
      }
      String old_orientation_row_axis = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS);
      String old_orientation_row_vector = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR);
      String old_orientation_column_axis = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS);
      String old_orientation_column_vector = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR);
      CImage cimageCopy = new CImage(cdimage.getCImage());
      CDecodedImage decodedCopy = new CDecodedImage(cimageCopy);
      decodedCopy.m_WindowCenter = cdimage.m_WindowCenter;
      decodedCopy.m_WindowWidth = cdimage.m_WindowWidth;

      RawImage rawImage = cimage.getRawImage();
      int xs = rawImage.getWidth();
      int ys = rawImage.getHeight();
      int zs = rawImage.getNumFrames();
      double pixelsize = cimage.getPixelSize_mm();

      if (params.m_SendAxial) {
        int framesize = xs * ys;
        int frames = (int) ((params.m_AxialStop - params.m_AxialStart) / params.m_AxialDistance);
        if (frames < 1) {
          frames = 1;
        }
        short[][] od = rawImage.getData16();
        int[] id = new int[framesize];
        short[][] nd = new short[1][xs * ys];
        RawImage scaled = new RawImage(xs, ys, 1, nd, null);
        cimageCopy.setRawImage(scaled);
        int thick = (int) (params.m_AxialThickness / pixelsize);
        if (thick < 1) {
          thick = 1;
        }
        int thickh = thick / 2;
        double pos = params.m_AxialStop - params.m_AxialDistance;

        RxLogWriter.LOG.debug("AXIAL XS:" + xs + ":YS:" + ys + ":ZS:" + zs + ":FRAMES:" + frames + ":STOP:" + params.m_AxialStop + ":START:" + params.m_AxialStart + ":D:" + params.m_AxialDistance);

        // slice thickness and spacing between slices
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, params.m_AxialThickness);
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, params.m_AxialDistance);
        int cid = cdimage.getCImage().getImageID();
        if (cid == 0) {
          cid = (int) System.nanoTime(); // image not yet in db => make random unique number
        }
        String seriesInstanceUID = DicomTools.generateUID(cid);
        cimageCopy.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
        cimageCopy.replaceAttribute(CImage.AT_SERIES_DESCRIPTION, "AXIAL");

        // orientation row axis, row vector, column axis, column vector
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, "L");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, "1.0;0.0;0.0");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, "P");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, "0.0;1.0;0.0");

        for (frameNum = frames - 1; frameNum >= 0; frameNum--) {

          int ipos = (int) (pos / pixelsize + 0.5);
          if (ipos < 0) {
            ipos = 0;
          }
          if (ipos >= zs) {
            ipos = zs - 1;
          }
          int zsta = ipos - thickh;
          if (zsta < 0) {
            zsta = 0;
          }
          int zend = zsta + thick;
          if (zend > zs) {
            zend = zs;
          }
          Arrays.fill(nd[0], (short) 0);
          Arrays.fill(id, 0);
          frameZ = frames - frameNum;
          RxLogWriter.LOG.debug("CUSTOM SLICE:" + pos + ":" + ipos + ":" + thick + ":Z:" + frameZ + ":ZSTA:" + zsta + ":ZEND:" + zend + ":" + cimageCopy.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR));

          for (int z = zsta; z < zend; z++) {
            for (int i = 0; i < framesize; i++) {
              id[i] += od[z][i];
            }
          }
          if (thick > 1) {
            for (int i = 0; i < framesize; i++) {
              id[i] /= thick;
            }
          }

          for (int i = 0; i < framesize; i++) {
            nd[0][i] = (short) id[i];
          }

          pos -= params.m_AxialDistance;
          cimageCopy.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null);

          AttributeList list = new AttributeList();
          StorageMsgOut.makeStorageMsg(cpatient, decodedCopy, useProcessedImage, 0, 0, 0, frameZ, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, anonymizeNameOnly, sendLUT, forcedSOPClasses, forcedModalities, imagingProxy);
          FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", ourAETitle);
          String num = Integer.toString(frameZ);
          num = StrTools.addLeadingZeros(num, 3);
          String fileName = path + num + "A.dcm";
          list.write(fileName, "1.2.840.10008.1.2.1", true, true);

          if (nCompressMode > 0) {
            RxLogWriter.LOG.debug("Compressing image... ");
            DcmCodecWrapper codec = new DcmCodecWrapper();
            if (codec.isLoaded()) { // Wrapper .dll or .so is found
              // Compress the data and store a new compressed data file
              int nRet = compressImage(codec, fileName, nCompressMode);
              if (nRet < 0) {
                RxLogWriter.LOG.debug("Problem with compression wrapper!");
              }
            } else {
              RxLogWriter.LOG.debug("Compression wrapper NOT loaded.");
            }
          }
          fileNames.add(fileName);
        }
      }
      if (params.m_SendCoronal) {
        int framesize = xs * zs;
        int frames = (int) ((params.m_CoronalStop - params.m_CoronalStart) / params.m_CoronalDistance);
        if (frames < 1) {
          frames = 1;
        }
        short[][] od = cdimage.getCImage().getRawImage().getData16();
        int[] id = new int[framesize];
        short[][] nd = new short[1][framesize];
        RawImage scaled = new RawImage(xs, zs, 1, nd, null);
        cimageCopy.setRawImage(scaled);
        int thick = (int) (params.m_CoronalThickness / pixelsize);
        if (thick < 1) {
          thick = 1;
        }
        int thickh = thick / 2;
        double pos = params.m_CoronalStop - params.m_CoronalDistance;

        RxLogWriter.LOG.debug("CORONAL XS:" + xs + ":YS:" + ys + ":ZS:" + zs + ":FRAMES:" + frames + ":STOP:" + params.m_CoronalStop + ":START:" + params.m_CoronalStart + ":D:" + params.m_CoronalDistance);

        // slice thickness and spacing between slices
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, params.m_CoronalThickness);
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, params.m_CoronalDistance);
        int cid = cdimage.getCImage().getImageID();
        if (cid == 0) {
          cid = (int) System.nanoTime(); // image not yet in db => make random unique number
        }
        String seriesInstanceUID = DicomTools.generateUID(cid);
        cimageCopy.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
        cimageCopy.replaceAttribute(CImage.AT_SERIES_DESCRIPTION, "CORONAL");

        // orientation row axis, row vector, column axis, column vector
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, "L");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, "1.0;0.0;0.0");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, "F");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, "0.0;0.0;-1.0");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_Z_TOP, "" + zs * pixelsize);

        for (frameNum = 0; frameNum < frames; frameNum++) {

          int ipos = (int) (pos / pixelsize + 0.5);
          if (ipos < 0) {
            ipos = 0;
          }
          if (ipos >= ys) {
            ipos = ys - 1;
          }
          int ysta = ipos - thickh;
          if (ysta < 0) {
            ysta = 0;
          }
          int yend = ysta + thick;
          if (yend > ys) {
            yend = ys;
          }
          Arrays.fill(nd[0], (short) 0);
          Arrays.fill(id, 0);
          frameZ = frames - frameNum;
          RxLogWriter.LOG.debug("CUSTOM SLICE:" + pos + ":" + ipos + ":" + thick + ":Z:" + frameZ + ":YSTA:" + ysta + ":YEND:" + yend);

          for (int z = 0; z < zs; z++) {
            for (int y = ysta; y < yend; y++) {
              for (int x = 0; x < xs; x++) {
                id[z * xs + x] += od[z][y * xs + x];
              }
            }
          }
          if (thick > 1) {
            for (int i = 0; i < framesize; i++) {
              id[i] /= thick;
            }
          }

          for (int i = 0; i < framesize; i++) {
            nd[0][i] = (short) id[i];
          }

          pos -= params.m_CoronalDistance;
          cimageCopy.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null);

          AttributeList list = new AttributeList();
          StorageMsgOut.makeStorageMsg(cpatient, decodedCopy, useProcessedImage, 0, 0, frameZ, 0, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, anonymizeNameOnly, sendLUT, forcedSOPClasses, forcedModalities, imagingProxy);
          FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", ourAETitle);
          String num = Integer.toString(frameZ);
          num = StrTools.addLeadingZeros(num, 3);
          String fileName = path + num + "C.dcm";
          list.write(fileName, "1.2.840.10008.1.2.1", true, true);

          if (nCompressMode > 0) {
            RxLogWriter.LOG.debug("Compressing image... ");
            DcmCodecWrapper codec = new DcmCodecWrapper();
            if (codec.isLoaded()) { // Wrapper .dll or .so is found
              // Compress the data and store a new compressed data file
              int nRet = compressImage(codec, fileName, nCompressMode);
              if (nRet < 0) {
                RxLogWriter.LOG.debug("Problem with compression wrapper!");
              }
            } else {
              RxLogWriter.LOG.debug("Compression wrapper NOT loaded.");
            }
          }

          fileNames.add(fileName);
        }
      }
      if (params.m_SendSagittal) {
        int framesize = ys * zs;
        int frames = (int) ((params.m_SagittalStop - params.m_SagittalStart) / params.m_SagittalDistance);
        if (frames < 1) {
          frames = 1;
        }
        short[][] od = cdimage.getCImage().getRawImage().getData16();
        int[] id = new int[framesize];
        short[][] nd = new short[1][framesize];
        RawImage scaled = new RawImage(ys, zs, 1, nd, null);
        cimageCopy.setRawImage(scaled);
        int thick = (int) (params.m_SagittalThickness / pixelsize);
        if (thick < 1) {
          thick = 1;
        }
        int thickh = thick / 2;
        double pos = params.m_SagittalStop - params.m_SagittalDistance;

        RxLogWriter.LOG.debug("SAGITTAL XS:" + xs + ":YS:" + ys + ":ZS:" + zs + ":FRAMES:" + frames + ":STOP:" + params.m_SagittalStop + ":START:" + params.m_SagittalStart + ":D:" + params.m_SagittalDistance);

        // slice thickness and spacing between slices
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, params.m_SagittalThickness);
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, params.m_SagittalDistance);
        int cid = cdimage.getCImage().getImageID();
        if (cid == 0) {
          cid = (int) System.nanoTime(); // image not yet in db => make random unique number
        }
        String seriesInstanceUID = DicomTools.generateUID(cid);
        cimageCopy.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
        cimageCopy.replaceAttribute(CImage.AT_SERIES_DESCRIPTION, "SAGITTAL");

        // orientation row axis, row vector, column axis, column vector
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, "P");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, "0.0;1.0;0.0");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, "F");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, "0.0;0.0;-1.0");
        cimageCopy.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_Z_TOP, "" + zs * pixelsize);

        for (frameNum = 0; frameNum < frames; frameNum++) {

          int ipos = (int) (pos / pixelsize + 0.5);
          if (ipos < 0) {
            ipos = 0;
          }
          if (ipos >= xs) {
            ipos = xs - 1;
          }
          int xsta = ipos - thickh;
          if (xsta < 0) {
            xsta = 0;
          }
          int xend = xsta + thick;
          if (xend > xs) {
            xend = xs;
          }
          Arrays.fill(nd[0], (short) 0);
          Arrays.fill(id, 0);
          frameZ = frames - frameNum;
          RxLogWriter.LOG.debug("CUSTOM SLICE:" + pos + ":" + ipos + ":" + thick + ":Z:" + frameZ + ":XSTA:" + xsta + ":XEND:" + xend);

          for (int z = 0; z < zs; z++) {
            for (int y = 0; y < ys; y++) {
              for (int x = xsta; x < xend; x++) {
                id[z * ys + y] += od[z][y * xs + x];
              }
            }
          }
          if (thick > 1) {
            for (int i = 0; i < framesize; i++) {
              id[i] /= thick;
            }
          }

          for (int i = 0; i < framesize; i++) {
            nd[0][i] = (short) id[i];
          }

          pos -= params.m_SagittalDistance;
          cimageCopy.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null);

          AttributeList list = new AttributeList();
          StorageMsgOut.makeStorageMsg(cpatient, decodedCopy, useProcessedImage, 0, frameZ, 0, 0, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, anonymizeNameOnly, sendLUT, forcedSOPClasses, forcedModalities, imagingProxy);
          FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", ourAETitle);
          String num = Integer.toString(frameZ);
          num = StrTools.addLeadingZeros(num, 3);
          String fileName = path + num + "S.dcm";
          list.write(fileName, "1.2.840.10008.1.2.1", true, true);

          if (nCompressMode > 0) {
            RxLogWriter.LOG.debug("Compressing image... ");
            DcmCodecWrapper codec = new DcmCodecWrapper();
            if (codec.isLoaded()) { // Wrapper .dll or .so is found
              // Compress the data and store a new compressed data file
              int nRet = compressImage(codec, fileName, nCompressMode);
              if (nRet < 0) {
                RxLogWriter.LOG.debug("Problem with compression wrapper!");
              }
            } else {
              RxLogWriter.LOG.debug("Compression wrapper NOT loaded.");
            }
          }

          fileNames.add(fileName);
        }
      }

      // restore values
      cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, old_instance_uid);
      cimage.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, 0);
      cimage.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, 0);
      cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, old_series_uid);
      cimage.replaceAttribute(CImage.AT_SERIES_DESCRIPTION, old_series_description);
      cimage.replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID, old_frame_uid);
      cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, old_orientation_row_axis);
      cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, old_orientation_row_vector);
      cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, old_orientation_column_axis);
      cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, old_orientation_column_vector);
      cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_Z_TOP, null);

      return fileNames;

    } else if (!multiFile) {

      AttributeList list = new AttributeList();
      StorageMsgOut.makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum, 0, 0, frameZ, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, anonymizeNameOnly, sendLUT,
          forcedSOPClasses, forcedModalities, imagingProxy);
      if (monitor != null) {
        monitor.setProgress(20);
      }
      FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", ourAETitle);

      if (monitor != null) {
        monitor.setProgress(30);
      }

      list.write(path, "1.2.840.10008.1.2.1", true, true);

      if (nCompressMode > 0) {
        RxLogWriter.LOG.debug("Compressing image... ");
        DcmCodecWrapper codec = new DcmCodecWrapper();
        if (codec.isLoaded()) { // Wrapper .dll or .so is found
          // Compress the data and store a new compressed data file
          int nRet = compressImage(codec, path, nCompressMode);
          if (nRet < 0) {
            RxLogWriter.LOG.debug("Problem with compression wrapper!");
          }
        } else {
          RxLogWriter.LOG.debug("Compression wrapper NOT loaded.");
        }
      }

      if (monitor != null) {
        monitor.setProgress(99);
      }

      fileNames.add(path);

    } else {

      RawImage rawImage = cdimage.getRawImage();
      int frames = rawImage.getNumFrames();

      double step = 89.0 / (frames);
      double cur = 10.0;
      for (frameNum = frames - 1; frameNum >= 0; frameNum--) {

        if (monitor != null) {
          int pro = (int) (cur + 0.5); // round to nearest integer
          monitor.setProgress(pro);
          monitor.setNote("Frame " + (frames - frameNum) + "/" + (frames));
          cur += step;
        }
        AttributeList list = new AttributeList();
        frameZ = frames - frameNum;
        RxLogWriter.LOG.debug("frameNum:" + frameNum + ":frameZ:" + frameZ);
        StorageMsgOut.makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum + 1, 0, 0, frameZ, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, anonymizeNameOnly, sendLUT,
            forcedSOPClasses, forcedModalities, imagingProxy);
        FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", ourAETitle);
        String num = Integer.toString(frameZ);

        num = StrTools.addLeadingZeros(num, 3);
        String fileName = path + num + ".dcm";
        list.write(fileName, "1.2.840.10008.1.2.1", true, true);

        if (nCompressMode > 0) {
          RxLogWriter.LOG.debug("Compressing image... ");
          DcmCodecWrapper codec = new DcmCodecWrapper();
          if (codec.isLoaded()) { // Wrapper .dll or .so is found
            // Compress the data and store a new compressed data file
            int nRet = compressImage(codec, fileName, nCompressMode);
            if (nRet < 0) {
              RxLogWriter.LOG.debug("Problem with compression wrapper!");
            }
          } else {
            RxLogWriter.LOG.debug("Compression wrapper NOT loaded.");
          }
        }

        fileNames.add(fileName);
      }
      if (monitor != null) {
        monitor.close();
      }
      if (m_ProgressMonitor != null) {
        m_ProgressMonitor.close();
      }
    }
    if (monitor != null) {
      monitor.close();
    }
    if (m_ProgressMonitor != null) {
      m_ProgressMonitor.close();
    }

    return fileNames;

  }

  /**
   * @param codec - DICOM Wrapper Codec
   * @param fileName - Some file
   * @param nCompressMode - Compression mode
   * @return int - result of the codec, negative value is error
   */
  public static int compressImage(DcmCodecWrapper codec, String fileName, int nCompressMode) {

    int nReturn = -1;

    RxLogWriter.LOG.debug("compressImage... Check the size of file.");

    File file = new File(fileName);

    long fileSize = file.length();
    int nRet = 0;

    if (fileSize < MAX_SIZE_32BIT) { // 2^31 - 1 = 2147483647
      RxLogWriter.LOG.debug("size < 2GB ");
      byte[] arrin = null;
      try {
        arrin = FileTools.readAsBytes(fileName);
      } catch (IOException e) {
        RxLogWriter.LOG.catching(e);
        RxLogWriter.LOG.debug("FAILED to read file : " + fileName);
        nRet = -1;
      }

      if (arrin != null) {
        int nBufInSize = arrin.length;

        if (nCompressMode == 195) {
          nRet = codec.encode(arrin, nBufInSize, fileName);
        } else {
          nRet = codec.encodeLS(arrin, nBufInSize, fileName);
        }

        if (nRet != 0) {
          RxLogWriter.LOG.debug("FAILED to compress DCM file!");
        } else {
          RxLogWriter.LOG.debug("OK. ");
        }
        arrin = new byte[1]; // Free the memory
      }
    } else {
      RxLogWriter.LOG.debug("size > 2GB ");

      int sizeBuffer = (1024 * 1024 * 8);
      long bytesRead = 0;
      long sizeTot = 0;

      FileChannel fc = null;
      try {
        fc = new FileInputStream(file).getChannel();
      } catch (FileNotFoundException e) {
        RxLogWriter.LOG.debug("Failed to open FileChanned for file");
        return nReturn;
      }
      ByteBuffer buffer = ByteBuffer.allocate(sizeBuffer);

      try {
        bytesRead = fc.read(buffer);
        sizeTot += bytesRead;
      } catch (IOException e) {
        RxLogWriter.LOG.error(e);
      }

      if (bytesRead < 1) {
        RxLogWriter.LOG.debug("No bytes. Failed to read bytes from file or empty?");
        try {
          fc.close();
        } catch (IOException e) {
          RxLogWriter.LOG.catching(e);
        }
        return nReturn;
      }

      nRet = codec.allocImageBuffer(fileSize);

      if (buffer.hasArray()) {
        nRet = codec.fillImageBuffer(buffer.array(), bytesRead);
      }

      while (bytesRead != -1) {
        buffer.clear();

        try {
          bytesRead = fc.read(buffer);
          if (bytesRead > 0) {
            sizeTot += bytesRead;
            if (buffer.hasArray()) {
              codec.fillImageBuffer(buffer.array(), bytesRead);
            }
          }
        } catch (IOException e) {
          RxLogWriter.LOG.catching(e);
        }
      }
      try {
        fc.close();

      } catch (IOException e) {
        RxLogWriter.LOG.error(e);
      }

      codec.compressAndSaveBuffer(fileName);
    }

    nReturn = nRet;
    System.runFinalization();
    return nReturn;
  }

  /**
   * Creates a CDicomActivity using the given parameters.
   * @param dicomCommand DICOM command
   * @param callingAeTitle Calling AE title
   * @param cae Called AE, may be null
   * @param callingIp String
   * @param callingPort int
   * @param transferStatus Transfer status
   * @param cimage CImage
   * @param cpatient CPatient
   * @param connectionType int
   * @return CDicomActivity
   */
  public static CDicomActivity createDicomActivity(String dicomCommand, String callingAeTitle,
                                                   CDicomAe cae, String callingIp, int callingPort,
                                                   int transferStatus, CImage cimage, CPatient cpatient,
												   int connectionType) {
    
    String calledAET = null;
    String calledIP = null;
    int calledPort = -1;
    if (cae != null) {
      DicomAe calledAe = cae.getAe();
      if (calledAe != null) {
        calledAET = calledAe.getAeTitle();
        calledIP = calledAe.getHostName();
        calledPort = calledAe.getPortNumber();
      }
    }

    String pid = (cpatient != null ? cpatient.getDispID(0) : null);
    // accession number and study instance UID
    String acNumber = (cimage != null ? cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER) : null);
    String studyUID = (cimage != null ? cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID) : null);

    return CDicomActivity.createActivity(dicomCommand, callingAeTitle, calledAET, callingIp,
		                                 callingPort, calledIP, calledPort, transferStatus,
		                                 studyUID, acNumber, pid, connectionType, cimage);
    
  }

  /**
   * Inserts the CDicomActivity to database.
   * @param activity CDicomActivity to be inserted.
   * @param proxy can be either IImagingProxy or IDicomProxy
   * @return New CDicomActivity
   */
  public static CDicomActivity insertDicomActivity(CDicomActivity activity,
                                                   IRomexisProxy proxy) {

    try {

        if (proxy != null) {
          if(proxy instanceof IImagingProxy) {	
            return ((IImagingProxy) proxy).insertCDicomActivity(activity);
          } else if (proxy instanceof IDicomProxy) {
            return ((IDicomProxy) proxy).insertCDicomActivity(activity);
          } else {  

            RxLogWriter.LOG.info("Failed to insert DICOM Activity: Unknown proxy type.");
            return null;
          }
        } else {

          RxLogWriter.LOG.info("Failed to insert DICOM Activity: Proxy is null");
          return null;
        }

    } 
    catch (Exception ex) {

      RxLogWriter.LOG.info("Failed to insert DICOM Activity: " + ex.toString() + ": " + ex.getMessage());
      return null;
    }

  }

  /**
   * Updates the CDicomActivity with the given transferStatus and updates the
   * record to database.
   *
   * @param status Transfer status
   * @param activity The CDicomActivity to update
   * @param proxy either IImaging or IDicom proxy
   */
  public static void updateActivityFinished(int status,
                                            CDicomActivity activity,
                                            IRomexisProxy proxy) {

    if (activity != null && activity.getRawActivity().getActivityID() > 0) {

        activity.finishTransfer(status);

        try {

          if (proxy != null) {
        	if(proxy instanceof IImagingProxy) {  
              ((IImagingProxy) proxy).updateCDicomActivity(activity);
            } else if (proxy instanceof IDicomProxy) {
              ((IDicomProxy) proxy).updateCDicomActivity(activity);
            } else {  
              RxLogWriter.LOG.info("Failed to insert DICOM Activity: Unknown proxy type.");
            }
          } else {

            RxLogWriter.LOG.info("Failed to insert DICOM Activity: Proxy is null");
          }

        } catch (RemoteException ex) {

          RxLogWriter.LOG.debug("Activity update failed");

        } catch (Exception ex) {

          RxLogWriter.LOG.debug("Activity update failed");

        }
      
    }

  }
  

  /**********  TEST PROGRAM OR TO GENERATE DICOM FROM RECON data ************/
  
  /**
   * Testing.
   *
   * @param args Command line arguments: mode inFileName outFileName [useLog] when the codec wrapper is loaded,
   *             otherwise input_file.rec output_file.dcm xsize ysize zsize voxelsize [kv] [ma] [exptime] ...
   */
  static public void main(String[] args) {

    if (args.length < 3) {

      RxLogWriter.LOG.debug("Imput:  mode(=0/1) inFileName outFileName UseLog(=0/1)");
      System.exit(0);
    }
    int nMode = 0;
    String strMode;
    strMode = args[0];
    try {
      nMode = Integer.parseInt(strMode);
    } catch (NumberFormatException nfe) {
      nMode = 0;
    }
    String inputFileName = args[1];
    String outputFileName = args[2];

    String strUseLog = "0";
    int nUseLog = 0;
    if (args.length > 3) {
      strUseLog = args[3];
      nUseLog = Integer.parseInt(strUseLog);
    }

    DcmCodecWrapper codec = new DcmCodecWrapper();
    if (codec.isLoaded()) { // Wrapper .dll or .so is found

      long start = System.currentTimeMillis();
      long delta=0;
    	
      if (nMode == 1) { // Decompress

        RxLogWriter.LOG.debug("Decompress test");
        File filec = new File(inputFileName);
        byte[] arrin = null;
        try {
          arrin = FileTools.readAsBytes(filec);
        } catch (IOException e1) {
          RxLogWriter.LOG.error(e1);
          System.exit(0);
        }
        long endRead = System.currentTimeMillis();
        delta = (endRead - start);
        RxLogWriter.LOG.debug("Time to read in ms: " + delta);
        
        long nLen = arrin.length;

        try {
          codec.decodeToFile(arrin, nLen, outputFileName, nUseLog);
        } catch (Exception e1) {
          RxLogWriter.LOG.error(e1);
          System.exit(0);
        }
        long endDec = System.currentTimeMillis();
        delta = (endDec - endRead);
        RxLogWriter.LOG.debug("Time to decode and write in ms: "+delta);
        delta = (endDec - start);
        RxLogWriter.LOG.debug("Total time  in ms: "+delta);
        
        System.exit(0);
      } else { // Compress
        File file = new File(inputFileName);
        long fileSize = file.length();
        int sizeBuffer = (1024 * 1024 * 8);
        long bytesRead = 0;
        long sizeTot = 0;

        FileChannel fc = null;
        try {
          fc = new FileInputStream(file).getChannel();
        } catch (FileNotFoundException e2) {
          RxLogWriter.LOG.debug("Failed to open FileChanned for file");
          System.exit(0);
        }
        ByteBuffer buffer = ByteBuffer.allocate(sizeBuffer);

        try {
          bytesRead = fc.read(buffer);
          sizeTot += bytesRead;
        } catch (IOException e2) {
          RxLogWriter.LOG.error(e2);
        }

        if (bytesRead < 1) {
          RxLogWriter.LOG.debug("No bytes. Failed to read bytes from file or empty?");
          System.exit(0);
        }
        int nRet = 0;

        long startAlloc = System.currentTimeMillis();
        nRet = codec.allocImageBuffer(fileSize);
        delta = (startAlloc - start);
        RxLogWriter.LOG.debug("Time to alloc in ms: "+delta);
        
        if (buffer.hasArray()) {
          nRet = codec.fillImageBuffer(buffer.array(), bytesRead);
        }

        while (bytesRead != -1) {
          buffer.clear();

          try {
            bytesRead = fc.read(buffer);
            if (bytesRead > 0) {
              sizeTot += bytesRead;
              if (buffer.hasArray()) {
                nRet = codec.fillImageBuffer(buffer.array(), bytesRead);
              }
            }
          } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
          }
        }
        try {
          fc.close();

        } catch (IOException e2) {
          RxLogWriter.LOG.error(e2);
        }

        RxLogWriter.LOG.debug("Read bytes:  " + sizeTot + " vs fileSize : " + fileSize);
        long startCompress = System.currentTimeMillis();
        delta = (startCompress - startAlloc);
        RxLogWriter.LOG.debug("Time to read and fill in imageBuffer in DLL in ms: "+delta);
        
        RxLogWriter.LOG.debug("Compress and save ...");
        nRet = codec.compressAndSaveBuffer(outputFileName);
        long endCompress = System.currentTimeMillis();
        delta = (endCompress - startCompress);
        RxLogWriter.LOG.debug("Time to compress and save imageBuffer in DLL in ms: "+delta);
        delta = (endCompress - start);
        RxLogWriter.LOG.debug("Total time in ms: "+delta);
        
        RxLogWriter.LOG.debug("OK. END test");
        System.exit(0);
        
      } // compress(else)
    } // isloaded


    if (args.length < 6) {
      RxLogWriter.LOG.debug("Usage: input_file.rec output_file.dcm x_size y_size z_size voxel_size [kV mA expTime comment HU_angle HU_offset]");
      RxLogWriter.LOG.debug("\n---Required Parameters---");
      RxLogWriter.LOG.debug("input_file.rec       - raw reconstruction file");
      RxLogWriter.LOG.debug("output_file.dcm      - final DICOM output file");
      RxLogWriter.LOG.debug("x_size,y_size,z_size - raw volume dimensions in integer voxels");
      RxLogWriter.LOG.debug("voxel_size           - volume voxel size in integer micrometers");
      RxLogWriter.LOG.debug("\n---Optional Parameters---");
      RxLogWriter.LOG.debug("kV                   - exposure kiloVolts, decimal format");
      RxLogWriter.LOG.debug("mA                   - exposure milliAmperes, decimal format");
      RxLogWriter.LOG.debug("expTime              - exposure time in seconds, decimal format");
      RxLogWriter.LOG.debug("comment              - image comment text, use \"double quotes\" if comment includes spaces");
      RxLogWriter.LOG.debug("HU_angle             - line angle for scaling HU values, decimal format, default: 1.3");
      RxLogWriter.LOG.debug("HU_offset            - line offset for scaling HU values, decimal format, default: -40");
      RxLogWriter.LOG.debug("downsample           - 2x2x2 downsampling using: 1=average,2=gaussian,3=weighted,4=max");
      RxLogWriter.LOG.debug("\n---Example---");
      RxLogWriter.LOG.debug("RecToDcm out.rec test.dcm 501 501 501 200 96.0 12.0 6.0 \"Test Exposure\" 1.0 0 3");
      System.exit(1);
    }

    String fileName = args[0];
    String outputFile = args[1];

    String comment = null;
    int width = 0;
    int height = 0;
    int depth = 0;
    int voxelsize = 0;
    double kv = -1;
    double ma = -1;
    double exptime = -1;
    int nCompressMode = 0;
    double hu_angle = 1.0;
    double hu_offset = 0.0;
    int downsample = 0;

    try {
      width = Integer.parseInt(args[2]);
      height = Integer.parseInt(args[3]);
      depth = Integer.parseInt(args[4]);
      voxelsize = Integer.parseInt(args[5]);
      if (args.length > 6) {
        kv = Double.parseDouble(args[6]);
      }
      if (args.length > 7) {
        ma = Double.parseDouble(args[7]);
      }
      if (args.length > 8) {
        exptime = Double.parseDouble(args[8]);
      }
      if (args.length > 9) {
        comment = args[9];
      }
      if (args.length > 10) {
        hu_angle = Double.parseDouble(args[10]);
      }
      if (args.length > 11) {
        hu_offset = Double.parseDouble(args[11]);
      }
      if (args.length > 12) {
        downsample = Integer.parseInt(args[12]);
      }
    } catch (NumberFormatException nfe) {
      RxLogWriter.LOG.catching(nfe);
    }

    if (width <= 1 || height <= 1 || depth <= 1 || voxelsize <= 1) {
      RxLogWriter.LOG.debug("Invalid dimensions given:" + args[2] + "," + args[3] + "," + args[4] + "," + args[5]);
      System.exit(1);
    }

    RawImage rawImage = null;

    try {
      rawImage = RawImage.readRawImage(fileName, false, width, height, depth, false);

      if (downsample > 0) {

        voxelsize *= 2;
        short[][] olddata = rawImage.getData16();
        int nwidth = width / 2;
        int nheight = height / 2;
        int ndepth = rawImage.getNumFrames() / 2;
        short[][] newdata = new short[ndepth][nwidth * nheight];
        int v0, v1, v2, v3, v4, v5, v6, v7;

        for (int z = 0; z < ndepth; z++) {
          for (int y = 0; y < nheight; y++) {
            for (int x = 0; x < nwidth; x++) {

              v0 = olddata[z * 2][y * 2 * width + x * 2];
              v1 = olddata[z * 2][y * 2 * width + x * 2 + 1];
              v2 = olddata[z * 2][ (y * 2 + 1) * width + x * 2];
              v3 = olddata[z * 2][ (y * 2 + 1) * width + x * 2 + 1];

              v4 = olddata[z * 2 + 1][y * 2 * width + x * 2];
              v5 = olddata[z * 2 + 1][y * 2 * width + x * 2 + 1];
              v6 = olddata[z * 2 + 1][ (y * 2 + 1) * width + x * 2];
              v7 = olddata[z * 2 + 1][ (y * 2 + 1) * width + x * 2 + 1];

              if (downsample == 1) { // average
                newdata[z][y * nwidth + x] = (short) ( (v0 + v1 + v2 + v3 + v4 + v5 + v6 + v7) / 8);
              } else if (downsample == 2) { // hard-coded Gaussian aprox
                newdata[z][y * nwidth + x] = (short) ( (v0 * 16 + v1 * 8 + v2 * 8 + v3 * 4 + v4 * 8 + v5 * 4 + v6 * 4 + v7 * 2) / 54);
              } else if (downsample == 3) { // weighted, zero if all values are zero
                int div = (v0 + v1 + v2 + v3 + v4 + v5 + v6 + v7);
                if (div == 0) {
                  newdata[z][y * nwidth + x] = 0;
                } else {
                  newdata[z][y * nwidth + x] = (short) ( (v0 * v0 + v1 * v1 + v2 * v2 + v3 * v3 + v4 * v4 + v5 * v5 + v6 * v6 + v7 * v7) / div);
                }
              } else if (downsample == 4) { // max
                int max = v0;
                if (v1 > v0 && v1 > v2 && v1 > v3 && v1 > v4 && v1 > v5 && v1 > v6 && v1 > v7) {
                  max = v1;
                } else if (v2 > v0 && v2 > v3 && v2 > v4 && v2 > v5 && v2 > v6 && v2 > v7) {
                  max = v2;
                } else if (v3 > v0 && v3 > v4 && v3 > v5 && v3 > v6 && v3 > v7) {
                  max = v3;
                } else if (v4 > v0 && v4 > v5 && v4 > v6 && v4 > v7) {
                  max = v4;
                } else if (v5 > v0 && v5 > v6 && v5 > v7) {
                  max = v5;
                } else if (v6 > v0 && v6 > v7) {
                  max = v6;
                } else if (v7 > v0) {
                  max = v7;
                }
                newdata[z][y * nwidth + x] = (short) max;
              }

            }
          }
        }
        rawImage = new RawImage(nwidth, nheight, ndepth, newdata, null);
      }
    } catch (Exception ex1) {
      RxLogWriter.LOG.debug("Failed to read rec image:" + ex1.getLocalizedMessage());
      System.exit(1);
    }

    if (rawImage == null) {
      RxLogWriter.LOG.debug("Failed to read rec image\n");
      System.exit(1);
    }

    if (hu_angle != 1.0 || hu_offset != 0.0) {
      adjustHUValues(rawImage.getData16(), hu_angle, hu_offset);
    }

    Person person = new Person();
    person.setExternalID("1");
    person.setLastName("Test Volume");
    person.setFirstName("Demo");

    CPatient cpatient = new CPatient(person, null);

    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setImageType(CImage.TYPE_CBCT); // volume
    imageInfo.setPixelSize(voxelsize);

    CImage cimage = new CImage(imageInfo, null);

    cimage.setRawImage(rawImage);
    cimage.getRawImage().setMaxValue(0);
    cimage.getRawImage().getMaxValue();

    RxLogWriter.LOG.debug("Max Value:" + cimage.getRawImage().getMaxValue());

    CDecodedImage cdimage = new CDecodedImage(cimage);

    boolean sendProcessedImage = false;
    boolean enhancedCT = true;

    CStudy cstudy = null;

    LinkedList<ImageParam> params = new LinkedList<ImageParam>();

    if (kv >= 0) {
      ImageParam ip = new ImageParam();
      ip.setParamNumber(100); // kV
      ip.setDoubleValue(kv);
      params.add(ip);
    }
    if (ma >= 0) {
      ImageParam ip = new ImageParam();
      ip.setParamNumber(101); // mA
      ip.setDoubleValue(ma);
      params.add(ip);
    }
    if (exptime >= 0) {
      ImageParam ip = new ImageParam();
      ip.setParamNumber(102); // exposure time
      ip.setDoubleValue(exptime);
      params.add(ip);
    }

    cimage.setImageParams(params);
    if (comment != null) {
      cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comment); // image comments
    }

    String clientAeTitle = "ROMEXIS";

    try {
      saveImage(clientAeTitle, cpatient, cdimage, sendProcessedImage, enhancedCT, cstudy, outputFile, null, false, false, null, null, nCompressMode);
    } catch (Exception ex) {
      RxLogWriter.LOG.debug("Error saving DICOM image:" + ex.getLocalizedMessage());
      System.exit(1);
    }
  }

  public static void adjustHUValues(short[][] data, double angle, double offset) {
    RxLogWriter.LOG.debug("DcmImage:Adjusting HU values:angle:" + angle + ":offset:" + offset);
    try {
      short[] lut = new short[32768];
      for (int i = 0; i < lut.length; i++) {
        double val = i * angle + offset;
        if (val < 0) {
          val = 0;
        }
        if (val > 32767) {
          val = 32767;
        }
        lut[i] = (short) val;
      }

      for (int i = 0; i < data.length; i++) {
        for (int j = 0; j < data[i].length; j++) {
          data[i][j] = lut[data[i][j] & 0xffff];
        }
      }
    } catch (Exception e) {
      RxLogWriter.LOG.debug("CBCTCaptureDlg:adjustHUValues:e:" + e);
      RxLogWriter.LOG.catching(e);
    }
  }
  
  @Override
  public LinkedList<String> saveImageDicom(String ourAETitle, CPatient cpatient, CDecodedImage cdimage, 
                                           boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, 
                                           String path, ProgressMonitor monitor, boolean sendAnnotations, 
                                           boolean anonymize, int anonymizingIndex, boolean anonymizeNameOnly, 
                                           boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, 
                                           int nCompressMode) {

    try {

      return saveImage(ourAETitle, cpatient, cdimage, useProcessedImage, enhancedCT, cstudy, path, monitor,
          false, sendAnnotations, anonymize, anonymizingIndex, anonymizeNameOnly, sendLUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null);
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
      return null;
    }
    
  }
  
}
