/*
 * Adapts the 3D imaging module to a standalone viewer: it needs no patient, ignores worklists,
 * hides deleting and several output buttons, and adds input buttons that open DICOM files, DICOM
 * directories and cloud cases through the viewer application. After images load it looks up every
 * image of the patient and switches to the Files module when at least one image exists and every
 * image passes one of two type checks. Stitching works without the server: stitchForViewer stores
 * the given images in m_stitchData, then runs the stitch dialog, whose image reads come back
 * through readImageDataForStitching. removeCanvases and recreateCanvases hide and re-show the
 * current submodule UI.
 */
package torrotor.module;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxViewer;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;

import torrotor.res.ResImg3D;
import torrotor.ui.StitchDialog;

import ralradex.tools.RxLogWriter;

import valroro.types.CWorklistEntry;

import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

public class Img3DViewerModule extends Img3DModule
{
  private static final long serialVersionUID = 1L;

  IRxViewer m_ViewerApp;
  /**
   * Maps image info to image data for the stitch in progress; cleared at the start of each
   * stitchForViewer call that has images.
   */
  private Hashtable<ImageInfo, CImage> m_stitchData;

  public Img3DViewerModule(IRxViewer viewerApp)
  {
    super();

    this.m_stitchData = new Hashtable<ImageInfo, CImage>();
    this.m_ViewerApp = viewerApp;
  }

  @Override
  public boolean needsPatient()
  {
    return false;
  }

  @Override
  public void setWorklistEntry(CWorklistEntry worklistEntry)
  {
	//empty implementation we never have worklists in viewer
  }

  @Override
  public void imagesLoaded(ImgContext imgContext)
  {
    super.imagesLoaded(imgContext); 

    int patId = imgContext.getPatientID();

    LinkedList<ImageInfo> allInfos = this.getImageInfos(patId);
    // Each image sets exactly one flag: type 5 with subtype 1, type 8, or anything else. For
    // example infos of type 5/1 and 8 switch modules, while 5/1 plus 5/2 do not, since subtype 2
    // counts as other; a null or empty list switches nothing.
    boolean contain3d = false;
    boolean containOthers = false;
    boolean containProface = false;
    if(allInfos != null && allInfos.size()>0)
    {
      for(ImageInfo info : allInfos)
      {
        int type = info.getImageType();
        int subType = info.getImageSubType();
        if(type == 5 && subType == 1)
        {
          contain3d = true;
          continue;
        }
        else if(type == 8)
        {
          containProface = true;
          continue;
        }
        else
        {
          containOthers = true;
        }
      }
    }

    boolean has3dmoduleImages = (contain3d || containProface);

    if(has3dmoduleImages && !containOthers)
    {
      m_App.setSelectedModule("Files", false);
    }
  }

  private LinkedList<ImageInfo> getImageInfos(int patientId)
  {
    // Returns null when the proxy call throws; the error is only logged, and imagesLoaded treats
    // null like an empty list.
    LinkedList<ImageInfo> infos = null;
    try
    {
      ImageInfo imageInfo = new ImageInfo();
      imageInfo.setPatientID(patientId);
      infos = this.m_ImagingProxy.getImageInfos(imageInfo);
    }
    catch(Exception e) 
    {
      RxLogWriter.LOG.error("Img3dViewerModule: getImageInfos: patientID: " + patientId, e);
    }
    return infos;
  }

  @Override
  public void createUI()
  {
    super.createUI(); 

    // Done after the base UI is built, so these settings override whatever the base class chose.
    this.m_ButtonDeleteImage.setVisible(false);
    this.m_VoxelCubeUI.hideButtonsFromViewer(); 
  }

