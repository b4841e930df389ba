/*
 * Backs a table of CAppInfo rows. The constructor builds the visible columns from title and
 * visibility pairs and fills m_ColNumbers. Every later cell read, cell write and sort goes from a
 * visible column position through m_ColNumbers to a COL_ constant, and from there to the matching
 * CAppInfo getter or setter. Sorting runs when a list arrives through setData, not in the
 * constructor, and uses an inner comparator that reads the outer model's m_ColNumbers. The
 * identifier column sorts by text prefix and then by the number after it; the other handled
 * columns sort with StrTools.safeCompareStrings.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

/**
 * Table model for app/account info rows. Each visible column position maps through m_ColNumbers to
 * a COL_ constant. The mapping is chosen by matching the header title against the resource labels.
 */
public  class TableModelAppInfo extends RxTableModel<CAppInfo> {

	private static final long serialVersionUID = -2451050165865021340L;
	/**
	 * Logical column identifiers stored in m_ColNumbers; only their identity matters, not where
	 * the column appears on screen.
	 */
	public static final int COL_id				= 0;
	public static final int COL_role			= 1;
    public static final int COL_regname			= 2;
    public static final int COL_name				= 3;
    private static final int COL_address			= 4;
    private static final int COL_zipcode			= 5;
    private static final int COL_city			= 6;
    private static final int COL_state			= 7;
    private static final int COL_country			= 8;
    private static final int COL_telephone     = 9;
    private static final int COL_timezone      = 10;

	/**
	 * Widths that createColumns hands to ColumnData for matched titles.
	 */
	private static final int CW_NAME_PART		= 120;
	private static final int CW_ID	            = 30;
	private static final int CW_NAME_PART_SHORT	= 40;
	private static final int CW_NAME_PART_MEDIUM= 70;


	
	/**
	 * Maps a visible column position to a COL_ constant. A title that matches no label leaves its
	 * slot at 0, which reads as COL_id.
	 */
	private int[] m_ColNumbers;

	
	/**
	 * Stores the list as given without sorting it, unlike setData. Each header row must hold a
	 * title at index 0 and a visibility flag at index 1, and only the exact string "1" makes the
	 * column visible.
	 */
	public TableModelAppInfo( String[][] columnHeaders, ArrayList<CAppInfo> cAccountList ) {
		m_listData = cAccountList;
		createColumns(columnHeaders);
	}


    @Override
    public void setData(AbstractList<CAppInfo> list) {
        // The superclass stores the list first, so sortData sees the new rows; a null list skips
        // sorting.
        super.setData(list);
        if (list != null)
        sortData();
    }

