package cyrerex.borders;

import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;

import cyrerex.RomexisBorderFactory;

/**
 * The borders the look and feel installs for buttons and text components. Each is created once
 * and shared.
 */
public class RomexisBorderUtilities {

    private static Border m_ButtonBorder;
    private static Border m_ToggleButtonBorder;
    private static Border m_TextFieldBorder;

    private RomexisBorderUtilities() {
    }

    /**
     * Empty border of the size of the button margin; the button UI paints the face itself.
     */
    public static synchronized Border getButtonBorder() {
        // Synchronized, so concurrent first calls still create and share a single instance.
        if (m_ButtonBorder == null) {
            // As a UIResource, this border is replaced on a look-and-feel change, while a border
            // set by the application stays.
            m_ButtonBorder = new BorderUIResource.EmptyBorderUIResource(3, 6, 4, 6);
        }
        return m_ButtonBorder;
    }

    /**
     * Empty border of the size of the toggle button margin.
     */
    public static synchronized Border getToggleButtonBorder() {
        if (m_ToggleButtonBorder == null) {
            // Same insets as the button border, but kept as a separate instance.
            m_ToggleButtonBorder = new BorderUIResource.EmptyBorderUIResource(3, 6, 4, 6);
        }
        return m_ToggleButtonBorder;
    }

    /**
     * Rounded text field frame that turns blue while the field has the focus (see
     * RomexisBorderFactory.createRoundedBorder).
     */
    public static synchronized Border getTextFieldBorder() {
        if (m_TextFieldBorder == null) {
            // Wrapped so that it counts as a look-and-feel border and is replaced on a
            // look-and-feel change.
            m_TextFieldBorder = new BorderUIResource(RomexisBorderFactory.createRoundedBorder());
        }
        return m_TextFieldBorder;
    }
}
