/*
 * Shows a modal dialog that loads the current patient's images on a background thread into an
 * overview panel, lets the user pick images, and exports the picked ones into the DDX export
 * folder. The constructors store the owner, application, imaging proxy, patient and controller
 * before building the GUI, because both the GUI and the loader thread read those fields. The
 * update button walks the shared ImgLoader, exports each eligible selected image through
 * addNewImage, and reports each returned path to the controller. The adapter's callbacks read the
 * same loader to sync button highlighting and comment labels with the panel.
 */
package belsatec.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.ddx.DDXTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.ImageLoadTools;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

/**
 * Modal image picker whose only way to finish is the update button, which exports and then
 * disposes the dialog.
 */
public class DDXCloudImageSelectorDlg extends RxDialog {

  /**
   * Extension used to rewrite the returned path for image types 3 and 4 after a 2D export.
   */
  private static final String SUFFIX_PNG = ".png";
  
private static final long serialVersionUID = 6838458939027144783L;

/**
 * Source of the imaging proxy, licensing and permission checks, and the main frame used as parent
 * for messages.
 */
IRxApplication m_App;

  /**
   * Captured once in initDlg and used by the loader thread and by addNewImage when it fetches full
   * image data.
   */
  IImagingProxy m_ImagingProxy;

  CPatient m_cpatient;

  JButton m_updateToCaseBtn;


    /**
     * Its callbacks are empty, so the progress counts that loadImages reports are discarded.
     */
    IImgLoaderListener m_ImgLoaderListener;

    /**
     * Holds the patient's decoded images and their selection flags; it is filled by the loader
     * thread and read by the adapter callbacks and the button handler.
     */
    ImgLoader m_imgLoader;

  /**
   * Tells which image ids already have a pending export and receives the path produced for each
   * exported image.
   */
  DDXExportViewController controller;

  /**
   * Export variants
   *
   */
  enum ExportType {
    /** Export as 2d image */
    EXPORT_2D, 
    /** Export as 3d image */
    EXPORT_3D,
    /** Export as MeshObject */
    EXPORT_3D_MODEL, 
    /** Export as CadCam */
    EXPORT_CADCAM,
    /** Ortho export (not supported) */
    EXPORT_ORTHO
  }

  /**
   * Shown while the export loop runs; the handler's finally block resets it with setCursor(null).
   */
  protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  /**
   * Owner window, either the JDialog or the Frame passed to a constructor.
   */
  Window m_frame;

  public enum ImType {
    ATTACHMENT_FILE,
    CADCAM_CASE,
    IMAGE_2D,
    IMAGE_3D,
    MODEL_ANALYZER_CASE,
    SURFACE_SCAN,
    SD_CASE
  }

  /**
   * Constructor
   */
  public DDXCloudImageSelectorDlg(DDXExportViewController controller, JDialog frame, IRxApplication app, CPatient currentPatient) {
    super(frame, ResBase.L_ADD_IMAGES_TO_CASE, true, true, false);
    // Both constructors differ only in owner type and share the same initialisation.
    initDlg(frame, app, currentPatient, controller);
  }

  public DDXCloudImageSelectorDlg(DDXExportViewController controller, Frame frame, IRxApplication app, CPatient currentPatient) {
    super(frame, ResBase.L_ADD_IMAGES_TO_CASE, true, true, false);
    initDlg(frame, app, currentPatient, controller);
  }

  /**
   * Init the dialog
   */
  private void initDlg(Window frame, IRxApplication app, CPatient currentPatient, DDXExportViewController controller) {
    m_frame = frame;
    m_App = app;
    m_ImagingProxy = app.getImagingProxy();
    m_cpatient = currentPatient;
    this.controller = controller;
    // Must run after the fields above are set: createGUI builds the ImgLoader from m_cpatient and
    // starts the thread that uses m_ImagingProxy.
    createGUI();
    // Runs after createGUI has packed the dialog, so its final size is used for centring.
    setLocationRelativeTo(frame);
  }


