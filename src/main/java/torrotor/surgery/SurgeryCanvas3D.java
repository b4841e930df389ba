/*
 * Paints a 2D overlay over each Java3D frame of the surgery surface view and handles mouse input
 * on that view. After rendering, postRender clears a transparent overlay, draws projected
 * measurement landmarks and a column of toggle icons at the right edge, then composites it onto
 * the frame. The view flags are shared state: mouseClicked flips them by hit-testing the same icon
 * rectangles postRender draws, and drawMeasurements reads them to filter and style landmarks.
 * setUI must run before rendering or clicks, since postRender and the handlers dereference m_UI
 * and container_.
 */
package torrotor.surgery;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class SurgeryCanvas3D extends RxCanvas3D implements ModelChangeListener, ActionModeChangeListener
	{
	// references/variables
	private SurgerySurfacePanel m_UI;
	/**
	 * Cached from the UI in setUI and used only to test whether a landmark belongs to a given
	 * segment when filtering by jaw.
	 */
	private SurgeryContainer container_;
	DecimalFormat m_DecFormat = new DecimalFormat("0.0");
	Font m_InfoFont = new Font("Arial", Font.PLAIN, 12);
	Font m_MeasFont = new Font("Arial", Font.PLAIN, 17);
	/**
	 * setView keeps exactly one of m_ShowUpper, m_ShowAll and m_ShowLower true; the initial state
	 * is the All view.
	 */
	boolean m_ShowUpper = false;
	boolean m_ShowAll = true;
	boolean m_ShowLower = false;
	boolean m_ShowOriginals = true;
	/**
	 * Gates both drawing and hit-testing of the post-op icon at y 220, so while false that icon is
	 * neither shown nor clickable.
	 */
	boolean m_EnablePostOp = false;
	boolean m_ShowPostOp = false;

	public SurgeryCanvas3D(GraphicsConfiguration gc)
	{
		super(gc);
	}

	/**
	 * Stores the panel and caches its surgery container; call before the canvas renders or
	 * receives events.
	 */
	public void setUI(SurgerySurfacePanel ui)
	{
		m_UI = ui;
		container_ = m_UI.getSurgeryContainer();
	}

	/**
	 * Draws the measurement overlay and the visibility buttons on top of the 3D view.
	 */
	@Override
	public void postRender()
	{
		// The overlay graphics is allocated lazily; if allocation throws, the error is logged and,
		// with no overlay available, this frame gets no overlay.
		J3DGraphics2D j3dg2d = getGraphics2D();

		Graphics2D g2d = m_OverlayG2D;
		if (g2d == null)
		{
			try
			{
				allocateOverlayAndRasterImages();
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
			g2d = m_OverlayG2D;
			if (g2d == null)
				return;
		}

		// clear previous overlay
		Composite oldComposite = g2d.getComposite();
		// The Clear composite makes fillRect erase to fully transparent pixels, so the previous
		// frame's drawings vanish instead of being painted over with a colour.
		g2d.setComposite(AlphaComposite.Clear);

		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setComposite(oldComposite);

		boolean isOverlayImageEmpty = true;

		// set rendering hints

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// draw measurements
		Font origFont = g2d.getFont();
		// Measurements use the larger font, and the original font is restored before the icons are
		// drawn.
		if (m_UI.needToDrawMeasurements())
		{
			g2d.setFont(m_MeasFont);
			isOverlayImageEmpty = drawMeasurements(g2d);
			g2d.setFont(origFont);
		}

		// Icons are 32 px, drawn 50 px in from the right edge at y 20, 70, 120, 170 and 220; the
		// _s image marks the active state. mouseClicked tests these same rectangles, so positions
		// must change in both places together.
		int w = m_OverlayBufferedImage.getWidth();

		if (m_ShowUpper)
			g2d.drawImage(ResImg3D.loadImage("i_visibility_upper_32_s.png"), w - 50, 20, null);
		else
			g2d.drawImage(ResImg3D.loadImage("i_visibility_upper_32.png"), w - 50, 20, null);

		if (m_ShowAll)
			g2d.drawImage(ResImg3D.loadImage("i_visibility_all_32_s.png"), w - 50, 70, null);
		else
			g2d.drawImage(ResImg3D.loadImage("i_visibility_all_32.png"), w - 50, 70, null);

		if (m_ShowLower)
			g2d.drawImage(ResImg3D.loadImage("i_visibility_lower_32_s.png"), w - 50, 120, null);
		else
			g2d.drawImage(ResImg3D.loadImage("i_visibility_lower_32.png"), w - 50, 120, null);

		if (m_ShowOriginals)
			g2d.drawImage(ResImg3D.loadImage("i_vis_pre_s.png"), w - 50, 170, null);
		else
			g2d.drawImage(ResImg3D.loadImage("i_vis_pre.png"), w - 50, 170, null);

		if (m_EnablePostOp)
		{
			if (m_ShowPostOp)
				g2d.drawImage(ResImg3D.loadImage("i_vis_target_s.png"), w - 50, 220, null);
			else
				g2d.drawImage(ResImg3D.loadImage("i_vis_target.png"), w - 50, 220, null);
		}

		g2d.setComposite(oldComposite);

		j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(),
				m_OverlayBufferedImage.getHeight(), this);

		// false lets flush return without waiting for the overlay draw to complete.
		j3dg2d.flush(false);
	}

	/**
	 * Collects landmarks from the UI, keeps those on segment 2 in the upper view or segment 7 in
	 * the lower view (all of them in the All view), then for each computes two transformed
	 * positions, measures the 3D distance between them and projects both to pixels to draw markers
	 * and a label.
	 */
	private boolean drawMeasurements(Graphics2D g2d)
	{
		boolean isOverlayImageEmpty = true;
		SurgeryContainer surgeryContainer = m_UI.getSurgeryContainer();
		if (surgeryContainer == null)
			return isOverlayImageEmpty;
		ArrayList<AnatomicLandmark> allPoints = m_UI.getSurfacePoints(1);
		ArrayList<AnatomicLandmark> filteredPoints = new ArrayList<AnatomicLandmark>();
		// A null or empty landmark list ends early with nothing drawn.
		if (allPoints == null || allPoints.size() == 0)
			return isOverlayImageEmpty;
		
		// Filter according to current view.
		if (m_ShowUpper)
		{
			for (AnatomicLandmark landmark : allPoints)
			{
                if(container_.checkIfAnatomicLandmarkBelongsToSpecificSegment(landmark, container_.getSpecificSegment(2)))
                        filteredPoints.add(landmark);
			}
		}
		else if (m_ShowLower)
		{
			for (AnatomicLandmark landmark : allPoints)
			{
				if (container_.checkIfAnatomicLandmarkBelongsToSpecificSegment(landmark, container_.getSpecificSegment(7)))
					filteredPoints.add(landmark);
			}
		}
		else
			filteredPoints = allPoints;

		if (filteredPoints == null || filteredPoints.size() <= 0)
			return isOverlayImageEmpty;
		
		for (AnatomicLandmark landmark : filteredPoints)
			{
			// "##.#" prints at most one decimal with no forced digits: 12.0 gives "12", 0.5 gives
			// ".5", and 7.25 gives "7.2" under the default half-even rounding.
			DecimalFormat lengthFormat = new DecimalFormat("##.#");
			// get the 3D coordinates of both landmark positions
			CBoneSegment ownerSegment = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(landmark);
			Point3d p3d_1 = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, ownerSegment, true, false);
			Point3d p3d_2 = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, ownerSegment, true, true);
			// A landmark missing either transformed position is skipped without a marker.
			if (p3d_1 == null || p3d_2 == null)
				continue;
			double length = p3d_2.distance(p3d_1);
			// transform to 2D pixel coordinates
			Point2d p2d_1 = new Point2d();
			get3DPointTo2DPoint(p3d_1, p2d_1);
			Point2d p2d_2 = new Point2d();
			get3DPointTo2DPoint(p3d_2, p2d_2);

			// draw dot or line and text
			Ellipse2D ellipse = new Ellipse2D.Double();
			// In a single-jaw view both positions are joined by a line with a start dot; in the
			// All view only the end dot and label appear.
			if (m_ShowUpper || m_ShowLower) // draw line between points
				{
				GeneralPath gp = new GeneralPath();
				gp.moveTo(p2d_1.x, p2d_1.y);
				gp.lineTo(p2d_2.x, p2d_2.y);
				g2d.setColor(landmark.getColor());
				g2d.draw(gp);
				// start point
				ellipse.setFrame(p2d_1.x - 3.5, p2d_1.y - 3.5, 7, 7);
				g2d.setColor(landmark.getColor());
				g2d.fill(ellipse);
				g2d.setColor(Color.BLACK);
				g2d.draw(ellipse);
			}
			// end point
			ellipse.setFrame(p2d_2.x - 3.5, p2d_2.y - 3.5, 7, 7);
			g2d.setColor(landmark.getColor());
			g2d.fill(ellipse);
			g2d.setColor(Color.BLACK);
			g2d.draw(ellipse);
			// draw text
			g2d.setColor(Color.BLACK);
			// The label is drawn twice, black one pixel down and right and then in the landmark
			// colour on top, giving a drop shadow; the result reads like "  Name: 7.2 mm".
			g2d.drawString("  " + landmark.getName() + ": " + lengthFormat.format(length) + " mm", (float) (p2d_2.x + 4
					+ 1), (float) (p2d_2.y + 4 + 1));
			g2d.setColor(landmark.getColor());
			g2d.drawString("  " + landmark.getName() + ": " + lengthFormat.format(length) + " mm", (float) (p2d_2.x + 4),
					(float) (p2d_2.y + 4));
			}
		return isOverlayImageEmpty;
	}

	/**
	 * Sets the visible parts of teeth according to parameter mode and notifies UI to render the selected
	 * scans.
	 * Mode 1 = Upper jaw
	 * Mode 2 = Upper and lower jaw
	 * Mode 3 = Lower jaw
	 * @param mode
	 **/
	public void setView(int mode)
	{
		// Any mode other than 1, 2 or 3 leaves the flags and the scene unchanged; each valid mode
		// re-attaches the scans so the display follows the new filter.
		if (mode == 1)
		{
			m_ShowUpper = true;
			m_ShowAll = false;
			m_ShowLower = false;
			m_UI.attachIOScans();
		}
		else if (mode == 2)
		{
			m_ShowUpper = false;
			m_ShowAll = true;
			m_ShowLower = false;
			m_UI.attachIOScans();
		}
		else if (mode == 3)
		{
			m_ShowUpper = false;
			m_ShowAll = false;
			m_ShowLower = true;
			m_UI.attachIOScans();
		}
	}

	@Override
	public void mouseClicked(MouseEvent me)
	{
		// check for left click and press on upper/lower/all button 
		if (SwingUtilities.isLeftMouseButton(me))
		{
			int w = m_OverlayBufferedImage.getWidth();
			// The x test accepts the icon column inclusively, e.g. on an 800 px wide overlay x
			// from 750 to 782.
			if (me.getX() >= w - 50 && me.getX() <= w - 50 + 32)
			{
				// icons
				// check all/upper/lower buttons
				if (me.getY() >= 20 && me.getY() <= 20 + 32)
				{
					// The pre-op and post-op tests below are separate ifs, but no y ranges
					// overlap, so a click triggers at most one action.
					setView(1); // upper
				}
				else if (me.getY() >= 70 && me.getY() <= 70 + 32)
				{
					// all
					setView(2); // all
				}
				else if (me.getY() >= 120 && me.getY() <= 120 + 32)
				{
					// lower
					setView(3); // lower
				}
				// check pre/post op surface(s) visibility buttons
				// NOTE: do an 'else' check if you ever need to add three buttons in the column
				if (me.getY() >= 170 && me.getY() <= 170 + 32)
				{
					m_ShowOriginals = !m_ShowOriginals;
					m_UI.attachIOScans();
				}
				// Toggling the post-op surface re-attaches it through attachPostOp rather than
				// attachIOScans.
				if (m_EnablePostOp && me.getY() >= 220 && me.getY() <= 220 + 32)
				{
					m_ShowPostOp = !m_ShowPostOp;
					m_UI.attachPostOp();
				}
			} 
			
			else if (m_GUIMode == RxCanvas3D.GUIMode.CHANGE_ROTATION_CENTER_MODE)
			{
				// In rotation-centre mode, an Alt left click outside the icons only writes a log
				// entry.
				if (me.isAltDown())
				{
					RxLogWriter.LOG.error("Surface rendering: Rotation center modified");
				}
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent me)
	{
	}

	@Override
	public void mouseExited(MouseEvent me)
	{
	}

	@Override
	public void mouseMoved(MouseEvent me)
	{
	}

	@Override
	public void mousePressed(MouseEvent me)
	{
		setCursor(Cursor.getDefaultCursor()); // override the click/drag cursor
		if (m_GUIMode == RxCanvas3D.GUIMode.MEASURE && SwingUtilities.isLeftMouseButton(me))
		{
			// ONLY IN MEASURE MODE
			m_PickCanvas.setShapeLocation(me);
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
			if (pickInfos != null && pickInfos.length > 0)
			{
				int pickedIndex = m_UI.getPickedShape(pickInfos);
				if (pickedIndex > -1 && pickedIndex < pickInfos.length)
				{
					Point3d intersectionPoint = pickInfos[pickedIndex].getClosestIntersectionPoint();
					Node node = pickInfos[pickedIndex].getNode();
					if (node != null)
					{
						// get picked coordinate
						Transform3D tfx = new Transform3D();
						// The intersection point is in the picked node's local coordinates, so it
						// is moved into virtual-world coordinates before being handed to the UI.
						node.getLocalToVworld(tfx);
						tfx.transform(intersectionPoint);
						m_UI.addSurfacePoint(intersectionPoint, node);
					}
				}
			}
		}
		// The anchor is set on every press, whatever the mode, so the first drag delta starts from
		// here.
		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();
	}

	@Override
	public void mouseDragged(MouseEvent me)
	{
		setCursor(HAND_CURSOR); // set cursor to "drag-mode"
		int x = me.getX();
		int y = me.getY();

		// The short cast truncates deltas to 16 bits, so only distances within -32768..32767 pass
		// unchanged.
		int dx = (short) (x - m_Anchor.x);
		int dy = (short) (y - m_Anchor.y);

		// pan
		if (SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me)
				&& m_GUIMode == RxCanvas3D.GUIMode.VIEW
				|| !SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me))
		{
			// Each pixel moves pan and tilt by 0.75, e.g. dx 10 lowers m_Pan by 7.5; resetting the
			// anchor afterwards keeps the deltas incremental.
			m_Pan -= 0.75 * dx;
			m_Tilt += 0.75 * dy;
			updateView();
		}

		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		int clicks = mwe.getWheelRotation();
		// With Alt held the wheel changes nothing but still triggers updateView.
		if (!mwe.isAltDown())
		{
			if (m_ProjectionMode.equals(RxCanvas3D.ProjectionMode.PARALLEL))
			{
				// The physical screen size scales by 1 + 0.01 per click, e.g. 3 clicks give 1.03
				// and -2 give 0.98, and the pixel size is recomputed from the new width over the
				// canvas width.
				double scale = 1. + ((double) clicks * 0.01);
				Screen3D screen3D = getScreen3D();
				double width = screen3D.getPhysicalScreenWidth();
				double height = screen3D.getPhysicalScreenHeight();
				Dimension dc = getSize();
				getScreen3D().getSize();
				screen3D.setPhysicalScreenWidth(scale * width);
				screen3D.setPhysicalScreenHeight(scale * height);
				m_PixelSize = scale * width / dc.getWidth();
				m_Zoom = m_PixelSize;
			}
			else
			{
				// In perspective projection the eye position moves 5 units per click, or 15 with
				// Ctrl held.
				if (mwe.isControlDown())
					m_EyePos += (15 * clicks);
				else
					m_EyePos += (5 * clicks);
			}
		}
		updateView();
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();

		switch (id)
		{
			// Event 97 switches between MEASURE when on and VIEW when off; all other ids are
			// ignored.
			case 97:
				if (on)
					m_GUIMode = RxCanvas3D.GUIMode.MEASURE;
				else
					m_GUIMode = RxCanvas3D.GUIMode.VIEW;
				break;
			default:
				break;
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		event.getID();
	}
}
