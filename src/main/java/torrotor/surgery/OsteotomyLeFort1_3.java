package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.RxProgressMonitor;

import torrotor.renderer.RendererPanelRT;

import sellemex.spline.SplineFactory;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Class for Le Fort 1 osteotomy in three pieces. Le Fort 1 -cut basically cuts base of
 * maxilla from screenwise right to screen wise left. The cut maxilla is then split
 * into left, middle and right pieces with vertical planes.
 * 
 */
public class OsteotomyLeFort1_3 extends Osteotomy {
	private SurgeryPlane plane_R_vert_, plane_L_vert_, plane_R_front_, plane_R_back_, plane_L_front_, plane_L_back_, plane_depth_, plane_middle_;

	private ControlPoint control_R0_, control_R1_, control_R2_, control_R3_, control_R5_, control_R6_, control_R_vertFront_upper_,
			control_R_vertFront_lower_, control_R_vertBack_upper_, control_R_vertBack_lower_;
	private ControlPoint control_L0_, control_L1_, control_L2_, control_L3_, control_L5_, control_L6_, control_L_vertFront_upper_,
			control_L_vertFront_lower_, control_L_vertBack_upper_, control_L_vertBack_lower_;
	private ControlPoint control_LR_;

	/**
	 * Guards initOsteotomy so control points are created only once per reset. resetOsteotomy
	 * clears it.
	 */
	boolean initDone_ = false;
	private double[] spline_;
	private int centerIndex_;
	/**
	 * The sign is meaningful. updateBase walks toward higher spline indices for non-negative
	 * offsets and toward lower ones for negative offsets.
	 */
	private double offset_L_vert_ = 20.0; // (Left) distance of vertical line from occlusion region center in mm
	private double offset_R_vert_ = -20.0; // (Right) distance of vertical line from occlusion region center in mm

	/**
	 * Constructor for OsteotomyLeFort1_3.
	 */
	public OsteotomyLeFort1_3() {
		super();
		osteotomyName_ = "Le Fort 1 - 3 piece";
	}

	/**
	 * Resets the osteotomy data.
	 */
	@Override
	protected void resetOsteotomy() {
		initDone_ = false;
		checkBox_.setEnabled(false);

		// Detaches and drops the scene groups so the next initOsteotomy rebuilds all planes from
		// scratch. The control points are recreated there too, because initDone_ is now false.
		updateOrientationVectors();
		if (bg_ != null) {
			og_.removeAllChildren();
			bg_.removeAllChildren();
			og_ = null;
			bg_ = null;
		}
	}