  /**
   * Create the dialog content
   */
  private void createGUI() {

    
    m_imgLoader = new ImgLoader(m_cpatient);
    m_ImgLoaderListener = new IImgLoaderListener() {
      @Override
      public void setNumImages(int nImg) {
      }
      @Override
      public void setNumImagesLoaded(int nLoaded) {
      }

    };        


    // The adapter is handed to the panel's constructor, so its callbacks can run before
    // m_ImageOverview is assigned.
    ImageOverviewAdapter adap = new ImageOverviewAdapter(m_App) {

      // One timer per adapter; later double-click preparations restart it instead of creating
      // another.
      Timer waiter_timer = null;
      int wait_imageid;
      @Override
      public void imageDblClicked(Object cdimage) {
        // Non-decoded objects are ignored; otherwise the first selected image in the loader is
        // looked up, and its id is only logged.
        if (!(cdimage instanceof CDecodedImage)) {
          return;
        }
        RxLogWriter.LOG.debug("IMAGEIDIN:" + ((CDecodedImage)cdimage).getImageInfo().getImageID() );
        ImageInfo ii = null;
        ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
        for (CDecodedImage pic : picsa) {
          if (pic.isSelected()) {
            ii = pic.getImageInfo();
            break;
          }
        }
        if (ii != null) {
          RxLogWriter.LOG.debug("IMAGEIDOUT:" + ii.getImageID());
        }
      }

      @Override
      public void selectionChanged() {
        // Guards callbacks that arrive while the panel is still being constructed.
        if (m_ImageOverview == null)
          return;
        ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
        int c = picsa.size();
        // The loop stops at the first selected image, so s ends as its index and c is the total
        // count; with none selected s equals c and no scroll is requested.
        int s = 0;        
        int imageid = 0;
        int cat_offset = 0;

        for (CDecodedImage pic : picsa) {
          if (!pic.isSelected()) {
            s++;
            continue;
          } 
          imageid = pic.getImageID();
          // Offset in multiples of cat_header_size (72): type 5 gives 72; type 8 gives 144, 216 or
          // 288 when its first active overlay is type 8, type 9 or another type, and stays 0
          // without overlays; any other type gives 288.
          if (pic.getImageType() == 5) {
            cat_offset = cat_header_size;
          } else {
            if (pic.getImageType() == 8) {
              LinkedList<CSurfaceOverlay> csurfs = pic.getCImage().getActiveCSurfaceOverlays();
              if (csurfs == null || csurfs.isEmpty()) {
                RxLogWriter.LOG.info("No surfaces to determine cat size");
              } else { 
                CSurfaceOverlay cso = csurfs.getFirst();
                if (cso.getOverlayType() == 8) {
                  cat_offset = cat_header_size * 2;
                } else {
                  if (cso.getOverlayType() == 9)  {
                    cat_offset = cat_header_size * 3;
                  } else {
                    cat_offset = cat_header_size * 4;
                  }
                }

              }
            } else {
              cat_offset = cat_header_size * 4;
            }
          }

          break;
        }
        // Every button is cleared first, so at most the selected image's button stays highlighted;
        // an imageid of 0 means nothing was selected.
        if (m_ImageButtons != null) {
          for (PseudoButtonPanel pbp : m_ImageButtons.values()) {
            pbp.setSelected(false);
          }
        }
        if (imageid != 0) {
          if (m_ImageButtons != null) {
            PseudoButtonPanel pbp = m_ImageButtons.get(imageid);
            if (pbp != null)
              pbp.setSelected(true);
          }
        }

        // Requested only when a selected image exists among a non-empty list.
        if (s < c && c > 0)
          scrollToImage(imageid, s, c, cat_offset);
      }

      @Override
      public void refreshImageList(boolean flush) {
        // Copies each image's comment attribute into its label; a null or blank comment is shown
        // as a single space.
        ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
        int c = 0;
        for (CDecodedImage pic : picsa) {
          c++;
          String comments = pic.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
          if (comments == null || comments.trim().length() < 1)
            comments = " ";
          // Labels are keyed by image id; images without a label are skipped.
          JLabel l = m_CommentLabels.get(pic.getImageID());
          if (l != null) {
            l.setText(comments);
          }
        }        
      }
      
      @Override
      public void prepareImageDblClicked(Object image) {
        if (image instanceof CDecodedImage) {
          CDecodedImage cdi = (CDecodedImage) image;
          // Overwritten on every call, so when the timer fires it uses the most recent image.
          wait_imageid = cdi.getImageID();
          // Restarting resets the 500 ms delay, so rapid repeats produce one scroll request; the
          // timer stops itself when it fires but stays stored and is restarted later.
          if (waiter_timer != null) {
            RxLogWriter.LOG.debug("Timer was running:restart it!");
            waiter_timer.restart();
            return;
          }
          waiter_timer = new Timer(500, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
              RxLogWriter.LOG.debug("Waiter timer 500 done");
              ((Timer)ae.getSource()).stop();
              scrollToImage(wait_imageid, -1, -1, -1);
            }
            
          });
          waiter_timer.start();
        }
      }
    };
    
    
    
    
    // The overridden minimum size keeps the largest width and height ever reported, so it never
    // shrinks.
    m_ImageOverview = new ImgOverviewPanel2(m_App, null, adap,
        null, null, true, false, false) {    
      @Override
      public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        m_MinimumSize.width = Math.max(m_MinimumSize.width, d.width);
        m_MinimumSize.height = Math.max(m_MinimumSize.height, d.height);
        return m_MinimumSize;
      }
    };
    m_ImageOverview.setCloudBrowserMode();
    // Started after the panel exists because the thread ends by calling m_ImageOverview.setImages.
    loadImagesInThread();

    // Create JButton items

    m_updateToCaseBtn = new JButton(ResBase.L_UPDATE_CASE); 
    
    JPanel bottomRowPanel = PanelFactory.createEmptyPanel(0);
    // The glue pushes the button to the right edge.
    bottomRowPanel.add(Box.createHorizontalGlue());
    bottomRowPanel.add(m_updateToCaseBtn);

    m_updateToCaseBtn.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent event) {
        try {
          setCursor(WAIT_CURSOR);
          ArrayList<CDecodedImage> picsa = m_imgLoader.getImages();
          // When this feature check returns true, CadCam STL images are skipped in the loop below.
          boolean cadCamImageExpForbidden = m_App.isFeatureLicensed(51);
          for (CDecodedImage cdimage : picsa) {
            boolean isCadCamImage = cdimage.getCImage() != null ? cdimage.getCImage().isCadCamSTL() : false;
            // An image is exported only if it is selected, is not an excluded CadCam STL, and has
            // no export pending with the controller.
            if (cdimage.isSelected() && !(isCadCamImage && cadCamImageExpForbidden) && !controller.isPendingExport(cdimage.getImageID())) {
              // addNewImage returns null for missing permission or an unsupported type, and that
              // null is still passed to the controller.
              String imagePath = addNewImage(cdimage);
              controller.addToFileNames(cdimage.getImageID(), imagePath);
            }
          }
        } catch (Exception ee) {
          // An exception stops the remaining images, but the cursor is reset and the dialog still
          // closes.
          RxLogWriter.LOG.catching(ee);
        } finally {
          setCursor(null);
        }
        // Runs after every click, whatever was exported.
        close();
      }
      
    });    
    // Assemble all items into the root dialog panel

    getContentPane().add(m_ImageOverview);
    getContentPane().add(Box.createVerticalStrut(16));
    getContentPane().add(bottomRowPanel);

    // The content pane is fixed at 1200 by 800 through minimum, maximum and preferred size before
    // packing.
    Dimension m_dialogDims = new Dimension(1200, 800);
    getContentPane().setMinimumSize(m_dialogDims);
    getContentPane().setMaximumSize(m_dialogDims);
    getContentPane().setPreferredSize(m_dialogDims);
    getContentPane().setSize(m_dialogDims);
    pack();

    validate();
  }
  
  
  /**
   * Loads on a plain background thread; setImages runs on that thread even when loading threw,
   * with whatever the loader holds by then.
   */
  public void loadImagesInThread() {
    Thread imageLoaderThread = new Thread() {
      @Override
      public void run() {
          try {
            m_imgLoader.loadImages(m_ImagingProxy, m_ImgLoaderListener, false);
          } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
          }
          m_ImageOverview.setImages(m_imgLoader, true);

      }
    };
    imageLoaderThread.start();

  }
 
  /**
   * Returns the string value of the first active image stack ID attribute,
   * otherwise null.
   * @param imageAttribs the attributes to search
   * @return the image stack ID or null
   */
  public String getImageStackID(List<ImageAttrib> imageAttribs) {
    
    // Attributes are checked in list order; only status 1 with type 171 or 194 qualifies, and a
    // match with a null string value is skipped so the search continues.
    if ((imageAttribs != null) && !imageAttribs.isEmpty()) {
      
      for (ImageAttrib imageAttr : imageAttribs) {
        if (imageAttr.getStatus() == 1) {
          if (imageAttr.getAttribType() == 171 || 
          		imageAttr.getAttribType() == 194) {
            if (imageAttr.getStringValue() != null) {
              return imageAttr.getStringValue();
            }
          }
        }
      }
    }
    return null;
  }


  /**
   * Create CadCamCaseObj by collecting the following images (if available):
   * <ul>
   * <li>mesh objects of the patient whose parent reference is the case
   * <li>the first PDF child of each order form XML child of the case
   * </ul>
   */
  protected CadCamCaseObj generateCadCamCaseObj(CDecodedImage cdimage) {
    
    // Collection failures are logged and leave partial lists, and a CadCamCaseObj is built in
    // every case.
    LinkedList<CImage> smImages = new LinkedList<CImage>();
    
    // get all mesh objects of the patient which refer to this case as parent
    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setPatientID(cdimage.getCImage().getImageInfo().getPatientID());
    imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
    LinkedList<ImageInfo> smImInfos = new LinkedList<ImageInfo>();
    try {
      // Fetches every surface scan of the patient, one getCImage call each, and keeps those whose
      // parent-image attribute equals the case image id.
      smImInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
      if (smImInfos != null) {
        for (ImageInfo imInfoSearch : smImInfos) {
          CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
          if (binaryFileCImage != null) {
            ImageAttrib parentRefAttr = binaryFileCImage.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
            if (parentRefAttr != null && parentRefAttr.getIntValue() == cdimage.getImageID()) {
              smImages.add(binaryFileCImage);
            }
          }
        }
      }} catch (Exception e1) {
        RxLogWriter.LOG.catching(e1);
      }
    
    // collect the PDFs: we have to take those from the orderform, which are children
    // of the orderform
    ArrayList<CImage> orderFormPDFs = new ArrayList<CImage>();
    ArrayList<CImage> xmlBinCimages = null;
    try {
      // Fetches the case's subtype 140 children, then takes only the first subtype 141 child of
      // each.
      xmlBinCimages = fetchChildBinaryCImagesBySubtype(cdimage.getCImage(), 140);
    } catch (Exception ex) {
      RxLogWriter.LOG.error(ex);
    }
    if (xmlBinCimages != null) {
      for (CImage xmlBinCimage : xmlBinCimages) {
        try {
          ArrayList<CImage> pdfList = fetchChildBinaryCImagesBySubtype(xmlBinCimage, 141);
          if (pdfList != null && !pdfList.isEmpty()) {
            // only the first PDF is taken
            orderFormPDFs.add(pdfList.get(0));
          }   
        } catch (Exception e) {
          RxLogWriter.LOG.catching(e);
        }
      }
    }
    
    CadCamCaseObj caseToExport = new CadCamCaseObj(cdimage.getCImage(), smImages, orderFormPDFs, false);
    return caseToExport;
  }
  

  /**
   * search for all binary file children of a parent image with the specified imageSubType
   * @param caseIm the parent image
   * @param subType the wanted imageSubType
   * @return the matching child images
   */

  private ArrayList<CImage> fetchChildBinaryCImagesBySubtype(CImage caseIm, int subType)
        throws RemoteException, Exception {
      // Two steps: attributes of type 625 with status 1 whose int value is the parent's id give
      // the child ids, and each child is fetched as a status-1 binary image of the wanted subtype.
      ArrayList<CImage> binCImages = new ArrayList<>();
      ImageAttrib imAttribSearch = new ImageAttrib();
      imAttribSearch.setStatus(1);
      imAttribSearch.setAttribType(625);
      imAttribSearch.setIntValue(caseIm.getImageID());
      LinkedList<ImageAttrib> imAttribs = m_App.getImagingProxy().selectImageAttrib(imAttribSearch);
      if (imAttribs != null && !imAttribs.isEmpty()) {
        for (ImageAttrib imageIdRefAttrib : imAttribs) {
          ImageInfo imInfoSearch = new ImageInfo();
          imInfoSearch.setStatus(1);
          imInfoSearch.setImageType(CImage.TYPE_BINARY);
          imInfoSearch.setImageSubType(subType);
          imInfoSearch.setImageID(imageIdRefAttrib.getImageID());
          CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
          // The subtype is checked again on the fetched image, so a child of another subtype is
          // dropped; the result is an empty list, never null, when nothing matches.
          if (binaryFileCImage != null && binaryFileCImage.getImageSubType() == subType) {
            binCImages.add(binaryFileCImage);
          }
        }
      }
      return binCImages;
    }

  private void close() {
    dispose();
  }
 
  /**
   * Loaded once when the class is initialised; its size sets defw, defh and image_button_size
   * (defh + 7).
   */
  public static ImageIcon m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
  
  static final int defw = m_NoPreviewImage.getIconWidth();
  static final int defh = m_NoPreviewImage.getIconHeight();
  /**
   * Base step for the offsets computed in selectionChanged.
   */
  int cat_header_size = 72;
  int image_button_size = defh + 7;
  /**
   * Keyed by image id; selectionChanged highlights the entry for the selected image.
   */
  HashMap<Integer, PseudoButtonPanel> m_ImageButtons = new HashMap<Integer, PseudoButtonPanel>();
  HashMap<Integer, JLabel> m_CommentLabels = new HashMap<Integer, JLabel>();
