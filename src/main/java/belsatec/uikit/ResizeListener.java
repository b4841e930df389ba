/*
 * Moves and resizes an undecorated window by watching mouse events from the whole application.
 * Each plain mouse move over the window hit-tests the point against a 6-pixel edge band and a
 * title strip. It then sets the matching resize cursor and snapshots the cursor position, window
 * location and size. A later drag from that window uses the snapshot as its fixed anchor: the
 * title strip moves the window, an edge or corner sets new bounds. There is no press handling, so
 * the last move before the button goes down decides what a drag does. Any exception is logged and
 * swallowed so event dispatch goes on.
 */
package belsatec.uikit;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;

public class ResizeListener implements AWTEventListener 
{
	/**
	 * Width of the resize band at each edge, and the lower y limit of the title strip that moves
	 * the window.
	 */
	final int m_EdgeSize = 6;
    final int m_TitleSize = 30;    
	
	/**
	 * Snapshot taken at the last plain move; no MOUSE_MOVED arrives during a drag, so it stays
	 * fixed as the anchor for the whole drag.
	 */
	Point m_OrigPoint = new Point();
	Point m_Location = new Point();
	/**
	 * True when the last move landed on the title strip or an edge; a drag with it false is
	 * ignored.
	 */
	AtomicBoolean m_IsInside = new AtomicBoolean(false);
	Dimension m_Size = new Dimension();
	/**
	 * A Cursor type constant; DEFAULT_CURSOR with m_IsInside set means move, any other means
	 * resize in that direction.
	 */
	int m_Cursor;
	Window m_Window;
	/**
	 * Child components show their own cursors, so these also get the resize cursor.
	 */
	Component[] m_CursorComponents;
	
	public ResizeListener(Window window)
	{
		m_Window = window;
	}
	
