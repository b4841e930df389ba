package cyrerex;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decoder of PNG pictures for the icons of ImageFactory.
 */
public class PNGDecoder {

    private final InputStream m_Stream;

    /**
     * @param stream the PNG data; it is read by decode and left open
     */
    public PNGDecoder(InputStream stream) {
        m_Stream = stream;
    }

    /**
     * @return the picture
     * @throws IOException when the data is no readable PNG
     */
    public BufferedImage decode() throws IOException {
        // ImageIO.read returns null when no reader recognises the data; this is turned into an
        // exception so the result is never null.
        BufferedImage image = ImageIO.read(m_Stream);
        if (image == null) {
            throw new IOException("PNGDecoder: no PNG picture");
        }
        return image;
    }
}
