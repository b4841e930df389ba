package cyrerex.util;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

import cyrerex.LAFConstants;

/**
 * Helper class with functions to get specific paint objects for UI components.
 */
public class PaintTools {

    /**
     * Get the button's text color, which can be set directly.
     *
     * @param b Checked button
     * @param bOnDark Flag for theme based on dark colors, else light
     * @param bPlain_Blue Flag for plain-blue skin
     * @param bDark_Blue Flag for dark-blue skin, else skin for general usage
     *
     * @return the color for text on button
     */
    public static Color getButtonTextColor(AbstractButton b, boolean bOnDark, boolean bPlain_Blue, boolean bDark_Blue) {
        ButtonModel model = b.getModel();
        // This default is the result for an enabled button on the light theme with the plain-blue
        // skin, which no branch below assigns.
        Color textColor = Color.WHITE;

        // A selected toggle button ignores the theme and skin flags. It is white when enabled and
        // WHITE30 when disabled.
        if ((b instanceof JToggleButton) && ((JToggleButton) b).isSelected()) {
            if (model.isEnabled()) { //enabled
                textColor = Color.WHITE;
            } else { //disabled
                textColor = LAFConstants.WHITE30;
            }
        } else {
            if (bOnDark) {
                if (model.isEnabled()) { //enabled
                    textColor = Color.WHITE;
                } else { //disabled
                    textColor = LAFConstants.WHITE30;
                }

            } else {
                if (!model.isEnabled()) { //disabled
                    // Both blue skins share WHITE30 when disabled. Only the general skin uses
                    // DARK38.
                    if (bPlain_Blue) {
                        textColor = LAFConstants.WHITE30;
                    } else if (bDark_Blue) {
                        textColor = LAFConstants.WHITE30;
                    } else {
                        textColor = LAFConstants.DARK38;
                    }
                } else if (!bPlain_Blue) { //enabled
                    if (bDark_Blue) {
                        textColor = Color.WHITE;
                    } else {
                        // On the general light skin, an armed or pressed button shows CTA_BLUE
                        // instead of DARK87.
                        textColor = model.isArmed() || model.isPressed()
                                ? LAFConstants.CTA_BLUE
                                : LAFConstants.DARK87;
                    }
                }
            }
        }

        return textColor;
    }

}
