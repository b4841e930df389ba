/*
 * Paints JMenu headers, both in a menu bar and as submenus inside popups. In a bar the header
 * keeps its text at the left edge and turns blue with white text when armed or selected. In a
 * popup it follows the menu item look, with a wider row that leaves room for the arrow. paint
 * draws the highlight, lets the basic painter run with the arrow icon cleared, then draws the
 * arrow itself at the right edge. useCheckAndArrow separates top-level menus from submenus for
 * both sizing and arrow drawing.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

public class RomexisMenuUI extends BasicMenuUI {

    public RomexisMenuUI() {
    }

    @SuppressWarnings({ "SameReturnValue", "UnusedParameters" })
    public static ComponentUI createUI(JComponent c) {
	return new RomexisMenuUI();
    }

    public void installUI(JComponent c) {
	super.installUI(c);
	RomexisLookAndFeel.setFont(c);

	final JMenuItem b = (JMenuItem) c;

	// The listener fires on the first hierarchy change, such as being added to a parent. It
	// removes itself so that it runs only once, and forces the item non-opaque again, overriding
	// any opacity set between installUI and that change.
	c.addHierarchyListener(new HierarchyListener() {
	    public void hierarchyChanged(HierarchyEvent he) {
		b.removeHierarchyListener(this); // don't need this anymore
		menuItem.getParent();
		b.setOpaque(false);
	    }
	});
	c.setBackground(new Color(0xff, 0xff, 0xff, 0));
	c.setOpaque(false);
    }

    /**
     * Install the defaults.
     */
    protected void installDefaults() {
	super.installDefaults();
	defaultTextIconGap = 1;
    }

    protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int defaultTextIconGap) {
	// Height is 26 for any font. Outside a menu bar the width grows by 34, and a menu that is not
	// top-level adds 20 more, so a submenu whose basic width is 100 becomes 154; a header in a bar
	// keeps the basic width.
	Dimension s = super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
	s.height = 26;
	if ((c.getParent() != null)
	    && ((c.getParent() instanceof JMenuBar)))  s.width += 0;
	else {
	    s.width += 34;
	}
	if (((c instanceof JMenu)) && (useCheckAndArrow()))
	    s.width += 20;
	return s;
    }

    public void paint(Graphics g, JComponent c) {
	JMenuItem b = (JMenuItem) c;

	ButtonModel model = b.getModel();
	Container parent = menuItem.getParent();
	// In a menu bar, armed or selected headers get the solid CTA_BLUE fill whether enabled or not;
	// the disabled image is used only inside popups.
	if ((parent instanceof JMenuBar)) {
	    if ((model.isArmed()) || (model.isSelected())) {
		g.setColor(LAFConstants.CTA_BLUE);
		g.fillRect(0, 0, b.getWidth(), b.getHeight());

	    }

	} else if ((model.isArmed())
		   || (((menuItem instanceof JMenu))
		       && (model.isSelected())))
	{
	    g.setColor(b.getBackground());
	    g.fillRect(0,0,b.getWidth(),b.getHeight());
	    if (b.isEnabled()) {
		g.setColor(LAFConstants.CTA_BLUE);
		g.fillRect(0, 0, b.getWidth(), b.getHeight());
	    } else {

		Image src = RomexisButtonUI.m_Disabled;
		Image img = ImageFactory.strechImage(src, 4,4,4,4, b.getWidth(), b.getHeight(), true,null,null);
		g.drawImage(img,0,0,null);

	    }

	}

	// The arrow field is cleared so the basic painter does not place it. It is then restored and
	// painted here, 4 pixels from the right edge and centered vertically plus one: a 26-pixel row
	// with an 8-pixel arrow puts it at y = (26 - 8) / 2 + 1 = 10. Top-level menus get no arrow.
	Icon ac = arrowIcon;
	arrowIcon = null;
	super.paint(g, c);
	arrowIcon = ac;

	if ((arrowIcon != null) && (useCheckAndArrow())) {

	    int offy = (b.getHeight() - arrowIcon.getIconHeight()) / 2 + 1;
	    arrowIcon.paintIcon(c,
				g,
				b.getWidth() -
					arrowIcon.getIconWidth() - 4,
				offy);
	}
    }

    /**
     * Returns false only for a JMenu whose isTopLevelMenu is true, reading the installed menuItem
     * field rather than a parameter.
     */
    private boolean useCheckAndArrow() {
	boolean b = true;
	if (((menuItem instanceof JMenu))
	    && (((JMenu) menuItem).isTopLevelMenu()))
	    b = false;
	return b;
    }

    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
	ButtonModel model = menuItem.getModel();
	FontMetrics fm = g.getFontMetrics();
	int mnemIndex = menuItem.getDisplayedMnemonicIndex();

	boolean menuincludesicons = false;
	boolean menuincludeschecks = false;

	Container parent = menuItem.getParent();
	if ((parent instanceof JPopupMenu)) {
	    JPopupMenu jpm = (JPopupMenu) parent;
	    MenuElement[] cc = jpm.getSubElements();
	    for (MenuElement c : cc) {
		if ((c instanceof JMenuItem)) {
		    JMenuItem ji = (JMenuItem) c;
		    if (ji.getIcon() != null) {
			menuincludesicons = true;
			break;
		    }
		}
		if ((c instanceof JCheckBoxMenuItem)|| (c instanceof JRadioButtonMenuItem)) {
		    menuincludeschecks = true;
		}
	    }
	}

	// Text in a menu bar is not shifted. A submenu with its own icon is shifted 70; otherwise the
	// shift is 30 when no sibling has an icon or is a check or radio item, else 13.
	if ((menuItem.getParent() != null)
	    && ((menuItem.getParent() instanceof JMenuBar)))
	    textRect.x += 0;
	else if (menuItem.getIcon() != null) {
	    textRect.x += 70;
	} else {
	    textRect.x += (!menuincludesicons && !menuincludeschecks)?30:13;
	}

	if (!model.isEnabled()) {
	    if ((UIManager.get("MenuItem.disabledForeground") instanceof Color)) {
		g.setColor(UIManager.getColor("MenuItem.disabledForeground"));

		RomexisButtonUI.drawStringUnderlineCharAt(
			menuItem,
			g,
			text,
			mnemIndex,
			textRect.x,
			textRect.y + fm.getAscent());

	    }
	    else {
		g.setColor(menuItem.getBackground().brighter());
		RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g,text, mnemIndex,
			textRect.x,
			textRect.y + fm.getAscent());
		g.setColor(menuItem.getBackground().darker());
		RomexisButtonUI.drawStringUnderlineCharAt(
			menuItem,
			g,
			text,
			mnemIndex,
			textRect.x - 1,
			textRect.y + fm.getAscent() - 1);
	    }
	}  else {
	    // Highlighted text, and the text of an armed or selected header sitting in a menu bar, is
	    // drawn white; otherwise the current Graphics color is kept.
	    if (((model.isArmed())
		|| (((menuItem instanceof JMenu))
		&& (model.isSelected())))) {
		g.setColor(Color.WHITE);
	    }
	    if (
		((model.isArmed()) ||
			(model.isSelected()))
			&& ((parent instanceof JMenuBar))
		)
		g.setColor(Color.WHITE);

	    RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text, mnemIndex,
		    textRect.x,
		    textRect.y + fm.getAscent());
	}
    }

    protected void paintBackground(Graphics g, JMenuItem menuItem,
	                         Color bgColor)
	{
	    ButtonModel model = menuItem.getModel();
	    Color oldColor = g.getColor();
	    int menuWidth = menuItem.getWidth();
	    int menuHeight = menuItem.getHeight();

	    // This draws only for an opaque item, which installUI and the hierarchy listener switch
	    // off. The left 29-pixel strip is darkened by 10 per channel unless the parent is a
	    // JMenuBar.
	    if (menuItem.isOpaque()) {
		if (model.isArmed()
		    || (menuItem instanceof JMenu && model.isSelected())) {
		    g.setColor(bgColor);
		} else {
		    Color cur = menuItem.getBackground();
			g.setColor(cur);
			g.fillRect(28, 0, menuWidth-28, menuHeight);
		if (!(menuItem.getParent() instanceof JMenuBar))
		    g.setColor(new Color(cur.getRed()-10,cur.getGreen()-10,cur.getBlue()-10));
			g.fillRect(0, 0, 29, menuHeight);
		}
		g.setColor(oldColor);
	    }
	    else if (model.isArmed() || (menuItem instanceof JMenu &&
					 model.isSelected())) {
		g.setColor(bgColor);
		g.setColor(oldColor);
	    }
	}

}
