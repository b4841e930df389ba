/*
 * Runs a capture session that takes a series of exposures and places each one in the next free
 * slot of a study template and imaging plan. The constructor builds the preview, tooth range,
 * orientation and study panels, then calls selectNextExp to choose a slot and initNextExp to arm
 * the driver. Each ready or missed image comes back through imageReady or imageMissed; these count
 * the exposure, write back edits and advance to the next slot. A click on the study panel can pick
 * a different free slot instead. Slot, plan entry and selection state are volatile fields shared
 * by the callbacks and the mouse handler.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.ui.IImageParamListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

/**
 * Registers as IImageParamListener so the OrientationPanel, built with this as its listener,
 * reports changes through orientationChanged.
 */
public class DidapiCaptureIntraDlg extends DidapiCaptureDlg
implements IImageParamListener
{
  private ToothRangePanel   m_ToothRangePanel;
  private OrientationPanel  m_OrientationPanel;
  private RxTextField       m_ImageCntField;
  private StudyCaptureFrame m_StudyFrame;
  
  private CTemplate               m_CTemplate;
  /**
   * Template slot the next exposure goes into, with its control in the study panel; both are null
   * when no slot is selected.
   */
  private volatile CTemplateImage m_CurrentTemplateImage;
  private volatile ImageControl   m_SelectedImageCtrl;
  
  private volatile PlanImage      m_CurrentPlanImage;
  /**
   * Used as the child tooth mask of each new image when the vet property is off.
   */
  private final int               m_PrimaryToothMask;
  private volatile CImagingPlan   m_CImagingPlan;
  /**
   * Exposure order of the last preset slot; getNextFree is given it as the point to search from.
   */
  private volatile int            m_CurrentExp;
  private volatile boolean        m_IsDirty; // signifies that the current saved image is dirty and needs to update
  /**
   * Lets orientationChanged tell changes made by setNextExpParams from changes made by the user.
   */
  private volatile boolean        m_InSetExpParams; // auto-set of tooth# and orientation in progress

  /**
   * Each image saved in imageReady is appended here; getCapturedImages hands out this same list.
   */
  private LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>();

  /**
   * Counts missed exposures as well as captured ones and is shown in the Exposures field.
   */
  private volatile int m_ImageCnt;

  // Constructor
  public DidapiCaptureIntraDlg(final Frame frameOwner, final String title,
      final IImagingProxy imagingProxy, final CPatient cpatient, final boolean isPregnant,
      final int primaryToothMask, CWorklistEntry worklistEntry, final CUser cuser, int clientWsID, CStudy cstudy, CImagingPlan cimagingPlan,
      final DidapiWrapper didapiWrapper, final short resolutionMode, 
      final boolean bDicomLicensed , boolean autoclose)
  {
    // The device type passed to the base dialog is fixed at 3.
    super(frameOwner, title, imagingProxy, cpatient, isPregnant,  worklistEntry, 
        	cuser, clientWsID, cimagingPlan, didapiWrapper, (short) 3, resolutionMode, bDicomLicensed);
    m_autoCloseDialogAfterCapture = autoclose;
    m_PrimaryToothMask = primaryToothMask;
    m_CStudy = cstudy;
    if ( m_CStudy != null ) m_CTemplate = m_CStudy.getCTemplate();
    m_CImagingPlan = cimagingPlan;
    m_CurrentTemplateImage = null;
    m_SelectedImageCtrl = null;
    m_CurrentExp = 0;
    m_ImageCnt = 0;
    create_GUI(frameOwner);
    // The series modality is set only when MPPS is enabled, the DICOM license is present and a
    // series exists.
    if ( m_MppsEnabled && bDicomLicensed && m_CSeries != null)
		m_CSeries.getSeries().setModality("IO");
    // If no slot is free, the driver is not armed and the panels keep their default values.
    if ( selectNextExp() )
    {
      initNextExp();
      setNextExpParams();
    }
  }

  public LinkedList<CDecodedImage> getCapturedImages()
  {
    return m_CapturedImages;
  }
  
  // IImageParamListener
  @Override
  public void orientationChanged( int orientation)
  {
    // Only the last saved image is rotated. The m_InSetExpParams check stops the orientation
    // preset for the next slot from rotating the image that was just saved.
    if ( m_SavedImage != null && m_SavedImage.getImage() != null && !m_InSetExpParams )
    {
      m_SavedImage.rotateAndRegen(orientation);
      m_PreviewPanel.setPreviewImage(m_SavedImage);
      m_StudyFrame.resetDisplayImages();
      m_StudyFrame.setWeights();
      // m_IsDirty is set here and cleared by updateSavedImage and after each advance to a new
      // exposure.
      m_IsDirty = true;
      getContentPane().repaint();
    }
  }

  // Create GUI
  private void create_GUI(final Frame frameOwner)
  {
    // left panel - current image
    final JPanel leftPanel = PanelFactory.createEmptyPanel(1);
    leftPanel.setLayout(new BorderLayout());
    
    // imaging params
    m_ToothRangePanel = new ToothRangePanel(0,0,false,false,false);
    // Passing this as the listener routes user changes to orientationChanged.
    m_OrientationPanel = new OrientationPanel(null, 85, this);

    final JPanel paramPanel = PanelFactory.createEmptyPanel(0);
    paramPanel.setLayout(new FlowLayout());
    paramPanel.add(m_ToothRangePanel);
    paramPanel.add(m_OrientationPanel);
    paramPanel.add(Box.createHorizontalGlue());
    
    // #of images
    final JPanel cntPanel = PanelFactory.createEmptyPanel(0);
    m_ImageCntField = new RxTextField(2);
    m_ImageCntField.setEditable(false);
    m_ImageCntField.setFocusable(false);
    final JLabel exposuresLabel = new JLabel("Exposures: ");
    cntPanel.add(exposuresLabel);
    cntPanel.add(PanelFactory.createFillerX());
    cntPanel.add(m_ImageCntField);
    
    paramPanel.add(cntPanel);
    paramPanel.setBorder(BorderFactory.createEtchedBorder());

    final Color borderColor = Color.LIGHT_GRAY;
    leftPanel.setBorder(BorderFactory.createLineBorder(borderColor));

    final JPanel upperPanel = PanelFactory.createEmptyPanel(0);
    upperPanel.add(leftPanel);
    
    // right panel - status panel
    final JPanel studyPreviewPanel = PanelFactory.createEmptyPanel(1);
    // The frame is always created, because selection code calls it, but it is added to the layout
    // only when a study exists.
    m_StudyFrame = new StudyCaptureFrame();
    if ( m_CStudy != null )
    {
      JComponent studyPanel = m_StudyFrame.getMainPanel();
      m_StudyFrame.setTemplateLayout(m_CStudy.getCTemplate());
      studyPreviewPanel.add(studyPanel);
      studyPreviewPanel.setBorder(BorderFactory.createLineBorder(borderColor));
      studyPreviewPanel.add(Box.createVerticalGlue());
      Color backgroundColor = new Color(-13158596);
      studyPreviewPanel.setBackground(backgroundColor);
      upperPanel.add(studyPreviewPanel);
      // The study panel is given a fixed size of 512 by 384.
      LayoutTools.setComponentSize(studyPanel, 512, 384);
    }

    // add to main panel
    leftPanel.add(m_PreviewPanel);
    final JPanel topPanel = PanelFactory.createEmptyPanel(1);
    topPanel.add(upperPanel);
    topPanel.add(paramPanel);
    add(topPanel, BorderLayout.CENTER);
  }

  // Events
  @Override
  protected void onOK()
  {
    // Writes back any tooth mask edits to the last saved image before the dialog finishes.
    updateSavedImage();
    if ( m_CStudy != null )
      m_StudyFrame.unselectImageControls();
    done();
    //End images session
    if ( m_MppsEnabled && m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK() )
    {
    	//An MPPS N-CREATE message was sent so it must be concluded
    	//with either an N-SET complete or N-SET discontinued message
        if ( m_MppsSenderThread != null )
            m_MppsSenderThread.interruptThread();
        String discontinuationCode = null;
        m_MppsSenderThread = new MppsSenderThread( DcmMppsScu.N_SET, discontinuationCode, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe );
        m_MppsSenderThread.startThread(m_ImagingProxy);
    }
  }
  
  @Override
  protected void onCancel()
  {
    // Cancel only calls done(), so tooth mask edits on the last saved image are not written back.
    done();
  }
  // Events end
  
  // Logic
  private void updateSavedImage()
  {
    // Compares the panel's tooth masks with those stored on the saved image and sends updateImage
    // only when something differs. For example, a stored mask of 0x10 and a panel mask of 0x30
    // trigger an update. An update is also sent when the left offset is positive or the info is
    // marked dirty. The server's copy is then merged back into the image. Failures are only
    // logged, and m_IsDirty is cleared either way.
    if ( m_SavedImage != null && m_SavedImage.getImage() != null )
    {
      CImage cimage;
      try
      {
        m_ToothMask = m_ToothRangePanel.getToothMask();
        cimage = m_SavedImage.getCImage();
        final ImageInfo imageInfo = cimage.getImageInfo();
        final int mask = imageInfo.getToothMask();
        int childmask_new = imageInfo.getToothMaskChild();
        if ( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET) )
        {
          // In vet mode the child mask comes from index 1 of the extended mask array instead of
          // the stored value.
          final int[] masks = m_ToothRangePanel.getToothMaskExt();
          childmask_new = masks[1];
        }
        final int childmask = imageInfo.getToothMaskChild();
        final int leftOffset = cimage.getIntAttrib(CImage.AT_LEFT_OFFSET);
        if ( mask != m_ToothMask || childmask_new != childmask || leftOffset > 0 || imageInfo.isDirty() )
        {
          imageInfo.setToothMask(m_ToothMask);
          imageInfo.setToothMaskChild(childmask_new);
          cimage = m_ImagingProxy.updateImage(m_SavedImage.getCImage());
          m_SavedImage.getCImage().updateContents(cimage);
        }
      }
      catch ( final Throwable e )
      {
        final String msg = "Failed to update image parameters. Patient ID: " + m_CPatient.getPerson().getPersonID()
            + " ImageID: " + m_SavedImage.getImageID() + "\n" + e;
        RxLogWriter.LOG.info(msg, true);
      }
      m_IsDirty = false;
    }
  }

  @Override
  protected void imageReady()
  {
    // The order of steps matters here. Edits to the previous saved image are written back first.
    // Next, the panels are preset from the current slot, so the new ImageInfo takes that slot's
    // tooth mask and orientation.
    m_ButtonCancel.setEnabled(false); // disable cancel button since the image has been aquired
    updateSavedImage();
    setNextExpParams();
    m_ToothMask = m_ToothRangePanel.getToothMask();
    ImageInfo imageInfo = new ImageInfo();
    // Vet mode takes both masks from the extended panel values; otherwise the primary mask from
    // the constructor is used as the child mask.
    if ( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET) )
    {
      final int[] mask = m_ToothRangePanel.getToothMaskExt();
      imageInfo.setToothMask(mask[0]);
      imageInfo.setToothMaskChild(mask[1]);
    }
    else
    {
      imageInfo.setToothMask(m_ToothMask);
      imageInfo.setToothMaskChild(m_PrimaryToothMask);
    }
    imageInfo.setRotationAngle(m_OrientationPanel.getOrientation());

    // update plan imaging image
    saveImage(imageInfo, m_CurrentPlanImage);
    // update image counter display
    m_ImageCnt++;
    m_ImageCntField.setText(Integer.toString(m_ImageCnt));
    if ( m_CStudy != null && m_CurrentTemplateImage != null )
    {
      // If the image cannot be added to the study, the method returns here and skips advancing to
      // the next slot and adding the image to m_CapturedImages.
      if (!addSavedImageToStudy(null, m_CStudy, m_CurrentTemplateImage, 0))
        return;
      boolean showAnnotations = false;
      m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, showAnnotations);
      m_StudyFrame.setWeights();
      getContentPane().repaint();
    }
    // With no template slot the image is still saved, counted and added to the list; this case is
    // only logged.
    if ( m_CurrentTemplateImage == null )
    {
      RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:imageReady:no free slot:m_CurrentTemplateImage == null");
    }
      
    // If no next slot is found, the driver is not re-armed for another exposure.
    if ( selectNextExp() )
    {
      initNextExp();
      m_IsDirty = false;
    }
    m_CapturedImages.add(m_SavedImage);
  }  
    
  @Override
  protected void imageMissed()
  {
    RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:imageMissed");
    // A missed exposure still uses up its plan entry: the entry is stamped with the current time
    // and user and sent with a copy of its old state. A database failure shows an error and
    // returns without counting or advancing. In both cases the finally block clears
    // m_CurrentPlanImage.
    if ( m_CurrentPlanImage != null )
    {
      PlanImage oldImage = new PlanImage(m_CurrentPlanImage);
      RxDateTime dateTime = RxTimeTools.getRxDateTime();
      m_CurrentPlanImage.setExposureDate(dateTime.m_Date);
      m_CurrentPlanImage.setExposureTime(dateTime.m_Time);
      m_CurrentPlanImage.setUpdatedBy(m_CUser.getPersonID());
      m_CurrentPlanImage.setUpdatedDate(dateTime.m_Date);
      m_CurrentPlanImage.setUpdatedTime(dateTime.m_Time);

      //update db
      try
      {
        m_ImagingProxy.updatePlanImage(oldImage, m_CurrentPlanImage);
      }
      catch ( final Throwable e )
      {
        String msg = "Failed to update imaging plan";
        JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        msg += "\n" + e;
        RxLogWriter.LOG.info(msg, true);
        return;
      }
      finally
      {
        m_CurrentPlanImage = null;
      }
    }
    // update image counter display
    m_ImageCnt++;
    m_ImageCntField.setText(Integer.toString(m_ImageCnt));
    setDialogTitle();
    if ( selectNextExp() )
    {
      initNextExp();
      m_IsDirty = false;
    }
  }  

  /**
   * A template slot takes precedence and presets the tooth mask, orientation and m_CurrentExp.
   * Without one, a plan entry supplies only the tooth mask.
   */
  private void setNextExpParams()
  {
    m_InSetExpParams = true;
    if ( m_CurrentTemplateImage != null)
    {
      m_ToothMask = m_CurrentTemplateImage.getToothMask();
      m_ToothRangePanel.setToothMask(m_ToothMask);
      final int orientation = m_CurrentTemplateImage.getOrientation();
      m_OrientationPanel.setOrientation(orientation);
      m_CurrentExp = m_CurrentTemplateImage.getExposureOrder();
      getContentPane().repaint();
    }
    else if ( m_CurrentPlanImage != null )
    {
      m_ToothMask = m_CurrentPlanImage.getToothMask();
      m_ToothRangePanel.setToothMask(m_ToothMask);
      getContentPane().repaint();
    }
    m_InSetExpParams = false;
  }
  
  /**
   * Besides the check, this sets m_CurrentPlanImage to the first free plan entry of image type 3.
   * With no plan it always returns true and leaves m_CurrentPlanImage unchanged.
   */
  private boolean captureAllowed()
  {
    // check that image can be taken within the plan
    if ( m_CImagingPlan != null )
    {
      m_CurrentPlanImage = m_CImagingPlan.findFreeImage(3, 0, 0);
      RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:captureAllowed:changed m_CurrentPlanImage:" 
          + (m_CurrentPlanImage == null ? "null" : m_CurrentPlanImage.getPlanImageID()));
      if ( m_CurrentPlanImage == null )
        return false;
    }
    return true;
  }
  
  private boolean selectNextExp()
  {
    RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:selectNextExp");
    // These are reset first, so any failed selection leaves no slot selected.
    m_CurrentTemplateImage = null;
    m_SelectedImageCtrl = null;
    
    // check that image can be taken within the plan
    if ( !captureAllowed() )
      return false;
    
    // select next exposure in study
    if ( m_CStudy != null )
    {
      m_StudyFrame.unselectImageControls();
      m_CurrentTemplateImage = m_CTemplate.getNextFree(3, m_CurrentExp, m_CImagingPlan);
      if ( m_CurrentTemplateImage == null )
      {
        RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:selectNextExp:no free slot found in template");
        return false;
      }
      RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:selectNextExp:changed m_CurrentTemplateImage:" 
          + m_CurrentTemplateImage.getTemplateImageID());
      ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
      // A template slot with no matching control in the study frame is dropped and selection
      // fails.
      if ( ctrl == null )
      {
        //something wrong with the template, cannot continue
        m_CurrentTemplateImage = null;
        return false;
      }
      ctrl.setSelected(true);
      m_SelectedImageCtrl = ctrl;
      getContentPane().repaint();
      if ( m_CImagingPlan != null )
      {
        // Replaces the generic entry picked by captureAllowed with the plan entry linked to this
        // template image ID.
        m_CurrentPlanImage = m_CImagingPlan.findFreeImage(3, 0, m_CurrentTemplateImage.getTemplateImageID());
        RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:selectNextExp:changed m_CurrentPlanImage:" 
            + m_CurrentPlanImage.getPlanImageID());
      }
    }
    return true;
  }

  private void initNextExp()
  {
    RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:initNextExp");
    // The constructor runs before the dialog is shown, so the first exposure is armed by a window
    // listener. Later exposures call initCapture until m_bInitialized is set and initExp after
    // that.
    if ( m_ImageCnt == 0 && !this.isVisible() )
      // first exp: create window listener to initialize didapi when dialog has become visible
      addWindowListener(new DidapiCaptureDlg.DCaptureAdapter());
    else
    {
      if ( !m_bInitialized )
        initCapture();
      else
        initExp();
    }
  }
  
  // Logic end
  
