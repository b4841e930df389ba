package torrotor.renderer;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;

import ralradex.tools.RxLogWriter;

/**
 * Watches the Escape key on the 3D canvas. The 3D view runs inside the client, so Escape does not
 * end the program here; it is only logged and the behaviour keeps watching.
 */
public class ExitKeyBehavior extends Behavior
{
	private final WakeupOnAWTEvent m_Wakeup = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);

	@Override
	public void initialize()
	{
		// Only key presses wake the behaviour.
		wakeupOn(m_Wakeup);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void processStimulus(Enumeration criteria)
	{
		while (criteria.hasMoreElements())
		{
			WakeupCriterion c = (WakeupCriterion) criteria.nextElement();
			// Other wake-up criteria are ignored.
			if (c instanceof WakeupOnAWTEvent)
				for (AWTEvent e : ((WakeupOnAWTEvent) c).getAWTEvent())
					if (e instanceof KeyEvent && ((KeyEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE)
						RxLogWriter.LOG.debug("ExitKeyBehavior: escape pressed in the 3D view");
		}
		// A Java3D behaviour wakes once per wakeupOn, so it has to re-arm to keep watching.
		wakeupOn(m_Wakeup);
	}
}
