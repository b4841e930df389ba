package belsatec.ui;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageParam;

/**
 * <code>TableModelImages</code> implements a TableModel which keeps track of images in the database.
 * <code>TableModelImages</code> is the model for a table showing the entries in the Patient Browser.
 * @see CDecodedImage
 */
public class TableModelImages extends RxTableModel <CDecodedImage>
  {
  private static final long serialVersionUID = -4514144447408297536L;

  /**
   * Column codes are ordered by the COL_ constant, not by screen position; m_ColNumbers maps each
   * screen column to one of them.
   */
  private static final int COL_Thumbnail = 1;  
  private static final int COL_Exposure_Date = 2;
  private static final int COL_Updated_Date = 3;
  private static final int COL_Comment = 5;
  private static final int COL_Tooth_Sites = 6;
  private static final int COL_Information = 4;
  private static final int COL_Diagnosis = 7;
  private static final int COL_Attachment_Type = 8;
  private static final int COL_Attachment_Format = 9;
  private static final int COL_Attachment_By = 10;

  private static final int CW_THUMBNAIL = 40;
  private static final int CW_EXPOSURE_DATE = 50;
  private static final int CW_UPDATED_DATE = 50;
  private static final int CW_COMMENT = 100;
  private static final int CW_TOOTH_SITES = 10;
  private static final int CW_INFORMATION = 190;
  private static final int CW_DIAGNOSIS = 190;
  private static final int CW_ATTACHMENT_TYPE = 40;
  private static final int CW_ATTACHMENT_FORMAT = 1;

  /**
   * Indexed by screen column, holding a COL_ code. A header that matches no known label keeps 0,
   * which equals no COL_ code, so that column shows "" and does not reorder rows when sorted.
   */
  private int[] m_ColNumbers;
  
  private TableModelImages()
    {
    super();
    }
 
  /**
   * Constructor given a list of image data.
   * @param strColumnHeaders strings for the table headers
   * @param table_data array list of data to add to the table
   */
  public TableModelImages(String [] strColumnHeaders, ArrayList <CDecodedImage> table_data)
    {     
    // The list passed in is used as given, neither copied nor sorted.
    m_listData = table_data;
    createColumns(strColumnHeaders);
    }

  /**
   * Overloaded method gets the value from the model at a given coordinate.
   * For the thumbnail, exposure date and attachment type columns the image
   * itself is returned, for the other columns a string. It returns "" if there
   * is no value associated with a field.
   * @param nRow the row of the value to be retrieved
   * @param nCol the column that holds the meaning of the data
   */
  @Override
  public Object getValueAt(int nRow, int nCol)
    {
    if (m_listData == null) return "";
    // nRow must be a valid index into m_listData; nCol must be a valid index into m_ColNumbers.
    CDecodedImage cdi = m_listData.get(nRow);
    String str = null;

    // The thumbnail, exposure date and attachment type columns return the image object itself, so
    // their cell renderers can draw it.
    if (m_ColNumbers[nCol] == COL_Thumbnail)
      {
      return cdi; // CDecodedImage knows how to handle itself.
      }

    if (m_ColNumbers[nCol] == COL_Exposure_Date)
      {
      return cdi; // CDecodedImage knows how to compute itself.
      }

    if (m_ColNumbers[nCol] == COL_Updated_Date)
      {
      str = cdi.getCImage().getUpdatedDateTime();
      }

    else if (m_ColNumbers[nCol] == COL_Comment)
      {
      str = cdi.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
      }

    else if (m_ColNumbers[nCol] == COL_Tooth_Sites)
      {
      ToothMask tm;
      if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
        {
        tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask(),
                           cdi.getCImage().getImageInfo().getToothMaskChild());
        }
      else
        {
        tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
        }
      // In veterinary mode both tooth masks are combined, and a different tooth numbering setting
      // is passed to makeQuadString.
      str = (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))? tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM,2)) : tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM,0));
      }

    else if (m_ColNumbers[nCol] == COL_Information)
      {
      str = getImageInfoText(cdi);
      }

    else if (m_ColNumbers[nCol] == COL_Diagnosis)
      {
      str = cdi.getCImage().getDiagnose();
      }
    
    else if (m_ColNumbers[nCol] == COL_Attachment_Type)
      {
      return cdi;
      }
    else if (m_ColNumbers[nCol] == COL_Attachment_Format)
      {
      str = cdi.getCImage().getImageInfo().getImageFormat();
      String type = cdi.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_TYPE);
      if (type != null)
        {
        str += " ("+type+")";
        }
      }
    else if (m_ColNumbers[nCol] == COL_Attachment_By)
      {
      int id = cdi.getImageInfo().getOperatorID();
      str = DbTools.getName(id);
      }
    
    // Every text column returns "" rather than null.
    return (str != null)? str : "";
    }

  /**
   * Returns a spaced out row of information for the image.
   * @param cdi image to process
   * @return formatted string
   */
  public static String getImageInfoText(CDecodedImage cdi)
    {
    CImage cimage = cdi.getCImage();
    String d = "";
    
    // determine if it is a region of interest
    int roi = cimage.getIntAttrib(CImage.AT_ROI_RECO);
    if (roi == 1)
      d += " (ROI) ";
    // determine if we have auto-removal of frame-markers
    ImageParam ar_param = cimage.getImageParam(606);
    if (ar_param!=null && ar_param.getDoubleValue()>0.0)
      d += " (AR) ";
    // determine if we have auto-removal of an inner circle or hole
    int aino = cimage.getIntAttrib(CImage.AT_AINO_RECO);
    if (aino > 0)
      d += " (AINO) ";
    // determine if we have calibration.. 
    ImageParam calm_param = cimage.getImageParam(640);
    if (calm_param!=null && calm_param.getDoubleValue()>0.0)
      d += " (CALM) ";
    // photo image preview: append the case name
    if (cimage.getImageInfo().getImageSubType()== 130)
      {
      String caseName = cimage.getStringAttrib(CImage.AT_CADCAM_CASENAME);
      d += caseName;
      }
    // image size
    if (cimage.getImageType() == 8)
      {
      // for 3D surface objects use the stored object size
      int obwidth = cimage.getIntAttrib(CImage.AT_WIDTH);
      int obheight = cimage.getIntAttrib(CImage.AT_HEIGHT);
      if (obwidth > 0 && obheight > 0)
        d += obwidth+" \u00d7 "+obheight;
      else
        d += "-";
      }
    else if (cimage.getImageType() == 5 && cimage.getImageSubType() == 1)
      {
      // for volumes we create info from the size information.
      int w = cimage.getIntAttrib(CImage.AT_VOLUME_WIDTH);
      int h = cimage.getIntAttrib(CImage.AT_VOLUME_HEIGHT);
      int f = cimage.getIntAttrib(CImage.AT_VOLUME_FRAMES);
      
      // If not set get raw if loaded
      if (!(w > 0) && cimage.getRawImage()!=null)
        w = cimage.getRawImage().getWidth();
      if (!(h > 0) && cimage.getRawImage()!=null)
        h = cimage.getRawImage().getHeight();
      if (!(f > 0) && cimage.getRawImage()!=null)
        f = cimage.getRawImage().getNumFrames();
      
      if (w > 0 && h > 0 && f > 0)
        {
        double ps = cimage.getPixelSize_mm();
        double diameter = ps * Math.max(w,h) / 10.0;
        double height = (ps * f) / 10.0;

        // Locale.US keeps the decimal point as "." whatever the default locale is.
        String size = "\u00d8"+String.format(Locale.US,"%.01f",diameter)+" \u00d7 "+String.format(Locale.US,"%.01f",height)+" cm\n";
        String num_pixel = "("+w+" \u00d7 "+h+" \u00d7 "+f+")";
        d += size + num_pixel + " ";
        }
      else
        d += "- ";
      }
    else
      {
      // for normal images we use regular pixel.
      int imgwidth = cimage.getIntAttrib(CImage.AT_WIDTH);
      int imgheight = cimage.getIntAttrib(CImage.AT_HEIGHT);
      if (imgwidth > 0 && imgheight > 0)
        d += imgwidth+" \u00d7 "+imgheight+" ";
      }
    
    // The pixel size is stored in mm and shown in µm; for example 0.075 mm is shown as "75µm ".
    if (cimage.getPixelSize_mm() > 0.0)
      d += String.format(Locale.US,"%.0f",cimage.getPixelSize_mm()*1000.0)+"\u00b5m ";

    // voltage
    double voltage = cimage.getDoubleParam(100);
    // A negative value means the numeric parameter is unset. The string attribute is then used,
    // and nothing is added if that is null too.
    if (voltage < 0.0)
      { // fall back to string based values
      if (cimage.getStringAttrib(CImage.AT_VOLTAGE) != null)
        d += cimage.getStringAttrib(CImage.AT_VOLTAGE)+"kV ";
      }
    else
      {
      d += String.format(Locale.US,"%.0f",voltage)+"kV ";
      }
    // current
    double current = cimage.getDoubleParam(101);
    if (current < 0.0)
      { // fall back to string based values
      if (cimage.getStringAttrib(CImage.AT_CURRENT) != null)
        d += cimage.getStringAttrib(CImage.AT_CURRENT)+"mA ";
      }
    else
      {
      d += String.format(Locale.US,"%.1f",current)+"mA ";
      }
    // exposuretime
    double expTime = cimage.getDoubleParam(102);
    if (expTime < 0.0)
      { // fall back to string based values
      if (cimage.getStringAttrib(CImage.AT_EXP_TIME) != null)
        d += cimage.getStringAttrib(CImage.AT_EXP_TIME)+"s ";
      }
    else
      {
      d += String.format(Locale.US,"%.3f",expTime)+"s ";
      }
    // dap
    double dap = cimage.getDoubleParam(107);
    // Unlike the other exposure values, an empty DAP string is skipped as well.
    if (dap < 0.0)
      { // fall back to string based values
      String atDap = cimage.getStringAttrib(CImage.AT_DAP);
      if (atDap != null && atDap.isEmpty() == false)
        {
        d += atDap+"mGy\u00d7cm\u00b2";
        }
      }
    else
      {
      d += String.format(Locale.US,"%.0f",dap)+"mGy\u00d7cm\u00b2";
      }
    
    
    return d;
    }
  
  /**
   * Removes a row given object to be removed.
   * @param ob object to remove
   * @return true if successful else false for some error
   */
  @Override
  public boolean removeRow(Object ob)
    {
    // Rows are matched by image ID, not by object identity.
    boolean bRemoved = false;

    if (ob instanceof CDecodedImage)
      {
      if (m_listData != null)
        {
        int nSize = m_listData.size();
        int nID = ((CDecodedImage) ob).getImageID();

        // The loop stops after the first match, so at most one row is removed, and removing at
        // index n cannot cause a later element to be skipped.
        for (int n = 0; !bRemoved && n < nSize; n++)
          {
          CDecodedImage cdi = m_listData.get(n);
          if (cdi.getImageID() == nID)
            {
            m_listData.remove(n);
            bRemoved = true;
            }
          }
        }
      }

    return bRemoved;
    }

  @Override
  public void setData(AbstractList<CDecodedImage> data_in)
    {
    // The input is copied so that dropping rows never alters the caller's list.
    ArrayList<CDecodedImage> data = new ArrayList<CDecodedImage>(data_in.size());
    for (int i=0; i < data_in.size();i++)
      {
      data.add(data_in.get(i));
      }

    LinkedList<CDecodedImage> remove = new LinkedList<CDecodedImage>();

    // For each closed study folder (type 9999), an image that belongs to that study is hidden, but
    // only if none of the studies it belongs to has an opened folder in the data. The nested loops
    // grow with the cube of the row count.
    for (CDecodedImage cdi : data)
      {
      // Is this an dummy "folder" image?
      if (cdi.getImageType() == 9999 && cdi.getFolderOpened() == false)
        {
        // Check if this "folder" is opened
        CStudy linked = cdi.getThumbnailLinkedStudy();
        for (CDecodedImage cdi2 : data)
          {
          if (cdi2.getCStudyImages() != null)
            {
            boolean allClosed = true;
            for (CStudyImage csi : cdi2.getCStudyImages())
              {
              for (CDecodedImage cdi3 : data)
                {
                // This assumes every type 9999 entry has a linked study.
                if (cdi3.getImageType() == 9999 && cdi3.getThumbnailLinkedStudy().getStudyID() == csi.getStudyImage().getStudyID() && cdi3.getFolderOpened() == true)
                  {
                  allClosed = false;
                  break;
                  }
                }
              }
            if (allClosed)
              {
              for (CStudyImage csi : cdi2.getCStudyImages())
                {
                if (csi.getStudyImage().getStudyID() == linked.getStudyID() && remove.contains(csi.getCDecodedImage()) == false)
                  {
                  remove.add(csi.getCDecodedImage());
                  }  
                }
              }
            }
          }
        }
      }

    // removeAll relies on equals(), so every entry equal to a hidden image is removed.
    data.removeAll(remove);
    
    // The base class stores this filtered copy; sortData then reorders it.
    super.setData(data);
    
    if (data != null)
      sortData();
    }
  
  
  /**
   * Set if the table model should sort ascending or descending.
   * @param ascending true for ascending and false for descending
   */
  public void setSortAsc(boolean ascending)
    {
    // This only stores the direction; it takes effect on the next sortData call.
    m_bSortAsc = ascending;
    }

  /**
   * Get table model data.
   * @return array list of image data entries in the model
   */
  public AbstractList<CDecodedImage> getData()
    {
    // Returns the live model list, not a copy.
    return m_listData;
    }

  /**
   * @see belsatec.uikit.RxTableModel#createColumns(java.lang.String[])
   */
  @Override
  protected void createColumns(String[] columnHeaders)
    {
    // Each header is matched against fixed label texts, so the headers must be exactly those
    // strings.
    m_ColNumbers = new int[columnHeaders.length];
    ColumnData[] columns = new RxTableModel.ColumnData[columnHeaders.length];
    int nWidth = 0;
    int nAlign = 0;
    String strTitle = null;

    for (int n = 0; n < columnHeaders.length; n++)
      {
      // nWidth is not reset for each column, so an unmatched header gets the previous column's
      // width, or 0 if it is the first column.
      nAlign = 2;
      strTitle = columnHeaders[n];

      if (columnHeaders[n].equals(ResImg.L_BROWSER_COL_THUMBNAIL))
        {
        m_ColNumbers[n] = COL_Thumbnail;
        nWidth = CW_THUMBNAIL;
        }
      else if (columnHeaders[n].equals("Type")||columnHeaders[n].equals(ResImg.L_ATTACHMENT_FILE_NAME))
        {
        m_ColNumbers[n] = COL_Attachment_Type;
        nWidth = CW_ATTACHMENT_TYPE;
        }
      else if (columnHeaders[n].equals(ResImg.L_ATTACHMENT_FORMAT))
        {
        m_ColNumbers[n] = COL_Attachment_Format;
        nWidth = CW_ATTACHMENT_FORMAT;
        }
      else if (columnHeaders[n].equals(ResImg.L_ATTACHMENT_ATTACHED_BY))
        {
        m_ColNumbers[n] = COL_Attachment_By;
        nWidth = CW_ATTACHMENT_TYPE;
        }
      else if (columnHeaders[n].equals(ResImg.L_BROWSER_COL_EXPOSURE_DATE)||columnHeaders[n].equals(ResImg.L_ATTACHMENT_FILE_DATE))
        {
        m_ColNumbers[n] = COL_Exposure_Date ;
        nWidth = CW_EXPOSURE_DATE;
        }
      else if (columnHeaders[n].equals(ResImg.L_BROWSER_COL_UPDATED_DATE)||columnHeaders[n].equals(ResImg.L_ATTACHMENT_ATTACHMENT_DATE))
        {
        m_ColNumbers[n] = COL_Updated_Date ;
        nWidth = CW_UPDATED_DATE;
        }
      else if (columnHeaders[n].equals(ResImg.L_BROWSER_COL_COMMENT))
        {
        m_ColNumbers[n] = COL_Comment;
        nWidth = CW_COMMENT;
        }
      else if (columnHeaders[n].equals(ResImg.L_BROWSER_COL_TOOTH_SITES))
        {
        m_ColNumbers[n] = COL_Tooth_Sites;
        nWidth = CW_TOOTH_SITES;
        }
      else if (columnHeaders[n].equals(ResImg.L_IMPORT_IMAGE_INFORMATION))
        {
        m_ColNumbers[n] = COL_Information ;
        nWidth = CW_INFORMATION;
        }
      else if (columnHeaders[n].equals(ResImg.L_BROWSER_COL_DIAGNOSIS))
        {
        m_ColNumbers[n] = COL_Diagnosis;
        nWidth = CW_DIAGNOSIS;
        }

      columns[n] = new ColumnData(strTitle, nWidth, nAlign);
      }

    m_columns = columns;
    }

  /**
   * @see belsatec.uikit.RxTableModel#sortData()
   */
  @Override
  public void sortData()
    {
    if (m_listData != null && m_listData.size()>0)
      {
      // m_nSortCol is a screen column index into m_ColNumbers.
      Collections.sort(m_listData, new CImageComparator(m_nSortCol, m_bSortAsc));
      LinkedList<CDecodedImage> removed = new LinkedList<CDecodedImage>();
      for (CDecodedImage cdi : m_listData)
        {
        if (cdi.getIsInStudy() && removed.contains(cdi) == false)
          {
          // After sorting, study members are taken out and reinserted under their opened folders.
          removed.add(cdi);
          }
        }
      m_listData.removeAll(removed);
      // Each member is inserted at index+1, so a later insert lands above an earlier one.
      // Reversing first keeps the members in sorted order beneath the folder.
      Collections.reverse(removed);
      
      // put study members back right after their opened study folder
      for (CDecodedImage cdi : removed)
        {
        LinkedList<CStudyImage> csis = cdi.getCStudyImages();
        for (CStudyImage csi : csis)
          {
          // A member is inserted once below each opened folder of every study it belongs to. A
          // member with no opened folder is dropped from the list.
          int index = 0;
          while (index < m_listData.size() && (m_listData.get(index).getImageType() != 9999 || 
                                               m_listData.get(index).getFolderOpened() == false || 
                                               csi.getStudyImage().getStudyID() != m_listData.get(index).getThumbnailLinkedStudy().getStudyID()))
            {
            index++;
            }
          if (index < m_listData.size())
            {
            m_listData.add(index+1, cdi);
            }
          }       
        }
      }

    }

