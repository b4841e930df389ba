/*
 * Modal dialog for searching a cloud contact directory and keeping a personal contact list. Typing
 * Enter in a search field or clicking Search runs onSearchContacts, which queries m_CloudServices
 * on a new thread and passes the results to setContactSearchList to fill the search table on the
 * event thread. Adding a selected search row revives or appends a contact, matched by
 * case-insensitive email. Removing marks a contact with status 3. Both actions push the list to
 * m_cloudCaseView and redraw it through setContactList, which hides status-3 entries. In
 * limited-receivers mode the search panel and remove button are left out and the contact table is
 * taller.
 */
package vallanix.cloud;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.res.ResBase;
import belsatec.uikit.HintTextField;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudContact;

public class CloudContactsPanel extends RxDialog {
	
	/**
	 * Headers shared by both tables; their five entries line up with the five cells filled per row
	 * in setContactList and setContactSearchList.
	 */
	private String[] m_ContactHeaders = { RxText.L_NAME, RxText.L_EMAIL, RxText.L_COMPANY, RxText.L_CITY, ResBase.L_ACCEPTS_REVERSE_CHARGES};
	private CloudServicesProxyFacade m_CloudServices;
	private CloudCaseView m_cloudCaseView;
	/**
	 * Size for the search table, and for the contact table when receivers are not limited.
	 */
	private Dimension m_ImagesSize = new Dimension(775, 148);
	
	/**
	 * Taller size used for the contact table only when m_limitedReceivers is true.
	 */
	private Dimension m_ImagesSize2 = new Dimension(775, 500);
	
	private ContactTableModel m_contactTableModel;
	private ContactTableModel m_searchTableModel; 
	private RxTable m_ContactTable;
	private RxTable m_SearchTable;
	private JPanel m_contactPanel;
	private JPanel m_searchPanel;
	private HintTextField m_firstNameField;
	private HintTextField m_lastNameField;
	private HintTextField m_emailField;
	private HintTextField m_companyField;
	private HintTextField m_cityField;
	
	private List<CloudContact> m_contactList;
	private List<CloudContact> m_contactSearchList;
	/**
	 * Rows currently shown in the search table; onAddContact indexes it by the selected table row,
	 * so it must be replaced together with the model.
	 */
	String[][] m_searchDataRows; 
	/**
	 * Rows shown in the contact table, without status-3 contacts, so its indexes need not match
	 * m_contactList indexes; onRemoveContact therefore looks contacts up by email instead.
	 */
	String[][] m_contactDataRows; 
	boolean m_limitedReceivers = false;
	
	public CloudContactsPanel( JDialog owner,
			String strTitle,
			CloudServicesProxyFacade cloudServices, 
			CloudCaseView cloudCaseView,
			boolean limitedReceivers )
	{
		super( owner, strTitle, true, false, false);
		// Both constructors share initDlg and differ only in the owner type passed to the
		// superclass.
		initDlg( owner, strTitle, cloudServices, cloudCaseView, limitedReceivers );
	}
	
	public CloudContactsPanel( Frame owner,
			String strTitle,
			CloudServicesProxyFacade cloudServices, 
			CloudCaseView cloudCaseView,
			boolean limitedReceivers )
	{
		super( owner, strTitle, true, false, false);
		initDlg( owner, strTitle, cloudServices, cloudCaseView, limitedReceivers );
	}
	
	Window m_Frame;
	
	private void initDlg( Window  owner,
			String strTitle,
			CloudServicesProxyFacade cloudServices, 
			CloudCaseView cloudCaseView,
			boolean limitedReceivers )
	{
		// All fields are set before createGUI, because createGUI reads m_limitedReceivers to
		// decide which panels and sizes to use.
		m_Frame = owner;
		m_CloudServices = cloudServices;
		m_cloudCaseView = cloudCaseView;
		m_limitedReceivers = limitedReceivers;
		createGUI();
		// Packing after createGUI sizes the dialog to the fixed scroll-pane sizes and button
		// panels just built.
		pack();
		setLocationRelativeTo(owner);
	}
	
	/**
	 * 
	 * @return
	 */
	public List<CloudContact> getContactList(){
		return m_contactList;
	}
	
