/*
 * Coordinates the radiology case-history table, the note menus and image selection across three
 * module names: "record", "2D" and "3D". A single instance is created once by createController and
 * fetched by getInstance. It receives application events: patientChanged reloads images and
 * studies into the table model. moduleChanged saves and restores case-history UI state, moves the
 * shared case-history and menu panels into the root panes registered for the new module, and
 * reapplies that module's stored selection. Selections arrive per module through
 * setSelectedImages, but only the current module's selection reaches the mouth model, where
 * imageSelectionChanged picks the note menu to open; panes and views must be registered before
 * moduleChanged can place anything.
 */
package sytavio.radiology;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.localunit.LocalUnit;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.LayoutTools;

import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.menueditor.ButtonDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.ConfigurableRootPane;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuPanel;
import sytavio.ui.ProgressMenuView;
import sytavio.ui.ToothGraphicsPanel;
import sytavio.view.View;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * This class acts as controller between CaseHistoryPanel (i.e., the data model of Radiology module) and
 * RadiologyView (i.e., the view of Radiology module).
 * 
 */
public class RadiologyController implements  IRxAppListener, IImageLoadListener
{
  /**
   * Keys into m_panes and m_caseHistStates; each module has one menu pane and one case-history
   * pane, numbered 0 to 5.
   */
  public static final int ROOT_PANE_2D_MENU=0;
  public static final int ROOT_PANE_2D_CASE_HISTORY=1;
  public static final int ROOT_PANE_3D_MENU=2;
  public static final int ROOT_PANE_3D_CASE_HISTORY=3;
  public static final int ROOT_PANE_DR_MENU=4;
  public static final int ROOT_PANE_DR_CASE_HISTORY=5;
    
  /**
   * Keys into m_views for the two imaging modules; the "record" module has no view entry, so
   * getView returns null for it.
   */
  public static final int VIEW_2D=100;
  public static final int VIEW_3D=101;
  
  DentalRecord                        m_dr;
  Mouth                               m_model;
  MenuPanel                           m_menuPanel;
  CaseHistoryPanel                    m_caseHistory;
  RadiologyTableModel                 m_tableModel;
  /**
   * Set by imageSelectionChanged: true when a single image or stack, or in 2D a study, is
   * selected; moduleChanged uses it to choose between the radiological finding menu and the
   * indication and request menu.
   */
  boolean                             m_imagesSelected;
  IImgOverviewListener                m_imgOverview;
  
  /**
   * Root panes keyed by the ROOT_PANE_* constants, filled through registerRootPane; a missing key
   * makes moduleChanged and updateMenu skip that pane.
   */
  private final Hashtable<Integer, ConfigurableRootPane> m_panes=new Hashtable<Integer, ConfigurableRootPane>();
  private final Hashtable<Integer, IRadiologyView> m_views=new Hashtable<Integer, IRadiologyView>();
  /**
   * Saved case-history UI state per case-history pane constant, seeded by initUIStates and swapped
   * by updateUIStates on each module change.
   */
  private final Hashtable<Integer, CaseHistoryMemento> m_caseHistStates=new Hashtable<Integer, CaseHistoryMemento>();
  /**
   * Last selection received for each module name; it is kept even while another module is current
   * and is cleared on patient change.
   */
  private final Hashtable<String, LinkedList<CImage>> m_selectedImages=new Hashtable<String, LinkedList<CImage>>();
  
  /**
   * Combined 2D and 3D image lists whose union feeds the table model.
   */
  private ImageList                   m_imageList=new ImageList();
  private ArrayList<CStudy> m_allStudies=new ArrayList<CStudy>();
  private CStudy                      m_selectedStudy=null;
  
  /**
   * 18 by 18 pixel row thumbnails keyed by image ID, rebuilt wholesale by updateThumbnails and
   * cleared on patient change.
   */
  private Hashtable<Integer, BufferedImage> m_MiniImageCache=new Hashtable<Integer, BufferedImage>();
  
  /**
   * Starts negative so generated images never get a positive ID, which updateFindingsToCImage
   * requires of a stored image; being static, it is shared by all calls: the first use yields
   * -12345, the next -12346.
   */
  private static int                  m_pseudoImageId=-12345; // decremented by one each time it is used
  /** current Romexis module */
  private String                      m_curModule="";
  
  /**
   * Set once by createController and never replaced.
   */
  private static RadiologyController m_Instance;
  /**
   * Read from the application in the constructor; when false, only "record" selections are
   * accepted and 3D image lists are ignored.
   */
  private boolean m_isLicensed=false;
  
