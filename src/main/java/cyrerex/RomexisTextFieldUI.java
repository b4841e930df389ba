/*
 * Supplies the text field UI, creating a new instance on each createUI call and applying the
 * look-and-feel font once basic installation has run.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Text field UI that applies the look-and-feel font.
 */
public class RomexisTextFieldUI extends BasicTextFieldUI {
    public static ComponentUI createUI(JComponent c) {
        return new RomexisTextFieldUI();
    }
    public void installUI(JComponent c) {
        super.installUI(c);
        RomexisLookAndFeel.setFont(c);
    }
}
