/*
 * Models a grid of image cells as an int array in which each entry holds the cell count of one row
 * (ROW_LAYOUT) or one column (COLUMN_LAYOUT). Layouts come from a template's visible image
 * positions or from a comma-separated string. They are then grown or shrunk one cell at a time by
 * the add and remove methods, which change m_Layout through growByOne, incrementSmallest and
 * removeEmpty. The numbering methods map between a 1-based row/column pair and a running cell
 * count, walking the grid row by row. The array is shared by reference with the constructor's
 * caller and getLayout's callers, so in-place changes reach them, while growing or trimming
 * replaces it.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;

/**
 * Java serialization stores m_Layout, m_LayoutType and m_CustomType; the static constants,
 * formatVersion included, are not part of that state.
 */
public class ImageLayout implements Serializable {

	private static final long serialVersionUID = -7761467406285159025L;

	public static final int ROW_LAYOUT = 1;
    public static final int COLUMN_LAYOUT = 2;
    
    /**
     * Caps the number of entries addCell() lets the array reach before it starts filling the
     * smallest entry instead: 3 for ROW_LAYOUT, 6 for COLUMN_LAYOUT.
     */
    public static final int ROW_LAYOUT_MAX_CELL = 3;
    public static final int COLUMN_LAYOUT_MAX_CELL = 6;
 
    /**
     * Cell counts per row or column, index 0 first; growByOne always appends a 1, and removeCell
     * moves an emptied entry to the end and trims it.
     */
    private int[] m_Layout;
    /**
     * The numbering methods test for 2 and treat any other value as rows, while fromTemplate
     * treats anything but ROW_LAYOUT as columns.
     */
    private int m_LayoutType;
    /**
     * Only stored, serialized, printed and compared; it never changes the shape of the layout.
     */
    private int m_CustomType = 0;

    public static final int CUSTOM_TYPE_DEFAULT = 0;
    public static final int CUSTOM_TYPE_USER_DEFINED = 1;
    public static final int CUSTOM_TYPE_USER_TEMPLATE = 2;
    
    /**
     * Written as the first field by serializeToString; deserializeFromString returns null for any
     * other value.
     */
    static final String formatVersion = "1"; /* text format version */
    
    /**
     * Keeps the caller's array itself, not a copy, so later changes through either reference
     * affect both.
     */
    public ImageLayout(int[] layout, int type)
    {
        m_Layout = layout;
        m_LayoutType = type;
    }
    
    public int[] getLayout()
    {
        return m_Layout;
    }
    
    public int getLayoutType()
    {
        return m_LayoutType;    
    }
    
    /**
     * In a row layout the limit caps how many rows exist: below it a new one-cell row is appended,
     * at it the first smallest row gets one more cell. In a column layout it caps the cells per
     * column: the smallest column grows while below the limit, otherwise a new column is appended.
     * Example: column layout [3,2] with maxRow 3 gives [3,3], and calling again gives [3,3,1].
     */
    public int[] addRowCell(int maxRow)
    {
        if (m_LayoutType == ROW_LAYOUT)
        {
            if (m_Layout.length < maxRow)
            {
                growByOne(); /* add new row */
            }
            else
            {
                incrementSmallest();
            }
        }
        else
        {
            boolean getIndex = false;
            int  min = getSmallestRowOrCol(getIndex);
            if(min < maxRow)
            {
                incrementSmallest();
            }   
            else
            {
                growByOne();
            }
        }
        
        return m_Layout;
    }
    
    /**
     * Takes the same two branches as addRowCell with maxCol as the limit; a row layout [2,1] with
     * maxCol 2 is already at the limit, so its second row grows to [2,2].
     */
    public int[] addColumnCell(int maxCol)
    {
        if (m_LayoutType == ROW_LAYOUT)
        {
            if (m_Layout.length < maxCol)
            {
                growByOne(); /* add new row */
            }
            else
            {
                incrementSmallest();
            }
        }
        else
        {
            boolean getIndex = false;
            int  min = getSmallestRowOrCol(getIndex);
            if (min < maxCol)
            {
                incrementSmallest();
            }   
            else
            {
                growByOne();
            }
        }
        
        return m_Layout;
    }
    
