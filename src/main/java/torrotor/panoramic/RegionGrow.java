/*
 * Grows a segmented region inside a box of the ImageController volume and stores it on a
 * RegionModel as a bit-per-voxel blob plus a short-valued render array, writing the voxel count to
 * the ROI3D. growFromSeedPoint floods outward from a seed point with an explicit stack and accepts
 * voxels whose gray value stays within thresholds of the seed, with optional low-pass filtering,
 * ellipsoid or airway masking, and majority cleanup. For airway ROIs it first calls
 * setupAirwaysSplines, which stores high-resolution splines on the ROI that the seed search then
 * reads. The airway mask is built by buildAirwaysMask using isWithinEllipticDistanceOfSpline, and
 * afterwards the region's cross-section is measured along the spline. growFromPlanesRegion instead
 * fills contours drawn on single slices, turns them into signed distance images, interpolates the
 * slices in between and reorients the result for the stack axis.
 */
package torrotor.panoramic;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import renvitec.tools.CardinalSpline;

import torrotor.module.ImageController;
import torrotor.tools.CoordinateSystemHelpers;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.types_3d.RotationMatrix;

/**
 * Holds the grow settings as public instance fields, so one instance's settings carry over between
 * calls unless growFromSeedPoint reloads them from the ROI.
 */
public class RegionGrow {

    /**
     * Largest absolute gray difference from the seed value that passes on its own; it also scales
     * the likelihood written per voxel and is reloaded from the ROI on every seed grow.
     */
    public int       m_GlobalThreshold = 200;

    /**
     * Largest gray difference to the voxel that queued a neighbour; used only when
     * m_UseLocalThreshold is set, and then only together with a difference to the seed below twice
     * the global threshold.
     */
    public int       m_LocalThreshold  = 100;

    /**
     * These five flags are overwritten from the ROI filter bits in growFromSeedPoint, so values
     * set from outside only last until the next grow.
     */
    public boolean   m_LowPassFilter      = true;
    public boolean   m_PassLowerVals      = false;
    public boolean   m_PassHigherVals     = false;
    public boolean   m_CleanUp            = false;
    public boolean   m_UseLocalThreshold  = false;
    /**
     * When set, the seed value follows the running mean of accepted voxels, and voxels more than
     * twice the global threshold away from the first seed value are rejected; the ROI never sets
     * this flag.
     */
    public boolean   m_RecalcSeed         = false;
    /**
     * When set, accepted voxels store a likelihood between 1 and 32000 instead of a flat 32000,
     * which decides which of them reach the blob threshold of 8000.
     */
    public boolean   m_ReturnLikelyhoods  = true;

    private ImageController m_ImageController;

    /**
     * The controller supplies the voxel data as [z][y * sizeX + x] slices, the volume sizes, the
     * rotated stack and the pixel size in millimetres.
     */
    public RegionGrow(ImageController controller){
        m_ImageController = controller;
    }

