/*
 * Lets an administrator manage two sets of certificates stored through a remote base proxy:
 * trusted certificates, and keystore entries that pair a private key with its certificate chain.
 * Two list models hold the working copy, and add and remove actions change only that copy. Removed
 * items that were already stored are queued, and a dirty flag is raised. onSave writes new items
 * and the queued deletions through the proxy, while onRestore reloads both lists and drops the
 * queues. Showing the panel always reloads from the proxy. Hiding it offers to save when anything
 * changed.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.CredentialsPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.CertificateTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.RomexisKeyStoreException;
import ralradex.typesg.Certificate;

public class SecuritySettingsPanel extends RxPanel {
	/**
	 * Parent window for every dialog and file chooser opened from this panel.
	 */
	Frame 							m_Owner;
	IBaseProxy 						m_BaseProxy;	

	/**
	 * Section panels sized together by createGUI; there is one section, the certificate panel.
	 */
	JComponent[]					m_Panels;

	JList<String>					m_TruststoreCertificates;

	JList<String>					m_KeystoreCertificates;
	/**
	 * IDs of stored truststore certificates removed from the list, kept until a save deletes them
	 * in one call. Unsaved certificates (ID <= 0) are never added here.
	 */
	LinkedList<Integer>				m_DeletedCertificates;
	/**
	 * Working copy of the keystore entries shown in m_KeystoreCertificates; entries with an entry
	 * ID <= 0 have not been stored yet.
	 */
	private final KeyStoreCertificateModel m_keystoreCertificateModel = new KeyStoreCertificateModel();
	/**
	 * Stored keystore entries removed by the user and waiting for deletion on save. isAliasUnique
	 * also checks these, so a removed alias cannot be reused until the deletion is saved or the
	 * lists are restored.
	 */
	private final List<CKeyStoreEntry> m_deletedKeyStoreEntries = new ArrayList<>();
	/**
	 * Local change flag, combined with the superclass flag in isDirty and cleared by setClean.
	 */
	private boolean m_isDirty;

	/**
	 * Static, so the last folder used is shared by every instance in the JVM. It is the parent of
	 * the first file chosen in either file chooser.
	 */
	private static File m_initialFolder = null;

	
	/**
	 * Both lists start empty; they are filled when the panel is shown, because setVisible(true)
	 * triggers onRestore.
	 */
	public SecuritySettingsPanel(Frame owner, IBaseProxy baseProxy) {
		super(BoxLayout.Y_AXIS, null);
		m_Owner = owner;
		m_BaseProxy = baseProxy;
		m_DeletedCertificates = new LinkedList<>();
		init(owner, baseProxy);
	}
	 
	/**
	 * Builds the components; the models stay empty until a restore loads them.
	 */
	private void init(Frame owner, IBaseProxy baseProxy) {
		m_Owner = owner;
		m_BaseProxy = baseProxy;
		m_DeletedCertificates = new LinkedList<>();
		createGUI();
	}
		
    @Override
    public void setVisible(boolean aFlag) {
        // Showing defers onRestore with invokeLater, so the reload runs on the event thread after
        // the current event finishes. Any unsaved edits from an earlier visit are replaced by the
        // stored state.
        if(aFlag){
            Runnable lthread = new Runnable() {
                @Override
                public void run() {
                    onRestore();
                }
            };
            SwingUtilities.invokeLater(lthread);
        } else {
            // The flag is cleared before the question is asked. If the user answers No, the edits
            // stay only in the models, and the next show discards them through onRestore.
            if(isDirty()){
                setClean();
                int ret = JOptionPane.showConfirmDialog(this, AdmText.Q_SAVE_SETTINGS, AdmText.L_SSP_SECURITY_SETTINGS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if(ret == JOptionPane.YES_OPTION) {
                    onSave();
                }
            }
        }
        super.setVisible(aFlag);
    }

	private void createGUI() {
		// Each panel in this array is added in order, then sized together by
		// LayoutTools.makeSameSize.
		m_Panels = new JComponent[] { createCertificatePanel() };
		
		for (JComponent p : m_Panels) {
			add(p);
		}

		LayoutTools.makeSameSize(m_Panels, (short) 1);
		addButtonPanel();
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}


	/**
	 * Save and Restore apply to both lists at once. The vertical glue is added first, which keeps
	 * the button row at the bottom of the panel.
	 */
	private void addButtonPanel() {
		Action action = new AbstractAction(RxText.L_SAVE) {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				onSave();					
			}
		};	
		JButton buttonSave = new JButton(action);
		action = new AbstractAction(RxText.L_RESTORE) {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				onRestore();					
			}
		};
		JButton buttonRestore = new JButton(action);
		JButton[] buttons = new JButton[]{buttonSave, buttonRestore};
		JPanel panel = PanelFactory.createButtonPanel(buttons);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		add(Box.createVerticalGlue());
		add(panel);		
	}

	/**
	 * Builds two titled list sections, truststore first and keystore second, each with its own Add
	 * and Remove buttons. Both lists allow a single selection, which the remove actions read
	 * through getSelectedIndex.
	 */
	private JPanel createCertificatePanel() {
		JPanel panel, certificatePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_TruststoreCertificates = new JList<String>(new CertificateModel());
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(m_TruststoreCertificates);
		scrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_TruststoreCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		LayoutTools.setComponentSize(scrollPane, 500, 150);		

		scrollPane.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_TRUSTSTORE_CERTIFICATES));
		scrollPane.setToolTipText(AdmText.L_SSP_TRUSTSTORE_CERTIFICATES_INFO);
		certificatePanel.add(PanelFactory.createSeparatorY());
		certificatePanel.add(scrollPane);
		
		JButton[] buttons = new JButton[]{new JButton(onTruststoreCertificateAdd()), new JButton( onTruststoreCertificateRemove())};
		panel = PanelFactory.createButtonPanel(buttons, false);
		certificatePanel.add(panel);

		m_KeystoreCertificates = new JList<>(m_keystoreCertificateModel);
		// A double-click reopens the alias dialog for the entry under the pointer. locationToIndex
		// gives -1 on an empty list, and getKeyStoreEntryAt turns that into null, so nothing
		// opens.
		m_KeystoreCertificates.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount() == 2){
					int index = m_KeystoreCertificates.locationToIndex(e.getPoint());
					CKeyStoreEntry entryToEdit = m_keystoreCertificateModel.getKeyStoreEntryAt(index);
					if(entryToEdit != null) {
						askForAlias(entryToEdit);
					}
				}
			}
		});
		
		scrollPane = new JScrollPane();
		scrollPane.getViewport().add(m_KeystoreCertificates);
		scrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_KeystoreCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		LayoutTools.setComponentSize(scrollPane, 500, 150);		

		scrollPane.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_KEYSTORE_CERTIFICATES));
		scrollPane.setToolTipText(AdmText.L_SSP_KEYSTORE_CERTIFICATES_INFO);
		certificatePanel.add(PanelFactory.createSeparatorY());
		certificatePanel.add(scrollPane);
		
		buttons = new JButton[]{new JButton(onKeystoreCertificateAdd()), new JButton( onKeystoreCertificateRemove())};
		panel = PanelFactory.createButtonPanel(buttons, false);
		certificatePanel.add(panel);

		certificatePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_CERTIFICATES));

		return certificatePanel;
	}	

	/**
	 * Removes the selected keystore entry after confirmation. With no selection the index is -1
	 * and the entry is null, so the click is ignored.
	 */
	private Action onKeystoreCertificateRemove() {
		Action action = new AbstractAction(RxText.L_REMOVE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = m_KeystoreCertificates.getSelectedIndex();
				CKeyStoreEntry keystoreEntry = m_keystoreCertificateModel.getKeyStoreEntryAt(index);
				if (keystoreEntry != null) {
					if (!confirmDelete()) {
						return;
					}

					m_keystoreCertificateModel.removeKeyStoreEntry(keystoreEntry);
					// Only an entry that was already stored (ID > 0) needs a database delete. An
					// unsaved one simply leaves the model and does not mark the panel dirty.
					if (keystoreEntry.getKeystoreEntry().getEntryID() > 0) {
						m_deletedKeyStoreEntries.add(keystoreEntry);
						m_isDirty = true;
					}
				}
			}
		};
		return action;
	}

	private Action onKeystoreCertificateAdd() {
		Action action = new AbstractAction(RxText.L_ADD) {
			@Override
			public void actionPerformed(ActionEvent e) {
				importKeyStoreCertificatesFromFile();
			}
		};
		return action;
	}

	/**
	 * Imports the chosen certificate files into the truststore model. The dirty flag is set only
	 * if at least one file was parsed.
	 */
	private Action onTruststoreCertificateAdd() {
		Action action = new AbstractAction(RxText.L_ADD) {
			@Override
			public void actionPerformed(ActionEvent e) {	
				LinkedList<Certificate> keystoreCerts = readCertificatesDialog(CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
				for(Certificate cert : keystoreCerts){
					m_isDirty = true;
					((CertificateModel)m_TruststoreCertificates.getModel()).addCertificate(cert);
				}
			}
		};
		return action;
	}

	/**
	 * Mirrors the keystore remove action, but queues only the certificate ID, not the whole
	 * object.
	 */
	private Action onTruststoreCertificateRemove() {
		Action action = new AbstractAction(RxText.L_REMOVE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				int index  = m_TruststoreCertificates.getSelectedIndex();
				CCertificate cert = ((CertificateModel)m_TruststoreCertificates.getModel()).getCertificateAt(index);
				if(cert != null){	
					if (!confirmDelete()) {
						return;
					}

					((CertificateModel)m_TruststoreCertificates.getModel()).removeCertificate(cert);
					if(cert.getCertificate().getCertificateID() > 0){
						m_DeletedCertificates.add(cert.getCertificate().getCertificateID());
						m_isDirty = true;
					}
				}
			}
		};
		return action;
	}	

	/**
	 * Opens a chooser that can return several files and parses each one as an X.509 certificate. A
	 * file that fails to read or parse is logged and skipped, so one bad file does not stop the
	 * rest. Every result is tagged as a truststore certificate. Cancelling returns an empty list,
	 * never null.
	 */
	private LinkedList<Certificate> readCertificatesDialog(int certificateType){
		File[] files = UITools.openFileChooser(m_Owner, null, m_initialFolder, 
				AdmText.L_SSP_SELECT_CERTIFICATES_TO_IMPORT, null, true, true, false, false, true);
		if(files != null) { 
			setInitialFolder(files);
		} else {
			return new LinkedList<>();
		}

		LinkedList<Certificate> keystoreCerts = new LinkedList<>(); 

		for( File file : files) {
			try {
				CertificateFactory ceFactory = CertificateFactory.getInstance("X.509");

				FileInputStream fio = new FileInputStream(file);
				X509Certificate certificate = (X509Certificate) ceFactory.generateCertificate(fio);
				fio.close();
				keystoreCerts.add(CertificateTools.toRxCertificate(certificate, CCertificate.CERTIFICATE_TYPE_TRUSTSTORE));
			} catch (CertificateException | IOException e1) {
				RxLogWriter.LOG.error("Failed to read certificate.", e1);
			} 
		}		
		return keystoreCerts;
	}

	private void setInitialFolder(File[] files) {
		if(files != null && files.length > 0)
			m_initialFolder = files[0].getParentFile();
	}

	/**
	 * Imports every usable private-key entry from one JKS or PKCS#12 file. It loads the store,
	 * asking for passwords until the load succeeds. For each alias it gathers the certificate
	 * chain and the private key. It then asks for an alias for each entry before adding it to the
	 * model. Some failures abort the whole import: a certificate that is not X.509, or an
	 * unsupported key. Aliases without certificates or without a private key are skipped.
	 */
	private void importKeyStoreCertificatesFromFile() {
		RxFileFilter filter = new RxFileFilter(new String[]{"jks", "p12"});
		File[] files = UITools.openFileChooser(m_Owner, filter, m_initialFolder, 
				AdmText.L_SSP_SELECT_CERTIFICATES_TO_IMPORT, null, false, true, false, false, false);
		if (files == null || files.length == 0) return;
		setInitialFolder(files);
		File file = files[0];

		KeyStore keyStore = null;
		try {
			// The extension is compared case-insensitively: "x.JKS" opens as JKS. Every other
			// extension, including p12, opens as PKCS12.
			if (FileTools.getExtension(file).toLowerCase().equals("jks")) {
				keyStore = KeyStore.getInstance("jks");
			} else {
				keyStore = KeyStore.getInstance("pkcs12");
			}
		} catch (KeyStoreException e1) {
			RxLogWriter.LOG.error("Failed instantiating KeyStore");
			JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}

		// A fixed default password is tried first; the user is only asked when it does not unlock
		// the store.
		char[] password = "changeit".toCharArray();
		FileInputStream is = null;
		try{
			boolean keyStoreLoaded = false;
			// A wrong password makes the load fail; ask the user for another one and retry
			while(!keyStoreLoaded){
				try {
					is = new FileInputStream(file);
				} catch (FileNotFoundException e1) {
					JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_FILE_NOT_FOUND, ResBase.ERR_FAILED_TO_READ_FILE, JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					keyStore.load(is, password);
					keyStoreLoaded = true;			
				} catch (NoSuchAlgorithmException | java.security.cert.CertificateException e1) {
					RxLogWriter.LOG.error("Loading KeyStore failed", e1);			
					JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
					return;
				} catch (IOException e1) {
					// A load that fails with an UnrecoverableKeyException as its cause is taken as
					// a wrong password. Any other IOException ends the import with an error
					// dialog. If the password prompt is cancelled, the method returns and the
					// finally block closes the stream.
					if ((e1.getCause() instanceof UnrecoverableKeyException)) {
						password = askForPassword();
						if (password == null) return;
						try {
							is.close();
						} catch (IOException e2) {
							RxLogWriter.LOG.error("readKeyStoreFromFile: Error closing FileInputStream");
						}
					} else {
						RxLogWriter.LOG.error("Loading KeyStore failed", e1);					
						JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}	
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					RxLogWriter.LOG.error("readKeyStoreFromFile: Error closing FileInputStream");
				}
			}
		}
		RxLogWriter.LOG.info("readKeyStoreFromFile: KeyStore loaded");

		Enumeration<String> aliases = null;
		try {
			aliases = keyStore.aliases();
		} catch (KeyStoreException e) {
			RxLogWriter.LOG.error("Failed getting aliases from keystore file");
		}

		if (aliases == null) {
			JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}	

		ArrayList<CKeyStoreEntry> keystoreEntries = new ArrayList<>();
		while (aliases.hasMoreElements()) {

			List<Certificate> rxCerts;
			String alias = aliases.nextElement();
			if (alias == null) continue;
			java.security.cert.Certificate chain[] = null; 
			try {
				chain = keyStore.getCertificateChain(alias);			
			} catch (KeyStoreException e) {
				RxLogWriter.LOG.error("Error getting certificate chain for alias: " + alias);
			}

			// A private-key entry normally carries a chain. When none comes back, the single
			// certificate for the alias is used instead, giving a chain of length one.
			if (chain == null || chain.length == 0) {
				java.security.cert.Certificate cert = null;
				try {
					cert = keyStore.getCertificate(alias);
				} catch (KeyStoreException e) {
					RxLogWriter.LOG.error("Error getting certificate for alias: " + alias);
				}
				if (cert == null) {
					chain = null;
				} else {
					chain = new java.security.cert.Certificate[] {cert};
				}			
			}

			if (chain == null) {
				RxLogWriter.LOG.info("No certificates found for alias: " + alias);
				continue;
			} else {
				RxLogWriter.LOG.debug("Following " + chain.length + " certificate(s) found for alias: " + alias);
				for (java.security.cert.Certificate cert : chain) {
					if (cert instanceof X509Certificate)
						RxLogWriter.LOG.debug(((X509Certificate)cert).getSubjectX500Principal().getName());
					else
						RxLogWriter.LOG.debug(cert.toString());
				}
			}

			try {
				// Converts the whole chain as keystore certificates. A non-X.509 member throws
				// IllegalArgumentException, which aborts the entire import rather than skipping
				// this alias.
				rxCerts = toRxKeyStoreCertificates(Arrays.asList(chain));
			} catch (java.security.cert.CertificateEncodingException | IllegalArgumentException e1) {
				RxLogWriter.LOG.error("Error reading certificate data", e1);
				JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_CERTIFICATE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				return;			
			}

			PrivateKey key = null;
			try {
				// The key is recovered with the same password that opened the store, so an entry
				// protected by a different key password fails here and is skipped.
				key = (PrivateKey) keyStore.getKey(alias, password);
			} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e1) {
				RxLogWriter.LOG.error("Failed getting Key for alias " + alias);
				continue;
			}
			// Aliases that hold only a trusted certificate have no private key; getKey returns
			// null for them and they are skipped.
			if (key == null){
				RxLogWriter.LOG.info("KeyStore does not contain private key for alias '" + alias + "'");
				continue;
			}

			RxLogWriter.LOG.info("Private key extracted for alias '" + alias + "' key algorithm: " + key.getAlgorithm());			
			CKeyStoreEntry cKeyStoreEntry = new CKeyStoreEntry();
			try {
				cKeyStoreEntry.setPrivateKey(key);
			} catch (NullPointerException e) {
				continue;
			} catch (IllegalArgumentException iae) {
				RxLogWriter.LOG.error("Private key not supported: ", iae);				
				JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_PRIVATE_KEY_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				return;			
			}

			cKeyStoreEntry.setAlias(alias);
			cKeyStoreEntry.setCertificates(rxCerts);
			keystoreEntries.add(cKeyStoreEntry);
		}

		// Also reached when the file opened but no alias had both certificates and a private key.
		if(keystoreEntries.isEmpty()){
			RxLogWriter.LOG.info("Reading key store failed or key store is empty");
			JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Each entry gets its own alias dialog. Entries the user cancels are dropped, while the
		// others are added and mark the panel dirty.
		for(CKeyStoreEntry entry : keystoreEntries){
			if(askForAlias(entry)) {
				RxLogWriter.LOG.info("Alias given for certificate chain: " + entry.getAlias());
				RxLogWriter.LOG.info(entry.getCertificateChainName());
				m_keystoreCertificateModel.addKeyStoreEntry(entry);
				m_isDirty = true;
			}
		}	
	}

	/**
	 * Reuses the credentials panel with the user name hidden. Returns null when the dialog ends
	 * with anything but OK, which tells the load loop to stop.
	 */
	private char[] askForPassword(){
		CredentialsPanel cp = new CredentialsPanel();
		cp.setUserNameFieldVisible(false);
		int result = JOptionPane.showConfirmDialog(
				m_Owner, 
				cp, 
				"KeyStore Password", 
				JOptionPane.OK_CANCEL_OPTION);
		if(result != JOptionPane.OK_OPTION) {
			return null;
		}
		return cp.getPassword();			
	}

	/**
	 * Shows the chain name and an alias field, and repeats the dialog until the user gives a
	 * non-empty alias that isAliasUnique accepts (returns true), or presses Cancel (returns
	 * false). Only a valid alias is written to the entry.
	 */
	private boolean askForAlias(CKeyStoreEntry keystoreEntry){
		JTextArea certLabel = new JTextArea(keystoreEntry.getCertificateChainName());
		certLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		certLabel.setBorder(null);
		certLabel.setEditable(false);
		JTextField aliasField = new JTextField();		
		aliasField.setText(keystoreEntry.getAlias());
		JPanel aliasPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		aliasPanel.add(new JLabel("Alias"));
		aliasPanel.add(PanelFactory.createFillerX());		
		aliasPanel.add(aliasField);
		// The alias can be edited only for unsaved entries (ID <= 0). For a stored entry the field
		// is read-only, and OK succeeds because the entry is left out of its own uniqueness check.
		aliasField.setEnabled(keystoreEntry.getKeystoreEntry().getEntryID() <= 0);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(certLabel);
		panel.add(aliasPanel);		

		int result = JOptionPane.showConfirmDialog(
				m_Owner, 
				panel, 
				ResBase.L_CERTIFICATE_ALIAS, 
				JOptionPane.OK_CANCEL_OPTION);
		
		while(result != JOptionPane.CANCEL_OPTION) {
			String tmpAlias = aliasField.getText();
			if(tmpAlias != null && !tmpAlias.isEmpty()){
				if(isAliasUnique(tmpAlias , keystoreEntry)){
					keystoreEntry.setAlias(tmpAlias);
					return true;
				} else {
					JOptionPane.showMessageDialog(
							m_Owner, 
							ResBase.MSG_CERTIFICATE_ALIAS_EXISTS);
				}	
			} else {
				JOptionPane.showMessageDialog(
						m_Owner, 
						ResBase.MSG_CERTIFICATE_ALIAS_EMPTY);
			}	

			result = JOptionPane.showConfirmDialog(
					m_Owner, 
					panel, 
					ResBase.L_CERTIFICATE_ALIAS, 
					JOptionPane.OK_CANCEL_OPTION);	
		}
		return false;
	}

	/**
	 * Compares the alias case-insensitively against live entries and entries pending deletion,
	 * leaving out the entry being edited. Example: with "Server" present, typing "server" is
	 * rejected.
	 */
	private boolean isAliasUnique(String text, CKeyStoreEntry entryToEdit) {
		return Stream.concat(m_keystoreCertificateModel.getKeystoreEntries().stream(), m_deletedKeyStoreEntries.stream())
		.filter(c -> c != entryToEdit)
		.noneMatch(c -> c.getAlias().equalsIgnoreCase(text));
	}

	/**
	 * The truststore result is combined with the keystore result by a non-short-circuit &=, so the
	 * keystore save runs even when the truststore save failed. The panel is marked clean even
	 * after a failure.
	 */
	private void onSave() {
		boolean succeeded = saveTruststoreCertificates();
		succeeded &= saveKeyStoreCertificates();

		if(succeeded){
			JOptionPane.showMessageDialog(m_Owner, 
					AdmText.L_SETTINGS_SAVED + "\n" + AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
		} else {
			JOptionPane.showMessageDialog(m_Owner, 
					AdmText.MSG_FAILED_SAVING_CERTIFICATES, AdmText.L_ERROR, JOptionPane.ERROR_MESSAGE);
		}
		setClean();
	}	

	/**
	 * Inserts only certificates without a stored ID and writes back the ID the proxy returns, so a
	 * later save does not insert them again. A failed insert is logged and the loop goes on with
	 * the next certificate.
	 */
	private boolean saveTruststoreCertificates() {
		boolean succeeded = true;
		for (CCertificate cert : ((CertificateModel) m_TruststoreCertificates.getModel()).getCertificates()) {
			try {
				if (cert.getCertificate().getCertificateID() <= 0) {
					int id = m_BaseProxy.insertCertificate(cert);
					cert.getCertificate().setCertificateID(id);
					cert.getCertificate().setClean();
				}
			} catch (Exception e) {
				succeeded = false;
				RxLogWriter.LOG.error("Failed to insert or update certificate.", e);
			}
		}
		try {
			// All queued IDs go in one call. The queue is cleared only when that call returns, so
			// after a failure the same IDs are sent again on the next save.
			int deleted = m_BaseProxy.deleteCertificates(m_DeletedCertificates);
			RxLogWriter.LOG.info("Deleted " + deleted + " out of " + m_DeletedCertificates.size() + " certificates.");
			m_DeletedCertificates.clear();
		} catch (Exception e) {
			succeeded = false;
			RxLogWriter.LOG.error("Failed to delete deleted certificates.", e);
		}
		return succeeded;
	}

	/**
	 * Inserts unsaved entries (ID <= 0) and copies the stored result back into each one, then
	 * deletes the queued entries. The AtomicBoolean gives the lambdas a flag they can change,
	 * which a local boolean would not allow.
	 */
	private boolean saveKeyStoreCertificates() {
		AtomicBoolean succeeded = new AtomicBoolean(true);
		m_keystoreCertificateModel.getKeystoreEntries().stream().filter(cKeystoreEntry -> cKeystoreEntry.getKeystoreEntry().getEntryID() <= 0).forEach(cKeystoreEntry -> {
			try {
				CKeyStoreEntry updatedEntry = m_BaseProxy.insertKeystoreEntry(cKeystoreEntry);
				cKeystoreEntry.updateContents(updatedEntry);
			} catch (RemoteException | SQLException | NoSuchAlgorithmException | InvalidKeySpecException | RomexisKeyStoreException e) {
				RxLogWriter.LOG.error("Failed to insert KeyStore certificate.", e);
				succeeded.set(false);
			}
		});
		m_deletedKeyStoreEntries.forEach(cKeyStoreEntry -> {
			try {
				m_BaseProxy.deleteKeyStoreEntry(cKeyStoreEntry);
			} catch (RemoteException | SQLException e) {
				RxLogWriter.LOG.error("Failed to delete deleted KeyStore certificate.", e);
				succeeded.set(false);
			}
		});

		// Unlike the truststore queue, this one is cleared even if some deletes failed, so those
		// entries are not retried.
		m_deletedKeyStoreEntries.clear();
		return succeeded.get();
	}
	
	/**
	 * Replaces both working copies with the stored state and drops both deletion queues.
	 */
	private void onRestore() {
		restoreTruststoreCertificates();
		restoreKeyStoreCertificates();

		setClean();
	}

	/**
	 * Queries the proxy with a template that sets only the truststore type. If the query fails, it
	 * is logged and the list is still cleared, leaving it empty.
	 */
	private void restoreTruststoreCertificates() {
		Certificate qcert = new Certificate();
		qcert.setCertificateType(CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
		LinkedList<CCertificate> tsCerts = null;

		try {
			tsCerts = m_BaseProxy.selectCertificate(qcert);
		} catch (Exception e) {
			RxLogWriter.LOG.info("Failed to load certificates from database.");
		}

		m_DeletedCertificates.clear();
		((CertificateModel) m_TruststoreCertificates.getModel()).clearElements();
		if (tsCerts != null) {
			for (CCertificate cert : tsCerts) {
				((CertificateModel) m_TruststoreCertificates.getModel()).addCertificate(cert.getCertificate());
			}
		}
	}

	/**
	 * On a load error this returns before clearing, so the current list and the deletion queue are
	 * kept. A null result with no error leaves an empty list.
	 */
	private void restoreKeyStoreCertificates() {		
		List<CKeyStoreEntry> keystoreEntries = null;
		try {
			keystoreEntries = m_BaseProxy.getKeysStoreEntries();
		} catch (RemoteException | SQLException e1) {
			RxLogWriter.LOG.error("Failed to load keystore certificates from database", e1);
			return;
		}

		m_deletedKeyStoreEntries.clear();
		m_keystoreCertificateModel.clearElements();
		if(keystoreEntries != null){
			keystoreEntries.forEach(entry -> m_keystoreCertificateModel.addKeyStoreEntry(entry));
		}
	}

	/**
	 * Every element must be an X509Certificate; the first one that is not stops the conversion
	 * with IllegalArgumentException. Order follows the input, so the chain order is kept.
	 */
	private List<Certificate> toRxKeyStoreCertificates(List<java.security.cert.Certificate> certs) throws IllegalArgumentException, java.security.cert.CertificateEncodingException {
		ArrayList<Certificate> certificates = new ArrayList<>();
		for(java.security.cert.Certificate certificate : certs){
			if(!(certificate instanceof X509Certificate)){
				throw new IllegalArgumentException("Certificate is not intance of X509Certificate");
			}
			certificates.add(CertificateTools.toRxCertificate((X509Certificate)certificate, CCertificate.CERTIFICATE_TYPE_KEYSTORE));
		}
		return certificates;
	}

	private boolean confirmDelete(){		
		return JOptionPane.showConfirmDialog(m_Owner, 
				ResBase.MSG_CONFIRM_CERTIFICATE_DELETE, ResBase.L_CONFIRM_CERTIFICATE_DELETE, 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE ) == JOptionPane.OK_OPTION; 
	}

	/**
	 * List model over truststore certificates; each Certificate is wrapped in a new CCertificate
	 * when added, and the list shows each wrapper's toString.
	 */
	private class CertificateModel extends AbstractListModel<String>{		
		private List<CCertificate> certificates = new LinkedList<>();

		public CertificateModel() {

		}

		public List<CCertificate> getCertificates(){
			return certificates;
		}

		/**
		 * Fires one removal event covering the old range, for example 0..2 for three items. An
		 * empty list fires nothing.
		 */
		public void clearElements(){
			int size = certificates.size();
			certificates.clear();
			if(size > 0){
				fireIntervalRemoved(this, 0, size - 1);
			}
		}

		public void addCertificate(Certificate certificate){
			if(certificates == null){
				certificates = new LinkedList<>();
			}

			if(certificate != null){
				certificates.add(new CCertificate(certificate));
			}
			fireIntervalAdded(this, certificates.size() -1, certificates.size());
		}

		/**
		 * Looks the item up with indexOf, so removal depends on how CCertificate defines equals;
		 * an item not found is ignored and no event fires.
		 */
		public void removeCertificate(CCertificate certificate){
			if(certificates == null){
				return;
			}

			int index = certificates.indexOf(certificate);
			if(index<0){
				return;
			}else{
				certificates.remove(index);
			}
			fireIntervalRemoved(this, index, index);
		}

		/**
		 * Returns null for any index out of range, including -1 from an empty selection, which the
		 * remove action relies on.
		 */
		public CCertificate getCertificateAt(int index){
			if(certificates != null && index >= 0 && index < certificates.size()){
				return certificates.get(index);
			}
			return null;
		}

		@Override
		public int getSize(){
			if(certificates == null){
				return 0;
			}
			return certificates.size();
		}

		@Override
		public String getElementAt(int index) {
			if(certificates == null){
				return null;
			}
			return certificates.get(index).toString();
		}		
	}

	/**
	 * List model over keystore entries, displaying each entry by its alias.
	 */
	private class KeyStoreCertificateModel extends AbstractListModel<String>{
		
		private final List<CKeyStoreEntry> m_keystoreEntries = new ArrayList<>();

		@Override
		public int getSize() {
			return m_keystoreEntries.size();
		}

		public void clearElements(){
			int size = m_keystoreEntries.size();
			m_keystoreEntries.clear();
			if(size > 0){
				fireIntervalRemoved(this, 0, size - 1);
			}
		}

		@Override
		public String getElementAt(int index) {			
			// An index past the end gives null instead of an exception.
			return m_keystoreEntries.size() > index ? m_keystoreEntries.get(index).getAlias() : null;
		}

		/**
		 * Returns the live backing list, so callers that change it bypass the model's change
		 * events.
		 */
		public List<CKeyStoreEntry> getKeystoreEntries() {
			return m_keystoreEntries == null ? new ArrayList<CKeyStoreEntry>() : m_keystoreEntries;
		}

		public void addKeyStoreEntry(CKeyStoreEntry entry) {
			if(entry != null){
				m_keystoreEntries.add(entry);
			}
			fireIntervalAdded(this, m_keystoreEntries.size() - 1, m_keystoreEntries.size() );
		}

		public void removeKeyStoreEntry(CKeyStoreEntry keystoreEntry) {
			int index = m_keystoreEntries.indexOf(keystoreEntry);
			if(index<0){
				return;
			}else{
				m_keystoreEntries.remove(index);
			}
			fireIntervalRemoved(this, index, index);		
		}

		/**
		 * Guards both ends of the range, which covers -1 from getSelectedIndex and from
		 * locationToIndex.
		 */
		public CKeyStoreEntry getKeyStoreEntryAt(int index) {
			if(index < 0){
				return null;
			}
			return m_keystoreEntries.size() > index ? m_keystoreEntries.get(index) : null;
		}				
	}
	
	@Override
	public boolean isDirty() {
		if(super.isDirty()) {
			return true;
		}
		return m_isDirty;
	}
	
	@Override
	public void setClean() {
		super.setClean();
		m_isDirty = false;
	}
}
