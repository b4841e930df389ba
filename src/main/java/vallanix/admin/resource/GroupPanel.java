/*
 * Lists groups in a table and lets a user holding permission 21 add, update or inactivate them.
 * Groups are loaded once in the constructor into m_CGroups and given to the table. Add and update
 * go through GroupAdmDlg, while inactivation is done here by writing a status change and dropping
 * the group from the list. Update and inactivate both start from getSelectedCGroup, which maps the
 * selected table row to m_CGroups, and both refuse the group with ID 1.
 */
package vallanix.admin.resource;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CUser;
import solmetra.typesg.Group;

/**
 * Denna panel listar alla grupper
 * <p>
 * Här kan man lägga till, editera och inaktivera
 * grupper
 * </p>
 *
 */
public class GroupPanel extends RxPanel
{
	private static final long serialVersionUID = 1L;

	private RxTable<CGroup> m_GroupTable;

    private LinkedList<CGroup> m_CGroups;

    private Frame m_ParentFrame;

    private IResourceProxy m_ResourceProxy;
    
    private final IRxApplication m_App;

    /**
     * Constructor
     */
    public GroupPanel(Frame parentFrame, IResourceProxy resourceProxy, IRxApplication app)
    {
        super(BoxLayout.Y_AXIS, null);
        m_ParentFrame = parentFrame;
        m_ResourceProxy = resourceProxy;
        m_App = app;

        // The table is built before loading, so it exists even when loading fails; a null result
        // from getCGroups leaves it empty.
        create_GUI();
                
        // Fill logics giving out data from database
        if ((m_CGroups = AdmTools.getCGroups(this, resourceProxy)) != null)
        	m_GroupTable.setTableData(m_CGroups);
    }

    /**
     * Main table holding group data
     */
    private void create_GUI()
    {
        TableModelGroup tableModel = new TableModelGroup();

        // Create table & set model
        m_GroupTable = new RxTable<>(tableModel);
        
        // Add table to scrollpane
        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_GroupTable.getBackground());
        sp.getViewport().add(m_GroupTable);

