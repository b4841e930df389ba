/*
 * Supplies a two-column Swing table of CGroup records, showing each group's name and description.
 * The constructor builds the column headers and widths, and getValueAt reads cells from the
 * model's row list m_listData. removeRow drops a record by group ID, and sortData reorders the
 * same list with GroupComparator for the model's current sort column and direction.
 */
package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;

import solmetra.types.CGroup;
import solmetra.typesg.Group;

public class TableModelGroup extends RxTableModel<CGroup> {

  private static final long serialVersionUID = 1L;

  /**
   * These indexes pick the header label in createColumns and the field read in getValueAt and
   * compare, so all three must stay in step.
   */
  private static final int COL_GROUP_NAME  = 0;
  private static final int COL_DESCRIPTION = 1;

  private static final int CW_GROUP_NAME  = 150;
  private static final int CW_DESCRIPTION = 400;
  
  public TableModelGroup() {
    createColumns(null);
  }
  
  protected void createColumns(String[] sColumns) {
    String[] sColNames = { ResourceLabels.L_GroupName, ResourceLabels.L_Description };
    RxTableModel.ColumnData [] defaultColumns = { 
      new RxTableModel.ColumnData(sColNames[COL_GROUP_NAME], 
      		CW_GROUP_NAME, JLabel.LEFT), 
      new RxTableModel.ColumnData(sColNames[COL_DESCRIPTION], 
      		CW_DESCRIPTION, JLabel.LEFT), 
    };    
    m_columns = defaultColumns;
  }
  
  /**
   * Never returns null: missing data, an unknown column or a null group field all give an empty
   * string.
   */
  public Object getValueAt(int nRow, int nCol) {
    if (m_listData == null)
      return "";
    CGroup cGroup = m_listData.get(nRow);
    String str = null;
    if (nCol == COL_GROUP_NAME)
      str = cGroup.getGroup().getGroupName();
    else if (nCol == COL_DESCRIPTION)
      str = cGroup.getGroup().getDescription();
    return ((str != null) ? str : "");
  }
  
  /**
   * Matches by group ID rather than by object, and removes at most one row: for IDs [3, 7, 7] and
   * a record with ID 7, only index 1 goes. Stopping right after the removal keeps the saved size
   * from running past the shortened list.
   */
  public boolean removeRow(Object recObj) {
    boolean bRemoved = false;
    if (recObj instanceof CGroup && (m_listData != null)) {
      int nSize = m_listData.size();
      int nID = ((CGroup)recObj).getGroup().getGroupID();
      for (int n = 0; !bRemoved && n < nSize; n++) {
        CGroup cgroup = m_listData.get(n);
        if (cgroup.getGroup().getGroupID() == nID) {
          m_listData.remove(n);
          bRemoved = true;
        }
      }
    }
    return bRemoved;
  }

  public void sortData() {
    if (m_listData != null && m_listData.size() > 0)
      Collections.sort(m_listData, new GroupComparator(m_nSortCol, m_bSortAsc));
  }

  private class GroupComparator implements Comparator<CGroup> {
    
    protected int m_nSortCol;
    protected boolean m_bSortAsc;

  	public GroupComparator(int nSortCol, boolean bSortAsc) {
  		m_nSortCol = nSortCol;
  		m_bSortAsc = bSortAsc;
  	}

		@Override
		public int compare(CGroup o1, CGroup o2) {
    	Group group1 = o1.getGroup();
    	Group group2 = o2.getGroup();
      int result = 0;
    	if (m_nSortCol == COL_GROUP_NAME)
        result = StrTools.safeCompareCI(group1.getGroupName(), group2.getGroupName());
      else if (m_nSortCol == COL_DESCRIPTION)
        result = StrTools.safeCompareCI(group1.getDescription(), group2.getDescription());
      // Descending order comes from negating the ascending result; an unknown sort column leaves
      // every pair equal at 0.
      if (!m_bSortAsc)
        result = -result;
      return result;
		}
  	
  }

}
