/*
 * Keeps a module's tool bar either pinned inside a buffer panel or floating in the main frame's
 * popup layer. When floating, it sits mostly beyond the frame's top or right edge and slides in
 * when the mouse nears it, then back out when the mouse moves away. The mode is per user: it is
 * read from global setting 1001, re-read on every user change, and written back by toggleHiding.
 * The floating container is built lazily the first time the module panel shows; later show, hide
 * and hierarchy events only toggle its visibility. A global AWT mouse listener drives ten-step
 * Swing timer animations that share the slide position, in-flag and timer fields with the tool bar
 * resize listener.
 */
package belsatec.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.localunit.LocalUnit;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The panel itself is the floating container placed in the layered pane; as a ComponentListener on
 * the module panel it builds or shows itself when the module shows and hides itself when it hides.
 */
public class HidingPanel extends JPanel implements ComponentListener {
	/**
	 * Rounded-border holder for the floating bar; stays null until componentShown first runs, and
	 * most listeners do nothing while it is null.
	 */
	JPanel m_ToolBarBorderPanel;
	/**
	 * Slide step from 0 (retracted) to 10 (fully in), scaled by tenths into a pixel offset.
	 */
	int m_ToolBarBorderPos=0;
	/**
	 * True only once a slide-in animation has reached step 10; a slide-out sets it false again at
	 * step 0.
	 */
	boolean m_ToolBarIn=false;
	/**
	 * Non-null only while an animation runs, which blocks starting a second one.
	 */
	Timer m_ToolBarTimer;
	protected IRxApplication m_App;
	JPanel m_ToolBarPanel;
	JPanel m_BufferPanel;
	FadeBoxPanel m_FadePanel;
	boolean m_Vert;
	/**
	 * True means auto-hide (bar inside the floating container); false means pinned inside
	 * m_BufferPanel.
	 */
	public boolean m_Hiding=false;
	int m_ToolbarPanelID;

	public HidingPanel(final IRxApplication app, final JPanel toolbarpanel, final Component modulePanel, int panelID) {
		this(app, toolbarpanel, modulePanel, panelID, false);
	}

	public HidingPanel(IRxApplication app, JPanel toolbarpanel, final Component modulePanel, int panelID, boolean vert) {
		this(app, toolbarpanel, modulePanel, panelID, vert, null, null);
	}

	public HidingPanel(IRxApplication app, JPanel toolbarpanel, final Component modulePanel, int panelID, boolean vert, JPanel buffer_panel) {
		this(app, toolbarpanel, modulePanel, panelID, vert, buffer_panel, null);
	}

