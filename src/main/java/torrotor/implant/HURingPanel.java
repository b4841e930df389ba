package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.PseudoColors;

/**
 * Panel that shows a curved slice image built along a panoramic spline, one image column per
 * spline entry and one row per volume slice between m_MinZ and m_MaxZ, and reports the HU value
 * under the mouse.
 */
public class HURingPanel extends JPanel implements IPrintablePanel, IScrollablePanel {

	//
	// Data and dimensions
	//
	protected int m_Width; // width of the panoramic image
	protected int m_Height; // of the panoramic image
	protected int m_MinZ, m_MaxZ; // positions of the cutoff slices
	protected int m_Thickness = 1; // in curve slices
	protected double m_Distance_mm;
	protected int m_FocusSlice; // focus slice
	protected ArrayList<RxVector3[]> m_SplineVecRotated; // the rotated control points on the panoramic spline.
	protected ArrayList<RxVector3[]> m_SplineVec; // the control points on the panoramic spline

	//
	// Layout
	//
	protected int BORDER = 1; // border from panel edge to image area/scale

	//
	// Convenience
	//
	protected ImageController m_ImageController;

	protected CubeOrientation m_Orientation;

	protected int m_PointsPerPixel = 1;

	//
	// Image
	//
	protected Color m_Color;
	protected BufferedImage m_Image;
	protected boolean m_FullRangePrint = false;

	//
	// State
	//
	protected boolean m_GenerationState = true;
	protected boolean m_SliceGenerationNeeded = false;
	protected boolean m_AnnoGenerationNeeded = false;
	private volatile boolean regenAbortRequested;
	public volatile boolean regenInProgress;

	protected int m_Slice = 0; // current slice
	protected int m_SplineCnt = 0; // number of panoramic spline control points

	protected int m_AxialSlice; // pixel index
	protected int m_VisibleAxialCnt;
	protected int m_FocusAxial; // focus slice
	protected double m_AxialDistance;

	protected double m_PixelSize_mm;

	protected double m_ZoomFactor = 1f;
	protected double m_ScaleFactor = 1f;
	protected int m_WheelZoomCenterX = -1, m_WheelZoomCenterY = -1;
	protected int m_Xoffset = 0, m_Yoffset = 0;

	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener;

	protected boolean m_AngleMeasuring = false;
	protected boolean m_LengthMeasuring = false;
	protected boolean m_PolyLength = false;
	protected boolean m_MeasuringOn = false;

	protected boolean m_MouseOn = false;

	protected boolean m_ShowSagittal = true;
	protected boolean m_ShowAllSagittal = true;
	protected boolean m_ShowHorizontal = true;
	protected boolean m_ShowAxial = true;
	protected boolean m_ShowAllAxial = true;
	protected boolean m_ShowRulers = true;
	protected boolean m_ShowNumbers = true;
	protected boolean m_ClearView = false;

	protected boolean m_Attached = false;
	protected boolean m_Drag = false;

	protected int m_VisibleSagittalCnt;
	protected int m_FocusSagittal;
	protected double m_SagittalDistance;

	protected String m_OrientationLabel = "L";

	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	protected BufferedImage m_PlanImage;
	protected String m_ModuleKey;
	protected int m_HU;

	protected int m_DepthRange = 99;
	protected boolean m_Selected = true;
	protected int m_Position;
	protected int m_FullRangePosition = 0;
	protected int m_Focus; // accumulated focus

	protected int m_VisibleCnt;
	protected int m_HighlightedAxial = -1;
	protected int m_HighlightedSagittal = -1;