/**
   * <code>CImageComparator</code> compares two images by the value of the
   * column selected for sorting, in ascending or descending order.
   */
  private class CImageComparator implements Comparator <CDecodedImage>
    {
    protected int m_nSortCol;
    protected boolean m_bSortAsc;

    /**
     * Simple class constructor stores parameters as class variables.
     * @param nSortCol integer identifier for the column to sort on
     * @param bSortAsc true for ascending false for descending
     */
    public CImageComparator(int nSortCol, boolean bSortAsc)
      {
      m_nSortCol = nSortCol;
      m_bSortAsc = bSortAsc;
      }

    @Override
    public int compare(CDecodedImage cdi1, CDecodedImage cdi2)
      {
      // A null entry compares as equal to anything.
      if (cdi1 == null || cdi2 == null)
        return 0;

      int result = 0;
     
      // Unknown column codes leave result 0, so the sort keeps the existing order.
      if (m_ColNumbers[m_nSortCol] == COL_Thumbnail)
        {
        result = cdi1.getCImage().getImageType() - cdi2.getCImage().getImageType();
        if (result == 0)
          {
          result = cdi1.getCImage().getImageSubType() - cdi2.getCImage().getImageSubType();
          }
        }

      else if (m_ColNumbers[m_nSortCol] == COL_Exposure_Date)
        {
        result = cdi1.getCImage().getImageInfo().getImageDate() - cdi2.getCImage().getImageInfo().getImageDate();
        if (result == 0)
          {
          result = cdi1.getCImage().getImageInfo().getImageTime() - cdi2.getCImage().getImageInfo().getImageTime();
          }
        }

      else if (m_ColNumbers[m_nSortCol] == COL_Comment)
        {
        String com1 = cdi1.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        String com2 = cdi2.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        result = StrTools.safeCompare(com1, com2);
        }
    
      else if (m_ColNumbers[m_nSortCol] == COL_Attachment_Type)
        {
        String com1 = cdi1.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE);
        String com2 = cdi2.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE);
        result = StrTools.safeCompare(com1, com2);
        }
       else if (m_ColNumbers[m_nSortCol] == COL_Attachment_Format)
        {
        String com1 = cdi1.getImageInfo().getImageFormat();
        String com2 = cdi2.getImageInfo().getImageFormat();
        result = StrTools.safeCompare(com1, com2);
        }
       else if (m_ColNumbers[m_nSortCol] == COL_Diagnosis)
        {
        String com1 = cdi1.getCImage().getDiagnose();
        String com2 = cdi2.getCImage().getDiagnose();
        result = StrTools.safeCompare(com1, com2);
        }
       else if (m_ColNumbers[m_nSortCol] == COL_Information)
        {
        String com1 = TableModelImages.getImageInfoText(cdi1);
        String com2 = TableModelImages.getImageInfoText(cdi2);
        result = StrTools.safeCompare(com1, com2);
        }
      else if (m_ColNumbers[m_nSortCol] == COL_Tooth_Sites)
        {
        int i1 = cdi1.getCImage().getImageInfo().getToothMask();
        int i2 = cdi2.getCImage().getImageInfo().getToothMask();
        // The masks are widened to long and compared by sign, which avoids int overflow in the
        // subtraction. A negative mask becomes 4294967295 - mask; for example -1 becomes
        // 4294967296, so negative masks sort after every non-negative one.
        long l1 = i1;
        long l2 = i2;
        if (l1 < 0)
          l1 = 4294967295L - l1;
        if (l2 < 0)
          l2 = 4294967295L - l2;
        
        long res = l1 - l2;
        if (res < 0)
          result = -1;
        if (res > 0)
          result = 1;
        if (res == 0)
          result = 0;
        }
      else if (m_ColNumbers[m_nSortCol] == COL_Updated_Date)
        {
        result = cdi1.getCImage().getUpdatedDate() - cdi2.getCImage().getUpdatedDate();
        if (result == 0)
          {
          result = cdi1.getCImage().getUpdatedTime() - cdi2.getCImage().getUpdatedTime();
          }
        }
      
      // Descending order negates the ascending result, so ties stay at 0.
      if (!m_bSortAsc)
        result = -result;

      return result;
      }
    }
  }
