/*
 * Swing slider look that draws the whole control in paintTrack: a 2-pixel line along the track
 * with a 16-pixel ring centred on the thumb, while paintThumb and paintFocus draw nothing.
 * getThumbSize fixes the thumb at 19x19, and BasicSliderUI uses that size to place thumbRect,
 * which paintTrack reads to position the ring. installUI keeps a hover flag per slider in a static
 * weak map and repaints the slider whenever the flag changes.
 */
package cyrerex;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

public class RomexisSliderUI extends BasicSliderUI
{
	private static Image m_Right = ImageFactory.loadImage("slider_right_unselected.png"); 
	private static Image m_RightS = ImageFactory.loadImage("slider_right_selected.png"); 
	private static Image m_Left = ImageFactory.loadImage("slider_left_unselected.png"); 
	private static Image m_LeftS = ImageFactory.loadImage("slider_left_selected.png"); 
	private static Image m_Down = ImageFactory.loadImage("slider_down_unselected.png"); 
	private static Image m_DownS = ImageFactory.loadImage("slider_down_selected.png"); 
	/**
	 * Hover flag per slider, shared by every instance of this UI and weakly keyed so a discarded
	 * slider does not stay reachable through the map.
	 */
	private static WeakHashMap<JSlider, Boolean> m_MouseOn = new WeakHashMap<JSlider,Boolean>();
		
	public RomexisSliderUI(JSlider slider)
	{
		super(slider);
	}
	
	public static ComponentUI createUI(JComponent c)
	{
		return new RomexisSliderUI((JSlider) c); 
	}	
	
	public void installUI(JComponent c)
	{
		super.installUI(c);
		final JSlider slider = (JSlider) c;
		// Seeding false means the first mouseEntered sees a change and repaints.
		m_MouseOn.put(slider,false);
		c.addMouseListener(new MouseAdapter() {
			JSlider s = slider;
			@Override
			public void mouseEntered(MouseEvent evt)
			{
				if (m_MouseOn == null) return;
				Boolean b = m_MouseOn.get(s); 
				// Only a false-to-true change repaints; an unknown slider (null entry) is just
				// recorded as hovered.
				if (b != null && !b)
				{
					m_MouseOn.put(s,true); 
					s.repaint(); 
				}
				else
				{
					m_MouseOn.put(s,true); 
				}
			}
			@Override
			public void mouseExited(MouseEvent evt)
			{
				if (m_MouseOn == null) return;
				Boolean b = m_MouseOn.get(s); 
				// Mirrors mouseEntered: only a true-to-false change repaints.
				if (b != null && b)
				{
					m_MouseOn.put(s,false); 
					s.repaint(); 
				}
				else
				{
					m_MouseOn.put(s,false); 
				}
			}
		});
	}
	
	protected Dimension getThumbSize()
	{
		Dimension size = new Dimension();
		// Both orientations give 19x19.
		if (slider.getOrientation() == JSlider.VERTICAL)
		{
			size.width = 19;
			size.height = 19;
		}
		else
		{
			size.width = 19;
			size.height = 19;
		}
		return size;
	}
		
	/**
	 * Left empty because the ring drawn in paintTrack stands in for the thumb.
	 */
	public void paintThumb(Graphics g)
	{
	}
	
	public void paintFocus(Graphics g)
	{
	}
	
	public void paintTrack(Graphics g)
	{
		Rectangle trackBounds = trackRect;
   
    Rectangle knobBounds = thumbRect;
    // With a 19-pixel thumb, w is 17 and w/2 is 8, so ox+w/2 is the ring centre relative to the
    // track; e.g. thumb x 40 and track x 10 give ox 31, centre 39, and a ring spanning 31 to 47.
    int w = knobBounds.width-2;
    int h = knobBounds.height-2;
    int ox = knobBounds.x-trackBounds.x+1;
    int oy = knobBounds.y-trackBounds.y+1;
    int cy = trackBounds.height/2;
    int cx = trackBounds.width/2;
    int cw = trackBounds.width;
    int ch = trackBounds.height;

    // Only the presence of the client property counts; its value is ignored.
    boolean dark = slider.getClientProperty("CYREREX_DARK_BUTTON") != null;
    
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		if (slider.getOrientation() == JSlider.HORIZONTAL)
    {
	    // Moves the origin to the track's left end on its vertical centre, so y=0 is the line.
	    g.translate(trackBounds.x,trackBounds.y+cy);
	    if(dark)
	    {
				g.setColor(LAFConstants.CTA_BLUE);
		    g2.setStroke(new BasicStroke(2.0f));
				g2.drawOval(ox+w/2-8,-8,16,16);
	      // Blue segment from the track start to the ring's left edge, skipped when the ring
	      // touches the start.
	      if(ox+w/2-8 > 0)
	    	{
					g2.drawLine(0,0,ox+w/2-8,0);
				}
				g.setColor(LAFConstants.GREY7);
	    	// Grey segment from two pixels past the ring's right edge to the track end.
	    	if(ox+w/2+8 < cw)
				{
					 g2.drawLine(ox+w/2+10,0,cw,0);
        }
	    }
	    else
	    {
				g.setColor(LAFConstants.CTA_BLUE);
		    g2.setStroke(new BasicStroke(2.0f));
				g2.drawOval(ox+w/2-8,-8,16,16);
	      if(ox+w/2-8 > 0)
	    	{
					g2.drawLine(0,0,ox+w/2-8,0);
				}
				g.setColor(LAFConstants.GREY7);
	    	if(ox+w/2+8 < cw)
				{
					 g2.drawLine(ox+w/2+10,0,cw,0);
        }
	    }
	    // Undoes the translation so later painting uses the component's own coordinates.
	    g.translate(-trackBounds.x,-(trackBounds.y+cy));
    }
		else
		{
      // Vertical case: origin at the track's horizontal centre, top edge; grey runs above the
      // ring, and the ring and the segment below it are blue.
      g.translate(trackBounds.x+cx,trackBounds.y); 
      if(dark)
      {
				g.setColor(LAFConstants.GREY7);
		    g2.setStroke(new BasicStroke(2.0f));
        if(oy+h/2-8 > 0)
				{
					g2.drawLine(0,0,0,oy+h/2-8);
				}
				g.setColor(LAFConstants.CTA_BLUE);
	    	g2.drawOval(-8,oy+h/2-8,16,16);
	    	if(oy+h/2+8 < ch)
				{
					g2.drawLine(0,oy+h/2+10,0,ch);
				}	
			}
      else
		  {
				g.setColor(LAFConstants.GREY7);
	      g2.setStroke(new BasicStroke(2.0f));
        if(oy+h/2-8 > 0)
				{
					g2.drawLine(0,0,0,oy+h/2-8);
				}
				g.setColor(LAFConstants.CTA_BLUE);
	    	g2.drawOval(-8,oy+h/2-8,16,16);
	    	if(oy+h/2+8 < ch)
				{
					g2.drawLine(0,oy+h/2+10,0,ch);
				}	
      }
      // Restores the original origin.
      g.translate(-(trackBounds.x+cx),-trackBounds.y); 
    }
   }
}
