/*
 * Holds the data for one template with public fields. The constructor fills in the image, offset
 * and size; callers assign the center, lip image, bounds, shadow value and contour directly, and
 * the contour stays null until they do.
 */
package renvitec.smiledesign.controls;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import sellemex.math.RxVector2;

public class SmileAreaTemplate {
	public BufferedImage m_Image;

	public int m_OffsetX;
	public int m_OffsetY;

	public int m_Width;
	public int m_Height;

	public double m_CenterPointX;
	public double m_CenterPointY;

	public BufferedImage m_UpperLipImg;

	public Rectangle2D m_Bounds;
	public float m_LipShadowValue;

	public RxVector2[] m_Contour = null;

	public SmileAreaTemplate(BufferedImage img, int x, int y, int width, int height) {
		m_Image = img;
		m_OffsetX = x;
		m_OffsetY = y;
		m_Width = width;
		m_Height = height;
	}
}
