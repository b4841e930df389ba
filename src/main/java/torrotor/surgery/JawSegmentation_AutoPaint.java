/*
 * Marks voxels in a caller-supplied BitSet that will limit a later region grow: voxels above the
 * threshold inside a slab built from four occlusion-plane corners pushed along the plane normal,
 * and voxels above the threshold inside a sphere near each condyle landmark. The constructor
 * caches the slice data, volume sizes and voxel size from the first voxel cube. Each paint method
 * converts world points to voxel coordinates with z flipped, scans a clamped box, and sets bit
 * z*sizeY*sizeX + y*sizeX + x. The occlusion paint must fill corner_, u_, v_, w_ and their squared
 * lengths before isInsideCuboid reads them. A separate private path builds a barrier mask from
 * low-density neighbourhoods and flood-fills from a seed into a short-array volume.
 */
package torrotor.surgery;

import java.util.BitSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.jawtracking.JTStack;
import torrotor.jawtracking.JTStackXYZ;
import torrotor.module.ImageController;

import ralradex.tools.RxLogWriter;

import sellemex.types.AnatomicLandmark;

public class JawSegmentation_AutoPaint {

	/**
	 * Distance the upper corners are moved along the plane normal to form the lower face, in the
	 * same units as the corners; the constructor replaces this default.
	 */
	double planeThickness_ = 10.0;
	
	/**
	 * Search radius converted to voxels, e.g. 15 mm at 0.3 mm per voxel gives 50 voxels.
	 */
	double radiusInVoxels_;

	/**
	 * Edge vectors of the occlusion cuboid measured from corner_; they stay null until
	 * paintOcclusionLimitingVolume runs.
	 */
	Vector3d u_ = null;
	Vector3d v_ = null;
	Vector3d w_ = null;
	Vector3d corner_ = null;
	
	/**
	 * Squared edge lengths, the upper limits for a point's projections in isInsideCuboid.
	 */
	double dot_u_;
	double dot_v_;
	double dot_w_;

	/**
	 * Sentinel bounds that findMinMaxValues only widens; they are not reset, so a second occlusion
	 * paint scans a box covering both slabs.
	 */
	int minX_ = 10000;
	int minY_ = 10000;
	int minZ_ = 10000;	
	int maxX_ = -10000;
	int maxY_ = -10000;
	int maxZ_ = -10000;
	
	ImageController imageController_;
	int threshold_;
	/**
	 * In the flood-fill path, voxels at or below this plus 1000 (900 with the default) count as
	 * low density.
	 */
	int globalThreshold_ = -100;

	AnatomicLandmark left_condyle_;
	AnatomicLandmark right_condyle_;

	/**
	 * One array per z slice, indexed y*dataSizeX_ + x.
	 */
	short[][] data_;
	int dataSizeX_;
	int dataSizeY_;
	int dataSizeZ_;
	double pixelSizeInMM_;
	
	public JawSegmentation_AutoPaint(ImageController imageController, int threshold, double searchRadius, double planeThickness) {

		imageController_ = imageController;
		threshold_ = threshold;
		radiusInVoxels_ = searchRadius * 1.0 / imageController_.getVoxelCube(0).getPixelSizeMM();
		planeThickness_ = planeThickness;
		
		data_ = imageController_.getData();
		dataSizeX_ = imageController_.getVoxelCube(0).getSizeX();
		dataSizeY_ = imageController_.getVoxelCube(0).getSizeY();
		dataSizeZ_ = imageController_.getVoxelCube(0).getSizeZ();
		pixelSizeInMM_ = imageController_.getVoxelCube(0).getPixelSizeMM();
	}
	
