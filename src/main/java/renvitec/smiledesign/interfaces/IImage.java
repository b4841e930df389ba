/*
 * Contract for a placeable image layer: position offsets, scale, and a rotation angle with its own
 * rotation point, plus the backing BufferedImage, an id and a type code.
 */
package renvitec.smiledesign.interfaces;

import java.awt.image.BufferedImage;

public interface IImage
{
    /**
     * Values for getType and setType.
     */
    public static final int TYPE_FACE = 0;
    public static final int TYPE_INTRA = 1;

    double getOffsetX();
    double getOffsetY();

    void setOffsetX(double toDouble);
    void setOffsetY(double toDouble);

    double getRotationAngle();

    public void setRotationAngle(double angle);

    double getScale();

    void setScale(double toDouble);

    double getRotationPointX();
    double getRotationPointY();

    void setRotationPoint(double x, double y);

    BufferedImage getImage();

    public int getType();

    public void setType(int type);

    public void cleanup();

    public String getId();
}
