package cyrerex;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalLabelUI;

/**
 * Label UI that marks labels for text antialiasing and draws the mnemonic underline with the Romexis button painter.
 * 
 */
public class RomexisLabelUI extends MetalLabelUI
{
    /**
     * One instance is shared by all labels, so it keeps no per-label state.
     */
    private static final RomexisLabelUI labelUI = new RomexisLabelUI();

    /**
     * A StringBuffer does not override equals, so only this exact object matches as a client
     * property key.
     */
    public static final Object AA_TEXT_PROPERTY_KEY = new StringBuffer("AATextPropertyKey");

    /**
     * Create a new instance of the UI.
     * 
     * @param c
     *            component to create UI for
     * @return the UI object
     */
    public static ComponentUI createUI(JComponent c)
    {
        // Each label is marked for antialiased text before the shared UI is returned.
        c.putClientProperty(AA_TEXT_PROPERTY_KEY, Boolean.TRUE);
        return labelUI;
    }

    /**
     * Installs the UI and sets the default font for this component
     * 
     * @param c
     *            The component to install the UI for.
     */
    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        // Runs after super.installUI so the font it sets is not replaced by the defaults installed
        // there.
        RomexisLookAndFeel.setDefaultFont(c);
    }

    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        Dimension orig = super.getPreferredSize(c);
        return orig;
    }

    /**
     * Draws the text with the mnemonic underline.
     */
    @Override
    protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY)
    {
        // An index of -1 means no mnemonic, so no character is underlined.
        int mnemIndex = l.getDisplayedMnemonicIndex();
        g.setColor(l.getForeground());
        RomexisButtonUI.drawStringUnderlineCharAt(l, g, s, mnemIndex, textX, textY);
    }
}
