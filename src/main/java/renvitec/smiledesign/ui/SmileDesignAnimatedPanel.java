/*
 * Paints an animated module button: a frame image and a smile-design image, both scaled to the
 * panel width and drawn at the inherited offsets, with the base panel's own painting done last.
 * The images are loaded on the first paint and kept in fields for later repaints.
 */
package renvitec.smiledesign.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;
import belsatec.ui.AnimatedPanel;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.UITools;

public class SmileDesignAnimatedPanel extends AnimatedPanel {

	

    /**
     * Null until the first paint; paintComponent uses it as the loaded flag and fills it together
     * with frameImage and dudeImage, so the three are set as one.
     */
    ImageIcon frameIcon;

    Image frameImage;

    Image dudeImage;

    

    public SmileDesignAnimatedPanel( int maxframes )

    {

        super( maxframes );

    }

    

    public void paintComponent( Graphics g )

    {

        Graphics2D g2 = ( Graphics2D ) g;

        g2.setRenderingHint(

        		RenderingHints.KEY_TEXT_ANTIALIASING, 

        		RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g2.setRenderingHint(

        		RenderingHints.KEY_ANTIALIASING,

        		RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setRenderingHint(

        		RenderingHints.KEY_INTERPOLATION,

        		RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        

        

        if ( frameIcon == null )

        {

            frameIcon = ResApp.loadIcon("module_button_frame_110.png");

            frameImage = frameIcon.getImage();

            dudeImage = ResApp.loadIcon("smiledesign_110.png").getImage();

        }

        

        Dimension curd = getSize();

        

        // One factor serves both axes, so images keep their aspect ratio: a panel 80 px wide gives
        // 80 / 160 = 0.5, so a 110 px wide image is drawn 55 px wide; in small-Y mode the divisor
        // is 200, giving 0.4 and 44 px.
        double scalex = ( ( double ) curd.width ) / 160d;

        if ( UITools.isInSmallYMode() )

        	scalex = ( ( double ) curd.width ) / 200d;

        

        // In black mode the frame is left out and only the smile image is painted.
        if ( FadeBoxPanel.m_BlackMode == false )

        {

            Image frame = frameImage;

            g.drawImage(

            		frame, 

            		offset_x, 

            		offset_y,

            		( int ) ( frame.getWidth( null ) * scalex ),

            		( int ) ( frame.getHeight( null ) * scalex ),

            		null );

        }

        

        if ( m_HeiluFrame > 0 )

        {

            g.drawImage(

        		dudeImage, 

        		offset_x, 

        		offset_y,

        		( int ) ( dudeImage.getWidth( null ) * scalex ),

        		( int ) ( dudeImage.getHeight( null ) * scalex ),

        		null );

        }

        else

        {

            g.drawImage(

        		dudeImage, 

        		offset_x, 

        		offset_y,

        		( int ) ( dudeImage.getWidth( null ) * scalex ),

        		( int ) ( dudeImage.getHeight( null ) * scalex ),

        		null );

        }

        

        // Called after the images, so whatever the base panel paints lands over them.
        super.paintComponent( g );

        

        

    }

    

}
