/*
 * Keeps a transparent, vertically box-laid-out panel sized by one square rigid filler, and while
 * it is visible a Swing timer swings a frame counter back and forth between 0 and the frame
 * maximum, repainting on each tick. setVisible(true) creates and starts the timer;
 * setVisible(false) stops and discards it.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.Timer;

import belsatec.uikit.UITools;

@SuppressWarnings("serial")
public class AnimatedPanel extends JPanel 
{

	/**
	 * With a maximum of one frame or fewer, setVisible never starts a timer, so nothing animates.
	 */
	int m_MaxFrames = 1;

	// animation timer
	Timer m_HeiluTimer;
	
	// HeiluFrame animation support
	protected int m_HeiluFrame = 0;
	boolean m_HeiluDir = true;
	
	public float m_FadePercent = 0.7f; 

	Component filler;
	
	public int offset_x = 45;
	public int offset_y = 35;
	
	public AnimatedPanel(int maxframes) {
		
		m_MaxFrames = maxframes;
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setOpaque(false);
		
		Dimension d = new Dimension (135, 135); 
		
		filler = Box.createRigidArea(d);
		add(filler);
		
		// Black mode is checked after small-Y mode, so its offsets win when both apply.
		if (UITools.isInSmallYMode()) {
			offset_x = 39;
			offset_y = 29;
		}
		// be sure that animation is displayed 
		// inside the fadebox
		if (FadeBoxPanel.m_BlackMode)
		{
			offset_x = 20;
			offset_y = 20;
		}
	}
	
	/**
	 * All three sizes are set so BoxLayout keeps the filler exactly d by d; revalidate makes the
	 * new size take effect.
	 */
	public void setFillerSize(int d) {
		
		Dimension dim = new Dimension(d, d);
		filler.setMinimumSize(dim);
		filler.setPreferredSize(dim);
		filler.setMaximumSize(dim);
		
		this.revalidate();
	}
	
	public void setVisible(boolean flag) {
		
		super.setVisible(flag);
		
		if (flag) {
			// start animation if it is not running
			
			if (m_HeiluTimer == null && m_MaxFrames > 1) {
				m_HeiluFrame = 0;
				// create animation timer
				m_HeiluTimer = new Timer (10*1000, new ActionListener() {
					public void actionPerformed(ActionEvent ae) {

						// The constructor's 10 s delay is only the wait before the first tick;
						// every later tick comes after 40 ms.
						m_HeiluTimer.setDelay(40);

						if (m_HeiluDir) m_HeiluFrame++;
						else            m_HeiluFrame--;

						// Going past an end clamps the frame and flips direction, so with a
						// maximum of 3 the frames run 0,1,2,3,3,2,1,0,0,1, repeating each end
						// frame once.
						if (m_HeiluFrame > m_MaxFrames) {m_HeiluDir = false; m_HeiluFrame = m_MaxFrames;}
						if (m_HeiluFrame < 0)          {m_HeiluDir = true;  m_HeiluFrame=0;}

						if (AnimatedPanel.this.isShowing()) {
							AnimatedPanel.this.repaint();
						}
					}
				});
				m_HeiluTimer.start();
			}
		} else {

			// stop animation 
			if (m_HeiluTimer != null) {
				// Nulling the timer lets the next setVisible(true) build a new one starting at
				// frame 0; the direction flag is not reset.
				m_HeiluTimer.stop();
				m_HeiluTimer = null;
			}
		}
	}
	
	
}
