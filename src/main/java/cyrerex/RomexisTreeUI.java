/*
 * Replaces a Swing tree's expand and collapse handles with arrow icons and paints no connecting
 * lines at all. The look and feel obtains a new instance per tree through createUI, and each
 * constructor reloads the two shared static arrow icons. installDefaults and installUI add a line
 * style property and the application font on top of the basic setup. paintExpandControl centres
 * the chosen arrow vertically in the row and draws it in the indent left of the node's cell.
 */
package cyrerex;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

public class RomexisTreeUI extends BasicTreeUI
{
	 /**
	  * Static and shared by every tree using this UI, but reassigned by each constructor, so the
	  * last constructed instance decides which icons all trees draw.
	  */
	 protected static ImageIcon expanded;
	    protected static ImageIcon collapsed;

	    public RomexisTreeUI(JComponent c) {
	        expanded = ImageFactory.loadIcon("i_arrow_down_small.png");
			collapsed = ImageFactory.loadIcon("i_arrow_right_small.png");
	    }

		public static ComponentUI createUI(JComponent c) {
	        return new RomexisTreeUI(c);
	    }

		private static Image m_Collapsed = ImageFactory.loadImage("tree_collapsed.png");
		private static Image m_Expanded = ImageFactory.loadImage("tree_expanded.png");
		public static Image m_Leaf = ImageFactory.loadImage("tree_leaf.png");

		public void installDefaults()
		{
			super.installDefaults();
			// Put after the superclass call, so the property is set once the basic defaults are
			// installed.
			tree.putClientProperty("JTree.lineStyle", "None");
		}

		public void installUI(JComponent c)
		{
			super.installUI(c);
			RomexisLookAndFeel.setFont(c);
		}

		protected void paintExpandControl(Graphics g, Rectangle clipBounds,
				Insets insets, Rectangle bounds, TreePath path, int row,
				boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
		{

			// Centres the icon with rounding, for example a row 20 high and an icon 9 high give
			// (20 - 9) / 2f + 0.5 = 6.0, so the icon starts 6 pixels down.
			int offset = (int) ((bounds.height - expanded.getIconHeight()) / 2f + 0.5);

			if (isExpanded)
			{
				// The fixed 17 pixel shift puts the arrow in the indent area to the left of the
				// node's cell rather than over it.
				g.drawImage(expanded.getImage(), bounds.x-17, bounds.y+offset, null);
			}
			else
			{
				g.drawImage(collapsed.getImage(), bounds.x-17, bounds.y+offset, null);
			}
		}

		/**
		 * Paints the cell used to draw a row.
		 */
		protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets,
				Rectangle bounds, TreePath path, int row, boolean isExpanded,
				boolean hasBeenExpanded, boolean isLeaf)
		{
			super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded,
					hasBeenExpanded, isLeaf);
		}

		/**
		 * Overridden to do nothing, so that no vertical lines are painted.
		 */
		protected void paintVerticalLine(Graphics g, JComponent c, int x, int top,
				int bottom)
		{
		}

		/**
		 * Overridden to do nothing.
		 */
		protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds,
				Insets insets, TreePath path)
		{
		}

		/**
		 * Overridden to do nothing.
		 */
		protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left,
				int right)
		{
		}

		/**
		 * Overridden to do nothing.
		 */
		protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds,
				Insets insets, Rectangle bounds, TreePath path, int row,
				boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
		{
		}
}
