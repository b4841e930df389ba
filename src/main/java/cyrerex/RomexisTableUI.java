package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table UI that applies the look-and-feel font and removes the table border.
 */
public class RomexisTableUI extends BasicTableUI {

    public static ComponentUI createUI(JComponent c) {
        return new RomexisTableUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        RomexisLookAndFeel.setFont(c);
        // This runs after the basic install, so these settings take effect last.
        c.setBorder(null);
    }
}
