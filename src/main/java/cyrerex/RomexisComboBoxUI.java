/*
 * Supplies the Swing UI delegate for combo boxes, with a light and a dark style chosen by the
 * "CYREREX_DARK_BUTTON" client property. createUI styles the component, attaches one shared
 * listener instance and returns a new delegate for each combo box. When that property later turns
 * TRUE, the shared listener restyles the source combo box, its arrow button and its popup list
 * through the combo box's own delegate. The paint methods pick colours from focus, popup
 * visibility, enabled state and the same property, and the size methods add fixed padding to the
 * basic results.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

import cyrerex.icons.Icons;

import sun.swing.DefaultLookup;

public class RomexisComboBoxUI extends BasicComboBoxUI implements PropertyChangeListener
{

    /**
     * Arrow icons loaded once when the class initialises and shared by every instance through
     * these static fields.
     */
    public static ImageIcon m_popupArrowL;
    public static ImageIcon m_popupArrowD;
    public static ImageIcon m_popupArrowR;

    static
    {
        m_popupArrowL = ImageFactory.loadIcon(Icons.class, "popuparrow_l.png", false);
        m_popupArrowD = ImageFactory.loadIcon(Icons.class, "popuparrow_d.png", false);
        m_popupArrowR = ImageFactory.loadIcon(Icons.class, "popuparrow_rollover.png", false);
    }
    
    /**
     * Shared listener only: it is never installed on a component, so its inherited fields stay
     * unset and propertyChange works through the event source's delegate instead.
     */
    private static RomexisComboBoxUI instance;

    static
    {
        instance = new RomexisComboBoxUI();
    }

    private RomexisComboBoxUI()
    {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Reacts only when the dark-mode client property is set to Boolean.TRUE; every other
        // property change is ignored.
        if (evt.getPropertyName().equals("CYREREX_DARK_BUTTON") && evt.getNewValue() == Boolean.TRUE)
        {
            // Assumes the listener sits only on combo boxes whose delegate is this class, as
            // createUI arranges; any other source fails these casts.
            JComboBox c = (JComboBox)evt.getSource();
            RomexisComboBoxUI ui = (RomexisComboBoxUI)c.getUI();
            
            // The dark-style icons are loaded again from resource URLs on each qualifying event,
            // not taken from the static fields.
            ImageIcon m_DownArrow = ImageFactory.loadIcon(Icons.class.getResource("i_arrow_down_primary.png"), false, true);
            ImageIcon m_DownArrowS = ImageFactory.loadIcon(Icons.class.getResource("i_arrow_down_selected.png"), false, true);
            
            // arrowButton, comboBox and listBox are inherited fields set when the delegate is
            // installed, so each is checked before use.
            if (ui.arrowButton != null)
            {
                ui.arrowButton.setIcon(m_DownArrow);
                ui.arrowButton.setRolloverIcon(m_DownArrowS);
            }
            
            if (ui.comboBox != null)
            {
                ui.comboBox.setBackground(LAFConstants.grey7);
                ui.comboBox.setForeground(LAFConstants.WHITE69);
            }
            
            if (c != null)
            {
                c.setBackground(LAFConstants.grey7);
                c.setForeground(LAFConstants.WHITE69);
                
                RomexisComboBoxUI cui = (RomexisComboBoxUI)c.getUI();
                
                if (cui != null)
                {
                    if (cui.arrowButton != null)
                    {
                        cui.arrowButton.setOpaque(false);
                        cui.arrowButton.setIcon(m_DownArrow);
                        cui.arrowButton.setRolloverIcon(m_DownArrowS);
                    }
                    
                
                    if (cui.listBox != null)
                    {   
                        cui.listBox.setSelectionBackground(LAFConstants.grey7);
                        cui.listBox.setSelectionForeground(Color.WHITE);
                        // Copies the dark flag onto the popup list so code that reads it from the
                        // list also sees the dark style.
                        cui.listBox.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
                    }
                }
            }
            
        }
    }

    /**
     * Renders the selected item at index -1, the combo's display area, then chooses colours: with
     * focus and popup closed, or when enabled, the list's selection colours; when disabled,
     * UI-default disabled colours in dark mode, otherwise WHITE background with DARK38 text.
     */
    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus)
    {
        ListCellRenderer renderer = comboBox.getRenderer();
        Component c;

        if ( hasFocus && !isPopupVisible( comboBox ) ) {
            c = renderer.getListCellRendererComponent( listBox,
                                                       comboBox.getSelectedItem(),
                                                       -1,
                                                       true,
                                                       false );
        }
        else {
            c = renderer.getListCellRendererComponent( listBox,
                                                       comboBox.getSelectedItem(),
                                                       -1,
                                                       false,
                                                       false );
            c.setBackground(UIManager.getColor("ComboBox.background"));
        }
        c.setFont(comboBox.getFont());
        if ( hasFocus && !isPopupVisible(comboBox) ) {
            c.setForeground(listBox.getSelectionForeground());
            c.setBackground(listBox.getSelectionBackground());
        }
        else {
            if ( comboBox.isEnabled() ) {
                c.setForeground(listBox.getSelectionForeground());
                c.setBackground(listBox.getSelectionBackground());
            }
            else {
                boolean dark = comboBox.getClientProperty("CYREREX_DARK_BUTTON") == Boolean.TRUE;
                
                if (dark)
                {
                    c.setForeground(DefaultLookup.getColor(comboBox, this,
                                                           "ComboBox.disabledForeground", null));
                    c.setBackground(DefaultLookup.getColor(comboBox, this,
                                                           "ComboBox.disabledBackground", null));
                
                }
                else
                {
                    c.setBackground(Color.WHITE);
                    c.setForeground(LAFConstants.DARK38);
                }
            }
        }


        // A JPanel renderer is validated while painting so its children are laid out before they
        // are drawn.
        boolean shouldValidate = false;
        if (c instanceof JPanel)  {
            shouldValidate = true;
	}

        // Padding insets shrink the paint area, e.g. bounds (0,0,100,20) with left 2, right 3, top
        // 1, bottom 1 gives x 2, y 1, w 95, h 18.
        int x = bounds.x, y = bounds.y, w = bounds.width, h = bounds.height;
        if (padding != null) {
            x = bounds.x + padding.left;
            y = bounds.y + padding.top;
            w = bounds.width - (padding.left + padding.right);
            h = bounds.height - (padding.top + padding.bottom);
        }

        currentValuePane.paintComponent(g, c, comboBox, x, y, w, h, shouldValidate);

    }

    /**
     * Fills the value area only for opaque combo boxes; the saved colour is restored afterwards so
     * later painting on the same Graphics is not affected.
     */
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
    {
        Color savedColor = g.getColor();

        if ( comboBox.isOpaque() ) {
            
            // In the dark style the fill is grey7 whether or not the combo box is enabled.
            boolean dark = comboBox.getClientProperty("CYREREX_DARK_BUTTON") == Boolean.TRUE;
            
            if (!dark)
            {
                if ( comboBox.isEnabled() ) {
                    g.setColor(DefaultLookup.getColor(comboBox, this,
                                                      "ComboBox.selectionBackground", null));
                }
                else {
                    g.setColor(DefaultLookup.getColor(comboBox, this,
                                                    "ComboBox.disabledBackground", null));
                }
                
            }
            else
            {
                g.setColor(LAFConstants.grey7);
            }
            g.fillRect(bounds.x,bounds.y,
                    bounds.width,bounds.height);
        }


        g.setColor(savedColor);
    }

    protected JButton createArrowButton()
    {
        // Any non-null value of the property selects the dark icons here, including Boolean.FALSE,
        // while the other methods require Boolean.TRUE. The button is built during installation,
        // so only a value set beforehand affects this choice.
        boolean dark = comboBox.getClientProperty("CYREREX_DARK_BUTTON") != null;
        ImageIcon m_DownArrow = ImageFactory.loadIcon(Icons.class, "i_arrow_down_primary.png", dark);
        ImageIcon m_DownArrowS = ImageFactory.loadIcon(Icons.class, "i_arrow_down_selected.png", dark);
        
        JButton button = new JButton(m_DownArrow);
        button.setRolloverEnabled(true);
        button.setRolloverIcon(m_DownArrowS);
        
        // Gives the arrow button the basic button delegate, not the one the current look and feel
        // would install for JButton.
        ComponentUI bui = BasicButtonUI.createUI(button);
        button.setUI((ButtonUI)bui);
        button.setName("ComboBox.arrowButton");
        button.setOpaque(false);
        button.setBackground(LAFConstants.COMPONENT_BACKGROUND);
        return button;
    }
    
    public Dimension getMinimumSize(JComponent c)
    {
        // The minimum and preferred sizes both gain 4 pixels in width and 2 in height, e.g. a
        // basic 120x20 becomes 124x22.
        Dimension d = super.getMinimumSize(c);
        d.width += 4;
        d.height += 2;
        
        return d;
    }
    
    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        Dimension d = super.getPreferredSize(c);
        d.width += 4;
        d.height += 2;
        return d;
    }
    
        /* Part of LAF Code */
    public static ComponentUI createUI(JComponent c)
    {
        // Chooses the initial background from the dark flag before the delegate is installed.
        boolean dark = c.getClientProperty("CYREREX_DARK_BUTTON") == Boolean.TRUE;
        if (dark)
            c.setBackground(LAFConstants.GREY7);
        else
            c.setBackground(Color.white);
        
        // Every combo box shares one listener instance, registered at most once on each
        // component.
        c.removePropertyChangeListener(RomexisComboBoxUI.instance);
        c.addPropertyChangeListener(RomexisComboBoxUI.instance);
        RomexisLookAndFeel.setButtonFontAndColor(c);
        c.setBorder(RomexisBorderFactory.createRoundedBorder());
        // Each combo box gets its own delegate, while the listener registered above stays the
        // single shared instance.
        return new RomexisComboBoxUI();
    }
    
    @Override
    protected ListCellRenderer createRenderer()
    {
        // Replaces the basic default renderer, so the combo box and its popup list draw items with
        // this renderer.
        return new RomexisComboBoxRenderer();
    }
    
    public void paint(Graphics g, JComponent c)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        // The text antialiasing hint is set before the basic painting so rendered text uses it;
        // the cast assumes the Graphics is a Graphics2D.
        super.paint(g, c);
    }
}
