/*
 * Turns an annotation into display values and a Java 3D line. Each query looks up the segment that
 * owns each landmark in the SurgeryContainer and passes it to SurgeryOperators to get coordinates.
 * Methods named transformed or simulated pass true as the last flag, while those named pre-op or
 * head orientation pass false. Angles and the two distance getters work in the y-z plane; getValue
 * uses the full 3D distance. The line geometry exists only after
 * getSurgeryDistanceMeasurementShape has run, and from then on updateCoordinates and two-point
 * setPoints rewrite it in place.
 */
package torrotor.ceph;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import torrotor.surgery.SurgeryContainer;

import sellemex.surgery.SurgeryConstants;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class AnatomicLandmarkAnnotationModel {
	private AnatomicLandmarkAnnotation annotation_;

	/**
	 * Root group created on the first call to getSurgeryDistanceMeasurementShape and kept, so
	 * later calls return the same group with refreshed children.
	 */
	private BranchGroup bg_;

	/**
	 * Six values: x, y, z of the first point, then of the second. It is null until the shape is
	 * first built, which is how setPoints tells whether there is a line to update.
	 */
	private double[] lineCoords_;

	private LineArray lineArray_;

	public AnatomicLandmarkAnnotationModel(AnatomicLandmarkAnnotation annotation, SurgeryContainer surgeryContainer) {
		annotation_ = annotation;
	}

	public AnatomicLandmarkAnnotation getAnnotation() {
		return annotation_;
	}

	public void updateAnnotation(AnatomicLandmarkAnnotation annotation) {
		annotation_ = annotation;
	}

	/**
	 * Refreshes the displayed line only when one exists. The three-point overload below changes
	 * only the annotation.
	 */
	public void setPoints(AnatomicLandmark p1, AnatomicLandmark p2, SurgeryContainer surgeryContainer) {
		annotation_.setPoints(p1, p2);

		if (lineCoords_ != null)
			updateCoordinates(surgeryContainer);
	}

	public void setPoints(AnatomicLandmark p1, AnatomicLandmark p2, AnatomicLandmark p3,
			SurgeryContainer surgeryContainer) {
		annotation_.setPoints(p1, p2, p3);
	}

	/**
	 * Full 3D distance between the two transformed points, formatted for display. Unlike
	 * getSimulatedDistance, it keeps the x component.
	 */
	public String getValue(SurgeryContainer surgeryContainer) {
		CBoneSegment p1Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP1());
		CBoneSegment p2Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP2());

		Point3d p1InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP1(), p1Owner, true, true);
		Point3d p2InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP2(), p2Owner, true, true);

		double distance = p1InTransformedOrientation.distance(p2InTransformedOrientation);
		return SurgeryConstants.DistanceFormat.format(distance);

	}

	/**
	 * Midpoint of the two transformed points, found by scaling the unit direction by half the
	 * length. For example, p1 (0,0,0) and p2 (2,4,4) give length 6, step (1,2,2) and center
	 * (1,2,2).
	 */
	public Point3d getCenter(SurgeryContainer surgeryContainer) {
		CBoneSegment p1Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP1());
		CBoneSegment p2Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP2());

		Point3d p1InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP1(), p1Owner, true, true);
		Point3d p2InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP2(), p2Owner, true, true);

		Vector3d dir = new Vector3d(p2InTransformedOrientation);
		dir.sub(p1InTransformedOrientation);
		double length = dir.length();

		dir.normalize();
		dir.scale((float) (0.5 * length));

		Vector3d center = new Vector3d(p1InTransformedOrientation);
		center.add(dir);
		return new Point3d(center);
	}

	/**
	 * Needs lineCoords_ and lineArray_ to exist, so call it only after
	 * getSurgeryDistanceMeasurementShape. setCoordinates writes into the live geometry, which the
	 * ALLOW_COORDINATE_WRITE capability set there permits.
	 */
	public void updateCoordinates(SurgeryContainer surgeryContainer) {
		CBoneSegment p1Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP1());
		CBoneSegment p2Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP2());

		Point3d p1InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP1(), p1Owner, true, true);
		Point3d p2InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP2(), p2Owner, true, true);

		lineCoords_[0] = p1InTransformedOrientation.x;
		lineCoords_[1] = p1InTransformedOrientation.y;
		lineCoords_[2] = p1InTransformedOrientation.z;

		lineCoords_[3] = p2InTransformedOrientation.x;
		lineCoords_[4] = p2InTransformedOrientation.y;
		lineCoords_[5] = p2InTransformedOrientation.z;
		lineArray_.setCoordinates(0, lineCoords_);
	}

	public BranchGroup getSurgeryDistanceMeasurementShape(SurgeryContainer surgeryContainer) {

		// Emptying the existing root and adding one fresh child keeps a single line shape under
		// bg_, however often this runs.
		if (bg_ != null)
			bg_.removeAllChildren();

		if (bg_ == null) {
			bg_ = new BranchGroup();
			// These capabilities let children be read, added and removed and the group be detached
			// once it is live, which the removeAllChildren and addChild calls rely on.
			bg_.setCapability(BranchGroup.ALLOW_DETACH);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		}

		// A hidden annotation yields the emptied root, so any earlier line disappears; lineCoords_
		// keeps its previous array.
		if (!annotation_.isVisible())
			return bg_;

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		// A new array and LineArray are made on each build. The coordinate write capability lets
		// later updateCoordinates calls change them without a rebuild.
		lineCoords_ = new double[6];
		lineArray_ = new LineArray(lineCoords_.length, GeometryArray.COORDINATES);
		lineArray_.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
		updateCoordinates(surgeryContainer);
		Shape3D annoShape = new Shape3D(lineArray_, createAppearance());

		bg.addChild(annoShape);
		bg_.addChild(bg);
		return bg_;
	}

	private Appearance createAppearance() {
		RenderingAttributes rendAttr = new RenderingAttributes();
		rendAttr.setDepthBufferEnable(true);

		Color c = annotation_.getColor();
		// Colour channels from 0 to 255 become the 0 to 1 floats Java 3D takes, so the default red
		// gives (1, 0, 0).
		ColoringAttributes color = new ColoringAttributes(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f,
				ColoringAttributes.SHADE_FLAT);

		// Line width 2, solid pattern, antialiasing off.
		LineAttributes la = new LineAttributes(2.0f, LineAttributes.PATTERN_SOLID, false);

		Appearance a = new Appearance();
		a.setLineAttributes(la);
		a.setColoringAttributes(color);
		return a;
	}

	/**
	 * Angle at P2 between the rays to P1 and P3, with x dropped so only y and z count.
	 * Vector2d.angle yields radians from 0 to pi, converted here to 0 to 180 degrees. For P2 at
	 * (y,z) (0,0), P1 at (1,0) and P3 at (0,1), the result is 90. Returns NaN when any coordinate
	 * lookup gives null.
	 */
	public double getPreOpAngle(SurgeryContainer surgeryContainer) {
		CBoneSegment p1Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP1());
		CBoneSegment p2Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP2());
		CBoneSegment p3Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP3());

		Point3d p1InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP1(),
				p1Owner, true, false);
		Point3d p2InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP2(),
				p2Owner, true, false);
		Point3d p3InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP3(),
				p3Owner, true, false);

		if (p1InHeadOrientation != null && p2InHeadOrientation != null && p3InHeadOrientation != null) {
			Vector2d v1_oriented = new Vector2d(p1InHeadOrientation.y, p1InHeadOrientation.z);
			Vector2d v2_oriented = new Vector2d(p2InHeadOrientation.y, p2InHeadOrientation.z);
			Vector2d v3_oriented = new Vector2d(p3InHeadOrientation.y, p3InHeadOrientation.z);

			Vector2d A = new Vector2d(v1_oriented);
			Vector2d B = new Vector2d(v3_oriented);
			A.sub(v2_oriented);
			B.sub(v2_oriented);

			return A.angle(B) / Math.PI * 180;
		} else {
			return Double.NaN;
		}
	}

	/**
	 * Same angle as getPreOpAngle, but computed from the coordinates obtained with the last flag
	 * true.
	 */
	public double getSimulatedAngle(SurgeryContainer surgeryContainer) {
		CBoneSegment p1Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP1());
		CBoneSegment p2Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP2());
		CBoneSegment p3Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP3());

		Point3d p1InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP1(), p1Owner, true, true);
		Point3d p2InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP2(), p2Owner, true, true);
		Point3d p3InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP3(), p3Owner, true, true);

		if (p1InTransformedOrientation != null && p2InTransformedOrientation != null
				&& p3InTransformedOrientation != null) {
			Vector2d v1_transformed = new Vector2d(p1InTransformedOrientation.y, p1InTransformedOrientation.z);
			Vector2d v2_transformed = new Vector2d(p2InTransformedOrientation.y, p2InTransformedOrientation.z);
			Vector2d v3_transformed = new Vector2d(p3InTransformedOrientation.y, p3InTransformedOrientation.z);

			Vector2d A = new Vector2d(v1_transformed);
			Vector2d B = new Vector2d(v3_transformed);
			A.sub(v2_transformed);
			B.sub(v2_transformed);
			return A.angle(B) / Math.PI * 180;
		} else {
			return Double.NaN;
		}
	}

	/**
	 * Distance in the y-z plane only: points at (y,z) (3,4) and (0,0) give 5 whatever their x.
	 * Both coordinate lookups must return non-null points, as nothing here handles null.
	 */
	public double getPreOpDistance(SurgeryContainer surgeryContainer) {
		CBoneSegment p1Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP1());
		CBoneSegment p2Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP2());

		Point3d p1InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP1(),
				p1Owner, true, false);
		Point3d p2InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP2(),
				p2Owner, true, false);

		Vector2d v1_oriented = new Vector2d(p1InHeadOrientation.y, p1InHeadOrientation.z);
		Vector2d v2_oriented = new Vector2d(p2InHeadOrientation.y, p2InHeadOrientation.z);

		v1_oriented.sub(v2_oriented);
		return v1_oriented.length();
	}

	/**
	 * Transformed counterpart of getPreOpDistance, also measured in the y-z plane.
	 */
	public double getSimulatedDistance(SurgeryContainer surgeryContainer) {
		CBoneSegment p1Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP1());
		CBoneSegment p2Owner = surgeryContainer.getOwnerSegmentOfAnatomicLandmark(annotation_.getP2());

		Point3d p1InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP1(), p1Owner, true, true);
		Point3d p2InTransformedOrientation = SurgeryOperators
				.getTransformedCoordinatesOfAnatomicLandmark(annotation_.getP2(), p2Owner, true, true);

		Vector2d v1_transformed = new Vector2d(p1InTransformedOrientation.y, p1InTransformedOrientation.z);
		Vector2d v2_transformed = new Vector2d(p2InTransformedOrientation.y, p2InTransformedOrientation.z);

		v1_transformed.sub(v2_transformed);
		return v1_transformed.length();
	}

}
