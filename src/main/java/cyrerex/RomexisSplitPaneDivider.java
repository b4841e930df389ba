package cyrerex;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Divider of the dark split panes: a flat black bar with a thin grey line in its middle.
 */
public class RomexisSplitPaneDivider extends BasicSplitPaneDivider {

    private static final long serialVersionUID = 1L;

    public RomexisSplitPaneDivider(BasicSplitPaneUI ui) {
        super(ui);
        setBorder(null);
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        g.setColor(LAFConstants.GREY4);
        if (orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
            // The grey line sits at the middle; for example, a 9-pixel-wide divider gets it at x =
            // 4.
            g.drawLine(w / 2, 0, w / 2, h);
        } else {
            g.drawLine(0, h / 2, w, h / 2);
        }
        // Called last, so the divider's child components are drawn over the bar.
        super.paint(g);
    }
}
