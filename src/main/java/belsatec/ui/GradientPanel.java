package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel with a vertical gradient background (lighter at the top), and, when made with colours,
 * an editor of a pseudo-colour gradient: getColorPanel shows the colours at their points (x from
 * 0 to 1 over the grey range); a point is dragged along the strip, a double click on it opens the
 * colour chooser. Every change goes to the update listeners with set -1 (no preset).
 */
public class GradientPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final int MARKER = 6;

	private Frame m_Owner;
	private Component m_Source;
	private Color[] m_Colors;
	private Point2D[] m_Points;
	private int m_MaxValue;
	private JLabel m_ValueLabel;
	private final LinkedList<IGradientUpdate> m_Listeners = new LinkedList<IGradientUpdate>();
	private ColorStrip m_ColorPanel;

	/**
	 * A plain panel with a gradient background.
	 */
	public GradientPanel()
	{
		// Not opaque, so that super.paintComponent does not fill the background over the gradient.
		setOpaque(false);
	}

	/**
	 * @param source     component the colour chooser is placed at (may be null)
	 * @param maxValue   highest grey value of the gradient's range
	 * @param valueLabel shows the grey value of the point being dragged (may be null)
	 * @param listener   first update listener (may be null)
	 */
	public GradientPanel(Frame owner, Component source, Color[] colors, Point2D[] points, int maxValue, JLabel valueLabel,
			IGradientUpdate listener)
	{
		// Runs the plain constructor, so that an editor panel is not opaque either.
		this();
		m_Owner = owner;
		m_Source = source;
		m_Colors = colors;
		// The points are kept, not copied: dragging moves the caller's Point2D objects.
		m_Points = points;
		m_MaxValue = maxValue;
		m_ValueLabel = valueLabel;
		if (listener != null)
			m_Listeners.add(listener);
		m_ColorPanel = new ColorStrip();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Color base = getBackground();
		g2.setPaint(new GradientPaint(0, 0, base.brighter(), 0, getHeight(), base.darker()));
		g2.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}

	public void addUpdateListener(IGradientUpdate listener)
	{
		m_Listeners.add(listener);
	}

	/** the colour strip that edits the gradient */
	public JPanel getColorPanel()
	{
		// Null for a panel made with the plain constructor.
		return m_ColorPanel;
	}

	/** new colours for the points (same count); listeners are not told */
	public void setColors(Color[] colors)
	{
		// Kept as given; colours picked on the strip are written into this array.
		m_Colors = colors;
		if (m_ColorPanel != null)
			m_ColorPanel.repaint();
	}

	private void fireUpdate()
	{
		for (IGradientUpdate l : m_Listeners)
		{
			// Listeners get the panel's own arrays, which later edits change in place.
			l.updateColors(m_Colors, m_Points, -1);
		}
	}

	/**
	 * The gradient strip with a marker per point.
	 */
	private class ColorStrip extends JPanel implements IColorReceiver
	{
		private static final long serialVersionUID = 1L;

		private int m_Dragging = -1;
		private int m_Editing = -1;

		ColorStrip()
		{
			setPreferredSize(new Dimension(256, 24));
			MouseAdapter mouse = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// A press off every marker gives -1 and starts no drag.
					m_Dragging = pointAt(e.getX());
				}

				@Override
				public void mouseDragged(MouseEvent e)
				{
					// A strip one pixel wide would make the divisor below zero.
					if (m_Dragging < 0 || getWidth() <= 1)
						return;
					// Pixels 0 to width - 1 map to 0..1; on a strip 257 wide, pixel 128 gives 0.5.
					double x = Math.max(0, Math.min(1, (double) e.getX() / (getWidth() - 1)));
					// a point stays between its neighbours
					if (m_Dragging > 0)
						x = Math.max(x, m_Points[m_Dragging - 1].getX());
					// Equal positions are allowed here; painting nudges them apart.
					if (m_Dragging < m_Points.length - 1)
						x = Math.min(x, m_Points[m_Dragging + 1].getX());
					m_Points[m_Dragging].setLocation(x, m_Points[m_Dragging].getY());
					if (m_ValueLabel != null)
						m_ValueLabel.setText(Integer.toString((int) Math.round(x * m_MaxValue)));
					repaint();
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					// Listeners are told once per drag, on release, not on every move.
					if (m_Dragging >= 0)
						fireUpdate();
					m_Dragging = -1;
				}

				@Override
				public void mouseClicked(MouseEvent e)
				{
					int p = pointAt(e.getX());
					if (e.getClickCount() > 1 && p >= 0)
					{
						m_Editing = p;
						// The strip receives the chosen colour in setColor and applies it to the
						// point in m_Editing.
						ColorChooserDlg dlg = new ColorChooserDlg(m_Owner, ColorStrip.this, null);
						dlg.setColor(m_Colors[p]);
						if (m_Source != null)
							dlg.setLocationRelativeTo(m_Source);
						dlg.setVisible(true);
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		/** index of the point whose marker is at x, -1 when none */
		private int pointAt(int x)
		{
			// When markers overlap, the lowest index within MARKER pixels wins.
			for (int i = 0; i < m_Points.length; i++)
			{
				if (Math.abs(x - m_Points[i].getX() * (getWidth() - 1)) <= MARKER)
					return i;
			}
			return -1;
		}

		/** colour chosen for the point being edited */
		@Override
		public void setColor(Color color)
		{
			if (m_Editing >= 0 && color != null)
			{
				m_Colors[m_Editing] = color;
				repaint();
				fireUpdate();
			}
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			int w = getWidth();
			int h = getHeight();
			int n = Math.min(m_Colors.length, m_Points.length);
			// LinearGradientPaint needs at least two colours.
			if (n >= 2)
			{
				float[] fractions = new float[n];
				Color[] colors = new Color[n];
				float last = -1f;
				for (int i = 0; i < n; i++)
				{
					// fractions must rise strictly
					float f = (float) Math.max(0, Math.min(1, m_Points[i].getX()));
					// Equal positions 0.3 and 0.3 become 0.3 and 0.3001.
					fractions[i] = Math.max(f, last + 1e-4f);
					last = fractions[i];
					colors[i] = m_Colors[i];
				}
				// Nudging can push the last fraction past 1, for example with two points at 1.0.
				// LinearGradientPaint rejects such fractions, so the strip is then left unfilled.
				if (last <= 1f)
				{
					g2.setPaint(new LinearGradientPaint(0, 0, Math.max(1, w - 1), 0, fractions, colors));
					// The bottom MARKER pixels are left for the markers.
					g2.fillRect(0, 0, w, h - MARKER);
				}
			}
			for (int i = 0; i < m_Points.length; i++)
			{
				int x = (int) Math.round(m_Points[i].getX() * (w - 1));
				Polygon marker = new Polygon(new int[] { x - MARKER, x + MARKER, x }, new int[] { h, h, h - MARKER }, 3);
				g2.setColor(i == m_Dragging ? Color.ORANGE : Color.WHITE);
				g2.fill(marker);
				g2.setColor(Color.DARK_GRAY);
				g2.draw(marker);
			}
		}
	}
}
