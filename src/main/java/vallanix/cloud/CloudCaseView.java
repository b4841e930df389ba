/*
 * Shows a cloud case chain in one Swing panel with two layouts: a case-viewing layout with sender,
 * status, action buttons and loaded size, and a sending layout with receivers, notes, send-route
 * radios and a size estimate, both followed by a scrollable timeline of sub-case boxes. A
 * CloudCaseManager drives it by calling populateCaseToView or updateCaseRelatedGUIComponents,
 * which fill the case info panel and rebuild the timeline of CloudTimelineEntry boxes, whose
 * PatchButton icons hand clicks to the ICloudPackageInputHandler on new threads. The control
 * fields are created by createGUI(false) and replaced on every mode change, so the GUI must be
 * built before it is populated. Contact, receiver, size and export work runs on background threads
 * that post results back with SwingUtilities.invokeLater, and the is* getters let the manager read
 * the user's choices when sending. Static helpers show cloud error dialogs without a built view.
 */
package vallanix.cloud;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.util.List;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import cyrerex.BusyIndicator;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import solmetra.types.CUser;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javafx.scene.input.KeyCode;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;
import cyrerex.LAFConstants;
import java.io.File;
import java.util.LinkedList;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.tools.DbTools;
import belsatec.uikit.RoundedBorder;
import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import sun.awt.shell.ShellFolder;
import javax.swing.ButtonGroup;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import cyrerex.FxProgressMonitor;
import ralradex.types.RxSettings;
import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;
import solmetra.typesg.Person;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javafx.application.Platform;
import javafx.scene.Scene;
import javax.swing.ImageIcon;
import javax.swing.JSeparator;
import sellemex.types.CCloudMultiCase;
import sellemex.types.RawImage;
import ralradex.res.RxText;
import java.net.HttpURLConnection;
import java.util.prefs.Preferences;
import vallanix.patient.PatientSelectionDlg;
import java.awt.Image;
import belsatec.res.app.ResApp;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.types.CCloudCaseBase;
import sellemex.typesg.ImageAttrib;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/**
 * Most control fields below are null until caseInfoPanel runs, and each rebuild replaces them with
 * new components, so a reference kept from before a mode change points at a component that is no
 * longer shown.
 */
@SuppressWarnings ("serial")
public class CloudCaseView extends RxPanel implements ICloudCaseView {
    
    // Created by createAddImagesButtonPanel on every rebuild in both modes, but added to the
    // layout only in sending mode outside SD standalone; disableButtonsAndFields and
    // hideOptionsForTruAbutment still touch it.
    JButton m_addImagesButton = null;
    
    // Receives every open, import and download request from the timeline and action buttons;
    // setInputHandler also registers this view as the handler's parent view, so each holds a
    // reference to the other.
    ICloudPackageInputHandler m_cloudInputHandler;
    
    // Filled by populateCaseInfoView with the oldest sub-case's creation date and time; shown only
    // in case-viewing mode outside SD standalone.
    JLabel m_creationDate;
    // Shows the creation date and time of the latest existing sub-case, used as the chain's last
    // update.
    JLabel m_updatedDate;
    
    // HTML fragments for multi-line dialog texts; showCloudError declares local strings with the
    // same names and values that hide these.
    final static String HTML_BEGIN = "<html>";
    final static String HTML_BR = "<br />";
    final static String HTML_END = "</html>";
    // Same value as the literal passed to m_SendToField.setMaxLength in caseInfoPanel.
    final static int FIELD_TEXT_MAX_LENGTH = 256; //Max entry is 256 characters
    
    // Owner frame used as dialog parent and, when there is no sender dialog, as the target of
    // setCursorOverView.
    Frame m_Frame;
    
    // Built by createSendButtonsPanel in both modes but placed on screen only in sending mode;
    // updateConnectionStatusFailed disables it only while it is visible.
    AbstractButton m_SendButton;

    //Case view elements
    JButton m_CancelExportButton;

    // Receiver list typed by the user or filled from a case, separated by semicolons, commas,
    // spaces or pipes; every read goes through splitReceiverEmails, and every edit re-runs
    // checkReverseCharges through its document listener.
    RxTextField m_SendToField = null;
    // Opens m_EmailList below itself; enabled only when receivers may be edited, as decided by
    // setReceiverSelectionEnabled.
    JButton m_selectContactBtn = null;

    // Case-viewing value showing the chain's not-yet-loaded size, with an 'available' suffix for
    // some internal statuses; written by updateSizeFields.
    JLabel m_IncomingAndTotalSizeField;
    // Sending-mode estimate of the package about to be sent, recomputed by updateSizeFields
    // whenever a send option changes.
    JLabel m_NewCaseSizeField;
    // Quota text of the form used / max in KB with a percentage, written by updateAccInfo on the
    // event thread.
    JLabel m_accountInfoField;
    // Comment typed for the new case; editable only in sending mode, and populateCaseInfoView
    // keeps a non-empty typed text there instead of overwriting it.
    JTextArea m_NotesTextArea;
    
    
    
    // Cloud service facade taken from the application; used for account info, contacts, upload
    // retries and the current user's email.
    CloudServicesProxyFacade m_CloudServices;
    ICadCamServices m_CadCamServices;
    // Last list passed to setContactList; checkReverseCharges looks up a single receiver's
    // reverse-charge flag in it and close uses it to tell new addresses from known contacts. Null
    // until the first update.
    private List<CloudContact> m_contactList;
    
    // Popup with one menu item per contact email, rebuilt by setContactList; m_MenuListener
    // appends the chosen email to the receiver field.
    private JPopupMenu m_EmailList;
    private ActionListener m_MenuListener;
    // Enabled only while the email-link radio is selected; leaving that radio also unchecks it,
    // and when checked updateSizeFields adds the viewer size to the estimate.
    private JCheckBox m_IncludeViewerBox;
    // These three radios share one ButtonGroup in createExportOptionButtons, so only one send
    // route is selected at a time; the is* getters read them when the manager sends.
    private JRadioButton m_SendAsEmailLink;
    private JRadioButton m_SendToAnotherRomexis;
    private JRadioButton m_SendToMobile;
    // Reverse-charge choice; checkReverseCharges enables it only when exactly one receiver is
    // entered and that contact accepts reverse charges.
    private JCheckBox m_sendAsReverseCharged;
    // Row holding the 2D export format combo; hidden in the m_isTruAbutmentExport layout.
    private JPanel m_image2dFormatPanel;
    private IRxApplication m_App;
    // Estimated bytes added when the viewer is included; 266034176 bytes is shown as 253 MB by
    // createSizeStrWithSuitedUnits. updateSizeFields adds the same literal rather than reading
    // this field.
    private final long VIEWER_ZIP_ESTIMATE = 266034176;
    // Imaging proxy used to insert attached files, fetch 3D previews and compute content sizes.
    private IImagingProxy m_ImagingProxy;
    // Current user; its person ID names the per-user preference node in populateSendingProgPanel.
    private CUser m_CUser;

    
    // Resource texts serve both as combo items and as the values compared by
    // isSDsendMainImageElink and isSDsendProjectElink, so items and checks must use the same
    // constants.
    static final String EXPORT_SD_PROJECT_TO_SD = ResBase.L_SEND_SD_PROJECT;
    static final String EXPORT_SD_IMAGE_AS_IS = ResBase.L_SEND_IMAGE_AS_SHOWN;
    // Both SD option arrays hold the same two entries in the same order; the first, image as
    // shown, is the combo's initial selection.
    public static final String[] SD_EXPORT_OPTIONS_SD_ONLY = {EXPORT_SD_IMAGE_AS_IS, EXPORT_SD_PROJECT_TO_SD};
    public static final String[] SD_EXPORT_OPTIONS = {EXPORT_SD_IMAGE_AS_IS, EXPORT_SD_PROJECT_TO_SD};
    JComboBox m_SDExportOptionsCombo;
    
    static final String EXPORT_TYPE_STLS = ResBase.L_SEND_ONLY_CADCAM_STLS;
    static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
    static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
    static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
    // CADCAM combo items; the first, native case, is selected initially, so updateSizeFields adds
    // the native-case estimate and isSendCadcamCase returns true until the user picks another
    // item.
    public static final String[] CADCAM_EXPORT_OPTIONS = {EXPORT_TYPE_NATIVE_CASE, EXPORT_TYPE_STLS, EXPORT_TYPE_LAB_FILES, EXPORT_TYPE_3SHAPE_FILES};
    JComboBox m_CadCamExportOptionsCombo;
    
    // Result of licensed feature 51, read once per constructor; when set the receiver field starts
    // read-only and the contacts panel is told to limit receivers.
    boolean m_limitedReceivers = false;
    
    // Account info for the quota label; the viewing constructor fetches it on a separate thread,
    // so it may still be null when caseInfoPanel calls updateAccInfo, which then leaves the label
    // empty.
    CloudAccountInfo m_AccInfo;
    
    // Manager owning the current chain, export data and reply state; most buttons call back into
    // it.
    CloudCaseManager m_cloudCaseManager;
    // Non-null only when built by the sending-mode constructor; decides dialog parents, the cursor
    // target and which height preset caseInfoPanel uses.
    CloudSenderDlg m_cloudSenderDlg;
    
    // True for the read-only case view, false for the sending layout; changeViewMode and
    // populateCaseToView switch it and rebuild the GUI.
    boolean m_isCaseViewMode = false;
    
    // Contacts window opened by the '...' button; it receives the same contact list as
    // m_EmailList.
    CloudContactsPanel m_cloudContacts;

    // The CADCAM and SD rows are shown by setSpecialSendOptionsEnabled only for a new export whose
    // case holds that kind of content.
    JPanel m_cadcamButtonsPanel;
    JPanel m_sdSelectionButtonPanel;
    // Indented row holding the black-and-white compatibility checkbox under the
    // m_SendToAnotherRomexis radio.
    JPanel m_selectBwConpatibilityPanel;
    // Starts selected; while selected, or whenever not replying, the non-incremental package
    // estimate is used. In non-reply sending it is forced selected and disabled.
    JCheckBox m_bwCompatibilityCb;

    //Case view controls
    JButton m_openPatientBtn;
    
    // Lab-application actions; disabled until populateCaseInfoView finds a patient on the oldest
    // sub-case, and their listeners are replaced on every populate.
    JButton m_exportCaseBtn;
    JButton m_replyCaseBtn;

    // Titled panel built by caseInfoPanel; populateCaseInfoView sets its title to the patient name
    // and display ID.
    TitledGridBagPanel m_caseInfoPanel;
    JLabel m_caseViewStatusLabel;
    // Visible only for a sent case whose latest existing sub-case has internal status 35; starts a
    // manual upload retry.
    JButton m_RetryButton;
    // Shown only for received cases; enabled for internal statuses 25, 28 and 29 and disabled
    // otherwise.
    JButton m_DownloadImportButton;
    
    // Read-only sender email, shown only in case-viewing mode.
    JTextField m_fromField;

    // Row with the receiver label and field, plus the two contact buttons in sending mode.
    private JPanel m_toPanel;

    // Title labels kept as fields so hideOptionsForTruAbutment can hide them.
    JLabel m_titleLabelActions;
    JLabel m_titleLabelAccount;
    JLabel m_titleLabelStatus;
    
    JLabel m_titleLabelSizeEstimate;
    JLabel m_titleLabelSize;

    
    // Items of the 2D format combo; the processed-PNG entry is first and therefore the default.
    static final String SEND_AS_PROCESSED_PNG = ResBase.L_PROCESSED_AS_ON_SCREEN+" (PNG)";
    static final String SEND_AS_PROCESSED_DCM = ResBase.L_PROCESSED_AS_ON_SCREEN+" (DICOM)";
    static final String SEND_IN_ORIGINAL_FORMAT = ResBase.L_ORIGINAL_FORMAT;
    static final String[] EXPORT_FORMAT_OPTIONS = {SEND_AS_PROCESSED_PNG, SEND_AS_PROCESSED_DCM, SEND_IN_ORIGINAL_FORMAT}; 

    // Enabled only while the email-link radio is selected; isElinkOriginalFormat, isSendAsDicom
    // and isSendAsProcessedPng compare its selection with the constants above.
    JComboBox m_ExportFormatCombo;
    
    // Set by setModelAnalyzerExportMode; makes close tear down the export data and keeps the
    // black-and-white checkbox hidden in populateCaseToView.
    boolean m_isInModelAnalyzerExportMode = false;
    // Set only by the sending-mode constructor; hides most options, fixes the receiver in
    // getReceiverEmails and forces the reverse flag in the send call.
    boolean m_isTruAbutmentExport = false;

    // AltGr state shared by the two JavaFX key filters installed while the receiver field has
    // focus.
    boolean m_altGrPressed = false;
    // Created on the first focus and reused, so removeKeyEventFilter receives the same instances
    // that were added.
    EventHandler<KeyEvent> m_eventToCatchAltGr;
    EventHandler<KeyEvent> m_eventToReleaseAltGr;
    
    // Result of licensed feature 160, read only by the viewing constructor; the sending
    // constructor leaves it false. It switches labels, action buttons, the add-files behaviour and
    // how timeline models open.
    boolean m_isLabApp = false;
    
    // Busy animation shown by showBusyIndicator; createGUI stops and drops it before rebuilding.
    BusyIndicator m_BusyAnim;
    // Image selector opened by the add-images button outside the lab application; cleared once its
    // setVisible call returns.
    CloudImageSelectorDlg m_allImagesDlg;

    /** Creates a new instance of CloudCaseView */
    public CloudCaseView() {
        // Builds an empty panel with no application state; showCloudErrorSt uses it only to reach
        // showCloudError.
        super(1, null);
    }

    /**
     * Constructor for case viewing mode
     * @param frameOwner
     * @param cloudCaseManager
     */
    public CloudCaseView(IRxApplication app, Frame frameOwner, CloudCaseManager cloudCaseManager) {
        // Case-viewing setup: reads the services from the application, starts an account-info
        // fetch, wires the manager's input handler and shows only the welcome screen, so the
        // control fields stay null until a later createGUI(false).
        super(1, null);
        
        m_isCaseViewMode = true;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        m_CadCamServices = app.getServiceProvider(ICadCamServices.class);
        
        this.m_cloudCaseManager = cloudCaseManager;

        // The fetch starts only when the cloud service reports itself alive, and m_AccInfo is
        // assigned from that thread without refreshing the label; the next caseInfoPanel picks up
        // whatever value has arrived by then.
        if (m_CloudServices.isAlive()) {
            Thread getAccInfo = new Thread(new Runnable() {
                public void run() {
                    m_AccInfo = m_CloudServices.getCloudAccountInformation(null);
                }
            });
            getAccInfo.start();
        }

        // Needs m_cloudCaseManager assigned first; registers this view as the handler's parent.
        this.setInputHandler(m_cloudCaseManager.getInputHandler());
   
        m_Frame = frameOwner;
        m_limitedReceivers = m_App.isFeatureLicensed(51); //Make the check once only
        // Only this constructor sets m_isLabApp.
        m_isLabApp = m_App.isFeatureLicensed(160);
        
        // true shows the welcome screen instead of the case panel.
        this.createGUI(true);
    }
    
    // Swaps the manager and registers this view with the new manager's input handler.
    public void setCloudCaseManager(CloudCaseManager cloudCaseManager)
    {
        this.m_cloudCaseManager = cloudCaseManager;
        this.setInputHandler(m_cloudCaseManager.getInputHandler());
    }
 
    /**
     * Changes view to sending mode
     */
    public void changeToSendingMode(CloudAccountInfo accInfo) {
        // Stores the account info and rebuilds the GUI in sending layout; changeViewMode recreates
        // every control, so typed text that a later populate does not restore is lost.
        this.m_AccInfo = accInfo;
        changeViewMode(false);
    }

    /** 
     * Constructor for sending mode 
     */
    public CloudCaseView(CloudSenderDlg cloudSenderDlg, CloudCaseManager cloudCaseManager, IRxApplication app, Frame frameOwner, CloudAccountInfo accInfo, boolean isTruAbutment) {
        // Sending-mode constructor builds the full sending layout at once; unlike the viewing
        // constructor it neither registers an input handler nor sets m_isLabApp.
        super(1, null);
        
        m_isCaseViewMode = false;
        
        
        // Must be set before createGUI, because setSpecialSendOptionsEnabled, reached from
        // createExportOptionButtons, returns early for this export.
        m_isTruAbutmentExport = isTruAbutment;
        
        m_cloudSenderDlg = cloudSenderDlg;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        m_CadCamServices = app.getServiceProvider(ICadCamServices.class);
        
        m_AccInfo = accInfo;

        m_Frame = frameOwner;

        m_limitedReceivers = m_App.isFeatureLicensed(51); //Make the check once only
        
        // Builds every control field, which the hiding below needs.
        createGUI(false);
        
        if(m_isTruAbutmentExport)
        {
            hideOptionsForTruAbutment();
        }
        
    }
    
    /**
     * Creates the GUI.
     * Called from changeViewMode also.
     */    
    @Override
    public void createGUI(boolean showWelcomeScreen) {
        // Stops the animation left by showBusyIndicator so it does not keep running after its
        // panel is removed.
        if(m_BusyAnim!=null)
        {
            m_BusyAnim.stop();
            m_BusyAnim = null;
        }
        
        // Drops the reference to an open image selector; the dialog itself is not disposed here.
        if(m_allImagesDlg!=null) {
            m_allImagesDlg = null;
        }
        
        if(showWelcomeScreen)
        {
            showWelcomeScreen();
        } else
        {
            // The new panel is built before removeAll; both branches replace all children of this
            // panel.
            JPanel m_baseCaseInfoPanel = createCaseInfoPanel();
            this.removeAll();
            this.add(m_baseCaseInfoPanel);
        }
        
        // Non-opaque so the parent's background shows behind the rebuilt content.
        setOpaque(false);
        
        validate();
    }
    
