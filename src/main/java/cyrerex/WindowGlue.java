/*
 * Keeps an undecorated, always-on-top, non-focusable JFrame laid exactly over a Swing panel, so
 * that content hosted in its own window appears to sit inside the panel. The constructor builds
 * and shows the frame and registers the glue as component, ancestor and hierarchy-bounds listener
 * on the panel. Each move, resize, show or hide of the panel or its ancestors is then forwarded to
 * setFrameLocation or setFrameVisible, which copy the panel's screen position and size onto the
 * frame. The constructor also adds a toolkit-wide mouse listener, which hands focus to the JavaFX
 * primary stage when a press lands inside the frame, and a window state listener on m_MainFrame,
 * which re-lays out and applies the full-screen offset. m_MainFrame must be set before any glue is
 * built, or the constructor throws a NullPointerException. Every glue joins the static m_Glues
 * list so the bulk methods can reach all of them.
 */
package cyrerex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import ralradex.tools.RxLogWriter;

public class WindowGlue implements ComponentListener, AncestorListener, HierarchyBoundsListener
{
	JFrame m_Frame;
    JPanel m_SourcePanel;
    /**
     * Top screen inset stored by onFullScreenChange while not in full-screen mode, and used
     * negated once full-screen mode is entered.
     */
    private int m_OffsetY;
    public static List<WindowGlue> m_Glues = Collections.synchronizedList(new LinkedList<WindowGlue>());
    /**
     * The mouse listener does nothing while this is null.
     */
    public static Object app;
	public static Window m_MainFrame;
	public static Stage m_PrimaryStage;

    public WindowGlue( JPanel sourcePanel, Component content )
    {
        m_SourcePanel = sourcePanel;

        // Uses the content's graphics configuration, so the frame opens on the same screen as the
        // content.
        m_Frame = new JFrame( content.getGraphicsConfiguration() );
        // A non-focusable window does not take keyboard focus away from the main window when
        // clicked.
        m_Frame.setFocusableWindowState( false );
        m_Frame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );

        m_Frame.setUndecorated( true );

        m_Frame.setAlwaysOnTop( true );
        m_Frame.setLayout( new BorderLayout() );
        if( content instanceof JComponent )
        {
            ((JComponent)content).setOpaque( false );
        }
        m_Frame.add( content, BorderLayout.CENTER );
        // The frame is shown at its packed size; the listeners registered below give it the
        // panel's position and size later.
        m_Frame.pack();
        m_Frame.setVisible( true );

        m_SourcePanel.addComponentListener( this );
        m_SourcePanel.addAncestorListener( this );
        m_SourcePanel.addHierarchyBoundsListener( this );

        m_Frame.getRootPane().putClientProperty( "Window.shadow", Boolean.FALSE );

        m_Glues.add(this);

        // Registered on the whole toolkit, so it sees mouse events from every window, and each
        // glue adds a listener of its own.
        m_SourcePanel.getToolkit().addAWTEventListener(new AWTEventListener()
        {
            @Override
            public void eventDispatched( AWTEvent event )
            {
                if(app == null) return;
                
                if( event.getID() == MouseEvent.MOUSE_PRESSED)
                {
                    MouseEvent me = (MouseEvent) event;
                    Component mouseComponent = me.getComponent();

                    // do not check Swing dialogs
                    boolean mustCheck = !(mouseComponent instanceof JDialog);
                    if(m_PrimaryStage != null && mustCheck &&
                        rootContains(m_Frame, mouseComponent))
                    {
                        RxLogWriter.LOG.debug("MousePressed on component " + mouseComponent);
                        if (!m_PrimaryStage.isFocused())
                        {
                            // Stage methods belong to the JavaFX application thread, so the focus
                            // request is queued there instead of being made from the Swing thread.
                            Platform.runLater(() -> {
                                RxLogWriter.LOG.debug("RomexisApp primary stage requestFocus called");
                                m_PrimaryStage.requestFocus();
                            });
                        }
                        else
                        {
                            RxLogWriter.LOG.debug("RomexisApp primary stage already has focus");
                        }
                    }
                }

            }
        }, AWTEvent.MOUSE_EVENT_MASK);

