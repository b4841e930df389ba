package torrotor.compare;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.geom.Point2D;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;

/**
 * Renderer to create a ray tracing view of a volume for comparison.
 *
 */
public class CompareVolumeRenderer extends JPanel {

    /** 3D canvas. **/
    Canvas3D m_Canvas;
    /** Panel for the ray tracing renderer. **/
    RendererPanelRT m_RendererPanelRT;
    /** Panel for the drawing and the play sliders. **/
    RayTracingPanel m_RayTracingPanel;
    /** Controller for the imaging. **/
    ImageController m_ImageController;

    /** The current image of the scan. **/
    CImage m_CImage;
    /** 3D Voxel Cube of scan data. **/
    VoxelCube m_VoxelCube;

    /** Lower bound for the lookup table. **/
    private int m_MinVal = 200;
    /** Upper bound for the lookup table. **/
    private int m_MaxVal = 2200;
    /** Gamma for the lookup table. **/
    private double m_Gamma = 0.5;
    /** Step width. **/
    private double m_Step = 1.0;

    /** Java3D universe of the canvas. **/
    private SimpleUniverse m_Universe = null;

    /** Import 3D volume dialog instance. **/
    private ImportCompareVolumeDialog m_Dlg;

    private String m_InstanceId;


    /**
     * Constructor.
     *
     * @param dlg Import 3D volume dialog instance.
     */
    public CompareVolumeRenderer(ImportCompareVolumeDialog dlg) {
        // Only the dialog is stored here. init must run before setCImage or destroy, because it
        // creates the voxel cube, panels and universe they use.
        m_Dlg = dlg;
    }


    static boolean m_Once = true;

    /**
     * Initialize the renderer elements.
     *
     * @param img3DModule Imge3D module using the renderer.
     * @param ic Controller for the imaging.
     * @param dlg Document import dialog object.
     * @param iid Id of the current instance.
     */
    public void init(Img3DModule img3DModule, ImageController ic, ImportCompareVolumeDialog dlg, String iid) {

        m_ImageController = ic;
        m_InstanceId = iid;
        m_VoxelCube = new VoxelCube();
        m_Dlg = dlg;

        // Display
        GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
        // Picks the Java 3D configuration best matching the template from the current screen
        // device's configurations.
        GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());
        m_Canvas = new Canvas3D(config);
        m_Universe = new SimpleUniverse(m_Canvas);

        // Rendering
        CubeRenderer cubeRenderer = new CubeRenderer(m_ImageController, 1, m_Canvas, m_Universe, false);
        m_RendererPanelRT = new RendererPanelRT(img3DModule, m_ImageController, null, cubeRenderer, false);
        m_RayTracingPanel = m_RendererPanelRT.getRayTracingPanel();

        m_RayTracingPanel.setLayout(new BorderLayout());

        m_RayTracingPanel.m_DoPreview = true;
        m_RayTracingPanel.m_Divisor = 2;
        m_RayTracingPanel.m_RendQual = 2;
        m_RayTracingPanel.m_UseJ3DRendering = true;
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_Smoothing = 1;
        m_RayTracingPanel.m_IsCephDialog = false;
        m_RayTracingPanel.m_BallMode = 1;
        m_RayTracingPanel.m_CreateBalls = false;
        m_RayTracingPanel.m_ImportVolumeDialog = m_Dlg;

        m_RayTracingPanel.setInstanceId(iid);

        m_RayTracingPanel.setRendMode(5);