    // Replaces all content with a centred prompt; shown at start-up and by
    // updateCaseRelatedGUIComponents when the chain is null.
    public void showWelcomeScreen()
    {
        
        this.removeAll();

        TitledGridBagPanel wellcomePanelOuter = new TitledGridBagPanel(null, " ", null);
        JPanel basePanel = wellcomePanelOuter.getSelectionPanelGridbag();
        basePanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();

        JPanel wellcomePanel = PanelFactory.createEmptyPanel(1);
        wellcomePanel.setOpaque(false);
        JLabel labeli = new JLabel(m_isLabApp?ResBase.L_SELECT_CASE:ResBase.L_START_OR_SELECT_CASE);
        labeli.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 22.0f));

        JPanel innerLabelPanel = PanelFactory.createEmptyPanel(0);
        // Glue on both sides centres the label horizontally, and the vertical glue above and below
        // centres the row.
        innerLabelPanel.add(Box.createHorizontalGlue());
        innerLabelPanel.add(labeli);
        innerLabelPanel.add(Box.createHorizontalGlue());
        
        wellcomePanel.add(Box.createVerticalGlue());
        wellcomePanel.add(innerLabelPanel);
        wellcomePanel.add(Box.createVerticalGlue());
        
        // Setting minimum, preferred, maximum and current size to 500x300 keeps the box layout
        // from stretching or shrinking the prompt.
        Dimension size = new Dimension(500,300);
        wellcomePanel.setMinimumSize(size);
        wellcomePanel.setPreferredSize(size);
        wellcomePanel.setMaximumSize(size);
        wellcomePanel.setSize(size);
        
        basePanel.add(wellcomePanel, c);
        
        this.add(wellcomePanelOuter);
        
        setOpaque(false);
        validate();

    }

    // Replaces all content with a 500x300 busy animation showing MSG_UPDATING_VIEW; the next
    // createGUI stops it.
    public void showBusyIndicator()
    {
        this.removeAll();

        TitledGridBagPanel busyAnimPanel = new TitledGridBagPanel(null, " ", null);
        JPanel basePanel = busyAnimPanel.getSelectionPanelGridbag();
        basePanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();

        // A new indicator is created on every call, so m_BusyAnim always refers to the one
        // currently shown.
        m_BusyAnim = null;
        if(m_BusyAnim==null) {
            m_BusyAnim = new BusyIndicator();
            m_BusyAnim.setOpaque(false);
            m_BusyAnim.setMessage(ResBase.MSG_UPDATING_VIEW);
            m_BusyAnim.setColor(Color.LIGHT_GRAY);
            Dimension size = new Dimension(500,300);
            m_BusyAnim.setMinimumSize(size);
            m_BusyAnim.setPreferredSize(size);
            m_BusyAnim.setMaximumSize(size);
            m_BusyAnim.setSize(size);
        }
        
        basePanel.add(m_BusyAnim, c);
        this.add(busyAnimPanel);
        
        m_BusyAnim.setVisible(true);
        m_BusyAnim.start();
        
        setOpaque(false);
        validate();
    }

    // Disables every sending control in one pass. A control that is still null, as after the
    // viewing constructor, throws inside the try; the rest of the list is then skipped and only a
    // debug line is logged.
    @Override
    public void disableButtonsAndFields()
    {
        try
        {
            m_SendToField.setEnabled(false);
            m_selectContactBtn.setEnabled(false);
            m_NotesTextArea.setEnabled(false);
            m_SendButton.setEnabled(false);
            m_CancelExportButton.setEnabled(false);
            m_SendAsEmailLink.setEnabled(false);
            m_SendToAnotherRomexis.setEnabled(false);
            m_SendToMobile.setEnabled(false);
            m_IncludeViewerBox.setEnabled(false);
            m_sendAsReverseCharged.setEnabled(false);
            m_SDExportOptionsCombo.setEnabled(false);
            m_CadCamExportOptionsCombo.setEnabled(false);
            m_bwCompatibilityCb.setEnabled(false);
            m_ExportFormatCombo.setEnabled(false);
            m_addImagesButton.setEnabled(false);
        } catch(Exception e)
        {
            RxLogWriter.LOG.debug("Error while hiding export dlg buttons: "+e.getMessage());
        }
    }
    
    // Rebuilds the whole panel for the requested mode; every control field is replaced and its
    // listeners recreated.
    @Override
    public void changeViewMode(boolean isCaseViewMode) {
        m_isCaseViewMode = isCaseViewMode;
        createGUI(false);
        validate();
        repaint();
    }
    
    @Override
    public boolean isInCaseViewingMode() {
        return m_isCaseViewMode;
    }

    // With a sender dialog the cursor is set on this panel, otherwise on the owner frame; with
    // neither, nothing changes.
    @Override
    public void setCursorOverView(Cursor predefinedCursor ) {
        if(m_cloudSenderDlg!=null)
        {
            this.setCursor(predefinedCursor);
        } else if(m_Frame!=null)
        {
            m_Frame.setCursor( predefinedCursor );
        }
    }

	// Builds the upper case panel and assigns nearly all control fields. The left column stacks
	// sender, receivers, dates, notes and export options; the right column holds the send buttons
	// or the action buttons and titled rows for status, quota and sizes. Which pieces are added
	// depends on m_isCaseViewMode, m_isLabApp and SD standalone, but the controls are created in
	// every case so other methods can reference them.
	private JPanel caseInfoPanel()
	{
		int maxBtnHeight = 32;
		// Without a manager the panel is built as if not replying.
		boolean isReplyMode = m_cloudCaseManager != null ? 
								m_cloudCaseManager.isReplyMode() : false;
		
		m_caseInfoPanel = new TitledGridBagPanel(null, ResBase.L_CASE_INFO, null, 28);
		JPanel basePanel = m_caseInfoPanel.getSelectionPanelGridbag();
		m_caseInfoPanel.setTopicFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 18));
		m_caseInfoPanel.setTitleColor(LAFConstants.DARK54);
		
		// Height presets: the case view is 260 px high, the sender-dialog and other layouts 340
		// px; a maximum width of 9999 leaves the width effectively free.
		Dimension CASEINFO_AREA_MIN_DIMS = new Dimension(300, 260);
		Dimension CASEINFO_AREA_MIN_DIMS_VIEW_ONLY = new Dimension(300, 340);
		Dimension CASEINFO_AREA_MIN_DIMS_SENDER_DLG = new Dimension(300, 340);
		
		
		Dimension CASEINFO_AREA_MAX_DIMS = new Dimension(9999, 260);
		Dimension CASEINFO_AREA_MAX_DIMS_VIEW_ONLY = new Dimension(9999, 340);
		Dimension CASEINFO_AREA_MAX_DIMS_SENDER_DLG = new Dimension(9999, 340);
		
	
		if (m_isCaseViewMode)
		{
			m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS);
			m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS);
		}
		else if (m_cloudSenderDlg != null)
		{
			m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS_SENDER_DLG);
			m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS_SENDER_DLG);
		}
		else
		{
			m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS_VIEW_ONLY);
			m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS_VIEW_ONLY);
		}
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel vertPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		vertPanel.setOpaque(false);
		
		// In small-X mode labels use a 75 px column and the notes area is 400 px wide instead of
		// 100 and 600.
		int leftSideOffset = UITools.isInSmallXMode() ? 75 : 100;
		Dimension NOTES_AREA_SIZE = new Dimension(UITools.isInSmallXMode() ? 400 : 600, 40);
		
		JPanel notesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JScrollPane scrPanel = new JScrollPane();
		
	

		// Two rows of 30 columns with line wrapping; read-only while viewing a case.
		m_NotesTextArea = new JTextArea(2, 30);
		m_NotesTextArea.setEditable(!m_isCaseViewMode);
		m_NotesTextArea.setLineWrap(true);
		m_NotesTextArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	
		scrPanel.setBorder(BorderFactory.createEmptyBorder());
		scrPanel.getViewport().add(m_NotesTextArea);
		
		
		// All four sizes are pinned so the box layout keeps the notes area at exactly this size.
		scrPanel.setPreferredSize(NOTES_AREA_SIZE);
		scrPanel.setMinimumSize(NOTES_AREA_SIZE);
		scrPanel.setMaximumSize(NOTES_AREA_SIZE);
		scrPanel.setSize(NOTES_AREA_SIZE);
		
		notesPanel.add(scrPanel);
		
		
		// Every layer, including the viewport, is made non-opaque; any opaque layer would paint a
		// solid block over the panel background.
		m_NotesTextArea.setOpaque(false);
		scrPanel.setOpaque(false);
		notesPanel.setOpaque(false);
		scrPanel.getViewport().setOpaque(false);
		
		// Read-only; added to the layout only in case-viewing mode.
		m_fromField = new RxTextField(45, 0);
		m_fromField.setEditable(false);
		JPanel fromPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_FROM_SENDER + ":", m_fromField, true);
		m_SendToField = new RxTextField(45, 0);
		// Input is capped at 256 characters.
		m_SendToField.setMaxLength(256);
		// setReceiverSelectionEnabled sets editability again further down, so this value holds
		// only until that call.
		m_SendToField.setEditable(!m_limitedReceivers);
		
		
		m_toPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_TO_RECEIVERS + ":", m_SendToField, true);
		if (!m_isCaseViewMode)
		{
			// In sending mode the notes box takes the receiver field's preferred width and a 52 px
			// height so both boxes line up.
			Dimension sendToFieldSize = m_SendToField.getPreferredSize();
			Dimension notesInnerPanelSize = new Dimension(sendToFieldSize.width, 52);
			notesPanel.setMinimumSize(notesInnerPanelSize);
			notesPanel.setMaximumSize(notesInnerPanelSize);
			notesPanel.setPreferredSize(notesInnerPanelSize);
			notesPanel.setSize(notesInnerPanelSize);
		}
		
		JPanel notesPanelOuter = createLabelAndFieldCombo(leftSideOffset, ResBase.L_COMMENT + ":", notesPanel, true);
		
		// While the receiver field has focus, two JavaFX key filters are added to the application
		// so AltGr+2 can produce '@'; losing focus removes them so other fields are not affected.
		m_SendToField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent event) {
				
				m_App.removeKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.removeKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
				
			}
			
			@Override
			public void focusGained(FocusEvent event) {
				
				// The handlers are created on the first focus only; reusing the same instances
				// lets focusLost remove exactly what was added.
				if (m_eventToCatchAltGr == null)
					m_eventToCatchAltGr = keyEvent -> 
					{
						
						 // The AltGr press itself is consumed and only remembered.
						 if (keyEvent.getCode() == KeyCode.ALT_GRAPH)
						 {
							 m_altGrPressed = true;
							 keyEvent.consume();
							 return;
						 }
						 
						 // AltGr+2 appends '@' to the end of the text and moves the caret there
						 // whatever its position was, so text 'name' becomes 'name@'. The event is
						 // consumed so the key is not processed a second time.
						 if (keyEvent.getCode() == KeyCode.DIGIT2 && m_altGrPressed)
						 {
							 String textWithCatSign = m_SendToField.getText() + "@";
							 m_SendToField.setText(textWithCatSign);
							 m_SendToField.setCaretPosition(textWithCatSign.length());
							 keyEvent.consume();
							 return;
						 }				
					};
				if (m_eventToReleaseAltGr == null)
					m_eventToReleaseAltGr = keyEvent -> 
												    {
												    	
												        // Releasing AltGr clears the flag, so a plain 2
												        // afterwards types normally.
												        if (keyEvent.getCode() == KeyCode.ALT_GRAPH)
												        {
												            m_altGrPressed = false;
												        }
												    };
				// Added on every focus gain and removed on every loss, so the filters are active
				// only while the field is focused.
				m_App.addKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.addKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
				
			}
		});
		
		// Any insert, removal or attribute change of the receiver text re-evaluates whether
		// reverse charging can be offered.
		m_SendToField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				valueChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				valueChanged();
				
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				valueChanged();
				
			}
			
			public void valueChanged()
			{
				checkReverseCharges();
			}
		});
		
		
		m_EmailList = new JPopupMenu();
		// Appends the chosen contact's email to the trimmed field text with '; ' between them:
		// field text 'A ' and choice B give 'A; B'. An empty field just takes the email.
		m_MenuListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JMenuItem menuItem = (JMenuItem)e.getSource();
				String selectedEmail = menuItem.getText();
				String sendToTxt = m_SendToField.getText();
				
				if( sendToTxt != null && !sendToTxt.isEmpty()) {
					sendToTxt = sendToTxt.trim() + "; " + selectedEmail;
				} else {
					sendToTxt = selectedEmail;
				}
				// Going through setSendToFieldText fires the document listener, so reverse charges
				// are re-checked.
				setSendToFieldText(sendToTxt);
				
			}
		};
		// Shows the popup below the button only when setContactList has added at least one item.
		m_selectContactBtn = new JButton(new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				if (m_EmailList.getComponentCount() > 0)
				{
					JButton button = (JButton)e.getSource();
					m_EmailList.show(button, 0, button.getHeight());
				}
			}
		});
		
		
		m_selectContactBtn.setText(ResBase.L_SELECT_CONTACT);
		
		
		// The contacts panel's parent is the sender dialog when there is one, otherwise the owner
		// frame.
		if( m_cloudSenderDlg != null) {
			m_cloudContacts = new CloudContactsPanel( m_cloudSenderDlg, null, m_CloudServices, this, m_limitedReceivers );
		} else {
			m_cloudContacts = new CloudContactsPanel( m_Frame, null, m_CloudServices, this, m_limitedReceivers );
		}
		JButton openContactsControlBtn = new JButton(new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				m_cloudContacts.setVisible(true);
			}
		});
		openContactsControlBtn.setText(" ... ");
		
		// Fixes editability of the receiver field and the contact button for reply and viewing
		// modes.
		setReceiverSelectionEnabled(isReplyMode);
		if (!m_isCaseViewMode)
		{
			// Zero alignments keep the buttons aligned at the top-left beside the field in the box
			// layout.
			m_selectContactBtn.setAlignmentX(0.0f);
			m_selectContactBtn.setAlignmentY(0.0f);
			openContactsControlBtn.setAlignmentX(0.0f);
			openContactsControlBtn.setAlignmentY(0.0f);
			m_toPanel.add(PanelFactory.createFillerX(8));
			m_toPanel.add(m_selectContactBtn);
			m_toPanel.add(PanelFactory.createFillerX(8));
			m_toPanel.add(openContactsControlBtn);
		}
		
		// Blank placeholder text reserves width until populateCaseInfoView sets the dates.
		m_creationDate = new JLabel("                               ");
		m_creationDate.setForeground(LAFConstants.DARK54);
		JPanel creationDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_CREATED +":", m_creationDate, false);
		
		m_updatedDate = new JLabel("                               ");
		m_updatedDate.setForeground(LAFConstants.DARK54);
		JPanel downloadedDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_LAST_UPDATE + ":", m_updatedDate, false);
		
		JPanel datesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		datesPanel.setOpaque(false);
		datesPanel.add(creationDatePanel);
		datesPanel.add(downloadedDatePanel);
		
		
		
		
		
		// Left column order: sender (viewing only), receivers, dates (viewing outside SD
		// standalone), notes (sending only), then the export options.
		vertPanel.add(PanelFactory.createFillerY(15));
		if (m_isCaseViewMode)
		{
			vertPanel.add(fromPanel);
		}
		
		vertPanel.add(m_toPanel);
		
		if (!UITools.isSmileDesignStandalone() && m_isCaseViewMode)
		{
			vertPanel.add(datesPanel);
		}
		
		vertPanel.add(PanelFactory.createFillerY(10));
		
		if (!m_isCaseViewMode)
		{
			vertPanel.add(notesPanelOuter);
		}
		
		// The option controls are always created, even for the lab application and case viewing,
		// because the getters and listeners elsewhere dereference them; the panel is added only in
		// sending mode outside the lab application.
		JPanel exportTypeOptionsPanel = createExportOptionButtons();
		
		if (!m_isLabApp)
		{
			// In small-X mode the options are indented only 30 px.
			int exportOptionsOffset = UITools.isInSmallXMode() ? 30 : leftSideOffset;
			
			JPanel exportTypeOptionsPanelOuter = createLabelAndFieldCombo(exportOptionsOffset, " ", exportTypeOptionsPanel, false);
			if (!m_isCaseViewMode)
				vertPanel.add(exportTypeOptionsPanelOuter);
			if (m_isCaseViewMode)
				exportTypeOptionsPanelOuter.setEnabled(false);
			else
				exportTypeOptionsPanelOuter.setEnabled(true);
		}
		
		JPanel vertPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		vertPanel2.setOpaque(false);
		
		vertPanel2.add(PanelFactory.createFillerY(15));
		
		
		
		
		
		// Grid with right-aligned titles in column 0 and values in column 1, each cell with 1 px
		// insets.
		JPanel titledRowsGridbag = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		titledRowsGridbag.setLayout(new GridBagLayout());
		titledRowsGridbag.setOpaque(false);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.insets = new Insets(1,1,1,1);
		
		// Action buttons start disabled and populateCaseInfoView enables them when a patient
		// exists; maximum width is preferred width plus 10 px and height 32 px so the box layout
		// does not stretch them.
		m_openPatientBtn = new JButton(ResBase.L_OPEN_PATIENT);
		
		m_openPatientBtn.setMaximumSize(new Dimension((int)m_openPatientBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_openPatientBtn.setEnabled(false);
		
		m_exportCaseBtn = new JButton(ResBase.L_EXPORT);
		m_exportCaseBtn.setIcon(ResImg.loadIcon("i_cloud_la_export.png"));
		m_exportCaseBtn.setMaximumSize(new Dimension((int)m_exportCaseBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_exportCaseBtn.setEnabled(false);
		m_exportCaseBtn.putClientProperty("CYREREX_BLUE_BUTTON", Boolean.TRUE);
		
		
		m_replyCaseBtn = new JButton(ResBase.L_REPLY_TO_CASE);
		m_replyCaseBtn.setIcon(ResImg.loadIcon("i_cloud_la_reply.png"));
		m_replyCaseBtn.setMaximumSize(new Dimension((int)m_replyCaseBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_replyCaseBtn.setEnabled(false);
		
		
		m_caseViewStatusLabel = new JLabel();
		m_caseViewStatusLabel.setForeground(LAFConstants.DARK54);
		
		m_RetryButton = new JButton(ResBase.L_RETRY_UPLOAD);
		m_RetryButton.setMaximumSize(new Dimension((int)m_RetryButton.getPreferredSize().getWidth() + 10, maxBtnHeight));
		
		m_DownloadImportButton = new JButton(ResBase.L_DOWNLOAD + " / " + ResImg.L_IMPORT);
		m_DownloadImportButton.setMaximumSize(new Dimension((int)m_DownloadImportButton.getPreferredSize().getWidth() + 10, maxBtnHeight));
	
		// Both start hidden; populateCaseInfoView shows one of them depending on the case
		// direction and status.
		m_RetryButton.setVisible(false);
		m_DownloadImportButton.setVisible(false);
		
		JPanel buttonsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonsPanel.setOpaque(false);
		buttonsPanel.add(m_RetryButton);
		buttonsPanel.add(PanelFactory.createFillerX(5));
		// The lab application offers export and reply; other builds offer download/import and open
		// patient. The retry button is present in both.
		if (m_isLabApp)
		{
			buttonsPanel.add(m_exportCaseBtn);
			buttonsPanel.add(PanelFactory.createFillerX(16));
			buttonsPanel.add(m_replyCaseBtn);
		}
		else
		{
			buttonsPanel.add(m_DownloadImportButton);
			buttonsPanel.add(PanelFactory.createFillerX(5));
			buttonsPanel.add(m_openPatientBtn);
		}
		
		
		
		m_accountInfoField = new JLabel();
		m_accountInfoField.setOpaque(false);
		m_accountInfoField.setText("");
		// Leaves the label empty when account info has not arrived yet.
		updateAccInfo(m_AccInfo);
	
		
		m_titleLabelActions = generateTitleLabel(ResBase.L_ACTIONS + ":");
		m_titleLabelAccount = generateTitleLabel(ResBase.L_QUOTA + ":");
		m_titleLabelStatus = generateTitleLabel(ResBase.L_STATUS + ":");
		m_titleLabelSizeEstimate = generateTitleLabel(ResBase.L_PACKAGE_SIZE_ESTIMATE + ":");
		m_titleLabelSize = generateTitleLabel(ResBase.L_PACKAGE_SIZE + ":");
		
		
		
		
		m_NewCaseSizeField = new JLabel();
		m_NewCaseSizeField.setOpaque(false);
		m_NewCaseSizeField.setText("");
		
		
		
		m_IncomingAndTotalSizeField = new JLabel();
		m_IncomingAndTotalSizeField.setOpaque(false);
		m_IncomingAndTotalSizeField.setText("");
		m_IncomingAndTotalSizeField.setForeground(LAFConstants.DARK54);
		
		
		// Built in both modes so m_SendButton and m_CancelExportButton exist, but added only in
		// sending mode.
		JPanel sendButtonsPanel = createSendButtonsPanel();
		
	
		// Viewing layout: grid rows 0 to 2 hold actions, status and loaded size.
		if (m_isCaseViewMode)
		{
			c2.gridx = 0;
			c2.gridy = 0;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelActions), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(buttonsPanel, c2);
			c2.gridx = 0;
			c2.gridy ++;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelStatus), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_caseViewStatusLabel, c2);
			c2.gridx = 0;
			c2.gridy ++;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelSize), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_IncomingAndTotalSizeField, c2);
		}
		else
		{
			// Sending layout: send buttons, a spacer, then quota and size estimate rows; the lab
			// application gets no rows.
			vertPanel2.add(sendButtonsPanel);
			
			if (!m_isLabApp)
			{	
			
				if (UITools.isSmileDesignStandalone())
				{
					vertPanel2.add(PanelFactory.createFillerY(25));
				}
				else
				{
					// Spacer height is 65 px in small-X mode, otherwise 75 px.
					int separatorY = UITools.isInSmallXMode() ? 65 : 75;
					vertPanel2.add(PanelFactory.createFillerY(separatorY));
				}
				
				// gridy is incremented before use, so the quota and estimate rows land on grid
				// rows 1 and 2 and row 0 stays empty.
				c2.gridx = 0;
				c2.gridy ++;
				titledRowsGridbag.add(createTitlePanel(m_titleLabelAccount), c2);
				
				c2.gridx = 1;
				titledRowsGridbag.add(m_accountInfoField, c2);
				c2.gridx = 0;
				c2.gridy ++;
				titledRowsGridbag.add(createTitlePanel(m_titleLabelSizeEstimate), c2);
				
				c2.gridx = 1;
				titledRowsGridbag.add(m_NewCaseSizeField, c2);
			}
		}
		
		JPanel titledRowsOuter = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		titledRowsOuter.setOpaque(false);
		
		// Glue pushes the titled rows to the right edge.
		titledRowsOuter.add(Box.createHorizontalGlue());
		titledRowsOuter.add(titledRowsGridbag);
				
		vertPanel2.add(titledRowsOuter);		
		
		JPanel addImagesButtonPanel = createAddImagesButtonPanel();
		// The add-images row appears only in sending mode outside SD standalone; it is built
		// anyway so m_addImagesButton exists afterwards.
		if (!m_isCaseViewMode && !UITools.isSmileDesignStandalone())
		{
			vertPanel2.add(PanelFactory.createFillerY(20));
			vertPanel2.add(addImagesButtonPanel);
			vertPanel2.add(PanelFactory.createFillerY(20));
		}
		else				
		{
			vertPanel2.add(PanelFactory.createFillerY(10));
		}
		
		// The left column spans grid columns 0-1, anchored top-left with weight 1 so it takes the
		// extra width; the right column sits in column 2 anchored top-right.
		c.weightx = 1;
	    c.gridwidth = 2;
	    c.anchor = GridBagConstraints.NORTHWEST;
	    c.gridx = 0;
	    c.gridy = 0;
		basePanel.add( vertPanel, c);
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.gridx = 2;
	    c.gridy = 0;
	    basePanel.add( vertPanel2, c);
		
		return m_caseInfoPanel;
	}
	/*** Reverse charges flag -- related private methods ***/

	/**
	 *
	 * Enables the 'reverse charges' selection box only when a single
	 * selected receiver accepts reverse charges.
	 *
	 */
	private void checkReverseCharges () {

		// Receivers cannot be edited in viewing mode, so nothing is recomputed there.
		if ( m_isCaseViewMode ) return ;

		String selectedEmails = m_SendToField.getText() ;
		boolean acceptReversed = false ;
		if ( selectedEmails != null ) {

			// Tokens of 4 characters or fewer are dropped by the split.
			String[] emails = splitReceiverEmails(selectedEmails) ;

			// reverse charges are offered for a single receiver only
			if ( emails.length < 2 && m_contactList != null && emails != null ) {
				// Runs only for fewer than two receivers and a known contact list; two or more
				// receivers, or no list, keep the flag false, and zero receivers skip the loop.
				// The first contact whose email matches case-insensitively decides: a refusing
				// contact ends both loops, an accepting one only the inner loop.
				l1 : for ( String selectedEmail : emails ) {
					for ( CloudContact cContact : m_contactList ) {
						if ( cContact.getAltEmail().equalsIgnoreCase(selectedEmail) ) {
							acceptReversed = cContact.isAcceptReversed() ;
							if ( ! acceptReversed ) {
								break l1 ;
							}
							break ;
						}
					}
				}
			}
		}

		// Copied to a final local so the Runnable below can read it.
		final boolean fAcceptReversed = acceptReversed ;

		// The checkbox is never selected here; it stays selected only if it already was and is
		// still allowed.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				m_sendAsReverseCharged.setEnabled(fAcceptReversed);
				m_sendAsReverseCharged.setSelected(fAcceptReversed && m_sendAsReverseCharged.isSelected());
				validate();
			}
		};

		// On the event thread, as from the document listener and the send button, the update runs
		// at once, so the send button sees the new enabled state right after calling this.
		if ( SwingUtilities.isEventDispatchThread() ) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * Shows the used and the maximum account space.
	 */
	public void updateAccInfo (CloudAccountInfo accInfo) {
		// Stores the account info even when null; a null value leaves the label unchanged.
		m_AccInfo = accInfo ;
		if ( m_AccInfo != null ) {
			try {
				// Bytes are turned into KB by integer division, and the percentage is computed in
				// double then truncated: 300000 KB used of 1000000 KB gives 30%.
				int accountSize = m_AccInfo.getUsedSpaceBytes()/1024 ;
				int fullSize = m_AccInfo.getMaxSpaceBytes()/1024 ;
				int procent = 0 ;
				// A zero maximum reports 0% instead of dividing by zero.
				if ( fullSize != 0 ) {
					procent = (int) ( 100 * ((double) accountSize / fullSize)) ;
				}
				final String sizeText = accountSize + " / " + fullSize + "  " + ResBase.L_KB + "  (" + procent + "%)" ;
				// Posted with invokeLater, so the text is set on the event thread after the
				// current event finishes.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() { m_accountInfoField.setText(sizeText) ; }
				});

			} catch ( Exception ee ) {
				// Any exception from the account info is logged and the label keeps its text.
				RxLogWriter.LOG.catching(ee);
			}
		}
	}

	// Only non-reply sending lets the user edit receivers; replying and viewing lock both the
	// field and the contact button, so receivers stay as filled from the case.
	@Override
	public void setReceiverSelectionEnabled(boolean isReplyMode) {
		if (!isReplyMode && !m_isCaseViewMode) {
			m_SendToField.setEditable(!isReplyMode);
			m_selectContactBtn.setEnabled(!isReplyMode);
		} else {
			m_SendToField.setEditable(false);
			m_selectContactBtn.setEnabled(false);
		}
	}

	/**
	 *
	 * @return
	 */
	private JPanel createTitlePanel(JLabel label) {
		// Glue before the label right-aligns it within its grid cell.
		JPanel titlePanel = PanelFactory.createEmptyPanel(0);
		titlePanel.setOpaque(false);
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(label);
		return titlePanel;
	}

	/**
	 * Button that adds files (lab application) or images to the case.
	 *
	 * @return
	 */
	private JPanel createAddImagesButtonPanel() {
		// Builds the right-aligned add button. In the lab application it lets the user pick any
		// files, stores each in the imaging database for the manager's patient and adds it to the
		// new case; otherwise it opens CloudImageSelectorDlg to choose patient images.
		JPanel addImagesButtonPanel = PanelFactory.createEmptyPanel(0);
		addImagesButtonPanel.setOpaque(false);
		m_addImagesButton = new JButton(m_isLabApp ? ResImg.L_ATTACHMENT_SELECT_FILE : ResBase.L_ADD_IMAGES_TO_CASE);
		m_addImagesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ( m_isLabApp) {

					CDecodedImage cdimage = null ;
					boolean bMultiSelectionEnabled = true ;
					boolean bIsLoadDialog = true ;
					boolean bShowImagePreview = false ;
					boolean bOnlyDirectories = false ;
					boolean bAcceptAllFileFilter = true ;

					// start from the last folder used
					String old = CLocalSettings.getStringVal(1521) ;
					// Setting 1521 is read here and written below only when the chosen folder
					// differs; with no stored value the chooser opens at its default folder.
					File initialFolder = null ;
					if ( old != null ) {
						initialFolder = new File ( old ) ;
					}

					// Multi-selection load dialog without preview, for files rather than folders,
					// with the accept-all filter.
					File[] files = UITools.openFileChooser(CloudCaseView.this,
							null,
							initialFolder,
							null,
							null,
							bMultiSelectionEnabled,
							bIsLoadDialog,
							bShowImagePreview,
							bOnlyDirectories,
							bAcceptAllFileFilter
							);

					if ( files != null && files.length > 0 ) {
						// remember the chosen folder
						String path = files[0].getParent() ;
						// The parent folder of the first file is stored per workstation device ID;
						// a failing update is only logged and the import goes on.
						if ( old == null || ! path.equals ( old) ) {
							LocalSetting newSetting = new LocalSetting();
							newSetting.setStringValue( path );
							try {
								DbTools.updateSetting (m_App.getBaseProxy(),
										1521,
										m_App.getClientWorkstation().getDeviceID(),
										newSetting);
							} catch (Exception e1) {
								RxLogWriter.LOG.error( e1 ) ;
							}
						}
						// Grows by one entry for each file stored successfully.
						LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>() ;
						for ( File file : files ) {

							// A file larger than Integer.MAX_VALUE bytes shows an error and
							// returns from the whole handler; files earlier in the selection have
							// already been stored and added.
							if ( file.length() > Integer.MAX_VALUE ) {
								JOptionPane.showMessageDialog(CloudCaseView.this,
										null, ResImg.ERR_ATTACHMENT_TOO_LARGE,
										JOptionPane.ERROR_MESSAGE);
								return ;
							}

							try {
								// Without a patient from the manager nothing is stored and only a
								// debug line is logged.
								CPatient cpatient =  m_cloudCaseManager.getPatient() ;
								if ( cpatient != null ) {
									// The whole file is read into memory and passed both inside
									// the image and as separate bytes.
									byte[] bytes = FileTools.readAsBytes(file) ;
									ImageInfo imageInfo = new ImageInfo() ;
									imageInfo.setPatientID( cpatient.getPersonID() ) ;
									imageInfo.setImageSource( 3 );
									String fullPath = file.getAbsolutePath() ;
									// A format recognized by parseCImageFormat is stored as a
									// photo; any other file as binary with its extension as
									// format.
									String format = ImageTools.parseCImageFormat(file) ;
									if ( format != null ) {
										imageInfo.setImageFormat( format );
										imageInfo.setImageType( CImage.TYPE_PHOTO ) ;
									} else {
										// not an image: keep the file extension as format
										int dot = fullPath.lastIndexOf('.') ;
										// Text after the last dot of the full path, or '-' when
										// there is none: 'scan.stl' gives 'stl'.
										String extension = dot >= 0 ? fullPath.substring(dot + 1) : "-" ;
										imageInfo.setImageFormat( extension );
										imageInfo.setImageType( CImage.TYPE_BINARY ) ;
									}
									imageInfo.setImageSize( bytes.length );
									imageInfo.setOperatorID( m_App.getCurrentUser().getPersonID() ) ;
									CImage cimage = new CImage(imageInfo, bytes ) ;
									if ( format == null ) {
										// store the original path and the shell file type
										cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, fullPath);
										// A failure to read the shell folder type is logged and
										// the file is stored without it.
										try {
											cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE,
													ShellFolder.getShellFolder(new File(fullPath)).getFolderType());
										} catch ( Exception ex2 ) {
											RxLogWriter.LOG.error( ex2 ) ;
										}
									}
									// The image returned by the insert replaces the local one
									// before being wrapped for the case.
									cimage = m_ImagingProxy.insertImage( cpatient, null, cimage, null, bytes, m_App.getClientWorkstation().getDeviceID(), false, true, null ) ;
									cdimage = new CDecodedImage(cimage);
									if ( cdimage != null ) {
										images.add ( cdimage ) ;
										RxLogWriter.LOG.debug( "Adding to 2D case image " + cdimage.getImageID() ) ;
									}
								} else {
									RxLogWriter.LOG.debug( "No CPatient: can't attach" ) ;
								}
							} catch ( Exception e1 ) {
								// A failure on one file is logged and the loop continues with the
								// next.
								RxLogWriter.LOG.catching(e1) ;
							} finally {
								// The finally block runs after every file, so the package is
								// initialized again with the list so far each time: three files
								// give calls with one, two and three images, each followed by a
								// view refresh marked as adding images.
								if ( ! images.isEmpty() ) {
									m_cloudCaseManager.init2DCloudPackage(images, false) ;
									m_cloudCaseManager.populateCloudCaseInView( true ) ; //true : means more images addition
								}
							}
						}
					}

				} else {
					// The selector's parent is the sender dialog when present, otherwise the owner
					// frame.
					if ( m_cloudSenderDlg != null ) {
						m_allImagesDlg = new CloudImageSelectorDlg ( m_cloudSenderDlg, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this ) ;
					} else {
						m_allImagesDlg = new CloudImageSelectorDlg ( m_Frame, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this ) ;
					}
					m_allImagesDlg.setVisible(true);

					// The field is cleared once setVisible returns.
					m_allImagesDlg = null ;
				}
			}
		});
		addImagesButtonPanel.add(Box.createHorizontalGlue());
		addImagesButtonPanel.add(m_addImagesButton);
		// 30 px right margin after the button.
		addImagesButtonPanel.add(PanelFactory.createFillerX(30));
		return addImagesButtonPanel;
	}

	/**
	 *
	 * @param offsetMax
	 * @param string
	 * @param component
	 * @return
	 */
	private JPanel createLabelAndFieldCombo(int offsetMax, String string, JComponent component, boolean showBorder) {
		// Returns a row of a right-aligned label and a bordered component, used for receivers,
		// notes, dates and options. The component's own border is replaced by 5 px padding and it
		// is made non-opaque.
		JPanel outerPanel = PanelFactory.createEmptyPanel(0);
		outerPanel.setOpaque(false);
		JLabel label = generateTitleLabel(string);
		JPanel innerPanel2 = PanelFactory.createEmptyPanel(0);
		component.setOpaque(false);
		component.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		Border empty = BorderFactory.createEmptyBorder(1, 1, 1, 1);
		Color disabledColor = TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR;
		float borderLineThickness;
		borderLineThickness = 0.5F;

		// With showBorder the component sits in a 4 px rounded outline 0.5 px thick inside a 1 px
		// margin; otherwise only the margin is applied.
		if (showBorder) {
			innerPanel2.setBorder(BorderFactory.createCompoundBorder(empty, RoundedBorder.createRoundedBorder(4, borderLineThickness, disabledColor, null)));
		} else {
			innerPanel2.setBorder(empty);
		}
		innerPanel2.setOpaque(false);
		innerPanel2.add(component);

		// A filler of offsetMax minus the label's text width precedes the label, so labels end at
		// the same x position: offset 100 and a 40 px label give a 60 px filler. An offset of 0
		// skips the filler.
		if (offsetMax != 0 && label != null) {
			int textLength = UITools.calculateStringLength(string, label.getFont());
			outerPanel.add(PanelFactory.createFillerX(offsetMax - textLength));
		}

		// A null label string yields no label and no label panel.
		if (label != null) {
			JPanel innerPanel1 = PanelFactory.createEmptyPanel(0);
			innerPanel1.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
			innerPanel1.setOpaque(false);
			innerPanel1.add(label);
			outerPanel.add(innerPanel1);
		}

		outerPanel.add(innerPanel2);
		outerPanel.setFocusable(true);
		return outerPanel;
	}

	// Returns null for a null string, which createLabelAndFieldCombo treats as no label.
	private JLabel generateTitleLabel(String string) {
		JLabel label = null;
		if (string != null) { 
			label = new JLabel(string);
			label.setFont(RomexisLookAndFeel.getMediumFont());
			label.setForeground(LAFConstants.DARK87);
			label.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
		}
		return label;
	}

	/**
	 *
	 * Builds the case information panel followed by the time line.
	 *
	 */
	private JPanel createCaseInfoPanel ( ) {
		// caseInfoPanel must run first because it creates the panels the populate methods fill;
		// the timeline goes below it.
		JPanel m_baseCaseInfoPanel = PanelFactory.createEmptyPanel(1);
		m_baseCaseInfoPanel.setOpaque(false);
		final JPanel caseInfoPanel = caseInfoPanel() ;
		m_baseCaseInfoPanel.add(caseInfoPanel);
		JPanel imageViewSelectorPanel = createTimelineOuterPanel();
		m_baseCaseInfoPanel.add(imageViewSelectorPanel);
		return m_baseCaseInfoPanel;
	}

	private JPanel createTimelineOuterPanel() {
		JPanel selectorPanel = PanelFactory.createEmptyPanel(1);
		selectorPanel.setOpaque(false);
		JPanel caseTimelinePanel = createTimelineCasesPanel();
		// A 1 px grey top border separates the timeline from the case panel.
		caseTimelinePanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFConstants.GREY2));
		selectorPanel.add(caseTimelinePanel);
		return selectorPanel;
	}

	Dimension TIMELINE_AREA_MIN_DIMS = new Dimension ( 300, 460 ) ;

	Dimension TIMELINE_AREA_MIN_DIMS_VIEW_ONLY = new Dimension ( 300, 580 ) ;

	Dimension TIMELINE_AREA_MIN_DIMS_SENDER_DLG = new Dimension ( 300, 660 ) ;

	// Outer timeline panel; populateTimelineView reads its size to compute entry widths.
	JPanel m_caseTimelinePanel ;

	// Holds one row per multicase, cleared and refilled by populateTimelineView.
	JPanel m_timelineEntryPanel ;

	// Its vertical position is saved and restored around each timeline rebuild.
	JScrollPane m_timelineScrollPane ;

	/**
	 *
	 * @return
	 */
	private JPanel createTimelineCasesPanel() {
		m_caseTimelinePanel = PanelFactory.createEmptyPanel(1);
		m_caseTimelinePanel.setOpaque(false);
		TitledGridBagPanel innerGBPanel = new TitledGridBagPanel ( null, ResBase.L_CLOUD_TIMELINE, null, 30) ;
		innerGBPanel.setOpaque( false) ;
		innerGBPanel.setTitleColor( LAFConstants.CTA_BLUE ) ;
		innerGBPanel.setTopicFont( RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 16f) ) ;


		JPanel basePanel = innerGBPanel.getSelectionPanelGridbag();
		// The titled panel's grid layout is replaced by a vertical box so the scroll pane fills
		// it.
		basePanel.setLayout( new BoxLayout (basePanel, BoxLayout.Y_AXIS )) ;

		m_timelineEntryPanel = PanelFactory.createEmptyPanel(1);
		m_timelineEntryPanel.setOpaque( false ) ;

		m_timelineScrollPane = new JScrollPane() ;
		m_timelineScrollPane.getViewport().add( m_timelineEntryPanel);
		m_timelineScrollPane.getViewport().setOpaque( false ) ;
		m_timelineScrollPane.getViewport().setBorder(null) ;
		m_timelineScrollPane.setBorder(null);
		m_timelineScrollPane.setCursor( null ) ;

		// No horizontal scroll bar, so rows must fit the width; the vertical bar scrolls 16 px per
		// unit.
		m_timelineScrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		m_timelineScrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED ) ;
		m_timelineScrollPane.setOpaque( false ) ;
		m_timelineScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		basePanel.add(m_timelineScrollPane);
		m_caseTimelinePanel.add( innerGBPanel );
		m_caseTimelinePanel.getSize() ;
		return m_caseTimelinePanel;
	}
