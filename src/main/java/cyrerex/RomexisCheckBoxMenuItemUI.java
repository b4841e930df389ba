package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Check box menu item: the Romexis menu item look, with its check mark shown only while
 * selected.
 */
public class RomexisCheckBoxMenuItemUI extends RomexisMenuItemUI {

    public static ComponentUI createUI(JComponent c) {
	// Each item gets its own delegate, unlike the one shared button delegate.
	return new RomexisCheckBoxMenuItemUI();
    }

    /**
     * Reads the CheckBoxMenuItem.* defaults (check icon, border) instead of MenuItem.*.
     */
    protected String getPropertyPrefix() {
	return "CheckBoxMenuItem";
    }
}
