/*
 * Builds a Java 3D viewing branch for the surface display. The canvas is made with the device's
 * best graphics configuration, and a View is bound to that canvas and to a physical body and
 * environment shared by all instances. A ViewPlatform sits under a writable TransformGroup inside
 * a detachable BranchGroup. All objects are created in the constructor. The getters hand out the
 * transform group for moving the camera, the root branch for adding to a scene, the view and the
 * canvas.
 */
package torrotor.surfacescan;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;

/**
 * Camera view for the surface image. 
 * 
 * Canvas3D, View, ViewPlatform and ViewPlatformTransformGroup instances are kept here.
 */


class SurfaceCameraView {
    /**
     * These are static, so every instance's View uses the same body and environment objects.
     */
    protected final static PhysicalBody physBody = new PhysicalBody();
    protected final static PhysicalEnvironment physEnv = new PhysicalEnvironment();
    protected BranchGroup m_RootBG = null;
    protected TransformGroup m_VpTG = null;
    protected ViewPlatform m_ViewPlatform = null;
    protected View m_View = null;
    protected SurfaceCanvas3D   m_Canvas = null;
    /**
     * The template is used with no requirements set.
     */
    GraphicsConfigTemplate3D    m_GconfigTempl = new GraphicsConfigTemplate3D();
    GraphicsConfiguration       m_Gconfig;

    public SurfaceCameraView(GraphicsDevice graphicsDevice) {
		m_Gconfig = graphicsDevice.getBestConfiguration(m_GconfigTempl);
        m_Canvas = new SurfaceCanvas3D(m_Gconfig);
        m_View = new View();
        m_ViewPlatform = new ViewPlatform();
        m_View.setPhysicalBody(physBody);
        m_View.setPhysicalEnvironment(physEnv);
        m_View.attachViewPlatform(m_ViewPlatform);
        m_View.addCanvas3D(m_Canvas);
        m_VpTG = new TransformGroup();
        // Read and write capabilities let the camera transform be queried and changed once the
        // branch is live.
        m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_VpTG.addChild(m_ViewPlatform);
        m_RootBG = new BranchGroup();
        // Lets the root branch be removed from a live scene.
        m_RootBG.setCapability(BranchGroup.ALLOW_DETACH);
        m_RootBG.addChild(m_VpTG);
    }
    
    public TransformGroup getViewPlatformTransformGroup() {
        return m_VpTG;
    }
    
    public BranchGroup getRootBG() {
        return m_RootBG;
    }

    public View getView() {
        return m_View;
    }
    
    public SurfaceCanvas3D getCanvas3D() {
        return m_Canvas;
    }
}
