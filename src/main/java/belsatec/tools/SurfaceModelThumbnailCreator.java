/*
 * Renders a single Shape3D into a 300x300 off-screen image for use as a thumbnail. The constructor
 * builds one off-screen canvas and universe, gives the scene root a point light, an ambient light
 * and a gradient background, then places the camera. Each createThumbnail call wraps the shape in
 * a temporary branch centered on the origin and moves the eye back so the shape's bounding
 * diagonal fills the field of view. It then renders through the inner canvas class and detaches
 * the branch, so between calls the shared root holds only the lights and the background.
 */
package belsatec.tools;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PointLight;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.UITools;

public class SurfaceModelThumbnailCreator {
    
    public static final int THUMB_WIDTH = 300;
    public static final int THUMB_HEIGHT = 300;
    
    /**
     * View parameters read by updateView: pan and tilt in degrees, eye offsets, eye distance from
     * the origin and field of view in degrees; each thumbnail overwrites m_EyePos.
     */
    private double m_Pan = 180;
    private double m_Tilt = -90;
    private double m_X = 0;
    private double m_Y = 0;
    private double m_Z = 0;
    private double m_EyePos = 200;
    private double m_FOV = 25;
    
    /**
     * Every render goes through this off-screen canvas, and the universe is built on it as well.
     */
    protected OffScreenCanvas3D m_Canvas;
    protected OffScreenCanvas3D m_OffscreenCanvas;
    protected SimpleUniverse m_Universe;
    /**
     * Scene root that keeps the lights and background; thumbnail branches are attached and
     * detached under it at render time.
     */
    protected BranchGroup m_ObjRoot;
    
    public SurfaceModelThumbnailCreator() {
        GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
        GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());
        // The canvas and universe come first, because the Screen3D is taken from the canvas and
        // updateView works through the universe.
        m_Canvas = new OffScreenCanvas3D(config);
        m_Universe = new SimpleUniverse(m_Canvas);
        
        // An off-screen canvas has no window to take its size from, so the screen gets the
        // thumbnail pixel size and a physical size of 1.0 by 1.0 before any render.
        Screen3D sOff = m_Canvas.getScreen3D();
        sOff.setSize(new Dimension(THUMB_WIDTH, THUMB_HEIGHT));
        sOff.setPhysicalScreenWidth(1.0);
        sOff.setPhysicalScreenHeight(1.0);
        
