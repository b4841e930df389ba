/*
 * Builds a Java 3D scene that shows an implant model and a sleeve model loaded from STL files. The
 * scene is drawn either on an on-screen canvas inside this panel or on an off-screen canvas that
 * renders to images. init creates the canvases, builds the scene graph through createSceneGraph
 * and createImplantBranchGP, attaches it to a SimpleUniverse and records a home view. init must
 * run before the update methods, which return at once while their switch is null. updateImplant
 * and updateSleeve empty their switch, then load a shape through getStlShape on the caller's
 * thread or a new thread and attach it under a per-model transform. A generation counter guarded
 * by m_UpdateLock stops an implant load from attaching after a later clear or update.
 */
package belsatec.implant;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.util.BitSet;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.tools.DatabaseController;
import belsatec.uikit.UITools;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.tools.STLObjectJ3D;

public class ImplantModelRenderer extends JPanel  {

	/**
	 * Set by init only in on-screen mode; in off-screen mode it stays unset and the universe is
	 * built on m_OffCanvas instead.
	 */
	public Canvas3D m_Canvas;
	/**
	 * Created by init whenever that call's canvas field is still null, in either mode; only in
	 * off-screen mode is it the canvas the universe renders to.
	 */
	public MyOffScreenCanvas3D m_OffCanvas;
	
	/**
	 * Fixed by the constructor. It decides which canvas the universe uses, whether the canvas
	 * joins the panel and whether mouse orbiting is installed.
	 */
	boolean m_OffScreen = false; 
	
	/**
	 * Multiplies the base off-screen size of 130 x 300; with 3 the canvas becomes 390 x 900
	 * pixels.
	 */
	public float m_OffScreenScaler = 3;	
	
	// define some global variables that apply to the whole universe
	BoundingSphere m_Bounds;

	// define some global variables that apply to the actual scene graphs
	BranchGroup m_Root, m_BehaviorBranch;
	/**
	 * Scale and rotation applied to the whole scene, built in createSceneGraph.
	 */
	Transform3D m_SceneTransform;
	TransformGroup m_SceneTransformGroup;
	/**
	 * Shifts the model group down along y, below the scene scale and rotation.
	 */
	Transform3D m_ObjTransform;
	TransformGroup m_ObjTransformGroup;

	Transform3D m_LightTransform1, m_LightTransform2;
	TransformGroup m_Light1TransformGroup, m_Light2TransformGroup;

	/**
	 * Each switch shows all of its children and is emptied before a new shape is attached, so a
	 * view normally holds the latest shape only.
	 */
	private Switch m_ImplantSwitch;
	private Switch m_SleeveSwitch;
	private Switch m_AbutmentSwitch;
	
	/**
	 * Per-model translations; each load overwrites the previous one with the caller's vector.
	 */
	TransformGroup m_ImplantTransformGrp;
	TransformGroup m_SleeveTransformGrp;
	
	// the color in which to render
	Color3f m_Color = new Color3f(Color.YELLOW);

	Color m_BackgroundColor = Color.BLACK;
	
	private SimpleUniverse m_Universe = null;
	private DatabaseController m_DatabaseController;
	
	// this is the basic behaviour that is associated with the current view
	private OrbitBehavior	m_OrbitBehaviour	= null;
	/**
	 * View platform transform read at the end of init; after each load the orbit behaviour is
	 * reset to it.
	 */
	private Transform3D     m_HomeTransform;
	/**
	 * Guards m_UpdateGeneration and the attach step in updateImplantImpl, so a check of the
	 * generation and the attach happen as one step.
	 */
	private final Object    m_UpdateLock = new Object();
	/**
	 * Incremented by every clear(); a background load compares its captured value with this before
	 * attaching.
	 */
	private int             m_UpdateGeneration = 0;
	
	
	/**
	 * 
	 * For creating offscreen images with alpha channel
	 *
	 */
	public class MyOffScreenCanvas3D extends Canvas3D {
		