        m_RayTracingPanel.repaint();
        m_RayTracingPanel.setVoxelTraceCount(28);
    }


    /**
     * Return the renderer panel.
     *
     * @return Renderer panel.
     */
    public RendererPanelRT getRendPanel() {
        return m_RendererPanelRT;
    }


    /**
     * Set the local CImage to the new image provided.
     *
     * @param cimage Image of scan.
     * @param scaling scaling to apply to image data
     * @param pm progress monitor
     */
    public void setCImage(CImage cimage, Double scaling, ProgressMonitor pm) {
        // Both branches hand the image to the voxel cube. Only a non-null scaling rescales the
        // data and advances the progress monitor to 50.
        if (scaling == null) {
            m_CImage = cimage;
            m_VoxelCube.setCImage(m_CImage);
        } else {
            m_CImage = cimage;
            m_VoxelCube.setCImage(m_CImage);
            m_VoxelCube.scaleData(scaling);
            if (pm != null) {
                pm.setNote("Smoothing data");
                pm.setProgress(50);
            }
        }

        Point2D[] pseudoPoints = {
                new Point2D.Double(0.0, 10.0),
                new Point2D.Double(0.2, 10.0),
                new Point2D.Double(0.5, 10.0),
                new Point2D.Double(0.9, 10.0)
        };
        Color[] pseudoColors = {
                new Color(255, 255, 255),
                new Color(255, 255, 255),
                new Color(255, 255, 255),
                new Color(180, 180, 255)
        };

        // 4096 entries cover every index 0 to 4095, the maximum passed to calcLut16 below.
        short[] lookupTable = new short[4096];

        final short[][] data = m_CImage.getRawImage().getData16();
        final int xs = m_CImage.getRawImage().getWidth();
        final int ys = m_CImage.getRawImage().getHeight();
        final int zs = m_CImage.getRawImage().getNumFrames();

        // Zero-initialised. The filter never writes the outermost frames, rows or columns, so
        // those voxels stay 0.
        final short[][] aves = new short[zs][xs * ys];

        int CPUcount = Runtime.getRuntime().availableProcessors();

        // 3x3x3 average filter, the frames are split among the available CPUs
        Thread[] threads = new Thread[CPUcount];
        for (int t = 0; t < CPUcount; t++) {
            // Each thread gets zs / CPUcount frames. The first starts at 1 and the last stops at
            // zs - 1 and takes the remainder, so z - 1 and z + 1 stay in range. For example, zs =
            // 100 with 8 CPUs gives [1,12), [12,24), ..., [84,99).
            final int divstart = t == 0 ? 1 : zs / CPUcount * t;
            final int divstop = t == CPUcount - 1 ? zs - 1 : zs / CPUcount * (t + 1);

            // The threads write disjoint frames of aves and only read data, so they share no
            // writable state.
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int z = divstart; z < divstop; z++) {
                        for (int y = 1; y < ys - 1; y++) {
                            final int yxs = y * xs;
                            final int yxspx = yxs + xs;
                            final int yxsmx = yxs - xs;
                            for (int x = 1; x < xs - 1; x++) {
                                int yxsx = yxs + x;
                                // The 27 neighbours are summed as int, so the short values cannot
                                // overflow, then divided by 27. Twenty-seven voxels of 1000 give
                                // 1000.
                                aves[z][yxsx] = (short) ((data[z][yxsx] + data[z][yxsx + 1] + data[z][yxspx + x] +
                                        data[z][yxsx - 1] + data[z][yxsmx + x] + data[z][yxsmx + x + 1] +
                                        data[z][yxspx + x - 1] + data[z][yxspx + x + 1] + data[z][yxsmx + x - 1] +
                                        data[z - 1][yxsx] + data[z - 1][yxsx + 1] + data[z - 1][yxspx + x] +
                                        data[z - 1][yxsx - 1] + data[z - 1][yxsmx + x] + data[z - 1][yxsmx + x + 1] +
                                        data[z - 1][yxspx + x - 1] + data[z - 1][yxspx + x + 1] + data[z - 1][yxsmx + x - 1] +
                                        data[z + 1][yxsx] + data[z + 1][yxsx + 1] + data[z + 1][yxspx + x] +
                                        data[z + 1][yxsx - 1] + data[z + 1][yxsmx + x] + data[z + 1][yxsmx + x + 1] +
                                        data[z + 1][yxspx + x - 1] + data[z + 1][yxspx + x + 1] + data[z + 1][yxsmx + x - 1]) / 27);
                            }
                        }
                    }
                }
            });

            threads[t].start();
        }
        // Every thread is joined before aves is handed to the ray tracing panel.
        for (int t = 0; t < CPUcount; t++) {
            try {
                threads[t].join();
            } catch (InterruptedException e) {
                // can't handle this
            }
        }

        RxLogWriter.LOG.debug("ImportCompareVolumeDialog:onOK:ave filter done");

        if (pm != null) {
            pm.setNote("Rendering data");
            pm.setProgress(80);
        }

        int initThreshold = 1500;
        // Physical extent is the voxel count times one pixel size used for all axes. For example,
        // 400 voxels at 0.2 mm gives 80 mm.
        m_RayTracingPanel.init(-1, aves, m_CImage.getRawImage().getWidth(), m_CImage.getRawImage().getHeight(),
                m_CImage.getRawImage().getNumFrames(),
                m_CImage.getRawImage().getWidth() * m_VoxelCube.getPixelSizeMM(),
                m_CImage.getRawImage().getHeight() * m_VoxelCube.getPixelSizeMM(),
                m_CImage.getRawImage().getNumFrames() * m_VoxelCube.getPixelSizeMM(),
                pseudoPoints, pseudoColors, initThreshold, false, true);

        // These bounds replace the field defaults before the lookup table is built.
        m_MinVal = 418;
        m_MaxVal = 2322;
        VoxelCube.calcLut16(lookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
        m_RayTracingPanel.m_LUT = lookupTable;

        // Only the left instance advances the dialog, so loading both volumes moves it on just
        // once.
        if (m_InstanceId.equals("Volume Import Left")) {
            // continue with the next step of the dialog
            m_Dlg.nextStep();
        }
    }


    /**
     * Get the current CImage.
     *
     * @return The c image.
     */
    public CImage getCImage() {
        return m_CImage;
    }


    /**
     * Requires init to have run, since m_Universe is null before it.
     */
    public void destroy() {
        m_RayTracingPanel = null;
        m_Universe.cleanup();
    }

}