	public void paintOcclusionLimitingVolume(Point3d[] upperCorners, BitSet regionGrowLimitingVolume) {

		if (upperCorners != null) {
			
			// Indices 0 to 3 hold the upper corners and 4 to 7 the matching lower corners.
			Point3d[] cornersInVoxels = getCornersInVoxels(upperCorners, pixelSizeInMM_, dataSizeZ_);
			
			// Corner 0 is the origin; u points to corner 3, v to corner 1 and w to corner 4, which
			// is corner 0 moved by the thickness, so the projection test treats these three edges
			// as the box axes.
			corner_ = new Vector3d(cornersInVoxels[0]);
			
			u_ = new Vector3d(cornersInVoxels[3]);
			u_.sub(corner_);
			
			v_ = new Vector3d(cornersInVoxels[1]);
			v_.sub(corner_);
			
			w_ = new Vector3d(cornersInVoxels[4]);
			w_.sub(corner_);
			
			dot_u_ = u_.dot(u_);
			dot_v_ = v_.dot(v_);
			dot_w_ = w_.dot(w_);
			
			// The scan bounds must be known before the scan itself.
			findMinMaxValues(cornersInVoxels);
			
			markVoxelsUnderOcclusionPlane(regionGrowLimitingVolume);
		}
	}
	
	public void paintRightCondyleLimitingVolume(AnatomicLandmark right_condyle, BitSet regionGrowLimitingVolume) {
		
		right_condyle_ = right_condyle;
		
		if (right_condyle_ != null) {
			
			Point3d p = right_condyle_.getPoint();
			// The landmark is raised by 2 in world z before conversion.
			p.z += 2;
			Point3d voxel_point = getWorldPointAsVoxelPoint(p, pixelSizeInMM_, dataSizeZ_);
			// Because voxel z is flipped, adding the radius moves the centre downward in world z.
			// For example, world z 42 at 0.5 mm in a 200-slice volume gives 200-84 = 116, then 146
			// with a 30-voxel radius.
			voxel_point.z += radiusInVoxels_;
			
			markVoxelsAroundCondyles(voxel_point, regionGrowLimitingVolume);
		}
	}

	public void paintLeftCondyleLimitingVolume(AnatomicLandmark left_condyle, BitSet regionGrowLimitingVolume) {
		
		left_condyle_ = left_condyle;
		
		if (left_condyle_ != null) {
			
			Point3d p = left_condyle_.getPoint();
			p.z += 2;
			Point3d voxel_point = getWorldPointAsVoxelPoint(p, pixelSizeInMM_, dataSizeZ_);
			voxel_point.z += radiusInVoxels_;
			
			markVoxelsAroundCondyles(voxel_point, regionGrowLimitingVolume);
		}
	}
	
    private Point3d[] getCornersInVoxels(Point3d[] upperCorners, double pixelSize, int zDim) {
    	
    	// The normal comes from the first three corners only; adding the scaled normal to every
    	// upper corner gives the lower face.
    	Vector3f N = SurgeryMath.getPlaneNormal(upperCorners[0], upperCorners[1], upperCorners[2]);
    	Vector3d thickness = new Vector3d(N);
    	thickness.scale(planeThickness_);
    	
    	Point3d[] lowerCorners = new Point3d[4];
    	lowerCorners[0] = new Point3d(upperCorners[0]);
    	lowerCorners[0].add(thickness);
    	lowerCorners[1] = new Point3d(upperCorners[1]);
    	lowerCorners[1].add(thickness);
    	lowerCorners[2] = new Point3d(upperCorners[2]);
    	lowerCorners[2].add(thickness);
        lowerCorners[3] = new Point3d(upperCorners[3]);
    	lowerCorners[3].add(thickness);
    	
    	Point3d[] cornersInVoxels = new Point3d[8];
    	
    	// The loop expects exactly four upper corners; fewer fail earlier at upperCorners[3].
    	for (int i = 0; i < upperCorners.length; i++) {
    		cornersInVoxels[i] = new Point3d(getWorldPointAsVoxelPoint(upperCorners[i], pixelSize, zDim));
    	}
    	for (int i = 0; i < lowerCorners.length; i++) {
    		cornersInVoxels[i+4] = new Point3d(getWorldPointAsVoxelPoint(lowerCorners[i], pixelSize, zDim));
    	}
    	
    	return cornersInVoxels;
    }
    
