/*
 * Swing panel that shows one abutment shape in a Java 3D view the user can orbit with the mouse.
 * init must run first: it attaches a shared Canvas3D, builds the scene graph through
 * createSceneGraph and createImplantBranchGP, and sets the home camera pose. After that,
 * updateAbutment empties the switch node and, on a worker thread, wraps the new shape in a branch
 * group, shifts it along y by half its length and returns the orbit to home. m_UpdateLock and a
 * generation counter make a request that is superseded before its thread runs add nothing. destroy
 * releases the universe.
 */
package belsatec.implant;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.util.BitSet;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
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

import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

/**
 * Abutment view shape renderer
 */

@SuppressWarnings("serial")
public class AbutmentModelRenderer extends JPanel{
		
	/**
	 * After init this points to the static shared canvas; destroy sets it back to null.
	 */
	Canvas3D m_Canvas;
	BoundingSphere m_Bounds;
	BranchGroup m_Root;
	BranchGroup m_BehaviorBranch;
	
	Transform3D m_SceneTransform;
	TransformGroup m_SceneTransformGroup;
	Transform3D m_ObjTransform;
	TransformGroup m_ObjTransformGroup;
	Transform3D m_LightTransform1, m_LightTransform2;
	TransformGroup m_Light1TransformGroup, m_Light2TransformGroup;
	/**
	 * Assigned in createImplantBranchGP; while it is null, before init, clear and updateAbutment
	 * do nothing.
	 */
	private Switch m_ImplantSwitch;
	
	Color3f m_Color = new Color3f(Color.YELLOW);
	/**
	 * Read once in createSceneGraph, so changing it afterwards does not recolor a scene that is
	 * already built.
	 */
	Color m_BackgroundColor = LAFConstants.GREY4;
	
	
	private SimpleUniverse m_Universe = null;
	private OrbitBehavior m_OrbitBehaviour;
	/**
	 * Viewer pose that the orbit behavior returns to on every updateAbutment.
	 */
	private Transform3D m_HomeTransform;
	/**
	 * Guards m_UpdateGeneration and every change to the switch's children.
	 */
	private final Object m_UpdateLock = new Object();
	/**
	 * Increases by one per updateAbutment call; a worker thread whose captured value no longer
	 * matches gives up.
	 */
	private int m_UpdateGeneration = 0;
	
	/**
	 * Shared canvas, created once with the component's GraphicsConfiguration
	 */
	public static Canvas3D RenderInitcanvas_abutmentDlg = null;
	
	
	
	public void init()
	{
		this.setLayout(new FlowLayout());
		// The canvas is created only by the first init of any instance, using that panel's
		// graphics configuration; later instances reuse it.
		if (RenderInitcanvas_abutmentDlg == null){
			GraphicsConfiguration config_abutment = UITools.getGraphicsConfigurationsForComponent(this);
			RenderInitcanvas_abutmentDlg = new Canvas3D(config_abutment);
		}
		
		m_Canvas = RenderInitcanvas_abutmentDlg;
		m_Canvas.setSize(130, 300);
		
		this.setLayout(new BorderLayout());
		this.setAlignmentY(JPanel.TOP_ALIGNMENT);
		this.add(m_Canvas, BorderLayout.CENTER);

		// Building the scene here also assigns m_ImplantSwitch; once addBranchGraph below makes
		// the graph live, only changes covered by granted capabilities are allowed.
		BranchGroup scene = createSceneGraph();
		m_Universe = new SimpleUniverse(m_Canvas);
		ViewingPlatform viewingPlatform = m_Universe.getViewingPlatform();
		viewingPlatform.setNominalViewingTransform();
		m_OrbitBehaviour = new OrbitBehavior(m_Canvas);
		
		// Both flags invert the mouse-drag direction for rotating and panning.
		m_OrbitBehaviour.setReverseRotate(true);
		m_OrbitBehaviour.setReverseTranslate(true);
		
		
		// The behavior runs only while this sphere of radius 100 at the origin intersects the
		// viewer's activation region.
		BoundingSphere bounds =	new BoundingSphere(new Point3d(0.0,0.0,0.0),100.0);
		m_OrbitBehaviour.setSchedulingBounds(bounds);
        viewingPlatform.setViewPlatformBehavior(m_OrbitBehaviour);

		m_Universe.addBranchGraph(scene);
		
        // home transform
        m_HomeTransform = new Transform3D();
        ViewingPlatform vp = m_Universe.getViewingPlatform();
        // lookAt gives a world-to-eye matrix; inverting it gives the platform pose, with the eye
        // at (0,0,5) looking at the origin and +y up.
        m_HomeTransform.lookAt(new Point3d(0.0, 0.0, 5.0),
        new Point3d(0.0, 0.0, 0.0),
        new Vector3d(0.0, 1.0, 0.0));
        m_HomeTransform.invert();
        vp.getViewPlatformTransform().setTransform(m_HomeTransform);
        
        // offset the home translation slightly along z
        Vector3d transVector = new Vector3d();
        // The translation reads back as (0,0,5), so the stored home becomes (0,0,5.00001).
        m_HomeTransform.get(transVector);
        transVector.z+= 1e-5;
        m_HomeTransform.setTranslation(transVector);
        
	}
	
