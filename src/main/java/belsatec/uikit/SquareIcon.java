/*
 * Paints a colour swatch with a white frame and an optional centred label, sized by the width and
 * height fields that getIconWidth and getIconHeight report to Swing.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon drawing a filled square with a border and text centred in it. Drawing is at the given x and y
 * of g.
 */
public class SquareIcon implements Icon
{
	private Color m_Color;
	private Color m_TextColor   = Color.BLACK;
	private Color m_BorderColor = Color.WHITE;
	private int   m_BorderWidth;
	private String m_Text = "";
	private int m_Width = 12;
	private int m_Height = 12;
	
	public SquareIcon ( Color color, int borderWidth )
	{
		m_Color = color;
		m_BorderWidth = borderWidth;
	}

	public SquareIcon ( Color color, int borderWidth, int w, int h, String text )
	{
		m_Color = color;
		m_BorderWidth = borderWidth;
		m_Width = w;
		m_Height = h;
		m_Text = text;
	}
	
	public void setIconWidth ( int w ) { m_Width = w; }
	public int getIconWidth() { return m_Width; };
	
	public void setIconHeight ( int h ) { m_Height = h; }
	public int getIconHeight() { return m_Height; };
	
	public void setColor ( Color color ) { m_Color = color; }
	public void setTextColor ( Color color ) { m_TextColor = color; }
	public void setText ( String text ) { m_Text = text; }
	
	@Override
	public void paintIcon ( Component c, Graphics g, int x, int y ) 
	{
		// Fill area of color
		g.setColor(m_Color);
		// Width and height minus one keep the frame inside the icon, because drawRect covers one
		// pixel more than its size; for a 12 by 12 icon it spans x to x+11.
		g.fillRect ( x, y, getIconWidth()-1, getIconHeight()-1 );
		
		// Draw frame
		g.setColor(m_BorderColor);
		g.drawRect ( x, y, getIconWidth()-1, getIconHeight()-1 );
	
		// Draw text centered
		g.setColor(m_TextColor);
		FontMetrics fm = g.getFontMetrics();
		
		// Width 12 and string width 6 give an offset of 3; ytext places the baseline so the
		// ascent-plus-descent box sits midway, so height 12, ascent 9 and descent 3 give 9.
		int xtext = (m_Width-fm.stringWidth(m_Text))/2;
		int ytext = fm.getAscent() + (m_Height-(fm.getAscent()+fm.getDescent()))/2;
		
		g.drawString(m_Text, x+xtext, y+ytext);
	}
	
	
}