	/**
	 * 
	 * @param contactList
	 */
	public void setContactList(final List<CloudContact> contactList)
	{
        // Keeps the caller's list itself; onAddContact and onRemoveContact later add to or change
        // contacts in this same list.
        m_contactList = contactList;
		
		// Sized for every contact, then trimmed. For example, with 4 contacts of which one has
		// status 3, the array has 4 slots, i ends at 3, and the copyOf call leaves 3 rows. A null
		// list gives an empty table.
		m_contactDataRows = new String[contactList!=null?contactList.size():0][5];
		int i = 0;
		if (contactList!=null)
		      for (CloudContact contact : contactList)  
			   // status 3 marks a removed contact
			   if (contact.getStatus()!=3){
		          String[] cData = new String[5];
		          cData[0] = contact.getAltName();
		          cData[1] = contact.getAltEmail();
		          cData[2] = contact.getAltCompany();
		          cData[3] = contact.getAltCity();
		          // "X" marks a contact that accepts reverse charges; onAddContact turns this text
		          // back into a boolean.
		          cData[4] = (contact.isAcceptReversed()?"X":"");
		          m_contactDataRows[i] = cData;
		          i++;
			   }
		m_contactDataRows = Arrays.copyOf(m_contactDataRows, i);
		
		// Replaces the whole table model content. It needs m_contactTableModel, so it works only
		// after createGUI has run, which both constructors ensure.
		m_contactTableModel.setDataVector( m_contactDataRows , m_ContactHeaders );		
		m_contactPanel.validate();
	}

	/**
	 * 
	 * @param contactList
	 */
	public void setContactSearchList(final List<CloudContact> contactList)
	{
		m_contactSearchList = contactList;
		
		// Called from the search thread, so the rows and model are rebuilt on the event dispatch
		// thread. onAddContact, which also runs there, then sees m_searchDataRows and the table
		// change together.
		SwingUtilities.invokeLater( new Runnable()
		                  {
			                public void run()
			                {	        				        
		    		  			// contactList must be non-null here, and every returned contact is
		    		  			// shown, whatever its status.
		    		  			m_searchDataRows = new String[contactList.size()][5];
		    		  			int i = 0;
		    		  			for (CloudContact contact : contactList)  {		    		  				
		    		  			   String[] cData = new String[5];
			    		           cData[0] = contact.getAltName();
			    		           cData[1] = contact.getAltEmail();
			    		           cData[2] = contact.getAltCompany();
			    		           cData[3] = contact.getAltCity();
			    		           cData[4] = (contact.isAcceptReversed()?"X":"");
			    		           m_searchDataRows[i] = cData;
		    		  			   i++;		    		  			
		    		  		    }
		    		  			
		    		  		    m_searchTableModel.setDataVector( m_searchDataRows , m_ContactHeaders );
		    		  		    m_searchPanel.validate();
			                }
		                  }
		                 );		
	}	

	private void createGUI()
	{	
		// Vertical stack: the search panel (outside limited mode), the contact panel, then the OK
		// panel added after it.
		final JPanel basePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		
		basePanel.add( PanelFactory.createFillerY( 10 ) );
		
		m_searchPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );		
		m_searchPanel.setBorder(new TitledBorder(ResBase.L_SEARCH_CONTACTS));		
		final JPanel searchPanelHor = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		searchPanelHor.setAlignmentX( 1 );
		final JPanel searchPanelLeft = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		final JPanel searchPanelRight = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		
		
		// One listener serves Enter in each of the five fields and the Search button.
		ActionListener searchAction = new ActionListener(){
			public void actionPerformed( ActionEvent e )
			{
				onSearchContacts();
			}
		};				
			
		m_firstNameField = new HintTextField(25, 0, RxText.L_FIRST_NAME );
		m_firstNameField.setMaxLength( 256 );
		m_firstNameField.addActionListener( searchAction );		
		searchPanelLeft.add( m_firstNameField );
		
		m_lastNameField = new HintTextField( 25, 0, RxText.L_LAST_NAME );
		m_lastNameField.setMaxLength( 256 );
		m_lastNameField.addActionListener( searchAction );		
		searchPanelLeft.add( m_lastNameField );
	
		m_emailField = new HintTextField( 25, 0, RxText.L_EMAIL );
		m_emailField.setMaxLength( 256 );
		m_emailField.addActionListener( searchAction );		
		searchPanelLeft.add( m_emailField );			
		
		m_companyField = new HintTextField( 25, 0, RxText.L_COMPANY );
		m_companyField.setMaxLength( 256 );
		m_companyField.addActionListener( searchAction );		
		searchPanelLeft.add( m_companyField );					
		
		m_cityField = new HintTextField( 25, 0, RxText.L_CITY );
		m_cityField.setMaxLength( 256 );
		m_cityField.addActionListener( searchAction );		
		searchPanelLeft.add( m_cityField );
		
		final JButton searchButton = new JButton( RxText.L_SEARCH );
		searchButton.addActionListener( searchAction );		
		
		searchButton.setAlignmentY(1);	
		searchButton.requestFocusInWindow();
		
		// The 95-pixel strut moves the Search button down the right column beside the lower
		// fields.
		searchPanelRight.add( Box.createVerticalStrut( 95 ) );
		searchPanelRight.add(searchButton );