	protected final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new java.awt.Point(16, 16));

	//
	// Line Cursor Constants
	//
	private Point2D[] m_PseudoPnts = new Point2D[6];
	private Color[] m_PseudoColors = new Color[6];
	private boolean m_PseudoMode = false;

	private double m_A1 = 0;
	private double m_A2 = .5;
	private double m_B1 = .25;
	private double m_B2 = .75;

	BufferedImage m_ScaleCopy; // image with the scale already drawn, reused while unchanged

	/**
	 * Creates the HU ring panel.
	 */
	public HURingPanel(ImageController imageController, CubeOrientation sliceOrient, HUDlg huDlg) {
		m_ImageController = imageController;

		m_Color = Color.CYAN;

		m_MinZ = 0;
		m_MaxZ = m_ImageController.getSizeZ();
		m_Height = m_MaxZ;

		setBackground(Color.BLACK);

		setZoomMode();

		//
		// Add mouse listener
		//

		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				handleMouseMove(me);
			}
		});

		this.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent me) {
				m_MouseOn = true;
			}

			public void mouseExited(MouseEvent me) {
				m_MouseOn = false;
				repaint();
			}
		});
	} // constructor - slice panel

	public void handleMouseMove(MouseEvent e) {
		if (!m_ImageController.imageAvailable() || m_SplineVecRotated == null)
			return;

		Point pnt = e.getPoint();
		int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		// y is turned back into a volume slice index by adding m_MinZ, so it can be checked
		// against m_MinZ..m_MaxZ and used to scale the spline direction vector.
		int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;

		//
		// - indicate the bone level in HU
		// - first get the spline vector associated with the control point number
		// - [0] gets start point vector of the spline
		// - then add the [2] unit vector scaled by y

		if (m_MouseOn && x >= 0 && x < m_SplineVecRotated.size() && y >= m_MinZ && y < m_MaxZ) {
			// Column x picks the spline entry; the sample point is entry [0] moved y steps along
			// entry [2]. The bounds check above keeps x inside the list, so get(x) cannot go out
			// of range.
			RxVector3 vec3 = new RxVector3(m_SplineVecRotated.get(x)[0]);
			vec3 = vec3.add(m_SplineVecRotated.get(x)[2].scale(y));

			Point3d rotatedPnt = new Point3d(vec3.x, vec3.y, vec3.z);

			m_HU = m_ImageController.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
			repaint();

		} else {
			// -1000 is the HU of air, shown whenever the mouse is off the image or outside the
			// slice range.
			m_HU = -1000;
			repaint();
		}
	} // handleMouseMove

	public void setAxialSlice(int slice) {
		m_AxialSlice = slice;

		repaint();
	}

	public boolean setScale() {
		double oldscale = m_ScaleFactor;

		boolean scaleChanged = false;
		Dimension size = getSize();

		if (size.getHeight() > 10 && size.getWidth() > 10) {
			// The zoom factor enlarges the usable space before fitting. Example: panel 400x300,
			// zoom 1, BORDER 1, image 200x100 gives wscale 398/200 = 1.99 and hscale 298/100 =
			// 2.98.
			double wscale = (size.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width;
			double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height;

			// The smaller of the two scales is kept, so the whole image fits in both directions
			// (1.99 in the example above).
			if (wscale >= hscale) {
				if (m_ScaleFactor != hscale) {
					m_ScaleFactor = hscale;
					scaleChanged = true;
				}
			} else {
				if (m_ScaleFactor != wscale) {
					m_ScaleFactor = wscale;
					scaleChanged = true;
				}
			}

			// A value of -1 means no wheel zoom has happened yet, so the image is simply centered.
			if (m_WheelZoomCenterX >= 0) {
				// Moves the offset so the image pixel under the wheel stays in place. Example:
				// center pixel 100, scale 2.0 to 2.1 gives ox = 10, so the image shifts 10 screen
				// pixels left.
				double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
				double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;

				int spacex = size.width - 2 * BORDER;
				int spacey = size.height - 2 * BORDER;
				int sizex = (int) (m_Width * m_ScaleFactor);
				int sizey = (int) (m_Height * m_ScaleFactor);

				// An image smaller than the free space is centered. A larger one keeps its offset
				// inside [space - size, 0], so no gap opens at either edge.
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
				m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
				m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
			}
		}

		return scaleChanged;
	} // setScale

	//
	// ~~ IPrintable
	//

	/**
	 * Set the state of this panel if it is selected by the user, or its generation has been turned on/off
	 */
	public void setSelected(boolean selected, boolean generationState) {
		m_Selected = selected;
		m_GenerationState = generationState;
	}

	public void setPseudoMode(boolean on) {
		m_PseudoMode = on;
		regenerate(true, false);
	}

	public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset) {
		// A new array is built, so later changes to the caller's points do not reach this panel.
		// The colors array below is kept by reference.
		m_PseudoPnts = new Point2D.Double[pseudoPnts.length];
		// Adds 1000/4096, about 0.244, to the x of every point; y is kept as given.
		double shift = 1000f / 4096f;
		for (int i = 0; i < pseudoPnts.length; i++) {
			Point2D pnt = pseudoPnts[i];
			m_PseudoPnts[i] = new Point2D.Double(pnt.getX() + shift, pnt.getY());
		}

		m_PseudoColors = pseudoColors;
		if (reset)
			regenerate(true, false);
	}

	public void setupPanel(ArrayList<RxVector3[]> splineVec, int height) {

		m_PixelSize_mm = m_ImageController.getPixelSizeMM(); // in mm

		m_SplineVecRotated = splineVec;
		m_Width = m_SplineVecRotated.size();
		m_Height = height;
		m_MaxZ = height;

		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;

		setScale();

		// Must be set before regenerate(true, true). Otherwise useOldData would reuse the pixel
		// buffer built for the previous spline.
		m_OldDataInvalid = true;
		regenerate(true, true);
	}

	/**
	 * Update cross hair
	 */
	public void updateCross(double a1, double a2, double b1, double b2) {
		m_A1 = a1;
		m_A2 = a2;
		m_B1 = b1;
		m_B2 = b2;
		repaint();
	}

	public void setLayerAdjMode() {
		// All wheel listeners are removed first, so only one wheel mode is active at a time.
		for (MouseWheelListener lsn : this.getMouseWheelListeners()) {
			this.removeMouseWheelListener(lsn);
		}
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					int slice;
					if (mwe.getWheelRotation() > 0) {
						slice = m_FocusSlice + 4;
					} else {
						slice = m_FocusSlice - 4;
						if (slice < m_SplineCnt) {
						}
						;
					}
				}
			};
		}

		m_MouseWheelListener = m_LayerMouseWheelListener;
		this.addMouseWheelListener(m_MouseWheelListener);
	}

	public void setZoomMode() {
		for (MouseWheelListener lsn : this.getMouseWheelListeners()) {
			this.removeMouseWheelListener(lsn);
		}
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					Point pnt = mwe.getPoint();
					// The wheel position is converted to an image pixel and clamped into the image
					// before zooming, so setScale always gets a valid zoom center.
					m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
					if (m_WheelZoomCenterX < 0)
						m_WheelZoomCenterX = 0;
					if (m_WheelZoomCenterY < 0)
						m_WheelZoomCenterY = 0;
					if (m_WheelZoomCenterX > m_Width - 1)
						m_WheelZoomCenterX = m_Width - 1;
					if (m_WheelZoomCenterY > m_Height - 1)
						m_WheelZoomCenterY = m_Height - 1;

					double zoom;
					if (mwe.getWheelRotation() > 0) {
						zoom = m_ZoomFactor * 0.95;
					} else {
						zoom = m_ZoomFactor / 0.95;
					}

					// After clamping, the strict test below rejects a zoom of exactly 4.0 or 0.4.
					// The factor therefore never reaches the limits, and a wheel step past them
					// changes nothing.
					if (zoom > 4.0)
						zoom = 4.0;
					if (zoom < 0.4)
						zoom = 0.4;
					if (zoom < 4.0 && zoom > 0.4) {
						m_ZoomFactor = zoom;
						setScale();
						regenerate(true, true);
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		this.addMouseWheelListener(m_MouseWheelListener);

	}

	//
	// ~~ IPrintable
	//

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public Color getColor() {
		return m_Color;
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		super.paint(g); // paint background

		if (m_Image != null && m_ImageController.imageAvailable() && m_GenerationState) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// The cached copy holds the image plus the ruler and is reused until regenerate sets
			// it to null. Cursors and accessories are drawn on top on every paint, because they
			// change with mouse and cross hair moves without regeneration.
			if (m_ScaleCopy != null) {
				g.drawImage(m_ScaleCopy, 0, 0, null);
			} else {
				// copy with drawn scale for speed
				m_ScaleCopy = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D sg2 = m_ScaleCopy.createGraphics();

				sg2.drawImage(m_Image, m_Xoffset, m_Yoffset, null);

				if (!m_ClearView) {
					paintScale(sg2, m_ScaleFactor, BORDER, false);
				}

				g.drawImage(m_ScaleCopy, 0, 0, null);
			}

			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
			g2.setColor(Color.WHITE); // restore color

		}
	} // paint

	/**
	 * Paint <code>IRulerPanel</code> ruler on slice border.
	 * 
	 * @param g
	 *            the graphics
	 * @param scale
	 *            the scale factor
	 * @param margin
	 *            the margin around slice data
	 * @param print
	 *            true if printer rendering
	 */
	public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			g.setStroke(new BasicStroke(1));
			g.setColor(m_Color);

			if (print) {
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
			}

			// mmUnit is screen pixels per mm, the scale divided by the pixel size. Example: 0.2 mm
			// pixels at scale 2 give 10 px/mm. A pixel size near zero leaves it at -1, and the
			// tick scales are skipped.
			double mmUnit = -1; // *mm this is an actual physical measure, so invert
			if (m_PixelSize_mm > 0.000001)
				mmUnit = m_ScaleFactor * (1.0 / m_PixelSize_mm);

			if (mmUnit > 0 && m_Image != null) {
				int w = m_Image.getWidth();
				int h = m_Image.getHeight();
				if (m_Xoffset < 0) { // panning
					// While panning, xv is the number of mm hidden on the left. Example: offset
					// -25 at 10 px/mm gives xv 2.5, first value 3, firstTick 5.
					double xv = (-1 * m_Xoffset) / mmUnit;
					int xValPos = (int) (xv + 0.5);
					int firstTick = (int) ((xValPos - xv) * 10);
					AbstractSlicePanel.paintScaleX(g, xValPos, firstTick, getHeight() - 2 * BORDER, w, mmUnit, getColor(),
							false);

				} else {
					AbstractSlicePanel.paintScaleX(g, 0, m_Xoffset, getHeight() - 2 * BORDER, w, mmUnit, getColor(),
							false);

				}

				// The vertical scale counts down from the full height in mm (example: 400 rows at
				// 0.2 mm = 80 mm). Panning subtracts the hidden top part.
				double yv = m_Height * m_PixelSize_mm;
				if (m_Yoffset < 0) { // panning
					yv = yv + m_Yoffset / mmUnit;
					int yValPos = (int) (yv + 0.5);
					int firstTick = (int) ((yv - yValPos) * 10);
					AbstractSlicePanel.paintScaleY(g, yValPos, m_Xoffset, firstTick, getHeight() - 2 * BORDER, mmUnit,
							getColor(), false);
				} else {
					int yValPos = (int) (yv + 0.5);
					AbstractSlicePanel.paintScaleY(g, yValPos, BORDER, m_Yoffset, h, mmUnit, getColor(), false);

				}
			}
		}
	}

	/**
	 * Paint all <code>Cursor</code>s this slice panel shows on top of slices.
	 * 
	 * @param g2
	 *            the graphics
	 * @param scale
	 *            the scale factor
	 * @param xOffset
	 *            horizontal offset of the slice data
	 * @param yOffset
	 *            vertical offset of the slice data
	 * @param print
	 *            true if printer rendering
	 * @param color
	 *            not used
	 * @param hideList
	 *            not used
	 */
	public void paintCursors(Graphics2D g2, double scale, int xOffset, int yOffset, boolean print, boolean color,
			boolean[] hideList) {

		if (!m_ClearView && !m_FullRangePrint) {
			g2.setStroke(new BasicStroke(1));

			int y1, y2;
			int x1, x2;

			if (print) {
				x1 = xOffset;
				x2 = ((int) (m_Width * scale)) + xOffset;
			} else {
				x1 = 2;
				x2 = getWidth() - 2;
			}

			g2.setColor(Color.CYAN);

			// fixed reference line
			y1 = y2 = ((int) (.125 * m_Height * scale)) + yOffset;
			g2.drawLine(x1, y1, x2, y2);

			// fixed reference line
			y1 = y2 = ((int) (.792 * m_Height * scale)) + yOffset;
			g2.drawLine(x1, y1, x2, y2);

			// draw axial slice cursor
			y1 = y2 = ((int) (m_AxialSlice * scale)) + yOffset;
			if (m_ShowAxial) {
				g2.setColor(Color.BLUE);
				g2.drawLine(x1, y1, x2, y2);
			}

			if (print) {
				y1 = yOffset;
				y2 = ((int) (m_Height * scale)) + yOffset;
			} else {
				y1 = 2;
				y2 = getHeight() - 2;
			}

			g2.setColor(Color.GREEN);
			// m_A1, m_A2, m_B1 and m_B2 are fractions of the image width (defaults 0, .5, .25,
			// .75), so the lines follow the image when it is scaled.
			x1 = x2 = ((int) (m_A1 * m_Width * scale)) + xOffset;
			g2.drawLine(x1, y1, x2, y2);
			CubeOrientation.paintOrdinalText(g2, "1", x1 - 3, y2 - 30, Color.GREEN);
			x1 = x2 = ((int) (m_A2 * m_Width * scale)) + xOffset;
			g2.drawLine(x1, y1, x2, y2);

			g2.setColor(Color.RED);
			x1 = x2 = ((int) (m_B1 * m_Width * scale)) + xOffset;
			g2.drawLine(x1, y1, x2, y2);
			CubeOrientation.paintOrdinalText(g2, "2", x1 - 3, y2 - 30, Color.RED);
			x1 = x2 = ((int) (m_B2 * m_Width * scale)) + xOffset;
			g2.drawLine(x1, y1, x2, y2);

		}
	} // paintCursors

	int m_PlanImageWidth = -1, m_PlanImageHeight = -1;
	static int[] m_ClearBufferInt = null;
	BufferedImage m_OrigPlanImage = null;

	/**
	 * Paint all <code>IAccessoryPainter</code>s on top of slices.
	 * 
	 * @param g2
	 *            the graphics
	 * @param xPos
	 *            horizontal position of the slice data
	 * @param yPos
	 *            vertical position of the slice data
	 * @param print
	 *            true if printer rendering
	 * @param color
	 *            true if the slice number is painted in color, else in neutral color
	 */
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		double oldscale = m_ScaleFactor;
		// The print scale replaces m_ScaleFactor for the whole method and is restored at the end.
		// Code that returns early in between must restore it too.
		if (print) {
			m_ScaleFactor = SlicePanel.m_PrintScale;
		}

		boolean measuring = false;
		if (m_AngleMeasuring || m_LengthMeasuring) {
			measuring = true;
		}

		if (m_ShowNumbers) {
			if (!print) { // paint slice num & scale
				CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 15);
			}

			g2.getFont();

			// paint HU value
			if (!print && (m_MouseOn && m_PointsPerPixel < 4)) {
				CubeOrientation.paintHUText(g2, m_HU, getWidth() - 61, getHeight() - 31);
			}

			if (m_VisibleCnt > 1 || m_FullRangePrint) {
				String str;
				if (m_FullRangePrint && m_FullRangePosition > 0) {
					str = "" + m_FullRangePosition;
				} else {
					// The displayed position is 1-based.
					str = "" + (m_Focus + m_Position + 1);
				}

				int x, y;

				int strw = g2.getFontMetrics().stringWidth(str);
				int off = g2.getFont().getSize() + 3;
				if (print) {
					x = (int) (m_Width * SlicePanel.m_PrintScale) + xPos - 8;
					y = yPos + off;
				} else {
					x = getWidth() - 8;
					y = off;
				}

				CubeOrientation.paintOrdinalText(g2, str, x - strw, y, color ? CubeOrientation.PANORAMA
						: Color.DARK_GRAY);
			}
		}

		//
		// PAINT IMAGE FINDINGS (NO PREPROCESSING RQUIRED FOR SIMPLE CASE)
		//
		if (!m_ClearView || measuring) {
			// The overlay image is reused while its scaled size is unchanged and is then cleared
			// from a static buffer shared by all instances. That buffer only grows.
			int pw = (int) (m_Width * m_ScaleFactor + 0.5f);
			int ph = (int) (m_MaxZ * m_ScaleFactor + 0.5f);
			if (m_OrigPlanImage != null && pw == m_PlanImageWidth && ph == m_PlanImageHeight) {
				if (m_ClearBufferInt == null || m_ClearBufferInt.length < m_PlanImageWidth * m_PlanImageHeight) {
					m_ClearBufferInt = new int[m_PlanImageWidth * m_PlanImageHeight];
					// 0xA0A0A0 has alpha 0 in ARGB, so the cleared overlay is fully transparent.
					Arrays.fill(m_ClearBufferInt, 0xA0A0A0);
				}
				int[] data = ((DataBufferInt) m_OrigPlanImage.getRaster().getDataBuffer()).getData();
				System.arraycopy(m_ClearBufferInt, 0, data, 0, data.length);
			} else {
				m_OrigPlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
				Graphics2D m_G2d = m_OrigPlanImage.createGraphics();
				m_G2d.setColor(new Color(128, 128, 128, 0));
				m_G2d.fillRect(0, 0, pw, ph);
				m_PlanImageWidth = pw;
				m_PlanImageHeight = ph;
			}

			m_PlanImage = m_OrigPlanImage;

			// removes findings/paraphernalia when zoomed in and the panel is scrolled
			int cMin = (int) (m_ScaleFactor * m_MinZ + 0.5f);
			int cMax = (int) (m_ScaleFactor * m_MaxZ + 0.5f);
			Shape origc = g2.getClip();
			int cw = pw;
			int cx = xPos;
			if (cx < 0)
				cx = 0;
			int cy = yPos;
			if (cy < 0)
				cy = 0;

			if (cw > getWidth() - cx)
				cw = getWidth() - cx;
			int ch = cMax - cMin;
			if (ch > getHeight() - cy)
				ch = getHeight() - cy;

			if (!print) {
				g2.setClip(cx, cy, cw, ch);
			}

			int yoff = 0;
			if (cMin > 0)
				yoff = -cMin;
			g2.drawImage(m_PlanImage, xPos, yPos + yoff, null);

			g2.setClip(origc);
		}

		if (print) {
			m_ScaleFactor = oldscale;
		}
	} // paintAccessories

	/**
	 * Returns the orientation label of this view.
	 */
	public Object[] getOrientationInfo() {
		return new Object[] { m_OrientationLabel };
	}

	public void paintOrientationLabels(Graphics2D g2, int width, int height) { // L R etc
		if (!m_ClearView) {
			Font f = g2.getFont();
			g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));

			// panoramic specific: put label only on right side of screen
			g2.setColor(Color.BLACK);
			int yoff = g2.getFont().getSize() + 2;
			g2.drawString(m_OrientationLabel, width - 2 * yoff, yoff + 1);
			g2.setColor(Color.WHITE);
			g2.drawString(m_OrientationLabel, width - 2 * yoff - 1, yoff);

			g2.setFont(f); // restore font
		}
	}

	/**
	 * Paint orientation labels on view pane. paintLeft, paintRight denote if left side, right side painted when only one relevant side presented in tiling case.
	 */
	public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height,
			boolean paintLeft, boolean paintRight) {
		// a curve panel along a path has no orientation in the usual sense
	}

	/**
	 * Forwards call to <code>SlicePanel.paintScaleX</code>.
	 * 
	 * @param g
	 *            graphics to paint on
	 * @param valuePos
	 *            first value
	 * @param xPos
	 *            paint offset <code>x</code>
	 * @param yPos
	 *            paint offset <code>y</code>
	 * @param length
	 *            length of paint in pixels
	 * @param scale
	 *            not used
	 * @param color
	 *            colored slice border or neutral color
	 * @param mmUnit
	 *            pixels per mm
	 * @param print
	 *            not used
	 */
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
			double mmUnit, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			Color cc = null;
			if (color) {
				cc = getColor();
			} else {
				cc = Color.WHITE;
			}

			SlicePanel.paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, cc, false);
		}
	}

	/**
	 * Forwards call to <code>AbstractSlicePanel.paintScaleY</code>.
	 * 
	 * @param g
	 *            Graphics to paint on
	 * @param valuePos
	 *            first value
	 * @param xPos
	 *            paint offset <code>x</code>
	 * @param yPos
	 *            paint offset <code>y</code>
	 * @param length
	 *            length of paint in pixels
	 * @param scale
	 *            not used
	 * @param color
	 *            colored slice border or neutral color
	 * @param mmUnit
	 *            pixels per mm
	 * @param print
	 *            not used
	 */
	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
			double mmUnit, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			Color cc = null;
			if (color) {
				cc = getColor();
			} else {
				cc = Color.WHITE;
			}

			AbstractSlicePanel.paintScaleY(g, valuePos, xPos, yPos, length, mmUnit, cc, false);
		}
	}

	//
	// ~~ OTHER
	//
	public int getSlice() {
		return m_Slice;
	}

	public BufferedImage getImage(boolean wysiwyg) {
		// Returns the cached last 8-bit image when there is one. Only a fresh panel builds one
		// here.
		if (m_LastImage == null) {
			return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, false);
		}
		return m_LastImage;
	}

	public BufferedImage getImage16(boolean wysiwyg) {
		return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, true);
	}

	public BufferedImage getFullSizeImage() {
		// Full volume depth from slice 0, without interpolation, independent of the current m_MinZ
		// and m_MaxZ.
		// The panel's cached image and pixel buffer are kept for the current view.
		BufferedImage last = m_LastImage;
		m_LastImage = null;
		BufferedImage full = getSliceAsBufferedImage(false, 0, m_ImageController.getSizeZ(), false, false, false);
		m_LastImage = last;
		m_OldDataInvalid = true;
		return full;
	}

	private boolean m_OldDataInvalid = true;

	private int m_OldByteSize;
	private short[] m_OldSliceBuffer;
	private short[] m_SliceBuffer;
	private BufferedImage m_LastImage;
	private short[] m_SharpenBuffer;
	private int m_LastSharpen = 0;

	public BufferedImage getSliceAsBufferedImage(boolean interpolate, int minZ, int maxZ, boolean useOldData,
			boolean halfData, boolean getShorts) {

		int width = m_SplineVecRotated.size();
		int height = maxZ - minZ;
		try {
			short[] sliceBuffer;

			// The earlier buffer is reused only when the caller allows it and nothing has
			// invalidated it, e.g. setupPanel with a new spline.
			if (useOldData && m_OldSliceBuffer != null && !m_OldDataInvalid) {
				sliceBuffer = m_OldSliceBuffer;
			} else {
				// The buffer only grows. A reused buffer is zeroed from the shared
				// SlicePanel.m_ClearBuffer; a new one is already zero in Java.
				if (m_SliceBuffer == null || m_SliceBuffer.length < width * height) {
					m_SliceBuffer = new short[width * height];
					if (SlicePanel.m_ClearBuffer == null || SlicePanel.m_ClearBuffer.length < width * height) {
						synchronized (SlicePanel.synchObj) {
							SlicePanel.m_ClearBuffer = new short[width * height]; // init to zeros
						}
					}
				} else {
					System.arraycopy(SlicePanel.m_ClearBuffer, 0, m_SliceBuffer, 0, m_SliceBuffer.length);
				}

				// Interpolated sampling is used only below 27 points per pixel.
				if (interpolate && m_PointsPerPixel < 27) {
					sliceBuffer = m_ImageController.getPanoramicPixels(m_SplineVecRotated, false, minZ, maxZ,
							m_Thickness, true, m_SliceBuffer);
					// If the controller gives no pixels, the previous image is returned unchanged.
					if (sliceBuffer == null) {
						RxLogWriter.LOG.debug("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
						return m_LastImage;
					}
				} else {
					sliceBuffer = m_ImageController.getPanoramicPixels(m_SplineVecRotated, false, minZ, maxZ,
							m_Thickness, false, m_SliceBuffer);
					if (sliceBuffer == null) {
						RxLogWriter.LOG.debug("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
						return m_LastImage;
					}
				}

				m_OldDataInvalid = false;
				m_OldSliceBuffer = sliceBuffer;
				// New pixel data resets m_LastSharpen to 0, so sharpening is applied again. The
				// unsharpened copy in m_SharpenBuffer is the source for that.
				m_LastSharpen = 0; // trigger recalculation of sharpen
				int sharpen = m_ImageController.getSharpen();
				if (sharpen != 0) { // save buffer first time
					if (m_SharpenBuffer == null || m_SharpenBuffer.length < sliceBuffer.length) {
						m_SharpenBuffer = new short[sliceBuffer.length];
					}
					System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
				}
			}

			if (regenAbortRequested) { // the request is only reset, generation continues
				regenAbortRequested = false;
			}

			int sharpen = m_ImageController.getSharpen();

			if (sharpen != 0 && (m_SharpenBuffer == null || m_SharpenBuffer.length < sliceBuffer.length)) {
				m_SharpenBuffer = new short[sliceBuffer.length];
				System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
			}

			// Sharpening runs only when the level changed. It always reads the unsharpened
			// m_SharpenBuffer and writes into sliceBuffer, so repeated changes do not compound.
			if (m_LastSharpen != sharpen) {
				if (m_LastSharpen == 0) {
					// save buffer first time
					System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
				}
				AbstractSlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, sliceBuffer, width, height);
			}
			m_LastSharpen = sharpen;

			if (halfData) {
				// Odd heights round up; 101 rows give 51.
				height = (int) ((height / 2.0) + 0.5);
			}

			int[] lookupTable = m_ImageController.getRGBLookupTable();
			int panDim = width;

			BufferedImage image = null;
			if (getShorts) {
				image = ImageTools.createGrayscaleImage(panDim, height, 12);
			} else {
				// A cached image of the same size is refilled in place, so an image returned
				// earlier by this method changes too.
				if (m_LastImage != null && m_LastImage.getWidth() == panDim && m_LastImage.getHeight() == height) {
					image = m_LastImage;
				} else {
					image = new BufferedImage(panDim, height, BufferedImage.TYPE_INT_ARGB);
				}
			}
			int[] bts = null;
			short[] btsS = null;
			if (getShorts) {
				btsS = ImageTools.getArray16(image);
				// Indices past the end of sliceBuffer are written as 0.
				for (int i = btsS.length; --i >= 0;) {
					try {
						btsS[i] = sliceBuffer[i];
					} catch (Exception e) {
						btsS[i] = 0;
					}
				}
			} else {
				bts = ImageTools.getArray24(image);
				int bc = 0;
				for (int i = 0; i < sliceBuffer.length && i < bts.length; i++) {
					try {
						int val = sliceBuffer[i];
						// Values are clamped into the lookup table range, so negative or too high
						// values take the end colors.
						if (val < 0) {
							val = 0;
						}
						if (val >= lookupTable.length - 1) {
							val = lookupTable.length - 1;
						}
						bts[i] = lookupTable[val];
					} catch (Exception e) { // just in case something funny happens with out of bounds index
						bts[i] = 0;
					}
				}
				if (bc > 0) {
					RxLogWriter.LOG.debug("PanoramicPanel:getSliceAsBufferedImage:vals outside lookup:" + bc);
				}
			}

			// Only the 8-bit ARGB image is cached; 16-bit results are new each time and never
			// returned by getImage.
			if (!getShorts) {
				m_LastImage = image;
			}
			return image;
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	public BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop) {
		if (m_ScaleFactor > 0) {
			BufferedImage buff = bi;

			// Cropping happens only at scale 1 or more. It removes the same margin, derived from
			// the offsets, on both sides. Example: offset -41 at scale 2 with BORDER 1 trims 20
			// pixels from each side.
			if (m_ScaleFactor >= 1 && crop) { // calculate subscale
				int xoff = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				int yoff = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				buff = bi.getSubimage(xoff, yoff, bi.getWidth() - 2 * xoff, bi.getHeight() - 2 * yoff);
			}
			return ImageTools.scaleImage(buff, m_ScaleFactor, interpolate ? AffineTransformOp.TYPE_BILINEAR
					: AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		} else {
			return bi;
		}
	}

	volatile boolean m_RegenBusy = false;

	public void regenerate(boolean interp, boolean useOldData) {
		// Without image data or with an empty size, all cached images are dropped, so paint shows
		// only the background.
		if (!m_ImageController.imageAvailable() || m_Width == 0 || m_Height == 0) {
			m_ScaleCopy = null;
			m_Image = null;
			m_LastImage = null;
			return;
		}

		boolean hadtowait = false;
		// Waits in 50 ms steps until a running regeneration clears the flag. An exception such as
		// an interrupt ends the wait early.
		if (m_RegenBusy) { // don't want to effectively regen twice at once
			try {
				do {
					Thread.sleep(50);
					hadtowait = true;
				} while (m_RegenBusy);
			} catch (Exception e) {
			}
		}
		if (hadtowait) {
			RxLogWriter.LOG.debug("PANORAMIC:REGENERATE:hadtowait!");
		}
		m_RegenBusy = true;

		// The 16-bit slice is drawn into an 8-bit grey image first, because the pseudo color
		// mapping works on that grey image.
		if (m_PseudoMode && m_PseudoColors != null) {
			// copy the 16 bit slice into a grey image and map it to pseudo colors
			BufferedImage tmpIm = getSliceAsBufferedImage(interp, m_MinZ, m_MaxZ, useOldData, false, true);
			if (tmpIm == null) {
				m_RegenBusy = false;
				return;
			}
			int w = tmpIm.getWidth();
			int h = tmpIm.getHeight();
			BufferedImage greyIm = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			Graphics gp = greyIm.getGraphics();
			gp.drawImage(tmpIm, 0, 0, w, h, null);

			m_Image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			PseudoColors.getPseudoImage(greyIm, m_Image, m_PseudoPnts, m_PseudoColors);
			m_ScaleCopy = null;
			m_Image = scaleImage(m_Image, true, false);
			repaint();
			m_RegenBusy = false;
			return;
		}
		BufferedImage i = getSliceAsBufferedImage(interp, m_MinZ, m_MaxZ, useOldData, false, false);
		if (i != null) {
			m_ScaleCopy = null;
			m_Image = scaleImage(i, true, false);
			repaint();
		} else {
			// A failed slice clears all caches, so no outdated image is painted.
			m_ScaleCopy = null;
			m_Image = null;
			m_LastImage = null;
		}
		m_RegenBusy = false;
	} // regenerate

	/**
	 * Return the 3D coordinate that corresponds to the specified 2D pixel position
	 */
	protected Point3d convertTo3D(Point pnt) {
		Point3d ctrlPnt = new Point3d();

		// Uses m_SplineVec, not the rotated list. z is the pixel row as given, with no m_MinZ
		// added.
		RxVector3 splinePnt = m_SplineVec.get(pnt.x)[0]; // get start point of this spline
		ctrlPnt.set(splinePnt.x, splinePnt.y, pnt.y);

		return ctrlPnt;
	} // convertTo3D

	@Override
	public double getDistance() {
		return m_Distance_mm;
	}

	@Override
	public double getThickness() {
		return m_Thickness;
	}

	@Override
	public double getFullRangeInMM() {
		// Example: 99 slices at 0.2 mm give 19.8 mm.
		return m_DepthRange * m_PixelSize_mm;
	}

	/**
	 * Sets the position shown for a full range print.
	 * 
	 * @param position
	 *            the full range print position
	 */
	@Override
	public void setFullRangePrintPosition(int position) {
		m_FullRangePosition = position;

	}

	@Override
	public double getPositionInMM() {
		return m_PixelSize_mm * m_Slice;
	}

	@Override
	public double getFocusInMM() {
		return m_PixelSize_mm * m_FocusSlice;
	}

	@Override
	public double getScale() {
		return 0;
	}

	@Override
	public boolean getImplantCentricMode() {
		return false;
	}
}
