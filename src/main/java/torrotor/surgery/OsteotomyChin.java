/*
 * Plans a single chin cut: one plane with four corner control points placed relative to the
 * pogonion landmark, which then splits a bone segment. initOsteotomy builds the scene group once
 * and seeds the corners when the pogonion is known. Picking selects corners in pairs, and dragging
 * them reshapes the plane through updatePlanes. doCuts maps three corners to voxel space, cuts the
 * source segment and hands landmarks to the upper or chin piece. resetOsteotomy discards the
 * geometry so that the next initOsteotomy rebuilds it.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxProgressMonitor;

import torrotor.renderer.RendererPanelRT;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class OsteotomyChin extends Osteotomy
{
	private SurgeryPlane plane_;
	private ControlPoint control_0_;
	private ControlPoint control_1_;
	private ControlPoint control_2_;
	private ControlPoint control_3_;
	/**
	 * True once the corners are seeded; it guards against reseeding and gates the repaint.
	 */
	boolean initDone_ = false;

	public OsteotomyChin()
	{
		osteotomyName_ = "Genioplasty";
	}

	@Override
	protected void resetOsteotomy()
	{
		// Clearing initDone_ and nulling both groups makes the next initOsteotomy recreate the
		// plane and reseed the corners.
		initDone_ = false;
		checkBox_.setEnabled(false);
		updateOrientationVectors();
		
		if (bg_ != null)
		{
			og_.removeAllChildren();
			bg_.removeAllChildren();
			og_ = null;
			bg_ = null;
		}
	}

	public void initOsteotomy()
	{
		// The scene group is created once per reset, and later calls reuse plane_.
		if (bg_ == null)
		{
			plane_ = new SurgeryPlane(null, null, null, null, false, null, 0.5f);
			plane_.setPlaneSize(50.0, 100.0);
			plane_.setName("Chin");

			og_ = new OrderedGroup();
			og_.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
			og_.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
			og_.addChild(plane_);

			bg_ = new BranchGroup();
			bg_.setCapability(BranchGroup.ALLOW_DETACH);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg_.addChild(og_);
		}

		AnatomicLandmark pogonion = actionController_.getLandmarkOfType(AnatomicLandmark.Type.POGONION);

		// Corners are seeded only once, and only after the pogonion has a point; otherwise the
		// call just makes sure the groups exist.
		if (pogonion.getPoint() != null && !initDone_)
		{
			CBoneSegment pogonionOwner = this.surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(pogonion);
			Point3d pogonionInHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(pogonion, pogonionOwner, true, false);
			
			double angle = Math.toRadians(-15.0);

			double offset = 10.0;
			
			// The origin starts at the pogonion in head orientation, moves offset along zDir_,
			// then moves a third of the plane width along yDir_; if getWidth() were 50, that
			// second shift would be about 16.7.
			Vector3d origo = new Vector3d(pogonionInHeadOrientation);
			Vector3d dz = new Vector3d(this.zDir_);
			dz.scale(offset);
			origo.add(dz);

			Vector3d dir = new Vector3d(this.yDir_);
			dir.scale(plane_.getWidth() / 3.0);
			origo.add(dir);

			// The corners come from the origin and the two angle arguments; from then on the
			// control points built from them drive the plane.
			Vector3d[] corners = plane_.updateCoords(origo, Math.PI / 2.0, angle, true);
			control_0_ = new ControlPoint(this, corners[0]);
			control_1_ = new ControlPoint(this, corners[1]);
			control_2_ = new ControlPoint(this, corners[2]);
			control_3_ = new ControlPoint(this, corners[3]);

			// The plane is matched to its corners before the points join the group.
			updatePlanes();

			og_.addChild(control_0_);
			og_.addChild(control_1_);
			og_.addChild(control_2_);
			og_.addChild(control_3_);

			initDone_ = true;
		}
		
		// Flags the panel to refresh its Java 3D scene before repainting.
		if (initDone_)
		{
			rayTracingPanel_.m_NeedToUpdateJava3D = true;
			rayTracingPanel_.repaint();
		}
	}

	/**
	 * Corners are selected in pairs: with Alt the pairs are 0 and 2 or 1 and 3, without Alt they
	 * are 0 and 1 or 2 and 3. Each call first clears the list and deselects all four, so value
	 * false leaves nothing selected, and a point outside the four selects nothing.
	 */
	@Override
	public void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown)
	{
		ControlPoint p = null;
		
		selectedControlPoints_.clear();
		
		control_0_.setSelected(false);
		control_1_.setSelected(false);
		control_2_.setSelected(false);
		control_3_.setSelected(false);

		if (isAltDown)
		{
			if (selectedPoint.equals(control_0_) || selectedPoint.equals(control_2_))
			{
				p = control_0_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
				p = control_2_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
			}

			if (selectedPoint.equals(control_1_) || selectedPoint.equals(control_3_))
			{
				p = control_1_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
				p = control_3_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
			}
		}
		else
		{
			if (selectedPoint.equals(control_0_) || selectedPoint.equals(control_1_))
			{
				p = control_0_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
				p = control_1_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
			}

			if (selectedPoint.equals(control_2_) || selectedPoint.equals(control_3_))
			{
				p = control_2_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
				p = control_3_.setSelected(value);
				if (value)
					this.selectedControlPoints_.add(p);
			}
		}
	}

	@Override
	protected void updatePlanes()
	{
		plane_.updateCoords(control_0_.getControlPoint(), control_1_.getControlPoint(), control_2_.getControlPoint(), control_3_.getControlPoint());
	}

	/**
	 * Tests the landmark against the plane's two triangles and keeps the smallest hit distance;
	 * 10000.0 means neither triangle was hit. When the landmark's annotation is selected and a
	 * triangle was hit, triangles of the plane are painted green, and resetPlaneColors later
	 * restores red.
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root)
	{
		double minDist = 10000.0;
		boolean isSelected = root.getCAnnotation().isSelected();
		int[] selectedIndices1 = null;
		int[] selectedIndices2 = null;
		SurgeryPlane selectedPlane = null;

		double d = getDistance(plane_.getCorners()[0], plane_.getCorners()[3], plane_.getCorners()[2], root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if (isSelected)
			{
				selectedIndices1 = plane_.getTriangleIndices(0,3,2);
				selectedIndices2 = plane_.getTriangleIndices(0,1,3);
				selectedPlane = plane_;
			}
		}
		d = getDistance(plane_.getCorners()[0], plane_.getCorners()[1], plane_.getCorners()[3], root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if (isSelected)
			{
				selectedIndices1 = plane_.getTriangleIndices(0,3,2);
				selectedIndices2 = plane_.getTriangleIndices(0,1,3);
				selectedPlane = plane_;
			}
		}

		if (isSelected && minDist != 10000.0 && selectedPlane != null)
		{
			if (selectedIndices1 != null)
				selectedPlane.setTriangleColor(selectedIndices1, Color.GREEN);
			if (selectedIndices2 != null)
				selectedPlane.setTriangleColor(selectedIndices2, Color.GREEN);
		}

		return minDist;
	}

	public void resetPlaneColors()
	{
		if (plane_ != null)
			plane_.setColor(Color.RED);
	}
	
	/**
	 * Requires initOsteotomy to have seeded the control points. Corners 0, 1 and 2 are mapped into
	 * the source segment's voxel space, and the cut plane is built from them in the order 0, 2, 1.
	 */
	public CBoneSegment doCuts(CBoneSegment sourceSegment, ArrayList<CBoneSegment> resultSegments, ArrayList<CBoneSegment> selectedSegments, RendererPanelRT rendererPanelRT, TreeTransferHandler treeTransferHandler, RxProgressMonitor pm, int progress, int progress_step)
	{
		if (pm != null)
			pm.setNote("Genioplasty in progress");
		
		Vector3d point0 = getWorldPointAsVoxelPoint(sourceSegment, this.control_0_.getControlPoint());
		Vector3d point1 = getWorldPointAsVoxelPoint(sourceSegment, this.control_1_.getControlPoint());
		Vector3d point2 = getWorldPointAsVoxelPoint(sourceSegment, this.control_2_.getControlPoint());

		ArrayList<CBoneSegment> tempSegments = new ArrayList<CBoneSegment>();
		
		SurgeryOperators.Plane3D plane = getPlane(point0, point2, point1);
		sourceSegment.addPlane(plane);

		// At least two segments must come back: index 0 is kept as the upper part and index 1 as
		// the chin, and fewer would make get throw.
		tempSegments = cutData(sourceSegment, rendererPanelRT, false);

		if (pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}

		CBoneSegment upper = tempSegments.get(0);
		CBoneSegment chin = tempSegments.get(1);

		chin.setType(18);
		upper.setType(19);

		// The B point and the four lower molar landmarks go with the upper part, and the pogonion
		// goes with the chin piece.
		this.surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.B, upper);
		this.surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR1_LOWER_LEFT, upper);
		this.surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR1_LOWER_RIGHT, upper);
		this.surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR2_LOWER_LEFT, upper);
		this.surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.MOLAR2_LOWER_RIGHT, upper);
		this.surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.POGONION, chin);

		// Both pieces are appended to the caller's list, and the chin piece is also returned.
		resultSegments.add(upper);
		resultSegments.add(chin);

		return chin;
	}

	@Override
	protected int getNumberOfCuts()
	{
		return 1;
	}

}
