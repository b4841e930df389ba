package cyrerex.borders;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Menu item border: room around the item, nothing drawn (the item UI paints its highlight).
 */
public class RomexisMenuItemBorder extends AbstractBorder implements UIResource {

    private static final long serialVersionUID = 1L;

    public Insets getBorderInsets(Component c, Insets insets) {
        // Two pixels on every side, so the item's preferred size grows by 4 in each direction.
        insets.set(2, 2, 2, 2);
        return insets;
    }
}
