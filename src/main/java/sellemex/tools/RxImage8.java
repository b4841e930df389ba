package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Direct access to the pixels of an 8 bit image: its backing byte array (writes reach the
 * image), size and row stride.
 */
public class RxImage8 extends RxImage
{
    public byte[] arrImage;

    public RxImage8(BufferedImage image)
    {
        super(image);
        // DataBufferByte.getData returns the backing array itself, so writes change the image
        // pixels.
        arrImage = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }
}
