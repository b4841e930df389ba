/*
 * Sits between an image control and two delegates: paint and scale calls go to an
 * ImageControlPaintListener, and the image view and mouse events go to an
 * ImageControlMouseListener. Each external listener registered here is forwarded to the matching
 * delegate and also recorded locally. Mouse listeners are kept in two synchronized lists, and
 * paint listeners in a map from z-order to lists. unregisterAll uses these records to take every
 * listener back off the delegates, while single unregister calls remove a listener from both the
 * delegate and the record.
 */
package belsatec.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.tools.ImageView;

public class ImageControlHandler 
{
    private ImageControlPaintListener m_PaintListener;
    private ImageControlMouseListener m_MouseListener;    
    /**
     * Records of mouse and motion listeners forwarded to m_MouseListener; unregisterAll is the
     * only reader.
     */
    private List<MouseMotionListener> m_MouseMotionListenerList = Collections.synchronizedList(new ArrayList<MouseMotionListener>());	
    private List<MouseListener> m_MouseListenerList = Collections.synchronizedList(new ArrayList<MouseListener>());
    
    /**
     * Paint listeners recorded per z-order, with keys in ascending order. A key is dropped once
     * its list empties, and one listener can sit under several keys.
     */
    private SortedMap<Integer, ArrayList<IImageControlPaintListener>> m_PaintListeners = new TreeMap<Integer, ArrayList<IImageControlPaintListener>>();
    
    /**
     * Both delegates exist from construction. m_MouseListener is never reassigned, while the paint
     * listener can be replaced or set to null through setPaintListener.
     */
    public ImageControlHandler()
    {
        setPaintListener(new ImageControlPaintListener());        
        m_MouseListener = new ImageControlMouseListener();        
    }

    public void setImageView(ImageView imageView)
    {        
        m_MouseListener.setImageView(imageView);
    }

    /**
     * Paint and scale calls are skipped while no paint listener is set.
     */
    public void imageContolPaint(IImageControlPaintListener.ImageControlPaintData data)
    {
        ImageControlPaintListener paintListener = getPaintListener();
        
        if(paintListener != null)        
            paintListener.imageContolPaint(data);
    }

    public void setImageVewScale(double scaleFactor)
    {   
        ImageControlPaintListener paintListener = getPaintListener();
        
        if(paintListener != null)        
            paintListener.imageContolScale(scaleFactor);        
    }

    /**
     * Forwarded first, then recorded. Registering the same listener twice records it twice, and
     * each unregister call removes one of those records.
     */
    public void registerExternalMouseListener(MouseListener aListener)
    {
        m_MouseListener.registerExternalMouseListener(aListener);   
        
    	m_MouseListenerList.add(aListener);    
    }
    
    public void registerExternalMouseListener(MouseMotionListener aListener)
    {
        m_MouseListener.registerExternalMouseListener(aListener);   
        
    	m_MouseMotionListenerList.add(aListener);
    }

    public void unregisterExternalMouseListener(MouseListener listener)
    {
        m_MouseListener.unregisterExternalMouseListener(listener);   
        
    	m_MouseListenerList.remove(listener);    
    }
    
    public void unregisterExternalMouseListener(MouseMotionListener listener)
  {
      m_MouseListener.unregisterExternalMouseListener(listener);   
      
      m_MouseMotionListenerList.remove(listener);    
  }
    
    /**
     * Registration needs a paint listener: with none set, the call is neither forwarded nor
     * recorded. The delegate gets every call, but the record holds a listener at most once per
     * z-order. Registering L at 5 twice stores one entry under 5, while L at 5 and at 10 stores it
     * under both.
     */
    public void registerPaintListener(IImageControlPaintListener listener, final int aZOrder)
    {
        ImageControlPaintListener paintListener = getPaintListener();
        
        if(paintListener != null)
        {
            paintListener.registerPaintListener(listener, aZOrder);
                       
            Integer key = new Integer(aZOrder);
            
            if(!m_PaintListeners.containsKey(key))
            {            
                m_PaintListeners.put(key, new ArrayList<IImageControlPaintListener>());
                m_PaintListeners.get(key).add(listener);
            }
            else
            {
                if(!m_PaintListeners.get(key).contains(listener))
                {                
                    m_PaintListeners.get(key).add(listener);
                }
            }            
        }
    }

    /**
     * With no paint listener set, the local record is left unchanged as well.
     */
    public void unregisterPaintListener(IImageControlPaintListener listener)
    {
        ImageControlPaintListener paintListener = getPaintListener();
        
        if(paintListener != null)
        {
            paintListener.unregisterPaintListener(listener);
            
            removePaintListener(listener);
        }
    }
    
    public void processMouseEvent(MouseEvent e)
    {
        m_MouseListener.processMouseEvent(e);
    }

    /**
     * Removes the listener from every z-order list and drops any key whose list becomes empty.
     * Removing through the entry-set iterator keeps the loop valid while the map shrinks.
     */
    private void removePaintListener(IImageControlPaintListener aListener)
    {
        Iterator<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> it = m_PaintListeners.entrySet().iterator();
       
        while(it.hasNext())
        {
            Map.Entry<Integer, ArrayList<IImageControlPaintListener>> entry = it.next();
            
            if(entry.getValue().contains(aListener))
                entry.getValue().remove(aListener);   
           
            if(entry.getValue().size() == 0)
                it.remove();
        }        
    }
    
    /**
     * Holds this object's lock for the whole sweep. Each recorded mouse and motion listener is
     * unregistered from the mouse delegate, and each recorded paint listener from whichever paint
     * listener is set now; with none set, the paint records are just dropped. All three records
     * are cleared at the end, so a second call finds nothing to do.
     */
    public void unregisterAll()
    {
        synchronized (this) 
        {
            Iterator<MouseListener> mouseListenerIterator = m_MouseListenerList.iterator();
            
            while(mouseListenerIterator.hasNext())
            {
                MouseListener l = mouseListenerIterator.next();
                
                m_MouseListener.unregisterExternalMouseListener(l);
            }
            
            Iterator<MouseMotionListener> mouseMotionListenerIterator = m_MouseMotionListenerList.iterator();
            
            while(mouseMotionListenerIterator.hasNext())
            {
                MouseMotionListener l = mouseMotionListenerIterator.next();
                
                m_MouseListener.unregisterExternalMouseListener(l);
            }
            
            ImageControlPaintListener paintListener = getPaintListener();        
            
            if(paintListener != null)
            {
                Iterator<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> paintListenerIterator = m_PaintListeners.entrySet().iterator();
                
                while(paintListenerIterator.hasNext())
                {
                    Map.Entry<Integer, ArrayList<IImageControlPaintListener>> entry = paintListenerIterator.next();
                    
                    Iterator<IImageControlPaintListener> it = entry.getValue().iterator();
                    
                    while(it.hasNext())
                    {
                        IImageControlPaintListener l = it.next();
                        
                        paintListener.unregisterPaintListener(l);
                    }                                    
                }
            }
            
            m_MouseListenerList.clear();
            m_MouseMotionListenerList.clear();
            m_PaintListeners.clear();
        }
    }

    public ImageControlPaintListener getPaintListener() {
        return m_PaintListener;
    }

    /**
     * Replacing the paint listener does not carry recorded registrations over; later unregister
     * calls go to the new listener.
     */
    public void setPaintListener(ImageControlPaintListener paintListener) {
        m_PaintListener = paintListener;
    }

}
