/*
 * Contract for a scalable design workspace with a rotation angle, scale, width, height, a caliber
 * value and a parent project. It holds an indexed list of images with one selected image and a
 * thumbnail per image, a list of controls with a selected index, a smile area, and two teeth
 * holders, the second reached through getTeethHolderIntra.
 */
package renvitec.smiledesign.interfaces;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;

public interface IShell extends IScalable
{
    public double getRotateAngle();

    public void setRotateAngle(double angle);

    public double getScale();

    public void setScale(double scale);

    public void setWidth(double width);

    public double getWidth();
    public void setHeight(double height);

    public double getHeight();
        /**
         * Returns Object although setParent accepts only an IProject, so a caller needing the
         * project must cast the result.
         */
        public Object getParent();

    public void setParent(IProject projectBase);

    public void setCaliber(double caliber);

    public double getCaliber();

    public void addImage(IImage base);

    IImage getSelectedImage();

    void setSelectedImage(IImage v);

    int getImageCount();

    public BufferedImage getSelectedImageThumb();

    public String getId();

    public ArrayList<IControl> getControls();
    public int getSelectedIndex();
    public void addControls(IControl control);

    public SmileArea getSmileArea();

    public TeethHolder getTeethHolder();

    public void removeControl(IControl teeth);

    public IImage getImage(int i);

    public BufferedImage getImageThumb(IImage img);

    public void cleanup();

    public TeethHolder getTeethHolderIntra();

    public int getImageThumbsCount();
}
