/*
 * Draws the Java 3D canvas of the surface scan tool and turns mouse input into edits. After each
 * frame, postRender paints a 2D overlay onto an off-screen image and copies it onto the canvas:
 * measurements, the distance readout, a millimetre grid, ROI shapes, paint-brush strokes and a
 * column of toggle icons. It can also read back the frame as a snapshot. The mouse and wheel
 * handlers drive camera orbit, pan and zoom, ROI editing, measurement picking, rotation-tool
 * dragging and shape-tool sculpting. Most of them pick through m_PickCanvas and then call
 * updateViewAndClipPlanes to get a new frame. Handlers pass state to the next postRender through
 * fields such as m_HitFound, m_DraggedAndPaint and m_PBPoint, and setUI must be called first
 * because postRender and most handlers dereference m_UI without a null check.
 */
package torrotor.surfacescan;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Raster;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import renvitec.tools.CardinalSpline;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.tools.RotationTool3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.SurfaceModel;
import sellemex.typesg.AnnotationVertex;

/**
 * The canvas for the surface screening tool UI. Handles user events and draws
 * annotations on the canvas.
 */
public class SurfaceCanvas3D extends RxCanvas3D implements ModelChangeListener {

	/**
	 * The UI for this canvas.
	 */
	private SurfaceScanUI m_UI;

	/**
	 * Determines whether or not measurements are drawn.
	 */
	private boolean m_ShowMeasurements = true;

	/**
	 * Flags the distance measurement mode.
	 */
	private boolean m_ShowDistance = false;

	/**
	 * Flags the grid.
	 */
	private boolean m_ShowGrid = false;

	/**
	 * The wire frame mode control.
	 */
	private boolean m_WireFrameMode = false;

	/**
	 * The surface/texture mode control.
	 */
	private boolean m_SurfaceMode = false;

	/**
	 * Flag for PaintBrush.
	 */
	protected boolean m_DraggedAndPaint = false;

	/**
	 * Stores flag for if the canvas image shape has been moved.
	 */
	protected boolean m_ShapeMoved = false;

	/**
	 * The default zoom.
	 */
	protected double m_DefaultZoom = 0.6d;

	// Values for drawing the grid and view range stuff
	/** The formatter. */
	DecimalFormat m_DecFormat = new DecimalFormat("0.0");
	/** The information font. */
	Font m_InfoFont = new Font("Arial", Font.PLAIN, 12);
	/** The measure font. */
	Font m_MeasFont = new Font("Arial", Font.PLAIN, 20);

	/**
	 * Temporary storage for an intersection point when using the distance
	 * measurement mode.
	 */
	private Point3d m_IntersectionPoint = new Point3d();

	/**
	 * Temporary storage for a previous intersection point when using the
	 * distance measurement mode.
	 */
	private Point3d m_PrevIntersectionPoint = new Point3d();

	/**
	 * Flag for distance measurement mode.
	 */
	private boolean m_NeedToDrawDistance = false;

	/**
	 * Flag for a found ray hit.
	 */
	private boolean m_HitFound = false;

	/**
	 * Flag for the mouse button motion.
	 */
	private boolean m_MouseMovingNoHit = true;

	/**
	 * The relevant controllable shape for a possibly accompanying deviation
	 * map.
	 */
	private ControllableShape3D m_DeviationMapCS = null;

	/**
	 * The SurfaceDeviationCalculator.
	 */
	private SurfaceDeviationCalculator m_Sdc = null;

	/**
	 * The SurfaceDeviationCalculatorF.
	 */
	private SurfaceDeviationCalculatorF m_SdcF = null;

	/**
	 * The color, which denotes the selection state.
	 */
	private Color m_SelectionColor = Color.RED;

	// --- mouse move

	/**
	 * Indicates, if the shape tool's manipulation handle is currently grabbed.
	 */
	private boolean mouseDown = false;

	/**
	 * A 2D vector that holds the previous mouse position.
	 */
	private Vector2f prevMousePos = new Vector2f();

	/**
	 * The rotation tool's initial rotation angle.
	 */
	private float rotationToolStartAngle = 0;

	/**
	 * The previous rotation effect's angle.
	 */
	private float previousRotationToolAngle = 0;

	/**
	 * Whether a single 3DSnapshot was requested.
	 */
	private boolean m_SingleSnapshot = false;

	/**
	 * Constructs a SurfaceCanvas3D with the specified GraphicsConfiguration.
	 * 
	 * @param gc
	 *            The current GraphicsConfiguration
	 */
	public SurfaceCanvas3D(GraphicsConfiguration gc) {
		// Only forwards the configuration; m_UI stays null until setUI is called.
		super(gc);
	}

	/**
	 * Sets the UI reference to this canvas
	 * 
	 * @param ui
	 *            The SurfaceScanUI
	 */
	public void setUI(SurfaceScanUI ui) {
		// The UI supplies the shape tool, the rotation tool, the measurements, the controllable
		// shapes and the clip-plane updates used throughout this class, so it must be set before
		// the first frame is rendered or the first mouse event arrives.
		m_UI = ui;
	}

	/**
	 * Sets the pan-position
	 * 
	 * @param pan
	 *            The current pan position
	 */
	@Override
	public void setCamPan(double pan) {
		// Only stores the value and requests no redraw, unlike the orbit branch of mouseDragged,
		// which changes m_Pan and then calls updateViewAndClipPlanes.
		m_Pan = pan;
	}

	/**
	 * Sets the tilt-position
	 * 
	 * @param tilt
	 *            The current tilt position
	 */
	@Override
	public void setCamTilt(double tilt) {
		// Only stores the value; the caller must trigger a view update for it to show.
		m_Tilt = tilt;
	}

	/**
	 * Update the view and clip-plane properties. Use this whenever the view or
	 * clip planes have changed.
	 */
	public void updateViewAndClipPlanes() {
		// Clip planes are updated through the UI first and the view second. Most handlers in this
		// class end with this call after they change camera, ROI or overlay state, so it acts as
		// the common redraw trigger. Without a UI only the view is refreshed.
		if (m_UI != null) {
			m_UI.updateClipPlanesForCanvas(this);
		}
		updateView();
	}

	/**
	 * Clear the current ROI-path.
	 */
	public void clearROI() {

		// Both ROI shapes are replaced with new empty instances rather than cleared in place, so
		// code still holding the old Rectangle2D or GeneralPath keeps the previous geometry.
		m_CacheROI = new Rectangle2D.Double();
		m_ROI = new GeneralPath(GeneralPath.WIND_NON_ZERO);

		// The point list and the finished flag change together under the list's own monitor, the
		// same lock postRender and mousePressed hold while reading or adding points.
		synchronized (m_GP_ROI_Points) {
			m_GP_ROI_Points.clear();
			m_GP_ROI_finished = false;
		}

		// Brush ellipses are appended under this same monitor in postRender.
		synchronized (m_PBPoints) {
			m_PBPoints.clear();
		}

		// Replacing the image drops every painted stroke. It is only recreated when one already
		// exists, and the size check matters because a BufferedImage with zero width or height
		// cannot be created.
		if (m_PaintBrushOverlayImage != null && getWidth() > 0 && getHeight() > 0) {
			m_PaintBrushOverlayImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		}
		// Redraw so the emptied ROI and brush overlay show at once.
		updateViewAndClipPlanes();
	}

	/**
	 * Sets the selection color for this canvas.
	 * 
	 * @param color
	 *            The color
	 */
	public void setSelectionColor(Color color) {
		// Used as the fill and outline color of the paint brush in postRender.
		m_SelectionColor = color;
	}

	/**
	 * Sets whether or not measurements should be drawn.
	 * 
	 * @param value
	 *            true or false
	 */
	public void setShowMeasurements(boolean value) {
		// Read by postRender on the next frame; no redraw is requested here.
		m_ShowMeasurements = value;
	}

	/**
	 * Sets whether or not the distance measurement mode is on.
	 * 
	 * @param value
	 *            <code>true</code> or <code>false</code>
	 * @param deviationMapCS
	 *            The deviation-map for this measurement
	 * @param sdcF
	 *            Points, normals and deviations as floats
	 * @param sdc
	 *            Points and normals as doubles
	 */
	public void setShowDistance(boolean value, ControllableShape3D deviationMapCS, SurfaceDeviationCalculatorF sdcF,
			SurfaceDeviationCalculator sdc) {

		// The deviation map and both calculators are kept only when the mode is switched on with a
		// map and at least one calculator. Any other combination turns the mode off and drops all
		// three references, so while m_ShowDistance is true drawDistance can rely on m_Sdc or
		// m_SdcF being set. For example, value true with both calculators null leaves the mode
		// off.
		if (deviationMapCS != null && (sdcF != null || sdc != null) && value) {
			m_DeviationMapCS = deviationMapCS;
			m_SdcF = sdcF;
			m_Sdc = sdc;
			m_ShowDistance = value;

		} else {
			m_DeviationMapCS = null;
			m_SdcF = null;
			m_Sdc = null;
			m_ShowDistance = false;
		}
	}

	/**
	 * Sets whether or not the 3d grid should be shown.
	 * 
	 * @param value
	 *            <code>true</code> or <code>false</code>
	 */
	public void setShowGrid(boolean value) {
		// The same flag is toggled by clicking the net icon in mouseClicked; it takes effect on
		// the next frame.
		m_ShowGrid = value;
	}

	/**
	 * Sets the ROI type.
	 * 
	 * @param type
	 *            The ROI type
	 */
	public void setROIType(ROIType type) {
		// Selects which ROI branch runs in postRender and in the mouse handlers; the current m_ROI
		// shape is not converted to the new type.
		m_ROIType = type;
	}

	/**
	 * Set the size of the PaintBrush, used within Precision-cut and
	 * polynomial-application.
	 * 
	 * @param size
	 *            Width and height of the PaintBrush in pixels
	 */
	public void setPBSize(int size) {
		// Alt plus the wheel later keeps the size within 20 to 100, but this setter applies no
		// limit.
		m_PBSize = size;
	}

	/**
	 * Can be called to determine the current surface and wire-frame modes.
	 * Returns true if surface-mode is enabled (and by association false, if a
	 * wireframe-mesh is shown).
	 * 
	 * @return <code>true</code> or <code>false</code>
	 */
	public boolean getSurfaceMode() {
		// Flipped by a click on the surface icon in mouseClicked.
		return m_SurfaceMode;
	}

