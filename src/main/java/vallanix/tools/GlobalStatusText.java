package vallanix.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

/** This is a manager for status texts.
 * It displays the status text and rotates them at a given time.
 * You can set a status text, which will be removed after a given time,
 * or you can set status text, which is displayed until it is extplicitly
 * removed.
 * <br> The components are set in a way that if you try to display a larger
 * text, the text is scrolled from right to left to display the whole
 * text.
 */
public class GlobalStatusText extends JPanel
{
    private static final long serialVersionUID = -4941181662980898637L;

    private String m_Previous = null;

    private JLabel m_StatusLabel;
    /**
     * The most recently constructed instance; the static setStatus, removeStatus and clearStatus
     * methods do nothing until one exists.
     */
    private static GlobalStatusText m_This = null;
    private static Timer m_ScrollTimerPass;
    private Border m_Separators;
    private JPanel m_StatusTextPanel;
    private JScrollPane m_ScrollPane;

    class Message
    {
        String m_Text;
        int m_Timeout;
        long m_Time = 0;
        int m_Shown = 0;
        int m_ScrollPos = 0;
        int m_TextWidth = 0;
        boolean m_Timedout = false;
        boolean m_Showing = false;
        boolean m_Scrolling = false;
        boolean m_Priority;
        public Message(String text, int timeout, boolean priority)
        {
            if ( text == null)
            {
                m_Text = new String("");
            }
            else
            {
                m_Text = text;
            }
            m_Timeout = timeout;
            m_Priority = priority;
        }
        public boolean equals( Object o )
        {
            if (o == null || o instanceof Message == false)
            {
                return false;
            }

            // Messages are equal when their texts are equal, whatever their timeout or priority,
            // so removal by text matches any message with that text.
            Message m = (Message) o;
            if (m.m_Text.equals(m_Text) == true)
            {
                return true;
            }
            return false;
        }
    }

    private LinkedList<Message> m_Messages = new LinkedList<>();

    public void setStatusSize(int width)
    {
        m_StatusLabel.setPreferredSize(new Dimension(width, 18));
        m_StatusLabel.setMinimumSize(new Dimension(width, 18));
        m_StatusLabel.setMaximumSize(new Dimension(width, 18));
    }

