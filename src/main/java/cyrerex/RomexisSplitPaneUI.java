/*
 * Split-pane UI that, only while the static m_Black switch is set, uses RomexisSplitPaneDivider
 * with continuous layout; otherwise createUI returns a plain MetalSplitPaneUI.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.metal.MetalSplitPaneUI;

/**
 * Looks like a Split-Pane but extends the Divider so it looks with the Romexis-Skin
 */
public class RomexisSplitPaneUI extends MetalSplitPaneUI
{
	/**
	 * Read only inside createUI, so changing it affects split panes created afterwards, not
	 * existing ones.
	 */
	public static boolean m_Black = false; 
	public RomexisSplitPaneUI()
	{
	}
	
	public static ComponentUI createUI(JComponent c)
	{
		if (m_Black)
		{
			return new RomexisSplitPaneUI();
		}
		else
		{
			return new MetalSplitPaneUI();
		}
	}
	
	public BasicSplitPaneDivider createDefaultDivider()
	{
		return new RomexisSplitPaneDivider(this);
	}
	
	public void installUI(JComponent c)
	{
		super.installUI(c);
		// Panes are re-laid out live while the divider is dragged.
		splitPane.setContinuousLayout(true);
	}	
}