    /**
     * Remove Row is not supported by this table model. Callers to this function
     * will always receive "false"
     */
	@Override
	public boolean removeRow(Object ob) {
		return false;
	}
	
	
	protected void createColumns(String[][] columnHeaders) {
		ColumnData[] columns;
		int n;
		String strTitle;
		int nWidth, nAlign;

		int visibleCols = 0;
		// The first pass counts visible headers so the columns array is sized exactly. A row with
		// a null flag throws NullPointerException here.
		for (n = 0; n < columnHeaders.length; n++) {
		    if (columnHeaders[n][1].equals("1")) visibleCols++;
		}
		// Sized to all headers, but after the loop only the first visibleCols slots matter,
		// because visible entries are shifted down into them.
		m_ColNumbers = new int[columnHeaders.length];
		int nVis = 0;
		columns = new RxTableModel.ColumnData[visibleCols];
		nWidth = 0;
		nAlign = 0;
		strTitle = null;
		for (n = 0; n < columnHeaders.length; n++) {
		    // Every column is left-aligned.
		    nAlign = SwingConstants.LEFT;
		    strTitle = columnHeaders[n][0];
		    boolean visible = columnHeaders[n][1].equals("1");
		    // Titles are matched with equals against the resource labels. A title that matches
		    // none leaves its slot at 0 and keeps nWidth from the previous header, or 0 for the
		    // first one.
		    if (columnHeaders[n][0].equals(ResImg.L_DDXAccountId)) {
		    	m_ColNumbers[n] = COL_id;
		    	nWidth = CW_NAME_PART_SHORT;
			    
		    } else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountRole)) {
			    m_ColNumbers[n] = COL_role;
			    nWidth = CW_NAME_PART_MEDIUM;
			    
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAppRegName)) {
			    m_ColNumbers[n] = COL_regname;
			    nWidth = CW_NAME_PART;
			    
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountName)) { //Full Name of App
				m_ColNumbers[n] = COL_name;
				nWidth = CW_NAME_PART;
				
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountAddress)) {
				m_ColNumbers[n] = COL_address;
				nWidth = CW_NAME_PART;
				
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountZipcode)) {
				m_ColNumbers[n] = COL_zipcode;
				nWidth = CW_NAME_PART_SHORT;
				
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountCity)) {
			    m_ColNumbers[n] = COL_city;
			    nWidth = CW_NAME_PART_SHORT;
			    
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountState)) {
			    m_ColNumbers[n] = COL_state;
			    nWidth = CW_NAME_PART_SHORT;
			    
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountCountry)) {
			    m_ColNumbers[n] = COL_country;
			    nWidth = CW_NAME_PART_SHORT;
			    
			} else if (columnHeaders[n][0].equals(ResImg.L_DDXAccountEmail)) {
			    m_ColNumbers[n] = COL_timezone;
			    nWidth = CW_NAME_PART;
			}
		   
		    if (visible) {
		    	// nVis never exceeds n, so this only overwrites slots whose headers are already
		    	// processed. Example: Id hidden, Role shown, Name shown gives
		    	// m_ColNumbers[0]=COL_role and [1]=COL_name, while [2] keeps a leftover COL_name.
		    	m_ColNumbers[nVis] = m_ColNumbers[n];
		    	columns[nVis++] = new ColumnData(strTitle, nWidth, nAlign);
		    }
		}
		
		m_columns = columns;
	}

	@Override
	public void setValueAt(Object aVal, int nRow, int nCol) {
		// A null value is ignored. Any non-String value throws ClassCastException, and nRow must
		// be a valid index of m_listData.
		if (aVal == null) return;
		String aValue = (String) aVal;
		CAppInfo cApp = m_listData.get(nRow);
		// nCol is a visible position; m_ColNumbers turns it into the field to update.
		if (m_ColNumbers[nCol] == COL_id) {
			cApp.setId(aValue);
		} else if (m_ColNumbers[nCol] == COL_role) {
			cApp.setRole(aValue);		
		} else if (m_ColNumbers[nCol] == COL_regname) {
			cApp.setReg_name(aValue);		    	
		} else if (m_ColNumbers[nCol] == COL_name) {
			cApp.setName(aValue);		    	
		} else if (m_ColNumbers[nCol] == COL_address) {
			cApp.setAddress(aValue);		    	
		} else if (m_ColNumbers[nCol] == COL_zipcode) {
		    cApp.setZipcode(aValue);		    	
		} else if (m_ColNumbers[nCol] == COL_city) {
		    cApp.setCity(aValue);    	
		} else if (m_ColNumbers[nCol] == COL_state) {
			cApp.setState(aValue);		    	
		} else if (m_ColNumbers[nCol] == COL_country) {
		    cApp.setCountry(aValue);
		} else if (m_ColNumbers[nCol] == COL_telephone) {
		    cApp.setTelephone(aValue);		    	
		} else if (m_ColNumbers[nCol] == COL_timezone) {
		    cApp.setTimezone(aValue);		    	
		}
	}
	
	 
	 
	
	@Override
	public Object getValueAt(int nRow, int nCol) {
		// With no list, the cell shows an empty string instead of failing.
		if (m_listData == null) {
			RxLogWriter.LOG.debug("(DEBUG)list data NULL");
			return ""; 
		}
		CAppInfo cInfo = m_listData.get(nRow);
		String str = null;
		if (m_ColNumbers[nCol] == COL_id) {
			str = cInfo.getID();
		} else if (m_ColNumbers[nCol] == COL_role) {
			str = cInfo.getRole();
		} else if (m_ColNumbers[nCol] == COL_regname) {
			str = cInfo.getReg_name();
		} else if (m_ColNumbers[nCol] == COL_name) {
			str = cInfo.getName();
		} else if (m_ColNumbers[nCol] == COL_address) {
			str = cInfo.getAddress();
		} else if (m_ColNumbers[nCol] == COL_zipcode) {
			str = cInfo.getZipcode();
		} else if (m_ColNumbers[nCol] == COL_city) {
			str = cInfo.getCity();	
		} else if (m_ColNumbers[nCol] == COL_state) {
			str = cInfo.getState();	
		} else if (m_ColNumbers[nCol] == COL_country) {
			str = cInfo.getCountry();	
		} else if (m_ColNumbers[nCol] == COL_telephone) {
			str = cInfo.getTelephone();
		} else if (m_ColNumbers[nCol] == COL_timezone) {
			str = cInfo.getTimezone();
		}
		// A null field, or a constant that matches no branch, shows as an empty string.
		return (str != null ? str : "");
	}
	
	@Override
	protected void createColumns(String[] columnHeaders) {
		//Don't use this function;  use createColumns(String [][] columnHeaders)
	}

	@Override
	public void sortData() {
		// Nothing to order when the list is null or empty.
		if (m_listData == null || m_listData.size() <= 0) {
		    return;
		}
		// m_nSortCol is a visible column position. The comparator translates it through
		// m_ColNumbers.
		Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
	}
	
	
	/**
	 * A non-static inner class, so each comparison translates the sort column through the outer
	 * model's m_ColNumbers.
	 */
	private class CCaseComparator implements Comparator<CAppInfo>
	{
		protected int         m_nSortCol;
		protected boolean     m_bSortAsc;
	
		/**
		 * Captures the sort column and direction at construction, so a later change to the model's
		 * sort settings takes effect only on the next sortData call.
		 */
		public CCaseComparator(int nSortCol, boolean bSortAsc) {
		    m_nSortCol = nSortCol;
		    m_bSortAsc = bSortAsc;
		}
	
		/**
		 * @param  ccase1 - first entry to compare
		 * @param  ccase2 - second entry to compare
		 * @return int - result of comparison
		 */
		public int compare(CAppInfo ccase1, CAppInfo ccase2)
		{
	
			int result = 0;
			
		    // The identifier column uses prefix-then-number ordering; the other columns compare
		    // their strings through StrTools.
		    if (m_ColNumbers[m_nSortCol] == COL_id) {
		    	result = comparePidWithPrefix(ccase1.getID(), ccase2.getID());
		    } else if (m_ColNumbers[m_nSortCol] == COL_role) {
		    	result = StrTools.safeCompareStrings(
		    			ccase1.getRole(), 
		    			ccase2.getRole(), true );
		    } else if (m_ColNumbers[m_nSortCol] == COL_name) {
		    	result = StrTools.safeCompareStrings(
		    			ccase1.getName(), 
		    			ccase2.getName(), true );
			} else if (m_ColNumbers[m_nSortCol] == COL_address) {
			    result = StrTools.safeCompareStrings(
			    			ccase1.getAddress(), 
			    			ccase2.getAddress(), true );
			} else if (m_ColNumbers[m_nSortCol] == COL_zipcode) {
			    result = StrTools.safeCompareStrings(
			    			ccase1.getZipcode(), 
			    			ccase2.getZipcode(), true );
			} else if (m_ColNumbers[m_nSortCol] == COL_city) {
			    result = StrTools.safeCompareStrings(
			    			ccase1.getCity(),
			    			ccase2.getCity(), true );
			} else if (m_ColNumbers[m_nSortCol] == COL_state) {
			    result = StrTools.safeCompareStrings(
			    			ccase1.getState(), 
			    			ccase2.getState(), true );
			} else if (m_ColNumbers[m_nSortCol] == COL_country) {
			    result = StrTools.safeCompareStrings(
			    			ccase1.getCountry(), 
			    			ccase2.getCountry(), true );
			} else if (m_ColNumbers[m_nSortCol] == COL_telephone) {
			    result = StrTools.safeCompareStrings(
			    			ccase1.getTelephone(), 
			    			ccase2.getTelephone(), true );
			} else if (m_ColNumbers[m_nSortCol] == COL_timezone) {
			    result = StrTools.safeCompareStrings(
			    			ccase1.getTimezone(), 
			    			ccase2.getTimezone(), true );
			}

		    // Descending order is made by negating the ascending result.
		    if (!m_bSortAsc)
				result = -result;

			return result;
		}


	    /**
	     * Null or empty identifiers parse to null and sort before any other identifier, and two of
	     * them compare equal. Otherwise the prefixes decide first and the numbers break ties.
	     * Example: "AB9" and "AB12" share prefix "AB" and 9-12=-3, so AB9 comes first, although as
	     * plain text it would come after AB12.
	     */
	    private int comparePidWithPrefix(String id1, String id2) {
	    	int res = 0;

	    	PrefixNumericPair pair1 = parse(id1);
	    	PrefixNumericPair pair2 = parse(id2);
	     	if (pair1 == null) {
	     		if (pair2 != null)
	     	    	return -1;
	     		return 0;
	     	} else if (pair2 == null) {
	     		return 1;
	     	}
	    	
	    	res = StrTools.safeCompare(pair1.prefix, pair2.prefix);  
        	if (res == 0) {
        		// The parsed value is -1 when the identifier has no digits or its digit run does
        		// not fit in an int.
        		res = pair1.numeric-pair2.numeric;
        	}
	    	return res;
	    }
	    
	    
	    /**
	     * Splits an identifier at its first run of digits. "AB12C3" gives prefix "AB" and number
	     * 12, ignoring everything after the run; "XYZ" gives prefix "XYZ" and number -1.
	     */
	    private PrefixNumericPair parse(String str) {
	    	
	    	if (str == null || str.length() == 0) return null;

	    	//Find first index of digit
	    	int firstNumericIndex = findFirstIndex(str, true); 

	    	//Found the digit?
	    	PrefixNumericPair retVal = new PrefixNumericPair();
			if (firstNumericIndex >= 0) {

		    	//Found digit, well, now we are looking for the first Non-digit occurence from firstNumericIndex+1
		    	String prefixRemoved = str.substring(firstNumericIndex);
		    	int nextChar = findFirstIndex(prefixRemoved, false);
		    	String strNumber;
		    	if (nextChar >= 0) {
		    		strNumber = prefixRemoved.substring(0, nextChar);
		    	}  else {
		    		strNumber = prefixRemoved;
		    	}
		    	// Stays -1 when the digit run exceeds int range and parseInt throws
		    	// NumberFormatException.
		    	int numVal = -1;
		    	try {
		    		numVal = Integer.parseInt(strNumber);
		    	} catch(NumberFormatException ex) {}
		    	retVal.prefix  = str.substring(0, firstNumericIndex);
		    	retVal.numeric = numVal; 
			} else {
				retVal.prefix  = str;
				retVal.numeric = -1; 
			}

	    	return retVal;
	    }
	    
	    
	    /**
	     * Returns the index of the first digit when findDigit is true, or of the first non-digit
	     * when it is false, or -1 if there is none.
	     */
	    private int findFirstIndex(String str, boolean findDigit) {
	    	int i = 0;
	    	StringBuffer buf = new StringBuffer(str);
	    	while (i < buf.length()) {
	    		char c = buf.charAt(i);
	    		if (Character.isDigit(c)) {
	    			if (findDigit) {
	    				return i;
	    			}
	    		} else {
	    			if (!findDigit) {
	    				return i;
	    			}
	    		}
	    		i++;
	    	}
	    	return -1;
	    }
	    

	    /**
	     * Holds the result of parse; parse overwrites both defaults in every non-null result.
	     */
	    private class PrefixNumericPair {
	    	PrefixNumericPair() {
	    		prefix  = "";
	    		numeric = -1;
	    	}
	    	String prefix;
	    	int numeric;
	    }
	
		
	}	
}
