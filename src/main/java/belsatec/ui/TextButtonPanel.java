/*
 * Wraps an icon button in a vertical panel that shows a label copy of the button's icon above a
 * fixed-height title row, paints its own hover, pressed and selected backgrounds, and turns mouse
 * releases into the button's action or listener calls. The real button is not added to the panel.
 * Listeners registered on the button keep the label's icon, enabled state, visibility and text
 * colour in step with it. The panel's mouse listener sets m_MouseOn and m_MouseDown, which paint
 * reads to choose a look. Tooltip text lives on the button, because the panel's tooltip getter and
 * setter forward to it.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class TextButtonPanel extends JPanel
{
    /**
     * True while the pointer is over the panel: set on enter, cleared on exit, and read by paint
     * to draw the hover background.
     */
    boolean m_MouseOn;
    /**
     * True from a single-click press until its release, click or the pointer leaving; paint uses
     * it to drop the half-alpha overlay of the normal icon.
     */
    boolean m_MouseDown;

    /**
     * The wrapped button, which supplies icons, enabled and selected state, tooltip text and the
     * action or listeners fired on release.
     */
    AbstractButton m_Button;
    /**
     * Receives forwarded enter, exit and popup-trigger events from the panel's mouse listener, so
     * it must not be null once the mouse is used.
     */
    Container m_Parent;
    /**
     * Label showing the button's icon; paint draws its highlights and icons at this label's
     * position.
     */
    JLabel m_FakeButton;
    JLabel m_TextLabel;
    /**
     * Set when there is help text or a title that differs from the tooltip; getToolTipLocation
     * then places the tip below the panel.
     */
    boolean m_LargeTip;
    /**
     * When true, paint draws only the button's own icon and skips the children and highlight
     * backgrounds, so the title is not painted; hover and selection show the selected icon.
     */
    public boolean m_UseOrigIcons;
    /**
     * Halves the drawing scale of icons in paint; the constructor resets it to false, so only
     * later writes turn it on.
     */
    public boolean m_ScaleIcons;
    Action m_Action;
    String m_ActionCommand;
    /**
     * Chooses white text and a translucent white hover fill instead of dark text and a blue fill.
     */
    boolean m_DarkMode;
    
    /**
     * Delegates with scaling and dark mode both off.
     */
    public TextButtonPanel(AbstractButton button, Container parent)
    {
        this (button, parent, false, false);            
    }

    /**
     * Kept so setTitlePanelVisible can hide the title row.
     */
    private JPanel m_titlePanel;
    /**
     * scale halves the label's fixed size and ties the title width to half the button width; dark
     * selects the light-on-dark colours. The button must have an icon, since its size is read
     * directly.
     */
    public TextButtonPanel(final AbstractButton button, Container parent, boolean scale, boolean dark)
    {
        super();        
        
        m_Button = button;
        m_Parent = parent;
        
        m_Action = m_Button.getAction();
        m_ActionCommand = m_Button.getActionCommand();
        m_ScaleIcons = false;
        m_DarkMode = dark;
        // Stacks the icon label over the title row; zero alignments pin the panel to the top left
        // in a parent box layout.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(0f);
        setAlignmentY(0f);
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        // Panel and button are transparent so the rounded backgrounds from paint and the parent
        // show through.
        setOpaque(false);
        button.setOpaque(false);
        final JLabel fakeButton = new JLabel(button.getIcon());
        fakeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        fakeButton.setEnabled(button.isEnabled());
        m_FakeButton = fakeButton;
        // Both are focusable so the key listeners copied below can receive key events.
        fakeButton.setFocusable(true);
        this.setFocusable(true);
        
        //create image that is used when button is disabled
        ImageIcon plankIcon = new ImageIcon();
        // A fully transparent image of the icon's size, so a disabled label draws nothing but
        // keeps its size; paint then draws the icon at 30% alpha instead.
        BufferedImage bimage = new BufferedImage(m_Button.getIcon().getIconWidth(), m_Button.getIcon().getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        plankIcon.setImage(bimage);
        fakeButton.setDisabledIcon(plankIcon);
        fakeButton.setName(button.getName());
        
        // Copies the key listeners the button has now onto the label and the panel, so keys typed
        // while either has focus reach the button's handlers; listeners added to the button later
        // are not copied.
        for (KeyListener kl: button.getKeyListeners()) {
            m_FakeButton.addKeyListener(kl);
            this.addKeyListener(kl);
        }
        JLabel textLabel = new JLabel();
        m_TextLabel = textLabel;
        // On any property change, mirrors the enabled state, text colour and selected or normal
        // icon, and invalidates the parent so its layout is redone at the next validation.
        button.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (fakeButton.isEnabled() != button.isEnabled()) {
					fakeButton.setEnabled(button.isEnabled());
				}
				TextButtonPanel.this.repaint();
				if (TextButtonPanel.this.getParent() != null) {
					TextButtonPanel.this.getParent().invalidate();
				}
				if (button.isEnabled()) {
					if (TextButtonPanel.this.m_DarkMode) {
						textLabel.setForeground(Color.WHITE);
					} else {
						textLabel.setForeground(LAFConstants.DARK54);
					}
				} else {
					textLabel.setForeground(new Color(128,128,128));
				}
				if (button.getSelectedIcon() != null && button.isSelected()) {
					fakeButton.setIcon(button.getSelectedIcon());
				} else {
					fakeButton.setIcon(button.getIcon());
				}
			}
        	
        });
        // Model changes such as selection fire here, so the label's icon also follows setSelected
        // calls made from code.
        button.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent ae) {
				TextButtonPanel.this.repaint();
				if (button.getSelectedIcon() != null && button.isSelected()) {
					fakeButton.setIcon(button.getSelectedIcon());
				} else {
					fakeButton.setIcon(button.getIcon());
				}				
			}
		});
        // Mirrors the button's visibility onto the label only; the panel and its title row stay
        // visible.
        button.addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentShown(ComponentEvent ce) {
				if (!button.isVisible()) {
					fakeButton.setVisible(false);
				} else {
					fakeButton.setVisible(true);
				}
			}
			
			@Override
			public void componentHidden(ComponentEvent ce) {
				if (!button.isVisible()) {
					fakeButton.setVisible(false);
				} else {
					fakeButton.setVisible(true);
				}
			}
		});
        // Lets code that holds only the button find its panel.
        button.putClientProperty("Romexis.TextButtonPanel", this);
        add(fakeButton);
        // Fixes the label at half its preferred size; for example, a 32x32 icon gives a 16x16
        // label.
        if (scale) {
            Dimension p = fakeButton.getPreferredSize();
            p.height = p.height / 2;
            p.width = p.width / 2;
            fakeButton.setMinimumSize(p);
            fakeButton.setMaximumSize(p);
            fakeButton.setPreferredSize(p);
        }
        String btitle = (String)button.getClientProperty("Romexis.ButtonTitle");
        // A missing title becomes a space, which the trim below turns into an empty string.
        if (btitle == null) {
            btitle = " ";
        }
        btitle = btitle.trim();
        String[] words = btitle.split(" ");
        String te = "<html><center>" + btitle + "</center></html>";
        textLabel.setText(btitle);
        if (button.isEnabled()) {
            if (m_DarkMode) {
                textLabel.setForeground(Color.WHITE);
            } else {
                textLabel.setForeground(LAFConstants.DARK54);
            }
        } else {
            textLabel.setForeground(new Color(128,128,128));
        }
        textLabel.setFont(textLabel.getFont().deriveFont(11.0f));
        textLabel.setVerticalTextPosition(SwingConstants.CENTER);
        textLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        // Glue on both sides centres the title in a row whose size is fixed below.
        JPanel labelCP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        labelCP.setOpaque(false);
        labelCP.add(Box.createHorizontalGlue());
        labelCP.add(textLabel);
        labelCP.add(Box.createHorizontalGlue());
        textLabel.setAlignmentY(TOP_ALIGNMENT);
        textLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        int maxw = textLabel.getPreferredSize().width;
        labelCP.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        // Row width is the button width plus 11, widened to the text width unless scaled. For
        // example, a 40 px button with 70 px text gives 70; when scaled it gives 40/2+11 = 31
        // whatever the text.
        int min = button.getPreferredSize().width + 11;
        if (scale) {
            min = button.getPreferredSize().width / 2 + 11;
        } else {
            if (maxw > min) {
                min = maxw;
            }
        }
        // All four sizes are set so the box layout can neither stretch nor shrink the 14 px title
        // row.
        Dimension d = new Dimension(min, 14);
        labelCP.setMaximumSize(d);
        labelCP.setMinimumSize(d);
        labelCP.setPreferredSize(d);
        labelCP.setSize(d);
        labelCP.setOpaque(false);
        m_titlePanel = labelCP;
        add(labelCP);
        
        // A MouseListener stored under this key is added to the panel, and any non-null value
        // makes isPopupButton true, so a corner triangle is drawn.
        Object mousemenu = button.getClientProperty("Romexis.cornerMenu");
        // Read on release for toggle buttons: only an explicit false stops the release from
        // flipping the selection.
        Boolean mousemenu_unset = (Boolean)button.getClientProperty("Romexis.cornerMenu.unset");
        
        if (mousemenu != null && mousemenu instanceof MouseListener) {
            addMouseListener((MouseListener)mousemenu);
        }

        addMouseListener(new MouseAdapter() 
        {
            @Override
            public void mouseEntered(MouseEvent me) 
            {
                m_MouseOn = true;
                TextButtonPanel.this.repaint();
                // Enter and exit are passed on to the parent's mouse listeners so the parent can
                // track the pointer too.
                for (MouseListener ml: m_Parent.getMouseListeners()) {
                    ml.mouseEntered(me);
                }
            }
            @Override
            public void mouseExited(MouseEvent me)
            {
                m_MouseOn = false;
                m_MouseDown = false;
                TextButtonPanel.this.repaint();
                for (MouseListener ml: m_Parent.getMouseListeners()) {
                    ml.mouseExited(me);
                }
            }

            @Override
            public void mouseClicked(MouseEvent me)
            {
                // Later clicks of a multi-click are ignored here and in press and release, so a
                // double click fires the button once.
                if (me.getClickCount() > 1) {
                    return;
                }
                m_MouseDown = false;
                TextButtonPanel.this.repaint();
                RxLogWriter.LOG.debug("TextButtonPanel:mouseClicked:" + me.getButton() + ":" + me.isPopupTrigger());
                if (me.isPopupTrigger()) {
                    for (MouseListener ml: m_Parent.getMouseListeners()) {
                        ml.mouseClicked(me);
                    }
                }
                
            }
            
            @Override
            public void mousePressed(MouseEvent me) 
            {
                if (me.getClickCount() > 1) {
                    return;
                }
                m_MouseDown = true;
                TextButtonPanel.this.repaint();
                RxLogWriter.LOG.debug("TextButtonPanel:mousePressed:" + me.getButton() + ":" + me.isPopupTrigger());
                // Popup triggers go to the parent's mouse listeners, which can show a menu.
                if (me.isPopupTrigger()) {
                    for (MouseListener ml: m_Parent.getMouseListeners()) {
                        ml.mousePressed(me);
                    }
                    return;
                }
            }
        
            @Override
            public void mouseReleased(MouseEvent me) 
            {
                if (me.getClickCount() > 1) {
                    return;
                }
                m_MouseDown = false;
                TextButtonPanel.this.repaint();
                RxLogWriter.LOG.debug("TextButtonPanel:mouseReleased:" + me.getButton() + ":" + me.isPopupTrigger());
                
                // A disabled button only resets the pressed look.
                if (!button.isEnabled()) {
                    return;
                }
                // A popup release goes to the parent, and a plain right-button release is ignored,
                // so only other mouse buttons fire the action.
                if (me.isPopupTrigger()) {
                    for (MouseListener ml: m_Parent.getMouseListeners()) {
                        ml.mouseReleased(me);
                    }
                    return;
                }
                else {
                    if (me.getButton() == MouseEvent.BUTTON3) {
                        RxLogWriter.LOG.debug("TextButtonPanel:mouseReleased:right mouse release, do nothing");
                    	return;
                    }
                    
                }
                
                // check that we are actually over the button
                Point p = me.getPoint();
                // The release point and the panel bounds are compared in screen coordinates, so a
                // release after dragging off the panel does nothing.
                try {
                  SwingUtilities.convertPointToScreen(p, TextButtonPanel.this);
                } catch (Throwable t) {
                    p = me.getPoint();
                    SwingUtilities.convertPointToScreen(p, TextButtonPanel.this);
                }
                Point pp = null;
                try {
                    // getLocationOnScreen throws when the panel is not showing; the release is
                    // then ignored.
                    pp = TextButtonPanel.this.getLocationOnScreen();
                }
                catch (Throwable ex) {
                    return;
                }
                Rectangle r = new Rectangle(pp, TextButtonPanel.this.getSize());
                if (!r.contains(p)) {
                    return;
                }

                // Toggle buttons flip their selection first, then fire.
                if (button instanceof JToggleButton) {
                    if (mousemenu_unset == null || (mousemenu_unset != null && mousemenu_unset)) {
                        if (button.isSelected()) {
                            button.setSelected(false);
                        }
                        else {
                            button.setSelected(true);
                        }
                    }
                    // An Action gets an event whose source is the button and whose command is the
                    // button's action command; without one, each listener gets command "Click"
                    // with the mouse modifiers.
                    Action action = button.getAction();
                    if (action != null) {
                        button.getAction().actionPerformed(new ActionEvent(button,me.getID(),button.getActionCommand()));
                    }
                    else {
                        for (ActionListener a: m_Button.getActionListeners()) {
                            a.actionPerformed(new ActionEvent(button,me.getID(),"Click",me.getModifiers()));
                        }
                    }
                } 
                else if (button != null && button.getAction() != null && fakeButton == null) {
                    button.getAction().actionPerformed(new ActionEvent(button,me.getID(),button.getActionCommand()));
                }
                else {
                    // Plain buttons notify each action listener with the icon label as source and
                    // command "Click".
                    for (ActionListener a: m_Button.getActionListeners()) {
                        a.actionPerformed(new ActionEvent(m_FakeButton,me.getID(),"Click",me.getModifiers()));
                    }
                }
            }
        });

        // Gives 4 px above and below and 2 px at the sides around the icon and title.
        setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));

        String tip = "<html><body>";
        String tooltip = button.getToolTipText();
        String help = (String)button.getClientProperty("Romexis.ButtonHelp");
        tip += "<table><tr><th><div style=\"text-align:left\">";
        // With help text, m_LargeTip is set and the help becomes the tooltip text below.
        if (help != null) {
            tip += tooltip;
            tip += "<td></table>";
            tip += "<table><tr><td width=20>&nbsp<td width=200><b><font color=gray>" + help;
            m_LargeTip = true;
        }
        else if (btitle.equals(tooltip)) {
            tip = button.getToolTipText();
        }
        else {
            tip += btitle + "<td></table>";
            tip += "<table><tr><td width=20>&nbsp<td width=200><b><font color=gray>" + tooltip;
            m_LargeTip = true;
        }

        // Help takes precedence over the tooltip; the overridden setter stores it on the button.
        setToolTipText(help != null ? help : tooltip);

        // Registers for usage tracking under the button's trackName client property, or under a
        // fixed placeholder name when none is set.
        UsageTrackingTools.register(this, button.getClientProperty("trackName") != null ? button.getClientProperty("trackName").toString() 
                                            : "Button:NO SET CLIENTPROPERTY \"trackName\"", m_Button);

        // The overridden setToolTipText skips JComponent's own registration with ToolTipManager,
        // so the panel must register here for tooltips to show.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    // large tips are shown below the panel
    @Override
    public Point getToolTipLocation(MouseEvent event) {
        // Large tips appear 4 px below the panel's bottom-left corner; null keeps ToolTipManager's
        // default position near the pointer.
        if (m_LargeTip) {
            return new Point(0, getHeight() + 4); 
        }
        else {
            return null;
        }
    }


    /**
     * Fills a black rounded rectangle at alpha base, darkens the left, right and top 4 px strips
     * at base/2, then outlines it with a 2 px stroke at base*2. For example, base 40 gives 40, 20
     * and 80. Since base*2 must stay within 255, base can be at most 127.
     */
    private void drawRoundRect(Graphics2D g2, int w, int h, int base)
    {
    	g2.setColor(new Color(0,0,0,base));
        final int arc = 8;
    	g2.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
    	
        g2.setColor(new Color(0,0,0,base/2));
    	g2.fillRoundRect(0, 0, 4, h - 1, arc, arc);
    	g2.fillRoundRect(w - 4, 0, 4, h - 1, arc, arc);
    	g2.fillRoundRect(0, 0, w - 1, 4, arc, arc);
    	
        g2.setStroke(new BasicStroke(2));
        g2.setColor(new Color(0,0,0,base*2));
    	g2.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
    	
    }
    
    public JLabel getFakeButton() { 
        return m_FakeButton;
    }


    /**
     * Chooses one of three looks: a selected and enabled toggle, hover over an enabled button, or
     * idle or disabled. Each highlight is a 32x32 rounded square at the icon label's position,
     * drawn before the children so the icon sits on top.
     */
    @Override
    public void paint(Graphics g)
    {
        int w = this.getWidth();
        int h = this.getHeight();
        if (m_Button instanceof JToggleButton && m_Button.isEnabled() && m_Button.isSelected()) {
            if (m_UseOrigIcons) {
                Icon i = m_Button.getSelectedIcon();
                i.paintIcon(this, g, m_FakeButton.getX(), m_FakeButton.getY());
                return;
            }
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(LAFConstants.CTA_BLUE);
        	// A blue square is drawn behind the selected icon, then the children, then the corner
        	// triangle for popup buttons.
        	g2.fillRoundRect(m_FakeButton.getX(), m_FakeButton.getY(), 32, 32, 8, 8);
        	super.paint(g);

            if (isPopupButton()) {
                drawBlackCorner(g2);
            }
        }
        else {
            Graphics2D g2 = (Graphics2D)g;
            Icon i = m_Button.getIcon();
            if (m_MouseOn && m_Button.isEnabled()) {
                if (m_UseOrigIcons) {
                    i = m_MouseDown ? m_Button.getSelectedIcon() : m_Button.getSelectedIcon(); //get selected icon to replace the text hover icons with icons
                    i.paintIcon(this, g, m_FakeButton.getX(), m_FakeButton.getY());
                    return;
                }

                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Dark mode uses a faint translucent white square instead of blue.
                if (m_DarkMode) {
                    g2.setColor(new Color(1,1,1,64));
                } else {
                    g2.setColor(LAFConstants.CTA_BLUE);
                }
                
                g2.fillRoundRect(m_FakeButton.getX(), m_FakeButton.getY(), 32, 32, 8, 8);
                // Scaled icons are drawn alone at half scale, so the children, including the
                // title, are not painted.
                if (m_ScaleIcons) {
                    g2.scale(0.50, 0.50);
                    if (i != null && m_FakeButton != null) {
                        i.paintIcon(this, g2, m_FakeButton.getX(), m_FakeButton.getY());
                    }
                    g2.scale(1.0, 1.0);
                } else {
                    super.paint(g);

                    // The text colour is reset to the enabled colour for the current mode on each
                    // hover paint.
                    if (m_DarkMode) {
                        m_TextLabel.setForeground(Color.WHITE);
                    } else {
                        m_TextLabel.setForeground(LAFConstants.DARK54);
                    }
                    // get selected icon to replace the normal icon
                    i = m_Button.getSelectedIcon();
                    if (i != null) {
                    	if (!m_MouseDown) {
                    		i.paintIcon(this, g, m_FakeButton.getX(), m_FakeButton.getY());
                    		i = m_Button.getIcon();
                    		Composite oldc = g2.getComposite();
                    		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                    		i.paintIcon(this, g, m_FakeButton.getX(), m_FakeButton.getY());                    		
                    		g2.setComposite(oldc);
                    	} else {
                    		i.paintIcon(this, g, m_FakeButton.getX(), m_FakeButton.getY());
                    	}
                    }
                }
                if (isPopupButton()) {
                    drawBlackCorner(g2);
                }
            }
            else {
                if (m_UseOrigIcons) {
                    i.paintIcon(this, g, m_FakeButton.getX(), m_FakeButton.getY());
                    return;
                }
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (m_ScaleIcons) {
                    g2.scale(0.50, 0.50);
                } 

                if (m_ScaleIcons) {
                    if (i != null && m_FakeButton != null) {
                        i.paintIcon(this, g2, m_FakeButton.getX(), m_FakeButton.getY());
                    }
                }
                else {
                    super.paint(g);
                }

                if (isPopupButton()) {
                    drawBlackCorner((Graphics2D)g);
                }

                if (m_ScaleIcons) {
                    g2.scale(1.0, 1.0);
                }
                
                // The label's disabled icon is blank, so the icon is drawn here at 30% alpha; it
                // must be an ImageIcon or the cast throws ClassCastException.
                if (!m_Button.isEnabled()) 
                {
                	i = m_Button.getIcon();
                	ImageIcon ii = (ImageIcon)i;
                	Composite oldc = g2.getComposite();
            		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            		
                	g2.drawImage(ii.getImage(), m_FakeButton.getX(), m_FakeButton.getY(), null);
                	g2.setComposite(oldc);                	
                }
            }
        }
    }
    
    /**
     * Triangle cached in panel coordinates, built on first use from the panel size at that time.
     */
    Polygon arrowHead = null;
    private void drawBlackCorner(Graphics2D g2)
    {
        int w = this.getWidth();
        int h = this.getHeight();
        
        AffineTransform old = g2.getTransform();

        // With a showing title longer than one character, the translation moves the panel's
        // bottom-right corner onto the label's. For example, a 32x32 label at (4,4) in a 40x60
        // panel gives a shift of (-4,-24), so the triangle tip at (39,59) lands at (35,35).
        // Otherwise the triangle sits 2 px left of and 1 px above the panel's corner.
        if (m_TextLabel != null && m_TextLabel.getText().trim().length() > 1 && m_TextLabel.isShowing()) {
            Point p = m_FakeButton.getLocation();
            p.x += m_FakeButton.getWidth();
            p.y += m_FakeButton.getHeight();
            g2.translate(p.x - w, p.y - h);
        }
        else {
            g2.translate(-2, -1);
        }

        if (arrowHead == null) {
            // A right triangle with 6 px legs in the bottom-right corner.
            arrowHead = new Polygon();
            arrowHead.addPoint(w - 6 - 1, h - 1);
       	    arrowHead.addPoint(w - 1, h - 6 - 1);
       	    arrowHead.addPoint(w - 1, h - 1);
        }

        g2.setColor(LAFConstants.HERO);
   	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                  RenderingHints.VALUE_ANTIALIAS_ON);
   	g2.fill(arrowHead);

        // Restores the transform so that later drawing is not offset.
        g2.setTransform(old);
    }


    /**
     * True whenever the button carries the corner-menu client property, the same value the
     * constructor may add as a mouse listener.
     */
    public boolean isPopupButton() {
        if (m_Button != null && m_Button.getClientProperty("Romexis.cornerMenu") != null) {
            return true;
        }
        return false;
    }

    
	/**
	 * Stores the text on the button instead of the panel; m_Button is null until the constructor
	 * assigns it, so the guard covers any earlier call.
	 */
	@Override
	public void setToolTipText(String text) {
		if (m_Button != null) {
			m_Button.setToolTipText(text);
		}
	}
	@Override
	public String getToolTipText() {
		// Reads the button's tooltip, which ToolTipManager then shows for the panel.
		if (m_Button != null) {
			return m_Button.getToolTipText();
		} else {
			return null;
		}
	}

	public boolean isMouseOn() {
		return m_MouseOn;
	}

	public boolean isMouseDown() {
		return m_MouseDown;
	}
	
	/**
	 * Shows or hides only the title row under the icon.
	 */
	public void setTitlePanelVisible(boolean isVisible){
		m_titlePanel.setVisible(isVisible);
	}


}
