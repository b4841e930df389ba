/*
 * Table model for Swing tables that list implants, abutments, sleeves and fixation pins from a
 * library. The constructor picks a fixed set of column headers from the table type. setData swaps
 * in a whole row array and notifies listeners, and all reads index straight into that array. For
 * three types the reported column count leaves out the last header, so data such as favorite flags
 * or sleeve external ids stays in each row without being shown, and isFavorite and getHiddenValue
 * read it. Cells report as not editable, but setValueAt still writes directly into the row array.
 */
package belsatec.implant;

import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;

public class ImplantTableModel extends AbstractTableModel {


    /**
     * Table type codes passed to the constructor; each one selects a header set, and the
     * constructor rejects any value that has no branch.
     */
    public static final int IMPLANT_LIST = 1;
    public static final int IMPLANT_LIB_SEARCH = 2;
    public static final int IMPLANT_LIB_LIST = 3;
    public static final int ABUTMENT_LIB_LIST = 4;
    public static final int IMPLANT_LIB_LIST_ALL = 5;
    public static final int IMPLANT_LIB_LIST_MIN = 6;
    public static final int SLEEVE_LIB_LIST = 7;
    public static final int FIXATION_PIN_LIB_LIST = 8;

    /**
     * Fixed at construction; it decides the headers, the visible column count and which column
     * isFavorite reads.
     */
    private int m_TableType;
	private String[] columnNames;
	/**
	 * Null until setData is called; each row should hold one entry per header, including any
	 * hidden last column.
	 */
	private Object[][] m_Data = null;

	/**
	 * An unknown type such as 0 falls through every branch and throws NumberFormatException, so no
	 * model exists without headers.
	 */
	public ImplantTableModel(int tableType) {
		m_TableType = tableType;
		if (m_TableType == IMPLANT_LIB_SEARCH) {
			columnNames = new String[6];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_CATALOG_DIAMETER;
			columnNames[2] = ResImg.L_CATALOG_LENGTH;
	    	columnNames[3] = ResImg.L_COLOR;
	    	columnNames[4] = ResImg.L_PRODUCT;
	    	columnNames[5] = ResImg.L_MANUFACTURER;
		} else if (m_TableType == IMPLANT_LIST) {
			columnNames = new String[7];
			columnNames[0] = ResBase.L_COMMENT;
	    	columnNames[1] = ResImg.L_COLOR;
	    	columnNames[2] = ResImg.L_LENGTH + " mm";
	    	columnNames[3] = ResImg.L_DIAMETER + " mm";
			columnNames[4] = ResImg.L_MODEL;
	    	columnNames[5] = ResImg.L_PRODUCT;
			columnNames[6] = ResImg.L_MANUFACTURER;
		} else if (m_TableType == ABUTMENT_LIB_LIST) {
			columnNames = new String[7];
	    	columnNames[0] = ResImg.L_MODEL;
	    	columnNames[1] = ResImg.L_COLOR;
	    	columnNames[2] = ResImg.L_PLATFORM;
	    	columnNames[3] = ResImg.L_COLLAR_HEIGHT;
	    	columnNames[4] = ResImg.L_EXTENSION_HEIGHT;
	    	columnNames[5] = ResImg.L_EXTENSION_ANGLE;
	    	columnNames[6] = ResImg.L_CONNECTION_TYPE;
		} else if (m_TableType == IMPLANT_LIB_LIST_MIN) {
			columnNames = new String[5];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_CATALOG_DIAMETER;
			columnNames[2] = ResImg.L_CATALOG_LENGTH;
	    	columnNames[3] = ResImg.L_COLOR;
	    	columnNames[4] = "Favorite";
		} else if (m_TableType == IMPLANT_LIB_LIST) {
			columnNames = new String[13];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_CATALOG_DIAMETER;
			columnNames[2] = ResImg.L_CATALOG_LENGTH;
	    	columnNames[3] = ResImg.L_COLOR;
	    	columnNames[4] = ResImg.L_PLATFORM;
	    	columnNames[5] = ResImg.L_APICAL_DIAMETER;
	    	columnNames[6] = ResImg.L_OCCLUSAL_DIAMETER;
	    	columnNames[7] = ResImg.L_TOTAL_LENGTH;
	    	columnNames[8] = ResImg.L_COLLAR_HEIGHT;
	    	columnNames[9] = ResImg.L_INTRA_OSSEOUS_DIAMETER;
	    	columnNames[10] = ResImg.L_INTRA_OSSEOUS_LENGTH;
	    	columnNames[11] = ResImg.L_EXTENSION_ANGLE;
			columnNames[12] = "Favorite";
		} else if (m_TableType == FIXATION_PIN_LIB_LIST) {
			columnNames = new String[8];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_CATALOG_DIAMETER;
			columnNames[2] = ResImg.L_CATALOG_LENGTH;
	    	columnNames[3] = ResImg.L_COLOR;
	    	columnNames[4] = ResImg.L_PLATFORM;
	    	columnNames[5] = ResImg.L_TOTAL_LENGTH;
	    	columnNames[6] = ResImg.L_COLLAR_HEIGHT;
			columnNames[7] = "Favorite";
		} else if (m_TableType == IMPLANT_LIB_LIST_ALL) {
			columnNames = new String[18];
			columnNames[0] = ResImg.L_MODEL;
			columnNames[1] = ResImg.L_CATALOG_DIAMETER;
			columnNames[2] = ResImg.L_CATALOG_LENGTH;
	    	columnNames[3] = ResImg.L_COLOR;
	    	columnNames[4] = ResImg.L_PLATFORM;
	    	columnNames[5] = ResImg.L_APICAL_DIAMETER;
	    	columnNames[6] = ResImg.L_OCCLUSAL_DIAMETER;
	    	columnNames[7] = ResImg.L_TOTAL_LENGTH;
	    	columnNames[8] = ResImg.L_COLLAR_HEIGHT;
	    	columnNames[9] = ResImg.L_INTRA_OSSEOUS_DIAMETER;
	    	columnNames[10] = ResImg.L_INTRA_OSSEOUS_LENGTH;
	    	columnNames[11] = ResImg.L_EXTENSION_ANGLE;
			columnNames[12] = "*Pivot height";
			columnNames[13] = "*Length";
			columnNames[14] = "*Display diam";
			columnNames[15] = "*Implant type";
			columnNames[16] = "*Favorite";
			columnNames[17] = "*ExtID";
		} else if (m_TableType == SLEEVE_LIB_LIST) {
			columnNames = new String[3];
	    	columnNames[0] = ResImg.L_GUIDED_SURGERY_KIT;
			columnNames[1] = ResImg.L_SLEEVE;
	    	columnNames[2] = "External id";
		} else
			throw new java.lang.NumberFormatException("Invalid Implant table type: " + m_TableType);
	}

