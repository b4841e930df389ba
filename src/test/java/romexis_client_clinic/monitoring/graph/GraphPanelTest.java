package romexis_client_clinic.monitoring.graph;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JPanel;

import org.junit.Test;

import belsatec.edu.IErgoGraphListener;
import ralradex.tools.RxTimeTools;
import ralradex.types.ErgoEvent;

/**
 * The ergonomics timeline: a click marks the moment under the pointer, a click on a linked note
 * tells the panel around it.
 */
public class GraphPanelTest {

	/**
	 * Host is the parent the panel reports note clicks to. clicked stays -1 until such a call
	 * arrives.
	 */
	@SuppressWarnings("serial")
	static class Host extends JPanel implements IErgoGraphListener {
		long clicked = -1;

		public void dentalNoteClicked(long time) {
			clicked = time;
		}
	}

	@Test
	public void clicksMarkMomentsAndOpenLinkedNotes() {
		Host host = new Host();
		GraphPanel g = new GraphPanel();
		host.add(g);
		g.setSize(710, 200); // 600 pixels of graph right of the labels
		g.setPos(20260105, 120000000); // right edge at 12:00:00
		LinkedList<ErgoEvent> ev = new LinkedList<ErgoEvent>();
		ev.add(new ErgoEvent(1, 30, RxTimeTools.dateTimeToLong(20260105, 115900000), "Unit 1", "Drill", 7, 9));
		g.update(ev);

		// zoom 2 s per pixel: 30 pixels left of the edge is one minute earlier
		click(g, 680);
		assertEquals(RxTimeTools.dateTimeToLong(20260105, 115900000), g.getClickedTimestamp());
		// After a reset, -1 stands for no marked moment.
		g.resetClickedTimestamp();
		assertEquals(-1, g.getClickedTimestamp());

		Hashtable<Long, String> links = new Hashtable<Long, String>();
		long note = RxTimeTools.dateTimeToLong(20260105, 115800000);
		links.put(note, "Consult: drilling 16");
		g.setDentalNoteLinks(links);
		// x 650 is 60 pixels left of the edge, two minutes before noon, at 11:58, where the note
		// is linked. That click goes to the host and marks no moment.
		click(g, 650);
		assertEquals(note, host.clicked);
		assertEquals(-1, g.getClickedTimestamp());
	}

	/**
	 * Calls the listeners directly with a single left click at height 50, so no event queue is
	 * involved.
	 */
	private static void click(GraphPanel g, int x) {
		MouseEvent e = new MouseEvent(g, MouseEvent.MOUSE_CLICKED, 0, 0, x, 50, 1, false, MouseEvent.BUTTON1);
		for (java.awt.event.MouseListener l : g.getMouseListeners())
			l.mouseClicked(e);
	}
}
