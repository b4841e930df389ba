package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Popup with a drop shadow: while shown, the popup's content gets a border that adds a soft
 * shadow along its right and bottom edges; hiding the popup gives the content its own border
 * back.
 */
public class RomexisShadowPopup extends Popup {

    /** width of the shadow in pixels */
    static final int SHADOW_SIZE = 4;

    /**
     * The border holds no state, so one instance is shared by every popup.
     */
    private static final Border SHADOW_BORDER = new ShadowBorder();

    private Popup m_Popup;
    private final JComponent m_Contents;
    private final Border m_OldBorder;

    /**
     * Must run before addShadow, so that the content's own border is recorded for restoring on
     * hide. Content that is not a JComponent is left untouched.
     */
    RomexisShadowPopup(Component contents) {
        if (contents instanceof JComponent) {
            m_Contents = (JComponent) contents;
            m_OldBorder = m_Contents.getBorder();
        } else {
            m_Contents = null;
            m_OldBorder = null;
        }
    }

    /**
     * Content that gets a shadow border when the popup for it is created: set before the popup
     * measures its size.
     */
    static void addShadow(Component contents) {
        if (contents instanceof JComponent) {
            JComponent c = (JComponent) contents;
            Border old = c.getBorder();
            // Any existing border is kept inside the shadow, so the content keeps its frame and
            // gains 4 pixels on the right and bottom.
            c.setBorder(old == null ? SHADOW_BORDER : BorderFactory.createCompoundBorder(SHADOW_BORDER, old));
        }
    }

    void setPopup(Popup popup) {
        m_Popup = popup;
    }

    @Override
    public void show() {
        // setPopup must have been called first; show and hide are passed to the wrapped popup.
        m_Popup.show();
    }

    @Override
    public void hide() {
        m_Popup.hide();
        if (m_Contents != null) {
            // Restores the border recorded at construction, which removes the shadow; the next
            // popup for the same content adds it again.
            m_Contents.setBorder(m_OldBorder);
        }
    }

    /**
     * The layered pane of a window, where lightweight popups and glass content are added.
     *
     * @param owner the window, or a component inside it
     * @return the layered pane, or null when the window has none
     */
    public static Container getLayeredPane(Component owner) {
        Component c = owner;
        // Walks up to the first root pane container or window, ending at null when the owner is
        // not in one.
        while (c != null && !(c instanceof RootPaneContainer) && !(c instanceof Window)) {
            c = c.getParent();
        }
        if (c instanceof RootPaneContainer) {
            return ((RootPaneContainer) c).getLayeredPane();
        }
        // When no root pane container was found on the way up, the owner's window is tried.
        Window w = (c instanceof Window) ? (Window) c : SwingUtilities.getWindowAncestor(owner);
        if (w instanceof RootPaneContainer) {
            return ((RootPaneContainer) w).getLayeredPane();
        }
        return null;
    }

    /**
     * Border drawing the shadow: darkest next to the content, fading out over SHADOW_SIZE pixels.
     */
    static class ShadowBorder extends AbstractBorder {

        private static final long serialVersionUID = 1L;

        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            for (int i = 0; i < SHADOW_SIZE; i++) {
                // Alpha falls by 60 / SHADOW_SIZE per pixel, so a 4-pixel shadow gets 60, 45, 30
                // and 15, darkest next to the content.
                int alpha = 60 - i * (60 / SHADOW_SIZE);
                g.setColor(new Color(0, 0, 0, alpha));
                // right edge, starting a little below the top
                g.drawLine(x + w - SHADOW_SIZE + i, y + SHADOW_SIZE, x + w - SHADOW_SIZE + i, y + h - 1);
                // bottom edge, starting a little right of the left side
                g.drawLine(x + SHADOW_SIZE, y + h - SHADOW_SIZE + i, x + w - SHADOW_SIZE - 1 + i, y + h - SHADOW_SIZE + i);
            }
        }

        public Insets getBorderInsets(Component c, Insets insets) {
            // Insets only on the right and bottom, where the lines are drawn, so the content never
            // paints over the shadow.
            insets.set(0, 0, SHADOW_SIZE, SHADOW_SIZE);
            return insets;
        }
    }
}