    /**
     * Entries are appended until the array holds max of them, then the first smallest entry is
     * filled, which spreads cells evenly: row layout [1,1,1] becomes [2,1,1], then [2,2,1]. Any
     * type other than COLUMN_LAYOUT uses the row cap.
     */
    public int[] addCell()
    {
        int max = ROW_LAYOUT_MAX_CELL;
        
        if (m_LayoutType == COLUMN_LAYOUT)
        {
            max = COLUMN_LAYOUT_MAX_CELL;
        }
        
        if (m_Layout.length < max)
        {
            growByOne(); /* add new row */
        }
        else
        {
            incrementSmallest();
        }

        return m_Layout;
    }
    
    /**
     * Add new cell based on the user defined template
     * @param userDefinedLayout
     * @return
     */
    public int[] addCell(ImageLayout userDefinedLayout)
    {
        // A missing or empty template falls back to the fixed-limit addCell().
        if (userDefinedLayout == null || userDefinedLayout.getLayout() == null || userDefinedLayout.getLayout().length == 0)
        {
            return addCell();
        }
        
        int userDefined[] = userDefinedLayout.getLayout();
        
        /* find the first row/col that can accept a new cell,
         * compare it to row/col provided in userDefined
         */
        boolean added = false;
        
        // Fills the first entry still below its target, scanning from index 0; only when every
        // entry is at or above its target is a new one-cell entry appended. Example: layout [2,1]
        // with template [2,3] becomes [2,2]; layout [2,3] with the same template becomes [2,3,1].
        for (int i = 0; i < m_Layout.length; i++)
        {
            // Entries past the template's length reuse its last value as the target, so template
            // [2,3] acts as [2,3,3,...].
            int val = (i < userDefined.length) ? userDefined[i] : userDefined[userDefined.length - 1];
            
            if (m_Layout[i] < val)
            { /* can add a new cell at this row */
                m_Layout[i]++;
                added = true;
                break;
            }
        }
        
        if (!added)
        { /* layout requires a new row/col */
            growByOne();
        }
        
        return m_Layout;
    }
    
    /**
     * Indices at or beyond the array length and entries already at zero are ignored. An entry that
     * drops to zero is swapped step by step to the end and then trimmed, keeping the others in
     * order: [2,1,3] with index 1 becomes [2,0,3], then [2,3,0], then [2,3].
     */
    public void removeCell(int rowOrColumn)
    {
        if (rowOrColumn < m_Layout.length)
        {
            if (m_Layout[rowOrColumn] > 0)
            {
                m_Layout[rowOrColumn]--;
                
                if (m_Layout[rowOrColumn] == 0)
                {
                    /* shift elements to the left */
                    for (int n = rowOrColumn; n < m_Layout.length - 1; n++)
                    {
                        int tmp = m_Layout[n];
                        m_Layout[n] = m_Layout[n + 1];
                        m_Layout[n + 1] = tmp;
                    }
                    
                    removeEmpty();
                }
            }
        }
    }
    
    /**
     * Counts trailing zero entries from the end but stops before index 0, so the array never
     * shrinks below one entry; a layout of [1] emptied by removeCell stays [0].
     */
    private void removeEmpty()
    {
        int newSize = m_Layout.length;
        
        for (int n = m_Layout.length - 1; n > 0; n--)
        {
            if (m_Layout[n] != 0)
                break;
            
            newSize--;
        }
        
        if (newSize < m_Layout.length)
        { /* copy old array */
            int layout[] = new int[newSize];
            
            for (int n = 0; n < newSize; n++)
            {
                layout[n] = m_Layout[n];
            }
            
            m_Layout = layout;
        }
    }
    
    /**
     * Replaces m_Layout with a new array one entry longer, so arrays taken earlier through
     * getLayout no longer see later changes.
     */
    private void growByOne()
    {
        int layout[] = new int[m_Layout.length + 1];
        
        for (int n = 0; n < m_Layout.length; n++)
        {
            layout[n] = m_Layout[n];
        }
        
        layout[m_Layout.length] = 1;
        
        m_Layout = layout;
    }
    
