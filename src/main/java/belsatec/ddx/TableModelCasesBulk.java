/*
 * Adapts a list of CCaseBulk rows to an RxTableModel table. The constructor stores the list and
 * builds the columns from header rows. m_ColNumbers then translates each visible column position
 * into a field id, and getValueAt, setValueAt and the sort comparator all use it to reach the same
 * CCaseBulk getter or setter. createColumns must run before any cell or sort access, because every
 * lookup indexes m_ColNumbers. setData re-sorts new data using the base class's current sort
 * column and direction.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

/**
 * To support table displays of CCaseBulk objects
 *
 */
public class TableModelCasesBulk extends RxTableModel<CCaseBulk> {

	private static final long serialVersionUID = 1L;
	
	// Column identifiers
	
	public static final int COL_case_id = 0;
	/**
	 * The COL_ values are field keys stored in m_ColNumbers, not table positions, so a display
	 * position is always translated through m_ColNumbers before comparing against them.
	 */
	public static final int COL_patient_name = 1;
	private static final int COL_appointment_date = 2;
	private static final int COL_add_date = 3;
	private static final int COL_update_date = 4;
	private static final int COL_lab_name = 5;
	public static final int COL_lab_id = 6;
	public static final int COL_attach_files = 7;
	
	// Fixed column widths
	private static final int CW_NAME_PART = 100;
	/**
	 * Widths passed to ColumnData: CW_ID for id-like columns, CW_NAME_PART_SHORT for dates and
	 * CW_NAME_PART for names.
	 */
	private static final int CW_ID = 20;
	private static final int CW_NAME_PART_SHORT = 50;
	
	
	// instance data members
	private int[] m_ColNumbers;
	

	/**
	 * The given list reference becomes the table data as is and is not sorted here; only setData
	 * triggers a sort.
	 */
	public TableModelCasesBulk(String[][] columnHeaders, ArrayList<CCaseBulk> cCaseList){
		this.m_listData = cCaseList;
		createColumns(columnHeaders);
	}


	/**
	 * Each header row holds the title at [0] and the visibility flag at [1]. m_ColNumbers is
	 * indexed by visible column position and maps it to a COL_ id, so cell and sort lookups go
	 * through the visible column position.
	 */
	public void createColumns(String[][] columnHeaders) {
		
		// Figure out how many columns are visible
		int visibleCols = 0;
		for(int n=0; n<columnHeaders.length; n++) {
			// A column counts as visible only when its flag is exactly "1", so "0", "true" or " 1"
			// all hide it, and a null flag throws NullPointerException.
			if( columnHeaders[n][1].equals("1") ) {
				visibleCols++;
			}
		}
		
		// Every header is mapped here, and visible ones are packed to the front. A title that
		// matches no branch keeps the default 0, which equals COL_case_id.
		m_ColNumbers = new int[columnHeaders.length];
		// Sized by the visible count so that columns[nVisible++] below never runs past the end.
		RxTableModel<CCaseBulk>.ColumnData[] columns = new RxTableModel.ColumnData[visibleCols];
		
		int nVisible = 0;
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for(int n=0; n<columnHeaders.length; n++) {
			// Every column gets the same alignment value, 2.
			nAlign = 2;
			strTitle = columnHeaders[n][0];
			boolean visible = columnHeaders[n][1].equals("1");
			
			if( columnHeaders[n][0].equals(ResImg.L_DDXCaseId) ) {
				m_ColNumbers[n] = COL_case_id;
				nWidth = CW_ID;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXCasePatientAppointmentDate) ) {
				m_ColNumbers[n] = COL_appointment_date;
				nWidth = CW_NAME_PART_SHORT;
			}  else if( columnHeaders[n][0].equals(ResImg.L_DDXCasePatientName) ) {
				m_ColNumbers[n] = COL_patient_name;
				nWidth = CW_NAME_PART;
			}  else if( columnHeaders[n][0].equals(ResImg.L_DDXCaseAddDate) ) {
				m_ColNumbers[n] = COL_add_date;
				nWidth = CW_NAME_PART_SHORT;
			}  else if( columnHeaders[n][0].equals(ResImg.L_DDXCaseUpdateDate) ) {
				m_ColNumbers[n] = COL_update_date;
				nWidth = CW_NAME_PART_SHORT;
			}  else if( columnHeaders[n][0].equals(ResImg.L_DDXCaseLabName) ) {
				m_ColNumbers[n] = COL_lab_name;
				nWidth = CW_NAME_PART;
			}  else if( columnHeaders[n][0].equals(ResImg.L_DDXCaseLabId) ) {
				m_ColNumbers[n] = COL_lab_id;
				nWidth = CW_ID;
			}  else if( columnHeaders[n][0].equals(ResImg.L_DDXCaseFileNums) ) {
				m_ColNumbers[n] = COL_attach_files;
				nWidth = CW_ID;
			} 

			if(visible) {
				// The write never overwrites an unprocessed entry because nVisible is never
				// greater than n. Example: headers [case id hidden, patient name visible] leave
				// m_ColNumbers[0] = COL_patient_name; slots from the visible count onward keep
				// leftover ids that no visible column reaches.
				m_ColNumbers[nVisible] = m_ColNumbers[n];
				columns[nVisible++] = new ColumnData(strTitle, nWidth, nAlign);
			}
			
		}
		