	/**
	 * Runs after Java 3D has rendered the scene for a frame. The overlay image is cleared to
	 * transparent and then filled in a fixed order, so later items cover earlier ones: the
	 * shape-tool readout, measurements, the distance text, the grid, the ROI, the floating icons
	 * and the paint brush. A requested snapshot is read back before the final copy of the overlay
	 * onto the canvas.
	 */
	@Override
	public void postRender() {

		// retrieve the device context
		J3DGraphics2D j3dg2d = getGraphics2D();
		// m_OverlayG2D draws into the overlay image. It is allocated lazily, and if allocation
		// fails the frame is left without any overlay.
		Graphics2D g2d = m_OverlayG2D;
		if (g2d == null) {
			try {
				// Errors are only logged; the null check below then skips this frame.
				allocateOverlayAndRasterImages();

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			g2d = m_OverlayG2D;
			if (g2d == null) {
				return;
			}
		}

		// clear the overlay
		Composite oldComposite = g2d.getComposite();// <- store the composite
		// AlphaComposite.Clear makes every pixel fully transparent, so nothing from the previous
		// frame's overlay remains. The old composite is restored so that later drawing blends
		// normally.
		g2d.setComposite(AlphaComposite.Clear);// <- blank the background
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setComposite(oldComposite);// <- restore the composite

		j3dg2d.getFont();
		boolean isOverlayImageEmpty = true;

		// turn on anti-aliasing
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Each section that switches to a larger font restores this one afterwards, so that later
		// text uses the default size.
		Font origFont = g2d.getFont();

		// Draw measurement indicator on surfaces being modified
		if (m_UI.m_ShapeTool.isModifying()) {
			// Shows the shape tool's pending change as text 6 px left of and 30 px above
			// prevMousePos, the last mouse position recorded by the shape-tool handlers.
			g2d.setFont(m_MeasFont);
			g2d.setColor(Color.WHITE);
			g2d.drawString(m_UI.m_ShapeTool.currentModificationAsString(), prevMousePos.x - 6,
					prevMousePos.y - 30);
			g2d.setFont(origFont);
		}

		// we have annotations -> draw them
		if (m_ShowMeasurements) {
			g2d.setFont(m_MeasFont);
			// drawMeasurements returns false as soon as it has drawn any annotation with status 1.
			isOverlayImageEmpty = drawMeasurements(g2d);
			g2d.setFont(origFont);
		}

		if (m_ShowDistance) {

			// m_HitFound is a one-shot signal from mouseMoved. The hit point is copied into
			// m_PrevIntersectionPoint, where the label is anchored, and the flag is cleared so the
			// copy happens once per hit.
			if (m_HitFound) {
				m_PrevIntersectionPoint.set(m_IntersectionPoint);
				m_NeedToDrawDistance = true;

				m_HitFound = false;
			}

			// mouseMoved sets this flag at the start of every move and clears it only on a hit on
			// the deviation surface, so moving off that surface hides the label on the next frame.
			if (m_MouseMovingNoHit) {
				m_NeedToDrawDistance = false;
			}

			if (m_NeedToDrawDistance) {
				g2d.setFont(m_MeasFont);
				drawDistance(g2d);
				g2d.setFont(origFont);
			}
		}

		// Drawn after the measurements and the distance text, so the grid lies on top of them.
		if (m_ShowGrid) {
			isOverlayImageEmpty = drawGrid(g2d);
		}

		// A rectangle ROI gets a translucent gray fill, a blue outline and four white corner
		// handles of m_ControlBoxSide pixels. The handles match the hit areas that mousePressed
		// tests for resizing. m_ROI must hold a Rectangle2D in this mode.
		if (m_ROIType == ROIType.RECTANGLE) {
			Rectangle2D roi = (Rectangle2D) m_ROI;
			// SRC with an extra alpha of 0.35 replaces the overlay pixels with 35 %-opaque color
			// instead of blending, so the fill stays see-through over the 3D frame.
			Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, .35f);
			g2d.setComposite(c);
			g2d.setColor(Color.GRAY);
			g2d.fill(m_ROI);
			g2d.setColor(Color.BLUE);
			g2d.draw(m_ROI);

			// Handles are centered on each corner. For a side of 8 the offset is 4, so the
			// upper-left box spans from x-4 to x+4.
			int offset = m_ControlBoxSide / 2;
			Rectangle2D box = new Rectangle2D.Double();

			box.setRect(roi.getX() - offset, roi.getY() - offset, m_ControlBoxSide, m_ControlBoxSide);
			g2d.setColor(Color.WHITE);
			g2d.fill(box);

			box.setRect(roi.getX() + roi.getWidth() - offset, roi.getY() - offset, m_ControlBoxSide, m_ControlBoxSide);
			g2d.setColor(Color.WHITE);
			g2d.fill(box);

			box.setRect(roi.getX() + roi.getWidth() - offset, roi.getY() + roi.getHeight() - offset, m_ControlBoxSide,
					m_ControlBoxSide);
			g2d.setColor(Color.WHITE);
			g2d.fill(box);

			box.setRect(roi.getX() - offset, roi.getY() + roi.getHeight() - offset, m_ControlBoxSide, m_ControlBoxSide);
			g2d.setColor(Color.WHITE);
			g2d.fill(box);
		} else {
			// A general-path ROI is filled only in ROI mode; in other modes only its red outline
			// is drawn.
			if (m_GUIMode == GUIMode.ROI && m_ROIType == ROIType.GENERAL_PATH) {
				Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, .35f);
				g2d.setComposite(c);
				g2d.setColor(Color.GRAY);
				g2d.fill(m_ROI);
			}
			// Restores the stored composite, so the outline and the point markers are opaque.
			g2d.setComposite(oldComposite);
			g2d.setColor(Color.RED);
			g2d.draw(m_ROI);

			// With three or more clicked points in precision-cut mode, a green cardinal-spline
			// preview through the points is drawn over the red polyline.
			if (m_GP_ROI_Points.size() > 2 && m_GUIMode == GUIMode.PRECISION_CUT) {
				GeneralPath p2 = generateSplinedPathFromROIPoints();
				g2d.setComposite(oldComposite);
				g2d.setColor(Color.GREEN);
				g2d.draw(p2);
			}

			int offset = 1;

			if (isOverlayImageEmpty) {
				isOverlayImageEmpty = m_GP_ROI_Points.size() == 0 ? true : false;
			}

			// Each clicked ROI point gets a 3x3 white box with a gray border, and the offset of 1
			// centers it on the point. Holding the list lock keeps the mouse handlers from adding
			// points during the loop.
			synchronized (m_GP_ROI_Points) {
				for (Point p : m_GP_ROI_Points) {
					Rectangle2D box = new Rectangle2D.Double();
					box.setRect(p.getX() - offset, p.getY() - offset, 3, 3);
					g2d.setColor(Color.WHITE);
					g2d.fill(box);
					g2d.setColor(Color.GRAY);
					g2d.draw(box);
				}
			}

		}

		// The icons are left out of snapshots. They sit in a column 50 px from the right edge at y
		// = 20, 70, 120, 170 and 220, each 32 px square, and mouseClicked tests the same
		// rectangles, so a change to their positions must be made in both places. The _s image
		// variant marks the active state.
		if (!m_GenerateSnapshot) {
			int w = m_OverlayBufferedImage.getWidth();

			// floating icons
			g2d.drawImage(ResImg3D.loadImage("i_floating_camera_32.png"), w - 50, 20, null);

			if (m_WireFrameMode) {
				g2d.drawImage(ResImg3D.loadImage("i_floating_mesh_32_s.png"), w - 50, 70, null);
			} else {
				g2d.drawImage(ResImg3D.loadImage("i_floating_mesh_32.png"), w - 50, 70, null);
			}
			if (m_SurfaceMode) {
				g2d.drawImage(ResImg3D.loadImage("i_floating_surface_32_s.png"), w - 50, 120, null);
			} else {
				g2d.drawImage(ResImg3D.loadImage("i_floating_surface_32.png"), w - 50, 120, null);
			}
			if (getProjectionMode() == ProjectionMode.PERSPECTIVE) {
				g2d.drawImage(ResImg3D.loadImage("i_floating_projectio_32_s.png"), w - 50, 170, null);
			} else {
				g2d.drawImage(ResImg3D.loadImage("i_floating_projectio_32.png"), w - 50, 170, null);
			}
			if (m_ShowGrid) {
				g2d.drawImage(ResImg3D.loadImage("i_floating_net_32_s.png"), w - 50, 220, null);
			} else {
				g2d.drawImage(ResImg3D.loadImage("i_floating_net_32.png"), w - 50, 220, null);
			}
		}