// used for determining if SD/CADCAM options will be shown
    boolean m_newCaseContains3D = false;

    // Set by updateCaseRelatedGUIComponents from the sub-cases of the multicase being built;
    // together with the CADCAM flag it decides whether setSpecialSendOptionsEnabled shows the
    // matching option row.
    boolean m_newCaseContainsSD = false;

    // Like the 3D flag, this also disables the mobile radio in setSpecialSendOptionsEnabled.
    boolean m_newCaseContainsCADCAM = false;

// Creates panel containing Export options. Send button is
// added separately by external element (Export Case Button / Peform Next Action Button)
private JPanel createExportOptionButtons() {

	// Option column, top to bottom outside SD standalone: send to another system, its
	// black-and-white checkbox, email link, 2D format, SD options, CADCAM options, viewer checkbox
	// and mobile; SD standalone shows only the SD options. The reverse-charge checkbox ends both.
	JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	// Send to Romexis Checkbox
	JPanel sendToRomexisCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	sendToRomexisCbPanel.setOpaque(false);
	m_SendToAnotherRomexis = new JRadioButton(ResBase.L_SEND_TO_ROMEXIS);
	m_SendToAnotherRomexis.setOpaque(false);
	// The black-and-white checkbox is usable only on this route while replying. A button's
	// ChangeListener fires for armed, pressed and rollover changes as well as selection, so each
	// of those starts another size computation.
	m_SendToAnotherRomexis.addChangeListener(new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {

// take into account view mode for BW compaibility
			boolean isReplyMode = (m_cloudCaseManager != null) ? m_cloudCaseManager.isReplyMode() : false;

            if (m_SendToAnotherRomexis.isSelected()) {
                m_bwCompatibilityCb.setEnabled(isReplyMode);
            } else {
                m_bwCompatibilityCb.setEnabled(false);
            }

			updateSizeFields();
        }
    });
    // The radio is already unselected, so no change event fires here.
    m_SendToAnotherRomexis.setSelected(false);
    sendToRomexisCbPanel.add(m_SendToAnotherRomexis);

	// Black and white compatibiity mode checkbox (is inside same SendToRomexis radiobutton group but nested
	m_selectBwConpatibilityPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	m_selectBwConpatibilityPanel.setOpaque(false);
	m_bwCompatibilityCb = new JCheckBox(ResBase.L_BW_COMPATIBILITY_MODE);
	// Toggling re-estimates the size, because the checkbox chooses between the incremental and
	// full estimate when replying.
	m_bwCompatibilityCb.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
 			updateSizeFields();
		}
	});
	m_bwCompatibilityCb.setVisible(true);
	// Starts selected, so the full estimate is used until the user unchecks it in reply mode.
	m_bwCompatibilityCb.setSelected(true);
	m_selectBwConpatibilityPanel.add(PanelFactory.createFillerX(25));
	m_selectBwConpatibilityPanel.add(m_bwCompatibilityCb);

	// Send Using Email Link Checkbox
	JPanel emailLinkCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	emailLinkCbPanel.setOpaque(false);
	m_SendAsEmailLink = new JRadioButton(ResBase.L_SEND_EMAIL_DL_LINK);
	m_SendAsEmailLink.setOpaque(false);
    // Only the email-link route uses the viewer, 2D format, SD and CADCAM choices, so their
    // enabled state follows this radio; leaving it also unchecks the viewer so its size drops out
    // of the estimate.
    m_SendAsEmailLink.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {

            if (m_SendAsEmailLink.isSelected()) {
                m_IncludeViewerBox.setEnabled(true);
                m_ExportFormatCombo.setEnabled(true);

                m_SDExportOptionsCombo.setEnabled(true);

                m_CadCamExportOptionsCombo.setEnabled(true);
            } else {
                m_IncludeViewerBox.setEnabled(false);
                m_IncludeViewerBox.setSelected(false);

                m_ExportFormatCombo.setEnabled(false);

                m_SDExportOptionsCombo.setEnabled(false);
                m_CadCamExportOptionsCombo.setEnabled(false);
            }

            updateSizeFields();
        }
    });
	// No event fires because the radio is already unselected; the listener above would otherwise
	// reach m_IncludeViewerBox before it exists.
	m_SendAsEmailLink.setSelected(false);
	emailLinkCbPanel.add(m_SendAsEmailLink);

    // 2D image format selection
    JPanel image2dFormatCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    image2dFormatCbPanel.setOpaque(false);
    // Creates m_ExportFormatCombo, which the following statement disables.
    m_image2dFormatPanel = createElinkExportFormatSelectionButtons();

    // disabled until email link sending is selected
    m_ExportFormatCombo.setEnabled(false);

    image2dFormatCbPanel.add(PanelFactory.createFillerX(25));
    image2dFormatCbPanel.add(m_image2dFormatPanel);

	// Include Romexis Viewer Checkbox (companion for Email LINK)
	JPanel includeViewerCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	includeViewerCbPanel.setOpaque(false);
	// Checking or unchecking adds or removes the viewer size in the estimate.
	m_IncludeViewerBox = new JCheckBox(ResBase.L_INCLUDE_ROMEXIS_VIEWER + " (" + ResBase.L_ONLY_FOR_WINDOWS + ")");
	m_IncludeViewerBox.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
 			updateSizeFields();
		}});
	// Unchecked and disabled until the email-link radio is chosen.
	m_IncludeViewerBox.setSelected(false);
	m_IncludeViewerBox.setEnabled(false);

	includeViewerCbPanel.add(PanelFactory.createFillerX(25));
	includeViewerCbPanel.add(m_IncludeViewerBox);

	// Send To m-Romexis Mobile application
	JPanel processedChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    processedChBPanel.setOpaque(false);
    // Has no listener of its own; choosing it re-estimates sizes only through the change event of
    // the radio it deselects.
    m_SendToMobile = new JRadioButton(ResBase.L_SEND_TO_MROMEXIS_MOBILE);
    m_SendToMobile.setOpaque(false);
    processedChBPanel.add(m_SendToMobile);

    // "Send With Reverse Charge" checkbox
    JPanel reverseCharceSendChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	reverseCharceSendChBPanel.setOpaque(false);
	m_sendAsReverseCharged = new JCheckBox(ResBase.L_REVERSE_CHARGED);
	reverseCharceSendChBPanel.add(m_sendAsReverseCharged);

	// "Customize Exported CADCAM Files" panel
	JPanel cadcamOptionsChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    cadcamOptionsChBPanel.setOpaque(false);
    // Disabling a Swing container does not disable its children, so the combo's own disabled state
    // is what blocks it.
    m_cadcamButtonsPanel = createCadCamSelectionButtons();
    m_cadcamButtonsPanel.setEnabled(false);
    cadcamOptionsChBPanel.add(PanelFactory.createFillerX(25));
    cadcamOptionsChBPanel.add(m_cadcamButtonsPanel);

    // "Customize Exported SD Files" panel
    JPanel sdOptionsChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    sdOptionsChBPanel.setOpaque(false);
    m_sdSelectionButtonPanel = createSDselectionButtons();
    m_sdSelectionButtonPanel.setEnabled(false);
    if (!UITools.isSmileDesignStandalone()) {
        // if we are in SD project view, no need to show filler
        sdOptionsChBPanel.add(PanelFactory.createFillerX(25));
    }
    sdOptionsChBPanel.add(m_sdSelectionButtonPanel);



    // The three send routes are mutually exclusive; the checkboxes stay independent.
    ButtonGroup sendOptionGroup = new ButtonGroup();
    sendOptionGroup.add(m_SendToAnotherRomexis);
	sendOptionGroup.add(m_SendAsEmailLink);
	sendOptionGroup.add(m_SendToMobile);

	// Selecting this radio fires its change listener, which needs m_bwCompatibilityCb and, through
	// updateSizeFields, m_CadCamExportOptionsCombo; both exist by now.
	m_SendToAnotherRomexis.setSelected(true);

	// Needs the SD and CADCAM rows created above.
	setSpecialSendOptionsEnabled();

	// show generic options only for non-SD project
    if (!UITools.isSmileDesignStandalone()) {
        // Add options to main panel
        basePanel.add(sendToRomexisCbPanel);
        basePanel.add(m_selectBwConpatibilityPanel);
        basePanel.add(emailLinkCbPanel);
        basePanel.add(image2dFormatCbPanel);

        basePanel.add(sdOptionsChBPanel);
        basePanel.add(cadcamOptionsChBPanel);
        basePanel.add(includeViewerCbPanel);

        basePanel.add(processedChBPanel);
    } else {
        basePanel.add(PanelFactory.createFillerY(15));
        basePanel.add(sdOptionsChBPanel);
    }

    basePanel.add(reverseCharceSendChBPanel);
	return basePanel;
}

