package vallanix.cloud;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Scene;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import cyrerex.FxProgressMonitor;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.types.RawImage;

import solmetra.types.CPatient;

/**
 * Swing panel showing a cloud case chain as a vertical timeline of rows, each with a date column
 * and an entry panel, and exporting the chain to disk.
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView {

     ICloudPackageInputHandler   m_cloudInputHandler;
     RxTextField        m_SendToField;
     CloudServicesProxyFacade    m_CloudServices;
     private IRxApplication      m_App;
     private IImagingProxy       m_ImagingProxy;
     CloudCaseManager            m_cloudCaseManager;
     JButton                     m_DownloadImportButton;
     JPanel                      m_caseTimelinePanel;
     JPanel                      m_timelineEntryPanel;
     JScrollPane                 m_timelineScrollPane;
     FxProgressMonitor           m_ProgressMonitor;

     public void exportCase(CloudMultiCaseChain cloudCase, CCloudCase caseAsCcase) {
          if (cloudCase == null) {
               RxLogWriter.LOG.info("No case to export");
               return;
          }
          // The monitor is built on the JavaFX thread. The constructor range is 0 to 1, and it is
          // then reset to 0 to 100 so percentages can be passed in. A popup delay of 0 makes it
          // appear at once.
          Platform.runLater(() -> {
               Scene fxScene = m_App.getPrimaryStage().getScene();
               m_ProgressMonitor = new FxProgressMonitor(fxScene == null ? null : fxScene.getWindow(),
                       ResBase.L_EXPORT,
                       ResBase.L_CLOUD_CASES + "...",
                       0, 1);
               m_ProgressMonitor.setMillisToDecideToPopup(0);
               m_ProgressMonitor.setMillisToPopup(0);
               m_ProgressMonitor.setProgress(0);
               m_ProgressMonitor.setMaximum(100);
          });

          // Progress is counted per written sub-case against getAllSubCases, so the loop below
          // should write exactly that many cases. For example, with 4 sub-cases the step is 25 and
          // the bar reads 25, 50, 75, 100.
          final double step = 100.0 / cloudCase.getAllSubCases().size();

          Thread exportThread = new Thread(() -> {
               try {

                    // The export root is local setting 1520, falling back to the user's home
                    // directory. Each patient gets a subdirectory named after the display name,
                    // with spaces turned into underscores.
                    String homedir = CLocalSettings.getStringVal(1520);
                    if (homedir == null) {
                         homedir = System.getProperty("user.home");
                    }
                    CPatient pat = caseAsCcase.getCPatient();
                    if (pat != null) {
                         String pname = pat.getDisplayName(false);
                         pname = pname.replace(' ', '_');
                         homedir += FileTools.getFileSeparator() + pname;
                    }
                    File outputdir = new File(homedir);

                    RxLogWriter.LOG.info("Creating Export DIR:" + homedir);
                    outputdir.mkdirs();
                    // processing the individual sub-cases
                    // walk allSubCases from the most recent to the oldest
                    //     for each case -> subcase export all
                    ArrayList<CCloudMultiCase> caseList = cloudCase.getOrderedMultiCaseList(true);
                    double progress = 0;
                    for (CCloudMultiCase mccase : caseList) {
                         ArrayList<CCloudCase> orderedCaseList = mccase.getOrderedCaseList(false);
                         for (CCloudCase ccase : orderedCaseList) {
                              m_cloudCaseManager.writeCloudCase(ccase, outputdir);
                              progress += step;
                              // The running total is copied to an effectively final int so the
                              // lambda can capture it. Truncation means fractional steps round
                              // down.
                              final int ip = (int) progress;
                              Platform.runLater(() -> m_ProgressMonitor.setProgress(ip));
                         }
               }

                    // Reached only when every case was written. An exception skips this and shows
                    // the error dialog instead.
                    JOptionPane.showMessageDialog(
                            m_App.getMainFrame(),
                            outputdir.getAbsolutePath(),
                            ResImg.MSG_EXPORT_SUCCESSFUL,
                            JOptionPane.INFORMATION_MESSAGE);

               } catch (Exception e) {
                    RxLogWriter.LOG.error(e);
                    JOptionPane.showMessageDialog(
                            m_App.getMainFrame(),
                            "Export Error:" + e,
                            ResBase.L_TALTALOR_ONLINE,
                            JOptionPane.ERROR_MESSAGE);

                    return;
               } finally {
                    // Runs on both success and failure, so the monitor is always closed, and
                    // always on the FX thread that created it.
                    Platform.runLater(() -> m_ProgressMonitor.close());
               }
          }
                  );
          exportThread.start();
     }

     @Override
     public void setSendToFieldText(String imteString) {
          m_SendToField.setText(imteString);
     }

     @Override
     public String getSendToFieldText() {
          // Returns "" when the field has not been created yet.
          return m_SendToField != null? m_SendToField.getText() : "";
     }

     private String generateReceiversListString(final CCloudCase caseToFillReceivers,
                                                final boolean moveSenderToReceivers) {
          String receiverEmails = "";
          // The latest sub-case of the current chain
          if (caseToFillReceivers != null) {

               // The map is copied so that a map already holding two or more receivers is not
               // changed by the edits below.
               HashMap<String, String> receiverEmailMap = caseToFillReceivers.getCaseReceivers() != null ?
                       new HashMap<>(caseToFillReceivers.getCaseReceivers()) : new HashMap<>();

               if (receiverEmailMap == null || receiverEmailMap.isEmpty()
                       || receiverEmailMap.keySet() == null || receiverEmailMap.size() < 2) {
                    m_cloudCaseManager.fetchCaseReceiversFromCloud(caseToFillReceivers);
                    // When fewer than two receivers are cached, they are fetched from the cloud.
                    // This map is the case's own rather than the copy above, so the sender and
                    // current-user edits below change the case's receivers.
                    receiverEmailMap = caseToFillReceivers.getCaseReceivers();
               }

               if (receiverEmailMap != null && receiverEmailMap.keySet() != null) {

                    String currentUserEmail = m_CloudServices.getCurrentUser();
                    // Only when the current user is not the sender: the sender joins the receivers
                    // with value "0", and the current user is removed, so a reply never lists its
                    // own author. Email comparison here ignores case.
                    if (moveSenderToReceivers && !currentUserEmail.equalsIgnoreCase(caseToFillReceivers.getSenderEmail())) {
                         if (!receiverEmailMap.containsKey(caseToFillReceivers.getSenderEmail())) {
                              receiverEmailMap.put(caseToFillReceivers.getSenderEmail(), "0");
                         }
                         //iterate to remove the current user from the Receivers Map
                         Iterator it = receiverEmailMap.entrySet().iterator();
                         while (it.hasNext()) {
                              Map.Entry pair = (Map.Entry) it.next();
                              String email = (String) pair.getKey();
                              if (email == null) {
                                   it.remove();
                                   continue;
                              }
                              if (email.equalsIgnoreCase(currentUserEmail)) {
                                   it.remove();
                              }
                         }
                    }

                    // Receivers are joined with "; ". For example, a@x and b@y give "a@x; b@y", in
                    // HashMap iteration order.
                    for (String email : receiverEmailMap.keySet()) {
                         if (!receiverEmails.isEmpty()) {
                              receiverEmails += "; ";
                         }
                         receiverEmails += email;
                    }
               }
               // If no receiver is left after the edits, the case's single receiver email is used.
               // A null case yields "".
               if (receiverEmails.isEmpty()) {
                    receiverEmails = caseToFillReceivers.getReceiverEmail();
               }
          }

          return receiverEmails;
     }

     @Override
     public void onDownloadImportOpen(boolean onDownload, CCloudCase caseObj) {

          Thread dlImportOpenThread = new Thread() {
               @Override
               public void run() {
                    m_cloudInputHandler.onDownloadImportOpen(onDownload, caseObj);
                    // The button is re-enabled only for internal status 25, 28 or 29. For any
                    // other status it stays disabled after the handler returns.
                    int internalStatus = caseObj.getInternalStatus();
                    if (
                            internalStatus == 25 || internalStatus == 29
                            || internalStatus == 28) {
                         m_DownloadImportButton.setEnabled(true);
                    }
               }
          };
          dlImportOpenThread.start();
          // Disabled right after the worker starts, so the open/import cannot be triggered twice
          // while it runs.
          m_DownloadImportButton.setEnabled(false);
     }


     Dimension TIMELINE_DATA_PANEL_DIMS = new Dimension(300, 100);
     Dimension EMPTY_PANEL_DIMS = new Dimension(890, 130);
     Dimension m_timelineEntryOuterSize = EMPTY_PANEL_DIMS;
     Dimension TIMELINE_BUTTON_DIMS = new Dimension(120, 72);
     final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;
     final int TIMELINE_THUMBNAIL_DIVIDER = 10;


     /**
      * Rebuilds all rows from the chain. A null or empty chain leaves the timeline empty.
      */
     private void populateTimelineView(CloudMultiCaseChain cloudCaseChain) {
          m_timelineEntryPanel.removeAll();

          Dimension timelineEntryPanelSize = m_caseTimelinePanel.getSize();
          RxLogWriter.LOG.debug("timelineEntryPanelSize: " + timelineEntryPanelSize);

          // The entry width is the timeline panel width minus 150. The height stays fixed at 130.
          m_timelineEntryOuterSize = new Dimension(
                  (int) timelineEntryPanelSize.getWidth() - 150,
                  (int) EMPTY_PANEL_DIMS.getHeight()
          );

          // The vertical scroll position is saved before rebuilding and restored later with
          // invokeLater, after the new rows are laid out, so a refresh does not jump the view.
          final int scrollpaneVal = m_timelineScrollPane != null ? m_timelineScrollPane.getVerticalScrollBar().getValue() : 0;

          if (cloudCaseChain != null) {
               ArrayList<CCloudMultiCase> reversedMultiCaseList = cloudCaseChain.getOrderedMultiCaseList(true);
               if ((reversedMultiCaseList != null) && !reversedMultiCaseList.isEmpty()) {
                    CCloudCase latestCase = cloudCaseChain.getLatestSubCase();
                    // Holds the latest sub-case's date, or "N/A" when there is none.
                    // addNewTimelineEntry compares entry dates against it.
                    m_previousTimeStr = latestCase != null ? latestCase.getCreateDateStr() : "N/A";

                    for (int i = 0; i < reversedMultiCaseList.size(); i++) {
                         CCloudMultiCase timelineEntry = reversedMultiCaseList.get(i);
                         ArrayList<CCloudCase> casesPerTimelineEntry = timelineEntry.getOrderedCaseList(true);

                         if ((casesPerTimelineEntry != null) && !casesPerTimelineEntry.isEmpty()) {
                              // The list is newest first, so index 0 is the latest entry, which
                              // gets no line above it. The last index is the oldest, which gets no
                              // line below it.
                              addNewTimelineEntry(casesPerTimelineEntry, false, (i == 0), (i == reversedMultiCaseList.size() - 1));
                         }
                    }
               }
          }
          m_timelineEntryPanel.validate();

          SwingUtilities.invokeLater(new Runnable() {
               @Override
               public void run() {
                    if (m_timelineScrollPane != null) {
                         m_timelineScrollPane.getVerticalScrollBar()
                                 .setValue(scrollpaneVal);
                    }
               }
          });
     }

     String m_previousTimeStr = "";

     public void addNewTimelineEntry(ArrayList<CCloudCase> casesPerTimelineEntry, boolean moveToFirst,
                                     boolean isLatestCase, // first case in timeline
                                     boolean isOldestCase) {

          // The first case supplies the date, time and sender for the row. The list must not be
          // empty, because caseZero is dereferenced when the row is built.
          CCloudCase caseZero = (casesPerTimelineEntry != null) && !casesPerTimelineEntry.isEmpty()
                  ? casesPerTimelineEntry.get(0) : null;
          String dateStr = caseZero != null ? caseZero.getCreateDateStr() : "N/A";

          if (dateStr != null && !dateStr.isEmpty() && !dateStr.equalsIgnoreCase(m_previousTimeStr)) {
               dateStr = m_previousTimeStr;
          }

          int caseOwnerIndication = CASE_OWNER_OTHER;

          String currentUserEmail = m_CloudServices.getCurrentUser();
          String caseUserEmail = caseZero != null ? caseZero.getSenderEmail() : null;

          // A missing or empty sender email counts as the current user's own case. Otherwise
          // emails are matched after trimming, ignoring case.
          if (caseUserEmail != null && !caseUserEmail.isEmpty()) {
               if (currentUserEmail != null && !currentUserEmail.isEmpty()) {
                    if (currentUserEmail.trim().equalsIgnoreCase(caseUserEmail.trim())) {
                         caseOwnerIndication = CASE_OWNER_SELF;
                    }
               }
          } else {
               caseOwnerIndication = CASE_OWNER_SELF;
          }

          CloudTimelineEntry entry = new CloudTimelineEntry(casesPerTimelineEntry, caseOwnerIndication);
          // Inserting at the top means removing every row and adding the new one before re-adding
          // the old rows, since they are re-added in their previous order.
          if (moveToFirst) {
               Component[] components = m_timelineEntryPanel.getComponents();
               m_timelineEntryPanel.removeAll();

               m_timelineEntryPanel.add(createCaseBoxRow(entry, caseZero.getCreateDateStr(),
                       caseZero.getCreateTimeStr(), isLatestCase, isOldestCase));
               for (java.awt.Component comp : components) {
                    m_timelineEntryPanel.add(comp);
               }
          } else {
               JPanel caseBoxRow = createCaseBoxRow(entry, caseZero.getCreateDateStr(),
                       caseZero.getCreateTimeStr(), isLatestCase, isOldestCase);
               m_timelineEntryPanel.add(caseBoxRow);
          }
     }

     final int CASE_OWNER_SELF = 0;
     final int CASE_OWNER_OTHER = 1;

     private JPanel createCaseBoxRow(CloudTimelineEntry entryPanel, String date, String time,
                                     boolean isLatestCase, boolean isOldestCase) {

          JPanel rowPanel = PanelFactory.createEmptyPanel(0);
          rowPanel.setOpaque(false);
          JPanel leftWingPanel = PanelFactory.createEmptyPanel(0);
          leftWingPanel.setOpaque(false);
          leftWingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

          JPanel datePanelOuterX = PanelFactory.createEmptyPanel(0);
          datePanelOuterX.setOpaque(false);
          JPanel datePanelOuterY = PanelFactory.createEmptyPanel(1);
          datePanelOuterY.setOpaque(false);

          JPanel datePanel = createTimeLineVisualizerPanel(date, time, isLatestCase, isOldestCase, entryPanel.getElementHeight());
          datePanelOuterY.add(datePanel);
          datePanelOuterX.add(PanelFactory.createFillerX(10));
          datePanelOuterX.add(datePanelOuterY);
          leftWingPanel.add(datePanelOuterX); // date and time info
          JPanel centerPanel = PanelFactory.createEmptyPanel(0);
          centerPanel.setOpaque(false);
          centerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

          rowPanel.add(leftWingPanel);
          leftWingPanel.add(Box.createHorizontalGlue());

          rowPanel.add(centerPanel);
          centerPanel.add(entryPanel);
          return rowPanel;
     }


     static final Dimension DATE_TIME_PANEL_DIM = new Dimension(110, 30);

     // builds the date/time label with the vertical timeline connectors above and below it
     private JPanel createTimeLineVisualizerPanel(String date, String time, boolean isLatestCase,
                                                  boolean isOldestCase, int elementHeight) {
          JPanel timelineVisualizerPanelOuter = PanelFactory.createEmptyPanel(0);
          timelineVisualizerPanelOuter.setOpaque(false);

          String dateTimeStr = ResBase.L_NEW_CASE;
          // When both date and time are null, the label reads as a new case. If only one is null,
          // it becomes "" so the other still shows.
          if ((date != null) || (time != null)) {
               date = date != null ? date : "";
               time = time != null ? time : "";
               dateTimeStr = date + " " + time;
          }

          JPanel innerDatePanel = PanelFactory.createEmptyPanel(0);
          innerDatePanel.add(new JLabel(dateTimeStr));
          JPanel datePanel = createLabelAndFieldCombo(10, " ", innerDatePanel, false);
          datePanel.setOpaque(false);
          innerDatePanel.setMinimumSize(DATE_TIME_PANEL_DIM);

          JPanel centerPanel = PanelFactory.createEmptyPanel(1);
          centerPanel.setOpaque(false);
          JPanel centerPanelInner = PanelFactory.createEmptyPanel(1);
          centerPanelInner.setOpaque(false);
          centerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
          centerPanel.add(centerPanelInner);

          // dims for separators above and below the date label in center
          int newHeight = (elementHeight / 2) - 15;
          Dimension SEPARATOR_PANEL_DIM_UPPER = new Dimension((int) DATE_TIME_PANEL_DIM.getWidth(), newHeight);
          Dimension SEPARATOR_PANEL_DIM_LOWER = new Dimension((int) DATE_TIME_PANEL_DIM.getWidth(), newHeight);

          JPanel upper = PanelFactory.createEmptyPanel(0);
          upper.setOpaque(false);

          upper.setMinimumSize(SEPARATOR_PANEL_DIM_UPPER);
          upper.setMaximumSize(SEPARATOR_PANEL_DIM_UPPER);
          upper.setPreferredSize(SEPARATOR_PANEL_DIM_UPPER);
          upper.setSize(SEPARATOR_PANEL_DIM_UPPER);

          JPanel lower = PanelFactory.createEmptyPanel(0);
          lower.setOpaque(false);

          lower.setMinimumSize(SEPARATOR_PANEL_DIM_LOWER);
          lower.setMaximumSize(SEPARATOR_PANEL_DIM_LOWER);
          lower.setPreferredSize(SEPARATOR_PANEL_DIM_LOWER);
          lower.setSize(SEPARATOR_PANEL_DIM_LOWER);

          JSeparator vertSeparator1 = new JSeparator(JSeparator.VERTICAL);
          // The filler of 110 / 2 + 5 = 60 px puts the vertical line in the same column for every
          // row.
          upper.add(PanelFactory.createFillerX(DATE_TIME_PANEL_DIM.width / 2 + 5));
          if (!isLatestCase) {
               upper.add(vertSeparator1);
          }

          JSeparator vertSeparator2 = new JSeparator(JSeparator.VERTICAL);
          lower.add(PanelFactory.createFillerX(DATE_TIME_PANEL_DIM.width / 2 + 5));
          if (!isOldestCase) {
               lower.add(vertSeparator2);
          }

          centerPanelInner.add(upper);
          centerPanelInner.add(datePanel);
          centerPanelInner.add(lower);

          timelineVisualizerPanelOuter.add(centerPanel);
          return timelineVisualizerPanelOuter;
     }

     private ImageIcon generate3dThumbnail(ImageIcon imIcon, CImage cimage) {
          if (cimage == null) {
               return null;
          }
          CImage prevImage = null;
          RawImage rawImage = cimage.getRawImage();

          // A missing raw image, or one with no width or height, is replaced by the preview
          // fetched from the imaging proxy. A fetch failure is logged and treated as no image.
          if ((rawImage == null) || (rawImage.getWidth() < 1) || (rawImage.getHeight() < 1)) {
               try {
                    prevImage = m_ImagingProxy.getPreviewCImage(cimage, -1);
                    if (prevImage != null) {
                         rawImage = prevImage.getRawImage();
                    }
               } catch (Exception e) {
                    RxLogWriter.LOG.info("Error fetching preview image from DB: " + e.getMessage());
                    RxLogWriter.LOG.catching(e);
               }

          }

          if (rawImage == null) {
               RxLogWriter.LOG.info("Unable to populate 3D volume preview image, raw im null");
               return null;
          }

          // check that there is <something> in the data buffer
          if ((rawImage != null) && (rawImage.getWidth() > 1)
                  && (rawImage.getHeight() > 1)
                  && (rawImage.getData16() != null) && (rawImage.getData16()[0] != null)) {
               short rdata16[] = rawImage.getData16()[0];

               // pick the middle frame of the volume
               int max = rawImage.getNumFrames() - 1;
               // Picks the middle frame: for 5 frames max is 4 and sel is 2; for 4 frames sel is
               // 2. With no frames max is -1 and sel is -1, which the clamp below turns into 0.
               int midval = max / 2;
               int sel = max - midval;

               if (sel >= rawImage.getNumFrames()) {
                    sel = rawImage.getNumFrames() - 1;
               }
               if (sel < 0) {
                    sel = 0;
               }

               // If the chosen frame has no data, the first frame's data is kept.
               if (rawImage.getData16()[sel] != null) {
                    rdata16 = rawImage.getData16()[sel];
               }

               int bblen = rdata16.length;
               // An empty frame falls back to width times height. The buffer gets one extra byte
               // per row beyond the sample count.
               if (bblen < 1) {
                    bblen = (rawImage.getWidth() * rawImage.getHeight());
               }

               byte buf[] = new byte[bblen + rawImage.getHeight()];

               // map the 16-bit values to 8-bit grey levels
               for (int i = 0; i < rdata16.length; ++i) {
                    // Negative samples are shifted up by 1000, then everything is divided by 15
                    // and capped at 255. For example, 3000 gives 200, and -200 gives 800 and then
                    // 53. The compound assignment keeps the value a short.
                    short val = rdata16[i];
                    if (val < 0) {
                         val += 1000;
                    }
                    val /= 15;
                    if (val > 255) {
                         val = 255;
                    }
                    buf[i] = (byte) (val);
               }

               // create the image icon
               BufferedImage bufIm = ImageTools.createGrayscaleImage(rawImage.getWidth(), rawImage.getHeight(), buf);

               ImageIcon thumbnailIcon = null;
               if (bufIm != null) {
                    // The image is scaled to ICON_HEIGHT, which is 100 - 28 = 72 px. For example,
                    // a 288-pixel-high image is scaled by 0.25.
                    double scale = ICON_HEIGHT / (double) bufIm.getHeight();
                    bufIm = ImageTools.scaleImage(bufIm, scale, 2);
                    thumbnailIcon = new ImageIcon(bufIm);
               }

               return thumbnailIcon;
          }
          RxLogWriter.LOG.info("failed to generate 3D preview");

          return null;
     }

}
