package torrotor.ui;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;

import torrotor.implant.ImplantModel;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import ralradex.tools.RxLogWriter;
import sellemex.types.CSleeve;

public class GuideCreation implements IDrawListener, ModelChangeListener {
    RendererPanelRT m_RendererPanel;

    /**
     * These values are written to the txt file with "mm" as their unit.
     */
    float guide_thickness = 2.0F;
    float guide_gap = 0.13F;
    float guide_sleeve_gap = 0.07F;
    // inner diameter of the collar at sleeve positions
    float collar_diam_inner[] = new float[32];
    // outer diameter of the collar
    float collar_diam_outer[] = new float[32];
    /**
     * Collar arrays hold 32 entries, read by the order in which implants are written in
     * writeGuideTxtFile. The extra arrays are subtracted when reported.
     */
    float collar_height[] = new float[32];
    float collar_height_extra[] = new float[32];
    float collar_offset[] = new float[32];
    float collar_offset_extra[] = new float[32];
    JCheckBox removeThin;

    float pixelsize;
    int xsize = 0, ysize = 0, zsize = 0;
    OptionsDialog m_OptionsDialog;
    /**
     * This is the sampling step through voxelb. A value above 1.01 also switches on averaging.
     */
    double gen_scale = 1.0;

    ExecutorService m_ThreadPool;

    // when set, resampling into the guide data always averages neighbouring voxels
    boolean m_FinalFlag = false;

    /**
     * Added to voxelb positions when mapping them to data indices.
     */
    float minx = 1000000000;
    float miny = 1000000000;
    float minz = 1000000000;


    /**
     * Offsets in voxel units. They are added to data indices when resampling and removed from
     * vertices times pixelsize.
     */
    float m_XOB = 0;
    float m_YOB = 0;
    float m_ZOB = 0;


    /**
     * These feed only debug logging and are updated from several worker threads.
     */
    int points2 = 0;
    int balls = 0;
    int goods = 0;

