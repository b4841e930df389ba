package torrotor.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

import ralradex.tools.StrTools;

/**
 * Modified version of a JSlider that does not fire events at each intermediary
 * value of the slider, but only once the delay timer has elapsed.
 */
public class SmoothSlider extends JSlider {
	// The delay timer itself
	Timer m_SlideTimer = null;
	JLabel m_Label = null;
	/**
	 * The label shows value*scale in this format, e.g. 5 with scale 0.1 gives "00.5".
	 */
	private NumberFormat m_ValueFormat = new DecimalFormat("00.0");
	private MouseWheelListener m_mouseListener = null;
	private double m_Scale = 1.0;
	private boolean m_UseSmallStrFormat = true;
	private boolean m_UseValueFormat = true;
	private final boolean debug = false;

	public SmoothSlider() {
		super();
		enableMouseWheel();
		// Changes are relayed 500 ms after the last setValue.
		setDelay(500);
	}

	public SmoothSlider(BoundedRangeModel brm) {
		super(brm);
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider(int orientation1, int min, int max, int value) {
		super(orientation1, min, max, value);
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider(int min, int max, int value) {
		super(min, max, value);
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider(int min, int max) {
		super(min, max);
		enableMouseWheel();
		setDelay(500);
	}

	public SmoothSlider(int orientation1) {
		super(orientation1);
		enableMouseWheel();
		setDelay(500);
	}

	public void setLabel(JLabel label) {
		m_Label = label;
		setLabelValue(getValue());
	}

	public void setLabelScale(double val) {
		m_Scale = val;
	}

	/**
	 * Set the delay (in milliseconds) when firing off ChangedEvents
	 *
	 * @param delay delay in milliseconds
	 */
	public void setDelay(int delay) {
		// A zero delay drops the old timer and builds a fresh zero-delay one, so events still pass
		// through a timer.
		if(delay==0) m_SlideTimer = null;
		if (m_SlideTimer == null) {
			m_SlideTimer = new Timer(delay, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireDelayedChange();
				}
			});
			// One event per burst of changes, not one per tick.
			m_SlideTimer.setRepeats(false);
		} else {
			// We have a timer from before, just alter it
			m_SlideTimer.stop();
			m_SlideTimer.setDelay(delay);
		}
	}

	/**
	 * Fire the delayed Change event
	 */
	public void fireDelayedChange() {
		// Calls the JSlider method directly so the override does not restart the timer again.
		super.fireStateChanged();
	}

	public void enableMouseWheel() {
		// Drops the previous listener so repeated calls do not stack steps.
		if(m_mouseListener!=null) super.removeMouseWheelListener(m_mouseListener);
		m_mouseListener = new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				int value = getValue();
				if (mwe.getWheelRotation() > 0) {
					value--;
				} else
					if (mwe.getWheelRotation() < 0) {
						value++;
					}
				// Steps past the limits are ignored rather than clamped.
				if ((value >= getMinimum()) && (value <= getMaximum())) {
					setValue(value);
				}
			}
		};
		super.addMouseWheelListener(m_mouseListener);
	}

	public void disableMouseWheel() {
		removeMouseWheelListener(m_mouseListener);
	}

	/**
	 * If the timer is running, then we are already pending an event fire, so
	 * restart the delay. Without a timer, the change is passed through
	 */
	protected void fireStateChanged() {
		if (m_Label != null && m_ValueFormat != null) {
			setLabelValue(getValue());
		}
		// While a timer exists, an event is relayed only after setValue has started it. Model
		// changes and setValueOnly made while it is idle reach no listener.
		if (m_SlideTimer != null && m_SlideTimer.isRunning()) {
			m_SlideTimer.restart();
		} else {
			if(m_SlideTimer==null) super.fireStateChanged();
		}
	}

	public void addChangeListener(ChangeListener l) {
		// The changeListeners will still listen to ChangeEvents
		// on this slider, and they will be notified when the timer decides to
		// relay change events
		super.addChangeListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		// Removing any listener cancels a pending delayed event for all listeners.
		if (m_SlideTimer != null)
			m_SlideTimer.stop();
		super.removeChangeListener(l);
	}

	public void setLabelValue(int val) {
		if (m_Label != null && m_ValueFormat != null) {
			double val2 = val*m_Scale;
			String text = m_ValueFormat.format(val2);
			if(m_UseSmallStrFormat) m_Label.setText(StrTools.getSmallString(text));
			else m_Label.setText(text);
		}
	}

	public void setValue(int n) {
		super.setValue(n);
		setLabelValue(getValue());
		// Each call pushes the delayed event back by the full delay.
		if(m_SlideTimer!=null) m_SlideTimer.restart();
	}
	
	public void setValueOnly(int n) {
		super.setValue(n);
		setLabelValue(getValue());
	}

	public void useSmallString(boolean use) {
		m_UseSmallStrFormat = use;
	}

	public void setNumberFormat(NumberFormat format) {
		m_ValueFormat = format;
	}
}