	/**
	 * cleanup runs only if init created a universe; the static canvas keeps its reference, so a
	 * later init reuses it.
	 */
	public void destroy()
	{
		if (m_Universe != null)
			m_Universe.cleanup();
		m_Canvas = null;
	}
	
	/**
	 * Stores its nodes in fields that updateAbutment relies on later; the returned root becomes
	 * live only when init adds it.
	 */
	public BranchGroup createSceneGraph() {
		
		AmbientLight ambientLightNode;
        Color3f ambientColor;
		
		Color3f sphereColor = new Color3f(0.1f, 0.7f, 0.9f);
		Color3f bgColor = new Color3f(m_BackgroundColor);
		Color3f lightColor = new Color3f(0.3f, 0.3f, 0.3f);

		/* Create the root of the branch graph */
		BranchGroup root = new BranchGroup();

		/* scene transformgroup */
		m_SceneTransform = new Transform3D();
		// The product is scale times rotation, so points are first turned by -2π/10 (−36°) about y
		// and then scaled to 0.15; a 10-unit abutment appears 1.5 units tall.
		m_SceneTransform.setScale(0.15f);
		Transform3D yrot = new Transform3D();
		yrot.rotY(- 2* Math.PI / 10.0d);
		m_SceneTransform.mul(yrot);
		m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
		// These capabilities are required to read or replace this transform once the graph is
		// live.
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		root.addChild(m_SceneTransformGroup);

		// One region of radius 100 is shared by the background and every light; geometry outside
		// it gets no light from them.
		m_Bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100.0);

		/* background */
		Background bg = new Background(bgColor);
		bg.setApplicationBounds( m_Bounds);
		m_SceneTransformGroup.addChild(bg);
		
		/* add lights */
		m_LightTransform1 = new Transform3D();
		m_LightTransform2 = new Transform3D();
		Vector3d lightPos1 = new Vector3d(2.0, 0.0, 2.0);
		Vector3d lightPos2 = new Vector3d(2.0, 0.0, -2.0);
		m_LightTransform1.set(lightPos1);
		m_LightTransform2.set(lightPos2);
		m_Light1TransformGroup = new TransformGroup(m_LightTransform1);
		m_Light2TransformGroup = new TransformGroup(m_LightTransform2);
		m_SceneTransformGroup.addChild(m_Light1TransformGroup);
		m_SceneTransformGroup.addChild(m_Light2TransformGroup);
		