    /**
     * Works on the voxel based representation of the guide model. Walks along the traced
     * hit points in both directions and adds balls wherever the guide is thinner than
     * params.rad, so that the guide keeps its thickness.
     */
    private void ensureCorrectGuideThickness(GuideParams params) {
        RxLogWriter.LOG.debug("Filling gaps");

        // This overwrites params.cpus, and the futures array and row split follow it.
        params.cpus = Runtime.getRuntime().availableProcessors();

        Future[] myFutures = new Future[params.cpus];
        // Pass 0 walks along the second index of hit_points and pass 1 along the first, so thin
        // spots are looked for in both scan directions.
        for (int loop = 0; loop < 2; loop++) {

            balls = 0;

            final int kkmax = (loop == 0) ? params.trace_y : params.trace_x;
            final int jjmax = (loop == 0) ? params.trace_x : params.trace_y;

            // Rows are split evenly over the threads and the last thread takes the remainder.
            // Example: kkmax 110 with 4 cpus gives ystep 25 and slices 0-25, 25-50, 50-75 and
            // 75-100. With fewer rows than cpus, ystep is 0 and the last thread does all of them.
            params.ystep = (kkmax - 10) / params.cpus;
            for (int t = 0; t < params.cpus; t++) {
                final int starty = t * params.ystep;
                final int stopy = (t == (params.cpus - 1)) ? kkmax - 10 : (t + 1) * params.ystep;
                final int tloop = loop;
                Runnable exec = new Runnable() {
                    public void run() {
                        Point3i prev = null;
                        Vector3d prev_n = null;

                        for (int kk = starty; kk < stopy; kk++) {
                            Vector3d prev_norm = null;
                            if ((kk % 10) == 0) {
                                RxLogWriter.LOG.debug(".");
                            }

                            int first_hits = 0;
                            // Stopping ten short of jjmax keeps the lookahead of up to +10 inside
                            // the array, so the last ten rows or columns are never processed.
                            for (int jj = 0; jj < (jjmax - 10); jj++) {
                                int j = jj, k = kk;
                                if (tloop == 0) {
                                    j = kk;
                                    k = jj;
                                }

                                if (params.hit_points[j][k] != null) {
                                    // hit some point
                                    first_hits++;

                                    if (prev == null) {
                                        prev = params.hit_points[j][k];
                                        prev_n = params.hit_normals[j][k];
                                    } else {
                                        // The first nine hits of each unbroken run only seed prev.
                                        // From the tenth hit on, the two samples behind lie in the
                                        // same run, so the lookback at index - 2 stays inside the
                                        // array.
                                        if (first_hits < 10) {
                                            prev = params.hit_points[j][k];
                                            prev_n = params.hit_normals[j][k];
                                        } else {
                                            Point3i hit = params.hit_points[j][k];
                                            Point3i hit2 = (tloop == 0) ? params.hit_points[j][k + 2] : params.hit_points[j + 2][k];
                                            Point3i hit4 = (tloop == 0) ? params.hit_points[j][k + 4] : params.hit_points[j + 4][k];
                                            Point3i hit6 = (tloop == 0) ? params.hit_points[j][k + 6] : params.hit_points[j + 6][k];
                                            Point3i hit8 = (tloop == 0) ? params.hit_points[j][k + 8] : params.hit_points[j + 8][k];
                                            Point3i hit10 = (tloop == 0) ? params.hit_points[j][k + 10] : params.hit_points[j + 10][k];
                                            // A hit is processed only when the samples 2, 4, 6, 8
                                            // and 10 ahead are hits too, so points within ten
                                            // samples of a run's end add nothing.
                                            if (hit2 == null) {
                                                prev = null;
                                                prev_norm = null;
                                            } else {
                                                if (hit4 == null) {
                                                    prev = null;
                                                    prev_norm = null;
                                                } else {
                                                    if (hit6 == null) {
                                                        prev = null;
                                                        prev_norm = null;
                                                    } else {
                                                        if (hit8 == null) {
                                                            prev = null;
                                                            prev_norm = null;
                                                        } else {
                                                            if (hit10 == null) {
                                                                prev = null;
                                                                prev_norm = null;
                                                            } else {
                                                                Point3i hitm2 = (tloop == 0) ? params.hit_points[j][k - 2] : params.hit_points[j - 2][k];
                                                                Point3i hitm1 = (tloop == 0) ? params.hit_points[j][k - 1] : params.hit_points[j - 1][k];
                                                                Point3i hitp1 = (tloop == 0) ? params.hit_points[j][k + 1] : params.hit_points[j + 1][k];
                                                                Point3i hitp2 = (tloop == 0) ? params.hit_points[j][k + 2] : params.hit_points[j + 2][k];

                                                                if (hitp1 == null)
                                                                    hitp1 = new Point3i(hit);
                                                                if (hitp2 == null)
                                                                    hitp2 = new Point3i(hitp1);
                                                                if (hitm1 == null)
                                                                    hitm1 = new Point3i(hit);
                                                                if (hitm2 == null)
                                                                    hitm2 = new Point3i(hitm1);

                                                                // hitp averages the hit with the two samples behind
                                                                // it, and hitc averages it with the two ahead.
                                                                // Example: x values 8, 9, 10, 11, 12 give hitp.x 9,
                                                                // hitc.x 11 and len 2, probed at l = 0, 0.5, 1, 1.5
                                                                // and 2.
                                                                Point3d hitp = new Point3d();
                                                                hitp.x = (hit.x + hitm1.x + hitm2.x) / 3.0;
                                                                hitp.y = (hit.y + hitm1.y + hitm2.y) / 3.0;
                                                                hitp.z = (hit.z + hitm1.z + hitm2.z) / 3.0;

                                                                Point3d hitc = new Point3d();
                                                                hitc.x = (hit.x + hitp1.x + hitp2.x) / 3.0;
                                                                hitc.y = (hit.y + hitp1.y + hitp2.y) / 3.0;
                                                                hitc.z = (hit.z + hitp1.z + hitp2.z) / 3.0;

                                                                Vector3d normal_h = params.hit_normals[j][k];
                                                                double xstart = hitp.x;
                                                                double ystart = hitp.y;
                                                                double zstart = hitp.z;

                                                                Vector3d dir = new Vector3d(hitc.x, hitc.y, hitc.z);
                                                                dir.x -= hitp.x;
                                                                dir.y -= hitp.y;
                                                                dir.z -= hitp.z;
                                                                double len = dir.length();

                                                                dir.normalize();

                                                                // The probe direction is the cross product of the
                                                                // scan axis and dir. It is replaced by the reversed
                                                                // hit normal whenever one is stored.
                                                                Vector3d xaxis = new Vector3d(1, 0, 0);
                                                                if (tloop == 0) {
                                                                    xaxis.x = 0;
                                                                    xaxis.y = 1;
                                                                    xaxis.z = 0;
                                                                }
                                                                Vector3d cross = new Vector3d();
                                                                cross.cross(xaxis, dir);
                                                                if (normal_h != null) {
                                                                    cross.x = -normal_h.x;
                                                                    cross.y = -normal_h.y;
                                                                    cross.z = -normal_h.z;
                                                                }

                                                                Vector3d cross_d1 = new Vector3d();
                                                                cross_d1.cross(cross, dir);
                                                                cross_d1.normalize();

                                                                for (double l = 0; l <= len; l += 0.5) {
                                                                    double xxstart = xstart + (l) * dir.x;
                                                                    double yystart = ystart + (l) * dir.y;
                                                                    double zzstart = zstart + (l) * dir.z;

                                                                    int count = 0;
                                                                    // This is the thickness test. It takes rad samples
                                                                    // at m times cross from the point and counts voxels
                                                                    // above 100; samples outside the volume count as
                                                                    // empty.
                                                                    for (int m = 0; m < params.rad; m++) {
                                                                        int ix = (int) (xxstart + m * cross.x + 0.5);
                                                                        int iy = (int) (yystart + m * cross.y + 0.5);
                                                                        int iz = (int) (zzstart + m * cross.z + 0.5);
                                                                        if (iz >= 0 && iz < zsize && iy >= 0 && iy < ysize && ix >= 0 && ix < xsize) {
                                                                            int oldv = params.voxelb[iz][iy * xsize + ix];
                                                                            if (oldv > 100) {
                                                                                count++;
                                                                            }
                                                                        }
                                                                    }

                                                                    // Fewer than rad - 1 filled samples means the guide
                                                                    // is too thin here, so addBallHere is called with
                                                                    // rad - gap_rad. Example: rad 5 needs at least 4 of
                                                                    // the 5 samples above 100.
                                                                    if (count < params.rad - 1) {
                                                                        balls++;
                                                                        int ix = (int) (xxstart + 0.5);
                                                                        int iy = (int) (yystart + 0.5);
                                                                        int iz = (int) (zzstart + 0.5);
                                                                        // Balls go into voxelii and voxelcc. voxelb is
                                                                        // rebuilt from them only after both passes.
                                                                        addBallHere(iz, iy, ix, params.rad - params.gap_rad, 0, params.voxelii, params.voxelcc, params.gap_rad);
                                                                    } else
                                                                        goods++;
                                                                }
                                                                points2++;
                                                                prev = hit;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // no hit, represent gap in data => reset "previous hit"
                                    first_hits = 0;
                                    prev = null;
                                    prev_norm = null;
                                }
                            }
                        }
                    }
                };
                // m_ThreadPool must be set before this method runs.
                myFutures[t] = m_ThreadPool.submit(exec);
            }
            // Each pass waits for every slice before the next pass starts. An exception in a slice
            // is dropped, and the rest of that slice gets no balls.
            for (int t = 0; t < params.cpus; t++) {
                try {
                    myFutures[t].get();
                } catch (Exception e1) {
                } // throw away error
            }

            RxLogWriter.LOG.debug("LOOP:" + loop + ":" + balls);
        }

        RxLogWriter.LOG.debug("!");

        // voxelb becomes 1000 plus ten times the mean of voxelii over voxelcc, and untouched
        // voxels get exactly 1000, below the 1010 level used by marching cubes. Example: a sum of
        // 30 over 3 entries gives 1100. The cast to short wraps for a mean above 3176.
        for (int z = 0; z < zsize; z++) {
            for (int y = 0; y < ysize; y++) {
                for (int x = 0; x < xsize; x++) {
                    if (params.voxelcc[z][y * xsize + x] > 0)
                        params.voxelb[z][y * xsize + x] = (short) ((((double) params.voxelii[z][y * xsize + x]) / params.voxelcc[z][y * xsize + x] * 10) + 1000);
                    else
                        params.voxelb[z][y * xsize + x] = 1000;
                }
            }
        }
    }

    /**
     * Loops through the hit points that lie on the extraction area and removes
     * material along the scan direction under each of them.
     *
     * @param vol
     */
    private void removeMaterialUnderExtractedArea(short[][] vol, GuideParams params) {
        for (int hit_y = 0; hit_y < params.trace_y; hit_y++) {
            for (int hit_x = 0; hit_x < params.trace_x; hit_x++) {
                if (params.hit_pointsD[hit_y][hit_x] == null) {
                    continue;
                }
                else if (params.hit_pointsD_onExtractionArea[hit_y][hit_x]) {
                    double x = params.hit_pointsD[hit_y][hit_x].x;
                    double y = params.hit_pointsD[hit_y][hit_x].y;
                    double z = params.hit_pointsD[hit_y][hit_x].z;

                    // step once before erasing starts
                    x += params.unit_x;
                    y += params.unit_y;
                    z += params.unit_z;

                    // erase voxels
                    do {
                        x += params.unit_x;
                        y += params.unit_y;
                        z += params.unit_z;

                        int iz = (int) (z + 0.5);
                        int iy = (int) (y + 0.5);
                        int ix = (int) (x + 0.5);
                        // The extraction area uses 900.0 where removeMaterialUnderIOScan uses
                        // 100.0. Otherwise the two walks are the same.
                        removePoint(x, y, z, vol, 900.0, 1.0);
                    } while (z >= 1.0d && z < zsize - 1 && y >= 1.0d && y < ysize - 1 && x >= 1.0d && x < xsize - 1);
                }
            }
        }
    }

    /**
     * Loops through the hit points that lie outside the extraction area and removes
     * material along the scan direction under each of them.
     *
     * @param vol
     */
    private void removeMaterialUnderIOScan(short[][] vol, GuideParams params) {
        for (int hit_y = 0; hit_y < params.trace_y; hit_y++) {
            for (int hit_x = 0; hit_x < params.trace_x; hit_x++) {
                if (params.hit_pointsD[hit_y][hit_x] == null) {
                    continue;
                }
                else if (!params.hit_pointsD_onExtractionArea[hit_y][hit_x]) {
                    double x = params.hit_pointsD[hit_y][hit_x].x;
                    double y = params.hit_pointsD[hit_y][hit_x].y;
                    double z = params.hit_pointsD[hit_y][hit_x].z;

                    // step once before erasing starts
                    x += params.unit_x;
                    y += params.unit_y;
                    z += params.unit_z;

                    // erase voxels
                    do {
                        x += params.unit_x;
                        y += params.unit_y;
                        z += params.unit_z;

                        int iz = (int) (z + 0.5);
                        int iy = (int) (y + 0.5);
                        int ix = (int) (x + 0.5);
                        // The IO scan uses 100.0 where removeMaterialUnderExtractedArea uses
                        // 900.0. Otherwise the two walks are the same.
                        removePoint(x, y, z, vol, 100.0, 1.0);
                    } while (z >= 1.0d && z < zsize - 1 && y >= 1.0d && y < ysize - 1 && x >= 1.0d && x < xsize - 1);
                }
            }
        }
    }

    /**
     * Clears the two outermost voxel layers of voxelb and resamples it into params.data,
     * averaging neighbouring voxels when the scale is larger than one or the final flag is set.
     */
    private void clearCubeBoundaryAndBlurResult(GuideParams params) {
        // remove guide voxels that lie on cube boundary lines
        short[][] voxelb = params.voxelb;

        // This zeroes the two outermost layers on all six faces, which needs xsize, ysize and
        // zsize of at least 2. Zero lies below the 1010 surface level, so no face voxel of voxelb
        // counts as guide.
        for (int z = 0; z < zsize; z++) {
            for (int y = 0; y < ysize; y++) {
                voxelb[z][y * xsize + 0] = 0;
                voxelb[z][y * xsize + 1] = 0;
                voxelb[z][y * xsize + xsize - 2] = 0;
                voxelb[z][y * xsize + xsize - 1] = 0;
            }
        }

        for (int z = 0; z < zsize; z++) {
            for (int x = 0; x < xsize; x++) {
                voxelb[z][0 * xsize + x] = 0;
                voxelb[z][1 * xsize + x] = 0;
                voxelb[z][(ysize - 2) * xsize + x] = 0;
                voxelb[z][(ysize - 1) * xsize + x] = 0;
            }
        }

        for (int y = 0; y < ysize; y++) {
            for (int x = 0; x < xsize; x++) {
                voxelb[0][y * xsize + x] = 0;
                voxelb[1][y * xsize + x] = 0;
                voxelb[zsize - 2][y * xsize + x] = 0;
                voxelb[zsize - 1][y * xsize + x] = 0;
            }
        }


        // voxelb is sampled every gen_scale voxels and mapped to a data index as (pos + min - off)
        // / gen_scale + 0.5 + offset. Example: gen_scale 2, z 5, minz 10, off 3 and m_ZOB 0 give
        // 12 / 2 + 0.5 = 6.5, stored at iz 6.
        for (double z = 1; z < zsize - 1; z += gen_scale) {
            for (double y = 1; y < ysize - 1; y += gen_scale) {
                for (double x = 1; x < xsize - 1; x += gen_scale) {
                    int iz = (int) ((((z + minz - params.off) / (gen_scale)) + 0.5 + m_ZOB));
                    int iy = (int) ((((y + miny - params.off) / (gen_scale)) + 0.5 + m_YOB));
                    int ix = (int) ((((x + minx - params.off) / (gen_scale)) + 0.5 + m_XOB));


                    if (iz >= 1 && iz < params.zs - 1 && iy >= 1 && iy < params.ys - 1 && ix >= 1 && ix < params.xs - 1) {
                        int val = 0;
                        int valc = 0;

                        int iiz = (int) (z + 0.5);
                        int iiy = (int) (y + 0.5);
                        int iix = (int) (x + 0.5);

                        // Testing against 1.01 rather than 1 keeps a scale of 1 with rounding
                        // error on the single-voxel path.
                        if (gen_scale > 1.01 || m_FinalFlag) {
                            // The window half-width is gen_scale / 2 truncated, with a minimum of
                            // 1. gen_scale 1 with the final flag averages 27 voxels and gen_scale
                            // 4 averages 125. The sum is divided by integer division.
                            int step = (int) (gen_scale / 2.0);
                            if (step < 1)
                                step = 1;

                            for (int izz = iiz - step; izz <= iiz + step; izz++) {
                                for (int iyy = iiy - step; iyy <= iiy + step; iyy++) {
                                    for (int ixx = iix - step; ixx <= iix + step; ixx++) {
                                        val += voxelb[izz][iyy * xsize + ixx];
                                        valc++;
                                    }
                                }
                            }
                            val /= valc;
                        } else
                            val = voxelb[iiz][iiy * xsize + iix];
                        // A value is written only when it is inside both the xs/ys/zs interior and
                        // the data array; other samples are dropped.
                        if (iz >= 0 && iy >= 0 && ix >= 0 && iz < params.dataZs && iy < params.dataYs && ix < params.dataXs) {
                            params.data[iz][iy * params.dataXs + ix] = (short) val;
                        }
                    }
                }
            }

        }
    }


    private void finalizeVoxelGuide(GuideParams params) {
        if (removeThin.isSelected()) {
            RxLogWriter.LOG.debug("Start remove thin edges");
            removeThinEdges(params.data, params.dataXs, params.dataYs, params.dataZs, false, 8, 30, 999, params);
            RxLogWriter.LOG.debug("End remove thin edges");
        }

        m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(null, 2, true);
    }

    /**
     * Generates surface guide model from voxel guide model data using Marching Cubes algorithm.
     */
    private MarchingCubes createGuideModelWithMarchingCubes(GuideParams params) {
        MarchingCubes mc = new MarchingCubes(false, null);
        // 1010 sits ten above the 1000 base set in ensureCorrectGuideThickness. Vertices come out
        // scaled by pixelsize on all three axes.
        mc.GenerateSurface(params.data, (short) 1010, params.dataXs, params.dataYs, params.dataZs, 0, params.dataXs, 0, params.dataYs, 0, params.dataZs, pixelsize, pixelsize, pixelsize);
        return mc;
    }

    /**
     * Returns true if mc generated model is valid, else false.
     */
    private boolean checkGuideModelValidity(GuideParams params) {
        if (params.vertices == null || params.indices == null || params.vertices.length < 1 || params.indices.length < 1) {
            if (params.vertices != null)
                RxLogWriter.LOG.debug("vertices:" + params.vertices.length);
            if (params.indices != null)
                RxLogWriter.LOG.debug("indices:" + params.indices.length);
            // This is shown for any missing or empty array, and the caller has to stop on false.
            JOptionPane.showMessageDialog(m_OptionsDialog, "Vertices:" + params.vertices + ":Indices:" + params.indices, ResImg3D.ERR_GUIDE_SURFACE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }


    /**
     * Cleans up and fixes certain triangles and vertices:
     * 1. removing degenerate (too small) triangles
     * 2. reverse order of indices (winding)
     * 3. modify Marching Cubes vertices with guide offsets
     */
    private void cleanUpGuideModel(GuideParams params) {
        // clean up triangles (remove too small triangles)
        final float tooSmallTriangleThresholdMm = .00001f * .001f;

        // The threshold is compared with squared distances, so any edge shorter than 0.0001 (the
        // square root of 1e-8) marks the triangle bad.
        int badTriangles = 0;

        // indices must hold whole triangles, a multiple of 3, or i + 2 runs past the end.
        boolean[] triangleIsGood = new boolean[params.indices.length/3];
        Arrays.fill(triangleIsGood, true);

        // detect bad triangles
        for (int i = 0; i < params.indices.length; i += 3) {
            if (params.vertices[params.indices[i]].distanceSquared(params.vertices[params.indices[i + 1]]) < tooSmallTriangleThresholdMm
                    || params.vertices[params.indices[i]].distanceSquared(params.vertices[params.indices[i + 2]]) < tooSmallTriangleThresholdMm
                    || params.vertices[params.indices[i + 1]].distanceSquared(params.vertices[params.indices[i + 2]]) < tooSmallTriangleThresholdMm) {

                ++badTriangles;
                triangleIsGood[i/3] = false;
            }
        }

        // save good triangles to indices
        int[] goodIndices = new int[params.indices.length - badTriangles * 3];
        int idx = 0;
        for (int i = 0; i < params.indices.length; i += 3) {
            if (triangleIsGood[i/3]) {
                goodIndices[idx++] = params.indices[i];
                goodIndices[idx++] = params.indices[i + 1];
                goodIndices[idx++] = params.indices[i + 2];
            }
        }

        // Only indices are dropped. All vertices stay, and some may now be unreferenced.
        params.indices = goodIndices;


        // reverse order of indices (winding)
        for (int i = 0; i < params.indices.length; i += 3) {
            // Swapping the first and third index flips each triangle's winding and so the
            // direction of its face normal.
            int i0 = params.indices[i];
            int i2 = params.indices[i + 2];
            params.indices[i] = i2;
            params.indices[i + 2] = i0;
        }

        // shift vertices back by the guide offsets
        for (Point3f v : params.vertices) {
            // m_XOB, m_YOB and m_ZOB are in voxels, the same offsets added to data indices during
            // resampling, so they are scaled by pixelsize before being taken off the vertices.
            v.x -= (m_XOB * pixelsize);
            v.y -= (m_YOB * pixelsize);
            v.z -= (m_ZOB * pixelsize);
        }
    }





    private void writeGuideTxtFile(File f) {
        try {
            String path = f.getCanonicalPath();
            if (path != null) {
                // The suffix test is case-sensitive: "guide.stl" gives "guide.txt", but
                // "guide.STL" gives "guide.STL.txt".
                if (path.endsWith(".stl"))
                    path = path.substring(0, path.length() - 4) + ".txt";
                else
                    path += ".txt";
            }

            File txtFile = new File(path);
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(txtFile));

                writer.write("GUIDE FILE: " + f.getCanonicalPath());
                writer.newLine();
                writer.write("Thickness    : " + guide_thickness + "mm");
                writer.newLine();
                writer.write("Gap to teeth : " + guide_gap + "mm");
                writer.newLine();
                writer.write("Gap to sleeve: " + guide_sleeve_gap + "mm");
                writer.newLine();

                HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);

                if (implants != null && !implants.isEmpty()) {
                    int imp = 0;
                    // imp counts only the implants written, so the n-th written implant takes
                    // collar entry n in HashMap key order. The collar arrays have 32 entries. A
                    // further implant throws, and the exception is logged and the file ends there.
                    for (int key : implants.keySet()) {
                        ImplantModel overlay = implants.get(key);
                        if (overlay.isGenericCrown())
                            continue;

                        String prod = "N/A";
                        if (overlay.getProductLine() == null)
                            prod = "diameter " + overlay.getDisplayDiameter_mm() + "mm";
                        else
                            prod = overlay.getProductLine();
                        String mod = "N/A";
                        if (overlay.getModel() == null)
                            mod = "length " + overlay.getRealLength_mm() + "mm";
                        else
                            mod = overlay.getModel();
                        writer.write("IMPLANT <" + prod + " : " + mod + ">");

                        CSleeve sleevi = null;
                        if (sleeveExistsForImplantModel(overlay)) {
                            sleevi = overlay.getSleeveModel().getSleeve();
                            prod = "N/A";
                            if (sleevi.getProductLine() == null)
                                prod = "diameter " + sleevi.getOuterDiam() + "mm";
                            else
                                prod = sleevi.getProductLine();
                            mod = "N/A";
                            if (sleevi.getModel() == null)
                                mod = "height " + sleevi.getTotalHeight() + "mm";
                            else
                                mod = sleevi.getModel();
                            writer.write(" SLEEVE <" + prod + " : " + mod + ">");
                        }
                        writer.newLine();

                        // Wall thickness is half the diameter difference: outer 5.0 and inner 3.2
                        // give 0.9 mm.
                        float wt = (float) ((collar_diam_outer[imp] - collar_diam_inner[imp]) / 2.0);
                        writer.write("  Thickness            : " + wt + "mm");
                        writer.newLine();
                        writer.write("  Inner Diameter       : " + Float.toString(collar_diam_inner[imp]) + "mm");
                        writer.newLine();
                        // The reported height and distance leave out the extra parts.
                        writer.write("  Height               : " + Float.toString(collar_height[imp] - collar_height_extra[imp]) + "mm");
                        writer.newLine();
                        writer.write("  Distance from implant: " + Float.toString(collar_offset[imp] - collar_offset_extra[imp]) + "mm");
                        writer.newLine();

                        imp++;
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
