/*
 * Makes check boxes transparent, with the image-based RomexisCheckBoxIcon, rollover tracking,
 * top-aligned text and a 10-pixel gap between icon and text, and draws no focus rectangle.
 */
package cyrerex;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

/**
 * Default check box UI.
 */
public class RomexisCheckBoxUI extends MetalCheckBoxUI
{
    /**
     * One instance serves every check box, so installDefaults must keep no per-button state beyond
     * the shared icon field.
     */
    private static final RomexisCheckBoxUI checkBoxUI = new RomexisCheckBoxUI();
    
    public static ComponentUI createUI(JComponent c)
    {
        return checkBoxUI;
    }

    @Override
    public void installDefaults(AbstractButton button) 
    {
        super.installDefaults(button);
        RomexisLookAndFeel.setFontAndColor(button);
        button.setOpaque(false);
        icon = new RomexisCheckBoxIcon();
        button.setRolloverEnabled(true);
        button.setVerticalTextPosition( SwingConstants.TOP );
        // installProperty leaves alone a gap that the application has already set explicitly.
        LookAndFeel.installProperty(button, "iconTextGap", 10 );
    }

    @Override
    protected void paintFocus(Graphics g, Rectangle t, Dimension d) 
    {
        // Remove the focus (border)
    }

}
