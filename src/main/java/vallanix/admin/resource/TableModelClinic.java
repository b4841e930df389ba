package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import solmetra.typesg.Clinic;

/** 
 * The table looks like this:
 * <p>
 * <pre>
 * xxxxxxxxxxxx|xxxxxxxxxxxxxxxxx
 *          xxx|xxxx             
 * </pre>
 * 
 * Colmun 0 = External ID of clinic
 * Colmun 1 = Name of clinic
 * 
 * 
 */
public class TableModelClinic extends RxTableModel
{
    // The column indexes
    private final static int COL_ID = 0;
    private final static int COL_NAME = 1; 
    
    // The column widths used by the RxTable by default
    private final static int CW_ID = 150;
    private final static int CW_NAME = 400;
    
    public TableModelClinic()
    {
        super();
        createColumns(null);
    }
    
    /** 
     * Create the column data that is needed by the RxTable.
     * @param strColumns names of the columns (not used)
     */
    @Override
	protected void createColumns(String[] strColumns) {
    	// Titles are indexed by COL_ID and COL_NAME, so this order must follow those constants.
    	String[] strTitles = { ResourceLabels.L_ClinicID, ResourceLabels.L_ClinicName };

    	ColumnData[] columns = {
	        new ColumnData(strTitles[COL_ID], CW_ID, JLabel.LEFT),
	        new ColumnData(strTitles[COL_NAME], CW_NAME, JLabel.LEFT)
    	};
    	m_columns = columns;
    }
    
    /** 
     * Return the value shown at row <code>nRow</code>, column <code>nCol</code>
     * @param nRow the row
     * @param nCol the column
     */
    @Override
	public Object getValueAt(int nRow, int nCol) {
		// With no data loaded, every cell shows an empty string.
		if (m_listData == null)
			return "";


		Clinic clinic = (Clinic) m_listData.get(nRow);
        String str = null;
		if (nCol == COL_ID) {
        	str = clinic.getExternalID();
		} else if (nCol == COL_NAME) {
			str = clinic.getClinicName();
		}

		// A null external ID or name, or any column other than 0 or 1, shows as empty text.
		return (str != null ? str : "");
	}
    
    @Override
    public boolean removeRow(Object ob)
    {
        boolean bRemoved = false;
        if (ob instanceof Clinic && m_listData != null)
        {
            int nSize = m_listData.size();
            int nID = ((Clinic) ob).getClinicID();
            // Matches by clinic ID rather than by object and stops at the first match. Later
            // clinics with the same ID stay in the list.
            for (int n = 0; (bRemoved == false) && (n < nSize); n++)
            {
            	Clinic clinic = (Clinic) m_listData.get(n);
                if (clinic.getClinicID() == nID)
                {
                    m_listData.remove(n);
                    bRemoved = true;
                }
            }
        }
        return bRemoved;
    }

    /**
     * Sort the data, see 
     * {@link ClinicComparator#compare(Object, Object)}
     */
    @Override
	public void sortData() {
        // Lists that are null or empty are left untouched.
        if ((m_listData != null) && (m_listData.size() > 0))
        {
            Collections.sort((java.util.List) m_listData,
                    new ClinicComparator(m_nSortCol, m_bSortAsc));
        }
    }
    
     /**
     * Compare/sort a list of {@link Clinic} as defined by the sorting column.
     */
    private class ClinicComparator implements Comparator
    {
        protected int m_nSortCol;

        protected boolean m_bSortAsc;

        public ClinicComparator(int nSortCol, boolean bSortAsc)
        {
            m_nSortCol = nSortCol;
            m_bSortAsc = bSortAsc;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            int result = 0;
            // Objects that are not Clinic compare as equal.
            if ((o1 instanceof Clinic) && (o2 instanceof Clinic))
            {
                Clinic clinic1 = (Clinic) o1;
                Clinic clinic2 = (Clinic) o2;
                // String.compareTo makes this ordering case-sensitive. Any other sort column gives
                // 0, and Collections.sort keeps the order of equal elements.
                if (m_nSortCol == COL_ID)
                	result = clinic1.getExternalID().compareTo(clinic2.getExternalID());
                else if (m_nSortCol == COL_NAME)
                	result = clinic1.getClinicName().compareTo(clinic2.getClinicName());
                				
                // If sort order is descending...
                if (!m_bSortAsc)
                    result = -result;
            }
            return result;
        }
    }
}
