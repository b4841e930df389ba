/*
 * Builds a Java 3D branch that shows a rectangular surgery plane as a see-through quad, drawn as
 * four triangles (12 vertices), with a four-segment outline. Both shapes read their geometry by
 * reference from float arrays that the class keeps and rewrites. The corners m_p1..m_p4 are the
 * shared state: updateCoords(corners) fills both arrays from them, the offset/angle methods build
 * new corners from origo_, the base vectors and the plane size, and rayHitsPlane tests picks
 * against them. Selection and hover flags drive setColors, and addPlanePoint can rebuild the plane
 * from three picked points. createLineArray must run before createPlaneShape, because filling the
 * coordinates also writes m_LineArray.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledShape3D;

import sellemex.tools.SurgeryOperators;

/**
 * The node callers attach and detach. Its single child is a transform group holding the
 * plane-and-outline branch, plus any marker spheres and rebuilt plane branches that addPlanePoint
 * appends later.
 */
public class SurgeryPlane extends javax.media.j3d.BranchGroup {
	
	/**
	 * Parent of every piece of plane geometry. Its children are appended after construction, so
	 * the children-extend capability is needed.
	 */
	private TransformGroup m_SurgeryPlaneTransformGroup;
	private Transform3D	m_SurgeryPlaneTfx = new Transform3D();
	private Shape3D planeShape_;
	/**
	 * Corners of the quad. p4 is always the corner opposite p1, and the outline runs p1, p2, p4,
	 * p3. The corners built by addPlanePoint and updateCoords put p2 along the height from p1 and
	 * p3 along the width.
	 */
	private Vector3d m_p1 = new Vector3d();
	private Vector3d m_p2 = new Vector3d();
	private Vector3d m_p3 = new Vector3d();
	private Vector3d m_p4 = new Vector3d();
	/**
	 * 12 vertices, because each of the two halves of the quad is stored twice with reversed vertex
	 * order, which gives the plane a front face on both sides.
	 */
	private static int CoordCount = 12;
	/**
	 * Three floats per vertex. The TriangleArray reads this array by reference, so writing it and
	 * calling setCoordRefFloat changes what is drawn.
	 */
	private float[] m_Coords = new float[CoordCount*3];
	/**
	 * Two texture floats (u, v) per vertex, in the same vertex order as m_Coords.
	 */
	private float[] m_TexCoords = new float[CoordCount*2];
	/**
	 * One RGB triple per vertex, shared by reference with the TriangleArray.
	 */
	private float[] m_Colors = new float[CoordCount*3];
	private Appearance appLine_;
	/**
	 * Eight endpoints, that is four segments of three floats each, read by reference by
	 * m_LineArray.
	 */
	private float[] m_LineArrayCoords = new float[8*3];
	private java.awt.Color m_DefColor = java.awt.Color.RED;
	private java.awt.Color m_SelectionColor = java.awt.Color.GREEN;
	/**
	 * Used only when the constructor receives a transparency below 1.0.
	 */
	private float m_Transparency = 0.5f;
	private boolean m_UseTexture = false;
	private TriangleArray m_TriangleArray;
	private LineArray m_LineArray;
	/**
	 * Points picked through addPlanePoint. The plane is rebuilt only when this list reaches
	 * exactly three entries.
	 */
	private ArrayList<Point3d> m_PointsOnPlane = new ArrayList<Point3d>();
	private boolean isSelected_ = false;
	private boolean mouseIsOver_ = false;
	/**
	 * baseX_ is the plane normal. baseY_ and baseZ_ are the in-plane axes that updateCoords
	 * rotates to place the corners.
	 */
	private Vector3d baseX_ = new Vector3d(1.0, 0.0, 0.0);
	private Vector3d baseY_ = new Vector3d(0.0, 1.0, 0.0);
	private Vector3d baseZ_ = new Vector3d(0.0, 0.0, 1.0);
	/**
	 * Plane extent in world units. The rotation centre defaults to the middle of the plane and is
	 * measured from the same corner as the width and height.
	 */
	private double planeWidth_ = 50.0;
	private double planeHeight_ = 50.0;
	private double rotCenterW_ = planeWidth_/2.0;
	private double rotCenterH_ = planeHeight_/2.0;
	/**
	 * Hit point written by the last rayHitsPlane call. It stays null until the first call.
	 */
	private Vector3d intersection_ = null;
	/**
	 * -1 means the corners are not used to derive the base vectors, origo_ and the plane size.
	 */
	private int id_ = -1;
	private SurgeryPlaneControlDialog planeControlDialog_;
	/**
	 * Centre of the plane. updateCoordinates shifts this point along the normal and uses it as the
	 * pivot for the corners.
	 */
	private Point3d origo_ = new Point3d();
	/**
	 * Slider positions kept only for callers to read back. Nothing in this class reads them.
	 */
	private int currentAngle1_ = 0;
	private int currentAngle2_ = 0;
	private int currentOffset_ = 0;
	private String name_ = "";
	
