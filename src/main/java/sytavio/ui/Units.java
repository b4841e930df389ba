package sytavio.ui;

import sytavio.enums.NumericInputType;

/**
 * Units of the values a menu item asks for.
 */
public final class Units
{
	private Units()
	{
	}

	/**
	 * @return the unit written after a value of the input type, or null when it has none
	 */
	public static String getUnitName(NumericInputType type)
	{
		// The three linear input types share millimetres; every type not listed here returns null,
		// and no unit is written.
		if (type == NumericInputType.LENGTH || type == NumericInputType.WIDTH || type == NumericInputType.HEIGHT)
			return "mm";
		if (type == NumericInputType.AREA)
			return "mm\u00b2";
		if (type == NumericInputType.VOLUME)
			return "ml";
		if (type == NumericInputType.WEIGHT)
			return "mg";
		if (type == NumericInputType.PIECES)
			return "pcs";
		return null;
	}
}
