/*
 * Shows a default TeethHolder with only the tooth at position 6 visible, together with its
 * TeethHolderController, in a dark 1600 by 1024 panel. main packs and shows the frame before
 * building the holder, so the holder can be placed using the panel's laid-out size. The panel
 * draws whatever its public th and controller fields hold on each paint. A paint before they are
 * assigned shows only the background and the FPS text.
 */
package renvitec.smiledesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;

import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.ui.ColorSelectionStripe;

/**
 * test program showing a TeethHolder with its controller in a frame
 */
public class TeethHolderControllerSliderTest {
	
    /**
     * Paints the holder and then the controller over the background, both with the panel bounds
     * and a factor of 1. It then draws a line of text starting "FPS: " at (20, 50) in 24-point
     * type.
     */
    static class DrawPanel extends JPanel {
        public long lastTime;
		public TeethHolder th;
		public TeethHolderController controller;
		private long frameCount = 0;

		public DrawPanel()
		{		
		}
		
		public void paint(Graphics g) {
			lastTime = System.nanoTime();
			frameCount ++;
	        super.paint(g);
	        
	        
	        if (th != null)
	        	th.draw((Graphics2D)g, getBounds(), 1);

	        if (controller != null)
	        	controller.draw((Graphics2D)g, getBounds(), 1);

	        if (lastTime != 0) {
				g.setFont(g.getFont().deriveFont( 24f ));
	        	long timeNow = System.nanoTime();
	        	double fps = 1000000 * (timeNow - lastTime);
	        	lastTime = timeNow;
	        	String fpsText = new String("FPS: " + fps);
	        	g.drawString(fpsText, 20, 50);
	        }
	        else {
	        	lastTime = System.nanoTime();
	        	
	        }
		}
	}

	public static void main(String[] args) {

		final DrawPanel panel = new DrawPanel();
        panel.setBackground(Color.DARK_GRAY);
        panel.setMinimumSize(new Dimension(1600, 1024));
        panel.setPreferredSize(new Dimension(1600, 1024));
        panel.setSize(new Dimension(1600, 2024));

		JSlider sliderScale = new JSlider();
		JSlider sliderRotate = new JSlider();
		JSlider sliderB = new JSlider();
		JSlider sliderC = new JSlider();
		JPanel sliderPanel = new JPanel();
        sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));
        sliderPanel.add(sliderB);
    	
		
    	JFrame frame = new JFrame( "TeethHolder test" );
    	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
    	frame.getContentPane().add(panel, BorderLayout.CENTER);	    	
    	
    	frame.pack();
    	frame.setVisible(true);        
    	
    	TeethHolder th;

    	th = new TeethHolder(null);
    	th.createDefaultList(0);
    	// Uses the panel size after pack; at its preferred 1600 by 1024 this puts the holder at
    	// (800, 512).
    	th.setLocation(new Point2D.Double(panel.getWidth()/2,panel.getHeight()/2));
    	th.setSelected( true );
    	th.setAnnotations(true);
    	th.setSimTransparency( 100 );
    	th.setTransparency( 0 );
    	
        ColorSelectionStripe.ColorItem[] shades = ColorSelectionStripe.createColorSet();
    	th.setTeethShade(shades[0].color, shades[0].title);

    	
      	// Hides every tooth except position 6; the cast assumes each IControl in the holder is a
      	// Tooth.
      	for( IControl c : th.getTeeth() )	{
      		Tooth t = (Tooth)c;     		
	    	if( t.getPosition() < 6 || t.getPosition() > 6 ) {
	    		t.setVisible( false );
	    		continue;
	    	}
	    	else {
	    		t.setVisible( true );
	    	}
      	}    		
    	
    	// Holder and controller reference each other, and the panel gets both so its paint method
    	// can draw them; selecting and scaling the controller come after that wiring.
    	TeethHolderController controller = new TeethHolderController(panel, th);
    	th.setContoller( controller );
    	
    	panel.th = th;
    	panel.controller = controller;
    	
    	th.setVisible( true );    
    	
    	controller.setSelected( true );    	
    	controller.scale(2.0);    	    	
    	
	}
}
