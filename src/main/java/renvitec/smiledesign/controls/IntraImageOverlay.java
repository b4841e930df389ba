/*
 * Draws an image as a semi-transparent layer, placed by a stored center offset, scale, angle and
 * rotation point. restoreIntraPosition must run first, because it loads the placement and the
 * image size from the layer objects; until then the size and the pivot are zero. draw hands the
 * work to paintImage, which builds a transform on a child Graphics2D. setTransparency changes the
 * opacity percentage and repaints the owning component. cleanup drops the image and component
 * references, so later draws are skipped.
 */
package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IControlsHolder;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

public class IntraImageOverlay implements IControl {

	private Component _component;

	private BufferedImage m_Image;

	private BufferedImage m_scaledImage;

	/**
	 * Opacity in percent. The default 100 draws opaque and leaves the composite untouched; 50
	 * gives an alpha of 0.5.
	 */
	private int m_Transparency = 100;

	/**
	 * With m_OffsetY, this is where the image center lands, because paintImage subtracts half the
	 * scaled size from it.
	 */
	private double m_OffsetX = 0.0;

	private double m_OffsetY = 0.0;
	/**
	 * In radians, as Graphics2D.rotate expects; dumpPos converts it to degrees for the log.
	 */
	private double m_Angle = 0.0;
	private double m_Scale = 1.0;
	private double m_InitScale = 1.0;
	private double m_ViewScale = 1.0;

	private int m_FaceImageWidth;
	private int m_FaceImageHeight;
	private int m_IntraImageWidth;
	private int m_IntraImageHeight;

	/**
	 * Rotation pivot in unscaled image pixels, because the rotation is applied before the scale;
	 * restoreIntraPosition turns (0,0) into the image center.
	 */
	private double m_IntraImageRotationPointX;
	private double m_IntraImageRotationPointY;

	public IntraImageOverlay(Component component, BufferedImage img) {
		_component = component;
		// All drawing uses the image returned by ImageTools.createCopy, never the img argument
		// itself.
		m_Image = ImageTools.createCopy(img);
	}

	@Override
	public void draw(Graphics2D g2d, Rectangle bounds, double scale) {
		// m_Image is null after cleanup, so drawing is skipped from then on.
		if (m_Image == null) {
			return;
		}
		paintImage(g2d, bounds);
	}

	private void paintImage(Graphics2D g2d, Rectangle bounds) {
		// Works on a child context so the hints, composite and transform do not leak into the
		// caller's Graphics2D; the child is disposed at the end.
		Graphics2D g = (Graphics2D) g2d.create();

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		if (m_Transparency != 100) {
			// AlphaComposite.getInstance rejects an alpha outside 0..1, so m_Transparency must
			// stay within 0..100.
			float alpha = ((float) m_Transparency / 100f);
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(ac);
		}

		// A zero scale would collapse the image, so it is reset to 1.0, and the field keeps that
		// value afterwards.
		if (m_Scale == 0) {
			m_Scale = 1.0;
		}
		// Example: offset 300, scale 0.5 and width 400 give dx = 300 - 100 = 200, so the scaled
		// image spans 200..400 and is centered on 300.
		double dx = m_OffsetX - (m_Scale * m_IntraImageWidth) / 2;
		double dy = m_OffsetY - (m_Scale * m_IntraImageHeight) / 2;

		double rotationX = m_IntraImageRotationPointX;
		double rotationY = m_IntraImageRotationPointY;

		// Graphics2D applies the last transform to image pixels first: rotate about the pivot in
		// image space, then scale, then translate. The angle is negated so that a positive m_Angle
		// turns counterclockwise on screen, where y grows downward.
		g.translate(dx, dy);
		g.scale(m_Scale, m_Scale);
		g.rotate(-m_Angle, rotationX, rotationY);
		g.drawImage(m_Image, 0, 0, null);

		g.dispose();
	}

