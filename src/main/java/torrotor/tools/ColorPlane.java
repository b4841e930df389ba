package torrotor.tools;

import java.awt.Color;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3f;

/**
 * Colored plane in default sketch color used as plane to draw on
 */
public class ColorPlane {

	/** Plane switch */
	private Switch m_ColorPlaneSwitch;

	/** Plane direction: X, Y or Z */
	private String m_Direction = "";

	/* width of plane */
	private double m_Width;

	/* height of plane */
	private double m_Height;

	/**
	 * Constructor:
	 * -	creates color plane of given direction
	 * -	add plane to color plane switch
	 * @param direction X, Y or Z
	 * @param setVisible	initial visibility
	 * @param width		plane width
	 * @param height	plane height
	 */
	public ColorPlane(String direction,
					  boolean setVisible,
					  double width,
					  double height) {

		/** set width and height */
		m_Width = width;
		m_Height = height;

		/* set direction */
		m_Direction = direction;

		/** create color plane switch */
		m_ColorPlaneSwitch = new Switch(Switch.CHILD_MASK);

		/* capabilities */
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ColorPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		/**
		 * Get color
		 */
		Color planeColor = Color.RED;
		// Any direction other than "Y" or "Z", including "X", keeps red. A null direction throws
		// here, because equals is called on it.
		if(m_Direction.equals("Y")) {
			planeColor = Color.GREEN;
		}
		else if(m_Direction.equals("Z")) {
			planeColor = Color.BLUE;
		}

		/**
		 * Construct plane:
		 * -	create quad array, shape and appearance objects
		 */
		Shape3D plane = createPlane(planeColor);

		/** plane branch group */
		BranchGroup bg = new BranchGroup();
		// The detach permission lets the plane group be removed from the switch after it is live.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(plane);
		m_ColorPlaneSwitch.addChild(bg);

		/** set switch mask */
		BitSet mask = m_ColorPlaneSwitch.getChildMask();
		// This must follow addChild. numChildren is now 1, so only bit 0 takes the requested
		// visibility; done earlier, the range would be empty.
		mask.set(0, m_ColorPlaneSwitch.numChildren(), setVisible);
		m_ColorPlaneSwitch.setChildMask(mask);
	}

	/**
	 * @return switch containing the color plane
	 */
	public Switch getColorPlaneSwitch() {

		return m_ColorPlaneSwitch;
	}

	/**
	 * Update visibility (if active or not)
	 * @param isActive bool
	 */
	public void updateColorPlaneVisibility(boolean isActive) {

		/** set switch mask */
		BitSet mask = m_ColorPlaneSwitch.getChildMask();
		// Every current child gets the same value, and here there is only the one plane group.
		mask.set(0, m_ColorPlaneSwitch.numChildren(), isActive);
		m_ColorPlaneSwitch.setChildMask(mask);
	}

	/**
	 * Creates plane of given direction
	 * @param color		default sketch color
	 */
	public Shape3D createPlane(Color color){

		/** get plane coordinates depending on plane direction */
		float[] coords = getCoordinates();

		/** single color from RGBA values */
		float[] colors = new float[24];
		// Only the first three components, red, green and blue, are copied below, matching
		// COLOR_3.
		float[] col = new float[4];
		color.getColorComponents(col);

		/** add the color components for each of the eight points */
		for (int i = 0; i < colors.length; i+=3) {
			// The loop steps by 3 over 24 floats: one RGB triple for each of the 8 vertices, all
			// the same color.
			colors[i] = col[0];
     		colors[i+1] = col[1];
			colors[i+2] = col[2];
     	}

		/** create quad array */
    	QuadArray quadArray = new QuadArray(8, GeometryArray.COORDINATES
												| GeometryArray.COLOR_3
												| GeometryArray.BY_REFERENCE);
		// With BY_REFERENCE the geometry uses these arrays directly. coords holds 8 vertices of 3
		// floats each, matching the vertex count of 8.
		quadArray.setCoordRefFloat(coords);
		quadArray.setColorRefFloat(colors);
		quadArray.setCapability(19);
		quadArray.setCapability(QuadArray.ALLOW_COLOR_WRITE);

		/** create appearance for shape 3D */
		Appearance app = new Appearance();

		/** set transparency to 0.7 */
		TransparencyAttributes ta = new TransparencyAttributes();
		// Java 3D transparency runs from 0 (opaque) to 1 (invisible), so 0.7 leaves the plane 30%
		// opaque.
		float transparency = 0.7f;
		ta.setTransparency(transparency);
		ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		ta.setTransparencyMode(TransparencyAttributes.NICEST);

		/** flag for DirectX implementation */
		boolean directX = false;

		/** get rendering mode */
		String rendering = System.getProperty("j3d.rend");
		if (rendering != null) {
			// The check ignores case, and an unset property counts as not Direct3D.
			if (rendering.toLowerCase().equals("d3d")) {
				directX = true;
			}
		}

		/** apply transparency only if not rendering with Direct3D */
		if (!directX) {
			// Under Direct3D the appearance gets no transparency attributes, so the plane draws
			// opaque.
			app.setTransparencyAttributes(ta);
		}

		/** create shape 3 D object */
		Shape3D plane = new Shape3D(quadArray);
		plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		plane.setCapability(19);
		plane.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		plane.setAppearance(app);

		/** return shape 3D object */
		return plane;
	}

	/**
	 * Get plane coordinates depending on plane direction
	 * @return plane coordinates
	 */
	private float[] getCoordinates() {

		/** rotate according to direction */
		Transform3D tfx = new Transform3D();
		if(m_Direction.equals("X")) {
			// rotY(90°) turns (x, y, 0) into about (0, y, -x), so the X plane lies in the YZ
			// plane.
			tfx.rotY(Math.PI/2.0);
		}
		else if(m_Direction.equals("Y")) {
			// rotX(90°) turns (x, y, 0) into about (x, 0, y), so the Y plane lies in the XZ plane.
			// Any other direction, including "Z", keeps the identity and stays in the XY plane.
			tfx.rotX(Math.PI/2.0);
		}

		/** get half width and height */
    	float halfWidth = (float) (m_Width / 2.0);
    	float halfHeight= (float) (m_Height / 2.0);

		/** get plane corner points */
		Point3f p1 = new Point3f(-halfWidth, -halfHeight, 0.0f);
		Point3f p2 = new Point3f(-halfWidth, halfHeight, 0.0f);
		Point3f p3 = new Point3f(halfWidth, halfHeight, 0.0f);
		Point3f p4 = new Point3f(halfWidth, -halfHeight, 0.0f);

		/** transform points */
		tfx.transform(p1);
		tfx.transform(p2);
		tfx.transform(p3);
		tfx.transform(p4);

		/** return all eight points as array */
		float[] coords = {	p1.x, p1.y, p1.z,
		    				p2.x, p2.y, p2.z,
		    				p3.x, p3.y, p3.z,
							p4.x, p4.y, p4.z,

		    				//upside down rectangle
		    				p1.x, p1.y, p1.z,
		    				p4.x, p4.y, p4.z,
		    				p3.x, p3.y, p3.z,
		    				p2.x, p2.y, p2.z};

		// The 24 floats form two quads: p1, p2, p3, p4, then the same corners reversed as p1, p4,
		// p3, p2. Each side of the plane thus has a front face and stays visible when back faces
		// are culled.
		return coords;
	}
}
