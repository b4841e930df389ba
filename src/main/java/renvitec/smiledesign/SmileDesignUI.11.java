package renvitec.smiledesign;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

 /**
  * Drives the smile design project view: loads face and intra images into layers, saves and
  * restores view positions, deletes or inactivates images, and exports the project.
  */
 public class SmileDesignUI  implements IImgOverviewListener, IImageLoadListener
{
  
  protected MainImageFrame          m_ImageFrame;
  protected ImageAdjustment         m_ImageAdjustmentDlg;
  protected IRxApplication          m_App;
  protected IImagingProxy           m_ImagingProxy; 
  private final JPanel                       m_Panel;  
  
  SmileDesignImageList       m_ProjectImageBrowser;
  public Project             m_Project;
  private ImageControlHandler m_ImageControlHandler = null;
  SmileDesignDB              m_DB;  
  private IImagingServices          m_ImagingService;  
  private boolean                   m_ImageOpen = false;
  private ProgressMonitor           m_ProgressMonitor;
  
  
  private LayerImage loadIntraImageFromFace(LayerImage faceImage, ImgContext imageContext)
  {

    CDecodedImage cd = faceImage.getDecodedImage();
    // Only the first intra image returned is loaded; any others are ignored, and null is returned
    // when there are none.
    ArrayList<CDecodedImage> intraImagelist = m_DB.getSmileIntraImages(imageContext, cd);
    Iterator iterator = intraImagelist.iterator(); 
    if( iterator.hasNext()) 
    {
      CDecodedImage cdIntra = (CDecodedImage)iterator.next();   
      ImageInfo info = cdIntra.getImageInfo();
      String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",info.getImageDate(),info.getImageTime(),
          info.getUpdatedDate(),info.getUpdatedTime());
       RxLogWriter.LOG.debug("INTRA adding image to project: ID:"+ cdIntra.getImageID() + dateTime);
       LayerImage intra = loadIntraImage(cdIntra, faceImage, imageContext);
       
       return intra;
    }  
    return null;
  }
  
  
  private LayerImage loadIntraImage(CDecodedImage cdIntra, LayerImage faceImage, ImgContext imageContext)
  {
    RxLogWriter.LOG.debug("loadFaceImage - getFullSizedImage"); 
    CImage cimageIntra = cdIntra.getCImage();
    ImageInfo info = cdIntra.getImageInfo();
    String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",info.getImageDate(),info.getImageTime(),
      info.getUpdatedDate(),info.getUpdatedTime());
     RxLogWriter.LOG.debug("INTRA adding image to project: ID:"+ cdIntra.getImageID() + dateTime);
    getFullSizedImage(cdIntra);
     BufferedImage thu = cdIntra.getImageThumbnail();  
     if (thu != null)
     {
       RxLogWriter.LOG.debug("found thumbnail");
     }
     else
     {
        // Thumbnail fallback order: use the decoded thumbnail, else the original image when the
        // CImage is itself a thumbnail, else regenerate it, which is tried only in standalone
        // mode.
        if((cdIntra.getCImage()).isThumbnail())
        {
                  thu = cdIntra.getOrigImage();   
                  RxLogWriter.LOG.debug("isthumbnail, : " + (thu == null ? "null": " found"));                      
        }
        if  (thu == null)
        {
          // try to create thumbnail in standalone mode
          if (UITools.isSmileDesignStandalone())
          {
            RxLogWriter.LOG.debug("updateThumbnail");
            MultiImageFrame.updateThumbnail(cdIntra, m_ImagingProxy, m_Panel);
          }
        }                 
     }                       
     
     LayerImage intra = new LayerImage(cdIntra);
     intra.setType( 1); // intra image
     intra.updateDisplayImage();
     if (faceImage != null)
     { 
        intra.setParentImage(faceImage);  
     }
    
     // Saved annotations restore the intra image's placement on its parent face image.
     SmileDesignAnnotation.setIntraImageFromAnnotation( intra, cimageIntra.getActiveCAnnotations());
    return intra;
  }
  
  private LayerImage loadFaceImage(CDecodedImage cd, ImgContext imageContext)
  {
    RxLogWriter.LOG.debug("loadFaceImage - getFullSizedImage");   
    getFullSizedImage(cd);    
         if((cd.getCImage()).isThumbnail()) 
           RxLogWriter.LOG.debug("is thumbnail");
         else
            RxLogWriter.LOG.debug("is not thumbnail");
         
         
    BufferedImage oimg = cd.getOrigImage();   
    if(oimg == null)
            RxLogWriter.LOG.debug("getOrigImage is null");
    else if(oimg != null)
            RxLogWriter.LOG.debug("getOrigImage is: " + oimg.getWidth() + "," + oimg.getHeight());
    
    BufferedImage thu = cd.getImageThumbnail();  
    if (thu != null)
    {
      RxLogWriter.LOG.debug("found thumbnail" + thu.getWidth() + "," + thu.getHeight());
    }
    else 
    {
      // Same thumbnail fallback order as for intra images.
      if((cd.getCImage()).isThumbnail())
      {
          thu = cd.getOrigImage();   
          RxLogWriter.LOG.debug("isthumbnail, : " + (thu == null ? "null": " found"));     
                      
      }
      if  (thu == null)
      {  
          // try to create thumbnail in standalone mode
          if (UITools.isSmileDesignStandalone())
          {          
            RxLogWriter.LOG.debug("updateThumbnail");  
            MultiImageFrame.updateThumbnail(cd, m_ImagingProxy, m_Panel);
          }
          
      }  
    }
    LayerImage faceImage = new LayerImage( cd);
    faceImage.setType( 0); // face image
    faceImage.updateDisplayImage();
   
    // if found annotation, set face image origin
    SmileDesignAnnotation.setFaceImageFromAnnotation( faceImage, cd.getCImage().getActiveCAnnotations());                  
    
    return faceImage;
  }
  
  
  private LayerImage loadFaceImageFromIntra(CDecodedImage cdintra, ImgContext imageContext)
  {
    ArrayList<CDecodedImage> list = imageContext.getImages( 4);

    // check if intra has parent image
    ImageAttrib att = cdintra.getCImage().getAttrib( 1114);
    // A missing attribute and a stored value of -1 both mean the image has no parent face image.
    int parentImageId=(att != null) ? att.getIntValue() : -1;
    if(parentImageId == -1)
    {
      // no parent image
      RxLogWriter.LOG.debug("loadFaceImageFromIntra: missing parentId in image "+ cdintra.getImageID());  
      return null;

    }
    for(CDecodedImage cd : list)
    {
      if(cd.getImageID() == parentImageId)
      { 
        CImage cimage = cd.getCImage();
        // A matching ID is only used when that image is a smile photo; otherwise the method
        // returns null.
        if( cimage.isSmileDesignSmilePhotoImage())
        {
          LayerImage faceImage = loadFaceImage(cd, imageContext);
          return faceImage;                 
        }
      }
    }      
    return null;
  }
  
 
  
     /**
    * notification when user selects close patient.
    * 
    */
  public void onClosePatient() 
  {
  	RxLogWriter.LOG.debug("SmileDeisgn::onClosePatient()");
    // check if shell exits and contain images
    if((m_Project == null) || (m_Project.getShell()  == null) || m_Project.getItems().isEmpty())
        return;
    
    closeAllDialogs();
            
            

    createProgressMonitor("Saving smile design project");
  		// add teethholder actions for current image layer    
  		adjustTeethHolderImageModeToFaceImage();
  		finishCurrentControl();
    
  	// save last scroll position also
  	saveImageViewPosition();
  	
  	//ensure that project has been saved
  	saveProjectToDatabase();
  	
  	// The shell is closed only after saving; the browser is cleared and its project detached
  	// afterwards.
  	onCloseShell();
  	// cleanup everything from memory
  	m_ProjectImageBrowser.cleanup();
  	m_ProjectImageBrowser.setProject(null);
  	updateImageBrowserUI();
  	
    removeContolPointers();
   

    stopProgressMonitor();
    disableSmileDesignButtons();	
    m_ImageOpen = false;
    m_ImageFrame.updateAnnotationObjectBrowser(null);
  }
    
    public void cleanup()
    {
      if (m_ProjectImageBrowser != null)
      {
        m_ProjectImageBrowser.cleanup();
      }
        if (m_ImageFrame != null)
        {
          // The frame is emptied before the project is cleaned up, so it no longer shows project
          // images.
          m_ImageFrame.setImageToFrame(null,  0);
          m_ImageFrame.repaintFrame();
        }
        
        if (m_Project != null)
        {
          m_Project.cleanup();
          m_Project = null;
        }
      if (m_ImageFrame != null)
      {
        m_ImageFrame.closeAll();
      } 
      if (m_ImageAdjustmentDlg != null)
      {
        m_ImageAdjustmentDlg.setVisible(false);
        m_ImageAdjustmentDlg.clear();
      } 
    }

    public void onDeactivateImage( Shell shell, IImage image)
    {
    	if (shell == null)
    		return;
    	
    	// user wants to deactivate/delete image in the project
    	// intra images of the image will be deleted also
    	adjustTeethHolderImageModeToFaceImage();
    	finishCurrentControl();
      boolean bDeleted = false;
      ArrayList<CDecodedImage> imageList = new ArrayList<>();
      // An image that is not a LayerImage throws ClassCastException here; a null image is only
      // logged.
      LayerImage li = (LayerImage) image;
      if( li == null)
      {
          RxLogWriter.LOG.debug("can't deactivate, image is null: shell: " + shell.getId() + " \n");
          return;
      }
      CDecodedImage cd = li.getDecodedImage(); 
      CImage cimage = cd.getCImage();
      imageList.add(li.getDecodedImage());
      RxLogWriter.LOG.debug("add to deletelist image Id: " + cimage.getImageID() + " type: " + (li.getType() == 0 ? "face" : "intra"));
      
      // The image's intra images go into the same list, so deleting a face image also deletes its
      // intra images.
      ArrayList<LayerImage> intraImages = shell.getIntraImages( cimage.getImageID());
      for (LayerImage intraImage:intraImages)
      {
      	CDecodedImage cdIntra = intraImage.getDecodedImage(); 
      	CImage cimageIntra = cdIntra.getCImage();

      	imageList.add(cdIntra);
        RxLogWriter.LOG.debug("add to deletelist subimage Id: " + cimageIntra.getImageID() + " type: " + (intraImage.getType() == 0 ? "face" : "intra"));
      }

      try {
        XRayModule m_XRayModule = (XRayModule)m_ImagingService;
        // Standalone mode deletes images permanently; otherwise they are only inactivated.
        if (UITools.isSmileDesignStandalone())
        {
          RxLogWriter.LOG.debug("Deleting image: " + cimage.getImageID());
          // delete image permanently
          bDeleted = m_XRayModule.deleteImage( m_Panel, imageList);
          RxLogWriter.LOG.debug("Image deleted: "+ bDeleted);   
        }
        else
        {
          RxLogWriter.LOG.debug("Inactivating image: " + cimage.getImageID());
          // just inactivate image
          bDeleted = m_XRayModule.inactivateImage( m_Panel, imageList);    
          RxLogWriter.LOG.debug("Image inactivated: "+ bDeleted);         
        }
            
        // The shell changes only when the delete or inactivate call succeeded; on an exception it
        // stays as it was.
        if (bDeleted)
        {
          shell.setModified();
          for (CDecodedImage cdDeleted : imageList)
          {
            shell.deleteImageWithId(cdDeleted.getImageID());
          }          
          // Teeth holder and smile area are removed only when a face image (type 0) is removed.
          if (li.getType() == 0)
          {
            shell.removeTeethHolder();
            shell.removeSmileArea();
          }
          
          if (shell.getImageCount() == 0)
          {
            // user deleted last image from shell, so delete the shell
            RxLogWriter.LOG.debug("Last image was deleted, remove the empty shell");
            // A shell left with no images is removed from the project.
            m_Project.deleteShell(shell);
          }
          updateImageBrowserUI();
          m_ImageFrame.updateAnnotationObjectBrowser(null); // clear all current smiledesign data
          onSelectImage(shell);
        }
      } catch (Throwable e) {
          String msg = ResImg.E_DELETE_IMAGE + " " + cimage.getImageID() + "\n" + e;
          RxLogWriter.LOG.info(msg,true);
          JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
      }
    }
    

    
    // save zoom and position for current used image
    public void saveImageViewPosition()
    {
       // Requires m_Project and its shell to be non-null. Nothing is stored when no image is
       // selected or no view exists.
       Shell shell = (Shell) m_Project.getShell();
       LayerImage li = (LayerImage) shell.getSelectedImage();
      if (li == null)
        return;
      if ((getImageControl() == null) || (getImageControl().getImageView() == null))
        return;
      ImageControl ctl = getImageControl();
      Point p = ctl.getImageView().getOffset();
      double scale = ctl.getImageView().getZoomFactor();
      // A null offset leaves the image's stored position and scale unchanged.
      if (p != null)
      {  
        // store position for current image
        li.setImageViewOffset(p);
        li.setImageViewScale(scale);
        int id = 0;
        if ((li != null) && (li.getDecodedImage() != null) && (li.getDecodedImage().getCImage() != null))
        {
          id = li.getDecodedImage().getCImage().getImageID();
        }
        System.out.format("saveImageViewPosition imageid %d: pos (%d,%d) scale: %f\n",id, p.x, p.y, scale);
      } 
    }
    
    public void restoreImageViewPosition(LayerImage li)
    {

      if (li == null)
        return;
      // Requires a current image control; a null li returns before it is used.
      ImageControl ctl = getImageControl();

      ImageView view = ctl.getImageView();
      try {
        Point2D p = li.getImageViewOffset();
        double scale = li.getImageViewScale();
        if (p != null )
        {
            int id = 0;
            if ((li != null) && (li.getDecodedImage() != null) && (li.getDecodedImage().getCImage() != null))
            {
              id = li.getDecodedImage().getCImage().getImageID();
            } 
             System.out.format("restoreImageViewPosition imageid %d: Id: %s, pos (%f,%f) scale: %f\n" ,id, li.getId(), p.getX(), p.getY(), scale);
             
            if (view != null)
            {
              view.getImageScale();
                        
              if  ((p.getX() == 0) && (p.getY() == 0) && (scale == 1))
              {
                 //if scale is 1, it may also mean empty memory. so fit to screen instead
                 RxLogWriter.LOG.debug("no stored pos found, fit to screen instead");
                 // Each nested invokeLater queues the zoom behind the events already waiting, and
                 // again behind any events those post, three rounds deep. The control is fetched
                 // again at run time because it may have changed or gone away by then.
                 SwingUtilities.invokeLater(() -> {
                     SwingUtilities.invokeLater(() -> {
                           SwingUtilities.invokeLater(() -> {
                              ImageControl actl = getImageControl();
                              if (actl != null)
                              {
                                   actl.zoomToFit();
                             }
                           });
                        });
                     });                        
              }
              else
              {
                  // The stored scale is clamped to the view's zoom range and written back, so
                  // later restores start from a value in range.
                  if (scale < (view.getMinZoomFactor()))
                  {
                    scale = view.getMinZoomFactor();
                    li.setImageViewScale(scale);
                  }
                  if (scale > view.getMaxZoomFactor())
                  {
                    scale = view.getMaxZoomFactor();
                    li.setImageViewScale(scale);
                  }
                  
                  view.setOffset(new Point((int)p.getX(), (int)p.getY()));
                  view.setImageScale(scale);
                  // setOffset again after scale has been changed
                  view.setOffset(new Point((int)p.getX(), (int)p.getY()));
                  view.resized(true, false);
               }
              view.getDisplayImage(); 
             }
           }
            
            
        }catch ( OutOfMemoryError e)
        {
          // out of memory while displaying scrolled/zoomed image --> free saved values and fit to screen
          RxLogWriter.LOG.debug("Failed to restore stored position, fit to screen instead");
          view.zoomToFit();
          // The fitted scale replaces the stored one so the next restore does not retry the zoom
          // that ran out of memory.
          li.setImageViewScale(view.getImageScale());
        }
    }

    
    
    public void onAssignPhoto( Shell shell, IImage image)
    {
      if(shell != null)
      {
        LayerImage li = (LayerImage)image;
        if( li == null)
          return;
        CDecodedImage cdimage =  li.getDecodedImage();
        getFullSizedImage( cdimage);
        m_ImageFrame.assignPhoto(cdimage, getImageControl());
        RxLogWriter.LOG.debug("onAssignPhoto shell: "+ shell.getId() + ", image: " + image.getId());
      }
    }

    
  // copies the image of the current control to the clipboard
  public void copyToClipboard( int shellid, int imageid)
  {
    ImageControl ctrl = getImageControl();
    ctrl.copyToClipboard();
  }
  
  /**
   * These listener methods do nothing or return false, so overview actions such as delete, move
   * and export have no effect through this class.
   */
  @Override
  public void selectionChanged() {
  }

  @Override
  public void viewSelected(boolean studyView) {
  }

  @Override
  public void viewStudy(CStudy cstudy) {        
  }

  @Override
  public boolean deleteStudy(CStudy cstudy) {
      return false;
  }

  @Override
  public void imageRightClicked(Object cdimage, int x, int y){
  }

  @Override
  public void imageDblClicked(Object cdimage) {
  }


  @Override
  public void setOverviewImages(boolean resetImageFrame) {
  }


  @Override
  public void prepareImageDblClicked(Object cdimage) {
  }
  
  @Override
  public void refreshImageList(boolean flushOldImageList)
  {

  }
  
  @Override
  public void showOverview(boolean show)
  {
  }
  @Override
  public boolean getSelectedAsFullSized()
  {
    return false;
  }

  @Override
  public boolean deleteImage(Component source, CDecodedImage cdimage)
  {

    return false;
  }
  
  @Override
  public boolean inactivateImage(Component source, CDecodedImage cdimage)
  {

    return false;
  }
 
  
  @Override
  public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack)
  {
      return false;
  }
  @Override
  public boolean moveImage(Component source, CDecodedImage cdimage)
  {

    return false;
  }
  
  @Override
  public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack)
  {
      return false;
  }
  @Override
  public void exportImages(AbstractList<CDecodedImage> cdimages)
  {
  }
  @Override
  public ImgContext getImageContext()
  {
    // Requires m_ImagingService to be an XRayModule; any other type throws ClassCastException here
    // and at the other casts.
    XRayModule xrayModule = (XRayModule)m_ImagingService;
    ImgContext m_ImgContext = xrayModule.getImageContext();
      return m_ImgContext;
  }
  
  @Override
  public IRxApplication getApp()
  {
    return m_App;
  }
  
  public void exportAsSmileDesignProject(String filename) 
  { 
      RxLogWriter.LOG.debug("SmileDesign:: exportAsSmileDesignProject");
  
      if((m_Project == null)|| (m_Project.getShell()  == null))
      {
           return;
      }
      // Saved first so the exported images carry the project's current annotations.
      saveProjectToDatabase(false);
         
      LinkedList<CDecodedImage> imgList = new  LinkedList<>();
     
      IShell shell =  m_Project.getShell();
      for (IImage img : ((Shell)shell).getImages())
      {
          LayerImage li = (LayerImage)img;
          CDecodedImage cd = li.getDecodedImage();
          imgList.add(cd); 
      }
      RxLogWriter.LOG.debug("exportAsSmileDesignProject: list has " + imgList.size() + " images. Annotations dump: ");
      
      XRayModule m_XRayModule = (XRayModule)m_ImagingService;      
      // The check is case sensitive: "case1" becomes "case1.zip", and "case1.ZIP" becomes
      // "case1.ZIP.zip".
      if (! filename.endsWith(".zip"))
      {
          filename = filename.concat(".zip");
      }
                
      RxLogWriter.LOG.debug("exportAsSmileDesignProject: filename:  " + filename);   
      boolean sendAsProcessed = false;
      m_XRayModule.onSmileDesignZipExport(imgList, filename, sendAsProcessed);
      
       return;  
        
  }

    // returns a copy of the viewed image with the control's paintings drawn on it, or null if no image is viewed
    public LinkedList<CDecodedImage> getViewedImages()
    {
        // Stays null when nothing is viewed, so callers must check for null, not for an empty
        // list.
        LinkedList<CDecodedImage> images = null;
        if (getImageControl().getImageView().getViewImage() != null)
        {
            CDecodedImage current = getImageControl().getImageView().getViewImage();
            CDecodedImage temp = new CDecodedImage(current.getCImage());
            BufferedImage disp = current.getDisplayImage(false);
            // Drawing happens on a separate ARGB copy, so the displayed image is never painted
            // over. Scale 1.0 draws the overlays at image pixel size.
            BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = burned.createGraphics();
            g2.drawImage(disp, 0, 0, null);
            Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
            g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
            IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0);
            m_ImageControlHandler.imageContolPaint(paintData);
            g2.dispose();
            // The burned copy serves as the original, display and processed image of the returned
            // entry, so every view of it includes the overlays.
            temp.setImage(burned);
            temp.setDisplayImage(burned);
            temp.setProcessedImage(burned);
            images = new LinkedList<>();
            images.add(temp);
        }
        return images;
    }

    @Override
    public void imagesLoaded(ImgContext context) {
        
    }

    public void setSelected() {
        RxLogWriter.LOG.debug("SmileDesignUI::setSelected()");
        // Creates the project and one empty shell on first selection only; later calls keep the
        // existing project.
        if (m_Project == null)
        {
          m_Project= new Project(this); 
          RxLogWriter.LOG.debug("created empty project: " + m_Project.getId());
          Shell shell = (Shell)m_Project.createShell();
          RxLogWriter.LOG.debug("created empty shell: " + shell.getId());
        }
        updateImageBrowserUI();
    }

    
    public void sortAllByDateDesc()
  {
     if(m_Project != null)
     {
       m_Project.sortAllByDateDesc();
     }
  }
    
    protected void createProgressMonitor(String text)
    {
      RxLogWriter.LOG.debug("createProgressMonitor: " + text);
      
      
      // Any previous monitor is closed first, so only one is open at a time.
      if(m_ProgressMonitor != null)
        stopProgressMonitor();
      
      // The monitor's range is 0 to 100 and it starts at 30. After 100 ms it decides whether to
      // pop up, and it does so when the task looks like taking more than 500 ms.
      m_ProgressMonitor = new ProgressMonitor(getDialogParent(), text,ResImg.L_PLEASE_WAIT, 0, 100);
      m_ProgressMonitor.setMillisToDecideToPopup(100);
      m_ProgressMonitor.setMillisToPopup(500);
      m_ProgressMonitor.setProgress(30);
    }
    
    
    protected void stopProgressMonitor()
    {
      if(m_ProgressMonitor != null)
      {
        m_ProgressMonitor.close();
        m_ProgressMonitor = null;
      }
    }

    protected void updateProgressMonitor(int n)
    {
      if(m_ProgressMonitor != null)
      {
        m_ProgressMonitor.setProgress(n);
      }
    }

    
}
