package cyrerex.borders;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Popup factory that gives popup menus and tool tips a drop shadow (see RomexisShadowPopup).
 * Popups are still made by the factory that was installed before.
 */
public class RomexisShadowPopupFactory extends PopupFactory {

    /**
     * The factory that was shared before install. It makes every popup and is put back by
     * uninstall.
     */
    private final PopupFactory m_Storage;

    private RomexisShadowPopupFactory(PopupFactory storage) {
        m_Storage = storage;
    }

    /**
     * Makes this the shared popup factory; a second call leaves the installed one in place.
     */
    public static synchronized void install() {
        PopupFactory factory = PopupFactory.getSharedInstance();
        // Wrapping the shadow factory again would nest factories and give popups a second shadow.
        if (factory instanceof RomexisShadowPopupFactory) {
            return;
        }
        PopupFactory.setSharedInstance(new RomexisShadowPopupFactory(factory));
    }

    /**
     * Puts the factory that was installed before back.
     */
    public static synchronized void uninstall() {
        PopupFactory factory = PopupFactory.getSharedInstance();
        if (factory instanceof RomexisShadowPopupFactory) {
            // Only a shadow factory is removed; a factory made shared since then is left in place.
            PopupFactory.setSharedInstance(((RomexisShadowPopupFactory) factory).m_Storage);
        }
    }

    @Override
    public Popup getPopup(Component owner, Component contents, int x, int y) throws IllegalArgumentException {
        if (!(contents instanceof JPopupMenu) && !(contents instanceof JToolTip)) {
            // Only popup menus and tool tips get a shadow; all other content goes straight to the
            // stored factory.
            return m_Storage.getPopup(owner, contents, x, y);
        }
        // The popup keeps the content's own border, to give it back on hide. The shadow border
        // goes on before the popup is made, so the popup's size leaves room for the shadow.
        RomexisShadowPopup shadowPopup = new RomexisShadowPopup(contents);
        RomexisShadowPopup.addShadow(contents);
        // The wrapper's hide both hides this popup and takes the shadow off the content.
        shadowPopup.setPopup(m_Storage.getPopup(owner, contents, x, y));
        return shadowPopup;
    }
}