	/**
	 * Initializes the osteotomy. Initialization is done when ANS and the left,
	 * right and front occlusion points are set.
	 */
	public void initOsteotomy() {
		if (bg_ == null) {
			plane_R_vert_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_R_vert_.setPlaneSize(40.0, 40.0);
			plane_R_vert_.setRotationCenter(10.0, 0);
			plane_R_vert_.setName("Le Fort 1 - R vert");

			plane_R_front_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_R_front_.setName("Le Fort 1 - R front");
			plane_R_back_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_R_back_.setName("Le Fort 1 - R back");

			plane_L_vert_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_L_vert_.setPlaneSize(40.0, 40.0);
			plane_L_vert_.setRotationCenter(10.0, 0.0);
			plane_L_vert_.setName("Le Fort 1 - L vert");
			plane_L_front_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_L_front_.setName("Le Fort 1 - L front");
			plane_L_back_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_L_back_.setName("Le Fort 1 - L back");

			plane_depth_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_depth_.setName("Le Fort 1 - depth");

			plane_middle_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_middle_.setName("Le Fort 1 - middle");

			// OrderedGroup renders its children in insertion order, so planes are drawn before the
			// control points added in initOsteotomy.
			og_ = new OrderedGroup();
			og_.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
			og_.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
			og_.addChild(plane_R_vert_);
			og_.addChild(plane_R_front_);
			og_.addChild(plane_R_back_);
			og_.addChild(plane_L_vert_);
			og_.addChild(plane_L_front_);
			og_.addChild(plane_L_back_);
			og_.addChild(plane_depth_);
			og_.addChild(plane_middle_);
			bg_ = new BranchGroup();
			// These capabilities let the group be detached and its children read, extended and
			// replaced after it is live. Without them Java 3D throws on later scene changes.
			bg_.setCapability(BranchGroup.ALLOW_DETACH);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg_.addChild(og_);
		}

		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		AnatomicLandmark occL = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT);
		AnatomicLandmark occR = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
		AnatomicLandmark occF = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT);

		// All four landmarks must already be placed. Until then the call only builds the empty
		// plane group, and later calls retry.
		if (ans.getPoint() != null && occL.getPoint() != null && occR.getPoint() != null && occF.getPoint() != null && !initDone_) {
			double width = 40.0;
			double depth = 25.0;

			// ANS in the center of root segment
			CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
			Point3d ansInHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(ans, rootSegment, true, false);

			// Find R, L coords
			Vector3d r0 = new Vector3d(ansInHeadOrientation);
			// Worked offsets from ANS: R0 = +5 x, +5 z. R3 = +45 x, +25 y, −10 z. R5 = +45 x, +50
			// y, −10 z. R6 = R5 − 30 z. The L points mirror these with the x offsets negated.
			Vector3d dx = new Vector3d(xDir_);
			Vector3d dz = new Vector3d(zDir_);
			dz.scale(5);
			dx.scale(5); // Default for right is 5 mm to right
			r0.add(dz);
			r0.add(dx);

			Vector3d r2 = new Vector3d(r0);
			Vector3d dy = new Vector3d(yDir_);
			dy.scale(depth);
			r2.add(dy);
			dz = new Vector3d(zDir_);
			dz.scale(-5);
			r2.add(dz);

			Vector3d r3 = new Vector3d(r2);
			dx = new Vector3d(xDir_);
			dx.scale(width);
			r3.add(dx);

			Vector3d r1 = new Vector3d(r0);
			r1.add(dx);
			dz = new Vector3d(zDir_);
			dz.scale(-10);

			r3.add(dz);
			r1.add(dz);

			control_R0_ = new ControlPoint(this, r0);
			// R1 starts on R0 and R2 on R3, and neither is added to og_. They follow their partner
			// only because updatePointSelection always selects each pair together.
			control_R1_ = new ControlPoint(this, r0);
			control_R3_ = new ControlPoint(this, r3);
			Vector3d r5 = new Vector3d(control_R3_.getControlPoint());
			dy = new Vector3d(yDir_);
			dy.scale(25);
			r5.add(dy);

			control_R5_ = new ControlPoint(this, r5);
			control_R2_ = new ControlPoint(this, r3);

			// L coords
			Vector3d l0 = new Vector3d(ansInHeadOrientation);
			dx = new Vector3d(xDir_);
			dz = new Vector3d(zDir_);
			dz.scale(5);
			dx.scale(-5); // Default is -5 mm to left
			l0.add(dz);
			l0.add(dx);

			Vector3d l2 = new Vector3d(l0);
			dy = new Vector3d(yDir_);
			dy.scale(depth);
			l2.add(dy);
			dz = new Vector3d(zDir_);
			dz.scale(-5);
			l2.add(dz);

			Vector3d l3 = new Vector3d(l2);
			dx = new Vector3d(xDir_);
			dx.scale(-width);
			l3.add(dx);

			Vector3d l1 = new Vector3d(l0);
			l1.add(dx);
			dz = new Vector3d(zDir_);
			dz.scale(-10);

			l3.add(dz);
			l1.add(dz);

			control_L0_ = new ControlPoint(this, l0);
			control_L1_ = new ControlPoint(this, l0);
			control_L3_ = new ControlPoint(this, l3);
			Vector3d l5 = new Vector3d(control_L3_.getControlPoint());
			dy = new Vector3d(yDir_);
			dy.scale(25);
			l5.add(dy);

			control_L5_ = new ControlPoint(this, l5);
			control_L2_ = new ControlPoint(this, l3);

			// control_LR_ is the midpoint of L5 and R5. updatePlanes keeps it there whenever
			// either point is dragged.
			Vector3d dir = new Vector3d(control_L5_.getControlPoint());
			dir.sub(control_R5_.getControlPoint());
			dir.scale(0.5);
			Vector3d r4 = new Vector3d(control_R5_.getControlPoint());
			r4.add(dir);

			control_LR_ = new ControlPoint(this, r4);

			Vector3d controlPointLowR = new Vector3d(control_R5_.getControlPoint());
			Vector3d controlPointLowL = new Vector3d(control_L5_.getControlPoint());
			dz = new Vector3d(zDir_);
			dz.scale(-30);
			controlPointLowR.add(dz);
			controlPointLowL.add(dz);
			control_R6_ = new ControlPoint(this, controlPointLowR);
			control_L6_ = new ControlPoint(this, controlPointLowL);

			// Must run before updatePlanes and before the vertical control points are added to
			// og_, because it creates those control points.
			initVerticalPlanes(occL, occF, occR);

			updatePlanes();

			og_.addChild(control_R0_);
			og_.addChild(control_R3_);
			og_.addChild(control_R5_);
			og_.addChild(control_R6_);

			og_.addChild(control_L0_);
			og_.addChild(control_L3_);
			og_.addChild(control_L5_);
			og_.addChild(control_L6_);

			// Vertical lines control points
			og_.addChild(control_R_vertFront_upper_);
			og_.addChild(control_R_vertFront_lower_);
			og_.addChild(control_R_vertBack_upper_);
			og_.addChild(control_R_vertBack_lower_);

			og_.addChild(control_L_vertFront_upper_);
			og_.addChild(control_L_vertFront_lower_);
			og_.addChild(control_L_vertBack_upper_);
			og_.addChild(control_L_vertBack_lower_);

			initDone_ = true;
		}

		// Sets the Java 3D update flag so the renderer picks up the changed scene graph on the
		// next repaint.
		if (initDone_) {
			rayTracingPanel_.m_NeedToUpdateJava3D = true;
			rayTracingPanel_.repaint();
		}
	}

	/**
	 * Initializes the vertical planes that cut upper canine parts.
	 * 
	 * @param occL
	 *            Left occlusion point
	 * @param occF
	 *            Front occlusion point
	 * @param occR
	 *            Right occlusion point
	 */
	private void initVerticalPlanes(AnatomicLandmark occL, AnatomicLandmark occF, AnatomicLandmark occR) {
		// Need to note that xDir is point leftward.
		Point3d occL_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL,
				surgeryContainer_.getRootSegment(), true, false);
		Point3d occR_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR,
				surgeryContainer_.getRootSegment(), true, false);
		Point3d occF_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF,
				surgeryContainer_.getRootSegment(), true, false);

		// The order F, L, R fixes the sign of the normal. Swapping any two arguments flips it and
		// changes uz and uy for both vertical planes.
		Vector3f occlusionNormal = SurgeryMath.getPlaneNormal(new Vector3f(occF_InHeadOrientation), // point at front crossed to
																									// others. Normal points to
																									// downward
				new Vector3f(occL_InHeadOrientation), new Vector3f(occR_InHeadOrientation));
		occlusionNormal.normalize();

		double[] occlusionControlPoints = new double[9];

		occlusionControlPoints[0] = occR_InHeadOrientation.x;
		occlusionControlPoints[1] = occR_InHeadOrientation.y;
		occlusionControlPoints[2] = occR_InHeadOrientation.z;

		occlusionControlPoints[3] = occF_InHeadOrientation.x;
		occlusionControlPoints[4] = occF_InHeadOrientation.y;
		occlusionControlPoints[5] = occF_InHeadOrientation.z;

		occlusionControlPoints[6] = occL_InHeadOrientation.x;
		occlusionControlPoints[7] = occL_InHeadOrientation.y;
		occlusionControlPoints[8] = occL_InHeadOrientation.z;

		// The control points go in R, F, L order, so lower spline indices lie toward occR and
		// higher ones toward occL.
		spline_ = SplineFactory.createCatmullRom(occlusionControlPoints, 10);
		Vector3d verticalPlaneNormal = new Vector3d(1.0, 0.0, 0.0); // Vertical lines put to plane that
																	// is perpendicular to x-axis
		CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
		double xs = rootSegment.getSizeX() * rootSegment.getPixelSizeMM();
		// xs is the root segment width in mm, so this point lies on the mid-plane of the volume
		// along x.
		Vector3d pointOnVerticalPlane = new Vector3d(xs / 2, 0.0, 0.0);// Is placed at center of x-coordinates of rootsegment

		// spline_ is a flat x,y,z array, so length / 3 is the point count and half of it is the
		// middle point. With 21 points, centerIndex_ is 10. updateBase relies on points existing
		// on both sides of this index.
		centerIndex_ = spline_.length / 3 / 2; // center of occlusion region
		Vector3d v1 = new Vector3d(spline_[3 * centerIndex_], spline_[3 * centerIndex_ + 1], spline_[3 * centerIndex_ + 2]); // The
																															// center
																															// point
																															// of
																															// spline
		Vector3d v2 = new Vector3d(spline_[3 * (centerIndex_ + 1)], spline_[3 * (centerIndex_ + 1) + 1],
				spline_[3 * (centerIndex_ + 1) + 2]); // The second point of spline to define derivative at center point

		// First define Left plane of Le Fort osteotomy
		Vector3d uz_L = new Vector3d(occlusionNormal); // Normalized normal of plane that is made from
														// occlusion point trio
		Vector3d ux_L = new Vector3d(v2);
		ux_L.sub(v1);
		ux_L.normalize();
		Vector3f line = new Vector3f(ux_L);
		Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(new Vector3f(verticalPlaneNormal), // intersection of v1v2-line and
																								// the line where vertical
																								// planes intersect
				new Vector3f(pointOnVerticalPlane), line, new Vector3f(v1)); // p is a point on v1v2-line

		Vector3d dir = new Vector3d(p); // calculate the vector from v1 to p
		dir.sub(v1);

		Vector3d origo_L = new Vector3d(v1); // The origo and base vectors ux, uy and uz for vertical and horizontal cut planes
		origo_L.add(dir); // Origo is p

		Vector3d uy_L = new Vector3d();
		uy_L.cross(uz_L, ux_L);

		// Then define Right plane of Le Fort osteotomy. UX vector and Origo are same as previous
		Vector3d ux_R = new Vector3d(ux_L);
		Vector3d uy_R = new Vector3d(uy_L);
		Vector3d uz_R = new Vector3d(uz_L);
		Vector3d origo_R = new Vector3d(origo_L);

		// Left plane updates
		Vector3d[] results = updateBase(offset_L_vert_, uz_L);
		ux_L = results[0];
		uy_L = results[1];
		origo_L = results[2];

		plane_L_vert_.setBase(ux_L, uy_L, uz_L); // update the y and x base vectors and origo point

		// The corner order returned here is relied on below and in updatePlanes: 3 front upper, 1
		// front lower, 2 back upper, 0 back lower.
		Vector3d[] corners_L = plane_L_vert_.updateCoords(origo_L, 0, 0, true);
		control_L_vertFront_upper_ = new ControlPoint(this, corners_L[3]);
		control_L_vertFront_lower_ = new ControlPoint(this, corners_L[1]);
		control_L_vertBack_upper_ = new ControlPoint(this, corners_L[2]);
		control_L_vertBack_lower_ = new ControlPoint(this, corners_L[0]);

		// Right plane updates
		results = updateBase(offset_R_vert_, uz_R);
		ux_R = results[0];
		uy_R = results[1];
		origo_R = results[2];

		plane_R_vert_.setBase(ux_R, uy_R, uz_R); // update the y and x base vectors and origo point

		Vector3d[] corners_R = plane_R_vert_.updateCoords(origo_R, 0, 0, true);
		control_R_vertFront_upper_ = new ControlPoint(this, corners_R[3]);
		control_R_vertFront_lower_ = new ControlPoint(this, corners_R[1]);
		control_R_vertBack_upper_ = new ControlPoint(this, corners_R[2]);
		control_R_vertBack_lower_ = new ControlPoint(this, corners_R[0]);
	}

	/**
	 * Updates the vertical plane Ux, Uy and Origo parameters based on the
	 * given offset
	 * 
	 * @param offset
	 *            The offset to update corner points based on the given Uz-vector.
	 * @param uz
	 *            The uz vector.
	 * @return An array of ux vector, uy vector and origo in the given order.
	 */
	private Vector3d[] updateBase(double offset, Vector3d uz) {
		double distFromCenter = 0.0;
		Vector3d[] results = new Vector3d[3];
		// Walks outward from centerIndex_ and sums the chord lengths of successive spline segments
		// until the sum passes |offset|. If the walk ends first, because the spline half is
		// shorter than |offset|, every entry of the result stays null.
		for (int i = 0; i < (spline_.length / 3 / 2) - 1; i++) { // From spline, the points where distance from
			// center is > |offset|
			Vector3d v1 = null;
			Vector3d v2 = null;

			// The sign of the offset picks the walking direction along the spline. Negative steps
			// to lower indices, toward the R end; non-negative steps to higher indices, toward the
			// L end.
			if (offset < 0.0) // for negative direction
			{
				v1 = new Vector3d(spline_[3 * (centerIndex_ - i)], spline_[3 * (centerIndex_ - i) + 1],
						spline_[3 * (centerIndex_ - i) + 2]); // The current point
				v2 = new Vector3d(spline_[3 * (centerIndex_ - i + 1)], spline_[3 * (centerIndex_ - i + 1) + 1],
						spline_[3 * (centerIndex_ - i + 1) + 2]); // The next point, near to canine
			}
			else { // for positive direction
				v1 = new Vector3d(spline_[3 * (centerIndex_ + i)], spline_[3 * (centerIndex_ + i) + 1],
						spline_[3 * (centerIndex_ + i) + 2]); // The current point
				v2 = new Vector3d(spline_[3 * (centerIndex_ + i + 1)], spline_[3 * (centerIndex_ + i + 1) + 1],
						spline_[3 * (centerIndex_ + i + 1) + 2]); // The next point, near to canine
			}

			Vector3d dist = new Vector3d(v2); // calculate the distance between v1 and v2 and add it to the
												// current sum of distances
			dist.sub(v1);

			distFromCenter += dist.length(); // Add the distance
			if (distFromCenter > Math.abs(offset)) {
				Vector3d ux = new Vector3d(v2);
				ux.sub(v1); // for ux
				ux.normalize();

				// Example: for offset −20 and segment lengths 8, 8, 8, the third step brings the
				// sum to 24 and subDistance to 4. For offset +20 the same lengths give −4.
				double subDistance = distFromCenter - Math.abs(offset); // The distance from v1-point 3n that needs to be
																		// subtracted
				if (offset >= 0.0) {
					subDistance *= -1.0; // To change direction for a non-negative offset
				}

				Vector3d dir = new Vector3d(ux);
				dir.scale(subDistance); // The actual vector mapping point3n to offset point
				Vector3d origo = new Vector3d(v1);
				origo.add(dir); // for origo

				Vector3d uy = new Vector3d(); // for uy
				// uy = uz × ux, so (ux, uy, uz) is right-handed when uz and ux are orthogonal.
				uy.cross(uz, ux);

				results[0] = ux;
				results[1] = uy;
				results[2] = origo;
				break;
			}
		}
		return results;
	}

	/**
	 * Updates the selections and adds selected points to selectedControlPoints array.
	 */
	@Override
	protected void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown) {
		ControlPoint p = null;
		// Every point is deselected first, so at most one linked group is selected afterwards.
		// selectedPoint must be non-null.
		selectedControlPoints_.clear();

		// unselect all points
		control_R0_.setSelected(false);
		control_R1_.setSelected(false);
		control_R2_.setSelected(false);
		control_R3_.setSelected(false);
		control_R5_.setSelected(false);
		control_R6_.setSelected(false);

		control_L0_.setSelected(false);
		control_L1_.setSelected(false);
		control_L2_.setSelected(false);
		control_L3_.setSelected(false);
		control_L5_.setSelected(false);
		control_L6_.setSelected(false);

		control_LR_.setSelected(false);

		control_R_vertFront_upper_.setSelected(false);
		control_R_vertFront_lower_.setSelected(false);
		control_R_vertBack_upper_.setSelected(false);
		control_R_vertBack_lower_.setSelected(false);
		control_L_vertFront_upper_.setSelected(false);
		control_L_vertFront_lower_.setSelected(false);
		control_L_vertBack_upper_.setSelected(false);
		control_L_vertBack_lower_.setSelected(false);

		// With ALT held, the front upper and lower corners of one vertical plane move together,
		// giving an up-down drag of the front edge. Otherwise the upper pair or the lower pair
		// (front and back) moves together.
		if (isAltDown) {
			// ALT down, two corner points can be dragged (up-down)
			if (selectedPoint.equals(control_R_vertFront_upper_) || selectedPoint.equals(control_R_vertFront_lower_)) {
				p = control_R_vertFront_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_R_vertFront_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(control_L_vertFront_upper_) || selectedPoint.equals(control_L_vertFront_lower_)) {
				p = control_L_vertFront_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_L_vertFront_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		}
		else {
			if (selectedPoint.equals(control_R0_)) {
				p = control_R0_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_R1_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}

			if (selectedPoint.equals(control_L0_)) {
				p = control_L0_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_L1_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}

			if (selectedPoint.equals(control_R3_)) {
				p = control_R3_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_R2_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}

			if (selectedPoint.equals(control_L3_)) {
				p = control_L3_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_L2_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}

			// Each L/R pair of deep points is always selected together, so dragging one side moves
			// both.
			if (selectedPoint.equals(control_L6_) || selectedPoint.equals(control_R6_)) {
				p = control_L6_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_R6_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}

			if (selectedPoint.equals(control_L5_) || selectedPoint.equals(control_R5_)) {
				p = control_L5_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_R5_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}

			if (selectedPoint.equals(control_R_vertFront_upper_) || selectedPoint.equals(control_R_vertBack_upper_)) {
				p = control_R_vertFront_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_R_vertBack_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(control_R_vertFront_lower_) || selectedPoint.equals(control_R_vertBack_lower_)) {
				p = control_R_vertFront_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_R_vertBack_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(control_L_vertFront_upper_) || selectedPoint.equals(control_L_vertBack_upper_)) {
				p = control_L_vertFront_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_L_vertBack_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(control_L_vertFront_lower_) || selectedPoint.equals(control_L_vertBack_lower_)) {
				p = control_L_vertFront_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_L_vertBack_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		}
	}

	/**
	 * Updates the planes of the osteotomy based on the transforms of control
	 * points.
	 */
	@Override
	protected void updatePlanes() {
		// LR is recomputed only when L5 or R5 is in the selection. Drags of other points leave it
		// where it is.
		for (ControlPoint p : selectedControlPoints_) {
			if (p.equals(control_L5_) || p.equals(control_R5_)) {
				Vector3d dir = new Vector3d(control_L5_.getControlPoint());
				dir.sub(control_R5_.getControlPoint());
				dir.scale(0.5);
				Vector3d lr = new Vector3d(control_R5_.getControlPoint());
				lr.add(dir);

				control_LR_.setTransform(lr);
			}
		}

		plane_R_front_.updateCoords(control_LR_.getControlPoint(), control_R0_.getControlPoint(), control_R3_.getControlPoint(),
				control_R1_.getControlPoint());
		plane_R_back_.updateCoords(control_LR_.getControlPoint(), control_R2_.getControlPoint(), control_R5_.getControlPoint(),
				control_R3_.getControlPoint());
		plane_L_front_.updateCoords(control_LR_.getControlPoint(), control_L0_.getControlPoint(), control_L3_.getControlPoint(),
				control_L1_.getControlPoint());
		plane_L_back_.updateCoords(control_LR_.getControlPoint(), control_L2_.getControlPoint(), control_L5_.getControlPoint(),
				control_L3_.getControlPoint());

		plane_depth_.updateCoords(control_L6_.getControlPoint(), control_L5_.getControlPoint(), control_R6_.getControlPoint(),
				control_R5_.getControlPoint());

		// LR is passed twice, so this quad collapses to the triangle L0, R0, LR.
		plane_middle_.updateCoords(control_L0_.getControlPoint(), control_R0_.getControlPoint(), control_LR_.getControlPoint(),
				control_LR_.getControlPoint());

		// Updated because vertical plane depends on the control points
		plane_L_vert_.updateCoords(control_L_vertBack_lower_.getControlPoint(), control_L_vertFront_lower_.getControlPoint(),
				control_L_vertBack_upper_.getControlPoint(), control_L_vertFront_upper_.getControlPoint());

		plane_R_vert_.updateCoords(control_R_vertBack_lower_.getControlPoint(), control_R_vertFront_lower_.getControlPoint(),
				control_R_vertBack_upper_.getControlPoint(), control_R_vertFront_upper_.getControlPoint());
	}

	/**
	 * Calculates the minimum distance between an image point and all osteotomy plane
	 * triangles.
	 * 
	 * @param root
	 *            The image point.
	 * @return minimum distance to the osteotomy planes.
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root) {
		// 10000 acts as a "nothing hit" sentinel. The colouring below is skipped when it survives.
		double minDist = 10000.0;

		boolean isSelected = root.getCAnnotation().isSelected();
		int[] selectedIndices = new int[6];
		SurgeryPlane selectedPlane = null;

		double d = getDistance(plane_R_front_.getCorners()[0], plane_R_front_.getCorners()[1], plane_R_front_.getCorners()[2], root);
		// −1 from getDistance is treated as "no distance" and ignored. Ties keep the earlier plane
		// because the test is strict.
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices = plane_R_front_.getTriangleIndices(0, 3, 2);
					selectedPlane = plane_R_front_;
				}
			}
		}
		d = getDistance(plane_L_front_.getCorners()[0], plane_L_front_.getCorners()[2], plane_L_front_.getCorners()[1], root); // opposite
																																// normal
																																// direction,
																																// so
																																// the
																																// order
																																// of
																																// corner
																																// point
																																// arguments
																																// is
																																// changed
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices = plane_L_front_.getTriangleIndices(0, 3, 2);
					selectedPlane = plane_L_front_;
				}
			}
		}
		d = getDistance(plane_R_back_.getCorners()[0], plane_R_back_.getCorners()[1], plane_R_back_.getCorners()[2], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices = plane_R_back_.getTriangleIndices(0, 3, 2);
					selectedPlane = plane_R_back_;
				}
			}
		}
		d = getDistance(plane_L_back_.getCorners()[0], plane_L_back_.getCorners()[2], plane_L_back_.getCorners()[1], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices = plane_L_back_.getTriangleIndices(0, 3, 2);
					selectedPlane = plane_L_back_;
				}
			}
		}
		// plane_depth_ and the two vertical planes are not measured here.
		d = getDistance(plane_middle_.getCorners()[0], plane_middle_.getCorners()[1], plane_middle_.getCorners()[2], root);
		if (d != -1) {
			if (d < minDist) {
				minDist = d;
				if (isSelected) {
					selectedIndices = plane_middle_.getTriangleIndices(0, 1, 3);
					selectedPlane = plane_middle_;
				}
			}
		}

		// Check if triangle needs to be colored
		if (isSelected) {
			// Only the triangle of the single nearest plane is coloured, and only for a selected
			// annotation.
			if (minDist != 10000.0 && selectedPlane != null) {
				selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);
			}
		}
		return minDist;
	}

	/**
	 * Resets the color of the planes to RED.
	 */
	public void resetPlaneColors() {
		if (plane_R_front_ != null) {
			plane_R_front_.setColor(Color.RED);
		}
		if (plane_R_back_ != null) {
			plane_R_back_.setColor(Color.RED);
		}
		if (plane_L_front_ != null) {
			plane_L_front_.setColor(Color.RED);
		}
		if (plane_L_back_ != null) {
			plane_L_back_.setColor(Color.RED);
		}
		if (plane_depth_ != null) {
			plane_depth_.setColor(Color.RED);
		}
		if (plane_R_vert_ != null) {
			plane_R_vert_.setColor(Color.RED);
		}
		if (plane_L_vert_ != null) {
			plane_L_vert_.setColor(Color.RED);
		}
		if (plane_middle_ != null) {
			plane_middle_.setColor(Color.RED);
		}
	}

	/**
	 * Cut the source segment into 3 pieces.
	 * 
	 * @param sourceSegment
	 *            The source cuts all segments are made from.
	 * @param resultSegments
	 *            An array list that will receive all resulting segments.
	 * 
	 * @param selectedSegments
	 *            An array list that will receive selected segments by default
	 * @param rendererPanelRT
	 *            the renderer panel
	 * @param treeTransferHandler
	 *            the tree transfer handler
	 * @param pm
	 *            the progress monitor
	 * @param progress
	 *            the initial value for progress bar
	 * @param progress_step
	 *            the amount of progress for a single piece
	 */
	public void doCuts(CBoneSegment sourceSegment, ArrayList<CBoneSegment> resultSegments, ArrayList<CBoneSegment> selectedSegments,
			RendererPanelRT rendererPanelRT, TreeTransferHandler treeTransferHandler, RxProgressMonitor pm, int progress,
			int progress_step) {
		if (pm != null) {
			pm.setNote("Le Fort 1 - 3 piece in progress");
		}
		Vector3d r0 = getWorldPointAsVoxelPoint(sourceSegment, control_R0_.getControlPoint());
		Vector3d r3 = getWorldPointAsVoxelPoint(sourceSegment, control_R3_.getControlPoint());
		Vector3d r5 = getWorldPointAsVoxelPoint(sourceSegment, control_R5_.getControlPoint());

		Vector3d l0 = getWorldPointAsVoxelPoint(sourceSegment, control_L0_.getControlPoint());
		Vector3d l3 = getWorldPointAsVoxelPoint(sourceSegment, control_L3_.getControlPoint());
		Vector3d l5 = getWorldPointAsVoxelPoint(sourceSegment, control_L5_.getControlPoint());

		Vector3d lr = getWorldPointAsVoxelPoint(sourceSegment, control_LR_.getControlPoint());

		// Calculate the lr_down point
		Vector3d temp_L6 = new Vector3d(control_L6_.getControlPoint());
		Vector3d temp_R6 = new Vector3d(control_R6_.getControlPoint());
		Vector3d mid = new Vector3d(temp_L6);
		mid.sub(temp_R6);
		mid.scale(0.5);
		Vector3d temp = new Vector3d(temp_R6);
		temp.add(mid);

		// lr_down is the midpoint of L6 and R6. It is taken in world coordinates before conversion
		// to voxels, like the other points.
		Vector3d lr_down = getWorldPointAsVoxelPoint(sourceSegment, temp);

		ArrayList<CBoneSegment> tempSegments = new ArrayList<CBoneSegment>();

		// First single cuts
		SurgeryOperators.Plane3D plane = getPlane(r3, r5, lr);
		sourceSegment.addPlane(plane);

		plane = getPlane(r3, lr, lr_down);
		sourceSegment.addPlane(plane);
		plane = getPlane(lr, r5, lr_down);
		sourceSegment.addPlane(plane);
		// Each cutData call advances progress by progress_step. The seven calls in this method add
		// 7 × progress_step in total, matching getNumberOfCuts.
		tempSegments = cutData(sourceSegment, rendererPanelRT, false);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}

		// Index 0 is the piece separated by the planes and index 1 the remainder. The code below
		// relies on this order.
		CBoneSegment maxilla_mid = tempSegments.get(0);
		maxilla_mid.setType(4);
		CBoneSegment maxilla_skull = tempSegments.get(1);
		maxilla_skull.setType(3);

		plane = getPlane(r0, r3, lr);
		maxilla_skull.addPlane(plane);
		plane = getPlane(r0, lr, lr_down);
		maxilla_skull.addPlane(plane);
		plane = getPlane(lr_down, lr, r3);
		maxilla_skull.addPlane(plane);
		// maxilla_skull is cut again in place. Each separated piece is moved under maxilla_mid and
		// merged into it.
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
		joinSubSegments(maxilla_mid);

		plane = getPlane(l0, r0, lr);
		maxilla_skull.addPlane(plane);
		plane = getPlane(l0, lr, lr_down);
		maxilla_skull.addPlane(plane);
		plane = getPlane(r0, lr_down, lr);
		maxilla_skull.addPlane(plane);
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
		joinSubSegments(maxilla_mid);

		plane = getPlane(l0, lr, l3);
		maxilla_skull.addPlane(plane);
		plane = getPlane(l3, lr, lr_down);
		maxilla_skull.addPlane(plane);
		plane = getPlane(l0, lr_down, lr);
		maxilla_skull.addPlane(plane);
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
		joinSubSegments(maxilla_mid);

		plane = getPlane(l3, lr, l5);
		maxilla_skull.addPlane(plane);
		plane = getPlane(l3, lr_down, lr);
		maxilla_skull.addPlane(plane);
		plane = getPlane(l5, lr, lr_down);
		maxilla_skull.addPlane(plane);
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
		joinSubSegments(maxilla_mid);

		// Only three of the four corners are needed to define each vertical plane.
		Vector3d l0_vert = getWorldPointAsVoxelPoint(sourceSegment, control_L_vertFront_lower_.getControlPoint()); // 1.
																													// point
		Vector3d l1_vert = getWorldPointAsVoxelPoint(sourceSegment, control_L_vertFront_upper_.getControlPoint()); // 2.
																													// point
		Vector3d l2_vert = getWorldPointAsVoxelPoint(sourceSegment, control_L_vertBack_upper_.getControlPoint()); // 3.
																													// point

		Vector3d r0_vert = getWorldPointAsVoxelPoint(sourceSegment, control_R_vertFront_lower_.getControlPoint()); // 1.
																													// point
		Vector3d r1_vert = getWorldPointAsVoxelPoint(sourceSegment, control_R_vertFront_upper_.getControlPoint()); // 2.
																													// point
		Vector3d r2_vert = getWorldPointAsVoxelPoint(sourceSegment, control_R_vertBack_upper_.getControlPoint()); // 3.
																													// point

		// Get ANS landmark for separating maxilla into 3 pieces with yz-plane cut
		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		CBoneSegment ansOwner = surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(ans);
		Point3d ansInHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(ans, ansOwner, true, false);
		Vector3d ansAsVoxelPoint = getWorldPointAsVoxelPoint(sourceSegment, new Vector3d(ansInHeadOrientation));

		// Then maxilla3_left and maxilla3_right

		Vector3d dx = new Vector3d(xDir_);
		dx.scale(-1); // Because is pointing leftward
		// The half-space at ANS facing −xDir, together with the left vertical plane, separates the
		// left piece.
		plane = new SurgeryOperators.Plane3D(dx, ansAsVoxelPoint);
		maxilla_mid.addPlane(plane);
		plane = getPlane(l0_vert, l1_vert, l2_vert);
		maxilla_mid.addPlane(plane);

		tempSegments = cutData(maxilla_mid, rendererPanelRT, true);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}

		CBoneSegment maxilla_left = tempSegments.get(0);
		CBoneSegment maxilla_mid_middle = tempSegments.get(1);
		maxilla_left.setType(5);
		maxilla_mid_middle.setType(20);

		dx = new Vector3d(xDir_);
		plane = new SurgeryOperators.Plane3D(dx, ansAsVoxelPoint);
		maxilla_mid_middle.addPlane(plane);

		// The order here differs from the left side (front upper, front lower, back upper), which
		// reverses the normal relative to the left-side plane with the same corner roles.
		plane = getPlane(r1_vert, r0_vert, r2_vert);
		maxilla_mid_middle.addPlane(plane);

		tempSegments = cutData(maxilla_mid_middle, rendererPanelRT, true);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}

		// The right piece is re-parented under maxilla_mid, so all three pieces share that parent.
		CBoneSegment maxilla_right = tempSegments.get(0);
		maxilla_right.setType(6);
		changeSegmentParent(maxilla_right, maxilla_mid, treeTransferHandler);

		// These landmarks follow the middle piece so later movements of that piece carry them
		// along.
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.A, maxilla_mid_middle);
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES, maxilla_mid_middle);
		surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE, maxilla_mid_middle);

		// Callers get the pieces in this order: mid, skull, middle, right, left. Only the three
		// maxilla pieces are selected by default.
		resultSegments.add(maxilla_mid);
		resultSegments.add(maxilla_skull);
		resultSegments.add(maxilla_mid_middle);
		resultSegments.add(maxilla_right);
		resultSegments.add(maxilla_left);

		selectedSegments.add(maxilla_mid_middle);
		selectedSegments.add(maxilla_right);
		selectedSegments.add(maxilla_left);
	}

	/**
	 * returns the number of cutting surfaces for this osteotomy
	 * 
	 * @return Number of cutting surfaces.
	 */
	@Override
	protected int getNumberOfCuts() {
		// Matches the seven cutData calls in doCuts.
		return 7;
	}
}
