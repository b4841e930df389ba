/*
 * A clickable Swing panel that stands in for a button. It shows an optional icon next to a content
 * panel, which is either supplied by the caller or built from title and hint labels, and its
 * border, text colors and highlight change on hover, press, selection and disable. Every
 * constructor ends in init, which installs one shared MouseAdapter, builds the icon column and
 * sets the first border. The flags m_MouseOn, m_Clicked, m_Selected and m_Enabled are read by
 * setCustomBorder, paint and the icon's paintComponent, so state changes go through
 * setCustomBorder and then repaint. In black mode a hover timer raises m_Popup2Fade to animate a
 * white rounded highlight with a slight zoom.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

/**
 * Could be used as a replacement for JButton. Uses dynamic background, so it
 * can react on mouse overing and hence optimal for labels which are enlisted.
 * 
 */
public class PseudoButtonPanel extends JPanel {

	/**
	 * Set by init from its stacked argument; setCustomBorder uses it to pick border insets, and
	 * init uses it to decide on the struts around the contents.
	 */
	public boolean stacked = false;

	/**
	 * Icon label, created in init only when a non-null icon is passed, so setIcon and getIcon need
	 * the panel to have been built with an icon.
	 */
	JLabel snap;
	/**
	 * Arc size for every rounded fill and border, copied from FadeBoxPanel once at construction.
	 */
	int corner = FadeBoxPanel.m_BoxBorderArc;

	/**
	 * White at alpha 70 of 255, drawn as a one-pixel bottom separator line between list entries.
	 */
	Color separator = new Color(255, 255, 255, 70);
	
	
	public JLabel m_TitleLabel;
	public JLabel m_HintLabel;
	public JLabel m_DateLabel;
	/**
	 * Text color saved the first time setEnabled(false) runs and restored on re-enable; it stays
	 * null until then.
	 */
	Color m_TextColor;
	/**
	 * Extra labels that setTextColor and setTextColorBySelection recolor along with the title and
	 * hint.
	 */
	LinkedList<JLabel> m_TextLabels = new LinkedList<JLabel>();
	boolean m_Enabled = true;
	boolean m_Selected = false;
	/**
	 * Written together with m_Clicked at the end of setCustomBorder, so both reflect the last
	 * border that was applied.
	 */
	public boolean m_MouseOn = false;
	public boolean m_Clicked = false;
	/**
	 * While this menu is showing, the mouse handlers return early and paint keeps the black-mode
	 * highlight on.
	 */
	JPopupMenu m_Popup;
	
