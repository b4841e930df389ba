/*
 * Lists the render modes and ties each one, by ordinal, to a display name, a panorama display name
 * and an icon file kept in three parallel arrays. That pairing is why the order of the constants
 * must not change. fromIndex and fromString turn an index or a display name back into a mode,
 * falling back to REND_NOREND.
 */
package torrotor.ui;

import java.util.Vector;

import javax.swing.ImageIcon;

import torrotor.res.ResImg3D;

public enum RenderMode
{
    // NB! DO NOT CHANGE THE ORDER!
    REND_NOREND, REND_MIP, REND_XRAY, REND_XRAY_SHADED, REND_COMBO, REND_SHINY,
    REND_SURFACE, REND_BW_XRAY, REND_SOFT_TISSUE, REND_MIP_BW;
    // NB! DO NOT CHANGE THE ORDER!
    
    
    static String preset_names[] = {"No Rend", ResImg3D.L_REND_MODE_MIP, ResImg3D.L_REND_MODE_XRAY, 
        ResImg3D.L_REND_MODE_XRAY_SHADED, ResImg3D.L_REND_MODE_COMBO, ResImg3D.L_REND_MODE_SHINY,
        ResImg3D.L_REND_MODE_SURFACE, ResImg3D.L_REND_MODE_BW_XRAY, ResImg3D.L_REND_MODE_SOFT_TISSUE,
        ResImg3D.L_REND_MODE_MIP_BW
    };
    
    static String preset_names_for_panorama[] = {"No rend panoramic", ResImg3D.L_REND_MODE_MIP, ResImg3D.L_REND_MODE_XRAY,
        ResImg3D.L_REND_MODE_XRAY_SHADED, ResImg3D.L_REND_MODE_COMBO, ResImg3D.L_REND_MODE_SHINY,
        ResImg3D.L_REND_MODE_SURFACE, ResImg3D.L_REND_MODE_BW_XRAY, ResImg3D.L_REND_MODE_SOFT_TISSUE,
        ResImg3D.L_REND_MODE_MIP_BW
    };

    /**
     * The last entry reuses i_rend_preset_6.png, so REND_MIP_BW shows the same icon as
     * REND_BW_XRAY.
     */
    static String preset_images[] = {"i_rend_preset_slice.png", "i_rend_preset_0.png", "i_rend_preset_1.png", 
        "i_rend_preset_2.png", "i_rend_preset_3.png","i_rend_preset_4.png",
        "i_rend_preset_5.png","i_rend_preset_6.png", "i_rend_preset_7.png", 
        "i_rend_preset_6.png"
    };
    
    
    public static String[] getStrings()
    {
        return preset_names;
    }
    
    public static String[] getStringsForPanorama()
    {
        return preset_names_for_panorama;
    }
    

    /**
     * Out-of-range indices such as -1 or 10 give REND_NOREND.
     */
    public static RenderMode fromIndex(int index)
    {
        RenderMode[] vals = RenderMode.values();
        if (index > -1 && index < vals.length)
        {
            return vals[index];
        } else
        {
            return REND_NOREND;
        }
    }
    
    
    /**
     * Matches against preset_names only. An unknown name leaves index at 0, so it returns
     * REND_NOREND, just as a match on "No Rend" would.
     */
    public static RenderMode fromString(String presetName)
    {
        RenderMode[] vals = RenderMode.values();
        int index=0;
        for(int i=0; i<preset_names.length; i++)
        {
            if (preset_names[i].equals(presetName))
            {
                index = i;
                break;
            }
        }
        
        if (index > -1 && index < vals.length)
        {
            return vals[index];
        } else
        {
            return REND_NOREND;
        }
    }
    
    
    /**
     * Loads one icon per preset_images entry, in ordinal order, through ResImg3D.loadIcon on every
     * call.
     */
    public static Vector<ImageIcon> getIcons()
    {
        Vector<ImageIcon> icons = new Vector<ImageIcon>();
        if (preset_names != null)
        {
            for (int i = 0; i<preset_images.length; i++)
            {
                ImageIcon icon = ResImg3D.loadIcon(preset_images[i]);
                icons.add(icon);
            }
        }
        return icons;
    }
}
