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

public class CloudCaseView extends RxPanel implements ICloudCaseView {
    
    JButton m_addImagesButton = null;
    
    ICloudPackageInputHandler m_cloudInputHandler;
    
    JLabel m_creationDate;
    JLabel m_updatedDate;
    
    final static String HTML_BEGIN = "<html>";
    final static String HTML_BR = "<br />";
    final static String HTML_END = "</html>";
    final static int FIELD_TEXT_MAX_LENGTH = 256; //Max entry is 256 characters
    
    Frame m_Frame;
    
    AbstractButton m_SendButton;

    //Case view elements
    JButton m_CancelExportButton;

    RxTextField m_SendToField = null;
    JButton m_selectContactBtn = null;

    JLabel m_IncomingAndTotalSizeField;
    JLabel m_NewCaseSizeField;
    JLabel m_accountInfoField;
    JTextArea m_NotesTextArea;
    
    
    
    CloudServicesProxyFacade m_CloudServices;
    ICadCamServices m_CadCamServices;
    private List<CloudContact> m_contactList;
    
    private JPopupMenu m_EmailList;
    private ActionListener m_MenuListener;
    private JCheckBox m_IncludeViewerBox;
    private JRadioButton m_SendAsEmailLink;
    private JRadioButton m_SendToAnotherRomexis;
    private JRadioButton m_SendToMobile;
    private JCheckBox m_sendAsReverseCharged;
    private JPanel m_image2dFormatPanel;
    private IRxApplication m_App;
    private final long VIEWER_ZIP_ESTIMATE = 266034176;
    private IImagingProxy m_ImagingProxy;
    private CUser m_CUser;

    
    static final String EXPORT_SD_PROJECT_TO_SD = ResBase.L_SEND_SD_PROJECT;
    static final String EXPORT_SD_IMAGE_AS_IS = ResBase.L_SEND_IMAGE_AS_SHOWN;
    public static final String[] SD_EXPORT_OPTIONS_SD_ONLY = {EXPORT_SD_IMAGE_AS_IS, EXPORT_SD_PROJECT_TO_SD};
    public static final String[] SD_EXPORT_OPTIONS = {EXPORT_SD_IMAGE_AS_IS, EXPORT_SD_PROJECT_TO_SD};
    JComboBox m_SDExportOptionsCombo;
    
    static final String EXPORT_TYPE_STLS = ResBase.L_SEND_ONLY_CADCAM_STLS;
    static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
    static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
    static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
    /**
     * In each options array, index 0 is what a JComboBox built from it shows first.
     */
    public static final String[] CADCAM_EXPORT_OPTIONS = {EXPORT_TYPE_NATIVE_CASE, EXPORT_TYPE_STLS, EXPORT_TYPE_LAB_FILES, EXPORT_TYPE_3SHAPE_FILES};
    JComboBox m_CadCamExportOptionsCombo;
    
    /**
     * Set once from the licence check in the constructors and not re-read afterwards.
     */
    boolean m_limitedReceivers = false;
    
    CloudAccountInfo m_AccInfo;
    
    CloudCaseManager m_cloudCaseManager;
    CloudSenderDlg m_cloudSenderDlg;
    
    boolean m_isCaseViewMode = false;
    
    CloudContactsPanel m_cloudContacts;

    JPanel m_cadcamButtonsPanel;
    JPanel m_sdSelectionButtonPanel;
    JPanel m_selectBwConpatibilityPanel;
    JCheckBox m_bwCompatibilityCb;

    //Case view controls
    JButton m_openPatientBtn;
    
    JButton m_exportCaseBtn;
    JButton m_replyCaseBtn;

    TitledGridBagPanel m_caseInfoPanel;
    JLabel m_caseViewStatusLabel;
    JButton m_RetryButton;
    JButton m_DownloadImportButton;
    
    JTextField m_fromField;

    private JPanel m_toPanel;

    JLabel m_titleLabelActions;
    JLabel m_titleLabelAccount;
    JLabel m_titleLabelStatus;
    
    JLabel m_titleLabelSizeEstimate;
    JLabel m_titleLabelSize;

    
    /**
     * The processed-image labels differ only in the appended format suffix.
     */
    static final String SEND_AS_PROCESSED_PNG = ResBase.L_PROCESSED_AS_ON_SCREEN+" (PNG)";
    static final String SEND_AS_PROCESSED_DCM = ResBase.L_PROCESSED_AS_ON_SCREEN+" (DICOM)";
    static final String SEND_IN_ORIGINAL_FORMAT = ResBase.L_ORIGINAL_FORMAT;
    static final String[] EXPORT_FORMAT_OPTIONS = {SEND_AS_PROCESSED_PNG, SEND_AS_PROCESSED_DCM, SEND_IN_ORIGINAL_FORMAT}; 

    JComboBox m_ExportFormatCombo;
    
    boolean m_isInModelAnalyzerExportMode = false;
    boolean m_isTruAbutmentExport = false;

    /**
     * Stays false unless changed elsewhere; both key handlers share this flag.
     */
    boolean m_altGrPressed = false;
    EventHandler<KeyEvent> m_eventToCatchAltGr;
    EventHandler<KeyEvent> m_eventToReleaseAltGr;
    
