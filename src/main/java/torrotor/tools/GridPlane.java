/*
 * Builds a see-through, textured grid plane of a given width and height for a Java 3D scene and
 * can re-orient it from three picked points. The constructor puts the plane shape and a group for
 * marker spheres under one Switch, whose child mask shows or hides both together. Each addPoint
 * call copies the point and adds a sphere under that marker group. The third call fits a rigid
 * transform from the plane's local XY frame to the plane through the three points, writes it to
 * the supplied world transform group, and gives the marker group its inverse. Later points are
 * ignored.
 */
package torrotor.tools;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import torrotor.renderer.ControlledShape3D;

import ralradex.tools.RxLogWriter;

public class GridPlane  {

    /**
     * Supplied by the caller; this class writes to it only in addPoint, when the fitted plane
     * transform is ready.
     */
    private TransformGroup m_ShapeInWorldTfxGroup;
    /**
     * Holds one detachable branch per marker sphere; its transform stays identity until the third
     * point arrives, then becomes the inverse of the plane transform.
     */
    private TransformGroup m_PointsTfxGroup;
    private Switch m_GridPlaneSwitch;

    /**
     * Expected to be "X", "Y" or "Z"; it picks the plane's rotation in getCoordinates and the
     * background color of the colored texture.
     */
    private String m_Direction = "";
    private double m_Width;
    private double m_Height;

    /**
     * Fixed capacity of three: addPoint checks against this array length, and m_PointCount is the
     * next free slot.
     */
    private Point3d[] m_Points = new Point3d[3];
    private int m_PointCount = 0;
    /**
     * Set once the third point has produced the plane transform; nothing in this class resets it.
     */
    private boolean m_IsPlaneReady = false;
    private boolean m_IsColoredGridPlane = false;

    /**
     * The plane branch becomes child 0 and the marker group child 1 of a CHILD_MASK switch.
     * Capabilities are set here, before the switch can go live, because Java 3D rejects reads and
     * writes on a live node that lacks them.
     */
    public GridPlane(TransformGroup shapeInWorldTfxGroup, TransformGroup cameraTfxGrp, String direction, boolean setVisible, double width, double height, boolean isColoredGridPlane) {
        m_ShapeInWorldTfxGroup = shapeInWorldTfxGroup;
        m_Direction = direction;
        m_Width = width;
        m_Height = height;
        m_IsColoredGridPlane = isColoredGridPlane;
        m_GridPlaneSwitch = new Switch(Switch.CHILD_MASK);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_GridPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
                
        // createPlane reads direction, width, height and the colored flag, so it must run after
        // those fields are assigned above.
        Shape3D plane = createPlane();
        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.addChild(plane);

        m_PointsTfxGroup = new TransformGroup();
        m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_PointsTfxGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        
        m_GridPlaneSwitch.addChild(bg);
        m_GridPlaneSwitch.addChild(m_PointsTfxGroup);

        // Both children share one flag: true shows the plane and the markers, false hides both.
        BitSet mask = m_GridPlaneSwitch.getChildMask();
        mask.set(0, m_GridPlaneSwitch.numChildren(), setVisible);
        m_GridPlaneSwitch.setChildMask(mask);
    }

    public Switch getGridPlaneSwitch() {
        return m_GridPlaneSwitch;
    }

    /**
     * Uses the same all-children mask update as the constructor, so the markers follow the plane's
     * visibility.
     */
    public void updateGridPlaneVisibility(boolean selected) {
        BitSet mask = m_GridPlaneSwitch.getChildMask();
        mask.set(0, m_GridPlaneSwitch.numChildren(), selected);
        m_GridPlaneSwitch.setChildMask(mask);
    }


