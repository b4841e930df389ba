/*
 * Static helpers for the dark "docked" Swing styling, screen geometry, in-place image filtering
 * and a JavaFX still-image overlay over a window glue. getScreenSize picks the monitor a window
 * overlaps, unless a size is already cached in m_ScreenSize. The setDockedLookAndFeel family walks
 * component trees, setting colours, opacity and client-property markers.
 * replaceWindowGlueWithStaticImageView captures the first showing glue with Robot, brightens it
 * with doLevelsOp on Mac, and hands it to the shared m_MainWindowGlueImageView through runAndWait;
 * hideWindowGlueStaticImageView reverses this. m_MainWindowGlueImageView must be assigned before
 * either overlay method does anything.
 */
package cyrerex;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import ralradex.tools.RxLogWriter;

public class RomexisLAFUtil
{
    /**
     * When non-null, getScreenSize returns this size for every window without looking at any
     * monitor.
     */
    private static Dimension m_ScreenSize;
    /**
     * the static image view of the main window to replace the glue during the kill process.
     */
    public static ImageView m_MainWindowGlueImageView;

    /**
     * @param frame
     * @return Returns the size of the first graphics device which the frame overlaps by more than 16 pixels in both directions. If the frame is not visible it uses its
     * location to detect the "home" screen. If parameter is null or has no width it uses the default screen.
     */
    public static Dimension getScreenSize(Window frame)
    {
        if (m_ScreenSize != null) return m_ScreenSize;

        // 1280x1024 is returned only if no screen device overlaps the window by more than 16
        // pixels in both directions.
        int j, width = 1280, height = 1024;

        // A null or zero-width window gives no usable rectangle, so the default screen device's
        // bounds are used instead.
        if (frame == null || frame.getWidth() == 0)
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle r = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            return new Dimension(r.width, r.height);
        }

        Point l = frame.getLocation();

        // getLocationOnScreen throws IllegalComponentStateException for a component that is not
        // showing, so it is used only for a visible frame; a hidden frame keeps its getLocation
        // value.
        if (frame.isVisible())
        {
            boolean visible = frame.isVisible();
            if (!frame.isVisible()) frame.setVisible(true);
            l = frame.getLocationOnScreen();
            if (!visible) frame.setVisible(false);
        }

        Dimension s = new Dimension(frame.getWidth(), frame.getHeight());

        Rectangle w = new Rectangle(l, s);

        Toolkit.getDefaultToolkit().getScreenSize();

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Devices are tried in the order the environment returns them, and the first sufficient
        // overlap wins even if most of the window lies elsewhere.
        GraphicsDevice[] gs = ge.getScreenDevices();
        boolean ok = false;
        Rectangle r = null;

