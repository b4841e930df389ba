/*
 * Builds a Java 3D overlay on a CubeRenderer's scene graph and renders it through an off-screen
 * canvas into a BufferedImage. The constructor borrows the renderer's scene, overlay group, canvas
 * and universe, then init adds two lights, a line shape, a mask shape and, only for the ceph
 * dialog, a texture plane, each under its own Switch that the setShow and setDraw methods toggle.
 * The camera setters only store values; they take effect when updateView runs, which
 * getCanvasImage does before every off-screen render. Shape capabilities are set before init
 * compiles the groups, so geometry and appearance can still be changed once the scene is live.
 */
package torrotor.renderer;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.UITools;

import torrotor.renderer.attributes.TexturePlaneAttr;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;

// Creates DrawMask und Projection set
public class J3DPanelRT {

	public static final double	dPI			= Math.PI;
	public static final double	dPI_2		= Math.PI / 2;

	private SimpleUniverse		universe	= null;
	private Canvas3D			offScreenCanvas3D;
	private Canvas3D			canvas;
	// Camera Params
	private Point3d				m_Eye		= new Point3d();
	private Point3d				m_COI		= new Point3d();
	/**
	 * Defaults to +y; updateView passes it to lookAt, so it must not be parallel to the eye-to-COI
	 * direction.
	 */
	private Vector3d			m_Up		= new Vector3d( 0, 1, 0 );
	private double				m_FOV		= 40.;
	/**
	 * Distance from the virtual eye to the near plane; updateView pairs it with a fixed back
	 * distance of 1000.
	 */
	private double				m_FrontClipDistance = 55.;
	Transform3D					m_Translation = new Transform3D();

	private DirectionalLight	light1;
	/**
	 * Off-screen target shared by getCanvasImage and OffScreenCanvas3D.doRender; it is rebuilt
	 * only when the requested image size differs from its own.
	 */
	private ImageComponent2D	buffer;

	// Mask Shape
	private Shape3D				m_MaskShape;
	private Appearance			m_MaskShapeAppearance;
	private Appearance			m_MaskShapeTransparentAppearance;
	private Switch				m_MaskSwitch;
	private Switch				m_BoxSwitch;

	private BranchGroup			scene;
	private BranchGroup			m_BranchGroupRT;
	private boolean				m_ShowVoiBox = false;
	private Shape3D				m_VOIShape;
	private boolean				m_ParallelProjection = true;
	// profile
	private Switch				m_ProfileSwitch;
	private TexturePlane		m_TexturePlane;
	private Shape3D				m_ProfileShape;
	private boolean				m_ShowProfile = false;
	private TexturePlaneAttr 	m_TexturePlaneAttr;
	
	private RayTracingPanel m_RTP;

	/**
	 * Needs createDrawMask to have run first, since m_MaskSwitch is created there;
	 * ALLOW_SWITCH_WRITE, set at creation, is what permits this call on a live graph.
	 */
	public void setDrawMask(boolean enable) {
		if (!enable)
			m_MaskSwitch.setWhichChild( Switch.CHILD_NONE );
		else
			m_MaskSwitch.setWhichChild( Switch.CHILD_ALL );

	}

	/**
	 * The flag is kept in step with the switch so getShowVBox can answer without reading the scene
	 * graph.
	 */
	public void setShowVBox(boolean enable) {
		if (!enable) {
			m_ShowVoiBox = false;
			m_BoxSwitch.setWhichChild( Switch.CHILD_NONE );
		} else {
			m_ShowVoiBox = true;
			m_BoxSwitch.setWhichChild( Switch.CHILD_ALL );
		}
	}

	/**
	 * Only valid when init built the profile plane (ceph dialog); otherwise m_ProfileSwitch is
	 * still null.
	 */
	public void setShowProfile(boolean enable) {
		if (!enable) {
			m_ShowProfile = false;
			m_ProfileSwitch.setWhichChild( Switch.CHILD_NONE );
		} else {
			m_ShowProfile = true;
			m_ProfileSwitch.setWhichChild( Switch.CHILD_ALL );
		}
	}

