package renvitec.ui;

import com.pixelmed.dicom.DicomException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.RxBurner;
import belsatec.ui.ImageList;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;
import vallanix.res.ResResource;
import vallanix.tools.ExportGUIComponentFactory;
import ralradex.tools.FileTools;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import solmetra.iserver.IResourceProxy;

public class DicomDirDlg extends RxDialog implements IPatientSelection
{

  // Members
  protected boolean m_ExportMode = false;

  protected boolean m_ImportPatients = false;

  protected JTree m_Tree;
  protected IResourceProxy m_ResourceProxy;

  protected JCheckBox m_AllowDuplicates;
  protected JCheckBox m_PromptOnExisting;
  protected JCheckBox m_StackSFCTImages;
  
  protected JCheckBox m_UseProcessedImage;
  protected JCheckBox m_RegenerateHeaders;
  protected JCheckBox m_SaveAnnotations;
  protected JCheckBox m_AnonymizeFile;

  // Viewer export options
  protected JCheckBox m_CbSkipViewerLauncher;
  protected RxTextField m_ISOImageFileTF;
  protected JButton m_ISOBrowseButton;

  private JRadioButton m_rbExportWithViewer;

  private JRadioButton m_rbExportWithViewerToISO;

  private JRadioButton m_rbBurnWithViewer;
  /**
   * Viewer export button selected last, or null when none is selected. It tells a second click on
   * the same button apart from a change of choice.
   */
  private JRadioButton m_rbSelectedExportButton;

  protected JLabel m_selCountLabel;
  protected JScrollPane m_TreeScrollPane;
  protected JScrollPane attributeBrowserScrollPane;
  protected JSplitPane m_SplitPane;

  // Path of the DICOM directory file to read or write
  protected RxTextField m_DicomDirFile;

  // This panel will contain the tree which intern contains the attributes for the images.
  JPanel treeInnerPanel;

  /**
   * Recreated empty on every build, so earlier image entries are dropped.
   */
  protected HashMap<String, ImageWrapper> m_ImageFiles;

  protected JButton m_AddPatientBtn;
  protected PatientSelectionDlg m_PatientDlg;

  protected DicomDirExportOptionDlg m_OptionDlg;

  // List showing the images
  protected ImageList m_ImgList = new ImageList(Color.WHITE);

  /**
   * Static, so the last import and export folders are shared by every instance of this dialog.
   */
  private static File g_LAST_IMPORT_DIR;

  private static File g_LAST_EXPORT_DIR;

  private ExportGUIComponentFactory.LanguageComboBox m_CBLanguage;
  private ExportGUIComponentFactory.PlatformComboBox m_CBPlatform;
  private ExportGUIComponentFactory.BurningSpeedComboBox m_CBBurningSpeed;

  /**
   * Static, so the viewer language and platform carry over to later instances.
   */
  private static String m_CachedLanguageAbbreviation;
  
  private static int m_CachedPlatformSelection = 1;

