package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field UI that applies the look-and-feel font, like RomexisTextFieldUI.
 */
public class RomexisPasswordFieldUI extends BasicPasswordFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new RomexisPasswordFieldUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        // This runs after super.installUI, so the look-and-feel font overrides the installed
        // default.
        RomexisLookAndFeel.setFont(c);
    }
}
