/*
 * Keeps a two-dimensional outline of one implant between two control points, its occlusal end and
 * its apical end, in image-pixel units. The constructor reads the endpoints from the implant
 * definition and builds a rotated rectangle. contains() then hit-tests a mouse press, picks
 * translation or a rotation about one end, and records the press in m_PrevPnt. Each move() applies
 * the cursor delta to the control points, writes them back to the implant and rebuilds the shape.
 * drawOnImage renders a translucent cylinder, or a voxel slice once setVoxelBytes has been given
 * data, and an attached sleeve shares the same control points and transforms.
 */
package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.typesg.Implant;

/**
 * Holds mutable interaction state, so press, move and draw calls for one implant are expected to
 * reach the same instance.
 */
public class ImplantShape2D {

	private GeneralPath m_Bounds;
	private Color m_Color;
	private int m_Id;
	private PointProjection m_CtrlPnt1;// The two points defining the orientation of the Implant
	private PointProjection m_CtrlPnt2;
	private PointProjection m_AttachedPnt1; // The two points defining the orientation of the Implant after last transformation
	private PointProjection m_AttachedPnt2;
	private Point m_PrevPnt = new Point(); // needed to compute the current transformation of the Implant
	private AffineTransform m_ScaledRotateTrans = new AffineTransform(); // the current rotation operation of the Implant, if rotation is performed
	/**
	 * Same rotation as m_ScaledRotateTrans but pivoting on the unscaled control point, so it can
	 * be applied to the control points themselves.
	 */
	private AffineTransform m_NonScaledRotateTrans = new AffineTransform();
	/**
	 * Accumulates every translation delta of move() and is handed to the sleeve with the other
	 * transforms.
	 */
	private AffineTransform m_TranslateTrans = new AffineTransform();
	private AffineTransform m_ScaleTrans = new AffineTransform(); // the current scale transform
	/**
	 * Rotation about control point 1 that turns the straight-down rectangle onto the axis from
	 * control point 1 to control point 2.
	 */
	private AffineTransform m_OriginalTrans = new AffineTransform();
	private int m_Movement; // type of performed transformation (see constants below)
	public final static int TRANSLATION = 0;
	public final static int UPPER_ROTATE = 1;
	public final static int LOWER_ROTATE = 2;
	private boolean m_Activated = false; // current activation status of the Implant
	private boolean m_CtrlPntsSet = false; // true, if the two Implant definition points are set
	private boolean m_Moved = false; // true, if a transformation has been performed
	private boolean m_First = true;
	/**
	 * Only the cylinder path checks this flag before drawing the axis line.
	 */
	private boolean m_Visible = true;

	public int pntCnt = 0;

	BufferedImage outputImage;
	LinkedList<Point2d> m_Points;

	/**
	 * Integer-truncated bounding box of the points given to addPoint, shifted along with the
	 * implant when move() translates.
	 */
	private int m_MinX;
	private int m_MaxX;
	private int m_MinY;
	private int m_MaxY;

	private int m_XSize = 0;	// size the source image
	private int m_YSize = 0;

	/**
	 * Running sum of all translation deltas applied by move(), in image pixels.
	 */
	private Point2f m_Translation = new Point2f();
	private int m_MinDistance = 0;
	/**
	 * Display scale of the last draw call, which move() uses to place the pivot of the scaled
	 * rotation.
	 */
	private double m_CurScale = 1;
	/**
	 * Rotated implant rectangle in image-pixel units, used for hit-testing and for cylinder
	 * drawing.
	 */
	private Shape m_ImplantShape;
	private boolean m_LimitCheck = true; // true, if movements outside the image space should be ignored

	/**
	 * Entry n selects bit n of a byte in the bit-packed voxel data.
	 */
	static final int m_MASK[] = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

	private double[] m_MinB;
	private double[] m_MaxB;
	private double[] m_MinLimY;
	private double[] m_MaxLimY;

	/**
	 * One bit per voxel, indexed as drawRealisticOnImage computes.
	 */
	private byte[] m_ImplantVoxelData;
	/**
	 * Selects the voxel-slice drawing path in drawOnImage.
	 */
	private boolean m_Realistic = false;
	private int m_SliceType = 0;

	private boolean m_HasPoints = false;

	private CImplant m_Implant;
	private CSleeve m_Sleeve;
	private double m_PixelSize;
	private IVoxelSource m_VoxelReader; // voxel model of the Implant
	/**
	 * Image pixels divided by this factor give voxels, so voxel counts are divided by it to get
	 * pixel lengths.
	 */
	private double m_VoxelizingScale;
	private double m_OrigRotation = 0;
	/**
	 * Implant length in image pixels, the definition length divided by m_PixelSize.
	 */
	private double m_ImplantLength;
	private SleeveShape2D m_SleeveShape2D; // the associated Sleeve, if attached to the Implant

