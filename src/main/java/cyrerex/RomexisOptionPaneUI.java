/*
 * Swing look-and-feel delegate that redraws a JOptionPane as a borderless rounded panel with a
 * large title line, a blurred copy of the screen behind it, and a short fade-in. installDefaults
 * registers MyPCListener, which waits until the pane sits in a JDialog, moves the dialog's title
 * into the label that createMessageArea built, and makes the pane draggable. installComponents
 * wraps the message and button areas in a panel whose addNotify makes the window invisible, then
 * calls screenGrab and starts a fade timer. Its paint method reads m_ScreenBackground and
 * m_ScreenRec, which screenGrab writes, and builds m_BlurBackground lazily. removeNotify and
 * uninstallComponents clear that shared image state, and removeNotify undoes the window-ordering
 * changes that addNotify made.
 */
package cyrerex;

import com.sun.awt.AWTUtilities;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.event.EventHandler;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import cyrerex.borders.RomexisShadowPopup;
import belsatec.uikit.RoundedBorder;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

/**
 * createUI returns a new delegate on each call, so the instance fields below hold the state of a
 * single option pane.
 */
public class RomexisOptionPaneUI extends BasicOptionPaneUI {

    private static Image               m_Disabled         = ImageFactory.loadImage("button_unselected_disabled.png");

    /**
     * Message-type icons returned by getIconForType, loaded once when the class is initialised.
     */
    private static final ImageIcon     m_Error            = ImageFactory.loadIcon("option_error_w.png");
    public static final ImageIcon      m_Information      = ImageFactory.loadIcon("option_information_w.png");
    private static final ImageIcon     m_Warning          = ImageFactory.loadIcon("option_warning_w.png");
    public static final ImageIcon      m_Question         = ImageFactory.loadIcon("option_question_w.png");

    /**
     * Transparent filler icon for plain or unknown message types, built lazily by generatePlain
     * and shared by all instances afterwards.
     */
    private static ImageIcon           m_Plain            = null;

    private static final Color         m_Top              = LAFConstants.DIALOG_TOP;
    private static final Color         m_Bot              = LAFConstants.DIALOG_BOT;

    /**
     * Caller's title shown in m_TitleLabel; installDefaults resets it to null so that MyPCListener
     * reads the title of the dialog that currently holds the pane.
     */
    private String                     m_Title            = null;
    /**
     * Last child visited by the loop in createMessageArea; cleared again on uninstall and in
     * removeNotify.
     */
    private Component                  m_Component;

    /**
     * Inner message container, given a minimum width of 320 by createMessageArea; MyPCListener may
     * widen it further to fit the title.
     */
    private Container                  m_MessageArea;
    /**
     * Created only when createMessageArea finds a JPanel child; until it exists MyPCListener sets
     * no title and stays registered.
     */
    private JLabel                     m_TitleLabel;

    /**
     * Screen pixels around the dialog, captured by screenGrab; m_ScreenRec holds the screen
     * rectangle they came from, and paint uses its origin to align the image with the panel.
     */
    private BufferedImage              m_ScreenBackground;
    /**
     * Panel-sized blurred copy of the capture, built on the first paint after each capture and
     * dropped whenever the capture is cleared.
     */
    private BufferedImage              m_BlurBackground;
    private Rectangle                  m_ScreenRec;
    /**
     * Spinner shown only for panes whose class name contains "ProgressOptionPane";
     * uninstallComponents stops it.
     */
    private BusyIndicator              m_Busy;

    public static ComponentUI createUI(JComponent c) {
        return new RomexisOptionPaneUI();
    }

    class MyPCListener implements PropertyChangeListener {

        public MyPCListener() {
        }

