package belsatec.uikit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import cyrerex.LAFConstants;

/**
 * Small label drawn as a tag: its text on a rounded, filled background (dates in lists, study
 * tags).
 */
public class TagLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	/** corner diameter of the background */
	private static final int ARC = 8;

	private Color m_TagColor;

	/**
	 * A tag in the default colours: white text on grey.
	 */
	public TagLabel(String text)
	{
		this(text, Color.WHITE, LAFConstants.GREY4);
	}

	/**
	 * @param text text of the tag
	 * @param foreground text colour
	 * @param background colour of the rounded background
	 */
	public TagLabel(String text, Color foreground, Color background)
	{
		super(text);
		// Assigned after super(), because setting up the label's UI may already call
		// setBackground, which this class overrides. The given colour must win.
		m_TagColor = background;
		setForeground(foreground);
		// Not opaque, so the label does not fill its whole rectangle and the parent shows around
		// the rounded corners.
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
	}

	/**
	 * The background is the tag colour; the label itself stays transparent around the rounded
	 * corners.
	 */
	@Override
	public void setBackground(Color bg)
	{
		super.setBackground(bg);
		m_TagColor = bg;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if (m_TagColor != null)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(m_TagColor);
			// Width and height less one keep the antialiased edge inside the component's bounds.
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
			g2.dispose();
		}
		// Text is painted after the background so it lies on top of it.
		super.paintComponent(g);
	}
}
