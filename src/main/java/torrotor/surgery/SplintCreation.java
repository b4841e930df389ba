package torrotor.surgery;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import renvitec.tools.CardinalSpline;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.ui.GuideCreation;

import sellemex.spline.SplineFactory;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Holds the upper and lower outline splines of a guide splint, projects them onto two user-placed
 * planes, keeps the holes and builds the real model. initSplintOutline must run before the update
 * methods, since the outline paths are null until then.
 */
public class SplintCreation {
	
	// input models to create the guide splint for
	private ArrayList<SurfaceOverlayModel> upperModels_;
	private ArrayList<SurfaceOverlayModel> lowerModels_;

	// splint preview shape
	private SplintShape splintPreviewShapeBg_;
	
	// center for upper and lower planes
	private Point3f upperCenter_;
	private Point3f lowerCenter_;
	
	// spline coordinates
	private double[] upperOutlineControlPoints_;
	private double[] lowerOutlineControlPoints_;
	private double[] upperControlPointsOnPlane_;
	private double[] lowerControlPointsOnPlane_;
	private Point3d[] upperOutlineSplinePath_;
	private Point3d[] lowerOutlineSplinePath_;
	private double[] upperSplinePathOnPlane_;
	private double[] lowerSplinePathOnPlane_;
	/**
	 * Resampling spacing for the outline paths; a smaller step gives more path points to project
	 * in updateCoordinates.
	 */
	private double splineStep_ = 0.1;
	
	/**
	 * Number of outline control points; the control arrays hold 3 times this many doubles.
	 */
	int controlPointCount_ = 18;
	
	// planes
	private Vector3f[] upperCorners_ = new Vector3f[4];
	private Vector3f[] lowerCorners_ = new Vector3f[4];
	private Vector3f splineN_ = new Vector3f();
	private Vector3f upperN_ = new Vector3f();
	private Vector3f lowerN_ = new Vector3f();
	
	// the gui
	SplintCreationDialog gui_;
	
	// "looseness" of the splint (vertical extent of the "fluid region" between models and splint basis)
	public static float looseness_ = .13f;
	
	// this holds (key,hole) pairs
	private HashMap<Integer,Point3d> holes_;
	
	public SplintCreation(ArrayList<SurfaceOverlayModel> upperModels,
    		ArrayList<SurfaceOverlayModel> lowerModels,
    		Point3d upperCenter, Point3d lowerCenter, 
    		SplintCreationDialog gui)
    {
		gui_ = gui;
		upperModels_ = upperModels;
		lowerModels_ = lowerModels;
		upperCenter_ = new Point3f(upperCenter);
		lowerCenter_ = new Point3f(lowerCenter);
		splintPreviewShapeBg_ = new SplintShape(this);
    }
	
	/**
	 * Get splint preview shape.
	 * @return Preview shape.
	 */
	public SplintShape getSplintPreviewBranchGroup() {
		return splintPreviewShapeBg_;
	}
	
	/**
	 * Adds a hole
	 */
	public void addHole(Point3d p) {
		if (holes_ == null)
			holes_ = new HashMap<Integer,Point3d>();
					
		// Rotates the cylinder's +Y axis onto the upper plane normal; the translation is set
		// afterwards so the rotation part is kept.
		Matrix4d rot = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(new Vector3f(0,1,0), upperN_);
		
		Integer key = SurgeryOperators.getNewId();
		// Copied so the caller's point is not changed when updateHoles later projects the stored
		// point in place.
		Point3d hole = new Point3d(p);
		rot.setTranslation(new Vector3d(hole));
		
		splintPreviewShapeBg_.addHole(key, rot);
		
		holes_.put(key, hole);
	}

	/**
	 * Removes a hole
	 */
	public void removeHole(int key) {
		// -1 means nothing is selected; unknown keys are ignored. holes_ exists only after the
		// first addHole.
		if (key == -1 || holes_.get(key) == null)
			return;
		
		holes_.remove(key);
		splintPreviewShapeBg_.removeHole(key);
	}
	
	/**
	 * Returns a hashmap with the keys (unique IDs) and the holes.
	 */
	public HashMap<Integer,Point3d> getHoles() {
		// Returns the live map, not a copy, and null until the first addHole.
		return holes_;
	}
	
	/**
	 * Set splint looseness.
	 * @param looseness splint looseness
	 */
	public void setLooseness(float looseness) {
		// looseness_ is static, so this changes the value for every SplintCreation instance.
		looseness_ = looseness;
	}
	
	/**
	 * Get splint looseness.
	 * @return splint looseness
	 */
	public float getLooseness() {
		return looseness_;
	}
	
    /**
     * Get upper control points.
     * @return Upper control points.
     */
    public double[] getUpperOutlineControlPoints() {
    	// Returns the control points projected on the plane, null until updateCoordinates has run
    	// for this side.
    	return upperControlPointsOnPlane_;
    }
	
    /**
     * Get lower control points.
     * @return Lower control points.
     */    
    public double[] getLowerOutlineControlPoints() {
    	return lowerControlPointsOnPlane_;
    }
    
    /**
     * Get upper plane spline.
     * @return Spline.
     */    
    public double[] getUpperCoords() {
    	return upperSplinePathOnPlane_;
    }
    
    /**
     * Get lower plane spline.
     * @return Spline.
     */
    public double[] getLowerCoords() {
    	return lowerSplinePathOnPlane_;
    }
    