	public void eventDispatched(AWTEvent e) 
	{
		try
		{
			if (!m_Window.isShowing())
				return;

			if (e instanceof MouseEvent)
			{
				MouseEvent me = (MouseEvent)e;
				
				// Only moves without a button refresh the hit test and the snapshot.
				if (me.getID() == MouseEvent.MOUSE_MOVED && me.getButton() == MouseEvent.NOBUTTON)
				{
					// Get the current cursor location.
					Point conv = new Point(me.getPoint());
					// Screen coordinates match the top-level window's bounds, so the point can be
					// tested against them.
					SwingUtilities.convertPointToScreen(conv , (Component)me.getSource());
					Point curp = new Point(conv);

					// Get the current window location.
					m_Location.x = m_Window.getLocation().x;
					m_Location.y = m_Window.getLocation().y;
					
					// Find out whether the cursor is on the title area or on a resize edge.
					
					Rectangle bounds = m_Window.getBounds();
					
					// Reset before testing, so a move outside the window leaves drags inactive.
					m_IsInside.set(false);

					if (bounds.contains(curp)) 
					{
						m_Size.setSize(m_Window.getSize());
						
						// Point relative to the window's own origin, used for the band tests
						// below.
						Point conv2 = SwingUtilities.convertPoint((Component)me.getSource(), me.getPoint(), m_Window);

						m_OrigPoint.x = curp.x;
						m_OrigPoint.y = curp.y;
						
						m_Cursor = Cursor.DEFAULT_CURSOR;

						// Example: width 400 gives x from 7 to 393 as the middle columns.
						boolean middle_x = conv2.x > m_EdgeSize && conv2.x < (m_Size.width - m_EdgeSize);
						
						// The first matching branch wins. With a 400x300 window, (200,15) is the
						// title strip, (2,2) is NW, (398,150) is E, and (200,150) matches nothing,
						// so the cursor stays default and m_IsInside stays false.
						if (middle_x && conv2.y > m_EdgeSize && conv2.y < m_TitleSize) 
						{
							m_IsInside.set(true);
						} 
						else if ((conv2.x <= m_EdgeSize) && (conv2.y <= m_EdgeSize)) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.NW_RESIZE_CURSOR;
						} 
						else if (middle_x && conv2.y <= m_EdgeSize) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.N_RESIZE_CURSOR;
						} 
						else if ((conv2.x >= m_Size.width - m_EdgeSize) && (conv2.y <= m_EdgeSize)) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.NE_RESIZE_CURSOR;
						} 
						else if ((conv2.x >= m_Size.width - m_EdgeSize) && (conv2.y >= m_EdgeSize && conv2.y <= m_Size.height - m_EdgeSize)) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.E_RESIZE_CURSOR;
						} 
						else if ((conv2.x >= m_Size.width - m_EdgeSize) && (conv2.y >= m_Size.height - m_EdgeSize)) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.SE_RESIZE_CURSOR;
						} 
						else if (middle_x && conv2.y >= m_Size.height - m_EdgeSize) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.S_RESIZE_CURSOR;
						} 
						else if (conv2.x <= m_EdgeSize && conv2.y >= m_Size.height - m_EdgeSize) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.SW_RESIZE_CURSOR;
						} 
						else if (conv2.x <= m_EdgeSize) 
						{
							m_IsInside.set(true);
							m_Cursor = Cursor.W_RESIZE_CURSOR;
						}

						// The cursor goes to the window, its root pane and the registered
						// components, so the same cursor shows over all of them.
						m_Window.setCursor(Cursor.getPredefinedCursor(m_Cursor));
						
						if (m_Window instanceof JDialog)
							((JDialog)m_Window).getRootPane().setCursor(Cursor.getPredefinedCursor(m_Cursor));

						if (m_Window instanceof JFrame)
							((JFrame)m_Window).getRootPane().setCursor(Cursor.getPredefinedCursor(m_Cursor));

						if (m_CursorComponents != null)
							for (Component c : m_CursorComponents)
								c.setCursor(Cursor.getPredefinedCursor(m_Cursor));
					}
				
				}
				
				// Every event other than a drag ends here, after the hit test.
				if (me.getID() != MouseEvent.MOUSE_DRAGGED)
					return;
	
	            Window w = SwingUtilities.getWindowAncestor((Component)me.getSource());
	            		
	            // The second check accepts events whose source is the window itself, since that
	            // window is not its own window ancestor.
	            if (w != m_Window && me.getSource() != m_Window)
	            	return;
				
				Point conv = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(conv , (Component)me.getSource());
				Point curp = new Point(conv);
				
				if (m_IsInside.get()) 
				{
					if (m_Cursor != Cursor.DEFAULT_CURSOR) 
					{
						int dx, dy;
	
						// Positive when the cursor has moved left or up since the snapshot.
						dx = m_OrigPoint.x - curp.x;
						dy = m_OrigPoint.y - curp.y;
						
						// Pure edge cursors zero the other axis, so the window changes only one
						// dimension.
						if (m_Cursor == Cursor.S_RESIZE_CURSOR || m_Cursor == Cursor.N_RESIZE_CURSOR)
							dx = 0;
						
						if (m_Cursor == Cursor.E_RESIZE_CURSOR || m_Cursor == Cursor.W_RESIZE_CURSOR)
							dy = 0;
						
						// Left and top edges move the location by the drag; right and bottom edges
						// keep it.
						int nLocX = m_Location.x - dx;
						int nLocY = m_Location.y - dy;
				
						if (m_Cursor == Cursor.SW_RESIZE_CURSOR || m_Cursor == Cursor.SE_RESIZE_CURSOR || m_Cursor == Cursor.S_RESIZE_CURSOR)
							nLocY = m_Location.y;
				
						if (m_Cursor == Cursor.NE_RESIZE_CURSOR || m_Cursor == Cursor.E_RESIZE_CURSOR || m_Cursor == Cursor.SE_RESIZE_CURSOR)
							nLocX = m_Location.x;
				
						// For right and bottom edges the delta is negated so that dragging outward
						// grows the size. Example: SE from (500,400) to (520,430) gives dx -20, dy
						// -30, negated to +20 and +30 on the size, location unchanged.
						if (m_Cursor == Cursor.NE_RESIZE_CURSOR || m_Cursor == Cursor.E_RESIZE_CURSOR || m_Cursor == Cursor.SE_RESIZE_CURSOR)
							dx = -dx;
				
						if (m_Cursor == Cursor.SE_RESIZE_CURSOR || m_Cursor == Cursor.S_RESIZE_CURSOR || m_Cursor == Cursor.SW_RESIZE_CURSOR)
							dy = -dy;
				
						// Built from the snapshot size, not the current size, so each drag event
						// sets absolute bounds and small steps do not add up.
						Dimension d = new Dimension(m_Size);
						d.width += dx;
						d.height += dy;
						
						Rectangle bounds = new Rectangle(nLocX, nLocY, d.width, d.height);
						
						m_Window.setBounds(bounds);
					} 
					else 
					{
						// Title-strip drag shifts the snapshot location by the total cursor
						// travel.
						int nLocX = m_Location.x - (m_OrigPoint.x - curp.x);
						int nLocY = m_Location.y - (m_OrigPoint.y - curp.y);
						m_Window.setLocation(nLocX, nLocY);
					}
					
					// Marks the drag event as consumed once it has moved or resized the window.
					me.consume();
				}
			
			}
		}
		catch(Throwable exx)
		{
			// Logging and swallowing keeps a failure here from escaping into AWT event dispatch.
			RxLogWriter.LOG.error(exx);
		}
	}
	
	public void setCursorComponents(Component[] c)
	{
		m_CursorComponents = c;
	}

}