	public boolean getShowVBox() {
		return m_ShowVoiBox;
	}

	public boolean getShowProfile() {
		return m_ShowProfile;
	}

	/**
	 * The transparent variant blends at 0.5, so the shape is drawn half see-through; the other
	 * carries no attributes at all.
	 */
	private Appearance createAppearance(boolean enableTransparency) {
		Appearance appear = new Appearance();
		if (enableTransparency) {
			TransparencyAttributes ta = new TransparencyAttributes( TransparencyAttributes.BLENDED, 0.5f );
			appear.setTransparencyAttributes( ta );
		}
		return appear;
	}

	public Shape3D getMaskShape() {
		return m_MaskShape;
	}

	public void resetMaskShape() {
	}

	/**
	 * The image is written as JPEG; any exception from the write is caught and dropped, so the
	 * caller gets no result either way.
	 */
	private void saveImage(final BufferedImage image, final String file) {
		try {
			ImageIO.write( image, "jpg", new File( file ));
		} catch (Exception e) {
		}
	}

	/**
	 * init runs at once, so cubeRenderer must already hold its scene, overlay group, canvas and
	 * universe, and rtp must be non-null because init reads its m_IsCephDialog flag.
	 */
	public J3DPanelRT(CubeRenderer cubeRenderer, RayTracingPanel rtp) {
		m_RTP = rtp;
		scene = cubeRenderer.getScene();
		m_BranchGroupRT = cubeRenderer.getOverlayGroup();
		canvas = cubeRenderer.canvas;
		universe = cubeRenderer.universe;
		
		init();
	}

	  private void drawProfile() {
		  m_ProfileSwitch = new Switch( Switch.CHILD_MASK );
		  m_ProfileSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
		    
		  // Label, an RGBA color with alpha 50, origin (0,0,0) and the vectors (0,1,0) and (1,0,0)
		  // that TexturePlane builds its shape from.
		  m_TexturePlaneAttr = new TexturePlaneAttr("Texture plane values",
				  											new Color (30,60,200,50), 
				  											new RxVector3(0,0,0), 
				  		  									new RxVector3 (0,1,0),
				  		  									new RxVector3 (1,0,0));
		  m_TexturePlane = new TexturePlane(m_TexturePlaneAttr);
		  m_ProfileShape = m_TexturePlane.getShape();
		  
		  // These must be set before init compiles the overlay group, or callers of
		  // getProfileShape could not read or replace the plane's geometry later.
		  m_ProfileShape.setCapability( Shape3D.ALLOW_GEOMETRY_READ ); 
		  m_ProfileShape.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE ); 

		  m_ProfileSwitch.addChild( m_ProfileShape );
		  
