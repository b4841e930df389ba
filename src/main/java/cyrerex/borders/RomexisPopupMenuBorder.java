/*
 * Popup menu border drawing a one-pixel grey frame, with insets of 3 above and below and 1 at the
 * sides.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.LAFConstants;

/**
 * Popup menu border: a thin grey frame with a little room inside.
 */
public class RomexisPopupMenuBorder extends AbstractBorder implements UIResource {

    private static final long serialVersionUID = 1L;

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        g.setColor(LAFConstants.GREY2);
        // w - 1 and h - 1 keep the right and bottom lines inside the area, as drawRect covers one
        // pixel more than its size.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(3, 1, 3, 1);
        return insets;
    }
}
