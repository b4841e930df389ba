package belsatec.uikit;

import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Static builders for image buttons, tagged with the client properties used across the UI.
 */
public class ButtonFactory {
    
    public static AbstractButton createButton(Action act, ImageIcon img, ImageIcon imgSelected, ImageIcon imgRollovered,
            String tooltip, boolean toggle, String textForTracking) {
        return createButton(act, img, imgSelected, imgRollovered, tooltip, toggle, textForTracking, false);
    }
    
    /**
     * Creates a small button with up to 3 images.
     * 
     * @param buttonImage1 normal image
     * @param buttonImage2 selected image, also used when pressed
     * @param buttonImage3 rolled over image
     * @param toolTipText tooltip text
     * @param toggle true if it have float state
     * @param textForTracking just default to the button
     * @param scale ignored, the button is never scaled
     * @return small button with 3 images and tooltip text
     */
    public static AbstractButton createButton(Action act, ImageIcon buttonImage1, ImageIcon buttonImage2, ImageIcon buttonImage3,
            String toolTipText, boolean toggle, String textForTracking, boolean scale) {
        
        // Because scale is always false, the scale property below is never set and icon sizes are
        // never halved.
        scale = false;  // no scale at all
        
        // The tooltip travels through the action. With a null action, this variant sets no
        // tooltip.
        if (act != null)
            act.putValue(Action.SHORT_DESCRIPTION, toolTipText);

        AbstractButton button = null;
        if (toggle)
            button = new JToggleButton(act);
        else
            button = new JButton(act) {
                private static final long serialVersionUID = 1L;
                @Override 
                public Icon getIcon() {
                    Icon paintedIcon = (Icon)getClientProperty("CYREREX_SCALE_BUTTON_PAINT");
                    if (paintedIcon != null)
                        return paintedIcon;
                    return super.getIcon();
                }
            }; // JButton ( Action act )
        
        if (scale)
            button.putClientProperty("CYREREX_SCALE_BUTTON", true);
        
        // The tracking name falls back to the tooltip text.
        if (textForTracking != null)
            button.putClientProperty("trackName", textForTracking);
        else
            button.putClientProperty("trackName", toolTipText);
        
        button.setIcon(buttonImage1);
        
        // Selected, pressed and rollover-selected all share buttonImage2.
        button.setSelectedIcon(buttonImage2);
        button.setPressedIcon(buttonImage2);
        
        if (buttonImage3 != null)
            button.setRolloverIcon(buttonImage3);
        button.setRolloverSelectedIcon(buttonImage2);
                
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        
        // Without a normal image the button keeps its default size. The other builders require a
        // non-null buttonImage1.
        if (buttonImage1 != null)
            setImageSizeAccordingToIcon(button, buttonImage1, scale);
        
        button.setOpaque(false);
        
        return button;
    }

    /**
     * Creates a small button with 3 images.
     * 
     * @param buttonImage1 normal image
     * @param buttonImage2 pressed image, mouse pressed or float
     * @param buttonImage3 rolled over image
     * @param toolTipText tooltip text
     * @param textForTracking just default to the button
     * @param toggle true if it have float state
     * @return small button with 3 images and tooltip text
     */
    public static AbstractButton createButton(ImageIcon buttonImage1, ImageIcon buttonImage2, ImageIcon buttonImage3,
            String toolTipText, String textForTracking, boolean toggle) {
        
        AbstractButton button = null;
        if (toggle)
            button = new JToggleButton();
        else
            button = new JButton();
        
        button.setAlignmentY(JButton.TOP_ALIGNMENT);
        button.setIcon(buttonImage1);
        button.setSelectedIcon(buttonImage2);
        button.setPressedIcon(buttonImage2);
        button.setRolloverIcon(buttonImage3);
        button.setRolloverSelectedIcon(buttonImage2);
        
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        button.putClientProperty("trackName", textForTracking);
        
        setImageSizeAccordingToIcon(button, buttonImage1, false);
        if (toolTipText != null)
            button.setToolTipText(toolTipText);

        return button;
    }
    
    /**
     * Creates a tool bar button with normal, rollover and selected pictures.
     * 
     * @param buttonImage1 normal image
     * @param buttonImage2 rolled over image
     * @param buttonImage3 selected image, the rolled over pressed either
     * @param toolTipText tooltip text
     * @param textForTracking just default to the button
     * @param toggle true if it have float state
     * @return small button with 3 images and tooltip text
     */
    public static AbstractButton createTbButton(Action act,
            ImageIcon buttonImage1, ImageIcon buttonImage2, ImageIcon buttonImage3,
            String toolTipText, String textForTracking, boolean toggle) {
        
        AbstractButton button = null;
        if (toggle)
            button = new JToggleButton(act);
        else
            button = new JButton(act);
        
        button.setToolTipText(toolTipText);
        button.setIcon(buttonImage1);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        button.putClientProperty("trackName", textForTracking);
        button.setSelectedIcon(buttonImage3);
        button.setPressedIcon(buttonImage3);
        // With no rollover image, hovering shows the selected image. Otherwise a hovered toggle
        // that is selected keeps the selected image.
        if (buttonImage2 != null) {
            button.setRolloverIcon(buttonImage2);
            if (toggle)
                button.setRolloverSelectedIcon(buttonImage3);
            else
                button.setRolloverSelectedIcon(buttonImage2);
        }
        else {
            button.setRolloverIcon(buttonImage3);
            button.setRolloverSelectedIcon(buttonImage3);
        }

        setImageSizeAccordingToIcon(button, buttonImage1, false);
        button.setOpaque(false);
        return button;
    }

    /**
     * The height gets one extra pixel, so a 24 by 24 icon gives a 24 by 25 button. With scale set,
     * a 32 by 32 icon would give 16 by 17.
     */
    private static void setImageSizeAccordingToIcon(AbstractButton button, ImageIcon icon, boolean scale) {
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        if (scale) { 
            w /= 2; 
            h /= 2; 
        }
        h++;
        LayoutTools.setComponentSize(button, w, h);
    }
}
