/*
 * Builds an admin panel for HL7 settings: the sending facility, the XDS, PIX over HL7v2, PIX over
 * HL7v3 and ORM sections, and two lists of receiving facilities and identifier domains. Showing
 * the panel queues onRestore, which loads every control from RxSettings and refetches both lists.
 * Save, or answering Yes when a dirty panel is hidden, runs validateInputsBeforeSave and then
 * onSave, which writes changed values through DbTools. Each section's enable control has an item
 * listener that switches its dependent fields on or off, and the restore methods set those enabled
 * states directly as well. The two inner list models read the shared m_CRFList and m_CIDList live,
 * and identifier domain changes go to the HL7 proxy before the local list is touched.
 */
package renvitec.admin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.tools.SettingsFieldValidator;
import belsatec.types.ValidationException;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CReceivingFacility;
import ralradex.types.RxSettings;
import ralradex.typesg.ReceivingFacility;

import romexis_lib_hl7.iserver.IHL7Proxy;

import types.CIdentifierDomain;

/**
 * Uses the inherited isDirty, setClean and m_Fields from RxPanel. Every Swing field below is
 * created during construction, so they are all non-null once the constructor returns, while the
 * two data lists stay null until the first fetch.
 */
public class Hl7SettingsPanel extends RxPanel
{
	/**
	 * Parent frame for the receiving facility and identifier domain dialogs.
	 */
	private Frame m_Owner;
	/**
	 * Used to load and remove receiving facilities and as the target of every DbTools global
	 * setting write.
	 */
	private IBaseProxy m_BaseProxy;
	/**
	 * Loads, inserts, updates and deletes identifier domains; a false return and a thrown
	 * exception both end in the same warning dialog.
	 */
	private IHL7Proxy m_Hl7Proxy;
	/**
	 * Read directly by RFListModel, so row i of m_FacilityList is element i here, which
	 * getSelectedFacility and onEditFacility rely on; RFListModel treats null as an empty list.
	 */
	private ArrayList<CReceivingFacility> m_CRFList;
	/**
	 * Read directly by IDListModel and changed after loading only through its addElement,
	 * updateElement and removeElement helpers.
	 */
	private ArrayList<CIdentifierDomain> m_CIDList;
	
	/**
	 * Left-column and right-column sections, kept so onSave can clear and equalize their sizes
	 * again after saving.
	 */
	JComponent[] m_PanelsL;
	JComponent[] m_PanelsR;

	//General
	private RxTextField m_SendingFacilityNamespaceID;
	private RxTextField m_SendingFacilityUniversalID;
	private JLabel m_SendingFacilityUIDWarning;
	private JLabel m_SendingFacilityNamespaceIDWarning;
	private JButton m_ButtonAddFacility;
	private JButton m_ButtonEditFacility;
	private JButton m_ButtonDeleteFacility;
	/**
	 * Shows formatted strings only; the selected index is the way back to the matching
	 * CReceivingFacility in m_CRFList.
	 */
	private JList<String> m_FacilityList;
	
	private JButton m_ButtonAddIdentifierDomain;
	private JButton m_ButtonEditIdentifierDomain;
	private JButton m_ButtonDeleteIdentifierDomain;
	/**
	 * Holds the domain objects themselves, so getSelectedValue returns the CIdentifierDomain to
	 * edit or delete.
	 */
	private JList<CIdentifierDomain> m_IdentifierDomainList;

	//XDS
	private JCheckBox m_EnableXDSServer;
	private JCheckBox m_EnableXDSServerTLS;
	private JCheckBox m_AllowedOnlyXDS;

    private JLabel m_HomeCommunityIDLabel;
	private RxTextField m_HomeCommunityIDField;
    private JLabel m_RepositoryUniqueIDLabel;
	private RxTextField m_RepositoryUniqueIDField;

	private JLabel m_XDSPathLabel;
	/**
	 * Read-only fixed paths that are shown and greyed with the XDS checkbox; no save method writes
	 * them.
	 */
	private RxTextField m_XDSServerPathIti18;
	private RxTextField m_XDSServerPathIti43;
	private RxTextField m_XDSServerPathRad69;

	/**
	 * Whole-number port entry limited to 0 through 65535; it is saved only while XDS is selected
	 * and only when the value is above zero.
	 */
	private RxTextField m_XDSServerPort;
	private JLabel m_XDSServerPortLabel;
	private JLabel m_XDSServerPortWarning;


	//PIX/PDQ using HL7v2
	private JCheckBox m_EnablePIXTLS;
	/**
	 * The three PIX modes are each persisted under their own key as 1 or 0, not as a single mode
	 * value.
	 */
	private JRadioButton m_PIXDisabled;
	private JCheckBox m_AllowedOnlyPIX;
	private JRadioButton m_EnablePIXIdentitySource;
	private JRadioButton m_EnablePIXServer;
	
	private RxTextField m_PIXServerPort;
	private JLabel m_PIXServerPortWarning;
	private JLabel m_PIXServerPortLabel;

	//PIX/PDQ using HL7v3
	private JCheckBox m_EnablePIXv3TLS;
	private JRadioButton m_PIXv3Disabled;
	private JCheckBox m_AllowedOnlyPIXv3;
	private JRadioButton m_EnablePIXv3IdentitySource;
	/**
	 * Gates the v3 allowed-only box, port and path fields, and whether the v3 port is validated.
	 */
	private JRadioButton m_EnableV3Server;
	
	private RxTextField m_PIXv3ServerPort;
	private RxTextField m_PIXv3ServerPath;
	private JLabel m_PIXv3ServerPortWarning;
	private JLabel m_PIXv3ServerPortLabel;
    private JLabel m_PIXv3ServerPathLabel;

	//ORM
	private JCheckBox m_EnableORMTLS;
	/**
	 * Its enabled state, not its selected state, decides whether the other ORM values are
	 * validated and saved.
	 */
	private JCheckBox m_EnableORMServer;
	private JCheckBox m_AllowedOnlyORM;
	private RxTextField m_ORMServerPort;
	private JLabel m_ORMServerPortLabel;

	
	//{{{ constructor
	public Hl7SettingsPanel(Frame owner, IBaseProxy baseProxy, IHL7Proxy hl7Proxy)
	{
		super(BoxLayout.Y_AXIS, null);
		m_BaseProxy = baseProxy;
		m_Hl7Proxy = hl7Proxy;
		m_Owner = owner;
		// All controls must exist before the panel can be shown, because the onRestore queued by
		// setVisible(true) writes into every one of them.
		init(owner, baseProxy);
	}
	

	/**
	 * Assigns the base proxy and owner again and then builds the UI; m_Hl7Proxy is set only in the
	 * constructor.
	 */
	private void init(Frame owner, IBaseProxy baseProxy)
	{
		m_BaseProxy = baseProxy;
		m_Owner = owner;
		create_GUI();
	}



