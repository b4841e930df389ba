/*
 * Shows a vertical pair of arrow buttons that step the numeric value of an RxTextField up or down
 * by a fixed increment, and can clamp the result to the field's min and max. A click runs the step
 * action once. Holding the left button starts a 500 ms timer, and when it fires, a 200 ms
 * repeating timer keeps calling the same action until the mouse is released, leaves the button,
 * focus is lost, a step throws, or the field stops showing. Both buttons share one mouse listener,
 * one focus listener, m_ActionToCall and the two timer fields. The mouse wheel over the field also
 * steps the value, rounded to two decimals.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.ResBase;
import belsatec.uikit.RxTextField;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class IncrementPanel extends JPanel
{
	/**
	 * Icons are loaded once per class. The 9 set is used when m_Small is true and the 11 set
	 * otherwise, and the _s variants serve as the selected and pressed icons.
	 */
	static Icon iup      = ResBase.loadIcon("i_arrow_up_11_primary.png",true);
	static Icon iup_s = ResBase.loadIcon("i_arrow_up_11_selected.png",true);
	static Icon idown    = ResBase.loadIcon("i_arrow_down_11_primary.png",true);
	static Icon idown_s = ResBase.loadIcon("i_arrow_down_11_selected.png",true);
	
	static Icon iup9      = ResBase.loadIcon("i_arrow_up_9_primary.png",true);
	static Icon iup9_s = ResBase.loadIcon("i_arrow_up_9_selected.png",true);
	static Icon idown9    = ResBase.loadIcon("i_arrow_down_9_primary.png",true);
	static Icon idown9_s = ResBase.loadIcon("i_arrow_down_9_selected.png",true);

	
	RxTextField m_Field;
	/**
	 * Step applied per click, per timer tick and per wheel notch; the constructor replaces the
	 * default 1.
	 */
	double m_Inc = 1d;
	
	boolean m_Pressed;
	/**
	 * m_PressTimer repeats m_ActionToCall every 200 ms, and m_InitialPressTimer is the 500 ms
	 * delay before that starts. A new timer is created on each press.
	 */
	Timer m_PressTimer;
	Timer m_InitialPressTimer;
	AbstractAction m_ActionToCall;
	boolean m_Small;
	/**
	 * When true, steps are clamped to the field's min and max values.
	 */
	boolean m_CheckValues;
	
	JButton m_Up;
	JButton m_Down;
	
	/**
	 * Defaults to the large icons with no clamping.
	 */
	public IncrementPanel(final RxTextField t, double inc)
	{
		this(t, inc, false);
	}
	
	public IncrementPanel(final RxTextField t, double inc, boolean small)
	{
		this(t, inc, small, false);
	}
	
	public IncrementPanel(final RxTextField t, double inc, boolean small, boolean checkValues)
	{
		setOpaque(false);
		m_Field = t;
		m_Inc = inc;
		m_Small = small;

		m_CheckValues = checkValues;
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		final AbstractAction aup = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				try 
				{
					// If the field yields no value, the step does nothing. Upward steps clamp only
					// to the maximum: for example, 9.5 with inc 1 and max 10 gives 10.5, which
					// becomes 10. postActionEvent then notifies the field's action listeners.
					Double d = m_Field.getDoubleValue();
					if (d != null)
					{
						d += m_Inc;
						if (m_CheckValues == true && d > m_Field.getMaxValueD())
							d = m_Field.getMaxValueD();
						m_Field.setDoubleValue(d);
						m_Field.postActionEvent();
					}
				}
				catch (Exception e)
				{
					// Both timers are stopped on any failure, so a failing step is not repeated
					// while the button is held.
					RxLogWriter.LOG.catching(e);
					if (m_InitialPressTimer != null)
						m_InitialPressTimer.stop();
					if (m_PressTimer != null)
						m_PressTimer.stop();
				}
			}
		};
		

		final AbstractAction adown = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				try 
				{
					Double d = m_Field.getDoubleValue();
					if (d != null)
					{
						// Downward steps clamp only to the minimum.
						d -= m_Inc;
						if (m_CheckValues == true && d < m_Field.getMinValueD())
							d = m_Field.getMinValueD();
						m_Field.setDoubleValue(d);
						m_Field.postActionEvent();
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
					if (m_InitialPressTimer != null)
						m_InitialPressTimer.stop();
					if (m_PressTimer != null)
						m_PressTimer.stop();

				}
			}
		};

		final JButton up = new JButton(aup);
		up.setIcon(m_Small==true?iup9:iup);
		up.setSelectedIcon(m_Small==true?iup9_s:iup_s);
		up.setPressedIcon(m_Small==true?iup9_s:iup_s);
		up.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		
		final AbstractAction initialTimerExpired = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// Stops the repeat if the field is no longer on screen while the button is held.
				if (m_Field.isShowing() == false)
				{
					m_InitialPressTimer.stop();
					m_PressTimer.stop();
					return;
				}
				m_InitialPressTimer.stop();
				// Swing timers repeat by default, so this one keeps firing every 200 ms until one
				// of the listeners stops it.
				m_PressTimer = new Timer(200, m_ActionToCall);
				m_PressTimer.start();
			}
		};
		
		final MouseAdapter mouseTimer = new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
				// Only a left press on an enabled button starts the delay. The button's own action
				// still fires on release as a normal click, and these timers only add repeats
				// while it is held.
				if (SwingUtilities.isLeftMouseButton(e) && ((JButton) e.getSource()).isEnabled()){
					if (e.getSource().equals(up))
						m_ActionToCall = aup;
					else
						m_ActionToCall = adown;
					m_Pressed = true;
					m_InitialPressTimer = new Timer(500, initialTimerExpired);
					m_InitialPressTimer.start();
				}
			};

			// Release and mouse exit both stop the two timers, each in its own guarded try, so one
			// failure does not keep the other running.
			public void mouseReleased(MouseEvent e) {
				{
					m_Pressed = false;
					try {
						if (m_PressTimer != null)
							m_PressTimer.stop();
					}
					catch (Exception e2){}
					try {
						if (m_InitialPressTimer != null)
							m_InitialPressTimer.stop();
					}
					catch (Exception e2){}
				}
			};
			
			public void mouseExited(MouseEvent e) 
			{
				{
					m_Pressed = false;
					try {
						if (m_PressTimer != null)
						m_PressTimer.stop();
					}
					catch (Exception e2){}
					try {
						if (m_InitialPressTimer != null)
						m_InitialPressTimer.stop();
					}
					catch (Exception e2){}
				}
			};
		};

		
		up.addMouseListener(mouseTimer);
		// Both buttons get the up icon's size as their fixed minimum, preferred and maximum size.
		int w = m_Small==true?iup9.getIconWidth():iup.getIconWidth();
		int h = m_Small==true?iup9.getIconHeight():iup.getIconHeight();
		up.setMinimumSize(new Dimension(w, h));
		up.setPreferredSize(new Dimension(w, h));
		up.setMaximumSize(new Dimension(w, h));
		final JButton down = new JButton(adown);

		down.setIcon(m_Small==true?idown9:idown);
		down.setSelectedIcon(m_Small==true?idown9_s:idown_s);
		down.setPressedIcon(m_Small==true?idown9_s:idown_s);
		down.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		down.setMinimumSize(new Dimension(w, h));
		down.setPreferredSize(new Dimension(w, h));
		down.setMaximumSize(new Dimension(w, h));
		down.addMouseListener(mouseTimer);
		
		// The small variant puts a 1 px strut above the buttons, and the large one puts a 2 px gap
		// between them.
		if (m_Small)
			add(Box.createVerticalStrut(1));
			
		add(up);
		if (!m_Small)
			add(Box.createVerticalStrut(2));
		add(down);
		
		FocusListener fl = new FocusListener(){
			public void focusGained(FocusEvent fe){
				
			};
			public void focusLost(FocusEvent fe){
				m_Pressed = false;
				try {
					if (m_PressTimer != null)
					m_PressTimer.stop();
				}
				catch (Exception e2){}
				try {
					if (m_InitialPressTimer != null)
					m_InitialPressTimer.stop();
				}
				catch (Exception e2){}
			}
		};
		up.addFocusListener(fl);
		down.addFocusListener(fl);
		// Both branches set the same size, w+2 by 2h+2. For example, an icon of 10 by 8 gives 12
		// by 18, with the extra width matching the 1 px left and right empty border.
		if (m_Small)
		{
			this.setMinimumSize(new Dimension(w+2, h*2+2));
			this.setPreferredSize(new Dimension(w+2, h*2+2));
			this.setMaximumSize(new Dimension(w+2, h*2+2));
		}
		else
		{
			this.setMinimumSize(new Dimension(w+2, h*2+2));
			this.setPreferredSize(new Dimension(w+2, h*2+2));
			this.setMaximumSize(new Dimension(w+2, h*2+2));			
		}

		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		up.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		down.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		up.setOpaque(false);
		down.setOpaque(false);
		
		setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));

		// getUnitsToScroll is the scroll amount times the wheel rotation, so units/amount recovers
		// the notch count. It is negated so that rolling away from the user raises the value:
		// amount 3 and units -3 give changeUnit 1, which adds one m_Inc. Rounding turns 0.1+0.2,
		// which is 0.30000000000000004, into 0.3. This path clamps to both ends, and an empty
		// field value throws on unboxing, which is caught and logged at debug level.
		m_Field.addMouseWheelListener (new MouseWheelListener () {
			@Override
			public void mouseWheelMoved (MouseWheelEvent event)
			{
				try
				{
					if (m_Field.isEditable ())
					{
						int amount = event.getScrollAmount ();
						int units = event.getUnitsToScroll ();
						int changeUnit = - (units / amount);
						double origValue = m_Field.getDoubleValue ();
						double newValue = origValue + m_Inc * changeUnit;
						// Deal with floating-point arithmetic errors
						newValue = ((double) Math.round (newValue * 100.0)) / 100.0;
						if (m_CheckValues)
						{
							if (newValue < m_Field.getMinValueD ())
								newValue = m_Field.getMinValueD ();
							if (newValue > m_Field.getMaxValueD ())
								newValue = m_Field.getMaxValueD ();
						}
						m_Field.setDoubleValue (newValue);
						if (! m_Field.hasFocus ())
							m_Field.requestFocusInWindow();
					}
				}
				catch (Exception exc)
				{
					RxLogWriter.LOG.debug ("Failed to update units with mouse scroll: " + exc.getMessage ());
				}
			}
		});
		
		m_Up = up;
		m_Down = down;
	}

	/**
	 * Disabling also makes the field read-only, and enabling makes it editable again.
	 */
	@Override
	public void setEnabled (boolean enabled){
        super.setEnabled (enabled);
        m_Up.setEnabled (enabled);
        m_Down.setEnabled (enabled);
        m_Field.setEnabled (enabled);
        m_Field.setEditable (enabled);
    }
	
	/**
	 * Toggles the panel and both buttons, but changes only the field's editability and leaves its
	 * enabled state unchanged.
	 */
	public void setEditable (boolean editable){
		super.setEnabled (editable);
        m_Up.setEnabled (editable);
        m_Down.setEnabled (editable);
        m_Field.setEditable (editable);
	}
}
