/*
 * Renders one slice's cross-section of a 3D region as a translucent overlay onto a Graphics2D.
 * RegionModel sets up an instance through setRealisticParameters, passing the region's voxel
 * bytes, the plane-space bounds of its box, a matrix and color tables. drawOnImage then has
 * Implant2D build a bitmap for the scaled bounds, records the pixel-derived voxel count and the
 * color lookups used, and draws the bitmap, mirroring it when a slice direction is negative.
 * setRealisticParameters must run before drawOnImage, which reads the bounds and voxel fields it
 * sets.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.implant.Implant2D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

/**
 * <p>
 * Description: 2d-region projected across 3d slice
 * </p>
 *
 */

public class Region2D {

	/**
	 * Drawn as-is in color mode; its RGB with alpha replaced also fills the bitmap.
	 */
	private Color m_Color;
	/**
	 * Box corners in slice-plane units; indices 0 and 1 give the unscaled x/y extent of the
	 * overlay.
	 */
	private double[] m_MinB;
	private double[] m_MaxB;
	private double[] m_MinLimY;
	private double[] m_MaxLimY;
	private byte[] m_RegionVoxelData;
	private Matrix4d m_AInIv;

	private int m_VoxSizeX;
	private int m_VoxSizeY;
	private int m_VoxSizeZ;
	private int m_VoxelCount;

	private ROI3D m_ROI3D;
	// color lookups
	private int[] m_Colors;
	private short[][] m_ColorLookups;
	/**
	 * Replaced by a fresh set on each drawOnImage call and handed to the bitmap builder, so the
	 * getter reflects only the latest draw.
	 */
	private Set<Integer> m_UsedLookupsSet = new HashSet<Integer>();

	private AffineTransform m_ScaleTrans = new AffineTransform();

	/**
	 * Single-bit masks for bits 0 through 7 of a byte.
	 */
	static final int[] m_MASK = new int[] { 1, 2, 4, 8, 16, 32, 64, 128 };

	private int m_SizeW;
	private int m_SizeH;

	public Region2D(Color color, int wSize, int hSize) {
		m_Color = color;
		m_SizeW = wSize;
		m_SizeH = hSize;
	}

	/**
	 * @return the usedLookupsSet
	 */
	public Set<Integer> getUsedLookupsSet() {
		return m_UsedLookupsSet;
	}

	public int getVoxelCount() {
		return m_VoxelCount;
	}

	public void setRealisticParameters(byte[] data, double[] minB,
			double[] maxB, Matrix4d AInIv, int sizeX, int sizeY, int sizeZ,
			ROI3D roi3d, int[] colors, short[][] colorLookups) {
		m_MinB = minB;
		m_MaxB = maxB;
		m_RegionVoxelData = data;
		m_AInIv = AInIv;
		m_VoxSizeX = sizeX;
		m_VoxSizeY = sizeY;
		m_VoxSizeZ = sizeZ;
		m_ROI3D = roi3d;
		m_Colors = colors;
		m_ColorLookups = colorLookups;
	}

	public ROI3D getROI3D() {
		return m_ROI3D;
	}

	/**
	 * Mirrors a coordinate about the size when its direction is negative, then scales; xSize 100,
	 * x 30, scale 2 give 140 with wDir -1 and 60 with wDir 1. z stays 0.
	 */
	private Point3d convertPnt(int wDir, int hDir, int xSize, int ySize,
			double scale, Point3d pnt3d) {
		Point3d pnt = new Point3d();
		if (wDir < 0)
			pnt.x = (xSize - pnt3d.x) * scale;
		else
			pnt.x = pnt3d.x * scale;
		if (hDir < 0)
			pnt.y = (ySize - pnt3d.y) * scale;
		else
			pnt.y = pnt3d.y * scale;
		return pnt;
	}

	private Point3d mapSlicePointToScreen(int wDir, int hDir, int xSize,
			int ySize, double scale, Point3d pnt3d, Vector3d center,
			double defCenterY, double defCenterZ) {

		// Uses the point's y and z as screen x and y, mirrored against this region's slice size,
		// then shifts by how far the view center has moved from its default, in scaled units.
		Point3d pnt = convertPnt(wDir, hDir, m_SizeW, m_SizeH, scale,
				new Point3d(pnt3d.y, pnt3d.z, 0.0));
		pnt.x -= (center.y - defCenterY) * scale;
		pnt.y -= (center.z - defCenterZ) * scale;
		return pnt;
	}

