/*
 * Menu bar delegate that Swing creates through the static createUI factory registered under
 * MenuBarUI, painting exactly as BasicMenuBarUI does.
 */
package cyrerex;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class RomexisMenuBarUI extends BasicMenuBarUI{
    public RomexisMenuBarUI() {
    }
    public static ComponentUI createUI(JComponent c) { 
        return new RomexisMenuBarUI();
    } 
    @Override
    public void paint(Graphics g, JComponent c) { 
        super.paint(g, c);
    } 
}
