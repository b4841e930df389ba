package torrotor.ui;

import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.vecmath.Point3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.res.ResImg3D;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;

/**
 * Builds a guide voxel volume from a triangle model. The extremes minx..maxz bound every buffer
 * and path array sized below.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener {

    IRxApplication m_App;
    float full_width = 16.0f;
    float gap_width = 2.0f;
    short[][] m_VoxelBuf;
    short[][] m_VoxelBufF;
    int[][] m_VoxelBufI;
    int[][] m_VoxelBufC;
    JRadioButton normal_quality;
    BufferedImage xz_slice;
    BufferedImage yz_slice;
    BufferedImage xy_slice;
    GeneralPath[] xz_paths;
    GeneralPath[] yz_paths;
    GeneralPath[] xy_paths;
    BufferedImage xz_slice_extraction;
    BufferedImage yz_slice_extraction;
    BufferedImage xy_slice_extraction;
    GeneralPath[] xz_paths_extraction;
    GeneralPath[] yz_paths_extraction;
    GeneralPath[] xy_paths_extraction;
    boolean m_ExtractionInUse = false;
    float pixelsize;
    int xsize;
    int ysize;
    int zsize;
    double gen_scale = 1.0;
    /**
     * A value of -1 never equals a real scale or size, so the first preparation never matches an
     * earlier state.
     */
    double prev_gen_scale = -1.0;
    int prev_rad = -1;
    int prev_grad = -1;
    int prev_xsize = -1;
    int prev_ysize = -1;
    int prev_zsize = -1;
    ExecutorService m_ThreadPool;
    double pstep;
    volatile double prog;
    Point3f[] transformed_coords;
    byte[] m_SelectedTriangles;
    /*
     * Only Extreme Points of model
     */
    float minx = 1000000000, maxx = -1000000000;
    float miny = 1000000000, maxy = -1000000000;
    float minz = 1000000000, maxz = -1000000000;
    final GuideParams guideParams = new GuideParams();
    IndexedTriangleArray m_TriangleArray;
    Transform3D m_Transform;

    int scaledes = 0;
    int scaledesn = 0;

    /**
     * Fills params for one guide calculation. Returns false, after showing an error dialog, when
     * calcTransformedCoords rejects the model; nothing after that call runs then.
     */
    private boolean prepareForGuideCalculation(ControlledOverlay3D c,
            Geometry geom, GuideParams params,
            boolean resetExtremes) {

        params.cpus = Runtime.getRuntime().availableProcessors();

        // The pool is made once and reused, so its size stays at the processor count seen on the
        // first call.
        if (m_ThreadPool == null) {
            m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
        }

        // General quality settings:
        if (normal_quality == null) {
            gen_scale = 1.0;
        } else {
            // Any state other than normal quality doubles gen_scale. That doubles the radius, the
            // padding and every bitmap size below.
            if (normal_quality.isSelected()) {
                gen_scale = 1.0;
            } else {
                gen_scale = 2.0;
            }
        }

        GuideVoxelCube cube = getVoxelCube();
        params.data = cube.getData();
        params.xs = guideParams.dataXs;
        // For a non-negative zShift, adding 0.5 before the int cast rounds to the nearest voxel.
        // For example, 2.6 gives 3.
        params.ys = guideParams.dataYs * 2;
        params.zs = cube.getSizeZ() + (int) (guideParams.zShift + 0.5f);

        RxLogWriter.LOG.debug("VOLUMEX:" + params.xs + ":VOLUMEY:" + params.ys + ":VOLUMEZ:" + params.zs);

        IndexedTriangleArray ta = (IndexedTriangleArray) geom;

        params.tf = new Transform3D();
        c.getTransform(params.tf);

        transformed_coords = null;

        // The extremes are read right after this call to size the volume, so it must stay before
        // them.
        boolean res = calcTransformedCoords(ta, params.tf, resetExtremes);
        if (!res) {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_AREA_TOO_SMALL, ResImg3D.ERR_GUIDE_AREA_TOO_SMALL, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        m_TriangleArray = ta;
        m_Transform = params.tf;

        // The radius is clamped to 3..100 voxels. For example, width 16 at scale 2 gives 32.
        params.crad = (int) (full_width * gen_scale);
        if (params.crad < 3) {
            params.crad = 3;
        }
        if (params.crad > 100) {
            params.crad = 100;
        }

        params.rad = params.crad;
        params.rad2 = params.rad * params.rad;
        params.cgrad = (int) (gap_width * gen_scale);

        // dgrad keeps the fractional gap, and a negative width gives 0. cgrad is the truncated int
        // and is clamped separately below.
        params.dgrad = gap_width < 0 ? 0 : (double) (gap_width * gen_scale);

        if (params.cgrad < 0) {
            params.cgrad = 0;
        }
        // The gap radius stays below the radius. Since crad is at least 3, the gap is at most
        // crad-1.
        if (params.cgrad > params.crad - 1) {
            params.cgrad = params.crad - 1;
        }

        params.gap_rad = params.cgrad;
        params.gap_rad2 = params.gap_rad * params.gap_rad;
        RxLogWriter.LOG.debug("GUIDE VOXEL RADIUS:" + params.rad + ":GAP RADIUS:" + params.gap_rad);

        // Padding around the model extremes
        int buff = ((int) (60.0 * gen_scale)) + params.crad;

        params.off = (int) (((double) buff / 2.0));
        // The casts truncate. An extent of 100.7 with buff 76 gives 176.
        zsize = (int) (maxz - minz + buff);
        ysize = (int) (maxy - miny + buff);
        xsize = (int) (maxx - minx + buff);

        m_VoxelBuf = null;
        m_VoxelBufF = null;
        xz_paths = null;
        yz_paths = null;
        xy_paths = null;
        xz_paths_extraction = null;
        yz_paths_extraction = null;
        xy_paths_extraction = null;

        // Clear cache if gui scale parameters changed... (radius / gap)
        if ((gen_scale != prev_gen_scale) || (params.rad != prev_rad) || (params.gap_rad != prev_grad)) {
            m_VoxelBuf = null;
        }

        if (m_VoxelBuf == null) {
            if ((xsize != prev_xsize) || (ysize != prev_ysize) || (zsize != prev_zsize)) {
                m_VoxelBufF = null;
            }
            m_VoxelBufC = null;
            m_VoxelBufI = null;
        }

        // These are recorded only after the comparisons above, so the next call compares against
        // this call's values.
        prev_gen_scale = gen_scale;
        prev_rad = params.rad;
        prev_grad = params.gap_rad;
        prev_xsize = xsize;
        prev_ysize = ysize;
        prev_zsize = zsize;

        RxLogWriter.LOG.debug("GuideCreation:allocating buf:Z:" + zsize + ":Y:" + ysize + ":X:" + xsize + "=" + (zsize * ysize * xsize * 2) + " bytes");

        // Each z slice is one flat array of ysize*xsize entries. A null cached buffer gets a new
        // array of that shape.
        params.voxelba = m_VoxelBuf == null ? new short[zsize][ysize * xsize] : m_VoxelBuf;
        params.voxelba_ext = new short[zsize][ysize * xsize];
        params.voxelbaf = m_VoxelBufF == null ? new short[zsize][ysize * xsize] : m_VoxelBufF;
        params.voxelii = m_VoxelBufI == null ? new int[zsize][ysize * xsize] : m_VoxelBufI;
        params.voxelcc = m_VoxelBufC == null ? new int[zsize][ysize * xsize] : m_VoxelBufC;

        // This is the progress increment, weighted by the y and x extents. For example, a y extent
        // of 100 and an x extent of 80 give 60/1140, about 0.053.
        pstep = (double) 60.0 / (3 * (maxy - miny) + 60 * 5
                + 3 * (maxx - minx) + 3 * 100);

        prog = 0;

        // The second scale is twice the first. With xs 200 at gen_scale 2, bi_xs is 400 and bi_xs2
        // is 800.
        params.draw_gen_scale = gen_scale * 1.0;
        params.draw_gen_scale2 = gen_scale * 2.0;

        params.bi_xs = (int) (params.xs * params.draw_gen_scale);
        params.bi_ys = (int) (params.ys * params.draw_gen_scale);
        params.bi_zs = (int) (params.zs * params.draw_gen_scale);

        params.bi_xs2 = (int) (params.xs * params.draw_gen_scale2);
        params.bi_ys2 = (int) (params.ys * params.draw_gen_scale2);
        params.bi_zs2 = (int) (params.zs * params.draw_gen_scale2);

        // Bitmaps are allocated again on every call at the current scale.
        xz_slice = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
        yz_slice = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
        xy_slice = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);

        if (m_ExtractionInUse) {
            xz_slice_extraction = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
            yz_slice_extraction = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
            xy_slice_extraction = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);
        }

        scaledes = 0;
        scaledesn = 0;

        // There is one path slot per whole unit of extent, plus 2. An extent of 50.3 gives 52
        // slots. The extraction arrays exist only if m_ExtractionInUse is set at this point.
        if (xz_paths == null || xz_paths.length != ((int) (maxy - miny)) + 2) {
            xz_paths = new GeneralPath[((int) (maxy - miny)) + 2];
            yz_paths = new GeneralPath[((int) (maxx - minx)) + 2];
            xy_paths = new GeneralPath[((int) (maxz - minz)) + 2];
            if (m_ExtractionInUse) {
                xz_paths_extraction = new GeneralPath[((int) (maxy - miny)) + 2];
                yz_paths_extraction = new GeneralPath[((int) (maxx - minx)) + 2];
                xy_paths_extraction = new GeneralPath[((int) (maxz - minz)) + 2];
            }
        }

        params.voxelb = new short[zsize][ysize * xsize];

        initLookUp(params.rad, params.gap_rad, 200, 200);

        // Slice plane unit vectors (width, height, depth) for each axis
        params.uwy = new RxVector3(1, 0, 0);
        params.uhy = new RxVector3(0, 0, 1);
        params.udy = new RxVector3(0, 1, 0);
        params.uwx = new RxVector3(0, 1, 0);
        params.uhx = new RxVector3(0, 0, 1);
        params.udx = new RxVector3(1, 0, 0);
        params.uwz = new RxVector3(1, 0, 0);
        params.uhz = new RxVector3(0, 1, 0);
        params.udz = new RxVector3(0, 0, 1);

        return true;
    }

    /**
     * Rasterizes the model into the voxel buffers by sweeping slice planes along y, then x, then
     * z. Work is done only while m_VoxelBuf is null. It relies on params from
     * prepareForGuideCalculation: cpus, tf, the unit vectors, sizes and path arrays.
     */
    private void createGuideBulkVolume(Shape3D shape, GuideParams params) {

        if (m_VoxelBuf == null) {

            if (m_ThreadPool == null) {
                m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
            }

            // Each axis range is split into one equal step per processor. For example, a y range
            // of 120 on 8 processors gives 15.
            double yrange = (maxy - miny);
            double ystep = yrange / ((double) (params.cpus));
            double fminy = miny;
            double xrange = (maxx - minx);
            double xstep = xrange / ((double) (params.cpus));
            double fminx = minx;
            double zrange = (maxz - minz);
            double zstep = zrange / ((double) (params.cpus));
            double fminz = minz;
            double foff = (double) (params.off);

            Shape3DCalculationCache cache = null;

            RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...");
            RxVector3 tuc = new RxVector3(0, miny, 0);

            // Each sweep gets its own new cache. The intersection call and the rasterize call that
            // follow share it.
            cache = new Shape3DCalculationCache();
            GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                    params.tf, pixelsize,
                    params.uwy, params.uhy, params.udy, tuc,
                    params.xs, params.zs, params.zs, m_SelectedTriangles, (byte) 1);
            // The final int tells the sweeps apart: 1 is y, 2 is x and 0 is z. Only the y sweep
            // passes the shift -minx, and only when minx is negative.
            rasterizeShapeOntoVoxelBuffer(params.cpus,
                    (double) miny,
                    (double) maxy,
                    (double) fminx, (double) fminy, (double) fminz,
                    (double) ystep, params.bi_xs, params.bi_zs, xz_paths, new RxVector3(0, 1, 0),
                    cache,
                    shape,
                    params.tf, params.uwy, params.uhy, params.udy, params.xs,
                    params.zs, params.zs, (double) gen_scale,
                    (double) params.draw_gen_scale, (double) (minx < 0 ? -minx : 0),
                    foff,
                    (double) (minx < 0 ? -minx : 0),
                    params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                    1, params);
            RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...");
            tuc = new RxVector3(minx, 0, 0);
            cache = new Shape3DCalculationCache();
            tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                    params.tf, pixelsize,
                    params.uwx, params.uhx, params.udx, tuc,
                    params.ys, params.zs, params.zs, m_SelectedTriangles, (byte) 1);
            rasterizeShapeOntoVoxelBuffer(params.cpus,
                    (double) minx,
                    (double) maxx,
                    (double) fminx, (double) fminy, (double) fminz,
                    (double) xstep, params.bi_ys, params.bi_zs, yz_paths, new RxVector3(1, 0, 0),
                    cache,
                    shape,
                    params.tf, params.uwx, params.uhx, params.udx, params.ys,
                    params.zs,
                    params.zs, (double) gen_scale,
                    (double) params.draw_gen_scale,
                    0.0,
                    foff,
                    0.0,
                    params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                    2, params);

            RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...");
            tuc = new RxVector3(0, 0, minz);
            cache = new Shape3DCalculationCache();
            tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                    params.tf, pixelsize,
                    params.uwz, params.uhz, params.udz, tuc,
                    params.xs, params.ys, params.zs, m_SelectedTriangles, (byte) 1);
            rasterizeShapeOntoVoxelBuffer(params.cpus,
                    (double) minz,
                    (double) maxz,
                    (double) fminx, (double) fminy, (double) fminz,
                    (double) zstep, params.bi_xs, params.bi_ys, xy_paths,
                    new RxVector3(0, 0, 1),
                    cache,
                    shape,
                    params.tf, params.uwz, params.uhz, params.udz, params.xs,
                    params.ys, params.zs, (double) gen_scale,
                    (double) params.draw_gen_scale,
                    0.0,
                    foff,
                    0.0,
                    params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                    0, params);
            // scaledes and scaledesn are reset to 0 in prepareForGuideCalculation, so this reports
            // counts for this run only.
            RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);

            /*
             * Extraction only renderer
             */
            if (m_ExtractionInUse) {

                RxLogWriter.LOG.debug("rasterizing 3d extraction shape x-dir...");
                tuc = new RxVector3(0, miny, 0);
                cache = new Shape3DCalculationCache();
                // The byte 2, in place of 1, is passed with m_SelectedTriangles. Otherwise these
                // sweeps repeat the three above exactly.
                tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                        params.tf, pixelsize,
                        params.uwy, params.uhy, params.udy, tuc,
                        params.xs, params.zs, params.zs, m_SelectedTriangles, (byte) 2);
                // This writes into the same voxelii and voxelcc buffers as the first three sweeps.
                rasterizeShapeOntoVoxelBuffer(params.cpus,
                        (double) miny,
                        (double) maxy,
                        (double) fminx, (double) fminy, (double) fminz,
                        (double) ystep, params.bi_xs, params.bi_zs, xz_paths_extraction, new RxVector3(0, 1, 0),
                        cache,
                        shape,
                        params.tf, params.uwy, params.uhy, params.udy, params.xs,
                        params.zs, params.zs, (double) gen_scale,
                        (double) params.draw_gen_scale, (double) (minx < 0 ? -minx : 0),
                        foff,
                        (double) (minx < 0 ? -minx : 0),
                        params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                        1, params);
                RxLogWriter.LOG.debug("rasterizing 3d extraction shape y-dir...");
                tuc = new RxVector3(minx, 0, 0);
                cache = new Shape3DCalculationCache();
                tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                        params.tf, pixelsize,
                        params.uwx, params.uhx, params.udx, tuc,
                        params.ys, params.zs, params.zs, m_SelectedTriangles, (byte) 2);
                rasterizeShapeOntoVoxelBuffer(params.cpus,
                        (double) minx,
                        (double) maxx,
                        (double) fminx, (double) fminy, (double) fminz,
                        (double) xstep, params.bi_ys, params.bi_zs, yz_paths_extraction, new RxVector3(1, 0, 0),
                        cache,
                        shape,
                        params.tf, params.uwx, params.uhx, params.udx, params.ys,
                        params.zs, params.zs, (double) gen_scale,
                        (double) params.draw_gen_scale,
                        0.0,
                        foff,
                        0.0,
                        params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                        2, params);

                RxLogWriter.LOG.debug("rasterizing 3d extraction shape z-dir...");
                tuc = new RxVector3(0, 0, minz);
                cache = new Shape3DCalculationCache();
                tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape,
                        params.tf, pixelsize,
                        params.uwz, params.uhz, params.udz, tuc,
                        params.xs, params.ys, params.zs, m_SelectedTriangles, (byte) 2);
                rasterizeShapeOntoVoxelBuffer(params.cpus,
                        (double) minz,
                        (double) maxz,
                        (double) fminx, (double) fminy, (double) fminz,
                        (double) zstep, params.bi_xs, params.bi_ys, xy_paths_extraction,
                        new RxVector3(0, 0, 1),
                        cache,
                        shape,
                        params.tf, params.uwz, params.uhz, params.udz, params.xs,
                        params.ys, params.zs, (double) gen_scale,
                        (double) params.draw_gen_scale,
                        0.0,
                        foff,
                        0.0,
                        params.rad, params.gap_rad, params.voxelii, params.voxelcc,
                        0, params);
                RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);
            }
        }
    }

}
