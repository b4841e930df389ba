/*
 * Swing list delegate that sets the look-and-feel font after the basic delegate installs, and
 * turns on text anti-aliasing before each basic paint.
 */
package cyrerex;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * List UI that applies the look-and-feel font and draws its text anti-aliased.
 */
public class RomexisListUI extends BasicListUI {

    public static ComponentUI createUI(JComponent c) {
        return new RomexisListUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        RomexisLookAndFeel.setFont(c);
    }

    /**
     * The hint is set before super.paint so the cell renderers painted there draw their text with
     * it.
     */
    public void paint(Graphics g, JComponent c) {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        super.paint(g, c);
    }
}
