/*
 * Builds the DICOM settings screen as two columns of titled Swing panels, with Save and Restore
 * buttons underneath. Every value lives in a global setting: onRestore reads each one through
 * RxSettings into its widget, and onSave writes back through DbTools only the values that differ
 * from what is stored, then tells the user whether a restart is needed. Showing the panel loads
 * the cached AE list and restores the values on the event thread. Hiding it while edits are
 * pending asks whether to save them. Each AeTypeUI row binds one AE type key to the id of a
 * default AE, resolved against the shared list m_CAeList.
 */
package renvitec.admin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.tools.SettingsFieldValidator;
import belsatec.types.ValidationException;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import valroro.iserver.IDicomProxy;
import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Device;

/**
 * isDirty, setClean and m_Fields are not declared here, so they come from RxPanel; onRestore and
 * onSave call setClean so the values just loaded or saved become the new baseline.
 */
public class DicomSettingsPanel extends RxPanel
{
	private static final long serialVersionUID = 1L;

	private Frame m_Owner;

	private IRxApplication m_App;

	private IBaseProxy m_BaseProxy;

	private IImagingProxy m_ImagingProxy;

	private IDicomProxy m_DicomProxy;

	private IResourceProxy m_ResourceProxy;

	/**
	 * Cached AE list from the imaging proxy; null means not loaded yet. It is shared with every
	 * AeTypeUI lookup and with the selection dialogs, and the auto-storage dialog can replace it.
	 */
	private ArrayList<CDicomAe> m_CAeList;

	/**
	 * Subtracted from the current RxDateTime m_Time in checkList to age the cached list.
	 */
	private int m_ListReadAt = 0;

	/**
	 * Left column panels in top-to-bottom order; create_GUI sizes them together with the right
	 * column array.
	 */
	JComponent[] m_PanelsL;

	JComponent[] m_PanelsR;

	private RxTextField m_ServerScuAETitleField;
	private RxTextField m_ServerScpAETitleField;

	private RxTextField m_ServerCTTimeOut;

	// ACCESS CONTROL
	private JCheckBox m_AccessControlEnabled;
	private JCheckBox m_EnableDicomSSL;
	private JCheckBox m_EnableTwoWayAuth;
	private RxTextField m_AcceptedStorageScuIpField;
	private RxTextField m_AcceptedStorageScuAetField;
	/**
	 * Its text, colour and visibility are driven by accessControlUIUpdate and by the access
	 * control checkbox listener.
	 */
	private JLabel m_AccessControlWarning;
	/**
	 * Holds the keystore aliases returned by the base proxy. It is enabled only while TLS is
	 * checked, and the selected alias is saved as a string setting.
	 */
	private JComboBox<String> m_keyStoreAliasComboBox;

	// MPPS
	private JCheckBox m_MppsEnabled;
	private RxTextField m_MppsMaxRetryTextField;
	private RxTextField m_MppsRetryIntervalTextField;

	// SR - RDSR
	private JCheckBox m_RdsrEnabled;

	// QR
	private RxTextField m_QueryRetrievePort;

	// CHARACTER ENCODING
	private JComboBox<String> m_CharacterSetCB;

	// PUBLIC ACTIVITY
	private JCheckBox m_saveDicomActivitiesCb = new JCheckBox(AdmText.L_SAVE_DICOM_ACTIVITIES_DB);
	/**
	 * Day counts for activity and message-log retention; their editability follows the activity
	 * checkbox and the severity checkboxes.
	 */
	private RxTextField m_storeActivitiesTf = new RxTextField(16);
	private RxTextField m_storeMessageLogsTf = new RxTextField(16);
	/**
	 * These four checkboxes are passed in a fixed order, debug, informal, warning, error, so each
	 * one owns bit 0 to 3 of the mask kept under key 166.
	 */
	JCheckBox m_debugCb = new JCheckBox(AdmText.L_DEBUG);
	JCheckBox m_informalCb = new JCheckBox(AdmText.L_INFORMAL);
	JCheckBox m_warningCb = new JCheckBox(AdmText.L_WARNING);
	JCheckBox m_errorCb = new JCheckBox(AdmText.L_ERROR);

	// PATIENT MERGING
	private JRadioButton m_DICOMExactMatch = new JRadioButton(AdmText.L_EXACT_MATCHING);
	private JRadioButton m_DICOMLooseMatch = new JRadioButton(AdmText.L_LOOSE_MATCHING);

	// RX BROKER CONTROL
	private JCheckBox m_BrokerStartSCP;
	private JLabel m_BrokerLastUpdated;
	private JLabel m_BrokerLastStatus;
	private JButton m_BrokerUpdateStatus;
	private JButton m_BrokerStart;
	private JButton m_BrokerStop;
	private JButton m_BrokerRestart;

	// AE -Settings for Apps
	private AeTypeUI[] m_AeTypes;

	Device m_ClientWorkstation;

	/**
	 * Set by any save helper that actually writes a value; onSave appends the restart hint and
	 * then clears it.
	 */
	private boolean m_NeedsRestart = false;

	/**
	 * Each AE type constant also serves as the global-setting key under which getDefaultAe looks
	 * up the default AE id for that type.
	 */
	private static final int AE_STORAGE = 170;

	private static final int AE_PRINTER = 171;

	private static final int AE_WORKLIST = 172;

	private static final int AE_MPPS = 191;

	private static final int AE_QR = 173;

	private static final int AE_AUTOSTORAGE = 10174;

	private static final int AE_STORAGE_COMMITMENT = 10175;

	public static final int DEFAULT_DELETION_DELAY_FOR_SC = 14;

	/**
	 * Only stores the dependencies and builds the widgets; no setting values are loaded until the
	 * panel is made visible.
	 */
	public DicomSettingsPanel(Frame owner, IRxApplication app, IBaseProxy baseProxy, IImagingProxy imagingProxy,
			IDicomProxy dicomProxy, IResourceProxy resourceProxy, Device clientWorkstation)
	{
		super(BoxLayout.Y_AXIS, null);

		m_Owner = owner;
		m_App = app;
		m_BaseProxy = baseProxy;
		m_ImagingProxy = imagingProxy;
		m_DicomProxy = dicomProxy;
		m_ResourceProxy = resourceProxy;
		m_ClientWorkstation = clientWorkstation;

		// This must run after the proxies and the application are assigned, because building the
		// access control panel queries both.
		create_GUI();
	}

