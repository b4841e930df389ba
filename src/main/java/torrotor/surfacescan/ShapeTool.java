package torrotor.surfacescan;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import torrotor.jawtracking.RxCanvas3D;

import ralradex.tools.RxLogWriter;

import sellemex.tools.RxNormalGenerator;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.SurfaceManipulation3d;
import sellemex.types_3d.SurfaceModification3d;

public class ShapeTool {

	public static enum MouseOverMode {
	    NONE, OVER_EFFECT_SURFACE, OVER_BUMP_HANDLE
	}

	private float 				minRadius,maxRadius,maxModificationAmount,indicatorScale;
	private ControllableShape3D controlledShape;
	private SurfaceModel surface;
	private boolean isActive,isActivatedByUser,isModifying,bumpMode;
	private float 				radius;
	private Vector3f 			center,normal,xAxis, yAxis;
	private Cylinder 			indicatorPole;
	private Cone 				indicatorCone;
	private Shape3D 			intersectionShape;
	private BranchGroup			intersectionGroup;
	private Appearance 			appEffectSphere,appPole,appCone,appIntersectionShape;
	private BranchGroup 		indicator;
	private TransformGroup 		transformGroupForSphere;
	private TransformGroup 		transformGroup;
	private boolean 			indicatorPlaced,indicatorVisible,highlighted,effectSphereHighlighted,bumpHandleHighlighted,bumpHandleFaded,effectSphereFaded;
	private int 				centerVertexIndex;
	private Vector3f			centerVertexPos,cameraUp,modificationCenter,modificationDirection;
	private float				modificationRadius,modificationAmount;
	private Vector2f 			screenNormal;
	private MouseOverMode 		mouseOverWhat; 		// EffectSphere, BumpHandle
	private int[] 				vertices;
	private float[] 			effectFactors;
	private int 				vertexCount,intersectionLines;
	private Point3f[] 			intersectionLineVertices;
	private boolean				showingModified,continuesPrevious;
	private LinkedList<SurfaceModification3d> undoneOperations;
	
	protected EventListenerList m_listeners    = new EventListenerList(); 


	public ShapeTool() {
		
		minRadius 					= 5f;
		maxRadius 					= 100;
		maxModificationAmount 		= 100;
		indicatorScale	 			= 1f;
		controlledShape 			= null;
		surface   					= null;
		isActive 					= false;
		isActivatedByUser			= false;
		isModifying					= false;
		bumpMode					= false;
		radius 						= -1f; // negative radius => not initialized yet
		normal 						= null;
		transformGroupForSphere 	= null;
		transformGroup 				= null;
		indicatorPlaced				= false;
		indicatorVisible			= false;
		highlighted 				= false;
		effectSphereHighlighted 	= false;
		bumpHandleHighlighted 		= false;
		bumpHandleFaded				= false;
		effectSphereFaded			= false;
		centerVertexIndex			= -1;
		centerVertexPos				= new Vector3f(0f,0f,0f);
		screenNormal 				= null;
		mouseOverWhat 				= MouseOverMode.NONE;
		vertices     				= null;
		effectFactors				= null;
		vertexCount					= 0;
		intersectionLines			= 0;
		showingModified				= false;
		continuesPrevious			= false;
		undoneOperations 			= new LinkedList<SurfaceModification3d>();
		cameraUp 					= new Vector3f(0f,0f,1f); // camera up vector is +z
		
		createIndicators();
	}
	
	// =====================================================================================================================================================================
	// Interface
	// =====================================================================================================================================================================
	
	public void addShapeToolListener(ShapeToolListener stl) {
		Object[] listeners = m_listeners.getListenerList();
		for(Object o : listeners) {
			// getListenerList holds class/listener pairs. Any equal entry means the listener is
			// already registered, so it is not added twice.
			if(o.equals(stl)) return;
		}
		m_listeners.add(ShapeToolListener.class, stl);
	}
	
	public void removeShapeToolListener(ShapeToolListener mcl) {
		m_listeners.remove(ShapeToolListener.class, mcl);
	}
	
	// =====================================================================================================================================================================
	// Getters / Setters
	// =====================================================================================================================================================================
	
	public boolean isActive() { return isActive; }
	
	public void setShowingModified(boolean show) { showingModified = show; }
	public boolean isShowingModified() { return showingModified; }

	public void setActive(boolean active, boolean userRequested) {
		isActive = active;
		
		// Only user requests change isActivatedByUser. Switching back to the modified view
		// reactivates the tool only if the user had turned it on.
		if(userRequested) isActivatedByUser = active;
		
		if(isActive) {
			showIndicator();
			// This calls into toggleBetweenOriginalAndModified, which calls setActive(true,false)
			// back. The recursion ends because by then showingModified is already true.
			if(!showingModified) toggleBetweenOriginalAndModified();
		}
		else hideIndicator();
	}
	
	/** Returns the current radius of the shaping tool. 
	 *  @return The radius */
	public float getRadius() {	return radius; }
	
	/** Returns the current normal vector of the ShapeTool that is used for bulging 
	 *  the object. 
	 *  @return The normal vector */
	public Vector3f getNormal() { return normal; }
	
	/** Returns the current center of the ShapeTool, i.e. the current center of the sphere
	 *  in object space.
	 *  @return The ShapeTool center */
	public Vector3f getCenter() { return center; }

	/** Returns true if the ShapeTool is visible. 
	 *  @return true if visible */
	public boolean isIndicatorVisible() { return indicatorVisible; }
	
	/** Returns true if the indicator is placed somewhere on the model, false if it
	 *  has not yet been activated. 
	 *  @return true if the indicator is placed on the model */
	public boolean isPlaced() { return indicatorPlaced; }
	