	/**
	 * Passes -1 as the id, so the base vectors stay on the axes, origo_ stays at zero and the size
	 * stays 50 by 50.
	 */
	public SurgeryPlane(Vector3d c1, Vector3d c2, Vector3d c3, Vector3d c4, boolean showGrid, java.awt.Color color, float transparency) {
		this(-1, c1, c2, c3, c4, showGrid, color, transparency);
	}
	
	/**
	 * With id != -1, c1, c2, c3 and c4 must all be non-null, because they are dereferenced before
	 * any null check. With id -1, the default zero corners are kept unless all four are given.
	 */
	public SurgeryPlane(int id, Vector3d c1, Vector3d c2, Vector3d c3, Vector3d c4, boolean showGrid, 
						java.awt.Color color, float transparency) {
		
		id_ = id;
		
		if (id_ != -1) {
			// Base vectors are defined by points c1 (origo), c2 and c3. Plane size is
			// taken from the distances c2-c1 and c2-c4.
			
			baseY_ = new Vector3d(c3);
			baseY_.sub(c1);
			baseY_.normalize();
			baseZ_ = new Vector3d(c2);
			baseZ_.sub(c1);
			baseZ_.normalize();
			
			// baseX (normal vector) is orthogonal to a plane defined by points c1,c2,c3:
			baseX_.cross(baseY_, baseZ_);
			baseX_.normalize();

			// Example: c1=(0,0,0), c2=(0,0,10), c3=(0,4,0), c4=(0,4,10) gives baseZ=(0,0,1),
			// baseY=(0,1,0) and baseX=(1,0,0). The size becomes width 4 and height 10, and origo =
			// (0,0,10)+(0,2,0)+(0,0,-5) = (0,2,5), the centre.
			Vector3d dirZ = new Vector3d(baseZ_);
			Vector3d dirY = new Vector3d(baseY_);
			Vector3d c2Toc1 = new Vector3d(c1);
			c2Toc1.sub(c2);
			Vector3d c2Toc4 = new Vector3d(c4);
			c2Toc4.sub(c2);
			// Width is |c4-c2| and height is |c1-c2|. The plane size also resets the rotation
			// centre to its middle.
			setPlaneSize(c2Toc4.length(), c2Toc1.length());
			dirZ.scale(-c2Toc1.length()/2.0);
			dirY.scale(c2Toc4.length()/2.0);
			origo_ = new Point3d(c2);
			origo_.add(dirY);
			origo_.add(dirZ);
		}
		
		// The given vectors are stored directly, so a caller that later mutates them changes these
		// corners too.
		if (c1 != null && c2 != null && c3 != null && c4 != null) {
			m_p1 = c1;
			m_p2 = c2;
			m_p3 = c3;
			m_p4 = c4;
		}
		if (showGrid)
			m_UseTexture = true;
		if (color != null)
			m_DefColor = color;
		// A value of 1.0 or more leaves the default 0.5.
		if (transparency < 1.0f)
			m_Transparency = transparency;

		// Create and add line array for plane
		Shape3D lineArrayShape = createLineArray();
		
		// Create a plane using triangles
		Shape3D planeShape = createPlaneShape();
		
		// Detachable, so the plane geometry can be removed from the transform group as a unit.
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(planeShape);
		bg.addChild(lineArrayShape);
		
		m_SurgeryPlaneTfx = new Transform3D();
		m_SurgeryPlaneTransformGroup = new TransformGroup();
		m_SurgeryPlaneTransformGroup.setTransform(m_SurgeryPlaneTfx);
		// Transform write lets the whole plane be moved after it goes live. The children
		// capabilities allow addPlanePoint to append markers and rebuilt planes.
		m_SurgeryPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_SurgeryPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SurgeryPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_SurgeryPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_SurgeryPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        m_SurgeryPlaneTransformGroup.addChild(bg);
		
		setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		setCapability(BranchGroup.ALLOW_DETACH);        
        
		addChild(m_SurgeryPlaneTransformGroup);
	}

	/**
	 * Kept only in this class's field. The superclass is not called, and getName below reads the
	 * same field.
	 */
	@Override
	public void setName(String name) {
		name_ = name;
	}
	
	@Override
	public String getName() {
		return name_;
	}
	
	public int getId() {
		return id_;
	}
	