		// Each direction is its position negated, so the lights shine from (2,0,2) and (2,0,-2)
		// toward the origin, along (-2,0,-2) and (-2,0,2).
		Vector3f lightDir1 = new Vector3f(lightPos1);
		Vector3f lightDir2 = new Vector3f(lightPos2);
		lightDir1.negate();
		lightDir2.negate();
		Light dirLight1 = new DirectionalLight(lightColor, lightDir1);
		Light dirLight2 = new DirectionalLight(lightColor, lightDir2);
		dirLight1.setInfluencingBounds(m_Bounds);
		dirLight2.setInfluencingBounds(m_Bounds);
		// These lights hang under the scene group, so they turn with the -36° scene rotation.
		m_SceneTransformGroup.addChild(dirLight1);
		m_SceneTransformGroup.addChild(dirLight2);
		
		/* object transformgroup */
		m_ObjTransformGroup = new TransformGroup();
		// Write access is needed because updateAbutment replaces this transform after the graph is
		// live.
		m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SceneTransformGroup.addChild(m_ObjTransformGroup);

		/* add implant switch to object transformgroup */
		m_ObjTransformGroup.addChild( createImplantBranchGP());
		
		// Create a ambientLight node.
        ambientColor = new Color3f(0.1f, 0.1f, 0.1f);
        // A dim 0.1 ambient term plus two 0.75 lights along (1,1,1) and (-1,-1,-1), pointing in
        // opposite directions, light the object from both sides.
        ambientLightNode = new AmbientLight(ambientColor);
        ambientLightNode.setInfluencingBounds(m_Bounds);
        m_ObjTransformGroup.addChild(ambientLightNode);
        
        // Create a directional light node.
        Color3f light1Color = new Color3f(.75f, .75f, 0.75f);
        Vector3f light1Direction = new Vector3f(1.0f, 1.0f, 1.0f);
        Color3f light2Color = new Color3f(.75f, .75f, 0.75f);
        Vector3f light2Direction = new Vector3f(-1.0f, -1.0f, -1.0f);

        DirectionalLight light1
            = new DirectionalLight(light1Color, light1Direction);
        light1.setInfluencingBounds(m_Bounds);
        m_ObjTransformGroup.addChild(light1);

        DirectionalLight light2
            = new DirectionalLight(light2Color, light2Direction);
        light2.setInfluencingBounds(m_Bounds);
        m_ObjTransformGroup.addChild(light2);
        
        // Create the coloring attributes and set them into
        // an Appearance.
        ColoringAttributes sphereColorAttr = new ColoringAttributes();
        sphereColorAttr.setColor(sphereColor);

        Appearance sphereAppearance = new Appearance();
        sphereAppearance.setColoringAttributes(sphereColorAttr);