	/** Sets the principal axis for the ShapeTool. These determine how the ShapeTool deforms
	 *  the model on a slide operation. The x axis is the one going roughly to the right in
	 *  the view while the y axis is pointing more upwards. 
	 *  @param x The x axis in object space 
	 *  @param y The y axis in object space*/
	private void setPrincipalAxis(Vector3f x, Vector3f y) {
		xAxis = x;
		yAxis = y;
	}
	
	public void setScreenNormal(Vector2f n) {
		// Normalizes the caller's vector in place and keeps a reference to it.
		n.normalize();
		screenNormal = n; 
	}
	public Vector2f getScreenNormal() { return screenNormal; }
	
	public MouseOverMode getMouseOverMode() { return mouseOverWhat; }
	
	public void updateCenterPointPosition() {
		if(surface != null) {
			Point3f p[] = surface.getModifiedMesh();
			// centerVertexIndex must come from a placement; -1 fails the array lookup.
			centerVertexPos = new Vector3f(p[centerVertexIndex].x,p[centerVertexIndex].y,p[centerVertexIndex].z);
		}
	}
	
	// =====================================================================================================================================================================
	// Calculation Methods
	// =====================================================================================================================================================================
	
	/** Computes the object space axes that correspond to the screen's right and up directions at the indicator.*/
	public void updatePrincipalAxes(RxCanvas3D c) {
		Vector3f origin,xAxis,yAxis;
		
		if(controlledShape != null) {
			// get center of indicator sphere in Vworld
			Vector3f root = center;
			Transform3D tfxLocalToWorld = controlledShape.getLocalToVirtualWorld();
			tfxLocalToWorld.transform(root);
			
			// map it to image plate (vworld -> image plate)
			Transform3D tfxToImagePlate = new Transform3D();
			c.getVworldToImagePlate(tfxToImagePlate);
			tfxToImagePlate.transform(root);
			
			// create the two axes in image plate space
			origin = root;
			xAxis  = new Vector3f(root);
			xAxis.add(new Vector3f(1f, 0f, 0f));
			yAxis  = new Vector3f(root);
			yAxis.add(new Vector3f(0f, 1f, 0f));
			
			// map the axes back to world space (image plate -> vworld)
			Transform3D tfxToWorld = new Transform3D();
			c.getImagePlateToVworld(tfxToWorld);
			tfxToWorld.transform(origin);
			tfxToWorld.transform(xAxis);
			tfxToWorld.transform(yAxis);
			
			// now map the axes from world space back to object space
			Transform3D tfxToObject = controlledShape.getLocalToVirtualWorld();
			// Inverting the local-to-world transform maps world points back to object space.
			tfxToObject.invert();
			tfxToObject.transform(origin);
			tfxToObject.transform(xAxis);
			tfxToObject.transform(yAxis);
			
			// Axes are taken as differences from the mapped origin, so a common translation
			// cancels.
			Vector3f oXAxis = new Vector3f(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z);
			oXAxis.normalize();
			
			Vector3f oYAxis = new Vector3f(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z);
			oYAxis.normalize();
			
			setPrincipalAxis(oXAxis, oYAxis);
		}
	}
	

	
	public void mapToolNormalToScreenSpace(RxCanvas3D c) {
		if(indicatorPlaced) {
			
			/* Map the normal vector of the shaping tool to 2D space of the screen.
			 * This must only happen if the shaping tool has been placed onto the object.
			 * First we transform the vector by the transformation of the associated 
			 * ControllableShape3D, then we map it to image plate coordinates. */
	
			// get transform to map object to vworld space
			Transform3D tfx = controlledShape.getLocalToVirtualWorld();
			
			// apply the transform onto the two points
			Point3d p1 = new Point3d(center.x,center.y,center.z);
			// Two points are mapped rather than the vector, so the shape transform and the
			// projection apply to positions. The screen normal is their difference.
			Point3d p2 = new Point3d(center.x+normal.x,center.y+normal.y,center.z+normal.z);
			tfx.transform(p1);
			tfx.transform(p2);
			
			// map to image plate
			c.map3DPointToImagePlate(p1);
			c.map3DPointToImagePlate(p2);
			
			// build the new Vector2f
			Vector2f sn = new Vector2f((float) (p2.x - p1.x), (float) (p2.y - p1.y));
			
			setScreenNormal(sn);
		}
	}
	
	/** Finds the normal at a given local point by locating the closest mesh vertex and averaging
	 *  the normals of all vertices within half the minimum radius of the point.
	 *  @param localIntersectionPoint The local object position where to calculate the normal
	 *  @return The averaged normal at that position. */
	public Vector3f findShapeNormalAtPoint(Point3d localIntersectionPoint, SurfaceModel sm, ControllableShape3D cs) {
		double dist, maxDist = 999999.9d;
		int i, closestI = -1;
		
		centerVertexIndex = -1;
		
		// Runs first so minRadius matches the shape before it is used as the averaging distance.
		if(cs != null) scaleToolForShape(cs);
		
		Point3f mesh[] 	   = sm.getModifiedMesh();
		Vector3f accumNormal = new Vector3f(0f,0f,0f);
		
		// Find the closest vertex and accumulate the normals of nearby vertices
		for(i = 0; i < mesh.length; i++) {
			// Linear scan over all vertices. The nearest one becomes the tool center, and normals
			// closer than half the minimum radius are summed.
			dist = Math.sqrt(Math.pow(localIntersectionPoint.x - mesh[i].x, 2.0d) +
			                 Math.pow(localIntersectionPoint.y - mesh[i].y, 2.0d) +
			                 Math.pow(localIntersectionPoint.z - mesh[i].z, 2.0d));
			if(dist < maxDist) {
				maxDist = dist;
				closestI = i;
			}
			if(dist < minRadius * 0.5) {
				accumNormal.x += sm.getModifiedNormals()[i].x;
				accumNormal.y += sm.getModifiedNormals()[i].y;
				accumNormal.z += sm.getModifiedNormals()[i].z;
			}
		}
		
		if(closestI >= 0) {
			centerVertexIndex = closestI;
			centerVertexPos = new Vector3f(mesh[closestI].x,mesh[closestI].y,mesh[closestI].z);
			center = centerVertexPos; // we already know center
		
			// Opposing normals can cancel. A sum shorter than 0.001 falls back to the closest
			// vertex's own normal.
			if(accumNormal.length() > 0.001d) {
				accumNormal.normalize();
				return accumNormal;
			}
			else return sm.getModifiedNormals()[closestI];
		}
		else return new Vector3f(0f,1f,0f); 
	}
	
