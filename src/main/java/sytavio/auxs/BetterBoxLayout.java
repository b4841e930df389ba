package sytavio.auxs;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A BoxLayout whose boxes are plain (transparent) JPanels, so they take the look of the panel
 * they are put in, with factories like those of javax.swing.Box.
 */
@SuppressWarnings("serial")
public class BetterBoxLayout extends BoxLayout
{
	public BetterBoxLayout(Container target, int axis)
	{
		super(target, axis);
	}

	private static JPanel createBox(int axis)
	{
		JPanel p = new JPanel();
		// The layout is bound to p itself, since a BoxLayout refuses to lay out any container but
		// its target.
		p.setLayout(new BetterBoxLayout(p, axis));
		// Transparent so the enclosing panel's background shows through.
		p.setOpaque(false);
		return p;
	}

	/** @return a transparent panel laying out its children left to right. */
	public static JPanel createHorizontalBox()
	{
		return createBox(BoxLayout.X_AXIS);
	}

	/** @return a transparent panel laying out its children top to bottom. */
	public static JPanel createVerticalBox()
	{
		return createBox(BoxLayout.Y_AXIS);
	}

	public static Component createHorizontalGlue()
	{
		// The glue and strut factories forward to Box, so they can be used together with these
		// boxes.
		return Box.createHorizontalGlue();
	}

	public static Component createVerticalGlue()
	{
		return Box.createVerticalGlue();
	}

	public static Component createHorizontalStrut(int width)
	{
		return Box.createHorizontalStrut(width);
	}

	public static Component createVerticalStrut(int height)
	{
		return Box.createVerticalStrut(height);
	}
}
