/*
 * Combines up to four Implant2D parts (implant, abutment, crown, sleeve) into one shape that is
 * hit-tested, dragged and drawn as a unit. Each group operation is forwarded to every non-null
 * part. Moves give every part the same transform objects, so all parts follow one rotation or
 * translation. The control-point pair comes from the parts at construction, or is set later with
 * setCtrlPoints, and is passed back down to each part. contains must run before move, because it
 * picks the movement mode and the start point that move measures from.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.vecmath.Point2d;

import sellemex.math.RxMathUtils;
import sellemex.tools.PointProjection;

public class ImplantGroup2D extends Implant2D
{
	/**
	 * The implant part is treated as required: the constructor, contains and setCtrlPoints use it
	 * without a null check, while the other three parts are optional.
	 */
	private Implant2D				m_Implant;
	private Implant2D				m_Abutment;
	private Implant2D				m_Crown;
	private Implant2D				m_Sleeve;

	/**
	 * Constructor.
	 */
	public ImplantGroup2D (
		Implant2D implant, 
		Implant2D abutment, 
		Implant2D crown, 
		Implant2D sleeve,
		boolean limitCheck, 
		String moduleKey)
	{
		// The implant's color and id are read before any null check, so a null implant fails here.
		super (implant.getColor(), implant.getId(), limitCheck, false, 1, moduleKey, null);
		m_Implant = implant;
		
		m_Abutment = abutment;
		m_Crown = crown;
		m_Sleeve = sleeve;
		
		// The end control point comes from the implant. The start comes from the sleeve if its
		// points are set, otherwise from the abutment.
		if (m_Implant != null && m_Implant.ctrlPntsSet())
			m_CtrlPnt2 = m_Implant.m_CtrlPnt2;
		if (m_Sleeve != null && m_Sleeve.ctrlPntsSet())
			m_CtrlPnt1 = m_Sleeve.m_CtrlPnt1;
		else if (m_Abutment != null && m_Abutment.ctrlPntsSet())
			m_CtrlPnt1 = m_Abutment.m_CtrlPnt1;

		// The group builds its two-point list only when both ends were found. Otherwise it keeps
		// whatever the superclass constructor set and leaves the parts untouched.
		if (m_CtrlPnt1 != null && m_CtrlPnt2 != null) {
			m_CtrlPnts = new Vector<PointProjection> ();
			m_CtrlPnts.add (m_CtrlPnt1);
			m_CtrlPnts.add (m_CtrlPnt2);
			
			// The attached points are the same objects as the control points, so the translation
			// in move also shifts the control points themselves.
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;

			m_CtrlPntsSet = true;

			// The new two-point list goes to every present part, so all parts align to the group's
			// axis.
			if (m_Implant != null)
				m_Implant.setCtrlPoints (m_CtrlPnts);
			if (m_Crown != null)
				m_Crown.setCtrlPoints (m_CtrlPnts);
			if (m_Abutment != null)
				m_Abutment.setCtrlPoints (m_CtrlPnts);
			if (m_Sleeve != null)
				m_Sleeve.setCtrlPoints (m_CtrlPnts);
		}
			
	}
	
	/**
	 * Checks if group contains the given point.
	 * 
	 * @param pnt
	 * 				Point which should be contained by the group.
	 * @param scale
	 * 				Actual viewing scale factor.
	 * @param ypos
	 * 				Vertical offset added to the scaled point.
	 * @return true, if group contains this point.
	 */
	public boolean contains (
		Point pnt, 
		double scale,
		int ypos)
	{
		// Hit-tests in this order: the start control point, then the end control point, then the
		// part outlines. The result sets m_Movement, the mode that move then carries out.
		boolean pntHit = false;
		// Movement modes: 0 moves the whole group, 1 the start point, 2 the end point
		if (!m_CtrlPnts.isEmpty() && m_CtrlPnts.get (0).isVisible() && m_CtrlPnts.get (0).contains (pnt, scale, ypos)) {
			pntHit = true;
			// If the cursor lies on both control points, such as when they overlap, the group is
			// translated instead of rotated.
			if (m_CtrlPnts.get (1).contains (pnt, scale, ypos)) {
				m_Movement = 0;
			} else {
				m_Movement = 1;
				// The mode is copied to each part so that parts reading their own m_Movement agree
				// with the group.
				m_Implant.m_Movement = 1;
				if (m_Abutment != null)
					m_Abutment.m_Movement = 1;
				if (m_Crown != null)
					m_Crown.m_Movement = 1;
				if (m_Sleeve != null)
					m_Sleeve.m_Movement = 1;
			}
		} else if (!m_CtrlPnts.isEmpty() && m_CtrlPnts.get (1).isVisible() && m_CtrlPnts.get (1).contains (pnt, scale, ypos)) {
			pntHit = true;
			if (m_CtrlPnts.get (0).contains (pnt, scale, ypos)) {
				m_Movement = 0;
			} else {
				m_Movement = 2;
				m_Implant.m_Movement = 2;
				if (m_Abutment != null)
					m_Abutment.m_Movement = 2;
				if (m_Crown != null)
					m_Crown.m_Movement = 2;
				if (m_Sleeve != null)
					m_Sleeve.m_Movement = 2;
			}
		} else {
			// Turns the view coordinates into unscaled shape coordinates. ypos is added only to
			// the y value tested against each path.
			double scaX = pnt.getX() / scale;
			double scaY = pnt.getY() / scale;
			GeneralPath impPath = null;
			GeneralPath abutPath = null;
			GeneralPath crownPath = null;
			GeneralPath sleevePath = null;
			if (m_Implant != null)
				impPath = m_Implant.getPath();
			if (m_Abutment != null)
				abutPath = m_Abutment.getPath();
			if (m_Crown != null)
				crownPath = m_Crown.getPath();
			if (m_Sleeve != null)
				sleevePath = m_Sleeve.getPath();

			// Reset so the first part that is hit sets the value. If no outline contains the
			// point, it stays Integer.MAX_VALUE.
			m_MinDistance = Integer.MAX_VALUE;
			// For every part hit, the shortest distance from the point to an edge of that part's
			// bounding box is folded into m_MinDistance. Example: bounds x 10..50, y 0..100 and a
			// point at (20, 30) give distances 10, 30, 30 and 70, so the result is 10. Values are
			// truncated to int.
			if (impPath != null && impPath.contains (scaX, scaY+ypos)) {
					pntHit = true;
					m_Movement = 0;
					Rectangle2D bounds = impPath.getBounds2D();
					m_MinDistance = (int) Math.min (scaX - bounds.getMinX(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxX() - scaX);
					m_MinDistance = (int) Math.min (scaY - bounds.getMinY(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxY() - scaY);
			}
			if (abutPath != null && abutPath.contains (scaX, scaY+ypos)) {
					pntHit = true;
					m_Movement = 0;
					Rectangle2D bounds = abutPath.getBounds2D();
					m_MinDistance = (int) Math.min (scaX - bounds.getMinX(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxX() - scaX);
					m_MinDistance = (int) Math.min (scaY - bounds.getMinY(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxY() - scaY);
			}
			if (sleevePath != null && sleevePath.contains (scaX, scaY+ypos)) {
					pntHit = true;
					m_Movement = 0;
					Rectangle2D bounds = sleevePath.getBounds2D();
					m_MinDistance = (int) Math.min (scaX - bounds.getMinX(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxX() - scaX);
					m_MinDistance = (int) Math.min (scaY - bounds.getMinY(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxY() - scaY);
			}
			if (crownPath != null && crownPath.contains (scaX, scaY+ypos)) {
					pntHit = true;
					m_Movement = 0;
					Rectangle2D bounds = crownPath.getBounds2D();
					m_MinDistance = (int) Math.min (scaX - bounds.getMinX(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxX() - scaX);
					m_MinDistance = (int) Math.min (scaY - bounds.getMinY(), m_MinDistance);
					m_MinDistance = (int) Math.min (m_MinDistance, bounds.getMaxY() - scaY);
			}
		}
		// Stored unscaled, with ypos added to y, because move takes its first delta from here.
		// Points later passed to move must be in this same space.
		if (pntHit)
			m_PrevPnt = new Point ((int)(pnt.x/scale), (int)(pnt.y/scale) + ypos);
		return pntHit;
	}

	/**
	 * @see Implant2D#setLocked(boolean)
	 */
	public void setLocked (
		boolean locked)
	{
		// Lock state lives only on the implant part. A group without an implant reports itself as
		// unlocked.
		if (m_Implant != null)
			m_Implant.setLocked(locked);
	}

	/**
	 * @see Implant2D#isLocked()
	 */
	public boolean isLocked()
	{
		if (m_Implant != null)
			return m_Implant.isLocked();
		return false;
	}

	/**
	 * Changes the position of the implant group.
	 * 
	 * @param currPnt
	 * 				New position for the given point.
	 */
	public void move (
		Point currPnt)
	{
		// The delta from the last accepted point is used for the limit check and for translation.
		// The rotation modes use the absolute cursor position instead.
		double diffX = currPnt.getX() - m_PrevPnt.getX();
		double diffY = currPnt.getY() - m_PrevPnt.getY();
		// Moves unless m_LimitCheck is set and the step fails movementInLimits. Otherwise
		// m_PrevPnt is kept, so the next delta is still measured from the last accepted point.
		if (!m_LimitCheck || movementInLimits (diffX, diffY)) {
			// The attached points are reset to the current control point objects, so a new
			// control-point list set since the last move is used.
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;

			// Mode 1 drags the start point. The rotation pivots on the end point, and the angle
			// from the stored start toward the cursor comes from RxMathUtils.
			if (m_Movement == 1) {
				// No rotation is applied while the cursor sits on the start point's truncated
				// integer position.
				if (currPnt.x != (int) m_AttachedPnt1.m_X || currPnt.y != (int) m_AttachedPnt1.m_Y) {
					double angle = RxMathUtils.getRotationAngle (m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y, currPnt.x, currPnt.y);

					// A fresh rotation replaces the previous one instead of adding to it. The
					// scaled pivot uses m_CurScale from the last drawOnImage call, so the group
					// must be drawn at least once before it is rotated.
					m_ScaledRotateTrans = AffineTransform.getRotateInstance (angle, m_AttachedPnt2.m_X * m_CurScale, m_AttachedPnt2.m_Y * m_CurScale);
					m_NonScaledRotateTrans = AffineTransform.getRotateInstance (angle, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);

					// Each part gets the same transform objects and is flagged as moved, so it
					// redraws with the group's rotation.
					if (m_Implant != null) {
						m_Implant.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Implant.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Implant.m_Moved = true;
					}
					if (m_Abutment != null) {
						m_Abutment.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Abutment.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Abutment.m_Moved = true;
					}
					if (m_Crown != null) {
						m_Crown.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Crown.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Crown.m_Moved = true;
					}
					if (m_Sleeve != null) {
						m_Sleeve.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Sleeve.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Sleeve.m_Moved = true;
					}
					m_Moved = true;
				}
			} else if (m_Movement == 2) {
				if (currPnt.x != (int) m_AttachedPnt2.m_X || currPnt.y != (int) m_AttachedPnt2.m_Y) {
					double angle = RxMathUtils.getRotationAngle (m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y, currPnt.x, currPnt.y);
					
					m_ScaledRotateTrans = AffineTransform.getRotateInstance (angle, m_AttachedPnt1.m_X * m_CurScale, m_AttachedPnt1.m_Y * m_CurScale);
					m_NonScaledRotateTrans = AffineTransform.getRotateInstance (angle, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
					
					if (m_Implant != null) {
						m_Implant.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Implant.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Implant.m_Moved = true;
					}
					if (m_Abutment != null) {
						m_Abutment.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Abutment.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Abutment.m_Moved = true;
					}
					if (m_Crown != null) {
						m_Crown.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Crown.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Crown.m_Moved = true;
					}
					if (m_Sleeve != null) {
						m_Sleeve.m_ScaledRotateTrans = m_ScaledRotateTrans;
						m_Sleeve.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
						m_Sleeve.m_Moved = true;
					}
					m_Moved = true;
				}
			} else if (m_Movement == 0 && !currPnt.equals (m_PrevPnt)) {
				m_TranslateTrans.translate (diffX, diffY);
				m_Translation.x += diffX;
				m_Translation.y += diffY;
				
				m_AttachedPnt1.m_X += diffX;
				m_AttachedPnt1.m_Y += diffY;
				m_AttachedPnt2.m_X += diffX;
				m_AttachedPnt2.m_Y += diffY;
				
				// Parts receive references to the group's own translation objects, not copies, so
				// later translations by the group show up in every part at once.
				if (m_Implant != null) {
					m_Implant.m_TranslateTrans = m_TranslateTrans;
					m_Implant.m_Translation = m_Translation;
				}
				if (m_Abutment != null) {
					m_Abutment.m_TranslateTrans = m_TranslateTrans;
					m_Abutment.m_Translation = m_Translation;
				}
				if (m_Crown != null) {
					m_Crown.m_TranslateTrans = m_TranslateTrans;
					m_Crown.m_Translation = m_Translation;
				}
				if (m_Sleeve != null) {
					m_Sleeve.m_TranslateTrans = m_TranslateTrans;
					m_Sleeve.m_Translation = m_Translation;
				}
				m_Moved = true;
			}
			// Updated for every accepted step, including rotations. A step refused by the limit
			// check leaves it unchanged.
			m_PrevPnt = currPnt;
		}
	}

	/**
	 * @see Implant2D#setActivated(boolean)
	 */
	public void setActivated(
		boolean mode)
	{
		// m_Activated changes only when at least one part exists. An empty group keeps its
		// previous state.
		if (m_Implant != null) {
			m_Implant.setActivated (mode);
			m_Activated = mode;
		}
		if (m_Abutment != null) {
			m_Abutment.setActivated (mode);
			m_Activated = mode;
		}
		if (m_Crown != null) {
			m_Crown.setActivated (mode);
			m_Activated = mode;
		}
		if (m_Sleeve != null) {
			m_Sleeve.setActivated (mode);
			m_Activated = mode;
		}
	}

	/**
	 * @see Implant2D#showExtension(boolean)
	 */
	public void showExtension(
		boolean show)
	{
		// Extensions are toggled only when both the implant and the abutment are present.
		// Otherwise neither part changes.
		if (m_Implant == null || m_Abutment == null)
			return;
		m_Implant.showExtension (show);
		m_Abutment.showExtension (show);
	}

	/**
	 * @see Implant2D#showImplantSafetyArea(boolean)
	 */
	public void showImplantSafetyArea(
		boolean show)
	{
		// The safety area is drawn only by the implant part, so a group without one ignores the
		// call.
		if (m_Implant == null)
			return;
		
		m_Implant.showImplantSafetyArea (show);
	}
	
	/**
	 * @see Implant2D#collisionDetected(boolean, boolean)
	 */
	public void collisionDetected(
		boolean implantCollision,
		boolean nerveCollision)
	{
		// Collision state is recorded only on the implant part.
		if (m_Implant == null)
			return;
		
		m_Implant.collisionDetected (implantCollision, nerveCollision);
	}
	
	/**
	 * Paints all parts of the group, starting with the abutment.
	 * 
	 * @param g2d
	 * 				Graphics to paint on.
	 * @param viewWidth
	 * 				View width.
	 * @param viewHeight
	 * 				View height.
	 * @param print
	 * 				True, if the implant will be printed.
	 */
	public void drawOnImage(
		Graphics2D g2d, 
		int viewWidth,
		int viewHeight,
		boolean print,
		boolean monochrome,
		double rScale,
		boolean stickLines,
		int implantCutMode)
	{
		// The scale is stored first because move uses it to place the scaled rotation pivot.
		m_CurScale = rScale;

		// The parts are painted in a fixed order, so each one draws over the parts before it and
		// the sleeve ends up on top.
		if (m_Abutment != null)
			m_Abutment.drawOnImage (g2d, viewWidth, viewHeight, print, monochrome, rScale, stickLines, implantCutMode);
		if (m_Implant != null) 
			m_Implant.drawOnImage (g2d, viewWidth, viewHeight, print, monochrome, rScale, stickLines, implantCutMode);
		if (m_Crown != null)
			m_Crown.drawOnImage (g2d, viewWidth, viewHeight, print, monochrome, rScale, stickLines, implantCutMode);
		if (m_Sleeve != null)
			m_Sleeve.drawOnImage (g2d, viewWidth, viewHeight, print, monochrome, rScale, stickLines, implantCutMode);

	}

	/**
	 * Paints all parts of the group, starting with the abutment.
	 * 
	 * @param image
	 * 				Image to paint into.
	 */
	public void drawOnImage (
		BufferedImage image, 
		boolean print,
		boolean monochrome,
		double curScale, 
		int lowerThreshold, 
		int upperThreshold, 
		boolean dentalCAD)
	{
		// The scale is stored for move, as in the Graphics2D overload. The parts are drawn in the
		// same order as there.
		m_CurScale = curScale;

		if (m_Abutment != null)
			m_Abutment.drawOnImage (image, print, monochrome, curScale, lowerThreshold, upperThreshold, dentalCAD);
		if (m_Implant != null) 
			m_Implant.drawOnImage (image, print, monochrome, curScale, lowerThreshold, upperThreshold, dentalCAD);
		if (m_Crown != null)
			m_Crown.drawOnImage (image, print, monochrome, curScale, lowerThreshold, upperThreshold, dentalCAD);
		if (m_Sleeve != null)
			m_Sleeve.drawOnImage (image, print, monochrome, curScale, lowerThreshold, upperThreshold, dentalCAD);
	}

	/**
	 * Sets new control points.
	 * 
	 * @param ctrlPnts
	 * 				Vector of control points.
	 */
	public void setCtrlPoints (
		Vector<PointProjection> ctrlPnts)
	{
		// The list is replaced up front. A size other than 0, 2 or 4 therefore leaves an empty,
		// unset list, while the parts and m_CtrlPnt1/m_CtrlPnt2 keep their old values.
		m_CtrlPnts = new Vector<PointProjection> ();
		m_CtrlPntsSet = false;
		
		if (ctrlPnts == null) {
			// A null list clears the points on every part. The implant is called without a null
			// check.
			m_Implant.setCtrlPoints (null);
			if (m_Abutment != null)
				m_Abutment.setCtrlPoints (null);
			if (m_Crown != null)
				m_Crown.setCtrlPoints (null);
			if (m_Sleeve != null)
				m_Sleeve.setCtrlPoints (null);
			return;
		} else if (ctrlPnts.size() == 4) {
			// In a four-point list, element 2 becomes the start and element 1 the end. Elements 0
			// and 3 are ignored.
			m_CtrlPnts.add (ctrlPnts.get(2));
			m_CtrlPnts.add (ctrlPnts.get(1));
			m_CtrlPnt1 = ctrlPnts.get(2);
			m_CtrlPnt2 = ctrlPnts.get(1);
			m_CtrlPntsSet = true;
		} else if (ctrlPnts.size() == 2) {
			// A two-point list is kept as the caller's own object, not copied, so later changes to
			// it by the caller also affect the group.
			m_CtrlPnts = ctrlPnts;
			m_CtrlPnt1 = ctrlPnts.get(0);
			m_CtrlPnt2 = ctrlPnts.get(1);
			m_CtrlPntsSet = true;
		} 
			
		if (m_CtrlPntsSet) {
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;
			
			// The group's two-point list goes down to every part, and the attached points are
			// reset to match.
			m_Implant.setCtrlPoints (m_CtrlPnts);
			if (m_Abutment != null)
				m_Abutment.setCtrlPoints (m_CtrlPnts);
			if (m_Crown != null)
				m_Crown.setCtrlPoints (m_CtrlPnts);
			if (m_Sleeve != null)
				m_Sleeve.setCtrlPoints (m_CtrlPnts);
		}
	}
	
	/**
	 * Sets new control points together with the implant diameter.
	 * 
	 * @param ctrlPnts
	 * 				Vector of control points.
	 */
	public void setCtrlPoints (
		Vector<PointProjection> ctrlPnts, 
		double implantDiam)
	{
		// Works like the one-argument setCtrlPoints but also passes the diameter to each part.
		// There is no null branch here, so a null list throws at the size call.
		m_CtrlPnts = new Vector<PointProjection> ();
		m_CtrlPntsSet = false;
		if (ctrlPnts.size() == 4) {
			m_CtrlPnts.add (ctrlPnts.get(2));
			m_CtrlPnts.add (ctrlPnts.get(1));
			m_CtrlPnt1 = ctrlPnts.get(2);
			m_CtrlPnt2 = ctrlPnts.get(1);
			m_CtrlPntsSet = true;
		} else if (ctrlPnts.size() == 2) {
			m_CtrlPnts = ctrlPnts;
			m_CtrlPnt1 = ctrlPnts.get(0);
			m_CtrlPnt2 = ctrlPnts.get(1);
			m_CtrlPntsSet = true;
		} 
			
		if (m_CtrlPntsSet) {
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;
			
			m_Implant.setCtrlPoints (m_CtrlPnts, implantDiam);
			if (m_Abutment != null)
				m_Abutment.setCtrlPoints (m_CtrlPnts, implantDiam);
			if (m_Crown != null)
				m_Crown.setCtrlPoints (m_CtrlPnts, implantDiam);
			if (m_Sleeve != null)
				m_Sleeve.setCtrlPoints (m_CtrlPnts, implantDiam);
		}
	}
	
	/**
	 * Checks whether group Has Abutment.
	 * 
	 * @return True, if implant has an abutment.
	 */
	public boolean hasAbutment()
	{
		return m_Abutment != null;
	}

	/**
	 * Checks whether group has crown.
	 * 
	 * @return True, if implant has a crown.
	 */
	public boolean hasCrown()
	{
		return m_Crown != null;
	}
	
	/**
	 * Checks whether group Has Sleeve.
	 * 
	 * @return True, if implant has a sleeve.
	 */
	public boolean hasSleeve()
	{
		return m_Sleeve != null;
	}

	/**
	 * Returns true unconditionally, unlike the single-part case this overrides.
	 */
	public boolean isGroup()
	{
		return true;
	}

	/**
	 * Returns implants abutment.
	 * 
	 * @return Abutment of this group.
	 */
	public Implant2D getAbutment()
	{
		return m_Abutment;
	}

	/**
	 * Returns implants crown.
	 * 
	 * @return Crown of this group.
	 */
	public Implant2D getCrown()
	{
		return m_Crown;
	}

	/**
	 * Returns implants sleeve.
	 * 
	 * @return Sleeve of this group.
	 */
	public Implant2D getSleeve()
	{
		return m_Sleeve;
	}

	/**
	 * Returns implants internal implant.
	 * 
	 * @return Implant of this group.
	 */
	public Implant2D getImplant()
	{
		return m_Implant;
	}
	
	/**
	 * Sets color of the implant of this group. 
	 * 
	 * @param newColor
	 * 				New color for the implant.
	 */
	public void setColor (
		Color newColor)
	{
		// Only the implant part changes color. The abutment and sleeve have their own setters
		// below.
		if (m_Implant != null)
			m_Implant.setColor (newColor);
	}

	/**
	 * Sets color of the abutment of this group. 
	 * 
	 * @param newColor
	 * 				New color for the abutment.
	 */
	public void setAbutmentColor (
		Color newColor)
	{
		if (m_Abutment == null)
			return;
		m_Abutment.setColor (newColor);
	}

	/**
	 * Sets color of the sleeve of this group. 
	 * 
	 * @param newColor
	 * 				New color for the sleeve.
	 */
	public void setSleeveColor (
		Color newColor)
	{
		if (m_Sleeve == null)
			return;
		m_Sleeve.setColor (newColor);
	}
	
	public boolean hasCutLine()
	{
		// True if any present part reports a cut line. The result is false when all parts are null
		// or none has one.
		boolean hasCutLine= false;
		if (m_Implant != null && m_Implant.hasCutLine())
			hasCutLine = true;
		if (m_Abutment != null && m_Abutment.hasCutLine())
			hasCutLine = true;
		if (m_Crown != null && m_Crown.hasCutLine())
			hasCutLine = true;
		if (m_Sleeve != null && m_Sleeve.hasCutLine())
			hasCutLine = true;
		
		return hasCutLine;
	}

	/**
	 * 
	 * @see Implant2D#removeRealisticShape()
	 */
	public void removeRealisticShape()
	{
		// Realistic shapes are removed from every part, but hasRealisticShape below checks only
		// the implant.
		if (m_Implant != null)
			m_Implant.removeRealisticShape ();
		if (m_Abutment != null)
			m_Abutment.removeRealisticShape ();
		if (m_Crown != null)
			m_Crown.removeRealisticShape ();
		if (m_Sleeve != null)
			m_Sleeve.removeRealisticShape ();
	}

	/**
	 * 
	 * @see Implant2D#hasRealisticShape()
	 */
	public boolean hasRealisticShape()
	{
		if (m_Implant == null)
			return false;
		else 
			return m_Implant.hasRealisticShape ();
	}

	/**
	 * 
	 * @see Implant2D#addExtensionPoints(Vector)
	 */
	public void addExtensionPoints(
		Vector<Point2d> pnts)
	{
		// Extension points go only to the implant, even though showExtension also toggles the
		// abutment.
		if (m_Implant == null)
			return;
		m_Implant.addExtensionPoints (pnts);
	}

	/**
	 * 
	 * @see Implant2D#removeExtensionShape()
	 */
	public void removeExtensionShape()
	{
		if (m_Implant == null)
			return;
		m_Implant.removeExtensionShape ();
	}

	/**
	 * 
	 * @see Implant2D#hasExtensionShape()
	 */
	public boolean hasExtensionShape()
	{
		if (m_Implant == null)
			return false;
		else
			return m_Implant.hasExtensionShape ();
	}

	/**
	 * 
	 * @see Implant2D#addImplantSafetyAreaPoints(Vector)
	 */
	public void addImplantSafetyAreaPoints(
		Vector<Point2d> pnts)
	{
		// Safety-area points, their removal and their queries all go only to the implant part,
		// matching showImplantSafetyArea.
		if (m_Implant == null)
			return;
		
		m_Implant.addImplantSafetyAreaPoints (pnts);
	}

	/**
	 * 
	 * @see Implant2D#removeImplantSafetyShape()
	 */
	public void removeImplantSafetyShape ()
	{
		if (m_Implant == null)
			return;
		m_Implant.removeImplantSafetyShape ();
	}

	/**
	 * 
	 * @see Implant2D#hasImplantSafetyShape()
	 */
	public boolean hasImplantSafetyShape()
	{
		if (m_Implant == null)
			return false;
		else
			return m_Implant.hasImplantSafetyShape ();
	}

	/**
	 * 
	 * @see Implant2D#addNerveSafetyAreaPoints(Vector)
	 */
	public void addNerveSafetyAreaPoints(
		Vector<Point2d> pnts)
	{
		// Nerve safety data also goes only to the implant part. A group without an implant ignores
		// these calls and reports having no shape.
		if (m_Implant == null)
			return;
		m_Implant.addNerveSafetyAreaPoints (pnts);
	}

	/**
	 * 
	 * @see Implant2D#removeNerveSafetyShape()
	 */
	public void removeNerveSafetyShape()
	{
		if (m_Implant == null)
			return;
		m_Implant.removeNerveSafetyShape ();
	}

	/**
	 * 
	 * @see Implant2D#hasNerveSafetyShape()
	 */
	public boolean hasNerveSafetyShape()
	{
		if (m_Implant == null)
			return false;
		else
			return m_Implant.hasNerveSafetyShape ();
	}
}
