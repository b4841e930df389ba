/*
 * Builds a modal export dialog in which the user picks a 4D case export or an STL export of models
 * in their current position, sets export and viewer options, and chooses a target folder and file
 * name. Options are held in static fields, so every new instance reopens with the choices from the
 * previous one. The radio buttons route through actionPerformed and updateExportOptions, which
 * enable or clear the option controls for the chosen type. onOK copies the text fields into the
 * statics, which callers then read through the getters. Call Init after construction to fill the
 * fields, and call updateSettings to store a changed folder in the database.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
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
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class ExportJawTrackingDlg extends RxDialog implements ActionListener 
{
        private static final long serialVersionUID = 1L;

        /**
         * Text fields and check boxes are created in create_GUI, which the constructor calls, so
         * they are non-null once the constructor returns.
         */
        private RxTextField m_FolderField;
        private JButton m_ButtonBrowseFolder;
        private RxTextField m_NameField;
        private JCheckBox m_ChkIncludePOICoordinates;
        private JRadioButton m_RadioButtonExportType4D;
        private JRadioButton m_RadioButtonExportTypeSTLModels;
        /**
         * The static options below outlive any single dialog; each new instance builds its
         * controls from them.
         */
        private static String m_Folder;
        private static String m_FileName;
        private static String m_Suffix = ".pro";
        private static boolean m_IncludePOICoordinates = false;
        /**
         * Cleared by the first create_GUI, so only the first dialog takes its viewer defaults from
         * the viewer panel instead of these statics.
         */
        private static boolean m_IsFirstTime = true;
        private static boolean m_ExportWithViewer = false;
        private static boolean m_SkipViewerLauncher = false;
        private static int m_PlatformForViewerExport = 1;
        private static String m_ViewerLanguage = null;
        public static final int EXPORT_TYPE_4D_CASE = 1;
        public static final int EXPORT_TYPE_STL_MODELS_IN_CURRENT_POSITION = 2;
        /**
         * Holds one of the two EXPORT_TYPE constants; each radio button is selected by comparing
         * against it.
         */
        private static int m_ExportType = EXPORT_TYPE_4D_CASE;

        /**
         * Reads and writes the viewer options; the statics mirror its state between dialog
         * instances.
         */
        private ExportGUIComponentFactory.ViewerExportPanel m_ViewerExportPanel;
        
        public ExportJawTrackingDlg(Img3DModule module, Component source) 
        {
                super(module.m_App.getMainFrame(), ResImg.L_EXPORT, true, true);

                // Builds the controls and packs the window, so the dialog is ready to show once
                // the constructor returns.
                create_GUI(source);
        }

        public String getFolder() 
        {
                return m_Folder;
        }

        public String getFilename() 
        {
                return m_FileName;
        }

        public boolean getExportWithViewer()
        {
            // Reports false in STL mode even if the stored flag is true, because the flag is kept
            // so it can be restored when switching back to 4D.
            return m_ExportType == EXPORT_TYPE_4D_CASE && m_ExportWithViewer;
        }

        public boolean getViewerAutoStart()
        {
            // Returns the skip-launcher flag under the same name, and only in 4D mode.
            return m_ExportType == EXPORT_TYPE_4D_CASE && m_SkipViewerLauncher;
        }

        public String getViewerLanguageAbbreviation()
        {
            return m_ViewerLanguage;
        }

        public int getViewerPlatform()
        {
            return m_PlatformForViewerExport;
        }

        public boolean getIncludePOICoordinates()
        {
            return m_IncludePOICoordinates;
        }
        
        public int getExportType()
        {
        	return m_ExportType;
        }
        
        /**
         * Reads the current string for local setting 5 and writes the folder back only when it
         * differs. A null folder never writes. A null stored value always differs, so a non-null
         * folder is written.
         */
        public void updateSettings(IBaseProxy baseProxy, int clientWsID) throws Exception 
        {
                String oldFolder = CLocalSettings.getStringVal(5);

                if (m_Folder != null && !m_Folder.equals(oldFolder)) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(m_Folder);
                        DbTools.updateSetting(baseProxy, 5, clientWsID, setting);
                }

        }

        /**
         * Must run after the constructor, because it writes into fields that create_GUI creates.
         * Null arguments become empty strings so the text fields and the statics never hold null.
         */
        public void Init(String fileName, String folder)
        {
            m_FileName = fileName;
            m_Folder = folder;
            if(m_FileName == null) m_FileName = "";
            if(m_Folder == null) m_Folder = "";
            
            m_NameField.setText(m_FileName);
            m_FolderField.setText(m_Folder);
        }

        private void create_GUI(Component source) 
        {
                Container contentPane = getContentPane();

                JPanel panel;
                
                panel = PanelFactory.createEmptyPanel(1);
                
        		// Create radio buttons to select between 4D export and STL export
        		m_RadioButtonExportType4D = new JRadioButton(ResImg3D.L_JT_EXPORT_TYPE_4D_EXPORT);
        		m_RadioButtonExportTypeSTLModels = new JRadioButton(ResImg3D.L_JT_EXPORT_TYPE_STL_MODLES);
        		// Restores the export type chosen in the last dialog; the ButtonGroup below keeps
        		// the two buttons exclusive.
        		m_RadioButtonExportType4D.setSelected(m_ExportType == EXPORT_TYPE_4D_CASE);
        		m_RadioButtonExportTypeSTLModels.setSelected(m_ExportType == EXPORT_TYPE_STL_MODELS_IN_CURRENT_POSITION);
        		// Both buttons share this dialog's actionPerformed, which works out the type from
        		// whichever is selected.
        		m_RadioButtonExportType4D.addActionListener(this);
        		m_RadioButtonExportTypeSTLModels.addActionListener(this);
        		
        		ButtonGroup bg = new ButtonGroup();
        		bg.add(m_RadioButtonExportType4D);
        		bg.add(m_RadioButtonExportTypeSTLModels);
        		// Create and add panel that provide two radio buttons for export type selection 
        		JPanel exportTypePanel = PanelFactory.createEmptyPanel(0);
        		exportTypePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_JT_EXPORT_TYPE));
        		exportTypePanel.add(m_RadioButtonExportType4D);
        		exportTypePanel.add(m_RadioButtonExportTypeSTLModels);
        		exportTypePanel.add(Box.createHorizontalGlue());
        		panel.add(exportTypePanel);
        		
        		// Add panel for export options (advanced options)
        		JPanel panelExportOptions = PanelFactory.createEmptyPanel(1);
        		panelExportOptions.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_JT_EXPORT_OPTIONS));
        		panel.add(panelExportOptions);

                // Initialize check box for POI coordinates option
                m_ChkIncludePOICoordinates = new JCheckBox(ResImg3D.L_JT_EXPORT_POI_COORDINATES);
                m_ChkIncludePOICoordinates.setSelected(m_IncludePOICoordinates);
                // Writes the static at once on every toggle, so the choice is kept even if the
                // dialog is cancelled.
                m_ChkIncludePOICoordinates.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        m_IncludePOICoordinates = m_ChkIncludePOICoordinates.isSelected();
                    }
                });
                JPanel POICoordinatePanel = PanelFactory.createEmptyPanel(0);
                POICoordinatePanel.add(m_ChkIncludePOICoordinates);
                POICoordinatePanel.add(Box.createHorizontalGlue());
                panelExportOptions.add(POICoordinatePanel);
                
                // Initialize and add viewer export panel
                m_ViewerExportPanel = new ExportGUIComponentFactory.ViewerExportPanel();
                m_ViewerExportPanel.getComponent().setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));
                
                // On the first instance the panel's own defaults are copied into the statics.
                // Later instances push the stored platform and language back into the new panel.
                if(m_IsFirstTime)
                {
                    m_IsFirstTime = false;
                    //get system settings for viewer exports
                    getViewerExportOptions();
                }
                else
                {
                    m_ViewerExportPanel.setPlatform(m_PlatformForViewerExport);
                    m_ViewerExportPanel.setLanguage(m_ViewerLanguage);
                }
                // Runs after the viewer values are in place, because it pushes the stored viewer
                // flags into the panel in 4D mode, or clears and disables them in STL mode.
                updateExportOptions();
                
                panel.add(m_ViewerExportPanel.getComponent());
                
                contentPane.add(panel);
                
                contentPane.add(PanelFactory.createFillerY());
                
                m_NameField = new RxTextField(20);
                m_NameField.setMaxLength(50);

                m_FolderField = new RxTextField(35);
                m_FolderField.setMaxLength(256);

                // The "..." button opens the folder chooser started from whatever is typed in the
                // folder field.
                AbstractAction action = new AbstractAction("...") 
                {
                        private static final long serialVersionUID = 1L;

                        public void actionPerformed(ActionEvent e) 
                        {
                                selectFolder();
                        }
                };

                m_ButtonBrowseFolder = new JButton(action);

                panel = PanelFactory.createEmptyPanel(0);
                JLabel labelF = new JLabel("" + ResImg3D.L_FOLDER + ": ");
                labelF.setHorizontalAlignment(JLabel.RIGHT);
                panel.add(labelF);
                panel.add(m_FolderField);
                panel.add(PanelFactory.createFillerX());
                panel.add(m_ButtonBrowseFolder);
                contentPane.add(panel);

                contentPane.add(PanelFactory.createFillerY());

                panel = PanelFactory.createEmptyPanel(0);
                JLabel labelN = new JLabel("" + ResImg3D.L_FILENAME + ": ");
                labelN.setHorizontalAlignment(JLabel.RIGHT);
                panel.add(labelN);
                panel.add(m_NameField);
                contentPane.add(panel);

                contentPane.add(PanelFactory.createFillerY());

                JComponent labels[] = { labelF, labelN };
                // Gives the folder and file name labels the same size so their text fields line
                // up.
                LayoutTools.makeSameSize(labels, (short) 1);

                contentPane.add(PanelFactory.createFillerY());

                // add panel with OK and Cancel buttons
                this.addOkCancelPanel();

                pack();

                setLocationRelativeTo(null);
        }

        /**
         * Copies the panel's four viewer settings into the statics; every caller runs it only
         * while 4D controls hold real values or just before they are cleared.
         */
        private void getViewerExportOptions()
        {
            m_ExportWithViewer = m_ViewerExportPanel.isExportWithViewerSelected();
            m_SkipViewerLauncher = m_ViewerExportPanel.isSkipViewerLauncherSelected();
            m_ViewerLanguage = m_ViewerExportPanel.getLanguageAbbreviation();
            m_PlatformForViewerExport = m_ViewerExportPanel.getPlatform();
        }
        
        private void selectFolder() 
        {
                // The chooser is shown in the system look and feel, and the application look and
                // feel is restored right after the dialog closes.
                UITools.setSystemLookAndFeel();

                File currentDirectory = null;

                String folder = m_FolderField.getText();

                // An empty field leaves currentDirectory null, which lets JFileChooser open in its
                // default directory.
                if (folder != null && folder.length() > 0) 
                {
                        currentDirectory = new File(folder);
                }

                JFileChooser folderChooser = new JFileChooser(currentDirectory);

                folderChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	        folderChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
                folderChooser.setApproveButtonText(RxText.L_OK);
                int returnVal = folderChooser.showSaveDialog(this);
                UITools.setRomexisLookAndFeel();

                if (returnVal == JFileChooser.APPROVE_OPTION) 
                {
                        File file = folderChooser.getSelectedFile();

                        // If the chosen path is missing or not a directory, the chooser's current
                        // directory is used instead. For example, typing a name that does not
                        // exist yields the folder being browsed.
                        if (!file.exists() || !file.isDirectory())
                                file = folderChooser.getCurrentDirectory();

                        folder = file.getAbsolutePath();
                        m_FolderField.setText(folder);
                }
        }

        @Override
        protected int getHelpCode() {
                return 0;
        }

        @Override
        protected void onOK() {
                // Input is trimmed before it is stored, so " out " is saved as "out"; only OK
                // updates the folder and file name statics.
                m_Folder = m_FolderField.getText().trim();
                m_FileName = m_NameField.getText().trim();
                // Skipped in STL mode, where updateExportOptions has forced the viewer controls
                // off; reading them then would overwrite the stored 4D viewer choices with false.
                if(m_ExportType != EXPORT_TYPE_STL_MODELS_IN_CURRENT_POSITION)
                    getViewerExportOptions();
                dispose();
        }

        @Override
        protected void onCancel() {
            
            // Cancel also copies 4D viewer choices into the statics, but leaves the folder and
            // file name as they were.
            if(m_ExportType != EXPORT_TYPE_STL_MODELS_IN_CURRENT_POSITION)
                getViewerExportOptions();
            
            dispose();
        }
        
        /**
         * Disable/Enable Export with viewer panel and Check box for POI coordinates 
         */
        private void updateExportOptions()
        {
        	// The 4D branch re-enables the controls and restores the stored choices. The STL
        	// branch disables and unticks them without touching the statics, so the earlier 4D
        	// choices survive.
        	if(m_ExportType == EXPORT_TYPE_4D_CASE)
        	{
        		m_ChkIncludePOICoordinates.setEnabled(true);
        		m_ChkIncludePOICoordinates.setSelected(m_IncludePOICoordinates);
        		m_ViewerExportPanel.setExportWithViewerEnabled(true);
        		m_ViewerExportPanel.setExportWithViewerSelected(m_ExportWithViewer);
        		m_ViewerExportPanel.setSkipViewerLauncherSelected(m_SkipViewerLauncher);
        	}
        	else if(m_ExportType == EXPORT_TYPE_STL_MODELS_IN_CURRENT_POSITION)
        	{
        		m_ChkIncludePOICoordinates.setEnabled(false);
        		m_ChkIncludePOICoordinates.setSelected(false);
        		m_ViewerExportPanel.setExportWithViewerEnabled(false);
        		m_ViewerExportPanel.setExportWithViewerSelected(false);
        		m_ViewerExportPanel.setSkipViewerLauncherSelected(false);
        	}
        }

		@Override
		public void actionPerformed(ActionEvent e) 
		{
			//if 4D export is selected, enable viewer options
			if(m_RadioButtonExportType4D.isSelected())
				m_ExportType = EXPORT_TYPE_4D_CASE;
			//if stl models export is selected, store current viewer settings and disable export with viewer possibility 
			else if(m_RadioButtonExportTypeSTLModels.isSelected())
			{
				// Captures the viewer options before updateExportOptions unticks them. For
				// example, with export with viewer ticked, switching to STL stores true and clears
				// the box, and switching back to 4D ticks it again.
				getViewerExportOptions();
				m_ExportType = EXPORT_TYPE_STL_MODELS_IN_CURRENT_POSITION;
			}
			
			updateExportOptions();
		}
}
