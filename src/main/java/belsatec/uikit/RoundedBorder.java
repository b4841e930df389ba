/*
 * Swing border that strokes a rounded rectangle, optionally filling it with a vertical gradient or
 * stroking it with a horizontal gradient. The static factory methods share instances through a
 * Hashtable keyed by a CacheObject that holds all six parameters, so equal parameter sets return
 * the same border. The public constructors bypass that cache. When a fill is set without
 * horizontal fade, paintBorder picks the fill and outline colors from the component's state,
 * paints the background, paints a button on top, and then strokes the outline. With horizontal
 * fade it only strokes a left-to-right gradient outline.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class RoundedBorder implements Border 
{
	private int radius;
	
	private Color color;
	private float stroke;
	private Color fill;
	private Color fill_darker;
	private boolean horizontal_fade;
	
	/**
	 * Cache key; color is dereferenced in equals and hashCode, so it must be non-null, while both
	 * fill colors may be null.
	 */
	static class CacheObject
	{
		private int radius;
		
		private Color color;
		private float stroke;
		private Color fill;
		private Color fill_darker;
		private boolean horizontal_fade;
		
		public CacheObject(int radius, float stroke, Color color, Color fill)
		{
			this(radius, stroke, color, fill, null);
		}

		public CacheObject(int radius, float stroke, Color color, Color fill, Color fill_darker)
		{
			this(radius, stroke, color, fill, fill_darker, false);
		}
		
		public CacheObject(int radius, float stroke, Color color, Color fill, Color fill_darker, boolean horizontal_fade)
		{
			this.radius = radius;
			this.stroke = stroke;
			this.color = color;
			this.fill = fill;
			this.fill_darker = fill_darker;
			this.horizontal_fade = horizontal_fade;
		}
		
		public boolean equals(Object o2)
		{
			if (!(o2 instanceof CacheObject))
				return false;
			
			CacheObject co2 = (CacheObject)o2;
			
			if (co2.radius != this.radius) return false;
			if (co2.stroke != this.stroke) return false;
			if (!co2.color.equals(this.color)) return false;
			
			if (co2.fill == null ? this.fill != null : !co2.fill.equals(this.fill)) return false;
			if (co2.fill_darker == null ? this.fill_darker != null : !co2.fill_darker.equals(this.fill_darker)) return false;
			if (co2.horizontal_fade != this.horizontal_fade) return false;
			
			return true;
		}
		
		/**
		 * Multiplies radius, stroke and the RGB parts, truncates to int, then ORs in flag bits: 2
		 * for no fill, 1 for no darker fill, 4 for horizontal fade. Example: radius 8, stroke 1,
		 * color (30,30,30), both fills null gives 216000 | 3 = 216003. The float-to-int cast
		 * saturates at Integer.MAX_VALUE for large products.
		 */
		public int hashCode()
		{
			return (int)(radius * stroke * (float)color.getRed() * (float)color.getBlue() * (float)color.getGreen()) |
			(fill != null ? 0 : 2) | 
			(fill_darker != null ? 0 : 1) |
			(horizontal_fade ? 4 : 0);
		}
		
	}
	
	/**
	 * Grows by one entry for each new parameter set; this class never removes entries.
	 */
	static Hashtable<CacheObject, RoundedBorder> cache = new Hashtable<CacheObject, RoundedBorder>();
	
	/**
	 * Counts cache hits; the count is logged every 1000th hit.
	 */
	static int hits = 0;
	
	/**
	 * Passes no fill, so only the outline is drawn, faded or plain.
	 */
	public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color, boolean horizontal_fade)
	{
		return createRoundedBorder(radius, stroke, color, null, null, horizontal_fade);
	}
	

	public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color)
	{
		return createRoundedBorder(radius, stroke, color, (Color)null);
	}
	

	public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color, Color fill)
	{
		return createRoundedBorder(radius, stroke, color, fill, null);
	}
	
	public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color, Color fill, Color fill_darker)
	{
		return createRoundedBorder(radius, stroke, color, fill, fill_darker, false);
	}
	
	/**
	 * A fresh key is built on each call; only a miss creates and stores a border.
	 */
	public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color, Color fill, Color fill_darker, boolean horizontal_fade) 
	{
		CacheObject co = new CacheObject(radius, stroke, color, fill, fill_darker, horizontal_fade);
		
		RoundedBorder cached = cache.get(co); 
		if (cached == null)
		{
			RoundedBorder nb = new RoundedBorder(radius, stroke, color, fill, fill_darker, horizontal_fade);
			cache.put(co, nb);
			return nb;
		}
		
		hits++;
		if (hits % 1000 == 0)
			RxLogWriter.LOG.debug("RoundedBorder.createRoundedBorder:cache hits:" + hits);
			
		return cached;
	}

	/** Creates a new instance of RoundedBorder */
	public RoundedBorder(int radius, float stroke, Color color) 
	{
		this(radius, stroke, color, null);
	}
	
	/** Creates a new instance of RoundedBorder */
	public RoundedBorder(int radius, float stroke, Color color, Color fill) 
	{
		this(radius, stroke, color, fill, null);
	}
	
	/** Creates a new instance of RoundedBorder */
	public RoundedBorder(int radius, float stroke, Color color, Color fill, Color fill_darker)
	{
		this(radius, stroke, color, fill, fill_darker, false);
	}

	/** Creates a new instance of RoundedBorder */
	public RoundedBorder(int radius, float stroke, Color color, Color fill, Color fill_darker, boolean horizontal_fade) 
	{
		this.radius = radius;
		
		this.stroke = stroke;
		this.color = color;
		this.fill = fill;
		this.fill_darker = fill_darker;
		this.horizontal_fade = horizontal_fade;
	}
	
	/**
	 * One-pixel insets on every side, whatever the radius or stroke.
	 */
	public Insets getBorderInsets(Component c) 
	{
		return new Insets(1, 1, 1, 1);
	}
	
	public boolean isBorderOpaque() 
	{
		return true;
	}
	
	/**
	 * loop is set while a button paints itself, so the nested paintBorder call it triggers returns
	 * at once; counter counts calls that paint.
	 */
	volatile boolean loop = false;
	volatile int counter = 0;
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
	{
		if (loop) return;
		
		counter++;
		
		Graphics2D g2 = (Graphics2D) g;
		
		// preserve old graphic properites
		Stroke old = g2.getStroke();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
		Paint oldp = g2.getPaint();
		
		Color bordercolor = this.color;
		Color cornercolor = null;
		
		if (this.fill != null && !horizontal_fade)
		{


			g2.setColor(Color.BLACK);
			// This dark gray fills the shape when the component is disabled but not a button,
			// since no gradient replaces it then.
			g2.setColor(new Color(0x1e, 0x1e, 0x1e));
			
			boolean enabled = true;
			Color fillc = this.fill;
			// Without an explicit darker color, the gradient ends at the fill darkened three
			// times.
			Color filld = this.fill_darker != null ? this.fill_darker : fillc.darker().darker().darker();

			// A text field counts as enabled when it is editable; other components use isEnabled
			// below.
			if (c instanceof JTextField)
			{
				JTextField tf = (JTextField)c;  
				if (!tf.isEditable())
					enabled = false;
			}
			else
			{
				if (c instanceof AbstractButton)
				{
					AbstractButton b = (AbstractButton)c;
					// Pressed non-toggle buttons fill from light gray instead of the fill color.
					if (b.getModel().isPressed() && !(c instanceof JToggleButton))
					{
						fillc = Color.LIGHT_GRAY;
						filld = this.fill_darker != null ? this.fill_darker : fillc.darker().darker().darker();
					}
					
					// Checked after the pressed state, so selection wins; it also switches the
					// outline to a blue.
					if (b.getModel().isSelected())
					{
						fillc = LAFConstants.BACKGROUND;
						filld = LAFConstants.BACKGROUND;
						bordercolor = new Color(0x46, 0x82, 0xb4);
					}
					
					if (c instanceof JToggleButton)
					{
						// An optional corner color comes from a client property, and the cast
						// requires it to be a Color.
						Object o = ((JToggleButton)c).getClientProperty("Romexis.Color.Corner"); 
						if (o != null)
						{
							cornercolor = (Color)o;
						}
					}
				}
				
				enabled = c.isEnabled();
			}
				
			if (enabled)
			{
				// Vertical gradient from fillc at the top to filld at height - 1.
				GradientPaint gp = new GradientPaint(0, 0, fillc, 0, height - 1, filld);
				g2.setPaint(gp);
			}
			else
			{
				// Paint disabled
				if (c instanceof AbstractButton)
				{
					g2.setColor(new Color(0xee, 0xee, 0xee));
					bordercolor = new Color(0xaf, 0xaf, 0xaf);
				}
			}
			
			// width - 1 and height - 1 keep the fill on the same rectangle that the outline is
			// stroked on.
			g2.fillRoundRect(x, y, width - 1, height - 1, radius, radius);

			g2.setPaint(oldp);

			// Paints a rounded square of side height - 1 at the left, then squares off its right
			// side from x + 4 with a plain rectangle.
			if (cornercolor != null)
			{
				g2.setColor(cornercolor);
				
				// Paint Frame Border corner
				g2.fillRoundRect(x, y, height - 1, height - 1, radius, radius);
				
				// Fill in the "round" part
				g2.fillRect(x + 4, y, height - 1 - 4, height - 1);
			}

			
			// flag prevents re-entry while the button paints itself
			if (c instanceof AbstractButton)
			{
				// The button is painted over the fresh background; its own painting reaches this
				// border again, which returns early because of the flag.
				loop = true;
				c.paint(g);
				loop = false;
			}
		}

		// The fill is ignored here; the gradient runs from color to fill_darker, or to
		// color.darker() when there is none.
		if (horizontal_fade)
		{
			// Draw the outer rectangle with fade
			GradientPaint gp = new GradientPaint(0, 0, color, width - 1, 0, fill_darker != null ? fill_darker : color.darker());
			g2.setPaint(gp);
			
			g2.setStroke(new BasicStroke(stroke));
			g2.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
			
			// Restores the stroke and paint saved at the start.
			g2.setStroke(old);
			g2.setPaint(oldp);			
		}
		else
		{
			// Draw the outer rectangle
			g2.setStroke(new BasicStroke(stroke));
			
			// bordercolor may have been replaced by the selected or disabled colors above.
			g2.setColor(bordercolor);
			g2.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
			
			g2.setStroke(old);
		}
	}
}
