package cyrerex;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolBarUI;

/**
 * Tool bar UI: a flat, transparent bar without the Metal bumps; tool bars cannot be dragged off.
 */
public class RomexisToolBarUI extends MetalToolBarUI {

    public static ComponentUI createUI(JComponent c) {
        return new RomexisToolBarUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(false);
        // Replaces the Metal border, which draws the bumps, with 2 pixels of room.
        c.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // The bar is not floatable, so it cannot be dragged out of its container.
        toolBar.setFloatable(false);
    }
}
