package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRootPaneUI;

/**
 * Root pane UI. Dialogs are created with look-and-feel decorations (see RomexisLookAndFeel), so
 * this delegate draws their title bar and frame, as the Metal one does.
 */
public class RomexisRootPaneUI extends MetalRootPaneUI {

    public static ComponentUI createUI(JComponent c) {
        // Each root pane gets a fresh instance, because MetalRootPaneUI keeps the window and title
        // pane it decorates.
        return new RomexisRootPaneUI();
    }
}
