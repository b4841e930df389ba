/*
 * Combines many paint listeners into one: listeners are grouped by an integer z-order, and each
 * paint or scale call is passed to every group in ascending z-order, in insertion order within a
 * group. Registering and unregistering change the map while holding m_Sync.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

public class ImageControlPaintListener implements IImageControlPaintListener
{
		private final Object m_Sync = new Object();
		/**
		 * TreeMap keeps the keys ascending, so listeners with a lower z-order are called first.
		 */
		private SortedMap<Integer, ArrayList<IImageControlPaintListener> > m_PaintListeners = new TreeMap<Integer, ArrayList<IImageControlPaintListener> >();

		public void registerPaintListener(IImageControlPaintListener listener)
		{
			// Registers at z-order 0.
			registerPaintListener(listener, 0);
		}

		/**
		 * Null is ignored, and a listener already in this z-order's list is not added again. The
		 * same listener can still sit at several z-orders; register(L,0) plus register(L,5) makes
		 * it run twice per paint.
		 */
		public void registerPaintListener(IImageControlPaintListener listener, int zorder)
		{
			if (listener == null){ return; }
			synchronized (m_Sync)
			{
				Integer key = new Integer(zorder);
				if (m_PaintListeners.containsKey(key) == false)
				{
					m_PaintListeners.put(key, new ArrayList<IImageControlPaintListener>());
					m_PaintListeners.get(key).add(listener);
				}
				else
				{
					if (m_PaintListeners.get(key).contains(listener) == false)
					{
						m_PaintListeners.get(key).add(listener);
					}
				}
			}
		}

		/**
		 * Takes the listener out of every z-order and drops groups left empty, so the map only
		 * holds orders that still have listeners.
		 */
		public void unregisterPaintListener(IImageControlPaintListener listener)
		{
			if (listener == null){ return; }
			synchronized (m_Sync)
			{
				Iterator it = m_PaintListeners.entrySet().iterator();
				while (it.hasNext())
				{
				    Map.Entry<Integer, ArrayList<IImageControlPaintListener> > entry = (Map.Entry<Integer, ArrayList<IImageControlPaintListener> >)it.next();
					if (entry.getValue().contains(listener))
					{
						entry.getValue().remove(listener);
					}

					if (entry.getValue().size() == 0)
					{
						// Removing through the iterator is what lets the entry go while the map is
						// being walked.
						it.remove();
					}
				}
			}
		}

		@Override
		public void imageContolPaint(ImageControlPaintData data)
		{
			try
			{
				// Walks groups from the lowest z-order up. An exception from any listener skips
				// every listener after it for this paint, and is only logged.
				for (Integer key : m_PaintListeners.keySet())
				{
					for (IImageControlPaintListener l : m_PaintListeners.get(key))
					{
                        if (l == null){new RuntimeException("imageContolPaint null listener");}
						if (l != null)
                        {
                            l.imageContolPaint(data);
                        }
					}
				}
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.debug(e);
			}
		}
	
		/**
		 * Passes the new scale on in the same order and with the same stop-on-exception behaviour
		 * as painting.
		 */
		public void imageContolScale(double scale)
		{
			try
			{
				for (Integer key : m_PaintListeners.keySet())
				{
					for (IImageControlPaintListener l : m_PaintListeners.get(key))
					{
                        if (l == null){new RuntimeException("imageContolPaint null listener");}
						if (l != null)
                        {
                            l.imageContolScale(scale);
                        }
					}
				}
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.debug(e);
			}
			
		}
}
