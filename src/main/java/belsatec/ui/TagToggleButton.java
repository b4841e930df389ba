package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JToggleButton;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

/**
 * TagToggleButton is a toggle button that displays two triangles for
 * ascending and descending and provides a boolean value which triangle
 * is marked.
 *
 */
public class TagToggleButton extends JToggleButton
  {
  /**
   * If descending true else ascending
   */
  public boolean m_Descending = false;

  /**
   * Constructor.
   * @param name text to set
   */
  public TagToggleButton(String name)
    {
    super(name);
    
    setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14f));
    m_SansFont = new Font("SansSerif", Font.BOLD, 14);
    setHorizontalAlignment(JToggleButton.LEFT);
    
    putClientProperty("CYREREX_PLAIN_BUTTON", true);

    // Add listener in sequence before super class to draw markers correct
    MouseListener[] old_listeners = this.getMouseListeners();
    MouseListener[] new_listeners = new MouseListener[old_listeners.length+1];

    for (int i=0; i<old_listeners.length; i++)
      {
      new_listeners[i+1] = old_listeners[i];
      this.removeMouseListener(old_listeners[i]);
      }

    MouseAdapter ma = new MouseAdapter()
      {
      @Override
      public void mousePressed(MouseEvent e)
        {
        RxLogWriter.LOG.debug("TagToggleButton:mouseClicked:"+m_Descending);
        // Pressing an already-selected button flips the sort direction. Pressing an unselected one
        // only selects it and keeps the direction.
        if (isSelected())
          {
          m_Descending = !m_Descending;
          repaint();
          }
        }
      };
    new_listeners[0] = ma;

    for (MouseListener ml : new_listeners)
      {
      addMouseListener(ml);
      }
    }

  /**
   * Return preferred size.
   * @see javax.swing.JComponent#getPreferredSize()
   */
  @Override
  public Dimension getPreferredSize()
    {
    Dimension sd = super.getPreferredSize();
    // The size is shrunk by 2 pixels in each dimension from the look-and-feel size.
    return new Dimension(sd.width-2, sd.height-2);
    }

  Font m_SansFont;
  
  /**
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  @Override
  public void paintComponent(Graphics g)
    {
    // super.paintComponent is not called; background, text and marker are all painted here.
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

    if (isSelected())
      {
      setForeground(Color.BLACK);
      g.setColor(Color.LIGHT_GRAY);
      
      // First fill bg
      g.fillRoundRect(0, 2, getWidth(), getHeight()-3, 16, 16);
      }
    else
      {
      setForeground(Color.BLACK);
      g.setColor(Color.WHITE);
      
      // First fill bg
      g.fillRoundRect(0, 2, getWidth(), getHeight()-3, 16, 16);
      }
    
    // Then draw text and the sort direction marker
    g2.setColor(this.getForeground());
    g2.drawString(getText(), 1, getHeight()-8);
    // The triangle glyphs are drawn in the separate SansSerif font, 18 pixels from the right edge.
    g2.setFont(m_SansFont);
    g2.drawString(m_Descending?"\u25BC":"\u25B2", getWidth()-18, getHeight()-7);
    }
  }