		  m_BranchGroupRT.addChild( m_ProfileSwitch ); 
	  }
	  
	  public TexturePlaneAttr getTextureAttr() {
		  return m_TexturePlaneAttr;
	  }
	  
	  public Shape3D getProfileShape() {
		  return m_ProfileShape;
	  }
	  public TexturePlane getTexturePlane() {
		  return m_TexturePlane;
	  }
	  
	/**
	 * Starts as a single dark-red flat-shaded line whose two endpoints both sit at the origin, so
	 * nothing visible is drawn until new geometry is set through getVOIShape.
	 */
	private void drawVoiBox() {
		// Box
		m_BoxSwitch = new Switch( Switch.CHILD_MASK );
		m_BoxSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
		Appearance app = new Appearance();
		LineAttributes la = new LineAttributes();
		la.setLineWidth( 1.0f );
		ColoringAttributes ca = new ColoringAttributes( new Color3f( 0.5f, 0.0f, 0.0f), ColoringAttributes.SHADE_FLAT );
		app.setColoringAttributes( ca );
		app.setLineAttributes( la );
		Point3f[] plaPts = new Point3f[2];
		for (int i = 0; i < plaPts.length; i++) {
			plaPts[i] = new Point3f();
		}
		// Two vertices make exactly one segment, matching the two-element point array above.
		LineArray pla = new LineArray( 2, GeometryArray.COORDINATES);
		pla.setCoordinates( 0, plaPts );
		m_VOIShape = new Shape3D( pla, app);
		m_VOIShape.setCapability( Shape3D.ALLOW_GEOMETRY_READ ); 
		m_VOIShape.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE ); 
		m_BoxSwitch.addChild( m_VOIShape );
		
		m_BranchGroupRT.addChild( m_BoxSwitch );
	}

	public Shape3D getVOIShape() {
		return m_VOIShape;
    }
	
	/**
	 * Swaps between the two prebuilt appearances, so no new objects are created per toggle; before
	 * createDrawMask this does nothing.
	 */
	public void setDrawMaskTransparency(boolean enableTransparency)
	{
		if (m_MaskShape != null) {

			m_MaskShape.setAppearance( enableTransparency ? m_MaskShapeTransparentAppearance : m_MaskShapeAppearance );

		}
	}
	
	/**
	 * The mask shape starts with null geometry; content is supplied later through getMaskShape,
	 * which the geometry capabilities allow on the live graph.
	 */
	public void createDrawMask(boolean enableTransparency) {
		 //mask
		m_MaskSwitch = new Switch( Switch.CHILD_MASK );
		m_MaskSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE );
		
		m_MaskShapeAppearance = createAppearance( false );
		m_MaskShapeTransparentAppearance = createAppearance( true );		
		
		m_MaskShape = new Shape3D( null,
									enableTransparency ? m_MaskShapeTransparentAppearance : m_MaskShapeAppearance);
		m_MaskShape.setCapability( Shape3D.ALLOW_GEOMETRY_READ ); 
		m_MaskShape.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );
		// Required by setDrawMaskTransparency, which replaces the appearance after the scene is
		// compiled and live.
		m_MaskShape.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
		m_MaskSwitch.addChild( m_MaskShape );
		
		m_BranchGroupRT.addChild( m_MaskSwitch );
	}


	/**
	 * Order matters: all shapes are added before the overlay group and scene are compiled, the
	 * scene is made live through addBranchGraph, and only then is the off-screen canvas attached
	 * and the camera applied.
	 */
	public void init() {
		// Lights Setup
		Color3f ambientColor = new Color3f( 0.05f, 0.05f, 0.05f );
		
		Color3f light1Color = new Color3f( 0.4f, 0.4f, 0.4f );
		Vector3f light1Direction = new Vector3f( 0.0f, 0.0f, -1.0f );

		// Both lights affect everything within radius 10000 of the origin; the ambient term is dim
		// (0.05) and the directional light (0.4) points down -z until setLightDirection changes
		// it.
		BoundingSphere bounds = new BoundingSphere( new Point3d( 0.0, 0.0, 0.0 ), 10000.0 );
		AmbientLight ambientLight = new AmbientLight( ambientColor );
		ambientLight.setInfluencingBounds( bounds );
		scene.addChild( ambientLight );

		light1 = new DirectionalLight( light1Color, light1Direction );
		light1.setEnable( true );
		light1.setInfluencingBounds( bounds );
		light1.setCapability( DirectionalLight.ALLOW_DIRECTION_WRITE );
		scene.addChild( light1 );
		
		// Initializing Preview panel elements
		drawVoiBox();
		createDrawMask( true );
		// The profile plane exists only for the ceph dialog, so the profile setters and getters
		// depend on this flag.
		if(m_RTP.m_IsCephDialog==true){
			drawProfile();
		}	

		m_BranchGroupRT.compile();
		scene.compile();

		// Geometry sorting lets the half-transparent mask draw back to front, and not freezing the
		// depth buffer keeps transparent parts depth-tested against each other.
		universe.getViewer().getView().setDepthBufferFreezeTransparent( false );
		universe.getViewer().getView().setTransparencySortingPolicy( View.TRANSPARENCY_SORT_GEOMETRY );
		
		// Set the camera viewpoint
		universe.getViewingPlatform().setNominalViewingTransform();

		universe.addBranchGraph( scene );

		// createOffScreenCanvas also assigns the field itself; the assignment here repeats that
		// result.
		offScreenCanvas3D = createOffScreenCanvas( canvas );
		updateView();
	}

	public void destroy() { 
		// Cleans up the universe borrowed from the CubeRenderer, so that renderer's view is torn
		// down as well.
		universe.cleanup();
	}
	
	/**
	 * The ceph dialog gets its own new off-screen Canvas3D on a config with no double buffer;
	 * every other caller reuses CubeRenderer.RenderInitOffScreenCanvas3D. The on-screen Screen3D's
	 * pixel size and physical size are copied so both canvases project alike, and adding the
	 * canvas to the view makes it render the same scene.
	 */
	private Canvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D) {
		GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
		gct3d.setDoubleBuffer( GraphicsConfigTemplate3D.UNNECESSARY );
		GraphicsConfiguration gc = gct3d.getBestConfiguration( UITools.getCurrentGraphicsDevice().getConfigurations());
		if(m_RTP.m_IsCephDialog==true) 
			offScreenCanvas3D = new Canvas3D( gc , true );
		else offScreenCanvas3D = CubeRenderer.RenderInitOffScreenCanvas3D;
		Screen3D sOn = onScreenCanvas3D.getScreen3D();
		Screen3D sOff = offScreenCanvas3D.getScreen3D();
		
		Dimension dim = sOn.getSize();
		
		sOff.setSize( dim );
		sOff.setPhysicalScreenWidth( sOn.getPhysicalScreenWidth() * 1.0 );
		sOff.setPhysicalScreenHeight( sOn.getPhysicalScreenHeight() * 1.0 );
		
		universe.getViewer().getView().addCanvas3D( offScreenCanvas3D );

		return offScreenCanvas3D;
	}
	
	private class OffScreenCanvas3D extends Canvas3D {
		OffScreenCanvas3D(GraphicsConfiguration graphicsConfiguration, boolean offscreenflag) {
			super( graphicsConfiguration, offscreenflag );
		}

		/**
		 * Reallocates the shared buffer only when the requested size changes, waits for the
		 * current off-screen pass to finish and returns the buffer's image.
		 */
		BufferedImage doRender(BufferedImage bImage) {
			
			if (buffer == null || buffer.getWidth() != bImage.getWidth() ||
					buffer.getHeight() != bImage.getHeight()) {
				buffer = new ImageComponent2D( ImageComponent2D.FORMAT_RGBA, bImage );
				setOffScreenBuffer( buffer );
			}
		
			waitForOffScreenRendering();
			bImage = getOffScreenBuffer().getImage();
	        return bImage;
		}

		@Override
		public void postSwap ( ) {
			super.postSwap(); 
		}
	}

	/**
	 * Returns null when either dimension or the multiplier is not positive. Physical screen size
	 * is the pixel size times the multiplier, e.g. 800 by 600 with 0.001 gives 0.8 by 0.6. The
	 * canvas must be showing, since getLocationOnScreen is read from it.
	 */
	public BufferedImage getCanvasImage (BufferedImage bi, double multiplier) {
		
		if (bi.getWidth() <= 0 || bi.getHeight() <= 0 || multiplier <= 0)
		{
			RxLogWriter.LOG.error( "J3DPanelRT:getCanvasImage(): Screen dimensions are 0.0" );
			return null;
		}

		Point loc = canvas.getLocationOnScreen();
		
		offScreenCanvas3D.setOffScreenLocation( loc );
		double width = bi.getWidth() * multiplier;
		double height = bi.getHeight() * multiplier;
		
		offScreenCanvas3D.getScreen3D().setPhysicalScreenWidth( width );
		offScreenCanvas3D.getScreen3D().setPhysicalScreenHeight( height );

		// Resizing canvas, screen and buffer only on a size change avoids reallocating on every
		// frame; the read capabilities allow the image to be fetched back afterwards.
		if (buffer == null || buffer.getWidth() != bi.getWidth() ||
				buffer.getHeight() != bi.getHeight()) {
					
			offScreenCanvas3D.setSize( bi.getWidth(), bi.getHeight() );
			offScreenCanvas3D.getScreen3D().setSize( bi.getWidth(), bi.getHeight() );
			
			buffer = null;
			buffer = new ImageComponent2D( ImageComponent2D.FORMAT_RGBA, bi );
			buffer.setCapability( ImageComponent2D.ALLOW_IMAGE_READ );
			buffer.setCapability( ImageComponent2D.ALLOW_FORMAT_READ );
			buffer.setCapability( ImageComponent2D.ALLOW_SIZE_READ );
			buffer.setCapability( ImageComponent2D.ALLOW_IMAGE_WRITE );
			
			offScreenCanvas3D.setOffScreenBuffer( buffer );
		}

        // Applies the latest camera setters before rendering, then blocks until the off-screen
        // pass completes so the returned image is finished.
        updateView();
        // repaint
       	offScreenCanvas3D.renderOffScreenBuffer();
       	offScreenCanvas3D.waitForOffScreenRendering();

       	return offScreenCanvas3D.getOffScreenBuffer().getImage();
	}
	
	/**
	 * lookAt yields a world-to-eye transform; inverting it gives the eye placement the view
	 * platform expects. An exception from lookAt or invert leaves the view untouched, since
	 * nothing is set before them, and every exception here is swallowed.
	 */
	public void updateView() {
		try {
			Transform3D viewTransform = new Transform3D();
			viewTransform.lookAt( m_Eye, m_COI, m_Up );
			viewTransform.invert();

			if (m_ParallelProjection) {
				universe.getViewer().getView().setProjectionPolicy( View.PARALLEL_PROJECTION );	
			} else {
				universe.getViewer().getView().setProjectionPolicy( View.PERSPECTIVE_PROJECTION );
				// FOV is stored in degrees, so the default 40 becomes about 0.698 radians; it
				// matters only for perspective projection.
				universe.getViewer().getView().setFieldOfView( Math.toRadians( m_FOV ));
			}
			universe
					.getViewer().getView().setScreenScalePolicy( View.SCALE_EXPLICIT);
			universe
					.getViewer().getView().setScreenScale( 1.0 );
			
			universe.getViewer().getView().setFrontClipPolicy( View.VIRTUAL_EYE );
			universe.getViewer().getView().setFrontClipDistance( m_FrontClipDistance );
			universe.getViewer().getView().setBackClipDistance( 1000. );
			
			universe.getViewingPlatform().getViewPlatformTransform().setTransform( viewTransform );

		} catch (Exception s) {
		}
	}

	public void setLightDirection(float dx, float dy, float dz) {
		light1.setDirection( dx, dy, dz );
	}

	public void setFOV(double fov) {
		m_FOV = fov;
	}

	public void setFrontClipDistance(double d) {
		m_FrontClipDistance = d;	
	}

	/**
	 * The reference is stored, not copied, so later changes to the caller's point reach the next
	 * updateView.
	 */
	public void setEye(Point3d eye) {
		m_Eye = eye;
	}

	public void setCOI(Point3d coi) {
		m_COI = coi;
	}

	public void setUp(Vector3d up) {
		m_Up = up;
	}

	/**
	 * true selects parallel projection, false perspective with m_FOV.
	 */
	public void setProjection(boolean temp) {
		m_ParallelProjection = temp;
	}
}
