/*
 * Modal-style export dialog that collects settings for writing a 3D surface scan: one of four file
 * formats, optional DICOM wrapping for STL or PLY, active-offset and modification options,
 * viewer-bundle options, and a target folder and file name. The constructor seeds the folder from
 * local settings and builds the widgets, and radio-button listeners keep the dependent checkboxes
 * and the viewer panel enabled in step with the chosen format. onOK resolves the final type code
 * and suffix, checks folder and name, builds the target path and asks before overwriting; callers
 * then read results through the getters and may store the folder with updateSettings. When
 * m_bDDXCloudExport is set, STL is preselected, the .pro button is disabled, the offset, viewer,
 * folder and name controls are not shown, and OK skips every check.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.tools.ExportGUIComponentFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class ExportSurfaceScanDlg extends RxDialog {

    private static final long serialVersionUID = 1L;

    /**
     * These codes double as indices into EXPORT_TYPES and m_ExportTypeButtons, so their order must
     * match the array.
     */
    public static final int TYPE_PROFACE = 0;
    public static final int TYPE_WAVEFRONT_OBJECT = 1;
    public static final int TYPE_STL = 2;
    public static final int TYPE_PLY = 3;

    /**
     * Never a button index; onOK produces these from STL or PLY when the DICOM box is ticked.
     */
    public static final int TYPE_DICOM_STL = 100;
    public static final int TYPE_DICOM_PLY = 101;
    
    private Img3DModule m_Module;
    private boolean m_bDDXCloudExport = false;
    /**
     * Mirrors the DICOM checkbox through its action listener; onOK reads this flag, not the box
     * itself.
     */
    private boolean m_exportAsDICOMFile = false;
    private RxTextField m_FolderField;
    private JButton m_ButtonBrowseFolder;
    private RxTextField m_NameField;
    private JCheckBox exportWithActiveOffsetCB;
    private JCheckBox exportAsDICOMCb;
    private JCheckBox exportWithModifications;

    /**
     * Static, so a value set on one instance is seen by all; each constructor reloads the folder
     * from settings and clears the name.
     */
    private static String m_Folder;
    private static String m_FileName;

    /**
     * Label order must follow the TYPE_ constants, since the loop in create_GUI pairs index n with
     * type code n.
     */
    private final String[] EXPORT_TYPES = new String[] {
            ResImg3D.L_SURFACE_EXPORT_TYPE_PRO, // .pro, ProFace
            ResImg3D.L_SURFACE_EXPORT_TYPE_WAVE, // .obj, Wavefront object
            ResImg3D.L_SURFACE_EXPORT_TYPE_STL, // .stl
            ResImg3D.L_SURFACE_EXPORT_TYPE_PLY // .ply, Stanford polygon format
    };
    /**
     * Holds a button index until onOK runs, after which it may hold TYPE_DICOM_STL or
     * TYPE_DICOM_PLY.
     */
    private int m_ExportType = TYPE_PROFACE;
    
    private final JRadioButton[] m_ExportTypeButtons = new JRadioButton[EXPORT_TYPES.length];
    
    private ExportGUIComponentFactory.ViewerExportPanel m_ViewerExportPanel;

    protected static int m_CachedExportPlatformComboSelection = 1;
    protected static String m_CachedLanguageAbbreviation;

    public ExportSurfaceScanDlg(
    		Img3DModule module,
            Component source, 
            boolean bDDXCloudExport) {
        super(module.m_App.getMainFrame(), ResImg.L_EXPORT, true, true);
        m_Module = module;
        m_bDDXCloudExport = bDDXCloudExport;
        // The .pro button is disabled in this mode, so STL is chosen as the starting selection.
        if (m_bDDXCloudExport) {
            m_ExportType = TYPE_STL;
        }
        // Export folder from the local settings
        m_Folder = CLocalSettings.getStringVal(5);
        // Cleared before create_GUI so the name field starts empty.
        m_FileName = "";
        create_GUI(source);
    }

    public int getExportType() {
        return m_ExportType;
    }
    
    public void setExportType(int exportType) {
    	m_ExportType = exportType;
    }

    public String getFolder() {
        return m_Folder;
    }
    
    public void setFolder(String folder) {
    	m_Folder = folder;
    }

    public String getFilename() {
        return m_FileName;
    }
    
    public void setFilename(String fileName) {
    	m_FileName = fileName;	
    }
    
    public boolean getExportWithActiveOffset() {
        return this.exportWithActiveOffsetCB.isSelected();
    }

    public void setExportWithActiveOffset(boolean selected) {
        this.exportWithActiveOffsetCB.setSelected(selected);
    }

    /**
     * The viewer getters delegate to m_ViewerExportPanel, which create_GUI always creates, even in
     * cloud mode where it is not shown.
     */
    public boolean getExportWithViewer() {
        return m_ViewerExportPanel.isExportWithViewerSelected();
    }

    public boolean getViewerAutoStart() {
        return m_ViewerExportPanel.isSkipViewerLauncherSelected();
    }

    public String getViewerLanguageAbbreviation() {
        return m_ViewerExportPanel.getLanguageAbbreviation();
    }
    
    public int getViewerPlatform() {
        return m_ViewerExportPanel.getPlatform();
    }
    
    public void setExportWithViewer(boolean selected) {
    	m_ViewerExportPanel.setExportWithViewerSelected(selected);
    }
    
    public boolean getIncludeModifications() {
        // The null check covers calls made before create_GUI has built the checkbox.
        return (this.exportWithModifications != null && this.exportWithModifications.isSelected());
    }

    /**
     * Writes the folder back to local setting 5 only outside cloud mode and only when it differs
     * from the stored value; exceptions from DbTools reach the caller.
     */
    public void updateSettings(IBaseProxy baseProxy, int clientWsID) throws Exception {
        if (!m_bDDXCloudExport) {
        	String oldFolder = CLocalSettings.getStringVal(5);
            if ((m_Folder != null) && (!m_Folder.equals(oldFolder))) {
                final LocalSetting localSetting = new LocalSetting();
                
                localSetting.setStringValue(m_Folder);
                DbTools.updateSetting(baseProxy, 5, clientWsID, localSetting);
            }
        }
    }
    
    private void create_GUI(Component source) {
        Container contentPane = this.getContentPane();
        JPanel panel = PanelFactory.createEmptyPanel(0);

        exportWithModifications = new JCheckBox(ResImg3D.L_SURFACE_EXPORT_WITH_MODIFICATIONS);
        exportAsDICOMCb = new JCheckBox(ResImg3D.L_SURFACE_EXPORT_AS_DICOM_FILE);
        this.exportAsDICOMCb.setSelected(false);
        this.m_exportAsDICOMFile = false;
        // Keeps m_exportAsDICOMFile in step with each click, so onOK sees the last user choice.
        exportAsDICOMCb.addActionListener(e -> this.m_exportAsDICOMFile = this.exportAsDICOMCb.isSelected());
        // Create radio buttons and create a panel to contain them
        for (int n = 0; n < EXPORT_TYPES.length; n++) {
            m_ExportTypeButtons[n] = new JRadioButton(EXPORT_TYPES[n]);
            // The button matching the starting m_ExportType is preselected: .pro normally, STL in
            // cloud mode.
            if (n == m_ExportType) {
                m_ExportTypeButtons[n].setSelected(true);
                exportWithModifications.setEnabled(true);
            }

            if (m_bDDXCloudExport) {
                if (n == TYPE_PROFACE) {
                    m_ExportTypeButtons[n].setEnabled(false);
                }
            }
            // Recomputes dependent controls on every type click: PLY disables the viewer option,
            // the other three enable it, and the DICOM box follows isExportAsDicomEnabled. In
            // cloud mode the listener returns at once and nothing changes.
            m_ExportTypeButtons[n].addActionListener(e -> {
                if (m_bDDXCloudExport) {
                    return;
                }
                try {
                    if (this.m_ExportTypeButtons[TYPE_PROFACE].isSelected() || this.m_ExportTypeButtons[TYPE_STL].isSelected() || this.m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].isSelected()) {
                        m_ViewerExportPanel.setExportWithViewerEnabled(true);
                        exportWithModifications.setEnabled(true);
                    } else if (this.m_ExportTypeButtons[TYPE_PLY].isSelected()) {
                        m_ViewerExportPanel.setExportWithViewerEnabled(false);
                        exportWithModifications.setEnabled(true);
                    }
                    exportAsDICOMCb.setEnabled(isExportAsDicomEnabled());
                } 
                catch (NullPointerException exc) {
                    RxLogWriter.LOG.catching(exc);
                }
            });
        }
        JPanel rbPanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_EXP_FILETYPE, this.m_ExportTypeButtons);
        panel.add(rbPanel);
        panel.add(PanelFactory.createFillerX());

        // Option panel for "export with active offset"
        exportWithActiveOffsetCB = new JCheckBox(ResImg3D.L_SURFACE_EXPORT_OFFSET);
        final JPanel expPanelO = PanelFactory.createEmptyPanel(0);
        final JPanel expPanelI = PanelFactory.createEmptyPanel(1);
        // The offset box is still created in cloud mode, so its getter and setter keep working
        // even though it is not shown.
        if (!m_bDDXCloudExport) {
            expPanelI.add(exportWithActiveOffsetCB);
        }
        expPanelI.add(Box.createRigidArea(new Dimension(8, 4)));
        expPanelO.add(expPanelI);
        // Index 1 places the offset panel directly after the first child of the radio-button
        // panel.
        rbPanel.add(expPanelO, 1);
        rbPanel.add(Box.createVerticalGlue());
        expPanelI.add(Box.createVerticalStrut(1));

        // Initial state follows the starting selection: disabled for .pro, enabled for STL in
        // cloud mode.
        exportAsDICOMCb.setEnabled(isExportAsDicomEnabled());
        rbPanel.add(this.exportAsDICOMCb);
        rbPanel.add(this.exportWithModifications);
        
        // Built in every mode because the viewer getters and enableObjType use it, but added to
        // the layout only outside cloud mode.
        m_ViewerExportPanel = new ExportGUIComponentFactory.ViewerExportPanel();
        m_ViewerExportPanel.getComponent().setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));
        if (!m_bDDXCloudExport) {
            panel.add(m_ViewerExportPanel.getComponent());
        }

        contentPane.add(panel);
        contentPane.add(PanelFactory.createFillerY());
        
        // Folder and filename fields
        m_NameField = new RxTextField(20);
        // The name field is capped at 50 characters and the folder field at 256.
        m_NameField.setMaxLength(50);
        if (m_FileName != null) {
            m_NameField.setText(m_FileName);
        }
        m_FolderField = new RxTextField(35);
        m_FolderField.setMaxLength(256);
        if (m_Folder != null) {
            m_FolderField.setText(m_Folder);
        }
        AbstractAction action = new AbstractAction("...") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                selectFolder();
            }
        };
        m_ButtonBrowseFolder = new JButton(action);
        panel = PanelFactory.createEmptyPanel(0);
        final JLabel labelF = new JLabel("" + ResImg3D.L_FOLDER + ": ");
        // Alignment 4 is SwingConstants.RIGHT, so each label sits against its field.
        labelF.setHorizontalAlignment(4);
        panel.add(labelF);
        panel.add(m_FolderField);
        panel.add(PanelFactory.createFillerX());
        panel.add(m_ButtonBrowseFolder);
        // The folder row is always built but shown only outside cloud mode; the name row below
        // follows the same rule.
        if (!m_bDDXCloudExport) {
            contentPane.add(panel);
        }

        contentPane.add(PanelFactory.createFillerY());
        panel = PanelFactory.createEmptyPanel(0);
        final JLabel labelN = new JLabel("" + ResImg3D.L_FILENAME + ": ");
        labelN.setHorizontalAlignment(4);
        panel.add(labelN);
        panel.add(m_NameField);
        if (!m_bDDXCloudExport) {
            contentPane.add(panel);
        }

        contentPane.add(PanelFactory.createFillerY());
        final JComponent labels[] = {
                labelF, labelN,
        };
        // Gives the folder and name labels equal size so the two fields line up.
        LayoutTools.makeSameSize(labels, (short) 1);
        contentPane.add(PanelFactory.createFillerY());

        addOkCancelPanel();
        if (m_bDDXCloudExport) {
            String title = this.getTitle();
            title += " for DDX"; 
            this.setTitle(title);
        }
        // pack runs after every panel and the OK/Cancel row are added; a null argument to
        // setLocationRelativeTo centers the dialog on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Disabling while OBJ is selected moves the selection to the lowest-index enabled type;
     * enabling while OBJ is selected turns the viewer option off.
     */
    public void enableObjType(boolean enable) {
        if (m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT] != null) {
            m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].setEnabled(enable);
            if (!enable && this.m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].isSelected()) {
                m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].setSelected(false);
                selectFirstEnabledTypeButton();
            }
            if (enable && this.m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].isSelected()) {
                m_ViewerExportPanel.setExportWithViewerEnabled(false);
                exportWithModifications.setEnabled(true);
            }
        }
    }

    /**
     * The offset box is enabled and disabled together with the .pro button. If .pro was selected
     * when disabled, the selection moves to the first enabled type.
     */
    public void enableProType(boolean enable) {
        if (m_ExportTypeButtons[TYPE_PROFACE] != null) {
        	m_ExportTypeButtons[TYPE_PROFACE].setEnabled(enable);
        	exportWithActiveOffsetCB.setEnabled(enable);
            if (!enable && this.m_ExportTypeButtons[TYPE_PROFACE].isSelected()) {
            	m_ExportTypeButtons[TYPE_PROFACE].setSelected(false);
                selectFirstEnabledTypeButton();
            }
            if (!enable && this.m_ExportTypeButtons[TYPE_PROFACE].isSelected()) {
                m_ViewerExportPanel.setExportWithViewerEnabled(true);
                exportWithModifications.setEnabled(true);
            }
        }
    }

    private boolean isExportAsDicomEnabled() {
        // True only when the STL or PLY button exists and is selected; this drives the enabled
        // state of the DICOM checkbox.
        if (this.m_ExportTypeButtons[TYPE_STL] != null && this.m_ExportTypeButtons[TYPE_STL].isSelected() || this.m_ExportTypeButtons[TYPE_PLY] != null && this.m_ExportTypeButtons[TYPE_PLY].isSelected()) {
            return true;
        }
        return false;
    }

    /** Makes one of the types selected and enabled. */
    private void selectFirstEnabledTypeButton() {
        // Scans in index order and picks the first enabled button; if none is enabled, the
        // selection is left as it is.
        for (int i=0; i<EXPORT_TYPES.length; i++) {
            if (m_ExportTypeButtons[i].isEnabled()) {
                m_ExportTypeButtons[i].setSelected(true);
                return;
            }
        }
    }
    
    /**
     * Shows a folder select dialog. If OK is clicked, text field is updated.
     */
    private void selectFolder() {
        m_Module.getAppFrame();
        File currentDirectory = null;
        final String folder = m_FolderField.getText();
        // An empty field passes a null start directory to the chooser.
        if (folder != null && folder.length() > 0) {
            currentDirectory = new File(folder);
        }
        final boolean multiSelectionEnabled = false;
        final boolean isLoadDialog = true;
        final boolean showImagePreview = false;
        final boolean onlyDirectories = true;
        final boolean acceptAllFileFilter = true;
        // Single selection of directories only, titled with the choose-folder prompt.
        final File[] files = UITools.openFileChooser(
                this,
                null, // mainDirectory
                currentDirectory,
                ResImg.T_CHOOSE_EXPORT_FOLDER, // dialog title
                null, // FileFilter
                multiSelectionEnabled, isLoadDialog, showImagePreview,
                onlyDirectories, acceptAllFileFilter);
        // Only the first returned entry is used; a null or empty result leaves the field
        // unchanged.
        if (files != null && files.length != 0) {
            m_FolderField.setText(files[0].getAbsolutePath());
        }
    }
    
    @Override
    protected int getHelpCode() {
        return 0;
    }

    @Override
    protected void onOK() {
        // The flag counts only for STL and PLY, which are remapped to DICOM types with a ".dcm"
        // suffix.
        m_ExportType = UITools.getSelectedRadioButton(this.m_ExportTypeButtons);
        String suffix;
        // Example: STL selected with the DICOM box ticked gives TYPE_DICOM_STL and ".dcm"; with
        // the box unticked it stays TYPE_STL with ".stl".
        if (this.m_exportAsDICOMFile && (this.m_ExportType == TYPE_STL || this.m_ExportType == TYPE_PLY)) {
            suffix = ".dcm";
            if (this.m_ExportType == TYPE_STL) {
                this.m_ExportType = TYPE_DICOM_STL;
            }
            else if (this.m_ExportType == TYPE_PLY) {
                this.m_ExportType = TYPE_DICOM_PLY;
            }
        }
        else {
            switch (m_ExportType) {
                case TYPE_WAVEFRONT_OBJECT:
                    suffix = ".obj";
                    break;
                case TYPE_STL:
                    suffix = ".stl";
                    break;
                case TYPE_PLY:
                    suffix = ".ply";
                    break;
                // Any other index, in practice TYPE_PROFACE, falls back to ".pro".
                default:
                    suffix = ".pro";
                    break;
            }
        }
        // Trimmed values are written into the static fields before any check, so a rejected OK
        // still updates what getFolder and getFilename return.
        m_Folder = m_FolderField.getText().trim();
        m_FileName = m_NameField.getText().trim();
        // In cloud mode no folder or name is required and no path is built; the dialog closes
        // straight away.
        if (!m_bDDXCloudExport) {
            if (m_Folder.isEmpty()) {
                JOptionPane.showMessageDialog(this, ResImg.T_CHOOSE_EXPORT_FOLDER, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;        
            }
            if (m_FileName.isEmpty()) {
                JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;        
            }
            
            // Build the export file path
            String exportFilePath = m_Folder + File.separator;
            if (this.getExportWithViewer()) {
                exportFilePath += ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + File.separator
                        + m_FileName + File.separator;
            }
            exportFilePath += m_FileName;
            // The comparison ignores case, so a name "scan.STL" is kept as is rather than becoming
            // "scan.STL.stl".
            if (!m_FileName.toLowerCase().endsWith(suffix.toLowerCase())) {
                exportFilePath += suffix;
            }
            final File file = new File(exportFilePath);
            // Answering anything but Yes returns without disposing, so the user can change the
            // name.
            if (file.exists()) {
                final int opt = JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE +
                        "\n\n" +
                        exportFilePath,
                        ResImg.L_EXPORT,
                        JOptionPane.YES_NO_OPTION);
                if (opt != JOptionPane.YES_OPTION) {
                    return;
                }
            }
        }

        dispose();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
    }
    
}
