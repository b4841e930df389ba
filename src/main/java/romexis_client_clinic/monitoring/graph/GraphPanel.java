package romexis_client_clinic.monitoring.graph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import belsatec.edu.IErgoGraphListener;

import ralradex.tools.RxTimeTools;
import ralradex.types.ErgoEvent;

/**
 * Timeline of the ergonomics events of a dental unit: one row per instrument, each event drawn
 * at its time with a bar as high as its value; case-history notes linked to a moment are drawn
 * as vertical marks (their tooltip shows the note). The right edge of the view is at the
 * position (setPos), which follows the clock unless the graph is frozen; dragging pans, the zoom
 * changes the seconds per pixel. A click marks a moment (getClickedTimestamp); a click on a note
 * mark tells the IErgoGraphListener the panel sits in.
 *
 * Timestamps are dateTime longs: YYYYMMDD date in the upper 32 bits, HHMMSSmmm time in the lower.
 */
@SuppressWarnings("serial")
public class GraphPanel extends JPanel
{
	private static final int ROW_HEIGHT = 28;
	private static final int LABEL_WIDTH = 110;
	/**
	 * Seconds per pixel, ascending; m_Zoom indexes it and zoomInOut keeps the index within bounds.
	 */
	private static final double[] ZOOMS = { 0.25, 0.5, 1, 2, 5, 10, 30, 60, 120 };

	private List<ErgoEvent> m_Events = new ArrayList<ErgoEvent>();
	private Hashtable<Long, String> m_Links = new Hashtable<Long, String>();
	private boolean m_Freeze;
	/**
	 * Index 3 is 2 seconds per pixel, so a 490-pixel-wide graph spans about 16 minutes.
	 */
	private int m_Zoom = 3;
	/** Time of the right edge, as a dateTime long. */
	private long m_Pos;
	/**
	 * -1 means nothing is clicked; painting only draws values above 0.
	 */
	private long m_ClickedTimestamp = -1;
	private int m_DragX = -1;

