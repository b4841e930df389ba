/*
 * Paints an animated module button. On each repaint it scales a frame image and a foreground image
 * by the panel width and draws them at the inherited offset, then lets the superclass paint on
 * top. Both images are loaded from resources on the first paint and kept in fields for later
 * repaints.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;
import belsatec.uikit.UITools;

public class CadCamAnimatedPanel extends AnimatedPanel
{

	ImageIcon frameIcon;

	Image frameImage;

	Image dudeImage;

	public CadCamAnimatedPanel(int maxframes)
	{
		super(maxframes);
	}

	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// frameIcon serves as the loaded flag, so the three images are fetched only on the first
		// paint, and this block sets all three together.
		if (frameIcon == null)
		{
			frameIcon = ResApp.loadIcon("module_button_frame_110.png");
			frameImage = frameIcon.getImage();
			dudeImage = ResApp.loadIcon("cadcam_110.png").getImage();

		}
		Dimension size = getSize();
		// A 320-pixel-wide panel gives a scale of 2.0, so an image 50 pixels wide is drawn 100
		// wide. In small-Y mode the reference width is 200, so the same panel gives 1.6.
		double scale = size.width / 160D;
		if (UITools.isInSmallYMode())
		{
			scale = size.width / 200D;
		}

		// The frame is skipped in black mode, but the foreground image below is drawn either way.
		if (!FadeBoxPanel.m_BlackMode)
		{
			Image i = frameImage;
			g.drawImage(frameImage, offset_x, offset_y, (int) (i.getWidth(null) * scale), (int) (i.getHeight(null)
														* scale), null);
		}

		if (m_HeiluFrame > 0)
		{
			g.drawImage(dudeImage, offset_x, offset_y, (int) (dudeImage.getWidth(null) * scale), (int) (dudeImage
													.getHeight(null) * scale), null);
		}
		else
		{
			g.drawImage(dudeImage, offset_x, offset_y, (int) (dudeImage.getWidth(null) * scale), (int) (dudeImage
													.getHeight(null) * scale), null);
		}

		// This is called last so that whatever the superclass paints lands on top of both images.
		super.paintComponent(g);

	}

}