  /**
   * m_ExportMode and m_ImportPatients must be set before this runs, because they decide which
   * controls exist. In import mode all export-only fields stay null.
   */
  public void createGUI() throws DicomException
  {
    setResizable(true);

    m_ImageFiles = new HashMap<String, ImageWrapper>();

    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Top");
    m_Tree = new JTree(root);
    m_Tree.setVisible(false);

    JPanel paddPanel = new JPanel(new BorderLayout());
    JPanel content = PanelFactory.createEmptyPanel(1);

    // Create panel containing file path and controls
    JPanel filePanel = PanelFactory.createEmptyPanel(0);

    // initialize dicomdir file text field
    if (m_ExportMode)
    {
      // Narrower in export mode, where the same row also holds the add-patient button.
      m_DicomDirFile = new RxTextField(30);
    }
    else
    {
      m_DicomDirFile = new RxTextField(37);
    }
    // Read-only. The path changes only through the browse button and the viewer option listener.
    m_DicomDirFile.setEditable(false);
    m_DicomDirFile.setMaxLength(256);

    // initialize browse button
    JButton browseButton;
    if (m_ExportMode)
    {
      browseButton = new JButton(ResImg.L_SAVEAS);
    }
    else
    {
      browseButton = new JButton(ResImg.L_BROWSE);
    }
    
    browseButton.addActionListener(event ->
    {
      File initialFolder = null;
      String dialogTitle = null;

      if (m_ExportMode)
      {
        dialogTitle = ResApp.T_CHOOSE_EXPORT_FOLDER;

        // A remembered folder is reused only if it still exists; otherwise the chooser gets no
        // initial folder.
        if ((g_LAST_EXPORT_DIR != null) && (g_LAST_EXPORT_DIR.exists()))
        {
          initialFolder = g_LAST_EXPORT_DIR;
        }
      }
      else
      {
        if ((g_LAST_IMPORT_DIR != null) && (g_LAST_IMPORT_DIR.exists()))
        {
          initialFolder = g_LAST_IMPORT_DIR;
        }
      }

      boolean bMultiSelectionEnabled = false;
      boolean bIsLoadDialog = true;
      boolean bShowImagePreview = false;
      // Export picks a target folder; import picks the DICOMDIR file itself.
      boolean bOnlyDirectories = m_ExportMode;
      boolean bAcceptAllFileFilter = true;
      File[] files = UITools.openFileChooser(this, null, initialFolder, dialogTitle, null, bMultiSelectionEnabled, bIsLoadDialog, bShowImagePreview,
          bOnlyDirectories, bAcceptAllFileFilter);
      // A cancelled chooser returns null and leaves the path and loading untouched.
      if (files == null)
      {
        return;
      }

      String absolutePath = files[0].getAbsolutePath();

      if (m_ExportMode)
      {
        // Stores the chosen folder before DICOMDIR is appended, so the next chooser opens on the
        // folder.
        g_LAST_EXPORT_DIR = files[0];

        // Use standard DICOMDIR filename
        if (!m_rbExportWithViewer.isSelected())
          absolutePath += File.separator + "DICOMDIR";
      }
      else
      {
        String basePath = files[0].getAbsolutePath();
        if ((basePath != null) && (basePath.length() > 0))
        {
          g_LAST_IMPORT_DIR = new File(basePath);
        }
      }

      setFileAndStartLoading(absolutePath);
    });
    filePanel.add(m_DicomDirFile);
    filePanel.add(Box.createHorizontalGlue());
    filePanel.add(browseButton);

    // Only for export
    if (m_ExportMode)
    {
      m_AddPatientBtn = new JButton(ResImg.L_ADD_PATIENT);
      m_AddPatientBtn.addActionListener(new AbstractAction()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          // A new selection dialog is made on every click, with this dialog as both owner and
          // selection callback.
          m_PatientDlg = new PatientSelectionDlg(DicomDirDlg.this, m_ResourceProxy, DicomDirDlg.this);

          m_PatientDlg.setSelectionMode(2);
          m_PatientDlg.setVisible(true);
        }
      });