	public GraphPanel()
	{
		setBackground(Color.white);
		setPreferredSize(new Dimension(600, 200));
		// A non-null tooltip text registers the panel with the ToolTipManager, so
		// getToolTipText(MouseEvent) is asked per mouse position.
		setToolTipText("");
		MouseAdapter ma = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				m_DragX = e.getX();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Drags only move the view once a press has recorded a start x.
				if (m_DragX < 0)
					return;
				// Dragging right moves the view back in time: 10 pixels at 2 s/pixel moves the
				// right edge 20 s earlier.
				double secs = (m_DragX - e.getX()) * secondsPerPixel();
				m_Pos = addSeconds(m_Pos, secs);
				m_DragX = e.getX();
				// Any drag freezes the view, so the clock no longer sets the position.
				m_Freeze = true;
				repaint();
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Clicks on the instrument labels are ignored.
				if (e.getX() < LABEL_WIDTH)
					return;
				Long link = linkAt(e.getX());
				if (link != null)
				{
					// The first IErgoGraphListener among the parents gets the note; a click on a
					// note never marks a moment, even without a listener.
					for (Component c = GraphPanel.this; c != null; c = c.getParent())
						if (c instanceof IErgoGraphListener)
						{
							((IErgoGraphListener) c).dentalNoteClicked(link);
							break;
						}
					return;
				}
				m_ClickedTimestamp = timeAt(e.getX());
				repaint();
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	/**
	 * Stops (or lets again) the view follow the clock.
	 */
	public void setFreeze(boolean freeze)
	{
		m_Freeze = freeze;
	}

	/**
	 * @param out true to show a longer span of time
	 */
	public void zoomInOut(boolean out)
	{
		// At the ends of ZOOMS further zooming has no effect.
		m_Zoom = Math.max(0, Math.min(ZOOMS.length - 1, m_Zoom + (out ? 1 : -1)));
		repaint();
	}

	/**
	 * Puts the right edge of the view at the date and time (YYYYMMDD, HHMMSSmmm).
	 */
	public void setPos(int date, int time)
	{
		m_Pos = RxTimeTools.dateTimeToLong(date, time);
		repaint();
	}

	/**
	 * Shows the events (the list is copied).
	 */
	public void update(List<ErgoEvent> events)
	{
		m_Events = new ArrayList<ErgoEvent>(events);
		repaint();
	}

	/**
	 * Shows the notes linked to moments: timestamp to tooltip.
	 */
	public void setDentalNoteLinks(Hashtable<Long, String> links)
	{
		m_Links = new Hashtable<Long, String>(links);
		repaint();
	}

	/**
	 * Moves the view to the moment: at its middle when center, else at its right edge.
	 */
	public void scrollToTime(long timestamp, boolean center)
	{
		// For centring, the right edge goes half the graph width later: 490 pixels at 2 s/pixel
		// puts it 490 s after the moment.
		m_Pos = center ? addSeconds(timestamp, graphWidth() * secondsPerPixel() / 2) : timestamp;
		repaint();
	}

	/**
	 * @return the moment last clicked, or -1 when none is
	 */
	public long getClickedTimestamp()
	{
		return m_ClickedTimestamp;
	}

	public void resetClickedTimestamp()
	{
		m_ClickedTimestamp = -1;
		repaint();
	}

	// ---------------------------------------------------------------------------------------

	private double secondsPerPixel()
	{
		return ZOOMS[m_Zoom];
	}

	private int graphWidth()
	{
		// At least 1 so a panel narrower than the labels still gives a positive width.
		return Math.max(1, getWidth() - LABEL_WIDTH);
	}

	/** Seconds since the start of the timestamp's day (the date is kept apart). */
	private static double secondsOfDay(long ts)
	{
		int time = (int) (ts & 0xffffffffL);
		// Example: time 134512250 (13:45:12.250) gives 13*3600 + 45*60 + 12 + 0.25 = 49512.25 s.
		return (time / RxTimeTools.HOUR_SCALE) * 3600 + ((time / RxTimeTools.MINUTE_SCALE) % 100) * 60
				+ ((time / RxTimeTools.SECOND_SCALE) % 100) + (time % 1000) / 1000.0;
	}

	private static int dateOf(long ts)
	{
		return (int) (ts >>> 32);
	}

	/**
	 * @return the timestamp moved by secs within its day (kept between 00:00 and 23:59:59.999)
	 */
	private static long addSeconds(long ts, double secs)
	{
		double s = Math.max(0, Math.min(86399.999, secondsOfDay(ts) + secs));
		int whole = (int) s;
		// A fraction like 0.9996 s would round to 1000 ms; capping at 999 keeps it from carrying
		// into the seconds.
		int ms = (int) Math.round((s - whole) * 1000);
		if (ms > 999)
			ms = 999;
		int time = (whole / 3600) * RxTimeTools.HOUR_SCALE + ((whole / 60) % 60) * RxTimeTools.MINUTE_SCALE
				+ (whole % 60) * RxTimeTools.SECOND_SCALE + ms;
		return RxTimeTools.dateTimeToLong(dateOf(ts), time);
	}

	/** x of the moment, or Integer.MIN_VALUE for another day. */
	private int xOf(long ts)
	{
		// Only moments on the date of the right edge are drawn or hit-tested.
		if (dateOf(ts) != dateOf(m_Pos))
			return Integer.MIN_VALUE;
		double d = (secondsOfDay(m_Pos) - secondsOfDay(ts)) / secondsPerPixel();
		// Measured back from the panel's right edge: 60 s before the position at 2 s/pixel is 30
		// pixels left of it.
		return getWidth() - (int) Math.round(d);
	}

	private long timeAt(int x)
	{
		// The inverse of xOf: x equal to the panel width is the position itself.
		return addSeconds(m_Pos, -(getWidth() - x) * secondsPerPixel());
	}

	private Long linkAt(int x)
	{
		for (Long l : m_Links.keySet())
		{
			int lx = xOf(l);
			// A 3-pixel tolerance; when marks overlap, the first key in the Hashtable's order
			// wins.
			if (lx != Integer.MIN_VALUE && Math.abs(lx - x) <= 3)
				return l;
		}
		return null;
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		Long l = linkAt(e.getX());
		// Null shows no tooltip away from the note marks.
		return l == null ? null : m_Links.get(l);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// A position of 0 means it was never set; unless frozen, the first paint takes the current
		// time.
		if (!m_Freeze && m_Pos == 0)
			m_Pos = RxTimeTools.getDateTime();
		Graphics2D g2 = (Graphics2D) g;
		FontMetrics fm = g2.getFontMetrics();
		Map<String, Integer> rows = new LinkedHashMap<String, Integer>();
		// Rows follow the first appearance of each instrument; connection-lost events get no row.
		// String.valueOf turns a null name into "null".
		for (ErgoEvent ev : m_Events)
			if (!ev.isConnectionLostEvent() && !rows.containsKey(String.valueOf(ev.m_InstrumentName)))
				rows.put(String.valueOf(ev.m_InstrumentName), rows.size());
		// Starting at 1 avoids division by zero when all values are 0; connection-lost events
		// count towards the maximum too.
		int max = 1;
		for (ErgoEvent ev : m_Events)
			max = Math.max(max, Math.abs(ev.m_EventValue));

		// time axis: a tick every 60 pixels
		g2.setColor(Color.lightGray);
		// Ticks run leftwards from the right edge; at 2 s/pixel they are 2 minutes apart.
		for (int x = getWidth(); x > LABEL_WIDTH; x -= 60)
		{
			g2.drawLine(x, 0, x, getHeight());
			long t = timeAt(x);
			int time = (int) (t & 0xffffffffL);
			String s = String.format("%02d:%02d:%02d", time / RxTimeTools.HOUR_SCALE,
					(time / RxTimeTools.MINUTE_SCALE) % 100, (time / RxTimeTools.SECOND_SCALE) % 100);
			g2.drawString(s, x - fm.stringWidth(s) - 2, getHeight() - 2);
		}
		// rows and events
		for (Map.Entry<String, Integer> r : rows.entrySet())
		{
			int y = 4 + r.getValue() * ROW_HEIGHT;
			g2.setColor(Color.darkGray);
			g2.drawString(r.getKey(), 4, y + ROW_HEIGHT / 2 + fm.getAscent() / 2);
			g2.setColor(new Color(235, 235, 235));
			g2.drawLine(LABEL_WIDTH, y + ROW_HEIGHT - 2, getWidth(), y + ROW_HEIGHT - 2);
		}
		for (ErgoEvent ev : m_Events)
		{
			int x = xOf(ev.m_DateTime);
			// Events outside the graph area, or on another day, are skipped.
			if (x == Integer.MIN_VALUE || x < LABEL_WIDTH || x > getWidth())
				continue;
			// Connection-lost events must be handled before rows.get, which has no row for them.
			if (ev.isConnectionLostEvent())
			{
				g2.setColor(Color.red);
				g2.drawLine(x, 0, x, getHeight());
				continue;
			}
			int y = 4 + rows.get(String.valueOf(ev.m_InstrumentName)) * ROW_HEIGHT;
			// Bars scale to the largest absolute value with integer division: value 5 of maximum
			// 20 gives 22*5/20 = 5 pixels; at least 2 pixels.
			int h = Math.max(2, (ROW_HEIGHT - 6) * Math.abs(ev.m_EventValue) / max);
			g2.setColor(new Color(40, 110, 190));
			g2.fillRect(x - 1, y + ROW_HEIGHT - 2 - h, 3, h);
		}
		// linked notes
		g2.setColor(new Color(0, 150, 0));
		for (Long l : m_Links.keySet())
		{
			int x = xOf(l);
			// Only the left bound is checked; marks beyond the right edge fall outside the panel.
			if (x != Integer.MIN_VALUE && x >= LABEL_WIDTH)
			{
				g2.drawLine(x, 0, x, getHeight());
				g2.fillRect(x - 3, 0, 7, 7);
			}
		}
		// clicked moment
		if (m_ClickedTimestamp > 0)
		{
			int x = xOf(m_ClickedTimestamp);
			if (x != Integer.MIN_VALUE)
			{
				g2.setColor(Color.orange);
				g2.drawLine(x, 0, x, getHeight());
			}
		}
	}
}