		m_MainFrame.addWindowStateListener((windowEvent) -> {
			RxLogWriter.LOG.debug("windowStateChanged " + windowEvent.getNewState());
			// Both maximized bits must be present; a state that holds only MAXIMIZED_HORIZ gives
			// false.
			final boolean isMaximized = (windowEvent.getNewState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH;
			SwingUtilities.invokeLater(() -> {
				m_SourcePanel.revalidate();
				m_Frame.revalidate();
				m_SourcePanel.repaint();
				m_Frame.repaint();
			});
			// Queued after the revalidate and repaint task, so the offset is applied once that
			// layout pass has run.
			SwingUtilities.invokeLater(() -> {
				onFullScreenChange(isMaximized);
			});

		});

    }

	/** Must be called on the swing EDT*/
	public void onFullScreenChange(boolean fullScreenState)
	{
		if (!m_SourcePanel.isShowing()) return;

		// re-apply the panel's current location
		Point p = m_SourcePanel.getLocation();
		m_SourcePanel.setLocation(p);
		int yOffset = getYOffset(m_SourcePanel);

		// With a top inset of 25, a normal window puts the frame 25 pixels below the panel's
		// screen position and stores 25; full-screen mode then places it 25 pixels above.
		if (fullScreenState)
		{
			setFrameLocation(m_SourcePanel, m_Frame, -m_OffsetY);
		} else
		{
			m_OffsetY = yOffset;
			setFrameLocation(m_SourcePanel, m_Frame, m_OffsetY);
		}
	}

    /**
     * Returns the first registered frame that is both showing and always on top, or null when none
     * qualifies.
     */
    public static JFrame getAlwaysOnTopFrame()
    {
       for (WindowGlue wg : m_Glues)
       {
           if(wg.getJFrame().isShowing() && wg.getJFrame().isAlwaysOnTop()) return wg.getJFrame();

       }
       return null;
    }

    @Override
    public void componentResized( ComponentEvent e )
    {
        // Not guarded by isShowing here, because setFrameLocation returns early for a panel that
        // is not showing.
        setFrameLocation( m_SourcePanel, m_Frame );
    }

    @Override
    public void componentMoved( ComponentEvent e )
    {
        if( m_SourcePanel.isShowing() )
        {
            setFrameLocation( m_SourcePanel, m_Frame );
        }
    }

    @Override
    public void componentShown( ComponentEvent e )
    {
		setFrameVisible(true);
        setFrameLocation( m_SourcePanel, m_Frame );
    }

    @Override
    public void componentHidden( ComponentEvent e )
    {
		setFrameVisible(false);
		RxLogWriter.LOG.debug("WindowGlue:componentHidden:m_Frame:" + m_Frame.getSize() + ":m_SourcePanel:" + m_SourcePanel.getSize());
    }

    /**
     * Hiding also clears always-on-top, and showing sets it again, so a bulk always-on-top change
     * is overridden the next time the frame is shown.
     */
    private void setFrameVisible(boolean isVisible)
	{

			if (isVisible)
			{
				// set always on top false, show it, set always on top true
				m_Frame.setAlwaysOnTop(false);
				m_Frame.setVisible(true);
				m_Frame.setAlwaysOnTop(true);
			}
			else
			{
				m_Frame.setAlwaysOnTop(false);
				m_Frame.setVisible(false);
			}

	}

    @Override
    public void ancestorAdded( AncestorEvent event )
    {
		setFrameVisible(true);
        if( m_SourcePanel.isShowing() )
        {
            setFrameLocation( m_SourcePanel, m_Frame );
        }
    }

    @Override
    public void ancestorRemoved( AncestorEvent event )
    {
		setFrameVisible(false);
        if( m_SourcePanel.isShowing() )
            setFrameLocation( m_SourcePanel, m_Frame );
    }

    @Override
    public void ancestorMoved( AncestorEvent event )
    {
        if( m_SourcePanel.isShowing() )
            setFrameLocation( m_SourcePanel, m_Frame );
        else
        {
           RxLogWriter.LOG.debug( "WindowGlue:ancestorMoved:m_Panel is not showing, can't move" );
        }
    }

