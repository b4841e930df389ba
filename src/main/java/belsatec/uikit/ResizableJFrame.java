/*
 * Undecorated, slightly translucent frame with an 8-pixel rounded shape that is moved and resized
 * by a ResizeListener instead of native decorations. The constructor registers that listener on
 * the default toolkit for all mouse and mouse-motion events and removes it when the frame is
 * hidden. The shape is rebuilt on every resize and show, because setShape takes a fixed-size
 * shape. toggleMaximizeFullScreen switches between the screen area minus insets and the bounds
 * saved before maximizing.
 */
package belsatec.uikit;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;

import ralradex.tools.RxLogWriter;

public class ResizableJFrame extends JFrame
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Does the dragging and edge resizing; setCursorComponents hands it extra components whose
	 * cursor it should set.
	 */
	ResizeListener m_Listener;
	
	/**
	 * Records which side of the toggle the frame is on; m_StoredBounds holds the bounds to restore
	 * when leaving the maximized state.
	 */
	boolean m_Maximized = false;
    Rectangle m_StoredBounds = new Rectangle();
    Rectangle m_MaxBounds = new Rectangle();

    public ResizableJFrame() {

        setUndecorated(true);
        setBackground(new Color(0,0,0,10));
        setMinimumSize(new Dimension(60,60));
        setTitle("Example Imaging Suite");

        m_Listener = new ResizeListener(this);

        // Registered toolkit-wide, so it receives mouse events from every window; ResizeListener
        // itself filters out events not meant for this frame.
        Toolkit.getDefaultToolkit().addAWTEventListener(m_Listener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        
        addComponentListener(new ComponentAdapter () {
            // Removing the listener when hidden keeps the toolkit from delivering events to it or
            // holding a reference to it.
            public void componentHidden(ComponentEvent ce) {
            	Toolkit.getDefaultToolkit().removeAWTEventListener(m_Listener);
            }

            public void componentResized(ComponentEvent ce) {
                setRShape();
            }

            public void componentShown(ComponentEvent ce) {
                setRShape();
            }

            // The rounded rectangle uses the current width and height with 8-pixel arcs, so it
            // must be recomputed whenever the size changes.
            private void setRShape() {
                Shape shape = new RoundRectangle2D.Float(0,
                                                         0,
                                                         ResizableJFrame.this.getWidth(),
                                                         ResizableJFrame.this.getHeight(),
                                                         8,
                                                         8);
                ResizableJFrame.this.setShape(shape);
            }
        });
    }
    
    public void setCursorComponents(Component[] c)
    {
    	m_Listener.m_CursorComponents = c;
    }
    
    public void toggleMaximizeFullScreen(boolean app_in_fullscreen_mode)
    {
        // null marks "no screen found"; if the frame's location lies on no screen, the method
        // changes nothing.
        m_MaxBounds = null;

        // Only the top-left corner decides which screen is used.
        Point p = getLocation(); 

    	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice g : gs)
        {
        	Rectangle r = g.getDefaultConfiguration().getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(g.getDefaultConfiguration());
            
            Window w = g.getFullScreenWindow();
            // Logs each device's full-screen window at error level; the result of the method does
            // not depend on it.
            RxLogWriter.LOG.error("W:" + w + ":" + ((w != null) ? w.getBounds() : "NULL"));
            
        	if (r.contains(p))
            {
            	// Example: a 1920x1080 screen at 0,0 with a 40-pixel bottom inset gives
            	// 0,0,1920,1040; in Mac full-screen mode it becomes y 22, height 1018.
            	m_MaxBounds = r;
            	m_MaxBounds.x += insets.left;
            	m_MaxBounds.y += insets.top;
            	m_MaxBounds.width -= insets.left;
            	m_MaxBounds.width -= insets.right;
            	m_MaxBounds.height -= insets.top;
            	m_MaxBounds.height -= insets.bottom;

            	// Leave room for the Mac OS menu bar
            	if (app_in_fullscreen_mode && UITools.isMac())
            	{
            		m_MaxBounds.height -= 22;
            		m_MaxBounds.y += 22;
            	}

            	break;
            }
        }

        if (m_MaxBounds != null)
        {
	        // The first call saves the current bounds and maximizes, the next restores them;
	        // moving or resizing by dragging does not change m_Maximized.
	        if (!m_Maximized) 
	        {
	            // Fills the existing rectangle instead of allocating a new one.
	            getBounds(m_StoredBounds);
	            setBounds(m_MaxBounds);
	            m_Maximized = true;
	        } 
	        else 
	        {
	            setBounds(m_StoredBounds);
	            m_Maximized = false;
	        }
        }
    }

}