    /**
     * A point is inside when each projection onto an edge lies between 0 and that edge's squared
     * length. With u=(10,0,0) and dot_u_=100, a point at x=12 projects to 120 and is rejected.
     */
    private boolean isInsideCuboid(Point3d p) {
        
    	Vector3d pv = new Vector3d(p);
    	pv.sub(corner_);
    	
    	if (pv.dot(u_) < 0) {
    		return false;
    	}
    	if (pv.dot(u_) > dot_u_) {
    		return false;
    	}
    	
    	if (pv.dot(v_) < 0) {
    		return false;
    	}
    	if (pv.dot(v_) > dot_v_) {
    		return false;
    	}
    	
    	if (pv.dot(w_) < 0) {
    		return false;
    	}
    	if (pv.dot(w_) > dot_w_) {
    		return false;
    	}
    	
    	return true;
    }

    private void findMinMaxValues(Point3d[] cornersInVoxels) {
    
    	// The int casts truncate toward zero, so fractional corners shrink the box by up to one
    	// voxel.
    	for (Point3d p : cornersInVoxels) {
    		if (p.x < minX_) {
    			minX_ = (int)p.x;
    		}
    		if (p.y < minY_) {
    			minY_ = (int)p.y;
    		}
    		if (p.z < minZ_) {
    			minZ_ = (int)p.z;
    		}
    		if (p.x > maxX_) {
    			maxX_ = (int)p.x;
    		}
    		if (p.y > maxY_) {
    			maxY_ = (int)p.y;
    		}
    		if (p.z > maxZ_) {
    			maxZ_ = (int)p.z;
    		}
    	}
    	
    	// The max values are clamped to the volume sizes because the scan loops treat them as
    	// exclusive.
    	minX_ = Math.max(0, minX_);
    	maxX_ = Math.min(dataSizeX_, maxX_);
    	minY_ = Math.max(0, minY_);
    	maxY_ = Math.min(dataSizeY_, maxY_);
    	minZ_ = Math.max(0, minZ_);
    	maxZ_ = Math.min(dataSizeZ_, maxZ_);
    }
    
    /**
     * Divides by the voxel size and flips z. For example, world z 30 at 0.5 gives 60, then 200-60
     * = 140 in a 200-slice volume; the float cast drops precision from z.
     */
    private static Point3d getWorldPointAsVoxelPoint(Point3d p, double voxelSize, int zDim) {

    	Point3d voxel_point = new Point3d(p);
    	voxel_point.scale(1.0/voxelSize);
    	voxel_point.z = (float)(zDim - voxel_point.z);
    	
    	return voxel_point;
    }

    /**
     * Only voxels above the threshold are tested against the cuboid, so a voxel must pass both
     * checks to be set.
     */
    private void markVoxelsUnderOcclusionPlane(BitSet regionGrowLimitingVolume) {
    	
    	for (int z=minZ_; z<maxZ_; z++) {
        	for (int y=minY_; y<maxY_; y++) {
            	int offset = y*dataSizeX_;
        		for (int x=minX_; x<maxX_; x++) {
            		if (data_[z][offset+x] > threshold_) {
            			if (isInsideCuboid(new Point3d(x, y, z))) {
            				regionGrowLimitingVolume.set(z*dataSizeY_*dataSizeX_ + offset + x, true);
            			}
            		}
        		}
        	}
    	}
    }
    
    /**
     * The box is the centre plus or minus the radius, clamped to the volume; a voxel above the
     * threshold is set only if its distance to the centre is strictly below the radius.
     */
    private void markVoxelsAroundCondyles(Point3d cephPoint, BitSet regionGrowLimitingVolume) {
    	
    	/// compute min and max offsets in voxels
    	int minX=0;
    	if ((int)(cephPoint.x) - radiusInVoxels_ > 0) {
    		minX = (int)(cephPoint.x - radiusInVoxels_);
    	}
    	int maxX = dataSizeX_;
    	if ((int)(cephPoint.x) + radiusInVoxels_ < dataSizeX_) {
    		maxX = (int)(cephPoint.x + radiusInVoxels_);
    	}
    	int minY=0;
    	if ((int)(cephPoint.y) - radiusInVoxels_ > 0) {
    		minY = (int)(cephPoint.y - radiusInVoxels_);
    	}
    	int maxY = dataSizeY_;
    	if ((int)(cephPoint.y) + radiusInVoxels_ < dataSizeY_) {
    		maxY = (int)(cephPoint.y + radiusInVoxels_);
    	}
    	int minZ=0;
    	if ((int)(cephPoint.z) - radiusInVoxels_ > 0) {
    		minZ = (int)(cephPoint.z - radiusInVoxels_);
    	}
    	int maxZ = dataSizeZ_;
    	if ((int)(cephPoint.z) + radiusInVoxels_ < dataSizeZ_) {
    		maxZ = (int)(cephPoint.z + radiusInVoxels_);
    	}
    	
    	for (int z=minZ; z<maxZ; z++) {
        	for (int y=minY; y<maxY; y++) {
            	int offset = y*dataSizeX_;
            	for (int x=minX; x<maxX; x++) {
            		if (data_[z][offset + x] > threshold_) {
            			Point3d p = new Point3d(x, y, z);
            			double distance = cephPoint.distance(p);
            			if (distance < radiusInVoxels_) {
            				regionGrowLimitingVolume.set(z*dataSizeY_*dataSizeX_ + offset + x, true);
            			}
            		}
            	}
        	}
    	}
    }
    
