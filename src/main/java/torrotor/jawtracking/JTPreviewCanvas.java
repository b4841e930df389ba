/*
 * Shows two grayscale camera previews stacked vertically in a Swing panel, or a prebuilt
 * placeholder picture when live drawing is off. The constructor sizes both preview buffers and
 * renders the placeholder once. setPreviewImages swaps in new frames and setDrawMode picks which
 * view paintComponent draws. Frame swaps, clearing and live painting all lock on the panel itself,
 * so a paint sees both images from the same update.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import torrotor.res.ResImg3D;

public class JTPreviewCanvas extends JPanel
{
	BufferedImage m_cam0PreviewImage;
	BufferedImage m_cam1PreviewImage;
	BufferedImage m_NoConnectionImage;
	private boolean m_DrawLiveStream = false;
	
	JTPreviewCanvas(int xs, int ys)
	{
		m_cam0PreviewImage = new BufferedImage(xs, ys, BufferedImage.TYPE_BYTE_GRAY);
		m_cam1PreviewImage = new BufferedImage(xs, ys, BufferedImage.TYPE_BYTE_GRAY);
		
		Image image = ResImg3D.loadImage("no_sign_camera_3.png");
		
		// draw "no connection" image
		m_NoConnectionImage = new BufferedImage(xs, 2*ys+1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = m_NoConnectionImage.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, xs, 2*ys+1);
		g.setColor(Color.GRAY);
		// One-pixel gray line separating the upper and lower halves of the placeholder.
		g.fillRect(0, ys+1, xs, 1);
		// assume same size between both images
		int xOffset = (xs-image.getWidth(null))/2;
		int yOffset = (ys-image.getHeight(null))/2;
		g.drawImage(image, xOffset, yOffset, null);
		g.drawImage(image, xOffset, ys+2+yOffset, null);
		g.dispose();

		// Minimum height is 2*ys, one row less than the placeholder's 2*ys+1.
		setMinimumSize(new Dimension(xs, 2*ys));
		
		clearPreviewImages();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);		
		if (m_DrawLiveStream)
		{
			synchronized (this) {
				g.drawImage(m_cam1PreviewImage, 0, 0, null);
				// Camera 1 is drawn on top and camera 0 below it, one pixel lower than camera 1's
				// height, leaving a one-row gap.
				g.drawImage(m_cam0PreviewImage, 0, m_cam1PreviewImage.getHeight()+1, null);
			}
		}
		else
		{
			g.drawImage(m_NoConnectionImage, 0, 0, null);
		}
	}

	public void setPreviewImages(BufferedImage imageCam0, BufferedImage imageCam1)
	{
		synchronized (this)
		{
			// A null for either camera keeps both previous frames and skips the repaint.
			if (imageCam0 == null || imageCam1 == null)
				return;
			m_cam0PreviewImage = imageCam0;
			m_cam1PreviewImage = imageCam1;
		}
		// Repaint is requested after the lock is released.
		repaint();
	}
	
	public void setDrawMode(boolean drawLiveStream)
	{
		// The flag is written without the lock; paintComponent reads it before locking.
		m_DrawLiveStream = drawLiveStream;
		repaint();
	}
	
	public void clearPreviewImages()
	{
		synchronized (this)
		{
			// Blacks out whatever buffers are current, which after setPreviewImages are the very
			// images the caller passed in.
			if (m_cam0PreviewImage != null)
			{
			Graphics g = m_cam0PreviewImage.createGraphics();
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, m_cam0PreviewImage.getWidth(), m_cam0PreviewImage.getHeight());
			}
			if (m_cam1PreviewImage != null)
			{
				Graphics g = m_cam1PreviewImage.createGraphics();
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, m_cam1PreviewImage.getWidth(), m_cam1PreviewImage.getHeight());			
			}
		}
	}
}