        m_Universe.getViewingPlatform().setNominalViewingTransform();
        // updateView runs after the scene is attached, so the viewer starts from the configured
        // pan, tilt and distance rather than from the nominal transform alone.
        m_Universe.addBranchGraph(this.createSceneGraph());
        updateView();
    }
    
    public OffScreenCanvas3D getOffScreenCanvas3D() {
        return m_Canvas;
    }
    
    public BranchGroup createSceneGraph() {
        m_ObjRoot = new BranchGroup();
        // Java3D capability bits
        m_ObjRoot.setCapability(14);
        m_ObjRoot.setCapability(12);
        m_ObjRoot.setCapability(13);
        m_ObjRoot.setCapability(17);
        
        // Both lights reach only objects within 1000 units of the origin; createThumbnail centers
        // every shape on the origin, so only parts farther out than that go unlit.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),1000.0);

        // Create a point light
        PointLight light = new PointLight();
        // A constant attenuation of 1 with no linear or quadratic term keeps the point light
        // equally strong at every distance.
        light.setAttenuation(1.0f, 0.0f, 0.0f);
        light.setColor(new Color3f(0.35f, 0.35f, 0.35f));
        light.setPosition(0.0f,100.0f,50.0f);
        light.setInfluencingBounds(bounds);
        light.setCapability(19);
        m_ObjRoot.addChild(light);

        // Create an ambient light
        Color3f ambientColor = new Color3f(0.75f, 0.75f, 0.75f);
        AmbientLight ambientLightNode = new AmbientLight(ambientColor);
        ambientLightNode.setInfluencingBounds(bounds);
        m_ObjRoot.addChild(ambientLightNode);
        
        // create background image component, and set background image
        BufferedImage gradientImg = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gradientImg.createGraphics();
        GradientPaint paint = new GradientPaint(0.0f, 0.0f, new Color(22,23,25), 0.0f, THUMB_HEIGHT, new Color(103,116,131));
        g.setPaint(paint);
        g.fill(new Rectangle2D.Double(0, 0, THUMB_WIDTH, THUMB_HEIGHT));
        g.dispose();
        gradientImg.flush();
        
        ImageComponent2D gradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);    
        
        Background background = new Background(gradientBackground);
        
        // The background applies only while the viewer is inside this sphere, which is far larger
        // than any eye distance the clip planes allow.
        BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
        
        background.setApplicationBounds(sphere);
        background.setImageScaleMode(Background.SCALE_FIT_ALL);
        background.setCapability(14); 
        background.setCapability(15);
        background.setCapability(16);
        background.setCapability(17);
        m_ObjRoot.addChild(background);
        
        return m_ObjRoot;
    }

    public BufferedImage createThumbnail(String filename, Shape3D shape, Matrix4d orientation){
        // The bounding-box diagonal sets the eye distance and the box center sets the shift; the
        // box comes from the shape's own bounds, before any orientation is applied.
        BoundingBox bb = new BoundingBox(shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);
        
        double maxDim = Math.sqrt((upper.x-lower.x)*(upper.x-lower.x)
                                + (upper.y-lower.y)*(upper.y-lower.y)
                                + (upper.z-lower.z)*(upper.z-lower.z));
        double dX = (lower.x+(upper.x-lower.x)/2.0);
        double dY = (lower.y+(upper.y-lower.y)/2.0);
        double dZ = (lower.z+(upper.z-lower.z)/2.0);
        
        // Distance at which half the diagonal spans half the field of view: a diagonal of 10 with
        // FOV 25 gives 0.5*10/tan(12.5°) ≈ 5/0.2217 ≈ 22.6, which fits the whole box in view.
        m_EyePos = 0.5*maxDim / Math.tan(Math.toRadians(m_FOV/2));
        Transform3D translation = new Transform3D();
        translation.setTranslation(new Vector3d(-dX, -dY, -dZ));
        Transform3D orientationTfx = new Transform3D();
        // A null orientation leaves the identity transform, so the shape keeps its own axes.
        if(orientation != null)
            orientationTfx = new Transform3D(orientation);
        Transform3D tfx = new Transform3D();
        // tfx = translation * orientation, so each point is first rotated and then moved by the
        // negative box center.
        tfx.mul(translation, orientationTfx);
        TransformGroup tfxGroup = new TransformGroup();
        tfxGroup = new TransformGroup();
        tfxGroup.setTransform(tfx);
        tfxGroup.setCapability(14);
        tfxGroup.setCapability(18);
        // The shape becomes a child of this group, and under Java 3D's single-parent rule it must
        // not already be attached to another node.
        tfxGroup.addChild(shape);

        BranchGroup bg = new BranchGroup();
        bg.setCapability(14);
        bg.setCapability(17);
        bg.addChild(tfxGroup);
        // Adding the branch to the live root puts it into the next render, and updateView then
        // applies the new m_EyePos.
        m_ObjRoot.addChild(bg);
        updateView();

        BufferedImage image = m_Canvas.doRender(THUMB_WIDTH, THUMB_HEIGHT);
        // On Mac the scene is rendered a second time, and only that second image is returned.
        if(UITools.isMac()) {
            image = m_Canvas.doRender(THUMB_WIDTH, THUMB_HEIGHT);
        }
        // Detaching the branch leaves only the lights and background under the root, ready for the
        // next thumbnail.
        m_ObjRoot.removeChild(bg);
        return image;
    }

    /**
     * Update viewing platform' view position according to the rotation and position parameters
     */
    private void updateView() {
        // The camera transform is Rz(pan) * Rx(-tilt) * T: the eye is pushed m_EyePos along +z
        // plus the offsets, then swung about the origin. The defaults pan 180 and tilt -90 give a
        // 90 degree turn about x followed by a half turn about z.
        Transform3D tm = new Transform3D();
        tm.rotZ(Math.toRadians(m_Pan));

        Transform3D rm = new Transform3D();
        rm.rotX(Math.toRadians(-m_Tilt));

        Transform3D viewTransform = new Transform3D();
        viewTransform.setTranslation(new Vector3d(m_X, m_Y, m_Z+m_EyePos));

        tm.mul(tm, rm);
        viewTransform.mul(tm, viewTransform);
        
        Matrix4d viewMatrix = new Matrix4d();
        viewTransform.get(viewMatrix);
        viewTransform.set(viewMatrix);
        
        // Clip planes at 1 and 3000 units: geometry nearer than 1 or farther than 3000 from the
        // eye is not drawn, which limits the model sizes that render whole.
        m_Universe.getViewer().getView().setBackClipDistance(3000);
        m_Universe.getViewer().getView().setFrontClipDistance(1);
        m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(m_FOV));
        m_Universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
    }

    /**
     * Utility class for giving ability to render Canvas3D into offscreen image buffer
     */
    private class OffScreenCanvas3D extends Canvas3D {

        public OffScreenCanvas3D(GraphicsConfiguration graphicsConfiguration) {
            super(graphicsConfiguration, true);
            setDoubleBufferEnable(false);
        }

        /**
         * Each call makes a fresh RGB buffer of the given size and renders into it, and
         * waitForOffScreenRendering blocks until the frame is done, so the image read back is
         * complete.
         */
        public BufferedImage doRender(int width, int height) {
            BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            ImageComponent2D buffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, bImage);
            setOffScreenBuffer(buffer);
            getView().repaint();
            
            renderOffScreenBuffer();
            waitForOffScreenRendering();
            bImage = getOffScreenBuffer().getImage();
            return bImage;
        }

        @Override
        public void postSwap() {
            // no-op since we're in off-screen mode
        }
    }
}