    /**
     * Builds one Shape3D from two quads over the same four corners, the second with reversed
     * winding, so the plane shows from both sides under default back-face culling. Vertex data is
     * passed by reference, so Java 3D uses these arrays directly, and later changes to them need
     * ALLOW_REF_DATA_WRITE.
     */
    public Shape3D createPlane() {

        float[] coords = getCoordinates();
        float[] texCoords = getTextureCoordinates();
        // 8 vertices times 3 RGB floats gives 24; the loop steps by 3 and fills every vertex with
        // white.
        float[] colors = new float[24];
        float[] col = new float[4];
        Color.WHITE.getColorComponents(col);
        for (int i = 0; i < colors.length; i += 3) {
            colors[i] = col[0];
            colors[i + 1] = col[1];
            colors[i + 2] = col[2];
        }

        // The format flags must match the arrays set below: 3 floats per coordinate and per color,
        // 2 per texture coordinate, for 8 vertices forming two quads.
        QuadArray quadArray = new QuadArray(8, GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.BY_REFERENCE);


        quadArray.setCoordRefFloat(coords);
        quadArray.setColorRefFloat(colors);
        quadArray.setTexCoordRefFloat(0, texCoords);
        quadArray.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
        quadArray.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
        quadArray.setCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);

        //  Create an appearance
        Appearance app = new Appearance();
        //  The grid texture replaces the vertex colors
        TextureAttributes texAttr = new TextureAttributes();
        texAttr.setTextureMode(TextureAttributes.REPLACE);
        app.setTextureAttributes(texAttr);


        TransparencyAttributes ta = new TransparencyAttributes();
        // 0.7 makes the plane 70 percent transparent; 0 would be opaque.
        ta.setTransparency(0.7F);
        ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
        ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
        ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        ta.setTransparencyMode(TransparencyAttributes.NICEST);

        // When the j3d.rend system property equals "d3d" in any letter case, the transparency
        // attributes are left off and the plane renders opaque.
        boolean direct3d = false;
        String renderer = System.getProperty("j3d.rend");
        if (renderer != null) {
            if (renderer.toLowerCase().equals("d3d")) {
                direct3d = true;
            }
        }

        if (direct3d == false) {
            app.setTransparencyAttributes(ta);
        } 
        app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
        app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        if (m_IsColoredGridPlane) {
            app.setTexture(createColoredTexture());
        } else {
            app.setTexture(createWhiteTexture());
        }
        //  Create shape

