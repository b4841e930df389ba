package torrotor.surfacescan;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.UITools;

import torrotor.renderer.OffScreenCanvas3D;

import ralradex.tools.RxLogWriter;

/**
 * This class provides a very basic environment, which is used to take thumbnails
 * from plain 3D objects
 *
 */
public class ThumbnailCreator {

    /**
     * Both the Screen3D size and every render request use these values, so changing them keeps the
     * canvas and the output image in step.
     */
    public final static int THUMB_WIDTH = 300;
    public final static int THUMB_HEIGHT = 300;

    /// initial camera angle yaw
    private double m_Pan = -180.0;
    /// initial camera angle pitch
    private double m_Tilt = -75.0;
    /// initial offset in x (placement of camera)
    private double m_X = 0.0;
    /// initial offset in y (placement of camera)
    private double m_Y = 40.0;
    /// initial offset in z (placement of camera)
    private double m_Z = 0.0;
    /// initial distance from camera to reference point (0.0/0.0/0.0)
    private double m_EyePos = 400.0;
    /// initial image scale
    private double m_Scale = 1.0;
    /// initial field of view in degrees (gets converted to radians)
    private double m_FOV = 25.0;
    /// use parallel projection or not
    private boolean m_IsParallelProjection = false;
    /// off-screen canvas to do the rendering
    protected OffScreenCanvas3D m_Canvas;
    protected OffScreenCanvas3D m_OffscreenCanvas;
    /// the universe
    protected SimpleUniverse m_Universe;
    protected BranchGroup m_ObjRoot;

    /**
     * standard constructor
     */
    public ThumbnailCreator() {
        GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
        GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());

        m_Canvas = new OffScreenCanvas3D(config, true);
        m_Universe = new SimpleUniverse(m_Canvas);

        // Java 3D renders off-screen only after the canvas's Screen3D has a pixel size and a
        // physical size; without them doRender cannot produce an image.
        Screen3D sOff  = m_Canvas.getScreen3D ();
        sOff.setSize (new Dimension (ThumbnailCreator.THUMB_WIDTH, ThumbnailCreator.THUMB_HEIGHT));
        sOff.setPhysicalScreenWidth(1.0);
        sOff.setPhysicalScreenHeight(1.0);

        // updateView replaces this nominal transform below, and it must stay last so the
        // configured camera wins.
        m_Universe.getViewingPlatform().setNominalViewingTransform();
        m_Universe.addBranchGraph(createSceneGraph());
        updateView ();
    }

    /**
     * get the offscreen canvas
     * @return a OffScreenCanvas3D instance
     */
    public OffScreenCanvas3D getOffScreenCanvas3D () {
        return m_Canvas;
    }

    /**
     * create a very basic scene graph with an ambient light
     * @return a BranchGroup, which can be inserted into a scengraph
     */
    public BranchGroup createSceneGraph() {
        m_ObjRoot = new BranchGroup();

        // The root goes live when it is added to the universe, so adding and removing the
        // per-thumbnail groups later needs these capabilities set before that.
        m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        m_ObjRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_ObjRoot.setCapability(BranchGroup.ALLOW_DETACH);

        // The light reaches only geometry within 1000 units of the origin; shapes placed farther
        // out render unlit.
        BoundingSphere  m_Bounds  = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
        Color3f ambientColor = new Color3f(1.0f, 1.0f, 1.0f);
        AmbientLight ambientLightNode = new AmbientLight(ambientColor);
        ambientLightNode.setInfluencingBounds(m_Bounds);
        m_ObjRoot.addChild(ambientLightNode);
 
        return (m_ObjRoot);
    }

    /**
     * create a thumbnail image if filename is not null, it is stored on disk in png format
     * @param filename string with filename to be stored as png image (can be null)
     * @param shape Shape3D able to create a Node from
     * @return a BufferedImage with the thumbnail image
     */
    public BufferedImage createThumbnail (String filename, Shape3D shape) {
        BufferedImage image;
        
        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        // A live BranchGroup can be removed from its parent only if it carries ALLOW_DETACH.
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        // Java 3D rejects a node that already has a parent, so the shape must not be attached to
        // another scene graph.
        bg.addChild(shape);
        m_ObjRoot.addChild(bg);
        
        image = m_Canvas.doRender(THUMB_WIDTH, THUMB_HEIGHT);
        RxLogWriter.LOG.debug("ThumbnailCreator:createThumbnail:" + THUMB_WIDTH + ":P:" + m_Pan + ":T:" + m_Tilt + ":E:" + m_EyePos);

        if (filename != null) {
            try {
                ImageIO.write(image, "png", new File (filename));
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }

        if(UITools.isMac()) {
            // on Mac the returned image is rendered a second time
            image = m_Canvas.doRender(THUMB_WIDTH, THUMB_HEIGHT);
        }
        
        // Detaching leaves the root with only the light, so each call renders just its own shape.
        m_ObjRoot.removeChild(bg);
        
        return image;
    }

    /**
     * update the current view
     */
    private void updateView () {
        Transform3D     rm = new Transform3D ();
        Transform3D     tm = new Transform3D ();
        // The camera position is the pan and tilt rotation applied to (m_X, m_Y, m_Z + m_EyePos),
        // which is (0, 40, 400) with the defaults.
        tm.rotZ(Math.toRadians (m_Pan));
        rm.rotX (Math.toRadians (-m_Tilt));

        Transform3D     tg = new Transform3D ();

        tg.setTranslation(new Vector3d (m_X+0.0, m_Y+0.0, m_Z+m_EyePos));
        tm.mul (tm, rm);
        tg.mul (tm, tg);

        Matrix4d    mat = new Matrix4d ();
        tg.get (mat);
        tg.set (mat);

        // A near plane of 1 and a far plane of 3000 leave room on both sides of the 400-unit eye
        // distance; lowering the near plane costs depth precision.
        m_Universe.getViewer().getView().setBackClipDistance(3000.0);
        m_Universe.getViewer().getView().setFrontClipDistance(1.0);

        if (m_IsParallelProjection) {
            m_Universe.getViewer().getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
            // prevent scaling with distance
            m_Universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
            m_Universe.getViewer().getView().setScreenScale(m_Scale);
        } else {
            // Only perspective projection uses the field of view; 25 degrees is about 0.436
            // radians.
            m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(m_FOV));
        }
        m_Universe.getViewingPlatform().getViewPlatformTransform().setTransform(tg);
    }
}
