/*
 * Progress bar delegate that paints determinate bars as a rounded grey track with a rounded fill
 * in the foreground colour, which installUI sets to blue; indeterminate bars keep the basic
 * painting. The bar is made non-opaque so only the rounded shapes are drawn.
 */
package cyrerex;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Progress bar: a rounded light grey track filled in blue; indeterminate bars use the basic
 * bouncing box.
 */
public class RomexisProgressBarUI extends BasicProgressBarUI {

    public static ComponentUI createUI(JComponent c) {
        return new RomexisProgressBarUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(false);
        c.setForeground(LAFConstants.CTA_BLUE);
        RomexisLookAndFeel.setFont(c);
    }

    protected void paintDeterminate(Graphics g, JComponent c) {
        JProgressBar bar = (JProgressBar) c;
        Insets b = bar.getInsets();
        int w = bar.getWidth() - (b.left + b.right);
        int h = bar.getHeight() - (b.top + b.bottom);
        // Returns early when the insets leave no room, e.g. a 10-pixel-high bar with insets of 6
        // and 6 gives h = -2.
        if (w <= 0 || h <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(LAFConstants.GREY2);
        // Arcs equal to h make the ends fully round; for h = 8 each end is a half circle of radius
        // 4.
        g2.fillRoundRect(b.left, b.top, w, h, h, h);
        // getAmountFull scales the model value to pixels along the bar's length, e.g. 40% of w =
        // 200 gives 80.
        int amount = getAmountFull(b, w, h);
        if (amount > 0) {
            g2.setColor(bar.getForeground());
            if (bar.getOrientation() == JProgressBar.HORIZONTAL) {
                g2.fillRoundRect(b.left, b.top, amount, h, h, h);
            } else {
                // Vertical bars fill upward, so the fill starts amount pixels above the bottom.
                g2.fillRoundRect(b.left, b.top + h - amount, w, amount, w, w);
            }
        }
        if (bar.isStringPainted()) {
            paintString(g, b.left, b.top, w, h, amount, b);
        }
    }
}
