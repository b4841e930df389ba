/*
 * Builds the user administration panel: a multi-select table of CUser rows above Add, Update,
 * Inactivate and Refresh buttons. The user list is fetched from the application the first time the
 * panel is shown, kept in m_CUsers and handed to the table; Refresh replaces it. Add and Update
 * open UserAdmDlg and put its result back into the table, while Inactivate sets status 5 on the
 * selected users' server records and then drops their rows. Selected table rows are looked up by
 * position in m_CUsers, so the code relies on the table's rows and that list being in the same
 * order.
 */
package vallanix.admin.resource;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.iadmin.AdmTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

public class UserPanel extends RxPanel {

  private static final long serialVersionUID = 1L;

  private RxTable<CUser> m_userTable;
  private LinkedList<CUser> m_CUsers;
  /**
   * The logged-in user, reloaded each time the panel becomes visible; onInactivate reads it, so it
   * is only set after the first setVisible(true).
   */
  private CUser m_CUser;
  private LinkedList<CGroup> m_CGroups;
  private IRxApplication m_App;
  private Frame m_ParentFrame;
  private IResourceProxy m_ResourceProxy;
  
  public UserPanel(Frame parentFrame, IRxApplication app, IResourceProxy resourceProxy) {
    super(1, null);
    m_ParentFrame = parentFrame;
    m_App = app;
    m_ResourceProxy = resourceProxy;
    // Groups are fetched once here and shared with the table model for the groups column;
    // onRefresh does not reload them.
    m_CGroups = AdmTools.getCGroups(parentFrame, resourceProxy);
  	create_GUI();
  }
  
