/*
 * Loads up to eight state images for a button, from files named basename + state suffix +
 * extension resolved against a class. It hands them out either by installing them as icons on an
 * AbstractButton or by picking the one that matches a ButtonModel's state. getFileName is the
 * single naming rule, used both for loading and for the error message. Images come from
 * ImageFactory.loadImage without caching, and each is decoded at construction. A missing file
 * yields ImageFactory's transparent placeholder, so a field is null only when a file that was
 * found fails to decode.
 */
package cyrerex;

import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;

import cyrerex.icons.Icons;

class ImageSet {
    private Image m_Unselected_Enabled;
    private Image m_Unselected_Disabled;
    private Image m_Selected_Enabled;
    private Image m_Selected_Disabled;
    private Image m_Pressed_Selected;
    private Image m_Pressed_Unselected;
    private Image m_Rollover_Selected;
    private Image m_Rollover_Unselected;
    private String m_Basename;
    private String m_Extension;


    /**
     * Each call wraps the images in new ImageIcons. m_Pressed_Selected has no setter here and is
     * used only by getImage.
     */
    public void configureButton(AbstractButton button) {
        if (m_Rollover_Unselected != null) {
            button.setRolloverIcon(new ImageIcon(m_Rollover_Unselected));
        }
        if (m_Rollover_Selected != null) {
            button.setRolloverSelectedIcon(new ImageIcon(m_Rollover_Selected));
        }
        if (m_Selected_Enabled != null) {
            button.setSelectedIcon(new ImageIcon(m_Selected_Enabled));
        }
        if (m_Unselected_Enabled != null) {
            button.setIcon(new ImageIcon(m_Unselected_Enabled));
        }
        if (m_Unselected_Disabled != null) {
            button.setDisabledIcon(new ImageIcon(m_Unselected_Disabled));
        }
        if (m_Selected_Disabled != null) {
            button.setDisabledSelectedIcon(new ImageIcon(m_Selected_Disabled));
        }
        if (m_Pressed_Unselected != null) {
            button.setPressedIcon(new ImageIcon(m_Pressed_Unselected));
        }
    }


    /**
     * Disabled overrides everything else; pressed overrides rollover because it is assigned
     * second; with neither, the plain enabled name is used. Example: "btn_ok", ".png", enabled,
     * pressed and selected gives "btn_ok_pressed_selected.png", so the extension must include its
     * dot.
     */
    public String getFileName(boolean enabled, boolean rollover, boolean pressed, boolean selected) {

        String name = null;
        if (enabled) {
            if (rollover) {
                name = selected ? ("_rollover_selected") : ("_rollover_unselected");
            }
            if (pressed) {
                name = selected ? ("_pressed_selected") : ("_pressed_unselected");
            }
            if (name == null) {
                name = selected ? ("_selected_enabled") : ("_unselected_enabled");
            }
        } else {
            name = selected ? ("_selected_disabled") : ("_unselected_disabled");
        }
        return m_Basename + name + m_Extension;
    }


    public ImageSet(Class clss, String basename, String extension, boolean onDark) {
        // Basename and extension are set before loading because getFileName reads them.
        m_Basename = basename;
        m_Extension = extension;
        m_Unselected_Enabled = ImageFactory.loadImage(clss, getFileName(true, false, false, false), false, onDark);
        m_Unselected_Disabled = ImageFactory.loadImage(clss, getFileName(false, false, false, false), false, onDark);
        m_Selected_Enabled = ImageFactory.loadImage(clss, getFileName(true, false, false, true), false, onDark);
        m_Selected_Disabled = ImageFactory.loadImage(clss, getFileName(false, false, false, true), false, onDark);
        m_Pressed_Selected = ImageFactory.loadImage(clss, getFileName(true, false, true, true), false, onDark);
        m_Pressed_Unselected = ImageFactory.loadImage(clss, getFileName(true, false, true, false), false, onDark);
        m_Rollover_Selected = ImageFactory.loadImage(clss, getFileName(true, true, false, true), false, onDark);
        m_Rollover_Unselected = ImageFactory.loadImage(clss, getFileName(true, true, false, false), false, onDark);
    }


    public ImageSet(String basename, String extension) {
        // Resolves names beside Icons, with no dark-variant lookup.
        this(Icons.class, basename, extension, false);
    }


    public Image getImage(AbstractButton button, ButtonModel model) {
        // Counts as pressed only while also armed; the button argument is not consulted.
        return getImage(null, model.isEnabled(), model.isRollover(), model.isPressed() && model.isArmed(), model.isSelected());
    }

    public Image getImage(ButtonModel model) {
        return getImage(null, model.isEnabled(), model.isRollover(), model.isPressed() && model.isArmed(), model.isSelected());
    }


    /**
     * Uses the same precedence as getFileName; if the chosen image is null, it throws, naming the
     * file that state maps to.
     */
    public Image getImage(AbstractButton button, boolean enabled, boolean rollover, boolean pressed, boolean selected) {
        Image img = null;
        if (enabled) {
            if (rollover) {
                img = selected ? m_Rollover_Selected : m_Rollover_Unselected;
            }
            if (pressed) {
                img = selected ? m_Pressed_Selected : m_Pressed_Unselected;
            }
            if (img == null) {
                img = selected ? m_Selected_Enabled : m_Unselected_Enabled;
            }
        } else {
            img = selected ? m_Selected_Disabled : m_Unselected_Disabled;
        }
        if (img == null) throw new IllegalArgumentException("Cannot find file: '" + getFileName(enabled, rollover, pressed, selected) + "'");
        return img;
    }
}