      filePanel.add(PanelFactory.createFillerX());
      filePanel.add(m_AddPatientBtn);
    }

    content.add(filePanel);

    // Create panel containing tree and scrollbars
    m_TreeScrollPane = new JScrollPane(m_Tree);

    attributeBrowserScrollPane = new JScrollPane();
    attributeBrowserScrollPane.setPreferredSize(new Dimension(0, 58));

    JPanel treeOuterPanel = PanelFactory.createEmptyPanel(0);
    treeInnerPanel = new JPanel();

    m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane, attributeBrowserScrollPane);
    // With resize weight 1.0, all extra height goes to the tree, and the attribute browser keeps
    // its size.
    m_SplitPane.setDividerLocation(425);
    m_SplitPane.setResizeWeight(1.0);
    treeInnerPanel.setLayout(new BorderLayout());
    treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);

    treeOuterPanel.add(treeInnerPanel);
    content.add(treeOuterPanel);

    JPanel optionPanel = PanelFactory.createEmptyPanel(0);
    JPanel exportPanel = PanelFactory.createEmptyPanel(1);

    m_AllowDuplicates = new JCheckBox(ResImg.L_DICOMDIR_ALLOW_DUPLICATES);
    m_PromptOnExisting = new JCheckBox(ResImg.L_DICOMDIR_PROMPT_ON_EXISTING);
    m_StackSFCTImages = new JCheckBox(ResImg.L_STACK_SINGLE_FRAME_CT_IMAGES);
    m_selCountLabel = new JLabel("0");
    JLabel selCountLabelTxt = new JLabel(ResImg.L_IMGS_SELECTED);

    optionPanel.add(PanelFactory.createFillerX());

    if (m_ExportMode)
    {
      m_UseProcessedImage = new JCheckBox(ResImg.L_USE_PROC_IMG);
      m_RegenerateHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS, true);
      m_SaveAnnotations = new JCheckBox(ResImg.L_SAVE_ANNOTATIONS);
      m_AnonymizeFile = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE);

      m_RegenerateHeaders.addActionListener(new AbstractAction()
      {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent ae)
        {
          if ((ae != null) && (ae.getSource() instanceof JCheckBox))
          {
            JCheckBox cb = (JCheckBox) ae.getSource();
            // The anonymize, processed-image and annotation options stay usable only while headers
            // are regenerated or a processed image is chosen. Otherwise they are cleared and
            // disabled.
            if (!cb.isSelected() && !m_UseProcessedImage.isSelected())
            {
              m_AnonymizeFile.setSelected(false);
              m_AnonymizeFile.setEnabled(false);

              m_UseProcessedImage.setSelected(false);
              m_UseProcessedImage.setEnabled(false);

              m_SaveAnnotations.setSelected(false);
              m_SaveAnnotations.setEnabled(false);
            }
            else
            {
              m_AnonymizeFile.setEnabled(true);
              m_UseProcessedImage.setEnabled(true);
              m_SaveAnnotations.setEnabled(true);
            }
          }
        }
      });

      optionPanel.add(m_UseProcessedImage);
      optionPanel.add(m_SaveAnnotations);
      exportPanel.add(m_RegenerateHeaders);
      exportPanel.add(m_AnonymizeFile);

      m_rbExportWithViewer = new JRadioButton(ResImg.L_EXPORT_VIEWER);
      m_rbExportWithViewerToISO = new JRadioButton(ResImg.L_EXPORT_DICOMDIR_AND_VIEWER);
      m_rbBurnWithViewer = new JRadioButton(ResImg.L_BURN_VIEWER);

      ButtonGroup viewerExportButtons = new ButtonGroup();
      viewerExportButtons.add(m_rbExportWithViewer);
      viewerExportButtons.add(m_rbExportWithViewerToISO);
      viewerExportButtons.add(m_rbBurnWithViewer);

      ActionListener deselectActionListener = new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          final JRadioButton source = (JRadioButton) e.getSource();
          final boolean bSelected = source.isSelected();

          // The group cannot be cleared by clicking, so a click on the button that is already
          // selected clears the whole group and forgets it. That lets the user return to a plain
          // DICOMDIR export with no viewer.
          final boolean bDeselectAll = (bSelected && (m_rbSelectedExportButton != null)
              && (e.getSource() == m_rbSelectedExportButton));

          // activate/deactivate option for skipping the viewer launcher only when one of the 3 main buttons gets selected
          if (bDeselectAll)
          {
            viewerExportButtons.clearSelection();
            m_rbSelectedExportButton = null;
          }
          else
          {
            m_rbSelectedExportButton = source;
          }

          // The launcher, language and platform controls are usable only while one of the three
          // viewer buttons is selected.
          m_CbSkipViewerLauncher.setEnabled(!bDeselectAll);
          m_CBLanguage.setEnabled(!bDeselectAll);
          m_CBPlatform.setEnabled(!bDeselectAll);
        }
      };
      // Keeps the path in step with the viewer option. Selecting it strips a trailing separator
      // plus DICOMDIR, and deselecting it appends one again. For example, "/out/DICOMDIR" becomes
      // "/out" and back.
      ItemListener exportItemListener = new ItemListener()
      {
        @Override
        public void itemStateChanged(final ItemEvent e)
        {
          final JRadioButton source = (JRadioButton) e.getSource();
          final boolean bSelected = source.isSelected();

          if (source == m_rbExportWithViewer)
          {
            if (bSelected)
            {
              if (m_DicomDirFile.getText().endsWith(FileTools.getFileSeparator() + "DICOMDIR")) //$NON-NLS-1$
              {
                int dicomdirIndex = m_DicomDirFile.getText().lastIndexOf(FileTools.getFileSeparator() + "DICOMDIR"); //$NON-NLS-1$
                m_DicomDirFile.setText(m_DicomDirFile.getText().substring(0, dicomdirIndex));
              }
            }
            else
            {
              m_DicomDirFile.setText(m_DicomDirFile.getText() + FileTools.getFileSeparator() + "DICOMDIR");
            }
          }
          else if (source == m_rbExportWithViewerToISO)
          {
            // The ISO browse button follows the ISO option and starts disabled until it is
            // selected.
            m_ISOBrowseButton.setEnabled(bSelected);
          }
          else if (source == m_rbBurnWithViewer)
          {
            m_CBBurningSpeed.setEnabled(bSelected);
          }
        }
      };
      m_rbExportWithViewer.addActionListener(deselectActionListener);
      m_rbExportWithViewerToISO.addActionListener(deselectActionListener);
      m_rbBurnWithViewer.addActionListener(deselectActionListener);

      m_rbExportWithViewer.addItemListener(exportItemListener);
      m_rbExportWithViewerToISO.addItemListener(exportItemListener);
      m_rbBurnWithViewer.addItemListener(exportItemListener);

      m_ISOImageFileTF = new RxTextField(22);
      m_ISOImageFileTF.setEditable(false);
      m_ISOImageFileTF.setMaxLength(256);

      m_ISOBrowseButton = new JButton(ResImg.L_BROWSE);
      m_ISOBrowseButton.setEnabled(false);
      m_ISOBrowseButton.addActionListener(event ->
      {
        boolean multiSelectionEnabled = false;
        boolean isLoadDialog = false;
        boolean showImagePreview = false;
        boolean onlyDirectories = false;
        boolean acceptAllFileFilter = true;
        // The chooser is owned by the options dialog, where this button lives. m_OptionDlg is
        // assigned further down, but it is only read on click, by which time it is set.
        File[] files = UITools.openFileChooser(m_OptionDlg, null, null, null, null, multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter);
        // A cancelled or empty choice leaves the ISO file name unchanged.
        if ((files == null) || (files.length == 0))
        {
          return;
        }

        String isoFilename = files[0].getAbsoluteFile().getPath();

        m_ISOImageFileTF.setText(isoFilename);
      });
      JPanel isoImageTxtPanel = PanelFactory.createEmptyPanel(0);
      isoImageTxtPanel.add(javax.swing.Box.createRigidArea(new Dimension(21, 1)));
      isoImageTxtPanel.add(new JLabel(ResBase.L_FILENAME + ":")); //$NON-NLS-1$
      isoImageTxtPanel.add(PanelFactory.createFillerX());
      isoImageTxtPanel.add(m_ISOImageFileTF);
      isoImageTxtPanel.add(PanelFactory.createFillerX());
      isoImageTxtPanel.add(PanelFactory.createFillerX());
      isoImageTxtPanel.add(m_ISOBrowseButton);

      m_CbSkipViewerLauncher = new JCheckBox(ResImg.L_EXP_SKIPLAUNCHER);
      m_CbSkipViewerLauncher.setEnabled(false);

      JPanel platformPanel = PanelFactory.createEmptyPanel(0);
      platformPanel.add(new JLabel(ResResource.L_PLATFORM));
      platformPanel.add(PanelFactory.createFillerX());
      m_CBPlatform = new ExportGUIComponentFactory.PlatformComboBox();
      m_CBPlatform.setPlatform(m_CachedPlatformSelection);
      platformPanel.add(m_CBPlatform.getComponent());
      m_CBPlatform.setEnabled(false);

      JPanel languagePanel = PanelFactory.createEmptyPanel(0);
      languagePanel.add(new JLabel(ResImg.L_EXP_VIEWERLANGUAGE));
      platformPanel.add(PanelFactory.createFillerX());
      m_CBLanguage = new ExportGUIComponentFactory.LanguageComboBox();
      m_CBLanguage.setEnabled(false);

      // The cached language is used only if it is set and the combo box accepts it. Otherwise the
      // application language is used.
      if ((m_CachedLanguageAbbreviation == null) || (!m_CBLanguage.setLanguage(m_CachedLanguageAbbreviation)))
      {
        m_CBLanguage.setLanguage(RxRes.getLanguage());
      }
      languagePanel.add(m_CBLanguage.getComponent());

      JPanel viewerOptionsPanel = PanelFactory.createEmptyPanel(1);

      viewerOptionsPanel.add(m_rbExportWithViewer);
      viewerOptionsPanel.add(m_rbExportWithViewerToISO);
      viewerOptionsPanel.add(isoImageTxtPanel);
      viewerOptionsPanel.add(m_rbBurnWithViewer);

      JPanel burnSpeedPanel = PanelFactory.createEmptyPanel(0);
      burnSpeedPanel.add(PanelFactory.createFillerX(20));
      m_CBBurningSpeed = new ExportGUIComponentFactory.BurningSpeedComboBox();
      // Burn speed comes from local settings, with -1 when unset.
      m_CBBurningSpeed.setSelectedBurnSpeed(CLocalSettings.getIntVal(1300, -1));
      // Starts in step with the burn option, which is not yet selected here.
      m_CBBurningSpeed.setEnabled(m_rbBurnWithViewer.isSelected());
      burnSpeedPanel.add(m_CBBurningSpeed.getComponent());

      viewerOptionsPanel.add(burnSpeedPanel);

      viewerOptionsPanel.add(new JSeparator());
      viewerOptionsPanel.add(m_CbSkipViewerLauncher);
      viewerOptionsPanel.add(platformPanel);
      viewerOptionsPanel.add(languagePanel);
      viewerOptionsPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));

      exportPanel.add(viewerOptionsPanel);

      // Without a burner, the ISO and burn options are deselected as well as hidden, so no
      // invisible option can stay active.
      if (!RxBurner.isBurnerAvailable())
      {
        m_rbExportWithViewerToISO.setSelected(false);
        m_rbExportWithViewerToISO.setVisible(false);

        isoImageTxtPanel.setVisible(false);

        m_rbBurnWithViewer.setSelected(false);
        m_rbBurnWithViewer.setVisible(false);
        m_CBBurningSpeed.setVisible(false);
      }

      // Export options live in a separate dialog, created once and reopened by the button below.
      m_OptionDlg = new DicomDirExportOptionDlg(this, ResImg.L_ADDITIONAL_OPTIONS, exportPanel);

      JButton advancedOptionsBtn = new JButton(ResImg.L_ADDITIONAL_OPTIONS);
      advancedOptionsBtn.addActionListener(new AbstractAction()
      {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent ae)
        {
          m_OptionDlg.setVisible(true);
        }
      });

      optionPanel.add(Box.createHorizontalBox());
      optionPanel.add(advancedOptionsBtn);

    }
    else
    {
      optionPanel.add(m_AllowDuplicates);
      if (m_ImportPatients)
      {
        // Set selected allways
        m_PromptOnExisting.setSelected(true);
        optionPanel.add(m_PromptOnExisting);
        // Set selected allways
        m_StackSFCTImages.setSelected(true);
        optionPanel.add(m_StackSFCTImages);
      }
    }
    optionPanel.add(Box.createHorizontalGlue());
    optionPanel.add(m_selCountLabel);
    optionPanel.add(PanelFactory.createFillerX());
    optionPanel.add(selCountLabelTxt);
    optionPanel.add(PanelFactory.createFillerX());

    content.setPreferredSize(new Dimension(500, 600));
    content.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
    paddPanel.add(content, BorderLayout.CENTER);

    m_ImgList.setCellSize(150, 150);
    JScrollPane imgScrollPane = new JScrollPane(m_ImgList);
    imgScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    imgScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
    imgScrollPane.setMaximumSize(new Dimension(9999, 9999));
    imgScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    imgScrollPane.getVerticalScrollBar().setBlockIncrement(100);
    imgScrollPane.getVerticalScrollBar().setUnitIncrement(20);
    imgScrollPane.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    paddPanel.add(imgScrollPane, BorderLayout.EAST);

    paddPanel.add(optionPanel, BorderLayout.SOUTH);
    add(paddPanel);
    paddPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

    // Runs before m_ButtonOK and m_ButtonCancel are configured below.
    addOkCancelPanel();
    if (m_ExportMode)
    {
      m_ButtonOK.setText(ResImg.L_EXPORT);
    }
    else
    {
      m_ButtonOK.setText(ResImg.L_IMPORT);
    }

    m_ButtonOK.addActionListener(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        onButtonOkPress();
      }
    });

    m_ButtonCancel.addActionListener(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        onButtonCancelPress();
      }
    });

    // Packing first gives the dialog its final size, so centring on the owner uses that size.
    pack();

    setLocationRelativeTo(getOwner());
  }

}