		m_columns = columns;
	}


	/**
	 * Empty: only the String[][] overload above builds columns, so calling this one leaves the
	 * columns unchanged.
	 */
	@Override
	protected void createColumns(String[] columnHeaders) {
		
	}


	@Override
	public void setData(AbstractList<CCaseBulk> data) {
		// The base class stores the new list first, so sortData works on it; a null list skips
		// sorting.
		super.setData(data);
		
		if(data != null) {
			sortData();
		}
	
	}


	@Override
	public boolean removeRow(Object ob) {
        // Always refuses the removal and leaves the list untouched.
        return false;
    }

    @Override
    public void setValueAt(Object aVal, int nRow, int nCol) {
      // A null edit is ignored; a non-String value throws ClassCastException at the cast below.
      if( aVal == null )
        return;

      String aValue = ((String)aVal);

      CCaseBulk cCase = m_listData.get(nRow);
      
      // nCol is a visible position; a column whose id has no branch here leaves the case
      // unchanged.
      if(m_ColNumbers[nCol] == COL_case_id) {
    	  cCase.setCase_id(aValue);
      } else if(m_ColNumbers[nCol] == COL_patient_name) {
    	  cCase.setPatient_name(aValue);
      } else if(m_ColNumbers[nCol] == COL_appointment_date) {
    	  cCase.setAppointment_date(aValue);
      } else if(m_ColNumbers[nCol] == COL_add_date) {
    	  cCase.setAdd_date(aValue);
      } else if(m_ColNumbers[nCol] == COL_update_date) {
    	  cCase.setUpdate_date(aValue);
      } else if(m_ColNumbers[nCol] == COL_lab_name) {
    	  cCase.setLab_name(aValue);
      } else if(m_ColNumbers[nCol] == COL_lab_id) {
    	  cCase.setLab_id(aValue);
      } 
        
    }

    public Object getValueAt(int nRow, int nCol) {
	    // With no list every cell reads as an empty string and a debug line is logged.
	    if(m_listData == null) {
	    	RxLogWriter.LOG.debug("(DEBUG)list data NULL");
	    	return "";
	    }
	    
		CCaseBulk cCase = m_listData.get(nRow);
	
		String str = null; 
		
		if(m_ColNumbers[nCol] == COL_case_id) {
			str = cCase.getCase_id();
		} else if(m_ColNumbers[nCol] == COL_patient_name) {
			str = cCase.getPatient_name();
		} else if(m_ColNumbers[nCol] == COL_appointment_date) {
			str = cCase.getAppointment_date();
		} else if(m_ColNumbers[nCol] == COL_add_date) {
			str = cCase.getAdd_date();
		} else if(m_ColNumbers[nCol] == COL_update_date) {
			str = cCase.getUpdate_date();
		} else if(m_ColNumbers[nCol] == COL_lab_name) {
			str = cCase.getLab_name();
		} else if(m_ColNumbers[nCol] == COL_lab_id) {
			// Falls back to the practice id when the lab id is null or empty, e.g. lab id "" and
			// practice id "P7" shows "P7".
			if( cCase.getLab_id() != null && ! cCase.getLab_id().isEmpty() ) {
				str = cCase.getLab_id();
			} else {
				str = cCase.getPractice_id();
			}
		} 
	
		// Null fields display as an empty string rather than "null".
		return (str != null ? str : "");
	}

    
    @Override
    public void sortData() {
    	// A null or empty list is left alone; the comparator is built fresh from the current sort
    	// settings.
    	if(m_listData != null && m_listData.size() > 0){
    		Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
    	}
    }

    /**
     * Orders cases case-insensitively by the column at visible position m_nSortCol. The column and
     * direction are captured when the comparator is built, so each sort builds a new one. A column
     * with no branch compares every pair equal, and the stable Collections.sort then keeps the
     * existing order.
     */
    private class CCaseComparator implements Comparator<CCaseBulk> {
    	
    	protected int          m_nSortCol;
    	protected boolean      m_bSortAsc;

    	public CCaseComparator(int nSortCol, boolean bSortAsc) {
    		m_nSortCol = nSortCol;
    		m_bSortAsc = bSortAsc;
    	}
    	
    	public int compare(CCaseBulk ccase1, CCaseBulk ccase2) {
    		int result = 0;
    		
    		if(m_ColNumbers[m_nSortCol] == COL_case_id) {
    			result = StrTools.safeCompareStrings(ccase1.getCase_id(), ccase2.getCase_id(), true);
    		} else if(m_ColNumbers[m_nSortCol] == COL_lab_id) {
    			result = StrTools.safeCompareStrings(ccase1.getLab_id(), ccase2.getLab_id(), true);
    		} else if(m_ColNumbers[m_nSortCol] == COL_lab_name) {
    			result = StrTools.safeCompareStrings(ccase1.getLab_name(), ccase2.getLab_name(), true);
    		} else if(m_ColNumbers[m_nSortCol] == COL_add_date) {
    			result = StrTools.safeCompareStrings(ccase1.getAdd_date(), ccase2.getAdd_date(), true);
    		} else if(m_ColNumbers[m_nSortCol] == COL_update_date) {
    			result = StrTools.safeCompareStrings(ccase1.getUpdate_date(), ccase2.getUpdate_date(), true);
    		} else if(m_ColNumbers[m_nSortCol] == COL_appointment_date) {
    			result = StrTools.safeCompareStrings(ccase1.getAppointment_date(), ccase2.getAppointment_date(), true);
    		} else if(m_ColNumbers[m_nSortCol] == COL_patient_name) {
    			result = StrTools.safeCompareStrings(ccase1.getPatient_name(), ccase2.getPatient_name(), true);
    		} 

    		// Descending order is produced by negating the ascending result.
    		if( !m_bSortAsc )
          	  result = -result;

    		return result;
    	}
    }
    
}