	/**
	 * Showing queues onRestore with invokeLater, so the fields reload after the current event has
	 * been handled. Hiding a dirty panel first calls setClean and then asks whether to save, so
	 * the question is asked once for that set of edits. On No the edits stay unsaved, and the next
	 * show reloads stored values anyway. On Yes, a ValidationException shows its message and
	 * returns before super.setVisible, so this call does not hide the panel; otherwise onSave runs
	 * and the panel is hidden.
	 */
	@Override
	public void setVisible(boolean aFlag)
	{
		if (aFlag)
		{
			Runnable lthread = new Runnable()
			{
				@Override
				public void run()
				{
					onRestore();
				}
			};
			SwingUtilities.invokeLater(lthread);
		} else
			if (isDirty())
			{
				setClean();
				int ret = JOptionPane.showConfirmDialog(this, AdmText.Q_SAVE_SETTINGS,
				        AdmText.L_TITLE_HL7_SETTINGS,
				        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (ret == JOptionPane.YES_OPTION)
				{
					try {
						validateInputsBeforeSave();
					} catch (ValidationException ex) {
						RxLogWriter.LOG.debug(ex.toString());
						JOptionPane.showMessageDialog(null, ex.getMessage());
						return;
					}
					onSave();
				}
			}


		super.setVisible(aFlag);
	}
	
	/**
	 * Replaces m_CRFList with the proxy's result and installs a new RFListModel, because that
	 * model fires no change events and a fresh model is how the list learns of new data. The last
	 * row is selected; for example, three facilities select index 2. A null result becomes an
	 * empty list and the old model is kept, and since that model reads m_CRFList live it then
	 * reports size 0. Any Throwable is logged and also leaves an empty list.
	 */
	private void fetchReceivingFacilities()
	{
		try
		{
			m_CRFList = m_BaseProxy.selectReceivingFacilities();
			if (m_CRFList == null)
			{
				m_CRFList = (new ArrayList<>());
				return;
			}
			
			m_FacilityList.setModel(new RFListModel());
			int size = m_CRFList.size();
			m_FacilityList.setSelectedIndex(size - 1);
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.error("HL7SettingsPanel: Failed to get Receiving Facilities", e);
			m_CRFList = new ArrayList<>();
		}
	}
	
	/**
	 * Mirrors fetchReceivingFacilities for identifier domains. It catches Exception rather than
	 * Throwable, so an Error reaches onRestore uncaught.
	 */
	private void fetchIdentifierDomains() {
		try
		{
			m_CIDList = m_Hl7Proxy.getIdentifierDomains();
			if (m_CIDList == null)
			{
				m_CIDList = (new ArrayList<>());
				return;
			}
			
			m_IdentifierDomainList.setModel(new IDListModel());
			int size = m_CIDList.size();
			m_IdentifierDomainList.setSelectedIndex(size - 1);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("HL7SettingsPanel: Failed to get Identifier Domains", e);
			m_CIDList = new ArrayList<>();
		}
	}
	

	private void create_GUI()
	{
		// Builds the sections in this order. createGeneralPanel calls createButtons partway
		// through, so all six list buttons exist before they are placed.
		m_PanelsL = new JComponent[] {
				createGeneralPanel(),
				createXDSPanel(),
				createPIXPanel(),
				createPIXv3Panel()
				};
		m_PanelsR = new JComponent[] {
				createORMPanel()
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
		
		// The sections scroll vertically only, so a narrow window squeezes them instead of showing
		// a horizontal bar.
		JScrollPane scrollPane = new JScrollPane(
			    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setViewportView(fullPanel);
		add(scrollPane);
		LayoutTools.makeSameSize(m_PanelsL, (short) 1);
		LayoutTools.makeSameSize(m_PanelsR, (short) 1);
		
		addButtonPanel();

		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
        // These controls go into the inherited m_Fields. The Disabled and identity-source radios,
        // the XDS allowed-only box and the read-only path fields are not listed here.
        JComponent[] fields = {
    			m_SendingFacilityNamespaceID,
    			m_SendingFacilityUniversalID,
    			m_EnableXDSServerTLS,
    			m_EnableXDSServer,
    			m_XDSServerPort,
    			m_HomeCommunityIDField,
    			m_RepositoryUniqueIDField,
    			m_EnablePIXTLS,
    			m_EnablePIXServer,
    			m_AllowedOnlyPIX,
    			m_PIXServerPort,
    			m_EnablePIXv3TLS,
    			m_EnableV3Server,
    			m_AllowedOnlyPIXv3,
    			m_PIXv3ServerPort,
    			m_EnableORMTLS,
    			m_EnableORMServer,
    			m_AllowedOnlyORM,
    			m_ORMServerPort
        	};
        m_Fields = fields;
	}
	
	/**
	 * Builds the two sending facility inputs, which are capped at 250 characters, and their two
	 * warning labels, which start hidden. It then adds the facility list and the identifier domain
	 * list, each with its Add, Edit and Delete buttons, under one titled border.
	 */
	private JPanel createGeneralPanel()
	{
		JPanel generalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel facilityPanel;
		m_SendingFacilityNamespaceID = new RxTextField(32);
		String namespaceIDLabel = AdmText.L_FACILITY_NAMESPACE;
		m_SendingFacilityUniversalID = new RxTextField(32);
		String universalIDLabel = AdmText.L_FACILITY_UNIVERSALID;
		m_SendingFacilityNamespaceID.setMaxLength(250);
		m_SendingFacilityUniversalID.setMaxLength(250);
		
		JTextField[] sendingFacilityFields = {m_SendingFacilityNamespaceID, m_SendingFacilityUniversalID};
		String[] sendingFacilityLabels = {namespaceIDLabel, universalIDLabel};
		facilityPanel = PanelFactory.createInputPanel
				(sendingFacilityLabels, sendingFacilityFields, null);
		generalPanel.add(facilityPanel);
		
		m_SendingFacilityUIDWarning = new JLabel(AdmText.L_FACILITY_UNIVERSALID_INVALID);
		m_SendingFacilityUIDWarning.setVisible(false);
		m_SendingFacilityNamespaceIDWarning = new JLabel(AdmText.L_FACILITY_NAMESPACE_INVALID);
		m_SendingFacilityNamespaceIDWarning.setVisible(false);
		generalPanel.add(m_SendingFacilityUIDWarning);
		generalPanel.add(m_SendingFacilityNamespaceIDWarning);
		// The model is made while m_CRFList is still null, so it reports an empty list until
		// fetchReceivingFacilities installs a populated one.
		m_FacilityList = new JList<>(new RFListModel());
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(m_FacilityList);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		LayoutTools.setComponentSize(sp, 500, 150);
		sp.setBorder(BorderFactory.createTitledBorder(AdmText.L_OTHER_FACILITIES));
		generalPanel.add(sp);
		// Creates both button sets now, including the identifier domain buttons that are placed
		// further down in this method.
		createButtons();
		JComponent[] buttons = {m_ButtonAddFacility, m_ButtonEditFacility, m_ButtonDeleteFacility};
		JPanel panel =  PanelFactory.createButtonPanel(buttons, false);
		generalPanel.add(panel);

		m_IdentifierDomainList = new JList<>(new IDListModel());
		JScrollPane idsp = new JScrollPane();
		idsp.getViewport().add(m_IdentifierDomainList);
		idsp.setAlignmentY(Component.TOP_ALIGNMENT);
		idsp.setAlignmentX(Component.LEFT_ALIGNMENT);
		LayoutTools.setComponentSize(idsp, 500, 150);
		idsp.setBorder(BorderFactory.createTitledBorder(AdmText.L_IDENTIFIER_DOMAINS));		
		generalPanel.add(idsp);
		
		JComponent[] idbuttons = {m_ButtonAddIdentifierDomain, m_ButtonEditIdentifierDomain, m_ButtonDeleteIdentifierDomain};
		JPanel idButtonPanel = PanelFactory.createButtonPanel(idbuttons, false);
		generalPanel.add(idButtonPanel);
		
		generalPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_TITLE_HL7_GENERAL));
		return generalPanel; 
	}
	
	/**
	 * Wraps each list operation in an AbstractAction whose label comes from RxText and whose
	 * handler is the matching onAdd, onEdit or onDelete method. The facility list and the
	 * identifier domain list share the same three labels.
	 */
	private void createButtons()
	{
		AbstractAction action = new AbstractAction(RxText.L_ADD)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddFacility();
			}
		};
		m_ButtonAddFacility = new JButton(action);