	private CImplant m_MovedImplant;
	/**
	 * Added before each int cast so that non-negative coordinates round to the nearest pixel
	 * instead of truncating.
	 */
	final double ROUND = 0.5;

	/**
	 * Direction of the axis from control point 1 to control point 2, from atan2 after each move.
	 */
	private double m_CtrlPntAngle;

	private static final boolean DEBUG = false;

	/** Constructor
	 * @param implant		implant definition containing the data about the Implant
	 * @param pixelSize	pixel size of the source image (used to convert the dimension values from measuring units to pixels)
	 */
	public ImplantShape2D(CImplant implant, double pixelSize)
	{
		m_Color = new Color(implant.getImplant().getColor());
		m_Id = implant.getImplant().getImplantID();
		m_Points = new LinkedList<>();
		m_Implant = implant;
		m_PixelSize = pixelSize;
		// The sleeve shape is built only when the implant reports a sleeve and the sleeve object
		// exists; all later sleeve calls test m_SleeveShape2D for null.
		if (implant.hasSleeve() && implant.getSleeve() != null)
		{
			m_SleeveShape2D = new SleeveShape2D(m_Implant, pixelSize);
			m_Sleeve = m_Implant.getSleeve();
		}

		// initShape must run before generateShape, because generateShape reads the control points
		// that initShape creates.
		initShape();
		generateShape();
	}

	public void setVoxelBytes(byte[] voxBytes)
	{
		if (voxBytes != null)
		{
			m_VoxelReader = new VoxelFileReader();
			// The bit-packed result is what drawRealisticOnImage reads with m_MASK.
			m_ImplantVoxelData = m_VoxelReader.load3DData(voxBytes);
			// Example: pixel size 0.2, voxeling scale 10 and resolution 1 give 0.2 * 0.1 * 1 =
			// 0.02, so one voxel spans 1 / 0.02 = 50 image pixels; the float cast drops precision.
			m_VoxelizingScale = (float) (m_PixelSize * (1.0 / m_VoxelReader.getVoxelingScale())
					* m_VoxelReader.getVoxelizingRes());
			m_Realistic = true;
		} else
			m_Realistic = false;
	}

	public CImplant getCurrentImplant()
	{
		return m_Implant;
	}

	public CImplant getImplant()
	{
		return m_Implant;
	}

	public void updateMovedImplant()
	{
		// Control point 1 is written back as the occlusal end and control point 2 as the apical
		// end, in the image-pixel units initShape read them in.
		m_Implant.getImplant().setOcclusalX(m_CtrlPnt1.m_X);
		m_Implant.getImplant().setOcclusalY(m_CtrlPnt1.m_Y);
		m_Implant.getImplant().setApicalX(m_CtrlPnt2.m_X);
		m_Implant.getImplant().setApicalY(m_CtrlPnt2.m_Y);
	}

	public boolean isVisible()
	{
		// Depends only on the implant's flags; m_Visible and the activation state play no part.
		if (m_Implant.isDeleted() || !m_Implant.isVisible())
			return false;
		return true;
	}

	public void setDataDimensions(int xSize, int ySize)
	{
		m_XSize = xSize;
		m_YSize = ySize;
	}

	public void setColor(Color newColor)
	{
		m_Color = newColor;
	}

	public void setActivated(boolean mode)
	{
		m_Activated = mode;
	}

	public boolean isActivated()
	{
		return m_Activated;
	}

	public boolean ctrlPntsSet()
	{
		return m_CtrlPntsSet;
	}

	private void initShape()
	{
		Implant implant = m_Implant.getImplant();

		double x1 = implant.getOcclusalX();
		double y1 = implant.getOcclusalY();
		double x2 = implant.getApicalX();
		double y2 = implant.getApicalY();

		double w = implant.getDisplayDiam() / m_PixelSize;
		// Lengths are divided by the pixel size, e.g. length 10 with pixel size 0.1 gives 100
		// pixels.
		m_ImplantLength = implant.getImplantLength() / m_PixelSize;

		m_CtrlPnt1 = new PointProjection(0, 4, PointProjection.CIRCLE, 10);
		m_CtrlPnt1.set(x1, y1);
		m_CtrlPnt1.setVisible(true);

		m_CtrlPnt2 = new PointProjection(0, 4, PointProjection.CIRCLE, 10);
		m_CtrlPnt2.set(x2, y2);
		m_CtrlPnt2.setVisible(true);

		// The attached points alias the control point objects, so a change made through one name
		// shows in the other.
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		m_CtrlPntsSet = true;
	}

