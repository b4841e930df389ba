/*
 * Paints a login badge: the first paint loads a frame image and a login image, and each paint
 * draws both scaled to the panel width before the superclass paints.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;
import belsatec.uikit.UITools;

public class LoginAnimatedPanel extends AnimatedPanel {

	ImageIcon	pg;
	Image		pg_frame;
	Image		pg_dude1;
	
	public LoginAnimatedPanel(int maxframes) {
		super(maxframes);
		
	}
	
	//################################################################
	// Paints the frame and the login image scaled to the panel width
	//################################################################
	public void paintComponent(Graphics g) {
		
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            if (pg == null) {
            		// The images are loaded once and kept in fields; pg being non-null marks them
            		// as loaded.
            		pg  		    = ResApp.loadIcon("module_button_frame_110.png");
            		pg_frame		= pg.getImage();
                
            		pg_dude1	    =  ResApp.loadIcon("login_100.png").getImage();
            }
            
        	Dimension curd = getSize();
        	// The scale is the panel width over 160, or over 200 in small-Y mode; a 320-wide panel
        	// draws the images at twice their size, or 1.6 times in small-Y mode.
        	double scalex = (double)curd.width/160.0;
        	if(UITools.isInSmallYMode())
        		scalex = (double)curd.width/200.0;
        	
        	// In black mode the frame is skipped and only the login image is drawn, inset by 5
        	// pixels.
        	if(!FadeBoxPanel.m_BlackMode) 
        		g.drawImage(pg_frame, offset_x, offset_y, (int)(pg_frame.getWidth(null)*scalex), (int)(pg_frame.getHeight(null)*scalex), null);
        	
        	if(m_HeiluFrame>0)  
        		g.drawImage(pg_dude1, offset_x+5, offset_y+5, (int)(pg_dude1.getWidth(null)*scalex), (int)(pg_dude1.getHeight(null)*scalex), null);
        	else 
        		g.drawImage(pg_dude1, offset_x+5, offset_y+5, (int)(pg_dude1.getWidth(null)*scalex), (int)(pg_dude1.getHeight(null)*scalex), null);

        	
    		
		super.paintComponent(g);
	}

	
}