// Enables and selects the send options according to reply mode and the contents of the new case
private void setSpecialSendOptionsEnabled() {
    // TruAbutment export has no options
    if (m_isTruAbutmentExport) {
        RxLogWriter.LOG.info("Prevent showing send options for TruAbutment Send");
        return;
    }
    // in reply mode only sending to Romexis is allowed
    boolean isReplyMode = (m_cloudCaseManager != null) ? m_cloudCaseManager.isReplyMode() : false;

    if (isReplyMode) {
        m_SendToAnotherRomexis.setSelected(true);
        // Only in reply mode is the black-and-white choice left to the user.
        m_bwCompatibilityCb.setEnabled(true);

        m_SendAsEmailLink.setEnabled(false);
        m_SendToMobile.setEnabled(false);
    } else {

        // in case of Send To Romexis/Normal send handle the options differently
        m_bwCompatibilityCb.setSelected(true);
        // In non-reply sending the checkbox is locked selected, which keeps the full estimate in
        // use.
        m_bwCompatibilityCb.setEnabled(false);

        m_SendAsEmailLink.setEnabled(true);
        // mobile sending is not possible for 3D/CADCAM cases, so fall back to sending to Romexis
        final boolean sendToRxSelected = m_SendToAnotherRomexis.isSelected() ||  (m_SendToMobile.isSelected() && (m_newCaseContains3D || m_newCaseContainsCADCAM));
        m_SendToAnotherRomexis.setSelected(sendToRxSelected);

        m_SendToMobile.setEnabled(!(m_newCaseContains3D || m_newCaseContainsCADCAM)); // only prevents selection of this option if such exports are present
    }

    // A new export means neither replying nor viewing; only then are the SD and CADCAM rows shown,
    // and only for content the case holds.
    final boolean isNewExport = (!isReplyMode && !m_isCaseViewMode);

    m_sdSelectionButtonPanel.setVisible(m_newCaseContainsSD && isNewExport) ;
    m_cadcamButtonsPanel.setVisible(m_newCaseContainsCADCAM && isNewExport) ;
}

