/*
 * Models a line drawn on an image slice as a middle point plus two end markers that mirror each
 * other about it, and draws it with its length as a text label. The first replacePnt call (or
 * setMiddlePoint) fixes the middle; each later call places one end at the pointer offset and the
 * other at the opposite offset, scaled so the full length stays between the minimum and maximum
 * given to the constructor. The min/max limit fields track a bounding box that movementInLimits
 * uses to check positions and translations. contains and move first mirror coordinates along any
 * axis whose direction is negative, then delegate. Drawing needs the end markers and label to
 * exist.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import torrotor.panoramic.Label2D;

import ralradex.tools.RxLogWriter;

import sellemex.tools.PointProjection;

public class PA2D {

	/**
	 * Null until the first point arrives; replacePnt uses this null to tell the first click from
	 * later ones.
	 */
	PointProjection m_MiddlePnt;

	Point m_Middle;

	/**
	 * m_Pnt1 and m_Pnt2 are created together on the first replacePnt call after the middle point,
	 * and always sit at opposite offsets from it.
	 */
	PointProjection m_Pnt1;

	PointProjection m_Pnt2;

	Label2D m_Label;

	/**
	 * Read back by getLabelPositions in list order.
	 */
	protected Vector<Label2D> m_Labels = new Vector<Label2D>();

	protected int m_Movement;

	public static final int POINT_TRANSLATION = 1;
	public static final int VALUE_TRANSLATION = 2;
	public static final String RIGHT = "R";
	public static final String LEFT = "L";

	public Stroke m_Stroke;
	public Color m_Color;
	public Color m_EditColor;

	protected boolean m_Activated = false;

	protected boolean m_Attached = false;

	protected boolean m_CtrlPntsSet = false;

	protected boolean m_Moved = false;

	protected boolean m_TextMoved = false;

	protected int m_AttachedIndex;

	Graphics2D m_G2d;

	BufferedImage outputImage;

	protected int m_MinX;

	protected int m_MaxX;

	protected int m_MinY;

	protected int m_MaxY;

	protected Point m_PrevPnt = new Point();

	private Area m_Bounds = new Area();

	/**
	 * Image size used to mirror coordinates when a direction is negative and to bound movement
	 * checks; both stay 0 until setDataDimensions is called.
	 */
	protected int m_XSize = 0, m_YSize = 0;

	protected boolean m_LimitCheck = false;

	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	protected double m_PixelSize = 1.0;

	protected boolean m_Done = false;

	protected String m_Value;

	protected int m_Slice;

	protected String m_Side;

	protected int m_AnnotationNumber;

	protected boolean m_Stored = false;

	protected boolean m_UpdateValue = true;

	/**
	 * True until the first limits update, which seeds min and max from that single point.
	 */
	protected boolean m_First = true;

	protected Color m_PntColor = Color.WHITE;

	protected Color m_TextColor = Color.WHITE;

	protected Color m_AttachedColor = Color.RED;

	protected int m_MinDistance = 0;

	/**
	 * Bounds on the full line length, which is twice the middle-to-pointer distance, in image
	 * coordinate units.
	 */
	private double m_MinValueInVoxels, m_MaxValueInVoxels;

	public PA2D(double pixelSize, String side, double minValueInVoxels, double maxValueInVoxels) {
		m_Stroke = new BasicStroke(1.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		m_Color = Color.GREEN;
		m_EditColor = Color.GREEN;
		m_LimitCheck = true;
		m_PixelSize = pixelSize;
		m_Side = side;
		m_MinValueInVoxels = minValueInVoxels;
		m_MaxValueInVoxels = maxValueInVoxels;
	}

	public void setEditColor(Color color) {
		m_EditColor = color;
	}

	public void setTextColor(Color textColor) {
		m_TextColor = textColor;
	}

	public void setDataDimensions(int xSize, int ySize) {
		m_XSize = xSize;
		m_YSize = ySize;
	}

	public void setColor(Color newColor) {
		m_Color = newColor;
	}

	/**
	 * Set slice the PA belongs to.
	 * 
	 * @param slice
	 *           Slice identifier.
	 */
	public void setSlice(int slice) {
		m_Slice = slice;
	}

	public int getSlice() {
		return m_Slice;
	}

	public String getPASide() {
		return m_Side;
	}

	/**
	 * Giving an annotation number also marks the line as stored, which stored() then reports.
	 */
	public void setAnnotationNumber(int annoNumber) {
		m_AnnotationNumber = annoNumber;
		m_Stored = true;
	}

	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public boolean stored() {
		return m_Stored;
	}

	public void setStroke(Stroke stroke) {
		m_Stroke = stroke;
	}

	public int getId() {
		return 0;
	}

	/**
	 * Creates the middle marker from the point's integer coordinates and seeds the limits with it;
	 * replacePnt can only place end markers after this.
	 */
	public void setMiddlePoint(Point pnt) {
		m_Middle = pnt;
		m_MiddlePnt = new PointProjection(0, 4, PointProjection.CIRCLE, 10);
		int x = pnt.x;
		int y = pnt.y;
		m_MiddlePnt.set(x, y);
		m_MiddlePnt.setVisible(true);
		updateLimits(x, y);
		m_First = false;
	}

	public Point getMiddlePoint() {
		return m_Middle;
	}

	/**
	 * Grows the bounding box to include the point. Example: limits x 100..120 and x 90 give minX
	 * 90, while maxX stays 120.
	 */
	protected void updateLimits(int x, int y) {
		if (m_First) {
			m_MaxX = x;
			m_MinX = x;
			m_MaxY = y;
			m_MinY = y;
			m_First = false;
		}
		if (x < m_MinX) {
			m_MinX = x;
		}
		else if (x > m_MaxX) {
			m_MaxX = x;
		}
		if (y < m_MinY) {
			m_MinY = y;
		}
		else if (y > m_MaxY) {
			m_MaxY = y;
		}
	}

	public boolean done() {
		return m_Done;
	}

	/**
	 * Copies the current coordinates into a new Point3d; the end markers must have been placed by
	 * replacePnt first.
	 */
	public Point3d getCtrlPnt1() {
		return new Point3d(m_Pnt1.m_X, m_Pnt1.m_Y, m_Pnt1.m_Z);
	}

	public Point3d getCtrlPnt2() {
		return new Point3d(m_Pnt2.m_X, m_Pnt2.m_Y, m_Pnt2.m_Z);
	}

	public Vector<Point3d> getLabelPositions() {
		Vector<Point3d> labelPos = new Vector<Point3d>();
		for (Label2D l : m_Labels) {
			labelPos.add(l.getPositionPnt());
		}
		return labelPos;
	}

	/**
	 * Recomputes limits from the three markers, each rounded to the nearest integer, so unlike
	 * updateLimits it counts the clamped ends; all three markers must exist.
	 */
	protected void defineBounds() {
		double min = Math.min(m_Pnt1.m_X, m_Pnt2.m_X);
		min = Math.min(min, m_MiddlePnt.m_X);
		m_MinX = (int)(min + .5);
		min = Math.min(m_Pnt1.m_Y, m_Pnt2.m_Y);
		min = Math.min(min, m_MiddlePnt.m_Y);
		m_MinY = (int)(min + .5);
		double max = Math.max(m_Pnt1.m_X, m_Pnt2.m_X);
		max = Math.max(max, m_MiddlePnt.m_X);
		m_MaxX = (int)(max + .5);
		max = Math.max(m_Pnt1.m_Y, m_Pnt2.m_Y);
		max = Math.max(max, m_MiddlePnt.m_Y);
		m_MaxY = (int)(max + .5);
	}

	/**
	 * First call sets the middle point; each later call places the two ends symmetric about it.
	 */
	public void replacePnt(Point pnt) {
		if (m_MiddlePnt == null) {
			setMiddlePoint(pnt);
		}
		else {
			// The full length is twice the pointer distance because the other end mirrors it; a
			// pointer exactly on the middle changes nothing and also avoids dividing by zero
			// below.
			double dist = 2 * m_Middle.distance(pnt);
			if (dist == 0) {
				return;
			}
			int x = pnt.x;
			int y = pnt.y;
			// The first usable pointer position creates both end markers and the length label and
			// marks the line as done.
			if (m_Pnt1 == null) {
				m_Pnt1 = new PointProjection(1, 4, PointProjection.CIRCLE, 10);
				m_Pnt1.setVisible(true);
				m_Pnt2 = new PointProjection(2, 4, PointProjection.CIRCLE, 10);
				m_Pnt2.setVisible(true);
				m_Label = new Label2D(Label2D.LENGTH, 0, "PA" + m_Side);
				m_Label.setLast(false);
				m_Done = true;
			}
			double dx = x - m_MiddlePnt.m_X;
			double dy = y - m_MiddlePnt.m_Y;
			// Keep the full PA length within the allowed voxel range
			if (dist > m_MaxValueInVoxels) {
				// Example: middle (100,100), pointer (110,100), maximum 15: dist 20, ratio 0.75,
				// ends at (107.5,100) and (92.5,100), full length 15. Scaling dx and dy together
				// keeps the direction.
				double ratio = m_MaxValueInVoxels / dist;
				dx *= ratio;
				dy *= ratio;
			}
			else if (dist < m_MinValueInVoxels) {
				double ratio = m_MinValueInVoxels / dist;
				dx *= ratio;
				dy *= ratio;
			}
			m_Pnt1.set(m_MiddlePnt.m_X + dx, m_MiddlePnt.m_Y + dy);
			m_Pnt2.set(m_MiddlePnt.m_X - dx, m_MiddlePnt.m_Y - dy);
			m_Label.setPoint1(m_Pnt1);
			m_Label.setPoint2(m_Pnt2);
			// Limits follow the raw pointer position, not the clamped ends.
			updateLimits(x, y);
		}
	}

	public void setActivated(boolean mode) {
		m_Activated = mode;
	}

	public void setAttached(boolean mode) {
		m_Attached = mode;
	}

	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}

	public boolean moved() {
		return (m_Moved || m_TextMoved);
	}

	public int getMovement() {
		return m_Movement;
	}

	public Point2f getTranslation() {
		return null;
	}

	public PointProjection getAttachedPoint() {
		return null;
	}

	/**
	 * Mirrors the point along each axis whose direction is negative, e.g. width 512 and wDir -1
	 * turn x 12 into 500, then delegates to contains(Point).
	 */
	public boolean contains(Point pnt, int wDir, int hDir) {
		Point p = new Point(pnt.x, pnt.y);
		if (wDir < 0) {
			p.x = m_XSize - pnt.x;
		}
		if (hDir < 0) {
			p.y = m_YSize - pnt.y;
		}
		return contains(p);
	}

	public boolean contains(Point pnt) {
		boolean pntHit = false;
		return pntHit;
	}

	public int getMinFrameDistance() {
		return m_MinDistance;
	}

	/**
	 * Applies the same mirroring as contains before passing the point to move(Point).
	 */
	public void move(Point currPnt, int wDir, int hDir) {
		Point p = new Point(currPnt.x, currPnt.y);
		if (wDir < 0) {
			p.x = m_XSize - currPnt.x;
		}
		if (hDir < 0) {
			p.y = m_YSize - currPnt.y;
		}
		move(p);
	}

	public void move(Point currPnt) {
	}

	/**
	 * With point true, the coordinate must lie inside the image: 0 <= x < width and 0 <= y <
	 * height. Otherwise x and y are a translation of the whole box, shrunk by 30 on each side, and
	 * it is refused only when both shrunk edges leave the image on the same side. Example: width
	 * 500 and box x 100..200 give 130..170; x -150 leaves 20 inside and passes, x -180 puts both
	 * below 0 and fails.
	 */
	protected boolean movementInLimits(double x, double y, boolean point) {
		boolean inLimits = true;
		if (point == true) {
			if (x < 0 || x >= m_XSize) {
				inLimits = false;
			}
			if (y < 0 || y >= m_YSize) {
				inLimits = false;
			}
		}
		else {
			int minX = m_MinX + 30;
			int minY = m_MinY + 30;
			int maxX = m_MaxX - 30;
			int maxY = m_MaxY - 30;
			if ((minX + x < 0 && maxX + x < 0) || (minX + x >= m_XSize && maxX + x >= m_XSize)) {
				inLimits = false;
			}
			if ((minY + y < 0 && maxY + y < 0) || (minY + y >= m_YSize && maxY + y >= m_YSize)) {
				inLimits = false;
			}
		}
		return inLimits;
	}

	public void drawOnImage(Graphics2D m_G2d, boolean print, double scale, boolean color) {
		drawOnImage(m_G2d, 1, 1, print, scale, color);
	}

	/**
	 * Draws the PA line on the BufferedImage image together with its value
	 * label.
	 * 
	 * @param image
	 *           Image to draw the PA on.
	 * @param print
	 *           True if the PA is drawn for printing; the scale is then 1.
	 * @param scale
	 *           Scale applied to the PA coordinates.
	 * @param color
	 *           <code>false</code> if the line should be drawn white,
	 *           otherwise the line color or edit color is used.
	 */
	public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color) {
		// Creates a graphics for the image, draws without mirroring and disposes the graphics
		// afterwards.
		Graphics2D m_G2d = image.createGraphics();
		drawOnImage(m_G2d, 1, 1, print, scale, color);
		m_G2d.dispose();
	}

	public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color) {
		Graphics2D m_G2d = image.createGraphics();
		drawOnImage(m_G2d, wDir, hDir, print, scale, color);
		m_G2d.dispose();
	}

	/**
	 * Draws the PA line with the given graphics together with its value
	 * label.
	 * 
	 * @param m_G2d
	 *           Graphics to draw the PA with.
	 * @param print
	 *           True if the PA is drawn for printing; the scale is then 1.
	 * @param scale
	 *           Scale applied to the PA coordinates.
	 * @param color
	 *           <code>false</code> if the line should be drawn white,
	 *           otherwise the line color or edit color is used.
	 */
	public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale, boolean color) {
		// Printing ignores the given scale.
		if (print) {
			scale = 1.0;
		}
		try {
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Font f = m_G2d.getFont();
			m_G2d.setFont(f.deriveFont(Font.BOLD));
			m_G2d.setStroke(m_Stroke);

			// White when color is off; the normal color once the line is done and not being
			// edited; the edit color otherwise.
			if (!color) {
				m_G2d.setColor(Color.WHITE);
			}
			else if (m_Done && !m_Activated) {
				m_G2d.setColor(m_Color);
			}
			else {
				m_G2d.setColor(m_EditColor);
			}
			// Coordinates are scaled and rounded to the nearest pixel; this needs the end markers
			// and label, and any exception is logged rather than thrown.
			int x1 = (int)(m_Pnt1.m_X * scale + .5);
			int x2 = (int)(m_Pnt2.m_X * scale + .5);
			int y1 = (int)(m_Pnt1.m_Y * scale + .5);
			int y2 = (int)(m_Pnt2.m_Y * scale + .5);
			double dist = 0;
			m_G2d.drawLine(x1, y1, x2, y2);

			m_G2d.fillOval(x1 - 1, y1 - 1, 3, 3);
			// A 3-pixel dot is drawn at each end and at the integer midpoint of the scaled ends.
			m_G2d.fillOval(x1 + (x2 - x1) / 2 - 1, y1 + (y2 - y1) / 2 - 1, 3, 3);
			m_G2d.fillOval(x2 - 1, y2 - 1, 3, 3);

			// The label value times pixel size is rounded to a whole number before formatting, so
			// 87.3 * 0.16 = 13.968 prints as 14.00.
			dist = (int)(m_Label.getValue() * m_PixelSize + .5);
			String printValue = m_ValueFormat.format(dist);
			int posx = (int)(m_Label.m_X * scale + .5);
			int posy = (int)(m_Label.m_Y * scale + .5);

			// A black copy offset by one pixel gives the coloured text a shadow.
			m_G2d.setColor(Color.BLACK);
			m_G2d.drawString(printValue, posx + 1, posy + 1);

			// The text is highlighted when it has been moved and its label index is the attached
			// one.
			m_G2d.setColor((m_TextMoved && m_Label.getIndex() == m_AttachedIndex) ? m_AttachedColor : m_TextColor);
			m_G2d.drawString(printValue, posx, posy);
			// The original font is restored only when drawing finishes without an exception.
			m_G2d.setFont(f);
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	private double distance(PointProjection p1, PointProjection p2) {
		double dx;
		double dy;
		double p1x, p2x;
		double p1y, p2y;

		if (m_Side.endsWith("P")) {
			p1x = (int)(p1.m_X + .5);
			p2x = (int)(p2.m_X + .5);
			p1y = (int)(p1.m_Y * 1000.0) / 1000.0;
			p2y = (int)(p2.m_Y * 1000.0) / 1000.0;
		}
		else {
			p1x = (int)(p1.m_X * 1000.0) / 1000.0;
			p2x = (int)(p2.m_X * 1000.0) / 1000.0;
			p1y = (int)(p1.m_Y * 1000.0) / 1000.0;
			p2y = (int)(p2.m_Y * 1000.0) / 1000.0;
		}
		dx = p2x - p1x;
		dy = p2y - p1y;
		double dist = Math.sqrt(dx * dx + dy * dy);
		return dist * m_PixelSize;
	}

	public int getType() {
		return 3;
	}

	public String getValue() {
		return m_Value;
	}

	public void setValue(String value) {
		m_Value = value;
	}
}