    public GlobalStatusText()
    {
        //! Set this component to align right to the northeast

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentY(TOP_ALIGNMENT);
        setAlignmentX(RIGHT_ALIGNMENT);

        m_StatusTextPanel = new JPanel();
        m_StatusTextPanel.setOpaque(false);
        m_StatusTextPanel.setLayout(new BoxLayout(m_StatusTextPanel, BoxLayout.X_AXIS));
        m_StatusTextPanel.setPreferredSize(new Dimension(9999, 18));
        m_StatusTextPanel.setMinimumSize(new Dimension(9999, 18));
        m_StatusTextPanel.setMaximumSize(new Dimension(9999, 18));
        m_StatusTextPanel.setOpaque(false);

        m_ScrollPane = new JScrollPane(m_StatusTextPanel);
        m_ScrollPane.setOpaque(false);
        m_ScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_ScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        m_ScrollPane.setPreferredSize(new Dimension(400, 18));
        m_ScrollPane.setMinimumSize(new Dimension(400, 18));
        m_ScrollPane.setMaximumSize(new Dimension(9999, 18));
        m_ScrollPane.getViewport().scrollRectToVisible(new Rectangle(0, 0, 500, 18));

        //! Put the status text label to the east side of the status pane.

        m_StatusLabel = new JLabel(" ", SwingConstants.RIGHT);
        m_StatusLabel.setOpaque(false);
        m_StatusLabel.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
        m_StatusLabel.setToolTipText("Current Status");

        /*
         Create a separator border, which is shown around the status area
         while status texts are displayed
          */

        Border whiteLeftLine = BorderFactory.createMatteBorder(0,1,0,0, Color.WHITE);
        Border grayLeftLine = BorderFactory.createMatteBorder(0,1,0,0, Color.LIGHT_GRAY);
        Border whiteRightLine = BorderFactory.createMatteBorder(0,0,0,1, Color.WHITE);
        Border grayRightLine = BorderFactory.createMatteBorder(0,0,0,1, Color.LIGHT_GRAY);
        Border leftBorder = BorderFactory.createCompoundBorder(grayLeftLine, whiteLeftLine);
        Border rightBorder = BorderFactory.createCompoundBorder(whiteRightLine, grayRightLine);
        Border lineBorders = BorderFactory.createCompoundBorder(leftBorder, rightBorder);
        Border paddingBorder = BorderFactory.createEmptyBorder(0,4,0,4);
        m_Separators = BorderFactory.createCompoundBorder(lineBorders, paddingBorder);
        m_ScrollPane.setBorder(null);

        m_ScrollPane.setOpaque(false);

        m_StatusTextPanel.add(m_StatusLabel);
        m_ScrollPane.getViewport().setOpaque(false);

        //! The background of this component is light gray

        setBackground(new Color(170, 170, 170));

        add(m_ScrollPane);
        setOpaque(false);

        // Ticks once a second on the Swing event thread and is never stopped. Non-priority
        // statuses therefore appear only on the next tick, up to one second later.
        Timer timer = new Timer(1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                updateMessages();
            }
        });
        timer.start();

        m_This = this;
    }


    private void updateMessages()
    {
        int msgs = 0;
        for(Message m : m_Messages)
        {
            // The timeout is counted from the first tick that sees the message, not from when it
            // was added.
            if (m.m_Time == 0)
            {
                m.m_Time = System.currentTimeMillis();
            }
            long t = System.currentTimeMillis();
            // Integer division means a timeout of 10 expires once 11 whole seconds have passed. A
            // timeout of zero or less never expires.
            if ( m.m_Timeout > 0 && (t - m.m_Time) / 1000 > m.m_Timeout)
            {
                m.m_Timedout = true;
                final Message rmv = m;
                // Removal is deferred because removeMessage changes m_Messages and calls
                // updateMessages again. Doing that inside this for-each loop would throw
                // ConcurrentModificationException.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        removeMessage(rmv.m_Text);
                    }
                });
            }
            else
            {
                msgs++;
            }
            // Every message loses its showing flag each tick, and only the one picked below gets
            // it back. A scroll timer stops once its message is no longer the one picked.
            m.m_Showing = false;
        }
        if (msgs != 0)
        {
            setVisible(true);
            m_ScrollPane.setBorder(m_Separators);

            //! Find the first non-timed out status that has been shown less often.

            Message min = null;
            // msgs is nonzero, so at least one message has not timed out and min cannot stay null.
            for(Message m : m_Messages)
            {
                if (m.m_Timedout == false)
                {
                    min = m;
                    break;
                }
            }
            for(Message m : m_Messages)
            {
                // The strict comparison keeps the earlier message on ties, so messages take turns
                // in list order.
                if (m.m_Timedout == false && m.m_Shown < min.m_Shown)
                {
                    min = m;
                }
            }

            //! Show it more.

            min.m_Shown++;
            min.m_Showing = true;

            //! Find the text.

            String text = min.m_Text;

            //! Priority texts are dark red.

            if (min.m_Priority == true)
            {
                m_StatusLabel.setForeground(new Color(64, 0,0));
            }
            else
            {
                m_StatusLabel.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR );
            }
            //! Check the size of the text element.

            JLabel measureLabel = new JLabel(text);
            int textWidth = measureLabel.getPreferredSize().width;
            min.m_TextWidth = textWidth;
            int viewWidth = m_ScrollPane.getSize().width - 8;

            //! If it is larger than the area available, scroll.

            if (textWidth > viewWidth)
            {
                // A running scroll timer already serves this message, so none is started and the
                // label is left unchanged.
                if (min.m_Scrolling == false)
                {
                    min.m_Scrolling = true;
                    final Message scroller = min;
                    // The ten leading spaces make the text start in from the left edge before it
                    // scrolls.
                    text = new String("          ") + scroller.m_Text;
                    m_StatusLabel.setText(text);
                    m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));
                    // Moves the view 1 pixel every 25 ms, which is 40 pixels per second, and wraps
                    // back to 0 at m_TextWidth. That width is measured without the leading spaces.
                    javax.swing.Timer m_ScrollTimer = new javax.swing.Timer(25, new ActionListener() {

                        Timer scrolltimer = null;
                        @Override
                        public void actionPerformed(ActionEvent evt)
                        {
                            if (scrolltimer == null)
                            {
                                // The timer cannot refer to itself while it is being built, so it
                                // is taken from the source of its own event.
                                scrolltimer = (Timer) evt.getSource();
                            }
                            if (scroller.m_Timedout == true || scroller.m_Showing == false || m_Messages.contains(scroller) == false)
                            {
                                scrolltimer.stop();
                                scroller.m_Scrolling = false;
                                return;
                            }
                            scroller.m_ScrollPos++;
                            if (scroller.m_ScrollPos >= scroller.m_TextWidth)
                            {
                                scroller.m_ScrollPos = 0;
                            }
                            m_ScrollPane.getViewport().setViewPosition(new Point(scroller.m_ScrollPos, 0));
                        }
                        });
                    m_ScrollTimerPass = m_ScrollTimer;
                    m_ScrollTimer.start();
                }
                return;
            }
            else
            {
            //! The text fits, show it.
                m_StatusLabel.setText(text);
                m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));
            }
            return;
        }



        setVisible(false);
        m_StatusLabel.setText("");
        m_ScrollPane.setBorder(null);
    }

    private void clearMessages()
    {
        // Running scroll timers notice that their message is gone on their next tick and stop.
        // m_Previous keeps its text, so the next setStatus only logs that the text was not found.
        m_Messages = new LinkedList<>();
        updateMessages();
    }

    private void createMessage(String text, int timeout, boolean priority)
    {
        m_Messages.add(new Message(text, timeout, priority));
    }

    private synchronized void removeMessage(String text)
    {
        // This is a probe used only for the text comparison in equals. If the text was added more
        // than once, only the first match is removed.
        Message m = new Message(text, 0, false);
        if (m_Messages.contains(m) == true)
        {
            m_Messages.remove(m);
            updateMessages();
        }
        else
        {
            RxLogWriter.LOG.debug("GlobalStatusText:removeMessage:message not found:" + text);
        }
    }

    private void removePrevious()
    {
        if (m_Previous == null)
        {
            return;
        }
        this.removeMessage(m_Previous);
        m_Previous = null;
    }

    /** Set a status text to be displayed for ten seconds.
     *
     * @param status_text The status text to be displayed.
     */

    public static void setStatus(String status_text)
    {
        // Non-priority and shown for a timeout of 10, which means about 11 seconds given the
        // whole-second check.
        setStatus(status_text, 10, false);

    }

    /** Set a status text to be displayed for the given time.
     *
     * @param status_text The status text to be displayed.
     * @param timeout_seconds Seconds to display the text; zero keeps it until it is removed.
     */

    public static void setStatus(String status_text, int timeout_seconds)
    {
        setStatus(status_text, timeout_seconds, false);
    }

    /** Set a status text to be displayed for the given time.
     *
     * @param status_text The status text to be displayed.
     * @param timeout_seconds Seconds to display the text; zero keeps it until it is removed.
     * @param priority If this status is set to priority, it is shown in dark red and the display is updated at once.
     */

    public static void setStatus(String status_text, int timeout_seconds, boolean priority)
    {
        if (m_This == null)
        {
            return;
        }

        // Every new status removes the last zero-timeout status, even when the new one has a
        // timeout. So at most one status set through here stays on screen indefinitely.
        m_This.removePrevious();
        if (timeout_seconds == 0)
        {
            // Only zero is remembered here. Negative timeouts also never expire, but they are not
            // removed by the next setStatus.
            m_This.m_Previous = status_text;
        }
        m_This.createMessage(status_text, timeout_seconds, priority);
        if (priority == true)
        {
            // Priority messages are drawn now instead of waiting for the next one-second tick.
            m_This.updateMessages();
        }

    }

    /** Remove a status text that was displayed.
     *
     * @param status_text The status text to be removed. Note that this has to be
     * exactly the same text as was set.
     */

    public static void removeStatus(String status_text)
    {
        if (m_This == null)
        {
            return;
        }
        m_This.removeMessage(status_text);
    }

    /** Remove all statuses displayed
     *
     */

    public static void clearStatus()
    {
        if (m_This == null)
        {
            return;
        }
        m_This.clearMessages();
    }

}
