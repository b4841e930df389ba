/*
 * Holds the shared state and geometry helpers for planning an osteotomy cut: a plane scene branch
 * under a switch, a checkbox that gates the cut, and draggable sphere control points. init wires
 * in the surgery container, action controller and render panel, then derives head-oriented axes.
 * Subclasses build bg_ and their ControlPoints. The points call back through updatePointSelection
 * and updateControlPoints when they are picked or dragged. Moving points rebuilds the subclass
 * planes and flags root-point distances for recomputation, and getDistance lets subclasses measure
 * how far a root landmark lies from a cut triangle. Static helpers map plane points into a
 * segment's voxel space and pass cutting on to the renderer.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public abstract class Osteotomy
{
	protected SurgeryUI ui_;
	protected SegmentTreePanel segmentTreePanel_;
	protected Window anc_;
	protected RayTracingPanel rayTracingPanel_;
	protected Switch planeSwitch_;
	protected SurgeryContainer surgeryContainer_;
	protected ActionController actionController_;
	protected JCheckBox checkBox_;
	
	/**
	 * Root of the subclass's plane scene graph; it stays null until a subclass builds it, and
	 * attachPlaneBranchGroup returns null until then.
	 */
	protected BranchGroup bg_;
	protected OrderedGroup og_;
	protected String osteotomyName_ = "";
	protected static Font boldFont_ = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, RomexisLookAndFeel.getFontSize());
	
	/**
	 * The points that updateControlPoints moves together; subclasses refill this list in
	 * updatePointSelection.
	 */
	protected ArrayList<ControlPoint> selectedControlPoints_ = new ArrayList<ControlPoint>();
	
	// world axes rotated by the head orientation of the root segment.
	protected Vector3d xDir_ = new Vector3d(1.0, 0.0, 0.0);
	protected Vector3d yDir_ = new Vector3d(0.0, 1.0, 0.0);
	protected Vector3d zDir_ = new Vector3d(0.0, 0.0, 1.0);

	/**
	 * Order matters here: ui_ must be set before the window ancestor and tree panel are looked up
	 * from it, and the container must be stored before updateOrientationVectors reads the root
	 * segment.
	 */
	protected void init(SurgeryContainer surgeryContainer, ActionController actionController, RayTracingPanel rayTracingPanel, Switch planeSwitch)
	{
		this.surgeryContainer_ = surgeryContainer;
		this.actionController_ = actionController;
		this.rayTracingPanel_ = rayTracingPanel;
		this.planeSwitch_ = planeSwitch;
		this.ui_ = surgeryContainer_.getGUI();
        this.anc_ = SwingUtilities.getWindowAncestor(ui_);
        this.segmentTreePanel_ = ui_.getSegmentTreePanel();

        updateOrientationVectors();
	}
	
	public void updateOrientationVectors()
	{
		// Without a container the axes keep their previous values, which on a fresh instance are
		// the unrotated world axes.
		if (surgeryContainer_ != null)
		{
			Matrix4d rotation = this.surgeryContainer_.getRootSegment().getHeadOrientationInWorld();
			// Zeroing the translation column leaves only the rotational part in the transform
			// applied to the unit axes below.
			rotation.m03 = 0.0;
			rotation.m13 = 0.0;
			rotation.m23 = 0.0;
			
			Transform3D t = new Transform3D(rotation);
			this.xDir_ = new Vector3d(1.0, 0.0, 0.0);
			t.transform(xDir_);
			xDir_.normalize();

			this.yDir_ = new Vector3d(0.0, 1.0, 0.0);
			t.transform(yDir_);
			xDir_.normalize();

			this.zDir_ = new Vector3d(0.0, 0.0, 1.0);
			t.transform(zDir_);
			xDir_.normalize();
		}
	}

	/**
	 * createCheckBox must run first, because checkBox_ is null before it; the same holds for
	 * isEnabled, isSelected and setSelected.
	 */
	public void enableOsteotomy()
	{
		checkBox_.setEnabled(true);
	}
	
	public boolean isEnabled()
	{
		return checkBox_.isEnabled();
	}

	public boolean isSelected()
	{
		return checkBox_.isSelected();
	}
	
	public void setSelected(boolean value)
	{
		checkBox_.setSelected(value);
	}

	/**
	 * Each call builds a new checkbox labelled with osteotomyName_, unselected and disabled until
	 * enableOsteotomy, and replaces the box that the other accessors read.
	 */
	public JCheckBox createCheckBox()
	{
		this.checkBox_ = new JCheckBox(osteotomyName_);
		checkBox_.setSelected(false);
		checkBox_.setEnabled(false);

		return checkBox_;
	}

	/**
	 * Translates every selected point by the same dt, then rebuilds the subclass planes from the
	 * moved points, and only then flags root-point distances so they are recomputed against the
	 * new planes. With an empty selection only the rebuild and the flag happen.
	 */
	public void updateControlPoints(Vector3d dt)
	{
		for (ControlPoint p : selectedControlPoints_)
			p.updateTransform(dt);

		updatePlanes();
		actionController_.needToUpdateRootPointDistances();
	}

	protected abstract void updatePlanes();
	protected abstract double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root);
	protected abstract void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown);
	protected abstract void resetOsteotomy();
	protected abstract int getNumberOfCuts();
	
	public BranchGroup attachPlaneBranchGroup()
	{
		if (bg_ == null)
			return null;

		// A Java 3D node may have only one parent, so bg_ is added to the switch only when it is
		// not already attached; repeated calls return the same group.
		if (bg_.getParent() == null)
			planeSwitch_.addChild(bg_);
		
		return bg_;
	}

	public BranchGroup getBranchGroup()
	{
		return bg_;
	}

	/**
	 * Projects the landmark, transformed by its owner segment, onto the plane through c1, c2 and
	 * c3, then casts a ray from the landmark toward that foot point. The distance counts only when
	 * the ray hits the triangle; otherwise the method returns -1.
	 */
	public double getDistance(Vector3d c1, Vector3d c2, Vector3d c3, AnatomicLandmark root)
	{
		Vector3f planeNormal = SurgeryMath.getPlaneNormal(new Point3d(c1), new Point3d(c2), new Point3d(c3));
		Vector3f pointOnPlane = new Vector3f(c1);

		CBoneSegment ownerSegment = this.surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(root);
		
		Point3d point = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(root, ownerSegment, true, true);
		
		Vector3f pointf = new Vector3f(point);

		pointOnPlane = SurgeryMath.projectPointOnPlane(planeNormal, pointOnPlane, pointf);

		Vector3d intersection = new Vector3d();

		Vector3d ray = new Vector3d(pointOnPlane);
		ray.sub(point);

		// The length is copied before normalizing, because the ray test needs a unit direction
		// while the result is the unnormalized length; a landmark 4 units off the plane that hits
		// the triangle returns 4.0.
		Vector3d dist = new Vector3d(ray);
		ray.normalize();

		int intersects = SurgeryMath.rayIntersectsTriangle(c1, c2, c3, ray, point, intersection);

		if (intersects == 1)
			return dist.length();

		return -1.0;
	}

	/**
	 * Maps a world point to voxel coordinates: undo the head orientation (identity when none is
	 * set), divide by the pixel size, then flip z against the root depth. For example, pixel size
	 * 0.5 and z = 10 after the inverse give 20, and with getRootSizeZ() of 200 the result z is
	 * 180.
	 */
	public static Vector3d getWorldPointAsVoxelPoint(CBoneSegment segment, Vector3d pointOnPlane)
	{
		Matrix4d headOrientation = new Matrix4d();
		headOrientation.setIdentity();

		// The matrix is copied, so the invert below works on a local matrix rather than on the
		// object the segment returned.
		if (segment.getHeadOrientationInWorld() != null)
			headOrientation = new Matrix4d(segment.getHeadOrientationInWorld());

		headOrientation.invert();
		Point3d p = new Point3d(pointOnPlane);
		headOrientation.transform(p);

		Vector3d p_inVoxels = new Vector3d(p);
		p_inVoxels.scale(1.0 / segment.getPixelSize_mm());
		p_inVoxels.z = (float)(segment.getRootSizeZ() - p_inVoxels.z);
		
		return p_inVoxels;
	}

	
	
	/**
	 * Delegates to the renderer; what cutModel does and how the returned segments are ordered are
	 * decided by RendererPanelRT.
	 */
	public static ArrayList<CBoneSegment> cutData(CBoneSegment segment, RendererPanelRT rendererPanelRT, boolean cutModel)
	{		
		ArrayList<CBoneSegment> resultSegments = rendererPanelRT.cutData(segment, cutModel);
		return resultSegments;
	}

	public static void moveSurfOverlaysToPreassignedTarget(RendererPanelRT rendererPanelRT, CBoneSegment fromSegment, CBoneSegment newTargetSegment)
	{
		rendererPanelRT.moveSurfOverlaysToPreassignedTarget(fromSegment, newTargetSegment);
	}
	

	/**
	 * Does nothing when either segment is null; otherwise it moves segment under targetSegment
	 * through the tree transfer handler.
	 */
	public void changeSegmentParent(CBoneSegment segment, CBoneSegment targetSegment, TreeTransferHandler treeTransferHandler)
	{
		if (targetSegment == null || segment == null)
			return;

		treeTransferHandler.moveSegmentToTargetSegment(targetSegment, segment, false, false);
	}

	/**
	 * Any exception from the join is logged and not rethrown, so callers carry on even if the join
	 * fails.
	 */
	public void joinSubSegments(CBoneSegment parent)
	{
		try
		{
			segmentTreePanel_.joinSubSegmentsAsOne(parent, false, false, true);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * The plane passes through c1, with the normal that SurgeryMath derives from the three points
	 * in the given order.
	 */
	public SurgeryOperators.Plane3D getPlane(Vector3d c1, Vector3d c2, Vector3d c3)
	{
		Vector3d normal = SurgeryMath.getPlaneNormal(c1, c2, c3);
		return new SurgeryOperators.Plane3D(normal, c1);
	}

	/**
	 * Builds a detachable group holding a radius-5 sphere in colour c at p, set up like a
	 * ControlPoint but not tied to any osteotomy.
	 */
	protected BranchGroup DEBUD_bg(Color c, Vector3d p)
	{
		BranchGroup bg = new BranchGroup();
		Color3f color = new Color3f(c);
		Sphere sphere = new Sphere(5.0f);
		Appearance appearance = ControlledShape3D.createAppearance(color.x, color.y, color.z);

		TransformGroup tfxGroup = new TransformGroup();
		tfxGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		Vector3d point = new Vector3d(p);
		Transform3D t = new Transform3D();
		t.setTranslation(point);
		tfxGroup.setTransform(t);

		tfxGroup.addChild(sphere);
		sphere.setCapability(19);
		sphere.setCapability(15);
		sphere.setCapability(18);
		sphere.setCapability(14);
		sphere.setCapability(13);
		sphere.setCapability(12);
		sphere.setAppearance(appearance);

		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(tfxGroup);

		return bg;
	}


	/**
	 * A detachable scene branch that draws a small sphere at controlPoint_. It keeps that vector
	 * in step with its TransformGroup and forwards pick and drag events to its osteotomy.
	 */
	public class ControlPoint extends BranchGroup
	{
		private Osteotomy osteotomy_;
		private Vector3d controlPoint_;
		private float radius_ = 2.0f;
		private TransformGroup tfxGroup_;
		private Appearance appearance_;
		/**
		 * setSelected swaps these into appearance_: green while selected, the default colour
		 * otherwise.
		 */
		private Material selectedMaterial_;
		private Material defaultMaterial_;
        private boolean isSelected_ = false;

		public ControlPoint(Osteotomy osteotomy, Vector3d point)
		{
			this.osteotomy_ = osteotomy;
			// Copied, so later moves do not change the caller's vector.
			this.controlPoint_ = new Vector3d(point);
			this.selectedMaterial_ = createMaterial(Color.GREEN);
			this.defaultMaterial_ = createMaterial(Color.RED);

			Sphere sphere = new Sphere(radius_);
			Color3f color = new Color3f(Color.RED);
			this.appearance_ = ControlledShape3D.createAppearance(color.x, color.y, color.z);

			tfxGroup_ = new TransformGroup();
			tfxGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tfxGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			tfxGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			tfxGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

			Transform3D t = new Transform3D();
			t.setTranslation(this.controlPoint_);
			tfxGroup_.setTransform(t);

			tfxGroup_.addChild(sphere);
			sphere.setCapability(19);
			sphere.setCapability(15);
			sphere.setCapability(18);
			sphere.setCapability(14);
			sphere.setCapability(13);
			sphere.setCapability(12);
			sphere.setAppearance(appearance_);

			this.setCapability(BranchGroup.ALLOW_DETACH);
			this.addChild(tfxGroup_);
		}
		
		/**
		 * Same as the other constructor, except that c rather than red is the material applied
		 * when the point is deselected.
		 */
		public ControlPoint(Osteotomy osteotomy, Vector3d point, Color c)
		{
			this.osteotomy_ = osteotomy;
			this.controlPoint_ = new Vector3d(point);
			this.selectedMaterial_ = createMaterial(Color.GREEN);
			this.defaultMaterial_ = createMaterial(c);

			Sphere sphere = new Sphere(radius_);
			Color3f color = new Color3f(Color.RED);
			this.appearance_ = ControlledShape3D.createAppearance(color.x, color.y, color.z);

			tfxGroup_ = new TransformGroup();
			tfxGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tfxGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			tfxGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			tfxGroup_.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

			Transform3D t = new Transform3D();
			t.setTranslation(this.controlPoint_);
			tfxGroup_.setTransform(t);

			tfxGroup_.addChild(sphere);
			sphere.setCapability(19);
			sphere.setCapability(15);
			sphere.setCapability(18);
			sphere.setCapability(14);
			sphere.setCapability(13);
			sphere.setCapability(12);
			sphere.setAppearance(appearance_);

			this.setCapability(BranchGroup.ALLOW_DETACH);
			this.addChild(tfxGroup_);
		}

		/**
		 * Moves the point relative to where it is: composing two pure translations adds them. A
		 * point at (1,2,3) with tr (0.5,0,-1) ends at (1.5,2,2), and both the drawn sphere and
		 * controlPoint_ take the new position.
		 */
		public void updateTransform(Vector3d tr)
		{
			Matrix4d currentMat = new Matrix4d();
			currentMat.setIdentity();
			currentMat.m03 = controlPoint_.x;
			currentMat.m13 = controlPoint_.y;
			currentMat.m23 = controlPoint_.z;

			Matrix4d dMat = new Matrix4d();
			dMat.setIdentity();
			dMat.m03 = tr.x;
			dMat.m13 = tr.y;
			dMat.m23 = tr.z;

			currentMat.mul(dMat, currentMat);

			tfxGroup_.setTransform(new Transform3D(currentMat));

			controlPoint_.x = currentMat.m03;
			controlPoint_.y = currentMat.m13;
			controlPoint_.z = currentMat.m23;
		}

		/**
		 * Returns the live vector, not a copy, so changing it alters the stored position without
		 * moving the sphere.
		 */
		public Vector3d getControlPoint()
		{
			return controlPoint_;
		}

		/**
		 * Places the point absolutely at tr and discards the previous position, unlike
		 * updateTransform.
		 */
		public void setTransform(Vector3d tr)
		{
			Matrix4d dMat = new Matrix4d();
			dMat.setIdentity();
			dMat.m03 = tr.x;
			dMat.m13 = tr.y;
			dMat.m23 = tr.z;

			tfxGroup_.setTransform(new Transform3D(dMat));

			controlPoint_.x = dMat.m03;
			controlPoint_.y = dMat.m13;
			controlPoint_.z = dMat.m23;
		}

		public double getRadius()
		{
			return radius_;
		}

		/**
		 * Returns this, so a caller can set the state and collect the point in one expression.
		 */
		public ControlPoint setSelected(boolean value)
		{
            isSelected_ = value;
            
			if (value)
				appearance_.setMaterial(selectedMaterial_);
			else
				appearance_.setMaterial(defaultMaterial_);
			
			return this;
		}

		public void pointPicked(boolean value, boolean isAltDown)
		{
			osteotomy_.updatePointSelection(value, this, isAltDown);
		}
		
		/**
		 * Uses the point's current selected flag as the requested state.
		 */
		public void pointPicked(boolean isAltDown)
		{
			osteotomy_.updatePointSelection(isSelected_, this, isAltDown);
		}
		
		/**
		 * A drag on one point moves the osteotomy's whole selection, not just this point.
		 */
		public void updateTranslationVector(Vector3d dt)
		{
			osteotomy_.updateControlPoints(dt);
		}

		/**
		 * Ambient and diffuse share the colour, with a white highlight; the read and write
		 * capabilities let the material change while it is live.
		 */
		private Material createMaterial(Color c)
		{
			Color3f color = new Color3f(c);
			Material material = new Material();
			Color3f ambientColor = new Color3f(color.x, color.y, color.z);
			Color3f diffuseColor = new Color3f(color.x, color.y, color.z);
			Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

			material.setShininess(12.5f);
			material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor);
			material.setSpecularColor(specularColor);

			material.setCapability(Material.ALLOW_COMPONENT_READ);
			material.setCapability(Material.ALLOW_COMPONENT_WRITE);

			return material;
		}
	}
}
