package torrotor.module;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javafx.application.Platform;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.types.CommandLine;
import belsatec.ui.DDXExportViewController;
import belsatec.ui.DDXViewFactory;
import belsatec.uikit.RxPanel;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.VoxelCubeUI;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

// This file shows one part of the Img3DModule class. This part handles launching an external
// application with exported image data, storing to DICOM, printing, and DDX export.
// Members used here and declared elsewhere in the class:
//   public void setCursor(Cursor cursor)
//   protected LinkedList<String> onExportImage(boolean bDDXCloud, boolean useDefaults)
//   public LinkedList<String> onExportImage(boolean bDDXCloud, boolean use_defaults, String path_in, String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted, boolean skip_volume, int binning_in)
//   public AbstractUI getCurrentUI()
public class Img3DModule extends RxPanel
        implements IRxImagingModule,IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

  public IImagingProxy m_ImagingProxy;
  public IBaseProxy m_BaseProxy;
  private IDDXServices m_DDXServices = null;
  public IRxApplication m_App;
  public Device m_ClientWorkstation;
  private IImagingServices m_ImagingServices;

  private IPermissionService m_PermissionService;

  private LaunchTarget m_LaunchTarget;


  public VoxelCubeUI m_VoxelCubeUI;
  public SurfaceScanUI m_SurfaceScanUI;
  public ImageController m_ImageController;
  public CPatient m_CPatient;

  protected CUser m_CUser;
  private CImage m_saveSTL;

  protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  ActionController m_ActionController;

  private SurfaceController m_SurfaceController;

  private DDXExportViewController m_DDXViewController;

  Thread export_progressthread;

  LinkedList<String> alternativeImagePathList;

  /**
   * After the export permission check, all work runs on a separate thread. The caller returns
   * before export or launch finishes.
   */
  private void onLaunchApp(final String target_name) {
    if (!m_PermissionService.authorizedForExport()) {
      return;
    }
    Thread  launcherThread = new Thread (new Runnable (){
      @Override
      public void run() {
        boolean isOrthoLaunch = false;

    	boolean orthoStudionLauchXML = false;
        // The target is cleared on every launch so a target from an earlier launch is never
        // reused.
        m_LaunchTarget=null;
        if (target_name!=null) {
          String targetName = target_name;
          // The case-insensitive contains also matches the surface variant, so isOrthoLaunch stays
          // true after the rename below.
          if (targetName.toUpperCase().contains("PRESET_ORTHOSTUDIO")) {
            isOrthoLaunch = true;
          }

          boolean isSurfaceScanTab = getCurrentUI()==m_SurfaceScanUI;
          // Only the exact name PRESET_ORTHOSTUDIO is rewritten on the surface scan tab. The %O
          // check below then sees the new name, so the XML launch never runs from that tab.
          if (targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") && isSurfaceScanTab) {
            targetName="PRESET_ORTHOSTUDIO_SURFACE";
            orthoStudionLauchXML = false;
          }

          LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
          for (LaunchTarget t : targets) {
            // Names are matched case-sensitively, and the first matching target wins.
            if (targetName.equals(t.getName())) {
            	m_LaunchTarget = t;
            	break;
            }
          }

          if (m_LaunchTarget != null &&
                  targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO")
                  && m_LaunchTarget.getCommandLine()!=null
                  && m_LaunchTarget.getCommandLine().contains("%O")) {
            orthoStudionLauchXML = true;
          }
        }
        else { //Default launch, find Launch Target with specific moduleID
          LaunchTarget defaultTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
          // A default target is used only when its low byte is 5 to 8. Any other default leaves
          // m_LaunchTarget null, and the not-configured warning follows.
          if (defaultTarget!=null
                  && ((defaultTarget.getModuleID()&0xFF)==5
                  || (defaultTarget.getModuleID()&0xFF)==6
                  || (defaultTarget.getModuleID()&0xFF)==7
                  || (defaultTarget.getModuleID()&0xFF)==8)) {
            m_LaunchTarget=defaultTarget;
          }
        }



	    if (m_LaunchTarget == null) {
	      JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
	      return;
	    }

	    boolean stlexport = false;
	    // Low byte 7 means an STL export. The image then comes from the surface scan tab instead
	    // of the image controller.
	    if ((m_LaunchTarget.getModuleID()&0xFF)==7){
	      stlexport = true;
	    }

	    int imageID;
	    if (!stlexport) {
	      CImage cimage = m_ImageController.getCImage();
	      if (cimage == null) {
	        return;
	      }

	      imageID = cimage.getImageID();
	    } else {

	      if (!(getCurrentUI() == m_SurfaceScanUI) || m_SurfaceScanUI==null) {
	        RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
	        return;
	      }

	      // An ID of 0 means nothing is selected, so the first surface scan in the list is used.
	      if (m_SurfaceScanUI.getCImageIDForSelected() == 0){
	        ArrayList<Integer> list = m_SurfaceScanUI.getSurfaceScansImageIDs(true);
	        if (list == null || list.isEmpty()) {
	          RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
	          return;
	        }

	        imageID = list.get(0).intValue();
	      } else {
	        imageID = m_SurfaceScanUI.getCImageIDForSelected();
	      }
	    }

	    // Binning is clamped to 1..3, so a stored 5 becomes 3 and a stored 0 or a negative value
	    // becomes 1.
	    int binning = CLocalSettings.getIntVal(10,1,true);
	    if (binning < 1) binning=1;
	    else if (binning > 3) binning=3;


	    //Import launch options
	    setCursor(WAIT_CURSOR);
	    boolean multiframe = true;

	    // Low byte 6 exports single frames into a per-image subdirectory.
	    if ((m_LaunchTarget.getModuleID()&0xFF)==6) multiframe = false;


	    boolean includeproface = false;
	    // Bits above the low byte are option flags. Bit 8 or bit 9 adds the pro face, and bit 9
	    // also turns profaceformat off. For example, 0x207 gives an STL export with the pro face
	    // in the non-default format.
	    if (((m_LaunchTarget.getModuleID()&(1<<8))>>8)!=0 || (((m_LaunchTarget.getModuleID()&(1<<9))>>8)!=0)) includeproface = true;

	    boolean profaceformat = true;
	    if (((m_LaunchTarget.getModuleID()&(1<<9))>>8)!=0) {
	      profaceformat = false;
	    }

	    boolean include_fitted = false;
	    if (((m_LaunchTarget.getModuleID()&(1<<10))>>8)!=0) include_fitted = true;

	    boolean skip_volume = false;
	    // Low byte 8 forces fitted output and skips the volume, whatever bit 10 says.
	    if ((m_LaunchTarget.getModuleID()&0xFF)==8) {
	      include_fitted = true;
	      skip_volume = true;
	    }

	    //Export image
	    String path;
	    String fileName;

	    // For image 1234, single-frame output goes to tempdir/1234/ with the prefix "1234_".
	    // Multiframe output is tempdir + "1234.dcm", or "1234" without an extension for STL.
	    if (!multiframe) {
	      File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
	      if (!newdir.exists()) {
	        newdir.mkdir();
	      }
	      path = FileTools.getTempDir()+ Integer.toString(imageID) + FileTools.getFileSeparator();
	      fileName = Integer.toString(imageID)+"_";
	    } else {
	      path = FileTools.getTempDir();
	      if (stlexport) {
	        fileName = Integer.toString(imageID);
	      } else {
	        fileName = Integer.toString(imageID)+".dcm";
	      }
	    }

          LinkedList<String> altFiles = null;
          try {
            RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:exporting data");
            // The XML launch replaces fileName with the name returned by the OrthoStudio export.
            if (orthoStudionLauchXML){
              m_ActionController.onExport(true);
              fileName = TransferTools.exportOrthoStudioLauchValues(m_CPatient, m_ImageController.getCImage(), path, m_ImagingProxy);
            } else {
              altFiles = onExportImage(false, true, path, fileName, multiframe, includeproface, profaceformat, include_fitted, skip_volume, binning);
            }

            // This polls every 100 ms until the export thread ends, so the files exist before the
            // command line is built and the process starts.
            if (export_progressthread != null && export_progressthread.isAlive()) {
              RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:waiting for export to finish");
              do {
                Thread.sleep(100);
              }
              while (export_progressthread.isAlive());
            }
            RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:export finished");
            System.runFinalization();
          }
          catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            setCursor(DEFAULT_CURSOR);
            String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
            RxLogWriter.LOG.error(msg, e);
            msg += "\n";
            msg += e.getMessage();
            JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
            return;
          }

    	  // If the export returned no file list, the list stored in alternativeImagePathList is
    	  // used instead.
    	  if (altFiles==null||altFiles.size()<1) {
    		  RxLogWriter.LOG.debug("Using altimgpathlist");
    		  altFiles = alternativeImagePathList;
    	  }
          // OrthoStudio launches with one file get an empty second entry. When altFiles is
          // alternativeImagePathList, this also grows that field.
          if (altFiles!=null && altFiles.size()==1 && isOrthoLaunch) {
            altFiles.add("");
          }
          // Single-frame launches pass the directory rather than a file.
          if (!multiframe && !orthoStudionLauchXML){
            fileName = FileTools.getTempDir()+ Integer.toString(imageID) + FileTools.getFileSeparator();
          } else {
            fileName = path + fileName;
          }

          setCursor(DEFAULT_CURSOR);

          //Launch application
          LinkedList<String> cmdList=new LinkedList<String>();
          // The executable comes from the target path, and the arguments come from the target's
          // command-line template. The started process is not waited on.
          String launchCommand = m_LaunchTarget.getPath();

          cmdList.addAll(CommandLine.formatLaunchCommand(launchCommand));

	    try {
	      cmdList.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_CPatient,fileName,altFiles));
	      ProcessBuilder pb = new ProcessBuilder(cmdList);
	      RxLogWriter.LOG.info("Launching: " + cmdList.toString());
	      pb.start();
	    } catch (Throwable e) {
	      String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " " + m_LaunchTarget.getName() + "\n" + launchCommand + "\nCommand Line: " + cmdList.toString() + "\n";
	      RxLogWriter.LOG.error(msg, e);
	      msg += e.getMessage();
	      JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
	    }
      }

    });
    launcherThread.start();
  }


  // DICOM Export
  private void onDicomStorage() {

    CDicomAe stoargeAE = m_ImagingServices.getStorageAE(this);

    Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
    // A missing storage AE is accepted only in viewer mode.
    if (stoargeAE == null && !isViewer) {
      return;
    }

    String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

    CImage cimage = m_ImageController.getCImage();
    // With no volume image, a DICOM-capable saved STL is used first, then the current surface
    // scan.
    if (cimage==null){
      if (m_saveSTL!=null && PMEncapsulatedSTLIOD.isDICOMSupportedSurfaceObj(m_saveSTL)){
        cimage = m_saveSTL;
      } else if (m_SurfaceController != null && m_SurfaceController.getCurrentScan() != null) {
        cimage = m_SurfaceController.getCurrentScan();
      }
    }

    CDecodedImage cdimage = new CDecodedImage(cimage);
    // The window center is the voxel cube level minus 1000, so level 1400 gives center 400. Both
    // values are also written back onto the source CImage.
    cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
    cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

    cimage.replaceAttribute(181, cdimage.m_WindowCenter);
    cimage.replaceAttribute(180, cdimage.m_WindowWidth);

    LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
    cdimages.add(cdimage);

    // No study is passed, so the dialog gets null.
    CStudy cstudy = null;
      CSurfaceOverlay surfaceOverlay = null;
      byte[] stlData = null;
      LinkedList<CSurfaceOverlay> overlays = cimage.getCSurfaceOverlays();
      LinkedList<CSurfaceOverlay> visibleOverlays = new LinkedList<CSurfaceOverlay>();
      if(overlays != null && !overlays.isEmpty()){
        for (CSurfaceOverlay so : overlays){
          if(so.isVisible()){
            visibleOverlays.add(so);
          }
        }
      }

      // If surface overlays are visible, they are added as own DICOM images
      if (!visibleOverlays.isEmpty()) {
        for (CSurfaceOverlay so : visibleOverlays) {
          try {
            CDecodedImage cdImplant = cdimage.cloneImage();
            cdImplant.getCImage().getCSurfaceOverlays().clear();
            cdImplant.getCImage().addSurfaceOverlay(so);
            cdImplant.getCImage().getImageInfo().setImageType(8);
            cdImplant.getCImage().getImageInfo().setImageSubType(151);

            cdimages.add(cdImplant);

          } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e, "Failed to set STL overlay", JOptionPane.ERROR_MESSAGE);
          }
        }
      }

      DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_App, this.m_VoxelCubeUI, m_BaseProxy, m_ImagingProxy, m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy);
    dicomStorageDlg.setVisible(true);

  }

  public IImagingServices getImagingServices() {
    return m_ImagingServices;
  }

  protected void onPrint(ActionEvent event) {
    if (!m_PermissionService.authorizedForPrinting()){
      return;
    }

    boolean printing = true;
    boolean dicom = false;
    // The dicom flag is the only difference from onDicomPrint.
    getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);

  }

  protected void onDicomPrint() {
    if (!m_PermissionService.authorizedForPrinting()){
      return;
    }

    boolean printing = true;
    boolean dicom = true;
    getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
  }

  /**
   * Missing DDX services are reported before the permission check.
   */
  private void onDDXExport() {
    if (m_DDXServices == null){
      RxLogWriter.LOG.info("Img3DModule:onDDXExport() - DDX services are not initialized. Config problem?");
      JOptionPane.showMessageDialog(Img3DModule.this,  ResImg.L_TB_H_DDX_KEYS ,
              ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
      return;
    }

    if (!m_PermissionService.authorizedForExport()){
      return;
    }

    // If user has set the DDX public and private key values, initialize DDX services before opening UI.
    String appKey = null;
    String appPrvKey = null;
    CUser currentUser = m_App.getCurrentUser();
    // Without a current user, the key check is skipped and export goes ahead.
    if (currentUser != null) {
      appKey = currentUser.getCPerson().getDDXPublicKey();
      appPrvKey = currentUser.getCPerson().getDDXPrivateKey();
      boolean bSetKeys = false;
      if(appPrvKey != null && appKey != null){
        // User keys replace the service keys only when both are longer than 20 characters.
        // Otherwise any keys already set on the service still count.
        if(appPrvKey.length() > 20 && appKey.length() > 20){
          bSetKeys = true;
        }
      }

      if(bSetKeys){
        m_DDXServices.setUserKeys(appKey, appPrvKey);
      }

      if(!m_DDXServices.bAreKeysSet()){
        JOptionPane.showMessageDialog(Img3DModule.this,ResImg.L_TB_H_DDX_KEYS,
                ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
        return;
      }
    }


    boolean bSendingFiles = false;
    if(m_DDXViewController != null){
      bSendingFiles = m_DDXViewController.isSending();
    }
    LinkedList<String> alternativePath = null;
    // No new export starts while a previous DDX send is running. The path stays null, and no view
    // is opened.
    if(!bSendingFiles) {
      alternativePath = onExportImage(true, true);
    }

    if (alternativePath != null && alternativePath.size() >= 1) {
      DDXViewFactory viewFactory = new DDXViewFactory(m_DDXServices, m_App);
      if(m_DDXViewController != null){
        // The previous stage is closed on the JavaFX thread before the new view is shown.
        Platform.runLater(()->viewFactory.closeStage(m_DDXViewController.getStage()));
      }
      m_DDXViewController = viewFactory.showDDXExportView();

    }
  }

    public void createDDXInfo(ImageInfo imgInfo, LinkedList<ImageAttrib>[] imageAttribs){
      String[] fileNames = new String[1];
      ImageInfo[] imageInfos = new ImageInfo[1];
      imageInfos[0] = imgInfo;

      // A list starting with "DDXExport_Dummy" carries the real export file name in its second
      // entry.
      if (alternativeImagePathList != null && alternativeImagePathList.size() > 1 && alternativeImagePathList.get(0).equals("DDXExport_Dummy")) {
        m_DDXServices.setExportFileName(alternativeImagePathList.get(1));
      }

      try{
        String path = m_DDXServices.getExportFileName();
        ImageInfo iInfo = new ImageInfo(imgInfo);
        if(path != null){
          java.io.File file = new java.io.File(path);
          // File.length gives 0 for a missing file, so the reported size is then 0. Sizes above
          // Integer.MAX_VALUE overflow the int cast.
          iInfo.setImageSize((int)file.length());
          fileNames[0] = path;
          imageInfos[0] = iInfo;
        }
        m_DDXViewController.setFileNames(imageInfos, fileNames);
      }catch(Exception ex){
        // Errors here are only logged, so the view may keep its previous file names.
        RxLogWriter.LOG.debug(ex);
      }
    }
}