    /**
     * Bumps the first entry holding the lowest count, because the search's strict comparison sends
     * ties to the lowest index. It needs a non-empty layout, since the search reports index -1
     * when there are no entries.
     */
    private void incrementSmallest()
    {
        int minIdx = -1;
        boolean getIndex = true;
        
        minIdx = getSmallestRowOrCol(getIndex);
        
        m_Layout[minIdx]++;
    }

    /**
     * Returns either the position or the value of the first smallest entry, as chosen by getIndex.
     */
    private int getSmallestRowOrCol(boolean getIndex)
    {
        // 100 is the starting minimum, so only entries below 100 can be picked; with no such entry
        // the method returns 100, or -1 as the index.
        int minVal = 100;
        int minIdx = -1;
        
        for (int n = 0; n < m_Layout.length; n++)
        {
            if (m_Layout[n] < minVal)
            {
                minVal = m_Layout[n];
                minIdx = n;
            }
        }
        
        if(getIndex == true)
        {
            return minIdx;
        }
        else
        {
            return minVal; 
        }
   }

    /**
     * Create new image layout based on the user template
     * @param ctemplate
     * @return
     */
    public static ImageLayout fromTemplate(CTemplate ctemplate)
    {
        int type = ctemplate.getTemplate().getLayoutType();
        int[] layout = null;
        int maxX = 0;
        int maxY = 0;
        
        // Two passes over the images: the first sizes the array from the largest visible x and y,
        // the second raises each entry to the largest column index (row layout) or row index
        // (column layout) seen in it.
        LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
        
        for (CTemplateImage ctimage : ctemplateImages)
        {
            TemplateImage timage = ctimage.getTemplateImage();
            
            if (timage.getStatus() != 1)
                continue; /* hidden templates are not included to the layout */
            
            int x = timage.getX();
            int y = timage.getY();
            
            if (x > maxX)
                maxX = x;
            
            if (y > maxY)
                maxY = y;
        }
        
        /* number of cells in columns (at least one) */
        if (maxX < 1)
            maxX = 1;
        
        if (maxY < 1)
            maxY = 1;
        
        // A row layout needs one entry per y value and a column layout one per x value.
        if (type == ImageLayout.ROW_LAYOUT)
        {
            layout = new int[maxY];
        }
        else
        {
            layout = new int[maxX];
        }
        
        // Entries that no image touches keep one cell.
        for (int n  = 0; n < layout.length; n++)
        {
            layout[n] = 1; /* fill with the smallest layout */
        }
        
        for (CTemplateImage ctimage : ctemplateImages)
        {
            TemplateImage timage = ctimage.getTemplateImage();
            
            if (timage.getStatus() != 1)
                continue; /* hidden templates are not included to the layout */
            
            int x =  timage.getX();
            int y = timage.getY();
            int dim;
            int val;
            /*
             *  template coordinates are 1-based
             */
            if (type == ImageLayout.ROW_LAYOUT)
            {
                dim = y - 1;
                val = x;
            }
            else
            {
                dim = x - 1;
                val = y;
            }

            // A y (row layout) or x (column layout) of 0 or below gives a negative index, and that
            // image is skipped. The other coordinate is not checked, so a 0 there leaves the entry
            // unchanged.
            if (dim < 0)
            {
                RxLogWriter.LOG.debug("ImageLayout fromTemplate(), invalid input: x or y is 0");
                continue;
            }
            
            // Example for a row layout with visible images at (1,1) and (3,4): the array starts as
            // four entries of 1, the first image leaves entry 0 at 1, and the second sets entry 3
            // to 3, giving [1,1,1,3].
            if (val > layout[dim])
                layout[dim] = val;
        }
        
        return new ImageLayout(layout, type);
    }

