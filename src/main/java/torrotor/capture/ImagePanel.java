/*
 * Swing panel that paints one image at its top-left corner. setImage(Image) resizes the panel to
 * fit the image. The pixel-array setters wrap raw grey-byte, 16-bit grey or packed RGB data in a
 * BufferedImage. That image is letterboxed onto black in a new image the size of the panel, less
 * 15 px of height. scaleImage stretches 16-bit samples in place before display.
 */
package torrotor.capture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

public class ImagePanel extends JPanel
{
	private static final long serialVersionUID = 7338689844259428643L;
	private Image img;
	private int scale = 1;

	public ImagePanel()
	{
	}

	public void setImage(Image image)
	{
		img = image;

		// img must not be null. Size, preferred, minimum and maximum sizes are all pinned to the
		// image dimensions.
		Dimension size = new Dimension(img.getWidth(null), img
				.getHeight(null));
		setSize(size);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		repaint();
	}

	private void setImage(BufferedImage bimg, int width, int height)
	{
		// The panel must already have a size: for example, 400x315 gives a 400x300 canvas.
		int cw = this.getWidth();
		int ch = this.getHeight() - 15;
		BufferedImage cur = new BufferedImage(cw, ch, bimg.getType());
		Graphics2D g2 = cur.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		double xoff = 0.0, yoff = 0.0;
		double neww = cw, newh = ch;

		// The image's own orientation picks the side to fit. A 600x800 image on a 400x300 canvas
		// uses ratio 0.375, giving a width of 225 and xoff 87.5. The image is drawn from 87 to
		// 312.
		if (width > height)
		{
			double ratio = (double) cw / (double) width;
			newh = ratio * height;
			if (newh < ch)
				yoff = (ch - newh) / 2.0;
		}
		else
		{
			double ratio = (double) ch / (double) height;
			neww = ratio * width;
			if (neww < cw)
				xoff = (cw - neww) / 2.0;
		}

		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, cw, ch);

		g2.drawImage(bimg, (int)xoff, (int)yoff, (int) (neww + xoff), (int) (newh + yoff), 
						1, 1, width - 2, height - 2, null);

		g2.dispose();
		img = cur;
		repaint();
	}

	public void setImage(byte[] image, int width, int height)
	{
		BufferedImage bimg = new BufferedImage(width, height,
				BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = bimg.getRaster();
		DataBuffer buffer = raster.getDataBuffer();
		byte[] arr = ((DataBufferByte) buffer).getData();
		// The input must hold at least width*height elements.
		System.arraycopy(image, 0, arr, 0, width * height);
		setImage(bimg, width, height);
	}

	public void setColorImage(int[] image, int width, int height)
	{
		BufferedImage bimg = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		WritableRaster raster = bimg.getRaster();
		DataBuffer buffer = raster.getDataBuffer();
		int[] arr = ((DataBufferInt) buffer).getData();
		System.arraycopy(image, 0, arr, 0, width * height);
		setImage(bimg, width, height);
	}

	public void setImage(short[] image, int width, int height)
	{
		BufferedImage bimg = new BufferedImage(width, height,
				BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster raster = bimg.getRaster();
		DataBuffer buffer = raster.getDataBuffer();
		short[] arr = ((DataBufferUShort) buffer).getData();
		System.arraycopy(image, 0, arr, 0, width * height);
		setImage(bimg, width, height);
	}

	/**
	 * The maximum is taken over signed shorts, so samples above 32767 count as negative. If the
	 * maximum is 4095, the scale is 16, and 4095 becomes 65520, stored as a short. A maximum of 0
	 * is treated as 1.
	 */
	public void scaleImage(short[] image, int size)
	{
		int max = 0;

		for (int i = 0; i < size; i++)
		{
			if (image[i] > max)
			{
				max = image[i];
			}
		}

		if (max == 0)
		{
			max = 1;
		}

		scale = 65535 / max;

		for (int i = 0; i < size; i++)
		{
			image[i] = (short) (image[i] * scale);
		}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// The image is drawn without clearing the background first.
		g.drawImage(img, 0, 0, null);
	}
}
