/*
 * An abstract Swing panel that serves as the base for 3D volume rendering views. Subclasses supply
 * the renderer, display switches, thresholds, overlays and planes through the abstract methods,
 * and this class loads a volume into the renderer on a background thread. setImageToRenderer takes
 * a texture quality from local settings, derives a renderer factor from the larger of width and
 * height, and records the volume size. It then starts a thread that calls setImage and
 * updateImage, and finally schedules slider, image and view updates on the event thread.
 * setGenerationState switches among three exclusive generation flags chosen by a one-letter UI
 * key.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.module.Img3DViewerModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Overlay;

public abstract class AbstractRenderingPanel extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, AnnotationChangeListener,
        ImageChangeListener, ModelChangeListener
{
    /**
     * Read through getIsMaximized; only subclasses write it, through the abstract setIsMaximized.
     */
    protected boolean m_IsMaximized;

    // Generation Handling
    protected boolean m_GenerationState = true;
    /**
     * After setGenerationState receives a recognised key, exactly one of the three generation
     * flags is true; before any call, only m_GenerationState is set.
     */
    protected boolean m_GenerationStatePan = false;
    protected boolean m_GenerationStateTMJ = false;

    protected boolean m_SliceGenerationNeeded = true;
    protected boolean m_SlicePanGenerationNeeded = true;
    protected boolean m_SliceTMJGenerationNeeded = true;
    protected boolean m_ModelGenerationNeeded = true;
    protected boolean m_AnnoGenerationNeeded = true;
    protected boolean m_RegionGenerationNeeded = false;

    // Reference to Modules
    protected Img3DModule m_3DModule;

    public static final int TEXTURE_RENDERING = 0;
    public static final int RAYTRACE_RENDERING = 1;

    public boolean getIsMaximized()
    {
        return m_IsMaximized;
    }

    /**
     * The module may be null: setImageToRenderer then skips reading local settings and falls back
     * to texture quality 1.
     */
    public AbstractRenderingPanel(final Img3DModule module, final ImageController imageController)
    {
        super();

        m_3DModule = module;
        m_ImageController = imageController;
    }

    /**
     * Assigned in the constructor even though it is declared below it.
     */
    protected ImageController m_ImageController;

    public abstract CubeRenderer getCubeRenderer();

    public abstract int getRenderingType();

    public abstract void addMaximizeButton(final Action maximizeAction, final Action restoreAction);

    public abstract void removeMaximizeButton(final Action maximizeAction, final Action restoreAction);

    public abstract void addQuickshotButton(final Action quickshotAction);

    public abstract void onQuickshot(boolean sh);

    public abstract void onShowVBox(final boolean show);

    public abstract void onShowPerspective(final boolean show);

    public abstract void onShowSoftTissue(boolean show, int softness);

    public abstract void onShowMeasurements(final boolean show);

    public abstract void setShowMeasInRenderer(final boolean show);

    public abstract void onShowNerves(final boolean show);

    public abstract void onShowImplants(final boolean show);

    public abstract void onShowIOScans(final boolean show);

    public abstract boolean getShowOverlayList();

    public abstract void setShowOverlayList(final boolean show);

    public abstract boolean getShowOverlays();

    public abstract void setShowOverlays(final boolean show);

    public abstract boolean addOverlay(final Overlay overlay, final boolean update);

    public abstract boolean updateOverlay(final Overlay overlay, final boolean update);

    public abstract boolean deleteOverlay(final Overlay overlay, final boolean update);

    public abstract boolean updateOverlaySwitches(final Overlay overlay, final boolean showOverlay, final boolean showList);

    public abstract void onCreateOverlay();

    public abstract void changeView(final boolean fromFace, final boolean fromBottom, final boolean rotate);

    public abstract void updateContrastAndBrightness(final int pxMin, final int pxMax);

    public abstract void updateSoftness(final int softness);

    public abstract void updateViewOperations();

    public abstract void resetImage();

    public abstract void setIsMaximized(final boolean b);

    public abstract void setCanvasSize(final Dimension d);

    public abstract void updatePlanes();

    public abstract void resetRenderer();

    public abstract void setThreshold(final int th, final boolean resetValue);

    public abstract void setThreshold2(final int th2);

    public abstract int getThreshold2();

    public abstract void updateThreshold(final int th, final boolean resetValue);

    public abstract int getThreshold();

    public abstract void setTransparency(final double t, final boolean resetValue);

    public abstract double getTransparency();

    public abstract void updateSwitches();

    public abstract void updateImage();

    public abstract void setLookupTable(final short values[]);

    public abstract void setLookupTable(final int values[]);

    public abstract void setColorLookupTable(final int[] colorLookupTable);

    /**
     * Paints the ruler of the rendering at the given scale inside the margin.
     */
    public abstract void paintScale(java.awt.Graphics2D g, double scale, int margin, boolean print);

    public abstract boolean getShowVBox();

    public abstract boolean getShowPerspective();

    public abstract boolean getShowMeasurements();

    public abstract boolean getShowX();

    public abstract boolean getShowZ();

    public abstract boolean getShowY();

    public abstract boolean getShowSagittal();

    public abstract boolean getShowAxial();

    public abstract boolean getShowPanoramic();

    public abstract boolean getShowCrossSection();

    public abstract boolean getShowTMJAxial();

    public abstract boolean getShowRightPA();

    public abstract boolean getShowLeftPA();

    public abstract boolean getShowRightCross();

    public abstract boolean getShowLeftCross();

    public abstract boolean getShowPseudo();

    public abstract boolean getLightDirection();

    public abstract void onShowXPlane(final boolean show);

    public abstract void onShowZPlane(final boolean show);

    public abstract void onShowYPlane(final boolean show);

    public abstract void onShowSagittalPlane(final boolean show);

    public abstract void onShowAxialPlane(final boolean show);

    public abstract void onShowPanoramicPlane(final boolean show);

    public abstract void onShowCrossSecPlane(final boolean show);

    public abstract void onShowTMJAxialPlane(final boolean show);

    public abstract void onShowRightPAPlane(final boolean show);

    public abstract void onShowLeftPAPlane(final boolean show);

    public abstract void onShowRightCrossPlane(final boolean show);

    public abstract void onShowLeftCrossPlane(final boolean show);

    public abstract void setShowPseudo(final boolean show);

    public abstract void setSmoothing(final boolean sm);

    public abstract boolean getSmoothing();

    public abstract void setLightDirection(final boolean dir);

    public abstract int[] getResultHistogram();

    public abstract void setRendOptions();

    public abstract boolean isBusy();

    public abstract void setImage(final RawImage raw, final int factor, final int texture_quality);

    public abstract void setImageParametersToRenderer();

    public abstract void setMode(final int mode);

    public abstract int getMode();

    public abstract void setRendBrightness(final int b);

    public abstract int getRendBrightness();

    public abstract void setRendContrast(final int c);

    public abstract int getRendContrast();

    public abstract void setRendGamma(final double g);

    public abstract double getRendGamma();

    public abstract void addImage(final RawImage _raw, final int _pixelFactor, final int _textureQuality, final double _intensity, final int index);

    public abstract void setIsCompare(final boolean bool);

    /**
     * A no-op by default, so subclasses that need image change events must override it.
     */
    @Override
    public void imageChangePerformed(final ImageChangeEvent changeEvent)
    {
        return;
    }

    /**
     * Holds the current load job. The job nulls both fields as its last step, so a non-null, alive
     * thread means a load is still in progress and a new setImageToRenderer call returns without
     * loading.
     */
    protected Runnable m_RendererRunnable = null;
    protected Thread m_RendererRunnableThread = null;
    /**
     * Quality level 0, 1 or 2 taken from local settings; level 2 is lowered to 1 when width or
     * height exceeds 512.
     */
    protected int m_TextureQuality = 1;

    /**
     * Computed in setImageToRenderer from the quality and the larger image side: 1 to 5 for
     * quality 0, 1 to 4 for quality 1, and 1 for any other value.
     */
    protected int m_RendererFactor;

    /**
     * Width, height and frame count of the last image passed to setImageToRenderer.
     */
    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;

    /**
     * Volatile because the renderer thread writes it while other threads may read it; it is true
     * from the start of setImageToRenderer until setImage finishes, the load fails, or the call
     * returns early.
     */
    public volatile boolean m_InSetImageToRenderer;

    // Image Handling
    protected RawImage m_CropRawImage = null;
    protected boolean m_Left = true;
    protected boolean m_Up = true;
    protected boolean m_Front = true;
    protected double m_PixelSize = 1;

    protected int m_CropOriginX = 0;
    protected int m_CropOriginY = 0;
    protected int m_CropOriginZ = 0;

    protected int m_CropX = 0;
    protected int m_CropY = 0;
    protected int m_CropZ = 0;

    /**
     * A value of -1 marks a crop bound as unset; resetCropMinMax restores all six bounds to it.
     */
    protected int m_CropMinX = -1;
    protected int m_CropMinY = -1;
    protected int m_CropMinZ = -1;

    protected int m_CropMaxX = -1;
    protected int m_CropMaxY = -1;
    protected int m_CropMaxZ = -1;

    // Annotation handling
    protected Hashtable<String, Hashtable<CView3d, CAnnotation>> m_Annotations = new Hashtable<String, Hashtable<CView3d, CAnnotation>>();
    protected boolean m_ShowOverlays = false;

    /**
     * Always resets the crop bounds before the new image is set.
     */
    public void setImageToRenderer(final RawImage raw)
    {
        setImageToRenderer(raw, true);
    }

    /**
     * raw must be non-null because its size is read at once. The call returns after starting the
     * thread, so the image reaches the renderer asynchronously.
     */
    public void setImageToRenderer(final RawImage raw, final boolean resetCrop)
    {
        // the value of raw must be preserved: frozenRaw is used inside the renderer runnable
        m_InSetImageToRenderer = true;
        final RawImage frozenRaw = raw;
        final int width = frozenRaw.getWidth();
        final int height = frozenRaw.getHeight();
        // Only width and height count towards the size; the frame count does not. For example, a
        // 640 x 480 image gives 640.
        final double maxWH = Math.max(width, height);
        int new_quality = 1;
        int numPreset = 2;

        // With a module present, the quality comes from local setting 13, and the preset number
        // from setting 63 (default 2) becomes the global default preset.
        if (m_3DModule != null)
        {
            new_quality = CLocalSettings.getIntVal(13);
            numPreset = CLocalSettings.getIntVal(63, 2);
            RendOptions.m_DefaultPreset = numPreset;

            final Vector<RendPreset> allPresets = RendOptions.readPresets(this.m_3DModule.m_App);
            if (numPreset < allPresets.size())
            {
            }
        }
        else if ((m_3DModule == null) || (m_3DModule instanceof Img3DViewerModule))
        {
            // Reached only when there is no module, so quality 1 is used without reading any
            // settings.
            new_quality = 1;
        }

        // For example, a 600-pixel-wide volume requested at quality 2 falls back to quality 1 and
        // then gets factor 3 below.
        if ((maxWH > 512) && (new_quality == 2))
        {
            RxLogWriter.LOG.debug("High quality not supported for volumes of size over 512 in texture rendering!");
            new_quality = 1;
        }

        m_TextureQuality = new_quality;
        // Factor 1 is kept for any quality value other than 0, 1 or 2.
        m_RendererFactor = 1;
        // Because of the fallback above, this branch runs only when the larger side is at most
        // 512, so its factor stays 1.
        if (new_quality == 2)
        {
            m_RendererFactor = 1;
            if (maxWH > 512)
                m_RendererFactor = 2;
            if (maxWH > 1024)
                m_RendererFactor = 3;
            if (maxWH > 1536)
                m_RendererFactor = 4;
        }
        // The thresholds are checked in rising order and each later match overwrites the earlier
        // one: up to 256 gives 1, 257 to 512 gives 2, 513 to 768 gives 3, and above 768 gives 4.
        // For example, 640 gives 3.
        if (new_quality == 1)
        {
            m_RendererFactor = 1;
            if (maxWH > 256)
                m_RendererFactor = 2;
            if (maxWH > 512)
                m_RendererFactor = 3;
            if (maxWH > 768)
                m_RendererFactor = 4;
        }
        // The factor rises by one every 128 pixels up to 5: a larger side of 400 gives 4, and 600
        // gives 5.
        if (new_quality == 0)
        {
            m_RendererFactor = 1;
            if (maxWH > 128)
                m_RendererFactor = 2;

            if (maxWH > 256)
                m_RendererFactor = 3;

            if (maxWH > 384)
                m_RendererFactor = 4;

            if (maxWH > 512)
                m_RendererFactor = 5;
        }

        m_XSize = frozenRaw.getWidth();
        m_YSize = frozenRaw.getHeight();
        m_ZSize = frozenRaw.getNumFrames();

        // The parameters are pushed before the busy check, so they reach the renderer even when
        // this call returns early.
        setImageParametersToRenderer();

        // If the previous thread is still alive, this image is dropped, not queued, and the flag
        // is cleared. If the thread has ended but its field is not yet nulled, the caller waits
        // half a second before starting a new load.
        if (m_RendererRunnableThread != null)
        {
            try
            {
                if (m_RendererRunnableThread.isAlive()) // Thread still running, do nothing
                {
                    RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
                    m_InSetImageToRenderer = false;
                    return;
                }
            }
            catch (final Throwable e)
            {
                // ignore, just continue
            }

            // Wait a bit to give it the opportunity to finish
            try
            {
                // This blocks whichever thread called setImageToRenderer.
                Thread.sleep(500);
            }
            catch (final InterruptedException ex)
            {
                // ignore
            }
        }

        // The parameters are pushed again after the optional wait, just before the new load
        // starts.
        setImageParametersToRenderer();

        m_RendererRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AbstractRenderingPanel.this.setCursor(UITools.WAIT_CURSOR);
                    final long timer = System.nanoTime(); // Timer

                    // The crop bounds are reset on the worker thread before setImage, so setImage
                    // sees all bounds at -1.
                    if (resetCrop)
                    {
                        resetCropMinMax();
                    }

                    setImage(frozenRaw, m_RendererFactor, m_TextureQuality);
                    // The flag is cleared right after setImage and before updateImage, so it
                    // covers only the image transfer.
                    m_InSetImageToRenderer = false;

                    updateImage();

                    // The elapsed time is divided by 1,000,000 to give milliseconds; for example,
                    // 2,500,000,000 ns is logged as 2500.
                    RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:thread:end:" + (System.nanoTime() - timer) / 1000000);

                    AbstractRenderingPanel.this.setCursor(null);
                }
                catch (final Throwable e)
                {
                    // On any failure the cursor and flag are restored and both job fields are
                    // nulled, so a later call can start a fresh load.
                    AbstractRenderingPanel.this.setCursor(null);

                    RxLogWriter.LOG.catching(e);
                    m_InSetImageToRenderer = false;

                    final Throwable ex = e;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The message is the resource text, a blank line, and the exception's
                            // string form.
                            final String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
                            RxLogWriter.LOG.info(msg, false);
                            JOptionPane.showMessageDialog(AbstractRenderingPanel.this, msg, null, JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    m_RendererRunnable = null;
                    m_RendererRunnableThread = null;
                    return;
                }

                // On success, the renderer slider values on the module's voxel cube UI are
                // refreshed when a module exists, and updateImage runs once more, this time on the
                // event thread, followed by updateViewOperations.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_3DModule != null)
                            m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
                        updateImage();
                        updateViewOperations();
                    }
                });

                // These fields may be nulled before the scheduled event-thread update has run.
                m_RendererRunnable = null;
                m_RendererRunnableThread = null;
            }
        };

        try
        {
            // The thread name carries the current date-time string, so concurrent or successive
            // renderer threads can be told apart in logs.
            m_RendererRunnableThread = new Thread(m_RendererRunnable, "RendererThread " + RxTimeTools.getDateTimeString());
            m_RendererRunnableThread.start();
        }
        catch (final Throwable e)
        {
            // If the thread cannot be created or started, all stack traces are dumped and the flag
            // is cleared, so the panel does not appear busy.
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.error("Failed to create RendererThread", e);
            RxLogWriter.writeAllStackTraces();
            m_InSetImageToRenderer = false;
        }

    }

    private void resetCropMinMax()
    {
        m_CropMinX = -1;
        m_CropMaxX = -1;
        m_CropMinY = -1;
        m_CropMaxY = -1;
        m_CropMinZ = -1;
        m_CropMaxZ = -1;
    }

    /**
     * Returns null until a crop image is set, and again after resetCropRawImage.
     */
    public RawImage getCropRawImage()
    {
        return m_CropRawImage;
    }

    public void resetCropRawImage()
    {
        m_CropRawImage = null;
    }

    /**
     * The key must be non-null. E, S and J select the general state, P and C the pan state, and T
     * the TMJ state. Any other key leaves all three flags unchanged.
     */
    public void setGenerationState(final String selectedUIKey)
    {
        if (selectedUIKey.equals("E")
                || selectedUIKey.equals("S")
                || selectedUIKey.equals("J"))
        {
            // GenerationState
            m_GenerationState = true;
            m_GenerationStatePan = false;
            m_GenerationStateTMJ = false;
        }
        else if (selectedUIKey.equals("P") || selectedUIKey.equals("C"))
        {
            // GenerationStatePanCeph
            m_GenerationState = false;
            m_GenerationStatePan = true;
            m_GenerationStateTMJ = false;
        }
        else if (selectedUIKey.equals("T"))
        {
            // GenerationStateTMJ
            m_GenerationState = false;
            m_GenerationStatePan = false;
            m_GenerationStateTMJ = true;
        }
    }

    /**
     * Always returns null in this class, so callers must handle a missing snapshot unless a
     * subclass overrides this method.
     */
    public SurfaceModel getRenderingSnapshot()
    {
        return null;
    }
}
