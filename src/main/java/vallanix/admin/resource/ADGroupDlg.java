/*
 * A dialog that lists LDAP groups in a table and tells registered listeners when the user picks
 * one. The constructor builds the table from an ADGroups object, shows a progress monitor and runs
 * GetLDAPGroups on a background thread. That method authenticates the user, picks a directory
 * server, and reads the groups with their OU names into m_LDAPGroups, which the Swing thread then
 * hands to the table. A selection arrives as an ADChangeEvent from the table, is stored in
 * m_ADNameSelected and is forwarded through fireADNameSelectedEvent to each IAddADGroup listener.
 */
package vallanix.admin.resource;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import belsatec.adgroups.ADChangeEvent;
import belsatec.adgroups.ADGroups;
import belsatec.adgroups.IADChangeListener;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.LDAPQuery;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.ADGroup;
import solmetra.types.CADGroup;

public class ADGroupDlg extends RxDialog implements IADChangeListener
{
	private static final long serialVersionUID = 1L;
	private LinkedList<CADGroup> 	m_LDAPGroups;
	private ADGroups  				m_ADGroups;
	/**
	 * Size handed to ADGroups for its table.
	 */
	private Dimension 				m_TableSize = new Dimension(800, 600);
	/**
	 * Empty until the table reports a selection; listeners read it through getSelectedADName.
	 */
	private String 					m_ADNameSelected = "";

	protected EventListenerList m_EventListeners = new EventListenerList();
	
	/** Whether to force SSL connection with server. */
	private boolean m_bADSLLRequired = false;
	
	public ADGroupDlg(Dialog fParent, Object listener)
	{
		super(fParent, AdmText.L_BROWSE_AD_GROUPS, true, true, false);
		
		
		// Any positive value of the setting turns SSL on; a missing setting defaults to 0, which
		// leaves SSL off.
		m_bADSLLRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_SLL_ENABLED, 0) > 0;
		
		m_ADGroups = new ADGroups(m_TableSize);
		
		m_ADGroups.addADChangeListener(this);
   		// The listener is cast to IAddADGroup, so a listener of any other type throws a
   		// ClassCastException during construction.
   		addADNameListener((IAddADGroup)listener);

		create_GUI();

		setLocationRelativeTo(fParent);

		// Progress stays at 0 and the monitor is closed only when the background work ends, so it
		// signals activity rather than a percentage; it can pop up after 200 ms.
		ProgressMonitor pm = new ProgressMonitor(this, "Fetching AD Groups", "", 0, 100);
        pm.setMillisToPopup(200);
		pm.setMillisToDecideToPopup(0);
		pm.setProgress(0);
		
		// Do queries in separate thread to allow user interaction
		new Thread(() -> {
	        GetLDAPGroups();
	        // The table update and closing of the monitor run on the Swing event thread.
	        // m_LDAPGroups is assigned only once parsing starts, so each early return in
	        // GetLDAPGroups leaves it null and the table unchanged.
	        SwingUtilities.invokeLater(() ->
	        {
	        	if(m_LDAPGroups != null)
	        		m_ADGroups.setCases(m_LDAPGroups);
	        	pm.close();
	        });
		}).start();
		
