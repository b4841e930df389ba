package torrotor.renderer;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 * Tells the listener once the first frames have been drawn, so that the view dependent parts of
 * the rendering are set up for the initial eye point.
 */
public class FirstFramesBehavior extends Behavior
{
	private static final int FRAMES = 2;
	private final VolRendListener m_Listener;
	private int m_Count = 0;

	public FirstFramesBehavior(VolRendListener listener)
	{
		m_Listener = listener;
	}

	@Override
	public void initialize()
	{
		// Zero elapsed frames means wake on the next frame.
		wakeupOn(new WakeupOnElapsedFrames(0));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void processStimulus(Enumeration criteria)
	{
		m_Count++;
		// The first wake only re-arms. The second calls the listener and does not re-arm, so the
		// listener is told once.
		if (m_Count < FRAMES)
		{
			wakeupOn(new WakeupOnElapsedFrames(0));
			return;
		}
		m_Listener.eyePtChanged();
	}
}