	private void generateShape()
	{
		Implant implant = m_Implant.getImplant();

		double x1 = m_CtrlPnt1.m_X;
		double y1 = m_CtrlPnt1.m_Y;
		double x2 = m_CtrlPnt2.m_X;
		double y2 = m_CtrlPnt2.m_Y;

		double w = implant.getDisplayDiam() / m_PixelSize;
		// Recomputed on every rebuild, so a changed implant length takes effect at the next move.
		m_ImplantLength = implant.getImplantLength() / m_PixelSize;

		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		m_CtrlPntsSet = true;

		if (x1 != m_CtrlPnt1.m_X)
		{
		}
		if (y1 != m_CtrlPnt1.m_Y)
		{
		}
		if (x2 != m_CtrlPnt2.m_X)
		{
		}
		if (y2 != m_CtrlPnt2.m_Y)
		{
		}

		// Axis-aligned rectangle of display diameter w, centred horizontally on control point 1
		// and hanging one implant length straight down from it.
		m_ImplantShape = new Rectangle2D.Double(x1 - w / 2, y1, w, m_ImplantLength);
		// get the angle of rotation
		m_OrigRotation = getAngle(x1, y1 + m_ImplantLength, m_CtrlPnt1, m_CtrlPnt2, true);
		m_OriginalTrans = AffineTransform.getRotateInstance(m_OrigRotation, m_CtrlPnt1.m_X, m_CtrlPnt1.m_Y);
		m_ImplantShape = m_OriginalTrans.createTransformedShape(m_ImplantShape);

		// The sleeve receives the same control point objects and transforms, so it follows every
		// rebuild of the implant.
		if ((m_SleeveShape2D != null) && (m_Implant.hasSleeve() && m_Implant.getSleeve() != null))
		{
			m_SleeveShape2D.setCtrlPoints(m_CtrlPnt1, m_CtrlPnt2);
			m_SleeveShape2D.setTransformation(m_OriginalTrans, m_ScaledRotateTrans, m_NonScaledRotateTrans,
					m_TranslateTrans);
			m_SleeveShape2D.generateShape();
			m_SleeveShape2D.setActivated(m_Activated);
		}
	}

	public boolean hasPoints()
	{
		return m_HasPoints;
	}

	public void addPoint(Point2d newPnt)
	{
		// The first point initialises the box; later points widen it, and else-if is enough
		// because min never exceeds max after the first point.
		if (m_Points.size() == 0)
		{
			m_Points.add(newPnt);
			m_MinX = m_MaxX = (int) newPnt.x;
			m_MinY = m_MaxY = (int) newPnt.y;
		} else
		{
			m_Points.add(newPnt);
			int x = (int) newPnt.x;
			int y = (int) newPnt.y;
			if (x < m_MinX)
				m_MinX = x;
			else if (x > m_MaxX)
				m_MaxX = x;
			if (y < m_MinY)
				m_MinY = y;
			else if (y > m_MaxY)
				m_MaxY = y;
		}
	}

	/**
	 * Add points and sort them
	 * @param x
	 * @param y
	 * @param print
	 */
	public void addPoint(int x, int y, boolean print)
	{
		Point2d np = new Point2d(x, y);

		if (m_Points.size() == 0)
		{
			m_Points.add(np);
			m_MinX = m_MaxX = x;
			m_MinY = m_MaxY = y;
		} else
		{
			Point2d fp = m_Points.getFirst();
			Point2d lp = m_Points.getLast();

			// The new point is prepended when its y differs from the first point's y by more than
			// 1 and appended otherwise. Example: with a first y of 10, y = 12 is prepended and y =
			// 11 is appended.
			double fdist = Math.abs(fp.y - y);
			double ldist = Math.abs(lp.y - y);

			if (fdist > 1)
				m_Points.addFirst(np);
			else
				m_Points.add(np);

			if (x < m_MinX)
				m_MinX = x;
			else if (x > m_MaxX)
				m_MaxX = x;
			if (y < m_MinY)
				m_MinY = y;
			else if (y > m_MaxY)
				m_MaxY = y;
		}
	}

	/**
	 * Draws the shape transformed to the current frame context on an image which may be a printout or display
	 * image. The shape is rendered filling the shape and drawing its border with the implant color. A line through
	 * the two CtrlPnts is drawn, if the boolean parameter stick is set true.
	 * If the shape is activated, the two CtrlPnts are filled white and drawn black.
	 * @param image : image which may be a printout or display image
	 * @param print : set true, when the shape is drawn on a printout
	 * @param color : set false, when the shape should be drawn in black and white on a printout (=removeColor)
	 * @param scale : the scale factor of the display image
	 * @param stick : set true, when the line through the CtrlPnts should be drawn
	 */
	public void drawOnImage(BufferedImage image, boolean print, boolean color, double scale, boolean stick)
	{
		if (m_Realistic)
			drawRealisticOnImage(image, print, color, scale, stick);
		else
			drawCylinderOnImage(image, print, color, scale, stick);
	}