	/**
	 * Each call adds a green marker sphere at v. Only the third call builds a new plane and
	 * returns the list. Every other call, including the fourth and later ones, returns null and
	 * leaves the plane as it is.
	 */
	public ArrayList <Point3d>  addPlanePoint(Point3d v) {
	
		m_PointsOnPlane.add(v);
		m_SurgeryPlaneTransformGroup.addChild(getBallBg(v, java.awt.Color.GREEN));
		
		if (m_PointsOnPlane.size() == 3) {			
			Vector3d A = new Vector3d(m_PointsOnPlane.get(0));
			Vector3d B = new Vector3d(m_PointsOnPlane.get(1));
			Vector3d C = new Vector3d(m_PointsOnPlane.get(2));
			// Centroid of the three points. It becomes the centre of the new quad.
			Vector3d center = new Vector3d((A.x+B.x+C.x)/3.0, (A.y+B.y+C.y)/3.0, (A.z+B.z+C.z)/3.0);
			// Plane size is defined by the longest side of triangle ABC.
			Vector3d AC = new Vector3d(C);
			AC.sub(A);
			Vector3d CB = new Vector3d(B);
			CB.sub(C);
			Vector3d BA = new Vector3d(A);
			BA.sub(B);
			double maxWidth = AC.length();
			Vector3d temp = new Vector3d(center);
			temp.sub(B);
			double height = temp.length();
			Vector3d widthV = new Vector3d(AC);
			// Picks the longest side as the width direction. Example: A=(0,0,0), B=(6,0,0),
			// C=(0,3,0) gives |AC|=3, |CB|≈6.71 and |BA|=6, so CB wins.
			if (CB.length() > maxWidth) {
				maxWidth = CB.length();
				temp = new Vector3d(center);
				temp.sub(A);
				height = temp.length();
				widthV = new Vector3d(CB);
			}
			if (BA.length() > maxWidth) {
				maxWidth = BA.length();
				temp = new Vector3d(center);
				temp.sub(C);
				height = temp.length();
				widthV = new Vector3d(BA);
			}
			
			widthV.normalize();

			SurgeryOperators.ParametricPlane plane =
				SurgeryOperators.getParametricPlane(m_PointsOnPlane.get(0), m_PointsOnPlane.get(1),
						m_PointsOnPlane.get(2));
			// The coefficients of the plane through the three points form its normal. It is
			// normalized only indirectly, through heightV.normalize().
			Vector3d planeNormal = new Vector3d(plane.a_, plane.b_, plane.c_);
			// heightV = planeNormal `cross` widthV:
			Vector3d heightV = new Vector3d();
			// The cross product of the normal with the width direction gives an in-plane direction
			// perpendicular to the width.
			heightV.cross(planeNormal, widthV);
			heightV.normalize();
			// The quad is 2·maxWidth wide and maxWidth high, so for the example it is about 13.42
			// by 6.71 around the centroid (2,1,0).
			widthV.scale(2.0*maxWidth);
			heightV.scale(maxWidth);

			// p1 = centre − widthV/2 − heightV/2. p2 and p3 step from it along the height and the
			// width, and p4 along both.
			temp = new Vector3d(widthV);
			temp.scale(-0.5);
			m_p1 = new Vector3d(center);
			m_p1.add(temp);
			temp = new Vector3d(heightV);
			temp.scale(-0.5);
			m_p1.add(temp);
			m_p2 = new Vector3d(m_p1);
			m_p2.add(heightV);
			m_p3 = new Vector3d(m_p1);
			m_p3.add(widthV);
			m_p4 = new Vector3d(m_p1);
			m_p4.add(heightV);
			m_p4.add(widthV);
			
			// createPlaneShape replaces m_TriangleArray and planeShape_, so later colour and
			// coordinate updates go to this new shape. It also rewrites the outline arrays to the
			// new corners.
			Shape3D planeShape = createPlaneShape();	
			
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(planeShape);
			m_SurgeryPlaneTransformGroup.addChild(bg);
						
			return m_PointsOnPlane;
		} else
			return null;
	}
	
