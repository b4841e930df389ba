/*
 * Serves DcmFileInfo objects to a Swing table, one row per list element. The constructor keeps the
 * caller's list as the row data and calls createColumns. createColumns maps each header string, by
 * exact match with the TITLE_ constants, to a column id stored in m_colNumbers at the same
 * position, so the caller chooses which columns appear and in what order. getValueAt looks up that
 * id to pick the DcmFileInfo getter for a cell, and setData replaces the rows before calling the
 * sortData hook.
 */
package telravex.dicom;

import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.ResViewer;
import belsatec.uikit.RxTableModel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

public class TableModelDcmFileInfo extends RxTableModel<DcmFileInfo> {
	
	// Generated serial version UID
	
	private static final long serialVersionUID = 6689820981009233102L;
	
	private static final int CW_PatientName = 320;			// column width: patient name
	private static final int CW_ImageDate = 140;			// column width: image date
	private static final int CW_ImageTime = 140;			// column width: image time
	private static final int CW_FileName = 400;				// column width: file name
	
	/**
	 * Ids start at 1, so the array default 0 left for an unmatched header matches no branch in
	 * getValueAt, and that column shows empty strings.
	 */
	private static final int COL_PatientName=1;			// column: patient name
	private static final int COL_ImageDate=2;				// column: image date
	private static final int COL_ImageTime=3;				// column: image time
	private static final int COL_FileName=4;				// column: file name
	
	// Table title string ----------------------------------------------------------------------------------------------
	
	public static final String TITLE_PATIENT =	ResViewer.L_PATIENT_NAME;
	public static final String TITLE_DATE =		RxText.L_DATE;
	public static final String TITLE_TIME = 	RxText.L_TIME;
	public static final String TITLE_FILENAME =	RxText.L_FILENAME;
	
	private int[] m_colNumbers;		// contains column indexes for quick access
	
	/**
	 * The list reference itself is kept, so removeRow on this model changes the caller's list too.
	 */
	public TableModelDcmFileInfo(String[] columnHeaders, LinkedList<DcmFileInfo> dcmInfos){
		m_listData = dcmInfos;
		createColumns(columnHeaders);
	}	
	
	protected void createColumns(String[] columnHeaders) {	
		//Number of columns should be equals to number of column header Strings		
		this.m_colNumbers = new int[columnHeaders.length];
		ColumnData columns[] = new RxTableModel.ColumnData[columnHeaders.length];		

        // Declared outside the loop, so an unmatched header keeps the width of the previous
        // matched one: headers {TITLE_DATE, "X"} give "X" width 140 with its own title, and an
        // unmatched header in first position gets width 0.
        int nWidth = 0;
        int nAlign= 0;         
        String strTitle = null;
        for (int n=0; n < columnHeaders.length; n++)
        {
        	nAlign=JLabel.LEFT;
            strTitle = columnHeaders[n];
        	// Exact equals against the resource labels; a null element in columnHeaders throws
        	// NullPointerException here.
        	if(columnHeaders[n].equals(TITLE_PATIENT)){
        		m_colNumbers[n]=COL_PatientName;
            	nWidth = CW_PatientName;
            	strTitle = TITLE_PATIENT;
        	}else if(columnHeaders[n].equals(TITLE_DATE)){
        		m_colNumbers[n]=COL_ImageDate;
            	nWidth = CW_ImageDate;
            	strTitle = TITLE_DATE;
            }else if(columnHeaders[n].equals(TITLE_TIME)){
            	m_colNumbers[n]=COL_ImageTime;
              	nWidth = CW_ImageTime;
              	strTitle = TITLE_TIME;
            }else if(columnHeaders[n].equals(TITLE_FILENAME)){
            	m_colNumbers[n]=COL_FileName;
               	nWidth = CW_FileName;
               	strTitle = TITLE_FILENAME;
            } 
                             
             columns[n] = new ColumnData(strTitle, nWidth, nAlign);
        }
		m_columns=columns;
	}	

	/**
	 * A bad rowIndex or columnIndex, or a null File, raises an exception here; it is logged and
	 * turned into an empty cell instead of reaching the table.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {

		try {
			if (m_listData==null) return "";
			DcmFileInfo dcm = m_listData.get(rowIndex);
			String str = null;
			
			if(m_colNumbers[columnIndex]==COL_PatientName){
				str = dcm.getPatientName();
			}else if(m_colNumbers[columnIndex]==COL_ImageDate){
				str = dcm.getDateAsString();
			}else if(m_colNumbers[columnIndex]==COL_ImageTime){
				str = dcm.getTimeAsString();
			}else if(m_colNumbers[columnIndex]==COL_FileName){
				// Multi-frame entries show their frame count first, e.g. three single frames give
				// "(3) /data/a.dcm".
				if (dcm.getSingleFrames() != null)
					str = "(" + dcm.getSingleFrames().size() + ") " + dcm.getFile().getAbsolutePath();
				else
					str = dcm.getFile().getAbsolutePath();
			}

			return str != null ? str : "";
			
		} catch (Exception e) {
            RxLogWriter.LOG.catching(e);
			return "";
		}
	}	

	/**
	 * Unlike getValueAt, this does not catch, so an out-of-range row throws
	 * IndexOutOfBoundsException.
	 */
	public DcmFileInfo getItemAt(int rowIndex){
		if (m_listData==null) return null;
		DcmFileInfo dcm = m_listData.get(rowIndex);
		return dcm;
	}
		
	/**
	 * Removes the first list element equal to the argument and reports whether one was found.
	 * Because DcmFileInfo does not override equals, the match is by identity. Arguments that are
	 * not DcmFileInfo, or a missing list, give false.
	 */
	public boolean removeRow(Object object){
		boolean bRemoved=false;
		if(object instanceof DcmFileInfo && m_listData!=null){
			bRemoved = m_listData.remove(object);
			
		}		
		return bRemoved;
	}
	
	/**
	 * Rows are replaced through the superclass first and then sortData runs; here that hook does
	 * nothing, so the rows keep the order given.
	 */
	public void setData(AbstractList<DcmFileInfo> data){
		super.setData(data);
		sortData();
	}

		
	public void sortData(){
	}

}