		pack();
	}


	public ADGroups getADGroupsObject() {
		return m_ADGroups;
	}
	public String getSelectedADName() {
		return m_ADNameSelected;
	}
	
	private void create_GUI()
	{
		JPanel contentPane = (JPanel)this.getContentPane();
	    JPanel basePanel = PanelFactory.createEmptyPanel(1);
	    basePanel.setBorder(BorderFactory.createEmptyBorder(10, 40, 10, 10));
	    
		JPanel sp = createADGroupPanel();
		basePanel.add(sp);
		contentPane.add(basePanel);
		
		addOkCancelPanel();
		
		pack();
	}
	
	//-------------------------------------------------------------
	private void GetLDAPGroups()
	{
		// bIsDomainUser picks the authentication path below: ticket-based when a ticket principal
		// exists, user name and password otherwise.
		boolean bIsDomainUser = true;		
		String password = "";
	    String principalName = LDAPQuery.GetTicketPrincipalName();
        if(principalName == null){
        	bIsDomainUser = false;
    		JPanel usrpanel = new JPanel();
            JLabel labelUsr = new JLabel("Give AD principal:");
            JTextField usr = new JTextField(20);
            JLabel labelPW = new JLabel("Enter a password:");
            JPasswordField pass = new JPasswordField(20);
            usrpanel.add(labelUsr);
            usrpanel.add(usr);
            usrpanel.add(labelPW);
            usrpanel.add(pass);
            String[] options = new String[]{"OK", "Cancel"};
            // Without a ticket principal the user is asked for a principal and password. Only "OK"
            // (option 0) takes them; cancel or an empty principal ends the lookup with an error
            // message.
            int option = JOptionPane.showOptionDialog(null, usrpanel, "Authenticate AD User ", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,null, options, options[1]);
            if(option == 0) {
            	password = new String(pass.getPassword());
            	String userName = usr.getText();
            	
            	principalName = userName;
            	
            }
        	if(principalName == null || principalName.isEmpty()) {
    	    	JOptionPane.showMessageDialog(null, "FAILED: No princiaplName", "Authentication", JOptionPane.ERROR_MESSAGE);
    		    return;
    	    }
        }
		// The principal is split at "@": for "user@domain" the user name is "user" and "domain",
		// lower-cased, becomes the domain key. With no "@" the user name stays empty and the whole
		// principal is used as the domain.
		StringTokenizer token = new StringTokenizer(principalName,"@");
		
		String userDnsDomain = "";
		String userName = "";
		
		if(token.countTokens() > 1){
		  userName = token.nextToken();
		}
		userDnsDomain = token.nextToken();
		userDnsDomain = userDnsDomain.toLowerCase();

		// Both the domain list and the host list must be non-empty in the settings, or the lookup
		// stops with a message.
		String dnsDomains = RxSettings.getGS(23, "");
	    String hostnames = RxSettings.getGS(22, "");
	    if(hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty()){
	    	JOptionPane.showMessageDialog(null, "FAILED: (GetLDAPGroup) Could not find any domains or AD server names in DATABASE", "AD domains/servers",
	 	       JOptionPane.ERROR_MESSAGE);
	 	    return;
	    }
	    
	    //Get map of hostnames for AD domains.
	    Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
	    if(map == null){
	    	JOptionPane.showMessageDialog(null, "FAIL: Could not get map of hostnames for AD domains!", "AD Configuration Problem", JOptionPane.ERROR_MESSAGE);
	    	return;
	    }
	    
	    String 				hostname = null;
	    ArrayList<String> 	tempList = null;
	    
	    // The lookup uses the lower-cased domain and needs an exact key match in the map.
	    tempList = map.get(userDnsDomain);
	    
	    if(tempList != null)
	    {
	    	//Check that we have hostname and whether SSL is supported.
	    	for (String value : tempList)
	    	{
			   // Without SSL the loop runs to the end and keeps the last host in the list. With
			   // SSL it stops as soon as a certificate check succeeds, repeating the check and
			   // showing a message for each failure; if every check fails, the last host is kept.
			   hostname = value;
			   
			   if(hostname == null){
				   JOptionPane.showMessageDialog(null, "FAIL: Could not get hostname for user's AD domain!", "AD Configuration Problem", JOptionPane.ERROR_MESSAGE);
			       return;
			   }
			   if(m_bADSLLRequired){
				   boolean bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
				   if(!bSSLCertificationFound){
				       RxLogWriter.LOG.debug("SSL cert not found!");
				       JOptionPane.showMessageDialog(null, "FAIL: SLL cert not found!", "AD Configuration Problem/Server(s) down?", JOptionPane.ERROR_MESSAGE);
				       continue;
				   }
				   else{
					   break;
				   }
			   }
	    	}
	    }

		// One query object serves authentication, context creation and the group search below.
		LDAPQuery loDap = new LDAPQuery(hostname, principalName, m_bADSLLRequired);
		
		boolean bAuth = false;
		if(bIsDomainUser)
			bAuth = loDap.AuthSignedOnUserForLDAP(userName);
		else
			bAuth =  loDap.AuthNonSignedOnUser(userName, password);
		// A failed first attempt is retried once, after fetching the SSL certificate with the
		// final argument true when SSL is required; a second failure ends the lookup with a
		// message.
		if(!bAuth)
	    {
			//Try to get SSL certification and only then connect
			if(m_bADSLLRequired){
				boolean bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);
				if(!bSSLCertificationFound){
				    RxLogWriter.LOG.debug("SSL cert not found!");
				    JOptionPane.showMessageDialog(null, "FAIL: SLL cert not found!", "AD Configuration Problem/Server(s) down?", JOptionPane.ERROR_MESSAGE);
				    	
				    return;
				}
			}	
			
			if(bIsDomainUser){
				bAuth = loDap.AuthSignedOnUserForLDAP(userName);
				if(!bAuth){
					RxLogWriter.LOG.debug("Could not authenticate SSO user!");
		        	JOptionPane.showMessageDialog(null, "FAIL: Could not authenticate SSO user!", "AD Configuration Problem", JOptionPane.ERROR_MESSAGE);
		        	return;
		   		}
			}
			else{
				bAuth = loDap.AuthNonSignedOnUser(userName, password);
				if(!bAuth)
	  			{
					RxLogWriter.LOG.debug("Could not authenticate non-signed user!");
			    	JOptionPane.showMessageDialog(null, "FAIL: Could not authenticate non-signed user!", "AD Configuration Problem", JOptionPane.ERROR_MESSAGE);
			    	return;
	  			}
			}
		}
		
		boolean bRet = loDap.CreateContext();

		// A successful authentication does not imply a context; the lookup stops here with a
		// message if none could be created.
		if(!bRet)
		{
			RxLogWriter.LOG.debug("Could not create LDAP context even user is authenticated!");
 	       	JOptionPane.showMessageDialog(null, "FAIL: Could not create LDAP context even user is authenticated!!", "AD Configuration Problem",
 	        		JOptionPane.ERROR_MESSAGE);
 	       return;
		}

		RxLogWriter.LOG.debug("Get all AD Groups in all OUs");
		RxLogWriter.LOG.debug("==========================");
		int nRet = loDap.getOUUnits();
		// Return values above 1 end the lookup silently, with no groups read.
		if(nRet > 1)
		{
			return;
		}

		// /////////////////////////////////////////////////////////////////////////
		// parse the group lists obtained

		ListIterator<String> listGr = loDap.m_ListGroup.listIterator();
		ListIterator<String> listGRQ = loDap.m_ListGroupQuery.listIterator();

        CADGroup cadgroup = null;
		m_LDAPGroups = new LinkedList<CADGroup>();

		while(listGr.hasNext())
		{
			
			String strADName = listGr.next().toString();
			String strOUName = listGRQ.next().toString();
			int nLen = strOUName.length();
			// OU names longer than 99 characters are cut to their first 99, so a 120-character
			// name keeps characters 0 to 98.
			if(nLen > 99)
				strOUName = strOUName.substring(0, 99);
			ADGroup adgroup = new ADGroup();
			adgroup.setAdgroupName(strADName);
			
			adgroup.setAgOuunit(strOUName);
			// Every group built here gets the id 1.
			Integer iUI = 1;
			adgroup.setAdgroupID(iUI);
			
			cadgroup = new CADGroup(adgroup);
			cadgroup.AddLDAPnames(strADName, strOUName);
			
			m_LDAPGroups.add(cadgroup);
		}
		return;
	}

	// ---------------------------------------------------
	@Override
	public void ADChangeActionPerformed(ADChangeEvent event) {
		int id = event.getId();
		// Id 1 is only logged. Id 201 means the table has a selection, which is copied into
		// m_ADNameSelected before listeners are told, so they can read it with getSelectedADName.
		// Other ids are ignored.
		if(id == 1)
		{
			RxLogWriter.LOG.debug("(ADGroupDlg) EVENT FROM Login object");
		}		
		else if(id == 201)
		{
			RxLogWriter.LOG.debug("(ADGroupDlg) EVENT FROM ADGroups object");
			//Reading selected name from ADGroups
			String ADName = m_ADGroups.getADName();
			RxLogWriter.LOG.debug("ADName = " + ADName);
			m_ADNameSelected = ADName;
			fireADNameSelectedEvent(0);
			
		}
		
	}
	// --------------------------------------------------
	private JPanel createADGroupPanel(){
		JPanel basePanel = m_ADGroups.createTablePanel();
		return basePanel;
	}
	// ----------------------------------------------------
	@Override
	protected void onOK() {
		// OK only disposes the dialog; selections reach listeners through ADChangeActionPerformed,
		// not here.
		this.dispose();
	}
	@Override
	protected int getHelpCode() {
		return 0;
	}
	// ----------------------------------------------------
	public void addADNameListener(IAddADGroup ccl) {
        // getListenerList holds class objects and listeners alternately, so this scan compares
        // against both. A listener that is already present is logged and not added twice.
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(ccl)) {
            	RxLogWriter.LOG.debug("ADGroups:IADGroups:already a listener:"+ccl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(IAddADGroup.class, ccl);
    }

    
    // --------------------------------------------------------
    public void removeADNameListener(IAddADGroup ccl) {
		m_EventListeners.remove(IAddADGroup.class, ccl);
	}


	protected void fireADNameSelectedEvent(int type) {
		try {
		    Object[] listeners = m_EventListeners.getListenerList();
		    final int nLen = listeners.length;
		    // Entries come in pairs of class then listener, so the loop steps back two at a time
		    // from the last pair and notifies the most recently added listener first. The type
		    // argument is not used. A Throwable from any listener is logged and stops the
		    // remaining notifications.
		    for (int i = nLen-2; i >= 0; i-=2) {
		        if (listeners[i] == IAddADGroup.class) {
		            ((IAddADGroup)listeners[i+1]).ADNameSelected();
		        }
		    }
		} catch(final Throwable e) {
			RxLogWriter.LOG.catching( e);
		}
	}
	// -------------------------------------------------------	
}
