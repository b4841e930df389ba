/*
 * Paints and caches background images for fade selectors, which are Color constants told apart by
 * getRGB rather than by identity. getFadeBackground builds a key from the selector and the size,
 * and reuses a cached image only when its size and recorded selector both match. Otherwise it
 * paints a new image: spot selectors as a centred radial gradient, the other known selectors as a
 * vertical linear gradient, and any other Color as a solid fill. Both maps are static and shared
 * by every caller.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class ColorRectFade {

	/**
	 * Only each value matters: any Color with the same ARGB value selects the same fade.
	 */
	public static Color BLUE_WHITE =		new Color(0x01000001, true);
	public static Color BLUE_WHITE_BLUE =	new Color(0x02000002, true);
	public static Color WHITE_BLUE =		new Color(0x03000003, true);
	public static Color WHITE_BLUE_WHITE =	new Color(0x04000004, true);
	
	public static Color GRAY_WHITE =		new Color(0x05000005, true);
	public static Color GRAY_WHITE_GRAY =	new Color(0x06000006, true);
	public static Color WHITE_GRAY =		new Color(0x07000007, true);
	public static Color WHITE_GRAY_WHITE =	new Color(0x08000008, true);

	
	public static Color BLUE_WHITE_SPOT =	new Color(0x09000009, true);
	public static Color GRAY_WHITE_SPOT =	new Color(0x0A00000A, true);

	public static Color DARK_MODE =			new Color(0x0B00000B, true);

	/**
	 * Lists all eleven selectors in declaration order.
	 */
	public static Color[] m_Fades = new Color[] {
		
		BLUE_WHITE,
		BLUE_WHITE_BLUE,
		WHITE_BLUE,
		WHITE_BLUE_WHITE,
		
		GRAY_WHITE,
		GRAY_WHITE_GRAY,
		
		WHITE_GRAY,
		WHITE_GRAY_WHITE,
		
		BLUE_WHITE_SPOT,
		GRAY_WHITE_SPOT,
		
		DARK_MODE
	};

	static HashMap<Integer, BufferedImage> m_ImageCache = new HashMap<Integer, BufferedImage>();
	
	/** Fade RGB each cached image was painted for, so a key shared by two requests is detected. */
	private static HashMap<BufferedImage, Integer> m_ImageFades = new HashMap<BufferedImage, Integer>();
	
	
	public static BufferedImage getFadeBackground(Color fade, int width, int height) {
		
		// Color.hashCode() is the ARGB value, so for BLUE_WHITE at 100x50 the key is 0x01000000 |
		// (0x00640032 + 0x01000001) = 0x01640033. Heights from 65536 up, or different selector and
		// size pairs, can give the same key, hence the checks below.
		int hash = (fade.hashCode() & 0xFF000000) | ((width << 16 | height) + fade.hashCode());
		
		BufferedImage image = m_ImageCache.get(hash);
		// A mismatching image is dropped and its fade entry removed; the repainted image then
		// replaces it under the same key.
		if (image != null && (image.getWidth() != width || image.getHeight() != height
				|| !Integer.valueOf(fade.getRGB()).equals(m_ImageFades.get(image)))) {
			m_ImageFades.remove(image);
			image = null;
		}
		
		RxLogWriter.LOG.debug("QuickColorChooser:getFadeBackground:" + hash + ":" + (image == null ? "no image" : "got image") + ":W:" + width + ":H:" + height);
		
		if(image == null) {
			// BufferedImage throws when width or height is zero or less.
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			
			
			Color blue = LAFConstants.DARK_BLUE;
			
			Graphics2D g2 = image.createGraphics();
			if ((fade.getRGB() == BLUE_WHITE_SPOT.getRGB()) || (fade.getRGB() == GRAY_WHITE_SPOT.getRGB())) {
				Point2D center = new Point2D.Float(width / 2, height / 2);
				// Width must be at least 2, as RadialGradientPaint rejects a zero radius; pixels
				// beyond the radius keep the outer colour.
				float radius = width / 2;
				float[] dist = { 0.0f, 1.0f };
				Color[] colors;
				if(fade.getRGB() == GRAY_WHITE_SPOT.getRGB()) {
					colors = new Color[]{ Color.WHITE, Color.GRAY };
				}
				else {
					colors = new Color[]{ Color.WHITE, blue };
				}
				g2.setPaint(new RadialGradientPaint(center, radius, dist, colors));
				g2.fillRect(0, 0, width, height);
				g2.dispose();
			} else {

				Color col1 = Color.BLACK;
				Color col2 = Color.WHITE;

				// With single set, one gradient covers the full height; otherwise col1 runs to
				// col2 and back about the middle. blank marks a Color matching no selector, which
				// is then filled as it is.
				boolean single = false;
				boolean blank = false;

				if(fade.getRGB() == DARK_MODE.getRGB()) {
					col1 = new Color(0x161719);
					col2 = new Color(0x677483);
					single = true;
				}
				else if (fade.getRGB() == BLUE_WHITE.getRGB() || fade.getRGB() == BLUE_WHITE_BLUE.getRGB()) {
					col1 = blue;
					col2 = Color.WHITE;
					if(fade.getRGB() == BLUE_WHITE.getRGB()) {
						single = true;
					}
				}
				else if (fade.getRGB() == WHITE_BLUE.getRGB() || fade.getRGB() == WHITE_BLUE_WHITE.getRGB()) {
					col1 = Color.WHITE;
					col2 = blue;
					if(fade.getRGB() == WHITE_BLUE.getRGB()) {
						single = true;
					}
				}
				else if (fade.getRGB() == GRAY_WHITE.getRGB() || fade.getRGB() == GRAY_WHITE_GRAY.getRGB()) {
					col1 = Color.GRAY;
					col2 = Color.WHITE;
					if(fade.getRGB() == GRAY_WHITE.getRGB()) {
						single = true;
					}
				}
				else if (fade.getRGB() == WHITE_GRAY.getRGB() || fade.getRGB() == WHITE_GRAY_WHITE.getRGB()) {
					col1 = Color.WHITE;
					col2 = Color.GRAY;
					if(fade.getRGB() == WHITE_GRAY.getRGB()) {
						single = true;
					}
				} else {
					// wrong fade param
					blank = true;
				}


				if(blank) {
					g2.setColor(fade);
					g2.fillRect(0, 0, width, height);
				}
				else {

					int h = height;

					if(!single) {
						// With height 101, h is 50: the top gradient fills rows 0 to 49 and the
						// mirrored one rows 50 to 100, so odd heights leave no gap.
						h = height / 2;
					}

					g2.setPaint(new GradientPaint(0, 0, col1, 0, h, col2));
					g2.fillRect(0, 0, width, h);

					if(!single) {
						g2.setPaint(new GradientPaint(0, h, col2, 0, height, col1));
						g2.fillRect(0, h, width, height - h);
					}
				}

				g2.dispose();
			}
		}

		// Also runs on a cache hit, storing the same image again.
		m_ImageCache.put(hash, image);
		m_ImageFades.put(image, fade.getRGB());


		return image;
	}
}