		action = new AbstractAction(RxText.L_EDIT)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onEditFacility();
			}
		};
		m_ButtonEditFacility = new JButton(action);

		action = new AbstractAction(RxText.L_DELETE)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDeleteFacility();
			}
		};
		m_ButtonDeleteFacility = new JButton(action);
		
		action = new AbstractAction(RxText.L_ADD)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddIdentifierDomain();
			}
		};
		m_ButtonAddIdentifierDomain = new JButton(action);
		
		action = new AbstractAction(RxText.L_EDIT)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onEditIdentifierDomain();
			}
		};
		m_ButtonEditIdentifierDomain = new JButton(action);
		
		action = new AbstractAction(RxText.L_DELETE)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDeleteIdentifierDomain();
			}
		};
		m_ButtonDeleteIdentifierDomain = new JButton(action);
	}
	
	
	/**
	 * Opens the facility dialog with no facility to create a new one. Only a return value of 0
	 * together with a non-null edited facility changes anything: the facility is appended, the
	 * model is rebuilt and the new last row is selected. This method makes no proxy call itself;
	 * the dialog is given m_BaseProxy.
	 */
	protected void onAddFacility()
	{
		IheEditReceivingFacilitiesDlg recFacDlg =
				new IheEditReceivingFacilitiesDlg(m_Owner, AdmText.L_OTHER_FACILITY, m_ButtonAddFacility, null, m_BaseProxy);
		recFacDlg.setVisible(true);
		
		if (recFacDlg.getReturnValue() == 0)
		{
			CReceivingFacility crf = recFacDlg.getEditedCRF();
			if (crf != null)
			{
				m_CRFList.add(crf);
				m_FacilityList.setModel(new RFListModel());
				int size = m_CRFList.size();
				m_FacilityList.setSelectedIndex(size - 1);
			}
		}

	}
	
	/**
	 * Does nothing without a selection. After the dialog returns 0 with a non-null result, the
	 * facility in the selected slot of m_CRFList is replaced, the model is rebuilt so the row text
	 * refreshes, and the same row is selected again.
	 */
	protected void onEditFacility()
	{
		CReceivingFacility crf = getSelectedFacility();
		if (crf != null)
		{
			IheEditReceivingFacilitiesDlg recFacDlg =
					new IheEditReceivingFacilitiesDlg(m_Owner, AdmText.L_OTHER_FACILITY, m_ButtonAddFacility, crf, m_BaseProxy);
			recFacDlg.setVisible(true);
			if (recFacDlg.getReturnValue() == 0)
			{
				CReceivingFacility editedCRF = recFacDlg.getEditedCRF();
				if (editedCRF != null)
				{
					// The index is read after the dialog closes and is used both to overwrite the
					// list entry and to restore the selection.
					int index = m_FacilityList.getSelectedIndex();
					m_CRFList.set(index, editedCRF);
					m_FacilityList.setModel(new RFListModel());
					m_FacilityList.setSelectedIndex(index);
				}
			}
		}

	}
	
	/**
	 * Asks for confirmation with the facility's namespace ID as the dialog title. The server
	 * removal runs first, and the local list and model change only if it does not throw. A failure
	 * shows the exception text and leaves the list unchanged.
	 */
	protected void onDeleteFacility()
	{
		CReceivingFacility crf = getSelectedFacility();
		if (crf != null)
		{
			String title = crf.getReceivingFacility().getNamespaceID();
			
			int opt = JOptionPane.showConfirmDialog(this, AdmText.L_CONFIRM_DELETE_FACILITY,
						title, JOptionPane.YES_NO_OPTION);
			if (opt == JOptionPane.YES_OPTION)
			{
				try
				{
					m_BaseProxy.removeReceivingFacility(crf);
					// Removes the first element that equals the selected facility, not an element
					// picked by index.
					m_CRFList.remove(crf);
					m_FacilityList.setModel(new RFListModel());
				}
				catch (Throwable e)
				{
					JOptionPane.showMessageDialog(this, AdmText.L_FAILED_DELETE_FACILITY + "\n" + e,
						title, JOptionPane.WARNING_MESSAGE);
				}
			}
		}

	}
	
	/**
	 * Opens the dialog with no domain to create a new one. On return value 0 the domain is
	 * inserted through the HL7 proxy. Only a true result adds it to the list model, and a false
	 * result or an exception shows the same E_NEW_IDENTIFIER_DOMAIN warning.
	 */
	protected void onAddIdentifierDomain()
	{
		IheEditIdentifierDomainDlg idDomDlg = new IheEditIdentifierDomainDlg(m_Owner, AdmText.T_IDENTIFIER_DOMAIN, m_ButtonAddIdentifierDomain, null);
		idDomDlg.setVisible(true);
		
		if (idDomDlg.getReturnValue() == 0)
		{
			String	title = AdmText.T_IDENTIFIER_DOMAIN;
			try
			{
				if (m_Hl7Proxy.insertIdentifierDomain(idDomDlg.getIdentifierDomain().getIdentifierDomain()) == false) 
				{
					JOptionPane.showMessageDialog(this, AdmText.E_NEW_IDENTIFIER_DOMAIN, title,
					JOptionPane.WARNING_MESSAGE);
				} else  {
					IDListModel idlm = (IDListModel) m_IdentifierDomainList.getModel();
					idlm.addElement(idDomDlg.getIdentifierDomain());
				}
			} 
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, AdmText.E_NEW_IDENTIFIER_DOMAIN, title,
					JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/**
	 * Passes the selected domain to the dialog. On return value 0 it sends both the original and
	 * the edited domain to updateIdentifierDomain. On true, updateElement replaces the local entry
	 * whose identifier ID matches the edited domain; a false result or an exception shows the
	 * update warning.
	 */
	protected void onEditIdentifierDomain()
	{
		IheEditIdentifierDomainDlg idDomDlg = new IheEditIdentifierDomainDlg(m_Owner, AdmText.T_IDENTIFIER_DOMAIN, m_ButtonEditIdentifierDomain, m_IdentifierDomainList.getSelectedValue());
		idDomDlg.setVisible(true);
		
		if (idDomDlg.getReturnValue() == 0)
		{
			String	title = AdmText.T_IDENTIFIER_DOMAIN;
			try
			{
				if (m_Hl7Proxy.updateIdentifierDomain(idDomDlg.getOrigIdentifierDomain().getIdentifierDomain(), idDomDlg.getIdentifierDomain().getIdentifierDomain()) == false) 
				{
					JOptionPane.showMessageDialog(this, AdmText.E_UPDATE_IDENTIFIER_DOMAIN, title,
					JOptionPane.WARNING_MESSAGE);
				} else  {
					IDListModel idlm = (IDListModel) m_IdentifierDomainList.getModel();
					idlm.updateElement(idDomDlg.getIdentifierDomain());
				}
			} 
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, AdmText.E_UPDATE_IDENTIFIER_DOMAIN, title,
					JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/**
	 * Returns silently when nothing is selected. The confirm text is the delete title followed by
	 * the domain's toString. The local entry is removed only after the proxy returns true.
	 */
	protected void onDeleteIdentifierDomain()
	{
		CIdentifierDomain id = m_IdentifierDomainList.getSelectedValue();
		if (id == null)
			return;
		
		String title = AdmText.T_DELETE_IDENTIFIER_DOMAIN;
		
		int opt = JOptionPane.showConfirmDialog(this, AdmText.T_DELETE_IDENTIFIER_DOMAIN + id.toString(),
		title, JOptionPane.YES_NO_OPTION);
		if (opt == JOptionPane.YES_OPTION)
		{
			try
			{
				if (m_Hl7Proxy.deleteIdentifierDomain(id.getIdentifierDomain()) == false) 
				{
					JOptionPane.showMessageDialog(this, AdmText.E_DELETE_IDENTIFIER_DOMAIN,title,
						JOptionPane.WARNING_MESSAGE);
				} else  {
					IDListModel idlm = (IDListModel) m_IdentifierDomainList.getModel();
					idlm.removeElement(id);
				}
			} 
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, AdmText.E_DELETE_IDENTIFIER_DOMAIN, title,
					JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/**
	 * Builds the XDS section: the enable and allowed-only boxes, the home community and repository
	 * ID fields, the read-only service paths, the port and the TLS box. One listener on the enable
	 * box switches all of these, including TLS, unlike the PIX sections, where TLS follows the
	 * Disabled radio.
	 */
	private JPanel createXDSPanel()
	{
		JPanel xdsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_EnableXDSServer = new JCheckBox(AdmText.L_ENABLE_XDS_SERVER);
	    xdsPanel.add(m_EnableXDSServer);

	    m_AllowedOnlyXDS = new JCheckBox(AdmText.L_ALLOWED_ONLY);
	    xdsPanel.add(m_AllowedOnlyXDS);

	    
	    m_HomeCommunityIDField = new RxTextField(32);
	    m_HomeCommunityIDLabel = new JLabel(AdmText.L_HOME_COMMUNITY_ID);
	    m_RepositoryUniqueIDField = new RxTextField(32);
	    m_RepositoryUniqueIDLabel = new JLabel(AdmText.L_REPOSITORY_UNIQUE_ID);
	    m_HomeCommunityIDField.setMaxLength(250);
	    m_RepositoryUniqueIDField.setMaxLength(250);
	    JPanel homePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    homePanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
	    homePanel.add(Box.createHorizontalStrut(6));
	    homePanel.add(m_HomeCommunityIDLabel);
	    homePanel.add(Box.createHorizontalStrut(2));
	    homePanel.add(m_HomeCommunityIDField);
	    
	    JPanel repoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    repoPanel.add(m_RepositoryUniqueIDLabel);
	    repoPanel.add(Box.createHorizontalStrut(2));
		repoPanel.add(m_RepositoryUniqueIDField);
	    
	    xdsPanel.add(homePanel);
	    xdsPanel.add(Box.createVerticalStrut(2));
	    xdsPanel.add(repoPanel);
	    JComponent[] idPanels = {homePanel, repoPanel};
	    // Equalizes the two ID rows so their fields line up even though the labels differ in
	    // length.
	    LayoutTools.makeSameSize(idPanels, (short) 1);
	    
	    m_XDSPathLabel = new JLabel(AdmText.L_XDS_SERVER_PATHS);
	    xdsPanel.add(m_XDSPathLabel);
	    
	    // The three path fields are grey, read-only and prefilled; they only change enabled state
	    // with the XDS box.
	    m_XDSServerPathIti18 = new RxTextField(16);
	    m_XDSServerPathIti18.setEditable(false);
	    m_XDSServerPathIti18.setMaxLength(250);
	    m_XDSServerPathIti18.setBackground(Color.LIGHT_GRAY);
	    m_XDSServerPathIti43 = new RxTextField(16);
	    m_XDSServerPathIti43.setEditable(false);
	    m_XDSServerPathIti43.setMaxLength(250);
	    m_XDSServerPathIti43.setBackground(Color.LIGHT_GRAY);
	    m_XDSServerPathRad69 = new RxTextField(16);
	    m_XDSServerPathRad69.setEditable(false);
	    m_XDSServerPathRad69.setMaxLength(250);
	    m_XDSServerPathRad69.setBackground(Color.LIGHT_GRAY);
	    m_XDSServerPathIti18.setText("/xca/xca-iti18");
	    m_XDSServerPathIti43.setText("/xca/xca-iti43");
	    m_XDSServerPathRad69.setText("/xca/xca-rad69");
	    
	    JTextField[] pathFields = {m_XDSServerPathIti18, m_XDSServerPathIti43, m_XDSServerPathRad69};
	    JPanel pathPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    
		for (JComponent p : pathFields)
		{
			pathPanel.add(p);
			pathPanel.add(PanelFactory.createFillerY());
		}
	    xdsPanel.add(pathPanel);
	    
	    

	    // Whole ports from 0 to 65535 with no decimals. saveServerPortField also rejects 0, so the
	    // lowest port actually stored is 1.
	    m_XDSServerPort = new RxTextField(5, 4);
		m_XDSServerPort.setMinValue(0);
		m_XDSServerPort.setMaxValue(65535);
		m_XDSServerPort.setNumberOfDecimals(0);
		m_XDSServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		m_XDSServerPortWarning = new JLabel(AdmText.L_INVALID_PORT);
		m_XDSServerPortWarning.setVisible(false);

		JPanel portPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		portPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		m_XDSServerPortLabel = new JLabel(AdmText.L_XDS_SERVER_PORT);
		portPanel.add(m_XDSServerPortLabel);
	    portPanel.add(Box.createHorizontalStrut(2));
	    portPanel.add(m_XDSServerPort);
		portPanel.add(Box.createHorizontalStrut(3));
		portPanel.add(m_XDSServerPortWarning);
		xdsPanel.add(portPanel);
		// Adding the warning label a second time moves it out of portPanel, because a Swing
		// component has a single parent, so it shows below the port row.
		xdsPanel.add(m_XDSServerPortWarning);

		m_EnableXDSServerTLS = new JCheckBox(AdmText.L_ENABLE_XDS_SERVEL_TLS);
		xdsPanel.add(m_EnableXDSServerTLS);

		xdsPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_XDS_TITLE));
	    
		/* Listeners */
		m_EnableXDSServer.addItemListener(new ItemListener()
		{
			
			// Item events fire only when the selection really changes, so restoreXDSSettings sets
			// these same enabled states itself. Deselecting also hides the port warning.
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					m_AllowedOnlyXDS.setEnabled(true);
					m_HomeCommunityIDField.setEnabled(true);
					m_HomeCommunityIDLabel.setEnabled(true);
					m_RepositoryUniqueIDField.setEnabled(true);
					m_RepositoryUniqueIDLabel.setEnabled(true);
					
					m_XDSPathLabel.setEnabled(true);
					
					m_XDSServerPathIti18.setEnabled(true);
					m_XDSServerPathIti43.setEnabled(true);
					m_XDSServerPathRad69.setEnabled(true);
					
					m_XDSServerPort.setEnabled(true);
					m_XDSServerPortLabel.setEnabled(true);
					
					m_EnableXDSServerTLS.setEnabled(true);
				}

				else if(e.getStateChange() == ItemEvent.DESELECTED)
				{
					m_AllowedOnlyXDS.setEnabled(false);
					m_HomeCommunityIDField.setEnabled(false);
					m_HomeCommunityIDLabel.setEnabled(false);
					m_RepositoryUniqueIDField.setEnabled(false);
					m_RepositoryUniqueIDLabel.setEnabled(false);
					
					m_XDSPathLabel.setEnabled(false);
					
					m_XDSServerPathIti18.setEnabled(false);
					m_XDSServerPathIti43.setEnabled(false);
					m_XDSServerPathRad69.setEnabled(false);
					
					m_XDSServerPort.setEnabled(false);
					m_XDSServerPortLabel.setEnabled(false);
					m_XDSServerPortWarning.setVisible(false);
					
					m_EnableXDSServerTLS.setEnabled(false);
				}
			}
		});

		return xdsPanel;
	}
	
	/**
	 * Builds the PIX section with three radios: Disabled, which is selected at first, identity
	 * source and server. The server radio's listener switches the allowed-only box and port. The
	 * Disabled radio's listener switches TLS, so TLS is usable in both identity source mode and
	 * server mode.
	 */
	private JPanel createPIXPanel()
	{
		JPanel pixPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_PIXDisabled = new JRadioButton(AdmText.L_DISABLED);
		m_PIXDisabled.setSelected(true);
		m_EnablePIXIdentitySource = new JRadioButton(AdmText.L_ENABLE_PIX_IDENTITY_SOURCE);
		m_EnablePIXServer = new JRadioButton(AdmText.L_ENABLE_PIX_SERVER);
		JRadioButton[] rbuttons = {m_PIXDisabled, m_EnablePIXIdentitySource, m_EnablePIXServer};
		JPanel radioPanel = PanelFactory.createRadioButtonPanel("", rbuttons);
		pixPanel.add(radioPanel);

		m_AllowedOnlyPIX = new JCheckBox(AdmText.L_ALLOWED_ONLY);
		pixPanel.add(m_AllowedOnlyPIX);

		m_PIXServerPort = new RxTextField(5, 4);
		m_PIXServerPort.setMinValue(0);
		m_PIXServerPort.setMaxValue(65535);
		m_PIXServerPort.setNumberOfDecimals(0);
		m_PIXServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		m_PIXServerPortWarning = new JLabel(AdmText.L_INVALID_PORT);
		m_PIXServerPortWarning.setVisible(false);

		JPanel portPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		portPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		m_PIXServerPortLabel = new JLabel(AdmText.L_PIX_SERVER_PORT);
		portPanel.add(m_PIXServerPortLabel);
	    portPanel.add(Box.createHorizontalStrut(2));
	    portPanel.add(m_PIXServerPort);
		portPanel.add(Box.createHorizontalStrut(3));
		portPanel.add(m_PIXServerPortWarning);
		pixPanel.add(portPanel);

		m_EnablePIXTLS = new JCheckBox(AdmText.L_ENABLE_PIX_SERVER_TLS);
		pixPanel.add(m_EnablePIXTLS);

		pixPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_PIX_TITLE));
		
		/* Listeners */
		m_EnablePIXServer.addItemListener(new ItemListener()
		{
			// Enables the allowed-only box and port only in server mode; leaving that mode also
			// hides the port warning.
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					m_AllowedOnlyPIX.setEnabled(true);

					m_PIXServerPort.setEnabled(true);
					m_PIXServerPortLabel.setEnabled(true);
				}

				else if(e.getStateChange() == ItemEvent.DESELECTED)
				{
					m_AllowedOnlyPIX.setEnabled(false);

					m_PIXServerPort.setEnabled(false);
					m_PIXServerPortLabel.setEnabled(false);
					m_PIXServerPortWarning.setVisible(false);
				}
			}
		});

		m_PIXDisabled.addItemListener(new ItemListener()
		{
			// TLS is enabled exactly when Disabled is not selected.
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					m_EnablePIXTLS.setEnabled(false);
				}

				else if(e.getStateChange() == ItemEvent.DESELECTED)
				{
					m_EnablePIXTLS.setEnabled(true);
				}
			}
		});
		
		return pixPanel;
	}
	
	/**
	 * Builds the HL7v3 section on the same pattern as the PIX panel. It adds a fixed, read-only
	 * "/pixv3/pix" path that is enabled only together with the v3 server radio and is never saved.
	 */
	private JPanel createPIXv3Panel()
	{
		JPanel v3Panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_PIXv3Disabled = new JRadioButton(AdmText.L_DISABLED);
		m_PIXv3Disabled.setSelected(true);
		m_EnablePIXv3IdentitySource = new JRadioButton(AdmText.L_ENABLE_PIXV3_IDENTITY_SOURCE);
		m_EnableV3Server = new JRadioButton(AdmText.L_ENABLE_PIXV3_SERVER);
		JRadioButton[] rbuttons = {m_PIXv3Disabled, m_EnablePIXv3IdentitySource, m_EnableV3Server};
		JPanel radioPanel = PanelFactory.createRadioButtonPanel("", rbuttons);
		v3Panel.add(radioPanel);

		m_AllowedOnlyPIXv3 = new JCheckBox(AdmText.L_ALLOWED_ONLY);
		v3Panel.add(m_AllowedOnlyPIXv3);

		m_PIXv3ServerPath = new RxTextField(16);
		m_PIXv3ServerPathLabel = new JLabel(AdmText.L_PIXV3_SERVER_PATH);
		JPanel serverPathPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		serverPathPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		serverPathPanel.add(m_PIXv3ServerPathLabel);
		serverPathPanel.add(Box.createHorizontalStrut(2));
		serverPathPanel.add(m_PIXv3ServerPath);
		m_PIXv3ServerPath.setEditable(false);
		m_PIXv3ServerPath.setBackground(Color.LIGHT_GRAY);
		m_PIXv3ServerPath.setText("/pixv3/pix");
		v3Panel.add(serverPathPanel);
		v3Panel.add(PanelFactory.createFillerY());
		
		m_PIXv3ServerPort = new RxTextField(5, 4);
		m_PIXv3ServerPort.setMinValue(0);
		m_PIXv3ServerPort.setMaxValue(65535);
		m_PIXv3ServerPort.setNumberOfDecimals(0);
		m_PIXv3ServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		m_PIXv3ServerPortWarning = new JLabel(AdmText.L_INVALID_PORT);
		m_PIXv3ServerPortWarning.setVisible(false);
		JPanel portPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		portPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		m_PIXv3ServerPortLabel = new JLabel(AdmText.L_PIXV3_SERVER_PORT);
		portPanel.add(m_PIXv3ServerPortLabel);
	    portPanel.add(Box.createHorizontalStrut(2));
	    portPanel.add(m_PIXv3ServerPort);
		portPanel.add(Box.createHorizontalStrut(3));
		portPanel.add(m_PIXv3ServerPortWarning);
		v3Panel.add(portPanel);

		m_EnablePIXv3TLS = new JCheckBox(AdmText.L_ENABLE_PIXV3_SERVER_TLS);
		v3Panel.add(m_EnablePIXv3TLS);

		v3Panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_PIXV3_TITLE));
		
		/* Listeners */
		m_EnableV3Server.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					m_AllowedOnlyPIXv3.setEnabled(true);
					
					m_PIXv3ServerPort.setEnabled(true);
					m_PIXv3ServerPortLabel.setEnabled(true);

					m_PIXv3ServerPath.setEnabled(true);
					m_PIXv3ServerPathLabel.setEnabled(true);
				}

				else if(e.getStateChange() == ItemEvent.DESELECTED)
				{
					m_AllowedOnlyPIXv3.setEnabled(false);
					
					m_PIXv3ServerPort.setEnabled(false);
					m_PIXv3ServerPortLabel.setEnabled(false);

					m_PIXv3ServerPath.setEnabled(false);
					m_PIXv3ServerPathLabel.setEnabled(false);
					m_PIXv3ServerPortWarning.setVisible(false);
				}
			}
		});

		m_PIXv3Disabled.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					m_EnablePIXv3TLS.setEnabled(false);
				}

				else if(e.getStateChange() == ItemEvent.DESELECTED)
				{
					m_EnablePIXv3TLS.setEnabled(true);
				}
			}
		});
		
		return v3Panel;
	}
	
	/**
	 * Builds the ORM section, in which the single enable box switches the allowed-only box, the
	 * port and TLS. Unlike the other sections, the ORM port has no warning label.
	 */
	private JPanel createORMPanel()
	{
		JPanel ormPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_EnableORMServer = new JCheckBox(AdmText.L_ENABLE_ORM);
		ormPanel.add(m_EnableORMServer);

		m_AllowedOnlyORM = new JCheckBox(AdmText.L_ALLOWED_ONLY);
		ormPanel.add(m_AllowedOnlyORM);

		m_ORMServerPort = new RxTextField(5, 4);
		m_ORMServerPort.setMinValue(0);
		m_ORMServerPort.setMaxValue(65535);
		m_ORMServerPort.setNumberOfDecimals(0);
		m_ORMServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		JPanel portPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		portPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		m_ORMServerPortLabel = new JLabel(AdmText.L_ORM_SERVER_PORT);
		portPanel.add(m_ORMServerPortLabel);
		portPanel.add(Box.createHorizontalStrut(2));
	    portPanel.add(m_ORMServerPort);
		ormPanel.add(portPanel);

		m_EnableORMTLS = new JCheckBox(AdmText.L_ENABLE_ORM_SERVER_TLS);
		ormPanel.add(m_EnableORMTLS);
		ormPanel.setBorder(BorderFactory.createTitledBorder("ORM"));
		
		/* Listeners */
		m_EnableORMServer.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					m_AllowedOnlyORM.setEnabled(true);
					m_ORMServerPort.setEnabled(true);
					m_ORMServerPortLabel.setEnabled(true);
					m_EnableORMTLS.setEnabled(true);
				}

				else if(e.getStateChange() == ItemEvent.DESELECTED)
				{
					m_AllowedOnlyORM.setEnabled(false);
					m_ORMServerPort.setEnabled(false);
					m_ORMServerPortLabel.setEnabled(false);
					m_EnableORMTLS.setEnabled(false);
				}
			}
		});
		
		return ormPanel;
	}	

	/**
	 * Strips whitespace at the start of the string only. For example, "  LAB " becomes "LAB ",
	 * with the trailing space kept.
	 */
	private String removeLeadingWhitespaces(String s)
	{
       String regex = "^\\s+";

       return s.replaceAll(regex, "");
    }
	
    /*
     * Validates mandatory fields if their respective radiobuttons are
     * selected or not selected, then throws ValidationException containing
     * problematic field's name.
     */
    private void validateInputsBeforeSave() throws ValidationException
    {
    	// The first validator that throws ends this method, so only the first bad field is
    	// reported. The order is namespace ID, universal ID, then the fields of each selected
    	// section.
    	SettingsFieldValidator.validateNamespaceID(
    			m_SendingFacilityNamespaceID.getText(),
    			AdmText.L_NAMESPACE_ID);
    	
    	SettingsFieldValidator.validateUID(
    			m_SendingFacilityUniversalID.getText(),
    			AdmText.L_UNIVERSAL_ID);
    	
    	// Checks XDS values only when XDS is selected, the same condition saveXDSSettings uses
    	// before writing them.
    	if(m_EnableXDSServer.isSelected())
    	{
    		SettingsFieldValidator.validateUID(
    				m_HomeCommunityIDField.getText(),
    				AdmText.L_HOME_COMMUNITY_ID);
    		
    		SettingsFieldValidator.validateUID(
    				m_RepositoryUniqueIDField.getText(),
    				AdmText.L_REPOSITORY_UNIQUE_ID);
    		
    		SettingsFieldValidator.validatePort(
    				m_XDSServerPort.getText(),
    				AdmText.L_XDS_SERVER_PORT);
    	}
    	
    	if(m_EnablePIXServer.isSelected())
    	{
    		SettingsFieldValidator.validatePort(
    				m_PIXServerPort.getText(),
    				AdmText.L_PIX_SERVER_PORT);
    	}
    	 
    	if(m_EnableV3Server.isSelected())
    	{
    		SettingsFieldValidator.validatePort(
    				m_PIXv3ServerPort.getText(),
    				AdmText.L_PIXV3_SERVER_PORT);
    	}
    	 
    	// The ORM check uses isEnabled, the same test saveORMSettings uses, and names the field by
    	// the port label's current text.
    	if(m_EnableORMServer.isEnabled())
    	{
    		SettingsFieldValidator.validatePort(
    				m_ORMServerPort.getText(),
    				m_ORMServerPortLabel.getText());
    	}
    }
	
	/**
	 * Save validates first and saves only if no ValidationException occurs; Restore reloads stored
	 * values without validating or prompting. The vertical glue pushes the button row to the
	 * bottom of the Y-axis layout.
	 */
	private void addButtonPanel()
	{
		Action action =
				new AbstractAction(RxText.L_SAVE)
				{
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try {
							validateInputsBeforeSave();
						} catch (ValidationException ex) {
							RxLogWriter.LOG.debug(ex.toString());
							JOptionPane.showMessageDialog(null, ex.getMessage());
							return;
						}
						onSave();
					}
				};
		JButton buttonSave = new JButton(action);
		
		action =
				new AbstractAction(RxText.L_RESTORE)
				{
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e)
					{
						onRestore();
					}
				};
		JButton buttonRestore = new JButton(action);
		
		
		JButton[] buttons = { buttonSave, buttonRestore };
		JPanel panel = PanelFactory.createButtonPanel(buttons);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		
		add(Box.createVerticalGlue());
		add(panel);
	
	}
	
	/**
	 * Saves the sections in order with no rollback. A failed DbTools write in one section does not
	 * stop the others, because the helpers' results are not checked here. Preferred sizes are then
	 * cleared, so makeSameSize measures the sections again after PIX warning labels may have been
	 * shown or hidden. Finally it confirms the save and calls setClean.
	 */
	private void onSave()
	{
		
		saveXDSSettings();
		savePIXSettings();
		savePIXv3Settings();
		saveORMSettings();
		saveGeneralSettings();

		for (JComponent p: m_PanelsL)
			p.setPreferredSize(null);
		LayoutTools.makeSameSize(m_PanelsL, (short) 1);
		for (JComponent p: m_PanelsR)
			p.setPreferredSize(null);
		LayoutTools.makeSameSize(m_PanelsR, (short) 1);
		
		String message = AdmText.L_SETTINGS_SAVED + "\n" +
				AdmText.L_SETTINGS_SAVED_PLEASE_RESTART;		
		JOptionPane.showMessageDialog(this, message);
		setClean();
	}

	private void saveXDSSettings()
	{
		// General
		saveCheckBox(m_EnableXDSServer, 1250, 0);
		
		// The home community ID is stored with the URN OID prefix
		String withoutUrnOid = m_HomeCommunityIDField.getText();
		m_HomeCommunityIDField.setText("urn:oid:" + m_HomeCommunityIDField.getText() );
		// Only the enable flag is written when XDS is off, so the stored ID, port, TLS and
		// allowed-only values keep their last saved state.
		if (m_EnableXDSServer.isSelected())
		{
			saveTextField(m_HomeCommunityIDField, 1251, null);
			saveTextField(m_RepositoryUniqueIDField, 1252, null);
			saveServerPortField(m_XDSServerPort, 1253, 8888);
			saveCheckBox(m_EnableXDSServerTLS, 1280, 0);
			saveCheckBox(m_AllowedOnlyXDS, 1262, 0);
		}
		// Puts the unprefixed text back whether or not anything was written, so the user never
		// sees the prefix.
		m_HomeCommunityIDField.setText(withoutUrnOid);
	}

	
	private void savePIXSettings()
	{	// General
		// All three radios are compared and written every time, each under its own key as 1 or 0.
		saveRadioButton(m_PIXDisabled, 1265, 0);
		saveRadioButton(m_EnablePIXIdentitySource, 1260, 0);
		saveRadioButton(m_EnablePIXServer, 1254, 0);

		saveCheckBox(m_AllowedOnlyPIX, 1263, 1);

		// Port value and check
		Color color = new Color(128, 0, 0);
		// The port write is tried in every mode, so a valid changed port is stored even when the
		// server radio is off. The warning appears only in server mode and only when the save
		// fails; for example, "abc" parses to nothing, returns false and shows the warning in dark
		// red (128, 0, 0).
		if (!saveServerPortField(m_PIXServerPort, 1255, 52612)
				&& m_EnablePIXServer.isSelected())
		{
			color = new Color(128, 0, 0);
			m_PIXServerPortWarning.setForeground(color);
			m_PIXServerPortWarning.setVisible(true);
		} else
			m_PIXServerPortWarning.setVisible(false);

		// TLS is written only in server mode, so in the other modes its stored value keeps its
		// last saved state.
		if (m_EnablePIXServer.isSelected())
		{
			saveCheckBox(m_EnablePIXTLS, 1281, 0);
		}
	}
	
	/**
	 * Same sequence as savePIXSettings for the HL7v3 keys. The port default of 9092 matches the
	 * one restorePIXv3Settings uses.
	 */
	private void savePIXv3Settings()
	{	// General
		saveRadioButton(m_PIXv3Disabled, 1266, 0);
		saveRadioButton(m_EnablePIXv3IdentitySource, 1261, 0);
		saveRadioButton(m_EnableV3Server, 1256, 0);

		saveCheckBox(m_AllowedOnlyPIXv3, 1264, 1);

		// Port value and check
		if (!saveServerPortField(m_PIXv3ServerPort, 1257, 9092)
				&& m_EnableV3Server.isSelected())
		{
			Color color = new Color(128, 0, 0);
			m_PIXv3ServerPortWarning.setForeground(color);
			m_PIXv3ServerPortWarning.setVisible(true);
		} else
			m_PIXv3ServerPortWarning.setVisible(false);

		if (m_EnableV3Server.isSelected())
		{
			saveCheckBox(m_EnablePIXv3TLS, 1282, 0);
		}

	}

	/**
	 * Always writes the enable flag. The allowed-only box, port and TLS are written only while the
	 * checkbox is enabled, whether or not it is selected.
	 */
	private void saveORMSettings()
	{
		saveCheckBox(m_EnableORMServer, 1267, 0);

		if (m_EnableORMServer.isEnabled())
		{
			saveCheckBox(m_AllowedOnlyORM, 1269, 0);

	        saveServerPortField(m_ORMServerPort, 1268, 7666);

	        saveCheckBox(m_EnableORMTLS, 1283, 0);
		}
	}

	private void saveGeneralSettings()
	{
		// Writes the trimmed text back into the field before saving, so the panel shows exactly
		// what is stored. saveTextField skips empty text, so clearing a field keeps the stored
		// value.
		m_SendingFacilityNamespaceID.setText(removeLeadingWhitespaces(m_SendingFacilityNamespaceID.getText()));
		saveTextField(m_SendingFacilityNamespaceID, 1258, null);
		saveTextField(m_SendingFacilityUniversalID, 1259, null);
	}

	/**
	 * Saves the checkbox state as 1/0 if it differs from the stored value.
	 *
	 * @param checkBox
	 *            The checkBox property that is to be saved to global settings.
	 * @param key
	 *            The settings key in which the property is saved.
	 * @param defaultValue
	 *            The default value of the settings key.
	 */
	private void saveCheckBox(JCheckBox checkBox, Integer key, Integer defaultValue)
	{
		Integer acceptedCheckBoxValue = checkBox.isSelected() ? 1 : 0;
		Integer savedCheckBoxValue = RxSettings.getGN(key, defaultValue);

		// Writes only on change, and the result of replaceGlobalSettingN is not acted on. For
		// example, a selected box with a stored 1 makes no write, while a stored 0 triggers one.
		if(acceptedCheckBoxValue != savedCheckBoxValue)
		{
			if (!DbTools.replaceGlobalSettingN(m_BaseProxy, key, acceptedCheckBoxValue, this))
				; // Do nothing
		}
	}
	
	/**
	 * Saves the radio button state as 1/0 if it differs from the stored value.
	 *
	 * @param radioButton
	 *            The radioButton property that is to be saved to global settings.
	 * @param key
	 *            The settings key in which the property is saved.
	 * @param defaultValue
	 *            The default value of the settings key.
	 */
	private void saveRadioButton(JRadioButton radioButton, Integer key, Integer defaultValue)
	{
		// Like saveCheckBox, but for one radio of a group; each radio is stored independently.
		Integer acceptedRadioButtonValue = radioButton.isSelected() ? 1 : 0;
		Integer savedRadioButtonValue = RxSettings.getGN(key, defaultValue);

		if(acceptedRadioButtonValue != savedRadioButtonValue)
		{
			if (!DbTools.replaceGlobalSettingN(m_BaseProxy, key, acceptedRadioButtonValue, this))
				;
		}
	}

	/**
	 * Saves non-empty text fields.
	 *
	 * @param textField
	 *            The Text field property that is to be saved to global settings.
	 * @param key
	 *            The settings key in which the property is saved.
	 * @param defaultValue
	 *            The default value of the settings key.
	 * @return Returns false if the text is empty or saving failed, otherwise true.
	 */
	private boolean saveTextField(RxTextField textField, Integer key, String defaultValue)
	{
		String newText = textField.getText();
		String savedText = RxSettings.getGS(key, defaultValue);

		// For example, stored "ABC" with field "ABC" makes no write and returns true; an empty
		// field returns false and writes nothing; a missing stored value with field "X" writes
		// "X".
		if (newText != null && newText.length() > 0) {
			if (savedText == null || !newText.equals(savedText)) {
				if (!DbTools.replaceGlobalSettingS(m_BaseProxy, key, newText, this))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Parses the trimmed field text as an integer. A positive value that differs from the stored
	 * value, or from defaultValue when nothing is stored, is written. Returns true when the port
	 * was written or was already equal, and false for empty, non-numeric, zero or negative text or
	 * a failed write.
	 */
	private boolean saveServerPortField(RxTextField portField, Integer key, Integer defaultValue)
	{
		Integer newPort = null;

		try
		{
			// For example, " 8080 " parses to 8080, while "80a" throws NumberFormatException,
			// which is swallowed and leaves newPort null.
			newPort = Integer.valueOf((portField.getText().trim()));
		} catch (NumberFormatException e)
		{
			;
		}
		Integer savedPort = RxSettings.getGN(key, defaultValue);

		if (newPort != null && newPort > 0)
		{
			if (!newPort.equals(savedPort))
				if (!DbTools.replaceGlobalSettingN(m_BaseProxy, key, newPort, this))
					return false;

			return true;
		}
		return false;
	}

	
	/**
	 * Loads the five sections from RxSettings, then refetches both lists from the proxies.
	 * setClean comes only after every field and list has been reloaded.
	 */
	private void onRestore()
	{
		restoreXDSSettings();
		restorePIXSettings();
		restorePIXv3Settings();
		restoreORMSettings();
		restoreGeneralSettings();

		fetchReceivingFacilities();
		fetchIdentifierDomains();

		setClean();
	}

	private void restoreXDSSettings()
	{
		// setSelected fires the XDS listener only when the state changes, so the enabled states
		// are also set explicitly at the end of this method.
		boolean acceptedXDSServerEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_XDS_SERVER_ENABLED, 0) > 0;
	    m_EnableXDSServer.setSelected(acceptedXDSServerEnabled);
	    
	    boolean xdsTlsServerEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_XDS_SERVER_TLS_ENABLED, 0) > 0;
	    m_EnableXDSServerTLS.setSelected(xdsTlsServerEnabled);
	    
	    boolean isAllowedEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_XDS_ALLOWED_ONLY, 0) > 0;
	    m_AllowedOnlyXDS.setSelected(isAllowedEnabled);
	    
	    String homeCommunity = RxSettings.getGS(RxSettings.KEY_GS_HL7_XDS_HOME_COMMUNITY_ID, null);
	    if (homeCommunity == null)
			homeCommunity = "";
	    // replace removes every occurrence of the prefix, not just a leading one; for example,
	    // "urn:oid:1.2.3" becomes "1.2.3".
	    homeCommunity = homeCommunity.replace("urn:oid:", ""); // Remove URN OID from beginning of string
	    m_HomeCommunityIDField.setText(homeCommunity);
	    
	    String repositoryUniqueID = RxSettings.getGS(RxSettings.KEY_GS_HL7_XDS_REPOSITORY_UID, null);
	    if (repositoryUniqueID == null)
			repositoryUniqueID = "";
	    m_RepositoryUniqueIDField.setText(repositoryUniqueID);

	    // A missing port shows 8888, the same default saveXDSSettings compares against.
	    int xdsPort = RxSettings.getGN(RxSettings.KEY_GN_HL7_XDS_SERVER_PORT, 8888);
	    m_XDSServerPort.setText(String.valueOf(xdsPort));
	    
	    m_AllowedOnlyXDS.setEnabled(acceptedXDSServerEnabled);
	    m_HomeCommunityIDField.setEnabled(acceptedXDSServerEnabled);
	    m_HomeCommunityIDLabel.setEnabled(acceptedXDSServerEnabled);
	    m_RepositoryUniqueIDField.setEnabled(acceptedXDSServerEnabled);
	    m_RepositoryUniqueIDLabel.setEnabled(acceptedXDSServerEnabled);
	    
	    m_XDSPathLabel.setEnabled(acceptedXDSServerEnabled);
	    
	    m_XDSServerPathIti18.setEnabled(acceptedXDSServerEnabled);
	    m_XDSServerPathIti43.setEnabled(acceptedXDSServerEnabled);
	    m_XDSServerPathRad69.setEnabled(acceptedXDSServerEnabled);
	    
	    m_XDSServerPort.setEnabled(acceptedXDSServerEnabled);
	    m_XDSServerPortLabel.setEnabled(acceptedXDSServerEnabled);

	    m_EnableXDSServerTLS.setEnabled(acceptedXDSServerEnabled);
	}
	
	/**
	 * Disabled defaults to 1, so a missing setting selects the Disabled radio. The three radios
	 * are set one by one from their own keys. The setEnabled calls at the end override what the
	 * radio listeners did while the selections changed; here TLS follows the server radio rather
	 * than the Disabled radio.
	 */
	private void restorePIXSettings()
	{
	    // General
		boolean PIXDisabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIX_DISABLED, 1) > 0;
	    m_PIXDisabled.setSelected(PIXDisabled);
	    
		boolean PIXIdentitySourceEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIX_IDENTITY_SOURCE_ENABLED, 0) > 0;
	    m_EnablePIXIdentitySource.setSelected(PIXIdentitySourceEnabled);
		
		boolean acceptedPIXServerEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIX_SERVER_ENABLED, 0) > 0;
	    m_EnablePIXServer.setSelected(acceptedPIXServerEnabled);

	    boolean pixTlsServerEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIX_SERVER_TLS_ENABLED, 0) > 0;
	    m_EnablePIXTLS.setSelected(pixTlsServerEnabled);

		boolean isAllowedEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIX_ALLOWED_ONLY, 0) > 0;
	    m_AllowedOnlyPIX.setSelected(isAllowedEnabled);

	    m_AllowedOnlyPIX.setEnabled(acceptedPIXServerEnabled);

	    int pixPort = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIX_SERVER_PORT, 52612);
	    m_PIXServerPort.setText(String.valueOf(pixPort));
	    
	    m_PIXServerPort.setEnabled(acceptedPIXServerEnabled);
	    m_PIXServerPortLabel.setEnabled(acceptedPIXServerEnabled);
	    
	    m_EnablePIXTLS.setEnabled(acceptedPIXServerEnabled);	    
	}
	
	/**
	 * Mirrors restorePIXSettings for the v3 keys and also enables the fixed server path only in v3
	 * server mode.
	 */
	private void restorePIXv3Settings()
	{
	    // General
	    boolean PIXv3Disabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIXV3_DISABLED, 1) > 0;
	    m_PIXv3Disabled.setSelected(PIXv3Disabled);
	    
		boolean PIXv3IdentitySourceEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIXV3_IDENTITY_SOURCE_ENABLED, 0) > 0;
	    m_EnablePIXv3IdentitySource.setSelected(PIXv3IdentitySourceEnabled);
		
	    boolean acceptedPIXv3ServerEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIXV3_SERVER_ENABLED, 0) > 0;
	    m_EnableV3Server.setSelected(acceptedPIXv3ServerEnabled);

	    boolean pixv3TlsServerEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIXV3_SERVER_TLS_ENABLED, 0) > 0;
	    m_EnablePIXv3TLS.setSelected(pixv3TlsServerEnabled);

	    boolean isAllowedEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIXV3_ALLOWED_ONLY, 0) > 0;
	    m_AllowedOnlyPIXv3.setSelected(isAllowedEnabled);

	    m_AllowedOnlyPIXv3.setEnabled(acceptedPIXv3ServerEnabled);
	    
	    int pixv3Port = RxSettings.getGN(RxSettings.KEY_GN_HL7_PIXV3_SERVER_PORT, 9092);
	    m_PIXv3ServerPort.setText(String.valueOf(pixv3Port));
	    
	    m_PIXv3ServerPort.setEnabled(acceptedPIXv3ServerEnabled);
	    m_PIXv3ServerPortLabel.setEnabled(acceptedPIXv3ServerEnabled);
	    
	    m_PIXv3ServerPath.setEnabled(acceptedPIXv3ServerEnabled);
	    m_PIXv3ServerPathLabel.setEnabled(acceptedPIXv3ServerEnabled);
	    
	    m_EnablePIXv3TLS.setEnabled(acceptedPIXv3ServerEnabled);	   
	}
	
	/**
	 * Loads the ORM values, defaulting the port to 7666, and then enables the three dependent
	 * controls exactly when ORM is enabled.
	 */
	private void restoreORMSettings()
	{
	    boolean ORMEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_ORM_SERVER_ENABLED, 0) > 0;
	    m_EnableORMServer.setSelected(ORMEnabled);
	    
	    boolean isAllowedEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_ORM_ALLOWED_ONLY, 0) > 0;
	    m_AllowedOnlyORM.setSelected(isAllowedEnabled);

	    boolean ormTlsServerEnabled = RxSettings.getGN(RxSettings.KEY_GN_HL7_ORM_SERVER_TLS_ENABLED, 0) > 0;
	    m_EnableORMTLS.setSelected(ormTlsServerEnabled);
	    
	    int ormPort = RxSettings.getGN(RxSettings.KEY_GN_HL7_ORM_SERVER_PORT, 7666);
	    m_ORMServerPort.setText(String.valueOf(ormPort));
	    
	    m_ORMServerPort.setEnabled(ORMEnabled);
	    m_ORMServerPortLabel.setEnabled(ORMEnabled);
	    
	    m_EnableORMTLS.setEnabled(ORMEnabled);
	    m_AllowedOnlyORM.setEnabled(ORMEnabled);
	}
	
	private void restoreGeneralSettings()
	{
		
	    // General
	    String sendingFacilityNamespaceID = RxSettings.getGS(RxSettings.KEY_GS_HL7_GENERAL_SENDING_FACILITY_NAMESPACE_ID, null);
	    if(sendingFacilityNamespaceID == null)
	    	sendingFacilityNamespaceID = "";
	    m_SendingFacilityNamespaceID.setText(sendingFacilityNamespaceID);
	    
	    String sendingFacilityUniversalID = RxSettings.getGS(RxSettings.KEY_GS_HL7_GENERAL_SENDING_FACILITY_UNIVERSAL_ID, null);
	    // A missing universal ID shows the AdmText.L_NOT_SET text rather than an empty field,
	    // while a missing namespace ID shows an empty field.
	    if(sendingFacilityUniversalID == null)
	    	sendingFacilityUniversalID = AdmText.L_NOT_SET;
	    m_SendingFacilityUniversalID.setText(sendingFacilityUniversalID);
	}
	
	/**
	 * Maps the selected row straight to m_CRFList, because RFListModel shows that list in order;
	 * no selection (-1) returns null.
	 */
	private CReceivingFacility getSelectedFacility()
	{
		int index = m_FacilityList.getSelectedIndex();
		if (index >= 0)
		{
			return m_CRFList.get(index);
		}
		return null;
	}
	
	/**
	 * Formats each facility as the namespace ID, a comma and two spaces, then the universal ID;
	 * for example, "LAB" and "1.2.3" give "LAB,  1.2.3". It reads m_CRFList on every call and
	 * fires no events, so callers install a new instance after changing the list.
	 */
	private class RFListModel extends AbstractListModel<String>
	{

		@Override
		public String getElementAt(int index)
		{
			if (m_CRFList == null)
				return null;
			CReceivingFacility cReceivingFacility = m_CRFList.get(index);
			ReceivingFacility receivingFacility = cReceivingFacility.getReceivingFacility();
			String text = (receivingFacility.getNamespaceID() + ",  " + 
					receivingFacility.getUniversalID());
			return text;
		}

		@Override
		public int getSize()
		{
			if (m_CRFList == null)
				return 0;
			return m_CRFList.size();
		}

	}

	/**
	 * Reads m_CIDList live. Unlike RFListModel, its mutators change the list and fire
	 * contents-changed events themselves, so the callers keep the same model.
	 */
	private class IDListModel extends AbstractListModel<CIdentifierDomain>
	{

		@Override
		public int getSize()
		{
			if (m_CIDList == null)
				return 0;
			return m_CIDList.size();
		}

		@Override
		public CIdentifierDomain getElementAt(int index)
		{
			if (m_CIDList == null)
				return null;
			return m_CIDList.get(index);
		}
		
		public void addElement(CIdentifierDomain identifierDomain) {
			
			// If any entry already has the same identifier ID, compared with ==, the method
			// returns without changing the list or firing an event.
			if (m_CIDList.stream().filter(it -> identifierDomain.getIdentifierDomain().getIdentifierID() == it.getIdentifierDomain().getIdentifierID()).collect(Collectors.toList()).isEmpty() == false) {
				return;
			}
			m_CIDList.add(identifierDomain);
			// The event range runs from 0 to the new size, which covers the appended row.
			fireContentsChanged(m_IdentifierDomainList, 0, m_CIDList.size());
			
		}

		public void updateElement(CIdentifierDomain identifierDomain) {
			// Finds the first entry with a matching identifier ID and replaces it in place. With
			// no match, get(0) throws IndexOutOfBoundsException, which onEditIdentifierDomain
			// catches and shows as the update warning.
			int index = m_CIDList.indexOf(m_CIDList.stream().filter(it -> it.getIdentifierDomain().getIdentifierID() == identifierDomain.getIdentifierDomain().getIdentifierID()).collect(Collectors.toList()).get(0));
			m_CIDList.set(index, identifierDomain);
			fireContentsChanged(m_IdentifierDomainList, index, index);
		}

		public void removeElement(CIdentifierDomain identifierDomain) {
			// Finds the first entry with a matching identifier ID and removes it by position. With
			// no match, get(0) throws, and onDeleteIdentifierDomain shows the delete warning.
			int index = m_CIDList.indexOf(m_CIDList.stream().filter(it -> it.getIdentifierDomain().getIdentifierID() == identifierDomain.getIdentifierDomain().getIdentifierID()).collect(Collectors.toList()).get(0));
			m_CIDList.remove(index);
			fireContentsChanged(m_IdentifierDomainList, index - 1, index + 1);
		}
	}
}