    /**
     * Convert layout into simple string format
     * @param layout
     * @return
     */
    public static String serializeToString(ImageLayout layout)
    {
        // Writes the version, custom type and layout type, then every count, each followed by a
        // comma; row layout [2,3] with custom type 0 gives "1,0,1,2,3," with a trailing comma.
        StringBuilder sb = new StringBuilder();
        sb.append(formatVersion);
        sb.append(",");
        sb.append(Integer.toString(layout.getCustomType()));
        sb.append(",");
        sb.append(Integer.toString(layout.getLayoutType()));
        sb.append(",");
        
        int[] data = layout.getLayout();
        
        for(int i=0; i < data.length; i++) {
            sb.append(Integer.toString(data[i]));
            sb.append(",");
        }
        
        String ret = sb.toString();
        return ret;
    }
    
    public static ImageLayout deserializeFromString(String strBuffer)
    {
    	ImageLayout layout = null;
    	
        // String.split drops trailing empty strings, so the final comma written by
        // serializeToString adds no empty field. Input needs at least the three header fields, and
        // a non-numeric field makes Integer.valueOf throw NumberFormatException.
        String[] strings = strBuffer.split(",");
        
        if (strings[0].equals(formatVersion))
        {
            int customType = Integer.valueOf(strings[1]);
            int type = Integer.valueOf(strings[2]);
            // Every field after the third becomes one entry, so "1,0,1,2,3," yields [2,3].
            int[] data = new int[strings.length - 3];
            
            for (int i = 3; i < strings.length; i++)
            {
                data[i - 3] = Integer.valueOf(strings[i]);
            }
            
            layout = new ImageLayout(data, type);
            layout.setCustomType(customType);
            RxLogWriter.LOG.debug("ImageLayout::deserializeFromString got: " + layout.getLayoutAsString());
        }
        else
        {
            RxLogWriter.LOG.debug("ImageLayout::deserializeFromString unexpected format: " + strings[0]);
        }
        
        return layout;
    }
    
    /**
     * Builds a row-layout template with images at (1,1) and (3,4) and converts it; the result is
     * neither printed nor kept, and fromTemplate counts only images whose status is 1.
     */
    public static void main(String[] args)
    {
         Template temp = new Template();
         temp.setLayoutType(1);
        
         LinkedList<CTemplateImage> ctemplateImages = new LinkedList<CTemplateImage>();
        
         TemplateImage ti = new TemplateImage();
         ti.setImageType(3);
         ti.setX(1);
         ti.setY(1);
         
         CTemplateImage cti = new CTemplateImage(ti);
         ctemplateImages.add(cti);
 
         ti = new TemplateImage();
         ti.setImageType(3);
         ti.setX(3);
         ti.setY(4);
         
         cti = new CTemplateImage(ti);
         ctemplateImages.add(cti);
       
         CTemplate ctemplate = new CTemplate(temp, ctemplateImages);
         
         ImageLayout.fromTemplate(ctemplate);
    }
    /**     
     * Returns current layout as string
     * @return
     */
    public String getLayoutAsString()
    {
        // Produces a debug form such as "[2,3,] type:1 userDefined:0", keeping the comma after the
        // last entry.
        String s = "[";
    
        for(int j = 0; j < m_Layout.length; j++)
        {
            s = s + m_Layout[j] + ",";
        }
        
        s = s + "] type:" + m_LayoutType + " userDefined:" + m_CustomType;
        
        return s;    
    }
    