    /**
     * Initialises the spline. 
     * @param initUpperTransform Upper plane transformation.
     * @param initLowerTransform Lower plane transformation.
     * @param surgeryContainer Surgery container.
     * @param occL Left occlusion point.
     * @param occR Right occlusion point.
     * @param occF Front occlusion point.
     */
    public void initSplintOutline(Transform3D initUpperTransform, 
    		Transform3D initLowerTransform, 
    		SurgeryContainer surgeryContainer, 
    		AnatomicLandmark occL, 
    		AnatomicLandmark occR, 
    		AnatomicLandmark occF) {
    	
    	// Both transforms must be non-null on this first call: updatePlanes reads all eight
    	// corners, which stay null until each side has been set once.
    	updatePlanes(initUpperTransform,initLowerTransform);
    	
    	// first get spline that lies on the occlusion plane
    	
    	// get the occlusal points in final position
    	double[] occlusionSplinePath = getDentalArchSplinePath(surgeryContainer,occL,occR,occF);
    	Vector3d normal = getOcclusionPlaneNormal(surgeryContainer,occL,occR,occF);
		// Replaces the mid-plane normal just set by updatePlanes with the occlusion-plane normal;
		// the next updatePlanes call replaces it again.
		splineN_.set((float)normal.x,(float)normal.y,(float)normal.z);
    	
    	// now get upper and lower outline control points
    	upperOutlineControlPoints_ = createOutlineControlPoints(occlusionSplinePath,normal);
    	
    	Point3d[] outlineSplinePoints = CardinalSpline.cardinalSpline(upperOutlineControlPoints_,0.5,true);
		upperOutlineSplinePath_ = CardinalSpline.createContour(outlineSplinePoints,splineStep_,true);

		// Values are copied, so dragging a lower control point leaves the upper outline unchanged.
		lowerOutlineControlPoints_ = new double[upperOutlineControlPoints_.length];
		System.arraycopy(upperOutlineControlPoints_,0,lowerOutlineControlPoints_,0,upperOutlineControlPoints_.length);
		
		lowerOutlineSplinePath_ = new Point3d[upperOutlineSplinePath_.length];
		// This copies references: both paths share the same Point3d objects until
		// updateOutlineSpline rebuilds one side.
		System.arraycopy(upperOutlineSplinePath_,0,lowerOutlineSplinePath_,0,lowerOutlineSplinePath_.length);
		    	    	
    }
    
