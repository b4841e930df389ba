/*
 * Shows one cross-section of a 3D image volume in a Swing panel and overlays guides and
 * measurements on it. Each pixel (x, y) of slice s is sampled at m_Corner + x*m_UnitWidth +
 * y*m_UnitHeight + s*m_UnitDepth, optionally averaged over several slices, mapped through the
 * controller's RGB lookup table or pseudo colours, and scaled to fit the panel. setupPanel derives
 * that plane from the slice and implant orientations and fetches implant and nerve projections
 * from the HUDlg, regenerate rebuilds m_Image, and paint draws it with rulers, cross lines, ring,
 * labels and annotation layers. Every mouse handler converts between screen and data pixels
 * through m_ScaleFactor, m_Xoffset and m_Yoffset, so setScale must run after any size or zoom
 * change. The mouse wheel either steps slices or zooms, and a drag with no measurement active
 * rotates the sections through the dialog.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IScrollablePanel;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.tools.PseudoColors;
import sellemex.types_3d.Model2D;

public class HUAxialPanel extends JPanel implements IScrollablePanel {
	/**
	 * Volume-space step from one image row to the next.
	 */
	private RxVector3 m_UnitHeight;
	
	private RxVector3 m_UnitWidth;
	
	/**
	 * Volume position of data pixel (0, 0) on slice 0; the plane of the current slice is this
	 * point plus m_UnitDepth scaled by m_Slice.
	 */
	private RxVector3 m_Corner;
	
	private RxVector3 m_UnitDepth;
	
	/**
	 * Implant-frame counterparts of the slice vectors, used only to ask the dialog for the implant
	 * projection.
	 */
	private RxVector3 m_UnitHeightImp;
	
	private RxVector3 m_UnitWidthImp;
	
	private RxVector3 m_CornerImp;
	
	private RxVector3 m_UnitDepthImp;
	
	/**
	 * Image width in data pixels; on screen a data x lands at x * m_ScaleFactor + m_Xoffset.
	 */
	protected int m_Width = 0;
	
	protected int m_Height = 0;
	
	/**
	 * Number of slices; setSlice clamps m_Slice to 0..m_Depth.
	 */
	private int m_Depth = 0;

	/**
	 * Margin in screen pixels kept free around the image by setScale and the panel frame.
	 */
	protected int BORDER = 1;

	private Object m_Dir;

	protected CubeOrientation m_SliceOrientation;
	
	protected CubeOrientation m_ImplantOrientation;
	
	protected int m_Slice = 0;

	/**
	 * Slab thickness in mm; getDepthOffsets divides it by the pixel size to get how many slices
	 * are averaged.
	 */
	protected double m_Thickness;

	protected double m_PixelSize_mm;

	/**
	 * Multiplies the panel size in setScale; the zoom wheel keeps it strictly between 0.4 and 2.
	 */
	protected double m_ZoomFactor = 1;

	protected Color m_Color;

	protected BufferedImage m_Image;

	/**
	 * paint draws nothing while this is false.
	 */
	protected boolean m_GenerationState = true;

	protected boolean m_GenerationNeeded = true;

	/**
	 * Checked while building a colour slice; when set, getSliceAsBufferedImage clears it and
	 * returns null.
	 */
	private volatile boolean regenAbortRequested;
	
	private double[] splineCatmullPoints;

	private LinkedList<Point> m_SplineCtrlPoints;
	
	protected ArrayList<ArrayList<RxVector3[]>> m_Vec3Splines = new ArrayList<>();
	
	protected int m_CurrentPanoramic;
	
	protected int m_FocusPanoramic;

	protected int m_VisiblePanoramicCnt;

	protected double m_PanoramicDistance;

	private Point2d[] m_PanContourPnts;

	protected boolean m_PanoramicDrawing = false;

	protected boolean m_PanoramicEditing = false;

	protected boolean m_AngleMeasuring = false;

	protected boolean m_LengthMeasuring = false;

	protected boolean m_PolyLength = false;

	protected boolean m_MeasuringOn = false;

	private boolean m_ShowPanContour = true;

	protected boolean m_ShowPanoramic = true;

	protected boolean m_ShowAllPanoramic = true;

	protected boolean m_ShowRulers = true;

	protected boolean m_ShowNumbers = true;

	protected boolean m_ClearView = false;

	/**
	 * -1 means the image stays centred; otherwise this is the data x under the cursor at the last
	 * wheel zoom, which setScale tries to keep in place.
	 */
	protected int m_WheelZoomCenterX = -1;

	protected int m_WheelZoomCenterY = -1;

	/**
	 * Screen pixels per data pixel.
	 */
	protected double m_ScaleFactor = 0.75;

	protected int m_Xoffset = 0;

	protected int m_Yoffset = 0;

	protected MouseWheelListener m_MouseWheelListener;

	protected MouseWheelListener m_ZoomMouseWheelListener;

	protected MouseWheelListener m_LayerMouseWheelListener;

	protected PointProjection m_AttachedPoint;

	protected Model2D m_AttachedObject = null;

	protected Length2D m_CurrentLength = null;

	protected Angle2D m_CurrentAngle = null;

	protected SplineModel m_PanCurveModel;

	protected Spline2D m_PanCurve2D;

	protected Vector<Length2D> m_Lengths = new Vector<Length2D>();

	protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();

	protected boolean m_Attached = false;

	protected boolean m_Drag = false;

	protected boolean m_MouseOn = false;

	protected BufferedImage m_PlanImage;

	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));

	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(16, 8));
	
	/**
	 * Unscaled colour slice from the last colour generation, reused by zoom so the volume is not
	 * resampled; regenerate clears it.
	 */
	private BufferedImage m_LastImage;
	
	protected String m_ModuleKey;
	
	/**
	 * Value under the mouse, or -1000 when the mouse is outside the image.
	 */
	protected int m_HU;
	
	protected int m_Position;
	
	protected int m_Focus;
	
	protected int m_VisibleCnt;
	
	protected boolean m_Selected = false;
	
	protected int m_HighlightedPanorama = -1;
	
	private HUDlg m_HUDlg;
	
	/**
	 * Raw screen position of the previous press or drag, used to compute the rotation increment.
	 */
	protected Point m_LastMousePoint;
	
	/**
	 * Directions of the two cross lines in paintCursors; updateCross must set them before a
	 * non-clear-view paint, because paintCursors scales them.
	 */
	private RxVector3 m_CrossX;
	
	private RxVector3 m_CrossY;
	
	private RxVector3 m_CrossZ;
	
	private boolean m_PseudoMode = false;
	
	/**
	 * Pseudo-colour control points, stored with the x shift that setPseudoParameters adds.
	 */
	private Point2D[] m_PseudoPnts = new Point2D[6];
	
	private Color[] m_PseudoColors = new Color[6];
	
	private Implant2D m_Implant2D;
	
	/**
	 * Ring radius in data pixels, centred on the image.
	 */
	private double m_RingRadius;
	
	/**
	 * When true, paintAccessories draws the Implant2D projection; when false, it fills a ring only
	 * inside a depth range.
	 */
	private boolean m_RealisticImplant = false;
	
	private double m_ImplantLength;
	
	private double m_ImplantHeight;
	
	/**
	 * Nerve splines projected onto the current slice; rebuilt on every slice change.
	 */
	private Vector<Spline2D> m_N2d = new Vector<>();
	
	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	ImageController m_ImageController;
	
	/**
	 * Starts with an axis-aligned 100x100 plane at z = 50 until setupPanel replaces the vectors,
	 * connects the mouse handlers, and leaves the wheel in slice-stepping mode.
	 */
	public HUAxialPanel(ImageController imageController, CubeOrientation sliceOrient, 
			CubeOrientation implantOrient, HUDlg huDlg) {
		m_ImageController = imageController;
		m_HUDlg = huDlg;
		m_SliceOrientation = sliceOrient;
		m_ImplantOrientation = implantOrient;
		m_Dir = CubeOrientation.DIR_Z;
		m_Color = Color.BLUE;
		
		m_UnitWidth = new RxVector3(1.0, 0.0, 0.0);
		m_UnitHeight = new RxVector3(0.0, 1.0, 0.0);
		m_UnitDepth = new RxVector3(0.0, 0.0, 1.0);
		m_Corner = new RxVector3(0.0, 0.0, 50.0);
		
		m_Width = 100;
		m_Height = 100;
		// Depth comes from the volume's z size until setupPanel sets it.
		m_Depth = m_ImageController.getSizeZ();

		setBackground(Color.BLACK);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				// The measuring handler runs first; the modeless handler runs only when the press
				// was not consumed.
				if (!handleMousePress(me))
					handleModelessPress(me);
			}

			public void mouseEntered(MouseEvent me) {
				m_MouseOn = true;
			}

			public void mouseExited(MouseEvent me) {
				m_MouseOn = false;
				repaint();
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				handleMouseMove(me);
			}

			public void mouseDragged(MouseEvent me) {
				handleMouseDrag(me);
			}
		});
		
		// Installs the slice-stepping wheel listener as the default.
		setLayerAdjMode();
	}

	// -------------------------------------------------------------------------
	// Events handling
	// -------------------------------------------------------------------------

	/** provides handling of mouse motion events */
	public void handleMouseMove(MouseEvent e) {
		Point pnt = e.getPoint();
		// Inverts the screen mapping; with scale 2 and offset 10, screen x 50 becomes data x 20.
		int x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
		int y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor);
		if(x >= 0 && x < m_Width && y >= 0 && y < m_Height) {
			// Builds the volume point for this pixel on the current slice.
			RxVector3 v = new RxVector3(m_Corner);
			v = v.add(m_UnitWidth.scale(x));
			v = v.add(m_UnitHeight.scale(y));
			v = v.add(m_UnitDepth.scale(m_Slice));
			m_HU = m_ImageController.getHU3x3(new Point3d(v.x, v.y, v.z), CubeOrientation.DIR_Z);
		} else {
			// Sentinel shown when the cursor is outside the image.
			m_HU = -1000;
		}
		
		
		repaint();
	}

	public boolean handleMousePress(MouseEvent e) {
		boolean inGear = false;
		Point pnt = e.getPoint();
		// Converts the press point to data coordinates in place, while m_LastMousePoint below
		// keeps the raw screen point that getAngle needs.
		pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor);
		m_LastMousePoint = e.getPoint();
		if (m_LengthMeasuring) {
			if (m_MeasuringOn) {
				// A right click or a double click ends the running length measurement without
				// adding a point.
				if (SwingUtilities.isRightMouseButton(e) || e.getClickCount() > 1) {
					m_MeasuringOn = false;
					inGear = true;
				} else {
					inGear = true;
					m_CurrentLength.addPoint(pnt);
				}
			} else {
				// The first press starts a measurement, so m_CurrentLength must already exist; it
				// is given the image size and registered in m_Lengths before points follow.
				inGear = true;
				m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentLength.addPoint(pnt);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
			}
			
			
			
			repaint();
		} else if (m_AngleMeasuring) {
			if (m_MeasuringOn) {
				m_CurrentAngle.addPoint(pnt);
				inGear = true;
			} else {
				inGear = true;
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentAngle.addPoint(pnt);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
			}
			
			
			repaint();
		} else {
			// Outside measuring modes, a press only arms drag rotation and returns false so the
			// modeless handler also runs.
			m_Attached = true;
		}
		
		return inGear;
	}
	
	public boolean handleModelessPress(MouseEvent e) {
		return false;
	}
	
	public void openDialog() {
	}

	/**
	 * Every object hit by the point is activated and the others are deactivated; when several are
	 * hit, the last one (angles come after lengths) becomes m_AttachedObject.
	 */
	public void activateObject(Point pnt) {
		for (Model2D m : m_Lengths) {
			if (m.contains(pnt, m_ScaleFactor, 0)) {
				m.setActivated(true);
				m_AttachedObject = m;
				m_Attached = true;
			} else {
				m.setActivated(false);
			}
		}
		for (Model2D m : m_Angles) {
			if (m.contains(pnt, m_ScaleFactor, 0)) {
				m.setActivated(true);
				m_AttachedObject = m;
				m_Attached = true;
			} else {
				m.setActivated(false);
			}
		}
	}

	public void handleMouseDrag(MouseEvent e) {
		Point pnt = e.getPoint();
		pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor);
		if (m_LengthMeasuring) {
			Point3d ctrlPnt = new Point3d();
			ctrlPnt.x = pnt.x;
			ctrlPnt.y = pnt.y;
			ctrlPnt.z = m_Slice;
			// Moves the last point with the mouse, so the segment being placed follows the cursor.
			m_CurrentLength.replaceLastPnt(pnt);
			repaint();
		} else if (m_AngleMeasuring) {
			Point3d ctrlPnt = new Point3d();
			ctrlPnt.x = pnt.x;
			ctrlPnt.y = pnt.y;
			ctrlPnt.z = m_Slice;
			m_CurrentAngle.replaceLastPnt(pnt);
			repaint();
		} else {
			double a0 = 0;
			double a1 = 0;
			// Angles are taken around the image centre in screen coordinates, and only while
			// attached; otherwise da stays 0 and nothing rotates.
			if(m_Attached) {
				a0 = getAngle(m_LastMousePoint);
				a1 = getAngle(e.getPoint());
			}
			double da = a1 - a0;
			// Folds the difference into -π..π so crossing atan2's ±π seam gives a small step, e.g.
			// a0 = 3.1 and a1 = -3.1 give -6.2, which becomes about 0.083.
			if(da != 0) {
				while(da > Math.PI*2) da -= Math.PI*2;
				while(da < -Math.PI*2) da += Math.PI*2;
				if(da > Math.PI) da = -Math.PI*2 + da;
				if(da < -Math.PI) da = Math.PI*2 + da;
				m_HUDlg.rotateSections(-da);
			}
			// Stores the point so each drag event rotates only by its own increment.
			m_LastMousePoint = e.getPoint();
		}
	}

	/** provides handling of mouse release events */
	public void handleMouseRelease(MouseEvent e) {
		// An angle measurement ends once the angle reports done; a length ends this way only when
		// not in poly-length mode.
		if (m_AngleMeasuring) {

			if (m_CurrentAngle.done()) {
				m_MeasuringOn = false;
			}
		} else if (m_LengthMeasuring && !m_PolyLength) {
			if (m_CurrentLength.done()) {
				m_MeasuringOn = false;
			}
		} else if (m_Attached) {
			if (m_AttachedObject.moved()) {
				if (m_AttachedObject.getType() != 3) {
					if (m_AttachedObject.getType() == 4) {
						
					}
				}
			}
			// Releases the attached object; this branch dereferences m_AttachedObject, so it must
			// be set whenever m_Attached is true.
			m_AttachedObject.setAttached(false);
			repaint();
		}
		// Both flags are reset on every release, whatever the mode.
		m_Attached = false;
		m_Drag = false;
	}
	
	protected double getAngle(Point p) {
		// Centre of the drawn image in screen pixels; atan2 uses screen y, which points down.
		double rx = m_Width * 0.5 * m_ScaleFactor + m_Xoffset;
		double ry = m_Height * 0.5 * m_ScaleFactor + m_Yoffset;
		return Math.atan2(p.y - ry, p.x - rx);
	}


	/**
	 * Regeneration is deferred while the state is off; turning it on runs one pending regeneration
	 * and clears the pending flag.
	 */
	private void setGenerationState(boolean state) {
		m_GenerationState = state;
		if (state && m_GenerationNeeded) {
			regenerate(true);
			m_GenerationNeeded = false;
		}
	}
	
	public void setSlice(int s) {
		// The upper limit is inclusive, so m_Depth itself is accepted.
		if(s < 0) s = 0;
		if(s > m_Depth) s = m_Depth;
		m_Slice = s;
	}
	
	public void setPseudoMode(boolean on) {
		m_PseudoMode = on;
		regenerate(true);
	}
	
	public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset) {
		// Copies the points with a fixed x shift; the colour array is kept by reference, and
		// regeneration happens only when reset is true.
		m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
		double shift = 0.244140625;
		for(int i = 0; i < pseudoPnts.length; i++) {
			Point2D pnt = pseudoPnts[i];
			m_PseudoPnts[i] = new Point2D.Double(pnt.getX() + shift, pnt.getY());
		}
		m_PseudoColors = pseudoColors;
		if(reset) regenerate(true);
	}
	
	public void setupPanel(double ringRadius, int depth, int width, int height, boolean realistic) {
		m_RingRadius = ringRadius;
		m_PixelSize_mm = m_ImageController.getPixelSizeMM();
		
		m_Width = width;
		m_Height = height;
		m_RealisticImplant = realistic;
		
		// The plane starts at the orientation centre with the orientation's base vectors as steps.
		m_Corner = new RxVector3(m_SliceOrientation.getCenter());
		m_UnitWidth = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
		m_UnitHeight = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
		m_UnitDepth = new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));
		m_Depth = depth;
		// Moves the corner back half the width and half the height so the image is centred, and
		// down an eighth of the depth, so slice m_Depth*0.125 passes through the centre; for depth
		// 80 that is slice 10.
		m_Corner = m_Corner.add(m_UnitWidth.scale(m_Width * -0.5))
				.add(m_UnitHeight.scale(m_Height * -0.5))
				.add(m_UnitDepth.scale(m_Depth * -0.125));
		
		// Must follow the size change so the scale and offsets match the new image size.
		setScale();

		m_Slice = (int)(m_Depth * 0.125);
		
		// Builds the same centred frame for the implant orientation; its slice position is used
		// for the implant projection.
		m_CornerImp = new RxVector3(m_ImplantOrientation.getCenter());
		m_UnitWidthImp = new RxVector3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_X));
		m_UnitHeightImp = new RxVector3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Y));
		m_UnitDepthImp = new RxVector3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Z));
		m_CornerImp = m_CornerImp.add(m_UnitWidthImp.scale(m_Width * -0.5))
						.add(m_UnitHeightImp.scale(m_Height * -0.5))
						.add(m_UnitDepthImp.scale(m_Depth  * -0.125));
		if(m_RealisticImplant) {
			m_Implant2D = m_HUDlg.getImplantProjection(m_CornerImp.add(m_UnitDepthImp.scale(m_Slice)), m_UnitWidthImp, m_UnitHeightImp, m_Height, m_Width);
			
		}
		
		RxVector3 corner = new RxVector3(m_SliceOrientation.getCenter());
		// Nerve projection for the current slice, using the slice frame shifted down by an eighth
		// of the depth, matching the corner above.
		m_N2d = m_HUDlg.getNerveAProjection(corner.add(m_UnitDepth.scale(m_Depth  * -0.125)), new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)),
				new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)), new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)),
				m_Width, m_Height, m_Slice);
		regenerate(true);
	}
	
	/**
	 * Stores the vectors by reference and repaints.
	 */
	public void updateCross(RxVector3 crossX, RxVector3 crossY, RxVector3 crossZ) {
		m_CrossX = crossX;
		m_CrossY = crossY;
		m_CrossZ = crossZ;
		repaint();
	}

	
	public void setImplantColor(Color color) {
		// Only the realistic Implant2D holds a colour; the ring mode reads the colour from the
		// dialog at paint time.
		if(m_RealisticImplant) m_Implant2D.setColor(color);
		repaint();
	}
	// -------------------------------------------------------------------------
	// Setup methods
	// -------------------------------------------------------------------------

	/** tries to scale in such a way that it fits entire image in panel */
	public boolean setScale() {
		double oldscale = m_ScaleFactor;
		boolean scaleChanged = false;
		Dimension size = getSize();
		// Scale that fits each axis inside the zoomed panel minus borders; the smaller one wins,
		// e.g. a 402x302 panel at zoom 1 with a 100x100 image gives 4 and 3, so 3 is used.
		double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width;
		double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;
		if (wscale >= hscale) {
			if (m_ScaleFactor != hscale) {
				m_ScaleFactor = hscale;
				scaleChanged = true;
			}
		} else if (m_ScaleFactor != wscale) {
			m_ScaleFactor = wscale;
			scaleChanged = true;
		}
		if (m_WheelZoomCenterX >= 0) {
			// Screen shift caused by the scale change at the zoom centre, subtracted from the
			// offset so the point under the cursor stays roughly fixed.
			double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
			double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;
			int spacex = size.width - 2 * BORDER;
			int spacey = size.height - 2 * BORDER;
			int sizex = (int) (m_Width * m_ScaleFactor);
			int sizey = (int) (m_Height * m_ScaleFactor);
			// An image narrower than the free space is centred; a wider one keeps offset ≤ 0 and
			// is pushed right if its right edge would leave a gap.
			if (sizex < spacex) {
				m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			} else {
				m_Xoffset = (int) (m_Xoffset - ox);
				if (m_Xoffset < 0) {
					if (sizex + m_Xoffset < spacex) {
						m_Xoffset += spacex - (sizex + m_Xoffset);
					}
				} else {
					m_Xoffset = 0;
				}
			}
			if (sizey < spacey) {
				m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
			} else {
				m_Yoffset = (int) (m_Yoffset - oy);
				if (m_Yoffset < 0) {
					if (sizey + m_Yoffset < spacey) {
						m_Yoffset += spacey - (sizey + m_Yoffset);
					}
				} else {
					m_Yoffset = 0;
				}
			}
		} else {
			// With no wheel zoom centre, the image is centred on both axes.
			m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
		}

		return scaleChanged;
	}

	/**
	 * Sets the generation state directly, without the deferred regeneration that
	 * setGenerationState runs.
	 */
	public void setSelected(boolean selected, boolean generationState) {
		m_Selected = selected;
		m_GenerationState = generationState;
	}
	
	public void setLayerAdjMode() {
		// Removes every wheel listener so only one wheel mode is active.
		for (MouseWheelListener lsn : getMouseWheelListeners()) {
			removeMouseWheelListener(lsn);
		}
		// The listener is created once and reused on later mode switches.
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					// A positive rotation steps one slice down and stops at 0; the other direction
					// steps up and stays below m_Depth.
					if (mwe.getWheelRotation() > 0) {
						int slice = m_Slice - 1;
						if(slice >= 0) {
							setSlice(slice);
							// After the slice changes, the implant and nerve projections are
							// refetched for it before regenerating and telling the dialog the new
							// slice.
							if(m_RealisticImplant) {
								m_Implant2D = m_HUDlg.getImplantProjection(m_CornerImp.add(m_UnitDepthImp.scale(m_Slice)),
										m_UnitWidthImp, m_UnitHeightImp, m_Height, m_Width);
							}
							RxVector3 center = new RxVector3(m_SliceOrientation.getCenter());
							m_N2d = m_HUDlg.getNerveAProjection(center.add(m_UnitDepth.scale(m_Depth  * -0.125)), new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)),
									new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)), new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)),
									m_Width, m_Height, m_Slice);
							
							regenerate(true);
							m_HUDlg.setAxialSlice(m_Slice);
							
						}
					} else {
						int slice = m_Slice + 1;
						if(slice < m_Depth) {
							setSlice(slice);
							if(m_RealisticImplant) {
								m_Implant2D = m_HUDlg.getImplantProjection(m_CornerImp.add(m_UnitDepthImp.scale(m_Slice)),
										m_UnitWidthImp, m_UnitHeightImp, m_Height, m_Width);
							}
							RxVector3 center = new RxVector3(m_SliceOrientation.getCenter());
							m_N2d = m_HUDlg.getNerveAProjection(center.add(m_UnitDepth.scale(m_Depth  * -0.125)), new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)),
									new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)), new RxVector3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)),
									m_Width, m_Height, m_Slice);
							regenerate(true);	
							m_HUDlg.setAxialSlice(m_Slice);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	public void setZoomMode() {
		for (MouseWheelListener lsn : getMouseWheelListeners()) {
			removeMouseWheelListener(lsn);
		}
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					Point pnt = mwe.getPoint();
					// Zoom centre is the data pixel under the cursor, clamped into the image.
					m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
					if(m_WheelZoomCenterX < 0) m_WheelZoomCenterX = 0;
					if (m_WheelZoomCenterY < 0) m_WheelZoomCenterY = 0;
					if(m_WheelZoomCenterX > m_Width - 1) m_WheelZoomCenterX = m_Width - 1;
					if (m_WheelZoomCenterY > m_Height - 1) m_WheelZoomCenterY = m_Height - 1;
					double zoom;
					// Each notch multiplies or divides the zoom by 0.95; a result outside (0.4, 2)
					// is ignored, e.g. 0.42 * 0.95 = 0.399 is rejected.
					if (mwe.getWheelRotation() > 0)
						zoom = m_ZoomFactor * 0.95;
					else
						zoom = m_ZoomFactor / 0.95;

					if (zoom < 2 && zoom  > 0.4) {
						m_ZoomFactor = zoom;
						setScale();
						// The cached colour slice is only rescaled; pseudo mode never fills that
						// cache, so it always regenerates and keeps its colouring.
						if(m_LastImage != null) {
							m_Image = scaleImage(m_LastImage, true, false);
							repaint();
						} else {
							regenerate(true);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	// -------------------------------------------------------------------------
	// Utilities
	// -------------------------------------------------------------------------

	public String getModuleKey() {
		return m_ModuleKey;
	}
	
	public Color getColor() {
		return m_Color;
	}


	// -------------------------------------------------------------------------
	// Draw methods
	// -------------------------------------------------------------------------
	
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		super.paint(g);
		// Nothing is drawn until an image exists, the volume is available, and generation is on.
		if (m_Image != null && m_ImageController.imageAvailable() && m_GenerationState) {
			g.drawImage(m_Image, m_Xoffset, m_Yoffset, m_Image.getWidth(), m_Image.getHeight(), null);
			g2.setColor(Color.WHITE);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// Clear view hides all overlays except, while measuring, a transparent annotation
			// layer.
			if (!m_ClearView) {
				
				paintScale(g2, m_ScaleFactor, BORDER, false);
				paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
				paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true);
				paintOrientationLabels(g2, getWidth(), getHeight());
			} else if (m_AngleMeasuring || m_LengthMeasuring) {
				// The transparent data-size layer is scaled before annotations are drawn, so they
				// are drawn at screen resolution.
				m_PlanImage = new BufferedImage(m_Width, m_Height,	BufferedImage.TYPE_INT_ARGB);
				Graphics2D m_G2d = m_PlanImage.createGraphics();
				m_G2d.setColor(new Color(0, 0, 255, 0));
				m_G2d.drawRect(0, 0, m_Width, m_Height);
				m_G2d.fillRect(0, 0, m_Width, m_Height);
				m_PlanImage = scaleImage(m_PlanImage, true, false);
				paintAnnotations(false, true);
				g2.drawImage(m_PlanImage, m_Xoffset, m_Yoffset, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
			}
			
		} else return;
	}

	

	/**
	 * determines if a panoramic label should be added to the contour and paints
	 * it if desired
	 */
	private boolean paintPanoramaLabel(Graphics2D g, int panorama, float x,
			float y, float prevX, float prevY, Color color) {
		// A label is drawn for the first point (prevX < 0) or when it is more than 10 screen
		// pixels from the previous label; the return value lets a caller track the last label
		// drawn.
		boolean paint = false;
		String str = "" + panorama;
		if (prevX < 0) {
			paint = true;
		} else {
			float dx = prevX - x;
			float dy = prevY - y;
			int dist = (int) Math.sqrt(dx * dx + dy * dy);
			if (dist > 10) {
				paint = true;
			}
		}
		if (paint) {
			CubeOrientation.paintOrdinalText(g, str, (int) x,	(int) y + 5, color);
		}
		return paint;
	}

	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {
		// Centre of the image in data pixels; the line ends are then mapped to the screen.
		RxVector3 center = new RxVector3(0.5 * m_Width, 0.5 * m_Height, 0.0); 
		
		// The red line runs along m_CrossY from -0.25 to +0.25 of the width around the centre and
		// is labelled "2" at one end; the green line below does the same along m_CrossX with the
		// height and is labelled "1".
		RxVector3 corner = center.add(m_CrossY.scale(-0.25 * m_Width));
		Point2D.Double end = new Point2D.Double(corner.x * scale + xOffset, corner.y * scale + yOffset);
		
		corner = corner.add(m_CrossY.scale(0.5 * m_Width));
		Point2D.Double start = new Point2D.Double(corner.x * scale + xOffset, corner.y * scale + yOffset);
		g.setColor(Color.RED);
		g.draw(new Line2D.Double(end, start));
		CubeOrientation.paintOrdinalText(g, "2", (int)end.getX(), (int)end.getY(), Color.RED);
				
		corner = center.add(m_CrossX.scale(-0.25 * m_Height));
		end = new Point2D.Double(corner.x * scale + xOffset, corner.y * scale + yOffset);
		
		corner = corner.add(m_CrossX.scale(0.5 * m_Height));
		start = new Point2D.Double(corner.x * scale + xOffset, corner.y * scale + yOffset);
		g.setColor(Color.GREEN);
		g.draw(new Line2D.Double(end, start));
		CubeOrientation.paintOrdinalText(g, "1", (int)end.getX(), (int)end.getY(), Color.GREEN);
		
		// Cyan ring of m_RingRadius around the image centre, drawn in every mode.
		g.setColor(Color.CYAN);
		g.drawOval((int)((0.5 * m_Width - m_RingRadius) * m_ScaleFactor + 0.5) + xOffset, 
				(int)((0.5 * m_Height - m_RingRadius) * m_ScaleFactor + 0.5) + yOffset, 
				(int)(m_RingRadius * 2 * m_ScaleFactor + 0.5), (int)(m_RingRadius * 2 * m_ScaleFactor + 0.5));
		// The value readout sits at the lower right, only while the mouse is over the panel.
		if(m_MouseOn) CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
	}
	
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		// Overlays go onto a screen-size transparent layer, which is drawn once with its
		// annotations.
		if(m_RealisticImplant || m_N2d != null) {
			int w = (int)(m_Width * m_ScaleFactor);
			int h = (int)(m_Height * m_ScaleFactor);
			m_PlanImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D m_G2d = m_PlanImage.createGraphics();
			m_G2d.setColor(new Color(0, 0, 255, 0));
			m_G2d.drawRect(0, 0, m_Width, m_Height);
			m_G2d.fillRect(0, 0, m_Width, m_Height);
			if(m_RealisticImplant && m_Implant2D != null) {
				m_Implant2D.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, 0, 0, true);
			}
			
			// m_N2d is iterated here even when only m_RealisticImplant made the branch run.
			for(int i = 0; i < m_N2d.size(); i++) {
				Spline2D nerve = m_N2d.get(i);
				nerve.drawOnImage(m_PlanImage, false, print, color, m_ScaleFactor);
			}
			
			// Annotations are drawn into the layer before it is blitted.
			paintAnnotations(print, color);
			g2.drawImage(m_PlanImage, xPos, yPos, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
		}
		if(!m_RealisticImplant) {
			// The ring is filled only between 12.5% and 79.2% of the depth; for depth 80 that is
			// slices 10 to 63.
			if(m_Slice >= m_Depth * 0.125 && m_Slice <= m_Depth * 0.792) {
				Color c = m_HUDlg.getImplantColor();
				g2.setColor(c);
				g2.drawOval((int)((0.5 * m_Width - m_RingRadius) * m_ScaleFactor + 0.5) + xPos, 
						(int)((0.5 * m_Height - m_RingRadius) * m_ScaleFactor + 0.5) + yPos, 
						(int)(m_RingRadius * 2 * m_ScaleFactor + 0.5), (int)(m_RingRadius * 2 * m_ScaleFactor + 0.5));
				
				// Keeps the implant RGB and sets alpha to 0x40, about a quarter opacity, for the
				// fill.
				Color alphaColor = new Color((0x40 << 24) | (c.getRGB() & 0xFFFFFF), true);
				g2.setColor(alphaColor);
				g2.fillOval((int)((0.5 * m_Width - m_RingRadius) * m_ScaleFactor + 0.5) + xPos, 
						(int)((0.5 * m_Height - m_RingRadius) * m_ScaleFactor + 0.5) + yPos, 
						(int)(m_RingRadius * 2 * m_ScaleFactor + 0.5), (int)(m_RingRadius * 2 * m_ScaleFactor + 0.5));
			}
		}
	}
	
	/**
	 * Draws every length and then every angle onto m_PlanImage, which the caller must have created
	 * at the current scale.
	 */
	protected void paintAnnotations(boolean print, boolean color) {
		for (int i = 0; i < m_Lengths.size(); i++) {
			Length2D length2d = m_Lengths.get(i);
			length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
		}
		for (int i = 0; i < m_Angles.size(); i++) {
			Angle2D angle2d = m_Angles.get(i);
			angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
		}
	}
	
	public void paintOrientationLabels(Graphics2D g2, int width, int height) {
		int mx = width / 2;
		int my = height / 2;
		
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, 12));
		// The labels are drawn in order at top, right, bottom and left, each with a black shadow
		// offset under white text.
		String labels[] = m_SliceOrientation.getLabels(m_Dir, 1, 1);

		if (labels[0] != null) {
			g2.setColor(Color.BLACK);
			g2.drawString(labels[0], mx + 1, 21);
			g2.setColor(Color.WHITE);
			g2.drawString(labels[0], mx, 19);
		}		
		if (labels[1] != null) {
			g2.setColor(Color.BLACK);
			g2.drawString(labels[1], width - 19, my + 1);
			g2.setColor(Color.WHITE);
			g2.drawString(labels[1], width - 21, my);
		}		
		if (labels[2] != null) {
			g2.setColor(Color.BLACK);
			g2.drawString(labels[2], mx + 1, height - 11);
			g2.setColor(Color.WHITE);
			g2.drawString(labels[2], mx, height - 13);
		}		
		if (labels[3] != null) {
			g2.setColor(Color.BLACK);
			g2.drawString(labels[3], 16, my + 1);
			g2.setColor(Color.WHITE);
			g2.drawString(labels[3], 14, my);
		}	
		
		g2.setFont(f);
	}
	
	/** paints ruler scale on edges of the image */
	public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			g.setColor(m_Color);
			// When printing, the frame surrounds the data-size image at the margin; on screen it
			// surrounds the panel.
			if(print) {
				int height = m_Height;
				int width = m_Width;
				int y1 = margin - 1;
				int y2 = height + margin - 1;
				int x1 = margin - 1;
				int x2 = width + margin - 1;
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y1, x2, y1);
				g.drawLine(x2, y1, x2, y2);
				g.drawLine(x1, y2, x2, y2);
			} else {
				int height = getHeight();
				int width = getWidth();
				int y1 = BORDER;
				int y2 = height - BORDER; 
				int x1 = BORDER;
				int x2 = width - BORDER; 
				g.drawLine(x1, y1, x1, y2); 
				g.drawLine(x1, y1, x2, y1);
				g.drawLine(x2, y1, x2, y2);
				g.drawLine(x1, y2, x2, y2);
			}

			double mmUnit = -1;
			// Screen pixels per millimetre, e.g. scale 3 and 0.25 mm pixels give 12; no rulers are
			// drawn when the pixel size is about 0.
			if (m_PixelSize_mm > 0.000001) mmUnit = m_ScaleFactor * (1 / m_PixelSize_mm);
			if (mmUnit > 0 && m_Image != null) {
				int w = m_Image.getWidth();
				int h = m_Image.getHeight();
				if (m_Xoffset < 0) {
					// When the image is panned left, xv is the number of mm hidden left of the
					// panel, and the ruler starts at that value rounded, placed from the rounding
					// remainder.
					double xv = -1 * m_Xoffset / mmUnit;
					int xValPos = (int) (xv + 0.5);
					int firstTick = (int) ((xValPos - xv) * 10);
					paintScaleX(g, xValPos, firstTick, getHeight() - 2 * BORDER, w, 1, true, mmUnit, false);
				} else {
					// Unpanned, the x ruler starts at 0 at the image's left edge.
					paintScaleX(g, 0, m_Xoffset, getHeight() - 2 * BORDER, w, 1, true, mmUnit, false);
				}
				// --- negative y axis needs special treatment ---
				double yv = m_Height * m_PixelSize_mm;
				if (m_Yoffset < 0) {
					yv += m_Yoffset / mmUnit;
					int yValPos = (int) (yv + 0.5);
					int firstTick = (int) ((yv - yValPos) * 10);
					paintScaleY(g, yValPos, BORDER, firstTick, getHeight() - 2 * BORDER, 1, true, mmUnit, false);
				} else {
					int yValPos = (int)(yv + 0.5);
					paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1, true, mmUnit, false);
				}
			}
		}
	}

	/**
	 * paints an unscaled x ruler with tick marks, <code>valuePos</code> is the
	 * initial value of the first tick, <code>xPos</code> and <code>yPos</code>
	 * are the start coordinates, <code>length</code> the length in unscaled
	 * pixel units, <code>color</code> selects the panel color instead of white
	 */
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos,
			int length, double scale, boolean color, double mmUnit, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			// Ticks fall every mmUnit pixels: 5 px long, 7 at multiples of 5, and 10 at multiples
			// of 10, where cnt/10 is written except at 0.
			int cnt = valuePos;
			if (color)
				g.setColor(getColor());
			else
				g.setColor(Color.WHITE);
			g.drawLine(xPos, yPos, xPos + length, yPos);
			for (double x = 0; x < length + 1; x += mmUnit) {
				int intVal = (int) x + xPos;
				g.drawLine(intVal, yPos, intVal, yPos - 5);
				if (cnt % 5 == 0)
					g.drawLine(intVal, yPos, intVal, yPos - 7);
				if (cnt % 10 == 0) {
					g.drawLine(intVal, yPos, intVal, yPos - 10);
					if (cnt != 0)
						g.drawString(cnt / 10 + "", intVal - 3, yPos - 13);
				}
				cnt++;
			}
		}
	}

	/**
	 * paints an unscaled y ruler with tick marks, <code>valuePos</code> is the
	 * initial value of the first tick, <code>xPos</code> and <code>yPos</code>
	 * are the start coordinates, <code>length</code> the length in unscaled
	 * pixel units, <code>color</code> selects the panel color instead of white
	 */
	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos,
			int length, double scale, boolean color, double mmUnit, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			int cnt = valuePos;
			if (color)
				g.setColor(getColor());
			else
				g.setColor(Color.WHITE);
			g.drawLine(xPos, yPos, xPos, yPos + length);
			g.drawLine(xPos, yPos, xPos, yPos + length);
			// Same tick scheme as the x ruler, but the count decreases downward.
			for (double y = 0; y < length; y += mmUnit) {
				int intVal = (int) y + yPos;
				g.drawLine(xPos, intVal, xPos + 5, intVal);
				if (cnt % 5 == 0)
					g.drawLine(xPos, intVal, xPos + 7, intVal);
				if (cnt % 10 == 0) {
					g.drawLine(xPos, intVal, xPos + 10, intVal);
					if (cnt != 0)
						g.drawString(cnt / 10 + "", xPos + 13, intVal + 5);
				}
				cnt--;
			}
		}
	}

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	/** returns actual slice image as buffered image */
	public BufferedImage getImage() {
		// Returns the cached colour slice when one exists; otherwise it samples a new interpolated
		// slice.
		if (m_LastImage == null)
			return getSliceAsBufferedImage(true, false);
		else
			return m_LastImage;
	}

	/**
	 * returns actual slice image as buffered gray image of raw short values
	 */
	public BufferedImage getImage16() {
		// Always resamples the volume; the 16-bit path never touches the colour cache.
		return getSliceAsBufferedImage(true, true);
	}

	/**
	 * @return the sliceIndex
	 */
	public int getSlice() {
		return m_Slice;
	}

	// -------------------------------------------------------------------------
	// Image generation
	// -------------------------------------------------------------------------
	/**
	 * generates slice pixels for the display as simple RGB buffered image or as
	 * a gray image of short values depending on flag <code>getShorts</code>
	 */
	public BufferedImage getSliceAsBufferedImage(boolean interpolate,
			boolean getShorts) {
		// One offset per averaged slice; a single zero offset means no averaging.
		RxVector3[] ov = getDepthOffsets(interpolate);
		BufferedImage image = null;
		if (getShorts) {
			// The gray image holds raw 12-bit sample values instead of lookup colours.
			image = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
		} else {
			image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
		}
		int ni = ov.length;
		short[][] buffers = new short[ni][];
		for (int n = 0; n < ni; n++) {
			buffers[n] = new short[m_Width * m_Height];
		}
		// buffers[0] is sampled on the slice plane itself; the others are sampled at the plane
		// shifted by their offsets.
		RxVector3 corner = m_Corner.add(m_UnitDepth.scale(m_Slice));
		m_ImageController.getSlicePixels(buffers[0], m_Width, m_Height, corner, m_UnitWidth, m_UnitHeight, interpolate);
		int[] bts = null;
		short[] btsS = null;
		if (getShorts) {
			btsS = ImageTools.getArray16(image);
		} else {
			bts = ImageTools.getArray24(image);
		}

		int[] lookupTable = m_ImageController.getRGBLookupTable();
		if (ni > 1) {
			for (int j = 1; j < ni; j++) {
				m_ImageController.getSlicePixels(buffers[j], m_Width, m_Height, corner.add(ov[j]), m_UnitWidth, m_UnitHeight, interpolate);
				// Abort is honoured only for colour images; the flag is cleared and no image or
				// cache is produced.
				if (regenAbortRequested && !getShorts) {
					regenAbortRequested = false;
					return null;
				}
			}
			for (int i = m_Width * m_Height - 1; i >= 0; i--) {
				if (regenAbortRequested && !getShorts) {
					regenAbortRequested = false;
					return null;
				}
				int s = 0;
				for (int j = 0; j < ni; j++) {
					// The mask reads samples as unsigned, so the sum of up to ni values of
					// 0..65535 fits in an int; for 100, 110 and 120 the mean is 110.
					int t = buffers[j][i] & 0xffff;
					s += t;
				}
				if (getShorts) {
					btsS[i] = (short) (s / ni);
				} else {
					int lutoffs = s / ni;
					// Clamps the mean into the lookup table before colouring.
					if (lutoffs < 0) lutoffs = 0;
					if (lutoffs >= (lookupTable.length - 1)) lutoffs = lookupTable.length - 1;
					bts[i] = lookupTable[lutoffs];
				}
			}
		} else {
			for (int i = m_Width * m_Height - 1; i >= 0; i--) {
				if (getShorts) {
					btsS[i] = buffers[0][i];
				} else {
					int lutoffs = buffers[0][i] & 0xffff;
					if (lutoffs < 0) lutoffs = 0;
					if (lutoffs >= (lookupTable.length - 1))
						lutoffs = lookupTable.length - 1;
					bts[i] = lookupTable[lutoffs];
				}
			}
		}
		// Only colour images become the cache that zoom and getImage reuse.
		if (!getShorts) {
			m_LastImage = image;
		}
		return image;
	}

	/** generates a scaled version of the supplied image */
	public BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop) {
		// A non-positive scale returns the input unscaled.
		if (m_ScaleFactor > 0) {
			BufferedImage buff = bi;
			// When magnifying, cropping removes the part hidden past the panel on each side;
			// offset -41, border 1 and scale 2 remove 20 data pixels per side.
			if(m_ScaleFactor >= 1 && crop) {
				int xoff = (int)((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				int yoff = (int)((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				buff = bi.getSubimage(xoff, yoff, bi.getWidth() -  2 * xoff, bi.getHeight() -  2 * yoff);

			}
			return ImageTools.scaleImage(buff, m_ScaleFactor, interpolate ? AffineTransformOp.TYPE_BILINEAR
					: AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		}
		return bi;
	}

	/**
	 * generates an array of vectors which is used to offset the slice corner
	 * for averaging several slices into the actually displayed slice depending
	 * on slice thickness param.
	 */
	private RxVector3[] getDepthOffsets(boolean interpolate) {
		// Slices to average is the thickness in pixels, rounded; 1.0 mm at 0.25 mm gives 4, so the
		// offsets are -2, -1, 0 and 1, while 3 gives -1, 0 and 1.
		int depth = (int) (m_Thickness / m_PixelSize_mm + 0.5);
		if (interpolate && depth >= 2) {
			double k[] = new double[depth];
			int n = 0;
			int min = -depth / 2;
			int max = depth / 2;
			if (depth % 2 == 0)
				max--;
			for (int i = min; i <= max; i++) {
				k[n++] = i;
			}
			RxVector3 t[] = new RxVector3[depth];
			for (int i = 0; i < t.length; i++) {
				t[i] = m_UnitDepth.scale(k[i]);
			}
			return t;
		} else {
			// Without interpolation, or below two slices, only the plane itself is sampled.
			RxVector3 t[] = { new RxVector3(0, 0, 0) };
			return t;
		}
	}

	/**
	 * regenerates current slice, interpolating if <code>interp</code> is set
	 */
	public void regenerate(boolean interp) {
		// Both images are dropped first, so a skipped generation leaves nothing stale for paint or
		// zoom to reuse.
		m_Image = null;
		m_LastImage = null;
		if (m_ImageController.imageAvailable() && m_Width != 0 && m_Height != 0) {
			if(m_PseudoMode && m_PseudoColors != null) {
				// Pseudo mode samples raw values, converts them to an 8-bit gray image, colours it
				// from the control points, and always scales bilinearly.
				BufferedImage tmpIm = getSliceAsBufferedImage(interp, true);
				int w = tmpIm.getWidth();
				int h = tmpIm.getHeight();
				BufferedImage greyIm = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
				Graphics gp = greyIm.getGraphics();
		        gp.drawImage(tmpIm, 0, 0, w, h, null);
				m_Image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				PseudoColors.getPseudoImage(greyIm, m_Image, m_PseudoPnts, m_PseudoColors);
				m_Image = scaleImage(m_Image, true, false);
			} else {
				// The normal path scales with the same interpolation choice used for sampling.
				m_Image = scaleImage(getSliceAsBufferedImage(interp, false), interp, false);
			}
			repaint();
		} else return;
	}
	
	/**
	 * Data-pixel point with the current slice index as z.
	 */
	protected Point3d convertTo3D(Point pnt) {
		Point3d ctrlPnt = new Point3d();
		ctrlPnt.x = pnt.x;
		ctrlPnt.y = pnt.y;
		ctrlPnt.z = m_Slice;
		return ctrlPnt;
	}
	 
}
