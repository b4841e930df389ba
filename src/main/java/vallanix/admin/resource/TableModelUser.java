/*
 * Supplies a five-column Swing table of CUser records: username, title, first name, last name and
 * group names. The group list passed to the constructor is kept and used only by getValueAt to
 * turn a user's groups into display text. removeRow deletes by user ID, and sortData orders the
 * row list with CUserComparator for the model's current sort column and direction.
 */
package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.AdmText;
import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;

import solmetra.types.CGroup;
import solmetra.types.CUser;

public class TableModelUser extends RxTableModel<CUser> {

  private static final long serialVersionUID = 1L;

  private static final int COL_USERNAME = 0;
  private static final int COL_TITLE = 1;
  private static final int COL_FIRSTNAME = 2;
  private static final int COL_LASTNAME = 3;
  private static final int COL_GROUPS = 4;

  private static final int CW_USERNAME = 100;
  private static final int CW_TITLE = 50;
  private static final int CW_FIRSTNAME = 100;
  private static final int CW_LASTNAME = 100;
  private static final int CW_GROUPS = 200;
  
  /**
   * Group list handed in by the owner; when it is null the groups column shows an empty string.
   */
  private LinkedList<CGroup> m_CGroups;

  public TableModelUser(LinkedList<CGroup> cgroups) {
    m_CGroups = cgroups;
    createColumns(null);
  }
  
  protected void createColumns(String[] sColumns) {
    String[] sColNames = { ResourceLabels.L_Username, ResourceLabels.L_Title, 
        ResourceLabels.L_FirstName, ResourceLabels.L_LastName, AdmText.L_GROUPS };
    RxTableModel.ColumnData [] defaultColumns = { 
      new RxTableModel.ColumnData(sColNames[COL_USERNAME], CW_USERNAME, JLabel.LEFT), 
      new RxTableModel.ColumnData(sColNames[COL_TITLE], CW_TITLE, JLabel.LEFT), 
      new RxTableModel.ColumnData(sColNames[COL_FIRSTNAME], CW_FIRSTNAME, JLabel.LEFT), 
      new RxTableModel.ColumnData(sColNames[COL_LASTNAME], CW_LASTNAME, JLabel.LEFT), 
      new RxTableModel.ColumnData(sColNames[COL_GROUPS], CW_GROUPS, JLabel.LEFT), 
    };    
    m_columns = defaultColumns;
  }
  
	/**
	 * Removes only the first row whose user ID equals that of recObj, so a different CUser
	 * instance with the same ID also matches; input that is not a CUser, or an empty model,
	 * returns false.
	 */
	public boolean removeRow(Object recObj) {
    boolean bRemoved = false;
    if (recObj instanceof CUser && (m_listData != null)) {
      int nSize = m_listData.size();
      int nID = ((CUser)recObj).getUser().getUserID();
      for (int n = 0; !bRemoved && n < nSize; n++) {
        CUser cuser = m_listData.get(n);
        if (cuser.getUser().getUserID() == nID) {
          m_listData.remove(n);
          bRemoved = true;
        }
      }
    }
    return bRemoved;
	}
  
  /**
   * Every path yields a non-null String: missing data, an unknown column, a null field or a null
   * group list all give an empty string.
   */
  public Object getValueAt(int nRow, int nCol) {
    if (m_listData == null)
      return "";
    CUser cUser = m_listData.get(nRow);
    String str = null;
    if (nCol == COL_USERNAME)
      str = cUser.getUser().getUsername();
    else if (nCol == COL_TITLE)
      str = cUser.getTitle();
    else if (nCol == COL_FIRSTNAME)
      str = cUser.getFirstName();
    else if (nCol == COL_LASTNAME)
      str = cUser.getLastName();
    else if (nCol == COL_GROUPS) { 
      // The cell text is built from the shared group list, while the comparator's groups case
      // calls getGroupNames with no argument, so sorting by this column goes through a different
      // call from the one that fills the cell.
      if (m_CGroups != null)
        str = cUser.getGroupNames(m_CGroups);
    }
    return ((str != null) ? str : "");
  }

  public void sortData() {
    if (m_listData != null && m_listData.size() > 0)
      Collections.sort(m_listData, new CUserComparator(m_nSortCol, m_bSortAsc));
  }

  private class CUserComparator implements Comparator<CUser> {
    
    protected int m_nSortCol;
    protected boolean m_bSortAsc;

  	public CUserComparator(int nSortCol, boolean bSortAsc) {
  		m_nSortCol = nSortCol;
  		m_bSortAsc = bSortAsc;
  	}

		@Override
		public int compare(CUser cuser1, CUser cuser2) {
      int result = 0;
    	if (m_nSortCol == COL_USERNAME)
        result = StrTools.safeCompareCI(cuser1.getUser().getUsername(), cuser2.getUser().getUsername());
    	else if (m_nSortCol == COL_TITLE)
        result = StrTools.safeCompareCI(cuser1.getTitle(), cuser2.getTitle());
    	else if (m_nSortCol == COL_FIRSTNAME)
        result = StrTools.safeCompareCI(cuser1.getFirstName(), cuser2.getFirstName());
    	else if (m_nSortCol == COL_LASTNAME)
        result = StrTools.safeCompareCI(cuser1.getLastName(), cuser2.getLastName());
    	else if (m_nSortCol == COL_GROUPS)
        result = StrTools.safeCompareCI(cuser1.getGroupNames(), cuser2.getGroupNames());
      // Negating the ascending result gives descending order; with an unknown sort column every
      // pair compares 0, and because Collections.sort is stable the rows keep their order.
      if (!m_bSortAsc)
        result = -result;
      return result;
		}
  	
  }

}
