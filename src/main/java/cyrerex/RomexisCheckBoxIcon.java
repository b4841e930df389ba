/*
 * Draws a check box icon from images rather than shapes. Two shared image sets, a dark one and a
 * normal one, are loaded once, and the image for the button model's current state comes from the
 * set chosen by the DARK_BUTTON client property.
 */
package cyrerex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.plaf.metal.MetalCheckBoxIcon;

import cyrerex.icons.Icons;

/**
 * Default check box icon.
 */
public class RomexisCheckBoxIcon extends MetalCheckBoxIcon
{
    private static ImageSet m_ImageSetDark = new ImageSet(Icons.class, "checkbox", ".png", true);
    private static ImageSet m_ImageSet = new ImageSet(Icons.class, "checkbox", ".png", false);

    /**
     * Paints the icon 
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        AbstractButton button = (AbstractButton) c;
        boolean dark = button.getClientProperty(LAFConstants.DARK_BUTTON) != null;
        ButtonModel model = button.getModel();
        Image src = dark ? m_ImageSetDark.getImage(model) : m_ImageSet.getImage(model);
        g.drawImage(src, x, y, null);
    }
}
