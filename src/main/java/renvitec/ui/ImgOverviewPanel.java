package renvitec.ui;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Older image overview panel that a dental record may hand out as its overview. m_Resize asks
 * the panel to lay out its thumbnails again on the next paint (after full-sized images arrived).
 */
public class ImgOverviewPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    public boolean m_Resize = false;

    @Override
    protected void paintComponent(Graphics g)
    {
        // The flag is cleared first, so each request leads to one revalidate. The layout runs
        // later, and this paint still uses the old one.
        if (m_Resize)
        {
            m_Resize = false;
            revalidate();
        }
        super.paintComponent(g);
    }
}