    /**
     * Reads the box size from the model and the seed, control points, thresholds and filter bits
     * from the ROI, then floods the box and writes the blob, render array and volume back. A voxel
     * is marked 0 when unvisited, -2 when queued, -1 when rejected or masked, and positive when in
     * the region; negatives are cleared before the blob is built. The seed is read before the ROI
     * null check, so a null ROI does not get past the control point read.
     */
    public void growFromSeedPoint(RegionModel model, ROI3D roi, CubeOrientation orientation){
        boolean isAirways = false;
        if(roi != null){
            // Only ROI types 16 and 17 take the airway path, which sets up splines, moves the
            // seed, masks the box and computes per-point areas.
            isAirways = roi.getType() == 17 || roi.getType() == 16;
        }

        // Box dimensions are rounded from the model's sizes, and every per-box array below is laid
        // out as [z][y * xSize + x].
        int xSize = (int)Math.rint(model.getSizeX());
        int ySize = (int)Math.rint(model.getSizeY());
        int zSize = (int)Math.rint(model.getSizeZ());

        int arrayLen = xSize * ySize * zSize;

        // One bit per box voxel, rounded up to whole bytes; for example a 10 x 10 x 3 box has 300
        // voxels, which gives 37 full bytes plus one for the last 4 bits, so 38.
        int byteArrLen = arrayLen / 8;
        if((arrayLen % 8) != 0) byteArrLen ++;

        //intermediate render array, indexed [z][y * xSize + x]
        short[][] rendArr = new short[zSize][ySize * xSize];
        // Filled only for airways, with one smoothed count of region voxels per high-resolution
        // spline point.
        float[] areaOnSplinePoint = null;

        Point3d[] airwaysSplineHiRes = null;

        byte[] blob = new byte[byteArrLen];

        // Element 0 of the control points is used as the box's minimum corner; the seed is in the
        // same volume coordinates.
        Point3d[] region = roi.getCtrlPoints();
        Point3d seedPnt = roi.getSeedPoint();

        if(isAirways){
            // This call has to come first, because it stores the rotated high-resolution spline
            // that the darkest-point search reads straight after.
            airwaysSplineHiRes = setupAirwaysSplines(roi,orientation);

            //use the darkest point on the high res spline as seed
            {
                // The search starts at 9999, so the seed moves to the first spline point with the
                // lowest gray value; if no point lies inside the margin, the seed becomes the
                // origin.
                short minVal = 9999;
                Point3d minPnt = new Point3d();

                Point3d[] pnts = roi.getAirwaysHiResSpline3D();
                short[][] data = m_ImageController.getData();

                int xSz = m_ImageController.getSizeX();
                int ySz = m_ImageController.getSizeY();
                int zSz = m_ImageController.getSizeZ();

                for(int i = 0; i < pnts.length; i++){
                    // A margin of 2 voxels on every axis keeps the chosen seed away from the
                    // volume edge, which the seven-voxel seed average further down depends on.
                    if(((int)pnts[i].x >= 2) && ((int)pnts[i].x < (xSz - 2)) &&
                            ((int)pnts[i].y >= 2) && ((int)pnts[i].y < (ySz - 2)) &&
                            ((int)pnts[i].z >= 2) && ((int)pnts[i].z < (zSz - 2))){
                        short val = data[(int)pnts[i].z][(int)pnts[i].y * xSz + (int)pnts[i].x];
                        if(val < minVal){
                            minVal = val;
                            minPnt = pnts[i];
                        }
                    }
                }

                roi.setSeedPoint(minPnt);
                seedPnt = minPnt;
            }
        }

        // With a rotated view, the seed and control points are brought back into the coordinates
        // of the rotated axial stack that is read below; the control points are replaced in the
        // array the ROI returned.
        if(orientation.rotationSet()) { //generate a rotation matrix
            RotationMatrix matrix = orientation.getRotationMatrix();
            
            seedPnt = matrix.unrotatePnt(seedPnt);
            for(int i = 0; i < region.length; i++) {
                region[i] = matrix.unrotatePnt(region[i]);
            }
        }
        
        //Received from ROI3D
        m_GlobalThreshold = roi.getGlobalThreshold();
        m_LocalThreshold = roi.getLocalThreshold();
        int filterOpt = roi.getFilterOptions();
        // Filter bits: 1 low-pass, 2 pass lower values, 4 pass higher values, 8 cleanup, 16 local
        // threshold; for example options 9 turn on low-pass and cleanup only.
        m_LowPassFilter = (filterOpt & 1) == 1;
        m_PassLowerVals = (filterOpt & 2) == 2;
        m_PassHigherVals = (filterOpt & 4) == 4;
        m_CleanUp = (filterOpt & 8) == 8;
        m_UseLocalThreshold = (filterOpt & 16) == 16;

        int vmaxx = m_ImageController.getSizeX();
        int vmaxy = m_ImageController.getSizeY();
        int vmaxz = m_ImageController.getSizeZ();
        
        short[][] data = null;
        if(orientation.rotationSet()) {
            data = m_ImageController.getRotatedAxialStack(orientation);
        } else {
            data = m_ImageController.getData();
        }
        
        //get correct region out of it
        int minx = (int)region[0].x;
        int miny = (int)region[0].y;
        int minz = (int)region[0].z;
        int maxx = minx + xSize;
        int maxy = miny + ySize;
        int maxz = minz + zSize;

        int lzoff = minz;
        int lyoff = miny;
        int lxoff = minx;

        // Extract lowpassfiltered data
        short[][] datal = null;
        // Builds a smoothed copy of just the box, so the grow can compare against local means
        // instead of single noisy voxels.
        if(m_LowPassFilter) {
            datal = new short[zSize][ySize * xSize];

            for(int z = minz;z < maxz;z++) {
                for(int y = miny;y < maxy;y++) {
                    int llyoff = (y - lyoff) * xSize;
                    for(int x = minx;x < maxx;x++) {
                        int llxoff = llyoff + x - lxoff;
                        int summer = 0;
                        int counter = 0;
                        // Averages the 3 x 3 x 3 neighbourhood clipped to the volume, so a voxel
                        // in a volume corner averages only 8 values and an interior voxel averages
                        // 27.
                        for(int zz = z - 1;zz <= z + 1;zz++) { 
                            if(zz >= 0 && zz < vmaxz) {
                                for(int yy = y - 1;yy <= y + 1;yy++) {
                                    if(yy >= 0 && yy < vmaxy) {
                                        int yyoff = yy * vmaxx;
                                        for(int xx = x - 1;xx <= x + 1;xx++) {
                                            if(xx >= 0 && xx < vmaxx) {
                                                summer += data[zz][yyoff + xx];
                                                counter++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(counter > 0) {
                            // The result is stored relative to the box corner, matching how the
                            // grow loop reads it with lzoff, lyoff and lxoff.
                            datal[z - lzoff][llxoff] = (short) (summer / counter);
                        } else {
                            datal[z - lzoff][llxoff] = 0;
                        }
                    }
                }
            }
        }

        // Now we get to the really interesting part, the region grow using a
        // stack.
        int initx = (int) seedPnt.x;
        int inity = (int) seedPnt.y;
        int initz = (int) seedPnt.z;

        // The total number of voxels in the whole volume is used as an upper bound on loop passes,
        // stopping the grow even if entries keep being queued.
        int zxysize = vmaxz * vmaxy * vmaxx;
        int vxysize = vmaxx * vmaxy;
        int xySize = xSize * ySize;
        int vxsize = vmaxx;

        // The stack holds shorts, so coordinates must fit in a short. The 64 spare entries cover
        // one pass's worst case of 16 pushed neighbours times 4 shorts each.
        int stack_size = 1024 * 1024 * 4;
        int stack_size_max = stack_size - 64;
        short[] search_stack = new short[stack_size];

        // The pointer starts just past the seed's entry, which is 3 shorts (z, y, x) or 4 when a
        // previous value is carried for the local threshold.
        int stack_ptr = m_UseLocalThreshold ? 4 : 3;

        // Only records the highest stack pointer reached; nothing else reads it.
        int maxiest_ptr = m_UseLocalThreshold ? 4 : 3;

        System.nanoTime();

        // Calculate a seed-value using averaging, slightly more robust
        int seed_val = ((data[initz][inity * vxsize + initx]
                + data[initz][inity * vxsize + initx - 1] + data[initz][inity * vxsize + initx + 1]
                + data[initz][(inity - 1) * vxsize + initx] + data[initz][(inity + 1) * vxsize
                + initx] + data[(initz - 1)][inity * vxsize + initx] + data[(initz + 1)][inity
                * vxsize + initx]) / 7);
        int orig_seed_val = seed_val;

        // Entries are pushed as z, y, x and then the optional previous value, and the loop pops
        // them in reverse order.
        search_stack[0] = (short) initz;
        search_stack[1] = (short) inity;
        search_stack[2] = (short) initx;
        if(m_UseLocalThreshold) {
            search_stack[3] = (short) initx;
        }
        // Counts popped entries, checked against zxysize to end the loop.
        int c = 0;

        // The running sum and count of accepted values feed the optional re-computed seed value.
        long seedsum  = 0;
        long seedsumc = 0;

        boolean lower = false;
        boolean pass = false;

        // Type 12 limits the grow to the ellipsoid inscribed in the box by pre-marking every voxel
        // outside it as -1, which the neighbour checks then never queue. Half sizes use integer
        // division, so an 11-voxel axis has centre 5 and radius 5.
        if(roi.getType() == 12){ //Only within the ellipsoid
            double halfX = xSize/2;
            double halfY = ySize/2;
            double halfZ = zSize/2;

            double centerX = xSize/2;
            double centerY = ySize/2;
            double centerZ = zSize/2;

            double xDiv = halfX * halfX;
            double yDiv = halfY * halfY;
            double zDiv = halfZ * halfZ;

            for(int z = 0;z < zSize;z++){
                for(int y = 0;y < ySize;y++){
                    for(int x = 0;x < xSize;x++){
                        halfX = x - centerX;
                        halfY = y - centerY;
                        halfZ = z - centerZ;

                        // The standard ellipsoid test: the sum of squared offsets, each divided by
                        // its squared radius, above 1 means outside.
                        if(((halfX * halfX) / xDiv + (halfY*halfY) / yDiv + (halfZ*halfZ) / zDiv) > 1){
                            rendArr[z][x + y*xSize] = -1;
                        }
                    }
                }
            }
        }

        // Airway boxes have every voxel outside the elliptic tube around the spline set to -1
        // before the grow starts.
        if(isAirways){
            buildAirwaysMask(airwaysSplineHiRes,rendArr,minx,miny,minz,xSize,ySize,zSize);
        }

        // The grow runs only for a seed inside the box.
        // Otherwise the region stays empty and the volume is 0.
        if(initx >= minx && initx < maxx && inity >= miny && inity < maxy && initz >= minz && initz < maxz) {
            // The loop runs at least once, processing the seed, and keeps going while entries
            // remain and the pass cap has not been reached.
            do{
                short pre_val = 0;
                // The previous value is popped first because it was pushed last.
                if(m_UseLocalThreshold) {
                    pre_val = search_stack[--stack_ptr];
                }
                short cx = search_stack[--stack_ptr];
                short cy = search_stack[--stack_ptr];
                short cz = search_stack[--stack_ptr];

                // The low-pass array is indexed relative to the box while the raw data is indexed
                // in volume coordinates.
                short cur_val = 0;
                if(m_LowPassFilter) {
                    cur_val = datal[cz - lzoff][(cy - lyoff) * xSize + (cx - lxoff)];
                } else {
                    cur_val = data[cz][(int)cy * vxsize + (int)cx];
                }
                pass = false; // If the current value within threshold'ish, add node in search_stack
                // For example, with a seed of 1000 and a global threshold of 200, a value of 1150
                // passes directly, while 1300 passes only if the higher-values flag is set or the
                // local-threshold rule accepts it.
                int d = (cur_val - seed_val);
                lower = (d < 0);

                if(d < 0) { // We're lower than the seed in grayval
                    if(m_PassLowerVals) {
                        pass = true;
                    } else {
                        d = -d;
                        if(d < m_GlobalThreshold) {
                            pass = true;
                        } else if(m_UseLocalThreshold) {
                            // Local rule: with global 200 and local 100, a value 300 above the
                            // seed still passes when the neighbour that queued it was within 100
                            // of it, because 300 is below 400.
                            int dd = (cur_val - pre_val);
                            if(dd < 0) {
                                dd = -dd;
                            }
                            if(dd < m_LocalThreshold) {
                                if(d < (2 * m_GlobalThreshold)) {
                                    pass = true;
                                }
                            }
                        }
                    }
                } else {
                    if(m_PassHigherVals) {
                        pass = true;
                    } else if(d < m_GlobalThreshold) {
                        pass = true;
                    } else if(m_UseLocalThreshold) {
                        int dd = (cur_val - pre_val);
                        if(dd < 0) {
                            dd = -dd;
                        }
                        if(dd < m_LocalThreshold) {
                            if(d < (2 * m_GlobalThreshold)) {
                                pass = true;
                            }
                        }
                    }
                }
                
                // Even with the lower or higher pass-through flags, a voxel that has drifted more
                // than twice the global threshold from the first seed value is rejected here.
                if(m_RecalcSeed && pass) {
                    // Optional if seed_val should be read while growing
                    int ddd = (cur_val - orig_seed_val);
                    if(ddd < 0) {
                        ddd = -ddd;
                    }
                    if(ddd > (2 * m_GlobalThreshold))
                    {
                        pass = false;
                    }
                }

                // Accepted voxels update the running mean, get a render value, and queue their
                // unvisited neighbours inside the box.
                if(pass) {
                    // Passed threshold, so lets recalculate seed_val after
                    seedsum += cur_val;
                    seedsumc++;
                    if(m_RecalcSeed) {
                        seed_val = (int) (seedsum / seedsumc);
                    }

                    // Mark the node as part of the region
                    int areaz = cz - minz;
                    int areay = cy - miny;
                    int areax = cx - minx;
                    int areaoff = areay * xSize + areax;
                    if(m_ReturnLikelyhoods) {
                        // Likelihood falls linearly from 32000 at the seed value to 0 at the
                        // global threshold; for example with threshold 200, d = 50 gives 24000 and
                        // d = 150 gives exactly 8000, which the blob test (greater than 8000)
                        // excludes.
                        int likelyhood = ((m_GlobalThreshold - (d < 0 ? -d : d)) * 32000) / m_GlobalThreshold;
                        // Adding 64000 forces the pass-through cases to the 32000 ceiling below,
                        // whatever their distance from the seed.
                        if((d > 0) && !lower && (m_PassHigherVals)) {
                            likelyhood += 64000;
                        }
                        if((d < 0) && (m_PassLowerVals)) {
                            likelyhood += 64000;
                        }
                        // Clamping keeps every accepted voxel positive, from 1 to 32000, so it is
                        // never mistaken for the 0, -1 or -2 markers.
                        if(likelyhood < 1) {
                            likelyhood = 1;
                        }
                        if(likelyhood > 32000) {
                            likelyhood = 32000;
                        }

                        // Values up to 32000 fit in a short without wrapping.
                        rendArr[areaz][areaoff] = (short) likelyhood;
                    } else {
                        rendArr[areaz][areaoff] = 32000;
                    }

                    // Add node to the stack
                    // Top
                    if((cz + 1) < maxz) {
                        // Neighbour pushes check the upper bound as strictly below max and the
                        // lower bound as strictly above min, so planes at the minimum index are
                        // reached only by the seed itself.
                        if((cx + 1) < maxx) {
                            if((cy - 1) > miny) {
                                // Marking a neighbour -2 when it is queued means only unvisited
                                // voxels (value 0) are queued, so each voxel is queued at most
                                // once.
                                if(rendArr[areaz + 1][areaoff - xSize + 1] == 0) { // Top
                                    // back-right
                                    rendArr[areaz + 1][areaoff - xSize + 1] = -2;
                                    search_stack[stack_ptr++] = (short) (cz + 1);
                                    search_stack[stack_ptr++] = (short) (cy - 1);
                                    search_stack[stack_ptr++] = (short) (cx + 1);
                                    if(m_UseLocalThreshold) {
                                        search_stack[stack_ptr++] = cur_val;
                                    }
                                }
                            }

                            if((cy + 1) < maxy) {
                                if(rendArr[areaz + 1][areaoff + xSize + 1] == 0) { // Top
                                    // forward-right
                                    rendArr[areaz + 1][areaoff + xSize + 1] = -2;
                                    search_stack[stack_ptr++] = (short) (cz + 1);
                                    search_stack[stack_ptr++] = (short) (cy + 1);
                                    search_stack[stack_ptr++] = (short) (cx + 1);
                                    if(m_UseLocalThreshold) {
                                        search_stack[stack_ptr++] = cur_val;
                                    }
                                }
                            }

                            if(rendArr[areaz + 1][areaoff + 1] == 0) { // top back
                                rendArr[areaz + 1][areaoff + 1] = -2;
                                search_stack[stack_ptr++] = (short) (cz + 1);
                                search_stack[stack_ptr++] = cy;
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if(m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }

                        if(rendArr[areaz + 1][areaoff] == 0) { // top
                            rendArr[areaz + 1][areaoff] = -2;
                            search_stack[stack_ptr++] = (short) (cz + 1);
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx;
                            if(m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // Bottom
                    if((cz - 1) > minz) {
                        // The lower z plane uses the same pattern as the top, with the strict
                        // greater-than-minz test.
                        if((cx + 1) < maxx) {
                            if((cy - 1) > miny) {
                                if(rendArr[areaz - 1][areaoff - xSize + 1] == 0) { // Bottom
                                    // back-right
                                    rendArr[areaz - 1][areaoff - xSize + 1] = -2;
                                    search_stack[stack_ptr++] = (short) (cz - 1);
                                    search_stack[stack_ptr++] = (short) (cy - 1);
                                    search_stack[stack_ptr++] = (short) (cx + 1);
                                    if(m_UseLocalThreshold) {
                                        search_stack[stack_ptr++] = cur_val;
                                    }
                                }
                            }

                            if((cy + 1) < maxy) {
                                if(rendArr[areaz - 1][areaoff + xSize + 1] == 0) { // Bottom
                                    // forward-right
                                    rendArr[areaz - 1][areaoff + xSize + 1] = -2;
                                    search_stack[stack_ptr++] = (short) (cz - 1);
                                    search_stack[stack_ptr++] = (short) (cy + 1);
                                    search_stack[stack_ptr++] = (short) (cx + 1);
                                    if(m_UseLocalThreshold) {
                                        search_stack[stack_ptr++] = cur_val;
                                    }
                                }
                            }

                            if(rendArr[areaz - 1][areaoff + 1] == 0) { // bottom back
                                rendArr[areaz - 1][areaoff + 1] = -2;
                                search_stack[stack_ptr++] = (short) (cz - 1);
                                search_stack[stack_ptr++] = cy;
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if(m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }
                        
                        if(rendArr[areaz - 1][areaoff] == 0) { // bottom
                            rendArr[areaz - 1][areaoff] = -2;
                            search_stack[stack_ptr++] = (short) (cz - 1);
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx;
                            if(m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // Same-slice neighbours along y are queued next; those along x are handled in
                    // the two blocks below.
                    if((cy + 1) < maxy) {
                        if(rendArr[areaz][areaoff + xSize] == 0) { // Mid Aft
                            rendArr[areaz][areaoff + xSize] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = (short) (cy + 1);
                            search_stack[stack_ptr++] = cx;
                            if(m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // The strict comparison leaves the row at miny out, matching the other
                    // lower-bound checks.
                    if((cy - 1) > miny) {
                        if(rendArr[areaz][areaoff - xSize] == 0) { // Mid Forward
                            rendArr[areaz][areaoff - xSize] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = (short) (cy - 1);
                            search_stack[stack_ptr++] = cx;
                            if(m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // ROW over
                    if((cx + 1) < maxx) {
                        // Covers the three same-slice neighbours at x + 1.
                        if((cy - 1) > miny) {
                            if(rendArr[areaz][areaoff - xSize + 1] == 0) { // Mid
                                // forwardRight
                                rendArr[areaz][areaoff - xSize + 1] = -2;
                                search_stack[stack_ptr++] = cz;
                                search_stack[stack_ptr++] = (short) (cy - 1);
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if(m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }

                        if((cy + 1) < maxy) {
                            if(rendArr[areaz][areaoff + xSize + 1] == 0) { // Mid
                                // AftRight
                                rendArr[areaz][areaoff + xSize + 1] = -2;
                                search_stack[stack_ptr++] = cz;
                                search_stack[stack_ptr++] = (short) (cy + 1);
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if(m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }

                        if(rendArr[areaz][areaoff + 1] == 0) { // Mid
                            rendArr[areaz][areaoff + 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = (short) (cx + 1);
                            if(m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // ROW before
                    if((cx - 1) > minx) {
                        // Covers the three same-slice neighbours at x - 1, again only when x - 1
                        // is strictly greater than minx.
                        if((cy - 1) > miny) {
                            if(rendArr[areaz][areaoff - xSize - 1] == 0) { // Mid
                                // forward
                                // left
                                rendArr[areaz][areaoff - xSize - 1] = -2;
                                search_stack[stack_ptr++] = cz;
                                search_stack[stack_ptr++] = (short) (cy - 1);
                                search_stack[stack_ptr++] = (short) (cx - 1);
                                if(m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }

                        if((cy + 1) < maxy) {
                            if(rendArr[areaz][areaoff + xSize - 1] == 0) { // Mid aft
                                // left
                                rendArr[areaz][areaoff + xSize - 1] = -2;
                                search_stack[stack_ptr++] = cz;
                                search_stack[stack_ptr++] = (short) (cy + 1);
                                search_stack[stack_ptr++] = (short) (cx - 1);
                                if(m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }

                        if(rendArr[areaz][areaoff - 1] == 0) { // mid
                            rendArr[areaz][areaoff - 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = (short) (cx - 1);
                            if(m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // High-water mark only, for debugging.
                    if(stack_ptr > maxiest_ptr) { // Count debugginstack
                        maxiest_ptr = stack_ptr;
                    }

                    // Growth is checked after the pushes. Because the pointer was at most the
                    // limit before them, a full 64-short pass still fits inside the old array.
                    if(stack_ptr > stack_size_max) {
                        RxLogWriter.LOG.debug("RegionGrow:stack overflow:growing:" + stack_size_max + ":to:"
                                + (stack_size_max * 2));
                        short[] new_stack = new short[stack_size_max * 2];
                        // The new length is twice the old limit, which is longer than the old
                        // array, so the whole old stack fits; the limit is then reset to 64 below
                        // the new length.
                        System.arraycopy(search_stack, 0, new_stack, 0, search_stack.length);
                        stack_size_max = (stack_size_max * 2) - 64;
                        search_stack = new_stack;
                    }
                } else { // All vals that don't pass
                    // A rejected voxel is marked -1, and because the queue test only accepts 0 it
                    // is never queued again from another neighbour.
                    int areaz = cz - minz;
                    int areay = cy - miny;
                    int areax = cx - minx;
                    rendArr[areaz][areay * xSize + areax] = -1;
                }
                // Counted for every popped entry, accepted or not.
                c++;
            }
            while(stack_ptr > 0 && c < zxysize);
            // Reaching the cap means the loop stopped on the count, not because the stack emptied.
            if(c == zxysize) {
                RxLogWriter.LOG.debug("RegionGrow:grew all voxels?");
            }
        } // InRange

        // Cleanup markings
        datal = null;
        // Turns the -1 and -2 markers back into 0, so only region voxels stay non-zero for cleanup
        // and the blob.
        for(int z = 0;z < zSize;z++) {
            for(int y = 0;y < ySize;y++) {
                int yoff = y * xSize;
                for(int x = 0;x < xSize;x++) {
                    int xoff = yoff + x;
                    if(rendArr[z][xoff] < 0) {
                        rendArr[z][xoff] = 0;
                    }
                }
            }
        }

        // Cleanup phase 2, make all of the center pixels be positive (if most of
        // the elements within range are positive)
        if(m_CleanUp) {
            // Accumulates over both passes, so the second log line reports the total flipped.
            int flipped = 0;
            // Two passes let voxels flipped in the first pass influence their neighbours in the
            // second; within a pass, updates are made in place and are seen by voxels visited
            // later.
            for(int i = 0;i < 2;i++) {
                int gposcount = 0;
                int maxposcount = 0;
                // Only interior voxels are visited, so the full 3 x 3 x 3 window is always inside
                // the box.
                for(int z = 1;z < (zSize - 1);z++) {
                    for(int y = 1;y < (ySize - 1);y++) {
                        int yoff = y * xSize;
                        for(int x = 1;x < (xSize - 1);x++) {
                            int xoff = yoff + x;
                            int poscount = 0;
                            int lmaxz = z + 1;
                            int lmaxy = y + 1;
                            int lmaxx = x + 1;
                            int psummer = 0;
                            for(int zz = z - 1;zz <= lmaxz;zz++) {
                                for(int yy = y - 1;yy <= lmaxy;yy++) {
                                    int yyoff = yy * xSize;
                                    for(int xx = x - 1;xx <= lmaxx;xx++) {
                                        int v = rendArr[zz][yyoff + xx];
                                        if(v > 0) {
                                            poscount++;
                                            psummer += v;
                                        }
                                    }
                                }
                            }
                            if(poscount > maxposcount) {
                                maxposcount = poscount;
                            }
                            // After the marker reset every voxel is either positive or 0, so
                            // non-positive voxels make up the rest of the 27.
                            int negcount = 27 - poscount;
                            // More than 16 of 27 is a clear majority. A hole voxel takes the mean
                            // of its positive neighbours, and a stray voxel with more than 16
                            // empty neighbours is cleared.
                            if(poscount > 16) {
                                gposcount++;
                                if(rendArr[z][xoff] <= 0) {
                                    // The mean of the positive neighbours decides whether a filled
                                    // hole also passes the blob threshold of 8000.
                                    rendArr[z][xoff] = (short) (psummer / poscount);
                                    flipped++;
                                }
                            }
                            if(negcount > 16) {
                                if(rendArr[z][xoff] > 0) {
                                    rendArr[z][xoff] = 0;
                                    flipped++;
                                }
                            }
                        }
                    }
                }
                RxLogWriter.LOG.debug("Cleanup flipped voxels:" + flipped + ":maxpos:" + maxposcount + ":GPOS:"
                        + gposcount);
            }
        }

        // Hash the region to the blob and count the volume
        int volume = 0;
        // Only voxels above 8000 count toward the blob and the volume, so low-likelihood accepted
        // voxels stay in the render array but not in the volume.
        for(int z = 0;z < zSize;z++) {
            for(int y = 0;y < ySize;y++) {
                int yoff = y * xSize;
                for(int x = 0;x < xSize;x++) {
                    int xoff = yoff + x;
                    if(rendArr[z][xoff] > 8000) {
                        // Bits are packed low bit first; for example voxel index 13 sets bit 5 of
                        // byte 1.
                        int index = x + (y * xSize) + (z * (xySize));
                        int byteIndex = index / 8;
                        int bytePos = index % 8;
                        blob[byteIndex] |= (1 << bytePos); // Write bit
                        volume++;
                    }
                    // Voxels on the last x, y and z faces are set to -1 after being counted, so
                    // they are in the blob but marked -1 in the render array handed to the model.
                    if(z == (zSize - 1) || y == (ySize - 1) || x == (xSize - 1)) {
                        rendArr[z][xoff] = -1;
                    }
                }
            }
        }

        //compute spline area here
        if(isAirways){
            // One slot per high-resolution spline point, each starting at 0.
            areaOnSplinePoint = new float[airwaysSplineHiRes.length];

            for(int i = 0; i < areaOnSplinePoint.length; i++){
                areaOnSplinePoint[i] = 0;
            }

            //count region voxels on a plane perpendicular to the spline at each point
            for(int i = 0; i < airwaysSplineHiRes.length - 1; i++){
                // The segment direction runs from point i towards point i + 1, so the final point
                // never gets a sample and relies on the cap fix below.
                Vector3f up = new Vector3f((float)(airwaysSplineHiRes[i].x-airwaysSplineHiRes[i+1].x),(float)(airwaysSplineHiRes[i].y-airwaysSplineHiRes[i+1].y),(float)(airwaysSplineHiRes[i].z-airwaysSplineHiRes[i+1].z));

                up.normalize();
                // The x axis is the helper for building a frame perpendicular to the segment. If
                // the segment runs along x, or two points coincide, normalization yields NaN and
                // no sample passes the bounds test.
                Vector3f right = new Vector3f(1,0,0);
                Vector3f forward = new Vector3f();
                //get forward and right robustly..
                forward.cross(up,right);
                forward.normalize();
                right = new Vector3f();
                right.cross(forward,up);
                right.normalize();

                // Samples a grid in unit voxel steps spanning 40 mm each way along right and 20 mm
                // each way along forward; at 0.5 mm pixels that is 161 by 81 samples.
                for(float sy = (float)(-20/m_ImageController.getPixelSizeMM()); sy <= 20/m_ImageController.getPixelSizeMM(); sy++){
                    for(float sx = (float)(-40/m_ImageController.getPixelSizeMM()); sx <= (float)(40/m_ImageController.getPixelSizeMM()); sx++){
                        double vx =  airwaysSplineHiRes[i].x + right.x*sx + forward.x*sy - minx;
                        double vy =  airwaysSplineHiRes[i].y + right.y*sx + forward.y*sy - miny;
                        double vz =  airwaysSplineHiRes[i].z + right.z*sx + forward.z*sy - minz;

                        // Samples are truncated to voxel indices, and only those strictly inside
                        // the box on every axis are counted.
                        if((vx > 0 && vx < xSize) && (vy > 0 && vy < ySize) && (vz > 0 && vz < zSize)){
                            if(rendArr[(int)vz][(int)vy*xSize+(int)vx] > 8000){
                                areaOnSplinePoint[i]++;
                            }
                        }
                    }
                }
            }

            //scrap capping points
            int capCorrectionPos = areaOnSplinePoint.length / 50 + 1;
            // The first and last few counts are replaced by an inner neighbour; for example 100
            // points give 3, so indices 0 to 2 copy index 3 and indices 97 to 99 copy index 96.
            for(int i = 0; i < capCorrectionPos; i++){
                areaOnSplinePoint[i] = areaOnSplinePoint[capCorrectionPos];
                areaOnSplinePoint[areaOnSplinePoint.length -1 - i] = areaOnSplinePoint[areaOnSplinePoint.length - 1 - capCorrectionPos];
            }

            // A five-tap smoothing with weights 0.25, 0.75, 1, 0.75, 0.25 uses only the neighbours
            // that exist, so at index 0 the divisor is 2.0 instead of 3.0.
            float[] smoothed = new float[areaOnSplinePoint.length];
            for(int s = 0; s < smoothed.length; s++){
                float div = 0;
                float sum = 0;
                if(s -2 >= 0){
                    sum += 0.25f*areaOnSplinePoint[s-2];
                    div += 0.25f;
                }
                if(s -1 >= 0){
                    sum += 0.75f*areaOnSplinePoint[s-1];
                    div += 0.75f;
                }
                sum += areaOnSplinePoint[s];
                div += 1;
                if(s +1 < smoothed.length){
                    sum += 0.75f*areaOnSplinePoint[s+1];
                    div += 0.75f;
                }
                if(s +2 < smoothed.length){
                    sum += 0.25f*areaOnSplinePoint[s+2];
                    div += 0.25f;
                }
                // Dividing by the summed weights keeps the scale of the counts at the ends of the
                // array.
                smoothed[s] = sum / div;
            }
            areaOnSplinePoint = smoothed;
        }

        //finally if there, pass
        if(isAirways){
            // Areas are only written for airway ROIs; other types leave the ROI's area field
            // untouched.
            roi.setAirwaysAreas(areaOnSplinePoint);
        }

        //update model infos
        roi.setRegionVolume(volume);

        //update model numbers
        model.setRegionBlob(blob);
        // The model receives both the packed blob and the render array; the render array is the
        // same one filled above, not a copy.
        model.setRendRegionBlob(rendArr);
    }

    /* Pool for building the airway mask, created on first use */
    private ExecutorService threadPool = null;

    /* Builds the airway mask in parallel, one z-slab per processor */
    private void buildAirwaysMask(final Point3d[] airwaysSplineHiRes, final short[][] rendArr, final int minx, final int miny, final int minz, final int xSize, final int ySize, final int zSize){
        // One z-slab per available processor.
        int CPUcount = Runtime.getRuntime().availableProcessors();

        // The pool is created once and kept, so later calls reuse its threads.
        if(threadPool == null){
            threadPool = Executors.newFixedThreadPool(CPUcount);
        }

        Future[] futures = new Future[CPUcount];
        double[] counts = new double[CPUcount];

        // Slabs get zSize / CPUcount slices each, and the last slab takes the rest; for example 10
        // slices on 4 processors give 0-2, 2-4, 4-6 and 6-10. With fewer slices than processors
        // every slab but the last is empty.
        int zStep = zSize / CPUcount;

        for(int t = 0; t < CPUcount; t++){
            final int zstart = t*zStep;
            final int zstop = (t == CPUcount-1) ? zSize : (t+1)*zStep;

            // Each task writes only its own z rows of rendArr, so the slabs never write the same
            // element.
            Runnable exec = new Thread(new Runnable(){
                public void run(){
                    for(int z = zstart;z < zstop;z++){
                        for(int y = 0; y < ySize; y++){
                            for(int x = 0; x < xSize; x++){
                                // Voxels outside the elliptic tube around the spline are set to
                                // -1, so the grow never queues them.
                                if(!isWithinEllipticDistanceOfSpline(airwaysSplineHiRes,new Point3d(minx + x,miny + y,minz + z),20)){
                                    rendArr[z][x + y * xSize] = -1;
                                }
                            }
                        }
                    }
                }
            });

            // The thread object is used only as a Runnable here, and the pool runs it.
            futures[t] = threadPool.submit(exec);
        }

        // Waiting on every future ensures the mask is complete before the grow reads rendArr.
        for(int t = 0; t < CPUcount; t++){
            try{
                futures[t].get();
            }catch(Exception e){
                //a failed slab is ignored
            }
        }
    }

    /**
     * Builds the airway splines from the ROI's control points: the main spline in stack
     * coordinates (returned), a slice spline shifted into the cross-cube system, and rotated 3D
     * copies of the main spline, all stored on the ROI. The rotated high-resolution copy is what
     * growFromSeedPoint reads for the seed search.
     */
    private Point3d[] setupAirwaysSplines(ROI3D roi, CubeOrientation orientation){
        Point3d[] airwaysSplineHiRes = null;

        //for coordinate system fixup
        RotationMatrix matrix = orientation.getRotationMatrix("X");

        //Generate ROI airways contour
        Point3d[] roiSpline = new Point3d[roi.getAirwaysSpline().size()];
        // With a rotation set, control points are unrotated with the "X" matrix so the spline
        // lines up with the stack read in growFromSeedPoint.
        for(int i = 0; i < roi.getAirwaysSpline().size(); i++){
            if(orientation.rotationSet()){
                roiSpline[i] = matrix.unrotatePnt(new Point3d(roi.getAirwaysSpline().get(i)));
            }else{
                roiSpline[i] = new Point3d(roi.getAirwaysSpline().get(i));
            }
        }

        // A cardinal spline with tension 0.5 is fitted through the points; a null result triggers
        // the straight-line fallback below.
        CardinalSpline spline = new CardinalSpline();
        Point3d[] ret0 = spline.cardinalSpline(roiSpline,null,0.5,false);
        // The fallback is 50 evenly spaced points from the first to the second control point, so
        // at least two control points are needed.
        if(ret0 == null){
            airwaysSplineHiRes = new Point3d[50];
            for(int i = 0; i < 50; i++){
                double at = i / 49.0;
                airwaysSplineHiRes[i] = new Point3d(roiSpline[0].x * (1 - at) + roiSpline[1].x * at,
                        roiSpline[0].y * (1 - at) + roiSpline[1].y * at, roiSpline[0].z * (1 - at) + roiSpline[1].z * at);
            }
        }else{
            // The fitted spline is sampled into a dense contour with parameter step 0.02.
            airwaysSplineHiRes = spline.createContour(ret0,0.02,false);
        }

        // The main high-resolution spline is stored before the rotated copy below reads it back
        // from the ROI.
        roi.setAirwaysHiResSpline(airwaysSplineHiRes);

        //Generate slice spline
        Vector3d center = orientation.getCenter(CrossCubeOrientation.DIR_X);
        // The offsets are the difference between the cube's X-direction centre and the middle of
        // its Y and Z sizes.
        double defCenterY = orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0;
        double defCenterZ = orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0;

        //coordinate offsets to correctly transpose the sliceSpline into the cross cube system
        double ydiff = center.y - defCenterY;
        double zdiff = center.z - defCenterZ;

        //compute hi res spline
        Point3d[] airwaysSplineHiRes2 = null;

        //Generate ROI airways section contour
        Point3d[] roiSpline1 = new Point3d[roi.getAirwaysSliceSpline().size()];
        // The slice spline is used as stored, without any unrotation.
        for(int i = 0; i < roi.getAirwaysSliceSpline().size(); i++){
            roiSpline1[i] = new Point3d(roi.getAirwaysSliceSpline().get(i));
        }

        CardinalSpline spline1 = new CardinalSpline();
        Point3d[] ret01 = spline1.cardinalSpline(roiSpline1,null,0.5,false);
        // Same two-point fallback as the main spline, so the slice spline needs at least two
        // points as well.
        if(ret01 == null){
            airwaysSplineHiRes2 = new Point3d[50];
            for(int i = 0; i < 50; i++){
                double at = i / 49.0;
                airwaysSplineHiRes2[i] = new Point3d(roiSpline1[0].x * (1 - at) + roiSpline1[1].x * at,
                        roiSpline1[0].y * (1 - at) + roiSpline1[1].y * at, roiSpline1[0].z * (1 - at) + roiSpline1[1].z * at);
            }
        }else{
            airwaysSplineHiRes2 = spline1.createContour(ret01,0.02,false);
        }

        //shift the slice spline into the cross cube system
        Point3d[] airwaysSplineHiResCS = new Point3d[airwaysSplineHiRes2.length];
        //move'em along [yz]
        for(int i = 0; i < airwaysSplineHiRes2.length; i++){
            // Only y and z are shifted; x stays as fitted.
            airwaysSplineHiResCS[i] = new Point3d(airwaysSplineHiRes2[i].x,airwaysSplineHiRes2[i].y+ydiff,airwaysSplineHiRes2[i].z+zdiff);
	}

        //Set spline contours
        roi.setAirwaysHiResCSSpline(airwaysSplineHiResCS);
        roi.setAirwaysHiResSliceSpline(airwaysSplineHiRes2);

        // Rotates each control point and each high-resolution point forward with the "X" matrix,
        // giving the image-space copies stored on the ROI.
        RotationMatrix rotMtx = orientation.getRotationMatrix("X");
        Vector<Point3f> pnts = roi.getAirwaysSpline();
        Vector<Point3f> pnts3D = new Vector<Point3f>();
        for(int i = 0;i < pnts.size();i++) {
            Point3d pntImage = rotMtx.rotatePnt(new Point3d(pnts.get(i).x, pnts.get(i).y, pnts.get(i).z));
            pnts3D.add(new Point3f((float)pntImage.x, (float)pntImage.y, (float)pntImage.z));
        }
        roi.setAirwaysSpline3D(pnts3D);

        //highres too please
        Point3d[] pntsHiRes =  roi.getAirwaysHiResSpline();
        // Built from the spline just stored on the ROI, so it matches airwaysSplineHiRes point for
        // point.
        Point3d[] pnts3DHiRes = new Point3d[pntsHiRes.length];
        for(int i = 0;i < pntsHiRes.length;i++) {
            Point3d pntImage = rotMtx.rotatePnt(pntsHiRes[i]);
            pnts3DHiRes[i] = pntImage;
        }
        roi.setAirwaysHiResSpline3D(pnts3DHiRes);

        // The returned spline is in unrotated stack coordinates, which the mask and area code use
        // with the box offsets.
        return airwaysSplineHiRes;
    }

    /**
     * Tests whether a voxel lies inside a tube around the path whose cross-section reaches further
     * along x than along y and z, and rejects points past either end. The path needs at least two
     * points.
     */
    protected boolean isWithinEllipticDistanceOfSpline(Point3d[] path, Point3d pnt, float distance) {
        // The radius is given in millimetres and converted to voxels.
        distance /= m_ImageController.getPixelSizeMM();

        // Distance is measured only to the nearest path sample, not to the segments between
        // samples.
        int closestI = CoordinateSystemHelpers.closestPositionOnPath(path, pnt);
        Point3d closest = path[closestI];

        // stretch the distance along x towards the sides of the slice
        double xexpanded = Math.pow(Math.abs((pnt.x - closest.x) * 0.5) / distance, 2.5) * distance;

        // The x offset is halved and raised to the power 2.5 relative to the radius. With a
        // 40-voxel radius, dx = 80 maps to 40 (right on the limit) and dx = 40 maps to about 7, so
        // the tube reaches twice as far along x as along y or z.
        Point3d relPnt = new Point3d(pnt.x > closest.x ? xexpanded : -xexpanded,
                pnt.y - closest.y,
                pnt.z - closest.z);

        // Squared length is compared with the squared radius, which avoids a square root.
        double d = relPnt.distanceSquared(new Point3d(0, 0, 0));

        if(d > distance * distance) {
            return false;
        }

        // reject points beyond the end of the spline
        Vector3d lastDir = new Vector3d(path[path.length - 1]);
        // A positive dot product with the last segment's direction means the point lies beyond the
        // last sample.
        lastDir.sub(path[path.length - 2]);
        Vector3d lastToPnt = new Vector3d(pnt);
        lastToPnt.sub(path[path.length - 1]);
        if(lastToPnt.dot(lastDir) > 0) {
            return false;
        }

        // reject points before the start of the spline
        Vector3d firstDir = new Vector3d(path[0]);
        // Here the direction points outward from the first sample, so a positive dot product means
        // the point lies before the start.
        firstDir.sub(path[1]);
        Vector3d firstToPnt = new Vector3d(pnt);
        firstToPnt.sub(path[0]);
        firstToPnt.normalize();
        if(firstToPnt.dot(firstDir) > 0) {
            return false;
        }

        // Inside the tube and between both ends.
        return true;
    }
    
    /**
     * Builds the region from contours drawn on single slices. Each contour is filled, turned into
     * a signed distance image centred on 128, slices in between are blended from the nearest drawn
     * slices, and voxels at or above the 128 level form the blob after the volume is reoriented
     * for the stack's axis.
     */
    public void growFromPlanesRegion(RegionModel model, ROI3D roi, Point3d regionDimensions, CubeOrientation orientation, Vector<Vector<Point3d>> planesArray, String moduleKeyOfStack) {
        int xSize = (int)Math.rint(regionDimensions.x);
        int ySize = (int)Math.rint(regionDimensions.y);
        int zSize = (int)Math.rint(regionDimensions.z);

        // The bitmap matches one box slice, so pixel (x, y) maps directly to render index y *
        // xSize + x.
        int bitmapx = xSize;
        int bitmapy = ySize;

        //intermediate render array, indexed [z][y * xSize + x]
        short[][] rendArr = new short[zSize][ySize * xSize];

        //get polygon here
        Point3d[] region = roi.getCtrlPoints();
        // The matrix for the given stack key unrotates the ROI's control points in place in the
        // array the ROI returned.
        RotationMatrix matrix = orientation.getRotationMatrix(moduleKeyOfStack);
        //unrotate the control points
        for(int i = 0; i < region.length; i++){
            region[i] = matrix.unrotatePnt(region[i]);
        }

        LinkedList<BufferedImage> images = new LinkedList<BufferedImage>();
        LinkedList<Integer> zetas = new LinkedList<Integer>();
        int count = 0;

        HashMap<Integer,BufferedImage> image_hash = new HashMap<Integer,BufferedImage>();

        Point3d min = region[0];
        // Each plane is one slice; its z comes from the first point and is used as the slice index
        // inside the box.
        for(Vector<Point3d> m_Points: planesArray){
            zetas.add(new Integer((int)m_Points.get(0).z));

            int zeta = (int)m_Points.get(0).z;
            zetas.add(new Integer(zeta));

            // Even-odd filling makes a closed sub-path drawn inside another one a hole.
            GeneralPath m_GeneralPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

            boolean move = true;
            // A null entry starts a new sub-path at the next point.
            for(int i = 0;i < m_Points.size();i++) {
                Point3d pnt =  m_Points.get(i);
                if(pnt == null) {
                    move = true; // null starts a new sub-path
                } else {
                    float x = (float)pnt.x;
                    float y = (float)pnt.y;
                    if(move) {
                        m_GeneralPath.moveTo(x,y);
                    } else {
                        m_GeneralPath.lineTo(x,y);
                    }
                    move = false;
                }
            }

            // Closing the path only affects the last sub-path; filling closes the others on its
            // own.
            m_GeneralPath.closePath();
            //Create image
            BufferedImage image = new BufferedImage(bitmapx,bitmapy,BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2 = image.createGraphics();
            g2.fill(m_GeneralPath);
            g2.dispose();
            images.add(image);
            // A second contour with the same z replaces the earlier image for that slice.
            image_hash.put(zeta, image);

            byte[] buffer = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
            int[] distbuf = new int[buffer.length];

            int maxmindist = 0;
            // Distances are searched within 30 pixels, so none exceeds 42, the truncated square
            // root of 30² + 30².
            int searchn = 30;
            int initmindist = (int)Math.sqrt(searchn*searchn+searchn*searchn);

            // Computes a signed distance per pixel: positive inside the fill, measured to the
            // nearest unfilled pixel, and negative outside, measured to the nearest filled pixel.
            for(int yy = 0;yy < bitmapy;yy++) {
                for(int xx = 0;xx < bitmapx;xx++) {
                    if((buffer[yy*bitmapx+xx]&0xff) != 0) {
                        int mindist = initmindist;
                        for(int yyy = yy - searchn;yyy <= yy + searchn;yyy++) {
                            if(yyy >= 0 && yyy < bitmapy) {
                                for(int xxx = xx - searchn;xxx <= xx + searchn;xxx++) {
                                    if(xxx >= 0 && xxx < bitmapx) {
                                        if((buffer[yyy*bitmapx+xxx]&0xff) == 0) {
                                            int dist = (int)Math.sqrt((yyy-yy)*(yyy-yy)+(xxx-xx)*(xxx-xx));
                                            if(dist < mindist) {
                                                mindist = dist;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // An inside pixel always gets at least 1, because the nearest outside
                        // pixel is at least one step away.
                        distbuf[yy*bitmapx+xx] = mindist;
                        if(maxmindist < mindist) {
                            maxmindist = mindist;
                        }
                    } else { // Outside
                        int mindist = initmindist;
                        for(int yyy = yy - searchn;yyy <= yy + searchn;yyy++) {
                            if(yyy >= 0 && yyy < bitmapy) {
                                for(int xxx = xx - searchn;xxx < xx + searchn;xxx++) {
                                    if(xxx >= 0 && xxx < bitmapx) {
                                        if((buffer[yyy*bitmapx+xxx]&0xff) != 0) {
                                            int dist = (int)Math.sqrt(
                                                    (yyy-yy)*(yyy-yy) +
                                                    (xxx-xx)*(xxx-xx)
                                                    );
                                            if(dist < mindist) {
                                                mindist = dist;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Outside pixels are stored negative so that the sign separates inside
                        // from outside.
                        distbuf[yy*bitmapx+xx] = -mindist;
                        if(maxmindist < mindist) {
                            maxmindist = mindist;
                        }
                    }
                }
            }

            // Maps distances into 0 to 255 around 128. Since every pixel distance is at least 1,
            // the divisor is never 0. For example, with a largest distance of 42, inside 21 gives
            // 192 and outside -10 gives 98.
            for(int i = 0;i < buffer.length;i++) {
                int v = distbuf[i];
                v = (128 * v) / maxmindist;
                v = 128 + v;
                if(v < 0) {
                    v = 0;
                }
                if(v > 255) {
                    v = 255;
                }
                buffer[i] = (byte)v;
            }

            count++;
        }
        
        LinkedList<BufferedImage> allimages = new LinkedList<BufferedImage>();
        zetas = new LinkedList<Integer>();
        // Walks every box slice, so each slice gets a drawn image, a blended image, or nothing.
        for(int z = 0;z < zSize;z++) {
            BufferedImage image = image_hash.get(z);
            if(image == null) { // interpolate from the nearest planes
                int belowz = 0;
                BufferedImage below = null;
                for(int zz = z - 1;zz >= 0;zz--) {
                    BufferedImage b = image_hash.get(zz);
                    if(b != null) {
                        below = b;
                        belowz = zz;
                        break;
                    }
                }

                int abovez = 0;
                BufferedImage above = null;
                // Searches upward to find the nearest drawn slice above.
                for(int zz = z + 1;zz <= zSize;zz++) {
                    BufferedImage b = image_hash.get(zz);
                    if(b != null) {
                        above = b;
                        abovez = zz;
                        break;
                    }
                }

                // With no drawn slice on either side, nothing is added for this z and its render
                // slice stays 0.
                if(below == null && above == null) {
                    RxLogWriter.LOG.debug("No below && above image for:" + z);
                } else {
                    // With a drawn slice on only one side, that slice is copied, because the range
                    // becomes 0.
                    if(below == null) {
                        below = above;
                        belowz= abovez;
                    }
                    if(above== null) {
                        above= below;
                        abovez= belowz;
                    }

                    BufferedImage newb = new BufferedImage(bitmapx,bitmapy,BufferedImage.TYPE_BYTE_GRAY);

                    byte[] above_buffer = ((DataBufferByte)above.getRaster().getDataBuffer()).getData();
                    byte[] below_buffer = ((DataBufferByte)below.getRaster().getDataBuffer()).getData();
                    byte[] new_buffer = ((DataBufferByte)newb.getRaster().getDataBuffer()).getData();

                    // Weights favour the nearer slice: below at 2, above at 6 and z = 3 give wa =
                    // 1 and wb = 3, so the value is (av + 3·bv) / 4. Blending distance values
                    // moves the 128 boundary smoothly between the two shapes.
                    int dfa = abovez - z;
                    int dfb = z - belowz;

                    int range = abovez-belowz;
                    int wb = range - dfb;
                    int wa = range - wb;

                    int totw = wa + wb;

                    //blend the neighbouring planes
                    for(int yy = 0;yy < bitmapy;yy++) {
                        for(int xx = 0;xx < bitmapx;xx++) {
                            int av = (above_buffer[yy*bitmapx+xx]&0xff);
                            // A zero total weight happens only when both neighbours are the same
                            // slice.
                            if(totw != 0) {
                                int bv = (below_buffer[yy*bitmapx+xx]&0xff);
                                int fv = ((wa*av + wb*bv) / totw);
                                new_buffer[yy*bitmapx+xx] = (byte)fv;
                            } else {
                                new_buffer[yy*bitmapx+xx] = (byte)av;
                            }
                        }
                    }
                    allimages.add(newb);
                    zetas.add(Integer.valueOf(z));
                }
            } else {
                allimages.add(image);
                zetas.add(Integer.valueOf(z));
            }
        } //z in range

        // allimages and zetas were filled in step, so the iterator stays aligned with the keys.
        Iterator<BufferedImage> ite = allimages.iterator();
        for(Integer key: zetas) {
            BufferedImage image = ite.next();
            byte[] buffer = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

            if(key >= 0 && key < zSize) {
                for(int y = 0;y < ySize;y++) {
                    int yoff = y * xSize;
                    int yoffbm = y * bitmapx;
                    for(int x = 0;x < xSize;x++) {
                        int xoff = yoff + x;
                        int xoffbm = yoffbm + x;
                        // Scaling by 62 spreads 0 to 255 over 0 to 15810, which stays within the
                        // short range.
                        rendArr[key][xoff] = (short)((buffer[xoffbm]&0xff)*62);
                    }
                }
            } else {
                RxLogWriter.LOG.debug("INVALID:" + key);
            }
        }

        int nxSize = xSize;
        int nySize = ySize;
        int nzSize = zSize;
        short[][] nrendArr = null;

        // Reorients the render volume to the stack axis named by the key; only "Z", "Y" and "X"
        // fill nrendArr.
        if(moduleKeyOfStack.equals("Z")) { //Shift this by one slice
            nxSize = (int)Math.rint(regionDimensions.x);
            nySize = (int)Math.rint(regionDimensions.y);
            nzSize = (int)Math.rint(regionDimensions.z);
            nrendArr = new short[nzSize][nySize * nxSize];

            // Slices move up by one, so new slice 0 stays 0 and the last original slice is
            // dropped.
            for(int z = 1;z < nzSize;z++){
                for(int y = 0;y < nySize;y++){
                    for(int x = 0;x < nxSize;x++){
                        nrendArr[z][(x) + nxSize * y] = rendArr[z-1][(x) + nxSize * y];
                    }
                }
            }
        }else if(moduleKeyOfStack.equals("Y")){
            // For "Y", old y becomes new z and old z becomes new y, so the sizes swap to match.
            nxSize = (int)Math.rint(regionDimensions.x);
            nySize = (int)Math.rint(regionDimensions.z);
            nzSize = (int)Math.rint(regionDimensions.y);
            nrendArr = new short[nzSize][nySize * nxSize];

            for(int z = 0;z < nzSize;z++) {
                for(int y = 1;y < nySize;y++) {
                    int nyoff = y * nxSize;
                    for(int x = 0;x < nxSize;x++) {
                        int nxoff = nyoff + x;
                        int xoff = (z * xSize) + x;
                        // Reads old slice y - 1, row z; new row 0 stays 0 and the one-step shift
                        // is along the new y.
                        nrendArr[z][nxoff] = rendArr[y-1][xoff];
                    }
                }
            }
        }else if(moduleKeyOfStack.equals("X")){
            // For "X", new x comes from old z, new y from old x, and new z from old y.
            nxSize = (int)Math.rint(regionDimensions.z);
            nySize = (int)Math.rint(regionDimensions.x);
            nzSize = (int)Math.rint(regionDimensions.y);
            nrendArr = new short[nzSize][nySize * nxSize];

            for(int z = 0;z < nzSize;z++) {
                for(int y = 0;y < nySize;y++) {
                    int nyoff = y * nxSize;
                    for(int x = 1;x < nxSize;x++) {
                        int nxoff = nyoff + x;
                        int xoff = (z * xSize) + y;
                        // Reads old slice x - 1, at old row z and column y; new column 0 stays 0.
                        nrendArr[z][nxoff] = rendArr[x-1][(xoff)];
                    }
                }
            }
        }

        // Blob size uses the reoriented dimensions, rounded up to whole bytes.
        int arrayLen = nxSize * nySize * nzSize;
        int byteArrLen = arrayLen / 8;
        if((arrayLen % 8) != 0) byteArrLen ++;
        byte[] blob = new byte[byteArrLen];


        //hash to blob
        int volume = 0;
        int nxySize = nxSize * nySize;
        for(int z = 0;z < nzSize;z++) {
            for(int y = 0;y < nySize;y++) {
                int nyoff = y * nxSize;
                for(int x = 0;x < nxSize;x++) {
                    int nxoff = nyoff + x;
                    // 7874 is 127 × 62, so a voxel counts when its byte value is at least 128,
                    // meaning its scaled signed distance is 0 or more.
                    if(nrendArr[z][nxoff] > 7874) {
                        int index = x + (y * nxSize) + (z * (nxySize));
                        int byteIndex = index / 8;
                        int bytePos = index % 8;
                        blob[byteIndex] |= (1 << bytePos); //Write bit
                        // Region voxels are set to a flat 9000, above the 8000 used by the seed
                        // grow's blob test.
                        nrendArr[z][nxoff] = 9000;
                        volume++;
                    }
                    // All six faces of the reoriented box are set to -1 after counting, so border
                    // voxels can be in the blob while being marked -1 in the render array.
                    if(z == 0 || z == (nzSize - 1)) {
                        nrendArr[z][nxoff] = -1;
                    }
                    if(x == 0 || x == (nxSize - 1)) {
                        nrendArr[z][nxoff] = -1;
                    }
                    if(y == 0 || y == (nySize - 1)) {
                        nrendArr[z][nxoff] = -1;
                    }
                }
            }
        }

        // The volume is the number of set bits in the blob.
        roi.setRegionVolume(volume);
        
        //update model
        model.setRegionBlob(blob);
        // The model receives the reoriented render array, not the array built in box order.
        model.setRendRegionBlob(nrendArr);
    }
}