        for (j = 0; j < gs.length; j++)
        {
            GraphicsDevice gd = gs[j];
            r = gd.getDefaultConfiguration().getBounds();

            // Example: a window at (1900,100) sized 800x600 on a 1920x1080 screen at the origin
            // overlaps it by 20x600, which passes the 16-pixel test, so that screen is chosen.
            Rectangle i = r.intersection(w);

            // Because of the OR-assign, ok stays true once set, and the break below stops the
            // search at that device.
            ok |= i.getWidth() > 16 && i.getHeight() > 16;

            if (ok)
            {
                width = r.width;
                height = r.height;
                break;
            }
        }
        return new Dimension(width, height);
    }

    /**
     * Box-blurs the image in place: each of iters passes is a horizontal then vertical running
     * mean of radius kernel per colour channel, split into horizontal bands over one thread per
     * processor. darken > 0 divides every channel by darken and adds 10. The raster must be backed
     * by a DataBufferInt, or the cast throws ClassCastException.
     */
    public static BufferedImage blurImage(final BufferedImage source, final int kernel, final int iters, final int darken)
    {
        System.nanoTime();
        final int xs = source.getWidth();
        final int ys = source.getHeight();
        // getData returns the raster's live backing array, so the final repacking writes straight
        // into source.
        final int[] rgbdata = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
        // The pixels are split into three planes (red, green, blue); alpha is not kept and is
        // later forced to opaque.
        final int[][] data = new int[3][rgbdata.length];

        for (int i = 0; i < rgbdata.length; i++)
        {
            data[0][i] = (rgbdata[i] & 0x00ff0000) >> 16;
            data[1][i] = (rgbdata[i] & 0x0000ff00) >> 8;
            data[2][i] = (rgbdata[i] & 0x000000ff) >> 0;
        }

        final int CPUcount = Runtime.getRuntime().availableProcessors();
        Thread[] threads = new Thread[CPUcount];
        for (int t = 0; t < CPUcount; t++)
        {
            // Interior bands are padded by kernel*iters rows on each side, because every pass
            // spreads a pixel's influence kernel rows further. Example: ys=1000, 4 CPUs, kernel 3,
            // iters 2 gives thread 1 rows 244..506 to compute.
            final int ystart = (t == 0) ? 0 : ((ys / CPUcount) * t - kernel * iters);
            final int ystop = (t == CPUcount - 1) ? ys : ((ys / CPUcount) * (t + 1) + kernel * iters);
            final int yintoffset = ystart * xs;
            final int ylength = ystop * xs - yintoffset;
            final int yhe = ystop - ystart;

            // The unpadded rows this thread writes back, e.g. 250..500 for thread 1 in the example
            // above.
            final int ystart2 = (t == 0) ? 0 : ((ys / CPUcount) * t);
            final int ystop2 = (t == CPUcount - 1) ? ys : ((ys / CPUcount) * (t + 1));
            final int yintoffset2 = ystart2 * xs;
            final int ylength2 = ystop2 * xs - yintoffset2;
            final int yhe2 = ystop2 - ystart2;

            threads[t] = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        for (int channel = 0; channel < 3; channel++)
                        {

                            final int masks = kernel;
                            final int masksp1 = masks + 1;
                            // Full window width: the centre pixel plus masks pixels on each side.
                            final int maskbufsize = masks * 2 + 1;
                            int w, h, xwm, xhm;
                            int avers, loop, x, y, yw, ywmm, ywpm;

                            // Per-thread scratch: blurred holds each horizontal pass, blurredt
                            // holds the pass input and each vertical result, so passes alternate
                            // between them.
                            int[] blurred = new int[ylength];
                            int[] blurredt = new int[ylength];
                            w = xs;
                            h = ys;
                            xwm = w - masks;
                            // The vertical bound is taken from the padded band height yhe, not
                            // from the full image height.
                            xhm = yhe - masks;
                            // Each thread blurs its own copy of the padded band, read from the
                            // shared channel plane.
                            System.arraycopy(data[channel], yintoffset, blurredt, 0, ylength);
                            for (loop = 0; loop < iters; loop++)
                            {
                                for (y = 0; y < yhe; y++)
                                {
                                    yw = y * w;
                                    ywmm = yw - masks - 1;
                                    ywpm = yw + masks;
                                    // The running sum is seeded with the first masks pixels of the
                                    // row. Each step then adds the pixel entering on the right and
                                    // subtracts the one leaving on the left, so each output costs
                                    // constant time.
                                    avers = 0;
                                    for (x = 0; x < masks; x++)
                                        avers += blurredt[yw + x];
                                    for (x = 0; x < w; x++)
                                    {
                                        int divisor = maskbufsize;
                                        // Near the left edge the window is cut off, so the divisor
                                        // counts only the pixels present. Example with masks=2:
                                        // x=0 averages pixels 0..2 with divisor 3, x=1 averages
                                        // 0..3 with divisor 4.
                                        if (x > masks)
                                            avers -= blurredt[ywmm + x];
                                        else divisor = masksp1 + x;
                                        if (x < xwm)
                                            avers += blurredt[ywpm + x];
                                        else divisor = maskbufsize - (x - xwm);
                                        blurred[yw + x] = (short) (avers / divisor);
                                    }
                                }
                                for (x = 0; x < w; x++)
                                {
                                    // The same running-mean scheme runs down each column of the
                                    // padded band, feeding blurredt for the next pass.
                                    avers = 0;
                                    for (y = 0; y < masks; y++)
                                        avers += blurred[y * w + x];
                                    for (y = 0; y < yhe; y++)
                                    {
                                        int divisor = maskbufsize;
                                        if (y > masks)
                                            avers -= blurred[(y - masks - 1) * w + x];
                                        else divisor = masksp1 + y;
                                        if (y < xhm)
                                            avers += blurred[(y + masks) * w + x];
                                        else divisor = maskbufsize - (y - xhm);
                                        blurredt[y * w + x] = (short) (avers / divisor);
                                    }
                                }
                            }
                            // The padding rows are dropped on copy-back. The top band has no top
                            // padding and the bottom band no bottom padding, while middle bands
                            // trim kernel*iters rows at both ends. For thread 1 in the example,
                            // that is 262-12 = 250 rows.
                            if (ystart > 0)
                            {
                                if (ystop == ys)
                                    System.arraycopy(blurredt, kernel * iters * w, data[channel], yintoffset2, blurred.length - kernel * iters * w);
                                else System.arraycopy(blurredt, kernel * iters * w, data[channel], yintoffset2, blurred.length - kernel * iters * w * 2);
                            }
                            else System.arraycopy(blurredt, 0, data[channel], yintoffset2, blurred.length - kernel * iters * w);
                        }
                    }
                    catch (Throwable er)
                    {
                    }
                }
            });
            threads[t].start();
        }
        // All workers must finish writing the channel planes before they are repacked into the
        // raster.
        for (int t = 0; t < CPUcount; t++)
        {
            try
            {
                threads[t].join();
            }
            catch (Throwable er)
            {
            }
        }
        if (darken > 0)
        {
            // Example with darken 3: a channel value of 255 becomes 255/3+10 = 95, so the image is
            // dimmed but never fully black.
            for (int i = 0; i < rgbdata.length; i++)
            {
                rgbdata[i] = 0xff000000 | (((data[0][i] / darken) + 10) << 16) | ((((data[1][i] / darken) + 10) << 8)) | (((data[2][i] / darken) + 10));
            }
        }
        else
        {
            for (int i = 0; i < rgbdata.length; i++)
            {
                rgbdata[i] = 0xff000000 | ((data[0][i]) << 16) | (((data[1][i]) << 8)) | (((data[2][i])));
            }
        }
        // The same instance that was passed in is returned, now holding the blurred pixels.
        return source;
    }

    /**
     * applies the dark docked design to the component
     * 
     * @param c
     */
    public static void createRoundShadedBorder(JComponent c)
    {
        createRoundShadedBorder(c, false);
    }

    /**
     * forceround is ignored; only c itself is styled through the JComponent overload, and its
     * children are not visited.
     */
    public static void createRoundShadedBorder(JComponent c, boolean forceround)
    {
        setDockedLookAndFeel(c);
    }

    /**
     * sets the given Panel to the dark design including all children/sub panels
     * 
     * @param con
     */
    public static void setDockedLookAndFeel(JPanel con)
    {
        // Unlike the component overload, this one styles the panel and then its whole subtree.
        setDockedLookAndFeelToChildren(con);
    }

    public static void setDockedLookAndFeelToChildren(JComponent con)
    {
        int i = con.getComponentCount();
        // con is statically a JComponent here, so overload resolution picks the JComponent version
        // and not the JPanel one, which would re-enter this method.
        setDockedLookAndFeel(con);
        for (int j = 0; j < i; j++)
        {
            Component c = con.getComponent(j);

            if (c instanceof JComponent)
            {
                setDockedLookAndFeel((JComponent) c);

                // The walk is depth-first, and only into components that have children.
                if (((JComponent) c).getComponentCount() > 0)
                {
                    setDockedLookAndFeelToChildren((JComponent) c);
                }
            }
            // A JScrollPane is also a JComponent and was already handled above. Here its viewport
            // is styled and walked explicitly, and both scroll bars are tagged with the
            // "Romexis.ScrollBarBlack" client property, which nothing in this class reads.
            if (c instanceof JScrollPane)
            {
                JScrollPane scrollPane = (JScrollPane) c;

                setDockedLookAndFeel(scrollPane);
                setDockedLookAndFeel(scrollPane.getViewport());
                setDockedLookAndFeelToChildren(scrollPane.getViewport());

                if (scrollPane.getVerticalScrollBar() != null)
                {
                    scrollPane.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
                }

                if (scrollPane.getHorizontalScrollBar() != null)
                {
                    scrollPane.getHorizontalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
                }
            }
            else if (c instanceof JSplitPane)
            {
            }
            else if (c instanceof JTextComponent)
            {

                ((JTextComponent) c).setCaretColor(Color.WHITE);

                ((JTextComponent) c).putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

            }
            else if (c instanceof JComboBox)
            {
                // The cast selects the combo overload, which installs the dark renderer; colours
                // were already set by the JComponent overload above.
                setDockedLookAndFeel((JComboBox<?>) c);

            }
            else if (c instanceof JPanel)
            {
                // handle the TitledBorders...
                setTitledBorderLookAndFeel((JPanel) c);

            }
            else if (c instanceof JTree)
            {

            }
            else if (c instanceof JTable)
            {

            }
            else if (c instanceof JToggleButton)
            {

            }
            else if (c instanceof JButton)
            {

            }
            else if (c instanceof JRadioButton)
            {
            }
        }
    }

    /**
     * sets the titled Borders to our dark design
     * 
     * @param panel
     */
    private static void setTitledBorderLookAndFeel(JPanel panel)
    {
        // Only panels whose border is a TitledBorder are changed; any other border is left as it
        // is.
        if (panel.getBorder() == null || !(panel.getBorder() instanceof TitledBorder)) return;
        TitledBorder tb = (TitledBorder) panel.getBorder();
        String title = tb.getTitle();

        // Only the title text survives. The new border is a single 1-pixel top line in GREY4 with
        // leading justification and white medium font, so the old justification, font, colour and
        // line are dropped.
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFConstants.GREY4), title, TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
                RomexisLookAndFeel.getMediumFont(), Color.WHITE));
    }

    /**
     * sets the given component to the our dark design
     * 
     * @param c
     */
    public static void setDockedLookAndFeel(JComponent c)
    {
        // The background is set, but setOpaque(false) below means standard Swing delegates do not
        // fill it, so the parent shows through.
        c.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        // Tabbed panes and check boxes get the dimmer WHITE69 text; every other component gets
        // pure white.
        if (c instanceof JTabbedPane || c instanceof JCheckBox)
        {
            c.setForeground(LAFConstants.WHITE69);
        }
        else
        {
            c.setForeground(Color.WHITE);
        }

        c.setOpaque(false);

        // The same marker key is set on every styled component, combo boxes and text components
        // included.
        c.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        // A panel reaching here gets the titled-border treatment too, so one inside a walked tree
        // can have it applied both here and by the loop's JPanel branch.
        if (c instanceof JPanel)
        {
            setTitledBorderLookAndFeel((JPanel) c);
        }

    }

    /**
     * sets the combo to the black docked design
     * 
     * @param jcb
     */
    public static void setDockedLookAndFeel(JComboBox<?> jcb)
    {
        jcb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

        // Any existing renderer is replaced. A new JLabel is built on every call, and a null item
        // shows as empty text. Selected rows use GREY4 and white, others GREY6 and WHITE69.
        jcb.setRenderer(new ListCellRenderer<Object>()
        {
            @Override
            public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel result;

                if (value == null)
                {
                    result = new JLabel("");
                }
                else
                {
                    result = new JLabel(value.toString());
                }

                result.setOpaque(true);
                result.setBackground(isSelected ? LAFConstants.GREY4 : LAFConstants.GREY6);
                result.setForeground(isSelected ? Color.WHITE : LAFConstants.WHITE69);

                return result;
            }
        });

    }

    /**
     * is the component placed in a tool bar?
     * 
     * @param c
     * @return true if the parent is a tool bar
     */
    static boolean isToolBarButton(JComponent c)
    {
        // Only the direct parent is checked; a button inside a panel that sits in a tool bar gives
        // false.
        return c.getParent() instanceof JToolBar;
    }

    /**
     * creates a separator bar panel
     * 
     * @param y
     *            the height
     * 
     * @return the panel containing the separator
     */
    public static Container createSeparatorBar(int y)
    {
        JPanel t = new JPanel();
        // GridLayout stretches the single label over the whole panel, so the fixed width of 10
        // only affects preferred sizing, while y sets the height.
        t.setLayout(new GridLayout());

        JLabel l = new JLabel(" ");

        Dimension d = new Dimension(10, y);
        l.setSize(d);
        l.setMinimumSize(d);
        l.setMaximumSize(d);
        l.setPreferredSize(d);

        // A compound of two 1-pixel top matte borders gives a 2-pixel rule: a pale blue-grey line
        // over a near-white one.
        CompoundBorder b = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(224, 224, 244)),
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(254, 254, 254)));

        l.setBorder(b);
        l.setBackground(LAFConstants.DIALOG_BOT);
        t.setBackground(LAFConstants.DIALOG_BOT);
        t.add(l);

        return t;
    }

    /**
     * creating a special filler of the given size
     * 
     * @param x
     *            width
     * @param y
     *            height
     * @param c
     *            the color
     * @return JLabel just a filler
     */
    public static JLabel createFiller(int x, int y, java.awt.Color c)
    {
        // A JLabel is not opaque by default, so the colour c is painted only if the caller makes
        // the filler opaque.
        JLabel le = new JLabel(" ");

        le.setBackground(c);

        Dimension d = new Dimension(x, y);
        le.setSize(d);
        le.setMinimumSize(d);
        le.setMaximumSize(d);
        le.setPreferredSize(d);

        return le;
    }

    /**
     * Replaces the window glue with a static javafx image view node. Also is waiting for finish if wait is true. The image view receives the current screen image of the glue area and is
     * placed on the position of the glue area. REQUIREMENT: One glue must be shown at least.
     * 
     * @param wait
     *            if true waits till the end of the replacement.
     * @return true if the screen image of the first shown glue was captured and handed to the image view, otherwise false
     */
    public static boolean replaceWindowGlueWithStaticImageView(boolean wait)
    {
        // Without an assigned image view the method does nothing and reports false.
        if (m_MainWindowGlueImageView == null) return false;

        // Only the first showing glue is ever used: the loop returns on it whether its capture
        // works or not, so later glues are not tried.
        for (WindowGlue wg : WindowGlue.m_Glues)
        {
            if (!wg.getJFrame().isShowing()) continue;
            Point p = wg.getJFrame().getLocationOnScreen();

            int x = p.x;
            int y = p.y;
            int w = wg.getJFrame().getWidth();
            int h = wg.getJFrame().getHeight();

            BufferedImage bi = null;

            try
            {
                // An AWTException from Robot is logged, leaving bi null, and the method then
                // returns false.
                bi = new Robot().createScreenCapture(new Rectangle(x, y, w, h));
            }
            catch (AWTException e1)
            {
                RxLogWriter.LOG.error(e1);
            }

            if (bi != null)
            {
                if (RomexisLookAndFeel.m_IsMac)
                {
                    // Levels from 5 to 255 with gamma 1.27 raise dark and mid tones on the
                    // captured pixels; see doLevelsOp for a worked value.
                    doLevelsOp(5.0, 255.0, 1.27, bi);
                }

                final BufferedImage converted = bi;

                // runAndWait blocks until the FX thread has placed the image, so the overlay is
                // already up when this call returns.
                runAndWait(() ->
                {
                    try
                    {
                        Image image = SwingFXUtils.toFXImage(converted, null);
                        m_MainWindowGlueImageView.setImage(image);
                        m_MainWindowGlueImageView.setFitWidth(w);
                        m_MainWindowGlueImageView.setFitHeight(h);

                        // screenToLocal maps the glue's screen corner into the parent's
                        // coordinates, and the translate values then place the view there. A null
                        // parent raises an exception that the catch below only logs.
                        Point2D loc = m_MainWindowGlueImageView.getParent().screenToLocal(new Point2D(x, y));

                        RxLogWriter.LOG.debug("UITools:replaceWindowGlueWithStaticImageView:SCREEN position:" + x + ":" + y + ":LOCAL position:" + loc);

                        m_MainWindowGlueImageView.setTranslateX(loc.getX());
                        m_MainWindowGlueImageView.setTranslateY(loc.getY());

                        m_MainWindowGlueImageView.setVisible(true);
                        m_MainWindowGlueImageView.toFront();
                    }
                    catch (Exception e)
                    {
                        RxLogWriter.LOG.catching(e);
                    }

                });
                // The always-on-top request is queued after a 200 ms pause and not awaited, so it
                // may run after this method has returned.
                if (wait)
                {
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        RxLogWriter.LOG.catching(e);
                    }
                    Platform.runLater(() ->
                    {
                        Stage st = (Stage) m_MainWindowGlueImageView.getScene().getWindow();
                        st.setAlwaysOnTop(true);
                    });
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Undoes the overlay asynchronously: it drops the image, hides the view and clears the stage's
     * always-on-top flag.
     */
    public static void hideWindowGlueStaticImageView()
    {
        if (m_MainWindowGlueImageView == null) return;

        Platform.runLater(() ->
        {
            m_MainWindowGlueImageView.setImage(null);
            m_MainWindowGlueImageView.setVisible(false);
            Stage st = (Stage) m_MainWindowGlueImageView.getScene().getWindow();
            st.setAlwaysOnTop(false);
        });
    }

    /**
     * Runs the specified {@link Runnable} on the JavaFX application thread and waits for completion.
     * 
     * @param action
     *            the {@link Runnable} to run
     * @throws NullPointerException
     *             if {@code action} is {@code null}
     */
    public static void runAndWait(Runnable action)
    {
        if (action == null) throw new NullPointerException("action");

        // run synchronously on JavaFX thread
        if (Platform.isFxApplicationThread())
        {
            action.run();
            return;
        }

        // queue on JavaFX thread and wait for completion
        final CountDownLatch doneLatch = new CountDownLatch(1);
        // The finally clause counts down even when the action throws, so the caller never hangs;
        // such an exception surfaces on the FX thread, not in the caller.
        Platform.runLater(() ->
        {
            try
            {
                action.run();
            }
            finally
            {
                doneLatch.countDown();
            }
        });

        try
        {
            // If interrupted, the caller returns before the action has finished, and the thread's
            // interrupt status has been cleared by the thrown exception.
            doneLatch.await();
        }
        catch (InterruptedException e)
        {
            // ignore exception
        }

    }

    /**
     * Applies a levels-and-gamma lookup table to the image in place. Byte-backed rasters map every
     * byte, while int-backed rasters map red, green and blue and keep alpha. Example (5, 255,
     * 1.27): input 130 gives (125/250)^(1/1.27)*255+0.5 ≈ 148, input 5 gives 0, input 255 gives
     * 255.
     */
    public static void doLevelsOp(double nMinVal, double nMaxVal, double dGammaFactor, BufferedImage m_OrigImage)
    {
        byte[] dataOB = null;
        int[] dataOI = null;
        try
        {
            // A non-byte buffer makes this cast throw, and the int buffer is tried instead; if
            // that cast fails too, its exception leaves the method.
            dataOB = ((DataBufferByte) m_OrigImage.getRaster().getDataBuffer()).getData();
        }
        catch (Exception e)
        {
            dataOI = ((DataBufferInt) m_OrigImage.getRaster().getDataBuffer()).getData();
        }

        int n = 0;

        int nMaxGray = 255;

        byte[] lut = new byte[nMaxGray + 1];
        int[] lutI = new int[nMaxGray + 1];

        // An empty or inverted range is widened to one level below nMaxVal, which keeps the
        // division range positive.
        if (nMinVal >= nMaxVal) nMinVal = nMaxVal - 1;
        if (dGammaFactor < 0.0001) dGammaFactor = 1;

        // The exponent is inverted, so a factor above 1 gives an exponent below 1, which lifts mid
        // tones.
        dGammaFactor = 1 / dGammaFactor;

        double dTempMax = (nMaxVal - nMinVal);
        double dMin = 0;
        double dMax = nMaxGray;
        // The scale is chosen so that an input of nMaxVal maps exactly to 255, before the 0.5
        // rounding offset.
        double dScale = dMax / Math.pow(dTempMax, dGammaFactor);

        for (n = 0; n <= nMaxGray; n++)
        {
            // Values below nMinVal clip to 0 and values above nMaxVal clip to 255.
            if (n < nMinVal)
            {
                lut[n] = 0;
                lutI[n] = 0;
            }
            else if (n > nMaxVal)
            {
                lut[n] = (byte) nMaxGray;
                lutI[n] = nMaxGray;
            }
            else
            {
                double val = n - nMinVal;

                // Adding 0.5 rounds to nearest, because the casts below truncate.
                val = Math.pow(val, dGammaFactor) * dScale + 0.5;

                val = val + dMin;
                if (val < 0)
                {
                    val = 0;
                }
                else if (val > nMaxGray)
                {
                    val = nMaxGray;
                }
                lut[n] = (byte) val;
                lutI[n] = (int) val;
            }
        }

        if (dataOB != null)
        {
            for (int i = 0; i < dataOB.length; i++)
            {
                // The & 0xff turns the signed byte into an index 0..255.
                dataOB[i] = lut[dataOB[i] & 0xff];
            }
        }
        if (dataOI != null)
        {
            for (int i = 0; i < dataOI.length; i++)
            {
                int v = dataOI[i];

                int r = (v & 0x00ff0000) >> 16;
                int g = (v & 0x0000ff00) >> 8;
                int b = (v & 0x000000ff);
                r = lutI[r];
                g = lutI[g];
                b = lutI[b];
                // The original alpha bits are kept; only red, green and blue are remapped.
                dataOI[i] = (v & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
    }
}
