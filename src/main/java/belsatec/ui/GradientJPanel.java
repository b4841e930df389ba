/*
 * Paints a panel background as a two-colour gradient that moves toward a highlight colour while
 * the mouse is over it and fades back after the mouse leaves, optionally clipped to rounded
 * corners with a border. Entering starts a 100 ms Swing timer that raises m_FadeCount from 0 past
 * 10. Leaving, seen either by mouseExited or by a background thread that polls the pointer, starts
 * a 50 ms timer that counts it back to 0. Every tick copies the count into each linked panel and
 * repaints it, so linked panels fade in step. Popup-trigger clicks run the toolbar actions
 * registered under the panel's main and sub IDs.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ralradex.tools.RxLogWriter;

public class GradientJPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    Color m_Color1;

    /**
     * Highlight colour; when non-null it replaces the computed lighter end of the gradient.
     */
    Color m_Color2;
    
    /**
     * When non-null, a 1-pixel rounded outline in this colour is drawn, but only on the rounded
     * (m_Radius > 0) paint path.
     */
    Color m_BorderColor;

    /**
     * True while the pointer counts as being over this panel or a linked one; paint reads it, and
     * the polling thread exits once it turns false.
     */
    boolean m_MouseOn;
    
    /**
     * Fade step: values above 10 mean full highlight, 0 to 10 blend proportionally, and -1 marks a
     * fade-in about to start.
     */
    int m_FadeCount;

    private Timer m_CurrentTimer;

    private Timer m_FadeOutTimer;

    /**
     * Panels that receive this panel's fade count on every timer tick; the link runs one way only.
     */
    LinkedList<GradientJPanel> m_Linked = new LinkedList<GradientJPanel>();

    /**
     * True draws the gradient left to right across the width; false draws it top to bottom.
     */
    boolean m_Vert;
    
    /**
     * Together with m_SubToolBarID this selects the toolbar actions for popup clicks; 0 disables
     * them.
     */
    int m_MainToolBarID;
    
    int m_SubToolBarID;
    
    /**
     * Corner arc size; 0 or less selects the square oldpaint path.
     */
    int m_Radius;

    /**
     * Off-screen ARGB buffer for the rounded path, kept and reused while the panel size stays the
     * same.
     */
    BufferedImage backpanel;
        
    /**
     * Always attaches the hover listener; radius 0 and null colours give square corners and a
     * highlight computed from the background.
     */
    public GradientJPanel()
    {
        attachMouseListener();
    }

    public GradientJPanel(Color high, boolean fade, boolean vert)
    {
        this(high, fade, vert, 0, 0, 0, null);
    }
    
    /**
     * With fade false no mouse listener is attached, so the panel never starts a fade itself but
     * can still show fades pushed from panels that link it.
     */
    public GradientJPanel(Color high, boolean fade, boolean vert, int mainid, int subid, int radius, Color border)
    {
        m_Color2 = high;
        m_MainToolBarID = mainid;
        m_SubToolBarID = subid;

        if (fade)
        {
            attachMouseListener();
        }
        m_Vert = vert;
        m_Radius = radius;
        m_BorderColor = border;
    }

    public void linkPanel(GradientJPanel panel)
    {
        // Adding the same panel twice makes it updated twice per tick.
        m_Linked.add(panel);
    }

    private void attachMouseListener()
    {
        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                    // Platforms differ on whether press, release or click is the popup trigger,
                    // which is why mousePressed and mouseReleased forward here.
                    if (me.isPopupTrigger())
                    {
                        if (m_MainToolBarID == 0)
                            return;
                        LinkedList<ToolBarInfo> tis = RomexisToolBar.m_ToolbarInfos.getToolbarInfos(m_MainToolBarID, m_SubToolBarID);
                        // Each action gets an event carrying the mouse event's source and id, with
                        // a null command.
                        for (ToolBarInfo ti : tis)
                            ti.action.actionPerformed(new ActionEvent(me.getSource(), me.getID(), null));
                    }
            }

            @Override
            public void mousePressed(MouseEvent me)
            {
                if (me.isPopupTrigger())
                {
                    mouseClicked(me);
                }
            }

            @Override
            public void mouseReleased(MouseEvent me)
            {
                if (me.isPopupTrigger())
                {
                    mouseClicked(me);
                }
            }

            @Override
            public void mouseEntered(MouseEvent me)
            {
                // Set at once so the next paint already counts as hovered, before any timer tick.
                m_MouseOn = true;
                repaint();

                // A running fade-in already has its own polling thread, so neither a second timer
                // nor a second thread is started.
                if (m_CurrentTimer != null && m_CurrentTimer.isRunning())
                {
                    return;
                }
                // A positive count means a fade is still under way, for example a fade-out after a
                // quick exit; no new fade-in starts and the count keeps going down.
                if (m_FadeCount > 0)
                {
                    return;
                }
                // Starting at -1 makes the first tick yield 0; twelve ticks, about 1.2 s, bring it
                // to 11, where the timer stops.
                m_FadeCount = -1;

                SwingUtilities.invokeLater(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // This runs later on the event thread, so the timer is checked again in
                        // case one was started meanwhile.
                        if (m_CurrentTimer != null && m_CurrentTimer.isRunning())
                        {
                            m_CurrentTimer.stop();
                        }

                        m_CurrentTimer =
                            new Timer(100, new ActionListener()
                            {

                                @Override
                                public void actionPerformed(ActionEvent ae)
                                {
                                    m_FadeCount++;
                                    if (m_FadeCount > 10)
                                    {
                                        m_CurrentTimer.stop();
                                    }
                                    repaint();
                                    // Linked panels keep their own m_MouseOn; they blend because
                                    // their copied count is above 0.
                                    for (GradientJPanel p : m_Linked)
                                    {
                                        p.m_FadeCount = m_FadeCount;
                                        p.repaint();
                                    }
                                }
                            });
                        m_CurrentTimer.start();

                        // Polls the pointer position and starts fading out once it has left this and all linked panels
                        Thread m_CleanupThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                while (true)
                                {
                                    try
                                    {
                                        Thread.sleep(200);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }

                                    // Exits when mouseExited has already cleared the flag and
                                    // started the fade-out.
                                    if (m_MouseOn == false)
                                        return;

                                    Point p = java.awt.MouseInfo.getPointerInfo().getLocation();
                                    try
                                    {
                                        // When the panel is not showing, the bounds checks are
                                        // skipped and the loop goes straight to fading out.
                                        if (isShowing() && isVisible())
                                        {
                                            Point pp = getLocationOnScreen();
                                            Rectangle r = new Rectangle(pp, getSize());
                                            // Pointer still inside this panel: keep polling.
                                            if (r.contains(p))
                                                continue;
                                            boolean inarea = false;
                                            for (GradientJPanel gp : m_Linked)
                                            {
                                                if (!gp.isVisible())
                                                    continue;
                                                pp = gp.getLocationOnScreen();
                                                r = new Rectangle(pp, gp.getSize());
                                                if (r.contains(p))
                                                {
                                                    inarea = true;
                                                    break;
                                                }
                                            }
                                            if (inarea == true)
                                                continue;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // Any exception from the screen-position checks is logged,
                                        // and the loop carries on as though the pointer had left.
                                        RxLogWriter.LOG.catching(e);
                                    }
                                    try
                                    {
                                        // Grace period before fading out; the flag is checked
                                        // again so the fade-out is not started twice if
                                        // mouseExited ran during the wait.
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                    if (m_MouseOn == false)
                                        return;

                                    // After the fade-out starts the loop goes on, and on its next
                                    // pass it sees the flag false and ends the thread.
                                    m_MouseOn = false;

                                    if (m_CurrentTimer != null && m_CurrentTimer.isRunning())
                                    {
                                        m_CurrentTimer.stop();
                                    }
                                    startFadeOutTimer();
                                }
                            }
                        });
                        m_CleanupThread.start();
                    }
                });
            }

            @Override
            public void mouseExited(MouseEvent me)
            {
                Point p;
                try
                {
                    p = me.getLocationOnScreen();
                } catch (Throwable e)
                {
                    // Fallback converts the event's component-relative point to screen coordinates
                    // when the direct call fails.
                    p = new Point(me.getX(), me.getY());
                    SwingUtilities.convertPointToScreen(p, GradientJPanel.this);
                }
                // getLocationOnScreen needs the panel on screen; if it is not, the exit is ignored
                // and the state left as is.
                if (!isShowing())
                    return;
                Point pp = getLocationOnScreen();
                Rectangle r = new Rectangle(pp, getSize());
                // An exit whose point is still inside the panel's own bounds, such as a move onto
                // a child component, does not end the highlight.
                if (r.contains(p))
                    return;

                for (GradientJPanel gp : m_Linked)
                {
                    if (!gp.isVisible())
                        continue;
                    if (!gp.isShowing())
                        continue;
                    pp = gp.getLocationOnScreen();
                    r = new Rectangle(pp, gp.getSize());
                    // Linked bounds are widened by 2 px on every side so crossing a thin gap
                    // between adjacent panels keeps the highlight; a 100x20 panel at (10,10) is
                    // tested as 104x24 at (8,8).
                    r.x -= 2;
                    r.y -= 2;
                    r.width += 4;
                    r.height += 4;
                    if (r.contains(p))
                        return;
                }

                m_MouseOn = false;
                repaint();
                // The fade-in is stopped so the fade-out counts down from wherever the count has
                // reached.
                if (m_CurrentTimer != null && m_CurrentTimer.isRunning())
                {
                    m_CurrentTimer.stop();
                }
                startFadeOutTimer();
            }
        });

    }

    private void startFadeOutTimer()
    {
        // Any running fade-out is stopped; its replacement is created later on the event thread.
        if (m_FadeOutTimer != null && m_FadeOutTimer.isRunning())
        {
            m_FadeOutTimer.stop();
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                m_FadeOutTimer =
                    new Timer(50, new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            // At 50 ms per step, a count of 11 reaches 0 in 11 ticks, about 0.55
                            // s, twice as fast as the fade-in.
                            m_FadeCount--;
                            if (m_FadeCount <= 0)
                            {
                                m_FadeOutTimer.stop();
                            }
                            repaint();
                            for (GradientJPanel p : m_Linked)
                            {
                                p.m_FadeCount = m_FadeCount;
                                p.repaint();
                            }
                        }
                    });
                m_FadeOutTimer.start();
            }
        });

    }

    /**
     * When true, the rounded paint path returns without drawing.
     */
    volatile boolean looper = false;

    /**
     * Square-cornered path that paints the gradient straight onto the given Graphics instead of a
     * buffer.
     */
    private void oldpaint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        if (backpanel!= null && backpanel.getWidth() == w && backpanel.getHeight() != h)
        {
        }
        {
            Color color1 = getBackground();
            // The default far end is halfway between the background and its brighter form; a
            // background of (100,100,100) brightens to (142,142,142), giving (121,121,121).
            Color color2 = color1.brighter();
            Color color3 = new Color((color1.getRed() + color2.getRed()) / 2, (color1.getGreen() + color2.getGreen()) / 2, (color1.getBlue() + color2.getBlue()) / 2);
            if (m_Color2 != null)
            {
                color3 = m_Color2;
            }
            
            // When hovered with a count of -1, neither branch below runs and the plain gradient is
            // drawn.
            if (m_MouseOn || m_FadeCount > 0)
            {
                // color4 is the midpoint of base and highlight; as the count rises both gradient
                // ends move toward it, and above 10 the fill is flat.
                Color color4 = new Color((color1.getRed() + color3.getRed()) / 2, (color1.getGreen() + color3.getGreen()) / 2, (color1.getBlue() + color3.getBlue()) / 2);
                if (m_FadeCount > 10)
                {
                    color1 = color4;
                    color3 = color4;
                }
                else if (m_FadeCount >= 0)
                {

                    // With base (100,100,100), highlight (200,200,200) and count 4, color4 is 150,
                    // w1 0.6 and w2 0.4, so color1 becomes 120 and color3 becomes 180.
                    double w1 = ((10 - m_FadeCount) / 10.0);
                    double w2 = (m_FadeCount / 10.0);
                    int nr, ng, nb;
                    nr = mix(color1.getRed(), w1, color4.getRed(), w2);
                    ng = mix(color1.getGreen(), w1, color4.getGreen(), w2);
                    nb = mix(color1.getBlue(), w1, color4.getBlue(), w2);
                    color1 = new Color(nr, ng, nb);
                    nr = mix(color4.getRed(), w2, color3.getRed(), w1);
                    ng = mix(color4.getGreen(), w2, color3.getGreen(), w1);
                    nb = mix(color4.getBlue(), w2, color3.getBlue(), w1);
                    color3 = new Color(nr, ng, nb);
                }
            }
            GradientPaint gp;
            if (m_Vert)
            {
                gp = new GradientPaint(0, 0, color1, w, 0, color3);
            }
            else
            {
                gp = new GradientPaint(0, 0, color1, 0, h, color3);
            }
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Paint old = g2d.getPaint();
            g2d.setPaint(gp);
            g2d.fillRect(0, 0, w, h);
            g2d.setPaint(old);
            // Non-opaque stops JPanel's own paint from filling the background over the gradient
            // while children are still drawn; opacity is then set back to true.
            setOpaque(false);
            super.paint(g);
            setOpaque(true);
        }
    }
    
    @Override
    public void paint(Graphics g)
    {
        // A radius of 0 or less takes the square path without the buffer.
        if (m_Radius <= 0)
        {
            oldpaint(g);
            return;
        }
        if (looper)
            return;
        int w = getWidth();
        int h = getHeight();
        // The buffer is reallocated only on a size change; otherwise the new frame is drawn over
        // the previous buffer content.
        if (backpanel == null || backpanel.getWidth() != w || backpanel.getHeight() != h )
        {
            backpanel = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        {
            Color color1 = getBackground();
            Color color2 = color1.brighter();
            Color color3 = new Color((color1.getRed() + color2.getRed()) / 2, (color1.getGreen() + color2.getGreen()) / 2, (color1.getBlue() + color2.getBlue()) / 2);
            if (m_Color2 != null)
            {
                color3 = m_Color2;
            }
            
            if (m_MouseOn || m_FadeCount > 0)
            {
                Color color4 = new Color((color1.getRed() + color3.getRed()) / 2, (color1.getGreen() + color3.getGreen()) / 2, (color1.getBlue() + color3.getBlue()) / 2);
                if (m_FadeCount > 10)
                {
                    color1 = color4;
                    color3 = color4;
                }
                else if (m_FadeCount >= 0)
                {

                    double w1 = ((10 - m_FadeCount) / 10.0);
                    double w2 = (m_FadeCount / 10.0);
                    int nr, ng, nb;
                    nr = mix(color1.getRed(), w1, color4.getRed(), w2);
                    ng = mix(color1.getGreen(), w1, color4.getGreen(), w2);
                    nb = mix(color1.getBlue(), w1, color4.getBlue(), w2);
                    color1 = new Color(nr, ng, nb);
                    nr = mix(color4.getRed(), w2, color3.getRed(), w1);
                    ng = mix(color4.getGreen(), w2, color3.getGreen(), w1);
                    nb = mix(color4.getBlue(), w2, color3.getBlue(), w1);
                    color3 = new Color(nr, ng, nb);
                }
            }
            GradientPaint gp;
            if (m_Vert)
            {
                gp = new GradientPaint(0, 0, color1, w, 0, color3);
            }
            else
            {
                gp = new GradientPaint(0, 0, color1, 0, h, color3);
            }
            
            // All drawing goes into the buffer, which is copied onto the screen Graphics at the
            // end.
            Graphics2D g2d = backpanel.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Paint old = g2d.getPaint();
            Composite oldc = g2d.getComposite();
            g2d.setPaint(gp);
            if (m_Radius <= 0 )
            {
                g2d.fillRect(0, 0, w, h);
            }
            else
            {
                g2d.fillRoundRect(0, 0, w, h, m_Radius, m_Radius);
            }
            g2d.setPaint(old);            
            // As in oldpaint, the superclass paints non-opaque so it keeps the gradient.
            boolean opaque = isOpaque();
            setOpaque(false);
            super.paint(g2d);
            setOpaque(opaque);
            if (m_Radius > 0)
            {
                // Make the area outside the rounded corners transparent
                g2d.setColor(new Color(0,0,0,0));
                // DST_IN with a fully transparent colour scales the destination alpha to zero
                // under the 4-pixel stroke, erasing anything painted beyond the rounded outline.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
                g2d.setStroke(new BasicStroke(4));
                g2d.drawRoundRect(-2, -2, w + 3, h + 3, m_Radius, m_Radius);               
            }
            if (m_BorderColor != null)
            {
                g2d.setColor(m_BorderColor);
                // The normal composite is restored first; under DST_IN the border would erase
                // pixels instead of drawing them.
                g2d.setComposite(oldc);
                g2d.setStroke(new BasicStroke(1));
                // Width and height less one keep the 1-pixel stroke inside the image.
                g2d.drawRoundRect(0, 0, w - 1, h - 1, m_Radius, m_Radius);               
            }
            g2d.dispose();
            g.drawImage(backpanel, 0, 0, null);
        }
    }

    /**
     * Weighted sum of two channel values, clamped to 0 to 255; mix(100, 0.6, 150, 0.4) gives 120.
     */
    private int mix(int c1, double w1, int c2, double w2)
    {
        int nr;
        nr = (int) ((double) c1 * w1 + (double) c2 * w2);
        if (nr < 0)
            nr = 0;
        if (nr > 255)
            nr = 255;
        return nr;
    }
}