	/**
	 * Keeps the caller's array as is. fireTableDataChanged makes an attached table reread the rows
	 * and column classes. Passing null shows an empty table because getRowCount then returns 0.
	 */
	public void setData(Object[][] data) {
		m_Data = data;
		this.fireTableDataChanged();
	}

	/**
	 * Example: IMPLANT_LIB_LIST has 13 headers but reports 12, so column 12 "Favorite" is still in
	 * each row and is read by isFavorite.
	 */
	public int getColumnCount() {
        // The last column of these table types holds hidden data and is not shown
        if (m_TableType == IMPLANT_LIB_LIST || m_TableType == IMPLANT_LIB_LIST_MIN || m_TableType == SLEEVE_LIB_LIST) {
        	return columnNames.length - 1;
        }
        return columnNames.length;
	}

	public int getRowCount() {
		if (m_Data == null)
			return 0;
		return m_Data.length;
	}

    @Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Object getValueAt(int row, int col) {
		if (m_Data == null)
			return null;
		// No bounds checks, so a row or column past the data throws
		// ArrayIndexOutOfBoundsException.
		return m_Data[row][col];
	}

    /*
	 * JTable uses this method to determine the default renderer/ editor for
	 * each cell.
	 */
	@Override
	public Class getColumnClass(int column) {
	    // The class comes from row 0 only; if the table is empty or that cell is null, Object is
	    // used and the table falls back to its generic renderer.
	    Object value = getRowCount() == 0 ? null : getValueAt(0, column);
        return value == null ? Object.class : value.getClass();
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * Writes into the array passed to setData, so a call before setData throws
	 * NullPointerException.
	 */
	public void setValueAt(Object value, int row, int col) {
		m_Data[row][col] = value;
        fireTableCellUpdated(row, col);
	}

	/**
	 * A row is a favorite when its favorite column holds any non-null value. The indices 4, 12, 7
	 * and 16 match where "Favorite" sits in each header set. A value that is not a String throws
	 * ClassCastException, and other table types always give false.
	 */
	public boolean isFavorite(int row) {
    	if (m_TableType == IMPLANT_LIB_LIST_MIN) {
            String value = (String) getValueAt(row, 4);
            if (value != null)
            	return true;
    	} else if (m_TableType == IMPLANT_LIB_LIST) {
    		String value = (String) getValueAt(row, 12);
    		if (value != null)
    			return true;
    	} else if (m_TableType == FIXATION_PIN_LIB_LIST) {
    		String value = (String) getValueAt(row, 7);
    		if (value != null)
    			return true;
    	} else if (m_TableType == IMPLANT_LIB_LIST_ALL) {
    		String value = (String) getValueAt(row, 16);
    		if (value != null)
    			return true;
    	}
    	return false;
	}

    // Returns the hidden external id of a sleeve row
    public Object getHiddenValue(int row) {
    	// Only sleeve rows carry the external id, in hidden column 2; every other table type
    	// returns null.
    	if (m_TableType == SLEEVE_LIB_LIST) {
    		Object value = getValueAt(row, 2);
    		if (value != null)
    			return value;
    	}
    	return null;
    }
}
