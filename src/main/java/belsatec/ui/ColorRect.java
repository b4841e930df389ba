/*
 * Panel that paints its colour either as a filled rounded rectangle or as the faded image that
 * ColorRectFade builds for the current size.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ColorRect extends JPanel
{
	private Color m_Color;
	private String m_ToolTip;
	private boolean m_Fade = false;

	public ColorRect(Color color) 
	{
		m_Color = color;
	}
	
	public ColorRect(Color color, boolean fade)
	{
		this(color);
		m_Fade = fade;
	}
	
	public void setToolTip(String tooltip)
	{
		m_ToolTip = tooltip;
		super.setToolTipText(m_ToolTip);
	}
	
	public void paintComponent(Graphics g)
	{
		// The panel is forced opaque because paintComponent does not call super.
		if(!this.isOpaque() )
		{
			this.setOpaque(true);
		}
		if(!m_Fade)
		{
			g.setColor(m_Color);
			g.fillRoundRect(0, 0, getWidth(), getHeight(), 2, 2);
		}
		else
		{
			// The fade image is requested at the current size on every paint, so it follows
			// resizes.
			BufferedImage fadebi = ColorRectFade.getFadeBackground(m_Color, getWidth(), getHeight());
			g.drawImage(fadebi, 0, 0, null);
		}
	}

}