        /**
         * The "ancestor" property changes when the pane is added to or removed from a parent
         * hierarchy, so this runs once the pane has been placed in its dialog.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("ancestor")) {
                // A non-null m_Title means the title has already been applied; together with the
                // self-removal below, this keeps the work to a single run.
                if (m_Title == null) {
                    // Only a JDialog has a title to move; in any other top level the event is
                    // ignored and the listener stays registered for a later ancestor change.
                    if (RomexisOptionPaneUI.this.optionPane.getTopLevelAncestor() instanceof JDialog) {
                        JDialog dialog = (JDialog) RomexisOptionPaneUI.this.optionPane.getTopLevelAncestor();

                        RomexisOptionPaneUI.this.addMousy();

                        if (RomexisOptionPaneUI.this.m_TitleLabel != null) {
                            // Keeps the caller's title for the in-pane label, then gives the
                            // window's own title bar the shared text from
                            // RomexisLookAndFeel.getOptionPaneTitle.
                            m_Title = dialog.getTitle();

                            String frameTitle = RomexisLookAndFeel.getOptionPaneTitle();
                            dialog.setTitle(frameTitle);

                            // Used when the dialog had no title. The text follows the message
                            // type: WARNING_MESSAGE gives "Warning", and PLAIN_MESSAGE or any
                            // unknown type falls through to "Information".
                            if (m_Title == null) {
                                switch (RomexisOptionPaneUI.this.optionPane.getMessageType()) {
                                case JOptionPane.ERROR_MESSAGE:
                                    m_Title = "Error";
                                    break;
                                case JOptionPane.INFORMATION_MESSAGE:
                                    m_Title = "Information";
                                    break;
                                case JOptionPane.WARNING_MESSAGE:
                                    m_Title = "Warning";
                                    break;
                                case JOptionPane.QUESTION_MESSAGE:
                                    m_Title = "Question";
                                    break;
                                default:
                                    m_Title = "Information";
                                }
                            }
                            RomexisOptionPaneUI.this.m_TitleLabel.setText(m_Title);
                            RomexisOptionPaneUI.this.m_TitleLabel.setForeground(LAFConstants.HERO);
                            // Only the style is reset to plain here; createMessageArea has already
                            // doubled the size, and that size is kept.
                            RomexisOptionPaneUI.this.m_TitleLabel.setFont(RomexisOptionPaneUI.this.m_TitleLabel.getFont().deriveFont(Font.PLAIN));
                            // The title needs its own width plus 76 pixels of margin. For example,
                            // a 300-pixel label asks for 376, so a 320-wide message area is
                            // widened to 376; a 200-pixel label asks for 276, and the area is left
                            // unchanged.
                            int w = RomexisOptionPaneUI.this.m_TitleLabel.getPreferredSize().width + 16 + 60;
                            Dimension d = new Dimension(RomexisOptionPaneUI.this.m_MessageArea.getPreferredSize());
                            if (d.getWidth() < w) {
                                d.width = w;
                                m_MessageArea.setPreferredSize(d);
                            }
                            // The listener removes itself after the first success, so later
                            // ancestor changes never overwrite the title.
                            optionPane.removePropertyChangeListener(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets the user drag the dialog by the pane. mouseMoved records the pointer position on screen
     * and the dialog's location as an anchor, and mouseDragged moves the dialog by the pointer's
     * offset from that anchor. The anchor is not updated while dragging, so every drag is measured
     * from where it started.
     */
    private void addMousy() {
        if (optionPane.getTopLevelAncestor() instanceof JDialog) {
            JDialog dialog = (JDialog) optionPane.getTopLevelAncestor();
            optionPane.addMouseMotionListener(new MouseMotionAdapter() {

                                                  int      nLocX = 0;
                                                  int      nLocY = 0;
                                                  Point    orig  = null;
                                                  Point    loca  = null;

                                                  public void mouseMoved(MouseEvent me) {

                                                      // A pointer outside the bounds clears the anchor,
                                                      // and a drag that starts without an anchor moves
                                                      // nothing.
                                                      if (optionPane.getBounds()
                                                              .contains(me.getPoint())) {
                                                          Point conv = new Point(me.getPoint());
                                                          SwingUtilities
                                                                  .convertPointToScreen(conv,
                                                                          optionPane);
                                                          orig = conv;
                                                          loca = dialog.getLocation();
                                                      } else {
                                                          orig = null;
                                                      }
                                                  }

                                                  @Override
                                                  public void mouseDragged(final MouseEvent me) {

                                                      Point conv = new Point(me.getPoint());
                                                      SwingUtilities.convertPointToScreen(conv,
                                                              optionPane);
                                                      final Point curp = conv;

                                                      if (orig != null) {
                                                          // The move is posted to the event queue, and the
                                                          // anchor is checked again when it runs because a
                                                          // later mouseMoved may have cleared it.
                                                          SwingUtilities
                                                                  .invokeLater(new Runnable() {

                                                                      public void run() {
                                                                          if (orig != null) {

                                                                              // Example: dialog at (100,100), anchor pointer at
                                                                              // (150,120), pointer now at (170,110): the dialog
                                                                              // moves to (120,90).
                                                                              nLocX = loca.x
                                                                                      - (orig.x - curp.x);
                                                                              nLocY = loca.y
                                                                                      - (orig.y - curp.y);

                                                                              dialog.setLocation(
                                                                                      nLocX, nLocY);
                                                                              dialog.repaint();
                                                                          }
                                                                      }
                                                                  });
                                                      }

                                                  }
                                              });
        }
    }

