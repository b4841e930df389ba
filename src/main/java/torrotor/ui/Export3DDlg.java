/*
 * Shows the 3D volume export dialog: export format, resolution and bit depth on the left; overlay,
 * export-media and viewer options on the right; and a folder and file name below. The constructor
 * seeds state from local settings and the current patient. create_GUI then builds every control
 * and wires listeners that call updateOverlayOptionsState and setFolderEnabledIfNecessary to keep
 * dependent controls consistent. Most choices live in static fields, so they carry over from one
 * dialog to the next. onOK validates the destination, builds m_Path and copies control states into
 * those fields, and onCancel copies them too. The getters expose the result, and updateSettings
 * writes type, folder, file name and burn speed back through the given proxy.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.RxBurner;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import vallanix.tools.ExportGUIComponentFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.types.SurfaceModel;

import solmetra.types.CPatient;

/**
 * onOK, onCancel and getHelpCode are overrides of dialog hooks; addOkCancelPanel, m_FrameOwner and
 * setLocationRelativeTo are inherited rather than declared here.
 */
public class Export3DDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Each export type value is also the index of its radio button in m_ExportTypeButtons and of
	 * its label in EXPORT_TYPES. The "new image" media listener and the DDX branch of create_GUI
	 * index the buttons directly by these values.
	 */
	public static final int TYPE_DICOM_ENH_CT = 0;
	public static final int TYPE_DICOM_STD_CT = 1;

	/**
	 * Limits for m_NameField: the larger one applies normally, and the smaller one applies while
	 * the ISO or CD media button is selected (see the item listener in create_GUI).
	 */
	public final int MAX_FILENAME_LEN = 100;
	public final int MAX_FILENAME_LEN_CD_BURN = 22;
	
	/**
	 * Labels for the format radio buttons, in the order of the TYPE_ constants; the array length
	 * fixes how many buttons are created.
	 */
	private final String[] EXPORT_TYPES = { 
			ResImg3D.L_EXP_SMFDF, 
			ResImg3D.L_EXP_SSFDF 
	};

	private final JRadioButton[] m_ExportTypeButtons = new JRadioButton[EXPORT_TYPES.length];

	private ExportGUIComponentFactory.ViewerExportPanel m_viewerExportPanel;
	private ExportGUIComponentFactory.ExportMediaPanel m_exportMediaPanel;

	private JComboBox<String> m_ComboResolution;
	private JComboBox<String> m_ComboBitDepth;
	private JCheckBox m_CheckExportOriginal;
	private JCheckBox m_CheckBurnNervesAndImplants;
	private JCheckBox m_CheckBurnOffSegmentedTeeth;
	private JCheckBox m_CheckExportNervesAndImplants;
	private JCheckBox m_CheckExportAnnotations;
	private JCheckBox m_CheckExportCropped;
	private JCheckBox m_CheckExportCompressed;
	private JCheckBox m_CheckAnonymize;
	private JCheckBox m_CheckExportProface;
	private JCheckBox m_CheckExportProfaceObj;
	private JCheckBox m_CheckExportIOScan;
	private JCheckBox m_CheckExportSegmentedTeeth;
	private JCheckBox m_CheckExportSegmentedJaws; 

	private RxTextField m_FolderField;
	private JButton m_ButtonBrowseFolder;
	private RxTextField m_NameField;

	/**
	 * When true, create_GUI hides the media, viewer and destination panels, forces media 0 and
	 * disables the standard-CT button. onOK then takes the folder and name from the static fields
	 * instead of the text fields.
	 */
	private boolean m_bDDXCloud = false;

	/**
	 * Loaded from local setting 7 in the constructor and replaced from the selected radio button
	 * in onOK; updateSettings writes it back to setting 7 when it differs.
	 */
	private int m_ExportType = TYPE_DICOM_ENH_CT;
    /**
     * Static fields from here on are shared by every instance and outlive each dialog, so a new
     * dialog opens with the previous choices. This array is never changed here, but
     * getViewSelection hands out the array itself.
     */
    private static final boolean[] m_2DViewSelection = { true, true, true };
    private static String m_Folder;
    private static String m_FileName;
    private static String m_Path;
    
    private static int m_ResolutionIndex = 0;
    private static int m_BitDepthIndex = 0;
    /**
     * Read from a global setting in the constructor; any value above zero makes the default file
     * name come from the current patient's name.
     */
    private static int m_usePatientName;
    
    protected static boolean m_ExportWithAutolaunch;
    protected static boolean m_ExportImage;
    protected static boolean m_ExportWithViewer;
    protected static boolean m_ExportOriginal = true;
    protected static boolean m_BurnNervesAndImplants;
    protected static boolean m_ExportAnnotations = true;
    protected static boolean m_ExportCropped;
    protected static boolean m_ExportCompressed = false;
    protected static boolean m_Anonymize;
    protected static boolean m_ExportProface;
    protected static boolean m_ExportProfaceObj;
    protected static boolean m_ExportIoScan;
	protected static boolean m_ExportSegmentedTeeth;
	protected static boolean m_ExportImplantsAndNerves;
	protected static boolean m_BurnOffSegmentedTooth;
	protected static boolean m_ExportSegmentedJaws;
    /**
     * Selected media radio index, as labelled by the listeners in create_GUI: 0 export directly, 1
     * ISO image, 2 burn CD, 3 add as new image. Stored by onOK and onCancel and restored when the
     * next dialog opens.
     */
    protected static int m_selectedExportMediaIdx = 0;
    /**
     * Viewer platform and language remembered from the last OK or cancel. The language stays null
     * until then, which makes create_GUI fall back to the application language.
     */
    protected static int m_CachedExportPlatformComboSelection = 1;
    protected static String m_CachedLanguageAbbreviation;

	private IRxApplication m_App;
	/**
	 * When false, the "export cropped" checkbox is disabled.
	 */
	private boolean m_RenderingEnabled = false; 
	private ActionController m_ActionController;

	/**
	 * Fields are assigned before create_GUI because the GUI code reads m_App, m_ActionController,
	 * m_bDDXCloud and m_RenderingEnabled. pixelSize only feeds the resolution labels, and c is
	 * used for positioning when there is no frame owner.
	 */
	public Export3DDlg(IRxApplication app, ActionController actionController, Component c, double pixelSize, boolean bDDXCloud,
			boolean renderingEnabled) {

		super(app.getMainFrame(), ResImg3D.L_EXPORT, true, true);

		m_App = app;
		m_ActionController = actionController;

		m_bDDXCloud = bDDXCloud;
		m_RenderingEnabled = renderingEnabled;

		// A stored value outside 0..1 leaves no format button selected in create_GUI.
		m_ExportType = CLocalSettings.getIntVal(7, TYPE_DICOM_ENH_CT);

		// The folder is taken from local setting 5 only when no folder is remembered yet in this
		// process; otherwise the last folder used wins.
		if ((m_Folder == null) || (m_Folder.isEmpty())) {
			m_Folder = CLocalSettings.getStringVal(5, "", true);
		}
		CPatient p = null;

		// m_App is dereferenced unguarded in create_GUI (isFeatureLicensed), so the null check
		// here only affects the patient lookup.
		m_usePatientName = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_EXPORT_USING_NAME, 0);
		if (m_App != null)
			p = m_App.getCurrentPatient();
		
		// Builds an upper-case "LAST_FIRST" name; for example, last name "abc " and first name
		// "de" give "ABC_DE". With only a first name the result starts with the underscore, and
		// with neither name it is empty. Without a patient, or with the setting at zero, the
		// previous static name is kept.
		if ((p != null) && (m_usePatientName > 0)) {
			m_FileName = "";
			if (p.getLastName() != null)
				m_FileName += p.getLastName().toUpperCase().trim();
			if (p.getFirstName() != null)
				m_FileName += '_' + p.getFirstName().toUpperCase().trim();
		}

		// The DDX title is set after the GUI is built and replaces the title passed to the
		// superclass.
		create_GUI(c, pixelSize);

		if (m_bDDXCloud) {
			setTitle("Export 3D Volume to " + "DDX");
		}
	}

	public int getExportType() {
		return m_ExportType;
	}

	public void setExportType(int ExportType) {
		m_ExportType = ExportType;
	}

	/**
	 * Returns the shared static array itself, so a caller's changes are seen by every later
	 * dialog.
	 */
	public boolean[] getViewSelection() {
		return m_2DViewSelection;
	}

	public String getPath() {
		return m_Path;
	}

	/**
	 * The resolution combo index maps to a factor one higher: index 0 ("Original") gives 1 and
	 * index 3 ("1/4") gives 4. The setter does the reverse.
	 */
	public int getRescaleFactor() {
		return m_ResolutionIndex + 1;
	}

	public void setRescaleFactor(int value) {
		m_ResolutionIndex = value - 1;
	}

	/**
	 * Reads the live combo rather than the saved index: entry 0 means 12 bits and any other entry
	 * means 15.
	 */
	public int getBitDepth() {
		int comboIdx = m_ComboBitDepth.getSelectedIndex();
		return (comboIdx == 0) ? 12 : 15;
	}

	/**
	 * The argument is used as a combo index, not a bit count: 0 selects "12" and 1 selects "15".
	 */
	public void setBitDepth(int value) {
		this.m_ComboBitDepth.setSelectedIndex(value);
	}
	
	/**
	 * This getter and the similar ones below return static fields. Those fields are filled at the
	 * last OK or cancel, and some are also updated by checkbox listeners and
	 * updateOverlayOptionsState while the dialog is open.
	 */
	public boolean getBurnNervesAndImlants() {
		return m_BurnNervesAndImplants;
	}
	
	public boolean getIncludeAnnotations() {
		return m_ExportAnnotations;
	}

	public boolean getIncludeImplantsAndNerves() {
		return m_ExportImplantsAndNerves;
	}

	public boolean getExportCropped() {
		return m_ExportCropped;
	}
	
	public boolean getExportCompressed() {
		return m_ExportCompressed;
	}

	public boolean getLauncherAutostart() {
		return m_ExportWithAutolaunch;
	}

	public void setLauncherAutostart(boolean isAutoLaunch) {
		m_ExportWithAutolaunch = isAutoLaunch;
	}
	
	public boolean getExportWithViewer() {
		return m_ExportWithViewer;
	}

	/**
	 * The media getters read the live media panel, so they reflect the current selection even
	 * before OK: 2 is CD, 3 is new image and 1 is ISO.
	 */
	public boolean getExportToCD() {
		return m_exportMediaPanel.getSelectedRadioButtonIndex() == 2;
	}

	public boolean getExportAsNewImage() {
		return m_exportMediaPanel.getSelectedRadioButtonIndex() == 3;
	}

	public boolean getExportToISOImage() {
		return m_exportMediaPanel.getSelectedRadioButtonIndex() == 1;
	}

	public boolean getExportOriginal() {
		return m_ExportOriginal;
	}

	public boolean getAnonymize() {
		return m_Anonymize;
	}

	public boolean getExportProface() {
		return m_ExportProface;
	}

	public boolean getExportProfaceObj() {
		return m_ExportProfaceObj;
	}

	public boolean getExportIoScan() {
		return m_ExportIoScan;
	}

	public boolean getExportSegmentedTooth() {
		return m_ExportSegmentedTeeth;
	}
	
	public boolean getExportSegmentedJaws() {
		return m_ExportSegmentedJaws;
	}
	
	public boolean getBurnOffSegmentedTooth() {
		return m_BurnOffSegmentedTooth;
	}
	
	/**
	 * Returns the burn speed selection from the media panel; updateSettings stores the same value
	 * in setting 1300.
	 */
	public int getBurningSpeed() {
		return m_exportMediaPanel.getSelectedBurnSpeed();
	}

	/**
	 * Language and platform are read from and written to the viewer panel directly, not the cached
	 * static values.
	 */
	public String getExportLanguage() {
		return m_viewerExportPanel.getLanguageAbbreviation();
	}
	
	public void setExportLanguage(String abbreviation) {
		m_viewerExportPanel.setLanguage(abbreviation);
	}

	public String getFolder() {
		return m_Folder;
	}

	public void setFolder(String folder) {
		m_Folder = folder;
	}

	public void setFileName(String name) {
		m_FileName = name;
	}

	public String getFileName() {
		return m_FileName;
	}

	public int getViewerPlatform() {
		return m_viewerExportPanel.getPlatform();
	}
	
	public void setViewerPlatform(int viewerPlatformType) {
		m_viewerExportPanel.setPlatform(viewerPlatformType);
	}

	/**
	 * Writes each value only when it differs from the stored local setting, keyed by the same
	 * numbers the constructor and create_GUI read: 7 for the type, 5 for the folder, 6 for the
	 * file name and 1300 for the burn speed. Any exception from DbTools stops the remaining
	 * updates.
	 */
	public void updateSettings(IBaseProxy proxy, int lwsid) throws Exception {

		// A default of -1 is used when the setting is unset, so the type is always written in that
		// case.
		int cur = CLocalSettings.getIntVal(7, -1);

		if (m_ExportType != cur) {
			LocalSetting st = new LocalSetting();
			st.setIntValue(m_ExportType);
			DbTools.updateSetting(proxy, 7, lwsid, st);
		}

		// Expects m_Folder to be set, as it is after the constructor or onOK.
		String str = CLocalSettings.getStringVal(5);
		if(!m_Folder.equals(str)) {
			LocalSetting st = new LocalSetting();
			st.setStringValue(m_Folder);
			DbTools.updateSetting(proxy, 5, lwsid, st);
		}

		// The file name is skipped when empty or in DDX mode.
		if ((m_FileName != null) && (m_FileName.length() > 0) && (!m_bDDXCloud)) {
			str = CLocalSettings.getStringVal(6);

			if(!m_FileName.equals(str))
			{
				LocalSetting st = new LocalSetting();
				st.setStringValue(m_FileName);
				DbTools.updateSetting(proxy, 6, lwsid, st);
			}
		}
		
        // The burn speed is only saved while the CD option is selected.
        if(m_exportMediaPanel.getSelectedRadioButtonIndex() == 2) {
			int curSpeed = CLocalSettings.getIntVal(1300);
			int selectedSpeedIdx = m_exportMediaPanel.getSelectedBurnSpeed();
			if( curSpeed != selectedSpeedIdx ) {
				LocalSetting st = new LocalSetting();
				st.setSKey(1300);
				st.setIntValue(selectedSpeedIdx);
				DbTools.updateSetting(proxy, 1300, lwsid, st);
			}
		}
	}

	/**
	 * Builds the content pane in three parts: a two-column grid (format options left, GroupLayout
	 * stack right), a destination panel, and the OK/Cancel row. Every control is initialised from
	 * the static fields, and listeners are wired only after the controls they touch exist. The
	 * closing updateOverlayOptionsState(true) call applies the final enable/select rules, and pack
	 * sizes the dialog.
	 */
	private void create_GUI(Component c, double pixelSize) {
		Container contentPane = getContentPane();

		// Left and right panels
		JPanel contentPanel = new JPanel(new GridLayout(1, 2));
		contentPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

		// Left panel
		for (int i = 0; i < EXPORT_TYPES.length; i++) {
			// Each format button re-runs the overlay and folder rules when clicked. The buttons go
			// into a panel from PanelFactory that is expected to group them.
			m_ExportTypeButtons[i] = new JRadioButton(EXPORT_TYPES[i]);
			if (i == m_ExportType)
				m_ExportTypeButtons[i].setSelected(true);
			m_ExportTypeButtons[i].addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					updateOverlayOptionsState(true);
					setFolderEnabledIfNecessary();
				}
			});
		}

		JPanel formatPanel = PanelFactory.createRadioButtonPanel(
				ResImg3D.L_EXP_FORMATOPTIONS, m_ExportTypeButtons);
		formatPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		
		formatPanel.add(PanelFactory.createFillerX());
		formatPanel.add(PanelFactory.createFillerY(5));
        
        // Resolution
		m_ComboResolution = new JComboBox<String>();
		// The labels show the voxel size after rescaling; with pixelSize 0.25 the entries read
		// "Original 0.25 mm", "1/2 0.50 mm", "1/3 0.75 mm" and "1/4 1.00 mm". The factor i + 1
		// matches getRescaleFactor.
		for (int i = 0; i < 4; i++) {
			if (i == 0)
				m_ComboResolution.addItem(String.format("Original %.2f mm ",
						(pixelSize * (i + 1))));
			else {
				String str = "    ";
				if (i == 1)
					str += "1/2";
				if (i == 2)
					str += "1/3";
				if (i == 3)
					str += "1/4";
				m_ComboResolution.addItem(String.format(str + " %.2f mm ",
						(pixelSize * (i + 1))));
			}
		}

		JPanel resPanel = PanelFactory.createComboBoxPanel(ResImg3D.L_RESOLUTION,
				m_ComboResolution);
		// Restores the last resolution before the listener below is attached, so the restore
		// triggers no overlay update.
		m_ComboResolution.setSelectedIndex(m_ResolutionIndex);
		m_ComboResolution.setEnabled(true);

		// The static index is stored before updateOverlayOptionsState runs, because the op test
		// inside it reads m_ResolutionIndex.
		m_ComboResolution.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				m_ResolutionIndex = m_ComboResolution.getSelectedIndex();

				if (m_ComboResolution.getSelectedIndex() == 0)
					updateOverlayOptionsState(true);
				else
					updateOverlayOptionsState(false);
			}
		});
		formatPanel.add(resPanel);

        
        // Bit Depth
		m_ComboBitDepth = new JComboBox<String>();
		// Entry order must match getBitDepth, where index 0 is 12 bits.
		m_ComboBitDepth.addItem("12");
		m_ComboBitDepth.addItem("15");

		JPanel bdPanel = PanelFactory.createComboBoxPanel(ImagingLabels.L_BitDepth,
				m_ComboBitDepth);
		m_ComboBitDepth.setSelectedIndex(m_BitDepthIndex);

		formatPanel.add(bdPanel);
		formatPanel.add(PanelFactory.createFillerY(5));

		
		// Export original orientation
		m_CheckExportOriginal = new JCheckBox(ResImg3D.L_ORIG_ORIENTATION);
		m_CheckExportOriginal.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckExportOriginal.setSelected(m_ExportOriginal);

		// Checking "original orientation" also resets the resolution to the first entry. The
		// static flag is assigned before updateOverlayOptionsState because its op test reads
		// m_ExportOriginal, not the checkbox.
		m_CheckExportOriginal.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				if (m_CheckExportOriginal.isSelected()) {
					m_ComboResolution.setSelectedIndex(0);
					m_ExportOriginal = true;
					updateOverlayOptionsState(true);	
				} else {
					m_ExportOriginal = false;
					updateOverlayOptionsState(false);
				}
			}
		});
		formatPanel.add(m_CheckExportOriginal);

		// Export cropped data
		m_CheckExportCropped = new JCheckBox(ResImg3D.L_EXPORT_CROPPED);
		m_CheckExportCropped.setSelected(m_ExportCropped);
		// Cropping disables the overlay options. Unchecking calls the true branch, which enables
		// them only if op holds.
		m_CheckExportCropped.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				if (m_CheckExportCropped.isSelected()) {
					m_ExportCropped = true;
					updateOverlayOptionsState(false);
				} else {
					m_ExportCropped = false;
					updateOverlayOptionsState(true);
				}
			}
		});
		formatPanel.add(m_CheckExportCropped);
		
		if( !m_RenderingEnabled ) {
			m_CheckExportCropped.setEnabled(false);
		}		

		// Export compressed
		m_CheckExportCompressed = new JCheckBox(ResImg3D.L_EXPORT_COMPRESSED);
		m_CheckExportCompressed.setSelected(m_ExportCompressed);
		// Compression also disables the overlay options when checked, even though op does not
		// include it, so a later true-branch call can re-enable them while compression stays
		// checked.
		m_CheckExportCompressed.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				if (m_CheckExportCompressed.isSelected()) {
					m_ExportCompressed = true;
					updateOverlayOptionsState(false);
				} else {
					m_ExportCompressed = false;
					updateOverlayOptionsState(true);
				}
			}
		});
		formatPanel.add(m_CheckExportCompressed);

		// Anonymize
		m_CheckAnonymize = new JCheckBox(ResImg3D.L_ANONYMIZE);
		// Anonymize has no listener; its state is read in onOK and onCancel and changed by the
		// media listeners.
		m_CheckAnonymize.setSelected(m_Anonymize);
		formatPanel.add(m_CheckAnonymize);

		formatPanel.add(PanelFactory.createFillerY(2));

		
		formatPanel.add(PanelFactory.createFillerX());

		contentPanel.add(formatPanel);

		// Right panel is arranged with a GroupLayout
		JPanel panelRight = new JPanel();

		GroupLayout layout = new GroupLayout(panelRight);
		panelRight.setLayout(layout);

		// Right panel
		JPanel overlayPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		overlayPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_EXP_OVERLAYOPTIONS));

		m_CheckExportAnnotations = new JCheckBox(ResImg3D.L_INCLUDE_ANNOTATIONS);
		m_CheckExportAnnotations.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckExportAnnotations.setSelected(m_ExportAnnotations);
		// Initial enable state, using the same condition op computed in updateOverlayOptionsState;
		// the call at the end of create_GUI re-evaluates it anyway.
		m_CheckExportAnnotations.setEnabled(m_ExportOriginal && !m_ExportCropped && (m_ResolutionIndex == 0));

		m_CheckBurnNervesAndImplants = new JCheckBox(ResImg3D.L_BURN_NERVES_AND_IMPLANTS);
		m_CheckBurnNervesAndImplants.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckBurnNervesAndImplants.setSelected(m_BurnNervesAndImplants);

		m_CheckExportNervesAndImplants = new JCheckBox(ResImg3D.L_INCLUDE_NERVES_AND_IMPLANTS);
		m_CheckExportNervesAndImplants.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckExportNervesAndImplants.setSelected(m_ExportImplantsAndNerves);

		overlayPanel.add(m_CheckBurnNervesAndImplants);
		overlayPanel.add(m_CheckExportNervesAndImplants);
		overlayPanel.add(m_CheckExportAnnotations);

        m_CheckExportProface = new JCheckBox( ResImg3D.L_INCLUDE_PROFACE_PRO );
        m_CheckExportProface.setSelected(m_ExportProface);
        overlayPanel.add(m_CheckExportProface);

        m_CheckExportProfaceObj = new JCheckBox( ResImg3D.L_INCLUDE_PROFACE_OBJ );
        m_CheckExportProfaceObj.setSelected(m_ExportProfaceObj);
        overlayPanel.add(m_CheckExportProfaceObj);
        // Without profaces, these two boxes keep the default enabled state until the final
        // updateOverlayOptionsState call disables them.
        if(m_ActionController.imageHasProfaces()){
            m_CheckExportProface.setEnabled(m_ExportOriginal && !m_ExportCropped && (m_ResolutionIndex == 0));
    		m_CheckExportProfaceObj.setEnabled(m_ExportOriginal && !m_ExportCropped && (m_ResolutionIndex == 0));
        }

        m_CheckExportIOScan = new JCheckBox( ResImg3D.L_INCLUDE_FITTED_MODELS_AND_GUIDES );
		m_CheckExportIOScan.setSelected(m_ExportIoScan);

		overlayPanel.add(m_CheckExportIOScan);
		
		m_CheckExportSegmentedTeeth = new JCheckBox( ResImg3D.L_INCLUDE_SEGMENTED_TEETH );
		m_CheckExportSegmentedTeeth.setSelected(m_ExportSegmentedTeeth);
		// This checkbox is not restored from m_BurnOffSegmentedTooth, so it opens unchecked.
		m_CheckBurnOffSegmentedTeeth = new JCheckBox(ResImg3D.L_REMOVE_SEGMENTED_TEETH_FROM_DATA);
		m_CheckBurnOffSegmentedTeeth.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		
		overlayPanel.add(m_CheckExportSegmentedTeeth);
		overlayPanel.add(m_CheckBurnOffSegmentedTeeth);
		
		m_CheckExportSegmentedJaws = new JCheckBox( ResImg3D.L_INCLUDE_SEGMENTED_JAWS );
		m_CheckExportSegmentedJaws.setSelected(m_ExportSegmentedJaws);
		overlayPanel.add(m_CheckExportSegmentedJaws);

		// Either licensed feature enables the nerve/implant options. The IO scan box additionally
		// needs fitted models or surgical guides in the image.
		if( m_App.isFeatureLicensed(103) || m_App.isFeatureLicensed(104) ) {
			m_CheckBurnNervesAndImplants.setEnabled(true);
			m_CheckExportNervesAndImplants.setEnabled(m_ExportOriginal && !m_ExportCropped && (m_ResolutionIndex == 0));
			if(m_ActionController.imageHasFittedModels() || m_ActionController.imageHasSurgiGuides() ){
				m_CheckExportIOScan.setEnabled( m_ExportOriginal && !m_ExportCropped && (m_ResolutionIndex == 0) );
			}
		} else {	
			m_CheckBurnNervesAndImplants.setEnabled(false);
			m_CheckExportNervesAndImplants.setEnabled(false);
			m_CheckExportIOScan.setEnabled( false );
		}	

		// Export Media Panel Section
		m_exportMediaPanel = new ExportGUIComponentFactory.ExportMediaPanel();			
		// Restores the last media choice, and the burn speed from setting 1300 (-1 when unset).
		m_exportMediaPanel.setRadioButtonSelected(m_selectedExportMediaIdx);
		m_exportMediaPanel.setSelectedBurnSpeed(CLocalSettings.getIntVal(1300, -1));
		
		JPanel exportMediaPanel = m_exportMediaPanel.getComponent();
		exportMediaPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_EXP_EXPORTTO));
		
		JPanel exportPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		exportPanel.add(exportMediaPanel);
		exportPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		exportPanel.add(PanelFactory.createFillerX());
		
		m_viewerExportPanel = new ExportGUIComponentFactory.ViewerExportPanel();
		m_viewerExportPanel.getComponent().setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));
		
		m_viewerExportPanel.setExportWithViewerSelected( m_ExportWithViewer );
		m_viewerExportPanel.setSkipViewerLauncherSelected( m_ExportWithAutolaunch );
		// setLanguage reports success as a boolean. A null cache or an abbreviation the panel
		// rejects both fall through to the current application language.
		if( m_CachedLanguageAbbreviation != null && m_viewerExportPanel.setLanguage(m_CachedLanguageAbbreviation) ) {}
		else {
			m_viewerExportPanel.setLanguage( RxRes.getLanguage() ); // Fall back to current language
		}

		m_viewerExportPanel.setPlatform( m_CachedExportPlatformComboSelection );
		
		// "Export with viewer" is not offered when adding the result as a new image.
		if(m_selectedExportMediaIdx == 3) {
			m_viewerExportPanel.setExportWithViewerEnabled(false);
		}

		// Vertically the three right-hand panels are stacked in order; horizontally they share one
		// leading-aligned column.
		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addComponent(overlayPanel)
				.addComponent(exportPanel)
				.addComponent(m_viewerExportPanel.getComponent())
				);
				
		layout.setHorizontalGroup(
			layout.createSequentialGroup()
			.addGroup(
			    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(overlayPanel)
				.addComponent(exportPanel)
				.addComponent(m_viewerExportPanel.getComponent())
			)
		);
		
		// Forces the three panels to the same width so their titled borders line up.
		layout.linkSize(SwingConstants.HORIZONTAL, overlayPanel, exportPanel, m_viewerExportPanel.getComponent());
		
		// Add left and right panels
		contentPanel.add(panelRight);
		

		// Hide ISO and CD options if there is no burner
		if( !RxBurner.isBurnerAvailable() ) {
			// Without a burner, the ISO and CD buttons are hidden, and the viewer and anonymize
			// options are re-enabled unless "new image" is selected.
			m_exportMediaPanel.setRadioButtonVisible(1, false);
			m_exportMediaPanel.setRadioButtonVisible(2, false);
			
			if(m_selectedExportMediaIdx != 3) {
				m_viewerExportPanel.setExportWithViewerEnabled(true);
				m_CheckAnonymize.setEnabled(true);
			}
		}
		
		// Refresh folder and anonymize options when the export media changes
		m_exportMediaPanel.addActionListenerToRadioButton(0, l -> { // Export directly
			// Each media listener re-runs the overlay and folder rules. Anonymize is re-enabled
			// because the "new image" listener may have disabled it.
			updateOverlayOptionsState(true);
			setFolderEnabledIfNecessary();
			
			m_viewerExportPanel.setExportWithViewerEnabled(true);
			m_CheckAnonymize.setEnabled(true); // Anonymize is allowed when exporting directly
			
		});
		// Unlike the other listeners, this one leaves the viewer option's enabled state unchanged.
		m_exportMediaPanel.addActionListenerToRadioButton(1, l -> { // Export to ISO
			updateOverlayOptionsState(true);
			setFolderEnabledIfNecessary();
			
			m_CheckAnonymize.setEnabled(true); // Anonymize is allowed when exporting ISO
		});
		// The folder field is disabled for CD by setFolderEnabledIfNecessary, since no folder is
		// needed.
		m_exportMediaPanel.addActionListenerToRadioButton(2, l -> { // Export to CD
			updateOverlayOptionsState(true);
			setFolderEnabledIfNecessary();
			
			m_viewerExportPanel.setExportWithViewerEnabled(true);
			m_CheckAnonymize.setEnabled(true); // Anonymize is allowed when burning CD
		});
		// "New image" only allows the enhanced type, so a selected standard-CT button is switched
		// back. Anonymize is both unchecked and disabled so no anonymized state carries into onOK.
		m_exportMediaPanel.addActionListenerToRadioButton(3, l -> { // Export as new image
			if (m_ExportTypeButtons[TYPE_DICOM_STD_CT].isSelected()) {
				m_ExportType = TYPE_DICOM_ENH_CT;
				m_ExportTypeButtons[m_ExportType].setSelected(true);
			}

			m_viewerExportPanel.setExportWithViewerEnabled(false); // Disable 'Export with viewer'
			
			m_CheckAnonymize.setSelected(false);
			m_CheckAnonymize.setEnabled(false);
			
			updateOverlayOptionsState(true);
			setFolderEnabledIfNecessary();
		});
		// Toggling the viewer option re-checks the folder field state.
		m_viewerExportPanel.addActionListener(0, l -> { // Export with viewer
			setFolderEnabledIfNecessary();			
		});		

		contentPane.add(contentPanel);
		
		contentPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);


		contentPane.add(PanelFactory.createFillerY());

		JPanel destinationPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// The text field is created before setFolderEnabledIfNecessary is first called below;
		// earlier calls return early through its null guard.
		m_FolderField = new RxTextField(32);
		m_FolderField.setMaxLength(256);
		if (m_Folder != null)
			m_FolderField.setText(m_Folder);

		m_ButtonBrowseFolder = new JButton("...");
		m_ButtonBrowseFolder.addActionListener(l -> selectFolder());
		
		// Destination folder
		
		JPanel folderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelF = new JLabel("" + ResImg3D.L_FOLDER + ": ");
		labelF.setHorizontalAlignment(JLabel.RIGHT);
		folderPanel.add(labelF);
		folderPanel.add(m_FolderField);
		folderPanel.add(PanelFactory.createFillerX());
		folderPanel.add(m_ButtonBrowseFolder);
		folderPanel.add(PanelFactory.createFillerX(3));
		destinationPanel.add(folderPanel); 
		destinationPanel.add(PanelFactory.createFillerY());

		setFolderEnabledIfNecessary();
		
		// The default name limit applies until an ISO or CD selection event arrives.
		m_NameField = new RxTextField(20);
		m_NameField.setMaxLength(MAX_FILENAME_LEN);
		
		// Shorter file name limit while ISO or CD export is selected
		ItemListener cdBurnListener = new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent ie) {
				// On selecting ISO or CD, the limit drops and the current text is cut to fit, for
				// example a 30-character name becomes its first 22 characters. On deselection only
				// the limit is raised; the cut characters are not restored.
				int textLen = m_NameField.getText().length();
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					m_NameField.setMaxLength(MAX_FILENAME_LEN_CD_BURN);
					m_NameField.setText( m_NameField.getText().substring(0, Math.min(textLen, MAX_FILENAME_LEN_CD_BURN) ) );
				} else if(ie.getStateChange() == ItemEvent.DESELECTED) {
					m_NameField.setMaxLength(MAX_FILENAME_LEN);
					m_NameField.setText( m_NameField.getText().substring(0, Math.min(textLen, MAX_FILENAME_LEN) ) );
				}
			}
			
		};
		// The same listener serves both media buttons, so moving between ISO and CD deselects one
		// and selects the other, leaving the short limit in force.
		m_exportMediaPanel.addItemListenerToRadioButton(1, cdBurnListener);
		m_exportMediaPanel.addItemListenerToRadioButton(2, cdBurnListener);

		if (m_FileName != null)
			m_NameField.setText(m_FileName);
		JPanel fileNamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelN = new JLabel("" + ResImg3D.L_FILENAME + ": ");
		labelN.setHorizontalAlignment(JLabel.RIGHT);
		fileNamePanel.add(labelN);
		fileNamePanel.add(m_NameField);
		fileNamePanel.add(PanelFactory.createFillerX());
		destinationPanel.add(fileNamePanel); 
		destinationPanel.add(PanelFactory.createFillerY());

		JComponent[] comps = { labelF, labelN };
		LayoutTools.makeSameSize(comps, (short) 1);

		folderPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		fileNamePanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		destinationPanel.add(PanelFactory.createFillerY());
		contentPane.add(destinationPanel);

		// Don't show any options if exporting to DDX
		if (m_bDDXCloud) {
			// In DDX mode the destination and media choices are fixed: media 0 without viewer,
			// enhanced type only. onOK then relies on the static folder and name.
			exportPanel.setVisible(false);
			m_viewerExportPanel.setVisible(false);
			destinationPanel.setVisible(false);

			m_exportMediaPanel.setRadioButtonSelected(0);
			m_viewerExportPanel.setExportWithViewerSelected(false);

			m_ExportTypeButtons[1].setEnabled(false);
		}
		
		addOkCancelPanel();

		// Runs last so the overlay rules see the final media, resolution and checkbox states set
		// above.
		updateOverlayOptionsState(true);

		// Centers on the owning frame when there is one, otherwise on the given component; pack
		// must follow so the size reflects all added panels.
		if (m_FrameOwner != null)
			setLocationRelativeTo(m_FrameOwner);
		else if (c != null)
			setLocationRelativeTo(c);

		pack();
	}
	
	/**
	 * Can be reached from listeners before all three components exist, hence the null guard.
	 */
	private void setFolderEnabledIfNecessary() {

		// Nothing to do before the panels have been created by create_GUI
		if(m_exportMediaPanel == null || m_FolderField == null || m_ButtonBrowseFolder == null) { 
			return; 
		}
		
		int radioButtonIndex = m_exportMediaPanel.getSelectedRadioButtonIndex();
		// Folder entry is only meaningful for direct and ISO export, matching needsFolder in onOK.
		boolean disableOutputFolder = (radioButtonIndex == 2) || (radioButtonIndex == 3); // When burning to CD or adding image to study
		m_FolderField.setEnabled(!disableOutputFolder);
		m_ButtonBrowseFolder.setEnabled(!disableOutputFolder);
	}
	
	/**
	 * With state false every overlay option is disabled and unchecked, after its current selection
	 * is copied into its static field. With state true the current selections are copied first,
	 * then each option is enabled only when op holds and the image has matching content; when
	 * enabled it is reselected from the static field, otherwise unchecked.
	 */
	private void updateOverlayOptionsState(boolean state) {

		if(state) {
			
			// Save selection
			m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected(); 
			m_ExportIoScan = m_CheckExportIOScan.isSelected(); 
			m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected(); 
			m_BurnOffSegmentedTooth = m_CheckBurnOffSegmentedTeeth.isSelected();
			m_ExportAnnotations = m_CheckExportAnnotations.isSelected(); 
			m_ExportProface = m_CheckExportProface.isSelected();
			m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
			m_ExportSegmentedJaws = m_CheckExportSegmentedJaws.isSelected();
			
			// op: overlays are only offered for full-resolution, uncropped data in original
			// orientation. For example, choosing "1/2" resolution makes op false and clears every
			// overlay option.
			boolean op = m_ExportOriginal && !m_ExportCropped && (m_ResolutionIndex == 0);
			
			// Implants and fitted models
			if( m_App.isFeatureLicensed(103) || m_App.isFeatureLicensed(104) ) {

				// Without either licence, neither checkbox is touched here, so the states set in
				// create_GUI (disabled) remain.
				m_CheckExportNervesAndImplants.setEnabled(op);
				if (!op) {
					m_CheckExportNervesAndImplants.setSelected(false);
				} else {
					m_CheckExportNervesAndImplants.setSelected(m_ExportImplantsAndNerves);
				}
				
				// Without fitted models or guides, the IO scan box is disabled and cleared; its
				// state is captured into m_ExportIoScan first.
				if(m_ActionController.imageHasFittedModels() || m_ActionController.imageHasSurgiGuides()){
					m_CheckExportIOScan.setEnabled( op );
					if( op ){
						m_CheckExportIOScan.setSelected(m_ExportIoScan);
					} else {
						m_CheckExportIOScan.setSelected(false);
					}
				} else {
					m_CheckExportIOScan.setEnabled(false);									
					m_ExportIoScan = m_CheckExportIOScan.isSelected();
					m_CheckExportIOScan.setSelected(false);
				}
			} 
			

			// Segmented teeth
			if( m_ActionController.imageHasSegmentedTeeth() ) {

				// The remove-teeth box follows the same enable rule but is never reselected here,
				// so it keeps whatever the user set while enabled.
				m_CheckExportSegmentedTeeth.setEnabled( op );
				m_CheckBurnOffSegmentedTeeth.setEnabled(op);			
				if( op ){
					m_CheckExportSegmentedTeeth.setSelected(m_ExportSegmentedTeeth);
				} else {
					m_CheckExportSegmentedTeeth.setSelected(false);
				}
			} else {						
				m_CheckExportSegmentedTeeth.setEnabled( false );
				m_CheckBurnOffSegmentedTeeth.setEnabled( false );
				m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected();
				m_CheckExportSegmentedTeeth.setSelected( false );
			}
			
			
			// Jaws follow the same pattern, but when the image has no segmented jaws the static
			// value is left as captured at the top.
			if( m_ActionController.imageHasSegmentedJaws() ) {
				m_CheckExportSegmentedJaws.setEnabled( op );									
				if( op ){
					m_CheckExportSegmentedJaws.setSelected( m_ExportSegmentedJaws );
				} else {
					m_CheckExportSegmentedJaws.setSelected( false );
				}
			} else {
				m_CheckExportSegmentedJaws.setEnabled(false);						
				m_CheckExportSegmentedJaws.setSelected(false);
			}			
			
			
			// Annotations
			m_CheckExportAnnotations.setEnabled(op);
			// Annotations need no image content, so only op decides.
			if (!op) {
				m_CheckExportAnnotations.setSelected(false);
			} else {
				m_CheckExportAnnotations.setSelected(m_ExportAnnotations);
			}
	
			
			// ProFace
			if( m_ActionController.imageHasProfaces() ) {
				
				  // The loop visits each surface model, so the last model decides the final state.
				  // A grid-based proface allows both checkboxes; any other model allows only the
				  // OBJ variant.
				  for ( SurfaceModel mdl : m_ActionController.getSurfaceController().getSurfaceModels()) {
					  
					  if(mdl.isGridBasedProface()) {
						  m_CheckExportProface.setEnabled(op);
						  m_CheckExportProfaceObj.setEnabled(op);		  
						  if(op) {
						      m_CheckExportProface.setSelected(m_ExportProface);
						      m_CheckExportProfaceObj.setSelected(m_ExportProfaceObj);
						  } else {
						      m_CheckExportProface.setSelected(false);
						      m_CheckExportProfaceObj.setSelected(false);
						  }
					  } else if(!mdl.isGridBasedProface()) {
						  // The non-grid case always clears the first proface box, even when op
						  // holds.
						  m_CheckExportProface.setEnabled(false);
						  m_CheckExportProfaceObj.setEnabled(op);
						  if(op) {
							  m_CheckExportProface.setSelected(false);
							  m_CheckExportProfaceObj.setSelected(m_ExportProfaceObj);
						  } else {
						      m_CheckExportProface.setSelected(false);
						      m_CheckExportProfaceObj.setSelected(false);
						  }
					  }
				  }
			} else {
				// No profaces: both boxes are disabled and cleared after their states are
				// captured.
				m_CheckExportProface.setEnabled(false);
				m_ExportProface = m_CheckExportProface.isSelected();							
				m_CheckExportProface.setSelected(false);

				m_CheckExportProfaceObj.setEnabled(false);			
				m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();							
				m_CheckExportProfaceObj.setSelected(false);
			}
			
		} else {
				
			// The remove-teeth box is cleared without capturing its state, unlike the other
			// options in this branch.
			m_CheckExportNervesAndImplants.setEnabled(false);
			m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();							
			m_CheckExportNervesAndImplants.setSelected( false );

			m_CheckExportIOScan.setEnabled(false);
			m_ExportIoScan = m_CheckExportIOScan.isSelected();							
			m_CheckExportIOScan.setSelected( false );
			
			m_CheckExportSegmentedTeeth.setEnabled( false );
			m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected();							
			m_CheckExportSegmentedTeeth.setSelected( false );

			m_CheckBurnOffSegmentedTeeth.setEnabled(false);
			m_CheckBurnOffSegmentedTeeth.setSelected(false);
		
			// Annotations
			m_CheckExportAnnotations.setEnabled(false);	
			m_ExportAnnotations = m_CheckExportAnnotations.isSelected();							
			m_CheckExportAnnotations.setSelected(false);
				
			// ProFace
			m_CheckExportProface.setEnabled(false);				
			m_ExportProface = m_CheckExportProface.isSelected();							
			m_CheckExportProface.setSelected(false);
			
			m_CheckExportProfaceObj.setEnabled(false);				
			m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();							
			m_CheckExportProfaceObj.setSelected(false);

			m_CheckExportSegmentedJaws.setEnabled(false);						
			m_ExportSegmentedJaws = m_CheckExportSegmentedJaws.isSelected();
			m_CheckExportSegmentedJaws.setSelected(false);
			
		}
			
	}

	@Override
	protected int getHelpCode() {
		// Help topic code for this dialog.
		return 521;
	}

	@Override
	protected void onOK() {
		// Returning early keeps the dialog open for correction; dispose is only reached once all
		// checks pass and the choices are stored.
		String suffix = null;

		// The type and media are stored first, so they change even when a later check rejects the
		// input.
		m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
		m_selectedExportMediaIdx = m_exportMediaPanel.getSelectedRadioButtonIndex();

		// Check for burning support
		if(m_ExportType == TYPE_DICOM_ENH_CT && m_selectedExportMediaIdx == 2 && !RxBurner.isBurnerAvailable()) {
			// The burner check applies only to the enhanced type with CD selected.
			JOptionPane.showMessageDialog(this, ResImg.MSG_BURN_NOT_SUPPORTED, getTitle(),
					JOptionPane.WARNING_MESSAGE);
			return;
		}				
		
		// In DDX mode the hidden text fields are ignored and the values from the constructor or
		// setters are used.
		if(!m_bDDXCloud) {
			// Export folder
			m_Folder = m_FolderField.getText().trim();

			// Filename handling
			m_FileName = m_NameField.getText().trim();
		}
		
		// Export directly or to ISO: Validate destination folder and filename
		boolean needsFolder = (m_selectedExportMediaIdx != 3) && (m_selectedExportMediaIdx != 2);
		// Direct and ISO export need both a folder and a file name; CD and "new image" need
		// neither.
		if(needsFolder) {
			if ((m_Folder == null) || (m_Folder.length() == 0)) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_SPECIFY_FOLDER,
						getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			} 
			if ((m_FileName == null) || (m_FileName.length() == 0)) {
				JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED,
						getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// ISO or CD: use a default filename if none is given
		if(m_selectedExportMediaIdx == 1 || m_selectedExportMediaIdx == 2) {
			// For ISO the check above has already rejected an empty name, so this default only
			// takes effect for CD.
			if(m_FileName == null || m_FileName.isEmpty()) {
				m_FileName = "image";
			}
		}
		
		// ISO suffix
		if(m_selectedExportMediaIdx == 1) { // Export to ISO
			// ".dcm" is used for every media except ISO.
			suffix = ".iso";
		} else {
			suffix = ".dcm";
		}
		
		// Export directly or to ISO: Check destination file path
		if(needsFolder) {
			// m_Path is only recomputed for direct and ISO export; for CD and "new image" it keeps
			// the earlier static value. With folder "out", name "scan" and no viewer, the path is
			// "out/scan.dcm". With the viewer it is "out/<image folder>/scan/scan.dcm" (using the
			// platform separator).
			if(m_viewerExportPanel.isExportWithViewerSelected()) {
				// Image goes into the viewer's image subfolder
				m_Path = m_Folder + FileTools.getFileSeparator()
						+ ExportTools.VIEWER_EXPORT_IMAGE_FOLDER
						+ FileTools.getFileSeparator() + m_FileName
						+ FileTools.getFileSeparator() + m_FileName;
			} else {
				m_Path = m_Folder + FileTools.getFileSeparator() + m_FileName;
			}

			// The case-insensitive test avoids doubling a suffix the user typed, so "scan.DCM"
			// stays as it is.
			if (!m_Path.toLowerCase().endsWith(suffix)) {
				m_Path += suffix;
			}
			
			// An existing file needs explicit confirmation; any answer other than Yes keeps the
			// dialog open.
			File file = new File(m_Path);
			if (file.exists()) {
				int opt = JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + m_Path, getTitle(),
						JOptionPane.YES_NO_OPTION);
				if (opt != JOptionPane.YES_OPTION)
					return;
			}
		}

		// Save and return dialog options
		m_ResolutionIndex = m_ComboResolution.getSelectedIndex();
		// Copies every control into the static fields that the getters return and that the next
		// dialog restores.
		m_BitDepthIndex = m_ComboBitDepth.getSelectedIndex();
		m_ExportOriginal = m_CheckExportOriginal.isSelected();
		m_ExportCropped = m_CheckExportCropped.isSelected();
		m_ExportCompressed = m_CheckExportCompressed.isSelected();
		m_Anonymize = m_CheckAnonymize.isSelected();
		m_BurnNervesAndImplants = m_CheckBurnNervesAndImplants.isSelected();
		m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
		m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
		m_ExportProface = m_CheckExportProface.isSelected();
		m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
		m_ExportIoScan = m_CheckExportIOScan.isSelected();
		m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected();
		m_BurnOffSegmentedTooth = m_CheckBurnOffSegmentedTeeth.isSelected(); 
		m_ExportSegmentedJaws = m_CheckExportSegmentedJaws.isSelected();
		
		// Viewer options
		m_ExportWithViewer = m_viewerExportPanel.isExportWithViewerSelected();
		// Viewer choices are cached so create_GUI can restore platform and language next time.
		m_ExportWithAutolaunch = m_viewerExportPanel.isSkipViewerLauncherSelected();
		m_CachedExportPlatformComboSelection = m_viewerExportPanel.getPlatform();
		m_CachedLanguageAbbreviation = m_viewerExportPanel.getLanguageAbbreviation();
		
		// Closes the dialog only after all fields above are saved, so the getters see the final
		// values.
		dispose();
	}

	@Override
	protected void onCancel() {

		// Cancel also keeps the choices for the next dialog. Compression is not copied here
		// because its listener keeps m_ExportCompressed current, and the remove-teeth box is left
		// as updateOverlayOptionsState last stored it.
		m_ResolutionIndex = m_ComboResolution.getSelectedIndex();
		m_BitDepthIndex = m_ComboBitDepth.getSelectedIndex();
		m_ExportOriginal = m_CheckExportOriginal.isSelected();
		m_ExportCropped = m_CheckExportCropped.isSelected();
		m_Anonymize = m_CheckAnonymize.isSelected();
		m_BurnNervesAndImplants = m_CheckBurnNervesAndImplants.isSelected();
		m_ExportImplantsAndNerves = m_CheckExportNervesAndImplants.isSelected();
		m_ExportAnnotations = m_CheckExportAnnotations.isSelected();
		m_ExportProface = m_CheckExportProface.isSelected();
		m_ExportProfaceObj = m_CheckExportProfaceObj.isSelected();
		m_ExportIoScan = m_CheckExportIOScan.isSelected(); 
		m_ExportSegmentedTeeth = m_CheckExportSegmentedTeeth.isSelected();
		m_ExportSegmentedJaws =  m_CheckExportSegmentedJaws.isSelected();
		// The media choice is remembered even on cancel.
		m_selectedExportMediaIdx = m_exportMediaPanel.getSelectedRadioButtonIndex();
		
		// Viewer options
		m_ExportWithViewer = m_viewerExportPanel.isExportWithViewerSelected();
		m_ExportWithAutolaunch = m_viewerExportPanel.isSkipViewerLauncherSelected();
		m_CachedExportPlatformComboSelection = m_viewerExportPanel.getPlatform();
		m_CachedLanguageAbbreviation = m_viewerExportPanel.getLanguageAbbreviation();
		
		super.onCancel();
	}

	/**
	 * Opens the chooser at the current folder text, or with no start folder when the field is
	 * empty. The first chosen entry replaces the field text, and a cancelled or empty choice
	 * leaves it unchanged.
	 */
	private void selectFolder()
	{
		File path = null;
		String folder = m_FolderField.getText();
		if ((folder!=null) && (folder.length()>0)) {
			path = new File(folder);
		}
		File[] files = UITools.openFileChooser(this, null,
				path, ResImg.T_CHOOSE_EXPORT_FOLDER, null, false, true,
				false, true, true);

		if ((files == null) || (files.length == 0))
			return;

		folder = files[0].getAbsolutePath();
		m_FolderField.setText(folder);
	}
	
	/**
	 * Locks the dialog to direct export with fixed options: every format and media button and
	 * every option control is disabled. Media 0 is selected before its button is disabled.
	 */
	public void setSurgeryMode() {
		// Disable options not available in Surgery Mode
		boolean enabled = false;			
		for(JRadioButton jrbtn : m_ExportTypeButtons) {
			jrbtn.setEnabled(enabled);
		}
		m_exportMediaPanel.setRadioButtonSelected(0); // Export image
		
		m_exportMediaPanel.setRadioButtonEnabled(0, false, true); // Export image
		m_exportMediaPanel.setRadioButtonEnabled(2, false, true); // Burn CD
		m_exportMediaPanel.setRadioButtonEnabled(1, false, true); // Export ISO
		m_exportMediaPanel.setRadioButtonEnabled(3, false, true); // Add image to study
		m_viewerExportPanel.setExportWithViewerEnabled(false);
		
		m_ComboResolution.setEnabled(enabled);
		m_ComboBitDepth.setEnabled(enabled);
		m_CheckExportOriginal.setEnabled(enabled);
		m_CheckBurnNervesAndImplants.setEnabled(enabled);
		m_CheckBurnOffSegmentedTeeth.setEnabled(enabled);
		m_CheckExportNervesAndImplants.setEnabled(enabled); 
		m_CheckExportAnnotations.setEnabled(enabled);
		m_CheckExportCropped.setEnabled(enabled);
		m_CheckExportCompressed.setEnabled(enabled);
		m_CheckExportProface.setEnabled(enabled);
		m_CheckExportProfaceObj.setEnabled(enabled);
		m_CheckExportIOScan.setEnabled(enabled);
		m_CheckExportSegmentedTeeth.setEnabled(enabled);
		m_CheckExportSegmentedJaws.setEnabled(enabled);
		// The folder field stays editable, and the browse button keeps whatever state
		// setFolderEnabledIfNecessary last gave it.
		m_FolderField.setEnabled(true);
		
		// Recheck default settings
		m_CheckExportAnnotations.setSelected(true); 
		// Annotations and IO scan are forced on even though their checkboxes are disabled, so onOK
		// reads them as selected.
		m_CheckExportIOScan.setSelected(true);
	}

}
