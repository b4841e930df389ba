/*
 * Swing tabbed-pane look that draws tab titles with shared fonts and paints no tab backgrounds,
 * borders, content border or focus. In calculateTabWidth, the first measurement of a pane that has
 * tabs and a parent checks for a JPopupMenu client property. If one is present, it records the
 * menu and attaches listeners that track the pointer over a small arrow hotspot on the first tab
 * and whether tab 0 is selected. paintText then draws that arrow. For LEFT placement, paintTabArea
 * stores copies of the tab rectangles per pane, and tabForCoordinate hit-tests against them, so it
 * returns -1 until the pane has been painted once. Per-pane state lives in static weak maps shared
 * by all instances.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

public class RomexisTabbedPaneUI extends BasicTabbedPaneUI
{
	
	/**
	 * Client property key; a JPopupMenu stored under it on the tab pane adds a popup arrow to the
	 * first tab.
	 */
	public static final String ROMEXIS_TABBEDPANE_CONTEXTMENU = "ROMEXIS_TABBEDPANE_CONTEXTMENU"; 

	/**
	 * Extra width given to tab 0 to make room for the arrow.
	 */
	private final int m_PopupOffset = 19;
	/**
	 * Horizontal shift of tab 0's title when the arrow is present.
	 */
	private final int m_TabSideWidth = 9; 
  private final int m_TabHeight = 19;
	
	private final static String FIRST_LOOK = "FIRST";
	private static final Color m_AlertRed = new Color(250, 10, 27);
	private static final Color m_TabBlue = new Color(196, 207, 230);
	private static final Color m_TabBorderBlue = new Color(19, 48, 106);
	private static final Image m_TopTabFrame = ImageFactory.loadImage("top_tab_frame.gif");
	private static final Image m_TopTabSelected = ImageFactory.loadImage("top_tab_selected.gif");
	private static final Image m_TopTabUnselcted = ImageFactory.loadImage("top_tab_unselected.gif");
	private static final Image m_TopTabFirstFrame = ImageFactory.loadImage("top_tab_first_frame.gif");
	private static final Image m_TopTabFirstSelected = ImageFactory.loadImage("top_tab_first_selected.gif");
	private static final Image m_TopTabFirstUnselcted = ImageFactory.loadImage("top_tab_first_unselected.gif");
	private static final Image m_BottomTabFrame = ImageFactory.loadImage("bottom_tab_frame.gif");
	private static final Image m_BottomTabSelected = ImageFactory.loadImage("bottom_tab_selected.gif");
	private static final Image m_BottomTabUnselcted = ImageFactory.loadImage("bottom_tab_unselected.gif");
	
	/**
	 * m_MouseOnTop is true while the pointer is inside the arrow hotspot; m_Enabled is true only
	 * while tab 0 is selected, and it picks which arrow image is drawn.
	 */
	class PopupStorage
	{
		boolean m_MouseOnTop;
		boolean m_Enabled=true;
		public PopupStorage()
		{
		}
	}
	
	/**
	 * Keyed weakly by pane so entries vanish with their pane; a null m_HasPopup entry means the
	 * pane has not been checked yet.
	 */
	private static WeakHashMap<JTabbedPane,JPopupMenu> m_PopupMenus = new WeakHashMap(); 
	private static WeakHashMap<JTabbedPane,Boolean> m_HasPopup = new WeakHashMap(); 
	private static WeakHashMap<JTabbedPane,PopupStorage> m_PopupStorage = new WeakHashMap(); 
	/**
	 * Static, so every createUI call replaces the fonts used by all panes with this UI.
	 */
	private static Font m_NonBoldFont;
	private static Font m_BoldFont; 
  private Color m_OldBG; 
  private AncestorListener m_InitListener;
  
  
  public static ComponentUI createUI(JComponent c)
  {
		// After the look-and-feel sets the tab font, that font becomes the normal one, and the
		// "bold" one is a copy carrying only a CTA_BLUE foreground attribute; the pane's own font
		// is set to that copy.
		RomexisLookAndFeel.setTabFontAndColor(c); 
		m_NonBoldFont = c.getFont(); 
		Hashtable<TextAttribute,Object> map = new Hashtable<TextAttribute,Object>();
		map.put(TextAttribute.FOREGROUND, LAFConstants.CTA_BLUE);
		m_BoldFont = m_NonBoldFont.deriveFont(map); 
		c.setFont(m_BoldFont); 
		return new RomexisTabbedPaneUI();
  }
  
  public void installDefaults() 
  {
  	super.installDefaults();
    // Saves the background before replacing it; only panes enabled at install time turn TAB_BLUE.
    m_OldBG = tabPane.getBackground(); 
    if (tabPane.isEnabled())
    {
    	tabPane.setBackground(LAFConstants.TAB_BLUE);
    }
  }
	
	protected int calculateTabWidth(int tabPlacement,int tabIndex,FontMetrics fm)
	{
		int tc = tabPane.getTabCount(); 
		final Container parent = tabPane.getParent();
		// Runs once per pane, because both branches write an m_HasPopup entry. A pane measured
		// before it has tabs or a parent is checked again later, but a menu set after the check is
		// ignored.
		if (tc > 0 && parent != null && m_HasPopup.get(tabPane) == null)
		{
			
			final JPopupMenu jpop = (JPopupMenu)tabPane.getClientProperty(ROMEXIS_TABBEDPANE_CONTEXTMENU); 
			if (jpop != null)
			{
				m_HasPopup.put(tabPane,true); 
				m_PopupMenus.put(tabPane,jpop);
				m_PopupStorage.put(tabPane,new PopupStorage()); 
				tabPane.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent e) 
					{
						// Each listener looks its state up by pane and does nothing if none is
						// stored.
						PopupStorage pops = m_PopupStorage.get(tabPane);
						if (pops == null) return;
						// The arrow counts as enabled only while tab 0 is selected, and a repaint
						// happens only when that changes.
						if (tabPane.getSelectedIndex() != 0)
						{
							if (pops.m_Enabled)
							{
								pops.m_Enabled = false; 
								tabPane.repaint();
							}
						}
						else
						{
							if (!pops.m_Enabled)
							{
								pops.m_Enabled = true; 
								tabPane.repaint();
							}
						}
					}
				});
				tabPane.addMouseListener(new MouseListener() {
					public void mouseExited(MouseEvent me) 
					{
						PopupStorage pops = m_PopupStorage.get(tabPane);
						if (pops == null) return;
						if (pops.m_MouseOnTop)
						{
							pops.m_MouseOnTop = false; 
							tabPane.repaint(); 
						}
					}
					public void mouseEntered(MouseEvent me) {
					}
					public void mouseReleased(MouseEvent me) {
					}
					public void mousePressed(MouseEvent me) {
					}
					public void mouseClicked(MouseEvent me) 
					{
						PopupStorage pops = m_PopupStorage.get(tabPane);
						if (pops == null) return;
						// A single click inside the hotspot opens the menu at (6,21), just below
						// the arrow.
						if (me.getClickCount() == 1 && pops.m_MouseOnTop)
						{
							m_PopupMenus.get(tabPane).show(tabPane,6,21);
						}
					}
				});
				tabPane.addMouseMotionListener(new MouseMotionListener()
				{
					public void mouseMoved(MouseEvent me) 
					{
						PopupStorage pops = m_PopupStorage.get(tabPane);
						if (pops == null) return;
						// The hotspot is the open box x 7 to 20, y 6 to 19, covering the arrow
						// image drawn at (6,5).
						if (me.getX() > 6 && me.getX() < 21 && me.getY() > 5 && me.getY() < 20)
						{
							if (!pops.m_MouseOnTop)
							{
								pops.m_MouseOnTop = true;
								tabPane.repaint(); 
							}
						}
						else
						{
							if (pops.m_MouseOnTop)
							{
								pops.m_MouseOnTop = false;
								tabPane.repaint(); 
							}
						}
					}
					public void mouseDragged(MouseEvent me) {
					}
				});
			}
			else
			{
				m_HasPopup.put(tabPane,false); 
			}
		}
		// Worked example: stock width 60 becomes 56; tab 0 with a popup adds 19 for 75; non-LEFT
		// placement adds 20 for 95, while LEFT returns 75.
		int w = super.calculateTabWidth(tabPlacement,tabIndex,fm);
		w = w - 4;
		if (tabIndex == 0)
		{
			Boolean but = m_HasPopup.get(tabPane);
			if (but != null && but)
			{
				w+= m_PopupOffset;
			}
		}
		if (tabPane.getTabPlacement() == JTabbedPane.LEFT)
		{
			return w; 
		}
		else
		{
			return w + 20;
		}
	}
	/**
	 * Static state shared across panes; tabinfo1 holds the LEFT-placement hit rectangles per pane,
	 * and tabinfo4 an optional transform that paintText applies.
	 */
	private static boolean once1 = false; 
	private static boolean once2 = false; 
	private static Graphics2D old = null; 
	private static Integer transx;
	private static Integer transy;
	private static LinkedList<Rectangle> hitrects = new LinkedList<Rectangle>();
	private static WeakHashMap<JTabbedPane,LinkedList<Rectangle>> tabinfo1 = new WeakHashMap<JTabbedPane,LinkedList<Rectangle>>();
	private static WeakHashMap<JTabbedPane,Integer> tabinfo2 = new WeakHashMap<JTabbedPane,Integer>();
	private static WeakHashMap<JTabbedPane,Integer> tabinfo3 = new WeakHashMap<JTabbedPane,Integer>();
	private static WeakHashMap<JTabbedPane,AffineTransform> tabinfo4 = new WeakHashMap<JTabbedPane,AffineTransform>();
	private static int conversion = 0;

	/**
	 * Empty so tabs have no painted background.
	 */
	protected void paintTabBackground(Graphics g,int tabPlacement,int tabIndex,int x,int y,int w,int h,boolean isSelected)
	{
	}

	/**
	 * True only when the component at tabIndex carries a TAB_LOOK string equal to look; a null
	 * component gives false.
	 */
	private boolean isTabLook(int tabIndex,String look)
	{
		JComponent tc = (JComponent)tabPane.getComponentAt(tabIndex);
		if (tc == null) return false; 
		String lp = (String)tc.getClientProperty("TAB_LOOK");
		return lp != null && lp.equals(look);
	}
  
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex)
	{
		if (tabPlacement != JTabbedPane.LEFT)
			super.paintTabArea(g,tabPlacement,selectedIndex); 
		else
		{
			selectedIndex = -1;
		
			int tabCount = tabPane.getTabCount();
			int s;
			int next;
			int end;
			Rectangle iconRect = new Rectangle();
			Rectangle textRect = new Rectangle();
		
			// Runs are painted last to first; each runs from tabRuns[i] to just before the next
			// run's start, and the last run wraps to 0, which makes its end tabCount-1. E.g.
			// tabRuns {0,3}, tabCount 5: i=1 paints 3..4, i=0 paints 0..2.
			for (int i = runCount - 1; i >=  0; i--)
			{
				s = tabRuns[i];
				next = tabRuns[(i == runCount - 1)? 0 : i + 1];
				end = (next != 0? next - 1: tabCount - 1);
				for (int j = s; j <= end; j++)
				{
					paintTab(g,tabPlacement,rects,j,iconRect,textRect);
				}
			}
			// Copies are stored because tabForCoordinate overwrites their x; the list is replaced
			// on every paint.
			LinkedList<Rectangle> stored = new LinkedList<Rectangle>();
			for (int j = 0; j < tabCount; j++)
			{
				stored.add(new Rectangle(rects[j]));
			}
			tabinfo1.put(tabPane, stored);
		}
	}
	
	public int tabForCoordinate(JTabbedPane pane, int x, int y)
	{
		// Only LEFT placement uses the stored rectangles; list position equals tab index, and -1
		// comes back before the first paint or on a miss.
		if (tabPane.getTabPlacement() != javax.swing.SwingConstants.LEFT)
			return super.tabForCoordinate(pane,x,y);
		int index = 0; 
		hitrects = tabinfo1.get(pane);
		if (hitrects == null) return -1;
		Iterator<Rectangle> ih = hitrects.iterator(); 
		while(ih.hasNext())
		{
			Rectangle r = ih.next(); 
			// Every rectangle is treated as starting at x 6 for the containment test.
			r.x = 6;
			if (r.contains(x,y))
			{
				once1 = true; 
				return index; 
			}
			index++;
		}
		once1 = true; 
		return -1; 
	}
		
	protected int calculateTabAreaWidth(int tabPlacement,int vertRunCount,int maxTabWidth)
	{
		if (tabPlacement != JTabbedPane.LEFT)
			return super.calculateTabAreaWidth(tabPlacement,vertRunCount,maxTabWidth);
		else
			return 24;
	}
	
	protected void paintTabBorder(Graphics g,int tabPlacement,int tabIndex,int x,	int y,int w,int h,boolean isSelected ) 
	{
	}

	protected void paintContentBorder(Graphics g,int tabPlacement,int selectedIndex) 
	{
	}

	protected void paintFocusIndicator(Graphics g,int tabPlacement,Rectangle[] rects,int tabIndex,	Rectangle iconRect,Rectangle textRect,boolean isSelected) 
	{
	}
  
	protected void paintText(Graphics g,int tabPlacement,Font font,FontMetrics metrics,int tabIndex,	String title,Rectangle textRect,boolean isSelected) 
	{
		AffineTransform at = null;
		// The font argument is ignored: selected tabs get the blue-coloured font, others the plain
		// one.
		font = isSelected ? m_BoldFont : m_NonBoldFont; 
		g.setFont(font);
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
		// For LEFT with a stored transform, text is drawn under it, shifted so the text box fits a
		// 22-pixel row; e.g. y 30 and height 15 give -31+7 = -24. The saved transform is restored
		// at the end.
		if (tabPlacement == JTabbedPane.LEFT && tabinfo4 != null && tabPane != null)
		{
			at = g2.getTransform();
			AffineTransform tf = tabinfo4.get(tabPane); 
			if (tf != null)
			{
				g2.setTransform(tf);
				g2.translate(0d, -(textRect.getY()+1)+(22-textRect.height)); 
			}
			
		}
    View v = getTextViewForTab(tabIndex);
    if (v != null) 
    {
      // html
      v.paint(g, textRect);
    } 
    else 
    {
      // plain text
			int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);
			int xoffset = 0; 
			if (isSelected)
			{
				xoffset = 0;
				// A selected tab's title moves 2 down and 1 right.
				textRect.y+=2;
				textRect.x+=1;
			}
			// Needs the m_HasPopup entry written by calculateTabWidth. Tab 0's title shifts 9
			// pixels, and the arrow is drawn at (6,5), hovered or plain, while tab 0 is selected,
			// otherwise a different image at (8,7).
			if (m_HasPopup.get(tabPane) && tabIndex == 0)
			{
				Image popi=null; 
				xoffset = m_TabSideWidth; 
				PopupStorage pop = m_PopupStorage.get(tabPane); 
				if (pop.m_Enabled)
				{
					if (pop.m_MouseOnTop)
					{
						popi = RomexisComboBoxUI.m_popupArrowR.getImage(); 
					}
					else
					{
						popi = RomexisComboBoxUI.m_popupArrowL.getImage(); 
					}
					g.drawImage(popi,6,5,null);
				}
				else
				{
					popi = RomexisComboBoxUI.m_popupArrowD.getImage(); 
					g.drawImage(popi,8, 7,null);
				}
			}
      if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) 
      {
        // A dark pane (property present) uses fixed colours; otherwise the tab's own foreground is
        // used.
        boolean dark = tabPane.getClientProperty("CYREREX_DARK_BUTTON") != null;
        if(dark)
        {
        	if(isSelected)
        	{
        		g.setColor(LAFConstants.CTA_BLUE_TINT);
					}
        	else
          {
        		g.setColor(LAFConstants.WHITE69);
					}
        }
        else
        {
        	g.setColor(tabPane.getForegroundAt(tabIndex));
        }
				BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, mnemIndex,textRect.x + xoffset, textRect.y + metrics.getAscent()); 				
      } 
      else 
      { // tab disabled
        // Disabled text looks embossed: a brighter copy, then a darker copy one pixel up and left.
        g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
				BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, mnemIndex,textRect.x + xoffset, textRect.y + metrics.getAscent()); 
										 
        g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
				BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, mnemIndex,textRect.x + xoffset - 1, textRect.y + metrics.getAscent() - 1);											 
      }
    }
 		// Restores the transform replaced above.
 		if (at != null)
		{
			g2.setTransform(at);
		}
	}
}