    boolean m_isLabApp = false;
    
    BusyIndicator m_BusyAnim;
    CloudImageSelectorDlg m_allImagesDlg;

    /** Creates a new instance of CloudCaseView */
    public CloudCaseView() {
        super(1, null);
    }

    /**
     * Constructor for case viewing mode
     * @param frameOwner
     * @param cloudCaseManager
     */
    public CloudCaseView(IRxApplication app, Frame frameOwner, CloudCaseManager cloudCaseManager) {
        super(1, null);
        
        m_isCaseViewMode = true;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        m_CadCamServices = (ICadCamServices)app.getServiceProvider(ICadCamServices.class);
        
        this.m_cloudCaseManager = cloudCaseManager;

        if (m_CloudServices.isAlive()) {
            // Account info is fetched on a separate thread so the constructor does not wait on the
            // cloud service; m_AccInfo stays null until that call returns. It is skipped entirely
            // when the service is not alive.
            Thread getAccInfo = new Thread(new Runnable() {
                public void run() {
                    m_AccInfo = m_CloudServices.getCloudAccountInformation(null);
                }
            });
            getAccInfo.start();
        }

        // The input handler always comes from the case manager, so cloudCaseManager must not be
        // null here.
        this.setInputHandler(m_cloudCaseManager.getInputHandler());
   
        m_Frame = frameOwner;
        m_limitedReceivers = m_App.isFeatureLicensed(51); //Make the check once only
        // Only this constructor sets m_isLabApp; in sending mode it stays false, and the welcome
        // text depends on it.
        m_isLabApp = m_App.isFeatureLicensed(160);
        
        // Case-view mode starts on the welcome screen, not on a case panel.
        this.createGUI(true);
    }
    
    /**
     * Rebinding the manager also replaces the input handler with the manager's own; the argument
     * must not be null.
     */
    public void setCloudCaseManager(CloudCaseManager cloudCaseManager)
    {
        this.m_cloudCaseManager = cloudCaseManager;
        this.setInputHandler(m_cloudCaseManager.getInputHandler());
    }
 
    /**
     * Changes view to sending mode
     */
    public void changeToSendingMode(CloudAccountInfo accInfo) {
        this.m_AccInfo = accInfo;
        changeViewMode(false);
    }

    /** 
     * Constructor for sending mode 
     */
    public CloudCaseView(CloudSenderDlg cloudSenderDlg, CloudCaseManager cloudCaseManager, IRxApplication app, Frame frameOwner, CloudAccountInfo accInfo, boolean isTruAbutment) {
        super(1, null);
        
        m_isCaseViewMode = false;
        
        
        m_isTruAbutmentExport = isTruAbutment;
        
        m_cloudSenderDlg = cloudSenderDlg;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        m_CadCamServices = (ICadCamServices)app.getServiceProvider(ICadCamServices.class);
        
        m_AccInfo = accInfo;

        m_Frame = frameOwner;

        m_limitedReceivers = m_App.isFeatureLicensed(51); //Make the check once only
        
        // The sending panel is built before any TruAbutment-specific hiding runs.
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
        // The old indicator is stopped before its panel is dropped by removeAll, so the animation
        // does not keep running unseen.
        if(m_BusyAnim!=null)
        {
            m_BusyAnim.stop();
            m_BusyAnim = null;
        }
        
        if(m_allImagesDlg!=null) {
            m_allImagesDlg = null;
        }
        
        if(showWelcomeScreen)
        {
            showWelcomeScreen();
        } else
        {
            // The new case panel is built before the old content is removed.
            JPanel m_baseCaseInfoPanel = createCaseInfoPanel();
            this.removeAll();
            this.add(m_baseCaseInfoPanel);
        }
        
        setOpaque(false);
        
        validate();
    }
    
    public void showWelcomeScreen()
    {
        
        // All current content is replaced, whether that is a case panel or the busy indicator.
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
        // Glue on both sides, and above and below, keeps the label centred in the fixed area.
        innerLabelPanel.add(Box.createHorizontalGlue());
        innerLabelPanel.add(labeli);
        innerLabelPanel.add(Box.createHorizontalGlue());
        
        wellcomePanel.add(Box.createVerticalGlue());
        wellcomePanel.add(innerLabelPanel);
        wellcomePanel.add(Box.createVerticalGlue());
        
        // Minimum, preferred and maximum are the same 500x300, so the layout cannot stretch or
        // shrink the panel.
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

    public void showBusyIndicator()
    {
        // A new indicator is created on every call. It keeps running until the next createGUI
        // stops it.
        this.removeAll();

        TitledGridBagPanel busyAnimPanel = new TitledGridBagPanel(null, " ", null);
        JPanel basePanel = busyAnimPanel.getSelectionPanelGridbag();
        basePanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();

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

    /**
     * Every listed control must already exist. The first null one throws, the rest stay enabled,
     * and the error is only logged at debug level.
     */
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

    /**
     * In sending mode (a sender dialog is set) the cursor goes on this panel; otherwise on the
     * owner frame. If neither is set, nothing changes.
     */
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

}
