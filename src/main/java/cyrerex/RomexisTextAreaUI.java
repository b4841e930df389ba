/*
 * Supplies the text area UI, making a new instance on each createUI call and applying the
 * look-and-feel font after basic installation.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;

public class RomexisTextAreaUI extends BasicTextAreaUI {
    public static ComponentUI createUI( JComponent ta ) {
        return new RomexisTextAreaUI();
    }

    public void installUI( JComponent c ) {
        super.installUI(c);
        RomexisLookAndFeel.setFont( c );
    }
}
