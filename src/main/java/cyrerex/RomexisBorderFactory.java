/*
 * Supplies a rounded outline border for components: a 1-pixel rectangle with corner arcs of 4,
 * inset 3 pixels on every side. Its color follows focus and the CYREREX_DARK_BUTTON client
 * property, and disabled components get it at 38% opacity.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class RomexisBorderFactory {
    private static Image m_BorderImage = ImageFactory.loadImage("textfield_frame.gif");
    private static Image m_BorderImageD = ImageFactory.loadImage("textfield_frame_disabled.gif");

    /**
     * Creates a rounded border whose color depends on focus and on the CYREREX_DARK_BUTTON property.
     */
    public static Border createRoundedBorder()
    {
        Border border = new Border()
        {
            private boolean recurse = false;

            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
            {
                if (recurse)
                    return;

                Graphics2D gc = (Graphics2D) g;

                gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                // Only the key's presence matters; the cast means the border must sit on a
                // JComponent.
                boolean dark = ((JComponent) c).getClientProperty("CYREREX_DARK_BUTTON") != null;
                Composite oldc = gc.getComposite();

                if (!c.isEnabled())
                {
                    // Example: DARK54 has alpha 137, so when disabled it draws at roughly 137 ×
                    // 0.38 ≈ 52.
                    gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.38f));
                }

                if (dark)
                {
                    if (((JComponent) c).hasFocus())
                        gc.setColor(LAFConstants.CTA_BLUE_TINT);
                    else
                        gc.setColor(LAFConstants.WHITE69);
                }
                else
                {
                    if (((JComponent) c).hasFocus())
                        gc.setColor(LAFConstants.CTA_BLUE);
                    else
                        gc.setColor(LAFConstants.DARK54);
                }

                // Width and height minus one keep the stroke inside the component's bounds.
                gc.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);

                // Restoring the composite keeps the 38% alpha from fading whatever paints next.
                gc.setComposite(oldc);
            }
            @Override
            public Insets getBorderInsets(Component c) { return new Insets(3, 3, 3, 3); }
            // The corners outside the arcs are left unpainted.
            @Override
            public boolean isBorderOpaque() { return false; }
        };

        return border;
    }
}