		searchPanelHor.add(searchPanelLeft);
		searchPanelHor.add(searchPanelRight);
		
		m_searchPanel.add( searchPanelHor );
		
		m_searchPanel.add( PanelFactory.createFillerY( 10 ) );
		final JScrollPane searchScrollPane = createSearchTable();
		
		m_searchPanel.add( searchScrollPane );
		
		final JPanel addButtonPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		
		JButton addButton = new JButton( ResBase.L_ADD_TO_CONTACTS );
		
		addButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e )
			{
				onAddContact( e );
			}
		});
		
		addButtonPanel.add( Box.createHorizontalGlue() );
		addButtonPanel.add( addButton );
		
		m_searchPanel.add( addButtonPanel );
				
		// In limited mode the search panel is built but never added, so search and add cannot be
		// reached.
		if (!m_limitedReceivers){
		
		  basePanel.add(m_searchPanel);
		
		  basePanel.add( PanelFactory.createFillerY( 14 ) );
		
		}
		
		m_contactPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );		
		m_contactPanel.setBorder(new TitledBorder(ResBase.L_MY_CONTACTS));		
		
		final JScrollPane contactScrollPane = createContactTable();
			
		m_contactPanel.add( contactScrollPane);		

		final JPanel removeButtonPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );		
		JButton removeButton = new JButton( ResBase.L_REMOVE_CONTACT );		
		removeButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e )
			{
				onRemoveContact();
			}
		});
		
		removeButtonPanel.add( Box.createHorizontalGlue() );
		removeButtonPanel.add( removeButton );
		
		// The remove button is shown only outside limited mode, so in limited mode the list is
		// view-only here.
		if (!m_limitedReceivers)
		   m_contactPanel.add( removeButtonPanel );	
			

		
		basePanel.add(m_contactPanel);
		
		
		
		this.add(basePanel);

		final JPanel m_OkCancelPanel =  createOkPanel();
		m_OkCancelPanel.setAlignmentX( 0.5f );
		add( m_OkCancelPanel );
		validate();		
	}
	
	/**
	 * The field texts are read on the event thread before the worker starts; empty fields are
	 * passed as empty strings after trimming.
	 */
	private void onSearchContacts(){
		
		
		final String sFirstName = m_firstNameField.getText().trim();
		final String sLastName = m_lastNameField.getText().trim();
		final String sEmail = m_emailField.getText().trim();
		final String sCompany = m_companyField.getText().trim();
		final String sCity = m_cityField.getText().trim();
				
		// The query runs off the event thread so the dialog stays responsive. Each search starts
		// its own thread, so results of overlapping searches are shown in the order they finish.
		final Thread searchThread = new Thread()
		{
			public void run()
			{	
			  List<CloudContact> contactSearch = m_CloudServices.searchContacts(sFirstName,sLastName,sEmail,sCompany,sCity);		      
		      setContactSearchList(contactSearch);
			}
		};
		searchThread.start();
	}
	
	/**
	 * 
	 * @param e
	 */
	private void onAddContact(ActionEvent e)
	{
		// The selected row is used directly as an index into m_searchDataRows; with nothing
		// selected the action does nothing.
		final int selectedRow = m_SearchTable.getSelectedRow();
		if ( selectedRow<0 ) {			
			return;
		}
		
		String name = m_searchDataRows[selectedRow][0];
		String email = m_searchDataRows[selectedRow][1];
		String company = m_searchDataRows[selectedRow][2];
		String city = m_searchDataRows[selectedRow][3];
		String acceptReversedStr = m_searchDataRows[selectedRow][4];
		// "X" gives true and the empty string gives false.
		boolean acceptReversed = (acceptReversedStr.equalsIgnoreCase("X"));

		boolean contactAlreadyInList = false;
		// Created on first add when no list was ever set.
		if (m_contactList == null)
			m_contactList = new ArrayList<CloudContact>();
		for (CloudContact contact : m_contactList){
			if ((contact.getAltEmail()!=null) && 
				(contact.getAltEmail().equalsIgnoreCase(email))){
				// a removed contact (status 3) is restored to status 1
				if (contact.getStatus()==3)
				   contact.setStatus(1);
				contactAlreadyInList = true;
				break;
			}
		}
		
		if (!contactAlreadyInList){			
		  CloudContact newContact = new CloudContact( name,email,company,city,acceptReversed );				
		  m_contactList.add( newContact );
		}
		       
		// The view gets the updated list first, then this dialog's contact table is redrawn from
		// it.
		m_cloudCaseView.setContactList(m_contactList);
		setContactList( m_contactList );
		
	}
	
	private void onRemoveContact(){
		
		// The index refers to m_contactDataRows, which holds only non-removed contacts, so the
		// email is taken from there and then matched in the full list.
		final int selectedRow = m_ContactTable.getSelectedRow();
		if ( selectedRow<0 ) {			
			return;
		}
		
		String email = m_contactDataRows[selectedRow][1];

	    // The contact is not deleted from the list. The first entry with a matching email gets
	    // status 3 and is flagged dirty, and setContactList then leaves it out of the table. With
	    // duplicate emails, only that first match changes.
	    for (Iterator<CloudContact> contactIterator = m_contactList.iterator();contactIterator.hasNext();){
			CloudContact contact = contactIterator.next();
			if ((contact.getAltEmail()!=null) && 
				(contact.getAltEmail().equalsIgnoreCase(email))){				
				contact.setStatus( 3 );
				contact.setDirty(true);
				break;
			}
		}
		 
		
		setContactList(m_contactList);		
		m_cloudCaseView.setContactList(m_contactList);

	}	

	/**
	 * 
	 * @return
	 */
	private JScrollPane createSearchTable()
	{		
		// Starts with no rows; the five headers alone set the column count, so the inner array
		// size has no effect.
		final String[][] data = new String[0][4];
		
		m_searchTableModel = new ContactTableModel( data,  m_ContactHeaders );
				
		// create the JTable and add some setting to it
		m_SearchTable = new RxTable( m_searchTableModel );
		m_SearchTable.setCursor( null ); //"Normal" cursor
		m_SearchTable.setPreferredScrollableViewportSize( m_ImagesSize );
		
		final JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground( m_SearchTable.getBackground() );
		sp.getViewport().add( m_SearchTable );
		
		// Preferred, minimum and maximum are all set to one size so the BoxLayout parent neither
		// grows nor shrinks the table.
		sp.setPreferredSize( m_ImagesSize );
		sp.setMinimumSize( m_ImagesSize );
		sp.setMaximumSize( m_ImagesSize );
		sp.setSize(m_ImagesSize);
		sp.setCursor( null ); //"Normal" cursor
					
		// Log clicks on the table
		MouseListener mouseListener = new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				// Only logs; selection itself is handled by the table and read later through
				// getSelectedRow.
				RxLogWriter.LOG.debug("Search Contact selected ");
			}
		};
		
		m_SearchTable.addMouseListener(mouseListener);
	
		return sp;
	}
	
	
	
	private JScrollPane createContactTable()
	{		
		final String[][] data = new String[0][4];
		
		m_contactTableModel = new ContactTableModel( data,  m_ContactHeaders );
				
		// create the JTable and add some setting to it
		m_ContactTable = new RxTable( m_contactTableModel );
		m_ContactTable.setCursor( null ); //"Normal" cursor
		m_ContactTable.setPreferredScrollableViewportSize( m_ImagesSize );
		
		final JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground( m_ContactTable.getBackground() );
		sp.getViewport().add( m_ContactTable );
		// In limited mode the contact table is the only table shown, so it gets the taller size.
		if (m_limitedReceivers){
		  sp.setPreferredSize( m_ImagesSize2 );
		  sp.setMinimumSize( m_ImagesSize2 );
		  sp.setMaximumSize( m_ImagesSize2 );
		  sp.setSize(m_ImagesSize2);
		} else {
		  sp.setPreferredSize( m_ImagesSize );
		  sp.setMinimumSize( m_ImagesSize );
		  sp.setMaximumSize( m_ImagesSize );
		  sp.setSize(m_ImagesSize);
		}
		sp.setCursor( null ); //"Normal" cursor
					
		// Log clicks on the table
		MouseListener mouseListener = new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				RxLogWriter.LOG.debug("Contact selected ");
			}
		};
		
		m_ContactTable.addMouseListener(mouseListener);
	
		return sp;
	}
	
	/** Make the cells not editable      */
	class ContactTableModel extends DefaultTableModel{
		
		/**
		 * The parameter hides the outer field of the same name, but it is just the header array
		 * passed by the caller.
		 */
		public ContactTableModel( final String[][] data,  final String[] m_ContactHeaders )
    	{	    		
			super( data, m_ContactHeaders ); 
    	}	
	
		/**
		 * Every cell is read-only, so the table cannot drift from the backing row arrays that the
		 * add and remove actions index into.
		 */
		public boolean isCellEditable(int rowIndex, int mColIndex) {
			return false;
		} 		
	};


	@Override
	protected void onOK() {
		// OK only closes the dialog; each add and remove has already passed the list to
		// m_cloudCaseView.
		dispose();
	}

	@Override
	protected int getHelpCode() {		
		return 0;
	}
}
