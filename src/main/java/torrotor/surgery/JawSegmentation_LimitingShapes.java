/*
 * Builds translucent red limiting volumes in a Java 3D scene: a thin box lying on the plane
 * through three occlusion landmarks, and a sphere at each condylion landmark. Each volume lives in
 * its own lazily created BranchGroup, which is attached under the shared Switch. A new shape
 * replaces that group's children, so there is at most one volume per kind. For the occlusion
 * volume, getShape fills the shared fields N_, ux_, uy_, uz_, origo_ and the plane size.
 * createOcclusionShape then turns them into a SurgeryPlane, and createGeometry extrudes that
 * plane's corners into a box.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.RayTracingPanel;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;

public class JawSegmentation_LimitingShapes {
	private Switch switch_;

	private BranchGroup bgLeftCondyle_;

	private BranchGroup bgRightCondyle_;

	private BranchGroup bgOcclusionShape_;

	private RayTracingPanel rayTracingPanel_;
	
	private double planeWidth_ = 50.0;
	
	private double planeHeight_ = 50.0;

	private SurgeryPlane plane_;
	
	private Vector3d origo_ = new Vector3d(0,0,0);

	private Vector3d ux_ = new Vector3d(1,0,0);
	
	private Vector3d uy_ = new Vector3d(0,1,0);
	
	private Vector3d uz_ = new Vector3d(0,0,1);
	
	private double thickness_ = 10.0;
	
	private Vector3f N_;

	/**
	 * The Switch receives the limiting-shape groups; addCondyleLimitingVolume does nothing while
	 * it is null.
	 */
	public JawSegmentation_LimitingShapes(RayTracingPanel rayTracingPanel, 
			Switch planeSwitch) {
		
		rayTracingPanel_ = rayTracingPanel;
		switch_ = planeSwitch;
	}

	/**
	 * The thickness is stored in a field before getShape runs because createGeometry reads it from
	 * there to set how far the box extends below the plane.
	 */
	public void addOcclusionLimitingVolume(final AnatomicLandmark landmark_1,
			final AnatomicLandmark landmark_2, final AnatomicLandmark landmark_3, double thickness) {

		thickness_ = thickness;
		
		Point3d p1 = landmark_1.getPoint();
		Point3d p2 = landmark_2.getPoint();
		Point3d p3 = landmark_3.getPoint();

		Shape3D occlusionShape = getShape(p1, p2, p3);

		addOcclusionShape(occlusionShape);
	}

	/**
	 * Re-adds only the groups that exist and have no parent. A detached group can be hung back
	 * under the Switch this way without adding a node that already has a parent, which Java 3D
	 * rejects.
	 */
	public void attachLimitingShapeBranchGroups() {
		if (bgOcclusionShape_ != null) {
			if (bgOcclusionShape_.getParent() == null) {
				switch_.addChild(bgOcclusionShape_);
			}
		}
		if (bgLeftCondyle_ != null) {
			if (bgLeftCondyle_.getParent() == null) {
				switch_.addChild(bgLeftCondyle_);
			}
		}
		if (bgRightCondyle_ != null) {
			if (bgRightCondyle_.getParent() == null) {
				switch_.addChild(bgRightCondyle_);
			}
		}
	}

	/**
	 * The shape is wrapped in a fresh BranchGroup because Java 3D only allows BranchGroups to be
	 * added to or removed from a live group. A null shape leaves the previous volume in place.
	 */
	private void addOcclusionShape(Shape3D occlusionShape) {

		if (bgOcclusionShape_ == null) {
			bgOcclusionShape_ = new BranchGroup();
			bgOcclusionShape_
					.setCapability(17);
			bgOcclusionShape_
					.setCapability(14);
			bgOcclusionShape_
					.setCapability(12);
			bgOcclusionShape_
					.setCapability(13);
			switch_.addChild(bgOcclusionShape_);
		}

		if (occlusionShape != null) {
			bgOcclusionShape_.removeAllChildren();

			BranchGroup bg = new BranchGroup();
			bg.setCapability(17);
			bg.setCapability(14);
			bg.setCapability(12);
			bg.setCapability(13);
			bg.addChild(occlusionShape);

			bgOcclusionShape_.addChild(bg);
		}
	}

	/**
	 * The sphere is built on every call, but it is attached only for LEFT_CONDYLION or
	 * RIGHT_CONDYLION landmarks; for any other type it is dropped.
	 */
	public void addCondyleLimitingVolume(AnatomicLandmark landmark,
			float radius) {
		if (switch_ != null) {

			Sphere sphere = new Sphere(radius);
			Appearance sphereAppearance = getAppearance();

			sphere.setCapability(19);
			sphere.setCapability(15);

			sphere.setAppearance(sphereAppearance);

			Point3d point = SurgeryOperators
					.getTransformedCoordinatesOfAnatomicLandmark(landmark,
							null, false, false);
			// The centre is lowered by radius minus 2 so the top of the sphere sits 2 units above
			// the landmark. For example, with radius 10 and landmark z = 30, the centre is at z =
			// 22 and the top at z = 32.
			point.z = point.z - (radius - 2.0);

			Transform3D t = new Transform3D();

			t.setTranslation(new Vector3d(point.x, point.y, point.z));

			TransformGroup pointTransformGroup = new TransformGroup();

			pointTransformGroup.setCapability(18);
			pointTransformGroup.setCapability(14);
			pointTransformGroup.setCapability(12);
			pointTransformGroup.setCapability(13);

			pointTransformGroup.setTransform(t);
			pointTransformGroup.addChild(sphere);

			BranchGroup bg = new BranchGroup();
			bg.setCapability(17);
			bg.setCapability(14);
			bg.setCapability(12);
			bg.setCapability(13);

			bg.addChild(pointTransformGroup);

			if (landmark.getType() == AnatomicLandmark.Type.LEFT_CONDYLION) {
				if (bgLeftCondyle_ == null) {
					bgLeftCondyle_ = new BranchGroup();
					bgLeftCondyle_
							.setCapability(17);
					bgLeftCondyle_
							.setCapability(14);
					bgLeftCondyle_
							.setCapability(12);
					bgLeftCondyle_
							.setCapability(13);

					switch_.addChild(bgLeftCondyle_);
				}
				bgLeftCondyle_.removeAllChildren();
				bgLeftCondyle_.addChild(bg);
			}
			if (landmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION) {
				if (bgRightCondyle_ == null) {
					bgRightCondyle_ = new BranchGroup();
					bgRightCondyle_
							.setCapability(17);
					bgRightCondyle_
							.setCapability(14);
					bgRightCondyle_
							.setCapability(12);
					bgRightCondyle_
							.setCapability(13);

					switch_.addChild(bgRightCondyle_);
				}
				bgRightCondyle_.removeAllChildren();
				bgRightCondyle_.addChild(bg);
			}
		}		
	}

	/**
	 * Requires that createOcclusionShape has run, since plane_ is null until then. The last two
	 * corners are swapped, giving the order 0,1,3,2. This walks the rectangle's edge, matching the
	 * front face of createGeometry (0,2,3,1) walked the other way.
	 */
	public Point3d[] getOcclusionPlaneCorners() {

		Vector3d[] corners = plane_.getCorners();

		Point3d[] corners_p3d = { new Point3d(corners[0]),
				new Point3d(corners[1]), new Point3d(corners[3]),
				new Point3d(corners[2]) };

		return corners_p3d;
	}

	/**
	 * N_ is flipped to have a non-negative z so the box always extends toward negative z, whatever
	 * order the landmarks are given in. The identity transforms leave the points unchanged for
	 * findDimensions and findCenterOfShapes. uy_ is uz_ crossed with ux_, normalised.
	 */
	private Shape3D getShape(Point3d p1, Point3d p2,Point3d p3) {

		N_ = SurgeryMath.getPlaneNormal(p1, p2, p3);
		if (N_.z < 0.0f) {
			N_.scale(-1.0f);
		}
		
		ArrayList<Point3d> occlusionPoints = new ArrayList<Point3d>();
		occlusionPoints.add(p1);
		occlusionPoints.add(p2);
		occlusionPoints.add(p3);

		ArrayList<Transform3D> transforms = new ArrayList<Transform3D>();
		transforms.add(new Transform3D());
		transforms.add(new Transform3D());
		transforms.add(new Transform3D());

		double[] dim = findDimensions(occlusionPoints, transforms);
		Point3d center = SplintCreationDialog.findCenterOfShapes(
				occlusionPoints, transforms);

		ux_ = new Vector3d(1,0,0);
		uz_ = new Vector3d(N_);
		uy_ = new Vector3d();
		uy_.cross(uz_, ux_);
		uy_.normalize();
		
		origo_ = new Vector3d(center);
		planeWidth_ = dim[0];
		planeHeight_ = dim[1];
		return createOcclusionShape();
	}

	/**
	 * Coordinates are truncated to int before comparison, and the ±10000 starting bounds assume
	 * points lie inside that range. The y span goes to dimensions[0] (width) and the x span to
	 * dimensions[1] (height), each padded by 20. For example, x values 10.7, 40.2 and 25.0 give 40
	 * − 10 + 20 = 50 for the height. The initial 70s are always overwritten.
	 */
	private double[] findDimensions(ArrayList<Point3d> corners,
			ArrayList<Transform3D> transforms) {
		double[] dimensions = { 70, 70 };

		int minX = 10000, minY = 10000, maxX = -10000, maxY = -10000;

		for (int i = 0; i < corners.size(); i++) {
			Point3d p = new Point3d(corners.get(i));
			transforms.get(i).transform(p);

			if (p.x < minX) {
				minX = (int) p.x;
			}
			if (p.y < minY) {
				minY = (int) p.y;
			}
			if (p.x > maxX) {
				maxX = (int) p.x;
			}
			if (p.y > maxY) {
				maxY = (int) p.y;
			}
		}

		dimensions[1] = (maxX - minX) + 20;
		dimensions[0] = (maxY - minY) + 20;

		return dimensions;
	}

	/**
	 * Moves a width-by-height rectangle centred on the origin in z = 0 by the inverse of planeTfx
	 * composed with a translation to center. Corners come out in the order (−,−), (+,−), (−,+),
	 * (+,+).
	 */
	private static Vector3d[] getPlaneCorners(Transform3D planeTfx, Vector3d center, 
			double width, double height) {

		Transform3D translation = new Transform3D();
		translation.setTranslation(center);

		Transform3D tfx = new Transform3D(planeTfx);
		tfx.invert();

		tfx.mul(tfx, translation);

		Point3d c1u = new Point3d(-width / 2.0, -height / 2.0, 0.0);
		Point3d c2u = new Point3d(width / 2.0, -height / 2.0, 0.0);
		Point3d c3u = new Point3d(-width / 2.0, height / 2.0, 0.0);
		Point3d c4u = new Point3d(width / 2.0, height / 2.0, 0.0);

		tfx.transform(c1u);
		tfx.transform(c2u);
		tfx.transform(c3u);
		tfx.transform(c4u);

		Vector3d[] corners = new Vector3d[4];
		corners[0] = new Vector3d(c1u);
		corners[1] = new Vector3d(c2u);
		corners[2] = new Vector3d(c3u);
		corners[3] = new Vector3d(c4u);

		return corners;
	}
	
	/**
	 * Needs getShape to have set N_, the basis and the size first, because createGeometry scales
	 * N_.
	 */
	public Shape3D createOcclusionShape() {

		plane_ = new SurgeryPlane(null, null, null, null, false,
				Color.YELLOW, 0.5f);

		plane_.setPlaneSize(planeWidth_, planeHeight_);

		plane_.setBase(ux_, uy_, uz_);

		plane_.updateCoords(origo_, Math.PI / 2.0, 0, true);

		Vector3d[] corners = plane_.getCorners();

		Shape3D shape = createGeometry(corners);

		return shape;
	}

	/**
	 * Vertices 0–3 lie on the plane and 4–7 are the same corners moved by −thickness_ along N_.
	 * Each face takes one normal, computed from three of its own vertices, and repeats it for all
	 * four of its indices.
	 */
	private Shape3D createGeometry(Vector3d[] corners) {

		IndexedQuadArray indexedCube = new IndexedQuadArray(8,
				GeometryArray.COORDINATES | GeometryArray.NORMALS, 24);

		Point3d p1 = new Point3d(corners[0]);
		Point3d p2 = new Point3d(corners[1]);
		Point3d p3 = new Point3d(corners[2]);
		Point3d p4 = new Point3d(corners[3]);

		Point3d p5 = new Point3d(corners[0]);
		Point3d p6 = new Point3d(corners[1]);
		Point3d p7 = new Point3d(corners[2]);
		Point3d p8 = new Point3d(corners[3]);

		Vector3d n = new Vector3d(N_);
		n.scale(-thickness_);

		p5.add(n);
		p6.add(n);
		p7.add(n);
		p8.add(n);

		Point3d[] coordinates = { p1, p2, p3, p4, p5, p6, p7, p8 };

		Vector3f normal_0 = SurgeryMath.getPlaneNormal(p1, p3, p4); // front
		Vector3f normal_1 = SurgeryMath.getPlaneNormal(p5, p6, p8); // back
		Vector3f normal_2 = SurgeryMath.getPlaneNormal(p1, p5, p7); // top
		Vector3f normal_3 = SurgeryMath.getPlaneNormal(p2, p4, p8); // bottom
		Vector3f normal_4 = SurgeryMath.getPlaneNormal(p1, p2, p6); // left
		Vector3f normal_5 = SurgeryMath.getPlaneNormal(p8, p4, p3); // right

		Vector3f[] normals = { normal_0, normal_1, normal_2, normal_3,
				normal_4, normal_5 };

		int[] coordinateIndices = new int[] { 0, 2, 3, 1, 4, 5, 7, 6, 0, 4, 6,
				2, 1, 3, 7, 5, 0, 1, 5, 4, 3, 2, 6, 7, };

		int[] normalIndices = new int[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
				3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, };

		indexedCube.setCoordinates(0, coordinates);
		indexedCube.setNormals(0, normals);
		indexedCube.setCoordinateIndices(0, coordinateIndices);
		indexedCube.setNormalIndices(0, normalIndices);

		Shape3D shape = new Shape3D(indexedCube);

		Appearance appearance = getAppearance();
		shape.setAppearance(appearance);

		return shape;
	}

	/**
	 * Builds a new red appearance at 0.5 transparency on every call, so no two shapes share one.
	 */
	private Appearance getAppearance() {

		Color3f color3f = new Color3f(Color.RED);

		Appearance appearance = ControlledShape3D.createAppearance(color3f.x,
				color3f.y, color3f.z);

		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.5f); // 0.0f = opaque, 1.0f = transparent
		ta.setCapability(1);
		ta.setCapability(5);
		ta.setTransparencyMode(3);
		ta.setCapability(3);
		appearance.setTransparencyAttributes(ta);

		return appearance;
	}

	public void clearShapes() {
		clearOcclusionShape();
		clearRightCondylionShape();
		clearLeftCondylionShape();
	}

	public boolean clearOcclusionShape() {
		return clearShapeFromGroup(bgOcclusionShape_);
	}

	public boolean clearRightCondylionShape() {
		return clearShapeFromGroup(bgRightCondyle_);
	}

	public boolean clearLeftCondylionShape() {
		return clearShapeFromGroup(bgLeftCondyle_);
	}

	/**
	 * Returns true only when the group existed and had children to remove. The group itself stays
	 * under the Switch for reuse.
	 */
	private boolean clearShapeFromGroup(BranchGroup group) {
		if (group != null) {
			if (group.getAllChildren() != null) {
				if (group.getAllChildren().hasMoreElements() == true) {
					group.removeAllChildren();
					return true;
				}
			}
		}
		return false;
	}

}