	//Hover fade amount used in black mode
	public float m_Popup2Fade;
	/**
	 * The content panel handed to init; in the title constructors this is the wrapper panel they
	 * build.
	 */
	JPanel m_Contents;
	/**
	 * Alpha for the title label of the seven-argument constructor; 0 is treated as "no fade" and
	 * paints the label normally.
	 */
	float m_FadeValue = 0.0f;
	
	
	/**
	 * In black mode, while the panel is clicked, selected, hovered or its popup is showing, paints
	 * a white rounded fill with alpha equal to the fade and zooms the whole panel slightly;
	 * otherwise it paints normally.
	 */
	@Override
	public void paint(Graphics g) {
		if(FadeBoxPanel.m_BlackMode) {
			if(m_Clicked || m_Selected || m_MouseOn || (m_Popup != null && m_Popup.isShowing())) {
				float fade = m_Popup2Fade;
				
				
				// Selection or a click forces full strength, whatever point the hover animation
				// has reached.
				if(m_Selected || m_Clicked) fade = 1.0f;
				
				Graphics2D g2 = (Graphics2D) g;
		        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				
				AffineTransform oldt = g2.getTransform();
				
				double cur_width = getWidth();
				double target_width = cur_width + 8;
				
				// Growing the width by 8 px gives a full scale of (w+8)/w; for w = 400 that is
				// 1.02, and at fade 0.5 the scale is 1.01.
				double full_scale = target_width / cur_width;
				
				double scale_remainder = full_scale - 1;
				
				
				
				double scale = 1 + scale_remainder * fade;
				
				// Below 300 px the +8 rule would zoom too much (4% at w = 200), so narrow panels
				// grow by at most 1%.
				if(cur_width < 300) {
					scale = 1.0 + 0.01 * fade;
				}
				
				
				g2.scale(scale, scale);
				
				double w = getWidth();
				double h = getHeight();
				
				// Shifts back by half the growth, so the enlarged panel stays about centred
				// instead of growing only to the right and down.
				double offx = -(w * scale - w) / 2;
				double offy = -(h *scale - h) / 2;
				g2.translate(offx, offy);
				
				
				// Only the fill and outline use the fade alpha; the composite is restored before
				// super.paint, so children draw opaque.
				Composite oldc = g2.getComposite();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
				g2.setColor(Color.WHITE);
				// The fill is inset 4 px on each side, which matches the 4 px side insets that
				// setCustomBorder uses in black mode.
				g2.fillRoundRect(4, 0,(int) w - 8, (int)h-1, corner, corner);
				
				if(m_Selected || m_Clicked) {
					g2.setColor(LAFConstants.DARK_BLUE);
					g2.setStroke(new BasicStroke(2.0f));
					g2.drawRoundRect(4, 1,(int) w - 8, (int)h-2, corner, corner);
				}
				
				g2.setComposite(oldc);
				super.paint(g2);
				
				// Restores the transform so that painting later in the same Graphics is not scaled
				// or shifted.
				g2.setTransform(oldt);
				
			} else {
				super.paint(g);
			}
		} else {
			super.paint(g);
		}
		
	}
	
	
	/**
	 * Turns antialiasing on only while the border paints, so rounded borders come out smooth, then
	 * switches it off again.
	 */
	public void paintBorder(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintBorder(g);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
	}

	
	public Component m_WidthPaddingStrut;
	public Component m_WidthPaddingStrut2;
	
	
	private MouseAdapter m_MouseAdapter;
	/**
	 * Returns this class's own flag; setEnabled below does not call the Component version, so
	 * Swing still delivers mouse events and the handlers check m_Enabled themselves.
	 */
	public boolean getEnabled() {
		return m_Enabled;
	}
	
	/**
	 * Removes or re-adds the same adapter for both button and motion events; each mute(false) adds
	 * another registration, so it is meant to follow a mute(true).
	 */
	public void mute(boolean mute) {
		if(mute) {
			this.removeMouseListener(m_MouseAdapter);
			this.removeMouseMotionListener(m_MouseAdapter);
		} else {
			this.addMouseListener(m_MouseAdapter);
			this.addMouseMotionListener(m_MouseAdapter);
		}
	}
	
	/**
	 * When disabling, saves the current text color once (the title's foreground, or FadeBoxPanel's
	 * default) and greys the text. When enabling, restores dark gray if the pointer is over the
	 * panel, or else the saved color. The border is rebuilt because its hover fill depends on
	 * m_Enabled.
	 */
	public void setEnabled(boolean set) {
		m_Enabled = set;
		
		if(!set) {
			if(m_TextColor == null) {
				if(m_TitleLabel != null) {
					m_TextColor = m_TitleLabel.getForeground();
				} else {
					m_TextColor = FadeBoxPanel.m_TextColor; 
				}
			}
			setTextColor(Color.LIGHT_GRAY);
		} else {
			if(m_TextColor != null) {
				setTextColor(m_MouseOn ? Color.DARK_GRAY : m_TextColor);
			}
		}
		
		setCustomBorder(m_MouseOn, m_Clicked);
		
		repaint();
	}
	
	
	/**
	 * Deselecting resets the text to FadeBoxPanel's default, not to the color cached by
	 * setEnabled.
	 */
	public void setSelected(boolean set) {
		m_Selected = set;
		
		if(set) {
			setTextColor(Color.DARK_GRAY);
		} else {
			setTextColor(FadeBoxPanel.m_TextColor);
		}
		
		setCustomBorder(m_MouseOn, m_Clicked);
		
		repaint();
	}
	
	
	public JPanel getContents() {
		return m_Contents;
	}
	
	public boolean isSelected() {
		return m_Selected;
	}
	
	
	/**
	 * Stores the caller's list itself, so later changes to that list affect which labels get
	 * recolored.
	 */
	public void setTextLabels(LinkedList<JLabel> labels) {
		m_TextLabels = labels;
	}
	