    @Override
    protected ActionListener createButtonActionListener(int buttonIndex) {
        return super.createButtonActionListener(buttonIndex);
    }

    /**
     * For input panes with fewer than 20 selection values, builds a styled combo box and returns
     * it after the message. Input panes without selection values, or with 20 or more, use the
     * basic delegate's own input component, and panes without input return the raw message.
     */
    @Override
    protected Object getMessage() {
        // The basic delegate reads inputComponent to fetch the entered value, so it is cleared
        // first and stays null unless a combo box is built below.
        inputComponent = null;
        if (optionPane != null) {
            if (optionPane.getWantsInput()) {
                Object message = optionPane.getMessage();
                Object[] sValues = optionPane.getSelectionValues();
                Object inputValue = optionPane.getInitialSelectionValue();
                Object[] newMessage;
                if (sValues != null) {
                    if (sValues.length < 20) {
                        JComboBox cBox = new JComboBox();
                        RomexisLAFUtil.setDockedLookAndFeel(cBox);
                        cBox.setOpaque(false);

                        cBox.setName("OptionPane.comboBox");
                        for (int counter = 0, maxCounter =
                                sValues.length; counter < maxCounter; counter++) {
                            cBox.addItem(sValues[counter]);
                        }
                        // With no initial value, the combo box keeps its default selection.
                        if (inputValue != null) {
                            cBox.setSelectedItem(inputValue);
                        }
                        inputComponent = cBox;
                        JComponent toAdd = cBox;
                        // A null message yields [combo]; otherwise [message, combo], so the combo
                        // box appears below the message.
                        if (message == null) {
                            newMessage = new Object[1];
                            newMessage[0] = toAdd;
                        } else {
                            newMessage = new Object[2];
                            newMessage[0] = message;
                            newMessage[1] = toAdd;
                        }
                        return newMessage;
                    }
                    return super.getMessage();
                }
                return super.getMessage();
            }
            return optionPane.getMessage();
        }
        return null;
    }

    @Override
    protected void installDefaults() {
        optionPane.addPropertyChangeListener(new MyPCListener());
        optionPane.setOpaque(false);
        m_Title = null;
    }

    @Override
    protected Icon getIconForType(int messageType) {
        switch (messageType) {
        case JOptionPane.ERROR_MESSAGE:
            return m_Error;
        case JOptionPane.INFORMATION_MESSAGE:
            return m_Information;
        case JOptionPane.WARNING_MESSAGE:
            return m_Warning;
        case JOptionPane.QUESTION_MESSAGE:
            return m_Question;
        case JOptionPane.PLAIN_MESSAGE:
        default:
            // The plain icon is created once and then shared.
            if (m_Plain == null) {
                generatePlain();
            }
            return m_Plain;
        }
    }

    /**
     * Builds a fully transparent image 2 pixels wide and as tall as the information icon, so plain
     * messages keep the same height as the other types but show nothing.
     */
    private void generatePlain() {
        int w = 2;
        int h = m_Information.getIconHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        m_Plain = new ImageIcon(image);
    }