	/**
	 * On show, it defers the loading; on hide, it offers to save pending edits before the panel
	 * goes away.
	 */
	@Override
	public void setVisible(boolean aFlag)
	{
		if(aFlag)
		{
			// Runs on the event thread after the current event, so the AE list query and the
			// restore happen after the show request has been processed.
			Runnable lthread = new Runnable()
			{

				@Override
				public void run()
				{
					// Values are restored only when the AE list is available; if loading fails,
					// the widgets keep whatever they showed before.
					if(checkList())
						onRestore();
				}

			};
			SwingUtilities.invokeLater(lthread);

		}
		else
		{
			if(isDirty())
			{
				// The dirty flag is cleared before asking, so this prompt covers the current edits
				// whichever answer is given.
				setClean();
				int ret = JOptionPane.showConfirmDialog(this, AdmText.Q_SAVE_SETTINGS, AdmText.L_TITLE_DICOM_SETTINGS,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(ret == JOptionPane.YES_OPTION)
				{
					try
					{
						validateInputsBeforeSave();
					}
					catch(ValidationException ex)
					{
						RxLogWriter.LOG.debug(ex.toString());
						JOptionPane.showMessageDialog(null, ex.getMessage());
						// Returning here also skips super.setVisible(false), so the panel stays
						// shown and the user can correct the rejected field.
						return;
					}
					onSave();
				}
			}
		}
		super.setVisible(aFlag);
	}

	/**
	 * Returns true when an AE list is cached or was fetched just now. Any failure during the fetch
	 * is logged and yields false.
	 */
	private boolean checkList()
	{
		if(m_CAeList != null)
		{
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			int diff = dateTime.m_Time - m_ListReadAt;
			if(diff < 0 && diff > 60000)
				m_CAeList = null;
		}
		if(m_CAeList == null)
		{
			try
			{
				// A null result leaves m_CAeList null, so the next call tries to fetch the list
				// again.
				m_CAeList = m_ImagingProxy.selectDicomAes();
				if(m_CAeList != null)
				{
					// The rows can only resolve their default AE ids once the list exists, so
					// their text is refreshed right after each successful fetch.
					for(int n = 0;n < m_AeTypes.length;n++)
					{
						m_AeTypes[n].initDefaultAe();
					}
				}
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.error("DicomSettingsPanel: Failed to get DICOM AE's", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * createApplicationsPanel must run first because it assigns m_AeTypes; the two arrays fix the
	 * order of the panels in each column.
	 */
	private void create_GUI()
	{
		m_PanelsL = new JComponent[] {
				createApplicationsPanel(), createServerPanel(), createAccessControlPanel(), createMPPSPanel(),
				createRDSRPanel(), createQRPanel(),
				createCharacterSetPanel()
		};

		m_PanelsR = new JComponent[] {
				createPatientMergePanel(), createActivityPanel(), createRxBrokerControlPanel()
		};

		JPanel fullPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel lpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel rpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		for(JComponent p : m_PanelsL)
			lpanel.add(p);
		for(JComponent p : m_PanelsR)
			rpanel.add(p);
		fullPanel.add(lpanel);
		fullPanel.add(Box.createHorizontalStrut(10));
		fullPanel.add(rpanel);

		JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setViewportView(fullPanel);
		add(scrollPane);
		LayoutTools.makeSameSize(m_PanelsL, (short) 1);
		LayoutTools.makeSameSize(m_PanelsR, (short) 1);
		// Added after the scroll pane, so the Save and Restore buttons stay below the scrolled
		// content.
		addButtonPanel();
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// Assigned after createServerPanel has created both AE title fields, so the array holds
		// the live field instances.
		m_Fields = new JTextField[] {
				m_ServerScuAETitleField,
				m_ServerScpAETitleField

		};
	}

	/**
	 * Picks the warning from which list fields are empty: both empty shows the all-blocked text,
	 * only the IP field empty shows the IP text, only the AE field empty shows the AE text, and
	 * both filled hides the label. It does not look at the access control checkbox; the checkbox
	 * listener hides the label when restriction is switched off.
	 */
	private void accessControlUIUpdate()
	{
		// Dark red, shared by the three warning cases.
		Color color = new Color(128, 0, 0);
		if(m_AcceptedStorageScuIpField.getText().isEmpty() && m_AcceptedStorageScuAetField.getText().isEmpty())
		{
			m_AccessControlWarning.setText(AdmText.L_DSP_AC_WARNING_ALL_BLOCKED);
			m_AccessControlWarning.setForeground(color);
			m_AccessControlWarning.setVisible(true);
		}
		else if(m_AcceptedStorageScuIpField.getText().isEmpty())
		{
			m_AccessControlWarning.setText(AdmText.L_DSP_AC_WARNING_IP_BLOCKED);
			m_AccessControlWarning.setForeground(color);
			m_AccessControlWarning.setVisible(true);
		}
		else if(m_AcceptedStorageScuAetField.getText().isEmpty())
		{
			m_AccessControlWarning.setText(AdmText.L_DSP_AC_WARNING_AE_BLOCKED);
			m_AccessControlWarning.setForeground(color);
			m_AccessControlWarning.setVisible(true);
		}
		else
		{
			m_AccessControlWarning.setVisible(false);
		}

	}

	/**
	 * Creates panel containing UI for application entities.
	 */

	private JPanel createApplicationsPanel()
	{
		// setupAe has no branch for AE_MPPS, and this row's Setup button is disabled as well.
		AeTypeUI mppsui = new AeTypeUI(AE_MPPS, AdmText.DEFAULT_AE_MPPS);
		mppsui.getSetupButton().setEnabled(false);
		AeTypeUI[] aetypes = { new AeTypeUI(AE_STORAGE, AdmText.DEFAULT_AE_STORAGE),
				new AeTypeUI(AE_PRINTER, AdmText.DEFAULT_AE_PRINTER),
				new AeTypeUI(AE_WORKLIST, AdmText.DEFAULT_AE_WORKLIST), mppsui,
				new AeTypeUI(AE_QR, AdmText.DEFAULT_AE_QR), new AeTypeUI(AE_AUTOSTORAGE, AdmText.DEFAULT_AE_AUTO_STORAGE)

		};
		m_AeTypes = aetypes;
		// Only the first five labels are sized together; the auto-storage label keeps its own
		// width.
		JComponent[] labels = { aetypes[0].getLabel(), aetypes[1].getLabel(), aetypes[2].getLabel(),
				aetypes[3].getLabel(), aetypes[4].getLabel()

		};
		LayoutTools.makeSameSize(labels, (short) 4);
		JPanel aePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		for(int n = 0;n < aetypes.length;n++)
		{
			aePanel.add(aetypes[n].getPanel());
			// Two fillers follow each row to space the rows apart vertically.
			aePanel.add(PanelFactory.createFillerY());
			// add vertical unused space
			aePanel.add(PanelFactory.createFillerY());
		}
		aePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_AE_APPLICATIONS));
		return aePanel;
	}

	/**
	 * Opens the auto-storage dialog with the current AE list and reads its return value once
	 * setVisible returns; 0 means OK.
	 */
	private void openAutoStorageConfigDlg()
	{
		AutoStorageConfigDlg autoStorageDlg = new AutoStorageConfigDlg(m_Owner, m_CAeList, m_ImagingProxy, m_BaseProxy);
		autoStorageDlg.setLocationRelativeTo(m_Owner);
		autoStorageDlg.setVisible(true);
		int ret = autoStorageDlg.getReturnValue();
		if(ret == 0)// OK pressed
		{
			// The dialog's list replaces the cache, so later lookups see whatever the dialog
			// changed.
			m_CAeList = autoStorageDlg.m_CAeList;
			String aeText = "";
			AeTypeUI autoUI = null;
			for(AeTypeUI ui : m_AeTypes)
			{
				if(ui.m_AeType == AE_AUTOSTORAGE)
				{
					autoUI = ui;
					break;
				}
			}
			if(autoUI != null)
			{
				// The row text starts with the default AE title and appends every other selected
				// AE. For example, default "A" with id 3 and selected ids 3 and 5 (title "B")
				// gives "A, B", because id 3 is skipped as the default.
				aeText = autoUI.getDefaultAe().getAe().getAeTitle();

				for(int i = 0;i < autoStorageDlg.getSelectedAEs().size();i++)
				{
					if(autoStorageDlg.getSelectedAEs().get(i).getAeID() != autoUI.getDefaultAe().getAeID())
						aeText += ", " + autoStorageDlg.getSelectedAEs().get(i).getAe().getAeTitle();
				}
				autoUI.m_AeField.setText(aeText);
			}

		}
	}

	/**
	 * Shows the storage commitment dialog; nothing is read back from it here.
	 */
	private void openStorageCommitmentConfigDlg()
	{
		StorageCommitmentConfigDlg scDlg = new StorageCommitmentConfigDlg(m_Owner, m_BaseProxy);
		scDlg.setVisible(true);
	}

	/**
	 * SCU title, SCP title and CT timeout fields, laid out as labelled rows in that order.
	 */
	private JPanel createServerPanel()
	{
		m_ServerScuAETitleField = new RxTextField(16);
		m_ServerScpAETitleField = new RxTextField(16);
		m_ServerCTTimeOut = new RxTextField(3, 4);
		String scpTimeoutLabel = AdmText.L_SCP_CT_TIMEOUT;
		JTextField[] dcmFields = { m_ServerScuAETitleField, m_ServerScpAETitleField, m_ServerCTTimeOut };
		String[] dcmLabels = { AdmText.L_AE_TITLE_FOR_SERVER, AdmText.L_AE_TITLE_FOR_SERVER_SCP, scpTimeoutLabel };

		JPanel serverPanel = PanelFactory.createInputPanel(dcmLabels, dcmFields, null);
		serverPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_RX_SERVER));
		return serverPanel;
	}

	/**
	 * Builds the restriction checkbox, the accepted IP and AE list fields, the TLS options and the
	 * keystore alias box, and wires their listeners so the warning and the enabled states follow
	 * user changes.
	 */
	private JPanel createAccessControlPanel()
	{
		m_AccessControlEnabled = new JCheckBox(AdmText.L_RESTRICT_DICOM_AES);
		m_EnableDicomSSL = new JCheckBox(AdmText.L_ENABLE_TLS);
		m_EnableTwoWayAuth = new JCheckBox(AdmText.L_ENABLE_TWO_WAY_AUTH);
		m_AcceptedStorageScuIpField = new RxTextField(16);
		m_AcceptedStorageScuIpField.setMaxLength(Integer.MAX_VALUE);
		m_AcceptedStorageScuAetField = new RxTextField(16);
		m_AcceptedStorageScuAetField.setMaxLength(Integer.MAX_VALUE);

		m_AccessControlWarning = new JLabel("");
		m_AccessControlWarning.setVisible(false);
		JPanel acPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The maximum size caps this panel so the vertical BoxLayout does not stretch it.
		acPanel.setMaximumSize(new Dimension(400, 100));
		acPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_RX_ACCESS_CONTROL));