  /**
   * The app listener is added only when licensed; without it, registerRootPane triggers the switch
   * to "record" itself once both record panes exist.
   */
  private RadiologyController (DentalRecord dr, MenuPanel menuPanel, CaseHistoryPanel caseHistory)
  {
    m_dr=dr;
    m_model=dr.getModel();
    IRxApplication app=dr.getApp();
    if (app != null)
    {
      m_isLicensed = app.isFeatureLicensed(125);
      if(m_isLicensed)
        app.addAppListener(this);
    }
    m_menuPanel=menuPanel;
    m_caseHistory=caseHistory;
    // m_caseHistory must be set before initUIStates, which reads the panel's current state as the
    // record default; a null caseHistory fails here.
    m_tableModel=m_caseHistory.getRadiologyTableModel();
    initUIStates();
  }
  
  /**
   * Only the first call builds the instance; later calls are logged and ignored, so the first
   * DentalRecord and panels stay in use. getInstance returns null until this runs.
   */
  public static void createController(DentalRecord dr, MenuPanel menuPanel, CaseHistoryPanel caseHistory)
  {
    if(m_Instance==null)
    {
      m_Instance=new RadiologyController(dr,menuPanel,caseHistory);
    }
    else
    {
      RxLogWriter.LOG.info("RadiologyController: createController: internal error, controller already created!");
    }
  }
  
  public static RadiologyController getInstance()
  {
    return m_Instance;
  }
  /**
   * Returns true only if a license was found for HD3D module.
   * Used to check if images from 2D and 3D are allowed to be combined.
   */
  public boolean isLicensed()
  {
    return m_isLicensed;
  }

  /**
   * Null panes are ignored and a repeated type replaces the earlier pane. Without the licence,
   * once both record menu and case-history panes are present, this and every later registration
   * call moduleChanged("record").
   */
  public void registerRootPane(int type, ConfigurableRootPane pane)
  {
    if(pane != null)
    {
      m_panes.put(type, pane);
      if(!isLicensed())
      {
        Set<Integer> types = m_panes.keySet();
        if(types.contains(ROOT_PANE_DR_MENU) && types.contains(ROOT_PANE_DR_CASE_HISTORY))
        {
          moduleChanged("record");
        }
      }
    }
  }
  
  /**
   * Views supply the table properties that moduleChanged applies when their module becomes
   * current.
   */
  public void registerRadiologyView(int type, IRadiologyView view)
  {
    if(view != null)
    {
      m_views.put(type, view);
    }
  }
  
  public void addResources(IImgOverviewListener overview)
  {
    m_imgOverview=overview;
  }
    
  public void setViewAllImages(boolean viewAll)
  {
    m_tableModel.showAllImages(viewAll);
  }
  
  public void addFreeText()
  {
    m_caseHistory.addRadiologyFreeText();
  }
  
  public void approve()
  {
    m_caseHistory.approve();
  }

  /**
   * The 3D list is replaced, and the table is refreshed with the current studies.
   */
  public void setAll3dImages(final LinkedList<ImageInfo> infos)
  {
    if(!isLicensed())
      return;
    
    if (m_imageList != null)
    {
      m_imageList.set3dImages(RadiologyTools.createCImageList(infos));
    }
    m_tableModel.setImagesAndStudies(m_imageList.getAllImages(),m_allStudies);
  }
  
  /**
   * A null image yields an empty list, which clears the stored 3D selection.
   */
  public void setSelected3dImage(CImage image)
  {
    LinkedList<CImage> list=new LinkedList<CImage>();
    if(image != null)
      list.add(image);
    setSelectedImages("3D",list);
  }
  
  public void setSelectedStudy(CStudy study)
  {
    m_selectedStudy=study;
    imageSelectionChanged();
  }

  /**
   * This is the actual link point from View
   */
  public void setSelectedImages(String rxmodule, LinkedList<CImage> list)
  {
    // Without the licence, selections from any module other than "record" are dropped.
    if(!rxmodule.equals("record") && !isLicensed())
      return;
    
    LinkedList<CImage> listToSet=list;
    if(rxmodule.equals("2D"))
    {
      // In 2D, each stack is reduced to a single image before storing, but the full list is still
      // passed on below, so every stack member can be added to the table.
      listToSet=ImageTools.keepOnlySingleImageFromStacks(list);
    }
    addMissingImagesToTable(rxmodule,list);
    m_selectedImages.put(rxmodule, listToSet);
    // The selection reaches the mouth model only when it belongs to the current module; otherwise
    // moduleChanged applies it on the next switch to that module.
    if(m_curModule != null && m_curModule.equals(rxmodule) && m_model != null)
    {
      m_model.setImageSelection(listToSet);
      imageSelectionChanged();
    }
  }