		// paint brush update
		if ((m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH)
				&& m_GUIMode == GUIMode.ROI) {
			// While dragging, each frame stamps one ellipse at m_PBPoint. The ellipse is recorded
			// in m_PBPoints and painted permanently into m_PaintBrushOverlayImage. When not
			// dragging, only the brush outline is drawn as a cursor. m_PBPoint is the ellipse's
			// top-left corner, set to the mouse position minus half the brush size, so the ellipse
			// is centered on the cursor.
			if (m_DraggedAndPaint) {
				Ellipse2D.Double paintBrushEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);

				synchronized (m_PBPoints) {
					m_PBPoints.add(paintBrushEllipse);
				}

				// Unlike the main overlay, this image is not cleared every frame, so strokes build
				// up in it until clearROI replaces it.
				Graphics2D pbG2d = m_PaintBrushOverlayImage.createGraphics();

				Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, .35f);
				pbG2d.setComposite(c);
				pbG2d.setColor(m_SelectionColor);
				pbG2d.fill(paintBrushEllipse);
				pbG2d.draw(paintBrushEllipse);
			} else {
				g2d.setColor(m_SelectionColor);
				// Keeps the current brush outline in m_ROIEllipse while hovering.
				m_ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
				g2d.draw(m_ROIEllipse);

			}

			if (m_PaintBrushOverlayImage != null) {
				// The brush image goes straight onto the canvas before the main overlay, so
				// overlay content ends up above the strokes.
				j3dg2d.drawImage(m_PaintBrushOverlayImage, 0, 0, m_PaintBrushOverlayImage.getWidth(),
						m_PaintBrushOverlayImage.getHeight(), this);
				j3dg2d.flush(false);
			}
		}

		// restore the composite
		g2d.setComposite(oldComposite);

		// The request flag is cleared first, so each request captures one frame. The frame just
		// rendered is read back into an RGB raster, the overlay is drawn over it, and the result
		// goes through RendererPanelRT.trimEdgesOfColor with ARGB opaque black.
		if (m_GenerateSnapshot) {
			m_GenerateSnapshot = false;
			m_Snapshot = null;
			// The scale stored with a 2D snapshot is 1000 times the current pixel size. For
			// example, a pixel size of 0.0002 gives 0.2.
			m_ScaleFor2DSnapshot = 1000.d * m_PixelSize;

			ImageComponent2D readImageComponent = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, getWidth(),
					getHeight());
			Raster readRaster = new Raster(new Point3f(0, 0, 0), Raster.RASTER_COLOR, 0, 0, getWidth(), getHeight(),
					readImageComponent, null);

			GraphicsContext3D gc = getGraphicsContext3D();
			// readRaster copies the canvas contents into the ImageComponent2D. This runs inside
			// postRender, so the frame just rendered is what gets captured.
			gc.readRaster(readRaster);

			BufferedImage snapshot = readRaster.getImage().getImage();
			Graphics2D g = snapshot.createGraphics();

			g.drawImage(m_OverlayBufferedImage, 0, 0, null);
			g.dispose();

			m_Snapshot = RendererPanelRT.trimEdgesOfColor(snapshot, null, 0, 0xff000000);

			// A single-snapshot request fires mode change 70 once the image is ready. Otherwise
			// the image is added to the UI's print list when that list exists.
			if (m_SingleSnapshot) {
				m_SingleSnapshot = false;
				fireModeChangeEvent(70, true);
			} else if (m_UI.m_Print2DSnapshots != null) {
				m_UI.m_Print2DSnapshots.add(m_Snapshot);
			}
		}

		// tell Java3D to actually put our draws to the screen
		j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(),
				m_OverlayBufferedImage.getHeight(), this);
		// The overlay is drawn last, so it covers both the 3D scene and the brush strokes;
		// flush(false) hands over the drawing without waiting for it to finish.
		j3dg2d.flush(false);

	}

	/**
	 * Returns a path representing a Cardinal Spline from m_GP_ROI_Points.
	 * 
	 * @return GeneralPath
	 */
	private GeneralPath generateSplinedPathFromROIPoints() {

		// Copies the clicked points into float points for the spline. The only caller, postRender,
		// calls this with more than two points, so ret is expected to hold a first point for
		// moveTo.
		Point2D.Float[] orig = new Point2D.Float[m_GP_ROI_Points.size()];

		for (int i = 0; i < m_GP_ROI_Points.size(); i++) {
			orig[i] = new Point2D.Float(m_GP_ROI_Points.get(i).x, m_GP_ROI_Points.get(i).y);
		}

		CardinalSpline spline = new CardinalSpline();
		// The splined points are made denser by createContour and then joined by straight segments
		// into an open path starting at ret[0], with no closePath.
		Point2D[] splined = spline.cardinalSpline(orig, null, 0.50d, false);
		Point2D[] ret = CardinalSpline.createContour(splined, 0.05, false);
		GeneralPath p2 = new GeneralPath();
		p2.moveTo(ret[0].getX(), ret[0].getY());

		for (int i = 1; i < ret.length; i++) {
			p2.lineTo(ret[i].getX(), ret[i].getY());
		}

		return p2;
	}

	/**
	 * Draws all currently stored measurements and measurement texts in the
	 * overlay.
	 * 
	 * @param g2d
	 *            The Graphics2D object used for the overlay
	 * @return true if the overlay is empty, otherwise false
	 */
	private boolean drawMeasurements(Graphics2D g2d) {

		// Starts true and becomes false as soon as an annotation with status 1 is drawn.
		boolean isOverlayImageEmpty = true;

		// A working copy of the stored measurements plus the one in progress, so the new
		// measurement is outlined with the others without changing the UI's list.
		ArrayList<CAnnotation> measurements = new ArrayList<>();

		if (m_UI.getMeasurements() != null) {
			measurements.addAll(m_UI.getMeasurements());
		}

		if (m_UI.getCurrentMeasurement() != null) {
			measurements.add(m_UI.getCurrentMeasurement());
		}

		if (measurements != null) {

			for (CAnnotation measurement : measurements) {

				// Annotations without vertices are skipped, so moveTo and the vertex lookups below
				// always have a first point.
				if (measurement == null || measurement.getVertices() == null
						|| measurement.getVertices().size() == 0) {
					continue;
				}

				// Only annotations with status 1 are drawn; the others are skipped and their
				// cached outline is not rebuilt.
				if (measurement.getAnnotation().getStatus() == 1) {

					isOverlayImageEmpty = false;

					int offset = 1;

					boolean first = true;
					// shapes[0] caches the annotation's outline in screen space. It is rebuilt
					// every frame, and mousePressed in SELECT_MEASUREMENT mode hit-tests it, so
					// selection follows what was last drawn. The array is created on the first
					// draw.
					Shape[] shapes = measurement.getShapes();
					if (shapes == null) {
						shapes = new Shape[1];
						measurement.setShapes(shapes);
						shapes[0] = new GeneralPath();
					}

					GeneralPath gp = (GeneralPath) shapes[0];
					// Emptied so the outline follows the current camera rather than the last
					// frame's.
					gp.reset();

					LinkedList<AnnotationVertex> vertices = measurement.getVertices();

					// First loop creates only the outline
					for (AnnotationVertex vertex : vertices) {
						// Vertices are stored scaled by 1000, so each coordinate is divided by
						// 1000 (x = 12500 becomes 12.5), moved by the UI into its overlay's
						// current position, and then projected to screen pixels.
						Point3d p3d = new Point3d(vertex.getX() / 1000.d, vertex.getY() / 1000.d,
								vertex.getZ() / 1000.d);
						m_UI.transformVertex(vertex.getSurfaceOverlayID(), p3d);

						Point2d p2d = new Point2d();
						get3DPointTo2DPoint(p3d, p2d);

						if (first) {
							gp.moveTo(p2d.x, p2d.y);
							first = false;
						} else {
							gp.lineTo(p2d.x, p2d.y);
						}

						// Selected annotations are drawn in blue, the others in their own color.
						if (measurement.isSelected()) {
							g2d.setColor(Color.BLUE);
						} else {
							g2d.setColor(measurement.getColor());
						}
						g2d.draw(gp);

					}

					// .. but than we add the handles
					for (AnnotationVertex vertex : vertices) {
						// The second pass draws a 7 px white circle with a gray border at every
						// vertex, after the outline, so the handles sit on top of the lines.
						Rectangle2D box = new Rectangle2D.Double();

						Point3d p3d = new Point3d(vertex.getX() / 1000.d, vertex.getY() / 1000.d,
								vertex.getZ() / 1000.d);
						m_UI.transformVertex(vertex.getSurfaceOverlayID(), p3d);

						Point2d p2d = new Point2d();
						get3DPointTo2DPoint(p3d, p2d);

						Ellipse2D ellipse = new Ellipse2D.Double();

						// Offsetting by 3.5 in both directions centers the 7x7 circle on the
						// vertex.
						ellipse.setFrame(p2d.x - (7d / 2d), p2d.y - (7d / 2d), 7, 7);

						g2d.setColor(Color.WHITE);
						g2d.fill(ellipse);
						g2d.setColor(Color.GRAY);

						g2d.draw(ellipse);

					}

					// ... and finally the degree and distance
					if (measurement.getType() == 63) {
						// For type 63 the value text appears only once three vertices exist. It is
						// anchored at the middle vertex and its text comes from the UI.
						if (vertices.size() == 3) {

							Point3d p3d = new Point3d(vertices.get(1).getX() / 1000.d, vertices.get(1).getY() / 1000.d,
									vertices.get(1).getZ() / 1000.d);
							m_UI.transformVertex(vertices.get(1).getSurfaceOverlayID(), p3d);

							Point2d p2d = new Point2d();
							get3DPointTo2DPoint(p3d, p2d);

							g2d.setColor(Color.BLACK);
							String angle = m_UI.getMeasurementValue(measurement);

							// Text is drawn twice, first in black shifted by 1 px as a shadow and
							// then in white, so it stays readable on both light and dark surfaces.
							// Both copies sit 4 px right of and below the point.
							g2d.drawString(angle, (float) (p2d.x + 4.0d) + 1, (float) (p2d.y + 4.0d) + 1);
							g2d.setColor(Color.WHITE);

							g2d.drawString(angle, (float) (p2d.x + 4.0d), (float) (p2d.y + 4.0d));
						}

					} else if (measurement.getType() == 61) {
						// Type 61 shows the annotation's own text next to its single vertex.
						if( vertices.size() == 1 )
						{

							Point3d p3dA = new Point3d( vertices.get( 0 ).getX() / 1000.d, 
							                            vertices.get( 0 ).getY() / 1000.d,
										                vertices.get( 0 ).getZ() / 1000.d );
							        m_UI.transformVertex( vertices.get( 0 ).getSurfaceOverlayID(), p3dA );

									Point2d p2dA = new Point2d();
							get3DPointTo2DPoint( p3dA, p2dA );

							String dist = measurement.getText();

							g2d.setColor( Color.BLACK );
							g2d.drawString( dist, (float) ( p2dA.x + 4.0d ) + 1, (float) ( p2dA.y + 4.0d ) + 1 );
							g2d.setColor( Color.WHITE );

							g2d.drawString( dist, (float) ( p2dA.x + 4.0d ), (float) ( p2dA.y + 4.0d ) );
						}
					}
				}
			}

			// loop again so the distance texts are drawn on top of the handles
			if (m_UI.getMeasurements() != null) {
				// The second pass repeats only the stored measurements, and the current one is
				// handled separately below, so the segment labels end up above every outline and
				// handle drawn in the first pass.
				measurements.clear();
				measurements.addAll(m_UI.getMeasurements());
			}

			CAnnotation currentMeasurement = null;
			if (m_UI.getCurrentMeasurement() != null) {
				currentMeasurement = m_UI.getCurrentMeasurement();
			}

			for (CAnnotation measurement : measurements) {

				if (measurement == null || measurement.getVertices() == null
						|| measurement.getVertices().size() == 0) {
					continue;
				}

				if (measurement.getAnnotation().getStatus() == 1) {

					LinkedList<AnnotationVertex> vertices = measurement.getVertices();

					// Types 62 and 66 get a length label at the midpoint of each segment and the
					// UI's total value at the last vertex.
					if (measurement.getType() == 62 || measurement.getType() == 66) {

						double total = 0.d;

						if (vertices.size() > 1) {
							double totalLength = 0;
							for (int i = 0; i < vertices.size() - 1; i++) {
								// Segment labels appear only with three or more vertices, so a
								// two-vertex measurement shows just the value at its last vertex.
								if (vertices.size() > 2)

								{
									// The pattern ##.# prints at most one decimal, so 3.456 is
									// shown as 3.5.
									DecimalFormat lengthFormat = new DecimalFormat("##.#");

									Point3d p3dA = new Point3d(vertices.get(i).getX() / 1000.d,
											vertices.get(i).getY() / 1000.d, vertices.get(i).getZ() / 1000.d);
									m_UI.transformVertex(vertices.get(i).getSurfaceOverlayID(), p3dA);

									Point3d p3dB = new Point3d(vertices.get(i + 1).getX() / 1000.d,
											vertices.get(i + 1).getY() / 1000.d, vertices.get(i + 1).getZ() / 1000.d);
									m_UI.transformVertex(vertices.get(i + 1).getSurfaceOverlayID(), p3dB);

									// The length is taken between the transformed 3D points, not
									// between screen pixels, so it does not change with zoom.
									double length = p3dB.distance(p3dA);
									totalLength += length;

									Point2d p2dA = new Point2d();
									get3DPointTo2DPoint(p3dA, p2dA);

									Point2d p2dB = new Point2d();
									get3DPointTo2DPoint(p3dB, p2dB);

									g2d.setColor(Color.BLACK);
									// Placed 4 px right of and below the projected midpoint of the
									// segment, with the same black shadow as above.
									g2d.drawString(lengthFormat.format(length), (float) ((p2dA.x + p2dB.x) / 2.0d + 4.0d)
											+ 1, (float) ((p2dA.y + p2dB.y) / 2.0d + 4.0d) + 1);

									g2d.setColor(Color.WHITE);

									g2d.drawString(lengthFormat.format(length),
											(float) ((p2dA.x + p2dB.x) / 2.0d + 4.0d),
											(float) ((p2dA.y + p2dB.y) / 2.0d + 4.0d));
								}
							}
							if (vertices.size() == 2) {
								DecimalFormat lengthFormat = new DecimalFormat("##.#");

								Point3d p3dA = new Point3d(vertices.get(0).getX() / 1000.d, vertices.get(0).getY()
										/ 1000.d, vertices.get(0).getZ() / 1000.d);
								m_UI.transformVertex(vertices.get(0).getSurfaceOverlayID(), p3dA);

								Point3d p3dB = new Point3d(vertices.get(1).getX() / 1000.d, vertices.get(1).getY()
										/ 1000.d, vertices.get(1).getZ() / 1000.d);
								m_UI.transformVertex(vertices.get(1).getSurfaceOverlayID(), p3dB);

								double length = p3dB.distance(p3dA);
								totalLength = length;

							}

							// The total comes from the UI and is anchored just right of and below
							// the last vertex.
							Point3d lastPoint = new Point3d(vertices.getLast().getX() / 1000.d, vertices.getLast()
									.getY() / 1000.d, vertices.getLast().getZ() / 1000.d);
							m_UI.transformVertex(vertices.getLast().getSurfaceOverlayID(), lastPoint);

							Point2d lastPoint2d = new Point2d();
							get3DPointTo2DPoint(lastPoint, lastPoint2d);

							String dist;
							dist = m_UI.getMeasurementValue(measurement);

							g2d.setColor(Color.BLACK);
							g2d.drawString(dist, (float) (lastPoint2d.x + 4.0d) + 1,
									(float) (lastPoint2d.y + 4.0d) + 1);
							g2d.setColor(Color.WHITE);

							g2d.drawString(dist, (float) (lastPoint2d.x + 4.0d), (float) (lastPoint2d.y + 4.0d));
						}
					}
				}

			}

			// draw the current measurement points and lines
			if (currentMeasurement != null) {
				// While a type-62 measurement is still being built, its segment lengths are
				// labeled from two vertices on, unlike stored ones, which need three. No total is
				// drawn for it here.
				if (currentMeasurement.getType() == 62) {
					LinkedList<AnnotationVertex> vertices = currentMeasurement.getVertices();

					if (vertices != null && vertices.size() > 1) {
						for (int i = 0; i < vertices.size() - 1; i++) {
							if (vertices.size() > 1) {
								DecimalFormat lengthFormat = new DecimalFormat("##.#");

								Point3d p3dA = new Point3d(vertices.get(i).getX() / 1000.d, vertices.get(i).getY()
										/ 1000.d, vertices.get(i).getZ() / 1000.d);
								m_UI.transformVertex(vertices.get(i).getSurfaceOverlayID(), p3dA);

								Point3d p3dB = new Point3d(vertices.get(i + 1).getX() / 1000.d, vertices.get(i + 1)
										.getY() / 1000.d, vertices.get(i + 1).getZ() / 1000.d);
								m_UI.transformVertex(vertices.get(i + 1).getSurfaceOverlayID(), p3dB);

								double length = p3dB.distance(p3dA);

								Point2d p2dA = new Point2d();
								get3DPointTo2DPoint(p3dA, p2dA);

								Point2d p2dB = new Point2d();
								get3DPointTo2DPoint(p3dB, p2dB);

								g2d.setColor(Color.BLACK);
								g2d.drawString(lengthFormat.format(length),
										(float) ((p2dA.x + p2dB.x) / 2.0d + 4.0d) + 1,
										(float) ((p2dA.y + p2dB.y) / 2.0d + 4.0d) + 1);

								g2d.setColor(Color.WHITE);

								g2d.drawString(lengthFormat.format(length),
										(float) ((p2dA.x + p2dB.x) / 2.0d + 4.0d),
										(float) ((p2dA.y + p2dB.y) / 2.0d + 4.0d));
							}
						}
					}
				}
			}
		}
		return isOverlayImageEmpty;
	}

	/**
	 * Draws the distance measurement text in the overlay.
	 * 
	 * @param g2d
	 *            The Graphics2D object
	 */
	private void drawDistance(Graphics2D g2d) {

		// Uses the double-precision calculator when it is set and the float one otherwise;
		// setShowDistance ensures one of them is set while the mode is on.
		double distance = 0.d;

		if (m_Sdc != null) {
			// The distance is computed for m_IntersectionPoint while the label sits at
			// m_PrevIntersectionPoint. postRender copies the first into the second on each hit, so
			// after a hit both hold the same point.
			distance = m_Sdc.findClosestDistance(m_IntersectionPoint);
		} else {
			distance = m_SdcF.findClosestDistance(m_IntersectionPoint);
		}

		Point2d p2d = new Point2d();

		get3DPointTo2DPoint(m_PrevIntersectionPoint, p2d);

		// The absolute value is shown, so a deviation of -0.42 reads as 0.4 mm under the 0.0
		// pattern.
		distance = Math.abs(distance);

		g2d.setColor(Color.BLACK);
		g2d.drawString(m_DecFormat.format(distance) + " mm", (float) (p2d.x + .5d) + 1, (float) (p2d.y + .5d) + 1);
		g2d.setColor(Color.WHITE);

		g2d.drawString(m_DecFormat.format(distance) + " mm", (float) (p2d.x + .5d), (float) (p2d.y + .5d));
	}

	/**
	 * Draws the grid.
	 * 
	 * @param g2d
	 *            The Graphics2D object
	 * @return always true
	 */
	private boolean drawGrid(Graphics2D g2d) {

		// Red lines at 80 % opacity that replace the overlay pixels under SRC.
		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, .8f);
		g2d.setComposite(c);
		g2d.setColor(Color.RED);

		int w = m_OverlayBufferedImage.getWidth();
		int h = m_OverlayBufferedImage.getHeight();

		// The axes cross at the center of the overlay.
		int xPos = w / 2;
		int yPos = h / 2;

		// mmUnit is the pixel spacing of one grid step: 1/m_PixelSize in parallel projection and a
		// fixed 1/m_DefaultZoom in perspective. For example, a pixel size of 0.1 gives 10 px per
		// step, and the default zoom of 0.6 gives about 1.67 px per step.
		double mmUnit = 1.0d / m_PixelSize;

		if (m_ProjectionMode.equals(ProjectionMode.PERSPECTIVE)) {
			mmUnit = 1.0d / m_DefaultZoom;
		}

		int valuePos = 0;

		int cnt = 0;
		// Label offsets depend on the font size: x labels move left by a quarter of the font size
		// and sit one font height plus one pixel above the axis.
		int xoff = g2d.getFont().getSize() / 4;
		int yoff = g2d.getFont().getSize() + 1;

		// begin x-axis ---------------------------------------------------
		g2d.drawLine(xPos, yPos, xPos + w / 2, yPos);
		g2d.drawLine(xPos, yPos, xPos - w / 2, yPos);

		int lastxPos = xPos;
		int lastxNeg = xPos;

		// Steps outward from the center in both directions at once, up to half the width plus one
		// pixel.
		for (double x = 0; x < (w / 2) + 1; x += mmUnit) {

			int intValPos = (int) x + xPos;
			int intValNeg = (int) -x + xPos;

			// Every 10th step gets a dashed line across the full height, but only in parallel
			// projection. Every 50th step except the center gets a solid line in both modes and a
			// label in parallel mode. At 10 px per step, that means dashed lines every 100 px and
			// labelled lines every 500 px.
			if (cnt % 10 == 0) {

				if (m_ProjectionMode.equals(ProjectionMode.PARALLEL)) {
					Stroke oldStroke = g2d.getStroke();

					// A dash pattern of 10 px on and 10 px off. The previous stroke is restored
					// right after, so the axes and the solid lines stay continuous.
					g2d.setStroke(
							new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.f, new float[] { 10, 10 }, 0));

					g2d.drawLine(intValPos, h, intValPos, 0);
					g2d.drawLine(intValNeg, h, intValNeg, 0);

					g2d.setStroke(oldStroke);
				}

				lastxPos = intValPos;
				lastxNeg = intValNeg;

				if (cnt % 50 == 0 && cnt != 0) {
					if (m_ProjectionMode.equals(ProjectionMode.PARALLEL)) {
						// Labels show cnt/10, so the 50th step reads 5 on the right and -5 on the
						// mirrored line.
						g2d.drawString(cnt / 10 + "", intValPos - xoff, yPos - yoff);
						g2d.drawString(-cnt / 10 + "", intValNeg - xoff, yPos - yoff);
					}

					g2d.drawLine(intValPos, h, intValPos, 0);
					g2d.drawLine(intValNeg, h, intValNeg, 0);
				}
			}

			cnt++;

		}
		// end of x-axis ------------------------------------------

		// now the y axis ---------------------------------------
		cnt = 0;

		// y labels sit one font height plus one pixel right of the vertical axis and are shifted
		// down by about half a font height to center them on the line.
		xoff = g2d.getFont().getSize() + 1;
		yoff = g2d.getFont().getSize() / 2 - 1;

		g2d.drawLine(xPos, yPos, xPos, yPos + h / 2);
		g2d.drawLine(xPos, yPos, xPos, yPos - h / 2);

		int lastyPos = yPos;
		int lastyNeg = yPos;

		for (double y = 0; y < (h / 2); y += mmUnit) {

			int intValPos = (int) y + yPos;
			int intValNeg = (int) -y + yPos;

			// cnt counts down in this loop. Java's remainder keeps -10 % 10 and -50 % 10 at zero,
			// so the same tests fire as in the x loop.
			if (cnt % 10 == 0) {

				if (m_ProjectionMode.equals(ProjectionMode.PARALLEL)) {
					Stroke oldStroke = g2d.getStroke();

					g2d.setStroke(
							new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.f, new float[] { 10, 10 }, 0));

					g2d.drawLine(0, intValPos, w, intValPos);
					g2d.drawLine(0, intValNeg, w, intValNeg);

					g2d.setStroke(oldStroke);
				}

				lastyPos = intValPos;
				lastyNeg = intValNeg;

				if (cnt % 50 == 0 && cnt != 0) {
					if (m_ProjectionMode.equals(ProjectionMode.PARALLEL)) {
						// With cnt negative, lines below the center (larger screen y) get negative
						// labels such as -5 and lines above get positive ones, so values grow
						// upward.
						g2d.drawString(cnt / 10 + "", xPos + xoff, intValPos + yoff);
						g2d.drawString(-cnt / 10 + "", xPos + xoff, intValNeg + yoff);
					}

					g2d.drawLine(0, intValPos, w, intValPos);
					g2d.drawLine(0, intValNeg, w, intValNeg);
				}
			}
			cnt--;
		}
		// End y axis -----------------------------------------

		return true;

	}

	/**
	 * Applies a shaping on the surface with a direction based on the surface
	 * normal.
	 * 
	 * @param me
	 *            The MouseEvent
	 */
	private void applyBumpActionToSurface(MouseEvent me) {

		// The screen-space direction of the tool normal, refreshed by setupMouseForShapeTool
		// through mapToolNormalToScreenSpace when the press starts.
		Vector2f scrNormal = m_UI.m_ShapeTool.getScreenNormal();

		// Mouse movement in screen coordinates since the previous drag event; mouseDragged updates
		// prevMousePos after every call.
		Vector2f delta = new Vector2f(me.getXOnScreen() - prevMousePos.x,
				(me.getYOnScreen() - prevMousePos.y));

		float len = delta.length();

		// Moves of half a pixel or less are ignored, which also avoids normalizing a zero vector.
		if (len > 0.5f) {
			delta.normalize();
			// Projects the unit drag direction onto the screen normal with x negated, then scales
			// by -len and 0.25. For example, a normal of (0,1) and a drag of 10 px straight down
			// give an amount of 1 and a bulge of -2.5.
			float amount = scrNormal.x * (-delta.x) + scrNormal.y * (delta.y);

			// Skips the update when the projection is NaN, so no NaN reaches the surface.
			if (!Float.isNaN(amount)) {
				m_UI.m_ShapeTool.bulgeShapeToolSurface(amount * (-len) * 0.25f);
			}
		}

	}

	/**
	 * Applies a shaping on the surface independent of the surface's normal.
	 * 
	 * @param me
	 *            The MouseEvent
	 */
	private void applySlideActionToSurface(MouseEvent me) {

		// The same screen delta as in the bump action, passed on without normalizing, so the slide
		// grows with the length of each drag step.
		Vector2f delta = new Vector2f(me.getXOnScreen() - prevMousePos.x,
				(me.getYOnScreen() - prevMousePos.y));

		float len = delta.length();

		if (len > 0.5f) {
			m_UI.m_ShapeTool.slideShapeToolSurface(delta);
		}
	}

	/**
	 * Processes {@link MouseEvent}s that occur when a mouse button is moved
	 * without being pressed.
	 */
	@Override
	public void mouseMoved(MouseEvent me) {

		// Prepares for using the ShapeTool
		// Highlights the effect sphere or bump handle, or resets any highlights
		boolean cursorChanged = false;
		// Hover feedback for the shape tool. While a button is held, nothing changes, so
		// highlights stay fixed during a drag. Otherwise the nearest pick decides: the effect
		// sphere gets a hand cursor, the bump handle a resize cursor, other geometry a crosshair.
		// With no hit, the highlights are cleared and the default cursor is set below.
		if (m_UI.m_ShapeTool.isActive()) {
			if (mouseDown) {
				return;
			}
			// false keeps the shape tool's own nodes in the pick, so they can be hovered.
			PickInfo pi = getPickInfoOfMouseEvent(me, false);
			if (pi != null) {
				Node node = pi.getNode();
				if (m_UI.m_ShapeTool.nodeIsEffectSphere(node, pi)) {

					m_UI.m_ShapeTool.highlightEffectSphere();
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					cursorChanged = true;

				} else if (m_UI.m_ShapeTool.nodeIsBumpHandle(node)) {

					m_UI.m_ShapeTool.highlightBumpHandle();
					setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					cursorChanged = true;

				} else {
					m_UI.m_ShapeTool.clearHighlight();
					setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
					cursorChanged = true;
				}
			} else {
				m_UI.m_ShapeTool.clearHighlight();
			}
		}

		// reset flag for paintBrush
		m_DraggedAndPaint = false;

		// check for a paint brush ROI
		if (m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH) {
			// Moving without a button ends any brush stroke, and the brush outline follows the
			// cursor. m_PBPoint is the top-left corner, so with a size of 40 at (200,150) it
			// becomes (180,130).
			m_PBPoint.x = me.getX() - (m_PBSize / 2);
			m_PBPoint.y = me.getY() - (m_PBSize / 2);
			updateViewAndClipPlanes();
		}

		// Reset only when no shape-tool cursor was chosen above; otherwise the hover cursor would
		// be overwritten at once.
		if (!cursorChanged) {
			setCursor(Cursor.getDefaultCursor());
		}

		// A move resets m_Dragged, so a later click is not taken as the end of a drag.
		m_Dragged = false;

		// In MOVE mode the rotation tool highlights what the ray from the cursor hits, trying the
		// axes before the arcs. isAxisPicked reports through dist[0], and only a non-negative
		// value counts as a hit, so arcs are tested only when no axis was hit.
		if (m_GUIMode == GUIMode.MOVE && m_UI.getRotationTool() != null) {

			boolean hitControl = false;

			// Create a pick ray and check for axis and arc hit.
			PickRay pickRay = createPickRay(this, me.getX(), me.getY());
			Point3d eyepos = new Point3d();
			Vector3d ray = new Vector3d();
			pickRay.get(eyepos, ray);

			double[] dist = new double[1];
			double dMinDist = Double.MAX_VALUE;

			RotationTool3D.PickedAxis axis = m_UI.getRotationTool().isAxisPicked(eyepos, ray, dist);

			if (dist[0] >= 0) {
				dMinDist = dist[0];
				hitControl = true;
				m_UI.getRotationTool().setAxisSelected(axis);
			}

			if (!hitControl) {

				RotationTool3D.PickedAxis arcAxis = m_UI.getRotationTool().isArcPicked(eyepos, ray, dist);

				m_UI.getRotationTool().setArcSelected(arcAxis);

			}

		}

		// determine where we are in the scene
		// if we hit the deviation shape -> remember the hit point for the
		// distance text
		if (m_ShowDistance && m_DeviationMapCS != null) {

			// Assume no hit. The flag is cleared below only when the deviation surface itself is
			// under the cursor, and postRender uses it to hide the distance label.
			m_MouseMovingNoHit = true;

			m_PickCanvas.setShapeLocation(me);
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

			if (pickInfos != null && pickInfos.length > 0) {

				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
				Node node = pickInfos[0].getNode();

				if (node != null) {
					Transform3D tfx = new Transform3D();
					node.getLocalToVworld(tfx);
					// Pick points come in the node's local coordinates; the local-to-virtual-world
					// transform moves them into world space before they are stored for
					// drawDistance.
					tfx.transform(intersectionPoint);

					ArrayList<ControllableShape3D> shapes = m_UI.getAllShapes();

					SurfaceModel smPicked = null;

					// Maps the picked Shape3D back to its SurfaceModel. The loop does not break,
					// so if several shapes match, the last one is used.
					for (ControllableShape3D pickedShape : shapes) {
						if (node.equals(pickedShape.getShape3D())) {
							smPicked = (SurfaceModel) pickedShape.getUserData();
						}
					}

					if (smPicked != null) {
						SurfaceModel smDev = (SurfaceModel) m_DeviationMapCS.getUserData();

						// Only hits on the same image as the deviation map count; hits on any
						// other surface leave the label hidden.
						if (smPicked.getImageId() == smDev.getImageId()) {

							m_HitFound = true;
							m_MouseMovingNoHit = false;

							// A fresh Point3d is stored, and postRender copies it into
							// m_PrevIntersectionPoint when it sees m_HitFound.
							m_IntersectionPoint = new Point3d(intersectionPoint);

							// Requests a frame so the label follows the mouse.
							updateViewAndClipPlanes();

						}
					}
				}

			}
		}
	}

	/**
	 * Processes {@link MouseEvent}s that occur when a mouse button is clicked
	 * without being dragged between press and release.
	 */
	@Override
	public void mouseClicked(MouseEvent me) {

		// A snapshot request is noted here and fired after all checks, and then m_ShapeMoved is
		// reset so the next click is judged on its own.
		boolean generateSnapshot = false;

		// Together with the next test the click is handled only when Shift is up: (not Shift or
		// Ctrl) and (not Shift or not Ctrl) reduce to not Shift.
		if (!me.isShiftDown() || me.isControlDown()) // NOT shift or shift+ctrl
		{

			if (!me.isShiftDown() || !me.isControlDown()) {
				// A click with both buttons held is ignored.
				if (!SwingUtilities.isLeftMouseButton(me) || !SwingUtilities.isRightMouseButton(me)) {

					if (!SwingUtilities.isRightMouseButton(me)) {
						// A left mouse click triggered on one of the floating icons ??
						if (SwingUtilities.isLeftMouseButton(me)) {
							// Hit test for the floating icons, using the positions postRender
							// draws them at: x from w-50 to w-18, and 32 px boxes starting at y =
							// 20, 70, 120, 170 and 220. The first box requests a snapshot.
							int w = m_OverlayBufferedImage.getWidth();

							if (me.getX() >= w - 50 && me.getX() <= w - 50 + 32) {
								if (me.getY() >= 20 && me.getY() <= 20 + 32) {
									generateSnapshot = true;
								} else if (me.getY() >= 70 && me.getY() <= 70 + 32)

								{
									// Wireframe toggle. Each surface model is told whether to show
									// its fill, and its appearance is set again on the Shape3D so
									// the change shows. Shapes without a SurfaceModel are left
									// alone.
									m_WireFrameMode = !m_WireFrameMode;

									ArrayList<ControllableShape3D> controlledShapes = m_UI.getAllShapes();

									for (ControllableShape3D cs : controlledShapes) {
										SurfaceModel sm = (SurfaceModel) cs.getUserData();

										if (sm != null) {
											sm.setShowFill(!m_WireFrameMode);

											Appearance app = sm.getAppearance();
											cs.getShape3D().setAppearance(app);
										}
									}

								} else if (me.getY() >= 120 && me.getY() <= 120 + 32)

								{
									// Surface toggle. Texture display is the inverse of
									// m_SurfaceMode, the updated appearance is set on the
									// controllable shape, and the volume rendering is then
									// refreshed.
									m_SurfaceMode = !m_SurfaceMode;

									ArrayList<ControllableShape3D> controlledShapes = m_UI.getAllShapes();
									for (ControllableShape3D cs : controlledShapes) {
										SurfaceModel sm = (SurfaceModel) cs.getUserData();

										if (sm != null) {
											sm.setShowTexture(!m_SurfaceMode, cs.getAppearance());
											Appearance app = sm.getAppearance();
											cs.setAppearance(app);
										}
									}

									m_UI.updateVolumeRendering(true);

								} else if (me.getY() >= 170 && me.getY() <= 170 + 32)

								{
									// Switches between perspective and parallel projection.
									if (getProjectionMode() == ProjectionMode.PERSPECTIVE) {
										setProjectionMode(ProjectionMode.PARALLEL);
									} else {
										setProjectionMode(ProjectionMode.PERSPECTIVE);
									}
								} else if (me.getY() >= 220 && me.getY() <= 220 + 32) {
									// The same flag that setShowGrid sets.
									m_ShowGrid = !m_ShowGrid;
								}

							}

						}
					} else if (!m_Dragged && !m_ShapeMoved && !m_ShowDistance && SwingUtilities.isRightMouseButton(me)
							&& (m_GUIMode == GUIMode.VIEW || (m_GUIMode == GUIMode.SELECT_MEASUREMENT
									|| m_GUIMode == GUIMode.MOVE || m_GUIMode == GUIMode.MEASURE) && me.isAltDown())) {
						// center the view on the picked point, or reset it if nothing was hit
						m_PickCanvas.setShapeLocation(me);
						// Right-click recentering runs only after no drag or pan and outside
						// distance mode. In VIEW mode a plain right click is enough; in
						// measurement-selection, MOVE and MEASURE modes Alt is also needed. The
						// nearest hit becomes the new center of interest, and a click on empty
						// space restores INIT_X, INIT_Y and INIT_Z.
						PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

						if (pickInfos != null && pickInfos.length > 0) {
							Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
							Node node = pickInfos[0].getNode();

							if (node != null) {
								Transform3D tfx = new Transform3D();
								node.getLocalToVworld(tfx);
								// The pick point is moved into world space, the same space the pan
								// branch of mouseDragged writes into m_X, m_Y and m_Z.
								tfx.transform(intersectionPoint);

								m_X = intersectionPoint.x;
								m_Y = intersectionPoint.y;
								m_Z = intersectionPoint.z;

								updateViewAndClipPlanes();
							}
						} else {
							m_X = INIT_X;
							m_Y = INIT_Y;
							m_Z = INIT_Z;

							updateViewAndClipPlanes();
						}
					}
				}

			}

		}

		if (generateSnapshot) {
			// Fires the same mode change, 70, that postRender fires after a single snapshot.
			fireModeChangeEvent(70, true);
		}
		// The pan branch of mouseDragged sets m_ShapeMoved; clearing it here lets the next right
		// click recenter again.
		m_ShapeMoved = false;
	}

	@Override
	public void mouseEntered(MouseEvent me) {

	}

	@Override
	public void mouseExited(MouseEvent me) {

	}

	// Various open and partially open test functions for shaping the surface

	private Vector3f TEST_findNormalAtPoint(Point3d intersectionPoint, SurfaceModel sm, ControllableShape3D cs) {
		// A linear scan over every mesh vertex keeps the nearest one and sums the normals of all
		// vertices within 5 units of the point.
		int closestI = -1;
		double dist = 999999.9;

		Point3f[] mesh = sm.getMesh();

		Vector3f accumNormal = new Vector3f(0.f, 0.f, 0.f);

		for (int i = 0; i < mesh.length; i++) {
			// A plain Euclidean distance, so the 5-unit radius only works if the point is in the
			// mesh's own coordinate space.
			double d = Math.sqrt((Math.pow(intersectionPoint.x - mesh[i].x, 2))
					+ (Math.pow(intersectionPoint.y - mesh[i].y, 2) + (Math.pow(intersectionPoint.z - mesh[i].z, 2))));

			if (d < dist) {
				dist = d;
				closestI = i;
			}

			if (d < 5.) {
				accumNormal.x += sm.getNormals()[i].x;
				accumNormal.y += sm.getNormals()[i].y;
				accumNormal.z += sm.getNormals()[i].z;
			}
		}

		// closestI stays -1 only for an empty mesh, which gives the unit +y vector. If the summed
		// normal is shorter than 0.001, because no vertex is near or the normals cancel, the
		// nearest vertex's normal is returned. Otherwise the normalized sum is returned.
		if (closestI >= 0) {

			if (accumNormal.length() > 0.001) {
				accumNormal.normalize();
				return accumNormal;
			}

			return sm.getNormals()[closestI];
		} else {
			return new Vector3f(0.f, 1.f, 0.f);
		}

	}

	private void TEST_extrudePointOnModel(Point3d intersectionPoint, SurfaceModel sm, ControllableShape3D cs) {

		// determine the neighborhood
		double radius = 5.d;

		// Vertices within a radius of 5 move along their normal by up to 10 units, weighted by a
		// cosine falloff.
		Point3f[] mesh = sm.getMesh();

		for (int i = 0; i < mesh.length; i++) {
			double d = Math.sqrt((Math.pow(intersectionPoint.x - mesh[i].x, 2))
					+ (Math.pow(intersectionPoint.y - mesh[i].y, 2) + (Math.pow(intersectionPoint.z - mesh[i].z, 2))));

			if (d < radius) {
				// Determine the factor to apply based on distance to the
				// intersectionPoint

				float bulgeFactor = (float) Math.cos(d / radius * Math.PI) * 0.5f + 0.5f;

				// The falloff 0.5·cos(πd/r)+0.5 runs from 1 at the point to 0 at the radius, so d
				// = 2.5 gives 0.5 and a push of 5 units. newP refers to the same Point3f as
				// mesh[i], so the increments move the vertex directly.
				Point3f newP = mesh[i];

				newP.x += sm.getNormals()[i].x * 10f * bulgeFactor;
				newP.y += sm.getNormals()[i].y * 10f * bulgeFactor;
				newP.z += sm.getNormals()[i].z * 10f * bulgeFactor;

				mesh[i].x = newP.x;
				mesh[i].y = newP.y;
				mesh[i].z = newP.z;
			}
		}

		// Called once, after every affected vertex has moved.
		sm.updateVerticeDataSafely();

	}

	/**
	 * Returns the PickInfo for a given MouseEvent.
	 * 
	 * @param me
	 * @param skipShapeTool
	 * @return PickInfo
	 */
	private PickInfo getPickInfoOfMouseEvent(MouseEvent me, boolean skipShapeTool) {
		// Returns the nearest pick, or with skipShapeTool the nearest one that is not part of the
		// shape tool. If every hit belongs to the shape tool, it falls back to the nearest one.
		// The result is null when nothing is hit.
		PickInfo ret = null;
		m_PickCanvas.setShapeLocation(me);
		PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
		if (pickInfos != null && pickInfos.length > 0) {
			int surface = 0;
			if (skipShapeTool) {
				boolean found = false;
				for (surface = 0; surface < pickInfos.length; ++surface) {
					if (!m_UI.m_ShapeTool.nodeIsShapeToolObject(pickInfos[surface].getNode(), pickInfos[surface])) {
						found = true;
						break;
					}
				}
				if (!found) {
					surface = 0;
				}
			}
			ret = pickInfos[surface];
		}

		return ret;
	}

	/**
	 * Initialize some ShapeTool parameters for the given MouseEvent.
	 * 
	 * @param me
	 */
	private void setupMouseForShapeTool(MouseEvent me) {
		// Only for a placed tool. It records the screen position used as the drag origin and
		// refreshes the tool's screen normal, principal axes and center, which the bump and slide
		// actions read during the drag.
		if (m_UI.m_ShapeTool.isPlaced()) {
			prevMousePos = new Vector2f(me.getXOnScreen(), me.getYOnScreen());
			m_UI.m_ShapeTool.mapToolNormalToScreenSpace(this);
			m_UI.m_ShapeTool.updatePrincipalAxes(this);
			m_UI.m_ShapeTool.updateCenterPointPosition();
		}
	}

	/**
	 * Processes {@link MouseEvent}s that occur when a mouse button is pressed.
	 * 
	 * @param me
	 *            the <code>MouseEvent</code>
	 */
	@Override
	public void mousePressed(MouseEvent me) {

		// Handles several independent concerns in turn: shape tool, measuring, measurement
		// selection, ROI or rotation-tool setup, and distance-map measurement, and finally stores
		// the drag anchor. Each section checks its own mode flags, so more than one may run for
		// the same press.
		setCursor(Cursor.getDefaultCursor());
		// A press starts a possible drag; mouseDragged sets the flag to true.
		m_Dragged = false;

		int x = me.getX();
		int y = me.getY();

		// Half the handle size, used for the corner hit tests below.
		int offset = m_ControlBoxSide / 2;

		// a new shaping point was defined
		if (m_UI.m_ShapeTool.isActive()) {
			// Called before picking to record the start position, and again after the tool is
			// locked to a new point, because its normal and axes change there.
			setupMouseForShapeTool(me);
			// With Ctrl the shape tool's own geometry is skipped, so the tool can be moved onto
			// the surface beneath it.
			PickInfo pi = getPickInfoOfMouseEvent(me, me.isControlDown());
			if (pi != null) {
				m_UI.m_ShapeTool.possiblyStartingAModification();
				Point3d intersectionPoint = pi.getClosestIntersectionPoint();
				Node node = pi.getNode();
				ArrayList<ControllableShape3D> shapes = m_UI.getAllShapes();
				SurfaceModel sm = null;
				ControllableShape3D cs = null;
				for (ControllableShape3D pickedShape : shapes) {
					// Finds the controllable shape that owns the picked node; the loop stops at
					// the first match.
					if (node.equals(pickedShape.getShape3D())) {
						sm = (SurfaceModel) pickedShape.getUserData();
						cs = pickedShape;
						break;
					}
				}

				// The condition reduces to Ctrl held or a mouse-over mode of NONE. The tool is
				// then moved to the picked point with the normal found there. A press over the
				// effect surface instead hides the bump handle so sliding can start.
				if (sm != null && (me.isControlDown() || (!me.isControlDown()
						&& m_UI.m_ShapeTool.getMouseOverMode() == ShapeTool.MouseOverMode.NONE))) {
					// start actual shape tool usage

					// find the normal in the mesh at the point where we clicked
					Vector3f normal = m_UI.m_ShapeTool.findShapeNormalAtPoint(intersectionPoint, sm, cs);

					// overwrite ShapingTool location
					m_UI.m_ShapeTool.lockShapingToolToPoint(
							new Vector3f((float) intersectionPoint.x, (float) intersectionPoint.y,
									(float) intersectionPoint.z),
							normal, sm, cs);

					setupMouseForShapeTool(me);
				} else if (sm != null
						&& m_UI.m_ShapeTool.getMouseOverMode() == ShapeTool.MouseOverMode.OVER_EFFECT_SURFACE) {
					// hide the bump handle and start sliding in 3d scene
					m_UI.m_ShapeTool.hideBumpHandle();
				}
			} else if (me.isControlDown()) {
				// A Ctrl press on empty space removes the tool's indicator.
				m_UI.m_ShapeTool.removeIndicator(true);
			}

			// Marks the grip, so mouseMoved freezes hover feedback and mouseDragged applies bump
			// or slide actions until release.
			mouseDown = true;
		}

		// make sure to set the measurement point to draw at the location of the
		// shape
		if (m_GUIMode == GUIMode.MEASURE && !me.isAltDown() && !me.isShiftDown()) {
			// In MEASURE mode every plain press on geometry adds a vertex to the current
			// measurement. Type 61 finishes on its first point, type 63 when it already has two,
			// type 62 on a double click, and type 66 when it already has one.
			m_PickCanvas.setShapeLocation(me);
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

			if (pickInfos != null && pickInfos.length > 0) {

				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
				Node node = pickInfos[0].getNode();

				if (node != null) {

					CAnnotation anno = m_UI.getCurrentMeasurement();
					LinkedList<AnnotationVertex> vertices = anno.getVertices();

					boolean finishMeasurement = false;

					// A single-point measurement -> we are done immediately
					if (anno.getType() == 61) {
						finishMeasurement = true;
					} else if (anno.getType() == 63) {
						if (vertices != null) {
							if (vertices.size() == 2) {// only finish with third
														// point
								finishMeasurement = true;
							}
						}
					} else if (anno.getType() == 62) {
						if (me.getClickCount() > 1) {
							finishMeasurement = true;

						}
					} else if (anno.getType() == 66) {
						if (vertices != null) {
							if (vertices.size() == 1) {
								finishMeasurement = true;
							}
						}
					}

					// The pick point is passed as returned by the pick, without the local-to-world
					// transform used elsewhere, together with the picked node.
					m_UI.addMeasurementVertex(intersectionPoint, node, finishMeasurement);
				}
			}

		}

		// A 5x5 px rectangle at the cursor is tested against each annotation's outline cached by
		// drawMeasurements. The last hit in list order is selected and all others are deselected,
		// so a press on empty space clears the selection.
		if (m_GUIMode == GUIMode.SELECT_MEASUREMENT) {

			ArrayList<CAnnotation> measurements = m_UI.getMeasurements();
			CAnnotation selectedAnno = null;

			synchronized (measurements) {

				for (CAnnotation cann : measurements) {
					if (cann.getShapes() != null) {
						if (cann.getStatus() == 1) {
							if (cann.getShapes()[0].intersects(me.getX(), me.getY(), 5, 5)) {
								selectedAnno = cann;
							}

						}
					}
				}

				for (CAnnotation cann : measurements) {
					if (selectedAnno != null && selectedAnno.equals(cann)) {
						cann.setSelected(true);
					} else {
						cann.setSelected(false);
					}
				}
			}
		}

		boolean hitControl = false;

		// ROI editing runs without Alt when Shift is held or the mode is ROI or precision cut.
		if (!me.isAltDown()
				&& (me.isShiftDown() || m_GUIMode == GUIMode.ROI || m_GUIMode == GUIMode.PRECISION_CUT)) {
			if (m_ROIType == ROIType.RECTANGLE) {
				Rectangle2D roi = (Rectangle2D) m_ROI;
				// The rectangle at press time is cached. Drags and Shift releases compute new
				// bounds from this copy plus the total mouse offset since m_ROIAnchor, not from
				// step-by-step changes.
				m_CacheROI.setRect(roi);

				// Corner hit areas are squares of side 2·offset around each corner and are checked
				// before the body, so a press on a corner resizes rather than moves. With an
				// offset of 4 and a corner at (100,50), x from 97 to 103 and y from 47 to 53 hit.
				if (x > roi.getX() - offset && x < roi.getX() + offset && y > roi.getY() - offset
						&& y < roi.getY() + offset) {
					m_ClickedROIControl = ClickedROIControl.UPPER_LEFT;

				} else if (x > roi.getX() + roi.getWidth() - offset && x < roi.getX() + roi.getWidth() + offset
						&& y > roi.getY() - offset && y < roi.getY() + offset) {
					m_ClickedROIControl = ClickedROIControl.UPPER_RIGHT;

				} else if (x > roi.getX() + roi.getWidth() - offset && x < roi.getX() + roi.getWidth() + offset
						&& y > roi.getY() + roi.getHeight() - offset && y < roi.getY() + roi.getHeight() + offset) {
					m_ClickedROIControl = ClickedROIControl.LOWER_RIGHT;

				} else if (x > roi.getX() - offset && x < roi.getX() + offset && y > roi.getY() + roi.getHeight() - offset
						&& y < roi.getY() + roi.getHeight() + offset) {
					m_ClickedROIControl = ClickedROIControl.LOWER_LEFT;

				} else if (roi.contains(x, y)) {
					m_ClickedROIControl = ClickedROIControl.BASE;
				} else {
					// NONE makes the next drag draw a new rectangle from the anchor.
					m_ClickedROIControl = ClickedROIControl.NONE;
				}
				m_ROIAnchor.x = me.getX();
				m_ROIAnchor.y = me.getY();
			} else if (m_ROIType == ROIType.GENERAL_PATH) {
				// A press inside the path selects it for moving.
				if (m_ROI.contains(x, y)) {
					m_ClickedROIControl = ClickedROIControl.BASE;

				} else {
					m_ClickedROIControl = ClickedROIControl.NONE;
				}

				// Determine if we are in the 3D canvas
				// check the canvas for a pick
				if (!m_GP_ROI_finished) {
					// Until the path is closed, each press on geometry adds a point, and precision
					// cut accepts presses anywhere. A double click or a right-button press closes
					// the path, marks it finished and fires m_ROIAction.
					m_PickCanvas.setShapeLocation(me);
					PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

					if ((pickInfos != null && pickInfos.length > 0) || m_GUIMode == GUIMode.PRECISION_CUT) {
						GeneralPath gp = (GeneralPath) m_ROI;

						synchronized (m_GP_ROI_Points) {
							m_GP_ROI_Points.add(new Point(x, y));
						}

						if (m_GP_ROI_Points.size() == 1) {
							gp.moveTo(x, y);
						} else {
							gp.lineTo(x, y);
						}
						if (me.getClickCount() == 2 || SwingUtilities.isRightMouseButton(me)) {
							gp.closePath();
							m_GP_ROI_finished = true;

							m_ROIAction.actionPerformed(null);
						}
					}

				}
			}

		} else if (m_GUIMode == GUIMode.MOVE && m_UI.getRotationTool() != null && !me.isAltDown()) {

			// The axis or arc that mouseMoved highlighted becomes the drag direction. An axis drag
			// translates. An arc drag rotates, and the angle of the ray's hit on the axis plane is
			// stored as the start angle.
			m_AxisClicked = false;
			m_ArcClicked = false;

			m_Dragged = false;

			if (m_GUIMode == GUIMode.MOVE && m_UI.getRotationTool() != null) {
				// Check for a hit on one of the axes or arcs of the Rotation Tool
				PickRay pickRay = createPickRay(this, me.getX(), me.getY());
				Point3d eyepos = new Point3d();
				Vector3d ray = new Vector3d();
				pickRay.get(eyepos, ray);

				double[] dist = new double[1];

				if (m_UI.getRotationTool().getSelectedAxis() != RotationTool3D.PickedAxis.NONE) {

					m_AxisDragDirection = m_UI.getRotationTool().getSelectedAxis();

					m_UI.getRotationTool().lockRotationStart(eyepos, ray, m_AxisDragDirection, true);

					m_AxisClicked = true;
				} else if (m_UI.getRotationTool().getSelectedArc() != RotationTool3D.PickedAxis.NONE) {
					m_AxisDragDirection = m_UI.getRotationTool().getSelectedArc();

					m_UI.getRotationTool().lockRotationStart(eyepos, ray, m_AxisDragDirection, true);

					// Start the effect
					rotationToolStartAngle = m_UI.getRotationTool().angleForHitRayOnAxisPlane(eyepos, ray,
							m_AxisDragDirection);
					// Both angles start equal, so the jump test in mouseDragged passes on the
					// first step.
					previousRotationToolAngle = rotationToolStartAngle;
					m_ArcClicked = true;
				}

			}

			// Set anchor
			m_Anchor.x = me.getX();
			m_Anchor.y = me.getY();
		}

		// check the canvas for a pick
		if (!me.isShiftDown()
				&& (m_GUIMode != GUIMode.ROI || m_GP_ROI_finished == false || m_ClickedROIControl != ClickedROIControl.BASE)) {
			m_PickCanvas.setShapeLocation(me);
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

			if (pickInfos != null && pickInfos.length > 0) {

				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
				Node node = pickInfos[0].getNode();

				if (node != null) {
					Transform3D tfx = new Transform3D();
					node.getLocalToVworld(tfx);
					tfx.transform(intersectionPoint);

					if (node.getUserData() != null) {

						if (node.getUserData() instanceof ControllableShape3D) {

							ControllableShape3D csPicked = (ControllableShape3D) node.getUserData();

							if ((m_GUIMode == GUIMode.ROI && m_GP_ROI_finished == false)
									|| m_GUIMode == GUIMode.SELECT_MEASUREMENT || m_GUIMode != GUIMode.MOVE
									|| !hitControl) {
							}
						}
					}
				}
			}
		}

		if (m_ShowDistance) {

			// A left press on the deviation surface adds a measurement between the picked point
			// and its closest calculator point. The closest point is found in world space and then
			// moved into the local space of the BEFORE fitting-group shape with its inverted
			// local-to-world transform. The deviation overlay's point is passed in pick
			// coordinates.
			if (SwingUtilities.isLeftMouseButton(me)) {
				if (m_DeviationMapCS != null) {
					m_PickCanvas.setShapeLocation(me);
					PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

					if (pickInfos != null && pickInfos.length > 0) {

						Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
						Node node = pickInfos[0].getNode();

						if (node != null) {

							ArrayList<ControllableShape3D> shapes = m_UI.getAllShapes();

							SurfaceModel smPicked = null;

							for (ControllableShape3D pickedShape : shapes) {
								if (node.equals(pickedShape.getShape3D())) {
									smPicked = (SurfaceModel) pickedShape.getUserData();
								}
							}

							if (smPicked != null) {
								SurfaceModel smDev = (SurfaceModel) m_DeviationMapCS.getUserData();

								if (smPicked.getImageId() == smDev.getImageId()) {

									Point3f point1 = new Point3f(intersectionPoint);
									Point3f point2 = null;
									int id2 = -1;
									Transform3D tfx = new Transform3D();
									node.getLocalToVworld(tfx);
									tfx.transform(point1);

									// The double-precision calculator is preferred when both are
									// set.
									if (m_Sdc != null) {
										point2 = m_Sdc.getClosestPoint(point1);
									} else if (m_SdcF != null) {
										point2 = m_SdcF.getClosestPoint(point1);
									}

									ControllableShape3D beforeCS = m_UI
											.getFittingGroupShape(SurfaceFitting.FITGroup.BEFORE);

									// Inverting the local-to-world transform maps the world-space
									// closest point into the BEFORE shape's local coordinates.
									Transform3D tfxBefore = beforeCS.getLocalToVirtualWorld();
									tfxBefore.invert();
									tfxBefore.transform(point2);

									SurfaceModel beforeSm = (SurfaceModel) beforeCS.getUserData();
									id2 = beforeSm.getCSurfaceOverlay().getId();

									if (id2 != -1 && point2 != null) {
										m_UI.addMeasurementUsingColorMap(smDev.getCSurfaceOverlay().getId(),
												new Point3f(intersectionPoint), id2, point2);
									}

									updateViewAndClipPlanes();

								}
							}
						}
					}
				}
			}
		}

		// Set anchor
		m_Anchor.x = me.getX();
		// Anchor for the step deltas in mouseDragged, which moves it after every event.
		m_Anchor.y = me.getY();
	}

	/**
	 * General-path and precision-cut modes ignore drags, and a gripped shape tool takes the drag
	 * for itself. Otherwise the mode, the buttons and Alt choose between ROI editing,
	 * rotation-tool dragging, panning and orbiting. dx and dy are deltas since the previous event,
	 * because the anchor is reset at the end.
	 */
	@Override
	public void mouseDragged(MouseEvent me) {

		// Do nothing when we are currently drawing a spline
		if (m_GUIMode == GUIMode.PRECISION_CUT
				|| (m_GUIMode == GUIMode.ROI && m_ROIType == ROIType.GENERAL_PATH)) {
			return;
		}

		// Handle dragging with shaping tool
		if (m_UI.m_ShapeTool.isActive() && mouseDown
				&& m_UI.m_ShapeTool.getMouseOverMode() != ShapeTool.MouseOverMode.NONE) {
			// the bump handle pulls/pushes the surface in the direction of
			// its normal
			if (m_UI.m_ShapeTool.getMouseOverMode() == ShapeTool.MouseOverMode.OVER_BUMP_HANDLE) {

				applyBumpActionToSurface(me);

			} // the effect surface moves the surface along itself
			else if (m_UI.m_ShapeTool.getMouseOverMode() == ShapeTool.MouseOverMode.OVER_EFFECT_SURFACE)

			{

				applySlideActionToSurface(me);

			}

			// Updated after the action, so each event applies only the movement since the previous
			// one.
			prevMousePos = new Vector2f(me.getXOnScreen(), me.getYOnScreen());

			return;
		}

		setCursor(HAND_CURSOR);
		m_Dragged = true;
		int x = me.getX();
		int y = me.getY();
		// The cast to short wraps differences outside -32768 to 32767; mouse steps are far
		// smaller.
		int dx = (short) (x - m_Anchor.x);
		int dy = (short) (y - m_Anchor.y);

		// ROI editing needs ROI mode, the left button, and neither Alt nor Ctrl.
		if (m_GUIMode == GUIMode.ROI && !me.isAltDown() && !me.isControlDown()
				&& SwingUtilities.isLeftMouseButton(me)) {
			if (m_ROIType == ROIType.RECTANGLE) {
				Rectangle2D roi = (Rectangle2D) m_ROI;

				// Total offset since the press, applied to the cached rectangle.
				int dxROI = me.getX() - (int) m_ROIAnchor.getX();
				int dyROI = me.getY() - (int) m_ROIAnchor.getY();

				// The upper-left handle moves the left and top edges while the right and bottom
				// stay put. A negative width flips the rectangle: x=100, w=50 and dx=70 give
				// roix=170 and w=-20, then roix=150 and w=20.
				if (m_ClickedROIControl == ClickedROIControl.UPPER_LEFT) {
					int roix = (int) m_CacheROI.getX() + dxROI;
					int w = (int) m_CacheROI.getWidth() - dxROI;

					if (w < 0) {
						roix += w;
						w = -w;
					}
					int roiy = (int) m_CacheROI.getY() + dyROI;
					int h = (int) m_CacheROI.getHeight() - dyROI;

					// On a flip the old bottom edge becomes the top: y=100, h=50 and dy=70 give
					// h=-20, so roiy=150 and h=20.
					if (h < 0) {
						roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
						h = -h;
					}

					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.UPPER_RIGHT) {
					// The left edge stays put and the right follows dx. On a flip, roix becomes
					// the old x plus w and the width becomes the old x minus roix: x=100, w=50 and
					// dx=-70 give roix=80 and width 20.
					int roix = (int) m_CacheROI.getX();
					int w = (int) m_CacheROI.getWidth() + dxROI;

					if (w < 0) {
						roix += w;
						w = (int) m_CacheROI.getX() - roix;
					}
					int roiy = (int) m_CacheROI.getY() + dyROI;
					int h = (int) m_CacheROI.getHeight() - dyROI;

					if (h < 0) {
						roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
						h = -h;
					}

					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.LOWER_RIGHT) {

					// Lower handles keep the top edge fixed and flip the height with the same
					// arithmetic that the right handles use for the width.
					int roix = (int) m_CacheROI.getX();
					int w = (int) m_CacheROI.getWidth() + dxROI;

					if (w < 0) {
						roix += w;
						w = (int) m_CacheROI.getX() - roix;
					}
					int roiy = (int) m_CacheROI.getY();
					int h = (int) m_CacheROI.getHeight() + dyROI;

					if (h < 0) {
						roiy += h;
						h = (int) m_CacheROI.getY() - roiy;
					}

					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.LOWER_LEFT) {
					int roix = (int) m_CacheROI.getX() + dxROI;
					int w = (int) m_CacheROI.getWidth() - dxROI;

					if (w < 0) {
						roix += w;
						w = -w;
					}
					int roiy = (int) m_CacheROI.getY();
					int h = (int) m_CacheROI.getHeight() + dyROI;

					if (h < 0) {
						roiy += h;
						h = (int) m_CacheROI.getY() - roiy;
					}

					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.BASE) {

					roi.setRect(m_CacheROI.getX() + dxROI, m_CacheROI.getY() + dyROI, m_CacheROI.getWidth(),
							m_CacheROI.getHeight());
					updateViewAndClipPlanes();

				} else {
					// Without a handle, a new rectangle is spanned by the anchor and the cursor in
					// any direction; min and abs keep its width and height non-negative.
					roi.setRect(Math.min(me.getX(), m_ROIAnchor.x), Math.min(me.getY(), m_ROIAnchor.y),
							Math.abs(me.getX() - m_ROIAnchor.x), Math.abs(me.getY() - m_ROIAnchor.y));
				}
			} else if (m_ROIType == ROIType.GENERAL_PATH) {

				GeneralPath gp = (GeneralPath) m_ROI;

				if (m_GP_ROI_finished && m_ClickedROIControl == ClickedROIControl.BASE) {

					AffineTransform at = new AffineTransform();
					at.translate(dx, dy);
					gp.transform(at);

					synchronized (m_GP_ROI_Points) {
						for (Point p : m_GP_ROI_Points) {
							p.x = p.x + dx;
							p.y = p.y + dy;
						}
					}

					updateViewAndClipPlanes();

				}
			} else if (m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH) {
				// Marks the stroke as painted. postRender stamps an ellipse at the new m_PBPoint,
				// and mouseReleased turns the stroke into a ROI or trim action.
				m_DraggedAndPaint = true;

				m_PBPoint.x = x - (m_PBSize / 2);
				m_PBPoint.y = y - (m_PBSize / 2);
				updateViewAndClipPlanes();

			}
		} else if (m_GUIMode == GUIMode.MOVE && !me.isAltDown()) {

			// Axis drags translate by the pixel delta with x negated; arc drags rotate by the
			// angle of the ray's hit on the axis plane.
			if (m_ArcClicked || m_AxisClicked) {
				if (m_AxisClicked) {
					m_TranslationLength = m_UI.getRotationTool().translatePixels(-dx, dy, m_AxisDragDirection);
				} else {
					// Rotate!
					// Create a pick ray and
					PickRay pickRay = createPickRay(this, me.getX(), me.getY());
					Point3d eyepos = new Point3d();
					Vector3d ray = new Vector3d();
					pickRay.get(eyepos, ray);

					float angleNow = m_UI.getRotationTool().angleForHitRayOnAxisPlane(eyepos, ray,
							m_AxisDragDirection);

					// Quality check: if the angle jumps too far between two
					// points, we skip the rotation
					// This happen sometimes if the hit-point jumps over the
					// left/right axis of the rotation tool while rotating.
					if (Math.abs(angleNow - previousRotationToolAngle) < 0.99 * Math.PI) {

						// The angle passed is relative to rotationToolStartAngle. The limit of
						// 0.99π is about 3.11 rad, so a jump from 3.0 to -3.0 is dropped. When the
						// tool is parallel to the torus, the start moves to the current angle, so
						// the next step is measured from here rather than from the press.
						m_RotationAngle = m_UI.getRotationTool().rotatePixels(-dx, dy, m_AxisDragDirection,
								angleNow - rotationToolStartAngle);

						// Only update the effect start position while the
						// rotation is parallel to the torus.
						if (m_UI.getRotationTool().m_IsParallelToTorus) {
							rotationToolStartAngle = angleNow;
						}
						previousRotationToolAngle = angleNow;
					}

				}
				// The UI updates the shapes after every drag step, whether or not the angle test
				// passed.
				m_UI.updateShapeOrientation();
			}

		} else if (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)
				|| SwingUtilities.isRightMouseButton(me) && me.isAltDown()) { // We pan with the mouse

			// The pan applies (-dx/5, dy/5, 0) on the right of the camera-in-world transform, so
			// it moves the camera in its own frame: a 10 px drag to the right shifts it 2 units
			// along its -x axis. The point m_EyePos along the camera's -z axis then becomes the
			// new center of interest.
			Transform3D CinW = getCameraInWorldTfx();

			Transform3D translate = new Transform3D();
			translate.setTranslation(new Vector3d(-dx / 5.0, dy / 5.0, 0));

			Transform3D newCinW = new Transform3D();
			newCinW.mul(CinW, translate);

			// ... and reform the right hand side to apply it to the world
			Transform3D COIinC = new Transform3D(); // get the vector from the
													// camera
			COIinC.setTranslation(new Vector3d(0, 0, -m_EyePos)); // to the COI
																	// and...

			Transform3D newCOIinW = new Transform3D();
			newCOIinW.mul(newCinW, COIinC);

			newCOIinW.get(m_COIVector);

			m_X = m_COIVector.x;
			m_Y = m_COIVector.y;
			m_Z = m_COIVector.z;

			// Keeps the right-button release of this pan from recentering in mouseClicked.
			m_ShapeMoved = true;

			updateViewAndClipPlanes();

		} else if (SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me)
				&& (m_GUIMode != GUIMode.MOVE || me.isAltDown())
				&& (m_GUIMode != GUIMode.MEASURE || me.isAltDown())
				&& (m_GUIMode != GUIMode.ROI || me.isAltDown())
				|| (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && !me.isAltDown()
				&& m_ROIType != ROIType.RECTANGLE)) { // rotate the camera

			// Orbits by 0.75 per pixel, so a 20 px drag to the right lowers m_Pan by 15. This runs
			// for the left button alone outside MOVE, MEASURE and ROI modes or with Alt, and for
			// the right button alone without Alt when the ROI is not a rectangle.
			m_Pan -= 0.75 * dx;
			m_Tilt += 0.75 * dy;

			// Orbiting ends any brush stroke so nothing is painted while the scene turns; the
			// brush outline still follows the cursor.
			m_DraggedAndPaint = false;

			m_PBPoint.x = x - (m_PBSize / 2);
			m_PBPoint.y = y - (m_PBSize / 2);
			updateViewAndClipPlanes();

		}

		// Set anchor
		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();
	}

	/**
	 * Ends a press: it commits shape-tool work, selects a shape on a click, applies a finished
	 * brush stroke, clears rotation-tool state and completes Shift-rectangle edits, then redraws.
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		// stop shape resizing
		if (m_UI.m_ShapeTool.isActive()) {
			// Commits the shape tool's pending change and shows the bump handle again after it was
			// hidden for sliding in mousePressed.
			m_UI.m_ShapeTool.commitPendingModification();
			m_UI.m_ShapeTool.showBumpHandle();
		}
		// Releases the grip, so hover feedback in mouseMoved resumes.
		mouseDown = false;

		// select the picked shape on a click
		if (m_GUIMode == GUIMode.VIEW || (m_GUIMode == GUIMode.MOVE && !m_Dragged)) {
			// determine where we clicked in the scene
			m_PickCanvas.setShapeLocation(me);
			// A release in VIEW mode, or in MOVE mode without a drag, selects the nearest picked
			// node through the UI.
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

			if (pickInfos != null && pickInfos.length > 0) {

				pickInfos[0].getClosestIntersectionPoint();
				Node node = pickInfos[0].getNode();

				if (node != null) {

					m_UI.selectControllableShape(node);

				}
			}
		}

		// Reset after the selection test above, which needs the drag state.
		m_Dragged = false;

		// A finished brush stroke in ROI mode fires m_ROIAction, or m_TrimAction for the trim
		// brush, and then clears the ROI, so each stroke is applied on its own. The flag is
		// cleared before clearROI redraws, so no further ellipse is stamped.
		if (m_DraggedAndPaint && m_ROIType == ROIType.PAINTBRUSH && m_GUIMode == GUIMode.ROI) {
			m_ROIAction.actionPerformed(null);

			m_DraggedAndPaint = false;
			clearROI();
		}

		if (m_DraggedAndPaint && m_ROIType == ROIType.TRIM_PAINTBRUSH && m_GUIMode == GUIMode.ROI) {
			m_TrimAction.actionPerformed(null);

			m_DraggedAndPaint = false;
			clearROI();
		}

		// Clears the drag flags and the rotation tool's highlights, so the next drag must pick an
		// axis or arc again.
		if (m_GUIMode == GUIMode.MOVE) {
			m_ArcClicked = false;
			m_AxisClicked = false;

			if (m_UI.getRotationTool() != null) {
				m_UI.getRotationTool().setArcSelected(RotationTool3D.PickedAxis.NONE);
				m_UI.getRotationTool().setAxisSelected(RotationTool3D.PickedAxis.NONE);
			}

		}

		// With Shift the final rectangle is computed here, once, from the total offset since
		// m_ROIAnchor, using the same corner, body and new-rectangle arithmetic as mouseDragged.
		// This also covers modes where mouseDragged does not edit the ROI. The handle choice is
		// then reset.
		if (me.isShiftDown() && m_ROIType == ROIType.RECTANGLE) {
			Rectangle2D roi = (Rectangle2D) m_ROI;
			int dx = me.getX() - (int) m_ROIAnchor.getX();
			int dy = me.getY() - (int) m_ROIAnchor.getY();

			if (m_ClickedROIControl == ClickedROIControl.UPPER_LEFT) {
				int roix = (int) m_CacheROI.getX() + dx;
				int w = (int) m_CacheROI.getWidth() - dx;

				if (w < 0) {
					roix += w;
					w = -w;
				}
				int roiy = (int) m_CacheROI.getY() + dy;
				int h = (int) m_CacheROI.getHeight() - dy;

				if (h < 0) {
					roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
					h = -h;
				}

				roi.setRect(roix, roiy, w, h);
			} else if (m_ClickedROIControl == ClickedROIControl.UPPER_RIGHT) {
				int roix = (int) m_CacheROI.getX();
				int w = (int) m_CacheROI.getWidth() + dx;

				if (w < 0) {
					roix += w;
					w = (int) m_CacheROI.getX() - roix;
				}
				int roiy = (int) m_CacheROI.getY() + dy;
				int h = (int) m_CacheROI.getHeight() - dy;

				if (h < 0) {
					roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
					h = -h;
				}

				roi.setRect(roix, roiy, w, h);
			} else if (m_ClickedROIControl == ClickedROIControl.LOWER_RIGHT) {

				int roix = (int) m_CacheROI.getX();
				int w = (int) m_CacheROI.getWidth() + dx;

				if (w < 0) {
					roix += w;
					w = (int) m_CacheROI.getX() - roix;
				}
				int roiy = (int) m_CacheROI.getY();
				int h = (int) m_CacheROI.getHeight() + dy;

				if (h < 0) {
					roiy += h;
					h = (int) m_CacheROI.getY() - roiy;
				}

				roi.setRect(roix, roiy, w, h);
			} else if (m_ClickedROIControl == ClickedROIControl.LOWER_LEFT) {
				int roix = (int) m_CacheROI.getX() + dx;
				int w = (int) m_CacheROI.getWidth() - dx;

				if (w < 0) {
					roix += w;
					w = -w;
				}
				int roiy = (int) m_CacheROI.getY();
				int h = (int) m_CacheROI.getHeight() + dy;

				if (h < 0) {
					roiy += h;
					h = (int) m_CacheROI.getY() - roiy;
				}

				roi.setRect(roix, roiy, w, h);
			} else if (m_ClickedROIControl == ClickedROIControl.BASE) {

				roi.setRect(m_CacheROI.getX() + dx, m_CacheROI.getY() + dy, m_CacheROI.getWidth(),
						m_CacheROI.getHeight());

			} else {
				roi.setRect(Math.min(me.getX(), m_ROIAnchor.x), Math.min(me.getY(), m_ROIAnchor.y),
						Math.abs(me.getX() - m_ROIAnchor.x), Math.abs(me.getY() - m_ROIAnchor.y));
			}

			m_ClickedROIControl = ClickedROIControl.NONE;
		}

		// Handle the arch selection behavior
		if (m_GUIMode == GUIMode.VIEW && m_UI.getRotationTool() != null) {

			// Clears any arc highlight left in VIEW mode.
			m_UI.getRotationTool().setArcSelected(RotationTool3D.PickedAxis.NONE);
		}

		if (!m_Dragged && m_ROIType != ROIType.PAINTBRUSH && m_GUIMode != GUIMode.ROI) {

		}

		// Always redraws, because most branches above change visible state.
		updateViewAndClipPlanes();

		setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		// The wheel does nothing while a path or precision cut is being drawn.
		if (m_GUIMode == GUIMode.PRECISION_CUT
				|| (m_GUIMode == GUIMode.ROI && m_ROIType == ROIType.GENERAL_PATH)) {
			return;
		}

		// Positive when the wheel turns toward the user and negative when it turns away.
		int clicks = mwe.getWheelRotation();

		// adjust the size of the shaping indicator
		if (m_UI.m_ShapeTool.isActive() && m_UI.m_ShapeTool.isPlaced() && mwe.isAltDown()) {
			// Alt plus the wheel on a placed shape tool changes its radius by 0.1 per click and
			// ends here, so two clicks take a radius of 3.0 to 2.8.
			float newVal = m_UI.m_ShapeTool.getRadius() - (clicks / 10.0f);
			m_UI.m_ShapeTool.changeRadius(newVal);
			return;
		}

		// we zoom with the wheel
		if (!mwe.isAltDown()) {

			// Parallel zoom scales the physical screen size by 1 % per click, compounding with
			// each event: three clicks multiply it by 1.03. m_PixelSize becomes the new physical
			// width per canvas pixel, which drawGrid and snapshots read.
			if (m_ProjectionMode.equals(ProjectionMode.PARALLEL)) {

				double scale = 1 + clicks * 0.01;

				Screen3D screen3D = getScreen3D();

				double width = screen3D.getPhysicalScreenWidth();
				double height = screen3D.getPhysicalScreenHeight();

				Dimension dc = getSize();
				getScreen3D().getSize();

				screen3D.setPhysicalScreenWidth(scale * width);
				screen3D.setPhysicalScreenHeight(scale * height);

				// update pixel size
				m_PixelSize = (scale * width) / dc.getWidth();

				// In parallel mode m_Zoom follows the pixel size.
				m_Zoom = m_PixelSize;

			} else {

				// Perspective zoom changes the eye distance that the pan code also uses: 5 units
				// per click, or 15 with Ctrl.
				if (mwe.isControlDown()) {
					m_EyePos += (15 * clicks);
				} else {
					m_EyePos += (5 * clicks);
				}

			}

		}

		// modify size of paint brush
		if ((m_ROIType == ROIType.PAINTBRUSH || m_ROIType == ROIType.TRIM_PAINTBRUSH)
				&& m_GUIMode == GUIMode.ROI && mwe.isAltDown()) {
			// Alt plus the wheel in a brush mode resizes the brush by 2 px per click. Sizes
			// outside 20 to 100 are rejected rather than clamped, so a size of 98 with -2 clicks
			// would become 102 and stays at 98.
			int newSize = m_PBSize - 2 * clicks;

			if (newSize <= 100 && newSize >= 20) {

				m_PBSize = newSize;
			}
		}

		updateViewAndClipPlanes();
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		// Repaints the view only for event id 26 coming from a SurfaceController; all other events
		// are ignored.
		int id = event.getID();

		if (id == 26 && event.getSource() instanceof SurfaceController) {
			getView().repaint();

		}
	}

}
