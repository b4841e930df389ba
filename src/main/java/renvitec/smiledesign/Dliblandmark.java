/*
 * Detects a face and its landmark points through the native dlib binding. From them it derives eye
 * centres, the point between them, a nose point and the eye-line tilt angle, plus copies of these
 * points rotated so the eyes are level. findLand drives the flow: getLandmarks converts the image
 * and calls global.findLandmarks, the flat result is split into a face rectangle and points, and
 * calcAlignments fills the position fields in place. The getters, the paint methods and
 * getCropRectangle only read this state, so until findLand succeeds they report the initial field
 * values or nothing.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.dlib.global;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

public class Dliblandmark
{
	/**
	 * Four landmark points sorted by x, followed by the point read from result values 12 and 13;
	 * filled by findLand.
	 */
	private Point2D[] m_FacePoints;

	/**
	 * Holds one rectangle built from the first four result values, read as corners x1, y1, x2, y2.
	 */
	private Rectangle2D[] m_FaceRects;

	private double m_Angle;

	public Point2D[] getFacePoints()
	{
		return m_FacePoints;
	}


	public Rectangle2D[] getFaceRects()
	{
		return m_FaceRects;
	}


	public double getAngle()
	{
		return m_Angle;
	}


	/**
	 * Returns the live field instance, which calcAlignments updates in place with setLocation, so
	 * a reference kept by a caller follows later detections.
	 */
	public Point2D getLeftEyePosition()
	{
		return LeftEyePosition;
	}


	public Point2D getRightEyePosition()
	{
		return RightEyePosition;
	}


	public Point2D getMiddleEyePosition()
	{
		return MiddlePointPosition;
	}


	public Point2D getNosePosition()
	{
		return NosePointPosition;

	}


	public Point2D getLeftEyePositionRotated()
	{
		return LeftEyePositionRotated;
	}


	public Point2D getRightEyePositionRotated()
	{
		return RightEyePositionRotated;
	}


	public Point2D getMiddleEyePositionRotated()
	{
		return MiddlePointPositionRotated;
	}


	public Point2D getNosePositionRotated()
	{
		return NosePointPositionRotated;
	}

	/**
	 * Requires an image whose raster is backed by a DataBufferInt, such as TYPE_INT_RGB; other
	 * raster types fail the cast with ClassCastException. Pixels are expanded to three shorts
	 * each, so a 640x480 image passes 921600 values to the native call.
	 */
	public double[] getLandmarks(BufferedImage img, boolean upscale)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		int[] data = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		short[] arr = new short[w * h * 3];

		ImageTools.convertRGBIntToShorts(data, arr);

		RxLogWriter.LOG.debug("data buffere size: " + arr.length + " w,h: " + w + "," + h);

		double[] ret_values = global.findLandmarks(arr, w, h, upscale);

		RxLogWriter.LOG.debug("found points: " + ret_values.length);
		RxLogWriter.LOG.debug("getLandmarks done.");

		return ret_values;
	}

	/**
	 * Returns true only for a native result of exactly 14 values. Other lengths leave the face
	 * points and rectangle set but skip calcAlignments. Results too short to parse throw and are
	 * caught; for example, an empty array gives an array size of 0/2-3 = -3.
	 */
	public boolean findLand(BufferedImage img, boolean upscale)
	{
		try
		{
			m_ImageWidth = img.getWidth();
			m_ImageHeight = img.getHeight();

			// first four values are the face rectangle corners, followed by x/y pairs of landmark points
			double[] points = getLandmarks(img, upscale);

			// For 14 values this allocates 14/2-3 = 4 slots, and the loop reads x/y pairs at
			// indices 4, 6, 8 and 10.
			m_FacePoints = new Point2D[points.length / 2 - 3];

			for (int i = 4; i < points.length - 3; i += 2)
			{
				double x = points[i];
				double y = points[i + 1];
				m_FacePoints[(i - 4) / 2] = new Point2D.Double(x, y);
			}

			ArrayList<Point2D> pointList = new ArrayList<Point2D>(Arrays.asList(m_FacePoints));

			Collections.sort(pointList, new Comparator<Point2D>()
			{
				public int compare(Point2D o1, Point2D o2)
				{
					// The x difference is truncated to int, so points less than one pixel apart in
					// x compare as equal and keep their list order.
					return (int) (o1.getX() - o2.getX());
				}
			});

			// The pair at indices 12 and 13 is appended after sorting, so for a 14-value result it
			// ends up fifth, outside the x ordering.
			pointList.add(new Point2D.Double(points[12], points[13]));

			// The list now holds one more element than the array passed in, so toArray returns a
			// new array of five entries.
			m_FacePoints = pointList.toArray(m_FacePoints);

			m_FaceRects = new Rectangle2D[1];
			m_FaceRects[0] = new Rectangle2D.Double(points[0], points[1], points[2] - points[0], points[3] - points[1]);

			if (points != null && points.length == 14)
			{
				calcAlignments();
				return true;
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}

		return false;
	}

	/**
	 * Initial coordinates reported by the getters until calcAlignments overwrites these objects in
	 * place.
	 */
	Point2D LeftEyePosition = new Point2D.Double(350, 480);
	Point2D RightEyePosition = new Point2D.Double(650, 480);
	Point2D MiddlePointPosition = new Point2D.Double(500, 450);
	Point2D NosePointPosition = new Point2D.Double(500, 450);

	Point2D LeftEyePositionRotated = new Point2D.Double(350, 480);
	Point2D RightEyePositionRotated = new Point2D.Double(650, 480);
	Point2D MiddlePointPositionRotated = new Point2D.Double(500, 450);
	Point2D NosePointPositionRotated = new Point2D.Double(500, 450);

	/**
	 * The four eye points; calcAlignments reassigns them to the m_FacePoints entries themselves
	 * rather than copying them.
	 */
	private Point2D LeftEyePts1 = new Point2D.Double(350, 480);
	private Point2D LeftEyePts2 = new Point2D.Double(350, 480);
	private Point2D RightEyePts1 = new Point2D.Double(350, 480);
	private Point2D RightEyePts2 = new Point2D.Double(350, 480);

	private Point2D LeftEyePts1Rotated = new Point2D.Double(350, 480);
	private Point2D LeftEyePts2Rotated = new Point2D.Double(350, 480);
	private Point2D RightEyePts1Rotated = new Point2D.Double(350, 480);
	private Point2D RightEyePts2Rotated = new Point2D.Double(350, 480);

	private int m_ImageWidth;

	private int m_ImageHeight;

	/**
	 * Treats the first two x-sorted points as the left pair and the next two as the right pair,
	 * and averages each pair into an eye centre. It then swaps the centres if needed so the left
	 * one has the smaller x.
	 */
	private boolean calcAlignments()
	{
		if (m_FacePoints != null && m_FacePoints.length >= 5)
		{
			LeftEyePts1 = m_FacePoints[0];
			LeftEyePts2 = m_FacePoints[1];
			RightEyePts1 = m_FacePoints[2];
			RightEyePts2 = m_FacePoints[3];

			Point2D centerPts = m_FacePoints[4];
			NosePointPosition.setLocation(centerPts);

			Point2D leftEyeCenter = new Point2D.Double((LeftEyePts1.getX() + LeftEyePts2.getX()) * .5, (LeftEyePts1.getY() + LeftEyePts2.getY()) * .5);
			Point2D rightEyeCenter = new Point2D.Double((RightEyePts1.getX() + RightEyePts2.getX()) * .5, (RightEyePts1.getY() + RightEyePts2.getY()) * .5);

			if (leftEyeCenter.getX() > rightEyeCenter.getX())
			{
				Point2D t = new Point2D.Double(leftEyeCenter.getX(), leftEyeCenter.getY());
				leftEyeCenter = rightEyeCenter;
				rightEyeCenter = t;
			}

			Point2D eyesCenter = new Point2D.Double((leftEyeCenter.getX() + rightEyeCenter.getX()) / 2.0, (leftEyeCenter.getY() + rightEyeCenter.getY()) / 2.0);

			double dY = (rightEyeCenter.getY() - leftEyeCenter.getY());
			double dX = (rightEyeCenter.getX() - leftEyeCenter.getX());

			// Example: left centre (400, 500) and right centre (600, 520) give dY = 20, dX = 200
			// and an angle of about 0.0997 rad, so m_Angle is about -0.0997.
			double angle = Math.atan2(dY, dX);

			LeftEyePosition.setLocation(leftEyeCenter);
			RightEyePosition.setLocation(rightEyeCenter);
			MiddlePointPosition.setLocation(eyesCenter);

			m_Angle = -angle;

			// Rotating by the negated angle about the eyes' midpoint leaves the midpoint fixed and
			// brings both rotated eye centres onto the same y.
			AffineTransform at = new AffineTransform();
			at.rotate(m_Angle, eyesCenter.getX(), eyesCenter.getY());

			at.transform(LeftEyePts1, LeftEyePts1Rotated);
			at.transform(LeftEyePts2, LeftEyePts2Rotated);
			at.transform(RightEyePts1, RightEyePts1Rotated);
			at.transform(RightEyePts2, RightEyePts2Rotated);

			at.transform(LeftEyePosition, LeftEyePositionRotated);
			at.transform(RightEyePosition, RightEyePositionRotated);
			at.transform(MiddlePointPosition, MiddlePointPositionRotated);
			at.transform(LeftEyePosition, LeftEyePositionRotated);
			at.transform(NosePointPosition, NosePointPositionRotated);

			return true;
		}
		else
		{
			RxLogWriter.LOG.debug("can't find points");
		}

		return false;
	}

	public Dliblandmark()
	{
	}


	/**
	 * Reads a JPEG from a fixed path and runs only getLandmarks, without parsing the result; an
	 * unreadable file is logged.
	 */
	public static void main(String args[])
	{
		String imagePath = "/projects/romexis_main_git2/RxOpenCVSD/data/input_image.jpg";

		Path path = Paths.get(imagePath);

		try
		{
			byte[] byteArr = Files.readAllBytes(path);
			BufferedImage img = null;
			try
			{
				img = ImageTools.loadFromByteArr(byteArr, "jpg");
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}

			Dliblandmark t = new Dliblandmark();
			t.getLandmarks(img, false);
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.error(e);
		}
	}


	public void paint(Graphics2D g2d)
	{
		if (m_FaceRects != null)
		{
			for (Rectangle2D rectF : m_FaceRects)
			{
				if (rectF != null)
				{
					g2d.setColor(Color.MAGENTA);
					g2d.drawRect((int) rectF.getX(), (int) rectF.getY(), (int) rectF.getWidth(), (int) rectF.getHeight());
				}
			}
		}

		paintOriginal(g2d);
	}



	/**
	 * Expects at least five face points, because it reads index 4. Each marker is a 10-pixel
	 * circle centred on its point, with the four eye points in red, blue, yellow and green.
	 */
	public void paintOriginal(Graphics2D g2d)
	{
		if (m_FacePoints != null)
		{
			for (Point2D p : m_FacePoints)
			{
				if (p != null)
				{
					g2d.setColor(Color.MAGENTA);
					g2d.drawOval((int) p.getX() - 5, (int) p.getY() - 5, 10, 10);

				}
			}

			Point2D centerPts = m_FacePoints[4];

			// Midpoint of the second and third points in x order, which differs from
			// MiddlePointPosition, the midpoint of the two averaged eye centres.
			Point2D eyeMiddle = new Point2D.Double((LeftEyePts2.getX() + RightEyePts1.getX()) * .5, (LeftEyePts2.getY() + RightEyePts1.getY()) * .5);

			g2d.setColor(Color.red);
			g2d.drawOval((int) LeftEyePts1.getX() - 5, (int) LeftEyePts1.getY() - 5, 10, 10);

			g2d.setColor(Color.blue);
			g2d.drawOval((int) LeftEyePts2.getX() - 5, (int) LeftEyePts2.getY() - 5, 10, 10);

			g2d.setColor(Color.yellow);
			g2d.drawOval((int) RightEyePts1.getX() - 5, (int) RightEyePts1.getY() - 5, 10, 10);

			g2d.setColor(Color.green);
			g2d.drawOval((int) RightEyePts2.getX() - 5, (int) RightEyePts2.getY() - 5, 10, 10);

			g2d.setColor(Color.black);
			g2d.drawOval((int) eyeMiddle.getX() - 5, (int) eyeMiddle.getY() - 5, 10, 10);

			g2d.drawLine((int) LeftEyePts1.getX(), (int) LeftEyePts1.getY(), (int) LeftEyePts2.getX(), (int) LeftEyePts2.getY());
			g2d.drawLine((int) RightEyePts1.getX(), (int) RightEyePts1.getY(), (int) RightEyePts2.getX(), (int) RightEyePts2.getY());

			g2d.drawLine((int) MiddlePointPosition.getX(), (int) MiddlePointPosition.getY(), (int) NosePointPosition.getX(), (int) NosePointPosition.getY());
		}
	}



	/**
	 * Draws the rotated points in the same colours as paintOriginal, adding the unrotated nose
	 * point for comparison.
	 */
	public void paintRotated(Graphics2D g2d)
	{
		if (m_FacePoints != null)
		{
			g2d.setColor(Color.red);
			g2d.drawOval((int) LeftEyePts1Rotated.getX() - 5, (int) LeftEyePts1Rotated.getY() - 5, 10, 10);

			g2d.setColor(Color.blue);
			g2d.drawOval((int) LeftEyePts2Rotated.getX() - 5, (int) LeftEyePts2Rotated.getY() - 5, 10, 10);

			g2d.setColor(Color.yellow);
			g2d.drawOval((int) RightEyePts1Rotated.getX() - 5, (int) RightEyePts1Rotated.getY() - 5, 10, 10);

			g2d.setColor(Color.green);
			g2d.drawOval((int) RightEyePts2Rotated.getX() - 5, (int) RightEyePts2Rotated.getY() - 5, 10, 10);

			g2d.setColor(Color.blue);
			g2d.drawOval((int) NosePointPositionRotated.getX() - 5, (int) NosePointPositionRotated.getY() - 5, 10, 10);

			g2d.setColor(Color.blue);
			g2d.drawOval((int) NosePointPosition.getX() - 5, (int) NosePointPosition.getY() - 5, 10, 10);

			g2d.setColor(Color.MAGENTA);

			g2d.drawOval((int) MiddlePointPositionRotated.getX() - 5, (int) MiddlePointPositionRotated.getY() - 5, 10, 10);

			g2d.drawOval((int) MiddlePointPositionRotated.getX() - 5, (int) MiddlePointPositionRotated.getY() - 5, 10, 10);

			g2d.drawLine((int) LeftEyePts1Rotated.getX(), (int) LeftEyePts1Rotated.getY(), (int) LeftEyePts2Rotated.getX(), (int) LeftEyePts2Rotated.getY());
			g2d.drawLine((int) RightEyePts1Rotated.getX(), (int) RightEyePts1Rotated.getY(), (int) RightEyePts2Rotated.getX(), (int) RightEyePts2Rotated.getY());

			g2d.drawLine((int) MiddlePointPositionRotated.getX(), (int) MiddlePointPositionRotated.getY(), (int) NosePointPositionRotated.getX(),
					(int) NosePointPositionRotated.getY());
		}
	}


	/**
	 * Grows the first face rectangle about its centre by 1.5 in width and 2 in height, then clamps
	 * it to the image size recorded by the last findLand call; returns null when no rectangle
	 * exists.
	 */
	public Rectangle getCropRectangle()
	{
		if (m_FaceRects != null && m_FaceRects.length > 0)
		{
			Rectangle2D r2d = m_FaceRects[0];
			double cx = r2d.getCenterX();
			double cy = r2d.getCenterY();
			double rw = r2d.getWidth();
			double rh = r2d.getHeight();

			double sw = 1.5;
			double sh = 2.0;

			// Example: a face at (400, 300) sized 200x240 has centre (500, 420) and gives a
			// 300x480 rectangle at (350, 180).
			double x1 = cx-(rw*sw)/2.0;
			double y1 = cy-(rh*sh)/2.0;

			Rectangle cropRect = new Rectangle((int)x1, (int) y1, (int)(rw*sw), (int)(rh*sh));

			// Negative origins move to 0 without shrinking the size, which shifts the rectangle
			// inward; then the far edges are cut at the image border. On a 640x480 image, the
			// example's bottom edge of 660 trims the height to 300.
			if (cropRect.getX() < 0)
				cropRect.x = 0;
			if (cropRect.getY() < 0)
				cropRect.y = 0;
			if (cropRect.getX() + cropRect.getWidth() > m_ImageWidth)
				cropRect.width = (int) (m_ImageWidth - cropRect.getX());
			if (cropRect.getY() + cropRect.getHeight() > m_ImageHeight)
				cropRect.height = (int) (m_ImageHeight - cropRect.getY());

			return cropRect;
		}
		return null;
	}
}
