package renvitec.smiledesign.interfaces;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A smile design object drawn over the image (tooth, teeth holder, smile area, intraoral
 * overlay). It lives in an IControlsHolder, is edited by the controllers it hands out and
 * can be moved, scaled and rotated.
 */
public interface IControl
{
    public void draw(Graphics2D g2d, Rectangle bounds, double scale);

    public void setTransparency(int value);

    public void setSimTemp(int value);

    public void setSimTransparency(int value);

    public void setControlsHolder(IControlsHolder value);

    public IControlsHolder getControlsHolder();

    public boolean isVisible();

    public void setVisible(boolean value);

    public boolean isSelected();

    public void setSelected(boolean value);

    public boolean isHitted(Point2D p);

    public boolean remove();

    public void move(double dx, double dy);

    public void scale(double val);

    public void rotate(double alpha);

    public void rotate(double cosa, double sina);

    /**
     * Of the three rotate overloads, only this one names the point to rotate about.
     */
    public void rotate(double cosa, double sina, Point2D rotationPoint);

    public Point2D getLocation();

    public void setLocation(Point2D point);

    /**
     * Returns the controllers that edit this control, for the given image component.
     */
    public IController[] Controllers(Component component);

    public Shape getShape();

    /**
     * The spelling of setContoller and getContoller is part of the interface, so implementers must
     * match it.
     */
    public void setContoller(IController controller);

    public IController getContoller();

    public void cleanup();

    public void setViewScale(double scale);
}