  /**
   * Images are matched by ID against every known image, a nested scan over both lists. New images
   * join the 2D or 3D list by module name; any other module name adds nothing but still refreshes
   * the table when unmatched images exist.
   */
  private void addMissingImagesToTable(String module, LinkedList<CImage> list)
  {
    if(m_tableModel == null)
      return;

    LinkedList<CImage> allImgs=m_imageList.getAllImages();
    LinkedList<CImage> newImages=new LinkedList<CImage>();
    if(list != null)
    {
      for(CImage newImg:list)
      {
        boolean found=false;
        for(CImage curImage:allImgs)
        {
          if(curImage.getImageID() == newImg.getImageID())
          {
            found=true;
            break;
          }
        }
        if(!found)
          newImages.add(newImg);
      }
    }
    if(newImages.size() > 0)
    {
      if(module.equals("2D"))
        m_imageList.add2dImages(newImages);
      else if(module.equals("3D"))
        m_imageList.add3dImages(newImages);
    
      m_tableModel.setImagesAndStudies(m_imageList.getAllImages(),m_allStudies);
    }
  }
  
  /**
   * Replaces studies and the 2D list from the loaded context; the 3D list is kept. An exception
   * after the studies were assigned leaves the new studies with the old image list, and it is only
   * logged.
   */
  @Override
  public void imagesLoaded(ImgContext imgContext)
  {
    try
    {
      if (imgContext == null)
      {
        RxLogWriter.LOG.debug("RadiologyController: imagesLoaded: ImgContext is NULL");
        return;
      }
      m_allStudies = imgContext.getCStudies();
      ArrayList<CDecodedImage> images=imgContext.getImages();
      LinkedList<CImage> cimages = ImageTools.extractCImagesFromCDecodedImage(images);
      m_imageList.set2dImages(cimages);
      m_tableModel.setImagesAndStudies(m_imageList.getAllImages(),m_allStudies);
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("RadiologyController: imagesLoaded: ",e);
      RxLogWriter.LOG.catching(e);
    }
  }

  /**
   * Returns 0 unless the current module is "3D", its stored selection is non-empty and the 3D
   * services create a view, so 0 stands for no view created.
   */
  public int createViewID(String viewName)
  {
    int id=0;
    if(m_curModule.equals("3D"))
    {
      LinkedList<CImage> selected3dImgs=m_selectedImages.get("3D");
      if(selected3dImgs != null && selected3dImgs.size() > 0)
      {
        I3DImagingServices service=m_dr.get3DImaginServices();
        if(service != null)
        {
          CView3d view=service.createRadiologyView(viewName);
          if(view != null)
            id=view.getViewID();
        }
      }
    }
    return id;
  }
  
  /**
   * Column 0 opens the row's image, study or stack and expands a collapsed header; column 1
   * toggles a header's collapse or, on a non-header row, activates the row's 3D view. Other
   * columns do nothing.
   */
  public void noteClicked(NoteRow noteRow, int col)
  {
    int rowType=noteRow.getType();
    if(col == 0)
    {
      IImagingServices services=m_dr.getImaginServices();
      boolean expand=false;
      if(rowType == NoteRow.TYPE_HEADER_IMAGE)
      {
        boolean closeOthers=true;
        // closeOthers is true, so the clicked image is shown on its own.
        services.addImageToView(noteRow.getImageId(), closeOthers);
        if(noteRow.isCollapsed(false))
          expand=true;
      }
      else if(rowType == NoteRow.TYPE_HEADER_STUDY)
      {
        int studyId=noteRow.getStudyId();
        // A study opens only when an overview listener was given through addResources and the
        // row's study ID is positive and found in the loaded studies.
        if(m_imgOverview != null && studyId > 0)
        {
          CStudy cstudy=getStudy(studyId);
          if(cstudy != null)
            m_imgOverview.viewStudy(cstudy);
        }
        if(noteRow.isCollapsed(false))
          expand=true;
      }
      else if(rowType == NoteRow.TYPE_HEADER_STACK)
      {
        boolean closeOthers=true;
        services.addImageToView(noteRow.getStackUID(), closeOthers);
        if(noteRow.isCollapsed(false))
          expand=true;
      }
      // The table is refreshed only when a collapsed header was expanded.
      if(expand)
      {
        noteRow.setCollapsed(false);
        m_tableModel.refresh();
      }
    }
    else if(col == 1)
    {
      if(noteRow.isHeader())
      {
        if(noteRow.getType() == NoteRow.TYPE_HEADER_REQUEST)
          m_tableModel.m_requestsOpen=!m_tableModel.m_requestsOpen;
        noteRow.setCollapsed(!noteRow.isCollapsed(false));
        m_tableModel.refresh();
      }
      else
      {
        int viewId=noteRow.getView3dId();
        I3DImagingServices service=m_dr.get3DImaginServices();
        if(service != null)
          service.setRadiologyView(viewId);
      }
    }
  }
  