// Inner classes
  private class StudyCaptureFrame extends MultiImageFrame
  {
    public StudyCaptureFrame()
    {
      super(m_FrameOwner, null);
      final MouseListener listener = new SingleSelectionListener();
      m_ImagePanel.addMouseListener(listener);
    }
    
    /**
     * Ignores the click if the plan has no free entry of type 3. It also ignores it if the clicked
     * slot is empty, void, of another image type, or has no free plan entry. Otherwise it moves
     * the selection, and re-arms the driver only when neither m_bWaitReady nor m_bWaitExp is set.
     */
    public void changeSingleSelection( int x, int y )
    {
      if ( m_CImagingPlan != null && m_CImagingPlan.findFreeImage(3, 0, 0) == null )
        return;
      
      ImageControl ctrl = findControlAt(x,y);
      if ( ctrl != null )
      {
        ImageView view = ctrl.getImageView();
        if ( view == null )
          return;
        CTemplateImage ctimage = view.getCTemplateImage();
        if ( ctimage == null || ctimage.isVoid() )
          // ignore void/empty slots
          return;
        if ( ctimage.getImageType() != 3 )
          // invalid type
          return;

        if ( m_CImagingPlan != null )
        {
          RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:templateImageID:" + ctimage.getTemplateImageID());
          PlanImage test = m_CImagingPlan.findFreeImage(3, 0, ctimage.getTemplateImageID());
          if ( test == null )
          {
            RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot not in plan");
            return;
          }
          // The plan entry is switched only when a plan exists; without one only the template slot
          // changes.
          m_CurrentPlanImage = test;
          RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot found in plan:" + m_CurrentPlanImage.getPlanImageID() + ":" + m_CurrentPlanImage.getImageID());
        }

        unselectImageControls();
        ctrl.setSelected(true);
        m_CurrentTemplateImage = ctimage;
        m_SelectedImageCtrl = ctrl;
        if ( !m_bWaitReady && !m_bWaitExp )
          initNextExp();
        m_ImagePanel.repaint();
      }
    }
  }
  
  /**
   * Only mouseClicked acts; it passes the panel coordinates to changeSingleSelection.
   */
  protected class SingleSelectionListener implements MouseListener
  {
    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
      m_StudyFrame.changeSingleSelection(e.getX(), e.getY());
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }
  };
//Inner classes end

}