    /**
     * Works on a sub-volume around the point: barrier mask, seed search, flood fill, then
     * copy-back into the caller's slice arrays.
     */
    private void dokNNSearch(Point3d cephPoint, short[][] regionGrowLimitingVolume) {

    	/// compute min and max offsets in voxels
    	int minX=0;
    	if ((int)(cephPoint.x) - radiusInVoxels_ > 0) {
    		minX = (int)(cephPoint.x - radiusInVoxels_);
    	}
    	int maxX = dataSizeX_;
    	if ((int)(cephPoint.x) + radiusInVoxels_ < dataSizeX_) {
    		maxX = (int)(cephPoint.x + radiusInVoxels_);
    	}
    	int minY=0;
    	if ((int)(cephPoint.y) - radiusInVoxels_ > 0) {
    		minY = (int)(cephPoint.y - radiusInVoxels_);
    	}
    	int maxY = dataSizeY_;
    	if ((int)(cephPoint.y) + radiusInVoxels_ < dataSizeY_) {
    		maxY = (int)(cephPoint.y + radiusInVoxels_);
    	}
    	int minZ=0;
    	if ((int)(cephPoint.z) - radiusInVoxels_ > 0) {
    		minZ = (int)(cephPoint.z - radiusInVoxels_);
    	}
    	int maxZ = dataSizeZ_;
    	if ((int)(cephPoint.z) + radiusInVoxels_ < dataSizeZ_) {
    		maxZ = (int)(cephPoint.z + radiusInVoxels_);
    	}
    	
    	// The +1 makes the local arrays large enough for index max-min.
    	int xs_sub = maxX-minX+1;
    	int ys_sub = maxY-minY+1;
    	int zs_sub = maxZ-minZ+1;
    	short[][] data = new short[zs_sub][xs_sub*ys_sub];
    	short[][] resultData = new short[zs_sub][xs_sub*ys_sub];
    	
    	RxLogWriter.LOG.error(globalThreshold_);
    	
    	/// mark voxels with at least 10 low-density neighbours as barriers
    	for (int z=minZ; z<maxZ; z++) {
        	for (int y=minY; y<maxY; y++) {
            	int offset = y*dataSizeX_;
            	for (int x=minX; x<maxX; x++) {
            		int counter = 0;
            		for (int z_sub = -1; z_sub <= 1; z_sub++) {
                		for (int y_sub = -1; y_sub <= 1; y_sub++) {
                    		for (int x_sub = -1; x_sub <= 1; x_sub++) {
                    			if ((z+z_sub>=0) && (z+z_sub<data_.length) && (((y+y_sub)*dataSizeX_+(x+x_sub))>0) && (((y+y_sub)*dataSizeX_+(x+x_sub))<data_[z+z_sub].length)) {
                    				if (data_[z+z_sub][(y+y_sub)*dataSizeX_+(x+x_sub)] <= (short)(globalThreshold_+1000)) {
                    					counter++;
                    				}
                    			}
                    		}
                		}
            		}
            		if (counter >= 10) {
            			data[z-minZ][(y-minY)*xs_sub+(x-minX)] = 1;
            		}
            	}
        	}
    	}

    	Point3d seedPoint = null;
    	// The seed scan starts at the sub-volume centre and takes a non-barrier voxel above the
    	// threshold; the z loop has no break, so later slices can replace the seed.
    	for (int z=zs_sub/2; z<zs_sub; z++) {
        	for (int y=ys_sub/2; y<ys_sub; y++) {
            	int offset = y*xs_sub;
            	for (int x=xs_sub/2; x<xs_sub; x++) {
            		if (data[z][(y)*xs_sub+(x)] == 0) {
            			if (data_[z+minZ][(y+minY)*dataSizeX_+(x+minX)] > threshold_) {
            				seedPoint = new Point3d(x, y, z);
            				break;
            			}
            		}
            	}
            	if (seedPoint != null) {
            		break;
            	}
        	}
    	}
    	
    	// If no seed was found, seedPoint is null and growFromSeedPoint fails with a
    	// NullPointerException on seedPoint.x.
    	growFromSeedPoint(seedPoint, xs_sub, ys_sub, zs_sub, data, resultData);

    	// Grown voxels are copied back at their global positions using the data_ layout.
    	for (int z=minZ; z<maxZ; z++) {
        	for (int y=minY; y<maxY; y++) {
            	int offset = y*dataSizeX_;
            	for (int x=minX; x<maxX; x++) {
            		if (resultData[z-minZ][(y-minY)*xs_sub + (x-minX)] == 1) {
        				regionGrowLimitingVolume[z][offset + x] = 1;
            		}
            	}
        	}
    	}
	}
    