    @Override
    protected Icon getIcon() {
        // Progress panes, recognised by class name, get no icon because createMessageArea gives
        // them a busy indicator instead.
        if (optionPane.getClass().getName().contains("ProgressOptionPane")) {
            return null;
        }
        return getIconForType(optionPane.getMessageType());
    }

    /**
     * Requires the top-level ancestor to be a JDialog. Captures the screen behind the pane with
     * Robot, then paints the owner's layered pane over the part of the capture covered by the
     * dialog. An AWTException is only logged, and the image fields keep their earlier values.
     */
    private void screenGrab() {
        JDialog dialog = (JDialog) optionPane.getTopLevelAncestor();

        Robot r = null;
        try {
            r = new Robot();
            // A visible dialog is captured with a 20-pixel margin on every side. For example, a
            // pane at (300,200) of size 400x150 gives the rectangle (280,180,440,190). Otherwise
            // the whole screen reported by RomexisLAFUtil.getScreenSize is captured.
            if (dialog.isShowing()) {
                Point p = optionPane.getLocationOnScreen();
                Dimension ds = optionPane.getSize();
                m_ScreenRec = new Rectangle(p.x - 20, p.y - 20, ds.width + 40, ds.height + 40);
            } else {
                m_ScreenRec = new Rectangle(RomexisLAFUtil.getScreenSize(SwingUtilities
                        .getWindowAncestor(optionPane)));
            }
            m_ScreenBackground = r.createScreenCapture(m_ScreenRec);

            // hide ugly frame
            Window owner = dialog.getOwner();
            if (owner != null) {
                Container layeredPane = RomexisShadowPopup.getLayeredPane(owner);
                if (layeredPane != null) {
                    // The owner's layered pane is repainted only when the dialog is on screen,
                    // because it needs the dialog's screen location.
                    if (dialog.isShowing()) {
                        final Point POINT = new Point();
                        final Rectangle RECT = new Rectangle();
                        int layeredPaneWidth = layeredPane.getWidth();
                        int layeredPaneHeight = layeredPane.getHeight();

                        Point dialog_rect =
                                dialog.getLocationOnScreen();
                        POINT.x = dialog_rect.x;
                        POINT.y = dialog_rect.y;

                        //position in layered pane
                        SwingUtilities.convertPointFromScreen(POINT, layeredPane);

                        // The clip is the dialog's rectangle in layered-pane coordinates, trimmed
                        // only at the right and bottom. For example, with a pane 800 wide and the
                        // dialog at x=700 with width 300, the width becomes 100.
                        RECT.x = POINT.x;
                        RECT.y = POINT.y;
                        RECT.width = dialog.getWidth();
                        RECT.height = dialog.getHeight();

                        if ((RECT.x + RECT.width) > layeredPaneWidth) {
                            RECT.width = layeredPaneWidth - RECT.x;
                        }

                        if ((RECT.y + RECT.height) > layeredPaneHeight) {
                            RECT.height = layeredPaneHeight - RECT.y;
                        }

                        // The rectangle is empty when the dialog lies beyond the pane's right or
                        // bottom edge, and then nothing is painted.
                        if (!RECT.isEmpty()) {
                            layeredPane.getSize();
                            Graphics g = m_ScreenBackground.createGraphics();
                            // This default offset is used only if the layered pane is not showing.
                            Point lp = new Point(-4, -4);
                            if (layeredPane.isShowing()) {
                                lp = layeredPane.getLocationOnScreen();
                            }

                            // The capture's pixel (0,0) is the screen point m_ScreenRec.x,
                            // m_ScreenRec.y. For example, with the layered pane at screen
                            // (250,150) and the capture at (280,180), the translation is
                            // (-30,-30).
                            g.translate(lp.x - m_ScreenRec.x, lp.y - m_ScreenRec.y);
                            g.setClip(RECT);

                            //  paint background
                            if (layeredPane instanceof JComponent) {
                                JComponent c = (JComponent) layeredPane;

                                // Double buffering is switched off only for this paint, and the
                                // component's previous setting is restored afterwards.
                                boolean doubleBuffered = c.isDoubleBuffered();

                                c.setDoubleBuffered(false);
                                c.paintAll(g);
                                c.setDoubleBuffered(doubleBuffered);
                            } else {
                                layeredPane.paintAll(g);
                            }
                            g.dispose();
                        }
                    }
                }
            }

        } catch (AWTException ex) {
            RxLogWriter.LOG.error(ex);
        }
    }

