package sytavio.auxs;

import javax.swing.JPanel;

/**
 * Small helpers of the dental record's user interface.
 */
public final class AuxStuff
{
	/**
	 * Not instantiable; the class holds only static helpers.
	 */
	private AuxStuff()
	{
	}

	/** @return a transparent panel laying out its children left to right. */
	public static JPanel createHorizontalBox()
	{
		return BetterBoxLayout.createHorizontalBox();
	}

	/** @return a transparent panel laying out its children top to bottom. */
	public static JPanel createVerticalBox()
	{
		return BetterBoxLayout.createVerticalBox();
	}
}
