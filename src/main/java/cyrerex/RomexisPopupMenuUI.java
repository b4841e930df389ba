package cyrerex;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Popup menu UI: a white menu in the look-and-feel font, framed by the PopupMenu.border default.
 */
public class RomexisPopupMenuUI extends BasicPopupMenuUI {

    public static ComponentUI createUI(JComponent c) {
        return new RomexisPopupMenuUI();
    }

    public void installDefaults() {
        super.installDefaults();
        // Set after the basic defaults, so white and the look-and-feel font replace the
        // PopupMenu.* values.
        popupMenu.setBackground(Color.WHITE);
        RomexisLookAndFeel.setFont(popupMenu);
    }
}
