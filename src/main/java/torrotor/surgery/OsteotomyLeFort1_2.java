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

public class OsteotomyLeFort1_2 extends Osteotomy
{

	/**
	 * Right-side quads: the front one takes corners R2, R0, R3, R1 and the back one R4, R2, R5, R3
	 * in updatePlanes, so the two share the R2–R3 edge.
	 */
	private SurgeryPlane plane_R_front_;
	private SurgeryPlane plane_R_back_;
	
	private SurgeryPlane plane_L_front_;
	private SurgeryPlane plane_L_back_;
	
	/**
	 * Sized 40 by 40 in initOsteotomy; its four corner points define the second plane of the
	 * eighth cut, which splits the middle piece into left and right.
	 */
	private SurgeryPlane plane_vert_;
	
	/**
	 * Spans L6, L5, R6, R5 across the back of both sides.
	 */
	private SurgeryPlane plane_depth_;
	
	private SurgeryPlane plane_LR_;
	

	/**
	 * Right-side points; R0 and R1 start at the same position and are always selected together,
	 * and R4 sits at the midpoint of R5 and L5.
	 */
	private ControlPoint control_R0_;
	private ControlPoint control_R1_;
	private ControlPoint control_R2_;
	private ControlPoint control_R3_;
	private ControlPoint control_R4_;
	private ControlPoint control_R5_;
	private ControlPoint control_R6_;
	
	/**
	 * Left-side mirror of the right points; L4 is created at the same position as R4.
	 */
	private ControlPoint control_L0_;
	private ControlPoint control_L1_;
	private ControlPoint control_L2_;
	private ControlPoint control_L3_;
	private ControlPoint control_L4_;
	private ControlPoint control_L5_;
	private ControlPoint control_L6_;
	
	
	/**
	 * Corners of plane_vert_, taken from the corner array that updateCoords returns in
	 * initVerticalPlanes.
	 */
	private ControlPoint control_vertFront_upper_;
	private ControlPoint control_vertFront_lower_;
	
	private ControlPoint control_vertBack_upper_;
	private ControlPoint control_vertBack_lower_;
	
	
	/**
	 * Guards against recomputing the points and adding them to og_ twice; resetOsteotomy clears
	 * it.
	 */
	boolean initDone_ = false;
	
	/**
	 * Flat x, y, z triples of a Catmull-Rom curve through the right, front and left occlusion
	 * points, set in initVerticalPlanes and walked by updateBase.
	 */
	private double[] spline_;
	
	/**
	 * Point index, not array index, of the middle spline sample; multiply by 3 to reach its x
	 * value.
	 */
	private int centerIndex_;
	
	/**
	 * Signed distance along the spline from the center sample at which the vertical plane is
	 * placed; starts at 0.0.
	 */
	private double offset_vert_ = 0.0;
	
	public OsteotomyLeFort1_2()
	{

		osteotomyName_ = "Le Fort 1 - 2 piece";

	}

	
	@Override
	protected void resetOsteotomy()
	{
		
		// Clearing the flag lets the next initOsteotomy recompute every control point from the
		// current landmarks.
		initDone_ = false;

		checkBox_.setEnabled(false);
		
		updateOrientationVectors();
		
		// Remove old branch group
		if(bg_ != null)
		{
			// Emptying and nulling both groups sends the next initOsteotomy into its bg_ == null
			// branch, which creates fresh planes.
			og_.removeAllChildren();
			bg_.removeAllChildren();
			og_ = null;
			bg_ = null;
		}
	}

	
	public void initOsteotomy()
	{
		// Initialize geometries
		if (bg_ == null)
		{
			// Every plane starts with no geometry; corners come later from updatePlanes or, for
			// plane_vert_, from setBase and updateCoords in initVerticalPlanes.
			plane_R_front_ = new SurgeryPlane(null, null, null, null,false,null,0.5f);
			plane_R_front_.setName("Le Fort 1 - R front");
			
			plane_R_back_ = new SurgeryPlane(null, null, null, null, false,null,0.5f);
			plane_R_back_.setName("Le Fort 1 - R back");
			
			plane_vert_ = new SurgeryPlane(null, null, null, null, false,null,0.5f);
			// Only the vertical plane gets an explicit size and rotation center; its first corners
			// are generated from a base and origin rather than taken from control points.
			plane_vert_.setPlaneSize(40, 40);
			plane_vert_.setRotationCenter(10, 0.0);
			plane_vert_.setName("Le Fort 1 - L vert");
			
			plane_L_front_ = new SurgeryPlane(null, null, null, null, false,null,0.5f);
			plane_L_front_.setName("Le Fort 1 - L front");
			
			plane_L_back_ = new SurgeryPlane(null, null, null, null, false,null,0.5f);
			plane_L_back_.setName("Le Fort 1 - L back");
			
			plane_depth_ = new SurgeryPlane(null, null, null, null, false,null,0.5f);
			plane_depth_.setName("Le Fort 1 - depth");
			
			plane_LR_ = new SurgeryPlane(null, null, null, null, false,null,0.5f);
			plane_LR_.setName("Le Fort 1 - LR");
			
			
			// Extend and write capabilities let control points be added as children after the
			// group is built, which happens later in this method once the landmarks exist.
			og_ = new OrderedGroup();
			og_.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
			og_.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
			og_.addChild(plane_R_front_);
			og_.addChild(plane_R_back_);
			og_.addChild(plane_vert_);
			og_.addChild(plane_L_front_);
			og_.addChild(plane_L_back_);
			og_.addChild(plane_depth_);
			og_.addChild(plane_LR_);

			bg_ = new BranchGroup();

			// Some capabilities that we'll need later (detach, children extend/read/write)
			bg_.setCapability(17);
			bg_.setCapability(14);
			bg_.setCapability(12);
			bg_.setCapability(13);

			bg_.addChild(og_);

		}
		
		
		// The four landmarks are fetched on every call; the placement below runs only when all
		// four have a point and initDone_ is still false.
		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);