	public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print,
			boolean color, double scale, String moduleKey,
			CubeOrientation orientation, double pixelSizeMm,
			AbstractSlicePanel slicePanel) {
		// Printing overrides the caller's scale with the panel's fixed print scale.
		if (print)
			scale = SlicePanel.m_PrintScale;

		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			if (!color)
				g2d.setColor(Color.WHITE);
			else
				g2d.setColor(m_Color);
			BufferedImage bi = null;

			int impImgBlob[] = null;

			Composite oldComposite = g2d.getComposite();
			AlphaComposite composite;
			float alpha = 1.0f;
			int type = AlphaComposite.SRC_OVER;
			composite = AlphaComposite.getInstance(type, alpha);
			g2d.setComposite(composite);

			// region color with alpha fixed to 0x40
			int implantColorInt = 0x40000000 | (m_Color.getRGB() & 0xffffff);
			// The bitmap covers the scaled bounds padded by two pixels and clamped at zero on the
			// low side; minB[0] 10.4 and maxB[0] 30 at scale 2 give startx 18, endx 62, width 44.
			int startx = Math.max(0, (int) (m_MinB[0] * scale) - 2);
			int starty = Math.max(0, (int) (m_MinB[1] * scale) - 2);
			int endx = (int) (m_MaxB[0] * scale) + 2;
			int endy = (int) (m_MaxB[1] * scale) + 2;
			int impImgW = endx - startx;
			int impImgH = endy - starty;
			if (impImgW <= 0 || impImgH <= 0)
				return;

			int count[] = new int[1];
			m_UsedLookupsSet = new HashSet<Integer>();
			bi = Implant2D.getVoxelModelToBitmap(
					implantColorInt, scale, 128, startx,
					starty, endx, endy, m_RegionVoxelData,
					m_VoxSizeX, m_VoxSizeY, m_VoxSizeZ,
					m_AInIv, 1.0, true, m_Colors, m_ColorLookups, count, m_UsedLookupsSet);

			// region ROI voxel volume
			m_VoxelCount = (int) (count[0] / (scale * scale));
			g2d.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			// Translating by the image width or height before scaling by -1 keeps the flipped
			// content inside the image; the draw position is then measured from the slice's far
			// edge, (m_SizeW - maxB[0]) * scale, instead of startx.
			if (wDir < 0 || hDir < 0) {
				BufferedImage im = ImageTools
						.createCompatibleImage(bi);
				Graphics2D graph = im.createGraphics();
				double xflip = 1;
				double yflip = 1;
				int xPos = startx;
				int yPos = starty;
				int xtrans = 0;
				int ytrans = 0;
				if (wDir < 0) {
					xflip = -1;
					xPos = (int) ((m_SizeW - m_MaxB[0]) * scale);
					xtrans = im.getWidth();
				}
				if (hDir < 0) {
					yflip = -1;
					yPos = (int) ((m_SizeH - m_MaxB[1]) * scale);
					ytrans = im.getHeight();
				}
				graph.translate(xtrans, ytrans);
				graph.scale(xflip, yflip);
				graph.drawImage(bi, 0, 0, null);
				graph.dispose();
				g2d.drawImage(im, xPos, yPos, null);
			} else {
				g2d.drawImage(bi, startx, starty, null);
			}
			g2d.setComposite(oldComposite);

			g2d.setStroke(new BasicStroke(1.0f));

		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Sets the top alpha byte on each nonzero pixel that has a zero among its up to eight in-image
	 * neighbours; neighbours outside the image are skipped. Working in place is consistent because
	 * ORing bits keeps a pixel nonzero, so later zero tests are unaffected.
	 */
	private void markBinaryEdge(int[] imgSrc, int imgWidth, int imgHeight) {
		int pos = 0;
		boolean edgePixel = false;
		for (int i = 0; i < imgHeight; i++)
			for (int j = 0; j < imgWidth; j++) {
				edgePixel = false;
				pos = i * imgWidth + j;
				if (i < 0 || i >= imgHeight || j < 0 || j >= imgWidth)
					continue;
				// Mark nonzero pixels that have at least one zero neighbour
				if (imgSrc[pos] != 0) {
					if (i - 1 >= 0 && j - 1 >= 0
							&& imgSrc[pos - imgWidth - 1] == 0) {
						edgePixel = true;
					} else if (i - 1 >= 0 && imgSrc[pos - imgWidth] == 0) {
						edgePixel = true;
					} else if (i - 1 >= 0 && j + 1 < imgWidth
							&& imgSrc[pos - imgWidth + 1] == 0) {
						edgePixel = true;
					} else if (j - 1 >= 0 && imgSrc[pos - 1] == 0) {
						edgePixel = true;
					} else if (j + 1 < imgWidth && imgSrc[pos + 1] == 0) {
						edgePixel = true;
					} else if (i + 1 < imgHeight && j - 1 >= 0
							&& imgSrc[pos + imgWidth - 1] == 0) {
						edgePixel = true;
					} else if (i + 1 < imgHeight && imgSrc[pos + imgWidth] == 0) {
						edgePixel = true;
					} else if (i + 1 < imgHeight && j + 1 < imgWidth
							&& imgSrc[pos + imgWidth + 1] == 0) {
						edgePixel = true;
					}
					if (edgePixel)
						imgSrc[pos] |= 0xff000000;
				}

			}
	}

}