	// constructs a spline contour that defines the (3d) space between the upper and lower jaw region
	private double[] getDentalArchSplinePath(SurgeryContainer surgeryContainer, 
	    		AnatomicLandmark occL, 
	    		AnatomicLandmark occR, 
	    		AnatomicLandmark occF)
	{
		// Segments 20, 5 and 6 are used only when all three exist; otherwise segment 4, otherwise
		// the root segment transforms all three landmarks.
		Point3d occL_InFinal = null;
		Point3d occR_InFinal = null;
		Point3d occF_InFinal = null;

		CBoneSegment owner;
		    	
    	// transform the coords to final coord system. 
		if (surgeryContainer.getSpecificSegment(20) != null &&
			surgeryContainer.getSpecificSegment(5) != null &&
			surgeryContainer.getSpecificSegment(6) != null)
		{
			// ok, splint in tree, use global coord system
		   	owner = surgeryContainer.getSpecificSegment(20);
			occF_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF,owner,true,true);
	    	owner = surgeryContainer.getSpecificSegment(5);
			occL_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL,owner,true,true);
	    	owner = surgeryContainer.getSpecificSegment(6);
			occR_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR,owner,true,true);
		}
		else if (surgeryContainer.getSpecificSegment(4) != null)
		{
			// no splint, but segment 4 present, use that coord system
		   	owner = surgeryContainer.getSpecificSegment(4);
			occL_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL,owner,true,true);
			occR_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR,owner,true,true);
			occF_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF,owner,true,true);
		}
		else
		{
			// nothing there, just take the root segment
		   	owner = surgeryContainer.getRootSegment();
		   	occL_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL,owner,true,true);
		   	occR_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR,owner,true,true);
		   	occF_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF,owner,true,true);
		}
		
		// we now have 3 points defining the occlusion plane in final position.
		
		// mean coordinate between l and r:
		Vector3d v = new Vector3d(occR_InFinal);
		// v is half of R - L, so meanLR is the midpoint of L and R; v is reused below for the side
		// offsets.
		v.sub(occL_InFinal);
		v.scale(0.5);
		Point3d meanLR = new Point3d(occL_InFinal);
		meanLR.add(v);
		
		// halfway towards the front:
		Vector3d vF = new Vector3d(occF_InFinal);
		vF.sub(meanLR);
		vF.scale(0.5);
		Point3d occFF_InFinal = new Point3d(meanLR);
		occFF_InFinal.add(vF); // now occFF_InFinal is halfway between meanLR and the front occlusal point
		
		// new control points, shifted from there along the l-r direction:
		Vector3d dir = new Vector3d(v);
		// dir is 0.8 of half the L-R vector, i.e. 0.4 of L-R. Example: L = (-25,0,0), R =
		// (25,0,0), F = (0,40,0) gives meanLR = (0,0,0), occFF = (0,20,0), newR = (20,20,0), newL
		// = (-20,20,0).
		dir.scale(0.8);
		Point3d newR = new Point3d(occFF_InFinal);
		newR.add(dir);
		
		// dir is reused, so negating it in place gives the offset towards the left side.
		dir.scale(-1.0);
		Point3d newL = new Point3d(occFF_InFinal);
		newL.add(dir);
		
		// control points of the dental arch
    	double[] occlusionControlPoints = new double[3*5];
    	
    	// Order is R, newR, F, newL, L: the arch runs from the right back point through the front
    	// to the left back point. Five points make 15 doubles.
    	occlusionControlPoints[0] = occR_InFinal.x;
    	occlusionControlPoints[1] = occR_InFinal.y;
    	occlusionControlPoints[2] = occR_InFinal.z;
    	occlusionControlPoints[3] = newR.x;
    	occlusionControlPoints[4] = newR.y;
    	occlusionControlPoints[5] = newR.z;
    	occlusionControlPoints[6] = occF_InFinal.x;
    	occlusionControlPoints[7] = occF_InFinal.y;
    	occlusionControlPoints[8] = occF_InFinal.z;
    	occlusionControlPoints[9] = newL.x;
    	occlusionControlPoints[10] = newL.y;
    	occlusionControlPoints[11] = newL.z;
    	occlusionControlPoints[12] = occL_InFinal.x;
    	occlusionControlPoints[13] = occL_InFinal.y;
    	occlusionControlPoints[14] = occL_InFinal.z;
		
		// createOutlineControlPoints reads arch points up to index 79, so this result must hold at
		// least 80 points (240 doubles).
		double[] spline = SplineFactory.createCatmullRom(occlusionControlPoints,20);
		
		return spline;
	}
	
	/**
	 * Must pick segments exactly as getDentalArchSplinePath does, or the normal and the arch come
	 * from different coordinate frames.
	 */
	private Vector3d getOcclusionPlaneNormal(SurgeryContainer surgeryContainer, 
    		AnatomicLandmark occL, 
    		AnatomicLandmark occR, 
    		AnatomicLandmark occF)
	{
		Point3d occL_InFinal = null;
		Point3d occR_InFinal = null;
		Point3d occF_InFinal = null;

		CBoneSegment owner;
		    	
    	// transform the coords to final coord system. 
		if (surgeryContainer.getSpecificSegment(20) != null &&
			surgeryContainer.getSpecificSegment(5) != null &&
			surgeryContainer.getSpecificSegment(6) != null)
		{
			// ok, splint in tree, use global coord system
		   	owner = surgeryContainer.getSpecificSegment(20);
			occF_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF,owner,true,true);
	    	owner = surgeryContainer.getSpecificSegment(5);
			occL_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL,owner,true,true);
	    	owner = surgeryContainer.getSpecificSegment(6);
			occR_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR,owner,true,true);
		}
		else if (surgeryContainer.getSpecificSegment(4) != null)
		{
			// no splint, but segment 4 present, use that coord system
		   	owner = surgeryContainer.getSpecificSegment(4);
			occL_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL,owner,true,true);
			occR_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR,owner,true,true);
			occF_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF,owner,true,true);
		}
		else
		{
			// nothing there, just take the root segment
		   	owner = surgeryContainer.getRootSegment();
		   	occL_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL,owner,true,true);
		   	occR_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR,owner,true,true);
		   	occF_InFinal = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF,owner,true,true);
		}
		
		// The argument order R, F, L fixes the normal's sign; swapping it flips which side
		// createOutlineControlPoints treats as outside.
		Vector3f N = SurgeryMath.getPlaneNormal(occR_InFinal,occF_InFinal,occL_InFinal);
		
		return new Vector3d(N);
	}
	
    /**
     * Takes a spline in 3D space and samples it at fixed indices. 
     * The samples are shifted (first outside, then inside) perpendicular to the spline curve.
     * Finally control points are deduced from these coordinates. 
     * 
     * @param occlusionSpline Spline coordinates on the occlusion plane.
     * @param occlusionPlaneNormal Normal of the occlusion plane.
     * @return Outline control points.
     */
    private double[] createOutlineControlPoints(double[] occlusionSpline, 
    		Vector3d occlusionPlaneNormal)
    {    	
		Point3d[] occlusionSplinePoints = new Point3d[occlusionSpline.length/3];
		
		for (int i = 0; i < occlusionSpline.length / 3; i++)
			occlusionSplinePoints[i] = new Point3d( occlusionSpline[3*i],occlusionSpline[3*i+1],occlusionSpline[3*i+2] );

		final int K = 10;
		Point3d[] occlusionSplineCenterPoints = new Point3d[K];

		// Samples every 9th arch point, 0 to 72, plus the last point 79; the final gap is 7
		// points, not 9.
		occlusionSplineCenterPoints[0] = new Point3d(occlusionSplinePoints[0]);
		occlusionSplineCenterPoints[1] = new Point3d(occlusionSplinePoints[9]);
		occlusionSplineCenterPoints[2] = new Point3d(occlusionSplinePoints[18]);
		occlusionSplineCenterPoints[3] = new Point3d(occlusionSplinePoints[27]);
		occlusionSplineCenterPoints[4] = new Point3d(occlusionSplinePoints[36]);
		occlusionSplineCenterPoints[5] = new Point3d(occlusionSplinePoints[45]);
		occlusionSplineCenterPoints[6] = new Point3d(occlusionSplinePoints[54]);
		occlusionSplineCenterPoints[7] = new Point3d(occlusionSplinePoints[63]);
		occlusionSplineCenterPoints[8] = new Point3d(occlusionSplinePoints[72]);
		occlusionSplineCenterPoints[9] = new Point3d(occlusionSplinePoints[79]);

		//line directions
		Vector3d[] dir = new Vector3d[K];

		// Each tangent is p[i] - p[i+1], pointing back along the arch; the last one uses 78 and 79
		// so nothing past index 79 is read.
		dir[0] = new Vector3d(occlusionSplinePoints[0]);
		dir[0].sub(occlusionSplinePoints[1]);
		dir[1] = new Vector3d(occlusionSplinePoints[9]);
		dir[1].sub(occlusionSplinePoints[10]);
		dir[2] = new Vector3d(occlusionSplinePoints[18]);
		dir[2].sub(occlusionSplinePoints[19]);
		dir[3] = new Vector3d(occlusionSplinePoints[27]);
		dir[3].sub(occlusionSplinePoints[28]);
		dir[4] = new Vector3d(occlusionSplinePoints[36]);
		dir[4].sub(occlusionSplinePoints[37]);
		dir[5] = new Vector3d(occlusionSplinePoints[45]);
		dir[5].sub(occlusionSplinePoints[46]);
		dir[6] = new Vector3d(occlusionSplinePoints[54]);
		dir[6].sub(occlusionSplinePoints[55]);
		dir[7] = new Vector3d(occlusionSplinePoints[63]);
		dir[7].sub(occlusionSplinePoints[64]);
		dir[8] = new Vector3d(occlusionSplinePoints[72]);
		dir[8].sub(occlusionSplinePoints[73]);
		dir[9] = new Vector3d(occlusionSplinePoints[78]);
		dir[9].sub(occlusionSplinePoints[79]);


		// The inner offset is 1.5 times the outer: 5 outwards, 7.5 inwards, in the landmarks'
		// units.
		double widthOut = 5;
		double widthIn = widthOut * 1.5f;

		Point3d[] outlineSamplePoints = new Point3d[2*K];

		for (int i = 0; i < occlusionSplineCenterPoints.length; i++) {
			Vector3d dir_out = new Vector3d();
			// dir x n and n x dir point opposite ways, so the outer and inner offsets land on
			// opposite sides of the arch.
			dir_out.cross(dir[i], occlusionPlaneNormal);
			dir_out.normalize();
			dir_out.scale(widthOut);

			outlineSamplePoints[i] = new Point3d(occlusionSplineCenterPoints[i]);
			outlineSamplePoints[i].add(dir_out);

			Vector3d dir_in = new Vector3d();
			dir_in.cross(occlusionPlaneNormal, dir[i]);
			dir_in.normalize();
			dir_in.scale(widthIn);

			// Inner samples are stored in reverse (i = 0 goes to index 19), so the 20 samples run
			// out along one side and back along the other as one loop.
			outlineSamplePoints[2*K-1-i] = new Point3d(occlusionSplineCenterPoints[i]);
			outlineSamplePoints[2*K-1-i].add(dir_in);
		}

		double[] outlineSamples = new double[outlineSamplePoints.length * 3];

		for (int i = 0; i < outlineSamplePoints.length; i++) {
			outlineSamples[3 * i] = outlineSamplePoints[i].x;
			outlineSamples[3 * i + 1] = outlineSamplePoints[i].y;
			outlineSamples[3 * i + 2] = outlineSamplePoints[i].z;
		}

		double[] outlineSpline = SplineFactory.createCubic(outlineSamples,30);

		// total length of the outline spline
		double L = 0;
		for (int i = 0; i < outlineSpline.length/3-1; i++) {
			Point3d p1 = new Point3d(outlineSpline[3*i],outlineSpline[3*i+1],outlineSpline[3*i+2]);
			Point3d p2 = new Point3d(outlineSpline[3*(i+1)],outlineSpline[3*(i+1)+1],outlineSpline[3*(i+1)+2]);

			double dL = p1.distance(p2);

			L = L + dL;
		}

		double[] finalControlPoints = new double[controlPointCount_*3];

		// With controlPointCount_ = 18 and an outline length of 180, step is 10.
		double step = L / controlPointCount_;

		int j = 1;
		L = 0;

		// note that the first control point is always at the back!!!
		finalControlPoints[0] = outlineSpline[0];
		finalControlPoints[1] = outlineSpline[1];
		finalControlPoints[2] = outlineSpline[2];

		for (int i = 0; i < outlineSpline.length/3-1; i++) {
			Point3d p1 = new Point3d(outlineSpline[3*i],outlineSpline[3*i+1],outlineSpline[3*i+2]);
			Point3d p2 = new Point3d(outlineSpline[3*(i+1)],outlineSpline[3*(i+1)+1],outlineSpline[3*(i+1)+2]);

			double dL = p1.distance(p2);
			L = L + dL;
			// A control point is taken at the start of the segment that crosses step, not
			// interpolated, and the overshoot is dropped when L resets, so spacing is only roughly
			// step.
			if (L > step) {
				Vector3d controlPoint = new Vector3d(p1);
				finalControlPoints[3 * j] = controlPoint.x;
				finalControlPoints[3 * j + 1] = controlPoint.y;
				finalControlPoints[3 * j + 2] = controlPoint.z;

				L = 0;
				j++;
			}

			// Each emission consumes more than step of length, and step is L/18, so at most 17
			// points follow the first one and j never passes 18; writes stay inside the 18 slots.
			if (j > finalControlPoints.length / 3)
				break;
		}


		return finalControlPoints;
    }

    /**
     * Update splint shape.
     * @param updateUpper Update upper shape.
     * @param updateLower Update lower shape.
     * @param userDefinedUpperTransform Upper planar shape transformation.
     * @param userDefinedLowerTransform Lower planar shape transformation.
     */
    public void updateSplintShape(boolean updateUpper, boolean updateLower, 
    		Transform3D userDefinedUpperTransform, 
    		Transform3D userDefinedLowerTransform)
    {
    	// reposition splint planes
		updatePlanes(userDefinedUpperTransform,userDefinedLowerTransform);

		// calc new positions on planes
		updateCoordinates(updateUpper,updateLower);
    	
    	// update the visualisation
    	splintPreviewShapeBg_.updateSplintShape(upperSplinePathOnPlane_,lowerSplinePathOnPlane_);
    }
    
    /**
     * Update coordinates (calculated on the outline splines).
     * @param updateUpper Update upper.
     * @param updateLower Update lower.
     */
    public void updateCoordinates(boolean updateUpper, boolean updateLower) {
    	// A false flag leaves that side's previous on-plane arrays untouched, even if its plane
    	// moved.
    	if (updateUpper)
    	{
			// calc new positions on planes
			upperSplinePathOnPlane_ = new double[3*upperOutlineSplinePath_.length];
			for (int i = 0; i < upperOutlineSplinePath_.length; i++) {
				// Intersects the line through each outline point along splineN_ with the plane
				// through upperCorners_[0] with normal upperN_.
				Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(upperN_,upperCorners_[0],splineN_,
	    				new Vector3f((float)upperOutlineSplinePath_[i].x,(float)upperOutlineSplinePath_[i].y,(float)upperOutlineSplinePath_[i].z));
				upperSplinePathOnPlane_[3*i] = p.x;
				upperSplinePathOnPlane_[3*i+1] = p.y;
				upperSplinePathOnPlane_[3*i+2] = p.z;
			}
			
			upperControlPointsOnPlane_ = new double[upperOutlineControlPoints_.length];
			for (int i = 0; i < upperOutlineControlPoints_.length/3; i++) {
				Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(upperN_,upperCorners_[0],splineN_,
						new Vector3f((float)upperOutlineControlPoints_[3*i],(float)upperOutlineControlPoints_[3*i+1],(float)upperOutlineControlPoints_[3*i+2]));
				upperControlPointsOnPlane_[3*i] = p.x;
				upperControlPointsOnPlane_[3*i+1] = p.y;
				upperControlPointsOnPlane_[3*i+2] = p.z;
			}
    	}
		
		if (updateLower)
		{
			// calc new positions on planes
			lowerSplinePathOnPlane_ = new double[3*lowerOutlineSplinePath_.length];
			for (int i = 0; i < lowerOutlineSplinePath_.length; i++) {
				Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(lowerN_,lowerCorners_[0],splineN_,
						new Vector3f((float)lowerOutlineSplinePath_[i].x,(float)lowerOutlineSplinePath_[i].y,(float)lowerOutlineSplinePath_[i].z));
				lowerSplinePathOnPlane_[3*i] = p.x;
				lowerSplinePathOnPlane_[3*i+1] = p.y;
				lowerSplinePathOnPlane_[3*i+2] = p.z;
			}
			
			lowerControlPointsOnPlane_ = new double[lowerOutlineControlPoints_.length];
			for (int i = 0; i < lowerOutlineControlPoints_.length/3; i++) {
				Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(lowerN_,lowerCorners_[0],splineN_,
	    				new Vector3f((float)lowerOutlineControlPoints_[3*i],(float)lowerOutlineControlPoints_[3*i+1],(float)lowerOutlineControlPoints_[3*i+2]));
				lowerControlPointsOnPlane_[3*i] = p.x;
				lowerControlPointsOnPlane_[3*i+1] = p.y;
				lowerControlPointsOnPlane_[3*i+2] = p.z;
			}
		}
    }
    
    /**
	 * Update outline spline of the splint shape.
	 * @param isUpper Is upper spline.
	 * @param selectedIndex Index of the control point to be updated.
	 * @param dx Delta X.
	 * @param dy Delta Y.
	 */
    public void updateOutlineSpline(boolean isUpper, int selectedIndex, double dx, double dy)
    {
    	boolean updateUpper = false;
    	boolean updateLower = false;
    	
    	// -1 moves no control point, but the side's spline is still rebuilt and redrawn.
    	if (selectedIndex != -1)
    	{
    		if (isUpper) 
    		{
				upperOutlineControlPoints_[selectedIndex*3] += dx;
				upperOutlineControlPoints_[selectedIndex*3+1] += dy;
				// z-component: dot with splineN
				Vector3f dt = new Vector3f((float)dx,(float)dy,0);
				// Example: splineN_ = (0,0,1) gives dz = 0; splineN_ = (0.6,0,0.8) with dx = 1, dy
				// = 0 gives dz = 0.6.
				double dz = dt.dot(splineN_);
				upperOutlineControlPoints_[selectedIndex*3+2] += dz;
    		}
    		else 
    		{
    			lowerOutlineControlPoints_[selectedIndex*3] += dx;
    			lowerOutlineControlPoints_[selectedIndex*3+1] += dy;
				// z-component: dot with splineN
				Vector3f dt = new Vector3f((float)dx,(float)dy,0);
				double dz = dt.dot(splineN_);
				lowerOutlineControlPoints_[selectedIndex*3+2] += dz;
    		}
    	}
    	
		// cardinal spline through the control points
    	if (isUpper)
    	{
	    	Point3d[] outlineSplinePoints = CardinalSpline.cardinalSpline(upperOutlineControlPoints_,0.5,true);
	    	// resample with constant spacing
			upperOutlineSplinePath_ = CardinalSpline.createContour(outlineSplinePoints, splineStep_, true);
			updateUpper = true;
    	}
    	else
    	{
			Point3d[] outlineSplinePoints = CardinalSpline.cardinalSpline(lowerOutlineControlPoints_,0.5,true);
			lowerOutlineSplinePath_ = CardinalSpline.createContour(outlineSplinePoints, splineStep_, true);
	    	updateLower = true;
    	}
    	// update the visualisation
    	updateSplintShape(updateUpper,updateLower,null,null);
    }

    /**
	 * Update hole position of the splint shape.
	 * @param key Key for the hole.
	 * @param dx Delta X.
	 * @param dy Delta Y.
	 */
    public void updateHolePosition(int key, double dx, double dy)
    {
    	if (key != -1)
    	{
			// The key must be in holes_; updateHoles projects the moved point back onto the upper
			// plane, so the stored result is that projection.
			holes_.get(key).x += dx;
			holes_.get(key).y += dy;
			// z-component: dot with upperN
			Vector3f dt = new Vector3f((float)dx,(float)dy,0);
			double dz = dt.dot(upperN_);
			holes_.get(key).z += dz;
			
			updateHoles(holes_);
    	}
    }
    
    /**
     * Create upper plane shape. 
     * @return Upper plane shape.
     */
    public Shape3D getUpperPlanarShape3D() {
    	Shape3D upperPlanarShape3D = splintPreviewShapeBg_.createUpperPlanarShape3D(getUpperCoords());
    	return upperPlanarShape3D;
    }
    
    /**
     * Create lower plane shape. 
     * @return Lower plane shape.
     */    
    public Shape3D getLowerPlanarShape3D() {
    	Shape3D lowerPlanarShape3D = splintPreviewShapeBg_.createLowerPlanarShape3D(getLowerCoords());
    	return lowerPlanarShape3D;
    }
    
    /**
     * Create the complete splint shape.
     * @return Shape of the splint.
     */ 
    public BranchGroup getSplintPreviewShape3D() {

    	BranchGroup bgOutline = new BranchGroup();
    	bgOutline.setCapability(17);
    	bgOutline.addChild(splintPreviewShapeBg_.createOutlineShape3D(null,null));
    	
        BranchGroup bgUpper = new BranchGroup();
        bgUpper.setCapability(17);
    	bgUpper.addChild(splintPreviewShapeBg_.createUpperPlanarShape3D(getUpperCoords()));
    	
        BranchGroup bgLower = new BranchGroup();
        bgLower.setCapability(17);
    	bgLower.addChild(splintPreviewShapeBg_.createUpperPlanarShape3D(getLowerCoords()));
    	
    	BranchGroup bg = new BranchGroup();
    	bg.setCapability(17);
    	bg.setCapability(12);
    	bg.setCapability(13);
        
        bg.addChild(bgOutline);
        bg.addChild(bgUpper);        
        bg.addChild(bgLower);        
        
    	return bg;
    }

    /**
     * Update planes.
     * @param userDefinedUpperPlaneTfx Transformation for the upper plane.
     * @param userDefinedLowerPlaneTfx Transformation for the lower plane.
     */
    public void updatePlanes(Transform3D userDefinedUpperPlaneTfx, 
    		Transform3D userDefinedLowerPlaneTfx)
    {   
    	if (userDefinedUpperPlaneTfx != null)
    	{
			Transform3D centerUpper = new Transform3D();
			centerUpper.setTranslation(new Vector3d(upperCenter_));
			// inverted user transform, positioned at the plane center:
			Transform3D tfxUpperPlane = new Transform3D(userDefinedUpperPlaneTfx);
			// mul(inverse, center) applies the center translation first, then the inverted user
			// transform. With an identity user transform the corners sit at center plus or minus
			// 35 in x and y.
			tfxUpperPlane.invert();
			tfxUpperPlane.mul(tfxUpperPlane,centerUpper);
			
			// now transform the four corners to get the normal
			double planeWidth = 70;
			Point3d c1u = new Point3d(-planeWidth/2,-planeWidth/2,0);
			Point3d c2u = new Point3d(planeWidth/2,-planeWidth/2,0);
			Point3d c3u = new Point3d(-planeWidth/2,planeWidth/2,0);
			Point3d c4u = new Point3d(planeWidth/2,planeWidth/2,0);
			tfxUpperPlane.transform(c1u);
			tfxUpperPlane.transform(c2u);
			tfxUpperPlane.transform(c3u);
			tfxUpperPlane.transform(c4u);
			
			upperCorners_[0] = new Vector3f(c1u);
			upperCorners_[1] = new Vector3f(c2u);
			upperCorners_[2] = new Vector3f(c3u);
			upperCorners_[3] = new Vector3f(c4u);
    	}
    	
    	if (userDefinedLowerPlaneTfx != null)
    	{
			// inverted user transform, positioned at the plane center:
			Transform3D centerLower = new Transform3D();
			centerLower.setTranslation(new Vector3d(lowerCenter_));
			Transform3D tfxLowerPlane = new Transform3D(userDefinedLowerPlaneTfx);
			tfxLowerPlane.invert();
			tfxLowerPlane.mul(tfxLowerPlane,centerLower);
		
			
			// now transform the four corners to get the normal
			double planeWidth = 70;
			Point3d c1l = new Point3d(-planeWidth/2,-planeWidth/2,0);
			Point3d c2l = new Point3d(planeWidth/2,-planeWidth/2,0);
			Point3d c3l = new Point3d(-planeWidth/2,planeWidth/2,0);
			Point3d c4l = new Point3d(planeWidth/2,planeWidth/2,0);
			
			tfxLowerPlane.transform(c1l);
			tfxLowerPlane.transform(c2l);
			tfxLowerPlane.transform(c3l);
			tfxLowerPlane.transform(c4l);
	
			lowerCorners_[0] = new Vector3f(c1l);
			lowerCorners_[1] = new Vector3f(c2l);
			lowerCorners_[2] = new Vector3f(c3l);
			lowerCorners_[3] = new Vector3f(c4l);
    	}
				
		// Calculate splineN starting from upper and lower planes.
		// This way we can track any plane movements and adapt accordingly.
		Point3d c1_upper = new Point3d(upperCorners_[0]);
		Point3d c2_upper = new Point3d(upperCorners_[1]);
		Point3d c3_upper = new Point3d(upperCorners_[2]);
		Point3d c4_upper = new Point3d(upperCorners_[3]);
		
		Point3d c1_lower = new Point3d(lowerCorners_[0]);
		Point3d c2_lower = new Point3d(lowerCorners_[1]);
		Point3d c3_lower = new Point3d(lowerCorners_[2]);
		Point3d c4_lower = new Point3d(lowerCorners_[3]);
		
		c1_lower.sub(c1_upper);
		c1_lower.scale(0.5);
		c1_upper.add(c1_lower);
		
		c2_lower.sub(c2_upper);
		c2_lower.scale(0.5);
		c2_upper.add(c2_lower);
		
		c3_lower.sub(c3_upper);
		c3_lower.scale(0.5);
		c3_upper.add(c3_lower);
		
		c4_lower.sub(c4_upper);
		c4_lower.scale(0.5);
		c4_upper.add(c4_lower);
		
		Vector3f[] corners = { new Vector3f(c1_upper) , new Vector3f(c2_upper) , new Vector3f(c3_upper) , new Vector3f(c4_upper) };
		// Corners 0, 2, 1 are used in this order for all three normals so they share one
		// orientation rule.
		Vector3f N = SurgeryMath.getPlaneNormal(corners[0],corners[2],corners[1]);
		splineN_.set(N.x,N.y,N.z);		

		N = SurgeryMath.getPlaneNormal(new Vector3f(upperCorners_[0]),new Vector3f(upperCorners_[2]),new Vector3f(upperCorners_[1]));
		upperN_.set(N.x,N.y,N.z);		

		N = SurgeryMath.getPlaneNormal(new Vector3f(lowerCorners_[0]),new Vector3f(lowerCorners_[2]),new Vector3f(lowerCorners_[1]));
		lowerN_.set(N.x,N.y,N.z);		

		// also update holes
		updateHoles(holes_);
    }

    /**
     * Updates the splint shape according to the hashmap with 
     * Point3d and associated key
     * @param holes Holes by key.
     */
    public void updateHoles(HashMap<Integer,Point3d> holes)
    {
    	if (holes != null && holes.size() > 0)
    	{
    		//tranformations
    		HashMap<Integer,Matrix4d> tfx = new HashMap<Integer,Matrix4d>();
			
			for (Integer key : holes.keySet()) {
				
				Point3d hole = holes.get(key);
				
				// project the point on the plane to have it at the right position on the model
				Vector3f holeOnUpperPlane = SurgeryMath.projectPointOnPlane(upperN_,
						upperCorners_[0],
						new Vector3f(hole));
				
				// The projection is written back into the stored point, so after this every hole
				// value lies on the upper plane.
				hole.x = holeOnUpperPlane.x;
				hole.y = holeOnUpperPlane.y;
				hole.z = holeOnUpperPlane.z;
								
				// and finally we need the rotation matrix that rotates the original straight up cylinder on the plane
				// and sets its position to the transformed control point
				Matrix4d rotation = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(
						new Vector3f(0,1,0),
						upperN_);
				
				Vector3f hole_v = new Vector3f(holeOnUpperPlane);
				
	    		rotation.setTranslation(new Vector3d(hole_v));
	    		tfx.put(key, rotation);
			}
			
			splintPreviewShapeBg_.updateHoles(tfx);
    	}
    }
    
    public void updatePlaneControlPoints(boolean lower, Point3d[] planeControlPoints){
    	    	
    	double[] spline = upperSplinePathOnPlane_;
    	Point3f center = upperCenter_;
    	
    	if(lower){
    		spline = lowerSplinePathOnPlane_;
    		center = lowerCenter_;
    	}
    	
    	// The sentinels assume coordinates within plus or minus 10000; a side with no points keeps
    	// (0,-10000,0).
    	Point3d front = new Point3d(0,10000,0);
    	Point3d backLeft = new Point3d(0,-10000,0);
    	Point3d backRight = new Point3d(0,-10000,0);
    	
    	// get front and back points
		for (int i = 0; i < spline.length / 3; i++) {
			Point3d p = new Point3d(spline[3*i],spline[3*i+1],spline[3*i+2]);
			
			// front ends as the point with the smallest y; backLeft and backRight are the points
			// with the largest y on each side of center.x.
			if(p.y < front.y){
				front = new Point3d(p);
			}
			
			if(p.x > center.x){
				if(p.y > backLeft.y){
					backLeft = new Point3d(p);
				}
			}
			else{
				if(p.y > backRight.y){
					backRight = new Point3d(p);
				}
			}	
		}
		
		// project the front point onto the plane x = center.x
		Vector3d normal = new Vector3d(1,0,0);
		// Drops the x offset from center: front (3,-40,5) with center.x = 1 becomes (1,-40,5).
		Vector3d p = new Vector3d(center);
		Vector3d vertex = new Vector3d(front);
		vertex.sub(p);
		
		double a = vertex.dot(normal);
		Vector3d N = new Vector3d(normal);
		N.scale( a );
		vertex = new Vector3d(front);
		vertex.sub(N);
		
		front = new Point3d(vertex);
		
		
		// The caller's array must hold at least three entries.
		planeControlPoints[0] = front;
		planeControlPoints[1] = backLeft;
		planeControlPoints[2] = backRight;
    }
    
    
    private boolean[] getInnerPoints(){
    
    	boolean[] inner = new boolean[upperOutlineSplinePath_.length];

    	return inner;
    }
    
	public void generateSplintModel(final GuideCreation guideCreation, 
			final Frame frame, 
			final ProgressMonitor splintProgressMonitor,
			final JButton buttonOK)
	{
		// begin splint generation of real model:
		// start thread:
       	Thread worker;
		// Model generation runs on this thread; only the preview shape is handed back to the Swing
		// event thread.
		worker = new Thread(new Runnable()
        {
			public void run()
			{				
				Point3f[] lowerPath = new Point3f[lowerSplinePathOnPlane_.length/3];
				int i;
				for (i = 0; i < lowerSplinePathOnPlane_.length/3; i++)
					lowerPath[i] = new Point3f(
							(float) lowerSplinePathOnPlane_[i*3+0],
							(float) lowerSplinePathOnPlane_[i*3+1],
							(float) lowerSplinePathOnPlane_[i*3+2]
					);
				Point3f[] upperPath = new Point3f[upperSplinePathOnPlane_.length/3];
				for (i = 0; i < upperSplinePathOnPlane_.length/3; i++)
					upperPath[i] = new Point3f(
							(float) upperSplinePathOnPlane_[i*3+0],
							(float) upperSplinePathOnPlane_[i*3+1],
							(float) upperSplinePathOnPlane_[i*3+2]
					);

				Vector3f upperN = new Vector3f(upperN_);
				// The upper normal is negated before use; the lower one is passed as it is.
				upperN.scale(-1);
				
				GuideCreation.SplintModel splint = null;
				
				// count holes
				int holeCount = 0;
				// Counting only non-null holes first lets the array be filled without gaps.
				if (holes_ != null) {
					for (Integer key : holes_.keySet()) {
						if (holes_.get(key) != null)
							holeCount++;
					}
				}
				
				Point3f[] holes = new Point3f[holeCount];
				if (holes_ != null)
				{
					int idx = 0;
					for(Integer key : holes_.keySet()) {
						
						Point3d hole = holes_.get(key);
						
						if (holes_.get(key) != null) {
							
							// now we need the rotation matrix that rotates the original straight up cylinder on the plane
							// and sets its position to the transformed control point
							Matrix4d rot = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(
									new Vector3f(0,1,0),
									upperN_);
							
							rot.setTranslation(new Vector3d(hole));
							
							Point3f point = new Point3f();
							// Transforming the origin yields just the translation, so point equals
							// the hole position as floats.
							rot.transform(point);
				
							holes[idx++] = point;
						}				
					}
				}
								
				float extensionThickness = .0f;
				float extensionLength = .0f;
				
				final ControlledOverlay3D upper = gui_.createControlledOverlay3D(upperModels_);
				final ControlledOverlay3D lower = gui_.createControlledOverlay3D(lowerModels_);
								
				boolean[] isInnerPoint = getInnerPoints();
				splint = guideCreation.createDentalSplintForModels(
					lower,upper,lowerPath,upperPath,isInnerPoint,3.5f,holes,1.5f,
						lowerN_,upperN,(float)gui_.getLooseness(),
						extensionThickness,extensionLength,splintProgressMonitor,
						true,frame,false);
				
				// Flattened into x, y, z triples for the preview shape.
				float[] splintVertices = new float[3*splint.vertices.length];
				for (int index=0; index < splint.vertices.length; index++)
				{
					splintVertices[3*index+0] = splint.vertices[index].x;
					splintVertices[3*index+1] = splint.vertices[index].y;
					splintVertices[3*index+2] = splint.vertices[index].z;
				}
				
				int[] splintIndices = new int[splint.indices.length];
				System.arraycopy(splint.indices,0,splintIndices,0,splint.indices.length);
				
				splintPreviewShapeBg_.setSplintVertices(splintVertices);
				splintPreviewShapeBg_.setSplintIndices(splintIndices);
				
				buttonOK.setEnabled(true);
				// Adding the shape to the preview happens on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable(){

					@Override
					public void run() {
						// now update!
						Shape3D shape  = splintPreviewShapeBg_.createSplintPreviewShape();
						gui_.addSplintShapeToPreview(shape);
					}
					
				});
			}
		});
		worker.start();
	}
}