	public void drawCylinderOnImage(BufferedImage image, boolean print, boolean color, double scale, boolean stick)
	{
		Shape shape;
		// Remembered so that a later move() can place its scaled rotation pivot in display
		// coordinates.
		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		// Maps the image-pixel shape into the coordinates of the target image.
		m_ScaleTrans.scale(scale, scale);

		Graphics2D m_G2d = null;

		try
		{
			m_G2d = image.createGraphics();

			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			// A black-and-white printout draws the implant in white instead of its own colour.
			if (print && !color)
				m_G2d.setColor(Color.WHITE);
			else
				m_G2d.setColor(m_Color);

			// After a rotation the graphics are rotated by the last rotation about the scaled
			// pivot; translations are already in the control points and the rebuilt shape.
			if (m_Moved)
				if (m_Movement != TRANSLATION)
					m_G2d.transform(m_ScaledRotateTrans);

			shape = m_ScaleTrans.createTransformedShape(m_ImplantShape);

			Composite oldcomposite = m_G2d.getComposite();
			// The body is filled at 20% opacity, and the old composite is restored before the
			// outline so the border is opaque.
			float alpha = 0.2f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);

			m_G2d.setComposite(composite);
			m_G2d.fill(shape);
			m_G2d.setComposite(oldcomposite);

			m_G2d.setStroke(new BasicStroke(1));

			m_G2d.draw(shape);
			m_G2d.setStroke(new BasicStroke(1));
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (stick && m_Visible && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible())
			{
				// The axis line runs 40 image pixels past each control point. Example: (100,100)
				// to (100,200) gives dy = 100, dist = 100, scaled to 40, so the line spans y = 60
				// to 240 before scaling.
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				dx *= 40 / dist;
				dy *= 40 / dist;
				m_G2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + ROUND), (int) ((m_CtrlPnt1.m_Y - dy) * scale + ROUND),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + ROUND), (int) ((m_CtrlPnt2.m_Y + dy) * scale + ROUND));
			}

			// On screen only, an active implant shows 8-pixel handles centred on the scaled
			// control points, first outlined in black and then filled with white.
			if (m_Activated)
				if (!print)
				{
					m_G2d.setColor(Color.BLACK);
					m_G2d.setStroke(new BasicStroke(2));
					if (m_CtrlPnt1.isVisible())
					{
						m_G2d.drawOval((int) (m_CtrlPnt1.m_X * scale + ROUND) - 4, (int) (m_CtrlPnt1.m_Y * scale + ROUND)
								- 4, 8, 8);
						m_G2d.setColor(Color.WHITE);
						m_G2d.fillOval((int) (m_CtrlPnt1.m_X * scale + ROUND) - 4, (int) (m_CtrlPnt1.m_Y * scale + ROUND)
								- 4, 8, 8);
					}
					if (m_CtrlPnt2.isVisible())
					{
						m_G2d.setColor(Color.BLACK);
						m_G2d.drawOval((int) (m_CtrlPnt2.m_X * scale + ROUND) - 4, (int) (m_CtrlPnt2.m_Y * scale + ROUND)
								- 4, 8, 8);
						m_G2d.setColor(Color.WHITE);
						m_G2d.fillOval((int) (m_CtrlPnt2.m_X * scale + ROUND) - 4, (int) (m_CtrlPnt2.m_Y * scale + ROUND)
								- 4, 8, 8);
					}
				}
			// This graphics context is released before the sleeve draws, so the sleeve renders on
			// top of the implant.
			m_G2d.dispose();

			if (m_SleeveShape2D != null)
			{
				m_SleeveShape2D.drawCylinderOnImage(image, print, color, scale, stick);
			}

		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	public void drawRealisticOnImage(BufferedImage image, boolean print, boolean color, double scale, boolean stick)
	{
		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);

		Graphics2D m_G2d = (Graphics2D) image.getGraphics();

		int xSize = image.getWidth();
		int ySize = image.getHeight();

		try
		{
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			if (print && !color)
				m_G2d.setColor(Color.WHITE);
			else
				m_G2d.setColor(m_Color);

			if (m_Moved)
				if (m_Movement != TRANSLATION)
					m_G2d.transform(m_ScaledRotateTrans);

			BufferedImage bi = null;
			int[] impImgBlob = null;

			Composite oldComposite = m_G2d.getComposite();
			float alpha = 1;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);

			m_G2d.setComposite(composite);

			// Keeps the implant's RGB and replaces its alpha with 0x40, about 25% opacity, for
			// interior voxels.
			int implantColorInt = 0x40000000 | (m_Color.getRGB() & 0x00ffffff);

			int sizeX = m_VoxelReader.getSizeX();
			int sizeY = m_VoxelReader.getSizeY();
			int sizeZ = m_VoxelReader.getSizeZ();

			// Horizontal offset of half the voxel width in pixels, plus half the voxelizing offset
			// in pixels, times the display scale. Example: sizeX 100 with factor 2 gives 50 * 0.5
			// = 25 pixels before the offset term.
			double offsetX = ((sizeX / 2) * (1 / m_VoxelizingScale) + ROUND * m_VoxelReader.getVoxelizingOffsetY()
					/ m_PixelSize)
					* scale;
			// Chosen so the bottom of the drawn slice lies one implant length, less the offset,
			// below control point 1.
			double offsetY = (sizeY * (1 / m_VoxelizingScale) - m_ImplantLength + m_VoxelReader.getVoxelizingOffsetY()
					/ m_PixelSize)
					* scale;
			if (bi != null && bi.getWidth() == sizeX && bi.getHeight() == sizeY)
				Arrays.fill(impImgBlob, 0);
			else
			{
				// The ARGB image has the voxel grid's size, and the loop below fills the int array
				// taken from it.
				bi = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}

			int currentByte = 0;
			int remainder = 0;
			int temp = 0;
			float impX = 0f;
			float impY = 0f;
			float impZ = 0f;
			float scaleFactorInvFloat = (float) (1 / scale);
			int index = 0;
			int x = 0;
			int y = 0;
			int z = 0;
			// Stride of one x step in the voxel index, because the data is x-major, then z, then
			// y.
			int impVoxSizeZY = sizeZ * sizeY;

			for (int i = 0; i < sizeY; i++)
				for (int j = 0; j < sizeX; j++)
				{
					x = j;
					y = i;
					// Only the middle slice along z is drawn.
					z = sizeZ / 2;

					// read the value from the voxel data
					index = (impVoxSizeZY * x) + (sizeY * z) + (y);
					currentByte = index >> 3;
					temp = index & 7;
					// For a non-negative index this is simply index & 7.
					remainder = ((index < 0) ? (temp == 0) ? 0 : (temp | 0xfffffff8) : (temp));

					// The 0xff mask reads the signed byte as unsigned before the bit test.
					if ((m_ImplantVoxelData[currentByte] & 0xff & m_MASK[remainder]) > 0)
					{
						// Rows and columns are both reversed, so voxel (0,0) lands in the
						// bottom-right pixel.
						impImgBlob[(sizeY - 1 - i) * sizeX + (sizeX - 1 - j)] = implantColorInt;
					}
				}
			// Resizes voxels to image pixels and then to the display scale in one step.
			bi = ImageTools.scaleImage(bi, (1 / m_VoxelizingScale) * scale, 1);
			// Gives full alpha to the boundary pixels of the slice so the outline stands out
			// against the 25% interior.
			markBinaryEdge(ImageTools.getArray24(bi), bi.getWidth(),bi.getHeight());
			// The slice is drawn in the rotated frame about the scaled control point 1, and the
			// rotation is undone afterwards so the axis line and handles are drawn unrotated.
			if (m_OrigRotation != 0)
				m_G2d.transform(AffineTransform.getRotateInstance(m_OrigRotation, m_CtrlPnt1.m_X * scale, m_CtrlPnt1.m_Y
						* scale));
			m_G2d.drawImage(bi, (int) (m_CtrlPnt1.m_X * scale - offsetX + ROUND), (int) (m_CtrlPnt1.m_Y * scale - offsetY
					+ ROUND), null);

			if (m_OrigRotation != 0)
				m_G2d.transform(AffineTransform.getRotateInstance(-1 * m_OrigRotation, m_CtrlPnt1.m_X * scale,
						m_CtrlPnt1.m_Y * scale));
			m_G2d.setStroke(new BasicStroke(1));
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Unlike the cylinder path, this one does not check m_Visible before drawing the axis
			// line.
			if (stick && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible())
			{
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				dx = 40 * dx / dist;
				dy = 40 * dy / dist;
				m_G2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + ROUND), (int) ((m_CtrlPnt1.m_Y - dy) * scale + ROUND),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + ROUND), (int) ((m_CtrlPnt2.m_Y + dy) * scale + ROUND));
			}

			if (m_Activated)
				if (!print)
				{
					m_G2d.setColor(Color.BLACK);
					m_G2d.setStroke(new BasicStroke(2));
					if (m_CtrlPnt1.isVisible())
					{
						// Ellipse2D keeps sub-pixel positions where the cylinder path truncates to
						// ints.
						m_G2d.draw(new Ellipse2D.Double(m_CtrlPnt1.m_X * scale + ROUND - 4, m_CtrlPnt1.m_Y * scale + ROUND
								- 4, 8, 8));
						m_G2d.setColor(Color.WHITE);
						m_G2d.fill(new Ellipse2D.Double(m_CtrlPnt1.m_X * scale + ROUND - 4, m_CtrlPnt1.m_Y * scale + ROUND
								- 4, 8, 8));
					}
					if (m_CtrlPnt2.isVisible())
					{
						m_G2d.setColor(Color.BLACK);
						m_G2d.draw(new Ellipse2D.Double(m_CtrlPnt2.m_X * scale + ROUND - 4, m_CtrlPnt2.m_Y * scale + ROUND
								- 4, 8, 8));
						m_G2d.setColor(Color.WHITE);
						m_G2d.fill(new Ellipse2D.Double(m_CtrlPnt2.m_X * scale + ROUND - 4, m_CtrlPnt2.m_Y * scale + ROUND
								- 4, 8, 8));
					}
				}
			
			// The sleeve draws through its own drawOnImage while this context is still open.
			if ((m_SleeveShape2D != null))
			{
				m_SleeveShape2D.drawOnImage(image, print, color, scale, stick);
			}
			m_G2d.setComposite(oldComposite);
			m_G2d.dispose();
			
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Sets the implant definition points from an external source which is given as a vector with two elements.
	 * @param ctrlPnts
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts)
	{
		// The vector must hold at least two elements. The objects are kept by reference, so later
		// moves change the caller's points, and the shape is rebuilt only on the next move().
		m_CtrlPnt1 = ctrlPnts.get(0);
		m_CtrlPnt2 = ctrlPnts.get(1);
		m_CtrlPntsSet = true;
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
	}

	/**
	 * Transforms the shape according to the vector between previous and current mouse pointer location. In case of
	 * rotation, the rotation center will be one of the two attached points. Additionally, the corresponding affine
	 * transformation is defined and the corresponding new implant definition points are generated.
	 */
	public void move(Point currPnt)
	{
		boolean moved = false;
		double currX = currPnt.x;
		double currY = currPnt.y;
		// The delta is taken against m_PrevPnt, which contains() stores unscaled and offset by
		// minY, so currPnt must be in those same coordinates.
		double diffX = currPnt.getX() - m_PrevPnt.getX();
		double diffY = currPnt.getY() - m_PrevPnt.getY();

		// Nothing changes unless limit checking is on and movementInLimits accepts the delta for
		// both control points.
		if (!m_LimitCheck || !movementInLimits(diffX, diffY))
			return;

		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;

		// UPPER_ROTATE pivots on control point 2 and swings control point 1 toward the cursor;
		// LOWER_ROTATE is the mirror case.
		if (m_Movement == UPPER_ROTATE)
		{
			if ((currPnt.x != m_AttachedPnt1.m_X) || (currPnt.y != m_AttachedPnt1.m_Y))
			{
				double angle = getAngle(currX, currY, m_AttachedPnt2, m_AttachedPnt1, false);
				// The scaled transform pivots at the display position of the fixed end and is used
				// for drawing; the unscaled one rotates the moving control point.
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle, m_AttachedPnt2.m_X * m_CurScale,
						m_AttachedPnt2.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform
						.getRotateInstance(angle, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
				moved = true;
				m_CtrlPnt1.transformPoint(m_NonScaledRotateTrans);
			}
		} else if (m_Movement == LOWER_ROTATE)
		{
			if ((currPnt.x != m_AttachedPnt2.m_X) || (currPnt.y != m_AttachedPnt2.m_Y))
			{
				double angle = getAngle(currX, currY, m_AttachedPnt1, m_AttachedPnt2, false);
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle, m_AttachedPnt1.m_X * m_CurScale,
						m_AttachedPnt1.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform
						.getRotateInstance(angle, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
				moved = true;
				m_CtrlPnt2.transformPoint(m_NonScaledRotateTrans);
			}
		} else if (m_Movement == TRANSLATION)
			if (!currPnt.equals(m_PrevPnt))
			{
				m_TranslateTrans.translate(diffX, diffY);
				m_Translation.x += diffX;
				m_Translation.y += diffY;
				// The attached points alias the control points here, so this shifts the control
				// points themselves.
				m_AttachedPnt1.m_X += diffX;
				m_AttachedPnt1.m_Y += diffY;
				m_AttachedPnt2.m_X += diffX;
				m_AttachedPnt2.m_Y += diffY;
				// Compound assignment onto the int fields truncates, e.g. m_MinX 10 plus 2.7 gives
				// 12.
				m_MinX += diffX;
				m_MaxX += diffX;
				m_MinY += diffY;
				m_MaxY += diffY;
				moved = true;
			}
		// Runs for every movement type, even when no branch changed the points.
		double dx2 = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
		double dy2 = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
		m_CtrlPntAngle = Math.atan2(dy2, dx2);
		// The implant definition is updated before the shape is rebuilt from the same control
		// points.
		updateMovedImplant();
		generateShape();
		m_Moved = true;
		// Makes the next delta incremental from this position.
		m_PrevPnt.setLocation(currPnt);
	}

	private boolean movementInLimits(double diffx, double diffy)
	{
		boolean inLimits = true;
		// Without control points, every delta is accepted.
		if (m_CtrlPntsSet)
		{
			double newX = m_CtrlPnt1.m_X + diffx;
			double newY = m_CtrlPnt1.m_Y + diffy;
			// Control point 1 must stay in (0, size] and control point 2 in [0, size). For an
			// image width of 512, x = 512 passes for point 1 but fails for point 2.
			if ((newX <= 0) || (newX > m_XSize))
				inLimits = false;
			else if ((newY <= 0) || (newY > m_YSize))
				inLimits = false;

			if (inLimits)
			{
				newX = m_CtrlPnt2.m_X + diffx;
				newY = m_CtrlPnt2.m_Y + diffy;
				if ((newX < 0) || (newX >= m_XSize))
					inLimits = false;
				else if ((newY < 0) || (newY >= m_YSize))
					inLimits = false;
			}
		}
		return inLimits;
	}

	public boolean moved()
	{
		return m_Moved;
	}

	/**
	 * Returns the signed angle that rotates the direction movedPnt minus basePnt onto currX,currY
	 * minus basePnt, negated when inverse is set.
	 */
	private double getAngle(double currX, double currY, PointProjection basePnt, PointProjection movedPnt,
			boolean inverse)
	{
		Vector2d prevDirec = new Vector2d(movedPnt.m_X, movedPnt.m_Y);
		Vector2d currDirec = new Vector2d(currX, currY);
		Point2d base = new Point2d(basePnt.m_X, basePnt.m_Y);

		prevDirec.sub(base);
		currDirec.sub(base);

		// Calculate the determinant
		double determ = prevDirec.x * currDirec.y - currDirec.x * prevDirec.y;
		// Vector2d.angle is unsigned in [0, pi]. Example: base (0,0), moved (10,0) and current
		// (0,10) give pi/2 with a determinant of 100, so the angle stays positive, matching
		// AffineTransform's rotation direction in y-down image space.
		double angle = prevDirec.angle(currDirec);
		if (determ <= 0)
			angle *= -1;
		if (inverse)
			angle *= -1;

		return angle;
	}

	public int getMovement()
	{
		return m_Movement;
	}

	public int getId()
	{
		return m_Id;
	}

	public PointProjection getAttachedPoint()
	{
		// For translation the control points are re-pointed at the attached points, which after
		// move() are the same objects.
		if (m_Movement == TRANSLATION)
		{
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2;
			return m_CtrlPnt1;
		} else if (m_Movement == LOWER_ROTATE)
		{
			// The last unscaled rotation is applied to the moving end through
			// PointProjection.transform before that end is returned.
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt2;
		}
		m_CtrlPnt1.transform(m_NonScaledRotateTrans);
		return m_CtrlPnt1;
	}

	public Point2f getTranslation()
	{
		return m_Translation;
	}

	public boolean contains(Point pnt, double scale, int minY)
	{
		boolean pntHit = false;
		// A hit on control point 1 alone starts a rotation about point 2; if both handles are hit,
		// the points overlap and a translation is chosen.
		if (m_CtrlPnt1.isVisible() && m_CtrlPnt1.contains(pnt, scale, minY))
		{
			pntHit = true;
			if (m_CtrlPnt2.contains(pnt, scale, minY))
				m_Movement = TRANSLATION;
			else
				m_Movement = UPPER_ROTATE;
		} else if (m_CtrlPnt2.isVisible() && m_CtrlPnt2.contains(pnt, scale, minY))
		{
			pntHit = true;
			if (m_CtrlPnt1.contains(pnt, scale, minY))
				m_Movement = TRANSLATION;
			else
				m_Movement = LOWER_ROTATE;
		} else if (m_ImplantShape.contains(pnt.getX() / scale, pnt.getY() / scale + minY))
		{
			pntHit = true;
			m_Movement = TRANSLATION;
		}
		// A sleeve hit leaves m_Movement as it was before.
		if (!pntHit && (m_SleeveShape2D != null))
		{
			pntHit = m_SleeveShape2D.contains(pnt, scale, minY);
		}
		if (pntHit)
			m_PrevPnt = new Point((int) ((double) pnt.x / scale), (int) ((double) pnt.y / scale) + minY);

		return pntHit;
	}

	protected void defineBounds()
	{
		if (!m_CtrlPntsSet)
			return;

		// The Stack is used as a Vector, and add(0, ...) prepends, giving the order p2b, p1b, p1a,
		// p2a for a non-crossing outline.
		Vector<Point2f> tmp = new Stack<>();
		double dx = 0;
		double dy = 0;
		double c1x = m_CtrlPnt1.m_X;
		double c2x = m_CtrlPnt2.m_X;
		double c1y = m_CtrlPnt1.m_Y;
		double c2y = m_CtrlPnt2.m_Y;

		double len = m_CtrlPnt1.distance(m_CtrlPnt2);

		// Unit axis times 10, used as a perpendicular offset. Example: c1 (50,0) and c2 (50,100)
		// give dy = 10, so the corners are (60,0), (40,0), (60,100) and (40,100), a band 20 pixels
		// wide.
		dx = ((c2x - c1x) / len) * 10;
		dy = ((c2y - c1y) / len) * 10;

		// add 2 vertical points along the first Point
		Point2f pnt = new Point2f((float) (c1x + dy), (float) (c1y - dx));

		tmp.add(pnt);
		pnt = new Point2f((float) (c1x - dy), (float) (c1y + dx));

		tmp.add(0, pnt);

		// add 2 vertical points along the second Point
		pnt = new Point2f((float) (c2x + dy), (float) (c2y - dx));

		tmp.add(pnt);
		pnt = new Point2f((float) (c2x - dy), (float) (c2y + dx));

		tmp.add(0, pnt);
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);

		pnt = tmp.get(0);
		m_Bounds.moveTo(pnt.x, pnt.y);
		for (Iterator<Point2f> ty = tmp.iterator(); ty.hasNext();)
		{
			Point2f p = ty.next();
			m_Bounds.lineTo(p.x, p.y);
		}
		m_Bounds.closePath();
	}

	public int getMinFrameDistance()
	{
		return m_MinDistance;
	}

	public String getValue()
	{
		return null;
	}

	/**
	 * Marks the non-transparent pixels of the 2D ImplantShape which border on a transparent pixel as opaque
	 * @param imgSrc
	 *            source image
	 * @param imgWidth
	 *            width of the source image
	 * @param imgHeight
	 *            height of the source image
	 */
	private void markBinaryEdge(int[] imgSrc, int imgWidth, int imgHeight)
	{
		int pos = 0;
		boolean edgePixel = false;

		// loop for each pixel of the slice
		for (int i = 0; i < imgHeight; i++)
			for (int j = 0; j < imgWidth; j++)
			{
				// The eight neighbours are checked in order, and the first transparent one marks
				// the pixel.
				edgePixel = false;
				// calculate the position in the array
				pos = i * imgWidth + j;
				// ignore values outside the slice or transparent pixels
				if ((i < 0) || (i >= imgHeight) || (j < 0) || (j >= imgWidth) || (imgSrc[pos] == 0))
					continue;

				// check, if there are neighbours which are transparent
				if ((i - 1 >= 0) && (j - 1 >= 0) && (imgSrc[pos - imgWidth - 1] == 0))
					edgePixel = true;
				else if ((i - 1 >= 0) && (imgSrc[pos - imgWidth] == 0))
					edgePixel = true;
				else if ((i - 1 >= 0) && (j + 1 < imgWidth) && (imgSrc[pos - imgWidth + 1] == 0))
					edgePixel = true;
				else if ((j - 1 >= 0) && (imgSrc[pos - 1] == 0))
					edgePixel = true;
				else if ((j + 1 < imgWidth) && (imgSrc[pos + 1] == 0))
					edgePixel = true;
				else if ((i + 1 < imgHeight) && (j - 1 >= 0) && (imgSrc[pos + imgWidth - 1] == 0))
					edgePixel = true;
				else if ((i + 1 < imgHeight) && (imgSrc[pos + imgWidth] == 0))
					edgePixel = true;
				else if ((i + 1 < imgHeight) && (j + 1 < imgWidth) && (imgSrc[pos + imgWidth + 1] == 0))
					edgePixel = true;

				if (edgePixel)
					// mark the pixel
					imgSrc[pos] |= 0xff000000;
			}
	}

    /**
     * Returns null when the implant has no sleeve.
     */
    public SleeveShape2D getSleeveShape2D() {
        return m_SleeveShape2D;
    }
}
