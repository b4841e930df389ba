package torrotor.surgery;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The rotation ring turns with the pointer in a window that is not square.
 */
public class RotationTool2DTest
{
	@Test
	public void ringFollowsPointerInWideWindow()
	{
		// 900 x 400: the ring is centred at (450,200) with a diameter of about 343
		Dimension size = new Dimension(900, 400);
		RotationTool2D tool = new RotationTool2D();
		tool.setDrawCircle(true);
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		// The drawing comes first, so the ring has this window's centre and size when the pointer
		// events arrive.
		tool.drawRotationTool2D(g2d, size);
		g2d.dispose();

		// on the left side of the ring, moving up is a clockwise turn
		JPanel source = new JPanel();
		// The pointer moves onto the ring before the press, as a real pointer would.
		tool.handleMouseMoved(null, new MouseEvent(source, MouseEvent.MOUSE_MOVED, 0, 0, 285, 200, 0, false));
		tool.handleMousePressed(null, new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 285, 200, 1, false));
		// A drag 10 pixels up, from y = 200 to y = 190.
		tool.handleMouseDragged(null, new MouseEvent(source, MouseEvent.MOUSE_DRAGGED, 0, 0, 285, 190, 1, false));

		// a clockwise turn lowers the angle by one step
		assertEquals(tool.getInitAngle() - 1.0, tool.getRotAngle(), 1e-9);
	}
}
