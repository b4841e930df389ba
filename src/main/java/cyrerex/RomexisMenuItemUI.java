/*
 * Paints popup menu items with a fixed 26-pixel row, a blue highlight for the armed item and a
 * text indent chosen from the sibling items. installUI makes the item transparent, and paint draws
 * the highlight itself. It then hands off to the basic painter with the arrow icon cleared, and
 * also the check icon of an unselected check or radio item. The basic painter calls back into
 * paintText, which rescans the parent popup on each call, and into paintBackground.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class RomexisMenuItemUI extends BasicMenuItemUI {

    public static Image m_Rollover = ImageFactory
	    .loadImage("menu_rollover.png");

    public RomexisMenuItemUI() {
    }

    @SuppressWarnings({ "SameReturnValue", "UnusedParameters" })
    public static ComponentUI createUI(JComponent c) {
	return new RomexisMenuItemUI();
    }

    public void installUI(JComponent c) {
	super.installUI(c);
	RomexisLookAndFeel.setFont(c);
	c.setBackground(new Color(0xff, 0xff, 0xff, 0));
	c.setOpaque(false);

    }

    protected void installDefaults() {
	super.installDefaults();
	defaultTextIconGap = 1;
    }

    protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int defaultTextIconGap) {
	JMenuItem b = (JMenuItem) c;
	FontMetrics fm = b.getFontMetrics(b.getFont());
	int w = fm.stringWidth(b.getText());
	Icon i;
	if ((i = b.getIcon()) != null) {
	    w += defaultTextIconGap + i.getIconWidth();
	}
	// The Dimension from super is reused, but both sides are overwritten: for 60-pixel text and a
	// 16-pixel icon with gap 1, the width is 60 + 1 + 16 + 46 = 123, and the height is 26 for any
	// font.
	Dimension s = super.getPreferredMenuItemSize(c, checkIcon,
		arrowIcon, defaultTextIconGap);
	s.height = 26;
	s.width = w + 46;
	return s;
    }

    public void paint(Graphics g, JComponent c) {
	JMenuItem b = (JMenuItem) c;

	ButtonModel model = b.getModel();
	// Highlighted means armed, or a JMenu whose model is selected. Enabled items get a solid
	// CTA_BLUE fill; disabled ones get the disabled button image, stretched with 4-pixel borders
	// to one less than the item width and drawn from x = 1.
	if ((model.isArmed()) || (((menuItem instanceof JMenu))
		&& (model.isSelected()))) {
	    g.setColor(b.getBackground());
	    g.fillRect(0,0,b.getWidth(),b.getHeight());
	    if (b.isEnabled()) {
		g.setColor(LAFConstants.CTA_BLUE);
		g.fillRect(0, 0, b.getWidth(), b.getHeight());
	    } else {

		Image src = RomexisButtonUI.m_Disabled;
		Image img = ImageFactory.strechImage(src, 4,4,4,4, b.getWidth()-1, b.getHeight(), true,null,null);
		g.drawImage(img,1,0,null);

	    }

	}
	// A disabled item also gets that image whenever the pointer is over it, even when it is not
	// armed; getMousePosition returns null when the pointer is outside.
	if (!model.isEnabled()) {
	    if (null != b.getMousePosition(true)) { // disabled item under the mouse: draw the disabled background

		Image src = RomexisButtonUI.m_Disabled;
		Image img = ImageFactory.strechImage(src, 4,4,4,4, b.getWidth()-1, b.getHeight(), true,null,null);
		g.drawImage(img,1,0,null);

	    }

	}
	// super.paint reads the checkIcon and arrowIcon fields, so they are cleared only around that
	// call and put back after it; clearing checkIcon hides the box of an unselected check or radio
	// item.
	Icon oldIcon = checkIcon;
	if (((c instanceof JCheckBoxMenuItem))
		|| ((c instanceof JRadioButtonMenuItem))) {
	    JMenuItem mi = (JMenuItem) c;
	    if (!mi.isSelected()) {
		checkIcon = null;
	    }
	}
	Icon ac = arrowIcon;
	arrowIcon = null;
	super.paint(g, c);
	arrowIcon = ac;

	if (oldIcon != null) {
	    checkIcon = oldIcon;
	}
    }

    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
	ButtonModel model = menuItem.getModel();
	FontMetrics fm = g.getFontMetrics();
	int mnemIndex = menuItem.getDisplayedMnemonicIndex();
	boolean iconshown = false;
	int iconw = 0;

	if (menuItem.getIcon() != null) {
	    iconw = menuItem.getIcon().getIconWidth();
	}

	boolean ischeckradio = false;
	if ((menuItem instanceof JCheckBoxMenuItem) || (menuItem instanceof JRadioButtonMenuItem)) {
	    ischeckradio = true;
	    if (menuItem.isSelected()) {
		iconshown = true;
		if (checkIcon != null)
		    iconw = checkIcon.getIconWidth();
	    }
	}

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

	// The indent is 30 only when this item has no icon, no popup sibling has one, and neither this
	// item nor any sibling is a check or radio item; every other case shifts the text by 13.
	if (menuincludesicons) {
	    if ((menuItem.getIcon() == null) && (!iconshown)) {
		textRect.x += 13;
	    } else {
		textRect.x += 13;
	    }
	} else if ((menuItem.getIcon() == null) && (!iconshown) && (!ischeckradio) && (!menuincludeschecks))  {
	    textRect.x += 30;
	} else {
	    textRect.x += 13;
	}

	// Without a Color stored under MenuItem.disabledForeground, disabled text is embossed: it is
	// drawn in a brighter background color, then again one pixel up and left in a darker one.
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
		RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text, mnemIndex,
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
	}
	else{
	    // Highlighted text turns white; otherwise the text keeps the color the Graphics currently
	    // holds.
	    if (((model.isArmed()) || (((menuItem instanceof JMenu))
		    && (model.isSelected()))))
	    {
		g.setColor(Color.WHITE);
	    }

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

	    // installUI turns opacity off, so this draws only if the item is made opaque later, and an
	    // armed item gets no fill here. Otherwise the background fills from x = 28, and a 29-pixel
	    // strip covers the left edge, overlapping by one column. Inside a popup that strip is 10
	    // units darker per channel.
	    if (menuItem.isOpaque()) {
		if (model.isArmed()
		    || (menuItem instanceof JMenu && model.isSelected())) {
		    g.setColor(bgColor);
		} else {
		    Color cur = menuItem.getBackground();
			g.setColor(cur);
			g.fillRect(28, 0, menuWidth-28, menuHeight);
		if ((menuItem.getParent() instanceof JPopupMenu))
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