	/**
	 * A null buffer panel forces auto-hide for good, since there is nowhere to pin the bar.
	 */
	public HidingPanel(IRxApplication app, JPanel toolbarpanel, final Component modulePanel, int panelID, boolean vert, JPanel buffer_panel, FadeBoxPanel fadepanel) {
		m_App = app;
		m_ToolBarPanel = toolbarpanel;
		m_Vert = vert;
		m_ToolbarPanelID = panelID;
		m_BufferPanel=buffer_panel;
		m_FadePanel=fadepanel;
		
		// Moves the bar between containers only when the re-read setting flips the mode.
		app.addAppListener(new IRxAppListener() {
			@Override public void userChanged(CUser user) {
				boolean oldhiding = m_Hiding;
				m_Hiding = getHidingSetting() || m_BufferPanel == null;
				if ( oldhiding != m_Hiding ) {
					// getComponentZOrder returns -1 for a non-child, so the bar is moved only if
					// the buffer panel does not already hold it.
					if ( m_Hiding == false && m_BufferPanel != null && m_BufferPanel.getComponentZOrder(m_ToolBarPanel) < 0 ) {
						if ( m_ToolBarBorderPanel != null ) {
							m_ToolBarBorderPanel.remove(m_ToolBarPanel);
						}
						m_BufferPanel.add(m_ToolBarPanel);
						m_ToolBarPanel.setOpaque(false);
						if ( m_FadePanel != null ) {
							// Shifts the fade panel's background by the pinned bar's height as
							// well, e.g. a 40 px tall bar gives -74.
							m_FadePanel.m_BGOffsetY=-34-m_ToolBarPanel.getPreferredSize().height;
						}
						setVisible(false);
					}
					if ( m_Hiding == true ) {
						if ( m_BufferPanel != null && m_BufferPanel.getComponentZOrder(m_ToolBarPanel) >= 0 ) {
							m_BufferPanel.remove(m_ToolBarPanel);
						}
						if ( m_ToolBarBorderPanel != null ) {
							m_ToolBarBorderPanel.add(m_ToolBarPanel);
						}
						m_ToolBarPanel.setOpaque(true);
						if ( m_FadePanel != null ) {
							m_FadePanel.m_BGOffsetY=-34;
						}
						setVisible(true);
					}
				}
			}
			@Override public void moduleChanged(String modulename) {}
			@Override public void patientChanged(CPatient patient) {}
			@Override public void dentalUnitConnected(LocalUnit unit) {}
		});
		
		// Same rule as on user change; when pinned, the bar goes straight into the buffer panel.
		m_Hiding = getHidingSetting() || m_BufferPanel == null;
		if ( m_Hiding == false && m_BufferPanel != null ) {
			buffer_panel.add(m_ToolBarPanel);
		}

		if ( m_ToolBarPanel != null ) {
			// Lets code that holds only the tool bar panel reach this HidingPanel.
			m_ToolBarPanel.putClientProperty("Romexis.HidingToolBar", this);
			
			if ( m_FadePanel != null && m_Hiding == false ) {
				m_FadePanel.m_BGOffsetY=-34-m_ToolBarPanel.getPreferredSize().height;
			}
		}

		modulePanel.addComponentListener(this);
		
		modulePanel.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent he) {
				// The first showing has no container yet, so componentShown(null) builds it; later
				// showings only make it visible.
				if ( modulePanel.isShowing() ) {
					if ( m_ToolBarBorderPanel == null ) {
						componentShown(null);
					} else {
						m_ToolBarBorderPanel.setVisible(true);
						setVisible(true);
					}
				}else{
					if ( m_ToolBarBorderPanel != null ) {
						m_ToolBarBorderPanel.setVisible(false);
						setVisible(false);
					}
				}
			} });
		
		// Resize the sliding tool bar when the tool bar panel changes
		toolbarpanel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// Nothing to size before the container exists, and an unchanged size skips the
				// relayout.
				if ( m_ToolBarBorderPanel == null ) return;
				Dimension dim = m_ToolBarPanel.getPreferredSize();
				if ( m_Vert ) {
					// A vertical bar takes its minimum width and the frame height minus 100, e.g.
					// a 800 px frame gives 700.
					dim = m_ToolBarPanel.getMinimumSize();
					dim.height = m_App.getMainFrame().getSize().height - 100;
				}
				Dimension csize = toolbarpanel.getSize();
				if ( csize.equals(dim) ) return;
				RxLogWriter.LOG.debug("HidingPanel:PropertyChangeListener:RESIZE:"+csize+ ":"+e.getPropertyName()+":"+dim);
				Dimension md = m_App.getMainFrame().getSize();
				toolbarpanel.setSize(dim);
				if ( m_Vert ) {
					// Adds 12 px around the bar and a 20 px strip on the width when vertical or on
					// the height when horizontal.
					m_ToolBarBorderPanel.setSize(dim.width+12+20, dim.height+12);
					HidingPanel.this.setBounds(md.width-8, (md.height-dim.height)/2, dim.width+12+20, dim.height+12);
				}else{
					m_ToolBarBorderPanel.setSize(dim.width+12, dim.height+12+20);
					// E.g. a 600x40 bar in a 1000 px wide frame gives bounds x 200, y -26, width
					// 612, height 72.
					HidingPanel.this.setBounds((md.width-dim.width)/2,-(dim.height+12)+38+8-20,dim.width+12,dim.height+12+20);				
				}
				// reset the activation timer
				if ( m_ToolBarTimer != null ) m_ToolBarTimer.stop();
				// Leaves the bar retracted: horizontally y becomes -height+8, so a 72 px container
				// sits at -64 with 8 px showing.
				m_ToolBarTimer=null;
				m_ToolBarIn=false;
				m_ToolBarBorderPos=0;
				if ( m_Vert ) {
					int heps = (m_ToolBarBorderPanel.getWidth()-20)*m_ToolBarBorderPos/10;
					int windw = m_App.getMainFrame().getWidth();
					int locx = windw-8-heps;
					int locy = getLocation().y;
					HidingPanel.this.setLocation(locx,locy);
				}else{
					int heps = (m_ToolBarBorderPanel.getHeight()-20)*m_ToolBarBorderPos/10;
					int locx = getLocation().x;
					int locy = -m_ToolBarBorderPanel.getHeight()+8+heps;					
					HidingPanel.this.setLocation(locx, locy);
				}
				HidingPanel.this.invalidate();
				HidingPanel.this.revalidate();
				HidingPanel.this.validate();
				if ( m_BufferPanel != null ) {
					m_BufferPanel.repaint();
				}
			} });

		// Slide the tool bar in and out following the mouse
		Toolkit.getDefaultToolkit().addAWTEventListener(new MyAWTEventListener(modulePanel),
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}
	/**
	 * While pinned, requests to hide are logged and ignored; toggleHiding calls super.setVisible
	 * to hide the container anyway.
	 */
	@Override
	public void setVisible(boolean flag){
		if ( m_Hiding == true ) {
			super.setVisible(flag);
		}else{
			if ( flag == false ) {
				RxLogWriter.LOG.debug("HidingPanel:setVisible:ignoring visibility setting");
			}else{
				super.setVisible(flag);
			}
		}
	}
	/**
	 * Flips between pinned and auto-hide, moves the bar, stores the choice for the user and
	 * repaints. The container must already have been built by componentShown, because it is used
	 * without a null check.
	 */
	public void toggleHiding() {
		if ( m_BufferPanel == null ) return; // not allowed to hideaway out of sight

		if ( m_Hiding == true ) {
			// un-hide - i.e. pin the tool-bar on the top of the screen
			m_Hiding = false;
			m_ToolBarBorderPanel.remove(m_ToolBarPanel);
			m_BufferPanel.add(m_ToolBarPanel);
			m_ToolBarPanel.setOpaque(false);
			if ( m_FadePanel != null ) {
				m_FadePanel.m_BGOffsetY=-34-m_ToolBarPanel.getPreferredSize().height;
			}
			super.setVisible(false);
		}else{
			// hide it so that it stays out of sight, unless user moves mouse to that area
			m_Hiding = true;
			m_BufferPanel.remove(m_ToolBarPanel);
			m_ToolBarBorderPanel.add(m_ToolBarPanel);
			m_ToolBarPanel.setOpaque(true);
			if ( m_FadePanel != null ) {
				m_FadePanel.m_BGOffsetY=-34;
			}
			super.setVisible(true);
		}
		updateHidingSetting();
		m_BufferPanel.repaint();
	}
	/**
	 * Viewer mode never hides; with no user, no setting or no value it hides; otherwise only the
	 * value 1 hides.
	 */
	private boolean getHidingSetting() {
		if ( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) == true ) return false;
		
		CUser cuser = m_App.getCurrentUser();
		if ( cuser == null ) {
			RxLogWriter.LOG.debug("HidingPanel:getHidingSetting: no user set yet!");
			return true; // okay, hide, but until properly logged in, this doesn't matter in any case
		}
		GlobalSetting gs = RxSettings.getGlobalSetting(1001,cuser.getPersonID());
		if ( gs == null || gs.getStringValue() == null ) {
			return true;
		}
		RxLogWriter.LOG.debug("HidingPanel:getHidingSetting: found setting for:"+cuser.getPersonID()+":"+gs.getStringValue());
		// Integer.parseInt throws NumberFormatException if the stored value is not an integer.
		int val = Integer.parseInt(gs.getStringValue());
		if ( val == 1 ) return true;
		return false;
	}
	/**
	 * Stores the current mode as "1" or "0" under setting 1001; with no user logged in nothing is
	 * stored.
	 */
	private void updateHidingSetting() {
		CUser cuser = m_App.getCurrentUser();
		if ( cuser == null ) {
			return;
		}
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(1001,m_Hiding ? "1" : "0",cuser.getPersonID(),m_App.getBaseProxy());
	}
	@Override
	public void componentMoved(ComponentEvent e) {}
	@Override
	public void componentResized(ComponentEvent e) {}
	@Override
	public void componentShown(ComponentEvent e) {
		if ( m_ToolBarBorderPanel == null ) {
			// The main frame must be a RootPaneContainer or this cast throws.
			JLayeredPane jp = ((RootPaneContainer)m_App.getMainFrame()).getLayeredPane();
			Dimension dim = m_ToolBarPanel.getPreferredSize();
			if ( m_Vert ) {
				dim = m_ToolBarPanel.getMinimumSize();
				dim.height = m_App.getMainFrame().getSize().height - 100;
			}
			Dimension md = m_App.getMainFrame().getSize();
			m_ToolBarBorderPanel = new JPanel(){
				@Override
				public void paint(Graphics g){
					Shape oldclip = g.getClip();
					
					if ( m_Vert == false ) {
						Point po = new Point(0, 0);
						Point po2 = SwingUtilities.convertPoint(m_App.getMainFrame(), po, this);
						
						// Clips away everything above the frame's top edge, converted into this
						// panel's coordinates.
						g.setClip(0, po2.y, getWidth(), getHeight()-po2.y);
					}else{
						Point po = new Point(0,33);
						SwingUtilities.convertPoint(m_App.getMainFrame(), po, this);
					}

					super.paint(g);

					// Three 1 px lines at 3, 2 and 1 px from the bottom, each fading from
					// transparent at insets 20, 80 and 160 to alpha 128 at the centre.
					Graphics2D g2 = (Graphics2D) g;
					Paint oldp = g2.getPaint();
					GradientPaint gp = new GradientPaint(20, 0, new Color(0, 0, 0, 0), getWidth()/2, 0, new Color(0, 0, 0, 128));
					g2.setPaint(gp);
					g.fillRect(20, getHeight() - 3, getWidth()/2-20, 1);
					gp = new GradientPaint(getWidth() / 2, 0, new Color(0, 0, 0, 128), getWidth()-20, 0, new Color(0, 0, 0, 0));
					g2.setPaint(gp);
					g.fillRect(getWidth()/2, getHeight() - 3, getWidth()/2-20, 1);

					gp = new GradientPaint(80, 0, new Color(0, 0, 0, 0), getWidth()/2, 0, new Color(0, 0, 0, 128));
					g2.setPaint(gp);
					g.fillRect(80, getHeight() - 2, getWidth()/2-80, 1);
					gp = new GradientPaint(getWidth() / 2, 0, new Color(0, 0, 0, 128), getWidth()-80, 0, new Color(0, 0, 0, 0));
					g2.setPaint(gp);
					g.fillRect(getWidth()/2, getHeight() - 2, getWidth()/2-80, 1);

					gp = new GradientPaint(160, 0, new Color(0, 0, 0, 0), getWidth()/2, 0, new Color(0, 0, 0, 128));
					g2.setPaint(gp);
					g.fillRect(160, getHeight() - 1, getWidth()/2-160, 1);
					gp = new GradientPaint(getWidth() / 2, 0, new Color(0, 0, 0, 128), getWidth()-160, 0, new Color(0, 0, 0, 0));
					g2.setPaint(gp);
					g.fillRect(getWidth()/2, getHeight() - 1, getWidth()/2-160, 1);
					g2.setPaint(oldp);

					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					if ( m_Vert == false ) {
						// Each dot is a darker 5 px circle under a 4 px background circle offset
						// by 1 px, spaced 13 px apart around the centre.
						g2.setColor(LAFConstants.BACKGROUND.darker());
						g2.fillOval(getWidth() / 2 - 15, getHeight() - 9, 5, 5);
						g2.setColor(LAFConstants.BACKGROUND);
						g2.fillOval(getWidth() / 2 - 14, getHeight() - 8, 4, 4);
	
						g2.setColor(LAFConstants.BACKGROUND.darker());
						g2.fillOval(getWidth() / 2 - 2,  getHeight() - 9, 5, 5);
						g2.setColor(LAFConstants.BACKGROUND);
						g2.fillOval(getWidth() / 2 - 1,  getHeight() - 8, 4, 4);
	
						g2.setColor(LAFConstants.BACKGROUND.darker());
						g2.fillOval(getWidth() / 2 + 11,  getHeight() - 9, 5, 5);
						g2.setColor(LAFConstants.BACKGROUND);
						g2.fillOval(getWidth() / 2 + 12,  getHeight() - 8, 4, 4);
					}
					
					g.setClip(oldclip);
				}
			};
			Color color = m_Vert ? LAFConstants.BACKGROUND : LAFConstants.BACKGROUND;
			color=FadeBoxPanel.m_ToolBarColor;
			
			// This panel only stacks the border panel and stays transparent, so only the rounded
			// border shows.
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(m_ToolBarBorderPanel);
			setOpaque(false);
			
			if ( m_Vert ) {
				m_ToolBarBorderPanel.setLayout(new BoxLayout(m_ToolBarBorderPanel,BoxLayout.X_AXIS));
			}else{
				m_ToolBarBorderPanel.setLayout(new BoxLayout(m_ToolBarBorderPanel,BoxLayout.Y_AXIS));								
			}
			m_ToolBarBorderPanel.setAlignmentX(0.0f);
			m_ToolBarBorderPanel.setAlignmentY(0.0f);
			m_ToolBarBorderPanel.setOpaque(false);
			m_ToolBarBorderPanel.setBorder(
					BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), 
							RoundedBorder.createRoundedBorder(16, 6f, color)));
			if ( m_Vert ) {
				// E.g. a bar 40 px wide in a 1000x800 frame gives a 72x712 container at x 992, y
				// 50, with 8 px inside the frame.
				m_ToolBarBorderPanel.setSize(dim.width+12+20, dim.height+12);
				setBounds(md.width-8, (md.height-dim.height)/2, dim.width+12+20, dim.height+12);
			}else{
				m_ToolBarBorderPanel.setSize(dim.width+12, dim.height+12+20);
				setBounds((md.width-dim.width)/2,-(dim.height+12)+38+8-20,dim.width+12,dim.height+12+20);				
			}

			// Solid 20 px strip that forms the part of the container that stays reachable at the
			// frame edge.
			JPanel buffer = new JPanel(); buffer.setBackground(color); buffer.setLayout(new BoxLayout(buffer,BoxLayout.X_AXIS));
			buffer.setAlignmentX(0.0f); buffer.setAlignmentY(0.0f);

			if ( m_Vert ) {
				buffer.add(Box.createRigidArea(new Dimension(20, dim.height)));
				m_ToolBarPanel.setOpaque(true);
				m_ToolBarPanel.setBackground(color);
				// The bar joins the container only in auto-hide mode; when pinned it stays in the
				// buffer panel.
				if ( m_Hiding == true ) {
					m_ToolBarBorderPanel.add(m_ToolBarPanel);
				}
				m_ToolBarBorderPanel.add(buffer);
			}else{
				buffer.add(Box.createRigidArea(new Dimension(dim.width, 20)));
				// Horizontally the strip comes first, so it sits above the bar in the Y-axis
				// layout.
				m_ToolBarBorderPanel.add(buffer);
				if ( m_Hiding == true ) {
					m_ToolBarBorderPanel.add(m_ToolBarPanel);
				}
			}
			// The popup layer keeps the container above the frame's normal content.
			jp.add(this, JLayeredPane.POPUP_LAYER);
		}else{
			m_ToolBarBorderPanel.setVisible(true);
			setVisible(true);
		}
		RxLogWriter.LOG.debug("HidingPanel:componentShown:"+e);
	}
	@Override
	public void componentHidden(ComponentEvent e) {
		if ( m_ToolBarBorderPanel != null ) {
			m_ToolBarBorderPanel.setVisible(false);
			setVisible(false);
		}
		RxLogWriter.LOG.debug("HidingPanel:componentHidden:"+e);
	}
	
	/**
	 * Receives every mouse event in the application, so it can track the pointer over any
	 * component.
	 */
	class MyAWTEventListener implements AWTEventListener {
		boolean dragon=false;
		final Component modulePanel;
		Point dragstart=null;
		boolean notsupported=false;
		Rectangle origbounds=null; 

		public MyAWTEventListener(Component modulePanel) {
			this.modulePanel = modulePanel;
		}

		@Override
		public void eventDispatched(AWTEvent e) {
			// After one failure the listener stays disabled for the rest of its life.
			if ( notsupported ) return;
			try {
				if ( m_ToolBarBorderPanel == null ) return; // nothing to do at all
				if ( modulePanel.isShowing() == false ) return; // no components to be shown or hidden
				if ( m_Hiding == false ) {
					// the tool bar is pinned, so there is nothing to slide
					return;
				}
				if ( (e instanceof MouseEvent) == false ) return;

				MouseEvent me = (MouseEvent) e;

				// Only plain moves slide the bar; the handling of other event ids below returns
				// without acting.
				if ( me.getID() == MouseEvent.MOUSE_MOVED ) {
					Point pp = me.getPoint();
					Rectangle rep = HidingPanel.this.getBounds();
					// Both the pointer and the panel are converted to screen coordinates, so
					// events from any source compare alike.
					SwingUtilities.convertPointToScreen(pp,(Component) e.getSource());

					Point rp = new Point(0,0);
					SwingUtilities.convertPointToScreen(rp, HidingPanel.this);
					rep.x=rp.x; rep.y=rp.y;
					
					if ( m_ToolBarIn == false ) {
						// While retracted, the hit rectangle is shifted up by 6 px.
						rep.y = rep.y-6;
					}
					if ( rep.contains(pp) ) {
						// Starts a slide-in only when the bar is out and no animation is running.
						if ( m_ToolBarIn == false && m_ToolBarTimer == null ) {
							// With fades off, starting at step 9 means a single tick finishes the
							// slide.
							if ( UITools.isNoFades() == true ) {
								m_ToolBarBorderPos=9;
							}else{
								m_ToolBarBorderPos=0;
							}
							
							// activate this
							m_ToolBarTimer = new Timer(20,new AbstractAction(){
								@Override
								public void actionPerformed(ActionEvent ae) { 
									m_ToolBarBorderPos++;
									if ( m_ToolBarBorderPos >= 10 ) {
										m_ToolBarTimer.stop();
										m_ToolBarTimer=null;
										m_ToolBarIn=true;
									}
									if ( m_Vert ) {
										// E.g. a 72 px wide container at step 10 gives an offset
										// of 52 and x at the frame width minus 48.
										int heps = (m_ToolBarBorderPanel.getWidth()-20)*m_ToolBarBorderPos/10;
										int windw = m_App.getMainFrame().getWidth();
										int locx = windw-heps+4;
										int locy = HidingPanel.this.getLocation().y;
										HidingPanel.this.setLocation(locx,locy);
										HidingPanel.this.getParent().validate();
									}else{
										// E.g. a 72 px tall container at step 10 gives y -20, or
										// -8 on Mac where only 8 px are subtracted.
										int heps = (m_ToolBarBorderPanel.getHeight()-20)*m_ToolBarBorderPos/10;
										if ( UITools.isMac() ) heps = (m_ToolBarBorderPanel.getHeight()-8)*m_ToolBarBorderPos/10;
										
										int locx = getLocation().x;
										int locy = -HidingPanel.this.getHeight()+heps;
										HidingPanel.this.setLocation(locx,locy);
										HidingPanel.this.getParent().validate();
									}
								}				
							});				
							m_ToolBarTimer.start();
						}
					}else{
						boolean hide=false;
						if ( m_Vert ) {
							// E.g. a frame at screen x 0, 1000 px wide, with a 72 px container
							// gives a limit of 938.
							int xlim = m_App.getMainFrame().getLocationOnScreen().x+m_App.getMainFrame().getWidth()-(m_ToolBarBorderPanel.getWidth()-10);
							if (pp.x < xlim ) {
								hide=true;
							}
						}else{
							// Compares the pointer's absolute screen y, e.g. beyond 112 for a 72
							// px container.
							if (pp.y > 40+m_ToolBarBorderPanel.getHeight()) {
								hide = true;
							}
						}
						// Retracts only a bar that is fully in and not already animating.
						if ( hide == true && m_ToolBarTimer == null && m_ToolBarIn == true ) {
							if ( m_ToolbarPanelID > 0 ) {
								// we need to get the tool-bar buttons to lose the tool-tip ...
								SwingUtilities.invokeLater(new Runnable(){
									@Override public void run() {
										modulePanel.requestFocusInWindow();
										ToolTipManager.sharedInstance().setEnabled(false);
										ToolTipManager.sharedInstance().setEnabled(true);										
									}});
							}
							
							if ( UITools.isNoFades() == true ) {
								// With fades off, starting at step 1 means a single tick finishes
								// the retraction.
								m_ToolBarBorderPos=1;
							}else{
								m_ToolBarBorderPos=10;
							}
							m_ToolBarTimer = new Timer(20,new AbstractAction(){
								@Override
								public void actionPerformed(ActionEvent ae) {
									m_ToolBarBorderPos--;
									if ( m_ToolBarBorderPos <= 0 ) {
										m_ToolBarTimer.stop();
										m_ToolBarTimer=null;
										m_ToolBarIn=false;
									}
									if ( m_Vert ) {
										int heps = (m_ToolBarBorderPanel.getWidth()-20)*m_ToolBarBorderPos/10;
										int windw = m_App.getMainFrame().getWidth();
										// At step 0 this leaves x at the frame width minus 8, so
										// an 8 px edge stays visible.
										int locx = windw-8-heps;
										int locy = HidingPanel.this.getLocation().y;
										HidingPanel.this.setLocation(locx,locy);
									}else{
										int heps = (m_ToolBarBorderPanel.getHeight()-20)*m_ToolBarBorderPos/10;
										if ( UITools.isMac() ) heps = (m_ToolBarBorderPanel.getHeight()-8)*m_ToolBarBorderPos/10;
										
										int locx = getLocation().x;
										// At step 0 with a 72 px container y is -64; at step 10 it
										// is -12.
										int locy = -m_ToolBarBorderPanel.getHeight()+8+heps;
										HidingPanel.this.setLocation(locx,locy);
									}
								}				
							});				
							m_ToolBarTimer.start();
						}
					}
				}

				if ( me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_EXITED  || me.getID() == MouseEvent.MOUSE_ENTERED ) {
					if ( dragon == false ) return;
					return;
				}
			}catch(Throwable exx){
				RxLogWriter.LOG.error(exx);
				notsupported = true;
			}
		}
	}
}