		return root;
	}
	
	/**
	 * Removes every displayed abutment branch; this relies on ALLOW_CHILDREN_WRITE on the switch
	 * and ALLOW_DETACH on each child.
	 */
	public void clear(){
		if(m_ImplantSwitch!=null) 
			m_ImplantSwitch.removeAllChildren();
	}
	
	/**
	 * for abutment
	 * @param abutmentShape
	 * @param length
	 */
	public void updateAbutment(final Shape3D abutmentShape, final double length){
		
		// Without init there is no switch, orbit behavior or home transform to work with.
		if(m_ImplantSwitch==null)
			return;
		final int generation;
		// Example: calls A and B arrive in quick succession and get generations 1 and 2; when A's
		// thread takes the lock it sees 2, returns, and only B's shape is added.
		synchronized (m_UpdateLock) {
			generation = ++m_UpdateGeneration;
			clear();
		}
		
		// The caller returns at once; the shape appears only after this thread runs.
		Thread abutmentThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {

					// The whole build runs under the lock, so another call's clear cannot
					// interleave with this add.
					synchronized (m_UpdateLock) {
					// A newer call has superseded this one.
					if (generation != m_UpdateGeneration)
						return;
					if (abutmentShape == null || abutmentShape == null)
						return;
					// Only a BranchGroup may be attached to a live group, so the shape is wrapped;
					// ALLOW_DETACH lets clear remove it later.
					BranchGroup bg = new BranchGroup();
					bg.setCapability(BranchGroup.ALLOW_DETACH);
					bg.addChild(abutmentShape);
					bg.compile();
					
					// The int cast truncates toward zero: a length of 7.5 gives -3.75, then -3, so
					// the translation is -3.0.
					double halfLen = (int) (-1.0*length / 2.0);
					// A fresh transform replaces the previous one, so offsets from earlier calls
					// do not add up.
					m_ObjTransform = new Transform3D();
					m_ObjTransform.setTranslation(new Vector3d(0.0, halfLen, 0.0));
					m_ObjTransformGroup.setTransform(m_ObjTransform);
					
					//  add to group
					m_ImplantSwitch.addChild(bg);
					
					// Every update sends the viewer back to (0,0,5.00001), undoing any earlier
					// orbiting.
					m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
					m_OrbitBehaviour.goHome();
					}
				
				} catch (Exception e) {
					// Failures are only logged; the thread ends and nothing reaches the caller.
					RxLogWriter.LOG.catching(e);				
			}
		}}); 
		abutmentThread.start();
	}
	
	private void setViewLocation(){
		
		
		Vector3d viewVector = new Vector3d(0.0, 0.4, 0);
		Transform3D viewTransform = new Transform3D();
		TransformGroup tg= m_Universe.getViewingPlatform().getViewPlatformTransform();
		tg.getTransform(viewTransform);
		
		
		Matrix4d matView = new Matrix4d();
		matView.rotX( -Math.PI/2d);
		matView.m03 = viewVector.x;
		matView.m13 = viewVector.y;
		viewTransform.set(matView);
		
		
        //move the view
        viewTransform.set(viewVector);
        tg.setTransform(viewTransform);
	}

	/**
	 * Creates a new switch and stores it in m_ImplantSwitch; the enclosing group is compiled
	 * before it goes live.
	 */
	public BranchGroup createImplantBranchGP() {
		BranchGroup root = new BranchGroup();
		
		// The mask mode and the empty BitSet set here are replaced by setWhichChild below, so the
		// mask has no effect.
		m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		// show all children
		m_ImplantSwitch.setWhichChild(-2);
		
		// These capabilities let clear and updateAbutment read, add and remove children once the
		// switch is live.
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		
		root.addChild(m_ImplantSwitch);
		root.compile();
		
		return root;
	}
	
	
	private Appearance createAppearance() {
		 Appearance appear = new Appearance();

	        Material material = new Material();
	        Color3f ambientColor;
	        Color3f diffuseColor;
	        Color3f  specularColor;
	        
	        if( m_Color == null ) {
	            material.setAmbientColor(1.0f,0.0f, 0.0f);
	            material.setDiffuseColor(0.3f, 0.8f, 0.2f);
	            material.setSpecularColor(1.0f, 1.0f, 1.0f);
	          
	        } else {
	        	Color tmpColor = new Color(m_Color.x, m_Color.y, m_Color.z);
	            
	        	ambientColor = new Color3f(tmpColor.darker().darker().getRed() / 255f,
	        			tmpColor.darker().getGreen() / 255f,
	        			tmpColor.darker().getBlue() / 255f);
	            diffuseColor = new Color3f(tmpColor.darker().getRed() / 255f,
	            			tmpColor.darker().getGreen() / 255f,
	            			tmpColor.darker().getBlue() / 255f);
	            specularColor = new Color3f(1.0f, 1.0f, 1.0f);
	            
	            material.setShininess(20.5f);
	            material.setAmbientColor(ambientColor);
	            material.setDiffuseColor(diffuseColor);
	            material.setSpecularColor(specularColor);
	           
	        }
	        
	        material.setCapability(Material.ALLOW_COMPONENT_READ);
	        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
	        appear.setMaterial(material);
	        return appear;
	}
	
}
