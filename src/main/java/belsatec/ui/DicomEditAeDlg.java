/*
 * Creates a new DICOM application entity or edits an existing one in a modal dialog: its title,
 * host, port, accepted transfer syntaxes and TLS options. The constructor stores the proxies,
 * builds the controls with default values, and then initAe copies an existing entry's values over
 * those defaults. On OK, at least one transfer syntax must be checked; then updateAe or insertAe
 * builds a DicomAe from the fields, writes the transfer-syntax codes and TLS settings onto a
 * CDicomAe, and sends it through the imaging proxy. The returned entry replaces m_CAe, which
 * getEditedAe exposes. Two buttons run a C-ECHO from this client or through the DICOM proxy, and
 * each attempt is recorded as an activity.
 */
package belsatec.ui;

import com.pixelmed.network.DicomNetworkException;
import com.lansazo.network.PMVerificationSOPClassSCU;
import com.lansazo.utils.RxDBLogWriter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RxSettings;
import ralradex.typesg.Certificate;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;
import valroro.tools.DicomTools;
import valroro.types.DicomScuTlsStrategy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.typesg.Device;

public class DicomEditAeDlg extends RxDialog {

	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;

	/**
	 * Chooses the mode: null means OK inserts a new entry; otherwise OK updates this one and
	 * replaces it with the result the proxy returns.
	 */
	private CDicomAe m_CAe;
	private RxTextField m_AeTitleField = new RxTextField(16);
	private RxTextField m_HostNameField = new RxTextField(16);
	private RxTextField m_PortNumberField = new RxTextField(8, 4);
	private JCheckBox m_TSImplicitLE_CB = new JCheckBox(ResBase.T_TS_IMPLICIT_VR_LITTLE_ENDIAN);
	private JCheckBox m_TSExplicitLE_CB = new JCheckBox(ResBase.T_TS_EXPLICIT_VR_LITTLE_ENDIAN);
	private JCheckBox m_TSExplicitBE_CB = new JCheckBox(ResBase.T_TS_EXPLICIT_VR_BIG_ENDIAN);
	private JCheckBox m_TSJPEGLossless_CB = new JCheckBox(ResBase.T_TS_JPEG_LOSSLESS);
	/**
	 * Used by onOK for the at-least-one check and by initAe to clear every box. Its order does not
	 * match the numeric codes 0, 1, 2 and 5 that are stored for these boxes.
	 */
	private JCheckBox[] m_TSCheckBoxes = { m_TSImplicitLE_CB, m_TSExplicitLE_CB, m_TSExplicitBE_CB,
			m_TSJPEGLossless_CB };
	
	/**
	 * Index 0 always holds the "no client certificate" placeholder, and key store aliases follow
	 * it. getTlsStrategy and updateTLSSettings both read index 0 as "no alias".
	 */
	private JComboBox<String> m_keyStoreAliasComboBox = new JComboBox<String>();
	private JCheckBox m_enableTLS_CB = new JCheckBox(AdmText.L_ENABLE_TLS);
	private JCheckBox m_ignorePeerCert_CB = new JCheckBox(ResBase.L_IGNORE_PEER_CERT);

	private JButton m_VerificationClientBtn = new JButton(ResBase.L_VERIFICATION_THROUGH_CLIENT);
	private JButton m_VerificationServerBtn = new JButton(ResBase.L_VERIFICATION_THROUGH_SERVER);
	/**
	 * Stays null if the reporter constructor throws, because init swallows the exception. It is
	 * passed as-is to both verification paths.
	 */
	private DicomVerificationReporter m_VerificationReporter;

	public DicomEditAeDlg(JDialog owner, Component source, String title, IBaseProxy baseProxy, IImagingProxy imagingProxy,
			IDicomProxy dicomProxy, ArrayList<CDicomAe> caeList, CDicomAe cae, Device clientWorkstation) {
		super(owner, title, true, true);

		init(source, baseProxy, imagingProxy, dicomProxy, caeList, cae, clientWorkstation);
	}

	public CDicomAe getEditedAe() {
		return m_CAe;
	}