		AnatomicLandmark occL = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT);
		AnatomicLandmark occR = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
		AnatomicLandmark occF = actionController_.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT);

		
		// If any landmark is still unset, nothing is placed, and unless an earlier call finished,
		// no repaint is requested.
		if (ans.getPoint() != null && occL.getPoint() != null && occR.getPoint() != null && occF.getPoint() != null && !initDone_)
		{
			// width is the sideways reach from R0/L0 to R3/L3; depth is how far back along yDir_
			// R2/L2 lie from R0/L0.
			double width = 40;
			double depth = 25;

			// Get point coordinates in the head system
			CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
			// ANS is transformed relative to the root segment, so every point placed below is in
			// head-system coordinates.
			Point3d ansInHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(ans, rootSegment, true, false);

			// Right control points
			Vector3d r0 = new Vector3d(ansInHeadOrientation);
			
			Vector3d dx = new Vector3d(xDir_);
			Vector3d dz = new Vector3d(zDir_);
			
			dz.scale(5.0);
			dx.scale(5.0);

			// Offsets from ANS are given below as (xDir_, yDir_, zDir_) multiples: r0 = (5, 0, 5).
			r0.add(dz);
			r0.add(dx);
			
			Vector3d r2 = new Vector3d(r0);
			Vector3d dy = new Vector3d(yDir_);
			dy.scale(depth);
			r2.add(dy);
			
			dz = new Vector3d(zDir_);
			dz.scale(-5.0);
			
			// r2 = r0 + 25·yDir_ − 5·zDir_ = (5, 25, 0).
			r2.add(dz);
			
			Vector3d r3 = new Vector3d(r2);
			dx = new Vector3d(xDir_);
			dx.scale(width);
			r3.add(dx);
			
			Vector3d r1 = new Vector3d(r0);
			r1.add(dx);
			
			dz = new Vector3d(zDir_);
			dz.scale(-10.0);
			// r3 = r2 + 40·xDir_ − 10·zDir_ = (45, 25, −10).
			r3.add(dz);
			r1.add(dz);
			

			// R1 is created at r0 as well, so R0 and R1 coincide at start.
			control_R0_ = new ControlPoint(this, r0);
            control_R1_ = new ControlPoint(this, r0);

			control_R2_ = new ControlPoint(this, r2);
            control_R3_ = new ControlPoint(this, r3);

            // R5 lies 25 further along yDir_ than R3: (45, 50, −10).
            Vector3d r5 = new Vector3d(control_R3_.getControlPoint());
            
			dy = new Vector3d(yDir_);
			dy.scale(25);
			r5.add(dy);
			
            control_R5_ = new ControlPoint(this, r5);
            
			// Left control points
            Vector3d l0 = new Vector3d(ansInHeadOrientation);
            
            
            
            // Mirror of the right side with xDir_ negated: l0 = (−5, 0, 5), l2 = (−5, 25, 0), l3 =
            // (−45, 25, −10), l5 = (−45, 50, −10).
            dx = new Vector3d(xDir_);
            dz = new Vector3d(zDir_);
			dz.scale(5.0);
			dx.scale(-5.0);

			l0.add(dz);
			l0.add(dx);

			
            Vector3d l2 = new Vector3d(l0);
            dy = new Vector3d(yDir_);
			dy.scale(depth);
			l2.add(dy);
			
			dz = new Vector3d(zDir_);
			dz.scale(-5.0);
			
			l2.add(dz);
            Vector3d l3 = new Vector3d(l2);
            dx = new Vector3d(xDir_);
			dx.scale(-width);
			l3.add(dx);
			Vector3d l1 = new Vector3d(l0);
			l1.add(dx);
			
			
			dz = new Vector3d(zDir_);
			dz.scale(-10.0);
			l3.add(dz);
			l1.add(dz);
            
            // L0 and L1 coincide at start, like R0 and R1.
            control_L0_ = new ControlPoint(this, l0);
            control_L1_ = new ControlPoint(this, l0);
            
            control_L2_ = new ControlPoint(this, l2);
            control_L3_ = new ControlPoint(this, l3);
            
            Vector3d l5 = new Vector3d(control_L3_.getControlPoint());
            
            dy = new Vector3d(yDir_);
            dy.scale(25);
            l5.add(dy);
            
            control_L5_ = new ControlPoint(this, l5);
            
            

			// Calculate r4 as the midpoint of R5 and L5
            Vector3d dir = new Vector3d(control_L5_.getControlPoint());
            // Midpoint of R5 and L5: the ±45 sideways offsets cancel, giving r4 = (0, 50, −10),
            // shared by R4 and L4 so both back planes meet there.
            dir.sub(control_R5_.getControlPoint());
            dir.scale(0.5);
            
            Vector3d r4 = new Vector3d(control_R5_.getControlPoint());
            r4.add(dir);
            
            control_R4_ = new ControlPoint(this, r4);
            control_L4_ = new ControlPoint(this, r4);
            
            // R6 and L6 sit 30 below R5 and L5 along zDir_; they close the depth plane and bound
            // cuts 3, 6 and 7.
            Vector3d controlPointLowR = new Vector3d(control_R5_.getControlPoint());
            Vector3d controlPointLowL = new Vector3d(control_L5_.getControlPoint());
            
            dz = new Vector3d(zDir_);
            dz.scale(-30.0);
            controlPointLowR.add(dz);
            controlPointLowL.add(dz);
            
            control_R6_ = new ControlPoint(this, controlPointLowR);
            control_L6_ = new ControlPoint(this, controlPointLowL);
            
            // Must run before updatePlanes, which reads the four vertical control points created
            // there.
            initVerticalPlanes(occL, occF, occR);
			
			updatePlanes();
			
			// Only these twelve points are added to the ordered group; R1, R2, R4, L1, L2 and L4
			// are not added here.
			og_.addChild(control_R0_);

			og_.addChild(control_R3_);
			og_.addChild(control_R5_);
			og_.addChild(control_R6_);
			
			og_.addChild(control_L0_);
			og_.addChild(control_L3_);
			og_.addChild(control_L5_);
			og_.addChild(control_L6_);

            og_.addChild(control_vertFront_upper_);
            og_.addChild(control_vertFront_lower_);
            og_.addChild(control_vertBack_upper_);
            og_.addChild(control_vertBack_lower_);
			
			initDone_ = true; // To avoid multiple addition
		}
		
		if (initDone_ == true)
		{
			// Requests a scene rebuild and repaint; this also runs on repeated calls once
			// initDone_ is set.
			rayTracingPanel_.m_NeedToUpdateJava3D = true;
			rayTracingPanel_.repaint();
		}

	}
	
	
	/**
	 * Fits a curve through the occlusion points, places plane_vert_ at offset_vert_ along it, and
	 * creates the four vertical control points from the plane's corners.
	 */
	private void initVerticalPlanes(AnatomicLandmark occL, AnatomicLandmark occF, AnatomicLandmark occR)
	{
	    
		// Get point coordinates in the head system
    	Point3d occL_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL, surgeryContainer_.getRootSegment(), true, false);
    	Point3d occR_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR, surgeryContainer_.getRootSegment(), true, false);
    	Point3d occF_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF, surgeryContainer_.getRootSegment(), true, false);
        

        // Get occlusion plane
        Vector3f occlusionNormal = SurgeryMath.getPlaneNormal(new Vector3f(occF_InHeadOrientation),
        													  new Vector3f(occL_InHeadOrientation),
        													  new Vector3f(occR_InHeadOrientation));
        // Normal of the plane through the front, left and right occlusion points; it becomes the
        // uz axis of the vertical plane's base.
        occlusionNormal.normalize();

        // Get spline for left and right side
		double[] occlusionControlPoints = new double[9];

		// The order right, front, left fixes the curve's direction: higher indices run toward the
		// left point, the way positive offsets walk in updateBase.
		occlusionControlPoints[0] = occR_InHeadOrientation.x;
		occlusionControlPoints[1] = occR_InHeadOrientation.y;
		occlusionControlPoints[2] = occR_InHeadOrientation.z;

		occlusionControlPoints[3] = occF_InHeadOrientation.x;
		occlusionControlPoints[4] = occF_InHeadOrientation.y;
		occlusionControlPoints[5] = occF_InHeadOrientation.z;

		occlusionControlPoints[6] = occL_InHeadOrientation.x;
		occlusionControlPoints[7] = occL_InHeadOrientation.y;
		occlusionControlPoints[8] = occL_InHeadOrientation.z;

		// The result is read as consecutive x, y, z triples.
		spline_ = SplineFactory.createCatmullRom(occlusionControlPoints, 10);
        
        // Find subpoint
        Vector3d verticalPlaneNormal = new Vector3d(1,0,0);
        
        CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
        
        // Volume width in millimetres: voxel count along x times the voxel size.
        double xs = rootSegment.getSizeX() * rootSegment.getPixelSizeMM();
        
        // With normal (1,0,0), this point defines the plane x = xs/2 halfway across the volume.
        Vector3d pointOnVerticalPlane = new Vector3d(xs/2.0, 0.0, 0.0);
        
        // Integer division picks the middle sample: 63 doubles give 63/3 = 21 points and 21/2 =
        // 10.
        centerIndex_ = spline_.length/3/2;
        
        Vector3d v1 = new Vector3d(spline_[3*centerIndex_],
        						   spline_[3*centerIndex_+1],
        						   spline_[3*centerIndex_+2]);
        
        Vector3d v2 = new Vector3d(spline_[3*centerIndex_],
 						           spline_[3*(centerIndex_+1)+1],
						           spline_[3*(centerIndex_+1)+2]);
        
        Vector3d uz_ = new Vector3d(occlusionNormal);
        
        Vector3d ux_ = new Vector3d(v2);
        ux_.sub(v1);
        ux_.normalize();
        
        Vector3f line = new Vector3f(ux_);
        
        // p is where the line through v1 along ux_ crosses x = xs/2, and origo_ = v1 + (p − v1) is
        // that crossing point.
        Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(new Vector3f(verticalPlaneNormal),
        									  				 new Vector3f(pointOnVerticalPlane), 
        									  				 line, 
        									  				 new Vector3f(v1));
        
        Vector3d dir = new Vector3d(p);
        dir.sub(v1);
        
        Vector3d origo_ = new Vector3d(v1);
        origo_.add(dir);
        
        Vector3d uy_ = new Vector3d();
        uy_.cross(uz_, ux_);
        
        // The axes and origin from updateBase replace the ones computed above; uz_ stays the
        // occlusion normal.
        Vector3d[] results = updateBase(offset_vert_, uz_);
        
        ux_ = results[0];
        uy_ = results[1];
        origo_ = results[2];
        
        // updatePlanes later passes these points back in index order 0 (back lower), 1 (front
        // lower), 2 (back upper), 3 (front upper).
        plane_vert_.setBase(ux_, uy_, uz_);
        Vector3d[] corners_L = plane_vert_.updateCoords(origo_, 0.0, 0.0, true);

        control_vertFront_upper_ = new ControlPoint(this, corners_L[3]);
        control_vertFront_lower_ = new ControlPoint(this, corners_L[1]);
        control_vertBack_upper_  = new ControlPoint(this, corners_L[2]);
        control_vertBack_lower_  = new ControlPoint(this, corners_L[0]);
	}

	
	
	
	
	
	
	
	/**
	 * Walks segment by segment from centerIndex_ and returns {ux, uy, origin} for the first
	 * segment where the summed length passes |offset|. If the walk never passes it, all three
	 * entries stay null.
	 */
	private Vector3d[] updateBase(double offset, Vector3d uz)
	{
		double distFromCenter = 0.0;
		// At most points/2 − 1 segments are summed, which keeps indices inside the array: with 21
		// points and center 10, i runs 0 to 9 and reaches index 20 at most, or index 1 on the
		// negative side.
		Vector3d[] results = new Vector3d[3];

		// Walk along the spline from its center until the offset distance is reached
		for(int i=0; i<spline_.length/3/2-1; i++)
		{
			Vector3d v1 = null;
			Vector3d v2 = null;
			
			// Negative offsets step toward lower indices; v1 is the lower end and v2 the point
			// just above it, so ux still points toward higher indices.
			if(offset < 0.0)
			{
				v1 = new Vector3d(spline_[3 * (centerIndex_ - i)],
								  spline_[3 * (centerIndex_ - i) + 1],
								  spline_[3 * (centerIndex_ - i) + 2]);
			
				v2 = new Vector3d(spline_[3 * (centerIndex_ - i + 1)],
								  spline_[3 * (centerIndex_ - i + 1) + 1],
								  spline_[3 * (centerIndex_ - i + 1) + 2]);
			
			}
			else
			{
		        v1 = new Vector3d(spline_[3 * (centerIndex_ + i)],
		        				  spline_[3 * (centerIndex_ + i) + 1],
		        				  spline_[3 * (centerIndex_ + i) + 2]);
	        
		        v2 = new Vector3d(spline_[3 * (centerIndex_ + i + 1)],
		        				  spline_[3 * (centerIndex_ + i + 1) + 1],
		        				  spline_[3 * (centerIndex_ + i + 1) + 2]);
	        
			}
			
			Vector3d dist = new Vector3d(v2);
			dist.sub(v1);
			distFromCenter += dist.length();
			
			// The strict comparison means an offset of 0 stops at the first segment of non-zero
			// length.
			if(distFromCenter > Math.abs(offset))
			{
				
				Vector3d ux = new Vector3d(v2);
				ux.sub(v1);
				ux.normalize();
				
		        // Worked example with segments of length 2 and offset 3: i=0 sums 2, i=1 sums 4 >
		        // 3, subDistance is 1, negated to −1 for a positive offset, so origo = v1 − ux
		        // with v1 the point at center + 1.
		        double subDistance = distFromCenter - Math.abs(offset);
		        
		        if(offset >= 0.0)
		        {
		        	subDistance *= -1.0;
		        }
		        
		        Vector3d dir = new Vector3d(ux);
		        dir.scale(subDistance);
		        
		        Vector3d origo = new Vector3d(v1);
		        origo.add(dir);
		        
		        Vector3d uy = new Vector3d();
		        // uy = uz × ux completes the right-handed base passed to plane_vert_.setBase.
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
	 * Deselects all eighteen points, then reselects the group the picked point belongs to and
	 * lists its members in selectedControlPoints_; with value false the list stays empty.
	 */
	@Override
	protected void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown)
	{
		ControlPoint p = null;

		// The list is rebuilt on every call, so only the newest group is held.
		selectedControlPoints_.clear();
		
		control_R0_.setSelected(false);
		control_R1_.setSelected(false);
		control_R2_.setSelected(false);
		control_R3_.setSelected(false);
		control_R4_.setSelected(false);
		control_R5_.setSelected(false);
		control_R6_.setSelected(false);
		
		control_L0_.setSelected(false);
		control_L1_.setSelected(false);
		control_L2_.setSelected(false);
		control_L3_.setSelected(false);
		control_L4_.setSelected(false);
		control_L5_.setSelected(false);
		control_L6_.setSelected(false);
		
		control_vertFront_upper_.setSelected(false);
		control_vertFront_lower_.setSelected(false);
		
		control_vertBack_upper_.setSelected(false);
		control_vertBack_lower_.setSelected(false);
		
		// With Alt held, only the front vertical pair can be selected, and always together;
		// picking any other point leaves everything deselected.
		if(isAltDown)
		{
			if (selectedPoint.equals(control_vertFront_upper_) || selectedPoint.equals(control_vertFront_lower_))
			{
				p = control_vertFront_upper_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				p = control_vertFront_lower_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
		}
		else
		{
			
			// R1, which starts at R0's position, is selected with it, so the pair stays grouped.
			if (selectedPoint.equals(control_R0_))
			{
				// R0
				p = control_R0_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				// R1
				p = control_R1_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				
			}
			
			if (selectedPoint.equals(control_L0_))
			{
				// L0
				p = control_L0_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				// L1
				p = control_L1_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}

			// R3 and L3 are the only points selected alone.
			if (selectedPoint.equals(control_R3_))
			{
				// R3
				p = control_R3_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
			
			if (selectedPoint.equals(control_L3_))
			{
				// L3
				p = control_L3_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
			}
			
			// R6 and L6 form a pair; the R5/L5 group also takes R4 and L4, which start at their
			// midpoint.
			if (selectedPoint.equals(control_L6_) || selectedPoint.equals(control_R6_))
			{
				
				p = control_L6_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				p = control_R6_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
			}

			if (selectedPoint.equals(control_L5_) || selectedPoint.equals(control_R5_))
			{
				p = control_L5_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				p = control_R5_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				p = control_L4_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
				
				p = control_R4_.setSelected(value);
				if (value)
					selectedControlPoints_.add(p);
					
				
			}
			
			// The upper and lower edges of the vertical plane are each selected as front/back
			// pairs. No branch selects R2 or L2.
			if(selectedPoint.equals(control_vertFront_upper_) || selectedPoint.equals(control_vertBack_upper_))
			{
			
				p = control_vertFront_upper_.setSelected(value);
		        if (value)
		          selectedControlPoints_.add(p);
		        
		        p = control_vertBack_upper_.setSelected(value);
		        if (value)
		          selectedControlPoints_.add(p);
		        
			}
	        
			if(selectedPoint.equals(control_vertFront_lower_) || selectedPoint.equals(control_vertBack_lower_))
			{
				
				p = control_vertFront_lower_.setSelected(value);
		        if (value)
		          selectedControlPoints_.add(p);
		        
		        p = control_vertBack_lower_.setSelected(value);
		        if (value)
		          selectedControlPoints_.add(p);
		        
			}
		}
	}
	
	
	/**
	 * Pushes current control-point positions into six of the planes, each given its four corners
	 * in a fixed order.
	 */
	@Override
	protected void updatePlanes()
	{
		plane_R_front_.updateCoords(control_R2_.getControlPoint(),
				  					control_R0_.getControlPoint(),
				  					control_R3_.getControlPoint(),
				  					control_R1_.getControlPoint());
		
		// The back planes reuse R2/R3 and L2/L3 from the front planes and run back to R4/L4 and
		// R5/L5.
		plane_R_back_.updateCoords(control_R4_.getControlPoint(),
								   control_R2_.getControlPoint(),
								   control_R5_.getControlPoint(),
								   control_R3_.getControlPoint());
		
		plane_L_front_.updateCoords(control_L2_.getControlPoint(),
								    control_L0_.getControlPoint(),
								    control_L3_.getControlPoint(),
								    control_L1_.getControlPoint());
		
		plane_L_back_.updateCoords(control_L4_.getControlPoint(),
								   control_L2_.getControlPoint(),
								   control_L5_.getControlPoint(),
								   control_L3_.getControlPoint());

		plane_depth_.updateCoords(control_L6_.getControlPoint(),
								  control_L5_.getControlPoint(),
				                  control_R6_.getControlPoint(),
				                  control_R5_.getControlPoint());

        // The same index order as the corner array read in initVerticalPlanes, so unmoved points
        // reproduce the generated plane.
        plane_vert_.updateCoords(control_vertBack_lower_.getControlPoint(),
                				 control_vertFront_lower_.getControlPoint(),
                				 control_vertBack_upper_.getControlPoint(),
                				 control_vertFront_upper_.getControlPoint());
        
	
	}
	
	
	
	/**
	 * Returns the smallest distance from the root landmark to the two triangles of each front and
	 * back plane, skipping triangles for which getDistance gives −1. A result of 10000.0 means no
	 * triangle produced a distance. When the landmark's annotation is selected, the nearest
	 * triangle is coloured green.
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root)
	{
		double minDist = 10000.0; // Set to a high value
		double d;

		boolean isSelected = root.getCAnnotation().isSelected();
		// Placeholder; it is only used after getTriangleIndices replaces it, because selectedPlane
		// stays null until then.
		int[] selectedIndices = new int[3 * 2];
		SurgeryPlane selectedPlane = null;
		
		// Calculate distance to R front plane, triangle 1
		d = getDistance(plane_R_front_.getCorners()[0],
				        plane_R_front_.getCorners()[3],
		   		        plane_R_front_.getCorners()[2],
		   		        root);
		// The strict comparison keeps the first triangle on ties.
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_R_front_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_R_front_;
			}
		}
		
	    // Calculate distance to R front plane, triangle 2
		d = getDistance(plane_R_front_.getCorners()[0],
						plane_R_front_.getCorners()[1],
						plane_R_front_.getCorners()[3],
		   		        root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_R_front_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_R_front_;
			}
		}
		
		// Calculate distance to L front plane, triangle 1
		d = getDistance(plane_L_front_.getCorners()[0],
				        plane_L_front_.getCorners()[3],
				        plane_L_front_.getCorners()[2],
		   		        root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_L_front_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_L_front_;
			}
		}
		
		// Calculate distance to L front plane, triangle 2
		d = getDistance(plane_L_front_.getCorners()[0],
				        plane_L_front_.getCorners()[1],
				        plane_L_front_.getCorners()[3],
		   		        root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_L_front_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_L_front_;
			}
		}
		
		
		// Calculate distance to R back plane, triangle 1
		d = getDistance(plane_R_back_.getCorners()[0],
				        plane_R_back_.getCorners()[3],
		   		        plane_R_back_.getCorners()[2],
		   		        root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_R_back_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_R_back_;
			}
		}
		
	    // Calculate distance to R back plane, triangle 2
		d = getDistance(plane_R_back_.getCorners()[0],
						plane_R_back_.getCorners()[1],
						plane_R_back_.getCorners()[3],
		   		        root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_R_back_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_R_back_;
			}
		}
		
		// Calculate distance to L back plane, triangle 1
		d = getDistance(plane_L_back_.getCorners()[0],
				        plane_L_back_.getCorners()[3],
				        plane_L_back_.getCorners()[2],
		   		        root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_L_back_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_L_back_;
			}
		}
		
		// Calculate distance to L back plane, triangle 2
		d = getDistance(plane_L_back_.getCorners()[0],
				        plane_L_back_.getCorners()[1],
				        plane_L_back_.getCorners()[3],
		   		        root);
		if (d != -1.0 && d < minDist)
		{
			minDist = d;
			if(isSelected)
			{
				selectedIndices = plane_L_back_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_L_back_;
			}
		}
		
		// Only the single nearest triangle is coloured; nothing here turns earlier colouring back,
		// which resetPlaneColors does.
		if(isSelected && minDist != 10000.0 && selectedPlane != null)
		{
			selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);
		}
		
		return minDist;
	}


	/**
	 * The null checks let this run before initOsteotomy has created the planes; each existing
	 * plane is set back to red.
	 */
	public void resetPlaneColors()
	{
		if(plane_R_front_ != null)
			plane_R_front_.setColor(Color.RED);
		
		if(plane_R_back_ != null)
			plane_R_back_.setColor(Color.RED);
		
		if(plane_L_front_ != null)
			plane_L_front_.setColor(Color.RED);
		
		if(plane_L_back_ != null)
			plane_L_back_.setColor(Color.RED);
		
		if(plane_depth_ != null)
			plane_depth_.setColor(Color.RED);
		
		if(plane_vert_ != null)
			plane_vert_.setColor(Color.RED);
		
		if(plane_LR_ != null)
			plane_LR_.setColor(Color.RED);
		
	}
	
	
	/**
	 * Runs eight cuts in sourceSegment's voxel space. Cut 1 splits off maxilla_mid and leaves
	 * maxilla_skull. Cuts 2 to 7 each add planes to maxilla_skull, cut it, and move element 0 of
	 * the result under maxilla_mid. Cut 8 splits maxilla_mid into left and right segments.
	 */
	public void doCuts(CBoneSegment sourceSegment,
			           ArrayList<CBoneSegment> resultSegments,
					   ArrayList<CBoneSegment> selectedSegments,
					   RendererPanelRT  rendererPanelRT,
					   TreeTransferHandler treeTransferHandler,
					   RxProgressMonitor pm,
					   int progress,
					   int progress_step)
	{	
		
		if(pm != null)
		{
			// pm may be null; every progress update below is guarded the same way.
			pm.setNote("Le Fort 1 - 2 piece in progress");
		}
		

		// Right side control points
		Vector3d r0 = getWorldPointAsVoxelPoint(sourceSegment, control_R0_.getControlPoint());
		Vector3d r2 = getWorldPointAsVoxelPoint(sourceSegment, control_R2_.getControlPoint());
		Vector3d r3 = getWorldPointAsVoxelPoint(sourceSegment, control_R3_.getControlPoint());
		Vector3d r4 = getWorldPointAsVoxelPoint(sourceSegment, control_R4_.getControlPoint());
		Vector3d r5 = getWorldPointAsVoxelPoint(sourceSegment, control_R5_.getControlPoint());
		Vector3d r6 = getWorldPointAsVoxelPoint(sourceSegment, control_R6_.getControlPoint());
		
		// Left side control points
		Vector3d l0 = getWorldPointAsVoxelPoint(sourceSegment, control_L0_.getControlPoint());
		Vector3d l2 = getWorldPointAsVoxelPoint(sourceSegment, control_L2_.getControlPoint());
		Vector3d l3 = getWorldPointAsVoxelPoint(sourceSegment, control_L3_.getControlPoint());
		Vector3d l5 = getWorldPointAsVoxelPoint(sourceSegment, control_L5_.getControlPoint());
		Vector3d l6 = getWorldPointAsVoxelPoint(sourceSegment, control_L6_.getControlPoint());

		// +++++++++++++++++++++++ 1. CUT ++++++++++++++++++++++++++++++++++++
		ArrayList<CBoneSegment> tempSegments = new ArrayList<CBoneSegment>();
		// Cut 1 bounds the right front region with three planes: one through r0, r3, r2 and two
		// side walls reaching 10 down along zDir_ from R2.
		SurgeryOperators.Plane3D plane = getPlane(r0, r3, r2);

		// Add plane 1
		sourceSegment.addPlane(plane);
		
		// Add plane 2
		Vector3d temp = new Vector3d(control_R2_.getControlPoint());
		// dz (−10·zDir_) is reused in cut 4 for l2_down, so it must keep this value until then.
		Vector3d dz = new Vector3d(zDir_);
        dz.scale(-10.0);
		temp.add(dz);
		Vector3d r2_down = getWorldPointAsVoxelPoint(sourceSegment, temp);
		
		plane = getPlane(r0, r2, r2_down);
		sourceSegment.addPlane(plane);
		
		// Add plane 3
		plane = getPlane(r2, r3, r2_down);
		sourceSegment.addPlane(plane);
		
		// Cut data
		tempSegments = cutData(sourceSegment, rendererPanelRT, false);

		if(pm != null)
		{
			// progress is a local int, so the caller's value is unchanged; each finished cut adds
			// progress_step.
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// Element 0 becomes maxilla_mid (type 4) and element 1 the remainder maxilla_skull (type
		// 3); cuts 2 to 7 all work on maxilla_skull.
		CBoneSegment maxilla_mid = tempSegments.get(0);
		CBoneSegment maxilla_skull = tempSegments.get(1);
		
		maxilla_mid.setType(4);
		maxilla_skull.setType(3);
		
		
		// +++++++++++++++++++++++ 2. CUT ++++++++++++++++++++++++++++++++++++
		// Cut plane 1 - r2, r3, r4
		plane = getPlane(r2, r3, r4);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 2 - r4, r4_down, r3
		Vector3d dir = new Vector3d(control_R6_.getControlPoint());
		// r4_down is R4 moved one unit along the unit direction from R5 to R6, in world space
		// before voxel conversion; with the initial placement that direction is −zDir_, since R6 =
		// R5 − 30·zDir_.
		dir.sub(control_R5_.getControlPoint());
		dir.normalize();
		
		temp = new Vector3d(control_R4_.getControlPoint());
		temp.add(dir);
		
		Vector3d r4_down = getWorldPointAsVoxelPoint(sourceSegment, temp);
		plane = getPlane(r4_down, r4, r3);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 3 - r2_down, r2, r4
		plane = getPlane(r2_down, r2, r4);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 4 - r2, r2_down, r3
		plane = getPlane(r2, r2_down, r3);
		maxilla_skull.addPlane(plane);
		
		// Cut data (r2, r3, r4)
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
		
		if(pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// Move the cut piece to maxilla_mid
    	changeSegmentParent(tempSegments.get(0), maxilla_mid,  treeTransferHandler);
    	joinSubSegments(maxilla_mid);
		
		
		// +++++++++++++++++++++++ 3. CUT ++++++++++++++++++++++++++++++++++++
		// Cut plane 1 - r3, r5, r4
		plane = getPlane(r3, r5, r4);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 2 - r4, r5, r6
		plane = getPlane(r4, r5, r6);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 3 - r2, r4, r4_down
		plane = getPlane(r2, r4, r4_down);
		maxilla_skull.addPlane(plane);
		
		// Cut data (r3, r5, r4)
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);

		if(pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// Move the cut piece to maxilla_mid
    	changeSegmentParent(tempSegments.get(0), maxilla_mid,  treeTransferHandler);
    	joinSubSegments(maxilla_mid);
		
		
		// +++++++++++++++++++++++ 4. CUT ++++++++++++++++++++++++++++++++++++
		// Cut plane 1 - l0, l2, l3
		plane = getPlane(l0, l2, l3);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 2 - l0, l2_down, l2
		temp = new Vector3d(control_L2_.getControlPoint());
		// dz still holds −10·zDir_ from cut 1, so l2_down mirrors r2_down.
		temp.add(dz);

		Vector3d l2_down = getWorldPointAsVoxelPoint(sourceSegment, temp);
		plane = getPlane(l0, l2_down, l2);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 3 - l3, l2, l2_down
		plane = getPlane(l3, l2, l2_down);
		maxilla_skull.addPlane(plane);
		
		// Cut data (l0, l3, l2)
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);

		if(pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// Move the cut piece to maxilla_mid
    	changeSegmentParent(tempSegments.get(0), maxilla_mid,  treeTransferHandler);
    	joinSubSegments(maxilla_mid);
    	
		
		// +++++++++++++++++++++++ 5. CUT ++++++++++++++++++++++++++++++++++++
		// Cut plane 1 - l3, l2, r4
		plane = getPlane(l3, l2, r4);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 2 - l3, r4, r4_down
		plane = getPlane(l3, r4, r4_down);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 3 - l2_down, r4, l2
		plane = getPlane(l2_down, r4, l2);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 4 - l3, l2_down, l2
		plane = getPlane(l3, l2_down, l2);
		maxilla_skull.addPlane(plane);
		
		// Cut data - l3, r4, l2
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);

		if(pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}

		// Move the cut piece to maxilla_mid
    	changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
    	joinSubSegments(maxilla_mid);
		
    	
		// +++++++++++++++++++++++ 6. CUT ++++++++++++++++++++++++++++++++++++
		// Cut plane 1 - l3, r4, l5
		plane = getPlane(l3, r4, l5);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 2 - l5, r4, l6
		plane = getPlane(l5, r4, l6);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 3 - l2, r4_down, r4
		plane = getPlane(l2, r4_down, r4);
		maxilla_skull.addPlane(plane);
		
		// Cut data - l3, r4, l5
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);

		
		if(pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// Move the cut piece to maxilla_mid
    	changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
    	joinSubSegments(maxilla_mid);
    	
		
		
		// +++++++++++++++++++++++ 7. CUT ++++++++++++++++++++++++++++++++++++
		// Cut plane 1 - l0, r0, l2_r2_middle
		dir = new Vector3d(control_R2_.getControlPoint());
		// Midpoint of L2 and R2: L2 + (R2 − L2)/2, which with the initial placement is (0, 25, 0)
		// from ANS.
		dir.sub(control_L2_.getControlPoint());
		dir.scale(0.5);
		temp = new Vector3d(control_L2_.getControlPoint());
		temp.add(dir);
		Vector3d l2_r2_middle = getWorldPointAsVoxelPoint(sourceSegment, temp); 
				
		// Cut 7 takes the front middle wedge between l0, r0 and that midpoint, closed by the back
		// plane from cut 6 and by the side walls from cuts 1 and 4.
		plane = getPlane(l0, r0, l2_r2_middle);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 2 - l5, r4, l6
		plane = getPlane(l5, r4, l6);
		maxilla_skull.addPlane(plane);
		
		// Cut plane 3 - r2, r0, r2_down
		plane = getPlane(r2, r0, r2_down);
		maxilla_skull.addPlane(plane);

		// Cut plane 4 - l0, l2, l2_down
		plane = getPlane(l0, l2, l2_down);
		maxilla_skull.addPlane(plane);
		
		// Cut data - l0, r0, l2_r2_middle
		tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
		

		if(pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// Move the cut piece to maxilla_mid
    	changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
    	joinSubSegments(maxilla_mid);
		
		
		// +++++++++++++++++++++++ 8. CUT ++++++++++++++++++++++++++++++++++++
    	// Split maxilla_mid into left and right pieces
    	Vector3d l0_vert = getWorldPointAsVoxelPoint(sourceSegment, control_vertFront_lower_.getControlPoint());
    	// Three of the four vertical points define the splitting plane; the back lower point is
    	// not read here.
    	Vector3d l1_vert = getWorldPointAsVoxelPoint(sourceSegment, control_vertFront_upper_.getControlPoint());
    	Vector3d l2_vert = getWorldPointAsVoxelPoint(sourceSegment, control_vertBack_upper_.getControlPoint());
    	
		// Cut plane 1 - plane through ANS with normal -xDir
		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		
		// Get owner segment
    	CBoneSegment ansOwner = surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(ans);
		// ANS is transformed here relative to its owner segment, while initOsteotomy used the root
		// segment.
		Point3d ansInHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(ans, ansOwner, true, false);
		Vector3d ansAsVoxelPoint = getWorldPointAsVoxelPoint(sourceSegment, new Vector3d(ansInHeadOrientation));
		Vector3d dx = new Vector3d(xDir_);
		dx.scale(-1.0);
		plane = new SurgeryOperators.Plane3D(dx, ansAsVoxelPoint);
		
		maxilla_mid.addPlane(plane);
	
		
		// Cut plane 2 - vertical plane
		plane = getPlane(l0_vert, l1_vert, l2_vert);
		// maxilla_mid receives two planes: the ANS plane and the vertical plane.
		maxilla_mid.addPlane(plane);
		
		// Cut data - left and right
		tempSegments = cutData(maxilla_mid, rendererPanelRT, true);
		

		if(pm != null)
		{
			progress += progress_step;
			pm.setProgress(progress);
		}

		// With cutData's flag set to true, element 0 is taken as the left piece (type 5) and
		// element 1 as the right piece (type 6).
		CBoneSegment maxilla_left  = tempSegments.get(0);
		CBoneSegment maxilla_right = tempSegments.get(1);
		

		maxilla_left.setType(5);  
		maxilla_right.setType(6);

		// Change parent of right maxilla
    	changeSegmentParent(maxilla_right, maxilla_mid, treeTransferHandler);
    	
    	// Move landmarks
    	surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.A, maxilla_right);
    	// The A point, the upper incisor center and ANS are reassigned to maxilla_right.
    	surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES, maxilla_right);
    	surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE, maxilla_right);
    	
    	// Add segments to the resultSegments
    	resultSegments.add(maxilla_mid);
    	// Four results are returned: mid, skull, right, left; only the right and left pieces are
    	// added to selectedSegments.
    	resultSegments.add(maxilla_skull);
    	resultSegments.add(maxilla_right);
    	resultSegments.add(maxilla_left);
    	
    	selectedSegments.add(maxilla_right);
    	selectedSegments.add(maxilla_left);
	}
	
	@Override
	protected int getNumberOfCuts()
	{
		return 7;
	}
	
}
