package cyrerex.icons;

import java.io.InputStream;

import javafx.scene.image.Image;

import ralradex.tools.RxLogWriter;

/**
 * Class for centralized management of Graphics/Icons
 */
public class Icons {

    //<editor-fold defaultstate="collapsed" desc="@Load Icons">
    /**
     * Load Icon from given file name.
     *
     * @param strIconName Name of icon file
     * @param bOnDark True for the dark theme
     * @return the image object
     */
    public static Image loadIcon(String strIconName, boolean bOnDark) {
        // The name must hold exactly one dot. "save.png" gives "save" and "png". With no dot,
        // strs[1] throws ArrayIndexOutOfBoundsException. With two dots, only the first two parts
        // are used.
        String[] strs = strIconName.split("\\.");
        if (bOnDark) {
            // prefer the high resolution dark variant, then the dark variant, then the plain icon
            InputStream is = Icons.class.getResourceAsStream(strs[0] + "_OnDark@2x." + strs[1]);
            if (is == null) {
                is = Icons.class.getResourceAsStream(strs[0] + "_OnDark." + strs[1]);
                if (is == null) {
                    is = Icons.class.getResourceAsStream(strIconName);
                }
            }
            // If no variant is found, is is still null here.
            if (is == null) {
                // absent picture: blank placeholder of its size
                return cyrerex.ImageFactory.getPlaceholderFxImage(strIconName);
            }
            Image image = new Image(is);
            image.getWidth();
            image.getHeight();
            return image;
        } else {
            // The light theme tries only the @2x variant and then the plain name. It never falls
            // back to an _OnDark file.
            String  name = strs[0] + "@2x." + strs[1];
            InputStream is = Icons.class.getResourceAsStream(name);
            if (is == null) {
                RxLogWriter.LOG.debug("FAILED:" + name);
                
                is = Icons.class.getResourceAsStream(strIconName);
            }
            if (is == null) {
                // absent picture: blank placeholder of its size
                return cyrerex.ImageFactory.getPlaceholderFxImage(strIconName);
            }
            Image image = new Image(is);
            return image;
        }
    }
    //</editor-fold>

}
