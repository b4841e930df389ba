package torrotor.module;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule
       extends RxPanel
       implements
           IRxImagingModule,
           IImageLoadListener,
           I3DImagingServices,
           ICloudSteward, IModuleLifeCycle
{
    public IImagingProxy m_ImagingProxy;
    public IDicomServices m_DicomServices;
    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    /**
     * The default folder for import operations
     */
    private File m_ImportFolder;
    /**
     * The module reference to Permission Service
     */
    private IPermissionService m_PermissionService;
    /**
     * The Volume module UI
     */
    public VoxelCubeUI m_VoxelCubeUI;
    /**
     * The current patient
     */
    public CPatient m_CPatient;
       /**
     * The current user
     */
    protected CUser m_CUser;
    /**
     * The imported ProFace overlays.
     */
    ArrayList<CImage> m_ImportedProfaceOverlays;
    /**
     * Import ProFace image.
     * @return the saved ProFace image
     */
    @Override
    public CImage importProFaceImage(File proFile, CPatient cpatient)
    {
        // A read failure is only logged, and null data is passed on to the conversion. Any
        // Throwable from creating the image is logged too, so callers get null on every failure.
        byte[] profaceData = null;
        try {
          profaceData = FileTools.readAsBytes(proFile);
        }
        catch(Exception e) {
          RxLogWriter.LOG.debug("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
        }
        CImage savedProFaceCImage = null;
        try {
          // A random UUID gives each stored copy its own base name, even when the same file is
          // imported twice.
          String fileNameBase = UUID.randomUUID().toString();
          savedProFaceCImage = createCImageFromProfaceData(profaceData, cpatient, m_CUser, fileNameBase);
        }
        catch (Throwable e)
        {
          RxLogWriter.LOG.catching(e);
        }
        return savedProFaceCImage;
    }
    /**
     * Creates cimage from profaceData.
     * @param profaceData the ProFace file contents
     * @param patient the selected patient
     * @param cuser the current user
     * @param fileNameBase the file name base
     * @return image
     * @throws Exception the exception
     */
    private CImage createCImageFromProfaceData(byte[] profaceData, CPatient patient, CUser cuser, String fileNameBase) throws Exception
    {
      CImage savedProFaceCImage = RxVersionConverter.createCImageFrom(profaceData, 8);
      // Updated-by is stamped on the image and all its overlays only when a user is given.
      if (cuser != null) {
        savedProFaceCImage.getImageInfo().setUpdatedBy(cuser.getPersonID());
        for (CSurfaceOverlay cso : savedProFaceCImage.getCSurfaceOverlays()) {
          cso.getSurfaceOverlay().setUpdatedBy(cuser.getPersonID());
        }
      }
      // Only images with at least one active overlay are inserted and stored. Otherwise the
      // converted image is returned unsaved.
      if ((savedProFaceCImage.getActiveCSurfaceOverlays() != null) && (!savedProFaceCImage.getActiveCSurfaceOverlays().isEmpty()))
      {
        CSurfaceOverlay profaceCSO = (CSurfaceOverlay) savedProFaceCImage.getActiveCSurfaceOverlays().get(0);
        // Overlays and thumbnail bytes are detached before the insert. The overlays are re-added
        // after the saved image has an ID they can point to, and the thumbnail bytes are restored
        // at the end.
        LinkedList<CSurfaceOverlay> csos = savedProFaceCImage.getCSurfaceOverlays();
        savedProFaceCImage.setCSurfaceOverlays(null);
        byte[] thumbBytes = savedProFaceCImage.getArrImage();
        savedProFaceCImage.setArrImage(null);
        savedProFaceCImage = ImageTools.insertImage(m_ImagingProxy, patient, null, savedProFaceCImage,
                                                    null, m_ClientWorkstation.getDeviceID(),
                                                    false, true);
        // The ProFace bytes are stored under the random base name with extension "pro". The
        // returned path is recorded on the first active overlay before the upsert loop below.
        String filePath = m_ImagingProxy.saveBinaryFile(savedProFaceCImage, fileNameBase, profaceData, "pro");
        // set original file path
        profaceCSO.getSurfaceOverlay().setOriginalFile(filePath);
        for (CSurfaceOverlay cso : csos) {
          cso.setImageID(savedProFaceCImage.getImageID());
          // The upserted overlay returned by the proxy is the one added to the saved image, not
          // the local copy.
          cso = m_ImagingProxy.upsertCSurfaceOverlay(cso, true);
          savedProFaceCImage.addSurfaceOverlay(cso);
        }
        // The thumbnail is updated only if the bytes decode to an image. The bytes are put back on
        // the returned image either way.
        if (thumbBytes != null) {
          BufferedImage thumbImage = ImageTools.loadFromByteArr(thumbBytes, null);
          if (thumbImage != null) {
            this.updateProFaceThumbnail(savedProFaceCImage, thumbImage);
          }
          savedProFaceCImage.setArrImage(thumbBytes);
        }
      }
      return savedProFaceCImage;
    }
    /**
     * Updates the thumbnail for the ProFace image.
     * @param cimage the image
     * @param image buffered image
     * @return true, if successful
     */
    public boolean updateProFaceThumbnail(CImage cimage, BufferedImage image)
    {
      // On failure a modal error dialog owned by this panel is shown before false is returned.
      if (!ImageTools.updateThumbnail(m_ImagingProxy, cimage, image))
      {
        JOptionPane.showMessageDialog(this, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
    }
    @Override
    public CImage insertImage(CImage cimg) throws Exception
    {
      return insertImage(cimg, m_CPatient);
    }
    @Override
    public int getClientWsId()
    {
      // Returns 0 when no workstation is set.
      return (m_ClientWorkstation != null) ? m_ClientWorkstation.getDeviceID() : 0;
    }
    public CImage insertImage(CImage cimg, CPatient cpatient)
        throws Exception
    {
        CImage savedImage = null;
        String path = null;
        // Only image type 5 goes through the raw-data paths. Every other type is inserted directly
        // with its array image.
        if (cimg.getImageInfo().getImageType() == 5)
        {
          // Setting 185 defaults to 1. Only the value 0 turns on the 12-bit clamp below.
          int bitdepth = RxSettings.getGN(185, 1);
          if (bitdepth == 0)
          {
            RxLogWriter.LOG.debug("Img3DModule:insertImage:12-bit check on");
            RawImage ri = cimg.getRawImage();
            if (ri != null)
            {
                // clamp samples to the 12-bit range
                short[][] data = ri.getData16();
                if (data != null)
                {
                    int i = data.length;
                    while (--i >= 0)
                    {
                        int j = data[i].length;
                        while (--j >= 0)
                        {
                            // The mask reads each short as unsigned, so stored negatives are
                            // caught too: a stored -1 reads as 65535 and becomes 4095, while 4000
                            // is left alone. The clamp writes into the caller's raw image in
                            // place.
                            int d = ((int)data[i][j]) & 0xFFFF;
                            if (d > 4095) data[i][j] = 4095;
                        }
                    }
                }
            }
          }
          try
          {
            // If the server cannot give a path, path stays null and the server-write branch is
            // used.
            path = m_ImagingProxy.getImagePath(cimg.getImageInfo());
          }
          catch (Exception e)
          {
            // we can not get it from server -> do nothing
          }
          boolean serverWrite = true;
          savedImage = null;
          if (path != null)
          {
            File p = new File(path);
            // Local writing is used only when the image path exists and is writable. Otherwise
            // serverWrite stays true.
            if (p.exists() && p.canWrite())
            {
              serverWrite = false;
              RawImage orig = cimg.getRawImage();
              // During the insert the image carries an empty 0x0 raw image, because the pixels are
              // written to the local path below. The original raw image is put back right after
              // the insert returns.
              RawImage dummy = new RawImage(0, 0, 0, (short[][])null, null);
              cimg.setRawImage(dummy);
              boolean bUseDelayedWrite = RxSettings.getGN(1401, 0) == 1;
              savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimg, cimg.getArrImage(), m_ClientWorkstation.getDeviceID(), false, path, m_DicomServices);
              cimg.setRawImage(orig);
              // String attrib 1 of the saved image must name the target file. If it is blank, an
              // exception is thrown after the database insert has already happened.
              String fileName = savedImage.getStringAttrib(1);
              if (fileName == null || fileName.trim().length() < 1)
              {
                throw new Exception("Could Not Get FileName Attr From Server");
              }
              CDecodedImage cdimage = new CDecodedImage(cimg);
              String clientAeTitle = "ROMEXIS";
              boolean sendAnnotations = false;
              boolean sendLUT = false;
              String[] forcedSOPClasses = null;
              String[] forcedModalities = null;
              RxLogWriter.LOG.debug("Img3DModule:insertImage:writing image to local file:" + fileName);
              int losslessCompress = RxSettings.getGN(195, 0);
              int lsCompress = RxSettings.getGN(196, 0);
              int nCompressMode = 0;
              // If settings 195 and 196 are both positive, 195 wins. The chosen mode number equals
              // the id of the setting that enabled it.
              if ((losslessCompress > 0) || (lsCompress > 0))
              {
                if (losslessCompress > 0)
                {
                  nCompressMode = 195;
                  RxLogWriter.LOG.debug("Compress DICOM image as using LOSSLESS mode");
                }
                else if(lsCompress > 0)
                {
                  nCompressMode = 196;
                  RxLogWriter.LOG.debug("Compress all saved DICOM image as using LS mode");
                }
              }
              DcmImage.saveImage(clientAeTitle, cpatient, cdimage, false, true, null, fileName, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);
              // This runs only after the DICOM file is written, so the refresh sees the new file.
              m_ImagingProxy.refreshNotFoundSyncFiles(savedImage.getImageID());
              if(nCompressMode > 0)
              {
                  String fileNameThumb =  m_ImagingProxy.getThumbnailPath(savedImage.getImageInfo(), "jpg");
                  RawImage rawImage = cdimage.getCImage().getRawImage();
                  BufferedImage bImage = null;
                  if(rawImage != null)
                  {
                      // Frame choice: (frames + 1) / 2 gives frame 5 for 9 frames, 5 for 10 frames
                      // and 1 for a single frame.
                      int nFrame = (rawImage.getNumFrames() + 1) / 2;
                      bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
                      bImage = ImageTools.scale16to8(bImage);
                  }

                  // write thumbnail file and update attrib
                  boolean setReadOnly = false;
                  float THUMBNAIL_QUALITY = 0.9f;
                  IpFile.writeImage(bImage, fileNameThumb, 1, THUMBNAIL_QUALITY, setReadOnly, 96);
                  // Attrib 101 is only created when the incoming image lacks it. An existing
                  // attrib is not updated with the new thumbnail path.
                  ImageAttrib attrib = cimg.getAttrib(101);
                  if(attrib == null)
                  {
                      attrib = new ImageAttrib();
                      attrib.setAttribType(101);
                      attrib.setStringValue(fileNameThumb);
                      attrib.setImageID(savedImage.getImageInfo().getImageID());
                      m_ImagingProxy.updateImageAttrib(null, attrib);
                  }
              }
            }
          }
          // Reached when there is no local path or it is not writable.
          if (serverWrite)
          {
            RawImage ri = cimg.getRawImage();
            byte[] arrImage = cimg.getArrImage();
            int useDICOMCompression = RxSettings.getGN(195, 0);
            // Setting 1400 defaults to 1, so client-side compression is off unless it is set to 0.
            boolean bCompressOnClient = RxSettings.getGN(1400, 1) == 0;
            boolean bCompressTaskOK = false;
            boolean bUseDelayedWrite = RxSettings.getGN(1401, 0) == 1;
            if((useDICOMCompression > 0) &&  bCompressOnClient)
            {
                RawImage rawImage = cimg.getRawImage();
                BufferedImage bImage = null;
                if(rawImage != null)
                {
                    // Same frame choice as the local-write branch: 9 frames give 5, 1 frame gives
                    // 1.
                    int nFrame = (rawImage.getNumFrames() + 1) / 2;
                    bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
                    bImage = ImageTools.scale16to8(bImage);
                }
                if(bImage != null)
                {
                    // This flag is set as soon as a frame renders, even with delayed write, where
                    // no DICOM is produced. In that case arrImage still holds the original bytes,
                    // while the image itself carries the TIFF.
                    bCompressTaskOK = true;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(bImage, "tif", baos);
                    baos.flush();
                    byte[] imageInByte = baos.toByteArray();
                    baos.close();
                    cimg.setArrImage(imageInByte);
                    if(!bUseDelayedWrite)
                    {
                        // A fixed name in the temp folder is used and deleted after reading. Its
                        // bytes replace arrImage for the insert.
                        String dicomFileName = new File(System.getProperty("java.io.tmpdir"), "converted.dcm").getPath();
                        String clientAeTitle = "DUMMY";
                        CDecodedImage temp = new CDecodedImage(cimg);
                        int nCompressionMode = 195;
                        DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, true, null, dicomFileName, null, false, false, 1, false, null, null, nCompressionMode);
                        arrImage = FileTools.readAsBytes(dicomFileName);
                        File fileToDelete = new File(dicomFileName);
                        if(fileToDelete.exists()) fileToDelete.delete();
                        if(arrImage != null)
                        {
                            // The raw image is dropped only when the converted bytes were read, so
                            // the insert sends just the compressed DICOM.
                            cimg.setRawImage(null);
                        }
                        else
                        {
                            bCompressTaskOK = false; // something went wrong
                        }
                    }
                }
            }
            savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimg,  arrImage, m_ClientWorkstation.getDeviceID(), false, this.m_DicomServices);
            // The raw image is restored only when compression ran and ri was present, so the
            // caller gets its pixels back.
            if((useDICOMCompression > 0) &&  bCompressOnClient && ri != null && bCompressTaskOK)
            {
                // restore rawImage
                cimg.setRawImage(ri);
            }
          }
        }
        else
        {
          savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimg, cimg.getArrImage(),
                                              m_ClientWorkstation.getDeviceID(), false, false);
        }
        return savedImage;
    }
    /**
     * Handles the import data logic.
     */
    private void onImport3DFiles()
    {
        // Without import permission this returns silently.
        if(!m_PermissionService.authorizedForImport()) return;
        if (m_VoxelCubeUI.isBusy()) {
          JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
          return;
        }
        File lastf = (m_ImportFolder != null) ? new File(m_ImportFolder, null) : null;
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("DCM");
        filter.addExtension("PRO");
        filter.addExtension("STL");
        filter.addExtension("PLY");
        filter.addExtension("OBJ");
        filter.addExtension("PLY");
        filter.addExtension("DICOM");
        filter.setDescription("DICOM, ProFace, Surface Models");
        File[] selectedFiles = UITools.openFileChooser(this, filter, lastf, null, null, true, true, false, false, true);
        if(selectedFiles != null && selectedFiles.length > 0)
        {
            // A single file is dispatched by extension, and anything unrecognised is treated as a
            // multi-frame DICOM. Surface imports switch to the surface submodule, but DICOM does
            // not.
            if(selectedFiles.length <=1)
            {
                RxLogWriter.LOG.debug("FILE:" + selectedFiles[0].getName());
                if (selectedFiles[0].getName().toLowerCase().endsWith(".pro"))
                {
                    onImportProFaceImage(selectedFiles[0], true);
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl"))
                {
                    onImportSTLFile(selectedFiles[0], null, null, true);
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else if (selectedFiles[0].getName().toLowerCase().endsWith(".ply"))
                {
                    importPLYFile(selectedFiles[0], null, true);
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else if (selectedFiles[0].getName().toLowerCase().endsWith(".obj"))
                {
                    onImportOBJFile(selectedFiles[0], null, null, true, m_App.getCurrentPatient());
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else
                {
                    onImportDicomImageMF(selectedFiles[0], true);
                }
            }
            else
            {
                // multiple files: Are these DICOMS from same set
                boolean selectionContainDICOM = false;
                int numOfDcms = 0;
                int importOrderCnt = 0;
                // A file counts as DICOM if it ends in ".dcm" or has no dot at all.
                for(int i = 0; i < selectedFiles.length; i++)
                {
                    if (selectedFiles[i].getName().toLowerCase().endsWith(".dcm") ||
                            selectedFiles[i].getName().toLowerCase().indexOf(".") < 0)
                    {
                        selectionContainDICOM = true;
                        importOrderCnt++;
                        numOfDcms++;
                    }
                    else if (selectedFiles[i].getName().toLowerCase().endsWith(".pro"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                    else if (selectedFiles[i].getName().toLowerCase().endsWith(".stl"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                    else if (selectedFiles[i].getName().toLowerCase().endsWith(".ply"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                    else if(selectedFiles[i].getName().toLowerCase().endsWith(".obj"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                }
                // only one DICOM we can import it though it not come from single set
                if(selectionContainDICOM && numOfDcms == 1)
                {
                    // change import order
                    int[] importOrder = new int[importOrderCnt];
                    int index = 0;
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".pro"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".stl"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".ply"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".obj"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".dcm"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    new Vector<>();
                    int stlNumber = 0;
                    String filename = null;
                    // The list is recreated for each batch and collects the ProFace and OBJ images
                    // imported in it.
                    m_ImportedProfaceOverlays = new ArrayList<CImage>();
                    for (int i = 0; i < importOrder.length; i++)
                    {
                      filename = selectedFiles[importOrder[i]].getName();
                      if (filename.toLowerCase().endsWith(".pro"))
                      {
                        CImage profaceOverlay = onImportProFaceImage(selectedFiles[importOrder[i]], false);
                        if ((profaceOverlay != null) && (m_ImportedProfaceOverlays != null))
                        {
                          m_ImportedProfaceOverlays.add(profaceOverlay);
                        }
                        continue;
                      }
                      if (filename.toLowerCase().endsWith(".dcm"))
                      {
                        onImportDicomImageMF(selectedFiles[importOrder[i]], true);
                        continue;
                      }
                      if (filename.toLowerCase().endsWith(".obj"))
                      {
                        CImage objImage = onImportOBJFile(selectedFiles[importOrder[i]], null, null, false, m_App.getCurrentPatient());
                        if ((objImage != null) && (m_ImportedProfaceOverlays != null))
                        {
                          // OBJ images are marked as mapped to the CBCT before they are collected.
                          ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
                          m_ImportedProfaceOverlays.add(objImage);
                        }
                        continue;
                      }
                    }
                    return;
                }
                // DICOMs are from same set or one of the all
                if(selectionContainDICOM && numOfDcms > 1)
                {
                    File[] dcmSFSet = parseDicomSFSet(selectedFiles);
                    onImportDicomImageSF(dcmSFSet);
                }
                else
                {
                    // these are not from same study
                    for (File f: selectedFiles)
                    {
                        RxLogWriter.LOG.debug("FILE:" + f.getName());
                        if (f.getName().toLowerCase().endsWith(".pro"))
                        {
                            onImportProFaceImage(f, true);
                            continue;
                        }
                        if (f.getName().toLowerCase().endsWith(".stl"))
                        {
                            onImportSTLFile(f, null, null, true);
                            return;
                        }
                        if (f.getName().toLowerCase().endsWith(".dcm"))
                        {
                            onImportDicomImageMF(selectedFiles[0], true);
                            continue;
                        }
                    }
                }
            }
        }
    }
    /**
     * Parse DICOM set from selected files array
     * @param selectedFiles the selected files array
     * @return the selected files, plus the matching view XML file if one exists
     */
    private File[] parseDicomSFSet(File[] selectedFiles)
    {
        String name = null;
        String prefix = null;
        File file = null;
        Vector<File> setVec = new Vector<File>();
        // Every selected file is kept in order, and the last one decides the view file name.
        for(int i = 0; i < selectedFiles.length; i++)
        {
            file = selectedFiles[i];
            setVec.add(file);
        }
        // now check if there are xml files
        if(file != null)
        {
            name = file.getName();
            if(name.contains("_"))
            {
                prefix = name.substring(0, name.lastIndexOf("_"));
                // The view file name comes from the last selected file, up to its last underscore.
                // For example, "scan_001.dcm" looks for "scan_view.xml" in the same folder. If the
                // view file exists, it is appended after all selected files.
                File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + prefix + "_view.xml");
                if(xmlFile.exists() && !setVec.isEmpty()) setVec.add(xmlFile);
            }
        }
        File[] dcmSFSet = new File[setVec.size()];
        int i = 0;
        for(File f : setVec)
        {
            dcmSFSet[i] = f;
            i++;
        }
        return dcmSFSet;
    }
    /**
     * Saves an STL file as binary data attached to the parent image.
     * @param stlFile the STL file
     * @param parentCImage the parent image
     * @param stlNumber the STL index, offsets the stored type
     */
    @Override
    public void importSTLToViewer(File stlFile, CImage parentCImage, int stlNumber)
    {
      byte[] STLData = null;
      try
      {
        // A read failure is only logged, and null data is still passed to the save.
        STLData = FileTools.readAsBytes(stlFile);
      }
      catch (Exception e)
      {
        RxLogWriter.LOG.debug("Img3DModule:onImportProFaceImage() - Reading STL image failed.");
      }
      // m_CUser must be set. This read is outside the try, so a failure here is not caught.
      int userID = this.m_CUser.getPersonID();
      try
      {
        // Each STL index gets its own stored type, 20 apart: index 0 gives 1400 and index 2 gives
        // 1440.
        int stlType = 1400 + 20 * stlNumber;
        this.m_ImagingProxy.saveImageSpecificBinaryFile(userID, parentCImage, stlType, STLData);
      }
      catch (Exception e)
      {
        RxLogWriter.LOG.catching(e);
      }
    }
}
