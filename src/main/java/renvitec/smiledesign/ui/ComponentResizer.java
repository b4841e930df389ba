/*
 * Lets a user resize the target by dragging near the edges of a handle component. Moving the mouse
 * over the handle turns the pointer's position into a bitmask of edges and shows the matching
 * resize cursor. A press on an edge records the pointer's screen position and the target's bounds.
 * Each drag rebuilds the bounds from those recorded values, so a drag only has an effect after
 * such a press. Release clears the drag state.
 */
package renvitec.smiledesign.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Lets the user resize an undecorated window by dragging the edges of one of its components:
 * near an edge the cursor changes, and a drag there moves that edge of the target, keeping the
 * target's size between its minimum size and the maximum size set here.
 */
public class ComponentResizer extends MouseAdapter
{
    /**
     * Width of the sensitive strip in pixels. On a handle 200 px tall, y 0 to 4 counts as north
     * and y 195 to 199 as south.
     */
    private static final int EDGE = 5;

    private Component m_Target;
    private Dimension m_MaximumSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * Bitmask of the edge constants below, where 0 means no edge. It is set on press and read by
     * each drag.
     */
    private int m_Direction = 0;
    /**
     * Non-null only while a resize drag is running. mouseExited and mouseDragged use it as that
     * flag.
     */
    private Point m_PressScreen;
    /**
     * Bounds at the press. Every drag step starts from these rather than from the previous step,
     * so steps never add up.
     */
    private Rectangle m_PressBounds;

    /**
     * Separate bits so corners combine. For example, NORTH | WEST is 5.
     */
    private static final int NORTH = 1, SOUTH = 2, WEST = 4, EAST = 8;

    /**
     * @param target the component that is resized
     * @param handle the component whose edges are dragged
     */
    public ComponentResizer(Component target, Component handle)
    {
        m_Target = target;
        handle.addMouseListener(this);
        handle.addMouseMotionListener(this);
    }

    public void setTarget(Component target)
    {
        m_Target = target;
    }

    public void setMaximumSize(Dimension maximumSize)
    {
        m_MaximumSize = maximumSize;
    }

    private int directionAt(Component c, Point p)
    {
        int d = 0;
        // The tests are independent. On a component narrower than 2 * EDGE, a point can get both
        // WEST and EAST; that combination has no case in cursorFor and shows the default cursor.
        if (p.y < EDGE) d |= NORTH;
        if (p.y >= c.getHeight() - EDGE) d |= SOUTH;
        if (p.x < EDGE) d |= WEST;
        if (p.x >= c.getWidth() - EDGE) d |= EAST;
        return d;
    }

    private static int cursorFor(int d)
    {
        switch (d)
        {
            case NORTH: return Cursor.N_RESIZE_CURSOR;
            case SOUTH: return Cursor.S_RESIZE_CURSOR;
            case WEST: return Cursor.W_RESIZE_CURSOR;
            case EAST: return Cursor.E_RESIZE_CURSOR;
            case NORTH | WEST: return Cursor.NW_RESIZE_CURSOR;
            case NORTH | EAST: return Cursor.NE_RESIZE_CURSOR;
            case SOUTH | WEST: return Cursor.SW_RESIZE_CURSOR;
            case SOUTH | EAST: return Cursor.SE_RESIZE_CURSOR;
            default: return Cursor.DEFAULT_CURSOR;
        }
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        Component c = e.getComponent();
        c.setCursor(Cursor.getPredefinedCursor(cursorFor(directionAt(c, e.getPoint()))));
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        // During a drag the resize cursor stays, even when the pointer leaves the handle.
        if (m_PressScreen == null)
            e.getComponent().setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        m_Direction = directionAt(e.getComponent(), e.getPoint());
        // A press away from the edges, or with no target, leaves m_PressScreen null, so the
        // following drag does nothing.
        if (m_Direction != 0 && m_Target != null)
        {
            // Screen coordinates do not shift if the handle moves together with the target during
            // the drag.
            m_PressScreen = e.getLocationOnScreen();
            m_PressBounds = m_Target.getBounds();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        m_PressScreen = null;
        m_Direction = 0;
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        if (m_PressScreen == null || m_Target == null)
            return;
        Point p = e.getLocationOnScreen();
        int dx = p.x - m_PressScreen.x;
        int dy = p.y - m_PressScreen.y;
        // A copy, so m_PressBounds stays the fixed reference.
        Rectangle b = new Rectangle(m_PressBounds);
        Dimension min = m_Target.getMinimumSize();
        if ((m_Direction & EAST) != 0)
            b.width = clamp(m_PressBounds.width + dx, min.width, m_MaximumSize.width);
        if ((m_Direction & SOUTH) != 0)
            b.height = clamp(m_PressBounds.height + dy, min.height, m_MaximumSize.height);
        if ((m_Direction & WEST) != 0)
        {
            // West edge: with x 100 and width 300 at the press, dx -40 gives width 340 and x 60,
            // so the right edge stays at 400. If the minimum width is 200, dx +150 stops at width
            // 200 and x 200.
            b.width = clamp(m_PressBounds.width - dx, min.width, m_MaximumSize.width);
            b.x = m_PressBounds.x + m_PressBounds.width - b.width;
        }
        if ((m_Direction & NORTH) != 0)
        {
            b.height = clamp(m_PressBounds.height - dy, min.height, m_MaximumSize.height);
            b.y = m_PressBounds.y + m_PressBounds.height - b.height;
        }
        m_Target.setBounds(b);
        // Lays out the target's children again for the new size.
        m_Target.validate();
    }

    private static int clamp(int v, int min, int max)
    {
        // The minimum is applied last, so it wins when max < min. For example, clamp(150, 200,
        // MAX) is 200.
        return Math.max(min, Math.min(max, v));
    }
}