		// Enable ACL panel
		JPanel accessControlEnabledRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AccessControlEnabled = new JCheckBox(AdmText.L_RESTRICT_DICOM_AES);
		accessControlEnabledRow.add(m_AccessControlEnabled);
		accessControlEnabledRow.add(Box.createHorizontalStrut(10));
		accessControlEnabledRow.add(m_AccessControlWarning);
		acPanel.add(accessControlEnabledRow);

		// Accepted Storage SCU IP Address panel
		JPanel acIpPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		acIpPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel acIpLabel = new JLabel(AdmText.L_ACCEPTED_STORAGE_SCU_IP_ADDRESSES);
		acIpPanel.add(acIpLabel);
		acIpPanel.add(Box.createHorizontalStrut(2));
		m_AcceptedStorageScuIpField = new RxTextField(16);
		m_AcceptedStorageScuIpField.setMaxLength(Integer.MAX_VALUE);
		acIpPanel.add(m_AcceptedStorageScuIpField);
		acPanel.add(acIpPanel);

		// Accepted Storage SCU AE Title panel
		JPanel acAetPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel acAetLabel = new JLabel(AdmText.L_ACCEPTED_STORAGE_SCU_AE_TITLES);
		acAetPanel.add(acAetLabel);
		acAetPanel.add(Box.createHorizontalStrut(2));
		m_AcceptedStorageScuAetField = new RxTextField(16);
		m_AcceptedStorageScuAetField.setMaxLength(Integer.MAX_VALUE);
		acAetPanel.add(m_AcceptedStorageScuAetField);
		acPanel.add(acAetPanel);
		JPanel acEncPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		acEncPanel.add(m_EnableDicomSSL);
		acEncPanel.add(m_EnableTwoWayAuth);
		acPanel.add(acEncPanel);

