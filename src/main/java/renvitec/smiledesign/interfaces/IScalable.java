package renvitec.smiledesign.interfaces;

/**
 * An object the rotate, scale and align controllers move: images, shells and teeth.
 */
public interface IScalable
{
    /**
     * Together these four move an image, shell or tooth.
     */
    public void scalableScale(double scale);

    public void scalableRotate(double angle);

    /**
     * Rotates about (x, y) rather than about the point the other overload uses.
     */
    public void scalableRotate(double angle, double x, double y);

    public void scalableTranslate(double dx, double dy);
}