	/** Generates a rotation matrix with which the shaping tool indicator can be oriented,
	 *  so it points away from the model surface. 
	 *  @return The matrix that can be put into the transform group of the tool indicator */
	private Matrix3f generateRotationMatrixToAlignWithGivenVector(Vector3f v) {
		
		// Normalizes the argument in place, so the caller's vector (normal) becomes unit length.
		v.normalize();
	
		Vector3f up = cameraUp; // use camera's up vector

		// Calculate the axis for rotation by building the cross product between
		// the up vector and v. The vector we receive as an argument is the one
		// to which we want to align the rotation matrix.
		Vector3f xaxis = new Vector3f();
		xaxis.cross(up, v);
		xaxis.normalize();

		Vector3f yaxis = new Vector3f();
		yaxis.cross(v, xaxis);
		yaxis.normalize();

		// The columns are xaxis, v and yaxis, so local +y, along which pole and cone are stacked,
		// maps onto v. v must not be parallel to cameraUp, or the cross product is zero and has no
		// direction.
		Matrix3f mtx = new Matrix3f();

		mtx.setM00(xaxis.x);
		mtx.setM01(v.x);
		mtx.setM02(yaxis.x);

		mtx.setM10(xaxis.y);
		mtx.setM11(v.y);
		mtx.setM12(yaxis.y);

		mtx.setM20(xaxis.z);
		mtx.setM21(v.z);
		mtx.setM22(yaxis.z);

		return mtx;
	}

	// =====================================================================================================================================================================
	// UI-Methods
	// =====================================================================================================================================================================	
	
	/** Hides the ShapeTool from view. */
	public void hideIndicator() {
		hideBumpHandle();
		
		if(indicatorPlaced) {
			// appIntersectionShape exists only once the tool has been placed, hence the guard.
			RenderingAttributes rend = new RenderingAttributes();
			rend.setVisible(false);
			appIntersectionShape.setRenderingAttributes(rend);
		}
		indicatorVisible = false;
	}
	
	/** Makes the ShapeTool indicator visible. */
	public void showIndicator() {
		indicatorVisible = true;
		if(indicatorPlaced) {
			RenderingAttributes rend = new RenderingAttributes();
			rend.setVisible(true);
			appIntersectionShape.setRenderingAttributes(rend);
		}
		
		showBumpHandle();
	}
	
	public void hideBumpHandle() {
		RenderingAttributes rend = new RenderingAttributes();
		rend.setVisible(false);
		appCone.setRenderingAttributes(rend);
		appPole.setRenderingAttributes(rend);
	}
	
	public void showBumpHandle() {
		// Bump handle is only shown while the indicator is visible
		if(indicatorVisible) {
			RenderingAttributes rend = new RenderingAttributes();
			rend.setVisible(true);
			appCone.setRenderingAttributes(rend);
			appPole.setRenderingAttributes(rend);
		}
	}
	
	public void highlightEffectSphere() {
		if(!effectSphereHighlighted) {
			bumpHandleFaded = true;
			effectSphereHighlighted  = true;
			bumpHandleHighlighted    = false;
			mouseOverWhat  = MouseOverMode.OVER_EFFECT_SURFACE;
		}
	}
	public void highlightBumpHandle() {
		if(!bumpHandleHighlighted) {
			effectSphereFaded = true;
			bumpHandleHighlighted    = true;
			effectSphereHighlighted  = false;
			mouseOverWhat  = MouseOverMode.OVER_BUMP_HANDLE;
		}
	}
	
	public void clearHighlight() {
		highlighted              = false;
		effectSphereHighlighted  = false;
		bumpHandleHighlighted    = false;
		bumpHandleFaded          = true;
		effectSphereFaded        = false;
		mouseOverWhat            = MouseOverMode.NONE;
	}
	
	public boolean nodeIsShapeToolObject(Node node, PickInfo pi) {
		return  nodeIsBumpHandle(node) || nodeIsEffectSphere(node, pi);
	}
	/**
	 * Checks whether the given node is part of the effect sphere.
	 * 
	 * @param node The node to check
	 * @param pi The PickInfo object that was gathered by picking
	 * @return true if the node is the effect sphere; this includes being underneath it but not inside of it
	 */
	public boolean nodeIsEffectSphere(Node node, PickInfo pi) {
		if(controlledShape != null && node.equals(controlledShape.getShape3D())) {
			// the node is in fact the object node, so now check if 
			// the spatial coordinate is within the pick radius. This
			// actually describes a sphere
			Point3d p = pi.getClosestIntersectionPoint();
			// A hit counts only if the pick lands on the model within radius of the center, so the
			// effect sphere needs no geometry of its own.
			double dist = p.distance(new Point3d(center.x, center.y, center.z));
			return (dist < radius);
		}
		return false;
	}
	/**
	 * Checks whether the given node is part of the bump handle.
	 * 
	 * @param node The node to check
	 * @return true if the node is a part of the bump handle
	 */
	public boolean nodeIsBumpHandle(Node node) {
		// The cone has body and cap shapes; the cylinder has body, top and bottom.
		return (node.equals(indicatorCone.getShape(0)) || 
				node.equals(indicatorCone.getShape(1)) ||
				node.equals(indicatorPole.getShape(0)) || 
				node.equals(indicatorPole.getShape(2)) || 
				node.equals(indicatorPole.getShape(1)));
	}