		// Update warning when field values change
		m_AcceptedStorageScuIpField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				accessControlUIUpdate();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				accessControlUIUpdate();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				accessControlUIUpdate();
			}
		});
		m_AcceptedStorageScuAetField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				accessControlUIUpdate();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				accessControlUIUpdate();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				accessControlUIUpdate();
			}
		});

		// Update warning if Access Control is disabled or enabled
		m_AccessControlEnabled.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				boolean enabled = m_AccessControlEnabled.isSelected();
				m_AcceptedStorageScuAetField.setEnabled(enabled);
				m_AcceptedStorageScuIpField.setEnabled(enabled);
				acIpLabel.setEnabled(enabled);
				acAetLabel.setEnabled(enabled);
				if(enabled)
				{
					accessControlUIUpdate();
				}
				else
				{
					m_AccessControlWarning.setVisible(false);
				}
			}
		});

		// Unchecking TLS also clears two-way authentication, so two-way auth cannot stay selected
		// without TLS.
		m_EnableDicomSSL.addItemListener(new ItemListener()
		{

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				boolean enabled = m_EnableDicomSSL.isSelected();
				// The combo box is assigned further down this method; the listener reads the field
				// only when it fires, and by then the assignment has run.
				m_keyStoreAliasComboBox.setEnabled(enabled);
				if(enabled)
				{
					m_EnableTwoWayAuth.setEnabled(true);
				}
				else
				{
					m_EnableTwoWayAuth.setEnabled(false);
					m_EnableTwoWayAuth.setSelected(false);
				}
			}

		});

		// Without this license the user cannot toggle restriction, although onRestore still sets
		// the checkbox selection from the stored setting.
		if(!m_App.isFeatureLicensed(197))
		{
			m_AccessControlEnabled.setEnabled(false);
			m_AccessControlEnabled.setToolTipText(AdmText.L_DICOM_PACS_FEATURE_REQUIRED);
		}

		m_keyStoreAliasComboBox = new JComboBox<>();

		try
		{
			// A failure here is logged at info level and leaves the combo box empty; onRestore
			// rebuilds the list each time it runs.
			m_BaseProxy.getKeyStoreAliases().stream().forEach(alias -> m_keyStoreAliasComboBox.addItem(alias));
		}
		catch(RemoteException | SQLException e)
		{
			RxLogWriter.LOG.info("Error loading keystore aliases", e);
		}

		m_keyStoreAliasComboBox.setEditable(false);
		// TLS is not yet selected at this point, so the combo box starts disabled.
		m_keyStoreAliasComboBox.setEnabled(m_EnableDicomSSL.isSelected());

		acPanel.add(m_keyStoreAliasComboBox);

		return acPanel;
	}

	/**
	 * Builds the MPPS checkbox with its max-retry and retry-interval fields indented beneath it.
	 */
	private JPanel createMPPSPanel()
	{
		JPanel mppsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_MppsEnabled = new JCheckBox(AdmText.L_ENABLE_MPPS);
		mppsPanel.add(m_MppsEnabled);
		m_MppsMaxRetryTextField = new RxTextField(2, 4);
		m_MppsRetryIntervalTextField = new RxTextField(2, 4);
		String[] labelsMpps = { AdmText.L_MPPS_MAX_RETRIES, AdmText.L_MPPS_RETRY_INTERVAL };
		JComponent[] fieldsMpps = { m_MppsMaxRetryTextField, m_MppsRetryIntervalTextField };
		mppsPanel.add(PanelFactory.createFillerY());
		JPanel mppsSubPanelX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Indent the retry settings
		mppsSubPanelX.add(Box.createRigidArea(new Dimension(225, 1)));
		JPanel mppsSubPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel panel = PanelFactory.createInputPanel(labelsMpps, fieldsMpps, null);
		panel.setBorder(BorderFactory.createTitledBorder(""));

		mppsSubPanelY.add(panel);
		mppsSubPanelX.add(mppsSubPanelY);
		mppsSubPanelX.add(PanelFactory.createFillerX());
		mppsPanel.add(mppsSubPanelX);
		mppsPanel.add(PanelFactory.createFillerY());
		mppsPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_MPPS));

		// An action listener fires only on user clicks, not on setSelected, which is why onRestore
		// enables the retry fields itself.
		m_MppsEnabled.addActionListener(new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				boolean enabled = m_MppsEnabled.isSelected();
				m_MppsMaxRetryTextField.setEnabled(enabled);
				m_MppsRetryIntervalTextField.setEnabled(enabled);
			}
		});

		return mppsPanel;
	}

	/**
	 * A single checkbox, with the same maximum size as the access control panel.
	 */
	private JPanel createRDSRPanel()
	{
		m_RdsrEnabled = new JCheckBox(AdmText.L_SEND_RDSR);
		JPanel rdsrPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rdsrPanel.setMaximumSize(new Dimension(400, 100));
		rdsrPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_RX_RDSR));
		rdsrPanel.add(m_RdsrEnabled);
		return rdsrPanel;
	}

	/**
	 * Only the selected index is persisted, since save(JComboBox) stores getSelectedIndex, so this
	 * array order defines the stored encoding values and must not be reordered.
	 */
	private JPanel createCharacterSetPanel()
	{
		String[] charsets = { "ISO 646 IR 6    - US-ASCII              ASCII      ",
				"ISO_IR 100      - Latin Alphabet #1     ISO8859_1  ",
				"ISO_IR 101      - Latin Alphabet #2     ISO8859_2  ",
				"ISO_IR 109      - Latin Alphabet #3     ISO8859_3  ",
				"ISO_IR 110      - Latin Alphabet #4     ISO8859_4  ",
				"ISO_IR 144      - Cyrillic Alphabet     ISO8859_5  ",
				"ISO_IR 127      - Arabic Alphabet       ISO8859_6  ",
				"ISO_IR 126      - Greek Alphabet        ISO8859_7  ",
				"ISO_IR 138      - Hebrew Alphabet       ISO8859_8  ",
				"ISO_IR 148      - Latin Alphabet #5     ISO8859_9  ",
				"ISO_IR 13       - JIS X 0201, Japanese  JIS0201    ",
				"ISO_IR 87       - JIS X 0208, Japanese  JIS0208    ",
				"ISO_IR 149      - KS X 1001, Korean     CP949      ",
				"ISO_IR 159      - JIS X 0212, Japanese  JIS0212    ",
				"ISO_IR 166      - TIS-620, Thai         TIS620     ",
				"ISO_IR 192      - UTF-8                 UTF8       ",
				"ISO 2022 IR 13  - ISO 2022 JP, Japanese ISO-2022-JP", "ISO 2022 IR 149 - ISO 2022 KR, Korean   ISO-2022-KR",
				"GB18030         - Simplified Chinese    GB18030    " };
		m_CharacterSetCB = new JComboBox<>(charsets);
		// A monospaced font keeps the padded columns of each entry aligned.
		m_CharacterSetCB.setFont(new Font(Font.MONOSPACED, Font.PLAIN, RomexisLookAndFeel.getFontSize()));
		// Read once at construction with a default of 1, which selects the ISO_IR 100 row;
		// onRestore does not reload this combo box.
		int savedCSet = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_CHARACTER_SET, 1);
		m_CharacterSetCB.setSelectedIndex(savedCSet);
		JPanel csPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		csPanel.add(m_CharacterSetCB);
		csPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_DEFAULT_CHAR_SET));
		return csPanel;
	}

	/**
	 * Port field limited to 0 to 65535 with no decimals. onSave stores it only when positive and
	 * defaults it to 104.
	 */
	private JPanel createQRPanel()
	{
		m_QueryRetrievePort = new RxTextField(5, 4);
		m_QueryRetrievePort.setMinValue(0.0);
		m_QueryRetrievePort.setMaxValue(65535.0);
		m_QueryRetrievePort.setNumberOfDecimals(0);
		m_QueryRetrievePort.setHorizontalAlignment(SwingConstants.RIGHT);
		String qrLabel = AdmText.L_QR_PORT;
		JTextField[] qrFields = { m_QueryRetrievePort };
		String[] qrLabels = { qrLabel };
		JPanel qrPanel2 = PanelFactory.createInputPanel(qrLabels, qrFields, null);
		JPanel qrPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		qrPanel.add(qrPanel2);
		qrPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_QUERY_RETRIEVE));

		return qrPanel;
	}

	private JPanel createPatientMergePanel()
	{
		JPanel patientMergePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		patientMergePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_PATIENT_MERGE_ON_DICOM_STORAGE));
		JRadioButton[] rbuttons = { m_DICOMExactMatch, m_DICOMLooseMatch };
		JPanel radioPanel = PanelFactory.createRadioButtonPanel(AdmText.L_MATCHING_TYPE, rbuttons);
		patientMergePanel.add(radioPanel);
		return patientMergePanel;
	}

	/**
	 * Builds the logging options: the activity checkbox controls whether the activity-days field
	 * is editable, and the severity checkboxes control the message-log-days field.
	 */
	private JPanel createActivityPanel()
	{
		m_saveDicomActivitiesCb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_storeActivitiesTf.setEditable(((JCheckBox) e.getSource()).isSelected());
			}
		});
		Action severityAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Example: with only error checked the log-days field is editable; with all four
				// unchecked it becomes read-only.
				boolean enabled = m_debugCb.isSelected() || m_informalCb.isSelected() || m_warningCb.isSelected()
						|| m_errorCb.isSelected();
				m_storeMessageLogsTf.setEditable(enabled);
			}
		};
		m_debugCb.addActionListener(severityAction);
		m_informalCb.addActionListener(severityAction);
		m_warningCb.addActionListener(severityAction);
		m_errorCb.addActionListener(severityAction);

		JPanel timePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JPanel storeTimeTextPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		storeTimeTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 60));
		JLabel storeActivitiesLabel = new JLabel(AdmText.L_STORE_DICOM_ACTIVITIES_FOR);
		storeActivitiesLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 10));
		JLabel storeMessageLogsLabel = new JLabel(AdmText.L_STORE_DICOM_MESSAGE_LOGS_FOR);
		storeMessageLogsLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 10));
		storeTimeTextPanel.add(storeActivitiesLabel);
		storeTimeTextPanel.add(storeMessageLogsLabel);
		timePanel.add(storeTimeTextPanel);

		JPanel storeTfs = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		storeTfs.add(m_storeActivitiesTf);
		storeTfs.add(m_storeMessageLogsTf);
		timePanel.add(storeTfs);
		JPanel daysLabelsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel daysLabel = new JLabel(AdmText.L_SC_DAYS);
		daysLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		JLabel daysLabel2 = new JLabel(AdmText.L_SC_DAYS);
		daysLabel2.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		daysLabelsPanel.add(daysLabel);
		daysLabelsPanel.add(daysLabel2);
		timePanel.add(daysLabelsPanel);
		timePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		JPanel severityPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		severityPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

		JLabel severityInfoLabel = new JLabel(AdmText.L_WRITE_DICOM_MSG_LOG_FOR_SEVERITIES);
		JPanel severityCbs = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		severityPanel.add(severityInfoLabel);
		severityCbs.add(m_debugCb);
		severityCbs.add(m_informalCb);
		severityCbs.add(m_warningCb);
		severityCbs.add(m_errorCb);
		severityPanel.add(severityCbs);

		JPanel acPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		acPanel.add(m_saveDicomActivitiesCb);
		JPanel cbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		cbPanel.add(acPanel);
		cbPanel.add(severityPanel);

		JButton buttonViewActivity = new JButton();
		buttonViewActivity.setText(AdmText.L_VIEW_ACTIVITY);
		buttonViewActivity.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onViewActivity();
			}
		});

		JPanel activityPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		activityPanel.add(cbPanel);
		activityPanel.add(timePanel);
		activityPanel.add(buttonViewActivity);
		activityPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_DICOM_LOGGING));

		return activityPanel;
	}

	/**
	 * Each button calls the imaging proxy directly in its action handler, on the event thread, and
	 * passes the returned status code to updateBrokerStatus; any exception is only logged.
	 */
	private JPanel createRxBrokerControlPanel()
	{
		JPanel brokerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		brokerPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_RXBROKER_CONTROL));

		JPanel startScpPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS, "RxBrokerStartScpPanel");
		m_BrokerStartSCP = new JCheckBox(AdmText.L_RXBROKER_DICOM_SCP_START);
		startScpPanel.add(m_BrokerStartSCP);

		JPanel updatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS, "RxBrokerUpdatePanel");
		m_BrokerLastUpdated = new JLabel(AdmText.L_RXBROKER_LAST_STATUS_UPDATED);
		m_BrokerLastStatus = new JLabel(AdmText.L_RXBROKER_NO_STATUS);
		AbstractAction updateStatusAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					int status = m_ImagingProxy.getRxBrokerStatus();
					updateBrokerStatus(status);
				}
				catch(RemoteException e1)
				{
					RxLogWriter.LOG.error(e1);
				}
				catch(Exception e1)
				{
					RxLogWriter.LOG.error(e1);
				}
			}
		};
		m_BrokerUpdateStatus = new JButton(updateStatusAction);
		m_BrokerUpdateStatus.setText(AdmText.L_RXBROKER_UPDATE_STATUS);

		updatePanel.add(m_BrokerLastUpdated);
		updatePanel.add(PanelFactory.createFillerX(10));
		updatePanel.add(m_BrokerUpdateStatus);

		JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS, "RxBrokerControlPanel");
		AbstractAction startBrokerAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					int status = m_ImagingProxy.startRxBroker();
					updateBrokerStatus(status);
				}
				catch(Exception e1)
				{
					RxLogWriter.LOG.error(e1);
				}
			}
		};
		m_BrokerStart = new JButton(startBrokerAction);
		m_BrokerStart.setText(AdmText.L_RXBROKER_START);

		AbstractAction stopBrokerAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					int status = m_ImagingProxy.stopRxBroker();
					updateBrokerStatus(status);
				}
				catch(RemoteException e1)
				{
					RxLogWriter.LOG.error(e1);
				}
				catch(Exception e1)
				{
					RxLogWriter.LOG.error(e1);
				}
			}
		};
		m_BrokerStop = new JButton(stopBrokerAction);
		m_BrokerStop.setText(AdmText.L_RXBROKER_STOP);

		AbstractAction restartBrokerAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					int status = m_ImagingProxy.restartRxBroker();
					updateBrokerStatus(status);
				}
				catch(RemoteException e1)
				{
					RxLogWriter.LOG.error(e1);
				}
				catch(Exception e1)
				{
					RxLogWriter.LOG.error(e1);
				}
			}
		};
		m_BrokerRestart = new JButton(restartBrokerAction);
		m_BrokerRestart.setText(AdmText.L_RXBROKER_RESTART);

		controlPanel.add(m_BrokerStart);
		controlPanel.add(PanelFactory.createFillerX(10));
		controlPanel.add(m_BrokerStop);
		controlPanel.add(PanelFactory.createFillerX(10));
		controlPanel.add(m_BrokerRestart);

		brokerPanel.add(startScpPanel);
		brokerPanel.add(updatePanel);
		brokerPanel.add(m_BrokerLastStatus);
		brokerPanel.add(controlPanel);

		return brokerPanel;
	}

	/**
	 * Posts the label and button updates with invokeLater because it is also called from the
	 * background thread started by onRestore.
	 */
	private void updateBrokerStatus(int status)
	{
		SwingUtilities.invokeLater(() ->
		{
			String statusStr = convertBrokerStatus(status);
			String currentTime = RxTimeTools.formatDateTime(RxTimeTools.getDateTime(), " ");
			m_BrokerLastUpdated.setText(AdmText.L_RXBROKER_LAST_STATUS_UPDATED + " " + currentTime);
			m_BrokerLastStatus.setText(AdmText.L_RXBROKER_LAST_STATUS + " " + statusStr);
			// Status 2 (running) allows only Stop and Restart; status 3 (stopping) disables all
			// three buttons; any other code allows only Start.
			if(status == 2)
			{
				m_BrokerStart.setEnabled(false);
				m_BrokerStop.setEnabled(true);
				m_BrokerRestart.setEnabled(true);
			}
			else if(status == 3) // Stopping in progress, disable all until stopped
			{
				m_BrokerStart.setEnabled(false);
				m_BrokerStop.setEnabled(false);
				m_BrokerRestart.setEnabled(false);
			}
			else
			{
				m_BrokerStart.setEnabled(true);
				m_BrokerStop.setEnabled(false);
				m_BrokerRestart.setEnabled(false);
			}
		});
	}

	/**
	 * Maps the codes 1, 2, 3 and 5 to their labels; every other code, including 4, shows the
	 * unknown-status text.
	 */
	private String convertBrokerStatus(int status)
	{
		String statusStr = "";
		switch(status)
		{
		case 1:
			statusStr = AdmText.L_RXBROKER_STATUS_NOT_STARTED;
			break;
		case 2:
			statusStr = AdmText.L_RXBROKER_STATUS_RUNNING;
			break;
		case 3:
			statusStr = AdmText.L_RXBROKER_STATUS_STOPPING;
			break;
		case 5:
			statusStr = AdmText.L_RXBROKER_STATUS_FAILED_TO_START;
			break;
		default:
			statusStr = AdmText.L_RXBROKER_UNKNOWN_STATUS;
		}
		return statusStr;
	}

	/**
	 * Save validates first and does not write anything if validation fails; Restore reloads every
	 * widget from the stored settings, discarding unsaved edits.
	 */
	private void addButtonPanel()
	{
		JButton[] buttons = { new JButton(new AbstractAction(RxText.L_SAVE)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					validateInputsBeforeSave();
				}
				catch(ValidationException ex)
				{
					RxLogWriter.LOG.debug(ex.toString());
					JOptionPane.showMessageDialog(null, ex.getMessage());
					return;
				}
				onSave();
			}
		}), new JButton(new AbstractAction(RxText.L_RESTORE)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onRestore();
			}
		}) };
		JPanel panel = PanelFactory.createButtonPanel(buttons);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		// The glue takes up the spare height, so the button row sits at the bottom of the panel.
		add(Box.createVerticalGlue());
		add(panel);
	}

	private void onViewActivity()
	{
		DicomActivityDlg dlg = new DicomActivityDlg(m_Owner, m_DicomProxy, m_BaseProxy, m_ImagingProxy, m_ResourceProxy);
		dlg.setVisible(true);
	}

	/**
	 * Writes the text only when it is non-empty and differs from the stored string. For example,
	 * with "A" stored, an empty field writes nothing and the stored value stays "A".
	 */
	private void saveIfNotEmpty(RxTextField field, int gsKey) throws Exception
	{
		String newValue = field.getText();
		String savedValue = RxSettings.getGS(gsKey, null);
		if(newValue != null && newValue.length() > 0 && (savedValue == null || !newValue.equals(savedValue)))
		{
			if(!DbTools.replaceGlobalSettingS(m_BaseProxy, gsKey, newValue, this))
				throw new Exception("Failed to save settings.");
			else
				m_NeedsRestart = true;
		}
	}

	/**
	 * Stores the selection as 1 or 0, compared against the stored value with 0 as the default, and
	 * writes only on a difference.
	 */
	private void save(JToggleButton field, int gnKey) throws Exception
	{
		int newValue = field.isSelected() ? 1 : 0;
		int savedValue = RxSettings.getGN(gnKey, 0);
		if(newValue != savedValue)
		{
			if(!DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, newValue, this))
				throw new Exception("Failed to save settings.");
			else
				m_NeedsRestart = true;
		}
	}

	/**
	 * Stores the selected index; -1 (no selection) would also be compared and written.
	 */
	private void save(JComboBox<?> field, int gnKey) throws Exception
	{
		int newValue = field.getSelectedIndex();
		int savedValue = RxSettings.getGN(gnKey, 0);
		if(newValue != savedValue)
		{
			if(!DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, newValue, this))
				throw new Exception("Failed to save settings.");
			else
				m_NeedsRestart = true;
		}
	}

	/**
	 * Kept as a string setting. A case-only difference counts as unchanged, and a null selection,
	 * as in an empty combo box, is never written.
	 */
	private void saveKeyStoreAlias(JComboBox<?> field, int gnKey) throws Exception
	{
		String newValue = (String) field.getSelectedItem();
		String savedValue = RxSettings.getGS(gnKey, "");
		if(newValue != null && !savedValue.equalsIgnoreCase(newValue))
		{
			if(!DbTools.replaceGlobalSettingS(m_BaseProxy, gnKey, newValue, this))
				throw new Exception("Failed to save keystore alias settings.");
			else
				m_NeedsRestart = true;
		}
	}

	/**
	 * Text that does not parse falls back to defaultValue before the comparison. With default 15
	 * and 20 stored, the text "abc" writes 15; the text "0" or a negative number writes nothing.
	 */
	private void saveParsedPositiveNumber(RxTextField field, int gnKey, int defaultValue) throws Exception
	{
		int newValue = defaultValue;
		try
		{
			newValue = Integer.valueOf(field.getText().trim());
		}
		catch(NumberFormatException e)
		{
		}
		int savedValue = RxSettings.getGN(gnKey, defaultValue);
		if(newValue > 0 && newValue != savedValue)
		{
			if(!DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, newValue, this))
				throw new Exception("Failed to save settings.");
			else
				m_NeedsRestart = true;
		}
	}

	/**
	 * Unlike the positive variant, text that does not parse writes nothing, while zero and
	 * negative numbers are written.
	 */
	private void saveParsedNumber(RxTextField field, int gnKey, int defaultValue) throws Exception
	{
		int newValue = defaultValue;
		try
		{
			newValue = Integer.valueOf(field.getText().trim());
		}
		catch(NumberFormatException nfe)
		{
			return;
		}
		int savedValue = RxSettings.getGN(gnKey, defaultValue);
		if(newValue != savedValue)
		{
			if(!DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, newValue, this))
				throw new Exception("Failed to save settings.");
			else
				m_NeedsRestart = true;
		}
	}

	/**
	 * Bit i is set when toggle i is selected. Debug and warning selected gives 1 + 4 = 5; the
	 * double from Math.pow is narrowed back to int by the compound assignment.
	 */
	private void saveMaskedValue(JToggleButton[] toggles, int gnKey) throws Exception
	{
		int mask = 0;
		int oldMask = RxSettings.getGN(gnKey, 0);
		for(int i = 0;i < toggles.length;i++)
		{
			if(toggles[i].isSelected())
				mask += Math.pow(2, i);
		}

		if(mask != oldMask)
		{
			if(!DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, mask, this))
				throw new Exception("Failed to save settings.");
			else
				m_NeedsRestart = true;
		}
	}

	/**
	 * Throws on the first invalid field; both callers show its message and skip onSave. The MPPS
	 * fields are checked only while MPPS is enabled.
	 */
	private void validateInputsBeforeSave() throws ValidationException
	{
		// Server
		SettingsFieldValidator.validatePositiveNumberFromString(m_ServerCTTimeOut.getText(), AdmText.L_SCP_CT_TIMEOUT);

		SettingsFieldValidator.validatePort(m_QueryRetrievePort.getText(), AdmText.L_QR_PORT);

		// Access Control
		if(m_AccessControlEnabled.isSelected())
		{
		}

		// MPPS
		if(m_MppsEnabled.isSelected())
		{
			SettingsFieldValidator.validatePositiveNumberFromString(m_MppsMaxRetryTextField.getText(), AdmText.L_MPPS_MAX_RETRIES);
			SettingsFieldValidator.validatePositiveNumberFromString(m_MppsRetryIntervalTextField.getText(), AdmText.L_MPPS_RETRY_INTERVAL);
		}

	}

	/**
	 * Writes each group in order. The first failing write throws, is logged and ends the method:
	 * writes already made stay stored, no message is shown, and the panel is not marked clean.
	 */
	private void onSave()
	{
		try
		{
			// Server
			saveIfNotEmpty(m_ServerScuAETitleField, 174);
			saveIfNotEmpty(m_ServerScpAETitleField, 189);
			saveParsedPositiveNumber(m_ServerCTTimeOut, 10190, 15);

			// Access Control
			saveIfNotEmpty(m_AcceptedStorageScuAetField, 10000);
			saveIfNotEmpty(m_AcceptedStorageScuIpField, 10001);
			save(m_AccessControlEnabled, 10002);
			save(m_EnableDicomSSL, 10003);
			save(m_EnableTwoWayAuth, 10004);
			saveKeyStoreAlias(m_keyStoreAliasComboBox, 10005);

			// MPPS
			save(m_MppsEnabled, 192);
			saveParsedPositiveNumber(m_MppsMaxRetryTextField, 193,
					DcmConstants.DEFAULT_MPPS_RETRY_LIMIT);
			saveParsedPositiveNumber(m_MppsRetryIntervalTextField, 194,
					DcmConstants.DEFAULT_MPPS_RETRY_DELAY);

			// RDSR
			save(m_RdsrEnabled, 1205);

			saveParsedPositiveNumber(m_QueryRetrievePort, 179, 104);

			// CHARACTER ENCODING
			save(m_CharacterSetCB, 176);

			// PUBLIC ACTIVITY LOGS
			save(m_saveDicomActivitiesCb, 165);
			saveParsedNumber(m_storeActivitiesTf, 163, DcmConstants.DEFAULT_ACTIVITY_KEEP);
			saveParsedNumber(m_storeMessageLogsTf, 164, DcmConstants.DEFAULT_MESSAGE_LOG_KEEP);
			saveMaskedValue(new JToggleButton[] { m_debugCb, m_informalCb, m_warningCb, m_errorCb },
					166);

			// PATIENT MERGE
			save(m_DICOMExactMatch, 63);

			// RX Broker
			save(m_BrokerStartSCP, 10010);

		}
		catch(Exception e)
		{
			RxLogWriter.LOG.error("DicomSettingsPanel: Failed to save settings", e);
			return;
		}
		// The restart hint is added only if at least one helper actually wrote a value during this
		// save.
		String message = AdmText.L_SETTINGS_SAVED;
		if(m_NeedsRestart)
		{
			message += "\n" + AdmText.L_SETTINGS_SAVED_PLEASE_RESTART;
			m_NeedsRestart = false;
		}
		JOptionPane.showMessageDialog(this, message);
		setClean();
	}

	/**
	 * Copies the stored string, or defaultValue when none is stored, into the field.
	 */
	private void loadS(RxTextField field, int gsKey, String defaultValue)
	{
		field.setText(RxSettings.getGS(gsKey, defaultValue));
	}

	/**
	 * Renders the stored integer, or defaultValue, as decimal text.
	 */
	private void loadN(RxTextField field, int gnKey, int defaultValue)
	{
		field.setText(String.valueOf(RxSettings.getGN(gnKey, defaultValue)));
	}

	/**
	 * Any positive stored value selects the toggle; 0 or a missing setting clears it. The result
	 * is returned so callers can set dependent enabled states.
	 */
	private boolean load(JToggleButton toggle, int gnKey)
	{
		boolean value = RxSettings.getGN(gnKey, 0) > 0;
		toggle.setSelected(value);
		return value;
	}

	/**
	 * Selects the item equal to the stored string, with an empty string used when none is stored.
	 */
	private String load(JComboBox<String> comboBox, int gsKey)
	{
		String value = RxSettings.getGS(gsKey, "");
		comboBox.setSelectedItem(value);

		return value;
	}

	/**
	 * Mask 5 selects the first and third toggles (debug and warning) and clears the rest; the mask
	 * is returned so the caller can derive editability.
	 */
	private int loadMaskedValue(JToggleButton[] toggles, int gnKey)
	{
		int mask = RxSettings.getGN(gnKey, 0);
		for(int i = 0;i < toggles.length;i++)
		{
			int exp = (int) Math.pow(2, i);
			toggles[i].setSelected((mask & exp) == exp);
		}
		return mask;
	}

	/**
	 * Each checkbox is loaded before the enabled state of the widgets that depend on it is set,
	 * because the action listeners do not fire on setSelected. Setting the list field texts
	 * triggers the document listeners, which refresh the access control warning.
	 */
	private void onRestore()
	{
		// Server
		loadS(m_ServerScuAETitleField, 174, "ROMEXIS_SCU");
		loadS(m_ServerScpAETitleField, 189, "ROMEXIS_SCP");
		loadN(m_ServerCTTimeOut, 10190, 15);

		// Access Control
		boolean accessControl = load(m_AccessControlEnabled, 10002);
		m_AcceptedStorageScuAetField.setEnabled(accessControl);
		m_AcceptedStorageScuIpField.setEnabled(accessControl);
		loadS(m_AcceptedStorageScuAetField, 10000, "");
		loadS(m_AcceptedStorageScuIpField, 10001, "");

		// SSL (for Storage SCU)
		boolean tlsEnabled = load(m_EnableDicomSSL, 10003);
		// TLS is loaded before two-way auth, so the item listener's reaction to the TLS change has
		// run before the two-way auth selection is set from its own key.
		m_EnableTwoWayAuth.setEnabled(tlsEnabled);
		load(m_EnableTwoWayAuth, 10004);

		
		String currentAlias = RxSettings.getGS(RxSettings.KEY_GS_DICOM_KEYSTORE_ALIAS, "");
		
		try
		{
			// Cleared and refilled on every restore so the list reflects the aliases the server
			// has now.
			m_keyStoreAliasComboBox.removeAllItems();
			
			// Add the dropdown options
			m_BaseProxy.getKeyStoreAliases().stream().forEach(alias -> m_keyStoreAliasComboBox.addItem(alias));
			
			
			// When no alias is stored, the combo box keeps its default selection, the first alias
			// added.
			if(!currentAlias.isEmpty())
			{
				// Display the saved alias
				m_keyStoreAliasComboBox.setSelectedItem(currentAlias);				
			}
		}
		catch(SQLException | RemoteException e)
		{
			RxLogWriter.LOG.info("Error loading keystore aliases", e);
		}

		// RDSR
		load(m_RdsrEnabled, 1205);

		// MPPS
		boolean mppsEnabled = load(m_MppsEnabled, 192);
		m_MppsMaxRetryTextField.setEnabled(mppsEnabled);
		m_MppsRetryIntervalTextField.setEnabled(mppsEnabled);
		loadN(m_MppsMaxRetryTextField, 193, DcmConstants.DEFAULT_MPPS_RETRY_LIMIT);
		loadN(m_MppsRetryIntervalTextField, 194, DcmConstants.DEFAULT_MPPS_RETRY_DELAY);

		// QR
		loadN(m_QueryRetrievePort, 179, 104);

		// PUBLIC ACTIVITY LOGS
		boolean saveDicomActivities = load(m_saveDicomActivitiesCb, 165);
		m_storeActivitiesTf.setEditable(saveDicomActivities);
		loadN(m_storeActivitiesTf, 163, DcmConstants.DEFAULT_ACTIVITY_KEEP);
		loadN(m_storeMessageLogsTf, 164, DcmConstants.DEFAULT_MESSAGE_LOG_KEEP);

		int mask = loadMaskedValue(new JToggleButton[] { m_debugCb, m_informalCb, m_warningCb, m_errorCb }, 166);
		m_storeMessageLogsTf.setEditable(mask > 0);

		// PATIENT MERGE
		boolean exactMatch = load(m_DICOMExactMatch, 63);
		// Set explicitly because only the exact-match flag is stored.
		m_DICOMLooseMatch.setSelected(!exactMatch);

		// Rx Broker
		load(m_BrokerStartSCP, 10010);

		// The broker status query runs off the event thread so a slow remote call does not freeze
		// the UI; on failure the status labels keep their previous text.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int status = m_ImagingProxy.getRxBrokerStatus();
					DicomSettingsPanel.this.updateBrokerStatus(status);
				}
				catch(Exception e)
				{
				}
			}
		}.start();

		// Runs last, so the values just loaded become the baseline that isDirty compares against.
		setClean();
	}

	/**
	 * Opens the setup dialog for the given AE type; AE_MPPS and any type without a branch do
	 * nothing.
	 */
	private void setupAe(Component source, int aeType, CDicomAe cae)
	{
		if(aeType == AE_PRINTER)
		{
			DicomPrinterSetupDlg dlg = new DicomPrinterSetupDlg(m_Owner, source, AdmText.L_TITLE_DICOM_PRINTER_SETUP, m_ImagingProxy,
					cae);
			dlg.setVisible(true);
		}
		else if(aeType == AE_STORAGE)
		{
			DicomStorageSetupDlg dlg = new DicomStorageSetupDlg(m_Owner, source, AdmText.L_TITLE_DICOM_STORAGE_SETUP, m_ImagingProxy,
					cae);
			dlg.setVisible(true);

		}
		else if(aeType == AE_WORKLIST)
		{
			DicomWorklistSetupDlg dlg = new DicomWorklistSetupDlg(m_Owner, source, AdmText.L_TITLE_DICOM_WORKLIST_SETUP, m_ImagingProxy,
					cae);
			dlg.setVisible(true);
		}
		else if(aeType == AE_QR)
		{
			DicomQRSetupDlg dlg = new DicomQRSetupDlg(m_Owner, source, AdmText.L_TITLE_DICOM_QR_SETUP, m_ImagingProxy, cae);
			dlg.setVisible(true);
		}
		else if(aeType == AE_AUTOSTORAGE)
		{
			openAutoStorageConfigDlg();
		}
		else if(aeType == AE_STORAGE_COMMITMENT)
		{
			openStorageCommitmentConfigDlg();
		}
	}

	/**
	 * One row per AE type: a read-only field showing the title of the default AE, a Select button
	 * to choose a different default and a Setup button to configure it. m_AeType is both the type
	 * code and the global-setting key.
	 */
	private class AeTypeUI
	{
		private int m_AeType;

		private JLabel m_Label;

		private final JTextField m_AeField;

		private JButton m_SelectionButton;

		private JButton m_SetupButton;

		private JPanel m_Panel;

		public AeTypeUI(int type, String title)
		{
			m_AeType = type;

			m_Label = new JLabel(title);
			m_AeField = new JTextField(16);
			m_AeField.setEditable(false);
			Dimension d = m_AeField.getPreferredSize();
			// Pinning the maximum size to the preferred size stops BoxLayout from stretching the
			// field across the row.
			m_AeField.setMaximumSize(new Dimension(d));
			AbstractAction action;
			action = new AbstractAction(RxText.L_SELECT)
			{
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e)
				{
					onSelectAe(m_AeField);
				}
			};
			m_SelectionButton = new JButton(action);

			action = new AbstractAction(RxText.L_SETUP)
			{
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e)
				{
					onSetup();
				}
			};
			m_SetupButton = new JButton(action);

			m_Panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			m_Panel.add(m_Label);// 0
			m_Panel.add(PanelFactory.createFillerX());// 1
			m_Panel.add(PanelFactory.createFillerX());// 1

			m_Panel.add(m_AeField);// 2

			m_Panel.add(PanelFactory.createFillerX());// 3
			m_Panel.add(PanelFactory.createFillerX());// 3
			m_Panel.add(m_SelectionButton);// 4

			m_Panel.add(PanelFactory.createFillerX());// 5
			m_Panel.add(PanelFactory.createFillerX());// 5
			m_Panel.add(m_SetupButton);// 6

		}

		public JButton getSetupButton()
		{
			return m_SetupButton;
		}

		public JLabel getLabel()
		{
			return m_Label;
		}

		public JPanel getPanel()
		{
			return m_Panel;
		}

		/**
		 * When no default AE resolves, the field text is left unchanged; any error is logged at
		 * debug level.
		 */
		public void initDefaultAe()
		{
			try
			{
				CDicomAe cae = getDefaultAe();
				if(cae != null)
				{
					DicomAe ae = cae.getAe();
					m_AeField.setText(ae.getAeTitle());
				}
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.debug(e);
			}
		}

		/**
		 * Reads the stored AE id with -1 as the default; only a positive id is looked up in the
		 * cached list, so no stored id gives null.
		 */
		private CDicomAe getDefaultAe()
		{
			CDicomAe cae = null;
			int id = RxSettings.getGN(m_AeType, -1);
			if(id > 0)
				cae = CDicomAe.getAe(m_CAeList, id);
			return cae;
		}

		/**
		 * Writes the new default straight to the server, outside onSave and dirty tracking. It
		 * then refreshes the local settings cache with the returned setting so getDefaultAe sees
		 * it. On failure an error dialog is shown and the field keeps its old text.
		 */
		private void replaceDefaultAe(DicomAe ae, JTextField aeField)
		{
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey(m_AeType);
			gs.setIntValue(ae.getAeID());

			try
			{
				gs = m_BaseProxy.replaceGlobalSettingValue(gs);
				RxSettings.replaceGlobalSetting(gs);
				aeField.setText(ae.getAeTitle());
			}
			catch(Throwable e)
			{
				JOptionPane.showMessageDialog(DicomSettingsPanel.this, RxText.T_ERR_DB + "\n" + e.getMessage(), RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * The dialog is given the current default as its starting choice; the default changes only
		 * when it returns 0 and an AE is selected.
		 */
		public void onSelectAe(JTextField aeField)
		{
			DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_Owner, m_SelectionButton, m_Label.getText(), m_BaseProxy,
					m_ImagingProxy, m_DicomProxy, m_CAeList, getDefaultAe(), m_ClientWorkstation);
			aeDlg.setVisible(true);
			if(aeDlg.getReturnValue() == 0)
			{
				CDicomAe cae = aeDlg.getSelectedAe();
				if(cae != null)
				{
					DicomAe ae = cae.getAe();
					replaceDefaultAe(ae, aeField);
				}
			}
		}

		/**
		 * Without a default AE for this row, Setup does nothing.
		 */
		private void onSetup()
		{
			CDicomAe cae = getDefaultAe();
			if(cae == null)
				return;
			setupAe(m_SelectionButton, m_AeType, getDefaultAe());
		}
	}
}
