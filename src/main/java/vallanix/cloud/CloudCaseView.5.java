package vallanix.cloud;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import cyrerex.FxProgressMonitor;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Panel for one cloud case chain. In view mode it shows the case and its actions; in send mode it
 * composes a send or a reply.
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView {
    ICloudPackageInputHandler m_cloudInputHandler;

    RxTextField m_SendToField = null;

    JTextArea m_NotesTextArea;

    CloudServicesProxyFacade m_CloudServices;


    JButton m_DownloadImportButton;
    JLabel m_creationDate;
    JLabel m_updatedDate;


    AbstractButton m_SendButton;



    JButton m_CancelExportButton;



    private List<CloudContact> m_contactList;
    private JPopupMenu m_EmailList;
    private ActionListener m_MenuListener;
    private JCheckBox m_sendAsReverseCharged;

    CloudCaseManager m_cloudCaseManager;
    boolean m_isCaseViewMode = false;                    // Are we in case view mode or send mode?
    CloudContactsPanel m_cloudContacts;
    JCheckBox m_bwCompatibilityCb;

    JButton m_openPatientBtn;
    JButton m_exportCaseBtn;
    JButton m_replyCaseBtn;


    TitledGridBagPanel m_caseInfoPanel;
    JLabel m_caseViewStatusLabel;

    JButton m_RetryButton;
    JTextField m_fromField;


    /**
     * Used as minimum, maximum and preferred size, so BoxLayout keeps the buttons at a fixed size.
     */
    Dimension SEND_BUTTON_DIMS = new Dimension(60, 70);
    Dimension SMALL_BUTTON_DIMS = new Dimension(60, 30);

    private JPanel createSendButtonsPanel() {

        m_SendButton = new JButton(ResBase.L_SEND);
        m_SendButton.setMinimumSize(SEND_BUTTON_DIMS);
        m_SendButton.setMaximumSize(SEND_BUTTON_DIMS);
        m_SendButton.setPreferredSize(SEND_BUTTON_DIMS);
        m_SendButton.setSize(SEND_BUTTON_DIMS);
        m_SendButton.setIcon(ResImg.loadIcon("i_cloud_export.png"));
        m_SendButton.setVerticalTextPosition(AbstractButton.BOTTOM);
        m_SendButton.setHorizontalTextPosition(AbstractButton.CENTER);

        m_SendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // In the lab app, reverse charging is re-evaluated first. If the checkbox is then
                // enabled, it is forced on, so the user cannot send normally when reverse charging
                // is allowed.
                if (m_isLabApp) {
                    CloudCaseView.this.checkReverseCharges();
                    if (m_sendAsReverseCharged.isEnabled()) {
                        m_sendAsReverseCharged.setSelected(true);
                    }
                }

                // A TruAbutment export is always sent reverse charged, whatever the checkbox says.
                m_cloudCaseManager.onSendNormal(m_sendAsReverseCharged.isSelected() || m_isTruAbutmentExport);
            }
        });

        m_SendButton.setEnabled(true);


        m_CancelExportButton = new JButton(ResBase.L_CANCEL);
        m_CancelExportButton.setMinimumSize(SMALL_BUTTON_DIMS);
        m_CancelExportButton.setMaximumSize(SMALL_BUTTON_DIMS);
        m_CancelExportButton.setPreferredSize(SMALL_BUTTON_DIMS);
        m_CancelExportButton.setSize(SMALL_BUTTON_DIMS);

        m_CancelExportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmAndDiscardChanges();
            }
        });




        JPanel sendOrCancelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel sendOrCancelInnerPanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);


        sendOrCancelPanel.setOpaque(false);
        sendOrCancelInnerPanel1.setOpaque(false);

        sendOrCancelPanel.add(Box.createHorizontalGlue());

        sendOrCancelInnerPanel1.add(m_SendButton);
        sendOrCancelInnerPanel1.add(Box.createVerticalGlue());
        sendOrCancelInnerPanel1.add(PanelFactory.createFillerY(5));
        sendOrCancelInnerPanel1.add(Box.createVerticalGlue());
        sendOrCancelInnerPanel1.add(m_CancelExportButton);
        sendOrCancelPanel.add(sendOrCancelInnerPanel1);
        sendOrCancelPanel.add(PanelFactory.createFillerX(32));

        return sendOrCancelPanel;
    }


    public boolean confirmAndDiscardChanges() {
        int selection = JOptionPane.showConfirmDialog(this,
                m_cloudCaseManager.isReplyMode() ?  ResBase.L_DISCARD_REPLY_WITHOUT_SENDING : ResBase.L_DISCARD_WITHOUT_SENDING,
                ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
        // OK_OPTION and YES_OPTION are both 0, so "Yes" matches. Closing the dialog returns
        // CLOSED_OPTION, and nothing is discarded.
        if (selection == JOptionPane.OK_OPTION) {
            // Export data is torn down before the view closes.
            m_cloudCaseManager.tearDownCurrentExportData();
            close(null);
            return true;
        }
        return false;
    }

    public void updateContactList() {
        // The contact fetch runs on a new thread so the service call does not hold up the caller.
        // Both the email menu and the contacts panel get the same list.
        Thread updContectListThread = new Thread(new Runnable() {

            @Override
            public void run() {
                List<CloudContact> contactList = m_CloudServices.getContactList();
                setContactList(contactList);
                m_cloudContacts.setContactList(contactList);
            }
        });
        updContectListThread.start();
    }

    /**
     * A null list leaves the email menu empty. The reverse-charge check still runs.
     */
    public void setContactList(List<CloudContact> contactList) {
        m_contactList = contactList;          // Keep pointer to the contact list

        // Fill the dropdown menu with the contact data for my email list
        m_EmailList.removeAll();              // Removes any previous entries

        // Grouping the items means only one address in the menu can be selected at a time.
        ButtonGroup group = new ButtonGroup();

        if (contactList != null) {
            for (CloudContact contact : contactList) {
                if (contact.getStatus() == 3)
                    continue;                                       // Skip contacts with status 3
                String email = contact.getAltEmail();
                JMenuItem item = new JMenuItem(email);
                group.add(item);

                m_EmailList.add(item);
                item.addActionListener(m_MenuListener);
            }
        }
        checkReverseCharges();  // Setup send as reverse charged checkbox



    }

    boolean m_SendAsEmailLinkOrigValue = false;

    boolean m_isInModelAnalyzerExportMode  = false;
    boolean m_isTruAbutmentExport = false;
    boolean m_isLabApp = false;

    /**
     * Changing either selection only recomputes the size fields.
     */
    private void onCadcamSelectionChanged() {
        updateSizeFields();
    }

    private void onSDSelectionChanged() {
        updateSizeFields();
    }

    /*
    Shows the connection error and disables sending
     */
    @Override
    public void updateConnectionStatusFailed() {

        JOptionPane.showMessageDialog(null,ResBase.ERR_CONNECTION_ERROR,ResBase.L_TALTALOR_ONLINE,JOptionPane.ERROR_MESSAGE);
        // The error dialog is always shown. Sending is disabled only if the send button exists and
        // is visible.
        if(m_SendButton != null && m_SendButton.isVisible()) {
            m_SendButton.setEnabled(false);
        }


    }


    /**
     * Synchronized so that overlapping populate calls do not interleave. A mode change rebuilds
     * the widgets; otherwise only the special send options are refreshed.
     */
    @Override
    synchronized public void populateCaseToView(CloudMultiCaseChain multiCaseChain, boolean isViewCaseMode) {

        // Swap the widgets based on whether we are in the view mode or not:
        if(m_isCaseViewMode != isViewCaseMode) {
            changeViewMode(isViewCaseMode);
        } else {
            setSpecialSendOptionsEnabled();
        }

        populateCaseInfoView(multiCaseChain);
        populateTimelineView(multiCaseChain);


        // The compatibility checkbox shows only in send mode, outside Smile Design standalone and
        // outside Model Analyzer export.
        boolean setBwCompatibilityVisible = !m_isCaseViewMode && !UITools.isSmileDesignStandalone() && !m_isInModelAnalyzerExportMode;

        m_bwCompatibilityCb.setVisible(setBwCompatibilityVisible);
        validate();
        repaint();
    }

     /*
                        Id of the case being shown; receiver updates for any other case are skipped
                         */
    String  currentCaseId = "";
    /**
     * Kept so the reply action can wait for the receiver update to finish.
     */
    Thread updateReceiversThread = null;
    FxProgressMonitor m_ProgressMonitor;



    private void populateCaseInfoView(CloudMultiCaseChain multiCaseChain) {
        if (multiCaseChain == null) {
            RxLogWriter.LOG.info("Populate CaseInfo View: case was null");
            return;
        }

        CCloudCase firstCase = multiCaseChain.getOldestSubCase();
        CCloudCase latestCase = multiCaseChain.getLatestSubCase();
        CCloudCase latestExistingCaseTest = multiCaseChain.getLatestExistingSubCase();
        // Falls back from the latest existing sub-case to the latest, then to the oldest. So once
        // firstCase is non-null, latestExistingCase is never null either.
        CCloudCase latestExistingCase = latestExistingCaseTest != null ? latestExistingCaseTest : latestCase != null ? latestCase : firstCase;

        // Only a missing oldest sub-case can trigger this return, because of the fallback above.
        if (firstCase == null || (latestCase == null && latestExistingCase == null)) {
            return;
        }

        // Set before the receiver thread starts. If a later call replaces it, that thread sees a
        // different id and drops its now outdated receiver text.
        currentCaseId = latestExistingCase != null ? latestExistingCase.getCaseId() : latestCase.getCaseId();
        String dispID = "";
        Person localPerson = latestExistingCase != null ? latestExistingCase.getPatient() : latestCase.getPatient();

        if (localPerson != null) {

            // Setting 52 selects the displayed ID: 0 or unset shows the external ID, 1 the other
            // ID, and any other value the numeric person ID.
            int pidUsage = RxSettings.getGN(52, 0);

            if (pidUsage == 0) {

                dispID = localPerson.getExternalID();

            } else if (pidUsage == 1) {

                dispID = localPerson.getOtherID();

            } else {
                dispID = Integer.toString(localPerson.getPersonID());

            }
        }

        // The title uses latestCase's name when present, for example "name - 1234". With no
        // patient, it ends in " - ".
        String patientNameStr = latestCase != null ? latestCase.getDecPatientName() + " - " + dispID : latestExistingCase.getDecPatientName() + " - " + dispID;
        m_caseInfoPanel.setTitleText(patientNameStr);

        if(latestExistingCase != null) {
            m_fromField.setText(latestExistingCase.getSenderEmail());
        }




        updateReceiversThread = new Thread() {
            @Override
            public void run() {
                String currentReceiverText = m_SendToField.getText();


                String receiverEmails = "";

                boolean isReplyMode = !m_isCaseViewMode && m_cloudCaseManager != null &&  m_cloudCaseManager.isReplyMode();

                CCloudCase contactCase = latestExistingCase != null ? latestExistingCase : latestCase;

                // if we in reply mode now, or sendfield is empty we want to update the whole field

                if (isReplyMode || m_isCaseViewMode || currentReceiverText == null || currentReceiverText.isEmpty()) {

                    receiverEmails = generateReceiversListString(contactCase, isReplyMode);

                } else {
                    receiverEmails = currentReceiverText;
                }

                // Writes only if the view still shows the case this thread was started for. An
                // empty id also skips the update.
                if (currentCaseId != null && !currentCaseId.isEmpty() && contactCase != null && currentCaseId.equalsIgnoreCase(contactCase.getCaseId())) {


                    setSendToFieldText(receiverEmails);

                } else {
                    RxLogWriter.LOG.debug("Case changed (was:" + currentCaseId + "), not updating receiver field with... " + receiverEmails);
                }
            }
        };
        updateReceiversThread.start();




        if (latestExistingCase != null) {
            String statusTxt = latestExistingCase.getFileStatusStr();
            for(CCloudCase subCase : multiCaseChain.getAllSubCases()) {
                // A sub-case in one of these internal states overrides the status text
                int internalStatus = subCase.getInternalStatus();
                // Sub-cases are scanned in list order, so the last one in status 26, 22 or 30 sets
                // the label text.
                if(internalStatus == 26 || internalStatus == 22 || internalStatus == 30) {
                    statusTxt = subCase.getFileStatusStr();
                }
            }
            m_caseViewStatusLabel.setText(statusTxt);
        }


        int internalStatus = latestExistingCase != null ? latestExistingCase.getInternalStatus() : latestCase.getInternalStatus();


        if (latestExistingCase != null) {
            // The retry button is offered only for a sent case whose status is 35. The download
            // button is hidden in that state.
            if (latestExistingCase.isSentCase() && internalStatus == 35) {
                // Old listeners are removed first. This method runs again on the same buttons, and
                // each run would otherwise stack one more handler.
                for(ActionListener actionListener : m_RetryButton.getActionListeners()) {
                    m_RetryButton.removeActionListener(actionListener);
                }


                m_RetryButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {

                        // The status is read again at click time, and the retry runs only if the
                        // case is still in status 35.
                        Integer istatus = latestExistingCase.getInternalStatus();

                        Thread retryThread = new Thread() {
                            public void run() {


                                if (istatus == 35) {

                                    m_CloudServices.retryUploadManual(latestExistingCase, 1000L);

                                    // The button is hidden only after the retry call returns.
                                    m_RetryButton.setVisible(false);
                                }

                            }
                        };
                        retryThread.start();
                    }
                });

                m_RetryButton.setVisible(true);
                m_DownloadImportButton.setVisible(false);
            } else {
                m_RetryButton.setVisible(false);
                m_DownloadImportButton.setVisible(false);


                if (latestExistingCase.isReceivingCase()) {
                    m_DownloadImportButton.setVisible(true);
                    // The button is enabled only for statuses 25, 28 and 29. Every other status
                    // leaves it visible but disabled.
                    if (internalStatus == 25) {
                        m_DownloadImportButton.setEnabled(true);
                    } else if (internalStatus == 29 || internalStatus == 28) {
                        m_DownloadImportButton.setEnabled(true);
                    } else if (internalStatus == 31 || internalStatus == 32) {
                        m_DownloadImportButton.setEnabled(false);

                    } else if (latestExistingCase.getFileStatus() == 7) {
                        m_DownloadImportButton.setEnabled(false);
                    } else {

                        m_DownloadImportButton.setEnabled(false);

                    }
                    for(ActionListener actionListener : m_DownloadImportButton.getActionListeners()) {
                        m_DownloadImportButton.removeActionListener(actionListener);
                    }

                    m_DownloadImportButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Uses the status captured when the view was populated, not the one at
                            // click time. Only status 25 passes download as true.
                            boolean download = internalStatus == 25;

                            CloudCaseView.this.onDownloadImportOpen(download, latestExistingCase);
                        }
                    });

                    // In LAB app, we want to have AUTO import active in certain cases
                    if (m_DownloadImportButton.isEnabled() && m_isLabApp && latestExistingCase.getImportAttempts() < 1) {

                        System.err.println("STATUS:" + internalStatus + ":" + latestExistingCase.getImportAttempts());

                        SwingUtilities.invokeLater(() -> {
                            latestExistingCase.setImportAttempts(latestExistingCase.getImportAttempts()+1);
                            boolean download = internalStatus == 25;

                            CloudCaseView.this.onDownloadImportOpen(download, latestExistingCase);
                        });


                    }

                }
            }
        }

        // Spaces stand in when there is no creation date, so the label keeps some width.
        String creationDate = firstCase.getCreateDateStr() != null ? firstCase.getCreateDateStr() + " " + firstCase.getCreateTimeStr() : "       ";
        m_creationDate.setText(creationDate);
        String updateDate = latestExistingCase != null ? latestExistingCase.getCreateDateStr() + " " + latestExistingCase.getCreateTimeStr() : "       ";
        m_updatedDate.setText(updateDate);

        String currentDescription = m_NotesTextArea.getText();
        String description = "";
        // In send mode, notes the user already typed are kept. Otherwise the latest sub-case
        // description is shown, or empty text if there is none.
        if (!m_isCaseViewMode && currentDescription != null && !currentDescription.isEmpty()) {
            description = currentDescription;
        } else {
            description = latestCase != null ? latestCase.getDecDescription() : "";
        }
        m_NotesTextArea.setText(description);

        if (m_openPatientBtn.getActionListeners() != null) {
            for(ActionListener actionListener : m_openPatientBtn.getActionListeners()) {
                m_openPatientBtn.removeActionListener(actionListener);
            }
        }

        m_openPatientBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                CPatient cpatient = firstCase.getCPatient();

                if (cpatient != null) {
                    RxLogWriter.LOG.debug("Opening patient " + cpatient.getLastName());
                    m_cloudInputHandler.openPatient(cpatient);
                } else {
                    RxLogWriter.LOG.info("Not able to open patient (NA)!");
                }
            }
        });
        // Open, export and reply are enabled only when the oldest sub-case has a CPatient.
        m_openPatientBtn.setEnabled(firstCase != null && firstCase.getCPatient() != null);


        if (m_exportCaseBtn.getActionListeners() != null) {
            for(ActionListener actionListener : m_exportCaseBtn.getActionListeners()) {
                m_exportCaseBtn.removeActionListener(actionListener);
            }
        }

        m_exportCaseBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                exportCase(multiCaseChain, firstCase);

            }
        });
        m_exportCaseBtn.setEnabled(firstCase != null && firstCase.getCPatient() != null);


        if (m_replyCaseBtn.getActionListeners() != null) {
            for(ActionListener actionListener : m_replyCaseBtn.getActionListeners()) {
                m_replyCaseBtn.removeActionListener(actionListener);
            }
        }

        m_replyCaseBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // The wait runs on its own thread so joining the receiver thread does not block
                // the UI. replyToCase then runs on the EDT, after the receiver field has been
                // filled. An interrupt is logged and the reply still goes ahead.
                final Thread waiter = new Thread(() -> {
                    // Let's wait for Receiver text field to be updated
                    // To do this, create thread and have it wait until receivers list is updated, then join to it and setup reply mode to manager
                    CloudCaseView.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    if(updateReceiversThread != null && updateReceiversThread.isAlive()) {
                        try {
                            updateReceiversThread.join();
                        } catch (InterruptedException e) {
                            RxLogWriter.LOG.error(e);
                        }
                    }

                    SwingUtilities.invokeLater(() -> {
                        m_cloudCaseManager.replyToCase();
                        CloudCaseView.this.setCursor(Cursor.getDefaultCursor());
                    });
                });
                waiter.start();



            }
        });
        m_replyCaseBtn.setEnabled(firstCase != null && firstCase.getCPatient() != null);

        // Runs last, after the fields above have been filled for this case.
        updateSizeFields();
    }


}
