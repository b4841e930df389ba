package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollPaneUI;

/**
 * Scroll pane UI: no border of its own (ScrollPane.border is removed from the defaults) and the
 * look-and-feel font.
 */
public class RomexisScrollPaneUI extends MetalScrollPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new RomexisScrollPaneUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        // This runs after super.installUI, so the look-and-feel font replaces the ScrollPane.font
        // default.
        RomexisLookAndFeel.setFont(c);
    }
}
