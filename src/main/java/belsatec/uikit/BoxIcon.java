/*
 * Icon that paints a filled, antialiased rounded rectangle in one color, inset by a border width
 * on every side. It is 16 by 16 unless setSize changes it. It paints directly into a component's
 * graphics or renders itself once into an ImageIcon.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BoxIcon implements Icon {

    private Color m_Color;
    private int   m_BorderWidth;   
    private int   m_Width = 16;
    private int   m_Height = 16;
    
    public BoxIcon(Color color, int borderWidth) {
        m_Color = color;
        m_BorderWidth = borderWidth;
    }

    public int getIconWidth() {
        return m_Width;
    }

    public int getIconHeight() {
        return m_Height;
    }
    
    public void setColor(Color color) {
        m_Color = color;
    }
    
    public Color getColor() {
        return m_Color;
    }

    /**
     * The inset applies to each side, so width 16 with border 2 paints a 12 by 12 box starting at
     * x+2.
     */
    private void paintIcon(Graphics2D g, int x, int y) {
        g.setColor(m_Color);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillRoundRect(x + m_BorderWidth, y + m_BorderWidth, 
              getIconWidth() - 2*m_BorderWidth, getIconHeight() - 2*m_BorderWidth, 2, 2);
    }

    /**
     * The Graphics passed in must be a Graphics2D, as the cast requires.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintIcon((Graphics2D) g, x, y);
    }
    
    /**
     * Affects later paints and later getImageIcon calls; no repaint is requested.
     */
    public void setSize(int w, int h) {
        m_Width = w;
        m_Height = h;
    }
    
    /**
     * The result is a snapshot: later setColor or setSize calls do not change the returned icon.
     */
    public ImageIcon getImageIcon() {
        BufferedImage img = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        paintIcon(g, 0, 0);
        g.dispose();
        ImageIcon icon = new ImageIcon(img);
        return icon;
    }
}
