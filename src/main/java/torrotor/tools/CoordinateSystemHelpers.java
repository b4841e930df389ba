package torrotor.tools;

import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;

import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;

/**
 * Helper methods referring to coordinate system
 */
public class CoordinateSystemHelpers {
	
	/**
	 * Convert a point on a slice plane to 3D image coordinates
	 * @param pntSlice			point on the slice plane
	 * @param slice				slice position
	 * @param moduleKey			module of the slice plane
	 * @param cubeOrientation	CubeOrientation
	 * @return point in 3D image coordinates
	 */
	public static Point3d convertSlicePlanePointTo3DImageCoordinates(Point2d pntSlice,
			                                                  double slice,
			                                                  String moduleKey,
			                                                  CubeOrientation cubeOrientation) {
		
		/**
		 * Compute calculation matrix for rotation using rotation group
		 */
		RotationMatrix rotationMatrix = cubeOrientation.getRotationMatrix(moduleKey);
		
		/** offset - as screen and image coordinates do not match directly */
		double offset = 0.5 * cubeOrientation.getSliceOffset();
		
		/**
		 * SAGITTAL: slice in X direction,
		 * 		sketch point 	 	in YZ plane
		 * @return pnt 			Point3d
		 */
		if(Constant3D.sagittalModule(moduleKey)) {

			/** 
			 * X: slice position
			 * Y: sketch plane's X position
			 * Z: sketch plane's Y position
			 */
			Point3d pnt = new Point3d(slice - offset,
			 		   				  pntSlice.x - offset,
			 		   				  pntSlice.y - offset);

			/**
			 * If rotation matrix set, rotate from slice.
			 */
			if(rotationMatrix.rotationSet()) {
				// The half-offset shift happens before the rotation, so the rotation acts on the
				// shifted point. Without a rotation set, the point is returned only shifted.
				pnt = rotationMatrix.rotatePnt(pnt);
			}

			// Example, sagittal with slice offset 2: half of it, 1, is subtracted from each
			// coordinate, so slice 10 and sketch point (4, 6) give (9, 3, 5).
			return pnt;
		}

		/**
		 * CORONAL: slice in Y direction,
		 * 		sketch point in  XZ plane
		 * @return pnt			Point3d
		 */
		else if(Constant3D.coronalModule(moduleKey)) {

			/** 
			 * X: sketch plane's X position
			 * Y: slice position
			 * Z: sketch plane's Y position
			 */
			 Point3d pnt = new Point3d(pntSlice.x - offset,
										slice - offset,
										pntSlice.y - offset);

			/**
			 * If rotation matrix set, rotate from slice.
			 */
			if(rotationMatrix.rotationSet()) {
				// With the same numbers, coronal puts the slice on Y: slice 10 and point (4, 6)
				// give (3, 9, 5).
				pnt = rotationMatrix.rotatePnt(pnt);
			}

			return pnt;
		}

		/**
		 * AXIAL: slice in Z direction,
		 * 		sketch point: in  XY plane
		 * @return pnt			Point3d
		 */
		else if(Constant3D.axialModule(moduleKey)) {

			/** 
			 * X: sketch plane's X position
			 * Y: sketch plane's Y position
			 * Z: slice position
			 */
			Point3d pnt = new Point3d(pntSlice.x - offset,
					   				  pntSlice.y - offset,
					   				  slice - offset);

			/**
			 * If rotation matrix set, rotate from slice.
			 */
			if(rotationMatrix.rotationSet()) {
				// With the same numbers, axial puts the slice on Z: slice 10 and point (4, 6) give
				// (3, 5, 9).
				pnt = rotationMatrix.rotatePnt(pnt);
			}

			return pnt;
		}

		// A module key that is none of sagittal, coronal or axial yields the origin, not null.
		return new Point3d(0.0, 0.0, 0.0);
	}
	
