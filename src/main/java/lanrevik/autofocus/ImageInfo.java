/*
 * Serializable image dimensions, pixels-per-millimetre scale and raw bytes, empty by default.
 */
package lanrevik.autofocus;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	private static final long serialVersionUID = -2982208780238805894L;
	public double pixelsPerMm = 0;
	public int width=0, height=0;
	public byte[] data=new byte[0];
}
