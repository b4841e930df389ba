/*
 * Shows a fixed-size panel as a Popup placed at its owner's screen position, with a rounded white
 * frame and a close icon painted by its border. Any click on the panel hides it. showFloatingPopup
 * replaces a popup that is already open before creating a new one, and hideFloatingPopup clears
 * the stored popup, so at most one popup from this panel is shown at a time.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.border.Border;

import belsatec.res.ResBase;
import belsatec.uikit.UITools;

public class FloatingPopUpPanel extends JPanel 
{
	private static final long serialVersionUID = 955808663795044964L;

	// ----------------------------------------------------
	public static int CONTENT_PANEL_MARGIN = 40; 
	public static int CONTENT_PANEL_MARGIN_CORNER = 32; 
	
	// ----------------------------------------------------
	private Component m_owner = null;
	private ImageIcon m_close = null;
	private Popup     m_popUp = null;
	private PopupFactory m_popupFactory = null;

	// ----------------------------------------------------
	/** Creates a new instance */
	public FloatingPopUpPanel(Component owner, Dimension size) {

		m_owner = owner;
		// Loaded once here and drawn by the inner border on every paint.
		m_close = ResBase.loadIcon("icon_close_20x20.png");
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(Component.RIGHT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);

		setOpaque(false);
		setBackground(new Color(0.0f, 0.0f, 0.0f, 1.0f));		
		setForeground(UITools.DEFAULT_JPANEL_GRAY);
		
		setSize(size);
		setPreferredSize(size);		
		setMinimumSize(size);
		setMaximumSize(size);

		Border inner = new Border() {
			public void paintBorder(Component c, Graphics g, int x, int y,	int width, int height) {
				// Shrinking by one keeps the right and bottom edge lines inside the border area.
				width--;
				height--;
				
				g.setColor(Color.WHITE);
				// Starting 20 pixels above and extending the height by 20 moves the top rounded
				// corners above the painted area, so only the bottom corners look rounded.
				g.fillRoundRect(x, y - 20, width, height + 20, 10, 10);
				

				g.setColor(Color.gray);
				g.drawLine(x + width, y     , x + width, y + height); // |
				g.drawLine(x        , y + height, x + width, y + height); // -
				
							
				g.drawImage(m_close.getImage(), width + 10, 24, c);

			}
			public Insets getBorderInsets(Component c) { return new Insets(1,1,1,1); }
			public boolean isBorderOpaque() { return true; }
		};

		// The empty outer border leaves a 40-pixel margin on each side before the painted frame.
		Border outer = BorderFactory.createEmptyBorder(CONTENT_PANEL_MARGIN, CONTENT_PANEL_MARGIN, CONTENT_PANEL_MARGIN, CONTENT_PANEL_MARGIN);
		Border border = BorderFactory.createCompoundBorder(outer, inner);
		
		setBorder(border);
		
		
		// Only mouseClicked acts; a click anywhere on the panel hides the popup.
		addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {}

			public void mousePressed(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}
			
			public void mouseEntered(MouseEvent e) {}
			
			public void mouseClicked(MouseEvent e) {
				hideFloatingPopup();
			} 			
		});
		
	}
	
	public void showFloatingPopup() 
	{
		// The shared factory is fetched on first show and then reused.
		if (m_popupFactory == null)
			m_popupFactory = PopupFactory.getSharedInstance();
		
		// Hiding first ensures an earlier popup is not left open when a new one is created.
		if (m_popUp != null)
			hideFloatingPopup();
		
		setVisible(true);
		revalidate();

		// Lets the panel grow no smaller than the owner's current size.
		setMinimumSize(m_owner.getSize());

		int x = 0;
		int y = 0;

		// getLocationOnScreen throws when the owner is not showing, so the popup falls back to
		// screen origin 0,0.
		if (m_owner.isShowing()) {
			x = m_owner.getLocationOnScreen().x;
			y = m_owner.getLocationOnScreen().y;
		}

		m_popUp = m_popupFactory.getPopup(m_owner, this, x, y);
		m_popUp.show();
		
		repaint();
	}
	
	/**
	 * Applies a new fixed size before showing, overriding the size from the constructor.
	 */
	public void showFloatingPopup(Dimension size) 
	{
		setSize(size);
		setPreferredSize(size);		
		setMinimumSize(size);
		setMaximumSize(size);

		showFloatingPopup();
	}
	
	
	public void hideFloatingPopup() 
	{
		// The null check and reset make repeated calls harmless.
		if (m_popUp != null) {
			m_popUp.hide();
			m_popUp = null;
		}
	}
	
}
