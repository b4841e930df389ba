/*
 * Draws a fixed 500 by 100 message balloon: a white rounded frame, a large centred first line and
 * an optional smaller second line, all blended with the current transparency. startAnimation fades
 * it in, holds it and fades it out using two Swing timers whose listeners are built by
 * createActions. createGUI must run before startAnimation, since otherwise the timers have no
 * listener and the transparency never changes. A single ActionListener gets an event when the fade
 * starts and when it ends.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class BaloonFadingPanel extends JComponent 
{

	private static final long serialVersionUID = 8015805854652991286L;

	/**
	 * Alpha used when painting; fade steps can push it slightly outside 0 to 1, and paint clamps
	 * it.
	 */
	public float transparency = 1;
	public String string = "";
	public String string2 = "";

	private Timer m_TimerFadeOut;
	private Timer m_TimerFadeIn;

	private ActionListener actionFadeIn;
	private ActionListener actionFadeOut;
	private ActionListener  m_Listener; 

	private JComponent m_Component;
	
	static final boolean DEBUG = false;
	
	public static final int ANIMATION_EVENT_START = 1; 
	public static final int ANIMATION_EVENT_END = 2; 

	
	public BaloonFadingPanel (String s1, String s2) {
	
		this.string = s1;
		this.string2 = s2;
	}

	/**
	 * Also builds the fade listeners, so this call is what makes startAnimation actually fade.
	 */
	public void createGUI() {
		
		Dimension s = new Dimension(500, 100);
		setPreferredSize(s);
		setSize(s);
		setMinimumSize(s);
		setMaximumSize(s);
		
		setForeground(Color.WHITE);
		
		createActions();
		
	}
	
	public void paint(Graphics g) {

			Graphics2D g2d = (Graphics2D) g;

			// The incoming composite is saved so that it can be restored after drawing with
			// partial alpha.
			Composite c = g2d.getComposite(); 


			// setup a common default set of rendering hints
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);



			// Clamps to 0 to 1 because AlphaComposite rejects alpha values outside that range.
			float t = (transparency > 1f ? 1f : (transparency < 0f ? 0 : transparency)); 

			// set composite component
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,t));




			// set-up font and colors
			Font f1 = g2d.getFont().deriveFont(Font.PLAIN, 24);
			Font f2 = g2d.getFont().deriveFont(Font.PLAIN, 18);
			g2d.setFont(f1);

			// draw white rounded frame
			int w = getWidth();
			int h = getHeight();
			
			g2d.setStroke(new BasicStroke(5f));
			
			g2d.setColor(new Color(255, 255,255));
			// The frame is inset by 10 pixels with a 5 pixel stroke, so its right and bottom edges
			// land 5 pixels inside the component.
			g2d.drawRoundRect(10, 10, w - 15, h - 15, 30, 30);


			FontMetrics fm = g2d.getFontMetrics(f1);
			Rectangle2D rect = fm.getStringBounds(string, g2d);

			FontMetrics fm2 = g2d.getFontMetrics(f2);
			Rectangle2D rect2 = new Rectangle2D.Double();
			
			// With no second line rect2 stays an empty rectangle, so the vertical shift below
			// becomes zero.
			if(string2!=null) rect2 = fm2.getStringBounds(string2, g2d);
			

			float x	= (float)((getWidth() / 2f) - rect.getWidth() / 2);
			
			// Puts the first baseline so the main text is vertically centred, then raises it by
			// half the second line's height so both lines sit around the middle.
			float y	= (float) ((getHeight() / 2f) - rect.getHeight() / 2 + fm.getAscent() - rect2.getHeight() / 2);

			g2d.drawString(string, x, y);
			
			getBounds();
			if(string2!=null){
				
				g2d.setFont(f2);
				// The second line reuses the first line's x, so it starts under the first line
				// rather than being centred on its own.
				g2d.drawString(string2, x,y+10+fm2.getAscent());
			}

			g2d.setComposite(c);
	}

	public void paintTest(Graphics g) {

		Graphics2D g2d = (Graphics2D) g;
		

		g2d.setColor(Color.RED);
		// draw red rounded frame
		g2d.setStroke(new BasicStroke(5f));

		
		int w = getWidth();
		int h = getHeight();

		g2d.drawRoundRect(10, 10, w, h, 10, 10);

		getBounds();
	}
	
	/**
	 * Each call builds fresh timers; the fade itself starts on the event thread through
	 * invokeLater.
	 */
	public void startAnimation() {
		
		setVisible(true);
		transparency = 0f;
		// fade in starts after 100ms, fade out after 3000ms,
		// both stepping every 50ms

		this.m_TimerFadeOut = new Timer(100, actionFadeOut);
		// The 3000 ms initial delay is the hold time: fade-out starts about three seconds after
		// the fade-in finishes, then steps every 50 ms.
		this.m_TimerFadeOut.setInitialDelay(3000);
		this.m_TimerFadeOut.setDelay(50);
		this.m_TimerFadeOut.setRepeats(true);
		
		this.m_TimerFadeIn = new Timer(100, actionFadeIn);
		this.m_TimerFadeIn.setInitialDelay(100);
		this.m_TimerFadeIn.setDelay(50);
		
		
		this.m_TimerFadeIn.setRepeats(true);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		
		transparency = 0f;
		BaloonFadingPanel.this.setVisible(true);
		m_TimerFadeIn.start();
		notifyListener(BaloonFadingPanel.ANIMATION_EVENT_START, "Start");
			}
		});
		
	}
	
	public void createActions(){
		

		actionFadeIn = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				float tt = transparency;

				// From 0, fourteen steps of 0.075 reach 1.05, about 0.7 s at 50 ms per step;
				// passing 1 stops the fade-in and starts the fade-out timer.
				tt = tt + 0.075f;

				if (tt > 1) {
					if (m_TimerFadeIn != null) {
						m_TimerFadeIn.stop();
					}
					if (m_TimerFadeOut != null){
						transparency = 1f;
						m_TimerFadeOut.start();
					}
				}

				transparency = tt;

				repaint();
				
				// The component given to setComponent, if any, is repainted on each alpha step
				// too.
				if(m_Component!=null) m_Component.repaint();
				
			}
		};

		// create fade out action
		actionFadeOut = new ActionListener() {
			public void actionPerformed(ActionEvent e) {


				float tt = transparency;
				
				tt = tt - 0.05f;

				// Stops once alpha falls below 0.01, about 21 steps of 0.05 from 1.05, and sends
				// the end event; the panel itself stays visible.
				if (tt < 0.01) {
					if(m_TimerFadeOut!=null){
					m_TimerFadeOut.stop();
					}
					notifyListener(BaloonFadingPanel.ANIMATION_EVENT_END, "Done");
					
				}
				transparency = tt;


				repaint();
				if(m_Component!=null) m_Component.repaint();
			}
		};

	}	
	protected void notifyListener (final int eventID, final String eventName) {
		
		if (m_Listener != null) {
			
			// The listener is checked again inside the runnable because it may be replaced or
			// cleared before the queued call runs.
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					
					 if (m_Listener != null) {
						 
						 m_Listener.actionPerformed(new ActionEvent(
																	this, 
																	eventID, 
																	eventName));

					 }
				}
			});
		}
		
	}
	
	public void setListener (ActionListener listener) { m_Listener = listener; } 
	
	public void setComponent(JComponent comp){
		
		m_Component = comp;
	}
	
	public void stopAnimation(){
		
		// Both timers are stopped before hiding so that no later tick repaints or fires the end
		// event.
		if(m_TimerFadeIn !=null) m_TimerFadeIn.stop();
		if(m_TimerFadeOut !=null) m_TimerFadeOut.stop();
	
		setVisible(false);
	}

	/**
	 * set offset positions for animation panel (currently ignored)
	 * @param offset_x the offset in x
	 * @param offset_y the offset in y
	 */
	public void setOffsets(int offset_x, int offset_y) {

	}

	
}
