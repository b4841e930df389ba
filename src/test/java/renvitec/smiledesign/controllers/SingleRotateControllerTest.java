/*
 * Drives SingleRotateController with synthetic mouse events on a bare panel: a press at the
 * handle's LeftPoint, a 40-pixel drag to the right, and a release. The same gesture is done twice
 * on the seventh tooth of the default list, and the total angle must change on the second turn as
 * well.
 */
package renvitec.smiledesign.controllers;

import static org.junit.Assert.assertNotEquals;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

import org.junit.Test;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;

/**
 * The single tooth rotate handle: a press on the handle grabs it, also for every turn after the
 * first.
 */
public class SingleRotateControllerTest {

	private static void turnHandle(SingleRotateController c, JPanel panel) {
		// LeftPoint is read again on each call, so the press lands wherever the earlier turn left
		// the handle.
		Point2D p = new Point2D.Double(c.LeftPoint.getX(), c.LeftPoint.getY());
		int x = (int) Math.round(p.getX());
		int y = (int) Math.round(p.getY());
		c.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		c.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, x + 40, y, 0, false, MouseEvent.BUTTON1));
		c.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x + 40, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void secondTurnOfTheHandleRotatesTheTooth() {
		TeethHolder th = new TeethHolder(null);
		th.createDefaultList(0);
		Tooth tooth = (Tooth) th.getTeeth().get(6);
		JPanel panel = new JPanel();
		SingleRotateController c = new SingleRotateController(panel, tooth);

		turnHandle(c, panel);
		double afterFirst = tooth.getAngleTotal();
		turnHandle(c, panel);
		assertNotEquals(afterFirst, tooth.getAngleTotal(), 1e-6);
	}
}
