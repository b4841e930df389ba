/*
 * Adapts a list of CAccount rows, held in a raw-typed RxTableModel, to a table. Header rows decide
 * which columns show. m_ColNumbers maps each visible position to a field id, and getValueAt,
 * setValueAt and the comparator all use that id to choose a CAccount getter or setter. Rows are
 * cast to CAccount on access, so the list must hold only CAccount objects for cell reads and
 * writes to work. The comparator also carries a helper that splits ids into an alphabetic prefix
 * and a trailing number and compares those parts.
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
 * This class adapts a CAccount list to be displayed in a RxTable
 * 
 *
 */
public class TableModelDDXAccount extends RxTableModel {

	// Column identifiers
	private static final int COL_id = 1;
	/**
	 * Ids start at 1, so a header title matching no branch in createColumns keeps the default 0 in
	 * m_ColNumbers, which matches no id, and that column reads as an empty string.
	 */
	private static final int COL_role = 2;
	private static final int COL_subdomain = 3;
	private static final int COL_name = 4;
	private static final int COL_address = 5;
	private static final int COL_zipcode = 6;
	private static final int COL_city = 7;
	private static final int COL_state = 8;
	private static final int COL_country = 9;
	private static final int COL_telephone = 10;
	private static final int COL_email = 11;
	private static final int COL_timezone = 12;
	private static final int COL_practice_status = 13;
	
	// Fixed column widths
	private static final int CW_NAME_PART = 100;
	/**
	 * Widths passed to ColumnData per column kind.
	 */
	private static final int CW_ID = 30;
	private static final int CW_NAME_PART_SHORT = 40;
	
	
	// instance data members
	private int[] m_ColNumbers;

	
	/**
	 * Stores the list reference as the table data without sorting it; only setData sorts.
	 */
	public TableModelDDXAccount(String[][] columnHeaders, ArrayList<CAccount> cAccountList){
		m_listData = cAccountList;
		createColumns(columnHeaders);
	}

