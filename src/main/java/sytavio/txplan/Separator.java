/*
 * Draws a one-pixel vertical line centred in the panel when built as VERTICAL, and pins that
 * variant's width to one pixel; HORIZONTAL adds no drawing.
 */
package sytavio.txplan;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class Separator extends JPanel
{

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	private int m_Direction;

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);

		if (m_Direction == VERTICAL)
			g.fillRect((getWidth() - 1) / 2, 0, 1, getHeight());
	}

	public Separator(int direction)
	{
		m_Direction = direction;

		if (m_Direction == VERTICAL)
		{
			setMinimumSize(new Dimension(1, 0));
			setMaximumSize(new Dimension(1, Integer.MAX_VALUE));
		}
	}

}