	/**
	 * Builds a new TriangleArray that shares m_Coords, m_Colors and m_TexCoords by reference. The
	 * coordinates are filled through updateCoords, which also needs m_LineArray to exist.
	 */
	protected Shape3D createPlaneShape() 	{
		 m_TriangleArray =
		 new TriangleArray(CoordCount,TriangleArray.COORDINATES |
				 TriangleArray.COLOR_3 | TriangleArray.TEXTURE_COORDINATE_2 |
		 TriangleArray.BY_REFERENCE);

		createCoords();
		setColors();
		createTextureCoordinates();
		
		m_TriangleArray.setCoordRefFloat(m_Coords);
		m_TriangleArray.setColorRefFloat(m_Colors);
		m_TriangleArray.setTexCoordRefFloat(0, m_TexCoords);
		m_TriangleArray.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
		m_TriangleArray.setCapability(TriangleArray.ALLOW_COLOR_WRITE);
		m_TriangleArray.setCapability(TriangleArray.ALLOW_TEXCOORD_WRITE);		
		Appearance app = new Appearance();
		
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(m_Transparency);
		ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE); 
		ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE); 
		ta.setTransparencyMode(TransparencyAttributes.SCREEN_DOOR); 
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		
		if (m_UseTexture) {
			TextureAttributes texAttr = new TextureAttributes();
			texAttr.setTextureMode(TextureAttributes.REPLACE); 
	     	app.setTextureAttributes(texAttr);
	     	app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
	     	app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
			// The texture size comes from the current corners: |p1-p3| is the width and |p1-p2| is
			// the height.
			Vector3d w = new Vector3d(m_p1);
			w.sub(m_p3);
			Vector3d h = new Vector3d(m_p1);
			h.sub(m_p2);			
			app.setTexture(createTexture(w.length(), h.length()));
		}
		
		// If the system property j3d.rend equals "d3d" in any letter case, FASTEST replaces
		// screen-door transparency. Otherwise screen-door transparency is used.
		boolean direct3d = false;
        String renderer = System.getProperty("j3d.rend");
        if (renderer != null && renderer.toLowerCase().equals("d3d"))
        	direct3d = true;

		if (!direct3d)
			app.setTransparencyAttributes(ta);
		else {
			ta.setTransparencyMode(TransparencyAttributes.FASTEST);
			app.setTransparencyAttributes(ta);
		}

		planeShape_ = new Shape3D(m_TriangleArray);
		planeShape_.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        planeShape_.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        planeShape_.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		planeShape_.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);		
		planeShape_.setAppearance(app);
	
		return planeShape_;	
	}

	// Returns the shape containing the plane triangles. The transform group's
	// transform is not applied to the returned shape itself.
	public Shape3D getPlaneShape() {
		
		return planeShape_;
	}
	
	/**
	 * Public, but calling it again replaces m_LineArray and appLine_, which setColors and
	 * updateCoords then use. The initial line colour comes from m_DefColor.
	 */
	public Shape3D createLineArray() {
		m_LineArray = new LineArray(8, LineArray.COORDINATES | LineArray.BY_REFERENCE);
		m_LineArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		m_LineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		m_LineArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		m_LineArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		m_LineArray.setCoordRefFloat(m_LineArrayCoords);
		
		LineAttributes atrApp = new LineAttributes();
		atrApp.setLineWidth(1.0f);
		// getComponents returns RGBA. Only RGB is used, and the outline's transparency is fixed at
		// 0.5.
		float[] c = m_DefColor.getComponents(new float[4]);
		ColoringAttributes atrCol = new ColoringAttributes(new Color3f(c[0], c[1], c[2]),ColoringAttributes.SHADE_FLAT);
		atrCol.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

		TransparencyAttributes transAttr = new TransparencyAttributes();
		transAttr.setTransparency(0.5f);

		appLine_ = new Appearance();
		appLine_.setColoringAttributes(atrCol);
		appLine_.setLineAttributes(atrApp);
		appLine_.setTransparencyAttributes(transAttr);
		appLine_.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		appLine_.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		Shape3D shape = new Shape3D(m_LineArray, appLine_);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		return shape;
	}
	
	public boolean isSelected() {
		return isSelected_;
	}
	
	public boolean isMouseOver() {
		return mouseIsOver_;
	}
	
	/**
	 * Recolours only when the hover state actually changes.
	 */
	public void mouseIsOver(boolean value) {
		boolean mouseIsOverChanged = false;
		if (mouseIsOver_ != value) {
			mouseIsOverChanged = true;
		}
		mouseIsOver_ = value;
		if (mouseIsOverChanged)
			setColors();
	}
	
	// Returns true if selection status has changed
	public boolean setSelected(boolean value) {
		// The dialog is hidden on every call with false, even when the plane was already
		// unselected.
		boolean selectionChanged = false;
		if (isSelected_ != value) {
			selectionChanged = true;
		}
		isSelected_ = value;
		if (selectionChanged)
			setColors();
		if (planeControlDialog_ != null && !isSelected_)
			planeControlDialog_.setVisible(false);
		return selectionChanged;
	}
	
	public SurgeryPlaneControlDialog getPlaneControlDialog() {
		return planeControlDialog_;
	}
	
	/**
	 * Selection or hover takes precedence over the default colour. Every vertex is overwritten, so
	 * colours set through setTriangleColor or setColor are lost.
	 */
	public void setColors() {
		float[] c = m_DefColor.getComponents(new float[4]);
		
		if (isSelected_ || mouseIsOver_) {
			c = m_SelectionColor.getComponents(new float[4]);
		}
		for (int i=0;i<m_Colors.length;i+=3) {
			m_Colors[i] = c[0];
			m_Colors[i+1] = c[1];
			m_Colors[i+2] = c[2];
		}
		if (m_TriangleArray != null)
			m_TriangleArray.setColorRefFloat(m_Colors);
		// The outline changes colour through its ColoringAttributes, which carries the write
		// capability set in createLineArray.
		if (m_LineArray != null)
			appLine_.getColoringAttributes().setColor(new Color3f(c[0], c[1], c[2]));
	}
	
	// Sets triangle color. Indices are vertex indices of the plane's triangle array,
	// from 0 to 11.
	public void setTriangleColor(int[] indices, java.awt.Color color) {
		
		// Index i writes m_Colors[3i..3i+2]. An index outside 0 to 11 throws
		// ArrayIndexOutOfBoundsException.
		float[] c = color.getComponents(new float[4]);
		for (int i=0;i<indices.length;i++) {
			m_Colors[indices[i]*3] = c[0];
			m_Colors[indices[i]*3+1] = c[1];
			m_Colors[indices[i]*3+2] = c[2];
		}
		if (m_TriangleArray != null)
			m_TriangleArray.setColorRefFloat(m_Colors);
	}
	
	/**
	 * Colours only the triangles. The outline and m_DefColor stay as they are, so the next
	 * setColors restores the default or selection colour.
	 */
	public void setColor(java.awt.Color color) {
		
		float[] c = color.getComponents(new float[4]);
		for (int i=0;i<m_Colors.length;i+=3) {
			m_Colors[i] = c[0];
			m_Colors[i+1] = c[1];
			m_Colors[i+2] = c[2];
		}
		if (m_TriangleArray != null)
			m_TriangleArray.setColorRefFloat(m_Colors);
	}
	
	/**
	 * A null argument keeps the current axis. The given vectors are stored by reference, not
	 * copied.
	 */
	public void setBase(Vector3d baseX, Vector3d baseY, Vector3d baseZ) {
		if (baseX != null)
			baseX_ = baseX;
		if (baseY != null)
			baseY_ = baseY;
		if (baseZ != null)
			baseZ_ = baseZ;
	}

	/**
	 * Also resets the rotation centre to the middle, so setRotationCenter must be called after
	 * this to keep a custom centre.
	 */
	public void setPlaneSize(double w, double h) {
		planeHeight_ = h;
		planeWidth_ = w;
		rotCenterH_ = planeHeight_/2.0;
		rotCenterW_ = planeWidth_/2.0;
	}
	
	public void storeCurrentSliderValues(int offset, int angle1, int angle2) {
		currentAngle1_ = angle1;
		currentAngle2_ = angle2;
		currentOffset_ = offset;
	}
	
	public int getCurrentOffset() {
		return currentOffset_;
	}
	
	public int getCurrentAngle1() {
		return currentAngle1_;
	}
	
	public int getCurrentAngle2() {
		return currentAngle2_;
	}
	
	/**
	 * Moves the pivot along the normal before building the corners. Example: origo_=(0,2,5),
	 * baseX_=(1,0,0) and dOffset=3 give the pivot (3,2,5).
	 */
	public void updateCoordinates(double dOffset, double dAngle1, double dAngle2) {
		Vector3d origo = new Vector3d(origo_);
		Vector3d dir = new Vector3d(baseX_);
		dir.scale(dOffset);
		origo.add(dir);
		updateCoords(origo, dAngle1, dAngle2, true);
	}
	
	public void setPlaneControlDialog(SurgeryPlaneControlDialog planeControls) {
		planeControlDialog_ = planeControls;
	}
	
	public void setRotationCenter(double rotCenterW, double rotCenterH) {
		rotCenterH_ = rotCenterH;
		rotCenterW_ = rotCenterW;
	}

	public double getWidth() {
		return planeWidth_;
	}
	
	public double getHeight() {
		return planeHeight_;
	}
	
	/**
	 * With updateCoords false, only the corners are returned and the displayed plane is left
	 * unchanged. The angles go unchanged to SurgeryMath.rotateAboutArbitraryAxis.
	 */
	public Vector3d [] updateCoords(Vector3d origo, double angle1, double angle2, boolean updateCoords) {

		// Plane (width, height) is managed in local coords! We need to rotate
		// local coordinate axis u2 and u3 (by angle1 and angle2) and then use
		// those rotated axis to separate plane's corner points around rotation
		// center (rotCenterW_, rotCenterH_).
		Vector3f v1 = new Vector3f(origo);
		Vector3f v2 = new Vector3f(origo);
		v2.add(new Vector3f(baseY_));

		// Rotate about vector defined by points v1 and v2.
		Matrix4d rot = SurgeryMath.rotateAboutArbitraryAxis(v1, v2, angle1);
		Vector3d u3_L = new Vector3d(baseZ_);
		rot.transform(u3_L);

		v1 = new Vector3f(origo);
		v2 = new Vector3f(origo);
		v2.add(new Vector3f(u3_L));
		// Then turns baseY about the already rotated u3_L by angle2, so the second rotation
		// depends on the first.
		rot = SurgeryMath.rotateAboutArbitraryAxis(v1, v2, angle2);
		Vector3d u2_L = new Vector3d(baseY_);
		rot.transform(u2_L);

		// Define additional axis using plane center point (rotCenterW, rotCenterH) and plane width 
		// and height values:
		Vector3d corner1 = new Vector3d(origo);
		Vector3d dir = new Vector3d(u2_L);
		dir.scale(-(planeWidth_-rotCenterW_));
		corner1.add(dir);
		dir = new Vector3d(u3_L);
		dir.scale(rotCenterH_);
		corner1.add(dir);
		
		Vector3d corner2 = new Vector3d(corner1);
		dir = new Vector3d(u2_L);
		dir.scale(planeWidth_);
		corner2.add(dir);
		
		Vector3d corner3 = new Vector3d(corner1);
		dir = new Vector3d(u3_L);
		dir.scale(-planeHeight_);
		corner3.add(dir);
		
		Vector3d corner4 = new Vector3d(corner2);
		corner4.add(dir);

		if (updateCoords)
			updateCoords(corner1, corner2, corner3, corner4);
		return new Vector3d[] {corner1, corner2, corner3, corner4};
	}
	
	/**
	 * Fills both geometry arrays from the current corners. m_TriangleArray must already exist.
	 */
	private void createCoords() 
	{
		updateCoords(m_p1, m_p2, m_p3, m_p4);
	}
	
	/**
	 * Tests the stored corners in world terms. Any transform set on the transform group is not
	 * taken into account.
	 */
	public boolean rayHitsPlane(Point3d eye_pos, Vector3d ray) {
		
		boolean rayHitsPlane = false;
		// Two triangles:
		// t1 = triangle(m_p1, m_p4, m_p2)
		// t2 = triangle(m_p1, m_p3, m_p4)
		
		// ray origo is assumed to be eye
		
		intersection_ = new Vector3d();
		// Each half of the quad is tried with both vertex orders, stopping at the first call that
		// returns 1. intersection_ is a new vector on every call.
		int rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p4, m_p2, ray,
				eye_pos, intersection_);

		if (rayInsideTriangle != 1)
			rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p3, m_p4, ray, eye_pos,
					intersection_);
		
		if (rayInsideTriangle != 1) 
			rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p2, m_p4, ray, eye_pos,
					intersection_);
				
		if (rayInsideTriangle != 1) 
			rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p4, m_p3, ray, eye_pos,
					intersection_);
		
		if (rayInsideTriangle == 1) {
			rayHitsPlane = true;
			
		}
		
		return rayHitsPlane;
	}
	
	/**
	 * Null until rayHitsPlane has been called. It is replaced on each call.
	 */
	public Vector3d getIntersection() {
		return intersection_;
	}
	
	// Returns the triangle array vertex indices of the triangle given by corner numbers
	public int [] getTriangleIndices(int c1, int c2, int c3) {
		
		// Corner numbers are 0-based and are shifted to 1-based for the tests. Only the corner
		// sets {0,3,2} and {0,1,3}, with the first corner 0, are recognized. Any other input
		// returns six zeros. Example: (0,3,2) gives vertices 0,1,2 (p1,p4,p3) and 6,7,8
		// (p1,p3,p4).
		int [] selectedIndices = new int[6];
		
		c1++;
		c2++;
		c3++;
		if ( (c1==1 && c2==4 && c3==3) || (c1==1 && c2==3 && c3==4) ) {
			// 1, 4, 3
			selectedIndices[0] = 0;
			selectedIndices[1] = 1;
			selectedIndices[2] = 2;
			selectedIndices[3] = 6;
			selectedIndices[4] = 7;
			selectedIndices[5] = 8;
		}
		else
			if ( (c1==1 && c2==2 && c3==4) || (c1==1 && c2==4 && c3==2) ) {
				// 1, 2, 4
				selectedIndices[0] = 3;
				selectedIndices[1] = 4;
				selectedIndices[2] = 5;
				selectedIndices[3] = 9;
				selectedIndices[4] = 10;
				selectedIndices[5] = 11;
			}
		return selectedIndices;
	}
	
	public void updateCoords(Vector3d c1, Vector3d c2, Vector3d c3, Vector3d c4) {
		
		// Initialize points
		m_p1 = c1;
		m_p2 = c2;
		m_p3 = c3;
		m_p4 = c4;

		// Vertex order: (p1,p4,p3), (p1,p2,p4), (p1,p3,p4), (p1,p4,p2). This is the layout that
		// getTriangleIndices and the texture coordinates rely on.
		m_Coords[0] = (float)m_p1.x;
		m_Coords[1] = (float)m_p1.y;
		m_Coords[2] = (float)m_p1.z;
		m_Coords[3] = (float)m_p4.x;
		m_Coords[4] = (float)m_p4.y;
		m_Coords[5] = (float)m_p4.z;
		m_Coords[6] = (float)m_p3.x;
	 	m_Coords[7] = (float)m_p3.y;
		m_Coords[8] = (float)m_p3.z;
		m_Coords[9] = (float)m_p1.x;
		m_Coords[10] = (float)m_p1.y;
		m_Coords[11] = (float)m_p1.z;
		m_Coords[12] = (float)m_p2.x;
		m_Coords[13] = (float)m_p2.y;
		m_Coords[14] = (float)m_p2.z;
		m_Coords[15] = (float)m_p4.x;
		m_Coords[16] = (float)m_p4.y;
		m_Coords[17] = (float)m_p4.z;
		m_Coords[18] = (float)m_p1.x;
		m_Coords[19] = (float)m_p1.y;
		m_Coords[20] = (float)m_p1.z;
		m_Coords[21] = (float)m_p3.x;
		m_Coords[22] = (float)m_p3.y;
		m_Coords[23] = (float)m_p3.z;
		m_Coords[24] = (float)m_p4.x;
		m_Coords[25] = (float)m_p4.y;
		m_Coords[26] = (float)m_p4.z;
		m_Coords[27] = (float)m_p1.x;
		m_Coords[28] = (float)m_p1.y;
		m_Coords[29] = (float)m_p1.z;
		m_Coords[30] = (float)m_p4.x;
		m_Coords[31] = (float)m_p4.y;
		m_Coords[32] = (float)m_p4.z;
		m_Coords[33] = (float)m_p2.x;
		m_Coords[34] = (float)m_p2.y;
		m_Coords[35] = (float)m_p2.z;
		
		// Re-setting the reference makes Java 3D pick up the rewritten array. This throws if
		// m_TriangleArray is still null.
		m_TriangleArray.setCoordRefFloat(m_Coords);
		
		if (m_LineArrayCoords != null) {
			// Segments run p1→p2, p2→p4, p4→p3 and p3→p1, giving a closed rectangle.
			m_LineArrayCoords[0] = (float)m_p1.x;
			m_LineArrayCoords[1] = (float)m_p1.y;
			m_LineArrayCoords[2] = (float)m_p1.z;
			m_LineArrayCoords[3] = (float)m_p2.x;
			m_LineArrayCoords[4] = (float)m_p2.y;
			m_LineArrayCoords[5] = (float)m_p2.z;
			m_LineArrayCoords[6] = (float)m_p2.x;
			m_LineArrayCoords[7] = (float)m_p2.y;
			m_LineArrayCoords[8] = (float)m_p2.z;
			m_LineArrayCoords[9] = (float)m_p4.x;
			m_LineArrayCoords[10] = (float)m_p4.y;
			m_LineArrayCoords[11] = (float)m_p4.z;
			m_LineArrayCoords[12] = (float)m_p4.x;
			m_LineArrayCoords[13] = (float)m_p4.y;
			m_LineArrayCoords[14] = (float)m_p4.z;
			m_LineArrayCoords[15] = (float)m_p3.x;
			m_LineArrayCoords[16] = (float)m_p3.y;
			m_LineArrayCoords[17] = (float)m_p3.z;
			m_LineArrayCoords[18] = (float)m_p3.x;
			m_LineArrayCoords[19] = (float)m_p3.y;
			m_LineArrayCoords[20] = (float)m_p3.z;
			m_LineArrayCoords[21] = (float)m_p1.x;
			m_LineArrayCoords[22] = (float)m_p1.y;
			m_LineArrayCoords[23] = (float)m_p1.z;
			m_LineArray.setCoordRefFloat(m_LineArrayCoords);
		}
	}
	
	/**
	 * Returns the live corner vectors, so mutating them changes the plane's state.
	 */
	public Vector3d [] getCorners() {
		return new Vector3d [] {m_p1, m_p2, m_p3, m_p4};
	}
	
	/**
	 * Uses 10 pixels per world unit, so a 50 by 50 plane gives a 500 by 500 image. A dimension
	 * below 0.1 truncates to zero pixels, which BufferedImage rejects with an exception.
	 */
	protected Texture createTexture(double dimX, double dimY) 
	{
		java.awt.Color color = m_DefColor;
 		int w = (int)(dimX * 10.0);
		int h = (int)(dimY * 10.0);

		BufferedImage textureImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) textureImage.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		// The fill uses m_DefColor. The centre cross and border are always red, with a 4 px round
		// stroke.
		g2d.setColor(color);
		g2d.fillRect(0, 0, w, h);
		BasicStroke stroke = new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g2d.setStroke(stroke);
		g2d.setColor(java.awt.Color.RED);
		g2d.drawLine(w/2, 0, w/2, h-1);		
		g2d.drawLine(0, h/2, w-1, h/2);
		g2d.drawLine(0, 0, w-1, 0);
		g2d.drawLine(0, h-1, w-1, h-1);
		g2d.drawLine(0, 0, 0, h-1);
		g2d.drawLine(w-1, 0, w-1, h-1);
		
		// Draw vertical and horizontal lines using stroke to get dashed lines
		BasicStroke s = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
				10, new float[] {10, 10}, 0);
		
		g2d.setStroke(s);
		// Dashed lines every 100 px, that is every 10 world units, outward from the centre in both
		// directions.
		for (int i=100;i<w/2;i+=100) {
			g2d.drawLine(w/2+i, 0, w/2+i, h-1);
			g2d.drawLine(w/2-i, 0, w/2-i, h-1);
		}
		for (int i=100;i<h/2;i+=100) {
			g2d.drawLine(0, h/2+i, w-1, h/2+i);
			g2d.drawLine(0, h/2-i, w-1, h/2-i);
		}		
		
		// Load texture
		TextureLoader loader = new TextureLoader(textureImage,"RGB",10);
		Texture texture = loader.getTexture();
		texture.setBoundaryModeT(Texture.CLAMP);

		return texture;
	}

	/**
	 * Maps u along p1→p3 and v along p1→p2: p1=(0,0), p3=(1,0), p2=(0,1) and p4=(1,1), repeated
	 * for each of the 12 vertices.
	 */
	private void createTextureCoordinates() {
		m_TexCoords[0] = 0.f;
		m_TexCoords[1] = 0.f;
		m_TexCoords[2] = 1.f;
		m_TexCoords[3] = 1.f;
		m_TexCoords[4] = 1.f;
		m_TexCoords[5] = 0.f;
		m_TexCoords[6] = 0.f;
		m_TexCoords[7] = 0.f;
		m_TexCoords[8] = 0.f;
		m_TexCoords[9] = 1.f;
		m_TexCoords[10] = 1.f;
		m_TexCoords[11] = 1.f;		
		m_TexCoords[12] = 0.f;
		m_TexCoords[13] = 0.f;
		m_TexCoords[14] = 1.f;
		m_TexCoords[15] = 0.f;
		m_TexCoords[16] = 1.f;
		m_TexCoords[17] = 1.f;		
		m_TexCoords[18] = 0.f;
		m_TexCoords[19] = 0.f;
		m_TexCoords[20] = 1.f;
		m_TexCoords[21] = 1.f;
		m_TexCoords[22] = 0.f;
		m_TexCoords[23] = 1.f;		
	}
	
	/**
	 * A sphere of radius 1.5 at v, in the plane transform group's coordinates, wrapped in a
	 * detachable branch so it can be removed on its own.
	 */
	private BranchGroup getBallBg(Point3d v, java.awt.Color color ) {
		Sphere sphere = new Sphere(1.5f);
		Color3f color3f = new Color3f(color);
        Appearance sphereAppearance = ControlledShape3D
                .createAppearance(color3f.x, color3f.y, color3f.z);
		sphere.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		sphere.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		sphere.setAppearance(sphereAppearance);
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(v.x, v.y, v.z));
		TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		pointTransformGroup.setTransform(t);
		pointTransformGroup.addChild(sphere);
		
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		
		bg.addChild(pointTransformGroup);
		
		return bg;
	}
}
