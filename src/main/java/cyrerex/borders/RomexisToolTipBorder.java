/*
 * Tool tip border drawing an anti-aliased rounded grey outline, with insets of 3 above and below
 * and 6 at the sides around the text.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.LAFConstants;

/**
 * Tool tip border: a rounded grey outline with room for the text.
 */
public class RomexisToolTipBorder extends AbstractBorder implements UIResource {

    private static final long serialVersionUID = 1L;

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // Works on a copy of the Graphics so the anti-aliasing hint and colour do not carry over
        // to later painting; dispose releases the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(LAFConstants.GREY4);
        g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
        g2.dispose();
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(3, 6, 3, 6);
        return insets;
    }
}