	public void toggleBetweenOriginalAndModified() {
		showingModified = !showingModified;
		if(surface != null) {
			if(!showingModified) {
				setActive(false,false);
				removeIndicator(true);
			}
			else if(isActivatedByUser) setActive(true,false);
			surface.useModifiedMesh(showingModified);
		}
	}
	
	private void createIndicators() {

		controlledShape = null;
	
		indicatorPlaced = false;
	
		/* The indicator is a simple gizmo that points away from the shape surface
		 *  at the point of interest (POI), thereby defining the normal for the force that will
		 *  be applied if changes are made by using the Shaping Tool.
		 */
	
		// Create bump handle pole
		appPole = new Appearance();
		appPole.setCapability(12);
		appPole.setCapability(13);
		appPole.setCapability(0);
		appPole.setCapability(1);
		ColoringAttributes color = new ColoringAttributes();
		color.setColor(1.0f, 1.0f, 1.0f);
		PolygonAttributes pol = new PolygonAttributes();
		pol.setCullFace(PolygonAttributes.CULL_NONE);
		Material mat = new Material();
		mat.setAmbientColor(0.95f,0.95f,0.95f);
		mat.setSpecularColor(1f,1f,1f);
		mat.setDiffuseColor(1f,1f,1f);
		mat.setShininess(10f);
		appPole.setMaterial(mat);
		appPole.setPolygonAttributes(pol);
		appPole.setColoringAttributes(color);

		indicatorPole = new Cylinder(0.8f, 20.0f, Cylinder.GENERATE_NORMALS, 16, 4, appPole);
		indicatorPole.getShape(Cylinder.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		indicatorPole.getShape(Cylinder.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		indicatorPole.getShape(Cylinder.BOTTOM).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		indicatorPole.getShape(Cylinder.BOTTOM).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		indicatorPole.getShape(Cylinder.TOP).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		indicatorPole.getShape(Cylinder.TOP).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		// Create bump handle
		appCone = new Appearance();
		appCone.setCapability(12);
		appCone.setCapability(13);
		appCone.setCapability(0);
		appCone.setCapability(1);
		color = new ColoringAttributes();
		color.setColor(1.0f, 0.5f, 0.0f);
		appCone.setColoringAttributes(color);
		pol = new PolygonAttributes();
		pol.setCullFace(PolygonAttributes.CULL_NONE);
		appCone.setPolygonAttributes(pol);
		mat = new Material();
		mat.setAmbientColor(1.0f, 0.5f, 0.0f);
		mat.setSpecularColor(1.0f, 0.5f, 0.0f);
		mat.setDiffuseColor(1.0f, 0.5f, 0.0f);
		mat.setShininess(1f);
		appCone.setMaterial(mat);

		indicatorCone = new Cone(3.0f, 7.0f, Cone.GENERATE_NORMALS, 16, 4, appCone);
		indicatorCone.getShape(Cone.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		indicatorCone.getShape(Cone.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		indicatorCone.getShape(Cone.CAP).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		indicatorCone.getShape(Cone.CAP).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		// Create TransformGroups
		indicator = new BranchGroup();
		indicator.setCapability(BranchGroup.ALLOW_DETACH);
	
		transformGroup = new TransformGroup();
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		TransformGroup tg = new TransformGroup();
		tg.setCapability(14);
		tg.setCapability(13);
		tg.setCapability(12);
		
		Transform3D tfx = new Transform3D();
		// The pole is 20 high and centered on its origin. Moving it up 10 makes it span 0 to 20
		// along local y, starting at the surface point.
		tfx.setTranslation(new Vector3f(0.0f, 10.0f, 0.0f));

		tg.setTransform(tfx);
		tg.addChild(indicatorPole);

		TransformGroup tg2 = new TransformGroup();
		tg2.setCapability(14);
		tg2.setCapability(13);
		tg2.setCapability(12);
		tfx = new Transform3D();
		// The cone is 7 high; centered at 23.5 it spans 20 to 27, on top of the pole.
		tfx.setTranslation(new Vector3f(0.0f, 23.5f, 0.0f));
		tg2.setTransform(tfx);
		tg2.addChild(indicatorCone);

		transformGroup.addChild(tg);
		transformGroup.addChild(tg2);
		indicator.addChild(transformGroup);
	}

	public void setSurfaceModel(SurfaceModel sm) {
		surface = sm;
	}
	
	public SurfaceModel getSurfaceModel() { return surface; }
	
	/** Ensures that all modifications of the surface have been applied to the 
	 *  modified mesh. Has to be done whenever a set of modifications is applied
	 *  so that one of them works with a mesh that includes all previous changes. */
	public void ensureModificationsHaveBeenApplied() {
		if(surface != null) {
			// The flag avoids rebuilding the modified mesh when nothing changed since the last
			// application.
			if(!surface.modificationsHaveBeenApplied() && surface.getNumberOfModifications() > 0) {
				applySurfaceModifications(-1);
				surface.setModificationsHaveBeenApplied(true);
			}
		}
	}
	
	
	private void repositionIndicatorAtCenter(Vector3f c) {
		Transform3D initTfx = new Transform3D();
		initTfx.setIdentity();
	
		initTfx.setTranslation(c);
	
		// Orient the indicator so that it looks away from the shape
		initTfx.setRotation(generateRotationMatrixToAlignWithGivenVector(normal));
	
		// scale the entire indicator to the size of the shape
		initTfx.setScale(indicatorScale);
		
		transformGroup.setTransform(initTfx);
	}
	
	/** Scales the properties of the ShapeTool according to the given shape.
	 *  This method is needed so that a tiny sphere doesn't get overwhelmed 
	 *  by a huge ShapeTool. */
	private void scaleToolForShape(ControllableShape3D shape) {
		if(shape != null) {
			BoundingBox bb = new BoundingBox(shape.getShape3D().getBounds());
			Point3d l = new Point3d(), u = new Point3d();
			bb.getLower(l);
			bb.getUpper(u);
			// Tool sizes follow the bounding-box diagonal, which is taken as at least 10. Example:
			// a diagonal of 200 gives minRadius 2, maxRadius 50, maxModificationAmount 50 and
			// indicatorScale 0.5. The first radius becomes about 16.7; a radius already set is
			// kept as is.
			float diag = (float) Math.max(l.distance(u),10.0d);
			
			minRadius 			  = diag / 100.0f;
			maxRadius 			  = diag / 4.0f;
			maxModificationAmount = maxRadius;
			indicatorScale       = diag / 400.0f;
			if(radius < 0) radius = maxRadius / 3.0f;
		}
	}
	
	/**
	 * Locks the shaping tool to a point specified by given vector. This adds it to the
	 * geometry of the given ControllableShape3D.
	 * 
	 * @param c The center of the ShapeTool; this is in local object coordinates, not in world coordinates!
	 * @param n The normal vector of the POI at which the ShapeTool gets attached
	 * @param sm The surface model to which the ShapeTool gets attached
	 * @param cs The ControllableShape3D to which the ShapeTool gets attached
	 */
	public void lockShapingToolToPoint(Vector3f c, Vector3f n, SurfaceModel sm, ControllableShape3D cs) {

		removeIndicator(false);
		
		// centerVertexIndex comes from the last findShapeNormalAtPoint. When set, the tool snaps
		// to that vertex rather than the raw point.
		if(centerVertexIndex >= 0 && sm != null) {
			// center of tool will be surface, not intersection point
			center = new Vector3f(sm.getModifiedMesh()[centerVertexIndex].x,sm.getModifiedMesh()[centerVertexIndex].y,sm.getModifiedMesh()[centerVertexIndex].z);
		}
		else center = c;
		
		normal = n;
	
		controlledShape = cs;
		
		// Must run before gatherShapeToolVertices, because it sets the first radius.
		scaleToolForShape(controlledShape);
		
		surface = sm;
		
		showingModified = true;
		// sm must not be null here.
		surface.useModifiedMesh(showingModified);
		
		// Pending modifications are applied before gathering, so vertex positions and distances
		// include all earlier changes.
		ensureModificationsHaveBeenApplied();
		
		gatherShapeToolVertices(center,radius);
		createIntersectionLines(center);
		
		Transform3D initTfx = new Transform3D();
		initTfx.setIdentity();
	
		initTfx.setTranslation(center);
	
		// Orient the indicator so that it looks away from the shape
		initTfx.setRotation(generateRotationMatrixToAlignWithGivenVector(normal));
	
		// scale the entire indicator to the size of the shape
		initTfx.setScale(indicatorScale);
		transformGroup.setTransform(initTfx);

	
		// removeIndicator above has already cleared indicatorPlaced when a shape was attached, so
		// the indicator is re-added to the new shape.
		if(!indicatorPlaced) {
			cs.getShapeOrientationGroup().addChild(indicator);
			indicatorPlaced = true;
		}
	}
	
	private void createIntersectionLine(Point3f v1, Point3f v2, Point3f v3, float d1, float d2, float d3, Vector3f center, float radius, Point3f[] intersectionLine) {
		float 	   v1Factor;
		double v1Dist = Math.abs(Math.sqrt(d1) - radius);
		double v2Dist = Math.abs(Math.sqrt(d2) - radius);
		double v3Dist = Math.abs(Math.sqrt(d3) - radius);
		
		// When both endpoints lie within 0.00001 of the sphere the ratio would be 0/0. Setting
		// both to 1 puts the point at the edge midpoint.
		if(v1Dist+v2Dist < 0.00001) {v2Dist=1.0d; v1Dist=1.0d;};
		// v1 is the vertex alone on its side of the sphere. The crossing point is placed by how
		// far each endpoint lies from the sphere surface. Example: with radius 5, v1 at distance 4
		// and v2 at distance 8 give 1/(1+3) = 0.25, a quarter of the way from v1 to v2.
		v1Factor = (float) (v1Dist / (v1Dist+v2Dist));
		intersectionLine[0] = new Point3f(
				v1.x + v1Factor * (v2.x - v1.x),
				v1.y + v1Factor * (v2.y - v1.y),
				v1.z + v1Factor * (v2.z - v1.z));
		if(v1Dist+v3Dist < 0.00001) {v3Dist=1.0d; v1Dist=1.0d;};
		v1Factor = (float) (v1Dist / (v1Dist+v3Dist));
		intersectionLine[1] = new Point3f(
				v1.x + v1Factor * (v3.x - v1.x),
				v1.y + v1Factor * (v3.y - v1.y),
				v1.z + v1Factor * (v3.z - v1.z));
	}
	
	private void createIntersectionLines(Vector3f center) {
		float 	 d1,d2,d3,radiusSquared;
		Point3f v1,v2,v3;
		intersectionLines = 0;
		
		if(surface == null) return;
		
		intersectionLineVertices=new Point3f[1000];
		
		radiusSquared = radius * radius;
		Point3f[] mesh = surface.getModifiedMesh();
		int[] indices = surface.getIndices();
		for(int i = 0; i < indices.length / 3; i++) {
			v1 = mesh[indices[i*3+0]];
			v2 = mesh[indices[i*3+1]];
			v3 = mesh[indices[i*3+2]];
			
			d1 = v1.distanceSquared(new Point3f(center.x,center.y,center.z));
			d2 = v2.distanceSquared(new Point3f(center.x,center.y,center.z));
			d3 = v3.distanceSquared(new Point3f(center.x,center.y,center.z));
			
			// if all vertices of the triangle are within or without the domain, continue
			if((d1 <= radiusSquared && d2 <= radiusSquared && d3 <= radiusSquared) || (d1 > radiusSquared && d2 > radiusSquared && d3 > radiusSquared)) continue;
			Point3f[] intersectionLine = new Point3f[2];
			// Pass the vertex that sits alone on one side of the sphere first. A vertex exactly on
			// the sphere matches neither strict test, so such triangles take v3 as the odd one.
			if((d1 < radiusSquared && d2 > radiusSquared && d3 > radiusSquared) ||
			   (d1 > radiusSquared && d2 < radiusSquared && d3 < radiusSquared)) {
				createIntersectionLine(v1,v2,v3,d1,d2,d3,center,radius,intersectionLine);
			}
			else if((d2 < radiusSquared && d1 > radiusSquared && d3 > radiusSquared) || (d2 > radiusSquared && d1 < radiusSquared && d3 < radiusSquared)) {
				createIntersectionLine(v2,v1,v3,d2,d1,d3,center,radius,intersectionLine);
			}
			else {
				createIntersectionLine(v3,v1,v2,d3,d1,d2,center,radius,intersectionLine);
			}
			
			// The buffer starts with 1000 points (500 lines) and doubles whenever full. Entries
			// past intersectionLines*2 are unused.
			if((intersectionLines*2) >= intersectionLineVertices.length) {
				// array too short => double the size
				Point3f[] newArr = new Point3f[intersectionLineVertices.length*2];
				System.arraycopy(intersectionLineVertices, 0, newArr, 0, intersectionLineVertices.length);
				intersectionLineVertices = newArr;
			}
			intersectionLineVertices[intersectionLines*2+0] = intersectionLine[0];
			intersectionLineVertices[intersectionLines*2+1] = intersectionLine[1];
				
			intersectionLines++;
		}
	
		createIntersectionShapeFromIntersectionLines();
	}

	private void createIntersectionShapeFromIntersectionLines() {
		// Without a shape there is nothing to attach the outline to; the computed lines stay
		// unshown.
		if(controlledShape == null) return;
		
		// The previous outline is detached first, so only one is attached at a time.
		if(intersectionGroup != null) controlledShape.getShapeOrientationGroup().removeChild(intersectionGroup);
		
		LineArray lineArr = new LineArray(intersectionLines*2,LineArray.COORDINATES);
		for(int i = 0; i < intersectionLines; i++) {
			lineArr.setCoordinate(i*2+0, intersectionLineVertices[i*2+0]);
			lineArr.setCoordinate(i*2+1, intersectionLineVertices[i*2+1]);
		}
		intersectionShape = new Shape3D(lineArr);
		intersectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
	    intersectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		
	    // create appearance
	    appIntersectionShape = new Appearance();
	    appIntersectionShape.setCapability(12);
	    appIntersectionShape.setCapability(13);
	    
	    ColoringAttributes color = new ColoringAttributes();
	    TransparencyAttributes trans = new TransparencyAttributes();
	    trans.setTransparencyMode(TransparencyAttributes.BLENDED);
	    trans.setTransparency(0.5f);
	    PolygonAttributes pol = new PolygonAttributes();
	    pol.setPolygonMode(PolygonAttributes.POLYGON_LINE);
	    LineAttributes lin = new LineAttributes();
	    lin.setLineAntialiasingEnable(true);
	    lin.setLineWidth(2f);
	    
	    color.setColor(1.0f, 1.0f, 1.0f); // white
	    
	    appIntersectionShape.setColoringAttributes(color);
	    appIntersectionShape.setPolygonAttributes(pol);
	    appIntersectionShape.setLineAttributes(lin);
	    appIntersectionShape.setTransparencyAttributes(trans);
	    intersectionShape.setAppearance(appIntersectionShape);

	    intersectionGroup = new BranchGroup();
	    intersectionGroup.setCapability(BranchGroup.ALLOW_DETACH);
	    intersectionGroup.addChild(intersectionShape);
	    
	    controlledShape.getShapeOrientationGroup().addChild(intersectionGroup);
	}
	
	private void gatherShapeToolVertices(Vector3f intersectionPoint, float rad) {
		float effectFactor;
		continuesPrevious = false;
		
		if(surface == null) {
			RxLogWriter.LOG.debug("NO SURFACE!");
			return;
		}
		
		Point3f mesh[] = surface.getModifiedMesh();
		vertices = new int[mesh.length];
		effectFactors = new float[mesh.length];
		vertexCount = 0;
		
		for(int i = 0; i < mesh.length; i++) {
			double dist = Math.sqrt(Math.pow(intersectionPoint.x - mesh[i].x, 2.0d) +
				                    Math.pow(intersectionPoint.y - mesh[i].y, 2.0d) +
				                    Math.pow(intersectionPoint.z - mesh[i].z, 2.0d));
			if(dist < rad) {
				// Raised-cosine falloff from 1 at the center to 0 at the rim. With rad 10, a
				// vertex at distance 0 gets 1.0, one at 5 gets 0.5 and one at 9 about 0.02.
				// Vertices at or beyond rad are not gathered.
				effectFactor = (float)Math.cos(dist / rad * Math.PI) * 0.5f + 0.5f;
				effectFactors[vertexCount] = effectFactor;
				vertices[vertexCount] = i;
				vertexCount++;
			}
		}
		
	}
	
	public boolean canUndo() {
		if(surface != null) {
			return surface.hasUndoableModifications();
		}
		return false;
	}
	
	public void undo() {
		if(surface != null) {
			if(canUndo()) {
				undoWithoutUpdate();
				applySurfaceModifications(-1);
			}
		}
	}
	
	private void undoWithoutUpdate() {
		SurfaceManipulation3d lastMan = surface.getLastManipulation();
		// undoneOperations keeps its newest entry last; redo takes from the end.
		undoneOperations.add(lastMan);
		surface.removeLastManipulation();
	}
	
	public boolean canRedo() {
		return undoneOperations.size() > 0;
	}
	
	public void redo() {
		if(surface != null) {
			if(canRedo()) {
				surface.addModification(undoneOperations.get(undoneOperations.size()-1));
				undoneOperations.remove(undoneOperations.size()-1);
				applySurfaceModifications(-1);
			}
		}
	}
	
	public void resetAllModifications() {
		if(surface != null) {
			// Undoes back to the undo base; the removed operations stay redoable.
			while(surface.hasUndoableModifications(true)) {
				undoWithoutUpdate();
			}
			applySurfaceModifications(-1);
			surface.resetUndoBase();
		}
	}

	/** Applies the relevant modifications of the mesh to the modified mesh. 
	 *  Only the first untilOrdinal operations are applied. Supply -1 to
	 *  apply all available operations. */
	public void updateModifiedMeshWithModifications(int untilOrdinal) {
		// first copy the data of mesh to modified mesh
		Point3f mesh[] = surface.getMesh();
		
		// trash last version of modified mesh
		surface.createEmptyModifiedMesh();
		
		Point3f modifiedMesh[] = surface.getModifiedMesh();
		// The modified mesh is rebuilt from the original mesh every time, so no modification is
		// applied twice.
		for(int i = 0; i < mesh.length; i++) modifiedMesh[i] = new Point3f(mesh[i]);
		
		// -1 means all. Larger values are clamped to the number of stored modifications by the
		// loop bound.
		if(untilOrdinal == -1) untilOrdinal = surface.getNumberOfModifications();
		
		for(int i = 0; i < Math.min(untilOrdinal, surface.getNumberOfModifications()); i++) {
			SurfaceModification3d smo = surface.getModificationAt(i);
			// Only SurfaceManipulation3d entries change the mesh; other modification types are
			// skipped.
			if(smo instanceof SurfaceManipulation3d) applyMeshModification((SurfaceManipulation3d) smo);
		}
		
		// Normals are regenerated once, after all operations.
		generateModifiedMeshNormals();
	}
	
	public void applySurfaceModifications(int untilOrdinal) {
		/* Write the current modifications of the surface model into the
		   modified mesh again and update shape models */
		if(surface != null) {
			boolean shouldRepositionIndicator = false;
			// Saved before removeIndicator, which clears controlledShape, so the tool can be
			// locked back onto the same shape afterwards.
			ControllableShape3D shape = controlledShape;
			if(indicatorPlaced) {
				removeIndicator(true);
				shouldRepositionIndicator = true;
			}
			if(surface.getMesh() != null) {
				if(surface.getMesh().length > 0) {
					updateModifiedMeshWithModifications(untilOrdinal);
					if(showingModified) {
						surface.useModifiedMesh(showingModified);
						surface.updateVerticeDataSafely();
					}
				}
			}
			// Replaying modifications overwrites the gathered vertices and effect factors. Locking
			// again regathers them for the current center and radius and rebuilds the outline.
			if(shouldRepositionIndicator) {
				lockShapingToolToPoint(center, normal, surface, shape);
			}
		}
	}
	
	/** Modifies the surface that is controlled by this shaping tool using the provided operation.
	 *  The SurfaceModification3d object has to contain all relevant data and is not added into
	 *  the undo-stack. Use updateModifiedMeshWithModifications if that is the case.
	 *  @param op An SurfaceManipulation3d object that describes the operation. */
	private void applyMeshModification(SurfaceManipulation3d op) {
		// An operation flagged continuesPrevious reuses the vertex set and factors of the
		// operation before it, so replay order matters.
		if(!op.continuesPrevious) gatherShapeToolVertices(op.center,(float)op.radius);
		applyVectorToShapeToolSurface(op.force,1.0f,false);
	}
	
	/**
	 * Applies the given force vector onto the current ShapeTool surface selection.
	 * 
	 * @param v The force to apply
	 * @param amount The modification level
	 * @param updateVertexData true to update the vertex data and accumulate the pending modification
	 */
	private void applyVectorToShapeToolSurface(Vector3f v, float amount, boolean updateVertexData) {
		Point3f p[];
		float   factor;
		int idx;
		
		if(surface == null) return;
		
		// first check if we have already exceeded the maximum
		if(updateVertexData && modificationDirection != null) {
			Vector3f newDir = new Vector3f(modificationDirection);
			newDir.add(new Vector3f(v.x*amount,v.y*amount,v.z*amount));
			if(newDir.length() > maxModificationAmount) return;
		}
		
		// get the modified mesh data buffer
		p = surface.getModifiedMesh();
	
		// apply the vector onto the modified mesh
		for(int i = 0; i < vertexCount; i++) {
			idx = vertices[i];
			Point3f newP = p[idx];
			factor = effectFactors[i];
			newP.x += v.x*amount * factor;
			newP.y += v.y*amount * factor;
			newP.z += v.z*amount * factor;
			p[idx].x = newP.x;
			p[idx].y = newP.y;
			p[idx].z = newP.z;
		}
		
		if(updateVertexData) {
			surface.updateVerticeDataSafely();
		
			// The summed direction is what commitPendingModification records. It stays null until
			// the first applied step, so a stroke without movement commits nothing.
			if(modificationDirection == null) modificationDirection = new Vector3f(v.x*amount,v.y*amount,v.z*amount);
			else modificationDirection.add(new Vector3f(v.x*amount,v.y*amount,v.z*amount));
		}
	}
	
	public boolean isModifying() { return isModifying; }
	
	public String currentModificationAsString() {
		if(surface != null && modificationDirection != null) {
			Point3f[] mesh = surface.getModifiedMesh();
			// Displacement of the center vertex since the tool was placed. It is measured along
			// the normal in bump mode and along the principal axes otherwise.
			Vector3f delta = new Vector3f(mesh[centerVertexIndex].x-centerVertexPos.x,mesh[centerVertexIndex].y-centerVertexPos.y,mesh[centerVertexIndex].z-centerVertexPos.z);
			if(bumpMode) {
				String ret = "";
				// The "+" follows the accumulated direction; negative values get their minus from
				// the format.
				if(modificationDirection.dot(normal) > 0) ret = "+";
				return ret+String.format("%.1f mm", delta.dot(normal));
			}
			else return "x:"+String.format("%.1f mm", delta.dot(xAxis))+", y:"+String.format("%.1f mm", delta.dot(yAxis));
		}
		else return "";
	}
	
	public void possiblyStartingAModification() {
		modificationCenter    = center;
		modificationRadius    = radius;
		// Null marks that no step has been applied yet, so commitPendingModification records
		// nothing until one is.
		modificationDirection = null;
		isModifying = true;
	}
	
	private void generateModifiedMeshNormals() {
		if(surface != null) {
			GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
			gi.setCoordinates(surface.getModifiedMesh());
			gi.setCoordinateIndices(surface.getIndices());
			RxNormalGenerator.generateNormals(gi);
			surface.setModifiedNormals(gi.getNormals());
		}
	}
	
	public void commitPendingModification() {
		isModifying = false;
		
		if(modificationDirection != null && surface != null) {
			// only commit if there was an actual change of the surface
			SurfaceManipulation3d smo = new SurfaceManipulation3d(modificationCenter, modificationDirection, modificationRadius, 0, 0, continuesPrevious);
			surface.addModification(smo);
			// A new modification empties the redo list.
			undoneOperations.clear();
			modificationDirection = null;
			
			// now write the normals -- for this, we need a GeometryInfo
			generateModifiedMeshNormals();
			surface.updateVerticeDataSafely();
			Point3f[] mesh = surface.getModifiedMesh();
			// The indicator follows the displaced center vertex; centerVertexIndex must be valid
			// here.
			repositionIndicatorAtCenter(new Vector3f(mesh[centerVertexIndex].x,mesh[centerVertexIndex].y,mesh[centerVertexIndex].z));
			// Later strokes at this placement act on the same gathered vertices, so they are
			// recorded as continuing this one. gatherShapeToolVertices resets the flag when the
			// tool is placed again.
			continuesPrevious = true;
			
			// the new modifications have been applied, so notify listeners
			for(ShapeToolListener stl : m_listeners.getListeners(ShapeToolListener.class)) {
				stl.surfaceModified();
			}
		}
	}
	
	public void bulgeShapeToolSurface(float amount) {
		// Scaled by indicatorScale, so the same input moves a larger model further.
		amount *= indicatorScale;
		bumpMode = true;
		applyVectorToShapeToolSurface(normal, amount, true);
	}
	
	public void slideShapeToolSurface(Vector2f vAmount) {
		/* The POI slides around in the plane spanned by the principal axes;
		 * the screen's y direction is inverted relative to the y axis.
		 */
		vAmount.scale(indicatorScale);
		bumpMode = false;
		// Example: vAmount (4,2) with indicatorScale 0.5 becomes (2,1), giving 2·xAxis − 1·yAxis,
		// which is then applied at half strength.
		Vector3f slide = new Vector3f((xAxis.x * vAmount.x) + (yAxis.x * -vAmount.y),
				                      (xAxis.y * vAmount.x) + (yAxis.y * -vAmount.y),
				                      (xAxis.z * vAmount.x) + (yAxis.z * -vAmount.y));
		applyVectorToShapeToolSurface(slide,0.5f,true);
	}
	
	/**
	 * Removes the shaping tool from the model surface
	 *  
	 * @param clearHilite
	 *            Clears the 'highlighting' of the indicator after release of
	 *            the mouse button.
	 */
	public void removeIndicator(boolean clearHilite) {
		// the Shaping Tool should disappear whenever the piece where it is attached changes position
		if(controlledShape != null) {
			if(indicator != null) controlledShape.getShapeOrientationGroup().removeChild(indicator);
			if(intersectionGroup != null) controlledShape.getShapeOrientationGroup().removeChild(intersectionGroup);
			controlledShape  = null;
			intersectionGroup = null;
			indicatorPlaced  = false;
		}
		if(clearHilite) clearHighlight();
	}
	
	public void changeRadius(float r) {
		radius = r;
		// Clamped to [minRadius, maxRadius]; with limits 2 and 50, a request of 80 gives 50.
		radius = Math.max(minRadius,Math.min(maxRadius, radius));
		
		if(indicatorPlaced) {
			// Re-centers on the current position of the center vertex, then regathers vertices and
			// outline for the new radius.
			Point3f p = surface.getModifiedMesh()[centerVertexIndex];
			center = new Vector3f(p.x,p.y,p.z);
			
			Transform3D initTfx = new Transform3D();
			initTfx.setIdentity();
		
			initTfx.setTranslation(center);
		
			// Orient the indicator so that it looks away from the shape
			initTfx.setRotation(generateRotationMatrixToAlignWithGivenVector(normal));
		
			// scale the entire indicator to the size of the shape
			initTfx.setScale(indicatorScale);
			
			transformGroup.setTransform(initTfx);
			
			gatherShapeToolVertices(center,radius);
			createIntersectionLines(center);
		}
	}
}