	@Override
	public void setData(AbstractList data) {
		// The base class takes the data first so sortData sees the new list; null skips the sort.
		super.setData(data);
		
		if(data != null) {
			sortData();
		}
	
	}

	
	@Override
	public boolean removeRow(Object ob) {
        // Always refuses the removal; the list is not changed.
        return false;
    }
	
	
	/**
	 * Each header row holds the title at [0] and the visibility flag at [1]. m_ColNumbers is
	 * indexed by visible column position and maps it to a COL_ id, so lookups go by visible
	 * column position.
	 */
	protected void createColumns(String[][] columnHeaders) {
		
		// Figure out how many columns are visible
		int visibleCols = 0;
		for(int n=0; n<columnHeaders.length; n++) {
			// Only the exact string "1" makes a column visible; a null flag throws
			// NullPointerException.
			if( columnHeaders[n][1].equals("1") ) {
				visibleCols++;
			}
		}
		
		m_ColNumbers = new int[columnHeaders.length];
		// One slot per visible column, so nVisible stays inside the array.
		ColumnData columns[] = new ColumnData[visibleCols];
		
		int nWidth = 0;
		int nAlign = 0;
		int nVisible = 0;
		String strTitle = null;
		for(int n=0; n<columnHeaders.length; n++) {
			// All columns use alignment 2.
			nAlign = 2;
			strTitle = columnHeaders[n][0];
			boolean visible = columnHeaders[n][1].equals("1");
			
			if( columnHeaders[n][0].equals(ResImg.L_DDXAccountId) ) {
				m_ColNumbers[n] = COL_id;
				nWidth = CW_ID;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountRole) ) {
				m_ColNumbers[n] = COL_role;
				nWidth = CW_NAME_PART_SHORT;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountSubdomain) ) {
				m_ColNumbers[n] = COL_subdomain;
				nWidth = CW_NAME_PART_SHORT;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountName) ) {
				m_ColNumbers[n] = COL_name;
				nWidth = CW_NAME_PART;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountAddress) ) {
				m_ColNumbers[n] = COL_address;
				nWidth = CW_NAME_PART;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountZipcode) ) {
				m_ColNumbers[n] = COL_zipcode;
				nWidth = CW_ID;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountCity) ) {
				m_ColNumbers[n] = COL_city;
				nWidth = CW_NAME_PART_SHORT;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountState) ) {
				m_ColNumbers[n] = COL_state;
				nWidth = CW_NAME_PART_SHORT;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountCountry) ) {
				m_ColNumbers[n] = COL_country;
				nWidth = CW_NAME_PART_SHORT;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountEmail) ) {
				m_ColNumbers[n] = COL_email;
				nWidth = CW_NAME_PART_SHORT;
			} else if( columnHeaders[n][0].equals(ResImg.L_DDXAccountPractice_status) ) {
				m_ColNumbers[n] = COL_practice_status;
				nWidth = CW_NAME_PART_SHORT;
			} 

			if(visible) {
				// Packs ids to the front so index nVisible is the display position; since nVisible
				// is at most n, no unread entry is overwritten. Example: [id hidden, name visible,
				// email visible] gives m_ColNumbers[0]=COL_name and [1]=COL_email.
				m_ColNumbers[nVisible] = m_ColNumbers[n];
				columns[nVisible++] = new ColumnData(strTitle, nWidth, nAlign);
			}
			
		}
		
		m_columns = columns;

	}

	public void setValueAt(Object aVal, int nRow, int nCol) {
      // Null edits are dropped; a non-String value throws ClassCastException.
      if( aVal == null )
        return;

      String aValue = ((String)aVal);

      // The raw list needs a cast; a non-CAccount row throws ClassCastException here.
      CAccount cCase = (CAccount)m_listData.get(nRow);
      
      // Fields without a branch, such as zipcode or city, are not editable through this method.
      if(m_ColNumbers[nCol] == COL_id) {
    	  cCase.setId(aValue); 
      } else if(m_ColNumbers[nCol] == COL_name) {
    	  cCase.setName(aValue);
      } else if(m_ColNumbers[nCol] == COL_role) {
    	  cCase.setRole(aValue);
      } else if(m_ColNumbers[nCol] == COL_subdomain) {
    	  cCase.setSubdomain(aValue);
      } else if(m_ColNumbers[nCol] == COL_address) {
    	  cCase.setAddress(aValue);
      } else if(m_ColNumbers[nCol] == COL_email) {
    	  cCase.setEmail(aValue);
      } else if(m_ColNumbers[nCol] == COL_timezone) {
    	  cCase.setTimezone(aValue);
      } 
        
    }

    public Object getValueAt(int nRow, int nCol) {
	    // A missing list makes every cell an empty string and logs a debug line.
	    if(m_listData == null) {
	    	RxLogWriter.LOG.debug("(DEBUG)list data NULL");
	    	return "";
	    }
	    
		CAccount cCase = (CAccount)m_listData.get(nRow);
	
		String str = null; 
		
		if(m_ColNumbers[nCol] == COL_id) {
			str = cCase.getId();
		} else if(m_ColNumbers[nCol] == COL_role) {
			str = cCase.getRole();
		} else if(m_ColNumbers[nCol] == COL_subdomain) {
			str = cCase.getSubdomain();
		} else if(m_ColNumbers[nCol] == COL_name) {
			str = cCase.getName();
		} else if(m_ColNumbers[nCol] == COL_address) {
			str = cCase.getAddress();
		} else if(m_ColNumbers[nCol] == COL_zipcode) {
			str = cCase.getZipcode();
		} else if(m_ColNumbers[nCol] == COL_city) {
			str = cCase.getCity();
		} else if(m_ColNumbers[nCol] == COL_state) {
			str = cCase.getState();
		} else if(m_ColNumbers[nCol] == COL_country) {
			str = cCase.getCountry();
		} else if(m_ColNumbers[nCol] == COL_telephone) {
			str = cCase.getTelephone();
		} else if(m_ColNumbers[nCol] == COL_email) {
			str = cCase.getEmail();
		} else if(m_ColNumbers[nCol] == COL_practice_status) {
			str = cCase.getPractice_status();
		}
	
		// Null fields show as an empty string.
		return (str != null ? str : "");
	}


    @Override
    public void sortData() {
    	// Skips null or empty lists and captures the current sort column and direction in a new
    	// comparator.
    	if(m_listData != null && m_listData.size() > 0){
    		Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
    	}
    }

    @SuppressWarnings("rawtypes")
    private class CCaseComparator implements Comparator {
    	
    	protected int          m_nSortCol;
    	protected boolean      m_bSortAsc;

    	public CCaseComparator(int nSortCol, boolean bSortAsc) {
    		m_nSortCol = nSortCol;
    		m_bSortAsc = bSortAsc;
    	}

		@Override
		public int compare(Object o1, Object o2) {
			// Any pair that is not two CAccount objects compares as equal, and the stable
			// Collections.sort keeps their order.
			if(o1 instanceof CAccount && o2 instanceof CAccount) {
				CAccount ccase1 = (CAccount)o1;
	    		CAccount ccase2 = (CAccount)o2;
	    		
	    		int result = 0;
	    		
	    		// m_nSortCol is a visible position, translated to a field id first; an id with no
	    		// branch leaves result 0 so the order is kept.
	    		if(m_ColNumbers[m_nSortCol] == COL_id) {
	    			result = StrTools.safeCompareStrings(ccase1.getId(), ccase2.getId(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_role) {
	    			result = StrTools.safeCompareStrings(ccase1.getRole(), ccase2.getRole(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_subdomain) {
	    			result = StrTools.safeCompareStrings(ccase1.getSubdomain(), ccase2.getSubdomain(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_name) {
	    			result = StrTools.safeCompareStrings(ccase1.getName(), ccase2.getName(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_address) {
	    			result = StrTools.safeCompareStrings(ccase1.getAddress(), ccase2.getAddress(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_zipcode) {
	    			result = StrTools.safeCompareStrings(ccase1.getZipcode(), ccase2.getZipcode(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_city) {
	    			result = StrTools.safeCompareStrings(ccase1.getCity(), ccase2.getCity(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_state) {
	    			result = StrTools.safeCompareStrings(ccase1.getState(), ccase2.getState(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_country) {
	    			result = StrTools.safeCompareStrings(ccase1.getCountry(), ccase2.getCountry(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_telephone) {
	    			result = StrTools.safeCompareStrings(ccase1.getTelephone(), ccase2.getTelephone(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_email) {
	    			result = StrTools.safeCompareStrings(ccase1.getEmail(), ccase2.getEmail(), true);
	    		} else if(m_ColNumbers[m_nSortCol] == COL_timezone) {
	    			result = StrTools.safeCompareStrings(ccase1.getTimezone(), ccase2.getTimezone(), true);
	    		} 

	    		// Descending order negates the ascending comparison.
	    		if( !m_bSortAsc )
	          	  result = -result;

	    		return result;
	    		
			}
			return 0;
		}
		
		
		/**
		 * Compares two IDs. The IDs are composed with the following rule:
		 * (alphanumeric prefix) (numeric value)
		 * 
		 * It is required that the numeric value is placed after the alphanumeric
		 * prefix.
		 * 
		 * If no numeric value is found, the numeric part is taken as -1.
		 * 
		 * @param id1
		 * @param id2
		 * @return a positive value if id1 is bigger than id2, 0 if they are equal,
		 * and a negative value if id2 is bigger than id1, like what the <code>compareTo</code> 
		 * methods return.
		 */
		private int comparePidWithPrefix(String id1, String id2) {
			// A null or empty id yields no pair and sorts before any parsed id; two such ids are
			// equal. Otherwise prefixes are compared by StrTools.safeCompare and, on a tie, the
			// numbers decide: "AB12" vs "AB9" gives 12 - 9 = 3, and "AB" vs "AB0" gives -1 - 0 =
			// -1.
			int res = 0;
			
			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);
			
			if(pair1 == null) {
				if(pair2 != null){
					return -1;
				}
				return 0;
			}
			if(pair2 == null) {
				return 1;
			}
			
			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			if(res == 0) {
				res = pair1.numeric - pair2.numeric;
			}
			
			return res;
		}
		
		
		/**
		 * Tries to parse a string for the prefix and numeric value number.
		 */
		private PrefixNumericPair parse(String str) {
			// Null or empty input yields null, which comparePidWithPrefix treats as the lowest
			// value.
			if(str == null || str.length() == 0) {
				return null;
			}
			
			int firstNumericIndex = findFirstIndex(str, true);
			PrefixNumericPair retVal = new PrefixNumericPair();
			
			if(firstNumericIndex >= 0) {
				// Takes the first run of digits only. Example "PX12-3": first digit at 2,
				// remainder "12-3", next non-digit at 2, number "12", prefix "PX"; the "-3" is
				// ignored.
				String prefixRemoved = str.substring(firstNumericIndex);
				int nextChar = findFirstIndex(prefixRemoved, false);
				String strNumber;
				if(nextChar >= 0) {
					strNumber = prefixRemoved.substring(0, nextChar);
				} else {
					strNumber = prefixRemoved;
				}
				int numVal = -1;
				try {
					// If parsing fails, e.g. a digit run too large for an int, numeric stays -1
					// while the prefix is still set.
					numVal = Integer.parseInt(strNumber);
				} catch (NumberFormatException e) {
					// An invalid number keeps the default value.
				}
				retVal.prefix = str.substring(0, firstNumericIndex);
				retVal.numeric = numVal;
			} else {
				// Without any digit the whole string is the prefix.
				retVal.prefix = str;
				retVal.numeric = -1; // It is considered has no numeric portion.
			}

			return retVal;
		}
		
		
		
		/**
		 * With findDigit true returns the index of the first digit, with false the index of the
		 * first non-digit, and -1 when no such character exists.
		 */
		private int findFirstIndex(String str, boolean findDigit) {
			StringBuffer buf = new StringBuffer(str);
			for(int i=0; i<buf.length(); i++) {
				char c = buf.charAt(i);
				if(Character.isDigit(c)) {
					if(findDigit) {
						return i;
					} 
				} else {
					if(!findDigit) {
						return i;
					}
				}
			}
			return -1;
		}
		
		
		
		/**
		 * Defaults match parse's "no number" case: empty prefix and numeric -1.
		 */
		private class PrefixNumericPair {
			String prefix = "";
			int numeric = -1;
		}
		
		
    }

	/**
	 * Empty: columns are built only by the String[][] overload.
	 */
	@Override
	protected void createColumns(String[] columnHeaders) {

		
	}

	
	
	
}