  @Override
  protected void createButtons()
  {
    super.createButtons();
    // The base class fills these lists first; clearing them leaves input with only the three
    // buttons added below, and capture and export empty.
    this.m_InputButtons.clear();
    this.m_CaptureButtons.clear();
    this.m_ExportButtons.clear();
    boolean dicomprintEnabled =  m_App.isFeatureLicensed(107);
    boolean dicomfullEnabled =  m_App.isFeatureLicensed(108);
    
    //if dicom print and dicom storage are enabled then do not remove them in viewer
    if (!dicomprintEnabled)
    {
      this.m_OutputButtons.remove(this.m_ButtonDicomPrint);
    }
    if (!dicomfullEnabled)
    {
      this.m_OutputButtons.remove(this.m_ButtonDicomStorage);
    }
    this.m_OutputButtons.remove(this.m_ButtonLaunchApp);
    this.m_OutputButtons.remove(this.m_ButtonExportSTL);
    this.m_OutputButtons.remove(this.m_ButtonPrint);
    this.m_OutputButtons.remove(this.m_ButtonLaunchApp);
    this.m_OutputButtons.remove(this.m_ButtonExportTo3DDiagnostix);
    this.m_OutputButtons.remove(this.m_ButtonCloud);
    this.m_ImageButtons.remove(this.m_ButtonDeleteImage);
    this.m_ImageButtons.remove(this.m_ButtonRadiology);

    AbstractButton button;
    Action action = null;

    // Create the action
    action = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Img3DViewerModule.this.m_ViewerApp.showOpenDcmDialog();
      }
    };

    button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom.png"),
        ResImg.loadIcon("icon_import_dicom_s.png"), null, ResViewer.TT_OPEN_DCM_FILE, false, false, ResImg.L_TB_3DH_DICOM_OPEN, "ResImg.L_TB_3DH_DICOM_OPEN");
    this.m_Buttons.add(button);
    // Indices 0, 1 and 2 work because the list was cleared above, so each insert appends in order.
    this.m_InputButtons.add(0, button);

    action = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Img3DViewerModule.this.m_ViewerApp.showOpenDicomDirDialog();
      }
    };

    button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicomdir.png"),
        ResImg.loadIcon("icon_import_dicomdir_s.png"), null, ResViewer.TT_OPEN_DICOM_DIR, false, false, ResImg.L_TB_3DH_DICOMDIR_OPEN, "ResImg.L_TB_3DH_DICOMDIR_OPEN");
    this.m_Buttons.add(button);
    this.m_InputButtons.add(1, button);

    action = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Img3DViewerModule.this.m_ViewerApp.showOpenCloudZipDialog();
      }
    };

    button = UITools.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"),
        ResViewer.L_OPEN_CLOUD_CASE, false, ResViewer.L_OPEN_CLOUD_CASE, "ResViewer.L_OPEN_CLOUD_CASE");
    this.m_Buttons.add(button);
    this.m_InputButtons.add(2, button);
  }

  @Override
  protected void fillButtonArrays()
  {
    // Replaces the base arrays outright, so only these six imaging buttons and the view-image
    // explorer button are grouped.
    AbstractButton[] imagingButtons =
    {
      this.m_ButtonCeph, this.m_ButtonSave2D, this.m_ButtonProperties, this.m_ButtonSave3DView, this.m_ButtonReset3DView,
      this.m_ButtonExport
    };
    this.m_ImagingButtons = imagingButtons;

    AbstractButton[] explorerButtons =
    {
      this.m_ButtonViewImage
    };
    this.m_ExplorerButtons = explorerButtons;
  }

  /**
   * If stitching is performed in viewer, the images are not requested from the server. Instead
   * they are taken from local memory (m_stitchData, filled by stitchForViewer).
   */
  @Override
  public CImage readImageDataForStitching(ImageInfo info)
  {
    // Returns null for any info not stored by the last stitchForViewer call.
    return this.m_stitchData.get(info);
  }

  /**
   * Stitch in viewer needs some additional work
   */
  @Override
  public CImage stitchForViewer(LinkedList<CImage> imagesToStitch)
  {

    // With nothing to stitch the map is left untouched and null is returned.
    if(imagesToStitch == null || imagesToStitch.size() == 0)
      return null;

    this.m_stitchData.clear();

    // Null images are skipped here but not in the loop below, where a null would end in the catch
    // block and a null result.
    for(CImage image : imagesToStitch)
    {
      if(image != null)
        this.m_stitchData.put(image.getImageInfo(), image);
    }

    CImage stitched = null;
    try
    {
      LinkedList<Integer> imgsToOpen = new LinkedList<Integer>();
      Img3DViewerModule.this.initStitching(imagesToStitch, imgsToOpen);

      for(CImage cimage : imagesToStitch)
      {
        ImageInfo imageInfo = cimage.getImageInfo();

        if(this.m_CTImages == null)
          this.m_CTImages = new LinkedList<ImageInfo>();

        // addFirst puts the images into m_CTImages in reverse order: stitching A then B leaves B
        // before A at the front.
        this.m_CTImages.addFirst(imageInfo);
      }

      boolean resetCurrentImage = false;
      setImageList(m_CTImages, false, resetCurrentImage);

      boolean vertical = Img3DViewerModule.this.m_VerticalStitchingMode;

      // A dialog is built only when none exists; it is set back to null after each pass that
      // throws nothing, so the next call builds one with the current image list.
      if(Img3DViewerModule.this.m_StitchDialog == null)
        Img3DViewerModule.this.m_StitchDialog = new StitchDialog(this, this.m_App.getMainFrame(), this.m_CTImages, this.m_ComboImageList,
            Img3DViewerModule.this.m_CPatient, Img3DViewerModule.this.m_CUser, Img3DViewerModule.this.m_WorklistEntry,
            Img3DViewerModule.this.m_ClientWorkstation.getDeviceID(), imgsToOpen, vertical);

      Img3DViewerModule.this.m_StitchDialog.setLocationRelativeTo(null);
      Img3DViewerModule.this.m_StitchDialog.setVisible(true);
      
      if (StitchDialog.m_StitchThread != null)
      {
        // Zero delays make the monitor pop up at once, showing progress 1 of 100 while the stitch
        // runs.
        m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_STITCHING_IMAGE + "                        ", ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);

        // run() is called directly, so the stitch executes on this thread and finishes before the
        // monitor closes.
        StitchDialog.m_StitchThread.run();

        m_ProgressMonitor.close();
                
        // A negative return code is only logged and leaves the result null; otherwise the dialog's
        // saved image is returned.
        if (StitchDialog.m_StitchReturnCode < 0) {
          RxLogWriter.LOG.info("stitchForViewer: Stitch failed with errorcode: " + StitchDialog.m_StitchReturnCode);
        } else {
        	stitched = m_StitchDialog.getSavedImage();
        }
      }

      m_StitchDialog = null;
    }
    catch(Exception e) 
    {
      // Any failure is logged together with all thread stack traces and yields null.
      RxLogWriter.LOG.error("Img3dViewerModule: stitchForViewer: stitch failed!", e);
      RxLogWriter.writeAllStackTraces();
      RxLogWriter.LOG.catching(e);
    }

    return stitched;
  }

  @Override
  protected void create3dRadiologyModule() 
  {
	  // This method is overriden to disable 3dRadiologyModule. 
  }

  public void removeCanvases() 
  {
	if (getCurrentUI() != null) {
		getCurrentUI().hideSubmodule();
	}
  }

  public void recreateCanvases() 
  {
	if (getCurrentUI() != null) {
		// The jaw-tracking UI gets a new canvas panel before being shown again; other submodules
		// are shown as they are.
		if (getCurrentUI() == m_JawTrackingUI) {
			m_JawTrackingUI.recreateCanvasPanel();
		}
		getCurrentUI().showSubmodule();
	}	
  }
  
}
