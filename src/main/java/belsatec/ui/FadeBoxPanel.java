/*
 * Lays out a set of child components in rounded "boxes" whose arrangement comes from one layout
 * code per column, paints each box's frame, title, help text, icon and maximize button, and
 * animates one box growing into a full-size component. The constructor puts every compact
 * component into its own null-layout inner panel inside componentpanel. paintComponent recomputes
 * the box rectangles from comps on each paint, draws each box through paintBoxBorder and then
 * calls checkBounds to place the matching child inside it. A toolkit-wide mouse listener keeps the
 * hover flags (inboxes, inmaxi, overtitle) and the hover timers up to date, and on clicks it
 * starts startZoomTimer, which swaps the compact components for full_compos[clicked] when the
 * animation ends. The shared state is clicked, m_ZoomPercent, m_ZoomDir, boxes and the image
 * caches; comps, titles, helps and icons are not set by the constructor and must be assigned
 * before the first paint.
 */
package belsatec.ui;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import belsatec.cloud.ICloudManagementTabPanel;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.types.PatientListElement;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.RomexisButtonUI;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IOffsetListener;
import sellemex.tools.ImageView;

import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;

public class FadeBoxPanel extends JPanel implements IPatientChangedListener,
		IOffsetListener {

	/**
	 * Static and shared by every instance: each hover timer checks it on every tick, and when it
	 * is set the timer stops, clears the flag, jumps m_MouseOnCount to its end value 8 and
	 * repaints, so only the first timer to see the flag reacts to it.
	 */
	public static volatile boolean m_AbortTimers = false;

	/**
	 * Margins around the box area; paintComponent sets all four to 0 on every paint, so a value
	 * written elsewhere (the resize listener writes leftmargin) only lasts until the next paint.
	 */
	int topmargin = 180;

	int bottommargin = 30;

	int rightmargin = 30;

	int leftmargin = 30;

	/**
	 * Horizontal shift added to the source x when the blurred module background is copied behind a
	 * box in the black-mode path.
	 */
	public static int leftmargin_edge = 0;

	/**
	 * Gap between neighbouring boxes, static and so shared by all instances; the resize listener
	 * sets it from the width, but paintComponent resets it to 16 each time it runs.
	 */
	public static int innermargin = 4;

	public int m_BGOffsetY = -34;

	public boolean m_LoginMode = false;

	public static volatile boolean m_ModuleFadeOn = false;

	/**
	 * Static switch between the two rendering styles; constructors and static initializers read
	 * it, so it must be set before the class is loaded or an instance is built for it to take
	 * effect there.
	 */
	public static boolean m_BlackMode = false;

	/**
	 * Evaluated once at class initialization, so it reflects m_BlackMode's value at that moment
	 * and does not change if the flag is switched later.
	 */
	public static Color m_TextColor = m_BlackMode ? new Color(40, 40, 40)
			: LAFConstants.DARK54;

	public static Color m_BoxTitleTextColor = LAFConstants.HERO;

	Color title_text_color = Color.WHITE;

	/**
	 * Top and bottom colours of the vertical gradient that fills a box in the non-cached painting
	 * path.
	 */
	public static Color box_background_top = Color.WHITE;

	Color box_background_bottom = Color.WHITE;

	/**
	 * RGB parts of the blue title-bar gradient in black mode, drawn fully opaque on the left and
	 * fading to alpha 100 on the right.
	 */
	public static int m_HighLightBlueR = 0;

	public static int m_HighLightBlueG = 130;

	public static int m_HighLightBlueB = 238;

	public static Color m_ToolBarColor =
			LAFConstants.TOOLBAR_BACKGROUND_DARK;

	public static Color m_ToolBarBGTop = new Color(66, 119, 161);

	public static Color m_ToolBarBGBottom = new Color(110, 155, 191);

	/**
	 * Corner arc diameter for every rounded box shape; the background fading stroke uses four
	 * times this value.
	 */
	public static final int m_BoxBorderArc = m_BlackMode ? 8 : 8;

	public boolean m_IsPatientPanel = false;

	/**
	 * The blurred variant below is copied behind a box in the black-mode cached path, clipped to
	 * the box's rounded outline.
	 */
	public static BufferedImage m_ModuleBackgroundImage;

	public static BufferedImage m_ModuleBackgroundImageSharp;

	public static BufferedImage m_ModuleBackgroundImageBlurred;

	/**
	 * Set by the resize listener so that the next paint reallocates boxes, inboxes and inmaxi,
	 * which also resets all hover flags.
	 */
	public boolean redoboxes = false;

	/**
	 * Resting rectangle of each box in panel coordinates, indexed by box number; paintComponent
	 * creates entries lazily and reuses them until a resize or a width change clears them, and the
	 * mouse listener hit-tests against them.
	 */
	public Rectangle[] boxes;

	/**
	 * Per-box flags for "pointer inside the box"; inmaxi below holds the same kind of flag for the
	 * 50x50 maximize-button area in the box's top right corner.
	 */
	public boolean[] inboxes;

	public boolean[] inmaxi;

	/**
	 * Index of the maximized (or zooming) box, or -1 when all boxes are shown at their normal
	 * size.
	 */
	public int clicked = -1;

	/**
	 * Compact content per box, indexed like boxes; pseudo-button panels are stored wrapped in a
	 * scroll pane, and null entries are allowed and skipped.
	 */
	public JComponent[] compos;

	/**
	 * Replacement content shown alone while the box with the same index is maximized; a null entry
	 * means that box only grows its frame.
	 */
	public JComponent[] full_compos;

	BufferedImage rg;

	Timer m_FadeTimer;

	/**
	 * Multiplies each box's alpha; setVisible(true) and each paint set it to 1.
	 */
	public float m_FadePercent = 0.1f;

	Timer m_ZoomTimer;

	/**
	 * Running hover animation timer, or null when idle; the box-hover code starts a new timer only
	 * while this is null.
	 */
	Timer m_MouseOnTimer;

	/**
	 * Hover animation step from 0 to 8; paintBoxBorder turns it into opacity (0.7 + count *
	 * 0.0375, which reaches 1.0 at 8) and into the offset of the hover shadow.
	 */
	public int m_MouseOnCount;

	volatile boolean m_MouseOnPaint;

	/**
	 * true while zooming back (m_ZoomPercent falls to 0, then the compact components return),
	 * false while growing (it rises to 1, then the full component is swapped in).
	 */
	boolean m_ZoomDir;

	/**
	 * Zoom progress from 0 (normal layout) to 1 (maximized); paintComponent interpolates the
	 * clicked box's rectangle with it and fades the other boxes by 1 - m_ZoomPercent.
	 */
	public float m_ZoomPercent = 0f;

	public String m_Title;

	/**
	 * One layout code per column, read by paintComponent: 1 one full-height box, 2 two halves, 12
	 * two boxes split 2/3 and 1/3, 3/4/5 one upper box plus shared lower boxes, 6/16 three stacked
	 * narrow boxes, 7 one and 8 two narrow boxes, 9 a narrow 3/5 over 2/5 pair; any other value
	 * adds that many boxes to the count only.
	 */
	public int[] comps;

	public int[] comps_width;

	public int[] comps_height;

	/**
	 * Per-box title, help text and icon; a null help entry selects the single-line title position.
	 */
	public String[] titles;

	public String[] helps;

	public ImageIcon[] icons;

	/**
	 * Optional per-box button panel that checkBounds places just above the top right of its box;
	 * in full-screen maximize startZoomTimer hides all of them and shows them again when zooming
	 * back.
	 */
	public JPanel[] button_panels;

	/**
	 * Source images per box; cached_background_images holds copies cropped to each box's aspect
	 * ratio with faded edges, built lazily and dropped on resize and in setBackgroundImages.
	 */
	public BufferedImage[] background_images;

	public BufferedImage[] cached_background_images;

	/**
	 * null lets every box maximize; a false entry hides that box's maximize button and skips it in
	 * the hover test.
	 */
	public boolean[] can_maximize;

	/**
	 * Hit rectangles for the title and the patient title; while null, the mouse listener never
	 * reports the pointer as over them.
	 */
	Rectangle titlerec;

	boolean overtitle;

	Rectangle titlepatrec;

	boolean overtitlepat;

	/**
	 * Null-layout container holding the inner panels, the button panels and, while a box is
	 * maximized, that box's full component.
	 */
	JPanel componentpanel;

	/**
	 * One wrapper per compact component (null where the component is null); checkBounds sets its
	 * bounds from the resting box rectangle.
	 */
	JPanel[] inner_componentpanels;

	Component topfiller;

	/**
	 * paintComponent sets this to false before computing sizes, so the fixed pixel values in its
	 * ternaries are the ones used.
	 */
	public boolean m_ScaleFonts = true;

	Window m_Window;

	/**
	 * When set, maximizing covers the whole panel, hides the logo and button panels and adds a
	 * floating restore button to the frame.
	 */
	public boolean m_FullScreenMax = false;

	/**
	 * Becomes true once a full-screen maximize has finished; from then on paintComponent only
	 * fills the background colour.
	 */
	public boolean m_FullScreenMaxed = false;

	AnimatedPanel logo;

	AbstractAction m_BackAction;

	IPatientModule m_PatientModule;

	PatientListElement m_SelectedPatient;

	IRxApplication m_App;

	/**
	 * When set, the box with this index skips the black-mode cache and is repainted whenever the
	 * view's offset or zoom changes.
	 */
	ImageView m_LinkedImageView;

	int m_LinkedImageViewBox;

	/**
	 * Optional per-box action that replaces the built-in zoom when that box's maximize button is
	 * clicked; indices without an action are padded with null.
	 */
	private List<AbstractAction> m_maximize_buttonAction;

	/**
	 * Last offset and zoom reported by the linked image view, used to ignore notifications that
	 * change nothing.
	 */
	int m_LastX, m_LastY;

	double m_LastZoom;

	/**
	 * Floating restore button on the frame's layered pane during full-screen maximize, and the
	 * frame listener that keeps it at the frame's right edge.
	 */
	JButton m_FullScreenRestore;

	ComponentAdapter m_FullScreenAdapter;

	/**
	 * Delegates with no button panels and no application, so no patient listener is registered and
	 * right-click menus and patient closing are not available.
	 */
	public FadeBoxPanel(String title, JComponent[] compos,
			JComponent[] full_compos, AnimatedPanel logo) {
		this(title, compos, full_compos, logo, null);
	}

	public FadeBoxPanel(String title, JComponent[] compos_in,
			JComponent[] full_compos, AnimatedPanel logo, JPanel[] button_panels) {
		this(null, title, compos_in, full_compos, logo, button_panels);
	}

	/**
	 * linked must be non-null since it is dereferenced here; this panel registers itself to hear
	 * its offset changes.
	 */
	public void setLinkedImageView(ImageView linked, int boxno) {
		m_LinkedImageView = linked;
		m_LinkedImageView.addOffsetListener(this);
		m_LinkedImageViewBox = boxno;
	}

	/**
	 * Reacts only in black mode; a notification is acted on only when the offset or zoom differs
	 * from the last one seen, and then the repaint is limited to the linked box when its rectangle
	 * already exists.
	 */
	@Override
	public void offSetChanged(int x, int y) {

		if (!m_BlackMode) return;

		if (m_LastX != x || m_LastY != y
				|| m_LastZoom != m_LinkedImageView.getZoomFactor()) {
			// Builds the view's scaled screen image first if it does not have one yet.
			if (m_LinkedImageView.getScreenImage() == null) {
				m_LinkedImageView.makeScaledImage(false);
			}
			m_UpdateBlurryCopy = true;
			if (boxes != null && boxes.length > m_LinkedImageViewBox)
				repaint(boxes[m_LinkedImageViewBox]);
			else
				repaint();

			m_LastX = x;
			m_LastY = y;
			m_LastZoom = m_LinkedImageView.getZoomFactor();
		}
	}

	/**
	 * The selected list element is fetched later on the event thread, and a null element never
	 * replaces the current one; the null-patient check below runs at once on the calling thread
	 * and clears the selection with a repaint only if one was held.
	 */
	@Override
	public void patientChanged(CPatient cPatient) {
		RxLogWriter.LOG.debug("Patient Changed:" + cPatient);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PatientListElement ple = (PatientListElement) m_PatientModule
						.getSelectedPatientListElement();
				RxLogWriter.LOG.debug("Patient Changed:" + cPatient + ":ple:"
						+ ple);
				if (ple != null) m_SelectedPatient = ple;
			}
		});
		if (cPatient == null && m_SelectedPatient != null) {
			m_SelectedPatient = null;
			repaint();
		}
	}

	/**
	 * The patient listener is registered only when an application is given and black mode is
	 * already on; otherwise m_App stays null, which turns off the right-click menu and the
	 * patient-close click.
	 */
	public FadeBoxPanel(IRxApplication app, String title,
			JComponent[] compos_in, JComponent[] full_compos, AnimatedPanel logo,
			JPanel[] button_panels) {

		if (app != null && m_BlackMode) {
			m_App = app;

			m_PatientModule = app
					.getServiceProvider(IPatientModule.class);

			((IPatientChangedListenerRegister) m_PatientModule)
					.addPatientChangedListener(this);

		}

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		compos = new JComponent[compos_in.length];
		this.logo = logo;
		int co = 0;
		// co advances for every input, so compos keeps the same indices as compos_in.
		for (JComponent compo : compos_in) {
			// Panels holding a PseudoButtonPanel are wrapped into a scroll pane
			boolean ispseudopanel = false;
			// A JPanel whose first child is a PseudoButtonPanel is wrapped in a transparent scroll
			// pane with no horizontal bar and a zero-size vertical bar, so content that is too
			// tall can still scroll vertically while no bar takes up room.
			if (compo instanceof JPanel && compo.getComponentCount() > 0
					&& compo.getComponent(0) instanceof PseudoButtonPanel)
				ispseudopanel = true;

			if (ispseudopanel) {
				JScrollPane sp = new JScrollPane(compo);
				sp.setOpaque(false);
				sp.getViewport().setOpaque(false);
				sp.setViewportBorder(null);
				sp.setBorder(null);
				sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				sp
						.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				sp.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));

				compos[co++] = sp;
			}
			else {
				compos[co++] = compo;
			}
		}
		this.full_compos = full_compos;
		m_Title = title;
		this.button_panels = button_panels;

		JPanel bufpanel = new JPanel();
		bufpanel.setLayout(new BoxLayout(bufpanel, BoxLayout.Y_AXIS));
		bufpanel.setOpaque(false);

		componentpanel = new JPanel();
		componentpanel.setLayout(null);
		componentpanel.setOpaque(false);

		// Same length as compos; entries stay null where the compact component is null.
		inner_componentpanels = new JPanel[compos.length];

		// Initial logo position; the resize listener recomputes it from the margin once the panel
		// has a size.
		if (m_BlackMode) {
			logo.offset_x = 30;
			logo.offset_y = 30;
		} else {
			if (UITools.isInSmallYMode()) {
				logo.offset_x = 45 - 6;
				logo.offset_y = 35 - 6;
			}
		}

		bufpanel.add(componentpanel);

		// full_compos is iterated here, so it must be non-null; all full components start hidden
		// and are shown only when their box is maximized.
		for (JComponent c : full_compos) {
			if (c != null) c.setVisible(false);
		}

		int count = 0;
		// count advances for null entries too, so each inner panel index matches its box index.
		for (JComponent c : compos) {
			if (c != null) {
				inner_componentpanels[count] = new JPanel();
				inner_componentpanels[count].setOpaque(false);
				inner_componentpanels[count].setLayout(null);
				inner_componentpanels[count].add(c);
				componentpanel.add(inner_componentpanels[count]);
				c.setVisible(true);
				c.setOpaque(false);
			}
			count++;
		}
		if (button_panels != null) {
			for (JPanel b : button_panels) {
				if (b == null) continue;

				componentpanel.add(b);
			}
		}

		componentpanel.add(Box.createHorizontalGlue());
		componentpanel.add(Box.createHorizontalStrut(rightmargin));

		add(bufpanel);

		this.setOpaque(false);
		this.setDoubleBuffered(false);

		// The resize listener is attached later on the event thread rather than during
		// construction.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					addComponentListener(new ComponentAdapter() {
						Dimension last_size = null;

						@Override
						public void componentResized(ComponentEvent e) {

							// Caches depend on the box sizes, so they are dropped only when the
							// size really changes and is non-empty; a 0x0 size keeps them for when
							// the panel comes back.
							if (last_size == null
									|| !getSize().equals(last_size)) {
								if (getWidth() > 0 && getHeight() > 0) {
									// size changed: drop the cached images
									cached_background_images = null;
									m_BlackCacheBig.clear();
									m_BlackCacheSmall.clear();
									m_ActualBackground = null;

									m_BlurryCopy = null;
								}
							}
							last_size = getSize();
							int tw = FadeBoxPanel.this.getWidth();

							// Width is capped at 1918 before deriving the gap: 1280 px gives
							// 0.015641293 * 1280 + 0.5 = 20.5, truncated to 20; the cap gives 30.
							if (tw > 1918) tw = 1918;

							innermargin = (int) (0.015641293f * tw + 0.5f);
							leftmargin = innermargin;

							int xoff = 45;
							int yoff = 35;

							if (UITools.isInSmallYMode()) {
								xoff = 45 - 6;
								yoff = 35 - 6;
							}

							// The logo moves in step with the margin: a margin of 20 gives 45 -
							// (30 - 20) = 35 horizontally and 35 - 10 = 25 vertically, while black
							// mode pins it at 30, 30.
							logo.offset_x = xoff - (30 - leftmargin);
							logo.offset_y = yoff - (30 - leftmargin);

							if (m_BlackMode) {
								logo.offset_x = 30;
								logo.offset_y = 30;
							}

							redoboxes = true;

							// Dropping all resting rectangles forces paintComponent to rebuild
							// them from the new size.
							if (boxes != null) {
								for (int i = 0; i < boxes.length; i++) {
									boxes[i] = null;
								}
							}
							boxes = null;

							// A full-screen maximized component is resized directly to cover the
							// panel from 15 px down and 2 px wider.
							if (m_FullScreenMax && clicked != -1
									&& full_compos[clicked] != null) {
								full_compos[clicked].setBounds(0, 15,
										getWidth() + 2, getHeight());
								full_compos[clicked].revalidate();
							}

							// The repaint is queued so it runs after the current resize handling.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									repaint();
								}
							});
						}
					});
				}
				catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}

			}
		});
		// Registered with the toolkit, so it sees mouse and motion events from every component in
		// the application; the checks below drop events while this panel is hidden or its window
		// is not the active one.
		Toolkit.getDefaultToolkit().addAWTEventListener(
				new AWTEventListener() {
					@Override
					public void eventDispatched(AWTEvent event) {

						if (event instanceof MouseEvent) {
							MouseEvent evt = (MouseEvent) event;

							// The window ancestor is looked up lazily, since it is not known until
							// the panel is added to a window.
							if (m_Window == null) {
								m_Window = SwingUtilities
										.getWindowAncestor(FadeBoxPanel.this);

							}

							if (!isVisible() || !isShowing()
									|| m_Window == null || !m_Window.isActive())
								return;

							if (m_BlackMode && m_App != null
									&& evt.getID() == MouseEvent.MOUSE_CLICKED) {
								// In black mode a right click on the main frame above topmargin
								// opens the application menu and stops further handling.
								if (SwingUtilities.isRightMouseButton(evt)
										&& evt.getSource() == m_App
												.getMainFrame()
										&& evt.getY() < topmargin) {
									m_App.showMenu(evt.getX(), evt.getY());
									return;
								}
								else {
									if (SwingUtilities.isRightMouseButton(evt)) {
										RxLogWriter.LOG.debug("SOURCE:"
												+ evt.getSource());
									}
								}
							}

							// Hover tracking starts only after the first paint has created boxes
							// and inboxes.
							if (evt.getID() == MouseEvent.MOUSE_MOVED
									&& boxes != null && inboxes != null) {
								Rectangle changerec = new Rectangle();
								// The pointer is compared in screen coordinates because the event
								// can come from any component; it is then converted into this
								// panel's coordinates for the box tests.
								Point dp = getLocationOnScreen();
								Point mp = new Point(evt.getPoint());
								SwingUtilities.convertPointToScreen(mp,
										(Component) evt.getSource());
								Rectangle r = new Rectangle(dp, getSize());
								if (r.contains(mp)) {
									// location relative to the panel
									Point potko = SwingUtilities
											.convertPoint(
													(Component) evt.getSource(),
													evt.getPoint(),
													FadeBoxPanel.this);

									boolean changed = false;
									boolean oldovertitle = overtitle;
									if (titlerec != null
											&& titlerec.contains(potko)) {
										overtitle = true;
									}
									else {
										overtitle = false;
									}
									// Only a change of the title-hover state adds the title area
									// to the region to repaint.
									if (oldovertitle != overtitle) {
										changerec.add(titlerec);
										changed = true;
									}

									boolean oldovertitlepat = overtitlepat;
									if (titlepatrec != null
											&& titlepatrec.contains(potko)) {
										overtitlepat = true;
									}
									else {
										overtitlepat = false;
									}
									if (oldovertitlepat != overtitlepat) {
										changerec.add(titlepatrec);
										changed = true;
										// Entering the patient title starts a 20 ms timer that
										// adds 2 per tick, reaching 8 after four ticks (about 80
										// ms) and repainting only the patient title each time.
										if (overtitlepat) {
											m_MouseOnCount = 0;
											m_MouseOnTimer = new Timer(20,
													new ActionListener() {
														@Override
														public void actionPerformed(
																ActionEvent ae) {
															if (m_AbortTimers) {
																m_AbortTimers = false;
																((Timer) ae
																		.getSource())
																		.stop();
																RxLogWriter.LOG
																		.debug("FadeBoxPanel:MouseOnTimer:Abort due to dock signal");
																m_MouseOnCount = 8;
																m_MouseOnTimer = null;
																SwingUtilities
																		.invokeLater(new Runnable() {
																			@Override
																			public void run() {
																				repaint(titlepatrec);
																			}
																		});
																return;

															}

															// A normal tick; once the count reaches 8 the timer
															// stops itself and clears m_MouseOnTimer so a new
															// hover can start another one.
															m_MouseOnPaint = true;
															m_MouseOnCount += 2;
															if (m_MouseOnCount >= 8) {
																((Timer) ae
																		.getSource())
																		.stop();
																m_MouseOnCount = 8;
																m_MouseOnTimer = null;
																repaint(titlepatrec);
															}
															else {
																repaint(titlepatrec);
															}
														}
													});
											m_MouseOnPaint = true;

											repaint(titlepatrec);

											m_MouseOnTimer.start();
										}
									}

									// Box hover state is computed again from scratch and compared
									// with the saved copy in oldies to decide whether anything
									// must be repainted.
									int c = 0;
									boolean[] oldies = new boolean[inboxes.length];
									System.arraycopy(inboxes, 0, oldies, 0,
											inboxes.length);
									// While a box is maximized only the whole content rectangle
									// counts, and it maps to the clicked index; every other flag
									// is cleared.
									if (clicked >= 0) {
										int tw = FadeBoxPanel.this.getWidth();
										int th = FadeBoxPanel.this.getHeight();
										for (int i = 0; i < inboxes.length; i++) {
											inboxes[i] = false;
										}
										Rectangle rec2 = new Rectangle(
												leftmargin, topmargin, tw
														- leftmargin
														- rightmargin, th
														- topmargin
														- bottommargin);
										if (rec2.contains(potko)) {
											changerec.add(rec2);
											inboxes[clicked] = true;
										}
										for (int i = 0; i < oldies.length; i++) {
											if (inboxes[i] != oldies[i]) {
												changed = true;
												break;
											}
										}
									}
									else {
										// Boxes are tested only between the side margins; c must
										// rise once per rectangle so that flags stay aligned with
										// box indices.
										if (potko.x > leftmargin
												&& potko.x < r.width
														- rightmargin) {
											for (Rectangle rec : boxes) {
												if (rec != null
														&& rec
																.contains(potko)) {
													// Entering a box that was not hovered before
													// repaints the whole panel, because the other boxes
													// change along with it.
													if (!oldies[c]) {
														changed = true;
														changerec
																.add(new Rectangle(
																		0,
																		0,
																		FadeBoxPanel.this
																				.getWidth(),
																		FadeBoxPanel.this
																				.getHeight()));

													}
													inboxes[c] = true;
													// The hover animation starts only on a change and
													// when no timer is running; with fades turned off
													// the count jumps straight to 8.
													if (changed
															&& m_MouseOnTimer == null) {
														if (UITools.isNoFades()) {
															m_MouseOnCount = 8;
															if (inner_componentpanels[c] != null)
																inner_componentpanels[c]
																		.repaint();
															repaint();
														}
														else {

															final int compoc = c;
															m_MouseOnCount = 0;

															// 20 ms ticks that add 1 each, so the box reaches
															// full hover after eight ticks (about 160 ms).
															m_MouseOnTimer = new Timer(
																	20,
																	new ActionListener() {
																		@Override
																		public void actionPerformed(
																				ActionEvent ae) {

																			if (m_AbortTimers) {
																				m_AbortTimers = false;
																				((Timer) ae
																						.getSource())
																						.stop();
																				RxLogWriter.LOG
																						.debug("FadeBoxPanel:MouseOnTimer:Abort due to dock signal");
																				m_MouseOnCount = 8;
																				m_MouseOnTimer = null;
																				SwingUtilities
																						.invokeLater(new Runnable() {
																							@Override
																							public void run() {
																								repaint();
																							}
																						});
																				return;

																			}

																			m_MouseOnPaint = true;

																			m_MouseOnCount++;

																			// At 8 the timer stops itself, clears the field and
																			// repaints everything once more.
																			if (m_MouseOnCount >= 8) {
																				((Timer) ae
																						.getSource())
																						.stop();
																				m_MouseOnCount = 8;
																				m_MouseOnTimer = null;
																				repaint();
																			}
																			else {
																				if (inner_componentpanels[compoc] != null) {
																					Rectangle r1 = inner_componentpanels[compoc]
																							.getBounds();
																					r1 = SwingUtilities
																							.convertRectangle(
																									componentpanel,
																									r1,
																									FadeBoxPanel.this);
																					r1.y -= 20;
																					r1.x -= 40;
																					r1.width += 80;
																					r1.height += 40;
																				}
																				repaint(r);
																			}
																		}

																	});
															m_MouseOnPaint = true;

															// First repaint region: the box's inner panel
															// converted to panel coordinates and grown by 40 px
															// left and right and 20 px above and below, to cover
															// the hover shadow and the title.
															Rectangle rr = inner_componentpanels[compoc]
																	.getBounds();
															rr = SwingUtilities
																	.convertRectangle(
																			componentpanel,
																			rr,
																			FadeBoxPanel.this);
															rr.y -= 20;
															rr.x -= 40;
															rr.width += 80;
															rr.height += 40;
															repaint(rr);
															m_MouseOnTimer
																	.start();
														}
													}
												}
												else {
													// Leaving a previously hovered box repaints the
													// whole panel.
													if (oldies[c]) {
														changed = true;
														repaint();
													}
													inboxes[c] = false;
												}
												c++;
											}
										}
									}
									// Same compare-and-repaint scheme for the maximize button
									// areas.
									c = 0;
									oldies = new boolean[inmaxi.length];
									System.arraycopy(inmaxi, 0, oldies, 0,
											inmaxi.length);
									if (clicked >= 0) {
										int tw = FadeBoxPanel.this.getWidth();
										for (int i = 0; i < inmaxi.length; i++) {
											inmaxi[i] = false;
										}
										// While maximized, the button is a 50x50 square at the top
										// right of the content area; in full-screen maximize it is
										// never marked as hovered.
										Rectangle rec2 = new Rectangle(tw
												- rightmargin - 50,
												m_FullScreenMax ? bottommargin
														: topmargin, 50, 50);
										if (rec2.contains(potko)
												&& !m_FullScreenMax) {
											inmaxi[clicked] = true;
											changerec.add(rec2);
										}
										for (int i = 0; i < oldies.length; i++) {
											if (inmaxi[i] != oldies[i]) {
												changed = true;
												break;
											}
										}
									}
									else {
										for (Rectangle rec : boxes) {
											if (can_maximize != null
													&& !can_maximize[c]) {
												c++;
												continue;
											}
											// maximize button area in the top right corner of the box
											Rectangle rec2 = new Rectangle(rec.x
													+ rec.width - 50, rec.y, 50,
													50);
											if (rec2.contains(potko)) {
												if (!oldies[c]) {
													changerec.add(rec);
													changed = true;
												}
												inmaxi[c] = true;
											}
											else {
												if (oldies[c]) {
													changerec.add(rec);
													changed = true;
												}
												inmaxi[c] = false;
											}
											c++;
										}
									}
									if (changed) {
										repaint(changerec);
									}
								}
							}
							// Clicks are tried in this order: title while a box is maximized zooms
							// back, title with nothing maximized runs the back action, patient
							// title closes the patient, and otherwise the hovered maximize button
							// is handled.
							if (evt.getID() == MouseEvent.MOUSE_CLICKED) {
								if (overtitle && clicked >= 0
										&& !m_FullScreenMax) {
									m_ZoomDir = true;
									m_ZoomPercent = 1f;
									startZoomTimer();
									repaint();
								}
								else if (overtitle && m_BackAction != null
										&& clicked < 0) {
									m_BackAction.actionPerformed(new ActionEvent(
											this, 0, "BACK"));
								}
								else if (overtitlepat) {
									if (m_App != null) m_App.closePatient();
									overtitlepat = false;
								}
								else if (inmaxi != null) {
									for (int c = 0; c < inmaxi.length; c++) {
										if (inmaxi[c]) {
											inmaxi[c] = false;

											// A registered maximize action for this box runs
											// instead of the built-in zoom and ends handling.
											if (m_maximize_buttonAction != null
													&& m_maximize_buttonAction
															.size() > c
													&& m_maximize_buttonAction
															.get(c) != null) {
												m_maximize_buttonAction.get(c)
														.actionPerformed(
																new ActionEvent(
																		this,
																		0,
																		"ENTER"));
												return;
											}

											// Clicking the button of the box that is already
											// maximized zooms back; in full-screen mode the
											// progress starts at 0, so the first tick (0 - 0.2 <
											// 0) restores at once.
											if (clicked == c) {
												m_ZoomDir = true;
												if (m_FullScreenMax)
													m_ZoomPercent = 0f;
												else
													m_ZoomPercent = 1f;
											}
											else {
												// Maximizing another box: full-screen mode starts at
												// 1 so the first tick (1.2 >= 1) swaps content at
												// once, and normal mode starts at 0 and needs five
												// ticks of 0.2 at 40 ms.
												if (m_FullScreenMax) {
													m_ZoomPercent = 1f;

													// The restore button is built later on the event
													// thread; the casts need the window ancestor to be a
													// JFrame, and any exception is logged.
													SwingUtilities
															.invokeLater(new Runnable() {
																@Override
																public void run() {
																	try {
																		ImageIcon fullsize_restore = ResApp
																				.loadIcon("i_full_size_restore3.png");

																		ImageIcon fullsize_restore_h = ResApp
																				.loadIcon("i_full_size_restore2_h.png");
																		// Paints the button at 70% opacity by wrapping the
																		// normal paint in an alpha composite and then
																		// putting the old composite back.
																		m_FullScreenRestore = new JButton(
																				fullsize_restore) {
																			@Override
																			public void paint(
																					Graphics g) {

																				Graphics2D g2 = (Graphics2D) g;
																				Composite oldc = g2
																						.getComposite();
																				g2
																						.setComposite(AlphaComposite
																								.getInstance(
																										AlphaComposite.SRC_OVER,
																										0.7f));
																				super
																						.paint(g);
																				g2
																						.setComposite(oldc);
																			}

																		};

																		m_FullScreenRestore
																				.setOpaque(false);
																		m_FullScreenRestore
																				.putClientProperty(
																						"CYREREX_PLAIN_BUTTON",
																						true);

																		m_FullScreenRestore
																				.setRolloverEnabled(true);

																		m_FullScreenRestore
																				.setRolloverIcon(fullsize_restore_h);

																		Window wind = SwingUtilities
																				.getWindowAncestor(FadeBoxPanel.this);
																		JFrame frame = (JFrame) wind;
																		JLayeredPane lp = frame
																				.getLayeredPane();
																		lp
																				.add(
																						m_FullScreenRestore,
																						JLayeredPane.PALETTE_LAYER);

																		// Placed 64 px in from the frame's right edge (width
																		// - 80 + 16) and 75 px down, at its preferred size.
																		Rectangle bounds = new Rectangle(
																				frame
																						.getWidth()
																						- 80
																						+ 16,
																				75,
																				m_FullScreenRestore
																						.getPreferredSize().width,
																				m_FullScreenRestore
																						.getPreferredSize().height);

																		m_FullScreenRestore
																				.setBounds(bounds);
																		m_FullScreenRestore
																				.addActionListener(new ActionListener() {
																					@Override
																					public void actionPerformed(
																							ActionEvent ae) {
																						// A full component that listens is told before the
																						// restore and again, through the event queue, after
																						// the restore.
																						FadeBoxPanelResizeListener listener = null;
																						if (full_compos[clicked] instanceof FadeBoxPanelResizeListener) {
																							listener = (FadeBoxPanelResizeListener) full_compos[clicked];
																							listener
																									.prepareToRestore();
																						}
																						restoreComponents();

																						if (listener != null) {
																							final FadeBoxPanelResizeListener listener2 = listener;

																							SwingUtilities
																									.invokeLater(new Runnable() {
																										@Override
																										public void run() {
																											listener2
																													.setToRestored();
																										}
																									});
																						}
																					}
																				});

																		// Any adapter from an earlier maximize is removed
																		// first so listeners do not pile up on the frame.
																		if (m_FullScreenAdapter != null)
																			frame
																					.removeComponentListener(m_FullScreenAdapter);

																		// keeps the restore button at the frame's right edge
																		m_FullScreenAdapter = new ComponentAdapter() {
																			@Override
																			public void componentMoved(
																					ComponentEvent ce) {
																				checkPos(ce
																						.getSource());
																			}

																			@Override
																			public void componentResized(
																					ComponentEvent ce) {
																				checkPos(ce
																						.getSource());
																			}

																			private void checkPos(
																					Object source) {
																				JFrame frame = (JFrame) source;
																				Rectangle bounds = new Rectangle(
																						frame
																								.getWidth()
																								- 80
																								+ 16,
																						75,
																						m_FullScreenRestore
																								.getPreferredSize().width,
																						m_FullScreenRestore
																								.getPreferredSize().height);
																				m_FullScreenRestore
																						.setBounds(bounds);
																			}
																		};

																		frame
																				.addComponentListener(m_FullScreenAdapter);
																	}
																	catch (Exception ex) {
																		RxLogWriter.LOG
																				.error(ex);
																	}
																}
															});
												}
												else {
													m_ZoomPercent = 0f;
												}

												m_ZoomDir = false;
											}
											// clicked must be set before the zoom timer starts,
											// since each tick reads full_compos[clicked].
											clicked = c;

											FadeBoxPanelResizeListener listener = null;
											// Notify full screen content, if is
											// applicable
											if (!m_ZoomDir
													&& full_compos[clicked] instanceof FadeBoxPanelResizeListener) {
												listener = (FadeBoxPanelResizeListener) full_compos[clicked];
												listener.prepareToMaximize();
											}

											startZoomTimer();

											repaint();
											return;
										}
									}
									return;
								}
							}
						}
					}
				}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

	}

	@Override
	public void repaint() {

		super.repaint();
	}

	/**
	 * Restores the normal layout at once, without animation: removes the full component, puts
	 * every compact component back into its inner panel and resets zoom state; in full-screen mode
	 * it also takes the restore button off the frame and needs a JFrame ancestor.
	 */
	public void restoreComponents() {

		if (clicked != -1) {
			if (full_compos[clicked] != null) {
				componentpanel.remove(full_compos[clicked]);
				full_compos[clicked].setVisible(false);

				if (m_FullScreenMax) {
					full_compos[clicked].setBorder(null);
					logo.setVisible(true);
					Window wind =
							SwingUtilities.getWindowAncestor(FadeBoxPanel.this);
					JFrame frame = (JFrame) wind;
					JLayeredPane lp = frame.getLayeredPane();
					m_FullScreenRestore.setVisible(false);
					lp.remove(m_FullScreenRestore);
					m_FullScreenMaxed = false;
				}
			}

			int count = 0;
			for (JComponent c : compos) {
				if (c != null) {
					inner_componentpanels[count].add(c);
					c.setVisible(true);
				}
				count++;
			}

			// clicked is cleared only after its hover flag is reset, since the flag is indexed by
			// it.
			inboxes[clicked] = false;
			clicked = -1;
			componentpanel.revalidate();
			m_ZoomPercent = 0f;
		}
	}

	/**
	 * Maximizes a box from code: a no-op if it is already maximized, otherwise the current
	 * maximize is undone first; unlike the click path it does not call prepareToMaximize.
	 */
	public void maximizeComponent(int index) {
		if (clicked == index) return;
		restoreComponents();
		clicked = index;
		m_ZoomDir = false;
		if (m_FullScreenMax)
			m_ZoomPercent = 1f;
		else
			m_ZoomPercent = 0f;

		startZoomTimer();
		repaint();
	}

	/**
	 * Replaces any running zoom timer with one that moves m_ZoomPercent by 0.2 every 40 ms and
	 * repaints; the content swap happens only on the tick that reaches the end, and logo and
	 * button-panel visibility change right away in full-screen mode.
	 */
	private void startZoomTimer() {
		if (m_ZoomTimer != null) m_ZoomTimer.stop();
		m_ZoomTimer = new Timer(40, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				if (m_ZoomDir) {
					m_ZoomPercent -= .2f;
					// The end of a zoom back: the full component leaves, the compact components
					// return and no box remains maximized.
					if (m_ZoomPercent <= 0f) {
						m_ZoomTimer.stop();
						if (full_compos[clicked] != null) {
							componentpanel.remove(full_compos[clicked]);
							full_compos[clicked].setVisible(false);
						}
						int count = 0;
						for (JComponent c : compos) {
							if (c != null) {
								inner_componentpanels[count].add(c);
								c.setVisible(true);
							}
							count++;
						}
						clicked = -1;
						componentpanel.revalidate();
					}
				}
				else {
					m_ZoomPercent += .2f;
					// The end of a maximize: the compact components are taken out of their inner
					// panels so that only the full component remains.
					if (m_ZoomPercent >= 1f) {
						m_ZoomTimer.stop();
						int count = 0;
						for (JComponent c : compos) {
							if (c != null) {
								inner_componentpanels[count].remove(c);
								c.setVisible(false);
							}
							count++;
						}
						if (full_compos[clicked] != null) {
							Border outer =
									BorderFactory.createEmptyBorder(5, 5, 5, 5);

							// ICloudManagementTabPanel content keeps its own border; other content
							// gets an 8 px right inset in full-screen mode, or, outside black
							// mode, a rounded border inside a 5 px empty border.
							if (!(full_compos[clicked] instanceof ICloudManagementTabPanel)) {
								if (m_FullScreenMax) {
									full_compos[clicked].setBorder(BorderFactory
											.createEmptyBorder(0, 0, 0, 8));

								}
								else {

									if (!m_BlackMode)
										full_compos[clicked]
												.setBorder(BorderFactory
														.createCompoundBorder(
																outer,
																RoundedBorder
																		.createRoundedBorder(
																				16,
																				6f,
																				full_compos[clicked]
																						.getBackground(),
																				null)));

								}
							}

							// Added to componentpanel, which has no layout manager, so the
							// explicit bounds set below decide where it appears.
							full_compos[clicked].setOpaque(false);

							componentpanel.add(full_compos[clicked]);
							full_compos[clicked].setVisible(true);

							if (m_FullScreenMax) {
								int yoff = 72;
								if (UITools.isInSmallYMode()) {
									yoff = 38;
								}
								full_compos[clicked]
										.setBounds(0, 15,
												getWidth() + 2,
												getHeight());
								full_compos[clicked].revalidate();
								m_FullScreenMaxed = true;

								// Notify full screen content, if is applicable
								if (full_compos[clicked] instanceof FadeBoxPanelResizeListener) {
									final FadeBoxPanelResizeListener listener =
											(FadeBoxPanelResizeListener) full_compos[clicked];
									// The listener is told after the new bounds are in place,
									// through the event queue.
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											if (listener != null)
												listener.setToMaximize();
										}
									});
								}
							}
							else {
								// With margins at 0, as paintComponent leaves them, a 1200x800
								// panel in normal mode gets bounds (10, 114, 1180, 720): yoff 74 +
								// 40, height 800 - 20 - 60; black mode moves it up to y 91.
								int yoff = 74;
								int hoff = 60;

								if (UITools.isInSmallYMode()) {
									// Exception for low display heights
									yoff = 6;
									hoff = 36;
								}

								yoff += 40;

								if (m_BlackMode) yoff -= 23;

								Rectangle bounds_rec =
										new Rectangle(
												leftmargin + 10,
												yoff,
												FadeBoxPanel.this.getWidth()
														- rightmargin
														- leftmargin - 20,
												FadeBoxPanel.this.getHeight()
														- topmargin
														- bottommargin - 20
														- hoff);

								full_compos[clicked].setBounds(bounds_rec);

								// Notify full screen content, if is applicable
								if (full_compos[clicked] instanceof FadeBoxPanelResizeListener) {
									final FadeBoxPanelResizeListener listener =
											(FadeBoxPanelResizeListener) full_compos[clicked];

									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											if (listener != null)
												listener.setToMaximize();
										}
									});
								}
							}

						}
						componentpanel.revalidate();
					}
				}

				repaint();
			}
		});
		m_ZoomTimer.start();

		if (m_FullScreenMax) {
			if (m_ZoomDir) {
				if (button_panels != null) {
					for (JPanel p : button_panels) {
						if (p == null) continue;

						p.setVisible(true);
					}
				}
				logo.setVisible(true);
			}
			else {
				if (button_panels != null) {
					for (JPanel p : button_panels) {
						if (p == null) continue;

						p.setVisible(false);
					}
				}
				logo.setVisible(false);

			}
		}
	}

	public void setBackAction(AbstractAction action) {
		m_BackAction = action;
	}

	/**
	 * Drops every image derived from the old backgrounds so the next paint rebuilds them.
	 */
	public void setBackgroundImages(BufferedImage[] images) {
		background_images = images;
		cached_background_images = null;
		m_BoxCache.clear();
		m_BlackCacheBig.clear();
		m_BlackCacheSmall.clear();
	}

	/**
	 * Pads the list with nulls so index view exists: on an empty list, view 3 adds four nulls and
	 * then sets index 3.
	 */
	public void setMaximizeAction(AbstractAction action, int view) {
		if (m_maximize_buttonAction == null) {
			m_maximize_buttonAction = new LinkedList<>();
		}

		while (m_maximize_buttonAction.size() - 1 < view) {
			m_maximize_buttonAction.add(null);
		}

		m_maximize_buttonAction.set(view, action);
	}

	@Override
	public void setVisible(boolean flag) {

		super.setVisible(flag);

		// Showing the panel restores full box opacity.
		if (flag) m_FadePercent = 1f;
	}

	@Override
	public void paintChildren(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Composite old = g2.getComposite();
		// Children are painted in each branch; during a zoom of a box whose compact and full
		// components differ, the original composite is set again afterwards.
		if (clicked >= 0 && m_ZoomPercent < 1f) {
			if (compos[clicked] == full_compos[clicked])
				super.paintChildren(g);
			else {
				float alpha;
				if (!m_ZoomDir) {
					alpha = 1f - m_ZoomPercent;
				}
				else {
					alpha = m_ZoomPercent;
				}
				if (alpha < 0f) alpha = 0f;
				super.paintChildren(g2);
				g2.setComposite(old);
			}
		}
		else
			super.paintChildren(g);
	}

	/**
	 * Width used for the last layout; a different width makes paintComponent reallocate the box
	 * arrays.
	 */
	int lastwidth = -1;

	boolean firsttime = true;

	int last_box_changed = -1;

	boolean recurse_check_on = false;

	boolean recurse = true;

	static int m_HugePosX = 0;

	BufferedImage m_TextEffect;

	BufferedImage m_TextEffectBlurred;

	BufferedImage m_TextEffectBlurred2;

	static BufferedImage m_ZoomEffect;

	static BufferedImage m_ZoomEffectBlurred;

	static BufferedImage m_ZoomEffectActual;

	BufferedImage m_LogoScaled;

	BufferedImage m_ActualBackground;

	static BufferedImage m_ConvertedShadow;

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// While a full-screen maximize is active the panel paints only a solid fill with the same
		// RGB as m_ToolBarBGTop.
		if (m_FullScreenMaxed) {
			g.setColor(new Color(66, 119, 161));
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}

		m_FadePercent = 1f;
		Composite old = g2.getComposite();
		int only_box_changed = -1;

		// find the box that fully contains the clip area
		Rectangle clip_bounds = g.getClipBounds();
		if (boxes != null && inboxes != null) {
			int i = 0;
			for (Rectangle rec : boxes) {
				if (rec != null && rec.contains(clip_bounds)) {
					only_box_changed = i;
				}
				i++;
			}
		}

		// With layout code 9 in the first column and a clip inside box 2, outside black mode, only
		// the solid fill is painted.
		if (only_box_changed >= 0 &&
				m_BlackMode == false && (comps[0] == 9) && only_box_changed == 2) {
			g.setColor(new Color(66, 119, 161));
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}

		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RomexisLookAndFeel.getTextAntialias());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// With scaling off, every ternary below takes its fixed value: title y 100, compo_yoff 64,
		// fontyoff 30, helpoff 25.
		m_ScaleFonts = false;
		int tw = this.getWidth();
		if (tw > 1918) tw = 1918;
		int th = this.getHeight();

		// Margins are reset on each paint, so the layout math below works edge to edge with a 16
		// px gap between boxes.
		innermargin = 16;
		rightmargin = 0;
		leftmargin = 0;
		topmargin = 0;
		bottommargin = 0;

		int titleheight =
				m_ScaleFonts ? (int) (0.041710116f * tw + 0.5f) : 80;
		int titleypos =
				m_ScaleFonts ? (int) (0.052137643f * tw + 0.5f) : 100;
		int titlexpos =
				m_ScaleFonts ? (int) (0.08863399f * tw + 0.5f) : 170;
		int compo_yoff =
				m_ScaleFonts ? (int) (0.03649635f * tw + 0.5f) : 64;
		int fontyoff =
				m_ScaleFonts ? (int) (0.015641293f * tw + 0.5f) : 30;
		int helpoff =
				m_ScaleFonts ? (int) (0.013034411f * tw + 0.5f) : 25;

		float logoscale = 0.00041710114f * tw;

		// Font sizes are clamped: big 16 to 24 (fixed at 24, or 22 in small-Y mode), small 10 to
		// 14, title 18 to 32.
		float bigfontsize = m_ScaleFonts ? 0.012513034f * tw : 24f;
		if (bigfontsize > 24f) bigfontsize = 24f;
		if (bigfontsize < 16f) bigfontsize = 16f;

		float smallfontsize = m_ScaleFonts ? 0.00729927f * tw : 14f;
		if (smallfontsize > 14f) smallfontsize = 14f;
		if (smallfontsize < 10f) smallfontsize = 10f;

		float titlefontsize = m_ScaleFonts ? 0.016684046f * tw : 32f;
		if (titlefontsize > 32f) titlefontsize = 32f;
		if (titlefontsize < 18f) titlefontsize = 18f;

		if (UITools.isInSmallYMode()) bigfontsize = 22f;

		titleheight = 0;
		tw = this.getWidth();

		// comps holds a layout code per column
		int panels = 0;
		boolean global_downer = false;
		boolean global_downer_split = false;
		boolean uneven_split = false;
		for (int t : comps) {
			if (t == 4) {
				panels++;
				global_downer = true;
			}
			else if (t == 5) {
				panels++;
				global_downer = true;
			}
			else if (t == 6 || t == 16) {
				uneven_split = true;
				panels += 3;
			}
			else if (t == 7) {
				uneven_split = true;
				panels += 1;
			}
			else if (t == 8) {
				uneven_split = true;
				panels += 2;
			}
			else if (t == 9) {
				uneven_split = true;
				panels += 2;
			}
			else if (t == 12) {
				panels += 2;
			}
			else if (t == 3) {
				panels++;

				global_downer = true;
				global_downer_split = true;
			}
			else {
				panels += t;
			}
		}

		if (global_downer) {
			panels++;
		}
		if (global_downer_split) {
			panels++;
		}

		// Even column width after the gaps: a 1200 px panel with two columns gives (1200 - 16) / 2
		// = 592.
		int xdivs = comps.length - 1;
		int xwidth =
				(tw - rightmargin - leftmargin - (xdivs * innermargin)) / comps.length;
		int yheight = th - topmargin - bottommargin;
		int yzheight = th - bottommargin - bottommargin;

		// At 800 px height: halves (800 - 16) / 2 = 392 and thirds (800 - 32) / 3 = 256; the
		// narrow column is (1200 - 32) / 3 = 389 wide, or (1200 - 16) / 5 = 236 for code 9.
		int yheightsmall = (yheight - innermargin) / 2;

		int xwidth3 = (tw - rightmargin - leftmargin - 2 * innermargin) / 3;

		int yheightsmall3 = (yheight - innermargin - innermargin) / 3;

		if (comps[0] == 7) yheightsmall3 = yheight;
		if (comps[0] == 8) yheightsmall3 = (yheight - innermargin) / 2;
		if (comps[0] == 9) xwidth3 = (tw - rightmargin
				- leftmargin - innermargin) / 5;

		// In an uneven split the wide column fills what the narrow one leaves: 1200 - 16 - 389 =
		// 795, so {6, 1} places a 389 px column at 0 and a 795 px one at 405.
		if (uneven_split) {
			xwidth = (tw - rightmargin - leftmargin - innermargin)
					- xwidth3;

		}

		// Lower/upper pairs for 800 px: two fifths 156 * 2 = 312 with upper 800 - 312 - 16 = 472,
		// and one third 261 with upper 523.
		int yheightgdlower2 = ((yheight - innermargin) / 5) * 2;

		int yheightgdlower = (yheight - innermargin) / 3;
		int yheightgdupper = yheight - yheightgdlower - innermargin;

		int yheightgdupper2 = yheight - yheightgdlower2 - innermargin;

		int initx = leftmargin;
		int inity = topmargin;

		int xwidth4 = tw - rightmargin - leftmargin;

		int fontxoff = 18;

		ImageIcon rgi = null;

		Font big = null;
		// The last assignment replaces whichever font the branch picked with the look and feel's
		// medium font.
		if (RomexisLookAndFeel.getFontName().toLowerCase().startsWith("roboto")) {
			big = new Font("Roboto Medium", Font.PLAIN, (int) bigfontsize);
		}
		else {
			big = RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, bigfontsize);
		}
		big = RomexisLookAndFeel.getMediumFont().deriveFont(bigfontsize);

		Font small = RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, smallfontsize);

		ImageIcon fullsize = ResApp.loadIcon("i_full_size2.png");
		ImageIcon fullsize_restore =
				ResApp.loadIcon("i_full_size_restore2.png");

		int c = 0;

		// Reallocating also clears every hover flag, so hover state starts over after a resize or
		// a width change.
		if (boxes == null || redoboxes || lastwidth != tw) {
			redoboxes = false;
			boxes = new Rectangle[panels];
			inboxes = new boolean[panels];
			inmaxi = new boolean[panels];
		}
		lastwidth = tw;
		int startinitx = initx;
		Rectangle[] cur_boxes = new Rectangle[boxes.length];
		for (int t : comps) {

			if (t == 1) {

				if (boxes[c] == null) {

					// In login mode the single box is centred around compos[0]'s preferred size
					// plus 40 px width and 80 px height: 300x200 gives a 340x280 box.
					if (m_LoginMode) {
						Dimension dc = compos[0].getPreferredSize();
						dc.height += 80;
						dc.width += 40;
						int xpos = (xwidth - dc.width) / 2;
						int ypos = (yheight - dc.height) / 2;
						boxes[c] =
								new Rectangle(initx + xpos, inity + ypos, dc.width,
										dc.height);
					}
					else {
						boxes[c] = new Rectangle(initx, inity, xwidth, yheight);
					}
				}

				Rectangle rec = boxes[c];

				float alpha = m_FadePercent;
				Image fullb = fullsize.getImage();
				// The clicked box's rectangle is interpolated from its resting place toward the
				// full area: x 608 at progress 0.4 becomes 608 + (0 - 608) * 0.4 = 364.8,
				// truncated to 364.
				if (c >= 0 && c == clicked) {
					fullb =
							(m_FullScreenMax ? null
									: fullsize_restore.getImage());
					int ninitx =
							(int) ((leftmargin - initx) * m_ZoomPercent + initx);
					int ninity =
							(int) (((m_FullScreenMax ? bottommargin
									: topmargin) - inity) * m_ZoomPercent + inity);

					int nxwidth =
							(int) ((tw - rightmargin - leftmargin - xwidth)
									* m_ZoomPercent + xwidth);
					if (m_FullScreenMax) ninity = ninity - 4;

					rec =
							new Rectangle(ninitx, ninity, (m_FullScreenMax ? tw
									+ -ninitx
									: nxwidth), (m_FullScreenMax ? th
									- ninity : yheight));
				}
				// Every other box fades as the zoom grows; at progress 1 its alpha is 0 and the
				// cached path skips it.
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}

				// checkBounds follows each paint so the child tracks the rectangle that was just
				// drawn.
				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked,
							(icons[c].getImage()), big, small, fullb, inmaxi[c],
							titles[c], helps[c], fontxoff, fontyoff, helpoff,
							alpha, c);

					checkBounds(c, rec, compo_yoff);
				}

				cur_boxes[c] = new Rectangle(rec);

				c++;
			}

			// Two boxes stacked in one column: equal halves for code 2, and 2/3 upper with 1/3
			// lower for code 12.
			if (t == 2 || t == 12) {

				float alpha = m_FadePercent;
				if (boxes[c] == null) {
					boxes[c] =
							new Rectangle(initx, inity, xwidth,
									(t == 12 ? yheightgdupper : yheightsmall));
				}
				Rectangle rec = boxes[c];
				Image fullb = fullsize.getImage();
				if (c >= 0 && c == clicked) {
					fullb = fullsize_restore.getImage();
					int ninitx =
							(int) ((leftmargin - initx) * m_ZoomPercent + initx);
					int ninity =
							(int) (((m_FullScreenMax ? bottommargin
									: topmargin) - inity) * m_ZoomPercent + inity);

					int nxwidth =
							(int) ((tw - rightmargin - leftmargin - xwidth)
									* m_ZoomPercent + xwidth);
					int nyheight =
							(int) (((m_FullScreenMax ? yzheight : yheight)
									- (t == 12 ? yheightgdupper : yheightsmall))
									* m_ZoomPercent + yheightsmall);
					rec =
							new Rectangle(ninitx, ninity, nxwidth, nyheight);
				}
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}
				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked,
							(icons[c].getImage()), big, small, fullb, inmaxi[c],
							titles[c], helps[c], fontxoff, fontyoff, helpoff,
							alpha, c);

					checkBounds(c, rec, compo_yoff);
				}

				cur_boxes[c] = new Rectangle(rec);
				c++;

				// The lower box sits one gap below the upper box's height in the same column.
				if (boxes[c] == null)
					boxes[c] =
							new Rectangle(
									initx,
									inity + (t == 12 ? yheightgdupper : yheightsmall)
											+ innermargin, xwidth,
									(t == 12 ? yheightgdlower : yheightsmall));

				rec = boxes[c];
				alpha = m_FadePercent;
				fullb = fullsize.getImage();
				if (c >= 0 && c == clicked) {
					fullb = fullsize_restore.getImage();
					int ninitx =
							(int) ((leftmargin - boxes[c].x) * m_ZoomPercent + boxes[c].x);
					int ninity =
							(int) (((m_FullScreenMax ? bottommargin
									: topmargin) - boxes[c].y) * m_ZoomPercent + boxes[c].y);

					int nxwidth =
							(int) ((tw - rightmargin - leftmargin - xwidth)
									* m_ZoomPercent + xwidth);
					int nyheight =
							(int) (((m_FullScreenMax ? yzheight : yheight)
									- (t == 12 ? yheightgdlower : yheightsmall))
									* m_ZoomPercent + yheightsmall);
					rec =
							new Rectangle(ninitx, ninity, nxwidth, nyheight);
				}
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}
				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked,
							(icons[c].getImage()), big, small, fullb, inmaxi[c],
							titles[c], helps[c], fontxoff, fontyoff, helpoff,
							alpha, c);

					checkBounds(c, rec, compo_yoff);
				}
				cur_boxes[c] = new Rectangle(rec);
				c++;

			}

			// These codes draw only the upper box of the column here; the shared lower box or
			// boxes are drawn after the column loop.
			if (t == 3 || t == 4 || t == 5) {
				if (boxes[c] == null)
					boxes[c] =
							new Rectangle(initx, inity, xwidth, (t == 3 ? yheightgdupper : yheightsmall));

				Rectangle rec = boxes[c];
				float alpha = m_FadePercent;
				Image fullb = fullsize.getImage();
				if (c >= 0 && c == clicked) {
					fullb = fullsize_restore.getImage();
					int ninitx =
							(int) ((leftmargin - initx) * m_ZoomPercent + initx);
					int ninity =
							(int) (((topmargin) - inity) * m_ZoomPercent + inity);

					int nxwidth =
							(int) ((tw - rightmargin - leftmargin - xwidth)
									* m_ZoomPercent + xwidth);
					rec =
							new Rectangle(ninitx, ninity, nxwidth, yheight);
				}
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}
				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked, (icons[c].getImage())
							, big, small, fullb, inmaxi[c], titles[c], helps[c],
							fontxoff, fontyoff, helpoff, alpha, c);

					checkBounds(c, rec, compo_yoff);
				}
				cur_boxes[c] = new Rectangle(rec);
				c++;

			}

			// Narrow column: code 7 has one full-height box, code 8 two halves, codes 6 and 16
			// three thirds.
			if (t >= 6 && t < 9 || t == 16) {

				float alpha = m_FadePercent;
				if (boxes[c] == null)
					boxes[c] =
							new Rectangle(initx, inity, xwidth3, yheightsmall3);

				Rectangle rec = boxes[c];
				Image fullb = fullsize.getImage();
				if (c >= 0 && c == clicked) {
					fullb = fullsize_restore.getImage();
					int ninitx =
							(int) ((leftmargin - initx) * m_ZoomPercent + initx);
					int ninity =
							(int) (((topmargin) - inity) * m_ZoomPercent + inity);

					int nxwidth =
							(int) ((tw - rightmargin - leftmargin - xwidth)
									* m_ZoomPercent + xwidth);
					int nyheight =
							(int) ((yheight - yheightsmall3) * m_ZoomPercent + yheightsmall3);
					rec =
							new Rectangle(ninitx, ninity, nxwidth, nyheight);
				}
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}

				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked, (icons[c].getImage())
							, big, small, fullb, inmaxi[c], titles[c], helps[c],
							fontxoff, fontyoff, helpoff, alpha, c);

					checkBounds(c, rec, compo_yoff);
				}
				cur_boxes[c] = new Rectangle(rec);

				c++;

				int middle_shorten = 60;
				if (UITools.isInSmallYMode())
					middle_shorten = 0;

				// For code 6 the middle box is 60 px shorter and the bottom box starts 60 px
				// higher and is 60 px taller: at 800 px the middle is 196 tall and the bottom
				// spans y 484 to 800.
				if (t == 6 || t == 16 || t == 8) {
					if (boxes[c] == null)
						boxes[c] =
								new Rectangle(initx, inity + yheightsmall3 + innermargin,
										xwidth3, (t == 8 || t == 16 ? yheightsmall3
												: yheightsmall3 - middle_shorten));

					rec = boxes[c];
					alpha = m_FadePercent;
					fullb = fullsize.getImage();
					if (c >= 0 && c == clicked) {
						fullb = fullsize_restore.getImage();
						int ninitx =
								(int) ((leftmargin - boxes[c].x) * m_ZoomPercent + boxes[c].x);
						int ninity =
								(int) (((topmargin) - boxes[c].y) * m_ZoomPercent + boxes[c].y);

						int nxwidth =
								(int) ((tw - rightmargin - leftmargin - xwidth)
										* m_ZoomPercent + xwidth);
						int nyheight =
								(int) ((yheight - yheightsmall3) * m_ZoomPercent + yheightsmall3);
						rec =
								new Rectangle(ninitx, ninity, nxwidth, nyheight);
					}
					if (c >= 0 && c != clicked) {
						alpha = m_FadePercent * (1f - m_ZoomPercent);
					}
					if (only_box_changed < 0 || c == only_box_changed) {
						paintBoxBorder(g2, rec, inboxes[c] || c == clicked,
								(icons[c].getImage()), big, small, fullb, inmaxi[c],
								titles[c], helps[c], fontxoff, fontyoff, helpoff,
								alpha, c);

						checkBounds(c, rec, compo_yoff);
					}
					cur_boxes[c] = new Rectangle(rec);
					c++;
				}

				if (t == 6 || t == 16) {

					if (boxes[c] == null)

						boxes[c] =
								new Rectangle(initx, inity + yheightsmall3 + innermargin
										+ yheightsmall3 + innermargin
										- (t == 16 ? 0 : middle_shorten), xwidth3,
										(t == 16 ? yheightsmall3
												: yheightsmall3 + middle_shorten));

					rec = boxes[c];
					alpha = m_FadePercent;
					fullb = fullsize.getImage();
					if (c >= 0 && c == clicked) {
						fullb = fullsize_restore.getImage();
						int ninitx =
								(int) ((leftmargin - boxes[c].x) * m_ZoomPercent + boxes[c].x);
						int ninity =
								(int) (((topmargin) - boxes[c].y) * m_ZoomPercent + boxes[c].y);

						int nxwidth =
								(int) ((tw - rightmargin - leftmargin - xwidth)
										* m_ZoomPercent + xwidth);
						int nyheight =
								(int) ((yheight - yheightsmall3) * m_ZoomPercent + yheightsmall3);
						rec =
								new Rectangle(ninitx, ninity, nxwidth, nyheight);
					}
					if (c >= 0 && c != clicked) {
						alpha = m_FadePercent * (1f - m_ZoomPercent);
					}
					if (only_box_changed < 0 || c == only_box_changed) {
						paintBoxBorder(g2, rec, inboxes[c] || c == clicked,
								(icons[c].getImage()), big, small, fullb, inmaxi[c],
								titles[c], helps[c], fontxoff, fontyoff, helpoff,
								alpha, c);

						checkBounds(c, rec, compo_yoff);
					}
					cur_boxes[c] = new Rectangle(rec);
					c++;
				}
			}

			// Code 9 splits the narrow column into an upper 3/5 and a lower 2/5 box.
			if (t == 9) {

				if (boxes[c] == null)
					boxes[c] = new Rectangle(initx, inity, xwidth3, yheightgdupper2);

				Rectangle rec = boxes[c];

				float alpha = m_FadePercent;
				Image fullb = fullsize.getImage();
				if (c >= 0 && c == clicked) {
					fullb = fullsize_restore.getImage();
					int ninitx =
							(int) ((leftmargin - initx) * m_ZoomPercent + initx);
					int ninity =
							(int) (((m_FullScreenMax ? bottommargin
									: topmargin) - inity) * m_ZoomPercent + inity);

					int nxwidth =
							(int) ((tw - rightmargin - leftmargin - xwidth)
									* m_ZoomPercent + xwidth);
					rec =
							new Rectangle(ninitx, ninity, (m_FullScreenMax ? tw
									: nxwidth), (m_FullScreenMax ? yzheight
									: yheight));
				}
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}
				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked,
							(icons[c].getImage()), big, small, fullb, inmaxi[c],
							titles[c], helps[c], fontxoff, fontyoff, helpoff,
							alpha, c);

					checkBounds(c, rec, compo_yoff);
				}

				cur_boxes[c] = new Rectangle(rec);
				c++;

				if (boxes[c] == null)
					boxes[c] =
							new Rectangle(initx, inity + yheightgdupper2 + innermargin,
									xwidth3, yheightgdlower2);

				rec = boxes[c];
				alpha = m_FadePercent;
				fullb = fullsize.getImage();
				if (c >= 0 && c == clicked) {
					fullb = fullsize_restore.getImage();
					int ninitx =
							(int) ((leftmargin - initx) * m_ZoomPercent + initx);
					int ninity =
							(int) (((m_FullScreenMax ? bottommargin
									: topmargin) - inity) * m_ZoomPercent + inity);

					int nxwidth =
							(int) ((tw - rightmargin - leftmargin - xwidth)
									* m_ZoomPercent + xwidth);
					rec =
							new Rectangle(ninitx, ninity, nxwidth, (m_FullScreenMax ? yzheight
									: yheight));
				}
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}
				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked,
							(icons[c].getImage()), big, small, fullb, inmaxi[c],
							titles[c], helps[c], fontxoff, fontyoff, helpoff,
							alpha, c);

					checkBounds(c, rec, compo_yoff);
				}
				cur_boxes[c] = new Rectangle(rec);
				c++;

			}

			// Each column advances by its width plus a gap; with an uneven split every column
			// advances by the narrow width.
			initx +=
					(uneven_split ? xwidth3 : xwidth) + innermargin;

		}

		// Lower box(es) spanning below the columns
		if (global_downer) {

			initx = startinitx;

			int heg =
					(comps[0] == 3 ? yheightgdlower : yheightsmall);
			int off =
					(comps[0] == 3 ? yheightgdupper : yheightsmall);
			int wid =
					(comps[0] == 3 ? xwidth : tw - rightmargin - leftmargin);

			if (boxes[c] == null)
				boxes[c] =
						new Rectangle(startinitx, inity + off + innermargin, wid, heg);

			Rectangle rec = boxes[c];

			float alpha = m_FadePercent;
			Image fullb = fullsize.getImage();
			if (c >= 0 && c == clicked) {
				fullb = fullsize_restore.getImage();
				int ninity =
						(int) (((topmargin) - (inity + off + innermargin))
								* m_ZoomPercent + inity + off + innermargin);

				int nyheight =
						(int) ((yheight - heg) * m_ZoomPercent + heg);
				rec =
						new Rectangle(initx, ninity, wid, nyheight);
			}
			if (c >= 0 && c != clicked) {
				alpha = m_FadePercent * (1f - m_ZoomPercent);
			}
			if (only_box_changed < 0 || c == only_box_changed) {
				paintBoxBorder(g2, rec, inboxes[c] || c == clicked, (icons[c].getImage())
						, big, small, fullb, inmaxi[c], titles[c], helps[c],
						fontxoff, fontyoff, helpoff, alpha, c);

				checkBounds(c, rec, compo_yoff);
			}
			if (comps[0] == 3) {

				c++;
				initx = startinitx + xwidth + innermargin;
				// The second lower box takes the remaining width after the first column and the
				// gap.
				wid = tw - rightmargin - leftmargin - innermargin
						- xwidth;

				if (boxes[c] == null)
					boxes[c] =
							new Rectangle(initx, inity + off + innermargin, wid, heg);

				rec = boxes[c];
				alpha = m_FadePercent;
				fullb = fullsize.getImage();
				if (c >= 0 && c == clicked) {
					fullb = fullsize_restore.getImage();
					int ninity =
							(int) (((topmargin) - (inity + off + innermargin))
									* m_ZoomPercent + inity + off + innermargin);

					int nyheight =
							(int) ((yheight - heg) * m_ZoomPercent + heg);
					rec =
							new Rectangle(initx, ninity, wid, nyheight);
				}
				if (c >= 0 && c != clicked) {
					alpha = m_FadePercent * (1f - m_ZoomPercent);
				}
				if (only_box_changed < 0 || c == only_box_changed) {
					paintBoxBorder(g2, rec, inboxes[c] || c == clicked, (icons[c].getImage())
							, big, small, fullb, inmaxi[c], titles[c], helps[c],
							fontxoff, fontyoff, helpoff, alpha, c);

					checkBounds(c, rec, compo_yoff);
				}
			}
		}

		if (clicked >= 0) {
			float alpha = 1f - m_ZoomPercent;
			if (alpha < 0f) alpha = 0f;
			g2.setComposite(AlphaComposite
					.getInstance(AlphaComposite.SRC_OVER, alpha));
			g2.setComposite(old);
		}
		else {
			g2.setComposite(old);
		}

		if (recurse_check_on) {

			recurse_check_on = false;
		}
	}

	/**
	 * Debug formatting: a rectangle at 10,20 with size 100x50 prints as "[10,20, w:100, h:50]".
	 */
	public static String toStr(Rectangle bounds) {
		return new String("[" + bounds.x + "," + bounds.y + ", w:"
				+ bounds.width + ", h:" + bounds.height + "]");
	}

	public static String toStr(Dimension bounds) {
		return new String("[ w:" + bounds.width + ", h:" + bounds.height + "]");
	}

	/**
	 * Places box c's inner panel from its resting rectangle and its child from the drawn
	 * rectangle; nothing moves while a zoom is in progress, only at the end points.
	 */
	private void checkBounds(int c, Rectangle rec, int compo_yoff) {
		if (m_ZoomPercent > 0f && m_ZoomPercent < 1f) return;

		if (compos[c] != null) {

			if (!componentpanel.isShowing()) return;

			componentpanel.getLocationOnScreen();

			// Maps the child's current bounds back through the same offsets; when that equals rec,
			// the layout is already right and nothing is changed.
			Rectangle oldbound = new Rectangle(compos[c].getBounds());
			oldbound.width += 20;
			oldbound.x -= 10;
			oldbound.y -= compo_yoff;
			oldbound.y += m_FullScreenMax && clicked == c ? 40
					: topmargin;

			if (UITools.isInSmallYMode())
				oldbound.height += 50;
			else {
				oldbound.height += 75;
			}

			oldbound.x += boxes[c].x;
			oldbound.y += boxes[c].y;

			oldbound.y -= topmargin;
			oldbound.y += 20;

			// With margins at 0 and rec equal to the resting box (0,0,592,392), the inner panel
			// gets (0,20,612,452) and the child, in the panel's own coordinates, gets
			// (10,44,572,317).
			if (!oldbound.equals(rec)) {
				Rectangle bounds = new Rectangle(rec);

				Rectangle outer = new Rectangle(boxes[c]);
				outer.width += 20;
				outer.height += 60;
				outer.y -= topmargin;
				outer.y += 20;

				if (UITools.isInSmallYMode()) {
					bounds.height -= 50;
					outer.height += 20;
				}
				else {
					bounds.height -= 75;

				}

				inner_componentpanels[c].setBounds(outer);

				bounds.y -= m_FullScreenMax && clicked == c ? (UITools.isInSmallYMode() ? 0
						: 40)
						: topmargin;
				bounds.y += compo_yoff;

				bounds.x += 10;
				bounds.width -= 20;

				// relative to the outer panel
				bounds.x -= outer.x;
				bounds.y -= outer.y;

				// The child of a fully maximized box keeps its bounds.
				if (clicked != c || !(m_ZoomPercent >= 1f))
					compos[c].setBounds(bounds);

				// For a wrapped pseudo-button panel the view's width is set to the box width while
				// its four heights are kept, so it wraps to the box and scrolls only vertically;
				// the view is expected to be a JPanel, as the constructor creates.
				if (compos[c] instanceof JScrollPane) {
					JPanel view =
							(JPanel) ((JScrollPane) compos[c]).getViewport()
									.getView();
					Dimension oldSize = view.getSize();
					Dimension oldPreferredSize = view.getPreferredSize();
					Dimension oldMinimumSize = view.getMinimumSize();
					Dimension oldMaximumsize = view.getMaximumSize();

					Rectangle b2 = new Rectangle(bounds);

					// fit the view width to the box, keep its heights
					Dimension dim =
							new Dimension(b2.width, oldMinimumSize.height);
					view.setMinimumSize(dim);
					dim.height = oldPreferredSize.height;
					view.setPreferredSize(dim);
					dim.height = oldSize.height;
					view.setSize(dim);
					dim.height = oldMaximumsize.height;
					view.setMaximumSize(dim);
				}

				// Matched by class name: an image overview child is pinned to the content size
				// minus insets, the pins are cleared once its box is maximized past 10%, and the
				// revalidation is queued.
				if (compos[c].getComponentCount() > 0
						&& compos[c].getComponent(0).getClass().getName()
								.indexOf("ImgOverviewPanel") >= 0) {
					Insets ins = compos[c].getInsets();
					Dimension dim =
							new Dimension(bounds.width
									- (ins.left + ins.right), bounds.height
									- (ins.top + ins.bottom));
					if (c == clicked && m_ZoomPercent > 0.1) {
						compos[c].getComponent(0).setMinimumSize(null);
						compos[c].getComponent(0).setPreferredSize(null);
						compos[c].getComponent(0).setMaximumSize(null);
					}
					else {

						compos[c].getComponent(0).setMinimumSize(dim);
						compos[c].getComponent(0).setPreferredSize(dim);
						compos[c].getComponent(0).setMaximumSize(dim);
						compos[c].getComponent(0).setSize(dim);

					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							compos[c].revalidate();
						}
					});
				}

				// The button panel is right-aligned 58 px in from the box edge, 117 px above its
				// top (114 in black mode), or 23 px below it when that box is full-screen
				// maximized.
				if (button_panels != null && button_panels[c] != null) {
					Dimension pref = button_panels[c].getPreferredSize();

					Rectangle jolle = new Rectangle();
					jolle.x = rec.x + (rec.width - pref.width) - 58;
					jolle.width = pref.width;
					jolle.height = pref.height;

					if (m_BlackMode)
						jolle.y =
								rec.y
										- (m_FullScreenMax && clicked == c ? (UITools
												.isInSmallYMode() ? 19 : 17)
												: 157) + 43;
					else
						jolle.y =
								rec.y
										- (m_FullScreenMax && clicked == c ? (UITools
												.isInSmallYMode() ? 19 : 17)
												: 157) + 40;

					button_panels[c].setBounds(jolle);

				}

				revalidate();
			}
		}
	}

	/**
	 * Hover shadow sprites keyed by hover step, shared by all instances.
	 */
	public static WeakHashMap<Integer, BufferedImage> m_ShadowCache =
			new WeakHashMap<>();

	static int m_CacheHits = 0;

	static int m_CacheBytes = 0;

	/**
	 * Key of a pre-rendered box image; equals compares title too, but hashCode leaves it out, so
	 * equal keys still hash alike; both r and title must be non-null for equals.
	 */
	class BoxCache {
		Rectangle r;

		boolean mouseon;

		boolean onbutton;

		float alpha;

		int c;

		String title;

		public BoxCache() {

		}

		@Override
		public boolean equals(Object o) {

			if (o == null) return false;

			if (o instanceof BoxCache) {
				BoxCache ot = (BoxCache) o;

				if (!ot.r.equals(this.r)) return false;

				if (ot.mouseon != this.mouseon) return false;

				if (ot.onbutton != this.onbutton) return false;

				if (ot.alpha != this.alpha) return false;

				if (ot.c != this.c) return false;

				if (!ot.title.equals(this.title)) return false;

				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {

			if (r == null) return 0;

			int ha = r.x;
			int hb = r.y;
			int hc = r.width;
			int hd = r.height;
			int he = c;
			// alpha enters the hash scaled by 100 and truncated.
			int hf = (int) (alpha * 100);
			int hg = mouseon ? 1 : 2;
			int hh = onbutton ? 3 : 4;

			final int prime = 31;
			int result = 1;
			result = prime * result + ha;
			result = prime * result + hb;
			result = prime * result + hc;
			result = prime * result + hd;
			result = prime * result + he;
			result = prime * result + hf;
			result = prime * result + hg;
			result = prime * result + hh;

			return result;
		}
	}

	/**
	 * Box images keyed by BoxCache; setBackgroundImages clears it, the resize listener does not.
	 */
	public HashMap<BoxCache, BufferedImage> m_BoxCache =
			new HashMap<BoxCache, BufferedImage>();

	private boolean m_UpdateBlurryCopy;

	private BufferedImage m_BlurryCopy;

	static int cache_hits = 0;

	/**
	 * Black-mode box images keyed only by box index, so an image is reused at its old size until a
	 * resize or setBackgroundImages clears these maps.
	 */
	private HashMap<Integer, BufferedImage> m_BlackCacheSmall =
			new HashMap<Integer, BufferedImage>();

	private HashMap<Integer, BufferedImage> m_BlackCacheBig =
			new HashMap<Integer, BufferedImage>();

	/**
	 * Builds the cached background for box c once, at r's size, and does nothing if box c has no
	 * background image.
	 */
	private void updateCachedBackground(Rectangle r, int c) {
		if (background_images == null || background_images[c] == null) return;

		if (cached_background_images == null) {
			cached_background_images =
					new BufferedImage[background_images.length];
		}

		if (cached_background_images[c] == null) {
			BufferedImage compo =
					new BufferedImage(r.width, r.height,
							BufferedImage.TYPE_INT_ARGB);
			Graphics2D g22 = compo.createGraphics();

			g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Crop the source image to the box's aspect ratio, centered
			int pw = background_images[c].getWidth();
			int ph = background_images[c].getHeight();

			int sxoff = 0;
			int syoff = 0;

			int sxw = r.width;
			int sxh = r.height;

			// Crops the centred part of the source that matches the box's aspect ratio: a 1600x900
			// image in a 400x300 box uses the 1200x900 region starting at x 200.
			double boxscale = (double) r.width / (double) r.height;

			if (pw >= ph) { // horizontal image
				sxh = ph;
				sxw = (int) (ph * boxscale);
				// When the image is too narrow for the ratio, the crop shrinks in height instead:
				// 1000x900 into a 400x200 box gives sxw 1800, scale 1.8, so a 1000x500 region
				// starting at y 200.
				if (sxw > pw) {
					double scalex = (double) sxw / (double) pw;
					sxh = (int) ((double) sxh / scalex);
					sxw = pw;
				}

			}
			else {
				// vertical image
				sxw = pw;
				sxh = (int) (pw / boxscale);
				if (sxh > ph) {
					double scaley = (double) sxh / (double) ph;
					sxw = (int) ((double) sxw / scaley);
					sxh = ph;

				}

			}

			if (sxw < pw) {
				sxoff = (pw - sxw) / 2;
			}
			if (sxh < ph) {
				syoff = (ph - sxh) / 2;
			}

			g22.drawImage(background_images[c], 0, 0, r.width, r.height, sxoff,
					syoff, sxoff + sxw, syoff + sxh, null);

			// fade all the edges
			g22.setColor(new Color(255, 255, 255, 0));
			g22.setStroke(new BasicStroke(32f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			g22.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
			g22.drawRoundRect(-15, -15, r.width + (15 * 2), r.height + (15 * 2),
					FadeBoxPanel.m_BoxBorderArc * 4,
					FadeBoxPanel.m_BoxBorderArc * 4);

			GradientPaint gp =
					new GradientPaint(0f, 0f, new Color(255, 255, 255, 0), 0f,
							90f, new Color(255, 255, 255, 255));

			g22.setPaint(gp);
			g22.fillRect(0, 0, r.width, 90);

			gp =
					new GradientPaint(0f, r.height - 90,
							new Color(255, 255, 255, 255), 0f, r.height,
							new Color(255, 255, 255, 0));

			g22.setPaint(gp);
			g22.fillRect(0, r.height - 90, r.width, 90);

			g22.dispose();

			cached_background_images[c] = compo;
		}
	}

	/**
	 * Two paths: black mode without a maximized or linked box draws from a per-index cached image
	 * over the blurred module background; every other case draws directly, possibly through
	 * m_BoxCache.
	 */
	private void paintBoxBorder(Graphics2D g2, Rectangle r, boolean mouseon,
			Image icon, Font big, Font small, Image fullsize,
			boolean onbutton, String title, String help, int fontxoff,
			int fontyoff, int helpoff, float alpha, int c) {

		boolean ismax = false;
		if (clicked == c) {
			ismax = true;
		}
		boolean dontcache = false;
		if (m_LinkedImageView != null
				&& c == m_LinkedImageViewBox) {
			dontcache = true;
		}

		if (!m_BlackMode || ismax) dontcache = true;

		if (!dontcache) {
			// A box faded to zero during a zoom is not painted at all.
			if (alpha == 0) return;

			Composite oldcom = g2.getComposite();
			boolean getbig = false;

			// Once the hover animation passes step 3 the box grows by 1 px on each side.
			if (mouseon && m_MouseOnCount > 3) {
				getbig = true;

				Rectangle new_r = new Rectangle(r);

				new_r.x--;
				new_r.y--;
				new_r.width += 2;
				new_r.height += 2;

				r = new_r;
			}

			BufferedImage bg =
					getbig ? m_BlackCacheSmall.get(c) : m_BlackCacheSmall.get(c);

			// The cached image holds a 70% white rounded body, the background image, the blue
			// gradient title bar (65 px, 45 in small-Y mode), the icon and the title text.
			if (bg == null) {

				bg = new BufferedImage(r.width, r.height,
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D bg2 = bg.createGraphics();
				bg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RomexisLookAndFeel.getTextAntialias());
				bg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				bg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);

				bg2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.7f));
				bg2.setColor(new Color(255, 255, 255));

				bg2.fillRoundRect(0, 0, r.width, r.height,
						FadeBoxPanel.m_BoxBorderArc,
						FadeBoxPanel.m_BoxBorderArc);

				bg2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 1f));

				updateCachedBackground(r, c);

				if (cached_background_images != null &&
						cached_background_images[c] != null) {

					bg2.drawImage(cached_background_images[c], 0, 0, null);

				}

				GradientPaint gp =
						new GradientPaint(0f, 0f, new Color(
								FadeBoxPanel.m_HighLightBlueR,
								FadeBoxPanel.m_HighLightBlueG,
								FadeBoxPanel.m_HighLightBlueB, 255),
								((0f) + r.width), 0f, new Color(
										FadeBoxPanel.m_HighLightBlueR,
										FadeBoxPanel.m_HighLightBlueG,
										FadeBoxPanel.m_HighLightBlueB, 100));

				int square = FadeBoxPanel.m_BoxBorderArc;

				int titleheight = 65;

				if (UITools.isInSmallYMode())
					titleheight = 45;

				// title bar with rounded top corners
				bg2.setPaint(gp);
				// The title bar is built from two quarter arcs for the rounded top corners, a
				// strip between them and a rectangle down to the title height.
				bg2.fillArc(0, 0, square, square, 90, 90);
				bg2.fillArc((0) + r.width - square, 0, square, square, 0, 90);
				bg2.fillRect((0) + square / 2, 0, r.width - square, square / 2);
				bg2.fillRect(0, 0 + square / 2, r.width, titleheight - square / 2);

				// The title text is shifted right past the icon: 60 px for a full-size icon, 40
				// for the 30x30 version in small-Y mode.
				int iconoff = 0;

				if (icon != null) {
					Image iconimage = (icon);

					if (UITools.isInSmallYMode()) {
						bg2.drawImage(iconimage, 10, 8, 30, 30, null);
						iconoff = 40;
					}
					else {
						bg2.drawImage(iconimage, 10, 8, null);
						iconoff = 60;
					}
				}

				bg2.setColor(FadeBoxPanel.m_BlackMode ? Color.WHITE
						: FadeBoxPanel.m_BoxTitleTextColor);

				if (help != null && !UITools.isInSmallYMode()) {
					bg2.setFont(big);
					Rectangle2D bounds =
							bg2.getFontMetrics().getStringBounds(title, bg2);

					if (!m_BlackMode && (r.x + fontxoff + (iconoff) + bounds.getWidth()) > (r.width - 10)) {

						Shape oldc = g2.getClip();
						Rectangle newclip = new Rectangle(
								r.x + fontxoff + iconoff,
								r.y, r.width - iconoff - 60, r.height);

						if (oldc != null && oldc.contains(newclip)) {

							g2.setClip(newclip);
							g2.drawString(title, r.x + fontxoff + iconoff, r.y + fontyoff);
							g2.setFont(small);
							g2.setColor(LAFConstants.DARK54);
							g2.drawString(help, r.x + fontxoff + iconoff + 1, r.y + fontyoff
									+ helpoff);

							g2.setClip(oldc);

						}
						else if (oldc == null) {
							g2.setClip(newclip);
							g2.drawString(title, r.x + fontxoff + iconoff, r.y + fontyoff);
							g2.setFont(small);
							g2.setColor(LAFConstants.DARK54);
							g2.drawString(help, r.x + fontxoff + iconoff + 1, r.y + fontyoff
									+ helpoff);
						}
					}
					else {
						bg2.drawString(title, (fontxoff + iconoff), (fontyoff));
						bg2.setFont(small);
						bg2.setColor(LAFConstants.DARK54);
						bg2.drawString(help, (fontxoff + iconoff + 1), (fontyoff + helpoff));
					}
				}
				else {
					bg2.setFont(big);

					Rectangle2D bounds =
							g2.getFontMetrics().getStringBounds(title, g2);
					int bigypos = fontyoff + helpoff / 2 - 2;
					if (UITools.isInSmallYMode())
						bigypos -= 9;

					if (!m_BlackMode && (r.x + fontxoff + (iconoff) + bounds.getWidth()) > (r.width - 10)) {
						Shape oldc = g2.getClip();
						Rectangle newclip = new Rectangle(
								r.x + fontxoff,
								r.y, r.width - (2 * 10), r.height);
						if (oldc != null && oldc.contains(newclip)) {
							g2.setClip(newclip);
							g2.drawString(title, r.x + fontxoff + iconoff, bigypos);
							g2.setClip(oldc);

						}
						else if (oldc == null) {
							g2.setClip(newclip);
							g2.drawString(title, r.x + fontxoff + iconoff, bigypos);
						}

					}
					else {
						bg2.drawString(title, (fontxoff + iconoff), (bigypos));
					}

				}

				bg2.dispose();

				if (getbig) {
					m_BlackCacheSmall.put(c, bg);
				}
				else {
					m_BlackCacheSmall.put(c, bg);
				}
			}

			// Before the cached image, the blurred module background is copied into the box's
			// rounded outline from a source area 34 px lower and leftmargin_edge to the right.
			if (m_ActualBackground == null) {
				Shape old_clip = g2.getClip();
				Area newarea = new Area(old_clip);
				Area rect = new Area(new RoundRectangle2D.Double(r.x, r.y, r.getWidth(),
						r.getHeight(), (m_BoxBorderArc), (m_BoxBorderArc)));
				newarea.intersect(rect);

				g2.setClip(newarea);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
				g2.drawImage(m_ModuleBackgroundImageBlurred, r.x, r.y, r.x
						+ (r.width), r.y + (r.height),
						r.x + leftmargin_edge, r.y + (34),
						r.x + (r.width) + leftmargin_edge, r.y + (r.height)
								+ (34), null);
				g2.setClip(old_clip);

			}

			// Hover raises opacity from 0.7 by 0.0375 per step, reaching 1.0 at step 8.
			float newalpha = 0.7f + (m_MouseOnCount * 0.0375f);
			if (newalpha > 1f) newalpha = 1f;

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					mouseon ? newalpha : 0.7f));

			if (getbig) {
				g2.drawImage(bg, r.x, r.y, null);
			}
			else
				g2.drawImage(bg, r.x, r.y, null);

			// A box that is not hovered gets a stretched drop shadow (4 px left, 3 px up, 8 px
			// wider, 10 px taller) and a faint grey outline.
			if (!mouseon) {
				Image img = RomexisButtonUI.m_DropShadow1;

				img =
						ImageFactory.strechImage(img, 6, 6, 10, 10, r.width + 8, r.height + 10, true, null, null);
				g2.drawImage(img, r.x - 4, r.y - 3, null);

				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				g2.setColor(new Color(200, 200, 200, 64));
				g2.drawRoundRect(r.x, r.y, r.width, r.height, FadeBoxPanel.m_BoxBorderArc,
						FadeBoxPanel.m_BoxBorderArc);

			}

			// Without maximize permission the box ends here, with no button.
			if (can_maximize != null && !can_maximize[c]) {

				return;
			}
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			// Hovering the button paints a rounded 40x40 highlight behind it (33x33 in small-Y
			// mode).
			if (onbutton) {
				g2.setColor(LAFConstants.BACKGROUND);
				if (UITools.isInSmallYMode())
					g2.fillRoundRect(r.x + r.width - 40, r.y + 8, 33, 33, 16, 16);
				else
					g2.fillRoundRect(r.x + r.width - 50, r.y + 10, 40, 40, 16, 16);
			}

			if (UITools.isInSmallYMode())
				g2.drawImage(fullsize, r.x + r.width - 40, r.y + 8, 30, 30, null);
			else
				g2.drawImage(fullsize, r.x + r.width - 50, r.y + 10, null);

			g2.setComposite(oldcom);

		}
		else {

			boolean noborders = FadeBoxPanel.m_BlackMode;

			Graphics2D origg2 = g2;

			// Only the zero check matters for the result: alpha is set to 1 right after, so a box
			// faded out is skipped and any other box paints fully opaque.
			if (alpha < 0f) alpha = 0f;

			if (alpha * 1.4285f > 1d) alpha = 0.7f;

			if (alpha == 0.63f) alpha = 0.7f;

			if (alpha == 0f) return;

			alpha = 1f;

			r = new Rectangle(r);

			Rectangle origr = new Rectangle(r);

			// The key copies the rectangle and the title so that later changes to the caller's
			// objects do not alter stored keys.
			BoxCache bc = new BoxCache();
			bc.r = new Rectangle(r);
			bc.mouseon = mouseon;
			bc.onbutton = onbutton;
			bc.alpha = alpha;
			bc.c = c;
			bc.title = new String(title);

			BufferedImage cached = null;

			// An image is cached only outside black mode, with fades on, at alpha exactly 0.7 and
			// without hover; a hit draws it and returns at once.
			if (!m_BlackMode && !UITools.isNoFades() && alpha == 0.7f && !mouseon) {

				cached = m_BoxCache.get(bc);
				if (cached != null) {
					g2.drawImage(cached, r.x, r.y, null);
					cache_hits++;
					return;
				}

				GraphicsEnvironment env =
						GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice device = env.getDefaultScreenDevice();
				device.getDefaultConfiguration();

				// The cached image is 16 px larger in each dimension than the box, and drawing
				// then switches to it with r moved to its origin.
				cached =
						new BufferedImage(r.width + (2 * 8), r.height
								+ (2 * 8), BufferedImage.TYPE_INT_ARGB);

				m_BoxCache.put(bc, cached);

				g2 = cached.createGraphics();

				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RomexisLookAndFeel.getTextAntialias());
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);

				r = new Rectangle(r);
				r.x = 0;
				r.y = 0;
			}

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			// Outside black mode a hovered box gets a soft shadow: a 96x96 sprite of four
			// translucent rounded rectangles offset by the hover step, clipped to outside a 64x64
			// rounded box at the origin, so only the part beyond the box shows.
			if (!FadeBoxPanel.m_BlackMode && mouseon) {
				int key = m_MouseOnCount;

				BufferedImage shadowBuf = m_ShadowCache.get(key);

				int bufw = 96;
				int bufh = bufw;

				if (shadowBuf == null) {

					GraphicsEnvironment env =
							GraphicsEnvironment
									.getLocalGraphicsEnvironment();
					GraphicsDevice device = env.getDefaultScreenDevice();
					GraphicsConfiguration config =
							device.getDefaultConfiguration();
					shadowBuf = config.createCompatibleImage(bufw, bufh, Transparency.TRANSLUCENT);

					m_CacheBytes += (shadowBuf.getWidth() * shadowBuf.getHeight() * 4);

					Graphics2D g3 = shadowBuf.createGraphics();
					g3.setColor(new Color(0, 0, 0, 16));

					// shadow is painted only outside the box itself
					RoundRectangle2D.Double repo =
							new RoundRectangle2D.Double(0.0, 0.0, bufw - 32,
									bufh - 32, FadeBoxPanel.m_BoxBorderArc,
									FadeBoxPanel.m_BoxBorderArc);
					Rectangle2D.Double reco =
							new Rectangle2D.Double(0.0, 0.0, bufw, bufh);
					Area newclip = new Area(reco);
					Area subbe = new Area(repo);
					newclip.subtract(subbe);
					g3.setClip(newclip);

					g3.fillRoundRect(m_MouseOnCount, m_MouseOnCount, bufw
							- (32), bufh - (32), FadeBoxPanel.m_BoxBorderArc,
							FadeBoxPanel.m_BoxBorderArc);

					g3.fillRoundRect(m_MouseOnCount, m_MouseOnCount, bufw
							- (32) - 2, bufh - (32) - 2,
							FadeBoxPanel.m_BoxBorderArc,
							FadeBoxPanel.m_BoxBorderArc);

					g3.fillRoundRect(m_MouseOnCount, m_MouseOnCount, bufw
							- (32) - 4, bufh - (32) - 4,
							FadeBoxPanel.m_BoxBorderArc,
							FadeBoxPanel.m_BoxBorderArc);

					g3.fillRoundRect(m_MouseOnCount, m_MouseOnCount, bufw
							- (32) - 6, bufh - (32) - 6,
							FadeBoxPanel.m_BoxBorderArc,
							FadeBoxPanel.m_BoxBorderArc);

					g3.dispose();

					m_ShadowCache.put(key, shadowBuf);
				}
				else {
					m_CacheHits++;
				}

				if (!noborders) {
					// The sprite is cut into five pieces (bottom-left, top-right, corner, and
					// stretched bottom and right edges) and these are scaled without bilinear
					// smoothing.
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

					// shadow pieces: bottom left, top right, corner, bottom edge, right edge
					g2.drawImage(shadowBuf, r.x, r.y + r.height,
							r.x + 32, r.y + r.height + 32,
							0, 64, 32, 96, null);

					g2.drawImage(shadowBuf, r.x + r.width, r.y,
							r.x + r.width + 32, r.y + 32,
							64, 0, 96, 32, null);

					g2.drawImage(shadowBuf,
							r.x + r.width - 16, r.y + r.height - 16,
							r.x + r.width + 32 - 16, r.y + r.height + 32 - 16,
							48, 48, 80, 80, null);

					g2.drawImage(shadowBuf, r.x + 32, r.y + r.height,
							r.x + r.width - 16, r.y + r.height + 32,
							32, 64, 48, 96, null);

					g2.drawImage(shadowBuf, r.x + r.width, r.y + 32,
							r.x + r.width + 32, r.y + r.height - 16,
							64, 32, 96, 48, null);

					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				}
			}

			float newalpha = alpha + (m_MouseOnCount * 0.0375f);

			if (newalpha > 1f) newalpha = 1f;

			if (mouseon) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, newalpha));
			}
			else {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				newalpha = alpha;
			}

			// The box body is a vertical gradient between the two background colours, with no fill
			// in black mode.
			if (!noborders) {
				GradientPaint gp = null;
				gp =
						new GradientPaint(r.x, r.y, FadeBoxPanel.box_background_top, r.x, r.y
								+ (r.height), box_background_bottom);

				g2.setPaint(gp);
				g2.fillRoundRect(r.x, r.y, r.width, r.height, FadeBoxPanel.m_BoxBorderArc,
						FadeBoxPanel.m_BoxBorderArc);
			}

			if (mouseon) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, newalpha));
			}
			else {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				newalpha = alpha;
			}

			// Same crop-and-fade background as updateCachedBackground, built inline at r's size
			// and shared with the black path through cached_background_images.
			if (background_images != null && background_images[c] != null) {

				if (cached_background_images == null) {
					cached_background_images =
							new BufferedImage[background_images.length];
				}

				if (cached_background_images[c] == null) {
					BufferedImage compo =
							new BufferedImage(r.width, r.height,
									BufferedImage.TYPE_INT_ARGB);
					Graphics2D g22 = compo.createGraphics();

					g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);

					// Crop the source image to the box's aspect ratio, centered
					int pw = background_images[c].getWidth();
					int ph = background_images[c].getHeight();

					int sxoff = 0;
					int syoff = 0;

					int sxw = r.width;
					int sxh = r.height;

					double boxscale = (double) r.width / (double) r.height;

					if (pw >= ph) { // horizontal image
						sxh = ph;
						sxw = (int) (ph * boxscale);
						if (sxw > pw) {
							double scalex = (double) sxw / (double) pw;
							sxh = (int) ((double) sxh / scalex);
							sxw = pw;
						}

					}
					else {
						// vertical image
						sxw = pw;
						sxh = (int) (pw / boxscale);
						if (sxh > ph) {
							double scaley = (double) sxh / (double) ph;
							sxw = (int) ((double) sxw / scaley);
							sxh = ph;

						}

					}

					if (sxw < pw) {
						sxoff = (pw - sxw) / 2;
					}
					if (sxh < ph) {
						syoff = (ph - sxh) / 2;
					}

					g22.drawImage(background_images[c], 0, 0, r.width, r.height, sxoff,
							syoff, sxoff + sxw, syoff + sxh, null);

					// fade all the edges
					g22.setColor(new Color(255, 255, 255, 0));
					g22.setStroke(new BasicStroke(32f, BasicStroke.CAP_ROUND,
							BasicStroke.JOIN_ROUND));
					g22.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
					g22.drawRoundRect(-15, -15, r.width + (15 * 2), r.height + (15 * 2),
							FadeBoxPanel.m_BoxBorderArc * 4,
							FadeBoxPanel.m_BoxBorderArc * 4);

					GradientPaint gp3 =
							new GradientPaint(0f, 0f, new Color(255, 255, 255, 0), 0f,
									90f, new Color(255, 255, 255, 255));

					g22.setPaint(gp3);
					g22.fillRect(0, 0, r.width, 90);

					gp3 =
							new GradientPaint(0f, r.height - 90,
									new Color(255, 255, 255, 255), 0f, r.height,
									new Color(255, 255, 255, 0));

					g22.setPaint(gp3);
					g22.fillRect(0, r.height - 90, r.width, 90);

					g22.dispose();

					cached_background_images[c] = compo;
				}

				g2.drawImage(cached_background_images[c], r.x, r.y, null);
			}

			int iconoff = 0;
			// Text opacity is alpha times 1.4285, capped at 1, so 0.7 becomes almost fully opaque.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * 1.4285f < 1f ? alpha * 1.4285f : 1f));
			g2.setColor(FadeBoxPanel.m_BlackMode ? Color.WHITE
					: FadeBoxPanel.m_BoxTitleTextColor);

			if (help != null && !UITools.isInSmallYMode()) {
				g2.setFont(big);
				g2.drawString(title, r.x + fontxoff + iconoff, r.y + fontyoff);
				g2.setFont(small);
				g2.setColor(LAFConstants.DARK54);
				g2.drawString(help, r.x + fontxoff + iconoff + 1, r.y + fontyoff
						+ helpoff);
			}
			else {
				g2.setFont(big);

				// A title without help is centred lower: 30 + 25 / 2 - 2 = 40 px below the box
				// top, or 31 in small-Y mode.
				int bigypos = r.y + fontyoff + helpoff / 2 - 2;
				if (UITools.isInSmallYMode())
					bigypos -= 9;

				g2.drawString(title, r.x + fontxoff + iconoff, bigypos);
			}

			// When drawing went into a cached image, that image is copied onto the real graphics
			// before the early return.
			if (can_maximize != null && !can_maximize[c]) {

				if (cached != null) {
					g2.dispose();
					origg2.drawImage(cached, origr.x, origr.y, null);
				}
				return;
			}

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			if (onbutton) {
				g2.setColor(LAFConstants.BACKGROUND);

				if (UITools.isInSmallYMode())
					g2.fillRoundRect(r.x + r.width - 40, r.y + 8, 33, 33, 16, 16);
				else
					g2.fillRoundRect(r.x + r.width - 50, r.y + 10, 40, 40, 16, 16);
			}

			if (UITools.isInSmallYMode())
				g2.drawImage(fullsize, r.x + r.width - 40, r.y + 8, 30, 30, null);
			else
				g2.drawImage(fullsize, r.x + r.width - 50, r.y + 10, null);

			// The finished cached image is copied at the box's original position with a
			// full-opacity composite.
			origg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
			if (cached != null) {
				g2.dispose();
				origg2.drawImage(cached, origr.x, origr.y, null);
			}
		}
	}
}