  private void create_GUI() {
    TableModelUser tableModel = new TableModelUser(m_CGroups);
    m_userTable = new RxTable<CUser>(tableModel);
    m_userTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent me) {
        // A left double-click with a selected row does the same as the Update button.
        if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() > 1) {
          int row = m_userTable.getSelectedRow();
          if (row >= 0)
            onUpdateUser();
        }
      }
    });
    m_userTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    JScrollPane sp = new JScrollPane();
    sp.getViewport().setBackground(m_userTable.getBackground());
    sp.getViewport().add(m_userTable);
    add(sp);
    
    add(PanelFactory.createFillerY());
    add(PanelFactory.createFillerY());
    
    addButtonPanel();
    
    add(PanelFactory.createFillerY());
  }

  protected void addButtonPanel() {
  	Action actionAdd = new AbstractAction(RxText.L_ADD) {
      private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
        onAddUser();
			}
    };
  	Action actionUpdate = new AbstractAction(RxText.L_UPDATE) {
      private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
        onUpdateUser();
			}
    };
  	Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE) {
      private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				onInactivate();
			}
    };
  	Action actionRefresh = new AbstractAction(RxText.L_REFRESH) {
      private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				onRefresh();
			}
    };
    
    final JButton buttonAdd = new JButton(actionAdd);
    final JButton buttonUpd = new JButton(actionUpdate);
    final JButton buttonInactivate = new JButton(actionInactivate);
    final JButton buttonRefresh = new JButton(actionRefresh);
  	
    // Keeps the buttons in step with the selection: none selected disables Update and Inactivate,
    // exactly one enables both, and several enable only Inactivate since onUpdateUser works on a
    // single row. Before the first selection event both are enabled, which is why the handlers
    // check the selection themselves.
    m_userTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent lse) {
        int rowc = m_userTable.getSelectedRowCount();
        if (rowc < 1) {
          buttonUpd.setEnabled(false);
          buttonInactivate.setEnabled(false);
        } else if (rowc == 1) {
          buttonUpd.setEnabled(true);
          buttonInactivate.setEnabled(true);
        } else {
          buttonUpd.setEnabled(false);
          buttonInactivate.setEnabled(true);
        }
      }
    });


    
    JComponent [] buttons = { buttonAdd, buttonUpd, null, buttonInactivate, buttonRefresh };

  	buttonAdd.setRolloverEnabled(false);
  	buttonUpd.setRolloverEnabled(false);
  	buttonInactivate.setRolloverEnabled(false);
  	JPanel panel = PanelFactory.createButtonPanel(buttons);
  	add(panel);
  }
  
	/**
	 * Fetches only while m_CUsers is null, so later showings reuse the first list; a null result
	 * leaves the table as it was.
	 */
	private void getCUsers() {
    if (m_CUsers == null) {
      boolean getFromServer = true;
      m_CUsers = m_App.getUserList(getFromServer);
      if (m_CUsers != null)
        m_userTable.setTableData(m_CUsers);
    }
	}

  @Override
  public void setVisible(boolean bFlag) {
    super.setVisible(bFlag);
    if (bFlag) {
      if (m_CUsers == null)
        getCUsers();
      m_CUser = m_App.getCurrentUser();
    }
  }
  
  @Override
  protected void onOK() {
    
  }
  
  @Override
  protected void onCancel() {
    
  }

  
  
	/**
	 * Without permission 21 the action ends silently. The dialog is opened with a null CUser, and
	 * only when it returns 0 and yields a non-null record is that record appended as a table row.
	 */
	private void onAddUser() {
    CUser user = m_App.getCurrentUser();
    if ( ! user.hasPermission(21)) {
      return;
    }
	  
		CUser cuser = null;
    UserAdmDlg userAdmDlg = new UserAdmDlg(m_ParentFrame, cuser, m_ResourceProxy, m_App);
    userAdmDlg.setVisible(true);
    if (userAdmDlg.getReturnValue() == 0) {
      cuser = userAdmDlg.getCUser();
      if (cuser != null)
        m_userTable.addRow(cuser);
    }
	}
	
	/**
	 * Needs permission 21, and the account with user ID 1 can only be edited by a user who also
	 * holds permission 1. The selected row index is used directly on m_CUsers, and the edited
	 * record replaces the table entry at that same index.
	 */
	private void onUpdateUser() {
	  CUser user = m_App.getCurrentUser();
	  if ( ! user.hasPermission(21))
	    return;
		CUser cuser = null;
		String strTitle = AdmText.L_UPDATE_USER;
		int nIndex = m_userTable.getSelectedRow();
		if (nIndex >= 0 && m_CUsers != null) {
			cuser = m_CUsers.get(nIndex);
			if (cuser.getUser().getUserID() == 1 && ! m_App.getCurrentUser().hasPermission(1)) {
		    String strMsg = AdmText.M_UPDATE_ADM_USER;
				JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
	      return;
			} else {
			  UserAdmDlg userAdmDlg = new UserAdmDlg(m_ParentFrame, cuser, m_ResourceProxy, m_App);
			  userAdmDlg.setVisible(true);
			  if (userAdmDlg.getReturnValue() == 0) {
			    cuser = userAdmDlg.getCUser();
		      if (cuser != null) {
		        cuser.resetGroupNames();
		        m_userTable.getTableModel().editDataAt(nIndex, cuser);
		        m_userTable.onTableChanged();  // update view
		      }
		    }
			  return;
			}
		} else {
	    String strMsg = AdmText.M_USER_NOT_SELECTED;
			JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Runs in two phases: each selected user is checked and updated on the server in turn, and
	 * only after the loop finishes are the rows removed. Any failed check, declined confirmation
	 * or server error returns at once, so no rows are removed in that case.
	 */
	private void onInactivate() {
    CUser user = m_App.getCurrentUser();
    if ( ! user.hasPermission(21)) {
      return;
    }

    String strTitle = RxText.L_INACTIVATE;
    if (m_userTable.getSelectedRowCount() < 1) {
      String strMsg = AdmText.M_USER_NOT_SELECTED;
      JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    boolean confirmed = false;
    // With several rows one confirmation covers them all: for 3 selected rows it asks once about 3
    // users and sets confirmed so the loop asks nothing more. A single row is confirmed inside the
    // loop with its username and name instead.
    if (m_userTable.getSelectedRowCount() > 1) {
      String strMsg = RxText.L_INACTIVATE + "  " 
          + m_userTable.getSelectedRowCount() + " " + AdmText.TAB_USERS + "?";
      int opt = JOptionPane.showConfirmDialog(this, strMsg, strTitle, 
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (opt != JOptionPane.YES_OPTION)
        return;
      confirmed = true;
    }
    
    for (int nIndex : m_userTable.getSelectedRows()) {
      CUser cuser = null;
      if (nIndex < 0 || m_CUsers == null)
        return;
      cuser = m_CUsers.get(nIndex);
      if (cuser == null) {
        String strMsg = AdmText.M_USER_NOT_SELECTED;
        JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
        return;
      }
      int id = cuser.getUser().getUserID();
      // User ID 1 and the logged-in user cannot be inactivated here; either one stops the whole
      // loop.
      if (id == 1) {
        String strMsg = AdmText.M_UPDATE_ADM_USER;
        JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
        return;
      }
      if (cuser.getUser().getUserID() == m_CUser.getUser().getUserID()) {
        String strMsg = AdmText.M_INACTIVATE_CURRENT_USER;
        JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
        return;
      }
      if (!confirmed) {
        String strMsg = RxText.L_INACTIVATE + "  " + cuser.getUser().getUsername() 
            + "  " + cuser.getName() + "?";
        int opt = JOptionPane.showConfirmDialog(this, strMsg, strTitle, 
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (opt != JOptionPane.YES_OPTION)
          return;
      }
      try {
        // The server's current copy is fetched as the old record, while the row's own User object
        // is changed and wrapped as the new one, so the proxy gets both states.
        User oldUser = m_ResourceProxy.getUser(cuser.getUser());
        CUser oldCUser = m_ResourceProxy.getCUser(oldUser);
        User user1 = cuser.getUser();
        user1.setStatus(5);
        user1.setUpdatedBy(m_CUser.getPersonID());
        user1.setUpdatedDate(0);
        user1.setUpdatedTime(0);
        cuser = new CUser(null, user1, null, null);
        PersonAttrib oldAttrib = oldCUser.getCPerson().getAttrib(CPerson.AT_USER_RFID);
        PersonAttrib newAttrib = null;
        // The RFID attribute is cleared only when it holds a non-empty value; if it exists but is
        // already empty, updatePersonAttrib still runs, with a null new attribute.
        if (oldAttrib != null && ! oldAttrib.getStringValue().isEmpty()) {
          newAttrib = new PersonAttrib(oldAttrib);
          newAttrib.setStringValue("");
          newAttrib.setStatus(5);
          newAttrib.setUpdatedBy(m_CUser.getPersonID());
        }
        m_ResourceProxy.updateUser(oldCUser, cuser);
        if (oldAttrib != null)
          m_ResourceProxy.updatePersonAttrib(oldAttrib, newAttrib);
      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
        String msg = AdmText.M_INACTIVATE_FAILED + "\n" + e;
        RxLogWriter.LOG.info(msg, true);
        msg = AdmText.M_INACTIVATE_FAILED + "\n\n" + e.getMessage();
        JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return;
      }
    } // loop over selected rows
    // Rows are collected as objects first and removed afterwards, because removing by index would
    // shift later rows: with rows 2 and 5 selected, deleting row 2 would turn old row 5 into row
    // 4.
    LinkedList<CUser> remove = new LinkedList<>();
    for (int nIndex : m_userTable.getSelectedRows()) {
      CUser cuser = m_CUsers.get(nIndex);
      remove.add(cuser);
    }
    for (CUser cuser : remove) {
      m_userTable.removeRow(cuser);
      m_CUsers.remove(cuser);
    }
	}
	
  /**
   * Unlike getCUsers this always fetches again; a null result sets m_CUsers to null but leaves the
   * old table contents showing.
   */
  private void onRefresh() {
    boolean getFromServer = true;
    m_CUsers = m_App.getUserList(getFromServer);
    if (m_CUsers != null)
      m_userTable.setTableData(m_CUsers);
    
	}
}