        Shape3D plane = new Shape3D(quadArray);
        plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        plane.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
        plane.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        plane.setAppearance(app);
        return plane;
    }


    /**
     * Lays the width-by-height rectangle out in the XY plane, centred on the origin, then rotates
     * it. "X" turns it 90° about Y, so it lies in YZ and faces along X. "Y" turns it 90° about X,
     * so it lies in XZ and faces along Y. Any other value leaves it facing Z. Example: width 40
     * and height 20 give corners at (±20, ±10, 0) before rotation.
     */
    private float[] getCoordinates() {
        Transform3D tfx = new Transform3D();
        if (m_Direction.equals("X")) {
            tfx.rotY(Math.PI / 2.0);
        } else if (m_Direction.equals("Y")) {
            tfx.rotX(Math.PI / 2.0);
        } 
          
        float dimX = (float) (m_Width / 2.0);
        float dimY = (float) (m_Height / 2.0);
        //create plane coordinates
        Point3f p1 = new Point3f(-dimX, -dimY, 0);
        Point3f p2 = new Point3f(-dimX, dimY, 0);
        Point3f p3 = new Point3f(dimX, dimY, 0);
        Point3f p4 = new Point3f(dimX, -dimY, 0);
        //transform
        tfx.transform(p1);
        tfx.transform(p2);
        tfx.transform(p3);
        tfx.transform(p4);

        // Vertices 0–3 run p1, p2, p3, p4 and vertices 4–7 run p1, p4, p3, p2, the reverse order,
        // which gives the back quad the opposite facing.
        float[] coords = new float[8 * 3];
        //Front plane
        coords[0 * 3 + 0] = p1.x;
        coords[0 * 3 + 1] = p1.y;
        coords[0 * 3 + 2] = p1.z;
        coords[1 * 3 + 0] = p2.x;
        coords[1 * 3 + 1] = p2.y;
        coords[1 * 3 + 2] = p2.z;
        coords[2 * 3 + 0] = p3.x;
        coords[2 * 3 + 1] = p3.y;
        coords[2 * 3 + 2] = p3.z;
        coords[3 * 3 + 0] = p4.x;
        coords[3 * 3 + 1] = p4.y;
        coords[3 * 3 + 2] = p4.z;
        //Back plane
        coords[4 * 3 + 0] = p1.x;
        coords[4 * 3 + 1] = p1.y;
        coords[4 * 3 + 2] = p1.z;
        coords[5 * 3 + 0] = p4.x;
        coords[5 * 3 + 1] = p4.y;
        coords[5 * 3 + 2] = p4.z;
        coords[6 * 3 + 0] = p3.x;
        coords[6 * 3 + 1] = p3.y;
        coords[6 * 3 + 2] = p3.z;
        coords[7 * 3 + 0] = p2.x;
        coords[7 * 3 + 1] = p2.y;
        coords[7 * 3 + 2] = p2.z;

        return coords;
    }

    /**
     * Each corner gets the same (s, t) on both quads, p1 (0,1), p2 (0,0), p3 (1,0), p4 (1,1), so
     * the grid image lines up from front and back; the order follows the vertex order of
     * getCoordinates.
     */
    private float[] getTextureCoordinates() {
        float[] texCoords = new float[16];
        texCoords[0] = 0f;
        texCoords[1] = 1f;
        texCoords[2] = 0f;
        texCoords[3] = 0f;
        texCoords[4] = 1f;
        texCoords[5] = 0f;
        texCoords[6] = 1f;
        texCoords[7] = 1f;

        texCoords[8] = 0f;
        texCoords[9] = 1f;
        texCoords[10] = 1f;
        texCoords[11] = 1f;
        texCoords[12] = 1f;
        texCoords[13] = 0f;
        texCoords[14] = 0f;
        texCoords[15] = 0f;

        return texCoords;

    }

    /**
     * Draws the grid image at 10 pixels per plane unit, so width 50 and height 30 give a 500 × 300
     * image. A width or height under 0.1 truncates to 0 pixels, which BufferedImage rejects with
     * an exception.
     */
    private Texture createWhiteTexture() {
        double dimX = m_Width;
        double dimY = m_Height;
        int w = (int) (dimX * 10d);
        int h = (int) (dimY * 10d);
        BufferedImage textureImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) textureImage.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        //Background white
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, w, h);

        //Red center lines
        g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.setColor(Color.RED);
        g2d.drawLine(w / 2, 0, w / 2, h - 1);
        g2d.drawLine(0, h / 2, w - 1, h / 2);

        //Dashed grid
        BasicStroke s = new BasicStroke(2f, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, 10.0f, new float[]{10.0f, 10.0f}, 0.0f);
        g2d.setStroke(s);
        //vertical grid lines
        for (int i = 100; i < w / 2; i += 100) {
            g2d.drawLine(w / 2 + i, 0, w / 2 + i, h - 1);
            g2d.drawLine(w / 2 - i, 0, w / 2 - i, h - 1);
        }
        //horizontal grid lines
        for (int i = 100; i < h / 2; i += 100) {
            g2d.drawLine(0, h / 2 + i, w - 1, h / 2 + i);
            g2d.drawLine(0, h / 2 - i, w - 1, h / 2 - i);
        }

        // The "RGB" format drops the image's alpha, so the see-through look comes only from the
        // transparency attributes. Non-power-of-two sizes are allowed, so the image keeps the size
        // it was drawn at.
        TextureLoader loader = new TextureLoader(textureImage, "RGB", TextureLoader.BY_REFERENCE | TextureLoader.ALLOW_NON_POWER_OF_TWO);
        Texture texture = loader.getTexture();
        // Only T is clamped, so edge rows are not wrapped onto the opposite edge; S keeps the
        // default wrap mode.
        texture.setBoundaryModeT(Texture.CLAMP);

        return texture;
    }

    /**
     * Uses the same layout as createWhiteTexture, but with black lines on a solid background:
     * green for "Y", blue for "Z", and red for "X" or any other direction.
     */
    private Texture createColoredTexture() {
        double dimX = m_Width;
        double dimY = m_Height;
        int w = (int) (dimX * 10d);
        int h = (int) (dimY * 10d);
        BufferedImage textureImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) textureImage.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        //Background color depends on the direction
        Color color = Color.RED;
        if (m_Direction.equals("Y")) {
            color = Color.GREEN;
        } else if (m_Direction.equals("Z")) {
            color = Color.BLUE;
        }
        g2d.setColor(color);
        g2d.fillRect(0, 0, w, h);

        //Black center lines
        g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.setColor(Color.BLACK);
        g2d.drawLine(w / 2, 0, w / 2, h - 1);
        g2d.drawLine(0, h / 2, w - 1, h / 2);

        //Black grid
        BasicStroke s = new BasicStroke(2f, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, 10.0f, new float[]{10.0f, 10.0f}, 0.0f);
        g2d.setStroke(s);
        //vertical grid lines
        for (int i = 100; i < w / 2; i += 100) {
            g2d.drawLine(w / 2 + i, 0, w / 2 + i, h - 1);
            g2d.drawLine(w / 2 - i, 0, w / 2 - i, h - 1);
        }
        //horizontal grid lines
        for (int i = 100; i < h / 2; i += 100) {
            g2d.drawLine(0, h / 2 + i, w - 1, h / 2 + i);
            g2d.drawLine(0, h / 2 - i, w - 1, h / 2 - i);
        }

        TextureLoader loader = new TextureLoader(textureImage, "RGB", TextureLoader.BY_REFERENCE | TextureLoader.ALLOW_NON_POWER_OF_TWO);
        Texture texture = loader.getTexture();
        texture.setBoundaryModeT(Texture.CLAMP);

        return texture;
    }


    //Add a point and return the number of stored points. If > 2 then the plane is ready
    public int addPoint(Point3d point) {
        //only three points
        if (m_Points != null && m_PointCount < m_Points.length) {
            // The point is copied, so later changes to the caller's object do not move it. Once
            // three points are stored the check above fails, and further calls only return 3.
            m_Points[m_PointCount] = new Point3d(point);
            addPointToScene(m_Points[m_PointCount]);
            m_PointCount++;
            if (m_PointCount == 3) {
                //get transformation
                Transform3D tfx = findPlaneTransformationUsingThreePoints(m_Points[0], m_Points[1], m_Points[2]);
                //set transformation
                m_ShapeInWorldTfxGroup.setTransform(tfx);
                //create point tfx for correction
                Transform3D tfxPoints = new Transform3D();
                m_ShapeInWorldTfxGroup.getTransform(tfxPoints);
                Transform3D tfxPointsInv = new Transform3D(tfxPoints);
                tfxPointsInv.invert();
                tfxPoints.mul(tfxPointsInv);
                tfxPointsInv.mul(tfxPoints);
                m_PointsTfxGroup.setTransform(tfxPointsInv);
                m_IsPlaneReady = true;
            }
        }
        return m_PointCount;
    }


    /**
     * Places a radius-1 sphere at p through its own transform group. It is wrapped in a detachable
     * BranchGroup because only BranchGroups can be added to a live scene graph, and
     * m_PointsTfxGroup allows child extension for that.
     */
    private void addPointToScene(Point3d p) {
        //set the center point at the right place
        Transform3D tf = new Transform3D();
        tf.setTranslation(new Vector3d(p.x, p.y, p.z));

        Appearance pointAppearance = ControlledShape3D.createAppearance(0.8f, 0.2f, 0.2f);
        Sphere sphere = new Sphere(1f);
        sphere.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
        sphere.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        sphere.setAppearance(pointAppearance);

        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.addChild(sphere);

        TransformGroup pointTransformGroup = new TransformGroup();
        pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        pointTransformGroup.setTransform(tf);
        pointTransformGroup.addChild(bg);

        BranchGroup bg2 = new BranchGroup();
        bg2.setCapability(BranchGroup.ALLOW_DETACH);
        bg2.addChild(pointTransformGroup);

        m_PointsTfxGroup.addChild(bg2);

        // The one-argument BitSet.set turns every switch child on, so adding a point also reveals
        // a plane hidden by updateGridPlaneVisibility(false).
        BitSet mask = m_GridPlaneSwitch.getChildMask();
        mask.set(0, m_GridPlaneSwitch.numChildren());
        m_GridPlaneSwitch.setChildMask(mask);
    }



    //find the transformation to rotate and translate the x-y plane into the plane defined by the three points A, B and C
    private Transform3D findPlaneTransformationUsingThreePoints(Point3d A, Point3d B, Point3d C) {


        //find center
        Point3d planeCenter = new Point3d();
        // Maps the three points to 2D coordinates within their own plane around their centroid,
        // builds one orthonormal frame from that 2D triangle and another from A, B, C, and returns
        // the rigid transform taking the first onto the second. The 2D points sum to zero, so the
        // local origin maps to the centroid and local z = 0 maps onto the plane through A, B, C.
        // Collinear or repeated points give a zero-length normal, and normalize then yields NaN,
        // which spreads through the result.
        planeCenter.x = (A.x + B.x + C.x) / 3.0;
        planeCenter.y = (A.y + B.y + C.y) / 3.0;
        planeCenter.z = (A.z + B.z + C.z) / 3.0;

        //find vectors from center to A, B and C
        Vector3d centerToA = new Vector3d(planeCenter.x - A.x, planeCenter.y - A.y, planeCenter.z - A.z);
        Vector3d centerToB = new Vector3d(planeCenter.x - B.x, planeCenter.y - B.y, planeCenter.z - B.z);
        Vector3d centerToC = new Vector3d(planeCenter.x - C.x, planeCenter.y - C.y, planeCenter.z - C.z);

        Vector3d crossTemp = new Vector3d();
        Vector3d dotTemp = new Vector3d();

        // z-axis is the normal of the plane defined by A, B and C
        Vector3d AB = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
        Vector3d AC = new Vector3d(C.x - A.x, C.y - A.y, C.z - A.z);
        Vector3d normal = new Vector3d();
        // Unit normal from AB × AC; its sign follows the order A, B, C and sets the side the local
        // y axis falls on.
        normal.cross(AB, AC);
        normal.normalize();

        // x-axis projected onto the plane
        Vector3d xAxis = new Vector3d(1.0, 0., 0);
        Vector3d xAxisProjectedOntoPlane = new Vector3d(1.0, 0., 0);
        Vector3d temp = new Vector3d();

        double dot = xAxis.dot(normal);
        temp.set(normal);
        if (normal.y == 0 && normal.z == 0) {
            xAxis.set(0., 1.0, 0);
            dot = 0;
        }
        // The normal is scaled in place and is not used afterwards; temp keeps the unit normal.
        // Subtracting leaves the part of x lying in the plane. If the plane is perpendicular to the
        // x axis, the y axis is used instead.
        normal.scale(dot);
        xAxis.x = xAxis.x - normal.x;
        xAxis.y = xAxis.y - normal.y;
        xAxis.z = xAxis.z - normal.z;
        xAxis.normalize();

        //get A from its angle between x_axis and center to A
        Point3d lA = new Point3d(.0, 0., 0);

        crossTemp.cross(xAxis, centerToA);
        // atan2((x cross v) dot n, x dot v) gives a signed angle in (-pi, pi], so local y keeps
        // its side of the x axis. Length is preserved: a length-5 vector at 90 degrees maps to (0, 5).
        double angleXA = Math.atan2(crossTemp.dot(temp), xAxis.dot(centerToA));
        lA.x = centerToA.length() * Math.cos(angleXA);
        lA.y = centerToA.length() * Math.sin(angleXA);

        //get B from its angle between x_axis and center to B
        Point3d lB = new Point3d(.0, 0., 0);
        crossTemp.cross(xAxis, centerToB);
        double angleXB = Math.atan2(crossTemp.dot(temp), xAxis.dot(centerToB));
        lB.x = centerToB.length() * Math.cos(angleXB);
        lB.y = centerToB.length() * Math.sin(angleXB);

        //get C from its angle between x_axis and center to C
        Point3d lC = new Point3d(.0, 0., 0);
        crossTemp.cross(xAxis, centerToC);
        double angleXC = Math.atan2(crossTemp.dot(temp), xAxis.dot(centerToC));
        lC.x = centerToC.length() * Math.cos(angleXC);
        lC.y = centerToC.length() * Math.sin(angleXC);

        //Form local coordinate system and use A as origin
        //x_axis
        Vector3d xl = new Vector3d();
        // The local frame does on the 2D points what the world frame below does on A, B, C. x runs
        // along the first-to-second edge, y is the third point's part orthogonal to that edge, and
        // z is their cross product, so each matrix has orthonormal columns.
        xl.sub(lB, lA);
        xl.normalize();

        //y_axis which is perpendicular to xl and has an angle with lC
        Vector3d yl = new Vector3d();
        yl.sub(lC, lA);
        //project lC onto the x_axis
        double dotl = yl.dot(xl);
        Vector3d yls = new Vector3d();
        yls.sub(lC, lA);
        // yl is overwritten with the projection dotl·xl and then replaced by yls minus it; yls
        // keeps the original lC − lA because yl no longer holds it.
        yl.scale(dotl, xl);
        yl.sub(yls, yl);
        yl.normalize();

        Vector3d zl = new Vector3d();
        zl.cross(xl, yl);

        Matrix3d Rl = new Matrix3d();
        Rl.setColumn(0, xl);
        Rl.setColumn(1, yl);
        Rl.setColumn(2, zl);

        //Form real world coordinate system
        //x_axis
        Vector3d xw = new Vector3d();
        xw.sub(B, A);
        xw.normalize();

        //y_axis which is perpendicular to xw and has an angle with C
        Vector3d yw = new Vector3d();
        yw.sub(C, A);
        //project C onto the x_axis
        double dotw = yw.dot(xw);
        Vector3d yws = new Vector3d();
        yws.sub(C, A);
        yw.scale(dotw, xw);
        yw.sub(yws, yw);
        yw.normalize();

        Vector3d zw = new Vector3d();
        zw.cross(xw, yw);

        Matrix3d Rw = new Matrix3d();
        Rw.setColumn(0, xw);
        Rw.setColumn(1, yw);
        Rw.setColumn(2, zw);


        //now find rotation-translation transformation
        //local to global
        Matrix3d RlT = new Matrix3d(Rl);
        // Rl has orthonormal columns, so its transpose is its inverse; Rw·Rlᵀ sends xl, yl, zl
        // onto xw, yw, zw.
        RlT.transpose();
        Matrix3d rotRtoL = new Matrix3d();
        rotRtoL.mul(Rw, RlT);

        //Transl_loc_to_glob
        Vector3d transRtoL = new Vector3d();
        // Each point gives its own translation, world point minus rotated local point. For a
        // congruent fit all three agree, and averaging evens out rounding differences.
        Point3d lA_trans = new Point3d(lA);
        rotRtoL.transform(lA_trans);
        transRtoL.sub(A, lA_trans);
        Vector3d transRtoL2 = new Vector3d();
        Point3d lB_trans = new Point3d(lB);
        rotRtoL.transform(lB_trans);
        transRtoL2.sub(B, lB_trans);
        Vector3d transRtoL3 = new Vector3d();
        Point3d lC_trans = new Point3d(lC);
        rotRtoL.transform(lC_trans);
        transRtoL3.sub(C, lC_trans);

        transRtoL.x = (transRtoL.x + transRtoL2.x + transRtoL3.x) / 3.;
        transRtoL.y = (transRtoL.y + transRtoL2.y + transRtoL3.y) / 3.;
        transRtoL.z = (transRtoL.z + transRtoL2.z + transRtoL3.z) / 3.;


        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity();
        // set(Matrix3d) fills the upper-left rotation; column 3 then receives the translation with
        // w = 1, forming a homogeneous rigid transform.
        tfx.set(rotRtoL);
        tfx.setColumn(3, new Vector4d(transRtoL.x, transRtoL.y, transRtoL.z, 1d));

        // Applies the result to each local point and logs it beside its world target; matching
        // values confirm the fit.
        Point3d test = new Point3d(lA);
        tfx.transform(test);
        RxLogWriter.LOG.debug("lA: " + lA + " A: " + A + " Transformed: " + test);

        Point3d test2 = new Point3d(lB);
        tfx.transform(test2);
        RxLogWriter.LOG.debug("lB: " + lB + " B: " + B + " Transformed: " + test2);

        Point3d test3 = new Point3d(lC);
        tfx.transform(test3);
        RxLogWriter.LOG.debug("lC: " + lC + " C: " + C + " Transformed: " + test3);

        return new Transform3D(tfx);
    }


}