ImgOverviewPanel2 m_ImageOverview;

  /**
   * Does nothing; the update button handler is what closes the dialog.
   */
  @Override
  protected void onOK() {
  }

  private void scrollToImage(final int imageid, int selected, int imagecount, int cat_offset) {
    RxLogWriter.LOG.debug("scrollToImage requested but NOT IMPLEMENTED");
  }

  private String addNewImage(CDecodedImage cdimage) throws Exception {
    // The permission check comes before any work and ends the export with a null path.
    if (!m_App.getPermissionService().authorizedForExport()) {
      RxLogWriter.LOG.info("User has no permission to export images, aborting generic export...");
      return null;
    }
    if (cdimage == null) {
      RxLogWriter.LOG.debug("Nothing selected to export...");
      return null;
    } 
      
    CImage cimageSelected = cdimage.getCImage();
    // if only a thumbnail or no image data is loaded, fetch the full image:
    // first from the DDX local storage, then from the imaging server

    if (cimageSelected.getImageType() == 5 || cimageSelected.getImageType() == 8) {
      // For types 5 and 8 held only as a thumbnail or without pixel data, the full image is read
      // from DDX local storage first and then from the imaging server; if both fail, the current
      // data is kept.
      if (cimageSelected.isThumbnail() ||
          (cimageSelected.getRawImage() == null && cimageSelected.getArrImage() == null)) {
        CImage cimageFull = null;
        try {
          // first trial to load image from the DDX local storage:
          cimageFull = ImageLoadTools.tryReading3dImageFromLocalStorage(m_ImagingProxy, cimageSelected.getImageInfo());
          // if image is not found in the DDX local storage, then try to load the image from the imaging server
          if (cimageFull == null) {
            cimageFull = m_ImagingProxy.getCImage(cimageSelected.getImageInfo(), true, false);
          }
        } catch (RemoteException re) {
          RxLogWriter.LOG.catching(re);
        }
        catch (Exception e) {
          RxLogWriter.LOG.catching(e);
        }
        if (cimageFull != null) {
        // replace the thumbnail data with the full image data
        cimageSelected.setImageArr(cimageFull.getArrImage());
        cimageSelected.setRawImage(cimageFull.getRawImage());
        cimageSelected.setTransferImage(cimageFull.getTransferImage());
        cimageSelected.setOwnedImageGroups(cimageFull.getImageGroupsOwned());
        }
      }
    }
    // some image types are exported with a 2d export
    ExportType exportType; 

    // Type mapping: type 9 with subtype 130 goes to CadCam and other type 9 to 2D; types 1–4 and
    // type 5/subtype 2 go to 2D; 5/1 goes to 3D; 8 goes to 3D model; 12 and anything else (for
    // example type 5/subtype 3) show a message and return null.
    if ((cimageSelected.getImageType() == 9 && 
        cimageSelected.getImageSubType() != 130)
        || cimageSelected.getImageType() == 2 || cimageSelected.getImageType() == 3 
        || cimageSelected.getImageType() == 1 || cimageSelected.getImageType() == 4
        || (cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 2)) {
        exportType = ExportType.EXPORT_2D;
    } 
    // some are exported with a 3D export
    else if (cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 1) {
      exportType = ExportType.EXPORT_3D;
    }
    // some with the export for 3D model
    else if (cimageSelected.getImageType() == 8) {
      exportType = ExportType.EXPORT_3D_MODEL;
    }
    // and CADCAM case we can export on the same manner as a binary file
    else if (cimageSelected.getImageType() == 9 && 
        cimageSelected.getImageSubType() == 130) {
      exportType = ExportType.EXPORT_CADCAM;
    } else if (cimageSelected.getImageType() == 12) {
      exportType = ExportType.EXPORT_ORTHO;
      RxLogWriter.LOG.info(
          "Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
      // The message is queued on the event thread, so it appears after the current handler
      // finishes.
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_MA_QUICK_EXPORT_NOT_SUPPORTED,
          ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE));
      return null;
    } else {
      RxLogWriter.LOG.info(
          "Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_QUICK_EXPORT_NOT_SUPPORTED,
          ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE));
      return null;
    }

    String fileName = DDXTools.createImageFileName(cimageSelected.getImageInfo(), cimageSelected.getAttributes());
    
    // Suffix priority: the image format in lower case, else "stl" for type 8, else "dcm"; for
    // example, format "PNG" with name "scan" gives "scan.png" and base name "scan".
    String suff = "dcm";
    if (cdimage.getImageInfo().getImageFormat() != null && !cdimage.getImageInfo().getImageFormat().isEmpty()) {
      suff = cdimage.getImageInfo().getImageFormat().toLowerCase(Locale.ROOT);
    } else if (cdimage.getImageType() == 8) {
      suff = "stl";
    }
    String fileNameWithoutSuffix;
    // The check ignores case, and the suffix is cut at the last dot, so "scan.PNG" keeps that name
    // with base "scan".
    if (fileName.toLowerCase(Locale.ROOT).endsWith("." + suff)) {
      fileNameWithoutSuffix = fileName.substring(0, fileName.lastIndexOf("."));

    } else {
      fileNameWithoutSuffix = fileName;
      fileName += "." + suff;
    }

    String ddxExportDir = DDXTools.getDDXExportFolder();

    // the full path of the file is dirpath + file separator + filename
    String imagePath = ddxExportDir + FileTools.getFileSeparator() + fileName;
    File imageFile = new File(imagePath);
    
    // Create all necessary directories for the file
    imageFile.getParentFile().mkdirs();
      
    switch(exportType) {
    case EXPORT_2D:
      ExportTools.export2DViaGenericExport(m_App, m_cpatient, cdimage, ddxExportDir, fileName, fileNameWithoutSuffix, imagePath,
          suff, imageFile);
      // For types 3 and 4 the returned path uses the PNG extension, for example base "scan" with
      // suffix "dcm" returns ".../scan.png" rather than ".../scan.dcm".
      if (cimageSelected.getImageType() == 4 || cimageSelected.getImageType() == 3) {
        imagePath = ddxExportDir + FileTools.getFileSeparator() + fileNameWithoutSuffix + SUFFIX_PNG;
      }
      break;
    case EXPORT_3D:
      ExportTools.export3DViaGenericExport(m_App, m_cpatient, cdimage, ddxExportDir, fileName, fileNameWithoutSuffix, imagePath);
      break;
    case EXPORT_3D_MODEL:
      // Only the base name is passed here, but the returned path still carries the suffix.
      ExportTools.export3DModel(m_App, m_cpatient, cdimage, ddxExportDir, fileNameWithoutSuffix);
      break;
    case EXPORT_CADCAM:
      ExportTools.export2DViaGenericExport(m_App, m_cpatient, cdimage, ddxExportDir, fileName, fileNameWithoutSuffix, imagePath,
          suff, imageFile);
      break;
    // EXPORT_ORTHO never reaches here because that branch already returned.
    default:
    }
    return imagePath;
  }

  @Override
  protected int getHelpCode()
  {
    // No help topic; 0 is returned.
    return 0;
  }
}
