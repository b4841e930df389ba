/*
 * Paints an animated module button: a frame image and a figure image, both scaled to the panel
 * width and placed at the offset inherited from AnimatedPanel, after which the superclass paints
 * on top. Images are loaded lazily on the first paint, and the null check on frameIcon serves as
 * the one-time load guard. A boolean property picks which figure resource is loaded.
 * paintComponentOld is a second painting path that shares the same image fields. It swaps frame
 * images and fades and scales three stacked figure layers according to the inherited m_HeiluFrame
 * and m_FadePercent.
 */
package vallanix.patient;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;
import belsatec.ui.AnimatedPanel;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.UITools;

import ralradex.types.RxProperties;

public class PatientsAnimatedPanel extends AnimatedPanel {

	/**
	 * Stays null until the first paint loads the images, so it doubles as the loaded flag for
	 * every image field.
	 */
	ImageIcon frameIcon;
	Image frameImage;
	Image frameImage2;
	Image frameImage4;
	Image frameImage6;
	Image frameImage8;
	Image frameImage10;
	Image frameImage12;
	Image frameImage14;
	Image frameImage16;


	Image dudeImage1;
	Image dudeImage2;
	Image dudeImage3;


	/**
	 * maxframes is handed straight to AnimatedPanel.
	 */
	public PatientsAnimatedPanel(int maxframes) {
		super(maxframes);
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Resources are read inside painting, so the first paint pays the loading cost and later
		// paints reuse the cached images.
		if ( frameIcon == null ) {
			frameIcon	= ResApp.loadIcon("module_button_frame_110.png");
			frameImage	= frameIcon.getImage();
			boolean bIsVet = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET);
			dudeImage1	= ResApp.loadIcon(bIsVet ? "patients_vet_110.png" : "patients_110.png").getImage();
		}

		Dimension size = getSize();
		// Scale is relative to a 160-wide panel. A panel 80 wide gives 0.5, so an image 110 pixels
		// wide draws 55 wide. In small-Y mode the reference width is 200 instead.
		double scale = size.width / 160.0;
		if (UITools.isInSmallYMode())
		{
		  scale = size.width / 200.0;
		}
		
		// In black mode only the frame is skipped, and the figure is still drawn.
		if (!FadeBoxPanel.m_BlackMode)
		{
  		Image frame = frameImage;
  		// The int casts truncate, so scaled sizes round down.
  		g.drawImage(frame, offset_x, offset_y, (int)(frame.getWidth(null) * scale), (int)(frame.getHeight(null) * scale), null);
		}

		if ( m_HeiluFrame > 0 ) {
			g.drawImage(dudeImage1, offset_x, offset_y, (int)(dudeImage1.getWidth(null) * scale), (int)(dudeImage1.getHeight(null) * scale), null);
		}
		else
		{
			g.drawImage(dudeImage1, offset_x, offset_y, (int)(dudeImage1.getWidth(null) * scale), (int)(dudeImage1.getHeight(null) * scale), null);
		}

