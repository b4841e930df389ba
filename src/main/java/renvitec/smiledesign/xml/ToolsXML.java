/*
 * Converts colors to and from RGB hex strings without alpha.
 */
package renvitec.smiledesign.xml;

import java.awt.Color;

public class ToolsXML {

	public static String colorToString(Color c) {
		if (c == null)
			return null;

		int val = c.getRGB();
		// Example: pure blue has getRGB 0xFF0000FF, which becomes "FF" with no zero padding;
		// stringToColor("FF") gives blue again.
		val = val & 0x00FFFFFF;
		String hex = Integer.toHexString(val).toUpperCase();
		return hex;
	}

	public static Color stringToColor(String str) {
		// Longer strings lose their first two characters, so "FF00FF00" is parsed as "00FF00".
		if (str.length() > 6) {
			str = str.substring(2, str.length());
		}
		Integer val = Integer.parseInt(str, 16);
		Color c = new Color(val);
		return c;
	}
}
