/*
 * Draws a separator as a 28-px filled strip at the left, two 1-px vertical lines at x 28 and 29,
 * and a two-line horizontal rule from x 32 to the right edge in the component's foreground and
 * background colours.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class RomexisSeparatorUI extends BasicSeparatorUI {

	public RomexisSeparatorUI(){
		super ();
	}


	public void paint(Graphics g, JComponent c) {

		Dimension s = c.getSize();

		g.setColor(new Color ( 224, 224, 224 ));
		g.drawLine(28, 0, 28, s.height);

		g.setColor(new Color ( 255, 255, 255 ) );
		g.drawLine(29, 0, 29, s.height);

		g.setColor(c.getForeground());
		g.drawLine(32, 0, s.width, 0);

		g.setColor(c.getBackground());
		g.drawLine(32, 1, s.width, 1);

		c.getBackground();
		// The strip is filled last but covers only x 0 to 27, so the lines drawn at 28 and 29 stay
		// visible.
		g.setColor( new Color ( 228, 228, 220 ) );
		g.fillRect(0, 0, 28, s.height);

	}
}
