/*
 * Shows a patient's ergo events as a timeline graph, fetched from the clinic proxy, with controls
 * for dental unit, provider and date, freeze and zoom buttons, and links between case-history
 * notes and clicked points on the graph. setPatient runs initErgo, which rebuilds the date and
 * provider lists and calls changeDate(true). changeDate clears the event list and forces
 * updateErgoView. A one-second Swing timer then calls updateErgoView, which appends events newer
 * than m_LastUpdate to m_MEvents and passes the whole list to the graph. Timestamps carry the date
 * int in their upper 32 bits. m_Links maps such timestamps to notes; addNote and linkNote fill it,
 * and updateGraphLinks pushes it to the graph as tooltips.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

import belsatec.edu.IErgoGraphListener;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import romexis_client_clinic.monitoring.graph.GraphPanel;

import sytavio.enums.ApprovalStatus;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.ErgoEvent;

import romexis_lib_clinic.iclient.IClinic;
import romexis_lib_clinic.iserver.IClinicProxy;

import solmetra.types.CPatient;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;

/**
 * Takes patient changes, dental-note loading callbacks and clicks on note markers in the graph,
 * and all of them act on the same link table and event list.
 */
public class ErgoPanel extends JPanel implements IPatientChangeListener,
		DentalNoteListener, IErgoGraphListener {
	private static final long serialVersionUID = -7285042042499846265L;
	
	/**
	 * When null, the panel is used outside a dental record: the top bar is not added, the Freeze,
	 * Link and Device Monitoring buttons are hidden, and initErgo disables the provider and date
	 * boxes.
	 */
	private DentalRecord m_DR;
	private IRxApplication m_App;
	private CPatient m_CurrentPatient;
	private CUser m_CurrentUser;
	
	private LinkedList<Clinic> m_Clinics;
	private LinkedList<Device> m_Devices;
	/**
	 * Copies of the type-2 devices, added in the same loop that adds their names to
	 * m_UnitSelection; switchUnit looks them up by name.
	 */
	private LinkedList<Device> m_DentalUnits = new LinkedList<Device>();
	
	// View Panel
	private JComboBox m_UnitSelection;
	private JComboBox m_ProviderSelection;
	private JComboBox m_DateSelection;
	private JCheckBox m_Linear;
	private JTextArea m_Messages;
	private JScrollPane m_MsgScroll;
	private JButton m_GotoDeviceMonitoring;
	private JButton m_LinkNote;
	private JButton m_ZoomPlus;
	private JButton m_ZoomMinus;
	private JButton m_ZoomReset;
	/**
	 * Unit found by switchUnit, or null when no name matched; the Device Monitoring button does
	 * nothing while it is null.
	 */
	private Device m_Device;

	/**
	 * Declared as JPanel but only ever created as a GraphPanel, which every use casts to.
	 */
	private JPanel m_GraphPanel;
	private JToggleButton m_Freeze;
	private JButton m_ZoomIn;
	private JButton m_ZoomOut;
	@SuppressWarnings("unused")
	private JButton m_Now;
	
	@SuppressWarnings("unused")
	private JScrollPane m_Scroll;
	
	/**
	 * Keyed by event timestamp, with the date in the upper 32 bits. Each timestamp holds one note,
	 * so a later put for the same point replaces the earlier note here.
	 */
	private Hashtable<Long, ADentalNote> m_Links = new Hashtable<Long, ADentalNote>();
	private Timer m_UpdateTimer;

	/**
	 * Date int as returned by RxTimeTools.getDateInt; updateErgoView shifts it left 32 bits to get
	 * the lowest timestamp of that day.
	 */
	private int m_CurrentDate;
	
	/**
	 * Person ID to display name, kept in step with the items of m_ProviderSelection; the provider
	 * listener maps a chosen name back to its ID by scanning this table.
	 */
	Hashtable<Integer, String> m_Providers = new Hashtable<Integer, String>();
	/**
	 * Stays -1 until initErgo takes it from the current user or the provider listener sets it.
	 */
	private int m_SelectedProvider = -1;
	
	/**
	 * Lower bound for the next incremental fetch: the last event's timestamp, or 0 to start again
	 * from the beginning of m_CurrentDate.
	 */
	private long m_LastUpdate = 0;
	
	/**
	 * Every event received for the shown date and provider; it is handed whole to the graph on
	 * each update.
	 */
	private LinkedList<ErgoEvent> m_MEvents = new LinkedList<ErgoEvent>();
	
	/**
	 * Held in fields so that initErgo can detach them while it empties and refills the combo
	 * boxes, which fires item events, and attach them again afterwards.
	 */
	ItemListener m_DateSelectionListener;
	ItemListener m_ProviderSelectionListener;
	ItemListener m_UnitSelectionListener;
	
	public ErgoPanel(DentalRecord dri, IRxApplication app)
	{
		m_App = app;
		m_DR = dri;
		
		// In stand-alone mode the constructor returns before any component is created, so the
		// combo boxes, buttons and graph stay null.
		if((m_DR != null) && (m_DR.inStandAloneMode()))
		{
			// Not built in stand-alone mode
			return;
		}
		
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setOpaque(false);
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		JPanel top = new JPanel(); top.setOpaque(false);
		top.setLayout(new BoxLayout(top,BoxLayout.X_AXIS));
		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle,BoxLayout.X_AXIS));
		
		m_GraphPanel = new GraphPanel();
		middle.add(m_GraphPanel);
		
		m_UnitSelection = new JComboBox();
		m_UnitSelection.setEnabled(false);
		
		JLabel l;
		l = new JLabel("Unit");
		top.add(l);
		top.add(Box.createHorizontalStrut(2));
		top.add(m_UnitSelection);
		top.add(Box.createHorizontalStrut(4));
		
		m_ProviderSelection = new JComboBox();
		l = new JLabel("Provider");
		top.add(l);
		top.add(Box.createHorizontalStrut(2));
		top.add(m_ProviderSelection);
		top.add(Box.createHorizontalStrut(4));
		
		m_DateSelection = new JComboBox();
		l = new JLabel("Date");
		top.add(l);
		top.add(Box.createHorizontalStrut(2));
		top.add(m_DateSelection);
		top.add(Box.createHorizontalStrut(4));
		
		m_Linear = new JCheckBox("Linear Timeline");
		m_Linear.setSelected(true);
		m_Linear.setEnabled(false);
		top.add(m_Linear);
		
		m_Freeze = new JToggleButton("Freeze");
		m_Freeze.setToolTipText("Disable AutoScrolling");
		m_Freeze.addActionListener(new java.awt.event.ActionListener()
				{public void actionPerformed(java.awt.event.ActionEvent e){
					if(m_Freeze.isSelected())
					{
						((GraphPanel)m_GraphPanel).setFreeze(true);
						m_Freeze.setToolTipText("Enable AutoScrolling");
					}
					else
					{
						((GraphPanel)m_GraphPanel).setFreeze(false);
						m_Freeze.setToolTipText("Disable AutoScrolling");
					}
			                                    
				}});
		top.add(Box.createHorizontalStrut(2));
		top.add(m_Freeze);
		if(m_DR == null)
		{
			m_Freeze.setVisible(false);
		}

		m_ZoomIn = new JButton(ResBase.loadIcon("i_zoom_in_once_16.gif"));
		m_ZoomIn.setToolTipText("Zoom Graph In");
		top.add(Box.createHorizontalStrut(2));
		top.add(m_ZoomIn);
		m_ZoomIn.addActionListener(new java.awt.event.ActionListener()
				{public void actionPerformed(java.awt.event.ActionEvent e){
					((GraphPanel)m_GraphPanel).zoomInOut(false);
				}});

		m_ZoomOut = new JButton(ResBase.loadIcon("i_zoom_out_once_16.gif"));
		m_ZoomOut.setToolTipText("Zoom Graph Out");
		top.add(Box.createHorizontalStrut(2));
		top.add(m_ZoomOut);
		m_ZoomOut.addActionListener(new java.awt.event.ActionListener()
				{public void actionPerformed(java.awt.event.ActionEvent e){
					((GraphPanel)m_GraphPanel).zoomInOut(true);
				}});

		((GraphPanel)m_GraphPanel).setPos(RxTimeTools.getDateInt(), 
											RxTimeTools.getTimeInt());

		m_LinkNote = new JButton("Link");
		m_LinkNote.setToolTipText("Link/UnLink a Case History Note to This Point in Timeline");
		m_LinkNote.addActionListener(new java.awt.event.ActionListener()
				{public void actionPerformed(java.awt.event.ActionEvent e){
					linkNote();
				}});
		top.add(Box.createHorizontalStrut(4));
		top.add(m_LinkNote);
		if(m_DR == null)
		{
			m_LinkNote.setVisible(false);
		}

		m_GotoDeviceMonitoring = new JButton("Device Monitoring");
		m_GotoDeviceMonitoring.setToolTipText("Goto Clinic View/Device Monitoring");
		m_GotoDeviceMonitoring.addActionListener(new java.awt.event.ActionListener()
				{public void actionPerformed(java.awt.event.ActionEvent e){
					IClinic cl = m_App.getServiceProvider(IClinic.class);
					if(cl != null)
					{
						if(m_Device != null)
							cl.monitorDevice(m_Device);
					}
				}});
		top.add(Box.createHorizontalStrut(4));
		top.add(m_GotoDeviceMonitoring);
		if(m_DR == null)
		{
			m_GotoDeviceMonitoring.setVisible(false);
		}

		// Fixes the top bar at 24 pixels high while letting it stretch horizontally.
		top.setPreferredSize(new Dimension((int)(top.getPreferredSize().getWidth()),24));
		top.setMaximumSize(new Dimension(9999,24));
		if(m_DR != null)
			this.add(top);
		
		middle.setPreferredSize(new Dimension((int)top.getPreferredSize().getWidth(),
									(int)top.getPreferredSize().getHeight()-24-42));
		m_Messages = new JTextArea("Dental Unit Messages");
		m_MsgScroll = new JScrollPane(m_Messages);
		m_MsgScroll.setMaximumSize(new Dimension(9999,42));
		m_MsgScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		add(middle);
		
		// If loading fails, the device list is replaced by an empty one, so no units are offered
		// and m_Clinics stays unset.
		try {
			m_Clinics = m_App.getResourceProxy().selectClinics(null);
			m_Devices = m_App.getResourceProxy().getDevices(null); 
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
			m_Devices = new LinkedList<Device>();
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
		}
		
		for(Device device : m_Devices)
		{
			// Device type 2 entries are offered as dental units
			if(device.getDeviceType()==2)
			{
				// The name and its Device copy are added together, so m_UnitSelection and
				// m_DentalUnits list the units in the same order.
				m_UnitSelection.addItem(new String(device.getDeviceName()));
				Device cd = new Device(device);
				m_DentalUnits.add(cd);
			}
		}
	}
	
	/**
	 * Registers every ergo link of the note; the graph markers are refreshed only when the note
	 * has at least one link.
	 */
	public void addNote(ADentalNote note) {
		if(note.getErgoLinkIds().size() > 0)
		{
			for(Long ts : note.getErgoLinkIds())
			{
				m_Links.put(ts, note);
			}
			updateGraphLinks();
		}
	}
	
	public void addedLastNote()
	{
		this.repaint();
	}
	
	public boolean receivesNoLongerAppliesNotes() { return false;
	}
	
	/**
	 * Swaps in a new empty table and pushes it to the graph, which removes every note marker.
	 */
	public void clearNotes() {
		m_Links = new Hashtable<Long, ADentalNote>();
		updateGraphLinks();
	}

	public boolean canClose()
	{
		return true;
	}
	
	/**
	 * A non-null patient rebuilds the whole view through initErgo. A null patient only stops the
	 * timer and leaves the last graph on screen.
	 */
	public void setPatient(CPatient c)
	{
		if(c != null)
		{
			m_CurrentPatient = c;
			
			if(m_DR != null)
				m_CurrentUser = m_DR.getCUser();
			initErgo();
		}
		else // No Patient Loaded
		{
			if(m_UpdateTimer != null)
			{
				m_UpdateTimer.stop();
			}
		}
	}
	
	/**
	 * The graph reports the marker's exact timestamp, so the lookup needs an exact key match;
	 * nothing happens without a dental record.
	 */
	public void dentalNoteClicked(long timestamp) {
		if(m_DR != null)
		{
			ADentalNote note = m_Links.get(timestamp);
			if(note != null)
				m_DR.getCaseHistoryPanel().selectNote(note);
		}
	}

	/**
	 * Live mode without initErgo: picks the unit by name, selects the last date entry, sets today
	 * as the current date and forces a fetch. It then starts the update timer, creating it on the
	 * first call only.
	 */
	public void setData(String unitname,CUser user,CPatient patient)
	{
		m_CurrentUser = user;
		m_CurrentPatient = patient;
		switchUnit(unitname);
		
		// On an empty date box the index is -1, which clears the selection; changeDate then falls
		// back to the last server date.
		m_DateSelection.setSelectedIndex(m_DateSelection.getItemCount()-1);
		m_CurrentDate = RxTimeTools.getDateInt();
		changeDate(true);
		
		if(m_UpdateTimer != null)
		{
			m_UpdateTimer.start();
		}
		else 
		{
			Action ergoUpdate = new AbstractAction()
				{
					private static final long serialVersionUID = 748424502643423329L;

				public void actionPerformed(ActionEvent e)
			    {
					updateErgoView(false);
			    }};
			    
			// Each tick after 1000 ms calls updateErgoView(false), which returns at once while the
			// panel is not on screen.
			m_UpdateTimer = new Timer(1000, ergoUpdate);
			m_UpdateTimer.start();
		}
		
	}

	/**
	 * Sets the toggle and the graph together; setSelected on a toggle button fires no action
	 * event, so the graph has to be told directly.
	 */
	public void setFreeze(boolean freeze) {
		m_Freeze.setSelected(freeze);
		((GraphPanel)m_GraphPanel).setFreeze(freeze);
	}
	
	/**
	 * Shows a fixed set of events with no server fetch. Each combo box is reduced to a single
	 * entry, the timer is stopped, and the graph is frozen with the Freeze button disabled.
	 */
	public void setData(String unitname, String provider, int patient, int date,
									LinkedList<ErgoEvent> data)
	{
		m_ProviderSelection.removeAllItems();
		m_ProviderSelection.addItem(provider);
		
		m_UnitSelection.removeAllItems();
		m_UnitSelection.addItem(unitname);
		
		switchUnit(unitname);
		
		m_DateSelection.removeAllItems();
		m_DateSelection.addItem(RxTimeTools.formatDate(date));
			
		m_CurrentDate = date;

		if(m_UpdateTimer != null)
		{
			m_UpdateTimer.stop();
		}
		m_Freeze.setSelected(true);
		m_Freeze.setEnabled(false);
		((GraphPanel)m_GraphPanel).setFreeze(true);
		
		// The events are copied into m_MEvents, so the graph draws the panel's own list, not the
		// caller's.
		m_MEvents.clear();
		m_MEvents.addAll(data);
		((GraphPanel)m_GraphPanel).update(m_MEvents);
		repaint();
	}
	
	/*
	 * Clear data and stop the update timer
	 */
	public void clearData()
	{
		m_ProviderSelection.removeAllItems();
		m_UnitSelection.removeAllItems();
		m_DateSelection.removeAllItems();
		
		if(m_UpdateTimer != null)
		{
			m_UpdateTimer.stop();
		}
		m_Freeze.setSelected(true);
		m_Freeze.setEnabled(false);
		((GraphPanel)m_GraphPanel).setFreeze(true);
		
		// The graph is given the emptied list so it draws no events; note links in m_Links are
		// kept.
		m_MEvents.clear();
		((GraphPanel)m_GraphPanel).update(m_MEvents);
		
		repaint();
	}
	
	/**
	 * Follows a note's link to the graph. The date is the upper 32 bits of the timestamp, so a
	 * timestamp whose upper half is date d is matched against formatted d in the date box. An
	 * error dialog appears if the timestamp is not a key in m_Links or its date is not listed.
	 */
	public void setErgoSelected(long timestamp)
	{
		boolean linkfound = false;
		
		int date = (int)(timestamp >> 32);
		
		String dates = RxTimeTools.formatDate(date);
		
		Set<Long> set = m_Links.keySet();
		((GraphPanel)m_GraphPanel).resetClickedTimestamp();
		
		for(Object oo : set)
		{
			Long p = (Long)oo;
			if( p.longValue() == timestamp)
			{	// Links have to match as they come from graphPanel
				
				// Switch ComboBox selections and update
				int j = m_DateSelection.getItemCount();
				for( int i=0;i<j;i++)
				{
					String s = (String)m_DateSelection.getItemAt(i);
					if(s.equals(dates))
					{
						if(m_DR != null)
						{
							// Make sure that Ergo tab is selected
							int sel = m_DR.getBottomPanel().getSelectedIndex();
							// Brings the bottom tab titled "Ergo" to the front if another tab is
							// showing.
							int erg = m_DR.getBottomPanel().indexOfTab("Ergo");
							if(sel!=erg)
								m_DR.getBottomPanel().setSelectedIndex(erg);
						}
						m_DateSelection.setSelectedIndex(i);
						// If the selection changes, the date listener has already run
						// changeDate(false), so this call finds m_CurrentDate equal and fetches
						// nothing. It does the loading when no listener is attached yet.
						changeDate(false);
						
						// Selecting the toggle stops updateErgoView from moving the graph to the
						// current time; the graph then scrolls to the linked point.
						if(!m_MEvents.isEmpty())
						{
							m_Freeze.setSelected(true);
							((GraphPanel)m_GraphPanel).scrollToTime(timestamp,true);
						}
						linkfound = true;
						break;
					}
				}
				// Keys are unique, so the scan ends at the first match whether or not its date was
				// found.
				break;
			}
		}

		this.repaint();
		
		if(!linkfound)
		{
			JOptionPane.showMessageDialog(this, 
					"Ergo Data Not Found For Date "+dates,
		            "Unable To Follow Ergo Link",
		            JOptionPane.ERROR_MESSAGE);
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
	}

	/**
	 * Works in two modes. With no clicked point it offers to remove all ergo links of each
	 * selected note. With a clicked point it links each selected note there, or offers to unlink
	 * notes already linked to it. Approved notes are skipped in both modes.
	 */
	private void linkNote() {
		if(m_DR == null)
		{
			return;
		}
		boolean updates = false;
		
		CaseHistoryPanel chp = m_DR.getCaseHistoryPanel();
		LinkedList<ADentalNote> lst = chp.getSelectedNotes(true);
		
		if(lst.isEmpty())
		{
			JOptionPane.showMessageDialog(this, 
					"Select the Case Notes to Link Here.",
		            "Unable To Link Case Notes",
		            JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		long mouseClickPoint = ((GraphPanel)m_GraphPanel).getClickedTimestamp();
		// getClickedTimestamp gives 0 or less when no point is clicked, including after
		// resetClickedTimestamp.
		if(mouseClickPoint <=0) // No point clicked: unlink all Ergo links of the selected notes
		{
			for(ADentalNote dn : lst)
				{
				if(dn.getApprovalState() == ApprovalStatus.APPROVED) {
		            continue;
		        }
				
		        if( (dn.getErgoLinkIds() != null) && (!dn.getErgoLinkIds().isEmpty()))
		        {  
		        	String[] options = { "Remove", "Cancel" };
		        	int n =
		        			JOptionPane.showOptionDialog(this,
		        			          "This Case Note has "+dn.getErgoLinkIds().size()+
		        			          " Ergo Links.  Do you want to remove the links?",
		        		        "Remove Ergo Link",
		        		        JOptionPane.YES_NO_OPTION,
		        		        JOptionPane.QUESTION_MESSAGE,
		        					null, options, options[1]);
		        	// Only the Cancel choice, index 1, skips the note; any other result of the
		        	// dialog goes on to the loop below.
		        	if(n==1)
		        	{ // Cancelled
		        		continue;
		        	}
		        }
		        // The same addErgo call is used here for removal and below for adding a link, so
		        // what it does with an id the note already holds is decided inside the note.
		        for(Long ergoid : dn.getErgoLinkIds())
		        {
		        	m_Links.remove(ergoid);
		        	dn.addErgo(ergoid);
		        	updates = true;
		        }
			}
			// Changes are saved through the notes manager; both the graph markers and the
			// case-history panel are then redrawn to show the new links.
			if(updates)
			{
				m_DR.getDentalNotesMgr().updateDatabase();
				updateGraphLinks();
				m_DR.getCaseHistoryPanel().getPanel().repaint();
			}
			this.repaint();
			return;
		}

		for(ADentalNote dn : lst)
		{
			if(dn.getApprovalState() == ApprovalStatus.APPROVED) {
	            continue;
	        }
			
			// Comparing with contains autoboxes the long click point to a Long, which matches an
			// equal stored id.
			if( (dn.getErgoLinkIds() != null) && (dn.getErgoLinkIds().contains(mouseClickPoint)))
			{  
				String[] options = { "Remove", "Cancel" };
		        	int n =
		        			JOptionPane.showOptionDialog(this,
		        			          "This Ergo Data Point (" +
		        			        		RxTimeTools.formatDateTime(mouseClickPoint, " ") +
		        				          ") is already Linked to this Case Note." +
		        				          "  Do you want to remove the link?",
		        		        "Remove Image Link",
		        		        JOptionPane.YES_NO_OPTION,
		        		        JOptionPane.QUESTION_MESSAGE,
		        					null, options, options[1]);	

		        	if(n==1)
		        	{ // Cancelled
		        		continue;
		        	}
		        	if(n==0)
		        	{ // Remove
		        		m_Links.remove(mouseClickPoint);
		        		dn.addErgo(mouseClickPoint);
		        		updates = true;
		        		continue;
		        	}
			}
			// Several notes can be linked to one point, but m_Links keeps only the last one, so a
			// click on that marker selects that note.
			m_Links.put(mouseClickPoint, dn);
			dn.addErgo(mouseClickPoint);
			updates = true;
		}
		if(updates)
		{
			m_DR.getDentalNotesMgr().updateDatabase();
			updateGraphLinks();
			m_DR.getCaseHistoryPanel().getPanel().repaint();
		}
		((GraphPanel)m_GraphPanel).resetClickedTimestamp();
		this.repaint();
	}

	/**
	 * Rebuilds a timestamp-to-tooltip table from m_Links and replaces the graph's set of markers
	 * with it; a null note would give an empty tooltip.
	 */
	private void updateGraphLinks() {
		if(m_Links == null)
		{
			return;
		}
		Hashtable<Long, String> links = new Hashtable<Long, String>();
		for(Long timestamp : m_Links.keySet())
		{
			ADentalNote note = m_Links.get(timestamp);
			String tooltip = "";
			if(note != null)
			{
				tooltip = note.getToolTip(null);
			}
			links.put(timestamp, tooltip);
		}
		((GraphPanel)m_GraphPanel).setDentalNoteLinks(links);
	}

	/**
	 * Takes the first unit whose name equals the given one; m_Device becomes null when none does.
	 */
	private void switchUnit(String unitname)
	{
		Device device = null;
		
		for(Device d : m_DentalUnits)
		{
			if(unitname.equals(d.getDeviceName()))
			{
				device = d;
				break;
			}
		}
		
		m_Device = device;
	}
	
	/**
	 * Order matters: listeners are detached, the unit is chosen from the user's session room, and
	 * the date list is rebuilt and loaded by changeDate(true). Then the boxes are enabled by
	 * permission, the timer is restarted, and the listeners are attached again. The provider box
	 * is emptied here and refilled in changeDate.
	 */
	private void initErgo()
	{
		if(m_CurrentUser != null)
			m_SelectedProvider = m_CurrentUser.getPersonID();
		m_ProviderSelection.removeAllItems();
		m_Providers.clear();
		
		if(m_DateSelectionListener != null)
			m_DateSelection.removeItemListener(m_DateSelectionListener);
		if(m_ProviderSelectionListener != null)
			m_ProviderSelection.removeItemListener(m_ProviderSelectionListener);
		if(m_UnitSelectionListener != null)
			m_UnitSelection.removeItemListener(m_UnitSelectionListener);
		
		Device clientpc = null;
		LinkedList<CSessionData> sessions = null;
		// A failed session lookup leaves sessions null, so no room is matched and only a debug
		// line is logged.
		try{
			sessions = m_App.getResourceProxy().getSessions(); 
		}catch(Exception eee){}
		
		if(sessions != null)
		{
			for(CSessionData sd : sessions)
			{
				if( (sd.m_CUser != null) && (m_CurrentUser != null) )
					if(m_CurrentUser.getPersonID() == sd.m_CUser.getPersonID())
					{
						clientpc = sd.m_ClientPC;
						break;
					}
			}
		}
		
		if(clientpc != null)
		{
			// The first type-2 device in the same room as the user's client PC becomes the
			// selected unit.
			for(Device device : m_Devices)
			{
				if((device.getDeviceType()==2) &&
					(device.getRoomID() == clientpc.getRoomID()))
				{
					m_UnitSelection.setSelectedItem(device.getDeviceName());
					break;
				}
			}
		}
		else
		{
			RxLogWriter.LOG.debug("ErgoPanel:Current Session Not Found!");
		}

		// When no room matched, the unit stays at whatever the box already had selected, which is
		// the first unit added unless it was changed.
		switchUnit((String)m_UnitSelection.getSelectedItem());
		
		LinkedList<Integer> ergodates = null;
		try {
			// A failed lookup leaves ergodates null, and then only today's date is offered.
			ergodates = ((IClinicProxy) m_App.getClinicProxy()).getErgoEventDates(m_CurrentPatient.getPersonID());
		} catch (Exception eee){
		}

		m_DateSelection.removeAllItems();
			
		m_CurrentDate = RxTimeTools.getDateInt();
		String curd = RxTimeTools.formatDate(m_CurrentDate);
		String s = "";
		if(ergodates != null)
		{
			// Today is appended only when the last server date differs from it. Server dates d1
			// and today give two entries; d1 and d2 give d1, d2 and today; an empty list leaves s
			// empty, so today is the only entry.
			for(Integer i:ergodates)
			{
				s = RxTimeTools.formatDate(i);
				m_DateSelection.addItem(s);
			}
			
			if(!s.equals(curd))
				m_DateSelection.addItem(curd);
		}
		else
		{
			m_DateSelection.addItem(curd);
		}
		// Selects the last entry, which is always today's date.
		m_DateSelection.setSelectedIndex(m_DateSelection.getItemCount()-1);
		changeDate(true);

		// The provider box stays enabled only for a user with permission 1, or with both 54 and
		// 61; without a user both boxes are disabled.
		if((m_DR == null) || (m_DR.getCUser() == null))
		{
			m_ProviderSelection.setEnabled(false);
			m_DateSelection.setEnabled(false);
		}
		else if( (!m_DR.getCUser().hasPermission(1)) &&
				( !((m_DR.getCUser().hasPermission(54)) &&
				   (m_DR.getCUser().hasPermission(61)))))
		{
			m_ProviderSelection.setEnabled(false);
		}
		else
		{
			m_ProviderSelection.setEnabled(true);
		}

		
		Action ergoUpdate = new AbstractAction()
			{
				private static final long serialVersionUID = 1685205231762437164L;

				public void actionPerformed(ActionEvent e)
			    {
			    	updateErgoView(false);}};

		// The old timer is stopped before it is replaced, so only one timer calls updateErgoView.
		if(m_UpdateTimer != null)
			m_UpdateTimer.stop();
		m_UpdateTimer = new Timer(1000, ergoUpdate);
		m_UpdateTimer.start();
		
		// Each listener is created once and reused for every later patient.
		if(m_DateSelectionListener == null)
		{
			m_DateSelectionListener = new ItemListener(){
			public void itemStateChanged(ItemEvent e){
			if (e.getStateChange() == ItemEvent.SELECTED) 
			{
				changeDate(false);
			}}};
		}
		if(m_ProviderSelectionListener == null)
		{
			m_ProviderSelectionListener =  new ItemListener(){
			public void itemStateChanged(ItemEvent e){
			if (e.getStateChange() == ItemEvent.SELECTED) 
			{
				String s = (String)m_ProviderSelection.getSelectedItem();
				// Maps the chosen name back to its ID. The events and m_LastUpdate are reset so
				// that the forced update refetches the whole day for that provider.
				for(final Iterator<Integer> iterator = m_Providers.keySet().iterator(); iterator.hasNext();) {
					final Integer k = iterator.next();
					final String l = m_Providers.get(k);
					if(l.equals(s))
					{ // switch to selected provider
						m_SelectedProvider = k;
						
						m_MEvents.clear();
						m_LastUpdate = 0;
						updateErgoView(true);
						break;
					}
				}
			}}};
		}
		if(m_UnitSelectionListener == null)
		{
			m_UnitSelectionListener = new ItemListener(){
			public void itemStateChanged(ItemEvent e){
			if (e.getStateChange() == ItemEvent.SELECTED) 
			{
				String us = (String)e.getItem();
				// Reacts only when the item being selected is the box's current selection.
				if(m_UnitSelection.getSelectedItem().equals(us))
					switchUnit(us);
			}}};
		}
		
		m_DateSelection.addItemListener(m_DateSelectionListener);
		m_ProviderSelection.addItemListener(m_ProviderSelectionListener);
		m_UnitSelection.addItemListener(m_UnitSelectionListener);
	}
	
	/**
	 * Reloads the date's events only when needed. With server dates [d1, d2] and boxes [d1, d2,
	 * today], index 2 is past the list and loads today. Index 0 with m_CurrentDate already d1 and
	 * force false does nothing. If the dates can't be fetched, nothing is loaded even when forced.
	 */
	private void changeDate(boolean force) {
		int selno = m_DateSelection.getSelectedIndex();
		
		LinkedList<Integer> ergodates = null;
		try {
			ergodates = ((IClinicProxy) m_App.getClinicProxy()).getErgoEventDates(m_CurrentPatient.getPersonID());
		} catch (Exception eee){}
		
		if(ergodates != null)
		{
			// A negative index means nothing is selected, and the last server date is used.
			if(selno < 0)
			{
				selno = ergodates.size()-1;
			}
			// Data is fetched again when the index lies past the server's dates, when the date
			// changed, or when forced. An index past the server's dates is the today entry added
			// in initErgo, and it sets m_CurrentDate to today.
			if((selno >= ergodates.size()) || 
				(m_CurrentDate != ergodates.get(selno)) || force)
			{
				m_LastUpdate = 0;
				
				if(selno < ergodates.size())
				{
					m_CurrentDate = ergodates.get(selno);
				}
				else
				{
					m_CurrentDate = RxTimeTools.getDateInt();
				}
				
				String msg = "Fetching Ergo Data for date "+RxTimeTools.formatDate(m_CurrentDate)+" from the Server";
				// The monitor runs from 0 to 100; setting 100 at the end closes it.
				ProgressMonitor pm = new ProgressMonitor(this,
						msg,
					    null, 0, 100);
				pm.setProgress(0);
				// Past dates are frozen with the Freeze button disabled, while today's date
				// scrolls along with new events.
				if(m_CurrentDate != RxTimeTools.getDateInt())
				{
					m_Freeze.setSelected(true);
					m_Freeze.setEnabled(false);
					((GraphPanel)m_GraphPanel).setFreeze(true);
					m_Freeze.setToolTipText("Disabled for dates other than today.");
				}
				else
				{
					m_Freeze.setSelected(false);
					m_Freeze.setEnabled(true);
					((GraphPanel)m_GraphPanel).setFreeze(false);
					m_Freeze.setToolTipText("Disable AutoScrolling");
				}
				
				m_MEvents.clear();
					
				// Forced, so it fetches even when the panel is hidden; with the list empty and
				// m_LastUpdate 0 it starts at the beginning of m_CurrentDate.
				updateErgoView(true);
					
				LinkedList<Integer> ergoproviders = null;
				// After the update, m_LastUpdate is the last event's timestamp or, with no events,
				// m_CurrentDate shifted left 32 bits; its upper half is therefore the date, d for
				// an empty day d.
				int selecteddate = (int)(m_LastUpdate >> 32);
				try{
					ergoproviders = ((IClinicProxy) m_App.getClinicProxy()).getErgoEventProviders(m_CurrentPatient.getPersonID(), selecteddate);
				}catch(Exception ex){RxLogWriter.LOG.debug("getErgoEventProviders:"+ex);}
				if(ergoproviders != null)
				{
					for(Integer pr : ergoproviders)
					{
						// Only providers not yet listed are added; names from earlier dates stay
						// until initErgo clears the box.
						if(m_Providers.get(pr) == null)
						{
							String name = ""+pr;
							if(m_DR != null)
								name = DentalNotesMgr.getName(pr);
								
							m_Providers.put(pr, name);
							// Adding to an empty combo box selects that item, so with the listener
							// attached the first provider added switches to that provider and
							// triggers a refetch.
							m_ProviderSelection.addItem(name);
						}
					}
				}

				// The current user is always listed. When the box is disabled, the user's own name
				// is selected, which through the listener makes that user the selected provider.
				if((m_DR != null) && (m_DR.getCUser() != null))
				{
					int curprovider = m_DR.getCUser().getPersonID();
					if(m_Providers.get(curprovider) == null)
					{
						String name = DentalNotesMgr.getName(curprovider);
						m_Providers.put(curprovider, name);
						m_ProviderSelection.addItem(name);
					}
					
					if(!m_ProviderSelection.isEnabled())
					{
						String name = DentalNotesMgr.getName(curprovider);
						m_ProviderSelection.setSelectedItem(name);
					}
				}
			
				this.repaint();
				
				pm.setProgress(100);
			}
		}
	}
	
	/**
	 * Fetches only events after what is already held. The first fetch starts at lowdate; for date
	 * int d, lowdate is d shifted left 32 bits, the lowest timestamp of that day. Later fetches
	 * start at m_LastUpdate. A failed fetch leaves events empty.
	 */
	private void updateErgoView(boolean force)
	{
		if(!force)
		{ // Don't update if not showing
			if(!isShowing())
				return;
		}
		
		LinkedList<ErgoEvent> events = new LinkedList<ErgoEvent>();
		
		long lowdate = m_CurrentDate;
		lowdate = lowdate << 32;
		
		if(m_CurrentPatient != null)
		{
			try {
				
				int provider = m_SelectedProvider;
				int patient = m_CurrentPatient.getPersonID();
				
				if(m_MEvents.isEmpty() && (m_LastUpdate <= 0))
				{
					events =
							((IClinicProxy) m_App.getClinicProxy()).getErgoEvents(null, provider, patient, lowdate, -1);
				}
				else
				{
					events =
							((IClinicProxy) m_App.getClinicProxy()).getErgoEvents(null, provider, patient,
												m_LastUpdate, -1);
				}
			} catch (Exception e) {
				RxLogWriter.LOG.debug("ErgoPanel:updateErgoView:Exception fetching ErgoEvents:"+e);
				RxLogWriter.LOG.catching(e);
			}
		}
		
		m_MEvents.addAll(events);
		// A connection-lost event stops the timer; only setData or initErgo start it again.
		for(ErgoEvent ev : events)
		{
			if(ev.isConnectionLostEvent())
			{
				if(m_UpdateTimer != null)
				{
					m_UpdateTimer.stop();
				}
				break;
			}
		}

		// m_Linear is selected and disabled in the constructor and not changed elsewhere, so the
		// graph is redrawn on every call.
		if(!events.isEmpty() || m_Linear.isSelected())
		{
			// Without freeze, the view is moved to the current date and time before the redraw.
			if(!m_Freeze.isSelected())
			{
				((GraphPanel)m_GraphPanel).setPos(RxTimeTools.getDateInt(), 
						RxTimeTools.getTimeInt());
			}
			((GraphPanel)m_GraphPanel).update(m_MEvents);
		}
		
		// With no events, m_LastUpdate falls back to the day's start unless it is already
		// positive. Otherwise it takes the last event's timestamp, which becomes the lower bound
		// of the next fetch.
		if(m_MEvents.isEmpty())
		{
			if(m_LastUpdate <= 0)
				m_LastUpdate = lowdate;
		}
		else
		{
			m_LastUpdate = m_MEvents.getLast().m_DateTime;
		}

		
	}

}