  /**
   * Returns true if the menu panel is marked currently to be
   * in DentalRecord mode. If it is false, then you can assume that
   * its in Radiology mode
   */
  public boolean isMenuPanelCurrentlyInDR()
  {
    // Any module other than "record", including the initial empty name, counts as not in record
    // mode.
    boolean isInDR = false;
    if(m_curModule != null && m_curModule.equals("record"))
    {
      isInDR = true;
    }
    return isInDR;
  }
  
  @Override
  public void patientChanged(CPatient patient)
  {
    // Selections and thumbnails of the previous patient are discarded before the new lists are
    // built.
    m_selectedImages.clear();
    m_MiniImageCache.clear();
    if(patient != null)
    {
      patient.getPersonID();
      // The image list is rebuilt from the record imaging service's infos; a null patient empties
      // it.
      LinkedList<ImageInfo> infos=(LinkedList<ImageInfo>)m_dr.getDRImaginServices().getImageInfos(patient);
      LinkedList<CImage> cimages=RadiologyTools.createCImageList(infos);
      m_imageList.initImgLists(cimages);
    }
    else
    {
      m_imageList.initImgLists(null);
    }
    // Studies are fetched again whether or not a patient is set, and the selected study is reset.
    m_allStudies=m_dr.getImaginServices().getStudies();
    m_selectedStudy=null;
    if(m_tableModel != null)
      m_tableModel.setImagesAndStudies(m_imageList.getAllImages(),m_allStudies);
  }

  @Override
  public void userChanged(CUser user)
  {
  }
 
  @Override
  public void dentalUnitConnected(LocalUnit unit)
  {
  }
  