	private void paintImage2(Graphics2D g2d, Rectangle bounds) {

		Graphics2D g = (Graphics2D) g2d.create();

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		if (m_Transparency != 100) {
			float alpha = ((float) m_Transparency / 100f);
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(ac);
		}

		if (m_Scale == 0) {
			m_Scale = 1.0;
		}
		double dx = m_OffsetX - (m_Scale * m_Image.getWidth()) / 2;
		double dy = m_OffsetY - (m_Scale * m_Image.getHeight()) / 2;

		double rotationX = m_Scale * (m_Image.getWidth() / 2);
		double rotationY = m_Scale * (m_Image.getHeight() / 2);

		g.translate(dx, dy);
		g.rotate(-m_Angle, rotationX, rotationY);
		g.scale(m_Scale, m_Scale);
		g.drawImage(m_Image, 0, 0, null);
		g.dispose();
	}

	public void restoreIntraPosition(LayerImage intraImage, LayerImage faceImage) {
		double x = intraImage.getIntraImageOffsetX();
		double y = intraImage.getIntraImageOffsetY();
		double scale = intraImage.getIntraImageScale();
		double angle = intraImage.getIntraImageAngle();
		m_Transparency = intraImage.getTransparency();
		// A non-positive stored scale falls back to 1, in line with the zero guard in paintImage.
		m_Scale = (scale > 0 ? scale : 1);
		m_Angle = angle;

		m_OffsetX = x;
		m_OffsetY = y;

		m_FaceImageWidth = faceImage.getOriginalImage().getWidth();
		m_FaceImageHeight = faceImage.getOriginalImage().getHeight();
		// These sizes come from the layers' original images, not from m_Image, and paintImage
		// centers the drawing with them.
		m_IntraImageWidth = intraImage.getOriginalImage().getWidth();
		m_IntraImageHeight = intraImage.getOriginalImage().getHeight();

		m_IntraImageRotationPointX = intraImage.getIntraImageRotationPointX();
		m_IntraImageRotationPointY = intraImage.getIntraImageRotationPointY();
		// no stored rotation point: rotate around the image center
		if (m_IntraImageRotationPointX == 0 && m_IntraImageRotationPointY == 0) {
			m_IntraImageRotationPointX = m_IntraImageWidth / 2.0;
			m_IntraImageRotationPointY = m_IntraImageHeight / 2.0;
		}
	}

	public void dumpPos() {
		RxLogWriter.LOG.debug(String.format("paintImage: IntraOffset(%.2f,%.2f), Scale: %.2f, Angle_deg: %.2f", m_OffsetX, m_OffsetY, m_Scale, Math.toDegrees(m_Angle)));
	}

	@Override
	public void setTransparency(int value) {
		// Must not be called after cleanup, which nulls the _component that repaint is invoked on.
		m_Transparency = value;
		this._component.repaint();
	}

	@Override
	public void setSimTemp(int value) {
	}

	@Override
	public void setSimTransparency(int value) {
	}

	@Override
	public void setControlsHolder(IControlsHolder value) {
	}

	@Override
	public IControlsHolder getControlsHolder() {
		return null;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void setVisible(boolean value) {
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void setSelected(boolean value) {
	}

	@Override
	public boolean isHitted(Point2D p) {
		return false;
	}

	@Override
	public boolean remove() {
		return false;
	}

	@Override
	public void move(double dx, double dy) {
	}

	@Override
	public void scale(double val) {
	}

	@Override
	public void rotate(double alpha) {
	}

	@Override
	public void rotate(double cosa, double sina) {
	}

	@Override
	public void rotate(double cosa, double sina, Point2D rotationPoint) {
	}

	@Override
	public Point2D getLocation() {
		return null;
	}

	@Override
	public void setLocation(Point2D point) {
	}

	@Override
	public IController[] Controllers(Component component) {
		return null;
	}

	@Override
	public Shape getShape() {
		return null;
	}

	@Override
	public void setContoller(IController controller) {
	}

	@Override
	public IController getContoller() {
		return null;
	}

	@Override
	public void cleanup() {
		_component = null;

		m_Image = null;
	}

	@Override
	public void setViewScale(double scale) {
		m_ViewScale = scale;
	}

}
