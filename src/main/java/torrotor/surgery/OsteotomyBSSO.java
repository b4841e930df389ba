/*
 * Plans and performs a two-sided mandible osteotomy in a Java 3D scene. initOsteotomy builds four
 * SurgeryPlane quads, a vertical and a split quad per side, seeds their geometry from the lower
 * molar and occlusion landmarks, and places twelve ControlPoints on their corners and shared
 * edges. The quads and the points all live in one OrderedGroup under a detachable BranchGroup.
 * After the user drags points, updatePlanes rebuilds each quad from its four control points.
 * doCuts turns the same points into voxel-space cutting planes that split the mandible into a
 * middle segment and left and right rami in seven cutData passes. resetOsteotomy tears the scene
 * graph down, so the next initOsteotomy starts over.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.RxProgressMonitor;

import torrotor.renderer.RendererPanelRT;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Uses the scene groups bg_ and og_, the selection list, the check box and the controllers
 * declared in Osteotomy; this class fills them for the two-sided case.
 */
public class OsteotomyBSSO extends Osteotomy {

	/**
	 * Right vertical quad, seeded in initRightSide; after init, updatePlanes rebuilds it from R2,
	 * R0, R3 and R1.
	 */
	private SurgeryPlane plane_R_vert_;

	/**
	 * Right split quad, 50 by 80 units; it shares the R2–R3 edge with plane_R_vert_, so moving
	 * either of those points reshapes both quads.
	 */
	private SurgeryPlane plane_R_split_;

	/**
	 * Left vertical quad, seeded in initLeftSide; after init, updatePlanes rebuilds it from L0,
	 * L2, L1 and L3.
	 */
	private SurgeryPlane plane_L_vert_;

	/**
	 * Left split quad, 50 by 80 units; it shares the L2–L3 edge with plane_L_vert_.
	 */
	private SurgeryPlane plane_L_split_;

	/**
	 * Right handles: R0 and R1 start on corners 1 and 3 of the seeded vertical quad. R2 and R3 lie
	 * where that quad's edge lines cross the split plane, and R4 and R5 are split-quad corners.
	 * All twelve handles stay null until initOsteotomy succeeds, yet updatePointSelection and
	 * updatePlanes dereference them.
	 */
	private ControlPoint control_R0_;
	private ControlPoint control_R1_;
	private ControlPoint control_R2_;
	private ControlPoint control_R3_;
	private ControlPoint control_R4_;
	private ControlPoint control_R5_;

	/**
	 * Left handles, laid out like the right ones except that L0 and L1 start on corners 0 and 2 of
	 * the seeded vertical quad.
	 */
	private ControlPoint control_L0_;
	private ControlPoint control_L1_;
	private ControlPoint control_L2_;
	private ControlPoint control_L3_;
	private ControlPoint control_L4_;
	private ControlPoint control_L5_;

	/**
	 * Set only after all seven landmarks had points and the control points were built; while it is
	 * false, each initOsteotomy call retries the landmark stage.
	 */
	private boolean initDone_ = false;

	public OsteotomyBSSO() {
		osteotomyName_ = "BSSO";
	}

	/**
	 * Clears initDone_ and disables checkBox_. If the groups exist, it empties both and drops
	 * them, so the next initOsteotomy creates fresh planes and control points instead of adding
	 * duplicates to the old group.
	 */
	@Override
	protected void resetOsteotomy() {
		initDone_ = false;
		checkBox_.setEnabled(false);

		updateOrientationVectors();

		if (bg_ != null) {
			og_.removeAllChildren();
			bg_.removeAllChildren();
			og_ = null;
			bg_ = null;
		}

	}