        m_GroupTable.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                // A left double-click on a selected row opens the same update flow as the Update
                // button.
                if( SwingUtilities.isLeftMouseButton(me) && me.getClickCount() > 1 )
                {
                    int row = m_GroupTable.getSelectedRow();
                    if( row >= 0 )
                    	onUpdateGroup();
                }
            }
        });
        
        add(sp);
        
        // Filler
        add(PanelFactory.createFillerY());
        add(PanelFactory.createFillerY());
        
        addButtonPanel();
        
        // Filler
        add(PanelFactory.createFillerY());
    }

    
    /**
     * ADD , UPDATE , INACTIVATE
     */
    protected void addButtonPanel()
    {
        Action actionAdd = new AbstractAction(RxText.L_ADD)
        {
			private static final long serialVersionUID = 1L;

			@Override
            public void actionPerformed(ActionEvent e)
            {
                onAddGroup();
            }
        };

        Action actionUpdate = new AbstractAction(RxText.L_UPDATE)
        {
			private static final long serialVersionUID = 1L;

			@Override
            public void actionPerformed(ActionEvent e)
            {
            	onUpdateGroup();
            }
        };
        
        Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE)
        {
			private static final long serialVersionUID = 1L;

			@Override
            public void actionPerformed(ActionEvent e)
            {
                onInactivateGroup();
            }
        };

        JComponent buttons[] = {
        		new JButton(actionAdd),
        		new JButton(actionUpdate),
                null, // create empty panel
        		new JButton(actionInactivate)
        };
        JPanel panel = PanelFactory.createButtonPanel(buttons);
        add(panel);
    }

	/**
	 * Returns the group at the selected row, using the row index directly as a position in
	 * m_CGroups; with no selection, or no list loaded, it shows an error and returns null.
	 */
	private CGroup getSelectedCGroup()
	{
		int nIndex;
		CGroup cgroup = null;
		nIndex = m_GroupTable.getSelectedRow();
		if (nIndex >= 0 && m_CGroups != null) {
			cgroup = m_CGroups.get(nIndex);
		} else {
			String strTitle = AdmText.L_UPDATE_GROUP;
			String strMsg = AdmText.M_GROUP_NOT_SELECTED;
			JOptionPane.showMessageDialog(this, strMsg, strTitle,
				JOptionPane.ERROR_MESSAGE);
		}

		return cgroup;
    }
    
	
	/**
	 * Cancel not in use...
	 */
    @Override
    protected void onCancel()
    {
    }

    /**
     * OK not in use
     */
    @Override
    protected void onOK()
    {
    }

    /**
	 * Add new group to database.
	 */
    private void onAddGroup() {

    	CUser user = m_App.getCurrentUser();

		// Without permission 21 the add does nothing, and no message is shown.
		if(!user.hasPermission(21)){

			return;
		}

		// A null group is passed for a new entry, unlike onUpdateGroup, which passes the selected
		// group.
		GroupAdmDlg groupAdmDlg = new GroupAdmDlg(m_ParentFrame,  null, m_ResourceProxy, m_App);

		groupAdmDlg.setVisible(true);
        if (groupAdmDlg.getReturnValue() == 0) {
        	CGroup cgroup = groupAdmDlg.getCGroup();

        	if (cgroup != null) {
        		m_GroupTable.addRow(cgroup);
            }
        }
    }

    /**
	 * 
	 * 
	 * Update existing group popup window with old settings
	 * 
	 * Update group in database
	 * 
	 */
    private void onUpdateGroup()
    {
    	CGroup cgroup = null;
		// Selection is checked first, so a missing selection shows its error even to a user
		// without permission, who is otherwise turned away silently.
		cgroup = getSelectedCGroup();
		if (cgroup == null)
			return;
		CUser user = m_App.getCurrentUser();
		if(!user.hasPermission(21)){
			return;
		}

		// Group ID 1, noted inline as the admin group, is always refused with an error before any
		// dialog opens.
		String strTitle = AdmText.L_UPDATE_GROUP;
		// adm group
		if (cgroup.getGroup().getGroupID() == 1)
		{
			String strMsg = AdmText.M_UPDATE_ADM_GROUP;
			JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		GroupAdmDlg groupAdmDlg = new GroupAdmDlg(m_ParentFrame, cgroup, m_ResourceProxy, m_App);
        groupAdmDlg.setVisible(true);
        if (groupAdmDlg.getReturnValue() == 0) {
        	cgroup = groupAdmDlg.getCGroup();

        	// No row is replaced here; the table is only told to refresh.
        	if (cgroup != null)
        		m_GroupTable.onTableChanged();
        }

    	
    }

    /**
	 * Inactivate a group: instead of removing it, its status is updated
	 * in the database
	 */
    private void onInactivateGroup()
    {
    	CGroup cgroup = null;
		cgroup = getSelectedCGroup();
		if (cgroup == null)
			return;

		CUser user = m_App.getCurrentUser();
		if(!user.hasPermission(21)){
			return;
		}

		String strTitle = AdmText.L_UPDATE_GROUP;
		// adm group
		if (cgroup.getGroup().getGroupID() == 1)
		{
			String strMsg = AdmText.M_INACTIVATE_ADM_GROUP;
			JOptionPane.showMessageDialog(this, strMsg, strTitle,
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Example: a group named Lab gives the question text followed by two spaces, Lab and a
		// question mark.
		String strMsg = AdmText.Q_INACTIVATE_GROUP + "  " + cgroup.getGroup().getGroupName() + "?";
		int opt = JOptionPane.showConfirmDialog(this, strMsg, strTitle,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (opt != JOptionPane.YES_OPTION)
			return;
		
		// A copy of the group gets status 5, which the inline note marks as deleted, and is
		// wrapped in a new CGroup with null as its second argument; updateGroup receives both the
		// old and the new version.
		Group dgroup = new Group(cgroup.getGroup());
		dgroup.setStatus(5); // deleted
		CGroup cdgroup = new CGroup(dgroup, null);
        try {
        	m_ResourceProxy.updateGroup(cgroup, cdgroup);
    		// The selection is read again after the database call, and only then is the group
    		// removed from the list and the table reset from that list.
    		cgroup = getSelectedCGroup(); // make sure we still have it
			m_CGroups.remove(cgroup);
			m_GroupTable.setTableData(m_CGroups);
		}
		catch (Exception ex) {
			// On failure only a message is shown, and the list and table are left unchanged.
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
    }

}
