/*
 * Draws popup separators as a two-pixel translucent gray line across the middle of a 12-pixel-high
 * row.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;

public class RomexisPopupMenuSeparatorUI extends BasicPopupMenuSeparatorUI {

    public RomexisPopupMenuSeparatorUI() {
    }

	@SuppressWarnings({ "SameReturnValue", "UnusedParameters" })
	public static ComponentUI createUI(JComponent c) {
	return new RomexisPopupMenuSeparatorUI();
    }


    public void paint(Graphics g, JComponent c) {
	Dimension s = c.getSize();
	g.setColor(new Color(128,128,128,88));
	// For a 12-pixel height the two lines fall at y = 6 and y = 7.
	g.drawLine(0,s.height/2,s.width,s.height/2);
	g.drawLine(0,s.height/2+1,s.width,s.height/2+1);
    }
    public Dimension getPreferredSize(JComponent c)
    {
	return new Dimension(0,12);
    }
}
