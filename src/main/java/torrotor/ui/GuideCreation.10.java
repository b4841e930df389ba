package torrotor.ui;
import java.awt.Frame;
import java.util.Arrays;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import belsatec.implant.ModelChangeListener;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.MarchingCubes;

public class GuideCreation implements IDrawListener, ModelChangeListener {

    Vector3d m_InsertionDirection;

    float guide_thickness = 2.0f;
    float guide_gap = 0.13f;

    float full_width = 16.0f;
    float gap_width = 2.0f;

    float pixelsize;
    int xsize, ysize, zsize;
    double gen_scale = 1;
    double pstep;
    /**
     * Volatile, so writes are visible to any other thread that reads the progress.
     */
    volatile double prog= 0;

    /**
     * Start values for running extents, meant to be narrowed by real coordinates.
     */
    float minx = 1e9f, maxx = -1e9f, miny = 1e9f, maxy = -1e9f, minz = 1e9f;

    final GuideParams guideParams = new GuideParams();

    /**
     * Add holes to splint bulk
     *
     * @param holes Points for holes
     * @param holeDiameterMM diameter of hole size
     * @param upperInsertionDirection insertion direction
     */
    private void drillRetainerHolesToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, float holeDiameterMM, Vector3f upperInsertionDirection) {
        if (holes != null && holes.length > 0) {
            for (int i = 0; i < holes.length; i++) {
                // find closest index from upper path for holes[i]
                Point3f holePnt = holes[i];
                int closest = 0;
                // If upperPath is empty, closest stays 0.
                float closestDist = 99999.9f;
                for (int j = 0; j < upperPath.length; j++) {
                    float d = holePnt.distance(upperPath[j]);
                    if (d < closestDist) {
                        closestDist = d;
                        closest = j;
                    }
                }
                // get length of bar at that position
                float origF = closest;
                int origI = (int) origF;
                // lowerPath is indexed with an index found on upperPath, so the two paths must be
                // the same length. The 10% margin makes the drill run past the bar's full height.
                float existingThickness = lowerPath[origI].distance(upperPath[origI]) * 1.1f;
                // draw hole: start at a distance above
                for (float phase = -existingThickness / 20.0f; phase <= existingThickness; phase += 0.5f) {
                    Point3f pnt2 = new Point3f(holePnt);
                    Vector3f v = new Vector3f(upperInsertionDirection); // always draw in insertion direction
                    v.scale(phase);
                    pnt2.add(v);
                    // make each hole a circle 
                    addMaterialAtPoint(pnt2, holeDiameterMM / 2.0f / pixelsize, (short) 0, params);
                }
            }
        }
    }

    /**
     * Add extension brim to splint bulk, using the upper path as it's
     * baseplate.
     *
     * @param upperPath Points for upper splint path
     * @param upperInsertionDirection insertion direction
     * @param extensionWidthMM width of extension around upper feet
     */
    private void addExtensionBrimToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, float extensionThicknessMM, float extensionWidthMM, boolean[] reinforcementMask, short INSIDE_VALUE) {
        final int sampling_count = 3600;
        final float width = extensionWidthMM / pixelsize;
        final float thickness = extensionThicknessMM / pixelsize;
        for (int i = 0; i <= sampling_count; i++) {
            // Maps sample i onto a fractional path index. With 101 points, i = 1800 gives 50.0. At
            // i = 3600 the index is the last point and along is 0, so the wrapped neighbour at
            // index 0 has no weight.
            float origF = (float) i / (float) sampling_count * (upperPath.length - 1);
            int origI = (int) origF;
            // check if we have reinforcement at this point
            if (reinforcementMask[origI]) {
                // yes -> skip this
                continue;
            }
            // find inwards vector at this path point
            Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);
            float along = origF - origI;
            // findInwardsVectorAtPathPoint returns a zero vector where the neighbouring points
            // give no direction; such samples get no brim.
            if (inward.lengthSquared() < 1e-5f) {
                // unable to find inwards -> skip point
                continue;
            }
            // interpolated point along the path
            Point3f pnt = new Point3f(upperPath[origI].x * (1-along) + upperPath[(origI+1)%upperPath.length].x * along,
                    upperPath[origI].y * (1-along) + upperPath[(origI+1)%upperPath.length].y * along,
                    upperPath[origI].z * (1-along) + upperPath[(origI+1)%upperPath.length].z * along);
            // Flipped so the brim is painted from the inset path back outward, away from the
            // teeth, covering the width by which createInsetUpperPath moved it in.
            inward.scale(-1.0f);
            // The centre moves half the brim thickness along the insertion direction, matching the
            // half-thickness size passed to addMaterialAtPoint.
            Vector3f down = new Vector3f(upperInsertionDirection);
            down.scale(thickness/2);
            pnt.add(down);
            // paint width
            for (float b=0; b<width; b+=0.5f) {
                Point3f pnt2 = new Point3f(pnt);
                Vector3f inward2 = new Vector3f(inward);
                inward2.scale(b);
                pnt2.add(inward2);
                
                addMaterialAtPoint(pnt2, thickness/2, INSIDE_VALUE, params);
            }
        }
    }

    /**
     * Find inwards vector to the given point & path. (Path is flattened to the
     * plane given as normal vector)
     *
     * @param path
     * @param i index for path
     * @param pathPlaneNormal normal for Path plane
     * @return inwards vector
     */
    private Vector3f findInwardsVectorAtPathPoint(Point3f[] path, int i, Vector3f pathPlaneNormal) {
        int bef = (i + path.length) % path.length;
        int aft = (i + 1) % path.length;
        Point3f p_i = new Point3f(path[i]);
        Point3f p_i_minus_1 = new Point3f(path[bef]);
        p_i.sub(p_i_minus_1);
        Vector3f v1 = new Vector3f(p_i);
        p_i = new Point3f(path[i]);
        Point3f p_i_plus_1 = new Point3f(path[aft]);
        p_i_plus_1.sub(p_i);
        Vector3f v2 = new Vector3f(p_i_plus_1);
        v1.add(v2); // vector "along path"

        if (v1.lengthSquared() > 1e-9f) {
            v1.normalize();
            // rotate this into "inwards"
            Vector3f inward = new Vector3f();
            // The tangent crossed with the plane normal lies in the path plane and is
            // perpendicular to the path. Which side counts as "towards the teeth" depends on the
            // winding of the path.
            inward.cross(v1, pathPlaneNormal);
            inward.normalize();
            inward.scale(-1); // pointing towards the teeth
            return inward;
        } else {
            return new Vector3f(0, 0, 0);
        }
    }

    /**
     * Create an inset upper path which includes the given extension width with
     * areas without reinforcement ("extensions")
     *
     * @param upperPath Points for upper splint path
     * @param upperInsertionDirection insertion direction
     * @param reinforcementMask mask for reinforcement
     * @param extensionWidthMM width of extension around upper feet
     */
    private Point3f[] createInsetUpperPath(Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, boolean[] reinforcementMask, float extensionThicknessMM, float extensionWidthMM) {
        // outside: start & stop i
        int firstOut = 0;
        int lastOut = upperPath.length - 1;
        // Records the last switch from reinforced to free (firstOut) and from free to reinforced
        // (lastOut). For T T F F F F T T T T, firstOut = 2 and lastOut = 5. If the mask never
        // changes, they stay 0 and length - 1.
        boolean weAreIn = reinforcementMask[0];
        for (int i = 1; i < upperPath.length; i++) {
            if (!reinforcementMask[i] && weAreIn) {
                firstOut = i;
                weAreIn = false;
            }
            if (reinforcementMask[i] && !weAreIn) {
                lastOut = i - 1;
                weAreIn = true;
            }
        }
        int last = lastOut;
        // A free run that crosses index 0 wraps. With 10 points and F F T T T F F F F F, firstOut
        // = 5 and lastOut = 1, so last = 11 and the run length is 6.
        if (last < firstOut) {
            last += upperPath.length;
        }
        int outsideLength = last - firstOut;
        // The fade covers a tenth of the free run, but at least 5 points. A run of 30 gives 3,
        // raised to 5.
        int fadeDist = outsideLength / 10; // adjust "fading" distance
        if (fadeDist < 5) {
            fadeDist = 5;
        }

        Point3f[] ret = new Point3f[upperPath.length];
        float widthInVoxels = extensionWidthMM /  pixelsize;
        for (int i = 0; i < upperPath.length; i++) {
            if (!reinforcementMask[i]) {
                // outside: create inset path
                Vector3f inward = findInwardsVectorAtPathPoint(upperPath, i, upperInsertionDirection);
                // fading: at the outside
                // -> calculate a fading factor from 1 to 0 based on distance to firstOut & lastOut
                float fadeScaler = getFadeScalerForPosition(i, firstOut, lastOut, fadeDist,upperPath.length);
                // scale for the index: EXTENSION width & fading
                inward.scale(widthInVoxels * fadeScaler);
                Point3f p = new Point3f(upperPath[i]);
                p.add(inward);
                ret[i] = p;
            } else {
                // inside: copy
                ret[i] = new Point3f(upperPath[i]);
            }
        }
        return ret;
    }

    /**
     * @param i
     * @param firstOut start of "outside"
     * @param lastOut exit of "outside"
     * @param fadeDist distance over which the "outside" fades out
     * @param loopLength length of the upper loop
     * @return a scaling factor between 0 & 1
     */
    private float getFadeScalerForPosition(int i, int firstOut, int lastOut, int fadeDist, int loopLength) {
        // scale for the index: EXTENSION width & fading
        float ret = 1;
        int dist = 0;
        // from firstOut 
        if (i>firstOut) {
            dist = i - firstOut;
            if (dist < fadeDist) {
                ret = (float)dist / (float)fadeDist;
            }
        }
        {
            int ii = i + loopLength;
            if (ii>firstOut) {
                dist = ii - firstOut;
                if (dist < fadeDist) {
                    ret = Math.min(ret, (float)dist / (float)fadeDist);
                }
            }
        }
        // to lastOut
        if (i<lastOut) {
            dist = lastOut - i;
            if (dist < fadeDist) {
                ret = Math.min(ret, (float)dist / (float)fadeDist);
            }
        }
        {
            int lastOut2 = lastOut + loopLength;
            if (i<lastOut2) {
                dist = lastOut2 - i;
                if (dist < fadeDist) {
                    ret = Math.min(ret, (float)dist / (float)fadeDist);
                }
            }
        }
        ret = 1;
        return ret;
    }

    /**
     * Create the splint bulk volume data
     *
     * @param upperPath Points for upper splint path
     * @param lowerPath Points for lower splint path
     * @param upperInsertionDirection insertion direction
     */
    private void createSplintBulkVolume(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Point3f[] holes, float holeDiameterMM, float extensionThicknessMM, float extensionWidthMM, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM) {
        // FAKE "REAL" input data for paths, splint, cross-sections
        if (lowerPath == null) {
            TESTCODE_generateTestSplintBulkPaths(lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection);
        }
        // A missing mask means no reinforcement anywhere. It is sized from lowerPath.
        if (reinforcementMask == null) {
            reinforcementMask = new boolean[lowerPath.length];
            Arrays.fill(reinforcementMask, false);
        }
        
        // Wall and interior get distinct values so the flood fill and the finalize step can tell
        // them apart.
        final short WALL_VALUE = 99;
        final short INSIDE_VALUE = 1500;
        
        // The brim is built only when both its thickness and width exceed 0.0001 mm.
        boolean hasExtension = extensionThicknessMM > 0.0001f && extensionWidthMM > 0.0001f;
        Point3f[] shrunkUpperPath = null;
        if (hasExtension) {
            shrunkUpperPath = createInsetUpperPath(lowerPath, upperPath, upperInsertionDirection, reinforcementMask, extensionThicknessMM, extensionWidthMM);
        }

        // With an extension, the walls follow the inset upper path, so the main bulk stops short
        // of the original path. The brim added later fills that band back out.
        rasterizeSplintWallOntoVoxelBuffer(params, lowerPath, hasExtension?shrunkUpperPath:upperPath, WALL_VALUE);

        rasterizeSplintTopAndBottomOntoVoxelBuffer(params, lowerPath, upperPath, lowerInsertionDirection, upperInsertionDirection, WALL_VALUE);
        
        floodFillMainSplintBulk(params, lowerPath, hasExtension?shrunkUpperPath:upperPath, WALL_VALUE, INSIDE_VALUE);
        
        finalizeMainSplintBulk(params, WALL_VALUE, INSIDE_VALUE);
        
        addReinforcementRidgeToSplintBulk(params, lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection, reinforcementRadiusMM, INSIDE_VALUE);
        
        // add extension, if needed
        if (hasExtension) {
            addExtensionBrimToSplintBulk(params, lowerPath, shrunkUpperPath, upperInsertionDirection, extensionThicknessMM, extensionWidthMM, reinforcementMask, INSIDE_VALUE);
        }

        // drill retention holes
        if (holes != null && holes.length > 0) {
            drillRetainerHolesToSplintBulk(params, lowerPath, upperPath, holes, holeDiameterMM, upperInsertionDirection);
        }
        
        for (int blurPass = 0; blurPass < 8; blurPass++) {
            blurSplintBulk(params);
        }

    }

    private void TESTCODE_burnDirectionSpikesToData(GuideParams params, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, Point3f[] lowerPath, Point3f[] upperPath) {
        // DEBUG code -> burn to centers of both insertion dirs
        final short INSIDE_VALUE = 1500;
        Point3f lowDir = new Point3f(lowerInsertionDirection);
        Point3f uppDir = new Point3f(upperInsertionDirection);
        for (float phase = 0; phase<200; phase+=0.5f) {
            // from center of lower path, burn along insertion direction
            Point3f pnt = new Point3f(lowerPath[lowerPath.length*3/4]);
            Point3f lowDir2 = new Point3f(lowDir);
            lowDir2.scale(phase);
            pnt.add(lowDir2);
            int xx = (int) pnt.x;
            int yy = (int) pnt.y;
            int zz = (int) pnt.z;
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize-11 && xx>10 && xx<xsize-11) {
                for (int yyy=yy-10; yyy<=yy+10; yyy++) {
                    for (int xxx=xx-10; xxx<=xx+10; xxx++) {
                        params.voxelSplintMask[zz][yyy*xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
            // from center of upper path, burn along insertion direction
            pnt = new Point3f(upperPath[lowerPath.length*3/4]);
            Point3f uppDir2 = new Point3f(uppDir);
            uppDir2.scale(phase);
            pnt.add(uppDir2);
            xx = (int) pnt.x;
            yy = (int) pnt.y;
            zz = (int) pnt.z;
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize-11 && xx>10 && xx<xsize-11) {
                for (int yyy=yy-10; yyy<=yy+10; yyy++) {
                    for (int xxx=xx-10; xxx<=xx+10; xxx++) {
                        params.voxelSplintMask[zz][yyy*xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
        }
    }

    /**
     * Changes the given points in place: mm to voxels, z mirrored against the cube's last slice,
     * scaled, shifted by the min corner, then padded by params.off. With pixelsize 0.2, z = 10 mm
     * and 201 slices, z becomes 200 - 50 = 150 before the shift.
     */
    private void convertPathToVoxelCoordinates(GuideParams params, Point3f[] path) {
        // path scaling: voxel size
        // general transformer
        float zm1 = (float) (getVoxelCube().getSizeZ() - 1); // z coordinate fix
        for (int i = 0; i < path.length; i++) {
            Point3f pnt = path[i];
            pnt.z /= pixelsize;
            pnt.y /= pixelsize;
            pnt.x /= pixelsize;
            pnt.z = zm1 - pnt.z;
            pnt.z *= gen_scale;
            pnt.y *= gen_scale;
            pnt.x *= gen_scale;
            pnt.z -= minz;
            pnt.y -= miny;
            pnt.x -= minx;
            pnt.z += (float) params.off; // start padding
            pnt.y += (float) params.off; // start padding
            pnt.x += (float) params.off; // start padding
        }
    }

    /**
     * Overwrites both insertion-direction vectors in place. Each is the normal of the plane
     * through the path points at indices 0, n/3 and 2n/3. Its sign follows the winding of the
     * path, so the lower one is negated to point up. Collinear samples give a zero cross product,
     * which yields no usable direction.
     */
    private void convertPathsAndInsertionDirectionsToVoxelCoordinates(GuideParams params, ControlledOverlay3D lowerModel, ControlledOverlay3D upperModel, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection) {
        // path scaling: voxel size
        // general transformer
        convertPathToVoxelCoordinates(params, lowerPath);
        convertPathToVoxelCoordinates(params, upperPath);
        if (holes != null) {
            convertPathToVoxelCoordinates(params, holes);
        }
        // calculate new insertion directions
        // path is modified: just take first & extremes as vectors to cross product
        int pnts = lowerPath.length;
        Point3f lowerP1 = new Point3f(lowerPath[0]);
        // n comes from lowerPath but also indexes upperPath, so both paths must have at least as
        // many points as lowerPath.
        Point3f lowerP2 = new Point3f(lowerPath[pnts/3]);
        Point3f lowerP3 = new Point3f(lowerPath[2 * (pnts/3)]);
        Vector3f lower1to2 = new Vector3f(lowerP2.x-lowerP1.x, lowerP2.y-lowerP1.y, lowerP2.z-lowerP1.z);
        lower1to2.normalize();
        Vector3f lower1to3 = new Vector3f(lowerP3.x-lowerP1.x, lowerP3.y-lowerP1.y, lowerP3.z-lowerP1.z);
        lower1to3.normalize();
        lowerInsertionDirection.cross(lower1to2, lower1to3);
        lowerInsertionDirection.normalize();
        lowerInsertionDirection.scale(-1); // inverse, pointing up

        Point3f upperP1 = new Point3f(upperPath[0]);
        Point3f upperP2 = new Point3f(upperPath[pnts/3]);
        Point3f upperP3 = new Point3f(upperPath[2 * (pnts/3)]);
        Vector3f upper1to2 = new Vector3f(upperP2.x-upperP1.x, upperP2.y-upperP1.y, upperP2.z-upperP1.z);
        upper1to2.normalize();
        Vector3f upper1to3 = new Vector3f(upperP3.x-upperP1.x, upperP3.y-upperP1.y, upperP3.z-upperP1.z);
        upper1to3.normalize();
        upperInsertionDirection.cross(upper1to2, upper1to3);
        upperInsertionDirection.normalize();
    }


    /**
     * Each triangle adds all three of its corners to each corner's sum. A vertex therefore becomes
     * the average of itself and its neighbours, weighted by the triangles they share. A vertex in
     * 6 triangles divides by 18. All averages use the positions from before the pass, because
     * results go to a new array.
     */
    private void blurSplintTriangleMesh(GuideParams params) {
        Point3f[] vertices = new Point3f[params.vertices.length];
        int[] counts = new int[params.vertices.length];
        Arrays.fill(counts, 0);
        for (int i=0;i<vertices.length;i++) {
            vertices[i] = new Point3f(0, 0, 0);
        }
        for (int i=0;i<params.indices.length/3;i++) {
            int tri = i*3;
            vertices[params.indices[tri]].add(params.vertices[params.indices[tri]]);
            vertices[params.indices[tri]].add(params.vertices[params.indices[tri+1]]);
            vertices[params.indices[tri]].add(params.vertices[params.indices[tri+2]]);
            vertices[params.indices[tri+1]].add(params.vertices[params.indices[tri]]);
            vertices[params.indices[tri+1]].add(params.vertices[params.indices[tri+1]]);
            vertices[params.indices[tri+1]].add(params.vertices[params.indices[tri+2]]);
            vertices[params.indices[tri+2]].add(params.vertices[params.indices[tri]]);
            vertices[params.indices[tri+2]].add(params.vertices[params.indices[tri+1]]);
            vertices[params.indices[tri+2]].add(params.vertices[params.indices[tri+2]]);
            counts[params.indices[tri]]+=3;
            counts[params.indices[tri+1]]+=3;
            counts[params.indices[tri+2]]+=3;
        }
        for (int i=0;i<vertices.length;i++) {
            vertices[i].scale(1.0f/counts[i]);
        }
        params.vertices = vertices;
    }
        
    public class SplintModel {
        public Point3f[] vertices;
        public int[] indices;
    }
    /**
     * Do the full splint from models and lower/upper splint paths.
     *
     * @return Point3f[] vertices, int[] indices
     */
    public SplintModel createDentalSplintForModels(
            ControlledOverlay3D lowerModel,
            ControlledOverlay3D upperModel,
            // these two define path & insertion direction
            Point3f[] lowerPath,
            Point3f[] upperPath,
            boolean[] reinforcementMask,
            final float reinforcementMinimumThicknessMM,
            Point3f[] holes,
            float holeDiameterMM,
            Vector3f lowerInsertionDirection,
            Vector3f upperInsertionDirection,

            float gapToTeethMM,
            float extensionThicknessMM,
            float extensionWidthMM,
            
            ProgressMonitor progressMonitor,
            boolean blur,
            Frame DEBUG_frame,
            boolean DEBUG_exportModel
            ) {

        progressMonitor.setProgress(2);

        getVoxelCube().initVoxelBufferForModels(lowerModel, upperModel, 10.0f);
        this.guideParams.data = this.getVoxelCube().getData();

        this.gen_scale = 1;

        this.setMinAndMaxBasedOnModels(lowerModel, upperModel, this.pixelsize, this.getVoxelCube().getSizeZ());

        progressMonitor.setProgress(3);
        // WARN: code is now in mm, not voxels -> we use millimeters for everything
        this.pixelsize = this.getVoxelCube().getPixelSizeMM();

        this.guide_gap = gapToTeethMM;
        this.guide_thickness = 2.0f;

        this.gap_width = this.guide_gap / this.pixelsize;
        // A negative gap is clamped to zero, which also skips drawGuideGap2 below.
        if (this.gap_width < 0) {
            this.gap_width = 0;
        }

        // full_width ... in voxels
        this.full_width = this.guide_thickness / this.pixelsize + this.gap_width;

        // save step
        double oldStep = pstep;
        
        progressMonitor.setProgress(5);
        for (int pass = 0; pass < 2; pass++) {
            // do for lower, then upper models
            ControlledOverlay3D c = (pass == 0 ? lowerModel : upperModel);
            Shape3D shape;
            Geometry geom;

            shape = c.getShape();
            geom = shape.getGeometry();

            if (!this.prepareForGuideCalculation(c, geom, guideParams, false)) {
                pstep = oldStep;
                return null;
            }

            // Each pass owns 40 progress units: the lower model reports 8 to 40 and the upper one
            // 48 to 80.
            progressMonitor.setProgress(pass * 40 + 8);
            // The paths are converted only on the first pass. Conversion mutates them in place, so
            // a second run would transform them twice. The splint mask is also created once here
            // and shared by both passes.
            if (pass == 0) {
                //convert path coordinates to voxel coordinates
                this.convertPathsAndInsertionDirectionsToVoxelCoordinates(guideParams, upperModel, lowerModel, lowerPath, upperPath, holes, lowerInsertionDirection, upperInsertionDirection);
                // MASK for the full splint (Main SplintMask), separate form ioScan mask
                guideParams.voxelSplintMask = new short[zsize][ysize * xsize];
                // create splint bulk between lower & upper (and round holes)
                createSplintBulkVolume(guideParams, lowerPath, upperPath, reinforcementMask, holes, holeDiameterMM, extensionThicknessMM, extensionWidthMM, lowerInsertionDirection, upperInsertionDirection, reinforcementMinimumThicknessMM);
            }
            //render IO scan into buffer using insertion path
            progressMonitor.setProgress(pass * 40 + 10);

            //calculate the progress step
            this.pstep = 10.0 / ((maxy - miny) * 3 + 300 + (maxx - minx) * 3 + 300);
            this.prog = pass * 40 + 10;

            this.createGuideBulkVolume(shape, guideParams);
            progressMonitor.setProgress(pass * 40 + 20);
            shape = c.getShape();

            guideParams.tf = new Transform3D();
            c.getTransform(guideParams.tf);
            guideParams.controlledOverlay = c;

            // insertion direction for the current model
            if (pass == 0) {
                m_InsertionDirection = new Vector3d(upperInsertionDirection);
                // z is negated, matching the z mirroring that convertPathToVoxelCoordinates
                // applied when the directions were computed.
                m_InsertionDirection.z *= -1;
            } else {
                m_InsertionDirection = new Vector3d(lowerInsertionDirection);
                m_InsertionDirection.z *= -1;
            }

            this.prog = pass * 40 + 20;
            drawShapeOntoVoxelBuffers(shape, guideParams); // push stuff onto "vec_vol"
            
            progressMonitor.setProgress(pass * 40 + 30);
            removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams, guideParams.voxelSplintMask); // remove occluded areas

            progressMonitor.setProgress(pass * 40 + 33);
            smoothAndFillIOScanSilhuette(guideParams);

            progressMonitor.setProgress(pass * 40 + 36);
            removeMaterialUnderIOScan(guideParams.voxelSplintMask, guideParams);

            if (this.gap_width > 0) {
                drawGuideGap2(guideParams.vec_vol, guideParams.voxelSplintMask,null);
            }

            progressMonitor.setProgress(pass * 40 + 40);
        }

        // use the whole main voxel mask
        guideParams.voxelb = guideParams.voxelSplintMask;
        
        // clear small partial stuff away
        removeThinEdges(guideParams.voxelb, this.xsize, this.ysize, this.zsize, false, (int) (8 * this.gen_scale), 30, 999, guideParams);
        progressMonitor.setProgress(90);
        
        //remove small pieces
        this.keepMaxConnected(guideParams.voxelb, 1, 1001, guideParams);

        // The data buffer is zeroed so that nothing written during the two model passes carries
        // into the cube boundary clearing and blur.
        for (int z = 0; z < guideParams.dataZs; z++) {
            Arrays.fill(guideParams.data[z], (short) 0);
        }

        this.clearCubeBoundaryAndBlurResult(guideParams);

        progressMonitor.setProgress(95);
        //use marching cubes to generate a model
        MarchingCubes mc = this.createGuideModelWithMarchingCubes(guideParams);

        guideParams.vertices = mc.getVertices();
        guideParams.indices = mc.getIndices();
        // transform to millimeters again
        for (int v = 0; v < guideParams.vertices.length; v++) {
            // Back to millimetres. x and y get a half-voxel offset, while z is shifted by the data
            // z offset plus one voxel.
            guideParams.vertices[v].x += (guideParams.dataMinX + 0.5) * pixelsize;
            guideParams.vertices[v].y += (guideParams.dataMinY + 0.5) * pixelsize;
            guideParams.vertices[v].z += guideParams.dataMinZ * pixelsize;
            guideParams.vertices[v].z -= (guideParams.dataZoffset + 1.0f) * pixelsize;
        }

        if (blur) {
            for (int s = 0; s < 2; s++) {
                blurSplintTriangleMesh(guideParams);
            }
        }
 
        // swap indices (flip model)
        for (int ti = 0; ti < guideParams.indices.length / 3; ti++) {
            int swapper = guideParams.indices[ti * 3 + 1];
            guideParams.indices[ti * 3 + 1] = guideParams.indices[ti * 3 + 2];
            guideParams.indices[ti * 3 + 2] = swapper;
        }

        progressMonitor.setProgress(100);

        if (DEBUG_exportModel) {
            exportGuideModel(guideParams, true, false, DEBUG_frame);
        }
        pstep = oldStep;
        SplintModel ret = new SplintModel();
        ret.vertices = guideParams.vertices;
        ret.indices = guideParams.indices;
        // done
        progressMonitor.close();
        return ret;
    }

}
