/*
 * Serves the surface-scan image list as a three-column table model: a date and time text, an
 * editable comment text, and a shared preview label per row. createColumns maps each header string
 * to a column code. getValueAt and isCellEditable then look that code up by column index. Sorting
 * on the first column orders the shared list by image date and then time, and removeRow finds a
 * row by its image ID.
 */
package torrotor.surfacescan;

import java.awt.Dimension;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import torrotor.res.ResImg3D;

import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class TableModelSurfaceScan extends RxTableModel
{
    /**
     * Column code per column index, filled by createColumns from the header strings; a header that
     * matches none stays 0 and takes the width of the column before it.
     */
    private int[] m_ColNumbers;
    public static final int COL_Date                = 0x0001;
    public static final int COL_Comment             = 0x0002;
    public static final int COL_Image          = 0x0003;
    private static final int CW_DATE = 20;
    private static final int CW_COMMENT = 60;
    private static final int CW_THUMBNAIL = 20;
    private JLabel m_IconLabel;
    
    public TableModelSurfaceScan(String[] columnHeaders, LinkedList<CImage> imageList)
    {
        // The caller's list becomes the data directly, so changes to the model's order or rows
        // show in that list too.
        m_listData = imageList;
        // One label, fixed at 150 by 150, is returned for every preview cell, and the renderer
        // sets the icon on its own component.
        m_IconLabel = new ImageLabel();
        m_IconLabel.setPreferredSize(new Dimension(150,150));
        m_IconLabel.setMinimumSize(new Dimension(150,150));
        m_IconLabel.setMaximumSize(new Dimension(150,150));
        createColumns(columnHeaders);
    }
    
    private class ImageLabel extends JLabel 
    {
    	// Empty text so the label used as a cell value shows no string
    	@Override
    	public String toString()
    	{
    		return "";
    	}    	
    }
    
    @Override
    public Object getValueAt(int nRow, int nCol)
    {
        if (m_listData == null)
            return "";
        CImage cimage = (CImage)m_listData.get(nRow);
        ImageInfo ii = cimage.getImageInfo();
        String str = null;
        if (m_ColNumbers[nCol] == COL_Date)
        {
            str = RxTimeTools.formatDate(ii.getImageDate()) + " " + RxTimeTools.formatTime(ii.getImageTime());
        }
        else if (m_ColNumbers[nCol] == COL_Comment)
        {
            ImageAttrib commentsAttrib = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);
            if( commentsAttrib != null)
            	str = commentsAttrib.getStringValue();
        }
        else if (m_ColNumbers[nCol] == COL_Image)
        {
        	// The same instance is returned for every row.
        	return m_IconLabel;
        }
        return str != null ? str : "";
    }

    @Override
    protected void createColumns(String[] columnHeaders)
    {
        m_ColNumbers = new int[columnHeaders.length];
        ColumnData[] columns = new ColumnData[columnHeaders.length];
        int nWidth = 0;
        int nAlign = 0;
        String strTitle = null;
        for (int n = 0; n < columnHeaders.length; n++)
        {
            nAlign = JLabel.LEFT;
            strTitle = columnHeaders[n];
            if (columnHeaders[n].equals(ResImg3D.L_EXPOSURE_DATE))
            {
                m_ColNumbers[n] = COL_Date;
                nWidth = CW_DATE;
                
            }
            else if (columnHeaders[n].equals(ResImg3D.L_COMMENTS))
            {
                m_ColNumbers[n] = COL_Comment;
                nWidth = CW_COMMENT;
            }
            else if (columnHeaders[n].equals(ResImg.L_PREVIEW))
            {
                m_ColNumbers[n] = COL_Image;
                nWidth = CW_THUMBNAIL;
            }
            columns[n] = new RxTableModel.ColumnData(strTitle, nWidth, nAlign);
        } 
        m_columns = columns;
    }

    @Override
    public void sortData()
    {
        Comparator comparator = null;
        switch (m_nSortCol)
        {
            case 0:
                comparator = new Comparator()
                {
                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        ImageInfo i1 = ((CImage)o1).getImageInfo();
                        ImageInfo i2 = ((CImage)o2).getImageInfo();
                        // Date and time are packed into one long, date first. The cast comes
                        // before the multiply so the product cannot overflow an int. Date 3 with
                        // time 45 gives 3000000045, so a later date sorts after every time of an
                        // earlier date as long as time stays below 1000000000.
                        long dt1 = (long)i1.getImageDate() * 1000000000l + i1.getImageTime();
                        long dt2 = (long)i2.getImageDate() * 1000000000l + i2.getImageTime();
                        return m_bSortAsc ? Long.compare(dt1, dt2) : Long.compare(dt2, dt1);
                    }
                };
                break;
            // Other columns keep the current order.
            default:
            	// No sorting;
        }
        if (comparator != null)
        {
            Collections.sort(m_listData, comparator);
            fireTableDataChanged();
        }
    }

    @Override
    public boolean removeRow(Object ob)
    {
        boolean bRemoved = false;
        if ((ob instanceof CImage) && m_listData != null)
        {
            int nSize = m_listData.size();
            int nID = ((CImage)ob).getImageInfo().getImageID();
            // Stops at the first image with the given ID, so any later duplicates stay in the
            // list.
            for (int n = 0; !bRemoved && n < nSize; n++)
            {
                ImageInfo ii = ((CImage)m_listData.get(n)).getImageInfo();
                if (ii.getImageID() == nID)
                {
                    m_listData.remove(n);
                    bRemoved = true;
                }
            }
        }
        return bRemoved;
    }

    @Override
    public void setData(AbstractList data)
    {
        // Non-null data is sorted at once by the current sort column.
        super.setData(data);
        if (data != null)
            sortData(); 
    }
    @Override
    public boolean isCellEditable(int row, int col)
    {
    	// Only the comment column is editable.
    	if (m_ColNumbers[col] == TableModelSurfaceScan.COL_Comment)
        { 
       		return true;
        }
        return false;
    }
}