		  /**
		   * init passes true for offScreen, so this canvas draws into an off-screen buffer instead
		   * of a window.
		   */
		  MyOffScreenCanvas3D(GraphicsConfiguration graphicsConfiguration, boolean offScreen) {
			    super(graphicsConfiguration, offScreen);			    
			}

			/**
			 * Called by Java 3D after a buffer swap; the override does nothing.
			 */
			@Override
			public void postSwap() { 	
			}
			
			/**
			 * Renders one frame into a new ABGR image of the given size and returns the buffer's
			 * image. The canvas must already be attached to a view, as init arranges in off-screen
			 * mode.
			 */
			public BufferedImage doRender(int width, int height) {
				
			    BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
			    ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bImage);
			    
			    // The buffer must be set before rendering starts. waitForOffScreenRendering blocks
			    // until the frame is finished, so the image read next is complete.
			    setOffScreenBuffer(buffer);
			    renderOffScreenBuffer();
			    waitForOffScreenRendering();
			    bImage = getOffScreenBuffer().getImage();
			    return bImage;
			}
		
	}

  
	/**
	 * Stores the settings only; nothing is built until init is called.
	 */
	public ImplantModelRenderer(DatabaseController databaseController, Color backGroundColor, boolean offScreenGeneration) {

		m_DatabaseController = databaseController;
		m_BackgroundColor = backGroundColor;
		m_OffScreen = offScreenGeneration;
			
		
	}
	
	/**
	 * Keeps the defaults: black background and on-screen rendering.
	 */
	public ImplantModelRenderer(DatabaseController databaseController) {
		m_DatabaseController = databaseController;
	}

	/**
	 * One canvas slot per caller kind; init creates a canvas only while the chosen slot is null.
	 */
	public Canvas3D RenderInit_canvas_imp2D;
	
	public Canvas3D RenderInit_canvas_imp3D;
	
	/**
	 * The flag picks which canvas slot is used; both branches otherwise do the same work. The
	 * panel's layout is first set to FlowLayout and later replaced by BorderLayout.
	 */
	public void init(boolean call_from_imp2D) {
		
		
		setLayout( new FlowLayout() );				
		
		if (call_from_imp2D)
		{
			// now create our viewing window
			if (RenderInit_canvas_imp2D == null)
			{
				if (m_OffScreen == false)
				{
					GraphicsConfiguration config_imp2D = UITools
							.getGraphicsConfigurationsForComponent(this);
					RenderInit_canvas_imp2D = new Canvas3D( config_imp2D );
					m_Canvas = RenderInit_canvas_imp2D;
				}
				
				// The off-screen canvas uses the default preferred configuration rather than the
				// panel's configuration.
				GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
				m_OffCanvas = new MyOffScreenCanvas3D(config, true);
			}
		}
		else
		{
			// now create our viewing window
			if (RenderInit_canvas_imp3D == null)
			{
				if (m_OffScreen == false) 
				{
					GraphicsConfiguration config_imp3D = UITools
						.getGraphicsConfigurationsForComponent(this);
					RenderInit_canvas_imp3D = new Canvas3D( config_imp3D );
					m_Canvas = RenderInit_canvas_imp3D;
				}
			
				GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
				m_OffCanvas = new MyOffScreenCanvas3D(config, true);
			}
		}		
	

		
		// set the canvas size
		if (m_OffScreen == false) 
		{
			// In on-screen mode the canvas is pinned to 128 x 400 by its size, preferred, minimum
			// and maximum size.
			Dimension sz = new Dimension(128, 400);
			m_Canvas.setSize( sz.width, sz.height );
			m_Canvas.setPreferredSize( sz );
			m_Canvas.setMinimumSize( sz );
			m_Canvas.setMaximumSize( sz );
			m_Canvas.setSize( sz );			
		}

		
		// add the canvas to the panel
		setLayout( new BorderLayout( ) );
		
		setAlignmentY(Component.CENTER_ALIGNMENT);

		if (m_OffScreen == false) 
		{
			add( m_Canvas, BorderLayout.CENTER );
		}
				
		setBackground(m_BackgroundColor);
				
		


		// create the scene graph
		BranchGroup scene = createSceneGraph();

		// create a new universe and attach it to the canvas
		if (m_OffScreen) 
		{		
			// The universe owns the view; only the canvas given here is rendered to.
			m_Universe = new SimpleUniverse( m_OffCanvas );
		}
		else
		{
			m_Universe = new SimpleUniverse( m_Canvas );
		}
		
		// set the viewing angle
		ViewingPlatform viewingPlatform = m_Universe.getViewingPlatform();
		// Moves the viewer back along z so that the region around the origin fits the field of
		// view. The home transform read below starts from this position.
		viewingPlatform.setNominalViewingTransform();		
		
		if (m_OffScreen == false) 
		{								
			// this allows the user to move around the universe with the mouse
			m_OrbitBehaviour = new OrbitBehavior(m_Canvas, 2048);

			// Reverses the mouse direction for rotation and translation.
			m_OrbitBehaviour.setReverseRotate(true);
			m_OrbitBehaviour.setReverseTranslate(true);
			
			// set the bounding area for the behavior
			BoundingSphere bounds = new BoundingSphere( new Point3d( 0.0,0.0,0.0 ), 100.0 );									
			// The orbit behaviour only runs while its scheduling bounds, a sphere of radius 100 at
			// the origin, meet the view.
			m_OrbitBehaviour.setSchedulingBounds( bounds );

			
			// apply the orbit behaviour
			viewingPlatform.setViewPlatformBehavior( m_OrbitBehaviour );
		}
		

		// now add the scene to the universe
		m_Universe.addBranchGraph( scene );
				
		m_HomeTransform = new Transform3D();	
		
		ViewingPlatform vp = m_Universe.getViewingPlatform();
				
		// Copies the current view transform, whose translation is then moved by 1e-5 along z and
		// stored back.
		vp.getViewPlatformTransform().getTransform(m_HomeTransform);
		
		Vector3d transVector = new Vector3d();
				

		m_HomeTransform.get(transVector);
		
		// nudge the home position slightly along z
		transVector.z += 0.00001;
		m_HomeTransform.setTranslation(transVector);
		
		
		

		if (m_OffScreen) 
		{
			// With the scaler at 3 this gives 390 x 900 pixels. The screen's physical size of 1 by
			// 300/130 keeps the same 130:300 proportion as the pixels.
			m_OffCanvas.setSize( (int) (m_OffScreenScaler*130), (int) (300 * m_OffScreenScaler));
			
			
			Screen3D sOff = m_OffCanvas.getScreen3D();
			
			Dimension dim = new Dimension((int)(m_OffScreenScaler*130), (int) (300 * m_OffScreenScaler));
			
			sOff.setSize(dim);
		    sOff.setPhysicalScreenWidth(1d);
		    sOff.setPhysicalScreenHeight(300d/130d);		
		}
		
	}
	
	
	
	
	
	
	/**
	 * Removes the locales and frees the universe's resources. Because the field is set to null
	 * afterwards, a second call does nothing.
	 */
	public void destroy() 
	{
		if (m_Universe != null ) 
		{
			m_Universe.removeAllLocales();
			
			m_Universe.cleanup();
			
			m_Universe = null;
		}
	}
	
	// create the geometry for the scene graph
	public BranchGroup createSceneGraph() {

		// define some basic colors to use later
		Color3f sphereColor = new Color3f( .1f, .7f, .9f );
		// Uses m_BackgroundColor as set by the constructor; the one-argument constructor leaves it
		// black.
		Color3f bgColor = new Color3f( m_BackgroundColor );
		Color3f lightColor = new Color3f( .3f, .3f, .3f );

		// create the root of the branch group
		BranchGroup root = new BranchGroup();
	

		// scale and tilt the whole scene
		m_SceneTransform = new Transform3D();

		// The scene is scaled by 0.12, and mul appends a rotation about y of -PI/5 (-36 degrees).
		// The model turns and shrinks together.
		m_SceneTransform.setScale(0.12f);
		Transform3D yrot = new Transform3D();
		yrot.rotY(-Math.PI/5.0);
		m_SceneTransform.mul(yrot);
		
		m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
		// Read and write capability keep this transform changeable after the graph is live.
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		root.addChild(m_SceneTransformGroup);

		// bounds for the background and the lights
		m_Bounds = new BoundingSphere( new Point3d( 0.0, 0.0, 0.0), 100.0 );
		
		Background bg = new Background(bgColor);
		// The background only applies while the view lies inside the radius-100 sphere around the
		// origin.
		bg.setApplicationBounds(m_Bounds);
		m_SceneTransformGroup.addChild(bg);
		

		// create transforms for the two directional lights that will
		// be in our scene.  these lights will be attached to the
		// m_SceneTransformGroup so they will rotate along with the objects
		// in our scene.
		
		m_LightTransform1 = new Transform3D();
		m_LightTransform2 = new Transform3D();

		// The light positions become translations of two transform groups under the scene group.
		// The same vectors are then negated to give the light directions.
		Vector3d lightPos1 = new Vector3d( 0.0, 1.0, 2.0 );
		Vector3d lightPos2 = new Vector3d( 1.0, 0.0, -2.0 );

		m_LightTransform1.set(lightPos1);
		m_LightTransform2.set(lightPos2);

		m_Light1TransformGroup = new TransformGroup( m_LightTransform1 );
		m_Light2TransformGroup = new TransformGroup( m_LightTransform2 );

		m_SceneTransformGroup.addChild( m_Light1TransformGroup );
		m_SceneTransformGroup.addChild( m_Light2TransformGroup );

		// create two directional lights and attach them to the
		// scene graph.

		
		// the direction arguments are not translated around when the
		// objects in the scene are rotated.  we need to negate
		// the values since we want to have the lights shine into
		// the object...
		
		lightPos1.negate();
		// For example (0, 1, 2) becomes the direction (0, -1, -2), pointing from the light
		// position toward the origin.
		lightPos2.negate();

		Vector3f lightDir1 = new Vector3f( lightPos1 );
		Vector3f lightDir2 = new Vector3f( lightPos2 );

		Light dirLight1 = new DirectionalLight(lightColor, lightDir1);
		Light dirLight2 = new DirectionalLight(lightColor, lightDir2);

		// Each light only affects geometry inside m_Bounds.
		dirLight1.setInfluencingBounds(m_Bounds);
		dirLight2.setInfluencingBounds(m_Bounds);

		m_SceneTransformGroup.addChild(dirLight1);
		m_SceneTransformGroup.addChild(dirLight2);
		

		// object group, shifted down along y
		m_ObjTransform = new Transform3D();
		
		
		// With the scene scale of 0.12, this -7 shift moves the models down by 0.84 in view units.
		m_ObjTransform.setTranslation(new Vector3d(0, -7.0, 0));
		
		m_ObjTransformGroup = new TransformGroup( m_ObjTransform );
		// Write capability allows this transform to be changed once the graph is live.
		m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SceneTransformGroup.addChild(m_ObjTransformGroup);

		
		// createImplantBranchGP also sets the switch and transform-group fields that the update
		// methods use.
		m_ObjTransformGroup.addChild(createImplantBranchGP());


		// create an ambient light
		Color3f ambientColor = new Color3f( .1f, .1f, .1f );
		AmbientLight ambientLightNode = new AmbientLight(ambientColor);
		ambientLightNode.setInfluencingBounds(m_Bounds);
		// The ambient light and the two directional lights below sit in the model group, so they
		// move with the model's offset.
		m_ObjTransformGroup.addChild(ambientLightNode);


		// create a couple of lights and attach them to
		// m_ObjTransformGroup
		Color3f light1Color = new Color3f(0.5f, 0.5f, 0.5f);
		// The two lights shine along opposite diagonals, (1,1,1) and (-1,-1,-1), so both sides of
		// the model are lit.
		Vector3f light1Direction  = new Vector3f(1.0f, 1.0f, 1.0f);

		Color3f light2Color = new Color3f(0.5f, 0.5f, 0.5f);
		Vector3f light2Direction  = new Vector3f(-1.0f, -1.0f, -1.0f);
		
		DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
		light1.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(light1);

		DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
		light2.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(light2);

		
		ColoringAttributes sphereColorAttr = new ColoringAttributes();
		sphereColorAttr.setColor(sphereColor);

		Appearance sphereAppearance = new Appearance();
		sphereAppearance.setColoringAttributes(sphereColorAttr);

		return root;
	}
	
	
	/**
	 * Empties both switches. Only the implant side bumps the generation, so an implant load still
	 * running is discarded while a sleeve load is not.
	 */
	public void clear()
	{
		
		synchronized (m_UpdateLock) {
			// A load still running for an earlier update no longer attaches its shape.
			m_UpdateGeneration++;
			if (m_ImplantSwitch != null) {
				m_ImplantSwitch.removeAllChildren();			
			}
		}


		// The sleeve switch is emptied outside the lock.
		if (m_SleeveSwitch != null ) {
			m_SleeveSwitch.removeAllChildren();
		}
		
	}
	
	/**
	 * Removes the sleeve shape only; the implant and the generation counter stay unchanged.
	 */
	public void clearSleeve() {	
		if (m_SleeveSwitch != null ) {
			m_SleeveSwitch.removeAllChildren();
		}
	}
	
	
	/**
	 * Loads the shape, wraps it in a detachable compiled branch and attaches it under the implant
	 * switch. It attaches only if no clear has run since the caller captured the generation.
	 */
	private void updateImplantImpl(String geometryPath, String sourceFile, Color color, Vector3d translation, int generation)
	{
		try
		{
			
			if (sourceFile != null)
			{			
				// getStlFile supplies the file name for the path and file; getStlShape returns
				// null when the name is null or the file cannot be read.
				Shape3D implantShape = this.getStlShape(m_DatabaseController.getStlFile(geometryPath, sourceFile), color);
	
				if (implantShape != null ) 
				{				
					BranchGroup bg = new BranchGroup();		
					// ALLOW_DETACH lets removeAllChildren on the live switch remove this branch
					// later.
					bg.setCapability(BranchGroup.ALLOW_DETACH);
					bg.addChild(implantShape);
					bg.compile();
					Transform3D trans = new Transform3D();
					trans.setTranslation(translation);				
					// For example, update A captures generation 1 and update B's clear raises it
					// to 2; when A's load finishes, 1 != 2, so it returns without touching the
					// scene.
					synchronized (m_UpdateLock) {
						// A later update or clear has replaced this load.
						if (generation != m_UpdateGeneration)
							return;
						// Both the translation and the attach happen under the lock, so a
						// discarded load changes neither.
						m_ImplantTransformGrp.setTransform(trans);
						m_ImplantSwitch.addChild(bg);
					}
					// Only in on-screen mode is there an orbit behaviour; it then returns the view
					// to the stored home position.
					if (m_OrbitBehaviour != null) 
					{
						m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
						m_OrbitBehaviour.goHome();
					}
				}
				else
				{
					RxLogWriter.LOG.debug("Rendering Implant stl file not found: path: " + geometryPath + " , file:" + sourceFile);
				}
			}
			else
			{
				RxLogWriter.LOG.debug("Rendering Implant stl is null");
			}
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	/**
	 * Empties the switches, captures the generation and then loads. When sync is true the load
	 * runs on a new thread and this method returns at once; when it is false the load runs on the
	 * calling thread.
	 */
	public void updateImplant(final String geometryPath, final String sourceFile, final Color color, final Vector3d translation, boolean sync) {

		if (m_ImplantSwitch == null) {
			return;
		}
		
		final int generation;
		synchronized (m_UpdateLock) {
			// clear() takes the same lock again; Java monitors are reentrant, so no other clear
			// can run between the increment and the capture.
			clear();
			generation = m_UpdateGeneration;
		}
		

		if (sync) {
			Thread implantThread = new Thread(new Runnable() {
						@Override
						public void run() {
							updateImplantImpl(geometryPath, sourceFile, color, translation, generation);
					}
			  });
			  implantThread.start();
		} else {
			updateImplantImpl(geometryPath, sourceFile, color, translation, generation);
		}
	}
	
	
	/**
	 * Shortcut that always loads on a new thread.
	 */
	public void updateImplant(final String geometryPath, final String sourceFile, final Color color, final Vector3d translation) {
		updateImplant(geometryPath, sourceFile, color, translation, true);
	}
	

	
	
	/**
	 * Same steps as the implant load, but the file always comes from "geometries/sleeves/" and
	 * there is no generation check. A null sourceFile does nothing, and exceptions are logged at
	 * debug level.
	 */
	public void updateSleeveImpl(String sourceFile, Color color, Vector3d translation)
	{
		try
		{
				
			if (sourceFile != null)
			{			
				
				Shape3D implantShape = this.getStlShape( 
						m_DatabaseController.getStlFile("geometries/sleeves/", sourceFile), color);
	
				if (implantShape != null ) {
				
					BranchGroup bg = new BranchGroup();		
					bg.setCapability(BranchGroup.ALLOW_DETACH);
					bg.addChild(implantShape);
					bg.compile();
		
					Transform3D trans = new Transform3D();
					trans.setTranslation(translation);
					
					// Replaces the sleeve translation before the branch is attached.
					m_SleeveTransformGrp.setTransform(trans);
					
					m_SleeveSwitch.addChild(bg);
					
					if (m_OrbitBehaviour != null) 
					{
						m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
						m_OrbitBehaviour.goHome();
					}
				}
				else
				{
					RxLogWriter.LOG.debug("Rendering Sleeve stl file not found: path: geometries/sleeves/ , file:" + sourceFile );
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("Got exception while trying to update sleeve: " + e.getLocalizedMessage());
		}
	}
	
	
	
	/**
	 * Returns at once before init has built the scene. Otherwise it empties the sleeve switch and
	 * loads on a new thread when synced is true, or on the calling thread when it is false.
	 */
	public void updateSleeve(final String sourceFile, final Color color, final Vector3d translation, boolean synced)
	{
			
		if (m_SleeveSwitch == null) {
			return;
		}
		
		if (m_SleeveSwitch != null ) {
			m_SleeveSwitch.removeAllChildren();
		}

		
		if (synced) {
			Thread implantThread = new Thread(new Runnable() {
						@Override
						public void run() {
							updateSleeveImpl(sourceFile, color, translation);
					}
			  });
			  implantThread.start();
		} else {
			updateSleeveImpl(sourceFile, color, translation);
		}
	}
	
	
	/**
	 * Shortcut that always loads the sleeve on a new thread.
	 */
	public void updateSleeve(final String sourceFile, final Color color, final Vector3d translation) 
	{		
		updateSleeve(sourceFile, color, translation, true);
	}
	


	
	/**
	 * Writes to the view platform transform, ending with the translation (0, 0.4, 0).
	 */
	private void setViewLocation()
	{

		Vector3d viewVector = new Vector3d( 0.0, 0.4, 0.0 );
		Transform3D viewTransform = new Transform3D();

		TransformGroup tg = m_Universe.getViewingPlatform().
								getViewPlatformTransform();


		tg.getTransform( viewTransform );
		Matrix4d matView = new Matrix4d();
				
		matView.rotX( -Math.PI / 2.0 );
		   
		matView.m03 = viewVector.x;
		matView.m13 = viewVector.y;
		viewTransform.set( matView );

		viewTransform.set(viewVector);

		tg.setTransform( viewTransform );
		
	}
	
	
	/**
	 * Returns null when fileName is null or the bytes cannot be read. Names ending in ".STLO",
	 * with the ending matched without regard to case after trimming, are loaded as bytes first;
	 * any other name is passed to STLObjectJ3D as a path.
	 */
	private Shape3D getStlShape(String fileName, Color color) {
		STLObjectJ3D stlo;

		Shape3D shape = null;
		
		if (fileName == null) 
		{
			shape = null;
		}
		else
		{
			stlo = null;
	
			// For example " part.stlo " is trimmed and upper-cased to "PART.STLO", so it takes the
			// byte-loading branch.
			if (fileName.trim().toUpperCase().endsWith(".STLO")) {	
				
				final byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(fileName);
				
				// A null byte array is logged as an error and leads to a null shape, which the
				// callers log at debug level.
				if (stlBytes != null) {				 
					stlo = new STLObjectJ3D(stlBytes , color);							
					shape = stlo.getShape();															
				}
				else
				{
					String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " + fileName;
					RxLogWriter.LOG.error(errMsg);	
					shape = null;				
				}
	
			} else {
				stlo = new STLObjectJ3D(fileName, color);
				shape = stlo.getShape();
			}
		}		
		
		return shape;
	}
	
	
	/**
	 * Builds two subtrees, transform group to switch, for the implant and the sleeve, and stores
	 * them in fields for the update methods.
	 */
	public BranchGroup createImplantBranchGP() {

		BranchGroup root = new BranchGroup();
		
		// The mask BitSet is empty, but setWhichChild(CHILD_ALL) shows every child whatever the
		// mask holds.
		m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		
		m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
		
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		// The children capabilities let the update methods add and remove shapes after the branch
		// is live.
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		m_ImplantTransformGrp = new TransformGroup();
		m_ImplantTransformGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ImplantTransformGrp.addChild(m_ImplantSwitch);
		
		root.addChild(m_ImplantTransformGrp);
		
		
		m_SleeveSwitch  = new Switch(Switch.CHILD_MASK, new BitSet());
		m_SleeveSwitch.setWhichChild(Switch.CHILD_ALL);
		m_SleeveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_SleeveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_SleeveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_SleeveSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_SleeveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_SleeveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_SleeveSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		
		m_SleeveTransformGrp = new TransformGroup();
		m_SleeveTransformGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SleeveTransformGrp.addChild(m_SleeveSwitch);		
		root.addChild(m_SleeveTransformGrp);


		// Compiling keeps the capabilities set above, so the switches and transforms stay
		// changeable.
		root.compile();
				
		return root;
	}

	
	
	/**
	 * Builds a lit Material from m_Color, with fixed red, green and white components when m_Color
	 * is null.
	 */
	private Appearance createAppearance() {
		
		
		Appearance appear = new Appearance();
		Material mat = new Material();
				
		if (m_Color == null) 
		{
			mat.setAmbientColor(1.0f, 0.0f, 0.0f);
			mat.setDiffuseColor(0.3f, 0.8f, 0.2f);
			mat.setSpecularColor(1.0f, 1.0f, 1.0f);
		}
		else
		{
			
			// With the default yellow, m_Color (1, 1, 0) becomes Color(255, 255, 0); darker()
			// scales each channel by 0.7 and truncates, giving (178, 178, 0).
			Color color = new Color(m_Color.x, m_Color.y, m_Color.z);					
			
			// The red channel is darkened twice and the others once. For yellow this gives ambient
			// (124/255, 178/255, 0), about (0.49, 0.70, 0), and diffuse (0.70, 0.70, 0).
			Color3f ambientColor = new Color3f((float) color.darker()
					.darker().getRed() / 255.0f, (float) color.darker()
					.getGreen() / 255.0f, (float) color.darker().getBlue() / 255.0f);
			Color3f diffuseColor = new Color3f((float) color.darker() .getRed() 
					/ 255.0f, (float) color.darker().getGreen() / 255.0f, 
					(float) color.darker().getBlue() / 255.0f);
			Color3f specularColor = new Color3f(1f, 1f, 1f);
			
			mat.setShininess(20.5f);
			mat.setAmbientColor(ambientColor);
			mat.setDiffuseColor(diffuseColor);
			mat.setSpecularColor(specularColor);
		}
		
		// The read and write capabilities allow the material colours to be read and changed after
		// the scene is live.
		mat.setCapability(Material.ALLOW_COMPONENT_READ);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		
		appear.setMaterial(mat);

		return appear;
		
	}



}
