package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.LAFConstants;

/**
 * Border of a table header cell: a separator line on its right and a line along the bottom.
 */
public class RomexisTableHeaderBorder extends AbstractBorder implements UIResource {

    private static final long serialVersionUID = 1L;

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        g.setColor(LAFConstants.GREY2);
        // The separator stops 3 pixels short of the top and bottom; for example, a 20-pixel cell
        // gets a line from y 3 to 16.
        g.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 4);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        // Four pixels on the left and right keep the header text clear of the separator.
        insets.set(2, 4, 2, 4);
        return insets;
    }
}