  /**
   * Order matters: updateUIStates must see the old m_curModule to save its state, so it runs
   * before the assignment. Then the module's stored selection, or an empty one, is pushed to the
   * model, and the panes are chosen. An unknown module name still becomes current but places no
   * components.
   */
  @Override
  public void moduleChanged(String moduleName)
  {
    try
    {
      updateUIStates(moduleName);
      m_curModule=moduleName;
      
      LinkedList<CImage> selImageList=m_selectedImages.get(m_curModule);
      if(selImageList == null)
      {
        selImageList=new LinkedList<CImage>();
      }
      m_model.setImageSelection(selImageList);
      imageSelectionChanged();
      
      ConfigurableRootPane caseHist=null;
      ConfigurableRootPane menu=null;
      boolean isDR=true;
      IRadiologyView view=null;
      if(moduleName.equals("record"))
      {
        caseHist=m_panes.get(ROOT_PANE_DR_CASE_HISTORY);
        menu=m_panes.get(ROOT_PANE_DR_MENU);
        isDR=true;
      }
      else if(moduleName.equals("2D"))
      {
        caseHist=m_panes.get(ROOT_PANE_2D_CASE_HISTORY);
        menu=m_panes.get(ROOT_PANE_2D_MENU);
        isDR=false;
        view=m_views.get(VIEW_2D);
      }
      else if(moduleName.equals("3D"))
      {
        caseHist=m_panes.get(ROOT_PANE_3D_CASE_HISTORY);
        menu=m_panes.get(ROOT_PANE_3D_MENU);
        isDR=false;
        view=m_views.get(VIEW_3D);
      }
      
      // The view's table properties are applied before the panel is placed.
      if(view != null)
      {
        RadiologyTableModel.ModelProperties props=view.getTableProperties();
        m_tableModel.setModelProperties(props);
      }
      if(caseHist != null)
      {
        // One case-history panel is shared; Swing removes a component from its old parent when it
        // is added elsewhere, so this moves it into the new module's pane.
        JComponent comp=m_caseHistory.getPanel();
        caseHist.setComponent(comp);
      }
      if(menu != null)
      {
        // All four sizes are set to the same width and 450 pixels of height, fixing the menu
        // pane's size for the layout.
        Dimension d=new Dimension(DentalRecord.m_MW, 450);
        menu.setSize(d);
        menu.setMinimumSize(d);
        menu.setPreferredSize(d);
        menu.setMaximumSize(d);
        
        // The record pane receives the whole menu panel with all menus deactivated; the image
        // modules open one note menu chosen by m_imagesSelected, and that call fills the pane
        // through updateMenu.
        if(isDR)
        {
          m_menuPanel.deactivateAllMenus();
          m_menuPanel.setTopPanelVisible(true);
          menu.removeAllComponents();
          menu.setComponent(m_menuPanel);
        }
        else
        {
          if(m_imagesSelected)
            openRadiologicalMenu();
          else
            openIndicationAndRequest();
        }
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("RadiologyController: moduleChanged: ",e);
      RxLogWriter.writeAllStackTraces();
      RxLogWriter.LOG.catching(e);
    }
  }

  private ConfigurableRootPane getCurrentMenu()
  {
    return getMenu(m_curModule);
  }
  
  /**
   * Null or unknown module names yield null.
   */
  private ConfigurableRootPane getMenu(String moduleName)
  {
    if(moduleName == null)
      return null;
    if(moduleName.equals("2D"))
    {
      return m_panes.get(ROOT_PANE_2D_MENU);
    }
    else if(moduleName.equals("3D"))
    {
      return m_panes.get(ROOT_PANE_3D_MENU);
    }
    else if(moduleName.equals("record"))
    {
      return m_panes.get(ROOT_PANE_DR_MENU);
    }
    return null;
  }
  
  private IRadiologyView getCurrentView()
  {
    return getView(m_curModule);
  }
  
  private IRadiologyView getView(String moduleName)
  {
    if(moduleName == null)
      return null;
    IRadiologyView view=null;
    if(moduleName.equals("2D"))
      view=m_views.get(VIEW_2D);
    else if(moduleName.equals("3D"))
      view=m_views.get(VIEW_3D);
    return view;
  }

  /**
   * Linear search returning the first study with the ID, or null when none matches or no studies
   * are loaded.
   */
  private CStudy getStudy(int id)
  {
    if(m_allStudies == null)
      return null;
    CStudy retVal=null;
    for(CStudy study:m_allStudies)
    {
      if(study.getStudyID() == id)
      {
        retVal=study;
        break;
      }
    }
    return retVal;
  }
  
  /**
   * Returns early when the current module has no menu pane. In 2D or 3D, a single image or stack,
   * or a 2D study, sets m_imagesSelected and opens the radiological finding menu; otherwise the
   * flag is cleared and the menu is left as it was. Either way the pane is made visible, the table
   * selection is updated and the decoded images' selected flags are synced.
   */
  private void imageSelectionChanged()
  {
    ConfigurableRootPane menu=getCurrentMenu();
    if (menu == null)
    {
      return;
    }
    if(m_curModule != null && (m_curModule.equals("2D") || m_curModule.equals("3D")))
    {
      if (m_model == null)
        return;
      LinkedList<CImage> images = m_model.getImageSelection();
      boolean singleImgSelected = RadiologyTools.containSingleImageOrStack(images);
      if (!singleImgSelected && !isStudySelected())
      {
        adjustVisibility(menu, true);
        m_imagesSelected = false;
      }
      else
      {
        adjustVisibility(menu, true);
        m_imagesSelected = true;
        openRadiologicalMenu();
      }
      updateSelectedImgsToTable(images);
      if (m_dr.getImaginServices().getImageContext() != null)
      {
        List<CDecodedImage> imageList=m_dr.getImaginServices().getImageContext().getImages();
        boolean selected = false;
        // Each decoded image is marked selected if it equals any selected CImage; the flag is
        // reset before the next image.
        for (CDecodedImage img : imageList)
        {
          for (CImage cimg : images)
          {
            if (img.getCImage().equals(cimg))
            {
              selected = true;
            }
          }
          img.setSelected(selected);
          selected = false;
        }
      }
    }
    else
    {
      adjustVisibility(menu, true);
    }
  }
  
  private void updateSelectedImgsToTable(LinkedList<CImage> images)
  {
    LinkedList<ImageInfo> imgInfos = ImageTools.extractImageInfosFromCImage(images);
    CStudy selectedStudy=null;
    // The study is passed only in 2D; in 3D the table receives a null study.
    if(m_curModule.equals("2D"))
    {
      selectedStudy=m_selectedStudy;
    }
    m_tableModel.setSelectedImages(imgInfos,selectedStudy);
  }
  
  private boolean isStudySelected()
  {
    return m_curModule.equals("2D") && m_selectedStudy != null;
  }
  
  /**
   * The change is posted to the Swing event thread with invokeLater, so it runs after the current
   * event finishes rather than immediately.
   */
  private void adjustVisibility(final JComponent c, final boolean toVisible)
  {
    SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run()
          {
            c.setVisible(toVisible);
            c.revalidate();
            c.repaint();
          }
          
        });
  }
  
  /**
   * Returns the findings text written to the image, or null when no stored image ID can be found.
   */
  public String updateFindingsToCImage(CImage cimage, boolean addBullets)
  {
    if (cimage == null)
    {
      return null;
    }
    
    final String BLACK_BULLET="\u2022 ";
    String notePrefix=addBullets?BLACK_BULLET:"";
    int imageID = cimage.getImageID();
    // Derived images with a negative ID fall back to their source image ID; for example ID -5 with
    // source attribute 42 gets the findings of image 42. An ID still at or below 0 is logged and
    // the image left untouched.
    if (imageID < 0)
    {
      ImageAttrib attr = cimage.getAttrib(CImage.AT_SOURCE_IMAGE_ID);
      if(attr != null)
        imageID=attr.getIntValue();
    }
    String statement = null;
    if (imageID > 0)
    {
      LinkedList<ADentalNote> allNotes=m_dr.getDentalNotesMgr().getDentalNotes();
      
      // Smart pan images gather every known image with the same smart pan instance UID and get one
      // statement for the whole stack; a null UID leaves the statement null, and null is written
      // to the image.
      if(cimage.isSmartPanImage())
      {
        String uid=cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
        LinkedList<CImage> imgStack= this.getImagesForStack(uid);
        if(imgStack != null)
        {
          statement = RadiologyTools.createStatementForStack(allNotes, imgStack, m_dr.getClinicalContent(), notePrefix);
        }
      }
      else
      {
        statement = RadiologyTools.createStatementForImage(allNotes, imageID, m_dr.getClinicalContent(), notePrefix);
      }
      cimage.setRadiologicalFindings(statement);
    }
    else
    {
      RxLogWriter.LOG.info("RadiologyController: internal error: cannot update radiological findings to image where id <= 0!");
    }
    return statement;
  }
  
  /**
   * Scans the combined 2D and 3D list; returns an empty list when nothing matches, and null only
   * for a null UID.
   */
  private LinkedList<CImage> getImagesForStack(String stackUID)
  {
    if(stackUID == null)
    {
      RxLogWriter.LOG.debug("RadiologyController: getImagesForStack: Internal Error: null stack UID");
      return null;
    }
    LinkedList<CImage> allImgs = m_imageList.getAllImages();
    LinkedList<CImage> stacked = new LinkedList<CImage>();
    for (CImage cimage:allImgs)
    {
      String uid=cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
      if(uid != null && uid.equals(stackUID))
        stacked.add(cimage);
    }
    return stacked;
  }
  
  /**
   * The record default is the panel's state at construction; the 2D and 3D panes start from fresh
   * mementos built with true.
   */
  private void initUIStates()
  {
    CaseHistoryMemento drDefaultState=m_caseHistory.getUIState();
    m_caseHistStates.put(ROOT_PANE_DR_CASE_HISTORY, drDefaultState);
    
    CaseHistoryMemento xrayDef=new CaseHistoryMemento(true);
    m_caseHistStates.put(ROOT_PANE_2D_CASE_HISTORY, xrayDef);
    
    CaseHistoryMemento mod3dDef=new CaseHistoryMemento(true);
    m_caseHistStates.put(ROOT_PANE_3D_CASE_HISTORY, mod3dDef);
    
  }
  
  /**
   * Saves the panel state under the old module's key, then restores the new module's. On the first
   * switch m_curModule is empty, so nothing is saved; unknown new names restore nothing. For
   * example, going from "record" to "2D" stores under ROOT_PANE_DR_CASE_HISTORY and applies the 2D
   * memento.
   */
  private void updateUIStates(String newModule)
  {
    CaseHistoryMemento state=m_caseHistory.getUIState();
    if(m_curModule.equals("record"))
      m_caseHistStates.put(ROOT_PANE_DR_CASE_HISTORY, state);
    else if(m_curModule.equals("2D"))
      m_caseHistStates.put(ROOT_PANE_2D_CASE_HISTORY, state);
    else if (m_curModule.equals("3D"))
      m_caseHistStates.put(ROOT_PANE_3D_CASE_HISTORY, state);
    
    CaseHistoryMemento newState=null;
    if(newModule.equals("record"))
      newState=m_caseHistStates.get(ROOT_PANE_DR_CASE_HISTORY);
    else if(newModule.equals("2D"))
      newState=m_caseHistStates.get(ROOT_PANE_2D_CASE_HISTORY);
    else if(newModule.equals("3D"))
      newState=m_caseHistStates.get(ROOT_PANE_3D_CASE_HISTORY);
    
    if(newState != null)
      m_caseHistory.setUIState(newState);
  }

  /**
   * Replaces the current module's menu pane contents with the menu panel's scroll component; it
   * does nothing when no pane is registered for the module.
   */
  public void updateMenu()
  {
    ConfigurableRootPane menu=null;
    if(m_curModule.equals("record"))
      menu=m_panes.get(ROOT_PANE_DR_MENU);
    else if(m_curModule.equals("2D"))
      menu=m_panes.get(ROOT_PANE_2D_MENU);
    else if(m_curModule.equals("3D"))
      menu=m_panes.get(ROOT_PANE_3D_MENU);
    if(menu != null)
    {
      menu.removeAllComponents();
      menu.setComponent(m_menuPanel.getMenuScroll());
    }
  }
  
  /**
   * Only the retake request activates its menu with createNotes true; the other three open methods
   * pass false. Each does nothing when no button is configured for its note type, and logs any
   * exception.
   */
  public void openRetakeRequest()
  {
    try
    {
      ButtonDesc btn=m_dr.getClinicalContent().getButtonDescByNoteType(NoteTypeType.IMAGE_RETAKE);
      if(btn != null)
      {
        activateMenu(btn,true);
        updateMenu();
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("RadiologyController: openRetakeRequest: ",e);
      RxLogWriter.LOG.catching(e);
    }
  }
  
  public void openImageEvaluation()
  {
    try
    {
      ButtonDesc btn=m_dr.getClinicalContent().getButtonDescByNoteType(NoteTypeType.IMAGE_EVALUATION);
      if(btn != null)
      {
        activateMenu(btn,false);
        updateMenu();
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("RadiologyController: openImageEvaluation: ",e);
      RxLogWriter.LOG.catching(e);
    }
  }
  
  public void openIndicationAndRequest()
  {
    try
    {
      ButtonDesc btn=m_dr.getClinicalContent().getButtonDescByNoteType(NoteTypeType.INDICATION_AND_REQUEST);
      if(btn != null)
      {
        activateMenu(btn,false);
        updateMenu();
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("RadiologyController: openIndicationAndRequest: ",e);
      RxLogWriter.LOG.catching(e);
    }
  }
  
  public void openRadiologicalMenu()
  {
    try
    {
      ButtonDesc btn=m_dr.getClinicalContent().getButtonDescByNoteType(NoteTypeType.RADIOLOGICAL_FINDING);
      if(btn != null)
      {
        activateMenu(btn,false);
        updateMenu();
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("RadiologyController: openRadiologicalMenu: ",e);
      RxLogWriter.LOG.catching(e);
    }
  }
  
  /**
   * Uses fixed arguments: plan 0, not in a plan tab, not high level, a progress menu and not
   * scheduling. The returned progress menu view becomes the model's current menu. A failure in the
   * menu lookup before the try reaches the caller's catch; failures inside it are swallowed.
   */
  private void activateMenu(ButtonDesc btn, boolean createNotes) throws Exception
  {
    NoteTypeType noteType=btn.getNoteType();
    SpecialButtonType specialType=btn.getButtonType();
    int prefixId = btn.getPrefix1();
    int prefixId2 = btn.getPrefix2();
    int menuid = btn.getMenuID();
    DentalMenuItem menuItem = m_dr.getClinicalContent().getMenu(menuid);
    int planid = 0;
    boolean inPlanTab = false;
    boolean highLevel = false;
    boolean progressMenu = true;
    boolean inScheduling = false;
    
    try
    {
      ProgressMenuView pmv = m_menuPanel.activateMenu(noteType, specialType, prefixId, prefixId2, menuItem, planid,
          inPlanTab, highLevel, progressMenu, inScheduling, false, createNotes);
    
      m_dr.getModel().setCurrentMenu(pmv);
      m_menuPanel.repaint();
    }
    catch(Exception ex)
    {
      // Failures to activate the menu are ignored intentionally.
    }
  }
  
  /**
   * Paints a freshly built chart panel into an ARGB image of the panel's size, keeps only the top
   * 230 rows, and wraps them as a photo-type image. Any failure is logged and null is returned.
   */
  public CDecodedImage getMouthAsImage()
  {
    if (m_dr == null)
    {
      return null;
    }
    CDecodedImage cdImage=null;
    try
    {
      ToothGraphicsPanel toothGraphics=createToothGraphics(m_dr);
      Dimension panelD = toothGraphics.getSize();
      int width = panelD.width;
      int height = panelD.height;
      BufferedImage bi=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2=bi.createGraphics();
      // The model is invalidated and the panel's buffer cleared before painting.
      m_model.invalidate();
      toothGraphics.clearIBuffer();
      toothGraphics.paint(g2);
      g2.dispose();
      
      // this is the default view port
      int newHeight = 230;
      
      // image cropping to contain the teeth only
      BufferedImage cropped=bi.getSubimage(0, 0, width, newHeight);
      // getSubimage shares its pixels with bi; createToothGraphics asks for 606 by 293, so the
      // crop is 606 by 230, and a panel shorter than 230 would throw here.
      ImageInfo imageInfo=new ImageInfo();
      imageInfo.setImageID(m_pseudoImageId--);
      imageInfo.setImageType(CImage.TYPE_PHOTO);
      imageInfo.setImageDate(RxTimeTools.getDateInt());
      imageInfo.setImageTime(RxTimeTools.getTimeInt());
      CImage cimage=new CImage(imageInfo,null);
      cdImage=new CDecodedImage(cimage);
      cdImage.setImage(cropped,false);
    }
    catch(Exception e)
    {
      RxLogWriter.LOG.catching(e);
      RxLogWriter.LOG.error("RadiologyController: getMouthAsImage: ",e);
    }
    return cdImage;
  }
  
  /**
   * The drawing is shifted 60 pixels up and tooltip images are turned off for the rendered copy.
   */
  private ToothGraphicsPanel createToothGraphics(DentalRecord dr)
  {
    Mouth model=dr.getModel();
    View view=new View(model);
    ToothGraphicsPanel panel=new ToothGraphicsPanel(dr,view,model);
    int offsetY=-60;
    panel.setDrawOffsetY(offsetY);
    panel.showToolTipImages(false);
    int width=606; 
    int height=293;
        
    LayoutTools.setComponentSize(panel,width,height);
    return panel;
  }

  /**
   * Clears and rebuilds the thumbnail cache; a null context or image list leaves it empty.
   */
  public void updateThumbnails(ImgContext imgContext)
  {
    ArrayList<CDecodedImage> imgList = new ArrayList<CDecodedImage>();
    if (imgContext != null)
      imgList=imgContext.getImages();
    if (imgList == null)
      imgList = new ArrayList<CDecodedImage>();
    
    m_MiniImageCache.clear();
    for (CDecodedImage cimage : imgList)
    {
      try
      {
        int rowHeight = 18;
        BufferedImage bi = new BufferedImage(rowHeight, rowHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        
        BufferedImage source = cimage.getImageThumbnail();
        if (source == null)
        {
          // Images with no thumbnail fall back to the display image; when neither exists, no cache
          // entry is made.
          source = cimage.getDisplayImage(true);
        }
        if (source != null)
        {
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          
          int sourceWidth = source.getWidth();
          int sourceHeight = source.getHeight();
          
          int destWidth = rowHeight;
          int destHeight = rowHeight;
          int xoff = 0;
          int yoff = 0;
          // Aspect ratio is kept inside the 18 pixel square: a 400 by 200 source gets height
          // (int)(200/400.0*18) = 9 and yoff (18-9)/2 = 4, so it is centred vertically. A square
          // source fills all 18 by 18.
          if (sourceWidth > sourceHeight)
          {
            destHeight = (int)(sourceHeight / (double)sourceWidth * rowHeight);
            yoff = (rowHeight - destHeight) / 2; // some blank above -> move image downwards
          }
          if (sourceHeight > sourceWidth)
          {
            destWidth = (int)(sourceWidth / (double)sourceHeight * rowHeight);
            xoff = (rowHeight - destWidth) / 2;
          }
          g2.drawImage(source, xoff, yoff, destWidth, destHeight, null);
          g2.setComposite(AlphaComposite.DstAtop);
          g2.setColor(new Color(255, 255, 255, 1));
          g2.fillRect(rowHeight - 2, rowHeight - 2, 3, 3);
          g2.setStroke(new BasicStroke(2F));
          g2.drawRoundRect(-1, -1, rowHeight, rowHeight, 6, 6);
          g2.dispose();
          
          // A failure on one image is logged and the loop continues with the next.
          m_MiniImageCache.put(new Integer(cimage.getImageID()), bi);
        }
      }
      catch (Exception e)
      {
        RxLogWriter.LOG.info("RadiologyController: failed to update thumbnail");
        RxLogWriter.LOG.catching(e);
      }
    }
  }
  
  /**
   * Returns null when no thumbnail was built for the ID.
   */
  public BufferedImage getThumbnail(int imageId)
  {
    return m_MiniImageCache.get(imageId);
  }
}