	/**
	 * Works in two guarded stages that may complete on different calls. The scene graph is built
	 * once while bg_ is null; the landmark-driven geometry is added only when every landmark has a
	 * point. Control points are appended after the four planes, so in the OrderedGroup they come
	 * after the planes in rendering order.
	 */
	public void initOsteotomy() {
		if (bg_ == null) {

			plane_R_vert_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_R_vert_.setName("BSSO - R vert");
			plane_R_split_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_R_split_.setName("BSSO - R split");

			plane_L_vert_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_L_vert_.setName("BSSO - L vert");
			plane_L_split_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_L_split_.setName("BSSO - L split");

			og_ = new OrderedGroup();
			// Child read, write and extend capabilities let the control points be added later and
			// all children be removed in resetOsteotomy after the group is live.
			og_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			og_.setCapability(Group.ALLOW_CHILDREN_READ);
			og_.setCapability(Group.ALLOW_CHILDREN_WRITE);

			og_.addChild(plane_R_vert_);
			og_.addChild(plane_R_split_);

			og_.addChild(plane_L_vert_);
			og_.addChild(plane_L_split_);

			bg_ = new BranchGroup();
			// ALLOW_DETACH lets bg_ be removed from a live scene graph.
			bg_.setCapability(BranchGroup.ALLOW_DETACH);
			bg_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			bg_.setCapability(Group.ALLOW_CHILDREN_READ);
			bg_.setCapability(Group.ALLOW_CHILDREN_WRITE);

			bg_.addChild(og_);
		}

		if (!initDone_) {
			AnatomicLandmark molar1_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.MOLAR1_LOWER_LEFT);
			AnatomicLandmark molar2_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.MOLAR2_LOWER_LEFT);
			AnatomicLandmark molar1_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.MOLAR1_LOWER_RIGHT);
			AnatomicLandmark molar2_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.MOLAR2_LOWER_RIGHT);

			AnatomicLandmark occL = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT);
			AnatomicLandmark occR = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
			AnatomicLandmark occF = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT);

			// If any of the seven points is missing, nothing is built and initDone_ stays false,
			// so no repaint is requested either.
			if (molar1_left.getPoint() != null && molar2_left.getPoint() != null && molar1_right.getPoint() != null
					&& molar2_right.getPoint() != null && occL.getPoint() != null && occR.getPoint() != null && occF.getPoint() != null) {

				// Every landmark is converted with the root segment as reference, so the seven
				// points share one frame before any geometry is derived from them.
				CBoneSegment rootSegment = surgeryContainer_.getRootSegment();

				Point3d molar1_left_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(molar1_left,
						rootSegment, true, false);
				Point3d molar2_left_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(molar2_left,
						rootSegment, true, false);
				Point3d molar1_right_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(
						molar1_right, rootSegment, true, false);
				Point3d molar2_right_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(
						molar2_right, rootSegment, true, false);
				Point3d occL_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL, rootSegment,
						true, false);
				Point3d occR_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR, rootSegment,
						true, false);
				Point3d occF_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF, rootSegment,
						true, false);

				// N is the unit normal of the occlusion plane through the left, front and right
				// occlusion points. Both sides later use occL as the point on that plane, which
				// also holds for the right side because occR lies in the same plane.
				Vector3f N = SurgeryMath.getPlaneNormal(new Vector3f(occL_InHeadOrientation), new Vector3f(occF_InHeadOrientation),
						new Vector3f(occR_InHeadOrientation));
				N.normalize();

				// left side
				initLeftSide(N, new Vector3f(occL_InHeadOrientation), molar1_left_InHeadOrientation, molar2_left_InHeadOrientation);

				initRightSide(N, new Vector3f(occL_InHeadOrientation), molar1_right_InHeadOrientation,
						molar2_right_InHeadOrientation);

				// updatePlanes reads all twelve control points, so it can run only after both side
				// initialisers have created them.
				updatePlanes();

				og_.addChild(control_R0_);
				og_.addChild(control_R1_);
				og_.addChild(control_R2_);
				og_.addChild(control_R3_);
				og_.addChild(control_R4_);
				og_.addChild(control_R5_);

				og_.addChild(control_L0_);
				og_.addChild(control_L1_);
				og_.addChild(control_L2_);
				og_.addChild(control_L3_);
				og_.addChild(control_L4_);
				og_.addChild(control_L5_);

				initDone_ = true;
			}
		}

		// Also runs when init had already finished on an earlier call, forcing Java 3D to refresh
		// the panel.
		if (initDone_) {
			rayTracingPanel_.m_NeedToUpdateJava3D = true;
			rayTracingPanel_.repaint();
		}
	}

	/**
	 * Seeds the left quads. Both molars are projected onto the occlusion plane, and an orthonormal
	 * basis is built from the molar direction with u3 = N, u2 = N × dir and u1 = u2 × N. The
	 * vertical quad is placed at the molar midpoint. The split quad gets a permuted, tilted copy
	 * of that basis and is shifted. The points where the vertical quad's two edge lines meet the
	 * split plane become L2 and L3.
	 */
	private void initLeftSide(Vector3f N, Vector3f pointOnOcclusionPlane, Point3d molar1, Point3d molar2) {
		Vector3f projected_molar1 = SurgeryMath.projectPointOnPlane(N, pointOnOcclusionPlane, new Vector3f(molar1));
		Vector3f projected_molar2 = SurgeryMath.projectPointOnPlane(N, pointOnOcclusionPlane, new Vector3f(molar2));

		Vector3d m1 = new Vector3d(projected_molar1);
		Vector3d m2 = new Vector3d(projected_molar2);
		Vector3d dir = new Vector3d(m2);
		dir.sub(m1);
		dir.scale(0.5);
		// offset is half the projected molar distance. For example, molars 10 units apart give 5,
		// so m1 + 5·u1 is the midpoint when u1 points from m1 to m2.
		double offset = dir.length();

		Vector3d u1_temp = new Vector3d(m2);
		u1_temp.sub(m1);
		u1_temp.normalize();

		Vector3d u3 = new Vector3d(N);
		Vector3d u2 = new Vector3d();
		u2.cross(u3, u1_temp);
		u2.normalize();

		Vector3d u1 = new Vector3d();
		// Rebuilding u1 from u2 and N makes it exactly perpendicular to N, even if the molar
		// direction keeps a small component along the normal.
		u1.cross(u2, u3);
		u1.normalize();

		// The negative angle between the raw molar direction and u1. It is passed to updateCoords
		// for the vertical quad and, negated, to the rotX that tilts the split basis.
		double angle = -u1_temp.angle(u1);

		plane_L_vert_.setBase(u1, u2, u3);
		plane_L_vert_.setRotationCenter(25, 5);
		Vector3d origo = new Vector3d(m1);
		dir = new Vector3d(u1);
		dir.scale(offset);
		origo.add(dir);

		Vector3d[] corners = plane_L_vert_.updateCoords(origo, angle, 0, false);

		// The split basis reuses the vertical axes shifted by one place (u2, u3, u1), so its third
		// axis starts as the vertical quad's first.
		Vector3d u1_ramus = new Vector3d(u2);
		Vector3d u2_ramus = new Vector3d(u3);
		Vector3d u3_ramus = new Vector3d(u1);

		Matrix4d rot = new Matrix4d();
		rot.setIdentity();

		// rotX turns about the fixed x axis, not about a basis vector, and only u3_ramus and
		// u2_ramus are rotated; u1_ramus stays equal to u2.
		rot.rotX(-angle);
		rot.transform(u3_ramus);

		rot.transform(u2_ramus);

		plane_L_split_.setBase(u1_ramus, u2_ramus, u3_ramus);

		plane_L_split_.setPlaneSize(50.0, 80.0);
		plane_L_split_.setRotationCenter(25, 65);

		// Split origin: the molar midpoint, then 20 units against u2_ramus and 5 units against
		// u1_ramus. The right side adds +5 instead, mirroring this shift.
		Vector3d origo_ramus = new Vector3d(m1);
		dir = new Vector3d(u1);
		dir.scale(offset);
		origo_ramus.add(dir);

		dir = new Vector3d(u2_ramus);
		dir.scale(-20);
		origo_ramus.add(dir);

		dir = new Vector3d(u1_ramus);
		dir.scale(-5);
		origo_ramus.add(dir);

		Vector3d[] corners_ramus = plane_L_split_.updateCoords(origo_ramus, 0, 0, false);

		// calculate cutting lines
		Vector3f planeNormal = SurgeryMath.getPlaneNormal(new Point3d(corners_ramus[0]), new Point3d(corners_ramus[1]), new Point3d(
				corners_ramus[2]));

		// The split normal comes from three of its corners. The vertical quad's line through
		// corners 0 and 1 meets that plane at pUpper, and the line through corners 2 and 3 meets
		// it at pLower. These two points become the edge that both left quads share in
		// updatePlanes.
		Vector3f line = new Vector3f(corners[0]);
		line.sub(new Vector3f(corners[1]));
		line.normalize();
		Point3d pUpper = SurgeryMath.getIntersectioOfPlaneAndLine(planeNormal, new Vector3f(corners_ramus[0]), line, new Vector3f(
				corners[0]));

		line = new Vector3f(corners[2]);
		line.sub(new Vector3f(corners[3]));
		line.normalize();
		Point3d pLower = SurgeryMath.getIntersectioOfPlaneAndLine(planeNormal, new Vector3f(corners_ramus[0]), line, new Vector3f(
				corners[2]));

		// The left side keeps corners 0 and 2 as the free ends of its vertical quad, whereas the
		// right side uses corners 1 and 3. Each vertical quad therefore spans from one end of its
		// seed quad to the split plane.
		control_L0_ = new ControlPoint(this, corners[0]);
		control_L1_ = new ControlPoint(this, corners[2]);
		control_L2_ = new ControlPoint(this, new Vector3d(pUpper));
		control_L3_ = new ControlPoint(this, new Vector3d(pLower));
		control_L4_ = new ControlPoint(this, corners_ramus[1]);
		control_L5_ = new ControlPoint(this, corners_ramus[0]);

	}

	/**
	 * Same construction as initLeftSide, applied to the right molars. It differs only in the +5
	 * shift along u1_ramus and in which seed corners become R0 and R1.
	 */
	private void initRightSide(Vector3f N, Vector3f pointOnOcclusionPlane, Point3d molar1, Point3d molar2) {
		Vector3f projected_molar1 = SurgeryMath.projectPointOnPlane(N, pointOnOcclusionPlane, new Vector3f(molar1));
		Vector3f projected_molar2 = SurgeryMath.projectPointOnPlane(N, pointOnOcclusionPlane, new Vector3f(molar2));

		Vector3d m1 = new Vector3d(projected_molar1);
		Vector3d m2 = new Vector3d(projected_molar2);
		Vector3d dir = new Vector3d(m2);
		dir.sub(m1);
		dir.scale(0.5);
		double offset = dir.length();

		Vector3d u1_temp = new Vector3d(m2);
		u1_temp.sub(m1);
		u1_temp.normalize();

		Vector3d u3 = new Vector3d(N);
		Vector3d u2 = new Vector3d();
		u2.cross(u3, u1_temp);
		u2.normalize();

		Vector3d u1 = new Vector3d();
		u1.cross(u2, u3);
		u1.normalize();

		double angle = -u1_temp.angle(u1);

		plane_R_vert_.setBase(u1, u2, u3);
		plane_R_vert_.setRotationCenter(25, 5);
		Vector3d origo = new Vector3d(m1);
		dir = new Vector3d(u1);
		dir.scale(offset);
		origo.add(dir);

		Vector3d[] corners = plane_R_vert_.updateCoords(origo, angle, 0, false);

		Vector3d u1_ramus = new Vector3d(u2);
		Vector3d u2_ramus = new Vector3d(u3);
		Vector3d u3_ramus = new Vector3d(u1);

		Matrix4d rot = new Matrix4d();
		rot.setIdentity();

		rot.rotX(-angle);
		rot.transform(u3_ramus);

		rot.transform(u2_ramus);

		plane_R_split_.setBase(u1_ramus, u2_ramus, u3_ramus);

		plane_R_split_.setPlaneSize(50.0, 80.0);
		plane_R_split_.setRotationCenter(25, 65);

		Vector3d origo_ramus = new Vector3d(m1);
		dir = new Vector3d(u1);
		dir.scale(offset);
		origo_ramus.add(dir);

		dir = new Vector3d(u2_ramus);
		dir.scale(-20);
		origo_ramus.add(dir);

		dir = new Vector3d(u1_ramus);
		// Positive here, negative on the left, so the two split quads are offset in opposite
		// directions along their first axes.
		dir.scale(5);
		origo_ramus.add(dir);

		Vector3d[] corners_ramus = plane_R_split_.updateCoords(origo_ramus, 0, 0, false);

		// calculate cutting lines
		Vector3f planeNormal = SurgeryMath.getPlaneNormal(new Point3d(corners_ramus[0]), new Point3d(corners_ramus[1]), new Point3d(
				corners_ramus[2]));

		Vector3f line = new Vector3f(corners[0]);
		line.sub(new Vector3f(corners[1]));
		line.normalize();
		Point3d pUpper = SurgeryMath.getIntersectioOfPlaneAndLine(planeNormal, new Vector3f(corners_ramus[0]), line, new Vector3f(
				corners[0]));

		line = new Vector3f(corners[2]);
		line.sub(new Vector3f(corners[3]));
		line.normalize();
		Point3d pLower = SurgeryMath.getIntersectioOfPlaneAndLine(planeNormal, new Vector3f(corners_ramus[0]), line, new Vector3f(
				corners[2]));

		// Corners 1 and 3, the ends of the seed edges opposite to the ones the left side keeps.
		control_R0_ = new ControlPoint(this, corners[1]);
		control_R1_ = new ControlPoint(this, corners[3]);
		control_R2_ = new ControlPoint(this, new Vector3d(pUpper));
		control_R3_ = new ControlPoint(this, new Vector3d(pLower));
		control_R4_ = new ControlPoint(this, corners_ramus[1]);
		control_R5_ = new ControlPoint(this, corners_ramus[0]);
	}

	/**
	 * Rebuilds the selection from scratch: every point is deselected and the list is cleared, then
	 * the clicked point's group is set to value. With Alt, R0 and R1 (or L0 and L1), the two free
	 * corners of a vertical quad, move together. Without Alt, each free corner pairs with the
	 * intersection point on its own edge line (R0 with R2, R1 with R3, and likewise on the left),
	 * while points 4 and 5 select alone. With value false, every point ends deselected and the
	 * list empty.
	 */
	@Override
	protected void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown) {
		ControlPoint p = null;
		selectedControlPoints_.clear();

		control_R0_.setSelected(false);
		control_R1_.setSelected(false);
		control_R2_.setSelected(false);
		control_R3_.setSelected(false);
		control_R4_.setSelected(false);
		control_R5_.setSelected(false);

		control_L0_.setSelected(false);
		control_L1_.setSelected(false);
		control_L2_.setSelected(false);
		control_L3_.setSelected(false);
		control_L4_.setSelected(false);
		control_L5_.setSelected(false);

		// With Alt held, clicking any of points 2 to 5 selects nothing.
		if (isAltDown) {
			if (selectedPoint.equals(control_R0_) || selectedPoint.equals(control_R1_)) {
				p = control_R0_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				p = control_R1_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}

			if (selectedPoint.equals(control_L0_) || selectedPoint.equals(control_L1_)) {
				p = control_L0_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				p = control_L1_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
		} else {
			if (selectedPoint.equals(control_R0_) || selectedPoint.equals(control_R2_)) {
				p = control_R0_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				p = control_R2_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
			if (selectedPoint.equals(control_R3_) || selectedPoint.equals(control_R1_)) {
				p = control_R3_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				p = control_R1_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}

			if (selectedPoint.equals(control_L0_) || selectedPoint.equals(control_L2_)) {
				p = control_L0_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				p = control_L2_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
			if (selectedPoint.equals(control_L3_) || selectedPoint.equals(control_L1_)) {
				p = control_L3_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				p = control_L1_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}

			if (selectedPoint.equals(control_R4_)) {
				p = control_R4_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
			if (selectedPoint.equals(control_R5_)) {
				p = control_R5_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
			if (selectedPoint.equals(control_L4_)) {
				p = control_L4_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
			if (selectedPoint.equals(control_L5_)) {
				p = control_L5_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
		}
	}

	/**
	 * Rebuilds each quad from four control points. On each side, the vertical and split quads both
	 * include points 2 and 3 (the split quad in order 5, 4, 3, 2), so the shared cut edge stays
	 * joined whichever quad is edited. The control points must already exist from initOsteotomy.
	 */
	@Override
	protected void updatePlanes() {
		plane_L_vert_.updateCoords(control_L0_.getControlPoint(), control_L2_.getControlPoint(), control_L1_.getControlPoint(),
				control_L3_.getControlPoint());
		plane_L_split_.updateCoords(control_L5_.getControlPoint(), control_L4_.getControlPoint(), control_L3_.getControlPoint(),
				control_L2_.getControlPoint());

		plane_R_vert_.updateCoords(control_R2_.getControlPoint(), control_R0_.getControlPoint(), control_R3_.getControlPoint(),
				control_R1_.getControlPoint());
		plane_R_split_.updateCoords(control_R5_.getControlPoint(), control_R4_.getControlPoint(), control_R3_.getControlPoint(),
				control_R2_.getControlPoint());
	}

	/**
	 * Tests the root landmark against two triangles of each quad, (0,3,2) and (0,1,3). It returns
	 * the smallest distance, or 10000 when no call gave a distance below that. A result of -1 is
	 * skipped. The comparison is strict, so on a tie the quad tested first wins, in the order left
	 * vertical, right vertical, left split, right split.
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root) {
		double minDist = 10000.0;
		double d;

		boolean isSelected = root.getCAnnotation().isSelected();
		int[] selectedIndices1 = null;
		int[] selectedIndices2 = null;
		SurgeryPlane selectedPlane = null;

		d = getDistance(plane_L_vert_.getCorners()[0], plane_L_vert_.getCorners()[3], plane_L_vert_.getCorners()[2], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				// Only when the landmark's annotation is selected is the closest quad remembered
				// for tinting. The vertical-quad branches record both triangles, while the
				// split-quad branches record only the triangle just tested.
				if (isSelected) {
					selectedIndices1 = plane_L_vert_.getTriangleIndices(0, 3, 2);
					selectedIndices2 = plane_L_vert_.getTriangleIndices(0, 1, 3);
					selectedPlane = plane_L_vert_;
				}
			}
		}

		d = getDistance(plane_L_vert_.getCorners()[0], plane_L_vert_.getCorners()[1], plane_L_vert_.getCorners()[3], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices1 = plane_L_vert_.getTriangleIndices(0, 3, 2);
					selectedIndices2 = plane_L_vert_.getTriangleIndices(0, 1, 3);
					selectedPlane = plane_L_vert_;
				}
			}
		}

		d = getDistance(plane_R_vert_.getCorners()[0], plane_R_vert_.getCorners()[3], plane_R_vert_.getCorners()[2], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices1 = plane_R_vert_.getTriangleIndices(0, 3, 2);
					selectedIndices2 = plane_R_vert_.getTriangleIndices(0, 1, 3);
					selectedPlane = plane_R_vert_;
				}
			}
		}

		d = getDistance(plane_R_vert_.getCorners()[0], plane_R_vert_.getCorners()[1], plane_R_vert_.getCorners()[3], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices1 = plane_R_vert_.getTriangleIndices(0, 3, 2);
					selectedIndices2 = plane_R_vert_.getTriangleIndices(0, 1, 3);
					selectedPlane = plane_R_vert_;
				}
			}
		}

		d = getDistance(plane_L_split_.getCorners()[0], plane_L_split_.getCorners()[3], plane_L_split_.getCorners()[2], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices1 = plane_L_split_.getTriangleIndices(0, 3, 2);
					selectedPlane = plane_L_split_;
				}
			}
		}

		d = getDistance(plane_L_split_.getCorners()[0], plane_L_split_.getCorners()[1], plane_L_split_.getCorners()[3], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices1 = plane_L_split_.getTriangleIndices(0, 1, 3);
					selectedPlane = plane_L_split_;
				}
			}
		}

		d = getDistance(plane_R_split_.getCorners()[0], plane_R_split_.getCorners()[3], plane_R_split_.getCorners()[2], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices1 = plane_R_split_.getTriangleIndices(0, 3, 2);
					selectedPlane = plane_R_split_;
				}
			}
		}

		d = getDistance(plane_R_split_.getCorners()[0], plane_R_split_.getCorners()[1], plane_R_split_.getCorners()[3], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices1 = plane_R_split_.getTriangleIndices(0, 1, 3);
					selectedPlane = plane_R_split_;
				}
			}
		}

		// Tinting needs a distance found and a plane chosen; with isSelected false nothing was
		// recorded, so nothing is coloured.
		if (isSelected && minDist != 10000.0 && selectedPlane != null) {
			if (selectedIndices1 != null) {
				selectedPlane.setTriangleColor(selectedIndices1, Color.GREEN);
			}
			if (selectedIndices2 != null) {
				selectedPlane.setTriangleColor(selectedIndices2, Color.GREEN);
			}
		}

		return minDist;
	}

	/**
	 * Sets all four quads to red. The null checks allow a call before initOsteotomy has created
	 * the planes.
	 */
	public void resetPlaneColors() {
		if (plane_R_vert_ != null)
			plane_R_vert_.setColor(Color.RED);
		if (plane_R_split_ != null)
			plane_R_split_.setColor(Color.RED);

		if (plane_L_vert_ != null)
			plane_L_vert_.setColor(Color.RED);
		if (plane_L_split_ != null)
			plane_L_split_.setColor(Color.RED);
	}

	/**
	 * Cuts the mandible in seven cutData passes, using the control points converted into the
	 * mandible's voxel space and a plane through the anterior nasal spine with a normal along ±x.
	 * Each pass adds planes to a segment and cuts it. After the first pass, every piece at index 0
	 * is moved into mandible_mid and merged with joinSubSegments, except the left ramus in the
	 * third pass. progress is a local copy, so the caller sees the increments only through pm.
	 */
	public CBoneSegment doCuts(CBoneSegment mandible, ArrayList<CBoneSegment> resultSegments,
			ArrayList<CBoneSegment> selectedSegments, RendererPanelRT rendererPanelRT,
			TreeTransferHandler treeTransferHandler, RxProgressMonitor pm, int progress, int progress_step) {
		
		if (pm != null) 
			pm.setNote("BSSO in progress"); 

		// segmentit ovat maailmakoordinaattiavaruudessa!
		// local voxelkoordinaatteihin siirtyminen
		Vector3d r0 = getWorldPointAsVoxelPoint(mandible, control_R0_.getControlPoint());
		Vector3d r1 = getWorldPointAsVoxelPoint(mandible, control_R1_.getControlPoint());
		Vector3d r2 = getWorldPointAsVoxelPoint(mandible, control_R2_.getControlPoint());
		Vector3d r3 = getWorldPointAsVoxelPoint(mandible, control_R3_.getControlPoint());
		Vector3d r4 = getWorldPointAsVoxelPoint(mandible, control_R4_.getControlPoint());
		Vector3d r5 = getWorldPointAsVoxelPoint(mandible, control_R5_.getControlPoint());

		Vector3d l0 = getWorldPointAsVoxelPoint(mandible, control_L0_.getControlPoint());
		Vector3d l1 = getWorldPointAsVoxelPoint(mandible, control_L1_.getControlPoint());
		Vector3d l2 = getWorldPointAsVoxelPoint(mandible, control_L2_.getControlPoint());
		Vector3d l3 = getWorldPointAsVoxelPoint(mandible, control_L3_.getControlPoint());
		Vector3d l4 = getWorldPointAsVoxelPoint(mandible, control_L4_.getControlPoint());
		Vector3d l5 = getWorldPointAsVoxelPoint(mandible, control_L5_.getControlPoint());

		ArrayList<CBoneSegment> tempSegments = new ArrayList<CBoneSegment>();

		// first cut
		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		CBoneSegment ansOwner = surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(ans);
		// ANS is taken in head orientation relative to its own owner segment, then mapped into
		// mandible voxel space like the control points.
		Point3d ansInHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(ans, ansOwner, true, false);

		Vector3d ansAsVoxelPoint = getWorldPointAsVoxelPoint(mandible, new Vector3d(ansInHeadOrientation));

		// First pass: the right vertical plane (r1, r0, r2) together with the +x plane at ANS.
		// Index 0 of the result becomes mandible_mid (type 8), and index 1 is the remainder that
		// still holds both rami.
		SurgeryOperators.Plane3D plane = getPlane(r1, r0, r2);
		mandible.addPlane(plane);

		plane = new SurgeryOperators.Plane3D(new Vector3d(1.0, 0.0, 0.0), ansAsVoxelPoint);
		mandible.addPlane(plane);

		tempSegments = cutData(mandible, rendererPanelRT, false);
        if (pm != null) 
        {
        	progress += progress_step; 
        	pm.setProgress(progress); 
        }		
		CBoneSegment mandible_mid = tempSegments.get(0);
		mandible_mid.setType(8);

		CBoneSegment sourceSegment = tempSegments.get(1);

		// Second pass on the remainder: the left vertical plane together with the −x plane at ANS;
		// the piece cut off is merged into mandible_mid.
		plane = getPlane(l2, l0, l1);
		sourceSegment.addPlane(plane);
		plane = new SurgeryOperators.Plane3D(new Vector3d(-1.0, 0.0, 0.0), ansAsVoxelPoint);
		sourceSegment.addPlane(plane);
		tempSegments = cutData(sourceSegment, rendererPanelRT, false);
        if (pm != null) 
        {
        	progress += progress_step; 
        	pm.setProgress(progress); 
        }

		// lisää 1.osa mandible_mid lapseksi
		changeSegmentParent(tempSegments.get(0), mandible_mid, treeTransferHandler);
		joinSubSegments(mandible_mid);

		// split the remaining part into left and right ramus
		plane = new SurgeryOperators.Plane3D(new Vector3d(-1.0, 0.0, 0.0), ansAsVoxelPoint);
		// Third pass uses only the −x plane at ANS to split the remainder. The cut-off piece is
		// the left ramus (type 12), and what stays in sourceSegment is the right ramus (type 15);
		// both are reparented under the original mandible.
		sourceSegment.addPlane(plane);
		tempSegments = cutData(sourceSegment, rendererPanelRT, false);
        if (pm != null) 
        {
        	progress += progress_step; 
        	pm.setProgress(progress); 
        }

		// left ramus
		CBoneSegment ramus_left = tempSegments.get(0);
		CBoneSegment ramus_right = sourceSegment;
		ramus_left.setType(12);
		ramus_right.setType(15);
		changeSegmentParent(ramus_left, mandible, treeTransferHandler);
		changeSegmentParent(ramus_right, mandible, treeTransferHandler);
		// --------------------------------------------------------------------------------------

		// muu osa 2. osasta
		// ensin 1. taso
		plane = getPlane(l2, l5, l4);
		// The plane through l2, l5 and l4 is the left split plane. Its normal N is kept so that l5
		// + N gives a point off that plane, which yields a plane containing the l2–l5 edge and the
		// direction N.
		ramus_left.addPlane(plane);

		// 2. taso
		Vector3d N = plane.getNormal();
		plane = getPlane(l2, l0, l4);
		// The left vertical plane through l2, l0 and l4 is the second of the three planes that go
		// into this single cutData pass.
		ramus_left.addPlane(plane);

		// 3. taso 2 pistettä + 1.tason normaali
		Vector3d add_N_to_l5 = new Vector3d(l5);
		add_N_to_l5.add(N);
		plane = getPlane(l2, l5, add_N_to_l5);
		ramus_left.addPlane(plane);

		tempSegments = cutData(ramus_left, rendererPanelRT, false);
        if (pm != null) 
        {
        	progress += progress_step; 
        	pm.setProgress(progress); 
        }

		// added part back to 2nd part of mandible
		changeSegmentParent(tempSegments.get(0), mandible_mid, treeTransferHandler);
		joinSubSegments(mandible_mid);

		// muu osa 3. osasta
		// ensin 1. taso
		plane = getPlane(l2, l3, l5);
		// Second left pass: the first plane now runs through l2, l3 and l5, and the edge plane
		// lists l5 before l2. The cut piece again joins mandible_mid, and ramus_left is what later
		// goes into resultSegments.
		ramus_left.addPlane(plane);

		// 2. taso
		plane = getPlane(l2, l0, l4);
		ramus_left.addPlane(plane);

		// 3. taso 2 pistettä + 1.tason normaali
		plane = getPlane(l5, l2, add_N_to_l5);
		ramus_left.addPlane(plane);

		tempSegments = cutData(ramus_left, rendererPanelRT, false);
        if (pm != null) 
        {
        	progress += progress_step; 
        	pm.setProgress(progress); 
        }

		// added part back to 2nd part of mandible
		changeSegmentParent(tempSegments.get(0), mandible_mid, treeTransferHandler);
		joinSubSegments(mandible_mid);

		// ----------------------------------------------------------------------------------------
		// muu osa 2. osasta
		// ensin 1. taso
		plane = getPlane(r2, r4, r5);
		// The right side repeats the two left passes with the r points, but each getPlane call
		// takes its points in a different order from the left (r2, r4, r5 against l2, l5, l4).
		ramus_right.addPlane(plane);

		// 2. taso
		N = plane.getNormal();
		plane = getPlane(r2, r4, r0);
		ramus_right.addPlane(plane);

		// 3. taso 2 pistettä + 1.tason normaali
		Vector3d add_N_to_r5 = new Vector3d(r5);
		add_N_to_r5.add(N);
		plane = getPlane(r5, r2, add_N_to_r5);
		ramus_right.addPlane(plane);

		tempSegments = cutData(ramus_right, rendererPanelRT, false);
        if (pm != null) 
        {
        	progress += progress_step; 
        	pm.setProgress(progress); 
        }

		// added part back to 2nd part of mandible
		changeSegmentParent(tempSegments.get(0), mandible_mid, treeTransferHandler);
		joinSubSegments(mandible_mid);

		// muu osa 3. osasta
		// ensin 1. taso
		plane = getPlane(r3, r2, r5);
		// Second right pass: r3 takes the place of r4 in the first plane, and the edge plane lists
		// r2 before r5.
		ramus_right.addPlane(plane);

		// 2. taso
		plane = getPlane(r2, r4, r0);
		ramus_right.addPlane(plane);

		// 3. taso 2 pistettä + 1.tason normaali
		plane = getPlane(r2, r5, add_N_to_r5);
		ramus_right.addPlane(plane);

		tempSegments = cutData(ramus_right, rendererPanelRT, false);
        if (pm != null) 
        {
        	progress += progress_step; 
        	pm.setProgress(progress); 
        }

		// added part back to 2nd part of mandible
		changeSegmentParent(tempSegments.get(0), mandible_mid, treeTransferHandler);
		joinSubSegments(mandible_mid);

		// Move anatomical landmarks to the segments they belong to
		//
		// mandible_mid:
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.B, mandible_mid);
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.POGONION, mandible_mid);
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR1_LOWER_LEFT, mandible_mid);
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR1_LOWER_RIGHT, mandible_mid);
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR2_LOWER_LEFT, mandible_mid);
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR2_LOWER_RIGHT, mandible_mid);

		// ramus_left:
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.LEFT_CONDYLION, ramus_left);

		// ramus_right:
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.RIGHT_CONDYLION, ramus_right);

		// Only the two rami go into resultSegments; mandible_mid reaches the caller as the return
		// value.
		resultSegments.add(ramus_left);
		resultSegments.add(ramus_right);
		return mandible_mid;

	}

	/**
	 * Seven matches the number of cutData calls in doCuts, each of which advances progress by
	 * progress_step.
	 */
	@Override
	protected int getNumberOfCuts() {
		return 7; // BSSO 7 cuts
	}

}
