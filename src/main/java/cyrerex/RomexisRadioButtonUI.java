/*
 * Paints radio buttons from image sets instead of the basic look. paint picks one loaded image
 * from the button's selected, enabled, pressed and rollover states, draws it at the left, then
 * draws the text beside it. The client property CYREREX_DARK_BUTTON switches to a second set,
 * loaded from the same files with the opposite loadImage flags. The text and baseline are kept in
 * static fields, so every button painted by this class shares them.
 */
package cyrerex;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.LookAndFeel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import cyrerex.icons.Icons;

public class RomexisRadioButtonUI extends BasicRadioButtonUI {

    private static String m_String;

    private static Image m_PressedIcon = ImageFactory.loadImage(Icons.class, "i_radio_pressed.png",true,false);
    private static Image m_SelectedIcon = ImageFactory.loadImage(Icons.class, "i_radio_selected.png", true,false);
    private static Image m_UnSelectedIcon = ImageFactory.loadImage(Icons.class, "i_radio_unselected.png", true,false);

    private static Image m_SelectedRIcon = ImageFactory.loadImage(Icons.class, "i_radio_rollover_selected.png", true, false);
    private static Image m_UnSelectedRIcon = ImageFactory.loadImage(Icons.class, "i_radio_rollover_unselected.png", true, false);

    private static Image m_SelectedDIcon = ImageFactory.loadImage(Icons.class, "i_radio_selected_disabled.png", true, false);
    private static Image m_UnSelectedDIcon = ImageFactory.loadImage(Icons.class, "i_radio_unselected_disabled.png", true,false);

    /**
     * This D-suffixed set is the one chosen when the dark client property is present.
     */
    private static Image m_PressedIconD = ImageFactory.loadImage(Icons.class, "i_radio_pressed.png",false, true);
    private static Image m_SelectedIconD = ImageFactory.loadImage(Icons.class, "i_radio_selected.png", false,true);
    private static Image m_UnSelectedIconD = ImageFactory.loadImage(Icons.class, "i_radio_unselected.png", false,true);

    private static Image m_SelectedRIconD = ImageFactory.loadImage(Icons.class, "i_radio_rollover_selected.png", false, true);
    private static Image m_UnSelectedRIconD = ImageFactory.loadImage(Icons.class, "i_radio_rollover_unselected.png", false, true);

    private static Image m_SelectedDIconD = ImageFactory.loadImage(Icons.class, "i_radio_selected_disabled.png", false, true);
    private static Image m_UnSelectedDIconD = ImageFactory.loadImage(Icons.class, "i_radio_unselected_disabled.png", false,true);

    private static FontMetrics m_FontMetrics;

    private static int m_BaseLine;

    public RomexisRadioButtonUI() {
    }


    public static ComponentUI createUI(JComponent c) {
	RomexisRadioButtonUI n = new RomexisRadioButtonUI();
	return n;
    }

    public void installDefaults(AbstractButton button)
    {
    	super.installDefaults(button);
    	// Enabling rollover makes the model report rollover, which paint uses to pick the rollover
    	// images.
    	LookAndFeel.installProperty(button, "iconTextGap", 10);
	    button.setRolloverEnabled(true);
	    RomexisLookAndFeel.setFont(button);

    }

    public void paint(Graphics g, JComponent c) {

    // Components other than JRadioButton are left unpainted.
    if (!(c instanceof JRadioButton))
	    return;


    boolean dark = (c.getClientProperty(
		    "CYREREX_DARK_BUTTON") != null);
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

	JRadioButton r = (JRadioButton) c;

	m_String = r.getText();

	if (r.isOpaque()) {
	    g.setColor(r.getBackground());
	    g.fillRect(0,0,r.getWidth(),r.getHeight());
	}

	Image m_Icon = null;

	// Selected buttons show the disabled, rollover or plain selected image. Unselected ones check
	// pressed before rollover, so the pressed image appears only while an unselected, enabled
	// button is held down.
	if (r.isSelected())
	{

	   if (r.isEnabled()) {
		if (r.getModel().isRollover())
			m_Icon = (dark)?m_SelectedRIconD:m_SelectedRIcon;
		else
		    m_Icon = (dark)?m_SelectedIconD:m_SelectedIcon;
	   }
	    else
		m_Icon = (dark)?m_SelectedDIconD:m_SelectedDIcon;
	}
	else
	{
	   if (r.isEnabled()) {
		if (r.getModel().isPressed())
		    m_Icon = (dark)?m_PressedIconD:m_PressedIcon;
	   	else if (r.getModel().isRollover())
		    m_Icon = (dark)?m_UnSelectedRIconD:m_UnSelectedRIcon;
	   	else
		    m_Icon = (dark)?m_UnSelectedIconD:m_UnSelectedIcon;
	   }
	   else
		    m_Icon = (dark)?m_UnSelectedDIconD:m_UnSelectedDIcon;
	}

	// The image sits 2 pixels from the left and is centered vertically: a 24-pixel button with a
	// 16-pixel image draws it at y = 4.
	g.drawImage(m_Icon,2,0+(r.getHeight()-m_Icon.getHeight(null))/2,null);



	if (m_FontMetrics != g.getFontMetrics())
	{
		FontMetrics m_FontMetrics = g.getFontMetrics();

		// The baseline centers the ascent, then lifts it 3 pixels: with ascent 12 and height 24 it
		// is 12 + (24 - 12) / 2 - 3 = 15.
		m_BaseLine = m_FontMetrics.getAscent()+ ((r.getHeight() - m_FontMetrics.getAscent()) / 2)-3;

	}

    // Text is drawn at a fixed x of 24, whatever the iconTextGap. Disabled text uses a fixed color
    // instead of the foreground, and null text draws nothing.
    if (m_String != null) {

		if (r.isEnabled())
			g.setColor(r.getForeground());
		else
			g.setColor(new Color(171, 171, 159));

	g.drawString(m_String, 24, m_BaseLine);

	}

    }

}
