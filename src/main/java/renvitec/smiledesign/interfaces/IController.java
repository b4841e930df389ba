package renvitec.smiledesign.interfaces;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * Edits a smile design object with the mouse: it registers itself as mouse listener on the
 * image component, draws its handles over the image and tracks whether it changed anything.
 */
public interface IController extends MouseListener, MouseMotionListener
{
    /**
     * The modified flag records whether an edit changed the control. Callers clear it themselves.
     */
    public void setModified();

    public void clearModified();

    public boolean isModified();

    /**
     * Adds this controller as mouse and mouse motion listener on the component. unregister takes
     * it off again.
     */
    public void register(Component component);

    public void unregister();

    public boolean isHitted(Point2D p);

    public void draw(Graphics2D g2d, Rectangle bounds, double scale);

    public void setViewScale(double scale);
}