	public void addTextLabel(JLabel label) {
		m_TextLabels.add(label);
	}
	
	public JLabel getDateLabel() {
		return m_DateLabel;
	}
	
	/**
	 * Replaces the icon shown by the label that init created.
	 */
	public void setIcon(Icon pats) {
		snap.setIcon(pats);
	}

	public Icon getIcon() {
		return snap.getIcon();
	}
	
	public void setPopup(JPopupMenu popup) {
		m_Popup = popup;
	}


	
	/**
	 * Expects 0 to 1, the range AlphaComposite accepts; the title label reads it on every paint,
	 * so repaint makes the change visible.
	 */
	public void setFadeValue(float val) {
		m_FadeValue = val;
		repaint();
	}
	
	/**
	 * Builds the list form: the title stretches to the full width and stacked is false.
	 */
	public PseudoButtonPanel(JScrollPane surrece, int patient_id, ActionListener action, Icon defpats, String title, String hint) {
		this(surrece, patient_id, action, defpats, title, hint, true);
	}
	
	/**
	 * Builds a horizontal wrapper holding an 8 px left strut and a vertical text column. It then
	 * adds either a 9999 px strut, in list mode, or glue, and passes the wrapper to init as
	 * contents with stacked = !list.
	 */
	public PseudoButtonPanel(JScrollPane surrece, int patient_id, ActionListener action, Icon defpats, String title, String hint, boolean list) {
		JPanel uberpan = PanelFactory.createEmptyPanel(0);
		
		uberpan.setOpaque(false);
		
		JPanel pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		pan.setOpaque(false);
		uberpan.add(Box.createHorizontalStrut(8));
		uberpan.add(pan);
		
		if(list) {
			// The huge strut pushes the preferred width past any list width, so the entry fills
			// the row; it is kept in a field so it can be reached later.
			m_WidthPaddingStrut = Box.createHorizontalStrut(9999);
			uberpan.add(m_WidthPaddingStrut);
		} else {
			
			
			if(UITools.isInSmallYMode()) {
			    uberpan.add(Box.createHorizontalStrut(4));
			}
			
			
			uberpan.add(Box.createHorizontalGlue());
		}
		
		// Only this title label honours m_FadeValue; the other constructor creates a plain JLabel.
		m_TitleLabel = new JLabel(title) {
			public void paint(Graphics g) {
				if(m_FadeValue != 0.0f) {
					Graphics2D g2 = (Graphics2D) g;
					Composite old =  g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_FadeValue));
					
					super.paint(g2);
					
					g2.setComposite(old);
				} else {
					super.paint(g);
				}
			}
			
		};
		m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.PLAIN, 18f));
		
		m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);
		
		
		
		m_HintLabel = new JLabel(hint);
		// The hint font is derived from the title's font, so both use the same face at 14 instead
		// of 18 points.
		m_HintLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.PLAIN, 14f));
		
		m_HintLabel.setForeground(FadeBoxPanel.m_TextColor);
		
		
		
		if(UITools.isMac()) {
	        //On Mac, widen the label sizes by a few pixels whenever the title text changes
			
	        PropertyChangeListener ls = new PropertyChangeListener() {
	        
	            @Override
	            public void propertyChange(PropertyChangeEvent evt) {
	        
	                if(evt != null && evt.getPropertyName().equals("text")) {
	                    // Clearing the stored sizes first makes the getters return freshly
	                    // computed sizes, so the +6 does not build up over text changes: a
	                    // preferred width of 120 becomes 126 each time, not 126 and then 132.
	                    m_TitleLabel.setMinimumSize(null);
	                    m_TitleLabel.setPreferredSize(null);
	                    m_TitleLabel.setMaximumSize(null);
	                    
	                    Dimension d = m_TitleLabel.getMinimumSize();
	                    d.width += 6;
	                    m_TitleLabel.setMinimumSize(d);
	        
	                    d = m_TitleLabel.getPreferredSize();
	                    d.width += 6;
	                    m_TitleLabel.setPreferredSize(d);
	        
	                    d = m_TitleLabel.getMaximumSize();
	                    d.width += 6;
	                    m_TitleLabel.setMaximumSize(d);
	                    
	                    
	                    d = m_HintLabel.getMinimumSize();
	                    d.width += 6;
	                    m_HintLabel.setMinimumSize(d);
	        
	                    d = m_HintLabel.getPreferredSize();
	                    d.width += 6;
	                    m_HintLabel.setPreferredSize(d);
	        
	                    d = m_HintLabel.getMaximumSize();
	                    d.width += 6;
	                    m_HintLabel.setMaximumSize(d);
	        
	                }
	            }
	        
	        };
	        
	        // A synthetic "text" event applies the padding for the first title before the listener
	        // is registered; the hint label is padded only alongside title text changes.
	        PropertyChangeEvent pce = new PropertyChangeEvent(this, "text", null, null);
	        ls.propertyChange(pce);
	        m_TitleLabel.addPropertyChangeListener(ls);
	    }
		
		
		// Small-Y mode shows only the title and moves the hint into the tooltip.
		if(UITools.isInSmallYMode()) {
			pan.add(Box.createVerticalStrut(4));
			pan.add(m_TitleLabel);
			this.setToolTipText(m_HintLabel.getText());
		} else {
			// With no hint, a 12 px top strut moves the single title line down to roughly where
			// the two-line layout would sit.
			if(hint != null) {
				pan.add(Box.createVerticalStrut(4));
				pan.add(m_TitleLabel);
				pan.add(Box.createVerticalStrut(2));
				pan.add(m_HintLabel);
				pan.add(Box.createVerticalStrut(4));
			} else {
				pan.add(Box.createVerticalStrut(12));
				pan.add(m_TitleLabel);
			}
		}
		
		
		
		// No command string and not a cloud button, so fired ActionEvents carry a null action
		// command.
		init(surrece, patient_id, action, defpats, uberpan,!list,null, false);
	}
	
	
	/**
	 * Title-only variant: it uses a plain label with no fade support, a separate strut field, and
	 * vertical glue that centres the title in the available height.
	 */
	public PseudoButtonPanel(JScrollPane surrece, int patient_id, ActionListener action, Icon defpats, String title, boolean list) {
		JPanel uberpan = PanelFactory.createEmptyPanel(0);
		
		uberpan.setOpaque(false);
		
		JPanel pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		pan.setOpaque(false);
		uberpan.add(Box.createHorizontalStrut(8));
		uberpan.add(pan);
		
		if(list) {
			m_WidthPaddingStrut2 = Box.createHorizontalStrut(9999);
			uberpan.add(m_WidthPaddingStrut2);
		} else {
			
			
			if(UITools.isInSmallYMode()) {
			    uberpan.add(Box.createHorizontalStrut(4));
			}
			
			
			uberpan.add(Box.createHorizontalGlue());
		}
		
		m_TitleLabel = new JLabel(title);
		m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.PLAIN, 18f));
		
		m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);
		
		if(UITools.isInSmallYMode()) {
			
			pan.add(Box.createVerticalStrut(4));
			pan.add(m_TitleLabel);
			
		} else {
			
			pan.add(Box.createVerticalGlue());
			pan.add(m_TitleLabel);
			pan.add(Box.createVerticalGlue());
			
		}
		
		init(surrece, patient_id, action, defpats, uberpan,!list,null, false);
	}
	
	/**
	 * Recolors the extra labels, the title and the hint, but not the date label.
	 */
	protected void setTextColor(Color color) {
		for(JLabel label : m_TextLabels) {
			label.setForeground(color);
		}
		if(m_TitleLabel != null) {
			m_TitleLabel.setForeground(color);
		}
		if(m_HintLabel != null) {
			m_HintLabel.setForeground(color);
		}
	}
	
	/**
	 * Same as setTextColor, except that selection forces white and the date label is recolored
	 * too.
	 */
	protected void setTextColorBySelection(Color color, boolean isSelected) {
		if(isSelected) {
			color = Color.WHITE;
		}
		for(JLabel label : m_TextLabels) {
			label.setForeground(color);
		}
		if(m_TitleLabel != null) {
			m_TitleLabel.setForeground(color);
		}
		if(m_HintLabel != null) {
			m_HintLabel.setForeground(color);
		}
		
		if(m_DateLabel != null) {
			m_DateLabel.setForeground(color);
		}

	}
	
	
	/**
	 * Chooses the border from black mode, click or selection, hover and stacked, then records the
	 * hover and click flags. In black mode the border is only spacing plus a separator and ignores
	 * click and hover, because paint draws the highlight.
	 */
	protected void setCustomBorder(boolean mouseon, boolean clicked) {
		
		// Fill for the hover border only: opaque white, or mid gray when disabled.
		Color fill = new Color(255, 255,255,255);
		if(!m_Enabled) {
			fill = new Color(160, 160, 160,255);
		}
		
		
		
		if(FadeBoxPanel.m_BlackMode) {
			
			if(clicked || m_Selected) {
				
				if(stacked) {
					Border outer = BorderFactory.createEmptyBorder(2, 3, 2, 1);
					setBorder(outer);
				} else {
					Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4);
					Border inner = BorderFactory.createMatteBorder(0, 0, 1, 0, separator);
					setBorder(BorderFactory.createCompoundBorder(outer, inner));
				}
			} else {
				
				if(stacked) {
					Border outer = BorderFactory.createEmptyBorder(2, 3, 2, 1);
					setBorder(outer);
				} else {
					Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4);
					Border inner = BorderFactory.createMatteBorder(0, 0, 1, 0, separator);
					setBorder(BorderFactory.createCompoundBorder(outer, inner));
				}
			
			}
		} else {
		
		
			// Outside black mode a click or selection draws a rounded outline: opaque white when
			// selected, alpha 200 when only clicked.
			if(clicked || m_Selected) {
				
				// The same empty border sits both outside and inside the compound, so the stacked
				// insets count twice (4, 6, 4, 2) around the rounded border.
				if(stacked) {
					Border outer = BorderFactory.createEmptyBorder(2, 3, 2, 1);
					Border inner = BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(corner, 2.0f, (m_Selected ? new Color(255, 255,255,255) : new Color(255, 255,255,200)), LAFConstants.BACKGROUND, LAFConstants.BACKGROUND));
					setBorder(BorderFactory.createCompoundBorder(outer, inner));
				} else {
					Border outer = BorderFactory.createEmptyBorder(2, 1, 3, 1);
					setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(corner, 2.0f, (m_Selected ? new Color(255, 255,255,255) : new Color(255, 255,255,200)), LAFConstants.BACKGROUND, LAFConstants.BACKGROUND)));
				}
			
			} else {
				
				if(mouseon) {
					
					if(stacked) {
						Border outer = BorderFactory.createEmptyBorder(2, 3, 2, 1);
						// The background color at alpha 179 of 255, about 70%, is used for the
						// hover outline.
						Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 179);
						Border inner = BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(corner, 2.0f, col, fill, fill));
						setBorder(BorderFactory.createCompoundBorder(outer, inner));
					} else {
						Border outer = BorderFactory.createEmptyBorder(2, 1, 3, 1);
						Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 179);
						setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(corner, 2.0f, col, fill, fill)));
					}
				} else {
					
					Border outer;
					Border inner;
					
					// When idle, stacked entries keep a faint rounded border (outline alpha 179,
					// fill 90); list entries show only the bottom separator.
					if(stacked) {
						outer = BorderFactory.createEmptyBorder(2, 3, 2, 1);
						Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 179);
						Color col2 = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 90);
						inner = BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(corner, 2.0f, col, col2, col2));
					} else {
						outer = BorderFactory.createEmptyBorder(3, 2, 3, 2);
						inner = BorderFactory.createMatteBorder(0, 0, 1, 0, separator);
					}
					
					setBorder(BorderFactory.createCompoundBorder(outer, inner));
				}
			
			}
		}
		
		// Stored after the border is built, so the branches above read the parameters, not the old
		// fields; m_Selected is read from the field.
		m_MouseOn = mouseon;
		m_Clicked = clicked;
		
	}
	
	public PseudoButtonPanel(JScrollPane surrece, int action_id, ActionListener action, Icon defpats, JPanel contents) {
		this(surrece, action_id, action, defpats, contents, false, null);
	}
	/**
	 * action_id becomes the ActionEvent id and commandRef its action command when the panel fires.
	 */
	public PseudoButtonPanel(JScrollPane surrece, int action_id, ActionListener action, Icon defpats, JPanel contents, boolean stacked, String commandRef) {
		init(surrece, action_id, action, defpats, contents, stacked, commandRef, false);
	}
	
	public PseudoButtonPanel(JScrollPane surrece, int patient_id, ActionListener action, Icon defpats, JPanel contents, boolean stacked, String commandRef, boolean isCloudButton) {
	    init(surrece, patient_id, action, defpats, contents, stacked, commandRef, isCloudButton);
	}


	/**
	 * Needs stacked assigned before setCustomBorder runs, because the first border depends on it.
	 * Adds the optional icon column first and the contents after it, inside a horizontal
	 * BoxLayout.
	 */
	private void init(JScrollPane surrece, int action_id, ActionListener action, Icon defpats, JPanel contents, boolean stacked, String commandRef, boolean isCloudButton) {
		
		this.stacked = stacked;
		m_Contents = contents;
		
		
		// One adapter serves both motion and button events, and its clickpoint and exited fields
		// carry state between events for this panel.
		m_MouseAdapter = new MouseAdapter() {

			Point clickpoint;
			
			boolean exited = false;
			
			
			// Dragging scrolls the surrounding scroll pane
			public void mouseDragged(MouseEvent me) {
				// Screen coordinates are used because the panel moves while the view scrolls.
				// Pressing at screen y 500 and dragging to 520 gives amount 20, which moves a view
				// at y 300 to y 280, clamped to the range 0 to view height minus extent height.
				if(surrece != null) {
					
					if(clickpoint != null) {
						Point mp = me.getPoint();
						SwingUtilities.convertPointToScreen(mp, (Component)me.getSource());
						int amount = mp.y - clickpoint.y;
						Point curp = surrece.getViewport().getViewPosition();
						curp.y -= amount;
						if(curp.y < 0) {
							curp.y = 0;
						}
						int maxy = (int) (surrece.getViewport().getViewSize().getHeight() - surrece.getViewport().getExtentSize().getHeight());
						if(curp.y > maxy) {
							curp.y = maxy;
						}
						surrece.getViewport().setViewPosition(curp);
						
						// Re-bases on each drag event, so every step scrolls by the movement since
						// the previous event.
						clickpoint = new Point(mp);
						
					}
				}
				
			}
			
			
			public void mouseEntered(MouseEvent me) {
			    onMouseEntered();
			    exited = false;
			}
			
			
			// Records the drag origin only if none is held; a popup trigger on press is handled
			// instead.
			public void mousePressed(MouseEvent me) {
				exited = false;
				
				
				// While the popup is open, clicks that close it must not trigger the panel.
				if(m_Popup != null && m_Popup.isShowing()) {
					return;
				}
				
				
				// Popup triggers are checked on press, release and click, since platforms report
				// the trigger on different events.
				if(me.isPopupTrigger()) {
					handlePopup(me);
				} else {
				
					if(clickpoint == null) {
					    clickpoint = new Point(me.getPoint());
					   SwingUtilities.convertPointToScreen(clickpoint, (Component) me.getSource());
					}
				}
				
			}
			
			public void mouseReleased(MouseEvent me) {
				
				
				if(m_Popup != null && m_Popup.isShowing()) {
					return;
				}
				
				if(me.isPopupTrigger()) {
					handlePopup(me);
				} else {

					// On Mac the action is fired on release
					if(UITools.isMac()) {
						// Set by mouseExited, so releasing the button after leaving the panel
						// fires nothing.
						if(!exited) {
			
							if(me.getButton() == MouseEvent.BUTTON1 && m_Enabled) {
								
								clickpoint = new Point(me.getPoint());
								setCustomBorder(false, true);
								repaint();
								if(action != null) {
								    action.actionPerformed(new ActionEvent(PseudoButtonPanel.this, action_id, commandRef));
								}
								
							}
							
							me.consume();
						}
						
					}
					
					// Ends drag tracking; the next press records a fresh origin.
					clickpoint = null;
				}
			}
			
			
			public void mouseClicked(MouseEvent me) {
				
				if(me.isPopupTrigger()) {
					handlePopup(me);
					return;
				}
				
				if(m_Popup != null && m_Popup.isShowing()) {
					return;
				}
				
				
				// Mac is excluded here because it already fired on release; elsewhere every click
				// event fires, so a double-click runs the action twice.
				if(me.getButton() == MouseEvent.BUTTON1 && m_Enabled && !UITools.isMac()) {
					
					setCustomBorder(false, true);
					repaint();
					if (me.getClickCount() >= 1) {

						if (action != null) {
							action.actionPerformed(new ActionEvent(PseudoButtonPanel.this, action_id, commandRef));
						}
					}

				}

			}

			// Restores the text color (dark gray if selected, the default if enabled, light gray
			// if disabled) and the idle border, and repaints the parent as well.
			public void mouseExited(MouseEvent me) {
				
				
				if(m_Popup != null && m_Popup.isShowing()) {
					return;
				}
				
				setTextColor(m_Selected ? Color.DARK_GRAY : (m_Enabled ? FadeBoxPanel.m_TextColor : Color.LIGHT_GRAY));
				setCustomBorder(false, false);
				repaint();
				if (getParent() != null) {
					getParent().repaint();
				}
				exited = true;
			}
			
			
			// Shows the panel as clicked, then shows the menu later on the event thread. A
			// listener added on each show restores colors and border when the menu hides.
			private void handlePopup(MouseEvent me) {
				
				if(m_Popup != null && me.getSource() != null && me.getSource() instanceof Component) {
					
					setTextColor(m_Selected ? FadeBoxPanel.m_TextColor : Color.DARK_GRAY);
					setCustomBorder(false, true);
					repaint();
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_Popup.show((Component)me.getSource(), me.getX(), me.getY());
							
							PopupMenuListener pml = new PopupMenuListener() {
								public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
									
								}
								public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
									setTextColor(m_Selected ? Color.DARK_GRAY : FadeBoxPanel.m_TextColor);
									setCustomBorder(false, false);
									repaint();
								}
								public void popupMenuCanceled(PopupMenuEvent e) {
							
								}
							};
							m_Popup.addPopupMenuListener(pml);
						}
					});
					
					
				}
				
			}
			
		};
		addMouseMotionListener(m_MouseAdapter);

		
		addMouseListener(m_MouseAdapter);
		
		// The initial idle border; the later calls rebuild it from the flags.
		setCustomBorder(false, false);
		
		setOpaque(false);
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		
		if (defpats != null) {
			
			
			add(Box.createHorizontalStrut(4));
			
			
			int defw = defpats.getIconWidth();
			int defh = defpats.getIconHeight();
			
			snap = new JLabel(defpats) {
				
				public void paintComponent(Graphics g) {
					Graphics2D g2 = (Graphics2D) g;
					
					// The icon draws at 80% opacity (full for cloud buttons), rises with the hover
					// fade once that passes 0.8, and is opaque when selected or clicked.
					float alpha = isCloudButton ? 1.0f : 0.8f; 
					if(m_MouseOn && m_Popup2Fade > 0.8f) {
						alpha = m_Popup2Fade;
					}
					if(m_Selected || m_Clicked) alpha = 1.0f;
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
					
					super.paintComponent(g2);
				}
				
				
			};
			snap.setAlignmentX(Component.LEFT_ALIGNMENT);
			snap.setAlignmentY(Component.TOP_ALIGNMENT);
			
			// Cloud buttons show the icon inside a rounded, padded panel
			JPanel iconpane = new JPanel();
			if(isCloudButton) {
				// The cloud icon box is fixed at the icon size plus 8 px each way, leaving room
				// for the 6 px rounded border.
				Dimension dim = new Dimension(defw + 8, defh + 8);
				iconpane.setSize(dim);
				iconpane.setPreferredSize(dim);
				iconpane.setMinimumSize(dim);
				iconpane.setMaximumSize(dim);
				
				snap.setOpaque(false);
				snap.setBackground(Color.WHITE);
				
				Color iconBgColor = Color.WHITE;
				if(isSelected()) {
					iconBgColor = LAFConstants.PANEL_BORDER_DARK_BLUE;
					iconpane.setBackground(LAFConstants.PANEL_BORDER_DARK_BLUE);
					iconpane.setForeground(LAFConstants.PANEL_BORDER_DARK_BLUE);
				}
				iconpane.add(snap);
				
				Color fill = iconBgColor;
				Border outer = BorderFactory.createEmptyBorder(0, 0, 0, 0);
				Color col = isSelected() ? new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 255) : null;
				iconpane.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(6, 2.0f, fill, col, col)));
			}
			
			
			// Target row height: 50 px, 44 for cloud buttons, 32 in small-Y mode.
			int comph = isCloudButton ? 44 : 50;
			
			if(UITools.isInSmallYMode()) {
				comph = 32;
			}  
			
			if(isCloudButton) {
			    add(Box.createHorizontalStrut(15));
			}
			
			if(defh < comph) {
				
				// Center the icon vertically with equal struts
				JPanel buffer = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
				buffer.setLayout(new BoxLayout(buffer,BoxLayout.Y_AXIS));
				buffer.setAlignmentX(Component.LEFT_ALIGNMENT);
				buffer.setAlignmentY(Component.TOP_ALIGNMENT);
				
				buffer.setOpaque(false);
				
				// Equal struts centre the icon: a 32 px icon in a 50 px row gets 9 px above and
				// below. A 33 px icon gets 8 and 8, because integer division drops the odd pixel.
				int struts = ((comph - defh) / 2);
				
				buffer.add(Box.createVerticalStrut(struts));
				
				
				if(isCloudButton) {
				    buffer.add(iconpane);
				} else {
				    buffer.add(snap);				    
				}
				
				
				buffer.add(Box.createVerticalStrut(struts));
				add(buffer);
				
				
				// Pinning preferred and maximum to the minimum stops BoxLayout from stretching the
				// icon column.
				buffer.setPreferredSize(buffer.getMinimumSize());
				buffer.setMaximumSize(buffer.getMinimumSize());
				buffer.setSize(buffer.getMinimumSize());

			} else {
			    if(isCloudButton) {
			        add(iconpane);
			    } else {
			        add(snap);
			    }
			}
			
			if(isCloudButton) {
			    add(Box.createHorizontalStrut(5));
			}
		}
		
		if(contents != null) {
			// Stacked contents get 4 px gaps on both sides, except in small-Y mode.
			if(stacked) {
			    if(!UITools.isInSmallYMode()) {
			        add(Box.createHorizontalStrut(4));
			    }
				
				add(contents);
				
				if(!UITools.isInSmallYMode()) {
				    add(Box.createHorizontalStrut(4));
				}
				
			} else {
				add(contents);
			}
		}
		
	}
	
	/**
	 * Applies the hover look unless the popup is open. In black mode it starts a new 20 ms timer
	 * from fade 0 that adds 0.2 per tick, so it reaches 1 after about five ticks (about 100 ms),
	 * repainting self and parent each step.
	 */
	public void onMouseEntered() {
        if (m_Popup != null && m_Popup.isShowing()) {
            return;
        }

        setTextColor(m_Selected ? FadeBoxPanel.m_TextColor
                : (m_Enabled ? Color.DARK_GRAY : Color.GRAY));
        setCustomBorder(true, false);
        
        if(FadeBoxPanel.m_BlackMode) {
        	m_Popup2Fade = 0;
            Timer m_FadeTimer = new Timer(20, new ActionListener() {
               
            	public void actionPerformed(ActionEvent ae) {
                    m_Popup2Fade += 0.2f;
                    if (m_Popup2Fade >= 1) {
                        m_Popup2Fade = 1f;
                        ((Timer) ae.getSource()).stop();
                        repaint();
                        if (getParent() != null) {
                            getParent().repaint();
                        }
                    } else {
                        repaint();
                        if (getParent() != null) {
                            getParent().repaint();
                        }
                    }
                }
            });
            m_FadeTimer.start();
        }
        
        repaint(); 
    }
    
	/**
	 * Logs the current, preferred and parent sizes at debug level; when the parent is narrower
	 * than this panel, it throws and catches an exception so the error log holds the caller's
	 * stack trace.
	 */
	private void checkMySize() {
		RxLogWriter.LOG.debug("SIZE:" + getSize());
		RxLogWriter.LOG.debug("PREFERRED SIZE:" + getPreferredSize());
		
		if(getParent() != null) {
			RxLogWriter.LOG.debug("PARENT SIZE:" + getParent().getSize());
			
			if(getParent().getWidth() < getWidth()) {
				try {
					throw new Exception();
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
			}
		}
		
	}
	

}
