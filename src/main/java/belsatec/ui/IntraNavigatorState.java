/*
 * Holds the intraoral navigator's selection state: 32 tooth flags, an ordered list of selected
 * images, two placement toggles and a date selection index. updateSelection with a date filter
 * rebuilds the image list from the flagged teeth, asking each image's CImage whether it is
 * included for that tooth, the date filter and the placement filter derived from the toggles.
 * getImageSelection returns the live list, so callers see every later clear and rebuild.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public class IntraNavigatorState
{
    /**
     * Index n holds tooth number n+1, so 0 to 31 covers teeth 1 to 32.
     */
    final boolean        m_ToothSelection[]  = new boolean[32];

    /**
     * Kept in insertion order, with duplicates blocked by includeIfMatch.
     */
    private final LinkedList<CDecodedImage> m_ImageSelection = new LinkedList<CDecodedImage>();

    boolean m_bShowPeriapicals;
    boolean m_bShowBitewings;

    int m_nDateSelectionIndex;

    /**
     * Both placement toggles start on, which getPlacementFilter turns into 0.
     */
    public void initState()
    {
        m_bShowPeriapicals = true;
        m_bShowBitewings   = true;

        clearSelection(false);
        for (int n = 0;n < m_ToothSelection.length;n++)
        {
            m_ToothSelection[n] = false;
        }
        m_ImageSelection.clear();
    }

    public LinkedList<CDecodedImage> getImageSelection()
    {
        return m_ImageSelection;
    }

    public void clearSelection(boolean imagesonly)
    {
        if (imagesonly==false)
        {
            for (int n = 0;n < m_ToothSelection.length;n++)
            {
                m_ToothSelection[n] = false;
            }        
        }
        m_ImageSelection.clear();
    }

    /**
     * indexOf compares by equals, so an image that matches several flagged teeth is added only
     * once, at its first match.
     */
    private void includeIfMatch(CDecodedImage image, int nTooth, int dateFilter, int placementFilter)
    {
        if (image.getCImage().isIncluded(nTooth,dateFilter,placementFilter) == true)
        {
            int idx = m_ImageSelection.indexOf(image);
            if (idx >= 0) return;

            m_ImageSelection.add(image);
        }
    }

    // 0 = no placement filter, 3 = bitewings only, 4 = periapicals only
    public int getPlacementFilter()
    {
        // Both toggles off also gives 0, the same as both on.
        int placementFilter = 0;
        if (m_bShowBitewings == true && m_bShowPeriapicals == false) placementFilter = 3;
        else if (m_bShowBitewings == false && m_bShowPeriapicals == true) placementFilter = 4;
        return placementFilter;
    }

    /**
     * Rebuilds the list from images already flagged selected, in the order of arrImages.
     */
    public void updateSelection(ArrayList<CDecodedImage> arrImages)
    {
        m_ImageSelection.clear();
        
        for (CDecodedImage image:arrImages)
        {    
            if (image.isSelected() == true) m_ImageSelection.add(image);
        }
    }

    /**
     * Every image's selected flag is reset to false, and matches are recorded only in
     * m_ImageSelection.
     */
    public void updateSelection(ArrayList<CDecodedImage> arrImages, int dateFilter)
    {
        m_ImageSelection.clear();
        int placementFilter = getPlacementFilter();

        for (CDecodedImage image:arrImages)
        {
            image.setSelected(false);
        }
        
        // Teeth 1 to 16 are walked upward, then teeth 32 down to 17, and that walk sets the list
        // order. For example, with teeth 3 and 30 flagged, tooth 3's images come first, then tooth
        // 30's.
        for (int n = 0 ; n < 16;n++)
        {
            if (m_ToothSelection[n] == true)
            {
                int nTooth = n +1;

                for (CDecodedImage image:arrImages)
                {
                    includeIfMatch(image, nTooth, dateFilter, placementFilter);
                }
            }
        }
        for (int n = 31 ; n > 15;n--)
        {
            if (m_ToothSelection[n] == true)
            {
                int nTooth = n +1;

                for (CDecodedImage image:arrImages)
                {
                    includeIfMatch(image, nTooth, dateFilter, placementFilter);
                }
            }
        }
    }      
}