		// Called last so whatever AnimatedPanel draws lands over the button images.
		super.paintComponent(g);
	}

	public void paintComponentOld(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		if ( frameIcon == null ) {
			frameIcon	= ResApp.loadIcon("module_button_frame_110.png");
			frameImage	= frameIcon.getImage();
			frameImage2	= ResApp.loadIcon("module_button_frame_110_2.png").getImage();
			frameImage4	= ResApp.loadIcon("module_button_frame_110_4.png").getImage();
			frameImage6	= ResApp.loadIcon("module_button_frame_110_6.png").getImage();
			frameImage8	= ResApp.loadIcon("module_button_frame_110_8.png").getImage();
			frameImage10	= ResApp.loadIcon("module_button_frame_110_10.png").getImage();
			frameImage12	= ResApp.loadIcon("module_button_frame_110_12.png").getImage();
			frameImage14	= ResApp.loadIcon("module_button_frame_110_14.png").getImage();
			frameImage16	= ResApp.loadIcon("module_button_frame_110_16.png").getImage();
			dudeImage1	= ResApp.loadIcon("patients_f01_110.png").getImage();
			dudeImage2	= ResApp.loadIcon("patients_f02_110.png").getImage();
			dudeImage3	= ResApp.loadIcon("patients_f03_110.png").getImage();
		}

		// Saved so the opaque layer and the superclass can be drawn with the composite in place
		// before any alpha was applied.
		Composite old = g2d.getComposite();

		// Each later test overrides the earlier ones, so the last threshold passed wins. For
		// example, m_HeiluFrame 27 passes 20 through 26 and gives frameImage8, above 34 gives
		// frameImage16, and 20 or less keeps the base frame.
		Image currentFrame = frameImage;
		if ( m_HeiluFrame > 20 ) {
			currentFrame = frameImage2;
		}
		if ( m_HeiluFrame > 22 ) {
			currentFrame = frameImage4;
		}
		if ( m_HeiluFrame > 24 ) {
			currentFrame = frameImage6;
		}
		if ( m_HeiluFrame > 26 ) {
			currentFrame = frameImage8;
		}
		if ( m_HeiluFrame > 28 ) {
			currentFrame = frameImage10;
		}
		if ( m_HeiluFrame > 30 ) {
			currentFrame = frameImage12;
		}
		if ( m_HeiluFrame > 32 ) {
			currentFrame = frameImage14;
		}
		if ( m_HeiluFrame > 34 ) {
			currentFrame = frameImage16;
		}
		g.drawImage(currentFrame, 45, 45, null);

		if ( m_HeiluFrame > 0 ) {
			if ( m_HeiluFrame <= 20 ) {
				// Phase one covers frames 1 to 20, and factor rises from 0.05 to 1. With
				// m_FadePercent 0.5 at frame 10, per1 is 0.55 and per2 is 0.65. The layers are
				// drawn back to front: image 3, then image 2, then image 1 opaque.
				float factor = m_HeiluFrame / 20.0f;

				// fade dudeImage3
				float per1 = m_FadePercent + 0.3f - 0.5f*factor;
				// Clamped because AlphaComposite.getInstance rejects alpha outside 0 to 1 with an
				// IllegalArgumentException.
				if ( per1 < 0.0f ) per1 = 0.0f;
				if ( per1 > 1.0f ) per1 = 1.0f;
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, per1));
				g.drawImage(dudeImage3, 45, 45, null);

				// fade dudeImage2
				float per2 = m_FadePercent + 0.3f - 0.3f*factor;
				if ( per2 < 0.0f ) per2 = 0.0f;
				if ( per2 > 1.0f ) per2 = 1.0f;
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, per2));
				g.drawImage(dudeImage2, 45, 45, null);

				g2d.setComposite(old);
				g.drawImage(dudeImage1, 45, 45, null);
			}
			else
			if ( m_HeiluFrame <= 40 ) {
				float factor = 1.0f;
				// Phase two covers frames 21 to 40. factor2 falls from 0.95 at frame 21 to 0 at
				// frame 40.
				float factor2 = (20.0f - (m_HeiluFrame - 20)) / 20.0f;

				// fade and scale dudeImage3
				float per1 = m_FadePercent + 0.3f - 0.5f - 0.5f*(1.0f - factor2);
				if ( per1 < 0.0f ) per1 = 0.0f;
				if ( per1 > 1.0f ) per1 = 1.0f;
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, per1));
				float owidth = dudeImage3.getWidth(null);
				// scale1 shrinks from 1.0 toward 0.6. The offset keeps the shrunk image centred:
				// with owidth 100 and scale 0.6, width is 60 and offset is 20. The x position also
				// drifts up to 10 pixels right.
				float scale1 = 0.6f + (factor2 / 2.5f);
				float width = owidth * scale1;
				double offset = (owidth - width) / 2.0;
				AffineTransform xform = new AffineTransform();
		        xform.setToIdentity();
		        // Translation is applied before scaling, so the offsets are in unscaled pixels.
		        xform.translate(45.0 + offset + 10.0*(1.0 - factor2), 45.0 + offset);
		        xform.scale(scale1, scale1);
				g2d.drawImage(dudeImage3, xform, null);

				// fade and scale dudeImage2
				float per2 = m_FadePercent + 0.3f - 0.3f*factor;
				if ( per2 < 0.0f ) per2 = 0.0f;
				if ( per2 > 1.0f ) per2 = 1.0f;
				// The middle layer shrinks only from 1.0 toward 0.8 and drifts up to 5 pixels.
				float scale2 = 0.8f + (factor2 / 5.0f);
				width = (int)( owidth * scale2 );
				offset = (owidth - width) / 2.0f;
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, per2));
		        xform.setToIdentity();
		        xform.translate(45.0 + offset + 5.0*(1.0 - factor2), 45.0 + offset);
		        xform.scale(scale2, scale2);
				g2d.drawImage(dudeImage2, xform, null);

				g2d.setComposite(old);
				g.drawImage(dudeImage1, 45, 45, null);

			} else {
				// Beyond frame 40 the motion repeats every 20 frames. Frame 45 gives 5, so factor3
				// is 0.25.
				int frame = m_HeiluFrame % 20;
				float factor = 1.0f;

				float factor2 = 0.0f;
				// factor2 is fixed at 0, so scale1 is 0.6 and scale2 is 0.8, which is where phase
				// two ends.
				float scale1 = 0.6f + (factor2 / 2.5f);
				float scale2 = 0.8f + (factor2 / 5.0f);
				float factor3 = frame / 20.0f;
				float scale3 = 1.0f + (factor3 / 4.0f);
				// All three layers slide left as factor3 grows. At 0.5 they move by -11, -14 and
				// -15.5.
				float xoff1 = -22.0f*factor3;
				float yoff1 = 0.0f*factor3;
				float xoff2 = -28.0f*factor3;
				float yoff2 = 0.0f*factor3;
				float xoff3 = -31.0f*factor3;
				float yoff3 = 0.0f*factor3;

				// dudeImage3
				float per1 = m_FadePercent + 0.3f - 1.0f*factor;
				if ( per1 < 0.0f ) per1 = 0.0f;
				if ( per1 > 1.0f ) per1 = 1.0f;

				// dudeImage2
				float per2 = m_FadePercent + 0.3f - 0.3f*factor;
				if ( per2 < 0.0f ) per2 = 0.0f;
				if ( per2 > 1.0f ) per2 = 1.0f;

				// Each back layer's alpha moves toward the alpha of the layer in front of it. At
				// factor3 1, per1 equals the old per2 and per2 reaches 1.
				per1 = (per2 - per1)*factor3 + per1;
				per2 = (1.0f - per2)*factor3 + per2;

				// dudeImage1
				float per3 = m_FadePercent + 0.3f - 1.0f*factor3;
				if ( per3 < 0.0f ) per3 = 0.0f;
				if ( per3 > 1.0f ) per3 = 1.0f;

				// The scales move the same way: 0.6 to 0.8 and 0.8 to 1.0, while the front figure
				// grows from 1.0 to 1.25. Each layer takes the place of the one ahead.
				scale1 = (scale2 - scale1)*factor3 + scale1;
				scale2 = (1.0f - scale2)*factor3 + scale2;

				// draw dudeImage3
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, per1));
				float owidth = dudeImage3.getWidth(null);
				float width = owidth * scale1;
				double offset = (owidth - width) / 2.0;
				AffineTransform xform = new AffineTransform();
		        xform.setToIdentity();
		        xform.translate(45.0 + offset + 10.0 + xoff1, 45.0 + offset + yoff1);
		        xform.scale(scale1, scale1);
				g2d.drawImage(dudeImage3, xform, null);

				// draw dudeImage2
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, per2));
				owidth = dudeImage2.getWidth(null);
				width = owidth * scale2;
				offset = (owidth - width) / 2.0;
				xform = new AffineTransform();
		        xform.setToIdentity();
		        xform.translate(45.0 + offset + 5.0 + xoff2, 45.0 + offset + yoff2);
		        xform.scale(scale2, scale2);
				g2d.drawImage(dudeImage2, xform, null);

				// draw dudeImage1
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, per3));
				owidth = dudeImage1.getWidth(null);
				width = owidth * scale3;
				offset = (owidth - width) / 2.0;
				xform = new AffineTransform();
		        xform.setToIdentity();
		        xform.translate(45.0 + offset + xoff3, 45.0 + offset + yoff3);
		        xform.scale(scale3, scale3);
				g2d.drawImage(dudeImage1, xform, null);

				// Restored before super.paintComponent so the superclass does not paint with the
				// last alpha.
				g2d.setComposite(old);
			}

		} else {
			// At rest the three layers are stacked unblended at the same spot, back to front.
			g.drawImage(dudeImage3, 45, 45, null);
			g.drawImage(dudeImage2, 45, 45, null);
			g.drawImage(dudeImage1, 45, 45, null);
		}

		super.paintComponent(g);
	}
}
