package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Radio button menu item: the Romexis menu item look, with its mark shown only while selected.
 */
public class RomexisRadioButtonMenuItemUI extends RomexisMenuItemUI {

    public static ComponentUI createUI(JComponent c) {
	return new RomexisRadioButtonMenuItemUI();
    }

    /**
     * Reads the RadioButtonMenuItem.* defaults (check icon, border) instead of MenuItem.*.
     */
    protected String getPropertyPrefix() {
	return "RadioButtonMenuItem";
    }
}
