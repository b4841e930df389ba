package vallanix.cloud;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.cloud.CloudCaseManager;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;

/**
 * Cloud case panel. Its send options form one radio group (Romexis, email link, mobile), and
 * nested options are enabled or shown based on the selection, reply mode and case contents.
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView {

    RxTextField m_SendToField = null;
    JButton m_selectContactBtn = null;
    JLabel m_IncomingAndTotalSizeField;
    JLabel m_NewCaseSizeField;
    JLabel m_accountInfoField;

    private JCheckBox m_IncludeViewerBox;

    private JRadioButton m_SendAsEmailLink;
    private JRadioButton m_SendToAnotherRomexis;
    private JRadioButton m_SendToMobile;

    private JCheckBox m_sendAsReverseCharged;
    private JPanel m_image2dFormatPanel;

    /**
     * Used only when Smile Design runs standalone; otherwise SD_EXPORT_OPTIONS is used.
     */
    public static final String[] SD_EXPORT_OPTIONS_SD_ONLY = {EXPORT_SD_IMAGE_AS_IS, EXPORT_SD_PROJECT_TO_SD};
    public static final String[] SD_EXPORT_OPTIONS = {EXPORT_SD_IMAGE_AS_IS, EXPORT_SD_PROJECT_TO_SD};
    JComboBox m_SDExportOptionsCombo;

    public static final String[] CADCAM_EXPORT_OPTIONS = {EXPORT_TYPE_NATIVE_CASE, EXPORT_TYPE_STLS, EXPORT_TYPE_LAB_FILES, EXPORT_TYPE_3SHAPE_FILES};
    JComboBox m_CadCamExportOptionsCombo;

    CloudCaseManager m_cloudCaseManager;

    boolean m_isCaseViewMode = false;

    CloudContactsPanel m_cloudContacts;

    JPanel m_cadcamButtonsPanel;
    JPanel m_sdSelectionButtonPanel;
    JPanel m_selectBwConpatibilityPanel;
    JCheckBox m_bwCompatibilityCb;

    JButton m_openPatientBtn;
    JButton m_exportCaseBtn;
    JButton m_RetryButton;
    JButton m_DownloadImportButton;

    JTextField m_fromField;

    private JPanel m_toPanel;

    JLabel m_titleLabelActions;

    JLabel m_titleLabelAccount;
    JLabel m_titleLabelStatus;
    JLabel m_titleLabelSizeEstimate;
    JLabel m_titleLabelSize;

    final static String[] EXPORT_FORMAT_OPTIONS = {SEND_AS_PROCESSED_PNG, SEND_AS_PROCESSED_DCM, SEND_IN_ORIGINAL_FORMAT};
    JComboBox m_ExportFormatCombo;
// TruAbutment specific
    boolean m_isTruAbutmentExport = false;

    JButton m_addImagesButton = null;
// used for determining if SD/CADCAM options will be shown
    boolean m_newCaseContains3D = false;
    boolean m_newCaseContainsSD = false;
    boolean m_newCaseContainsCADCAM = false;

