package sytavio.ui;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

import sytavio.res.ResDR;

/**
 * Makes the buttons of the dental record's tabs, all of one width so that the columns line up.
 */
public final class ButtonFactory
{
	/** Width of the record's buttons and labels. */
	public static final int BUTTON_WIDTH = 130;
	/** Height of the record's buttons and labels. */
	public static final int BUTTON_HEIGHT = 24;

	private ButtonFactory()
	{
	}

	/**
	 * @param icon the icon, or null
	 * @param tooltip the tooltip, or null
	 */
	public static JButton createButton(String text, Icon icon, String tooltip)
	{
		JButton b = new JButton(text, icon);
		if (tooltip != null)
			b.setToolTipText(tooltip);
		resizeComponent(b);
		return b;
	}

	/**
	 * Gives the action its name and, when an icon file is named, its icon (a blank one when the
	 * file is missing).
	 */
	public static void configAction(Action action, String name, String iconFileName)
	{
		action.putValue(Action.NAME, name);
		// The name doubles as the tooltip.
		action.putValue(Action.SHORT_DESCRIPTION, name);
		if (iconFileName != null && iconFileName.trim().length() > 0)
		{
			ImageIcon icon = ResDR.loadIcon(iconFileName.trim());
			// When no icon is returned, SMALL_ICON stays unset.
			if (icon != null)
				action.putValue(Action.SMALL_ICON, icon);
		}
	}

	/**
	 * Sets the component to the record's button size.
	 */
	public static void resizeComponent(JComponent c)
	{
		Dimension d = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
		// Fixing minimum and maximum as well keeps box layouts from stretching or shrinking the
		// component, so every column stays 130 by 24.
		c.setMaximumSize(d);
		c.setAlignmentX(JComponent.CENTER_ALIGNMENT);
	}
}
