package torrotor.renderer;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.swing.JPanel;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.ui.FilterVolume;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

    private RayTracer m_RayTracer;
    private J3DPanelRT m_J3DPanel;
    private RayTracerData m_Data = null;
    public boolean m_IsCephDialog = false;
    public boolean m_IsSurgery = false;
    public int m_Smoothing = 0;
    public int m_LightMode = 0;
    public boolean m_NeedToDrawSurface = false;
    public boolean m_NeedToTrace = false;
    public boolean m_NeedToUpdateGeometry = true;
    public boolean m_DoDistanceBlur = false;
    private boolean m_ShowJava3D = true;
    public double m_FOV;
    public Vector4d m_COI;
    public Vector3d m_Up = new Vector3d(0.0, 1.0, 0.0);
    protected double m_CurPan;
    protected double m_CurTilt;
    protected double m_LightPan;
    protected double m_LightTilt;
    public int m_CephTransparency = 128;
    protected int m_BufImgWidth;
    protected int m_BufImgHeight;
    private int m_CPUcount = 1;
    private boolean m_ShowTransparent = true;
    public static ExecutorService m_ThreadPool;
    boolean m_AutoLevels = false;

    /**
     * Switches the active volume between the unfiltered data and a 3x3x3 filtered copy. Does
     * nothing when no volume is loaded.
     */
    public void setSmoothing(final boolean smooth, boolean dorepaint) {
        if (m_Data == null || m_Data.m_Data == null) {
            return;
        }
        if (smooth) {
            if (m_Data.m_SmoothedData == null) {
                long t1 = System.nanoTime();
                RxLogWriter.LOG.debug(
                        "RayTracingPanel:setSmoothing:calculating smoothed volume");
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // The result is cached in m_SmoothedData and reused on later calls until that
                // field is cleared.
                m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];

                int[] weigths = {1, 2, 1, 2, 4, 2, 1, 2, 1,
                                 2, 4, 2, 4, 8, 4, 2, 4, 2,
                                 1, 2, 1, 2, 4, 2, 1, 2, 1};
                Thread[] threads = new Thread[m_CPUcount];
                final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
                for (int t = 0; t < m_CPUcount; t++) {
                    // Slabs leave a one-voxel border in z, so z-1 and z+1 stay in range. The x and
                    // y loops below do the same, and border voxels stay 0 in the new array.
                    final int startz = (t == 0) ? 1 : t * zstep;
                    final int stopz = (t == m_CPUcount - 1) ? m_Data.m_VoxelsZ - 1 : (t + 1) * zstep;
                    threads[t] = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            short[][] data = m_Data.m_Data;
                            short[][] aves = m_Data.m_SmoothedData;
                            int ys = m_Data.m_VoxelsY;
                            int xs = m_Data.m_VoxelsX;
                            int z, y, x, yxs, yxsx, yxspx, yxsmx;
                            for (z = startz; z < stopz; z++) {
                                for (y = 1; y < ys - 1; y++) {

                                    yxs = y * xs;
                                    yxspx = yxs + xs;
                                    yxsmx = yxs - xs;
                                    for (x = 1; x < xs - 1; x++) {

                                        yxsx = yxs + x;

                                        // When filter offsets exist, the stored volume is the raw
                                        // data minus those offsets instead of the weighted
                                        // average.
                                        if (FilterVolume.offsets != null) {
                                            aves[z][yxsx] = (short) (data[z][yxsx] - FilterVolume.offsets[z][yxsx]);
                                        } else {
                                            // weighted 3x3x3 average, weights sum to 64
                                            aves[z][yxsx] =
                                                    (short) ((8 * data[z][yxsx]
                                                              + 4 * data[z][yxsx + 1]
                                                              + 4 * data[z][yxspx + x]
                                                              + 4 * data[z][yxsx - 1]
                                                              + 4 * data[z][yxsmx + x]
                                                              + 4 * data[z - 1][yxsx]
                                                              + 4 * data[z + 1][yxsx]
                                                              + 2 * data[z][yxspx + x - 1]
                                                              + 2 * data[z][yxspx + x + 1]
                                                              + 2 * data[z][yxsmx + x - 1]
                                                              + 2 * data[z][yxsmx + x + 1]
                                                              + 2 * data[z + 1][yxsx + 1]
                                                              + 2 * data[z + 1][yxspx + x]
                                                              + 2 * data[z + 1][yxsx - 1]
                                                              + 2 * data[z + 1][yxsmx + x]
                                                              + 2 * data[z - 1][yxsx + 1]
                                                              + 2 * data[z - 1][yxspx + x]
                                                              + 2 * data[z - 1][yxsx - 1]
                                                              + 2 * data[z - 1][yxsmx + x]
                                                              + data[z - 1][yxsmx + x + 1]
                                                              + data[z - 1][yxspx + x - 1]
                                                              + data[z - 1][yxspx + x + 1]
                                                              + data[z - 1][yxsmx + x - 1]
                                                              + data[z + 1][yxsmx + x + 1]
                                                              + data[z + 1][yxspx + x - 1]
                                                              + data[z + 1][yxspx + x + 1]
                                                              + data[z + 1][yxsmx + x - 1]) / 64);
                                        }
                                    }
                                }
                            }
                        }// end run
                    });// end runnable
                    threads[t].start();
                } // end for t
                for (int t = 0; t < m_CPUcount; t++) {
                    try {
                        threads[t].join();
                    } catch (InterruptedException e) {
                        ;
                    }
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                RxLogWriter.LOG.debug(
                        "RayTracingPanel:setSmoothing:calculating smoothed volume:done:"
                        + (float) ((System.nanoTime() - t1) / 1000000.0));

                // m_OrigData is saved only when the filtered volume is first built, so toggling
                // off can always restore the unfiltered data.
                m_Data.m_OrigData = m_Data.m_Data;

            } // end if
            m_Smoothing = 1;
            m_Data.m_Data = m_Data.m_SmoothedData;
            // Clearing the flag forces markThreshold to recompute against the newly selected
            // volume.
            m_Data.m_ThresholdMarked = false;
            m_Data.markThreshold();
        } else {
            m_Smoothing = 0;
            if (m_Data.m_OrigData != null) {
                m_Data.m_Data = m_Data.m_OrigData;
                m_Data.m_ThresholdMarked = false;
                m_Data.markThreshold();
            }
        }

        // Any change of data source invalidates both the drawn surface and the traced image.
        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        if (dorepaint) {
            repaint();
        }
    }

    /**
     * Switches the active volume between the unfiltered data and a sharpened copy. It uses the
     * same cache and restore fields as setSmoothing.
     */
    public void setSharpening(final boolean sharpen, boolean dorepaint) {
        if (m_Data == null || m_Data.m_Data == null) {
            return;
        }
        if (sharpen) {
            if (m_Data.m_SmoothedData == null) {
                m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];
                Thread[] threads = new Thread[m_CPUcount];
                final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
                for (int t = 0; t < m_CPUcount; t++) {
                    // The 5x5x5 neighbourhood needs a two-voxel border on every axis, so edge
                    // voxels stay 0.
                    final int startz = (t == 0) ? 2 : t * zstep;
                    final int stopz = (t == m_CPUcount - 1) ? m_Data.m_VoxelsZ - 2 : (t + 1) * zstep;
                    threads[t] = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            short[][] data = m_Data.m_Data;
                            short[][] aves = m_Data.m_SmoothedData;
                            int ys = m_Data.m_VoxelsY;
                            int xs = m_Data.m_VoxelsX;
                            int z, y, x, yxs, yxsx, yxspx, yxsmx;
                            int yxspxpx, yxsmxmx;
                            short avev2;
                            for (z = startz; z < stopz; z++) {
                                for (y = 2; y < ys - 2; y++) {

                                    yxs = y * xs;
                                    yxspx = yxs + xs;
                                    yxsmx = yxs - xs;
                                    yxspxpx = yxs + xs + xs;
                                    yxsmxmx = yxs - xs - xs;
                                    for (x = 2; x < xs - 2; x++) {

                                        yxsx = yxs + x;
                                        // neighbourhood average, used below as an unsharp mask
                                        avev2 = (short) ((data[z][yxsx]
                                                          + data[z][yxsx + 1]
                                                          + data[z][yxspx + x]
                                                          + data[z][yxsx - 1]
                                                          + data[z][yxsmx + x]
                                                          + data[z - 1][yxsx]
                                                          + data[z + 1][yxsx]
                                                          + data[z][yxspx + x - 1]
                                                          + data[z][yxspx + x + 1]
                                                          + data[z][yxsmx + x - 1]
                                                          + data[z][yxsmx + x + 1]
                                                          + data[z + 1][yxsx + 1]
                                                          + data[z + 1][yxspx + x]
                                                          + data[z + 1][yxsx - 1]
                                                          + data[z + 1][yxsmx + x]
                                                          + data[z - 1][yxsx + 1]
                                                          + data[z - 1][yxspx + x]
                                                          + data[z - 1][yxsx - 1]
                                                          + data[z - 1][yxsmx + x]
                                                          + data[z - 1][yxsmx + x + 1]
                                                          + data[z - 1][yxspx + x - 1]
                                                          + data[z - 1][yxspx + x + 1]
                                                          + data[z - 1][yxsmx + x - 1]
                                                          + data[z + 1][yxsmx + x + 1]
                                                          + data[z + 1][yxspx + x - 1]
                                                          + data[z + 1][yxspx + x + 1]
                                                          + data[z + 1][yxsmx + x - 1]
                                                          + data[z - 1][yxsmx + x + 2]
                                                          + data[z - 1][yxspx + x - 2]
                                                          + data[z - 1][yxspx + x + 2]
                                                          + data[z - 1][yxsmx + x - 2]
                                                          + data[z + 1][yxsmx + x + 2]
                                                          + data[z + 1][yxspx + x - 2]
                                                          + data[z + 1][yxspx + x + 2]
                                                          + data[z + 1][yxsmx + x - 2]
                                                          + data[z - 2][yxsmx + x + 1]
                                                          + data[z - 2][yxspx + x - 1]
                                                          + data[z - 2][yxspx + x + 1]
                                                          + data[z - 2][yxsmx + x - 1]
                                                          + data[z + 2][yxsmx + x + 1]
                                                          + data[z + 2][yxspx + x - 1]
                                                          + data[z + 2][yxspx + x + 1]
                                                          + data[z + 2][yxsmx + x - 1]
                                                          + data[z - 2][yxsmx + x + 2]
                                                          + data[z - 2][yxspx + x - 2]
                                                          + data[z - 2][yxspx + x + 2]
                                                          + data[z - 2][yxsmx + x - 2]
                                                          + data[z + 2][yxsmx + x + 2]
                                                          + data[z + 2][yxspx + x - 2]
                                                          + data[z + 2][yxspx + x + 2]
                                                          + data[z + 2][yxsmx + x - 2]
                                                          + data[z - 1][yxsmxmx + x + 2]
                                                          + data[z - 1][yxspxpx + x - 2]
                                                          + data[z - 1][yxspxpx + x + 2]
                                                          + data[z - 1][yxsmxmx + x - 2]
                                                          + data[z + 1][yxsmxmx + x + 2]
                                                          + data[z + 1][yxspxpx + x - 2]
                                                          + data[z + 1][yxspxpx + x + 2]
                                                          + data[z + 1][yxsmxmx + x - 2]
                                                          + data[z - 2][yxsmxmx + x + 1]
                                                          + data[z - 2][yxspxpx + x - 1]
                                                          + data[z - 2][yxspxpx + x + 1]
                                                          + data[z - 2][yxsmxmx + x - 1]
                                                          + data[z + 2][yxsmxmx + x + 1]
                                                          + data[z + 2][yxspxpx + x - 1]
                                                          + data[z + 2][yxspxpx + x + 1]
                                                          + data[z + 2][yxsmxmx + x - 1]
                                                          + data[z - 2][yxsmxmx + x + 2]
                                                          + data[z - 2][yxspxpx + x - 2]
                                                          + data[z - 2][yxspxpx + x + 2]
                                                          + data[z - 2][yxsmxmx + x - 2]
                                                          + data[z + 2][yxsmxmx + x + 2]
                                                          + data[z + 2][yxspxpx + x - 2]
                                                          + data[z + 2][yxspxpx + x + 2]
                                                          + data[z + 2][yxsmxmx + x - 2]) / 75);
                                        // Unsharp mask: twice the voxel minus its neighbourhood
                                        // mean. For example, a voxel of 1000 with a mean of 900
                                        // becomes 1100.
                                        int sharpened =
                                                (data[z][yxsx]
                                                 + (data[z][yxsx] - avev2));

                                        // Only negative results are clamped; the upper end is not
                                        // limited here.
                                        if (sharpened < 0) {
                                            sharpened = 0;
                                        }

                                        aves[z][yxsx] = (short) sharpened;
                                    }
                                }
                            }
                        }// end run
                    });// end runnable
                    threads[t].start();
                } // end for t
                for (int t = 0; t < m_CPUcount; t++) {
                    try {
                        threads[t].join();
                    } catch (InterruptedException e) {
                        ;
                    }
                }


                m_Data.m_OrigData = m_Data.m_Data;

            } // end if
            m_Smoothing = 1;
            m_Data.m_Data = m_Data.m_SmoothedData;
            m_Data.m_ThresholdMarked = false;
            m_Data.markThreshold();
        } else {
            m_Smoothing = 0;
            if (m_Data.m_OrigData != null) {
                m_Data.m_Data = m_Data.m_OrigData;
                m_Data.m_ThresholdMarked = false;
                m_Data.markThreshold();
            }
        }

        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        if (dorepaint) {
            repaint();
        }
    }

    public void setDistanceBlur(boolean set) {
        m_DoDistanceBlur = set;
        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        repaint();
    }

    public void setAutoLevels(boolean set) {
        m_AutoLevels = set;
        m_NeedToDrawSurface = true;
        m_NeedToTrace = true;
        repaint();
    }

    public void computeCameraParameters(Vector3d ray) {
        // dir is the viewing direction from eye to centre of interest, and ray is one boundary
        // ray.
        Vector3d dir = new Vector3d(m_COI.x - m_Data.m_EYE.x, m_COI.y - m_Data.m_EYE.y, m_COI.z - m_Data.m_EYE.z);
        double ang = dir.angle(ray);
        // dir becomes ray x dir, which is perpendicular to both. Its components are then rotated
        // into m_Up as (y, z, x).
        dir.cross(ray, dir);
        m_Up.x = dir.y;
        m_Up.y = dir.z;
        m_Up.z = dir.x;
        // The angle between the centre and the boundary ray is half the view, hence the doubling.
        // For example, an angle of pi/6 gives a FOV of 60 degrees.
        m_FOV = ang * (180.0 / Math.PI) * 2.0;
    }

    public void setLightMode(boolean scroll) {
        // The light is placed opposite the current camera pan, at the same tilt.
        m_LightPan = m_CurPan + Math.PI;
        m_LightTilt = m_CurTilt;
        // While scrolling, mode 2 is used and tracing is switched off. Tracing is requested again
        // when scrolling ends.
        m_LightMode = scroll ? 2 : 0;
        m_NeedToTrace = !scroll;
    }

    /**
     * Returns true for NaN and for both infinities.
     */
    private boolean isNotANumber(double n) {
        if (Double.isNaN(n)) {
            return true;
        }
        if (Double.isInfinite(n)) {
            return true;
        }
        return false;
    }

    public void updateVolumeTransparency(float transparency) {
        RxLogWriter.LOG.error("RayTracingPanel:updateVolumeTransparency(): " + transparency);
    }

    /**
     * Rebuilds or refreshes the Java 3D mask from the ray tracer's triangle arrays. Returns the
     * count from updateMask, or 0 when nothing was done.
     */
    private int updateGeometry() {
        if (m_NeedToUpdateGeometry && m_J3DPanel != null) {
            int quads = m_RayTracer.updateMask(m_BufImgWidth - 1, m_BufImgHeight - 1);
            // When updateMask produces nothing, the existing mask shape is left untouched.
            if (quads == 0) {
                return 0;
            }
            if (m_J3DPanel != null) {

                Shape3D mask_shape = m_J3DPanel.getMaskShape();


                if (mask_shape == null) {
                    m_J3DPanel.createDrawMask(!m_IsSurgery);
                    mask_shape = m_J3DPanel.getMaskShape();
                } else {
                    // Geometry is BY_REFERENCE, so an array of the same length can be kept.
                    // Calling updateData, even with an empty updater, tells Java 3D the referenced
                    // coordinate and colour arrays have changed.
                    if (m_RayTracer.m_TriangleCoords.length == m_RayTracer.m_PrevCoordArraySize) {
                        TriangleArray ga = (TriangleArray) mask_shape.getGeometry();
                        if (ga != null) {
                            ga.updateData(new GeometryUpdater() {

                                @Override
                                public void updateData(Geometry geometry) {

                                }
                            });

                            return quads;
                        }
                    }
                }
                // A size change needs a new TriangleArray, because the vertex count (quads * 3) is
                // fixed when the array is built. The new array references the ray tracer's arrays
                // rather than copying them.
                TriangleArray tr = new TriangleArray(quads * 3,
                        GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);
                tr.setCapability(19);
                tr.setCapability(20);
                tr.setCoordRefFloat(m_RayTracer.m_TriangleCoords);
                tr.setColorRefFloat(m_RayTracer.m_TriangleColors);
                mask_shape.setGeometry(tr);
                // Records the length so the next call can tell whether the existing geometry can
                // be reused.
                m_RayTracer.m_PrevCoordArraySize = m_RayTracer.m_TriangleCoords.length;
            }
            return quads;

        }
        return 0;
    } // end updateGeometry

    /**
     * Adjusts pixel alpha in place, based on whether the ray tracer hit anything behind each pixel
     * and on the ceph dialog setting.
     */
    public void setTransparency2(BufferedImage image, double imagew, double imageh, double image2w, double image2h) {
        final WritableRaster raster = image.getRaster();
        final double scalex = image2w / imagew;
        final double scaley = image2h / imageh;
        final int w = (int) imagew;
        final int w2 = (int) image2w;

        boolean is_int_buffer = false;
        if (raster.getDataBuffer() instanceof DataBufferInt) {
            is_int_buffer = true;
        }

        int[] sibuffer = null;
        byte[] sbuffer = null;
        IntBuffer sibuf;
        {


            if (is_int_buffer) {
                DataBufferInt dbi = (DataBufferInt) (raster.getDataBuffer());
                sibuffer = dbi.getData();
                sibuf = IntBuffer.wrap(sibuffer);
            } else {
                DataBufferByte dbi = (DataBufferByte) (raster.getDataBuffer());
                sbuffer = dbi.getData();

                ByteBuffer buf = ByteBuffer.wrap(sbuffer, 0, sbuffer.length);
                sibuf = buf.asIntBuffer();

            }
        }
        // Final copies are needed so the worker runnables can capture them. Exactly one of ibuffer
        // and buffer is non-null, depending on the raster type.
        final IntBuffer ibuf = sibuf;
        final int[] ibuffer = sibuffer;
        final byte[] buffer = sbuffer;


        // The pool is static, so every panel shares it. Its size is fixed by the m_CPUcount of the
        // first panel that creates it.
        if (m_ThreadPool == null) {
            m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
        }
        Future[] myFutures = new Future[m_CPUcount];
        for (int t = 0; t < m_CPUcount; t++) {
            // Rows are split evenly across tasks, and the last task also takes the remainder. For
            // example, 1001 rows on 4 tasks gives 250, 250, 250 and 251.
            final int ystep = (int) imageh / m_CPUcount;
            final int starty = t * ystep;
            final int stopy = (t == m_CPUcount - 1) ? (int) imageh : (t + 1) * ystep;


            Runnable exec = new Runnable() {

                @Override
                public void run() {
                    int doff, offset1, offset14, byteint, i2w2;
                    for (int i = starty; i < stopy; i++) {
                        // The image and the depth buffer can differ in size, so each image pixel
                        // is scaled to a depth-buffer index. For example, an 800-wide image over a
                        // 400-wide buffer gives scalex 0.5, so pixel 301 reads depth entry 150.
                        i2w2 = ((int) (scaley * i)) * w2;
                        for (int j = 0; j < w; j++) {
                            offset1 = i * w + j;
                            offset14 = offset1 * 4;

                            byteint = ibuf.get(offset1);


                            // Black pixels (RGB all zero) become fully transparent. Any other
                            // pixel keeps its colour and only has its alpha reduced.
                            if ((byteint & 16777215) != 0) {
                                boolean hit = false;
                                doff = i2w2 + (int) (scalex * j);
                                // A non-negative depth means the ray hit something at this pixel,
                                // either in the main depth buffer or, when present, the second
                                // one.
                                if (m_RayTracer.m_DepthBuffer[doff] >= 0) {
                                    hit = true;
                                } else {
                                    if (m_RayTracer.m_DepthBuffer2 != null) {
                                        if (m_RayTracer.m_DepthBuffer2[doff] >= 0) {
                                            hit = true;
                                        }
                                    }
                                }

                                if (ibuffer != null) {
                                    if (hit && m_ShowTransparent && !m_IsCephDialog) {
                                        // Keeping only the top two alpha bits caps opacity, so a
                                        // hit pixel with alpha 255 ends up at 192.
                                        ibuffer[offset1] &= 0xC0FFFFFF;
                                    } else {
                                        if (m_IsCephDialog) {
                                            // Only the alpha byte is masked with
                                            // m_CephTransparency. With the default 128, alpha 255
                                            // becomes 128.
                                            int tr = ((m_CephTransparency & 255) << 24) | 16777215;
                                            ibuffer[offset1] &= tr;
                                        } else {
                                            ibuffer[offset1] &= 0xFFFFFFFF;
                                        }
                                    }
                                } else {
                                    if (hit && m_ShowTransparent && !m_IsCephDialog) {
                                        // asIntBuffer reads big-endian, so the byte at offset14 is
                                        // the high byte of the int tested above. This assumes
                                        // 4-byte pixels with alpha stored first.
                                        buffer[offset14] &= 0xC0;
                                    } else {
                                        if (m_IsCephDialog) {
                                            int tr = ((m_CephTransparency & 255));
                                            buffer[offset14] &= tr;
                                        } else {
                                            buffer[offset14] &= 0xFF;
                                        }
                                    }
                                }
                            } else {
                                if (ibuffer != null) {
                                    ibuffer[offset1] = ibuffer[offset1] & 16777215;
                                } else {
                                    buffer[offset14] = 0;
                                }
                            }
                        }
                    }


                }
            };

            myFutures[t] = m_ThreadPool.submit(exec);
        }
        // Blocks until every row band is done, so the image is fully updated when this returns.
        for (int t = 0; t < m_CPUcount; t++) {
            try {
                myFutures[t].get();
            } catch (Exception e1) {
                ;
            }
        }
    }

    /**
     * Sets alpha for every pixel with non-zero RGB and clears it for black pixels. transparency is
     * used as an alpha byte, 0 to 255. Rasters backed by other buffer types are left unchanged.
     */
    public void setTransparency(BufferedImage image, int transparency) {
        WritableRaster raster = image.getRaster();

        if (raster.getDataBuffer() instanceof DataBufferInt) {
            int transparency_mask = (transparency << 24) | 16777215;
            DataBufferInt dbi = (DataBufferInt) (raster.getDataBuffer());
            int[] buffer = dbi.getData();
            for (int i = 0; i < buffer.length; i++) {
                if ((buffer[i] & 16777215) != 0) {
                    buffer[i] &= transparency_mask;
                } else {
                    buffer[i] &= 16777215;
                }
            }

        }

        if (raster.getDataBuffer() instanceof DataBufferByte) {
            DataBufferByte dbi = (DataBufferByte) (raster.getDataBuffer());
            byte[] buffer = dbi.getData();
            ByteBuffer buf = ByteBuffer.wrap(buffer, 0, buffer.length);
            IntBuffer ibuf = buf.asIntBuffer();
            int byteint;

            // Each step covers one 4-byte pixel; the int read matches the bytes at i to i+3.
            for (int i = 0; i < buffer.length; i += 4) {
                byteint = ibuf.get();
                if ((byteint & 16777215) != 0) {
                    // Only the leading alpha byte is masked.
                    buffer[i] &= transparency;
                } else {
                    buffer[i] = 0;
                }
            }
        }
    } // end setTransparency

    private void waitThreadsToFinish() {

    }

    int catcher = 0;
    public int m_ForcedWidth;
    public int m_ForcedHeight;

    public void setThreshold2(int thresh) {
        if (m_Data != null) {
            // Zero only stores the value. Negative values are ignored.
            if (thresh == 0) {
                m_Data.m_Threshold2 = thresh;
            }

            if (thresh > 0) {
                m_Data.m_Threshold2 = thresh;
                // A positive threshold needs the soft-tissue buffers, so they are allocated here.
                m_RayTracer.allocateSoftTissueBuffers();
            }
        }
    }


    private LineArray getVOIShapeGeometry() {
        return m_Data.getVOIShapeGeometry();

    }

    public void setShowJava3D(boolean value) {
        m_ShowJava3D = value;
    }

    public boolean showAnnotationOverlay() {
        return (m_ShowJava3D);
    }

    boolean m_HadChildrenLastTime = false;
    int paint_count = 0;
    int repaint_count = 0;

    /**
     * Counts repaint requests in addition to the normal repaint.
     */
    @Override
    public void repaint() {
        super.repaint();
        repaint_count++;
    }

    boolean waitUntilCutIsReady_ = false;
    /**
     * Volatile because it is read and written from different threads.
     */
    public volatile boolean waitUntilCephIsReady = false;
}