	/**
	 * Convert points from path to 3D image coordinates
	 * @param ctrlPnts			Vector<Point3d>
	 * @param moduleKey			String
	 * @param slice				double
	 * @param cubeOrientation	CubeOrientation
	 * @return points			Point3d[]
	 */
	public static Point3d[] convertSlicePlanePointsTo3DImageCoordinates(Vector<Point3d> ctrlPnts,
			                                                  String moduleKey,
			                                                  double slice,
			                                                  CubeOrientation cubeOrientation) {
		
		/**
		 * Compute calculation matrix for rotation using rotation group
		 */
		Point3d[] pnts = new Point3d[ctrlPnts.size()];
		// The array length follows the input. For an unrecognized module key every entry stays
		// null, and an empty vector yields an empty array.
		RotationMatrix rotationMatrix = cubeOrientation.getRotationMatrix(moduleKey);
		
		/** offset - as screen and image coordinates do not match directly */
		double offset = 0.5 * cubeOrientation.getSliceOffset();
		
		/**
		 * SAGITTAL: slice in X direction, sketch point in  YZ plane
		 */
		if(Constant3D.sagittalModule(moduleKey)) {
			for (int i = 0; i < ctrlPnts.size(); i++) {
			
				Point3d pp = ctrlPnts.get(i);
				
				// The mapping and half-offset shift are the same as in the single-point
				// conversion, applied to each control point in order.
				Point3d pnt = new Point3d(slice - offset,
				 		   				  pp.x - offset,
				 		   				  pp.y - offset);

				/**
				 * If rotation matrix set, rotate from slice.
				 */
				if(rotationMatrix.rotationSet()) {
					pnt = rotationMatrix.rotatePnt(pnt);
				}
				
				/** add points */
				pnts[i] = pnt;
			}
		}
		
		/**
		 * CORONAL: slice in Y direction, sketch point in  XZ plane
		 */
		else if(Constant3D.coronalModule(moduleKey)) {

			for (int i = 0; i < ctrlPnts.size(); i++) {
			
				Point3d pp = ctrlPnts.get(i);

				Point3d pnt = new Point3d(pp.x - offset,
										  slice - offset,
										  pp.y - offset);

				/**
				 * If rotation matrix set, rotate from slice.
				 */
				if(rotationMatrix.rotationSet()) {
					pnt = rotationMatrix.rotatePnt(pnt);
				}
				
				/** add points */
				pnts[i] = pnt;
			}
		}

		/**
		 * AXIAL: slice in Z direction, sketch point: in  XY plane
		 */
		else if(Constant3D.axialModule(moduleKey)) {

			for (int i = 0; i < ctrlPnts.size(); i++) {
			
				Point3d pp = ctrlPnts.get(i);
				
				Point3d pnt = new Point3d(pp.x - offset,
					   				  	  pp.y - offset,
					   				  	  slice - offset);
				
				/**
				 * If rotation matrix set, rotate from slice.
				 */
				if(rotationMatrix.rotationSet()) {
					pnt = rotationMatrix.rotatePnt(pnt);
				}
				
				/** add points */
				pnts[i] = pnt;
			}
		}
		
		return pnts;
	}
	
	/**
	 * Get index of the path point that is closest to the given point.
	 * -	do for each point on the path
	 * -	keep track of point on path with currently smallest distance
	 * @param path			Point3d[] points of the path
	 * @param currentPnt	Point3d on slice
	 * @return index of nearest position on path
	 */
	public static int closestPositionOnPath(Point3d[] path, Point3d currentPnt) {

		/** distance */
		double currentDist = 999999999.9;

		/** counter and default index value */
		int currentI = 0;

		/** do for each point on the path */
		for (int i = 0; i < path.length; i++) {

			/** path point */
			Point3d pp = path[i];
			
			/** squared distance to current position */
			double distToCurrent = currentPnt.distanceSquared(pp);
						
			/** if new position is closer to slice position */
			if(distToCurrent < currentDist) {
				// Strict less-than keeps the first of equally close points, and squared distances
				// keep the same order as distances. A point is never picked unless its squared
				// distance is below the start value 999999999.9, about 31623 units away. A path
				// with no such point, like an empty one, returns 0.
				currentDist = distToCurrent;
				currentI = i;
			}
		}

		/** return index value */
		return currentI;
	}

}
