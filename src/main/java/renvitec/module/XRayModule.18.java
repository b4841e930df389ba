package renvitec.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.ILocalRomexisCameraEvent;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageBrowserPanel;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.solanna.CameraNotFoundException;
import renvitec.solanna.SolannaStarter;
import renvitec.solanna.SolannaStarterException;
import renvitec.ui.MainImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import evronia.iclient.IDentalRecordServices;

import sellemex.cam.IRMIEventListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Study;
import solmetra.types.CPatient;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener {

  protected IImagingProxy m_ImagingProxy;

  private LocalUnit m_listenedUnit = null;

  protected CPatient m_CPatient;

  protected ImgLoader m_ImgContext;
  private SolannaStarter m_solannaStarter = null;
  protected JPanel m_ToolBarPanel;
  protected ImgOverviewPanel2 m_OverviewPanel;
  protected MainImageFrame m_ImageFrame;
  public IDentalRecordServices m_DentalRecordServices;
  /**
   * Shared between the loader thread and the waiter in addImageToFrame. m_PrepareCount out of
   * m_PrepareMax drives its progress bar.
   */
  private volatile boolean m_PreparingImage;
  private volatile int m_PrepareMax;
  private volatile int m_PrepareCount;

  /**
   * Returns the existing study by ID, otherwise a new Study built from the plan's template for the
   * current patient. Returns null when neither is found or the template lookup fails, and that
   * failure is shown in a dialog.
   */
  private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
    CStudy cstudy = null;

    ImagingPlan plan = cimagingPlan.getPlan();
    int studyID = plan.getStudyID();
    int templateID = plan.getTemplateID();

    if (studyID > 0) {
      cstudy = m_ImgContext.getCStudy(studyID);
    }

    if (cstudy == null && templateID > 0) {
      try {
        CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
        if (ctemplate != null) {
          Study study = new Study();
          study.setPatientID(m_CPatient.getPersonID());
          study.setTemplateID(templateID);
          cstudy = new CStudy(study, ctemplate);
        }
      } catch (Throwable e) {
        RxLogWriter.LOG.catching(e);
        JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      }
    }
    return cstudy;
  }

  /**
   * False when no patient is loaded or no dental record services are set.
   */
  public boolean isPatientPregnant() {
    boolean isPregnant = false;
    if (m_CPatient != null && m_DentalRecordServices != null) {
      isPregnant = m_DentalRecordServices.isPatientPregnant();
    }

    return isPregnant;
  }

  /**
   * 0 when no patient is loaded or no dental record services are set.
   */
  private int getPrimaryToothMask() {
    int mask = 0;
    if (m_CPatient != null && m_DentalRecordServices != null) {
      mask = m_DentalRecordServices.getPrimaryTeethMask();
    }
    return mask;
  }

  public void setStudyLayout(CStudy cstudy) {
    SwingUtilities.invokeLater(() -> {
      ProgressMonitor m_Monitor = new ProgressMonitor(null, ResImg.L_VIEW_STUDY, ResImg.L_LOADING_IMAGES, 0, 100);
      m_Monitor.setMillisToDecideToPopup(0);
      m_Monitor.setMillisToPopup(0);
      m_Monitor.setProgress(1);
      // Full-size images load off the event thread. The layout is applied only after every study
      // image is loaded.
      Thread fullsizeloader = new Thread(() -> {
        CTemplate ctemplate = cstudy.getCTemplate();
        LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();
        m_ImageFrame.resetCursor();
        setCursor(UITools.WAIT_CURSOR);
        int images = 1;
        for (CTemplateImage ctimage : ctimages) {
          // Multiplies before dividing, so 4 template images give 25, 50, 75, 100. The counter
          // advances in the note below.
          m_Monitor.setProgress((images * 100 / ctimages.size()));
          m_Monitor.setNote(ResImg.L_LOADING_IMAGES + " " + (images++) + "/" + ctimages.size());
          LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
          for (CStudyImage csimage : cstudyImages) {
            CDecodedImage cdimage = csimage.getCDecodedImage();
            if (cdimage != null) {
              getFullSizedImage(cdimage);
            }
          }
        }
        // Back on the event thread for the layout, the view refresh, closing the monitor and the
        // cursor reset.
        SwingUtilities.invokeLater(() -> {
          m_ImageFrame.setStudyLayout(cstudy);
          XRayModule.this.prepareImageView();
          m_Monitor.close();
          setCursor(UITools.DEFAULT_CURSOR);
        });
      });
      fullsizeloader.start();
    });
  }

  private void addImageToFrame(CDecodedImage cdimage) {
    ArrayList<CDecodedImage> cdimageStack = new ArrayList<>();
    cdimageStack.add(cdimage);
    // The add runs first. The mode change is queued afterwards on the event thread.
    addImageToFrame(cdimageStack);
    SwingUtilities.invokeLater(() -> {
      // Only for images shown without a study: leave annotation selection and switch to pan mode.
      // doClick runs each button's own handlers.
      if (m_ImageFrame.getStudy() == null) {
        if (m_ImageFrame.m_SelectAnnotationButton != null && m_ImageFrame.m_SelectAnnotationButton.isSelected()) {
          RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
          m_ImageFrame.m_SelectAnnotationButton.doClick();
        }
        if (m_ImageFrame.m_ButtonPanMode != null && !m_ImageFrame.m_ButtonPanMode.isSelected()) {
          RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:selecting pan mode");
          m_ImageFrame.m_ButtonPanMode.doClick();
        }
      }
    });
  }

  private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
    // A locked study takes no new images. The user is warned and nothing is added.
    if (m_ImageFrame.getStudy() != null && m_ImageFrame.getStudy().isLocked()) {
      JOptionPane.showMessageDialog(this, ResBase.T_STUDY_IS_LOCKED, "", JOptionPane.WARNING_MESSAGE);
      return;
    }
    // While the full-size loader is still running, a separate thread waits for it, and the images
    // are added on the event thread afterwards, so this call returns at once.
    if (m_PreparingImage) {
      RxLogWriter.LOG.debug("XRayModule:addImageToFrame:full size image loader thread still running, wait...");
      ProgressMonitor m_Monitor = new ProgressMonitor(this, "Processing Image Operations...", null, 0, 100);
      m_Monitor.setMillisToDecideToPopup(0);
      m_Monitor.setMillisToPopup(0);
      // Integer division: an m_PrepareMax of 4 gives a step of 25, so the bar reads 25, 50, 75,
      // 100 as m_PrepareCount rises.
      final int prepare_step = 100 / m_PrepareMax;
      m_Monitor.setProgress(prepare_step);
      Thread waiter = new Thread(new Runnable() {

        @Override
        public void run() {
          // Polls every 50 ms. Interrupts are ignored, so only clearing m_PreparingImage ends the
          // wait.
          while (m_PreparingImage) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            m_Monitor.setProgress(prepare_step * m_PrepareCount);
          }
          m_Monitor.close();
          ((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              for (CDecodedImage cdimage : cdimageStack) {
                if (!getFullSizedImage(cdimage)) {
                  RxLogWriter.LOG.debug("XRayModule:addImageToFrame:error generating full size image:" + cdimage.getImageID());
                  continue;
                }
                RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" + cdimage.getImageID());
              }
              m_ImageFrame.addImageToFrame(cdimageStack);
              prepareImageView();
            }
          });
        }
      });
      waiter.start();
    } else {
      for (CDecodedImage cdimage : cdimageStack) {
        if (!getFullSizedImage(cdimage)) {
          System.out.println("XRayModule:addImageToFrame:error generating full size image:" + cdimage.getImageID());
          continue;
        }
        RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" + cdimage.getImageID());
      }
      m_ImageFrame.addImageToFrame(cdimageStack);
      // Passes the image ID when exactly one image was added, otherwise -1.
      prepareImageView(cdimageStack.size() == 1 ? cdimageStack.get(0).getImageID() : -1);
      ((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
    }
  }

  private void setImageEvaluations(ArrayList<CDecodedImage> images) {
    // Skipped when there are no images, no dental record services, or findings mode is on.
    if (images != null && m_DentalRecordServices != null && !DRImagingModule.m_FindingsMode) {
      for (CDecodedImage cdimage : images) {
        String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(), m_ImgContext.getCStudies());
        cdimage.setEvaluationText(text);
      }
    }
  }

  private void setImageEvaluations() {
    // image type codes
    setImageEvaluations(m_ImgContext.getImages(1));
    setImageEvaluations(m_ImgContext.getImages(3));
    setImageEvaluations(m_ImgContext.getImages(7));
    setImageEvaluations(m_ImgContext.getImages(2));
    setImageEvaluations(m_ImgContext.getImages(4));
  }

  IRMIEventListener m_RMIEventListener = null;
  /**
   * Volatile because they are read by the unit event listener and by event-thread tasks.
   */
  public volatile boolean m_IntraCamActive = false;
  volatile boolean m_IntraCamLaunching = false;

  /**
   * Maps intracam unit events to RMI control codes and hands Solanna events to the Solanna
   * starter, replying to the unit with error codes on failure.
   */
  class IntracamControlListener implements ILocalUnitEventListener {
    public void eventReceived(final LocalUnitEvent event) {
      LocalUnitEvent.Types type = event.getType();
      // intracam control code sent through RMI, -1 when none
      int control = -1;
      switch (type) {
        case CAMERA_DEACTIVATED:
          control = 1;
          break;
        case IMAGE_FREEZE_REQUESTED:
          control = 3;
          break;
        case IMAGE_SAVE_REQUESTED:
          control = 2;
          break;
        case CAMERA_ACTIVATED: {
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener:Sending event through RMI:" + event.getType());
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              if (m_CPatient != null) {
                boolean bCalled = false;
                int nTimes = 0;
                int CALL_TIMES = 2;
                // Tries at most twice, one second apart. If the camera is still active or
                // launching after both tries, the request is dropped.
                while ((nTimes < CALL_TIMES) && !bCalled) {
                  if (!(m_IntraCamActive || m_IntraCamLaunching)) {
                    onCaptureCam();
                    bCalled = true;
                  } else {
                    RxLogWriter.LOG.info("XRayModule:IntracamControlListener: intra cam already launching or currently active");
                    nTimes++;
                    try {
                      Thread.sleep(1000);
                    } catch (InterruptedException e) {
                      // ignore
                    }
                  }
                }
              }
            }
          });
          break;
        }
        case CONNECTION_LOST: {
          if (m_solannaStarter != null) {
            try {
              m_solannaStarter.handleUnitEvent(m_listenedUnit, event);
            } catch (IOException | SolannaStarterException e) {
              RxLogWriter.LOG.info("Error sending connection lost message: " + e.toString());
            }
          }
          // The Solanna starter gets the lost event while m_listenedUnit is still set. Only then
          // is this listener detached and the unit reference cleared.
          if (m_listenedUnit != null) {
            m_listenedUnit.removeEventListener(this);
          }
          m_listenedUnit = null;
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Connection to dental unit lost", Boolean.TRUE);
          break;
        }

        case SOLANNA_IMAGE_SAVE_REQUESTED:
        case SOLANNA_START_RECORDING_REQUESTED:
          // Without a patient the request is not forwarded, and the unit gets the error matching
          // the request type.
          if (m_CPatient == null) {
            RxLogWriter.LOG.info("No patient selected, cannot take Solanna snapshot or record");
            if (type == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED) {
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.SNAPSHOT_FAILED_NO_PATIENT);
            } else {
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.RECORD_START_FAILED_NO_PATIENT);
            }
            break;
          }
        // With a patient selected, the two Solanna save and record requests fall through to here
        // and are forwarded like the other Solanna events.
        case CONNECTION_ESTABLISHED:
        case SOLANNA_CAMERA_DEACTIVATED:
        case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
        case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
        case SOLANNA_STOP_RECORDING_REQUESTED:
        case SOLANNA_GENERIC_COMMAND_REQUESTED:
        case SOLANNA_MODE_REQUESTED:
        case SOLANNA_CAMERA_ACTIVATED:
          // A missing camera is reported to the unit as CAMERA_NOT_FOUND. A missing starter or I/O
          // and starter failures are reported as UNSPECIFIED_ERROR.
          try {
            if (m_solannaStarter != null) {
              m_solannaStarter.handleUnitEvent(m_listenedUnit, event);
            } else {
              RxLogWriter.LOG.info("Solanna starter is not initialized, cannot handle event " + type);
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR);
            }
          } catch (CameraNotFoundException ex) {
            RxLogWriter.LOG.info("Error handling solanna event " + type + ": " + ex.toString());
            sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.CAMERA_NOT_FOUND);
          } catch (IOException | SolannaStarterException e) {
            RxLogWriter.LOG.info("Error sending event to stream process: " + e.toString());
            sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR);
          }
          break;
        // The resolution text is passed to the starter only when one exists, and is otherwise
        // ignored.
        case SOLANNA_RESOLUTION_INFO:
          if (m_solannaStarter != null) {
            m_solannaStarter.setFeedResolution(event.getLocalizedText());
          }
          break;

        default:
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener not interested in type " + type);
          break;
      }

      if (control >= 0) {
        // With no RMI listener yet, waits 3 s once and retries. If there is still none, the
        // control code is dropped.
        if (m_RMIEventListener == null) {
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Intracam control message received while intracam not active: " + type.toString());
          try {
            Thread.sleep(3000);
          } catch (InterruptedException e) {
            // ignore
          }
          if (m_RMIEventListener != null) {
            try {
              RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Listener now active. Try again sending intracam control command through RMI:" + event.getType());
              m_RMIEventListener.eventReceived(control);
            } catch (Exception ex) {
              RxLogWriter.LOG.error("XRayModule:IntracamControlListener: RMI error :", ex);
            }
          }
        } else {
          try {
            RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Sending intracam control command through RMI:" + event.getType());
            m_RMIEventListener.eventReceived(control);
          } catch (Exception ex) {
            RxLogWriter.LOG.error("XRayModule:IntracamControlListener: RMI error :", ex);
          }
        }
      }
    }

    public void deviceListChanged() {
      if (m_solannaStarter != null) {
        m_solannaStarter.deviceListChanged();
      }
    }
  }


  /**
   * Only logs component events.
   */
  protected class ModuleAdapter extends ComponentAdapter {
    public void componentHidden(ComponentEvent e) {
      RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentHidden");
    }

    public void componentResized(ComponentEvent e) {
      RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentResized");
    }

    public void componentMoved(ComponentEvent e) {
      RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentMoved");
    }
  }

  private void startImageLoader(boolean refresh) {
    m_ToolBarPanel.setVisible(false);
    final boolean bRefresh = refresh;
    // The patient is captured before the check, so the loader keeps the patient current at this
    // moment. The toolbar is hidden even when there is no patient.
    final CPatient patientToLoad = m_CPatient;
    if (patientToLoad == null) return;
    Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
    // In viewer mode off the event thread, invokeAndWait runs the loader's run() on the event
    // thread and blocks until it finishes. Otherwise the loader is started as its own thread.
    if (isViewer && !SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new ImageLoaderThread(patientToLoad, bRefresh));
        RxLogWriter.LOG.info(getClass().getSimpleName() + "::ImageLoaderThread finished");
      } catch (InvocationTargetException | InterruptedException e) {
        RxLogWriter.LOG.error("Failed to create image loader thread", e);
        RxLogWriter.writeAllStackTraces();
      }
    } else {
      Thread loader = new ImageLoaderThread(patientToLoad, bRefresh);
      loader.start();
    }
  }

}