    /**
     * Set by setTransparency. paint reads m_ShapeSupported to decide whether it must clip the blur
     * to a rounded shape itself.
     */
    boolean m_ShapeSupported         = false;
    boolean m_TransparencySupported  = false;

    /**
     * Unless the no-fades property is set, calls com.sun.awt.AWTUtilities.setWindowOpacity by
     * reflection, then gives the dialog a rounded window shape inset 8 pixels, matching the
     * 8-pixel outer border in installComponents. Any failure is swallowed. Because the
     * transparency flag is set before the shape is applied, a failing shape leaves transparency
     * true and shape false.
     */
    private void setTransparency(float opacity) {

        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NO_FADES)) {
            m_ShapeSupported = false;
            m_TransparencySupported = false;
        } else {
            JDialog dialog = (JDialog) optionPane.getTopLevelAncestor();
            try {
                Class awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
                Method mSetWindowOpacity =
                        awtUtilitiesClass.getMethod("setWindowOpacity", Window.class,
                                Float.TYPE);
                mSetWindowOpacity.invoke(null, dialog, opacity);

                m_TransparencySupported = true;

                Shape shape;
                shape =
                        new RoundRectangle2D.Float(8, 8, dialog.getWidth() - 16,
                                dialog.getHeight() - 16, 8, 8);
                AWTUtilities.setWindowShape(dialog, shape);
                m_ShapeSupported = true;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Releases the captured images and stops the busy indicator, so that a later install starts
     * fresh.
     */
    @Override
    protected void uninstallComponents() {
        super.uninstallComponents();
        m_ScreenBackground = null;
        m_MessageArea = null;
        m_BlurBackground = null;
        m_Component = null;
        if (m_Busy != null) {
            m_Busy.stop();
            m_Busy = null;
        }
    }

    @Override
    protected void installComponents() {
        // Wrapper panel holding every visible part of the pane. Its addNotify and removeNotify
        // control the capture, the fade and the window ordering, and its paint draws the blurred
        // background.
        JPanel t = new JPanel() {

            JFrame          glueFrame;
            boolean         hidden;
            EventHandler<javafx.scene.input.MouseEvent>    click_handler;

            @Override
            public void paint(Graphics g) {
                // Without a capture the panel paints normally. When the panel is not showing,
                // getLocationOnScreen would throw, so the panel only asks for a repaint.
                if (m_ScreenBackground != null) {
                    if (!isShowing()) {
                        repaint();
                        return;
                    }
                    Point p = getLocationOnScreen();

                    // The blur is built once per capture. The capture is drawn at its origin minus
                    // the panel's screen location; for example, a capture at (280,180) and a panel
                    // at (300,200) give (-20,-20), so panel pixel (0,0) shows screen pixel
                    // (300,200).
                    if (m_BlurBackground == null) {
                        m_BlurBackground = new BufferedImage(getWidth(), getHeight(),
                                BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2 = m_BlurBackground.createGraphics();
                        g2.drawImage(m_ScreenBackground, m_ScreenRec.x - p.x, m_ScreenRec.y - p.y,
                                null);
                        g2.dispose();
                        RomexisLAFUtil.blurImage(m_BlurBackground, 5, 5, 3);
                    }

                    // Without window shape support the window stays rectangular. The sharp capture
                    // fills it so that the corners look like the screen behind, and the blur and
                    // the children are painted only inside the rounded clip, which is then
                    // restored.
                    if (!m_ShapeSupported) {

                        g.drawImage(m_ScreenBackground, m_ScreenRec.x - p.x, m_ScreenRec.y - p.y,
                                null);

                        Shape oldclip = g.getClip();

                        Shape shape;
                        shape =
                                new RoundRectangle2D.Float(8, 8, getWidth() - 16, getHeight() - 16,
                                        8, 8);
                        g.setClip(shape);
                        g.drawImage(m_BlurBackground, 0, 0, null);

                        super.paint(g);
                        g.setClip(oldclip);
                    } else {
                        // With shape support the window itself is already rounded, so the blur can
                        // cover the whole panel.
                        g.drawImage(m_BlurBackground, 0, 0, null);
                        super.paint(g);
                    }
                } else {
                    super.paint(g);
                }
            }

            @Override
            public void addNotify() {
                super.addNotify();

                JDialog dialog = (JDialog) optionPane.getTopLevelAncestor();

                JRootPane root = dialog.getRootPane();
                root.putClientProperty("Window.shadow", Boolean.FALSE);

                if (dialog.isModal()) {
                    glueFrame = WindowGlue.getAlwaysOnTopFrame();
                    if (glueFrame != null) {
                        RxLogWriter.LOG.debug("RomexisOptionPaneUI:addNotify:setting WindowGlue alwaysOnTop:false");
                        glueFrame.setAlwaysOnTop(false);
                    }

                    hidden = RomexisLAFUtil.replaceWindowGlueWithStaticImageView(true);
                    if(hidden) {
                        Platform.runLater(() -> {
                            click_handler = new EventHandler<javafx.scene.input.MouseEvent>() {
                                @Override
                                public void handle(javafx.scene.input.MouseEvent event) {
                                    RxLogWriter.LOG.debug("RomexisOptionPaneUI:addNotify:MouseEvent.MOUSE_PRESSED received in ImageView");
                                    dialog.toFront();
                                }
                            };
                            RomexisLAFUtil.m_MainWindowGlueImageView.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, click_handler);
                        });
                    }
                }

                // On a Mac, a parent JDialog loses always-on-top while this dialog is shown;
                // removeNotify restores it.
                if(RomexisLookAndFeel.m_IsMac) {
                    if(dialog.getParent() instanceof JDialog) {
                        RxLogWriter.LOG.debug("RomexisOptionPaneUI:addNotify:parent is JDialog");
                        ((JDialog)dialog.getParent()).setAlwaysOnTop(false);
                    } else {
                        RxLogWriter.LOG.debug("RomexisOptionPaneUI:addNotify:parent is not JDialog:" + dialog.getParent());
                    }
                }

                // The window becomes fully transparent before the deferred capture, and the fade
                // below starts from that invisible state.
                setTransparency(0.0f);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            screenGrab();
                        } catch (Exception ex) {
                        	RxLogWriter.LOG.error(ex);
                        }

                        // The dialog is made always-on-top only after the capture has been taken.
                        dialog.setAlwaysOnTop(true);

                        // fade the dialog in
                        Timer t = new Timer(10, new ActionListener() {

                            float m_Transparency = 0.0f;
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                m_Transparency += 0.15f;
                                if (m_Transparency >= 1.0f) {
                                    m_Transparency = 1.0f;
                                    ((Timer)ae.getSource()).stop();
                                }
                                setTransparency(m_Transparency);
                            }

                        });
                        t.start();
                        // Repaints so that paint picks up the new capture.
                        repaint();
                    }
                });
            }

            @Override
            public void removeNotify() {
                super.removeNotify();
                m_ScreenBackground = null;
                m_MessageArea = null;
                m_BlurBackground = null;
                m_Component = null;
                if(glueFrame != null) {
                    RxLogWriter.LOG.debug("RomexisOptionPaneUI:removeNotify:setting WindowGlue alwaysOnTop:true");
                    glueFrame.setAlwaysOnTop(true);
                }
                if(hidden) {
                    RomexisLAFUtil.hideWindowGlueStaticImageView();
                    Platform.runLater(() -> RomexisLAFUtil.m_MainWindowGlueImageView.removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, click_handler));
                }
                if(RomexisLookAndFeel.m_IsMac) {
                    JDialog dialog = (JDialog) optionPane.getTopLevelAncestor();
                    if(dialog.getParent() instanceof JDialog) {
                        RxLogWriter.LOG.debug("RomexisOptionPaneUI:addNotify:parent is JDialog");
                        ((JDialog)dialog.getParent()).setAlwaysOnTop(true);
                    } else {
                        RxLogWriter.LOG.debug("RomexisOptionPaneUI:addNotify:parent is not JDialog:" + dialog.getParent());
                    }
                }
            }

            @Override
            public void setVisible(boolean flag) {
                super.setVisible(flag);
            }

        };

        // Vertical stack of message area, optional separator and button area. It has an 8-pixel
        // empty margin that matches the inset of the window shape, then a rounded line from
        // RoundedBorder, then 8 pixels of inner padding.
        t.setLayout(new BoxLayout(t, BoxLayout.Y_AXIS));
        t.setOpaque(false);
        Border outer = BorderFactory.createEmptyBorder(8, 8, 8, 8);
        Border inner = BorderFactory.createEmptyBorder(8, 8, 8, 8);
        Border compo = BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(8, 1.0f, new Color(66,66,66)));
        t.setBorder(BorderFactory.createCompoundBorder(compo, inner));
        t.add(createMessageArea());
        Container separator = createSeparator();
        if (separator != null) {
            t.add(separator);
        }
        t.add(createButtonArea());
        // The basic delegate's installComponents is not called, so this wrapper is the only child
        // added here.
        optionPane.add(t);
        // Reapplies the pane's orientation so that the newly added children follow it.
        optionPane.applyComponentOrientation(optionPane.getComponentOrientation());
    }

    @Override
    protected Container createMessageArea() {
        // Reworks the basic message area (a BorderLayout container). Its children are made
        // non-opaque, and the first JPanel child is swapped for a title row holding m_TitleLabel.
        // The panel taken out is re-added below, in the SOUTH of the returned wrapper, and
        // 16-pixel fillers pad the other sides.
        Container con = super.createMessageArea();
        ((JComponent) con).setOpaque(false);
        BorderLayout bl = (BorderLayout) con.getLayout();
        bl.setHgap(10);
        bl.setVgap(16);

        int i = con.getComponentCount();
        boolean onetitle = true;
        JPanel removed = null;
        for (int j = 0; j < i; j++) {
            m_Component = con.getComponent(j);
            if (m_Component instanceof JComponent) {
                ((JComponent) m_Component).setOpaque(false);
            }
            if (con.getComponent(j) instanceof JPanel) {

                JPanel p = (JPanel) con.getComponent(j);

                RomexisLAFUtil.setDockedLookAndFeel(p);

                int k = p.getComponentCount();
                for (int l = 0; l < k; l++) {
                }
                // replace the first panel with the title, it is shown below instead
                if (onetitle) {
                    JPanel t = new JPanel();
                    t.setLayout(new BoxLayout(t, BoxLayout.X_AXIS));
                    t.setOpaque(false);

                    // m_Title is usually still null here, so the label stays empty until
                    // MyPCListener fills it. The font is doubled, so a 12-point font becomes
                    // 24-point.
                    m_TitleLabel = new JLabel(m_Title);
                    Font f = m_TitleLabel.getFont();
                    float fs = f.getSize();
                    m_TitleLabel.setFont(f.deriveFont(Font.PLAIN, (float) (fs * 2.0)));
                    m_TitleLabel.setForeground(LAFConstants.HERO);
                    if (!optionPane.getClass().getName().contains("ProgressOptionPane")) {
                        m_TitleLabel.setAlignmentY(0.35f);
                    }
                    t.add(Box.createHorizontalStrut(8));
                    t.add(m_TitleLabel);
                    removed = p;
                    con.remove(p);
                    con.add(t);
                    onetitle = false;
                }


            }
        }

        JPanel t = new JPanel();
        t.setOpaque(false);
        t.setLayout(new BorderLayout());
        JLabel le = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        JLabel lw = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        JLabel ls = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        JLabel ln = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        le.setOpaque(false);
        lw.setOpaque(false);
        ls.setOpaque(false);
        ln.setOpaque(false);

        // The minimum width is 320, and 20 pixels are added to the height. For example, a 250x60
        // area becomes 320x80 and a 400x60 area becomes 400x80.
        Dimension dom = con.getPreferredSize();
        Dimension dm = new Dimension(Math.max(320, dom.width), dom.height + 20);
        con.setPreferredSize(dm);
        m_MessageArea = con;

        // Progress panes get a fixed 64x64 busy indicator, started at once and placed to the left
        // of the message.
        if (optionPane.getClass().getName().contains("ProgressOptionPane")) {
            JPanel tt = new JPanel();
            tt.setOpaque(false);
            tt.setLayout(new BoxLayout(tt, BoxLayout.X_AXIS));
            m_Busy = new BusyIndicator();
            Dimension d = new Dimension(64, 64);
            m_Busy.setMinimumSize(d);
            m_Busy.setSize(d);
            m_Busy.setPreferredSize(d);
            m_Busy.setMaximumSize(d);
            m_Busy.setOpaque(false);
            m_Busy.start();
            tt.add(m_Busy);
            tt.add(con);
            t.add(tt, BorderLayout.CENTER);
        } else {
            t.add(con, BorderLayout.CENTER);
        }
        t.add(le, BorderLayout.EAST);
        t.add(lw, BorderLayout.WEST);
        t.add(ln, BorderLayout.NORTH);
        // The moved panel gets more side padding on progress panes. When no panel was moved, a
        // plain filler closes the bottom instead.
        if (removed != null) {
            JPanel messu = new JPanel();
            messu.setOpaque(false);
            if (optionPane.getClass().getName().contains("ProgressOptionPane")) {
                messu.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
            } else {
                messu.setBorder(BorderFactory.createEmptyBorder(8, 8, 16, 16));
            }

            messu.setLayout(new BoxLayout(messu, BoxLayout.Y_AXIS));
            messu.add(removed);
            t.add(messu, BorderLayout.SOUTH);
        } else {
            t.add(ls, BorderLayout.SOUTH);
        }
        t.setBackground(m_Top);
        return t;
    }

    /**
     * Returning null means installComponents adds no separator.
     */
    @Override
    protected Container createSeparator() {
        return null;
    }

    @Override
    protected Container createButtonArea() {

        Container con = super.createButtonArea();
        ((JComponent) con).setOpaque(false);

        ButtonAreaLayout l = ((ButtonAreaLayout) con.getLayout());
        l.setSyncAllWidths(true);
        l.setCentersChildren(true);

        con.setBackground(LAFConstants.DIALOG_BOT);
        int i = con.getComponentCount();
        for (int j = 0; j < i; j++) {
            con.getComponent(j).setBackground(LAFConstants.DIALOG_BOT);
            if (con.getComponent(j) instanceof JButton) {
                JButton b = (JButton) con.getComponent(j);
                Dimension d = b.getMinimumSize();
                if (d.width < 74) {
                    d.width = 74;
                    b.setMinimumSize(d);
                    b.setMaximumSize(d);
                    b.setPreferredSize(d);
                }
                RomexisLAFUtil.createRoundShadedBorder(b);
            }
        }

        JPanel t = new JPanel();
        t.setOpaque(false);
        JLabel la = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
        JLabel lc = new JLabel(" ");
        JLabel lb = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
        t.setLayout(new BorderLayout());

        // Horizontal row of filler, glue, buttons and filler, with a blank label below as bottom
        // spacing. The whole group sits in the EAST of the returned panel, so the buttons are
        // right-aligned.
        JPanel ttt = new JPanel();
        ttt.setOpaque(false);
        ttt.setBackground(LAFConstants.DIALOG_BOT);
        ttt.setLayout(new BoxLayout(ttt, BoxLayout.X_AXIS));
        ttt.add(la);
        ttt.add(Box.createHorizontalGlue());
        ttt.add(con);
        ttt.add(lb);
        t.add(ttt, BorderLayout.NORTH);
        t.add(lc, BorderLayout.SOUTH);

        t.setBackground(LAFConstants.DIALOG_BOT);

        JPanel tt = new JPanel(new BorderLayout());
        tt.setOpaque(false);
        tt.setBackground(LAFConstants.DIALOG_BOT);
        tt.add(t, BorderLayout.EAST);

        return tt;
    }

}
