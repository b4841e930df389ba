package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.Tooth;

/**
 * In Add restoration the mouse entering the tooth map starts the tooth popup (a translucent
 * window where the screen allows it) and a press on tooth 11 picks it, also on a screen without
 * translucent windows (Xvfb).
 */
public class CadCamOrderFormAddResToothPickTest {

	@Test
	public void pressOnTooth11PicksIt() throws Exception {
		CadCamOrderFormAddRes[] dlg = new CadCamOrderFormAddRes[1];
		// Everything runs on the event thread; invokeAndWait returns only after the events are
		// handled, so the asserts see their result.
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new CadCamOrderFormAddRes(null, null, null, new CadCamOrder());
			dlg[0].openDialogWithRestoration(null, false);
			CadCamOrderFormAddRes.ToothMapView view = dlg[0].m_toothMapView;
			Tooth tooth = dlg[0].toothMap.get(11);
			// Ten pixels in from tooth 11's x and y.
			int x = tooth.getX() + 10;
			int y = tooth.getY() + 10;
			long now = System.currentTimeMillis();
			// Entering the map starts the tooth popup; the press must pick the tooth whether or
			// not the screen allows translucent windows.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_ENTERED, now, 0, x, y, 0, false));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_EXITED, now, 0, x, y, 0, false));
		});
		assertNotNull(dlg[0].m_currentRestoration);
		assertEquals(11, dlg[0].m_currentRestoration.getSelectedTooth().getToothNumber());
		// The dialog is disposed on the event thread as well.
		SwingUtilities.invokeAndWait(dlg[0]::dispose);
	}
}
