/*
 * Presents a list of DICOM activity records as an RxTableModel with sixteen fixed columns, whose
 * order is set by the IDX_ constants and matched by the arrays built in createColumns. getValueAt
 * mostly passes each record's formatted value through. It turns transfer status codes into labels
 * and the start date and time into a CustomDateTime. getColumnClass and getComparator choose
 * per-column sorting to suit those cell types. sortData orders the whole list by start date, start
 * time and activity ID, and the static parse methods map label strings back to codes. Rows cannot
 * be removed through this model.
 */
package renvitec.admin;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.res.AdmText;
import belsatec.uikit.RxTableModel;

import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;

public class TableModelDicomActivity extends RxTableModel<CDicomActivity> {
	private static final long serialVersionUID = 1L;
	private static final int CW_ACTIVITY_ID = 60; 
	private static final int CW_DATETIME = 175;
	private static final int CW_DURATION = 100; 
	private static final int CW_COMMAND = 125; 
	private static final int CW_AET = 150; 
	private static final int CW_URL = 150; 
	private static final int CW_STATUS = 75; 
	private static final int CW_STUDY_UID = 450; 
	private static final int CW_ACCESSION_NUMBER = 150; 
	private static final int CW_PATIENT_ID = 100; 
	private static final int CW_IMAGE_ID = 100; 
	private static final int CW_IMAGE_MODALITY = 100; 
	private static final int CW_AUTOSTORAGE_RETRY_COUNT = 100; 
	private static final int CW_SOP_CLASS = 250; 
	
	//table width
	public static final int WIDTH = 1985;

	//Column indexes
	public static final short IDX_ActivityID = 0;
	/**
	 * Each index is the previous one plus one, so the columns run from 0 to 15 and COL_AMOUNT is
	 * 16; inserting a column here shifts every later index and needs matching entries in both
	 * arrays of createColumns.
	 */
	public static final short IDX_StartTime = IDX_ActivityID + 1;
	public static final short IDX_Duration = IDX_StartTime + 1;
    public static final short IDX_DicomCommand = IDX_Duration + 1;
    public static final short IDX_CallingAet = IDX_DicomCommand + 1;
    public static final short IDX_CalledAet = IDX_CallingAet + 1;
    public static final short IDX_CallingURI = IDX_CalledAet + 1;
    public static final short IDX_CalledURI = IDX_CallingURI + 1;
    public static final short IDX_TransferStatus = IDX_CalledURI + 1;
    public static final short IDX_StudyInstanceUID = IDX_TransferStatus + 1;
    public static final short IDX_AccesisonNumber = IDX_StudyInstanceUID + 1;
    public static final short IDX_PatientID = IDX_AccesisonNumber + 1;
    public static final short IDX_ImageID = IDX_PatientID + 1;
    public static final short IDX_ImageModality = IDX_ImageID + 1;
    public static final short IDX_AutoStorageRetryCount = IDX_ImageModality + 1;
    public static final short IDX_SOPClassUID = IDX_AutoStorageRetryCount + 1;
	public static final int   COL_AMOUNT = IDX_SOPClassUID + 1;
	
	IImagingProxy m_imagingProxy;
	
	public TableModelDicomActivity(IImagingProxy imagingProxy) {
		super();
		createColumns(null);
		// The list starts empty rather than null; getData hands out this same list cast to
		// ArrayList.
		m_listData = new ArrayList<CDicomActivity>();
		m_imagingProxy = imagingProxy;
	}
	
	public ArrayList<CDicomActivity> getData() {
		return (ArrayList<CDicomActivity>)m_listData;
	}
	
