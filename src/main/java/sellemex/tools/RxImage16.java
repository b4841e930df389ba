package sellemex.tools;

import java.awt.image.BufferedImage;

/**
 * Direct access to the pixels of a 16 bit image: its backing short array (writes reach the
 * image), size and row stride.
 */
public class RxImage16 extends RxImage
{
    public short[] arrImage;

    public RxImage16(BufferedImage image)
    {
        super(image);
        // Read once here, after super, from the image passed in.
        arrImage = ImageTools.getArray16(image);
    }
}
