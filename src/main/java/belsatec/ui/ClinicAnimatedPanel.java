/*
 * Paints an image scaled to the panel width against a 160-pixel base width at the inherited
 * offsets, then lets AnimatedPanel paint over it. Icons are loaded lazily on the first paint,
 * keyed on pg being null.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;

public class ClinicAnimatedPanel extends AnimatedPanel
{	
	ImageIcon pg;
	Image pg_dude1;
	
	public ClinicAnimatedPanel(int maxframes) 
	{
		super(maxframes);
	}

	
	public void paintComponent(Graphics g) 
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
 
		// Both icons are loaded together, so pg_dude1 is set whenever pg is non-null.
		if( pg == null )
		{
			pg= ResApp.loadIcon("module_button_frame_110.png");
			pg_dude1= ResApp.loadIcon("clinic_f01_110.png").getImage();
		}
		
		Dimension curd= this.getSize();
		
		// A panel 80 pixels wide gives scalex 0.5, so the image is drawn at half its natural width
		// and height.
		double scalex= curd.width / 160.0;

		if(  this.m_HeiluFrame > 0 )
		{
			g.drawImage(pg_dude1, this.offset_x, this.offset_y,(int)(pg_dude1.getWidth(null)*scalex),(int)(pg_dude1.getHeight(null)*scalex),null);
		}
		else
		{
			g.drawImage(pg_dude1, this.offset_x, this.offset_y,(int)(pg_dude1.getWidth(null)*scalex),(int)(pg_dude1.getHeight(null)*scalex),null);
		}
		

		// The superclass paints last, so its output lies on top of the image.
		super.paintComponent(g);
	}
}