    /**
     * Runs an iterative 6-connected flood fill with an explicit stack. A voxel is marked in
     * resultData when pushed, so each voxel is pushed at most once. The fill spreads only into
     * voxels whose barrier value is 0, but the seed is marked whatever its barrier value.
     */
    private void growFromSeedPoint(Point3d seedPoint, int xs, int ys, int zs, short[][] data, short[][] resultData) {
    	
		JTStack stack = new JTStack();
		JTStackXYZ xyz = new JTStackXYZ();
		// Adding 0.5 before the cast rounds the non-negative seed to the nearest voxel.
		stack.push((int)(seedPoint.x + 0.5), (int)(seedPoint.y + 0.5), (int)(seedPoint.z + 0.5));
		// peek reads the seed back into xyz without removing it, so the loop below pops it first.
		stack.peek(xyz);
		int ix = xs*xyz.y + xyz.x;
		resultData[xyz.z][ix] = 1;
		while (!stack.empty()) {
			stack.pop(xyz);
			int x = xyz.x;
			int y = xyz.y;
			int z = xyz.z;
			// Flat index inside the slice; the neighbours are ix1±1 in x and ix1±xs in y, and the
			// same index in slices z±1.
			int ix1 = xs*y + x;
			if (x > 0) {
				if (resultData[z][ix1-1] == 0) {
					if (data[z][ix1-1] == 0) {
						stack.push(x-1, y, z);
						resultData[z][ix1-1] = 1;
					}
				}
			}
			if (x < xs-1) {
				if (resultData[z][ix1+1] == 0) {
					if (data[z][ix1+1] == 0) {
						stack.push(x+1, y, z);
						resultData[z][ix1+1] = 1;
					}
				}
			}
			if (y > 0) {
				if (resultData[z][ix1-xs] == 0) {
					if (data[z][ix1-xs] == 0) {
						stack.push(x, y-1, z);
						resultData[z][ix1-xs] = 1;
					}
				}
			}
			if (y < ys-1) {
				if (resultData[z][ix1+xs] == 0) {
					if (data[z][ix1+xs] == 0) {
						stack.push(x, y+1, z);
						resultData[z][ix1+xs] = 1;
					}
				}
			}
			if (z > 0) {
				if (resultData[z-1][ix1] == 0) {
					if (data[z-1][ix1] == 0) {
						stack.push(x, y, z-1);
						resultData[z-1][ix1] = 1;
					}
				}
			}
			if (z < zs-1) {
				if (resultData[z+1][ix1] == 0) {
					if (data[z+1][ix1] == 0) {
						stack.push(x, y, z+1);
						resultData[z+1][ix1] = 1;
					}
				}
			}
		}    	
    }
}