	//
	// Create GUI and initialize the controls.
	//
	private void init(Component source, IBaseProxy baseProxy, IImagingProxy imagingProxy, IDicomProxy dicomProxy,
			ArrayList<CDicomAe> caeList, CDicomAe cae, Device clientWorkstation) {

		// The proxies must be assigned before create_GUI, because create_GUI asks m_BaseProxy for
		// the key store aliases.
		m_CAe = cae;
		m_BaseProxy = baseProxy;
		m_ImagingProxy = imagingProxy;
		m_DicomProxy = dicomProxy;
		m_ClientWorkstation = clientWorkstation;
		try {
			m_VerificationReporter = new DicomVerificationReporter(this);
		} catch (Exception ignored) {
		}

		// The order matters. create_GUI sets the default checkbox states first, and initAe then
		// overwrites them for an existing entry and applies the TLS enable state.
		create_GUI(source);
		initAe();
	}

	@Override
	protected void onCancel() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 11;
	}

	@Override
	protected void onOK() {
		if (m_TSCheckBoxes != null) {
			// ok stays true only when no box is selected, so in that case the warning is shown and
			// the dialog stays open.
			boolean ok = true;
			for (int i = 0; i < m_TSCheckBoxes.length; ++i) {
				if (m_TSCheckBoxes[i].isSelected()) {
					ok = false;
				}
			}
			if (ok) {
				JOptionPane.showMessageDialog(this, ResBase.T_TS_ATLEAST_ONE_MUST_BE_CHECKED, getTitle(),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// Both branches return without closing when validation or the proxy call fails, so the
		// user can correct the input.
		if (m_CAe != null) {
			if (!updateAe()) {
				return;
			}
		} else {
			if (!insertAe()) {
				return;
			}
		}
		dispose();
	}

	private void create_GUI(Component source) {
		m_HostNameField.setMaxLength(64);
		// ---------- AE -------------------
		
		String[] labels = { AdmText.L_AE_TITLE, AdmText.L_HOST_NAME, AdmText.L_PORT_NUM };
		RxTextField[] fields = { m_AeTitleField, m_HostNameField, m_PortNumberField };
		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		
		getContentPane().add(panel);
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(PanelFactory.createFillerY());
		
		// ---------- TransferSyntax ------------

		m_TSImplicitLE_CB.setSelected(true);
		m_TSExplicitLE_CB.setSelected(true);
		m_TSExplicitBE_CB.setSelected(true);

		m_TSImplicitLE_CB.setEnabled(true);
		m_TSExplicitLE_CB.setEnabled(true);
		m_TSExplicitBE_CB.setEnabled(true);
		m_TSJPEGLossless_CB.setEnabled(true);

		JPanel transferSyntaxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		transferSyntaxPanel.add(PanelFactory.createFillerY());
		transferSyntaxPanel.add(PanelFactory.createFillerY());
		transferSyntaxPanel.add(m_TSImplicitLE_CB);
		transferSyntaxPanel.add(m_TSExplicitLE_CB);
		transferSyntaxPanel.add(m_TSExplicitBE_CB);
		transferSyntaxPanel.add(m_TSJPEGLossless_CB);
		transferSyntaxPanel.add(Box.createHorizontalGlue());
		transferSyntaxPanel
				.setBorder(BorderFactory.createTitledBorder(ResBase.T_TS_SUPPORTED_TRANSFER_SYNTAXES));
		
		getContentPane().add(transferSyntaxPanel);
		
		///////////// TLS /////////////////////
		
		JPanel tlsSettingsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		tlsSettingsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_TLS_SETTINGS));
		
		JPanel tlsOptionsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// Reacts only to user clicks. The initial enabled state is set by the onTLSEnabled call at
		// the end of initAe.
		m_enableTLS_CB.addActionListener((e) -> onTLSEnabled());
		tlsOptionsPanel.add(m_enableTLS_CB);
		tlsOptionsPanel.add(m_ignorePeerCert_CB);
		
		tlsSettingsPanel.add(tlsOptionsPanel);
		
		// The placeholder is added before the aliases so that it stays at index 0. If fetching the
		// aliases fails, the error is logged and only the placeholder remains.
		m_keyStoreAliasComboBox.addItem(ResBase.L_NO_CLIENT_CERTIFICATE);
		try {
			m_BaseProxy.getKeyStoreAliases().stream().forEach((a) -> m_keyStoreAliasComboBox.addItem(a));
		} catch (RemoteException | SQLException e1) {
			RxLogWriter.LOG.catching(e1);
		}
		m_keyStoreAliasComboBox.setEditable(false);
		m_keyStoreAliasComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);		

		tlsSettingsPanel.add(PanelFactory.createFillerY());
		tlsSettingsPanel.add(m_keyStoreAliasComboBox);
		tlsSettingsPanel.add(PanelFactory.createFillerY());

		getContentPane().add(tlsSettingsPanel);

		// --------- Verification -----------------

		JPanel verificationBtnPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_VerificationClientBtn.setAlignmentX(0.5f);
		m_VerificationServerBtn.setAlignmentX(0.5f);
		verificationBtnPanel.add(PanelFactory.createFillerY());
		verificationBtnPanel.add(PanelFactory.createFillerY());
		verificationBtnPanel.add(m_VerificationClientBtn);
		verificationBtnPanel.add(PanelFactory.createFillerY());
		verificationBtnPanel.add(m_VerificationServerBtn);
		verificationBtnPanel.add(PanelFactory.createFillerY());

		JPanel verificationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		verificationPanel.add(Box.createHorizontalGlue());
		verificationPanel.add(verificationBtnPanel);
		verificationPanel.add(Box.createHorizontalGlue());
		verificationPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_DICOM_VERIFICATION + " (C-ECHO)"));

		// ------------ BUTTON ---------------
		m_VerificationClientBtn.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The port is parsed from the raw field text. Non-numeric text aborts the
				// verification with an error dialog, before any activity is recorded.
				int port = -1;
				try {
					port = Integer.parseInt(m_PortNumberField.getText());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(DicomEditAeDlg.this,
							ResBase.L_VERIFICATION_FAILED + "\n" + ResBase.L_INVALID_PORT_NUMBER + " " + String.valueOf(port),
							ResBase.L_DICOM_VERIFICATION, JOptionPane.ERROR_MESSAGE);
					return;
				}

				String[] allowedTSforAE = getCurrentTSSettings();
				// The calling AE title comes from the local settings of this workstation's device
				// ID. The server path uses a global setting instead.
				String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

				CDicomActivity activity = null;
				// These are the log levels passed to writeLogMsg: 2 for the entry that starts the
				// echo and 4 for failure entries.
				final int VERIFICATION_LOG = 2;
				final int LOG_THIS_LEVEL = 4;
				int debugLevel = 0;
				DicomScuTlsStrategy tlsStrategy;
				try {
					// Returns null when TLS is unchecked. Any key store or trust store failure
					// ends the click with a certificate error dialog.
					tlsStrategy = getTlsStrategy();
				} catch (RemoteException | SQLException | RomexisKeyStoreException e1) {
					RxLogWriter.LOG.error("Failed fetching KeyStore and TrustStore certicates for connection verification");
					JOptionPane.showMessageDialog(getOwner(), ResBase.MSG_CERTIFICATE_ERROR, ResBase.L_VERIFICATION_FAILED,
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				activity = CDicomActivity.createActivity("C-ECHO", clientAeTitle, m_AeTitleField.getText(),
						"127.0.0.1", 0, m_HostNameField.getText().trim(), port, 1, null, null, null, 1, null);

				try {
					// The activity is stored before the echo starts, so every outcome below can
					// mark the same record as finished.
					activity = DcmImage.insertDicomActivity(activity, m_DicomProxy);
					RxDBLogWriter.writeLogMsg(m_DicomProxy, "C-ECHO command client", VERIFICATION_LOG, activity, null);
					// 1.2.840.10008.1.1 is the DICOM Verification SOP Class UID, turned into its
					// name for the activity.
					activity.setSOPClassUID(DicomTools.getSOPClassNameByUID("1.2.840.10008.1.1"));
					// The object is not kept. Success is taken from the constructor returning
					// without an exception.
					new PMVerificationSOPClassSCU(m_HostNameField.getText().trim(), port,
							allowedTSforAE, m_AeTitleField.getText(), clientAeTitle, debugLevel, m_VerificationReporter, tlsStrategy);
					// The finish code is 8 on this success path and 9 on both failure paths.
					DcmImage.updateActivityFinished(8, activity, m_DicomProxy);
				} catch (DicomNetworkException dne) {
					RxDBLogWriter.writeLogMsg(m_DicomProxy, "C-ECHO Failed: " + ResBase.L_VERIFICATION_FAILED + "\n" + dne.getMessage(),
							LOG_THIS_LEVEL, activity, null);
					DcmImage.updateActivityFinished(9, activity, m_DicomProxy);
					JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED + "\n" + dne.getMessage(),
							ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
				} catch (Exception e) {
					RxDBLogWriter.writeLogMsg(m_DicomProxy, "C-ECHO Failed: " + ResBase.L_VERIFICATION_FAILED + "\n"
							+ ResBase.L_COULD_NOT_CONNECT, LOG_THIS_LEVEL, activity, null);
					DcmImage.updateActivityFinished(9, activity, m_DicomProxy);
					JOptionPane.showMessageDialog(DicomEditAeDlg.this,
							ResBase.L_VERIFICATION_FAILED + "\n" + ResBase.L_COULD_NOT_CONNECT,
							ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		m_VerificationServerBtn.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int port = -1;
				try {
					port = Integer.parseInt(m_PortNumberField.getText());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(DicomEditAeDlg.this,
							ResBase.L_VERIFICATION_FAILED + "\n" + ResBase.L_INVALID_PORT_NUMBER + " " + String.valueOf(port),
							ResBase.L_DICOM_VERIFICATION, JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Uses the configured SCU AE title of the DICOM server, or a fixed default title
				// when that setting is absent.
				String scuAe = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, null);
				if (scuAe == null) {
					scuAe = "ROMEXIS_SCU";
				}
				String[] allowedTSforAE = getCurrentTSSettings();

				CDicomActivity activity = null;
				final int VERIFICATION_LOG = 2;
				final int LOG_THIS_LEVEL = 4;
				int debugLevel = 0;
				DicomScuTlsStrategy tlsStrategy;
				try {
					tlsStrategy = getTlsStrategy();
				} catch (RemoteException | SQLException | RomexisKeyStoreException e1) {
					RxLogWriter.LOG.error("Failed fetching KeyStore and TrustStore certicates for connection verification");
					JOptionPane.showMessageDialog(getOwner(), ResBase.MSG_CERTIFICATE_ERROR, ResBase.L_VERIFICATION_FAILED,
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				activity = CDicomActivity.createActivity("C-ECHO", scuAe, m_AeTitleField.getText(), "127.0.0.1",
						0, m_HostNameField.getText().trim(), port, 1, null, null, null, 1, null);

				try {
					activity = DcmImage.insertDicomActivity(activity, m_DicomProxy);
					RxDBLogWriter.writeLogMsg(m_DicomProxy, "C-ECHO command server", VERIFICATION_LOG, activity, null);
					activity.setSOPClassUID(DicomTools.getSOPClassNameByUID("1.2.840.10008.1.1"));
					// The echo runs through the DICOM proxy rather than from this client, with the
					// same syntaxes, TLS strategy and reporter as the client path.
					m_DicomProxy.doVerification(m_HostNameField.getText().trim(), port, allowedTSforAE,
							m_AeTitleField.getText(), scuAe, debugLevel, m_VerificationReporter, tlsStrategy);
					DcmImage.updateActivityFinished(8, activity, m_DicomProxy);
				} catch (DicomNetworkException dne) {
					RxDBLogWriter.writeLogMsg(m_DicomProxy, "C-ECHO Failed: " + ResBase.L_VERIFICATION_FAILED + "\n" + dne.getMessage(),
							LOG_THIS_LEVEL, activity, null);
					DcmImage.updateActivityFinished(9, activity, m_DicomProxy);
					JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED + "\n" + dne.getMessage(),
							ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
				} catch (Exception e) {
					RxDBLogWriter.writeLogMsg(m_DicomProxy, "C-ECHO Failed: " + ResBase.L_VERIFICATION_FAILED + "\n"
							+ ResBase.L_COULD_NOT_CONNECT, LOG_THIS_LEVEL, activity, null);
					DcmImage.updateActivityFinished(9, activity, m_DicomProxy);
					JOptionPane.showMessageDialog(DicomEditAeDlg.this,
							ResBase.L_VERIFICATION_FAILED + "\n" + ResBase.L_COULD_NOT_CONNECT,
							ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		getContentPane().add(verificationPanel);
		
		getContentPane().add(PanelFactory.createFillerY());
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source);
	}

	private void onTLSEnabled() {
		// The ignore-peer box and the alias combo can only be used while TLS is checked.
		m_ignorePeerCert_CB.setEnabled(m_enableTLS_CB.isSelected());
		m_keyStoreAliasComboBox.setEnabled(m_enableTLS_CB.isSelected());
		
		// Unchecking TLS also clears ignore-peer, so a disabled box cannot keep a stale selection
		// that updateTLSSettings would save.
		if (!m_enableTLS_CB.isSelected()) m_ignorePeerCert_CB.setSelected(false);
	}

	private void initAe() {
		if (m_CAe != null) {
			DicomAe ae = m_CAe.getAe();
			m_AeTitleField.setText(ae.getAeTitle());
			m_HostNameField.setText(ae.getHostName());
			m_PortNumberField.setText(Integer.toString(ae.getPortNumber()));

			// Attribute 200 holds comma-separated syntax codes written by updateTransferSyntaxes.
			// When it is present, every box is cleared first so that only the stored codes end up
			// checked.
			String transferSyntaxes = m_CAe.getStringAttrib(200);
			if (transferSyntaxes != null) {
				for (int i = 0; i < m_TSCheckBoxes.length; ++i) {
					m_TSCheckBoxes[i].setSelected(false);
				}
				// For example, "5,1," splits into "5" and "1", because split drops the trailing
				// empty string, so JPEG lossless and explicit LE are checked.
				String[] splitArray = transferSyntaxes.split(",");
				for (int i = 0; i < splitArray.length; ++i) {
					try {
						// Codes that do not parse and codes other than 0, 1, 2 and 5 are skipped
						// silently.
						int value = Integer.parseInt(splitArray[i].trim());
						if (value == 0) {
							m_TSImplicitLE_CB.setSelected(true);
						} else if (value == 1) {
							m_TSExplicitLE_CB.setSelected(true);
						} else if (value == 2) {
							m_TSExplicitBE_CB.setSelected(true);
						} else if (value == 5) {
							m_TSJPEGLossless_CB.setSelected(true);
						}
					} catch (Exception e) {
					}
				}
			} else {
				m_TSImplicitLE_CB.setSelected(true);
				m_TSExplicitLE_CB.setSelected(true);
				m_TSExplicitBE_CB.setSelected(true);
			}

			// The AE title is locked for an existing entry. updateAe sends the original and the
			// changed copy together, and only the host, port, syntaxes and TLS settings can change
			// here.
			m_AeTitleField.setEditable(false);
			m_AeTitleField.setFocusable(false);
			m_HostNameField.requestFocus();
			
			m_enableTLS_CB.setSelected(m_CAe.isTLSEnabled());
			// Ignore-peer is shown as checked only when TLS is also enabled.
			m_ignorePeerCert_CB.setSelected(m_CAe.isTLSEnabled() && m_CAe.isPeerCertificateIgnored());
			if (m_CAe.isAnonymousTLS() || m_CAe.getKeyStoreEntry() == null)
				m_keyStoreAliasComboBox.setSelectedIndex(0);
			else {
				// If the stored alias is not in the combo list, the non-editable combo keeps its
				// current selection, which starts at the placeholder.
				m_keyStoreAliasComboBox.setSelectedItem(m_CAe.getKeyStoreEntry().getAlias());
			}
		}
		// Runs for new entries too, so with TLS unchecked the dependent controls start out
		// disabled.
		onTLSEnabled();
	}

	/**
	 * Maps the checked boxes to transfer-syntax strings in a fixed order, using indices 0, 1, 2
	 * and 5 of TRANSFER_SYNTAXES, which are the same codes that updateTransferSyntaxes stores.
	 */
	private String[] getCurrentTSSettings() {
		ArrayList<String> tslist = new ArrayList<String>();
		if (m_TSImplicitLE_CB.isSelected()) {
			tslist.add(sellemex.tools.DicomTools.TRANSFER_SYNTAXES[0]);
		}
		if (m_TSExplicitLE_CB.isSelected()) {
			tslist.add(sellemex.tools.DicomTools.TRANSFER_SYNTAXES[1]);
		}
		if (m_TSExplicitBE_CB.isSelected()) {
			tslist.add(sellemex.tools.DicomTools.TRANSFER_SYNTAXES[2]);
		}
		if (m_TSJPEGLossless_CB.isSelected()) {
			tslist.add(sellemex.tools.DicomTools.TRANSFER_SYNTAXES[5]);
		}
		String[] tsArray = tslist.toArray(new String[tslist.size()]);
		tslist.clear();
		return tsArray;
	}


	/**
	 * getAe runs outside the try block, so a missing field returns false after its warning. Any
	 * failure while building or inserting shows the error and moves focus back to the AE title.
	 */
	private boolean insertAe() {
		DicomAe ae = getAe();
		if (ae == null) {
			return false;
		}

		CDicomAe cae = null;
		try {
			// The new CDicomAe gets its syntaxes and TLS settings before the insert, and the
			// proxy's returned copy becomes m_CAe.
			cae = new CDicomAe(ae, null, null);
			updateTransferSyntaxes(cae);
			updateTLSSettings(cae);
			cae = m_ImagingProxy.insertDicomAe(cae);
			m_CAe = cae;
			return true;
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, ResBase.T_AE_FAILED_TO_INSERT + e, getTitle(),
					JOptionPane.ERROR_MESSAGE);
			m_AeTitleField.requestFocus();
			return false;
		}
	}

	private boolean updateAe() {
		DicomAe ae = getAe();
		if (ae == null) {
			return false;
		}

		try {
			// A clone is edited so that m_CAe keeps its old state for updateDicomAe, which
			// receives both the old and the new version.
			CDicomAe cae = CDicomAe.cloneAe(m_CAe);
			cae.setAe(ae);
			updateTransferSyntaxes(cae);
			updateTLSSettings(cae);
			cae = m_ImagingProxy.updateDicomAe(m_CAe, cae);
			m_CAe = cae;
			return true;
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, ResBase.T_AE_FAILED_TO_UPDATE + e, getTitle(),
					JOptionPane.ERROR_MESSAGE);
			m_HostNameField.requestFocus();
			return false;
		}
	}

	/**
	 * Writes JPEG first, then 0, 1 and 2, each followed by a comma. For example, implicit LE plus
	 * JPEG gives "5,0,". initAe reads this string back regardless of order.
	 */
	private void updateTransferSyntaxes(CDicomAe cae) {
		String value = "";
		if (m_TSJPEGLossless_CB.isSelected()) {
			value += String.valueOf(5) + ",";
		}
		if (m_TSImplicitLE_CB.isSelected()) {
			value += String.valueOf(0) + ",";
		}
		if (m_TSExplicitLE_CB.isSelected()) {
			value += String.valueOf(1) + ",";
		}
		if (m_TSExplicitBE_CB.isSelected()) {
			value += String.valueOf(2) + ",";
		}
		cae.replaceAttribute(200, value);
	}
	
	/**
	 * Flags are only written when they differ from the entry's current values. The key store entry
	 * is reloaded only when the alias changes.
	 */
	private void updateTLSSettings(CDicomAe cae) throws Throwable {
		if (m_enableTLS_CB.isSelected() != cae.isTLSEnabled()) {
			cae.setTLSEnabled(m_enableTLS_CB.isSelected());
		}
		if (m_ignorePeerCert_CB.isSelected() != cae.isPeerCertificateIgnored()) {
			cae.setPeerCertificateIgnored(m_ignorePeerCert_CB.isSelected());
		}
		// When TLS is disabled, the entry's key store entry is left as it is.
		if (cae.isTLSEnabled()) {
			// Index 0 is the placeholder, so it means no client certificate.
			String selectedAlias = (m_keyStoreAliasComboBox.getSelectedIndex() == 0) ? null
					: (String)m_keyStoreAliasComboBox.getSelectedItem();
			// Clears an existing entry when the placeholder is chosen. Otherwise it loads the
			// entry from m_BaseProxy only when there was none or the alias differs; a failure
			// there reaches the caller's catch.
			if (selectedAlias == null && cae.getKeyStoreEntry() != null) {
				cae.setKeyStoreEntry(null);
			} else if (selectedAlias != null && 
					(cae.getKeyStoreEntry() == null ||
					 !selectedAlias.equals(cae.getKeyStoreEntry().getAlias()))) {
				CKeyStoreEntry entry = m_BaseProxy.getKeyStoreEntry(selectedAlias);
				cae.setKeyStoreEntry(entry);
			}
		}
	}

	/**
	 * Returns null after a warning and focuses the first empty field, in the order title, host,
	 * port. Only emptiness is checked, so a host made of spaces passes and is stored untrimmed,
	 * while verification trims it.
	 */
	private DicomAe getAe() {
		String title = m_AeTitleField.getText();
		if (title == null || title.length() == 0) {
			JOptionPane.showMessageDialog(this, AdmText.L_AE_TITLE + " " + ResBase.T_IS_REQUIRED, getTitle(),
					JOptionPane.WARNING_MESSAGE);
			m_AeTitleField.requestFocus();
			return null;
		}
		String hostName = m_HostNameField.getText();
		if (hostName == null || hostName.length() == 0) {
			JOptionPane.showMessageDialog(this, AdmText.L_HOST_NAME + " " + ResBase.T_IS_REQUIRED, getTitle(),
					JOptionPane.WARNING_MESSAGE);
			m_HostNameField.requestFocus();
			return null;
		}
		String port = m_PortNumberField.getText();
		if (port == null || port.length() == 0) {
			JOptionPane.showMessageDialog(this, AdmText.L_PORT_NUM + " " + ResBase.T_IS_REQUIRED, getTitle(),
					JOptionPane.WARNING_MESSAGE);
			m_PortNumberField.requestFocus();
			return null;
		}

		// Text that is not numeric makes parseInt throw a NumberFormatException here instead of
		// returning null.
		int portNumber = Integer.parseInt(port);

		DicomAe ae = new DicomAe();
		ae.setAeTitle(title);
		ae.setHostName(hostName);
		ae.setPortNumber(portNumber);

		return ae;
	}
	
	/**
	 * Returns null when TLS is off. Otherwise it builds a strategy with an optional client
	 * certificate, the trust store certificates and the ignore-peer flag.
	 */
	private DicomScuTlsStrategy getTlsStrategy() throws RemoteException, SQLException, RomexisKeyStoreException {
		if (!m_enableTLS_CB.isSelected()) return null;
		DicomScuTlsStrategy tlsStrategy = new DicomScuTlsStrategy();
		// Index 0 is the placeholder, so a client certificate is only fetched for a real alias.
		if (m_keyStoreAliasComboBox.getSelectedIndex() > 0) {
			String alias = (String)m_keyStoreAliasComboBox.getSelectedItem();
			tlsStrategy.setClientCertificate(m_BaseProxy.getKeyStoreEntry(alias));
		}
		// The Certificate object acts as a query template. Only its type is set, so
		// selectCertificate is asked for trust store entries.
		Certificate certificate = new Certificate();
		certificate.setCertificateType(CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
		try {
			tlsStrategy.setTrustStoreCertificates(m_BaseProxy.selectCertificate(certificate));
		} catch (Exception e) {
			// Any failure is rethrown as RemoteException, so both verification handlers catch it
			// in their multi-catch and show the certificate error.
			throw new RemoteException("Failed fetching TrustStore certificates", e);
		}
		tlsStrategy.setPeerCertificateIgnored(m_ignorePeerCert_CB.isSelected());
		return tlsStrategy;
	}
	
}
