package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.sun.media.jai.codec.SeekableStream;

/**
 * Stand-in for the JAI operation factory of Java Advanced Imaging (not served by any registry).
 * Only the two operations the project uses: "fileload" (a file name) and "stream" (a
 * SeekableStream), both decoded with javax.imageio underneath (with the TIFF, BMP ... readers of
 * jai-imageio-core on the class path). An image that cannot be decoded raises an exception, as
 * JAI does.
 */
public final class JAI {

	private JAI() {
	}

	/**
	 * Only fileload and stream are handled, and every other name throws here, while JAI registers
	 * many more operations.
	 */
	public static PlanarImage create(String operation, Object source) {
		try {
			BufferedImage image;
			if ("fileload".equalsIgnoreCase(operation)) {
				image = ImageIO.read(new File(String.valueOf(source)));
			} else if ("stream".equalsIgnoreCase(operation)) {
				InputStream in = (InputStream) source;
				if (source instanceof SeekableStream) {
					((SeekableStream) source).seek(0);
				}
				image = ImageIO.read(in instanceof SeekableStream ? in : new ByteArrayInputStream(in.readAllBytes()));
			} else {
				throw new IllegalArgumentException("JAI stand-in: unsupported operation " + operation);
			}
			if (image == null) {
				throw new IllegalArgumentException("JAI stand-in: no decoder for the " + operation + " source");
			}
			return new PlanarImage(image);
		} catch (IOException e) {
			throw new RuntimeException("JAI stand-in: " + e.getMessage(), e);
		}
	}
}