// Hides most components of the view. Used for prettifying TruAbutment Send.
private void hideOptionsForTruAbutment() {
    // Hides every option, the receiver row, sizes, quota and action buttons, leaving the notes and
    // the send and cancel buttons; the sending constructor calls it after createGUI has built the
    // components.
    boolean flag = false;
    {
        m_SendToAnotherRomexis.setVisible(flag);
        m_bwCompatibilityCb.setVisible(flag);
        m_SendAsEmailLink.setVisible(flag);
        m_SendToMobile.setVisible(flag);
        m_SendToAnotherRomexis.setVisible(flag);
        m_sdSelectionButtonPanel.setVisible(flag);
        m_SendToField.setVisible(flag);
        m_selectContactBtn.setVisible(flag);
        m_IncomingAndTotalSizeField.setVisible(flag);
        m_NewCaseSizeField.setVisible(flag);
        m_accountInfoField.setVisible(flag);

        m_sendAsReverseCharged.setVisible(flag);
        m_SDExportOptionsCombo.setVisible(flag);
        m_SDExportOptionsCombo.setVisible(flag);
        m_ExportFormatCombo.setVisible(flag);
        m_CadCamExportOptionsCombo.setVisible(flag);
        m_cloudContacts.setVisible(flag);
        m_sdSelectionButtonPanel.setVisible(flag);
        m_selectBwConpatibilityPanel.setVisible(flag);
        m_bwCompatibilityCb.setVisible(flag);
        m_openPatientBtn.setVisible(flag);
        m_exportCaseBtn.setVisible(flag);
        m_RetryButton.setVisible(flag);
        m_DownloadImportButton.setVisible(flag);
        m_fromField.setVisible(flag);
        m_IncludeViewerBox.setVisible(flag);
        m_image2dFormatPanel.setVisible(flag);
        m_cadcamButtonsPanel.setVisible(flag);
        m_selectContactBtn.setVisible(flag);
        m_toPanel.setVisible(flag);

        m_titleLabelActions.setVisible(flag);
        m_titleLabelAccount.setVisible(flag);
        m_titleLabelStatus.setVisible(flag);
        m_titleLabelSizeEstimate.setVisible(flag);
        m_titleLabelSize.setVisible(flag);

        m_addImagesButton.setVisible(flag);
    }
}

    private JPanel createElinkExportFormatSelectionButtons() {

        // Builds the 2D image format row; the combo is pinned to its preferred size so the box
        // layout does not widen it.
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        basePanel.setOpaque(false);
        JLabel formatLabel = new JLabel("2D " + ResImg.L_IMAGE_FORMAT + ":");
        formatLabel.setOpaque(false);
        basePanel.add(formatLabel);

        m_ExportFormatCombo = new JComboBox<String>(EXPORT_FORMAT_OPTIONS);
        m_ExportFormatCombo.setOpaque(false);

        // Set preferred size
        Dimension cbs = m_ExportFormatCombo.getPreferredSize();
        m_ExportFormatCombo.setMinimumSize(cbs);
        m_ExportFormatCombo.setMaximumSize(cbs);
        m_ExportFormatCombo.setPreferredSize(cbs);
        m_ExportFormatCombo.setSize(cbs);

        basePanel.add(PanelFactory.createFillerX(4));
        basePanel.add(m_ExportFormatCombo);

        return basePanel;
    }

    /**
     * Create CADCAM Data Export Options Panel
     */
    private JPanel createCadCamSelectionButtons() {
        // Builds the case-format row; the combo starts disabled and every selection change
        // re-estimates the package size.
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        basePanel.setOpaque(false);
        JLabel formatLabel = new JLabel(ResBase.L_CASE_FORMAT + ":");
        formatLabel.setOpaque(false);
        basePanel.add(formatLabel);
        m_CadCamExportOptionsCombo = new JComboBox<String>(CADCAM_EXPORT_OPTIONS);
        m_CadCamExportOptionsCombo.setOpaque(false);
        m_CadCamExportOptionsCombo.setEnabled(false);


        // Set preferred size
        Dimension cbs = m_CadCamExportOptionsCombo.getPreferredSize();
        m_CadCamExportOptionsCombo.setMinimumSize(cbs);
        m_CadCamExportOptionsCombo.setMaximumSize(cbs);
        m_CadCamExportOptionsCombo.setPreferredSize(cbs);
        m_CadCamExportOptionsCombo.setSize(cbs);

        m_CadCamExportOptionsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCadcamSelectionChanged();
            }
        });

        basePanel.add(PanelFactory.createFillerX(4));
        basePanel.add(m_CadCamExportOptionsCombo);

        return basePanel;
    }

    /**
     * Create SD Data Export Options Panel (for 2D Image)
     */
    private JPanel createSDselectionButtons() {
        // Builds the SD export row; only SD standalone starts with the combo enabled.
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        basePanel.setOpaque(false);
        JLabel formatLabel = new JLabel(ResBase.L_SD_EXPORT_TYPE + ":");
        formatLabel.setOpaque(false);
        basePanel.add(formatLabel);

        if (UITools.isSmileDesignStandalone()) {
            m_SDExportOptionsCombo = new JComboBox<String>(SD_EXPORT_OPTIONS_SD_ONLY);

            // in case of SD Project we allow the export option selection by default -> call the changed callback to update the state
            m_SDExportOptionsCombo.setEnabled(true);
            // Starts updateSizeFields; m_CadCamExportOptionsCombo, which that thread reads, is
            // created before this method runs.
            onSDSelectionChanged();
        } else {
            m_SDExportOptionsCombo = new JComboBox<String>(SD_EXPORT_OPTIONS);

            // in case of Normal Patient we need to have it disabled by default
            m_SDExportOptionsCombo.setEnabled(false);
        }

        m_SDExportOptionsCombo.setOpaque(false);

        // Set preferred size
        Dimension cbs = m_SDExportOptionsCombo.getPreferredSize();
        m_SDExportOptionsCombo.setMinimumSize(cbs);
        m_SDExportOptionsCombo.setMaximumSize(cbs);
        m_SDExportOptionsCombo.setPreferredSize(cbs);
        m_SDExportOptionsCombo.setSize(cbs);

        m_SDExportOptionsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               onSDSelectionChanged();
            }
        });

        basePanel.add(PanelFactory.createFillerX(4));
        basePanel.add(m_SDExportOptionsCombo);

        return basePanel;
    }

    // The send button is 60x70 to fit the icon above the text; cancel is 60x30.
    Dimension SEND_BUTTON_DIMS = new Dimension(60, 70);

    Dimension SMALL_BUTTON_DIMS = new Dimension(60, 30);
    private JPanel createSendButtonsPanel() {

        // Builds the send and cancel buttons stacked on the right; send hands the choice of
        // reverse charging to the manager.
        m_SendButton = new JButton(ResBase.L_SEND);
        m_SendButton.setMinimumSize(SEND_BUTTON_DIMS);
        m_SendButton.setMaximumSize(SEND_BUTTON_DIMS);
        m_SendButton.setPreferredSize(SEND_BUTTON_DIMS);
        m_SendButton.setSize(SEND_BUTTON_DIMS);
        m_SendButton.setIcon(ResImg.loadIcon("i_cloud_export.png"));
        m_SendButton.setVerticalTextPosition(AbstractButton.BOTTOM);
        m_SendButton.setHorizontalTextPosition(AbstractButton.CENTER);

        // In the lab application reverse charging is re-checked and selected whenever allowed; the
        // send then asks for reverse charging when the box is selected or for the
        // m_isTruAbutmentExport layout.
        m_SendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (m_isLabApp) {
                    // Runs on the event thread, so the checkbox state is updated before the next
                    // line reads it.
                    CloudCaseView.this.checkReverseCharges();
                    if (m_sendAsReverseCharged.isEnabled()) {
                        m_sendAsReverseCharged.setSelected(true);
                    }
                }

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

        // Glue left of the stacked buttons pushes them right; the 32 px filler keeps a right
        // margin.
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

    // Asks for confirmation with a text depending on reply mode; on Yes it discards the export
    // data, closes with no chain and returns true, otherwise returns false.
    public boolean confirmAndDiscardChanges() {
        int selection = JOptionPane.showConfirmDialog(this,
                m_cloudCaseManager.isReplyMode() ?  ResBase.L_DISCARD_REPLY_WITHOUT_SENDING : ResBase.L_DISCARD_WITHOUT_SENDING,
                ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
        // JOptionPane.OK_OPTION and YES_OPTION are both 0, so this matches the Yes button.
        if (selection == JOptionPane.OK_OPTION) {
            m_cloudCaseManager.tearDownCurrentExportData();
            close(null);
            return true;
        }
        return false;
    }

    // Fetches the contact list on a new thread and hands the same list to this view's popup and to
    // the contacts panel.
    public void updateContactList() {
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

    // Keeps the list, rebuilds the popup with one item per email and re-runs checkReverseCharges,
    // whose result depends on the list.
    public void setContactList(List<CloudContact> contactList) {
        m_contactList = contactList;          // Keep pointer to the contact list

        // Fill the dropdown menu with the contact data for my email list
        m_EmailList.removeAll();              // Removes any previous entries

        ButtonGroup group = new ButtonGroup();

        if (contactList != null) {
            for (CloudContact contact : contactList) {
                if (contact.getStatus() == 3)
                    continue;                                       // Skip contacts with status 3
                String email = contact.getAltEmail();
                JMenuItem item = new JMenuItem(email);
                group.add(item);

                m_EmailList.add(item);
                // All items share m_MenuListener, which appends the item's text to the receiver
                // field.
                item.addActionListener(m_MenuListener);
            }
        }
        checkReverseCharges();  // Setup send as reverse charged checkbox



    }

    boolean m_SendAsEmailLinkOrigValue = false;

    // Both combo callbacks only refresh the size estimate.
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

        // Shown with no parent window; the send button is disabled only while it is visible.
        JOptionPane.showMessageDialog(null,ResBase.ERR_CONNECTION_ERROR,ResBase.L_TALTALOR_ONLINE,JOptionPane.ERROR_MESSAGE);
        if(m_SendButton != null && m_SendButton.isVisible()) {
            m_SendButton.setEnabled(false);
        }


    }

    // Fills the whole view from a chain: switches layout if the requested mode differs, otherwise
    // only re-applies the send options, then fills the case info and the timeline. synchronized
    // keeps two callers from interleaving these rebuilds on one instance.
    @Override
    synchronized public void populateCaseToView(CloudMultiCaseChain multiCaseChain, boolean isViewCaseMode) {

        // Swap the widgets based on whether we are in the view mode or not:
        if(m_isCaseViewMode != isViewCaseMode) {
            // changeViewMode rebuilds every control, and that rebuild applies the send options
            // itself.
            changeViewMode(isViewCaseMode);
        } else {
            setSpecialSendOptionsEnabled();
        }

        populateCaseInfoView(multiCaseChain);
        populateTimelineView(multiCaseChain);


        // The black-and-white checkbox is shown only when sending, outside SD standalone and
        // outside m_isInModelAnalyzerExportMode.
        boolean setBwCompatibilityVisible = !m_isCaseViewMode && !UITools.isSmileDesignStandalone() && !m_isInModelAnalyzerExportMode;

        m_bwCompatibilityCb.setVisible(setBwCompatibilityVisible);
        validate();
        repaint();
    }

     /*
                        Id of the case being shown; receiver updates for any other case are skipped
                         */
    String  currentCaseId = "";

    // Last receiver-update thread started; the reply button waits for it so the reply starts with
    // receivers filled.
    Thread updateReceiversThread = null;

    // Created on the JavaFX thread by exportCase; Platform.runLater runs tasks in the order
    // posted, so it exists before the export thread's progress updates run.
    FxProgressMonitor m_ProgressMonitor;

    // Fills title, sender, receivers, status, action buttons, dates and notes from the chain and
    // rewires the action buttons' listeners for this chain.
    private void populateCaseInfoView(CloudMultiCaseChain multiCaseChain) {
        if (multiCaseChain == null) {
            RxLogWriter.LOG.info("Populate CaseInfo View: case was null");
            return;
        }

        // latestExistingCase falls back to the latest sub-case and then to the oldest, so after
        // the guard below it is never null.
        CCloudCase firstCase = multiCaseChain.getOldestSubCase();
        CCloudCase latestCase = multiCaseChain.getLatestSubCase();
        CCloudCase latestExistingCaseTest = multiCaseChain.getLatestExistingSubCase();
        CCloudCase latestExistingCase = latestExistingCaseTest != null ? latestExistingCaseTest : latestCase != null ? latestCase : firstCase;

        if (firstCase == null || (latestCase == null && latestExistingCase == null)) {
            return;
        }

        // Recorded so the receiver thread can tell whether the view has moved to another case
        // meanwhile.
        currentCaseId = latestExistingCase != null ? latestExistingCase.getCaseId() : latestCase.getCaseId();
        String dispID = "";
        Person localPerson = latestExistingCase != null ? latestExistingCase.getPatient() : latestCase.getPatient();

        if (localPerson != null) {

            // The global setting picks the ID after the name: 0, the default, the external ID; 1
            // the other ID; any other value the numeric person ID.
            int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);

            if (pidUsage == 0) {

                dispID = localPerson.getExternalID();

            } else if (pidUsage == 1) {

                dispID = localPerson.getOtherID();

            } else {
                dispID = Integer.toString(localPerson.getPersonID());

            }
        }

        // The title is the decoded patient name of the latest sub-case, or of the latest existing
        // one, then ' - ' and the chosen ID.
        String patientNameStr = latestCase != null ? latestCase.getDecPatientName() + " - " + dispID : latestExistingCase.getDecPatientName() + " - " + dispID;
        m_caseInfoPanel.setTitleText(patientNameStr);

        if(latestExistingCase != null) {
            m_fromField.setText(latestExistingCase.getSenderEmail());
        }




        // Receivers are filled on a new thread because generateReceiversListString may fetch them
        // from the cloud.
        updateReceiversThread = new Thread() {
            @Override
            public void run() {
                String currentReceiverText = m_SendToField.getText();


                String receiverEmails = "";

                boolean isReplyMode = !m_isCaseViewMode && m_cloudCaseManager != null &&  m_cloudCaseManager.isReplyMode();

                CCloudCase contactCase = latestExistingCase != null ? latestExistingCase : latestCase;

                // if we in reply mode now, or sendfield is empty we want to update the whole field

                if (isReplyMode || m_isCaseViewMode || currentReceiverText == null || currentReceiverText.isEmpty()) {

                    // In reply or viewing mode, or with an empty field, the list is rebuilt from
                    // the case; otherwise the user's text is kept.
                    receiverEmails = generateReceiversListString(contactCase, isReplyMode);

                } else {
                    receiverEmails = currentReceiverText;
                }

                // The field is written only while currentCaseId still names this case; a later
                // populate for another case changes it, and the stale result is then only logged.
                if (currentCaseId != null && !currentCaseId.isEmpty() && contactCase != null && currentCaseId.equalsIgnoreCase(contactCase.getCaseId())) {


                    setSendToFieldText(receiverEmails);

                } else {
                    RxLogWriter.LOG.debug("Case changed (was:" + currentCaseId + "), not updating receiver field with... " + receiverEmails);
                }
            }
        };
        updateReceiversThread.start();




        // The latest existing sub-case's status text is overridden by that of the last sub-case,
        // in getAllSubCases order, whose internal status is 26, 22 or 30.
        if (latestExistingCase != null) {
            String statusTxt = latestExistingCase.getFileStatusStr();
            for(CCloudCase subCase : multiCaseChain.getAllSubCases()) {
                // A sub-case in one of these internal states overrides the status text
                int internalStatus = subCase.getInternalStatus();
                if(internalStatus == 26 || internalStatus == 22 || internalStatus == 30) {
                    statusTxt = subCase.getFileStatusStr();
                }
            }
            m_caseViewStatusLabel.setText(statusTxt);
        }


        int internalStatus = latestExistingCase != null ? latestExistingCase.getInternalStatus() : latestCase.getInternalStatus();


        if (latestExistingCase != null) {
            // A sent case in internal status 35 gets the retry button instead of download.
            if (latestExistingCase.isSentCase() && internalStatus == 35) {
                // Listeners are removed first because this method runs on every populate while the
                // button stays the same object.
                for(ActionListener actionListener : m_RetryButton.getActionListeners()) {
                    m_RetryButton.removeActionListener(actionListener);
                }


                m_RetryButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {

                        // The status is read again at click time and checked in the thread, so a
                        // case that has left status 35 meanwhile is not retried.
                        Integer istatus = latestExistingCase.getInternalStatus();

                        Thread retryThread = new Thread() {
                            public void run() {


                                if (istatus == 35) {

                                    // Runs on a new thread; the button is hidden after the call
                                    // returns.
                                    m_CloudServices.retryUploadManual(latestExistingCase, 1000L);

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


                // Received cases show the download/import button, enabled for internal statuses
                // 25, 28 and 29; every other status, including 31, 32 and file status 7, leaves it
                // disabled.
                if (latestExistingCase.isReceivingCase()) {
                    m_DownloadImportButton.setVisible(true);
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

                    // internalStatus is captured from this populate: 25 asks for a download, any
                    // other enabled status for import and open.
                    m_DownloadImportButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            boolean download = internalStatus == 25;

                            CloudCaseView.this.onDownloadImportOpen(download, latestExistingCase);
                        }
                    });

                    // In LAB app, we want to have AUTO import active in certain cases
                    if (m_DownloadImportButton.isEnabled() && m_isLabApp && latestExistingCase.getImportAttempts() < 1) {

                        System.err.println("STATUS:" + internalStatus + ":" + latestExistingCase.getImportAttempts());

                        // The attempt counter is raised before starting, so repopulating the same
                        // case does not start the import again; the start is posted to the event
                        // thread.
                        SwingUtilities.invokeLater(() -> {
                            latestExistingCase.setImportAttempts(latestExistingCase.getImportAttempts()+1);
                            boolean download = internalStatus == 25;

                            CloudCaseView.this.onDownloadImportOpen(download, latestExistingCase);
                        });


                    }

                }
            }
        }

        // A missing creation date shows blank placeholder spaces; otherwise the time follows the
        // date.
        String creationDate = firstCase.getCreateDateStr() != null ? firstCase.getCreateDateStr() + " " + firstCase.getCreateTimeStr() : "       ";
        m_creationDate.setText(creationDate);
        String updateDate = latestExistingCase != null ? latestExistingCase.getCreateDateStr() + " " + latestExistingCase.getCreateTimeStr() : "       ";
        m_updatedDate.setText(updateDate);

        String currentDescription = m_NotesTextArea.getText();
        String description = "";
        // While sending, a comment the user has typed survives repopulation; otherwise the latest
        // sub-case's description is shown, or an empty string.
        if (!m_isCaseViewMode && currentDescription != null && !currentDescription.isEmpty()) {
            description = currentDescription;
        } else {
            description = latestCase != null ? latestCase.getDecDescription() : "";
        }
        m_NotesTextArea.setText(description);

        // Listeners from the previous populate are removed so each click runs once and uses the
        // current chain.
        if (m_openPatientBtn.getActionListeners() != null) {
            for(ActionListener actionListener : m_openPatientBtn.getActionListeners()) {
                m_openPatientBtn.removeActionListener(actionListener);
            }
        }

        m_openPatientBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // Opens the patient of the oldest sub-case; without one only a log line is
                // written.
                CPatient cpatient = firstCase.getCPatient();

                if (cpatient != null) {
                    RxLogWriter.LOG.debug("Opening patient " + cpatient.getLastName());
                    m_cloudInputHandler.openPatient(cpatient);
                } else {
                    RxLogWriter.LOG.info("Not able to open patient (NA)!");
                }
            }
        });
        m_openPatientBtn.setEnabled(firstCase != null && firstCase.getCPatient() != null);


        if (m_exportCaseBtn.getActionListeners() != null) {
            for(ActionListener actionListener : m_exportCaseBtn.getActionListeners()) {
                m_exportCaseBtn.removeActionListener(actionListener);
            }
        }

        m_exportCaseBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // Exports every sub-case of this chain under the oldest sub-case's patient.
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

                    // replyToCase and the cursor reset run on the event thread once the wait is
                    // over.
                    SwingUtilities.invokeLater(() -> {
                        m_cloudCaseManager.replyToCase();
                        CloudCaseView.this.setCursor(Cursor.getDefaultCursor());
                    });
                });
                waiter.start();



            }
        });
        m_replyCaseBtn.setEnabled(firstCase != null && firstCase.getCPatient() != null);

        // Sizes are recomputed last, after the chain's data is shown.
        updateSizeFields();
    }
     // Writes every sub-case of the chain into a folder named after the patient on a background
     // thread, while a JavaFX progress monitor counts from 0 to 100.
     public void exportCase(CloudMultiCaseChain cloudCase, CCloudCase caseAsCcase) {
          if (cloudCase == null) {
               RxLogWriter.LOG.info("No case to export");
               return;
          }
          // The monitor is created on the JavaFX thread with range 0-1, then widened to 100 and
          // told to pop up at once.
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

          // Each written sub-case adds this step: four sub-cases give 25 each, so progress reads
          // 25, 50, 75 and 100.
          final double step = 100.0 / cloudCase.getAllSubCases().size();

          Thread exportThread = new Thread(() -> {
               try {

                    // Base folder from local setting 1520, otherwise the user's home; the
                    // patient's display name with spaces turned into underscores is appended, so
                    // 'First Last' gives a subfolder 'First_Last'.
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
                              // Truncated to int for the monitor and posted to the JavaFX thread.
                              final int ip = (int) progress;
                              Platform.runLater(() -> m_ProgressMonitor.setProgress(ip));
                         }
               }

                    // The success dialog is shown from the export thread with the output folder
                    // path.
                    JOptionPane.showMessageDialog(
                            m_App.getMainFrame(),
                            outputdir.getAbsolutePath(),
                            ResImg.MSG_EXPORT_SUCCESSFUL,
                            JOptionPane.INFORMATION_MESSAGE);

               } catch (Exception e) {
                    // Any failure shows the exception text; the finally block closes the monitor
                    // on both paths.
                    RxLogWriter.LOG.error(e);
                    JOptionPane.showMessageDialog(
                            m_App.getMainFrame(),
                            "Export Error:" + e,
                            ResBase.L_TALTALOR_ONLINE,
                            JOptionPane.ERROR_MESSAGE);

                    return;
               } finally {
                    Platform.runLater(() -> m_ProgressMonitor.close());
               }
          }
                  );
          exportThread.start();
     }

     // Setting the text fires the document listener, so reverse charges are re-checked.
     @Override
     public void setSendToFieldText(String imteString) {
          m_SendToField.setText(imteString);
     }

     @Override
     public String getSendToFieldText() {
          // Returns an empty string before the field is built.
          return m_SendToField != null? m_SendToField.getText() : "";
     }

     // Builds the '; '-separated receiver text for a case. When moveSenderToReceivers is set and
     // the current user is not the sender, the sender is added and the current user removed, so a
     // reply goes to the sender and the other receivers.
     private String generateReceiversListString(final CCloudCase caseToFillReceivers,
                                                final boolean moveSenderToReceivers) {
          String receiverEmails = "";
          // The latest sub-case of the current chain
          if (caseToFillReceivers != null) {

               // Starts from a HashMap copy of the case's receivers, or an empty map.
               HashMap<String, String> receiverEmailMap = caseToFillReceivers.getCaseReceivers() != null ?
                       new HashMap<>(caseToFillReceivers.getCaseReceivers()) : new HashMap<>();

               // With fewer than two receivers the list is fetched from the cloud and read back
               // from the case.
               if (receiverEmailMap == null || receiverEmailMap.isEmpty()
                       || receiverEmailMap.keySet() == null || receiverEmailMap.size() < 2) {
                    m_cloudCaseManager.fetchCaseReceiversFromCloud(caseToFillReceivers);
                    receiverEmailMap = caseToFillReceivers.getCaseReceivers();
               }

               if (receiverEmailMap != null && receiverEmailMap.keySet() != null) {

                    String currentUserEmail = m_CloudServices.getCurrentUser();
                    if (moveSenderToReceivers && !currentUserEmail.equalsIgnoreCase(caseToFillReceivers.getSenderEmail())) {
                         if (!receiverEmailMap.containsKey(caseToFillReceivers.getSenderEmail())) {
                              // The sender is added with value '0'; only the keys are used below.
                              receiverEmailMap.put(caseToFillReceivers.getSenderEmail(), "0");
                         }
                         //iterate to remove the current user from the Receivers Map
                         Iterator it = receiverEmailMap.entrySet().iterator();
                         // Null keys and the current user, compared case-insensitively, are
                         // removed. Example: sender S sent to U and R, and U replies: the map U,
                         // R, S becomes R, S.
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

                    // Joined with '; '; HashMap order is unspecified, so receivers may appear in
                    // any order.
                    for (String email : receiverEmailMap.keySet()) {
                         if (!receiverEmails.isEmpty()) {
                              receiverEmails += "; ";
                         }
                         receiverEmails += email;
                    }
               }
               // With no receivers left, the case's single receiver email is used.
               if (receiverEmails.isEmpty()) {
                    receiverEmails = caseToFillReceivers.getReceiverEmail();
               }
          }

          return receiverEmails;
     }

     // Runs the handler's download, import or open on a new thread and disables the button at
     // once; the thread re-enables it if the case then has internal status 25, 28 or 29.
     @Override
     public void onDownloadImportOpen(boolean onDownload, CCloudCase caseObj) {

          Thread dlImportOpenThread = new Thread() {
               @Override
               public void run() {
                    m_cloudInputHandler.onDownloadImportOpen(onDownload, caseObj);
                    int internalStatus = caseObj.getInternalStatus();
                    if (
                            internalStatus == 25 || internalStatus == 29
                            || internalStatus == 28) {
                         m_DownloadImportButton.setEnabled(true);
                    }
               }
          };
          dlImportOpenThread.start();
          m_DownloadImportButton.setEnabled(false);
     }

     // Timeline sizes: entries are at least 130 px high and ICON_HEIGHT is 100 - 28 = 72 px, the
     // height of every icon and thumbnail.
     Dimension TIMELINE_DATA_PANEL_DIMS = new Dimension(300, 100);

     Dimension EMPTY_PANEL_DIMS = new Dimension(890, 130);

     // Entry width and height, recomputed by populateTimelineView and read by each
     // CloudTimelineEntry while it is built.
     Dimension m_timelineEntryOuterSize = EMPTY_PANEL_DIMS;

     // Each icon button is 120x72, and addImageEntryToPanel counts 120 px per button.
     Dimension TIMELINE_BUTTON_DIMS = new Dimension(120, 72);

     final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;

     final int TIMELINE_THUMBNAIL_DIVIDER = 10;

     // Rebuilds the timeline rows from the chain, newest multicase first, and restores the scroll
     // position afterwards.
     private void populateTimelineView(CloudMultiCaseChain cloudCaseChain) {
          m_timelineEntryPanel.removeAll();

          Dimension timelineEntryPanelSize = m_caseTimelinePanel.getSize();
          RxLogWriter.LOG.debug("timelineEntryPanelSize: " + timelineEntryPanelSize);

          // Entries are 150 px narrower than the timeline panel and at least 130 px high: a 1040
          // px panel gives 890 px. Before the panel is laid out its width is 0, giving -150.
          m_timelineEntryOuterSize = new Dimension(
                  (int) timelineEntryPanelSize.getWidth() - 150,
                  (int) EMPTY_PANEL_DIMS.getHeight()
          );

          // Saved before the rebuild and restored through invokeLater once the new rows are laid
          // out.
          final int scrollpaneVal = m_timelineScrollPane != null ? m_timelineScrollPane.getVerticalScrollBar().getValue() : 0;

          if (cloudCaseChain != null) {
               ArrayList<CCloudMultiCase> reversedMultiCaseList = cloudCaseChain.getOrderedMultiCaseList(true);
               if ((reversedMultiCaseList != null) && !reversedMultiCaseList.isEmpty()) {
                    CCloudCase latestCase = cloudCaseChain.getLatestSubCase();
                    // Date of the latest sub-case, or 'N/A', kept for addNewTimelineEntry to
                    // compare against.
                    m_previousTimeStr = latestCase != null ? latestCase.getCreateDateStr() : "N/A";

                    for (int i = 0; i < reversedMultiCaseList.size(); i++) {
                         CCloudMultiCase timelineEntry = reversedMultiCaseList.get(i);
                         ArrayList<CCloudCase> casesPerTimelineEntry = timelineEntry.getOrderedCaseList(true);

                         if ((casesPerTimelineEntry != null) && !casesPerTimelineEntry.isEmpty()) {
                              // The first row is the latest and the last row the oldest; the
                              // visualizer leaves out the connector above the latest and below the
                              // oldest.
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

     // Adds one row for a multicase's sub-cases, either at the end or, with moveToFirst, at the
     // top by re-adding the existing rows after it.
     public void addNewTimelineEntry(ArrayList<CCloudCase> casesPerTimelineEntry, boolean moveToFirst,
                                     boolean isLatestCase, // first case in timeline
                                     boolean isOldestCase) {

          CCloudCase caseZero = (casesPerTimelineEntry != null) && !casesPerTimelineEntry.isEmpty()
                  ? casesPerTimelineEntry.get(0) : null;
          String dateStr = caseZero != null ? caseZero.getCreateDateStr() : "N/A";

          if (dateStr != null && !dateStr.isEmpty() && !dateStr.equalsIgnoreCase(m_previousTimeStr)) {
               dateStr = m_previousTimeStr;
          }

          // A row is the user's own when the sender email matches the current user's, trimmed and
          // case-insensitive, or when the sender is unknown; otherwise it is someone else's, which
          // changes its colours.
          int caseOwnerIndication = CASE_OWNER_OTHER;

          String currentUserEmail = m_CloudServices.getCurrentUser();
          String caseUserEmail = caseZero != null ? caseZero.getSenderEmail() : null;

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

     // CloudTimelineEntry compares ownerIndication with the literal 0 rather than with this
     // constant.
     final int CASE_OWNER_SELF = 0;

     final int CASE_OWNER_OTHER = 1;

     // Places the date and connectors on the left and the entry box on the right; the connector
     // heights come from the entry's computed height, so the entry must be built first.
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

     // Size of the date label; the connector panels share its width.
     static final Dimension DATE_TIME_PANEL_DIM = new Dimension(110, 30);

     // builds the date/time label with the vertical timeline connectors above and below it
     private JPanel createTimeLineVisualizerPanel(String date, String time, boolean isLatestCase,
                                                  boolean isOldestCase, int elementHeight) {
          JPanel timelineVisualizerPanelOuter = PanelFactory.createEmptyPanel(0);
          timelineVisualizerPanelOuter.setOpaque(false);

          // Both date and time null mean a case not yet created and show the new-case label;
          // otherwise a missing part becomes empty.
          String dateTimeStr = ResBase.L_NEW_CASE;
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
          // Example: a 130 px entry gives 50 px connectors above and below the 30 px date label.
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
          // A filler of 110 / 2 + 5 = 60 px puts the line near the middle of the date column.
          upper.add(PanelFactory.createFillerX(DATE_TIME_PANEL_DIM.width / 2 + 5));
          // No line above the latest entry and none below the oldest, so the line stops at both
          // ends.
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

     // Builds a grey thumbnail from the middle slice of a 3D volume, fetching a preview image when
     // the raw volume is empty; returns null when no usable data exists.
     private ImageIcon generate3dThumbnail(ImageIcon imIcon, CImage cimage) {
          if (cimage == null) {
               return null;
          }
          CImage prevImage = null;
          RawImage rawImage = cimage.getRawImage();

          // Without pixel dimensions the database preview is tried with argument -1; failures are
          // logged and lead to a null result below.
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
               // sel = max - max / 2: 9 frames give 8 - 4 = 4, 10 frames 9 - 4 = 5, and 0 frames
               // -1 - 0 = -1, which the checks below clamp to 0.
               int midval = max / 2;
               int sel = max - midval;

               if (sel >= rawImage.getNumFrames()) {
                    sel = rawImage.getNumFrames() - 1;
               }
               if (sel < 0) {
                    sel = 0;
               }

               // A missing slice falls back to frame 0.
               if (rawImage.getData16()[sel] != null) {
                    rdata16 = rawImage.getData16()[sel];
               }

               // An empty slice array still yields a buffer of width x height bytes.
               int bblen = rdata16.length;
               if (bblen < 1) {
                    bblen = (rawImage.getWidth() * rawImage.getHeight());
               }

               // The buffer holds height extra bytes beyond the pixel count.
               byte buf[] = new byte[bblen + rawImage.getHeight()];

               // map the 16-bit values to 8-bit grey levels
               for (int i = 0; i < rdata16.length; ++i) {
                    // Negative values are raised by 1000, then divided by 15 and capped at 255:
                    // 1500 gives 100, 4000 gives 255, -200 gives 53.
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
                    // Scaled to ICON_HEIGHT: a 400 px high slice is scaled by 72 / 400 = 0.18.
                    double scale = ICON_HEIGHT / (double) bufIm.getHeight();
                    bufIm = ImageTools.scaleImage(bufIm, scale, 2);
                    thumbnailIcon = new ImageIcon(bufIm);
               }

               return thumbnailIcon;
          }
          RxLogWriter.LOG.info("failed to generate 3D preview");

          return null;
     }
	private ImageIcon getImageThumbnail(ImageIcon imIcon, CImage cimage) {
		
		// Wraps the image for the decoded-image overload.
		CDecodedImage cdimage = new CDecodedImage(cimage);
		return getImageThumbnail(imIcon, cdimage);
		
	}

	// Returns a 72 px high thumbnail of an image, or null so the caller shows its generic icon.
	private ImageIcon getImageThumbnail(ImageIcon imIcon, CDecodedImage cdimage) {


		BufferedImage thumbnailImage = null;
		   		
		   		// With neither pixel array nor transfer image, the manager first generates a
		   		// thumbnail into the image.
		   		if((cdimage.getCImage().getArrImage()==null || cdimage.getCImage().getArrImage().length<1) 
		   		&& cdimage.getCImage().getTransferImage()==null)
		   		   	m_cloudCaseManager.generateThumbnailCImage(cdimage.getCImage());
		   		   	
		   		// Decodes unless already decoded or of image type 9; decode failures are logged
		   		// and the display image below may then be null.
		   		if(cdimage.getOrigImage() == null && cdimage.getImageType()!=9)
		   		
		   		try {
		                cdimage.decode(false);
		            }
		            catch(Exception e1) {
		                RxLogWriter.LOG.info("Error decoding thumbnail image: "+e1.getMessage());
		                RxLogWriter.LOG.error(e1);
		            }
		                
		    	
		    	double scale;
		   		BufferedImage dispImage = cdimage.getDisplayImage(true);
		    	if(dispImage!=null) {
		    		 		
		    		scale = ICON_HEIGHT / dispImage.getHeight();
		    		thumbnailImage = ImageTools.scaleImage(dispImage, scale, 2);		    			
		    	}	    	

		   		
		   		ImageIcon thumbnailIcon = null;
		   		if(thumbnailImage!=null)
		   			thumbnailIcon = new ImageIcon(thumbnailImage);	

		   		return thumbnailIcon;
		   		
		
	}

	// Returns the receivers to send to. With warnIfMissing, an empty field or any invalid address
	// shows an error and yields an empty array; without it, invalid addresses are returned as
	// typed.
	@Override
	public String[] getReceiverEmails(boolean warnIfMissing) {
		String[] receiverEmailsTrimmed = new String[0];
		
		// The m_isTruAbutmentExport layout always sends to the address from a global setting and
		// ignores the field.
		if(m_isTruAbutmentExport) {
			String truAbutmentReceiverEmail = RxSettings.getGS(RxSettings.KEY_GS_CLOUD_TRUABUT_EMAIL, "lab@milling-partner.example");
			receiverEmailsTrimmed = new String[1];
			receiverEmailsTrimmed[0] = truAbutmentReceiverEmail;
			return receiverEmailsTrimmed;
		}
			
		try {
			
			String receiverEmails = m_SendToField.getText();
			receiverEmailsTrimmed = splitReceiverEmails(receiverEmails);			
			List<String> unEligibleEmails = validateEmails(receiverEmailsTrimmed);			
			
			if(warnIfMissing) {
				
				if(receiverEmails.isEmpty()) {
					
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.ERR_RECEIVER_ADDRESS_IS_MISSING, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.info("Set the cloud receiver ID (email address)\n");
					receiverEmailsTrimmed = new String[0];
					
				}					
				

				// All invalid addresses are listed together in one HTML message.
				if (unEligibleEmails!=null && !unEligibleEmails.isEmpty()) {
					String unEligibleEmailsMsg = "<html>" + ResBase.MSG_ENSURE_EMAILS_CORRECT_FORMAT + ":<br/>"; 
					for(String uneligibleEmail : unEligibleEmails) {
						unEligibleEmailsMsg += uneligibleEmail + "<br/>";
					}					
					unEligibleEmailsMsg += "</html>";
					
					JOptionPane.showMessageDialog(m_App.getMainFrame(), unEligibleEmailsMsg, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.info(unEligibleEmailsMsg);
					receiverEmailsTrimmed = new String[0];
				}
					
			}
					
		}
		catch(Exception E1) {

			// A failure, such as the field not yet built, is logged and the value assigned so far
			// is returned.
			RxLogWriter.LOG.info("Error while fetching case receivers info: "+E1.getMessage());
			RxLogWriter.LOG.catching(E1);
		}
	
		return receiverEmailsTrimmed;
	}

	private List<String> validateEmails(String[] receiverEmailsTrimmed) {
		ArrayList<String> uneligibleEmails = new ArrayList<String>();			
		for(String email : receiverEmailsTrimmed) {
			if(email!=null && ! email.isEmpty()) {
				String[] emailParts = email.split("@");
				if (! email.contains("@") || emailParts.length < 2 || emailParts.length > 2 || emailParts[1].contains(".") == false) {						
					uneligibleEmails.add(email);
				}
			}
		}
		return uneligibleEmails;
	}

	// Saves new or changed contacts in the background, then disposes the sender dialog and asks
	// the manager to open the case view for the given chain, which confirmAndDiscardChanges passes
	// as null.
	@Override
	public void close(final CloudMultiCaseChain multiCaseChain) {
		
		Thread contactUpdThread = new Thread(new Runnable(){
			@Override
			public void run() {
				String sendAddresses = m_SendToField.getText();
				String[] emails = splitReceiverEmails(sendAddresses);
				
				// Changed contacts are saved inside the loop over addresses, so with no address in
				// the field none are saved.
				for(String sendAddress: emails) {
					
					boolean addressAlreadyInContacts = false;
					
					if (m_contactList != null) {
						for(CloudContact contact : m_contactList) {
							if (sendAddress != null && contact.getAltEmail() != null && contact.getAltEmail().equalsIgnoreCase(sendAddress))
								addressAlreadyInContacts = true;
							
							if (contact.isDirty()) {
								RxLogWriter.LOG.debug("Updating contact " + sendAddress);
								m_CloudServices.setOrUpdateContact(contact.getAltName(), contact.getAltEmail(), contact.getAltCompany(), contact.getAltCity(), contact.getStatus());
							}
						}
					}
					
					
					// An address longer than 2 characters and not among the contacts is saved as a
					// new contact with status 1.
					if (sendAddress != null && sendAddress.length() > 2 && addressAlreadyInContacts == false) {
						RxLogWriter.LOG.debug("Adding new contact " + sendAddress);
						m_CloudServices.setOrUpdateContact(null, sendAddress, null, null, 1);	
					}
				}
			}
		});
		contactUpdThread.start();

		
		// Only m_isInModelAnalyzerExportMode discards the export data here.
		if(m_isInModelAnalyzerExportMode) {
			m_cloudCaseManager.tearDownCurrentExportData();
		}
		
		
		if(m_cloudSenderDlg != null)		
			m_cloudSenderDlg.dispose();
		
		if(m_cloudCaseManager != null) 
			m_cloudCaseManager.openCaseView(multiCaseChain, false);

	}

	// Shows a three-line warning; this method changes no control state.
	@Override
	public void showOrderNotValid() {
		RxLogWriter.LOG.info("Order of this cloud account is not active, disabling cloud send...\n");		
		JOptionPane.showMessageDialog(this.m_App.getMainFrame(), 
				"<html>"+ResBase.MSG_ORDER_NOT_VALID_LINE1+"<br />"+ 
				ResBase.MSG_ORDER_NOT_VALID_LINE2 +"<br />"+ 
				ResBase.MSG_ORDER_NOT_VALID_LINE3 +"</html>",
				ResBase.L_TALTALOR_ONLINE,
				JOptionPane.WARNING_MESSAGE
				);
		this.validate();
	}

	// Same form as showOrderNotValid, for a full account.
	public void showAccountSpaceFull() {
	
		RxLogWriter.LOG.info("Account space full, disabling cloud send temporarily...\n");
		JOptionPane.showMessageDialog(this.m_App.getMainFrame(), 
										"<html>"+ 
										ResBase.MSG_ORDER_ORDER_FULL_LINE1+"<br />"+
										ResBase.MSG_ORDER_ORDER_FULL_LINE2+"<br />"+
										ResBase.MSG_ORDER_ORDER_FULL_LINE3+
										"</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE
								);
		this.validate();
	}

	// Recomputes both size labels on a new thread; synchronized covers only starting the thread,
	// so several computations can run at once and the last to finish sets the labels.
	private synchronized void updateSizeFields() {
		 
		Thread updateSizeFieldThread = new Thread(new Runnable(){
			@Override
			public void run() {

				// Read when the thread starts, so a later combo change is picked up by its own
				// computation.
				String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
				CloudMultiCaseChain cloudMultiCaseChain = null;
				
				if(m_cloudCaseManager!=null) {
					  cloudMultiCaseChain = m_cloudCaseManager.getCurrentCaseChain();
				}
				else
					RxLogWriter.LOG.info("Cloud case mngr was not initialized yet");
				
				// Without a chain both labels are cleared on the event thread; if they do not
				// exist yet it retries up to 10 times 200 ms apart, sleeping on that thread.
				if(cloudMultiCaseChain == null) {

						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								int updatedIter = 0;
								final int iter_max = 10;
								do {							
								
									if(m_NewCaseSizeField != null && m_IncomingAndTotalSizeField != null) {
										m_NewCaseSizeField.setText("");
										m_IncomingAndTotalSizeField.setText("");
										
										m_NewCaseSizeField.validate();
										m_IncomingAndTotalSizeField.validate();
										updatedIter = iter_max;
									}
									else {
										updatedIter++;
										
										try {Thread.sleep(200);}
										catch (InterruptedException e){RxLogWriter.LOG.catching(e);}
									}
								
								} while(updatedIter < iter_max);
							}
						});
						return;
					}
								


					
					CCloudCase latestExistingCase = cloudMultiCaseChain.getLatestExistingSubCase();
					
					
					// Must run before the size getters below, which read what these two calls
					// compute.
					m_cloudCaseManager.defineUpdateCasesUnderActiveMultiCase();
					cloudMultiCaseChain.calculateAllContentSizes(m_ImagingProxy);
    			
					long unloadedSizeBytes = cloudMultiCaseChain.getUnloadedSize();					

					long newPackageNonIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageNonIncrementalEstimation();
					long newPackageIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageIncrementalEstimation();
					long newCadCamNativeCasePackageSizeBytes = cloudMultiCaseChain.getNewCadCamNativeCasePackageEstimation();
					long newCadCamLabFilesPackageSizeBytes = cloudMultiCaseChain.getNewCadCamLabFilesPackageEstimation();
					long newCadCam3ShapePackageSizeBytes = cloudMultiCaseChain.getNewCadCam3ShapePackageEstimation();
					long newCadCamOnlySTLsPackageSizeBytes = cloudMultiCaseChain.getNewCadCamOnlySTLsPackageEstimation();

			    	
			    	boolean isReplyMode = (m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false);
					
			    	
					// The full estimate is used unless replying with the black-and-white box
					// unchecked, which uses the incremental estimate.
					long newCaseSize = (
										(m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected()) || (isReplyMode == false) 
										? 
										newPackageNonIncrementalSizeBytes
										: 
										newPackageIncrementalSizeBytes
										 )
										 ;
					
					
					// Adds the estimate for the selected CADCAM format; with the default
					// native-case item the native estimate is added.
					if(cadCamOptionSel!=null) {
					
						if(cadCamOptionSel.equals(EXPORT_TYPE_STLS)) {
							newCaseSize += newCadCamOnlySTLsPackageSizeBytes;
						}					
						
						if(cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE)) {
							newCaseSize += newCadCamNativeCasePackageSizeBytes;
						}
						else if(cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES) ){
							newCaseSize += newCadCamLabFilesPackageSizeBytes;
						}					
						else if(cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES) ){
							newCaseSize += newCadCam3ShapePackageSizeBytes;
						}					
					}
					
					// extra size added when the viewer is included in the package
					newCaseSize += ((m_IncludeViewerBox!=null&&m_IncludeViewerBox.isSelected()) ? 266034176 : 0 );
					
					// Example: a 5 MB package plus the viewer is 5242880 + 266034176 = 271277056
					// bytes, shown as 258 MB.
					String newCaseSizeStrFinal = createSizeStrWithSuitedUnits(newCaseSize);
					
					String localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes);
				 	

					// For a positive size and statuses other than 32 and 37, statuses 25, 26 and
					// 27 add the 'available' suffix and 33 shows 0 available; every other case
					// shows the plain size.
					if(unloadedSizeBytes > 0 && latestExistingCase!=null && latestExistingCase.getInternalStatus()!=32 && (latestExistingCase.getInternalStatus()!=37)) {
						
						if((latestExistingCase.getInternalStatus()==25 || latestExistingCase.getInternalStatus()==27 || latestExistingCase.getInternalStatus()==26)){
							localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes) +" "+ ResBase.L_AVAILABLE;
						}						
						
						
						if((latestExistingCase.getInternalStatus()==33)){
							localSizeStr = createSizeStrWithSuitedUnits(0) +" "+ ResBase.L_AVAILABLE;							
						}						
						
						
					}
					
					final String localSizeStrFinal = localSizeStr;
					
					
					cloudMultiCaseChain.getLatestSubCase();
					
					// Both labels are set on the event thread.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							if(m_NewCaseSizeField != null) {
								m_NewCaseSizeField.setText(newCaseSizeStrFinal);
								m_NewCaseSizeField.validate();
							}							
							if(m_IncomingAndTotalSizeField != null) {
								m_IncomingAndTotalSizeField.setText(localSizeStrFinal);
								m_IncomingAndTotalSizeField.validate();
							}
						}
					});		    		
    		}
		});
		updateSizeFieldThread.start();
	}

	// Integer units with inclusive limits: 1024 shows 1024 bytes, 1025 shows 1 KB, 1048576 shows
	// 1024 KB, and 1048577 and 1572864 both show 1 MB.
	private String createSizeStrWithSuitedUnits(long sizeBytes) {
		String sizeStr = ""; 
		if(sizeBytes <= 1024) {
			sizeStr = Long.toString(sizeBytes) + " " + ResBase.L_BYTES;
		}
		else if(sizeBytes <= 1024*1024) {
			sizeStr = Long.toString(sizeBytes/1024) + " " + ResBase.L_KB;
		}
		else {
			sizeStr = Long.toString((sizeBytes/1024)/1024) + " " + ResBase.L_MB;
		}
		return sizeStr;
	}

	@Override
	public void setInitialFocus()
	{
		// Has an effect only after the receiver field is built.
		if(m_SendToField != null)
			this.m_SendToField.requestFocusInWindow();
	}

	// Static entry point; showCloudError reads no instance state, so a throwaway view is enough.
	public static void showCloudErrorSt(int nRes) {
		
		CloudCaseView instance = new CloudCaseView();
		instance.showCloudError(nRes);

	}

	// Maps upload result codes to messages: 500 and 503 as server errors, -11 and -12 as package
	// creation and upload failures; any other code goes to showGeneralCloudError.
	@Override
	public void showCloudError(int nRes) {
		
		// Local copies hide the class constants of the same names.
		String HTML_BEGIN = "<html>";
		String HTML_END =  "</html>";
		String HTML_BR = "<br />"; 
		
		if(nRes == 500) {
	    	JOptionPane.showMessageDialog(
										  null, 
										 new StringBuilder().append(HTML_BEGIN)
				 .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
				 .append(ResBase.E_SERVER_UNABLE_TO_PROCESS).append(" (").append(Integer.toString(nRes)).append("). ")
				 .append(ResBase.L_TRY_AGAIN_LATER).append(HTML_BR)
				 .toString(), 
				 ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	    	RxLogWriter.LOG.info("Cloud: Upload failed. Internal server error "+nRes);
	    	
	    }
	    else if(nRes == 503) {
	    	JOptionPane.showMessageDialog(
						    			  null, 
										  new StringBuilder().append(HTML_BEGIN)
										  .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
										  .append(ResBase.E_CLOUD_SERVER_NOT_REACHED).append(" (").append(RxText.E_ERROR).append(" ").append(Integer.toString(nRes)).append(").").append(HTML_BR)
										  .append(ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS).append(HTML_END)
										  .toString(), 
										 ResBase.L_TALTALOR_ONLINE,
										 JOptionPane.ERROR_MESSAGE);
	    	RxLogWriter.LOG.info("Cloud: Upload failed. Service unavailable "+nRes);
	    	
	    }
		else if(nRes == -11) {
			JOptionPane.showMessageDialog(
					  null, 
					  new StringBuilder().append(HTML_BEGIN)
					  .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
					  .append("Error during Cloud package creation. Please try again.").append(HTML_END)
					  .toString(), 
					 ResBase.L_TALTALOR_ONLINE,
					 JOptionPane.ERROR_MESSAGE);

			
			RxLogWriter.LOG.info("Error during Cloud package creation. "+nRes);
		}
		else if(nRes == -12) {
			JOptionPane.showMessageDialog(
					  null, 
					  new StringBuilder().append(HTML_BEGIN)
					  .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
					  .append("Error occurred during Cloud upload. Please try again.").append(HTML_END)
					  .toString(), 
					 ResBase.L_TALTALOR_ONLINE,
					 JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.info("Undetermined error occurred during Cloud export. "+nRes);
		}
		else {
			showGeneralCloudError(nRes);
		}		
		
	}
    // Static dialog with no parent window, usable without a view.
    public static void showCloudActionsNotEnabled() {
	JOptionPane.showMessageDialog(null, 
		"<html>" + ResBase.MSG_CLOUD_SERVICES_TEMP_UNAVAILABLE + "<br />" + ResBase.L_TRY_AGAIN_LATER + "</html>", 
		ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
    }

    // Maps a login result code to a dialog: 307, 401 wrong credentials, 403 server denied, 500,
    // 503 unreachable server, otherwise a generic login failure with the code; each case is also
    // logged.
    public static void showGeneralCloudError(int retCode) {
	final String HTML_BEGIN = "<html>";
	final String HTML_END = "</html>";
	final String HTML_BR = "<br />";
	
	// 307 = temporary redirect, server under maintenance
	if (retCode == 307){
	    JOptionPane.showMessageDialog(
		    null, 
		    ResBase.L_SERVER_UNDER_MAINTENANCE + ". " + 
		    ResBase.L_CHECK_TALTALOR_ONLINE + ".",
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	    
	}
	else if (retCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
	    JOptionPane.showMessageDialog(
		    null, 
		    RxText.E_LOGIN_FAILED + ". " + 
		    ResBase.L_WRONG_CREDENTIALS,
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	}
	else if (retCode == HttpURLConnection.HTTP_FORBIDDEN){
	    JOptionPane.showMessageDialog(
		    null, 
		    new StringBuilder().append(HTML_BEGIN).
		    		append(RxText.E_LOGIN_FAILED).append(". ").
		    		append(ResBase.L_SERVER_DENIED).append(" (").append(retCode).append(").").
		    		append(HTML_BR).
		    		append(ResBase.L_CHECK_SERVER_AND_PORT).append(".").
		    		append(HTML_END).toString(),
		    		ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	}
	else if (retCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
	    JOptionPane.showMessageDialog(
		    null, 
		    ResBase.E_SERVER_UNABLE_TO_PROCESS + " " +
		    "(" + Integer.toString(retCode) + "). " + 
		    ResBase.L_TRY_AGAIN_LATER,
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Internal server error " + retCode);
	}
	else if (retCode == HttpURLConnection.HTTP_UNAVAILABLE){
	    JOptionPane.showMessageDialog(
		    null, 
		    new StringBuilder().append(HTML_BEGIN).
		    		append(ResBase.E_CLOUD_SERVER_NOT_REACHED).append(" ").
		    		append("(").append(RxText.E_ERROR).append(" ").append(Integer.toString(retCode)).append(")").append(".").
		    		append(HTML_BR).append(ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS).
		    		append(HTML_END).toString(),
		    		ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Service unavailable " + retCode);
	}
	else {
	    JOptionPane.showMessageDialog(
		    null, 
		    RxText.E_LOGIN_FAILED + " " +
		    "(" + RxText.E_ERROR + " " + Integer.toString(retCode) + ")",
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	}
    }

    // Shows the 'case uploaded' note on a new thread unless the user's stored preference hides it,
    // then stores the 'don't show again' choice.
    @Override
    public void populateSendingProgPanel(CCloudMultiCase cloudMultiCase) {
	Thread infoThread = new Thread(new Runnable() {
	    
	    @Override
	    public void run() {
		String HIDE_CASE_SENT_INFO = "Romexis.Cloud.HideCaseSentInfo";
		// The node name is the class name of this anonymous Runnable followed by the user's person
		// ID, or '0' without a user, so the choice is kept per user.
		String prefNamePerUser = this.getClass().getName() + (m_CUser != null ? "" + m_CUser.getPersonID() : "0");
		Preferences prefs = Preferences.userRoot().node(prefNamePerUser);

		//check if message is to be shown or not
		String hideBooleanStr = prefs.get(HIDE_CASE_SENT_INFO, Boolean.toString(true));
		Boolean hideBooleanSelection = Boolean.parseBoolean(hideBooleanStr);
		JCheckBox dontShowThisCB = new JCheckBox(" " + ResBase.MSG_DONT_SHOW_DLG_NEXT_TIME);
		dontShowThisCB.setOpaque(false);
		if(hideBooleanSelection == false){
		    try{
			// Waits 200 ms before showing the note.
			Thread.sleep(200);
		    }
		    catch(InterruptedException e){
			RxLogWriter.LOG.catching(e);
		    }


		    String caseUploadedLabel = "<html>" + ResBase.MSG_CASE_UPLOADED + "<br />" + ResBase.MSG_MONITOR_PROCESS + "</html>";

		    JPanel infoPanel = PanelFactory.createEmptyPanel(1);
		    infoPanel.setFont(JOptionPane.getRootFrame().getFont());

		    JLabel textlabel = new JLabel(caseUploadedLabel);
		    // SD standalone replaces the monitoring hint with a note that the dialog may be
		    // closed.
		    if (UITools.isSmileDesignStandalone()) {
			textlabel = new JLabel("<html>" + ResBase.MSG_CASE_UPLOADED + "<br />" + ResBase.MSG_YOU_MAY_CLOSE_DIALOG);
		    }

		    infoPanel.add(PanelFactory.createFillerY(5));
		    infoPanel.add(textlabel);
		    infoPanel.add(PanelFactory.createFillerY(7));
		    infoPanel.add(dontShowThisCB);

		    try{
			JOptionPane.showMessageDialog(null, infoPanel, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
		    } catch (Exception err){
			RxLogWriter.LOG.info("Failed to show 'Case sent' dialog... " + err.getMessage());
		    }

		    // Leaving the box unchecked stores false, so the note shows again next time.
		    boolean isSelected = dontShowThisCB.isSelected();
		    prefs.put(HIDE_CASE_SENT_INFO, Boolean.toString(isSelected));

		}
	    }
	});
	
	infoThread.start();
    }

    @Override
    public void showQuotaExceeded() {
	JOptionPane.showMessageDialog(m_Frame, ResBase.L_CLOUD_QUOTA_EXCEEDED, ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void showReceiverInactive(String receiverEmail) {
	JOptionPane.showMessageDialog(m_Frame, 
	"<html>" + receiverEmail + "<br />" + ResBase.MSG_RECEIVER_INACTIVE + "</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void showReceiverQuotaExceeded(String receiverEmail) {
	JOptionPane.showMessageDialog(m_Frame, 
		"<html>" + 
		receiverEmail + "<br />" +
		ResBase.MSG_RECEIVER_QUOTA_EXCEEDED + "<br />" +  
		ResBase.MSG_CAN_STILL_SEND + 
		"</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void showNoApprovalToExport() {
	JOptionPane.showMessageDialog(m_Frame, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void showCloudAccountMissing(String receiverEmail) {
	// The resource's own html tags are removed so it can sit inside the new html block.
	String msgBase = ResBase.ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING.replace("<html>", ""); 
	msgBase = msgBase.replace("</html>", "");
	
	JOptionPane.showMessageDialog(m_Frame, "<html>" + receiverEmail + "<br />" + msgBase + "</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void showCaseExportFailed(int nRet) {
	JOptionPane.showMessageDialog(m_Frame, ResBase.ERR_UPLOAD_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(nRet) + ")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
    }

    boolean m_newCaseContainsModelAnalyzer = false;

    // Derives content flags from the multicase being built, then refreshes sizes and options and
    // repopulates the view; a null chain ends on the welcome screen.
    @Override
    public void updateCaseRelatedGUIComponents(CloudMultiCaseChain cloudMultiCaseChain) {
	boolean contains3d = false; 
	boolean containsSD = false;
	boolean containsCADCAM = false;
	boolean containsMA = false;
	
	if(cloudMultiCaseChain != null){
	    CCloudMultiCase latestMultiCase = cloudMultiCaseChain.getLatestMulticase();

	    // Only a multicase still being built is inspected; otherwise all flags stay false, which
	    // hides the SD and CADCAM rows and allows mobile sending.
	    if(latestMultiCase != null && latestMultiCase.isBeingBuilt()){
		ArrayList<CCloudCase> cloudCases = latestMultiCase.getSubCases();
		if(cloudCases != null && !cloudCases.isEmpty()){
		    for(CCloudCase cloudCase : cloudCases){
                        // A sub-case counts as 3D with 3D data or content, any surface model, or a
                        // 3D image.
                        contains3d = contains3d         || cloudCase.has3dData() 
                                                        || cloudCase.has3dContent() 
                                                        || 	
                                                        (
                                                        cloudCase.getSurfaceModels() != null && 
                                                        !cloudCase.getSurfaceModels().isEmpty()
                                                        ) ||
                                                        (
                                                        cloudCase.getImage3D() != null
                                                        );
                        containsSD = containsSD         || cloudCase.isSmileDesignCase();
                        containsCADCAM = containsCADCAM || cloudCase.isCadcamCase();
                        containsMA = containsMA         || cloudCase.isModelAnalyzerCase();
		    }
		}
	    }
	}
	
	m_newCaseContains3D = contains3d;
	m_newCaseContainsSD = containsSD;
	m_newCaseContainsCADCAM = containsCADCAM;
	m_newCaseContainsModelAnalyzer = containsMA;
	
	// setSpecialSendOptionsEnabled reads the flags just set, and populateCaseToView keeps the
	// current mode.
	updateSizeFields();
	setSpecialSendOptionsEnabled();
	populateCaseToView(cloudMultiCaseChain, m_isCaseViewMode);
	
	// The welcome screen replaces what populateCaseToView has just built.
	if(cloudMultiCaseChain == null){
	    showWelcomeScreen();
	}
    }

    @Override
    public String getNotesAreaText(){
	if(m_NotesTextArea != null){
	    return m_NotesTextArea.getText();
	}
	return "";
    }

    // SD standalone counts as email-link sending even though its radios are not shown.
    @Override
    public boolean isSendAsEmailLink() {
	boolean isSDStandalone = UITools.isSmileDesignStandalone();
	return isSDStandalone || (m_SendAsEmailLink != null && m_SendAsEmailLink.isSelected());
    }

    @Override
    public boolean isSendToMRomexis() {
	return m_SendToMobile != null && m_SendToMobile.isSelected();
    }

    // True when the SD combo shows the image-as-shown item and either the email link is chosen or
    // SD standalone is active.
    @Override
    public boolean isSDsendMainImageElink() {
        String sdOptionSel = (String) m_SDExportOptionsCombo.getSelectedItem();
        
	boolean isSDStandalone = UITools.isSmileDesignStandalone();
        return (m_SendAsEmailLink.isSelected() || isSDStandalone) && sdOptionSel.equals(EXPORT_SD_IMAGE_AS_IS);
    }

    // Depends only on the combo, not on the send route.
    @Override
    public boolean isSDsendProjectElink() {
        String sdOptionSel = (String) m_SDExportOptionsCombo.getSelectedItem();
        return sdOptionSel.equals(EXPORT_SD_PROJECT_TO_SD);
    }

    @Override
    public boolean isIncludeViewerBox() {
	return (m_IncludeViewerBox != null && m_IncludeViewerBox.isSelected());
    }

    // Original format applies only to email-link sending.
    public boolean isElinkOriginalFormat(){
	boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
	String image2dFormatOptionSel = (String) m_ExportFormatCombo.getSelectedItem();
	return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_IN_ORIGINAL_FORMAT);
    }

    @Override
    public boolean isSendAsDicom(){
	boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
	String image2dFormatOptionSel = (String) m_ExportFormatCombo.getSelectedItem();
	return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_AS_PROCESSED_DCM);
    }

    // Mobile sending always counts as processed PNG; the email link only with the PNG item.
    @Override
    public boolean isSendAsProcessedPng(){
	String image2dFormatOptionSel = (String) m_ExportFormatCombo.getSelectedItem();
	boolean sendElinkAsPng = image2dFormatOptionSel.equals(SEND_AS_PROCESSED_PNG);
	boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
	boolean sendToMobileSelected = m_SendToMobile.isSelected(); //for mobile "as processed" is the only option
	return sendToMobileSelected || (sendAsElinkSelected && sendElinkAsPng);
    }

    // True on the m_SendToAnotherRomexis route whatever the combo shows, otherwise when the
    // native-case item is selected: email link or mobile with the default item give true, email
    // link with the STL item gives false.
    @Override
    public boolean isSendCadcamCase() {
	String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
	return m_SendToAnotherRomexis.isSelected() || cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE);
    }

    // The lab-file and the other file-format checks apply only to email-link sending.
    @Override
    public boolean isSendOnlyCadcamLabFiles() {
	String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
	return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES);
    }

    @Override
    public boolean isSendOnlyCadcam3ShapeFiles() {
	String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
	return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES);
    }

    // Also registers this view as the handler's parent; a null handler throws here.
    @Override
    public void setInputHandler(ICloudPackageInputHandler cloudInputHandler) {
	m_cloudInputHandler = cloudInputHandler;
	m_cloudInputHandler.setParentView(this);
    }

    @Override
    public boolean isBwCompatibilitySelected() {
	return m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected();
    }

    // Lets the user pick one of the candidate persons; returns the selected patient only after OK,
    // otherwise null.
    @Override
    public CPatient selectExistingPatient(
	    LinkedList<Person> possibleReceiverss) {
	PatientSelectionDlg patientSelectionDlg = 
		new PatientSelectionDlg(m_Frame, m_App.getResourceProxy(), true);
	
	patientSelectionDlg.setTableData(possibleReceiverss);
	patientSelectionDlg.setVisible(true);
	
	if(patientSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION){
	    return patientSelectionDlg.getSelectedPatient();
	}
	
	return null;
    }

    // Pins minimum, maximum, preferred and current size so box layouts keep the component at
    // exactly these dimensions.
    void setComponentSizes(JComponent component, Dimension dims){
	component.setMinimumSize(dims);
	component.setMaximumSize(dims);
	component.setPreferredSize(dims);
	component.setSize(dims);
    }

    // Splits receiver text into addresses; returns null for null input and an empty array when
    // nothing usable remains.
    public static String[] splitReceiverEmails(String receiverEmails){
	if(receiverEmails == null){
	    return null;
	}
	
	ArrayList<String> recEmailsTrimmed = new ArrayList<String>();
	try{
	    // Pipes become semicolons, then the text splits at runs of whitespace, or at a comma or
	    // semicolon with any following whitespace: 'A, B;C D|E' gives A, B, C, D and E before the
	    // length check.
	    String regexDelimiters = "\\s+|,\\s*|\\;\\s*";
	    String[] recEmails = receiverEmails.trim().replace("|", ";").split(regexDelimiters);

	    for(int i=0; i< recEmails.length; i++){
		String email = recEmails[i].trim();
		RxLogWriter.LOG.debug("Receiver " + i + ": " + email);
		// Tokens of 4 characters or fewer, including empty ones from adjacent separators as in 'x
		// ; y', are logged and dropped.
		if(email == null || email.length() <= 4){
		    RxLogWriter.LOG.info("Split receiver generated inproper email: " + (email != null ? email : "null"));
		} 
		else{
		    recEmailsTrimmed.add(email);
		}
	    }
	}
	catch(Exception e){
	    // On an exception the tokens kept so far are returned.
	    RxLogWriter.LOG.info("Split receiver ended in error: " + e.getMessage());
	}

	String[] listOut = new String[recEmailsTrimmed.size()];
	listOut = recEmailsTrimmed.toArray(listOut);
	
	return listOut;
    }

    // Manual check that writes each token of a sample string to the debug log.
    public static void main(String  argh[]){
	String receiverEmails = "test@email.xom, test2@email.xom; test3@email.xom test4@email.xom|test4@email.xom";
	String[] recEmails = splitReceiverEmails(receiverEmails);
	for(String email : recEmails){
	    RxLogWriter.LOG.debug(email);
	}
    }

    int PREVIEW_IMAGES_PER_TIMELINE_ROW = 6;

    // One timeline box for the sub-cases of a multicase: sender and description on the left, icon
    // buttons for images, models, files and projects on the right. It is built entirely in the
    // constructor from the outer view's current m_timelineEntryOuterSize, and elementHeight is
    // known only afterwards.
    class CloudTimelineEntry extends JPanel{
	ArrayList<CCloudCase> subCases;
	int elementHeight = 0;
	/**
	 * 0 marks the user's own case, anything else another sender's.
	 */
	int ownerIndication = 1;

	public CloudTimelineEntry(ArrayList<CCloudCase> cases, int ownerIndication){
	    subCases = cases;
	    this.ownerIndication = ownerIndication;
	    init();
	}

	
        private void init() {

            // Own cases use grey, others a blue tint, for the border and backgrounds; text colours
            // follow the same split.
            Color bgColor = (ownerIndication == 0) ? LAFConstants.PANEL_BORDER_GREY1 : LAFConstants.PANEL_BORDER_HERO_BLUE_TINT;
            JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            Border outer = BorderFactory.createEmptyBorder(5,5,5,5);
            // A 6 px rounded border in the owner colour inside a 5 px margin.
            float borderLineThickness = 6.0f;
            basePanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(8, borderLineThickness, bgColor, null)));
            basePanel.setOpaque(false);
            this.setOpaque(false);

            // An empty list only logs at the end; a null first sub-case returns with an empty box
            // and elementHeight 0.
            if (subCases != null && !subCases.isEmpty()) {
            CCloudCase firstCase = subCases.get(0);
            if (firstCase == null)
                return;

            //Wing panels. LeftWing contains header and description, right wing contains 2D/3D/model/ortho icons
            JPanel leftWingContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            leftWingContentPanel.setBackground(bgColor);
            JPanel rightWingImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            rightWingImagesPanel.setBackground(bgColor);

            // Images and text each get about half the entry width: 890 px gives 445.
            final int timelineEntryPanelHalfWidth = (int)m_timelineEntryOuterSize.getWidth()/2;
            JPanel dataPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            dataPanel.setOpaque(false);

            JPanel imageContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS );
            imageContentOuterPanel.setOpaque(false);
            JPanel imageContentInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS );
            imageContentInnerPanel.setOpaque(false);

            imageContentOuterPanel.add(Box.createVerticalGlue());
            imageContentOuterPanel.add(PanelFactory.createFillerY(7));
            imageContentOuterPanel.add(imageContentInnerPanel);
            imageContentOuterPanel.add(PanelFactory.createFillerY(10));

            leftWingContentPanel.add(dataPanel);
            rightWingImagesPanel.add(imageContentOuterPanel);

            String creatorNameStr = firstCase.getSenderEmail();
            JPanel caseCreatorFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            caseCreatorFieldPanel.setOpaque(false);
            JLabel caseCreatorNameFieldTxt = new JLabel(creatorNameStr);
            caseCreatorFieldPanel.add(PanelFactory.createFillerX(10));
            caseCreatorFieldPanel.add(caseCreatorNameFieldTxt);

            if (ownerIndication == 0) {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_GRAY);
            } else {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_WHITE);
            }


            JPanel descriptionContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            descriptionContentOuterPanel.setOpaque(false);

            dataPanel.add(PanelFactory.createFillerY(7));
            dataPanel.add(caseCreatorFieldPanel);
            dataPanel.add(descriptionContentOuterPanel);

            // Placeholder icons, loaded for each entry, shown when no thumbnail can be made.
            ImageIcon imIcon2dPhoto = ResApp.loadIcon("cloud_empty_2d_photo.png");
            ImageIcon imIcon2dXray = ResApp.loadIcon("cloud_empty_2d_xray.png");
            ImageIcon imIcon3dModel = ResApp.loadIcon("cloud_empty_3d_model.png");
            ImageIcon imIcon3dXray = ResApp.loadIcon("cloud_empty_3d_xray.png");
            ImageIcon imIconCadCamProj = ResApp.loadIcon("cloud_empty_cadcam_project.png");
            ImageIcon imIconSDProj = ResApp.loadIcon("cloud_empty_sd_project_tn.png");
            ImageIcon imIconOrthoProj = ResApp.loadIcon("cloud_empty_model_analyzer.png");
            ImageIcon imIconFile = ResApp.loadIcon("cloud_empty_file_mid.png");

            ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
            ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
            ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
            ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
            ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
            ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png");
            ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png");
            ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");



            double scale = ICON_HEIGHT / imIcon2dPhoto.getIconHeight();
            // Icons are laid out with a 72 px width, equal to ICON_HEIGHT.
            final int iconWidth = (int)ICON_HEIGHT;

            // Width used in the current icon row, carried across all sub-cases so their icons
            // share rows.
            int rowWidthSum = 0;
            LinkedList<JPanel> imageContentPanels = new LinkedList<>();
            // While the first sub-case has internal status 26 or 30, the box shows a busy
            // animation instead of its contents.
            if (firstCase != null && (firstCase.getInternalStatus() == 26 ||
                    firstCase.getInternalStatus() == 30)) {
                // The wait panel is 92x92 (72 + 20) and the animation 52x52 (72 - 20).
                final int FITTING_FACTOR = 20;
                final TitledGridBagPanel waitPanel = new TitledGridBagPanel(new Dimension(iconWidth + FITTING_FACTOR, iconWidth + FITTING_FACTOR), " ", null);
                waitPanel.setOpaque(false);

                JPanel baseWaitPanel = waitPanel.getSelectionPanelGridbag();
                JPanel baseWaitPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                baseWaitPanelY.setOpaque(false);
                baseWaitPanel.setOpaque(false);

                GridBagConstraints c = new GridBagConstraints();
                // Local variable; the field of the same name is not touched.
                BusyIndicator m_BusyAnim = new BusyIndicator();
                m_BusyAnim.setOpaque(false);
                m_BusyAnim.setColor(Color.DARK_GRAY);
                Dimension size1 = new Dimension(iconWidth - FITTING_FACTOR, iconWidth - FITTING_FACTOR);
                m_BusyAnim.setMinimumSize(size1);
                m_BusyAnim.setPreferredSize(size1);
                m_BusyAnim.setMaximumSize(size1);
                m_BusyAnim.setSize(size1);

                baseWaitPanelY.add(m_BusyAnim);
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanelY.add(PanelFactory.createFillerY(20));
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanel.add(baseWaitPanelY, c);


                rowWidthSum = addEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, iconWidth, waitPanel);
                m_BusyAnim.setVisible(true);
                m_BusyAnim.start();
            } else {
                for (CCloudCase caseObj : subCases) {
                    // The SD project image is left out of the 2D list and shown as its own SD icon
                    // further down.
                    CImage sdCaseCimage = caseObj.getSmileDesignCase();

                    boolean surfaceModelsAdded = false;
                    if (caseObj.getImageList() != null) {
                        //Map<StackID, ArrayList<image1, image2, image3 ...>
                        HashMap<String, ArrayList<CDecodedImage>> imageStackUIDs = new HashMap<String, ArrayList<CDecodedImage>>();
                        for (final CDecodedImage cdimage : caseObj.getImageList()) {
                            if (cdimage.getCImage() != null && (sdCaseCimage == null || sdCaseCimage.getImageID() != cdimage.getImageID())) {

                                PatchButton imageContainer = null;

                                LinkedList<ImageAttrib> imageAttribs = (cdimage.getCImage() != null) ? cdimage.getCImage().getAttributes() : null;

                                // Images with an active stack attribute of type 171 or 194 are
                                // collected per stack ID instead of getting their own button.
                                String stackID = getImageStackID(imageAttribs);
                                boolean isStackImage = (stackID != null && !stackID.isEmpty());


                                if (isStackImage) {
                                    cdimage.setShowStackFigure(true);

                                    ArrayList<CDecodedImage> imageList = imageStackUIDs.get(stackID);
                                    if (imageList != null) { //this is the 2+ in stack
                                        imageList.add(cdimage);
                                    } else { //first instance of stack ID
                                        imageList = new ArrayList<>();
                                        imageList.add(cdimage);
                                        imageStackUIDs.put(stackID, imageList);
                                    }
                                } else {
                                    imageContainer = generate2dImageContainer(cdimage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);
                                }

                                if (imageContainer != null) {
                                    imageContainer.setCDecodedImage(cdimage);
                                    //stacked images (2D) are added afterwards

                                    if (!isStackImage) {
                                        // Opening runs on a new thread so the event thread is not
                                        // held.
                                        imageContainer.addActionListener(new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent arg0) {
                                                Thread outOfEDT = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        m_cloudInputHandler.open2dImages(caseObj.getCPatient(), cdimage.getImageID());
                                                    }
                                                };

                                                outOfEDT.start();

                                            }
                                        });
                                    }

                                    rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                                }
                            }
                        }

                        //add stacks
                        for (final ArrayList<CDecodedImage> stackImageList : imageStackUIDs.values()) {

                            // One button per stack, showing its first image; a click opens every
                            // image of the stack. HashMap order makes the order of stack buttons
                            // unspecified.
                            CDecodedImage firstImage = null;
                            for (CDecodedImage cdimage : stackImageList) {
                                if (firstImage == null)
                                    firstImage = cdimage;
                            }

                            PatchButton imageContainer = generate2dImageContainer(firstImage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);
                            if (imageContainer != null) {
                                imageContainer.setCDecodedImage(firstImage);
                                imageContainer.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            ArrayList<Integer> imagesIDsToOpen = new ArrayList<>();
                                            for (CDecodedImage cdim : stackImageList) { imagesIDsToOpen.add(cdim.getImageID()); }
                                            m_cloudInputHandler.open2dImages(caseObj.getCPatient(), imagesIDsToOpen);
                                        }
                                    };
                                    outOfEDT.start();
                                    }
                                });
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            }
                        }
                    }
                    // A 3D image gets one button showing its middle slice, or the 3D placeholder
                    // when no slice can be made.
                    if (caseObj.getImage3D() != null) {
                        final CImage cimage = caseObj.getImage3D();
                        Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int) ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        //need also 3D thumbnail
                        ImageIcon thumbnailIcon = generate3dThumbnail(imIcon3dXray, cimage);

                        // isNewCase enables the right-click remove menu for content of the case
                        // being built.
                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "3D", caseObj.isNewCase(),  cimage.getImageID());
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {
                                Thread outOfEDT = new Thread() {
                                    @Override
                                    public void run() {
                                        m_cloudInputHandler.open3dCaseImage(caseObj);
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                    }

                    if (caseObj.getSurfaceModels() != null) {

                        for (final CImage cimage : caseObj.getSurfaceModels()) {
                            // Records that models were shown, which suppresses the project icons
                            // in the lab application.
                            surfaceModelsAdded = true;

                            //pick the correct model icon type based on the attributes in this model case
                            //for instance buccal, lower, upper, bite etc
                            ImageIcon cadCamModelIcon = null;
                            ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(CImage.AT_CADCAM_STL_TYPE);
                            ImageAttrib stlOrigNameAttrib = cimage.getAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);

                            int cadcamType = -1;
                            String cadcamOrigName = "";
                            if (cadcamStlTypeAttrib != null)
                                cadcamType = cadcamStlTypeAttrib.getIntValue();

                            if (stlOrigNameAttrib != null)  {
                                cadcamOrigName = (stlOrigNameAttrib.getStringValue() != null) ? stlOrigNameAttrib.getStringValue() : "";
                                cadcamOrigName = cadcamOrigName.toLowerCase();
                            }

                            // First match wins: no type and no name give the generic model; then
                            // pre-op, prep, opposing, buccal, bite, trimmed bite, upper, lower,
                            // then names containing bridge, crown or restoration; else generic.
                            // Names match by lower-case suffix with or without 'stl' before
                            // '.stl', so 'case_lower.stl' picks lower, and 'bite_trimmed.stl'
                            // needs its own branch because it does not end in 'bite.stl'.
                            if (cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                cadCamModelIcon = imIcon3dModel;
                            } else
                            if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") ||
                                    cadcamType == 5) {
                                cadCamModelIcon = m_CadCamPreop;
                            } else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") ||
                                    cadcamType == 6) {
                                cadCamModelIcon = m_CadCamPrep;
                            } else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") ||
                                    cadcamType == 4) {
                                cadCamModelIcon = m_CadCamOpposing;
                            } else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") ||
                                    cadcamType == 3) {
                                cadCamModelIcon = m_CadCamBuccal;
                            } else if ( (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") ||
                                    cadcamType == 1)) {
                                cadCamModelIcon = m_CadCamBite;
                            } else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl") ) {
                                cadCamModelIcon = m_CadCamBite;
                            } else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") ||
                                    cadcamType == 7) {
                                cadCamModelIcon = m_CadCamUpper;
                            } else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") ||
                                    cadcamType == 8) {
                                cadCamModelIcon = m_CadCamLower;
                            } else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown")  || cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                cadCamModelIcon = m_CadCamRestoration;
                            } else {
                                cadCamModelIcon = imIcon3dModel;
                            }

                            Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int) ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                            ImageIcon thumbnailIcon = getImageThumbnail(cadCamModelIcon, cimage);

                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Model", caseObj.isNewCase(),  cimage.getImageID());

                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            // The lab application opens all models of the sub-case
                                            // together; otherwise only the clicked model.
                                            if (m_isLabApp) {
                                                m_cloudInputHandler.displayModels(caseObj.getSurfaceModels(), (caseObj.getOrthoCase() != null));
                                            } else {
                                                LinkedList<CImage> cims = new LinkedList<CImage>();
                                                cims.add(cimage);
                                                m_cloudInputHandler.open3dCaseImage(null, cims, caseObj.getCPatient());
                                            }
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        }
                    }
                    if (caseObj.getAttachmentList() != null) {
                        for (final CDecodedImage cdimage : caseObj.getAttachmentList()) {
                            //in lab app, xml attachments are not shown in the view
                            if (m_isLabApp) {
                                // The stored original type is compared with 'xml' ignoring case.
                                String origType = cdimage.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_TYPE);
                                if (origType != null && origType.toLowerCase().equals("xml")) {
                                    continue;
                                }
                            }


                            Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int) ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            ImageIcon thumbnailIcon = getImageThumbnail(imIconFile, cdimage);
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "File", caseObj.isNewCase(),  cdimage.getImageID());
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            m_cloudInputHandler.openAttachment(cdimage.getCImage());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });
                            rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        }
                    }

                    boolean addCloudCaseImages = true;
                    if (m_isLabApp && surfaceModelsAdded) {
                        //in lab app the models are shown, so the project icons are left out
                        addCloudCaseImages = false;
                    }



                    // A CADCAM project icon appears only when project icons are allowed, a stored
                    // or transient CADCAM case exists and the sub-case has no ortho case.
                    if (!addCloudCaseImages ||
                        !(caseObj.getCadcamCaseCImage() != null || caseObj.getTransientCadCamCase() != null) || caseObj.getOrthoCase() != null) {
                        //do nothing
                    } else {
                        CImage cadcamCaseCimage = null;
                        // A stored CADCAM image takes precedence over the transient case.
                        if (caseObj.getCadcamCaseCImage() != null) {
                            cadcamCaseCimage = caseObj.getCadcamCaseCImage();
                        } else if (caseObj.getTransientCadCamCase() != null) {
                            cadcamCaseCimage = caseObj.getTransientCadCamCase().getCaseImgObj();
                        }

                        if (cadcamCaseCimage != null) {
                            Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            ImageIcon thumbnailIcon = getImageThumbnail(imIconCadCamProj, cadcamCaseCimage);

                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "CAD/CAM", caseObj.isNewCase(),  cadcamCaseCimage.getImageID());
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            m_cloudInputHandler.openCadCamCase(caseObj.getCPatient());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });
                            rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        }
                    }


                    if (sdCaseCimage != null) {
                        Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        ImageIcon thumbnailIcon = getImageThumbnail(imIconSDProj, sdCaseCimage);

                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "SD", caseObj.isNewCase(),  sdCaseCimage.getImageID());
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {
                                Thread outOfEDT = new Thread() {
                                    @Override
                                    public void run() {
                                        m_cloudInputHandler.openSmileDesignCase(caseObj.getCPatient(), caseObj.getImageIDsSmileDesignCase());
                                            }
                                };
                                outOfEDT.start();
                            }
                        });
                        rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                    }

                    // Ortho icon unless project icons are suppressed or there is no ortho case.
                    if (!addCloudCaseImages || caseObj.getOrthoCase() == null) {
                        //do nothing
                    } else {
                        final CImage cimage = caseObj.getOrthoCase();
                        Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        ImageIcon thumbnailIcon = getImageThumbnail(imIconOrthoProj, cimage);

                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Ortho", caseObj.isNewCase(),  cimage.getImageID());

                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {
                                Thread outOfEDT = new Thread() {
                                    @Override
                                    public void run() {
                                        ArrayList<Integer> orthoCases = new ArrayList<Integer>();
                                        orthoCases.add(cimage.getImageID());
                                        m_cloudInputHandler.openOrthoCase(caseObj.getCPatient(), orthoCases);
                                    }
                                };

                                outOfEDT.start();

                            }
                        });

                        rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                    }

                    // Content listed in the cloud but not imported gets placeholder buttons that
                    // offer to download and import it.
                    ArrayList<UnimportedCloudContent> unimportedContent = caseObj.getUnimportedContent();
                    // Stack IDs that already have a placeholder, so each unimported stack shows
                    // once.
                    ArrayList<String> imageStackUIDs = new ArrayList<>();

                    if (unimportedContent != null && !unimportedContent.isEmpty()) {

                        String questionStr ="";
                        // The question mentions downloading only when the sub-case is in internal
                        // status 25.
                        if (caseObj.getInternalStatus() == 25) {
                            questionStr = ResBase.MSG_DL_AND_IMPORT_MISSING_DATA;
                        } else {
                            questionStr = ResBase.MSG_IMPORT_MISSING_DATA;
                        }

                        final String questionStrFinal = questionStr;

                        for (final UnimportedCloudContent pieceOfContent : unimportedContent) {
                            ActionListener actionListener = new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    int selection = JOptionPane.showConfirmDialog(CloudCaseView.this,
                                            questionStrFinal,
                                            ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
                                    if (selection == JOptionPane.OK_OPTION) {
                                        // Import starts only when the file status is none of -1,
                                        // 1, 5, 6 and 7; the sub-case is then set to internal
                                        // status 25 and downloaded and opened. Otherwise a message
                                        // says the file is not in the cloud.
                                        if (caseObj.getFileStatus() != -1 &&
                                                caseObj.getFileStatus() != 1 &&
                                                caseObj.getFileStatus() != 7 &&
                                                caseObj.getFileStatus() != 6 &&
                                                caseObj.getFileStatus() != 5) {
                                            caseObj.setInternalStatus(25);
                                            onDownloadImportOpen(true, caseObj); //import+open
                                        } else {
                                            RxLogWriter.LOG.info("Cloud: import missing content cannot start, case file status: "
                                                    + caseObj.getFileStatus() + " and istatus: "
                                                    + caseObj.getInternalStatus());
                                            JOptionPane.showMessageDialog(CloudCaseView.this, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    }
                                }
                            };


                            if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_2D) {
                                ImageInfo imInfo = pieceOfContent.getOrigImageInfo();
                                ImageIcon imageByType = imIcon2dXray;
                                // Photo placeholder for image type 4 or SD cases, x-ray otherwise.
                                if ((imInfo != null  && imInfo.getImageType() == 4) || caseObj.isSmileDesignCase())
                                    imageByType = imIcon2dPhoto;

                                Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                PatchButton unimportedImageContainer = null;

                                CDecodedImage cdiForStack = null;
                                List<ImageAttrib> imageAttribs = pieceOfContent.getImageAttribs();
                                if (isImageInStack(imageAttribs)) {
                                    //need to add only one image to represent whole stack
                                    String stackID = getImageStackID(imageAttribs);
                                    if (stackID != null && imageStackUIDs.contains(stackID)) {
                                        //already processed, no need to create anything here
                                    } else {
                                        // An image that isImageInStack counts as stacked but that
                                        // has no ID from getImageStackID, having only type 170 or
                                        // 193 attributes, gets no button.
                                        if (stackID != null) {
                                            unimportedImageContainer = generateIconButton(imageByType, null, "2D", false,  0);
                                            imageStackUIDs.add(stackID);
                                            // An empty decoded image only carries the stack flag
                                            // so PatchButton draws the stack badge.
                                            cdiForStack = new CDecodedImage((ImageInfo) null, null);
                                            cdiForStack.setShowStackFigure(true);
                                        }
                                    }
                                } else {
                                    unimportedImageContainer = generateIconButton(imageByType, null, "2D", false,  0);
                                }

                                if (unimportedImageContainer != null) {
                                    unimportedImageContainer.setCDecodedImage(cdiForStack);
                                    unimportedImageContainer.addActionListener(actionListener);
                                    rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                }
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_3D) {
                                Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIcon3dXray, null, "3D", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SEPARATE_SM_FILE) {
                                ImageIcon cadCamModelIcon = null;
                                // Same icon choice as for stored models, with type and name read
                                // from attributes 1100 and 1000 of the content.
                                ImageAttrib cadcamStlTypeAttrib = pieceOfContent.getAttrib(1100);
                                ImageAttrib stlOrigNameAttrib = pieceOfContent.getAttrib(1000);

                                int cadcamType = -1;
                                String cadcamOrigName = "";
                                if (cadcamStlTypeAttrib != null)
                                    cadcamType = cadcamStlTypeAttrib.getIntValue();

                                if (stlOrigNameAttrib != null)  {
                                    cadcamOrigName = (stlOrigNameAttrib.getStringValue() != null) ? stlOrigNameAttrib.getStringValue() : "";
                                    cadcamOrigName = cadcamOrigName.toLowerCase();
                                }

                                if (cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                    cadCamModelIcon = imIcon3dModel;
                                } else
                                if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") ||
                                        cadcamType == 5) {
                                    cadCamModelIcon = m_CadCamPreop;
                                } else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") ||
                                        cadcamType == 6) {
                                    cadCamModelIcon = m_CadCamPrep;
                                } else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") ||
                                        cadcamType == 4) {
                                    cadCamModelIcon = m_CadCamOpposing;
                                } else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") ||
                                        cadcamType == 3) {
                                    cadCamModelIcon = m_CadCamBuccal;
                                } else if ( (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") ||
                                        cadcamType == 1)) {
                                    cadCamModelIcon = m_CadCamBite;
                                } else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl") ) {
                                    cadCamModelIcon = m_CadCamBite;
                                } else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") ||
                                        cadcamType == 7) {
                                    cadCamModelIcon = m_CadCamUpper;
                                } else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") ||
                                        cadcamType == 8) {
                                    cadCamModelIcon = m_CadCamLower;
                                } else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown")  || cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                    cadCamModelIcon = m_CadCamRestoration;
                                } else {
                                    cadCamModelIcon = imIcon3dModel;
                                }

                                Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(cadCamModelIcon, null, "Model", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);

                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.BINARY_FILE) {


                                Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconFile, null, "File", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.CADCAM_FILE) {

                                Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconCadCamProj, null, "CAD/CAM", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.ORTHO_CASE) {

                                Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconOrthoProj, null, "Ortho", false,  0);

                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SMILEDESIGN_FILE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconSDProj, null, "SD", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            }
                        }
                    }
                }
            }

            //add the images to the container
            if (!imageContentPanels.isEmpty()) {
                // Rows are stacked with 10 px between them.
                int panelsAmount = imageContentPanels.size();
                for (int i = 0; i < panelsAmount; i++) {
                    JPanel jpanel = imageContentPanels.get(i);
                    imageContentInnerPanel.add(jpanel);
                    if (i < panelsAmount-1) {
                        imageContentInnerPanel.add(PanelFactory.createFillerY(10)); //vertical filler between icons
                    }
                }
            }

            //if case is of older version, re-decrypt its fields so the users actually can read the description/notes
            if (firstCase.isCaseObsolete()) {
                try {
                    firstCase.parseCaseStrings();
                    RxLogWriter.LOG.info("Cloud case description was re-decrypted for viewing: " + firstCase.getCaseId());
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }

            String descStr = firstCase.getDecDescription();
            JPanel caseDescriptionFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            caseDescriptionFieldPanel.setOpaque(false);
            JTextArea caseNotesAreaTxt = new JTextArea(2, 20);
            caseNotesAreaTxt.setOpaque(false);
            caseNotesAreaTxt.setEditable(false);
            caseNotesAreaTxt.setLineWrap(true);
            caseNotesAreaTxt.setWrapStyleWord(true);

            caseNotesAreaTxt.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));


            caseNotesAreaTxt.setText(descStr);

            if (ownerIndication == 0) {
                caseNotesAreaTxt.setForeground(LAFConstants.DARK87);
            } else {
                caseNotesAreaTxt.setForeground(Color.white);
            }

            // Example: 16 px lines and 3 counted lines give 16 x 4 + 10 = 74 px.
            int textAreaHeight =  caseNotesAreaTxt.getFontMetrics(caseNotesAreaTxt.getFont()).getHeight()*(countLines(caseNotesAreaTxt, timelineEntryPanelHalfWidth)+1); //real lines +1 for surely included line
            //add even more for potential border sizes
            textAreaHeight += 10;

            // Minimum height is the larger of 100 px and rows x 72 + 20 + rows x 10: two rows give
            // 184 px, none give 100.
            int timelineEntryPanelMinHeight = Math.max((int) TIMELINE_DATA_PANEL_DIMS.getHeight(), (int)(imageContentPanels.size() * ICON_HEIGHT+20.0+(imageContentPanels.size()*10) ));
            timelineEntryPanelMinHeight = Math.max(timelineEntryPanelMinHeight, textAreaHeight);

            // Image column half width + 8, text column half width - 50.
            Dimension contentBoxMinimumSize = new Dimension(timelineEntryPanelHalfWidth  + 8, timelineEntryPanelMinHeight);
            setComponentSizes(imageContentOuterPanel, contentBoxMinimumSize);

            contentBoxMinimumSize = new Dimension(timelineEntryPanelHalfWidth - 50, timelineEntryPanelMinHeight);
            setComponentSizes(dataPanel, contentBoxMinimumSize);

            basePanel.setMinimumSize(contentBoxMinimumSize);
            // The box is at least 130 px high and 20 px taller than its content: 184 px of content
            // gives 204.
            elementHeight = (int) Math.max(m_timelineEntryOuterSize.getHeight(), timelineEntryPanelMinHeight + 20);

            Dimension timelineEntryOuterSize_final = new Dimension( (int)m_timelineEntryOuterSize.getWidth(), elementHeight);
            setComponentSizes(this, timelineEntryOuterSize_final);

            caseDescriptionFieldPanel.add(PanelFactory.createFillerX(10));
            caseDescriptionFieldPanel.add(caseNotesAreaTxt);

            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));
            descriptionContentOuterPanel.add(caseDescriptionFieldPanel);
            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));

            basePanel.add(leftWingContentPanel);
            basePanel.add(rightWingImagesPanel);

            add(basePanel);

            } else {
                RxLogWriter.LOG.info("Exception: multicase had no content");
            }
        }
		/**
		 * Returns a 2D button with the image's thumbnail, or the photo or x-ray placeholder when
		 * none can be made.
		 */
		private PatchButton generate2dImageContainer(final CDecodedImage cdimage, ImageIcon imIcon2dXray, ImageIcon imIcon2dPhoto, int iconWidth, final CCloudCase caseObj) {
			ImageInfo imInfo = cdimage.getImageInfo();
			ImageIcon imageByType = imIcon2dXray;
			// image type 4: photo
			if (imInfo != null && imInfo.getImageType() == 4)
				imageByType = imIcon2dPhoto;
			Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), iconWidth, (int) ICON_HEIGHT);
			ImageIcon scaledImIcon = new ImageIcon(scaledIm);
			ImageIcon thumbnailIcon = getImageThumbnail(imageByType, cdimage);
			PatchButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "2D", caseObj.isNewCase(), cdimage.getImageID());
			return imageContainer;
		}

		/**
		 * Counts wrapped layouts at formatWidth with a LineBreakMeasurer and adds the text area's
		 * own line count: a single paragraph about 300 px wide at width 150 gives 2 + 1 = 3. A
		 * non-positive width returns 0, empty text 1.
		 */
		private int countLines(JTextArea textArea, final float formatWidth) {
			int noLines = 0;
			if (formatWidth <= 0.0f) {
				RxLogWriter.LOG.info("Unexpected: Count textarea lines got fw: "+formatWidth);

				return noLines;
			}
			try {
				if (textArea != null && !textArea.getText().isEmpty()) {
					AttributedString text = new AttributedString(textArea.getText());
					text.addAttribute(TextAttribute.FONT, textArea.getFont());
					FontRenderContext frc = textArea.getFontMetrics(textArea.getFont()).getFontRenderContext();
					AttributedCharacterIterator charIt = text.getIterator();
					LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(charIt, frc);
					lineMeasurer.setPosition(charIt.getBeginIndex());
					TextLayout layout = null;
					do {
						layout = lineMeasurer.nextLayout(formatWidth);
						noLines++;
					}
					while (lineMeasurer.getPosition() < charIt.getEndIndex() && layout != null);
							
					noLines += textArea.getLineCount();
				}
			}
			catch (Exception e) {
				RxLogWriter.LOG.info("Error while calculating area width (formatWidth:"+formatWidth+"): "+e.getMessage());
				RxLogWriter.LOG.catching(e);
			}
			return Math.max(1, noLines);
		}

		public int addImageEntryToPanel(final int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, JButton imageContainer) {
			//Type of ImageIcon doesn't matter. only width (or height if vertical). assuming same width for all type icons
			int currentButtonWidth = (int) TIMELINE_BUTTON_DIMS.getWidth(); 
			return addEntryToPanel(timelineEntryPanelHalfWidth,
					imageContentPanels,
					rowWidthSum,
					currentButtonWidth,
					imageContainer);
		}

		/**
		 * Adds the component to the last row panel, starting a new row panel when it
		 * would not fit, and returns the width used in the current row.
		 */
		public int addEntryToPanel(final int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, int currentButtonWidth, JComponent imageContainer) {
		    JPanel currPanel = (imageContentPanels != null && !imageContentPanels.isEmpty()) ? imageContentPanels.getLast() : null;
		    rowWidthSum = rowWidthSum += currentButtonWidth;
		    // A new row starts when there is none or the width would exceed half width - 10: with
		    // 445 px and 120 px buttons, sums 120, 240 and 360 fit and the fourth (480 > 435)
		    // starts a new row at 120, so three buttons per row.
		    if (currPanel == null || rowWidthSum > timelineEntryPanelHalfWidth-10) {
		        currPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		        currPanel.setOpaque(false);
		        // Leading glue right-aligns each row; the 10 px filler after each button is not
		        // counted in the width.
		        currPanel.add(Box.createHorizontalGlue());
		        imageContentPanels.add(currPanel);
		        rowWidthSum = currentButtonWidth;
		    }
		    currPanel.add(imageContainer);
		    currPanel.add(PanelFactory.createFillerX(10));
		    return rowWidthSum;
		}

		/**
		 * A real thumbnail sits on black, a placeholder on grey; every button is fixed at 120x72.
		 */
		public PatchButton generateIconButton(ImageIcon scaledImIcon, ImageIcon thumbnailIcon, String textIfNoImage, boolean addRemoveOption, final int imageId) {
			PatchButton imageContainer = null;
			if (thumbnailIcon != null) {
				imageContainer = new PatchButton(thumbnailIcon);
				imageContainer.setBackground(Color.BLACK);
			}
			else {
				imageContainer = new PatchButton(scaledImIcon); 
				imageContainer.setBackground(LAFConstants.GREY2);
			}	
			
			// For content of the case being built a right-click offers removal; a successful
			// removal also drops empty sub-cases and refreshes the view.
			if (addRemoveOption) {
				imageContainer.addMouseListener(new MouseAdapter() { 
					@Override
					public void mouseClicked(MouseEvent e) { 
						if (e.getButton() == MouseEvent.BUTTON3) { 
						  JPopupMenu menu = new JPopupMenu(); 
						  JMenuItem item;
						  item = menu.add(RxText.L_REMOVE);
						  item.addActionListener(new ActionListener() {

							  @Override
							  public void actionPerformed(ActionEvent e) {
								  boolean imageRemoved = m_cloudCaseManager.removeImageFromCase(imageId);
								  RxLogWriter.LOG.debug("Image "+imageId+" was removed: "+imageRemoved);
								  if (imageRemoved) {
									  m_cloudCaseManager.removeRedundantEmptySubCases();
									  m_cloudCaseManager.populateCloudCaseInView(false);
								  }
							  }
							  
						  });
						  
						  JButton button = (JButton) e.getSource(); 
						  menu.show(button, e.getX(), e.getY()); 
						} 
					} 
				});	
			}
			imageContainer.setSize(TIMELINE_BUTTON_DIMS);
			imageContainer.setMinimumSize(TIMELINE_BUTTON_DIMS);
			imageContainer.setMaximumSize(TIMELINE_BUTTON_DIMS);
			imageContainer.setPreferredSize(TIMELINE_BUTTON_DIMS);
			imageContainer.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
			return imageContainer;
		}

		/**
		 * Valid only after construction; createCaseBoxRow uses it for the connector heights.
		 */
		public int getElementHeight() {
		    return elementHeight;
		}

		public void setElementHeight(int elementHeight) {
		    this.elementHeight = elementHeight;
		}
    }
	// True when any active (status 1) attribute of type 170, 171, 193 or 194 has a string value.
	public boolean isImageInStack(List<ImageAttrib> imageAttribs) {
		if (imageAttribs != null && !imageAttribs.isEmpty()) {
			for (ImageAttrib imageAttr : imageAttribs) {
				if (imageAttr.getStatus() == 1 &&
						(imageAttr.getAttribType() == 170 ||
						imageAttr.getAttribType() == 171 ||
						imageAttr.getAttribType() == 193 ||
						imageAttr.getAttribType() == 194) &&
						imageAttr.getStringValue() != null) {
					return true;
				}
			}
		}
		return false;
		
	}

	// Returns the string of the first active attribute of type 171 or 194, or null; types 170 and
	// 193 count for isImageInStack but never give an ID.
	public String getImageStackID(List<ImageAttrib> imageAttribs) {
		if (imageAttribs != null && !imageAttribs.isEmpty()) {
			for (ImageAttrib imageAttr : imageAttribs) {
				if (imageAttr.getStatus() == 1 &&
						(imageAttr.getAttribType() == 171 ||
						imageAttr.getAttribType() == 194) &&
						imageAttr.getStringValue() != null) {
					return imageAttr.getStringValue();
				}
			}
		}
		return null;
	}

    // Switches the sending layout to email link only; selecting the radio fires its listener, so
    // the controls must already exist.
    public void setModelAnalyzerExportMode() {
    	m_isInModelAnalyzerExportMode = true;
		m_SendAsEmailLink.setSelected(true);
		m_SendToAnotherRomexis.setVisible(false);
		m_bwCompatibilityCb.setVisible(false);
    }

	// Icon button that paints small round badges over its icon from the flags of its decoded
	// image; with none set it paints only the icon.
	class PatchButton extends JButton {
		CDecodedImage cdi;
		public PatchButton(ImageIcon thumbnailIcon) {
			super(thumbnailIcon);
		}

		public void setCDecodedImage (CDecodedImage cdimage) {
			cdi = cdimage;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (cdi != null) {
				Graphics2D g2 = (Graphics2D) g;
				// Badges start 5 px from the top-left corner.
				drawPatches(5,5, g2, cdi);
			}
		}
		

		/**
		 * Each badge is a 20 px translucent grey circle, and each next badge moves 24 px down, so
		 * stack and archived badges sit at y 5 and 29. Order: stack, archived, study, diagnosis,
		 * subtype 120.
		 */
		private void drawPatches(int sizeX, int sizeY, Graphics2D g2, CDecodedImage cdi) {
			if (cdi == null || g2 == null)
				return;
			int patchoffsety = sizeY;
			int patchoffsetx = sizeX;

			g2.setStroke(new BasicStroke(2.0f));
			if (cdi.getShowStackFigure())  {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20,20);

				g2.drawLine(patchoffsetx+5, patchoffsety+6,patchoffsetx+5+10, patchoffsety+6);
				g2.drawLine(patchoffsetx+5, patchoffsety+6+4,patchoffsetx+5+10, patchoffsety+6+4);
				g2.drawLine(patchoffsetx+5, patchoffsety+6+8,patchoffsetx+5+10, patchoffsety+6+8);
				patchoffsety+= 24;
			}
			
			if (cdi.isArchived())  {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
	/*ARCHIVE SYMBOL*/			
				g2.drawLine(patchoffsetx+5, patchoffsety+8, patchoffsetx+5, patchoffsety+5+7);
				g2.drawLine(patchoffsetx+5+10, patchoffsety+8, patchoffsetx+5+10, patchoffsety+5+7);
				g2.drawOval(patchoffsetx+5, patchoffsety+4,10,4);
				g2.drawOval(patchoffsetx+5, patchoffsety+2+10,10,4);
				patchoffsety+= 24;
			}
			
			if (cdi.getIsInStudy())  {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
	/*STUDY SYMBOL*/			
				g2.drawRect(patchoffsetx+5, patchoffsety+5,4,4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+5,4,4);
				g2.drawRect(patchoffsetx+5, patchoffsety+6+5,4,4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+6+5,4,4);
				patchoffsety+= 24;
			}
			
			// The remaining badges need the image record.
			if (cdi.getCImage() == null)
				return;
			
			// A non-blank diagnosis draws 'AB' twice 1 px apart to thicken the text.
			if (cdi.getCImage().getDiagnose() != null && cdi.getCImage().getDiagnose().trim().length() > 0) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
				Font oldf = g2.getFont();
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
				g2.setColor(new Color(0,0,0,120));
				g2.drawString("AB", patchoffsetx+3, patchoffsety+14);
				g2.drawString("AB", patchoffsetx+4, patchoffsety+14);
				g2.setFont(oldf);
				patchoffsety+= 24;
			}
			
			// image subtype 120: tomosynthesis
			if (cdi.getCImage().getImageSubType() == 120) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
				Font oldf = g2.getFont();
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
				g2.setColor(new Color(0,0,0,120));
				// 'T' is drawn twice 1 px apart, like the diagnosis badge.
				g2.drawString("T", patchoffsetx+7, patchoffsety+14);
				g2.drawString("T", patchoffsetx+8, patchoffsety+14);
				g2.setFont(oldf);
				patchoffsety+= 24;
			}
			
		}
	}
}