// Creates panel containing Export options. Send button is
// added separately by external element (Export Case Button / Peform Next Action Button)
private JPanel createExportOptionButtons() {

	JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	// Send to Romexis Checkbox
	JPanel sendToRomexisCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	sendToRomexisCbPanel.setOpaque(false);
	m_SendToAnotherRomexis = new JRadioButton(ResBase.L_SEND_TO_ROMEXIS);
	m_SendToAnotherRomexis.setOpaque(false);
	// A ChangeListener fires on every button model change (armed, pressed, rollover), not only on
	// selection, so updateSizeFields may run several times per click.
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
    // The button starts unselected, so this fires no change event. That keeps the listener from
    // touching m_bwCompatibilityCb before it is created below.
    m_SendToAnotherRomexis.setSelected(false);
    sendToRomexisCbPanel.add(m_SendToAnotherRomexis);

	// Black and white compatibiity mode checkbox (is inside same SendToRomexis radiobutton group but nested
	m_selectBwConpatibilityPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	m_selectBwConpatibilityPanel.setOpaque(false);
	m_bwCompatibilityCb = new JCheckBox(ResBase.L_BW_COMPATIBILITY_MODE);
	m_bwCompatibilityCb.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
 			updateSizeFields();
		}
	});
	// The B/W checkbox starts selected. Its enabled state is then set by the Send to Romexis
	// listener and by setSpecialSendOptionsEnabled.
	m_bwCompatibilityCb.setVisible(true);
	m_bwCompatibilityCb.setSelected(true);
	m_selectBwConpatibilityPanel.add(PanelFactory.createFillerX(25));
	m_selectBwConpatibilityPanel.add(m_bwCompatibilityCb);

	// Send Using Email Link Checkbox
	JPanel emailLinkCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	emailLinkCbPanel.setOpaque(false);
	m_SendAsEmailLink = new JRadioButton(ResBase.L_SEND_EMAIL_DL_LINK);
	m_SendAsEmailLink.setOpaque(false);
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
                // Leaving email link mode also clears the viewer box, so the size estimate no
                // longer counts the viewer.
                m_IncludeViewerBox.setSelected(false);

                m_ExportFormatCombo.setEnabled(false);

                m_SDExportOptionsCombo.setEnabled(false);
                m_CadCamExportOptionsCombo.setEnabled(false);
            }

            updateSizeFields();
        }
    });
	// No event fires here for the same reason. The combos and the viewer box used by the listener
	// are only created further down.
	m_SendAsEmailLink.setSelected(false);
	emailLinkCbPanel.add(m_SendAsEmailLink);

    // 2D image format selection
    JPanel image2dFormatCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    image2dFormatCbPanel.setOpaque(false);
    m_image2dFormatPanel = createElinkExportFormatSelectionButtons();

    // disabled until email link sending is selected
    m_ExportFormatCombo.setEnabled(false);

    image2dFormatCbPanel.add(PanelFactory.createFillerX(25));
    image2dFormatCbPanel.add(m_image2dFormatPanel);

	// Include Romexis Viewer Checkbox (companion for Email LINK)
	JPanel includeViewerCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	includeViewerCbPanel.setOpaque(false);
	m_IncludeViewerBox = new JCheckBox(ResBase.L_INCLUDE_ROMEXIS_VIEWER + " (" + ResBase.L_ONLY_FOR_WINDOWS + ")");
	m_IncludeViewerBox.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
 			updateSizeFields();
		}});
	m_IncludeViewerBox.setSelected(false);
	m_IncludeViewerBox.setEnabled(false);

	includeViewerCbPanel.add(PanelFactory.createFillerX(25));
	includeViewerCbPanel.add(m_IncludeViewerBox);

	// Send To m-Romexis Mobile application
	JPanel processedChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    processedChBPanel.setOpaque(false);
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
    m_cadcamButtonsPanel = createCadCamSelectionButtons();
    // Disabling the panel does not disable the combo inside it. That combo is enabled and disabled
    // directly by the email link listener.
    m_cadcamButtonsPanel.setEnabled(false);
    cadcamOptionsChBPanel.add(PanelFactory.createFillerX(25));
    cadcamOptionsChBPanel.add(m_cadcamButtonsPanel);

    // "Customize Exported SD Files" panel
    JPanel sdOptionsChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    sdOptionsChBPanel.setOpaque(false);
    m_sdSelectionButtonPanel = createSDselectionButtons();
    m_sdSelectionButtonPanel.setEnabled(false);
    // The 25 px filler indents nested options under their parent radio button. The standalone
    // Smile Design view has no parent button to indent under.
    if (!UITools.isSmileDesignStandalone()) {
        // if we are in SD project view, no need to show filler
        sdOptionsChBPanel.add(PanelFactory.createFillerX(25));
    }
    sdOptionsChBPanel.add(m_sdSelectionButtonPanel);



    ButtonGroup sendOptionGroup = new ButtonGroup();
    sendOptionGroup.add(m_SendToAnotherRomexis);
	sendOptionGroup.add(m_SendAsEmailLink);
	sendOptionGroup.add(m_SendToMobile);

	// Selecting this button deselects the others in the group and fires its change listener. This
	// is the first change event for it, so every component the listener touches, such as
	// m_bwCompatibilityCb, must already exist by this point.
	m_SendToAnotherRomexis.setSelected(true);

	// Must run after the group is built and the SD and CADCAM panels exist, because it selects
	// buttons and sets those panels' visibility.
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

    // Selecting Send to Romexis here also fires its listener, which enables the B/W checkbox in
    // reply mode as well.
    if (isReplyMode) {
        m_SendToAnotherRomexis.setSelected(true);
        m_bwCompatibilityCb.setEnabled(true);

        m_SendAsEmailLink.setEnabled(false);
        m_SendToMobile.setEnabled(false);
    } else {

        // in case of Send To Romexis/Normal send handle the options differently
        m_bwCompatibilityCb.setSelected(true);
        m_bwCompatibilityCb.setEnabled(false);

        m_SendAsEmailLink.setEnabled(true);
        // mobile sending is not possible for 3D/CADCAM cases, so fall back to sending to Romexis
        final boolean sendToRxSelected = m_SendToAnotherRomexis.isSelected() ||  (m_SendToMobile.isSelected() && (m_newCaseContains3D || m_newCaseContainsCADCAM));
        // In a ButtonGroup, setSelected(false) does not deselect anything. When sendToRxSelected
        // is false, the email link or mobile option that is already selected stays selected.
        m_SendToAnotherRomexis.setSelected(sendToRxSelected);

        // Runs after the fallback above, so mobile is never left both selected and disabled when
        // the case contains 3D or CADCAM data.
        m_SendToMobile.setEnabled(!(m_newCaseContains3D || m_newCaseContainsCADCAM)); // only prevents selection of this option if such exports are present
    }

    // The SD and CADCAM option panels are shown only for a new export, never in reply mode or in
    // case view mode.
    final boolean isNewExport = (!isReplyMode && !m_isCaseViewMode);

    m_sdSelectionButtonPanel.setVisible(m_newCaseContainsSD && isNewExport) ;
    m_cadcamButtonsPanel.setVisible(m_newCaseContainsCADCAM && isNewExport) ;
}

// Hides most components of the view. Used for prettifying TruAbutment Send.
private void hideOptionsForTruAbutment() {
    // Every referenced field must already be created (the contact, status and action components
    // included). A field that is still null, such as m_addImagesButton, causes a
    // NullPointerException.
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

        // Fires on every action event, including programmatic selection changes.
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
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        basePanel.setOpaque(false);
        JLabel formatLabel = new JLabel(ResBase.L_SD_EXPORT_TYPE + ":");
        formatLabel.setOpaque(false);
        basePanel.add(formatLabel);

        if (UITools.isSmileDesignStandalone()) {
            m_SDExportOptionsCombo = new JComboBox<String>(SD_EXPORT_OPTIONS_SD_ONLY);

            // in case of SD Project we allow the export option selection by default -> call the changed callback to update the state
            m_SDExportOptionsCombo.setEnabled(true);
            // The action listener is only added further down, so the callback is called once here
            // to apply the initial selection.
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


    Dimension SEND_BUTTON_DIMS = new Dimension(60, 70);
    Dimension SMALL_BUTTON_DIMS = new Dimension(60, 30);

}