	@Override
	protected void createColumns(String[] stringArray) {
		// Titles are listed in IDX_ order, so titles[IDX_x] picks the header for column x.
		String[] titles = {
			AdmText.L_DAT_ID,
			AdmText.L_DAT_START_TIME,
			AdmText.L_DAT_DURATION,
            AdmText.L_DAT_DICOM_COMMAND,
    		AdmText.L_DAT_CALLING_AET,
    		AdmText.L_DAT_CALLED_AET,
    		AdmText.L_DAT_CALLING_URI,
    		AdmText.L_DAT_CALLED_URI,
            AdmText.L_DAT_TRANSFER_STATUS,
            AdmText.L_DAT_STUDY_INSTANCE_UID,
            AdmText.L_DAT_ACCESSION_NUMBER,
            AdmText.L_DAT_PATIENT_ID,
            AdmText.L_DAT_IMAGE_ID,
            AdmText.L_DAT_IMAGE_MODALITY,
            AdmText.L_DAT_RETRY_COUNT,
            AdmText.L_DAT_SOP_CLASS,
       };
		
		// Each column gets its header, a width from the CW_ constants and left alignment; the
		// image ID column reuses the patient ID width.
		RxTableModel.ColumnData columns[] = {
        new RxTableModel.ColumnData( titles[IDX_ActivityID], CW_ACTIVITY_ID, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_StartTime], CW_DATETIME, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_Duration], CW_DURATION, SwingConstants.LEFT ),            
        new RxTableModel.ColumnData( titles[IDX_DicomCommand], CW_COMMAND, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_CallingAet], CW_AET, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_CalledAet], CW_AET, SwingConstants.LEFT ),            
        new RxTableModel.ColumnData( titles[IDX_CallingURI], CW_URL, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_CalledURI], CW_URL, SwingConstants.LEFT ),            
        new RxTableModel.ColumnData( titles[IDX_TransferStatus], CW_STATUS, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_StudyInstanceUID], CW_STUDY_UID, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_AccesisonNumber], CW_ACCESSION_NUMBER, SwingConstants.LEFT ),            
        new RxTableModel.ColumnData( titles[IDX_PatientID], CW_PATIENT_ID, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_ImageID], CW_PATIENT_ID, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_ImageModality], CW_IMAGE_MODALITY, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_AutoStorageRetryCount], CW_AUTOSTORAGE_RETRY_COUNT, SwingConstants.LEFT ),
        new RxTableModel.ColumnData( titles[IDX_SOPClassUID], CW_SOP_CLASS, SwingConstants.LEFT ),
        };
        m_columns = columns;
	}
	
	@Override
    public Object getValueAt(int nRow, int nCol) {
        // Rows past the end, or a null list, show as empty strings.
        if ((m_listData == null) || (nRow >= m_listData.size())) {
            return "";
        }
        
        // Status codes 1, 7, 8 and 9 become the active, queued, success and failed labels; any
        // other code falls through, and the Integer itself is returned below.
        if( nCol == IDX_TransferStatus ) {
        	Integer intVal = (Integer)m_listData.get(nRow).getFormattedValue(nCol);
        	if( intVal.intValue() == 1 ) return AdmText.L_ACTIVE;
        	if( intVal.intValue() == 7 ) return AdmText.L_QUEUED;
        	if( intVal.intValue() == 8 ) return AdmText.L_SUCCESS;
        	if( intVal.intValue() == 9 ) return AdmText.L_FAILED;
        }
        // The start time is returned as a CustomDateTime built from the raw start date and time,
        // so the cell sorts chronologically and displays through its toString.
        if( nCol == IDX_StartTime ) {
        	CustomDateTime dt = new CustomDateTime();
        	dt.setDate(m_listData.get(nRow).getRawActivity().getStartDate());
        	dt.setTime(m_listData.get(nRow).getRawActivity().getStartTime());
        	return dt;
        }
        return m_listData.get(nRow).getFormattedValue(nCol);
	}

	@Override
	public boolean removeRow(Object ob) {
		// not supported		
		return false;
	}

	@Override
	public void sortData() {
		if( m_listData != null && m_listData.size() > 0) {
			// Orders ascending by start date, then start time, then activity ID; two records with
			// the same date and time and IDs 12 and 7 compare as 1, so ID 7 comes first, and
			// records equal in all three give 0.
			m_listData.sort(new Comparator<CDicomActivity>() {
				@Override
				public int compare(CDicomActivity o1, CDicomActivity o2) {
					if( o1.getRawActivity().getStartDate() > o2.getRawActivity().getStartDate() )
						return 1;
					
					if( o1.getRawActivity().getStartDate() == o2.getRawActivity().getStartDate() ) {
						if( o1.getRawActivity().getStartTime() > o2.getRawActivity().getStartTime() )
							return 1;
					}
					
					if( o1.getRawActivity().getStartDate() == o2.getRawActivity().getStartDate() ) {
						if( o1.getRawActivity().getStartTime() == o2.getRawActivity().getStartTime() ) {
							if( o1.getRawActivity().getActivityID() > o2.getRawActivity().getActivityID() )
								return 1;
						}
					}
					
					// mirrored checks so that smaller entries compare as negative
					if( o2.getRawActivity().getStartDate() > o1.getRawActivity().getStartDate() )
						return -1;
					if( o1.getRawActivity().getStartDate() == o2.getRawActivity().getStartDate()
							&& o2.getRawActivity().getStartTime() > o1.getRawActivity().getStartTime() )
						return -1;
					if( o1.getRawActivity().getStartDate() == o2.getRawActivity().getStartDate()
							&& o1.getRawActivity().getStartTime() == o2.getRawActivity().getStartTime()
							&& o2.getRawActivity().getActivityID() > o1.getRawActivity().getActivityID() )
						return -1;
					
					return 0;
				}
			});
		}
	}


    /**
     * Activity IDs report Integer and start times CustomDateTime; every other column reports
     * String.
     */
    public Class<?> getColumnClass(int nCol) {
    	switch(nCol) {
    	case IDX_ActivityID:
    		return Integer.class;
    	case IDX_StartTime:
    		return CustomDateTime.class;
    	};
    	return String.class;
    }
    
    @SuppressWarnings("unchecked")
	public Comparator<?> getComparator(int nCol)
    {
        // Activity ID and retry count cells are compared as Integers, and the casts require both
        // cells to hold Integer.
        if (nCol == IDX_ActivityID || nCol == IDX_AutoStorageRetryCount) {
    		return new Comparator<Object>() {
                public int compare(Object o1, Object o2)
                {
                	Integer int1 = (Integer) o1;
                	Integer int2 = (Integer) o2;
                    return int1.compareTo(int2);
                }
            };
    	} else if (nCol == IDX_StartTime) {
    		// Start-time cells are CustomDateTime and are compared by date, then time.
    		return new StartTimeComparator();
    	} else if (nCol == IDX_Duration) {
    		return new Comparator<Object>() {
    			
    			@Override
    			public int compare(Object arg0, Object arg1) {
    				// Duration text is cut down to its digits before comparing, so "95 s" and "120
    				// s" compare as 95 and 120; a value with no digits, or one that is not a
    				// String, sorts before any numeric one.
    				String no_number_pattern = "[^0-9]";
    				String str1 = arg0 instanceof String ? (String)arg0 : "";
    				str1 = str1.replaceAll(no_number_pattern, "");
    				String str2 = arg1 instanceof String ? (String)arg1 : "";
    				str2 = str2.replaceAll(no_number_pattern, "");
    				if( str1.isEmpty() && str2.isEmpty() )
    					return 0;
    				if( str1.isEmpty() )
    					return -1;
    				if( str2.isEmpty() )
    					return 1;
    				Integer dt1 = Integer.parseInt(str1);
    				Integer dt2 = Integer.parseInt(str2);
    				if( dt1 > dt2 )
    					return 1;
    				if( dt2 > dt1 )
    					return -1;
    				return 0;
    			}
    		};
    	}

        // Remaining columns compare by their String.valueOf text, so digits sort lexically, for
        // example "10" before "9".
        return new Comparator<Object>()
        {
            public int compare(Object o1, Object o2)
            {
                return String.valueOf(o1).compareTo(String.valueOf(o2));
            }
        };

    }
    
    /**
     * Reverses the label mapping in getValueAt by reference match against the AdmText constants;
     * an unmatched or null status gives 0.
     */
    public static int parseTransferStatusType(String status)
    {
        if (status == AdmText.L_ACTIVE) return 1;
        if (status == AdmText.L_SUCCESS) return 8;
        if (status == AdmText.L_FAILED) return 9;
        if (status == AdmText.L_QUEUED) return 7;
        return 0;
    }
    
    /**
     * Inbound maps to 2 and outbound to 1 by the same reference match; anything else gives 0.
     */
    public static int parseInboundOutboundType(String type)
    {
    	if (type == AdmText.L_INBOUND) return 2;
    	if (type == AdmText.L_OUTBOUND) return 1;
        return 0;			
    }
    
    public static class StartTimeComparator implements Comparator<CustomDateTime> {

		@Override
		public int compare(CustomDateTime dt1, CustomDateTime dt2) {
			return dt1.compare(dt2);
		}
	};

	/**
	 * Holds a start date and time as ints and orders them by date first, looking at time only when
	 * the dates are equal.
	 */
	public static class CustomDateTime {
		int date;
		int time;
		public void setDate(int date) {
			this.date = date;
		}
		public int getDate() {
			return this.date;
		}
		public void setTime(int time) {
			this.time = time;
		}
		public int getTime() {
			return time;
		}
		/**
		 * Returns 1, -1 or 0; with equal dates, the entry with the larger time value gives 1.
		 */
		public int compare(CustomDateTime dt) {
			if( this.getDate() > dt.getDate() )
				return 1;
			if( dt.getDate() > this.getDate() )
				return -1;
			if( this.getTime() > dt.getTime() )
				return 1;
			if( dt.getTime() > this.getTime() )
				return -1;
			return 0;
		}
		@Override
		public String toString() {
			// A date of zero or less shows as an empty cell; otherwise RxTimeTools formats the
			// date, then the time with seconds.
			if( this.getDate() <= 0 ) return "";
			return RxTimeTools.formatDate(this.getDate()) + " " + RxTimeTools.formatTimeWithSecs(this.getTime());
		}
	}
}
