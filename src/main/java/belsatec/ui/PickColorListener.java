/*
 * Lets the user pick a colour from the image under the mouse on a component, and draws a
 * translucent ring at the cursor while doing so. Mouse events update the cursor position and a
 * state of 0 (hidden), 1 (single ring) or 2 (pressed, double ring), then trigger a repaint. The
 * paint listener registered with the image control handler draws from that state. On a press, when
 * an action listener and an image view are set, the screen point is mapped through the view's
 * offset and zoom into image pixels. The pixel's colour is then posted as a PICKCOLOR_SELECTED
 * event. The constructor sets up the same listeners, cursor and state as register, and unregister
 * removes them.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;

public class PickColorListener extends ImgListener{
  
	// location of mouse cursor
	private int m_MousePressedX = -1;
	private int m_MousePressedY = -1;
	/**
	 * These hold component pixel positions, which the paint listener converts to image
	 * coordinates; they are -1 before any mouse event.
	 */
	private int m_MouseMovedX = -1;
	private int m_MouseMovedY = -1;
	private ActionListener m_Listener;
	private Component  m_Component;
	
	/**
	 * The ActionEvent ids that this class sends to its listener.
	 */
	public final static int PICKCOLOR_SELECTED = 1;
	public final static int PICKCOLOR_DESELECTED = 2;
	
	/**
	 * The scale passed to imageContolScale multiplies DOT_SIZE; for example, a scale of 2 gives a
	 * ring of 20.
	 */
	private double m_ImageScale = 1.0;
	private double DOT_SIZE = 10.0;
	
	/**
	 * 0 draws nothing, 1 draws a single ring and 2 draws a pressed double ring; mouse events
	 * switch between them.
	 */
	private int m_State = 0;
	private Color color = Color.BLUE;
	private  IImageControlPaintListener m_PaintListener;
	private ImageView m_ImageView;
	private Cursor m_DrawingCursor;
	private ImageControlHandler m_ImageControlHandler;

	public PickColorListener (Component cmp , ImageView imageView, Cursor drawingCursor, ImageControlHandler imageControlHandler) {
		
		m_ImageView = imageView;
		m_DrawingCursor = drawingCursor;
		m_ImageControlHandler = imageControlHandler;
		
		m_Component = cmp;

		m_Component.addMouseMotionListener (this);
		m_Component.addMouseListener (this);
		m_Component.setCursor ( m_DrawingCursor );

		RxLogWriter.LOG.debug ( "PickColorListener::PickColorListener()" );
		 
		m_PaintListener = new IImageControlPaintListener () {
			
			@Override
			public void imageContolPaint (ImageControlPaintData g) {
				if (m_State > 0 && g.g != null &&  m_ImageView != null) {

					Graphics2D g2d;

					g2d = g.g;

					Point offset = m_ImageView.getOffset();
					double zoomFactor = m_ImageView.getZoomFactor();
					
					// Example: with an offset of (50,20), a zoom of 2 and the mouse at (150,120),
					// the ring is drawn at image point (50,50). The int cast truncates.
					int x2 = (int) ((m_MouseMovedX - offset.x) / zoomFactor);
					int y2 = (int) ((m_MouseMovedY - offset.y) / zoomFactor);
					
					Composite old = g2d.getComposite ();
					Point2D aP1 = new Point2D.Double(x2, y2);
					
					double size = m_ImageScale * DOT_SIZE; 
					// Half the diameter, so the oval's bounding box is centred on the point. For
					// example, a size of 10 puts its corner 5 pixels up and to the left.
					int s = (int) (m_ImageScale * DOT_SIZE / 2.0);
					
					g2d.setColor ( color );
					// Rings are drawn at 80% opacity over the image, and the earlier composite is
					// restored afterwards so later painters are not affected.
					g2d.setComposite (AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
					g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			 		
					switch ( m_State ) {

					case 1:
						g2d.drawOval(	x2 - s , y2 - s ,(int) size, (int) size );
						break;
					case 2:
						g2d.drawOval(	x2 - s , y2 - s ,(int) size, (int) size );
						// The pressed state adds an outer ring of twice the diameter around the
						// same centre. The cast applies to size before it is doubled.
						g2d.drawOval(	(int) (x2 - size) , (int) (y2 - size) , (int) size * 2, (int) size * 2 );
						break;
					}
					
					g2d.setComposite ( old );
				}
				
			}
		
			@Override
			public void imageContolScale (double scale) {
				
				m_ImageScale  = scale ;
			}
		};
		
		if (m_ImageControlHandler != null) m_ImageControlHandler.registerPaintListener (m_PaintListener, 1);
		m_State = 1;
		
	}

	public void register() {
		
		RxLogWriter.LOG.debug ( "PickColorListener::register()" );
		m_Component.addMouseMotionListener (this);
		m_Component.addMouseListener (this);
		m_Component.setCursor ( m_DrawingCursor );
		if (m_ImageControlHandler != null) {
			
			RxLogWriter.LOG.debug ( "PickColorListener::registerPaintListener()" );
			m_ImageControlHandler.registerPaintListener (m_PaintListener, 1);
		}
		m_State = 1;
	}
	
	public void unregister() {
		
		RxLogWriter.LOG.debug ( "PickColorListener::unregister()" );
		m_Component.removeMouseMotionListener (this);
		m_Component.removeMouseListener (this);
		m_Component.setCursor( Cursor.getDefaultCursor() );
		if (m_ImageControlHandler != null) {
			RxLogWriter.LOG.debug ( "PickColorListener::unregisterPaintListener()" );
			m_ImageControlHandler.unregisterPaintListener (m_PaintListener);
		}
	}
	
	
	/**
	 *	get to off state
	 *
	 */
	public void setToOff( ) {
	
		RxLogWriter.LOG.debug ( "PickColorListener::setToOff()" );	
		
		// The event is delivered later on the event dispatch thread. The listener is checked again
		// inside run, since it may have been cleared in the meantime.
		if ( m_Listener != null ) {

			final ActionEvent action;

			action = new ActionEvent ( this, PICKCOLOR_DESELECTED, null);

			SwingUtilities.invokeLater (new Runnable() {

				@Override
				public void run() {

					if ( m_Listener != null ) {
						m_Listener.actionPerformed (action);
					}
				}
			});
		}
	}
	
	/**
	 *	Set listener
	 *
	 */
	public void setListener( ActionListener l ) { m_Listener = l; }
	

	@Override
	public void mousePressed (MouseEvent e) {
		
		int x = e.getX ();
		int y = e.getY ();

		m_MousePressedX = x;
		m_MousePressedY = y;
		m_MouseMovedX = x;
		m_MouseMovedY = y;

		// Picking happens only when both an action listener and an image view are set; otherwise a
		// press only moves the ring.
		if( m_Listener != null &&  m_ImageView != null) { 

			m_State = 2;
		
			Point offset = m_ImageView.getOffset();
			double zoomFactor = m_ImageView.getZoomFactor();

			int x2 = (int) ((e.getX() - offset.x) / zoomFactor);
			int y2 = (int) ((e.getY() - offset.y) / zoomFactor);
			if (m_ImageView != null && m_ImageView.getViewImage() != null) {
				final BufferedImage img = m_ImageView.getViewImage ().getImage ();
				// Coordinates must fall between 0 and width-1 and between 0 and height-1. A click
				// outside the image sends no event.
				if (img != null && x2 > -1 && x2 < img.getWidth() && y2 > -1 && y2 < img.getHeight()) {
					
					Color c = new Color(img.getRGB (x2, y2));
					
					RxLogWriter.LOG.debug("RGB IMAGE PICK COLOR: " + c.getRed()+","+c.getGreen()+","+c.getBlue());

					final ActionEvent action;
	
					// The ActionEvent has no command string, and the packed RGB value is carried
					// in its modifiers field.
					action = new ActionEvent (this, PICKCOLOR_SELECTED, null, c.getRGB());
	
					SwingUtilities.invokeLater (new Runnable() {
	
						@Override public void run() { m_Listener.actionPerformed (action); } });
				}
			
				// The picking cursor is dropped after any press on a loaded view image, even when
				// the press fell outside the image.
				m_Component.setCursor( Cursor.getDefaultCursor() );
			}
		}

		
		updateComponent();
	}

	@Override
	public void mouseReleased (MouseEvent e) {

		m_State = 1;
		
		updateComponent();
	
	}

	@Override
	public void mouseMoved (MouseEvent e) {

		int x = e.getX ();
		int y = e.getY ();

		m_MouseMovedX = x;
		m_MouseMovedY = y;
		
		m_State  = 1;
		
		updateComponent();
	}

	@Override
	public void mouseEntered (MouseEvent e) {

		int x = e.getX ();
		int y = e.getY ();

		m_MouseMovedX = x;
		m_MouseMovedY = y;
		
		m_State  = 1;
	
		updateComponent();
	}

	@Override
	public void mouseExited (MouseEvent e) {

		int x = e.getX ();
		int y = e.getY ();

		// State 0 makes the paint listener draw nothing while the mouse is outside the component.
		m_MouseMovedX = 0;
		m_MouseMovedY = 0;
		
		m_State  = 0;
		
		updateComponent();
	
	}

	private void updateComponent() {
		
		if (m_Component != null) {
			m_Component.repaint();
		}
		
	}
}
