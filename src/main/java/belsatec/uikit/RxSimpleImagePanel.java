package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import cyrerex.LAFConstants;

import sellemex.types.CDecodedImage;

/**
 * Panel that shows one decoded image scaled to fit inside it, keeping its aspect ratio. Used for
 * patient photos, capture previews and, as a list cell renderer, for thumbnails.
 */
public class RxSimpleImagePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** room kept free around the image, inside the border */
	protected static final int IMG_MARGIN = 2;

	/** the image shown, or null */
	protected CDecodedImage m_CDImage = null;
	/** the scaled copy last drawn; rebuilt when the size or the image changes */
	protected BufferedImage m_DisplayImage = null;
	/** true to draw the thumbnail the image carries, where it has one */
	protected boolean m_bThumbnail;
	/** true to align the image to the top left corner instead of centring it */
	protected boolean m_bAlignTopLeft;
	/** true to draw the original pixels, false for the processed (regenerated) image */
	protected boolean m_PaintOrigImage = true;
	/** size that m_DisplayImage was made for */
	protected Dimension m_PreviousSize = new Dimension(0, 0);
	/** true to draw a frame around the image while selected */
	protected boolean m_bPaintSelection = false;
	protected boolean m_bSelected = false;

	/**
	 * @param bThumbnail true to show the thumbnail of the image where it has one
	 * @param bAlignTopLeft true to put the image at the top left corner (list cells), false to
	 *            centre it
	 */
	public RxSimpleImagePanel(boolean bThumbnail, boolean bAlignTopLeft)
	{
		super();
		m_bThumbnail = bThumbnail;
		m_bAlignTopLeft = bAlignTopLeft;
	}

	/**
	 * Shows another image (or none for null) and drops the scaled copy of the previous one.
	 */
	public void setImage(CDecodedImage image)
	{
		m_CDImage = image;
		// Dropping the scaled copy and its size forces the next paint to rebuild it from the new
		// image.
		m_DisplayImage = null;
		m_PreviousSize = new Dimension(0, 0);
		repaint();
	}

	/**
	 * Shows another image in place of the current one, e.g. the next frame of a capture preview.
	 */
	public void replaceImage(CDecodedImage image)
	{
		setImage(image);
	}

	public CDecodedImage getImage()
	{
		return m_CDImage;
	}

	public void setPaintSelection(boolean b)
	{
		m_bPaintSelection = b;
	}

	public void setSelected(boolean b)
	{
		m_bSelected = b;
	}

	public boolean isSelected()
	{
		return m_bSelected;
	}

	/**
	 * @return the border's insets plus the margin kept around the image
	 */
	public Insets getImgInsets()
	{
		Insets ins = getInsets();
		return new Insets(ins.top + IMG_MARGIN, ins.left + IMG_MARGIN, ins.bottom + IMG_MARGIN,
				ins.right + IMG_MARGIN);
	}

	/**
	 * The picture that is to be shown: the thumbnail, the original or the processed image.
	 */
	protected BufferedImage getSourceImage()
	{
		if (m_CDImage == null)
			return null;
		BufferedImage src = null;
		if (m_bThumbnail)
			src = m_CDImage.getImageThumbnail();
		if (src == null && m_PaintOrigImage)
			src = m_CDImage.getOrigImage();
		if (src == null)
			src = m_CDImage.getImage();
		return src;
	}

	/**
	 * Makes a copy of the image scaled to fit in maxWidth x maxHeight, keeping the aspect ratio.
	 *
	 * @return the scaled copy, or null without an image or room
	 */
	protected BufferedImage makeDisplayImage(int maxWidth, int maxHeight)
	{
		BufferedImage src = getSourceImage();
		if (src == null || maxWidth <= 0 || maxHeight <= 0)
			return null;
		// Both upscales and downscales to the tighter side. An 800x600 image in 200x200 gets scale
		// min(0.25, 0.333) = 0.25 and becomes 200x150.
		double scale = Math.min((double) maxWidth / src.getWidth(), (double) maxHeight / src.getHeight());
		// At least 1 pixel, since a very thin image could round to 0 and BufferedImage rejects a
		// zero size.
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		// TYPE_INT_RGB has no alpha, so transparent parts of the source come out black.
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return dst;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (m_CDImage == null)
			return;
		Insets ins = getImgInsets();
		int w = getWidth() - ins.left - ins.right;
		int h = getHeight() - ins.top - ins.bottom;
		// The scaled copy is reused until the room for it changes, so ordinary repaints do not
		// rescale.
		if (m_DisplayImage == null || m_PreviousSize.width != w || m_PreviousSize.height != h)
		{
			m_DisplayImage = makeDisplayImage(w, h);
			m_PreviousSize = new Dimension(w, h);
		}
		// There is no copy when there is no source picture or no room inside the insets.
		if (m_DisplayImage == null)
			return;
		int x = ins.left;
		int y = ins.top;
		if (!m_bAlignTopLeft)
		{
			// Centres in the free room: in 200x200, a 200x150 copy gets x offset 0 and y offset
			// 25.
			x += (w - m_DisplayImage.getWidth()) / 2;
			y += (h - m_DisplayImage.getHeight()) / 2;
		}
		g.drawImage(m_DisplayImage, x, y, null);
		if (m_bPaintSelection && m_bSelected)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(LAFConstants.CTA_BLUE);
			g2.setStroke(new BasicStroke(2f));
			// The 2 px frame sits just outside the image edge, so it does not cover image pixels.
			g2.drawRect(x - 1, y - 1, m_DisplayImage.getWidth() + 1, m_DisplayImage.getHeight() + 1);
			g2.dispose();
		}
	}
}
