/*
 * Button that draws itself only as a filled rounded rectangle in its color, inset by a border
 * width, in place of the normal button painting.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

public class BoxIconButton extends JButton {
    
    private static final long serialVersionUID = -8279304915089053461L;
    
    private Color m_Color;
    private int   m_BorderWidth = 0;
    
    public BoxIconButton() {
        super();
    }
    
    public BoxIconButton(Color color) {
        m_Color = color;
    }
    
    public void setColor(Color color) {
        m_Color = color;
        // Repaints at once so the new color shows; setBorderWidth does not, so a width change
        // appears on the next paint.
        super.repaint();
    }
    
    public void setBorderWidth(int w) {
        m_BorderWidth = w;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(m_Color);        

        g2.fillRoundRect(m_BorderWidth, m_BorderWidth, getWidth() - 2*m_BorderWidth, 
                getHeight() - 2*m_BorderWidth, 4, 4);
    }
}