    /**
     * Returns the 1-based position of the cell at the given 1-based row and column, numbering
     * cells row by row from the top left; a pair that names no cell gives the total cell count
     * plus one. max bounds the row loop for column layouts, since the tallest column sets how many
     * rows exist.
     */
    public int getCellOrderNumber(int row, int col)
    {
        int pos = 1;
        int max = 0;
        
        for(int j = 0; j < m_Layout.length; j++)
        {
            if (m_Layout[j] > max)
            {
                max = m_Layout[j];
            }
        }
        
        // In a column layout, row j has a cell in column i only if that column holds more than j
        // cells. Example: [2,1] numbers row 1 col 1 as 1, row 1 col 2 as 2 and row 2 col 1 as 3.
        if(m_LayoutType == 2)
        { 
            boolean found = false; 
            
            for(int j = 0; j < max; j++)
            {
                for(int i = 0; i < m_Layout.length; i++)
                {
                    if(m_Layout[i] > j)
                    {
                        if(((j + 1) == row) && ((i + 1) ==  col))
                        {
                            found = true;
                            break;
                        }
                        else
                        {
                            pos++;
                        }            
                    }
                }

                if(found)
                    break; 
            }
        }
        else
        {
            // In a row layout each row holds m_Layout[j] cells in order, so row 2 col 2 of [2,3]
            // is 2 + 2 = 4.
            for(int j = 0; j < m_Layout.length; j++)
            {
                boolean found = false;
    
                for(int i = 1, c = m_Layout[j]; i <= c; i++)
                {
                    if(((j + 1) == row) && (i == col))
                    {
                        found = true;
                        break;
                    }    
                    else
                    {
                        pos++;    
                    }
                }
                
                if(found)
                    break; 
            }
        }
        
        return pos;
    }
    
    /**
     * Walks the grid in the same order as getCellOrderNumber but takes a 0-based cell number,
     * since the counter is compared before it is incremented. Returns {row, column}, both 1-based,
     * or {-1, -1} when the number is negative or not below the total cell count.
     */
    public int[] getRowColForCellNumber(int cellNumber)
    {
        int pos = 1;
        int max = 0;
        
        for(int j = 0; j < m_Layout.length; j++)
        {
            if (m_Layout[j] > max)
            {
                max = m_Layout[j];
            }
        }
        
        int currentCellNumber = 0;
        
        int[] ret_cell_row = {-1,-1};
        
        if(m_LayoutType == 2)
        { 
            boolean found = false; 
            
            for(int j = 0; j < max; j++)
            {
                for(int i = 0; i < m_Layout.length; i++)
                {
                    if(m_Layout[i] > j)
                    {
                        // Example: column layout [2,1] with cellNumber 2 reaches row 2, column 1.
                        if(currentCellNumber++ == cellNumber)
                        {
                            ret_cell_row[0] = j + 1;
                            ret_cell_row[1] = i + 1;
                            found = true;
                            break;
                        }
                        else
                        {
                            pos++;
                        }            
                    }
                }

                if(found)
                    break; 
            }
        }
        else
        {
            for(int j = 0; j < m_Layout.length; j++)
            {
                boolean found = false;
    
                for(int i = 1, c = m_Layout[j]; i <= c; i++)
                {
                    // Example: row layout [2,3] with cellNumber 3 gives {2, 2}.
                    if(currentCellNumber++ == cellNumber)
                    {
                       ret_cell_row[0] = j + 1;
                       ret_cell_row[1] = i;
                       found = true;
                       break;
                    }    
                    else
                    {
                        pos++;    
                    }
                }
                
                if(found)
                    break; 
            }
        }
        
        return ret_cell_row;
    }
    
    public void setCustomType(int type)
    {
        m_CustomType = type;
    }
    
    public int getCustomType()
    {
        return m_CustomType;
    }
    
    /**
     * Compares layouts (exact match)
     */
    public boolean equals(ImageLayout other)
    {
    	// The parameter type is ImageLayout, so this overloads rather than overrides
    	// Object.equals, and a call through an Object reference uses identity instead. The layout
    	// type and custom type must both match before the counts are compared entry by entry.
    	boolean ret = false;
    	
    	if (other != null)
    	{
    		ret = (m_LayoutType == other.getLayoutType());
    		ret &= (m_CustomType == other.getCustomType());
        
    		if (ret)
    		{
    			int otherData[] = other.getLayout();
                
    			ret = (m_Layout.length == otherData.length);
    			
                if (ret)
                {
                    for (int i = 0; i < m_Layout.length; i++)
                    {
                        if (m_Layout[i] != otherData[i])
                        {
                            ret = false;
                            break;
                        }
                    }
                }
            }
    	}
    	
    	return ret;
    }
    
}
