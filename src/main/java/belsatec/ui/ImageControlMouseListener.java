/*
 * Listens for mouse and motion events on one component, normally the parent of an ImageView. It
 * rewrites each event's x/y from component coordinates into image coordinates using the view's
 * offset and zoom factor. It then forwards the rewritten event to every externally registered
 * listener. Both listener lists are changed and walked while holding m_Sync. setImageView should
 * be called before events arrive, because until a view is set, events are forwarded unconverted.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;

public class ImageControlMouseListener implements MouseListener, MouseMotionListener
{
	private ImageView view;
	/**
	 * Attaching, dispatching and registering all hold this lock, and dispatch keeps holding it
	 * while external listeners run, so a slow listener delays registration calls from other
	 * threads.
	 */
	private final Object  m_Sync = new Object();
	private List<MouseListener> m_MouseListenerList = Collections.synchronizedList(new ArrayList<MouseListener>());
	private List<MouseMotionListener> m_MouseMotionListenerList = Collections.synchronizedList(new ArrayList<MouseMotionListener>());

	public  ImageControlMouseListener() {}

	/**
	 * Attaches to the view's parent rather than to the view itself. A null view does not detach
	 * anything, and it makes toView pass events through unchanged.
	 */
	public void setImageView(ImageView imageView)
	{
		view = imageView;
		if (view != null)
		{
			setComponent(view.getParent());
		}
	}

	public void setComponent(Component component)
	{
		synchronized (m_Sync)
		{
			if (component == null)
				return;
			try
			{
				// Removing before adding keeps exactly one registration when the same component is
				// set twice; without it every event would arrive twice.
				component.removeMouseListener(this);
				component.removeMouseMotionListener(this);
				component.addMouseMotionListener(this);
				component.addMouseListener(this);
			}
			catch (Exception e)
			{
				// Failures while attaching are only logged at debug level, so the caller is not
				// told whether attaching worked.
				RxLogWriter.LOG.debug(e);
			}
		}
	}

	/**
	 * Converts with image = (component - offset) / zoom and truncates toward zero. Example: offset
	 * (10,20), zoom 2.0, event at (110,60) gives (50,20); x=9 gives -0.5, which truncates to 0.
	 */
	public MouseEvent toView(MouseEvent e)
	{
		if (view == null)
		{
			RxLogWriter.LOG.debug("ImageControlMouseListener::toView2() - view is null");
			return e;
		}

		double x=e.getX();
		double y=e.getY();

		double scale = view.getZoomFactor();
		Point offset = view.getOffset();
		int viewX = (int) ((x-(double) offset.x)/scale);
		int viewY = (int) ((y-(double) offset.y)/scale);
		// Screen coordinates are copied unchanged, so only the component-relative point is
		// rescaled; id, time, modifiers, click count, popup flag and button are also carried over.
		double x2=e.getXOnScreen();
		double y2=e.getYOnScreen();
		int xOnScreen = (int) x2;
		int yOnScreen = (int) y2;
		MouseEvent viewEvent = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), viewX, viewY, xOnScreen, yOnScreen, e.getClickCount(), e.isPopupTrigger(), e.getButton());

		return viewEvent;
	}

	public void mouseDragged(MouseEvent e)
	{
		// Iteration runs over a copy, so a listener may register or unregister from within its
		// callback.
		synchronized (m_Sync)
		{
			try
			{
				// The event is converted once and the same instance goes to every listener, so a
				// listener that changes it (e.g. translatePoint) changes what later listeners see.
				MouseEvent viewEvent = toView(e);
				Iterator<MouseMotionListener> i = new ArrayList<MouseMotionListener>(m_MouseMotionListenerList).iterator();
				while (i.hasNext())
				{
					MouseMotionListener ml = i.next();
					if (ml != null)
					{
						ml.mouseDragged(viewEvent);
					}
				}
			}
			catch (Exception ex)
			{
				// An exception from one listener stops delivery of this event to the listeners
				// after it, and is only logged.
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	/**
	 * Same pattern as mouseDragged, for plain moves.
	 */
	public void mouseMoved(MouseEvent e)
	{
		synchronized (m_Sync)
		{
			try
			{
				MouseEvent viewEvent = toView(e);
				Iterator<MouseMotionListener> i = new ArrayList<MouseMotionListener>(m_MouseMotionListenerList).iterator();
				while (i.hasNext())
				{
					MouseMotionListener ml = i.next();
					if (ml != null)
					{
						ml.mouseMoved(viewEvent);
					}
				}
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	/**
	 * This and the four handlers below repeat the convert-then-fan-out pattern over the button and
	 * enter/exit listener list.
	 */
	public void mouseClicked(MouseEvent e)
	{
		synchronized (m_Sync)
		{
			try
			{
				MouseEvent viewEvent = toView(e);
				Iterator<MouseListener> i = new ArrayList<MouseListener>(m_MouseListenerList).iterator();
				while (i.hasNext())
				{
					MouseListener ml = i.next();
					if (ml != null)
					{
						ml.mouseClicked(viewEvent);
					}
				}
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	public void mousePressed(MouseEvent e)
	{
		synchronized (m_Sync)
		{
			try
			{
				MouseEvent viewEvent = toView(e);
				Iterator<MouseListener> i = new ArrayList<MouseListener>(m_MouseListenerList).iterator();
				while (i.hasNext())
				{
					MouseListener ml = i.next();
					if (ml != null)
					{
						ml.mousePressed(viewEvent);
					}
				}
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		synchronized (m_Sync)
		{
			try
			{
				MouseEvent viewEvent = toView(e);
				Iterator<MouseListener> i = new ArrayList<MouseListener>(m_MouseListenerList).iterator();
				while (i.hasNext())
				{
					MouseListener ml = i.next();
					if (ml != null)
					{
						ml.mouseReleased(viewEvent);
					}
				}
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	public void mouseEntered(MouseEvent e)
	{
		synchronized (m_Sync)
		{
			try
			{
				MouseEvent viewEvent = toView(e);
				Iterator<MouseListener> i = new ArrayList<MouseListener>(m_MouseListenerList).iterator();
				while (i.hasNext())
				{
					MouseListener ml = i.next();
					if (ml != null)
					{
						ml.mouseEntered(viewEvent);
					}
				}
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	public void mouseExited(MouseEvent e)
	{
		synchronized (m_Sync)
		{
			try
			{
				MouseEvent viewEvent = toView(e);
				Iterator<MouseListener> i = new ArrayList<MouseListener>(m_MouseListenerList).iterator();
				while (i.hasNext())
				{
					MouseListener ml = i.next();
					if (ml != null)
					{
						ml.mouseExited(viewEvent);
					}
				}
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	/**
	 * Removes every entry equal to the listener and then appends it, so registering again moves it
	 * to the end of the dispatch order and never leaves a duplicate. Example: [A,B] plus
	 * register(A) gives [B,A].
	 */
	public void registerExternalMouseListener(MouseListener listener)
	{
		synchronized (m_Sync)
		{
			try
			{
				java.util.List<MouseListener> toDelete = new ArrayList<MouseListener>();

				for (MouseListener l : m_MouseListenerList)
				{
					if (l.equals(listener))
					{
						toDelete.add(l);
					}
				}

				for (MouseListener l : toDelete)
				{
					m_MouseListenerList.remove(l);
				}
				toDelete.clear();

				if (m_MouseListenerList.contains(listener) == false)
				{
					m_MouseListenerList.add(listener);
				}

			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	/**
	 * Motion-listener counterpart of the method above, with the same move-to-end behaviour.
	 */
	public void registerExternalMouseListener(MouseMotionListener listener)
	{
		synchronized (m_Sync)
		{
			try
			{
				java.util.List<MouseMotionListener> toDelete = new ArrayList<MouseMotionListener>();

				for (MouseMotionListener l : m_MouseMotionListenerList)
				{
					if (l.equals(listener))
					{
						toDelete.add(l);
					}
				}

				for (MouseMotionListener l : toDelete)
				{
					m_MouseMotionListenerList.remove(l);
				}
				toDelete.clear();

				if (m_MouseMotionListenerList.contains(listener) == false)
				{
					m_MouseMotionListenerList.add(listener);
				}
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.debug(ex);
			}
		}
	}

	/**
	 * Removes a single equal entry, which is enough because registration never keeps duplicates.
	 */
	public void unregisterExternalMouseListener(MouseListener listener)
	{
		synchronized (m_Sync)
		{
			m_MouseListenerList.remove(listener);
		}
	}

	public void unregisterExternalMouseListener(MouseMotionListener listener)
	{
		synchronized (m_Sync)
		{
			m_MouseMotionListenerList.remove(listener);
		}
	}

	/**
	 * Sends the event through this object's own handlers, so it is converted and fanned out as if
	 * AWT had delivered it. Moved, dragged and wheel ids match no case and are dropped.
	 */
	public void processMouseEvent(MouseEvent e)
	{
		MouseListener listener = this;
		if (listener != null)
		{
			int id = e.getID();
			switch(id)
			{
				case MouseEvent.MOUSE_CLICKED:
					listener.mouseClicked(e);
					break;
				case MouseEvent.MOUSE_PRESSED:
					listener.mousePressed(e);
					break;
				case MouseEvent.MOUSE_RELEASED:
					listener.mouseReleased(e);
					break;
				case MouseEvent.MOUSE_ENTERED:
					listener.mouseEntered(e);
					break;
				case MouseEvent.MOUSE_EXITED:
					listener.mouseExited(e);
					break;
			}
		}
	}
}
