package cyrerex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Spinning "busy" indicator: twelve spokes of which one is bright and the light runs around
 * while the indicator is started. An optional picture is drawn behind it and an optional message
 * under it.
 */
public class BusyIndicator extends JComponent {

    private static final long serialVersionUID = 1L;

    private static final int SPOKES = 12;
    /**
     * Twelve spokes at 80 ms a frame make one full turn in 960 ms.
     */
    private static final int FRAME_MILLIS = 80;

    private final Image m_Image;
    private String m_Message = null;
    private Color m_Color = LAFConstants.GREY4;
    private int m_Frame = 0;
    private boolean m_Running = false;
    private final Timer m_Timer;

    public BusyIndicator() {
        this(null);
    }

    /**
     * @param image picture drawn behind the spinner, scaled to the component; may be null
     */
    public BusyIndicator(Image image) {
        m_Image = image;
        // A Swing Timer fires on the event dispatch thread, so the frame counter and the repaint
        // are only touched there.
        m_Timer = new Timer(FRAME_MILLIS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Keeps the frame in 0..11, the index of the bright spoke.
                m_Frame = (m_Frame + 1) % SPOKES;
                repaint();
            }
        });
        // Transparent by default so the parent shows through; the fill below only happens if a
        // caller makes it opaque.
        setOpaque(false);
    }

    /** Starts the animation */
    public void start() {
        m_Running = true;
        m_Timer.start();
        repaint();
    }

    /** Stops the animation; the spinner is no longer drawn */
    public void stop() {
        m_Running = false;
        m_Timer.stop();
        repaint();
    }

    public boolean isRunning() {
        return m_Running;
    }

    /** Text drawn under the spinner, or null for none */
    public void setMessage(String message) {
        m_Message = message;
        repaint();
    }

    /** Colour of the spokes and the message */
    public void setColor(Color color) {
        m_Color = color;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so the hints and stroke set here do not leak to other painting; the copy
        // is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        if (isOpaque()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, w, h);
        }
        if (m_Image != null) {
            g2.drawImage(m_Image, 0, 0, w, h, this);
        }
        int textHeight = 0;
        FontMetrics fm = g2.getFontMetrics(getFont() != null ? getFont() : RomexisLookAndFeel.getFont());
        if (m_Message != null && m_Message.length() > 0) {
            // 4 pixels of space between the spinner area and the text.
            textHeight = fm.getHeight() + 4;
        }
        if (m_Running) {
            // The spinner fits a square of the smaller of the width and the height left above the
            // text.
            int size = Math.min(w, h - textHeight);
            if (size > 4) {
                double cx = w / 2.0;
                double cy = (h - textHeight) / 2.0;
                double outer = size / 2.0 - 1;
                double inner = outer / 2.0;
                // The stroke scales with the spinner but is at least 1.5; for example a size of 64
                // gives 4.
                g2.setStroke(new BasicStroke((float) Math.max(1.5, size / 16.0), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int i = 0; i < SPOKES; i++) {
                    // The spoke at the current frame is fully opaque, those behind it fade out.
                    int age = (m_Frame - i + SPOKES) % SPOKES;
                    // 200 / 12 is 16 in integer division, so alpha runs 255, 239, ..., 79 for age
                    // 11; the floor of 40 only matters if SPOKES grows.
                    int alpha = 255 - age * (200 / SPOKES);
                    g2.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), Math.max(40, alpha)));
                    // Angle 0 points up and, with y growing downward, i = 3 gives sx = 1 and cs =
                    // 0, pointing right, so the spokes run clockwise.
                    double a = 2 * Math.PI * i / SPOKES;
                    double sx = Math.sin(a);
                    double cs = -Math.cos(a);
                    g2.drawLine((int) Math.round(cx + inner * sx), (int) Math.round(cy + inner * cs),
                            (int) Math.round(cx + outer * sx), (int) Math.round(cy + outer * cs));
                }
            }
        }
        if (textHeight > 0) {
            g2.setFont(fm.getFont());
            g2.setColor(m_Color);
            int tw = fm.stringWidth(m_Message);
            // Centred, with the left edge clamped to 0 when the text is wider than the component;
            // the baseline sits descent + 2 above the bottom.
            g2.drawString(m_Message, Math.max(0, (w - tw) / 2), h - fm.getDescent() - 2);
        }
        g2.dispose();
    }
}
