/*
 * Builds an undecorated, rounded dialog that subclasses fill with their own content and a standard
 * OK/Cancel row, optionally with a help button. Each full constructor hands JDialog the shared
 * static window title and passes its own title to initDlg. initDlg builds an outer panel with a
 * painted background, an optional title bar with a close button, and a hidden help row. After
 * that, getContentPane and add redirect subclass components into that panel. OK calls the
 * subclass's onOK, while Cancel, the close button and window closing go through onCancel.
 * setVisible and dispose lower an always-on-top owner while a modal dialog is open and restore it
 * afterwards.
 */
package belsatec.uikit;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import belsatec.res.ui.ResUI;
import belsatec.tools.RxHelp;
import belsatec.tools.UsageTrackingTools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLAFUtil;
import cyrerex.RomexisLookAndFeel;
import cyrerex.WindowGlue;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

/**
 * Subclasses implement onOK and getHelpCode. onOK is reached after m_ReturnValue is set to IDOK,
 * and nothing in the OK action disposes the dialog, so onOK decides whether it closes. A non-zero
 * help code selects the button row with a help button.
 */
public abstract class RxDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Values left in m_ReturnValue for callers of getReturnValue. IDOK is the starting value and
	 * stays until an action or the close listener changes it.
	 */
	public static final int IDOK = 0;
	public static final int IDCANCEL = 2;
	public static final int IDOTHER = 3;

	public static final String ROMEXIS_TITLE = "Acme Imaging";
	public static final String VIEWER_TITLE = "Acme Imaging Browser";
	public static final String CALIB_APP_TITLE = "Acme Setup Utility";

	public static final String DEFAULT_TITLE = ROMEXIS_TITLE;
	/**
	 * Static, so changing it through the setDialogTitleTo methods or setDialogTitle affects the
	 * native window title of every dialog constructed afterwards. Constructors pass this value,
	 * not their title argument, to JDialog.
	 */
	public static String m_DialogTitle = DEFAULT_TITLE;
	protected static final int TITLEBAR_HEIGHT = 30;
	
	protected int m_ReturnValue = IDOK;
	private static boolean m_HelpEnabled = true;
	/**
	 * Once isDirty sees a modified RxTextField this becomes true, and no method in this class
	 * resets it to false.
	 */
	protected boolean m_bIsDirty = false;
	/**
	 * Optional list filled by subclasses. isDirty and clearFields walk it and skip null entries.
	 */
	protected JComponent[] m_Fields = null;
	protected JButton m_ButtonOK;
	protected JButton m_ButtonCancel;
	protected AbstractButton m_ButtonHelp;
	private String m_HelpText;
	private String m_Title;
	protected JPanel m_HelpPanel;
	protected JLabel m_HelpLabel;
	protected JLabel m_TitleLabel;
	private boolean m_LargeTitle;
	private boolean m_IsBlack; 	
	private boolean m_Focusable;
	private boolean m_TransparencySupported;
	private boolean m_ShapeSupported;
	/**
	 * Checked by initDlg together with the title length. Field initializers run before any
	 * constructor body, so it is already true when initDlg runs.
	 */
	private boolean m_AddTitlePanel = true;
	/**
	 * Blurred screen capture cached by the outer panel's paint the first time it paints while
	 * showing. Once set, paint does not take it again.
	 */
	private BufferedImage m_ScreenBackground; 
	
	/**
	 * Styled panel that becomes the effective content pane once initDlg has created it. Everything
	 * added to the dialog after that lands inside it.
	 */
	public JPanel m_OutermostPanel; 
	public JPanel m_TitlePanel;
	public JButton m_CloseButton;
	private JComponent[] m_CustomButtons;
	
	protected RxAdapter m_CloseListener;
	public JPanel m_DeviationPanel;
	protected JPanel m_ButtonPanel; 
	public float m_Transparency = 1;

	/**
	 * Read by initDlg and the outer panel's paint. When true, the rounded borders and the painted
	 * small-title strip are left out.
	 */
	boolean m_AdjustmentDlg;
	
	/**
	 * Owner used for centring and for the always-on-top hand-over. It holds the caller's frame,
	 * not the always-on-top frame that getOnTopper may substitute as the real JDialog owner.
	 */
	protected Frame m_FrameOwner;
	protected Dialog m_DialogOwner;
	/**
	 * Records that setVisible lowered an owner's always-on-top flag, so
	 * resetOwnersAlwaysOnTopState can raise it again.
	 */
	private boolean m_ownerWasOnTop = false;

	private MouseMotionAdapter m_MoveListener;


	/**
	 * Short constructors delegate to the five-argument forms. A Frame owner defaults to the dark
	 * style (isBlack true) and a Dialog or Window owner to the light style. Where largetitle is
	 * not given it is false.
	 */
	public RxDialog(Frame frameOwner, String title, boolean modal) {
		this(frameOwner, title, modal, false, true);
		m_FrameOwner = frameOwner;
	}

	public RxDialog(Dialog owner, String title, boolean modal) {
		this(owner, title, modal, false, false);
	}


	public RxDialog(Frame frameOwner, String title, boolean modal, boolean largetitle) {
		this(frameOwner, title, modal, largetitle, true);
		m_FrameOwner = frameOwner;		
	}

	
	public RxDialog(Window owner, String title, boolean modal, boolean largetitle) {
		this(owner, title, modal, largetitle, false);
		if (owner instanceof Frame) {
			m_FrameOwner = (Frame) owner;
		}
	}


	public RxDialog(Dialog owner, String title, boolean modal, boolean largetitle) {
		this(owner, title, modal, largetitle, false);
	}


	// returns always-on-top WindowGlue if there is one
	// otherwise returns the one that was passed in
	static Frame getOnTopper(Frame f) {
		// Only the first matching glue frame is used, so when several always-on-top glue frames
		// are showing, the order of WindowGlue.m_Glues decides the owner.
		for (WindowGlue wg : WindowGlue.m_Glues) {
			if (wg.getJFrame().isShowing() && wg.getJFrame().isAlwaysOnTop()) {
				RxLogWriter.LOG.debug("RxDialog:constructor:getOnTopper:returning always on top WindowGlue Frame");
				return wg.getJFrame();
			}
		}
		return f;
	}

	/**
	 * Same lookup for a Window owner, used by the Window constructor. The Dialog constructor
	 * passes its owner straight through without this substitution.
	 */
	static Window getOnTopper(Window f) {
		for (WindowGlue wg : WindowGlue.m_Glues) {
			if (wg.getJFrame().isShowing() && wg.getJFrame().isAlwaysOnTop()) {
				RxLogWriter.LOG.debug("RxDialog:constructor:getOnTopper:returning always on top WindowGlue Window");
				return wg.getJFrame();
			}
		}
		return f;
	}

	
	/**
	 * getOnTopper may swap in a showing always-on-top frame as the JDialog owner, while
	 * m_FrameOwner keeps the caller's frame for positioning and the on-top hand-over.
	 */
	public RxDialog(Frame frameOwner, String title, boolean modal, boolean largetitle, boolean isBlack) {
		super(getOnTopper(frameOwner), m_DialogTitle, modal);
		m_LargeTitle = largetitle;		
		m_IsBlack = isBlack;	
		m_FrameOwner = frameOwner;
		initDlg(frameOwner, title);
	}

	
	public RxDialog(Window frameOwner, String title, boolean modal, boolean largetitle, boolean isBlack) {
		// The boolean modal flag is mapped to APPLICATION_MODAL or MODELESS. Only a Frame owner is
		// remembered in m_FrameOwner, so with any other window the setLocationRelativeTo override
		// centres on its own argument.
		super(getOnTopper(frameOwner), m_DialogTitle, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		m_LargeTitle = largetitle;		
		m_IsBlack = isBlack;	
		if (frameOwner instanceof Frame) {
			m_FrameOwner = (Frame) frameOwner;
		}
		initDlg(frameOwner, title);
	}
	
	/**
	 * The Dialog owner is kept in m_DialogOwner, which setVisible checks before m_FrameOwner when
	 * lowering an owner's always-on-top state.
	 */
	public RxDialog(Dialog owner, String title, boolean modal, boolean largetitle, boolean isBlack) {
		super(owner, m_DialogTitle, modal);
		m_DialogOwner = owner;
		m_LargeTitle = largetitle;		
		m_IsBlack = isBlack;
		initDlg(owner, title);
	}

	/**
	 * Skips initDlg entirely, so m_OutermostPanel stays null and getContentPane and both add
	 * overrides fall back to plain JDialog behaviour. setOpaque and addPanel expect the outer
	 * panel to exist.
	 */
	public RxDialog() {
		
	}

	@Override
	public void setUndecorated(boolean flag) {
		// Dialog.setUndecorated(false) refuses a window that has opacity below 1, a shape, or a
		// translucent background, so all three are reset first.
		if (!flag) {
			setOpacity(1);
			setShape(null);
			setBackground(Color.WHITE);			
		}
		super.setUndecorated(flag);
	}

	
	@Override
	public void setLocationRelativeTo(Component c) {
		// When a frame owner is known, the argument is ignored and the dialog is centred on that
		// frame. Use setLocationRelativeToComponent to centre on a specific component instead.
		if (m_FrameOwner != null) {
			super.setLocationRelativeTo(m_FrameOwner);
		}
		else {
			super.setLocationRelativeTo(c);
		}
	}

	
	public void setLocationRelativeToComponent(Component parent) {
		// Unlike the override, a null parent leaves the location untouched rather than centring on
		// the screen.
		if (parent != null) {
			super.setLocationRelativeTo(parent);
		}
	}


	@Override
	public void setFocusable(boolean focusable) {
		// Only the window's focusable state is changed, and the flag is kept in m_Focusable. The
		// component-level super.setFocusable is not called.
		m_Focusable = focusable;
		setFocusableWindowState(focusable);
	}


	@Override
	public Container getContentPane() {
		// Before initDlg builds the outer panel, this returns the root pane's real content pane.
		// initDlg relies on that to attach the outer panel, after which every caller gets the
		// outer panel.
		if (m_OutermostPanel != null) {
			return m_OutermostPanel;
		}
		return getRootPane().getContentPane();
	}
	

	/**
	 * Order matters here for two reasons. getContentPane changes meaning once m_OutermostPanel
	 * exists. The title and help rows are added to the outer panel before any subclass content, so
	 * they sit at the top of its vertical BoxLayout.
	 */
	private void initDlg(Container owner, String title) {		
		m_Focusable = true;
		m_Title = title;
		// content is the root pane's content pane here, because m_OutermostPanel is still null.
		// The outer panel is added to it further down.
		Container content = getContentPane();
		content.setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		setLocationRelativeTo(owner);
		setResizable(false);
		// The adapter instance is kept so disableClose and enableClose can remove and re-add the
		// same listener.
		m_CloseListener = new RxAdapter();
		addWindowListener(m_CloseListener);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);		
		JRootPane root = getRootPane();
		if (!isModal()) {
			RxLogWriter.LOG.debug("RxDialog:initDlg:non modal dialog, turning off mac window shadow");
			root.putClientProperty("Window.shadow", Boolean.FALSE);
		}
		// Being undecorated allows the later setShape and setOpacity calls and means there is no
		// native title bar, so the drag listener below handles moving.
		setUndecorated(true);
		if (m_IsBlack) {
			setBackground(LAFConstants.GREY6);
			getContentPane().setBackground(LAFConstants.GREY6);
		}
		else {
			getContentPane().setBackground(LAFConstants.BACKGROUND);						
		}

		// lets the undecorated dialog be moved by dragging it
		m_MoveListener = new MouseMotionAdapter() {

			// The drag origin and dialog location are captured only on mouse moves, so during a
			// drag the offset is measured from the last position seen before the button went down.
			// Example: location (100,100), origin (150,120) and drag point (170,130) give a new
			// location of (120,110).
			int nLocX = 0;
			int nLocY = 0;
			Point orig = null;
			Point loca = null;

			@Override
			public void mouseMoved(MouseEvent me) {
				// Points outside the outer panel clear orig, which turns the following drag into a
				// no-op.
				if (m_OutermostPanel.getBounds().contains(me.getPoint())) {
					Point conv = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(conv, m_OutermostPanel);
					orig = conv;
					loca = RxDialog.this.getLocation();
				}
				else {
					orig = null;
				}
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				Point conv = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(conv, m_OutermostPanel);
				final Point curp = conv;

				// The move is deferred with invokeLater, and orig is checked again inside because
				// a mouse move in between may have cleared it.
				if (orig != null) {

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (orig != null) {
								nLocX = loca.x- (orig.x - curp.x);
								nLocY = loca.y- (orig.y - curp.y);
								RxDialog.this.setLocation(nLocX, nLocY);
							}
						}
					});

				}
			}
		};
		addMouseMotionListener(m_MoveListener);
		
		
		// Both flags start false and each is set only after its call succeeds. Any throwable, such
		// as shaping being unsupported, leaves the dialog rectangular.
		m_ShapeSupported = false;
		m_TransparencySupported = false;
		if (UITools.isNoFades() == false) {
			try {
				// This first shape uses whatever size the dialog has now. The resize listener
				// below rebuilds it with 8-pixel rounded corners whenever the size changes.
				Shape shape = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8);
				setOpacity(1);
				m_TransparencySupported = true;
				setShape(shape);				
				m_ShapeSupported = true;
			}
			catch (Throwable e) {			
			}
		}
		
		
		// Registered only when shaping worked, so a dialog that failed the first setShape never
		// retries it on resize.
		if (m_ShapeSupported) {	
			addComponentListener(new ComponentAdapter() {				
				public void componentResized(ComponentEvent ce) {
					Shape shape = null;
					shape = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8);					
					try {
						setShape(shape);
					}
					catch (Throwable e) {						
					}
				}				
			});
		}
		
		
		// The outer panel overrides add to force left and top alignment, so BoxLayout stacks
		// children flush left. It also restyles children for the dark look.
		m_OutermostPanel = new JPanel() {
			
			@Override
			public Component add(Component comp) {
				if (comp instanceof JComponent) {
					((JComponent) comp).setAlignmentX(JComponent.LEFT_ALIGNMENT);
					((JComponent) comp).setAlignmentY(JComponent.TOP_ALIGNMENT);
					if (m_IsBlack) {
						PanelFactory.setDockedLookAndFeelToChildren((JComponent) comp);
					}
				}
				return super.add(comp);
			}
			
			@Override
			public void paint(Graphics g) {

				Graphics2D g2d = (Graphics2D) g;			
				int w = 0;
				int h = 0;
				Point p = null;
				
				// Only the dark large-title style paints a blurred backdrop; every other
				// combination fills a flat colour.
				if (m_IsBlack && m_LargeTitle) {
					// blurred capture of the screen behind the dialog is used as backdrop
					if (m_ScreenBackground == null && RxDialog.this.isShowing()) {
						// The capture extends 50 pixels beyond each edge, and drawing it at
						// (-50,-50) lines it up with the dialog. Example: a 400x300 dialog at
						// (200,100) captures 500x400 starting at (150,50).
						try {
							Robot r = new Robot();
							w = RxDialog.this.getWidth();
							h = RxDialog.this.getHeight();
							p = RxDialog.this.getLocationOnScreen();
							Rectangle scr = new Rectangle(p.x - 50, p.y - 50, w + 100, h + 100);
							m_ScreenBackground = ImageTools.blurImage(r.createScreenCapture(scr), 50, 2, 0);
						}
						catch (Exception ex) {
							RxLogWriter.LOG.error(ex);	
						}
					}


					if (m_ScreenBackground != null) {

						w = RxDialog.this.getWidth();
						h = RxDialog.this.getHeight();
						p = RxDialog.this.getLocationOnScreen();

						g.drawImage(m_ScreenBackground, -50, -50, null);				

						Composite oldc = ((Graphics2D) g).getComposite();
						// The wash is drawn with SRC_ATOP at 0.85 alpha, so 15% of the blurred
						// capture shows through. The previous composite is restored before the
						// children paint.
						g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.85f));
						if (m_IsBlack) {
							g.setColor(LAFConstants.GREY6);
						}
						else {
							g.setColor(Color.white);
						}
						g.fillRect(0, 0, w, h);
						((Graphics2D) g).setComposite(oldc);				

					}
				}
				else {
					if (m_IsBlack) {
						g.setColor(LAFConstants.grey7);
					}
					else {
						g.setColor(Color.white);
					}
					g.fillRect(0, 0, getWidth(), getHeight());
				}
					
				// The 22-pixel rounded strip behind a small title is painted only when a title
				// panel exists.
				if (m_LargeTitle == false && m_TitlePanel != null && m_AdjustmentDlg == false) {					
					if (m_IsBlack) {
						g.setColor(LAFConstants.grey6);						
					}
					else {
						g.setColor(LAFConstants.BACKGROUND);
					}
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.fillRoundRect(0, 0, getWidth(), 22, 8, 8);
				}
					
				// The background is painted before super.paint so the border and children draw
				// over it.
				super.paint(g);
			}
		};
		
		// Repaints the outer panel whenever the dialog moves.
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				m_OutermostPanel.repaint();
			}
		});		
		
		m_OutermostPanel.setLayout(new BoxLayout(m_OutermostPanel, BoxLayout.Y_AXIS));
		m_OutermostPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		m_OutermostPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		content.add(m_OutermostPanel);
		
		
		// Large titles get more inner padding (10 top, 24 left, 24 bottom, 10 right) than small
		// ones (0, 8, 8, 4). Both sit inside an 8-pixel rounded, 1-pixel line border.
		if (m_AdjustmentDlg == false) {
			if (m_LargeTitle) {				
				Border border1 = RoundedBorder.createRoundedBorder(8, 1, m_IsBlack ? LAFConstants.GREY5 : LAFConstants.GREY2);
				Border border2 = BorderFactory.createEmptyBorder(10, 24, 24, 10); 
				m_OutermostPanel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
			}
			else {		
				Color border = m_IsBlack ? LAFConstants.GREY4 : LAFConstants.GREY2;
				Color fill = m_IsBlack ? LAFConstants.grey6 : Color.white;
				Border border1 = RoundedBorder.createRoundedBorder(8, 1, border);
				Border border2 = BorderFactory.createEmptyBorder(0, 8, 8, 4);				
				m_OutermostPanel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
			}
		}
		
		m_OutermostPanel.setOpaque(false);
				
		// A null title, or one of zero or one character, gets no title panel, no close button and
		// no m_TitleLabel. setTitle then sets the native title directly.
		if (m_AddTitlePanel && title != null && title.length() > 1) {
						
			m_TitlePanel = new JPanel();
			m_TitlePanel.setLayout(new BoxLayout(m_TitlePanel, BoxLayout.X_AXIS));
			if (m_IsBlack) {
				if (m_LargeTitle) {
					m_TitlePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);					
				}
				else {
					m_TitlePanel.setBackground(LAFConstants.grey6);					
				}								
			}
			else {
				m_TitlePanel.setBackground(LAFConstants.BACKGROUND);
			}
			m_TitlePanel.setOpaque(false);
			m_TitleLabel = new JLabel(title);	
			m_TitleLabel.setOpaque(false);
			
			// Small titles are centred between two glues. Large titles start at the left with glue
			// only after the label, which pushes the close button to the right edge.
			if (!m_LargeTitle) {
				m_TitlePanel.add(Box.createHorizontalGlue());
				m_TitleLabel.setFont(RomexisLookAndFeel.getMediumFont());				
				m_TitleLabel.setForeground(LAFConstants.CTA_BLUE_TINT);									
			}
			else {
				m_TitleLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 24));
				m_TitleLabel.setForeground(LAFConstants.HERO);
			}
			m_TitlePanel.add(m_TitleLabel);
			m_TitlePanel.add(Box.createHorizontalGlue());
			
			// The close button goes through onCancel, just like the Cancel button and window
			// closing.
			AbstractAction closeaction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					onCancel();
				}
			};
			m_CloseButton = (JButton) ButtonFactory.createButton(closeaction, ResUI.loadImageIcon("i_image_close_primary.png", m_IsBlack), ResUI.loadImageIcon("i_image_close_selected.png", m_IsBlack), ResUI.loadImageIcon("i_image_close_selected.png", m_IsBlack), null, false, null, true);
			UsageTrackingTools.register(m_CloseButton, "Close");			
			if (m_LargeTitle) {
				m_CloseButton.setAlignmentY(1);
				m_TitlePanel.add(m_CloseButton);				
			}
			else {
				m_CloseButton.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
				m_TitlePanel.add(m_CloseButton);
			}
			m_OutermostPanel.add(m_TitlePanel);
			
			if (m_LargeTitle) {
				m_OutermostPanel.add(Box.createVerticalStrut(16));
				JPanel line = PanelFactory.createEmptyPanel(1);
				line.setOpaque(false);
				line.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, m_IsBlack ? LAFConstants.GREY4 : LAFConstants.GREY2));
				m_OutermostPanel.add(line);
			}
			else {
				m_OutermostPanel.add(Box.createVerticalStrut(6));
			}
		}
		
		// The help row is added right after the title and stays hidden until setHelpText supplies
		// text.
		JPanel helpPanel = new JPanel();
		helpPanel.setLayout(new BoxLayout(helpPanel, BoxLayout.X_AXIS));
		helpPanel.setOpaque(false);
		helpPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 2, 8));				
		m_HelpLabel = new JLabel();
		if (m_IsBlack) {
			m_HelpLabel.setForeground(LAFConstants.WHITE69);
		}
		
		m_OutermostPanel.add(helpPanel);
		helpPanel.add(m_HelpLabel);
		if (m_HelpText != null) {
			m_HelpLabel.setText(m_HelpText);
		}
		else {
			helpPanel.setVisible(false);
		}
		m_HelpPanel = helpPanel;
	}
	
	@Override
	public Component add(Component comp) {
		// The component is routed into the outer panel, whose own add then forces its alignment.
		// Dark restyling is applied before delegating.
		if (m_OutermostPanel != null) {						
			if (comp instanceof JComponent && m_IsBlack) {
				PanelFactory.setDockedLookAndFeelToChildren((JComponent) comp);
			}			
			m_OutermostPanel.add(comp);
			return comp;
		}
		else {
			return super.add(comp);	
		}		
	}
	

	@Override
	public void add(Component comp, Object constraints) {
		if (m_OutermostPanel != null) {						
			if (comp instanceof JComponent && m_IsBlack) {
				PanelFactory.setDockedLookAndFeelToChildren((JComponent) comp);
			}			
			m_OutermostPanel.add(comp, constraints);
		}
		else {
			super.add(comp, constraints);	
		}	
	}
	
	
	/**
	 * Needs both the outer panel and m_ButtonPanel, and m_ButtonPanel exists only after
	 * createOkCancelPanel has run.
	 */
	public void setOpaque(boolean opaque) {
		m_OutermostPanel.setOpaque(opaque);
		m_ButtonPanel.setOpaque(opaque);
	}


	public void setTransparency(float alpha) {
	}


	
	@Override
	public void setVisible(boolean flag) {
		// Plain setVisible also makes this dialog always-on-top. Call the two-argument form with
		// false to avoid that.
		setVisible(flag, true);
	}

	public void setVisible(boolean flag, boolean setAlwaysOnTop) {		
		
		// The title colour is reapplied on each show or hide, using the same colours chosen in
		// initDlg.
		if (m_TitleLabel != null) {
			if (!m_LargeTitle) {
				m_TitleLabel.setForeground(LAFConstants.CTA_BLUE_TINT);			
			}
			else {
				m_TitleLabel.setForeground(LAFConstants.HERO);						
			}
		}

		// modal dialog opened - reset owners alwaysontop
		if (flag && isModal()) {
			// A Dialog owner takes precedence; the frame owner is checked only when there is no
			// dialog owner.
			if (m_DialogOwner != null) {
				if (m_DialogOwner.isAlwaysOnTop()) {
					m_ownerWasOnTop = true;
					m_DialogOwner.setAlwaysOnTop(false);
				}
			}
			else if (m_FrameOwner != null && m_FrameOwner.isAlwaysOnTop()) {	
				m_ownerWasOnTop = true;
				m_FrameOwner.setAlwaysOnTop(false);			
			}	
		}

		if (setAlwaysOnTop) {
			setAlwaysOnTop(true);
		}

		// modal dialog closed, reset owners alwaysontop if needed
		// this is also done in the dispose method
		if (!flag) {
			// Hiding restores the owner here, and dispose does the same; repeating it just sets
			// the flag to true again.
			resetOwnersAlwaysOnTopState();
		}

		// the thread should assure the alwaysontop state after the current
		// render pass is finished
		if (flag) {
			// The background thread waits 200 ms, then re-applies always-on-top and toFront on the
			// event thread via invokeLater. An interrupted sleep is logged, and the re-apply still
			// happens.
			Thread waiter = new Thread(()->{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				SwingUtilities.invokeLater(()-> {
					if (setAlwaysOnTop) {
						RxLogWriter.LOG.debug("RxDialog:setVisible:Setting again to front and top");
						setAlwaysOnTop(true);
						toFront();
					}
				});
			});
			waiter.start();
		}

		// super.setVisible comes last. For a modal dialog it blocks until the dialog is hidden, so
		// the owner handling and the delayed re-apply are set up before it.
		super.setVisible(flag);	
	}
	
	
	/**
	 * Toolkit-wide mouse and motion listener created while the dialog is resizable. Because it is
	 * global, it has to be removed, which setResizable(false) and dispose both do.
	 */
	ResizeListener m_Listener = null;
	
	@Override
	public void setResizable(boolean resizable) {
		super.setResizable(resizable);
		if (resizable) {
			// The null check stops repeated setResizable(true) calls from registering a second
			// listener.
			if (m_Listener == null) {
				m_Listener = new ResizeListener(this);		
				Toolkit.getDefaultToolkit().addAWTEventListener(m_Listener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			}
		}
		else {
			if (m_Listener != null) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(m_Listener);
				m_Listener = null;
			}
		}
	}
	
	
	/**
	 * Removes the cancel-on-close adapter and ignores window-close requests, so closing through
	 * the window system does nothing.
	 */
	public void disableClose() {
		removeWindowListener(m_CloseListener);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}


	/**
	 * Each call adds the adapter again, and AWT keeps duplicates, so calls should alternate with
	 * disableClose.
	 */
	public void enableClose() {
		addWindowListener(m_CloseListener);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}	
	
	
	public final int getReturnValue() {
		return m_ReturnValue;
	}
	

	/**
	 * Non-null text makes the help row visible. Null clears the label but leaves the row's
	 * visibility unchanged. Before initDlg the text is only stored.
	 */
	public void setHelpText(String h) {
		m_HelpText = h;
		if (m_HelpLabel != null) {
			if (h != null) {
				if (m_HelpPanel != null) {
					m_HelpPanel.setVisible(true);
				}
			}
			m_HelpLabel.setText(m_HelpText);
		}
	}

	
	public static void setDialogTitleToRomexis() {
		m_DialogTitle = ROMEXIS_TITLE;
	}
	
	
	public static void setDialogTitleToCalibApp() {
		m_DialogTitle = CALIB_APP_TITLE;
	}
	
	
	public static void setDialogTitleToViewer() {
		m_DialogTitle = VIEWER_TITLE;
	}
	
	
	public static void setHelpEnabled(boolean enabled) {
		m_HelpEnabled = enabled;
	}
	
	
	
	/**
	 * Changes the static title for every dialog created later, not just this one, and applies it
	 * as this window's native title.
	 */
	public void setDialogTitle(String t) {
		m_DialogTitle = t;
		super.setTitle(m_DialogTitle);
	}
	
	
	@Override
	public void setTitle(String t) {		
		if (m_TitleLabel != null) {
			super.setTitle(m_DialogTitle);
		}
		else {
			super.setTitle(t);
		}
		m_Title = t;
		if (m_TitleLabel != null) {
			m_TitleLabel.setText(m_Title);
		}
	}
	
	
	/**
	 * Updates only the stored title and the label, never the native window title.
	 */
	public void setBodyTitle(String title) {
		m_Title = title;
		if (m_TitleLabel != null) {
			m_TitleLabel.setText(m_Title);
		}
	}


	public final Rectangle resizeWithOwner(Frame frameOwner, int nMinWidth, int nMinHeight) 
	{		
		// Example: a 1000x800 owner with zero insets shrinks by 5 on each side to 990x790. With
		// nMinWidth 1200, dx is 210 and grow(105, 0) widens it back to 1200 around the same
		// centre. An odd dx loses one pixel to integer division.
		Rectangle rect = new Rectangle(frameOwner.getBounds());
		/* shrink by the insets plus a small margin */	    	
		Insets insets = getInsets();
		// Rectangle.grow applies the amount to both sides, so the inset sum plus 5 is removed from
		// each side.
		rect.grow(-(insets.left+insets.right+5), -(insets.top+insets.bottom+5));    	
		int dx = nMinWidth-rect.width;
		if (dx<0)
			dx = 0;
		int dy = nMinHeight-rect.height;
		if (dy<0)
			dy = 0;
		if (dx>0||dy>0)
		{
			rect.grow(dx/2,dy/2);
		}					
		// The setLocationRelativeTo override then recentres the new bounds, and when m_FrameOwner
		// is set it centres on that frame instead of frameOwner. The returned rectangle is a copy.
		setBounds(rect);
		setLocationRelativeTo (frameOwner);	    
		return new Rectangle(rect); 	    
	}		


	public final void resizeDlg(Component source, int w, int h)
	{
		// Keeps the current position, replaces only the size, then recentres on source when one is
		// given.
		Rectangle rect = new Rectangle(getBounds());
		rect.width = w;
		rect.height = h;
		setBounds(rect);
		if (source != null)
			setLocationRelativeTo(source);
	}


	public boolean isDirty() {
		if (m_Fields != null) {
			// The loop stops at the first dirty RxTextField. Fields of other types never mark the
			// dialog dirty.
			for (int n = 0; n < m_Fields.length && m_bIsDirty == false; n++) {
				if (m_Fields[n] != null && (m_Fields[n] instanceof RxTextField) && ((RxTextField) m_Fields[n]).isDirty()) {
					m_bIsDirty = true;
				}  
			}			
		}
		return m_bIsDirty;
	}
	

	/**
	 * Empties text components, deselects combo boxes with index -1 and sets DateComboBox entries
	 * to 0. Nulls and other types are skipped.
	 */
	public void clearFields() {
		if (m_Fields != null) {
			for (int n = 0; n < m_Fields.length; n++) {
				if (m_Fields[n] != null) {
					if (m_Fields[n] instanceof JTextComponent) {
						((JTextComponent) m_Fields[n]).setText("");
					}
					else if (m_Fields[n] instanceof JComboBox) {
						((JComboBox<?>) m_Fields[n]).setSelectedIndex(-1);
					}
					else if (m_Fields[n] instanceof DateComboBox) {
						((DateComboBox) m_Fields[n]).setDateInt(0);
					}
				}
			}			
		}
	}
	
	
	protected abstract void onOK();
	
	
	protected abstract int getHelpCode();
	
	
	/**
	 * Sets IDCANCEL before disposing, so callers reading getReturnValue after a modal setVisible
	 * returns see the cancel.
	 */
	protected void onCancel() {
		m_ReturnValue = IDCANCEL;
		dispose();
	}
	
	@Override
	public void dispose() {
		// dispose does not go through the setVisible override. So the owner's on-top state is
		// restored here too, and the Toolkit listener is removed.
		resetOwnersAlwaysOnTopState();
		if (m_Listener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(m_Listener);
			m_Listener = null;
		}		
		super.dispose();
	}

	private void resetOwnersAlwaysOnTopState() {
		if (isModal()) {
			// modal dialog closed, reset owners alwaysontop
			if (m_DialogOwner != null && m_ownerWasOnTop) {
				// Only modal dialogs lower an owner in setVisible, so only they restore one here.
				RxLogWriter.LOG.debug("RxDialog:dispose:setting dialog owner back to alwaysontop");
				m_DialogOwner.setAlwaysOnTop(true);
			}
			if (m_FrameOwner != null && m_ownerWasOnTop) {
				RxLogWriter.LOG.debug("RxDialog:dispose:setting frame owner back to alwaysontop");
				m_FrameOwner.setAlwaysOnTop(true);
			}
		}
	}
	
	
	
	protected String getDlgTitle() {
		return m_Title;
	}

	
	/**
	 * After initDlg, getContentPane returns m_OutermostPanel, so both branches hand the same panel
	 * to addOkCancelPanel.
	 */
	protected final JPanel addOkCancelPanel() {		
		return addOkCancelPanel(m_IsBlack ? m_OutermostPanel : getContentPane());	
	}
	
	/**
	 * The custom buttons are stored first because createOkCancelButtons reads m_CustomButtons and
	 * places them before OK and Cancel.
	 */
	protected final JPanel addCustomButtonsPanel(JButton[] customButtons) {   
		m_CustomButtons = customButtons;
		return addOkCancelPanel(m_IsBlack ? m_OutermostPanel : getContentPane());
	}
	

	protected final JPanel addOkCancelPanel(Container contentpanel) {
		JPanel panel = createOkCancelPanel();
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setAlignmentY(TOP_ALIGNMENT);
		return addPanel(panel, contentpanel);
	}
	
	protected final JPanel addOkPanel(Container contentpanel) {
		JPanel panel = createOkPanel();
		return addPanel(panel, contentpanel);
	}
	
	/**
	 * The 24-pixel spacer goes into the outer panel itself, before the button panel is added to
	 * contentpanel.
	 */
	protected final JPanel addPanel(JPanel panel, Container contentpanel) {
		m_OutermostPanel.add(Box.createVerticalStrut(24));
		contentpanel.add(panel);
		return panel;
	}
	

	/**
	 * Moves every existing child of content into a new panel. It is framed by 16-pixel fillers,
	 * with a larger title and the help text above and the supplied button panel under a separator
	 * below. The result is returned but not added anywhere. m_TitleLabel and m_HelpLabel are
	 * replaced by the new labels.
	 */
	protected JPanel createNewLookOkCancelPanel(JPanel panel, Container content) {

		JPanel t = new JPanel();

		JLabel la = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
		JLabel lc = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
		JLabel lb = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);	

		t.setLayout(new BorderLayout());	

		JPanel ttt = new JPanel();
		ttt.setBackground(LAFConstants.DIALOG_BOT);
		ttt.setOpaque(false);
		ttt.setLayout(new BoxLayout(ttt, BoxLayout.X_AXIS));
		ttt.add(la);
		ttt.add(panel);
		ttt.add(lb);

		t.add(ttt, BorderLayout.CENTER);
		t.add(lc, BorderLayout.SOUTH);

		JPanel tt = new JPanel(new BorderLayout());	
		tt.setBackground(LAFConstants.DIALOG_BOT);	
		tt.add(RomexisLAFUtil.createSeparatorBar(5), BorderLayout.NORTH);
		tt.add(t, BorderLayout.CENTER);
		tt.setAlignmentX(LEFT_ALIGNMENT);
		tt.setAlignmentY(TOP_ALIGNMENT);

		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));					
		
		// The count is read once and index 0 is removed each time, because each removal shifts the
		// remaining children down.
		int i = content.getComponentCount();
		for (int j = 0; j < i; j++) {
			Component c = content.getComponent(0);
			content.remove(c);
			main.add(c);		
		}
		main.doLayout();

		JPanel buffer = new JPanel(new BorderLayout());	
		JLabel bn = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
		buffer.add(bn, BorderLayout.NORTH);
		JLabel be = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
		buffer.add(be, BorderLayout.EAST);
		JLabel bs = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);	
		buffer.add(bs, BorderLayout.SOUTH);
		JLabel bw = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
		buffer.add(bw, BorderLayout.WEST);

		JPanel buffer3 = new JPanel(new BorderLayout());	
		m_TitleLabel = new JLabel(m_Title);
		Font f = m_TitleLabel.getFont();	
		float fs = f.getSize();
		// Example: a 12-point label font becomes 18 points.
		m_TitleLabel.setFont(f.deriveFont((float) (fs * 1.5)));
		m_TitleLabel.setForeground(LAFConstants.MAGENTA);
				
		JPanel buffer4 = new JPanel();
		buffer4.setLayout(new BoxLayout(buffer4, BoxLayout.Y_AXIS));

		buffer4.add(m_TitleLabel);		
		buffer4.add(RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP), BorderLayout.CENTER);	

		// The help label is added to this layout only when m_HelpText is already set.
		m_HelpLabel = new JLabel();
		if (m_HelpText != null) {		
			m_HelpLabel.setText(m_HelpText);
			buffer4.add(m_HelpLabel);		
			buffer4.add(RomexisLAFUtil.createFiller(8, 8, LAFConstants.DIALOG_TOP));
		}

		JPanel buffer5 = new JPanel(new BorderLayout());
		buffer5.add(RomexisLAFUtil.createFiller(8, 8, LAFConstants.DIALOG_TOP), BorderLayout.WEST);
		buffer5.add(main, BorderLayout.CENTER);		

		buffer3.add(buffer4, BorderLayout.NORTH);
		buffer3.add(buffer5, BorderLayout.CENTER);		

		buffer.add(buffer3, BorderLayout.CENTER);

		JPanel buffer2 = new JPanel(new BorderLayout());
		buffer2.add(buffer, BorderLayout.CENTER);
		buffer2.add(t, BorderLayout.SOUTH);
		return buffer2;
	}

	
	/**
	 * Vertical variant with OK above Cancel and a filler between them. Custom buttons from
	 * addCustomButtonsPanel are not placed here, and m_ButtonPanel is not set.
	 */
	protected final JPanel createVerticalOkCancelPanel() {
		createOkCancelButtons();
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.add(m_ButtonOK);
		panel.add(PanelFactory.createFillerY());
		panel.add(m_ButtonCancel);
		return panel;
	}

	
	/**
	 * The help layout is used only when help is enabled globally and getHelpCode is non-zero.
	 * Otherwise glue at index 0 pushes the buttons to the right. m_ButtonPanel records the result
	 * for setOpaque.
	 */
	protected JPanel createOkCancelPanel() {
		JPanel panel;
		JComponent[] buttons = createOkCancelButtons();		
		LayoutTools.checkMinWidth(buttons);	
		if (m_HelpEnabled && getHelpCode() != 0) {
			panel = createButtonPanelWithHelp(buttons);
		}
		else {
			panel = PanelFactory.createButtonPanel(buttons, false);
			panel.add(Box.createHorizontalGlue(), 0);
		}
		m_ButtonPanel = panel;	
		// Dark dialogs tag each button with the CYREREX_DARK_BUTTON client property and make the
		// row non-opaque over the painted background.
		if (m_IsBlack) {			
			for (JComponent button : buttons) {
				button.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
			}			
			m_ButtonPanel.setOpaque(false);
			PanelFactory.setDockedLookAndFeel(m_ButtonPanel);
		}
		return panel;
	}
	
	
	/**
	 * The help button sits at the left, then glue, then the buttons with 20-pixel gaps (none after
	 * the last) and a 10-pixel right margin. A null entry becomes a 20-pixel spacer, but
	 * buttons[0] must be non-null because its size is read.
	 */
	protected JPanel createButtonPanelWithHelp(JComponent[] buttons) {
		JPanel panel = PanelFactory.createEmptyPanel(0);
		Dimension d = new Dimension(20, 0);
		Dimension dSep = new Dimension(20,0);
		LayoutTools.makeSameSize(buttons, (short) 4);
		// The first button is widened to at least 100 pixels, and makeSameSize runs again with
		// that new width.
		if (buttons[0].getPreferredSize().width < 100) {
			Dimension dim = buttons[0].getPreferredSize();
			dim.width = 100;
			buttons[0].setPreferredSize(dim);
			buttons[0].setMinimumSize(dim);
			buttons[0].setMaximumSize(dim);
			buttons[0].setSize(dim);
			LayoutTools.makeSameSize(buttons, (short) 4);
		}
		m_ButtonHelp = createHelpButton();
		// The help button is created in every case but hidden when RxHelp has nothing configured
		// for this code.
		boolean helpConfigured = RxHelp.isHelpCodeConfigured(getHelpCode());
		m_ButtonHelp.setVisible(helpConfigured);
		m_ButtonHelp.setAlignmentY(0.5f);
		panel.add(m_ButtonHelp);	
		
		panel.add(Box.createHorizontalGlue());
		for (int n = 0; n < buttons.length; n++) {
			if (buttons[n] != null) {
				panel.add(buttons[n]);
				buttons[n].setAlignmentX(LEFT_ALIGNMENT);
				if (n < buttons.length - 1) {
					panel.add(Box.createRigidArea(d));
				}
			}
			else {
				panel.add(Box.createRigidArea(dSep));
			}			
		}
		panel.add(Box.createRigidArea(new Dimension(10, 0)));			
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setAlignmentY(TOP_ALIGNMENT);
		return panel;
	}


	protected final JPanel createOkPanel() {
		JComponent[] buttons = createOkButton();		
		LayoutTools.checkMinWidth(buttons);
		JPanel panel = PanelFactory.createButtonPanel(buttons);
		return panel;
	}
	
	
	protected JComponent[] createOkButton() {
		// OK records IDOK before calling onOK, so onOK sees that value and may change it.
		Action actionOK = new AbstractAction(RxText.L_OK) {			
			@Override
			public void actionPerformed(ActionEvent e) {
				m_ReturnValue = IDOK;
				onOK();
			}
		};
		m_ButtonOK = new JButton(actionOK);
		UsageTrackingTools.register(m_ButtonOK, "RxText.L_OK");		
		JComponent[] buttons = new JComponent[1];
		buttons[0] = m_ButtonOK;
		return buttons;
	}
		
	
	protected AbstractButton createHelpButton() {
		AbstractButton btnHelp = ButtonFactory.createButton(
		   ResUI.loadIcon("i_settings_primary.png"),   
			ResUI.loadIcon("i_settings_selected.png"),	
			ResUI.loadIcon("i_settings_selected.png"),
			null, "RxDialog_Help", false);		   
		// The help code is read when the button is clicked, not when it is created.
		btnHelp.addActionListener(l -> RxHelp.launchHelp(getHelpCode()));
		return btnHelp;
	}
	

	protected JComponent[] createOkCancelButtons() {
		// createOkButton sets m_ButtonOK. Its one-element array is then replaced by a new array
		// holding OK and Cancel, or by the longer array from addCustomButtons.
		JComponent[] buttons = createOkButton();
		Action actionCancel = new AbstractAction(RxText.L_CANCEL) {			
			@Override
			public void actionPerformed(ActionEvent e) {
				m_ReturnValue = IDCANCEL;
				onCancel();
			}
		};
		m_ButtonCancel = new JButton(actionCancel);
		UsageTrackingTools.register(m_ButtonCancel, "RxText.L_CANCEL");
		buttons = new JComponent[2];
		buttons[0] = m_ButtonOK;
		buttons[1] = m_ButtonCancel;		
		if (m_CustomButtons != null) {
			buttons = addCustomButtons();
		}
		LayoutTools.makeSameSize(buttons, (short) 4);
		m_ButtonOK.setOpaque(false);
		m_ButtonCancel.setOpaque(false);
		return buttons;
	}


	private JComponent[] addCustomButtons() {
		// Example: two custom buttons give a four-slot array of custom 0, custom 1, OK and Cancel.
		// Custom entries are copied as given, including nulls, which createButtonPanelWithHelp
		// turns into spacers.
		JComponent[] buttons = new JComponent[m_CustomButtons.length + 2];
		for (int i = 0; i < m_CustomButtons.length; i++) {
			buttons[i] = m_CustomButtons[i];
		}
		buttons[m_CustomButtons.length] = m_ButtonOK;
		buttons[m_CustomButtons.length + 1] = m_ButtonCancel;
		return buttons;
	}
	
	
	/**
	 * Window listener that treats the window system's close request as Cancel; disableClose
	 * detaches it.
	 */
	public class RxAdapter extends WindowAdapter {
		RxAdapter() {			
		}

		@Override
		public void windowClosing(WindowEvent e) {
			m_ReturnValue = IDCANCEL;
			onCancel();
		}
	}
	
	
	
}