    /**
     * Hierarchy-bounds variant, told apart from the AncestorListener method of the same name only
     * by its parameter type.
     */
    @Override
    public void ancestorMoved( HierarchyEvent e )
    {

        if( m_SourcePanel.isShowing() )
            setFrameLocation( m_SourcePanel, m_Frame );

    }


    @Override
    public void ancestorResized( HierarchyEvent e )
    {

        if( m_SourcePanel.isShowing() )
            setFrameLocation( m_SourcePanel, m_Frame );

    }

    private void setFrameLocation( JPanel fromPanel, JFrame toFrame )
    {
        setFrameLocation( fromPanel, toFrame, 0 );
    }

    /**
     * Runs only on the Swing event thread and reschedules itself there otherwise. For example, a
     * panel at screen (100, 200) with offsetY 25 puts the frame at (100, 225) at the panel's size.
     * Location and size are set only when they differ, which avoids needless native window moves.
     */
    private void setFrameLocation( JPanel fromPanel, JFrame toFrame, int offsetY )
    {
        if( !SwingUtilities.isEventDispatchThread() )
        {
           SwingUtilities.invokeLater( () -> setFrameLocation( fromPanel, toFrame, offsetY ) );
           return;
        }

        if( !fromPanel.isShowing() )
        {
            return;
        }

		Point p = null;

		try
		{
			// Throws when the panel has stopped showing between the isShowing check and this call;
			// the method then returns without moving the frame.
			p = fromPanel.getLocationOnScreen();
		}
		catch (IllegalComponentStateException e)
		{
			RxLogWriter.LOG.debug("WindowGlue.setFrameLocation: fromPanel.getLocationOnScreen threw an exception");
		}

		if( p == null ) return;
        p.y += offsetY;
        synchronized( toFrame )
        {
            Point oldP = toFrame.getLocation();
            if( oldP.x != p.x || oldP.y != p.y )
                toFrame.setLocation( p );
            Dimension oldD = toFrame.getSize();
            Dimension newD = fromPanel.getSize();
            if( !oldD.equals( newD ) )
                toFrame.setSize( fromPanel.getSize() );
        }

    }

	/**
	 * Returns the top inset of the screen holding the component, which is 0 when that edge has no
	 * reserved area.
	 */
	public static int getYOffset(Component frame)
	{
	    synchronized (frame)
        {
            GraphicsConfiguration config = frame.getGraphicsConfiguration();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);

            if (insets.top != 0)
            {
                RxLogWriter.LOG.debug("getMaxWindowBounds: insets.top is not 0: " + insets.top);
            }
            return insets.top;
        }
	}

    public JFrame getJFrame()
    {
        return m_Frame;
    }

    /** Runs on the swing EDT, rescheduling itself there when called from another thread*/
    public static void setAllWindowGlueFramesAlwaysOnTopOnSwingEDT(boolean alwaysOnTop)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> setAllWindowGlueFramesAlwaysOnTopOnSwingEDT(alwaysOnTop));
            return;
        }

        m_Glues.forEach(windowGlue -> windowGlue.getJFrame().setAlwaysOnTop(alwaysOnTop));
    }

    public static void setAllWindowGlueFramesFullscreen(boolean fullScreen)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> setAllWindowGlueFramesFullscreen(fullScreen));
            return;
        }
        m_Glues.forEach(windowGlue -> windowGlue.onFullScreenChange(fullScreen));

    } 

    /**
     * Walks the parent chain recursively. It returns true at the first ancestor whose parent is
     * root, and false at the top of the chain or when a JDialog parent is met. A button in the
     * frame's content pane climbs through the panels to the JRootPane, whose parent is the frame,
     * so it gives true. The frame itself gives false, since it is never its own parent.
     */
    private static boolean rootContains(JFrame root, Component component)
    {
        if (component.getParent() == null)
        {
            return false;
        }

        if(component.getParent() instanceof JDialog)
        {
            // do not check the dialog or its children
            return false;
        }

		if (component.getParent() == root)
		{
			return true;
		} else {
			return rootContains(root, component.getParent());
		}
	}
}
