/*
 * Renders a volume, held as an array of 16-bit slices, into an RGB panorama image by driving a
 * RayTracingPanel, then applies unsharp-mask sharpening to the result. Callers supply the volume
 * with setData and the settings with setParams, then call render. render copies the preset onto
 * the panel, chooses a traced image size, initializes the panel with the volume, builds the lookup
 * tables, applies the threshold and paints into a new BufferedImage. After that, update repaints
 * with changed preset values without re-initializing. The unsharpened image is kept so sharpening
 * can be redone at another strength without tracing again.
 */
package torrotor.renderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import torrotor.ui.SimpleStoppable;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import sellemex.tools.Filter;
import sellemex.tools.ImageDesktop;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public class PanoramaRenderer {
    /**
     * Slices are indexed m_data[slice][pixel] and held by reference; clear drops the reference.
     */
    private short[][] m_data = null;
    /**
     * Current output; after render or update it holds the sharpened image, and update paints into
     * whatever image is here.
     */
    private BufferedImage m_image = null;
    private ImageDesktop m_DebugImages;
    private RayTracingPanel m_RayTracingPanel;
    private RendererRendParams m_params;
    /**
     * Set true only at the end of a successful render, and update does nothing until then; clear
     * and deletePanel reset it.
     */
    private boolean bInitDone = false;
    /**
     * Values written to the panel's m_RendQual: preview uses the low level and full renders use
     * the high one.
     */
    private final int REND_QUALITY_LOW = 0;
    private final int REND_QUALITY_HIGH = 4;
    private Vector<RendPreset> m_RendPresets;
    private SimpleStoppable m_Stop = null;
    /**
     * The K chosen by the last render, reported by getRenderedImageScaleFactor; clear resets it to
     * 1.
     */
    private double m_KScaleFactor = 1;
    
    public PanoramaRenderer() {
        m_params = new RendererRendParams();
        m_RendPresets = new Vector<RendPreset>();
        loadRendPresets();
    }

    /**
     * Creates the panel lazily, so repeated calls keep the existing one; the current time makes
     * each instance id distinct.
     */
    public void createRayTracingPanel() {
        if (m_RayTracingPanel == null) {
            m_RayTracingPanel = new RayTracingPanel(null, null, false, null);
            m_RayTracingPanel.setShowJava3D(false);
            m_RayTracingPanel.setInstanceId("PanoramaRenderer " + System.currentTimeMillis());
        }
    }

    public void setStoppable(SimpleStoppable stop) {
        m_Stop = stop;
    }

    public boolean isInitDone() {
        return bInitDone;
    }

    /**
     * After this the panel is null, so createRayTracingPanel must run again before render, update
     * or createLut dereference it.
     */
    public void deletePanel() {
        if (m_RayTracingPanel != null) {
            m_RayTracingPanel.clearBuffers();
            m_RayTracingPanel = null;
        }
        bInitDone = false;
    }

    public void setData(short[][] data) {
        m_data = data;
    }

    /**
     * Builds a 4096-entry grey LUT over the window brightness ± contrast/2; e.g. brightness 2000
     * and contrast 1001 give 1500..2500 because of integer division. Requires the panel to exist.
     */
    public void setLut(RendererRendParams params) {
        int minval, maxval;
        int max = 4096;
        short[] LUT;
        double scale = 255. / (max - 1);
        LUT = new short[max];

        minval = params.m_preset.brightness - params.m_preset.contrast / 2;
        maxval = params.m_preset.brightness + params.m_preset.contrast / 2;
        VoxelCube.calcLut16(LUT, (short) (max - 1), true, minval, maxval, params.m_preset.gamma);

        m_RayTracingPanel.m_LUT = LUT;
    }

    public void debugImages() {
        
        m_DebugImages = ImageDesktop.createImageDesktop(m_DebugImages);
        
		// Shows every step-th slice, e.g. 100 slices give step 2 and 50 images; fewer than 40
		// slices give step 1.
		int step = Math.max(1, m_data.length / 40);
        int width = m_params.m_panWidth;int height = m_params.m_panHeight;

       
         for (int i=0;i<m_data.length;i+=step) {
        	if (i>= m_data.length ) {
        		break;
        	}
            if (m_data[i] == null) {
            	continue;
            }
            String title = String.format("m_data[%d] (%dx%d)", i, width, height);
            BufferedImage img = ImageTools.createGrayscaleImage3(width, height, m_data[i]);
            
            if (img != null) {
                m_DebugImages.add(img, title);
            }
        }
        
         // image is slice[height][width]
        // we transpose this buf[height][width]
        width = m_params.m_panWidth;
        height = m_params.m_panHeight;
        ImageDesktop m_DebugImages2 = ImageDesktop.createImageDesktop(null);
        
        int step2 = 1;
        // Reads m_data[j][i*height+k] for j below height, so at least height slices are needed,
        // each with at least (height-1)*height+width entries.
        short[][] buf = new short[height/step2+1][width*height];
        
        for (int i = 0; i< height; i += step2) {
        	for (int j=0; j< height; j++) {
        		for (int k = 0; k< width; k++) {
        			short val = m_data[j][i*height+k];
        			buf[i/step2][j*height + k] = val;
        			
        		}
        	}
        }
        
        
       
         for (int i=0;i<buf.length;i++) {
        	
            String title = String.format("buf[%d] (%dx%d)", i,  width, height);
            BufferedImage img = ImageTools.createGrayscaleImage3(width, height, buf[i]);
            
            if (img != null) {
                m_DebugImages2.add(img, title);
            }
        }
        
    }
    
    /**
     * Returns the stored preset instance itself, so changing it changes the list entry; an index
     * out of range, such as -1, yields a fresh default RendPreset.
     */
    public RendPreset getPreset(int rendMode) {
        RendPreset p = new RendPreset();
        if (rendMode > -1 && rendMode < m_RendPresets.size()) {
            p = m_RendPresets.get(rendMode);
            System.out.format("PanoramicRenderer::getPreset(rendMode:%d) \n", rendMode);
        }
        return p;
    }

    public void resetRayTracingPanel() {
        // clear nulls m_params, so setParams must be called again before render, which otherwise
        // logs and returns.
        clear(); 
        createRayTracingPanel();
        m_RayTracingPanel.setThresholdMarked(false);
        
        m_RayTracingPanel.m_FastRendering = false;
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_RendQual = REND_QUALITY_HIGH;
    }

    public void setParams(RendererRendParams rp) {
        m_params = rp;
    }

    public void loadRendPresets() {
        // load build in presets
        m_RendPresets = RendOptions.getBuildInPresets(null, null);
    }

    /**
     * Copies the current preset onto the panel; both the panel and m_params must be set.
     */
    public void setRayTracingPanelParams() {
        m_RayTracingPanel.m_FastRendering = false;
        m_RayTracingPanel.m_NeedToUpdateGeometry = false;
        m_RayTracingPanel.m_NeedToUpdateJava3D = false;
        m_RayTracingPanel.m_NeedToUpdateRulers = false;
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_LightMode = 0;
        m_RayTracingPanel.m_RendQual = REND_QUALITY_HIGH;
        m_RayTracingPanel.m_Divisor = 1;
        m_RayTracingPanel.setRendMode(m_params.m_preset.mode);

        m_RayTracingPanel.m_RendBrightness = m_params.m_preset.brightness;
        m_RayTracingPanel.m_RendContrast = m_params.m_preset.contrast;
        m_RayTracingPanel.m_RendGamma = m_params.m_preset.gamma;
        
        m_RayTracingPanel.setThreshold(m_params.m_preset.threshold);

        m_RayTracingPanel.m_Smoothing = m_params.m_preset.smoothing ? 1 : 0;

        // Transparency is tripled and clamped to 0..28: 5 gives 15, 10 gives 28, -1 gives 0.
        int transparency = m_params.m_preset.transparency * 3;
        transparency = (transparency < 0) ? 0 : ((transparency > 28) ? 28 : transparency);
        m_RayTracingPanel.setVoxelTraceCount(transparency);

        // Comes after the clamp so that preview always overrides the quality and the voxel trace
        // count chosen above.
        if (m_params.m_preview) {
            m_RayTracingPanel.m_RendQual = REND_QUALITY_LOW;
            m_RayTracingPanel.setVoxelTraceCount(0);

        }

        m_RayTracingPanel.setLightMode(false);
    }

    public void render() {

        // A missing volume, missing params or a zero-sized panorama ends the render with no change
        // to the image or to bInitDone.
        if ((m_data == null) || (m_params == null || (m_params.m_panWidth < 1 || m_params.m_panHeight < 1))) {
            RxLogWriter.LOG.debug("  PanoramaRenderer::render() fail, image size 0");
            return;
        }
        long startTime = System.currentTimeMillis();

        setRayTracingPanelParams();

        // Example: 300x100 gives 1200x400 at K=4; the height is under 1024, so K becomes min(3.41,
        // 10.24) = 3.41, giving 1024x341. Because min keeps the larger side at 1024, the second
        // limit can only apply when K stayed at 4, e.g. 600x300 becomes K=3.41 and 2048x1024.
        double K = 4.0;
        // scale small panoramas up towards 1024 px
        if (((m_params.m_panWidth * K) < 1024) || ((m_params.m_panHeight * K) < 1024)) {
            K = Math.min(1024.0 / m_params.m_panWidth, 1024.0 / m_params.m_panHeight);
        }
        // limit the traced image to 2048 px
        if (((m_params.m_panWidth * K) > 2048) || ((m_params.m_panHeight * K) > 2048)) {
            K = Math.min(2048.0 / m_params.m_panWidth, 2048.0 / m_params.m_panHeight);
        }

        // Adding 0.5 rounds the traced size to the nearest pixel instead of truncating.
        int RayTraceWidth = (int) (m_params.m_panWidth * K + 0.5);
        int RayTraceHeight = (int) (m_params.m_panHeight * K + 0.5);

        RxLogWriter.LOG.debug("render width:"+ m_params.m_panWidth+", height"+ m_params.m_panHeight+", K:"+K+", traceWidth:"+ RayTraceWidth+", traceHeight:"+ RayTraceHeight );

        m_KScaleFactor = K;
        // The full-render extents are taken before the pixel size is overwritten below.
        double RealSizeX = m_params.m_panWidth * m_params.m_pixelSize * K;
        double RealSizeY = m_params.m_panthickness * m_params.m_pixelSize * K;
        double RealSizeZ = m_params.m_panHeight * m_params.m_pixelSize * K;

        // From here m_pixelSize is 0.2 in the caller's params object, so the preview branch and
        // any later render use 0.2.
        m_params.m_pixelSize = 0.2;

        m_RayTracingPanel.setSize((int) (m_params.m_panWidth * K), (int) (m_params.m_panHeight * K));

        // Preview passes extents that are not scaled by K.
        if (m_params.m_preview) {
            RxLogWriter.LOG.debug("  PanoramaRenderer::render()  - preview mode");
            m_RayTracingPanel.init(m_data, m_params.m_panWidth, m_params.m_panthickness, m_params.m_panHeight, m_params.m_panWidth * m_params.m_pixelSize, m_params.m_panthickness * m_params.m_pixelSize, m_params.m_panHeight * m_params.m_pixelSize,
                    m_params.m_preset.pointArray, m_params.m_preset.colorArray);
        } else {
            m_RayTracingPanel.init(m_data, m_params.m_panWidth, m_params.m_panthickness, m_params.m_panHeight, RealSizeX, RealSizeY, RealSizeZ, m_params.m_preset.pointArray, m_params.m_preset.colorArray);
        }
        createLut();

        m_RayTracingPanel.m_DoPreview = false;
        m_RayTracingPanel.m_NeedToUpdateJava3D = false;
        m_RayTracingPanel.m_NeedToUpdateGeometry = false;
        m_RayTracingPanel.m_NeedToDrawSurface = false;

        // If the threshold step throws, render returns with bInitDone and any earlier image left
        // as they were.
        try {
            m_RayTracingPanel.updateThreshold(m_params.m_preset.threshold, false);
        } catch (Exception e) {
            RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
            RxLogWriter.LOG.catching(e);
            return;
        }

        RxLogWriter.LOG.debug(String.format("render with RayTracingParams: Mode: %d, B:%d,C:%d,G:%f, T2:0, T:%d, Smoothing: %d, VoxelTraceCount:%d, LightMode: %d, RendQual: %d bufferedImage: %d,%d", m_RayTracingPanel.getRendMode(),
                m_RayTracingPanel.m_RendBrightness, m_RayTracingPanel.m_RendContrast, m_RayTracingPanel.m_RendGamma, m_params.m_preset.threshold, m_RayTracingPanel.m_Smoothing, m_RayTracingPanel.getVoxelTraceCount(),
                m_RayTracingPanel.m_LightMode, m_RayTracingPanel.m_RendQual, RayTraceWidth, RayTraceHeight));
        m_image = new BufferedImage(RayTraceWidth, RayTraceHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = m_image.createGraphics();
        m_RayTracingPanel.paintRenderedImage(g2d);
        g2d.dispose();
        g2d = null;
        // Keeps the unsharpened image and the scale factor, so the sharpening calls can start
        // again from this base.
        m_LastNonSharpenedImage = m_image;
        m_LastSharpenedScaleFactor = m_params.m_scaleFactor;
        
        m_image = sharpenImage(m_image, m_params.m_sharpen, m_params.m_scaleFactor);
        // Set only after the image exists, which lets update run.
        bInitDone = true;
        
        
        RxLogWriter.LOG.debug("    PanoramaRenderer  preset: " + m_params.m_preset.valuesToString());
        System.out.format("     PanoramaRenderer::render() RendQual: " + m_RayTracingPanel.m_RendQual + " done in %f sec\n", (System.currentTimeMillis() - startTime) / 1000.0);
    }

    /**
     * Re-applies the preset, LUTs and threshold to the panel already initialized by render and
     * repaints into m_image; an exception from updateThreshold is not caught here, unlike in
     * render.
     */
    public void update() {

        long startTime = System.currentTimeMillis();

        if (!bInitDone || (m_data == null) || (m_image == null) || m_params == null) {
            RxLogWriter.LOG.debug("PanoramaRenderer::update() failed, no data");
            return;
        }

        setRayTracingPanelParams();
        createLut();

        m_RayTracingPanel.updatePseudoLUT(0, m_params.m_preset.pointArray, m_params.m_preset.colorArray);
        m_RayTracingPanel.updateThreshold(m_params.m_preset.threshold, false);
        m_RayTracingPanel.m_NeedToTrace = true;
        
        RxLogWriter.LOG.debug(String.format("update with RayTracingParams: Mode: %d, B:%d,C:%d,G:%f, T2:0, T:%d, Smoothing: %d, VoxelTraceCount:%d, LightMode: %d, RendQual: %d bufferedImage: %d,%d", m_RayTracingPanel.getRendMode(),
                m_RayTracingPanel.m_RendBrightness, m_RayTracingPanel.m_RendContrast, m_RayTracingPanel.m_RendGamma, m_params.m_preset.threshold, m_RayTracingPanel.m_Smoothing, m_RayTracingPanel.getVoxelTraceCount(),
                m_RayTracingPanel.m_LightMode, m_RayTracingPanel.m_RendQual, m_image.getWidth(), m_image.getHeight()));

        Graphics2D g2d = m_image.createGraphics();
        // Clears the image to the graphics background first, so the earlier render does not show
        // through the repaint.
        g2d.clearRect(0, 0, m_image.getWidth(), m_image.getHeight());

        m_RayTracingPanel.paintRenderedImage(g2d);
        g2d.dispose();
        
        m_LastNonSharpenedImage = m_image;
        m_LastSharpenedScaleFactor = m_params.m_scaleFactor;
        
        m_image = sharpenImage(m_image, m_params.m_sharpen, m_params.m_scaleFactor);
        
        double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
        
        RxLogWriter.LOG.debug("    PanoramaRenderer  preset: " + m_params.m_preset.valuesToString());
        System.out.format("     PanoramaRenderer::update() RendQual: " + m_RayTracingPanel.m_RendQual + " done in %f sec\n", elapsedTime);
    }

    /**
     * Builds a 4096-entry grey LUT from brightness and contrast and a 256-entry colour LUT from
     * the preset's points and colours, then copies the colour values in place into the panel's
     * pseudo LUT. The loop runs to that array's length, so it may have at most 256 entries.
     */
    public void createLut() {
        int minval, maxval;
        int max = 4096;

        double scale = 255. / (max - 1);
        short[] LUT;

        LUT = new short[max];

        minval = m_params.m_preset.brightness - m_params.m_preset.contrast / 2;
        maxval = m_params.m_preset.brightness + m_params.m_preset.contrast / 2;

        VoxelCube.calcLut16(LUT, (short) (max - 1), true, minval, maxval, m_params.m_preset.gamma);
        m_RayTracingPanel.m_LUT = LUT;

        final int size = 256;
        int[] colorLookup = new int[size];
        Lut.calculatePseudoLUT(colorLookup, m_params.m_preset.pointArray, m_params.m_preset.colorArray);
        m_RayTracingPanel.m_SliceLUT = colorLookup;
        int[] pseudoLUT = m_RayTracingPanel.getPseudoLUT();

        for (int i = 0; i < pseudoLUT.length; ++i) {
            pseudoLUT[i] = colorLookup[i];
        }

    }

    /**
     * Call only after a successful render; before that m_image is null and the format call
     * dereferences it.
     */
    public BufferedImage getRenderedImage() {
        System.out.format("getRenderedImage() image %dx%d\n", m_image.getWidth(), m_image.getHeight());
        return m_image;
    }

    /**
     * Keeps the panel object but clears its buffers; params must be set again before the next
     * render.
     */
    public void clear() {
        bInitDone = false;
        m_data = null;
        m_image = null;
        m_Stop = null;
        m_params = null;
        m_LastNonSharpenedImage = null;
        if(m_RayTracingPanel != null) {
            m_RayTracingPanel.clearBuffers();
        }
        m_KScaleFactor = 1;
    }
    
    public void updatePreset(RendererRendParams rp) {
        
    }
    
    private BufferedImage m_LastNonSharpenedImage = null;
    private double m_LastSharpenedScaleFactor = 1;
    
    /**
     * A sharpen value of -10 returns the input unchanged. Otherwise mix = (sharpen+10)/20 scales
     * an amount of up to 3 with a fixed radius of 3: sharpen 0 gives amount 1.5 and sharpen 10
     * gives 3.
     */
    public static BufferedImage sharpenImage(BufferedImage img, double sharpen, double scaleFactor) {
        BufferedImage tmp = img;
        BufferedImage sharpened = null;
        if(sharpen == -10) {
            return tmp;
        }
        double mix= (sharpen+10)/20.0;
        double radius = 3.0;
        double amount = 3 * mix;

        RxLogWriter.LOG.debug("PanoramaRenderer::sharpenImage applyUnsharpMask sharpen: "+sharpen+" amount: "+amount+" radius: "+radius); 
        sharpened = ImageTools.createCompatibleImage(tmp);
        sharpened = Filter.applyUnsharpMask(255,tmp, sharpened, ImageTools.getBitDepth(tmp), radius, amount);
        return sharpened;
    }
    
    /**
     * Renders first if there is no base image yet, then always sharpens from the unsharpened base,
     * so repeated calls do not stack their effect.
     */
    public BufferedImage getSharpenedImage(int sharpen) {

        if(m_LastNonSharpenedImage  == null) {
            render();
        }
        m_image = sharpenImage(m_LastNonSharpenedImage,sharpen,m_LastSharpenedScaleFactor);
        return m_image;
    }
    
    /**
     * Same as getSharpenedImage but only stores the result in m_image.
     */
    public void updateSharpening(int sharpen) {
        if(m_LastNonSharpenedImage  == null) {
            render();
            
        }        
        m_image = sharpenImage(m_LastNonSharpenedImage,sharpen,m_LastSharpenedScaleFactor);
    }
    
    /**
     * Multiply panorama pixel sizes by this value to get traced image pixels.
     */
    public double getRenderedImageScaleFactor() {
        return m_KScaleFactor;
    }

}
