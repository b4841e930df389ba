package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.renderer.attributes.PlanarShapeAttr;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;

/**************************************************************************************************
 *                                                                                                *
 * This class creates the scenegraph of the java 3D volume renderer.                               *
 *                                                                                                *
 **************************************************************************************************/
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {
	// ===== FIELDS

	boolean m_Direct3D = false;

	String m_SelectedModule = null;

	Volume m_Volume;

	View view;

	MyMouseTranslate m_MouseTranslate;

	Switch coordSwitch;

	Switch voiBoxSwitch;

	Switch m_ExplorerPlaneSwitchX;

	Switch m_ExplorerPlaneSwitchY;

	Switch m_ExplorerPlaneSwitchZ;

	RxSwitch m_MeasurementSwitch;

	DirectionalLight m_DirectionalLight;

	Shape3D m_VoiBoxShape;

	PlanarShape m_XPlane;

	PlanarShape m_YPlane;

	PlanarShape m_ZPlane;

	TransformGroup objectGroup;

	TransformGroup centerGroup;

	Group staticAttachGroup;

	Group m_DynamicAttachGroup;

	private boolean m_ShowMeasurements;

	public PlanarShapeAttr m_XPlaneValueAttr;

	public PlanarShapeAttr m_YPlaneValueAttr;

	public PlanarShapeAttr m_ZPlaneValueAttr;

	Background m_Background;

	int m_CubeVoxelSize;

	private int m_RendererType;

	volatile int m_RendererFactor;

	volatile int m_TexFactor;

	double m_SpaceVal;

	BranchGroup createSceneGraph() {
		OrderedGroup objRoot = new OrderedGroup();

		objRoot.setPickable(false);

		TransformGroup scaleGroup = new TransformGroup();
		Transform3D scaleXform = new Transform3D();
		double scale = 1;
		// renderer type 1: axes are permuted
		if (m_RendererType == 1) {
			// Permutation matrix mapping (x, y, z) to (y, z, x).
			Matrix3d m3d = new Matrix3d(0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0);
			scaleXform.set(m3d);
		}
		// setScale keeps the rotation set above and only changes its scale.
		scaleXform.setScale(scale);
		scaleGroup.setTransform(scaleXform);
		objRoot.addChild(scaleGroup);

		staticAttachGroup = new Group();
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		scaleGroup.addChild(staticAttachGroup);
		staticAttachGroup.setPickable(false);

		objectGroup = new TransformGroup();
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		// Only objectGroup is driven by the mouse translate behaviour. staticAttachGroup is its
		// sibling and does not move with it.
		scaleGroup.addChild(objectGroup);

		centerGroup = new TransformGroup();
		centerGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.addChild(centerGroup);

		// CHILD_MASK means nothing is shown until a mask selects children.
		m_MeasurementSwitch = new RxSwitch(Switch.CHILD_MASK);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_MeasurementSwitch.setName("m_MeasurementSwitch");
		// OrderedGroup renders its children in insertion order, so measurements come before the
		// dynamic group and the VOI box.
		OrderedGroup og = new OrderedGroup();
		BranchGroup bg = new BranchGroup();
		og.setPickable(false);
		bg.setPickable(false);
		og.addChild(m_MeasurementSwitch);
		og.addChild(bg);
		centerGroup.addChild(og);

		m_DynamicAttachGroup = new Group();
		m_DynamicAttachGroup.setPickable(false);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.addChild(m_DynamicAttachGroup);

		coordSwitch = new Switch(Switch.CHILD_ALL);
		coordSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		coordSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		coordSwitch.addChild(new CoordSysTransformGroup(0.2, new Vector3d(-0.1, -0.1, -0.1)));

		ColoringAttributes color = new ColoringAttributes(0.5f, 0.5f, 0.5f, ColoringAttributes.SHADE_GOURAUD);
		Appearance app = new Appearance();
		app.setColoringAttributes(color);
		m_VoiBoxShape = new Shape3D(m_Volume.getVoiCoordinates(), app);
		voiBoxSwitch = new Switch(Switch.CHILD_ALL);
		voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		voiBoxSwitch.addChild(m_VoiBoxShape);
		bg.addChild(voiBoxSwitch);
		Color3f alColor = new Color3f(0.35f, 0.35f, 0.35f);
		Color3f lColor1 = new Color3f(0.4f, 0.4f, 0.4f);
		Vector3f lDir1 = new Vector3f(0, 0, -1.0f);
		// The radius of 100000 keeps the lights and behaviours active everywhere in the scene.
		BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 100000);
		AmbientLight aLgt = new AmbientLight(alColor);
		aLgt.setInfluencingBounds(bounds);
		m_DirectionalLight = new DirectionalLight(lColor1, lDir1);
		m_DirectionalLight.setCapability(19);
		m_DirectionalLight.setInfluencingBounds(bounds);

		objRoot.addChild(aLgt);

		m_MouseTranslate = new MyMouseTranslate(this);
		m_MouseTranslate.setTransformGroup(objectGroup);
		m_MouseTranslate.setSchedulingBounds(bounds);
		m_MouseTranslate.setFactor(0.0025, 0.005);
		objRoot.addChild(m_MouseTranslate);

		FirstFramesBehavior firstFBehaviour = new FirstFramesBehavior(this);
		firstFBehaviour.setSchedulingBounds(bounds);
		objRoot.addChild(firstFBehaviour);
		ExitKeyBehavior exitBehaviour = new ExitKeyBehavior();
		exitBehaviour.setSchedulingBounds(bounds);
		objRoot.addChild(exitBehaviour);

		BranchGroup bgRoot = new BranchGroup();
		bgRoot.addChild(objRoot);

		m_Background = new Background(new Color3f(Color.BLACK));
		BoundingSphere sphere = new BoundingSphere(new Point3d(0, 0, 0), 100000);
		m_Background.setApplicationBounds(sphere);
		m_Background.setCapability(16);
		m_Background.setCapability(17);
		bgRoot.addChild(m_Background);

		return bgRoot;
	}

	public void updateAnnotations(Hashtable<CView3d, CAnnotation> annos, double pixelsize, String uiKey) {
		// m_SpaceVal is a double, so this is floating division. For example, 100 / 2 / 4 gives
		// 12.5. A zero factor yields Infinity or NaN instead of an exception.
		double openGLfactor = m_SpaceVal / m_RendererFactor / m_TexFactor;
		double java3DScaling = openGLfactor;
		int maxZ = m_CubeVoxelSize;
		// Renderer type 1 uses the pixel size instead. This matches the axis permutation it gets
		// in the scene graph.
		if (m_RendererType == 1) {
			java3DScaling = pixelsize;
		}
		String rendt = System.getProperty("j3d.rend");
		if (rendt != null && rendt.toLowerCase().equals("d3d")) m_Direct3D = true;
		// A null table returns before clearing, so previously attached measurement groups stay
		// visible.
		if (annos == null) {
			return;
		}
		double shift = 0.5;
		if (m_RendererFactor == 1) {
			shift = 0;
		}
		shift = 1.0 - 1.0 / (double) m_RendererFactor;
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(Group.ALLOW_CHILDREN_READ);
		bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);

		try {
			// A failed clear is only logged. The new group is still built and added next to
			// whatever remained.
			clearMeasurementAnnos(uiKey);
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}

		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		int annoType = 0;

		for (Enumeration e = annos.keys(); e.hasMoreElements();) {
			CView3d view = (CView3d) e.nextElement();
			CAnnotation ca = annos.get(view);
			annoType = ca.getType();

			// Annotations without at least two vertices cannot form a segment and are skipped.
			if (ca.getVertices() == null || ca.getVertices().size() <= 1) {
				continue;
			}
			if (annoType == 23 || annoType == 24 || annoType == 25) {
				continue;
			}
			RenderingAttributes rendAttr = new RenderingAttributes();

			rendAttr.setDepthBufferEnable(true);

			Color c = ca.getColor();
			// Colour channels 0 to 255 are mapped to 0 to 1. For example, 255 becomes 1.0 and 128
			// about 0.502.
			ColoringAttributes color = new ColoringAttributes(((float) c.getRed()) / 255f, ((float) c.getGreen()) / 255f,
					((float) c.getBlue()) / 255f, ColoringAttributes.SHADE_FLAT);

			Appearance a = new Appearance();
			LineAttributes la = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, false);
			a.setLineAttributes(la);

			a.setColoringAttributes(color);

			Object[] avs = ca.getVertices().toArray();
			Point3d[] pointArray;
			// --- closedpolygon ---
			if (annoType == 16) {
				pointArray = new Point3d[avs.length + 1];
				for (int i = 0; i < avs.length; i++) {
					AnnotationVertex vertex = (AnnotationVertex) avs[i];
					pointArray[i] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				}
				AnnotationVertex vertex = (AnnotationVertex) avs[0];
				pointArray[avs.length] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
			} else if (annoType == 15 || annoType == 17 || annoType == 23) { // circle / ellipsoid
				boolean ellipsoid = annoType == 17 || annoType == 23;
				if (ellipsoid) {
					pointArray = new Point3d[109];
				} else {
					pointArray = new Point3d[37];
				}

				// Circles need at least four vertices and ellipsoids at least six (avs[5]). The
				// check above only guarantees two, so fewer throws an index error.
				AnnotationVertex v0 = (AnnotationVertex) avs[0];
				AnnotationVertex v1 = (AnnotationVertex) avs[1];
				AnnotationVertex v3 = (AnnotationVertex) avs[3];

				// Coordinates are divided by 1000 for the geometry and multiplied back when
				// stored, so pointArray keeps the vertices' original scale.
				double diffx = (v1.getX() - v0.getX()) / 1000;
				double diffy = (v1.getY() - v0.getY()) / 1000;
				double diffz = (v1.getZ() - v0.getZ()) / 1000;
				double halfW = 0.5 * Math.sqrt(diffx * diffx + diffy * diffy + diffz * diffz);
				RxVector3 wdir = new RxVector3(diffx, diffy, diffz);
				wdir = wdir.scale(1.0 / wdir.len());
				diffx = (v3.getX() - v0.getX()) / 1000;
				diffy = (v3.getY() - v0.getY()) / 1000;
				diffz = (v3.getZ() - v0.getZ()) / 1000;
				double halfH = 0.5 * Math.sqrt(diffx * diffx + diffy * diffy + diffz * diffz);
				RxVector3 hdir = new RxVector3(diffx, diffy, diffz);
				hdir = hdir.scale(1.0 / hdir.len());
				RxVector3 corner = new RxVector3(v0.getX() / 1000, v0.getY() / 1000, v0.getZ() / 1000);

				// The step is 10°, so 36 steps make a full turn. The 37th point (i = 36) repeats
				// the first and closes the loop.
				double step = Math.PI / 18;
				if (!ellipsoid) {
					for (int i = 0; i < 37; i++) {
						// The ellipse is inscribed in the rectangle spanned from v0 by v0→v1 and
						// v0→v3. At i = 0 it sits at (2·halfW, halfH), the middle of the far width
						// edge.
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfH * Math.sin(i * step) + halfH;
						RxVector3 tmp = corner.add(wdir.scale(ellipX)).add(
								hdir.scale(ellipY));
						pointArray[i] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
					}
				} else {
					AnnotationVertex v5 = (AnnotationVertex) avs[5];
					diffx = (v5.getX() - v0.getX()) / 1000;
					diffy = (v5.getY() - v0.getY()) / 1000;
					diffz = (v5.getZ() - v0.getZ()) / 1000;
					double halfD = 0.5 * Math.sqrt(diffx * diffx + diffy * diffy + diffz * diffz);
					RxVector3 ddir = new RxVector3(diffx, diffy, diffz);
					ddir = ddir.scale(1.0 / ddir.len());
					RxVector3 tmpCorner = corner.add(ddir.scale(halfD));
					// The ellipsoid is drawn as one polyline of 109 points (9 + 36 + 27 + 37). The
					// W-H ring stops at 80° because its 90° point is the first point of the H-D
					// ring that follows.
					for (int i = 0; i < 9; i++) {
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfH * Math.sin(i * step) + halfH;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(
								hdir.scale(ellipY));
						pointArray[i] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
					}
					int index = 9;
					tmpCorner = corner.add(wdir.scale(halfW));
					for (int i = 0; i < 36; i++) {
						double ellipX = halfH * Math.cos(i * step) + halfH; 
						double ellipY = halfD * Math.sin(i * step) + halfD;
						RxVector3 tmp = tmpCorner.add(hdir.scale(ellipX)).add(
								ddir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
						index++;
					}
					tmpCorner = corner.add(ddir.scale(halfD));
					// This resumes the W-H ring at 90°, which is the H-D ring's 0° point, so the
					// jump from its 350° point closes that ring.
					for (int i = 9; i < 36; i++) {
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfH * Math.sin(i * step) + halfH;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(
								hdir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
						index++;
					}
					tmpCorner = corner.add(hdir.scale(halfH));
					// The W-D ring's 0° point equals the W-H ring's 0° point, so the step from
					// 350° closes the W-H ring. Its 37th point (360°) closes this ring itself.
					for (int i = 0; i < 37; i++) {
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfD * Math.sin(i * step) + halfD;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(
								ddir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
						index++;
					}
				}
			} else if (annoType == 18 || annoType == 24 || annoType == 69 || annoType == 70) {
				// box: walk the edges of the 8 corners
				pointArray = new Point3d[17];
				// Reads avs[0] to avs[7], so a box needs eight vertices. The 17 points give 16
				// segments along one path, and some edges are traced twice.
				AnnotationVertex vertex = (AnnotationVertex) avs[0];
				pointArray[0] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[5];
				pointArray[1] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[0];
				pointArray[2] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[1];
				pointArray[3] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[4];
				pointArray[4] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[1];
				pointArray[5] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[2];
				pointArray[6] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[7];
				pointArray[7] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[2];
				pointArray[8] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[3];
				pointArray[9] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[0];
				pointArray[10] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[3];
				pointArray[11] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[6];
				pointArray[12] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[5];
				pointArray[13] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[4];
				pointArray[14] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[7];
				pointArray[15] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[6];
				pointArray[16] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
			} else {
				pointArray = new Point3d[avs.length];
				for (int i = 0; i < avs.length; i++) {
					AnnotationVertex vertex = (AnnotationVertex) avs[i];
					pointArray[i] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				}
			}
			// --- assign to line objects ---

			double lineCoords[] = new double[pointArray.length * 6];

			// LineArray draws independent vertex pairs, so each interior point is written twice.
			// For example, 3 points become 2 segments and 4 stored vertices.
			for (int i = 0; i < pointArray.length - 1; i++) {
				Point3d av1 = pointArray[i];
				double x1 = av1.x / 1000;
				double y1 = av1.y / 1000;
				double z1 = av1.z / 1000;
				lineCoords[i * 6 + 0] = x1 * java3DScaling;
				lineCoords[i * 6 + 1] = y1 * java3DScaling;
				// Z is mirrored against the cube size. With m_CubeVoxelSize 256 and z 10, the
				// value before scaling is 246.
				lineCoords[i * 6 + 2] = (maxZ - z1) * java3DScaling;
				Point3d av2 = pointArray[i + 1];
				double x2 = av2.x / 1000;
				double y2 = av2.y / 1000;
				double z2 = av2.z / 1000;
				lineCoords[i * 6 + 3] = x2 * java3DScaling;
				lineCoords[i * 6 + 4] = y2 * java3DScaling;
				lineCoords[i * 6 + 5] = (maxZ - z2) * java3DScaling;

			}
			LineArray lineArray = new LineArray(lineCoords.length, GeometryArray.COORDINATES);
			lineArray.setCapability(1);
			lineArray.setCoordinates(0, lineCoords);
			Shape3D annoShape = new Shape3D(lineArray, a);
			bg.addChild(annoShape);
		}
		bg.compile();

		try {
			// The name is what clearMeasurementAnnos matches on. If setting it fails, the group
			// can be removed afterwards only by a clear with a null key.
			bg.setName(uiKey);
		} catch (Throwable e) {
		}
		// Empty groups are never attached. Re-applying the visibility state gives the new child
		// the current switch mask.
		if (bg.numChildren() > 0) {
			m_MeasurementSwitch.addChild(bg);

			onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
		}

	}

	/**
	 * Removes every BranchGroup child when uiKey is null, otherwise only those whose name equals
	 * uiKey. Other node types are kept.
	 */
	private void clearMeasurementAnnos(String uiKey) {
		int cn = m_MeasurementSwitch.numChildren();
		LinkedList<BranchGroup> bgs = new LinkedList<BranchGroup>();
		// Children are collected first and removed afterwards, because removing inside the index
		// loop would shift the remaining indices.
		for (int i = 0; i < cn; i++) {
			Node n = m_MeasurementSwitch.getChild(i);
			if (n instanceof BranchGroup) {
				bgs.add((BranchGroup) n);
			}
		}
		if (uiKey == null) {
			for (BranchGroup bgr : bgs) {
				m_MeasurementSwitch.removeChild(bgr);
			}
		} else {
			for (BranchGroup bgr : bgs) {
				String name = bgr.getName();
				if (name != null && name.equals(uiKey)) {
					m_MeasurementSwitch.removeChild(bgr);
				}
			}
		}
	}

	public BranchGroup createExplorerPlaneBranchGP() {
		// The switches start with an empty mask, so all three planes are hidden until a mask bit
		// is set.
		m_ExplorerPlaneSwitchX = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ExplorerPlaneSwitchY = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ExplorerPlaneSwitchZ = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);

		OrderedGroup posse = new OrderedGroup();

		posse.addChild(m_ExplorerPlaneSwitchX);
		posse.addChild(m_ExplorerPlaneSwitchY);
		posse.addChild(m_ExplorerPlaneSwitchZ);

		// The plane attributes are read here, so they must be assigned before this method is
		// called.
		m_XPlane = new PlanarShape(m_XPlaneValueAttr);
		m_ExplorerPlaneSwitchX.addChild(m_XPlane.getShape());

		m_YPlane = new PlanarShape(m_YPlaneValueAttr);
		m_ExplorerPlaneSwitchY.addChild(m_YPlane.getShape());

		m_ZPlane = new PlanarShape(m_ZPlaneValueAttr);
		m_ExplorerPlaneSwitchZ.addChild(m_ZPlane.getShape());

		BranchGroup root = new BranchGroup();
		root.addChild(posse);
		// After compile only changes covered by capabilities remain possible. The switches already
		// have switch read and write set.
		root.compile();

		return root;
	}
}
