package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * Mouse events that the image control hands on to the tools registered with it.
 */
public class ImageControlMouseListenerTest {

	/**
	 * A tool that unregisters itself when pressed, as a one-shot tool does, leaves the press to
	 * the tools registered after it.
	 */
	@Test
	public void pressReachesAllToolsWhenOneUnregistersItself() {
		final ImageControlMouseListener dispatcher = new ImageControlMouseListener();
		final int[] pressed = new int[1];
		dispatcher.registerExternalMouseListener((MouseListener) new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Removing itself during dispatch must not make the dispatcher skip the next tool
				// or fail on the changed list.
				dispatcher.unregisterExternalMouseListener((MouseListener) this);
			}
		});
		dispatcher.registerExternalMouseListener((MouseListener) new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pressed[0]++;
			}
		});
		JPanel panel = new JPanel();
		dispatcher.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
		// The tool registered second must get the press exactly once.
		assertEquals(1, pressed[0]);
	}
}
