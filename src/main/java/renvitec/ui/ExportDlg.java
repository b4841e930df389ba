/*
 * Runs a modal Swing dialog that collects export options: what to export (processed images,
 * original images, view, two print-editor resolutions, or the project and STL variants), an image
 * format, a target folder and file name, the export medium and the viewer options. One of several
 * constructors sets the mode flags, and `init` then loads the stored local settings, picks the
 * starting export type and builds the widgets through `create_GUI`. `onOK` validates the input and
 * turns the selected radio position into an export type. After the dialog closes, callers read the
 * getters and may call `updateSettings` to save any changed choices. A set of static fields
 * carries the last format, medium and viewer choices from one dialog instance to the next.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxBurner;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.tools.ExportGUIComponentFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import solmetra.types.CPatient;

/**
 * Modal export dialog; the getters are meant to be read after `onOK` or `onCancel` has copied the
 * widget state into the fields.
 */
public class ExportDlg extends RxDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Export type codes. These values are the `m_type` of each `ExportRadioButton` and the values
     * stored under local settings 31 and 152. Codes 0 to 2 are used by the normal dialog, 3 and 4
     * by the print editor, and 5 and 6 by the SmileDesign variant.
     */
    public static final int TYPE_PROCESSED_IMAGES = 0;
    public static final int TYPE_ORIGINAL_IMAGES = 1;
    public static final int TYPE_VIEW = 2;
    public static final int TYPE_PRINT_EDITOR_SCREEN_DPI = 3;
    public static final int TYPE_PRINT_EDITOR_PRINT_DPI = 4;
    public static final int TYPE_SMILEDESIGN_PROJECT = 5;
    public static final int TYPE_SMILEDESIGN_STL = 6;
    public final int MAX_FILENAME_LEN = 100;
    public final int MAX_FILENAME_LEN_CD_BURN = 22;
    private boolean m_DicomMode = false;
    private CPatient m_CPatient;
    private boolean m_disableWholeViewExport = false;
    /**
     * Radio button labels, indexed by export type code, so `EXPORT_TYPES[5]` labels type 5.
     */
    private final String[] EXPORT_TYPES = new String[]{
        ResImg.L_EXP_TYPE_1,
        ResImg.L_EXP_TYPE_2,
        ResImg.L_EXP_TYPE_3,
        ResImg.L_EXP_TYPE_4,
        ResImg.L_EXP_TYPE_5,
        ResImg.L_SMILEDESIGNPROJECT,
        ResImg.L_STL_EXPORT};
    /**
     * Radio buttons in display order. Outside SmileDesign, a button's position plus the
     * print-editor offset of 3 equals its type; `onOK` relies on this when it converts the
     * selected position back to a type.
     */
    private ExportDlg.ExportRadioButton[] m_ExportTypeButtons;
    private RxTextField m_FolderField;
    private JButton m_ButtonBrowseFolder;
    private RxTextField m_NameField;
    private JComboBox<String> m_ImageFormat;
    private JCheckBox m_WriteInfoFile;
    private JCheckBox m_BurnInfoFooter;
    private JCheckBox m_AnonymizeDICOM;
    private JCheckBox m_RegenerateDICOMHeaders;
    private ExportGUIComponentFactory.ViewerExportPanel m_viewerExportPanel;
    private ExportGUIComponentFactory.ExportMediaPanel m_exportMediaPanel;
    /**
     * The static cached values outlive each dialog. `onOK` and `onCancel` write them, and the next
     * `create_GUI` reads them back, so the viewer language and platform reopen as last chosen.
     */
    private static String m_CachedLanguageAbbreviation = null;
    private static int m_CachedPlatformSelection = 1;
    private int m_ExportType = 0;
    private boolean m_PrintEditor = false;
    /**
     * Last viewer, autolaunch and anonymize choices, the export medium index and the format combo
     * index. A format index of -1 means no dialog has closed yet, which makes `create_GUI` default
     * to the JPEG entry.
     */
    private static boolean m_SettingWithViewer;
    private static boolean m_SettingWithAutolaunch;
    private static boolean m_SettingAnonymize;
    private static int m_SettingToType = 0;
    private static int m_SettingFormat = -1;
    /**
     * Current format name. It is static and updated on every combo change, so `getFormat` returns
     * the latest choice even before the dialog closes.
     */
    private static String m_Format;
    /**
     * Folder and file name are static although they are assigned through `this`. When `init` does
     * not overwrite the file name, a new dialog therefore starts with the name left by the
     * previous one.
     */
    private static String m_Folder;
    private static String m_FileName;
    /**
     * A value above 0 makes `init` build the file name from the patient's name and makes the name
     * field read-only.
     */
    private static int m_usePatientName;
    /**
     * Initial check states derived from local settings 41, 42 and 304 in `init`. The info-file
     * flag is reused to restore that box when "export with viewer" is unchecked.
     */
    private boolean m_writeEnabledAtInit = false;
    private boolean m_burnEnabledAtInit = false;
    private boolean m_regenerateHeadersAtInit = true;
    private boolean m_bEmail = false;
    private boolean m_exportAllImages = false;
    private boolean SMILEDESIGN = false;

    /**
     * DICOM constructor: DICOM mode always turns off whole-view export, so the view button is
     * disabled and a stored view type falls back to type 0.
     */
    public ExportDlg(Frame frameOwner, Component source, CPatient cpatient, int numImages, boolean dicomMode) {
        super(frameOwner, ResImg.L_EXPORT_DICOM, true, true);
        this.m_DicomMode = dicomMode;
        if (dicomMode) {
            this.m_disableWholeViewExport = true;
        }

        this.m_CPatient = cpatient;
        this.init(source, numImages);
    }

    /**
     * Print-editor constructor. It passes -1 as the image count because the print editor offers
     * only the two resolution types (3 and 4), never the view type.
     */
    public ExportDlg(Frame frameOwner, Component source, CPatient cpatient) {
        super(frameOwner, ResImg.L_EXPORT, true, true, false);
        this.m_CPatient = cpatient;
        this.m_PrintEditor = true;
        this.init(source, -1);
    }

    public ExportDlg(Frame frameOwner, Component source, CPatient cpatient, int numImages) {
        super(frameOwner, ResImg.L_EXPORT, true, true);
        this.m_CPatient = cpatient;
        this.init(source, numImages);
    }

    /**
     * `disableViewExport` disables the view button and resets a stored view type to 0 in `init`.
     */
    public ExportDlg(Frame frameOwner, Component source, boolean disableViewExport, int numImages, CPatient cpatient) {
        super(frameOwner, ResImg.L_EXPORT, true, true);
        this.m_CPatient = cpatient;
        this.m_disableWholeViewExport = disableViewExport;
        this.init(source, numImages);
    }

    /**
     * Export-all variant. It keeps the stored folder and file name unchanged in `updateSettings`,
     * fills the name with the patient display ID and hides the CD and ISO media options.
     */
    public ExportDlg(Frame frameOwner, Component source, boolean disableViewExport, int numImages, CPatient cpatient, boolean exportAllImages) {
        super(frameOwner, exportAllImages ? ResImg.L_EXPORT_ALL_IMAGES : ResImg.L_EXPORT, true, true);
        this.m_CPatient = cpatient;
        this.m_disableWholeViewExport = disableViewExport;
        this.m_exportAllImages = exportAllImages;
        this.init(source, numImages);
    }

    /**
     * E-mail variant. It hides the folder, file name and browse controls, hides the right-hand
     * media and viewer panel, and lets `onOK` skip the folder and name checks.
     */
    public ExportDlg(Frame frameOwner, Component source, CPatient cpatient, boolean bEmail, int numImages) {
        super(frameOwner, ResImg.L_SEND_EMAIL_IMAGE, true, true);
        this.m_CPatient = cpatient;
        this.m_bEmail = bEmail;
        this.init(source, numImages);
    }
    
    /**
     * Combined constructor. When `smiledesign` is true it builds the SmileDesign button set and
     * retitles the dialog; DICOM mode still disables the whole-view export.
     */
    public ExportDlg(Frame frameOwner, Component source, CPatient cpatient, int numImages, boolean dicomMode, boolean bEmail, boolean smiledesign) {
        super(frameOwner, ResImg.L_EXPORT_DICOM, true, true, !smiledesign);

        this.m_DicomMode = dicomMode;
        this.m_bEmail = bEmail;
        
        if (dicomMode)
            this.m_disableWholeViewExport = true;
        
        this.m_CPatient = cpatient;
        this.SMILEDESIGN = smiledesign;
        
        // Change the Dialog title //
        if (this.SMILEDESIGN)
            this.setTitle(ResImg.L_IMAGE_EXPORT);

        this.init(source, numImages);
    }

    /**
     * Loads stored settings into fields, then builds the GUI. The type and folder must be set
     * before `create_GUI`, because that method preselects the button whose type equals
     * `m_ExportType` and fills the folder field from `m_Folder`.
     */
    private void init(Component source, int numImages) {
        if (this.m_PrintEditor) {
            // The print editor keeps its own type and folder settings (152 and 150, default type
            // 3) apart from the image export settings (31 and 29).
            this.m_ExportType = CLocalSettings.getIntVal(152, 3);
            this.m_Folder = CLocalSettings.getStringVal(150);
        } else if (this.m_DicomMode) {
            this.m_ExportType = CLocalSettings.getIntVal(31, 0);
            // In DICOM mode a stored view type (2) is dropped to 0, since view export is disabled
            // there.
            if (this.m_ExportType == 2)
                this.m_ExportType = 0;
            this.m_Folder = CLocalSettings.getStringVal(29);
        } else {
            this.m_ExportType = CLocalSettings.getIntVal(31, 0);
            this.m_Folder = CLocalSettings.getStringVal(29);
        }

        // Builds the name as upper-cased last name, then "_" and the upper-cased first name, each
        // trimmed. For example, last name "ab " and first name "cd" give "AB_CD". A missing last
        // name leaves a leading "_".
        this.m_usePatientName = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_EXPORT_USING_NAME, 0);
        if (this.m_CPatient != null && this.m_usePatientName > 0) {
            this.m_FileName = "";
            if (this.m_CPatient.getLastName() != null) {
                this.m_FileName = this.m_FileName + this.m_CPatient.getLastName().toUpperCase().trim();
            }

            if (this.m_CPatient.getFirstName() != null) {
                this.m_FileName = this.m_FileName + "_" + this.m_CPatient.getFirstName().toUpperCase().trim();
            }
        }

        int writeVal = CLocalSettings.getIntVal(41, 0);
        if (writeVal > 0) {
            this.m_writeEnabledAtInit = true;
        }

        int burnVal = CLocalSettings.getIntVal(42, 0);
        if (burnVal > 0) {
            this.m_burnEnabledAtInit = true;
        }

        // -1 means the setting was never stored, so header regeneration is on by default. Only a
        // stored 0 or a negative value turns it off.
        int regenerateVal = CLocalSettings.getIntVal(304, -1);
        if (regenerateVal == -1 || regenerateVal > 0) {
            this.m_regenerateHeadersAtInit = true;
        } else {
            this.m_regenerateHeadersAtInit = false;
        }

        // The view type needs at least two images. For example, with numImages 1 a stored type 2
        // becomes 0, so no disabled button ends up preselected.
        if (this.m_ExportType == 2 && (numImages < 2 || this.m_disableWholeViewExport)) {
            this.m_ExportType = 0;
        }

        this.create_GUI(source);
        // The print editor skips this call, although the media panel is built either way.
        if (!this.m_PrintEditor) {
            this.updateFolderSelectionEnabled();
        }

        // Disables the view button in the same cases. The print editor is excluded because it has
        // only two buttons, and SmileDesign is excluded because position 2 there is the project or
        // STL button.
        if (!this.m_PrintEditor && !this.SMILEDESIGN && (numImages < 2 || this.m_disableWholeViewExport)) {
            this.m_ExportTypeButtons[2].setEnabled(false);
        }

    }

    /**
     * Reads the media panel live. This and the other widget getters below work only after
     * `create_GUI` has built the panels.
     */
    public int getBurningSpeed() {
        
        return this.m_exportMediaPanel.getSelectedBurnSpeed();
      
    }

    public int getExportType() {
        
        return this.m_ExportType;
        
    }

    public String getFormat() {
         
        return m_Format;
        
    }

    public String getFolder() {
        
        return this.m_Folder;
        
    }

    public String getFileName() {
        
        return this.m_FileName;
        
    }

    public int getViewerExportPlatform() {
           
        return this.m_viewerExportPanel.getPlatform();
        
    }

    public boolean isAnonymizeDICOMSelected() {
        
        return this.m_AnonymizeDICOM.isSelected();
        
    }

    public boolean isWriteInfoFileSelected() {
        
        return this.m_WriteInfoFile.isSelected();
        
    }

    public boolean isBurnFooterSelected() {
            
        return this.m_BurnInfoFooter.isSelected();
        
    }

    /**
     * Media index 2 is the burn-to-CD option and index 1 the ISO option. `updateSettings`, `onOK`
     * and the name-length listener use the same indices.
     */
    public boolean isBurnToCDSelected() {
        
        return this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 2;
        
    }

    public boolean isExportToISOSelected() {
       
        return this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 1;
        
    }

    public boolean isExportWithViewerSelected() {
        
        return this.m_viewerExportPanel.isExportWithViewerSelected();
        
    }

    /**
     * Returns the viewer panel's skip-launcher checkbox state.
     */
    public boolean isAutoLaunchSelected() {
             
        return this.m_viewerExportPanel.isSkipViewerLauncherSelected();
        
    }

    public String getSelectedLanguage() {
           
        return this.m_viewerExportPanel.getLanguageAbbreviation();
        
    }

    public boolean isRegenerateDICOMHeadersSelected() {
            
        return this.m_RegenerateDICOMHeaders.isSelected();
        
    }

    /**
     * Saves each choice to the local settings through `DbTools`, but only when it differs from the
     * cached value, so unchanged settings cause no update. Call it after `onOK`, because it reads
     * the type, folder and name that `onOK` sets and `m_Folder` must not be null. Any failing
     * update throws and stops the later writes.
     */
    public void updateSettings(IBaseProxy baseProxy, int clientWsID) throws Exception {
        if (this.m_PrintEditor) {
            int oldType = CLocalSettings.getIntVal(152, -1);
            // Compared against -1, so a setting that was never stored is always written the first
            // time.
            if (this.m_ExportType != oldType) {
                LocalSetting localSetting = new LocalSetting();
                localSetting.setIntValue(this.m_ExportType);
                DbTools.updateSetting(baseProxy, 152, clientWsID, localSetting);
            }

            String oldFolder = CLocalSettings.getStringVal(150);
            if (!this.m_Folder.equals(oldFolder)) {
                LocalSetting localSetting = new LocalSetting();
                localSetting.setStringValue(this.m_Folder);
                DbTools.updateSetting(baseProxy, 150, clientWsID, localSetting);
            }

            // An empty file name is never saved, so the last non-empty name is kept.
            if (this.m_FileName != null && this.m_FileName.length() > 0) {
                String oldFileName = CLocalSettings.getStringVal(151);
                if (!this.m_FileName.equals(oldFileName)) {
                    LocalSetting localSetting = new LocalSetting();
                    localSetting.setStringValue(this.m_FileName);
                    DbTools.updateSetting(baseProxy, 151, clientWsID, localSetting);
                }
            }
        } else {
            int oldType = CLocalSettings.getIntVal(31, -1);
            if (this.m_ExportType != oldType) {
                LocalSetting localSetting = new LocalSetting();
                localSetting.setIntValue(this.m_ExportType);
                DbTools.updateSetting(baseProxy, 31, clientWsID, localSetting);
            }

            String oldFolder = CLocalSettings.getStringVal(29);
            // Export-all runs take their folder from setting 307 and leave this stored export
            // folder untouched; the same applies to the file name below.
            if (!this.m_Folder.equals(oldFolder) && !this.m_exportAllImages) {
                LocalSetting localSetting = new LocalSetting();
                localSetting.setStringValue(this.m_Folder);
                DbTools.updateSetting(baseProxy, 29, clientWsID, localSetting);
            }

            // The burn speed is saved only when the CD medium is selected, so a speed changed
            // while another medium is active is not stored.
            if (this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 2) {
                int currentValue = CLocalSettings.getIntVal(1300);
                int currentSelection = this.m_exportMediaPanel.getSelectedBurnSpeed();
                if (currentValue != currentSelection) {
                    LocalSetting localSetting = new LocalSetting();
                    localSetting.setSKey(1300);
                    localSetting.setIntValue(currentSelection);
                    DbTools.updateSetting(baseProxy, 1300, clientWsID, localSetting);
                }
            }

            if (this.m_FileName != null && this.m_FileName.length() > 0 && !this.m_exportAllImages) {
                String oldFileName = CLocalSettings.getStringVal(30);
                if (!this.m_FileName.equals(oldFileName)) {
                    LocalSetting localSetting = new LocalSetting();
                    localSetting.setStringValue(this.m_FileName);
                    DbTools.updateSetting(baseProxy, 30, clientWsID, localSetting);
                }
            }

            // The regenerate-headers checkbox is shown only in DICOM mode, so its state is saved
            // only there.
            if (this.m_DicomMode) {
                int regenerateSelected = this.m_RegenerateDICOMHeaders.isSelected() ? 1 : 0;
                int oldRegenerateSelected = CLocalSettings.getIntVal(304, -1);
                if (regenerateSelected != oldRegenerateSelected) {
                    LocalSetting localSetting = new LocalSetting();
                    localSetting.setIntValue(regenerateSelected);
                    DbTools.updateSetting(baseProxy, 304, clientWsID, localSetting);
                }
            }
        }

        // The settings from here on are shared by all modes and saved on every call.
        int writeSelected = this.m_WriteInfoFile.isSelected() ? 1 : 0;
        int oldWrite = CLocalSettings.getIntVal(41, -1);
        if (writeSelected != oldWrite) {
            LocalSetting localSetting = new LocalSetting();
            localSetting.setIntValue(writeSelected);
            DbTools.updateSetting(baseProxy, 41, clientWsID, localSetting);
        }

        // The ISO and CD flags are stored separately as 0 or 1 derived from the single media
        // index. For example, index 2 stores ISO 0 and CD 1.
        int isoSelected = this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 1 ? 1 : 0;
        int oldISO = CLocalSettings.getIntVal(306, -1);
        if (isoSelected != oldISO) {
            LocalSetting localSetting = new LocalSetting();
            localSetting.setIntValue(isoSelected);
            DbTools.updateSetting(baseProxy, 306, clientWsID, localSetting);
        }

        int cdSelected = this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 2 ? 1 : 0;
        int oldCD = CLocalSettings.getIntVal(305, -1);
        if (cdSelected != oldCD) {
            LocalSetting localSetting = new LocalSetting();
            localSetting.setIntValue(cdSelected);
            DbTools.updateSetting(baseProxy, 305, clientWsID, localSetting);
        }

        int burnSelected = this.m_BurnInfoFooter.isSelected() ? 1 : 0;
        int oldBurn = CLocalSettings.getIntVal(42, -1);
        if (burnSelected != oldBurn) {
            LocalSetting localSetting = new LocalSetting();
            localSetting.setIntValue(burnSelected);
            DbTools.updateSetting(baseProxy, 42, clientWsID, localSetting);
        }

        int anonymizeSelected = this.m_AnonymizeDICOM.isSelected() ? 1 : 0;
        int oldAnonymizeSelected = CLocalSettings.getIntVal(300, -1);
        if (anonymizeSelected != oldAnonymizeSelected) {
            LocalSetting localSetting = new LocalSetting();
            localSetting.setIntValue(anonymizeSelected);
            DbTools.updateSetting(baseProxy, 300, clientWsID, localSetting);
        }

    }

    /**
     * Builds the layout: a left column with the export-type buttons, format row and option
     * checkboxes, a right column with the media and viewer panels, then the folder and file-name
     * rows and OK/Cancel. Later steps insert into and remove from the left panel by index, so
     * their order matters.
     */
    private void create_GUI(Component source) {
        Container contentPane = this.getContentPane();
        JPanel mainPanel = new JPanel(new GridLayout(1, 2));
        mainPanel.setAlignmentY(0.0F);
        // Shared listener for the normal and print-editor buttons; each selection re-evaluates the
        // anonymize and burn-footer boxes.
        AbstractAction rbAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                ExportDlg.ExportRadioButton rb = (ExportDlg.ExportRadioButton) e.getSource();
                ExportDlg.this.checkAnonymizeCB(rb);
                ExportDlg.this.checkBurnInfoCB(rb);
            }
        };
        // Anonymize starts from the last closed dialog's choice, not from a stored setting.
        this.m_AnonymizeDICOM = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE, m_SettingAnonymize);
        this.m_WriteInfoFile = new JCheckBox(ResImg.L_CREATE_INFO_FILE);
        // When the previous dialog exported with the viewer, the info-file box starts disabled and
        // unchecked, matching the viewer checkbox listener further down.
        if (m_SettingWithViewer) {
            this.m_WriteInfoFile.setEnabled(false);
            this.m_WriteInfoFile.setSelected(false);
        } else {
            this.m_WriteInfoFile.setSelected(this.m_writeEnabledAtInit);
        }

        this.m_BurnInfoFooter = new JCheckBox(ResImg.L_BURN_INFO_TO_IMAGE, this.m_burnEnabledAtInit);
        UsageTrackingTools.register(this.m_BurnInfoFooter, "ResImg.L_BURN_INFO_TO_IMAGE");
        this.m_RegenerateDICOMHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS, this.m_regenerateHeadersAtInit);
        // Anonymizing depends on header regeneration: unchecking regeneration clears and disables
        // anonymize, and checking it enables the box again without re-checking it.
        this.m_RegenerateDICOMHeaders.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent ae) {
                if (ae != null && ae.getSource() instanceof JCheckBox) {
                    JCheckBox cb = (JCheckBox)ae.getSource();
                    if (!cb.isSelected()) {
                        ExportDlg.this.m_AnonymizeDICOM.setSelected(false);
                        ExportDlg.this.m_AnonymizeDICOM.setEnabled(false);
                    } else {
                        ExportDlg.this.m_AnonymizeDICOM.setEnabled(true);
                    }
                }

            }
        });
        String title = ResImg.L_EXP_FILETYPE;
        int n;
        // SmileDesign always preselects position 0 and ignores the stored export type, and it
        // checks the info-file box by default.
        if (this.SMILEDESIGN) {
            
            // Select the write info file by default //
            this.m_WriteInfoFile.setSelected(true);
            
            // Positions 0 and 1 are processed and original images. Position 2 is the project (type
            // 5) and position 3 is STL (type 6); with e-mail, STL takes position 2. onOK maps
            // these positions back to those types.
            if (this.m_bEmail)
                this.m_ExportTypeButtons = new ExportDlg.ExportRadioButton[3];
            else
                this.m_ExportTypeButtons = new ExportDlg.ExportRadioButton[4];
            
    
            
            // Runs the anonymize, burn-footer and STL checks for the clicked button;
            // `checkSmileDesign` runs last, so its `setEnabled` decides the footer box state.
            AbstractAction al = new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() instanceof ExportDlg.ExportRadioButton) {
                        ExportDlg.ExportRadioButton rb = (ExportDlg.ExportRadioButton) e.getSource();
                        for (int i = 0; i < m_ExportTypeButtons.length; i++) {
                            ExportDlg.ExportRadioButton btn = m_ExportTypeButtons[i];


                        }

                        ExportDlg.this.checkAnonymizeCB(rb);
                        ExportDlg.this.checkBurnInfoCB(rb);
                        ExportDlg.this.checkSmileDesign(rb);
                    }

                }
            };
            
            // Positions 0 and 1 reuse the processed and original image types 0 and 1.
            for(n = 0; n < 2; ++n) {
                this.m_ExportTypeButtons[n] = new ExportDlg.ExportRadioButton(this.EXPORT_TYPES[n], n);
                this.m_ExportTypeButtons[n].addActionListener(al);
            }
            
            // The project export option is not offered when sending by e-mail
            if (!this.m_bEmail){
                this.m_ExportTypeButtons[2] = new ExportDlg.ExportRadioButton(this.EXPORT_TYPES[5], 5);
                this.m_ExportTypeButtons[2].addActionListener(al);
            }
            
            // STL always takes the last slot: index 3 with the project button, index 2 without it.
            int stlPos = this.m_ExportTypeButtons.length - 1;
            this.m_ExportTypeButtons[stlPos] = new ExportDlg.ExportRadioButton(this.EXPORT_TYPES[6], 6);
            this.m_ExportTypeButtons[stlPos].addActionListener(al);
            this.m_ExportTypeButtons[0].setSelected(true);
        } else
            


            if (!this.m_PrintEditor) {
                this.m_ExportTypeButtons = new ExportDlg.ExportRadioButton[3];

                for (n = 0; n < 3; ++n) {
                    this.m_ExportTypeButtons[n] = new ExportDlg.ExportRadioButton(this.EXPORT_TYPES[n], n);
                    this.m_ExportTypeButtons[n].addActionListener(rbAction);
                    // If no button matches `m_ExportType`, none is preselected and the checkboxes
                    // keep their initial state.
                    if (n == this.m_ExportType) {
                        this.m_ExportTypeButtons[n].setSelected(true);
                        this.checkBurnInfoCB(this.m_ExportTypeButtons[n]);
                        this.checkAnonymizeCB(this.m_ExportTypeButtons[n]);
                    }
                }
            } else {
                // The print editor shows only types 3 and 4 at positions 0 and 1 under a
                // resolution title. For example, a stored type 4 preselects position 1.
                title = ResImg.L_EXP_DPI;
                this.m_ExportTypeButtons = new ExportDlg.ExportRadioButton[2];

                for (n = 0; n < 2; ++n) {
                    this.m_ExportTypeButtons[n] = new ExportDlg.ExportRadioButton(this.EXPORT_TYPES[n + 3], n + 3);
                    this.m_ExportTypeButtons[n].addActionListener(rbAction);
                    if (n + 3 == this.m_ExportType) {
                        this.m_ExportTypeButtons[n].setSelected(true);
                        this.checkBurnInfoCB(this.m_ExportTypeButtons[n]);
                        this.checkAnonymizeCB(this.m_ExportTypeButtons[n]);
                    }


                }
            }

        // Registers every export-type button for usage tracking under its label.
        JPanel fileFormatPanel = PanelFactory.createRadioButtonPanel(title, this.m_ExportTypeButtons);
        for (n = 0; n < this.m_ExportTypeButtons.length; ++n) {
            UsageTrackingTools.register(this.m_ExportTypeButtons[n], this.m_ExportTypeButtons[n].getText());
        }

        fileFormatPanel.setAlignmentY(0.0F);
        // The regenerate-headers box is put at index 2 of the type panel. After the remove at
        // index 0 and the insert at index 0 below, it is back at index 2.
        if (!this.SMILEDESIGN && this.m_DicomMode) {
            JPanel regCBPanel = PanelFactory.createEmptyPanel(0);
            regCBPanel.add(Box.createRigidArea(new Dimension(8, 4)));
            regCBPanel.add(this.m_RegenerateDICOMHeaders);
            fileFormatPanel.add(regCBPanel, 2);
        }

        // Child 0 is removed so that `procPanel`, which holds button 0 together with the format
        // row, can take index 0 and keep the format choice next to that button.
        fileFormatPanel.remove(0);
        JPanel procPanel = PanelFactory.createEmptyPanel(1);
        procPanel.setAlignmentY(0.0F);
        procPanel.add(this.m_ExportTypeButtons[0]);
        LinkedList<String> formats = new LinkedList();
        String[] availableFormats = ImageIO.getWriterFormatNames();
        n = 0;
        int jpegopt = 0;
        int i = 0;

        String writer;
        // Normalizes each ImageIO writer name: lower-cased, with an "image/" or "x-" prefix
        // stripped, so "image/png" becomes "png". The filters then drop aliases so each format
        // appears once.
        for (int formatCount = availableFormats.length; i < formatCount; ++i) {
            writer = availableFormats[i];
            String lwr = writer.toLowerCase();
            if (lwr.startsWith("image/")) {
                lwr = lwr.substring(6, lwr.length());
            }

            if (lwr.startsWith("x-")) {
                lwr = lwr.substring(2, lwr.length());
            }

            // Keeps only one of each alias pair ("tif"/"tiff", "jpg"/"jpeg", "jpeg2000"/"jpeg
            // 2000"); whichever name comes first in ImageIO's list wins.
            if (!lwr.equals("tif") || !formats.contains("tiff")) {
                if (!lwr.equals("tiff") || !formats.contains("tif")) {
                    // These formats are never offered, and neither is "raw" below.
                    if (!lwr.equals("wbmp") && !lwr.equals("jpeg-ls") && !lwr.equals("jpeg-lossless") && !lwr.equals("jfif") && !lwr.equals("pnm")) {
                        if (!lwr.equals("jpeg") || !formats.contains("jpg")) {
                            if (!lwr.equals("jpg") || !formats.contains("jpeg")) {
                                if (lwr.equals("jpeg2000") && formats.contains("jpeg 2000") || lwr.equals("jpeg 2000") && formats.contains("jpeg2000")) {
                                    continue;
                                }

                                // `n` counts the entries added so far, so it equals the index of
                                // the entry about to be added. `jpegopt` records the index of the
                                // single jpg or jpeg entry. For example, the names "png", "JPEG",
                                // "jpg", "gif" give ["png", "jpeg", "gif"] with `jpegopt` 1. With
                                // no JPEG writer `jpegopt` stays 0.
                                if (!lwr.equals("raw") && !formats.contains(lwr)) {
                                    if (!lwr.equals("jpg") && !lwr.equals("jpeg")) {
                                        ++n;
                                    } else {
                                        jpegopt = n++;
                                    }

                                    formats.add(lwr);
                                }
                            }
                        }
                    }
                }
            }
        }

        this.m_ImageFormat = new JComboBox((String[])formats.toArray(new String[0]));
        this.m_ImageFormat.setMaximumSize(this.m_ImageFormat.getPreferredSize());
        // The first dialog selects JPEG; later dialogs restore the index saved by `onOK` or
        // `onCancel`. That index refers to a list rebuilt from ImageIO each time.
        if (this.m_SettingFormat == -1) {
            this.m_ImageFormat.setSelectedIndex(jpegopt);
        } else {
            this.m_ImageFormat.setSelectedIndex(this.m_SettingFormat);
        }

        // Sets the static format right away, so `getFormat` has a value even if the combo is never
        // touched.
        m_Format = new String((String)this.m_ImageFormat.getSelectedItem());
        this.m_ImageFormat.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                ExportDlg.m_Format = new String((String)ExportDlg.this.m_ImageFormat.getSelectedItem());
                UsageTrackingTools.registerEventWithDetails("Image export using image format", ExportDlg.m_Format);
                RxLogWriter.LOG.debug("ExportDlg:create_GUI:setting format:" + ExportDlg.m_Format);
            }
        });
        // DICOM mode does not show the format row, though the combo still exists and its index is
        // saved.
        if (!this.m_DicomMode) {
            JPanel formatRow = PanelFactory.createEmptyPanel(0);
            formatRow.setAlignmentY(0.0F);
            formatRow.add(PanelFactory.createFillerX(25));
            formatRow.add(new JLabel(ResImg.L_IMAGE_FORMAT));
            formatRow.add(PanelFactory.createFillerX(3));
            formatRow.add(this.m_ImageFormat);
            formatRow.add(PanelFactory.createFillerX(50));
            procPanel.add(formatRow);
            // If it is smiledesign project export do not enable formar option //
            if (!this.m_PrintEditor && !this.SMILEDESIGN) {
                // Normal mode only: the format combo is enabled while processed images (position
                // 0) or view (position 2) is selected and disabled for original images. It listens
                // on both buttons because selecting the third one clears them.
                ChangeListener cl = new ChangeListener() {
                    public void stateChanged(ChangeEvent ce) {
                        if (!ExportDlg.this.m_ExportTypeButtons[0].isSelected() && !ExportDlg.this.m_ExportTypeButtons[2].isSelected()) {
                            ExportDlg.this.m_ImageFormat.setEnabled(false);
                        } else {
                            ExportDlg.this.m_ImageFormat.setEnabled(true);
                        }

                    }
                };
                this.m_ExportTypeButtons[0].addChangeListener(cl);
                this.m_ExportTypeButtons[2].addChangeListener(cl);
            }
        }

        fileFormatPanel.add(procPanel, 0);
        fileFormatPanel.add(PanelFactory.createFillerY());

        // SmileDesign drops the filler added just above and puts the burn-footer box in its place.
        // It shows neither the info-file nor the anonymize box.
        if (this.SMILEDESIGN) {
            fileFormatPanel.remove(fileFormatPanel.getComponentCount() - 1);
            fileFormatPanel.add(this.m_BurnInfoFooter);
        }
        // In normal mode DICOM shows anonymize while other modes show burn footer; the info-file
        // box appears in both.
        if (!this.m_PrintEditor && !this.SMILEDESIGN) {
            fileFormatPanel.add(this.m_WriteInfoFile);
            if (this.m_DicomMode) {
                fileFormatPanel.add(this.m_AnonymizeDICOM);
            } else {
                fileFormatPanel.add(this.m_BurnInfoFooter);
            }
        }

        fileFormatPanel.add(PanelFactory.createFillerY());
        mainPanel.add(fileFormatPanel);
        JPanel rightPanel = new JPanel(new GridLayout(2, 1));
        // The media panel is built in every mode because `updateSettings`, `onOK` and the getters
        // read it even when the right column is not shown. Option 3 is always hidden.
        this.m_exportMediaPanel = new ExportGUIComponentFactory.ExportMediaPanel();
        this.m_exportMediaPanel.setRadioButtonVisible(3, false);
        this.m_exportMediaPanel.setSelectedBurnSpeed(CLocalSettings.getIntVal(1300, -1));
        // Without a burner both CD and ISO are disabled, so the ISO option depends on the burner
        // check too.
        if (!RxBurner.isBurnerAvailable()) {
            this.m_exportMediaPanel.setRadioButtonEnabled(2, false, false);
            this.m_exportMediaPanel.setRadioButtonEnabled(1, false, false);
        }

        if (this.m_bEmail || this.m_exportAllImages) {
            this.m_exportMediaPanel.setRadioButtonVisible(2, false);
            this.m_exportMediaPanel.setRadioButtonVisible(1, false);
        }

        // Restores the medium chosen in the last closed dialog; the first dialog uses index 0.
        this.m_exportMediaPanel.setRadioButtonSelected(m_SettingToType);
        JPanel exportMediaPanel = this.m_exportMediaPanel.getComponent();
        exportMediaPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_EXPORTTO));
        JPanel exportPanel = PanelFactory.createEmptyPanel(1);
        exportPanel.add(exportMediaPanel);
        // Switching the CD option on or off toggles the folder controls, since a CD export needs
        // no folder.
        this.m_exportMediaPanel.addItemListenerToRadioButton(2, (l) -> {
            this.updateFolderSelectionEnabled();
        });
        rightPanel.add(exportPanel);
        JPanel viewerPanel = PanelFactory.createEmptyPanel(1);
        viewerPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));
        this.m_viewerExportPanel = new ExportGUIComponentFactory.ViewerExportPanel();
        viewerPanel.add(this.m_viewerExportPanel.getComponent());
        // Child 0 of the viewer panel is its "export with viewer" box. While it is checked the
        // info file is cleared and disabled; unchecking it restores the box to the stored
        // info-file setting.
        this.m_viewerExportPanel.addActionListener(0, (l) -> {
            JComponent comp = this.m_viewerExportPanel.getChildComponent(0);
            if (comp != null && comp instanceof JCheckBox) {
                if (((JCheckBox)comp).isSelected()) {
                    this.m_WriteInfoFile.setSelected(false);
                    this.m_WriteInfoFile.setEnabled(false);
                } else {
                    this.m_WriteInfoFile.setSelected(this.m_writeEnabledAtInit);
                    this.m_WriteInfoFile.setEnabled(true);
                }
            } else {
                RxLogWriter.LOG.info("ExportDlg::Create_GUI: Export vith viewer listener: component is of unknown type");
            }

        });
        this.m_viewerExportPanel.setExportWithViewerSelected(m_SettingWithViewer);
        this.m_viewerExportPanel.setSkipViewerLauncherSelected(m_SettingWithAutolaunch);
        // Falls back to the UI language when no language was cached or when `setLanguage` returns
        // false for the cached one.
        if (m_CachedLanguageAbbreviation == null || !this.m_viewerExportPanel.setLanguage(m_CachedLanguageAbbreviation)) {
            this.m_viewerExportPanel.setLanguage(RxRes.getLanguage());
        }

        this.m_viewerExportPanel.setPlatform(m_CachedPlatformSelection);
        rightPanel.add(viewerPanel);
        // If it is smiledesign project export do not show right panel
        if (!this.m_PrintEditor && !this.SMILEDESIGN && !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && !this.m_bEmail) {
            mainPanel.add(rightPanel);
        }

        contentPane.add(mainPanel);
        mainPanel.setAlignmentX(0.0F);
        contentPane.add(PanelFactory.createFillerY());
        AbstractAction action = new AbstractAction("...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                ExportDlg.this.selectFolder();
            }
        };

        this.m_FolderField = new RxTextField(35);
        this.m_FolderField.setMaxLength(256);
        // Export-all prefers the folder stored under setting 307 and falls back to the shared
        // folder only when that setting is null.
        if (this.m_exportAllImages && CLocalSettings.getStringVal(307, true) != null) {
            this.m_FolderField.setText(CLocalSettings.getStringVal(307, true));
        } else if (this.m_Folder != null) {
            this.m_FolderField.setText(this.m_Folder);
        }
        this.m_ButtonBrowseFolder = new JButton(action);
        UsageTrackingTools.register(this.m_ButtonBrowseFolder, "...");
        JPanel folderPanel = PanelFactory.createEmptyPanel(0);
        JLabel labelF = new JLabel(ResBase.L_FOLDER);
        labelF.setHorizontalAlignment(4);
        folderPanel.add(labelF);
        folderPanel.add(this.m_FolderField);
        folderPanel.add(PanelFactory.createFillerX());
        folderPanel.add(this.m_ButtonBrowseFolder);
        contentPane.add(folderPanel);
        contentPane.add(PanelFactory.createFillerY());
        this.m_NameField = new RxTextField(35);
        this.m_NameField.setMaxLength(100);
        // Limits names for the CD and ISO media. On `ItemEvent.SELECTED` (1) the limit becomes 22
        // characters and longer text is cut, so a 30-character name keeps its first 22. On
        // `ItemEvent.DESELECTED` (2) the limit returns to 100.
        ItemListener cdBurnListener = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                int textLen = ExportDlg.this.m_NameField.getText().length();
                if (ie.getStateChange() == 1) {
                    ExportDlg.this.m_NameField.setMaxLength(22);
                    ExportDlg.this.m_NameField.setText(ExportDlg.this.m_NameField.getText().substring(0, Math.min(textLen, 22)));
                } else if (ie.getStateChange() == 2) {
                    ExportDlg.this.m_NameField.setMaxLength(100);
                    ExportDlg.this.m_NameField.setText(ExportDlg.this.m_NameField.getText().substring(0, Math.min(textLen, 100)));
                }

            }
        };
        this.m_exportMediaPanel.addItemListenerToRadioButton(1, cdBurnListener);
        this.m_exportMediaPanel.addItemListenerToRadioButton(2, cdBurnListener);
        // Export-all names the output after the patient display ID in the configured ID style;
        // this needs a non-null patient.
        if (this.m_exportAllImages) {
            int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
            this.m_NameField.setText(this.m_CPatient.getDispID(pidUsage));
        } else if (this.m_FileName != null) {
            this.m_NameField.setText(this.m_FileName);
        }

        // A name built from the patient is shown read-only on a light grey background so it cannot
        // be edited.
        if (this.m_usePatientName > 0) {
            this.m_NameField.setEditable(false);
            this.m_NameField.setBackground(new Color(246, 246, 246));
        }

        JPanel filenamePanel = PanelFactory.createEmptyPanel(0);
        JLabel labelN = new JLabel(ResBase.L_FILENAME);
        labelN.setHorizontalAlignment(4);
        filenamePanel.add(labelN);
        filenamePanel.add(this.m_NameField);
        contentPane.add(filenamePanel);
        contentPane.add(PanelFactory.createFillerY());
        JComponent[] labels = new JComponent[]{labelF, labelN};
        LayoutTools.makeSameSize(labels, (short)1);
        contentPane.add(PanelFactory.createFillerY());
        // E-mail hides the folder and name rows; `onOK` treats both as optional in that mode.
        if (this.m_bEmail) {
            this.m_FolderField.setVisible(false);
            this.m_NameField.setVisible(false);
            this.m_ButtonBrowseFolder.setVisible(false);
            labelF.setVisible(false);
            labelN.setVisible(false);
        }

        this.addOkCancelPanel();
        this.pack();
        PanelFactory.setOpaqueRecursive((JComponent)contentPane, false);
        // Centers on the owner frame when there is one, otherwise on the component that opened the
        // dialog.
        if (this.m_FrameOwner != null) {
            this.setLocationRelativeTo(this.m_FrameOwner);
        } else if (source != null) {
            this.setLocationRelativeTo(source);
        }

    }

    /**
     * The folder field and browse button are enabled unless the CD medium (index 2) is selected.
     */
    private void updateFolderSelectionEnabled() {
        boolean folderNecessery = this.m_exportMediaPanel.getSelectedRadioButtonIndex() != 2;
        this.m_FolderField.setEnabled(folderNecessery);
        this.m_ButtonBrowseFolder.setEnabled(folderNecessery);
    }

    /**
     * Original images (type 1) can be anonymized only while headers are regenerated. Otherwise the
     * box is cleared and disabled; every other case enables it but keeps its check state.
     */
    private void checkAnonymizeCB(ExportDlg.ExportRadioButton rb) {
        if (rb.isSelected() && rb.getExportType() == 1 && !this.m_RegenerateDICOMHeaders.isSelected()) {
            this.m_AnonymizeDICOM.setSelected(false);
            this.m_AnonymizeDICOM.setEnabled(false);
        } else {
            this.m_AnonymizeDICOM.setEnabled(true);
        }

    }

    /**
     * Original images (type 1) cannot get the info footer, so the box is cleared and disabled; any
     * other type only re-enables it.
     */
    private void checkBurnInfoCB(ExportDlg.ExportRadioButton rb) {
        if (rb.isSelected() && rb.getExportType() == 1) {
            this.m_BurnInfoFooter.setSelected(false);
            this.m_BurnInfoFooter.setEnabled(false);
        } else {
            this.m_BurnInfoFooter.setEnabled(true);
        }

    }

    /**
     * STL export (type 6) clears and disables the burn-footer box; any other selection re-enables
     * it.
     */
    private void checkSmileDesign(ExportDlg.ExportRadioButton rb) {
        if (rb.isSelected() && rb.getExportType() == 6) {
            this.m_BurnInfoFooter.setSelected(false);
            this.m_BurnInfoFooter.setEnabled(false);
        } else {
            this.m_BurnInfoFooter.setEnabled(true);
        }

    }

    protected int getHelpCode() {
        return 32;
    }

    /**
     * Turns the selected position into an export type, validates the folder and name, caches the
     * choices in the static fields and closes. On a validation failure it shows a warning and
     * leaves the dialog open.
     */
    protected void onOK() {
        // The print editor shifts positions 0 and 1 to types 3 and 4.
        this.m_ExportType = UITools.getSelectedRadioButton(this.m_ExportTypeButtons);
        if (this.m_PrintEditor) {
            this.m_ExportType += 3;
        }
        
        // Check if this is for SMILEDESIGN //
        if (this.SMILEDESIGN) {
            // SmileDesign mapping: with four buttons position 2 becomes 5 and position 3 becomes
            // 6; in e-mail mode position 2 becomes 6. The second check cannot catch the 5 set by
            // the first, so a position is never mapped twice.
            if (this.m_ExportType == 2 && !this.m_bEmail)
                this.m_ExportType = TYPE_SMILEDESIGN_PROJECT;
            if (this.m_ExportType == 3 || (this.m_ExportType == 2 && this.m_bEmail))
                this.m_ExportType = TYPE_SMILEDESIGN_STL;
        }
        
        // Both values are trimmed, so input made only of spaces counts as empty.
        this.m_Folder = this.m_FolderField.getText().trim();
        this.m_FileName = this.m_NameField.getText().trim();
        // E-mail and CD exports need neither folder nor name; every other medium requires both.
        boolean folderNotRequired = this.m_bEmail || this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 2;
        if ((this.m_Folder == null || this.m_Folder.length() == 0) && !folderNotRequired) {
            JOptionPane.showMessageDialog(this, ResImg.T_CHOOSE_EXPORT_FOLDER, this.getTitle(), 2);
        } else if ((this.m_FileName == null || this.m_FileName.length() == 0) && !folderNotRequired) {
            JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED, this.getTitle(), 2);
        } else {
            // CD and ISO fall back to the name "image" when no name was given.
            if ((this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 2 || this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 1) && (this.m_FileName == null || this.m_FileName.length() == 0)) {
                this.m_FileName = "image";
            }

            // Saves the choices into the static fields that the next `create_GUI` restores, before
            // the dialog is disposed.
            m_SettingFormat = this.m_ImageFormat.getSelectedIndex();
            m_SettingAnonymize = this.m_AnonymizeDICOM.isSelected();
            m_SettingToType = this.m_exportMediaPanel.getSelectedRadioButtonIndex();
            m_SettingWithViewer = this.m_viewerExportPanel.isExportWithViewerSelected();
            m_SettingWithAutolaunch = this.m_viewerExportPanel.isSkipViewerLauncherSelected();
            m_CachedLanguageAbbreviation = this.m_viewerExportPanel.getLanguageAbbreviation();
            m_CachedPlatformSelection = this.m_viewerExportPanel.getPlatform();
            this.dispose();
        }
    }

    /**
     * Cancel still records the selection and caches the same choices, so the next dialog reopens
     * with them. It skips validation and trimming, and it does not apply the SmileDesign type
     * mapping.
     */
    protected void onCancel() {
        this.m_ExportType = UITools.getSelectedRadioButton(this.m_ExportTypeButtons);
        if (this.m_PrintEditor) {
            this.m_ExportType += 3;
        }

        this.m_Folder = this.m_FolderField.getText();
        this.m_FileName = this.m_NameField.getText();
        if ((this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 2 || this.m_exportMediaPanel.getSelectedRadioButtonIndex() == 1) && (this.m_FileName == null || this.m_FileName.length() == 0)) {
            this.m_FileName = "image";
        }

        m_SettingFormat = this.m_ImageFormat.getSelectedIndex();
        m_SettingAnonymize = this.m_AnonymizeDICOM.isSelected();
        m_SettingToType = this.m_exportMediaPanel.getSelectedRadioButtonIndex();
        m_SettingWithViewer = this.m_viewerExportPanel.isExportWithViewerSelected();
        m_SettingWithAutolaunch = this.m_viewerExportPanel.isSkipViewerLauncherSelected();
        m_CachedLanguageAbbreviation = this.m_viewerExportPanel.getLanguageAbbreviation();
        m_CachedPlatformSelection = this.m_viewerExportPanel.getPlatform();
        super.onCancel();
    }

    /**
     * Opens a directory-only chooser that starts at the folder already typed, if any. The first
     * chosen entry's absolute path replaces the field text; cancelling leaves it unchanged.
     */
    private void selectFolder() {
        File currentDirectory = null;
        String folder = this.m_FolderField.getText();
        if (folder != null && folder.length() > 0) {
            currentDirectory = new File(folder);
        }

        Frame parent = (Frame)SwingUtilities.getWindowAncestor(this);
        boolean mult = false;
        boolean lp = true;
        boolean prevImg = false;
        boolean dirOnly = true;
        boolean allFiles = true;
        File[] files = UITools.openFileChooser(this, null, currentDirectory, ResImg.T_CHOOSE_EXPORT_FOLDER, null, mult, lp, prevImg, dirOnly, allFiles);
        if (files != null && files.length != 0) {
            folder = files[0].getAbsolutePath();
            this.m_FolderField.setText(folder);
        }
    }

    /**
     * Radio button that carries its export type code, so the listeners and checks can tell the
     * types apart without knowing the button's position.
     */
    private class ExportRadioButton extends JRadioButton {
        private static final long serialVersionUID = 1L;
        /**
         * The constructor always overwrites this initial value with its `exportType` argument.
         */
        private int m_type = ExportDlg.this.m_ExportType;

        ExportRadioButton(String name, int exportType) {
            super(name);
            this.m_type = exportType;
        }

        protected int getExportType() {
            return this.m_type;
        }
    }
}
